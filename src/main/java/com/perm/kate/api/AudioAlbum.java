package com.perm.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A playlist of tracks (audio.getAlbums): a id, b owner id, c title. */
public class AudioAlbum {
    public long a;
    public long b;
    public String c = "";

    public static AudioAlbum a(JSONObject o) {
        AudioAlbum album = new AudioAlbum();
        album.a = o.optLong("id", o.optLong("album_id"));
        album.b = o.optLong("owner_id");
        album.c = o.optString("title", "");
        return album;
    }

    public static ArrayList<AudioAlbum> a(JSONArray list) throws JSONException {
        ArrayList<AudioAlbum> albums = new ArrayList<AudioAlbum>();
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                albums.add(a(list.getJSONObject(n)));
        return albums;
    }
}
