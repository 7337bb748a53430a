/*
 * Logs in to Last.fm with a name and password the user types, and links the result to an account
 * id. showLoginDialog collects the credentials, and OK starts LoginTask, which gets a mobile
 * session and the user's profile on a worker thread. On success the task puts the account into the
 * matching adapter row and can save it to LastFmAccountsDatabase. It refreshes AccountCache when
 * the id belongs to the current user, then notifies the LoginListener. A spinner dialog is shown
 * while the task runs.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Session;
import com.quavoto.inhalerlite.LastfmApi.User;
import com.quavoto.inhalerlite.LastfmApi.UserCollection;

public class LastfmLoginHelper {
    /**
     * Dialogs are built on this context, so it must be one that can show dialogs, such as an
     * activity.
     */
    Context context;
    /**
     * Optional; it must be set before the task finishes to be told of a successful login.
     */
    private LoginListener listener;

    public LastfmLoginHelper(Context context){
        this.context = context;
    }

    public void setListener(LoginListener listener){
        this.listener = listener;
    }

    /**
     * userId selects the adapter row to update and the id to save under. It is unboxed in the
     * task, so it must be non-null when loginAdapter is non-null or saveAccount is true. A null
     * loginAdapter means no row is updated.
     */
    public void showLoginDialog(final Long userId, final LoginAccountAdapter loginAdapter, final boolean saveAccount) {
        final EditText editLogin, editPassword;
        AlertDialog.Builder password_dialog = new AlertDialog.Builder(
                context);

        View view_dialog = View.inflate(context,
                R.layout.last_fm_login_dialog, null);

        editLogin = (EditText) view_dialog
                .findViewById(R.id.login);

        editPassword = (EditText) view_dialog
                .findViewById(R.id.password);

        // The fields are read when OK is pressed. LoginTask takes the password before the
        // username, which is why the arguments appear in that order.
        password_dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                            new LoginTask(loginAdapter,
                                    editPassword.getText().toString(),
                                    editLogin.getText().toString(), userId, saveAccount)
                                    .executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            null);
                    }
                });
        // The handler is empty; the dialog dismisses itself when the button is pressed.
        password_dialog.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        password_dialog.setView(view_dialog);
        password_dialog.show();
    }

    /**
     * Its fields carry the inputs in and the session and built account out; success starts true
     * and is cleared on any failure.
     */
    class LoginTask extends AsyncTask {
        String username, password;
        LoginAccountAdapter userList;
        Long userId;
        boolean saveAccount;
        Session session;
        ProgressDialog progressDialog;
        boolean success = true;
        UserCollection account;

        public LoginTask(LoginAccountAdapter userList, String password,
                         String username, Long userId, boolean saveAccount) {
            super();
            this.username = username;
            this.password = password;
            this.userList = userList;
            this.userId = userId;
            this.saveAccount = saveAccount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner can be cancelled by the user, but that only hides it; the task keeps
            // running and still applies the result.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(
                    R.string.settingAccount));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... args) {
            LastfmClient lastfmApi = new LastfmClient(AppConfig.appKey, context.getApplicationContext(), null);
            try {
                // The session name is used to fetch the profile. The account stores the session
                // key as its caption and the name as its label. If getUser returns null, the login
                // is treated as failed.
                session = lastfmApi.getMobileSession(username, password);
                User lastfmUser = lastfmApi.getUser(session.getName());
                if (lastfmUser != null){
                    account = new UserCollection();
                    account.setUser(lastfmUser);
                    account.setCaption(session.getKey());
                    account.setLabel(session.getName());
                } else {
                    success = false;
                }
            } catch (Exception ex) {
                success = false;
                Utils.logError("cant get session");
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. On failure no row, database entry or
         * listener is touched, and only the spinner is cancelled.
         */
        protected void handleResult(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    if (userList != null) {
                        // Linear scan for the first row whose user field a equals userId; only
                        // that row gets the account. The adapter is refreshed whether or not a row
                        // matched.
                        for (int i = 0; i < userList.getCount(); i++) {
                            LoginAccount item = (LoginAccount) userList
                                    .getItem(i);

                            if (item.user.a == userId.longValue()) {
                                item.lastfm = account;
                                break;
                            }
                        }
                        userList.notifyDataSetChanged();
                    }

                    if (saveAccount){
                        // Saved under userId. If that id is also AccountCache.userId, the cached
                        // Last.fm user is reloaded from the database and Lounge.drawerOpen is set.
                        new LastFmAccountsDatabase(context, null).saveAccount(account, userId.longValue());

                        if (AccountCache.userId == userId.longValue()){
                            AccountCache.lastfmUser = new LastFmAccountsDatabase(context, userId).loadAccount(userId);
                            Lounge.drawerOpen = true;
                        }
                    }

                    // The listener is called only on success.
                    if (listener != null)
                        listener.onLoggedIn(account);
                }
                // Reached on both success and failure; an exception earlier in the try goes
                // straight to the catch, which only logs.
                progressDialog.cancel();
            } catch (Exception ex) {
                Utils.logError("Can't set user data. "
                        + ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(Object r) {
            handleResult((Void) r);
        }
    }

    /**
     * onLoggedIn receives the same UserCollection instance that was put into the adapter row and
     * saved.
     */
    public interface LoginListener{
        public void onLoggedIn(UserCollection account);
    }
}
