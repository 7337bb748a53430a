/*
 * Fills grid tiles with each artist's name and picture, inflating the tile layout only when no
 * recycled view is offered and caching its two child views in a ViewHolder tag. The holder also
 * remembers the last image URL it was given. The picture is fetched through the shared ImageLoader
 * only when that URL changes, so a rebind to the same artist leaves the tile as it is.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Artist;

import java.util.ArrayList;

/**
 * Grid tiles of Last.fm artists: the artist's picture and name, in the tile layout ArtistView
 * uses. The grids handle taps themselves through getItem.
 */
public class ArtistAdapter extends ArrayAdapter<Artist> {
	private final Activity activity;
	private final ImageLoader imageLoader = ImageLoader.getInstance();

	public ArtistAdapter(Activity activity, ArrayList<Artist> artists) {
		super(activity, R.layout.artist_lastfm_view_material, artists);
		this.activity = activity;
	}

	static class ViewHolder {
		TextView nameView;
		ImageView artworkView;
		/**
		 * URL last applied to this tile, null for a freshly inflated one; getView compares against
		 * it so that rebinding the same artist does not restart the image load.
		 */
		String imageUrl;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.artist_lastfm_view_material, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.textView);
			holder.artworkView = (ImageView) convertView.findViewById(R.id.imageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Artist artist = getItem(position);
		holder.nameView.setText(artist.name);
		// The same picture choice as ArtistView: extra-large, then large, else the default art.
		String imageUrl = artist.imageExtraLarge != null ? artist.imageExtraLarge : artist.imageLarge;
		if (imageUrl == null || imageUrl.length() == 0) {
			holder.artworkView.setImageResource(R.drawable.album_art_default);
		} else if (!imageUrl.equals(holder.imageUrl)) {
			holder.artworkView.setImageResource(R.drawable.album_art_default);
			imageLoader.displayImage(imageUrl, holder.artworkView);
		}
		holder.imageUrl = imageUrl;
		return convertView;
	}
}
