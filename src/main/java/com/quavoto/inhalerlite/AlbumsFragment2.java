/*
 * Shows one owner's photo albums in a grid and lets the owner, or an admin, create, edit and
 * delete albums through dialogs built in code. A tap either opens the album in
 * MainFragmentActivity, hands the same intent to the parent PhotoSelectorFragment in pick mode, or
 * opens the upload screen when uploadPhotos or shared is set. onCreate reads saved state and then
 * the arguments. onCreateView builds the views for the chosen mode, and onViewCreated either binds
 * an existing list or waits for the first layout before loading. The data lives in
 * AccountCache.albums for the signed-in user's own profile and in the albums field for anyone
 * else. The create, edit and delete tasks run on the thread pool and finish by reloading the list
 * or removing one item.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.FloatingActionButton;
import com.quavoto.views.NoDataView;
import com.perm.kate.api.Album;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.Random;

/**
 * The fields are written on the UI thread by lifecycle callbacks and listeners, and by the inner
 * AsyncTasks. LoadAlbumsTask replaces the albums list, or AccountCache.albums, from its worker
 * thread and only touches albumsAdapter later in onPostExecute.
 */
public class AlbumsFragment2 extends Fragment implements AbsListView.OnScrollListener  {

    GridView albumGrid;
    AlbumAdapter albumsAdapter;
    ProgressBar loadingBar;
    SwipeRefreshLayout swipeRefresh;
    LoadAlbumsTask loadAlbumsTask;
    CreateAlbumTask createAlbumTask;
    Boolean enabled = false;
    /**
     * True only when ownerId equals AccountCache.userId. It chooses AccountCache.albums over the
     * albums field as the data source, and it enables the navigation spinner and the add button.
     */
    Boolean myProfile = false;
    /**
     * Set from the "uid" argument or from saved state. CreateAlbumTask and DeleteAlbumTask send
     * this value, and in pick mode its sign picks the last argument passed to the parent's tab
     * helper (2 when negative, otherwise 1).
     */
    long ownerId;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Only read in onScrollStateChanged, where the grid's item count is compared against it.
     */
    int albumCount = 0;
    /**
     * When true the fragment sits inside a PhotoSelectorFragment, and several methods cast
     * getParentFragment() to that type. Swipe-to-refresh, long-press actions and the add button
     * are all turned off in this mode.
     */
    boolean pickPhotos = false;
    boolean actionPending = false;
    MenuItem addAlbumItem;
    boolean fabAnimating = false;
    boolean loaded = false;
    boolean fabVisible = false;
    /**
     * Together with shared, this makes a tap send the chosen album and photoUri to fragment 21
     * instead of opening the album.
     */
    boolean uploadPhotos = false;
    /**
     * Swallows the first onItemSelected callback, which the spinner delivers for its initial
     * setSelection(0), so that building the view does not switch screens straight away.
     */
    boolean ignoreSelection = true;
    Uri photoUri = null;
    boolean shared = false;
    /**
     * List for an owner other than the signed-in user. It is restored from saved state in onCreate
     * and replaced on each load by LoadAlbumsTask.
     */
    ArrayList<Album> albums;
    /**
     * Lets the create and edit dialogs and the long-press menu be used for an album the user does
     * not own. It also cuts the privacy choices down to two entries.
     */
    boolean isAdmin = false;

    Toolbar toolbar;
    ActionBar actionBar;
    /**
     * Built in onCreate only when AccountCache.token is set. All four tasks send their requests
     * through it.
     */
    a_2 apiClient;
    /**
     * The host activity, captured in onCreateView; the tasks read string resources through it.
     */
    Context context;
    FloatingActionButton addButton;
    Animation moveDownAnimation;
    Animation moveUpAnimation;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    NoDataView noDataView;

    /**
     * Reference to this fragment so that LoadAlbumsTask can pass it to AlbumAdapter, because
     * inside the task `this` is the task itself.
     */
    AlbumsFragment2 fragment;

