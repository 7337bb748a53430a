/*
 * Holds one album with its artist, images, stats, wiki text, tags and track list, built either
 * from a JSON object or from a Parcel. fromJson copes with keys that may be missing or shaped
 * differently, and passes the nested artist to Artist.fromJson and each track to Track.fromJson.
 * writeToParcel and the private Parcel constructor must handle the fields in exactly the same
 * order, because Parcel values carry no names. CREATOR is how the platform reaches that
 * constructor. Only part of the artist goes through the parcel, so a restored album's artist has
 * its other fields at their defaults.
 */
package com.quavoto.inhalerlite.LastfmApi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean (Holds the data for each Album in the App).
 */
public class Album implements Parcelable {
	
	public String title = "";
	public String mbid;
	public String releaseDate;
	public String url;
	public String imageSmall;
	public String imageMedium;
	public String imageLarge;
	public String imageExtraLarge;
	public String imageMega;
	public long id;
	public long listeners;
	public long playCount;
 
	public Artist artist;
	/**
	 * Starts empty rather than null because fromJson appends to it, adding ", " only once text is
	 * present; tags rock and indie give "rock, indie".
	 */
	public String tags = "";
 	public String wikiSummary;
	public String wikiContent;
	public ArrayList<Track> tracks;
	
	public Album() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		
		// Only these artist fields are written, and the reading constructor takes them back one
		// for one, so a new field must be added at the same position in both places.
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
		
		dest.writeString(mbid);
		dest.writeString(url);
		dest.writeString(releaseDate);
		dest.writeString(imageMega);
		dest.writeString(imageExtraLarge);
		dest.writeString(imageLarge);
		dest.writeString(imageMedium);
		dest.writeString(imageSmall);
		dest.writeString(wikiSummary);
		dest.writeString(wikiContent);
		dest.writeString(tags);
		dest.writeLong(id);
	
		dest.writeLong(listeners);
		dest.writeLong(playCount);
		
