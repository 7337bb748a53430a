/*
 * Lays playback controls over an anchor view and drives a MediaControl player through them. show()
 * makes the bar visible, starts a once-a-second progress refresh and arms a three-second hide
 * timer. Each button tap, seek or jump calls show() again, which pushes the hide back, and hide()
 * stops both the refresh and the timer. The seek bar works in thousandths of the duration, and the
 * buffer percentage is scaled onto the same range as its secondary progress. setMaxResolution and
 * setCurrentResolution clear allowSelection before touching the spinner, and the owner sets it
 * back through setAllowSelection.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The playback controls VideoActivity lays over its video: play/pause, a seek bar with the
 * elapsed and total time, and a spinner of the resolutions the video offers (240, 360, 480, 720,
 * up to setMaxResolution). show() brings the controls up for three seconds. Optional rewind and
 * fast-forward buttons jump 5 s back and 15 s ahead.
 *
 * Each change of the spinner made here (a new list, another current resolution) leads to one
 * selection callback when the spinner next lays out; selection is disallowed until that callback
 * arrives, and the activity re-enables it there, so only the user's own choices switch the stream.
 */
public class VideoControllerView extends FrameLayout {

	/**
	 * The player the controls drive.
	 */
	public interface MediaControl {
		void start2();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int position);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void onControllerShown();

