/*
 * Robolectric tests that drive the music screens against an in-process ApiServer and check what
 * reaches the screen, the player and the server's tables. Before each test, signedIn starts the
 * servers, signs in account 1, empties the static audio cache and gives every media source a fixed
 * duration. Each test opens a screen through Screens, finds a row by title with row, clicks or
 * picks a menu item, then runs the service the app queued with runService and polls with
 * Screens.waitFor until the screen text or a server table shows the result. Several static fields
 * are shared across tests: AccountCache.audios, MediaStoreStandIn.path, Lounge.unlockerInstalled
 * and AudioPlaybackService.queue.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import com.perm.kate.api.Audio;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** H1-H3, H6-H8, H11: the music screens. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Runs before every test so each one starts signed in as account 1 with the servers up.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        // AccountCache.audios is static, so without this call tracks loaded by an earlier test
        // would still be listed in the next one.
        AccountCache.audios.clear();
        // Every data source reports a 60000 ms duration and a preparation delay of 0, so the
        // shadow player can reach its prepared state without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Opens my music and waits for the track list. */
    static MusicMainFragment myMusic() throws Exception {
        // Screen code 26 with user_id 1 opens the current user's music; NavigationTest maps this
        // code to MusicMainFragment.
        final Activity music = Screens.open(Screens.screen(26).putExtra("user_id", 1L));
        // "Harbour Lights" showing up is the sign that the track list has loaded from the server.
        Screens.waitFor(() -> Screens.text(music).contains("Harbour Lights"));
        // The casts hold only while code 26 hosts a MusicMainFragment inside a
        // MainFragmentActivity.
        return (MusicMainFragment) ((MainFragmentActivity) music).currentFragment;
    }

    /**
     * Returns the first adapter position whose Audio has field d equal to title. Items that are
     * not Audio are skipped but still counted, so the position can be passed straight to
     * performItemClick or onItemLongClick.
     */
    static int row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Audio && title.equals(((Audio) list.getAdapter().getItem(i)).d))
                return i;
        // Throws instead of returning -1, so a missing track fails the calling test right at this
        // point.
        throw new AssertionError(title + " not listed");
    }

    /** Runs the service that the program asked for last with the intent it sent. */
    static <T extends android.app.Service> T runService(Class<T> type) {
        // Idling the main looper first runs any posted work that still has to start the service.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Each call consumes one queued start request. Intents for other service classes are read
        // and dropped until one for type turns up.
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (sent != null && !sent.getComponent().getClassName().equals(type.getName()))
            sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built with the same intent the app sent, and onStartCommand is called by
        // hand with start id 1, because Robolectric does not run started services by itself.
        T service = Robolectric.buildService(type, sent).create().get();
        service.onStartCommand(sent, 0, 1);
        return service;
    }

    /**
     * Returns the server store's own list for that table, so adding to it changes what later API
     * calls answer.
     */
    static List<JSONObject> serverTable(String name) {
        return standin.api.ApiServer.instance().store.table(name);
    }

    static AlertDialog dialog() {
        // Only the most recently shown dialog is returned; tests that open a nested dialog call
        // this again to reach the new one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Tapping a row must request the player screen (code 27) and queue the tapped track at the
     * service's current queue position.
     */
    @Test
    public void myMusicPlaysATappedTrackInThePlayer() throws Exception {
        MusicMainFragment music = myMusic();
        ListView list = music.audiosFragment.listView;
        list.performItemClick(null, row(list, "Paper Boats"), 0);
        Intent player = Shadows.shadowOf(music.getActivity()).getNextStartedActivity();
        assertEquals(27, player.getIntExtra("fragment", 0));
        AudioPlaybackService service = runService(AudioPlaybackService.class);
        Screens.waitFor(() -> service.playerPrepared);
        assertEquals("Paper Boats", AudioPlaybackService.queue.get(service.queuePosition).d);
    }

    /**
     * The query is set without submitting it; the filter must leave exactly two rows, and the two
     * row calls fail unless both expected titles are among them.
     */
    @Test
    public void myMusicFiltersAndOpensAPlaylist() throws Exception {
        final MusicMainFragment music = myMusic();
        android.view.Menu menu = ((AwesomeActivity) music.getActivity()).getToolbar().getMenu();
        ((android.support.v7.widget.SearchView) menu.findItem(R.id.search).getActionView()).setQuery("paper", false);
        Screens.waitFor(() -> music.audiosFragment.listView.getCount() == 2);
        row(music.audiosFragment.listView, "Paper Boats");
        row(music.audiosFragment.listView, "Harbour Lights");

        // The first playlist opens a screen listing that playlist's tracks, so "Paper Boats" must
        // not appear on it.
        music.playlistsFragment.listView.performItemClick(null, 0, 0);
        final Activity playlist = Screens.next(music.getActivity());
        Screens.waitFor(() -> Screens.text(playlist).contains("Small Weather"));
        assertTrue(Screens.text(playlist).contains("Harbour Lights"));
        assertFalse(Screens.text(playlist).contains("Paper Boats"));
    }

    /**
     * Adds a track with id 11 to the server's audios table after the list has loaded, so only a
     * refresh can make it show up.
     */
    @Test
    public void myMusicRefreshesFromTheServerAndShufflesAll() throws Exception {
        final MusicMainFragment music = myMusic();
        serverTable("audios").add(new JSONObject("{\"id\": 11, \"owner_id\": 1, \"artist\": \"Cobalt Hour\", "
                + "\"title\": \"Late Bus\", \"duration\": 200, \"url\": \"/files/snd-214-a1.wav\", \"genre_id\": 5}"));
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it through
        // reflection lets the test call onRefresh directly, which is what a pull-down gesture
        // calls.
        java.lang.reflect.Field pull = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(music.audiosFragment.refreshLayout)).onRefresh();
        Screens.waitFor(() -> Screens.text(music.getActivity()).contains("Late Bus"));

        // The floating button must open the player (code 27) with every listed track queued; the
        // expected 5 includes the refreshed "Late Bus".
        music.fab.performClick();
        assertEquals(27, Shadows.shadowOf(music.getActivity()).getNextStartedActivity().getIntExtra("fragment", 0));
        AudioPlaybackService service = runService(AudioPlaybackService.class);
        Screens.waitFor(() -> service.playerPrepared);
        assertEquals(5, AudioPlaybackService.queue.size());
    }

    @Test
    public void myMusicRefreshesAfterTheScreenTurns() throws Exception {
        // Builds the activity through a controller so that it can be recreated later, as a screen
        // rotation would do.
        org.robolectric.android.controller.ActivityController<MainFragmentActivity> screen =
                Robolectric.buildActivity(MainFragmentActivity.class, Screens.screen(26).putExtra("user_id", 1L)).setup();
        Screens.waitFor(() -> Screens.text(screen.get()).contains("Harbour Lights"));
        // Recreation replaces the fragments, so the refresh listeners have to be looked up again
        // afterwards.
        screen.recreate();
        serverTable("audios").add(new JSONObject("{\"id\": 11, \"owner_id\": 1, \"artist\": \"Cobalt Hour\", "
                + "\"title\": \"Late Bus\", \"duration\": 200, \"url\": \"/files/snd-214-a1.wav\", \"genre_id\": 5}"));
        java.lang.reflect.Field pull = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        // Fires the refresh on each AudioListFragment2 page of the recreated screen; the test
        // passes only if one of them still loads from the server.
        for (android.support.v4.app.Fragment page : screen.get().currentFragment.getChildFragmentManager().getFragments())
            if (page instanceof AudioListFragment2)
                ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(((AudioListFragment2) page).refreshLayout)).onRefresh();
        Screens.waitFor(() -> Screens.text(screen.get()).contains("Late Bus"));
    }

    @Test
    public void artistsAndGenresCountEachTrackOnce() throws Exception {
        final MusicMainFragment music = myMusic();
        // Screens.text places a newline between views, so each artist or genre row must read its
        // name followed by "1 songs" for a single matching track.
        Screens.waitFor(() -> Screens.text(music.getActivity()).contains("Northbound Static\n1 songs"));
        Screens.waitFor(() -> Screens.text(music.getActivity()).contains("Dance & House\n1 songs"));
    }

    /** The picked file's path, as the media store answers it. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static and set by the test before the provider is queried.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void uploadedTrackReachesTheServer() throws Exception {
        // 32000 zero bytes give the upload a file that is not empty.
        File file = File.createTempFile("song", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[32000]);
        }
        MediaStoreStandIn.path = file.getPath();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MusicMainFragment music = myMusic();
        int before = serverTable("audios").size();
        // The upload menu item starts a picker for a result; the test answers it with a media uri,
        // which the provider registered above turns into the temp file's path.
        music.audiosFragment.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        Intent pick = Shadows.shadowOf(music.getActivity()).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(music.getActivity()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        AlertDialog upload = dialog();
        ((android.widget.EditText) upload.findViewById(R.id.title)).setText("Tide Song");
        ((android.widget.EditText) upload.findViewById(R.id.artist)).setText("Anna");
        // Confirming the dialog queues UploaderService, which the test then runs.
        upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService(UploaderService.class);
        Screens.waitFor(() -> serverTable("audios").size() > before);
        // The check assumes the server appends new tracks, so the upload lands at index before.
        assertEquals("Tide Song", serverTable("audios").get(before).getString("title"));
    }

    @Test
    public void trackMenuDeletesATrackOnTheServer() throws Exception {
        MusicMainFragment music = myMusic();
        ListView list = music.audiosFragment.listView;
        // A long press opens the track menu; item 6 followed by the confirm button must remove the
        // track on the server, and the wait expects "Voltage" to be record 4 there.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Voltage"), 0);
        Shadows.shadowOf(dialog()).clickOnItem(6);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> standin.api.ApiServer.instance().store.find("audios", 4) == null);
        // The list must also drop the track locally once the server has deleted it.
        assertFalse(Screens.text(music.getActivity()).contains("Voltage"));
    }

    @Test
    public void trackMenuMovesATrackToAPlaylistAndEditsAnother() throws Exception {
        MusicMainFragment music = myMusic();
        ListView list = music.audiosFragment.listView;
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Voltage"), 0);
        // Item 4 opens a second list dialog, filled once the playlists arrive; the wait asks for
        // it to show exactly two entries before one is picked.
        Shadows.shadowOf(dialog()).clickOnItem(4);
        Screens.waitFor(() -> dialog().isShowing() && dialog().getListView() != null && dialog().getListView().getCount() == 2);
        Shadows.shadowOf(dialog()).clickOnItem(1);
        // Picking entry 1 must set album_id 1 on record 4 in the server store.
        Screens.waitFor(() -> standin.api.ApiServer.instance().store.find("audios", 4).optLong("album_id") == 1);

        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Paper Boats"), 0);
        // Item 5 opens an edit dialog; the new title must be stored on record 2, the row for
        // "Paper Boats".
        Shadows.shadowOf(dialog()).clickOnItem(5);
        ((android.widget.EditText) dialog().findViewById(R.id.title)).setText("Paper Boats (live)");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> "Paper Boats (live)".equals(standin.api.ApiServer.instance().store.find("audios", 2).optString("title")));
    }

    @Test
    public void pickedTrackGoesBackToTheCaller() throws Exception {
        // Code 31 with PICK_KEY set turns the track list into a picker that hands the tapped track
        // back instead of playing it.
        final Activity picker = Screens.open(Screens.screen(31).putExtra("new", true).putExtra(AudioListFragment2.PICK_KEY, true));
        Screens.waitFor(() -> Screens.text(picker).contains("Small Weather"));
        ListView list = ((AudioListFragment2) ((MainFragmentActivity) picker).currentFragment).listView;
        list.performItemClick(null, row(list, "Small Weather"), 0);
        // Tapping must finish the picker at once and leave the Audio in the result extra "audio",
        // with field a equal to 3 for "Small Weather".
        assertTrue(picker.isFinishing());
        Audio picked = Shadows.shadowOf(picker).getResultIntent().getParcelableExtra("audio");
        assertEquals(3, picked.a);
    }

    @Test
    public void recommendedPopularAndGenresListTracks() throws Exception {
        // Code 38 opens the tabbed music screen; the two waits make sure its tabs have loaded
        // before the pages are searched.
        final Activity tabs = Screens.open(Screens.screen(38));
        Screens.waitFor(() -> Screens.text(tabs).contains("Cold Start"));
        Screens.waitFor(() -> Screens.text(tabs).contains("Voltage"));
        MusicTabsFragment.FriendsFragment genres = null;
        for (android.support.v4.app.Fragment page : ((MainFragmentActivity) tabs).currentFragment.getChildFragmentManager().getFragments())
            if (page instanceof MusicTabsFragment.FriendsFragment)
                genres = (MusicTabsFragment.FriendsFragment) page;
        // If no FriendsFragment page exists, genres stays null and this call fails the test. Its
        // first row opens a screen that must list "Night Ferry" but not "Voltage".
        genres.listView.performItemClick(null, 0, 0);
        final Activity rock = Screens.next(tabs);
        Screens.waitFor(() -> Screens.text(rock).contains("Night Ferry"));
        assertFalse(Screens.text(rock).contains("Voltage"));

        Screens.waitFor(() -> Screens.text(rock).contains("Northbound Static"));
        // Opens the tab screen again to reach its ArtistsFragment, whose grid must list "Cobalt
        // Hour".
        final Activity again = Screens.open(Screens.screen(38));
        MusicTabsFragment.ArtistsFragment artists = null;
        for (android.support.v4.app.Fragment page : ((MainFragmentActivity) again).currentFragment.getChildFragmentManager().getFragments())
            if (page instanceof MusicTabsFragment.ArtistsFragment)
                artists = (MusicTabsFragment.ArtistsFragment) page;
        final android.widget.GridView chart = artists.gridView;
        Screens.waitFor(() -> Screens.text(chart).contains("Cobalt Hour"));
    }

    @Test
    public void similarTracksOfATrackFromItsMenu() throws Exception {
        MusicMainFragment music = myMusic();
        ListView list = music.audiosFragment.listView;
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Voltage"), 0);
        // Item 2 of the track menu opens a list of related tracks, which must include "Cold Start"
        // and leave out "Small Weather".
        Shadows.shadowOf(dialog()).clickOnItem(2);
        final Activity similar = Screens.next(music.getActivity());
        Screens.waitFor(() -> Screens.text(similar).contains("Cold Start"));
        assertFalse(Screens.text(similar).contains("Small Weather"));
    }

    @Test
    public void cachedTrackIsInTheOfflineLibrary() throws Exception {
        MusicMainFragment music = myMusic();
        ListView list = music.audiosFragment.listView;
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Small Weather"), 0);
        // Item 3 of the track menu queues UploaderService, which stores the track in the offline
        // cache.
        Shadows.shadowOf(dialog()).clickOnItem(3);
        runService(UploaderService.class);
        // The cached file is located by track id 3 and owner id 1, the same pair that is checked
        // in AudioDatabase, and it must not be empty.
        final File cached = new MusicCacheManager(music.getActivity()).getCachedFile(3L, 1L);
        Screens.waitFor(() -> new AudioDatabase(music.getActivity()).hasAudio(3, 1));
        assertTrue(cached.length() > 0);

        // Code 42 opens the offline library; its first artist must open a list that holds the
        // cached track.
        final Activity library = Screens.open(Screens.screen(42));
        Screens.waitFor(() -> Screens.text(library).contains("Mira Vale"));
        GroupsFragment2.ArtistsFragment artists = null;
        for (android.support.v4.app.Fragment page : ((MainFragmentActivity) library).currentFragment.getChildFragmentManager().getFragments())
            if (page instanceof GroupsFragment2.ArtistsFragment)
                artists = (GroupsFragment2.ArtistsFragment) page;
        artists.list.performItemClick(null, 0, 0);
        final Activity artist = Screens.next(library);
        Screens.waitFor(() -> Screens.text(artist).contains("Small Weather"));
    }

    @Test
    public void albumSyncWithLastfmShowsItsProgressAndFinishes() throws Exception {
        MusicMainFragment music = myMusic();
        ListView list = music.audiosFragment.listView;
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Harbour Lights"), 0);
        // Caches "Harbour Lights" with the same menu item 3, so the library has an album to sync.
        Shadows.shadowOf(dialog()).clickOnItem(3);
        runService(UploaderService.class);
        Screens.waitFor(() -> new AudioDatabase(music.getActivity()).hasAudio(1, 1));

        final Activity library = Screens.open(Screens.screen(42));
        ((MainFragmentActivity) library).currentFragment.onOptionsItemSelected(new RoboMenuItem(R.id.sync));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService(UploaderService.class);
        Screens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // started opens the requested CacheSyncActivity; the next service run finishes the sync,
        // which must close that screen.
        final Activity sync = started(CacheSyncActivity.class);
        runService(UploaderService.class);
        Screens.waitFor(() -> sync.isFinishing());
        // Afterwards the library must show the album with its count, title and artist in that
        // order.
        Screens.waitFor(() -> Screens.text(library).contains("1 songs\nHarbour Lights\nPaper Lanterns"));
    }

    @Test
    public void albumIsCachedFromItsPageAndRemovedFromTheLibrary() throws Exception {
        // Code 36 opens an album page chosen by artist and album name; "Low Tide" shows that its
        // tracks have loaded.
        final Activity page = Screens.open(Screens.screen(36).putExtra("artistName", "Paper Lanterns").putExtra("albumName", "Harbour Lights"));
        Screens.waitFor(() -> Screens.text(page).contains("Low Tide"));
        ((MainFragmentActivity) page).currentFragment.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runService(UploaderService.class);
        final AudioDatabase cache = new AudioDatabase(page);
        // The download menu item caches the album's tracks; record 2 with owner 1 must then be in
        // AudioDatabase.
        Screens.waitFor(() -> cache.hasAudio(2, 1));

        final Activity library = Screens.open(Screens.screen(42));
        Screens.waitFor(() -> Screens.text(library).contains("Paper Boats"));
        GroupsFragment2.AlbumsFragment albums = null;
        for (android.support.v4.app.Fragment tab : ((MainFragmentActivity) library).currentFragment.getChildFragmentManager().getFragments())
            if (tab instanceof GroupsFragment2.AlbumsFragment)
                albums = (GroupsFragment2.AlbumsFragment) tab;
        albums.list.performItemClick(null, 0, 0);
        final Activity album = Screens.next(library);
        Screens.waitFor(() -> Screens.text(album).contains("Harbour Lights"));
        assertTrue(Screens.text(album), Screens.text(album).contains("Paper Boats"));

        // Item 2 of the album's long-press menu removes it, and the check right after the click
        // expects the removal to finish before the click returns.
        albums.list.getOnItemLongClickListener().onItemLongClick(albums.list, null, 0, 0);
        Shadows.shadowOf(dialog()).clickOnItem(2);
        assertFalse(cache.hasAudio(2, 1));
    }

    /** The screens of the given type that the program asked for since the last call, started. */
    static Activity started(Class<? extends Activity> type) throws Exception {
        // Drains every queued activity start, keeps the last one for type and opens it; it returns
        // null when none matched. Requests for other classes are consumed, so a later call no
        // longer sees them.
        Intent intent, found = null;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                found = intent;
        return found == null ? null : Screens.open(found);
    }

    @Test
    public void musicIntroWalksThroughItsStepsOnce() throws Exception {
        myMusic();
        // Opening my music for the first time must request the intro dialog screen; its button
        // starts the stepper.
        Activity intro = started(SuperDuperDialogActivity.class);
        intro.findViewById(R.id.button).performClick();
        Activity stepper = started(StepperActivity.class);
        int pages = 0;
        // The limit of 20 pages keeps a stepper that never finishes from looping forever; each
        // page must show some text.
        while (!stepper.isFinishing() && pages < 20) {
            assertTrue(Screens.text(stepper).length() > 0);
            stepper.findViewById(R.id.next).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            pages++;
        }
        // The stepper must finish, and only after more than one page.
        assertTrue(stepper.isFinishing() && pages > 1);
        // Opening my music again must not request the intro a second time.
        myMusic();
        assertEquals(null, started(SuperDuperDialogActivity.class));
    }

    @Test
    public void noticesForATrackWithoutFileAndWithoutTheUnlocker() throws Exception {
        // Blanking record 2's url on the server leaves "Paper Boats" without a file.
        standin.api.ApiServer.instance().store.find("audios", 2).put("url", "");
        MusicMainFragment music = myMusic();
        ListView list = music.audiosFragment.listView;
        list.performItemClick(null, row(list, "Paper Boats"), 0);
        runService(AudioPlaybackService.class);
        Activity usage = started(ServiceDialog.class);
        // Tapping that track must start ServiceDialog, whose dialog text includes the base-usage
        // string.
        assertTrue(Screens.text(dialog().getWindow().getDecorView()).contains(usage.getString(R.string.intro_vk_music_base_usage)));

        // Lounge.unlockerInstalled is static; the finally block sets it back to true so later
        // tests run as before.
        Lounge.unlockerInstalled = false;
        try {
            list.performItemClick(null, row(list, "Voltage"), 0);
            runService(AudioPlaybackService.class);
            Activity warning = started(AudioWarningActivity.class);
            // With the flag off, tapping "Voltage" must open AudioWarningActivity with its store
            // button visible.
            assertTrue(warning.findViewById(R.id.playstore).isShown());
        } finally {
            Lounge.unlockerInstalled = true;
        }
    }
}
