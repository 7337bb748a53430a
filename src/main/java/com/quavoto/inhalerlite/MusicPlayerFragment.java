/*
 * Drives a music player screen whose playback itself runs in AudioPlaybackService. User actions
 * such as play, seek, shuffle, repeat, queue reordering and removal go to the service as action
 * intents through startService. The service replies with broadcasts that the receiver registered
 * in onCreate dispatches by their "action" extra into prepareTrack, updateTrackUi, updateBuffer,
 * onBufferStateChanged and setupQueueAdapter. Between broadcasts, a one-second Timer advances the
 * seek bar and the shared playbackPosition, and a Handler redraws the time label. Library edits,
 * album moves and message sends run as AsyncTasks that read currentAudio in onPreExecute and
 * report with a toast.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mobeta.android.dslv.DragSortListView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.AudioAlbum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayerFragment extends Fragment {
    /**
     * View references are assigned in onCreateView; the broadcast receiver and timer use them, so
     * they expect that method to have run first.
     */
    public ImageButton playButton, nextButton, prevButton, shuffleButton, repeatButton;
    TextView titleView, artistView, currentTimeView, totalTimeView;
    ImageView coverView, backgroundCover;
    /**
     * currentAudio is replaced by each updateui or PREPAREUI broadcast; sendAudio keeps the track
     * chosen for "send to friend" while the contact picker is open, so a later track change does
     * not alter what is attached.
     */
    Audio currentAudio, sendAudio;
    SeekBar seekBar;
    AudioDatabase audioDatabase;
    ArrayList<AudioAlbum> albums;
    public com.perm.kate.api.a_2 vkApi;
    Boolean pending = false;
    public Boolean ready = false;
    Context context;
    Timer progressTimer;
    Drawable playDrawable, pauseDrawable;
    /**
     * Queue as last received from the service in a REQUESTQUEUE broadcast; queueAdapter wraps it
     * and queuePosition indexes the playing row in it.
     */
    ArrayList<Audio> queue;
    int queuePosition;
    DragSortListView queueListView;
    AudioAdapter queueAdapter;
    /**
     * Filled in onCreateOptionsMenu; until then they are null, which is why the update*Menu
     * methods check them before use.
     */
    MenuItem addMenuItem, addToPlaylistMenuItem, downloadMenuItem, lyricsMenuItem, scrobbleMenuItem;
    MusicCacheManager downloadManager;
    Animation slideDownInAnimation, slideUpOutAnimation;
    /**
     * Decoded once in onCreate; the "on", "all" and "one" variants are tinted or badged by the
     * theme manager, and the receiver picks among them for each broadcast.
     */
    Bitmap shuffleOnIcon, shuffleOffIcon, repeatOnIcon, repeatOffIcon, repeatAllIcon, repeatOneIcon;
    ImageLoader imageLoader = ImageLoader.getInstance();
    BroadcastReceiver receiver;
    /**
     * Current playback position in the same scale as seekBar and duration (the timer adds 1000 per
     * second); shared by the timer thread, progressHandler, the seek listener and both track
     * update paths.
     */
    final int[] playbackPosition = new int[1];
    /**
     * Track length in seek-bar units; seekBar max and the timer's stop condition both use it, and
     * updateBuffer derives the buffered position from it.
     */
    private int duration;
    /**
     * Buffered position in seek-bar units, last set by updateBuffer; the seek listener clamps
     * uncached seeks against it.
     */
    int bufferedPosition = 0;
    /**
     * URL of the cover last requested; loadCover skips a reload when currentAudio.k matches it,
     * and onCreateView resets it to "" so a recreated view loads its cover again.
     */
    String lastCoverUrl = "";
    /**
     * True while the album picker dialog is showing, so onCreateView can reopen it when the view
     * is rebuilt.
     */
    boolean albumPickerOpen = false;
    /**
     * Request code for the contact picker started by the sendToFriend menu item and checked in
     * onActivityResult.
     */
    final int SEND_REQUEST = 11;
    /**
     * swiping is set once a queue row moves past the touch slop and is cleared only when its swipe
     * or removal animation finishes; touchActive blocks a second touch from starting a gesture
     * while one is in progress.
     */
    boolean swiping = false, touchActive = false;

    public MusicPlayerFragment() {

    }

    /**
     * State 1 stops the progress timer so the clock does not run ahead while the service buffers;
     * state 0 restarts it only if none is running, so a repeated 0 never creates a second timer;
     * other values change nothing.
     */
    private void onBufferStateChanged(int state) {
        if (state == 1) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        } else if (state == 0) {
            if (progressTimer == null) {
                startProgressTimer();
            }
        }
    }

    /**
     * Chains two animations: fade_out runs first and, only when it ends, swaps in the new bitmap
     * (grayscale copy when asked) and starts the fade-in, so the image never changes while still
     * visible. enableZoom picks the scaling fade-in over fade_in_without_scale. Any exception
     * while loading or starting the animations is caught and the view keeps its old image.
     */
    public static void fadeCoverIn(final Context context, final ImageView imageView, final Bitmap bitmap, final boolean enableZoom, final boolean grayscale) {
        try {
            final Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            final Animation fadeInNoScale = AnimationUtils.loadAnimation(context, R.anim.fade_in_without_scale);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {

                    if (!grayscale) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageBitmap(Utils.toGrayscale(bitmap));
                    }
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {

                        }

                        public void onAnimationRepeat(Animation animation) {

                        }

                        public void onAnimationStart(Animation animation) {

                        }
                    });
                    // The zoomed fade-in is used for the foreground cover, the unscaled one for
                    // the blurred-looking background, as loadCover passes the flags.
                    imageView.startAnimation(enableZoom ? fadeIn : fadeInNoScale);
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationStart(Animation animation) {

                }
            });
            // Only fadeOut is started here; everything else happens in its end callback.
            imageView.startAnimation(fadeOut);
        } catch (Exception e) {

        }
    }

    /**
     * Removes a swiped queue row with a layout animation: it records the tops of the other visible
     * rows, removes the item from the adapter and the service, then before the next draw shifts
     * each row back to where it was and animates it to its new place. Once the first animation
     * ends (or immediately if nothing moved), swiping is cleared and the list is enabled again.
     */
    private void animateRemoveItem(final ListView listView, final View viewToRemove) {
        final int firstVisiblePosition = listView.getFirstVisiblePosition();
        // Tops are keyed by adapter item id, not by child index, so after removal each row can be
        // matched to where it used to be even though the children have shifted.
        for (int i = 0; i < listView.getChildCount(); ++i) {
            View child = listView.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = queueAdapter.getItemId(position);
                itemTops.put(itemId, child.getTop());
            }
        }
        // The position is read before remove so the service receives the index the item had in the
        // shared queue.
        int position = queueListView.getPositionForView(viewToRemove);
        Audio removedAudio = queueAdapter.getItem(position);
        queueAdapter.remove(removedAudio);
        Intent serviceIntent = new Intent(context, AudioPlaybackService.class);
        serviceIntent.setAction("com.quavoto.inhaler.music.action.REMOVEITEM");
        serviceIntent.putExtra("position", position);
        context.startService(serviceIntent);
        final ViewTreeObserver observer = listView.getViewTreeObserver();
        // A pre-draw listener runs after the list has laid out the shortened data but before
        // anything is drawn, so rows can be offset back to their old tops without a visible jump.
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // Removed at once so the offsets are applied only for this one layout
                        // pass.
                        observer.removeOnPreDrawListener(this);
                        boolean firstAnimation = true;
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        for (int i = 0; i < listView.getChildCount(); ++i) {
                            final View child = listView.getChildAt(i);
                            int position = firstVisiblePosition + i;
                            long itemId = queueAdapter.getItemId(position);
                            Integer startTop = itemTops.get(itemId);
                            int top = child.getTop();
                            if (startTop != null) {
                                // Example: a row that was at top 240 and is now at 120 gets
                                // translationY 120 and then slides up to 0.
                                if (startTop != top) {
                                    int delta = startTop - top;
                                    child.setTranslationY(delta);
                                    // 1500 / 10 gives an animation of 150 ms.
                                    child.animate().setDuration(1500 / 10).translationY(0);
                                    // Only one row carries the end action, so the cleanup runs
                                    // once rather than once per moved row.
                                    if (firstAnimation) {
                                        child.animate().withEndAction(new Runnable() {
                                            public void run() {
                                                swiping = false;
                                                queueListView.setEnabled(true);
                                            }
                                        });
                                        firstAnimation = false;
                                    }
                                }
                            } else {
                                // Rows that were not on screen before slide in from above or below
                                int childHeight = child.getHeight() + listView.getDividerHeight();
                                // Example: a newly shown last row at top 600 with height 100 and
                                // divider 1 starts at 701 and slides up; a new first row (i == 0)
                                // starts at top minus that height.
                                startTop = top + (i > 0 ? childHeight : -childHeight);
                                int delta = startTop - top;
                                child.setTranslationY(delta);
                                child.animate().setDuration(1500 / 10).translationY(0);
                                if (firstAnimation) {
                                    child.animate().withEndAction(new Runnable() {
                                        public void run() {
                                            swiping = false;
                                            queueListView.setEnabled(true);
                                        }
                                    });
                                    firstAnimation = false;
                                }
                            }
                        }
                        // No row moved, so no end action will fire; the gesture state is reset
                        // here instead or the list would stay disabled.
                        if (firstAnimation) {
                            swiping = false;
                            queueListView.setEnabled(true);
                        }
                        // Cleared so the next removal does not match tops recorded for an earlier
                        // one.
                        itemTops.clear();
                        return true;
                    }
                }
        );
    }

    /**
     * Resets the screen for a track the service is about to start: the running timer is stopped,
     * time, seek bar and buffer go back to zero, and the button shows pause. someInt is the queue
     * index sent in the broadcast's "position" extra. A null track leaves everything unchanged.
     */
    private void prepareTrack(Audio audioTrack, int someInt) {
        currentAudio = audioTrack;
        if (currentAudio != null) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            updateDownloadMenu();
            updateLyricsMenu();
            playbackPosition[0] = 0;
            // Example: a value of 215 in e gives duration 215000, so the timer's 1000-per-tick
            // steps reach it after 215 ticks.
            duration = (int) (currentAudio.e * 1000);
            seekBar.setMax(duration);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            totalTimeView.setText(Utils.formatDuration(currentAudio.e));
            currentTimeView.setText(Utils.formatDuration(0));
            titleView.setText(currentAudio.d);
            artistView.setText(currentAudio.c);
            playButton.setImageDrawable(pauseDrawable);
            queuePosition = someInt;
            // Rehighlights the queue row after queuePosition changes.
            refreshQueueAdapter();
            loadCover();
            // Example: queuePosition 2 in a queue of 10 shows "3", the "of" string, then "10" as
            // the subtitle.
            if (queue != null) {
                ((AwesomeActivity) getActivity()).getSupportActionBar().setSubtitle(String.valueOf(queuePosition + 1) + " " + getString(R.string.of) + " " + String.valueOf(queue.size()));
            }
        }
    }

    /**
     * Restores the whole screen from a service snapshot, used for updateui broadcasts that arrive
     * on entering the player, on refresh or on state changes. Unlike prepareTrack it keeps the
     * given position and duration and chooses the play or pause icon from the service's flags. The
     * queue highlight is refreshed even when audio is null.
     */
    private void updateTrackUi(Audio audio, int duration, int position, boolean playerIsPlaying, boolean buffIsPlaying) {
        currentAudio = audio;
        if (currentAudio != null) {
            updateDownloadMenu();
            loadCover();
            playbackPosition[0] = position;
            this.duration = duration;
            titleView.setText(currentAudio.d);
            artistView.setText(currentAudio.c);
            totalTimeView.setText(Utils.formatDuration(currentAudio.e));
            // Position divided by 1000 before formatting, matching the scale the timer advances
            // in.
            currentTimeView.setText(Utils.formatDuration(playbackPosition[0] / 1000));
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            // The clock runs only while the player is playing and the buffer is not stalled;
            // otherwise any running timer is stopped so the seek bar stays where the service left
            // it.
            if (playerIsPlaying && buffIsPlaying) {
                startProgressTimer();
            } else {
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }
            playButton.setImageDrawable(playerIsPlaying ? pauseDrawable : playDrawable);
            updateAddMenu();
            updateLyricsMenu();
            if (queue != null) {
                ((AwesomeActivity) getActivity()).getSupportActionBar().setSubtitle(String.valueOf(queuePosition + 1) + " " + getString(R.string.of) + " " + String.valueOf(queue.size()));
            }
        }
        refreshQueueAdapter();
    }

    /**
     * Converts a percentage into seek-bar units using the current duration. Example: duration
     * 200000 and 40 percent give 80000 as the secondary progress and as the seek limit for
     * uncached tracks.
     */
    private void updateBuffer(int percentage) {
        bufferedPosition = (duration * percentage) / 100;
        seekBar.setSecondaryProgress(bufferedPosition);
    }

    /**
     * Shows the queue with a slide-down animation or hides it with a slide-up; visibility is set
     * before the animation so the list's state is already final while it plays.
     */
    private void toggleQueue() {
        if (queueListView.getVisibility() == View.VISIBLE) {
            queueListView.setVisibility(View.GONE);
            queueListView.startAnimation(slideUpOutAnimation);
        } else {
            queueListView.setVisibility(View.VISIBLE);
            queueListView.startAnimation(slideDownInAnimation);
            // Scrolls so the playing row appears two rows below the top, leaving earlier tracks in
            // view.
            queueListView.setSelection(queuePosition - 2);
        }
    }

    /**
     * Any running timer is cancelled first so at most one timer feeds the seek bar. The first tick
     * comes one second after start and then once a second at a fixed rate.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        // Runs on the Timer's own thread; the time label is not set here but through
        // progressHandler.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                seekBar.setProgress(seekBar.getProgress() + 1000);
                progressHandler.sendEmptyMessage(0);
                playbackPosition[0] += 1000;
                // Example: with duration 3500 the ticks bring the position to 1000, 2000, 3000,
                // 4000, and the task cancels itself at 4000; the Timer object stays in
                // progressTimer.
                if (playbackPosition[0] >= duration) {
                    cancel();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Pushes the current queuePosition into the adapter's highlight and redraws; does nothing
     * before the first queue broadcast creates the adapter.
     */
    private void refreshQueueAdapter() {
        if (queueAdapter != null) {
            queueAdapter.selectedPosition = queuePosition;
            queueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new adapter for each queue broadcast and attaches swipeListener to its rows, so
     * swipe-to-remove works only through rows this adapter creates.
     */
    private void setupQueueAdapter() {
        if (queue != null) {
            queueAdapter = new AudioAdapter(getActivity(), queue, true);
            queueAdapter.selectedPosition = queuePosition;
            queueAdapter.setTouchListener(swipeListener);
            queueListView.setAdapter(queueAdapter);
        }
    }

    /**
     * Created with no looper argument, so it posts to the thread that constructs the fragment; the
     * timer sends message 0 here and the label is redrawn from playbackPosition, whatever the
     * message code.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            currentTimeView.setText(Utils.formatDuration(playbackPosition[0] / 1000));
        }
    };

    /**
     * Fetches the cover only when the track's k value differs from the last one requested, so
     * repeated updateui broadcasts for the same track do not restart the fade. A null k leaves the
     * current image; exceptions are caught and ignored.
     */
    public void loadCover() {
        try {
            if (currentAudio != null) {
                if (currentAudio.k != null) {
                    // lastCoverUrl is updated before the load starts, so a second broadcast during
                    // the download does not request it again.
                    if (!currentAudio.k.equals(lastCoverUrl)) {
                        lastCoverUrl = currentAudio.k;
                        // The literal "default" means no remote image: both views show the bundled
                        // default cover without animation.
                        if (!lastCoverUrl.equals("default")) {
                            imageLoader.loadImage(currentAudio.k, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                                public void onLoadingStarted(String s, View view) {

                                }

                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // The same bitmap feeds both views: a grayscale, unzoomed copy
                                    // for the background and the colored, zooming one for the
                                    // cover.
                                    fadeCoverIn(getActivity(), backgroundCover, bitmap, false, true);
                                    fadeCoverIn(getActivity(), coverView, bitmap, true, false);
                                }

                                public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason fail) {

                                }

                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        } else {
                            backgroundCover.setImageResource(R.drawable.default_cover);
                            coverView.setImageResource(R.drawable.default_cover);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Moves the snapshotted track into the chosen album on a pool thread and shows a toast on
     * success. Expects the AudioAlbum as its single argument.
     */
    class MoveToAlbumTask extends AsyncTask {
        Audio audio;
        AudioAlbum album;
        boolean success = true;

        /**
         * On any exception success becomes false and the error is logged, so the toast is skipped.
         */
        protected Void moveToAlbum(Object... args) {
            album = (AudioAlbum) args[0];
            try {
                // Passes the track's a value, null and the album's a value to vkApi.b; the result
                // is not checked, so success means only that no exception was thrown.
                vkApi.b(audio.a, null, album.a);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        /**
         * Runs on the main thread; the toast names the track as c " - " d and the album by its c
         * value.
         */
        protected void onMoveDone(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    String moved = String.format(getString(R.string.moved_to_album), audio.c + " - " + audio.d, album.c);
                    Toast.makeText(getActivity(), moved, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return moveToAlbum(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMoveDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Snapshot taken on the main thread before the work starts, so a track change during
            // the request does not change which track is moved.
            audio = currentAudio;
        }
    }

    /**
     * Asks for a new album title in an EditText and starts CreateAlbumTask with the given track
     * and the text on OK; cancel does nothing. An empty title is passed through as is.
     */
    void showCreateAlbumDialog(final Audio audio) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText editText = new EditText(getActivity());
        alert.setView(editText);
        editText.setHint(getString(R.string.title));
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new CreateAlbumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio, editText.getText().toString());
            }
        });
        alert.setTitle(getString(R.string.create));
        alert.show();
    }

    /**
     * Calls vkApi.a with the title to get an album id, then calls vkApi.b with the track and that
     * id, counting success only when the second call returns "1". A spinner dialog covers the work
     * and is closed in onAlbumCreated.
     */
    class CreateAlbumTask extends AsyncTask {
        ProgressDialog progressDialog;
        Audio audio;
        String albumTitle;
        boolean success = true;

        protected Void createAlbum(Object... args) {
            audio = (Audio) args[0];
            albumTitle = (String) args[1];
            try {
                long albumId = vkApi.a(albumTitle, (Long) null);
                // equals on the returned string throws if it is null; the catch then sets success
                // to false.
                success = vkApi.b(audio.a, null, albumId).equals("1");
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        protected void onAlbumCreated(Void result) {
            super.onPostExecute(result);
            try {
                // The dialog is cancelled on success and failure alike, before the success check.
                progressDialog.cancel();
                if (success) {
                    String moved = String.format(getString(R.string.moved_to_album), audio.c + " - " + audio.d, albumTitle);
                    Toast.makeText(getActivity(), moved, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return createAlbum(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAlbumCreated((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.plasewait));
            progressDialog.show();
        }
    }

    /**
     * Fetches the user's albums into the albums field on a pool thread, with a spinner shown
     * meanwhile, and opens the album picker only if the fetch did not throw.
     */
    class LoadAlbumsTask extends AsyncTask {
        ProgressDialog progressDialog;
        boolean success = true;

        protected Void loadAlbums(Object... args) {
            try {
                // The user id from AccountCache and the values 0 and 100 are passed to vkApi.a;
                // the returned list replaces albums, which showAlbumPicker reads.
                albums = vkApi.a(Long.valueOf(AccountCache.userId), Integer.valueOf(0), Integer.valueOf(100));
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        protected void onAlbumsLoaded(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.cancel();
                if (success) {
                    showAlbumPicker();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return loadAlbums(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAlbumsLoaded((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.plasewait));
            progressDialog.show();
        }
    }

    /**
     * Wires play/pause, previous and next to service actions, and the seek bar to a CHANGESEEKPOS
     * request sent when the finger lifts; the service decides the actual result and reports back
     * by broadcast.
     */
    public void setupClickListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                serviceIntent.setAction("com.quavoto.inhaler.music.action.PLAY_PAUSE");
                getActivity().startService(serviceIntent);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                serviceIntent.setAction("com.quavoto.inhaler.music.action.PREVIOUS");
                getActivity().startService(serviceIntent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                serviceIntent.setAction("com.quavoto.inhaler.music.action.NEXT");
                getActivity().startService(serviceIntent);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeking is sent only on release, not on each progress change, so the service
            // receives one request per drag.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int chosen = seekBar.getProgress();
                if (currentAudio != null) {
                    // Uncached tracks can only be sought within the buffered part
                    if (!currentAudio.r) {
                        // Example: with bufferedPosition 80000 a drop at 120000 is pulled back to
                        // 79000; with bufferedPosition 500 it is pulled back to 0 because of
                        // Math.max.
                        if (chosen > bufferedPosition) {
                            seekBar.setProgress(Math.max(0, bufferedPosition - 1000));
                            chosen = Math.max(0, bufferedPosition - 1000);
                        }
                    }
                    Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                    serviceIntent.setAction("com.quavoto.inhaler.music.action.CHANGESEEKPOS");
                    serviceIntent.putExtra("position", chosen);
                    getActivity().startService(serviceIntent);
                    // Updated locally right away so the running timer continues from the new point
                    // before the service's next broadcast.
                    playbackPosition[0] = chosen;
                    currentTimeView.setText(Utils.formatDuration(chosen / 1000));
                }
            }
        });
    }

    /**
     * Lists "create new" followed by each album title and handles the pick; does nothing while
     * albums is still null, so it needs LoadAlbumsTask to have finished once.
     */
    void showAlbumPicker() {
        if (albums != null) {
            ArrayList<String> albumTitles = new ArrayList<String>();
            // Row 0 is the create option, so album rows are shifted by one against albums.
            albumTitles.add(getString(R.string.create_new));
            for (int i = 0; i < albums.size(); ++i) {
                AudioAlbum album = albums.get(i);
                albumTitles.add(album.c);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    albumPickerOpen = false;
                }
            });
            builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, albumTitles), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Example: which 3 selects albums.get(2) and moves the current track into it.
                    if (which != 0) {
                        AudioAlbum album = albums.get(which - 1);
                        new MoveToAlbumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album);
                    } else {
                        showCreateAlbumDialog(currentAudio);
                    }
                    // Cleared on any pick, as in the cancel listener, so a rebuilt view does not
                    // reopen a dismissed picker.
                    albumPickerOpen = false;
                }
            });
            builder.setTitle(getString(R.string.move_to_album));
            builder.show();
            // Set after show so onCreateView can reopen the picker when the view is recreated
            // while it is up.
            albumPickerOpen = true;
        }
    }

    /**
     * Adds the snapshotted track on a pool thread; on success it tells the service the add state
     * changed, updates the local track to the new copy when it is still playing, toasts and
     * refreshes the add/delete menu title.
     */
    class AddAudioTask extends AsyncTask {
        Audio audio;
        Long addedId;
        boolean success = true;

        protected Void addToLibrary(Object... args) {
            try {
                // Passes the track's a and b values and null to vkApi.a; the returned Long is kept
                // as addedId.
                addedId = vkApi.a(audio.a, audio.b, (Long) null);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        protected void onAddDone(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // The service intent takes audio.a before the lines below reassign a, so the
                    // service is told about the id it already knows.
                    Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                    serviceIntent.setAction("com.quavoto.inhaler.music.action.CHANGEAUDIOADDSTATE");
                    serviceIntent.putExtra("aid", audio.a);
                    serviceIntent.putExtra("state", true);
                    getActivity().startService(serviceIntent);
                    // When the track is still current, b is set to the user id and a to addedId,
                    // so updateAddMenu then shows delete and later removal uses the new id.
                    if (audio.a == currentAudio.a) {
                        currentAudio.b = AccountCache.userId;
                        currentAudio.a = addedId;
                    }
                    String added = String.format(getString(R.string.audio_added), audio.c + " - " + audio.d);
                    Toast.makeText(getActivity(), added, Toast.LENGTH_SHORT).show();
                    updateAddMenu();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return addToLibrary(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAddDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audio = currentAudio;
        }
    }

    /**
     * Removes the snapshotted track on a pool thread; on success it sends a CHANGEAUDIOADDSTATE
     * intent with state false, toasts and refreshes the add menu.
     */
    class RemoveAudioTask extends AsyncTask {
        Audio audio;
        boolean success = true;

        protected Void removeFromLibrary(Object... args) {
            try {
                // The track's a and b values are passed to vkApi.c as Longs.
                vkApi.c(Long.valueOf(audio.a), Long.valueOf(audio.b));
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        protected void onRemoveDone(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                    serviceIntent.setAction("com.quavoto.inhaler.music.action.CHANGEAUDIOADDSTATE");
                    serviceIntent.putExtra("aid", audio.a);
                    serviceIntent.putExtra("state", false);
                    getActivity().startService(serviceIntent);
                    String removed = String.format(getString(R.string.audio_removed), audio.c + " - " + audio.d);
                    Toast.makeText(getActivity(), removed, Toast.LENGTH_SHORT).show();
                    updateAddMenu();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return removeFromLibrary(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRemoveDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audio = currentAudio;
        }
    }

    /**
     * Sends a message with the track in sendAudio attached; arguments are the text, the user id
     * and the chat id from onActivityResult, in that order.
     */
    class SendMessageTask extends AsyncTask {
        String message;
        Long userId, chatId;
        Boolean success = true;

        protected Void sendMessage(Object... args) {
            message = (String) args[0];
            userId = (Long) args[1];
            chatId = (Long) args[2];
            try {
                ArrayList<String> attach = new ArrayList<String>();
                // The attachment text is "audio" followed by b, an underscore and a of sendAudio;
                // for example b 5 and a 77 give "audio5_77".
                attach.add("audio" + String.valueOf(sendAudio.b) + "_" + String.valueOf(sendAudio.a));
                // Only userId, chatId, the message text and the attachment list are given; the
                // other arguments are null.
                vkApi.a(userId, chatId, message, null, null, attach, null, null, null, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't send message. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onMessageSent(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return sendMessage(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMessageSent((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Shows delete and the add-to-playlist item when the current track's b equals the user id,
     * otherwise "add to my music" with add-to-playlist hidden; does nothing until both menu items
     * exist.
     */
    void updateAddMenu() {
        if (currentAudio != null) {
            if (addMenuItem != null) {
                if (addToPlaylistMenuItem != null) {
                    if (currentAudio.b == AccountCache.userId) {
                        addMenuItem.setTitle(getString(R.string.delete));
                        addToPlaylistMenuItem.setVisible(true);
                    } else {
                        addMenuItem.setTitle(getString(R.string.add_to_my_music));
                        addToPlaylistMenuItem.setVisible(false);
                    }
                }
            }
        }
    }


    /**
     * Titles the cache item by the track's r flag: the saved text when set, the cache text when
     * not.
     */
    void updateDownloadMenu() {
        if (currentAudio != null) {
            if (downloadMenuItem != null) {
                downloadMenuItem.setTitle(currentAudio.r ? getString(R.string.saved_cached) : getString(R.string.cache));
            }
        }
    }

    /**
     * The lyrics item is visible only when the track's g value is above zero.
     */
    void updateLyricsMenu() {
        if (currentAudio != null) {
            if (lyricsMenuItem != null) {
                lyricsMenuItem.setVisible(currentAudio.g > 0);
            }
        }
    }

    /**
     * Handles the contact picker's result: when either chat_id or user_id came back non-zero it
     * opens a compose dialog, and Send starts SendMessageTask with the text and both ids. Both
     * extras default to 0, so a result with neither is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SEND_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final long chat_id = data.getLongExtra("chat_id", 0);
                    final long user_id = data.getLongExtra("user_id", 0);
                    if ((chat_id != 0) || (user_id != 0)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(R.string.newmessage);
                        LinearLayout linearLayout = new LinearLayout(getActivity());
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        final EditText editText = new EditText(getActivity());
                        linearLayout.setPadding(20, 20, 20, 5);
                        editText.setHint(R.string.composemessage);
                        linearLayout.addView(editText);
                        alertDialogBuilder.setView(linearLayout);
                        alertDialogBuilder
                                .setPositiveButton(
                                        R.string.send,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                String text = editText
                                                        .getText().toString();
                                                // user_id and chat_id are passed as boxed longs,
                                                // matching the (Long) casts in sendMessage.
                                                new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text, user_id, chat_id);
                                            }
                                        }
                                );
                        alertDialogBuilder
                                .setNegativeButton(
                                        R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );
                        alertDialogBuilder.show();
                    }
                }
            }
        }
        // Called for every request code so other results still reach the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs once per fragment instance: counts the player in AppFlags.pendingCount, creates vkApi
     * only when a token exists, tells the service the player was entered, loads icons and
     * animations, and registers the broadcast receiver. Each of these is undone in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFlags.pendingCount++;
        downloadManager = new MusicCacheManager(getActivity());
        if (AccountCache.token != null) {
            // Without a token vkApi stays null and the library tasks fail inside their try blocks.
            vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }
        Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
        serviceIntent.setAction("com.quavoto.inhaler.music.action.ENTERPLAYER");
        getActivity().startService(serviceIntent);
        context = getActivity();
        pauseDrawable = context.getResources().getDrawable(R.drawable.av_pause);
        playDrawable = context.getResources().getDrawable(R.drawable.av_play);
        shuffleOffIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_av_shuffle_black);
        // Shuffle-on and repeat-all get the theme tint; repeat-one takes the same marked icon with
        // a badge added instead.
        shuffleOnIcon = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_av_shuffle_marked));
        repeatAllIcon = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_av_repeat_marked));
        repeatOneIcon = Lounge.themeManager.addBadge(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_av_repeat_marked));
        repeatOffIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_av_repeat_black);
        slideDownInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_slide_down);
        slideUpOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_slide_up);
        audioDatabase = new AudioDatabase(context);
        // Dispatches on the "action" extra of the shared broadcast action; unknown values are
        // ignored.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                Utils.logInfo("ACTION " + action);
                if (action.equals("com.quavoto.inhaler.music.broadcast.updateui")) {
                    Audio audio = intent.getParcelableExtra("audio");
                    int duration = intent.getIntExtra("duration", 0);
                    int position = intent.getIntExtra("position", 0);
                    boolean playerIsPlaying = intent.getBooleanExtra("playerIsPlaying", false);
                    boolean buffIsPlaying = intent.getBooleanExtra("buffIsPlaying", false);
                    queuePosition = intent.getIntExtra("queue_position", 0);
                    boolean shuffleOn = intent.getBooleanExtra("shuffled", false);
                    shuffleButton.setImageBitmap(shuffleOn ? shuffleOnIcon : shuffleOffIcon);
                    int repeatState = intent.getIntExtra("repeat", 0);
                    // 0, 1 and 2 select off, one and all; any other value leaves the icon as it
                    // was.
                    switch (repeatState) {
                        case 0:
                            repeatButton.setImageBitmap(repeatOffIcon);
                            break;
                        case 1:
                            repeatButton.setImageBitmap(repeatOneIcon);
                            break;
                        case 2:
                            repeatButton.setImageBitmap(repeatAllIcon);
                            break;
                    }
                    // updateTrackUi runs before updateBuffer because the buffer percentage is
                    // converted with the duration field that updateTrackUi has just set.
                    updateTrackUi(audio, duration, position, playerIsPlaying, buffIsPlaying);
                    int bufPos = intent.getIntExtra("bufpos", 0);
                    updateBuffer(bufPos);
                } else if (action.equals("com.quavoto.inhaler.music.broadcast.buffupdateui")) {
                    int percentage = intent.getIntExtra("percentage", 0);
                    updateBuffer(percentage);
                } else if (action.equals("com.quavoto.inhaler.music.action.PREPAREUI")) {
                    Audio audio = intent.getParcelableExtra("audio");
                    int someInt = intent.getIntExtra("position", 0);
                    // Unlike updateui, this broadcast starts a new track from zero; its "position"
                    // extra is the queue index, not a playback position.
                    prepareTrack(audio, someInt);
                } else if (action.equals("com.quavoto.inhaler.music.action.BUFFERSTATECHANGED")) {
                    int state = intent.getIntExtra("state", 0);
                    onBufferStateChanged(state);
                } else if (action.equals("com.quavoto.inhaler.music.action.REQUESTQUEUE")) {
                    // The queue list is replaced by the service's copy and the adapter rebuilt,
                    // which also sets the highlighted row.
                    queue = intent.getParcelableArrayListExtra("queue");
                    boolean shuffleOn = intent.getBooleanExtra("shuffled", false);
                    shuffleButton.setImageBitmap(shuffleOn ? shuffleOnIcon : shuffleOffIcon);
                    queuePosition = intent.getIntExtra("queue_position", 0);
                    setupQueueAdapter();
                } else if (action.equals("com.quavoto.inhaler.music.action.FORCEQUIT")) {
                    getActivity().finish();
                }

            }
        };
        IntentFilter filter = new IntentFilter("com.quavoto.inhaler.music.broadcast");
        // Registered on the activity, so the receiver lives until onDestroy unregisters it, across
        // view rebuilds.
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Keeps references to the items so later state changes can retitle or hide them, and sets them
     * from the current track right away.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vk_music_player, menu);
        addMenuItem = menu.findItem(R.id.musicPlayerAdd);
        addToPlaylistMenuItem = menu.findItem(R.id.musicPlayerAddToPlaylist);
        downloadMenuItem = menu.findItem(R.id.musicPlayerDownload);
        scrobbleMenuItem = menu.findItem(R.id.scrobble);
        lyricsMenuItem = menu.findItem(R.id.lyrics);
        updateAddMenu();
        updateDownloadMenu();
        updateLyricsMenu();
        // The scrobble item is shown only for a signed-in lastfmUser; its checked state comes from
        // the "scrobble_state" preference.
        if(AccountCache.lastfmUser != null) {
            scrobbleMenuItem.setVisible(true);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        scrobbleMenuItem.setChecked(preferences.getBoolean("scrobble_state", false));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Undoes onCreate: decrements the counter, tells the service the player was left and
     * unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppFlags.pendingCount--;
        Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
        serviceIntent.setAction("com.quavoto.inhaler.music.action.QUITPLAYER");
        getActivity().startService(serviceIntent);
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Items that start another screen or toggle a service setting break to super, while queue,
     * performer, add and share return true. Fragment numbers in the intents select screens in
     * MainFragmentActivity and FloatingActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.musicQueue:
                toggleQueue();
                return true;
            case R.id.goToSearch:
                if (currentAudio != null) {
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 10);
                    intent.putExtra("query", currentAudio.c);
                    intent.putExtra("tabCode", 3);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.lyrics: {
                if (currentAudio == null) {
                    break;
                }
                Intent intent;
                // Tablets open the lyrics and similar screens in FloatingActivity, phones in
                // MainFragmentActivity.
                if (!Utils.isTablet()) {
                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                } else {
                    intent = new Intent(getActivity(), FloatingActivity.class);
                }
                intent.putExtra("fragment", 43);
                intent.putExtra("lyrics_id", currentAudio.g);
                intent.putExtra("title", currentAudio.c + " - " + currentAudio.d);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.similar:
                if (currentAudio != null) {
                    Intent intent;
                    if (!Utils.isTablet()) {
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                    } else {
                        intent = new Intent(getActivity(), FloatingActivity.class);
                    }
                    intent.putExtra("fragment", 39);
                    intent.putExtra("new", true);
                    intent.putExtra("target", String.valueOf(currentAudio.b) + "_" + String.valueOf(currentAudio.a));
                    intent.putExtra("title", currentAudio.c + " - " + currentAudio.d);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.musicPlayerPerformer:
                if (currentAudio != null) {
                    Intent intent = new Intent(context, MainFragmentActivity.class);
                    intent.putExtra("fragment", 33);
                    intent.putExtra("name", currentAudio.c);
                    context.startActivity(intent);
                }
                return true;
            case R.id.musicPlayerAdd:
                if (currentAudio != null) {
                    // A track whose b matches the user is in the library, so the item asks to
                    // confirm deletion; otherwise it adds the track without a prompt.
                    if (currentAudio.b == AccountCache.userId) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.delete_audio_confirm));
                        builder.setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        new RemoveAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                                    }
                                });
                        builder.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                        builder.show();
                    } else {
                        new AddAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                }
                return true;
            case R.id.stream:
                startActivity(new Intent(context, AudioStreamManagerActivity.class));
                break;
            case R.id.scrobble:
                // The check mark flips at once, while the preference value read below decides
                // which request goes to the service: enabled sends DISABLESCROBBLING, disabled
                // sends ENABLESCROBBLING.
                scrobbleMenuItem.setChecked(!scrobbleMenuItem.isChecked());
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean enabled = preferences.getBoolean("scrobble_state", false);
                if (enabled) {
                    Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                    serviceIntent.setAction("com.quavoto.inhaler.music.action.DISABLESCROBBLING");
                    getActivity().startService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                    serviceIntent.setAction("com.quavoto.inhaler.music.action.ENABLESCROBBLING");
                    getActivity().startService(serviceIntent);
                }
                break;
            case R.id.musicPlayerAddToPlaylist:
                new LoadAlbumsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                break;
            case R.id.musicPlayerDownload:
                if (currentAudio == null) {
                    break;
                }
                // An uncached track is handed to uploadAudio and retitled at once; a cached one is
                // retitled only when removeAudio returns true.
                if (!currentAudio.r) {
                    downloadManager.uploadAudio(currentAudio);
                    downloadMenuItem.setTitle(getString(R.string.saved_cached));
                } else if (downloadManager.removeAudio(currentAudio)) {
                    downloadMenuItem.setTitle(getString(R.string.cache));
                }
                break;
            case R.id.share:
                if (currentAudio != null) {
                    String shareBody = getString(R.string.i_recommend) + " " + currentAudio.c + " - " + currentAudio.d;
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
                }
                return true;
            case R.id.sendToFriend:
                // The track is kept in sendAudio so the message sent after the picker returns
                // attaches the track chosen now.
                sendAudio = currentAudio;
                Intent intent = new Intent(context, MainFragmentActivity.class);
                intent.putExtra("fragment", 6);
                intent.putExtra("select", true);
                startActivityForResult(intent, SEND_REQUEST);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the view, themes the seek bar, sets up drag-sort and swipe on the queue, wires the
     * controls and asks the service for the queue. The list is filled only when the REQUESTQUEUE
     * broadcast arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.music_player_holo_fragment, null);
        context = getActivity();
        backgroundCover = (ImageView) result.findViewById(R.id.backgroundCover);
        coverView = (ImageView) result.findViewById(R.id.cover);
        playButton = (ImageButton) result.findViewById(R.id.play);
        nextButton = (ImageButton) result.findViewById(R.id.next);
        prevButton = (ImageButton) result.findViewById(R.id.prev);
        shuffleButton = (ImageButton) result.findViewById(R.id.shuffle);
        repeatButton = (ImageButton) result.findViewById(R.id.repeat);
        titleView = (TextView) result.findViewById(R.id.title);
        artistView = (TextView) result.findViewById(R.id.artist);
        totalTimeView = (TextView) result.findViewById(R.id.totalTime);
        currentTimeView = (TextView) result.findViewById(R.id.currTime);
        queueListView = (DragSortListView) result.findViewById(R.id.queueListView);
        seekBar = (SeekBar) result.findViewById(R.id.seekBar);

        // Each thumb state bitmap is tinted with the theme color before it is wrapped in a
        // drawable.
        Bitmap normal = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.inhalertheme_scrubber_control_normal_holo));
        BitmapDrawable normalDrawable = new BitmapDrawable(getResources(), normal);
        Bitmap pressed = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.inhalertheme_scrubber_control_pressed_holo));
        BitmapDrawable pressedDrawable = new BitmapDrawable(getResources(), pressed);
        Bitmap focused = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.inhalertheme_scrubber_control_focused_holo));
        BitmapDrawable focusedDrawable = new BitmapDrawable(getResources(), focused);
        // State order matters: the first matching entry wins, so pressed comes before selected and
        // the not-pressed entry acts as the fallback.
        StateListDrawable thumb = new StateListDrawable();
        thumb.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        thumb.addState(new int[]{android.R.attr.state_selected}, focusedDrawable);
        thumb.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);
        seekBar.setThumb(thumb);
        // Requires the layout's progress drawable to be a LayerDrawable whose progress and
        // secondaryProgress layers are ScaleDrawables, or the casts throw.
        LayerDrawable layers = (LayerDrawable) seekBar.getProgressDrawable();
        ScaleDrawable progressBar = (ScaleDrawable) layers.findDrawableByLayerId(android.R.id.progress);
        ScaleDrawable secondaryBar = (ScaleDrawable) layers.findDrawableByLayerId(android.R.id.secondaryProgress);
        progressBar.setColorFilter(Lounge.themeManager.overlayColor, PorterDuff.Mode.SRC_IN);
        secondaryBar.setColorFilter(Lounge.themeManager.overlayColor, PorterDuff.Mode.SRC_IN);

        // MULTIPLY with rgb(60, 60, 60) darkens the background cover so the controls over it stay
        // readable.
        backgroundCover.setColorFilter(Color.rgb(60, 60, 60), PorterDuff.Mode.MULTIPLY);
        ((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.now_playing));
        ((AwesomeActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_action_hardware_headphones);
        setHasOptionsMenu(true);
        queueListView.setDropListener(dropListener);
        queueListView.setRemoveListener(removeListener);
        queueListView.setDragListener(dragListener);
        // The controller handles both dragging by the drag handle and fling removal, and must be
        // both the float view manager and the touch listener of the list.
        com.mobeta.android.dslv.DragSortController dragSortController = new com.mobeta.android.dslv.DragSortController(queueListView);
        dragSortController.setDragHandleId(R.id.drag);
        dragSortController.setRemoveEnabled(true);
        dragSortController.setSortEnabled(true);
        dragSortController.setDragInitMode(1);
        dragSortController.setBackgroundColor(Color.parseColor("#ffffff"));
        queueListView.setFloatViewManager(dragSortController);
        queueListView.setOnTouchListener(dragSortController);
        queueListView.setDragEnabled(true);

        // A timer left from an earlier view is stopped; the next updateui broadcast restarts it if
        // playback is running.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        lastCoverUrl = "";

        setupClickListeners();

        // The service answers with a REQUESTQUEUE broadcast that fills queue and builds the
        // adapter.
        Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
        serviceIntent.setAction("com.quavoto.inhaler.music.action.REQUESTQUEUE");
        getActivity().startService(serviceIntent);

        // Picking a row asks the service to play that index and closes the queue.
        queueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                serviceIntent.setAction("com.quavoto.inhaler.music.action.NEWSELECTION");
                serviceIntent.putExtra("position", position);
                getActivity().startService(serviceIntent);
                toggleQueue();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                serviceIntent.setAction("com.quavoto.inhaler.music.action.TOGGLESHUFFLE");
                getActivity().startService(serviceIntent);
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent serviceIntent = new Intent(getActivity(), AudioPlaybackService.class);
                serviceIntent.setAction("com.quavoto.inhaler.music.action.TOGGLEREPEAT");
                getActivity().startService(serviceIntent);
            }
        });

        Utils.refreshAudioUi();

        // Reopens the picker when the view was rebuilt while it was showing, using the albums
        // already loaded.
        if (albumPickerOpen) {
            showAlbumPicker();
        }
        Utils.logError("PLAYERS " + String.valueOf(AppFlags.pendingCount));
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Asks for a UI refresh whenever the fragment becomes visible and marks the player as showing
     * in AppFlags.enabled.
     */
    @Override
    public void onStart() {
        super.onStart();
        Utils.refreshAudioUi();
        AppFlags.enabled = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Stops the clock while hidden so no timer ticks against the views; onStart's refresh brings
     * the state back.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        AppFlags.enabled = false;
    }

    /**
     * Moves the dragged item inside the local adapter, then tells the service the old and new
     * indices so both queues stay in the same order.
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        Audio item = queueAdapter.getItem(from);
                        queueAdapter.remove(item);
                        queueAdapter.insert(item, to);
                    }
                    // Sent even when from equals to, so the service always hears about a finished
                    // drag.
                    Intent serviceIntent = new Intent(context, AudioPlaybackService.class);
                    serviceIntent.setAction("com.quavoto.inhaler.music.action.CHANGEITEMPOSITION");
                    serviceIntent.putExtra("init_position", from);
                    serviceIntent.putExtra("new_position", to);
                    context.startService(serviceIntent);
                }
            };

    /**
     * Removal by the drag-sort controller: the item leaves the adapter and the service is told its
     * index.
     */
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    Audio item = queueAdapter.getItem(which);
                    queueAdapter.remove(item);
                    Intent serviceIntent = new Intent(context, AudioPlaybackService.class);
                    serviceIntent.setAction("com.quavoto.inhaler.music.action.REMOVEITEM");
                    serviceIntent.putExtra("position", which);
                    context.startService(serviceIntent);
                    // With no track left the whole activity is closed.
                    if (queueAdapter.getCount() == 0) {
                        getActivity().finish();
                    }
                }
            };

    /**
     * Clears the highlight while a row is dragged, since the playing index can change with the
     * move; the next refresh sets it again.
     */
    private DragSortListView.DragListener dragListener =
            new DragSortListView.DragListener() {
                @Override
                public void drag(int which, int position) {
                    queueAdapter.selectedPosition = -1;
                }
            };

    /**
     * Row tops captured by animateRemoveItem before a removal, keyed by adapter item id, and
     * cleared after the pre-draw pass.
     */
    HashMap<Long, Integer> itemTops = new HashMap<Long, Integer>();

    // Swipe a queue row sideways to fade it out and remove it
    private View.OnTouchListener swipeListener = new View.OnTouchListener() {
        // Read lazily on the first touch, since the activity is needed to get the
        // ViewConfiguration.
        private int touchSlop = -1;
        float touchStartX;

        public boolean onTouch(final View view, MotionEvent motionEvent) {
            if (touchSlop < 0) {
                touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            }
            boolean handled = false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A second ACTION_DOWN while a touch is active returns false, so only one row
                    // is tracked at a time.
                    if (!touchActive) {
                        touchActive = true;
                        touchStartX = motionEvent.getX();
                    } else {
                        return handled;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (swiping) {
                        // Adding the view's translation gives the finger position relative to the
                        // row's untranslated place, so the delta ignores how far the row has
                        // already moved.
                        float deltaX = motionEvent.getX() + view.getTranslationX() - touchStartX;
                        float deltaXAbs = Math.abs(deltaX);
                        float fractionCovered;
                        float endX;
                        float endAlpha;
                        final boolean remove;
                        // Example: on a 400 px row a 150 px swipe passes the 100 px quarter and is
                        // removed; fractionCovered is 0.375 and the row flies off to plus or minus
                        // 400 with alpha 0.
                        if (deltaXAbs > (view.getWidth() / 4)) {
                            fractionCovered = deltaXAbs / view.getWidth();
                            endX = deltaX < 0 ? -view.getWidth() : view.getWidth();
                            endAlpha = 0;
                            remove = true;
                        } else {
                            // Example: a 60 px swipe on 400 px stays; fractionCovered is 0.85, so
                            // the row springs back quickly.
                            fractionCovered = 1 - (deltaXAbs / view.getWidth());
                            endX = 0;
                            endAlpha = 1;
                            remove = false;
                        }
                        // Duration scales with the remaining distance: 0.375 covered gives 156 ms,
                        // 0.85 gives 37 ms.
                        int duration = (int) ((1 - fractionCovered) * 250);
                        view.animate().setDuration(duration).
                                alpha(endAlpha).translationX(endX).
                                withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Alpha and translation are reset before the removal
                                        // because animateRemoveItem measures rows at their normal
                                        // place.
                                        view.setAlpha(1);
                                        view.setTranslationX(0);
                                        if (remove) {
                                            animateRemoveItem(queueListView, view);
                                        } else {
                                            swiping = false;
                                            queueListView.setEnabled(true);
                                        }
                                    }
                                });
                    }
                    touchActive = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Same untranslated coordinate as in ACTION_UP, so the row follows the finger
                    // as it moves.
                    float X = motionEvent.getX() + view.getTranslationX();
                    float deltaX = X - touchStartX;
                    float deltaXAbs = Math.abs(deltaX);
                    if (!swiping) {
                        // Motion under the touch slop is left as a tap; once past it the list is
                        // told not to intercept, so vertical scrolling does not take over the
                        // swipe.
                        if (deltaXAbs > touchSlop) {
                            swiping = true;
                            queueListView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (swiping) {
                        view.setTranslationX((X - touchStartX));
                        // Example: 100 px on a 400 px row gives alpha 0.75.
                        view.setAlpha(1 - deltaXAbs / view.getWidth());
                    }
                    break;
                }
                // Puts the row back at once without animating; swiping keeps its value here.
                case MotionEvent.ACTION_CANCEL: {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    touchActive = false;
                    break;
                }
                // Other actions return false; the handled cases return true so the row keeps
                // receiving the gesture.
                default:
                    return false;
            }
            return true;
        }
    };
}
