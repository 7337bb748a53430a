package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video (video.get and the lists and attachments that embed videos), or a row of a video list
 * (A: "normal" video, "album", or "divider" heading). Fields by use: a id, b owner id, c title,
 * d description, e duration (s), g/h small and large image, i date, j player url, k external
 * url (played outside the app), l/m/n/o the 240, 360, 480 and 720 streams, q access key,
 * r comments (for a divider: the list it opens), s views (for an album or divider: its count),
 * t/u who may see and comment it (as Album.i/j), v likes, x liked by me, w repeat, y restricted,
 * z subtitle, B details loaded.
 */
public class Video implements Parcelable {
    public long a;
    public long b;
    public String c = "";
    public String d = "";
    public int e;
    public String g;
    public String h;
    public long i;
    public String j;
    public String k;
    public String l;
    public String m;
    public String n;
    public String o;
    public String q;
    public int r;
    public int s;
    public int t;
    public int u;
    public int v;
    public boolean w;
    public boolean x;
    public boolean y;
    public String z;
    public String A = "normal";
    public boolean B;

    public Video() {
    }

    /** A video object. */
    public static Video b(JSONObject o) throws JSONException {
        Video v = new Video();
        v.a = o.optLong("id", o.optLong("vid"));
        v.b = o.optLong("owner_id");
        v.c = o.optString("title", "");
        v.d = o.optString("description", "");
        v.e = o.optInt("duration");
        images(v, o);
        v.i = o.optLong("date");
        v.j = o.optString("player", null);
        v.q = o.optString("access_key", null);
        v.r = o.optInt("comments");
        v.s = o.optInt("views");
        v.t = Album.privacy(o.opt("privacy_view"));
        v.u = Album.privacy(o.opt("privacy_comment"));
        v.w = o.optInt("repeat") == 1;
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null) {
            v.v = likes.optInt("count");
            v.x = likes.optInt("user_likes") == 1;
        }
        JSONObject files = o.optJSONObject("files");
        if (files != null) {
            v.k = files.optString("external", null);
            v.l = files.optString("mp4_240", null);
            v.m = files.optString("mp4_360", null);
            v.n = files.optString("mp4_480", null);
            v.o = files.optString("mp4_720", null);
        }
        return v;
    }

    /** A video album (video.getAlbums) as a list row: a id, b owner, c title, g image, s count. */
    static Video album(JSONObject o) throws JSONException {
        Video v = new Video();
        v.A = "album";
        v.a = o.optLong("id");
        v.b = o.optLong("owner_id");
        v.c = o.optString("title", "");
        v.s = o.optInt("count");
        v.i = o.optLong("updated_time");
        images(v, o);
        return v;
    }

    /** g and h from "image" ([{url, width, height}]) or photo_130/320/800. */
    static void images(Video v, JSONObject o) throws JSONException {
        JSONArray image = o.optJSONArray("image");
        if (image != null && image.length() > 0) {
            for (int n = 0; n < image.length(); n++) {
                JSONObject size = image.getJSONObject(n);
                if (v.g == null || size.optInt("width") <= 320)
                    v.g = size.optString("url", null);
                v.h = size.optString("url", null);
            }
        } else {
            v.g = o.optString("photo_320", o.optString("photo_130", null));
            v.h = o.optString("photo_800", v.g);
        }
    }

    static ArrayList<Video> b(JSONArray list, boolean albums) throws JSONException {
        ArrayList<Video> videos = new ArrayList<Video>();
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                videos.add(albums ? album(list.getJSONObject(n)) : b(list.getJSONObject(n)));
        return videos;
    }

    protected Video(Parcel in) {
        a = in.readLong();
        b = in.readLong();
        c = in.readString();
        d = in.readString();
        e = in.readInt();
        g = in.readString();
        h = in.readString();
        i = in.readLong();
        j = in.readString();
        k = in.readString();
        l = in.readString();
        m = in.readString();
        n = in.readString();
        o = in.readString();
        q = in.readString();
        r = in.readInt();
        s = in.readInt();
        t = in.readInt();
        u = in.readInt();
        v = in.readInt();
        w = in.readInt() == 1;
        x = in.readInt() == 1;
        y = in.readInt() == 1;
        z = in.readString();
        A = in.readString();
        B = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeLong(b);
        out.writeString(c);
        out.writeString(d);
        out.writeInt(e);
        out.writeString(g);
        out.writeString(h);
        out.writeLong(i);
        out.writeString(j);
        out.writeString(k);
        out.writeString(l);
        out.writeString(m);
        out.writeString(n);
        out.writeString(o);
        out.writeString(q);
        out.writeInt(r);
        out.writeInt(s);
        out.writeInt(t);
        out.writeInt(u);
        out.writeInt(v);
        out.writeInt(w ? 1 : 0);
        out.writeInt(x ? 1 : 0);
        out.writeInt(y ? 1 : 0);
        out.writeString(z);
        out.writeString(A);
        out.writeInt(B ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
