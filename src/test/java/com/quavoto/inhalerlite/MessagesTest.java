/*
 * Exercises the dialog list (screen 6) and message search (screen 13) against the ApiServer's
 * store, acting through the UI and then checking what the server recorded. Before each test, the
 * servers start, user 1 signs in, and the cached dialogs, the loaded flag and the unread set are
 * cleared, so every list is fetched afresh. row waits until a list shows an item containing given
 * text and returns its position. click and longClick pass that row's own view and id to the list.
 * message reads a stored message back by id. Together they cover the day-grouped list, unread
 * messages, deleting, online marks, attached photos, new chats, picking, forwarding, paging and
 * sharing.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.api.ApiServer;

/** D1-D6, D8, D9: the dialog list, unread messages, composing with a photo taken, deleting a dialog, new chats, picking a dialog, searching messages, online marks. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        // Without these resets, a list cached by an earlier test would be shown, and dialogsLoaded
        // could already be true before this test's fetch.
        AccountCache.dialogs.clear();
        AccountCache.dialogsLoaded = false;
        AccountCache.unreadDialogs.clear();
    }

    static ListView dialogList(Activity screen) {
        return (ListView) screen.findViewById(R.id.vkDialogsListView);
    }

    /** The row of the list whose text holds the given words, after the list has shown it. */
    static int row(final ListView list, final String words) throws Exception {
        // A one-element array lets the lambda record the row it found, since captured locals must
        // be effectively final.
        final int[] found = {-1};
        Screens.waitFor(() -> {
            // Every row is scanned on each poll, and only items of type ac whose q, as a string,
            // contains the words count; rows of any other type are passed over.
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof com.perm.kate.api.ac && String.valueOf(((com.perm.kate.api.ac) item).q).contains(words)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void click(ListView list, int position) {
        // The row's view and id are built and passed so the click listener gets the same arguments
        // a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    static void longClick(ListView list, int position) {
        // A long press is sent to the listener directly, since performItemClick only covers the
        // plain click.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    static JSONObject message(long id) {
        // The message's current record is read from the server store, so fields the program
        // changed, such as read_state or deleted, are visible.
        return ApiServer.instance().store.find("messages", id);
    }

    @Test
    public void dialogListShowsEachDialogsLastMessageUnderItsDay() throws Exception {
        // The test waits for dialogsLoaded, not for a row, so the whole first page is in place
        // before the text is read.
        Activity screen = Screens.open(Screens.screen(6));
        Screens.waitFor(() -> AccountCache.dialogsLoaded);
        String text = Screens.text(screen);
        assertTrue(text.contains("Clara Dahl\nDid you see the new route?"));
        assertTrue(text.contains("Hike planning\nI will drive, three seats free."));
        assertTrue(text.contains("You: Yes! Bring the map."));
        // The expected day header is followed by the number 3, which other tests also show as the
        // count of dialogs under that day.
        assertTrue(text.contains("18 Nov 2023\n3\n"));
    }

    @Test
    public void anUnreadMessageOpensOnItsOwnAndIsMarkedRead() throws Exception {
        MainFragmentActivity screen = (MainFragmentActivity) Screens.open(Screens.screen(6));
        // Spinner position 1 is the unread view that the row lookups below search.
        screen.getSpinner().setSelection(1);
        Screens.waitFor(() -> true);
        ListView list = dialogList(screen);
        int row = row(list, "Did you see the new route?");
        // Every unread incoming message is listed, and only those.
        row(list, "three seats free");
        assertFalse(Screens.text(screen).contains("Hi Anna"));
        // Tapping an unread row opens the message on its own screen, which Screens.next picks up.
        click(list, row);
        final Activity single = Screens.next(screen);
        Screens.waitFor(() -> Screens.text(single).contains("Did you see the new route?"));
        assertTrue(Screens.text(single).contains("Clara Dahl"));
        // A message without a title shows none.
        assertEquals("", ((android.widget.TextView) single.findViewById(R.id.vkSingleMessageTitle)).getText().toString());
        // Opening message 5 must mark it read on the server, setting read_state to 1.
        Screens.waitFor(() -> message(5).optInt("read_state") == 1);
    }

    /** Clara writes to the group chat a day later, so the chat's row, whose sender is Clara, comes before her dialog. */
    static void claraWritesToTheChat() throws Exception {
        // The store's lock is held while adding, so nextId and the insert happen as one step with
        // respect to other code that synchronizes on the store.
        standin.api.Store store = ApiServer.instance().store;
        synchronized (store) {
            // The new message is from user 3 into chat 1, so the chat's latest message now comes
            // from the same sender as the dialog below it.
            store.table("messages").add(new JSONObject().put("id", store.nextId("messages")).put("from_id", 3).put("chat_id", 1)
                    .put("date", 1700395200).put("body", "Rain tomorrow, take jackets.").put("read_state", 1));
        }
    }

    @Test
    public void longPressDeletesTheFriendsDialogAndNotTheChatHeWroteInLast() throws Exception {
        claraWritesToTheChat();
        final Activity screen = Screens.open(Screens.screen(6));
        ListView list = dialogList(screen);
        int row = row(list, "new route");
        // The long press opens an item menu. Item 0 and then the confirmation's positive button
        // delete the dialog.
        longClick(list, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs both the server mark on message 5 and the row gone from the screen, since
        // either can come first.
        Screens.waitFor(() -> message(5).has("deleted") && !Screens.text(screen).contains("new route"));
        // Message 4 belongs to the chat and must not be marked deleted, even though user 3 also
        // wrote in that chat last.
        assertFalse(message(4).has("deleted"));
        // Footer rows are left out of the count, so exactly two dialogs remain after the deletion.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        String text = Screens.text(screen);
        // Each day header now shows 1: the chat sits alone under the later day, and Boris Kern
        // under the earlier one.
        assertTrue(text, text.contains("19 Nov 2023\n1\nHike planning\nRain tomorrow") && text.contains("18 Nov 2023\n1\nBoris Kern"));
    }

    @Test
    public void theFriendsDialogAndNotTheChatShowsHimOnlineThenOffline() throws Exception {
        claraWritesToTheChat();
        final Activity screen = Screens.open(Screens.screen(6));
        final ListView list = dialogList(screen);
        final int row = row(list, "new route");
        // The long poll is started before user 3's status changes, so the program can receive that
        // change.
        ChatTest.startLongPoll();
        // The token the server issued for user 3 is used for both calls below.
        final String clara = ApiServer.instance().tokenFor(3);
        // With user 3's token, an a_2 is created and its j() is called; after that, the row's
        // online mark is expected to appear.
        new com.perm.kate.api.a_2(clara, AppConfig.appId).j();
        // row is used as a child index, which points at the same item only while the list shows it
        // from its top.
        Screens.waitFor(() -> list.getChildAt(row).findViewById(R.id.dialogItemOnline).getVisibility() == View.VISIBLE);
        // account.setOffline is posted with user 3's token, and the mark on the same row must then
        // disappear.
        com.perm.kate.api.a_2.post(com.perm.kate.api.a_2.host(false) + "/method/account.setOffline", "access_token=" + clara);
        Screens.waitFor(() -> list.getChildAt(row).findViewById(R.id.dialogItemOnline).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aPhotoTakenInTheComposerIsAttachedAndSent() throws Exception {
        PhotosTest.phoneWithCamera();
        MainFragmentActivity screen = (MainFragmentActivity) Screens.open(Screens.screen(6));
        screen.getSpinner().setSelection(1);
        ListView list = dialogList(screen);
        click(list, row(list, "Did you see the new route?"));
        Activity single = Screens.next(screen);
        shadowOf(single).clickMenuItem(R.id.vkSingleMessageReply);
        final Activity composer = Screens.next(single);
        shadowOf(composer).clickMenuItem(R.id.vkSendShortMessageMenuAttachmentButton);
        // Item 0 of the attachment chooser is taken to start the photo capture that takePhoto
        // completes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PhotosTest.takePhoto(composer);
        ((EditText) composer.findViewById(R.id.vkSendShortMessageEditText)).setText("The view from the top");
        shadowOf(composer).clickMenuItem(R.id.vkSendShortMessageMenuSendButton);
        // The composer finishes only after sending, so the store can be checked straight after
        // this wait.
        Screens.waitFor(() -> composer.isFinishing());
        JSONObject sent = ApiServer.instance().store.first("messages", "body", "The view from the top");
        assertEquals(3, sent.getLong("to_id"));
        // The sent message must go to user 3 with one photo attachment owned by user 1, the
        // sender.
        assertEquals(1, sent.getJSONArray("attachments").getJSONObject(0).getJSONObject("photo").getLong("owner_id"));
    }

    @Test
    public void newChatWithTwoFriendsIsCreatedAndOpened() throws Exception {
        final Activity manager = Screens.open(new Intent(RuntimeEnvironment.getApplication(), VkConversationManagerActivity.class));
        final ListView list = (ListView) manager.findViewById(R.id.conversationManagerList);
        // At least two friend rows must be shown before the first two are ticked.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        for (int i = 0; i < 2; i++)
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.vkFriendsItemCheckbox)).setChecked(true);
        ((EditText) manager.findViewById(R.id.conversationManagerTitle)).setText("Picnic");
        manager.findViewById(R.id.conversationManagerCreate).performClick();
        Screens.waitFor(() -> manager.isFinishing());
        JSONObject chat = ApiServer.instance().store.first("chats", "title", "Picnic");
        // The chat must hold three users: the two ticked friends plus the signed-in creator.
        assertEquals(3, chat.getJSONArray("users").length());
        Intent chatScreen = shadowOf(manager).getNextStartedActivity();
        // The manager hands the new chat's id to VkDialogActivity as the chat_id extra.
        assertEquals(chat.getLong("id"), chatScreen.getLongExtra("chat_id", 0));
        assertEquals(VkDialogActivity.class.getName(), chatScreen.getComponent().getClassName());
    }

    @Test
    public void pickingADialogReturnsItsPeerToTheCaller() throws Exception {
        Intent intent = Screens.screen(6);
        // In select mode, a tap on a dialog returns it to the caller and finishes the list instead
        // of opening the dialog.
        intent.putExtra("select", true);
        Activity screen = Screens.open(intent);
        ListView list = dialogList(screen);
        click(list, row(list, "three seats free"));
        assertTrue(screen.isFinishing());
        // The "three seats free" row is the group chat, so its peer comes back as chat_id 1.
        assertEquals(1L, shadowOf(screen).getResultIntent().getLongExtra("chat_id", 0));
    }

    @Test
    public void searchFindsMessagesAndDeletesOne() throws Exception {
        Intent intent = Screens.screen(13);
        // Screen 13 with a query extra lists the messages matching "route" in the same list view
        // as dialogs.
        intent.putExtra("query", "route");
        Activity screen = Screens.open(intent);
        ListView list = dialogList(screen);
        int row = row(list, "new route");
        assertTrue(Screens.text(screen).contains("Clara Dahl"));
        longClick(list, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting from the search results marks message 5 deleted on the server, just as the
        // dialog list does.
        Screens.waitFor(() -> message(5).has("deleted"));
    }

    @Test
    public void aSingleMessageIsForwardedToAPickedDialogAndOpensItsDialog() throws Exception {
        MainFragmentActivity screen = (MainFragmentActivity) Screens.open(Screens.screen(6));
        ListView list = dialogList(screen);
        screen.getSpinner().setSelection(1);
        int row = row(list, "Did you see the new route?");
        click(list, row);
        Activity single = Screens.next(screen);
        shadowOf(single).clickMenuItem(R.id.forward);
        // Forwarding starts a pick for a result in select mode, and the test answers it with user
        // 2.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(single).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra("select", false));
        shadowOf(single).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", 2L));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("Look at this");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop returns on its first match, so the first stored message with that body must go
        // to user 2 and forward message 5.
        Screens.waitFor(() -> {
            for (JSONObject m : ApiServer.instance().store.where("messages", "body", "Look at this"))
                return m.optLong("to_id") == 2 && m.getJSONArray("fwd").getLong(0) == 5;
            return false;
        });

        // Opening the dialog from the single message must open VkDialogActivity with its sender,
        // user 3.
        shadowOf(single).clickMenuItem(R.id.vkSingleMessageOpenDialog);
        Intent dialog = shadowOf(single).getNextStartedActivity();
        assertEquals(VkDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(3L, dialog.getLongExtra("user_id", 0));
    }

    @Test
    public void loadMoreAppendsTheNextPageOfDialogs() throws Exception {
        standin.api.Store store = ApiServer.instance().store;
        synchronized (store) {
            // 22 chats, with ids 100 to 121, each get one message from user 2, all dated later
            // than the existing ones, so they fill the top of the list and the older dialogs move
            // past the first page.
            for (int i = 0; i < 22; i++) {
                long chat = 100 + i;
                store.table("chats").add(new JSONObject().put("id", chat).put("title", "Club " + i).put("admin_id", 1).put("users", new JSONArray().put(1).put(2)));
                store.table("messages").add(new JSONObject().put("id", store.nextId("messages")).put("from_id", 2).put("chat_id", chat)
                        .put("date", 1700400000 + i).put("body", "Note " + i).put("read_state", 1));
            }
        }
        Activity screen = Screens.open(Screens.screen(6));
        Screens.waitFor(() -> AccountCache.dialogsLoaded);
        final ListView list = dialogList(screen);
        // The first page shows 20 dialogs; the extra adapter row is left out of the count.
        assertEquals(20, list.getAdapter().getCount() - 1);
        View more = screen.findViewById(R.id.loadMoreViewButton);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Load more fetches the rest: the 2 remaining new chats plus the 3 older dialogs, giving
        // 25.
        more.performClick();
        Screens.waitFor(() -> list.getAdapter().getCount() - 1 == 25);
        // The older dialogs follow the new chats in date order, so positions 22 to 24 hold them,
        // with the route message first and the map reply last.
        assertEquals("Did you see the new route?", String.valueOf(((com.perm.kate.api.ac) list.getItemAtPosition(22)).q));
        assertEquals("Yes! Bring the map.", String.valueOf(((com.perm.kate.api.ac) list.getItemAtPosition(24)).q));
    }

    @Test
    public void aSharedPhotoGoesToThePickedDialogsChat() throws Exception {
        com.perm.utils.Attach photo = new com.perm.utils.Attach();
        // The attachment's fields are set so the message sent later must carry photo id 2.
        photo.a = 1;
        photo.b = 2;
        photo.c = "photo1_2";
        Intent intent = Screens.screen(6);
        intent.putExtra("select", true);
        // With pickUser and share_attach together, a tap opens a chat with the picked peer instead
        // of returning a result.
        intent.putExtra("pickUser", true);
        intent.putExtra("share_attach", photo);
        Activity screen = Screens.open(intent);
        ListView list = dialogList(screen);
        click(list, row(list, "Bring the map"));
        assertTrue(screen.isFinishing());
        final Activity chat = Screens.next(screen);
        // The "Bring the map" row belongs to user 2, whose chat opens after the list finishes.
        assertEquals(2L, chat.getIntent().getLongExtra("user_id", 0));
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("This one");
        chat.findViewById(R.id.conversationSendButton).performClick();
        Screens.waitFor(() -> {
            // The first stored message with this body must go to user 2 and carry the shared
            // photo, id 2.
            for (JSONObject m : ApiServer.instance().store.where("messages", "body", "This one"))
                return m.optLong("to_id") == 2 && m.getJSONArray("attachments").getJSONObject(0).getJSONObject("photo").getLong("id") == 2;
            return false;
        });
    }

    @Test
    public void aFriendPickedAsRecipientIsReturnedToTheCaller() throws Exception {
        Intent intent = Screens.screen(6);
        intent.putExtra("select", true);
        Activity screen = Screens.open(intent);
        shadowOf(screen).clickMenuItem(R.id.people);
        // The people item starts a friend pick for a result, which the test opens itself.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        final Activity manager = Screens.open(pick.intent);
        final ListView friends = (ListView) manager.findViewById(R.id.conversationManagerList);
        Screens.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
        // The first friend is kept so its a field can be compared with the id returned at the end.
        com.perm.kate.api.User friend = (com.perm.kate.api.User) friends.getItemAtPosition(0);
        click(friends, 0);
        assertTrue(manager.isFinishing());
        // The manager's result is fed back to the list, which must pass the friend's id on as
        // user_id and finish.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
        assertTrue(screen.isFinishing());
        assertEquals(friend.a, shadowOf(screen).getResultIntent().getLongExtra("user_id", 0));
    }
}
