/*
 * Runs sign-in through the SignInTask AsyncTask and returns its outcome to the caller with
 * setResult. The button starts the task without a token. onPostExecute then either finishes the
 * screen or acts on the reply's "error" code. A captcha answer re-runs signIn with the sid and the
 * answer. A validation result re-runs the task with a token, which skips the password request. The
 * task's fields carry its outcome from doInBackground to onPostExecute, and onPostExecute tells
 * failures apart by which of them got set.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Session;
import com.perm.kate.api.User;


import org.json.JSONObject;

/**
 * Sign-in screen started by LoginFragment (request 11). The login and password go to the API's
 * password sign-in request (/token on the client's sign-in host); the signed-in user is then loaded and handed back with its token, plus a
 * Last.fm session and user when Last.fm credentials were given. A captcha demand shows the captcha
 * and retries; a validation demand opens ValidationActivity, whose token and user id are used.
 */
public class AccountManagerActivity extends Activity {
    EditText loginInput, passwordInput, lastfmLoginInput, lastfmPasswordInput;
    Button signInButton;
    ProgressBar progressBar;
    TextView errorView;
    /**
     * Request code that onActivityResult checks to pick out ValidationActivity's result.
     */
    final int validationRequestCode = 111;

    void signIn(String captchaSid, String captchaKey) {
        // An empty login or password is ignored silently, even on a captcha retry: no task starts
        // and no error is shown.
        if (loginInput.length() == 0 || passwordInput.length() == 0)
            return;
        // The two leading nulls mean there is no token yet, so the task sends the password
        // request. THREAD_POOL_EXECUTOR runs the task at once instead of queuing it behind other
        // AsyncTasks.
        new SignInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, captchaSid, captchaKey);
    }

    void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * OK re-runs signIn with this sid and the typed answer. Cancel only closes the dialog, so the
     * form can be sent again.
     */
    void showCaptcha(String imageUrl, final String captchaSid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View captchaView = View.inflate(this, R.layout.captcha, null);
        final EditText captchaInput = (EditText) captchaView.findViewById(R.id.textView);
        ImageLoader.getInstance().displayImage(imageUrl, (ImageView) captchaView.findViewById(R.id.imageView));
        builder.setView(captchaView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signIn(captchaSid, captchaInput.getText().toString());
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Sends the password sign-in request and returns the JSON reply; error replies come with an
     * HTTP error status and are returned the same way.
     */
    static JSONObject requestToken(String login, String password, String captchaSid, String captchaKey) throws Exception {
        // Each value is URL-encoded, so an "&" or "=" inside the login or password cannot split
        // the form into extra fields.
        String form = "grant_type=password&client_id=" + Uri.encode(AppConfig.appId)
                + "&username=" + Uri.encode(login) + "&password=" + Uri.encode(password) + "&2fa_supported=1";
        // The captcha fields are sent only on a retry after a need_captcha reply.
        if (captchaSid != null)
            form += "&captcha_sid=" + Uri.encode(captchaSid) + "&captcha_key=" + Uri.encode(captchaKey);
        // If the reply text is not JSON, the constructor throws. The task only logs this, and
        // reply stays null.
        return new JSONObject(com.perm.kate.api.a_2.post(com.perm.kate.api.a_2.host(true) + "/token", form));
    }

    /**
     * params: token and user id from validation (both null for a password sign-in), then the
     * captcha sid and answer (null unless retrying after a captcha).
     */
    class SignInTask extends AsyncTask<Object, Void, Void> {
        String token;
        Long userId;
        User user;
        Session lastfmSession;
        com.quavoto.inhalerlite.LastfmApi.User lastfmUser;
        /**
         * Stays null when the request threw. onPostExecute uses this to tell a failed connection
         * from an error reply.
         */
        JSONObject reply;
        String login, password, lastfmLogin, lastfmPassword;
        /**
         * When set, the screen does not finish, even though the main sign-in succeeded.
         */
        boolean lastfmFailed = false;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            // Disabled so a second tap cannot start a parallel task; onPostExecute enables it
            // again.
            signInButton.setEnabled(false);
            // The inputs are read here, on the main thread, because doInBackground must not touch
            // views.
            login = loginInput.getText().toString();
            password = passwordInput.getText().toString();
            lastfmLogin = lastfmLoginInput.getText().toString();
            lastfmPassword = lastfmPasswordInput.getText().toString();
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                token = (String) params[0];
                userId = (Long) params[1];
                if (token == null) {
                    reply = requestToken(login, password, (String) params[2], (String) params[3]);
                    // An error reply has no access_token. Returning leaves user null, so
                    // onPostExecute reads the reply's error.
                    if (!reply.has("access_token"))
                        return null;
                    token = reply.getString("access_token");
                    userId = reply.getLong("user_id");
                }
                // Loads the signed-in user's profile with the token; if this throws, user stays
                // null.
                user = new com.perm.kate.api.a_2(token, AppConfig.appId).a(userId, (String) null);
                // Last.fm is tried only when both of its fields are filled. Otherwise its session
                // and user stay null, and they are still put into the result as null extras.
                if (lastfmLogin.length() > 0 && lastfmPassword.length() > 0) {
                    try {
                        LastfmClient lastfm = new LastfmClient(AppConfig.appKey, getApplicationContext(), null);
                        lastfmSession = lastfm.getMobileSession(lastfmLogin, lastfmPassword);
                        lastfmUser = lastfm.getUser(lastfmSession.getName());
                    } catch (Exception ex) {
                        // The inner catch keeps a Last.fm failure apart from a main sign-in
                        // failure, which the outer catch handles.
                        lastfmFailed = true;
                        Utils.logError("cant get session");
                    }
                }
            } catch (Exception ex) {
                Utils.logError("Can't sign in. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setVisibility(View.GONE);
            signInButton.setEnabled(true);
            // Success needs a loaded user and no Last.fm failure.
            if (user != null && !lastfmFailed) {
                Intent data = new Intent();
                data.putExtra("token", token);
                data.putExtra("user", user);
                data.putExtra("lastfm_session", lastfmSession);
                data.putExtra("lastfm_user", lastfmUser);
                setResult(RESULT_OK, data);
                finish();
            } else if (lastfmFailed) {
                showError(getString(R.string.lastfm_sign_in_failed));
            } else if (reply == null || token != null) {
                showError(getString(R.string.checkyourconnection));
            } else {
                // Here the reply exists and holds no token, so it is an error reply.
                String error = reply.optString("error");
                if (error.equals("need_captcha")) {
                    showCaptcha(reply.optString("captcha_img"), reply.optString("captcha_sid"));
                } else if (error.equals("need_validation")) {
                    Intent intent = new Intent(AccountManagerActivity.this, ValidationActivity.class);
                    intent.putExtra("redirect_url", reply.optString("redirect_uri"));
                    intent.putExtra("2fa", true);
                    startActivityForResult(intent, validationRequestCode);
                } else if (error.equals("invalid_client") || error.equals("invalid_grant")) {
                    // Both codes are shown as a wrong login or password.
                    showError(getString(R.string.wrong_login_or_password));
                } else {
                    // Other errors show the server's description, or the bare code when there is
                    // none.
                    showError(reply.optString("error_description", error));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Validation hands back the token and user id of the signed-in account.
        if (requestCode == validationRequestCode && resultCode == RESULT_OK && data != null
                && data.getStringExtra("access_token") != null) {
            // Passing a token makes the task skip the password request. uid becomes 0 when the
            // extra is missing.
            new SignInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    data.getStringExtra("access_token"), data.getLongExtra("uid", 0L), null, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_manager);
        loginInput = (EditText) findViewById(R.id.accountManagerLogin);
        passwordInput = (EditText) findViewById(R.id.accountManagerPassword);
        lastfmLoginInput = (EditText) findViewById(R.id.accountManagerLastfmLogin);
        lastfmPasswordInput = (EditText) findViewById(R.id.accountManagerLastfmPassword);
        errorView = (TextView) findViewById(R.id.accountManagerError);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        signInButton = (Button) findViewById(R.id.accountManagerSignIn);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first attempt carries no captcha.
                signIn(null, null);
            }
        });
    }
}
