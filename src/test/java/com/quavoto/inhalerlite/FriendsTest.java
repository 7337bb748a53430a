/*
 * Robolectric tests for FriendsFragment: its all, online and mutual tabs, filtering by name
 * through the toolbar SearchView, and accepting or declining a friend request. @Before resets
 * preferences and the AccountCache friend fields so no earlier test's list or counts leak in.
 * friendsOf builds the MainFragmentActivity intent and opens it through laidOut, which holds the
 * server store's lock while the activity is created. Tests poll with Screens.waitFor, then read
 * results from adapters with names and from the store with row.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.perm.kate.api.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** E1 friends lists and filter, E2 friend requests. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AppPreferences.loadPreferences();
        AccountCache.friends = new ArrayList<User>();
        AccountCache.groupsLoaded = false;
        AccountCache.friendsCount = 0;
    }

    /**
     * extra, when non-null, names a boolean extra set to true, such as "mutual" or "requestsTab".
     * The host's currentFragment is returned cast to FriendsFragment.
     */
    static FriendsFragment friendsOf(long uid, String extra) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
        intent.putExtra("fragment", 1);
        intent.putExtra("uid", uid);
        if (extra != null)
            intent.putExtra(extra, true);
        MainFragmentActivity host = (MainFragmentActivity) laidOut(intent);
        return (FriendsFragment) host.currentFragment;
    }

    @Test
    public void ownFriendsLoadAreCachedAndFilterByName() throws Exception {
        final FriendsFragment friends = friendsOf(1, null);
        // These tests take AccountCache.groupsLoaded as the signal that loading has finished
        // before the adapters are read.
        Screens.waitFor(() -> AccountCache.groupsLoaded);
        assertEquals(2, friends.allFriendsFragment.adapter.getCount());
        // Of the two friends, only Boris Kern is in the online tab.
        assertEquals("Boris Kern\n", names(friends.onlineFragment.adapter));
        // The first page title carries the friend count, giving "2 ALL FRIENDS" for two friends.
        assertEquals("2 ALL FRIENDS", friends.pagerAdapter.getPageTitle(0));

        SearchView search = (SearchView) ((MainFragmentActivity) friends.getActivity()).getToolbar().getMenu()
                .findItem(R.id.search).getActionView();
        // Setting the query without submitting it filters the all-friends tab; "cla" leaves one
        // match.
        search.setQuery("cla", false);
        Screens.waitFor(() -> friends.allFriendsFragment.adapter.getCount() == 1);
        assertEquals("Clara Dahl\n", names(friends.allFriendsFragment.adapter));

        // Emptying the in-memory list and then reading from the database shows both friends were
        // also stored locally.
        AccountCache.friends = new ArrayList<User>();
        Screens.waitFor(() -> AccountCache.loadFriendsFromDb(friends.getActivity()).size() == 2);
    }

    @Test
    public void anotherUsersFriendsShowAllOnlineAndMutual() throws Exception {
        // User 1's own friends are loaded first and groupsLoaded is awaited before user 2's screen
        // opens with the mutual extra.
        friendsOf(1, null);
        Screens.waitFor(() -> AccountCache.groupsLoaded);
        final FriendsFragment friends = friendsOf(2, "mutual");
        Screens.waitFor(() -> friends.allFriendsCount > 0);
        assertEquals("Anna Berg\nClara Dahl\n", names(friends.allFriendsFragment.adapter));
        assertEquals("Clara Dahl\n", names(friends.mutualFragment.adapter));
        // With the mutual extra, the pager opens on page 2, whose title counts the single shared
        // friend.
        assertEquals(2, friends.viewPager.getCurrentItem());
        assertEquals("1 MUTUAL", friends.pagerAdapter.getPageTitle(2));
    }

    @Test
    public void acceptingARequestMakesAFriendAndDropsTheTab() throws Exception {
        // friendsCount 1 and wallLoaded false are set before opening, matching the single pending
        // request the requests tab then shows.
        AccountCache.friendsCount = 1;
        AccountCache.wallLoaded = false;
        final FriendsFragment friends = friendsOf(1, "requestsTab");
        Screens.waitFor(() -> friends.requestsFragment.adapter != null && friends.requestsFragment.adapter.getCount() == 1);
        ListView list = friends.requestsFragment.listView;
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hi, we met at the meetup", ((android.widget.TextView) row.findViewById(R.id.vkFriendsNote)).getText().toString());
        row.findViewById(R.id.vkFriendsAcceptButton).performClick();
        // Accepting brings friendsCount to 0 and the pager loses its requests tab, leaving 2
        // pages. The friendship row may be stored in either direction, so both orders are checked.
        Screens.waitFor(() -> AccountCache.friendsCount == 0);
        assertEquals(2, friends.pagerAdapter.getCount());
        assertTrue(row("friends", "user_id", 4, "friend_id", 1) || row("friends", "user_id", 1, "friend_id", 4));
    }

    @Test
    public void decliningARequestRemovesItOnTheServer() throws Exception {
        AccountCache.friendsCount = 1;
        AccountCache.wallLoaded = false;
        final FriendsFragment friends = friendsOf(1, "requestsTab");
        Screens.waitFor(() -> friends.requestsFragment.adapter != null && friends.requestsFragment.adapter.getCount() == 1);
        ListView list = friends.requestsFragment.listView;
        list.getAdapter().getView(0, null, list).findViewById(R.id.vkFriendsRejectButton).performClick();
        Screens.waitFor(() -> AccountCache.friendsCount == 0);
        // Declining must empty friend_requests and must not create a friendship row in either
        // direction.
        assertEquals(0, standin.api.ApiServer.instance().store.table("friend_requests").size());
        assertTrue(!row("friends", "user_id", 4, "friend_id", 1) && !row("friends", "user_id", 1, "friend_id", 4));
    }

    /**
     * Opens the screen while the stand-in waits, as a network does: its replies come after the first layout, when the
     * pages of the screen exist.
     */
    static android.app.Activity laidOut(Intent intent) throws Exception {
        // The monitor is held only for the call to Screens.open and is released when it returns or
        // throws.
        synchronized (standin.api.ApiServer.instance().store) {
            return Screens.open(intent);
        }
    }

    /** Whether the stand-in holds a row of the table with the two column values. */
    static boolean row(String table, String column1, long value1, String column2, long value2) {
        // Scans the whole table under the store lock. optLong yields 0 for a missing column, so
        // looking for the value 0 also matches rows that lack that column.
        standin.api.Store store = standin.api.ApiServer.instance().store;
        synchronized (store) {
            for (org.json.JSONObject r : store.table(table))
                if (r.optLong(column1) == value1 && r.optLong(column2) == value2)
                    return true;
        }
        return false;
    }

    /**
     * Joins fields c and d of each User with a space, one line per item; an item that is not a
     * User throws ClassCastException. For example, c "Anna" and d "Berg" followed by c "Clara" and
     * d "Dahl" gives "Anna Berg\nClara Dahl\n".
     */
    static String names(android.widget.Adapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            out.append(((User) adapter.getItem(i)).c).append(' ').append(((User) adapter.getItem(i)).d).append('\n');
        return out.toString();
    }
}