		void onControllerHidden();
	}

	private static final int[] RESOLUTIONS = { 240, 360, 480, 720 };
	private static final int SHOW_TIMEOUT = 3000;

	private final boolean useFastForward;
	private MediaControl player;
	private ViewGroup anchor;
	private View root;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Spinner spinner;
	/**
	 * True between show() and hide(); progressRunnable stops re-posting itself once this is false.
	 */
	private boolean showing = false;
	/**
	 * Set while the seek bar thumb is held, so the periodic refresh does not move the thumb under
	 * the finger.
	 */
	private boolean dragging = false;
	private boolean allowSelection = false;
	private final Handler handler = new Handler();

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself only while showing, so after hide() the loop ends even if a run was
			// already queued.
			if (showing) {
				if (!dragging)
					updateProgress();
				handler.postDelayed(this, 1000);
			}
		}
	};

	public VideoControllerView(Context context, boolean useFastForward) {
		super(context);
		this.useFastForward = useFastForward;
		root = LayoutInflater.from(context).inflate(R.layout.video_controller, this, false);
		addView(root);
		pauseButton = (ImageButton) root.findViewById(R.id.vcPause);
		seekBar = (SeekBar) root.findViewById(R.id.vcSeekBar);
		currentTimeView = (TextView) root.findViewById(R.id.vcTimeCurrent);
		totalTimeView = (TextView) root.findViewById(R.id.vcTime);
		spinner = (Spinner) root.findViewById(R.id.vcResolution);

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null)
					return;
				if (player.isPlaying())
					player.pause();
				else
					player.start2();
				// The icon is read back from isPlaying() after the toggle, and show() keeps the
				// controls up for another three seconds.
				updatePauseButton();
				show();
			}
		});

		ImageButton rewButton = (ImageButton) root.findViewById(R.id.vcRew);
		ImageButton ffwdButton = (ImageButton) root.findViewById(R.id.vcFfwd);
		// Without useFastForward no listeners are set and the buttons keep the visibility the
		// layout gives them.
		if (useFastForward) {
			rewButton.setVisibility(View.VISIBLE);
			ffwdButton.setVisibility(View.VISIBLE);
			rewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player != null && player.canSeekBackward())
						jump(-5000);
				}
			});
			ffwdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player != null && player.canSeekForward())
						jump(15000);
				}
			});
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only the user's drags seek here; setProgress calls from updateProgress arrive
				// with fromUser false.
				if (fromUser && player != null) {
					// Progress is read as thousandths of the duration, and the long cast keeps the
					// product from overflowing: an hour is 3,600,000 ms, and times 1000 that
					// exceeds the int range. For a 200,000 ms clip and progress 250, the player
					// seeks to 50,000 ms and the label shows 50 seconds.
					int position = (int) ((long) player.getDuration() * progress / 1000L);
					player.seekTo(position);
					currentTimeView.setText(Utils.formatDuration(position / 1000));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
				// stays up while the thumb is held
				handler.removeCallbacks(hideRunnable);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Clears the flag and redraws from the player's real position; show() re-arms the
				// hide timer that was removed when the drag began.
				dragging = false;
				updateProgress();
				show();
			}
		});

		setVisibility(View.GONE);
	}

	public void setMediaPlayer(MediaControl player) {
		this.player = player;
		updatePauseButton();
	}

	/**
	 * Places the controls along the bottom of anchor.
	 */
	public void setAnchorView(ViewGroup anchor) {
		// Detaching from the previous anchor first keeps the view from having two parents, which
		// addView refuses.
		if (this.anchor != null)
			this.anchor.removeView(this);
		this.anchor = anchor;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		anchor.addView(this, params);
	}

	/**
	 * Offers the resolutions up to max, in spinner positions 0 (240) upwards.
	 */
	public void setMaxResolution(int max) {
		// For max 480 the labels are 240p, 360p and 480p at positions 0 to 2, matching the
		// RESOLUTIONS indexes; a max below 240 leaves the spinner empty.
		ArrayList<String> labels = new ArrayList<String>();
		for (int resolution : RESOLUTIONS)
			if (resolution <= max)
				labels.add(resolution + "p");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(Color.WHITE);
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Cleared before setAdapter so the selection callback the new adapter brings is not taken
		// as the user's choice.
		allowSelection = false;
		spinner.setAdapter(adapter);
	}

	/**
	 * Shows resolution as the spinner's choice.
	 */
	public void setCurrentResolution(int resolution) {
		// Spinner position i stands for RESOLUTIONS[i], so the search stops at the spinner's
		// count; a resolution that is not offered leaves the selection as it is.
		for (int i = 0; i < RESOLUTIONS.length && i < spinner.getCount(); i++) {
			if (RESOLUTIONS[i] == resolution) {
				// The flag is cleared only when the position really changes, since only a change
				// is expected to bring the callback that re-enables it.
				if (spinner.getSelectedItemPosition() != i) {
					allowSelection = false;
					spinner.setSelection(i);
				}
				break;
			}
		}
	}

	public Spinner getSpinner() {
		return spinner;
	}

	public boolean isSelectionAllowed() {
		return allowSelection;
	}

	public void setAllowSelection(boolean allow) {
		allowSelection = allow;
	}

	/**
	 * Shows the controls, or keeps them up, for another three seconds.
	 */
	public void show() {
		// Without an anchor the view is in no layout, so nothing is shown.
		if (anchor == null)
			return;
		if (!showing) {
			showing = true;
			setVisibility(View.VISIBLE);
			updatePauseButton();
			handler.post(progressRunnable);
			if (player != null)
				player.onControllerShown();
		}
		// Removing the pending hide before posting again keeps a single timer, so each call gives
		// a full three seconds from now.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, SHOW_TIMEOUT);
	}

	private void hide() {
		if (!showing)
			return;
		showing = false;
		setVisibility(View.GONE);
		handler.removeCallbacks(progressRunnable);
		handler.removeCallbacks(hideRunnable);
		if (player != null)
			player.onControllerHidden();
	}

	private void jump(int delta) {
		// The target is clamped to the clip: at 3,000 ms a 5 s rewind gives 0, and at 50,000 ms of
		// a 60,000 ms clip a 15 s jump gives 60,000.
		int position = Math.max(0, Math.min(player.getCurrentPosition() + delta, player.getDuration()));
		player.seekTo(position);
		updateProgress();
		show();
	}

	private void updatePauseButton() {
		if (player == null)
			return;
		pauseButton.setEnabled(player.canPause());
		pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}

	private void updateProgress() {
		if (player == null)
			return;
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// With no known duration the bar is left untouched instead of dividing by zero; 30,000 ms
		// of 120,000 ms gives progress 250.
		if (duration > 0)
			seekBar.setProgress((int) (1000L * position / duration));
		// The buffer percentage times 10 puts 0 to 100 on the same thousandths scale as the
		// progress.
		seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
		currentTimeView.setText(Utils.formatDuration(position / 1000));
		totalTimeView.setText(Utils.formatDuration(duration / 1000));
	}
}
