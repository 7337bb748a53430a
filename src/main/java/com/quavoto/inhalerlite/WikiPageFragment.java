/*
 * Shows a wiki page in a WebView, either fetched through the API by group id and title and
 * rendered as HTML, or, when a url argument is given, loaded directly from that URL. onCreate
 * reads the arguments and builds the API client; onCreateView inflates the layout, then either
 * starts LoadAudiosTask to fetch the page off the UI thread or calls loadContent at once.
 * WikiWebViewClient shows the progress bar while a page is loading and hides it when it finishes.
 */
package com.quavoto.inhalerlite;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WikiPageFragment extends Fragment {

    com.perm.kate.api.a_2 vkApi;
    com.perm.kate.api.bd wikiPage;
    Long groupId;
    String title;
    WebView webView;
    ProgressBar progressBar;
    String url;
    boolean isUrlPage=false;

    /**
     * Needs webView from onCreateView and, for a wiki page, a fetched wikiPage; the page's o text
     * is prefixed with a stylesheet link and loaded with an empty base URL.
     */
    public void loadContent(){
        webView.setWebViewClient(new WikiWebViewClient());
        if(isUrlPage==false) {
            String content;
            content = "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://st0.vk.me/css/al/common.css?434\" />" + wikiPage.o;
            webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        } else  {
            webView.setPadding(0, 0, 0, 0);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing group_id becomes 0; any url argument switches to URL mode, where title
            // only labels the action bar.
            groupId = bundle.getLong("group_id", 0);
            title=bundle.getString("title");
            url=bundle.getString("url");
            if(url!=null)
                isUrlPage=true;
        }
        vkApi=new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId, getActivity());
        ((AwesomeActivity) getActivity()).setBusy(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wiki_page, null);
        progressBar=(ProgressBar)v.findViewById(R.id.progressBar);
        webView=(WebView)v.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(title);
        if(isUrlPage==false) {
            // wikiPage lives on the fragment instance, so a view recreated after a successful
            // fetch shows the stored page without fetching again.
            if (wikiPage == null)
                new LoadAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadContent();
        } else {
            loadContent();
        }

        return v;
    }

    class WikiWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    class LoadAudiosTask extends AsyncTask<Object, Void, Void> {

        boolean loadSucceeded=true;

        @Override
        protected Void doInBackground(Object... args) {
            try {
                // Runs off the UI thread and writes wikiPage directly; onPostExecute reads it
                // afterwards on the UI thread.
                wikiPage=vkApi.a(groupId, null, false, false, title, true);
            } catch (Exception e) {
                loadSucceeded=false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                // After a failed fetch nothing is loaded into the WebView, but the progress bar is
                // still hidden; an exception from loadContent, for instance when the fetch
                // returned null, is only logged.
                if (loadSucceeded) {
                    loadContent();
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }

        }
    }
}
