/*
 * Hosts one screen at a time: onCreate builds the themed toolbar, the left side menu with its
 * account header and the right drawer, then hands the launch extras to showFragment. showFragment
 * maps the "fragment" code to a new fragment and swaps it into R.id.mainfrag. showFragment uses
 * navSpinner and pullToRefresh, so onCreate must create both before its first call. The static
 * reloadBackground flag is shared by every instance. onStart and onStop pair a counter change with
 * the long-poll service start. A broadcast receiver keeps the side menu counters current from
 * onCreate until onDestroy.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.fragments.CatalogFeedFragment;
import com.quavoto.inhalerlite.fragments.CatalogGroupsFragment;
import com.quavoto.inhalerlite.fragments.GroupLinksFragment;
import com.quavoto.inhalerlite.fragments.MembersFragment;
import com.quavoto.inhalerlite.fragments.NewsCatalogFragment;

/**
 * Phone host for one screen, chosen by the integer "fragment" extra, with the side menu and the
 * right drawer of the other main screens. FloatingActivity is its tablet twin and uses the same
 * codes; a code with no case here leaves the screen empty. Screens switch to a sibling code
 * (the music and photo spinners) through showFragment and its other names.
 */
public class MainFragmentActivity extends AwesomeActivity {

    /**
     * Set when the drawer background changes; the next instance to start reloads the header
     * background and clears it.
     */
    public static boolean reloadBackground = false;

