/*
 * Exercises writing posts and the post screen against the local API server: each test signs in as
 * account 1, acts through the UI, then polls with NewsTest.await until the server's store, reached
 * through store(), or the screen shows the result. Posts are sent by UploaderService, which
 * sendFromEditor runs by hand from its recorded start intent, because Robolectric records started
 * services without running them. Most tests enter through openFromNews, which opens the news feed,
 * taps a post by its words and returns the PostFragment of the activity that tap started. Failure
 * cases stop the API server or add rows to the store so that a request is refused.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** C5-C9, C13, C15, C16: writing a post, the post screen with its comments, menu, votes and lists. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    /**
     * Runs before every test: signs in as account 1, empties AccountCache.friendsListing.a and
     * marks photos as not loaded, so nothing cached by an earlier test shows up.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AccountCache.friendsListing.a.clear();
        AccountCache.photosLoaded = false;
    }

    static standin.api.Store store() {
        // Every assertion on the server side reads this store, the data the running API server
        // answers from.
        return standin.api.ApiServer.instance().store;
    }

    /** The post screen opened from the news feed by tapping the post with the given words. */
    static PostFragment openFromNews(String words) throws Exception {
        // Screen 9 is the news feed; more than six rows means the posts the tests look for have
        // loaded.
        Activity news = Screens.open(9);
        final ListView feed = ((NewsFragment) ((MainFragmentActivity) news).currentFragment).listView;
        NewsTest.await(() -> feed.getCount() > 6);
        NewsTest.press(feed, words, false);
        final PostFragment post = (PostFragment) ((MainFragmentActivity) Screens.next(news)).currentFragment;
        // The first frame, as on a device, lays out the toolbar and builds the options menu.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return post;
    }

    static boolean liked(long userId, long ownerId, long itemId) {
        // Only rows of the given user are scanned; a match needs the owner, the item and the type
        // post, and optLong gives 0 for a missing field.
        for (JSONObject like : store().where("likes", "user_id", userId))
            if (like.optLong("owner_id") == ownerId && like.optLong("item_id") == itemId && "post".equals(like.optString("type")))
                return true;
        return false;
    }

    /** Types the text into the open post editor and sends it; the uploader service it starts runs task 2. */
    static void sendFromEditor(Activity editor, String text) throws Exception {
        ((AddWallPostFragment) ((MainFragmentActivity) editor).currentFragment).messageEdit.setText(text);
        // The post button starts UploaderService, and other services may have been started before
        // it.
        NewsTest.menu(editor, R.id.vkAddWallPostMenuPostButton);
        Intent task;
        // Recorded starts for other services are skipped until the uploader's is found.
        do
            task = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!UploaderService.class.getName().equals(task.getComponent().getClassName()));
        // getIntExtra falls back to 0, so a start without a task extra fails this check.
        assertEquals(2, task.getIntExtra("task", 0));
        // Creating the service and delivering the start with flags 0 and startId 1 runs the upload
        // in the test.
        Robolectric.buildService(UploaderService.class, task).create().startCommand(0, 1);
    }

    @Test
    public void wallPostGoesOutThroughTheUploader() throws Exception {
        // Fragment 3 is the post editor; owner_id 1 puts the post on the signed-in user's own
        // wall.
        sendFromEditor(Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
                .putExtra("fragment", 3).putExtra("owner_id", 1L)), "Packed for the weekend");
        NewsTest.await(() -> store().first("posts", "text", "Packed for the weekend") != null);
        assertEquals(1L, store().first("posts", "text", "Packed for the weekend").getLong("owner_id"));
    }

    @Test
    public void imageFromTheAttachMenuGoesOutWithThePost() throws Exception {
        // An 8 by 8 PNG is written to the app's files directory so the picker result points at a
        // real image.
        java.io.File png = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "lake.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity editor = Screens.open(3, "owner_id", 1L);
        NewsTest.menu(editor, R.id.vkAddWallPostMenuAttachmentButton);
        // The second item of the attach dialog starts a picker for a result, which receives the
        // file's URI.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        Shadows.shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        sendFromEditor(editor, "The lake at dawn");
        NewsTest.await(() -> store().first("posts", "text", "The lake at dawn") != null);
        assertEquals("photo", store().first("posts", "text", "The lake at dawn").getJSONArray("attachments").getJSONObject(0).getString("type"));
    }

    @Test
    public void ownPostIsEditedFromItsMenu() throws Exception {
        final PostFragment post = openFromNews("Back from the lakes");
        // More than three rows in the comments list shows the post has loaded before its menu is
        // used.
        NewsTest.await(() -> post.commentsList.getCount() > 3);
        NewsTest.menu(post.getActivity(), R.id.edit);
        Activity editor = Screens.next(post.getActivity());
        // The editor opens filled with the post's current text.
        assertEquals("Back from the lakes, the trail was dry all the way.",
                ((AddWallPostFragment) ((MainFragmentActivity) editor).currentFragment).messageEdit.getText().toString());
        sendFromEditor(editor, "Back from the lakes, muddy in the end.");
        NewsTest.await(() -> store().first("posts", "text", "Back from the lakes, muddy in the end.") != null);
        // The edited text sits on post id 1, so the existing post was changed rather than a new
        // one added.
        assertEquals(1L, store().first("posts", "text", "Back from the lakes, muddy in the end.").getLong("id"));
    }

    @Test
    public void postShowsCommentsAndTakesALike() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        NewsTest.await(() -> NewsTest.words(post.getView()).contains("Best opening?"));
        // The post with owner 2 and item 1 starts with no like from user 1.
        assertTrue(!liked(1, 2, 1));
        post.likesButton.performClick();
        NewsTest.await(() -> liked(1, 2, 1));
    }

    @Test
    public void commentIsSentAndShown() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        NewsTest.await(() -> post.commentEdit.isShown());
        post.commentEdit.setText("Sicilian, always");
        post.sendButton.performClick();
        // The comment must reach the server and then appear in the list on screen.
        NewsTest.await(() -> store().first("comments", "text", "Sicilian, always") != null);
        NewsTest.await(() -> NewsTest.rows(post.commentsList).contains("Sicilian, always"));
    }

    @Test
    public void aCommentWhosePhotoFailsToUploadIsNotSentWithoutIt() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        NewsTest.await(() -> post.commentEdit.isShown());
        PhotosTest.attachPicturesTheLastGone(post.getActivity(), post.attachButton, "board.png", "moves.png");
        post.commentEdit.setText("Sicilian, see the board");
        post.sendButton.performClick();
        // Waits for either outcome, the comment stored or the failure toast, so the checks below
        // run instead of the wait timing out.
        NewsTest.await(() -> store().first("comments", "text", "Sicilian, see the board") != null
                || RuntimeEnvironment.getApplication().getString(R.string.smthgoeswrong).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The comment must not be stored, both pictures stay attached and the text stays in the
        // input for another try.
        assertEquals(null, store().first("comments", "text", "Sicilian, see the board"));
        assertEquals(2, post.attachAdapter.getCount());
        assertEquals("Sicilian, see the board", post.commentEdit.getText().toString());
    }

    @Test
    public void ownPostIsDeletedFromItsMenu() throws Exception {
        final PostFragment post = openFromNews("Back from the lakes");
        NewsTest.await(() -> post.commentsList.getCount() > 3);
        NewsTest.menu(post.getActivity(), R.id.vkExtendedPostDeleteMenu);
        // Confirming the dialog marks the post deleted in the store; optBoolean is false while the
        // field is missing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NewsTest.await(() -> store().first("posts", "text", "Back from the lakes, the trail was dry all the way.").optBoolean("deleted"));
    }

    @Test
    public void postIsReportedWithAReason() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        NewsTest.await(() -> post.commentEdit.isShown());
        NewsTest.menu(post.getActivity(), R.id.report);
        // Confirming with the reason the dialog offers first stores a report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NewsTest.await(() -> store().table("reports").size() > 0);
    }

    @Test
    public void postIsRepostedToOwnWall() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        NewsTest.await(() -> post.commentEdit.isShown());
        post.repostButton.performClick();
        // The first choice in the repost dialog is picked and confirmed; the new post carries
        // copy_post_id 1.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NewsTest.await(() -> store().first("posts", "copy_post_id", 1L) != null);
    }

    @Test
    public void pollVoteIsCounted() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        // Three child rows are the poll's answers, shown once the post has loaded.
        NewsTest.await(() -> post.postViews.spareContainer.getChildCount() == 3);
        post.postViews.spareContainer.getChildAt(0).findViewById(R.id.voteButton).performClick();
        // Poll 1 holds one vote beforehand, so a count of 2 means this vote was added, for answer
        // 1.
        NewsTest.await(() -> store().find("polls", 1).getJSONArray("votes").length() == 2);
        assertEquals(1, store().find("polls", 1).getJSONArray("votes").getJSONObject(1).getLong("answer_id"));
    }

    @Test
    public void aVoteTheServerDoesNotCountLeavesThePollShown() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        NewsTest.await(() -> post.postViews.spareContainer.getChildCount() == 3);
        voteRefused(post.postViews.spareContainer);
    }

    /** Votes for the first answer after the user has voted from another device, so the vote is refused; the poll shows again. */
    static void voteRefused(final android.view.ViewGroup rows) throws Exception {
        // A vote by user 1 for answer 3 is added to the store first, raising the count to 2, so
        // the server refuses the vote sent next.
        store().find("polls", 1).getJSONArray("votes").put(new JSONObject().put("user_id", 1).put("answer_id", 3));
        rows.getChildAt(0).findViewById(R.id.voteButton).performClick();
        // The poll's three answer rows must still be shown after the refusal.
        NewsTest.await(() -> rows.getChildCount() == 3);
        // The count stays at 2, so the refused vote was not stored.
        assertEquals(2, store().find("polls", 1).getJSONArray("votes").length());
    }

    @Test
    public void aVoteFromAFeedPollThatTheServerDoesNotCountLeavesThePollShown() throws Exception {
        Activity news = Screens.open(9);
        final ListView feed = ((NewsFragment) ((MainFragmentActivity) news).currentFragment).listView;
        NewsTest.await(() -> feed.getCount() > 6);
        for (int i = 0; i < feed.getCount(); i++) {
            // Each row is built afresh from the adapter, and in the row with the poll post its
            // document view is clicked to open the poll in a dialog.
            android.view.View row = feed.getAdapter().getView(i, null, feed);
            if (NewsTest.words(row).contains("Which opening"))
                DocumentsTest.find(row, com.quavoto.views.DocumentView.class).performClick();
        }
        // The answer rows live in the dialog's poll layout, which voteRefused then uses.
        final android.view.ViewGroup rows = (android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.vkExtendedPostPollItemsLayout);
        NewsTest.await(() -> rows.getChildCount() == 3);
        voteRefused(rows);
    }

    @Test
    public void aPlainCommentThatFailsToPostLeavesTheList() throws Exception {
        final PostFragment post = openFromNews("Back from the lakes");
        NewsTest.await(() -> post.commentsList.getCount() > 3);
        // With the server stopped the send fails, and the typed text comes back into the input.
        standin.api.ApiServer.instance().stop();
        post.commentEdit.setText("See you there");
        post.sendButton.performClick();
        NewsTest.await(() -> "See you there".equals(post.commentEdit.getText().toString()));
        // The list counts the rows its adapter holds; a phone's next layout would throw on a row gone unannounced.
        assertEquals(post.commentsList.getAdapter().getCount(), post.commentsList.getCount());
    }

    @Test
    public void aPostTurnedAfterItsCommentsFailedToLoadShowsItsHeader() throws Exception {
        Activity news = Screens.open(9);
        final ListView feed = ((NewsFragment) ((MainFragmentActivity) news).currentFragment).listView;
        NewsTest.await(() -> feed.getCount() > 6);
        // The server is stopped before the post opens, so loading its comments fails.
        standin.api.ApiServer.instance().stop();
        NewsTest.press(feed, "Back from the lakes", false);
        // The post activity is built from the intent the feed tap started, keeping its controller
        // so the screen can be recreated.
        org.robolectric.android.controller.ActivityController<MainFragmentActivity> turned =
                Robolectric.buildActivity(MainFragmentActivity.class, Shadows.shadowOf(news).getNextStartedActivity()).setup();
        final PostFragment post = (PostFragment) turned.get().currentFragment;
        // The loader must have finished, with its failure, before the screen is turned.
        NewsTest.await(() -> post.commentsLoader.getStatus() == android.os.AsyncTask.Status.FINISHED);
        turned.recreate();  // the phone is turned
        // The header's date must still be filled in after recreation.
        assertTrue(post.postViews.dateText.getText().length() > 0);
    }

    @Test
    public void likersListShowsWhoLikedThePost() throws Exception {
        final PostFragment post = openFromNews("Back from the lakes");
        NewsTest.await(() -> post.commentsList.getCount() > 3);
        NewsTest.menu(post.getActivity(), R.id.vkExtendedPostLikersMenu);
        final Activity likers = Screens.next(post.getActivity());
        final ListView list = (ListView) likers.findViewById(R.id.lvContacts);
        // The likers screen lists the users who liked the post in the store.
        NewsTest.await(() -> NewsTest.rows(list).contains("Clara Dahl"));
        assertTrue(NewsTest.rows(list).contains("Boris Kern"));
    }

    @Test
    public void commentFloodAsksForACaptchaAndSendsWithTheAnswer() throws Exception {
        final PostFragment post = openFromNews("Which opening");
        NewsTest.await(() -> post.commentEdit.isShown());
        // Four comments are sent in a row; the fourth is the one the server answers with a
        // captcha.
        for (int n = 1; n <= 4; n++) {
            final int sent = store().table("comments").size();
            post.commentEdit.setText("Move " + n);
            post.sendButton.performClick();
            if (n < 4) {
                // The next send waits until this one has answered, as its reply resets the input.
                java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
                NewsTest.await(() -> store().table("comments").size() == sent + 1 && tasks.getActiveCount() == 0);
                // Idling the main looper runs the reply handling that clears the input before the
                // next text is typed.
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
            }
        }
        NewsTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        // The server keeps the captchas it issued in a private map; the first value is taken as
        // the answer, as only one captcha is issued here.
        java.lang.reflect.Field issued = standin.api.ApiServer.class.getDeclaredField("captchas");
        issued.setAccessible(true);
        String answer = ((java.util.Map<String, String>) issued.get(standin.api.ApiServer.instance())).values().iterator().next();
        ((android.widget.EditText) captcha.findViewById(R.id.textView)).setText(answer);
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending the answer lets the fourth comment through to the store.
        NewsTest.await(() -> store().first("comments", "text", "Move 4") != null);
    }
}
