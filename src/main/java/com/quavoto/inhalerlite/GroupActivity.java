/*
 * Shows one community's profile: a header built from the loaded group (cover, avatar, info cards,
 * counters, photo strip, join controls) above a paged wall, plus drawers, a player bar and an
 * options menu. onCreate calls initViews, which calls initListViews, which reads the intent,
 * builds api and starts GroupLoadTask through refreshWall. That task caches the combined JSON per
 * groupId, parses it into currentGroup, wallResult and photoList, and publishes to the UI thread,
 * where the header and wallAdapter are filled. Scrolling near the end runs WallTask from
 * wallOffset, and wallLoading keeps loads from overlapping. Picker results return through
 * onActivityResult and the pendingShare fields.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.DescriptionView;
import com.quavoto.views.FloatingActionButton;
import com.quavoto.views.RoundedBitmapDrawable;
import com.quavoto.views.RoundedButton;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Group;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides getToolbar, getSpinner, getContainer, getContentView and setBusy for AwesomeActivity.
 * Most state lives in fields because onConfigurationChanged rebuilds every view while the loaded
 * data and adapter are kept and reattached.
 */
public class GroupActivity extends AwesomeActivity {

    /**
     * Read in onStart. When it is true, the drawer header background is loaded again and the flag
     * is cleared, so one request causes one reload.
     */
    public static boolean needsRefresh = false;
    /**
     * These request codes are constant variables (final with constant initializers), which is what
     * lets onActivityResult use them as case labels. They must stay distinct from each other and
     * from the literal codes 4000, 5000, 10000 and 4444 used there, or that switch will not
     * compile.
     */
    final int requestFriendPickCode = 1000;
    final int requestGroupPickCode = 2000;
    final int requestInviteCode = 3000;
    View footerView;
    ProgressBar footerProgress;
    View headerView;
    TextView emptyMessageView;
    /**
     * Scroll baselines for the write button. currentPosition and lastTopOffset are taken when
     * scrolling goes idle and currentTop on every scroll event, and onScroll compares them to
     * decide whether to show or hide the button.
     */
    int lastTopOffset;
    int currentPosition;
    int currentTop;
    ViewGroup sideButtonsHolder;
    View stubLeft;
    Activity activity;
    com.perm.kate.api.a_2 api;
    ViewGroup headerPhotos;
    ViewGroup headerButtons;
    ViewGroup infoCard;
    ViewGroup photoLayout;
    View headerMoreLayout;
    ViewGroup moreLayout;
    ViewGroup descLayout;
    ViewGroup descriptionsLayout;
    ListView listView;
    ViewGroup sideButtons;
    MenuItem editMenuItem;
    MenuItem leaveMenuItem;
    MenuItem addPostMenuItem;
    MenuItem inviteMenuItem;
    MenuItem suggestMenuItem;
    MenuItem bookmarkMenuItem;
    boolean infoExpanded;
    Button moreButton;
    FloatingActionButton writeButton;
    Button postponedButton;
    Button suggestedButton;
    ProgressBar progressBar;
    /**
     * Null until GroupLoadTask publishes its first result. initListViews uses that null to choose
     * between a fresh load and reattaching the existing adapter after the layout was rebuilt.
     */
    ProfileCardAdapter2 wallAdapter;
    /**
     * Written on the background thread by JoinTask and read in its onPostExecute; only the value 1
     * is handled as a successful join.
     */
    int joinResult;
    ActionBar actionBar;
    ActionBar actionBarCompat;
    View actionBarShadow;
    TextView nameView;
    TextView statusView;
    ImageView avatarView;
    ImageView bannerImage;
    ImageLoader imageLoader = ImageLoader.getInstance();
    RoundedButton joinButton;
    RoundedButton attendButton;
    RoundedButton mayAttendButton;
    RoundedButton sendMessageButton;
    /**
     * First visible position and its top offset, recorded at each scroll state change and passed
     * to setSelectionFromTop in initListViews, so a rebuilt list returns to the same place.
     */
    int savedFirstVisible = 0;
    int savedFirstTop = 0;
    /**
     * The write button moves only when fabEnabled (phone, or tablet in portrait) and fabAllowed
     * (set by populateGroupInfo when currentGroup.w is true) are both true and no show or hide
     * animation is running, which fabAnimating tracks through the animation listeners.
     */
    boolean scrollIdle = false;
    boolean fabAnimating = false;
    boolean fabEnabled = false;
    boolean fabAllowed = false;
    /**
     * Latest parsed page. GroupLoadTask replaces it with the first page and WallTask with each
     * following one, and the post lists in it are changed in place while author names are filled
     * in.
     */
    com.perm.kate.api.bb wallResult = new com.perm.kate.api.bb();
    /**
     * Shared guard, set true before GroupLoadTask or WallTask starts and cleared when they publish
     * or finish. refreshWall, the load-more check, onActivityResult and uploadReceiver skip new
     * loads while it is true.
     */
    Boolean wallLoading = false;
    /**
     * Total post count reported with the wall; load-more runs only while wallAdapter holds fewer
     * items than this.
     */
    Integer wallTotalCount = 0;
    Group currentGroup;
    WallTask wallTask;
    JoinTask joinTask;
    BanUserDialog banTask;
    /**
     * Offset of the next WallTask page. onProgressUpdate sets it to the first page size minus the
     * prepended pinned post, and WallTask adds the number of items each further page returned.
     */
    int wallOffset = 0;
    ArrayList<User> userList;
    ArrayList<Group> groupList;
    ArrayList<Photo> photoList;
    String firstName = null;
    String lastName = null;
    String photoMedium = null;
    Boolean online = false;
    /**
     * Read from the "uid" intent extra. The code uses it as the negation of a Group's field a:
     * JoinTask and LeaveTask send groupId * -1, LeaveTask matches cached groups with p.a ==
     * -groupId, and the copied link is built from -groupId.
     */
    Long groupId;
    boolean joinAsMayAttend = false;
    boolean filterDialogOpen = false;
    Animation slideInAnimation;
    /**
     * Internal filter code. GroupLoadTask sends 0 as "all", 1 as "owner", 2 as "suggests" and 3 as
     * "postponed". The filter dialog lists postponed before suggested, so setPostFilter and
     * showFilterDialog swap 2 and 3 when converting between a dialog index and this code.
     */
    int postFilter;
    BroadcastReceiver uploadReceiver;
    /**
     * Random number from 0 to 999999 chosen in initListViews and sent to the composer;
     * uploadReceiver reloads the wall only for broadcasts that carry the same value.
     */
    int randomKey;
    Bitmap drawerBackground;
    ImageView drawerHeaderBackground;
    TextView lastNameView;
    View lastfmLayout;
    View playerControls;
    ImageButton playButton;
    ImageView coverView;
    TextView titleView;
    TextView artistView;
    View controlsView;
    ImageView playerShadow;
    VkContactsAdapter searchAdapter;
    ImageButton sideMenuHeaderButton;
    Animation showAnimation;
    Animation hideAnimation;
    private DrawerLayout drawerLayout;
    private ListView leftDrawerList;
    private ViewGroup leftPanel;
    private ViewGroup headerPlaceholder;
    private ViewGroup rightDrawer;
    private ListView drawerListView;
    SideMenuAdapter sideMenuAdapter;
    BroadcastReceiver refreshReceiver;
    BroadcastReceiver playbackReceiver;
    SwipeRefreshLayout refreshLayout;
    Toolbar toolbar;
    ViewGroup toolbarLayout;
    /**
     * Carry share data across a picker activity. The share dialog or the long-press menu fills
     * them before startActivityForResult, and onActivityResult reads them when the picked friend,
     * chat or community comes back.
     */
    String pendingShareTarget;
    long pendingShareOwnerId;
    long pendingSharePostId;
    int pendingShareType;
    /**
     * Vertical translation of the banner for the parallax effect. It is kept in a field so
     * initListViews can reapply it to the new banner after a rebuild.
     */
    float bannerOffset = 0.0F;
    /**
     * Id of the post parsed from fixed_post, or -1 before one is seen. Wall pages drop their own
     * copy of that post so it is not listed twice.
     */
    long pinnedPostId = -1L;
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any exception from the filter call, including one raised while searchAdapter is
            // still null, is ignored and the text change goes on.
            try {
                searchAdapter.getFilter().filter(s);
            } catch (Exception ex) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Last cover URL handed to imageLoader. populateGroupInfo checks it against currentGroup.k
     * before loading the cover, and onConfigurationChanged resets it so that the rebuilt banner
     * and avatar get loaded again.
     */
    String lastCoverUrl = null;

