/*
 * Checks MainActivity's start-up refresh, its left and right drawers, and its mini player bar,
 * with servers started and user 1 signed in before each test. position finds a drawer row by its
 * SideMenuItem type. runService waits for the program to start a service of a given class, then
 * runs that start through a ServiceController kept in the static running field, which is reused
 * while the class stays the same. icon reads the resource an ImageView's drawable was made from,
 * so tests can tell the play icon from the pause icon.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;

/** B: the main screen and its navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
    }

    @Test
    public void startUpRefreshLoadsFriendsAndTheOwnName() throws Exception {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refresh runs in the background, so the test waits for the friends cache before it
        // looks for the user's own name in the window.
        Screens.waitFor(() -> AccountCache.friends.size() > 0);
        assertTrue(Screens.text(main.getWindow().getDecorView()).contains("Anna"));
    }

    /** The list position of the side menu item of the given type (the header takes position 0). */
    static int position(ListView list, String type) {
        // The loop starts at 1 to skip the header and passes over rows that aren't SideMenuItem. A
        // type that isn't found fails the test instead of returning a bad index.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof SideMenuItem && type.equals(((SideMenuItem) list.getAdapter().getItem(i)).type))
                return i;
        throw new AssertionError("no side menu item " + type);
    }

    @Test
    public void drawerItemsOpenTheirSectionsAndLongPressOpensOneAlone() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        // Each drawer type is paired by index with the value AccountCache.startPage must hold once
        // it is picked; for example, "music" is paired with 26.
        String[] types = {"friends", "photos", "videos", "music", "messages", "newsFeed", "feedback", "groups", "bookmarks", "documents"};
        int[] codes = {1, 18, 11, 26, 6, 9, 22, 15, 24, 8};
        for (int i = 0; i < types.length; i++) {
            // Opening without animation means the click lands on a drawer that is already open.
            drawer.openDrawer(GravityCompat.START, false);
            list.performItemClick(null, position(list, types[i]), 0);
            drawer.closeDrawer(GravityCompat.START, false); // the closing slide ends
            // Running main-thread work queued for up to a second lets the fragment swap be
            // committed before it is looked up.
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.mainfrag);
            assertEquals(types[i], codes[i], AccountCache.startPage);
            // The fragment must be found, added and holding a view, so a fragment that is only
            // half-built fails the check.
            assertTrue(types[i] + ": " + shown, shown != null && shown.isAdded() && shown.getView() != null);
        }
        // These three items start another activity instead of swapping the main fragment; each one
        // is checked through the next started activity.
        for (String type : new String[] {"search", "catalog", "settings"}) {
            list.performItemClick(null, position(list, type), 0);
            assertTrue(type, Shadows.shadowOf(main).getNextStartedActivity() != null);
        }
        // A long press goes straight to the listener. It must open friends alone in a new screen
        // whose fragment extra is 1, the same code that friends sets as the start page.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "friends"), 0);
        final Activity alone = Screens.next(main);
        assertEquals(1, alone.getIntent().getIntExtra("fragment", 0));
        Screens.waitFor(() -> Screens.text(alone.getWindow().getDecorView()).contains("Boris Kern"));
    }

    @Test
    public void rightDrawerStartsANewPostAndListsOnlineFriends() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The friends cache must be filled before the right drawer's online list can show a
        // friend.
        Screens.waitFor(() -> AccountCache.friends.size() > 0);
        android.view.ViewGroup menu = (android.view.ViewGroup) main.findViewById(R.id.right_drawer_layout);
        // The first child starts a new post: fragment 3, with owner_id set to the signed-in user
        // 1.
        menu.getChildAt(0).performClick();
        Intent post = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(3, post.getIntExtra("fragment", 0));
        assertEquals(1L, post.getLongExtra("owner_id", 0));
        // The fourth child opens a dialog of online friends, whose content fills in after it
        // appears.
        menu.getChildAt(3).performClick();
        final android.app.Dialog online = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Screens.waitFor(() -> Screens.text(online.getWindow().getDecorView()).contains("Boris Kern"));
    }

    /** Runs the next start the program asked of the service of the given class (it may come from a background task). */
    static org.robolectric.android.controller.ServiceController<? extends android.app.Service> running;

    static <T extends android.app.Service> void runService(final Class<T> type) throws Exception {
        // A one-element array lets the lambda store the intent it finds, since the locals it
        // captures must be effectively final.
        final Intent[] found = new Intent[1];
        Screens.waitFor(() -> {
            // Each poll takes the next started service intent, so starts for other classes are
            // consumed and skipped.
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                found[0] = intent;
            return found[0] != null;
        });
        // A new controller is built only when none exists or the class differs. Repeated starts
        // therefore reach the same service instance, and its playback state carries over between
        // presses.
        if (running == null || running.get().getClass() != type)
            running = Robolectric.buildService(type, found[0]).create();
        // The found intent is delivered through onStartCommand with flags 0 and start id 1.
        running.withIntent(found[0]).startCommand(0, 1);
    }

    static int icon(android.widget.ImageView view) {
        // The resource id the drawable was created from is compared with R.drawable ids.
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void miniPlayerBarShowsTheTrackPausesAndOpensThePlayer() throws Exception {
        // The controller left by an earlier test is cleared, so the first runService builds a new
        // service.
        running = null;
        // Every media source reports a length of 200000 ms here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.ViewGroup menu = (android.view.ViewGroup) main.findViewById(R.id.right_drawer_layout);
        menu.getChildAt(2).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // my music
        // The pick only asks for the service, and playback begins once that start is run.
        runService(AudioPlaybackService.class);
        final android.widget.ImageButton play = (android.widget.ImageButton) main.findViewById(R.id.play);
        // The bar must be visible and show the pause icon, which marks a track as playing.
        Screens.waitFor(() -> main.findViewById(R.id.playerControls).isShown() && icon(play) == R.drawable.av_pause);
        assertEquals("Voltage", ((android.widget.TextView) main.findViewById(R.id.title)).getText().toString());
        // Pressing play on the bar sends another start to the service. Once it runs, the icon must
        // switch to play, meaning paused.
        main.findViewById(R.id.play).performClick();
        runService(AudioPlaybackService.class);
        Screens.waitFor(() -> icon(play) == R.drawable.av_play);
        // Tapping the controls area also goes through the service, and it is expected to open the
        // player screen as fragment 27.
        main.findViewById(R.id.controls).performClick();
        runService(AudioPlaybackService.class);
        assertEquals(27, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("fragment", 0));
    }
}
