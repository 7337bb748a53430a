/*
 * Shows the locally cached music in a three-tab pager of tracks, artists and albums. Each tab is a
 * nested fragment that reads SQLite rows on a background thread and hands the finished adapter to
 * a main-thread Handler for display. The parent fragment builds the tab strip, the floating
 * shuffle button, the toolbar spinner and a TabScrollHelper that each tab registers its list with.
 * Because of that, scrollController and floatingButton must exist before any tab's onCreateView
 * runs. Pull-to-refresh in any tab calls refreshAllTabs, which reloads all three tabs; the album
 * sync dialog starts UploaderService.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.views.FloatingActionButton;
import com.quavoto.views.RoundedButton;
import com.perm.kate.api.Audio;
import com.perm.kate.api.a_2;
import com.perm.kate.api.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class GroupsFragment2 extends Fragment
{

    /**
     * Created in onCreate only when AccountCache.token is non-null, so it stays null when there is
     * no token.
     */
    public a_2 vkApi;
    ActionBar actionBar;
    Animation fadeOutAnimation, fadeInAnimation;
    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    /**
     * These three tab references are assigned in onCreateView from tabsAdapter, in pager order;
     * refreshAllTabs and the floating button dereference them.
     */
    TracksFragment tracksFragment;
    AlbumsFragment albumsFragment;
    ArtistsFragment artistsFragment;
    Context context;
    FloatingActionButton floatingButton;
    TabsAdapter tabsAdapter;
    Toolbar toolbar;
    /**
     * Created in onCreateView before the pager gets its adapter, because every tab's onCreateView
     * reads it through getParentFragment() to register its list.
     */
    protected TabScrollHelper scrollController;
    MusicCacheManager mediaCache;
    /**
     * Starts true so the first onItemSelected callback, which the spinner fires after setAdapter
     * and setSelection(1), is swallowed instead of navigating away from this screen.
     */
    boolean skipNextSelection=true;
    /**
     * Kept from onCreateOptionsMenu; it is null until the options menu has been created.
     */
    MenuItem syncMenuItem;

    /**
     * Grid tab that lists album rows from the album cache database and reloads itself whenever a
     * matching broadcast reports ready.
     */
    public static class AlbumsFragment extends android.support.v4.app.Fragment
    {

        GridView list;
        AlbumListAdapter2 adapter;
        MusicCacheManager mediaCache;
        SwipeRefreshLayout swipeLayout;
        LinearLayout noteLayout;
        TextView noteText;
        RoundedButton noteButton;
        BroadcastReceiver readyReceiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The receiver reloads only when the intent carries a true "ready" extra; a missing
            // extra defaults to false and is ignored.
            readyReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if(i.getBooleanExtra("ready",false))
                        loadAlbums();
                }
            };
            // Only broadcasts whose action equals this string reach the receiver, so the sender
            // must use exactly the same action.
            IntentFilter filter=new IntentFilter("BLABLABLA");
            // Registered on the host activity in onCreate and removed in onDestroy, so each
            // registration has exactly one matching unregister for the life of this fragment.
            getActivity().registerReceiver(readyReceiver,filter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Uses getActivity() again, which is the same activity the receiver was registered on
            // in onCreate.
            getActivity().unregisterReceiver(readyReceiver);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.grid_view_page, null);
            swipeLayout=(SwipeRefreshLayout)root.findViewById(R.id.swipe_container);
            // A swipe reloads all three tabs, not just this one, through the parent fragment.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((GroupsFragment2)getParentFragment()).refreshAllTabs();
                }
            });
            swipeLayout.setColorSchemeResources(AppConfig.spinnerColors);
            noteLayout=(LinearLayout) root.findViewById(R.id.note_layout);
            noteText=(TextView)root.findViewById(R.id.text);
            noteButton=(RoundedButton)root.findViewById(R.id.button);
            noteText.setText(getString(R.string.no_albums_found));
            noteButton.setText(getString(R.string.refresh));
            // The empty-state button does not reload the grid directly; it opens the parent's sync
            // confirmation, and a later ready broadcast triggers the reload.
            noteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GroupsFragment2)getParentFragment()).confirmAlbumsSync();
                }
            });
            list=(GridView)root.findViewById(R.id.lvContacts);
            // With the adaptive layout, the column count comes from a resource, so it can differ
            // per screen configuration.
            if(Lounge.adaptiveLayout){
                list.setNumColumns(getActivity().getResources().getInteger(R.integer.groups_col_num_material));
            }


            int extra= Utils.dpToPx(4);
            // The top padding leaves room for the toolbar and tab strip that sit over the grid;
            // with a 56 px action bar, a 48 px tab strip, and dpToPx(4) and dpToPx(6) giving 4 and
            // 6, it is 4+56+48+6 = 114 px.
            int scrollTopPadding=  extra+ // padding in grid
                    getResources().getDimensionPixelSize(R.dimen.actionbar_size) + // size of actionbar
                    getResources().getDimensionPixelSize(R.dimen.tabstrip_size)+ //size of tab strip
                    Utils.dpToPx(6);// extra

            int progressOffset= Utils.dpToPx(22);
            // On phones the spinner travels from 0 down to padding plus offset, for example 114+22
            // = 136 px; on tablets it is scaled and starts 40dp above the padding, so 114-40 = 74
            // px to 136 px.
            if(!Utils.isTablet())
                swipeLayout.setProgressViewOffset(false,0,scrollTopPadding+progressOffset);
            else
                swipeLayout.setProgressViewOffset(true,scrollTopPadding-Utils.dpToPx(40),scrollTopPadding+progressOffset);
            // Top padding with clipToPadding off lets the grid start below the header yet scroll
            // underneath it.
            list.setPadding(extra,scrollTopPadding, extra, extra);
            list.setClipToPadding(false);
            ((GroupsFragment2)getParentFragment()).scrollController.attachListView(list,swipeLayout,true,scrollTopPadding,2,null,((GroupsFragment2)getParentFragment()).floatingButton);
            // Used by the long-press "remove from cache" option.
            mediaCache=new MusicCacheManager(getActivity());

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter is null until the first background load finishes, so taps before
                    // then do nothing.
                    if(adapter!=null){
                        Album album=adapter.getItem(position);
                        Intent intent;
                        // On tablets the album opens in FloatingActivity, on phones in
                        // MainFragmentActivity; both get the same extras.
                        if(Utils.isTablet())
                            intent = new Intent(getActivity(), FloatingActivity.class);
                        else
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 35);
                        intent.putExtra("album", album);
                        intent.putExtra("mode", ArtistTracksFragment.MODE_ALBUM);
                        getActivity().startActivity(intent);
                    }
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
                    // The order of the four option strings defines the meaning of which in the
                    // switch below: 0 opens the performer screen, 1 the search, 2 removes the
                    // album from the cache and 3 queues it.
                    Album album=adapter.getItem(position);
                    String[] items=new String[]{getString(R.string.performer_info),getString(R.string.goToSearch),getString(R.string.remove_from_cache),getString(R.string.add_to_queue)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(album!=null){
                                switch (which){
                                    case 0:{
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment",33);
                                        intent.putExtra("name", album.artist.name);
                                        getActivity().startActivity(intent);
                                    }break;
                                    case 1:{
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment",10);
                                        intent.putExtra("query", album.artist.name);
                                        intent.putExtra("tabCode",3);
                                        getActivity().startActivity(intent);
                                    }break;
                                    case 2:{
                                        // The grid entry is removed only when the cache manager
                                        // reports that the removal succeeded.
                                        boolean done=mediaCache.removeAlbum(album);
                                        if(done)
                                            adapter.remove(album);
                                    }break;
                                    case 3:{
                                        Utils.playAlbum(album,true);
                                    }break;
                                }
                            }
                        }
                    });
                    // The dialog title joins the artist name and album title with " - ".
                    builder.setTitle(album.artist.name+" - "+album.title);
                    builder.show();
                    return true;
                }
            });

            loadAlbums();
            return root;
        }

        /**
         * The Handler is bound to the calling thread's Looper, so this must run on a thread with
         * one; onCreateView, refresh callbacks and the receiver all call it on the main thread.
         */
        public void loadAlbums(){
            final Handler h=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Runs on the main thread after the worker posts: it swaps in the new adapter,
                    // shows the note when the list is empty and stops the refresh spinner.
                    list.setAdapter(adapter);
                    noteLayout.setVisibility(adapter.getCount()==0?View.VISIBLE:View.GONE);
                    swipeLayout.setRefreshing(false);
                }
            };

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker replaces the adapter field before sending the message, so the
                    // handler always reads the adapter built by this load.
                    adapter=new AlbumListAdapter2(getActivity(),readAlbums(),true);
                    h.sendEmptyMessage(0);
                }
            })).start();
        }

        /**
         * Builds one Album per row of the "albums" table and copies the single image column into
         * both image sizes. The result is sorted case-insensitively by artist name; if opening or
         * querying fails, the error is logged and the rows collected so far are returned.
         */
        public ArrayList<Album> readAlbums(){
            ArrayList<Album> albums=new ArrayList<Album>();
            try{
                AlbumCacheDbHelper dbHelper = new AlbumCacheDbHelper(getActivity());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The helper's table setup runs on this connection before the query.
                dbHelper.initTables(db);
                Cursor getAllQuery = db.query("albums", null, null, null, null, null, null);
                // On an empty table moveToFirst is false, the loop is skipped and an empty list
                // comes back after the sort.
                if( getAllQuery.moveToFirst() ) {
                    // Column indices are looked up once and reused for every row.
                    int nameColumn = getAllQuery.getColumnIndex("name");
                    int imageUrlColumn = getAllQuery.getColumnIndex("image");
                    int artistNameColumn= getAllQuery.getColumnIndex("artist");
                    do {
                        // A row that fails to convert is dropped and the loop moves on to the next
                        // row.
                        try{
                            Album album=new Album();
                            Artist artist=new Artist();
                            album.title = getAllQuery.getString(nameColumn);
                            album.imageExtraLarge = getAllQuery.getString(imageUrlColumn);
                            album.imageLarge = getAllQuery.getString(imageUrlColumn);
                            artist.name = getAllQuery.getString(artistNameColumn);
                            album.artist = artist;
                            albums.add(album);
                        }
                        catch(Exception e){}
                    } while(getAllQuery.moveToNext());
                }
                getAllQuery.close();
                dbHelper.close();

                // Sorting ignores case, so artists "abba", "Beatles" and "adele" come out as abba,
                // adele, Beatles.
                Collections.sort(albums, new Comparator<Album>() {
                    @Override
                    public int compare(Album lhs, Album rhs) {
                        return lhs.artist.name.compareToIgnoreCase(rhs.artist.name);
                    }
                });
            }
            catch(Exception e){
                Utils.logError("Read albums: Cant open SQLite DB");
            }

            return albums;
        }

    }

    /**
     * List tab of artists; it has no table of its own and derives its rows from the cached tracks
     * each time it loads.
     */
    public static class ArtistsFragment extends Fragment
    {
        ListView list;
        ArtistAdapter2 adapter;
        TextView emptyText;
        SwipeRefreshLayout swipeLayout;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.vk_friends_page, null);
            list=(ListView)root.findViewById(R.id.lvContacts);
            emptyText=(TextView)root.findViewById(R.id.textView);
            emptyText.setText(getString(R.string.empty_list));
            swipeLayout=(SwipeRefreshLayout)root.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((GroupsFragment2)getParentFragment()).refreshAllTabs();
                }
            });
            swipeLayout.setColorSchemeResources(AppConfig.spinnerColors);

            // Side padding is the multiplier times a third of the action bar size, plus 8dp; with
            // a multiplier of 2, a 56 px bar and dpToPx(8) giving 8, it is 2*(56/3)+8 = 2*18+8 =
            // 44 px, since the division is on ints.
            int horPadding= getResources().getInteger(R.integer.side_card_padding_multiplier)*(getResources().getDimensionPixelSize(R.dimen.actionbar_size)/3)+ Utils.dpToPx(8);

            // Unlike the album grid there is no 4dp grid padding; with 56 and 48 px bars and
            // dpToPx(8) giving 8, the top padding is 56+48+8 = 112 px.
            int scrollTopPadding=  getResources().getDimensionPixelSize(R.dimen.actionbar_size) + // size of actionbar
                                getResources().getDimensionPixelSize(R.dimen.tabstrip_size)+ //size of tab strip
                                Utils.dpToPx(8);

            int progressOffset= Utils.dpToPx(22);

            if(!Utils.isTablet())
                swipeLayout.setProgressViewOffset(false,0,scrollTopPadding+progressOffset);
            else
                swipeLayout.setProgressViewOffset(true,scrollTopPadding-Utils.dpToPx(40),scrollTopPadding+progressOffset);

            // Bottom padding is zero, so the last row sits at the list's bottom edge.
            list.setPadding(horPadding, scrollTopPadding, horPadding, 0);
            list.setClipToPadding(false);
            list.setDrawSelectorOnTop(true);

            ((GroupsFragment2)getParentFragment()).scrollController.attachListView(list,swipeLayout,true,scrollTopPadding,1, null,((GroupsFragment2)getParentFragment()).floatingButton);

            list.setDrawSelectorOnTop(true);

            ((ViewGroup)root.findViewById(R.id.ptr_layout)).setBackgroundColor(0x0);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored until the background load has produced an adapter.
                    if(adapter!=null){
                        c artist=adapter.getItem(position);
                        Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                        intent.putExtra("fragment",44);
                        intent.putExtra("artist",artist.a);
                        startActivity(intent);
                    }
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
                    // Returning true consumes the long press, so no click follows and no menu is
                    // shown.
                    return true;
                }
            });
            loadArtists();
            return root;
        }

        /**
         * Same pattern as the album tab: the worker builds the adapter and the main-thread handler
         * installs it. The try only wraps the setup of the handler and thread, not the work done
         * on the worker.
         */
        public void loadArtists(){
            try{
                final Handler h=new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        list.setAdapter(adapter);
                        emptyText.setVisibility(adapter.getCount()==0?View.VISIBLE:View.GONE);
                        swipeLayout.setRefreshing(false);
                    }
                };

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads every cached track through TracksFragment.readTracks and passes
                        // the list to MusicMainFragment.groupAudiosByArtist, whose result becomes
                        // the list.
                        ArrayList<c> artists= MusicMainFragment.groupAudiosByArtist(TracksFragment.readTracks(getActivity()));
                        adapter=new ArtistAdapter2(getActivity(),artists);
                        adapter.setShadowed(true);
                        h.sendEmptyMessage(0);
                    }
                })).start();

            }
            catch(Exception e){}
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * List tab of every cached track; its readTracks is static and also feeds the artists tab.
     */
    public static class TracksFragment extends Fragment
    {
        ListView list;
        AudioAdapter adapter;
        TextView emptyText;
        SwipeRefreshLayout swipeLayout;
        MusicCacheManager mediaCache;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.vk_friends_page, null);
            list=(ListView)root.findViewById(R.id.lvContacts);
            emptyText=(TextView)root.findViewById(R.id.textView);
            emptyText.setText(getString(R.string.empty_list));
            swipeLayout=(SwipeRefreshLayout)root.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((GroupsFragment2)getParentFragment()).refreshAllTabs();
                }
            });
            swipeLayout.setColorSchemeResources(AppConfig.spinnerColors);

            // The same side-padding formula as the artists tab keeps both lists aligned; with a
            // multiplier of 2 and a 56 px bar it gives 44 px.
            int horizontalPadding= getResources().getInteger(R.integer.side_card_padding_multiplier)*(getResources().getDimensionPixelSize(R.dimen.actionbar_size)/3)+ Utils.dpToPx(8);

            int scrollTopPadding=  getResources().getDimensionPixelSize(R.dimen.actionbar_size) + // size of actionbar
                    getResources().getDimensionPixelSize(R.dimen.tabstrip_size)+ //size of tab strip
                    Utils.dpToPx(8);

            int progressOffset= Utils.dpToPx(22);

            if(!Utils.isTablet())
                swipeLayout.setProgressViewOffset(false,0,scrollTopPadding+progressOffset);
            else
                swipeLayout.setProgressViewOffset(true,scrollTopPadding-Utils.dpToPx(40),scrollTopPadding+progressOffset);

            list.setPadding(horizontalPadding,scrollTopPadding, horizontalPadding, 0);
            list.setClipToPadding(false);
            list.setDrawSelectorOnTop(true);

            ((GroupsFragment2)getParentFragment()).scrollController.attachListView(list, swipeLayout, true, scrollTopPadding, 0, null, ((GroupsFragment2) getParentFragment()).floatingButton);

            ((ViewGroup)root.findViewById(R.id.ptr_layout)).setBackgroundColor(0x0);
            // Used by the long-press "remove from cache" option.
            mediaCache=new MusicCacheManager(getActivity());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(adapter!=null){
                        // The ListView position counts header views, so the header count is
                        // subtracted to index into adapter.audios; with one header, tapping
                        // position 3 plays from index 2.
                        Utils.playQueue(adapter.audios,position-list.getHeaderViewsCount());
                        Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 27);
                        startActivity(intent);
                    }
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
                    // The five option strings map in order to cases 0 to 4 of the switch below.
                    final Audio audio=adapter.getItem(position);
                    String[] items=new String[]{getString(R.string.performer_info),getString(R.string.goToSearch),getString(R.string.similar_tracks),getString(R.string.remove_from_cache),getString(R.string.add_to_queue)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(audio!=null){
                                switch (which){
                                    case 0:{
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment",33);
                                        intent.putExtra("name", audio.c);
                                        getActivity().startActivity(intent);
                                    }break;
                                    case 1:{
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment",10);
                                        intent.putExtra("query", audio.c);
                                        intent.putExtra("tabCode",3);
                                        getActivity().startActivity(intent);
                                    }break;
                                    case 2:{
                                        Intent intent;
                                        if(!Utils.isTablet())
                                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        else
                                            intent = new Intent(getActivity(), FloatingActivity.class);
                                        intent.putExtra("fragment",39);
                                        intent.putExtra("new", true);
                                        // The target joins the values readTracks stored from the
                                        // owner_id and id columns with an underscore; b=5 and a=7
                                        // give "5_7".
                                        intent.putExtra("target",String.valueOf(audio.b)+"_"+String.valueOf(audio.a));
                                        intent.putExtra("title",audio.c+" - "+audio.d);
                                        getActivity().startActivity(intent);
                                    }break;
                                    case 3:{
                                        // The row is removed and the list redrawn only when the
                                        // cache manager reports success.
                                        boolean done=mediaCache.removeAudio(audio);
                                        if(done){
                                            adapter.remove(audio);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }break;
                                    case 4:{
                                        Utils.enqueueAudio(audio);
                                    }break;
                                }
                            }
                        }
                    });
                    builder.setTitle(audio.c+" - "+ audio.d);
                    builder.show();
                    return true;
                }
            });

            reloadTracks();
            return root;
        }

        /**
         * Static so that other tabs can reuse it without an instance. It maps each row of the
         * "music" table onto an Audio by column name and marks every one with r set to true. A
         * failing row is skipped; a database failure prints its stack trace and returns the tracks
         * gathered so far.
         */
        public static ArrayList<Audio> readTracks(Context context){
            ArrayList<Audio> tracks=new ArrayList<Audio>();
            try{
                AudioDatabase dbHelper = new AudioDatabase(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                dbHelper.createTable(db);
                Cursor mediaCursor = db.query("music", null, null, null, null, null, null);
                // An empty table skips the loop and yields an empty list.
                if( mediaCursor.moveToFirst() ) {
                    int idColumn = mediaCursor.getColumnIndex("id");
                    int owner_idColumn = mediaCursor.getColumnIndex("owner_id");
                    int artistColumn = mediaCursor.getColumnIndex("artist");
                    int titleColumn = mediaCursor.getColumnIndex("title");
                    int durationColumn = mediaCursor.getColumnIndex("duration");
                    int urlColumn = mediaCursor.getColumnIndex("url");
                    int lyricsIdColumn = mediaCursor.getColumnIndex("lyrics_id");
                    int album_idColumn = mediaCursor.getColumnIndex("album_id");
                    int genre_idColumn = mediaCursor.getColumnIndex("genre_id");
                    int image_urlColumn = mediaCursor.getColumnIndex("image_url");
                    int small_image_urlColumn = mediaCursor.getColumnIndex("small_image_url");
                    int pathColumn = mediaCursor.getColumnIndex("path");
                    do {
                        try{
                            Audio audio=new Audio();
                            audio.a = mediaCursor.getLong(idColumn);
                            audio.b = mediaCursor.getLong(owner_idColumn);

                            audio.c = mediaCursor.getString(artistColumn);
                            audio.d = mediaCursor.getString(titleColumn);
                            audio.e = mediaCursor.getInt(durationColumn);
                            audio.f = mediaCursor.getString(urlColumn);
                            audio.g = mediaCursor.getLong(lyricsIdColumn);
                            audio.h = mediaCursor.getLong(album_idColumn);
                            audio.i = mediaCursor.getInt(genre_idColumn);
                            audio.k = mediaCursor.getString(image_urlColumn);
                            audio.l = mediaCursor.getString(small_image_urlColumn);
                            audio.n = mediaCursor.getString(pathColumn);
                            audio.r=true;
                            tracks.add(audio);
                        } catch(Exception e){}
                    } while(mediaCursor.moveToNext());
                }
                mediaCursor.close();
                dbHelper.close();
            }
            catch(Exception e){e.printStackTrace();}
            return tracks;
        }

        /**
         * Same worker and handler pattern as the other tabs; the new adapter replaces the old one
         * only when the handler runs on the main thread.
         */
        public void reloadTracks(){
            try{
                final Handler h=new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        list.setAdapter(adapter);
                        emptyText.setVisibility(adapter.getCount()==0?View.VISIBLE:View.GONE);
                        swipeLayout.setRefreshing(false);
                    }
                };
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Audio> tracks=readTracks(getActivity());
                        // Reverses the order the rows came back in, so rows A, B, C are shown as
                        // C, B, A.
                        Collections.reverse(tracks);
                        adapter=new AudioAdapter(getActivity(),tracks,false);
                        adapter.setShadowedBackground(true);
                        h.sendEmptyMessage(0);
                    }
                })).start();
            }
            catch(Exception e){}
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }


    /**
     * Needs onCreateView to have set all three tab references. Each reload runs on its own thread,
     * so the tabs may finish in any order.
     */
    public void refreshAllTabs(){
        tracksFragment.reloadTracks();
        albumsFragment.loadAlbums();
        artistsFragment.loadArtists();
    }

    /**
     * Confirming starts UploaderService with the "task" extra set to 9; cancelling only closes the
     * dialog.
     */
    public void confirmAlbumsSync(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.refresh_albums_cache));
        builder.setMessage(getString(R.string.albums_syncing_warning));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent serviceIntent=new Intent(getActivity(),UploaderService.class);
                serviceIntent.putExtra("task",9);
                getActivity().startService(serviceIntent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the host to rebuild its options menu so this fragment's menu items can be added.
        getActivity().invalidateOptionsMenu();
        mediaCache=new MusicCacheManager(getActivity());
        // Without a token vkApi is left unset.
        if(AccountCache.token!=null)
        {
            vkApi= new a_2(AccountCache.token, AppConfig.appId);
        }
        // The static value is set and also written to default preferences under "audios_mode";
        // commit writes the preference synchronously.
        AccountCache.maxLetters= 42;

        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .edit()
                .putInt("audios_mode", AccountCache.maxLetters)
                .commit();

        getArguments();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sync item handled in onOptionsItemSelected comes from this menu resource.
        inflater.inflate(R.menu.cached_albums, menu);
        syncMenuItem=menu.findItem(R.id.sync);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // The adaptive flag picks between two layouts, which must both define the pager, tab
        // strip, top bar, tabs layout, tabs shadow and fab ids used below.
        if(Lounge.adaptiveLayout)
            root = inflater.inflate(R.layout.groups_fragment_material, null);
        else
            root = inflater.inflate(R.layout.vk_groups_fragment, null);

        context=getActivity();
        viewPager = (ViewPager)root.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip)root.findViewById(R.id.vkGroupsTabStrip);

        // The host must be an AwesomeActivity, or this cast throws; the toolbar, spinner and
        // container all come from it.
        AwesomeActivity mainActivity=(AwesomeActivity)getActivity();
        toolbar=mainActivity.getToolbar();
        mainActivity.setBusy(false);

        actionBar=mainActivity.getSupportActionBar();
        View topBarLayout=root.findViewById(R.id.top_bar);
        topBarLayout.setBackgroundColor(Lounge.themeManager.baseColor);

        int actionBarHeight=getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        View tabsLayout=root.findViewById(R.id.tabs_layout);
        View tabsShadow=root.findViewById(R.id.tabs_shadow);

        // From API 21 the tabs get a white background with zero elevation; on older versions the
        // separate shadow view is hidden instead.
        if(Build.VERSION.SDK_INT>=21)
        {
            tabsLayout.setBackgroundColor(0xffffffff);
            tabsLayout.setElevation(0f);
        }
        else
        {
            tabsShadow.setVisibility(View.GONE);
        }

        // The helper must exist before viewPager.setAdapter, since the tab fragments read it while
        // creating their views.
        scrollController=new TabScrollHelper(topBarLayout,actionBarHeight);
        scrollController.addHeader(tabsLayout,true,tabsShadow,true,true);
        scrollController.addHeader(((AwesomeActivity)getActivity()).getContainer(),false,null);
        scrollController.setScaleFactor(1.2f);

        floatingButton = (FloatingActionButton)root.findViewById(R.id.fab);
        // Works only once the tracks tab has a non-empty adapter. It copies allAudios into a new
        // list before shuffling, so the adapter's own order is left unchanged, then plays the
        // shuffled copy from index 0.
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tracksFragment.adapter!=null && tracksFragment.adapter.getCount()>0){
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 27);
                    startActivity(intent);
                    ArrayList<Audio> shuffledQueue=new ArrayList<Audio>();
                    shuffledQueue.addAll(tracksFragment.adapter.allAudios);
                    Collections.shuffle(shuffledQueue);
                    Utils.playQueue(shuffledQueue, 0);
                }
            }
        });
        floatingButton.setVisibility(View.VISIBLE);
        floatingButton.setColor(Lounge.themeManager.overlayColor);

        Utils.styleTabs(tabStrip,true);

        setHasOptionsMenu(true);

        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // The adapter is built once per fragment instance; a recreated view reuses it together
        // with its existing tab fragments.
        if(tabsAdapter==null){
            List fragments=new Vector();
            // findOrInstantiate first reuses fragments that the child manager has already
            // restored, so a restore does not duplicate tabs.
            fragments.add(findOrInstantiate(0, TracksFragment.class.getName()));
            fragments.add(findOrInstantiate(1, ArtistsFragment.class.getName()));
            fragments.add(findOrInstantiate(2, AlbumsFragment.class.getName()));
            tabsAdapter=new TabsAdapter(getChildFragmentManager(),fragments);
        }
        viewPager.setAdapter(tabsAdapter);
        // With three pages, a limit of 4 keeps each tab's view alive once it has been created, so
        // its list registration and loaded adapter survive tab switches.
        viewPager.setOffscreenPageLimit(4);
        // These casts rely on the list order above: tracks, then artists, then albums.
        tracksFragment=(TracksFragment) tabsAdapter.getItem(0);
        artistsFragment=(ArtistsFragment) tabsAdapter.getItem(1);
        albumsFragment=(AlbumsFragment) tabsAdapter.getItem(2);

        Spinner spinner=mainActivity.getSpinner();
        spinner.setVisibility(View.VISIBLE);
        actionBar.setDisplayShowTitleEnabled(false);
        String[] navigationItems=getActivity().getResources().getStringArray(R.array.music_navigation);

        spinner.setAdapter(new TypefaceSpinnerAdapter(getActivity(),navigationItems,getActivity().getResources().getString(R.string.messages)));
        // Selecting index 1 here triggers the first callback that skipNextSelection swallows.
        spinner.setSelection(1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(skipNextSelection)
                {
                    skipNextSelection=false;
                }
                else{
                    Bundle args=new Bundle();
                    int fragmentCode=0;
                    // Any position other than 0 to 3 leaves the code at 0.
                    switch (position) {
                        case 0: fragmentCode=26;break;
                        case 1: fragmentCode=42;break;
                        case 2: fragmentCode=38;break;
                        case 3: fragmentCode=37;break;
                    }
                    FragmentActivity baseActivity = getActivity();
                    // The host type decides the bundle key: MainActivity gets "fragmentCode",
                    // MainFragmentActivity gets "fragment" plus the user id, and other hosts
                    // ignore the selection.
                    if (baseActivity instanceof MainActivity) {
                        args.putInt("fragmentCode", fragmentCode);
                        ((MainActivity) getActivity()).switchFragment(args, false);
                    } else if (baseActivity instanceof MainFragmentActivity) {
                        args.putInt("fragment",fragmentCode);
                        args.putLong("user_id", AccountCache.userId);
                        ((MainFragmentActivity) getActivity()).showFragment(args);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The last selected tab is restored from the static AccountCache.eventOffset, which
        // onPageSelected keeps up to date.
        viewPager.setCurrentItem(AccountCache.eventOffset);
        tabStrip.setViewPager(viewPager);
        // The listener is set on the tab strip rather than the pager because PagerSlidingTabStrip
        // installs its own pager listener and forwards events to this one.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                AccountCache.eventOffset=position;
                // Tells the scroll helper which registered list is now active, using the same
                // indices the tabs passed to attachListView.
                scrollController.setCurrentIndex(position);
            }
        });
        return root;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * FragmentPagerAdapter tags its fragments as "android:switcher:" plus the pager id and
     * position, so this lookup finds a tab the child manager restored; for position 1 the tag ends
     * in ":1".
     */
    private Fragment findOrInstantiate(int position, String className) {
        Fragment existing = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vkGroupsViewPager + ":" + position);
        return existing != null ? existing : Fragment.instantiate(getActivity(), className);
    }

    /**
     * Serves a fixed, pre-built list of fragment instances, so getItem never creates a new
     * fragment and the same objects the parent holds references to are shown.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        private List fragments;
        public TabsAdapter(FragmentManager fm, List fragments) {
            super(fm);

            this.fragments = fragments;
        }

        /**
         * Positions 0 to 2 return the upper-cased tracks, artists and albums strings; any other
         * position returns null.
         */
        public String tabTitle(int position)
        {
            String title=null;
            switch(position){
                case 0:{ title=getActivity().getResources().getString(R.string.tracks).toUpperCase(); }break;
                case 1:{ title=getActivity().getResources().getString(R.string.artists).toUpperCase(); }break;
                case 2:{ title=getActivity().getResources().getString(R.string.albums).toUpperCase(); }break;
            }
            return title;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment)this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitle(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sync item opens the album sync confirmation; every item, including sync, is then
        // passed on to the superclass.
        switch (item.getItemId()) {
            case R.id.sync:{
                confirmAlbumsSync();
            } break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