    /**
     * Fills the drawer header background either from a file saved in app storage or from
     * Lounge.drawerBackgroundUrl through imageLoader, depending on Lounge.drawerBackgroundLocal.
     * onStart calls it again when needsRefresh is set.
     */
    private void loadDrawerBackground() {
        if (Lounge.drawerBackgroundLocal) {

            // A Handler built without an explicit Looper binds to the thread that creates it, here
            // the UI thread, so handleMessage can touch the ImageView after the worker thread has
            // decoded the file.
            final Handler textHandler = new Handler() {
                public void handleMessage(Message msg) {
                    drawerHeaderBackground.setImageBitmap(drawerBackground);
                }
            };

            // Decoding runs on a plain thread to keep file reading off the UI thread.
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, so the header
            // then receives a null bitmap rather than an exception.
            Thread textThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // ARGB_8888 keeps full colour and alpha for the background image.
                        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        drawerBackground = BitmapFactory.decodeFile(AppConfig.getAppStorageDir() + "drawer_background.png", bmOptions);
                        textHandler.sendEmptyMessage(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            textThread.start();
        } else {
            imageLoader.displayImage(Lounge.drawerBackgroundUrl, drawerHeaderBackground);
        }

    }

    /**
     * Flips the bookmark state off the UI thread: when currentGroup.G is true it calls api.g,
     * otherwise api.f, and reports back through the handler. Message code 5 means the api.g call
     * returned true, 4 means the api.f call did, and 0 leaves both the field and the menu title
     * unchanged.
     */
    private void toggleBookmark() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the UI thread, so the menu title and currentGroup.G change together.
                // Example: G true and api.g returning true gives arg1 5, after which G is false
                // and the title reads bookmark again.
                if (msg.arg1 == 5) {
                    bookmarkMenuItem.setTitle(getString(com.quavoto.inhalerlite.R.string.bookmark));
                    currentGroup.G = false;
                } else if (msg.arg1 == 4) {
                    currentGroup.G = true;
                    bookmarkMenuItem.setTitle(getString(com.quavoto.inhalerlite.R.string.remove_from_bookmarks));
                }
            }
        };
        // If currentGroup is still null no message is sent, and exceptions from the calls are only
        // logged, so the title stays as it was.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (currentGroup != null) {
                        if (currentGroup.G) {
                            boolean removed = api.g(currentGroup.a);
                            Message msg = new Message();
                            msg.arg1 = removed ? 5 : 0;
                            handler.sendMessage(msg);
                        } else {
                            boolean added = api.f(currentGroup.a);
                            Message msg = new Message();
                            msg.arg1 = added ? 4 : 0;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception ex) {
                    Utils.logError("Error: " + ex.getMessage());
                }
            }
        });
        t.start();
    }

    /**
     * Sets the send-message button's horizontal padding from currentGroup.e: 40 dp on each side
     * when it is true, 12 dp when false. JoinTask and LeaveTask call it after changing e, and
     * populateGroupInfo calls it when showing the button.
     */
    private void applyJoinPadding() {
        if (currentGroup.e) {
            int padding = Utils.dpToPx(40.0F);
            sendMessageButton.setPadding(padding, 0, padding, 0);
        } else {
            int padding = Utils.dpToPx(12.0F);
            sendMessageButton.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Called from refreshReceiver on the UPDATECOUNTERS action, so the side menu rows are redrawn
     * from their current data.
     */
    public void refreshCounters() {
        if (sideMenuAdapter != null)
            sideMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Converts a filter dialog index to the internal postFilter code and reloads the wall.
     * Example: index 2 (postponed) becomes 3, which GroupLoadTask sends as "postponed"; index 3
     * (suggested) becomes 2, sent as "suggests". An index outside 0 to 3 keeps the old filter but
     * still reloads.
     */
    public void setPostFilter(int filter) {
        switch (filter) {
            case 0:
                postFilter = 0;
                break;
            case 1:
                postFilter = 1;
                break;
            case 2:
                postFilter = 3;
                break;
            case 3:
                postFilter = 2;
                break;
            default:
                break;
        }
        // Reloads through GroupLoadTask with refresh and animation on; while another load is
        // running only the swipe spinner is stopped.
        refreshWall(true, true);
    }

    /**
     * Offers three share targets for a post. The community target stores the post in the
     * pendingShare fields and opens a community picker under requestGroupPickCode; the message
     * target opens a friend picker under requestFriendPickCode. onActivityResult then asks for
     * text and runs RepostTask or SendMessageTask.
     */
    public void showSharePostDialog(final long postId, final long ownerId, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(com.quavoto.inhalerlite.R.string.share_post));
        String[] original_items;
        original_items = new String[]{getString(com.quavoto.inhalerlite.R.string.on_my_wall), getString(com.quavoto.inhalerlite.R.string.to_my_community), getString(com.quavoto.inhalerlite.R.string.send_via_message)};
        builder.setItems(original_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    // type is handed on as RepostTask's position, the adapter index whose counters
                    // RepostTask updates after a repost that is not made as a group.
                    case 0:
                        showRepostDialog(ownerId, postId, type, false);
                        break;
                    case 1:
                        pendingShareOwnerId = ownerId;
                        pendingSharePostId = postId;
                        pendingShareType = type;
                        Intent communityPickIntent = new Intent(activity, MainFragmentActivity.class);
                        communityPickIntent.putExtra("fragment", 15);
                        communityPickIntent.putExtra("pick", true);
                        startActivityForResult(communityPickIntent, requestGroupPickCode);
                        break;
                    case 2:
                        Intent friendPickIntent = new Intent(activity, MainFragmentActivity.class);
                        friendPickIntent.putExtra("fragment", 6);
                        friendPickIntent.putExtra("select", true);
                        startActivityForResult(friendPickIntent, requestFriendPickCode);
                        // Assigning after startActivityForResult is enough, because the result
                        // only arrives in onActivityResult after this click handler has returned.
                        // Example: currentGroup.a 42 and postId 7 give "wall-42_7".
                        pendingShareTarget = "wall-" + String.valueOf(currentGroup.a) + "_" + String.valueOf(postId);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for an optional comment and, on the positive button, runs RepostTask on the thread
     * pool. asGroup false makes RepostTask update the counters of the post at position; gid is 0
     * because no community was picked.
     */
    private void showRepostDialog(final long ownerId, final long postId, final int position, final boolean asGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(com.quavoto.inhalerlite.R.string.reposttitle);
        final LinearLayout moderator = new LinearLayout(activity);
        moderator.setOrientation(LinearLayout.VERTICAL);
        moderator.setGravity(Gravity.CENTER_HORIZONTAL);
        final EditText input = new EditText(activity);
        moderator.setPadding(20, 20, 20, 5);
        input.setHint(com.quavoto.inhalerlite.R.string.addcomment);
        moderator.addView(input);
        builder.setView(moderator);
        builder.setPositiveButton(com.quavoto.inhalerlite.R.string.repost, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String comment = input.getText().toString();
                RepostTask repostTask = new RepostTask();
                // The varargs order must match the casts in RepostTask.doInBackground: Long
                // postId, Long ownerId, Integer position, String comment, Boolean asGroup, Long
                // gid. The primitives are autoboxed here.
                repostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId, ownerId, position, comment, asGroup, 0L);
            }
        });
        builder.setNegativeButton(com.quavoto.inhalerlite.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void onAvatarLoaded(Bitmap bitmap) {
    }

    /**
     * Runs LikeTask for the given post on the thread pool; the long-press "pin" option uses it,
     * and a true result reloads the wall.
     */
    private void toggleLike(com.perm.kate.api.ba p) {
        LikeTask likeTask = new LikeTask(p);
        likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Looks up and wires every view of the freshly inflated layout, so it must run after
     * setContentView; onCreate and onConfigurationChanged both call it. It ends by calling
     * initListViews and attaching the scroll logic that drives the banner parallax, toolbar fade,
     * write-button visibility and load-more.
     */
    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(com.quavoto.inhalerlite.R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reload passes refresh=false, so GroupLoadTask keeps the current list
                // visible instead of hiding it, and no entry animation runs.
                refreshWall(false, false);
            }
        });
        refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

        final boolean isTablet = Utils.isTablet();
        // True on phones and on tablets in portrait, so false only for a tablet in landscape.
        fabEnabled = (isTablet && Utils.isPortrait()) || !isTablet;

        toolbar = (Toolbar) findViewById(com.quavoto.inhalerlite.R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbarLayout = (ViewGroup) findViewById(com.quavoto.inhalerlite.R.id.toolbar_layout);
        toolbarLayout.setBackgroundColor(Lounge.themeManager.baseColor);
        // The toolbar starts fully opaque; the scroll callback later sets its alpha between 0 and
        // 255 as the header scrolls away.
        toolbarLayout.getBackground().setAlpha(255);

        // onCreate requests a fullscreen layout on API 21 and later, so content starts under the
        // status bar and the toolbar is pushed down by the status bar height.
        if (Build.VERSION.SDK_INT >= 21)
            toolbarLayout.setPadding(0, Utils.getStatusBarHeight(), 0, 0);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(com.quavoto.inhalerlite.R.string.community));
        if (Lounge.adaptiveLayout) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // Same object as actionBar, since both come from getSupportActionBar.
        actionBarCompat = getSupportActionBar();
        actionBarShadow = findViewById(com.quavoto.inhalerlite.R.id.action_bar_shadow);
        actionBarShadow.getBackground().setAlpha(255);

        drawerLayout = (DrawerLayout) findViewById(com.quavoto.inhalerlite.R.id.activity_drawer_layout);
        View sidemenuheader = getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.side_menu_header, null);
        leftDrawerList = (ListView) findViewById(com.quavoto.inhalerlite.R.id.left_drawer);
        drawerLayout.setDrawerShadow(com.quavoto.inhalerlite.R.drawable.drawer_shadow, GravityCompat.START);
        leftPanel = (ViewGroup) findViewById(com.quavoto.inhalerlite.R.id.left);
        headerPlaceholder = (ViewGroup) findViewById(com.quavoto.inhalerlite.R.id.rightHeaderPlaceholder);
        // The header is added before setupSideMenu sets the adapter, as older ListView versions
        // reject headers added after setAdapter. The header takes list position 0, which is why
        // both item handlers subtract 1.
        leftDrawerList.addHeaderView(sidemenuheader);
        rightDrawer = (ViewGroup) findViewById(com.quavoto.inhalerlite.R.id.rightDrawer);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // getCurrentFocus can return null when nothing has focus; the resulting exception
                // is swallowed, so opening the drawer still works without hiding the keyboard.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });


        // The second drawer's content is built by DrawerMenu inside the layout it is given.
        ViewGroup right_drawer_layout = (ViewGroup) findViewById(com.quavoto.inhalerlite.R.id.right_drawer_layout);
        DrawerMenu drawerMenu = new DrawerMenu(this, right_drawer_layout, drawerLayout);
        drawerMenu.addMenuItems();

        sideMenuHeaderButton = (ImageButton) sidemenuheader.findViewById(com.quavoto.inhalerlite.R.id.sideMenuHeaderButton);
        sideMenuHeaderButton.setFocusable(false);
        TextView sidemenuheaderText = (TextView) sidemenuheader.findViewById(com.quavoto.inhalerlite.R.id.sidemenuheaderText);
        final ImageView sidemenuheaderImage = (ImageView) sidemenuheader.findViewById(com.quavoto.inhalerlite.R.id.sidemenuheaderImage);
        // Multiplying by grey 220 darkens every pixel of the drawer header image a little.
        // Example: a white pixel of 255 becomes 220 on each channel.
        int color = Color.rgb(220, 220, 220);
        drawerHeaderBackground = (ImageView) sidemenuheader.findViewById(com.quavoto.inhalerlite.R.id.headerBackground);
        drawerHeaderBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // Loads the header background, then creates or refreshes the side-menu adapter over
        // AccountCache.sideMenuItems.
        loadDrawerBackground();
        setupSideMenu();

        sidemenuheaderText.setText(AccountCache.firstName + " " + AccountCache.lastName);
        lastNameView = (TextView) sidemenuheader.findViewById(com.quavoto.inhalerlite.R.id.lastName);
        lastfmLayout = (View) sidemenuheader.findViewById(com.quavoto.inhalerlite.R.id.lastfmLayout);
        // The extra row shows the user name of AccountCache.lastfmUser only when that account is
        // set; otherwise the row is removed from the layout.
        if (AccountCache.lastfmUser != null) {
            lastfmLayout.setVisibility(View.VISIBLE);
            lastNameView.setText(AccountCache.lastfmUser.getUser().getName());
        } else {
            lastfmLayout.setVisibility(View.GONE);
        }

        // The avatar is loaded without a target view and wrapped in a RoundedBitmapDrawable once
        // ready; a failed load leaves the header image as it was.
        imageLoader.loadImage(AccountCache.photoUrl, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String arg0, View arg1) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                try {
                    RoundedBitmapDrawable dr = new RoundedBitmapDrawable(loadedImage);
                    sidemenuheaderImage.setImageDrawable(dr);
                    onAvatarLoaded(loadedImage);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {

            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {

            }

        });

        // A tap on the side-menu header opens the current account's profile through this listener.
        sidemenuheader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Utils.startProfile(AccountCache.userId);

            }
        });


        // Dispatches on the tapped item's type string. Types that only set fragmentCode fall
        // through to the end, which records it as AccountCache.startPage and brings up
        // MainActivity; the other types open their own screen and return early.
        leftDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View v, int position, final long id) {
                // The list header takes position 0, so list position 1 is adapter item 0.
                SideMenuItem sideitem = sideMenuAdapter.getItem(position - 1);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                if (sideitem != null) {
                    if (sideitem.type.equals("friends")) {
                        intent.putExtra("fragmentCode", 1);
                    } else if (sideitem.type.equals("photos")) {
                        intent.putExtra("fragmentCode", 18);
                    } else if (sideitem.type.equals("videos")) {
                        intent.putExtra("fragmentCode", 11);
                    } else if (sideitem.type.equals("music")) {
                        intent.putExtra("fragmentCode", AccountCache.maxLetters);
                    } else if (sideitem.type.equals("messages")) {
                        intent.putExtra("fragmentCode", 6);

                    } else if (sideitem.type.equals("newsFeed")) {
                        intent.putExtra("fragmentCode", 9);
                    } else if (sideitem.type.equals("feedback")) {
                        intent.putExtra("fragmentCode", 22);
                    } else if (sideitem.type.equals("groups")) {
                        intent.putExtra("fragmentCode", 15);
                    } else if (sideitem.type.equals("bookmarks")) {
                        intent.putExtra("fragmentCode", 24);
                    } else if (sideitem.type.equals("documents")) {
                        intent.putExtra("fragmentCode", 8);

                    } else if (sideitem.type.equals("search")) {
                        // Search and catalog open MainFragmentActivity instead and close the left
                        // drawer, leaving this screen in the back stack.
                        Intent searchIntent = new Intent(activity, MainFragmentActivity.class);
                        searchIntent.putExtra("fragment", 10);
                        startActivity(searchIntent);
                        drawerLayout.closeDrawer(leftPanel);
                        return;
                    } else if (sideitem.type.equals("catalog")) {
                        Intent catalogIntent = new Intent(activity, MainFragmentActivity.class);
                        catalogIntent.putExtra("fragment", 52);
                        startActivity(catalogIntent);
                        drawerLayout.closeDrawer(leftPanel);
                        return;
                    } else if (sideitem.type.equals("lastfm")) {
                        Utils.openMainOrFloating();
                        return;
                    } else if (sideitem.type.equals("birthday")) {
                        Intent profileIntent = new Intent(activity, ProfileActivity.class);
                        profileIntent.putExtra("uid", sideitem.id);
                        startActivity(profileIntent);
                        return;
                    } else if (sideitem.type.equals("divider")) {
                        return;
                    } else if (sideitem.type.equals("upcoming_event")) {
                        Utils.startGroup(sideitem.id);
                        return;
                    } else if (sideitem.type.equals("settings")) {
                        Intent preferenceIntent = new Intent(activity, Preferences.class);
                        startActivity(preferenceIntent);
                        return;
                    } else if (sideitem.type.equals("user")) {
                        Utils.startProfile(sideitem.userId);
                        return;
                    } else if (sideitem.type.equals("group_s")) {
                        Utils.startGroup(sideitem.userId);
                        return;
                    } else if (sideitem.type.equals("filter")) {
                        Intent friendPickIntent = new Intent(activity, MainFragmentActivity.class);
                        // Item id 1 opens fragment 1 and any other id fragment 15, both in search
                        // mode for the current account.
                        friendPickIntent.putExtra("fragment", (sideitem.id == 1L) ? 1 : 15);
                        friendPickIntent.putExtra("uid", AccountCache.userId);
                        friendPickIntent.putExtra("search", true);
                        startActivity(friendPickIntent);
                        return;
                    }

                }
                // -1 when no branch set fragmentCode, for instance for a null item or an unknown
                // type.
                AccountCache.startPage = intent.getIntExtra("fragmentCode", -1);
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
                // in the task, so this screen closes when MainActivity is already below it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Opens fragment 1000 in FloatingActivity for result 10000; onActivityResult then restarts
        // MainActivity with the returned user_id. onStart shows this button only when
        // Lounge.currentUsers holds more than one entry.
        sideMenuHeaderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, FloatingActivity.class);
                intent.putExtra("fragment", 1000);
                startActivityForResult(intent, 10000);
            }
        });

        // Long press opens most items directly in MainFragmentActivity, scoped to the current
        // account where a uid or user_id extra is set, without clearing the task. Returning true
        // marks the press as handled; divider and upcoming_event return false.
        leftDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, final long id) {
                SideMenuItem sideitem = sideMenuAdapter.getItem(position - 1);
                Intent intent = new Intent(activity, MainFragmentActivity.class);

                if (sideitem != null) {
                    if (sideitem.type.equals("friends")) {
                        intent.putExtra("fragment", 1);
                        intent.putExtra("uid", AccountCache.userId);
                    } else if (sideitem.type.equals("photos")) {
                        intent.putExtra("fragment", 18);
                        intent.putExtra("uid", AccountCache.userId);
                    } else if (sideitem.type.equals("videos")) {
                        intent.putExtra("fragment", 11);
                        intent.putExtra("uid", AccountCache.userId);
                    } else if (sideitem.type.equals("music")) {
                        intent.putExtra("fragment", AccountCache.maxLetters);
                        intent.putExtra("user_id", AccountCache.userId);
                    } else if (sideitem.type.equals("messages")) {
                        intent.putExtra("fragment", 6);

                    } else if (sideitem.type.equals("newsFeed")) {
                        intent.putExtra("fragment", 9);
                    } else if (sideitem.type.equals("feedback")) {
                        intent.putExtra("fragment", 22);
                    } else if (sideitem.type.equals("groups")) {
                        intent.putExtra("fragment", 15);
                        intent.putExtra("uid", AccountCache.userId);

                    } else if (sideitem.type.equals("bookmarks")) {
                        intent.putExtra("fragment", 24);
                    } else if (sideitem.type.equals("documents")) {
                        intent.putExtra("fragment", 8);
                        intent.putExtra("can_upload", true);

                    } else if (sideitem.type.equals("search")) {
                        intent.putExtra("fragment", 10);
                    } else if (sideitem.type.equals("catalog")) {
                        intent.putExtra("fragment", 52);
                    } else if (sideitem.type.equals("birthday")) {
                        // The birthday row replaces the intent with one for ProfileActivity, keyed
                        // by the item's id.
                        intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("uid", sideitem.id);
                    } else if (sideitem.type.equals("lastfm")) {
                        Utils.openMainOrFloating();
                        return true;
                    } else if (sideitem.type.equals("divider")) {
                        return false;
                    } else if (sideitem.type.equals("upcoming_event")) {
                        Utils.startGroup(sideitem.id);
                        return false;
                    } else if (sideitem.type.equals("settings")) {
                        Intent preferenceIntent = new Intent(activity, Preferences.class);
                        startActivity(preferenceIntent);
                        return true;
                    } else if (sideitem.type.equals("user")) {
                        Utils.startProfile(sideitem.userId);
                        return true;
                    } else if (sideitem.type.equals("group_s")) {
                        Utils.startGroup(sideitem.userId);
                        return true;
                    } else if (sideitem.type.equals("filter")) {
                        Intent friendPickIntent = new Intent(activity, MainFragmentActivity.class);
                        friendPickIntent.putExtra("fragment", (sideitem.id == 1L) ? 1 : 15);
                        friendPickIntent.putExtra("uid", AccountCache.userId);
                        friendPickIntent.putExtra("search", true);
                        startActivity(friendPickIntent);
                        return true;
                    }
                }
                // A type not matched above still starts MainFragmentActivity, only without a
                // fragment extra.
                if (intent != null)
                    startActivity(intent);
                return true;
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        String INTRO_DRAWER_KEY = "intro_secondary_drawer_n";

        // One-time hint: the second drawer opens by itself the first time this screen is shown
        // while the friendsList preference is on, and the key is saved so it does not open again.
        // commit writes the preference synchronously.
        if (!preferences.getBoolean(INTRO_DRAWER_KEY, false) && AppPreferences.friendsList) {
            drawerLayout.openDrawer(rightDrawer);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(INTRO_DRAWER_KEY, true);
            editor.commit();
        }

        playButton = (ImageButton) findViewById(com.quavoto.inhalerlite.R.id.play);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback commands go to AudioPlaybackService as startService intents; the player
                // bar itself is updated from playbackReceiver broadcasts.
                Intent intent = new Intent(activity, AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.PLAY_PAUSE");
                startService(intent);
            }
        });

        titleView = (TextView) findViewById(com.quavoto.inhalerlite.R.id.title);
        artistView = (TextView) findViewById(com.quavoto.inhalerlite.R.id.artist);
        coverView = (ImageView) findViewById(com.quavoto.inhalerlite.R.id.cover);

        playerShadow = (ImageView) findViewById(com.quavoto.inhalerlite.R.id.playerShadow);
        playerControls = (View) findViewById(com.quavoto.inhalerlite.R.id.playerControls);
        controlsView = (View) findViewById(com.quavoto.inhalerlite.R.id.controls);
        controlsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AudioPlaybackService.class);
                intent.setAction("com.quavoto.inhaler.music.action.ACTION_OPEN_PLAYER");
                activity.startService(intent);
            }
        });

        // Colours the area behind the status bar with the theme's dark colour on API 20 and above.
        if (Build.VERSION.SDK_INT > 19) {
            drawerLayout.setStatusBarBackgroundColor(Lounge.themeManager.darkColor);
            getResources().getDimensionPixelSize(com.quavoto.inhalerlite.R.dimen.actionbar_size);
        }
        // Must run before the scroll helper below, since initListViews assigns listView,
        // bannerImage and the header views the callback uses.
        initListViews();

        int actionBarHeight = this.getResources().getDimensionPixelSize(com.quavoto.inhalerlite.R.dimen.actionbar_size);

        // From API 21 the list header area also covers the status bar, so the spinner offset and
        // TabScrollHelper include it.
        if (android.os.Build.VERSION.SDK_INT >= 21)
            actionBarHeight += Utils.getStatusBarHeight();

        final int spinnerOffset = Utils.dpToPx(22.0F);

        // The spinner ends at the action bar height plus 22 dp. Example with a 168 px bar, a 72 px
        // status bar on API 21+ and 3x density: 168 + 72 + 66 = 306 px from the top.
        refreshLayout.setProgressViewOffset(true, 0, spinnerOffset + actionBarHeight);

        // Scroll distance over which the toolbar fades in; once the header has scrolled this many
        // pixels it becomes opaque.
        final int imageHeight = getResources().getDimensionPixelSize(com.quavoto.inhalerlite.R.dimen.profile_background_image_height);

        // TabScrollHelper receives toolbarLayout (getContainer) as its header, and the list and
        // refresh layout to follow; its ScrollCallback gets every scroll event of the list.
        TabScrollHelper slider = new TabScrollHelper(null, actionBarHeight);
        slider.addHeader(getContainer(), false, null);

        slider.attachListView(listView, refreshLayout, true, 0, 0, new ScrollCallback() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

                // While the list header is the first visible row, its top drives both the banner
                // and the toolbar. The banner moves at 1/1.6 of the scroll for a parallax effect;
                // example: top -160 gives a translation of -100.
                if (listView.getFirstVisiblePosition() == 0) {
                    View firstView = listView.getChildAt(0);
                    if (firstView != null) {
                        int top = firstView.getTop();
                        bannerOffset = top / 1.6f;
                        bannerImage.setTranslationY(bannerOffset);

                        // Within 10 px of the top the toolbar and shadow are fully transparent;
                        // once the header has scrolled a full imageHeight they are opaque.
                        if (top >= -10) {
                            toolbarLayout.getBackground().setAlpha(0);
                            actionBarShadow.getBackground().setAlpha(0);
                        } else {
                            if (-top >= imageHeight) {
                                toolbarLayout.getBackground().setAlpha(255);
                                actionBarShadow.getBackground().setAlpha(255);
                            } else {
                                // Computed in integer steps. Example with imageHeight 400 and top
                                // -100: 100 * 100 / 400 = 25 percent, then 25 * 255 / 100 = 63
                                // alpha.
                                int opacity = ((-top) * 100 / imageHeight) * 255 / 100;
                                toolbarLayout.getBackground().setAlpha(opacity);
                                actionBarShadow.getBackground().setAlpha(opacity);
                            }
                        }
                    }

                } else {
                    // Past the header the banner is shifted up by its full height, so it is
                    // entirely off screen.
                    bannerOffset = -bannerImage.getHeight();
                    bannerImage.setTranslationY(bannerOffset);
                }

                // i is the first visible position. Moving back toward the start relative to the
                // last idle position shows the write button, as does reaching the very top; moving
                // further down hides it. With no rows getChildAt(0) is null and the exception is
                // ignored.
                try {
                    currentTop = listView.getChildAt(0).getTop();
                    if (i <= currentPosition) {
                        // Example: idle at item 5 with top -20. While not idle, content moving
                        // down to top -5 on item 5 shows the button; moving up to top -40 on item
                        // 5 hides it.
                        if ((!scrollIdle && currentTop > lastTopOffset) || i == 0) {
                            updateFabVisibility(true);
                        } else if (i == currentPosition && currentTop < lastTopOffset) {
                            updateFabVisibility(false);
                        }
                    } else {
                        updateFabVisibility(false);
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    // Recorded on every state change, including the start of a fling, so a layout
                    // rebuild can restore the position.
                    savedFirstVisible = listView.getFirstVisiblePosition();
                    View topChild = listView.getChildAt(0);
                    if (topChild != null) {
                        savedFirstTop = topChild.getTop();
                    } else {
                        savedFirstTop = 0;
                    }
                    // Load-more: once scrolling stops, if fewer posts are loaded than
                    // wallTotalCount and the last visible row is within three of the end, a
                    // WallTask fetches the next page. getCount includes header and footer;
                    // example: 32 rows and last visible 29 meets 29 >= 32 - 3.
                    scrollIdle = false;
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                            && wallAdapter.getCount() < wallTotalCount
                            && listView.getLastVisiblePosition() >= listView.getCount() - 3) {
                        wallTask = new WallTask();
                        // Before API 11 execute already runs tasks in parallel; from API 11
                        // executeTask puts them on the thread pool. wallLoading prevents a second
                        // page request while one is running.
                        if (Build.VERSION.SDK_INT < 11) {
                            if (!wallLoading) wallTask.execute();
                        } else if (!wallLoading) executeTask(wallTask);
                    }
                    // image loading pauses while the list moves
                    wallAdapter.animationEnabled = true;
                    // Idle resumes image loading, turns item animation off and records the
                    // baseline position used by the write-button check; touch scrolling and
                    // flinging pause the image loader.
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            imageLoader.resume();

                            wallAdapter.animationEnabled = false;

                            scrollIdle = true;
                            currentPosition = listView.getFirstVisiblePosition();
                            try {
                                lastTopOffset = listView.getChildAt(0).getTop();
                            } catch (Exception ex) {

                            }
                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            imageLoader.pause();
                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            imageLoader.pause();
                            break;

                        default:
                            break;
                    }

                } catch (Exception ex) {
                    Utils.logError("Something goes wrong: " + ex.getMessage());
                }

            }

        });
    }

    /**
     * Shows a single-choice filter list: four entries when currentGroup.f is true and the type is
     * "page", three when only f is true, two otherwise. Nothing happens before currentGroup is
     * loaded. Picking an entry calls setPostFilter and closes the dialog.
     */
    public void showFilterDialog() {
        if (currentGroup != null) {
            filterDialogOpen = true;

            Resources res = activity.getResources();
            String[] filterstrings = null;

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            // checked is the dialog index of the current filter, the inverse of setPostFilter:
            // postFilter 2 is shown at index 3 and 3 at index 2. Example: postFilter 3 ticks the
            // third entry, postponed.
            int checked = 0;
            if (currentGroup.f && currentGroup.i.equals("page")) {
                filterstrings = new String[]{res.getString(com.quavoto.inhalerlite.R.string.allposts), res.getString(com.quavoto.inhalerlite.R.string.postsOfGroup), res.getString(com.quavoto.inhalerlite.R.string.postponed_posts), res.getString(com.quavoto.inhalerlite.R.string.suggested_posts)};
                switch (postFilter) {
                    case 1:
                        checked = 1;
                        break;
                    case 2:
                        checked = 3;
                        break;
                    case 3:
                        checked = 2;
                        break;
                    default:
                        break;
                }
                builder.setSingleChoiceItems(filterstrings, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        setPostFilter(item);
                        dialog.cancel();
                        filterDialogOpen = false;
                    }

                });
            } else if (currentGroup.f) {
                // The three-entry list has no suggested entry, so postFilter 2 falls to the
                // default and ticks index 0.
                filterstrings = new String[]{res.getString(com.quavoto.inhalerlite.R.string.allposts), res.getString(com.quavoto.inhalerlite.R.string.postsOfGroup), res.getString(com.quavoto.inhalerlite.R.string.postponed_posts)};
                switch (postFilter) {
                    case 1:
                        checked = 1;
                        break;
                    case 3:
                        checked = 2;
                        break;
                    default:
                        break;
                }
                builder.setSingleChoiceItems(filterstrings, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        setPostFilter(item);
                        dialog.cancel();
                        filterDialogOpen = false;
                    }

                });
            } else {
                // Only all posts and the owner's posts are offered here; any other current filter
                // ticks index 0.
                filterstrings = new String[]{res.getString(com.quavoto.inhalerlite.R.string.allposts), res.getString(com.quavoto.inhalerlite.R.string.postsOfGroup)};
                switch (postFilter) {
                    case 1:
                        checked = 1;
                        break;
                    default:
                        break;
                }
                builder.setSingleChoiceItems(filterstrings, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        setPostFilter(item);
                        dialog.cancel();
                        filterDialogOpen = false;
                    }

                });
            }
            builder.show();
        }
    }

    @TargetApi(11)
    void executeTask(AsyncTask t) {
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Adds a clickable row for one link: the small text shows link.c when it is not null and
     * link.a otherwise, the main text shows link.b, and a tap opens link.a parsed as a URI with
     * ACTION_VIEW.
     */
    public void addLinkView(final com.perm.kate.api.ab link, ViewGroup parent) {
        View v_1 = activity.getLayoutInflater().inflate(R.layout.link_view_small, null);
        ImageView linkImageView = (ImageView) v_1.findViewById(R.id.imageView);
        TextView textView = (TextView) v_1.findViewById(R.id.textView);
        TextView linkTextView = (TextView) v_1.findViewById(R.id.linkTextView);

        ImageButton remove = (ImageButton) v_1.findViewById(R.id.remove);
        if (link.c != null)
            linkTextView.setText(link.c);
        else
            linkTextView.setText(link.a);

        textView.setText(link.b);

        v_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link.a));
                startActivity(intent);
            }
        });
        parent.addView(v_1);
    }

    /**
     * Uses the content ClipboardManager with ClipData from API 11; the copy-link menu uses
     * android.text.ClipboardManager on older versions instead.
     */
    @TargetApi(11)
    void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * No busy state is shown through this hook; the load tasks drive their own progress views.
     */
    @Override
    public void setBusy(boolean busy) {
    }

    /**
     * Starts a GroupLoadTask unless a load is already running, in which case only the swipe
     * spinner is stopped so a pull-to-refresh does not keep spinning. refresh chooses the full
     * reload path in GroupLoadTask.onPreExecute, and animate enables the entry animation.
     */
    public void refreshWall(boolean refresh, boolean animate) {
        if (!wallLoading) {
            new GroupLoadTask(refresh, animate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Creates the side-menu adapter on the first call and afterwards only asks it to redraw. After
     * a layout rebuild the new ListView has no adapter yet, which is why onConfigurationChanged
     * sets it again afterwards.
     */
    void setupSideMenu() {
        if (sideMenuAdapter == null) {
            sideMenuAdapter = new SideMenuAdapter(this, AccountCache.sideMenuItems, leftDrawerList);
            leftDrawerList.setAdapter(sideMenuAdapter);
        } else
            sideMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the show animation only from GONE and the hide animation only from VISIBLE, so
     * repeated scroll events do not restart one that is already running; the animation listeners
     * set the final visibility.
     */
    void updateFabVisibility(boolean show) {
        if (fabEnabled && !fabAnimating && fabAllowed) {
            if (show) {
                if (writeButton.getVisibility() == View.GONE)
                    writeButton.startAnimation(showAnimation);
            } else if (writeButton.getVisibility() == View.VISIBLE) {
                writeButton.startAnimation(hideAnimation);
            }
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Opens the post composer as fragment 3 for this wall, in FloatingActivity on tablets. It
     * passes the admin flags when the group is loaded and randomKey so upload broadcasts can be
     * matched; an OK result under 4000 reloads the wall. The open animation scales up from the
     * write button's bounds.
     */
    void openComposer(boolean suggest) {
        Intent writeIntent;
        if (Utils.isTablet())
            writeIntent = new Intent(activity, FloatingActivity.class);
        else
            writeIntent = new Intent(activity, MainFragmentActivity.class);
        writeIntent.putExtra("fragment", 3);
        writeIntent.putExtra("owner_id", groupId);
        if (currentGroup != null) {
            writeIntent.putExtra("user_is_admin", currentGroup.f);
            writeIntent.putExtra("admin_level", currentGroup.H);
        }
        writeIntent.putExtra("random_key", randomKey);
        if (suggest)
            writeIntent.putExtra("suggest", true);
        // ActivityOptions.makeScaleUpAnimation and the Bundle overload of startActivityForResult
        // both need API 16.
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(writeButton, 0, 0, writeButton.getWidth(), writeButton.getHeight());
        startActivityForResult(writeIntent, 4000, options.toBundle());
    }

    @Override
    public Spinner getSpinner() {
        return null;
    }

    /**
     * Adds header content for currentGroup and sets menu and button states. It only adds views:
     * onProgressUpdate clears photoLayout, sideButtons and descriptionsLayout and trims descLayout
     * before calling it, and in initListViews the header is freshly inflated, so repeated calls do
     * not duplicate cards.
     */
    public void populateGroupInfo(boolean animate) {
        // Any exception ends the whole setup silently. Everything after the failing line is
        // skipped. Menu items not yet created are skipped; onCreateOptionsMenu applies them.
        try {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With currentGroup.f true and H above 1 (H is passed elsewhere as
                    // admin_level) a tap offers changing the photo or opening it; everyone else
                    // goes straight to the album viewer.
                    if (currentGroup.f && currentGroup.H > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        String[] items = new String[]{getString(R.string.change_photo), getString(R.string.open)};
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent;
                                switch (i) {
                                    case 0:
                                        // Opens the gallery fragment limited to one image; the
                                        // result returns under 4444 with result code 344 or 345.
                                        intent = new Intent(activity, MainFragmentActivity.class);
                                        intent.putExtra("fragment", 29);
                                        intent.putExtra("temp_images_count", 0);
                                        intent.putExtra("only_gallery", true);
                                        intent.putExtra("attach_limit", 1);
                                        startActivityForResult(intent, 4444);
                                        break;
                                    case 1:
                                        new AlbumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        builder.show();
                    } else {
                        new AlbumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                }
            });
            if (currentGroup.e) {
                // For members, invite is offered when d is false or f is true, and not for type
                // "page".
                if ((!currentGroup.d || currentGroup.f) && !currentGroup.i.equals("page") && inviteMenuItem != null)
                    inviteMenuItem.setVisible(true);
                if (leaveMenuItem != null)
                    leaveMenuItem.setVisible(true);
            } else {
                // Non-members see join for types containing "group" or "page" and the two attend
                // buttons for types containing "event"; the button row itself is shown in either
                // case.
                if (currentGroup.i.contains("group") || currentGroup.i.contains("page")) {
                    joinButton.setVisibility(View.VISIBLE);
                }
                if (currentGroup.i.contains("event")) {
                    attendButton.setVisibility(View.VISIBLE);
                    mayAttendButton.setVisibility(View.VISIBLE);
                }

                headerButtons.setVisibility(View.VISIBLE);
            }

            // When currentGroup.w is true the write button appears and may later be moved by
            // scrolling. With animations enabled and animate set, it grows from its centre over
            // 300 ms after a 500 ms delay, and fabAnimating blocks scroll-driven moves meanwhile.
            if (currentGroup.w) {
                fabAllowed = true;
                Animation anim = new ScaleAnimation(
                        0, 1,     // увеличение по x от 0 до 1
                        0, 1,     // увеличение по y от 0 до 1
                        Animation.RELATIVE_TO_SELF, .5f, // центр масштабирования по x
                        Animation.RELATIVE_TO_SELF, .5f);// center of scaling on y
                anim.setDuration(300);
                anim.setStartOffset(500);
                writeButton.setVisibility(View.VISIBLE);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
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
                anim.setInterpolator(new DecelerateInterpolator());
                if (AppPreferences.animations && animate)
                    writeButton.startAnimation(anim);
            } else {
                writeButton.setVisibility(View.GONE);
            }

            if (currentGroup.f && editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
            // When d is true the join button reads "send request", and non-members also lose the
            // write button and the photo strip.
            if (currentGroup.d) {
                joinButton.setText(activity.getResources().getString(com.quavoto.inhalerlite.R.string.sendrequest));
                if (!currentGroup.e) {
                    writeButton.setVisibility(View.GONE);
                    headerPhotos.setVisibility(View.GONE);
                }
            }
            // The message button follows currentGroup.M; its padding then follows membership
            // through applyJoinPadding.
            if (currentGroup.M) {
                sendMessageButton.setVisibility(View.VISIBLE);
                applyJoinPadding();
            } else {
                sendMessageButton.setVisibility(View.GONE);
            }
            if (currentGroup.G && bookmarkMenuItem != null) {
                bookmarkMenuItem.setTitle(getString(com.quavoto.inhalerlite.R.string.remove_from_bookmarks));
            } else if (bookmarkMenuItem != null) {
                bookmarkMenuItem.setTitle(getString(com.quavoto.inhalerlite.R.string.bookmark));
            }

            // Strings of one character or less are skipped; both parts share one description card.
            if (currentGroup.l.length() > 1 || currentGroup.u.length() > 1) {
                DescriptionView descriptionView = new DescriptionView(activity, getString(com.quavoto.inhalerlite.R.string.description));
                if (currentGroup.l.length() > 1)
                    descriptionView.addDetail(null, currentGroup.l);
                if (currentGroup.u.length() > 1)
                    descriptionView.addDetail(getString(com.quavoto.inhalerlite.R.string.site), currentGroup.u);
                descLayout.addView(descriptionView);
                infoCard.setVisibility(View.VISIBLE);
            }

            // The place line joins the present parts with ", ". Example: E "A" and q above 0 with
            // s "B" and r 0 gives "A, B"; with E empty it is just "B".
            if (currentGroup.q > 0 || currentGroup.E.length() > 0 || currentGroup.r > 0) {
                DescriptionView descriptionView = new DescriptionView(activity, getString(com.quavoto.inhalerlite.R.string.place));
                String detail = "";
                if (currentGroup.E.length() > 0)
                    detail = currentGroup.E;
                if (currentGroup.q > 0) {
                    if (detail.length() > 0)
                        detail += ", ";
                    detail += currentGroup.s;
                }
                if (currentGroup.r > 0) {
                    if (detail.length() > 0)
                        detail += ", ";
                    detail += currentGroup.t;
                }
                descriptionView.addDetail(null, detail);
                descLayout.addView(descriptionView);
                infoCard.setVisibility(View.VISIBLE);
            }


            // o_3 and p are shown as start and end times when above zero, each formatted with
            // Utils.formatDateTime.
            if (currentGroup.o_3 > 0L || currentGroup.p > 0L) {
                DescriptionView descriptionView = new DescriptionView(activity, getString(com.quavoto.inhalerlite.R.string.time));
                if (currentGroup.o_3 > 0L)
                    descriptionView.addDetail(getString(com.quavoto.inhalerlite.R.string.startsAt), Utils.formatDateTime(currentGroup.o_3, true).toString());
                if (currentGroup.p > 0L)
                    descriptionView.addDetail(getString(com.quavoto.inhalerlite.R.string.endsAt), Utils.formatDateTime(Long.valueOf(currentGroup.p), true).toString());
                descLayout.addView(descriptionView);
                infoCard.setVisibility(View.VISIBLE);
            }

            // One row per contact: avatar from contact.j, name from c and d, and the ag text that
            // parseGroupResponse copied from the matching entry of currentGroup.I. A tap opens
            // that contact's profile.
            if (currentGroup.J != null) {
                DescriptionView descriptionView = new DescriptionView(activity, getString(com.quavoto.inhalerlite.R.string.contacts));
                descLayout.addView(descriptionView);
                for (int i = 0; i < currentGroup.J.size(); i++) {
                    final User contact = currentGroup.J.get(i);
                    View v = activity.getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.link_view_small, null);
                    ImageView linkImageView = (ImageView) v.findViewById(com.quavoto.inhalerlite.R.id.imageView);
                    TextView textView = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.textView);
                    TextView linkTextView = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.linkTextView);
                    linkTextView.setMaxLines(5);
                    linkImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage(contact.j, linkImageView, Lounge.avatarOptions);

                    textView.setText(contact.c + " " + contact.d);
                    linkTextView.setText(contact.ag);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.startProfile(contact.a);
                        }
                    });
                    descLayout.addView(v);
                }
            }

            // At most three links are added at first. At index 3 a "more" button is added and the
            // loop stops; its click adds the links from index 3 onward and hides itself. Example:
            // five links show three, then the other two after the click.
            if (currentGroup.F != null) {
                DescriptionView descriptionView = new DescriptionView(activity, getString(com.quavoto.inhalerlite.R.string.links));
                descLayout.addView(descriptionView);
                for (int i = 0; i < currentGroup.F.size(); i++) {
                    if (i != 3) {
                        final com.perm.kate.api.ab link = currentGroup.F.get(i);
                        addLinkView(link, descLayout);
                    } else {
                        final Button moreLinksButton = new Button(activity);
                        moreLinksButton.setText(getString(R.string.more));
                        moreLinksButton.setBackgroundResource(com.quavoto.inhalerlite.R.drawable.imagebutton_selector);
                        moreLinksButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(com.quavoto.inhalerlite.R.dimen.text_normal_static));
                        moreLinksButton.setTextColor(activity.getResources().getColor(com.quavoto.inhalerlite.R.color.text_secondary));
                        moreLinksButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                        moreLinksButton.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(40.0F)));
                        descriptionsLayout.addView(moreLinksButton);
                        moreLinksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                for (int j = 3; j < currentGroup.F.size(); j++) {
                                    final com.perm.kate.api.ab link = currentGroup.F.get(j);
                                    addLinkView(link, descLayout);
                                }
                                moreLinksButton.setVisibility(View.GONE);
                            }
                        });
                        break;
                    }
                }
                infoCard.setVisibility(View.VISIBLE);
            }

            // A non-empty m gets a dotted divider and a button with m as its text; the button
            // opens fragment 32 for the negated currentGroup.a with m as the title.
            if (currentGroup.m.length() > 0) {
                ImageView dottedLineView = new ImageView(activity);
                dottedLineView.setBackgroundResource(R.drawable.dotted);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                dottedLineView.setLayoutParams(params);
                descriptionsLayout.addView(dottedLineView);
                Button contactNameButton = new Button(activity);
                contactNameButton.setText(currentGroup.m);
                contactNameButton.setBackgroundResource(com.quavoto.inhalerlite.R.drawable.imagebutton_selector);
                contactNameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(com.quavoto.inhalerlite.R.dimen.text_normal_static));
                contactNameButton.setTextColor(activity.getResources().getColor(com.quavoto.inhalerlite.R.color.text_primary));
                contactNameButton.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-LIGHT.TTF"), Typeface.ITALIC);

                contactNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, MainFragmentActivity.class);
                        intent.putExtra("fragment", 32);
                        intent.putExtra("group_id", -currentGroup.a);
                        intent.putExtra("title", currentGroup.m);
                        startActivity(intent);
                    }
                });
                contactNameButton.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(48.0F)));
                descriptionsLayout.addView(contactNameButton);
                infoCard.setVisibility(View.VISIBLE);
            }

            // lastCoverUrl is updated as soon as the request is made, before the image arrives.
            if (lastCoverUrl != currentGroup.k) {
                imageLoader.loadImage(currentGroup.k, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {

                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, final Bitmap bitmap) {
                        if (bitmap != null) {
                            // One downloaded image feeds both views: a blurred copy (radius 6) for
                            // the banner and a circular crop for the avatar.
                            bannerImage.setImageBitmap(StackBlur.blurBitmap(activity, bitmap, 6));
                            avatarView.setImageBitmap(Utils.makeCircle(bitmap));
                        }
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {

                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {

                    }

                });

                lastCoverUrl = currentGroup.k;
            }

            nameView.setText(currentGroup.b);
            statusView.setText(currentGroup.n);
            // The status line is only made visible here, when n has text.
            if (currentGroup.n.length() > 0)
                statusView.setVisibility(View.VISIBLE);
            // The members button appears only when x is above 0; it opens fragment 51 with the
            // role, type and d flags of the group.
            if (currentGroup.x > 0) {
                View v = activity.getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.profile_sidebutton_view, null);
                TextView title = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.title);
                TextView counter = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.counter);
                title.setText(activity.getResources().getString(com.quavoto.inhalerlite.R.string.members));
                counter.setText(String.valueOf(currentGroup.x));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        if (Utils.isTablet())
                            intent = new Intent(activity, FloatingActivity.class);
                        else
                            intent = new Intent(activity, MainFragmentActivity.class);
                        intent.putExtra("fragment", 51);
                        intent.putExtra("admin", currentGroup.f);
                        intent.putExtra("admin_level", currentGroup.H);
                        intent.putExtra("id", currentGroup.a);
                        intent.putExtra("is_event", currentGroup.i.equals("event"));
                        intent.putExtra("closed", currentGroup.d);
                        intent.putExtra("is_public", currentGroup.i.equals("page"));
                        startActivity(intent);
                    }
                });
                sideButtons.addView(v);
            }
            {
                // Albums, music and videos buttons are always added, and a count of 0 shows "-".
                // Example: z 0 shows "-", z 12 shows "12".
                View v = activity.getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.profile_sidebutton_view, null);
                TextView title = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.title);
                TextView counter = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.counter);
                title.setText(activity.getResources().getString(com.quavoto.inhalerlite.R.string.albums));
                counter.setText((currentGroup.z == 0) ? "-" : String.valueOf(currentGroup.z));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, MainFragmentActivity.class);
                        intent.putExtra("fragment", 18);
                        intent.putExtra("uid", groupId);
                        intent.putExtra("is_admin", currentGroup.f);
                        startActivity(intent);
                    }
                });
                sideButtons.addView(v);

            }


            {
                View v = activity.getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.profile_sidebutton_view, null);
                TextView title = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.title);
                TextView counter = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.counter);
                title.setText(activity.getResources().getString(com.quavoto.inhalerlite.R.string.music));
                counter.setText((currentGroup.D == 0) ? "-" : String.valueOf(currentGroup.D));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, MainFragmentActivity.class);
                        intent.putExtra("fragment", 26);
                        intent.putExtra("user_id", -currentGroup.a);
                        startActivity(intent);
                    }
                });
                sideButtons.addView(v);
            }

            {
                View v = activity.getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.profile_sidebutton_view, null);
                TextView title = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.title);
                TextView counter = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.counter);
                title.setText(activity.getResources().getString(com.quavoto.inhalerlite.R.string.videos));
                counter.setText((currentGroup.B == 0) ? "-" : String.valueOf(currentGroup.B));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, MainFragmentActivity.class);
                        intent.putExtra("fragment", 11);
                        intent.putExtra("uid", groupId);
                        intent.putExtra("is_admin", currentGroup.f);
                        startActivity(intent);
                    }
                });
                sideButtons.addView(v);

            }

            // Topics appear when A is above 0 or g is true; the counter shows A as it is, so 0
            // reads "0" here rather than "-".
            if (currentGroup.A > 0 || currentGroup.g) {
                View v = activity.getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.profile_sidebutton_view, null);
                TextView title = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.title);
                TextView counter = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.counter);
                title.setText(activity.getResources().getString(com.quavoto.inhalerlite.R.string.topics));
                counter.setText(String.valueOf(currentGroup.A));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        if (!Utils.isTablet()) {
                            intent = new Intent(activity, MainFragmentActivity.class);
                        } else {
                            intent = new Intent(activity, FloatingActivity.class);
                        }
                        intent.putExtra("fragment", 17);
                        // Sends the negated groupId as gid, with g passed as can_create_topic.
                        intent.putExtra("gid", -groupId.longValue());
                        intent.putExtra("is_admin", currentGroup.f);
                        intent.putExtra("can_create_topic", currentGroup.g);
                        startActivity(intent);
                    }
                });
                sideButtons.addView(v);
            }

            // Documents appear when C is above 0 or h is true; h is passed on as can_upload.
            if (currentGroup.C > 0 || currentGroup.h) {
                View v = activity.getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.profile_sidebutton_view, null);
                TextView title = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.title);
                TextView counter = (TextView) v.findViewById(com.quavoto.inhalerlite.R.id.counter);
                title.setText(activity.getResources().getString(com.quavoto.inhalerlite.R.string.documents));
                counter.setText((currentGroup.C == 0) ? "-" : String.valueOf(currentGroup.C));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, MainFragmentActivity.class);
                        intent.putExtra("fragment", 8);
                        intent.putExtra("can_upload", currentGroup.h);
                        intent.putExtra("uid", groupId);
                        startActivity(intent);
                    }
                });
                sideButtons.addView(v);

            }

            // The suggest item is shown for members of a "page" when w is false.
            if (currentGroup.e && currentGroup.i.equals("page") && !currentGroup.w && suggestMenuItem != null) {
                suggestMenuItem.setVisible(true);
            }
        } catch (Exception ex) {
        }

        // Outside the try, so these buttons are updated even when the setup above stopped early.
        // In filters 0 and 1 they offer the suggested and postponed lists with their counts K and
        // L; in filters 2 and 3 the postponed button reads "show all posts" and the suggested one
        // is hidden.
        if (postFilter == 0 || postFilter == 1) {
            if (currentGroup != null) {
                if (currentGroup.K > 0) {
                    suggestedButton.setVisibility(View.VISIBLE);
                    // The format string depends on currentGroup.f but takes K as its number in
                    // both cases.
                    suggestedButton.setText(String.format(currentGroup.f ? getString(R.string.show_suggestions) : getString(com.quavoto.inhalerlite.R.string.you_suggested_posts), Integer.valueOf(currentGroup.K)));
                } else
                    suggestedButton.setVisibility(View.GONE);

                if (currentGroup.L > 0) {
                    postponedButton.setVisibility(View.VISIBLE);
                    postponedButton.setText(String.format(getString(com.quavoto.inhalerlite.R.string.show_postponed), Integer.valueOf(currentGroup.L)));
                } else
                    postponedButton.setVisibility(View.GONE);
            }
        } else {
            postponedButton.setVisibility(View.VISIBLE);
            postponedButton.setText(getString(com.quavoto.inhalerlite.R.string.show_all_posts));
            suggestedButton.setVisibility(View.GONE);
        }
    }

    /**
     * toolbarLayout, which initViews hands to TabScrollHelper as the header that follows
     * scrolling.
     */
    @Override
    public ViewGroup getContainer() {
        return toolbarLayout;
    }

    @Override
    public View getContentView() {
        return null;
    }

    /**
     * Inflates the list header and footer, finds the header views, wires their buttons, reads the
     * intent extras and builds api, then either starts the first load or reattaches the data kept
     * from before a rebuild. The header joins the list only once data exists.
     */
    void initListViews() {

        footerView = getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.vkprofilefooter, null);
        headerView = getLayoutInflater().inflate(com.quavoto.inhalerlite.R.layout.group_header, null);
        listView = (ListView) findViewById(com.quavoto.inhalerlite.R.id.vkProfileListView);
        emptyMessageView = (TextView) headerView.findViewById(com.quavoto.inhalerlite.R.id.message);

        // Side padding comes from the theme's action bar size: actionBarHeight / 3 times
        // side_card_padding_multiplier. Example: 168 px and multiplier 2 give 56 * 2 = 112 px on
        // each side.
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = getResources().getInteger(com.quavoto.inhalerlite.R.integer.side_card_padding_multiplier);
        int sides = actionBarHeight / 3 * padding;
        params.setMargins(sides, 0, sides, 0);
        listView.setPadding(sides, 0, sides, 0);
        // Rows may draw into the side padding instead of being clipped at its edge.
        listView.setClipToPadding(false);

        slideInAnimation = AnimationUtils.loadAnimation(activity, com.quavoto.inhalerlite.R.anim.top_to_down);

        progressBar = (ProgressBar) findViewById(com.quavoto.inhalerlite.R.id.progressBar);
        writeButton = (FloatingActionButton) findViewById(com.quavoto.inhalerlite.R.id.write_button);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openComposer(false);
            }
        });
        writeButton.setColor(Lounge.themeManager.overlayColor);
        postponedButton = (Button) headerView.findViewById(com.quavoto.inhalerlite.R.id.postponed_button);
        postponedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (postFilter == 0 || postFilter == 1)
                    setPostFilter(2);
                else
                    setPostFilter(0);
            }
        });

        suggestedButton = (Button) headerView.findViewById(com.quavoto.inhalerlite.R.id.suggested_button);

        suggestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPostFilter(3);
            }
        });
        // The footer is added as not selectable, so it takes no clicks; the empty adapter set
        // after it lets the footer's progress bar show before wallAdapter exists.
        listView.addFooterView(footerView, null, false);
        String[] mStrings = new String[0];
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, mStrings);


        listView.setAdapter(adapter);

        footerProgress = (ProgressBar) footerView.findViewById(com.quavoto.inhalerlite.R.id.vkProfileFooterProgressBar);

        headerMoreLayout = headerView.findViewById(com.quavoto.inhalerlite.R.id.vkProfileHeaderMoreLayout);

        photoLayout = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderPhotoLayout);
        headerPhotos = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderPhotosLayout);
        nameView = (TextView) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderName);
        infoCard = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderInfoCard);
        statusView = (TextView) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderStatus);
        moreLayout = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.de);
        descriptionsLayout = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.des);
        sideButtons = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.profileSideButtonsLayout);
        avatarView = (ImageView) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderAvatar);
        mayAttendButton = (RoundedButton) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderMayAttendButton);
        joinButton = (RoundedButton) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderJoinButton);
        attendButton = (RoundedButton) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkGroupHeaderAttendButton);
        // mayAttendButton uses RoundedButton's transparent style, while attendButton keeps the
        // default one.
        mayAttendButton.setTransparent(true);
        sendMessageButton = (RoundedButton) headerView.findViewById(com.quavoto.inhalerlite.R.id.send_message_button);

        headerButtons = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.vkProfileHeaderButtonsLayout);
        sideButtonsHolder = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.profileSideButtonsLayout);
        stubLeft = (View) findViewById(com.quavoto.inhalerlite.R.id.vkProfileStubLeft);
        descLayout = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.descLayout);
        bannerImage = (ImageView) findViewById(com.quavoto.inhalerlite.R.id.banner);
        // Restores the parallax offset kept from before a rebuild; it is 0 on first creation.
        bannerImage.setTranslationY(bannerOffset);

        // Multiplying by grey 150 darkens the banner: a white pixel becomes 150 on each channel.
        int color = Color.rgb(150, 150, 150);
        bannerImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        moreLayout = (ViewGroup) headerView.findViewById(com.quavoto.inhalerlite.R.id.de);
        moreButton = (Button) headerView.findViewById(com.quavoto.inhalerlite.R.id.moreButton);
        // Toggles the extra info block and swaps the arrow icon. infoExpanded survives a rebuild,
        // and the check below reapplies it to the new views.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoExpanded) {
                    moreLayout.setVisibility(View.GONE);
                    infoExpanded = false;
                    moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quavoto.inhalerlite.R.drawable.ic_action_expand, 0);
                } else {
                    moreLayout.setVisibility(View.VISIBLE);
                    infoExpanded = true;
                    moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quavoto.inhalerlite.R.drawable.ic_action_collapse, 0);
                }
            }
        });
        if (infoExpanded) {
            moreLayout.setVisibility(View.VISIBLE);
            moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quavoto.inhalerlite.R.drawable.ic_action_collapse, 0);
        } else {
            moreLayout.setVisibility(View.GONE);
            moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quavoto.inhalerlite.R.drawable.ic_action_expand, 0);
        }

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinTask = new JoinTask();
                joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }
        });

        attendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinTask = new JoinTask();
                // The attend buttons set joinAsMayAttend before starting JoinTask, which passes it
                // to the join call.
                joinAsMayAttend = false;
                joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }
        });

        mayAttendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinTask = new JoinTask();
                joinAsMayAttend = true;
                joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }
        });

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VkDialogActivity.class);
                // The dialog id is currentGroup.a plus 1,000,000,000; example: 42 becomes
                // 1000000042.
                intent.putExtra("user_id", currentGroup.a + 1000000000L);
                intent.putExtra("first_name", currentGroup.b);
                intent.putExtra("last_name", "");
                intent.putExtra("user_photo", currentGroup.c);
                startActivity(intent);
            }
        });

        // Opens a post's detail as fragment 4, passing the names and photos the load tasks filled
        // in and the raw JSON kept in C as "unparsed". Admin extras are added when currentGroup.f
        // is true; an OK result under 5000 reloads the wall.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for the header, so the list position maps to the
                // right post without adjustment; header and footer were added as not selectable.
                com.perm.kate.api.ba wallMessage = (com.perm.kate.api.ba) listView.getItemAtPosition(position);
                final Intent intent;
                if (Utils.isTablet()) {
                    intent = new Intent(activity, FloatingActivity.class);
                } else {
                    intent = new Intent(activity, MainFragmentActivity.class);
                }
                intent.putExtra("fragment", 4);
                intent.putExtra("owner_id", groupId);
                intent.putExtra("post_id", wallMessage.e_3);
                intent.putExtra("first_name", wallMessage.s);
                intent.putExtra("last_name", wallMessage.t);
                intent.putExtra("copy_owner_name", wallMessage.u);
                intent.putExtra("group_name", wallMessage.v);
                intent.putExtra("photo_medium_rec", wallMessage.w);
                intent.putExtra("copy_owner_id", wallMessage.z);
                intent.putExtra("unparsed", wallMessage.C);
                intent.putExtra("copy_photo", wallMessage.x);
                intent.putExtra("signer_name", wallMessage.n);
                intent.putExtra("group_id", groupId);
                if (currentGroup != null && currentGroup.f) {
                    intent.putExtra("as_admin", true);
                    intent.putExtra("admin_level", currentGroup.H);
                }
                startActivityForResult(intent, 5000);
            }

        });

        // Builds a per-post action list whose entries depend on role and filter; each entry
        // carries a key the click handler dispatches on. Any exception, for example before
        // currentGroup is loaded, skips the menu but the press still counts as handled.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                final com.perm.kate.api.ba wallMessage;
                try {
                    wallMessage = (com.perm.kate.api.ba) listView.getItemAtPosition(position);
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(activity);
                    final StringPairList menuItems = new StringPairList();

                    menuItems.add(activity.getString(com.quavoto.inhalerlite.R.string.send_to_friend), "send_to_friend");

                    // Pinning needs H above 1 and the all or owner filter.
                    if (currentGroup.H > 1 && postFilter <= 1) {
                        menuItems.add(wallMessage.D ? activity.getString(com.quavoto.inhalerlite.R.string.unpin_post) : activity.getString(com.quavoto.inhalerlite.R.string.pin_post), "pin");
                    }
                    // Banning needs currentGroup.f and a post whose a is positive.
                    if (currentGroup.f && wallMessage.a > 0L)
                        menuItems.add(activity.getString(com.quavoto.inhalerlite.R.string.ban_user), "ban_user");
                    // In the suggests filter (2) the action is labelled publish now, in postponed
                    // (3) edit and publish now.
                    if (postFilter == 2 || postFilter == 3) {
                        menuItems.add(activity.getString(postFilter == 2 ? com.quavoto.inhalerlite.R.string.publish_now : com.quavoto.inhalerlite.R.string.edit_publish_now), "publish_now");
                    }

                    // Delete is offered when H is above 1, when H is 1 and the post's a is
                    // positive, or when the post's a equals the current account's id.
                    if (currentGroup.H > 1 || (currentGroup.H == 1 && wallMessage.a > 0L) || wallMessage.a == AccountCache.userId) {
                        menuItems.add(activity.getString(com.quavoto.inhalerlite.R.string.delete), "delete");
                    }
                    builder.setItems(menuItems.toArray(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int idm) {
                            // Converts the list position to an adapter index for DeletePostTask;
                            // example: position 3 with one header becomes 2.
                            final int i = position - listView.getHeaderViewsCount();
                            String value = menuItems.getValue(idm);
                            if (value == "delete") {
                                AlertDialog.Builder builder;

                                builder = new AlertDialog.Builder(activity);
                                builder.setMessage(activity.getString(com.quavoto.inhalerlite.R.string.areYouSureRemovePost));
                                builder.setPositiveButton(activity.getResources().getString(com.quavoto.inhalerlite.R.string.delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        DeletePostTask deletePostTask = new DeletePostTask();
                                        // Arguments must match DeletePostTask's casts: Long post
                                        // id, Long owner, Integer index.
                                        deletePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wallMessage.e_3, groupId, i);
                                    }

                                });
                                builder.setNegativeButton(activity.getResources().getString(com.quavoto.inhalerlite.R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            } else if (value == "send_to_friend") {
                                Intent intent = new Intent(activity, MainFragmentActivity.class);
                                intent.putExtra("fragment", 6);
                                intent.putExtra("select", true);
                                startActivityForResult(intent, requestFriendPickCode);
                                // groupId holds the negated id, so for groupId -42 and post 7 this
                                // gives "wall-42_7", the same form showSharePostDialog builds.
                                pendingShareTarget = "wall" + groupId + "_" + String.valueOf(wallMessage.e_3);
                            } else if (value == "publish_now") {
                                Intent intent;
                                if (Utils.isTablet())
                                    intent = new Intent(GroupActivity.this, FloatingActivity.class);
                                else
                                    intent = new Intent(GroupActivity.this, MainFragmentActivity.class);
                                intent.putExtra("fragment", 3);
                                intent.putExtra("edit", true);
                                // suggested is true only for filter 2. The post goes to the
                                // composer with its raw JSON, and an OK result under 5000 reloads
                                // the wall.
                                intent.putExtra("suggested", (postFilter == 2));
                                intent.putExtra("post_id", wallMessage.e_3);
                                intent.putExtra("wall_message", wallMessage.C);
                                intent.putExtra("from_news", false);
                                intent.putExtra("owner_id", groupId);
                                startActivityForResult(intent, 5000);
                            } else if (value == "pin") {
                                // The pin entry runs LikeTask, which chooses its call by the
                                // post's D flag and reloads the wall on a true result.
                                toggleLike(wallMessage);
                            } else if (value == "ban_user") {
                                // Kept in banTask so that, after the views are rebuilt,
                                // initListViews can reopen the dialog while its dialogOpen is
                                // true.
                                banTask = new BanUserDialog(activity, Long.valueOf(wallMessage.a), groupId);
                                banTask.show2();
                            }
                        }
                    });
                    builder.create().show();
                } catch (Exception ex) {
                }
                return true;
            }


        });
        getResources().getDimensionPixelSize(com.quavoto.inhalerlite.R.dimen.profile_background_image_height);

        randomKey = Utils.randomInt(0, 999999);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 when "uid" is absent.
            groupId = extras.getLong("uid");
            firstName = extras.getString("first_name");
            lastName = extras.getString("last_name");
            online = extras.getBoolean("online");
            photoMedium = extras.getString("photo_medium");
        }
        // re-show the ban dialog if it was open before the views were rebuilt
        if (banTask != null && banTask.dialogOpen) {
            banTask.show2();
        }
        // api stays null without a token; the tasks that use it call it inside try blocks.
        if (AccountCache.token != null) {
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }
        // On first creation the wall is loaded from the network or cache. After a rebuild the
        // existing adapter and currentGroup are reattached to the new views: header re-added, info
        // rebuilt, photos redrawn and the scroll position restored.
        if (wallAdapter == null) {
            refreshWall(true, true);
        } else {
            if (listView.getHeaderViewsCount() == 0) {
                listView.addHeaderView(headerView, null, false);
            }
            bannerImage.setVisibility(View.VISIBLE);
            populateGroupInfo(true);
            showPhotos();
            wallAdapter.notifyDataSetChanged();
            listView.setAdapter(wallAdapter);
            listView.setSelectionFromTop(savedFirstVisible, savedFirstTop);
        }
    }

    /**
     * Adds one thumbnail per entry of photoList to photoLayout, each 80 dp high, with the width
     * taken from Utils.calcAspectSize's pair, whose first value is used as width and second as
     * height. A tap opens PhotoViewTask at that index. A null photoList ends in the catch and is
     * only logged.
     */
    public void showPhotos() {
        try {
            ArrayList<ArrayList<Photo>> fGrid;
            ArrayList<ArrayList<Integer>> fSizes;
            ArrayList<Integer> fHeights = new ArrayList<Integer>();

            fGrid = new ArrayList<ArrayList<Photo>>();
            fSizes = new ArrayList<ArrayList<Integer>>();

            // The strip is only made visible here; with an empty list it stays as it was.
            if (photoList.size() > 0)
                headerPhotos.setVisibility(View.VISIBLE);

            for (int i = 0; i < photoList.size(); i++) {
                ImageView photoImageView = new ImageView(activity);

                final Photo photo = photoList.get(i);
                Pair pair = Utils.calcAspectSize(photo.r, photo.s, 0, Utils.dpToPx(80.0F), false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(((Integer) pair.first).intValue(), ((Integer) pair.second).intValue());
                photoImageView.setLayoutParams(params);

                photoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                photoImageView.setAdjustViewBounds(true);
                photoImageView.setPadding(3, 3, 3, 3);
                final int position = i;
                photoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PhotoViewTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                });

                imageLoader.displayImage(photo.A, photoImageView);
                photoLayout.addView(photoImageView);
            }
        } catch (Exception ex) {
            Utils.logError("profile: " + ex.getMessage());
        }
    }

    /**
     * Finishes the flows that started a picker, editor or composer, keyed by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AlertDialog.Builder builder;
        switch (requestCode) {
            case requestFriendPickCode:
                if (resultCode == RESULT_OK && intent != null) {
                    final long chatId = intent.getLongExtra("chat_id", 0L);
                    final long userId = intent.getLongExtra("user_id", 0L);
                    // A zero for both ids means nothing was picked, so no dialog appears.
                    if (chatId != 0L || userId != 0L) {
                        builder = new AlertDialog.Builder(activity);
                        builder.setTitle(com.quavoto.inhalerlite.R.string.newmessage);
                        final LinearLayout moderator = new LinearLayout(activity);
                        moderator.setOrientation(LinearLayout.VERTICAL);
                        moderator.setGravity(Gravity.CENTER_HORIZONTAL);
                        final EditText input = new EditText(activity);

                        moderator.setPadding(20, 20, 20, 5);

                        input.setHint(com.quavoto.inhalerlite.R.string.composemessage);
                        moderator.addView(input);
                        builder.setView(moderator);
                        builder.setPositiveButton(com.quavoto.inhalerlite.R.string.send, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String text = input.getText().toString();
                                SendMessageTask sendMessageTask = new SendMessageTask();
                                // Arguments must match SendMessageTask's casts: String text,
                                // String target, Long user id, Long chat id. pendingShareTarget
                                // was set before the picker opened.
                                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text, pendingShareTarget, userId, chatId);
                            }
                        });
                        builder.setNegativeButton(com.quavoto.inhalerlite.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
                break;
            case requestGroupPickCode:
                if (resultCode == RESULT_OK && intent != null) {
                    // This local groupId shadows the field; it is the community returned by the
                    // picker.
                    long groupId = intent.getLongExtra("group_id", 0L);
                    Utils.logError(String.valueOf(groupId));
                    if (groupId != 0L) {
                        builder = new AlertDialog.Builder(activity);
                        builder.setTitle(com.quavoto.inhalerlite.R.string.reposttitle);
                        final LinearLayout moderator = new LinearLayout(activity);
                        moderator.setOrientation(LinearLayout.VERTICAL);
                        moderator.setGravity(Gravity.CENTER_HORIZONTAL);
                        final EditText input = new EditText(activity);

                        moderator.setPadding(20, 20, 20, 5);

                        input.setHint(com.quavoto.inhalerlite.R.string.composemessage);
                        moderator.addView(input);
                        builder.setView(moderator);
                        // A final copy is needed for the anonymous listener to read the picked id.
                        final long gid = groupId;
                        builder.setPositiveButton(com.quavoto.inhalerlite.R.string.send, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String text = input.getText().toString();
                                RepostTask repostTask = new RepostTask();
                                // asGroup is true here, so RepostTask leaves the local post
                                // counters untouched.
                                repostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingSharePostId, pendingShareOwnerId, pendingShareType, text, true, gid);
                            }
                        });
                        builder.setNegativeButton(com.quavoto.inhalerlite.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
                break;
            case requestInviteCode:
                if (resultCode == RESULT_OK && intent != null) {
                    long userId = intent.getLongExtra("uid", 0L);
                    // The picked user is invited through InviteTask, which shows a toast only on
                    // success.
                    InviteTask inviteTask = new InviteTask(userId);
                    inviteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
                break;
            // 4000 comes from openComposer and 5000 from the post detail, edit and publish
            // screens; an OK result reloads the wall unless a load is running.
            case 4000:
                if (resultCode == RESULT_OK && !wallLoading) {
                    refreshWall(true, true);
                }
                break;
            case 5000:
                if (resultCode == RESULT_OK && !wallLoading) {
                    refreshWall(true, true);
                }
                break;
            case 10000:
                if (resultCode == RESULT_OK) {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // The chosen account id goes to MainActivity, and CLEAR_TOP closes this screen
                    // when MainActivity is below it.
                    mainIntent.putExtra("user_id", intent.getLongExtra("user_id", -1L));
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
                break;
            // default sits before case 4444; Java matches case labels regardless of their order,
            // so 4444 is still reached.
            default:
                break;
            case 4444:
                if (intent != null) {
                    switch (resultCode) {
                        // 344 returns gallery items, of which only the first path is uploaded; 345
                        // returns one image URI string. Both ask for confirmation and then start
                        // UploaderService task 7 for the negated currentGroup.a.
                        case 344:
                            ArrayList buckets = intent.getParcelableArrayListExtra("selected_bucket_items");
                            if (buckets != null) {
                                final com.perm.kate.api.Photo photo = new com.perm.kate.api.Photo();
                                final BucketItem bucketItem = (BucketItem) buckets.get(0);
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                                builder1.setMessage(getString(com.quavoto.inhalerlite.R.string.confirm_start_uploading));
                                builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent sendIntent = new Intent(activity, UploaderService.class);
                                        sendIntent.putExtra("task", 7);
                                        sendIntent.putExtra("path", bucketItem.path);
                                        sendIntent.putExtra("owner_id", -currentGroup.a);
                                        activity.startService(sendIntent);
                                    }
                                });
                                builder1.setNegativeButton(getString(com.quavoto.inhalerlite.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder1.show();
                            }
                            break;
                        case 345:
                            try {
                                final com.perm.kate.api.Photo photo = new com.perm.kate.api.Photo();
                                final Uri imageUri = Uri.parse(intent.getStringExtra("image_path"));
                                // Notifies content observers registered for this URI before the
                                // upload dialog appears.
                                getContentResolver().notifyChange(imageUri, null);

                                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                                builder2.setMessage(getString(com.quavoto.inhalerlite.R.string.confirm_start_uploading));
                                builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent sendIntent = new Intent(activity, UploaderService.class);
                                        sendIntent.putExtra("task", 7);
                                        sendIntent.putExtra("path", imageUri.getPath());
                                        sendIntent.putExtra("owner_id", -currentGroup.a);
                                        startService(sendIntent);
                                    }
                                });
                                builder2.setNegativeButton(getString(com.quavoto.inhalerlite.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder2.show();
                            } catch (Exception ex) {
                                Toast.makeText(activity, com.quavoto.inhalerlite.R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs for every result under 4444 that carries an intent, whatever the result
                    // code.
                    wallAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Rebuilds the whole UI for the new configuration while keeping the loaded data in fields: the
     * layout is inflated again and initViews runs, which reattaches wallAdapter and restores
     * scroll, banner offset and the expanded state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.profile_activity);
        // Makes populateGroupInfo load the cover again into the new banner and avatar.
        lastCoverUrl = "";
        initViews();
        setupSideMenu();
        // setupSideMenu only redraws an existing adapter, so the adapter is attached here to the
        // new drawer list.
        leftDrawerList.setAdapter(sideMenuAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that inflated views
        // use it.
        setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21) {
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor);
            setTaskDescription(tDesc);
            // Layout extends under the status bar, with the padding added in initViews, and the
            // status bar itself gets a translucent black tint.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(0x30000000);
        }
        setContentView(R.layout.profile_activity);
        activity = this;
        // Account data must be loaded before initViews, because the side-menu header reads
        // AccountCache.
        if (Lounge.currentVkUserId.longValue() == 0L)
            Lounge.loadCurrentAccount(this);
        if (AccountCache.userId == 0L)
            AccountCache.switchAccount(this);
        initViews();

        final Drawable pauseDrawable = getResources().getDrawable(R.drawable.av_pause);
        final Drawable playDrawable = getResources().getDrawable(R.drawable.av_play);
        // Updates the mini player bar from broadcasts: updateui sets track text, cover and play
        // state and shows the bar only while AudioPlaybackService.playbackActive; PREPAREUI shows
        // a new track with the pause icon; playpauseui only swaps the icon. Exceptions, such as a
        // missing action extra, are ignored.
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getStringExtra("action");

                    if (action.equals("com.quavoto.inhaler.music.broadcast.updateui")) {
                        playerControls.setVisibility(View.VISIBLE);
                        playerShadow.setVisibility(View.VISIBLE);

                        Audio audio = (Audio) intent.getParcelableExtra("audio");
                        boolean playerIsPlaying = intent.getBooleanExtra("playerIsPlaying", false);
                        titleView.setText(audio.d);
                        artistView.setText(audio.c);
                        playButton.setImageDrawable(playerIsPlaying ? pauseDrawable : playDrawable);

                        if (AudioPlaybackService.playbackActive) {
                            playerControls.setVisibility(View.VISIBLE);
                            playerShadow.setVisibility(View.VISIBLE);

                        } else {
                            playerControls.setVisibility(View.GONE);
                            playerShadow.setVisibility(View.GONE);
                        }
                        imageLoader.displayImage(audio.k, coverView);
                    } else if (action.equals("com.quavoto.inhaler.music.action.PREPAREUI")) {
                        Audio audio = (Audio) intent.getParcelableExtra("audio");
                        titleView.setText(audio.d);
                        artistView.setText(audio.c);
                        playButton.setImageDrawable(pauseDrawable);
                        imageLoader.displayImage(audio.k, coverView);
                    } else if (action.equals("com.quavoto.inhaler.music.broadcast.playpauseui")) {
                        boolean playerIsPlaying = intent.getBooleanExtra("playerIsPlaying", false);
                        playButton.setImageDrawable(playerIsPlaying ? pauseDrawable : playDrawable);
                    }
                } catch (Exception ex) {

                }
            }
        };
        // Each of the three receivers registered in onCreate is removed again in onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.quavoto.inhaler.music.broadcast");
        registerReceiver(playbackReceiver, intentFilter);

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("com.quavoto.inhaler.broadcast.ACTION").equals("com.quavoto.inhaler.broadcast.UPDATECOUNTERS")) {
                    refreshCounters();
                }
            }
        };
        IntentFilter intentFilter2 = new IntentFilter("com.quavoto.inhaler.broadcast");
        registerReceiver(refreshReceiver, intentFilter2);

        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only to uploads started from this screen's composer, recognised by
                // randomKey, and only when no load is running.
                if (intent.getExtras().getInt("random_key") == randomKey && !wallLoading)
                    refreshWall(true, true);
            }
        };
        IntentFilter intentFilter3 = new IntentFilter("com.quavoto.inhaler.uploadservice.updateui");
        activity.registerReceiver(uploadReceiver, intentFilter3);

        // Hide and show animations for the write button: hide sets GONE when it ends, show sets
        // VISIBLE when it starts, and both hold fabAnimating true while running.
        hideAnimation = AnimationUtils.loadAnimation(activity, com.quavoto.inhalerlite.R.anim.move_down_200);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fabAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                writeButton.setVisibility(View.GONE);
                fabAnimating = false;
            }
        });
        showAnimation = AnimationUtils.loadAnimation(activity, com.quavoto.inhalerlite.R.anim.move_up_200);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                writeButton.setVisibility(View.VISIBLE);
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
    }

    /**
     * Also wires the search view: a submitted query opens fragment 10 as a search inside this wall
     * (tabCode 5, wall_search, uid groupId); text changes are left to default handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vk_group, menu);
        leaveMenuItem = menu.findItem(R.id.vkGroupLeaveCommunityMenu);
        addPostMenuItem = menu.findItem(R.id.vkGroupAddPostMenu);
        suggestMenuItem = menu.findItem(R.id.suggest_post);
        inviteMenuItem = menu.findItem(R.id.invite_friend);
        editMenuItem = menu.findItem(R.id.edit_group);
        bookmarkMenuItem = menu.findItem(R.id.bookmark);
        // The menu may be created before or after the group data arrives. When currentGroup is
        // already loaded, visibility and the bookmark title are applied here. Otherwise
        // populateGroupInfo applies them once the data is parsed.
        if (currentGroup != null) {
            if (currentGroup.e) {
                leaveMenuItem.setVisible(true);
                if ((!currentGroup.d || currentGroup.f) && !currentGroup.i.equals("page"))
                    inviteMenuItem.setVisible(true);
                if (currentGroup.i.equals("page") && !currentGroup.w)
                    suggestMenuItem.setVisible(true);
            }
            if (currentGroup.w)
                suggestMenuItem.setVisible(false);
            if (currentGroup.f)
                editMenuItem.setVisible(true);
            bookmarkMenuItem.setTitle(getString(currentGroup.G ? R.string.remove_from_bookmarks : R.string.bookmark));
        }

        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search)
                    .getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent searchIntent = new Intent(activity, MainFragmentActivity.class);
                    searchIntent.putExtra("fragment", 10);
                    searchIntent.putExtra("query", query);
                    searchIntent.putExtra("tabCode", 5);
                    searchIntent.putExtra("wall_search", true);
                    searchIntent.putExtra("uid", groupId);
                    startActivity(searchIntent);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }

            });
        } catch (Exception ex) {
            Utils.logError("Error: " + ex.getMessage());
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(playbackReceiver);
        unregisterReceiver(uploadReceiver);

    }

    /**
     * The cases that break instead of returning, bookmark and invite, also run the superclass
     * handler and return its value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            case com.quavoto.inhalerlite.R.id.filterMenu:
                showFilterDialog();
                return true;
            case com.quavoto.inhalerlite.R.id.bookmark:
                toggleBookmark();
                break;

            case com.quavoto.inhalerlite.R.id.vkGroupAddPostMenu:
                openComposer(false);
                return true;
            case com.quavoto.inhalerlite.R.id.suggest_post:
                openComposer(true);
                return true;

            case R.id.invite_friend:
                intent = new Intent(this, VkConversationManagerActivity.class);
                intent.putExtra("pickUser", true);
                startActivityForResult(intent, requestInviteCode);
                break;
            // Opens the edit screen as fragment 49 with the group's name, status, type flags and H
            // as admin_level; an OK result under 5000 reloads the wall.
            case R.id.edit_group:
                Intent splitIntent;
                if (!Utils.isTablet()) {
                    splitIntent = new Intent(activity, MainFragmentActivity.class);
                } else {
                    splitIntent = new Intent(activity, FloatingActivity.class);
                }
                splitIntent.putExtra("fragment", 49);
                splitIntent.putExtra("id", currentGroup.a);
                splitIntent.putExtra("from_creator", false);
                splitIntent.putExtra("is_event", currentGroup.i.equals("event"));
                splitIntent.putExtra("name", currentGroup.b);
                splitIntent.putExtra("closed", currentGroup.d);
                splitIntent.putExtra("status", currentGroup.n);
                splitIntent.putExtra("is_public", currentGroup.i.equals("page"));
                splitIntent.putExtra("admin_level", currentGroup.H);
                startActivityForResult(splitIntent, 5000);
                return true;

            case R.id.vkGroupCopyLinkMenu:
                // groupId is negated for the link; example: -42 gives a link ending in club42.
                String link = "vk.com/club" + String.valueOf(-groupId.longValue());
                // Chooses the clipboard API by SDK: android.text.ClipboardManager before API 11,
                // ClipData through copyToClipboard after.
                if (Build.VERSION.SDK_INT < 11) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(link);
                } else {
                    copyToClipboard(link);
                    Utils.logError(link);
                }
                Toast.makeText(activity, com.quavoto.inhalerlite.R.string.linkCopied, Toast.LENGTH_SHORT).show();
                return true;

            case R.id.vkGroupLeaveCommunityMenu:

                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(activity);
                builder.setMessage(com.quavoto.inhalerlite.R.string.areYouSureLeaveGroup);
                builder.setPositiveButton(com.quavoto.inhalerlite.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs after the user confirms, with the same SDK split as load-more.
                        if (Build.VERSION.SDK_INT < 11) {
                            new LeaveTask().execute();
                        } else {
                            executeTask(new LeaveTask());
                        }
                    }

                });
                builder.setNegativeButton(com.quavoto.inhalerlite.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-checks per-visit state: drawer background when needsRefresh, the long-poll service, the
     * pin lock, account button visibility, the player bar and the side menu.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the counter is raised only while this activity
        // is started.
        AppFlags.retryCount++;
        if (needsRefresh) {
            loadDrawerBackground();
            needsRefresh = false;
        }

        startService(new Intent(this, LongPollService.class));

        Utils.checkPinLock(this);
        // finish only schedules the close, so the rest of onStart still runs.
        if (LockerActivity.exitRequested)
            finish();
        if (Lounge.currentUsers.size() > 1)
            sideMenuHeaderButton.setVisibility(View.VISIBLE);
        else
            sideMenuHeaderButton.setVisibility(View.GONE);

        // While playback is active the bar is shown and Utils.refreshAudioUi is called; otherwise
        // the bar is hidden.
        if (AudioPlaybackService.playbackActive) {
            if (playerControls.getVisibility() == View.GONE) {
                playerControls.setVisibility(View.VISIBLE);
                playerShadow.setVisibility(View.VISIBLE);
            }
            Utils.refreshAudioUi();
        } else {
            playerControls.setVisibility(View.GONE);
            playerShadow.setVisibility(View.GONE);
        }

        // Locks the second drawer closed when the friendsList preference is off and unlocks it
        // otherwise, only when drawerListView is set.
        if (drawerListView != null) {
            if (!AppPreferences.friendsList)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
            else
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);
        }

        AccountCache.ensureSideMenu(activity);
        // Lounge.drawerOpen is set elsewhere, for example by LeaveTask, to make this screen
        // rebuild its side menu on return; ensureSideMenu clears it, so the adapter is told here.
        setupSideMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }

    /**
     * Preferences are reloaded each time the window regains focus, so a change made elsewhere
     * applies on return; debugFlag switches the window's fullscreen flag.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            AppPreferences.loadPreferences();
            if (AppPreferences.debugFlag)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Invites one user to the loaded community and shows a toast when the call returns true;
     * failures and an unloaded group pass without a message.
     */
    class InviteTask extends AsyncTask<Object, Void, Void> {
        boolean invited = false;
        long targetUid;

        public InviteTask(long uid) {
            targetUid = uid;
        }

        @Override
        protected Void doInBackground(Object... args) {
            try {
                if (currentGroup != null) {
                    invited = api.l(currentGroup.a, Long.valueOf(targetUid));
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (invited)
                    Toast.makeText(activity, getString(com.quavoto.inhalerlite.R.string.invitation_sent), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Joins through api.a with the positive id (groupId * -1) and joinAsMayAttend. A result of 1
     * shows a toast matching the group type and sets currentGroup.e true; an exception shows the
     * generic error toast.
     */
    class JoinTask extends AsyncTask<Void, Void, Void> {
        boolean success = true;

        @Override
        protected Void doInBackground(Void... args) {
            try {
                joinResult = api.a(groupId.longValue() * -1L, joinAsMayAttend, null, null);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't send friend request. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (joinResult == 1) {
                    if (currentGroup.i.contains("group") || currentGroup.i.contains("page"))
                        Toast.makeText(activity, com.quavoto.inhalerlite.R.string.joinedCommunity, Toast.LENGTH_SHORT).show();
                    if (currentGroup.i.contains("event")) {
                        if (joinAsMayAttend)
                            Toast.makeText(activity, com.quavoto.inhalerlite.R.string.youMayAttend, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(activity, com.quavoto.inhalerlite.R.string.youAttend, Toast.LENGTH_SHORT).show();
                    }
                    // Setting e before applyJoinPadding below gives the send-message button its 40
                    // dp padding.
                    currentGroup.e = true;
                }

                if (!success) {
                    Toast.makeText(activity, com.quavoto.inhalerlite.R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
                joinButton.setVisibility(View.GONE);
                attendButton.setVisibility(View.GONE);
                mayAttendButton.setVisibility(View.GONE);
                headerButtons.setVisibility(View.GONE);

                leaveMenuItem.setVisible(true);
                applyJoinPadding();
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads the community's photos and opens VkImageViewerActivity at the tapped thumbnail, with a
     * spinner dialog shown meanwhile.
     */
    class PhotoViewTask extends AsyncTask<Object, Void, Void> {
        ArrayList<Photo> photoResults;
        ProgressDialog progressDialog;
        boolean loaded = true;
        ArrayList<String> imagesURLs = new ArrayList<String>();
        ArrayList<String> userIds = new ArrayList<String>();
        ArrayList<String> photoIds = new ArrayList<String>();
        int startPosition;

        public PhotoViewTask(int position) {
            startPosition = position;
        }

        @Override
        protected Void doInBackground(Object... args) {
            try {
                // Fetches up to 200 photos from offset 0 and opens the viewer at the tapped header
                // thumbnail. The index is only correct while both lists share the same order. If
                // the request fails, loaded is cleared, the dialog is cancelled, and no viewer
                // opens.
                photoResults = api.b(groupId, Integer.valueOf(0), Integer.valueOf(200), true);
            } catch (Exception ex) {
                loaded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (loaded) {
                    int i;
                    // Builds three parallel lists, one entry per photo at the same index: the URL
                    // from Photo.a(photo), then photo.e and photo.a as strings.
                    for (i = 0; i < photoResults.size(); i++) {
                        final Photo photo = photoResults.get(i);
                        imagesURLs.add(Photo.a(photo));
                        userIds.add(String.valueOf(photo.e));
                        photoIds.add(String.valueOf(photo.a));
                    }
                    Intent intent = new Intent(activity, VkImageViewerActivity.class);
                    intent.putExtra("imagesURLs", imagesURLs);
                    intent.putExtra("uids", userIds);
                    intent.putExtra("pids", photoIds);
                    intent.putExtra("position", startPosition);
                    intent.putExtra("is_admin", false);
                    intent.putExtra("uid", groupId);
                    activity.startActivity(intent);
                }
                // The dialog is cancelled whether or not the viewer was opened.
                progressDialog.cancel();
            } catch (Exception ex) {
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(com.quavoto.inhalerlite.R.string.plasewait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Leaves the community with the positive id. On success it sets currentGroup.e false, restores
     * the join controls, clears the wall when d is true and rewrites the locally stored group list
     * without this community; on failure it shows a connection message.
     */
    class LeaveTask extends AsyncTask<Void, Void, Void> {
        boolean left = true;

        @Override
        protected Void doInBackground(Void... args) {
            try {
                api.c(groupId.longValue() * -1L);
            } catch (Exception ex) {
                left = false;
                Utils.logError("Can't leave community. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (left) {
                try {
                    currentGroup.e = false;
                    applyJoinPadding();
                    Toast.makeText(activity, com.quavoto.inhalerlite.R.string.leftCommunity, Toast.LENGTH_SHORT).show();
                    if (currentGroup.d)
                        wallAdapter.clear();

                    if (currentGroup.i.contains("group") || currentGroup.i.contains("page")) {
                        joinButton.setVisibility(View.VISIBLE);
                    }
                    if (currentGroup.i.contains("event")) {
                        attendButton.setVisibility(View.VISIBLE);
                        mayAttendButton.setVisibility(View.VISIBLE);
                    }

                    headerButtons.setVisibility(View.VISIBLE);
                    // Finds the cached entry for this community by comparing p.a with -groupId.
                    for (Group p : AccountCache.groups) {
                        if (p.a == -groupId.longValue()) {
                            Utils.logError("DELETED");
                            // The removal inside the for-each is followed by the break below, so
                            // the iterator is never advanced over the changed list.
                            AccountCache.groups.remove(p);
                            ContentValues cv = new ContentValues();
                            // The table name joins "groups" and the account id; example: account 5
                            // uses "groups5".
                            String dialogs = "groups" + String.valueOf(AccountCache.userId);
                            GroupDatabaseHelper dbHelper = new GroupDatabaseHelper(activity, dialogs);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            dbHelper.createTable(db);

                            if (AccountCache.groups != null) {
                                // Deletes every row, then inserts one row per remaining cached
                                // group. The same ContentValues object is reused, and each put
                                // overwrites the previous row's value for that key.
                                db.delete(dialogs, null, null);
                                int count;
                                for (count = 0; count < AccountCache.groups.size(); count++) {
                                    Group g = AccountCache.groups.get(count);
                                    cv.put("gid", Long.valueOf(g.a));
                                    cv.put("name", g.b);
                                    cv.put("type", g.i);
                                    cv.put("photo", g.k);
                                    cv.put("members_count", Integer.valueOf(g.x));
                                    cv.put("start_date", g.o_3);
                                    db.insert(dialogs, null, cv);
                                }
                            }
                            dbHelper.close();
                            Lounge.drawerOpen = true;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Utils.logError("Can't remove user from friends. " + ex.getMessage());
                }
            } else {
                Toast.makeText(activity, com.quavoto.inhalerlite.R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches photos with album argument -6 for this community and opens them in
     * VkImageViewerActivity from index 0, with a spinner dialog shown meanwhile.
     */
    class AlbumTask extends AsyncTask<Object, Void, Void> {
        com.perm.kate.api.am albumResult;
        ProgressDialog progressDialog;
        boolean loaded = true;
        ArrayList<String> imagesURLs = new ArrayList<String>();
        ArrayList<String> userIds = new ArrayList<String>();
        ArrayList<String> photoIds = new ArrayList<String>();

        @Override
        protected Void doInBackground(Object... args) {
            try {
                albumResult = api.a(groupId, Long.valueOf(-6L), Integer.valueOf(0), null);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (loaded) {
                    int i;
                    // Reverses the list in place, so the viewer starts with what was the last
                    // photo. Example: [p1, p2, p3] becomes [p3, p2, p1], and position 0 shows p3.
                    Collections.reverse(albumResult.a);
                    for (i = 0; i < albumResult.a.size(); i++) {
                        com.perm.kate.api.Photo photo = albumResult.a.get(i);
                        imagesURLs.add(Photo.a(photo));
                        userIds.add(String.valueOf(photo.e));
                        photoIds.add(String.valueOf(photo.a));
                    }
                    Intent intent = new Intent(activity, VkImageViewerActivity.class);
                    intent.putExtra("imagesURLs", imagesURLs);
                    intent.putExtra("uids", userIds);
                    intent.putExtra("pids", photoIds);
                    intent.putExtra("position", 0);
                    intent.putExtra("is_admin", false);
                    intent.putExtra("uid", groupId);
                    activity.startActivity(intent);
                }
                progressDialog.cancel();
            } catch (Exception ex) {
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(com.quavoto.inhalerlite.R.string.plasewait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Fetches the next 15 posts from wallOffset with the current postFilter and appends them to
     * wallAdapter after filling in author names and photos.
     */
    class WallTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Long> wallItems = new ArrayList<Long>();
        boolean loaded = true;

        @Override
        protected Void doInBackground(Void... args) {
            try {
                wallResult = api.a(groupId, 15, wallOffset, postFilter);
                // Advanced by the raw page size, before the pinned duplicate is dropped, so it
                // keeps counting the server's positions. Example: offset 15 and a page of 15 that
                // contains the pinned post gives offset 30 while 14 rows are added.
                wallOffset += wallResult.a.size();
            } catch (Exception ex) {
                loaded = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (loaded) {
                    wallTotalCount = wallResult.d;
                    int i;
                    int j;
                    for (i = 0; i < wallResult.a.size(); i++) {
                        com.perm.kate.api.ba wallPost = wallResult.a.get(i);
                        // Drops the page's copy of the pinned post: the prepended copy has D true,
                        // this one false. i-- keeps the loop on the element that moved into the
                        // freed index.
                        if (wallPost.e_3 == pinnedPostId && !wallPost.D) {
                            wallResult.a.remove(wallPost);
                            i--;
                            continue;
                        }
                        // A negative a sets F, which decides whether the author is looked up in
                        // profiles or in groups below.
                        if (wallPost.a < 0L) {
                            wallPost.F = true;
                        }
                        for (j = 0; j < wallResult.b.size(); j++) {
                            User user = wallResult.b.get(j);
                            // Fills the fields later sent as first_name, last_name and
                            // photo_medium_rec, plus G, from the profile whose a equals the post's
                            // a.
                            if ((!wallPost.F) && (wallPost.a == user.a)) {
                                wallPost.s = user.c;
                                wallPost.t = user.d;
                                wallPost.w = user.k;
                                wallPost.G = user.g;
                            }

                            // n, later sent as signer_name, becomes the full name of the profile
                            // whose a equals m.
                            if (wallPost.m == user.a) {
                                wallPost.n = user.c + " " + user.d;
                            }


                            // A positive z is looked up in profiles (copy_owner_name and
                            // copy_photo); a negative z is matched in groups below against the
                            // negated group a.
                            if (wallPost.z > 0L && wallPost.z == user.a) {
                                wallPost.u = user.c + " " + user.d;
                                wallPost.x = user.k;
                            }
                        }
                        for (j = 0; j < wallResult.c.size(); j++) {
                            Group group = wallResult.c.get(j);

                            // For posts with F set the author is the group whose a is the negation
                            // of the post's a; example: post a -42 matches group a 42.
                            if ((wallPost.F) && (wallPost.a == -group.a)) {
                                wallPost.s = group.b;
                                wallPost.w = group.c;
                            }

                            if (wallPost.z < 0L && wallPost.z == -group.a) {
                                wallPost.v = group.b;
                                wallPost.x = group.c;
                            }

                        }
                    }
                    for (i = 0; i < wallResult.a.size(); i++) {
                        wallAdapter.add(wallResult.a.get(i));
                    }

                }
                // Cleared whether or not the page loaded, so the next idle scroll can try again.
                wallLoading = false;
                footerProgress.setVisibility(View.GONE);
            } catch (Exception ex) {
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground runs, so the scroll check cannot start a
            // second page request meanwhile.
            wallLoading = true;
            footerProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the group, first wall page, photos and pinned post in one request, showing a cached
     * response first when one exists for groupId. Results reach the UI through publishProgress, at
     * most twice per run: once for the cache and once for the fresh response.
     */
    class GroupLoadTask extends AsyncTask<Void, Integer, Void> {
        boolean loaded = true;
        /**
         * Becomes 1 when a pinned post is prepended to the page, so wallOffset can leave it out.
         */
        int pinnedOffset = 0;
        /**
         * Set when an execute error with code 15 mentions "blacklist"; onPostExecute then shows
         * the blacklist message and hides the join controls.
         */
        boolean blacklisted = false;
        boolean refreshMode = false;
        /**
         * Set in onPreExecute when a cached response exists. doInBackground then publishes the
         * cache before the network call, and onProgressUpdate clears it after that first publish.
         */
        boolean pendingRefresh = false;
        boolean showAnimation;
        /**
         * Set by onProgressUpdate; tells onPostExecute that wallLoading was already cleared.
         */
        boolean published = false;

        public GroupLoadTask(boolean refresh, boolean animate) {
            refreshMode = refresh;
            showAnimation = animate;
        }

        /**
         * Parses one response into the activity's shared fields: currentGroup from group[0],
         * wallResult from wall items, profiles, groups and count, photoList from photos, the
         * pinned post from fixed_post, and counts and contacts onto currentGroup. Each item's raw
         * JSON is kept in C. Exceptions are printed and the method returns 1.
         */
        private int parseGroupResponse(JSONObject result) {
            try {
                if (result.has("execute_errors")) {
                    try {
                        JSONArray errors = result.optJSONArray("execute_errors");
                        for (int i = 0, len = errors.length(); i < len; ++i) {
                            JSONObject error = errors.getJSONObject(i);
                            // Only code 15 is inspected, and blacklisted keeps the result of the
                            // last such error.
                            if (error.optInt("error_code") == 15) {
                                blacklisted = error.optString("error_msg", "").contains("blacklist");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                final JSONObject response = result.getJSONObject("response");
                final JSONArray group = response.optJSONArray("group");
                // Without a group entry currentGroup keeps its previous value.
                if (group != null && group.length() > 0) {
                    JSONObject groupJson = (JSONObject) group.get(0);
                    currentGroup = Group.a(groupJson);
                }
                final JSONObject wall = response.optJSONObject("wall");
                if (wall != null) {
                    final JSONArray wallItemsJson = wall.getJSONArray("items");
                    ArrayList<com.perm.kate.api.ba> rWallItems = new ArrayList<com.perm.kate.api.ba>();
                    for (int count = 0, tmp = wallItemsJson.length(); count < tmp; count++) {
                        JSONObject obj = (JSONObject) wallItemsJson.get(count);
                        com.perm.kate.api.ba wallMessage = com.perm.kate.api.ba.a(obj);
                        wallMessage.C = obj.toString();

                        rWallItems.add(wallMessage);

                    }
                    final JSONArray profiles = wall.getJSONArray("profiles");
                    ArrayList<User> mProfiles = new ArrayList<User>();
                    for (int iProfiles = 0, tmp = profiles.length(); iProfiles < tmp; iProfiles++) {
                        JSONObject obj = (JSONObject) profiles.get(iProfiles);
                        User mProfile = User.a(obj);
                        mProfiles.add(mProfile);
                    }
                    int rWallCount;
                    rWallCount = wall.optInt("count");

                    JSONArray groups = wall.getJSONArray("groups");
                    ArrayList<Group> rGroups = new ArrayList<Group>();
                    for (int i = 0, tmp = groups.length(); i < tmp; i++) {
                        JSONObject obj = (JSONObject) groups.get(i);
                        Group tmpG;
                        tmpG = Group.a(obj);
                        rGroups.add(tmpG);
                    }
                    wallResult = com.perm.kate.api.bb.a(rWallItems, mProfiles, rGroups, rWallCount);
                }
                final JSONObject photos = response.optJSONObject("photos");
                if (photos != null) {
                    JSONArray photoItems = photos.getJSONArray("items");
                    photoList = api.a(photoItems);
                }


                final JSONArray fixedJSON = response.optJSONArray("fixed_post");
                if (fixedJSON != null && fixedJSON.length() > 0) {
                    JSONObject obj = (JSONObject) fixedJSON.get(0);
                    com.perm.kate.api.ba pinnedPost = com.perm.kate.api.ba.a(obj);
                    pinnedPost.C = obj.toString();
                    // D true marks this as the pinned copy, which the duplicate filter keeps;
                    // index 0 lists it first.
                    pinnedPost.D = true;
                    pinnedPostId = pinnedPost.e_3;
                    pinnedOffset = 1;
                    if (wallResult != null && wallResult.a != null)
                        wallResult.a.add(0, pinnedPost);
                }
                // The postponed and suggested counts go into L and K, defaulting to 0;
                // populateGroupInfo uses them for the two header buttons.
                currentGroup.L = response.optInt("postponed_count", 0);
                currentGroup.K = response.optInt("suggests_count", 0);
                // Each contact's ag text comes from the first entry of currentGroup.I whose a
                // equals the contact's a; contacts without a match are left unchanged.
                if (!response.isNull("contacts")) {
                    final JSONArray contactsJSON = response.getJSONArray("contacts");
                    currentGroup.J = User.a(contactsJSON);
                    for (int contact = 0; contact < currentGroup.J.size(); contact++) {
                        User mContact = currentGroup.J.get(contact);
                        for (int contactInfo = 0; contactInfo < currentGroup.I.size(); contactInfo++) {
                            com.perm.kate.api.o m = currentGroup.I.get(contactInfo);
                            if (m.a == mContact.a) {
                                mContact.ag = m.b;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 1;
        }

        /**
         * Maps postFilter to the request's filter string, publishes the cached response first when
         * pendingRefresh is set, then fetches, caches and publishes the fresh one. A null result
         * publishes nothing more.
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {
                String postFilter_;
                switch (postFilter) {
                    case 0:
                        postFilter_ = "all";
                        break;
                    case 1:
                        postFilter_ = "owner";
                        break;
                    case 2:
                        postFilter_ = "suggests";
                        break;
                    case 3:
                        postFilter_ = "postponed";
                        break;
                    default:
                        postFilter_ = "all";
                        break;
                }
                if (pendingRefresh && ResponseCache.wallCache.containsKey(groupId)) {
                    parseGroupResponse(ResponseCache.wallCache.get(groupId));
                    publishProgress(0);
                }
                JSONObject result = api.d(groupId.longValue(), postFilter_);
                if (result != null) {
                    // The fresh response replaces the cached one for this groupId, so the next
                    // load starts from it.
                    if (ResponseCache.wallCache.containsKey(groupId))
                        ResponseCache.wallCache.remove(groupId);
                    ResponseCache.wallCache.put(groupId, result);
                    if (parseGroupResponse(result) == -1) return null;
                    publishProgress(0);
                }
                Utils.logError("TESTSTSTSTST 1");
            } catch (Exception ex) {
                loaded = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // wallLoading is cleared here only when nothing was published, since a publish already
            // cleared it. The spinners below stop in every case.
            if (!published)
                wallLoading = false;
            try {
                if (blacklisted) {
                    emptyMessageView.setVisibility(View.VISIBLE);
                    emptyMessageView.setText(activity.getString(R.string.you_are_in_blacklist));
                    joinButton.setVisibility(View.GONE);
                    mayAttendButton.setVisibility(View.GONE);
                    attendButton.setVisibility(View.GONE);
                }
                refreshLayout.setRefreshing(false);
                footerProgress.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }
        }

        /**
         * Runs on the UI thread for each publish: clears and rebuilds the header, fills in wall
         * authors and fills wallAdapter.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 0:
                    if (listView.getHeaderViewsCount() == 0) {
                        listView.addHeaderView(headerView, null, false);
                    }
                    photoLayout.removeAllViews();
                    sideButtons.removeAllViews();
                    descriptionsLayout.removeAllViews();
                    try {
                        // Keeps the first child of descLayout and removes the rest; example: four
                        // children lose index 1 three times, leaving one.
                        if (descLayout.getChildCount() >= 2)
                            while (descLayout.getChildCount() > 1) {
                                descLayout.removeViewAt(1);
                            }
                    } catch (NullPointerException ex) {
                        Utils.logError("Error " + ex.getMessage());
                    }
                    // The header animates on a full refresh or when showing cached data.
                    populateGroupInfo(refreshMode || pendingRefresh);
                    showPhotos();
                    // The prepended pinned post was not part of the server page, so it is
                    // subtracted. Example: 15 posts plus a pinned one give size 16 and offset 15.
                    wallOffset = wallResult.a.size() - pinnedOffset;
                    wallTotalCount = wallResult.d;
                    userList = wallResult.b;
                    groupList = wallResult.c;
                    // Same author filling as in WallTask, done before the adapter sees the list;
                    // here the group id is negated with * -1L.
                    for (int i = 0; i < wallResult.a.size(); i++) {
                        com.perm.kate.api.ba wallPost = wallResult.a.get(i);
                        if (wallPost.e_3 == pinnedPostId && !wallPost.D) {
                            wallResult.a.remove(wallPost);
                            i--;
                            continue;
                        }
                        if (wallPost.a < 0L) {
                            wallPost.F = true;
                        }
                        for (int j = 0; j < wallResult.b.size(); j++) {
                            User user = wallResult.b.get(j);
                            if ((!wallPost.F) && (wallPost.a == user.a)) {
                                wallPost.s = user.c;
                                wallPost.t = user.d;
                                wallPost.w = user.k;
                                wallPost.G = user.g;
                            }

                            if (wallPost.m == user.a) {
                                wallPost.n = user.c + " " + user.d;
                            }


                            if (wallPost.z > 0L && wallPost.z == user.a) {
                                wallPost.u = user.c + " " + user.d;
                                wallPost.x = user.k;
                            }
                        }
                        for (int j = 0; j < wallResult.c.size(); j++) {
                            Group group = wallResult.c.get(j);

                            if ((wallPost.F) && (wallPost.a == group.a * -1L)) {
                                wallPost.s = group.b;
                                wallPost.w = group.c;
                            }

                            if (wallPost.z < 0L && wallPost.z == group.a * -1L) {
                                wallPost.v = group.b;
                                wallPost.x = group.c;
                            }

                        }

                    }
                    // Cleared at the first publish, so a swipe refresh or load-more is accepted
                    // while the fresh response is still on its way.
                    wallLoading = false;
                    published = true;
                    // The adapter is created once; later publishes replace its contents in place.
                    if (wallAdapter == null) {
                        wallAdapter = new ProfileCardAdapter2(activity, wallResult.a, groupId, Utils.isTablet(), activity);
                        listView.setAdapter(wallAdapter);
                    } else {
                        wallAdapter.clear();
                        wallAdapter.addAll(wallResult.a);
                        wallAdapter.notifyDataSetChanged();

                    }
                    // Trace with a cache hit: onPreExecute turned refreshMode off and
                    // pendingRefresh on, so the cached publish animates; pendingRefresh is off by
                    // the fresh publish, so that one does not animate again. Without a cache, only
                    // refreshMode together with showAnimation animates.
                    if ((loaded || pendingRefresh) && (refreshMode || pendingRefresh) && showAnimation) {
                        final Animation a = AnimationUtils.loadAnimation(activity, R.anim.fade_in_without_scale);
                        bannerImage.setVisibility(View.VISIBLE);
                        bannerImage.startAnimation(a);
                        ListAnimator listAnimator = new ListAnimator(activity, listView);
                        listAnimator.animateWithDelay(70);
                    }

                    // After the cached data appears, the swipe spinner runs until onPostExecute
                    // stops it once the fresh response is handled.
                    if (pendingRefresh) {
                        refreshLayout.setRefreshing(true);
                    }
                    pendingRefresh = false;
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the task starts, so refreshWall and load-more skip new requests until a
            // publish, WallTask or a run that ends without publishing clears it.
            wallLoading = true;
            // A full refresh hides the list and the banner; onProgressUpdate makes the banner
            // visible again when it animates.
            if (refreshMode) {
                listView.setVisibility(View.GONE);
                bannerImage.setVisibility(View.GONE);
                // a cached response is shown first and refreshed in the background
                if (ResponseCache.wallCache.containsKey(groupId)) {
                    // The cache path skips the fade-out and progress bars below, because
                    // doInBackground publishes cached content straight away.
                    refreshMode = false;
                    pendingRefresh = true;
                } else {
                    // Without a cache the old content fades out and both progress bars show until
                    // data arrives.
                    if (showAnimation) {
                        final Animation a = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                        bannerImage.startAnimation(a);
                        listView.startAnimation(a);
                    }
                    footerProgress.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Deletes a post and, on success, removes it from wallAdapter at the given index; a
     * non-cancelable spinner dialog blocks input while the call runs.
     */
    class DeletePostTask extends AsyncTask<Object, Void, Void> {
        ProgressDialog progressDialog;
        long postId;
        long ownerId;
        int position;
        Boolean deleted = false;

        @Override
        protected Void doInBackground(Object... args) {
            postId = (Long) args[0];
            ownerId = (Long) args[1];
            position = (Integer) args[2];
            try {
                // deleted becomes true only when the call returns without throwing.
                api.a(Long.valueOf(postId), ownerId);
                deleted = true;
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.cancel();
                if (deleted) {
                    // The index was computed when the menu opened, and the item at that index is
                    // the one removed.
                    wallAdapter.remove(wallAdapter.getItem(position));
                    wallAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(activity, com.quavoto.inhalerlite.R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(activity.getResources().getString(com.quavoto.inhalerlite.R.string.plasewait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Sends the message text to the picked user or chat with a one-element list holding
     * pendingShareTarget as the sixth argument of api.a; success shows a toast, failure is only
     * logged.
     */
    class SendMessageTask extends AsyncTask<Object, Void, Void> {
        String text;
        String pendingShareTarget;
        Long userId;
        Long chatId;
        ArrayList<String> recipients;
        Boolean sent = true;

        @Override
        protected Void doInBackground(Object... args) {
            text = (String) args[0];
            pendingShareTarget = (String) args[1];
            userId = (Long) args[2];
            chatId = (Long) args[3];
            try {
                recipients = new ArrayList<String>();
                recipients.add(pendingShareTarget);
                api.a(userId, chatId, text, null, null, recipients, null, null, null, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't send message. " + ex.getMessage());
                sent = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (sent)
                    Toast.makeText(activity, com.quavoto.inhalerlite.R.string.messagesent, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Reposts a post with an optional comment, passing gid through to the call. Only when the
     * repost is not made as a group does it adjust the counters of the post at position.
     */
    class RepostTask extends AsyncTask<Object, Void, Void> {
        Long r;
        int position;
        String comment;
        boolean asGroup;
        private Long postId;
        private Long ownerId;
        private Long gid;

        @Override
        protected Void doInBackground(Object... args) {
            postId = (Long) args[0];
            ownerId = (Long) args[1];
            position = (Integer) args[2];
            comment = (String) args[3];
            asGroup = (Boolean) args[4];
            gid = (Long) args[5];
            try {
                r = api.a(ownerId, postId, gid, true, comment, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't set like. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // r stays null when the call threw, so nothing changes locally.
                if (r != null && wallAdapter != null && !asGroup) {
                    // Each counter rises at most once: i grows only while j is false and o only
                    // while p is false, and both flags are then set. Example: i 10 with j false
                    // becomes 11 with j true, and a second repost leaves it at 11.
                    if (!((com.perm.kate.api.ba) wallAdapter.getItem(position)).j)
                        ((com.perm.kate.api.ba) wallAdapter.getItem(position)).i += 1L;
                    if (!((com.perm.kate.api.ba) wallAdapter.getItem(position)).p)
                        ((com.perm.kate.api.ba) wallAdapter.getItem(position)).o++;
                    ((com.perm.kate.api.ba) wallAdapter.getItem(position)).j = true;
                    ((com.perm.kate.api.ba) wallAdapter.getItem(position)).p = true;
                    wallAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Calls api.k when the post's D flag is true and api.j otherwise, both with the post's E and
     * e_3, and reloads the wall with animation when the call returns true; an exception leaves
     * liked false.
     */
    class LikeTask extends AsyncTask<Object, Void, Void> {
        boolean liked;
        com.perm.kate.api.ba post;

        public LikeTask(com.perm.kate.api.ba p) {
            post = p;
        }

        @Override
        protected Void doInBackground(Object... args) {
            try {
                liked = post.D ? api.k(post.E, post.e_3) : api.j(Long.valueOf(post.E), post.e_3);
            } catch (Exception ex) {
                Utils.logError("Can't set like. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (liked) {
                refreshWall(true, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
