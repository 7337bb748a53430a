/*
 * Robolectric tests of the photo screens: listing and editing albums, album and all-photo grids,
 * the photo viewer with likes, captions, tags, deletion and download, photo comments, and picking
 * photos from albums, the device gallery and the camera, including uploads run by UploaderService.
 * Each test signs in user 1 and empties AccountCache.albums, opens a screen through Screens.open
 * with extras, then drives it with clicks and menu items and waits with waitFor, which also
 * advances the main looper's clock. Results are checked on the screen or in ApiServer's store
 * tables. Activity results between screens are passed on by hand with receiveResult, and the
 * device's media store is played by the Gallery providers registered under the media authority.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.perm.kate.api.Album;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.api.ApiServer;

/** G1-G6: photo albums, album photos, the photo viewer and tags, photo comments, picking (also from the camera) and uploading photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /**
     * Replacing AccountCache.albums with an empty list keeps albums cached by an earlier test from
     * showing before this test's load.
     */
    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        AccountCache.albums = new ArrayList<Album>();
    }

    /**
     * Depth-first search for the first view of the type that is also shown, so hidden fields in a
     * dialog are skipped; returns null when none matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown())
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** As Screens.waitFor, but lets the clock run too, so layout passes and delayed posts happen. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 60 seconds of wall time; each turn runs 50 ms of main-looper time, then
        // sleeps 20 ms so background threads answering requests get to run.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Rows of the table whose column equals the value; rows("photos", "album_id", 2) gives the
     * photos of album 2.
     */
    static List<JSONObject> rows(String table, String column, long value) {
        return ApiServer.instance().store.where(table, column, value);
    }

    /** Whether user 1 likes the item on the stand-in. */
    static boolean liked(String type, long owner, long item) {
        // Looks only at user 1's likes and matches type, owner and item; optLong gives 0 for a
        // missing field, so a row without owner_id matches only owner 0.
        for (JSONObject l : ApiServer.instance().store.where("likes", "user_id", 1))
            if (l.optString("type").equals(type) && l.optLong("owner_id") == owner && l.optLong("item_id") == item)
                return true;
        return false;
    }

    /**
     * The newest AlertDialog shown in the test; callers read it right after the click that opens
     * one, since a later dialog would take its place.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void albumsAreListedCreatedEditedAndDeleted() throws Exception {
        // The album count is taken once loaded, so creating an album adds one and deleting it
        // brings the count back to shown.
        final Activity a = Screens.open(18, "uid", 1L);
        final AbsListView grid = (AbsListView) a.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        final int shown = grid.getAdapter().getCount();

        // The floating button opens a dialog with a title field; confirming it creates the album
        // both in the store and in the grid.
        a.findViewById(R.id.fab).performClick();
        EditText title = find(dialog().getWindow().getDecorView(), EditText.class);
        title.setText("Autumn");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getCount() == shown + 1);
        assertEquals(1, ApiServer.instance().store.where("albums", "title", "Autumn").size());

        // Walks grid positions until an item's d equals "Lakes"; that position is used for the
        // long presses below.
        int lakes = 0;
        while (!"Lakes".equals(((Album) grid.getItemAtPosition(lakes)).d)) lakes++;
        // Selecting the position and waiting for its text bring the row into view before the long
        // presses.
        grid.setSelection(lakes);
        waitFor(() -> Screens.text(grid).contains("Lakes"));
        // The long press offers a menu: item 0 leads to a rename dialog and item 1 to a delete
        // confirmation, each checked on album 1 in the store.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, lakes, 0);
        shadowOf(dialog()).clickOnItem(0);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Big lakes");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ApiServer.instance().store.find("albums", 1).optString("title").equals("Big lakes"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, lakes, 0);
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ApiServer.instance().store.find("albums", 1) == null);
        waitFor(() -> grid.getAdapter().getCount() == shown);
    }

    /**
     * Returns -1 while the grid has no adapter or is not shown, so waits such as count(album) == 3
     * go on waiting instead of counting a hidden grid.
     */
    static int count(Activity a) {
        AbsListView grid = (AbsListView) a.findViewById(R.id.gridView);
        return grid.getAdapter() == null || !grid.isShown() ? -1 : grid.getAdapter().getCount();
    }

    @Test
    public void albumPhotosAllPhotosAndPhotosWithTheUserAreShown() throws Exception {
        final Activity album = Screens.open(19, "uid", 1L, "aid", 1L, "title", "Lakes");
        // The expected counts are what the store holds: three photos in album 1, six in all, and
        // one with the user.
        waitFor(() -> count(album) == 3);
        final Activity all = Screens.open(19, "uid", 1L, "all_photos", true);
        waitFor(() -> count(all) == 6);
        // A reload asks again from the first photo; its answer is read as it comes (an empty screen's animations keep the looper busy).
        final PhotoAlbumFragment photos = (PhotoAlbumFragment) ((MainFragmentActivity) all).currentFragment;
        // Comparing by reference notices the fragment assigning a new list after the reverse item
        // reloads; the loop sleeps instead of idling the looper and stops after 60 seconds.
        final Object shown = photos.photoList;
        shadowOf(all).clickMenuItem(R.id.reverse);
        for (long end = System.currentTimeMillis() + 60000; photos.photoList == shown && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertEquals(6, photos.photoList.a.size());
        final Activity with = Screens.open(19, "uid", 1L, "photosWithUser", true);
        waitFor(() -> count(with) == 1);
    }

    @Test
    public void aTagOfMineIsConfirmedFromThePhotosWithMe() throws Exception {
        // Starts from the main activity and picks the photos item in its drawer as a user would,
        // so the albums screen is reached by the drawer's path.
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        android.widget.ListView items = (android.widget.ListView) main.findViewById(R.id.left_drawer);
        drawer.openDrawer(android.support.v4.view.GravityCompat.START, false);
        items.performItemClick(null, MainScreenTest.position(items, "photos"), 0);
        drawer.closeDrawer(android.support.v4.view.GravityCompat.START, false);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainfrag) instanceof AlbumsFragment2);
        // The spinner is changed only once ignoreSelection is false; selection 1 then swaps in a
        // PhotoAlbumFragment with the photos of the user.
        waitFor(() -> !((AlbumsFragment2) main.getSupportFragmentManager().findFragmentById(R.id.mainfrag)).ignoreSelection);
        main.getSpinner().setSelection(1);
        // The drawer's item leaves the screen's container invisible under its fade-in, which keeps it drawn; the grid is not "shown".
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainfrag) instanceof PhotoAlbumFragment);
        final AbsListView grid = (AbsListView) main.findViewById(R.id.gridView);
        // Waits on laid-out children instead of count(), for the reason given above; the one child
        // is the photo the tag is on.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final Activity viewer = Screens.next(main);
        // The viewer opens with its controls hidden; a tap on the photo brings them.
        waitFor(() -> viewer.findViewById(R.id.photoPager).findViewWithTag(0) != null);
        ((View) viewer.findViewById(R.id.photoPager).findViewWithTag(0).getParent()).performClick();
        // The confirmation bar must be visible for user 1's unconfirmed tag; its button sets
        // confirmed to 1 on tag 1 in the store.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.confirmationLayout).getVisibility());
        viewer.findViewById(R.id.confirmButtom).performClick();
        waitFor(() -> ApiServer.instance().store.find("photo_tags", 1).optInt("confirmed") == 1);
    }

    /** Opens album 1 of user 1 and taps its first photo. */
    static Activity viewer() throws Exception {
        // Waits until all three photos of the album are in the grid, so child 0 exists; the viewer
        // is the activity that the click starts.
        final Activity album = Screens.open(19, "uid", 1L, "aid", 1L, "title", "Lakes");
        waitFor(() -> count(album) == 3);
        AbsListView grid = (AbsListView) album.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity viewer = Screens.next(album);
        assertTrue(viewer instanceof VkImageViewerActivity);
        return viewer;
    }

    @Test
    public void theViewerLikesEditsTheCaptionAndDeletesAPhoto() throws Exception {
        final Activity viewer = viewer();
        final ApiServer server = ApiServer.instance();
        // The viewer's pids extra holds photo ids as strings; the first entry is taken as the id
        // of the photo shown.
        final long id = Long.parseLong(viewer.getIntent().getStringArrayListExtra("pids").get(0));

        viewer.findViewById(R.id.likesButton).performClick();
        // After the like the button's text must read 1, which also shows the screen has taken the
        // new count.
        waitFor(() -> liked("photo", 1, id));

        // Holding the button (to see who liked it) and letting go likes or unlikes nothing.
        final TextView likes = (TextView) viewer.findViewById(R.id.likesButton);
        waitFor(() -> likes.getText().toString().equals("1"));
        // A down event, then more looper time than the long-press timeout, then an up event at the
        // later uptime make a long press; the later liked check proves it left the like in place.
        long down = android.os.SystemClock.uptimeMillis();
        likes.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 500, TimeUnit.MILLISECONDS);
        likes.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 0, 0, 0));

        // The caption dialog's one text field is filled and confirmed; the photo's text in the
        // store must change to match.
        shadowOf(viewer).clickMenuItem(R.id.photoViewerEdit);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Lake at dawn");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Lake at dawn".equals(server.store.find("photos", id).optString("text")));
        assertTrue(liked("photo", 1, id));

        // Deleting asks for confirmation; the positive button must remove the photo's row from the
        // store.
        shadowOf(viewer).clickMenuItem(R.id.photoViewerDelete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.store.find("photos", id) == null);
    }

    @Test
    public void photoCommentsAreReadAndWritten() throws Exception {
        final Activity viewer = viewer();
        final long id = Long.parseLong(viewer.getIntent().getStringArrayListExtra("pids").get(0));
        viewer.findViewById(R.id.commentsButton).performClick();
        final Activity comments = Screens.next(viewer);
        final EditText edit = (EditText) comments.findViewById(R.id.vkExtendedPostCommentEditText);
        // The seeded comment "Great view!" is expected only on photo 1, so the wait for it runs
        // only when that photo was tapped.
        if (id == 1)
            waitFor(() -> Screens.text(comments.getWindow().getDecorView()).contains("Great view!"));
        edit.setText("Lovely light");
        comments.findViewById(R.id.vkExtendedPostSendCommentButton).performClick();
        // The field empties and the comment appears once sent; its store row's photo_id must equal
        // the viewed photo.
        waitFor(() -> edit.length() == 0 && Screens.text(comments.getWindow().getDecorView()).contains("Lovely light"));
        assertEquals(id, ApiServer.instance().store.first("photo_comments", "text", "Lovely light").getLong("photo_id"));
    }

    @Test
    public void turnedPhotoCommentsKeepOneSmileyReceiverAndLeaveNoneBehind() throws Exception {
        final Activity viewer = viewer();
        viewer.findViewById(R.id.commentsButton).performClick();
        // Builds the comments activity from the intent the viewer started, so the controller can
        // recreate it as a configuration change would.
        org.robolectric.android.controller.ActivityController<MainFragmentActivity> turned =
                org.robolectric.Robolectric.buildActivity(MainFragmentActivity.class, shadowOf(viewer).getNextStartedActivity()).setup();
        assertTrue(turned.get().currentFragment instanceof CommentsFragment);
        turned.recreate();  // the phone is turned
        // Exactly one smiley receiver must be registered after recreation and none after destroy,
        // so neither the old nor the new instance keeps one.
        assertEquals(1, smileyReceivers());
        turned.pause().stop().destroy();
        assertEquals(0, smileyReceivers());
    }

    /** How many receivers of the smiley pack updates are registered. */
    static int smileyReceivers() {
        // Counts the receivers the shadow application holds for the action
        // com.quavoto.inhaler.UPDATE_SMILEYS.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.quavoto.inhaler.UPDATE_SMILEYS")).size();
    }

    @Test
    public void aPhotoCommentWhosePhotoFailsToUploadIsNotSentWithoutIt() throws Exception {
        final Activity viewer = viewer();
        viewer.findViewById(R.id.commentsButton).performClick();
        final Activity comments = Screens.next(viewer);
        // Two pictures are attached and the second file is deleted, so its upload fails when the
        // comment is sent.
        attachPicturesTheLastGone(comments, comments.findViewById(R.id.attachButton), "shore.png", "reeds.png");
        final EditText edit = (EditText) comments.findViewById(R.id.vkExtendedPostCommentEditText);
        edit.setText("Shore and reeds");
        comments.findViewById(R.id.vkExtendedPostSendCommentButton).performClick();
        // The latest dialog after sending is taken as the progress dialog; the wait ends when it
        // closes or, should the comment go out, when its row appears.
        final android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing() || ApiServer.instance().store.first("photo_comments", "text", "Shore and reeds") != null);
        // The comment must be absent from the store, the typed text must remain, and both
        // attachments must stay in the adapter.
        assertEquals(null, ApiServer.instance().store.first("photo_comments", "text", "Shore and reeds"));
        assertEquals("Shore and reeds", edit.getText().toString());
        assertEquals(2, ((CommentsFragment) ((MainFragmentActivity) comments).currentFragment).attachAdapter.getCount());
    }

    /**
     * Picks the pictures through the screen's attach menu and gallery picker; the last one is then gone from the
     * phone by the time the message is sent, so its upload fails.
     */
    static void attachPicturesTheLastGone(Activity screen, View attachButton, String... names) throws Exception {
        // Chooses the picture item from the attach popup, which starts the picker for a result;
        // the answer carries result code 344, an empty selected_photos list and the picked bucket
        // items.
        attachButton.performClick();
        android.widget.PopupMenu attach = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(attach).getOnMenuItemClickListener().onMenuItemClick(attach.getMenu().findItem(R.id.choosePic));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        ArrayList<BucketItem> picked = new ArrayList<BucketItem>();
        for (String name : names)
            picked.add(picture(name));
        shadowOf(screen).receiveResult(picker.intent, 344, new Intent().putParcelableArrayListExtra("selected_photos", new ArrayList<com.perm.kate.api.Photo>())
                .putParcelableArrayListExtra("selected_bucket_items", picked));
        // Deleting the last file after it was picked makes it vanish from the phone before the
        // message is sent.
        new java.io.File(picked.get(picked.size() - 1).path).delete();
    }

    /** A small PNG picture in the app's files, as a gallery item. */
    static BucketItem picture(String name) throws Exception {
        // Writes an 8x8 PNG filled with one colour into the app's files directory; id is always 1,
        // so several pictures differ only by path.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        BucketItem item = new BucketItem();
        item.id = 1;
        item.path = file.getPath();
        return item;
    }

    /** Runs the service that the app asked to start last, as the system would. */
    static void runService() {
        // Idles the looper first so the start request is made, then skips started services until
        // the UploaderService one; with none queued, intent becomes null and getComponent throws.
        ShadowLooper.idleMainLooper();
        Intent intent;
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(UploaderService.class.getName()));
        // Creates the service with that intent and calls onStartCommand with flags 0 and start id
        // 1.
        org.robolectric.Robolectric.buildService(UploaderService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void photosPickedFromTheGalleryAreUploadedToTheAlbum() throws Exception {
        final Activity album = Screens.open(19, "uid", 1L, "aid", 2L, "title", "Winter");
        // Album 2 holds one photo before the upload, so two album 2 rows afterwards mean the
        // picked picture arrived.
        waitFor(() -> count(album) == 1);
        album.findViewById(R.id.fab).performClick();
        // The upload screen is opened from the intent the floating button started; it asks at once
        // for the picker, fragment 29.
        Activity upload = Screens.open(shadowOf(album).getNextStartedActivityForResult().intent);
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(29, picker.intent.getIntExtra("fragment", 0));

        ArrayList<BucketItem> picked = new ArrayList<BucketItem>();
        picked.add(picture("snow.png"));
        shadowOf(upload).receiveResult(picker.intent, 344, new Intent().putParcelableArrayListExtra("selected_bucket_items", picked));
        // One row in the upload list shows the picked picture was received before sending.
        assertEquals(1, ((AbsListView) upload.findViewById(R.id.listView)).getAdapter().getCount());
        shadowOf(upload).clickMenuItem(R.id.vkUploadPhotoSendButton);
        // Sending finishes the screen and leaves the upload to UploaderService, which runService
        // then runs.
        assertTrue(upload.isFinishing());
        runService();
        waitFor(() -> rows("photos", "album_id", 2).size() == 2);
    }

    /**
     * Returns the first PhotoSelectorFragment among the activity's fragments, or null if there is
     * none.
     */
    static PhotoSelectorFragment selector(Activity a) {
        for (Fragment f : ((MainFragmentActivity) a).getSupportFragmentManager().getFragments())
            if (f instanceof PhotoSelectorFragment)
                return (PhotoSelectorFragment) f;
        return null;
    }

    @Test
    public void aPhotoPickedFromAnAlbumIsHandedBackAsAnAttachment() throws Exception {
        final Activity pick = Screens.open(29, "attach_limit", 10);
        final PhotoSelectorFragment selector = selector(pick);
        // Waits for the selector's own-albums adapter to fill before opening Lakes, which the
        // selector starts as a separate screen for a result.
        waitFor(() -> selector.myPhotosFragment.albumsAdapter != null && selector.myPhotosFragment.albumsAdapter.getCount() > 0);
        AbsListView albums = selector.myPhotosFragment.albumGrid;
        int lakes = 0;
        while (!"Lakes".equals(((Album) albums.getItemAtPosition(lakes)).d)) lakes++;
        albums.performItemClick(null, lakes, 0);
        ShadowActivity.IntentForResult request = shadowOf(pick).getNextStartedActivityForResult();
        final Activity album = Screens.open(request.intent);
        waitFor(() -> count(album) == 3);
        AbsListView grid = (AbsListView) album.findViewById(R.id.gridView);
        // Tapping the image of the second photo checks it; accept finishes the album screen with
        // that selection.
        grid.getChildAt(1).findViewById(R.id.imageView).performClick();
        album.findViewById(R.id.accept).performClick();
        assertTrue(album.isFinishing());

        // Hands the album screen's result back; the selector then finishes with code 344 and a
        // one-photo selected_photos list whose b is 1.
        shadowOf(pick).receiveResult(request.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        assertTrue(pick.isFinishing());
        assertEquals(344, shadowOf(pick).getResultCode());
        ArrayList<com.perm.kate.api.Photo> picked = shadowOf(pick).getResultIntent().getParcelableArrayListExtra("selected_photos");
        assertEquals(1, picked.size());
        assertEquals(1, picked.get(0).b);
    }

    /** The device's image store, holding one picture in the folder "Camera" and no thumbnails. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Path that query puts in the _data column; tests set it before registering the provider.
         */
        static String image;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Thumbnail queries get an empty cursor; any other query gets one row filled by column
            // name from the requested projection, with null for unknown columns.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (uri.getPath().contains("thumbnails"))
                return cursor;
            Object[] row = new Object[projection.length];
            // For projection {_id, _data, bucket_display_name} the row is {5, image, "Camera"};
            // bucket_id, if asked, is the string "77".
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals("_id") ? (Object) 5 : projection[i].equals("_data") ? image
                        : projection[i].equals("bucket_id") ? "77" : projection[i].equals("bucket_display_name") ? "Camera" : null;
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Counter giving each scanned file its own media uri, offset by 100.
         */
        static int scanned;

        /** The media scan of a file (MediaStore.scanFile), which the system does for a camera's output file: the file's address in the store. */
        @Override
        public android.os.Bundle call(String method, final String path, android.os.Bundle extras) {
            // The first scan gives .../media/100 and the next .../media/101; writes to that uri
            // through the resolver go to the given path.
            android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/" + (100 + scanned++));
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileOutputStream(path);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        /**
         * The remaining provider operations do nothing: onCreate succeeds, and getType, insert,
         * delete and update return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A phone with its storage mounted and its media store. */
    static void phoneWithCamera() {
        // Mounted external storage and the Gallery provider under the media authority give the
        // camera flow a place to write and a scan to record it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Plays the phone's camera for the request the screen made last: writes a picture where it says, answers RESULT_OK. */
    static void takePhoto(Activity screen) throws Exception {
        // Expects the last request to be an image capture, writes a 40x30 JPEG to its EXTRA_OUTPUT
        // uri through the content resolver, then answers RESULT_OK with no data intent.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void aPhotoTakenInThePickerIsAttachedToTheChatAndSent() throws Exception {
        phoneWithCamera();
        // Chats with user 2, attaches a photo taken in the picker and checks that the sent
        // message's first attachment is a photo owned by user 1.
        Intent chatWith = new Intent(RuntimeEnvironment.getApplication(), VkDialogActivity.class).putExtra("user_id", 2L);
        final Activity chat = Screens.open(chatWith);
        chat.findViewById(R.id.attachButton).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.choosePic));
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        final Activity pick = Screens.open(request.intent);
        shadowOf(pick).clickMenuItem(R.id.takePhoto);
        takePhoto(pick);
        assertTrue(pick.isFinishing());
        shadowOf(chat).receiveResult(request.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("Fresh from the camera");
        chat.findViewById(R.id.conversationSendButton).performClick();
        waitFor(() -> ApiServer.instance().store.first("messages", "body", "Fresh from the camera") != null);
        JSONObject photo = ApiServer.instance().store.first("messages", "body", "Fresh from the camera").getJSONArray("attachments").getJSONObject(0);
        assertEquals(1, photo.getJSONObject("photo").getLong("owner_id"));
    }

    @Test
    public void aDevicePhotoPickedFromAGalleryFolderIsHandedBack() throws Exception {
        // The folder list must show the one Camera folder; the folder screen, fragment 30, then
        // shows its one picture, whose path comes back in selected_bucket_items.
        BucketItem file = picture("beach.png");
        Gallery.image = file.path;
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media");

        final Activity pick = Screens.open(29, "attach_limit", 10);
        final PhotoSelectorFragment selector = selector(pick);
        waitFor(() -> selector.devicePhotosFragment.adapter != null && selector.devicePhotosFragment.adapter.getCount() == 1);
        assertTrue(Screens.text(selector.devicePhotosFragment.getView()).contains("Camera"));
        AbsListView folders = (AbsListView) selector.devicePhotosFragment.getView().findViewById(R.id.gridView);
        folders.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(30, request.intent.getIntExtra("fragment", 0));
        final Activity bucket = Screens.open(request.intent);
        final AbsListView grid = (AbsListView) bucket.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        bucket.findViewById(R.id.accept).performClick();

        shadowOf(pick).receiveResult(request.intent, shadowOf(bucket).getResultCode(), shadowOf(bucket).getResultIntent());
        assertEquals(344, shadowOf(pick).getResultCode());
        ArrayList<BucketItem> picked = shadowOf(pick).getResultIntent().getParcelableArrayListExtra("selected_bucket_items");
        assertEquals(file.path, picked.get(0).path);
    }

    /** The same image store, which, as on a phone, lets no app read it before the storage permission is granted. */
    public static class GuardedGallery extends Gallery {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without READ_EXTERNAL_STORAGE each query throws SecurityException, so the selector's
            // first load finds nothing.
            if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Permission Denial: reading MediaProvider");
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void theGalleryFoldersShowOnceTheStoragePermissionIsGranted() throws Exception {
        Gallery.image = picture("harbour.png").path;
        org.robolectric.Robolectric.setupContentProvider(GuardedGallery.class, "media");

        final Activity pick = Screens.open(29, "attach_limit", 10);
        final PhotoSelectorFragment selector = selector(pick);
        waitFor(() -> selector.devicePhotosFragment.adapter != null);
        // Before the grant the device tab lists no folders, and the screen must ask for
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(0, selector.devicePhotosFragment.adapter.getCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(pick).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // The user allows storage; the system grants the whole storage group.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivers the grant to the activity, which must load the folders again; one Camera folder
        // and no empty message are expected.
        pick.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        waitFor(() -> Screens.text(selector.devicePhotosFragment.getView()).contains("Camera"));
        assertEquals(1, selector.devicePhotosFragment.adapter.getCount());
        assertTrue(!Screens.text(selector.devicePhotosFragment.getView()).contains("No photos"));
    }

    /** The same image store, with a picture that it files under no folder listed first. */
    public static class UnfiledGallery extends Gallery {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // For non-thumbnail queries puts a row of all nulls before the normal row, so a
            // picture with no folder or path comes first in the cursor.
            android.database.MatrixCursor unfiled = new android.database.MatrixCursor(projection);
            if (!uri.getPath().contains("thumbnails"))
                unfiled.addRow(new Object[projection.length]);
            return new android.database.MergeCursor(new android.database.Cursor[] {unfiled, super.query(uri, projection, selection, args, order)});
        }
    }

    @Test
    public void aGalleryFolderShowsItsPicturesPastOneFiledUnderNoFolder() throws Exception {
        Gallery.image = picture("dunes.png").path;
        org.robolectric.Robolectric.setupContentProvider(UnfiledGallery.class, "media");
        // The Camera folder screen opened directly must still show exactly its one filed picture.
        final Activity bucket = Screens.open(30, "bucket_id", "77", "bucket_name", "Camera");
        final AbsListView grid = (AbsListView) bucket.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
    }

    @Test
    public void anotherUsersAlbumsAndPhotosOfferNoOwnerActions() throws Exception {
        final Activity albums = Screens.open(18, "uid", 2L);
        final AbsListView grid = (AbsListView) albums.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // For user 2's albums the add button is not visible, and a long press opens no dialog: the
        // latest dialog stays the same object.
        assertTrue(albums.findViewById(R.id.fab).getVisibility() != View.VISIBLE);
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        int berlin = 0;
        while (!"Berlin".equals(((Album) grid.getItemAtPosition(berlin)).d)) berlin++;
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, berlin, 0);
        assertTrue(ShadowAlertDialog.getLatestDialog() == before);

        final Activity album = Screens.open(19, "uid", 2L, "aid", 4L, "title", "Berlin");
        waitFor(() -> count(album) == 1);
        AbsListView photos = (AbsListView) album.findViewById(R.id.gridView);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        final Activity viewer = Screens.next(album);
        final android.view.Menu menu = shadowOf(viewer).getOptionsMenu();
        // Waits for the options menu to be set up, seen by the owner item turning visible, before
        // checking that edit, delete, move and cover items are hidden.
        waitFor(() -> menu.findItem(R.id.photoViewerPhotoOwner).isVisible());
        assertTrue(!menu.findItem(R.id.photoViewerEdit).isVisible() && !menu.findItem(R.id.photoViewerDelete).isVisible()
                && !menu.findItem(R.id.photoViewerMoveToAlbum).isVisible() && !menu.findItem(R.id.photoSetAsAlbumCover).isVisible());
    }

    @Test
    public void noPhotoIsPickedBeyondTheAttachmentLimit() throws Exception {
        // A limit of 1 with one attachment already counted leaves room for none, so the tap must
        // not check the photo and accept returns no photos.
        final Activity album = Screens.open(19, "uid", 1L, "aid", 1L, "title", "Lakes", "pick_photos", true,
                "attach_limit", 1, "total_att_count", 1);
        waitFor(() -> count(album) == 3);
        AbsListView grid = (AbsListView) album.findViewById(R.id.gridView);
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        assertTrue(grid.getChildAt(0).findViewById(R.id.check).getVisibility() != View.VISIBLE);
        album.findViewById(R.id.accept).performClick();
        ArrayList<?> picked = shadowOf(album).getResultIntent().getParcelableArrayListExtra("selected_photos");
        assertTrue(picked == null || picked.isEmpty());
    }

    @Test
    public void aPhotoIsDownloadedIntoThePicturesFolder() throws Exception {
        Activity viewer = viewer();
        shadowOf(viewer).clickMenuItem(R.id.photoViewerDownload);
        android.app.DownloadManager manager = (android.app.DownloadManager) viewer.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        android.app.DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The download request must point into Pictures/Lynt, under the name of the last path
        // segment of the photo's uri.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Pictures/Lynt/" + org.apache.commons.io.FilenameUtils.getName(shadowOf(request).getUri().toString())));
    }
}
