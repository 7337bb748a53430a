/*
 * Robolectric tests drive the app's videos screen, a video's page and the post editor against the
 * in-memory API server. They check each outcome in the server's store, in the visible list rows,
 * or in the result an activity returns. The helpers find a Video row by its c field, press it
 * through the list's own listeners and read back the newest AlertDialog after each click.
 * Server-side effects are not asserted at once: the tests poll with PhotosTest.waitFor until the
 * change shows.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.perm.kate.api.Video;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.api.ApiServer;

/** G7 videos: list, pick, add, edit, delete, upload; G8 the video page with comments and the player. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    /**
     * Runs before every test, so each one starts with the servers up and user 1 signed in, the uid
     * the own-video tests open.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
    }

    /**
     * Re-read after every click rather than kept, because a choice in one dialog can bring up a
     * new one, such as the edit box after a menu item.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The first stored video with this exact title, or null; the delete check waits for that null.
     */
    static JSONObject video(String title) {
        return ApiServer.instance().store.first("videos", "title", title);
    }

    /** The videos screen (code 11) of a user, with its list loaded. */
    static ListView videos(final Activity a) throws Exception {
        final ListView list = (ListView) a.findViewById(R.id.videosListView);
        // Waits for at least one row, so a list whose adapter is unset or still empty is never
        // returned.
        PhotosTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The text of a list's rows below its headers, as each would show when scrolled to. */
    static String rowsText(ListView list) {
        StringBuilder out = new StringBuilder();
        // Adapter positions count header and footer views too, so the loop skips both; e.g. 1
        // header, 3 videos and 1 footer give a count of 5, and positions 1 to 3 are read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            texts(list.getAdapter().getView(i, null, list), out);
        return out.toString();
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped with all its children, and each
     * TextView, EditText and Button included, adds its text and a line break.
     */
    static void texts(android.view.View v, StringBuilder out) {
        if (v.getVisibility() != android.view.View.VISIBLE)
            return;
        if (v instanceof android.widget.TextView)
            out.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                texts(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Scans from position 0, headers included, so the index fits performItemClick and the
     * long-click listener as it is; items that are not Video are passed over, and a missing title
     * fails the test.
     */
    static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Video && title.equals(((Video) list.getAdapter().getItem(i)).c))
                return i;
        throw new AssertionError(title + " not listed");
    }

    /** The page of my video "Trail to the lake", opened from my videos, with its comments loaded. */
    static Activity trailPage() throws Exception {
        Activity a = Screens.open(11, "uid", 1L);
        ListView list = videos(a);
        list.performItemClick(null, position(list, "Trail to the lake"), 0);
        Activity page = Screens.next(a);
        final ListView comments = (ListView) page.findViewById(R.id.vkExtendedPostListView);
        // The page is only returned once the comment text "Nice pace!" has been rendered in its
        // rows.
        PhotosTest.waitFor(() -> rowsText(comments).contains("Nice pace!"));
        return page;
    }

    static void longPress(ListView list, String title) {
        int i = position(list, title);
        // The listener is called directly with a null view and an id of 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
    }

    @Test
    public void ownVideosAreListedEditedAndDeleted() throws Exception {
        Activity a = Screens.open(11, "uid", 1L);
        ListView list = videos(a);
        longPress(list, "Trail to the lake");
        // Item 1 of the long-press menu leads to a dialog with an EditText, where the new title is
        // typed and saved.
        shadowOf(dialog()).clickOnItem(1);
        PhotosTest.find(dialog().getWindow().getDecorView(), EditText.class).setText("Trail to the big lake");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotosTest.waitFor(() -> video("Trail to the big lake") != null);

        longPress(list, "Campfire songs");
        // Item 2 is followed by a dialog whose positive button must be pressed before the row
        // leaves the store.
        shadowOf(dialog()).clickOnItem(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotosTest.waitFor(() -> video("Campfire songs") == null);
        // A freshly opened screen must also no longer list the row, so the check covers the
        // reloaded list and not just the store.
        assertTrue(!rowsText(videos(Screens.open(11, "uid", 1L))).contains("Campfire songs"));
    }

    @Test
    public void anotherUsersVideoIsAddedOrPicked() throws Exception {
        Activity a = Screens.open(11, "uid", 2L);
        ListView list = videos(a);
        longPress(list, "Berlin at night");
        shadowOf(dialog()).clickOnItem(0);
        // On user 2's screen, item 0 must add the video to user 1's, which the store count of 3
        // confirms.
        PhotosTest.waitFor(() -> ApiServer.instance().store.where("videos", "owner_id", 1).size() == 3);

        // With pick set, a click must finish with RESULT_OK and the chosen Video in the "video"
        // extra instead of opening its page.
        Activity pick = Screens.open(11, "uid", 2L, "pick", true);
        ListView pickList = videos(pick);
        pickList.performItemClick(null, position(pickList, "Berlin at night"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("Berlin at night", ((Video) shadowOf(pick).getResultIntent().getParcelableExtra("video")).c);
    }

    @Test
    public void aLinkOrAFileIsUploaded() throws Exception {
        Activity a = Screens.open(11, "uid", 1L);
        videos(a);
        a.findViewById(R.id.newButton).performClick();
        // Item 1 of newButton's menu gives the link dialog with url and title fields.
        shadowOf(dialog()).clickOnItem(1);
        AlertDialog upload = dialog();
        ((EditText) upload.findViewById(R.id.url)).setText("http://example.com/clip.mp4");
        ((EditText) upload.findViewById(R.id.title)).setText("Linked clip");
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotosTest.runService();
        PhotosTest.waitFor(() -> video("Linked clip") != null);
        // The stored video's player must be the exact URL typed.
        assertEquals("http://example.com/clip.mp4", video("Linked clip").getString("player"));

        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "walk.mp4");
        java.nio.file.Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        PhotosTest.Gallery.image = file.getPath();
        // Gallery.image is set to the file's path before the provider is set up under the
        // authority media, the same authority as the content URI returned below.
        org.robolectric.Robolectric.setupContentProvider(PhotosTest.Gallery.class, "media");
        a.findViewById(R.id.newButton).performClick();
        shadowOf(dialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The test answers the started chooser itself with RESULT_OK and a content URI, standing
        // in for a picker app.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/video/media/5")));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotosTest.runService();
        // The stored title is the file name, and the wait lasts until the row also has files.
        PhotosTest.waitFor(() -> video("walk.mp4") != null && video("walk.mp4").has("files"));
    }

    @Test
    public void theVideoPageShowsCommentsTakesOneAndLikesAndPlaysTheVideo() throws Exception {
        final Activity page = trailPage();
        final ListView comments = (ListView) page.findViewById(R.id.vkExtendedPostListView);

        final EditText input = (EditText) page.findViewById(R.id.vkExtendedPostCommentEditText);
        input.setText("What a trail");
        page.findViewById(R.id.vkExtendedPostSendCommentButton).performClick();
        PhotosTest.waitFor(() -> input.length() == 0 && rowsText(comments).contains("What a trail"));
        // The new comment must be stored against video_id 1, the trail video.
        assertEquals(1, ApiServer.instance().store.first("video_comments", "text", "What a trail").getLong("video_id"));

        page.findViewById(R.id.likesButton).performClick();
        PhotosTest.waitFor(() -> PhotosTest.liked("video", 1, 1));

        page.findViewById(R.id.imageView).performClick();
        final Activity player = Screens.next(page);
        assertTrue(player instanceof VideoActivity);
        // The player activity must finish itself and leave an ACTION_VIEW intent for the server's
        // video-1.html address.
        PhotosTest.waitFor(() -> player.isFinishing());
        Intent external = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue(external.getDataString().endsWith("/files/video-1.html"));
    }

    @Test
    public void aVideoCommentWhosePhotoFailsToUploadIsNotSentWithoutIt() throws Exception {
        final Activity page = trailPage();
        PhotosTest.attachPicturesTheLastGone(page, page.findViewById(R.id.attachButton), "trail.png", "lake.png");
        final EditText input = (EditText) page.findViewById(R.id.vkExtendedPostCommentEditText);
        input.setText("Trail and lake");
        page.findViewById(R.id.vkExtendedPostSendCommentButton).performClick();
        final android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Either the progress dialog closing or the comment appearing ends the wait, and the
        // asserts then require that nothing was stored.
        PhotosTest.waitFor(() -> !progress.isShowing() || ApiServer.instance().store.first("video_comments", "text", "Trail and lake") != null);
        assertNull(ApiServer.instance().store.first("video_comments", "text", "Trail and lake"));
        // The typed text and both attachments must still be in place after the failed send.
        assertEquals("Trail and lake", input.getText().toString());
        assertEquals(2, ((ChatFragment) ((MainFragmentActivity) page).currentFragment).attachAdapter.getCount());
    }

    @Test
    public void aNewPostsVideoIsPickedFromMyVideos() throws Exception {
        Activity editor = Screens.open(3, "owner_id", 1L);
        editor.findViewById(R.id.attIB).performClick();
        // Item 1 of the editor's attach menu opens the videos list as the next activity, and a
        // click there must return RESULT_OK.
        shadowOf(dialog()).clickOnItem(1);
        Activity pick = Screens.next(editor);
        ListView list = videos(pick);
        list.performItemClick(null, position(list, "Trail to the lake"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
    }
}
