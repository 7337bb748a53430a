/*
 * Plays the video passed in the intent's "video" extra full screen through a MediaPlayer on a
 * SurfaceView, or hands it to another app via ACTION_VIEW when its k field is set. onCreate either
 * starts playback at once or first runs VideoFetchTask to replace the video object. startPlayback
 * then picks a stream from the stored "video_res" preference, capped at what the video offers, and
 * prepares asynchronously. onPrepared sizes the surface, attaches the VideoControllerView and
 * starts; the controller then drives the player through the MediaControl methods. Picking a
 * resolution in the controller's spinner saves the position, rebuilds the player and prepares
 * again, and onPrepared seeks back.
 */
package com.quavoto.inhalerlite;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.perm.kate.api.Video;

import java.io.IOException;
import java.util.ArrayList;

public class VideoActivity extends AwesomeActivity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, VideoControllerView.MediaControl {
    /**
     * Replaced by resetMediaPlayer on every resolution switch, so no other object should keep a
     * reference to an old instance.
     */
    MediaPlayer mediaPlayer;
    SurfaceView surfaceView;
    VideoControllerView controller;
    ProgressBar progressBar;
    /**
     * Assigned only in surfaceCreated, because onCreate uses a local of the same name;
     * resetMediaPlayer hands it to each new player.
     */
    SurfaceHolder surfaceHolder;
    /**
     * Level actually chosen by startPlayback after capping, and passed to the controller in
     * onPrepared.
     */
    int currentResolution = 240;
    Video video;
    /**
     * Set together with resumePosition by switchResolution; onPrepared reads both once, seeks to
     * resumePosition instead of 0, then clears this flag.
     */
    boolean resumeAfterSwitch = false;
    int resumePosition = 0;

    /**
     * Returns the first non-null field the requested level permits, falling back to l. For 480
     * with n null and m set it returns m; for 240 no branch matches, so it returns l.
     */
    private String getVideoUrl(int currentResolution) {
        if (video != null) {
            if (currentResolution == 720 && video.o != null) {
                return video.o;
            }
            if ((currentResolution == 720 || currentResolution == 480) && video.n != null) {
                return video.n;
            }
            if ((currentResolution == 720 || currentResolution == 480 || currentResolution == 360) && video.m != null) {
                return video.m;
            }
        }
        return video.l;
    }

    /**
     * Takes the spinner position: 0 to 3 store 240, 360, 480 and 720, and any other position
     * leaves the stored value unchanged. The position is read before resetMediaPlayer because the
     * new player has none. commit updates the preferences before returning, so startPlayback reads
     * the new value.
     */
    private void switchResolution(int resolution) {
        resumePosition = mediaPlayer.getCurrentPosition();
        resumeAfterSwitch = true;
        resetMediaPlayer();

        switch (resolution) {
            case 0:
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("video_res", 240).commit();
                break;
            case 1:
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("video_res", 360).commit();
                break;
            case 2:
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("video_res", 480).commit();
                break;
            case 3:
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("video_res", 720).commit();
                break;
        }
        Utils.logInfo("Resolution set");
        startPlayback();
    }

    /**
     * On API 19 and later the bars come back only briefly on a swipe; onControllerShown calls this
     * again to hide them.
     */
    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Judged only by which of o, n and m is non-null, in that order; 240 when none is set or there
     * is no video.
     */
    private int getMaxResolution() {
        if (video != null) {
            if (video.o != null)
                return 720;
            if (video.n != null)
                return 480;
            if (video.m != null)
                return 360;
        }
        return 240;
    }

