/*
 * Checks that Album.fromJson reads two JSON shapes and that an Album survives a Parcel. The first
 * shape has "name", "artist" as a plain string, a list of sized images, nested tags and nested
 * tracks. The second has "title" and "artist" as an object. An album written to a Parcel and
 * rebuilt through CREATOR must keep its title, artist, play count and track order.
 */
package com.quavoto.inhalerlite.LastfmApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** H9: an album's info as Last.fm sends it, and as it travels between screens. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Test
    public void albumInfoIsReadWithItsArtistImagesTagsAndTracks() throws Exception {
        // The tracks object holds a single track object instead of an array, and the test expects
        // it to be read as a one-element list.
        Album album = Album.fromJson(new JSONObject("{\"name\":\"Blue\",\"artist\":\"Joni\","
                + "\"image\":[{\"#text\":\"s.png\",\"size\":\"small\"},{\"#text\":\"x.png\",\"size\":\"extralarge\"}],"
                + "\"toptags\":{\"tag\":[{\"name\":\"folk\"},{\"name\":\"pop\"}]},"
                + "\"tracks\":{\"track\":{\"name\":\"River\",\"duration\":\"240\"}}}"));
        assertEquals("Blue", album.title);
        assertEquals("Joni", album.artist.name);
        assertEquals("s.png", album.imageSmall);
        assertEquals("x.png", album.imageExtraLarge);
        // Tag names are expected to be joined in JSON order with a comma and a space.
        assertEquals("folk, pop", album.tags);
        assertEquals(1, album.tracks.size());
        assertEquals("River", album.tracks.get(0).title);

        Album bare = Album.fromJson(new JSONObject("{\"title\":\"Hejira\",\"artist\":{\"name\":\"Joni\"}}"));
        assertEquals("Hejira", bare.title);
        assertEquals("Joni", bare.artist.name);
        // With no tracks key at all, the list stays null rather than empty.
        assertNull(bare.tracks);
    }

    @Test
    public void albumSurvivesAParcel() throws Exception {
        Album album = Album.fromJson(new JSONObject("{\"name\":\"Blue\",\"artist\":\"Joni\",\"playcount\":7,"
                + "\"tracks\":{\"track\":[{\"name\":\"River\",\"artist\":{\"name\":\"Joni\"}},{\"name\":\"Case\",\"artist\":{\"name\":\"Joni\"}}]}}"));
        Parcel parcel = Parcel.obtain();
        album.writeToParcel(parcel, 0);
        // Writing leaves the Parcel's position at the end, so it must be rewound to 0 before
        // CREATOR reads from it.
        parcel.setDataPosition(0);
        Album back = (Album) Album.CREATOR.createFromParcel(parcel);
        assertEquals("Blue", back.title);
        assertEquals("Joni", back.artist.name);
        assertEquals(7, back.playCount);
        // Index 1 checks that the second of the two array tracks keeps its place after the round
        // trip.
        assertEquals("Case", back.tracks.get(1).title);
    }
}
