/*
 * Robolectric tests of the news feed, its new-posts check, hiding a source through the feed
 * blacklist, the news catalog, and going back to the feed after the bookmarks. Each test starts
 * the servers and signs in user 1 in signedIn. It then opens screens through Screens, waits for
 * loads that arrive asynchronously with await, and reads list contents as text by walking each
 * adapter's row views with rows and words. Assertions check either the rows shown or rows in
 * ApiServer's store tables, such as newsfeed_bans after a source is hidden or shown again.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** C1-C4: the news feed, its new-posts check, hidden sources and the catalog. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Runs before every test; clearing friendsListing's list and photosLoaded resets static
     * AccountCache state shared between tests, so each test loads its data afresh.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AccountCache.friendsListing.a.clear();
        AccountCache.photosLoaded = false;
    }

    /**
     * Gives the rows of the named table in ApiServer's store;
     * newPostsCheckOffersThemAndPrependsOnShow adds a post through it before the feed is opened
     * again.
     */
    static List<JSONObject> table(String name) {
        return standin.api.ApiServer.instance().store.table(name);
    }

    /** The row of the list whose item text contains the given words, clicked or long-clicked. */
    static void press(AdapterView<?> list, String words, boolean longPress) {
        // Each row's view is built fresh from the adapter and flattened with words, so matching is
        // by shown text; the first matching row is used and later rows are not checked.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && words(list.getAdapter().getView(i, null, list)).contains(words)) {
                // A long press calls the listener directly, with i as both position and id, since
                // no row view is pressed; a short press goes through performItemClick.
                if (longPress)
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                else
                    list.performItemClick(null, i, i);
                return;
            }
        }
        // Reaching here means no row's text contained the words, for example a list still loading,
        // so the test fails at once instead of pressing nothing.
        throw new AssertionError("no row with " + words);
    }

    /** Screens.waitFor, as the news tests name it. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Screens.waitFor(condition);
    }

    /** Picks an options menu item as the user does; the activity hands it to its screen. */
    static void menu(Activity a, int id) {
        a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /**
     * Depth-first search for the first Button in the view tree, used to reach the snack bar's
     * action; a button under an earlier child wins over one under a later child.
     */
    static android.widget.Button button(View view) {
        if (view instanceof android.widget.Button)
            return (android.widget.Button) view;
        // For a view that is not a ViewGroup the loop condition fails at once; a child holding a
        // button is searched twice, once to test and once to return it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (button(((ViewGroup) view).getChildAt(i)) != null)
                return button(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** The text of every row the list's adapter holds, shown or not. */
    static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        // Goes by the adapter's count, not the list's laid-out children, so rows off screen are
        // included; a list with no adapter gives an empty string.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.append(words(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /**
     * Collects the text of every TextView in the tree, depth first, each followed by a newline;
     * other leaf views add nothing. A row with TextViews "Boris" and "Which opening" gives
     * "Boris\nWhich opening\n".
     */
    static String words(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(words(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void newsFeedShowsFriendsAndCommunityPosts() throws Exception {
        // More than six rows means the feed's first page has arrived; the checks then look for a
        // friend's post and a community post, and for the delayed post being left out.
        final Activity news = Screens.open(9);
        final ListView list = ((NewsFragment) ((MainFragmentActivity) news).currentFragment).listView;
        NewsTest.await(() -> list.getCount() > 6);
        assertTrue(rows(list).contains("Which opening"));
        assertTrue(rows(list).contains("Saturday hike"));
        assertFalse("a delayed post is not news", rows(list).contains("Autumn trip"));
    }

    @Test
    public void newPostsCheckOffersThemAndPrependsOnShow() throws Exception {
        final Activity first = Screens.open(9);
        final ListView feed = ((NewsFragment) ((MainFragmentActivity) first).currentFragment).listView;
        NewsTest.await(() -> feed.getCount() > 6);
        // A post by user 2 dated now goes into the store after the first load, so the feed opened
        // again has a post it has not shown and offers it in the snack bar.
        table("posts").add(new JSONObject().put("id", 50).put("owner_id", 2).put("from_id", 2)
                .put("date", standin.api.Store.now()).put("text", "Fresh from the board"));
        final Activity again = Screens.open(9);
        final NewsFragment news = (NewsFragment) ((MainFragmentActivity) again).currentFragment;
        NewsTest.await(() -> news.snackBar.isShown());
        // Clicking the snack bar's button is what brings the new post in; the wait then expects
        // its text among the rows.
        button(news.snackBar).performClick();
        NewsTest.await(() -> rows(news.listView).contains("Fresh from the board"));
    }

    @Test
    public void hiddenSourceLeavesTheFeedAndCanBeShownAgain() throws Exception {
        final Activity first = Screens.open(9);
        final ListView feed = ((NewsFragment) ((MainFragmentActivity) first).currentFragment).listView;
        NewsTest.await(() -> feed.getCount() > 6);
        // Long-pressing the post opens its dialog; its first item hides the post's source, which
        // the server records as a newsfeed_bans row for owner 2.
        press(feed, "Which opening", true);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        NewsTest.await(() -> standin.api.ApiServer.instance().store.first("newsfeed_bans", "owner_id", 2L) != null);
        NewsTest.await(() -> !rows(feed).contains("Which opening"));

        // The blacklist menu item starts the hidden sources screen, reached with Screens.next;
        // pressing Boris there and confirming the dialog removes the ban row again.
        menu(first, R.id.vkNewsfeedBlacklistMenu);
        final Activity hidden = Screens.next(first);
        NewsTest.await(() -> Screens.text(hidden).contains("Boris"));
        ListView list = (ListView) hidden.findViewById(R.id.lvContacts);
        press(list, "Boris", false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NewsTest.await(() -> standin.api.ApiServer.instance().store.first("newsfeed_bans", "owner_id", 2L) == null);
    }

    @Test
    public void catalogOpensAFeedAndItsGroups() throws Exception {
        // Screen 52 lists catalog categories; pressing Outdoors opens that category's feed, whose
        // filter menu item leads on to its groups, where Hiking is expected.
        final Activity catalog = Screens.open(52);
        NewsTest.await(() -> rows((AdapterView<?>) catalog.findViewById(R.id.lvContacts)).contains("Games"));
        press((AdapterView<?>) catalog.findViewById(R.id.lvContacts), "Outdoors", false);
        final Activity feed = Screens.next(catalog);
        NewsTest.await(() -> rows((AdapterView<?>) feed.findViewById(R.id.vkNewsfeedListView)).contains("Saturday hike"));
        menu(feed, R.id.filter);
        final Activity groups = Screens.next(feed);
        NewsTest.await(() -> Screens.text(groups).contains("Hiking"));
    }

    @Test
    public void theFeedStaysTheFeedAfterTheBookmarksWereOpen() throws Exception {
        final Activity news = Screens.open(9);
        final ListView feed = ((NewsFragment) ((MainFragmentActivity) news).currentFragment).listView;
        NewsTest.await(() -> feed.getCount() > 6);
        // Opening the bookmarks loads posts into AccountCache.bookmarkedPosts; the feed reopened
        // afterwards must still hold the feed post "Which opening".
        final BookmarksFragment bookmarks = (BookmarksFragment) ((MainFragmentActivity) Screens.open(24)).currentFragment;
        NewsTest.await(() -> !bookmarks.loading && AccountCache.bookmarkedPosts.a.size() > 0);
        final Activity again = Screens.open(9);
        final ListView list = ((NewsFragment) ((MainFragmentActivity) again).currentFragment).listView;
        NewsTest.await(() -> list.getCount() > 6);
        assertTrue(rows(list).contains("Which opening"));
    }
}
