/*
 * Checks whether a newer build of the app exists and offers to download or install it. onCreate
 * starts a worker thread that queries the server, fills serverVersion, siteUrl, fileSize and avId,
 * and reports back to a main-thread Handler with message 0 or 1. The handler calls
 * showUpdateStatus, which compares the installed versionCode with serverVersion and looks for a
 * downloaded APK of the expected size. Downloads are handed to UploaderService; while it is
 * already downloading, no check runs.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.perm.kate.api.Document;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCheckerActivity extends AppCompatActivity {
    ProgressBar progressBar;
    TextView statusText;
    Button updateButton;
    Context context;
    /**
     * Stays 0 when the reply has no "av" or does not list this package, so showUpdateStatus then
     * reports the app as up to date.
     */
    int serverVersion = 0;
    /**
     * null means no update source was found; the handler calls showUpdateStatus only when this is
     * non-null.
     */
    String avId = null;
    /**
     * Stays -1 until a size is known; a file's length is never -1, so without a known size an
     * existing APK is not treated as complete.
     */
    long fileSize = -1;
    String siteUrl = null;

    /**
     * Example: with installed versionCode 12 and version 13, if 13.apk exists in the app storage
     * dir with exactly fileSize bytes, the button offers Update now and passes app_update and ver
     * 13 to MainFragmentActivity. Otherwise it offers a download. A version of 12 or lower shows
     * the already-updated text.
     */
    private void showUpdateStatus(final int version) {
        try {
            int app_version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (app_version_code < version) {
                File file = new File(AppConfig.getAppStorageDir()
                        + String.valueOf(version) + ".apk");
                if (true== file.exists() && file.length() == fileSize) {
                    statusText.setText(getString(R.string.new_version_already_downloaded));
                    updateButton.setText(getString(R.string.update_now));
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, MainFragmentActivity.class);
                            intent.putExtra("app_update", true);
                            intent.putExtra("ver", version);
                            startActivity(intent);
                            finish();
                        }
                    });
                    updateButton.setVisibility(View.VISIBLE);
                } else {
                    statusText.setText(getString(R.string.new_version_available));
                    updateButton.setText(getString(R.string.download));
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button hides and the progress bar shows, so the download can't
                            // be started twice from this screen; UploaderService gets task 11 with
                            // the version and avId.
                            updateButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.update_downloading));
                            Intent intent = new Intent(context, UploaderService.class);
                            Bundle args = new Bundle();
                            args.putInt("task", 11);
                            args.putInt("av", version);
                            args.putSerializable("av_id", avId);
                            intent.putExtras(args);
                            startService(intent);
                        }
                    });
                }
            } else {
                statusText.setText(getString(R.string.app_already_updated));
            }
        } catch (Exception e) {
            // Errors such as a failed package lookup are only printed, and the status text keeps
            // whatever it showed before.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for a 200 reply to a HEAD request. Redirects are not followed, so a 301 or
     * 302 counts as unreachable, and any exception gives false. setFollowRedirects is static and
     * applies to every later HttpURLConnection in the process.
     */
    public static boolean isUrlReachable(String checkURL) {
        HttpURLConnection connection = null;
        try {
            HttpURLConnection.setFollowRedirects(false);
            connection = (HttpURLConnection) new URL(checkURL).openConnection();
            connection.setRequestMethod("HEAD");
            return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The connection is closed on every path, including the early return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_checker);
        // Kept so the click listeners in showUpdateStatus can build intents.
        context = this;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        updateButton = (Button) findViewById(R.id.update_button);
        statusText = (TextView) findViewById(R.id.text_view);
        // Message 0: check finished, 1: check failed.
        final Handler progressHanlder = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The Handler was created on the main thread without a Looper argument, so this
                // runs there and may touch views even though the messages come from the worker
                // thread. The progress bar hides on both outcomes.
                progressBar.setVisibility(View.GONE);
                if (msg.what == 0) {
                    if (avId != null) {
                        showUpdateStatus(serverVersion);
                    } else {
                        Utils.logInfo("AV ID = null");
                        statusText.setText(getString(R.string.app_already_updated));
                    }
                } else {
                    statusText.setText(getString(R.string.checkyourconnection));
                }
                return true;
            }
        });


        // While UploaderService reports a download in progress, no check runs and the screen just
        // shows the downloading text.
        if (!UploaderService.downloadingUpdate) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        com.perm.kate.api.a_2 vk = new com.perm.kate.api.a_2(AccountCache.token,
                                AppConfig.appId);
                        int app_version_code = getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionCode;

                        // Only the keys "av", "site", "av_id" and "package" of this JSON reply are
                        // read below.
                        JSONObject res = vk.a(false, false, null, Build.MODEL, Build.VERSION.RELEASE, 0, "msg,friend,call,reply,mention,group,like", null, false, false, 0, app_version_code, null, null, null, null);
                        if (res.has("av")) {
                            serverVersion = res.optInt("av", 0);
                        }
                        if(res.has("site")) {
                            siteUrl = res.optString("site");
                        }

                        // A reachable site URL takes priority over "av_id". Its content length
                        // becomes fileSize, and avId becomes the empty string, which is non-null,
                        // so the handler still shows the status.
                        if(siteUrl != null && siteUrl.length()>0 && isUrlReachable(siteUrl)) {
                            URL url = new URL(siteUrl);
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.connect();
                            // getContentLength gives -1 when the server sends no length, which
                            // leaves fileSize at -1.
                            fileSize = urlConnection.getContentLength();
                            if (urlConnection instanceof HttpURLConnection) {
                                ((HttpURLConnection) urlConnection).disconnect();
                            }
                            avId = "";
                            Utils.logInfo("File exists on server");
                        } else if(res.has("av_id")) {
                            avId = res.optString("av_id");
                            List<Document> docul = vk.h(avId);
                            // An empty document list throws here, and the catch below turns that
                            // into message 1.
                            Document doc = docul.get(0);
                            fileSize = doc.e;
                        }

                        // If a package list is present and does not contain this app's package
                        // name, serverVersion is reset to 0, so the screen reports no update.
                        if (res.has("package")) {
                            JSONArray packages_jsa = res.optJSONArray("package");
                            String current_package = getApplicationContext().getPackageName();
                            boolean found = false;
                            for (int i = 0; i < packages_jsa.length(); i++) {
                                if (current_package.equals(packages_jsa.optString(i))) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                serverVersion = 0;
                            }
                        }
                        progressHanlder.sendEmptyMessage(0);
                    } catch (Exception e) {
                        // Any failure in the check, whether network or parsing, ends in the
                        // check-your-connection text.
                        progressHanlder.sendEmptyMessage(1);
                        e.printStackTrace();
                    }
                }
            })).start();
        } else {
            statusText.setText(getString(R.string.update_downloading));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_update_checker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onStart() {
        super.onStart();
        AppFlags.retryCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }
}
