/*
 * Hosts one conversation screen, which puts a ConversationFragment in R.id.dialogFrag, next to a
 * side-menu drawer on the left, a DrawerMenu drawer on the right and a mini player bar. onCreate
 * reads account data from Lounge and AccountCache, builds the drawer header and list, and wires
 * the click handlers. It also registers two broadcast receivers: one for music UI updates and one
 * for counter refreshes. onDestroy unregisters both. Each onStart re-reads AppPreferences and
 * reapplies the fullscreen flag, the right-drawer lock, the account-switch button, the player bar
 * visibility and the drawer contents. onStop undoes the AppFlags.retryCount increment that onStart
 * made.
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
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.RoundedBitmapDrawable;
import com.perm.kate.api.Audio;

public class VkDialogActivity extends AwesomeActivity {
    /**
     * Set to this in onCreate so the anonymous listeners and receivers can build Intents and start
     * services without qualifying the outer class.
     */
    Activity activity;
    ImageButton sideMenuButton;
    TextView titleView, artistView;
    ImageButton playButton;
    ImageView coverView;
    ImageView playerShadowView;
    View controlsView, playerControlsView;
    BroadcastReceiver playerReceiver;
    SideMenuAdapter drawerAdapter;
    /**
     * Holds the fragment created by the latest showDialogFragment call, and onBackPressed consults
     * it. After a recreation from saved state it stays null, because onCreate then skips
     * showDialogFragment.
     */
    ConversationFragment dialogFragment;
    View lastfmLayout;
    Toolbar toolbar;
    ViewGroup toolbarLayout;
    ViewGroup customViewLayout;
    /**
     * Written on the worker thread in loadBackground and read on the main thread once the Handler
     * message arrives.
     */
    Bitmap background;
    ImageView headerBackgroundView;
    TextView lastNameView;
    BroadcastReceiver updateReceiver;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ViewGroup leftDrawer;
    private ViewGroup rightDrawer;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Static so that code outside this activity can ask for a reload; the next onStart calls
     * loadBackground once and then clears the flag.
     */
    public static boolean backgroundReloadPending = false;

    /**
     * Chooses the drawer header background source from Lounge.drawerBackgroundLocal: a PNG file in
     * the app storage directory, decoded off the main thread, or a URL handed to ImageLoader.
     */
    private void loadBackground() {
        if (Lounge.drawerBackgroundLocal) {
            // A Handler built with no Looper binds to the thread calling loadBackground (the main
            // thread from onCreate or onStart), so handleMessage can safely touch the ImageView.
            final Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    headerBackgroundView.setImageBitmap(background);
                }
            };

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Decodes in ARGB_8888. If the file is missing or undecodable, decodeFile
                        // returns null and the handler then clears the header image.
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        background = BitmapFactory.decodeFile(AppConfig.getAppStorageDir() + "drawer_background.png", op);
                        // The message carries no data and only signals that the background field
                        // is ready.
                        h.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            imageLoader.displayImage(Lounge.drawerBackgroundUrl, headerBackgroundView);
        }

    }

    /**
     * Makes sure AccountCache has built its side-menu items, then creates the adapter on the first
     * call only. Later calls (from onStart) just notify the existing adapter so the list redraws.
     */
    void refreshDrawer() {
        AccountCache.ensureSideMenu(activity);
        if (drawerAdapter == null) {
            drawerAdapter = new SideMenuAdapter(this, AccountCache.sideMenuItems, drawerList);
            drawerList.setAdapter(drawerAdapter);
        } else {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces whatever is in R.id.dialogFrag with a fresh ConversationFragment. The arguments are
     * attached before commit, which is required because a fragment's arguments cannot be set once
     * it has been added.
     */
    public void showDialogFragment(Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        dialogFragment = new ConversationFragment();
        ft.replace(R.id.dialogFrag, dialogFragment);
        dialogFragment.setArguments(args);
        ft.commit();
    }

    /**
     * No busy indicator on this screen, so the call is ignored.
     */
    @Override
    public void setBusy(boolean busy) {
    }

    public void refreshCounters() {
        if (drawerAdapter != null)
            drawerAdapter.notifyDataSetChanged();
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * This screen has no spinner, container or separate content view, so these three hooks return
     * null to the base class.
     */
    @Override
    public Spinner getSpinner() {
        return null;
    }


    @Override
    public ViewGroup getContainer() {
        return null;
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the FloatingActivity opened from the side menu header button
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            // Request code 1000 matches the startActivityForResult call of the side menu header
            // button. The chosen user_id (-1 if absent) is forwarded to MainActivity. CLEAR_TOP
            // makes an existing MainActivity instance come forward, and the activities above it,
            // including this one, are finished.
            Intent i = new Intent(activity, MainActivity.class);
            i.putExtra("user_id", data.getLongExtra("user_id", -1L));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Each back press closes one layer, in order: the emoji keyboard, then the unsent-messages
        // panel, then the activity itself. Without a conversation fragment the press goes straight
        // to the default handling.
        if (dialogFragment != null) {
            if (dialogFragment.isEmojiOpen()) {
                dialogFragment.hideEmojiKeyboard();
            } else if (dialogFragment.unsentAll.getVisibility() == View.VISIBLE) {
                dialogFragment.hideUnsentPanel();
            } else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated afterwards use
        // the colour chosen by themeManager.
        setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
        super.onCreate(savedInstanceState);

        // Task descriptions exist from API 21. They give the entry in the recents screen the app
        // name and the theme's base colour.
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor);
            setTaskDescription(tDesc);
        }

        setContentView(R.layout.vk_dialog_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Lounge.themeManager.baseColor);
        toolbarLayout = (ViewGroup) findViewById(R.id.toolbar_layout);
        setSupportActionBar(toolbar);
        customViewLayout = (ViewGroup) findViewById(R.id.customViewLayout);

        activity = this;

        View action_bar_shadow = findViewById(R.id.action_bar_shadow);
        // Below API 21 a separate shadow view is shown under the toolbar. From 21 the toolbar
        // layout instead gets a fixed background colour.
        if (Build.VERSION.SDK_INT < 21) {
            action_bar_shadow.setVisibility(View.VISIBLE);
        } else {
            toolbarLayout.setBackgroundColor(0xFFEEEEEE);
        }

        // Account data must be loaded before the drawer and header below read AccountCache; a zero
        // user id is treated as not loaded yet.
        if (Lounge.currentVkUserId == 0) {
            Lounge.loadCurrentAccount(this);
        }
        if (AccountCache.userId == 0) {
            AccountCache.switchAccount(this);
        }

        rightDrawer = (ViewGroup) findViewById(R.id.rightDrawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.dialog_drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(Lounge.themeManager.darkColor);
        ViewGroup rightDrawerLayout = (ViewGroup) findViewById(R.id.right_drawer_layout);
        // The right drawer is filled by DrawerMenu, and onStart locks or unlocks it.
        new DrawerMenu(this, rightDrawerLayout, this.drawerLayout).addMenuItems();

        drawerList = (ListView) findViewById(R.id.dialog_left_drawer);
        leftDrawer = (ViewGroup) findViewById(R.id.left);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The header is added as a ListView header, so it occupies list position 0. This is why
        // both click listeners subtract one from position before asking the adapter for an item.
        // It must be added before refreshDrawer sets the adapter, since older ListView versions
        // reject headers added after setAdapter.
        View headerView = getLayoutInflater().inflate(R.layout.side_menu_header, null);
        drawerList.addHeaderView(headerView);

        sideMenuButton = (ImageButton) headerView.findViewById(R.id.sideMenuHeaderButton);
        // A focusable child in a list row would take touch focus and stop the row's item clicks,
        // so the button is made non-focusable.
        sideMenuButton.setFocusable(false);
        TextView tw = (TextView) headerView.findViewById(R.id.sidemenuheaderText);
        final ImageView im = (ImageView) headerView.findViewById(R.id.sidemenuheaderImage);
        headerBackgroundView = (ImageView) headerView.findViewById(R.id.headerBackground);
        // MULTIPLY scales each colour channel by 220/255, which dims the picture slightly. A white
        // pixel (255, 255, 255), for example, becomes (220, 220, 220).
        headerBackgroundView.setColorFilter(Color.rgb(220, 220, 220), android.graphics.PorterDuff.Mode.MULTIPLY);

        // Needs headerBackgroundView assigned first, since the Handler and ImageLoader both write
        // into it.
        loadBackground();

        refreshDrawer();

        // Only the open event does anything: it hides the soft keyboard of the focused view, so
        // the keyboard does not stay over the drawer.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });

        tw.setText(AccountCache.firstName + " " + AccountCache.lastName);

        lastNameView = (TextView) headerView.findViewById(R.id.lastName);
        lastfmLayout = headerView.findViewById(R.id.lastfmLayout);

        // The last.fm row is shown only when AccountCache has a lastfmUser, with that user's name
        // in lastNameView.
        if (AccountCache.lastfmUser != null) {
            lastfmLayout.setVisibility(View.VISIBLE);
            lastNameView.setText(AccountCache.lastfmUser.getUser().getName());
        } else {
            lastfmLayout.setVisibility(View.GONE);
        }

        // loadImage has no target view; the callback wraps the bitmap in a RoundedBitmapDrawable.
        // Any exception there is swallowed and the avatar stays unchanged.
        imageLoader.loadImage(AccountCache.photoUrl, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String arg0, View arg1) {}

            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                try {
                    im.setImageDrawable(new RoundedBitmapDrawable(arg2));
                } catch (Exception e) {
                }
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {}

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {}
        });

        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.startProfile(AccountCache.userId);
            }
        });

        // A tap maps item.type to a MainActivity page code. Types that set a fragmentCode fall
        // through to the shared launch at the end. Types with their own destination start it and
        // return early. For example, "photos" stores fragmentCode 18, then sets
        // AccountCache.startPage to 18 and brings MainActivity to the top. A null item, or a type
        // matched by none of these cases, launches MainActivity with no code, so startPage becomes
        // -1.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Subtracts one because the header view holds position 0.
                SideMenuItem item = drawerAdapter.getItem(position - 1);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                if (item != null) {
                    if (item.type.equals("friends"))
                        intent.putExtra("fragmentCode", 1);
                    else {
                        if (item.type.equals("photos"))
                            intent.putExtra("fragmentCode", 18);
                        else {
                            if (item.type.equals("videos"))
                                intent.putExtra("fragmentCode", 11);
                            else {
                                // Music is the one type whose page code comes from a field,
                                // AccountCache.maxLetters, rather than a literal.
                                if (item.type.equals("music"))
                                    intent.putExtra("fragmentCode", AccountCache.maxLetters);
                                else {
                                    if (item.type.equals("messages"))
                                        intent.putExtra("fragmentCode", 6);
                                    else {
                                        if (item.type.equals("newsFeed"))
                                            intent.putExtra("fragmentCode", 9);
                                        else {
                                            if (item.type.equals("feedback"))
                                                intent.putExtra("fragmentCode", 22);
                                            else {
                                                if (item.type.equals("groups"))
                                                    intent.putExtra("fragmentCode", 15);
                                                else {
                                                    if (item.type.equals("bookmarks"))
                                                        intent.putExtra("fragmentCode", 24);
                                                    else {
                                                        if (item.type.equals("documents"))
                                                            intent.putExtra("fragmentCode", 8);
                                                        else {
                                                            // Search and catalog open MainFragmentActivity
                                                            // (fragments 10 and 52) instead of MainActivity, and
                                                            // close the left drawer themselves because the
                                                            // shared launch path is skipped.
                                                            if (item.type.equals("search")) {
                                                                Intent intent2 = new Intent(activity, MainFragmentActivity.class);
                                                                intent2.putExtra("fragment", 10);
                                                                startActivity(intent2);
                                                                drawerLayout.closeDrawer(leftDrawer);
                                                                return;
                                                            } else {
                                                                if (item.type.equals("catalog")) {
                                                                    Intent intent2 = new Intent(activity, MainFragmentActivity.class);
                                                                    intent2.putExtra("fragment", 52);
                                                                    startActivity(intent2);
                                                                    drawerLayout.closeDrawer(leftDrawer);
                                                                    return;
                                                                } else {
                                                                    if (item.type.equals("lastfm")) {
                                                                        Utils.openMainOrFloating();
                                                                        return;
                                                                    }
                                                                    else {
                                                                        if (item.type.equals("settings")) {
                                                                            Intent intent2 = new Intent(activity, Preferences.class);
                                                                            startActivity(intent2);
                                                                            return;
                                                                        }
                                                                        else {
                                                                            // Birthday, upcoming_event, user and group_s go
                                                                            // straight to a profile or group screen without
                                                                            // touching startPage.
                                                                            if (item.type.equals("birthday")) {
                                                                                // birthday and upcoming_event take their profile or
                                                                                // group id from item.id; user and group_s take it
                                                                                // from item.userId.
                                                                                Utils.startProfile(item.id);
                                                                                return;
                                                                            } else {
                                                                                // Divider rows do nothing when tapped.
                                                                                if (item.type.equals("divider")) {
                                                                                    return;
                                                                                } else {
                                                                                    if (item.type.equals("upcoming_event")) {
                                                                                        Utils.startGroup(item.id);
                                                                                        return;
                                                                                    } else {
                                                                                        if (item.type.equals("user")) {
                                                                                            Utils.startProfile(item.userId);
                                                                                            return;
                                                                                        } else {
                                                                                            if (item.type.equals("group_s")) {
                                                                                                Utils.startGroup(item.userId);
                                                                                                return;
                                                                                            } else {
                                                                                                // The filter item picks its fragment from item.id:
                                                                                                // id 1 opens fragment 1, and any other id opens
                                                                                                // fragment 15. Both open the current user's list in
                                                                                                // search mode.
                                                                                                if (item.type.equals("filter")) {
                                                                                                    Intent intent2 = new Intent(activity, MainFragmentActivity.class);
                                                                                                    intent2.putExtra("fragment", item.id == 1L ? 1 : 15);
                                                                                                    intent2.putExtra("uid", AccountCache.userId);
                                                                                                    intent2.putExtra("search", true);
                                                                                                    startActivity(intent2);
                                                                                                    return;
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Records the chosen page where MainActivity can read it. It is -1 when the intent
                // carries no fragmentCode.
                AccountCache.startPage = intent.getIntExtra("fragmentCode", -1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        });
        // Opens FloatingActivity with fragment 1000 for a result; onActivityResult handles request
        // code 1000. onStart shows this button only when Lounge holds more than one user.
        sideMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, FloatingActivity.class);
                i.putExtra("fragment", 1000);
                startActivityForResult(i, 1000);
            }

        });
        // A long press mirrors the tap mapping but opens MainFragmentActivity with a "fragment"
        // extra instead of switching MainActivity. It also adds extras: uid for friends, photos,
        // videos and groups, user_id for music, and can_upload for documents. Returning true
        // consumes the press; divider returns false so the press is left unhandled. Unmatched
        // types still start MainFragmentActivity with no fragment extra.
        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                SideMenuItem item = drawerAdapter.getItem(position - 1);
                Intent i = new Intent(activity, MainFragmentActivity.class);
                if (item != null) {
                    if (item.type.equals("friends")) {
                        i.putExtra("fragment", 1);
                        i.putExtra("uid", AccountCache.userId);
                    } else {
                        if (item.type.equals("photos")) {
                            i.putExtra("fragment", 18);
                            i.putExtra("uid", AccountCache.userId);
                        } else {
                            if (item.type.equals("videos")) {
                                i.putExtra("fragment", 11);
                                i.putExtra("uid", AccountCache.userId);
                            } else {
                                if (item.type.equals("music")) {
                                    i.putExtra("fragment", AccountCache.maxLetters);
                                    i.putExtra("user_id", AccountCache.userId);
                                } else {
                                    if (item.type.equals("messages"))
                                        i.putExtra("fragment", 6);
                                    else {
                                        if (item.type.equals("newsFeed"))
                                            i.putExtra("fragment", 9);
                                        else {
                                            if (item.type.equals("feedback"))
                                                i.putExtra("fragment", 22);
                                            else {
                                                if (item.type.equals("groups")) {
                                                    i.putExtra("fragment", 15);
                                                    i.putExtra("uid", AccountCache.userId);
                                                } else {
                                                    if (item.type.equals("bookmarks"))
                                                        i.putExtra("fragment", 24);
                                                    else {
                                                        if (item.type.equals("documents")) {
                                                            i.putExtra("fragment", 8);
                                                            i.putExtra("can_upload", true);
                                                        } else {
                                                            if (item.type.equals("search"))
                                                                i.putExtra("fragment", 10);
                                                            else {
                                                                if (item.type.equals("catalog"))
                                                                    i.putExtra("fragment", 52);
                                                                else {
                                                                    if (item.type.equals("birthday")) {
                                                                        Utils.startProfile(item.id);
                                                                        return true;
                                                                    } else {
                                                                        if (item.type.equals("settings")) {
                                                                            Intent intent = new Intent(activity, Preferences.class);
                                                                            startActivity(intent);
                                                                            return true;
                                                                        } else {
                                                                            if (item.type.equals("lastfm")) {
                                                                                Utils.openMainOrFloating();
                                                                                return true;
                                                                            } else {
                                                                                if (item.type.equals("divider")) {
                                                                                    return false;
                                                                                } else {
                                                                                    if (item.type.equals("upcoming_event")) {
                                                                                        Utils.startGroup(item.id);
                                                                                        return true;
                                                                                    } else {
                                                                                        if (item.type.equals("user")) {
                                                                                            Utils.startProfile(item.userId);
                                                                                            return true;
                                                                                        } else {
                                                                                            if (item.type.equals("group_s")) {
                                                                                                Utils.startGroup(item.userId);
                                                                                                return true;
                                                                                            } else {
                                                                                                if (item.type.equals("filter")) {
                                                                                                    Intent intent = new Intent(activity, MainFragmentActivity.class);
                                                                                                    intent.putExtra("fragment", item.id == 1L ? 1 : 15);
                                                                                                    intent.putExtra("uid", AccountCache.userId);
                                                                                                    intent.putExtra("search", true);
                                                                                                    startActivity(intent);
                                                                                                    return true;
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                startActivity(i);
                return true;
            }
        });

        // The dialogs list pane is added only when the inflated layout contains
        // R.id.vkDialogActivitySide. Its inDialogActivity flag is set before commit so it is in
        // place when the fragment attaches.
        if (findViewById(R.id.vkDialogActivitySide) != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            DialogsFragment fragment = new DialogsFragment();
            ft.replace(R.id.vkDialogActivitySide, fragment);
            fragment.inDialogActivity = true;
            ft.commit();
        }

        // On recreation the FragmentManager restores the existing fragment, so adding one again
        // here would duplicate it. The intent extras become the conversation's arguments.
        if (savedInstanceState == null) {
            showDialogFragment(getIntent().getExtras());
        }

        // Play/pause only sends a command to AudioPlaybackService. The icon changes later, when a
        // playpauseui or updateui broadcast reaches playerReceiver.
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, AudioPlaybackService.class);
                i.setAction("com.quavoto.inhaler.music.action.PLAY_PAUSE");
                startService(i);
            }
        });
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.artist);
        coverView = (ImageView) findViewById(R.id.cover);
        playerShadowView = (ImageView) findViewById(R.id.playerShadow);
        playerControlsView = findViewById(R.id.playerControls);
        controlsView = findViewById(R.id.controls);
        controlsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, AudioPlaybackService.class);
                i.setAction("com.quavoto.inhaler.music.action.ACTION_OPEN_PLAYER");
                activity.startService(i);
            }
        });


        // Loaded once and shared by every receiver call, so swapping icons does not reload
        // resources.
        final Drawable pauseIcon = getResources().getDrawable(R.drawable.av_pause);
        final Drawable playIcon = getResources().getDrawable(R.drawable.av_play);

        // All music broadcasts share one intent action; the real sub-action is in the "action"
        // extra.
        playerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                // On updateui the bar is first shown, then kept or hidden according to
                // AudioPlaybackService.playbackActive, so the final visibility always follows that
                // flag. The title comes from audio.d, the artist from audio.c and the cover URL
                // from audio.k.
                if (action.equals("com.quavoto.inhaler.music.broadcast.updateui")) {
                    playerControlsView.setVisibility(View.VISIBLE);
                    playerShadowView.setVisibility(View.VISIBLE);
                    Audio audio = intent.getParcelableExtra("audio");
                    boolean isPlaying = intent.getBooleanExtra("playerIsPlaying", false);

                    titleView.setText(audio.d);
                    artistView.setText(audio.c);
                    playButton.setImageDrawable(isPlaying ? pauseIcon : playIcon);
                    if (AudioPlaybackService.playbackActive) {
                        playerControlsView.setVisibility(View.VISIBLE);
                        playerShadowView.setVisibility(View.VISIBLE);
                    } else {
                        playerControlsView.setVisibility(View.GONE);
                        playerShadowView.setVisibility(View.GONE);
                    }
                    imageLoader.displayImage(audio.k, coverView);
                } else if (action.equals("com.quavoto.inhaler.music.action.PREPAREUI")) {
                    Audio audio = intent.getParcelableExtra("audio");
                    titleView.setText(audio.d);
                    artistView.setText(audio.c);
                    playButton.setImageDrawable(pauseIcon);
                    imageLoader.displayImage(audio.k, coverView);
                } else if (action.equals("com.quavoto.inhaler.music.broadcast.playpauseui")) {
                    boolean isPlaying = intent.getBooleanExtra("playerIsPlaying", false);
                    playButton.setImageDrawable(isPlaying ? pauseIcon : playIcon);
                }

            }
        };

        // Registered in onCreate and unregistered in onDestroy, so player updates keep arriving
        // while the activity is stopped but not yet destroyed.
        IntentFilter iFilter = new IntentFilter("com.quavoto.inhaler.music.broadcast");
        registerReceiver(playerReceiver, iFilter);

        // Counter updates arrive on a separate action. The sub-action is in the
        // "com.quavoto.inhaler.broadcast.ACTION" extra, and only UPDATECOUNTERS is handled.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("com.quavoto.inhaler.broadcast.ACTION");
                // Refreshes only the drawer counters, by redrawing the adapter if it exists.
                if (action.equals("com.quavoto.inhaler.broadcast.UPDATECOUNTERS")) {
                    refreshCounters();
                }
            }
        };

        IntentFilter iFilterUpdate = new IntentFilter("com.quavoto.inhaler.broadcast");
        registerReceiver(updateReceiver, iFilterUpdate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate; each unregister call must match one
        // registration.
        unregisterReceiver(playerReceiver);
        unregisterReceiver(updateReceiver);
        Utils.logError("DESTROY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate only checks whether the saved bundle is null, so this entry marks that state
        // was saved.
        outState.putBoolean("created", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the header background at most once per request, then clears the flag.
        if (backgroundReloadPending) {
            loadBackground();
            backgroundReloadPending = false;
        }
        // Preferences are re-read on every start, so the following settings take effect when the
        // user returns from the settings screen.
        AppPreferences.loadPreferences();
        if (AppPreferences.debugFlag)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The right drawer cannot be opened, even by swiping, unless the friendsList preference is
        // on.
        if (!AppPreferences.friendsList) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);
        }
        // Paired with the decrement in onStop, so the counter goes up by one for each started
        // activity that follows this pattern; VkImageViewerActivity does the same.
        AppFlags.retryCount +=1;
        Utils.logError(String.valueOf(AppFlags.retryCount));
        // Started on every start. For a service that is already running, this only delivers
        // another start command.
        startService(new Intent(activity, LongPollService.class));
        Utils.checkPinLock(this);
        // The account-switch button appears only when more than one user is known.
        if (Lounge.currentUsers.size()>1) {
            sideMenuButton.setVisibility(View.VISIBLE);
        } else {
            sideMenuButton.setVisibility(View.GONE);
        }
        // Brings the player bar in line with playbackActive, which may have changed while the
        // activity was stopped. When playback is active, the UI refresh is requested so the bar
        // gets current track data.
        if (AudioPlaybackService.playbackActive) {
            if (playerControlsView.getVisibility() == View.GONE) {
                playerControlsView.setVisibility(View.VISIBLE);
                playerShadowView.setVisibility(View.VISIBLE);
            }
            Utils.refreshAudioUi();
        } else {
            playerControlsView.setVisibility(View.GONE);
            playerShadowView.setVisibility(View.GONE);

        }
        // Re-runs the drawer refresh so account or counter changes made elsewhere show up.
        refreshDrawer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the onStart increment, and the background time is recorded.
        AppFlags.retryCount -=1;
        Utils.saveBackgroundTime();
    }
}
