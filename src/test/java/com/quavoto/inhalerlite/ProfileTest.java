/*
 * Robolectric tests that drive the profile screens, the profile editor and the photo upload path,
 * with user 1 signed in against the local API server. Most tests open a profile through an intent,
 * wait until its wall has loaded, then press buttons, menu items and dialog buttons. They check
 * the views and also the JSON rows held in the ApiServer store. The static helpers are shared by
 * every test: dialog and input reach the newest AlertDialog, find searches view trees, row scans a
 * store table, and inFrames waits while moving the main looper's clock forward.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** E3 a user's profile, E4 friend buttons and message, E6 profile menus, E7 post cards. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs before each test. The servers are started first so that signing in and loading
     * preferences have something to reach.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AppPreferences.loadPreferences();
    }

    /** Opens a profile as Utils.startProfile does and waits for its page. */
    static VkProfileFragment profile(long uid) throws Exception {
        // The uid goes in as a long extra, so callers pass a long or an int that widens to one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", uid);
        final ProfileActivity host = (ProfileActivity) Screens.open(intent);
        // The cast assumes the activity put a VkProfileFragment in currentFragment once it opened.
        final VkProfileFragment profile = (VkProfileFragment) host.currentFragment;
        // Both conditions are needed. The adapter exists from the first reply, but wall rows can
        // still be arriving until loading turns false.
        Screens.waitFor(() -> profile.wallAdapter != null && !profile.loading);
        return profile;
    }

    /**
     * Gives whichever AlertDialog was shown most recently. Callers rely on calling it right after
     * the click that opened the dialog they want.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text field of the latest dialog. */
    static EditText input() {
        return find(dialog().getWindow().getDecorView(), EditText.class);
    }

    /**
     * A depth-first, pre-order search that returns the first match, or null if none is found. The
     * view itself is tested first, so passing a matching view returns that view.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits as Screens.waitFor does, with the main looper's clock moving on a frame at each turn. */
    static void inFrames(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each poll advances the main looper by 16 ms before testing the condition. Delayed posts
        // on the main thread can therefore fire while the test waits.
        Screens.waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    static void menu(VkProfileFragment profile, int id) {
        // Dispatches an options-menu selection by id to the activity that hosts the fragment.
        shadowOf(profile.getActivity()).clickMenuItem(id);
    }

    /**
     * Joins each adapter item's d field with a newline after every item. A one-item wall gives
     * that item's text followed by "\n", and an empty wall gives "".
     */
    static String wall(VkProfileFragment profile) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < profile.wallAdapter.getCount(); i++)
            out.append(((com.perm.kate.api.ba) profile.wallAdapter.getItem(i)).d).append('\n');
        return out.toString();
    }

    /** The stand-in's row of the table with the two column values, or null. */
    static JSONObject row(String table, String column1, long value1, String column2, long value2) {
        // The scan holds the store's lock, so it can't overlap other code that synchronizes on the
        // store. optLong yields 0 for a missing column, so a row without the column matches only
        // when the value asked for is 0.
        standin.api.Store store = standin.api.ApiServer.instance().store;
        synchronized (store) {
            for (JSONObject r : store.table(table))
                if (r.optLong(column1) == value1 && r.optLong(column2) == value2)
                    return r;
        }
        return null;
    }

    @Test
    public void aUsersProfileShowsInfoCountersPhotosAndWall() throws Exception {
        VkProfileFragment profile = profile(2);
        // Screens.text flattens the page's text. The next check looks only at its first two lines.
        String shown = Screens.text(profile.getView());
        assertTrue(shown.startsWith("Boris Kern\nonline\n"));
        assertEquals("Which opening do you play most?\n", wall(profile));
        assertEquals(1, profile.photoLayout.getChildCount());
        // The first side button is the friends counter. Its counter text is checked against the
        // friend count in the store.
        TextView friends = (TextView) profile.sideButtonsLayout.getChildAt(0).findViewById(R.id.counter);
        assertEquals("2", friends.getText().toString());
    }

    @Test
    public void aReplyBeforeTheMenuFillsThePageAndTheFriendButtons() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", 5L);
        // The activity is brought up to resume without visible(), so no frame has been drawn yet
        // when the reply comes in.
        org.robolectric.android.controller.ActivityController<ProfileActivity> eva =
                org.robolectric.Robolectric.buildActivity(ProfileActivity.class, intent).create().start().postCreate(null).resume();
        final VkProfileFragment profile = (VkProfileFragment) eva.get().currentFragment;
        Screens.waitFor(() -> profile.wallAdapter != null && !profile.loading);  // the fast server's reply, before the first frame
        eva.visible();
        // After visible(), the list and the add button must already be showing, filled from a
        // reply that came before the first frame.
        assertEquals(View.VISIBLE, profile.listView.getVisibility());
        assertEquals(View.VISIBLE, profile.addButton.getVisibility());
        assertFalse(profile.removeFriendMenuItem.isVisible());
    }

    @Test
    public void scrollingToTheEndOfA17PostWallLoadsTheLast2() throws Exception {
        // Adds 16 posts for owner 3, with ids 2 through 17. Together with the row the store
        // already holds for that owner, this makes the 17 that the wall reaches at the end.
        standin.api.Store store = standin.api.ApiServer.instance().store;
        synchronized (store) {
            for (int i = 2; i <= 17; i++)
                store.table("posts").add(new JSONObject().put("id", i).put("owner_id", 3).put("from_id", 3)
                        .put("date", 1700000000 + i).put("text", "Note " + i));
        }
        final VkProfileFragment profile = profile(3);
        // The first page holds 15 posts, which leaves 2 for the next page.
        assertEquals(15, profile.wallAdapter.getCount());
        final ListView list = profile.listView;
        list.setSelection(list.getCount() - 2);  // the last post, above the footer
        // Waits for layout to put the end of the list on screen, since the load trigger reads the
        // visible positions.
        inFrames(() -> list.getLastVisiblePosition() >= list.getCount() - 3);
        // Reads the scroll listener the fragment installed, from AbsListView's private field.
        // Calling it with the idle state is what asks for the next page.
        java.lang.reflect.Field scroll = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        scroll.setAccessible(true);
        ((android.widget.AbsListView.OnScrollListener) scroll.get(list))
                .onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.waitFor(() -> profile.wallAdapter.getCount() == 17);

        profile.onRefreshStarted(list);  // pulled to refresh: the first page again, and the last 2 once more at the end
        // Getting back to 15 shows that the refresh replaced the rows rather than adding to them,
        // so paging must start over from the first page.
        Screens.waitFor(() -> !profile.loading && profile.wallAdapter.getCount() == 15);
        list.setSelection(list.getCount() - 2);
        inFrames(() -> list.getLastVisiblePosition() >= list.getCount() - 3);
        ((android.widget.AbsListView.OnScrollListener) scroll.get(list))
                .onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.waitFor(() -> profile.wallAdapter.getCount() == 17);
    }

    @Test
    public void theWallFilterShowsTheOwnersPostsOnly() throws Exception {
        final VkProfileFragment profile = profile(1);
        // User 1's wall starts with 2 posts, one of them by someone else.
        assertEquals(2, profile.wallAdapter.getCount());
        menu(profile, R.id.filterMenu);
        // Item 1 of the filter dialog limits the wall to the owner's own posts.
        shadowOf(dialog()).clickOnItem(1);
        Screens.waitFor(() -> !profile.loading && profile.wallAdapter.getCount() == 1);
        assertEquals("Back from the lakes, the trail was dry all the way.\n", wall(profile));
    }

    @Test
    public void acceptingFromTheProfileMakesFriendsAndChatOpensTheDialog() throws Exception {
        final VkProfileFragment profile = profile(4);
        // Profile 4 has a request pending to user 1, so the accept button shows.
        assertEquals(View.VISIBLE, profile.acceptButton.getVisibility());
        profile.acceptButton.performClick();
        Screens.waitFor(() -> profile.acceptButton.getVisibility() == View.GONE);
        // Either direction of the friends row counts, because the test does not depend on how the
        // server stores the pair.
        assertTrue(row("friends", "user_id", 1, "friend_id", 4) != null || row("friends", "user_id", 4, "friend_id", 1) != null);

        profile.chatButton.performClick();
        // The chat button starts the dialog activity directly, with the other user's id as a long
        // extra.
        Intent chat = shadowOf(profile.getActivity()).getNextStartedActivity();
        assertEquals(VkDialogActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(4L, chat.getLongExtra("user_id", 0));
    }

    @Test
    public void addingAndRemovingFriendsReachTheServer() throws Exception {
        final VkProfileFragment eva = profile(5);
        assertEquals(View.VISIBLE, eva.addButton.getVisibility());
        // The add button opens a dialog whose text field holds the message sent with the request.
        eva.addButton.performClick();
        input().setText("Hello Eva");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> eva.addButton.getVisibility() == View.GONE);
        // The request row is found by sender and receiver, and it must keep the typed message.
        assertEquals("Hello Eva", row("friend_requests", "from_id", 1, "to_id", 5).optString("message"));

        final VkProfileFragment boris = profile(2);
        // Removing asks for confirmation first. Once confirmed, the add button comes back.
        menu(boris, R.id.vkProfileRemoveFromFriendsMenu);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> boris.addButton.getVisibility() == View.VISIBLE);
        // Only the user_id 1 to friend_id 2 direction is checked here.
        assertEquals(null, row("friends", "user_id", 1, "friend_id", 2));
    }

    @Test
    public void ownMenusSetTheStatusCopyTheLinkAddAndDeleteAPost() throws Exception {
        final VkProfileFragment profile = profile(1);
        menu(profile, R.id.vkProfileSetStatusMenu);
        input().setText("Out hiking");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> profile.statusView.getText().toString().equals("Out hiking"));
        // The status must reach both the page's status view and the users row in the store.
        assertEquals("Out hiking", standin.api.ApiServer.instance().store.find("users", 1).optString("status"));

        menu(profile, R.id.vkProfileCopyLinkMenu);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the profile address as plain text in the first clip item.
        assertEquals("vk.com/id1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(profile, R.id.vkProfileAddPostMenu);
        // Add post starts an activity for a result, with extras for the editor screen and the wall
        // owner.
        Intent add = shadowOf(profile.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(3, add.getIntExtra("fragment", 0));
        assertEquals(1L, add.getLongExtra("owner_id", 0));

        // Takes adapter item 1's e_3 value, which is later matched against the posts table's id
        // column.
        long postId = ((com.perm.kate.api.ba) profile.wallAdapter.getItem(1)).e_3;
        ListView list = profile.listView;
        // Positions passed to the long-click listener count the list headers, so adapter index 1
        // becomes headers plus 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + 1, 0);
        // Item 0 of the context dialog asks to delete. The next dialog confirms the deletion.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> profile.wallAdapter.getCount() == 1);
        // The row stays in the table with its deleted flag set, rather than being removed.
        assertTrue(row("posts", "owner_id", 1, "id", postId).optBoolean("deleted"));
    }

    @Test
    public void aCardLikesItsPostAndOpensItsComments() throws Exception {
        final VkProfileFragment profile = profile(1);
        // The order of the two wall items is not fixed, so the index whose e_3 equals 2 is chosen.
        int index = ((com.perm.kate.api.ba) profile.wallAdapter.getItem(0)).e_3 == 2 ? 0 : 1;
        // getView inflates a card outside the list, so its buttons can be pressed without
        // scrolling.
        View card = profile.wallAdapter.getView(index, null, profile.listView);
        card.findViewById(R.id.vkProfileCardLikesButton).performClick();
        Screens.waitFor(() -> likeOf(1, 2) != null);

        card.findViewById(R.id.vkProfileCardCommentsButton).performClick();
        Intent post = shadowOf(profile.getActivity()).getNextStartedActivity();
        // The comments button opens a post screen that carries the post and owner ids.
        assertEquals(4, post.getIntExtra("fragment", 0));
        assertEquals(2L, post.getLongExtra("post_id", 0));
        assertEquals(1L, post.getLongExtra("owner_id", 0));
    }

    @Test
    public void aCardPhotoOpensTheViewer() throws Exception {
        // Builds post 3 with a photo attachment copied from the photo row with owner 1 and id 1.
        // Its date is later than those of the other rows, so it lands at adapter index 0, as
        // asserted below.
        standin.api.Store store = standin.api.ApiServer.instance().store;
        synchronized (store) {
            JSONObject photo = null;
            for (JSONObject p : store.table("photos"))
                if (p.optLong("owner_id") == 1 && p.optLong("id") == 1)
                    photo = p;
            store.table("posts").add(new JSONObject().put("id", 3).put("owner_id", 1).put("from_id", 1).put("date", 1800000000)
                    .put("text", "Lake").put("attachments", new org.json.JSONArray().put(new JSONObject().put("type", "photo").put("photo", photo))));
        }
        final VkProfileFragment profile = profile(1);
        assertEquals(3, ((com.perm.kate.api.ba) profile.wallAdapter.getItem(0)).e_3);
        View card = profile.wallAdapter.getView(0, null, profile.listView);
        // The clickable image sits somewhere inside the attachment container, so it is found by
        // type.
        find(card.findViewById(R.id.vkProfileCardPhotoAttachment), com.quavoto.views.ResizableImageView.class).performClick();
        Intent viewer = shadowOf(profile.getActivity()).getNextStartedActivity();
        assertEquals(VkImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives photo ids as strings, and this photo's id is "1".
        assertEquals("1", viewer.getStringArrayListExtra("pids").get(0));
    }

    static JSONObject likeOf(long owner, long post) {
        // row returns the first match for this owner and item. If that row is for another type or
        // user, the result is null even when a later row would fit.
        JSONObject like = row("likes", "owner_id", owner, "item_id", post);
        return like != null && like.optString("type").equals("post") && like.optLong("user_id") == 1 ? like : null;
    }

    @Test
    public void aGalleryPhotoPickedStandaloneBecomesTheProfilePhoto() throws Exception {
        // Writes an 8 by 8 PNG to the cache directory, to serve as the picked gallery file.
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Opens screen 29 as a standalone picker that allows only the gallery and at most one
        // attachment.
        Intent intent = Screens.screen(29)
                .putExtra("temp_images_count", 0).putExtra("only_gallery", true).putExtra("standalone", true).putExtra("attach_limit", 1);
        MainFragmentActivity host = (MainFragmentActivity) Screens.open(intent);
        ((PhotoSelectorFragment) host.currentFragment).startBucketPicker(
                new Intent(host, MainFragmentActivity.class).putExtra("fragment", 30));
        // Keeps the for-result intent so that receiveResult can route the reply to the picker.
        Intent bucket = shadowOf(host).getNextStartedActivityForResult().intent;
        BucketItem item = new BucketItem();
        item.path = photo.getPath();
        java.util.ArrayList<BucketItem> picked = new java.util.ArrayList<BucketItem>();
        picked.add(item);
        // Delivers result code 1000 with one selected photo marked as accepted, as the bucket
        // screen would.
        shadowOf(host).receiveResult(bucket, 1000, new Intent().putExtra("count", 1)
                .putParcelableArrayListExtra("selected_photos", picked).putExtra("accepted", true));

        Intent upload;
        // Other services may have been started first, so started services are skipped until the
        // uploader comes up.
        do
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!upload.getComponent().getClassName().equals(UploaderService.class.getName()));
        assertEquals(7, upload.getIntExtra("task", 0));
        // Runs the uploader inside the test with flags 0 and start id 1, so the upload reaches the
        // server.
        org.robolectric.Robolectric.buildService(UploaderService.class, upload).create().startCommand(0, 1);
        Screens.waitFor(() -> standin.api.ApiServer.instance().store.find("users", 1).has("photo_200"));
        // Once the photo is set, the standalone host finishes itself.
        assertTrue(host.isFinishing());
    }

    @Test
    public void editingTheOwnProfileWithTheCityPickerSavesIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileManagerActivity.class).putExtra("id", 1L);
        final ProfileManagerActivity manager = (ProfileManagerActivity) Screens.open(intent);
        // Frames come as time passes, so the country spinner settles before the saved city shows, as on a phone.
        inFrames(() -> manager.editorFragment != null && manager.editorFragment.settings != null);
        final ProfileManagerActivity.ProfileEditorFragment editor = manager.editorFragment;
        assertEquals("Anna", editor.firstNameEdit.getText().toString());
        // The hometown is typed before the saved city shows, and the save at the end must still
        // keep it.
        editor.hometownEdit.setText("Lund");
        final long settled = System.currentTimeMillis() + 800;  // the form shows the saved city after 500 ms
        inFrames(() -> System.currentTimeMillis() > settled);

        editor.cityButton.performClick();
        final AlertDialog cities = dialog();
        // Typing part of a name makes the city dialog search. The wait below expects two results.
        input().setText("Upp");
        final ListView list = find((View) input().getParent(), ListView.class);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Picks the second result. The positive button then applies it, and idling the looper lets
        // the button text update.
        list.performItemClick(null, 1, 1);
        cities.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("Uppsala", editor.cityButton.getText().toString());

        // The done menu item saves the form and finishes the activity. The store is read only
        // after finishing.
        shadowOf(manager).clickMenuItem(R.id.done);
        Screens.waitFor(() -> manager.isFinishing());
        JSONObject me = standin.api.ApiServer.instance().store.find("users", 1);
        assertEquals("Lund", me.optString("home_town"));
        assertEquals("Uppsala", me.getJSONObject("city").optString("title"));
    }

    @Test
    public void aTurnedProfileEditorStillSavesTheForm() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileManagerActivity.class).putExtra("id", 1L);
        org.robolectric.android.controller.ActivityController<ProfileManagerActivity> turned =
                org.robolectric.Robolectric.buildActivity(ProfileManagerActivity.class, intent).setup();
        turned.recreate();  // the phone is turned
        final ProfileManagerActivity manager = turned.get();
        // The editor fragment and its settings are rebuilt in the new instance before the form can
        // be edited.
        inFrames(() -> manager.editorFragment != null && manager.editorFragment.settings != null);
        manager.editorFragment.hometownEdit.setText("Lund");
        shadowOf(manager).clickMenuItem(R.id.done);
        Screens.waitFor(() -> manager.isFinishing());
        assertEquals("Lund", standin.api.ApiServer.instance().store.find("users", 1).optString("home_town"));
    }

    @Test
    public void aLastfmAccountIsLinkedAndRemovedFromTheProfileManager() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileManagerActivity.class).putExtra("id", 1L);
        final ProfileManagerActivity manager = (ProfileManagerActivity) Screens.open(intent);
        // The account tab is on page 1 of the pager, and its fragment appears only after that page
        // is created.
        manager.viewPager.setCurrentItem(1);
        inFrames(() -> manager.lastfmFragment != null && manager.lastfmFragment.getView() != null);
        final View lastfm = manager.lastfmFragment.getView();
        // This button opens a login dialog with login and password fields.
        lastfm.findViewById(R.id.button).performClick();
        ((EditText) dialog().findViewById(R.id.login)).setText("annaberg");
        ((EditText) dialog().findViewById(R.id.password)).setText("listen1");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main layout shows once the account is linked, and the account is also saved to the
        // accounts database.
        Screens.waitFor(() -> lastfm.findViewById(R.id.main).getVisibility() == View.VISIBLE);
        assertEquals("annaberg", ((TextView) lastfm.findViewById(R.id.name)).getText().toString());
        assertEquals("annaberg", new LastFmAccountsDatabase(manager, null).loadAccount(1).getLabel());

        // Removing asks for confirmation first. After that, the no-account layout shows and the
        // database holds no account for id 1.
        lastfm.findViewById(R.id.remove).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, lastfm.findViewById(R.id.noacclayout).getVisibility());
        assertEquals(null, new LastFmAccountsDatabase(manager, null).loadAccount(1));
    }
}
