/*
 * Shows one conversation's messages in a list backed directly by the messages field.
 * LoadHistoryTask pages and loadCache feed that list through merge, which skips duplicates and
 * sorts by o, and saveCache mirrors its tail into a per-peer SQLite table after each load or
 * delete. Sending copies the composer into a new message, clears the composer and hands the
 * message to SendMessageTask, which uploads local images first and, on failure, parks the message
 * in the static unsentMessages map keyed by peerId. onCreate must run before onCreateView, because
 * peerId and api are set there.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavoto.views.EmojiKeyboard;
import com.quavoto.views.MessageView;
import com.quavoto.views.UnsentMessageView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;
import com.perm.kate.api.Video;
import com.perm.kate.api.ac;
import com.perm.utils.Attach;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversation with a user (user_id) or a chat (chat_id) that VkDialogActivity hosts: the
 * history, newest at the bottom and older pages loaded on scrolling up, kept per conversation in
 * ConversationsDbHelper for offline reading; a composer with attachments, emoji and stickers;
 * messages that failed to send wait in the unsent panel to be retried or dropped. Long-poll
 * updates for this conversation reload the newest page; while it is shown, Lounge.lastSyncTime
 * holds its peer id so LongPollService raises no notification for it. spy_mode leaves incoming
 * messages unread, share_attach comes pre-attached and send_photo opens the photo picker.
 */
public class ConversationFragment extends Fragment {

    /** Messages that failed to send, by peer id, kept for the session. */
    static HashMap<Long, ArrayList<ac>> unsentMessages = new HashMap<Long, ArrayList<ac>>();

    /**
     * Highest number of attachments one message may carry; showAttachMenu refuses to open at this
     * count, and openPhotoPicker passes it to the picker along with the current count.
     */
    final int attachLimit = 10;
    /** Messages kept in the offline cache of a conversation. */
    final int cachedCount = 50;

    /**
     * peerId is userId for a user, or 2000000000 plus chatId for a chat; it keys the unsent map,
     * the cache table name and the value held in Lounge.lastSyncTime.
     */
    long userId, chatId, peerId;
    String firstName, lastName, userPhoto, title;
    /**
     * When set, markAsRead returns at once, so no read marks are sent for incoming messages.
     */
    boolean spyMode;
    /**
     * Built in onCreate from the account token and app id; every network call made by the tasks
     * goes through it.
     */
    com.perm.kate.api.a_2 api;
    Activity activity;
    ListView listView;
    EditText messageInput;
    ImageButton emoButton;
    ImageButton attachButton;
    FrameLayout emoContainer;
    EmojiKeyboard emojiKeyboard;
    TwoWayGridView attachGrid;
    AttachAdapter attachAdapter;
    /**
     * Passed to AttachAdapter when that adapter is built; sendComposed checks and copies it, while
     * the composer adds and removes entries through attachAdapter.
     */
    ArrayList<Attach> attachments = new ArrayList<Attach>();
    /**
     * Photo and gallery selections as the photo picker last returned them; they are handed back
     * when it reopens, and removeAttachment trims them to stay in step with the grid.
     */
    ArrayList<Photo> selectedPhotos = new ArrayList<Photo>();
    ArrayList<BucketItem> selectedBuckets = new ArrayList<BucketItem>();
    /**
     * Raised once for each camera shot returned with result 345, and passed to the photo picker as
     * temp_images_count.
     */
    int tempImagesCount;
    public View unsentAll;
    ViewGroup unsentList;
    Button unsentButton;
    ProgressBar progressBar;
    /**
     * Sorted by o in ascending order after each merge, so the last entry is the highest;
     * MessageAdapter reads this same list.
     */
    ArrayList<ac> messages = new ArrayList<ac>();
    /**
     * Stored JSON text of each message, keyed by o, which saveCache writes out; a message without
     * an entry here is left out of the cache.
     */
    HashMap<Long, String> rawMessages = new HashMap<Long, String>();
    /**
     * Chat members by id, written only on the main thread in LoadHistoryTask.onPostExecute;
     * decorate reads names and photos from it.
     */
    HashMap<Long, User> members = new HashMap<Long, User>();
    MessageAdapter adapter;
    /**
     * Server count from the latest page; scrolling to the top asks for another page only while
     * fewer messages than this are held.
     */
    int totalCount;
    /**
     * True from a LoadHistoryTask's onPreExecute to its onPostExecute; both the scroll listener
     * and the update receiver check it before starting another load.
     */
    boolean loading;
    /**
     * Both receivers are registered in onViewCreated and unregistered in onDestroyView, so they
     * follow the view's lifetime rather than the retained fragment's.
     */
    BroadcastReceiver updateReceiver;
    BroadcastReceiver smileyReceiver;

