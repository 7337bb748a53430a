/*
 * Groups one user with lists of tracks and artists and a label and caption, for display together.
 * The lists start empty, so getters return non-null values until a setter passes null. Setters
 * keep the caller's own list, so later changes to that list show up here.
 */
package com.quavoto.inhalerlite.LastfmApi;

import java.util.ArrayList;

public class UserCollection  {
	private User user;
	private ArrayList<Track> tracks = new  ArrayList<Track>();
	private ArrayList<Album> albums = new ArrayList<Album>();
	private ArrayList<Artist> artists = new  ArrayList<Artist>();
	private String label;
	private String caption;


	public ArrayList<Track> getTracks() {
		return tracks;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setTracks(ArrayList<Track> tracks) {
		this.tracks = tracks;
	}
	public ArrayList<Artist> getArtists() {
		return artists;
	}
	public void setCaption (String cap) {
		this.caption = cap;
	}

	public void setArtists(ArrayList<Artist> artists) {
		this.artists = artists;
	}
	public String getLabel() {
		return label;
	}
	public String getCaption (){
		return this.caption;
	}
	public User getUser() {
		return user;
	}



}
