/*
 * Tests of the user list screen, code 77 (BlacklistFragment), reached from each screen that offers
 * one. These are a poll answer, a photo's tags, a profile's followers counter, the friends menu
 * and a community's members. The set-up adds users 7 and 8 to the API server's store. Each test
 * then adds rows that link these users to the list it opens, and opens the screen that offers the
 * list. It taps the entry and uses list() to open the started screen and wait for the expected
 * names. That helper returns the title followed by the rows, so a test checks the title with
 * split("\n")[0] and then checks names that must be absent.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.api.ApiServer;

/** C16, G3: the user lists of code 77 (BlacklistFragment), each opened from the screen that offers it. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest {

    @Before
    public void signedIn() throws Exception {
        // The servers are started before signIn, which takes user 1's token from the API server.
        Screens.startServers();
        Screens.signIn(1);
        AppPreferences.loadPreferences();
        // Greta and Hugo are new to the stand-in; each test puts them into the list it opens.
        add("users", row("id", 7, "first_name", "Greta", "last_name", "Holm"));
        add("users", row("id", 8, "first_name", "Hugo", "last_name", "Lind"));
    }

    /**
     * Writes to the store take its monitor, the same one SearchTest takes while it opens a screen,
     * so they do not interleave with other code that locks the store.
     */
    static void add(String table, JSONObject row) {
        synchronized (ApiServer.instance().store) {
            ApiServer.instance().store.table(table).add(row);
        }
    }

    /**
     * The arguments alternate name, value. An odd count throws ArrayIndexOutOfBoundsException at
     * the last name, and a name that is not a String throws ClassCastException.
     */
    static JSONObject row(Object... namesAndValues) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2)
            row.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return row;
    }

    /** The list screen that the screen started, once its rows show the names; its rows, after the title. */
    static String list(Activity from, String... names) throws Exception {
        // Screens.next returns null when nothing was started, and then the next line throws.
        final Activity list = Screens.next(from);
        final ListView rows = (ListView) list.findViewById(R.id.lvContacts);
        // The rows load in the background, so the test polls until every given name is in the
        // list's text.
        NewsTest.await(() -> {
            for (String name : names)
                if (!NewsTest.rows(rows).contains(name))
                    return false;
            return true;
        });
        // The title comes first and the rows follow it after a newline.
        return ((AwesomeActivity) list).getSupportActionBar().getTitle() + "\n" + NewsTest.rows(rows);
    }

    /** Picks the friends screen's menu item (shown on the user's own friends). */
    static String friendsMenu(int item, String... names) throws Exception {
        // Code 1 with uid 1 is the signed-in user's own friends screen, which is where these menu
        // items appear.
        Activity friends = Screens.open(1, "uid", 1L);
        NewsTest.menu(friends, item);
        return list(friends, names);
    }

    @Test
    public void anAnswersVotersAreListed() throws Exception {
        synchronized (ApiServer.instance().store) {
            // User 1 votes for answer 1 and user 7 for answer 2.
            org.json.JSONArray votes = ApiServer.instance().store.find("polls", 1).getJSONArray("votes");
            votes.put(row("user_id", 1, "answer_id", 1)).put(row("user_id", 7, "answer_id", 2));
        }
        final PostFragment post = PostsTest.openFromNews("Which opening");
        // The answers are built after the post loads, so the test waits for three children before
        // clicking the one at index 1.
        NewsTest.await(() -> post.postViews.spareContainer.getChildCount() == 3);
        post.postViews.spareContainer.getChildAt(1).performClick();
        String shown = list(post.getActivity(), "Clara Dahl", "Greta Holm");
        assertEquals("Voters", shown.split("\n")[0]);
        // User 1's vote went to answer 1, so that user's name must not be in the list of the
        // clicked answer.
        assertFalse(shown.contains("Anna Berg"));
    }

    @Test
    public void theUsersTaggedInAPhotoAreListed() throws Exception {
        // Tag 3 puts user 7 on photo 9 of owner 2. Tag 4 is on photo 1 of owner 1, a different
        // photo, so user 8 must not appear.
        add("photo_tags", row("id", 3, "owner_id", 2, "photo_id", 9, "user_id", 7, "placer_id", 2, "date", 1700009200));
        add("photo_tags", row("id", 4, "owner_id", 1, "photo_id", 1, "user_id", 8, "placer_id", 1, "date", 1700009300));
        final Activity album = Screens.open(19, "uid", 2L, "aid", 4L, "title", "Berlin");
        final android.widget.AbsListView photos = (android.widget.AbsListView) album.findViewById(R.id.gridView);
        PhotosTest.waitFor(() -> PhotosTest.count(album) == 1);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        final Activity viewer = Screens.next(album);
        // The users button shows the tag count once the photo's tags load, and the test expects 2.
        PhotosTest.waitFor(() -> "2".equals(((TextView) viewer.findViewById(R.id.usersButton)).getText().toString()));
        viewer.findViewById(R.id.usersButton).performClick();
        String shown = list(viewer, "Anna Berg", "Greta Holm");
        assertEquals("In this photo", shown.split("\n")[0]);
        assertFalse(shown.contains("Hugo Lind"));
    }

    @Test
    public void aProfilesFollowersCounterListsItsFollowers() throws Exception {
        // A request from 7 to 2 makes 7 a follower of profile 2. The request from 2 to 8 goes out
        // from that profile, so it must not count.
        add("friend_requests", row("from_id", 7, "to_id", 2, "message", "", "date", 1700000000));
        add("friend_requests", row("from_id", 2, "to_id", 8, "message", "", "date", 1700000000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", 2L);
        final ProfileActivity host = (ProfileActivity) Screens.open(intent);
        final VkProfileFragment profile = (VkProfileFragment) host.currentFragment;
        // The side buttons are built only after the profile loads, so the test polls until the
        // followers button exists.
        NewsTest.await(() -> button(profile.sideButtonsLayout, "Followers") != null);
        // The counter is expected to show 1, the single incoming request added above.
        assertEquals("1", ((TextView) button(profile.sideButtonsLayout, "Followers").findViewById(R.id.counter)).getText().toString());
        button(profile.sideButtonsLayout, "Followers").performClick();
        String shown = list(host, "Greta Holm");
        assertEquals("Followers", shown.split("\n")[0]);
        assertFalse(shown.contains("Hugo Lind"));
    }

    /**
     * Each child must have a TextView with R.id.title, or the lookup throws. The method returns
     * null when the layout is null or no title matches.
     */
    static View button(ViewGroup buttons, String title) {
        for (int i = 0; buttons != null && i < buttons.getChildCount(); i++)
            if (title.equals(((TextView) buttons.getChildAt(i).findViewById(R.id.title)).getText().toString()))
                return buttons.getChildAt(i);
        return null;
    }

    @Test
    public void friendSuggestionsAreFriendsOfFriends() throws Exception {
        // User 7 is linked through user 2 and user 8 through user 3.
        add("friends", row("user_id", 2, "friend_id", 7));
        add("friends", row("user_id", 3, "friend_id", 8));
        // Because user 1 has already sent a request to user 8, user 8 is expected to be left out
        // of the suggestions.
        add("friend_requests", row("from_id", 1, "to_id", 8, "message", "", "date", 1700000000));
        String shown = friendsMenu(R.id.suggestions, "Greta Holm");
        assertEquals("Friend suggestions", shown.split("\n")[0]);
        // Hugo is asked already; Clara, a friend of Boris, is a friend already.
        assertFalse(shown.contains("Hugo Lind") || shown.contains("Clara Dahl") || shown.contains("Anna Berg"));
    }

    @Test
    public void sentFriendRequestsAreListed() throws Exception {
        // Only the request from user 1 is outgoing, so only user 7 is expected in the sent list.
        add("friend_requests", row("from_id", 1, "to_id", 7, "message", "", "date", 1700000000));
        String shown = friendsMenu(R.id.out_requests, "Greta Holm");
        assertEquals("Sent requests", shown.split("\n")[0]);
        // Dmitri's request is one Anna received.
        assertFalse(shown.contains("Dmitri Ek"));
    }

    @Test
    public void theOwnBlacklistIsListed() throws Exception {
        // The ban row with user_id 1 is the signed-in user's, and the row with user_id 2 belongs
        // to someone else, so only user 7 is expected.
        add("account_bans", row("user_id", 1, "owner_id", 7));
        add("account_bans", row("user_id", 2, "owner_id", 8));
        String shown = friendsMenu(R.id.ban, "Greta Holm");
        assertEquals("Blacklist", shown.split("\n")[0]);
        assertFalse(shown.contains("Hugo Lind"));
    }

    @Test
    public void aCommunitysMembersAreListedNotItsBans() throws Exception {
        // User 7 joins community 1 as a plain member and must show up in its members list.
        add("group_members", row("group_id", 1, "user_id", 7, "role", "member"));
        // With the extras of GroupProfileFragment's members counter (no screen of the program shows that fragment).
        Activity members = Screens.open(Screens.screen(77).putExtra("gid", 1L).putExtra("as_admin", true).putExtra("GET_GROUP_USERS", true));
        // This screen is opened directly, not through list(), so the rows are read and awaited
        // here.
        final ListView rows = (ListView) members.findViewById(R.id.lvContacts);
        NewsTest.await(() -> NewsTest.rows(rows).contains("Greta Holm") && NewsTest.rows(rows).contains("Clara Dahl"));
        assertEquals("Members", String.valueOf(((AwesomeActivity) members).getSupportActionBar().getTitle()));
        // Names from the community's ban list must not show up among its members.
        assertFalse(NewsTest.rows(rows).contains("Felix Gran"));
        // No footer to page on: its pages are the ban list's.
        assertEquals(View.GONE, ((BlacklistFragment) ((MainFragmentActivity) members).currentFragment).loadMoreButton.getVisibility());
    }
}
