/*
 * Holds a name and a key read from a JSON object, and can be passed through a Parcel. fromJson
 * fills both through the setters, and optString gives an empty string for a missing key.
 * writeToParcel writes name and then key, and the private constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.quavoto.inhalerlite.LastfmApi;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Session implements Parcelable {
	
	String name;
	String key;
	
	public Session() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(key);
	}
	
	private Session(Parcel src) {
		name = src.readString();
		key = src.readString();
	}
	
	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator() {
		public Session newFromParcel(Parcel src) {
			return new Session(src);
		}
		
		public Session[] newSessionArray(int size) {
			return new Session[size];
		}

		@Override
		public Object createFromParcel(Parcel src) {
			return newFromParcel(src);
		}

		@Override
		public Object[] newArray(int size) {
			return newSessionArray(size);
		}
	};

	/**
	 * This method parses the session JSON. 
	 */
	public static Session fromJson(JSONObject json) {

		Session session = new Session();
		
		session.setName(json.optString("name"));
		session.setKey(json.optString("key"));
		
		return session;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	
}
