/*
 * Runs the music player screen as a view of AudioPlaybackService. The fragment sends commands to
 * the service with startService intents whose actions start with
 * "com.quavoto.inhaler.music.action.". It learns the service's state through one
 * BroadcastReceiver, registered in onCreate, which switches on the "action" extra and calls
 * setupTrack, updatePlayback, updatePlayPause, updateBuffer, updateBufferState or setupQueueList.
 * These share currentAudio, queuePosition, positionHolder, trackDuration and progressTimer, and a
 * one-second Timer moves the seek bar forward between broadcasts. Drag, remove and swipe edits to
 * the queue list are applied locally and then sent to the service by index. Menu items and the
 * inner AsyncTask classes run library and message calls through the api object, and cover art
 * loads through ImageLoader and tints the bars with Palette colours.
 */
package com.quavoto.inhalerlite;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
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
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.FloatingActionButton;
import com.mobeta.android.dslv.DragSortListView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.AudioAlbum;
import com.perm.utils.Attach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayerFragment2 extends Fragment {

    /**
     * Read only by SendAudioTask, which builds its "audio<b>_<a>" attachment string from it.
     */
    Audio attachAudio;
    SharedPreferences prefs;
    /**
     * Local copy of AudioPlaybackService.queue, refilled in place when a REQUESTQUEUE broadcast
     * arrives. It is null until then, and the action-bar subtitle is skipped while it is null.
     */
    ArrayList<Audio> queue;
    /**
     * Filled by LoadAlbumsTask. showMoveToAlbumDialog lists these after a leading "create new"
     * entry, so dialog index i maps to albums.get(i - 1).
     */
    ArrayList<AudioAlbum> albums;
    /**
     * Created in onCreate only when AccountCache.token is non-null. Every task calls it without a
     * null check.
     */
    public com.perm.kate.api.a_2 api;
    AudioDatabase cacheHelper;
    /**
     * Handles the cache toggle: toggleCache calls uploadAudio or removeAudio on it depending on
     * currentAudio.r.
     */
    MusicCacheManager cacheManager;
    Context context;

    Drawable backgroundDrawable, gradientDrawable, pauseDrawable, playDrawable;

    TextView titleText;
    TextView artistText;
    ImageView backgroundCover;
    ImageView cover;
    /**
     * Overlay used for circular reveals. It holds the incoming image during the animation, then is
     * cleared and hidden when the animation ends.
     */
    ImageView fakeCover;
    private FloatingActionButton fab;

    TextView currentTimeText, totalTimeText;
    /**
     * Formatted total length that follows " / " in currentTimeText. It is cached so the timer's
     * handler only has to format the current position.
     */
    String durationText;
    public ImageButton playButton, nextButton, prevButton, repeatButton, shuffleButton;
    DragSortListView queueListView;
    View buttonsBar, titleBar;
    Animation showAnimation, hideAnimation;
    SeekBar seekBar;
    BroadcastReceiver receiver;
    AudioAdapter queueAdapter;
    /**
     * At most one timer is meant to tick. Every path that starts one cancels the old one first,
     * and null means nothing is scheduled, which updateBufferState relies on.
     */
    Timer progressTimer;
    Audio currentAudio;
    ActionBar actionBar;

    /**
     * Current playback position in milliseconds. The timer thread, update broadcasts and user
     * seeks write it, and progressHandler reads it to redraw the time text.
     */
    final int[] positionHolder = new int[1];
    private Handler progressHandler;
    /**
     * Length in the same millisecond units as positionHolder. The timer stops its task once the
     * position reaches it, and updateBuffer scales buffered percentages by it.
     */
    private int trackDuration;
    /**
     * Zero-based index of the playing item in queue. It drives the adapter highlight, the
     * one-based subtitle and the scroll position of the queue.
     */
    int queuePosition;
    /**
     * End of the buffered range in milliseconds. Seeks beyond it are clamped when currentAudio.r
     * is false.
     */
    int bufferedMs = 0;

    /**
     * URL last handled by updateCoverArt; a repeated URL is skipped. The value "default" selects
     * the bundled cover. onCreateView resets it to "" so a new view always loads its cover.
     */
    String lastCoverUrl = "";

    Boolean updateAllowed = false;
    public Boolean selectionMode = false;
    /**
     * True while the album picker is showing, so onCreateView can show it again after the view is
     * recreated.
     */
    boolean albumDialogOpen = false;
    /**
     * Starts from the "player_additional_actions_visibility" preference in onCreate; onCreateView
     * forces it to true on tablets.
     */
    boolean extraActionsVisible = false;

    /**
     * Value matched against the request code in onActivityResult.
     */
    final int requestCode = 11;

    MenuItem addItem;
    MenuItem addToPlaylistItem;
    MenuItem downloadItem;
    MenuItem scrobbleItem;
    MenuItem lyricsItem;

    /**
     * swiping is true from the moment a row's horizontal drag passes the touch slop until its
     * settle or removal animation ends. touchActive makes the listener track one row at a time.
     */
    boolean swiping = false;
    boolean touchActive = false;
    /**
     * Item id to row top in pixels, recorded before a removal and read in the next pre-draw pass.
     * It is keyed by id because adapter positions shift when a row is removed.
     */
    HashMap<Long, Integer> pendingTops = new HashMap<>();
    private int defaultTitleColor = 0xff4B4E4B;
    /**
     * The current* colours record what the bars show now, so each colour animation starts from the
     * shown colour instead of jumping.
     */
    private int currentTitleColor = defaultTitleColor;
    private int defaultButtonColor = 0xff6F706F;
    private int currentButtonColor = defaultButtonColor;

    boolean isTablet = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The Handler is created in onCreate, so it is bound to the main thread. The timer thread
     * sends it empty messages, and the text update runs there. The text shows whole seconds: a
     * position of 65400 ms becomes formatDuration(65).
     */
    private Handler createProgressHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                currentTimeText.setText(Utils.formatDuration(positionHolder[0] / 1000) + " / " + durationText);
            }
        };
    }

    // Lets a queue row be swiped sideways; a swipe past a quarter of its width removes it.
    private View.OnTouchListener swipeListener() {
        return new View.OnTouchListener() {

            // Read lazily on the first touch because it needs getActivity().
            private int touchSlop = -1;
            float startX;

            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                if (touchSlop < 0)
                    touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A second ACTION_DOWN while another row is being tracked is refused, so
                        // only one row moves at a time.
                        if (!touchActive) {
                            touchActive = true;
                            startX = motionEvent.getX();
                            break;
                        } else return false;
                    case MotionEvent.ACTION_UP:
                        // getX is relative to the moved view, so its translation is added back.
                        // For example, a row shifted 40 px with the touch at 100 gives finalX 140.
                        if (swiping) {
                            float finalX = motionEvent.getX() + view.getTranslationX();
                            float deltaX = finalX - startX;
                            float deltaXAbs = Math.abs(deltaX);
                            float fractionCovered;
                            float endX;
                            float endAlpha;
                            final boolean remove;
                            // The threshold uses integer division: an 800 px row needs more than
                            // 200 px. A 300 px drag gives fractionCovered 0.375, lasts
                            // (1-0.375)*250 ≈ 156 ms and ends at ±800. A 100 px drag is under the
                            // threshold, gives fractionCovered 0.875, lasts about 31 ms and
                            // returns to 0.
                            if (deltaXAbs > view.getWidth() / 4) {
                                fractionCovered = deltaXAbs / (float) view.getWidth();
                                endX = deltaX < 0 ? (float) -view.getWidth() : (float) view.getWidth();
                                endAlpha = 0;
                                remove = true;
                            } else {
                                fractionCovered = 1 - (deltaXAbs / view.getWidth());
                                endX = 0;
                                endAlpha = 1;
                                remove = false;
                            }
                            long duration = (int) ((1 - fractionCovered) * 250);
                            view.animate().setDuration(duration).alpha(endAlpha).translationX(endX).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The view is restored before any removal, so the row can be
                                    // reused by the list in its normal state.
                                    view.setAlpha(1);
                                    view.setTranslationX(0);
                                    if (remove) {
                                        // animateRemoval clears swiping and enables the list once
                                        // its row animation ends, so that is not done here.
                                        animateRemoval(queueListView, view);
                                    } else {
                                        swiping = false;
                                        queueListView.setEnabled(true);
                                    }
                                }
                            });
                        }
                        // Cleared on every ACTION_UP, swiped or not, so the next ACTION_DOWN is
                        // accepted.
                        touchActive = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float finalX = motionEvent.getX() + view.getTranslationX();
                        float deltaX = finalX - startX;
                        float deltaXAbs = Math.abs(deltaX);
                        // Once the drag passes the slop, the list is told not to intercept, so its
                        // vertical scrolling no longer takes over the horizontal gesture.
                        if (!swiping) {
                            if (deltaXAbs > touchSlop) {
                                swiping = true;
                                queueListView.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        if (swiping) {
                            view.setTranslationX(deltaX);
                            // Alpha falls in step with the distance: a quarter of the width gives
                            // 0.75, and the full width gives 0.
                            view.setAlpha(1 - deltaXAbs / view.getWidth());
                        }
                        break;
                    // A cancelled gesture snaps the row back without animation and frees
                    // touchActive.
                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1);
                        view.setTranslationX(0);
                        touchActive = false;
                        break;
                    default:
                        // Other event types are reported as not handled.
                        return false;
                }
                return true;
            }
        };
    }

    /**
     * Moves the item in the adapter, then sends both indices in CHANGEITEMPOSITION so the service
     * can reorder its own queue the same way. The service message is sent even when from equals
     * to.
     */
    private DragSortListView.DropListener onDrop() {
        return new DragSortListView.DropListener() {

            public void drop(int from, int to) {
                if (from != to) {
                    Audio item = queueAdapter.getItem(from);
                    queueAdapter.remove(item);
                    queueAdapter.insert(item, to);
                }
                Intent i = new Intent(context, AudioPlaybackService.class);
                i.setAction("com.quavoto.inhaler.music.action.CHANGEITEMPOSITION");
                i.putExtra("init_position", from);
                i.putExtra("new_position", to);
                context.startService(i);
            }
        };
    }

    /**
     * Removes the row locally and sends the same index in REMOVEITEM. When the queue becomes
     * empty, the hosting activity is finished.
     */
    private DragSortListView.RemoveListener onRemove() {
        return new DragSortListView.RemoveListener() {
            public void remove(int position) {
                queueAdapter.remove(queueAdapter.getItem(position));

                Intent i = new Intent(context, AudioPlaybackService.class);
                i.setAction("com.quavoto.inhaler.music.action.REMOVEITEM");
                i.putExtra("position", position);
                context.startService(i);
                if (queueAdapter.getCount() == 0) getActivity().finish();
            }
        };
    }

    /**
     * Clears the highlighted row while a drag is under way. The next refreshQueueAdapter restores
     * it from queuePosition.
     */
    private DragSortListView.DragListener onDrag() {
        return new DragSortListView.DragListener() {
            public void drag(int from, int to) {
                queueAdapter.selectedPosition = -1;
            }
        };
    }

    /**
     * Removes a swiped-out item from the queue and animates the remaining rows into their new
     * positions.
     *
     * @param listView The {@link android.widget.ListView} from which the item should be removed.
     * @param view     The {@link android.view.View} that was swiped out.
     */
    private void animateRemoval(final ListView listView, View view) {

        // Tops are recorded before the data changes, using the positions that were valid before
        // removal. The swiped view itself is left out.
        final int firstVisiblePosition = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); ++i) {
            View child = listView.getChildAt(i);
            if (child != view) {
                final long itemId = queueAdapter.getItemId(firstVisiblePosition + i);
                pendingTops.put(itemId, child.getTop());
            }
        }

        // The index is taken while the view still maps to its item, and the same index is sent to
        // the service so both queues stay aligned.
        int position = queueListView.getPositionForView(view);
        queueAdapter.remove(queueAdapter.getItem(position));

        Intent removeIntent = new Intent(context, AudioPlaybackService.class);
        removeIntent.setAction("com.quavoto.inhaler.music.action.REMOVEITEM");
        removeIntent.putExtra("position", position);
        context.startService(removeIntent);

        // The pre-draw pass runs after the list has laid out the shorter data set. New tops can
        // then be compared with the recorded ones before anything is drawn.
        final ViewTreeObserver observer = listView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself, so it animates only this one removal.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                for (int i = 0; i < listView.getChildCount(); ++i) {
                    final View child = listView.getChildAt(i);
                    final long itemId = queueAdapter.getItemId(firstVisiblePosition + i);

                    // For a row that was already visible, the old top minus the new top is the
                    // starting offset. For example, a row that moved from 300 to 200 starts at
                    // +100 and slides up to 0 over 150 ms.
                    Integer startTop = pendingTops.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        if (startTop != top) {
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().setDuration(150).translationY(0);
                            // Only the first animation started gets the end action that clears
                            // swiping and enables the list, so the unlock happens once.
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
                        // Animate new views along with the others. The catch is that they did not
                        // exist in the start state, so we must calculate their starting position
                        // based on neighboring views.
                        int childHeight = child.getHeight() + listView.getDividerHeight();
                        // A row with i > 0 starts one row height plus the divider below its new
                        // top and slides up. The row at i == 0 starts one row above. With a 120 px
                        // row and a 2 px divider, startTop is top + 122.
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                        int delta = startTop - top;
                        child.setTranslationY(delta);
                        child.animate().setDuration(150).translationY(0);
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
                // If no row needed to move, nothing would clear swiping later, so the unlock
                // happens here.
                if (firstAnimation) {
                    swiping = false;
                    queueListView.setEnabled(true);
                }
                // Emptied so the next removal starts from a fresh record.
                pendingTops.clear();
                return true;
            }
        });
    }

    ///  BROADCAST METHODS

    private void setupTrack(Audio track, int position) {
        // Handles PREPAREUI and resets everything tied to the previous track. A null track only
        // clears currentAudio.
        this.currentAudio = track;
        if (track != null) {
            // Stops the old ticks so they do not move the new track's progress.
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            updateCacheMenu();
            updateLyricsMenu();
            positionHolder[0] = 0;
            // e is scaled by 1000 to match positionHolder, which the timer moves forward by 1000
            // per tick.
            trackDuration = track.e * 1000;
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            totalTimeText.setText(Utils.formatDuration(track.e));
            durationText = Utils.formatDuration(track.e);
            currentTimeText.setText(Utils.formatDuration(0) + " / " + durationText);
            titleText.setText(track.d);
            artistText.setText(track.c);
            // A prepared track is shown with the pause icon; the next playpauseui or updateui
            // broadcast sets the real state.
            playButton.setImageDrawable(pauseDrawable);
            queuePosition = position;
            // Tablets keep the queue on screen, so it is scrolled to the new item. Any failure of
            // the scroll is ignored.
            if (isTablet) {
                try {
                    queueListView.smoothScrollToPosition(position);
                } catch (Exception e) {
                }
            }
            refreshQueueAdapter();
            updateCoverArt();
            if (queue != null)
                actionBar.setSubtitle(String.valueOf(queuePosition + 1) + " " + getString(R.string.of) + " " + String.valueOf(queue.size()));
        }
    }

    /**
     * Handles a full updateui broadcast. Unlike setupTrack, it leaves the timer to
     * updatePlayPause. The adapter is refreshed even when track is null.
     */
    private void updatePlayback(Audio track, int duration, int currentPosition, boolean isPlaying, boolean buffPlaying) {
        this.currentAudio = track;
        if (track != null) {
            updateCacheMenu();
            updateCoverArt();
            positionHolder[0] = currentPosition;
            this.trackDuration = duration;
            titleText.setText(track.d);
            artistText.setText(track.c);
            totalTimeText.setText(Utils.formatDuration(track.e));
            durationText = Utils.formatDuration(track.e);
            currentTimeText.setText(Utils.formatDuration(positionHolder[0] / 1000) + " / " + durationText);
            updatePlayPause(isPlaying, buffPlaying, duration, currentPosition);
            updateMyMusicMenu();
            updateLyricsMenu();
            if (queue != null)
                actionBar.setSubtitle(String.valueOf(queuePosition + 1) + " " + getString(R.string.of) + " " + String.valueOf(queue.size()));
        }
        refreshQueueAdapter();
    }

    /**
     * The timer runs only when both flags are true; any other combination stops it. The seek bar's
     * maximum is the duration, so its progress is in the same units as positionHolder.
     */
    private void updatePlayPause(boolean state, boolean buffering, int duration, int currentPosition) {
        playButton.setImageResource(state ? R.drawable.ic_pause : R.drawable.ic_play_white);
        if (state && buffering) {
            startProgressTimer();
        } else {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
        seekBar.setMax(duration);
        seekBar.setProgress(currentPosition);
    }

    private void updateBuffer(int percentage) {
        // The multiplication comes before the division so integer division does not round too
        // early. A 200000 ms track at 45 percent gives 90000.
        bufferedMs = (trackDuration * percentage / 100);
        seekBar.setSecondaryProgress(bufferedMs);
    }

    // State 1 stops the progress timer, state 0 restarts it if it is not running.
    private void updateBufferState(int state) {
        // Values other than 0 and 1 are ignored.
        if (state == 1) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        } else if (state == 0) {
            if (progressTimer == null)
                startProgressTimer();
        }
    }

    /**
     * Opens MainFragmentActivity with fragment code 33 and currentAudio.c as "name". Nothing
     * happens when no track is loaded.
     */
    private void openPerformer() {
        if (currentAudio != null) {
            Intent intent = new Intent(context, MainFragmentActivity.class);
            intent.putExtra("fragment", 33);
            intent.putExtra("name", currentAudio.c);
            context.startActivity(intent);
        }
    }

    /**
     * An item whose b equals AccountCache.userId is deleted after a yes/no confirmation. Any other
     * item is added at once through AddAudioTask.
     */
    private void toggleAudioInMyMusic() {
        if (currentAudio != null) {
            if (currentAudio.b == AccountCache.userId) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.delete_audio_confirm));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else
                new AddAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Caching updates the menu item at once, whatever uploadAudio later does. Both branches tint
     * the icon with PorterDuff MULTIPLY.
     */
    private void toggleCache() {
        if (currentAudio != null) {
            if (!currentAudio.r) {
                cacheManager.uploadAudio(currentAudio);
                downloadItem.setTitle(getString(R.string.saved_cached));
                downloadItem.getIcon().setColorFilter(Lounge.themeManager.baseColor, PorterDuff.Mode.MULTIPLY);
            } else {
                // The menu changes back only when removeAudio returns true. When caching, it
                // changes at once.
                if (cacheManager.removeAudio(currentAudio)) {
                    downloadItem.setTitle(getString(R.string.cache_it));
                    downloadItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    private void toggleQueueVisibility() {
        if (queueListView.getVisibility() == View.VISIBLE) {
            queueListView.setVisibility(View.GONE);
            queueListView.startAnimation(hideAnimation);
        } else {
            queueListView.setVisibility(View.VISIBLE);
            queueListView.startAnimation(showAnimation);
            // Leaves two rows above the current item. For example, item 10 puts row 8 at the top.
            queueListView.setSelection(queuePosition - 2);
        }
    }

    /**
     * Replaces any running timer. The first tick comes after one second. Each tick adds 1000 to
     * the seek bar and positionHolder and asks the handler to redraw the text.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                seekBar.setProgress(seekBar.getProgress() + 1000);
                progressHandler.sendEmptyMessage(0);
                positionHolder[0] += 1000;
                if (positionHolder[0] >= trackDuration) {
                    // This stops only this TimerTask; the Timer held in progressTimer stays until
                    // one of the other cancel paths clears it.
                    this.cancel();
                }
            }
        }, 1000, 1000);
    }

    private void refreshQueueAdapter() {
        // The adapter is null until the first REQUESTQUEUE reply has built it.
        if (queueAdapter != null) {
            queueAdapter.selectedPosition = queuePosition;
            queueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a fresh adapter over the shared queue list each time the service sends its queue, and
     * hands it the swipe listener for its rows.
     */
    private void setupQueueList() {
        if (queue != null) {
            queueAdapter = new AudioAdapter(getActivity(), queue, true);
            queueAdapter.selectedPosition = queuePosition;
            queueAdapter.setTouchListener(swipeListener());
            queueListView.setAdapter(queueAdapter);
        }
    }

    /**
     * Skips the work when the URL has not changed. The "default" value shows the bundled image;
     * any other URL loads asynchronously. The outer catch drops any failure, including the cast of
     * the host activity.
     */
    public void updateCoverArt() {
        try {
            if (currentAudio != null && currentAudio.k != null && !currentAudio.k.equals(lastCoverUrl)) {
                lastCoverUrl = currentAudio.k;
                DrawerLayout mDrawerLayout = ((MainFragmentActivity) getActivity()).drawerLayout;
                if (!lastCoverUrl.equals("default"))
                    imageLoader.loadImage(currentAudio.k, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                            // On tablets, backgroundCover also receives a blurred copy of the
                            // image.
                            if (isTablet) {
                                revealCover(getActivity(), backgroundCover, loadedImage, false, true);
                            }
                            revealCover(getActivity(), cover, loadedImage, true, false);

                            android.support.v7.graphics.Palette.generateAsync(loadedImage, new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(android.support.v7.graphics.Palette palette) {
                                    int titleColor = defaultTitleColor;
                                    int buttonsColor = defaultButtonColor;
                                    // The title bar takes the dark vibrant swatch and the button
                                    // bar takes the vibrant swatch. A missing swatch falls back to
                                    // the default colour.
                                    android.support.v7.graphics.Palette.Swatch swatch = palette.getDarkVibrantSwatch();
                                    if (swatch != null) {
                                        titleColor = swatch.getRgb();
                                        // Each bar animates from the colour it shows to the chosen
                                        // one over 250 ms. The current colour is then saved as the
                                        // start point for the next change.
                                        ObjectAnimator titleColorAnimation = ObjectAnimator.ofObject(titleBar, "backgroundColor", new ArgbEvaluator(), currentTitleColor, titleColor);
                                        titleColorAnimation.setDuration(250);
                                        titleColorAnimation.start();
                                        currentTitleColor = titleColor;
                                    } else {
                                        ObjectAnimator titleColorAnimation = ObjectAnimator.ofObject(titleBar, "backgroundColor", new ArgbEvaluator(), currentTitleColor, defaultTitleColor);
                                        titleColorAnimation.setDuration(250);
                                        titleColorAnimation.start();
                                        currentTitleColor = defaultTitleColor;
                                    }
                                    swatch = palette.getVibrantSwatch();
                                    if (swatch != null) {
                                        buttonsColor = swatch.getRgb();
                                        ObjectAnimator buttonsColorAnimation = ObjectAnimator.ofObject(buttonsBar, "backgroundColor", new ArgbEvaluator(), currentButtonColor, buttonsColor);
                                        buttonsColorAnimation.setDuration(250);
                                        buttonsColorAnimation.start();
                                        currentButtonColor = buttonsColor;
                                    } else {
                                        ObjectAnimator buttonsColorAnimation = ObjectAnimator.ofObject(buttonsBar, "backgroundColor", new ArgbEvaluator(), currentButtonColor, defaultButtonColor);
                                        buttonsColorAnimation.setDuration(250);
                                        buttonsColorAnimation.start();
                                        currentButtonColor = defaultButtonColor;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                else {
                    // The background gets the default image directly. The foreground cover is
                    // revealed through fakeCover on Lollipop and later, and set directly on older
                    // versions.
                    backgroundCover.setImageResource(R.drawable.default_cover);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        fakeCover.setImageResource(R.drawable.default_cover);
                        // The circle is centred at the bottom middle of the overlay. Its radius
                        // grows to 1.5 times the larger side: a 400×400 view gives 600, beyond the
                        // roughly 447 px distance from that point to a top corner.
                        int cx = (fakeCover.getMeasuredWidth()) / 2;
                        int cy = (fakeCover.getMeasuredHeight());
                        int initialRadius = 0;
                        int finalRadius = (int) (Math.max(fakeCover.getWidth(), fakeCover.getHeight()) * 1.5);
                        android.animation.Animator anim =
                                ViewAnimationUtils.createCircularReveal(fakeCover, cx, cy, initialRadius, finalRadius);
                        anim.addListener(new android.animation.Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(android.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(android.animation.Animator animation) {
                                // The real cover is set only when the reveal ends, then the
                                // overlay is hidden and its bitmap released.
                                cover.setImageResource(R.drawable.default_cover);
                                fakeCover.setVisibility(View.INVISIBLE);
                                fakeCover.setImageBitmap(null);
                            }

                            @Override
                            public void onAnimationCancel(android.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(android.animation.Animator animation) {

                            }
                        });
                        anim.setDuration(350);
                        fakeCover.setVisibility(View.VISIBLE);
                        anim.start();
                    } else
                        cover.setImageResource(R.drawable.default_cover);
                    // Both bars return to the default colours, starting from the colours they show
                    // now.
                    try {
                        ObjectAnimator titleColorAnimation = ObjectAnimator.ofObject(titleBar, "backgroundColor", new ArgbEvaluator(), currentTitleColor, defaultTitleColor);
                        titleColorAnimation.setDuration(250);
                        titleColorAnimation.start();
                        currentTitleColor = defaultTitleColor;
                        ObjectAnimator buttonsColorAnimation = ObjectAnimator.ofObject(buttonsBar, "backgroundColor", new ArgbEvaluator(), currentButtonColor, defaultButtonColor);
                        buttonsColorAnimation.setDuration(250);
                        buttonsColorAnimation.start();
                        currentButtonColor = defaultButtonColor;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception f) {}
    }

    /**
     * On Lollipop and later, a blurred target is set at once while fakeCover reveals the plain
     * bitmap. A plain target receives the bitmap when the reveal ends. Older versions fade the
     * target out, swap the image (blurred with radius 6 when blur is set), then fade it in with or
     * without scaling.
     */
    public void revealCover(final Context context, final ImageView target, final Bitmap bitmap, final boolean withScale, final boolean blur) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (blur)
                    target.setImageBitmap(StackBlur.blurBitmap(getActivity(), bitmap, 6));
                fakeCover.setImageBitmap(bitmap);
                int cx = (fakeCover.getMeasuredWidth()) / 2;
                int cy = (fakeCover.getMeasuredHeight());
                int initialRadius = 0;
                // Same geometry as the default-cover reveal: the circle grows from the bottom
                // middle to 1.5 times the larger side.
                int finalRadius = (int) (Math.max(fakeCover.getWidth(), fakeCover.getHeight()) * 1.5);
                android.animation.Animator anim =
                        ViewAnimationUtils.createCircularReveal(fakeCover, cx, cy, initialRadius, finalRadius);
                anim.addListener(new android.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // A blurred target already holds its final image, so only a plain target
                        // is set here.
                        if (!blur)
                            target.setImageBitmap(bitmap);
                        fakeCover.setVisibility(View.INVISIBLE);
                        fakeCover.setImageBitmap(null);
                    }

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(android.animation.Animator animation) {

                    }
                });
                anim.setDuration(350);
                fakeCover.setVisibility(View.VISIBLE);
                anim.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Failures in this fallback are swallowed, which leaves the old image in place.
                Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                final Animation fadeInWithoutScale = AnimationUtils.loadAnimation(context, R.anim.fade_in_without_scale);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!blur)
                            target.setImageBitmap(bitmap);
                        else
                            target.setImageBitmap(StackBlur.blurBitmap(getActivity(), bitmap, 6));
                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        target.startAnimation(withScale ? fadeIn : fadeInWithoutScale);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                target.startAnimation(fadeOut);
            } catch (Exception e) {

            }
        }
    }

    /**
     * OK starts CreateAlbumTask with the given audio and the entered text, even when the text is
     * empty. Cancel does nothing.
     */
    void showNewAlbumDialog(final Audio audio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        builder.setView(input);
        input.setHint(getString(R.string.title));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new CreateAlbumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio, input.getText().toString());
            }
        });
        builder.setTitle(getString(R.string.create));
        builder.show();
    }

    /**
     * Play, previous and next only send intents. Their icons and state change when the service
     * broadcasts back.
     */
    public void setupControls() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.PLAY_PAUSE");
                getActivity().startService(intent);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.PREVIOUS");
                getActivity().startService(intent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.NEXT");
                getActivity().startService(intent);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied only when the finger is lifted, not while dragging.
                int position = seekBar.getProgress();
                if (currentAudio != null) {
                    // When r is false, a seek beyond the buffered end is pulled back to one second
                    // before it, and never below 0. With 30000 buffered, a drag to 50000 becomes
                    // 29000; with 500 buffered, it becomes 0.
                    if (!currentAudio.r && position > bufferedMs) {
                        position = Math.max(0, bufferedMs - 1000);
                        seekBar.setProgress(position);
                    }
                    Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                    intent.setAction("com.quavoto.inhaler.music.action.CHANGESEEKPOS");
                    intent.putExtra("position", position);
                    getActivity().startService(intent);
                    // Updated locally at once so the timer continues from the new point before the
                    // next broadcast arrives.
                    positionHolder[0] = position;
                    currentTimeText.setText(Utils.formatDuration(position / 1000) + " / " + durationText);
                }
            }
        });
    }

    /**
     * Does nothing while albums is null. Entry 0 opens the new-album dialog, and entry 3 moves the
     * track to albums.get(2). The open flag is set after show and cleared on any pick or cancel.
     */
    void showMoveToAlbumDialog() {
        if (albums != null) {
            final ArrayList<String> albumTitles = new ArrayList<>();
            albumTitles.add(getString(R.string.create_new));
            for (int i = 0; i < albums.size(); i++)
                albumTitles.add(albums.get(i).c);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    albumDialogOpen = false;
                }
            });
            builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, albumTitles), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which != 0) {
                        AudioAlbum album = albums.get(which - 1);
                        new MoveAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album);
                    } else showNewAlbumDialog(currentAudio);
                    albumDialogOpen = false;
                }
            });
            builder.setTitle(getString(R.string.move_to_album));
            builder.show();
            albumDialogOpen = true;
        }
    }

    /// MENU

    void updateMyMusicMenu() {
        // The menu items are null until onCreateOptionsMenu has run, so early broadcasts skip
        // this. Owned items, where b equals userId, offer Delete and the add-to-playlist item.
        if (currentAudio != null && addItem != null && addToPlaylistItem != null) {
            if (currentAudio.b == AccountCache.userId) {
                addItem.setTitle(getString(R.string.delete));
                addToPlaylistItem.setVisible(true);
            } else {
                addItem.setTitle(getString(R.string.add_to_my_music));
                addToPlaylistItem.setVisible(false);
            }
        }
    }

    void updateCacheMenu() {
        // Items with r true show the saved title and the theme base colour; others show white.
        if (currentAudio != null && downloadItem != null) {
            downloadItem.setTitle(currentAudio.r ? getString(R.string.saved_cached) : getString(R.string.cache));
            downloadItem.getIcon().setColorFilter(currentAudio.r ? Lounge.themeManager.baseColor : Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
    }

    void updateLyricsMenu() {
        if (currentAudio != null && lyricsItem != null) {
            // The lyrics item is shown only when g is positive.
            lyricsItem.setVisible(currentAudio.g > 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 11 with RESULT_OK and non-null data is handled. Both ids default to 0,
        // and at least one must be non-zero to open the dialog.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            final long chatId = data.getLongExtra("chat_id", 0);
            final long userId = data.getLongExtra("user_id", 0);
            if (chatId != 0 || userId != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.newmessage);
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                final EditText messageInput = new EditText(getActivity());
                layout.setPadding(20, 20, 20, 5);
                messageInput.setHint(R.string.composemessage);
                layout.addView(messageInput);
                builder.setView(layout);

                // Set up the buttons
                builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i2) {
                        String message = messageInput.getText().toString();
                        // Argument order matters: SendAudioTask reads userId as ownerId and chatId
                        // as peerId.
                        new SendAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message, userId, chatId);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MusicPlayerFragment2() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end this method; the rest of onCreate still runs.
        if (!Lounge.unlockerInstalled)
            getActivity().finish();

        // Counts live player fragments. onDestroy decrements it, and onCreateView logs it.
        AppFlags.pendingCount++;
        cacheManager = new MusicCacheManager(getActivity());
        if (AccountCache.token != null)
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        // Announces the player to the service before any other command is sent.
        Intent instantiation = new Intent(getActivity(), AudioPlaybackService.class);
        instantiation.setAction("com.quavoto.inhaler.music.action.ENTERPLAYER");
        getActivity().startService(instantiation);
        isTablet = Utils.isTablet();
        context = getActivity();
        pauseDrawable = context.getResources().getDrawable(R.drawable.ic_pause);
        playDrawable = context.getResources().getDrawable(R.drawable.ic_play_white);
        backgroundDrawable = new BitmapDrawable(getResources(), Lounge.themeManager.createPlaceholder());
        gradientDrawable = getResources().getDrawable(R.drawable.gradient_action_bar);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        extraActionsVisible = prefs.getBoolean("player_additional_actions_visibility", false);
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_slide_down);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_slide_up);
        cacheHelper = new AudioDatabase(context);
        // Created here, on the main thread, so timer ticks update the text on that thread.
        progressHandler = createProgressHandler();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every message arrives on one filter and is told apart by this extra. A missing
                // extra makes the equals call throw.
                String action = intent.getStringExtra("action");
                Utils.logInfo("ACTION " + action);
                if (action.equals("com.quavoto.inhaler.music.broadcast.updateui")) {
                    Audio currentTrack = intent.getParcelableExtra("audio");
                    int trackDuration = intent.getIntExtra("duration", 0);
                    int currentPosition = intent.getIntExtra("position", 0);
                    boolean playerIsPlaying = intent.getBooleanExtra("playerIsPlaying", false);
                    boolean buffIsPlaying = intent.getBooleanExtra("buffIsPlaying", false);
                    // Set before updatePlayback so its adapter refresh highlights the right row.
                    queuePosition = intent.getIntExtra("queue_position", 0);
                    boolean shuffled = intent.getBooleanExtra("shuffled", false);
                    shuffleButton.setColorFilter(shuffled ? Lounge.themeManager.overlayColor : Color.WHITE);
                    // 0 shows the plain repeat icon in white, 1 the repeat-one icon tinted, and 2
                    // the repeat icon tinted. Any other value leaves the button as it was.
                    switch (intent.getIntExtra("repeat", 0)) {
                        case 0:
                            repeatButton.setImageResource(R.drawable.ic_action_av_repeat_m);
                            repeatButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            break;
                        case 1:
                            repeatButton.setImageResource(R.drawable.ic_action_av_repeat_one);
                            repeatButton.setColorFilter(Lounge.themeManager.overlayColor, PorterDuff.Mode.MULTIPLY);
                            break;
                        case 2:
                            repeatButton.setImageResource(R.drawable.ic_action_av_repeat_m);
                            repeatButton.setColorFilter(Lounge.themeManager.overlayColor, PorterDuff.Mode.MULTIPLY);
                            break;
                    }
                    // updatePlayback runs first because it stores trackDuration, which
                    // updateBuffer then scales by.
                    updatePlayback(currentTrack, trackDuration, currentPosition, playerIsPlaying, buffIsPlaying);
                    int percentage = intent.getIntExtra("bufpos", 0);
                    updateBuffer(percentage);
                } else if (action.equals("com.quavoto.inhaler.music.broadcast.playpauseui")) {
                    boolean playerIsPlaying = intent.getBooleanExtra("playerIsPlaying", false);
                    int trackDuration = intent.getIntExtra("duration", 0);
                    int currentPosition = intent.getIntExtra("position", 0);
                    boolean buffPlaying = intent.getBooleanExtra("buffIsPlaying", false);
                    MusicPlayerFragment2.this.updatePlayPause(playerIsPlaying, buffPlaying, trackDuration, currentPosition);
                } else if (action.equals("com.quavoto.inhaler.music.broadcast.buffupdateui")) {
                    int percentage = intent.getIntExtra("percentage", 0);
                    intent.getIntExtra("position", 0);
                    MusicPlayerFragment2.this.updateBuffer(percentage);
                } else if (action.equals("com.quavoto.inhaler.music.action.PREPAREUI")) {
                    // The "position" extra becomes queuePosition in setupTrack. The time text is
                    // drawn from the previous positionHolder first; for a non-null track,
                    // setupTrack then resets it to zero.
                    Audio track = intent.getParcelableExtra("audio");
                    int position = intent.getIntExtra("position", 0);
                    currentTimeText.setText(Utils.formatDuration(positionHolder[0] / 1000) + " / " + durationText);
                    seekBar.setProgress(position);
                    setupTrack(track, position);
                } else if (action.equals("com.quavoto.inhaler.music.action.BUFFERSTATECHANGED")) {
                    int state = intent.getIntExtra("state", 0);
                    MusicPlayerFragment2.this.updateBufferState(state);
                } else if (action.equals("com.quavoto.inhaler.music.action.REQUESTQUEUE")) {
                    // The same list object is kept and refilled, then a new adapter is built over
                    // it.
                    if (queue == null)
                        queue = new ArrayList<>();
                    queue.clear();
                    queue.addAll(AudioPlaybackService.queue);
                    boolean shuffled = intent.getBooleanExtra("shuffled", false);
                    shuffleButton.setColorFilter(shuffled ? Lounge.themeManager.overlayColor : Color.WHITE);
                    queuePosition = intent.getIntExtra("queue_position", 0);
                    setupQueueList();
                } else if (action.equals("com.quavoto.inhaler.music.action.FORCEQUIT")) {
                    getActivity().finish();
                }
            }
        };
        // Paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter("com.quavoto.inhaler.music.broadcast");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Captures the items, then syncs their titles and visibility with currentAudio, since
        // broadcasts may have come before the menu existed.
        inflater.inflate(R.menu.music_player_material, menu);
        addItem = menu.findItem(R.id.musicPlayerAdd);
        addToPlaylistItem = menu.findItem(R.id.musicPlayerAddToPlaylist);
        downloadItem = menu.findItem(R.id.musicPlayerDownload);
        scrobbleItem = menu.findItem(R.id.scrobble);
        lyricsItem = menu.findItem(R.id.lyrics);
        updateMyMusicMenu();
        updateCacheMenu();
        updateLyricsMenu();
        // The scrobble item is made visible only when a last.fm user is stored. Its check mark
        // comes from the "scrobble_state" preference.
        if (AccountCache.lastfmUser != null)
            scrobbleItem.setVisible(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        scrobbleItem.setChecked(prefs.getBoolean("scrobble_state", false));
        // Hidden on tablets, which keep the queue on screen.
        menu.findItem(R.id.musicQueue).setVisible(!Utils.isTablet());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds all views and listeners again on each call, and asks the service for its queue at
        // the end. That reply is what creates the queue adapter.
        View root = inflater.inflate(R.layout.vk_music_player, null);
        context = getActivity();
        if (Utils.isTablet()) {
            extraActionsVisible = true;
        }
        ViewGroup layout = (ViewGroup) root.findViewById(R.id.main);
        layout.setBackgroundColor(Lounge.themeManager.baseColor);
        // The theme base colour is darkened with a MULTIPLY grey filter.
        layout.getBackground().setColorFilter(Color.rgb(180, 180, 180), PorterDuff.Mode.MULTIPLY);
        backgroundCover = (ImageView) root.findViewById(R.id.backgroundCover);
        cover = (ImageView) root.findViewById(R.id.cover);
        fakeCover = (ImageView) root.findViewById(R.id.fakecover);
        playButton = (ImageButton) root.findViewById(R.id.play);
        nextButton = (ImageButton) root.findViewById(R.id.next);
        prevButton = (ImageButton) root.findViewById(R.id.prev);
        fab = (FloatingActionButton) root.findViewById(R.id.about);
        fab.setColor(Color.WHITE);
        repeatButton = (ImageButton) root.findViewById(R.id.repeat_floating);
        shuffleButton = (ImageButton) root.findViewById(R.id.shuffle);
        titleText = (TextView) root.findViewById(R.id.title);
        artistText = (TextView) root.findViewById(R.id.artist);
        totalTimeText = (TextView) root.findViewById(R.id.totalTime);
        currentTimeText = (TextView) root.findViewById(R.id.currTime);
        queueListView = (DragSortListView) root.findViewById(R.id.queueListView);
        seekBar = (SeekBar) root.findViewById(R.id.seekBar);
        buttonsBar = root.findViewById(R.id.buttons_bar);
        buttonsBar.setBackgroundColor(defaultButtonColor);
        titleBar = root.findViewById(R.id.title_bar);
        titleBar.setBackgroundColor(defaultTitleColor);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPerformer();
            }
        });

        BitmapDrawable normal = new BitmapDrawable(getResources(), Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.inhalertheme_scrubber_control_normal_holo)));
        BitmapDrawable press = new BitmapDrawable(getResources(), Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.inhalertheme_scrubber_control_pressed_holo)));
        BitmapDrawable focus = new BitmapDrawable(getResources(), Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.inhalertheme_scrubber_control_focused_holo)));
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, press);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, focus);
        stateDrawable.addState(new int[]{-android.R.attr.state_pressed}, normal);

        seekBar.setThumb(getActivity().getResources().getDrawable(R.drawable.slider));
        LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        ((ScaleDrawable) progressDrawable.findDrawableByLayerId(android.R.id.progress)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ((ScaleDrawable) progressDrawable.findDrawableByLayerId(android.R.id.secondaryProgress)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The top margin is the action-bar height, plus the status bar on Lollipop and later, so
        // content starts below the transparent toolbar.
        int actionBarHeight = 0;
        final TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            actionBarHeight += Utils.getStatusBarHeight();
        View mainLayout = root.findViewById(R.id.main_layout);
        // Layouts with main_layout get side margins and elevation. Otherwise the queue list alone
        // is pushed down below the bar.
        if (mainLayout != null) {
            RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The side margin is the resource multiplier times a third of the top margin. For
            // example, a 240 px height and a multiplier of 2 give 160 px.
            int margin = getResources().getInteger(R.integer.side_card_padding_multiplier) * (actionBarHeight / 3);
            if (android.os.Build.VERSION.SDK_INT > 19) {
            }
            mainLayoutParams.setMargins(margin, actionBarHeight, margin, 0);
            mainLayout.setLayoutParams(mainLayoutParams);
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                mainLayout.setElevation(5);
            }
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, actionBarHeight, 0, 0);
            queueListView.setLayoutParams(params);
        }
        backgroundCover.setColorFilter(Color.rgb(150, 150, 150), PorterDuff.Mode.MULTIPLY);

        // The host activity must be an AwesomeActivity, and its toolbar and container are restyled
        // here.
        actionBar = ((AwesomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        ((AwesomeActivity) getActivity()).getToolbar().setBackgroundResource(R.drawable.gradient_action_bar);
        ((AwesomeActivity) getActivity()).getContainer().setBackgroundColor(Color.TRANSPARENT);
        setHasOptionsMenu(true);

        queueListView.setDropListener(onDrop());
        queueListView.setRemoveListener(onRemove());
        queueListView.setDragListener(onDrag());

        // The controller handles the drag handle, drag-to-sort and remove gestures. It is
        // installed both as the float view manager and as the list's touch listener.
        com.mobeta.android.dslv.DragSortController fpm = new com.mobeta.android.dslv.DragSortController(queueListView);
        fpm.setDragHandleId(R.id.drag);
        fpm.setRemoveEnabled(true);
        fpm.setSortEnabled(true);
        fpm.setDragInitMode(1);
        fpm.setBackgroundColor(Color.parseColor("#ffffff"));
        queueListView.setFloatViewManager(fpm);
        queueListView.setOnTouchListener(fpm);

        queueListView.setDragEnabled(true);

        // Drops a timer left from an earlier view, so ticks do not touch old widgets.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        // Forces the cover to load into the new image views.
        lastCoverUrl = "";
        setupControls();

        Intent request = new Intent(getActivity(), AudioPlaybackService.class);
        request.setAction("com.quavoto.inhaler.music.action.REQUESTQUEUE");
        getActivity().startService(request);

        // Sends the tapped row's index to the service. On phones, the queue is hidden again
        // afterwards.
        queueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.NEWSELECTION");
                intent.putExtra("position", position);
                getActivity().startService(intent);
                if (!isTablet)
                    toggleQueueVisibility();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.TOGGLESHUFFLE");
                getActivity().startService(intent);
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.TOGGLEREPEAT");
                getActivity().startService(intent);
            }
        });

        Utils.refreshAudioUi();
        // Reopens the picker after the view is recreated, using the albums already loaded.
        if (albumDialogOpen)
            showMoveToAlbumDialog();

        Utils.logInfo("Players count: " + String.valueOf(AppFlags.pendingCount));
        // Hidden here; onViewCreated reveals it, with or without animation.
        fab.setVisibility(View.INVISIBLE);
        return root;
    }

    /**
     * Undoes onCreate: lowers the counter, tells the service the player is leaving and unregisters
     * the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppFlags.pendingCount--;

        Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
        intent.setAction("com.quavoto.inhaler.music.action.QUITPLAYER");
        getActivity().startService(intent);

        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that break fall through to super.onOptionsItemSelected; those that return true
        // stop there.
        switch (item.getItemId()) {
            case R.id.goToSearch:
                if (currentAudio != null) {
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    // Opens search, fragment 10, on tab 3 with c as the query.
                    intent.putExtra("fragment", 10);
                    intent.putExtra("query", currentAudio.c);
                    intent.putExtra("tabCode", 3);
                    getActivity().startActivity(intent);
                }
                break;

            case R.id.musicPlayerPerformer:
                openPerformer();
                return true;

            case R.id.musicPlayerDownload:
                toggleCache();
                break;

            case R.id.musicQueue:
                toggleQueueVisibility();
                return true;

            case R.id.musicPlayerAdd:
                toggleAudioInMyMusic();
                return true;

            case R.id.musicPlayerAddToPlaylist:
                new LoadAlbumsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                break;

            case R.id.stream:
                Intent intent = new Intent(context, AudioStreamManagerActivity.class);
                startActivity(intent);
                break;

            case R.id.scrobble:
                // The check mark flips at once. The stored preference, which is not written here,
                // decides the message: true sends DISABLESCROBBLING, false sends ENABLESCROBBLING.
                scrobbleItem.setChecked(!scrobbleItem.isChecked());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean("scrobble_state", false)) {
                    Intent disableScrobbling = new Intent(getActivity(), AudioPlaybackService.class);
                    disableScrobbling.setAction("com.quavoto.inhaler.music.action.DISABLESCROBBLING");
                    getActivity().startService(disableScrobbling);
                } else {
                    Intent enableScrobbling = new Intent(getActivity(), AudioPlaybackService.class);
                    enableScrobbling.setAction("com.quavoto.inhaler.music.action.ENABLESCROBBLING");
                    getActivity().startService(enableScrobbling);
                }
                break;

            case R.id.similar:
                if (currentAudio != null) {
                    Intent editIntent;
                    // Phones open MainFragmentActivity and tablets open FloatingActivity, with
                    // fragment 39 and a "b_a" target string.
                    if (!Utils.isTablet())
                        editIntent = new Intent(getActivity(), MainFragmentActivity.class);
                    else
                        editIntent = new Intent(getActivity(), FloatingActivity.class);
                    editIntent.putExtra("fragment", 39);
                    editIntent.putExtra("new", true);
                    editIntent.putExtra("target", String.valueOf(currentAudio.b) + "_" + String.valueOf(currentAudio.a));
                    editIntent.putExtra("title", currentAudio.c + " - " + currentAudio.d);
                    getActivity().startActivity(editIntent);
                }
                break;

            case R.id.share:
                if (currentAudio != null) {
                    String shareText = getString(R.string.i_recommend) + " " + currentAudio.c + " - " + currentAudio.d;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
                }
                return true;

            case R.id.lyrics:
                if (currentAudio == null) break;
                Intent openLyrics;
                if (!Utils.isTablet())
                    openLyrics = new Intent(getActivity(), MainFragmentActivity.class);
                else
                    openLyrics = new Intent(getActivity(), FloatingActivity.class);
                // Opens fragment 43 with g as the lyrics id; it uses the same phone or tablet
                // activity choice as the similar-tracks item.
                openLyrics.putExtra("fragment", 43);
                openLyrics.putExtra("lyrics_id", currentAudio.g);
                openLyrics.putExtra("title", currentAudio.c + " - " + currentAudio.d);
                getActivity().startActivity(openLyrics);
                break;

            case R.id.sendToFriend:
                if (currentAudio != null) {
                    // The attachment's c field is built as "audio" followed by b, "_" and a. The
                    // user then picks a recipient in fragment 6.
                    Attach newAttach = new Attach();
                    newAttach.a = 7;
                    newAttach.c = "audio" + String.valueOf(currentAudio.b) + "_" + String.valueOf(currentAudio.a);
                    newAttach.f = currentAudio.c + " - " + currentAudio.d;
                    Intent sendIntent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                    sendIntent.putExtra("fragment", 6);
                    sendIntent.putExtra("select", true);
                    sendIntent.putExtra("share_attach", newAttach);
                    sendIntent.putExtra("pickUser", true);
                    startActivity(sendIntent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // AppFlags.enabled stays true between onStart and onStop.
        super.onStart();
        Utils.refreshAudioUi();
        AppFlags.enabled = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // No ticks run while the screen is stopped. A later playpause or update broadcast starts
        // them again through updatePlayPause.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        AppFlags.enabled = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Sets a black status bar with alpha 0x70, which is 112 out of 255.
            getActivity().getWindow().setStatusBarColor(0x70000000);
        }
        if (AppPreferences.animations) {
            // With animations on, the button scales in from its centre after 300 ms; otherwise it
            // simply becomes visible.
            fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                    Animation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(300);
                    animation.setInterpolator(new DecelerateInterpolator());
                    fab.startAnimation(animation);
                }
            }, 300);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onPreExecute captures currentAudio on the main thread, so a track change during the call
     * does not alter the target. doInBackground passes a and b to api.c, and any exception sets
     * success to false.
     */
    class DeleteAudioTask extends AsyncTask<Void, Void, Void> {
        Audio audio;
        boolean success = true;

        protected Void deleteAudio(Void... nothing) {
            try {
                api.c(Long.valueOf(audio.a), Long.valueOf(audio.b));
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }
            return null;
        }

        protected void showDeleteResult(Void result) {
            super.onPostExecute(result);
            try {
                // On success, the service gets CHANGEAUDIOADDSTATE with state false for this aid,
                // and a toast names the track.
                if (success) {
                    Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                    intent.setAction("com.quavoto.inhaler.music.action.CHANGEAUDIOADDSTATE");
                    intent.putExtra("aid", audio.a);
                    intent.putExtra("state", false);
                    getActivity().startService(intent);
                    String output = String.format(getString(R.string.audio_removed), audio.c + " - " + audio.d);
                    Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT).show();
                    updateMyMusicMenu();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return deleteAudio();
        }

        @Override
        protected void onPostExecute(Void result) {
            showDeleteResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audio = currentAudio;
        }
    }

    /**
     * Captures currentAudio before running. api.a returns the id stored in newAudioId, and any
     * exception sets success to false.
     */
    class AddAudioTask extends AsyncTask<Void, Void, Void> {
        Audio audio;
        Long newAudioId;
        boolean success = true;

        protected Void addAudio(Void... nothing) {
            try {
                newAudioId = api.a(audio.a, audio.b, (Long) null);
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }
            return null;
        }

        protected void showAddResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
                    intent.setAction("com.quavoto.inhaler.music.action.CHANGEAUDIOADDSTATE");
                    intent.putExtra("aid", audio.a);
                    intent.putExtra("state", true);
                    getActivity().startService(intent);
                    // Only when the item still matches the playing track, by a, is it rewritten as
                    // the user's own copy. updateMyMusicMenu then shows Delete.
                    if (audio.a == currentAudio.a) {
                        currentAudio.b = AccountCache.userId;
                        currentAudio.a = newAudioId;
                    }
                    String output = String.format(getString(R.string.audio_added), audio.c + " - " + audio.d);
                    Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT).show();
                    updateMyMusicMenu();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return addAudio();
        }

        @Override
        protected void onPostExecute(Void result) {
            showAddResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audio = currentAudio;
        }
    }

    /**
     * The album arrives as params[0]. The call's result is not checked, so success means only that
     * no exception was thrown.
     */
    class MoveAudioTask extends AsyncTask<Object, Void, Void> {
        Audio audio;
        AudioAlbum album;
        boolean success = true;

        protected Void moveAudio(Object... params) {
            album = (AudioAlbum) params[0];
            try {
                api.b(audio.a, null, album.a);
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }
            return null;
        }

        protected void showMoveResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    String output = String.format(getString(R.string.moved_to_album), audio.c + " - " + audio.d, album.c);
                    Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... voids) {
            return moveAudio(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            showMoveResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audio = currentAudio;
        }
    }

    /**
     * A spinner shows during the call. api.a is called with the user id, 0 and 100, and the result
     * replaces albums.
     */
    class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        boolean success = true;

        protected Void loadAlbums(Void... nothing) {
            try {
                albums = api.a(Long.valueOf(AccountCache.userId), Integer.valueOf(0), Integer.valueOf(100));
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }
            return null;
        }

        protected void showAlbumPicker(Void result) {
            super.onPostExecute(result);
            try {
                // The spinner is closed in both outcomes; the picker opens only on success.
                progressDialog.cancel();
                if (success)
                    showMoveToAlbumDialog();
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadAlbums(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            showAlbumPicker(result);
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
     * params[0] is the audio and params[1] the title. Two api calls run in order, and success
     * requires the second to return "1".
     */
    class CreateAlbumTask extends AsyncTask<Object, Void, Void> {
        ProgressDialog progressDialog;
        Audio audio;
        String albumTitle;
        boolean success = true;

        protected Void createAlbum(Object... params) {
            audio = (Audio) params[0];
            albumTitle = (String) params[1];
            try {
                long albumId = api.a(albumTitle, (Long) null);
                success = api.b(audio.a, null, albumId).equals("1");
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }
            return null;
        }

        protected void showCreateResult(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.cancel();
                if (success) {
                    String output = String.format(getString(R.string.moved_to_album), audio.c + " - " + audio.d, albumTitle);
                    Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return createAlbum(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showCreateResult(result);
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
     * params are the message, then ownerId, then peerId, as passed from onActivityResult. The
     * attachment list holds one "audio<b>_<a>" entry built from attachAudio.
     */
    class SendAudioTask extends AsyncTask<Object, Void, Void> {
        String message;
        Long peerId;
        Long ownerId;
        Boolean success = true;

        protected Void sendAudio(Object... params) {
            message = (String) params[0];
            ownerId = (Long) params[1];
            peerId = (Long) params[2];
            try {
                ArrayList<String> audios = new ArrayList<String>();
                audios.add("audio" + String.valueOf(attachAudio.b) + "_" + String.valueOf(attachAudio.a));
                api.a(ownerId, peerId, message, null, null, audios, null, null, null, null, null);
            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showSendResult(Void result) {
            super.onPostExecute(result);
            try {
                // A toast appears only on success; failures were already logged in sendAudio.
                if (success)
                    Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return sendAudio(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showSendResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