    /**
     * The activity finishes whether or not the intent could be started, so nothing plays in-app
     * when k is set.
     */
    private void openExternally() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(video.k));
            startActivity(i);
            finish();
        } catch (Exception ex) {
            Utils.logError("Can't open video externally. " + ex.getMessage());
            finish();
        }
    }

    /**
     * stop throws IllegalStateException in states where stopping is invalid, such as before
     * preparation; it is ignored so that release and the new player still happen.
     */
    private void resetMediaPlayer() {
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException ex) {
        }
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
    }

    /**
     * Expects an idle player, as from onCreate or resetMediaPlayer. The preference defaults to 720
     * and is capped by getMaxResolution: stored 720 with only m and l present gives 360, and
     * getVideoUrl(360) returns m. Preparation finishes in onPrepared.
     */
    public void startPlayback() {
        if (video.k != null) {
            openExternally();
        } else {
            try {
                currentResolution = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("video_res", 720);
                int maxResolution = getMaxResolution();
                if (currentResolution > maxResolution)
                    currentResolution = maxResolution;
                String videoUrl = getVideoUrl(currentResolution);
                // Stays visible until onPrepared, a buffering-end event or one of the failures
                // below.
                progressBar.setVisibility(View.VISIBLE);

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(this, Uri.parse(videoUrl));
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                                || what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            updateBufferingIndicator(what);
                        }
                        return false;
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
            } catch (SecurityException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
            } catch (IOException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    public void updateBufferingIndicator(int what) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            progressBar.setVisibility(View.GONE);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBusy(boolean b) {

    }

    @Override
    public void start2() {
        mediaPlayer.start();
    }

    /**
     * Exceptions are swallowed so controller seeks on a player that is not prepared, for example
     * right after a switch, do nothing.
     */
    @Override
    public void seekTo(int i) {
        try {
            mediaPlayer.seekTo(i);
        } catch (Exception ex) {
        }
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public Spinner getSpinner() {
        return null;
    }

    @Override
    public ViewGroup getContainer() {
        return null;
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * This and the two getters below return 0 or false instead of throwing while the player is in
     * a state that rejects the query.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        try {
            duration = mediaPlayer.getDuration();
        } catch (Exception ex) {
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        try {
            currentPosition = mediaPlayer.getCurrentPosition();
        } catch (Exception ex) {
        }
        return currentPosition;
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            playing = mediaPlayer.isPlaying();
        } catch (Exception ex) {
        }
        return playing;
    }

    /**
     * Always 0, so the controller is given no buffered share.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Window features and flags are set before super.onCreate and setContentView, since
     * requestWindowFeature has to come before content is added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(
                    getString(R.string.app_name),
                    null,
                    Lounge.themeManager.baseColor
            ));
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enterImmersiveMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // Pauses the app's own audio service so that its sound does not overlap the video's.
        if (AudioPlaybackService.playbackActive) {
            Intent stopIntent = new Intent(this, AudioPlaybackService.class);
            stopIntent.setAction("com.quavoto.inhaler.music.action.PAUSE");
            startService(stopIntent);
        }

        surfaceView = (SurfaceView) findViewById(R.id.videoSurface);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mediaPlayer = new MediaPlayer();
        controller = new VideoControllerView(this, false);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing starts. When both l and k are null the video is first refetched
        // in the background, and VideoFetchTask calls startPlayback when it succeeds.
        if (extras != null) {
            video = extras.getParcelable("video");
            if(video.l == null && video.k == null) {
                VideoFetchTask vftask = new VideoFetchTask();
                vftask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            } else {
                startPlayback();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stopping and releasing run on a separate thread so onDestroy does not wait for them; any
        // exception, such as stop on an unprepared player, is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (Exception ex) {
                }
            }
        }).start();
        super.onDestroy();
    }

    /**
     * The controller is attached only here, so it has no player before the first preparation
     * finishes.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        progressBar.setVisibility(View.GONE);
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        controller.setMaxResolution(getMaxResolution());
        controller.setCurrentResolution(currentResolution);

        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // Height that fills the display width at the video's aspect: a 640x360 video on a
        // 1920-wide display gives 360 / 640 * 1920 = 1080.
        int screenHeight = (int) ((float) videoHeight / (float) videoWidth * (float) screenWidth);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The display height, used as the limit for the computed height.
        int shortScreenSize = size.y;
        // Too tall for the screen: fit to the screen height instead
        if (screenHeight > shortScreenSize) {
            // Only the first element of the returned pair is used, as the new width. Example:
            // 640x480 on a 1920x1080 display computes 1440, which exceeds 1080, so the height
            // becomes 1080.
            Pair size2 = Utils.calcAspectSize(videoWidth, videoHeight, 0, shortScreenSize, false);
            screenWidth = (Integer) size2.first;
            screenHeight = shortScreenSize;
        }
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        surfaceView.setLayoutParams(layoutParams);
        // Returns to the saved position after a resolution switch, otherwise starts from the
        // beginning.
        mediaPlayer.seekTo(resumeAfterSwitch ? resumePosition : 0);
        resumeAfterSwitch = false;
        mediaPlayer.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Incremented here and decremented in onStop, so each started instance of this activity
        // adds one while it is started.
        AppFlags.retryCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
        try {
            // Playback is only paused when the activity stops; the player is released in
            // onDestroy. Exceptions from a player that is not prepared are ignored.
            mediaPlayer.pause();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch shows the controller and installs a new spinner listener that replaces the
        // previous one; any exception while getting the spinner is ignored.
        controller.show();

        try {
            controller.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // While selection is not allowed, the event is swallowed and selection
                    // re-enabled, so only later picks switch resolution.
                    if (controller.isSelectionAllowed()) {
                        switchResolution(position);
                    } else {
                        controller.setAllowSelection(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception ex) {
        }

        // Returning false leaves the touch unconsumed.
        return false;
    }

    @Override
    public void onControllerHidden() {

    }

    @Override
    public void onControllerShown() {
        enterImmersiveMode();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Replaces video in the background with the first entry returned by a, keyed by b, a and q
     * joined with underscores. On success onPostExecute starts playback on the UI thread; on
     * failure only the progress bar is hidden.
     */
    class VideoFetchTask extends AsyncTask<Object, Integer, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        boolean succeeded = true;

        @Override
        protected Void doInBackground(Object... params) {
            try {
                com.perm.kate.api.a_2 vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
                ArrayList<Video> videos;
                videos = vkApi.a(String.valueOf(video.b) + "_" + String.valueOf(video.a) + "_" + String.valueOf(video.q), Long.valueOf(video.b), null, "320", 1L, 0l, null);
                // An empty list makes get(0) throw, which the catch turns into a failure.
                video = videos.get(0);
            } catch (Exception ex) {
                succeeded = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                progressBar.setVisibility(View.GONE);
                if (succeeded) {
                    startPlayback();
                }
            } catch (Exception ex) {
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }
        }
    }
}
