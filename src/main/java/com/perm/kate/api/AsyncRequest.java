package com.perm.kate.api;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * One API request run on a background thread; a(at) starts it and reports to the callbacks on
 * the main thread. The reply's root object is handed over as it came (also an error reply).
 */
public class AsyncRequest {
    final a_2 api;
    final String method;
    final Params params;

    AsyncRequest(a_2 api, String method, Params params) {
        this.api = api;
        this.method = method;
        this.params = params;
    }

    public void a(final at callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Runnable start = new Runnable() {
            public void run() {
                callback.a();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            final JSONObject reply = api.callRaw(method, params);
                            main.post(new Runnable() {
                                public void run() {
                                    callback.a(reply);
                                    callback.b();
                                }
                            });
                        } catch (final Exception e) {
                            main.post(new Runnable() {
                                public void run() {
                                    callback.a(new VolleyError(e));
                                    callback.b();
                                }
                            });
                        }
                    }
                }).start();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            start.run();
        else
            main.post(start);
    }
}