    /**
     * Returns the k field of one album chosen uniformly at random. The bound works out to
     * albums.size() because min is 0, so a list of 5 gives rand.nextInt(5), an index from 0 to 4.
     * An empty list makes nextInt(0) throw IllegalArgumentException, which is caught, and the
     * method returns "". A null list also returns "".
     */
    public String pickRandomCover(ArrayList<Album> albums) {

        try {
            if (albums != null) {
                int min = 0;
                Random rand = new Random();
                return albums.get(rand.nextInt((albums.size() - 1 - min) + 1) + min).k;
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Puts off the first loadAlbums until swipeRefresh has been laid out, so that the load's UI
     * changes run after onViewCreated rather than during it. The listener removes itself on its
     * first call so that later layout passes do not start more loads.
     */
    private void waitForLayout() {
        swipeRefresh.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        loadAlbums();
                        swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                });
    }

    /**
     * Builds the create dialog in code: a title field, a description field and two spinners for
     * privacy and comment privacy, all inside a ScrollView. Pressing Create starts CreateAlbumTask
     * with the two texts and the two selected spinner positions. The positions are sent as indexes
     * into the options list, not as the option text.
     */
    public void showAddAlbumDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getActivity().getResources().getString(R.string.add_album));
        ScrollView sv = new ScrollView(getActivity());
        LinearLayout ll = new LinearLayout(getActivity());
        // Utils.dpToPx turns 10 dp into pixels, so the padding scales with screen density.
        int padding = Utils.dpToPx(10);
        ll.setPadding(padding, padding, padding, padding);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Set up the input
        final EditText era = new EditText(getActivity());
        era.setHint(getActivity().getResources().getString(R.string.title));
        era.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ll.addView(era);

        final EditText erb = new EditText(getActivity());
        erb.setHint(getActivity().getResources().getString(R.string.description));
        erb.setMinLines(4);
        erb.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        erb.setGravity(Gravity.TOP);

        ll.addView(erb);

        LinearLayout l = new LinearLayout(getActivity());
        l.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(getActivity());
        tv.setTextSize(14);
        tv.setText(getActivity().getResources().getString(R.string.privacy) + ":");
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setPadding(0, Utils.dpToPx(10), 0, 0);
        ArrayAdapter<String> adapter;
        final String[] privacy;
        // A non-admin gets the full R.array.privacy list. An admin gets only the two entries built
        // below, so the positions sent for an admin can only be 0 or 1.
        if (!isAdmin) {
            privacy = getActivity().getResources().getStringArray(R.array.privacy);
        } else {
            privacy = new String[2];
            privacy[0] = context.getString(R.string.all_users);
            privacy[1] = context.getString(R.string.only_group_members);
        }
        final Spinner sp = new Spinner(getActivity());
        l.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        sp.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        sp.setPrompt(getActivity().getResources().getString(R.string.privacy));
        // Each spinner gets its own ArrayAdapter built over the same privacy array. The local
        // adapter variable is simply reused for the second one.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, privacy);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        // Both spinners start on the first option, so a user who changes nothing sends 0 for both
        // privacy values.
        sp.setSelection(0);
        sp.setPadding(Utils.dpToPx(4), 0, Utils.dpToPx(4), 0);
        l.addView(tv);
        l.addView(sp);

        ll.addView(l);

