/*
 * Robolectric tests of the chat features, run against the servers Screens starts. They cover the
 * conversation screen's history and sending text, photos, stickers, emoji and replies with
 * attachments, along with the unsent panel. They also cover long-poll updates to the dialogs list,
 * the open chat and notifications, push handling, and the background and bubble settings screens.
 * The @Before method signs in user 1 and empties the static dialog cache and pending
 * notifications, so each test starts with no dialogs loaded. Results are checked on both sides:
 * messagesWith reads the server store, while notificationTexts and counterUpdates read what the
 * app posted or broadcast. Calls made with other users' tokens from tokenFor act as those users.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.perm.kate.api.a_2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.api.ApiServer;

/** D7-D12: the chat screen, composing, live updates and notifications, stickers, backgrounds, pushes; F4 a community chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The application context that the helpers use for intents, preferences, files and the
     * notification manager.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        // These static fields outlive a single screen, and tests wait on dialogsLoaded or count
        // notifications, so they are cleared here. External storage is marked mounted for the
        // tests that save stickers, backgrounds or files.
        AccountCache.dialogs.clear();
        AccountCache.dialogsLoaded = false;
        NotificationHelper.pendingMessages.clear();
        Lounge.pushEnabled = false;
        Lounge.lastSyncTime = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Every message in the server store whose body equals the text. Tests wait on its size to see
     * a send reach the server.
     */
    static List<JSONObject> messagesWith(String body) {
        return ApiServer.instance().store.where("messages", "body", body);
    }

    /**
     * The name extras are fixed whatever the id, so chats opened for other users still carry this
     * name.
     */
    Intent chatWith(long userId) {
        Intent intent = new Intent(app, VkDialogActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("first_name", "Boris");
        intent.putExtra("last_name", "Kern");
        return intent;
    }

    List<String> notificationTexts() {
        List<String> texts = new ArrayList<String>();
        // Joins the title, text and big text of each posted notification; a missing extra shows as
        // "null". Tests call contains on the list's toString, so a phrase matches if it appears in
        // any of the three fields of any notification.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        return texts;
    }

    @Test
    public void chatShowsTheHistoryAndSendsAMessage() throws Exception {
        final Activity chat = Screens.open(chatWith(2));
        // Waits for two messages of the seeded history before typing. The send is then checked
        // both in the store, with to_id 2, and on screen.
        Screens.waitFor(() -> Screens.text(chat).contains("Hi Anna, are you going on Saturday?") && Screens.text(chat).contains("Bring the map"));
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("See you at nine");
        chat.findViewById(R.id.conversationSendButton).performClick();
        Screens.waitFor(() -> messagesWith("See you at nine").size() == 1 && Screens.text(chat).contains("See you at nine"));
        assertEquals(2, messagesWith("See you at nine").get(0).getLong("to_id"));
        // Once Boris reads it, the sent message is no longer shown unread.
        final long id = messagesWith("See you at nine").get(0).getLong("id");
        // The long poll is started before the call made with user 2's token for this message id.
        // The wait then looks through the fragment's list for the entry whose o equals id and
        // holds until its r is true.
        startLongPoll();
        ArrayList<Long> read = new ArrayList<Long>();
        read.add(id);
        new a_2(ApiServer.instance().tokenFor(2), AppConfig.appId).a(read, true, null);
        final ConversationFragment conversation = ((VkDialogActivity) chat).dialogFragment;
        Screens.waitFor(() -> {
            for (com.perm.kate.api.ac m : conversation.messages)
                if (m.o == id)
                    return m.r;
            return false;
        });
    }

    @Test
    public void aCommunityThatTakesMessagesIsWrittenToFromItsPage() throws Exception {
        synchronized (ApiServer.instance().store) {
            // With messages_enabled set for group 1, its page shows the send button. A message
            // sent from there is stored with to_id -1, and the chat later holds it by id.
            ApiServer.instance().store.find("groups", 1).put("messages_enabled", true);
        }
        GroupActivity page = CommunityTest.page(1);
        assertEquals(View.VISIBLE, page.sendMessageButton.getVisibility());
        page.sendMessageButton.performClick();
        final VkDialogActivity chat = (VkDialogActivity) Screens.next(page);
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("Is the run on Friday?");
        chat.findViewById(R.id.conversationSendButton).performClick();
        NewsTest.await(() -> messagesWith("Is the run on Friday?").size() == 1);
        final long id = messagesWith("Is the run on Friday?").get(0).getLong("id");
        assertEquals(-1, messagesWith("Is the run on Friday?").get(0).getLong("to_id"));
        // The history that the chat loads after sending holds the stored message.
        NewsTest.await(() -> chat.dialogFragment.hasMessage(id));
    }

    @Test
    public void aPhotoFromTheDeviceIsUploadedAndSentWithTheText() throws Exception {
        VkDialogActivity chat = (VkDialogActivity) Screens.open(chatWith(2));
        ConversationFragment conversation = chat.dialogFragment;
        // openPhotoPicker starts the picker for a result with fragment 29. The test skips the
        // picker and calls onActivityResult with request 4444, result 344 and a one-item bucket
        // list naming a JPEG written by picture.
        conversation.openPhotoPicker();
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(29, request.getIntExtra("fragment", 0));
        BucketItem item = new BucketItem();
        item.path = picture("map.jpg").getPath();
        ArrayList<BucketItem> items = new ArrayList<BucketItem>();
        items.add(item);
        conversation.onActivityResult(4444, 344, new Intent().putParcelableArrayListExtra("selected_bucket_items", items));
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("Our map");
        // Sending with text stores one message whose first attachment is a photo owned by user 1.
        chat.findViewById(R.id.conversationSendButton).performClick();
        Screens.waitFor(() -> messagesWith("Our map").size() == 1);
        JSONObject photo = messagesWith("Our map").get(0).getJSONArray("attachments").getJSONObject(0);
        assertEquals("photo", photo.getString("type"));
        assertEquals(1, photo.getJSONObject("photo").getLong("owner_id"));
    }

    /**
     * Writes a blank 40 by 30 bitmap as a quality-90 JPEG into the cache directory and returns the
     * file. An existing file of the same name is overwritten.
     */
    File picture(String name) throws Exception {
        File image = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return image;
    }

    @Test
    public void replyToAMessageIsComposedWithItsTitle() throws Exception {
        // Message 5 from the store is rebuilt as the unparsedMessage extra with the title "Route",
        // and fragment 12 shows it on its own. Reply opens a composer whose title is "RE: "
        // followed by that title.
        JSONObject stored = ApiServer.instance().store.find("messages", 5);
        Intent intent = new Intent(app, MainFragmentActivity.class);
        intent.putExtra("fragment", 12);
        intent.putExtra("unparsedMessage", new JSONObject().put("id", 5).put("user_id", 3).put("from_id", 3)
                .put("date", stored.getLong("date")).put("title", "Route").put("body", stored.getString("body")).toString());
        intent.putExtra("first_name", "Clara");
        intent.putExtra("last_name", "Dahl");
        intent.putExtra("uid", 3L);
        Activity single = Screens.open(intent);
        assertTrue(Screens.text(single).contains("Did you see the new route?"));
        shadowOf(single).clickMenuItem(R.id.vkSingleMessageReply);
        final Activity composer = Screens.next(single);
        assertEquals("RE: Route", ((EditText) composer.findViewById(R.id.vkSendShortTitleEditText)).getText().toString());
        ((EditText) composer.findViewById(R.id.vkSendShortMessageEditText)).setText("Yes, it looks steep");
        // A document picked in the documents screen (code 8) comes back as its attachment id.
        ((FloatingActivity) composer).friendsFragment.onActivityResult(30000, Activity.RESULT_OK,
                new Intent().putExtra("document", "doc1_1").putExtra("document_title", "Trail notes.txt"));
        // Sending finishes the composer. The stored message goes to user 3 with the RE title and
        // has the picked document as its first attachment.
        shadowOf(composer).clickMenuItem(R.id.vkSendShortMessageMenuSendButton);
        Screens.waitFor(() -> composer.isFinishing());
        JSONObject sent = messagesWith("Yes, it looks steep").get(0);
        assertEquals(3, sent.getLong("to_id"));
        assertEquals("RE: Route", sent.getString("title"));
        assertEquals("Trail notes.txt", sent.getJSONArray("attachments").getJSONObject(0).getJSONObject("doc").getString("title"));
    }

    /** Starts the long poll and waits until it holds its server and ts, so that what is sent next reaches it. */
    static void startLongPoll() throws Exception {
        // The service is built, created and started on the test thread. The wait polls until its
        // server field is non-null.
        final LongPollService poll = Robolectric.buildService(LongPollService.class).create().startCommand(0, 1).get();
        Screens.waitFor(() -> poll.server != null);
    }

    @Test
    public void longPollBringsANewMessageIntoTheDialogsAndANotification() throws Exception {
        // Screen 6 is the dialogs list. After it has loaded and the long poll is ready, the call
        // made with user 2's token follows. The test then waits for the cache's first dialog to
        // have the text in q and 2 in m, then for the list row, then for a notification.
        Activity list = Screens.open(Screens.screen(6));
        Screens.waitFor(() -> AccountCache.dialogsLoaded);
        startLongPoll();
        new a_2(ApiServer.instance().tokenFor(2), AppConfig.appId).a(1L, 0L, "Are you there?", null, null, null, null, null, null, null, null);
        Screens.waitFor(() -> AccountCache.dialogs.size() > 0 && "Are you there?".equals(String.valueOf(AccountCache.dialogs.get(0).q)));
        assertEquals(2L, AccountCache.dialogs.get(0).m);
        Screens.waitFor(() -> Screens.text(list).contains("Boris Kern\nAre you there?"));
        Screens.waitFor(() -> notificationTexts().toString().contains("Are you there?"));
        // Tapping the notification opens the chat with the sender.
        Notification shown = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Are you there?"))
                shown = n;
        // getSavedIntent gives the intent inside the notification's PendingIntent, so the chat
        // opens as a tap would. If no notification text matched, shown is still null and the test
        // fails here.
        final Activity chat = Screens.open(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(chat instanceof VkDialogActivity);
        Screens.waitFor(() -> Screens.text(chat).contains("Are you there?") && Screens.text(chat).contains("Bring the map"));
    }

    @Test
    public void aStickerPackIsDownloadedAndAStickerSent() throws Exception {
        // The start-up refresh brings the sticker packs; the main screen is closed then.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the cache holds exactly one sticker set, then stops the main screen before
        // the chat opens.
        Screens.waitFor(() -> AccountCache.stickerSets != null && AccountCache.stickerSets.size() == 1);
        main.pause().stop().destroy();
        final Activity chat = Screens.open(chatWith(2));
        chat.findViewById(R.id.emoButton).performClick();
        ViewGroup switchers = (ViewGroup) chat.findViewById(R.id.switchers);
        // The switcher tagged 1 selects that pack. Its download button starts services, and those
        // are drained until the one with task 8. If none is left, getNextStartedService returns
        // null and the loop throws.
        switchers.findViewWithTag(1).performClick();
        chat.findViewById(R.id.download_button).performClick();
        Intent download;
        do
            download = shadowOf(chat).getNextStartedService();
        while (download.getIntExtra("task", 0) != 8);
        // The download service is run by hand with the task-8 intent. The pack's eight stickers
        // then show in the grid and exist as eight files under stickers/1.
        Robolectric.buildService(UploaderService.class, download).create().startCommand(0, 1);
        final GridView stickers = (GridView) chat.findViewById(R.id.gridView);
        Screens.waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getCount() == 8);
        assertEquals(8, new File(app.getExternalFilesDir(null), "stickers/1").listFiles().length);
        // Clicking position 2 sends a sticker. The wait scans the messages to user 2 for one whose
        // first attachment has type "sticker".
        stickers.performItemClick(stickers.getAdapter().getView(2, null, stickers), 2, 2);
        Screens.waitFor(() -> {
            for (JSONObject m : ApiServer.instance().store.where("messages", "to_id", 2))
                if (m.has("attachments") && m.getJSONArray("attachments").getJSONObject(0).optString("type").equals("sticker"))
                    return true;
            return false;
        });
    }

    @Test
    public void aPackOfTwoStickersIsOfferedForDownload() throws Exception {
        synchronized (ApiServer.instance().store) {
            // Gives the first product two sticker ids. The loaded set then has two entries in e(),
            // and the pack still shows its download button.
            ApiServer.instance().store.table("sticker_products").get(0).put("sticker_ids", new JSONArray().put(1).put(2));
        }
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.waitFor(() -> AccountCache.stickerSets != null && AccountCache.stickerSets.size() == 1 && AccountCache.stickerSets.get(0).e().size() == 2);
        main.pause().stop().destroy();
        final Activity chat = Screens.open(chatWith(2));
        chat.findViewById(R.id.emoButton).performClick();
        ((ViewGroup) chat.findViewById(R.id.switchers)).findViewWithTag(1).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.download_button).getVisibility());
    }

    @Test
    public void dialogBackgroundPickerSetsThePlainOrAnOwnBackground() throws Exception {
        Activity picker = Screens.open(new Intent(app, com.quavoto.views.DialogBackgroundPickerActivity.class));
        // radio1 and close store mode 0, which is read with default 1 so that an unwritten value
        // cannot pass. A chat opened afterwards has a plain white background.
        picker.findViewById(R.id.radio1).performClick();
        picker.findViewById(R.id.close).performClick();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("dialog_background_mode", 1));
        Activity chat = Screens.open(chatWith(2));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) chat.findViewById(R.id.conversationBackground).getBackground()).getColor());

        picker = Screens.open(new Intent(app, com.quavoto.views.DialogBackgroundPickerActivity.class));
        // choose starts the picker with fragment 29. Returning a PNG with result 344 finishes the
        // background picker, stores mode 2 and writes dialog_background.jpg to app storage.
        picker.findViewById(R.id.choose).performClick();
        Intent request = shadowOf(picker).getNextStartedActivity();
        assertEquals(29, request.getIntExtra("fragment", 0));
        File image = new File(app.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BucketItem item = new BucketItem();
        item.path = image.getPath();
        ArrayList<BucketItem> items = new ArrayList<BucketItem>();
        items.add(item);
        shadowOf(picker).receiveResult(request, 344, new Intent().putParcelableArrayListExtra("selected_bucket_items", items));
        assertTrue(picker.isFinishing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("dialog_background_mode", 1));
        assertTrue(new File(AppConfig.getAppStorageDir(), "dialog_background.jpg").length() > 0);
    }

    @Test
    public void bubbleEditorPreviewsAnOutgoingMessage() throws Exception {
        Activity editor = Screens.open(new Intent(app, com.quavoto.views.MessagesBubbleColorEditor.class));
        assertTrue(Screens.text(editor).contains("Test message"));
    }

    @Test
    public void aMessagePushShowsANotificationAndBootRegistersAgain() throws Exception {
        // Boot starts a service with the C2DM REGISTRATION action and leaves a non-empty
        // registration id behind.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        assertFalse(com.google.android.gcm.GCMRegistrar.getRegistrationId(app).isEmpty());

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("collapse_key", "msg");
        push.putExtra("uid", "3");
        push.putExtra("from", "3");
        push.putExtra("msg_id", "5");
        push.putExtra("text", "Did you see the new route?");
        push.putExtra("badge", "2");
        // The push goes to GCMBroadcastReceiver, which starts GCMIntentService. The test runs that
        // intent itself, then waits for the text in a notification and for messagesCount to reach
        // 2, the badge value sent.
        new com.google.android.gcm.GCMBroadcastReceiver().onReceive(app, push);
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, delivered).create().startCommand(0, 1);
        Screens.waitFor(() -> notificationTexts().toString().contains("Did you see the new route?"));
        Screens.waitFor(() -> AccountCache.messagesCount == 2);
    }

    @Test
    public void aChatMessagePushIsShownUnderTheChatsTitle() throws Exception {
        // In the expected string, the chat's title comes before the body, because
        // notificationTexts joins the title and the text with a space.
        Robolectric.buildService(GCMIntentService.class, push("msg", "uid", "3", "from", "2000000001", "msg_id", "4",
                "text", "I will drive, three seats free.", "badge", "1")).create().startCommand(0, 1);
        Screens.waitFor(() -> notificationTexts().toString().contains("Hike planning I will drive, three seats free."));
    }

    @Test
    public void openingAChatReadsItsMessagesButSpyModeLeavesThemUnread() throws Exception {
        // spy_mode opens user 3's chat. After its history shows, the sleep and an empty wait give
        // background work time to run, and message 5 must still have read_state 0. A normal open
        // then drives it to 1.
        Intent spy = chatWith(3);
        spy.putExtra("spy_mode", true);
        final Activity peek = Screens.open(spy);
        Screens.waitFor(() -> Screens.text(peek).contains("Did you see the new route?"));
        Thread.sleep(300);
        Screens.waitFor(() -> true);
        assertEquals(0, ApiServer.instance().store.find("messages", 5).optInt("read_state"));
        final Activity chat = Screens.open(chatWith(3));
        Screens.waitFor(() -> ApiServer.instance().store.find("messages", 5).optInt("read_state") == 1);
    }

    @Test
    public void aMessageThatFailsWaitsInTheUnsentPanelUntilItIsSent() throws Exception {
        // User 99 is not in the store, so the message waits in the unsent panel. Once the user is
        // added, the panel item's send button stores it and hides the panel and its toggle button.
        final Activity chat = Screens.open(chatWith(99));
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("Hello?");
        chat.findViewById(R.id.conversationSendButton).performClick();
        final View panel = chat.findViewById(R.id.unsentAll);
        Screens.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(Screens.text(chat).contains("Hello?"));
        synchronized (ApiServer.instance().store) {
            ApiServer.instance().store.table("users").add(new JSONObject().put("id", 99).put("first_name", "Nina").put("last_name", "Holm"));
        }
        ViewGroup unsent = (ViewGroup) chat.findViewById(R.id.unsentList);
        ((com.quavoto.views.UnsentMessageView) unsent.getChildAt(0)).getSendButton().performClick();
        Screens.waitFor(() -> messagesWith("Hello?").size() == 1 && Screens.text(chat).contains("Hello?"));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.unsentButton).getVisibility());
    }

    @Test
    public void readingTheMessageElsewhereClearsItsNotification() throws Exception {
        Screens.open(Screens.screen(6));
        Screens.waitFor(() -> AccountCache.dialogsLoaded);
        startLongPoll();
        // After the notification for the message from user 2 appears, a call made with user 1's
        // own token for that id follows. The test waits until the notification is gone and
        // pendingMessages is empty.
        long id = new a_2(ApiServer.instance().tokenFor(2), AppConfig.appId).a(1L, 0L, "Call me", null, null, null, null, null, null, null, null);
        Screens.waitFor(() -> notificationTexts().toString().contains("Call me"));
        ArrayList<Long> read = new ArrayList<Long>();
        read.add(id);
        new a_2(ApiServer.instance().tokenFor(1), AppConfig.appId).a(read, true, null);
        Screens.waitFor(() -> !notificationTexts().toString().contains("Call me"));
        assertTrue(NotificationHelper.pendingMessages.isEmpty());
    }

    @Test
    public void longPollAddsTheDialogOfANewSenderToTheList() throws Exception {
        final Activity list = Screens.open(Screens.screen(6));
        Screens.waitFor(() -> AccountCache.dialogsLoaded);
        startLongPoll();
        // User 4 has no dialog in the list at first. The long poll must add a row with the
        // sender's full name above the text, along with a notification.
        new a_2(ApiServer.instance().tokenFor(4), AppConfig.appId).a(1L, 0L, "Hello from Dmitri", null, null, null, null, null, null, null, null);
        Screens.waitFor(() -> Screens.text(list).contains("Dmitri Ek\nHello from Dmitri"));
        Screens.waitFor(() -> notificationTexts().toString().contains("Hello from Dmitri"));
    }

    @Test
    public void longPollUpdatesTheOpenChatQuietlyAndNotifiesOfOtherChats() throws Exception {
        Screens.open(Screens.screen(6));
        Screens.waitFor(() -> AccountCache.dialogsLoaded);
        // While the chat with user 2 is open, its new message appears there without a
        // notification. A message sent with user 3's token does notify. The first cached dialog
        // then has v 1 and N 2, and messagesCount reaches 2.
        final Activity chat = Screens.open(chatWith(2));
        Screens.waitFor(() -> Screens.text(chat).contains("Bring the map"));
        startLongPoll();
        new a_2(ApiServer.instance().tokenFor(2), AppConfig.appId).a(1L, 0L, "Still there?", null, null, null, null, null, null, null, null);
        Screens.waitFor(() -> Screens.text(chat).contains("Still there?"));
        new a_2(ApiServer.instance().tokenFor(3), AppConfig.appId).a(0L, 1L, "Leaving at eight", null, null, null, null, null, null, null, null);
        Screens.waitFor(() -> notificationTexts().toString().contains("Leaving at eight"));
        assertFalse(notificationTexts().toString().contains("Still there?"));
        assertEquals(1L, AccountCache.dialogs.get(0).v);
        assertEquals(2, AccountCache.dialogs.get(0).N);
        Screens.waitFor(() -> AccountCache.messagesCount == 2);
    }

    /**
     * Counts broadcasts with this action that have no "result" extra, so broadcasts that carry a
     * result are left out.
     */
    static int counterUpdates() {
        int updates = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.quavoto.inhaler.broadcast".equals(sent.getAction()) && !sent.hasExtra("result"))
                updates++;
        return updates;
    }

    /**
     * Builds a RECEIVE intent with collapse_key set to kind and extras given as name, value pairs.
     * For example, push("msg", "uid", "3") gives collapse_key "msg" and uid "3". An odd number of
     * extras throws ArrayIndexOutOfBoundsException on the last name.
     */
    static Intent push(String kind, String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("collapse_key", kind);
        for (int i = 0; i < extras.length; i += 2)
            push.putExtra(extras[i], extras[i + 1]);
        return push;
    }

    @Test
    public void replyMentionRequestAndCommentPushesEachNotifyOnce() throws Exception {
        // One service instance handles all five pushes, with start ids 1 to 5. The two replies
        // share reply_id 71 and count once, so four names and four counter broadcasts are
        // expected.
        org.robolectric.android.controller.ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
        Intent[] pushes = {
                push("reply", "reply_id", "71", "first_name", "Boris", "last_name", "Kern", "from_id", "2", "text", "Nice photo!"),
                push("reply", "reply_id", "71", "first_name", "Boris", "last_name", "Kern", "from_id", "2", "text", "Nice photo!"),
                push("mention", "reply_id", "72", "first_name", "Clara", "last_name", "Dahl", "from_id", "3", "text", "with Anna"),
                push("friend", "uid", "5", "first_name", "Eva", "last_name", "Fors", "text", "", "badge", "1"),
                push("comment", "reply_id", "73", "first_name", "Felix", "last_name", "Gran", "from_id", "6", "text", "Great trip")};
        for (int i = 0; i < pushes.length; i++)
            service.withIntent(pushes[i]).startCommand(0, i + 1);
        // The wait accepts four or more, so it ends as soon as all four have arrived. The equality
        // check after it rules out a fifth broadcast at that moment.
        Screens.waitFor(() -> {
            String all = notificationTexts().toString();
            return all.contains("Boris Kern") && all.contains("Clara Dahl") && all.contains("Eva Fors") && all.contains("Felix Gran")
                    && counterUpdates() >= 4;
        });
        // Each push shown refreshes the counters once; the repeated reply is not shown again.
        assertEquals(4, counterUpdates());
    }

    /**
     * Depth-first search for the first GridView with id lvContacts whose adapter holds items.
     * Empty grids in the pager's pages are passed over, and null comes back when nothing matches,
     * which the caller's wait polls on.
     */
    static GridView filledGrid(View view) {
        if (view instanceof GridView && view.getId() == R.id.lvContacts && ((GridView) view).getAdapter() != null && ((GridView) view).getAdapter().getCount() > 0)
            return (GridView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = filledGrid(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void anEmojiPickedFromTheKeyboardIsTypedSentAndRemembered() throws Exception {
        final Activity chat = Screens.open(chatWith(2));
        chat.findViewById(R.id.emoButton).performClick();
        // The emoji grids fill after the keyboard opens, hence the wait. Clicking position 0 types
        // smileyEmoji[0] into the input. After sending, the keyboard's recentEmojis holds just
        // that emoji.
        Screens.waitFor(() -> filledGrid(chat.findViewById(R.id.pager)) != null);
        GridView emojis = filledGrid(chat.findViewById(R.id.pager));
        emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
        final String emoji = EmojiTables.smileyEmoji[0];
        EditText input = (EditText) chat.findViewById(R.id.conversationInput);
        assertEquals(emoji, input.getText().toString());
        chat.findViewById(R.id.conversationSendButton).performClick();
        Screens.waitFor(() -> messagesWith(emoji).size() == 1);
        com.quavoto.views.EmojiKeyboard keyboard = ((VkDialogActivity) chat).dialogFragment.emojiKeyboard;
        Screens.waitFor(() -> keyboard.recentEmojis.size() == 1);
        assertEquals(emoji, keyboard.recentEmojis.get(0));
    }
}
