/*
 * Builds track objects from API JSON, one at a time or from an array, and carries them between
 * Android components in a Parcel. The JSON parser fills each field from its key and uses a
 * fallback value when the key is missing. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, so the two must be changed together.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A track (audio.get and the lists and attachments that embed audio). Fields by use: a id,
 * b owner id, c artist, d title, e duration (s), o that duration as text, f stream url, g lyrics
 * id (-1: none), h album id, i genre id, k/l large and small cover url, n local file, m/p/q
 * marks of the screens that build tracks themselves, r cached on the device.
 */
public class Audio implements Parcelable {
    public long a;
    public long b;
    public String c = "";
    public String d = "";
    public int e;
    public String f;
    /**
     * Starts at -1, like the parser's fallback, so a track made with the no-argument constructor
     * also reads as having no lyrics.
     */
    public long g = -1;
    public long h;
    public int i;
    public String k;
    public String l;
    public boolean m;
    public String n;
    public String o = "";
    public int p;
    public boolean q;
    public boolean r;

    public Audio() {
    }

    public static Audio a(JSONObject json) throws JSONException {
        Audio au = new Audio();
        // The modern "id" key wins and "aid" is read only when "id" is missing. When both are
        // missing the id is 0.
        au.a = json.optLong("id", json.optLong("aid"));
        au.b = json.optLong("owner_id");
        au.c = json.optString("artist", "");
        au.d = json.optString("title", "");
        au.e = json.optInt("duration");
        // Minutes are not wrapped into hours: 245 s gives "4:05", 59 gives "0:59" and 3725 gives
        // "62:05".
        au.o = String.format(java.util.Locale.US, "%d:%02d", au.e / 60, au.e % 60);
        au.f = json.optString("url", null);
        // An empty url is stored as null, so callers only need to test for null.
        if (au.f != null && au.f.isEmpty())
            au.f = null;
        au.g = json.optLong("lyrics_id", -1);
        au.h = json.optLong("album_id");
        // Uses "genre_id", then "genre", then 0.
        au.i = json.optInt("genre_id", json.optInt("genre"));
        JSONObject album = json.optJSONObject("album");
        JSONObject thumb = album != null ? album.optJSONObject("thumb") : null;
        if (thumb != null) {
            // The large cover prefers the 600 px copy, then the 300 px copy. The small cover
            // prefers 68, then 135, then the large url. With no album thumb, both stay null.
            au.k = thumb.optString("photo_600", thumb.optString("photo_300", null));
            au.l = thumb.optString("photo_68", thumb.optString("photo_135", au.k));
        }
        return au;
    }

    public static ArrayList<Audio> a(JSONArray list) throws JSONException {
        ArrayList<Audio> audios = new ArrayList<Audio>();
        // A null array gives an empty list. An element that is not an object makes getJSONObject
        // throw JSONException.
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                audios.add(a(list.getJSONObject(n)));
        return audios;
    }

    /**
     * Reads in the same order writeToParcel writes. A mismatch shifts every later value into the
     * wrong field.
     */
    protected Audio(Parcel in) {
        a = in.readLong();
        b = in.readLong();
        c = in.readString();
        d = in.readString();
        e = in.readInt();
        f = in.readString();
        g = in.readLong();
        h = in.readLong();
        i = in.readInt();
        k = in.readString();
        l = in.readString();
        // Booleans travel as ints: 1 is true and any other value is false.
        m = in.readInt() == 1;
        n = in.readString();
        o = in.readString();
        p = in.readInt();
        q = in.readInt() == 1;
        r = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeLong(b);
        out.writeString(c);
        out.writeString(d);
        out.writeInt(e);
        out.writeString(f);
        out.writeLong(g);
        out.writeLong(h);
        out.writeInt(i);
        out.writeString(k);
        out.writeString(l);
        out.writeInt(m ? 1 : 0);
        out.writeString(n);
        out.writeString(o);
        out.writeInt(p);
        out.writeInt(q ? 1 : 0);
        out.writeInt(r ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
}
