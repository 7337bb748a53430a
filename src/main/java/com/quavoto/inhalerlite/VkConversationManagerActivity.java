/*
 * Shows the friends list for picking a recipient. onCreate reads the extras into pickUser,
 * sendPhoto, ownAccount and token, wires up the filter field and then either item taps or the
 * create button, and starts LoadFriendsTask. That task fills the list with a VkContactsAdapter
 * once the friends arrive. Until then adapter is null, so filtering and creating do nothing. Every
 * path that leads to a chat goes through openChat, which finishes this activity.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.perm.kate.api.User;

import java.util.ArrayList;

/**
 * Recipient picker over the friends list. With "pickUser" one tapped friend is returned to the
 * caller (uid, user, first_name, last_name, photo), or with "send_photo" its chat opens with the
 * photo picker. Without extras it starts a new conversation: one checked friend opens the chat
 * with them, several become a new chat under the typed title. "access_token" picks from that
 * account's friends instead of the current one's.
 */
public class VkConversationManagerActivity extends Activity {
    ListView listView;
    EditText filterInput, titleInput;
    Button createButton;
    ProgressBar progressBar;
    VkContactsAdapter adapter;
    ArrayList<User> friends = new ArrayList<User>();
    boolean pickUser, sendPhoto, ownAccount;
    String token;

    /**
     * Finishing after the start keeps the picker off the back stack, so going back from the chat
     * skips it.
     */
    void openChat(Intent intent) {
        intent.setClass(this, VkDialogActivity.class);
        startActivity(intent);
        finish();
    }

    void onUserPicked(User user) {
        // The user is sent both as the whole object and as separate fields, so callers can read
        // either form.
        Intent data = new Intent();
        data.putExtra("uid", user.a);
        data.putExtra("user", user);
        data.putExtra("first_name", user.c);
        data.putExtra("last_name", user.d);
        data.putExtra("photo", user.j);
        // With send_photo the user is not returned to the caller; these extras open that user's
        // chat with the photo flag instead.
        if (sendPhoto) {
            data.putExtra("user_id", user.a);
            data.putExtra("user_photo", user.j);
            data.putExtra("send_photo", true);
            openChat(data);
            return;
        }
        setResult(RESULT_OK, data);
        finish();
    }

    void createConversation() {
        if (adapter == null)
            return;
        ArrayList<Long> ids = new ArrayList<Long>();
        User first = null;
        // Collects the a of each user in allUsers whose am is set, in list order; first keeps the
        // earliest such user.
        for (User user : adapter.allUsers) {
            if (user.am) {
                ids.add(user.a);
                if (first == null)
                    first = user;
            }
        }
        // One id opens a direct chat with that user, several go to CreateChatTask with the typed
        // title, and none does nothing.
        if (ids.size() == 1) {
            Intent intent = new Intent();
            intent.putExtra("user_id", first.a);
            intent.putExtra("first_name", first.c);
            intent.putExtra("last_name", first.d);
            intent.putExtra("user_photo", first.j);
            openChat(intent);
        } else if (ids.size() > 1) {
            new CreateChatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids, titleInput.getText().toString());
        }
    }

    class LoadFriendsTask extends AsyncTask<Void, Void, ArrayList<User>> {
        @Override
        protected ArrayList<User> doInBackground(Void... params) {
            try {
                // The cached list serves only the current account and only when it is non-empty;
                // otherwise the friends are fetched with token.
                if (ownAccount && AccountCache.friends != null && AccountCache.friends.size() > 0)
                    return AccountCache.friends;
                com.perm.kate.api.a_2 api = new com.perm.kate.api.a_2(token, AppConfig.appId);
                // Another account's friends are those of the token's owner.
                long uid = ownAccount ? AccountCache.userId : api.a((Long) null, (String) null).a;
                return api.a(uid, null, 0, 2000, null, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't get friends. " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            progressBar.setVisibility(View.GONE);
            if (result == null) {
                Toast.makeText(VkConversationManagerActivity.this, R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                return;
            }
            // The result is copied into a new list, and am is set to false on every user before
            // the adapter is built, including users taken from the cache.
            friends = new ArrayList<User>(result);
            for (User user : friends)
                user.am = false;
            adapter = new VkContactsAdapter(VkConversationManagerActivity.this, friends, !pickUser, pickUser, false, null, false, false);
            listView.setAdapter(adapter);
        }
    }

    class CreateChatTask extends AsyncTask<Object, Void, Long> {
        String title;

        @Override
        protected Long doInBackground(Object... params) {
            // Kept in a field because onPostExecute passes the title on with the new chat.
            title = (String) params[1];
            try {
                return new com.perm.kate.api.a_2(token, AppConfig.appId).a((ArrayList<Long>) params[0], title);
            } catch (Exception ex) {
                Utils.logError("Can't create chat. " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Long chatId) {
            // A null id means the request failed, and the user stays on this screen.
            if (chatId == null) {
                Toast.makeText(VkConversationManagerActivity.this, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("chat_id", chatId);
            intent.putExtra("title", title);
            openChat(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_conversation_manager);
        sendPhoto = getIntent().getBooleanExtra("send_photo", false);
        // Sending a photo is always a pick, so send_photo alone turns pickUser on.
        pickUser = getIntent().getBooleanExtra("pickUser", false) || sendPhoto;
        token = getIntent().getStringExtra("access_token");
        // ownAccount is decided before the default is filled in, so both a missing token and the
        // current account's own token count as the own account.
        ownAccount = token == null || token.equals(AccountCache.token);
        if (token == null)
            token = AccountCache.token;
        listView = (ListView) findViewById(R.id.conversationManagerList);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        titleInput = (EditText) findViewById(R.id.conversationManagerTitle);
        createButton = (Button) findViewById(R.id.conversationManagerCreate);
        filterInput = (EditText) findViewById(R.id.conversationManagerFilter);
        filterInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before the friends arrive is ignored, because adapter is still null.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        if (pickUser) {
            titleInput.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onUserPicked((User) listView.getItemAtPosition(position));
                }
            });
        } else {
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createConversation();
                }
            });
        }
        // Runs on the thread pool instead of the serial executor, so it does not wait behind other
        // AsyncTasks.
        new LoadFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
