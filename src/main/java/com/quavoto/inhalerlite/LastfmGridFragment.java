/*
 * Shows a grid of Last.fm albums or artists in one of four modes: an artist's albums, artists
 * similar to an artist, or the top albums or top artists of the user in AccountCache.lastfmUser.
 * onCreate reads the artist name and mode from the arguments, lets saved state override them, and
 * restores any lists already fetched. onCreateView sets the action bar title for the mode and then
 * either starts a background load or, when a list was restored, shows it at once. The load tasks
 * fill albums or artists on a worker thread and call showAlbums or showArtists when done. Those
 * bind an adapter and a click handler that opens a detail screen in a new activity.
 */
package com.quavoto.inhalerlite;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;

import java.util.ArrayList;

public class LastfmGridFragment extends Fragment {
    com.perm.kate.api.a_2 vkApi;
    LastfmClient lastfmApi;

    String artistName;
    GridView gridView;
    ProgressBar progressBar;
    /**
     * Holds one of the MODE_ constants; any other value, such as 0 when no arguments were given,
     * leaves the grid empty and starts no load.
     */
    int mode;

    /**
     * These are the values a caller puts in the "mode" argument; onCreateView and the load tasks
     * compare mode against them.
     */
    public static int MODE_ARTIST_ALBUMS = 1;
    public static int MODE_SIMILAR_ARTISTS = 2;
    public static int MODE_TOP_ALBUMS = 3;
    public static int MODE_TOP_ARTISTS = 4;

    /**
     * Null until fetched or restored; onCreateView treats null as the signal to start a load.
     */
    ArrayList<Album> albums;
    ArrayList<Artist> artists;

