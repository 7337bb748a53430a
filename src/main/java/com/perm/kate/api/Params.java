/*
 * Collects request parameters and turns each value into text at the moment it is put, so later
 * changes to a collection that was passed in do not reach the request. encode() then produces the
 * URL-encoded form body in insertion order.
 */
package com.perm.kate.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one API request, in order. Null values are left out; booleans go as 1/0,
 * collections and arrays as comma-separated lists.
 */
public class Params {
    /**
     * LinkedHashMap keeps insertion order. Putting an existing name again replaces its value but
     * keeps its original position.
     */
    final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public Params put(String name, Object value) {
        // A null value changes nothing, so an earlier value under the same name is kept.
        if (value == null)
            return this;
        String text;
        if (value instanceof Boolean)
            text = ((Boolean) value) ? "1" : "0";
        else if (value instanceof Collection)
            text = join(((Collection<?>) value).toArray());
        else if (value instanceof Object[])
            text = join((Object[]) value);
        else if (value instanceof long[]) {
            // A long[] is not an Object[], so its elements are boxed first: {1, 2, 3} gives
            // "1,2,3".
            long[] ids = (long[]) value;
            Object[] boxed = new Object[ids.length];
            for (int i = 0; i < ids.length; i++)
                boxed[i] = ids[i];
            text = join(boxed);
        } else
            text = value.toString();
        values.put(name, text);
        return this;
    }

    /** Puts each pair of name and value in turn. */
    public Params putAll(Object... namesAndValues) {
        // The loop needs a pair, so a trailing name without a value is ignored. A name that is not
        // a String throws ClassCastException.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            put((String) namesAndValues[i], namesAndValues[i + 1]);
        return this;
    }

    public String get(String name) {
        return values.get(name);
    }

    static String join(Object[] items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // Null items are skipped without leaving an empty slot: ["a", null, "b"] gives "a,b".
            // An empty array gives "".
            if (item == null)
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(item);
        }
        return sb.toString();
    }

    /** The form-encoded body: name=value&amp;... */
    String encode() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            // URLEncoder uses form encoding, so a space becomes "+" and "," becomes "%2C".
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
