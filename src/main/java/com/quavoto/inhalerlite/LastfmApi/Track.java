/*
 * Holds one track with its artist, optional album, stats, wiki text, tags and an upload time,
 * filled from JSON or restored from a Parcel. fromJson passes an artist object to Artist.fromJson
 * and a nested album to Album.fromJson. The parcel holds part of the artist, then an int flag
 * saying whether part of the album follows, then the track's own fields. The private constructor
 * must read them in exactly that order. Album writes each of its tracks in this format, so a
 * change here affects albums too.
 */
package com.quavoto.inhalerlite.LastfmApi;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean (Holds the data for each Track in the App).
 */
public class Track implements Parcelable {
	
	public String title;
	public String mbid;
	public String url;
	public int duration;
	public long id;
	public long listeners;
	public long playCount;
	/**
	 * fromJson leaves both at -1; only the parcel carries other values into them.
	 */
	public long extraLongA = -1;
	public long extraLongB = -1;
	
	/**
	 * Filled from "date" in fromJson, and stays 0 when that key is absent.
	 */
	public long uploadTime = 0;
	
	// Depending on what the track is for, these aren't always included. Make sure
	// to check before using.
	public Artist artist;
	public Album album;
	
	public String summary;
	public String tags = "";
	public String content;
	
	public Track() {

	}
 
	private Track(Parcel src) {
		title = src.readString();

		// The artist is always recreated, even if it was null when written, because writeToParcel
		// writes an empty Artist in that case; only the fields written there are restored.
		artist = new Artist();
		artist.name = src.readString();
		artist.mbid = src.readString();
		artist.url = src.readString();
		artist.imageMega = src.readString();
		artist.imageExtraLarge = src.readString();
		artist.imageLarge = src.readString();
		artist.imageMedium = src.readString();
		artist.imageSmall = src.readString();
		artist.bioSummary = src.readString();
		artist.bioContent = src.readString();
		artist.placeFormed = src.readString();
		artist.tags = src.readString();
		artist.streamable = (src.readInt() == 1) ? true : false;
		artist.playCount = src.readLong();
		
		// A flag of 1 means the album fields follow
		boolean albumExists = src.readInt() == 1;

		if (albumExists) {
			album = new Album();
			album.title = src.readString();
			album.mbid = src.readString();
			album.url = src.readString();
			album.releaseDate = src.readString();
			album.imageMega = src.readString();
			album.imageExtraLarge = src.readString();
			album.imageLarge = src.readString();
			album.imageMedium = src.readString();
			album.imageSmall = src.readString();
			album.wikiSummary = src.readString();
			album.wikiContent = src.readString();
			album.tags = src.readString();
			album.id = src.readLong();
			album.listeners = src.readLong();
			album.playCount = src.readLong();
		}
		
		mbid = src.readString();
		url = src.readString();
		duration = src.readInt();
		summary = src.readString();
		content = src.readString();
		tags = src.readString();
		id = src.readLong();
		listeners = src.readLong();
		playCount = src.readLong();
		// extraLongB is read before extraLongA to match the order in writeToParcel; changing one
		// side only would swap the two values.
		extraLongB = src.readLong();
		extraLongA = src.readLong();
		uploadTime = src.readLong();
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		
		// A missing artist is written as an empty one.
		Artist artist = (this.artist != null) ? this.artist : new Artist();
		dest.writeString(artist.name);
		dest.writeString(artist.mbid);
		dest.writeString(artist.url);
		dest.writeString(artist.imageMega);
		dest.writeString(artist.imageExtraLarge);
		dest.writeString(artist.imageLarge);
		dest.writeString(artist.imageMedium);
		dest.writeString(artist.imageSmall);
		dest.writeString(artist.bioSummary);
		dest.writeString(artist.bioContent);
		dest.writeString(artist.placeFormed);
		dest.writeString(artist.tags);
		dest.writeInt((artist.streamable) ? 1 : 0);
		dest.writeLong(artist.playCount);
		
		// Write a flag telling whether the album fields follow
		if (album != null) {
			dest.writeInt(1);
			// This part of the album leaves out its artist and tracks, so the album of a restored
			// track has neither.
			dest.writeString(album.title);
			dest.writeString(album.mbid);
			dest.writeString(album.url);
			dest.writeString(album.releaseDate);
			dest.writeString(album.imageMega);
			dest.writeString(album.imageExtraLarge);
			dest.writeString(album.imageLarge);
			dest.writeString(album.imageMedium);
			dest.writeString(album.imageSmall);
			dest.writeString(album.wikiSummary);
			dest.writeString(album.wikiContent);
			dest.writeString(album.tags);
			dest.writeLong(album.id);
			dest.writeLong(album.listeners);
			dest.writeLong(album.playCount);
		} else {
			dest.writeInt(0);
		}
		
		dest.writeString(mbid);
		dest.writeString(url);
		dest.writeInt(duration);
		dest.writeString(summary);
		dest.writeString(content);
		dest.writeString(tags);
		dest.writeLong(id);
		dest.writeLong(listeners);
		dest.writeLong(playCount);
		dest.writeLong(extraLongB);
		dest.writeLong(extraLongA);
		dest.writeLong(uploadTime);
	}
	
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator() {
		public Track newFromParcel(Parcel src) {
			return new Track(src);
		}
		
		public Track[] newTrackArray(int size) {
			return new Track[size];
		}

		@Override
		public Object createFromParcel(Parcel src) {
			return newFromParcel(src);
		}

		@Override
		public Object[] newArray(int size) {
			return newTrackArray(size);
		}
	};

