/*
 * Shows one album's details: on first creation it fetches the album by artist and album name on a
 * background task, then fills the header, track rows, description, tags, cover image and link
 * buttons. The fetched Album is saved in the instance state, so after recreation the fetch is
 * skipped and the views are filled at once. Menu items share, download, bookmark or unbookmark the
 * album. Bookmarks live in a per-account table, and the star and unstar items are re-toggled from
 * that table after every change. Tapping a track hands a playlist of the whole album to Utils and
 * starts MainFragmentActivity.
 */
package com.quavoto.inhalerlite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.quavoto.views.AudioViewLast;
import com.perm.kate.api.Audio;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumInfoFragment extends Fragment {

    /**
     * Set in onCreateOptionsMenu; until then both are null and updateStarMenu leaves the menu
     * alone.
     */
    MenuItem starItem;
    MenuItem unstarItem;
    TextView artistView;
    ViewGroup topLayout;
    TextView albumView;
    ScrollView scrollView;
    ImageView imageView;
    ProgressBar progressBar;
    TextView descriptionView;
    TextView dateView;
    TextView tracksCounterView;
    ViewGroup topTrackLayout;
    TextView tagsView;
    ViewGroup descLayout;
    ViewGroup topTracksContainer;
    Button playStoreButton;
    Button lastfmButton;


    /**
     * Taken from the fragment arguments, then replaced by the saved state when there is one; they
     * are the lookup keys for the album fetch and the Play Store search.
     */
    String artistName;
    String albumName;
    /**
     * Null until the background fetch assigns it or the saved state restores it; each action
     * method checks it before use.
     */
    Album album;

    com.perm.kate.api.a_2 vkApi;
    com.quavoto.inhalerlite.LastfmApi.LastfmClient lastfmApi;

    ImageLoader imageLoader = ImageLoader.getInstance();

    ImportantAlbumsHelper dbHelper;

    MusicCacheManager downloader;


    /**
     * Inserts a row for the current album only when no row with the same title and artist exists,
     * so repeated taps never add duplicates. The image column gets the extra-large cover if
     * present, else the large one, else an empty string. The table is created first in case this
     * account has never bookmarked anything, and after the insert the star items are flipped and a
     * toast confirms.
     */
    public void bookmarkAlbum() {
        if (album != null) {
            // Table name is "albums" followed by the user id, so user id 42 gives albums42;
            // onCreate and removeBookmark build the same name.
            String dbName = "albums" + String.valueOf(AccountCache.userId);
            ContentValues value = new ContentValues();
            SQLiteDatabase db;
            db = dbHelper.getWritableDatabase();
            dbHelper.createTable(db);
            if (!dbHelper.isImportantAlbum(album.title, album.artist.name)) {
                value.put("mbid", album.mbid);
                value.put("name", album.title);
                String image = "";
                if (album.imageExtraLarge != null)
                    image = album.imageExtraLarge;
                else if (album.imageLarge != null)
                    image = album.imageLarge;
                value.put("image", image);
                value.put("artist", album.artist.name);
                db.insert(dbName, null, value);
                updateStarMenu();
                Toast.makeText(getActivity(), getString(R.string.bookmarked), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns every album track into an Audio entry, all sharing the same cover URLs, then passes
     * the list and the tapped index to Utils.setPlaylist. Tapping the third row passes position 2,
     * so playback can start there while the earlier tracks stay in the list. Nothing happens when
     * the album or its track list is null.
     */
    void playTrack(int position) {
        if (album != null) {
            String bestImage = "";
            if (album.imageExtraLarge != null)
                bestImage = album.imageExtraLarge;
            else if (album.imageLarge != null)
                bestImage = album.imageLarge;
            if (album.tracks != null) {
                ArrayList<Audio> tracks = new ArrayList<>();
                for (int i = 0; i < album.tracks.size(); i++) {
                    Audio audio = new Audio();
                    Track track = album.tracks.get(i);
                    audio.c = track.artist.name;
                    audio.d = track.title;
                    audio.m = true;
                    audio.e = track.duration;
                    audio.k = bestImage;
                    audio.l = album.imageMedium;
                    tracks.add(audio);
                }
                // The intent below carries only the fragment code 27, so the tracks and start
                // index travel solely through this call, which must come before startActivity.
                Utils.setPlaylist(tracks, position);
                Intent intent = new Intent(getActivity()
                        .getApplicationContext(),
                        MainFragmentActivity.class);
                intent.putExtra("fragment", 27);
                startActivity(intent);
            }
        }
    }

    /**
     * Deletes the row matching the album's title and artist, doubling each single quote so a title
     * such as Don't Stop becomes Don''t Stop inside the SQL string literal. Runs only when such a
     * row exists, then refreshes the star items.
     */
    public void removeBookmark() {
        if (album != null) {
            String dbName = "albums" + String.valueOf(AccountCache.userId);
            SQLiteDatabase db;
            db = dbHelper.getWritableDatabase();
            dbHelper.createTable(db);
            if (dbHelper.isImportantAlbum(album.title, album.artist.name)) {
                db.execSQL("DELETE FROM " + dbName + " WHERE name='" + album.title.replace("'", "''") + "' and artist='" + album.artist.name.replace("'", "''") + "'");
                updateStarMenu();
            }
        }
    }

    /**
     * Shows exactly one of the star and unstar items, depending on whether the album is in the
     * bookmark table. It is called after menu creation, after each bookmark change and from
     * showAlbum, so whichever of menu creation and album loading finishes last sets the final
     * state.
     */
    void updateStarMenu() {
        if (album != null) {
            if (unstarItem != null && starItem != null) {
                if (dbHelper.isImportantAlbum(album.title, album.artist.name)) {
                    unstarItem.setVisible(true);
                    starItem.setVisible(false);
                } else {
                    unstarItem.setVisible(false);
                    starItem.setVisible(true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both clients are built once per fragment instance; the lastfmApi client also receives
        // the device locale from the resource configuration.
        vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId, getActivity());
        Locale current = getResources().getConfiguration().locale;
        lastfmApi = new com.quavoto.inhalerlite.LastfmApi.LastfmClient(AppConfig.appKey, getActivity(), current);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            artistName = bundle.getString("artistName");
            albumName = bundle.getString("albumName");
        }
        String dbName = "albums" + String.valueOf(AccountCache.userId);
        // The helper is opened on the same per-account table name that bookmarkAlbum and
        // removeBookmark build.
        dbHelper = new ImportantAlbumsHelper(getActivity(), dbName);

        downloader = new MusicCacheManager(getActivity());


        // Saved state overrides the arguments and restores the Album already fetched, which lets
        // onCreateView skip the network.
        if (savedInstanceState != null) {
            album = savedInstanceState.getParcelable("album");
            artistName = savedInstanceState.getString("artist_name");
            albumName = savedInstanceState.getString("album_name");
        }
    }


    /**
     * Binds the views, paints the strip in the theme's base color and pads the top by the action
     * bar height. The action bar title is set twice, first to the artist name and then to the
     * album name, so the album name is what remains. With no album held yet it starts
     * LoadAlbumTask on the thread pool; otherwise it fills the views directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.album_fragment, null);

        ((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(artistName);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        artistView = (TextView) view.findViewById(R.id.artistName);
        dateView = (TextView) view.findViewById(R.id.date);
        tracksCounterView = (TextView) view.findViewById(R.id.tracksCounter);
        albumView = (TextView) view.findViewById(R.id.albumName);
        topLayout = (ViewGroup) view.findViewById(R.id.top);
        tagsView = (TextView) view.findViewById(R.id.tags);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        descriptionView = (TextView) view.findViewById(R.id.description);
        topTrackLayout = (ViewGroup) view.findViewById(R.id.topTrackLayout);
        topTracksContainer = (ViewGroup) view.findViewById(R.id.topTracksContentLayout);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        descLayout = (ViewGroup) view.findViewById(R.id.descLayout);
        playStoreButton = (Button) view.findViewById(R.id.playStoreLink);
        lastfmButton = (Button) view.findViewById(R.id.lastfmLink);
        View vw = view.findViewById(R.id.strip);
        vw.setBackgroundColor(Lounge.themeManager.baseColor);
        ((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(albumName);
        artistView.setText(artistName);
        albumView.setText(albumName);
        AwesomeActivity activity = (AwesomeActivity) getActivity();
        activity.setBusy(true);
        view.setPadding(0, getResources().getDimensionPixelSize(R.dimen.actionbar_size), 0, 0);
        // Without this call onCreateOptionsMenu never runs, and the star items are never found.
        setHasOptionsMenu(true);
        if (album == null) {
            new LoadAlbumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showAlbum();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The star items exist only after inflation; if the album has not loaded yet,
        // updateStarMenu does nothing and the items keep the visibility given in the menu
        // resource.
        inflater.inflate(R.menu.album_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
        starItem = menu.findItem(R.id.star);
        unstarItem = menu.findItem(R.id.unstar);
        updateStarMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper lives as long as the fragment rather than its view, so it is closed here and
        // not when the view is destroyed.
        dbHelper.close();
    }

    /**
     * Every branch needs a loaded album and otherwise does nothing. Share text is the
     * recommendation string, artist, title and then the album URL on a new line, sent as plain
     * text through a chooser; download passes the album to the MusicCacheManager.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                if (album != null) {
                    String shareBody = getString(R.string.i_recommend) + " " + album.artist.name + " - " + album.title + ".\n" + album.url;
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    sharingIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share)));
                }
                break;
            case R.id.star:
                bookmarkAlbum();
                break;
            case R.id.unstar:
                removeBookmark();
                break;
            case R.id.download:
                if (album != null)
                    downloader.uploadAlbum(album);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("album", album);
        bundle.putString("artist_name", artistName);
        bundle.putString("album_name", albumName);
    }


    /**
     * Fills everything that depends on the loaded album. Cover URL uses the same extra-large then
     * large fallback as the other methods, the description is rendered from HTML, and tags show
     * only when non-empty. The release date has runs of four spaces and ", 00:00" removed, so "
     * 12 Mar 2010, 00:00" becomes "12 Mar 2010". The Play Store button is wired even without a
     * track list and searches by the URL-encoded album and artist names.
     */
    void showAlbum() {
        if (album != null) {
            updateStarMenu();
        }
        if (album.tracks != null) {
            if (album.tracks.size() > 0)
                topTrackLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < album.tracks.size(); i++) {
                AudioViewLast item = new AudioViewLast(getActivity(), album.tracks.get(i));
                // A final copy of the loop index lets each row's listener pass its own position to
                // playTrack.
                final int position = i;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playTrack(position);
                    }
                });
                topTracksContainer.addView(item);
            }
            String bestImage = "";
            if (album.imageExtraLarge != null)
                bestImage = album.imageExtraLarge;
            else if (album.imageLarge != null)
                bestImage = album.imageLarge;
            if (album.wikiContent != null) {
                descLayout.setVisibility(View.VISIBLE);
                descriptionView.setText(Html.fromHtml(album.wikiContent));
            } else
                descriptionView.setVisibility(View.GONE);
            // descLayout is shown when either the description or the tags are present.
            if (album.tags.length() > 0) {
                tagsView.setText(album.tags);
                descLayout.setVisibility(View.VISIBLE);
            } else
                tagsView.setVisibility(View.GONE);

            imageLoader.displayImage(bestImage, imageView);

            lastfmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(album.url));
                    startActivity(i);
                }
            });
            tracksCounterView.setText(String.valueOf(album.tracks.size()));
            if (album.releaseDate != null)
                dateView.setText(album.releaseDate.replace("    ", "").replace(", 00:00", ""));
            else
                dateView.setVisibility(View.GONE);
        }

        playStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(albumName) + "+" + Uri.encode(artistName) + "&c=music&docType=3")));
            }
        });
    }

    /**
     * Hides the content and shows the spinner, fetches the album off the main thread, then on
     * success fades the content in and calls showAlbum. On failure the error is only logged, so
     * the spinner stays and the content remains hidden. The fetch writes the fragment's album
     * field directly, which also makes it available to onSaveInstanceState.
     */
    class LoadAlbumTask extends AsyncTask {

        boolean succeeded = true;
        Animation fadeIn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.GONE);
            // Loaded on the main thread before the background work, so onPostExecute can start it.
            fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        }

        protected Void loadAlbum(Object... params) {
            try {
                album = lastfmApi.getAlbumInfo(artistName, albumName, null);
            } catch (Exception ex) {
                // AsyncTask runs onPostExecute only after doInBackground returns, so the flag set
                // here is seen there.
                succeeded = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        protected void handleAlbumResult(Void result) {
            super.onPostExecute(result);
            // Exceptions while updating the views are caught and logged rather than thrown on the
            // main thread.
            try {
                if (succeeded) {
                    scrollView.setVisibility(View.VISIBLE);
                    scrollView.startAnimation(fadeIn);
                    progressBar.setVisibility(View.GONE);
                    topLayout.setVisibility(View.VISIBLE);
                    showAlbum();
                }
            } catch (Exception ex) {
                Utils.logError("Can't set audios. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object[] params) {
            return loadAlbum(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleAlbumResult((Void) result);
        }
    }
}
