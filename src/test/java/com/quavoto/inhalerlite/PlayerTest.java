/*
 * Drives the audio playback service and the player screen under Robolectric. Each test signs in,
 * taps a track in my music or a quick-play entry in the right drawer, then runs
 * AudioPlaybackService directly and hands it, through deliver, the intents the app started since.
 * The helpers chain in order: play starts the service and stores the music screen in the static
 * field playing, then queueShown or Screens.next opens the player screen from it, and deliver must
 * follow each user action because started services are only recorded, not run. Tests share static
 * state such as AudioPlaybackService.queue and pendingQueue, which the tests read directly, and
 * AccountCache and AppFlags, which signedIn resets. Reflection reads private fields: the service's
 * mediaPlayer and the drag-sort list's drop and remove listeners.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** H4, H5, H7: background playback and the player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Runs before every test so each one starts signed in as account 1 with no cached tracks and
     * no last.fm user left by the test before.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AccountCache.audios.clear();
        AccountCache.lastfmUser = null;
        AppFlags.enabled = false;  // no player screen is shown yet: an earlier test's finished one never stopped
        // Every media source reports a 60000 ms duration and a 0 ms preparation delay, so
        // playerPrepared turns true without advancing the clock; the repeat test counts on the 60
        // s length and the slow-stream test swaps in its own provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Taps a track in my music and runs the playback service as the tap starts it; the player intent is left for next(). */
    static AudioPlaybackService play(String title) throws Exception {
        MusicMainFragment music = MusicTest.myMusic();
        ListView list = music.audiosFragment.listView;
        // Clicks the row MusicTest.row finds for the title; the click itself only records the
        // service start, which the next line carries out.
        list.performItemClick(null, MusicTest.row(list, title), 0);
        AudioPlaybackService service = MusicTest.runService(AudioPlaybackService.class);
        // Waiting for preparation lets callers assert on playback and skip without racing the
        // player.
        Screens.waitFor(() -> service.playerPrepared);
        // Remembers the activity that hosts my music, since the player screen is the next activity
        // it started and Screens.next(playing) fetches it.
        playing = music.getActivity();
        return service;
    }

    /**
     * Written by play and read by queueShown and the tests; being static, it keeps the last test's
     * activity until play runs again.
     */
    static Activity playing;

    /** Hands the service each intent the program sent it since. */
    static void deliver(AudioPlaybackService service) {
        // Idling the main looper first lets broadcast receivers run, so the service intents they
        // start are recorded before the queue is drained.
        ShadowLooper.idleMainLooper();
        Intent sent;
        // Drains the recorded starts one by one; intents for any other service are taken off the
        // queue and dropped, and every delivered intent carries flags 0 and startId 1.
        while ((sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (sent.getComponent().getClassName().equals(AudioPlaybackService.class.getName()))
                service.onStartCommand(sent, 0, 1);
    }

    static String current(AudioPlaybackService service) {
        // Reads field d of the queue entry at the service's current position, which is what the
        // tests compare against track titles.
        return AudioPlaybackService.queue.get(service.queuePosition).d;
    }

    @Test
    public void playbackFollowsTheNotificationMediaButtonsAndUnplugging() throws Exception {
        AudioPlaybackService service = play("Paper Boats");
        // The foreground notification posted for the first track must name it in its ticker text.
        Notification shown = Shadows.shadowOf(service).getLastForegroundNotification();
        assertTrue(String.valueOf(shown.tickerText), String.valueOf(shown.tickerText).contains("Paper Boats"));

        // A key-down for the next-track media key, as a headset or the notification would send.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // setPackage limits the broadcast to the app's own receivers; deliver then runs whatever
        // service intent they start.
        RuntimeEnvironment.getApplication().sendBroadcast(button.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        deliver(service);
        Screens.waitFor(() -> service.playerPrepared);
        // With the queue Voltage, Small Weather, Paper Boats, Harbour Lights, a skip from Paper
        // Boats lands on Harbour Lights.
        assertEquals("Harbour Lights", current(service));

        // Becoming noisy is the broadcast sent when audio output is unplugged; playback must
        // pause.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        deliver(service);
        assertFalse(isPlaying(service));
    }

    @Test
    public void playbackPausesWhenFocusIsLostAndWhenACallRings() throws Exception {
        AudioPlaybackService service = play("Harbour Lights");
        android.content.Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Takes the listener from the last focus request the service made and reports a permanent
        // loss, which must pause playback.
        Shadows.shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(isPlaying(service));

        // The play key must resume after the focus loss.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        deliver(service);
        assertTrue(isPlaying(service));

        // The phone-state broadcast is sent and handled before the ringing state is set, so
        // anything the app does on it has run by the time the call state changes.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "5550100");
        ShadowLooper.idleMainLooper();
        assertFalse(isPlaying(service));
    }

    /** Opens the player that the tap in my music asked for and waits for its queue of the four tracks. */
    static MusicPlayerFragment2 queueShown(AudioPlaybackService service) throws Exception {
        // The tap in my music started the player activity; opening it and delivering lets the
        // service answer what the screen asks of it.
        final Activity player = Screens.next(playing);
        deliver(service);
        final MusicPlayerFragment2 screen = (MusicPlayerFragment2) ((MainFragmentActivity) player).currentFragment;
        // Four rows means the whole queue has reached the screen's list.
        Screens.waitFor(() -> screen.queueListView.getCount() == 4);
        return screen;
    }

    @Test
    public void playerQueueMovesRemovesAndPicksTracks() throws Exception {
        AudioPlaybackService service = play("Small Weather");
        final MusicPlayerFragment2 screen = queueShown(service);
        // The queue starts as Voltage, Small Weather, Paper Boats, Harbour Lights, with Small
        // Weather at position 1.
        assertEquals("Voltage", AudioPlaybackService.queue.get(0).d);

        // The drop listener is private inside DragSortListView, so reflection calls the one the
        // screen installed, as a finished drag would.
        java.lang.reflect.Field drop = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((com.mobeta.android.dslv.DragSortListView.DropListener) drop.get(screen.queueListView)).drop(0, 3);
        deliver(service);
        // After moving row 0 to row 3 the queue is Small Weather, Paper Boats, Harbour Lights,
        // Voltage; the playing track keeps playing at its new position 0.
        assertEquals("Small Weather", current(service));
        assertEquals("Voltage", AudioPlaybackService.queue.get(3).d);

        // Removing the playing row 0 leaves Paper Boats, Harbour Lights, Voltage, and the track
        // that slides into position 0 becomes current.
        screen.queueListView.removeItem(service.queuePosition);
        deliver(service);
        assertEquals(3, AudioPlaybackService.queue.size());
        assertEquals("Paper Boats", current(service));

        // Tapping row 2 of that three-track queue plays Voltage.
        screen.queueListView.performItemClick(null, 2, 0);
        deliver(service);
        assertEquals("Voltage", current(service));
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string; returns
     * null when no view in the tree matches.
     */
    static android.view.View withText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks an entry of the right drawer's play-music menu and runs the queue it plays. */
    static AudioPlaybackService quickPlay(Activity screen, int entry, AudioPlaybackService running) throws Exception {
        // The label text is found first, then its ancestors are walked up to the drawer entry view
        // that takes the click.
        android.view.View item = withText(screen.findViewById(R.id.right_drawer_layout), screen.getString(R.string.play_music));
        while (!(item instanceof com.quavoto.views.RightDrawerView))
            item = (android.view.View) item.getParent();
        // Clearing pendingQueue first means the wait below only succeeds once this pick has loaded
        // its own tracks.
        AudioPlaybackService.pendingQueue.clear();
        item.performClick();
        // The entry index picks a row of the dialog the drawer entry opens.
        Shadows.shadowOf(MusicTest.dialog()).clickOnItem(entry);
        Screens.waitFor(() -> !AudioPlaybackService.pendingQueue.isEmpty());
        AudioPlaybackService service = running;
        // With no service yet, a fresh one is run from the recorded start; a running one is handed
        // the new intents instead.
        if (service == null)
            service = MusicTest.runService(AudioPlaybackService.class);
        else
            deliver(service);
        return service;
    }

    @Test
    public void quickPlayPlaysMyMusicOrRandomTracks() throws Exception {
        // Entry 0 fills the queue with four tracks, each with b equal to 1.
        Activity screen = Screens.open(Screens.screen(24));
        AudioPlaybackService service = quickPlay(screen, 0, null);
        assertEquals(4, AudioPlaybackService.queue.size());
        for (com.perm.kate.api.Audio track : AudioPlaybackService.queue)
            assertEquals(1, track.b);

        // Entry 2 is picked on the same screen with the running service, and the queue it loads
        // holds only tracks whose b is not 1.
        quickPlay(screen, 2, service);
        assertTrue(AudioPlaybackService.queue.size() > 0);
        for (com.perm.kate.api.Audio track : AudioPlaybackService.queue)
            assertTrue(track.b != 1);
    }

    static boolean isPlaying(AudioPlaybackService service) throws Exception {
        // mediaPlayer is private, so reflection reads it; the service must already have created
        // its player or the call below fails.
        java.lang.reflect.Field f = AudioPlaybackService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return ((android.media.MediaPlayer) f.get(service)).isPlaying();
    }

    @Test
    public void playerScreenShowsTheTrackSkipsAndOpensItsLyrics() throws Exception {
        AudioPlaybackService service = play("Small Weather");
        final Activity player = Screens.next(playing);
        deliver(service);
        Screens.waitFor(() -> Screens.text(player).contains("Small Weather"));
        // Two skips from Small Weather show Paper Boats and then Harbour Lights on the player
        // screen.
        player.findViewById(R.id.next).performClick();
        deliver(service);
        Screens.waitFor(() -> Screens.text(player).contains("Paper Boats"));
        player.findViewById(R.id.next).performClick();
        deliver(service);
        Screens.waitFor(() -> Screens.text(player).contains("Harbour Lights"));

        ((MainFragmentActivity) player).currentFragment.onOptionsItemSelected(new RoboMenuItem(R.id.lyrics));
        // The lyrics item opens a new activity whose text must contain the track's lyrics.
        final Activity lyrics = Screens.next(player);
        Screens.waitFor(() -> Screens.text(lyrics).contains("Lights on the harbour"));
    }

    @Test
    public void playerStreamsTheTrackToMyStatusAndRemovesItFromMyMusic() throws Exception {
        AudioPlaybackService service = play("Voltage");
        final Activity player = Screens.next(playing);
        deliver(service);
        Screens.waitFor(() -> Screens.text(player).contains("Voltage"));
        android.support.v4.app.Fragment screen = ((MainFragmentActivity) player).currentFragment;

        // The stream item opens a screen where the first row is picked and confirmed; the server
        // then records the track as user 1's status audio.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stream));
        Activity stream = Screens.next(player);
        ListView pages = (ListView) stream.findViewById(R.id.listView);
        pages.performItemClick(null, 0, 0);
        stream.findViewById(R.id.button).performClick();
        deliver(service);
        Screens.waitFor(() -> standin.api.ApiServer.instance().store.find("users", 1).has("status_audio"));
        assertEquals("Voltage", standin.api.ApiServer.instance().store.find("users", 1).getJSONObject("status_audio").getString("title"));

        // Confirming the add item's dialog for a track already in my music removes it: the
        // server's audios entry 4 disappears.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.musicPlayerAdd));
        MusicTest.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> standin.api.ApiServer.instance().store.find("audios", 4) == null);
    }

    @Test
    public void aTrackRemovedFromMyMusicLeavesTheQueueThoughPlaybackSkippedOn() throws Exception {
        AudioPlaybackService service = play("Voltage");
        final Activity player = Screens.next(playing);
        deliver(service);
        Screens.waitFor(() -> Screens.text(player).contains("Voltage"));
        ((MainFragmentActivity) player).currentFragment.onOptionsItemSelected(new RoboMenuItem(R.id.musicPlayerAdd));
        MusicTest.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Next is pressed straight after the removal is confirmed, before the server has answered
        // it.
        player.findViewById(R.id.next).performClick();
        deliver(service);

        Screens.waitFor(() -> standin.api.ApiServer.instance().store.find("audios", 4) == null);
        // deliver runs inside the poll because the queue only shrinks once the service handles
        // intents started after the removal is answered.
        Screens.waitFor(() -> {
            deliver(service);
            return AudioPlaybackService.queue.size() == 3;
        });
        for (com.perm.kate.api.Audio track : AudioPlaybackService.queue)
            assertTrue(track.a != 4);
        // The queue was Voltage, Small Weather, Paper Boats, Harbour Lights with Small Weather
        // playing after the skip; dropping Voltage leaves Small Weather current at position 0.
        assertEquals("Small Weather", current(service));
    }

    @Test
    public void playbackStartedAgainAfterTheNotificationClosedItKeepsTheServiceRunning() throws Exception {
        AudioPlaybackService service = play("Voltage");
        final Activity player = Screens.next(playing);
        deliver(service);
        Screens.waitFor(() -> Screens.text(player).contains("Voltage"));
        Notification shown = Shadows.shadowOf(service).getLastForegroundNotification();

        ((MainFragmentActivity) player).currentFragment.onOptionsItemSelected(new RoboMenuItem(R.id.stream));
        Activity stream = Screens.next(player);
        ((ListView) stream.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        stream.findViewById(R.id.button).performClick();
        // The notification's expanded layout is inflated from its RemoteViews so its close button
        // can be clicked as a user would.
        shown.bigContentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.close).performClick();
        deliver(service);
        assertFalse(AudioPlaybackService.playbackActive);
        // Playback is off, yet the service has not stopped itself while the stream update is still
        // pending.
        assertFalse(Shadows.shadowOf(service).isStoppedBySelf());

        // A track is picked again while the stream update that the quit waited for is still on its way.
        ListView list = ((MusicMainFragment) ((MainFragmentActivity) playing).currentFragment).audiosFragment.listView;
        list.performItemClick(null, MusicTest.row(list, "Paper Boats"), 0);
        Intent sent;
        // Unlike deliver, every recorded start goes to the service here, whatever class it names.
        while ((sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            service.onStartCommand(sent, 0, 1);
        // pendingTasks reaching 0 means the pending stream update has finished too, so the check
        // below sees the final state.
        Screens.waitFor(() -> service.playerPrepared && service.pendingTasks == 0);
        assertEquals("Paper Boats", current(service));
        assertFalse(Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theLastTracksRemovedBeforeTheCoverOfTheLastCameStopThePlayer() throws Exception {
        AudioPlaybackService service = play("Paper Boats");
        final MusicPlayerFragment2 screen = queueShown(service);
        // The remove listener is private, so reflection calls the one the screen installed, as a
        // swipe would.
        java.lang.reflect.Field swipe = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mRemoveListener");
        swipe.setAccessible(true);
        // Voltage and Small Weather, then Paper Boats that plays, then at once Harbour Lights that plays next.
        for (int n = 0; n < 4; n++) {
            ((com.mobeta.android.dslv.DragSortListView.RemoveListener) swipe.get(screen.queueListView)).remove(0);
            deliver(service);
        }
        assertEquals(0, AudioPlaybackService.queue.size());
        // Stopping is checked only after the cover timer is cleared and no task is pending, as a
        // stop before then would end the service too early.
        Screens.waitFor(() -> service.coverTimer == null && service.pendingTasks == 0);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSingleTrackOnRepeatPlaysAgainWhenItEnds() throws Exception {
        // Screen 26 with user_id -1 lists a single track, Snowmelt.
        final Activity music = Screens.open(Screens.screen(26).putExtra("user_id", -1L));
        Screens.waitFor(() -> Screens.text(music).contains("Snowmelt"));
        ListView list = ((MusicMainFragment) ((MainFragmentActivity) music).currentFragment).audiosFragment.listView;
        list.performItemClick(null, MusicTest.row(list, "Snowmelt"), 0);
        AudioPlaybackService service = MusicTest.runService(AudioPlaybackService.class);
        Screens.waitFor(() -> service.playerPrepared);
        final Activity player = Screens.next(music);
        deliver(service);
        // The repeat button is pressed and its intent delivered before the track runs out.
        player.findViewById(R.id.repeat_floating).performClick();
        deliver(service);
        // 61 s on the looper clock passes the 60000 ms length set in signedIn, so the track
        // completes; on repeat it must be playing again.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(isPlaying(service));
    }

    @Test
    public void aTrackSkippedWhileItsStreamStillPreparesGivesUpItsPlayer() throws Exception {
        // Paper Boats streams slowly: its player is still preparing when the next skip comes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Gives a 30000 ms preparation delay only to the source built from the Paper Boats
            // entry's f; every other source prepares at once.
            for (com.perm.kate.api.Audio track : AudioPlaybackService.queue)
                if (track.d.equals("Paper Boats") && source.equals(org.robolectric.shadows.util.DataSource.toDataSource(
                        RuntimeEnvironment.getApplication(), android.net.Uri.parse(track.f))))
                    return new ShadowMediaPlayer.MediaInfo(60000, 30000);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AudioPlaybackService service = play("Small Weather");
        final Activity player = Screens.next(playing);
        deliver(service);
        player.findViewById(R.id.next).performClick();
        deliver(service);
        assertEquals("Paper Boats", current(service));
        java.lang.reflect.Field f = AudioPlaybackService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        // Holds the still-preparing player so its state can be checked after the service has moved
        // on.
        android.media.MediaPlayer preparing = (android.media.MediaPlayer) f.get(service);
        assertFalse(service.playerPrepared);

        player.findViewById(R.id.next).performClick();
        deliver(service);
        Screens.waitFor(() -> service.playerPrepared);
        assertEquals("Harbour Lights", current(service));
        // Past the time the slow stream needed, and it still holds its player.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        // A short real pause lets work on other threads finish before the player's state is read.
        Thread.sleep(200);
        // END is the state a MediaPlayer reaches once released, so the abandoned player was given
        // up.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(preparing).getState());
    }

    @Test
    public void myMusicShowsTheTracksThatQuickPlayLoaded() throws Exception {
        // Quick play entry 0 loads my music's tracks, which then show when user 1's music screen
        // opens.
        quickPlay(Screens.open(Screens.screen(24)), 0, null);
        final Activity music = Screens.open(Screens.screen(26).putExtra("user_id", 1L));
        Screens.waitFor(() -> Screens.text(music).contains("Harbour Lights"));
    }
}
