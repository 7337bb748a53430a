package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One attachment of a message or comment: a its type, and the object of that type: b photo,
 * c video, d audio, j_3 document, k wall post, e link, m sticker, n gift, i place, q wall reply,
 * p chronicle.
 */
public class d {
    public String a = "";
    public Photo b;
    public Video c;
    public Audio d;
    public Document j_3;
    public ba k;
    public ab e;
    public av m;
    public av n;
    public t i;
    public bc q;
    public Chronicle p;

    /** A chronicle (app story) card: a id, b owner, c app name, d app icon, e image, f time label. */
    public static class Chronicle {
        public long a;
        public long b;
        public String c;
        public String d;
        public String e;
        public String f;
    }

    /** Parses one attachment object {"type": t, t: {...}}. */
    public static d a(JSONObject json) throws JSONException {
        d att = new d();
        att.a = json.optString("type");
        JSONObject o = json.optJSONObject(att.a);
        if (o == null)
            return att;
        if (att.a.equals("photo") || att.a.equals("posted_photo") || att.a.equals("graffiti"))
            att.b = Photo.a(o);
        else if (att.a.equals("video"))
            att.c = Video.b(o);
        else if (att.a.equals("audio"))
            att.d = Audio.a(o);
        else if (att.a.equals("doc"))
            att.j_3 = Document.a(o);
        else if (att.a.equals("wall"))
            att.k = ba.a(o);
        else if (att.a.equals("link"))
            att.e = ab.a(o);
        else if (att.a.equals("sticker") || att.a.equals("gift")) {
            av s = av.a(o);
            if (att.a.equals("sticker"))
                att.m = s;
            else
                att.n = s;
        } else if (att.a.equals("geo"))
            att.i = t.a(o);
        else if (att.a.equals("wall_reply"))
            att.q = bc.a(o);
        return att;
    }
}
