package com.quavoto.inhalerlite;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Screens.waitFor(() -> AccountCache.friends.size() > 0);
        assertTrue(Screens.text(main.getWindow().getDecorView()).contains("Anna"));
    }
}