		// The count goes first so the reader knows how many parcelables follow; a null list is
		// written as 0 and comes back as an empty list.
		if (tracks != null) {
			dest.writeInt(tracks.size());
			for (int i=0; i < tracks.size(); i++) {
				dest.writeParcelable(tracks.get(i), flags);
			}
		} else {
			dest.writeInt(0);
		}
	}
		
	/**
	 * Always builds a new Artist and a non-null tracks list, whatever was written.
	 */
	private Album(Parcel src) {
		title = src.readString();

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
		
		mbid = src.readString();
		url = src.readString();
		releaseDate = src.readString();
		imageMega = src.readString();
		imageExtraLarge = src.readString();
		imageLarge = src.readString();
		imageMedium = src.readString();
		imageSmall = src.readString();
		wikiSummary = src.readString();
		wikiContent = src.readString();
		tags = src.readString();
		id = src.readLong();
	
		listeners = src.readLong();
		playCount = src.readLong();
			
		int tracksSize = src.readInt();
		tracks = new ArrayList<Track>();
		
		for (int i=0; i < tracksSize; i++) {
			// writeParcelable stored the class name before the fields, so Track's class loader is
			// passed to let the parcel create the Track again.
			Track track = (Track) src.readParcelable(Track.class.getClassLoader());
			tracks.add(track);
		}
	}
	
	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator() {
		public Album newFromParcel(Parcel src) {
			return new Album(src);
		}
		
		public Album[] newAlbumArray(int size) {
			return new Album[size];
		}

		@Override
		public Object createFromParcel(Parcel src) {
			return newFromParcel(src);
		}

		@Override
		public Object[] newArray(int size) {
			return newAlbumArray(size);
		}
	};

	
	public static Album fromJson(JSONObject json) throws JSONException {
		
		Album album = new Album();
		
		// Some responses name the album under "title", others under "name"; optString gives an
		// empty string when neither is present.
		if (json.has("title")) {
			album.title = json.optString("title");
		 } else {
			 album.title = json.optString("name");
		 }
		
		// mbid stays null when the key is absent, unlike url and releaseDate, which become empty
		// strings through optString.
		if (json.has("mbid")) {
			album.mbid = json.optString("mbid");
		}

		album.url = json.optString("url");
		album.releaseDate = json.optString("releasedate");
		
		// The artist comes either as an object or as a plain name.
		if (json.has("artist")) {
			JSONObject artistObj = json.optJSONObject("artist");
			if (artistObj != null) {
				album.artist = Artist.fromJson(artistObj);
			} else {
				album.artist = new Artist();
				album.artist.name = json.optString("artist");
			}

		}

		// optLong gives 0 for a missing or non-numeric value.
		album.id = json.optLong("id");
		
		// Each image entry pairs a URL under "#text" with a size label; unknown labels are
		// ignored, and a repeated label keeps the last URL.
		if (json.has("image")) {
			JSONArray imagesArray = json.optJSONArray("image");

			if (imagesArray != null) {

				int size = imagesArray.length();

				for (int i = 0; i < size; i++) {
					JSONObject image = (JSONObject) imagesArray.get(i);
					String imageUrl = image.optString("#text");
					String imageSize = image.optString("size");
				
					if (imageSize.equals("small")) {
						album.imageSmall = imageUrl;
					} else if (imageSize.equals("medium")) {
						album.imageMedium = imageUrl;
					} else if (imageSize.equals("large")) {
						album.imageLarge = imageUrl;
					} else if (imageSize.equals("extralarge")) {
						album.imageExtraLarge = imageUrl;
					} else if (imageSize.equals("mega")) {
						album.imageMega = imageUrl;
					}
					
				}	
			}
		}
		
		album.listeners = json.optLong("listeners");
		album.playCount = json.optLong("playcount");
		
		if (json.has("wiki")) {

			JSONObject wikiObject = json.optJSONObject("wiki");
			album.wikiSummary = wikiObject.optString("summary");
			album.wikiContent = wikiObject.optString("content");
			
		}
		
		// The "tag" value may be an array of tag objects or a single object when there is only
		// one; both paths append names to tags.
		if (json.has("toptags")) {
			JSONObject toptagsObject = json.optJSONObject("toptags");
			
			if (toptagsObject != null) {
				
				JSONArray tagsArray = toptagsObject.optJSONArray("tag");
				
				if (tagsArray != null) {
					int size = tagsArray.length();
					
					for (int i = 0; i < size; i++) {

						JSONObject tagObj = (JSONObject) tagsArray.get(i);
						
						if (album.tags.length() > 0) {
							album.tags += ", ";
						} 

						album.tags += tagObj.optString("name");
						
					}
				} else {
					JSONObject tagObj = toptagsObject.optJSONObject("tag");
					
					if (tagObj != null) {
						if (album.tags.length() > 0) {
							album.tags += ", ";
						}

						album.tags += tagObj.optString("name");
					}
				}
			}
		}
		
		// The track list is created only when this key exists, so an album parsed without "tracks"
		// keeps a null list.
		if (json.has("tracks")) {

			JSONObject tracksObj = json.optJSONObject("tracks");
			JSONArray tracksArray = tracksObj.optJSONArray("track");
			album.tracks = new ArrayList<Track>();
		
			if (tracksArray != null) {
				int size = tracksArray.length();
				
				for (int i = 0; i < size; i++) {

					JSONObject trackObj = (JSONObject) tracksArray.get(i);
					Track track = Track.fromJson(trackObj);
					
					album.tracks.add(track);
					
				}
			} else {
				// A lone track arrives as an object instead of an array.
				JSONObject trackObj = tracksObj.optJSONObject("track");
				
				if (trackObj != null) {
					Track track = Track.fromJson(trackObj);
					album.tracks.add(track);
				}
			}
		}
				
		return album;
	}
}
