/*
 * Robolectric tests for the documents screen. They drive its list view and then read results back
 * from the ApiServer store and from the intents the screen started. Before each test, @Before
 * starts the servers, signs in user 1 and nulls AccountCache.documents, so documents cached by an
 * earlier test do not carry over. The helper documents waits for the list to fill, and position
 * locates a row by its Document's c field. The helper find walks a view tree for the first view of
 * a class. The tests chain these helpers to click rows, buttons and dialog items, then poll the
 * store.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import com.perm.kate.api.Document;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import standin.api.ApiServer;

/** G9 documents: list, view, download, add. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AccountCache.documents = null;
    }

    /**
     * Polls until the list has an adapter holding at least one row, so callers never index into an
     * unset or empty adapter.
     */
    static AbsListView documents(Activity a) throws Exception {
        final AbsListView list = (AbsListView) a.findViewById(R.id.vkDocsFragmnetListView);
        PhotosTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * A linear scan that returns the first position whose item is a Document with field c equal to
     * title. Items that are not Documents are skipped by the instanceof check. A miss fails the
     * test with an AssertionError rather than returning -1.
     */
    static int position(AbsListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Document && title.equals(((Document) list.getAdapter().getItem(i)).c))
                return i;
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void ownDocumentsAreListedOpenedDownloadedAndAdded() throws Exception {
        // The permission is granted before the screen opens, so it is already held when the
        // download button is pressed further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = Screens.open(8, "uid", 1L, "can_upload", true);
        AbsListView list = documents(a);
        assertTrue(Screens.text(list).contains("Trail notes.txt"));

        // A plain click on the row must start an ACTION_VIEW intent whose data ends with the file
        // path served for that document.
        list.performItemClick(null, position(list, "Trail notes.txt"), 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/files/trail-notes.txt"));

        // getChildAt treats the adapter position as a child index, which only holds while the row
        // is among the first visible children. The download button must then enqueue exactly one
        // DownloadManager request for the same path.
        list.getChildAt(position(list, "Trail notes.txt")).findViewById(R.id.vkDocsItemDownloadButton).performClick();
        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/files/trail-notes.txt"));

        // Writing a real file under the app's files directory gives the picker result a file URI
        // to upload, and its name is the title the later checks look for.
        File file = new File(a.getFilesDir(), "route.txt");
        Files.write(file.toPath(), "North shore, then the bridge.".getBytes("UTF-8"));
        a.findViewById(R.id.newButton).performClick();
        // The new button starts an activity for a result; returning RESULT_OK with the file URI
        // plays the user picking that file.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The upload is confirmed twice: first the store must hold a docs row with this title,
        // then the list on screen must show it.
        PhotosTest.waitFor(() -> ApiServer.instance().store.first("docs", "title", "route.txt") != null);
        final AbsListView shown = (AbsListView) a.findViewById(R.id.vkDocsFragmnetListView);
        PhotosTest.waitFor(() -> Screens.text(shown).contains("route.txt"));
        // Owner 1 is the user signed in by @Before, so the upload is stored as theirs.
        assertEquals(1, ApiServer.instance().store.first("docs", "title", "route.txt").getLong("owner_id"));
    }

    @Test
    public void aDocumentPickedForAnAttachmentIsHandedBack() throws Exception {
        // As an attach picker starts it: for a result.
        Intent intent = Screens.screen(8);
        // buildActivity is used instead of Screens.open so a calling activity can be set before
        // setup runs. With a caller present, a row click must finish the screen and return a
        // result instead of opening the document.
        org.robolectric.android.controller.ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, intent);
        shadowOf(c.get()).setCallingActivity(new android.content.ComponentName(RuntimeEnvironment.getApplication(), MainFragmentActivity.class));
        Activity a = c.setup().get();
        AbsListView list = documents(a);
        list.performItemClick(null, position(list, "Trail notes.txt"), 0);
        assertTrue(a.isFinishing());
        assertEquals("doc1_1", shadowOf(a).getResultIntent().getStringExtra("document"));
    }

    /** Finds the first view of a type under root. */
    static <T> T find(android.view.View root, Class<T> type) {
        // Depth-first and pre-order: root is tested before its children, and the first match in
        // child order wins. Returns null when nothing in the tree matches.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aDocumentInAPostIsAddedToMyDocuments() throws Exception {
        // The post to open is created under user 2's token with one document attachment.
        java.util.ArrayList<String> attachments = new java.util.ArrayList<String>();
        attachments.add("doc2_2");
        // The long returned by the a_2 call is passed as post_id when screen 4 opens below.
        long postId = new com.perm.kate.api.a_2(ApiServer.instance().tokenFor(2), AppConfig.appId)
                .a(Long.valueOf(2), "What to take", attachments, null, null, null, null);
        final Activity post = Screens.open(4, "owner_id", 2L, "post_id", postId, "get_post", true);
        // The DocumentView only appears once the post has loaded, so the lookup is polled before
        // clicking it.
        PhotosTest.waitFor(() -> find(post.getWindow().getDecorView(), com.quavoto.views.DocumentView.class) != null);
        find(post.getWindow().getDecorView(), com.quavoto.views.DocumentView.class).performClick();
        // Item 2 of the dialog that the click opens is the choice that copies the document into
        // user 1's documents, as the checks below confirm.
        shadowOf(PhotosTest.dialog()).clickOnItem(2);
        // Two rows for owner 1 are awaited: the existing document plus the copy. get(1) takes the
        // second row, which must carry the attached document's title.
        PhotosTest.waitFor(() -> ApiServer.instance().store.where("docs", "owner_id", 1).size() == 2);
        assertEquals("Packing list.txt", ApiServer.instance().store.where("docs", "owner_id", 1).get(1).getString("title"));
    }
}
