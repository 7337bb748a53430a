/*
 * Holds one artist with images, stats, biography, tags, band members and a list of similar
 * artists, filled from a JSON object or restored from a Parcel. fromJson copes with missing keys
 * and with values that come as an array or as a single object. It calls itself for each similar
 * artist, so the similar lists can nest. writeToParcel and the private Parcel constructor handle
 * the fields in the same fixed order, with each list preceded by its size, and CREATOR lets the
 * platform rebuild an Artist through that constructor. Album and Track write a shorter artist
 * record of their own rather than this format.
 */
package com.quavoto.inhalerlite.LastfmApi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean (Holds the data for each Artist in the App).
 */
public class Artist implements Parcelable {
	
	public String name;
	public String mbid;
	public String url;
	public String imageSmall;
	public String imageMedium;
	public String imageLarge;
	public String imageExtraLarge;
	public String imageMega;
	public boolean streamable;
	public boolean onTour;
	public long listeners;
	public long playCount;
	public ArrayList<Artist> similarArtists;
	
	public String bioSummary;
	public String bioContent;
	
	public ArrayList<String> bandMembers;

	/**
	 * Empty rather than null because fromJson appends tag names to it.
	 */
	public String tags = "";

	public String placeFormed;
	
	/**
	 * fromJson never assigns these, so they only carry values set elsewhere and passed through the
	 * parcel.
	 */
	public int extraIntA;
	public int extraIntB;

	public Artist() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(mbid);
		dest.writeString(url);
		dest.writeString(imageMega);
		dest.writeString(imageExtraLarge);
		dest.writeString(imageLarge);
		dest.writeString(imageMedium);
		dest.writeString(imageSmall);
		dest.writeString(bioSummary);
		dest.writeString(bioContent);
		dest.writeString(placeFormed);
		dest.writeString(tags);
		dest.writeInt(extraIntA);
		dest.writeInt(extraIntB);
		// Booleans are written as the ints 1 or 0 and read back as true only for 1.
		dest.writeInt((streamable) ? 1 : 0);
		dest.writeInt((onTour) ? 1 : 0);
		dest.writeLong(listeners);
		dest.writeLong(playCount);
		
		// Each list is preceded by its size; null is written as size 0 and so comes back as an
		// empty list, not null.
		if (similarArtists != null) {
			dest.writeInt(similarArtists.size());
			for (int i=0; i < similarArtists.size(); i++) {
				// writeParcelable stores the class name too, which is why the reader passes
				// Artist's class loader; each similar artist writes its own similar list in turn.
				dest.writeParcelable(similarArtists.get(i), flags);
			}
		} else {
			dest.writeInt(0);
		}
		
