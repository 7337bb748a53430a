/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments inside R.id.mainfrag,
 * a side-menu header with account details, and a mini player bar driven by broadcasts from
 * AudioPlaybackService. onCreate builds the views, registers two receivers and binds the billing
 * service, then either reloads the current account through reloadData or starts LoginActivity with
 * request code 1. reloadData and onStart call refreshFromServer, which makes one server request on
 * a worker thread, writes each response section into static AccountCache, Lounge and database
 * state, and then posts to a main-thread Handler that rebuilds the drawer, header and counters. A
 * drawer tap stores a Runnable in pendingNavigation and closes the drawer, and onDrawerClose posts
 * it, so the fragment swap runs only after the drawer has closed.
 */
package com.quavoto.inhalerlite;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.RoundedBitmapDrawable;
import com.google.android.gcm.GCMRegistrar;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Group;
import com.perm.kate.api.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AwesomeActivity
{
	private final int mode = 1;
	/**
	 * Set in onCreate and never reset by this class; it is static so code outside the activity can
	 * read it.
	 */
	public static boolean activityCreated = false;

	public ActionBarDrawerToggle drawerToggle;
	/**
	 * Set in onCreate from whether the inflated layout has a tablet_left_drawer view. When true,
	 * the home button does not toggle the drawer and onActivityResult skips the one-time intro
	 * that opens the drawer.
	 */
	public boolean isTablet = false;
	private DrawerLayout drawerLayout;
	private ListView leftDrawerList;
	private ViewGroup leftDrawer;
	private ViewGroup rightDrawer;
	ViewGroup rightDrawerLayout;
	/**
	 * Built once by updateDrawerMenu over AccountCache.sideMenuItems. The list also holds
	 * sideMenuHeader as row 0, so adapter index = list position - 1 everywhere in this class.
	 */
	SideMenuAdapter drawerAdapter;

	Context activityContext;
	Typeface robotoLight;
	Toolbar toolbar;
	Spinner navSpinner;
	View actionBarShadow;
	ViewGroup toolbarLayout;

	View mainFragmentContainer;
	TextView headerName;
	ImageView headerAvatar;
	ImageButton sideMenuHeaderButton;
	View sideMenuHeader;

	BroadcastReceiver counterReceiver;
	ImageButton playButton;
	TextView playerTitle;
	TextView playerArtist;
	ImageView playerCover;
	ImageView playerShadow;
	View playerTouchArea;
	View playerControls;
	BroadcastReceiver playerReceiver;
	TextView lastfmName;
	ImageView lastfmImage;
	View lastfmLayout;
	uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;
	ImageView headerBackground;
	/**
	 * Written on the worker thread in loadDrawerBackground and read on the main thread by the
	 * Handler that thread signals.
	 */
	Bitmap drawerBackgroundBitmap;

	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Replaced by reloadData and again at the start of every refreshFromServer worker, so
	 * joinPublicGroup uses whichever instance was built last.
	 */
	com.perm.kate.api.a_2 apiClient;
	Handler uiHandler;
	/**
	 * Holds the arguments of the most recent switchFragment call.
	 */
	Bundle savedFragmentArgs;
	MenuItem unlockPremiumItem;
	/**
	 * searchWatcher filters through this adapter only when it is non-null.
	 */
	VkContactsAdapter searchAdapter;

	// Message from server
	com.perm.kate.api.au serviceMessage;

	// In-app billing
	com.android.a.a.a_2 billingService;
	
	// Fragments:
	MusicMainFragment userDetailsFragment;
	/**
	 * Each fragment field keeps the last instance switchFragment created for its code.
	 * refreshFromServer's handler reads messagesFragment and newsFeedFragment to refresh whichever
	 * one is showing.
	 */
	FriendsFragment friendsFragment;
	VkProfileFragment profileFragment;
	DialogsFragment messagesFragment;
	GroupsFragment groupsFragment;
	NewsFragment newsFeedFragment;
	VideoListFragment videosFragment;
	FeedbackFragment feedbackFragment;
	DocumentsFragment documentsFragment;
	BookmarksFragment bookmarksFragment;

	/**
	 * Kept in step by onDrawerOpen, onDrawerClose and onPostCreate.
	 */
	boolean drawerOpened;
	/**
	 * Set by a drawer tap that switches fragments and run once by onDrawerClose. It is cleared
	 * after posting, so a later drawer close does not repeat the navigation.
	 */
	Runnable pendingNavigation;
	Handler mainHandler = new Handler();
	/**
	 * Page id from 0 to 9, as passed to selectDrawerItem. Taps that open another screen pass it
	 * back to selectDrawerItem so the drawer keeps showing the page that is still on screen.
	 */
	int currentPage = 0;

	/**
	 * Only onTextChanged acts. It passes the whole current text to the adapter's filter and
	 * swallows any exception thrown while filtering.
	 */
	private TextWatcher searchWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			try
			{
				if (searchAdapter != null)
					searchAdapter.getFilter().filter(s);
			}
			catch (Exception ignored)
			{

			}
		}
	};

	/**
	 * Registers the device with GCM under AppConfig.groupId. On an IOException it recurses with
	 * attempt + 1 and force = true, and stops when attempt reaches 6, so a call starting at 0
	 * makes at most six tries (attempts 0 through 5). Any other exception ends the attempts
	 * without a retry.
	 */
	public static void registerPush(Context context, int attempt, boolean force)
	{
		if (attempt != 6)
		{
			try
			{
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);

				final String regId = GCMRegistrar.getRegistrationId(context);
				// An empty id means the device has no registration yet. force skips this check, so
				// every retry calls register again even if an id has appeared meanwhile.
				if (!regId.equals("") && !force)
				{
					Utils.logWarning("GCM Already registered: " + regId);
				}
				else
				{
					GCMRegistrar.register(context, AppConfig.groupId);
				}
			}
			catch (Exception ex)
			{
				// Retry only on network errors
				if (ex instanceof IOException)
				{
					registerPush(context, attempt + 1, true);
				}
			}
		}
	}

	/**
	 * Acts only when AppPreferences.autoUpdate is on and either Lounge.unlockerInstalled or
	 * forceUpdate holds. If the APK named after availableVersion already exists in app storage
	 * with exactly the byte size saved under new_ver_size, the dialog path is taken. Otherwise
	 * UploaderService is started with task 11 plus the version, site and version id so it can
	 * fetch the file.
	 */
	private void checkForUpdate(final int availableVersion)
	{

		if ((Lounge.unlockerInstalled || forceUpdate) && AppPreferences.autoUpdate)
		{

			// The file name is the storage dir plus the version number and ".apk", e.g. version 57
			// gives "<dir>57.apk".
			String fName = AppConfig.getAppStorageDir() + String.valueOf(availableVersion) + ".apk";
			File uFile = new File(fName);
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext());
			// The default of -1 can never equal the length of an existing file, so with no stored
			// size the code always falls through to the download branch.
			long length = sPref.getLong("new_ver_size", -1);
			if (uFile.exists() && uFile.length() == length)
			{
				long lastUpdateTimestamp = sPref.getLong("last_upd_warn_time", 0);

				// 21600000 ms is six hours, so UpdateDialog appears only if at least six hours
				// have passed since the time stored under last_upd_warn_time. A stored 0 always
				// passes.
				if (System.currentTimeMillis() - lastUpdateTimestamp >= 21600000)
				{
					UpdateDialog.show(this, availableVersion);
				}
				else
				{
					Utils.logError("File length is not correct.");
				}
			}
			else
			{
				Intent intent = new Intent(this, UploaderService.class);
				Bundle extras = new Bundle();
				extras.putInt("task", 11);
				extras.putInt("av", availableVersion);
				extras.putString("site", availableSite);
				extras.putSerializable("av_id", availableVersionId);
				intent.putExtras(extras);
				startService(intent);
				Utils.logInfo("New version available");
			}
		}
	}

	public uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher getPullToRefresh()
	{
		return pullToRefresh;
	}

	/**
	 * Maps a page id to a side-menu item type, finds the first adapter item of that type and
	 * checks its list row. Example: pageId 4 gives "messages"; if that is adapter item 2, list row
	 * 3 is checked, because the header takes row 0. Nothing happens while the adapter is null.
	 */
	public void selectDrawerItem(int pageId)
	{
		if (drawerAdapter != null)
		{

			// An id outside 0 to 9 leaves this empty. The loop then checks no row unless some
			// item's type is also empty, but currentPage is still updated.
			String id1 = "";
			switch (pageId)
			{
				case 0:
					id1 = "friends";
					break;
				case 1:
					id1 = "photos";
					break;
				case 2:
					id1 = "videos";
					break;
				case 3:
					id1 = "music";
					break;
				case 4:
					id1 = "messages";
					break;
				case 5:
					id1 = "newsFeed";
					break;
				case 6:
					id1 = "feedback";
					break;
				case 7:
					id1 = "groups";
					break;
				case 8:
					id1 = "bookmarks";
					break;
				case 9:
					id1 = "documents";
					break;
			}

			for (int i = 0; i < drawerAdapter.getCount(); i++)
			{
				SideMenuItem item = drawerAdapter.getItem(i);
				if (item.type.equals(id1))
				{
					leftDrawerList.setItemChecked(i + 1, true);
					break;
				}
			}

			// Stored even when no row matched, so later taps restore to this id.
			currentPage = pageId;
		}
	}

	/**
	 * Replaces the content of R.id.mainfrag with the fragment chosen by the fragmentCode in
	 * arguments. It records the code in AccountCache.startPage and in the start_page_d preference
	 * and checks the matching drawer row. A missing code reads as 0 and, like any unlisted code,
	 * matches no case: the code is still saved and an empty transaction is committed, so the
	 * current fragment stays. onBackPressed = true keeps the toolbar spinner as it is.
	 */
	public void switchFragment(Bundle arguments, final Boolean onBackPressed)
	{
		Utils.logDebug("FRAGMENT CHANGED");
		// Resumes the shared image loader before the new fragment starts asking it for images.
		imageLoader.resume();
		FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
		// Ends any pull-to-refresh indicator left running by the outgoing fragment.
		pullToRefresh.setRefreshComplete();
		int fragmentCode = arguments.getInt("fragmentCode");

		savedFragmentArgs = arguments;
		AccountCache.startPage = fragmentCode;

		// Theme colours are applied again on every switch, so a theme change shows on the next
		// navigation.
		toolbar.setBackgroundColor(Lounge.themeManager.baseColor);
		drawerLayout.setStatusBarBackgroundColor(Lounge.themeManager.darkColor);

		// On forward navigation the toolbar goes back to a plain title. The spinner gets an
		// adapter with zero items, loses its listener and is hidden, so entries from a fragment
		// that used the spinner do not remain.
		if (!onBackPressed)
		{
			this.getSupportActionBar().setTitle("");
			navSpinner.setAdapter(new BaseAdapter()
			{
				@Override
				public int getCount()
				{
					return 0;
				}

				@Override
				public Object getItem(int position)
				{
					return null;
				}

				@Override
				public long getItemId(int position)
				{
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					return null;
				}
			});
			navSpinner.setOnItemSelectedListener(null);
			navSpinner.setVisibility(View.GONE);
			this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		// Slides back a toolbar that a fragment moved off screen.
		if (toolbarLayout.getTranslationY() != 0)
			toolbarLayout.animate().translationY(0).setInterpolator(new AccelerateInterpolator()).start();

		switch (fragmentCode)
		{
			case 1:
				friendsFragment = new FriendsFragment();
				fts.replace(R.id.mainfrag, friendsFragment);
				friendsFragment.setArguments(arguments);
				friendsFragment.uid = AccountCache.userId;
				// While firstStart is still true (during onCreate's first pass), the new fragment
				// gets dataReady set.
				if (firstStart) friendsFragment.dataReady = true;
				selectDrawerItem(0);
				break;

			case 5:
				profileFragment = new VkProfileFragment();
				fts.replace(R.id.mainfrag, profileFragment);
				Bundle profileArgs = new Bundle();
				profileArgs.putLong("uid", AccountCache.userId);
				profileArgs.putBoolean("myProfile", true);
				profileFragment.setArguments(profileArgs);
				// The own-profile page has no drawer entry, so the row checked before is unchecked
				// instead.
				leftDrawerList.setItemChecked(leftDrawerList.getCheckedItemPosition(), false);
				break;

			case 6:
				messagesFragment = new DialogsFragment();
				fts.replace(R.id.mainfrag, messagesFragment);
				// Same firstStart rule as the friends case, applied here through loadingFlag.
				if (firstStart) messagesFragment.loadingFlag = true;
				selectDrawerItem(4);
				break;
			case 8:
				documentsFragment = new DocumentsFragment();
				fts.replace(R.id.mainfrag, documentsFragment);
				Bundle args = new Bundle();
				args.putLong("uid", AccountCache.userId);
				args.putBoolean("can_upload", true);
				documentsFragment.setArguments(args);
				selectDrawerItem(9);
				break;

			case 9:
				newsFeedFragment = new NewsFragment();
				fts.replace(R.id.mainfrag, newsFeedFragment);
				selectDrawerItem(5);
				break;
			case 11:
				videosFragment = new VideoListFragment();
				fts.replace(R.id.mainfrag, videosFragment);
				Bundle bundle = new Bundle();
				bundle.putLong("uid", AccountCache.userId);
				bundle.putBoolean("myProfile", true);
				videosFragment.setArguments(bundle);
				selectDrawerItem(2);
				break;
			case 15:
				groupsFragment = new GroupsFragment();
				fts.replace(R.id.mainfrag, groupsFragment);
				bundle = new Bundle();
				bundle.putLong("uid", AccountCache.userId);
				groupsFragment.setArguments(bundle);
				selectDrawerItem(7);
				break;

			// The "photos" drawer entry lands here. It opens AlbumsFragment2 in myPhotoTags mode
			// for the current user with aid 0.
			case 18:
				Bundle tagsBundle = new Bundle();
				AlbumsFragment2 photoTagsFragment = new AlbumsFragment2();
				tagsBundle.putBoolean("myPhotoTags", true);
				tagsBundle.putLong("uid", AccountCache.userId);
				tagsBundle.putLong("aid", 0);
				photoTagsFragment.setArguments(tagsBundle);
				fts.replace(R.id.mainfrag, photoTagsFragment);
				selectDrawerItem(1);
				break;
			case 19:
				PhotoAlbumFragment photoAlbumFragment = new PhotoAlbumFragment();
				fts.replace(R.id.mainfrag, photoAlbumFragment);
				// Unlike the other cases, this one passes the caller's bundle through unchanged.
				photoAlbumFragment.setArguments(arguments);
				selectDrawerItem(1);
				break;

			case 22:
				feedbackFragment = new FeedbackFragment();
				fts.replace(R.id.mainfrag, feedbackFragment);
				selectDrawerItem(6);
				break;

			case 24:
				bookmarksFragment = new BookmarksFragment();
				fts.replace(R.id.mainfrag, bookmarksFragment);
				selectDrawerItem(8);
				break;


			// The fields under this code all share drawer page 3, like codes 37, 38, 42 and 47
			// below, so every music screen keeps "music" checked.
			case 26:
				userDetailsFragment = new MusicMainFragment();
				fts.replace(R.id.mainfrag, userDetailsFragment);
				bundle = new Bundle();
				bundle.putLong("user_id", AccountCache.userId);
				userDetailsFragment.setArguments(bundle);
				selectDrawerItem(3);
				break;

			case 37:
				fts.replace(R.id.mainfrag, new AudioListFragment());
				selectDrawerItem(3);
				break;
			case 38:
				fts.replace(R.id.mainfrag, new MusicTabsFragment());
				selectDrawerItem(3);
				break;
			case 42:
				fts.replace(R.id.mainfrag, new GroupsFragment2());
				selectDrawerItem(3);
				break;
			case 47:
				fts.replace(R.id.mainfrag, new MyLastFmFragment());
				selectDrawerItem(3);
				break;
		}
		// Saved as a string for every code, including codes that matched no case.
		PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("start_page_d", String.valueOf(fragmentCode)).apply();

		// commitAllowingStateLoss does not throw if the activity state has already been saved, so
		// this method can run from onActivityResult, onNewIntent or a posted drawer action.
		fts.commitAllowingStateLoss();

		// Fades the container from transparent to opaque over 250 ms and keeps the end state.
		AlphaAnimation aa1 = new AlphaAnimation(0.0f, 1.0f);
		aa1.setFillAfter(true);
		aa1.setDuration(250);
		mainFragmentContainer.startAnimation(aa1);
	}

	/**
	 * Closes all open drawers 1000 ms later on a new Handler. Taps that open another screen use
	 * it, so the drawer stays visible until then.
	 */
	private void closeDrawerDelayed()
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				drawerLayout.closeDrawers();
			}
		}, 1000);
	}

	/**
	 * Refreshes the options menu for the open state and hides the soft keyboard using whichever
	 * view currently has focus.
	 */
	private void onDrawerOpen()
	{
		invalidateOptionsMenu();
		drawerOpened = true;
		View focus = getCurrentFocus();
		if (focus != null)
		{
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * The navigation is posted instead of run directly, so the fragment swap runs after this
	 * drawer callback has returned.
	 */
	private void onDrawerClose()
	{
		invalidateOptionsMenu();
		drawerOpened = false;
		// Run the navigation chosen while the drawer was closing
		if (pendingNavigation != null)
		{
			mainHandler.post(pendingNavigation);
			pendingNavigation = null;
		}
	}

	/**
	 * Shows the server's message unless the preference service_message_<message.a()> is already
	 * true. That key is written only when the checkbox is ticked and OK is pressed. Since
	 * refreshFromServer keeps serviceMessage and shows it after every successful refresh, a
	 * message dismissed any other way appears again next time.
	 */
	protected void showServiceMessage(final com.perm.kate.api.au message)
	{
		boolean show = true;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityContext);
		if (pref.getBoolean("service_message_" + String.valueOf(message.a()), false))
			show = false;
		if (!show)
			return;
		AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
		alert.setTitle(message.c());

		final LinearLayout layout = new LinearLayout(activityContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The 24 dp padding is converted to pixels once and used for all four sides.
		int padding = Utils.dpToPx(24);
		layout.setPadding(padding, padding, padding, padding);

		TextView messageText = new TextView(activityContext);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageText.setText(message.b());
		layout.addView(messageText);

		final CheckBox neverShow = new CheckBox(activityContext);
		final LinearLayout.LayoutParams neverShowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		neverShowLp.setMargins(0, Utils.dpToPx(16), 0, 0);
		neverShow.setLayoutParams(neverShowLp);
		neverShow.setText(getString(R.string.dont_show_this_message));
		layout.addView(neverShow);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (neverShow.isChecked())
					pref.edit().putBoolean("service_message_" + String.valueOf(message.a()), true).commit();
			}
		});
		alert.setView(layout);
		alert.show();
	}

	/**
	 * On API 21 and later it sets an elevation of 7 with a shadow or 0 without, and every call
	 * also sets a light grey background. Older versions have no elevation, so the separate
	 * actionBarShadow view is shown or hidden instead.
	 */
	@Override
	public void setBusy(boolean hasShadow)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			toolbarLayout.setElevation(hasShadow ? 7 : 0);
			toolbarLayout.setBackgroundColor(0xFFEEEEEE);
		}
		else
			actionBarShadow.setVisibility(hasShadow ? View.VISIBLE : View.GONE);
	}

	/**
	 * The first call creates the adapter and attaches it to the list. Later calls only notify it,
	 * so the list redraws from the adapter it already has.
	 */
	public void updateDrawerMenu()
	{
		if (drawerAdapter == null)
		{
			drawerAdapter = new SideMenuAdapter(this, AccountCache.sideMenuItems, leftDrawerList);
			leftDrawerList.setAdapter(drawerAdapter);
		}
		else
		{
			drawerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public Toolbar getToolbar()
	{
		return toolbar;
	}

	@Override
	public Spinner getSpinner()
	{
		return navSpinner;
	}

	@Override
	public ViewGroup getContainer()
	{
		return toolbarLayout;
	}

	/**
	 * Returns the shadow view, not the fragment container.
	 */
	@Override
	public View getContentView()
	{
		return actionBarShadow;
	}

	/**
	 * Rebuilds or refreshes the drawer menu, then fills the header from AccountCache. The last.fm
	 * row shows only when a last.fm user is cached. The avatar loads asynchronously and is drawn
	 * rounded; a failed or cancelled load leaves the previous image, and exceptions while setting
	 * it are ignored.
	 */
	public void updateHeader()
	{
		updateDrawerMenu();
		headerName.setText(AccountCache.firstName + " " + AccountCache.lastName);
		if (AccountCache.lastfmUser != null)
		{
			lastfmLayout.setVisibility(View.VISIBLE);
			lastfmName.setText(AccountCache.lastfmUser.getUser().getName());
		}
		else
		{
			lastfmLayout.setVisibility(View.GONE);
		}
		imageLoader.loadImage(AccountCache.photoUrl, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{

			}

			@Override
			public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage)
			{
				try
				{
					headerAvatar.setImageDrawable(new RoundedBitmapDrawable(loadedImage));
				}
				catch (Exception ignored)
				{

				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
			{

			}

			@Override
			public void onLoadingCancelled(final String imageUri, View view)
			{

			}
		});
	}

	/**
	 * Re-initialises everything for the current account. It switches AccountCache, rebuilds the
	 * API client, starts a refresh unless one is running, shows the account's start page at once
	 * from cached data, starts LongPollService and redraws counters and header.
	 * refreshFromServer's handler updates the screen again when the response arrives.
	 */
	public void reloadData()
	{
		AccountCache.switchAccount(this);
		apiClient = null;
		apiClient = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
		boolean friendsFetch = false;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityContext);
		long lastRefreshTime = pref.getLong("online_friends_timestamp" + String.valueOf(AccountCache.userId), 0);
		if (!dataLoading)
		{
			// Friends are fetched too when the cache is empty or the last fetch for this user is
			// at least 21600000 ms (six hours) old. Example: a fetch 7 hours ago is 25200000 ms,
			// so friendsFetch becomes true.
			if (AccountCache.friends.size() == 0 || (System.currentTimeMillis() - lastRefreshTime >= 21600000))
			{
				friendsFetch = true;
			}
			refreshFromServer(friendsFetch);
		}
		Bundle mainbundle = new Bundle();
		mainbundle.putInt("fragmentCode", AccountCache.startPage);
		switchFragment(mainbundle, false);
		Intent lpsIntent = new Intent(this, LongPollService.class);
		startService(lpsIntent);

		updateCounters();
		updateHeader();
	}

	/**
	 * A new DrawerMenu is built on every call and fills the right drawer layout.
	 */
	public void updateCounters()
	{
		new DrawerMenu(this, rightDrawerLayout, drawerLayout).addMenuItems();
	}



	/**
	 * Uses request code 1, so the result goes through the same account handling in
	 * onActivityResult as a login.
	 */
	public void openFloatingActivity()
	{
		Intent settings = new Intent(this, FloatingActivity.class);
		settings.putExtra("fragment", 1000);
		startActivityForResult(settings, 1);
	}

	public void notifyMenuChanged()
	{
		if (drawerAdapter != null)
			drawerAdapter.notifyDataSetChanged();
	}
	Boolean showInfo = false;
	/**
	 * True while a refreshFromServer worker runs. reloadData and onStart read it so they do not
	 * start a second refresh.
	 */
	Boolean dataLoading = false;
	/**
	 * Cleared at the end of onCreate and saved in the instance state, so a recreated activity
	 * skips the initial account load.
	 */
	boolean firstStart = true;

	/**
	 * Request code 1 covers both LoginActivity and FloatingActivity. On RESULT_OK the chosen user
	 * id becomes current (-1 if the extra is absent). A result from login finishes and restarts
	 * this activity with its original intent; otherwise only the data is reloaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				Lounge.currentVkUserId = data.getLongExtra("user_id", -1);
				if (data.getBooleanExtra("from_login", false))
				{
					finish();
					startActivity(getIntent());
				}
				else
				{
					reloadData();
				}
			}
			// Runs for every result code with request 1. On phones, the first time at least one
			// account exists, the left drawer opens once and intro_main_drawer is set so it never
			// opens automatically again.
			if (!isTablet)
			{
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityContext);
				boolean introShowed = pref.getBoolean("intro_main_drawer", false);
				if (!introShowed && Lounge.currentUsers.size() > 0)
				{
					drawerLayout.openDrawer(leftDrawer);
					SharedPreferences.Editor prefEdit = pref.edit();
					prefEdit.putBoolean("intro_main_drawer", true);
					prefEdit.commit();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// keepScreenOn is cleared only after the default back handling has run.
		super.onBackPressed();

		Lounge.keepScreenOn = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the whole screen. The theme is set first, firstStart is restored, an EXIT extra ends
	 * the process, and otherwise the views, listeners, receivers and billing binding are wired
	 * before the account is loaded or login starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setTheme has to come before super.onCreate and setContentView to affect the inflated
		// views.
		setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
		super.onCreate(savedInstanceState);
		activityCreated = true;
		
		if (Build.VERSION.SDK_INT >= 21)
			setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor));

		if (savedInstanceState != null)
		{
			firstStart = savedInstanceState.getBoolean("firstStart");
		}
		
		// With no current user id, a first start is forced whatever the saved state says, so the
		// account is loaded below.
		if (Lounge.currentVkUserId == 0)
		{
			firstStart = true;
		}

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// An EXIT extra finishes the activity and kills the process before any view is inflated.
		if (getIntent().getBooleanExtra("EXIT", false))
		{
			exitRequested = true;
			finish();
			System.exit(0);
		}
		else
		{
			setContentView(Lounge.adaptiveLayout ? R.layout.activity_main_material : R.layout.activity_main);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setBackgroundColor(Lounge.themeManager.baseColor);
			setSupportActionBar(toolbar);

			navSpinner = (Spinner) findViewById(R.id.spinner_nav);

			toolbarLayout = (ViewGroup) findViewById(R.id.toolbar_layout);

			pullToRefresh = uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.get(this);

			// The font is created from the asset once per activity creation.
			robotoLight = Typeface.createFromAsset(getAssets(), "fonts/ROBOTO-LIGHT.TTF");

			AppPreferences.loadPreferences();
			Utils.logDebug("done loading prefs");

			actionBarShadow = findViewById(R.id.action_bar_shadow);

			mainFragmentContainer = findViewById(R.id.mainfrag);

			Utils.logDebug("some random shit");
			uiHandler = new Handler();
			pendingTransaction = getSupportFragmentManager().beginTransaction();


			isTablet = findViewById(R.id.tablet_left_drawer) != null;
			activityContext = this;
			// Inflated with no parent and added at 834 as the list header, which is why it
			// occupies row 0 of leftDrawerList.
			sideMenuHeader = getLayoutInflater().inflate(R.layout.side_menu_header, null); // Side menu

			sideMenuHeaderButton = (ImageButton) sideMenuHeader.findViewById(R.id.sideMenuHeaderButton);
			sideMenuHeaderButton.setFocusable(false);
			headerName = (TextView) sideMenuHeader.findViewById(R.id.sidemenuheaderText);
			lastfmName = (TextView) sideMenuHeader.findViewById(R.id.lastName);
			lastfmImage = (ImageView) sideMenuHeader.findViewById(R.id.lastImage);
			lastfmLayout = sideMenuHeader.findViewById(R.id.lastfmLayout);

			headerAvatar = (ImageView) sideMenuHeader.findViewById(R.id.sidemenuheaderImage);
			headerBackground = (ImageView) sideMenuHeader.findViewById(R.id.headerBackground);
			// Multiplying by rgb(220,220,220) darkens the header background a little.
			headerBackground.setColorFilter(Color.rgb(220, 220, 220), PorterDuff.Mode.MULTIPLY);

			loadDrawerBackground();

			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerLayout.setStatusBarBackgroundColor(Lounge.themeManager.darkColor);

			leftDrawerList = (ListView) findViewById(R.id.left_drawer);

			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

			leftDrawer = (ViewGroup) findViewById(R.id.left);
			rightDrawerLayout = (ViewGroup) findViewById(R.id.right_drawer_layout);

			leftDrawerList.addHeaderView(sideMenuHeader);

			// Routes the drawer open and close events to onDrawerOpen and onDrawerClose, where the
			// options menu is refreshed and pendingNavigation is run.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
			{
				@Override
				public void onDrawerClosed(View view)
				{
					onDrawerClose();
				}

				@Override
				public void onDrawerOpened(View view)
				{
					onDrawerOpen();
				}


				@Override
				public void onDrawerSlide(View drawerView, float slideOffset)
				{
					// Keep the toggle icon static while the drawer slides
					super.onDrawerSlide(drawerView, 0);
				}
			};
			drawerLayout.setDrawerListener(drawerToggle);

			// Set after the toggle is created, so this icon replaces the toggle's default
			// navigation icon.
			toolbar.setNavigationIcon(R.drawable.settings_side_menu);

			rightDrawer = (ViewGroup) findViewById(R.id.rightDrawer);
			// The header button opens the account chooser. onStart shows it only when more than
			// one account exists.
			sideMenuHeaderButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openFloatingActivity();
				}
			});

			// A tap elsewhere on the header opens the signed-in user's own profile.
			sideMenuHeader.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Utils.openUser(AccountCache.userId);
					closeDrawerDelayed();
				}
			});

			// Row 0 is the header, so only positions above 0 act. Section types become a
			// fragmentCode and switch in place. For example, "messages" gives 6, which
			// switchFragment maps to page 4. Other types open a screen or activity, restore the
			// check to currentPage and close the drawer after a second. "divider" does nothing.
			leftDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id)
				{
					if (position > 0)
					{
						final SideMenuItem item = drawerAdapter.getItem(position - 1);
						Bundle mainbundle = new Bundle();
						if (item != null)
						{
							// Music takes its fragment code from AccountCache.maxLetters instead
							// of a constant.
							if (item.type.equals("friends")) mainbundle.putInt("fragmentCode", 1);
							else if (item.type.equals("photos")) mainbundle.putInt("fragmentCode", 18);
							else if (item.type.equals("videos")) mainbundle.putInt("fragmentCode", 11);
							else if (item.type.equals("music")) mainbundle.putInt("fragmentCode", AccountCache.maxLetters);
							else if (item.type.equals("messages")) mainbundle.putInt("fragmentCode", 6);
							else if (item.type.equals("newsFeed")) mainbundle.putInt("fragmentCode", 9);
							else if (item.type.equals("feedback")) mainbundle.putInt("fragmentCode", 22);
							else if (item.type.equals("groups")) mainbundle.putInt("fragmentCode", 15);
							else if (item.type.equals("bookmarks")) mainbundle.putInt("fragmentCode", 24);
							else if (item.type.equals("documents")) mainbundle.putInt("fragmentCode", 8);
							else if (item.type.equals("search"))
							{
								Intent intent = new Intent(activityContext, MainFragmentActivity.class);
								intent.putExtra("fragment", 10);
								startActivity(intent);
								selectDrawerItem(currentPage);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("catalog"))
							{
								Intent intent = new Intent(activityContext, MainFragmentActivity.class);
								intent.putExtra("fragment", 52);
								startActivity(intent);
								selectDrawerItem(currentPage);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("settings"))
							{
								Intent intent = new Intent(activityContext, Preferences.class);
								startActivity(intent);
								selectDrawerItem(currentPage);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("lastfm"))
							{
								Utils.openLastfm();
								selectDrawerItem(currentPage);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("birthday"))
							{
								Utils.openUser(item.id);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("divider"))
							{
								return;
							}
							else if (item.type.equals("upcoming_event"))
							{
								Utils.openGroup(item.id);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("user"))
							{
								Utils.openUser(item.userId);
								selectDrawerItem(currentPage);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("group_s"))
							{
								Utils.openGroup(item.userId);
								selectDrawerItem(currentPage);
								closeDrawerDelayed();
								return;
							}
							else if (item.type.equals("filter"))
							{
								Intent intent = new Intent(activityContext, MainFragmentActivity.class);
								// item.id 1 opens fragment 1; any other id opens 15. Both open
								// with the search flag set.
								intent.putExtra("fragment", item.id == 1 ? 1 : 15);
								intent.putExtra("uid", AccountCache.userId);
								intent.putExtra("search", true);
								startActivity(intent);
								selectDrawerItem(currentPage);
								closeDrawerDelayed();
								return;
							}
						}
						{
							AlphaAnimation aa1 = new AlphaAnimation(1.0f, 0.0f);
							aa1.setDuration(150);
							mainFragmentContainer.startAnimation(aa1);
							mainFragmentContainer.setVisibility(View.INVISIBLE);
							pendingNavigation = new Runnable()
							{
								@Override
								public void run()
								{
									switchFragment(mainbundle, false);
								}
							};
							drawerLayout.closeDrawer(leftDrawer);
						}
					}
				}
			});

			// A long press opens the same section in a separate MainFragmentActivity instead of
			// switching in place. It returns false for the header row and for dividers, so the
			// press is not consumed there. Upcoming events are consumed with no action. A null
			// item or an unlisted type still starts MainFragmentActivity, with no fragment extra.
			leftDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id)
				{
					if (position > 0)
					{
						SideMenuItem item = drawerAdapter.getItem(position - 1);
						Intent intent = new Intent(activityContext, MainFragmentActivity.class);

						if (item != null)
						{
							if (item.type.equals("friends"))
							{
								intent.putExtra("fragment", 1);
								intent.putExtra("uid", AccountCache.userId);
							}
							else if (item.type.equals("photos"))
							{
								intent.putExtra("fragment", 18);
								intent.putExtra("uid", AccountCache.userId);
							}
							else if (item.type.equals("videos"))
							{
								intent.putExtra("fragment", 11);
								intent.putExtra("uid", AccountCache.userId);
							}
							else if (item.type.equals("music"))
							{
								intent.putExtra("fragment", AccountCache.maxLetters);
								intent.putExtra("user_id", AccountCache.userId);
							}
							else if (item.type.equals("messages")) intent.putExtra("fragment", 6);
							else if (item.type.equals("newsFeed")) intent.putExtra("fragment", 9);
							else if (item.type.equals("feedback")) intent.putExtra("fragment", 22);
							else if (item.type.equals("groups"))
							{
								intent.putExtra("fragment", 15);
								intent.putExtra("uid", AccountCache.userId);
							}
							else if (item.type.equals("bookmarks")) intent.putExtra("fragment", 24);
							else if (item.type.equals("documents"))
							{
								intent.putExtra("fragment", 8);
								intent.putExtra("can_upload", true);
							}
							else if (item.type.equals("search")) intent.putExtra("fragment", 10);
							else if (item.type.equals("catalog")) intent.putExtra("fragment", 52);
							else if (item.type.equals("lastfm"))
							{
								Utils.openLastfm();
								closeDrawerDelayed();
								return true;
							}
							else if (item.type.equals("settings"))
							{
								Intent settings = new Intent(activityContext, Preferences.class);
								startActivity(settings);
								closeDrawerDelayed();
								return true;
							}
							else if (item.type.equals("birthday"))
							{
								Utils.openUser(item.id);
								closeDrawerDelayed();
								return true;
							}
							else if (item.type.equals("divider"))
							{
								return false;
							}
							else if (item.type.equals("upcoming_event"))
							{
								return true;
							}
							else if (item.type.equals("user"))
							{
								Utils.openUser(item.userId);
								closeDrawerDelayed();
								return true;
							}
							else if (item.type.equals("group_s"))
							{
								Utils.openGroup(item.userId);
								closeDrawerDelayed();
								return true;
							}
							else if (item.type.equals("filter"))
							{
								Intent settings = new Intent(activityContext, MainFragmentActivity.class);
								settings.putExtra("fragment", item.id == 1 ? 1 : 15);
								settings.putExtra("uid", AccountCache.userId);
								settings.putExtra("search", true);
								startActivity(settings);
								closeDrawerDelayed();
								return true;
							}
						}
						startActivity(intent);
						closeDrawerDelayed();
					}
					else return false;
					return true;
				}
			});

			Utils.logDebug("done random shit");
			// The broadcast action is a fixed string and the real sub-action travels in an extra.
			// Only UPDATECOUNTERS causes a redraw, through notifyMenuChanged.
			counterReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getStringExtra("com.quavoto.inhaler.broadcast.ACTION");
					if (action.equals("com.quavoto.inhaler.broadcast.UPDATECOUNTERS"))
					{
						notifyMenuChanged();
					}
				}
			};
			// Registered here and unregistered in onDestroy, so it receives broadcasts for the
			// whole life of the activity.
			IntentFilter i = new IntentFilter("com.quavoto.inhaler.broadcast");
			registerReceiver(counterReceiver, i);
			playButton = (ImageButton) findViewById(R.id.play);
			// Play/pause is sent to AudioPlaybackService as a start command. The icon changes only
			// when the service broadcasts playpauseui or updateui back.
			playButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(activityContext, AudioPlaybackService.class);
					i.setAction("com.quavoto.inhaler.music.action.PLAY_PAUSE");
					startService(i);
				}
			});

			playerTitle = (TextView) findViewById(R.id.title);
			playerArtist = (TextView) findViewById(R.id.artist);
			playerCover = (ImageView) findViewById(R.id.cover);
			playerShadow = (ImageView) findViewById(R.id.playerShadow);
			playerControls = findViewById(R.id.playerControls);

			playerTouchArea = findViewById(R.id.controls);
			playerTouchArea.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(activityContext, AudioPlaybackService.class);
					intent.setAction("com.quavoto.inhaler.music.action.ACTION_OPEN_PLAYER");
					activityContext.startService(intent);
				}
			});
			// Both icons are loaded once and captured by the receiver below.
			final Drawable pauseIcon = getResources().getDrawable(R.drawable.av_pause);
			final Drawable playIcon = getResources().getDrawable(R.drawable.av_play);

			// Handles three sub-actions from the playback service. updateui shows the bar, sets
			// the texts, icon and cover, then hides the bar again if playbackActive is false.
			// PREPAREUI sets the texts and cover and always shows the pause icon. playpauseui
			// changes only the icon.
			playerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getStringExtra("action");
					if (action.equals("com.quavoto.inhaler.music.broadcast.updateui"))
					{
						playerControls.setVisibility(View.VISIBLE);
						playerShadow.setVisibility(View.VISIBLE);
						Audio audio = intent.getParcelableExtra("audio");
						boolean playing = intent.getBooleanExtra("playerIsPlaying", false);
						playerTitle.setText(audio.d);
						playerArtist.setText(audio.c);
						playButton.setImageDrawable(playing ? pauseIcon : playIcon);

						if (AudioPlaybackService.playbackActive)
						{
							playerControls.setVisibility(View.VISIBLE);
							playerShadow.setVisibility(View.VISIBLE);
						}
						else
						{
							playerControls.setVisibility(View.GONE);
							playerShadow.setVisibility(View.GONE);
						}

						imageLoader.displayImage(audio.k, playerCover);
					}
					else if (action.equals("com.quavoto.inhaler.music.action.PREPAREUI"))
					{
						Audio audio = intent.getParcelableExtra("audio");
						playerTitle.setText(audio.d);
						playerArtist.setText(audio.c);
						playButton.setImageDrawable(pauseIcon);
						imageLoader.displayImage(audio.k, playerCover);
					}
					else if (action.equals("com.quavoto.inhaler.music.broadcast.playpauseui"))
					{
						boolean playing = intent.getBooleanExtra("playerIsPlaying", false);
						playButton.setImageDrawable(playing ? pauseIcon : playIcon);
					}
				}
			};
			IntentFilter musicIntentFilter = new IntentFilter("com.quavoto.inhaler.music.broadcast");
			registerReceiver(playerReceiver, musicIntentFilter);
			// The package is set so the bind intent is explicit and reaches only the Play Store
			// billing service. Once it connects, billingConnection starts PurchaseLoader.
			Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			billingIntent.setPackage("com.android.vending");
			bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);

			// On a first start the stored account is loaded if none is current. With at least one
			// account the data reloads; otherwise LoginActivity starts unless Lounge.pendingSync
			// is set. A later creation only redraws the counters.
			if (firstStart)
			{
				if (Lounge.currentVkUserId == 0)
				{
					Lounge.loadCurrentAccount(this);
				}
				if (Lounge.currentUsers.size() > 0)
				{
					reloadData();
				}
				else
				{
					if (!Lounge.pendingSync)
					{
						Intent intent = new Intent();
						intent.setClass(this, LoginActivity.class);
						startActivityForResult(intent, 1);
					}
				}
			}
			else
			{
				updateCounters();
			}
			if (Lounge.currentUserIndex == 0 && Lounge.currentVkUserId != 0)
			{
				updateHeader();
			}
			// Cleared only after the load above has run, and saved in onSaveInstanceState.
			firstStart = false;

			registerPush(activityContext, 0, false);
			try
			{
				// When the installed versionCode is higher than the stored "version",
				// beta_warning_showed is reset and the what's-new dialog is shown. The version is
				// stored only when OK is pressed, so dismissing the dialog another way shows it
				// again on the next creation. Example: stored 0 and installed 57 shows it, and OK
				// stores 57.
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				final int seenVersionCode = pref.getInt("version", 0);
				if (versionCode > seenVersionCode)
				{
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("beta_warning_showed",
						false).commit();
					AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
					alert.setTitle(getString(R.string.whats_new_title));
					alert.setMessage(getString(R.string.whats_new));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							pref.edit().putInt("version", versionCode).commit();
						}
					});
					alert.show();
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Utils.logDebug("Error loading package version: " + e.getMessage());
			}
			
			// The reset above is committed before this check, so after an upgrade the beta warning
			// also shows in the same start when Lounge.vibrateOnMessage is false. The dialog
			// cannot be cancelled: the positive button records that it was seen, and the negative
			// one finishes the activity.
			if (Lounge.vibrateOnMessage == false)
			{
				if (!pref.getBoolean("beta_warning_showed", false))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("Lynt Beta");
					alert.setMessage("Вы используете тестовую сборку Lynt. Приложение может содержать множество ошибок и работать крайне нестабильно.");
					alert.setPositiveButton("Понимаю", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							SharedPreferences.Editor e = pref.edit();
							e.putBoolean("beta_warning_showed", true);
							e.commit();
						}
					});
					alert.setNegativeButton("Не понимаю", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							finish();
						}
					});
					alert.setCancelable(false);
					alert.show();
				}
			}
		}
	}

	/**
	 * The premium item is hidden while Lounge.notificationSound is true. onStart applies the same
	 * rule again once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		unlockPremiumItem = menu.findItem(R.id.unlock_premium);
		unlockPremiumItem.setVisible(!Lounge.notificationSound);
		return true;
	}

	/**
	 * Unregisters both receivers, saves the account and unbinds billing if it is connected, all in
	 * one try. The first exception skips every later step and its stack trace is printed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			unregisterReceiver(counterReceiver);
			unregisterReceiver(playerReceiver);
			AccountCache.saveAccount(this);

			if (billingService != null)
				unbindService(billingConnection);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Handles intents sent to the running activity. EXIT ends the process; a positive user_id
	 * switches account and reloads; otherwise a fragmentCode (with the requestsTab flag) switches
	 * the page. Without extras, or with none of these keys, nothing happens.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		Utils.logDebug("ON NEW INTENT");
		if (bundle != null)
		{
			Utils.logDebug("ON NEW INTENT: EXTRAS NOT NULL");
			if (bundle.getBoolean("EXIT", false))
			{
				exitRequested = true;
				finish();
				System.exit(0);
			}
			else
			{
				if (bundle.getLong("user_id") > 0)
				{
					Lounge.currentVkUserId = bundle.getLong("user_id", -1);
					reloadData();
				}
				else
				{
					Bundle mainbundle = new Bundle();
					int code = bundle.getInt("fragmentCode", -1);
					if (code != -1)
					{
						Utils.logDebug("fragment code: " + String.valueOf(code));
						mainbundle.putInt("fragmentCode", code);
						mainbundle.putBoolean("requestsTab", bundle.getBoolean("requestsTab", false));
						switchFragment(mainbundle, false);
					}
				}
			}
		}
	}

	/**
	 * On phones the home button opens or closes the left drawer; on tablets it is consumed with no
	 * action. Settings opens Preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Toggle the navigation drawer when the home icon is selected from the action bar.
				if (!isTablet)
				{
					if (drawerLayout.isDrawerOpen(leftDrawer))
						drawerLayout.closeDrawer(leftDrawer);
					else drawerLayout.openDrawer(leftDrawer);
				}
				break;
			case R.id.action_settings:
				startActivity(new Intent(activityContext, Preferences.class));
				break;
			// This case has no break, so after PremiumPurchase.start the default branch also runs
			// and its result is returned.
			case R.id.unlock_premium:
				PremiumPurchase.start(this);
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * syncState runs after the state is restored, so the toggle icon matches the drawer's restored
	 * state. drawerOpened is read from the start-side drawer for the same reason.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) drawerToggle.syncState();
		drawerOpened = drawerLayout.isDrawerOpen(Gravity.START);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		resumed = savedInstanceState.getBoolean("resumed");
		// firstStart is restored here as well as in onCreate, and both read the key written by
		// onSaveInstanceState.
		firstStart = savedInstanceState.getBoolean("firstStart");
	}

	Boolean resumed = false;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
		// A fixed key and value are put into the bundle before super saves the rest.
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		savedInstanceState.putBoolean("firstStart", firstStart);
		super.onSaveInstanceState(savedInstanceState);
	}

	boolean exitRequested = false;

	/**
	 * Increments AppFlags.retryCount, which onStop decrements. A pending exit_requested preference
	 * is cleared and the process exits. Otherwise LongPollService starts, the account is restored,
	 * drawer lock, premium item, account-removal handling, header button and player bar are
	 * brought up to date, and a refresh may start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		AppFlags.retryCount++;

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref.getBoolean("exit_requested", false))
		{
			Utils.logDebug("EXIT REQUESTED START");
			pref.edit().putBoolean("exit_requested", false).commit();
			exitRequested = true;
			finish();
			System.exit(0);
		}
		else
		{
			if (!exitRequested)
			{
				startService(new Intent(this, LongPollService.class));

				Utils.setContext(this);
				Utils.onActivityStarted();
				try
				{
					AccountCache.restoreAccount(activityContext);
					if (drawerAdapter != null)
					{
						drawerAdapter.notifyDataSetChanged();
					}
				}
				catch (Exception ex)
				{
					Utils.logDebug("Error " + ex.getMessage());
				}

				// The right drawer can be swiped open only when AppPreferences.friendsList is on.
				if (!AppPreferences.friendsList)
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
				else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);

				if (unlockPremiumItem != null)
				{
					unlockPremiumItem.setVisible(!Lounge.notificationSound);
				}

				// After an account removal, the data reloads if another account is current;
				// otherwise login starts unless a sync is pending. The flag is cleared only on the
				// reload path.
				if (Lounge.accountRemoved)
				{
					if (Lounge.currentVkUserId != 0)
					{
						reloadData();
						Lounge.accountRemoved = false;
					}
					else
					{
						if (!Lounge.pendingSync)
						{
							Intent intent = new Intent();
							intent.setClass(this, LoginActivity.class);
							startActivityForResult(intent, 1);
						}
					}
				}

				if (Lounge.currentUsers.size() > 1)
				{
					sideMenuHeaderButton.setVisibility(View.VISIBLE);
				}
				else sideMenuHeaderButton.setVisibility(View.GONE);

				if (AudioPlaybackService.playbackActive)
				{
					if (playerControls.getVisibility() == View.GONE)
					{
						playerControls.setVisibility(View.VISIBLE);
						playerShadow.setVisibility(View.VISIBLE);
					}
					Utils.updatePlayer();
				}
				else
				{
					playerControls.setVisibility(View.GONE);
					playerShadow.setVisibility(View.GONE);
				}
				final SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(activityContext);
				long lastRefreshTime = pref1.getLong("online_timestamp" + String.valueOf(AccountCache.userId), 0);
				long lastRefreshTime1 = pref.getLong("online_friends_timestamp" + String.valueOf(AccountCache.userId), 0);
				boolean friendsFetch = false;
				// A refresh starts only if the last successful one for this user is at least
				// 400000 ms old (6 min 40 s). Example: a refresh 5 minutes ago is 300000 ms, so
				// nothing starts. Friends are included under the same six-hour rule as in
				// reloadData.
				if (System.currentTimeMillis() - lastRefreshTime >= 400000)
				{
					if (!dataLoading)
					{
						if (AccountCache.friends.size() == 0 || (System.currentTimeMillis() - lastRefreshTime1 >= 21600000))
						{
							friendsFetch = true;
						}
						refreshFromServer(friendsFetch);
					}
				}

				// Lounge.drawerOpen asks for a side-menu rebuild on the next start and is cleared
				// once done.
				if (Lounge.drawerOpen)
				{
					AccountCache.ensureSideMenu(activityContext);
					updateHeader();
					Lounge.drawerOpen = false;
				}
				// After the drawer background reloads, the reload flags of the other activities
				// listed here are cleared as well.
				if (Lounge.forceRefresh)
				{
					loadDrawerBackground();
					Lounge.forceRefresh = false;

					MainFragmentActivity.reloadBackground = false;
					ProfileActivity.needsReload = false;
					GroupActivity.needsRefresh = false;
					VkDialogActivity.backgroundReloadPending = false;

				}
				Utils.logDebug("started!");
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AppFlags.retryCount--;

		Utils.onActivityStopped();

	}

	/**
	 * Preferences reload each time the window gains focus. AppPreferences.debugFlag then decides
	 * whether the window is fullscreen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			AppPreferences.loadPreferences();
			if (AppPreferences.debugFlag)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	FragmentTransaction pendingTransaction;
	/**
	 * These four fields are filled by the refreshFromServer worker from the av, av_id, site and
	 * av_force keys, and read by its handler and checkForUpdate.
	 */
	int availableVersion = 0;
	String availableVersionId = null;
	String availableSite = null;
	boolean forceUpdate = false;

	/**
	 * A local background is decoded as ARGB_8888 on a new thread. The Handler, created on the
	 * calling main thread, then sets the bitmap; if decodeFile cannot decode the file it returns
	 * null and the image is cleared. Otherwise the image loader displays
	 * Lounge.drawerBackgroundUrl.
	 */
	private void loadDrawerBackground()
	{
		if (Lounge.drawerBackgroundLocal)
		{
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					headerBackground.setImageBitmap(drawerBackgroundBitmap);
				}
			};

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;

						drawerBackgroundBitmap = BitmapFactory.decodeFile(AppConfig.getAppStorageDir() + "drawer_background.png", options);
						handler.sendEmptyMessage(0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		else
		{
			imageLoader.displayImage(Lounge.drawerBackgroundUrl, headerBackground);
		}
	}

	/**
	 * Set by the refresh worker and read by its handler, which shows the join dialog.
	 */
	boolean showJoinPrompt = false;

	/**
	 * Both buttons call disableJoinPrompt. Dismissing the dialog by other means leaves
	 * info_counter as it is, so a later refresh can raise the prompt again.
	 */
	private void showJoinDialog()
	{
		showJoinPrompt = false;
		AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
		alert.setMessage(getString(R.string.join_us));
		alert.setPositiveButton(getString(R.string.join), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				joinPublicGroup();
				disableJoinPrompt();
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				disableJoinPrompt();
			}
		});
		alert.show();
	}

	/**
	 * -1 tells the counting code in refreshFromServer to stop for good, so the prompt never
	 * returns.
	 */
	private void disableJoinPrompt()
	{
		PreferenceManager.getDefaultSharedPreferences(activityContext).edit().putInt("info_counter", -1).commit();
		showJoinPrompt = false;
	}

	/**
	 * Makes the API call with the fixed group id on a worker thread, then signals a main-thread
	 * Handler that opens the group. If the call throws, the error is only logged and the group is
	 * not opened.
	 */
	private void joinPublicGroup()
	{
		final Handler handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				Utils.openGroup(58664023L);
				return true;
			}
		});

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					apiClient.a(58664023L, false, null, null);
					handler.sendEmptyMessage(0);
				}
				catch (Exception e)
				{
					Utils.logDebug("Error " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * A raw AsyncTask whose doInBackground and onPostExecute delegate to queryPurchases and
	 * handlePurchaseResult. The flags are written on the worker thread and read on the main
	 * thread.
	 */
	class PurchaseLoader extends AsyncTask
	{
		boolean success = false;
		boolean premium = false;

		/**
		 * A RESPONSE_CODE of 0 sets success. The three returned lists are walked by one shared
		 * index, and premium is overwritten on every item with whether that sku equals "premium".
		 * Example: an empty list leaves premium false with success true. Any exception sets
		 * success false.
		 */
		protected Void queryPurchases(Object... arg0)
		{
			try
			{
				Bundle ownedItems = billingService.a(3, getPackageName(), "inapp", null);

				if (ownedItems.getInt("RESPONSE_CODE") == 0)
				{

					success = true;
					Utils.logInfo("IAP response ok");
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList1 =
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> purchaseDataList2 = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

					ownedItems.getString("INAPP_CONTINUATION_TOKEN");

					for (int i = 0; i < purchaseDataList1.size(); ++i)
					{
						String purchaseData = purchaseDataList1.get(i);
						String signature = purchaseDataList2.get(i);
						String sku = purchaseDataList.get(i);
						Utils.logInfo("DATA " + purchaseData);
						Utils.logInfo("SIGNATURE " + signature);
						Utils.logInfo("SKU " + sku);
						premium = sku.equals("premium");
					}
				}
				else
				{
					Utils.logInfo("IAP response notok");
				}
			}
			catch (Exception ex)
			{
				Utils.logDebug("Error getting purchased items: " + ex.getMessage());
				success = false;
			}
			return null;
		}

		/**
		 * Runs on the main thread. Only a successful query changes state: Lounge.notificationSound
		 * and the "premium" preference both take the premium result, so a successful query with no
		 * premium item clears both.
		 */
		protected void handlePurchaseResult(Void result)
		{
			super.onPostExecute(result);
			if (success)
			{
				Lounge.notificationSound = premium;
				try
				{
					final SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(activityContext);
					SharedPreferences.Editor e = pref1.edit();
					e.putBoolean("premium", premium);
					e.commit();
				}
				catch (Exception ex)
				{
					Utils.logError("error");
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return queryPurchases(params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handlePurchaseResult((Void) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}
	}

	/**
	 * On connect it wraps the binder and runs PurchaseLoader on the thread pool. On disconnect
	 * billingService becomes null, which also makes onDestroy skip unbindService.
	 */
	ServiceConnection billingConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Utils.logInfo("Billing service connected");
			billingService = com.android.a.a.a_2.a_3.a(service);
			new PurchaseLoader().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, null);

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			billingService = null;
		}
	};

	/**
	 * Fetches all start-up data with one request on a new thread and sends message 0 (success) or
	 * 1 to a Handler built on the calling thread. Each response section is parsed inside its own
	 * try, so one bad section does not stop the others. Only message 0 does anything on the main
	 * thread.
	 */
	private void refreshFromServer(final boolean refreshFriends)
	{
		Handler loadHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				try
				{
					if (msg.what == 0)
					{
						// Rebuilds the drawer from the freshly parsed data and stamps
						// online_timestamp, which onStart compares with its 400000 ms limit.
						AccountCache.buildSideMenu(activityContext);
						updateHeader();
						updateCounters();

						final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityContext);
						SharedPreferences.Editor ed = pref.edit();
						ed.putLong("online_timestamp" + String.valueOf(AccountCache.userId), System.currentTimeMillis());

						ed.commit();
						// Only the fragment matching AccountCache.startPage is refreshed: dialogs
						// for 6, news for 9.
						if (AccountCache.startPage == 6)
						{
							if (messagesFragment != null)
							{
								messagesFragment.adapter.notifyDataSetChanged();
							}

						}
						else if (AccountCache.startPage == 9)
						{
							if (newsFeedFragment != null)
							{
								newsFeedFragment.refresh();
							}
						}

						if (serviceMessage != null)
						{
							showServiceMessage(serviceMessage);
						}

						if (drawerAdapter != null)
						{
							drawerAdapter.notifyDataSetChanged();
						}

						if (showJoinPrompt)
						{
							showJoinDialog();
						}

						// Checks for an update only when Lounge.proUnlocked is false, av_id was
						// received and the installed versionCode is lower than availableVersion. A
						// missing package match sets availableVersion to 0, which never passes.
						if (!Lounge.proUnlocked)
						{
							if (availableVersionId != null)
							{
								if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode < availableVersion)
									checkForUpdate(availableVersion);
							}
							else Utils.logInfo("AV ID = null");
						}
					}
					else if (msg.what == 1)
					{
					}
				}
				catch (Exception ex)
				{
					Utils.logError("error");
				}
			}
		};
		new Thread(new Runnable()
		{
			public void run()
			{
				apiClient = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
				boolean result = true;
				ArrayList<com.perm.kate.api.ac> dialogs = new ArrayList<com.perm.kate.api.ac>();
				// Set inside the worker and cleared just before the result is sent.
				dataLoading = true;
				// The user id is captured before the request. If the account changes while it
				// runs, the response is not parsed, but result stays true, so the handler still
				// rebuilds from the current cache.
				long requestedUserId = AccountCache.userId;
				try
				{
					int versionCode = 0;
					PreferenceManager.getDefaultSharedPreferences(activityContext);
					// Set true again only when the response reports gcm == 1.
					Lounge.appInitialized = false;
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					// Builds the notification settings as a JSON string, one "on"/"off" entry per
					// type. Example: with only friend requests enabled it reads
					// {"msg":"on","chat":"on","friend":"on","friend_accepted":"off",... and like,
					// repost and group_invite are always "off".
					String mode = "{\"msg\":\"on\",";
					mode += "\"chat\":\"on\",";
					mode += "\"friend\":\"" + (AppPreferences.friendsReqNotif ? "on" : "off") + "\",";
					mode += "\"friend_accepted\":\"" + (AppPreferences.friendAcceptedNotif ? "on" : "off") + "\",";
					mode += "\"reply\":\"" + (AppPreferences.repliesNotif ? "on" : "off") + "\",";
					mode += "\"comment\":\"" + (AppPreferences.commentsNotif ? "on" : "off") + "\",";
					mode += "\"mention\":\"" + (AppPreferences.mentionsNotif ? "on" : "off") + "\",";
					mode += "\"like\":\"off\",";
					mode += "\"repost\":\"off\",";
					mode += "\"wall_post\":\"" + (AppPreferences.wallPostPublished ? "on" : "off") + "\",";
					mode += "\"wall_publish\":\"" + (AppPreferences.suggestedPostPublished ? "on" : "off") + "\",";
					mode += "\"group_invite\":\"off\",";
					mode += "\"group_accepted\":\"" + (AppPreferences.groupAcceptedNotif ? "on" : "off") + "\"";
					mode += "}";
					String androidId =
							Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					Utils.logInfo("GCM: " + mode + " ANDROID_ID: " + androidId);
					JSONObject users = apiClient.a(AppPreferences.onlineOnStartup, true,
							GCMRegistrar.getRegistrationId(activityContext), Build.MODEL, Build.VERSION.RELEASE, 0,
							"msg,friend,call,reply,mention,group,like",
							AppPreferences.remindEvents ? AppPreferences.remindEventsHours : null,
							refreshFriends, AccountCache.firstLaunch ? 0 : AccountCache.groups.size(),
							versionCode, mode, androidId, null, null);

					if (users != null && requestedUserId == AccountCache.userId)
					{
						// error_code 10 marks the request as failed
						JSONObject error = null;
						if (users.has("error"))
						{
							error = users.optJSONObject("error");
							if (error != null)
							{
								int errorCode = error.optInt("error_code");
								if (errorCode == 10) result = false;
							}
						}
						// The counters section is copied field by field into the AccountCache
						// counts shown in the drawer.
						com.perm.kate.api.p counters = com.perm.kate.api.p.a(users.optJSONObject("counters"));
						AccountCache.friendsCount = counters.a;
						AccountCache.messagesCount = counters.b;
						AccountCache.photosCount = counters.c;
						AccountCache.videosCount = counters.d;
						AccountCache.photosCount = counters.c;
						AccountCache.notesCount = counters.e;
						AccountCache.giftsCount = counters.f;
						AccountCache.eventsCount = counters.g;
						AccountCache.groupsCount = counters.h;
						AccountCache.notificationsCount = counters.i;
						try
						{
							// Replaces the sticker sets with the parsed items and saves the
							// account after each one is added.
							JSONObject json = users.optJSONObject("products");
							if (json != null)
							{
								JSONArray json1 = json.optJSONArray("items");
								AccountCache.stickerSets = new ArrayList<com.perm.kate.api.ap>();
								int i = json1.length();
								for (int j = 0; j < i; j++)
								{
									com.perm.kate.api.ap p1 = com.perm.kate.api.ap.a((JSONObject) json1.get(j));
									AccountCache.stickerSets.add(p1);
									AccountCache.saveAccount(activityContext);
								}
							}

						}
						catch (Exception ex)
						{
							Utils.logDebug("ER" + ex.getMessage());
						}

						// Push status here
						try
						{
							int gcm = users.optInt("gcm", 0);
							if (gcm == 1)
							{
								Utils.logDebug("GCM registered for " + String.valueOf(requestedUserId));
								Lounge.pushRegisteredFor = requestedUserId;
								Lounge.savePushSettings();
								Lounge.appInitialized = true;
							}
						}
						catch (Exception ex)
						{
							Utils.logDebug("ER" + ex.getMessage());
						}

						try
						{
							// The first element of "me" supplies the name and photo that
							// updateHeader shows.
							JSONArray userObjects = users.optJSONArray("me");
							if (userObjects != null && userObjects.length() > 0)
							{
								JSONObject userObject = (JSONObject) userObjects.get(0);
								final User user = User.a(userObject);
								Utils.logInfo("I am " + user.c);
								AccountCache.firstName = user.c;
								AccountCache.lastName = user.d;
								AccountCache.photoUrl = user.j;
							}
						}
						catch (Exception ex)
						{
							Utils.logDebug("ER" + ex.getMessage());
						}

						try
						{
							if (users.has("service_message"))
							{
								JSONObject serviceMessageObject = users.getJSONObject("service_message");
								// Stored for the handler, which shows it after every successful
								// refresh.
								serviceMessage = com.perm.kate.api.au.a(serviceMessageObject);
							}
						}
						catch (Exception ex)
						{
							Utils.logDebug("ER" + ex.getMessage());
						}

						AccountCache.updateStickerState(MainActivity.this);
						try
						{
							// The timestamp is written whenever a friends object is present, even
							// without items. This resets the six-hour friends timer.
							final JSONObject friends_obj = users.optJSONObject("friends");
							if (friends_obj != null)
							{
								final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityContext);
								SharedPreferences.Editor ed = pref.edit();
								ed.putLong("online_friends_timestamp" + String.valueOf(AccountCache.userId), System.currentTimeMillis());
								ed.commit();
								final JSONArray json1 = friends_obj.optJSONArray("items");
								if (json1 != null)
								{
									ArrayList<User> users1 = new ArrayList<User>();
									int i1 = json1.length();
									for (int i = 0; i < i1; i++)
									{
										final JSONObject object = (JSONObject) json1.get(i);
										final User user = User.a(object);
										users1.add(user);
									}
									// The list is cleared and refilled in place, and the online
									// subset is recomputed from it.
									AccountCache.friends.clear();
									AccountCache.friends.addAll(users1);
									AccountCache.onlineFriends = AccountCache.filterOnline(AccountCache.friends);
									AccountCache.friendsLoaded = true;

									// Only on the first launch for this user are friends also
									// written to the friends<userId> table, after it is emptied.
									// At most 600 rows go in: with 750 friends, indexes 0 to 599
									// are inserted. One ContentValues is reused, and every column
									// is overwritten each pass.
									if (AccountCache.firstLaunch)
									{
										ContentValues values = new ContentValues();
										String table = "friends" + String.valueOf(
												AccountCache.userId);
										FriendsDbHelper friendsDatabase =
												new FriendsDbHelper(
														activityContext, table);
										SQLiteDatabase db = friendsDatabase.getWritableDatabase();
										friendsDatabase.createTable(db);
										if (AccountCache.friends != null)
										{
											db.delete(table, null, null);
											final int limit = 600;
											for (int index = 0; index < AccountCache.friends.size(); index++)
											{
												if (index == limit)
													break;
												User user = AccountCache.friends.get(index);
												values.put("uid", user.a);
												values.put("first_name", user.c);
												values.put("last_name", user.d);
												values.put("online", user.g ? 1 : 0);
												values.put("photo_medium", user.j);
												values.put("photo_big", user.k);
												values.put("online_mobile", user.an ? 1 : 0);
												values.put("online_app", user.ao);
												values.put("birthdate", user.h);
												values.put("photo_small", user.i);
												values.put("status", user.C);
												db.insert(table, null, values);
											}
										}
										friendsDatabase.close();
									}
								}
							}
						}
						catch (Exception ex)
						{
							Utils.logDebug("ER" + ex.getMessage());
						}

						try
						{
							// Each cached friend's g flag becomes whether its a appears in the
							// returned id list, checked by a linear search per friend, and the
							// online subset is recomputed.
							JSONArray online_friends1 = users.optJSONArray("online_friends");
							if (online_friends1 != null)
							{
								ArrayList<Long> online_friends_ids = new ArrayList<Long>();
								int i1 = online_friends1.length();
								for (int i = 0; i < i1; i++)
								{
									online_friends_ids.add(online_friends1.optLong(i));
								}
								for (int i = 0; i < AccountCache.friends.size(); i++)
								{
									User current_online_friend = AccountCache.friends.get(i);
									current_online_friend.g = online_friends_ids.contains(current_online_friend.a);
								}

								AccountCache.onlineFriends = AccountCache.filterOnline(AccountCache.friends);
								AccountCache.friendsLoaded = true;
							}
						}
						catch (Exception ex)
						{
							Utils.logDebug("Error parsing online friends: " + ex.getMessage());
						}

						try
						{
							boolean hasDialogs = false;
							// Either the dialogs object or the users array sets hasDialogs. If
							// only users is present, dialogs stays the empty list made at the top,
							// so the cached dialogs are cleared.
							JSONObject dialogsObject = users.optJSONObject("dialogs");
							if (dialogsObject != null)
							{
								JSONArray usersArray = dialogsObject.optJSONArray("items");
								dialogs = apiClient.a(usersArray, false, 0L, false, 0L);
								hasDialogs = true;
							}

							JSONArray dialogUsersArray = users.optJSONArray("users");
							if (dialogUsersArray != null)
							{
								AccountCache.followers = User.a(dialogUsersArray);
								hasDialogs = true;
							}

							if (hasDialogs)
							{
								AccountCache.dialogsLoaded = true;
								AccountCache.dialogs.clear();
								AccountCache.dialogs.addAll(dialogs);
								// For each dialog, the first user whose a equals the dialog's m
								// supplies several fields. When the dialog's w list is non-empty,
								// E is set and the j of every user matching an entry of w is added
								// to I.
								for (int n = 0; n < AccountCache.dialogs.size(); n++)
								{
									for (int j = 0; j < AccountCache.followers.size(); j++)
									{
										if (AccountCache.dialogs.get(n).m == AccountCache.followers.get(j).a)
										{
											AccountCache.dialogs.get(n).z = AccountCache.followers.get(j).c;
											AccountCache.dialogs.get(n).A = AccountCache.followers.get(j).d;
											if (AccountCache.dialogs.get(n).w == null
													|| AccountCache.dialogs.get(n).w.size() == 0)
												AccountCache.dialogs.get(n).x = AccountCache.followers.get(j).j;
											AccountCache.dialogs.get(n).t = AccountCache.followers.get(j).g;

											AccountCache.dialogs.get(n).G = AccountCache.followers.get(j).an;
											AccountCache.dialogs.get(n).H = AccountCache.followers.get(j).ao;
											break;
										}
									}
									if (AccountCache.dialogs.get(n).w.size() > 0)
									{
										AccountCache.dialogs.get(n).E = true;
										for (int k = 0; k < AccountCache.dialogs.get(n).w.size(); k++)
										{
											for (int j = 0; j < AccountCache.followers.size(); j++)
											{
												if (AccountCache.dialogs.get(n).w.get(k).longValue() == AccountCache.followers.get(j).a)
												{
													AccountCache.dialogs.get(n).I.add(AccountCache.followers.get(j).j);
												}
											}
										}
									}
								}

								// Smileys are applied to every cached dialog after the merge.
								for (int i = 0; i < AccountCache.dialogs.size(); i++)
								{
									com.perm.kate.api.ac chat = AccountCache.dialogs.get(i);
									SmileyHelper.applySmileys(activityContext, chat);
								}
								AccountCache.newsLoaded = true;
							}
						}
						catch (Exception ex)
						{
							Utils.logDebug("Error parsing dialogs: " + ex.getMessage());
						}
						try
						{
							// upcoming_events arrives as a JSON string and is parsed again. The
							// cached list is cleared only after that parse succeeds, so a bad
							// string leaves the old events in place.
							final String output = users.optString("upcoming_events");
							if (output != null)
							{
								final JSONObject upcomingEventsObject = new JSONObject(output);
								if (upcomingEventsObject != null)
								{
									final JSONArray upcoming_events = upcomingEventsObject.optJSONArray("upcoming_events");
									if (upcoming_events != null)
									{
										AccountCache.upcomingEvents.clear();
										int i1 = upcoming_events.length();
										if (i1 >= 0)
										{
											for (int i = 0; i < i1; i++)
											{
												final JSONObject eventObject = (JSONObject) upcoming_events.get(i);
												Group group = Group.a(eventObject);
												AccountCache.upcomingEvents.add(group);
											}
										}
									}
								}
							}
							Utils.logDebug("SIZE " + String.valueOf(AccountCache.upcomingEvents.size()));
						}
						catch (Exception ex)
						{
							Utils.logDebug("ER" + ex.getMessage());
						}
						try
						{
							// Replaces the cached news lists and saves them whenever the object is
							// present.
							JSONObject lists = users.optJSONObject("news_lists");
							if (lists != null)
							{
								AccountCache.newsLists.clear();
								JSONArray json1 = lists.optJSONArray("items");
								if (json1 != null)
								{
									int i1 = json1.length();
									for (int i = 0; i < i1; i++)
									{
										JSONObject listObject = (JSONObject) json1.get(i);
										com.perm.kate.api.ae newsList = com.perm.kate.api.ae.a(listObject);
										AccountCache.newsLists.add(newsList);
									}
								}
								AccountCache.saveNewsLists(activityContext);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						try
						{
							// When the groups object is present, the cached groups are replaced if
							// it has items. The groups<userId> table is then rewritten from
							// AccountCache.groups on every refresh, not just the first.
							JSONObject wallpost_obj = users.optJSONObject("groups");
							if (wallpost_obj != null)
							{
								JSONArray json = wallpost_obj.optJSONArray("items");
								if (json != null)
								{
									ArrayList<Group> groups = new ArrayList<Group>();
									int i1 = json.length();
									for (int i = 0; i < i1; i++)
									{
										JSONObject groupObject = (JSONObject) json.get(i);
										Group group = Group.a(groupObject);
										groups.add(group);
									}
									AccountCache.groups = groups;
								}
								ContentValues values = new ContentValues();
								String table = "groups" + String.valueOf(
										AccountCache.userId);
								GroupDatabaseHelper groupsDatabase =
										new GroupDatabaseHelper(
												activityContext, table);
								SQLiteDatabase db = groupsDatabase.getWritableDatabase();
								groupsDatabase.createTable(db);
								if (AccountCache.groups != null)
								{
									db.delete(table, null, null);
									for (int index = 0; index < AccountCache.groups.size(); index++)
									{
										Group group = AccountCache.groups.get(index);
										values.put("gid", group.a);
										values.put("name", group.b);
										values.put("type", group.i);
										values.put("is_admin", group.f ? 1 : 0);
										values.put("photo", group.k);
										values.put("members_count", group.x);
										values.put("start_date", group.o_3);
										db.insert(table, null, values);
									}
								}
								groupsDatabase.close();
								// The first launch ends here, both in memory and in the per-user
								// firstlaunch_<userId> preference. From then on friends are no
								// longer written to the table, and the request sends the real
								// group count.
								AccountCache.firstLaunch = false;

								final String pref_name = "firstlaunch_" + String.valueOf(AccountCache.userId);
								SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext());
								sp2.edit().putBoolean(pref_name, false).commit();
							}
						}

						catch (Exception ex)
						{
							Utils.logDebug("Error parsing groups: " + ex.getMessage());
						}

						try
						{
							// When lynt_member is 0, info_counter goes up by one per refresh until
							// it reaches 5; after that every such refresh sets showJoinPrompt.
							// Example: from 0, five refreshes bring it to 5 and the sixth raises
							// the prompt. -1 stops all of this.
							if (users.has("lynt_member"))
							{
								int is_member = users.optInt("lynt_member");
								if (is_member == 0)
								{
									final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityContext);
									SharedPreferences.Editor edit = pref.edit();
									int count = pref.getInt("info_counter", 0);
									if (count != -1)
									{
										if (count >= 5)
										{
											showJoinPrompt = true;
										}
										else
										{
											count++;
											edit.putInt("info_counter", count).commit();
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
							Utils.logDebug("Error: " + ex.getMessage());
						}
						try
						{
							if (users.has("site"))
								availableSite = users.optString("site", null);

							if (users.has("av"))
								availableVersion = users.optInt("av", 0);

							if (users.has("av_id"))
								availableVersionId = users.optString("av_id");

							if (users.has("av_force"))
								forceUpdate = users.optInt("av_force") == 1;

							// If the current package name is not in the package array,
							// availableVersion is set to 0, so the handler never starts an update
							// check.
							if (users.has("package"))
							{
								JSONArray packages = users.optJSONArray("package");
								String currentPackage = getApplicationContext().getPackageName();
								boolean found = false;
								for (int i = 0; i < packages.length(); i++)
								{
									if (currentPackage.equals(packages.optString(i)))
										found = true;
								}
								if (!found)
									availableVersion = 0;
								Utils.logDebug("FOUND: " + (found ? "YES!!!" : "NOOOOOOO!!"));
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

				}
				catch (Exception ex)
				{
					// A failure anywhere in the request or outside the inner tries sends message
					// 1, which the handler ignores, so the screen keeps its cached data.
					result = false;
					Utils.logDebug("ER" + ex.getMessage());
				}
				// Cleared before the message is sent, so the handler and any later onStart can
				// start a new refresh.
				dataLoading = false;


				if (result)
				{
					Utils.logDebug("SUCCESS");
					loadHandler.sendEmptyMessage(0);
				}
				else loadHandler.sendEmptyMessage(1);
			}
		}).start();
	}
}
