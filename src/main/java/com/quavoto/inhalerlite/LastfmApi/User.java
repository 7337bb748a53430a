/*
 * Holds a user profile built from an API user object, including image URLs picked by size label,
 * and implements Parcelable so it can be passed between Android components. fromJson fills it from
 * JSON. writeToParcel and the Parcel constructor must list the fields in the same order, or every
 * field read after a mismatch gets the wrong value.
 */
package com.quavoto.inhalerlite.LastfmApi;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavoto.inhalerlite.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable{
	public User() {}
	/**
	 * Boxed value: fromJson always sets it (0 when "id" is absent), but it is null after the
	 * no-arg constructor, and writeToParcel unboxes it.
	 */
	private Long userId;
	private String name;
	private String realName;
	private String url;
	private String description;
	/**
	 * These stay null when fromJson finds no image of the matching size.
	 */
	public String megaImage;
	public String extraLargeImage;
	public String largeImage;
	public String mediumImage;
	public String smallImage;
	private String country;
	/**
	 * These counts are 0 when the key is missing, because optInt falls back to 0.
	 */
	private int age;
	private String gender;
	private int subscriberCount;        //subscriber
	private int playCount;              //playcount
	private int playlistCount;          //playlists
	private int bootstrap;
	/**
	 * This stays 0 when the JSON has no "registered" object.
	 */
	private long registeredUnixtime;

	public static User fromJson(JSONObject u) throws JSONException {
		User user = new User();
		// optString returns "" for a missing key, so name, realName, url, country and gender are
		// empty strings rather than null after parsing.
		user.setName(u.optString("name"));
		user.setRealName(u.optString("realname"));
		user.setUrl(u.optString("url"));
		user.userId = u.optLong("id");
		user.setCountry(u.optString("country"));
		user.setAge(u.optInt("age"));
		user.setGender(u.optString("gender"));
		user.setSubscriberCount(u.optInt("subscriber"));
        user.setPlayCount(u.optInt("playcount"));
        user.setPlaylistCount(u.optInt("playlists"));
        user.setBootstrap(u.optInt("bootstrap"));


        Utils.logError(user.getName());
        Utils.logError(user.getRealName());

		// Each entry is read as {"#text": url, "size": label}; unknown labels are ignored, and a
		// repeated label overwrites the earlier URL.
		if (u.has("image")) {
			// If "image" exists but is not an array, this is null and no image is set.
			JSONArray images = u.optJSONArray("image");
			if (images!=null){
				int c = images.length();
				for (int i = 0; i < c; i++) {
					JSONObject im = (JSONObject) images.get(i);
					String s = im.optString("#text");
					String size = im.optString("size");
					if (size.equals("small")){
						user.smallImage = s;
					}
					else if (size.equals("medium")){
						user.mediumImage = s;
					}
					else if (size.equals("large")){
						user.largeImage = s;
					}
					else if (size.equals("extralarge")){
						user.extraLargeImage = s;
					}
					else if (size.equals("mega")){
						user.megaImage = s;
					}
				}
			}
		}

		if (u.has("registered")){
			JSONObject reg = u.optJSONObject("registered");
			// The "unixtime" value inside "registered" is used; a missing value gives 0.
			user.setRegisteredUnixtime(reg.optLong("unixtime"));
		}

		return user;
	}

	public String getName() {
		return name;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setRegisteredUnixtime(long registeredUnixtime) {
		this.registeredUnixtime = registeredUnixtime;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getRealName() {
		return realName;
	}
	public void setSubscriberCount(int subscriberCount) {
		this.subscriberCount = subscriberCount;

	}
	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getUrl() {
		return url;
	}
	public void setPlayCount(int playCou){
		this.playCount = playCou;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public String getDescription() {
		return description;
	}
	public void setPlaylistCount(int plc){
		this.playlistCount = plc;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	public String getCountry() {
		return country;

	}
	public void setBootstrap(int bootst) {
		this.bootstrap = bootst;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	public int getAge() {
		return age;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}


	public String getGender() {
		return gender;
	}
	public int getSubscriberCount() {
		return subscriberCount;
	}
	public int getPlayCount(){
		return playCount;
	}

	public int getPlaylistCount() {
		return playlistCount;
	}
	public int getBootstrap() {
		return bootstrap;
	}
	public long getRegisteredUnixtime() {
		return registeredUnixtime;
	}


	/**
	 * Reads in exactly the order writeToParcel writes, so any new field must be added at the same
	 * position in both.
	 */
	private User(Parcel p) {
		userId =  p.readLong();
		name = p.readString();
		realName = p.readString();
		url  = p.readString();
		description = p.readString();
		megaImage = p.readString();
		extraLargeImage = p.readString();
		largeImage = p.readString();
		mediumImage = p.readString();
		smallImage = p.readString();
		country=  p.readString();
		age = p.readInt();
		gender = p.readString();
		subscriberCount = p.readInt();
		playCount = p.readInt();
		playlistCount = p.readInt();
		bootstrap = p.readInt();
		registeredUnixtime = p.readLong();


	}



	/**
	 * The flags argument is not used; strings may be null, since Parcel.writeString accepts null.
	 */
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeLong(userId);
		dest.writeString(name );
		dest.writeString(realName );
		dest.writeString(url  );
		dest.writeString(description );
		dest.writeString(megaImage );
		dest.writeString(extraLargeImage );
		dest.writeString(largeImage );
		dest.writeString(mediumImage );
		dest.writeString(smallImage );
		dest.writeString(country);
		dest.writeInt(age);
		dest.writeString(gender);
		dest.writeInt(subscriberCount);
		dest.writeInt(playCount);
		dest.writeInt(playlistCount);
		dest.writeInt(bootstrap);
		dest.writeLong(registeredUnixtime);
	}

	/**
	 * Parcelable requires this static field to rebuild a User, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<User> CREATOR = new  Parcelable.Creator<User>() {
		public User createFromParcel(Parcel p ) {
			return new User(p);
		}
		public User[] newArray(int size) {
			return new User[size];
		}
	};




}
