/*
 * Shows the lyrics text for one lyrics_id and puts the title in the activity's action bar.
 * onCreate takes lyrics_id and title from the arguments; after recreation, the saved state
 * overrides them and restores the lyrics text. onCreateView either shows that text or starts
 * LoadLyricsTask. The task swaps the progress bar in for the text view, fetches the text through
 * the a_2 client in the background and shows it on success. onSaveInstanceState writes all three
 * values back so a recreated fragment can skip the fetch.
 */
package com.quavoto.inhalerlite;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.perm.kate.api.a_2;

public class LyricsFragment extends Fragment {

    TextView lyricsView;
    ProgressBar progressBar;
    a_2 api;
    long lyricsId;
    String title;
    String lyrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
		if (arguments != null)
		{
            // A missing lyrics_id becomes 0, which is passed to the client unchanged.
            lyricsId=arguments.getLong("lyrics_id", 0L);
			title=arguments.getString("title");
		}
		api = new a_2(AccountCache.token, AppConfig.appId, getActivity());

        if (savedInstanceState != null) {
            lyricsId=savedInstanceState.getLong("lyrics_id", 0L);
			title=savedInstanceState.getString("title");
			lyrics=savedInstanceState.getString("lyrics");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lyrics_fragment, null);
        lyricsView = (TextView) v.findViewById(R.id.textView);
        progressBar =(ProgressBar) v.findViewById(R.id.progressBar);
		((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(title);
        // lyrics is non-null only when restored from saved state or left by an earlier load in
        // this instance; if the client returned null it stays null, so the next view creation
        // fetches again.
        if (lyrics==null)
            new  LyricsFragment.LoadLyricsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        {
            lyricsView.setText(lyrics);
            lyricsView.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("lyrics_id", lyricsId);
		outState.putString("title", title);
        outState.putString("lyrics", lyrics);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    class LoadLyricsTask extends AsyncTask<Object, Void, Void> {

        boolean success = true;

        protected Void loadLyrics(Object... uri) {
            try {
                // Writes the fragment's lyrics field from the background thread; onLyricsLoaded
                // reads it afterwards on the UI thread.
                lyrics = api.b(Long.valueOf(lyricsId));
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }


        protected void onLyricsLoaded(Void result) {
            super.onPostExecute(result);
            try {

                if (success) {
                    lyricsView.setText(lyrics);
                    lyricsView.setVisibility(View.VISIBLE);
                }
                // Hidden whether or not the load succeeded; on failure the text view stays hidden,
                // as onPreExecute left it.
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                Utils.logError("Can't set audios. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... uri) {
            return loadLyrics(uri);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLyricsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			
            progressBar.setVisibility(View.VISIBLE);
            lyricsView.setVisibility(View.GONE);
        }
    }
}
