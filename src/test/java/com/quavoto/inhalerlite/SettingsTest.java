/*
 * Tests of the settings sections, from general and notifications to appearance. Each test opens a
 * section with AccountsTest.section, clicks a preference by its key and drives the dialog or
 * screen that opens. It then checks what landed in the default SharedPreferences and in static
 * fields such as AppPreferences and Lounge. A screen started for a result is opened by hand from
 * the captured request. Its result intent is then passed back with receiveResult using that same
 * request intent, so the section handles it as the answer to its own request.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** I1 settings, I2 colour scheme, drawer background, side menu order. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * These are the app's default shared preferences, fetched after sign-in in the set-up.
     */
    SharedPreferences prefs;

    @Before
    public void signedIn() throws Exception {
        // The servers start before signIn, because signIn gets its token from the API server.
        Screens.startServers();
        Screens.signIn(1);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void confirm(AlertDialog dialog) {
        // After the click, the test turns the main looper so that work the dialog posted runs
        // before the assertions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void generalSettingsSaveCompressionKeepingAValidWidthAndClearTheImageCache() throws Exception {
        // Section 1 is the one that holds the compression and image cache preferences.
        PreferenceFragment general = AccountsTest.section(1);
        // The same dialog is saved twice, first with width 800 and then with 0. The asserts below
        // expect 800 to stay, so a width of 0 does not replace a stored valid width, while quality
        // 50 is saved both times.
        for (String width : new String[] {"800", "0"}) {
            AccountsTest.click(general, "compression_options");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(50);
            ((EditText) dialog.findViewById(R.id.editText2)).setText(width);
            confirm(dialog);
        }
        assertEquals(50, prefs.getInt("compression_options_quality", 0));
        assertEquals(800, prefs.getInt("compression_options_maxw", 0));
        // The static fields must match the stored values, so saving also updates the in-memory
        // settings.
        assertEquals(50, AppPreferences.compressionQuality);
        assertEquals(800, AppPreferences.compressionMaxWidth);

        AccountsTest.click(general, "clear_image_cache");
        // Clearing the cache finishes in the background, so the test polls for the toast.
        // String.valueOf turns a missing toast into "null", which keeps equals from throwing while
        // it waits.
        Screens.waitFor(() -> general.getString(R.string.cache_clean_complete).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theNotificationLightTakesThePickedColour() throws Exception {
        PreferenceFragment notifications = AccountsTest.section(3);
        AccountsTest.click(notifications, "led_color");
        // The request is captured before the picker opens, because receiveResult needs that exact
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(notifications.getActivity()).getNextStartedActivityForResult();
        Activity picker = Screens.open(request.intent);
        ((ViewGroup) picker.findViewById(R.id.mainLayout)).getChildAt(2).performClick();
        picker.findViewById(R.id.ok).performClick();

        // The picker's result intent is delivered as the answer to the section's own request.
        shadowOf(notifications.getActivity()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The colour is stored as a long. The int cast keeps the low 32 bits, which is how it is
        // compared with the ARGB literal, a negative value as an int.
        assertEquals(0xfff52b00, (int) prefs.getLong("led_color_m", 0));
        assertEquals(0xfff52b00, AppPreferences.ledColor);
    }

    @Test
    public void aPickedColourSchemeIsSavedAndAsksForARestart() throws Exception {
        PreferenceFragment appearance = AccountsTest.section(2);
        AccountsTest.click(appearance, "app_color");
        ShadowActivity.IntentForResult request = shadowOf(appearance.getActivity()).getNextStartedActivityForResult();
        Activity picker = Screens.open(request.intent);
        ((ViewGroup) picker.findViewById(R.id.mainLayout)).getChildAt(9).performClick();
        ((ViewGroup) picker.findViewById(R.id.secondary_color_layout)).getChildAt(1).performClick(); // the orange accent
        ((android.widget.CheckBox) picker.findViewById(R.id.checkBox)).setChecked(true);
        picker.findViewById(R.id.ok).performClick();
        // Tapping ok must finish the picker. Its result intent is only read after that.
        assertTrue(picker.isFinishing());

        shadowOf(appearance.getActivity()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Child 9 of the main layout was clicked, and the saved colour is expected to be
        // presetColors[9], so child order follows the preset order.
        assertEquals(ThemeColors.presetColors[9], (int) prefs.getLong("app_color", 0));
        assertEquals(0xFFFFAB40, (int) prefs.getLong("app_tabs_color", 0));
        // The latest dialog is the restart prompt that saving a scheme brings up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWallPhotoBecomesTheDrawerBackground() throws Exception {
        PreferenceFragment appearance = AccountsTest.section(2);
        AccountsTest.click(appearance, "drawer_background_changer");
        // Screens.next opens the screen the section started, so it can be driven.
        final Activity picker = Screens.next(appearance.getActivity());
        final ViewGroup backgrounds = (ViewGroup) picker.findViewById(R.id.layout);
        // The backgrounds load in the background, so the test waits for the progress bar to go and
        // at least one child to exist before clicking the last one.
        Screens.waitFor(() -> picker.findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE && backgrounds.getChildCount() > 0);
        backgrounds.getChildAt(backgrounds.getChildCount() - 1).performClick();
        assertTrue(picker.isFinishing());
        // Only the end of the path is checked, because the saved value is a full path under the
        // app's files directory.
        assertTrue(prefs.getString("drawer_background", "").endsWith("/files/img-p6.png"));
        assertEquals(prefs.getString("drawer_background", ""), Lounge.drawerBackgroundUrl);
    }

    @Test
    public void paidTheSideMenuOrderIsSaved() throws Exception {
        PreferenceFragment appearance = AccountsTest.section(2);
        AccountsTest.click(appearance, "sidemenu_editor");
        SidemenuEditor editor = (SidemenuEditor) Screens.next(appearance.getActivity());
        Lounge.notificationSound = true; // paid, set by the test alone
        // Moving the entry at index 0 to index 2 moves the first two entries up by one. The saved
        // order therefore starts with the old second and third entries, then the moved one.
        editor.listView.moveItem(0, 2);
        assertTrue(prefs.getString("sidemenu_items_qw", "").startsWith("photos,videos,friends,music"));
    }

    @Test
    public void theBubblePreferenceOpensThePreviewOfASampleBubble() throws Exception {
        PreferenceFragment appearance = AccountsTest.section(2);
        ListView list = (ListView) appearance.getView().findViewById(android.R.id.list);
        int position = 0;
        // The search stops at the last index even when no row holds the preference, so the click
        // below never goes past the end of the list.
        while (position < list.getCount() - 1 && list.getItemAtPosition(position) != appearance.findPreference("bubble_color"))
            position++;
        // A row view is built from the adapter and passed in, as the ListView itself would do on a
        // tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Activity editor = Screens.next(appearance.getActivity());
        assertTrue(editor instanceof com.quavoto.views.MessagesBubbleColorEditor);
        // The editor's preview shows a sample message, and its text is checked here.
        assertTrue(Screens.text(editor).contains("Test message"));
    }
}
