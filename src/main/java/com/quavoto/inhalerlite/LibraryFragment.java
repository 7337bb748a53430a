/*
 * Shows the locally cached music library for one artist as two swipeable pages, tracks and albums,
 * in a ViewPager with a sliding tab strip. The outer fragment reads the artist from its arguments
 * in onCreate, builds the two child pages once, and gives them a shared TabScrollHelper that moves
 * the top bar and tab strip as their lists scroll. Each page reads every row of a local SQLite
 * table on a worker thread, keeps only rows for the parent's artist, then posts to a Handler that
 * installs a fresh adapter and stops the refresh spinner. Pulling either page to refresh reloads
 * both pages through refreshAll. The sync menu item and the albums empty-state button both open a
 * confirmation dialog that starts UploaderService. The child pages cast getParentFragment to
 * LibraryFragment, so they only work when hosted by this fragment.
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
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.views.RoundedButton;
import com.perm.kate.api.Audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Host fragment that owns the pager, the tab strip and the scroll helper; child pages reach back
 * into it for the artist, the helper and the refresh actions.
 */
public class LibraryFragment extends Fragment {

    /**
     * Built in onCreate only when AccountCache holds a token, so it stays null otherwise.
     */
    public com.perm.kate.api.a_2 vkApi;
    /**
     * Taken from the "artist" argument, or an empty string when the bundle lacks that key; it
     * stays null when the fragment has no arguments at all. Both pages filter on it, and
     * onViewCreated shows it as the action bar title.
     */
    public String artist;

    /**
     * Built at most once per fragment instance, so a recreated view reuses the same two child
     * fragments instead of making new ones.
     */
    TabsAdapter tabsAdapter;
    ActionBar actionBar;
    ViewPager viewPager;
    Animation fadeInAnimation,fadeOutAnimation;
    PagerSlidingTabStrip tabStrip;
    AlbumsFragment albumsFragment;
    TracksFragment tracksFragment;
    MusicCacheManager cacheManager;
    Context context;
    Toolbar toolbar;
    boolean initialized =true;

    /**
     * Assigned in onCreateView before the pager gets its adapter, because each child page attaches
     * its list to it while building its own view.
     */
    protected TabScrollHelper scrollHelper;