    /**
     * Set to this in onCreate. The anonymous listeners use it as the Context for their intents.
     */
    Activity activity;
    /**
     * The bundle of the screen last asked for. It is the launch extras at first and is replaced on
     * each showFragment call.
     */
    Bundle arguments;
    /**
     * Holds -1 until showFragment runs. It keeps the requested code even when no case matched and
     * no screen was made. It is not restored after recreation.
     */
    int currentFragmentType = -1;
    /**
     * onBackPressed reads this to reach the chat, post and comment screens. After recreation it is
     * read back from the fragment manager.
     */
    Fragment currentFragment;
    Toolbar toolbar;
    Spinner navSpinner;
    ViewGroup toolbarLayout;
    View actionBarShadow;
    DrawerLayout drawerLayout;
    SideMenuAdapter drawerAdapter;
    ListView drawerList;
    ViewGroup leftDrawer;
    ViewGroup rightDrawer;
    ImageView headerBackgroundView;
    ImageButton sideMenuButton;
    /**
     * Written by the decoding thread in loadBackground and read on the main thread once the
     * handler gets its message.
     */
    Bitmap background;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver updateReceiver;
    /**
     * showFragment calls setRefreshComplete on this, so it must exist before the first
     * showFragment call.
     */
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Opens the screen of args' "fragment" code in place of the current one. The toolbar spinner
     * and title are reset first; a screen that uses them sets them up again.
     */
    public void showFragment(Bundle args) {
        // A missing "fragment" code gives -1, which no case matches, so the current screen stays.
        arguments = args;
        currentFragmentType = args.getInt("fragment", -1);
        // The listener is cleared before the spinner is hidden, so the previous screen's handler
        // no longer gets selections.
        navSpinner.setOnItemSelectedListener(null);
        navSpinner.setVisibility(View.GONE);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        pullToRefresh.setRefreshComplete();
        Fragment fragment = null;
        switch (currentFragmentType) {
            // The friends screen gets its owner through fields and is marked ready. It still
            // receives args below, because only code 4 is excluded from them.
            case 1:
                FriendsFragment friendsFragment = new FriendsFragment();
                friendsFragment.uid = args.getLong("uid");
                friendsFragment.dataReady = true;
                fragment = friendsFragment;
                break;
            case 2: fragment = new VkProfileFragment(); break;
            case 3: fragment = new AddWallPostFragment(); break;
            case 4:
                // As in FloatingActivity, the post screen takes its state from fields, not
                // arguments.
                PostFragment postFragment = new PostFragment();
                postFragment.ownerId = args.getLong("owner_id");
                postFragment.postId = args.getLong("post_id");
                postFragment.fromId = args.getLong("copy_owner_id");
                postFragment.title = args.getString("owner_name");
                postFragment.ownerName = args.getString("first_name");
                postFragment.ownerSurname = args.getString("last_name");
                postFragment.copyUserName = args.getString("copy_owner_name");
                postFragment.copyGroupName = args.getString("group_name");
                postFragment.photoUrl = args.getString("photo_medium_rec");
                postFragment.rawJson = args.getString("unparsed");
                postFragment.bottomBarShown = args.getBoolean("comment");
                postFragment.fromNews = args.getBoolean("from_news");
                // Defaults to false, so the post is built from the passed fields unless the caller
                // asks for a load.
                postFragment.needsLoad = args.getBoolean("get_post", false);
                postFragment.copyPhotoUrl = args.getString("copy_photo");
                postFragment.signerName = args.getString("signer_name");
                postFragment.canModerate = args.getBoolean("as_admin", false);
                postFragment.groupId = args.getLong("group_id");
                postFragment.isAdmin = args.getBoolean("mypage", false);
                // Defaults to -1 when the caller gives no community role.
                postFragment.groupRole = args.getInt("admin_level", -1);
                fragment = postFragment;
                break;
            case 6: fragment = new DialogsFragment(); break;
            case 8: fragment = new DocumentsFragment(); break;
            case 9: fragment = new NewsFragment(); break;
            case 10: fragment = new SearchFragment(); break;
            case 11: fragment = new VideoListFragment(); break;
            case 12: fragment = new SingleMessageFragment(); break;
            case 13: fragment = new DialogsFragment2(); break;
            case 14: fragment = new ChatFragment(); break;
            case 15: fragment = new GroupsFragment(); break;
            case 16: fragment = new WallFragment(); break;
            case 17: fragment = new TopicsFragment(); break;
            case 18: fragment = new AlbumsFragment2(); break;
            case 19: fragment = new PhotoAlbumFragment(); break;
            case 20: fragment = new CommentsFragment(); break;
            case 21: fragment = new UploadPhotosFragment(); break;
            case 22: fragment = new FeedbackFragment(); break;
            case 23: fragment = new VkSearchFragment(); break;
            case 24: fragment = new BookmarksFragment(); break;
            case 25: fragment = new AlbumFragment(); break;
            case 26: fragment = new MusicMainFragment(); break;
            // The player that reads this host's drawerLayout.
            case 27: fragment = new MusicPlayerFragment2(); break;
            // 28 is the community ban list (group id under "gid"), 77 the user lists.
            case 28:
            case 77: fragment = new BlacklistFragment(); break;
            case 29: fragment = new PhotoSelectorFragment(); break;
            case 30: fragment = new BucketGridFragment(); break;
            case 31: fragment = new AudioListFragment2(); break;
            case 32: fragment = new WikiPageFragment(); break;
            case 33: fragment = new ArtistInfoFragment(); break;
            case 34: fragment = new LastfmGridFragment(); break;
            case 35: fragment = new ArtistTracksFragment(); break;
            case 36: fragment = new AlbumInfoFragment(); break;
            case 37: fragment = new AudioListFragment(); break;
            case 38: fragment = new MusicTabsFragment(); break;
            // Callers of 39 pass "target" and "targetUID", which only AudioListFragment4 reads.
            case 39: fragment = new AudioListFragment4(); break;
            case 41: fragment = new GenreFragment(); break;
            case 42: fragment = new GroupsFragment2(); break;
            case 43: fragment = new LyricsFragment(); break;
            case 44: fragment = new LibraryFragment(); break;
            case 45: fragment = new GroupCreatorFragment(); break;
            case 46: fragment = new GroupEditorFragment(); break;
            case 47: fragment = new MyLastFmFragment(); break;
            case 49: fragment = new EditGroupFragment(); break;
            case 50: fragment = new GroupLinksFragment(); break;
            case 51: fragment = new MembersFragment(); break;
            case 52: fragment = new NewsCatalogFragment(); break;
            case 53: fragment = new CatalogFeedFragment(); break;
            case 54: fragment = new CatalogGroupsFragment(); break;
        }
        // For an unknown code the old screen stays, but its spinner has already been hidden and
        // its title reset above.
        if (fragment == null)
            return;
        // Every screen except the post screen gets the whole bundle, so callers' own keys reach
        // it, such as "uid" and "can_upload" for DocumentsFragment.
        if (currentFragmentType != 4)
            fragment.setArguments(args);
        currentFragment = fragment;
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        ftx.replace(R.id.mainfrag, fragment);
        // Allowing state loss keeps a call made after the state was saved from throwing. Such a
        // change can then be lost if the activity is restored.
        ftx.commitAllowingStateLoss();
    }

