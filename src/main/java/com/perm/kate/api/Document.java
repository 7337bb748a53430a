package com.perm.kate.api;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document (docs.getById and attachments): a id, b owner id, c title, d url, e size in bytes,
 * j that size as text, f extension, g preview picture url ("" when there is none), h date,
 * i access key, k restricted.
 */
public class Document {
    public long a;
    public long b;
    public String c = "";
    public String d;
    public long e;
    public String f = "";
    public String g = "";
    public long h;
    public String i;
    public String j = "";
    public boolean k;

    public static Document a(JSONObject o) throws JSONException {
        Document doc = new Document();
        doc.a = o.optLong("id", o.optLong("did"));
        doc.b = o.optLong("owner_id");
        doc.c = o.optString("title", "");
        doc.d = o.optString("url", null);
        doc.e = o.optLong("size");
        doc.j = size(doc.e);
        doc.f = o.optString("ext", "");
        doc.h = o.optLong("date");
        doc.i = o.optString("access_key", null);
        JSONObject preview = o.optJSONObject("preview");
        JSONObject photo = preview != null ? preview.optJSONObject("photo") : null;
        JSONArray sizes = photo != null ? photo.optJSONArray("sizes") : null;
        if (sizes != null && sizes.length() > 0)
            doc.g = sizes.getJSONObject(0).optString("src", sizes.getJSONObject(0).optString("url", ""));
        else
            doc.g = o.optString("photo_130", o.optString("thumb", ""));
        return doc;
    }

    public static ArrayList<Document> a(JSONArray list) throws JSONException {
        ArrayList<Document> docs = new ArrayList<Document>();
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                docs.add(a(list.getJSONObject(n)));
        return docs;
    }

    /** 532 -> "532 B", 2048 -> "2.0 KB", 3145728 -> "3.0 MB". */
    static String size(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
