/*
 * Drives the program's Last.fm screens and scrobbling against servers started for each test.
 * Before each test, user 1 is signed in, the cached audios and Last.fm user are cleared, and every
 * media source reports a 60-second length. linkLastfm fills in the program's own login dialog and
 * waits until AccountCache.lastfmUser is set. nowPlaying reads the account's latest entry through
 * LastfmClient, so a test can poll for the now-playing state and then the scrobbled state. The
 * tests walk artist, album and track pages, check that scrobbling waits for the player's menu
 * switch, and check that a linked account outlives an older accounts store.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;

import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** H9, H10: Last.fm screens, now playing and scrobbling, against the Last.fm stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LastfmTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        // Both caches are cleared so state from an earlier test can't leak in, and so linkLastfm's
        // wait on lastfmUser passes only once the new login has finished.
        AccountCache.audios.clear();
        AccountCache.lastfmUser = null;
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so every track
        // prepares at once with the same length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Links the demo Last.fm account to user 1 through the program's login dialog. */
    static void linkLastfm(Activity activity) throws Exception {
        new LastfmLoginHelper(activity).showLoginDialog(1L, null, true);
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login)).setText("annaberg");
        ((EditText) login.findViewById(R.id.password)).setText("listen1");
        // The click only starts the login; the result arrives in the background, hence the wait
        // that follows.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> AccountCache.lastfmUser != null);
    }

    /** Whether the demo account's latest entry is the track, playing now or (scrobbled) played. */
    static boolean nowPlaying(LastfmClient lastfm, String title, boolean scrobbled) throws Exception {
        Track latest = lastfm.getRecentTracks(1, "annaberg", 1).get(0);
        // uploadTime is 0 for an entry playing now and above 0 once it is scrobbled, so comparing
        // against the flag tests either state: with scrobbled false, the check passes only while
        // uploadTime is 0.
        return title.equals(latest.title) && (latest.uploadTime > 0) == scrobbled;
    }

    @Test
    public void artistPageLeadsToItsAlbumsAnAlbumTopTracksAndTheSavedList() throws Exception {
        // Screen 33 is opened for the artist named in the extra, and the wait lasts until its
        // description has loaded.
        final Activity artist = Screens.open(Screens.screen(33).putExtra("name", "Paper Lanterns"));
        Screens.waitFor(() -> Screens.text(artist).contains("indie rock trio"));
        ArtistInfoFragment page = (ArtistInfoFragment) ((MainFragmentActivity) artist).currentFragment;
        // Each section title opens a new screen, which Screens.next picks up from the screen that
        // started it.
        page.topAlbumsTitle.performClick();
        final Activity albums = Screens.next(artist);
        Screens.waitFor(() -> Screens.text(albums).contains("Night Ferry"));
        ((LastfmGridFragment) ((MainFragmentActivity) albums).currentFragment).gridView.performItemClick(null, 0, 0);
        final Activity album = Screens.next(albums);
        Screens.waitFor(() -> Screens.text(album).contains("recorded in a boathouse"));
        assertTrue(Screens.text(album).contains("Low Tide"));

        // Top tracks is opened from the same artist page, so Screens.next(artist) returns this
        // latest start.
        page.topTracksTitle.performClick();
        final Activity tracks = Screens.next(artist);
        Screens.waitFor(() -> Screens.text(tracks).contains("Signal Fires"));

        // Starring the artist is expected to add it to the saved list that screen 37 shows.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.star));
        final Activity saved = Screens.open(Screens.screen(37));
        Screens.waitFor(() -> Screens.text(saved).contains("Paper Lanterns"));
    }

    @Test
    public void scrobblingStaysOffUntilThePlayerTurnsItOnThenReachesLastfm() throws Exception {
        // Every audio in the server's table gets duration 32 before playback begins, so the player
        // works with these short tracks.
        for (org.json.JSONObject track : MusicTest.serverTable("audios"))
            track.put("duration", 32);
        linkLastfm(org.robolectric.Robolectric.setupActivity(Activity.class));
        final LastfmClient lastfm = new LastfmClient(AppConfig.appKey, RuntimeEnvironment.getApplication(), null);
        AudioPlaybackService service = PlayerTest.play("Small Weather");
        // After 6.5 s of playing with scrobbling still off, the latest entry is still the older
        // Paper Boats and not Small Weather, the track playing, so nothing has been sent.
        Thread.sleep(6500);
        assertEquals("Paper Boats", lastfm.getRecentTracks(1, "annaberg", 1).get(0).title);

        final Activity player = Screens.next(PlayerTest.playing);
        ((MainFragmentActivity) player).currentFragment.onOptionsItemSelected(new RoboMenuItem(R.id.scrobble));
        player.findViewById(R.id.next).performClick();
        // The next-track request is handed to the service before the current title is checked.
        PlayerTest.deliver(service);
        assertEquals("Paper Boats", PlayerTest.current(service));
        // Paper Boats must first appear as now playing (uploadTime 0), and only later as
        // scrobbled.
        Screens.waitFor(() -> nowPlaying(lastfm, "Paper Boats", false));
        NewsTest.await(() -> nowPlaying(lastfm, "Paper Boats", true));
        final Activity mine = Screens.open(Screens.screen(47));
        // Screen 47, the own page, is expected to list the scrobbled track under its Recently
        // played heading.
        Screens.waitFor(() -> Screens.text(mine).contains("Recently played\nPaper Boats"));
    }

    @Test
    public void linkedAccountIsKeptWhenAnOlderAccountsStoreIsUpgraded() throws Exception {
        // A LastFmAccounts database is created at version 337 before linking, so the program must
        // open an existing older store rather than create a fresh one.
        android.database.sqlite.SQLiteDatabase older = RuntimeEnvironment.getApplication().openOrCreateDatabase("LastFmAccounts", 0, null);
        older.setVersion(337);
        older.close();
        linkLastfm(org.robolectric.Robolectric.setupActivity(Activity.class));
        // The account stored for user 1 must carry the Last.fm login as its label after the
        // upgrade.
        assertEquals("annaberg", new LastFmAccountsDatabase(RuntimeEnvironment.getApplication(), null).loadAccount(1).getLabel());
    }
}
