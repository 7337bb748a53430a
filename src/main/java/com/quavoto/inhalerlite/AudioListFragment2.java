/*
 * Shows a list of audio tracks through an AudioAdapter, in one of two setups chosen by the "new"
 * argument. When embedded (createMode false) it sits inside a MusicMainFragment parent, takes its
 * data from AccountCache or the parent, and hands refresh and upload to that parent. When
 * standalone (createMode true) it reads its list, owner id, title and display mode from the
 * arguments, or fetches tracks with LoadAudiosTask. Taps either play the queue or, in pick mode,
 * return the chosen track as the activity result. Long-press opens an action menu whose choices
 * start AsyncTasks that call apiClient off the UI thread and report back with toasts. The
 * pendingAudio and albums fields carry state from the long-press menu through LoadAlbumsTask and
 * the album picker into MoveToAlbumTask or CreatePlaylistTask.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.perm.kate.api.Audio;
import com.perm.kate.api.AudioAlbum;

import java.util.ArrayList;

public class AudioListFragment2 extends Fragment {


    /**
     * Argument key that onCreate reads into pickMode; it defaults to false when absent.
     */
    public static String PICK_KEY = "pick";
    public AudioAdapter adapter;
    /**
     * Passed to startActivityForResult when a search is submitted; onActivityResult matches the
     * literal 21212, so the two values must stay equal.
     */
    final int requestCode = 21212;
    ListView listView;
    com.perm.kate.api.a_2 apiClient;
    /**
     * Starts empty. In create mode onCreate replaces it with the "audios" argument, which is null
     * when that argument is missing, and LoadAudiosTask overwrites it with fetched results.
     */
    ArrayList<Audio> audios = new ArrayList<Audio>();
    /**
     * Null until LoadAlbumsTask succeeds; showAlbumPicker returns without showing anything while
     * it is null.
     */
    ArrayList<AudioAlbum> albums;
    /**
     * Set only in create mode; compared with AccountCache.userId to choose the long-press menu and
     * decide isOwnPage.
     */
    Long userId;
    TextView emptyView;
    MusicCacheManager offlineCache;
    /**
     * Kept as a field so the editor started from the long-press menu is still referenced after the
     * dialog callback returns.
     */
    AudioEditor audioEditor;

    ProgressBar progressBar;

    boolean showArtists = false;
    boolean showGenres = false;
    boolean showPlaylists = false;
    boolean pickMode = false;
    boolean isOwnPage = false;
    /**
     * True while the album picker dialog is open; if the view is rebuilt while it is still true,
     * onCreateView shows the picker again.
     */
    boolean albumDialogShown = false;

    /**
     * Comes from the "new" argument. When it is false, code in this class casts
     * getParentFragment() to MusicMainFragment, so this fragment must be hosted by one.
     */
    boolean createMode = false;

    SwipeRefreshLayout refreshLayout;

    String title;

    ActionBar actionBar;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; all
     * configuration arrives through arguments.
     */
    public AudioListFragment2() {
    }

    /**
     * Shows the empty-list text when there is no adapter yet or the adapter holds zero items, and
     * hides it otherwise; the catch absorbs failures such as a null activity when this runs after
     * the fragment is detached.
     */
    public void updateEmptyView() {
        try {
            if (adapter != null) {
                if (adapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getActivity().getResources().getString(R.string.empty_list));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Track chosen from the long-press menu before the playlist flow starts; read later by the
     * picker's "create new" row and by MoveToAlbumTask.onPreExecute.
     */
    Audio pendingAudio;

    /**
     * Asks for a title in a text field. OK starts CreatePlaylistTask with the track and whatever
     * text was typed, including an empty string. Cancel only closes the dialog.
     */
    void addToNewPlaylist(final Audio audio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        builder.setView(input);
        input.setHint(getString(R.string.title));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Argument order matters: CreatePlaylistTask casts params[0] to Audio and
                // params[1] to String.
                new CreatePlaylistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio, input.getText().toString());
            }
        });
        builder.setTitle(getString(R.string.create));
        builder.show();
    }

    /**
     * The adapter is built on a fresh copy, so removals or other changes made through the adapter
     * never reach the caller's list, for example AccountCache.audios or the parent's list.
     */
    public void showAudios(ArrayList<Audio> audios) {
        ArrayList<Audio> toShow = new ArrayList<Audio>();
        toShow.addAll(audios);
        adapter = new AudioAdapter(getActivity(), toShow, false);
        // The shadowed background is used only in embedded mode.
        adapter.setShadowedBackground(!createMode);        listView.setAdapter(adapter);
        updateEmptyView();

        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);

        // The parent's loading flag is cleared only when embedded, because only then is the parent
        // a MusicMainFragment.
        if (!createMode)
            ((MusicMainFragment) getParentFragment()).loading = false;
    }

    /**
     * Row 0 is always "create new" and row i maps to albums.get(i - 1); with three albums, tapping
     * row 3 moves pendingAudio into albums.get(2).
     */
    void showAlbumPicker() {
        if (albums == null) {
            return;
        }
        ArrayList<String> toShow = new ArrayList<String>();
        toShow.add(getString(R.string.create_new));
        for (int i = 0; i < albums.size(); i++) {
            toShow.add(albums.get(i).c);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing the flag on cancel stops a later view rebuild from reopening a dialog
                // the user dismissed.
                albumDialogShown = false;
            }
        });
        builder.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, toShow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which != 0) {
                    AudioAlbum album = albums.get(which - 1);
                    new MoveToAlbumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album);
                } else {
                    addToNewPlaylist(pendingAudio);
                }
                albumDialogShown = false;
            }
        });
        builder.setTitle(getString(R.string.move_to_album));
        builder.show();
        // Set after show() so onCreateView can restore the picker if the view is recreated while
        // it is open.
        albumDialogShown = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 21212:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the activity to rebuild its options menu so onCreateOptionsMenu runs with this
        // fragment's flags.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        offlineCache = new MusicCacheManager(getActivity());
        Bundle args = this.getArguments();
        // Without arguments, or when "new" is false, every flag keeps its default and the fragment
        // stays in embedded mode.
        if (args != null) {
            createMode = args.getBoolean("new");
            if (createMode) {
                audios = args.getParcelableArrayList("audios");
                userId = args.getLong("user_id");
                // Marks the page as the current account's own page when the passed id matches the
                // cached account id.
                if (userId == AccountCache.userId || userId == null)
                    isOwnPage = true;
                showArtists = args.getBoolean("artists");
                showGenres = args.getBoolean("genres");
                showPlaylists = args.getBoolean("playlists");
                title = args.getString("title");
                pickMode = args.getBoolean(PICK_KEY, false);
            }
        }

        // The API client is built from the cached access token and the app id; every background
        // task below uses it.
        apiClient = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.music_fragment, menu);
        MenuItem uploadItem = menu.findItem(R.id.upload);
        MenuItem similarItem = menu.findItem(R.id.similar);
        if (createMode || !isOwnPage) {
            uploadItem.setVisible(false);
            similarItem.setVisible(true);
        }

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(((AwesomeActivity) getActivity()).getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextChange(String newText) {
                try {
                    // Filters the visible rows on every keystroke; the catch covers the case where
                    // no adapter exists yet because data has not arrived.
                    adapter.getFilter().filter(newText);
                } catch (Exception ignored) {
                }
                return true;
            }

            // Opens a search screen for the submitted text and passes pickMode along. It is
            // started for a result so onActivityResult can relay a track picked there.
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                intent.putExtra("fragment", 10);
                intent.putExtra("query", query);
                intent.putExtra("tabCode", 3);
                intent.putExtra("pick", pickMode);
                startActivityForResult(intent, requestCode);
                return true;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vk_friends_page, null);
        listView = (ListView) v.findViewById(R.id.lvContacts);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        emptyView = (TextView) v.findViewById(R.id.textView);

        actionBar = ((AwesomeActivity) getActivity()).getSupportActionBar();

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

        // Artist mode adds a tappable header. Its round badge is tinted with the theme color at
        // alpha 60 and shows the first character of title, or "#" when title is empty: "Queen"
        // gives "Q".
        if (showArtists) {
            final View headerView = getActivity().getLayoutInflater().inflate(R.layout.artist_more_info_header, null);
            TextView heading = (TextView) headerView.findViewById(R.id.textView);
            View round = headerView.findViewById(R.id.round);
            round.getBackground().setColorFilter(Lounge.themeManager.baseColor, PorterDuff.Mode.MULTIPLY);
            round.getBackground().setAlpha(60);
            TextView artistName = (TextView) headerView.findViewById(R.id.title);
            if (title.length() > 0)
                artistName.setText(title.substring(0, 1));
            else
                artistName.setText("#");
            heading.setText(title);
            // A non-selectable header shifts list positions by one, which is why the listeners
            // subtract getHeaderViewsCount() before reading the adapter.
            listView.addHeaderView(headerView, null, false);
            actionBar.setTitle(getActivity().getResources().getString(R.string.artist));
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 33);
                    intent.putExtra("name", title);
                    getActivity().startActivity(intent);
                    // Finishing makes the newly started screen replace this one rather than stack
                    // above it.
                    getActivity().finish();
                }
            });
        } else if (showGenres) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(getString(R.string.genre));
        } else if (showPlaylists) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(getString(R.string.playlist));
        }

        // Reopens the album picker if it was open when the previous view was destroyed.
        if (albumDialogShown) {
            showAlbumPicker();
        }

        // In pick mode a tap ends the activity with the tapped track in the "audio" extra, and no
        // long-press menu is set.
        if (pickMode) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Audio audio = adapter.getItem(position - listView.getHeaderViewsCount());
                    Intent intent = new Intent();
                    intent.putExtra("audio", (Parcelable) audio);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
        } else {
            // A normal tap opens the player screen and then starts the queue. The index is the
            // first adapter position whose a equals the tapped item's a: with one header, a tap on
            // position 4 reads item 3, and the loop returns 3 unless an earlier item has the same
            // a.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 27);
                    startActivity(intent);
                    int index = 0;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).a == adapter.getItem(position - listView.getHeaderViewsCount()).a) {
                            index = i;
                            break;
                        }
                    }
                    Utils.playQueue(adapter.allAudios, index);
                }
            });

            // The own page gets eight actions and other pages get five. Items 0 to 3 are the same
            // in both menus, item 4 means add to playlist on the own page but add to queue
            // elsewhere, and items 5 to 7 exist only in the longer menu.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        final Audio audio = adapter.getItem((position - listView
                                .getHeaderViewsCount()));
                        AudioDatabase audioDatabase = new AudioDatabase(
                                getActivity());
                        // This lookup decides both the label and the action of item 3, so the menu
                        // always offers the opposite of the track's current cache state.
                        final boolean hasAudio = audioDatabase.hasAudio(
                                audio.a, audio.b);
                        String[] menuItems;
                        if (userId == AccountCache.userId) {
                            menuItems = new String[]{
                                    getString(R.string.performer_info),
                                    getString(R.string.goToSearch),
                                    getString(R.string.similar_tracks),
                                    getString(hasAudio ? R.string.remove_from_cache : R.string.cache_it),
                                    getString(R.string.add_to_playlist),
                                    getString(R.string.edit),
                                    getString(R.string.delete),
                                    getString(R.string.add_to_queue)};
                        } else {
                            menuItems = new String[]{
                                    getString(R.string.performer_info),
                                    getString(R.string.goToSearch),
                                    getString(R.string.similar_tracks),
                                    getString(hasAudio ? R.string.remove_from_cache : R.string.cache_it),
                                    getString(R.string.add_to_queue)};
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());
                        builder.setItems(menuItems,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        final int which) {
                                        if (audio != null) {
                                            Intent intent;
                                            switch (which) {
                                                case 0:
                                                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                                                    intent.putExtra("fragment", 33);
                                                    intent.putExtra("name", audio.c);
                                                    getActivity().startActivity(intent);
                                                    break;
                                                case 1:
                                                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                                                    intent.putExtra("fragment", 10);
                                                    intent.putExtra("query", audio.c);
                                                    intent.putExtra("tabCode", 3);
                                                    getActivity().startActivity(intent);
                                                    break;
                                                case 2:
                                                    if (!Utils.isTablet())
                                                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                                                    else
                                                        intent = new Intent(getActivity(), FloatingActivity.class);
                                                    intent.putExtra("fragment", 39);
                                                    intent.putExtra("new", true);
                                                    // The target extra joins b and a with an underscore,
                                                    // b first.
                                                    intent.putExtra("target", String.valueOf(audio.b) + "_" + String.valueOf(audio.a));
                                                    intent.putExtra("title", audio.c + " - " + audio.d);
                                                    getActivity().startActivity(intent);
                                                    break;
                                                case 3:
                                                    // Item 3 either starts caching the track, or removes
                                                    // it from the cache and, only when removal succeeds,
                                                    // clears r and redraws the rows.
                                                    if (!hasAudio) {
                                                        offlineCache
                                                                .uploadAudio(audio);
                                                    } else {
                                                        if (offlineCache.removeAudio(audio)) {
                                                            audio.r = false;
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                    break;
                                                case 4:
                                                    // Repeats the menu-building condition so item 4's
                                                    // action matches the label the user saw.
                                                    if (userId == AccountCache.userId) {
                                                        pendingAudio = audio;
                                                        // Albums are fetched first; LoadAlbumsTask opens the
                                                        // picker when it finishes, and the picker then acts
                                                        // on pendingAudio.
                                                        new LoadAlbumsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                                                    } else {
                                                        Utils.enqueueAudio(audio);
                                                    }
                                                    break;
                                                case 5:
                                                    audioEditor = new AudioEditor(getActivity(), audio);
                                                    audioEditor.edit();
                                                    break;
                                                case 6:
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.areYouSure));
                                                    builder.setTitle(getString(R.string.delete));
                                                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The row is removed from the adapter at once
                                                            // without waiting for the request; if the request
                                                            // fails, the row stays gone and the failure is only
                                                            // logged.
                                                            new DeleteAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio);
                                                            adapter.remove(audio);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });

                                                    AlertDialog ad = builder.create();
                                                    ad.show();
                                                    break;
                                                case 7:
                                                    Utils.enqueueAudio(audio);
                                                    break;
                                            }
                                        }
                                    }
                                });
                        builder.setTitle(audio.c + " - " + audio.d);
                        builder.show();
                    } catch (Exception e) {
                        Utils.logError("Error: " + e.getMessage());
                        return false;
                    }
                    // Returning true consumes the long-press so it does not also fire the tap
                    // listener.
                    return true;
                }
            });
        }

        // Embedded layout. Side padding is the multiplier times one third of the action bar height
        // plus 8dp, and top padding is action bar plus tab strip plus 8dp. With a 168px action
        // bar, multiplier 2 and 8dp as 24px, the side padding is 2 * 56 + 24 = 136px.
        if (!createMode) {
            int side = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3) + Utils.dpToPx(8);
            int padding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + (createMode ? 0 : getResources().getDimensionPixelSize(R.dimen.tabstrip_size)) + Utils.dpToPx(8);
            int progressViewTop = Utils.dpToPx(22);
            if (!Utils.isTablet()) {
                // On phones the refresh spinner travels from 0 to just below the top padding; on
                // tablets it is scaled and starts 40dp above that end point.
                refreshLayout.setProgressViewOffset(false, 0, padding + progressViewTop);
            } else {
                refreshLayout.setProgressViewOffset(true, padding + progressViewTop - Utils.dpToPx(40), padding + progressViewTop);
            }
            listView.setPadding(side, padding, side, 0);
            // With clipToPadding off, rows scroll through the padded area under the bars instead
            // of being cut off at it.
            listView.setClipToPadding(false);
            listView.setDrawSelectorOnTop(true);
            final ViewGroup root = (ViewGroup) v.findViewById(R.id.ptr_layout);
            root.setBackgroundColor(Color.TRANSPARENT);
            ((MusicMainFragment) getParentFragment()).scrollHeader.attachListView(listView, refreshLayout, true, padding, 0, null, ((MusicMainFragment) getParentFragment()).fab);
            // When the cached flag is set and the parent shows the own profile, cached audios are
            // shown only if none are shown yet and the cache is non-empty; otherwise the parent's
            // list is shown when it is not null.
            if (AccountCache.videosFlag && ((MusicMainFragment) getParentFragment()).isOwnProfile) {
                if (adapter == null && AccountCache.audios.size() > 0) {
                    showAudios(AccountCache.audios);
                }
            } else {
                if (((MusicMainFragment) getParentFragment()).audios != null) {
                    showAudios(((MusicMainFragment) getParentFragment()).audios);
                }
            }
        } else {
            // Standalone layout: the same formulas without the tab strip and without the extra 8dp
            // on either value.
            int side = getResources().getInteger(R.integer.side_card_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            int padding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + (createMode ? 0 : getResources().getDimensionPixelSize(R.dimen.tabstrip_size));
            int progressViewTop = Utils.dpToPx(22);
            if (!Utils.isTablet()) {
                refreshLayout.setProgressViewOffset(false, 0, padding + progressViewTop);
            } else {
                refreshLayout.setProgressViewOffset(true, padding + progressViewTop - Utils.dpToPx(40), padding + progressViewTop);
            }
            listView.setPadding(side, padding, side, 0);
            listView.setClipToPadding(false);
            ((AwesomeActivity) getActivity()).setBusy(true);
            // Tracks passed as arguments are shown at once, unless an adapter already exists; with
            // no list they are fetched in the background.
            if (audios != null) {
                if (adapter == null)
                    showAudios(audios);
            } else {
                new LoadAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }

        // Leaves the empty text visible while no adapter exists, until showAudios replaces it.
        updateEmptyView();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.upload:
                if (!createMode) {
                    ((MusicMainFragment) getParentFragment()).openGalleryPicker();
                }
                break;
            case R.id.similar:
                if (!Utils.isTablet())
                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                else
                    intent = new Intent(getActivity(), FloatingActivity.class);
                intent.putExtra("fragment", 39);
                intent.putExtra("new", true);
                intent.putExtra("targetUID", userId);
                getActivity().startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches tracks for the cached account id into the shared audios field. The progress bar is
     * visible during the call and hidden afterwards whether or not it worked.
     */
    class LoadAudiosTask extends AsyncTask<Void, Void, Void> {
        boolean succeeded = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on a worker thread; the result is read only in onPostExecute, which runs on
                // the UI thread after this returns.
                audios = apiClient.a(Long.valueOf(AccountCache.userId), null, false, 700, 0, null);
            } catch (Exception e) {
                succeeded = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (succeeded) {
                    // On failure the list stays unchanged and only a log line is written.
                    showAudios(audios);
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }
    }

    /**
     * Sends the delete request for a track that the long-press handler has already removed from
     * the adapter; only success is shown, as a toast.
     */
    class DeleteAudioTask extends AsyncTask<Object, Void, Void> {
        boolean succeeded = true;
        Audio audio;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // The track is stored in a field so onPostExecute can name it in the toast.
            audio = (Audio) params[0];
            try {
                apiClient.c(Long.valueOf(audio.a), Long.valueOf(audio.b));
            } catch (Exception e) {
                succeeded = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (succeeded) {
                    String message = String.format(getString(R.string.audio_removed), audio.c + " - " + audio.d);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

    }

    /**
     * Shows a blocking wait dialog, fetches albums for the cached account id into the shared
     * field, and opens the picker only on success; after a failure albums keeps its earlier value.
     */
    class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {
        boolean succeeded = true;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(0);
            progressDialog.setMessage(getString(R.string.plasewait));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                albums = apiClient.a(Long.valueOf(AccountCache.userId), Integer.valueOf(0), Integer.valueOf(100));
            } catch (Exception e) {
                succeeded = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The dialog is closed before the picker is opened, whether or not the fetch
                // worked.
                progressDialog.cancel();
                if (succeeded) {
                    showAlbumPicker();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

    }

    /**
     * Moves the pending track into the album passed as the first parameter and confirms with a
     * toast naming the track and the album.
     */
    class MoveToAlbumTask extends AsyncTask<Object, Void, Void> {
        boolean succeeded = true;
        AudioAlbum album;
        Audio audio;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pendingAudio is copied on the UI thread before the background step starts, so a
            // later long-press that changes pendingAudio does not affect this task.
            audio = pendingAudio;
        }

        @Override
        protected Void doInBackground(Object... params) {
            album = (AudioAlbum) params[0];
            try {
                apiClient.b(Long.valueOf(audio.a), null, Long.valueOf(album.a));
            } catch (Exception e) {
                succeeded = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (succeeded) {
                    String message = String.format(getString(R.string.moved_to_album), audio.c + " - " + audio.d, album.c);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

    }

    /**
     * Creates a playlist from the typed title and then moves the track into it, using the id
     * returned by the first call. Success requires the second call to return exactly "1"; any
     * exception counts as failure.
     */
    class CreatePlaylistTask extends AsyncTask<Object, Void, Void> {
        boolean succeeded = true;
        String playlistTitle;
        Audio audio;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(0);
            progressDialog.setMessage(getString(R.string.plasewait));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            audio = (Audio) params[0];
            playlistTitle = (String) params[1];
            try {
                long ret = apiClient.a(playlistTitle, (Long) null);
                // This step depends on ret from the previous call, so the two calls must keep this
                // order.
                String status = apiClient.b(Long.valueOf(audio.a), null, Long.valueOf(ret));
                succeeded = status.equals("1");
            } catch (Exception e) {
                succeeded = false;
                Utils.logError("Can't get audios. " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.cancel();
                if (succeeded) {
                    // Reuses the moved-to-album message with the new playlist title in place of an
                    // album name.
                    String message = String.format(getString(R.string.moved_to_album), audio.c + " - " + audio.d, playlistTitle);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utils.logError("Can't set audios. " + e.getMessage());
            }
        }

    }

    /**
     * Pull-to-refresh is disabled for every standalone or special mode. When embedded, a pull asks
     * the parent to reload, and a one-shot layout listener marks the parent's audios as loaded and
     * triggers its pending load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (showArtists || showPlaylists || pickMode || showGenres || createMode) {
            refreshLayout.setEnabled(false);
        } else if (!createMode) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((MusicMainFragment) getParentFragment()).loadMusic();
                }
            });
            refreshLayout.setColorSchemeResources(
                    AppConfig.spinnerColors
            );
            refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ((MusicMainFragment) getParentFragment()).audiosLoaded = true;
                    ((MusicMainFragment) getParentFragment()).loadIfNeeded();
                    // Removing the listener inside its own callback makes the parent notification
                    // happen only on the first layout pass.
                    refreshLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

}
