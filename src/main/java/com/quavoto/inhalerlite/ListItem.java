package com.quavoto.inhalerlite;

import android.graphics.Bitmap;

/**
 * One gallery bucket (folder) as AlbumsFragment lists it: url holds the bucket id, title its
 * name, count and summary the id and file of its newest image, icon that image's thumbnail, and
 * state the number of images the user has selected in it.
 */
public class ListItem {
	public String title;
	public String url;
	public int count;
	public String summary;
	public Bitmap icon;
	public int state;
}