        LinearLayout lc = new LinearLayout(getActivity());
        lc.setOrientation(LinearLayout.VERTICAL);
        TextView tvc = new TextView(getActivity());
        tvc.setTextSize(14);
        tvc.setText(getActivity().getResources().getString(R.string.comment_privacy) + ":");
        tvc.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tvc.setPadding(0, Utils.dpToPx(10), 0, 0);
        final Spinner spc = new Spinner(getActivity());
        lc.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        spc.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        spc.setPrompt(getActivity().getResources().getString(R.string.comment_privacy));
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, privacy);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spc.setAdapter(adapter);
        spc.setSelection(0);
        spc.setPadding(Utils.dpToPx(4), 0, Utils.dpToPx(4), 0);
        lc.addView(tvc);
        lc.addView(spc);

        ll.addView(lc);

        sv.addView(ll);

        alert.setView(sv);

        // Set up the buttons
        alert.setPositiveButton(getActivity().getResources().getString(R.string.create), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                createAlbumTask = new CreateAlbumTask();
                // The argument order must match the casts in CreateAlbumTask.doInBackground:
                // title, description, then the two positions, which are autoboxed to Integer.
                // Running on THREAD_POOL_EXECUTOR lets the task run in parallel with a load that
                // is already in progress instead of queuing behind it.
                createAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, era.getText().toString(), erb.getText().toString(), sp.getSelectedItemPosition(), spc.getSelectedItemPosition());
            }
        });

        alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // Not cancelable, so Back and taps outside the dialog do nothing; only Create or Cancel
        // closes it.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * An AsyncTask instance can run only once, so each call builds a fresh task. The field keeps
     * only the latest one. This is reached from the first layout pass, from swipe-to-refresh and
     * from the retry action on noDataView.
     */
    public void loadAlbums() {
        loadAlbumsTask = new LoadAlbumsTask();
        loadAlbumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Saved state is read first and the arguments second, so when arguments exist their uid,
     * pick_photos and is_admin values overwrite the restored ones. The albums list can only come
     * from saved state. myProfile is then recomputed by comparing uid with AccountCache.userId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            albums = savedInstanceState.getParcelableArrayList("albums");
            pickPhotos = savedInstanceState.getBoolean("pick_photos");
            myProfile = savedInstanceState.getBoolean("my_profile");
            ownerId = savedInstanceState.getLong("uid");
            isAdmin = savedInstanceState.getBoolean("is_admin");
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            ownerId = arguments.getLong("uid");
            pickPhotos = arguments.getBoolean("pick_photos", false);
            // A "uid" argument equal to the signed-in user's id switches the fragment to
            // AccountCache.albums. Any other value, including a missing uid read as 0, counts as
            // someone else's albums unless AccountCache.userId is also 0.
            myProfile = (ownerId != AccountCache.userId) ? false : true;
            isAdmin = arguments.getBoolean("is_admin", false);
            uploadPhotos = arguments.getBoolean("upload_photos", false);
            shared = arguments.getBoolean("shared", false);
            // photoUri, uploadPhotos and shared are not written by onSaveInstanceState; they come
            // back only from these arguments.
            photoUri = arguments.getParcelable("uri");
        }

        if (AccountCache.token != null) {
            apiClient = new a_2(AccountCache.token, AppConfig.appId);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the album-list menu; its addAlbum item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.vk_albumslist, menu);
        super.onCreateOptionsMenu(menu, inflater);
        addAlbumItem = menu.findItem(R.id.addAlbum);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lounge.adaptiveLayout chooses between two layouts. Later code handles the fab being
        // absent from one of them (the null check on addButton) and changes the grid's column
        // count only in the adaptive case.
        View root = inflater.inflate((Lounge.adaptiveLayout) ? R.layout.photo_albums_fragment_material : R.layout.vk_albumlist_fragment, null);
        context = getActivity();
        fragment = this;

        noDataView = (NoDataView) root.findViewById(R.id.no_data_view);
        noDataView.setOnActionClickListener(new NoDataView.ActionListener() {
            @Override
            public void onAction() {
                loadAlbums();
            }
        });

        // The host must be an AwesomeActivity, because the toolbar, action bar, navigation
        // spinner, busy state and header container all come from it.
        AwesomeActivity activity = ((AwesomeActivity) getActivity());
        toolbar = activity.getToolbar();
        actionBar = activity.getSupportActionBar();

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAlbums();
            }
        });
        swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
        albumGrid = (GridView) root.findViewById(R.id.gridView);
        addButton = (FloatingActionButton) root.findViewById(R.id.fab);
        // In pick mode swipe-to-refresh is off, and LoadAlbumsTask shows loadingBar instead of the
        // swipe indicator.
        swipeRefresh.setEnabled(!pickPhotos);
        int dp4 = Utils.dpToPx(4);
        if (!pickPhotos) {
            // Reset each time the view is rebuilt, because the spinner below gets a new listener
            // and setSelection(0) again, and that first callback has to be swallowed.
            ignoreSelection = true;
            activity.setBusy(true);
            // On the user's own profile the action bar title is hidden and a navigation spinner
            // takes its place. Choosing an entry other than through the initial selection switches
            // to the photos-with-user screen.
            if (myProfile) {
                Spinner spinner = activity.getSpinner();
                spinner.setVisibility(View.VISIBLE);
                actionBar.setDisplayShowTitleEnabled(false);
                String[] nav = getActivity().getResources().getStringArray(R.array.photos_navigation);
                TypefaceSpinnerAdapter mSpinnerAdapter = new TypefaceSpinnerAdapter(getActivity(), nav, getActivity().getResources().getString(R.string.messages));
                spinner.setAdapter(mSpinnerAdapter);
                spinner.setSelection(0);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        if (ignoreSelection) {
                            ignoreSelection = false;
                        } else {
                            Bundle bundle = new Bundle();
                            int id2 = 0;
                            // Maps the spinner position to a screen code: position 0 gives 18 and
                            // position 1 gives 19. Any other position leaves 0 in place.
                            switch (position) {
                                case 0:
                                    id2 = 18;
                                    break;
                                case 1:
                                    id2 = 19;
                                    break;
                            }
                            // A caller's myPhotoTags goes on, so the photos with the user offer to confirm the tags.
                            bundle.putBoolean("myPhotoTags", getArguments() != null && getArguments().getBoolean("myPhotoTags"));
                            FragmentActivity activity = getActivity();
                            // The two host activities take the screen code under different keys,
                            // "fragmentCode" for MainActivity and "fragment" for
                            // MainFragmentActivity. With any other host the selection does
                            // nothing.
                            if (activity instanceof MainActivity) {
                                bundle.putInt("fragmentCode", id2);
                                bundle.putLong("uid", AccountCache.userId);
                                bundle.putString("title", context.getResources().getString(R.string.photos_with_user));
                                bundle.putBoolean("photosWithUser", true);
                                ((MainActivity) getActivity()).switchFragment(bundle, false);
                            } else if (activity instanceof MainFragmentActivity) {
                                bundle.putInt("fragment", id2);
                                bundle.putLong("uid", AccountCache.userId);
                                bundle.putBoolean("photosWithUser", true);
                                bundle.putString("title", context.getResources().getString(R.string.photos_with_user));
                                ((MainFragmentActivity) getActivity()).showFragment(bundle);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

            } else {
                actionBar.setTitle(context.getResources().getString(R.string.photo_albums));
            }
            // With an actionBarSize of 56 px the refresh indicator comes to rest at 84 px (1.5
            // times), and the grid's top padding is 56 + dp4. The first row therefore starts below
            // the toolbar, and setClipToPadding(false) lets the rows scroll up underneath it.
            int actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            swipeRefresh.setProgressViewOffset(false, 0, (int) (actionBarSize * 1.5));
            albumGrid.setPadding(dp4, actionBarSize + dp4, dp4, dp4);
            albumGrid.setClipToPadding(false);
            // The helper watches the grid's scrolling together with the swipe container and the
            // fab, using the same top offset as the grid padding. addHeader connects it to the
            // activity's header container.
            TabScrollHelper tabScrollHelper = new TabScrollHelper(null, actionBarSize);
            tabScrollHelper.attachListView(albumGrid, swipeRefresh, true, actionBarSize + dp4, 0, null, addButton);
            tabScrollHelper.addHeader(((AwesomeActivity) getActivity()).getContainer(), false, null);

        } else {
            // In pick mode the top offset adds the tab strip height and 4 dp to the action bar
            // height, and the refresh indicator sits a further 22 dp lower. The block for
            // pickPhotos further down later replaces this padding.
            int actionBarSize =  getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size) +dp4;
            int pxChange = Utils.dpToPx(22);
            swipeRefresh.setProgressViewOffset(false, 0, actionBarSize+pxChange);
            albumGrid.setPadding(dp4, actionBarSize , dp4, dp4);
            albumGrid.setClipToPadding(false);
            PhotoSelectorFragment parentFragment = (PhotoSelectorFragment) getParentFragment();
            // Attaches the grid to the parent PhotoSelectorFragment's tab helper with no swipe
            // container. The last argument is 2 for a negative ownerId and 1 otherwise.
            parentFragment.tabHelper.attachListView(albumGrid, null, true, actionBarSize, (ownerId < 0) ? 2 : 1);

        }
        // Upload and share modes replace whatever title the branches above set.
        if(uploadPhotos||shared){
            actionBar.setTitle(getString(R.string.choose_album));
        }
        loadingBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // Only the adaptive layout takes its column count from the albums_col_num integer
        // resource, which can differ between resource configurations.
        if(Lounge.adaptiveLayout){
            albumGrid.setNumColumns(getActivity().getResources().getInteger(R.integer.albums_col_num));
        }

        // The fab may be missing from the inflated layout, hence the null check. It is shown only
        // to the owner or an admin outside pick mode, and tapping it opens the same dialog as the
        // menu item.
        if(addButton!=null){
            if ((myProfile||isAdmin)&&!pickPhotos) {
                fabVisible = true;
                addButton.setVisibility(FloatingActionButton.VISIBLE);
            }
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddAlbumDialog();
                }
            });
            addButton.setColor(Lounge.themeManager.overlayColor);
        }

        Utils.isTablet();
        loaded = true;
        // moveDownAnimation hides the fab when it ends, and moveUpAnimation shows it when it
        // starts. fabAnimating is true from the start of either animation to its end.
        moveDownAnimation = AnimationUtils.loadAnimation(context, R.anim.move_down_200);
        moveDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                fabAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                addButton.setVisibility(View.GONE);
                fabAnimating = false;
            }

        });
        moveUpAnimation = AnimationUtils.loadAnimation(context, R.anim.move_up_200);
        moveUpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                addButton.setVisibility(View.VISIBLE);
                fabAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fabAnimating = false;
            }

        });

        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Three routes: upload or share mode sends only albums with an a field above 0 to
                // screen 21 and closes this activity. Otherwise the album's fields go into a
                // screen 19 intent, which in pick mode is handed to the parent's startPhotoPicker
                // and in every other case is started for a result with request code 321.
                Album album = (Album) albumGrid.getItemAtPosition(position);
                if(uploadPhotos||shared){
                    if(album.a>0) {
                        Intent i = new Intent(getActivity(), MainFragmentActivity.class);
                        i.putExtra("fragment", 21);
                        i.putExtra("album_id", album.a);
                        i.putExtra("shared", shared);
                        i.putExtra("uri", photoUri);
                        i.putExtra("owner_id", AccountCache.userId);
                        startActivity(i);
                        // finish() removes the album chooser from the back stack once the upload
                        // screen has been started.
                        getActivity().finish();
                    }
                }else{
                    Intent i = new Intent(getActivity(), MainFragmentActivity.class);
                    i.putExtra("fragment", 19);
                    i.putExtra("uid", album.c);
                    i.putExtra("aid", album.a);
                    i.putExtra("title", album.d);
                    i.putExtra("description", album.e);
                    i.putExtra("date", album.f);
                    i.putExtra("privacy", album.i);
                    i.putExtra("comment_privacy", album.j);
                    i.putExtra("cover", album.k);
                    i.putExtra("photos_count", album.h);
                    i.putExtra("can_upload", album.m);
                    i.putExtra("updated", album.g);
                    i.putExtra("pick_photos", pickPhotos);
                    i.putExtra("is_admin", isAdmin);
                    i.putExtra("all_photos", album.n);
                    if (pickPhotos) {
                        PhotoSelectorFragment parentFragment = (PhotoSelectorFragment) getParentFragment();
                        parentFragment.startPhotoPicker(i);
                    } else {
                        startActivityForResult(i, 321);
                    }
                }

            }
        });

        // In pick mode this padding of 6 dp on top and 52 dp at the bottom replaces the padding
        // set in the pick branch above, because it runs after it.
        if (pickPhotos) {
            int dp6 = Utils.dpToPx(6);
            int dp52 = Utils.dpToPx(52);
            albumGrid.setPadding(dp6, dp6, dp6, dp52);
            albumGrid.setClipToPadding(false);
        }

        // The fade animations are used by LoadAlbumsTask, which fades the grid out while loading
        // in pick mode.
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The menu's add item opens the same create dialog as the floating button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.addAlbum:
                showAddAlbumDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * albums is saved as a parcelable list, so it is restored only for another owner's albums. The
     * user's own list lives in AccountCache.albums and is not part of this bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("albums", albums);
        outState.putBoolean("pick_photos", pickPhotos);
        outState.putBoolean("my_profile", myProfile);
        outState.putLong("uid", ownerId);
        outState.putBoolean("is_admin", isAdmin);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checks for a scroll that has come to rest near the end while the grid holds fewer items
        // than albumCount. With 20 items, albumCount 50 and last visible position 17, the test is
        // 17 >= 17, which is true.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (albumGrid.getCount() < albumCount) {
                if (albumGrid.getLastVisiblePosition() >= albumGrid.getCount() - 3) {
                }
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For the own profile an empty AccountCache.albums triggers a load after layout, while a
        // non-empty one is bound at once without reloading. For another owner a null albums list,
        // meaning nothing was restored, triggers the load.
        if (myProfile) {
            if (AccountCache.albums.size() == 0) {
                waitForLayout();
            } else {
                albumsAdapter = new AlbumAdapter(getActivity(), AccountCache.albums, this);
            }
        } else {
            if (albums == null) {
                waitForLayout();
            } else {
                albumsAdapter = new AlbumAdapter(getActivity(), albums, this);
            }
        }
        if (pickPhotos) {
            PhotoSelectorFragment parentFragment = (PhotoSelectorFragment) getParentFragment();
            // The parent receives the adapter built just above, which is still null when the load
            // has been put off until after layout.
            parentFragment.updateAlbumCounts(albumsAdapter, null);
        }
        // The adapter can still be null here. The grid then stays empty until LoadAlbumsTask
        // creates an adapter and sets it.
        albumGrid.setAdapter(albumsAdapter);
        if(albumsAdapter!=null){
            // The empty view is shown only for an adapter that exists and has no items, not while
            // the first load is still pending.
            if(albumsAdapter.getCount()==0){
                noDataView.showEmpty();
            }
        }

        if (!pickPhotos) {
            albumGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, final long id) {

                    final Album album = (Album) albumGrid.getItemAtPosition(pos);
                    final int position = pos;

                    // The action menu opens for an album whose a field is above 0 and whose c
                    // field equals the signed-in user's id, or for any album when isAdmin is set.
                    // The listener returns true in every case, so the long press is always
                    // consumed.
                    if ((album.a > 0 && album.c == AccountCache.userId)||isAdmin) {
                        final String[] items = getResources().getStringArray(R.array.photo_album_actions);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                // Item 0 of photo_album_actions opens the edit dialog and item 1
                                // opens the delete confirmation.
                                switch (item) {
                                    case 0:
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                        alert.setTitle(getActivity().getResources().getString(R.string.edit_album));
                                        LinearLayout ll = new LinearLayout(getActivity());
                                        ll.setPadding(12, 12, 12, 12);
                                        ll.setOrientation(LinearLayout.VERTICAL);

                                        // Set up the input
                                        final EditText era = new EditText(getActivity());
                                        era.setHint(getActivity().getResources().getString(R.string.title));
                                        // Both text fields start with the album's current values,
                                        // so pressing Edit without changes sends them back as they
                                        // are.
                                        era.setText(album.d);
                                        era.setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                        ll.addView(era);
                                        final EditText erb = new EditText(getActivity());
                                        erb.setHint(getActivity().getResources().getString(R.string.description));
                                        erb.setMinLines(4);
                                        erb.setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                        erb.setGravity(Gravity.TOP);
                                        erb.setText(album.e);
                                        ll.addView(erb);
                                        LinearLayout l = new LinearLayout(getActivity());
                                        l.setOrientation(LinearLayout.VERTICAL);
                                        TextView tv = new TextView(getActivity());
                                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                        tv.setText(getActivity().getResources().getString(R.string.privacy));
                                        tv.setPadding(8, 0, 20, 0);
                                        final String[] privacy;
                                        if(!isAdmin){
                                            privacy = getActivity().getResources().getStringArray(R.array.privacy);
                                        }else{
                                            privacy = new String[2];
                                            privacy[0] = context.getString(R.string.all_users);
                                            privacy[1] = context.getString(R.string.only_group_members);
                                        }
                                        ArrayAdapter<String> adapter;
                                        final Spinner sp = new Spinner(getActivity());
                                        l.setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                        sp.setPrompt(getActivity().getResources().getString(R.string.privacy));
                                        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, privacy);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        sp.setAdapter(adapter);
                                        Utils.logError("ALBUM PRIVACY "+String.valueOf(album.i));
                                        // The stored i value is used directly as the spinner
                                        // index, so it has to be a valid position in the privacy
                                        // list shown, which is the two-entry list when isAdmin is
                                        // set.
                                        sp.setSelection(album.i);
                                        l.addView(tv);
                                        l.addView(sp);

                                        ll.addView(l);

                                        LinearLayout lc = new LinearLayout(getActivity());
                                        TextView tvc = new TextView(getActivity());
                                        tvc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                        tvc.setText(getActivity().getResources().getString(R.string.comment_privacy));
                                        tvc.setPadding(8, 0, 20, 0);
                                        lc.setOrientation(LinearLayout.VERTICAL);
                                        final Spinner spc = new Spinner(getActivity());
                                        lc.setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                        spc.setPrompt(getActivity().getResources().getString(R.string.comment_privacy));
                                        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, privacy);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spc.setAdapter(adapter);
                                        spc.setSelection(album.j);
                                        lc.addView(tvc);
                                        lc.addView(spc);

                                        ll.addView(lc);

                                        alert.setView(ll);

                                        // Set up the buttons
                                        alert.setPositiveButton(getActivity().getResources().getString(R.string.edit), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                EditAlbumTask editAlbumTask = new EditAlbumTask();
                                                // The argument order must match the casts in
                                                // EditAlbumTask.doInBackground: two strings, two int
                                                // positions, then album.a and album.c, which are
                                                // cast to long there.
                                                editAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, era.getText().toString(), erb.getText().toString(), sp.getSelectedItemPosition(), spc.getSelectedItemPosition(), album.a, album.c);
                                            }
                                        });
                                        alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                            }
                                        });
                                        alert.show();
                                        break;
                                    case 1:
                                        AlertDialog.Builder alertb = new AlertDialog.Builder(getActivity());
                                        alertb.setMessage(getActivity().getResources().getString(R.string.action_cannot_be_undone));
                                        alertb.setTitle(getActivity().getResources().getString(R.string.delete_album));
                                        alertb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                DeleteAlbumTask deleteAlbumTask = new DeleteAlbumTask();
                                                // The list position is captured at the time of the
                                                // long press; DeleteAlbumTask removes the adapter
                                                // item at that index once the request succeeds.
                                                deleteAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album.a, position);
                                            }
                                        });
                                        alertb.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            // This listener does nothing; the dialog button closes
                                            // the dialog without any action.
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        });
                                        alertb.show();
                                        break;
                                }
                            }
                        });
                        AlertDialog alert = builder.create();

                        alert.show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Sends an edit through apiClient on a worker thread while a non-cancelable progress dialog is
     * shown. onPostExecute reloads the whole list whether the request failed or not, then cancels
     * the dialog.
     */
    class EditAlbumTask extends AsyncTask<Object, Void, Void> {

        boolean success = true;
        ProgressDialog progress;
        String title;
        String description;
        int privacy;
        int commentPrivacy;
        long albumId;
        long ownerId;

        /**
         * The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
         */
        protected Void doInBackground(Object... params) {
            title = (String) params[0];
            description = (String) params[1];
            // Casting an Object to int unboxes an Integer, so a parameter of any other type throws
            // ClassCastException before the request is made.
            privacy = (int) params[2];
            commentPrivacy = (int) params[3];
            albumId = (long) params[4];
            ownerId = (long) params[5];
            try {
                apiClient.a(albumId,ownerId,title,privacy,commentPrivacy,description);
            } catch (Exception e) {
                // A failure only sets success and writes to the log; onPostExecute does not read
                // the flag.
                success = false;
                Utils.logError("Can't create album. " + e.getMessage());
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progress.show();
        }

        /**
         * The system calls this to perform work in the UI thread and delivers the result from doInBackground()
         */
        protected void onPostExecute(Void result) {
            // Any exception while starting the reload or cancelling the dialog is caught and
            // logged, so the progress dialog can remain open when that happens.
            super.onPostExecute(result);
            try {
                loadAlbumsTask = new LoadAlbumsTask();
                loadAlbumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                progress.cancel();
            } catch (Exception e) {
                Utils.logError("fuck. " + e.getMessage());
            }
        }
    }

    /**
     * Sends a delete for one album on a worker thread and, only after it succeeds, removes the
     * item at the captured position from the adapter. The list is not reloaded. The task declares
     * no ownerId, so the fragment's own field is sent.
     */
    class DeleteAlbumTask extends AsyncTask<Object, Void, Void> {

        boolean success = true;
        ProgressDialog progress;
        long albumId;
        int position;

        /**
         * The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
         */
        protected Void doInBackground(Object... params) {
            albumId = (long) params[0];
            position = (int) params[1];
            try {
                apiClient.j(albumId,ownerId);
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't create album. " + e.getMessage());
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progress.show();
        }

        /**
         * The system calls this to perform work in the UI thread and delivers the result from doInBackground()
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // Removing by position assumes the adapter still holds the same item at that
                    // index as at the time of the long press.
                    albumsAdapter.remove(albumsAdapter.getItem(position));
                }
                progress.cancel();
            } catch (Exception e) {
                Utils.logError("fuck. " + e.getMessage());
            }
        }
    }


    /**
     * Sends a create request for the fragment's ownerId with the dialog's title, description and
     * two privacy positions. onPostExecute reloads the list whether or not the request succeeded,
     * so any new album appears through the next load.
     */
    class CreateAlbumTask extends AsyncTask<Object, Void, Void> {

        boolean success = true;
        ProgressDialog progress;
        String title;
        String description;
        int privacy;
        int commentPrivacy;

        /**
         * The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
         */
        protected Void doInBackground(Object... params) {
            title = (String) params[0];
            description = (String) params[1];
            privacy = (int) params[2];
            commentPrivacy = (int) params[3];
            try {
                // ownerId here is the fragment's field, because this task declares no owner field
                // of its own.
                apiClient.a(ownerId,title,privacy,commentPrivacy,description);
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't create album. " + e.getMessage());
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progress.show();
        }

        /**
         * The system calls this to perform work in the UI thread and delivers the result from doInBackground()
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                loadAlbumsTask = new LoadAlbumsTask();
                loadAlbumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                progress.cancel();
            } catch (Exception e) {
                Utils.logError("fuck. " + e.getMessage());
            }
        }
    }

    /**
     * Fetches the album list on a worker thread, writing to AccountCache.albums for the own
     * profile and to albums otherwise. A non-empty result gets an extra Album inserted at index 0,
     * with n set to true, d set to the all_photos string and k set by pickRandomCover. An empty
     * result gets no extra entry, so the empty view appears.
     */
    class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {

        boolean success = true;

        /**
         * The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
         */
        protected Void doInBackground(Void... params) {
            try {
                if (myProfile) {
                    // The typed (Long) null selects the two-Long overload of apiClient.a, and
                    // Long.valueOf boxes the user id for it.
                    AccountCache.albums = apiClient.a(Long.valueOf(AccountCache.userId), (Long) null);
                    if(AccountCache.albums.size()>0){
                        Album albumm = new Album();
                        albumm.n = true;
                        albumm.d = context.getString(R.string.all_photos);
                        // The cover is chosen before the extra entry is inserted, so it always
                        // comes from one of the fetched albums.
                        albumm.k = pickRandomCover(AccountCache.albums);
                        albumm.c = AccountCache.userId;
                        albumm.m=false;
                        AccountCache.albums.add(0, albumm);
                    }
                } else {
                    albums = apiClient.a(Long.valueOf(ownerId), (Long) null);
                    if(albums.size()>0){
                        Album albumm = new Album();
                        albumm.n = true;
                        albumm.d = context.getString(R.string.all_photos);
                        albumm.k = pickRandomCover(albums);
                        albumm.c = ownerId;
                        albumm.m=false;
                        albums.add(0, albumm);
                    }
                }
            } catch (Exception e) {
                success = false;
                Utils.logError("Can't get albums. " + e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the UI thread before the fetch. The grid is hidden only while no adapter exists
         * yet; pick mode shows loadingBar and fades the grid out, and other modes show the swipe
         * indicator. Any earlier empty or error view is hidden.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (albumsAdapter == null) {
                albumGrid.setVisibility(View.INVISIBLE);
            }
            if (pickPhotos) {
                loadingBar.setVisibility(View.VISIBLE);
                albumGrid.startAnimation(fadeOutAnimation);
            } else {
                swipeRefresh.setRefreshing(true);
            }
            noDataView.hide();
        }

        /**
         * The system calls this to perform work in the UI thread and delivers the result from doInBackground()
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // The first successful load creates the adapter over the freshly fetched list
                    // and sets it on the grid. Later loads keep the same adapter, empty it and add
                    // everything from the new list.
                    if (albumsAdapter == null) {
                        if (myProfile) {
                            albumsAdapter = new AlbumAdapter(getActivity(), AccountCache.albums, fragment);
                        } else {
                            albumsAdapter = new AlbumAdapter(getActivity(), albums, fragment);
                        }
                        if (pickPhotos) {
                            PhotoSelectorFragment parentFragment = (PhotoSelectorFragment) getParentFragment();
                            parentFragment.updateAlbumCounts(albumsAdapter, null);
                        }
                        albumGrid.setAdapter(albumsAdapter);
                    } else {
                        albumsAdapter.clear();
                        if (myProfile) {
                            albumsAdapter.addAll(AccountCache.albums);
                        } else {
                            albumsAdapter.addAll(albums);
                        }
                        if (pickPhotos) {
                            PhotoSelectorFragment parentFragment = (PhotoSelectorFragment) getParentFragment();
                            parentFragment.updateAlbumCounts(albumsAdapter, null);
                        }
                    }
                    if(albumsAdapter!=null){
                        if(albumsAdapter.getCount()==0){
                            noDataView.showEmpty();
                        }
                    }
                } else {
                    // On failure the grid keeps whatever the adapter held before, and the
                    // connection error view is shown over it.
                    noDataView.showConnectionError();
                }
                // Turns off the same indicator that onPreExecute turned on for the current mode.
                if (pickPhotos) {
                    loadingBar.setVisibility(View.GONE);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
                // A new ListAnimator runs its default animation on the grid after every load,
                // including a failed one.
                ListAnimator listAm = new ListAnimator(getActivity(), albumGrid);
                listAm.animateDefault();
            } catch (Exception e) {
                Utils.logError("Can't set wall messages. " + e.getMessage());
            }
        }
    }
}
