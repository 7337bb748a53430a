/*
 * Robolectric tests that check how the app picks a screen from an intent. MainFragmentActivity and
 * FloatingActivity choose a fragment from the int extra "fragment". codes lists each code with its
 * extras and the fragment class expected; intent turns a row into an Intent;
 * everyCodeOpensItsScreen opens each one, checks the fragment class and, for codes in SHOWS, the
 * loaded text. All faults are collected into one list, so a single run reports every failing code.
 * The other tests send a shared text to ShareActivity and view links through LinkActivity, then
 * follow the screens they request.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.perm.kate.api.Video;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** B: screens opened by code, links and shares. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Unlike MusicTest, this setup leaves AccountCache as it is and only starts the servers and
     * signs in account 1.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
    }

    /** Each code of CODES.md with the extras its callers pass, and the screen it must show. */
    static Object[][] codes() throws Exception {
        // The row for code 14 passes this Bundle in place of key/value pairs; it carries a
        // parcelable under "video" and the load_video flag.
        Bundle video = new Bundle();
        video.putParcelable("video", Video.b(new JSONObject("{\"id\":1,\"owner_id\":1,\"title\":\"Trail to the lake\"}")));
        video.putBoolean("load_video", true);
        // Each row is the code, then either key/value pairs or one Bundle, and the expected
        // fragment class last.
        return new Object[][] {
            {1, "uid", 1L, FriendsFragment.class},
            {2, "uid", 2L, VkProfileFragment.class},
            {3, "owner_id", 1L, AddWallPostFragment.class},
            {4, "owner_id", 1L, "post_id", 1L, "get_post", true, PostFragment.class},
            {6, DialogsFragment.class},
            {8, "uid", 1L, "can_upload", true, DocumentsFragment.class},
            {9, NewsFragment.class},
            {10, "query", "Anna", SearchFragment.class},
            {11, "uid", 1L, VideoListFragment.class},
            {12, "unparsedMessage", "{\"id\":1,\"from_id\":2,\"user_id\":2,\"date\":1700300000,\"body\":\"Hi Anna\",\"read_state\":1,\"out\":0}",
                "uid", 2L, "first_name", "Boris", "last_name", "Kern", SingleMessageFragment.class},
            {13, "query", "Saturday", DialogsFragment2.class},
            {14, video, ChatFragment.class},
            {15, "uid", 1L, GroupsFragment.class},
            {17, "gid", 1L, "is_admin", true, TopicsFragment.class},
            {18, "uid", 1L, AlbumsFragment2.class},
            {19, "uid", 1L, "aid", 1L, "title", "Lakes", PhotoAlbumFragment.class},
            {20, "owner_id", 1L, "photo_id", 1L, CommentsFragment.class},
            {21, "album_id", 1L, "owner_id", 1L, UploadPhotosFragment.class},
            {22, FeedbackFragment.class},
            {23, VkSearchFragment.class},
            {24, BookmarksFragment.class},
            {25, "topic_id", 1L, "group_id", 1L, "topic_title", "Gear list", AlbumFragment.class},
            {26, "user_id", 1L, MusicMainFragment.class},
            {27, MusicPlayerFragment2.class},
            {28, "gid", 1L, BlacklistFragment.class},
            {29, PhotoSelectorFragment.class},
            {30, "bucket_id", "1", "bucket_name", "Camera", BucketGridFragment.class},
            {31, "new", true, AudioListFragment2.class},
            {32, "title", "Rules", "group_id", 1L, WikiPageFragment.class},
            {33, "name", "Paper Lanterns", ArtistInfoFragment.class},
            {34, "name", "Paper Lanterns", "mode", 1, LastfmGridFragment.class},
            {35, "name", "Paper Lanterns", "mode", 1, ArtistTracksFragment.class},
            {36, "artistName", "Paper Lanterns", "albumName", "Harbour", AlbumInfoFragment.class},
            {37, "user_id", 1L, AudioListFragment.class},
            {38, "user_id", 1L, MusicTabsFragment.class},
            {39, "new", true, "target", "user", "targetUID", 2L, "title", "Audio", AudioListFragment4.class},
            {41, "new", true, "genre", 1, "title", "Rock", GenreFragment.class},
            {42, "user_id", 1L, GroupsFragment2.class},
            {43, "lyrics_id", 1L, "title", "Harbour Lights", LyricsFragment.class},
            {44, "artist", "Paper Lanterns", LibraryFragment.class},
            {45, GroupCreatorFragment.class},
            {46, "id", 1L, "name", "Hiking Club", GroupEditorFragment.class},
            {47, MyLastFmFragment.class},
            {49, "id", 1L, "name", "Hiking Club", "admin_level", 3, EditGroupFragment.class},
            {50, "id", 1L, com.quavoto.inhalerlite.fragments.GroupLinksFragment.class},
            {51, "id", 1L, "admin_level", 3, com.quavoto.inhalerlite.fragments.MembersFragment.class},
            {52, com.quavoto.inhalerlite.fragments.NewsCatalogFragment.class},
            {53, "id", 1, "title", "Outdoors", com.quavoto.inhalerlite.fragments.CatalogFeedFragment.class},
            {54, "id", 1, "title", "Outdoors", com.quavoto.inhalerlite.fragments.CatalogGroupsFragment.class},
            {77, "uid", 1L, "itemID", 1L, "type", "post", "likes", true, BlacklistFragment.class},
        };
    }

    /** What a user sees on some of the screens once their data has come, by code. */
    static final Object[][] SHOWS = {{1, "Clara Dahl"}, {4, "Looks great!"}, {6, "Hike planning"},
        {8, "Trail notes.txt"}, {9, "Campfire songs"}, {11, "Berlin at night"}, {12, "Hi Anna"}, {13, "going on Saturday"},
        {15, "Book Circle"}, {17, "Car pool"}, {19, "Lakes"}, {20, "Great view!"}, {22, "mentioned you"}, {23, "Eva Fors"},
        {25, "And a map"}, {26, "Harbour Lights"}, {28, "Felix Gran"}, {31, "Small Weather"}, {33, "Biography"}, {35, "Low Tide"},
        {38, "Cold Start"}, {41, "Night Ferry"}, {43, "boats in a row"}, {49, "Members"}, {50, "Trail map"}, {51, "Anna Berg"},
        {52, "Outdoors"}, {53, "Saturday hike"}, {54, "Spring Meetup"}};

    /**
     * Turns one row into an Intent: the code goes into "fragment", and the loop stops before the
     * last element, which is the expected class. A Bundle is merged whole; otherwise row[i] is the
     * key and ++i moves to its value. For {19, "uid", 1L, "aid", 1L, "title", "Lakes", X}, i goes
     * 1, 3, 5 and stops at 7. A value that is not a Long, Integer or Boolean is cast to String, so
     * any other type throws ClassCastException.
     */
    static Intent intent(Class<?> host, Object[] row) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), host).putExtra("fragment", (Integer) row[0]);
        for (int i = 1; i < row.length - 1; i++) {
            if (row[i] instanceof Bundle) {
                intent.putExtras((Bundle) row[i]);
                continue;
            }
            Object v = row[++i];
            String k = (String) row[i - 1];
            if (v instanceof Long) intent.putExtra(k, (Long) v);
            else if (v instanceof Integer) intent.putExtra(k, (Integer) v);
            else if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
            else intent.putExtra(k, (String) v);
        }
        return intent;
    }

    /** Runs the main looper for a while, so that the screen's background loads reach the stand-in and come back. */
    static void settle() throws Exception {
        // Twenty rounds of idling and a 25 ms sleep give background threads about half a second to
        // post their results back to the main looper.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void everyCodeOpensItsScreen() throws Exception {
        final List<String> faults = new ArrayList<String>();
        // Crashes on background threads never reach this test's own try block, so the default
        // handler records them too; it locks faults because several threads may add at the same
        // time.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { synchronized (faults) { faults.add(t.getName() + ": " + e); } e.printStackTrace(); });
        for (Object[] row : codes()) {
            // Each row has its own try, so one failing code is recorded and the loop goes on with
            // the next code.
            try {
                ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, intent(MainFragmentActivity.class, row));
                MainFragmentActivity host = c.setup().get();
                settle();
                Class<?> want = (Class<?>) row[row.length - 1];
                // Exact class equality is required, so a subclass of the expected fragment counts
                // as a fault, as does a fragment that is not added.
                if (host.currentFragment == null || host.currentFragment.getClass() != want || !host.currentFragment.isAdded())
                    faults.add(row[0] + ": shows " + host.currentFragment);
                // Codes not listed in SHOWS are checked only for their fragment class.
                for (Object[] shows : SHOWS)
                    if (shows[0].equals(row[0]))
                        try {
                            Screens.waitFor(() -> Screens.text(host.getWindow().getDecorView()).contains((String) shows[1]));
                        } catch (AssertionError e) {
                            // Newlines are replaced with "|" so the text seen on the screen fits
                            // on one line of the failure message.
                            faults.add(row[0] + ": no " + shows[1] + " in " + Screens.text(host.getWindow().getDecorView()).replace('\n', '|'));
                        }
                // Tearing each activity down keeps it from running alongside the next code's
                // screen.
                c.pause().stop().destroy();
            } catch (Throwable e) {
                e.printStackTrace();
                faults.add(row[0] + ": " + e);
            }
        }
        // The floating window hosts its own codes, 5 and 1000 among them.
        Object[][] floating = {{5, "owner_id", 2L, "title", "Hello", MessageComposerFragment.class}, {1000, AccountSwitcherFragment.class}};
        for (Object[] row : floating) {
            try {
                ActivityController<FloatingActivity> c = Robolectric.buildActivity(FloatingActivity.class, intent(FloatingActivity.class, row));
                FloatingActivity window = c.setup().get();
                settle();
                // FloatingActivity puts its fragment into the container R.id.somefrag rather than
                // exposing currentFragment.
                android.support.v4.app.Fragment shown = window.getSupportFragmentManager().findFragmentById(R.id.somefrag);
                if (shown == null || shown.getClass() != row[row.length - 1])
                    faults.add("floating " + row[0] + ": shows " + shown);
                c.pause().stop().destroy();
            } catch (Throwable e) {
                e.printStackTrace();
                faults.add("floating " + row[0] + ": " + e);
            }
        }
        // The handler is reset so that later tests are not affected by this list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing the joined faults with "" makes a failure print every fault at once.
        assertEquals("", String.join("\n", faults));
    }

    @Test
    public void sharedTextIsPostedOnTheOwnWall() throws Exception {
        // An ACTION_SEND text share aimed at ShareActivity, whose first dialog entry must lead to
        // the wall-post editor (code 3).
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Found a new trail map")
                .setClassName(RuntimeEnvironment.getApplication(), ShareActivity.class.getName());
        Activity share = Screens.open(send);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MainFragmentActivity editor = (MainFragmentActivity) Screens.next(share);
        assertEquals(3, editor.getIntent().getIntExtra("fragment", 0));
        editor.currentFragment.onOptionsItemSelected(new RoboMenuItem(R.id.vkAddWallPostMenuPostButton));
        // Drains started services until the one for UploaderService; if none were queued, task
        // becomes null and the loop fails with an exception.
        Intent task;
        do task = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!task.getComponent().getClassName().equals(UploaderService.class.getName()));
        // Running the uploader must create a post with the shared text in the server's posts
        // table.
        Robolectric.buildService(UploaderService.class, task).create().startCommand(0, 1);
        Screens.waitFor(() -> standin.api.ApiServer.instance().store.first("posts", "text", "Found a new trail map") != null);
    }

    static Activity link(String url) throws Exception {
        // The ACTION_VIEW intent is aimed at LinkActivity by class name, so it is the link handler
        // that decides which screen to open.
        return Screens.open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).setClassName(RuntimeEnvironment.getApplication(), LinkActivity.class.getName()));
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        // A wall link must lead to the post screen, which shows the post's text once loaded.
        final MainFragmentActivity post = (MainFragmentActivity) Screens.next(link("https://vk.com/wall1_1"));
        Screens.waitFor(() -> Screens.text(post.getWindow().getDecorView()).contains("Back from the lakes"));
        final Activity albumLink = link("https://vk.com/album1_1");
        // An album link requests its screen only after a wait, then asks for code 19 with the
        // album's title.
        Screens.waitFor(() -> Shadows.shadowOf(albumLink).peekNextStartedActivity() != null);
        Intent album = Shadows.shadowOf(albumLink).getNextStartedActivity();
        assertEquals(19, album.getIntExtra("fragment", 0));
        assertEquals("Lakes", album.getStringExtra("title"));
        Activity board = link("https://m.vk.com/board1");
        // A board link must request the group topics screen (code 17) right away, without a wait.
        assertEquals(17, Shadows.shadowOf(board).getNextStartedActivity().getIntExtra("fragment", 0));
    }
}
