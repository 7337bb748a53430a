/*
 * Builds a clickable row showing an artist's artwork and name in the same layout the album row
 * uses. The Artist constructor inflates the layout, binds the text and image views, then fills
 * them and sets a click listener that opens MainFragmentActivity for that artist.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;

public class ArtistView extends LinearLayout {
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	Context context;
	
	private TextView nameView;
	private ImageView artworkView;

	public ArtistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=LayoutInflater.from(context);
		inflater.inflate(R.layout.artist_lastfm_view_material, this);
		this.context=context;
	}
	
	public ArtistView(Context context, final Artist artist) {
		super(context);
		LayoutInflater inflater=LayoutInflater.from(context);
		inflater.inflate(R.layout.artist_lastfm_view_material, this);
		this.context=context;
		// Binding has to happen before setArtist, which writes into these views.
		nameView=(TextView)findViewById(R.id.textView);
		artworkView=(ImageView)findViewById(R.id.imageView);
		setArtist(artist);
	}

	private void setArtist(final Artist artist) {
		if(artist!=null){
			// An empty start lets the default artwork show when neither image URL is set; the
			// extra-large URL is preferred over the large one.
			String imageUrl="";
			if (artist.imageExtraLarge != null)
				imageUrl = artist.imageExtraLarge;
			else if (artist.imageLarge != null)
				imageUrl = artist.imageLarge;
			if (imageUrl.length() > 0)
				imageLoader.displayImage(imageUrl, artworkView);
			else
				artworkView.setImageResource(R.drawable.album_art_default);
			nameView.setText(artist.name);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ArtistView.this.context, MainFragmentActivity.class);
					// The opened activity receives fragment code 33 and the artist name under the
					// "name" key.
					intent.putExtra("fragment", 33);
					intent.putExtra("name",artist.name);
					ArtistView.this.context.startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

}
