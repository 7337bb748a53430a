/*
 * Robolectric tests drive GroupActivity, and the edit, creation, member and ban-list screens
 * opened from it, against the in-process ApiServer. They then check both the views and the rows in
 * the server's store. Every test begins with signedIn, which starts the servers, signs in user 1
 * and empties the wall cache. The static helpers are shared: page opens a community and waits for
 * its load, postMenu long-presses a post and picks an entry by its label, and row finds a store
 * row by group and user. After each click, most steps wait on a condition over the store or the
 * views rather than asserting at once.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.api.ApiServer;
import standin.api.Store;

import java.time.Duration;

/** F3 community page, F4 join/leave/bookmark/invite/link/message, F5 post actions, F6 edit, F7 create. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        // Emptying wallCache makes each test's first page load ask the server, so a reply cached
        // by an earlier test cannot fill this one; the cache test reopens a page within one test
        // to reach the cache on purpose.
        ResponseCache.wallCache.clear();
    }

    /**
     * Tests add rows to this store before opening a page, so the first load includes them, and
     * read it afterwards to check what a click changed.
     */
    static Store store() {
        return ApiServer.instance().store;
    }

    /**
     * The community page as Utils.openGroup starts it, its header and wall loaded, whichever of the reply and the
     * menu comes first; then the frames pass at which a phone builds the options menu.
     */
    static GroupActivity page(long groupId) throws Exception {
        // The group id is passed negated as uid, so page(58664023) sends uid -58664023.
        final GroupActivity a = (GroupActivity) Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("uid", -groupId));
        // A non-empty name shows that the header reply was applied; the other two conditions make
        // sure the wall request and the refresh indicator have both finished.
        Screens.waitFor(() -> !a.wallLoading && !a.refreshLayout.isRefreshing() && a.nameView.getText().length() > 0);
        // Advancing the main looper's clock runs tasks posted with delays of up to 100 ms, which a
        // plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    /** The texts of the posts in the page's wall list, one per line. */
    static String wall(GroupActivity a) {
        // Joining the texts makes contains checks match a substring of any one post, so a longer
        // text holding "Saturday hike" also matches.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < a.wallAdapter.getCount(); i++)
            out.append(((com.perm.kate.api.ba) a.wallAdapter.getItem(i)).d).append('\n');
        return out.toString();
    }

    /**
     * Scans the rows whose group_id equals group and returns the first whose user_id equals user,
     * or null; optLong gives 0 for a row without user_id. The same helper serves group_members,
     * fave_groups, group_invites, group_bans and group_requests.
     */
    static JSONObject row(String table, long group, long user) {
        for (JSONObject m : store().where(table, "group_id", group))
            if (m.optLong("user_id") == user)
                return m;
        return null;
    }

    static AlertDialog dialog() {
        // Each action that opens a dialog replaces the latest one, so callers fetch it again after
        // every click instead of keeping an earlier reference.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Long-presses the wall post and picks the menu entry with the label. */
    static void postMenu(GroupActivity a, long postId, int label) {
        // Items of other types in the list are skipped by the instanceof check, and the first post
        // whose e_3 equals postId is used.
        for (int i = 0; i < a.listView.getCount(); i++) {
            Object item = a.listView.getItemAtPosition(i);
            if (item instanceof com.perm.kate.api.ba && ((com.perm.kate.api.ba) item).e_3 == postId) {
                // A null view and id 0 are passed, so this relies on the listener working from the
                // position alone.
                a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, i, 0);
                AlertDialog menu = dialog();
                CharSequence[] items = shadowOf(menu).getItems();
                for (int k = 0; k < items.length; k++)
                    if (items[k].toString().equals(a.getString(label))) {
                        shadowOf(menu).clickOnItem(k);
                        return;
                    }
                throw new AssertionError("no menu entry " + a.getString(label));
            }
        }
        throw new AssertionError("no post " + postId);
    }

    @Test
    public void thePageShowsTheHeaderAndTheWallAndFiltersIt() throws Exception {
        final GroupActivity a = page(1);
        assertTrue(Screens.text(a).contains("Hiking Club"));
        assertTrue(Screens.text(a).contains("Next hike on Saturday"));
        // The whole wall is the failure message, so a failed check prints every post text.
        assertTrue(wall(a), wall(a).contains("Saturday hike"));
        // The postponed filter replaces the wall list: after the click "Autumn trip" appears and
        // "Saturday hike" is gone.
        a.postponedButton.performClick();
        Screens.waitFor(() -> wall(a).contains("Autumn trip"));
        assertFalse(wall(a).contains("Saturday hike"));
    }

    @Test
    public void aWallPostIsRepostedToMyWall() throws Exception {
        final GroupActivity a = page(1);
        for (int i = 0; i < a.listView.getCount(); i++) {
            Object item = a.listView.getItemAtPosition(i);
            if (item instanceof com.perm.kate.api.ba && ((com.perm.kate.api.ba) item).e_3 == 1) {
                // ListView children hold only the visible rows, so the position is offset by the
                // first visible one; the post must be on screen.
                a.listView.getChildAt(i - a.listView.getFirstVisiblePosition()).findViewById(R.id.vkProfileCardRepostButton).performClick();
                break;
            }
        }
        shadowOf(dialog()).clickOnItem(0);  // on my wall
        // The wait then looks for a post on user 1's wall that copies post 1 of owner -1, that is,
        // of group 1.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> store().where("posts", "owner_id", 1L).stream()
                .anyMatch(p -> p.optLong("copy_owner_id") == -1 && p.optLong("copy_post_id") == 1));
    }

    @Test
    public void aPageThatCouldNotLoadLoadsOnPullToRefresh() throws Exception {
        // The port is kept so the restarted server answers at the same address the activity uses.
        int port = ApiServer.instance().port();
        ApiServer.instance().stop();
        final GroupActivity a = (GroupActivity) Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("uid", -1L));
        // With the server stopped, the hidden progress bar marks the end of the failed load, not a
        // successful one.
        Screens.waitFor(() -> a.progressBar.getVisibility() == android.view.View.GONE);
        ApiServer back = ApiServer.start(port);
        synchronized (back.store) { // the same session once the connection is back
            back.store.table("tokens").add(new JSONObject().put("token", AccountCache.token).put("user_id", 1));
        }
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener and calls onRefresh, which a pull gesture would trigger.
        java.lang.reflect.Field pull = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(a.refreshLayout)).onRefresh();
        Screens.waitFor(() -> a.nameView.getText().length() > 0);
        assertTrue(wall(a).contains("Saturday hike"));
    }

    @Test
    public void aPageOpenedAgainFillsFromItsCachedReplyBeforeItsMenu() throws Exception {
        // The first open fills ResponseCache after setup emptied it, and the second open of the
        // same group reads that cached reply.
        page(1).finish();
        final GroupActivity a = page(1);
        assertTrue(Screens.text(a).contains("Hiking Club\nNext hike on Saturday"));
        assertTrue(Screens.text(a.sideButtons).contains(a.getString(R.string.members)));
        assertTrue(a.editMenuItem.isVisible());
        // The remove label is expected here, so the seeded store must already list group 1 among
        // user 1's bookmarks.
        assertEquals(a.getString(R.string.remove_from_bookmarks), a.bookmarkMenuItem.getTitle().toString());
    }

    @Test
    public void joinBookmarkAndLeaveACommunity() throws Exception {
        // Each step waits for its store row before the next click, so the join is saved before the
        // bookmark and the leave; leaving asks for confirmation first.
        final GroupActivity a = page(58664023);
        a.joinButton.performClick();
        Screens.waitFor(() -> row("group_members", 58664023, 1) != null);
        shadowOf(a).clickMenuItem(R.id.bookmark);
        Screens.waitFor(() -> row("fave_groups", 58664023, 1) != null);
        shadowOf(a).clickMenuItem(R.id.vkGroupLeaveCommunityMenu);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> row("group_members", 58664023, 1) == null);
    }

    @Test
    public void inviteAFriendCopyTheLinkAndMessageTheCommunity() throws Exception {
        final GroupActivity a = page(4);
        shadowOf(a).clickMenuItem(R.id.invite_friend);
        // Inviting starts a picker for a result, and this test plays that result with uid 2, which
        // must produce a group_invites row for group 4 and user 2.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VkConversationManagerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("uid", 2L));
        Screens.waitFor(() -> row("group_invites", 4, 2) != null);

        shadowOf(a).clickMenuItem(R.id.vkGroupCopyLinkMenu);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link for group 4 is expected as exactly "vk.com/club4".
        assertEquals("vk.com/club4", clip.getPrimaryClip().getItemAt(0).getText().toString());

        a.sendMessageButton.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(VkDialogActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void anAdminPinsAPostBansItsAuthorAndDeletesIt() throws Exception {
        // Post 9 is written by user 4 on the wall of group 1 (owner_id -1), so an admin of group 1
        // can pin, ban and delete against it.
        store().table("posts").add(new JSONObject().put("id", 9).put("owner_id", -1).put("from_id", 4)
                .put("date", 1700200000).put("text", "Selling boots"));
        final GroupActivity a = page(1);
        assertTrue(wall(a).contains("Selling boots"));

        postMenu(a, 1, R.string.pin_post);
        // The wait needs both the store's fixed_post set to 1 and D true on the first adapter
        // item, so the page must reflect the pin as well as the server.
        Screens.waitFor(() -> store().find("groups", 1).optLong("fixed_post") == 1 && ((com.perm.kate.api.ba) a.wallAdapter.getItem(0)).D);

        postMenu(a, 9, R.string.ban_user);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> row("group_bans", 1, 4) != null);

        postMenu(a, 9, R.string.delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> !wall(a).contains("Selling boots"));
        // A deleted post may stay in the table; the check passes when row 9 is either gone or has
        // deleted true.
        for (JSONObject p : store().where("posts", "owner_id", -1))
            assertFalse(p.optLong("id") == 9 && !p.optBoolean("deleted"));
    }

    static android.support.v4.app.Fragment shownFragment(Activity a) {
        // Screens opened by these tests host their content in a MainFragmentActivity fragment, so
        // the cast fails for any other activity.
        return ((MainFragmentActivity) a).currentFragment;
    }

    /** The edit menu as the page's edit item opens it, for the creator of group 1. */
    static Activity editMenu() throws Exception {
        final GroupActivity a = page(1);
        shadowOf(a).clickMenuItem(R.id.edit_group);
        return Screens.next(a);
    }

    static android.view.ViewGroup items(Activity menu) {
        // Tests reach menu entries by child index: 0 opens the information editor, 1 the links, 2
        // the status dialog, 3 the members and 4 the ban list. Reordering the layout breaks them.
        return (android.view.ViewGroup) shownFragment(menu).getView().findViewById(R.id.layout);
    }

    @Test
    public void theStatusAndTheInformationOfACommunityAreEdited() throws Exception {
        Activity menu = editMenu();
        items(menu).getChildAt(2).performClick();
        AlertDialog status = dialog();
        ((android.widget.EditText) shadowOf(status).getView()).setText("Hike cancelled");
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> "Hike cancelled".equals(store().find("groups", 1).optString("status")));

        items(menu).getChildAt(0).performClick();
        final Activity editor = Screens.next(menu);
        final GroupEditorFragment form = (GroupEditorFragment) shownFragment(editor);
        // Waiting for dataLoaded makes the form hold the server's values before the title is read
        // and changed.
        Screens.waitFor(() -> form.dataLoaded);
        assertEquals("Hiking Club", form.titleEditText.getText().toString());
        form.titleEditText.setText("Hill Club");
        form.doneButton.performClick();
        Screens.waitFor(() -> "Hill Club".equals(store().find("groups", 1).optString("name")));
    }

    @Test
    public void linksMembersAndTheBanListOfACommunityOpenWithTheirEntries() throws Exception {
        Activity menu = editMenu();
        items(menu).getChildAt(1).performClick();
        // Every entry is opened from the same menu activity, so each Screens.next(menu) takes the
        // next activity that the menu started.
        final Activity links = Screens.next(menu);
        Screens.waitFor(() -> Screens.text(links).contains("Trail map"));
        items(menu).getChildAt(3).performClick();
        final Activity members = Screens.next(menu);
        Screens.waitFor(() -> Screens.text(members).contains("Clara Dahl"));
        items(menu).getChildAt(4).performClick();
        final Activity bans = Screens.next(menu);
        Screens.waitFor(() -> Screens.text(bans).contains("Felix Gran"));
    }

    @Test
    public void theMembersStayListedWhenTheScreenIsRecreated() throws Exception {
        Activity menu = editMenu();
        items(menu).getChildAt(3).performClick();
        final org.robolectric.android.controller.ActivityController<MainFragmentActivity> members =
                Robolectric.buildActivity(MainFragmentActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        Screens.waitFor(() -> Screens.text(members.get()).contains("Clara Dahl"));
        members.recreate();
        Screens.waitFor(() -> Screens.text(members.get()).contains("Clara Dahl"));
    }

    @Test
    public void aNewCommunityIsCreatedAndOpensItsEditor() throws Exception {
        final Activity a = Screens.open(45);
        GroupCreatorFragment form = (GroupCreatorFragment) shownFragment(a);
        form.nameEdit.setText("Ski Friends");
        // Creating is followed by a wait for any started activity, which must be the editor for
        // the new group's id, and user 1 must be a member of it.
        form.doneButton.performClick();
        Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Activity editor = Screens.next(a);
        assertTrue(shownFragment(editor) instanceof GroupEditorFragment);
        assertEquals(store().first("groups", "name", "Ski Friends").getLong("id"), shownFragment(editor).getArguments().getLong("id"));
        assertNotNull(row("group_members", store().first("groups", "name", "Ski Friends").getLong("id"), 1));
    }

    @Test
    public void aNewCommunityOpensItsEditorWhenTheScreenIsTurnedWhileItIsCreated() throws Exception {
        final org.robolectric.android.controller.ActivityController<MainFragmentActivity> creator =
                Robolectric.buildActivity(MainFragmentActivity.class, Screens.screen(45)).setup();
        GroupCreatorFragment form = (GroupCreatorFragment) shownFragment(creator.get());
        form.nameEdit.setText("Ski Friends");
        synchronized (store()) { // the reply comes once the phone is turned, as on a slow connection
            form.doneButton.performClick();
            creator.recreate();
        }
        // After the lock is released, the recreated activity must start the editor, hide its
        // progress dialog and finish.
        final Activity a = creator.get();
        Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Activity editor = Screens.next(a);
        assertTrue(shownFragment(editor) instanceof GroupEditorFragment);
        assertEquals(store().first("groups", "name", "Ski Friends").getLong("id"), shownFragment(editor).getArguments().getLong("id"));
        assertFalse(((GroupCreatorFragment) shownFragment(a)).progressDialog.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aClosedCommunityGetsAJoinRequestAndABannedUserSeesTheBlacklistNotice() throws Exception {
        // Switching to user 5 shows group 3 as closed: the join button offers a request, and
        // clicking it adds a group_requests row but no membership.
        Screens.signIn(5);
        final GroupActivity closed = page(3);
        assertEquals(closed.getString(R.string.sendrequest), closed.joinButton.getText().toString());
        closed.joinButton.performClick();
        Screens.waitFor(() -> row("group_requests", 3, 5) != null);
        assertEquals(null, row("group_members", 3, 5));

        // With a ban row for user 5 in group 1, the page shows the blacklist notice in place of
        // the wall and hides the join button.
        store().table("group_bans").add(new JSONObject().put("group_id", 1).put("user_id", 5).put("admin_id", 1)
                .put("date", 1700000000).put("reason", 1).put("end_date", 0));
        final GroupActivity banned = page(1);
        Screens.waitFor(() -> banned.emptyMessageView.isShown());
        assertEquals(banned.getString(R.string.you_are_in_blacklist), banned.emptyMessageView.getText().toString());
        assertFalse(banned.joinButton.isShown());
    }

    @Test
    public void scrollingToTheEndOfTheWallLoadsTheNextPage() throws Exception {
        // The 20 added posts (ids 10 to 29) take dates that grow with their id. The first load
        // stops at 15 items and the next page brings the adapter to exactly 21, including "Trip
        // report 10", whose date is the oldest of the added ones.
        for (int i = 10; i < 30; i++)
            store().table("posts").add(new JSONObject().put("id", i).put("owner_id", -1).put("from_id", -1)
                    .put("date", 1700000000 + i).put("text", "Trip report " + i));
        final GroupActivity a = page(1);
        assertEquals(15, a.wallAdapter.getCount());
        a.listView.setSelection(a.listView.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The list's scroll listener is read by reflection and handed an idle state, the event a
        // list sends when scrolling stops near its end.
        java.lang.reflect.Field scroll = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        scroll.setAccessible(true);
        ((android.widget.AbsListView.OnScrollListener) scroll.get(a.listView))
                .onScrollStateChanged(a.listView, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.waitFor(() -> a.wallAdapter.getCount() == 21);
        assertTrue(wall(a).contains("Trip report 10"));
    }

    @Test
    public void anAdminPublishesASuggestedPost() throws Exception {
        // The test keeps this object and later waits on its own post_type turning to "post", so
        // the store must hold and update this same instance.
        final JSONObject suggested = new JSONObject().put("id", 12).put("owner_id", -1).put("from_id", 4)
                .put("date", 1700300000).put("text", "Can I bring my dog?").put("post_type", "suggest");
        store().table("posts").add(suggested);
        final GroupActivity a = page(1);
        a.suggestedButton.performClick();
        Screens.waitFor(() -> !a.wallLoading && wall(a).contains("Can I bring my dog?"));
        postMenu(a, 12, R.string.publish_now);

        // Publishing a suggested post starts the composer for a result, and the composer is opened
        // here from that intent.
        Activity composer = Screens.open(shadowOf(a).getNextStartedActivityForResult().intent);
        assertTrue(shownFragment(composer) instanceof AddWallPostFragment);
        shadowOf(composer).clickMenuItem(R.id.vkAddWallPostMenuPostButton);
        Intent upload;
        // Started services are drained until the first one whose task extra is 2.
        do
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (upload.getIntExtra("task", 0) != 2);
        // Robolectric does not run started services by itself, so the upload service is built and
        // given that command by hand.
        Robolectric.buildService(UploaderService.class, upload).create().startCommand(0, 1);
        Screens.waitFor(() -> "post".equals(suggested.optString("post_type")));
    }

    @Test
    public void aLinkIsAddedAMemberRemovedAndABanLifted() throws Exception {
        Activity menu = editMenu();
        items(menu).getChildAt(1).performClick();
        final Activity links = Screens.next(menu);
        Screens.waitFor(() -> Screens.text(links).contains("Trail map"));
        shadowOf(links).clickMenuItem(R.id.add);
        android.view.ViewGroup form = (android.view.ViewGroup) shadowOf(dialog()).getView();
        ((android.widget.EditText) form.getChildAt(0)).setText("Weather");
        ((android.widget.EditText) form.getChildAt(1)).setText("weather.example.org");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> store().first("group_links", "url", "https://weather.example.org") != null);
        assertEquals("Weather", store().first("group_links", "url", "https://weather.example.org").optString("name"));

        items(menu).getChildAt(3).performClick();
        final Activity people = Screens.next(menu);
        Screens.waitFor(() -> Screens.text(people).contains("Boris Kern"));
        android.widget.ListView list = (android.widget.ListView) people.findViewById(R.id.lvContacts);
        int at = 0;
        // Moves to the first position whose User has a equal to 2; the loop assumes such a row is
        // listed.
        while (((com.perm.kate.api.User) list.getItemAtPosition(at)).a != 2)
            at++;
        // getView builds a fresh row for that position, so its button works without the row being
        // on screen; entry 1 of the dialog it opens is then confirmed.
        list.getAdapter().getView(at, null, list).findViewById(R.id.vkFriendsChatButton).performClick();
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> row("group_members", 1, 2) == null);

        items(menu).getChildAt(4).performClick();
        final Activity bans = Screens.next(menu);
        final BlacklistFragment banList = (BlacklistFragment) shownFragment(bans);
        Screens.waitFor(() -> Screens.text(bans).contains("Felix Gran"));
        // The first listed ban is unbanned, and the wait expects user 6's row in group 1 to go, so
        // that ban must be first.
        banList.listView.getAdapter().getView(0, null, banList.listView).findViewById(R.id.unbanButton).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> row("group_bans", 1, 6) == null);
    }
}