		if (bandMembers != null) {
			dest.writeInt(bandMembers.size());
			for (int i=0; i < bandMembers.size(); i++) {
				dest.writeString(bandMembers.get(i));
			}	
		} else {
			dest.writeInt(0);
		}
		
	}
	
	private Artist(Parcel src) {
		name = src.readString();
		mbid = src.readString();
		url = src.readString();
		imageMega = src.readString();
		imageExtraLarge = src.readString();
		imageLarge = src.readString();
		imageMedium = src.readString();
		imageSmall = src.readString();
		bioSummary = src.readString();
		bioContent = src.readString();
		placeFormed = src.readString();
		tags = src.readString();
		extraIntA = src.readInt();
		extraIntB = src.readInt();
		streamable = (src.readInt() == 1) ? true : false;
		onTour = (src.readInt() == 1) ? true : false;
		listeners = src.readLong();
		playCount = src.readLong();
		
		int similarArtistsSize = src.readInt();
		// Always non-null after unparcelling, even when zero entries were written.
		similarArtists = new ArrayList<Artist>();
		for (int i=0; i < similarArtistsSize; i++) {
			Artist artist = (Artist) src.readParcelable(Artist.class.getClassLoader());
			similarArtists.add(artist);
		}
		
		int bandMembersSize = src.readInt();
		bandMembers =  new ArrayList<String>();	
		for (int i=0; i < bandMembersSize; i++) {
			bandMembers.add(src.readString());
		}
		
	}
	
	public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator() {
		public Artist newFromParcel(Parcel src) {
			return new Artist(src);
		}
		
		public Artist[] newArtistArray(int size) {
			return new Artist[size];
		}

		@Override
		public Object createFromParcel(Parcel src) {
			return newFromParcel(src);
		}

		@Override
		public Object[] newArray(int size) {
			return newArtistArray(size);
		}
	};
	
	/**
	 * This method parses the artist JSON. 
	 */
	public static Artist fromJson(JSONObject json) throws JSONException {
		
		Artist artist = new Artist();
		
		artist.name = json.optString("name");
		
		// mbid stays null when absent, whereas name and url become empty strings through
		// optString.
		if (json.has("mbid")) {
			artist.mbid = json.optString("mbid");
		}

		artist.url = json.optString("url");
		
		// The size label picks the field; unknown labels are skipped, and a later entry with the
		// same label overwrites an earlier one.
		if (json.has("image")) {
			JSONArray imagesArray = json.optJSONArray("image");
			
			if (imagesArray != null) {
				int size = imagesArray.length();
	
				for (int i = 0; i < size; i++) {
					JSONObject image = (JSONObject) imagesArray.get(i);
					String imageUrl = image.optString("#text");
					String imageSize = image.optString("size");
						
					if (imageSize.equals("small")) {
						artist.imageSmall = imageUrl;
					} else if (imageSize.equals("medium")) {
						artist.imageMedium = imageUrl;
					} else if (imageSize.equals("large")) {
						artist.imageLarge = imageUrl;
					} else if (imageSize.equals("extralarge")) {
						artist.imageExtraLarge = imageUrl;
					} else if (imageSize.equals("mega")) {
						artist.imageMega = imageUrl;
					}
						
					}	
				}
		}
		
		// Only a value of 1 counts as true; a missing key gives 0 and so false.
		artist.streamable = (json.optInt("streamable") == 1) ? true : false;
		artist.onTour = (json.optInt("ontour") == 1) ? true : false;
		
		// Listener and play counts come from the nested "stats" object here, not from the top
		// level as in Album.
		if (json.has("stats")) {

			JSONObject statsObject = json.optJSONObject("stats");
			artist.listeners = statsObject.optLong("listeners");
			artist.playCount = statsObject.optLong("playcount");

		}
		
		if (json.has("similar")) {
			
			JSONObject similarObject = json.optJSONObject("similar");

			if (similarObject != null) {
			
				// The value under "artist" is an array, or a single object for a lone artist.
				// Each entry is parsed recursively and may carry its own similar
				// list.
				if (similarObject.has("artist")) {
					JSONArray artistArray = similarObject.optJSONArray("artist");
					// Wrapping a lone object in a new array lets one loop serve both shapes; a
					// value that is neither an array nor an object gives an empty list.
					if (artistArray == null) {
						JSONObject singleArtist = similarObject.optJSONObject("artist");
						artistArray = new JSONArray();
						if (singleArtist != null) {
							artistArray.put(singleArtist);
						}
					}
					
					int size = artistArray.length();
		
					// The list is only created when "similar" holds an "artist" key, so otherwise
					// it stays null.
					artist.similarArtists = new ArrayList<Artist>();
					
					for (int i = 0; i < size; i++) {
			
						Artist artistObject = fromJson((JSONObject) artistArray.get(i));
						artist.similarArtists.add(artistObject);
			
					}	
				}
			}
		}
	
		
		if (json.has("bio")) {
			JSONObject bioObject = json.optJSONObject("bio");
			artist.bioSummary = bioObject.optString("summary");
			artist.bioContent = bioObject.optString("content");
			artist.placeFormed = bioObject.optString("placeformed");
		}
		
		// Tag names are joined with ", ": tags rock and indie give "rock, indie".
		if (json.has("tags")) {
			JSONObject tagsObject = json.optJSONObject("tags");
			
			if (tagsObject != null) {
				
				JSONArray tagsArray = tagsObject.optJSONArray("tag");
				
				if (tagsArray != null) {
					int size = tagsArray.length();
					
					for (int i = 0; i < size; i++) {
						
						JSONObject tagObj = (JSONObject) tagsArray.get(i);
						
						if (artist.tags.length() > 0) {
							artist.tags += ", ";
						} 
						
						artist.tags += tagObj.optString("name");
						
					}
				} else {
					JSONObject tagObj = tagsObject.optJSONObject("tag");
					
					if (tagObj != null) {
						if (artist.tags.length() > 0) {
							artist.tags += ", ";
						}
						artist.tags += tagObj.optString("name");
					}
				}
			}
		
		}
		
		if (json.has("bandmembers")) {

			JSONObject bandMembersObject = json.optJSONObject("bandmembers");

			if (bandMembersObject != null) {
			
				JSONArray memberArray = bandMembersObject.optJSONArray("member");

				// The list is created as soon as the "bandmembers" object exists, so it can be
				// empty but not null even when no member is given.
				artist.bandMembers = new ArrayList<String>();	
				
				if (memberArray != null) {
						
					int size = memberArray.length();
						
					for (int i = 0; i < size; i++) {
						
						JSONObject memberObj = (JSONObject) memberArray.get(i);
						String memberName = memberObj.optString("name");
						
						artist.bandMembers.add(memberName);
						
					}	
				} else {
					// A single member arrives as an object instead of an array.
					JSONObject memberObj = bandMembersObject.optJSONObject("member");
					
					if (memberObj != null) {
						
						String memberName = memberObj.optString("name");
						artist.bandMembers.add(memberName);

					}
				}
			}
		}
		
		return artist;
	}
	
}