    /**
     * Confirmation dialog whose OK button starts UploaderService with the "task" extra set to 9;
     * Cancel only dismisses. Nothing here reloads the pages; the albums page reloads only when its
     * receiver gets a broadcast whose "ready" extra is true.
     */
    public void showRefreshDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.refresh_albums_cache));
        builder.setMessage(getString(R.string.albums_syncing_warning));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), UploaderService.class);
                intent.putExtra("task", 9);
                getActivity().startService(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Called by the swipe-refresh listener of both pages, so pulling either one reloads both; each
     * reload runs on its own thread and clears only its own page's spinner when it finishes.
     */
    public void refreshAll()
    {
        tracksFragment.reloadTracks();
        albumsFragment.reloadAlbums();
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
        // Asks the activity to rebuild its options menu so that onOptionsItemSelected here can
        // receive the sync item.
        getActivity().invalidateOptionsMenu();
        cacheManager = new MusicCacheManager(getActivity());
        if (AccountCache.token!=null)
            vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);

        AccountCache.maxLetters = 42;

        // Without arguments artist keeps its null default, which makes filterByArtist return an
        // empty list and the albums page show its empty state.
        Bundle bundle = getArguments();
        if (bundle!=null) {
            artist = bundle.getString("artist", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout depends on Lounge.adaptiveLayout. A null parent means the root's XML layout
        // params are not resolved against a container; the pager attaches the view itself.
        View root = inflater.inflate(Lounge.adaptiveLayout?R.layout.groups_fragment_material:R.layout.vk_groups_fragment, null);
        context = getActivity();

        viewPager = (ViewPager)root.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip)root.findViewById(R.id.vkGroupsTabStrip);
        AwesomeActivity awesomeActivity = ((AwesomeActivity)getActivity());
        toolbar = awesomeActivity.getToolbar();
        awesomeActivity.setBusy(false);
        actionBar = awesomeActivity.getSupportActionBar();

        View v_topbar=root.findViewById(R.id.top_bar);
        int topBarHeight=getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        View v_tabsLayout=root.findViewById(R.id.tabs_layout);
        View tabsShadow= root.findViewById(R.id.tabs_shadow);
        // From API 21 on, elevation draws the tab shadow; only older versions make the separate
        // shadow view visible.
        if (Build.VERSION.SDK_INT>=21)
        {
            v_tabsLayout.setBackgroundColor(Color.WHITE);
            v_tabsLayout.setElevation(7);
        }
        else
        {
            tabsShadow.setVisibility(View.VISIBLE);
        }

        // The helper gets the top bar and its pixel height, then the tab layout with its shadow
        // and the activity's container are registered as headers for it to move while the lists
        // scroll.
        scrollHelper = new TabScrollHelper(v_topbar, topBarHeight);
        scrollHelper.addHeader(v_tabsLayout,false,tabsShadow,true,true);
        scrollHelper.addHeader(((AwesomeActivity)getActivity()).getContainer(),false,null);

        Utils.styleTabs(tabStrip,true);

        setHasOptionsMenu(true);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in);
        // On a view rebuild the existing adapter and its child fragments are kept, so the pages
        // keep their state.
        if (tabsAdapter==null)
        {
            List<Fragment> fragments = new Vector<>();
            // Order fixes the page indexes: tracks at 0, albums at 1. The casts below, getTabTitle
            // and the index each page passes to attachListView all rely on this order.
            fragments.add(Fragment.instantiate(getActivity(), TracksFragment.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), AlbumsFragment.class.getName()));
            tabsAdapter = new TabsAdapter(getChildFragmentManager(), fragments);
        }

        viewPager.setAdapter(tabsAdapter);
        // A limit of 4 is more than the two pages, so the pager keeps both pages' views alive and
        // refreshAll can update whichever page is off screen.
        viewPager.setOffscreenPageLimit(4);
        // getItem returns the stored instances, so these fields point at the same fragments the
        // pager shows.
        tracksFragment = (TracksFragment)tabsAdapter.getItem(0);
        albumsFragment = (AlbumsFragment)tabsAdapter.getItem(1);
        initialized = true;
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            // Tells the helper which page is visible; the index matches the last argument each
            // page gives attachListView (0 for tracks, 1 for albums).
            @Override
            public void onPageSelected(int i) {
                scrollHelper.setCurrentIndex(i);
            }
        });

        return root;
    }

    /**
     * Grid page of cached albums for the parent's artist. It listens for a broadcast from onCreate
     * to onDestroy and reloads when that broadcast reports ready.
     */
    public static class AlbumsFragment extends Fragment{
        SwipeRefreshLayout refreshLayout;
        GridView gridView;
        BroadcastReceiver readyReceiver;
        AlbumListAdapter2 adapter;
        LinearLayout emptyLayout;
        TextView emptyText;
        RoundedButton refreshButton;
        MusicCacheManager cacheManager;

        /**
         * Keeps albums whose artist name equals the given artist ignoring case, through
         * lower-casing both sides: "Abba" matches a stored "ABBA" but not "ABBA & Friends". A null
         * list or null artist yields an empty list, never null, and the input order is kept.
         */
        public static ArrayList<Album> filterByArtist(ArrayList<Album> albums, String artist)
        {
            ArrayList<Album> filteredAlbums=new ArrayList<>();
            if (albums!=null&&artist!=null)
            {
                for (int i=0;i<albums.size();i++)
                {
                    if (albums.get(i).artist.name.toLowerCase().equals(artist.toLowerCase()))
                        filteredAlbums.add(albums.get(i));
                }
            }
            return filteredAlbums;
        }

        /**
         * Callers run on the main thread (onCreateView, the receiver, refreshAll), so this Handler
         * is bound to the main looper. handleMessage can therefore touch the grid, the empty
         * layout and the spinner once the worker has built the adapter.
         */
        public void reloadAlbums()
        {
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    gridView.setAdapter(adapter);
                    emptyLayout.setVisibility((adapter.getCount()==0)?View.VISIBLE:View.GONE);
                    refreshLayout.setRefreshing(false);
                }
            };
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The worker thread does the database read, the filtering and the adapter
                    // construction, then assigns the field before sending the message. The Handler
                    // reads adapter only after that message arrives.
                    adapter = new AlbumListAdapter2(getActivity(),filterByArtist(loadAlbums(), ((LibraryFragment)getParentFragment()).artist), true);
                    handler.sendEmptyMessage(0);
                }
            };
            new Thread(r).start();
        }

        /**
         * Reads every row of the albums table into Album objects with a nested Artist. Each album
         * gets one "image" column value as both its large and extra-large image. A row whose read
         * throws is skipped. If the database cannot be opened, the error is logged and the list is
         * returned empty.
         */
        public  ArrayList<Album> loadAlbums()
        {
            ArrayList<Album> albums=new ArrayList<>();
            AlbumCacheDbHelper dbHelper;
            try {
                dbHelper = new AlbumCacheDbHelper(getActivity());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                dbHelper.initTables(db);
                Cursor cursor= db.query("albums",null, null, null, null, null, null);
                if(cursor.moveToFirst())
                {
                    int nameIndex = cursor.getColumnIndex("name");
                    int urlIndex = cursor.getColumnIndex("image");
                    int artistIndex = cursor.getColumnIndex("artist");
                    do {
                        try {
                            Album album = new Album();
                            Artist albumArtist = new Artist();
                            album.title=cursor.getString(nameIndex);
                            // The table has one image column, so both image sizes point at the
                            // same value.
                            album.imageExtraLarge=cursor.getString(urlIndex);
                            album.imageLarge=cursor.getString(urlIndex);
                            albumArtist.name=cursor.getString(artistIndex);
                            album.artist=albumArtist;
                            albums.add(album);
                        } catch (Exception ex) {
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                dbHelper.close();
                // Collections.sort is stable. Albums are ordered by artist name ignoring case, and
                // albums by the same artist keep the order the query returned them in.
                Collections.sort(albums, new Comparator<Album>(){
                    public int compare(Album a, Album b) {
                        return a.artist.name.compareToIgnoreCase(b.artist.name);
                    }
                });
            } catch (SQLiteCantOpenDatabaseException ex) {
                Utils.logError("Read albums: Cant open SQLite DB");
            }
            return albums;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reload once a broadcast carrying the "ready" flag arrives
            readyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getBooleanExtra("ready",false))
                        reloadAlbums();
                }
            };
            // Only broadcasts sent with exactly this action string reach the receiver, so any
            // sender must use the same action.
            IntentFilter intFilt = new IntentFilter("BLABLABLA");
            // Registered against the activity in onCreate and removed in onDestroy. The receiver
            // outlives each view rebuild and keeps working while the fragment exists.
            getActivity().registerReceiver(readyReceiver, intFilt);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.grid_view_page, null);
            refreshLayout=(SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
            // Pulling the grid reloads both pages through the parent, not only this one.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((LibraryFragment)getParentFragment()).refreshAll();
                }
            });
            refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
            emptyLayout = (LinearLayout)root.findViewById(R.id.note_layout);
            emptyText = (TextView)root.findViewById(R.id.text);
            refreshButton = (RoundedButton)root.findViewById(R.id.button);
            // Empty state shown by reloadAlbums whenever the filtered adapter has no items; its
            // button leads to the parent's sync dialog.
            emptyText.setText(getString(R.string.no_albums_found));
            refreshButton.setText(getString(R.string.refresh));
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LibraryFragment)getParentFragment()).showRefreshDialog();
                }
            });
            gridView=(GridView)root.findViewById(R.id.lvContacts);
            // In the adaptive layout the grid gets a white background and takes its column count
            // from resources.
            if (Lounge.adaptiveLayout)
            {
                gridView.setBackgroundColor(Color.WHITE);
                gridView.setNumColumns(getActivity().getResources().getInteger(R.integer.groups_col_num_material));
            }

            cacheManager = new MusicCacheManager(getActivity());
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The adapter is null until the first background load posts back, so a click
                    // before that does nothing.
                    if (adapter!=null) {
                        Album album = adapter.getItem(i);
                        Intent intent;
                        // Tablets open the album in FloatingActivity and phones in
                        // MainFragmentActivity. Both receive fragment code 35, the Album as an
                        // extra and album mode.
                        if (Utils.isTablet())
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

            int topBarHeight=getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            int tabStripHeight=getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            int padding=Utils.dpToPx(4);
            // The header height adds the action bar, the tab strip and a 4dp margin. For example,
            // 168 px + 144 px + 12 px gives 324 px, so the first grid row sits 324 px from the top
            // and the phone spinner comes to rest at 324 px plus the dpToPx(22) value.
            int headersSumHeight=topBarHeight+tabStripHeight+padding;
            int progressBarHeight=Utils.dpToPx(22);

            if (!Utils.isTablet())
            {
                // On phones the spinner starts at 0 and stops just below the headers; on tablets
                // it is scaled and starts 40dp above the header bottom.
                refreshLayout.setProgressViewOffset(false,0,headersSumHeight+progressBarHeight);
            }
            else
            {
                refreshLayout.setProgressViewOffset(true, headersSumHeight-Utils.dpToPx(40), headersSumHeight+progressBarHeight);
            }

            // Top padding equal to the header height keeps the first row below the headers.
            // Turning off clipping lets rows scroll up into that padded area.
            gridView.setPadding(padding,headersSumHeight,padding,padding);
            gridView.setClipToPadding(false);
            ((LibraryFragment)getParentFragment()).scrollHelper.attachListView(gridView,refreshLayout,true,headersSumHeight,1);

            // Long press offers three actions: performer info (fragment 33 with the artist name),
            // search (fragment 10 with the name as query and tabCode 3), and removal from the
            // cache. The grid drops the album only when removeAlbum reports success.
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                    final Album album = adapter.getItem(pos);
                    String[] menu_items= new String[]{getString(R.string.performer_info), getString(R.string.goToSearch),getString(R.string.remove_from_cache)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(menu_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (album != null) {
                                switch (which) {
                                    case 0:
                                        Intent intent1 = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent1.putExtra("fragment", 33);
                                        intent1.putExtra("name", album.artist.name);
                                        getActivity().startActivity(intent1);
                                        break;
                                    case 1:
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment", 10);
                                        intent.putExtra("query", album.artist.name);
                                        intent.putExtra("tabCode", 3);
                                        getActivity().startActivity(intent);
                                        break;
                                    case 2:
                                        if (cacheManager.removeAlbum(album))
                                        {
                                            adapter.remove(album);
                                        }
                                        break;
                                }
                            }
                        }
                    });
                    // The dialog title is the artist name and album title joined by " - ".
                    builder.setTitle(album.artist.name + " - " + album.title);
                    builder.show();
                    return true;
                }
            });
            // Runs last, so every view the Handler touches is already assigned when the load
            // finishes.
            reloadAlbums();
            return root;
        }

        /**
         * Matches the registration in onCreate. Unregistering a receiver that was never registered
         * throws IllegalArgumentException, so the two calls must stay paired in these two
         * callbacks.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().unregisterReceiver(readyReceiver);
        }
    }

    /**
     * List page of cached tracks for the parent's artist. It reloads only from onCreateView or a
     * pull-to-refresh on either page.
     */
    public static class TracksFragment extends Fragment
    {
        ListView listView;
        MusicCacheManager cacheManager;
        SwipeRefreshLayout refreshLayout;
        TextView emptyText;
        AudioAdapter adapter;

        /**
         * Static so it needs only a Context. It reads every row of the music table and fills one
         * Audio per row from the columns of the same name. A row whose read throws is dropped. Any
         * failure while opening or querying is swallowed, and the rows read so far are returned,
         * which may be none.
         */
        public static ArrayList<Audio> loadTracks(Context context)
        {
            ArrayList<Audio> audios = new ArrayList<>();
            try {
                AudioDatabase dbHelper = new AudioDatabase(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                dbHelper.createTable(db);
                Cursor cursor= db.query("music",null, null, null, null, null, null);
                if(cursor.moveToFirst())
                {
                    int id_col=cursor.getColumnIndex("id");
                    int owner_id_col=cursor.getColumnIndex("owner_id");
                    int artist_col=cursor.getColumnIndex("artist");
                    int title_col=cursor.getColumnIndex("title");
                    int duration_col=cursor.getColumnIndex("duration");
                    int url_col=cursor.getColumnIndex("url");
                    int lyrics_id_col=cursor.getColumnIndex("lyrics_id");
                    int album_id_col=cursor.getColumnIndex("album_id");
                    int genre_id_col=cursor.getColumnIndex("genre_id");
                    int image_url_col=cursor.getColumnIndex("image_url");
                    int small_image_url_col=cursor.getColumnIndex("small_image_url");
                    int path_col=cursor.getColumnIndex("path");
                    do {
                        try {
                            Audio audio = new Audio();
                            audio.a=cursor.getLong(id_col);
                            audio.b=cursor.getLong(owner_id_col);
                            audio.c=cursor.getString(artist_col);
                            audio.d=cursor.getString(title_col);
                            audio.e=cursor.getInt(duration_col);
                            audio.f=cursor.getString(url_col);
                            audio.g=cursor.getLong(lyrics_id_col);
                            audio.h=cursor.getLong(album_id_col);
                            audio.i=cursor.getInt(genre_id_col);
                            audio.k=cursor.getString(image_url_col);
                            audio.l=cursor.getString(small_image_url_col);
                            audio.n=cursor.getString(path_col);
                            audio.r=true;
                            audios.add(audio);
                        } catch (Exception ex){
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                dbHelper.close();
            } catch (Exception ex){
            }
            return audios;
        }

        /**
         * Same pattern as reloadAlbums: the Handler binds to the calling main thread, and the
         * worker loads, filters with filterAudiosByArtist using the parent's artist packed into
         * the params object, and builds the adapter. The try covers only creating the Handler and
         * starting the thread; an exception inside run is outside it and ends that thread.
         */
        public void reloadTracks()
        {
            try {
                final Handler handler = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg) {
                        listView.setAdapter(adapter);
                        emptyText.setVisibility((adapter.getCount()==0)?View.VISIBLE:View.GONE);
                        refreshLayout.setRefreshing(false);
                    }
                };

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        com.perm.kate.api.c params = new com.perm.kate.api.c();
                        String artist = ((LibraryFragment)getParentFragment()).artist;
                        params.a=artist;
                        ArrayList<Audio> arrayList = loadTracks(getActivity());
                        arrayList = MusicMainFragment.ArtistsFragment.filterAudiosByArtist(arrayList, params);
                        adapter = new AudioAdapter(getActivity(), arrayList, false);
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            } catch (Exception ex){
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.vk_friends_page, null);
            listView=(ListView)root.findViewById(R.id.lvContacts);
            emptyText=(TextView)root.findViewById(R.id.textView);
            emptyText.setText(getString(R.string.empty_list));
            refreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swipe_container);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((LibraryFragment)getParentFragment()).refreshAll();
                }
            });
            refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

            // Integer division happens before the multiply. With a 168 px action bar and a
            // multiplier of 2, side_padding is 2 * 56 = 112 px.
            int multiplier=getResources().getInteger(R.integer.side_card_padding_multiplier);
            int side_padding= multiplier*(getResources().getDimensionPixelSize(R.dimen.actionbar_size)/3);

            // Unlike the albums grid, the list adds no extra 4dp margin under the headers, and its
            // bottom padding is 0.
            int headerPadding=getResources().getDimensionPixelSize(R.dimen.actionbar_size)+getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            int progressBarHeight=Utils.dpToPx(22);

            if (!Utils.isTablet())
            {
                refreshLayout.setProgressViewOffset(false,0,headerPadding+progressBarHeight);
            }
            else
            {
                refreshLayout.setProgressViewOffset(true, headerPadding-Utils.dpToPx(40), headerPadding+progressBarHeight);
            }
            listView.setPadding(side_padding,headerPadding,side_padding,0);
            listView.setClipToPadding(false);
            ((LibraryFragment)getParentFragment()).scrollHelper.attachListView(listView,refreshLayout,true,headerPadding,0);
            cacheManager = new MusicCacheManager(getActivity());

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Does nothing until the first load has set the adapter.
                    if (adapter!=null)
                    {
                        // Subtracting the header view count turns the clicked list position into
                        // an index into the adapter's tracks; with no header views the two are
                        // equal. After queueing playback, fragment code 27 is opened.
                        Utils.playQueue(adapter.audios,i-listView.getHeaderViewsCount());
                        Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 27);
                        startActivity(intent);
                    }
                }
            });

            // Long press offers five actions: performer info, search, similar tracks, removal from
            // the cache, and adding to the queue.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {
                    final Audio audio= adapter.getItem(index);
                    String[] menu_items= new String[]{getString(R.string.performer_info),getString(R.string.goToSearch),getString(R.string.similar_tracks),getString(R.string.remove_from_cache),getString(R.string.add_to_queue)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(menu_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (audio != null) {
                                switch (which) {
                                    case 0:
                                        Intent intent1 = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent1.putExtra("fragment", 33);
                                        intent1.putExtra("name", audio.c);
                                        getActivity().startActivity(intent1);
                                        break;
                                    case 1:
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment", 10);
                                        intent.putExtra("query", audio.c);
                                        intent.putExtra("tabCode", 3);
                                        getActivity().startActivity(intent);
                                        break;
                                    // The target joins b and a with an underscore, so b = 123 and
                                    // a = 456 give "123_456". Tablets open it in FloatingActivity,
                                    // and phones in MainFragmentActivity, with fragment code 39.
                                    case 2:
                                        Intent similarIntent;
                                        if (!Utils.isTablet())
                                            similarIntent = new Intent(getActivity(), MainFragmentActivity.class);
                                        else
                                            similarIntent = new Intent(getActivity(), FloatingActivity.class);
                                        similarIntent.putExtra("fragment", 39);
                                        similarIntent.putExtra("new", true);
                                        similarIntent.putExtra("target", String.valueOf(audio.b) + "_" + String.valueOf(audio.a));
                                        similarIntent.putExtra("title", audio.c + " - " + audio.d);
                                        getActivity().startActivity(similarIntent);
                                        break;
                                    case 3:
                                        // The list is changed only when the cache removal reports
                                        // success, then notifyDataSetChanged redraws it.
                                        if (cacheManager.removeAudio(audio))
                                        {
                                            adapter.remove(audio);
                                            adapter.notifyDataSetChanged();
                                        }
                                        break;
                                    case 4:
                                        Utils.enqueueAudio(audio);
                                        break;
                                }
                            }
                        }
                    });
                    builder.setTitle(audio.c + " - "+audio.d);
                    builder.show();
                    return true;
                }
            });
            // Runs last, so listView, emptyText and refreshLayout are set before the Handler uses
            // them.
            reloadTracks();
            return root;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inner, not static, because getTabTitle needs the outer fragment's activity for string
     * resources. It serves the fixed list passed in, so the page count is the size of that list.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        /**
         * Positions 0 and 1 give the upper-cased tracks and albums titles; any other position
         * returns null.
         */
        public String getTabTitle(int position){
            String title = null;
            switch (position) {
                case 0:
                    title = getActivity().getResources().getString(R.string.tracks).toUpperCase();
                    break;
                case 1:
                    title = getActivity().getResources().getString(R.string.albums).toUpperCase();
                    break;
            }
            return title;
        }

        public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

    }

    /**
     * The sync item opens the refresh dialog, and the call still falls through to super so its
     * result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sync:
                showRefreshDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the artist from the arguments as the action bar title; the title is null when the
     * fragment was created without arguments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(artist);
    }
}
