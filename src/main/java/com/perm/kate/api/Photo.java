package com.perm.kate.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo (photos.get and the lists and attachments that embed photos). Fields by use: a id,
 * b album id (negative for the system albums), c the user who placed it, d and e owner id, f the
 * thumbnail url (or a local file path for an upload), g the preview an attachment shows, A/E/F/h
 * the 130, 320, 604 and 807 pixel copies, C the largest, J true when sizes were given, r/s width
 * and height, l caption, m date, n likes, p liked by me, o tags, q comments, y can comment,
 * u access key, x the tag id (photos with a user), t details loaded, v/w the bitmap and file size
 * of an upload, K picked in a list, L/N restricted and posted-photo marks.
 */
public class Photo implements Parcelable {
    public long a;
    public long b;
    public long c;
    public long d;
    public long e;
    public String f;
    public String g;
    public String h;
    public String l = "";
    public long m;
    public int n;
    public int o;
    public boolean p;
    public int q;
    public int r;
    public int s;
    public boolean t;
    public String u;
    public Bitmap v;
    public long w;
    public long x;
    public boolean y;
    public String A;
    public String C;
    public String E;
    public String F;
    public boolean J;
    public boolean K;
    public boolean L;
    public boolean N;

    public Photo() {
    }

    public static Photo a(JSONObject o) throws JSONException {
        Photo p = new Photo();
        p.a = o.optLong("id", o.optLong("pid"));
        p.b = o.optLong("album_id", o.optLong("aid"));
        p.e = o.optLong("owner_id");
        p.d = p.e;
        p.c = o.optLong("user_id", o.optLong("placer_id", p.e));
        p.l = o.optString("text", "");
        p.m = o.optLong("date");
        p.u = o.optString("access_key", null);
        p.x = o.optLong("tag_id");
        p.y = o.optInt("can_comment", 1) == 1;
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null) {
            p.n = likes.optInt("count");
            p.p = likes.optInt("user_likes") == 1;
        }
        JSONObject comments = o.optJSONObject("comments");
        if (comments != null)
            p.q = comments.optInt("count");
        JSONObject tags = o.optJSONObject("tags");
        if (tags != null)
            p.o = tags.optInt("count");
        p.r = o.optInt("width");
        p.s = o.optInt("height");
        JSONArray sizes = o.optJSONArray("sizes");
        if (sizes != null && sizes.length() > 0) {
            p.J = true;
            java.util.HashMap<String, String> urls = new java.util.HashMap<String, String>();
            int largestWidth = -1;
            for (int i = 0; i < sizes.length(); i++) {
                JSONObject size = sizes.getJSONObject(i);
                String url = size.optString("url", size.optString("src", null));
                urls.put(size.optString("type"), url);
                if (size.optInt("width") > largestWidth) {
                    largestWidth = size.optInt("width");
                    p.C = url;
                    p.r = size.optInt("width");
                    p.s = size.optInt("height");
                }
            }
            p.A = urls.containsKey("m") ? urls.get("m") : urls.containsKey("s") ? urls.get("s") : p.C;
            p.f = p.A;
            p.g = p.A;
            p.E = urls.get("q");
            p.F = urls.containsKey("x") ? urls.get("x") : p.C;
            p.h = urls.containsKey("y") ? urls.get("y") : p.F;
        } else {
            p.f = o.optString("photo_130", o.optString("photo_75", o.optString("src", null)));
            p.A = p.f;
            p.g = p.f;
            p.F = o.optString("photo_604", o.optString("src_big", p.f));
            p.h = o.optString("photo_807", p.F);
            p.C = o.optString("photo_2560", o.optString("photo_1280", p.h));
        }
        return p;
    }

    public static ArrayList<Photo> a(JSONArray list) throws JSONException {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        if (list != null)
            for (int i = 0; i < list.length(); i++)
                photos.add(a(list.getJSONObject(i)));
        return photos;
    }

    /** The url to show a photo full size: its largest copy, else the best one known. */
    public static String a(Photo p) {
        if (p.C != null)
            return p.C;
        if (p.h != null)
            return p.h;
        if (p.F != null)
            return p.F;
        return p.A != null ? p.A : p.f;
    }

    protected Photo(Parcel in) {
        a = in.readLong();
        b = in.readLong();
        c = in.readLong();
        d = in.readLong();
        e = in.readLong();
        f = in.readString();
        g = in.readString();
        h = in.readString();
        l = in.readString();
        m = in.readLong();
        n = in.readInt();
        o = in.readInt();
        p = in.readInt() == 1;
        q = in.readInt();
        r = in.readInt();
        s = in.readInt();
        t = in.readInt() == 1;
        u = in.readString();
        v = in.readParcelable(Bitmap.class.getClassLoader());
        w = in.readLong();
        x = in.readLong();
        y = in.readInt() == 1;
        A = in.readString();
        E = in.readString();
        F = in.readString();
        J = in.readInt() == 1;
        K = in.readInt() == 1;
        L = in.readInt() == 1;
        N = in.readInt() == 1;
        C = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeLong(b);
        out.writeLong(c);
        out.writeLong(d);
        out.writeLong(e);
        out.writeString(f);
        out.writeString(g);
        out.writeString(h);
        out.writeString(l);
        out.writeLong(m);
        out.writeInt(n);
        out.writeInt(o);
        out.writeInt(p ? 1 : 0);
        out.writeInt(q);
        out.writeInt(r);
        out.writeInt(s);
        out.writeInt(t ? 1 : 0);
        out.writeString(u);
        out.writeParcelable(v, flags);
        out.writeLong(w);
        out.writeLong(x);
        out.writeInt(y ? 1 : 0);
        out.writeString(A);
        out.writeString(E);
        out.writeString(F);
        out.writeInt(J ? 1 : 0);
        out.writeInt(K ? 1 : 0);
        out.writeInt(L ? 1 : 0);
        out.writeInt(N ? 1 : 0);
        out.writeString(C);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
