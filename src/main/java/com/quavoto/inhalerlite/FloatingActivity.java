/*
 * Hosts one screen in a floating, dimmed window, chosen by the integer "fragment" extra of the
 * launching intent. onCreate reads the extras, wires up the toolbar and action bar, then calls
 * showFragment on a fresh start to put the matching fragment into R.id.somefrag, and always calls
 * configureForFragment to set the title and icon and size the window from the screen.
 * onConfigurationChanged calls configureForFragment again so the window size follows rotation. The
 * fragment references kept in fields let onBackPressed hand the back key to the chat, post and
 * comment screens before the activity closes.
 */
package com.quavoto.inhalerlite;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;
import com.quavoto.inhalerlite.fragments.GroupLinksFragment;
import com.quavoto.inhalerlite.fragments.MembersFragment;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FloatingActivity extends AwesomeActivity {

	/**
	 * Type read from the "fragment" extra. It stays -1 only until onCreate sets it, and
	 * onConfigurationChanged reuses it to size the window again.
	 */
	int fragmentType = -1;
	/**
	 * Puts into R.id.somefrag the fragment that matches the "fragment" value, then commits. Most
	 * cases pass the whole extras bundle with setArguments. Cases 1000, 45 and 23 pass nothing.
	 * Case 4 copies single extras straight into PostFragment fields instead, and case 1 sets uid
	 * and dataReady on FriendsFragment the same way. Those fields are set after commit(), and
	 * commit only schedules the transaction, so the values are in place before the fragment runs.
	 * A value with no case, or a null bundle, leaves the container empty and the transaction
	 * uncommitted.
	 */
	private void showFragment() {
		FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();

		// arguments comes from getIntent().getExtras(). onCreate has already called getInt on it,
		// so by this point it is non-null.
		if (arguments != null) {
			fragmentType = arguments.getInt("fragment");
			// Only this method sets currentFragmentType. When the activity is rebuilt from saved
			// state, showFragment is skipped, so the value stays 0 and onBackPressed takes its
			// default path.
			currentFragmentType = fragmentType;

			switch (fragmentType) {
				case 5:
					friendsFragment = new MessageComposerFragment();
					ftx.replace(R.id.somefrag, friendsFragment);
					friendsFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 1:
					photoFragment = new FriendsFragment();
					ftx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ftx.replace(R.id.somefrag, photoFragment);
					photoFragment.setArguments(arguments);
					ftx.commit();
					// uid is copied out of the extras directly, on top of the same bundle being
					// passed through setArguments above.
					photoFragment.uid = arguments.getLong("uid");
					photoFragment.dataReady = true;
					break;
				case 14:
					groupFragment = new ChatFragment();
					ftx.replace(R.id.somefrag, groupFragment);
					groupFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 4:
					postFragment = new PostFragment();
					ftx.replace(R.id.somefrag, postFragment);
					ftx.commit();
					postFragment.ownerId = arguments.getLong("owner_id");
					postFragment.postId = arguments.getLong("post_id");
					postFragment.fromId = arguments.getLong("copy_owner_id");
					postFragment.title = arguments.getString("owner_name");
					postFragment.ownerName = arguments.getString("first_name");
					postFragment.ownerSurname = arguments.getString("last_name");
					postFragment.copyUserName = arguments.getString("copy_owner_name");
					postFragment.copyGroupName = arguments.getString("group_name");
					postFragment.photoUrl = arguments.getString("photo_medium_rec");
					postFragment.rawJson = arguments.getString("unparsed");
					postFragment.isAdmin = arguments.getBoolean("mypage");
					postFragment.bottomBarShown = arguments.getBoolean("comment");
					postFragment.fromNews = arguments.getBoolean("from_news");
					// Reading with a default gives false when "get_post" is missing. The reads
					// without a default get the Bundle's own default of false, 0 or null.
					postFragment.needsLoad = arguments.getBoolean("get_post", false);
					postFragment.copyPhotoUrl = arguments.getString("copy_photo");
					postFragment.signerName = arguments.getString("signer_name");
					postFragment.canModerate = arguments.getBoolean("as_admin", false);
					postFragment.groupId = arguments.getLong("group_id");
					postFragment.isAdmin = arguments.getBoolean("mypage", false);
					postFragment.groupRole = arguments.getInt("admin_level", -1);
					break;
				case 3:
					newsFragment = new AddWallPostFragment();
					ftx.replace(R.id.somefrag, newsFragment);
					newsFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 17:
					listFragment = new TopicsFragment();
					ftx.replace(R.id.somefrag, listFragment);
					listFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 28:
					topicFragment = new BlacklistFragment();
					ftx.replace(R.id.somefrag, topicFragment);
					topicFragment.setArguments(arguments);
					ftx.commit();
					break;
				// Types 28 and 77 both show a BlacklistFragment, each kept in its own field.
				case 77:
					userFragment = new BlacklistFragment();
					ftx.replace(R.id.somefrag, userFragment);
					userFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 1000:
					accountFragment = new AccountSwitcherFragment();
					ftx.replace(R.id.somefrag, accountFragment);
					ftx.commit();
					break;
				case 15:
					videoFragment = new GroupsFragment();
					ftx.replace(R.id.somefrag, videoFragment);
					videoFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 20:
					commentsFragment = new CommentsFragment();
					ftx.replace(R.id.somefrag, commentsFragment);
					commentsFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 23:
					hiddenNewsFragment = new VkSearchFragment();
					ftx.replace(R.id.somefrag, hiddenNewsFragment);
					ftx.commit();
					break;
				case 34:
					audioFragment = new LastfmGridFragment();
					ftx.replace(R.id.somefrag, audioFragment);
					audioFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 35:
					playlistFragment = new ArtistTracksFragment();
					ftx.replace(R.id.somefrag, playlistFragment);
					playlistFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 36:
					artistFragment = new AlbumInfoFragment();
					ftx.replace(R.id.somefrag, artistFragment);
					artistFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 41:
					GenreFragment genreFragment = new GenreFragment();
					ftx.replace(R.id.somefrag, genreFragment);
					genreFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 39:
					AudioListFragment3 ownedId = new AudioListFragment3();
					ftx.replace(R.id.somefrag, ownedId);
					ownedId.setArguments(arguments);
					ftx.commit();
					break;
				case 40:
					AudioListFragment4 suggestedTracks = new AudioListFragment4();
					ftx.replace(R.id.somefrag, suggestedTracks);
					suggestedTracks.setArguments(arguments);
					ftx.commit();
					break;
				case 43:
					LyricsFragment lyricsFragment = new LyricsFragment();
					ftx.replace(R.id.somefrag, lyricsFragment);
					lyricsFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 47:
					MyLastFmFragment myLastFmFragment = new MyLastFmFragment();
					ftx.replace(R.id.somefrag, myLastFmFragment);
					myLastFmFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 45: {
					GroupCreatorFragment groupCreatorFragment = new GroupCreatorFragment();
					ftx.replace(R.id.somefrag, groupCreatorFragment);
					ftx.commit();
				}
				break;
				case 46:
					GroupEditorFragment groupEditorFragment = new GroupEditorFragment();
					ftx.replace(R.id.somefrag, groupEditorFragment);
					groupEditorFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 49:
					EditGroupFragment editGroupFragment = new EditGroupFragment();
					ftx.replace(R.id.somefrag, editGroupFragment);
					editGroupFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 50:
					GroupLinksFragment groupLinksFragment = new GroupLinksFragment();
					ftx.replace(R.id.somefrag, groupLinksFragment);
					groupLinksFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 51:
					MembersFragment membersFragment = new MembersFragment();
					ftx.replace(R.id.somefrag, membersFragment);
					membersFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 16:
					WallFragment wallFragment = new WallFragment();
					ftx.replace(R.id.somefrag, wallFragment);
					wallFragment.setArguments(arguments);
					ftx.commit();
					break;
				case 8:
					DocumentsFragment documentsFragment = new DocumentsFragment();
					ftx.replace(R.id.somefrag, documentsFragment);
					documentsFragment.setArguments(arguments);
					ftx.commit();
					break;
			}
		}
	}

	/**
	 * Type that onBackPressed switches on to decide which fragment may consume the back key.
	 */
	int currentFragmentType;
	/**
	 * Only postFragment, groupFragment and commentsFragment are read back, in onBackPressed. Each
	 * field holds whatever type showFragment stored, for example photoFragment holds a
	 * FriendsFragment.
	 */
	PostFragment postFragment;
	AddWallPostFragment newsFragment;
	FriendsFragment photoFragment;
	MessageComposerFragment friendsFragment;
	ChatFragment groupFragment;
	TopicsFragment listFragment;
	BlacklistFragment topicFragment;
	BlacklistFragment userFragment;
	AccountSwitcherFragment accountFragment;
	GroupsFragment videoFragment;
	CommentsFragment commentsFragment;
	VkSearchFragment hiddenNewsFragment;
	LastfmGridFragment audioFragment;
	ArtistTracksFragment playlistFragment;
	AlbumInfoFragment artistFragment;

	/**
	 * Returns the attacher built in onCreate, or null if called before onCreate.
	 */
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return pullToRefreshAttacher;
	}

	private PullToRefreshAttacher pullToRefreshAttacher;
	Bundle arguments;
	WindowManager.LayoutParams windowParams;


	/**
	 * Display size from Display.getSize, refreshed on every configureForFragment call. These
	 * fields, not the same-named locals in that method, are what the window size is divided from.
	 */
	int screenWidth;
	int screenHeight;
	ActionBar actionBar;


	/**
	 * Sets the action bar title and icon for the type, then sizes the window as screen width /
	 * dwidth by screen height / heightRatio. On a phone with a 1080x1920 screen and type 4, both
	 * ratios are 1.1, giving 981x1745 pixels. For type 1000, heightRatio 1.6 gives 1920/1.6 = 1200
	 * pixels high. A type missing from the switch keeps heightRatio 1.1 and the current title.
	 */
	public void configureForFragment(int type) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// Dim amount for the area behind the window. It works together with FLAG_DIM_BEHIND, which
		// onCreate sets.
		final Double d = 0.65d;

		windowParams = getWindow().getAttributes();
		int width;
		int height;
		Double heightRatio, widthRatio;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// These locals hide the fields of the same name and are used only to find the smallest
		// side in dp.
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		float density = metrics.density;
		float densityNormalizedWidth = screenWidth / density;
		float densityNormalizedHeight = screenHeight / density;

		// Smallest side in dp. For example, 1600x2560 pixels at density 2 gives 800x1280 dp, so
		// 800.
		float smallestWidth = Math.min(densityNormalizedWidth, densityNormalizedHeight);


		widthRatio = 1d;
		heightRatio = 1.1;
		Double dens = 1d;
		Double dwidth = 1d;
		switch (type) {
			case 5:
				actionBar.setIcon(R.drawable.content_edit);
				actionBar.setTitle(R.string.newmessage);
				heightRatio = 1.1;
				break;
			case 6:
				actionBar.setIcon(R.drawable.content_edit);
				actionBar.setTitle(R.string.newmessage);
				heightRatio = 1.2;
				break;
			case 14:
				actionBar.setIcon(R.drawable.device_access_video);
				actionBar.setTitle(getResources().getString(R.string.video));
				heightRatio = 1.1;
				break;
			case 4:
				actionBar.setIcon(R.drawable.ic_action_view_as_list_white);
				actionBar.setTitle(R.string.wallpost);
				heightRatio = 1.1d;
				break;
			case 3:
				actionBar.setIcon(R.drawable.content_edit);
				actionBar.setTitle(R.string.newpost);
				heightRatio = 1.2d;
				break;
			case 17:
				actionBar.setIcon(R.drawable.ic_action_view_as_list_white);
				actionBar.setTitle(getResources().getString(R.string.topics));
				heightRatio = 1.1;
				break;
			case 15:
				actionBar.setIcon(R.drawable.social_group);
				actionBar.setTitle(R.string.groups);
				heightRatio = 1.1;
				break;
			case 34:
				actionBar.setIcon(R.drawable.ic_action_hardware_headphones);
				heightRatio = 1.1;
				break;
			case 1000:
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setTitle(R.string.chooseAcc);
				heightRatio = 1.6;
				break;
			case 20:
				actionBar.setIcon(R.drawable.ic_action_chat_white);
				actionBar.setTitle(R.string.comments);
				heightRatio = 1.1;
				break;
			case 1:
				actionBar.setIcon(R.drawable.ic_action_persons);
				actionBar.setTitle(R.string.friends);
				heightRatio = 1.1;
				break;


			case 23:
				actionBar.setIcon(R.drawable.ic_action_persons);
				actionBar.setTitle(R.string.hiddenNews);
				heightRatio = 1.1;
				break;
			case 77:
				actionBar.setIcon(R.drawable.ic_action_persons);
				heightRatio = 1.1;
				break;
			case 28:
				actionBar.setIcon(R.drawable.ic_action_persons);
				heightRatio = 1.1;
				break;
			case 51:
				heightRatio = 1.1;
				actionBar.setTitle(getString(R.string.members));
				break;
			case 45:
				actionBar.setTitle(getString(R.string.create_group));
				heightRatio = 1.1;
				break;
			case 46:
				actionBar.setTitle(getString(R.string.edit_group));
				heightRatio = 1.1;
				break;
			case 36:
				actionBar.setIcon(R.drawable.ic_action_hardware_headphones);
				heightRatio = 1.1;
				break;

			case 35:
				actionBar.setIcon(R.drawable.ic_action_hardware_headphones);
				heightRatio = 1.1;
				break;
			case 39:
				actionBar.setIcon(R.drawable.ic_action_hardware_headphones);
				heightRatio = 1.1;
				break;
			case 49:
				heightRatio = 1.1;
				break;

			case 50:
				heightRatio = 1.1;
				break;
			case 40:
				actionBar.setIcon(R.drawable.ic_action_hardware_headphones);
				heightRatio = 1.1;
				break;
			case 43:
				actionBar.setIcon(R.drawable.ic_action_view_as_list_white);
				heightRatio = 1.1;
				break;
		}
		// Runs after the switch, so the home icon is hidden for every type.
		actionBar.setDisplayShowHomeEnabled(false);
		if (Utils.isTablet()) {
			// When Utils.isTablet() is true, a smallest width below 720 dp gives a divisor of 1.1,
			// or 1.4 in landscape. Above 720 it gives 1.2, or 1.7 in landscape. Exactly 720
			// matches neither branch, so dwidth stays 1 and the window takes the full width.
			if (smallestWidth < 720) {
				dwidth = 1.1;
				if (Utils.isLandscape()) {
					dwidth = 1.4;
				}
			} else if (smallestWidth > 720) {
				dwidth = 1.2;
				if (Utils.isLandscape()) {
					dwidth = 1.7;
				}
			}
		} else {
			dwidth = 1.1;
		}
		final Double ddd = dwidth;
        // this.screenWidth comes from Display.getSize. On a tablet of 1600 pixels across in
        // portrait, with dwidth 1.2, the width is 1333.
        widthRatio = this.screenWidth / ddd;
        heightRatio = this.screenHeight / heightRatio;
		// intValue truncates, so 981.8 becomes 981.
		width = widthRatio.intValue();
		height = heightRatio.intValue();
		windowParams.width = width;
		windowParams.height = height;
		windowParams.alpha = 1.0f;
		windowParams.dimAmount = d.floatValue();
		getWindow().setAttributes(windowParams);
	}

	/**
	 * On Lollipop and later, busy lifts the toolbar layout to elevation 7 and sets its light grey
	 * background on every call. Earlier versions have no elevation, so the separate shadow view is
	 * shown or hidden instead.
	 */
	@Override
	public void setBusy(boolean busy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			toolbarLayout.setElevation(busy ? 7 : 0);
			toolbarLayout.setBackgroundColor(0xffeeeeee);
		} else {
			actionBarShadow.setVisibility(busy ? View.VISIBLE : View.GONE);
		}
	}

	Toolbar toolbar;
	Spinner navSpinner;
	ViewGroup toolbarLayout;
	View actionBarShadow;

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

	/**
	 * Returns the shadow view under the toolbar, not the activity's root view.
	 */
	@Override
	public View getContentView() {
		return actionBarShadow;
	}
	/**
	 * For chat (14) and comments (20), a back press first closes the emoji keyboard, then cancels
	 * an edit, and only then closes the activity. For a post (4), a comment being edited is reset
	 * before the emoji keyboard is hidden. If the fragment reference is null, the base handler
	 * runs.
	 */
	@Override
	public void onBackPressed() {
		switch (currentFragmentType) {
			case 14:
				if (groupFragment != null) {
					if (groupFragment.isEmojiShown()) {
						groupFragment.hideEmojiKeyboard();
					} else if (groupFragment.isEditing())
						groupFragment.cancelEdit();
					else super.onBackPressed();
				} else super.onBackPressed();
				break;
			case 4:
				if (postFragment != null) {
					if (postFragment.isEditingCommentState())
						postFragment.resetInput();
					else if (postFragment.isEmojiVisible())
						postFragment.hideEmojiKeyboard();
					else super.onBackPressed();
				} else super.onBackPressed();
				break;
			case 20:
				if (commentsFragment != null) {
					if (commentsFragment.isEmojiShown())
						commentsFragment.hideEmojiKeyboard();
					else if (commentsFragment.isEditing())
						commentsFragment.cancelEdit();
					else super.onBackPressed();
				} else super.onBackPressed();
				break;
			default:
				super.onBackPressed();
		}
	}

	/**
	 * Recomputes the window size from the new display size and reapplies the action bar setup for
	 * the stored type.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configureForFragment(fragmentType);
	}

	/**
	 * setSupportActionBar must run before getSupportActionBar, or actionBar would be null.
	 * configureForFragment uses actionBar, so it must come after both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window dim whatever is behind it, using the dimAmount set in
		// configureForFragment.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		arguments = getIntent().getExtras();
		// Expects the intent to carry extras; getInt on a null bundle would throw a
		// NullPointerException.
		fragmentType = arguments.getInt("fragment");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor));
		setContentView(R.layout.floating_activity);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		navSpinner = (Spinner) findViewById(R.id.spinner_nav);
		toolbarLayout = (ViewGroup) findViewById(R.id.toolbar_layout);
		actionBarShadow = findViewById(R.id.action_bar_shadow);
		pullToRefreshAttacher = PullToRefreshAttacher.get(this);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		toolbar.setBackgroundColor(Lounge.themeManager.baseColor);
		toolbar.setNavigationIcon(R.drawable.ic_action_content_clear_w);
		// After a recreation, the fragment manager has already restored the shown fragment. Adding
		// it again here would stack a second copy in the container.
		if (savedInstanceState == null)
			showFragment();
		configureForFragment(arguments.getInt("fragment"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button shows the clear icon set in onCreate and closes the floating window.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the fixed value 1 under "fragment" before the base class saves its state.
		// onCreate reads the type from the intent, not from this bundle.
		outState.putInt("fragment", 1);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		// Each onStart increments AppFlags.retryCount and onStop decrements it, so the two stay
		// balanced across each visible period. LongPollService is started again on every start.
		super.onStart();
		AppFlags.retryCount++;
		startService(new Intent(this, LongPollService.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		AppFlags.retryCount--;
		Utils.saveBackgroundTime();
	}

	/**
	 * Touch events reported as ACTION_OUTSIDE are consumed here and never reach the base handler.
	 * All other events are passed through unchanged.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (MotionEvent.ACTION_OUTSIDE == (event.getAction()))
			return true;
		return super.onTouchEvent(event);
	}
}