    /**
     * Returns the same attacher as getPullToRefresh.
     */
    public uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher getPullToRefreshAttacher() {
        return pullToRefresh;
    }

    public uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher getPullToRefresh() {
        return pullToRefresh;
    }

    /**
     * The DrawerLayout draws the status bar background, so screens recolor the status bar through
     * it.
     */
    public void setStatusBarColor(int color) {
        drawerLayout.setStatusBarBackgroundColor(color);
    }

    /**
     * drawerAdapter is null until refreshDrawer first runs in onCreate. A redraw makes the side
     * menu rows show their current counters.
     */
    public void refreshCounters() {
        if (drawerAdapter != null)
            drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the background-reload flag of this screen's class and clears it.
     */
    boolean takeBackgroundReload() {
        // The flag is static, so the first instance to start after a change consumes it and other
        // instances keep their old background.
        boolean reload = reloadBackground;
        reloadBackground = false;
        return reload;
    }

    void loadBackground() {
        if (Lounge.drawerBackgroundLocal) {
            // Created on the main thread from onCreate or onStart, so handleMessage sets the
            // bitmap on the UI thread.
            final Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    headerBackgroundView.setImageBitmap(background);
                }
            };
            new Thread(new Runnable() {
                public void run() {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // If the file cannot be decoded, background is null and the header image is
                    // cleared.
                    background = BitmapFactory.decodeFile(AppConfig.getAppStorageDir() + "drawer_background.png", op);
                    h.sendEmptyMessage(0);
                }
            }).start();
        } else {
            // Without a local file, the header shows the configured URL through the shared image
            // loader.
            imageLoader.displayImage(Lounge.drawerBackgroundUrl, headerBackgroundView);
        }
    }

    void refreshDrawer() {
        // Fills AccountCache.sideMenuItems before the adapter is built on that list.
        AccountCache.ensureSideMenu(activity);
        if (drawerAdapter == null) {
            // The adapter is made once. Later calls, such as from onStart, only redraw it.
            drawerAdapter = new SideMenuAdapter(this, AccountCache.sideMenuItems, drawerList);
            drawerList.setAdapter(drawerAdapter);
        } else {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Side menu taps open the sections in MainActivity, as the other screens' menus do; a long
     * press opens the section on its own here. Profiles, groups, settings and Last.fm open their
     * own screens either way.
     */
    void openDrawerItem(SideMenuItem item, boolean standalone) {
        // Divider rows and an empty item do nothing.
        if (item == null || item.type.equals("divider"))
            return;
        // These two arrays are parallel. For example, "photos" is index 1, so its code is 18, and
        // a long press opens AlbumsFragment2 here.
        String[] sections = {"friends", "photos", "videos", "music", "messages", "newsFeed", "feedback", "groups", "bookmarks", "documents"};
        int[] codes = {1, 18, 11, AccountCache.maxLetters, 6, 9, 22, 15, 24, 8};
        for (int i = 0; i < sections.length; i++) {
            if (!item.type.equals(sections[i]))
                continue;
            Intent intent;
            if (standalone) {
                intent = new Intent(activity, MainFragmentActivity.class);
                intent.putExtra("fragment", codes[i]);
                // The music section's code is AccountCache.maxLetters, and that screen takes the
                // owner under "user_id". Every other section takes it under "uid".
                intent.putExtra(codes[i] == AccountCache.maxLetters ? "user_id" : "uid", AccountCache.userId);
                // DocumentsFragment reads this to show its add button. The other screens get it
                // too.
                intent.putExtra("can_upload", true);
            } else {
                intent = new Intent(activity, MainActivity.class);
                intent.putExtra("fragmentCode", codes[i]);
                AccountCache.startPage = codes[i];
                // CLEAR_TOP brings an existing MainActivity forward and closes the activities
                // above it. AccountCache.startPage records the section to open.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
            drawerLayout.closeDrawer(leftDrawer);
            return;
        }
        if (item.type.equals("search") || item.type.equals("catalog") || item.type.equals("filter")) {
            Intent intent = new Intent(activity, MainFragmentActivity.class);
            if (item.type.equals("filter")) {
                // A filter item with id 1 opens a friends search (code 1). Any other id opens a
                // groups search (code 15).
                intent.putExtra("fragment", item.id == 1L ? 1 : 15);
                intent.putExtra("uid", AccountCache.userId);
                intent.putExtra("search", true);
            } else
                intent.putExtra("fragment", item.type.equals("search") ? 10 : 52);
            startActivity(intent);
            drawerLayout.closeDrawer(leftDrawer);
        } else if (item.type.equals("settings"))
            startActivity(new Intent(activity, Preferences.class));
        else if (item.type.equals("lastfm"))
            Utils.openMainOrFloating();
        else if (item.type.equals("birthday"))
            Utils.startProfile(item.id);
        else if (item.type.equals("upcoming_event"))
            Utils.startGroup(item.id);
        else if (item.type.equals("user"))
            Utils.startProfile(item.userId);
        else if (item.type.equals("group_s"))
            Utils.startGroup(item.userId);
    }

    @Override
    public void setBusy(boolean busy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the toolbar's elevation gives the shadow. Older versions show
            // a separate shadow view instead.
            toolbarLayout.setElevation(busy ? 7 : 0);
        } else {
            actionBarShadow.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public Spinner getSpinner() {
        return navSpinner;
    }

    @Override
    public ViewGroup getContainer() {
        return toolbarLayout;
    }

    @Override
    public View getContentView() {
        // Returns the shadow view.
        return actionBarShadow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the account switcher opened from the side menu header button.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            Intent i = new Intent(activity, MainActivity.class);
            // A reply without "user_id" passes -1.
            i.putExtra("user_id", data.getLongExtra("user_id", -1L));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // Called for every request code. The super call is what passes results on to fragments,
        // such as DocumentsFragment's file pick.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes an open drawer first, then the chat, post and comment screens close their emoji
     * keyboard or edit, as in FloatingActivity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(leftDrawer) || drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (currentFragment instanceof ChatFragment) {
            ChatFragment chat = (ChatFragment) currentFragment;
            // For the chat and comment screens the emoji keyboard closes before an edit is
            // cancelled. The post screen checks its edit state first.
            if (chat.isEmojiShown()) { chat.hideEmojiKeyboard(); return; }
            if (chat.isEditing()) { chat.cancelEdit(); return; }
        } else if (currentFragment instanceof PostFragment) {
            PostFragment post = (PostFragment) currentFragment;
            if (post.isEditingCommentState()) { post.resetInput(); return; }
            if (post.isEmojiVisible()) { post.hideEmojiKeyboard(); return; }
        } else if (currentFragment instanceof CommentsFragment) {
            CommentsFragment comments = (CommentsFragment) currentFragment;
            if (comments.isEmojiShown()) { comments.hideEmojiKeyboard(); return; }
            if (comments.isEditing()) { comments.cancelEdit(); return; }
        }
        // With nothing left to close, the default back action finishes this activity.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views take
        // the color theme.
        setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
        super.onCreate(savedInstanceState);
        activity = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor));
        setContentView(R.layout.main_fragment_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Lounge.themeManager.baseColor);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        navSpinner = (Spinner) findViewById(R.id.spinner_nav);
        toolbarLayout = (ViewGroup) findViewById(R.id.toolbar_layout);
        actionBarShadow = findViewById(R.id.action_bar_shadow);
        pullToRefresh = uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.get(this);

        // The account is loaded here so that the header below can read AccountCache's name, photo
        // and Last.fm user.
        if (Lounge.currentVkUserId == 0)
            Lounge.loadCurrentAccount(this);
        if (AccountCache.userId == 0)
            AccountCache.switchAccount(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(Lounge.themeManager.darkColor);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        leftDrawer = (ViewGroup) findViewById(R.id.left);
        rightDrawer = (ViewGroup) findViewById(R.id.rightDrawer);
        // Fills the right drawer's layout with its menu entries.
        new DrawerMenu(this, (ViewGroup) findViewById(R.id.right_drawer_layout), drawerLayout).addMenuItems();

        drawerList = (ListView) findViewById(R.id.left_drawer);
        // Inflated without a parent and added as the list's header, which shifts item positions by
        // one.
        View headerView = getLayoutInflater().inflate(R.layout.side_menu_header, null);
        drawerList.addHeaderView(headerView);
        sideMenuButton = (ImageButton) headerView.findViewById(R.id.sideMenuHeaderButton);
        // In a ListView, a focusable child stops its row from taking clicks, so the header keeps
        // its own click handler working.
        sideMenuButton.setFocusable(false);
        sideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, FloatingActivity.class);
                i.putExtra("fragment", 1000);
                // 1000 serves as both the floating screen's code and the request code that
                // onActivityResult checks.
                startActivityForResult(i, 1000);
            }
        });
        ((TextView) headerView.findViewById(R.id.sidemenuheaderText)).setText(AccountCache.firstName + " " + AccountCache.lastName);
        View lastfmLayout = headerView.findViewById(R.id.lastfmLayout);
        if (AccountCache.lastfmUser != null) {
            lastfmLayout.setVisibility(View.VISIBLE);
            ((TextView) headerView.findViewById(R.id.lastName)).setText(AccountCache.lastfmUser.getLabel());
        } else {
            lastfmLayout.setVisibility(View.GONE);
        }
        imageLoader.displayImage(AccountCache.photoUrl, (ImageView) headerView.findViewById(R.id.sidemenuheaderImage));
        headerBackgroundView = (ImageView) headerView.findViewById(R.id.headerBackground);
        // Multiplying by 220 of 255 scales each color channel to about 86%, darkening the picture
        // behind the header text.
        headerBackgroundView.setColorFilter(Color.rgb(220, 220, 220), PorterDuff.Mode.MULTIPLY);
        loadBackground();
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.startProfile(AccountCache.userId);
            }
        });
        refreshDrawer();
        // The header takes list position 0, so adapter indices are one behind.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, whose own click listener opens the profile.
                if (position > 0)
                    openDrawerItem(drawerAdapter.getItem(position - 1), false);
            }
        });
        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0)
                    openDrawerItem(drawerAdapter.getItem(position - 1), true);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose ACTION extra names the counter update redraw the menu.
                // Other broadcasts on this action are ignored.
                if ("com.quavoto.inhaler.broadcast.UPDATECOUNTERS".equals(intent.getStringExtra("com.quavoto.inhaler.broadcast.ACTION")))
                    refreshCounters();
            }
        };
        registerReceiver(updateReceiver, new IntentFilter("com.quavoto.inhaler.broadcast"));

        arguments = getIntent().getExtras();
        // An empty bundle keeps the getBoolean calls working. showFragment then sees code -1 and
        // shows nothing.
        if (arguments == null)
            arguments = new Bundle();
        // Opening the message list from a notification of several dialogs clears those
        // notifications.
        if (arguments.getBoolean("clear_notifications", false)) {
            // Clears the pending messages before the notification is rebuilt, so it reflects the
            // emptied list.
            NotificationHelper.pendingMessages.clear();
            NotificationHelper.updateMessageNotification(this, false);
        }
        // After recreation the fragment manager restores the screen itself, so showFragment runs
        // only on a fresh start.
        if (savedInstanceState == null)
            showFragment(arguments);
        else
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.mainfrag);
        // A downloaded update is offered for install.
        if (arguments.getBoolean("app_update", false))
            UpdateDialog.show(this, arguments.getInt("ver"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Without it the receiver would outlive this
        // activity.
        unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this screen instead of opening the side menu.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (takeBackgroundReload())
            loadBackground();
        // The right drawer can be swiped open only when the friends list preference is on.
        if (!AppPreferences.friendsList)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);
        // Balanced by the decrement in onStop.
        AppFlags.retryCount++;
        // Started on every onStart. Starting a service that is already running does not create a
        // second one.
        startService(new Intent(this, LongPollService.class));
        Utils.checkPinLock(this);
        // The account switch button shows only with more than one stored account.
        sideMenuButton.setVisibility(Lounge.currentUsers.size() > 1 ? View.VISIBLE : View.GONE);
        // Picks up side menu changes made while this screen was stopped.
        refreshDrawer();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        // Records when the app went to the background, at the same point retryCount is
        // decremented.
        Utils.saveBackgroundTime();
    }
}
