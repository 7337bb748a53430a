/*
 * Renders one audio row with title, artist and duration, filled from an Audio object by setAudio,
 * plus a play button and an overflow button. The overflow button opens a dialog of six actions
 * that read the audio held at click time, so setAudio must run before the user taps it. The
 * position fields are only stored for callers and have no effect on display.
 */
package com.quavoto.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.AudioDatabase;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.MusicCacheManager;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.perm.kate.api.Audio;

public class AudioView extends LinearLayout {

	Context context;
	int position;
	int postPosition;

	private TextView titleView;
	private TextView artistView;
	private TextView durationView;
	private ImageButton playButton;
	private ImageButton overflowButton;
	private Audio audio;

	/**
	 * Only the single-argument constructor looks up the child views and wires the overflow dialog;
	 * the setters and applyLightTheme rely on those fields.
	 */
	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.auido_view, this);
		this.context = context;
	}

	public AudioView(Context context) {
		super(context);

		inflate(context, R.layout.auido_view, this);
		this.context = context;

		titleView = (TextView) findViewById(R.id.titleTextView);
		artistView = (TextView) findViewById(R.id.artistTextView);
		durationView = (TextView) findViewById(R.id.durationTextView);
		playButton = (ImageButton) findViewById(R.id.playButton);
		// Both buttons are non-focusable so that a row inside a list can still receive item
		// clicks.
		playButton.setFocusable(false);
		overflowButton = (ImageButton) findViewById(R.id.overflow);
		overflowButton.setFocusable(false);

		overflowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AudioDatabase audioDb = new AudioDatabase(context);
				final MusicCacheManager musicCache = new MusicCacheManager(context);
				// The cache state is read once, when the dialog opens. It picks the label of the
				// fourth item and, in case 3, whether to remove or upload.
				final boolean cached = audioDb.hasAudio(audio.a, audio.b);
				final String[] items = new String[] {
						context.getString(R.string.performer_info),
						context.getString(R.string.goToSearch),
						context.getString(R.string.similar_tracks),
						cached ? context.getString(R.string.remove_from_cache)
								: context.getString(R.string.cache_it),
						context.getString(R.string.add_to_queue),
						context.getString(R.string.add_to_my_music) };
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The item handler runs later than the dialog was built, so it rechecks
						// the audio and ignores the choice if it has been cleared.
						if (audio == null)
							return;
						Intent i;
						// Cases follow the order of the items array; reordering one needs the
						// other changed too.
						switch (which) {
						case 0:
							i = new Intent(context, MainFragmentActivity.class);
							i.putExtra("fragment", 33);
							i.putExtra("name", audio.c);
							context.startActivity(i);
							break;
						case 1:
							i = new Intent(context, MainFragmentActivity.class);
							i.putExtra("fragment", 10);
							i.putExtra("query", audio.c);
							i.putExtra("tabCode", 3);
							context.startActivity(i);
							break;
						case 2:
							// Tablets open this screen in FloatingActivity and phones in
							// MainFragmentActivity, with the same extras.
							boolean isTablet = Utils.isTablet();
							if (!isTablet)
								i = new Intent(context,
										MainFragmentActivity.class);
							else
								i = new Intent(context,
										FloatingActivity.class);
							i.putExtra("fragment", 39);
							i.putExtra("new", true);
							// The target is audio.b, an underscore, then audio.a; for example,
							// b=12 and a=345 give "12_345".
							i.putExtra("target", String.valueOf(audio.b) + "_"
									+ String.valueOf(audio.a));
							i.putExtra("title", audio.c + " - " + audio.d);
							context.startActivity(i);
							break;
						case 3:
							if (cached) {
								// The r flag is cleared only when removal reports success; an
								// upload leaves it unchanged here.
								if (musicCache.removeAudio(audio))
									audio.r = false;
							} else {
								musicCache.uploadAudio(audio);
							}
							break;
						case 4:
							Utils.enqueueAudio(audio);
							break;
						case 5:
							musicCache.addAudioToLibrary(context, audio);
							break;
						}
					}
				});
				builder.setTitle(audio.c + " - " + audio.d);
				builder.show();
			}
		});

		if (Lounge.darkThemeEnabled)
			applyLightTheme();
	}

	/**
	 * Runs when the dark theme is on. It sets the title to opaque white, sets artist and duration
	 * to white at 0xaa alpha (about two-thirds opacity), and swaps both buttons to white icons.
	 */
	public void applyLightTheme() {
		titleView.setTextColor(0xffffffff);
		artistView.setTextColor(0xaaffffff);
		durationView.setTextColor(0xaaffffff);
		playButton.setImageResource(R.drawable.ic_action_av_play_over_video_white);
		overflowButton.setImageResource(R.drawable.ic_overflow_white);

	}

	public ImageButton getImageButton() {
		return playButton;
	}

	public int getPosition() {
		return position;
	}

	public int getPostPosition() {
		return postPosition;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setArtist(String text) {
		artistView.setText(text);
	}

	/**
	 * The audio is stored before the null check, so passing null clears what the overflow dialog
	 * acts on but leaves the old texts on screen.
	 */
	public void setAudio(Audio audio) {
		this.audio = audio;
		if (audio == null)
			return;
		setArtist(audio.c);
		setTitle(audio.d);
		setDuration(audio.o);
	}

	public void setDuration(String text) {
		durationView.setText(text);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setPostPosition(int position) {
		postPosition = position;
	}

	public void setTitle(String text) {
		titleView.setText(text);
	}

}