    /**
     * Does nothing while artists is null. Each click opens MainFragmentActivity with fragment
     * extra 33 and the clicked artist's name.
     */
    void showArtists() {
        if (artists != null) {
            artistAdapter = new ArtistAdapter(getActivity(), artists);
            gridView.setAdapter(artistAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Artist artist = artistAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 33);
                    intent.putExtra("name", artist.name);
                    getActivity().startActivity(intent);
                }

            });
        }
    }

    /**
     * Kept as fields so the click listeners read items from the adapter currently bound to the
     * grid.
     */
    AlbumListAdapter2 albumAdapter;
    ArtistAdapter artistAdapter;

    /**
     * Follows the same pattern as showArtists, but tablets open the album in FloatingActivity and
     * other devices in MainFragmentActivity, both with fragment extra 36 plus the album and artist
     * names.
     */
    void showAlbums() {
        if (albums != null) {
            albumAdapter = new AlbumListAdapter2(getActivity(), albums, false);
            gridView.setAdapter(albumAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    Album audio = albumAdapter.getItem(position);
                    Intent intent;
                    if (Utils.isTablet())
                        intent = new Intent(getActivity(), FloatingActivity.class);
                    else
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 36);
                    intent.putExtra("albumName", audio.title);
                    intent.putExtra("artistName", audio.artist.name);
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId, getActivity());


        lastfmApi = new LastfmClient(AppConfig.appKey, getActivity(), null);

        Bundle args = this.getArguments();
        // Arguments give the starting mode and name; without arguments, mode stays 0.
        if (args != null) {
            artistName = args.getString("name");
            mode = args.getInt("mode");
        }

        // Saved state is read after the arguments, so values from before a recreation take
        // precedence; the restored lists let onCreateView skip the network load.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
            artistName = savedInstanceState.getString("artist_name");
            albums = savedInstanceState.getParcelableArrayList("albums");
            artists = savedInstanceState.getParcelableArrayList("artists");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.last_fm_grid_page, null);

        ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(artistName);
        progressBar = (ProgressBar) view
                .findViewById(R.id.progressBar);
        gridView = (GridView) view
                .findViewById(R.id.gridView);
        // In the adaptive layout the column count comes from a resource integer and the grid gets
        // a white background; otherwise the layout file's settings apply.
        if (Lounge.adaptiveLayout) {
            gridView.setNumColumns(getActivity().getResources().getInteger(
                    R.integer.groups_col_num_material));
            gridView.setBackgroundColor(Color.WHITE);
        }

        // For each known mode this replaces the title that was just set to the artist name;
        // albums_of and similar_to take the artist name as their format argument.
        if (mode == MODE_ARTIST_ALBUMS || mode == MODE_TOP_ALBUMS) {
            if (mode == MODE_ARTIST_ALBUMS) {
                String str = String.format(
                        getString(R.string.albums_of), artistName
                );
                ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(str);
            }
            else if (mode == MODE_TOP_ALBUMS){
                ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.top_albums));
            }

            // A restored list is shown directly. A failed fetch leaves the list null, so the next
            // view creation tries again.
            if (albums == null)
                new AlbumLoadTask()
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                null);
            else
                showAlbums();
        } else if (mode == MODE_SIMILAR_ARTISTS || mode == MODE_TOP_ARTISTS){
            if (mode == MODE_SIMILAR_ARTISTS) {
                String str = String.format(
                        getString(R.string.similar_to), artistName
                );
                ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(str);
            }
            else if (mode == MODE_TOP_ARTISTS){
                ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.top_artists));
            }

            if (artists == null)
                new ArtistLoadTask()
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                null);
            else
                showArtists();
        }
        ((AwesomeActivity)getActivity()).setBusy(true);
        // The grid is padded at the top by the action bar height with clipToPadding off, so the
        // first items start below the bar while content can still scroll under it.
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        Utils.dpToPx(22f);
        int padding_top = paddingTop;
        gridView.setPadding(0, padding_top ,0, 0);
        gridView.setClipToPadding(false);

        // TabScrollHelper receives the same paddingTop that was used for the grid padding.
        TabScrollHelper headerSlider = new TabScrollHelper(null, paddingTop);
        headerSlider.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);
        headerSlider.attachListView(gridView, null, true, paddingTop);

        return view;
    }

    /**
     * Null lists are saved as null, so a fragment recreated before a fetch succeeded loads again.
     */
    @Override
    public void onSaveInstanceState(Bundle outputBundle) {
        super.onSaveInstanceState(outputBundle);
        outputBundle.putString("artist_name", artistName);
        outputBundle.putParcelableArrayList("albums", albums);
        outputBundle.putParcelableArrayList("artists", artists);
        outputBundle.putInt("mode", mode);
    }

    /**
     * Runs in three steps. onPreExecute hides the grid and shows the spinner, doInBackground
     * fetches into the fragment's albums field, and onPostExecute passes control to handleResult.
     * mode and artistName are read from the fragment when the task runs.
     */
    class AlbumLoadTask extends AsyncTask {
        Animation fadeIn;

        /**
         * Starts true and is cleared only when the fetch throws. It is written on the worker
         * thread and read in onPostExecute, which AsyncTask runs after doInBackground.
         */
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            gridView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Loaded before the fetch so it is ready when results arrive.
            fadeIn = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fade_in);
        }

        @Override
        protected Void doInBackground(Object... args) {
            try {
                // Artist albums are fetched by artistName. Top albums pass the label of
                // AccountCache.lastfmUser with "overall", 200 and 0. In any other mode albums is
                // left unchanged.
                if (mode == MODE_ARTIST_ALBUMS)
                    albums = lastfmApi.getArtistTopAlbums(artistName, null);
                else
                if (mode == MODE_TOP_ALBUMS)
                    albums = lastfmApi.getUserTopAlbums(AccountCache.lastfmUser.getLabel(), "overall", 200, 0);
            } catch (Exception ex) {
                // When success is false the grid stays GONE and handleResult hides the progress bar.
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        /**
         * This is not an override; onPostExecute calls it. On success it binds the adapter before
         * making the grid visible and fading it in. On failure only the spinner is hidden, so the
         * grid stays GONE. Exceptions here are logged.
         */
        protected void handleResult(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    showAlbums();
                    gridView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    gridView.startAnimation(fadeIn);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Utils.logError("Can't set audios. " + ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(Object r) {
            // The result is always null because doInBackground returns null.
            handleResult((Void) r);
        }

    }

    /**
     * Mirrors AlbumLoadTask for the two artist modes, filling the artists field and showing it
     * through showArtists.
     */
    class ArtistLoadTask extends AsyncTask {
        Animation fadeIn;

        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            gridView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            fadeIn = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fade_in);
        }

        @Override
        protected Void doInBackground(Object... args) {
            try {
                // Similar artists are looked up by artistName. Top artists use the
                // AccountCache.lastfmUser label with the same "overall", 200 and 0 as top albums.
                if (mode == MODE_SIMILAR_ARTISTS)
                    artists = lastfmApi.getSimilarArtists(artistName, null);
                else
                if (mode == MODE_TOP_ARTISTS)
                    artists = lastfmApi.getUserTopArtists(AccountCache.lastfmUser.getLabel(), "overall", 200, 0);
            } catch (Exception ex) {
                // On failure artists keeps its previous value, which is null when the load started
                // from onCreateView.
                success = false;
                Utils.logError("Can't get audios. " + ex.getMessage());
            }
            return null;
        }

        /**
         * Success and failure are handled in the same way as in AlbumLoadTask.handleResult.
         */
        protected void handleResult(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    showArtists();
                    gridView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    gridView.startAnimation(fadeIn);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Utils.logError("Can't set audios. " + ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(Object r) {
            handleResult((Void) r);
        }

    }
}
