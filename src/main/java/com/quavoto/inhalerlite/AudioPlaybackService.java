/*
 * Keeps a music queue playing in the background and keeps the rest of the app in step with it.
 * When Lounge.unlockerInstalled is false, the queue-building actions only open a warning screen,
 * and the service stops. Otherwise startTrack recreates the MediaPlayer, points it at a cached
 * file or at the entry's f address, and prepares it asynchronously. Four Timers schedule the cover
 * lookup, the stream update, scrobbling and an idle quit. Callers fill the static pendingQueue
 * before sending NEWQUEUE, and the static queue and shuffleBackup lists hold the play order.
 * Background jobs raise pendingTasks, so a quit requested while they run is deferred through
 * stopWhenIdle until quitIfDone sees the count reach zero.
 */
package com.quavoto.inhalerlite;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.perm.kate.api.Audio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This service plays a static queue through one MediaPlayer. Commands arrive as intent actions in
 * onStartCommand, and state goes out as broadcasts on "com.quavoto.inhaler.music.broadcast".
 * Because onStartCommand is overridden without calling super, intents never reach onHandleIntent.
 */
public class AudioPlaybackService extends IntentService implements ResultListener{
    private MediaPlayer mediaPlayer;
    /**
     * Index into queue of the current track. Every UI broadcast, cover check and shuffle toggle
     * reads the entry at this index, so code that reorders or shrinks queue must move it along, as
     * moveQueueItem, removeItemFromIntent and toggleShuffle do.
     */
    int queuePosition=0;
    /**
     * Set by startTrack and startPlayback and cleared only by quitPlayback. Notification updates,
     * the idle quit timer and addItemFromIntent's choice between appending and starting a new
     * queue all check it.
     */
    public static boolean playbackActive=false;

    /**
     * Play order as the user sees it. While shuffled it holds the shuffled order, and
     * shuffleBackup holds the order it had before shuffling.
     */
    public static ArrayList<Audio> queue=new ArrayList<Audio>();
    /**
     * Copy of queue taken when shuffle is turned on and copied back when it is turned off. Items
     * added or removed while shuffled are mirrored here so they survive unshuffling.
     */
    public static ArrayList<Audio> shuffleBackup=new ArrayList<Audio>();
    /**
     * Sent to listeners as buffIsPlaying. onPrepared and MEDIA_INFO_BUFFERING_END set it, and
     * MEDIA_INFO_BUFFERING_START clears it. togglePlayPause pauses only when it is true and the
     * player is playing.
     */
    boolean buffering=false;
    /**
     * Restored from the shuffle preference in onCreate and written back on each toggle.
     */
    public static boolean shuffled=false;

    /**
     * Staging list that callers fill before sending NEWQUEUE. handleNewQueue copies it into queue
     * and empties it. addItemFromIntent and addMultipleItems use it the same way when nothing is
     * playing.
     */
    public static ArrayList<Audio> pendingQueue=new ArrayList<Audio>();

    /**
     * 0 plays through once, 1 replays the current track on completion, and 2 wraps from the last
     * track to the first. toggleRepeat cycles 0, 1, 2 and saves the value under repeat.
     */
    int repeatMode=0;

    CoverCacheHelper coverDbHelper;
    AudioDatabase cachedAudioDb;
    MusicCacheManager audioFileManager;

    SharedPreferences.Editor prefsEditor;
    /**
     * Reset for each new track. Once a 100 percent buffering update has been sent,
     * sendBufferUpdate stops broadcasting further updates for that track.
     */
    boolean bufferComplete=false;

    /**
     * True only after onPrepared for the current request. It gates auto-advance on completion.
     */
    boolean playerPrepared=false;
    /**
     * Loaded from scrobble_state. The countdown starts only while this is true and
     * AccountCache.lastfmUser is set, and each tick sends its now-playing and scrobble tasks only
     * while this is still true.
     */
    boolean scrobbleEnabled=false;

    /**
     * Last percentage reported by onBufferingUpdate. startTrack zeroes it, and it is included as
     * bufpos in each updateui broadcast.
     */
    int bufferPosition=0;

    BroadcastReceiver phoneStateReceiver;
    /**
     * Read from intro_vk_music_base in onCreate. showUsageDialog sets it in memory, so the usage
     * dialog opens at most once per service instance.
     */
    boolean introShown=false;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Notification notification = null;

    /**
     * Incremented on every startTrack call. Each prepare listener captures the value current when
     * it was set, and a listener whose captured value no longer matches treats its player as
     * outdated.
     */
    int trackRequestId=0;
    // number of running background jobs; the service stops only when it drops to zero
    int pendingTasks=0;
    // set when quitting had to wait for running background jobs; cleared when playback starts again
    boolean stopWhenIdle=false;

    com.perm.kate.api.a_2 vkApi;
    LastfmClient lastfmClient;
    /**
     * Each of these Timers is cancelled and replaced whenever it is rescheduled, so at most one
     * pending run of each kind exists at a time.
     */
    Timer coverTimer;
    Timer streamTimer;
    Timer quitTimer;
    Timer scrobbleTimer;
    /**
     * Token from AccountCache that vkApi was built with.
     */
    String accessToken;
    AppWidgetManager appWidgetManager;
    Context context;

    RemoteControlWrapper remoteControl;

    AudioFocusHelper audioFocusHelper = null;
    enum AudioFocusState {
        NoFocusNoDuck, // we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but can play at a low volume
        // ("ducking") if we wanted to
        Focused         // we have full audio focus
    }

    /**
     * Starts without focus. requestAudioFocus, onResult and onDone move it between the three
     * states.
     */
    AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;
    /**
     * Scrobble countdown, kept across pauses. pausePlayback stops the timer without touching these
     * counters, and startPlayback restarts it from the saved values.
     */
    int remainingSeconds=0;
    int elapsedSeconds=0;
    /**
     * Ids parsed from the audio_stream_list1 preference. When the list is non-empty, every new
     * track also schedules a StreamSettingsTask with it.
     */
    ArrayList<Long> audioStreamIds;
    ComponentName mediaButtonReceiver;

    AudioManager audioManager;

    RemoteViews smallNotificationViews;
    RemoteViews bigNotificationViews;

    /**
     * Cover address currently shown in the notification views, or "default" for the bundled image.
     * updateNotification compares against it to skip reloading the same cover.
     */
    String currentCoverUrl="";

    public AudioPlaybackService() {
        super("AudioPlaybackService");
    }

    /**
     * Tells listeners on the music broadcast action to close. forceQuit and openPlayer both send
     * it.
     */
    private void sendForceQuitBroadcast() {
        Intent mIntent=new Intent("com.quavoto.inhaler.music.broadcast");
        mIntent.putExtra("action", "com.quavoto.inhaler.music.action.FORCEQUIT");
        sendBroadcast(mIntent);
    }

    /*
    Lowercase, remove (album version), (main version) and brackets
     */
    public static String stripVersionSuffixes(String source){
        // Lowercases first, so the suffixes match in any case, and then drops the remaining
        // brackets but keeps their text. For example "Song (Album Version)" becomes "song " and
        // "Song (Live)" becomes "song live". TrackMatchTask uses the result as its search key.
        String result = source.toLowerCase();
        result = result.replace("(album version)","");
        result = result.replace("(main version)","");
        result = result.replace("(","");
        result = result.replace(")","");
        return result;
    }

    /*
    Lowercase and remove spaces and punctuation
     */
    public static String simplifyString(String source){
        // For example "It's Me - Part 1." becomes "itsmepart1". This is the key for the arts cover
        // table and the form in which search results are compared with the wanted track, so two
        // spellings that differ only in these characters compare equal.
        return source.toLowerCase().replace(" ","").replace("(","").replace(")","").replace(".","").replace("'","")
                .replace(",","").replace(":","").replace("-","").replace("@","").replace("?","").replace(";","")
                .replace("/","");
    }