	public static Track fromJson(JSONObject json) throws JSONException { 
		
		Track track = new Track();
		
		track.title = json.optString("name");
		
		if (json.has("mbid")) {
			track.mbid = json.optString("mbid");
		}

		track.url = json.optString("url");
		// optInt gives 0 when duration is missing.
		track.duration = json.optInt("duration");

		// The artist comes either as an object or as a plain name.
		if (json.has("artist")) {
			JSONObject artistObj = json.optJSONObject("artist");
			if (artistObj != null) {
				track.artist = Artist.fromJson(artistObj);
			} else {
				track.artist = new Artist();
				track.artist.name = json.optString("artist");
			}

		}
		
		track.id = json.optLong("id");
		track.listeners = json.optLong("listeners");
		track.playCount = json.optLong("playcount");
		
		if (json.has("wiki")) {

			JSONObject wikiObject = json.optJSONObject("wiki");
			track.summary = wikiObject.optString("summary");
			track.content = wikiObject.optString("content");
			
		}

		// A track without "album" still gets an empty Album, so album is non-null after parsing
		// and the parcel flag becomes 1.
		if (json.has("album")) {
			JSONObject albumObject = json.optJSONObject("album");
			track.album = Album.fromJson(albumObject);
		} else {
			track.album = new Album();
		}
		
		// Tag names from "toptags" are joined with ", " the same way as in Album.
		if (json.has("toptags")) {
			JSONObject toptagsObject = json.optJSONObject("toptags");
			
			if (toptagsObject != null) {
				
				JSONArray tagsArray = toptagsObject.optJSONArray("tag");
				
				if (tagsArray != null) {
					int size = tagsArray.length();
					
					for (int i = 0; i < size; i++) {

						JSONObject tagObj = (JSONObject) tagsArray.get(i);
						
						if (track.tags.length() > 0) {
							track.tags += ", ";
						} 

						track.tags += tagObj.optString("name");
						
					}
				} else {
					JSONObject tagObj = toptagsObject.optJSONObject("tag");

					if (tagObj != null) {
						if (track.tags.length() > 0) {
							track.tags += ", ";
						}

						track.tags += tagObj.optString("name");
					}
				}
			}
		
		}
		
		if (json.has("date")) {
			JSONObject timeObj = json.optJSONObject("date");
			// The explicit default of 0 keeps uploadTime at 0 when "uts" is missing.
			track.uploadTime = timeObj.optLong("uts", 0);
		}
		
		return track;
	}
	
}
