/*
 * Robolectric tests for notifications, commented items, bookmarks and a wiki page, each opened in
 * MainFragmentActivity by an Intent whose fragment extra selects the screen. To set up a case,
 * tests write rows into the ApiServer Store while holding its lock. They then press list rows,
 * buttons or dialog items and poll with NewsTest.await until the store or the views show the
 * outcome. The helper list finds the RepliesFragment's ListView among the current fragment's child
 * fragments. The helpers at and card build a fresh row view for the card whose words match, so a
 * card can be pressed even if it is not on screen.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** C10-C12, C14, C16: notifications, commented items, bookmarks, a wiki page, lists of users. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
    }

    /**
     * setClass retargets any intent at MainFragmentActivity, so callers only need to set extras.
     */
    static Activity open(Intent intent) throws Exception {
        return Screens.open(intent.setClass(RuntimeEnvironment.getApplication(), MainFragmentActivity.class));
    }

    @Test
    public void notificationsShowRepliesToMe() throws Exception {
        final Activity feedback = open(new Intent().putExtra("fragment", 22));
        // Waiting for one card's text first means the list has loaded before other cards are
        // checked. The like pressed on the "Happy to join" card is then confirmed through
        // PostsTest.liked.
        NewsTest.await(() -> Screens.text(feedback).contains("Count me in"));
        assertTrue(Screens.text(feedback).contains("mentioned you in a post"));
        card(feedback, "Happy to join").findViewById(R.id.vkProfileCardLikesButton).performClick();
        NewsTest.await(() -> PostsTest.liked(1, 1, 2));
    }

    @Test
    public void aCommunityPostNamingMeShowsTheCommunity() throws Exception {
        standin.api.Store store = standin.api.ApiServer.instance().store;
        // The row is added under the store's monitor, the same lock FriendsTest.row takes when
        // reading tables, so the add does not interleave with other code holding it.
        synchronized (store) {
            // A post owned and written by -1 that names user 1 in its text; its card is expected
            // to show the community name "Hiking Club".
            store.table("posts").add(new org.json.JSONObject().put("id", 3).put("owner_id", -1).put("from_id", -1).put("date", 1900000100L).put("text", "Thanks [id1|Anna] for the map"));
        }
        AccountCache.feedCache.a.clear(); // an earlier test's notifications, which the screen would show without a load
        final Activity feedback = open(new Intent().putExtra("fragment", 22));
        // Requiring an adapter and the "Count me in" row confirms the load has finished before the
        // new post's card is looked up.
        NewsTest.await(() -> list(feedback).getAdapter() != null && NewsTest.rows(list(feedback)).contains("Count me in"));
        assertTrue(NewsTest.words(card(feedback, "for the map")).contains("Hiking Club"));
    }

    @Test
    public void bookmarksShowFavedPeople() throws Exception {
        final Activity bookmarks = open(new Intent().putExtra("fragment", 24));
        NewsTest.await(() -> Screens.text(bookmarks).contains("Eva Fors"));
    }

    @Test
    public void wikiPageShowsItsText() throws Exception {
        final Activity wiki = open(new Intent().putExtra("fragment", 32).putExtra("group_id", -1L).putExtra("title", "Rules"));
        final WebView page = (WebView) wiki.findViewById(R.id.webView);
        // The page text reaches the WebView through loadDataWithBaseURL, so the shadow's last such
        // call is polled and its data is searched.
        NewsTest.await(() -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Club rules"));
    }

    @Test
    public void commentedItemIsUnsubscribed() throws Exception {
        final Activity feedback = open(new Intent().putExtra("fragment", 22));
        CommentsFragment2 commented = null;
        // The commented-items list belongs to a CommentsFragment2 among the current fragment's
        // child fragments; if several match, the last one wins.
        for (android.support.v4.app.Fragment f : ((MainFragmentActivity) feedback).currentFragment.getChildFragmentManager().getFragments())
            if (f instanceof CommentsFragment2)
                commented = (CommentsFragment2) f;
        final android.widget.ListView list = commented.listView;
        NewsTest.await(() -> list.getCount() > 0);
        NewsTest.press(list, "Back from the lakes", true);
        // Item 0 of the menu that the press opens unsubscribes. Success shows as exactly one
        // comment_unsubscribes row and the item leaving the list.
        Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        NewsTest.await(() -> standin.api.ApiServer.instance().store.table("comment_unsubscribes").size() == 1);
        assertTrue(!NewsTest.rows(list).contains("Back from the lakes"));
    }

    @Test
    public void aMentionOnAnotherWallHasItsLikeTakenBackAndIsRepostedFromItsCard() throws Exception {
        standin.api.Store store = standin.api.ApiServer.instance().store;
        synchronized (store) {
            // A like by user 1 on post 1 of owner 4 is seeded so the card starts out liked, and
            // the like button then takes it back.
            store.table("likes").add(new org.json.JSONObject().put("type", "post").put("owner_id", 4).put("item_id", 1).put("user_id", 1));
        }
        AccountCache.feedCache.a.clear(); // an earlier test's notifications, which the screen would show without a load
        Activity feedback = open(new Intent().putExtra("fragment", 22));
        NewsTest.await(() -> Screens.text(feedback).contains("First snow"));
        card(feedback, "First snow").findViewById(R.id.vkProfileCardLikesButton).performClick();
        // The negated check waits until the seeded like is gone.
        NewsTest.await(() -> !PostsTest.liked(1, 4, 1));

        // Reposting opens a confirmation dialog whose positive button sends it. The copy must then
        // exist with copy_owner_id 4 and owner_id 1.
        card(feedback, "First snow").findViewById(R.id.vkProfileCardRepostButton).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        NewsTest.await(() -> store.first("posts", "copy_owner_id", 4) != null);
        assertTrue(store.first("posts", "copy_owner_id", 4).getLong("owner_id") == 1);
    }

    /**
     * Returns the ListView of the first RepliesFragment child of the current fragment, or null
     * when there is none.
     */
    static android.widget.ListView list(Activity feedback) {
        for (android.support.v4.app.Fragment f : ((MainFragmentActivity) feedback).currentFragment.getChildFragmentManager().getFragments())
            if (f instanceof RepliesFragment)
                return ((RepliesFragment) f).listView;
        return null;
    }

    /** The row of the notifications list whose card text contains the words. */
    static int at(Activity feedback, String words) {
        android.widget.ListView list = list(feedback);
        // Each row is built afresh with a null convertView, so rows outside the visible area are
        // checked too. The first row whose words contain the text wins.
        for (int i = 0; i < list.getCount(); i++)
            if (NewsTest.words(list.getAdapter().getView(i, null, list)).contains(words))
                return i;
        throw new AssertionError("no card with " + words);
    }

    /** The notifications card whose text contains the words, as the list would show it. */
    static android.view.View card(Activity feedback, String words) {
        // The row view comes from a fresh getView call at the matched position, with the same
        // ListView passed as parent.
        return list(feedback).getAdapter().getView(at(feedback, words), null, list(feedback));
    }
}
