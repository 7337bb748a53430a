/*
 * Loads a redirect URL from the intent into a WebView and watches every page start for a URL
 * containing "success=1". On success it returns RESULT_OK with a "2fa" flag, plus uid and
 * access_token in the two-factor case. When opened from the long-poll path, it also brings
 * MainActivity forward with fragmentCode 9. The close button finishes without a result, first
 * telling MainActivity to exit when from_longpoll is set. All cookies are cleared when the
 * activity is destroyed.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.quavoto.views.MyWebView;

public class ValidationActivity extends Activity {
    MyWebView webView;
    ProgressBar progressBar;
    Button closeButton;
    String redirectUrl;
    Context context;
    CookieManager cookieManager;
    private boolean twoFactor = false;
    boolean fromLongpoll = false;

    private void handleRedirect(String url) {


        try {

            // A null URL is ignored, and URLs without "success=1" leave the activity open.
            if(url == null)
                return;
            if(url.contains("success=1"))  {
                if(fromLongpoll) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("fragmentCode", 9);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                Intent new_intent = new Intent();
                new_intent.putExtra("2fa", twoFactor);
                if(twoFactor) {
                    // Element 0 of the returned array becomes access_token, and element 1, parsed
                    // as a long, becomes uid. A non-numeric element 1 throws into the catch, so no
                    // result is set and the activity stays open.
                    String[] tokens = com.perm.kate.api.f.a(url);
                    new_intent.putExtra("uid",Long.parseLong(tokens[1]));
                    new_intent.putExtra("access_token",tokens[0]);
                }
                setResult(RESULT_OK,new_intent);
                finish();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the recents entry uses the app name and the theme base colour.
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor);
            setTaskDescription(tDesc);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.validation_activity);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (MyWebView) findViewById(R.id.webView);
        closeButton = (Button) findViewById(R.id.button2);
        // Stores the time this screen was opened.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("last_validation_time", System.currentTimeMillis()).commit();
        Intent i = getIntent();
        if (i != null) {
            // redirect_url defaults to an empty string when the extra is missing.
            redirectUrl = i.getExtras().getString("redirect_url", "");
            fromLongpoll = i.getExtras().getBoolean("from_longpoll", false);
            twoFactor = i.getExtras().getBoolean("2fa", false);
        }
        context = this;

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fromLongpoll) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("EXIT", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled and the cache cleared before the first load, so the page is
        // fetched fresh.
        webView.clearCache(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new ValidationWebViewClient());
        // The sync manager is created before CookieManager is used, as older Android versions
        // require.
        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        webView.loadUrl(redirectUrl);
    }

    class ValidationWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // Checking on page start catches the success URL as soon as the redirect begins,
            // before that page renders.
            handleRedirect(url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Keeping the default means every link loads inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes all WebView cookies, not just those of this page.
        cookieManager.removeAllCookie();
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
