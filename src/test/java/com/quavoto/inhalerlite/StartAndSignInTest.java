/*
 * Tests of the first start with no account and of adding the first account. The set-up starts the
 * servers but signs no one in, so MainActivity finds no current account and starts LoginActivity.
 * In the full flow, the account page's add button starts a sign-in screen for a result. Its result
 * adds the account to the list, and the done button returns LoginActivity's result to
 * MainActivity. MainActivity then starts a new MainActivity, which shows the signed-in user and
 * the drawer. Each result is passed back by hand with the same intent that made the request.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A1 start with no account, A2 sign in and add the first account. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void servers() throws Exception {
        // Unlike the other test classes, there is no signIn here, so no account is current when
        // the launcher starts.
        Screens.startServers();
    }

    @Test
    public void withNoAccountTheLauncherOpensTheSignInPages() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity login = Screens.next(main);
        assertTrue(login instanceof LoginActivity);
        // The sign-in pager is expected to have exactly three pages.
        assertEquals(3, ((LoginActivity) login).pager.getAdapter().getCount());
    }

    @Test
    public void closingTheSignInPagesDuringTheSplashIsQuiet() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A controller is built on the intent the launcher sent, so the test can drive the
        // lifecycle of LoginActivity step by step.
        org.robolectric.android.controller.ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        login.get().finish();
        // The activity is taken all the way to destroyed before the splash's delay has passed.
        login.pause().stop().destroy();
        // Moving the clock past the splash fires its delayed work on a destroyed activity. The
        // test passes only if that work throws nothing.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);  // the splash's turn comes due
        assertTrue(login.get().isDestroyed());
    }

    @Test
    public void theSignInPageMenuOpensTheRegistrationPage() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = (LoginActivity) Screens.next(main);
        // The test moves past the first page first, because the register item is looked for on the
        // page after it.
        login.nextPage();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(login);
        // The menu is filled through onCreatePanelMenu, as the system would fill the options menu.
        login.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        android.view.MenuItem register = menu.findItem(R.id.loginVkRegister);
        assertTrue(register != null);
        login.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, register);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The register item must open that web address with a view intent.
        assertEquals("http://vk.com/join", String.valueOf(browser.getData()));
    }

    @Test
    public void signingInAddsTheAccountAndOpensTheMainScreenWithItsDrawer() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        LoginActivity login = (LoginActivity) Screens.open(loginIntent);
        ((LoginActivity) login).nextPage();
        // If several LoginFragments are found, the last one wins. If none is found, accounts stays
        // null and the click below throws.
        LoginFragment accounts = null;
        for (Fragment f : login.getSupportFragmentManager().getFragments())
            if (f instanceof LoginFragment)
                accounts = (LoginFragment) f;

        accounts.getView().findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult signInRequest = shadowOf(login).getNextStartedActivityForResult();
        final Activity signIn = Screens.open(signInRequest.intent);
        ((EditText) signIn.findViewById(R.id.accountManagerLogin)).setText("anna@example.com");
        ((EditText) signIn.findViewById(R.id.accountManagerPassword)).setText("secret1");
        signIn.findViewById(R.id.accountManagerSignIn).performClick();
        // Sign-in runs in the background, and the screen finishes once it succeeds, so the test
        // polls for that.
        Screens.waitFor(() -> signIn.isFinishing());
        shadowOf(login).receiveResult(signInRequest.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        // The account list must now hold exactly the one new account.
        assertEquals(1, ((ListView) accounts.getView().findViewById(R.id.loginFragmentAllListView)).getAdapter().getCount());

        accounts.getView().findViewById(R.id.loginDoneButton).performClick();
        // LoginActivity's result is delivered to the launcher as the answer to the intent it first
        // sent.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // The launcher is expected to start a new MainActivity, which is the home screen.
        final Activity home = Screens.next(main);
        assertTrue(home instanceof MainActivity);
        // The name appears only after the home screen has loaded the user, so the test polls the
        // window's text.
        Screens.waitFor(() -> Screens.text(home.getWindow().getDecorView()).contains("Anna"));
        assertEquals(1, Lounge.currentUsers.size());
        assertTrue(home.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
    }
}
