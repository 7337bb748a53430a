/*
 * Robolectric tests that drive the account and security screens the way a user would, against the
 * servers Screens starts, and check both what the screens show and the static state in Lounge,
 * AccountCache and LockerActivity. The @Before method signs in user 1 and sets a few static flags
 * to fixed values. The helpers build on that: addSecondAccount lists a second account, section
 * opens a Preferences page by header position, and typePin enters a PIN on a lock screen. When an
 * activity is started for a result, the test opens the started intent itself and passes the result
 * back through the Robolectric shadows.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.perm.kate.api.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A3 switch account, A4 remove an account, A5 PIN lock, A6 validation page, A7 update check, A8 premium gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Runs before each test. notificationSound must start true, because the premium test waits for
     * it to turn false after the main screen is built. keepScreenOn and retryCount are given known
     * values before any main screen is created.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        Lounge.notificationSound = true;
        Lounge.keepScreenOn = false;
        AppFlags.retryCount = 0;
    }

    /** Adds a second seeded user as an account beside the current one (as the accounts page does). */
    static void addSecondAccount(long id) throws Exception {
        // The current user is read before any sign-in. signIn is called for the other user only to
        // get its User, then again with current.a, so the session ends on the first account. Only
        // after that is the other user appended to currentUsers and the list saved, leaving user 1
        // current with two accounts listed.
        User current = Lounge.currentUsers.get(0);
        User other = Screens.signIn(id);
        Screens.signIn(current.a);
        Lounge.currentUsers.add(other);
        Lounge.saveUsers();
    }

    /** Opens a Preferences section by clicking its header, as a user does. */
    static PreferenceFragment section(int header) throws Exception {
        // Clicks the header at the given position; the tests use 0 for the accounts page, 1 for
        // the page with the pin preference and 5 for the about page.
        Activity headers = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class));
        ListView list = ((Preferences) headers).getListView();
        list.performItemClick(null, header, list.getItemIdAtPosition(header));
        // If the click started no new activity, the section is looked for in the headers activity
        // itself. The looper is idled so that pending fragment work is done before getFragments is
        // read.
        Activity page = Screens.next(headers);
        if (page == null)
            page = headers;
        ShadowLooper.idleMainLooper();
        for (Fragment f : page.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment)
                return (PreferenceFragment) f;
        // Reached only when neither activity holds a PreferenceFragment, which fails the calling
        // test.
        throw new AssertionError("no section");
    }

    /**
     * Invokes the preference's click listener directly instead of clicking a view; a missing key
     * or listener ends in a NullPointerException.
     */
    static void click(PreferenceFragment page, String key) {
        page.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(page.findPreference(key));
    }

    @Test
    public void switchingAccountFromTheDrawerHeaderReloadsTheMainScreenForThatUser() throws Exception {
        addSecondAccount(2);
        // Friends as the start page: the news page's empty-list clouds float on while a screen is visible, and
        // Robolectric's looper, which runs every frame at once, would never come to rest.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("start_page_p", "1").commit();
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sideMenuHeaderButton).performClick();
        // The header button starts the switcher for a result. The test opens that intent itself
        // and later returns the switcher's result with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity switcher = Screens.open(request.intent);
        ListView accounts = (ListView) switcher.findViewById(R.id.accSwFrListView);
        assertEquals(2, accounts.getAdapter().getCount());
        // Position 0 is the active account, so clicking it leaves the switcher open; position 1
        // finishes it.
        accounts.performItemClick(null, 0, 0);
        assertFalse(switcher.isFinishing()); // the active user stays
        accounts.performItemClick(null, 1, 1);
        assertTrue(switcher.isFinishing());

        // Robolectric does not pass a result between activities by itself, so the switcher's
        // result intent is handed to the main activity here. The cache's userId then reads 2, and
        // the reloaded screen eventually shows that user's name.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(switcher).getResultIntent());
        assertEquals(2, AccountCache.userId);
        Screens.waitFor(() -> Screens.text(main.getWindow().getDecorView()).contains("Boris"));
    }

    @Test
    public void removingAnAccountFromTheAccountsPageDropsItAndKeepsTheCurrentOne() throws Exception {
        addSecondAccount(2);
        PreferenceFragment accounts = section(0);
        ListView list = (ListView) accounts.getView().findViewById(R.id.accountsFragmentAllListView);
        // Position 1 of the accounts list is the second account, and clicking it starts
        // ProfileManagerActivity for it.
        list.performItemClick(null, 1, 1);
        Activity manager = Screens.next(accounts.getActivity());
        assertTrue(manager instanceof ProfileManagerActivity);

        // Choosing remove and confirming the dialog sets result code 999 on the manager. The
        // removal finishes asynchronously, hence the wait before checking that only user 1 is left
        // and still current.
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.remove));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(999, shadowOf(manager).getResultCode());
        Screens.waitFor(() -> Lounge.currentUsers.size() == 1);
        assertEquals(1, Lounge.currentUsers.get(0).a);
        assertEquals(1, Lounge.currentVkUserId.longValue());
    }

    @Test
    public void removingTheCurrentAccountMakesTheFirstRemainingOneCurrent() throws Exception {
        addSecondAccount(2);
        // Removes the current account, id 1, directly through Lounge. The first remaining account,
        // 2, becomes current, and it stays so after loadCurrentAccount runs.
        Lounge.removeAccount(1L);
        Screens.waitFor(() -> Lounge.currentUsers.size() == 1);
        assertEquals(2, Lounge.currentVkUserId.longValue());
        Lounge.loadCurrentAccount(RuntimeEnvironment.getApplication());
        assertEquals(2, Lounge.currentVkUserId.longValue());
        assertEquals(1, Lounge.currentUsers.size());
    }

    /**
     * Opens the lock screen for the request and submits the PIN with the done action, twice when
     * twice is true, as the setting flow here takes the PIN twice. Returns the lock activity so
     * the caller can check whether it finished.
     */
    static Activity typePin(Intent request, String pin, boolean twice) throws Exception {
        LockerActivity locker = (LockerActivity) Screens.open(request);
        EditText input = (EditText) locker.findViewById(R.id.editText);
        shadowOf(locker).setCurrentFocus(input); // Robolectric keeps the focus apart from the views
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            input.setText(pin);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        return locker;
    }

    @Test
    public void pinIsSetAskedForOnReturnAndRemoved() throws Exception {
        // Section 1 holds the pin preference. With no PIN set, clicking it starts the lock screen;
        // entering the PIN twice finishes it and turns pin_code_enabled on in the "data"
        // preferences.
        PreferenceFragment general = section(1);
        click(general, "pin");
        Activity locker = typePin(shadowOf(general.getActivity()).getNextStartedActivity(), "1234", true);
        assertTrue(locker.isFinishing());
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("pin_code_enabled", false));

        // back from the background: the main screen asks for the PIN
        Lounge.keepScreenOn = false;
        AppFlags.retryCount = 0;
        // A freshly built main screen may start other activities too, so the started intents are
        // drained until one names LockerActivity. That one carries mode 3. A null check is
        // null-safe only for the loop; if no lock intent was started, the assertion below fails on
        // null.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent check = shadowOf(app).getNextStartedActivity();
        while (check != null && !LockerActivity.class.getName().equals(check.getComponent().getClassName()))
            check = shadowOf(app).getNextStartedActivity();
        assertEquals(3, check.getIntExtra("mode", 0));
        assertTrue(typePin(check, "1234", false).isFinishing());

        // With a PIN set, the same preference starts the lock screen with mode 2. The right PIN
        // finishes it and clears pin_code_enabled, which is read with default true so that only an
        // explicit false passes.
        click(general, "pin");
        Intent remove = shadowOf(general.getActivity()).getNextStartedActivity();
        assertEquals(2, remove.getIntExtra("mode", 0));
        assertTrue(typePin(remove, "1234", false).isFinishing());
        assertFalse(app.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("pin_code_enabled", true));
    }

    @Test
    public void aWrongPinInTheCheckKeepsTheLockAndLeavingItExitsTheApp() throws Exception {
        // Writes the PIN straight into the "data" preferences instead of going through the
        // settings page.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("pin_code", "1234").putBoolean("pin_code_enabled", true).commit();
        Intent check = new Intent(RuntimeEnvironment.getApplication(), LockerActivity.class).putExtra("mode", 3);
        ActivityController<LockerActivity> controller =
                Robolectric.buildActivity(LockerActivity.class, check).setup();
        EditText input = (EditText) controller.get().findViewById(R.id.editText);
        // A partial PIN leaves the screen open. A wrong full PIN submitted with done empties the
        // field and keeps the lock.
        input.setText("12");
        assertFalse(controller.get().isFinishing());
        input.setText("9999");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", input.getText().toString());
        // Destroying the lock screen while it still stands sets the static exitRequested, which is
        // reset at once so later tests start from false.
        controller.pause().stop().destroy();
        assertTrue(LockerActivity.exitRequested);
        LockerActivity.exitRequested = false;
    }

    @Test
    public void turningTheLockScreenOrANewerOneOverItKeepsTheAppOpen() throws Exception {
        // With a PIN enabled, building the main screen starts the lock screen. As before, the
        // started intents are drained until the LockerActivity one.
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("pin_code", "1234").putBoolean("pin_code_enabled", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent check = shadowOf(app).getNextStartedActivity();
        while (check != null && !LockerActivity.class.getName().equals(check.getComponent().getClassName()))
            check = shadowOf(app).getNextStartedActivity();
        ActivityController<LockerActivity> locker = Robolectric.buildActivity(LockerActivity.class, check).setup();

        // the phone is turned: the lock screen comes back, the app stays
        locker.recreate();
        ShadowLooper.idleMainLooper();
        // exitRequested is read and reset before asserting, so a failed assertion cannot leave it
        // true for later tests.
        boolean exited = LockerActivity.exitRequested;
        LockerActivity.exitRequested = false;
        assertFalse(exited);
        assertFalse(locker.get().isFinishing());

        // to the background, then back through a chat notification: a newer lock screen takes the old one's place
        locker.pause().stop();
        main.pause().stop();
        // Opening a chat after both screens were stopped starts a new lock screen. Once that
        // screen is set up and the looper idled, the old lock is finishing, and destroying it must
        // not request an exit.
        Activity screen = Screens.open(new Intent(app, VkDialogActivity.class).putExtra("user_id", 2L)
                .putExtra("first_name", "Boris").putExtra("last_name", "Kern"));
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), again.getComponent().getClassName());
        Robolectric.buildActivity(LockerActivity.class, again).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(locker.get().isFinishing());
        locker.destroy();
        exited = LockerActivity.exitRequested;
        LockerActivity.exitRequested = false;
        assertFalse(exited);
    }

    @Test
    public void theValidationPageOpensOnTheApiDemandAndClosesWhenTheServerIsSatisfied() throws Exception {
        // need_validation is removed from user 6 in the server store so that signing in succeeds.
        // It is put back afterwards, so the demand first reaches the app through the long poll
        // service started next.
        org.json.JSONObject felix = standin.api.ApiServer.instance().store.find("users", 6);
        felix.remove("need_validation"); // signing in comes before the demand
        Screens.signIn(6);
        felix.put("need_validation", true);
        Robolectric.buildService(LongPollService.class).create().startCommand(0, 1);
        android.app.Application app = RuntimeEnvironment.getApplication();
        Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        final Activity page = Screens.open(shadowOf(app).getNextStartedActivity());
        assertTrue(page instanceof ValidationActivity);

        // the browser's part: load the page, follow its redirect, report the page that starts
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webView);
        // The test plays the browser: it opens the page's last loaded URL itself without following
        // redirects and expects a 302. It then reports the Location target to the WebViewClient as
        // a started page. After that, the page finishes with RESULT_OK and starts an activity with
        // fragmentCode 9, and j() on an a_2 built from the cache's token returns non-null.
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        get.setInstanceFollowRedirects(false);
        assertEquals(302, get.getResponseCode());
        shadowOf(web).getWebViewClient().onPageStarted(web, get.getHeaderField("Location"), null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(9, shadowOf(app).getNextStartedActivity().getIntExtra("fragmentCode", 0));
        assertTrue(new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId).j() != null);
    }

    @Test
    public void withNoNewerVersionTheCheckerSaysTheAppIsUpToDate() throws Exception {
        // Without changes to the app_update table, the checker's screen eventually shows the
        // app_already_updated text.
        final Activity checker = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UpdateCheckerActivity.class));
        final String upToDate = checker.getString(R.string.app_already_updated);
        Screens.waitFor(() -> Screens.text(checker.getWindow().getDecorView()).contains(upToDate));
    }

    @Test
    public void aboutChecksForANewVersionAndDownloadsIt() throws Exception {
        // The first app_update row gets av 2 and av_id "1_1", which the checker reports as a new
        // version. External storage is marked mounted for the download.
        org.json.JSONObject update = standin.api.ApiServer.instance().store.table("app_update").get(0);
        update.put("av", 2).put("av_id", "1_1");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PreferenceFragment about = section(5);
        about.getView().findViewById(R.id.update_button).performClick();
        final Activity checker = Screens.next(about.getActivity());
        final android.widget.Button button = (android.widget.Button) checker.findViewById(R.id.update_button);
        Screens.waitFor(() -> button.getVisibility() == android.view.View.VISIBLE);
        assertTrue(Screens.text(checker.getWindow().getDecorView()).contains(checker.getString(R.string.new_version_available)));

        // The update button starts UploaderService with task 11. The test runs that service
        // itself, waits for downloadingUpdate to clear, and expects the downloaded file to be 157
        // bytes.
        button.performClick();
        Intent task = shadowOf(checker).getNextStartedService();
        assertEquals(11, task.getIntExtra("task", 0));
        Robolectric.buildService(UploaderService.class, task).create().startCommand(0, 1);
        final java.io.File apk = new java.io.File(AppConfig.getAppStorageDir() + "2.apk");
        Screens.waitFor(() -> !UploaderService.downloadingUpdate);
        assertEquals(157, apk.length());
    }

    @Test
    public void unpaidTheUnlockMenuShowsAndAThirdAccountAndMenuReorderingAreRefused() throws Exception {
        addSecondAccount(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until notificationSound, set true before the test, turns false after the main
        // screen is built. Rebuilding the menu and idling the looper makes unlockPremiumItem's
        // visibility current.
        Screens.waitFor(() -> !Lounge.notificationSound);
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(main.unlockPremiumItem.isVisible());
        // Confirming the unlock dialog ends in the premium_not_purchased toast and leaves
        // notificationSound false.
        main.onOptionsItemSelected(main.unlockPremiumItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> main.getString(R.string.premium_not_purchased).equals(
                String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(Lounge.notificationSound);

        PreferenceFragment accounts = section(0);
        // Adding a third account is refused: no activity starts and a dialog shows instead.
        accounts.onOptionsItemSelected(new RoboMenuItem(R.id.accFrNew));
        assertNull(shadowOf(accounts.getActivity()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SidemenuEditor editor = Robolectric.buildActivity(SidemenuEditor.class).setup().get();
        // Moving the first side menu item to position 2 is refused as well: a dialog shows and
        // "friends" stays first.
        editor.listView.moveItem(0, 2);
        assertEquals("friends", editor.adapter.getItem(0).type);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
