package com.perm.kate.api;

/** Reads the sign-in result from a redirect address (...#access_token=..&user_id=..). */
public class f {

    /** {access_token, user_id} of the address's fragment or query; an entry is null when absent. */
    public static String[] a(String url) {
        String[] result = new String[2];
        int start = url.indexOf('#');
        if (start < 0)
            start = url.indexOf('?');
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String name = pair.substring(0, eq);
            if (name.equals("access_token"))
                result[0] = pair.substring(eq + 1);
            else if (name.equals("user_id"))
                result[1] = pair.substring(eq + 1);
        }
        return result;
    }
}