    public boolean isEmojiOpen() {
        return emojiKeyboard != null && emojiKeyboard.isKeyboardVisible();
    }

    public void hideEmojiKeyboard() {
        if (emojiKeyboard != null) {
            emojiKeyboard.hide();
            emoButton.setImageResource(R.drawable.ic_action_smile);
        }
    }

    /**
     * Creates the peer's list on first use, so callers can add to and remove from the result
     * directly; because the map is static, the list outlives a rebuilt fragment for the same peer.
     */
    ArrayList<ac> unsent() {
        if (!unsentMessages.containsKey(peerId))
            unsentMessages.put(peerId, new ArrayList<ac>());
        return unsentMessages.get(peerId);
    }

    /**
     * Rebuilds one row per unsent message. Each row's buttons first remove their message and then
     * call this method again, and the panel folds itself away once the list is empty.
     */
    void showUnsentPanel() {
        unsentList.removeAllViews();
        for (final ac message : unsent()) {
            UnsentMessageView view = new UnsentMessageView(activity, message);
            view.getSendButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removed before the resend so that a second failure, which adds it back in
                    // onPostExecute, leaves exactly one copy in the list.
                    unsent().remove(message);
                    new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
                    showUnsentPanel();
                }
            });
            view.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unsent().remove(message);
                    showUnsentPanel();
                }
            });
            unsentList.addView(view);
        }
        if (unsent().isEmpty())
            hideUnsentPanel();
        else {
            unsentAll.setVisibility(View.VISIBLE);
            unsentButton.setVisibility(View.GONE);
        }
    }

    /**
     * Folds the panel away; a button counting the unsent messages stays to open it again.
     */
    public void hideUnsentPanel() {
        unsentAll.setVisibility(View.GONE);
        // With three unsent messages the button reads the unsent_messages text followed by ": 3";
        // with none, it is hidden.
        int count = unsent().size();
        unsentButton.setText(getString(R.string.unsent_messages) + ": " + count);
        unsentButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills in what the message view shows beside the text: the header and the sender's name and
     * photo (own account, the other user, or the chat member).
     */
    void decorate(ac m) {
        m.K = true;
        // With s set, the own account's name and photo are used; in a user conversation the names
        // from the arguments are used; in a chat the sender is looked up by m in members, and an
        // unknown sender keeps whatever fields it already had.
        if (m.s) {
            m.z = AccountCache.firstName;
            m.A = AccountCache.lastName;
            m.x = AccountCache.photoUrl;
        } else if (chatId == 0) {
            m.z = firstName;
            m.A = lastName;
            m.x = userPhoto;
        } else if (members.containsKey(m.m)) {
            User user = members.get(m.m);
            m.z = user.c;
            m.A = user.d;
            m.x = user.j;
        }
    }

    /**
     * Works on the fragment's messages list itself, so merges and removals appear after
     * notifyDataSetChanged with no copying.
     */
    class MessageAdapter extends ArrayAdapter<ac> {
        MessageAdapter() {
            super(activity, 0, messages);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a row built for one side from being recycled for the other,
            // because side, inversion and bubble colour are fixed only when a row is created.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).s ? 1 : 0;
        }

        /**
         * Outgoing messages sit on the right in the accent colour, incoming ones on the left;
         * unread ones are shaded until their read mark arrives.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ac message = getItem(position);
            // Each row is a FrameLayout holding a single MessageView as child 0, which the
            // recycled branch reads back.
            FrameLayout row = (FrameLayout) convertView;
            MessageView view;
            if (row == null) {
                row = new FrameLayout(activity);
                view = new MessageView(activity, getResources().getDisplayMetrics().density);
                if (message.s)
                    view.setInvertMode(true);
                // Outgoing bubbles take the theme's overlay colour and incoming ones opaque white;
                // getItemViewType ensures a recycled row had the same s.
                view.setBackgroundColor(message.s ? Lounge.themeManager.overlayColor : 0xFFFFFFFF);
                int padding = Utils.dpToPx(8);
                row.setPadding(padding, padding / 2, padding, padding / 2);
                row.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, message.s ? Gravity.RIGHT : Gravity.LEFT));
            } else {
                view = (MessageView) row.getChildAt(0);
            }
            decorate(message);
            view.setMessage(message);
            // A message with r clear gets a translucent black shade over its row; one with r set
            // gets no row background.
            row.setBackgroundColor(message.r ? 0 : 0x14000000);
            return row;
        }
    }

    /**
     * Linear scan by o, so a merge costs about the held count times the page size.
     */
    boolean hasMessage(long id) {
        for (ac m : messages)
            if (m.o == id)
                return true;
        return false;
    }

    /**
     * Adds the messages not shown yet and keeps the list in id order, oldest first.
     */
    int merge(ArrayList<ac> page, HashMap<Long, String> raw) {
        int added = 0;
        for (ac m : page) {
            if (!hasMessage(m.o)) {
                messages.add(m);
                added++;
            } else {
                // A message already held keeps its object, and only its r is copied over, so a
                // read mark that arrives in a reload shows up without the row being replaced.
                for (ac old : messages)
                    if (old.o == m.o)
                        old.r = m.r;
            }
        }
        // Raw JSON is taken for the whole page, overlaps included, so newer text replaces older
        // text under the same o.
        rawMessages.putAll(raw);
        Collections.sort(messages, new Comparator<ac>() {
            @Override
            public int compare(ac a, ac b) {
                return a.o < b.o ? -1 : (a.o == b.o ? 0 : 1);
            }
        });
        return added;
    }

    /**
     * One table per conversation: for chat 5 the peer is 2000000005, so the table is named
     * c2000000005.
     */
    String cacheTable() {
        return "c" + String.valueOf(peerId);
    }

    /**
     * Keeps the newest messages of this conversation as their API JSON with their read state.
     */
    void saveCache() {
        try {
            ConversationsDbHelper helper = new ConversationsDbHelper(activity, cacheTable());
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.ensureTable(db);
            db.beginTransaction();
            // The table is emptied and refilled inside one transaction, so after a save it holds
            // only the current snapshot.
            db.delete(helper.tableName, null, null);
            // Only the last cachedCount entries of the sorted list are saved; with 120 messages
            // held, saving starts at index 70.
            for (int i = Math.max(0, messages.size() - cachedCount); i < messages.size(); i++) {
                ac m = messages.get(i);
                // A message without stored JSON could not be rebuilt by loadCache, so it is
                // skipped.
                if (!rawMessages.containsKey(m.o))
                    continue;
                ContentValues cv = new ContentValues();
                cv.put("message", rawMessages.get(m.o));
                cv.put("read", m.r ? 1 : 0);
                db.insert(helper.tableName, null, cv);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            helper.close();
        } catch (Exception ex) {
            Utils.logError("Can't save conversation. " + ex.getMessage());
        }
    }

    /**
     * Rebuilds each cached message from its JSON with the same parse call that LoadHistoryTask
     * uses, restores r from the read column and merges the result. It runs on the calling thread,
     * which is the main thread when called from onCreateView.
     */
    void loadCache() {
        try {
            ConversationsDbHelper helper = new ConversationsDbHelper(activity, cacheTable());
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.ensureTable(db);
            Cursor c = db.query(helper.tableName, null, null, null, null, null, null);
            ArrayList<ac> page = new ArrayList<ac>();
            HashMap<Long, String> raw = new HashMap<Long, String>();
            while (c.moveToNext()) {
                String json = c.getString(c.getColumnIndex("message"));
                ac m = ac.a(new JSONObject(json), false, 0L, false, AccountCache.userId);
                m.r = c.getInt(c.getColumnIndex("read")) == 1;
                raw.put(m.o, json);
                page.add(m);
            }
            c.close();
            helper.close();
            merge(page, raw);
        } catch (Exception ex) {
            Utils.logError("Can't load conversation. " + ex.getMessage());
        }
    }

    /**
     * Loads one history page; offset 0 is the newest page. A chat's members are looked up first,
     * for the senders' names and photos.
     */
    class LoadHistoryTask extends AsyncTask<Integer, Void, ArrayList<ac>> {
        /**
         * Kept so onPostExecute can tell an older page (offset above 0) from the newest one
         * (offset 0).
         */
        int offset;
        /**
         * Stays -1 unless a response is parsed; onPostExecute copies it into totalCount only when
         * the page is not null.
         */
        int count = -1;
        HashMap<Long, String> raw = new HashMap<Long, String>();
        /**
         * Filled on the worker thread and copied into members in onPostExecute, so members is
         * never written off the main thread.
         */
        HashMap<Long, User> foundMembers = new HashMap<Long, User>();

        @Override
        protected void onPreExecute() {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ac> doInBackground(Integer... params) {
            offset = params[0];
            ArrayList<ac> page = new ArrayList<ac>();
            try {
                // Members are fetched only for a chat with none known yet. A chat already in
                // AccountCache.profilesById is reused, and a fetched one is stored there for
                // later.
                if (chatId > 0 && members.isEmpty()) {
                    com.perm.kate.api.i chat = AccountCache.profilesById.get(chatId);
                    if (chat == null) {
                        chat = api.b(chatId, "photo_50, photo_100, photo_200_orig, online, first_name, last_name");
                        AccountCache.profilesById.put(chatId, chat);
                    }
                    if (chat.e != null)
                        for (User user : chat.e)
                            foundMembers.put(user.a, user);
                }
                // A chat passes 0 as the user id. The reply's messages field holds JSON text,
                // which is parsed a second time to reach count and items.
                JSONObject json = api.c(chatId > 0 ? 0L : userId, chatId, offset);
                JSONObject response = new JSONObject(json.getString("messages"));
                count = response.getInt("count");
                JSONArray items = response.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    ac m = ac.a(item, false, 0L, false, AccountCache.userId);
                    // The item's own JSON text is kept under its o so that saveCache can store it.
                    raw.put(m.o, item.toString());
                    page.add(m);
                }
            } catch (Exception ex) {
                // Any failure turns the whole page into null; onPostExecute then shows a
                // connection toast and leaves the list untouched.
                page = null;
                Utils.logError("Can't get messages. " + ex.getMessage());
            }
            return page;
        }

        @Override
        protected void onPostExecute(ArrayList<ac> page) {
            loading = false;
            // Members found before a failure are kept, even when the page itself is null.
            members.putAll(foundMembers);
            try {
                progressBar.setVisibility(View.GONE);
                if (page == null) {
                    Toast.makeText(activity, R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                    return;
                }
                totalCount = count;
                // The first visible position, the top row's pixel offset and whether the last row
                // is on screen are all read before merge changes the list.
                int first = listView.getFirstVisiblePosition();
                View top = listView.getChildAt(0);
                boolean atBottom = listView.getLastVisiblePosition() >= adapter.getCount() - 1;
                // For an older page the added rows land above the ones in view. For example, if 20
                // are added while row 0 is on top, row 20 is selected at the old pixel offset, so
                // the reader sees the same message.
                int added = merge(page, raw);
                adapter.notifyDataSetChanged();
                // An older page keeps the rows in view where they were; new messages scroll to
                // the bottom unless older ones are being read.
                if (offset > 0)
                    listView.setSelectionFromTop(first + added, top == null ? 0 : top.getTop());
                else if (atBottom)
                    listView.setSelection(adapter.getCount() - 1);
                // Every successful load sends read marks for unread incoming messages and rewrites
                // the offline cache.
                markAsRead();
                saveCache();
            } catch (Exception ex) {
                // The view may be gone by now.
            }
        }
    }

    /**
     * Collects the o of each message with neither s nor r set and sends them in one call. r is set
     * locally only when that call returns without throwing.
     */
    void markAsRead() {
        if (spyMode)
            return;
        final ArrayList<Long> ids = new ArrayList<Long>();
        for (ac m : messages)
            if (!m.s && !m.r)
                ids.add(m.o);
        if (ids.isEmpty())
            return;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    api.a(ids, true, null);
                    return true;
                } catch (Exception e) {
                    Utils.logError("can't mark as read. " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (!done)
                    return;
                // Matches against the ids captured before the call, so messages merged in the
                // meantime wait for the next markAsRead.
                for (ac m : messages)
                    if (ids.contains(m.o))
                        m.r = true;
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads the message's local photos to the message upload server, then sends the text with
     * all attachment ids. params[0] is the message (q text, Y attachments). A failure puts it in
     * the unsent panel.
     */
    class SendMessageTask extends AsyncTask<ac, Void, Boolean> {
        /**
         * Kept so that onPostExecute can park this same object in the unsent list.
         */
        ac message;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(ac... params) {
            message = params[0];
            ArrayList<String> attachmentIds = new ArrayList<String>();
            try {
                for (Attach attach : message.Y) {
                    // Entries whose a is neither 0 nor 6 already hold their id string in c and are
                    // passed through unchanged; entries with a of 0 or 6 hold a local file path in
                    // c, which is uploaded first.
                    if (attach.a != 0 && attach.a != 6) {
                        attachmentIds.add(attach.c);
                        continue;
                    }
                    boolean compress = AppPreferences.compressImages;
                    // With compression on, a compressed copy is uploaded and later deleted when
                    // its path differs from the original; the original file is not deleted.
                    String path = compress ? UploaderService.compressPhoto(attach.c, 1) : attach.c;
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        // One upload per image goes to the address from api.d(). The reply's
                        // server, photo and hash fields are passed to api.a, and the first photo
                        // it returns gives the photo<e>_<a> id.
                        HttpPost httppost = new HttpPost(api.d());
                        MultipartEntity entity = new MultipartEntity();
                        entity.addPart("photo", new FileBody(new File(path), "image/jpeg"));
                        httppost.setEntity(entity);
                        JSONObject json = new JSONObject(EntityUtils.toString(httpclient.execute(httppost).getEntity()));
                        ArrayList<Photo> photos = api.a(json.getString("server"), json.getString("photo"), json.getString("hash"));
                        attachmentIds.add("photo" + String.valueOf(photos.get(0).e) + "_" + String.valueOf(photos.get(0).a));
                    } finally {
                        // The client is shut down and the temporary copy removed even when the
                        // upload throws.
                        httpclient.getConnectionManager().shutdown();
                        if (compress && !path.equals(attach.c))
                            new File(path).delete();
                    }
                }
                // The text and all ids go out in one call. An exception from any upload or from
                // this call fails the whole message, and a retry starts again from the local
                // files.
                api.a(chatId > 0 ? 0L : userId, chatId, message.q, null, null, attachmentIds, null, null, null, null, null);
                return true;
            } catch (Exception ex) {
                Utils.logError("Can't send message. " + ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            try {
                progressBar.setVisibility(View.GONE);
                if (sent) {
                    // On success the newest page is reloaded, so the sent message appears as the
                    // server returns it.
                    new LoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                } else {
                    // The contains check keeps a message that fails repeatedly from being listed
                    // twice.
                    if (!unsent().contains(message))
                        unsent().add(message);
                    showUnsentPanel();
                }
            } catch (Exception ex) {
                // The view may be gone by now; the message stays in the unsent list.
            }
        }
    }

    /**
     * Sends the chosen sticker id with no text or attachments; on success it reloads the newest
     * page, otherwise it shows a toast.
     */
    class SendStickerTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                api.a(chatId > 0 ? 0L : userId, chatId, null, null, null, null, null, params[0], null, null, null);
                return true;
            } catch (Exception ex) {
                Utils.logError("Can't send sticker. " + ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            try {
                if (sent)
                    new LoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                else
                    Toast.makeText(activity, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Deletes by o. Only on success is the message dropped from the list and the cache rewritten,
     * so a failed delete leaves both as they were.
     */
    class DeleteMessageTask extends AsyncTask<ac, Void, Boolean> {
        ac message;

        @Override
        protected Boolean doInBackground(ac... params) {
            message = params[0];
            try {
                api.a(message.o);
                return true;
            } catch (Exception ex) {
                Utils.logError("can't delete message. " + ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            if (deleted) {
                messages.remove(message);
                adapter.notifyDataSetChanged();
                saveCache();
            } else {
                Toast.makeText(activity, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends what the composer holds, then clears it at once; the message comes back in the
     * history, or in the unsent panel.
     */
    void sendComposed() {
        if (messageInput.length() == 0 && attachments.isEmpty())
            return;
        ac message = new ac();
        message.q = messageInput.getText().toString();
        // The attachments are copied before resetAttachments clears the adapter, so the message
        // keeps its own list while it is sent or retried.
        message.Y = new ArrayList<Attach>(attachments);
        message.l = System.currentTimeMillis() / 1000;
        resetAttachments();
        messageInput.setText("");
        hideEmojiKeyboard();
        new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    /**
     * Clears the picker selections along with the grid, so the next photo picker opens with
     * nothing selected.
     */
    void resetAttachments() {
        attachAdapter.clear();
        selectedPhotos.clear();
        selectedBuckets.clear();
        attachGrid.setVisibility(View.GONE);
    }

    void addAttachment(Attach attach) {
        attachAdapter.add(attach);
        attachAdapter.notifyDataSetChanged();
        attachGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Fragment 29 receives the current attachment count, the limit, the camera-shot count and the
     * previous selections; its answer returns under request code 4444.
     */
    void openPhotoPicker() {
        Intent intent = new Intent(activity, MainFragmentActivity.class);
        intent.putExtra("fragment", 29);
        intent.putExtra("total_att_count", attachments.size());
        intent.putExtra("attach_limit", attachLimit);
        intent.putExtra("temp_images_count", tempImagesCount);
        intent.putParcelableArrayListExtra("selected_photos", selectedPhotos);
        intent.putParcelableArrayListExtra("selected_bucket_items", selectedBuckets);
        startActivityForResult(intent, 4444);
    }

    /**
     * Each menu item opens MainFragmentActivity with its own fragment number and request code,
     * which onActivityResult matches; the photo item goes through openPhotoPicker.
     */
    void showAttachMenu() {
        if (attachments.size() >= attachLimit) {
            Toast.makeText(activity, R.string.maxattach, Toast.LENGTH_SHORT).show();
            return;
        }
        PopupMenu attachMenu = new PopupMenu(activity, attachButton);
        attachMenu.getMenuInflater().inflate(R.menu.attach_menu, attachMenu.getMenu());
        attachMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(activity, MainFragmentActivity.class);
                switch (item.getItemId()) {
                    case R.id.audio:
                        intent.putExtra("fragment", 31);
                        intent.putExtra("new", true);
                        intent.putExtra(AudioListFragment2.PICK_KEY, true);
                        startActivityForResult(intent, 3674);
                        break;
                    case R.id.video:
                        intent.putExtra("fragment", 11);
                        intent.putExtra("pick", true);
                        startActivityForResult(intent, 33311);
                        break;
                    case R.id.choosePic:
                        openPhotoPicker();
                        break;
                    case R.id.document:
                        intent.putExtra("fragment", 8);
                        intent.putExtra("allowDownload", false);
                        intent.putExtra("can_upload", true);
                        startActivityForResult(intent, 30000);
                        break;
                }
                return true;
            }
        });
        attachMenu.show();
    }

    /**
     * On confirmation, drops the grid entry along with the picker selection behind it: an a of 1
     * is matched against selectedPhotos by photo a, an a of 0 against selectedBuckets by id. The
     * grid hides once it is empty.
     */
    void removeAttachment(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.delete_selected_item);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Attach attach = attachAdapter.getItem(position);
                // Both loops run backwards, so a removal does not shift indexes still to be
                // visited.
                for (int i = selectedPhotos.size() - 1; attach.a == 1 && i >= 0; i--)
                    if (selectedPhotos.get(i).a == attach.b)
                        selectedPhotos.remove(i);
                for (int i = selectedBuckets.size() - 1; attach.a == 0 && i >= 0; i--)
                    if (selectedBuckets.get(i).id == (int) attach.b)
                        selectedBuckets.remove(i);
                attachAdapter.remove(attach);
                if (attachAdapter.getCount() == 0)
                    attachGrid.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Choice 0 copies the text q to the clipboard; choice 1 deletes the message through
     * DeleteMessageTask.
     */
    void showMessageMenu(final ac message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new String[]{getString(R.string.copy_text), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", message.q));
                } else {
                    new DeleteMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
                }
            }
        });
        builder.show();
    }

    /**
     * Picker results use the request codes of the other composers: 3674 audio, 33311 video,
     * 4444 photos (344 the whole selection, 345 one camera shot), 30000 a document.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch reads extras, so a result with no data intent is ignored.
        if (data == null)
            return;
        Attach attach = new Attach();
        switch (requestCode) {
            case 3674:
                if (resultCode != Activity.RESULT_OK)
                    return;
                Audio audio = data.getParcelableExtra("audio");
                attach.a = 7;
                // b is the sum of the audio's a and b. c is the id string sent with the message;
                // for example, b 5 and a 7 give audio5_7.
                attach.b = audio.a + audio.b;
                attach.f = audio.c + " - " + audio.d;
                attach.c = "audio" + String.valueOf(audio.b) + "_" + String.valueOf(audio.a);
                addAttachment(attach);
                break;
            case 33311:
                if (resultCode != Activity.RESULT_OK)
                    return;
                Video video = data.getParcelableExtra("video");
                attach.a = 3;
                // Built the same way as an audio entry; d takes the video's g, and c becomes
                // video<b>_<a>.
                attach.b = video.a + video.b;
                attach.d = video.g;
                attach.c = "video" + String.valueOf(video.b) + "_" + String.valueOf(video.a);
                addAttachment(attach);
                break;
            case 30000:
                if (resultCode != Activity.RESULT_OK)
                    return;
                // A document arrives with its id string ready in c and its title in f.
                attach.a = 2;
                attach.f = data.getStringExtra("document_title");
                attach.c = data.getStringExtra("document");
                addAttachment(attach);
                break;
            case 4444:
                if (resultCode == 344) {
                    // The picker returns the whole photo selection, which replaces the photos
                    // attached before.
                    for (int i = attachAdapter.getCount() - 1; i >= 0; i--)
                        if (attachAdapter.getItem(i).a == 0 || attachAdapter.getItem(i).a == 1)
                            attachAdapter.remove(attachAdapter.getItem(i));
                    // The picker's lists replace the fragment's selections, and a missing list
                    // becomes empty, so later picker calls and removeAttachment have a list to
                    // work on.
                    selectedPhotos = data.getParcelableArrayListExtra("selected_photos");
                    if (selectedPhotos == null)
                        selectedPhotos = new ArrayList<Photo>();
                    for (Photo photo : selectedPhotos) {
                        Attach a = new Attach();
                        a.a = 1;
                        a.b = photo.a;
                        a.d = photo.A;
                        a.c = "photo" + String.valueOf(photo.e) + "_" + String.valueOf(photo.a);
                        attachAdapter.add(a);
                    }
                    selectedBuckets = data.getParcelableArrayListExtra("selected_bucket_items");
                    if (selectedBuckets == null)
                        selectedBuckets = new ArrayList<BucketItem>();
                    for (BucketItem item : selectedBuckets) {
                        Attach a = new Attach();
                        // Gallery images get a of 0, so SendMessageTask uploads their path; a
                        // micro thumbnail from the media store fills the grid tile.
                        a.a = 0;
                        a.b = item.id;
                        a.c = item.path;
                        a.e = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), item.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        attachAdapter.add(a);
                    }
                    attachGrid.setVisibility(attachAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                } else if (resultCode == 345) {
                    // Result 345 is one camera shot added beside the attachments already present.
                    // Its preview is scaled to 100 by 100, and its path, with a of 6, is uploaded
                    // on send.
                    tempImagesCount++;
                    try {
                        Uri imageUri = Uri.parse(data.getStringExtra("image_path"));
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
                        attach.a = 6;
                        attach.e = Utils.scaleBitmap(bitmap, 100, 100);
                        attach.c = imageUri.getPath();
                        addAttachment(attach);
                    } catch (Exception ex) {
                        Toast.makeText(activity, R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The messages, the composer and its attachments outlive a configuration change.
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getLong("user_id");
            chatId = args.getLong("chat_id");
            firstName = args.getString("first_name");
            lastName = args.getString("last_name");
            userPhoto = args.getString("user_photo");
            title = args.getString("title");
            spyMode = args.getBoolean("spy_mode", false);
            Attach shared = args.getParcelable("share_attach");
            // Added before attachAdapter exists; onCreateView then builds the adapter on this list
            // and shows the grid because the list is not empty.
            if (shared != null)
                attachments.add(shared);
        }
        // Chats are peers 2000000000 + chat id, as in the long poll.
        peerId = chatId > 0 ? 2000000000L + chatId : userId;
        // Needs the account token to be set before the fragment is created, because nothing here
        // rebuilds the api later.
        api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.conversation, menu);
    }

    /** The materials item opens the photos, videos, audio and documents of this conversation (code 16). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.conversationMaterials)
            return super.onOptionsItemSelected(item);
        // Tablets open the materials in FloatingActivity; other devices open them in
        // MainFragmentActivity.
        Intent intent = new Intent(activity, Utils.isTablet() ? FloatingActivity.class : MainFragmentActivity.class);
        intent.putExtra("fragment", 16);
        intent.putExtra("uid", userId);
        intent.putExtra("chat_id", chatId);
        startActivity(intent);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        // Set here, before the adapter and loadCache that read it, so nothing may use activity
        // before the first view is created.
        activity = getActivity();
        ((AwesomeActivity) activity).getSupportActionBar().setTitle(chatId > 0 ? title : firstName + " " + lastName);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Background chosen in DialogBackgroundPickerActivity: 0 plain, 1 default, 2 own image.
        int backgroundMode = PreferenceManager.getDefaultSharedPreferences(activity).getInt("dialog_background_mode", 1);
        ImageView background = (ImageView) view.findViewById(R.id.conversationBackground);
        // Mode 2 decodes the saved image file; the other modes draw a light grey (mode 1) or white
        // background colour.
        if (backgroundMode == 2)
            background.setImageBitmap(BitmapFactory.decodeFile(AppConfig.getAppStorageDir() + "dialog_background.jpg"));
        else
            background.setBackgroundColor(backgroundMode == 1 ? 0xFFECEFF1 : 0xFFFFFFFF);

        listView = (ListView) view.findViewById(R.id.conversationList);
        // The retained instance keeps the adapter across view rebuilds, so the cache is read only
        // for the first view and later views reattach the same adapter.
        if (adapter == null) {
            adapter = new MessageAdapter();
            loadCache();
        }
        listView.setAdapter(adapter);
        // Starts at the newest message; with an empty list this selects -1.
        listView.setSelection(adapter.getCount() - 1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showMessageMenu(adapter.getItem(position));
            }
        });
        // Reaching the top loads the next older page while the server has more.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The offset is the number of messages already held; for example, holding 40 of
                // 300 asks for offset 40. The loading flag stops repeat requests while the list
                // stays at the top.
                if (firstVisibleItem == 0 && totalItemCount > 0 && !loading && messages.size() < totalCount)
                    new LoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messages.size());
            }
        });

        messageInput = (EditText) view.findViewById(R.id.conversationInput);
        view.findViewById(R.id.conversationSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComposed();
            }
        });

        attachGrid = (TwoWayGridView) view.findViewById(R.id.attachScroll);
        // Reused across view rebuilds, like adapter, so attachments picked before a rotation stay
        // in the grid.
        if (attachAdapter == null)
            attachAdapter = new AttachAdapter(activity, attachments);
        attachGrid.setAdapter(attachAdapter);
        attachGrid.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
        // Tapping an attachment tile asks whether to remove it.
        attachGrid.setOnItemClickListener(new TwoWayAdapterView.c() {
            @Override
            public void a(TwoWayAdapterView<?> parent, View v, int position, long id) {
                removeAttachment(position);
            }
        });
        attachButton = (ImageButton) view.findViewById(R.id.attachButton);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });

        emoContainer = (FrameLayout) view.findViewById(R.id.emo);
        emoButton = (ImageButton) view.findViewById(R.id.emoButton);
        emoButton.setImageResource(R.drawable.ic_action_smile);
        // A new keyboard is built for each view, bound to this view's input field, and stays
        // hidden until the smile button is tapped.
        emojiKeyboard = new EmojiKeyboard(activity, getChildFragmentManager(), messageInput, true);
        emoContainer.addView(emojiKeyboard);
        emojiKeyboard.setVisibility(View.GONE);
        emoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEmojiOpen()) {
                    hideEmojiKeyboard();
                } else {
                    emojiKeyboard.show();
                    emoButton.setImageResource(R.drawable.ic_action_expand);
                }
            }
        });
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEmojiOpen())
                    hideEmojiKeyboard();
            }
        });
        emojiKeyboard.getStickersGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                hideEmojiKeyboard();
                // The stickers adapter item at the tapped position is the sticker id that
                // SendStickerTask sends.
                new SendStickerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer) emojiKeyboard.getStickersAdapter().getItem(position));
            }
        });

        unsentAll = view.findViewById(R.id.unsentAll);
        unsentList = (ViewGroup) view.findViewById(R.id.unsentList);
        unsentButton = (Button) view.findViewById(R.id.unsentButton);
        unsentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnsentPanel();
            }
        });
        view.findViewById(R.id.unsentHide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUnsentPanel();
            }
        });
        // Starts folded; a retained unsent list for this peer still shows the count button.
        hideUnsentPanel();

        // Only a fresh start loads the newest page and honours send_photo. The flag is removed
        // from the arguments, so a rebuilt view does not open the picker again.
        if (savedInstanceState == null) {
            new LoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            if (getArguments() != null && getArguments().getBoolean("send_photo", false)) {
                getArguments().remove("send_photo");
                openPhotoPicker();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Long-poll batches come as the raw updates; a new message (4) or a read mark (6, 7) of
        // this conversation reloads the newest page.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Each intent carries a JSON array of update arrays; anything that does not
                    // parse is ignored by the catch.
                    JSONArray updates = new JSONArray(intent.getStringExtra("result"));
                    for (int i = 0; i < updates.length(); i++) {
                        JSONArray update = updates.getJSONArray(i);
                        int code = update.getInt(0);
                        // An update starting with 4 carries the peer as its fourth element, while
                        // 6 and 7 carry it as the second; for example, a 4 whose fourth element is
                        // 2000000005 matches chat 5.
                        long peer = code == 4 ? update.getLong(3) : update.getLong(1);
                        if ((code == 4 || code == 6 || code == 7) && peer == peerId && !loading) {
                            new LoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                            // One reload covers the whole batch, so later matching updates in it
                            // are skipped.
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Not a batch of updates.
                }
            }
        };
        activity.registerReceiver(updateReceiver, new IntentFilter("com.quavoto.inhaler.broadcast"));
        smileyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (emojiKeyboard != null)
                    emojiKeyboard.selectPackById(intent.getIntExtra("id", -2));
            }
        };
        activity.registerReceiver(smileyReceiver, new IntentFilter("com.quavoto.inhaler.UPDATE_SMILEYS"));
    }

    @Override
    public void onDestroyView() {
        // Matches the registrations in onViewCreated; the retained fragment registers a fresh pair
        // for each new view.
        activity.unregisterReceiver(updateReceiver);
        activity.unregisterReceiver(smileyReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Holding this peer in Lounge.lastSyncTime is what tells LongPollService not to notify for
        // it while the conversation is shown.
        Lounge.lastSyncTime = peerId;
        // This conversation's message notifications are cleared while it is open.
        ac key = new ac();
        key.E = chatId > 0;
        key.v = chatId;
        key.m = userId;
        // Only E, v and m are set on the key; they carry whether this is a chat, the chat id and
        // the user id for matching the stored notifications.
        NotificationHelper.removeMessages(key);
        NotificationHelper.updateMessageNotification(activity, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared only if it still holds this peer, so a conversation that resumed in the meantime
        // keeps its own value.
        if (Lounge.lastSyncTime == peerId)
            Lounge.lastSyncTime = 0;
    }
}
