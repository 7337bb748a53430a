/*
 * Robolectric tests for the groups screen, its invitations tab, a group's board topics and a
 * community's links. @Before signs in user 1 and clears the cached group lists and adminLoaded so
 * each test loads afresh. Each test opens a screen with Screens.open and reaches its fragment as
 * currentFragment. It then acts on grid and list rows, menu items and AlertDialog items.
 * Screens.waitFor polls until the ApiServer store or an adapter shows the result. member reads
 * group_members to check whether a user belongs to a group.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.perm.kate.api.Group;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import standin.api.ApiServer;

/** F1 groups and events lists, F2 invitations, F8 board topics. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AccountCache.groups = new ArrayList<Group>();
        AccountCache.publicGroups = new ArrayList<Group>();
        AccountCache.adminLoaded = false;
    }

    /**
     * Filters group_members by group and compares user_id with optLong, so a row lacking that
     * column counts as user 0.
     */
    static boolean member(long group, long user) {
        for (JSONObject m : ApiServer.instance().store.where("group_members", "group_id", group))
            if (m.optLong("user_id") == user)
                return true;
        return false;
    }

    @Test
    public void myGroupsAndEventsAreListedAndAGroupOpensItsPage() throws Exception {
        final Activity a = Screens.open(15, "uid", 1L);
        final GroupsFragment groups = (GroupsFragment) ((MainFragmentActivity) a).currentFragment;
        // User 1 is expected to have two groups in the groups tab and one event in the events tab.
        Screens.waitFor(() -> groups.groupsTab.adapter != null && groups.groupsTab.adapter.getCount() == 2);
        assertEquals(1, groups.eventsTab.adapter.getCount());
        assertEquals("Spring Meetup", ((Group) groups.eventsTab.adapter.getItem(0)).b);
        // Clicking a group must start GroupActivity with uid set to the negated field a of that
        // Group. For example, a group whose a is 1 opens with uid -1.
        groups.groupsTab.grid.performItemClick(null, 0, 0);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(-((Group) groups.groupsTab.adapter.getItem(0)).a, page.getLongExtra("uid", 0));
    }

    @Test
    public void anotherUsersGroupsInPickModeReturnTheChosenGroup() throws Exception {
        // With pick set, choosing a group finishes the screen with a result instead of opening a
        // page; group_id 2 is the first group listed for user 2.
        final Activity a = Screens.open(15, "uid", 2L, "pick", true);
        final GroupsFragment groups = (GroupsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> groups.groupsTab.adapter != null && groups.groupsTab.adapter.getCount() > 0);
        groups.groupsTab.grid.performItemClick(null, 0, 0);
        assertTrue(a.isFinishing());
        assertEquals(2L, shadowOf(a).getResultIntent().getLongExtra("group_id", 0));
    }

    @Test
    public void anInvitationIsAccepted() throws Exception {
        // groupsCount is seeded to 1 before opening, matching the one invitation the invites tab
        // then shows.
        AccountCache.groupsCount = 1;
        final Activity a = Screens.open(15, "uid", 1L);
        final GroupsFragment groups = (GroupsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> groups.invitesFragment.listView.getAdapter() != null);
        ListView list = groups.invitesFragment.listView;
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Chess Lovers", ((android.widget.TextView) row.findViewById(R.id.vkFriendsName)).getText().toString());
        row.findViewById(R.id.vkFriendsAcceptButton).performClick();
        // Acceptance is confirmed by user 1 appearing among group 2's members, after which the row
        // leaves the adapter.
        Screens.waitFor(() -> member(2, 1));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aTopicIsCreatedOpenedAndAnswered() throws Exception {
        // Opens group 1's topics as an admin who may create topics; the group starts with two
        // topics.
        final Activity a = Screens.open(17, "gid", 1L, "is_admin", true, "can_create_topic", true);
        final TopicsFragment topics = (TopicsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> topics.adapter != null && topics.adapter.getCount() == 2);
        assertTrue(Screens.text(a).contains("Gear list"));

        shadowOf(a).clickMenuItem(R.id.vkTopicsAdd);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The test relies on the dialog view's child order. Text in child 0 becomes the new
        // topic's c field, and text in child 1 later shows in the topic's comment list.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("Autumn trip");
        ((EditText) form.getChildAt(1)).setText("Where to?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> topics.adapter.getCount() == 3);

        ListView list = topics.topicsListView;
        int at = -1;
        // Scans for the item whose c is "Autumn trip"; if several match, the last one wins.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof com.perm.kate.api.x && "Autumn trip".equals(((com.perm.kate.api.x) list.getItemAtPosition(i)).c))
                at = i;
        list.performItemClick(null, at, 0);
        final Activity topic = Screens.next(a);
        final AlbumFragment page = (AlbumFragment) ((MainFragmentActivity) topic).currentFragment;
        Screens.waitFor(() -> Screens.text(page.commentList).contains("Where to?"));
        page.commentEdit.setText("The lakes");
        page.sendButton.performClick();
        // Sending opens a dialog and item 0 is chosen. The answer must be stored exactly once in
        // topic_comments and then appear in the comment list.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Screens.waitFor(() -> ApiServer.instance().store.where("topic_comments", "text", "The lakes").size() == 1);
        Screens.waitFor(() -> Screens.text(page.commentList).contains("The lakes"));
    }

    @Test
    public void anAnswerWhosePhotoFailsToUploadIsKeptAndNotSentWithoutIt() throws Exception {
        final Activity a = Screens.open(17, "gid", 1L, "is_admin", true);
        final TopicsFragment topics = (TopicsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> topics.adapter != null && topics.adapter.getCount() == 2);
        ListView list = topics.topicsListView;
        int at = 0;
        // Steps through the list to the first item whose field a is 1.
        while (((com.perm.kate.api.x) list.getItemAtPosition(at)).a != 1)
            at++;
        list.performItemClick(null, at, 0);
        final Activity topic = Screens.next(a);
        final AlbumFragment page = (AlbumFragment) ((MainFragmentActivity) topic).currentFragment;
        Screens.waitFor(() -> page.commentAdapter != null && page.commentAdapter.getCount() > 0);

        // After PhotosTest.attachPicturesTheLastGone runs with "tent.png", sending must fail with
        // the error_uploading toast. No comment may be stored, and both the typed text and the
        // single attachment must stay in place.
        PhotosTest.attachPicturesTheLastGone(topic, page.attachButton, "tent.png");
        page.commentEdit.setText("My tent");
        page.sendButton.performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Screens.waitFor(() -> topic.getString(R.string.error_uploading).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(ApiServer.instance().store.where("topic_comments", "text", "My tent").isEmpty());
        assertEquals("My tent", page.commentEdit.getText().toString());
        assertEquals(1, page.attachAdapter.getCount());
    }

    @Test
    public void theManagementFilterKeepsOnlyCommunitiesIManage() throws Exception {
        final Activity a;
        synchronized (ApiServer.instance().store) { // the groups come once the tabs are laid out, as on a device
            a = Screens.open(15, "uid", 1L);
        }
        final GroupsFragment groups = (GroupsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> groups.eventsTab.adapter != null && groups.eventsTab.adapter.getCount() == 1);
        ((AwesomeActivity) a).getSpinner().setSelection(1);
        // Idling the main looper for 100 ms lets the spinner's selection callback, and anything it
        // posts, run before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screens.waitFor(() -> groups.eventsTab.adapter.getCount() == 0);
        assertEquals(2, groups.groupsTab.adapter.getCount());
        ((AwesomeActivity) a).getSpinner().setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screens.waitFor(() -> groups.eventsTab.adapter.getCount() == 1);
    }

    @Test
    public void anAdminPinsClosesAndDeletesATopic() throws Exception {
        final Activity a = Screens.open(17, "gid", 1L, "is_admin", true);
        final TopicsFragment topics = (TopicsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> topics.adapter != null && topics.adapter.getCount() == 2);
        final ListView list = topics.topicsListView;
        int at = 0;
        while (((com.perm.kate.api.x) list.getItemAtPosition(at)).a != 1)
            at++;
        // The later waits poll this same object, which relies on find returning the row held in
        // the store rather than a copy.
        final JSONObject row = ApiServer.instance().store.find("topics", 1);

        // Each long press reopens the topic menu. Items 0, 1 and 2 are checked through is_fixed,
        // is_closed and deleted, and item 2 also needs its confirmation dialog's positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Screens.waitFor(() -> row.optBoolean("is_fixed"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Screens.waitFor(() -> row.optBoolean("is_closed"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> topics.adapter.getCount() == 1 && row.optBoolean("deleted"));
    }

    @Test
    public void aTopicDeletedBeforeTheNextPageLeavesNoTopicOut() throws Exception {
        // With the two existing topics this makes 102, and the first page shows 100. Deleting one
        // leaves 101 on the server and 99 shown. Loading more must then bring the adapter to
        // exactly 101, so no topic is skipped because the list has shifted by one.
        for (int i = 0; i < 100; i++)
            ApiServer.instance().store.table("topics").add(new JSONObject().put("id", 100 + i).put("group_id", 1)
                    .put("title", "Trip " + i).put("created", 1600000000 + i).put("created_by", 1));
        final Activity a = Screens.open(17, "gid", 1L, "is_admin", true);
        final TopicsFragment topics = (TopicsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> topics.adapter != null && topics.adapter.getCount() == 100);
        final ListView list = topics.topicsListView;
        int at = 0;
        while (((com.perm.kate.api.x) list.getItemAtPosition(at)).a != 1)
            at++;
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> topics.adapter.getCount() == 99);
        topics.loadMoreButton.performClick();
        Screens.waitFor(() -> topics.adapter.getCount() > 99);
        assertEquals(101, topics.adapter.getCount());
    }

    @Test
    public void anEventInvitationIsAnsweredMaybeAndAGroupInvitationDismissed() throws Exception {
        // User 2 signs in and receives two invitations from user 1, to groups 4 and 3; groupsCount
        // 2 matches them.
        Screens.signIn(2);
        ApiServer.instance().store.table("group_invites").add(new JSONObject().put("group_id", 4).put("user_id", 2).put("invited_by", 1));
        ApiServer.instance().store.table("group_invites").add(new JSONObject().put("group_id", 3).put("user_id", 2).put("invited_by", 1));
        AccountCache.groupsCount = 2;
        final Activity a = Screens.open(15, "uid", 2L);
        final GroupsFragment groups = (GroupsFragment) ((MainFragmentActivity) a).currentFragment;
        Screens.waitFor(() -> groups.invitesFragment.listView.getAdapter() != null);
        final ListView list = groups.invitesFragment.listView;
        assertEquals(2, list.getAdapter().getCount());

        // The maybe button on row 0 must make user 2 a member of group 4 with unsure set, so row 0
        // is the group 4 invitation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.maybeButton).performClick();
        Screens.waitFor(() -> member(4, 2));
        JSONObject membership = null;
        for (JSONObject m : ApiServer.instance().store.where("group_members", "group_id", 4))
            if (m.optLong("user_id") == 2)
                membership = m;
        assertTrue(membership.optBoolean("unsure"));

        // Row 0 is now the group 3 invitation. Declining it must remove all of user 2's
        // invitations without adding a membership in group 3.
        list.getAdapter().getView(0, null, list).findViewById(R.id.vkFriendsRejectButton).performClick();
        Screens.waitFor(() -> ApiServer.instance().store.where("group_invites", "user_id", 2).isEmpty());
        assertFalse(member(3, 2));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aLinkWithEmptyFieldsIsNotAdded() throws Exception {
        // Item 1 of the community edit menu opens the screen that lists the "Trail map" link.
        Activity menu = CommunityTest.editMenu();
        CommunityTest.items(menu).getChildAt(1).performClick();
        final Activity links = Screens.next(menu);
        Screens.waitFor(() -> Screens.text(links).contains("Trail map"));
        shadowOf(links).clickMenuItem(R.id.add);
        CommunityTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(links).clickMenuItem(R.id.add);
        ((EditText) ((ViewGroup) shadowOf(CommunityTest.dialog()).getView()).getChildAt(1)).setText("weather.example.org");
        CommunityTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> ApiServer.instance().store.first("group_links", "url", "https://weather.example.org") != null);
        assertEquals(null, ApiServer.instance().store.first("group_links", "url", "https://"));
    }
}
