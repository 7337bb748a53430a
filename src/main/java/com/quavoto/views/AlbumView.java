/*
 * Builds a clickable row that shows an album's artwork, title and, optionally, its artist name in
 * the inflated layout. The Album constructor binds the views first, then fills them and sets a
 * click listener that opens a screen for that album.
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
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;

public class AlbumView extends LinearLayout {
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	Context context;
	
	private TextView titleView;
	private ImageView artworkView;
	private TextView subtitleView;

	/**
	 * Only when true does setArtist copy the album's artist name into the subtitle view.
	 */
	boolean showSubtitle;
	public AlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		initViews();
	}
	
	public AlbumView(Context context, final Album album) {
		super(context);
		this.context=context;
		// The views must be bound before setArtist runs, because it writes into them.
		initViews();
		setArtist(album);
	}

	private void initViews() {
		LayoutInflater inflater=LayoutInflater.from(context);
		inflater.inflate(R.layout.artist_lastfm_view_material, this);
		titleView=(TextView)findViewById(R.id.textView);
		artworkView=(ImageView)findViewById(R.id.imageView);
		subtitleView=(TextView)findViewById(R.id.textView2);
	}
	
	private void setArtist(final Album album) {
		if(album!=null){
			// Starting empty makes the length check fall through to the default artwork when both
			// URLs are null; the extra-large URL wins when both are set.
			String imageUrl="";
			if (album.imageExtraLarge != null)
				imageUrl = album.imageExtraLarge;
			else if (album.imageLarge != null)
				imageUrl = album.imageLarge;
			if (imageUrl.length() > 0)
				imageLoader.displayImage(imageUrl, artworkView);
			else
				artworkView.setImageResource(R.drawable.album_art_default);
			titleView.setText(album.title);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// Tablets open FloatingActivity and other devices MainFragmentActivity; either
					// gets fragment code 36, the album title and, if present, the artist name.
					if (Utils.isTablet())
						intent=new Intent(AlbumView.this.context, FloatingActivity.class);
					else
						intent=new Intent(AlbumView.this.context, MainFragmentActivity.class);
					intent.putExtra("fragment", 36);
					intent.putExtra("albumName", album.title);
					if (album.artist!=null)
						intent.putExtra("artistName", album.artist.name);
					AlbumView.this.context.startActivity(intent);
				}
			});
			if (showSubtitle)
				if (album.artist!=null)
					subtitleView.setText(album.artist.name);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

}
