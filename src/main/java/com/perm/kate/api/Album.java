package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo album (photos.getAlbums, album attachments): a id, c owner id, d title, e description,
 * f created, g updated, h photo count, i/j who may see and comment it (0 all, 1 friends,
 * 2 friends of friends, 3 only me), k cover url, l photos picked from it, m can upload,
 * n the "all photos" entry a list adds itself.
 */
public class Album implements Parcelable {
    static final String[] PRIVACY = {"all", "friends", "friends_of_friends", "only_me"};

    public long a;
    public long c;
    public String d = "";
    public String e = "";
    public long f;
    public long g;
    public long h;
    public int i;
    public int j;
    public String k;
    public int l;
    public boolean m;
    public boolean n;

    public Album() {
    }

    public static Album a(JSONObject o) throws JSONException {
        Album album = new Album();
        album.a = o.optLong("id", o.optLong("aid"));
        album.c = o.optLong("owner_id");
        album.d = o.optString("title", "");
        album.e = o.optString("description", "");
        album.f = o.optLong("created");
        album.g = o.optLong("updated");
        album.h = o.optLong("size");
        album.i = privacy(o.opt("privacy_view"));
        album.j = privacy(o.opt("privacy_comment"));
        album.k = o.optString("thumb_src", null);
        JSONObject thumb = o.optJSONObject("thumb");
        if (album.k == null && thumb != null)
            album.k = Photo.a(Photo.a(thumb));
        album.m = o.optInt("can_upload") == 1;
        return album;
    }

    public static ArrayList<Album> a(JSONArray list) throws JSONException {
        ArrayList<Album> albums = new ArrayList<Album>();
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                albums.add(a(list.getJSONObject(n)));
        return albums;
    }

    /** A privacy setting, as a number or as {"category": ...}, as its index in PRIVACY. */
    static int privacy(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        String category = value instanceof JSONObject ? ((JSONObject) value).optString("category") : String.valueOf(value);
        for (int n = 0; n < PRIVACY.length; n++)
            if (PRIVACY[n].equals(category))
                return n;
        return 0;
    }

    /** The category sent for a privacy index. */
    static String privacy(int index) {
        return PRIVACY[index >= 0 && index < PRIVACY.length ? index : 0];
    }

    protected Album(Parcel in) {
        a = in.readLong();
        c = in.readLong();
        d = in.readString();
        e = in.readString();
        f = in.readLong();
        g = in.readLong();
        h = in.readLong();
        i = in.readInt();
        j = in.readInt();
        k = in.readString();
        l = in.readInt();
        m = in.readInt() == 1;
        n = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeLong(c);
        out.writeString(d);
        out.writeString(e);
        out.writeLong(f);
        out.writeLong(g);
        out.writeLong(h);
        out.writeInt(i);
        out.writeInt(j);
        out.writeString(k);
        out.writeInt(l);
        out.writeInt(m ? 1 : 0);
        out.writeInt(n ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
