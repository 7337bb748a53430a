package com.perm.kate.api;

import org.json.JSONObject;

/**
 * The API's error reply ({"error":{"error_code":..,"error_msg":..}}): a is the error code, b the
 * validation url (redirect_uri, error 17), c the captcha image url and d the captcha sid (error 14);
 * getMessage() is error_msg.
 */
public class aa extends Exception {
    public int a;
    public String b;
    public String c;
    public String d;

    public aa(int code, String message, String redirectUri, String captchaImg, String captchaSid) {
        super(message);
        a = code;
        b = redirectUri;
        c = captchaImg;
        d = captchaSid;
    }

    /** Builds the error from the reply's "error" object. */
    public static aa a(JSONObject error) {
        return new aa(error.optInt("error_code"), error.optString("error_msg", null),
                error.optString("redirect_uri", null), error.optString("captcha_img", null),
                error.optString("captcha_sid", null));
    }
}