    /**
     * Ticks once a second, starting at once. For e = 200, startTrack passes 100: the fifth tick
     * sends a now-playing update, and the hundredth tick sends the scrobble and ends the timer.
     * Ticking also stops at 240 elapsed. No timer starts when nothing remains or 240 seconds have
     * already passed.
     */
    private void startScrobbleTimer(int remainingSeconds,int elapsedSeconds,final Audio audio){
        Utils.logDebug("starting scrobble timer " + String.valueOf(remainingSeconds));
        // Any earlier countdown is cancelled first, so starting or resuming a track never leaves
        // two timers counting.
        if(scrobbleTimer!=null){
            scrobbleTimer.cancel();
            scrobbleTimer=null;
        }
        if(remainingSeconds>0&&elapsedSeconds<240){
            scrobbleTimer=new Timer();
            // Copied into the fields so that a pause keeps the progress and startPlayback can
            // resume from it.
            AudioPlaybackService.this.remainingSeconds=remainingSeconds;
            AudioPlaybackService.this.elapsedSeconds=elapsedSeconds;
            scrobbleTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AudioPlaybackService.this.remainingSeconds--;
                    AudioPlaybackService.this.elapsedSeconds++;
                    // The tick counts as a running job while it works, so a quit requested
                    // meanwhile waits for it.
                    pendingTasks++;
                    if(AudioPlaybackService.this.elapsedSeconds==5&&scrobbleEnabled){
                        new NowPlayingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio);
                    }
                    if(AudioPlaybackService.this.remainingSeconds==0||AudioPlaybackService.this.elapsedSeconds==240){
                        Utils.logDebug("executing timer");
                        if(scrobbleEnabled){
                            new ScrobbleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio);
                        }
                        this.cancel();
                    }
                    pendingTasks--;
                    // After a deferred quit the timer stops itself instead of ticking on.
                    if(stopWhenIdle){
                        this.cancel();
                    }
                    quitIfDone();
                }
            }, 0, 1000);
        }
    }

    @Override
    public IBinder onBind(Intent mIntent){
		// The service is started, never bound; callers drive it with startService intents.
		return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context=this;
        appWidgetManager=AppWidgetManager.getInstance(context);
        cachedAudioDb=new AudioDatabase(this);
        audioFileManager=new MusicCacheManager(this);

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor=prefs.edit();

        // Repeat, shuffle and scrobble settings persist across service restarts through the
        // default preferences.
        repeatMode=prefs.getInt("repeat",0);
        shuffled=prefs.getBoolean("shuffle",false);
        scrobbleEnabled=prefs.getBoolean("scrobble_state",false);
        loadStreamIds();

        introShown=prefs.getBoolean("intro_vk_music_base",false);

        coverDbHelper=new CoverCacheHelper(this);

        // On each PHONE_STATE broadcast a fresh CallStateListener is registered with the
        // TelephonyManager, and that listener pauses playback when the phone rings.
        phoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CallStateListener customPhoneListener = new CallStateListener();
                TelephonyManager telephonyManager=
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        };
        registerReceiver(phoneStateReceiver,new IntentFilter("android.intent.action.PHONE_STATE"));

        mediaButtonReceiver=new ComponentName(this,MusicIntentReceiver.class);
        audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioFocusHelper=new AudioFocusHelper(getApplicationContext(),this);
        // Focus is requested as soon as the service starts, and again when a track becomes
        // prepared or playback resumes.
        requestAudioFocus();

        lastfmClient=new LastfmClient(AppConfig.appKey,this,null);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        cachedAudioDb.close();
        coverDbHelper.close();
        unregisterReceiver(phoneStateReceiver);
        // Gives back audio focus if it is still held.
        releaseFocusIfLost();
        Utils.logInfo("AudioPlaybackService: OnDestroy called");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.logDebug("HANDLE INTENT");
    }

    @Override
    public int onStartCommand(Intent mIntent,int flags,int startId){
        // Without the unlocker nothing plays: the else branch turns the queue-building actions
        // into a warning screen and stops the service.
        if(Lounge.unlockerInstalled){
            // A player is created on the first command, so actions that touch mediaPlayer before
            // any track has started find one in place.
            if(mediaPlayer==null){
                createMediaPlayer();
            }
            // vkApi is built once, from the first non-null AccountCache token, and is not rebuilt
            // while it exists.
            if(vkApi==null&&AccountCache.token!=null){
                if(AccountCache.token!=accessToken){
                    accessToken=AccountCache.token;
                    vkApi=new com.perm.kate.api.a_2(accessToken,AppConfig.appId);
                }
            } else {
                Utils.logDebug("AudioPlaybackService: token = null");
            }
            if(mIntent!=null){
                String action=mIntent.getAction();
                if(action!=null){
                    // Each action maps to one handler. Unknown actions do nothing, and the service
                    // keeps running.
                    if(action.equals("com.quavoto.inhaler.music.action.NEWQUEUE")){
                        handleNewQueue(mIntent);
                    } else if(action.equals("com.quavoto.inhaler.music.action.PLAY_PAUSE")){
                        togglePlayPause();
                    } else if(action.equals("com.quavoto.inhaler.music.action.UPDATEUI")){
                        sendUpdateUi();
                        fetchCoverIfMissing();
                    } else if(action.equals("com.quavoto.inhaler.music.action.NEXT")){
                        playNext(true);
                    } else if(action.equals("com.quavoto.inhaler.music.action.PREVIOUS")){
                        playPrevious();
                    } else if(action.equals("com.quavoto.inhaler.music.action.CHANGESEEKPOS")){
                        seekFromIntent(mIntent);
                    } else if(action.equals("com.quavoto.inhaler.music.action.REQUESTQUEUE")){
                        requestQueue();
                    } else if(action.equals("com.quavoto.inhaler.music.action.NEWSELECTION")){
                        startTrack(mIntent.getIntExtra("position",0));
                    } else if(action.equals("com.quavoto.inhaler.music.action.TOGGLESHUFFLE")){
                        toggleShuffle();
                    } else if(action.equals("com.quavoto.inhaler.music.action.TOGGLEREPEAT")){
                        toggleRepeat();
                    } else if(action.equals("com.quavoto.inhaler.music.action.CHANGEAUDIOADDSTATE")){
                        changeAudioAddState(mIntent);
                    } else if(action.equals("com.quavoto.inhaler.music.action.QUITPLAYER")){
                        maybeStartQuitTimer();
                    } else if(action.equals("com.quavoto.inhaler.music.action.ENTERPLAYER")){
                        cancelQuitTimer();
                    } else if(action.equals("com.quavoto.inhaler.music.action.CHANGEITEMPOSITION")){
                        moveQueueItem(mIntent);
                    } else if(action.equals("com.quavoto.inhaler.music.action.REMOVEITEM")){
                        removeItemFromIntent(mIntent);
                    } else if(action.equals("com.quavoto.inhaler.music.action.PLAY")){
                        startPlayback();
                    } else if(action.equals("com.quavoto.inhaler.music.action.PAUSE")){
                        pausePlayback();
                    } else if(action.equals("com.quavoto.inhaler.music.action.ENABLESCROBBLING")){
                        setScrobbleEnabled(true);
                    } else if(action.equals("com.quavoto.inhaler.music.action.DISABLESCROBBLING")){
                        setScrobbleEnabled(false);
                    } else if(action.equals("com.quavoto.inhaler.music.action.FORCEQUIT")){
                        forceQuit();
                    } else if(action.equals("com.quavoto.inhaler.music.action.ACTION_OPEN_PLAYER")){
                        openPlayer();
                    } else if(action.equals("com.quavoto.inhaler.music.action.UPDATE_STREAM_SETTINGS")){
                        // The stream id list is re-read from preferences and, if it has entries,
                        // applied to the current track at once. An out-of-range queuePosition
                        // throws, and the exception is caught and ignored.
                        loadStreamIds();
                        try {
                            if (queue != null && audioStreamIds != null && audioStreamIds.size() > 0) {
                                new StreamSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queue.get(queuePosition));
                            }
                        } catch (Exception e){}

                    } else if(action.equals("com.quavoto.inhaler.music.action.ADDITEM")){
                        addItemFromIntent(mIntent);
                    } else if(action.equals("com.quavoto.inhaler.music.action.ADDMULTIPLEITEMS")){
                        addMultipleItems(mIntent);
                    }
                }
            } else {
                // A null intent stops the service.
                stopSelf();
            }
            if(queue==null){
                stopSelf();
            }
        } else {
            // NEWQUEUE passes the selected item from pendingQueue and then empties pendingQueue,
            // ADDITEM passes its audio extra, and ADDMULTIPLEITEMS passes none. Every action then
            // ends in stopSelf.
            String action=mIntent.getAction();
            if(action!=null){
                try {
                    if (action.equals("com.quavoto.inhaler.music.action.NEWQUEUE")) {
                        int queuePos=mIntent.getIntExtra("position", 0);
                        Audio audio = pendingQueue.get(queuePos);
                        pendingQueue.clear();
                        showWarningAndStop(audio);
                    } else if(action.equals("com.quavoto.inhaler.music.action.ADDITEM")) {
                        Audio audio=mIntent.getParcelableExtra("audio");
                        showWarningAndStop(audio);
                    } else if(action.equals("com.quavoto.inhaler.music.action.ADDMULTIPLEITEMS")){
                        showWarningAndStop(null);
                    }
                } catch (Exception e){
                    Utils.logDebug("Error: " + e.getMessage());
                }
            }
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    /**
     * After 180000 ms (three minutes) the player is shut down if playback is still active but not
     * playing. A resume in between cancels this through cancelQuitTimer.
     */
    private void startQuitTimer(){
        if(quitTimer!=null){
            quitTimer.cancel();
            quitTimer=null;
        }
        quitTimer=new Timer();
        quitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pendingTasks++;
                Utils.logInfo("AudioPlaybackService: quit timer executed");
                try {
                    if (mediaPlayer != null) {
                        if (playbackActive && !mediaPlayer.isPlaying()) {
                            quitPlayback();
                        }
                    }
                } catch(IllegalStateException e){
                    Utils.logDebug("AudioPlaybackService: " + e.getMessage());
                }
                pendingTasks--;
                if(stopWhenIdle){
                    this.cancel();
                }
                quitIfDone();
            }
        },180000);
    }

    private void stopScrobbleTimer(){
        if(scrobbleTimer!=null){
            scrobbleTimer.cancel();
            scrobbleTimer=null;
            Utils.logDebug("stopping scrobble timer");
        }
    }

    private void cancelQuitTimer(){
        if(quitTimer!=null){
            quitTimer.cancel();
            quitTimer=null;
        }
    }

    /**
     * Stops and releases the player and leaves the foreground. If background jobs still count in
     * pendingTasks, the stop is deferred by setting stopWhenIdle, and the last job to finish calls
     * stopSelf through quitIfDone.
     */
    private void quitPlayback(){
        if(scrobbleTimer!=null){
            scrobbleTimer.cancel();
        }
        Utils.logDebug("AudioPlaybackService: quit");
        playbackActive=false;
        // Runs before the release so listeners still get a final state. With playbackActive now
        // false, the notification is not reposted.
        sendUpdateUi();
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        } catch (Exception e){
            e.printStackTrace();
        }
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        if(pendingTasks<=0){
            Utils.logDebug("AudioPlaybackService: quitting immediately");
            stopSelf();
        } else {
            stopWhenIdle=true;
        }
    }

    /**
     * Waits 2000 ms before sending the stream update, and rescheduling cancels the previous wait.
     * When tracks are skipped quickly, the update is sent only for the track that stays.
     */
    private void scheduleStreamUpdate(final Audio audio){
        if(streamTimer!=null){
            streamTimer.cancel();
            streamTimer=null;
        }
        streamTimer=new Timer();
        streamTimer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     pendingTasks++;
                                     new StreamSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio);
                                     pendingTasks--;
                                     if(stopWhenIdle){
                                         this.cancel();
                                     }
                                     quitIfDone();

                                 }
                             },
                2000);
    }

    /**
     * Same 2000 ms wait for the cover lookup, so skipping quickly through tracks looks up only the
     * one that stays.
     */
    private void scheduleCoverFetch(final Audio audio){
        if(coverTimer!=null){
            coverTimer.cancel();
            coverTimer=null;
        }
        coverTimer=new Timer();
        coverTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pendingTasks++;
                // k is set to "default" before the task runs. fetchCoverIfMissing acts only while
                // k is null, so it will not start a second lookup for this entry.
                audio.k="default";
                new CoverArtTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,audio);
                // Clearing coverTimer lets fetchCoverIfMissing start lookups again.
                coverTimer=null;
                pendingTasks--;
                if(stopWhenIdle){
                    this.cancel();
                }
                quitIfDone();
            }
        }, 2000);
    }

    /**
     * Builds a fresh player with buffering, info and completion listeners. The prepared listener
     * is set per track in startTrack, because it must capture that track's request id.
     */
    private void createMediaPlayer(){
        mediaPlayer=new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPosition = percent;
                sendBufferUpdate(percent);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only buffering start and end are forwarded. Returning false leaves all other
                // info events unhandled.
                if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END||what==MediaPlayer.MEDIA_INFO_BUFFERING_START){
                    sendBufferState(what);
                }
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp){
                // A one-track queue goes on after completion only when a repeat mode is on.
                // Completion before onPrepared does not skip either.
                if(queue!=null){
                    if(queue.size()!=1||repeatMode!=0){
                        if(playerPrepared){
                            playNext(false);
                        }
                    }
                }

            }
        });
    }

    /**
     * Abandons focus only while Focused, and moves to NoFocusNoDuck only if the helper reports
     * success.
     */
    void releaseFocusIfLost(){
        if(audioFocus==AudioFocusState.Focused){
            if(audioFocusHelper!=null){
                if(audioFocusHelper.abandonFocus()){
                    audioFocus=AudioFocusState.NoFocusNoDuck;
                }
            }
        }
    }

    /**
     * Announces the chosen track before it is prepared, by broadcasting PREPAREUI with the audio
     * and its index, and shows it in the notification as playing.
     */
    public void prepareTrackUi(int position){
        if(queue!=null){
            Audio audio = queue.get(position);

            Intent mIntent=new Intent("com.quavoto.inhaler.music.broadcast");
            mIntent.putExtra("action","com.quavoto.inhaler.music.action.PREPAREUI");
            mIntent.putExtra("audio",(Parcelable) audio);
            mIntent.putExtra("position",position);
            sendBroadcast(mIntent);
            updateNotification(audio, true);
        }
    }

    /**
     * Copies f, a, g, b, i and e from a search result onto the queued entry and clears m. When k
     * holds the "default" marker it is reset so a new cover lookup can start. The entry is then
     * started again.
     */
    void updateQueueItem(int position, Audio newaudio){
        if(queue!=null){
            try {
                Audio audio = queue.get(position);
                audio.f = newaudio.f;
                audio.a = newaudio.a;
                audio.g = newaudio.g;
                audio.b = newaudio.b;
                audio.i = newaudio.i;
                audio.e = newaudio.e;
                audio.m = false;
                if(audio.k=="default"){
                    audio.k=null;
                }
                startTrack(position);
            } catch(Exception e){
                Utils.logDebug("Error: " + e.getMessage());
            }
        }
    }

    /**
     * Stores cover in k and smallCover in l on the first queued entry with the given a. The UI is
     * refreshed only if that entry is the current track.
     */
    void setTrackCover(long audioId,String cover,String smallCover){
        if(queue!=null){
            for(int n=0;n<queue.size();n++){
                Audio audio = queue.get(n);
                if(audio.a==audioId){
                    audio.k=cover;
                    audio.l=smallCover;
                    break;
                }
            }
        }
        if(queuePosition<queue.size()&&audioId==queue.get(queuePosition).a){
            sendUpdateUi();
        }
    }

    /**
     * Replaces the queue with pendingQueue and starts the track at the position extra. When
     * shuffle was on, the flag is cleared and toggleShuffle then shuffles the new queue, taking
     * its backup from the unshuffled list and keeping queuePosition on the track that started.
     */
    public void handleNewQueue(Intent mIntent){
        Utils.logInfo("AudioPlaybackService: new queue");
        if(queue==null){
            queue=new ArrayList<Audio>();
        }
        queue.clear();
        queue.addAll(pendingQueue);
        pendingQueue.clear();
        int queuePosition = mIntent.getIntExtra("position",0);
        startTrack(queuePosition);
        if(shuffled){
            shuffled=false;
            toggleShuffle();
        }
    }

    /**
     * Publishes c as artist and album artist, d as title and e as duration to the remote control
     * client. editMetadata(true) drops any earlier values.
     */
    public void updateMediaSession(Audio audio){
        remoteControl.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, audio.c)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, audio.d)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, audio.c)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, audio.e)
                .apply();
    }

    /**
     * Builds the notification on first use. It writes title, artist and the play or pause icon
     * into both layouts, swaps the cover only when its address has changed, and reposts everything
     * through startForeground.
     */
    public void updateNotification(Audio audio, boolean playerIsPlaying){
        int playId=R.drawable.av_play,pauseId=R.drawable.av_pause;
        if(notification==null){
            createNotification();
        }
        if(audio!=null&&notification!=null){

            smallNotificationViews.setTextViewText(R.id.title, audio.d);
            smallNotificationViews.setTextViewText(R.id.artist,audio.c);

            // Above API 19, invertPlayerColor selects the white play icon; at API 19 and below the
            // flag works the other way round.
            if(Build.VERSION.SDK_INT>19){
                if(!AppPreferences.invertPlayerColor){
                    playId=R.drawable.av_play;
                    pauseId=R.drawable.av_pause;
                } else {
                    playId=R.drawable.ic_play_white;
                    pauseId=R.drawable.ic_pause;
                }
            } else {
                if(AppPreferences.invertPlayerColor){
                    playId=R.drawable.av_play;
                    pauseId=R.drawable.av_pause;
                } else {
                    playId=R.drawable.ic_play_white;
                    pauseId=R.drawable.ic_pause;
                }
            }

            // While playing, the button shows the pause icon, since tapping it then pauses.
            smallNotificationViews.setImageViewResource(R.id.play,playerIsPlaying?pauseId:playId);

            bigNotificationViews.setTextViewText(R.id.title, audio.d);
            bigNotificationViews.setTextViewText(R.id.artist,audio.c);
            bigNotificationViews.setImageViewResource(R.id.play,playerIsPlaying?pauseId:playId);

            // A real cover address is loaded asynchronously; otherwise the bundled default image
            // is shown.
            if (audio.k != null&&audio.k!="default") {
                    if(currentCoverUrl!=audio.k){
                        try {
                            // The old cover is cleared first, so the previous track's art is not
                            // shown while the new one loads.
                            smallNotificationViews.setImageViewBitmap(R.id.cover, null);
                            bigNotificationViews.setImageViewBitmap(R.id.cover, null);

                            int coversize = Utils.dpToPx(128.0F);
                            currentCoverUrl=audio.k;
                            // Load image, decode it to Bitmap and return Bitmap to callback
                            // A view of the cover's size that shows nowhere: the loader decodes for it (fit inside).
                            ImageView cover = new ImageView(getApplicationContext());
                            cover.setLayoutParams(new ViewGroup.LayoutParams(coversize, coversize));
                            imageLoader.displayImage(audio.k, cover, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    Utils.logDebug("setting bitmap");
                                    smallNotificationViews.setImageViewBitmap(R.id.cover, loadedImage);
                                    bigNotificationViews.setImageViewBitmap(R.id.cover, loadedImage);
                                    // The notification is posted again, because RemoteViews
                                    // changes only reach the shade when the notification is
                                    // re-sent.
                                    startForeground(AppConfig.requestCodeInvite, notification);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        } catch(Exception e){
                            e.printStackTrace();
                        }

                    }
            } else {
                if(currentCoverUrl!="default"){
                    currentCoverUrl="default";
                    smallNotificationViews.setImageViewResource(R.id.cover,R.drawable.dafault_cover_small);
                    bigNotificationViews.setImageViewResource(R.id.cover,R.drawable.dafault_cover_small);
                }
            }
            startForeground(AppConfig.requestCodeInvite, notification);
        }
    }

    /**
     * gets called when AudioFocusHelper gets result
     */

    @Override
    public void onResult(boolean a){
        // Called by AudioFocusHelper. true records NoFocusCanDuck and leaves playback running;
        // false records NoFocusNoDuck and pauses.
        if(a){
            audioFocus=AudioFocusState.NoFocusCanDuck;
        } else {
            audioFocus=AudioFocusState.NoFocusNoDuck;
            pausePlayback();
        }
    }

    void requestAudioFocus(){
        // Asks only when focus is not already held, and the state changes only if the helper
        // grants the request.
        if(audioFocus!=AudioFocusState.Focused&&audioFocusHelper!=null&&audioFocusHelper.requestFocus()){
            audioFocus=AudioFocusState.Focused;
        }

    }

    /**
     * Starts the queue entry at position. It records in r whether a cached copy exists, recreates
     * the player, announces the track, and refreshes media buttons and the remote control client.
     * It then prepares a cached file or the f address asynchronously, with cover and stream jobs
     * on delayed timers. An entry whose f is null goes instead to TrackMatchTask, which on success
     * comes back here through updateQueueItem.
     */
    public void startTrack(int position){
        // Incremented before anything else, so even an out-of-range call makes an earlier pending
        // prepare outdated.
        trackRequestId++;
        Utils.logInfo("AudioPlaybackService: start new track");

        if(queue!=null&&position>=0){

            playbackActive=true;
            // A new track cancels any deferred quit.
            stopWhenIdle=false;

            if(position<queue.size()){
                Audio audio=queue.get(position);
                if(audio!=null){
                    boolean hasAudio;
                    // r records whether cachedAudioDb holds this entry. The same result later
                    // chooses a local file over the network address.
                    if(cachedAudioDb.hasAudio(audio.a,audio.b)){
                        queue.get(position).r = true;
                        hasAudio = true;
                    } else {
                        queue.get(position).r = false;
                        hasAudio = false;
                    }
                    // The old player is released and replaced before each track. Its listeners are
                    // cleared first, so they cannot fire for the new track.
                    resetPlayer();
                    playerPrepared=false;
                    if(mediaPlayer!=null){

                        bufferPosition = 0;

                        int playPosition = position >= 0 ? position : 0;

                        prepareTrackUi(position);

                        // Media button routing is registered again on every track start.
                        AudioManagerHelper.registerMediaButton(audioManager, mediaButtonReceiver);

                        // The remote control client is created once and reused; its state,
                        // transport flags and metadata are refreshed for each track.
                        if(remoteControl==null){
                            Intent buttonintent=new Intent(Intent.ACTION_MEDIA_BUTTON);
                            buttonintent.setComponent(mediaButtonReceiver);
                            remoteControl=new RemoteControlWrapper(PendingIntent.getBroadcast(this,0,buttonintent,0));
                            RemoteControlHelper.registerClient(audioManager,remoteControl);
                        }
                        remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        remoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
                        updateMediaSession(audio);

                        // The ticker text is set only while AppFlags.enabled is false.
                        if(!AppFlags.enabled){
                            notification.tickerText = audio.c + " - " + audio.d;
                        } else {
                            notification.tickerText = null;
                        }

                        if(audio.f!=null){
                            String wa = queue.get(playPosition).f;

                            try {

                                Map<String,String> headers=new HashMap<String,String>();
                                headers.put("content-type","audio/mpeg");
                                headers.put("accept-ranges","bytes");
                                headers.put("content-length","32132132");
                                headers.put("status","206");

                                // A cached copy plays from the file that MusicCacheManager
                                // returns; otherwise f is parsed as the stream URI.
                                if(hasAudio){
                                    File audioFile=audioFileManager.getAudioFile(audio);
                                    mediaPlayer.setDataSource(context, Uri.fromFile(audioFile));
                                } else {
                                    mediaPlayer.setDataSource(context, Uri.parse(wa));
                                }

                                // Reset so that buffering updates are broadcast again for the new
                                // source.
                                bufferComplete=false;
                                final int mPendingTrackRequest=trackRequestId;
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        Utils.logInfo("Audio player prepared");
                                        if (mPendingTrackRequest==trackRequestId) {
                                            buffering=true;
                                            mp.start();
                                            playerPrepared=true;
                                            sendUpdateUi();
                                            requestAudioFocus();
                                        } else {
                                            // a newer track was requested meanwhile, drop this player
                                            mp.stop();
                                            final MediaPlayer player=mp;
                                            // The outdated player is released on a worker thread
                                            // and counted in pendingTasks, so a deferred quit
                                            // waits for the release.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pendingTasks++;
                                                    player.release();
                                                    Utils.logInfo("old MediaPlayer released");
                                                    pendingTasks--;
                                                    quitIfDone();
                                                }
                                            }).start();
                                        }
                                    }
                                });
                                // Returns at once; onPrepared starts playback later.
                                mediaPlayer.prepareAsync();
                                // Only entries without k get a cover lookup.
                                if (audio.k == null) {
                                    scheduleCoverFetch(audio);
                                }
                                if(audioStreamIds!=null){
                                    if(audioStreamIds.size()>0){
                                        scheduleStreamUpdate(audio);
                                    }
                                }

                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // No address yet: the usage dialog is shown once, and TrackMatchTask
                            // receives the entry and its index to search for a playable match.
                            showUsageDialog();
                            new TrackMatchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio, position);
                        }

                        // queuePosition moves only when a player exists; otherwise the old index
                        // stays.
                        queuePosition=playPosition;
                    }

                    Utils.logDebug("TRYING TO SCROBBLE");

                    // Each new track restarts the countdown at elapsed 0. Only entries whose e is
                    // above 30 get one, and it counts down half of e.
                    if(AccountCache.lastfmUser!=null&&scrobbleEnabled){
                        if(audio.e>30){
                            startScrobbleTimer((int)audio.e/2,0,audio);
                        }
                    }

                }
            }
        }
    }

    /**
     * The position extra goes straight to seekTo, which takes milliseconds. A missing extra seeks
     * to 0.
     */
    public void seekFromIntent(Intent mIntent){
        if(mediaPlayer!=null){
            int seekPosition=mIntent.getIntExtra("position", 0);
            mediaPlayer.seekTo(seekPosition);
        }
    }

    /**
     * Opens AudioWarningActivity from the application context in a new task, attaches the audio
     * when one is given, and then stops this service.
     */
    public void showWarningAndStop(Audio audio){
        Intent mIntent=new Intent(Lounge.appContext,AudioWarningActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(audio!=null){
            mIntent.putExtra("audio",(Parcelable) audio);
        }
        Lounge.appContext.startActivity(mIntent);
        this.stopSelf();
    }

    /**
     * forced comes from the NEXT action and always advances, wrapping from the last entry to 0.
     * Unforced calls come from completion: repeatMode 1 replays the same track, 2 advances with
     * wrap, and 0 advances but stops after the last entry.
     */
    public void playNext(boolean forced){
        Utils.logInfo("AudioPlaybackService: play next");
        if(queue!=null){
            if(forced){
                if(queuePosition!=queue.size()-1){
                    startTrack(queuePosition+1);
                } else {
                    startTrack(0);
                }
            } else {
                if(repeatMode==1){
                    // The replay reuses the prepared player instead of calling startTrack, so
                    // there is no new prepare, cover lookup or PREPAREUI broadcast. The stream
                    // update and the scrobble countdown are rescheduled by hand.
                    if(mediaPlayer!=null){
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        sendUpdateUi();

                        Audio audio=queue.get(queuePosition);
                        if(audioStreamIds!=null){
                            if(audioStreamIds.size()>0){
                                scheduleStreamUpdate(audio);
                            }
                        }

                        if(AccountCache.lastfmUser!=null&&scrobbleEnabled){
                            if(audio.e>30){
                                startScrobbleTimer((int)audio.e/2,0,audio);
                            }
                        }
                    }
                } else {
                    if(queuePosition!=queue.size()-1){
                        startTrack(queuePosition+1);
                    } else {
                        if(repeatMode==2){
                            //repeat queue
                            startTrack(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDone(){
        // Callback from AudioFocusHelper that marks focus as fully held again.
        audioFocus=AudioFocusState.Focused;
    }

    /**
     * Listeners get state 0 when buffering ends and 1 when it starts.
     */
    public void sendBufferState(int state){
        Intent mIntent=new Intent("com.quavoto.inhaler.music.broadcast");
        mIntent.putExtra("action","com.quavoto.inhaler.music.action.BUFFERSTATECHANGED");
        if(state==MediaPlayer.MEDIA_INFO_BUFFERING_END){
            buffering=true;
            mIntent.putExtra("state",0);
        } else if(state==MediaPlayer.MEDIA_INFO_BUFFERING_START){
            buffering=false;
            mIntent.putExtra("state",1);
        }
        sendBroadcast(mIntent);
    }

    /**
     * While playing, the audio extra is appended to queue, and also to shuffleBackup when
     * shuffled. Otherwise it becomes a one-item queue started at index 0.
     */
    void addItemFromIntent(Intent mIntent){
        if(mIntent!=null){
            Audio audio=mIntent.getParcelableExtra("audio");
            if(audio!=null){
                if(playbackActive&&queue!=null){
                    queue.add(audio);
                    if(shuffled&&shuffleBackup!=null){
                        shuffleBackup.add(audio);
                    }
                    sendUpdateUi();
                } else {
                    pendingQueue.clear();
                    pendingQueue.add(audio);
                    // handleNewQueue reads only the position extra, so a bare Intent carrying
                    // position 0 is enough.
                    Intent queueIntent=new Intent();
                    queueIntent.putExtra("position",0);
                    handleNewQueue(queueIntent);
                }
            }
        }
    }

    /**
     * Saves the choice under scrobble_state so that onCreate restores it. A running countdown
     * keeps ticking, but it sends nothing while scrobbling is disabled.
     */
    void setScrobbleEnabled(boolean state){
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putBoolean("scrobble_state",state);
        prefsEditor.commit();
        scrobbleEnabled=state;
    }

    /**
     * Builds the ongoing notification with a small and a big RemoteViews layout. Each button
     * targets this service through PendingIntent.getService, with an action that selects its
     * handler in onStartCommand. The distinct actions keep the PendingIntents apart even though
     * they all use request code 0.
     */
    public void createNotification(){
        int smallViewRes=R.layout.player_notification_normal_white;
        int bigViewRes=R.layout.player_notification_big_white;

        PendingIntent nextPendingIntent, playpausePendingIntent, closePendingIntent, prevPendingIntent;

        Intent pPlayPause=new Intent(context,AudioPlaybackService.class);
        pPlayPause.setAction("com.quavoto.inhaler.music.action.PLAY_PAUSE");
        playpausePendingIntent=PendingIntent.getService(context, 0, pPlayPause, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pNext=new Intent(context,AudioPlaybackService.class);
        pNext.setAction("com.quavoto.inhaler.music.action.NEXT");
        nextPendingIntent=PendingIntent.getService(context, 0, pNext, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pClose=new Intent(context,AudioPlaybackService.class);
        pClose.setAction("com.quavoto.inhaler.music.action.FORCEQUIT");
        closePendingIntent=PendingIntent.getService(context,0,pClose,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pPrev=new Intent(context,AudioPlaybackService.class);
        pPrev.setAction("com.quavoto.inhaler.music.action.PREVIOUS");
        prevPendingIntent=PendingIntent.getService(context,0,pPrev,PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 21, the non-white layouts are used only when invertPlayerColor is set; below
        // API 21, only when it is not.
        if(Build.VERSION.SDK_INT>=21){
            if(AppPreferences.invertPlayerColor){
                smallViewRes=R.layout.player_notification_normal;
                bigViewRes=R.layout.player_notification_big;
            }
        } else {
            if(!AppPreferences.invertPlayerColor){
                smallViewRes=R.layout.player_notification_normal;
                bigViewRes=R.layout.player_notification_big;
            }
        }

        smallNotificationViews=new RemoteViews(context.getPackageName(), smallViewRes);
        // Only the big layout has a close button, and it is wired to FORCEQUIT.
        smallNotificationViews.setOnClickPendingIntent(R.id.play, playpausePendingIntent);
        smallNotificationViews.setOnClickPendingIntent(R.id.next, nextPendingIntent);
        smallNotificationViews.setOnClickPendingIntent(R.id.prev, prevPendingIntent);

        bigNotificationViews=new RemoteViews(context.getPackageName(), bigViewRes);
        bigNotificationViews.setOnClickPendingIntent(R.id.play, playpausePendingIntent);
        bigNotificationViews.setOnClickPendingIntent(R.id.next, nextPendingIntent);
        bigNotificationViews.setOnClickPendingIntent(R.id.close, closePendingIntent);
        bigNotificationViews.setOnClickPendingIntent(R.id.prev, prevPendingIntent);

        NotificationCompat.Builder itemBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_hardware_headphones);
        itemBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notification = itemBuilder.build();
        notification.contentView=smallNotificationViews;

        Intent pOpen=new Intent(context,AudioPlaybackService.class);
        pOpen.setAction("com.quavoto.inhaler.music.action.ACTION_OPEN_PLAYER");
        PendingIntent openPendingIntent=PendingIntent.getService(context,0,pOpen,PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the notification sends ACTION_OPEN_PLAYER to this service, which opens the
        // player screen.
        notification.contentIntent=openPendingIntent;

        // bigContentView exists from API 16.
        if(Build.VERSION.SDK_INT>15){
            notification.bigContentView = bigNotificationViews;
        }

        // Ongoing and no-clear, so the user cannot swipe the notification away while it is in the
        // foreground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

    }

    /**
     * Broadcasts the percentage and the current position only while AppFlags.enabled is true.
     * After the first 100 it stays silent until startTrack resets bufferComplete.
     */
    public void sendBufferUpdate(int percentage){
        if(AppFlags.enabled){
            if(!bufferComplete){
                Intent mIntent=new Intent("com.quavoto.inhaler.music.broadcast");
                mIntent.putExtra("action","com.quavoto.inhaler.music.broadcast.buffupdateui");
                mIntent.putExtra("percentage",percentage);
                if(mediaPlayer!=null){
                    mIntent.putExtra("position",mediaPlayer.getCurrentPosition());
                }
                sendBroadcast(mIntent);
                if(percentage==100){
                    bufferComplete=true;
                }
            }
        }
    }

    /**
     * Handles only cached albums; an intent without the cached flag does nothing. It reads
     * audio_id and audio_owner_id pairs from the album's cache table and keeps those that
     * AudioDatabase still holds. These are then appended, or started as a new queue, in the same
     * way as addItemFromIntent.
     */
    void addMultipleItems(Intent mIntent){
        if(mIntent!=null){
            Album album = mIntent.getParcelableExtra("album");
            if(mIntent.getBooleanExtra("cached",false)){
                if(album!=null){
                    ArrayList<Audio> audios=new ArrayList<Audio>();
                    AlbumCacheDbHelper albumCacheDbHelper = new AlbumCacheDbHelper(context,album);
                    AudioDatabase audioDatabase = new AudioDatabase(context);

                    SQLiteDatabase db = albumCacheDbHelper.getWritableDatabase();
                    albumCacheDbHelper.initTables(db);
                    audioDatabase.createTable(audioDatabase.getWritableDatabase());

                    Cursor cursor = db.query(albumCacheDbHelper.getCacheTableName(),null,null,null,null,null,null);
                    if(cursor.moveToFirst()){
                        int aidColumn = cursor.getColumnIndex("audio_id");
                        int oidColumn = cursor.getColumnIndex("audio_owner_id");

                        do{
                            // A row whose lookup throws is skipped, so one bad entry does not drop
                            // the rest.
                            try {
                                long aid = cursor.getLong(aidColumn);
                                long oid = cursor.getLong(oidColumn);
                                if(audioDatabase.hasAudio(aid,oid)){
                                    audios.add(audioDatabase.getAudio(aid,oid));
                                }
                            } catch(Exception e){

                            }
                        } while(cursor.moveToNext());
                    }
                    cursor.close();
                    audioDatabase.close();
                    albumCacheDbHelper.close();
                    if(playbackActive&&queue!=null){
                        queue.addAll(audios);
                        if(shuffled&&shuffleBackup!=null){
                            shuffleBackup.addAll(audios);
                        }
                        sendUpdateUi();
                    } else {
                        Intent queueIntent=new Intent();
                        queueIntent.putExtra("position",0);
                        pendingQueue.clear();
                        pendingQueue.addAll(audios);
                        handleNewQueue(queueIntent);
                    }
                }
            }
        }
    }

    /**
     * Uses FLAG_ACTIVITY_NEW_TASK because the activity is started from a service, which has no
     * task of its own.
     */
    public void showUsageDialog(){
        if(!introShown){
            introShown=true;
            Intent mIntent=new Intent(Intent.ACTION_MAIN);
            mIntent.setClass(this,ServiceDialog.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.putExtra("type","music_base_usage");
            startActivity(mIntent);
        }
    }

    /**
     * Removes the entry at position, and an empty queue then quits playback. Removing an entry
     * before the current one shifts queuePosition down. Removing the current one starts whatever
     * slides into its index, or index 0 if it was last. For example, with five entries and entry 4
     * current, removing 4 leaves four entries and restarts at 0.
     */
    void removeItemFromIntent(Intent mIntent){
        if(mIntent!=null){
            int removePosition=mIntent.getIntExtra("position",-1);
            if(removePosition>=0&&queue!=null){
                Audio audio = queue.get(removePosition);
                queue.remove(removePosition);
                // In shuffleBackup the entry is matched by b and a, because its index there
                // differs.
                if(shuffled){
                    for(int n=0;n<shuffleBackup.size();n++){
                        Audio audio1 = shuffleBackup.get(n);
                        if(audio1.b==audio.b&&audio1.a==audio.a){
                            shuffleBackup.remove(audio1);
                            break;
                        }
                    }
                }
                if(queue.size()==0){
                    quitPlayback();
                } else {
                    if(removePosition<queuePosition){
                        queuePosition--;
                        sendUpdateUi();
                    } else {
                        if(removePosition==queuePosition){
                            if(removePosition==queue.size()){
                                startTrack(0);
                            } else {
                                startTrack(queuePosition);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shuffles queue in place, or restores shuffleBackup. It then finds the current entry's a in
     * the new order, so playback continues without a jump; with duplicate a values the first match
     * wins. Finally it saves the flag and broadcasts REQUESTQUEUE so the UI reloads the list.
     */
    public void toggleShuffle(){
        if(queue!=null&&queue.size()>0){
            long mAudioId=queue.get(queuePosition).a;
            if(!shuffled){
                shuffleBackup.clear();
                shuffleBackup.addAll(queue);
                Collections.shuffle(queue);
                shuffled=true;
            } else {
                queue.clear();
                queue.addAll(shuffleBackup);
                shuffled=false;
            }
            for(int n=0;n<queue.size();n++){
                if(queue.get(n).a==mAudioId){
                    queuePosition=n;
                    break;
                }
            }
            prefsEditor.putBoolean("shuffle",shuffled);
            prefsEditor.commit();

            requestQueue();
        }
    }

    void moveQueueItem(Intent mIntent){
        if(mIntent!=null){
            // For example, with entry 3 current, moving 1 to 5 shifts current to 2, moving 5 to 1
            // shifts it to 4, and moving 1 to 3 shifts it to 2.
            int initPosition=mIntent.getIntExtra("init_position",0);
            int newPosition=mIntent.getIntExtra("new_position",0);
            Utils.logDebug(String.valueOf(initPosition) + " " + String.valueOf(newPosition));
            // keep the current track index pointing at the same track
            if(queuePosition==initPosition){
                queuePosition=newPosition;
            } else if(initPosition<queuePosition&&newPosition>queuePosition){
                queuePosition--;
            } else if(initPosition>queuePosition&&newPosition<=queuePosition){
                queuePosition++;
            } else if(initPosition<queuePosition&&newPosition==queuePosition){
                queuePosition--;
            }
            if(queue!=null){
                Utils.logDebug(String.valueOf(initPosition) + " " + String.valueOf(newPosition));
                // Remove, then insert, so newPosition is the final index of the moved entry.
                Audio audio = queue.get(initPosition);
                queue.remove(initPosition);
                queue.add(newPosition,audio);
            }
            sendUpdateUi();
        }
    }

    public void toggleRepeat(){
        switch(repeatMode){
            //repeatOff
            case 0: repeatMode=1;
                break;
            //repeatOne
            case 1: repeatMode=2;
                break;
            //repeatAll
            case 2: repeatMode=0;
                break;
            // An unexpected stored value is left as it is and saved again.
            default:
                break;
        }
        sendUpdateUi();
        prefsEditor.putInt("repeat",repeatMode);
        prefsEditor.commit();
    }

    void changeAudioAddState(Intent mIntent){
        if(queue!=null){
            // Missing extras read as 0.
            Long aid=mIntent.getLongExtra("aid",0);
            Long newAid=mIntent.getLongExtra("new_aid",0);

            boolean bufferingType=mIntent.getBooleanExtra("state",false);
            Audio audio;
            for(int n=0;n<queue.size();n++){
                audio=queue.get(n);
                if(audio.a==aid){
                    // When true, the matching entry takes the user id as b and new_aid as a.
                    // Otherwise the matching entry is removed through removeItemFromIntent.
                    if(bufferingType){
                        audio.b=AccountCache.userId;
                        audio.a=newAid;
                    } else {
                        Intent queueIntent=new Intent();
                        queueIntent.putExtra("position",n);

                        removeItemFromIntent(queueIntent);
                        // After the removal, REQUESTQUEUE is broadcast so listeners reload the
                        // list.
                        requestQueue();
                    }
                    break;
                }
            }
        }
    }

    /**
     * A lighter form of sendUpdateUi that carries only play state, buffering, position and
     * duration. The broadcast goes out only while AppFlags.retryCount is above 0; the notification
     * update does not depend on that.
     */
    public void sendPlayPauseUpdate(){
        Audio audio=null;
        if(queue!=null){
            if(queuePosition<queue.size()){
                audio=queue.get(queuePosition);
            }
        }
        if(AppFlags.retryCount>0){
            if(mediaPlayer!=null){
                Intent mIntent=new Intent("com.quavoto.inhaler.music.broadcast");
                mIntent.putExtra("action","com.quavoto.inhaler.music.broadcast.playpauseui");
                mIntent.putExtra("playerIsPlaying",mediaPlayer.isPlaying());
                mIntent.putExtra("buffIsPlaying",buffering);
                mIntent.putExtra("position",mediaPlayer.getCurrentPosition());
                mIntent.putExtra("duration",mediaPlayer.getDuration());
                sendBroadcast(mIntent);
            }
        }

        try {
            if(mediaPlayer!= null && audio != null&&playbackActive){
                updateNotification(audio,mediaPlayer.isPlaying());
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Full state for listeners: the audio, its queue index, position and duration, shuffle,
     * repeat, buffer percentage and play state. Exceptions while reading the player are logged
     * rather than thrown, so callers keep going.
     */
    public void sendUpdateUi(){
        Audio audio=null;

        if(queue!=null&&queuePosition<queue.size()){
            audio=queue.get(queuePosition);
        }

        if(AppFlags.retryCount>0){
            try {
                if(mediaPlayer!=null&&audio!=null){
                    Intent mIntent=new Intent("com.quavoto.inhaler.music.broadcast");
                    mIntent.putExtra("action","com.quavoto.inhaler.music.broadcast.updateui");
                    mIntent.putExtra("audio",(Parcelable) audio);
                    mIntent.putExtra("duration",mediaPlayer.getDuration());
                    mIntent.putExtra("position",mediaPlayer.getCurrentPosition());
                    mIntent.putExtra("queue_position",queuePosition);
                    mIntent.putExtra("buffIsPlaying",buffering);
                    mIntent.putExtra("shuffled",shuffled);
                    mIntent.putExtra("repeat",repeatMode);
                    mIntent.putExtra("bufpos",bufferPosition);
                    mIntent.putExtra("playerIsPlaying",mediaPlayer.isPlaying());
                    sendBroadcast(mIntent);
                }
            } catch (Exception e){
                Utils.logDebug("AudioPlaybackService: can not send broadcast. Action = sendBroadcastUpdateUI");
            }
        }

        try {
            if(mediaPlayer!= null && audio != null&&playbackActive){
                updateNotification(audio,mediaPlayer.isPlaying());
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Carries only the shuffle flag and the current index, not the entries; queue itself is a
     * public static list.
     */
    public void requestQueue(){
        if(queue!=null){
            Intent mIntent=new Intent("com.quavoto.inhaler.music.broadcast");
            mIntent.putExtra("action", "com.quavoto.inhaler.music.action.REQUESTQUEUE");
            mIntent.putExtra("shuffled", shuffled);
            mIntent.putExtra("queue_position", queuePosition);
            sendBroadcast(mIntent);
        }
    }

    /**
     * Always ends with a new player from createMediaPlayer, even when none existed before.
     */
    void resetPlayer(){
        if(mediaPlayer!=null){
            try {
                mediaPlayer.stop();

                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnCompletionListener(null);
            } catch (IllegalStateException e) {
                Utils.logDebug("IllegalState: " + e.getMessage());
            }
            // Released even when not prepared: with its listeners cleared, no late onPrepared
            // would release it.
            mediaPlayer.release();
            Utils.logInfo("old MediaPlayer released manually");
        }
        createMediaPlayer();
    }

    /**
     * Starts a cover lookup at once for the current entry when k is null and no delayed lookup is
     * waiting in coverTimer. Setting k to "default" first marks the lookup as started. An
     * out-of-range queuePosition is caught.
     */
    public void fetchCoverIfMissing(){
        try {
            if (queue != null) {
                Audio audio = queue.get(queuePosition);
                if (audio != null) {
                    if (audio.k == null) {
                        if (coverTimer == null) {
                            Utils.logDebug("Getting cover");
                            audio.k = "default";
                            new CoverArtTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio);
                        }
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Steps back one entry, wrapping from 0 to the last. With an empty queue this becomes
     * startTrack(-1), which plays nothing.
     */
    public void playPrevious(){
        Utils.logInfo("AudioPlaybackService: play prev");
        if(queuePosition!=0){
            startTrack(queuePosition-1);
        } else {
            if(queue!=null){
                startTrack(queue.size()-1);
            }
        }
    }

    /**
     * Pauses only when the player is playing and buffering is true. In every other state,
     * including while buffering, it calls startPlayback.
     */
    public void togglePlayPause(){
        Utils.logInfo("AudioPlaybackService: play/pause");
        try {
            if(mediaPlayer!=null){
                if(mediaPlayer.isPlaying()&&buffering){
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Pauses, arms the three-minute quit timer through maybeStartQuitTimer, and updates the UI and
     * the remote control state. It also stops the scrobble countdown while keeping its counters.
     * Exceptions are logged, so callers such as the call listener and focus loss are not
     * interrupted.
     */
    public void pausePlayback(){
        try {
            if(mediaPlayer!=null){
                mediaPlayer.pause();
            }
            maybeStartQuitTimer();
            sendPlayPauseUpdate();
            if(remoteControl!=null){
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            stopScrobbleTimer();
        } catch (Exception e){
            Utils.logDebug("AudioPlaybackService: " + e.getMessage());
        }
    }

    /**
     * Undoes a pause: cancels the quit timer, asks for focus, clears any deferred quit, and
     * resumes the scrobble countdown from the saved remainingSeconds and elapsedSeconds.
     */
    public void startPlayback(){
        cancelQuitTimer();
        requestAudioFocus();
        playbackActive=true;
        stopWhenIdle=false;
        if(mediaPlayer!=null){
            mediaPlayer.start();
        }
        sendPlayPauseUpdate();
        if(remoteControl!=null){
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        if(AccountCache.lastfmUser!=null&&scrobbleEnabled){
            if(queue!=null){
                startScrobbleTimer(remainingSeconds,elapsedSeconds,queue.get(queuePosition));
            }
        }
    }

    /**
     * Tells listeners to close first, then shuts down the player.
     */
    public void forceQuit(){
        sendForceQuitBroadcast();
        quitPlayback();
    }

    /**
     * Tells listeners on the music broadcast to close, then opens MainFragmentActivity with
     * fragment extra 27 in a new task.
     */
    public void openPlayer(){
        sendForceQuitBroadcast();
        Intent mIntent=new Intent(context,MainFragmentActivity.class);
        mIntent.putExtra("fragment",27);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
    }

    /**
     * Arms the quit timer only when playback is active but paused and AppFlags.pendingCount is 0.
     * IllegalStateException from isPlaying is caught.
     */
    void maybeStartQuitTimer(){
        if(mediaPlayer!=null){
            try {
                if (!mediaPlayer.isPlaying() && playbackActive&&AppFlags.pendingCount==0) {
                    startQuitTimer();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every background job calls this after decrementing pendingTasks; after a deferred quit, the
     * last job to finish stops the service.
     */
    public void quitIfDone(){
        if(stopWhenIdle){
            if(pendingTasks<=0){
                Utils.logDebug("AudioPlaybackService: quited by dark force");
                this.stopSelf();
            }
        }
    }

    /**
     * Counts itself in pendingTasks from onPreExecute to onPostExecute, both of which run on the
     * main thread. In the background it passes b and a joined by an underscore, such as "5_7" for
     * b = 5 and a = 7, together with audioStreamIds to vkApi.a. Errors are only logged.
     */
    class StreamSettingsTask extends AsyncTask {
        Audio audio;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pendingTasks++;
        }

        protected Void updateStreamIds(Object ... params){
            audio = (Audio) params[0];

            try {
                vkApi.a(String.valueOf(audio.b) + "_" + String.valueOf(audio.a), audioStreamIds);
            } catch(Exception e){
                Utils.logDebug("Can't get user data. " + e.getMessage());
            }

            return null;
        }

        @Override
        protected Void doInBackground(Object[] params) {
            return updateStreamIds(params);
        }

        protected void finishStreamUpdate(Void result){
            super.onPostExecute(result);
            pendingTasks--;
            quitIfDone();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishStreamUpdate((Void)result);
        }
    }

    /**
     * Sends d, c, the last.fm user caption and e to lastfmClient.updateNowPlaying in the
     * background. Like the other tasks, it is counted in pendingTasks until onPostExecute.
     */
    class NowPlayingTask extends AsyncTask {
        Audio audio;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pendingTasks++;
        }

        protected Void postNowPlaying(Object ... params){
            audio = (Audio) params[0];
            try {
                lastfmClient.updateNowPlaying(audio.d, audio.c, AccountCache.lastfmUser.getCaption(), (int)audio.e);
            } catch(Exception e){
                Utils.logDebug("Can't set now playing. " + e.getMessage());
            }
            return null;
        }

        @Override
        protected Void doInBackground(Object[] params) {
            return postNowPlaying(params);
        }

        protected void finishNowPlaying(Void result){
            super.onPostExecute(result);
            pendingTasks--;
            quitIfDone();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishNowPlaying((Void)result);
        }
    }

    /**
     * Sends d, c and the last.fm user caption to lastfmClient.scrobble in the background. Errors
     * are only logged.
     */
    class ScrobbleTask extends AsyncTask {
        Audio audio;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pendingTasks++;
        }

        protected Void postScrobble(Object ... params){
            audio = (Audio) params[0];
            try {
                lastfmClient.scrobble(audio.d, audio.c, AccountCache.lastfmUser.getCaption());
            } catch(Exception e){
                Utils.logDebug("Can't scrobble. " + e.getMessage());
            }
            return null;
        }

        @Override
        protected Void doInBackground(Object[] params) {
            return postScrobble(params);
        }

        protected void finishScrobble(Void result){
            super.onPostExecute(result);
            pendingTasks--;
            quitIfDone();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishScrobble((Void)result);
        }
    }

    /**
     * Searches through vkApi.a with the entry's c and d, cleaned by stripVersionSuffixes. Back on
     * the main thread it picks a result in three passes of decreasing strictness and, on a hit,
     * fills the entry in through updateQueueItem, which starts it again.
     */
    class TrackMatchTask extends AsyncTask{

        ArrayList<Audio> matches;
        Audio audio;
        long audioId;
        String searchKey;
        int position;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pendingTasks++;
        }

        protected Void matchTrack(Object... params){

            audio = (Audio) params[0];
            position = (Integer) params[1];
            audioId = audio.a;

            searchKey = stripVersionSuffixes(audio.c + " " + audio.d);

            try {
                matches = vkApi.a(searchKey, "0", false, false, Long.valueOf(300L), Long.valueOf(0L));
            } catch(Exception e){
                Utils.logDebug("Can't get user data. " + e.getMessage());
            }

            return null;
        }

        @Override
        protected Void doInBackground(Object[] params) {
            return matchTrack(params);
        }

        protected void finishMatch(Void result){
            super.onPostExecute(result);
            boolean found = false;
            if(matches!=null){
                // Both sides go through simplifyString, so differences in punctuation and spacing
                // do not matter.
                String af = simplifyString(searchKey);
                for(int n=0; n<matches.size(); n++){
                    Audio trackMatch = matches.get(n);
                    String af2 = simplifyString(trackMatch.c+" "+trackMatch.d);
                    // The e values must differ by at most 4 either way; for e = 200 the results
                    // with e from 196 to 204 pass.
                    long timeDiff = trackMatch.e - audio.e;

                    //exact match with similar duration
                    if(af.equals(af2)&&(timeDiff > -5) && (timeDiff < 5)){
                        updateQueueItem(position,trackMatch);
                        found = true;
                        break;
                    }
                }
                if(!found){
                    // Second pass: the result's name may contain the key plus extra words, still
                    // within the same e window.
                    for(int n = 0; n<matches.size(); n++){
                        Audio trackMatch = matches.get(n);
                        String af2 = simplifyString(trackMatch.c+" "+trackMatch.d);
                        long timeDiff = trackMatch.e - audio.e;

                        //match track contains search key
                        if(af2.contains(af)&&(timeDiff > -5) && (timeDiff < 5)){
                            updateQueueItem(position,trackMatch);
                            found = true;
                            break;
                        }
                    }
                }
                if(!found){
                    // Last pass: the exact name with any e.
                    for(int n=0; n<matches.size(); n++){
                        Audio trackMatch = matches.get(n);
                        String trackName = trackMatch.c+" "+trackMatch.d;

                        Utils.logDebug(searchKey.toLowerCase());
                        Utils.logDebug(trackName.toLowerCase());
                        //exact match with any duration
                        if(af.equals(simplifyString(trackName))){
                            updateQueueItem(position,trackMatch);
                            found = true;
                            break;
                        }
                    }
                }
            }
            // With no match and AppFlags.enabled false, playback moves on to the next index; with
            // the flag set, a toast is shown and nothing new plays.
            if(!found){
                if(!AppFlags.enabled){
                    startTrack(position+1);
                } else {
                    Toast.makeText(context,context.getString(R.string.track_not_found),Toast.LENGTH_SHORT).show();
                }
            }
            // Counted down only here, after updateQueueItem may already have started the matched
            // track.
            pendingTasks--;
            quitIfDone();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishMatch((Void)result);
        }
    }

    /**
     * Finds cover addresses for an entry. It first checks the arts table by simplified d and c,
     * then asks last.fm when that row lacks the size chosen by cover_quality and album art display
     * is on. The result reaches setTrackCover through publishProgress and is stored in arts when a
     * small cover was found. Finally the notification is refreshed if the entry is still current.
     */
    class CoverArtTask extends AsyncTask {

        Track track;
        Audio audio;
        long audioId;
        String quality;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pendingTasks++;
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
            // cover_quality "1", "2" or "3" picks the best, medium or low size, and a missing
            // preference means "1".
            quality = prefs.getString("cover_quality", "1");
        }
        protected Void loadCover(Object ... params){
            boolean updated = false;
            audio = (Audio) params[0];
            audioId = audio.a;

            String cover_small = "default";
            String cover_best = null;
            String cover_medium = null;
            String cover_low = null;

            SQLiteDatabase db=null;
            Cursor cursor = null;
            try {
                String sqlOrderQuery = "select * from arts where title=? and artist=?";
                db = coverDbHelper.getWritableDatabase();
                coverDbHelper.createTables(db);

                cursor = db.rawQuery(sqlOrderQuery, new String[]{simplifyString(audio.d), simplifyString(audio.c)});
                if(cursor.getCount()>0){
                    track = new Track();
                    track.album = new Album();
                    if(cursor.moveToFirst()){
                        int colCoverBest = cursor.getColumnIndex("cover_best");
                        int colCoverMedium = cursor.getColumnIndex("cover_medium");
                        int colCoverLow = cursor.getColumnIndex("cover_low");
                        int colCoverSmall = cursor.getColumnIndex("cover_small");
                        try {
                            track.album.imageExtraLarge = cursor.getString(colCoverBest);
                            track.album.imageLarge = cursor.getString(colCoverMedium);
                            track.album.imageMedium = cursor.getString(colCoverLow);
                            track.album.imageSmall = cursor.getString(colCoverSmall);
                        } catch (Exception e){

                        }
                    }
                    // A cached row counts only when it has the size for the chosen quality;
                    // otherwise last.fm is asked even though a row exists.
                    if(quality.equals("1")&&track.album.imageExtraLarge != null){
                        updated = true;
                    }

                    if(quality.equals("2")&&track.album.imageLarge != null){
                        updated = true;
                    }

                    if(quality.equals("3")&&track.album.imageMedium != null){
                        updated = true;
                    }

                } else {
                    updated = false;
                }
            } catch(Exception e){

            }
            if(!updated&&AppPreferences.displayAlbumArts){
                LastfmClient client=new LastfmClient(AppConfig.appKey,context,null);

                try {
                    track=client.getTrack(audio.d,audio.c,null);
                } catch (Exception e) {
                    Utils.logDebug("Can't get track data. " + e.getMessage());
                }
            }
            // Missing sizes are filled from the next smaller one. For example, if only imageMedium is
            // "x", then best, medium, low and small all become "x". The small cover prefers
            // imageMedium over imageSmall.
            try {
                if(track!=null&&track.album!=null){
                    if(track.album.imageExtraLarge!=null){
                        cover_best = track.album.imageExtraLarge;
                    }
                    if(track.album.imageLarge!=null){
                        cover_medium = track.album.imageLarge;
                        if(track.album.imageExtraLarge == null){
                            cover_best = track.album.imageLarge;
                        }
                    }

                    if(track.album.imageMedium!=null){
                        cover_low = track.album.imageMedium;
                        if(track.album.imageLarge == null && track.album.imageExtraLarge == null){
                            cover_best = track.album.imageMedium;
                            cover_medium = track.album.imageMedium;
                        }
                    }
                    if(track.album.imageMedium!=null){
                        cover_small = track.album.imageMedium;
                    } else {
                        if(track.album.imageSmall!=null){
                            cover_small = track.album.imageSmall;
                        }
                    }

                }
                // If the chosen size is still missing, the full cover stays "default".
                String cover = "default";
                if(quality.equals("1")&&cover_best != null){
                    cover = cover_best;
                } else if(quality.equals("2")&&cover_medium != null){
                    cover = cover_medium;
                } else if(quality.equals("3")&&cover_low != null){
                    cover = cover_low;
                }

                // publishProgress hands both addresses to onProgressUpdate on the main thread,
                // where setTrackCover stores them in the queue.
                publishProgress(new String[]{cover,cover_small});
                if(cover_best!=null||cover_medium!=null||cover_low!=null){
                    if(cover_small!="default"){
                        ContentValues cv = new ContentValues();

                        cv.put("title", simplifyString(audio.d));
                        cv.put("artist", simplifyString(audio.c));
                        cv.put("cover_best", cover_best);
                        cv.put("cover_medium", cover_medium);
                        cv.put("cover_low", cover_low);
                        cv.put("cover_small", cover_small);

                        // db is still null when getWritableDatabase threw before the table query
                        // ran.
                        if(db == null){
                            db = coverDbHelper.getWritableDatabase();
                        }
                        db.insert("arts",null,cv);
                    }
                }
            } catch(Exception e){
                Utils.logDebug("errorUpdating");
            }
            if(cursor != null){
                cursor.close();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Object ... params) {
            return loadCover(params);
        }

        protected void finishCoverLoad(Void result){
            super.onPostExecute(result);
            Audio audio;
            if (queue != null) {
                try {
                    audio = queue.get(queuePosition);
                    // The notification is refreshed only if the user has not moved to another
                    // track in the meantime.
                    if(audioId==audio.a&&mediaPlayer!= null && audio != null&&playbackActive){
                        updateNotification(audio, mediaPlayer.isPlaying());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pendingTasks--;
            quitIfDone();
        }

        protected void publishCover(String ... progress){
            setTrackCover(audioId, progress[0], progress[1]);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishCoverLoad((Void)result);
        }

        @Override
        protected void onProgressUpdate(Object[] ws){
            publishCover((String[]) ws);
        }
    }

    /**
     * Only the ringing state pauses; the end of a call does not resume playback.
     */
    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    pausePlayback();
                    Utils.logInfo("AudioPlaybackService: incoming call");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parses the comma-separated audio_stream_list1 preference into a fresh list and skips entries
     * that are not numbers; for example "12,x,34" gives [12, 34]. A missing preference leaves the
     * list empty.
     */
    private void loadStreamIds(){
        audioStreamIds=new ArrayList<Long>();
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        String audioListString=prefs.getString("audio_stream_list1", null);
        if(audioListString!=null){
            List<String> audioArrayList=Arrays.asList(audioListString.split(","));
            if(audioArrayList!=null){
                for(int n=0;n<audioArrayList.size();n++){
                    try {
                        audioStreamIds.add(Long.parseLong(audioArrayList.get(n)));
                    } catch (Exception e){

                    }
                }
            }
        }
    }
}
