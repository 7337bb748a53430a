/*
 * Shows one track row with a title, a duration, an optional artist and an optional date, filled
 * from a Track through setAudio. The Track constructors inflate and look up the child views first.
 * The three-argument one sets showArtist before setAudio runs, so the artist line appears from the
 * start.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.LastfmApi.Track;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;

public class AudioViewLast extends LinearLayout {

	Context context;

	private boolean showArtist = false;
	private ImageView playButton;
	private TextView titleView;
	private TextView artistView;
	private TextView durationView;
	private TextView dateView;

	/**
	 * This constructor only inflates the layout; the view fields stay unset, so setAudio and
	 * setDuration need one of the Track constructors.
	 */
	public AudioViewLast(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.auido_view_lastfm, this);
		this.context = context;
	}

	public AudioViewLast(Context context, Track track) {
		super(context);
		this.context = context;
		initViews();
		setAudio(track);
	}

	public AudioViewLast(Context context, Track track, boolean showArtist) {
		super(context);
		this.context = context;
		initViews();
		this.showArtist = showArtist;
		setAudio(track);
	}

	private void initViews() {
		inflate(context, R.layout.auido_view_lastfm, this);

		titleView = (TextView) findViewById(R.id.titleTextView);
		durationView = (TextView) findViewById(R.id.durationTextView);
		playButton = (ImageView) findViewById(R.id.playButton);
		artistView = (TextView) findViewById(R.id.artistTextView);
		dateView = (TextView) findViewById(R.id.date);
	}

	private void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	public void setAudio(Track track) {
		// The artist and date views are only ever made visible here, never hidden; the date
		// appears only when uploadTime is non-zero.
		if (showArtist) {
			artistView.setVisibility(VISIBLE);
			artistView.setText(track.artist.name);
		}
		setTitle(track.title);
		setDuration(track.duration);
		if (track.uploadTime != 0) {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(Utils.formatDateTime(Long.valueOf(track.uploadTime), true));
		}

	}

	/**
	 * Formats seconds as m:ss, or as h:mm:ss from one hour up; for example, 185 gives "3:05" and
	 * 3725 gives "1:02:05". Zero or a negative value hides the duration view.
	 */
	public void setDuration(int duration) {
		if (duration > 0) {
			int sec = (duration % 60);
			String seconds;
			if (sec < 10)
				seconds = "0" + String.valueOf(sec);
			else
				seconds = String.valueOf(sec);
			int min = (duration / 60) % 60;
			// Hours wrap at 24, so 90000 seconds (25 h) shows as "1:00:00".
			int hours = (duration / 3600) % 24;
			String minutes;
			if (hours > 0 && min < 10)
				minutes = "0" + String.valueOf(min);
			else
				minutes = String.valueOf(min);
			String hr = String.valueOf(hours);
			if (hours > 0)
				durationView.setText(hr + ":" + minutes + ":" + seconds);
			else
				durationView.setText(minutes + ":" + seconds);
		} else
			durationView.setVisibility(View.GONE);
	}

}
