package com.quavoto.inhalerlite;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command (README): `mvn -B -q test -Dtest=Start`. Starts the stand-ins, has Robolectric create Lounge and
 * the launcher screen, follows it to the screen it opens (the sign-in pages when there is no account, past their
 * splash), saves that screen as target/start.png and prints its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Screens.startServers();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity next = Screens.next(screen);
        if (next != null)
            screen = next;
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // past the sign-in pages' 3 s splash
        Screens.screenshot(screen, "target/start.png");
        System.out.println("== " + screen.getClass().getSimpleName() + " (target/start.png)\n" + Screens.text(screen.getWindow().getDecorView()));
    }
}
