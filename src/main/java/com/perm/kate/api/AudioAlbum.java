/*
 * Parses playlist entries from JSON, singly or from an array, and carries them in a Parcel whose
 * read order must match writeToParcel.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A playlist of tracks (audio.getAlbums): a id, b owner id, c title. */
public class AudioAlbum implements Parcelable {
    public long a;
    public long b;
    public String c = "";

    public AudioAlbum() {
    }

    public static AudioAlbum a(JSONObject o) {
        AudioAlbum album = new AudioAlbum();
        // "id" wins over "album_id". The id is 0 when neither key is present.
        album.a = o.optLong("id", o.optLong("album_id"));
        album.b = o.optLong("owner_id");
        album.c = o.optString("title", "");
        return album;
    }

    public static ArrayList<AudioAlbum> a(JSONArray list) throws JSONException {
        ArrayList<AudioAlbum> albums = new ArrayList<AudioAlbum>();
        // A null array gives an empty list. An element that is not an object makes getJSONObject
        // throw JSONException.
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                albums.add(a(list.getJSONObject(n)));
        return albums;
    }

    /**
     * Must read the three fields in the order writeToParcel writes them. Adding a field means
     * adding it at the same place in both methods.
     */
    protected AudioAlbum(Parcel in) {
        a = in.readLong();
        b = in.readLong();
        c = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeLong(b);
        out.writeString(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioAlbum> CREATOR = new Parcelable.Creator<AudioAlbum>() {
        public AudioAlbum createFromParcel(Parcel in) {
            return new AudioAlbum(in);
        }

        public AudioAlbum[] newArray(int size) {
            return new AudioAlbum[size];
        }
    };
}
