/*
 * Shows a community's profile as a header (avatar, description, place, time, links, counters,
 * photo strip) above a paged list of wall posts. GroupLoadTask fetches the community, the first
 * wall page, photos and a pinned post in one call; its onPostExecute clears the header containers,
 * refills them through fillGroupInfo and fillPhotos, and installs a new ProfileCardAdapter2.
 * WallLoadTask then appends further pages when the list comes to rest near its end. The fields
 * wallFilter, wallOffset, wallTotal and isLoading are shared by these tasks and the UI handlers,
 * and isLoading keeps a second load from starting while one runs. Menu, long-press and
 * activity-result handlers start smaller tasks for leaving, joining, deleting, publishing,
 * messaging and reposting.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.DescriptionView;
import com.perm.kate.api.Group;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list does its paging through its own scroll listener set in onCreateView; the
 * pull-to-refresh gesture calls back into onRefreshStarted.
 */
@SuppressWarnings("deprecation") public class GroupProfileFragment extends Fragment implements AbsListView.OnScrollListener, uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
	/**
	 * Created in onCreate only when AccountCache.token is non-null. Every task reaches it from
	 * doInBackground inside a try, so a missing instance ends in that task's failure path.
	 */
	com.perm.kate.api.a_2 api;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Null until the first successful GroupLoadTask, which replaces it with a new adapter on every
	 * full load. WallLoadTask, DeletePostTask, AddToWallTask and LikeTask change its contents in
	 * place, and onViewCreated treats null as the sign that nothing has been loaded yet.
	 */
	ProfileCardAdapter2 adapter;
	TextView statusView, nameView;
	ImageView avatarView, secondaryPhoto;
	ViewGroup buttonsLayout, photoLayout, infoLayout, detailsLayout, descriptionLayout, sideButtonsLayout;
	ViewGroup infoCardLayout;
	View headerView, footerView, moreLayout;
	ListView listView;
	ProgressBar footerProgress, progressBar;
	WallLoadTask wallTask;
	BanUserDialog postEditDialog;

	Button expandButton, attendButton, mayAttendButton, moreButton, joinButton, postponedButton, suggestedButton;
	
	uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;
	
	/**
	 * Server-side wall view. GroupLoadTask maps 0, 1, 2 and 3 to the filters "all", "owner",
	 * "suggests" and "postponed"; WallLoadTask passes the number itself to api.a.
	 */
	int wallFilter;
	
	MenuItem leaveMenu;
	MenuItem addPostMenu;
	MenuItem suggestPostMenu;
	View stubLeftView;
	
	BroadcastReceiver uploadReceiver;

	/**
	 * Holds only the most recently fetched page. A full load passes its list to the new adapter,
	 * but later pages are added to the adapter, so this field does not hold every post shown.
	 */
	com.perm.kate.api.bb wallPage = new com.perm.kate.api.bb();
	ArrayList<User> users;
	ArrayList<Group> groups;
	Animation slideInAnim;
	
	String repostLink;
	
	/**
	 * Read from the "uid" argument. Leave, join, members and topics pass it negated, while wall,
	 * album, video and document screens get it as is.
	 */
	public long ownerId;
	Boolean moreVisible = false;
	Boolean hasSideBar = false;
	Boolean isMyProfile = false;
	Boolean isLoading = false;
	/**
	 * Post count reported by the server for the current filter; the scroll listener compares it
	 * with the number of post rows to decide whether another page exists.
	 */
	Integer wallTotal = 0;
	/**
	 * Number of wall posts fetched so far, not counting the pinned post; WallLoadTask asks for the
	 * next page starting here.
	 */
	int wallOffset = 0;
	String firstName = null;
	String lastName = null;
	String photoMedium = null;
	Boolean isOnline = false;
	
	Context context;
	boolean moreExpanded;
	
	/**
	 * Chosen once in onCreate through Utils.randomInt(0, 999999) and handed to the post editor.
	 * The upload receiver ignores broadcasts whose "random_key" extra differs, so only broadcasts
	 * tagged with this instance's key reload it.
	 */
	int randomKey;
	long lastPostId;
	long lastOwnerId;
	int lastPosition;
	/**
	 * Set by the attend and may-attend buttons just before JoinTask starts and read by both of its
	 * phases; the join button leaves the previous value in place.
	 */
	boolean mayAttend = false;
	/**
	 * One-shot flag for the global layout listener in onCreateView, so the adapter is invalidated
	 * only on the first layout with a real width.
	 */
	boolean listReady;
	
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
	
	Group group;
	ArrayList<Photo> photos;
	ViewGroup sideBar;
	View photosLayout;
	
	boolean filterDialogOpen = false;
	
	/**
	 * Does nothing until a load has set group. The number of choices depends on the loaded
	 * community: four when group.f is set and group.i is "page", three when only group.f is set,
	 * two otherwise. Each choice hands its index to applyFilter, which translates it back to a
	 * wallFilter value.
	 */
	public void showFilterDialog() {
		if (group != null) {
			filterDialogOpen = true;
			Resources r = getActivity().getResources();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (group.f && group.i.equals("page")) {
				String[] items = { r.getString(R.string.allposts), r.getString(R.string.postsOfGroup),
			    		r.getString(R.string.postponed_posts), r.getString(R.string.suggested_posts) };
				
				// Dialog order differs from wallFilter order: postponed (wallFilter 3) sits at
				// index 2 and suggested (wallFilter 2) at index 3. For example wallFilter 3
				// preselects item 2.
				int checked = 0;
				switch (wallFilter) {
				case 1:
					checked = 1; break;
				case 3:
					checked = 2; break;
				case 2:
					checked = 3; break;
				case 0:
					checked = 0; break;
				}
				
				builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int item) {
						applyFilter(item);
				        dialog.cancel();
						filterDialogOpen = false;
				    }
			    });
			} else if (group.f) {
				String[] items = { r.getString(R.string.allposts), r.getString(R.string.postsOfGroup),
			    		r.getString(R.string.postponed_posts) };
				
				int checked = 0;
				// Only three items exist here, so wallFilter 2 has no case and the dialog
				// preselects "all posts".
				switch (wallFilter) {
				case 1:
					checked = 1; break;
				case 3:
					checked = 2; break;
				case 0:
					checked = 0; break;
				}
				
				builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int item) {
						applyFilter(item);
				        dialog.cancel();
						filterDialogOpen = false;
				    }
			    });
			} else {
				String[] items = { r.getString(R.string.allposts), r.getString(R.string.postsOfGroup) };
				
				int checked = 0;
				// With two items, a postponed or suggested view also falls back to preselecting
				// item 0.
				switch (wallFilter) {
				case 1:
					checked = 1; break;
				case 0:
					checked = 0; break;
				}
				
				builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int item) {
						applyFilter(item);
				        dialog.cancel();
						filterDialogOpen = false;
				    }
			    });
			}
		    builder.show();
		}
	}
	
	/**
	 * Inverse of the index mapping in showFilterDialog: index 2 sets wallFilter 3 ("postponed")
	 * and index 3 sets wallFilter 2 ("suggests"). A choice made while a load runs is dropped
	 * entirely, and an index outside 0 to 3 keeps the current filter but still reloads.
	 */
	public void applyFilter (int position) {
		if (isLoading) return;
		switch (position) {
		case 0:
			wallFilter = 0; break;
		case 1:
			wallFilter = 1; break;
		case 2:
			wallFilter = 3; break;
		case 3:
			wallFilter = 2; break;
		}
		// Starts a full reload.
		new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	/**
	 * Runs a task on the shared thread pool. executeOnExecutor exists only from API 11, which is
	 * why the scroll and leave paths check SDK_INT and use execute() on older platforms.
	 */
	@TargetApi(11)
	void executeTask(AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
	}

	/**
	 * refreshWall returns at once if a load is already running. The pull indicator is cleared
	 * immediately rather than when loading ends; GroupLoadTask shows its own progress bars
	 * instead.
	 */
	@Override
	public void onRefreshStarted(View view) {
		refreshWall();
		pullToRefresh.setRefreshComplete();
	}
	
	/**
	 * Inflates a compact link row into linkContainer. The secondary text uses l.c and falls back
	 * to l.a when l.c is null; l.a is also the URI opened with ACTION_VIEW on click, and l.d goes
	 * to the image loader.
	 */
	public void addLinkView(final com.perm.kate.api.ab l, ViewGroup linkContainer) {
		View linkView = getActivity().getLayoutInflater().inflate(R.layout.link_view_small, null);
		
		ImageView image = (ImageView) linkView.findViewById(R.id.imageView);
		TextView text = (TextView) linkView.findViewById(R.id.textView);
		TextView siteTxt = (TextView) linkView.findViewById(R.id.linkTextView);
		
		if (l.c != null)
			siteTxt.setText(l.c);
		else
			siteTxt.setText(l.a);
		text.setText(l.b);
		
		imageLoader.displayImage(l.d, image);
		
		linkView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(l.a));
				startActivity(intent);
			}
			
		});
		
		linkContainer.addView(linkView);
	}
	
	/**
	 * ClipData and the content clipboard manager exist from API 11, so the menu handler takes this
	 * path only on those versions.
	 */
	@TargetApi(11)
	void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager)
		        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", text);
		clipboard.setPrimaryClip(clip);
	}
	
	/**
	 * Opens the post editor in a floating window on tablets and full screen otherwise. Request
	 * code 4000 makes onActivityResult reload the wall when the editor returns RESULT_OK, and
	 * random_key lets upload broadcasts find this instance.
	 */
	void openPostEditor(boolean suggest) {
		Intent intent;
		if (Utils.isTablet())
			intent = new Intent(getActivity(), FloatingActivity.class);
		else
			intent = new Intent(getActivity(), MainFragmentActivity.class);
		
		intent.putExtra("fragment", 3);
		intent.putExtra("owner_id", ownerId);
		
		// Before the first load group is null, so the editor gets no "user_is_admin" extra.
		if (group != null)
			intent.putExtra("user_is_admin", group.f);
		
		intent.putExtra("random_key", randomKey);
		
		if (suggest)
			intent.putExtra("suggest", true);
		
		startActivityForResult(intent, 4000);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.vkGroupAddPostMenu:
			openPostEditor(false);
			return true;
		case R.id.suggest_post:
			openPostEditor(true);
			return true;
		case R.id.vkGroupCopyLinkMenu:
			// The copied link uses the negated ownerId; for example an ownerId of -123 gives a
			// link ending in club123.
			String link = "vk.com/club" + String.valueOf(-ownerId);
			// Below API 11 only the older text clipboard is available, so the link is set as plain
			// text there.
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) 
						getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(link);
			} else {
				copyToClipboard(link);
				Utils.logError(link);
			}
			Toast.makeText(getActivity(), R.string.linkCopied, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.filterMenu:
			showFilterDialog();
			return true;
		// Asks for confirmation first; only the positive button starts LeaveGroupTask, and
		// cancelling leaves the menu and buttons unchanged.
		case R.id.vkGroupLeaveCommunityMenu:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.areYouSureLeaveGroup);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (Build.VERSION.SDK_INT < 11) {
						new LeaveGroupTask().execute();
					} else {
						executeTask(new LeaveGroupTask());
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Entry point for pull-to-refresh and first display. It is skipped while isLoading is set so
	 * two full loads never overlap.
	 */
	void refreshWall() {
		if (isLoading) return;
		new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Fills the header from group. It runs after each successful GroupLoadTask, once the dynamic
	 * containers have been cleared, and from onViewCreated on fresh views when a retained adapter
	 * exists. The whole body sits in one try that returns silently, so any exception, for instance
	 * a menu item that onCreateOptionsMenu has not yet captured, leaves the header filled only up
	 * to that point.
	 */
	public void fillGroupInfo() {
		try {
			// When group.f is false a tap opens the album straight away. Otherwise the user
			// chooses between picking one gallery image, whose result arrives under request 4444,
			// and opening the album.
			avatarView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!group.f)
						new PhotosLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					else {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
						alertBuilder.setItems(new String[] {getString(R.string.change_photo), getString(R.string.open)}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
									intent.putExtra("fragment", 29);
									intent.putExtra("temp_images_count", 0);
									intent.putExtra("only_gallery", true);
									intent.putExtra("attach_limit", 1);
									startActivityForResult(intent, 4444);
									break;
								case 1:
									new PhotosLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
									break;
								}
							}
						});
						alertBuilder.show();
					}
				}
			});
			
			// When group.e is set the leave menu shows. Otherwise the join button appears for
			// types containing "group" or "page", the two attend buttons for types containing
			// "event", and the buttons row is made visible.
			if (group.e) leaveMenu.setVisible(true);
			else {
				if (group.i.contains("group") || group.i.contains("page")) joinButton.setVisibility(View.VISIBLE);
				if (group.i.contains("event")) {
					attendButton.setVisibility(View.VISIBLE);
					mayAttendButton.setVisibility(View.VISIBLE);
				}
				buttonsLayout.setVisibility(View.VISIBLE);
			}
			
			if (group.w) addPostMenu.setVisible(true);
			
			// With group.d set the join button asks to send a request instead; if group.e is also
			// false, posting and the photo strip are hidden as well.
			if (group.d) {
				joinButton.setText(getActivity().getResources().getString(R.string.sendrequest));
				if (!group.e) {
					addPostMenu.setVisible(false);
					photosLayout.setVisibility(View.GONE);
				}
			}

			// A length above 1 is required, so a one-character description or site string adds no
			// card; both strings must be non-null or the outer try ends the fill.
			if (group.l.length() > 1 || group.u.length() > 1) {
				DescriptionView desc = new DescriptionView(getActivity(), getString(R.string.description));
				
				if (group.l.length() > 1) desc.addDetail(null, group.l);
				if (group.u.length() > 1) desc.addDetail(getString(R.string.site), group.u);
				
				descriptionLayout.addView(desc);
				infoCardLayout.setVisibility(View.VISIBLE);
			}
			
			// The place line joins the available parts with ", ": group.E first, then group.s when
			// group.q is positive, then group.t when group.r is positive. For example E "A", q 1
			// with s "B", and r 0 give "A, B".
			if (group.q > 0 || group.E.length() > 0 || group.r > 0) {
				DescriptionView desc = new DescriptionView(getActivity(), getString(R.string.place));

				String adress = "";
				if (group.E.length() > 0) adress = group.E;
				if (group.q > 0) {
					if (adress.length() > 0) adress += ", ";
					adress += group.s;
				}
				if (group.r > 0) {
					if (adress.length() > 0) adress += ", ";
					adress += group.t;
				}

				desc.addDetail(null, adress);
				
				descriptionLayout.addView(desc);
				infoCardLayout.setVisibility(View.VISIBLE);
			}
			
			// Only positive values appear, each formatted by Utils.formatDateTime, so an event
			// with a start but no end gets a single line.
			if (group.o_3 > 0 || group.p > 0) {
				DescriptionView desc = new DescriptionView(getActivity(), getString(R.string.time));
				if (group.o_3 > 0) desc.addDetail(getString(R.string.startsAt), Utils.formatDateTime(group.o_3, true).toString());
				if (group.p > 0) desc.addDetail(getString(R.string.endsAt), Utils.formatDateTime(group.p, true).toString());

				descriptionLayout.addView(desc);
				infoCardLayout.setVisibility(View.VISIBLE);
			}
			
			// A non-empty group.m adds a dotted separator and a 48dp full-width button labelled
			// with it, which opens fragment 32 for -group.a.
			if (group.m.length() > 0) {
				ImageView ellipsis = new ImageView(getActivity());
				ellipsis.setBackgroundResource(R.drawable.dotted);
				LayoutParams ellipsisLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				ellipsisLayout.setMargins(0, 0, 0, 0);
				ellipsis.setLayoutParams(ellipsisLayout);
				infoLayout.addView(ellipsis);

				Button topics = new Button(context);
				topics.setText(group.m);
				topics.setBackgroundResource(R.drawable.imagebutton_selector);
				topics.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_normal_static));
				topics.setTextColor(context.getResources().getColor(R.color.text_primary));
				topics.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-LIGHT.TTF"), Typeface.ITALIC);
				
				topics.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
						intent.putExtra("fragment", 32);
						intent.putExtra("group_id", -group.a);
						intent.putExtra("title", group.m);
						startActivity(intent);
					}
				});

				topics.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(48)));
				infoLayout.addView(topics);
				
				infoCardLayout.setVisibility(View.VISIBLE);
			}
			
			// At most three links are added directly. When a fourth exists, a "more" button takes
			// its place and the loop stops; tapping it appends links 3 onward and hides itself.
			// For example five links show three rows plus the button, and one tap adds the last
			// two.
			if (group.F != null) {
				ImageView ellipsis = new ImageView(getActivity());
				ellipsis.setBackgroundResource(R.drawable.dotted);
				LayoutParams ellipsisLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				ellipsisLayout.setMargins(0, 0, 0, Utils.dpToPx(8));
				ellipsis.setLayoutParams(ellipsisLayout);
				infoLayout.addView(ellipsis);
				
				for (int i=0; i<group.F.size(); i++) {
					if (i == 3) {
						// This local button shadows the moreButton field, which still toggles the
						// details panel.
						Button moreButton = new Button(context);
						moreButton.setText(getString(R.string.more));
						moreButton.setBackgroundResource(R.drawable.imagebutton_selector);
						moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_normal_static));
						moreButton.setTextColor(context.getResources().getColor(R.color.text_secondary));
						moreButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
						moreButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(40)));
						infoLayout.addView(moreButton);
						
						moreButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								for (int j=3; j<group.F.size(); j++) {
									com.perm.kate.api.ab link = group.F.get(j);
									addLinkView(link, infoLayout);
								}
								moreButton.setVisibility(View.GONE);
							}
						});
						break;
					}
					
					com.perm.kate.api.ab link = group.F.get(i);
					addLinkView(link, infoLayout);
				}
				
				infoCardLayout.setVisibility(View.VISIBLE);
			}
			
			// One download feeds both header images: a grayscale copy for the secondary photo,
			// darkened further by the MULTIPLY filter set in onCreateView, and a circular crop for
			// the avatar. Failed or cancelled loads leave both images as they were.
			com.nostra13.universalimageloader.core.assist.ImageLoadingListener loadingListener = new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					secondaryPhoto.setImageBitmap(Utils.toGrayscale(loadedImage));
					avatarView.setImageBitmap(Utils.makeCircle(loadedImage));
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			};
			imageLoader.loadImage(group.k, loadingListener);
			
			nameView.setText(group.b);
			statusView.setText(group.n);
			
			
			// Members shows only when group.x is positive; albums, music and videos below are
			// always added and show "-" for a zero count.
			if (group.x > 0) {
				View button = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
				TextView buttonTitle = (TextView) button.findViewById(R.id.title);
				TextView buttonCounter = (TextView) button.findViewById(R.id.counter);
				buttonTitle.setText(getActivity().getResources().getString(R.string.members));
				buttonCounter.setText(String.valueOf(group.x));
				
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						if (Utils.isTablet())
							intent = new Intent(getActivity(), FloatingActivity.class);
						else
							intent = new Intent(getActivity(), MainFragmentActivity.class);
						intent.putExtra("fragment", 77);
						intent.putExtra("gid", -ownerId);
						intent.putExtra("as_admin", true);
						intent.putExtra("GET_GROUP_USERS", true);
						startActivity(intent);
					}
				});
				sideButtonsLayout.addView(button);
			}
			
			// Built unconditionally, so every refill adds a fresh albums button; GroupLoadTask
			// empties sideButtonsLayout first to avoid duplicates.
			View button = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
			TextView title = (TextView) button.findViewById(R.id.title);
			TextView counter = (TextView) button.findViewById(R.id.counter);
			title.setText(getActivity().getResources().getString(R.string.albums));
			counter.setText(group.z != 0 ? String.valueOf(group.z) : "-");
			
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
					intent.putExtra("fragment", 18);
					intent.putExtra("uid", ownerId);
					intent.putExtra("is_admin", group.f);
					startActivity(intent);
				}
			});
			sideButtonsLayout.addView(button);
			
			View button_7 = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
			TextView title_7 = (TextView) button_7.findViewById(R.id.title);
			TextView counter_7 = (TextView) button_7.findViewById(R.id.counter);
			title_7.setText(getActivity().getResources().getString(R.string.music));
			counter_7.setText(group.D != 0 ? String.valueOf(group.D) : "-");
			
			button_7.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MainFragmentActivity.class);
					intent.putExtra("fragment", 26);
					intent.putExtra("user_id", -group.a);
					startActivity(intent);
				}
			});
			sideButtonsLayout.addView(button_7);

			View button_8 = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
			TextView title_8 = (TextView) button_8.findViewById(R.id.title);
			TextView counter_8 = (TextView) button_8.findViewById(R.id.counter);
			title_8.setText(getActivity().getResources().getString(R.string.videos));
			counter_8.setText(group.B != 0 ? String.valueOf(group.B) : "-");
			
			button_8.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
					intent.putExtra("fragment", 11);
					intent.putExtra("uid", ownerId);
					intent.putExtra("is_admin", group.f);
					startActivity(intent);
				}
			});
			sideButtonsLayout.addView(button_8);
			
			// Topics appears when there are topics or group.g is set; in the second case the
			// counter can read 0, because group.A is shown even when zero.
			if (group.A > 0 || group.g) {
				View button2 = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
				TextView title2 = (TextView) button2.findViewById(R.id.title);
				TextView counter2 = (TextView) button2.findViewById(R.id.counter);
				title2.setText(getActivity().getResources().getString(R.string.topics));
				counter2.setText(String.valueOf(group.A));
				
				button2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						if (!Utils.isTablet())
							intent = new Intent(getActivity(), MainFragmentActivity.class);
						else
							intent = new Intent(getActivity(), FloatingActivity.class);
						intent.putExtra("fragment", 17);
						intent.putExtra("gid", -ownerId);
						intent.putExtra("is_admin", group.f);
						intent.putExtra("can_create_topic", group.g);
						startActivity(intent);
					}
				});
				sideButtonsLayout.addView(button2);
			}
			
			
			// Documents appears when there are documents or group.h is set; group.h is also passed
			// on as "can_upload".
			if (group.C > 0 || group.h) {
				View button_5 = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
				TextView title_5 = (TextView) button_5.findViewById(R.id.title);
				TextView counter_5 = (TextView) button_5.findViewById(R.id.counter);
				title_5.setText(getActivity().getResources().getString(R.string.documents));
				counter_5.setText(group.C != 0 ? String.valueOf(group.C) : "-");
				
				button_5.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
						intent.putExtra("fragment", 8);
						intent.putExtra("can_upload", group.h);
						intent.putExtra("uid", ownerId);
						startActivity(intent);
					}
				});
				
				sideButtonsLayout.addView(button_5);
			}
			
			// The suggest menu appears only for a "page" when group.e is set and group.w is not,
			// matching the rule re-applied in onCreateOptionsMenu.
			if (group.e) {
				if (group.i.equals("page") && !group.w) {
					suggestPostMenu.setVisible(true);
				}
			}
			
			// In the "all" and "owner" views the two header buttons offer the suggested (group.K)
			// and postponed (group.L) counts. In the postponed or suggested view the postponed
			// button becomes a "show all posts" toggle and the suggested one is hidden, matching
			// the click handler set in onCreateView.
			if (wallFilter == 0 || wallFilter == 1) {
				if (group.K > 0) {
					suggestedButton.setVisibility(View.VISIBLE);
					// The suggested text depends on group.f; both strings receive group.K as their
					// format argument.
					suggestedButton.setText(String.format((group.f ?
							getString(R.string.show_suggestions) : getString(R.string.you_suggested_posts)), group.K));
				} else
					suggestedButton.setVisibility(View.GONE);
				
				if (group.L > 0) {
					postponedButton.setVisibility(View.VISIBLE);
					postponedButton.setText(String.format(getString(R.string.show_postponed), group.L));
				} else
					postponedButton.setVisibility(View.GONE);
			} else {
				postponedButton.setVisibility(View.VISIBLE);
				postponedButton.setText(getString(R.string.show_all_posts));
				suggestedButton.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			return;
		}
	}
	
	/**
	 * Adds one thumbnail per entry in photos, sized by Utils.calcAspectSize for an 80dp height. If
	 * photos is still null or a view is missing, the exception is only logged and the strip stays
	 * partly filled.
	 */
	public void fillPhotos() {
		try {
			final ArrayList<String> urls = new ArrayList<String>();
			final ArrayList<String> uids = new ArrayList<String>();
			final ArrayList<String> pids = new ArrayList<String>();
			
			if (photos.size() > 0)
				photosLayout.setVisibility(View.VISIBLE);
			
			int counter = 0;
			for (int i=0; i<photos.size(); i++) {
				ImageView image = new ImageView(getActivity());
				final Photo photo = photos.get(i);

				Pair<Integer, Integer> pair = Utils.calcAspectSize(photo.r, photo.s, 0, Utils.dpToPx(80), false);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pair.first, pair.second);
				image.setLayoutParams(lp);
				
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setPadding(3,3,3,3);
				image.setAdjustViewBounds(true);
				
				// Equals i, since counter advances once per photo, and becomes the viewer's
				// starting index.
				final int position = counter;
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// All thumbnails share these three lists, so each click clears them before
						// rebuilding from the current photos; without this, repeated taps would
						// send growing lists with duplicate entries.
						urls.clear();
						uids.clear();
						pids.clear();
						
						for (int k = 0; k < photos.size(); k++) {
							urls.add(Photo.a(photos.get(k)));
							pids.add(String.valueOf(photos.get(k).a));
							uids.add(String.valueOf(photos.get(k).e));
						}
						
						Intent intent = new Intent(getActivity(), VkImageViewerActivity.class);
						intent.putExtra("uids", uids);
						intent.putExtra("pids", pids);
						intent.putExtra("imagesURLs", urls);
						intent.putExtra("position", position);
						intent.putExtra("uid", ownerId);
						
						if (group != null) intent.putExtra("is_admin", group.f);
						
						getActivity().startActivity(intent);
					}
				});
				
				counter++;
				
				imageLoader.displayImage(photo.A, image);
				photoLayout.addView(image);
			}
		} catch (Exception ex) {
			Utils.logError("group: " + ex.getMessage());
		}
	}

	/**
	 * Dispatches results from the screens this fragment starts: message and repost targets, the
	 * gallery picker, the post editor (4000) and the post screen (5000).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
			// Result of the selection screen started from a long press. A chat or user id comes
			// back, and the dialog sends the typed text with repostLink as the single attachment.
			case sendMessageRequest:
				if (resultCode == Activity.RESULT_OK && data != null) {
					final long chatId = data.getLongExtra("chat_id", 0);
					final long userId = data.getLongExtra("user_id", 0);
					// Both ids being 0 means nothing was picked, so no dialog appears.
					if (chatId != 0 || userId != 0) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
						alertBuilder.setTitle(R.string.newmessage);
						
						LinearLayout messageLayout = new LinearLayout(getActivity());
						messageLayout.setOrientation(LinearLayout.VERTICAL);
						messageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
						final EditText messageInput = new EditText(getActivity());
						messageLayout.setPadding(20, 20, 20, 5);
						messageInput.setHint(R.string.composemessage);
						
						messageLayout.addView(messageInput);
						alertBuilder.setView(messageLayout);
						
						alertBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
										messageInput.getText().toString(), repostLink, userId, chatId);
							}
						});
					    
						alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
					    
						alertBuilder.show();
					}
				}
				break; 
				
			// Sends LikeTask with skipUpdate true, so the repost changes nothing in the list
			// locally; a groupId of 0 shows nothing.
			case repostRequest:
				if (resultCode == Activity.RESULT_OK && data != null) {
					final long groupId = data.getLongExtra("group_id", 0);
					Utils.logError(String.valueOf(groupId));
					if (groupId != 0) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
						alertBuilder.setTitle(R.string.reposttitle);
						
						LinearLayout messageLayout = new LinearLayout(getActivity());
						messageLayout.setOrientation(LinearLayout.VERTICAL);
						messageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
						final EditText messageInput = new EditText(getActivity());
						messageLayout.setPadding(20, 20, 20, 5);
						messageInput.setHint(R.string.composemessage);
						
						messageLayout.addView(messageInput);
						alertBuilder.setView(messageLayout);
						
						alertBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
										lastOwnerId, lastPostId, lastPosition, messageInput.getText().toString(), true, groupId);
							}
						});
					    
						alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
					    
						alertBuilder.show();
					}
				}
				break;
			case 4444: // pick photo events
				if (data != null) {
					switch (resultCode) {
					case 344:
						// Result code 344 carries picked gallery items; the first item's path is
						// uploaded as task 7 by UploaderService for -group.a after confirmation.
						final ArrayList<BucketItem> list = data.getParcelableArrayListExtra("selected_bucket_items");
						if (list == null) break;
						new Photo();
						
						final BucketItem item = list.get(0);
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.confirm_start_uploading));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getActivity(), UploaderService.class);
								intent.putExtra("task", 7);
								intent.putExtra("path", item.path);
								intent.putExtra("owner_id", -group.a);
								getActivity().startService(intent);
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
						
						break;
						
					case 345:
						try {
							new Photo();
							
							// Result code 345 carries the image as a URI string. Parsing,
							// notifying and dialog setup share one try, so any failure there shows
							// the cantloadimage toast instead of a dialog.
							Uri uri = Uri.parse(data.getStringExtra("image_path"));
							getActivity().getContentResolver().notifyChange(uri, null);
							
							final AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity());
							final Uri _uri = uri;
							_builder.setMessage(getString(R.string.confirm_start_uploading));
							_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent _intent = new Intent(getActivity(), UploaderService.class);
									_intent.putExtra("task", 7);
									_intent.putExtra("path", _uri.getPath());
									_intent.putExtra("owner_id", -group.a);
									getActivity().startService(_intent);
								}
							});
							_builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							_builder.show();
							
						} catch (Exception ex) {
							Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
						}
						
						break;
					}
					// Runs for any result code that came with data, not only 344 and 345.
					adapter.notifyDataSetChanged();
				}
				break;
			// The editor (4000) and the post screen (5000) both trigger a full reload on
			// RESULT_OK, unless a load is already running.
			case 4000:
				if (resultCode == Activity.RESULT_OK && !isLoading)
					new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				break;
			case 5000:
				if (resultCode == Activity.RESULT_OK && !isLoading)
					new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				break;
		}
		
	}
	
	/**
	 * setRetainInstance keeps group, adapter, wallPage, wallFilter and randomKey across
	 * configuration changes, so this runs once per instance while onCreateView rebuilds the views.
	 * Arguments are read only when present; without them ownerId stays 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		
		randomKey = Utils.randomInt(0, 999999);
		
		// Handed to ProfileCardAdapter2 on each full load.
		fragment = this;
		Bundle extras = getArguments();
		
		if (extras != null) {
			ownerId = extras.getLong("uid");
			firstName = extras.getString("first_name");
			lastName = extras.getString("last_name");
			isOnline = extras.getBoolean("online");
			photoMedium = extras.getString("photo_medium");
			isMyProfile = extras.getBoolean("myProfile");
		} 
		
		if (AccountCache.token != null)
			api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
	}
	
	GroupProfileFragment fragment;
	
	/**
	 * Captures the three menu items that fillGroupInfo, JoinTask and the suggest logic toggle. If
	 * group is already loaded, it re-applies their visibility here; group.w then wins, showing
	 * add-post and hiding suggest.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vk_group, menu);
		super.onCreateOptionsMenu(menu, inflater);
		leaveMenu = menu.findItem(R.id.vkGroupLeaveCommunityMenu);
		addPostMenu = menu.findItem(R.id.vkGroupAddPostMenu);
		suggestPostMenu = menu.findItem(R.id.suggest_post);
		if (group != null) {
			if (group.e) {
				leaveMenu.setVisible(true);
				if (group.i.equals("page") && !group.w) {
					suggestPostMenu.setVisible(true);
				}
			}
			if (group.w) {
				addPostMenu.setVisible(true);
				suggestPostMenu.setVisible(false);
			}
		}
	}
	
	/**
	 * Builds the header and footer, attaches the header either as a list header or into the side
	 * bar, wires every button and list handler, registers the upload receiver and hooks
	 * pull-to-refresh. onViewCreated then loads or restores the data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.vkprofilefrag, null);
		
		getActivity().getLayoutInflater();
		context = getActivity();
		
		sideBar = (ViewGroup) v.findViewById(R.id.vkProfileSideBar);
		// Only layout variants that contain vkProfileSideBar get a side bar; the header goes there
		// instead of scrolling with the list.
		if (sideBar != null) hasSideBar = true;
		else hasSideBar = false;
		
		footerView = getActivity().getLayoutInflater().inflate(R.layout.vkprofilefooter, null);
		headerView = getActivity().getLayoutInflater().inflate(R.layout.vk_group_header, null);
		
		listView = (ListView) v.findViewById(R.id.vkProfileListView);
		slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_down);
		
		// Headers are added before any adapter is set, which older ListView versions require.
		// Passing false makes the header unselectable, so item clicks never fire for it.
		if (!hasSideBar) listView.addHeaderView(headerView, null, false);
		
		// Toggles between the postponed view and "all": from "all" or "owner", applyFilter(2)
		// selects wallFilter 3; from any other view applyFilter(0) returns to all posts.
		postponedButton = (Button) headerView.findViewById(R.id.postponed_button);
		postponedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wallFilter == 0 || wallFilter == 1)
					applyFilter(2);
				else
					applyFilter(0);
			}
		});

		suggestedButton = (Button) headerView.findViewById(R.id.suggested_button);
		suggestedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// applyFilter(3) maps to wallFilter 2, the "suggests" filter.
				applyFilter(3);
			}
		});
		
		listView.addFooterView(footerView, null, false);
		// An empty placeholder adapter, set before the first load, so the header and footer show
		// with no posts.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {}));
		
		footerProgress = (ProgressBar) footerView.findViewById(R.id.vkProfileFooterProgressBar);
		
		moreLayout = headerView.findViewById(R.id.vkGroupHeaderMoreLayout);
		photoLayout = (ViewGroup) headerView.findViewById(R.id.vkGroupHeaderPhotoLayout);
		nameView = (TextView) headerView.findViewById(R.id.vkGroupHeaderName);
		statusView = (TextView) headerView.findViewById(R.id.vkGroupHeaderStatus);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		
		infoCardLayout = (ViewGroup) headerView.findViewById(R.id.vkGroupHeaderInfoCard);
		descriptionLayout = (ViewGroup) headerView.findViewById(R.id.descLayout);
		detailsLayout = (ViewGroup) headerView.findViewById(R.id.de);	
		infoLayout = (ViewGroup) headerView.findViewById(R.id.des);
		
		statusView = (TextView) headerView.findViewById(R.id.vkGroupHeaderStatus);
		
		sideButtonsLayout = (ViewGroup) headerView.findViewById(R.id.profileSideButtonsLayout);

		photosLayout = headerView.findViewById(R.id.vkGroupHeaderPhotosLayout);

		secondaryPhoto = (ImageView) headerView.findViewById(R.id.secondaryProfilePhoto);
		// MULTIPLY with a dark gray dims the grayscale backdrop set by the image listener in
		// fillGroupInfo.
		secondaryPhoto.setColorFilter(Color.rgb(60, 60, 60), android.graphics.PorterDuff.Mode.MULTIPLY);
		avatarView = (ImageView) headerView.findViewById(R.id.vkGroupHeaderAvatar);
		
		moreButton = (Button) headerView.findViewById(R.id.moreButton);
		// Toggles the details panel and its arrow icon. moreExpanded is kept by the retained
		// instance, and the block just below re-applies it to freshly inflated views.
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (moreExpanded) {
					detailsLayout.setVisibility(View.GONE);
					moreExpanded = false;
					moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
				} else {
					detailsLayout.setVisibility(View.VISIBLE);
					moreExpanded = true;
					moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
				}
			}
		});
		
		if (moreExpanded) {
			detailsLayout.setVisibility(View.VISIBLE);
			moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
		} else {
			detailsLayout.setVisibility(View.GONE);
			moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
		}
		
		buttonsLayout = (ViewGroup) headerView.findViewById(R.id.vkGroupHeaderButtonsLayout);
		joinButton = (Button) headerView.findViewById(R.id.vkGroupHeaderJoinButton);
		attendButton = (Button) headerView.findViewById(R.id.vkGroupHeaderAttendButton);
		mayAttendButton = (Button) headerView.findViewById(R.id.vkGroupHeaderMayAttendButton);
		stubLeftView = v.findViewById(R.id.vkProfileStubLeft);

		joinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Join, attend and may-attend all run JoinTask; they differ only in mayAttend,
				// which the join button leaves untouched.
				joinTask = new JoinTask();
				joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		});
		
		attendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				joinTask = new JoinTask();
				mayAttend = false;
				joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		});
		
		mayAttendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				joinTask = new JoinTask();
				mayAttend = true;
				joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		});
		
		expandButton = (Button) headerView.findViewById(R.id.vkGroupHeaderExpandCollapseButton);

		getActivity().getResources().getDrawable(R.drawable.ic_action_expand);
		getActivity().getResources().getDrawable(R.drawable.ic_action_collapse);
		         
		final Animation animFadein = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		final Animation animFadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		 
		// Fades the extra header section in or out. On one's own profile only the flag flips and
		// the section stays hidden.
		expandButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (moreVisible) {
					moreLayout.setVisibility(View.GONE);
					moreLayout.startAnimation(animFadeout);
					moreVisible = false;
				} else {
					if (!isMyProfile) {
						moreLayout.setVisibility(View.VISIBLE);
						moreLayout.startAnimation(animFadein);
					}
					moreVisible = true;
				}
			}
		});
		
		// With a side bar the header is always expanded, so the extra section is shown and the
		// expand button removed.
		if (hasSideBar) {
			sideBar.addView(headerView);
			moreLayout.setVisibility(View.VISIBLE);
			expandButton.setVisibility(View.GONE);
		}
		
		setHasOptionsMenu(true);
		
		// getItemAtPosition already allows for the header row, and header and footer are
		// unselectable, so this receives post objects only. Request 5000 makes a RESULT_OK return
		// trigger a full reload; the raw JSON kept in post.C travels as "unparsed".
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final com.perm.kate.api.ba post = (com.perm.kate.api.ba) listView.getItemAtPosition(position);
				Intent intent;
				if (Utils.isTablet())
					intent = new Intent(getActivity(), FloatingActivity.class);
				else
					intent = new Intent(getActivity(), MainFragmentActivity.class);
				intent.putExtra("fragment", 4);
				intent.putExtra("owner_id", ownerId);
				intent.putExtra("post_id", post.e_3);
				intent.putExtra("first_name", post.s);
				intent.putExtra("last_name", post.t);
				intent.putExtra("copy_owner_name", post.u);					
				intent.putExtra("group_name", post.v);
				intent.putExtra("photo_medium_rec", post.w);
				intent.putExtra("copy_owner_id", post.z);
				intent.putExtra("unparsed", post.C);
				
				intent.putExtra("mypage", isMyProfile);
				intent.putExtra("copy_photo", post.x);
				intent.putExtra("signer_name", post.n);
				intent.putExtra("group_id", ownerId);
				if (group != null && group.f) intent.putExtra("as_admin", true);
				
				startActivityForResult(intent, 5000);
			}
		});
		
		// The menu grows with permissions. Without group.f, an own post, or a postponed or
		// suggested view, only "send to friend" appears. In those two views index 2 means publish
		// now; elsewhere index 2 means ban. Any exception, such as group still null, shows no
		// menu, but the press is still consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				try {
					final com.perm.kate.api.ba post = (com.perm.kate.api.ba) listView.getItemAtPosition(position);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					String[] items;
					
					if (group.f
							|| post.a == AccountCache.userId
							|| wallFilter == 2 || wallFilter == 3) {
						if (wallFilter == 2 || wallFilter == 3) {
							// shorten stays false only in the suggested view (wallFilter 2) for a
							// post whose author is neither the user nor negative; that case adds a
							// fourth "ban" item. For example the postponed view always gets three
							// items.
							boolean shorten = wallFilter == 3;
							if (!shorten && post.a != AccountCache.userId && post.a >= 0)
								shorten = false;
							else
								shorten = true;
							
							if (shorten) {
								items = new String[] { getActivity().getString(R.string.send_to_friend), 
										getActivity().getString(R.string.delete),
										getActivity().getString(R.string.publish_now) };
							} else {
								items = new String[] { getActivity().getString(R.string.send_to_friend),
										getActivity().getString(R.string.delete),
										getActivity().getString(R.string.publish_now),
										getActivity().getString(R.string.ban_user) };
							}
						} else {
							if (post.a != AccountCache.userId
									&& post.a >= 0)
								items = new String[] { getActivity().getString(R.string.send_to_friend), 
									getActivity().getString(R.string.delete),
									getActivity().getString(R.string.ban_user)};
							else
								items = new String[] { getActivity().getString(R.string.send_to_friend), 
									getActivity().getString(R.string.delete)};
						}
					} else {
						items = new String[] { getActivity().getString(R.string.send_to_friend)};
					}
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int item) {
					    	// adapter index of the post, without the list header rows
					    	final int itemIndex = position - listView.getHeaderViewsCount();
					        switch (item) {
					            case 0:
					    			Intent intent = new Intent(context, MainFragmentActivity.class);
					    			intent.putExtra("fragment", 6);
					    			intent.putExtra("select", true);
					    			startActivityForResult(intent, sendMessageRequest);
					    			// Set while the picker is open and read when its result
					    			// arrives; for ownerId -5 and post 7 the link is "wall-5_7".
					    			repostLink = "wall" + String.valueOf(ownerId) + "_" + String.valueOf(post.e_3);
					    			break;
					            case 1:
					            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					    			builder.setMessage(getActivity().getString(R.string.areYouSureRemovePost));
					    			builder.setPositiveButton(getActivity().getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
					    				@Override
					    				public void onClick(DialogInterface dialog, int which) {
					    					new DeletePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.e_3, ownerId, itemIndex);
					    				}
					    			});
					    			builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {				
					    				@Override
					    				public void onClick(DialogInterface dialog, int which) {
					    					dialog.cancel();
					    				}
					    			});
					    			builder.show();
					            	break;
					            case 2:
					            	// Index 2 is "ban" in the normal views and "publish now" in
					            	// the postponed and suggested views, matching how the item
					            	// arrays were built.
					            	if (wallFilter != 2 && wallFilter != 3) {
					            		postEditDialog = new BanUserDialog(
					            				getActivity(), 
					            				post.a, 
					            				ownerId);
					            		postEditDialog.show2();
					            	} else {
						            	new AddToWallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.e_3, itemIndex);
					            	}
					            	break;
					            case 3:
					            	postEditDialog = new BanUserDialog(
					            			getActivity(), 
					            			post.a, 
					            			ownerId);
					            	postEditDialog.show2();
					            	break;
					        }
					    }
				    });
					
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception ex) {
					
				}
				return true;
			}
		});
		
		// These overrides replace the library's own scroll handling, so image pausing and resuming
		// are done by hand below.
		com.nostra13.universalimageloader.core.assist.PauseOnScrollListener listener = new com.nostra13.universalimageloader.core.assist.PauseOnScrollListener(imageLoader, true, true) {
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// getCount includes header and footer rows. A page is requested when the last
					// visible row is within 3 of the end and fewer post rows than wallTotal are shown.
					// A task object is made on every idle stop near the end, but it is only
					// started when no load is running.
					if(listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() < wallTotal && listView.getLastVisiblePosition() >= listView.getCount() - 3) {
						wallTask = new WallLoadTask();
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							if (!isLoading)
								executeTask(wallTask);
						} else {
							if (!isLoading)
								wallTask.execute();
						}
					}
				}
				// Row animation is on while the list moves and off once it rests. The resting
				// position is saved so onViewCreated can restore it after the view is rebuilt.
				adapter.animationEnabled = true;
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					imageLoader.resume();
					adapter.animationEnabled = false;
					savedScrollPosition = listView.getFirstVisiblePosition();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.pause();
					break;
				case SCROLL_STATE_FLING:
					imageLoader.pause();
					break;
				}
			}
		};
		
		listView.setOnScrollListener(listener);
		
		// One's own profile hides the extra section and action buttons, and the optional left stub
		// is given zero weight.
		if (isMyProfile) {
			moreLayout.setVisibility(View.GONE);
			buttonsLayout.setVisibility(View.GONE);
			if (stubLeftView != null) stubLeftView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		}
		
		// Reshows a ban dialog whose dialogOpen flag is set when the view is rebuilt.
		if (postEditDialog != null)
			if (postEditDialog.dialogOpen)
				postEditDialog.show2();
		
		// Reloads the whole profile when an upload broadcast carries this instance's randomKey;
		// broadcasts that arrive during a load are ignored.
		uploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras().getInt("random_key") != randomKey)
					return;
				if (!isLoading)
					new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
			
		};
		
		IntentFilter intentFilter_p =
				new IntentFilter("com.quavoto.inhaler.uploadservice.updateui");
		// Registered on each onCreateView and unregistered in onDestroyView, so each view lifetime
		// holds exactly one registration.
		getActivity().registerReceiver(uploadReceiver, intentFilter_p);
		
		listReady = false;
		// Invalidates the adapter once, on the first layout pass where the list has a non-zero
		// width, so rows drawn before measuring are rebuilt at their real width.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!listReady && listView.getWidth() > 0) {
                    adapter.notifyDataSetInvalidated();
                    listReady = true;
                }
            }
        });
		
		// The pull-to-refresh attacher comes from the host activity; each of the three host types
		// exposes it through its own getter.
		Activity activity = getActivity();
		if (activity instanceof MainActivity)
    		pullToRefresh = ((MainActivity) getActivity()).getPullToRefresh();
    	else if (activity instanceof MainFragmentActivity)
    		pullToRefresh = ((MainFragmentActivity) getActivity()).getPullToRefresh();
		else if (activity instanceof FloatingActivity)
			pullToRefresh = ((FloatingActivity) getActivity()).getPullToRefreshAttacher();
		pullToRefresh.addRefreshableView(listView, this);
		pullToRefresh.setEnabled(true);
		return v;
	}

	/**
	 * Pairs with the registerReceiver call in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(uploadReceiver);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	/**
	 * Same paging test as the listener installed on the list: load a page when the last visible
	 * row is within 3 of the end and fewer post rows than wallTotal are shown.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			if(listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() < wallTotal && listView.getLastVisiblePosition() >= listView.getCount() - 3) {
				wallTask = new WallLoadTask();
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					if (!isLoading)
						executeTask(wallTask);
				} else {
					if (!isLoading)
						wallTask.execute();
				}
			}
		}
	}

	/**
	 * Leaves the community with the negated ownerId. On success, the list is emptied when group.d
	 * is set, and the join or attend buttons return according to the community type, mirroring
	 * fillGroupInfo. On failure a connection toast is shown.
	 */
	class LeaveGroupTask extends AsyncTask<Void, String, Void> {
		boolean success = true;
		
		@Override
		protected Void doInBackground(Void... params) {
		    try {
				api.c(ownerId*-1);
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't leave community. " + ex.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (success) {
				try {
					Toast.makeText(getActivity(), R.string.leftCommunity, Toast.LENGTH_SHORT).show();
					
					if (group.d)
						adapter.clear();
					
					if (group.i.contains("group") || group.i.contains("page"))
						joinButton.setVisibility(View.VISIBLE);
					if (group.i.contains("event")) {
						attendButton.setVisibility(View.VISIBLE);
						mayAttendButton.setVisibility(View.VISIBLE);
					}
					buttonsLayout.setVisibility(View.VISIBLE);
					
				} catch (Exception ex) {
					Utils.logError("Can't remove user from friends. " + ex.getMessage());
				}
			} else {
				Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	JoinTask joinTask;
	
	/**
	 * Joins with the negated ownerId, storing the call's return in requestResult. Toasts appear
	 * only when that value is 1, but any call that does not throw hides all join buttons and shows
	 * the leave menu.
	 */
	class JoinTask extends AsyncTask<Void, String, Void> {
		boolean success = true;
		
		@Override
		protected Void doInBackground(Void... params) {
		    try {
				requestResult = api.a(ownerId*-1, mayAttend, null, null);
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't send friend request. " + ex.getMessage());
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (requestResult == 1) {
					if (group.i.contains("group") || group.i.contains("page"))
						Toast.makeText(getActivity(), R.string.joinedCommunity, Toast.LENGTH_SHORT).show();
					
					if (group.i.contains("event")) {
						if (mayAttend)
							Toast.makeText(getActivity(), R.string.youMayAttend, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getActivity(), R.string.youAttend, Toast.LENGTH_SHORT).show();
					}
				}
				if (!success) {
					Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
					return;
				}

				joinButton.setVisibility(View.GONE);
				attendButton.setVisibility(View.GONE);
				mayAttendButton.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.GONE);
				
				leaveMenu.setVisible(true);
			} catch (Exception ex) {
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Full reload: fetches the profile, the first wall page for the current filter, photos and an
	 * optional pinned post, then rebuilds the header and installs a new adapter. pinnedCount is 1
	 * when a pinned post was added at the top, 0 otherwise.
	 */
	class GroupLoadTask extends AsyncTask<Void, String, Void> {
		boolean success = true;
		int pinnedCount = 0;
		
		@Override
		protected Void doInBackground(Void... params) {
		    try {
		    	String filter = "all";
		    	switch (wallFilter) {
				case 0:
					filter = "all"; break;
				case 1:					
					filter = "owner"; break;
				case 2:
					filter = "suggests"; break;
				case 3:
					filter = "postponed"; break;
		    	}
		    	
				JSONObject o = api.d(ownerId, filter);
				// A null response returns with success still true, so onPostExecute rebuilds the
				// view from the group and wallPage already held.
				if (o == null) return null;
				JSONArray array1 = o.optJSONArray("group");
				if (array1 != null && array1.length() > 0) {
					JSONObject object = (JSONObject) array1.get(0);
					// group is replaced only when the response contains one; otherwise the
					// previous value stays.
					group = Group.a(object);
				}

				JSONObject o_ = o.optJSONObject("wall");
				if (o_ != null) {
					JSONArray array = o_.getJSONArray("items");
					ArrayList<com.perm.kate.api.ba> wall = new ArrayList<com.perm.kate.api.ba>();
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject wallpost = (JSONObject) array.get(i);
						com.perm.kate.api.ba wallPost = com.perm.kate.api.ba.a(wallpost);
						// Each post keeps its raw JSON, which the item click sends to the post
						// screen as "unparsed".
						wallPost.C = wallpost.toString();
						wall.add(wallPost);
					}

					JSONArray array2 = o_.getJSONArray("profiles");
					ArrayList<User> profiles = new ArrayList<User>();
					len = array2.length();
					for (int i = 0; i < len; i++)
						profiles.add(User.a((JSONObject) array2.get(i)));
					int count = o_.optInt("count"); 
					
					JSONArray array3 = o_.getJSONArray("groups");
					ArrayList<Group> groups = new ArrayList<Group>();
					len = array3.length();
					for (int i = 0; i < len; i++)
						groups.add(Group.a((JSONObject) array3.get(i)));

					wallPage = com.perm.kate.api.bb.a(wall, profiles, groups, count);
				}
				
				JSONObject o_2 = o.optJSONObject("photos");
				if (o_2 != null) {
					JSONArray array2 = o_2.getJSONArray("items");
					// photos is replaced only when the response has a "photos" object.
					photos = api.a(array2);
				}
				
				JSONArray array3 = o.optJSONArray("fixed_post");
				if (array3 != null && array3.length() > 0) {
					JSONObject wallpost = (JSONObject) array3.get(0);
					com.perm.kate.api.ba wallPost = com.perm.kate.api.ba.a(wallpost);
					wallPost.C = wallpost.toString();
					// Only the fixed_post entry gets D set to true. It is inserted at index 0,
					// ahead of the page, and counted in pinnedCount even when there is no list to
					// insert it into.
					wallPost.D = true;
					pinnedCount++;
					if (wallPage != null && wallPage.a != null) wallPage.a.add(0, wallPost);
				}
				
				// group must be set by this point; if no load has produced one, the exception
				// marks the whole load failed.
				group.L = o.optInt("postponed_count", 0);
				group.K = o.optInt("suggests_count", 0);

				} catch (Exception ex) {
					success = false;
					Utils.logError("Can't get wall messages. " + ex.getMessage());
					return null;
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				if (success) {
					// Empties the dynamic containers so fillGroupInfo does not add a second copy
					// of everything. descriptionLayout keeps its first child only; for example
					// four children shrink to one.
					photoLayout.removeAllViews();
					sideButtonsLayout.removeAllViews();
					infoLayout.removeAllViews();
					
					try {
						if (descriptionLayout.getChildCount() >= 2)
							while (1 < descriptionLayout.getChildCount())
								descriptionLayout.removeViewAt(1);
					} catch (NullPointerException ex) {
						Utils.logError("Error " + ex.getMessage());
					}
					
					fillGroupInfo();
					fillPhotos();
					
					// The pinned post is put at index 0 but is not part of the paged wall, so it
					// is left out of the offset. For example, 20 wall posts plus a pinned one set
					// the offset to 20, and WallLoadTask then asks for posts from 20 on.
					wallOffset = wallPage.a.size() - pinnedCount;
					wallTotal = wallPage.d;
					users = wallPage.b;
					groups = wallPage.c;
					
					// Fills author details from the included profiles and groups. A negative
					// author id sets F and is matched against groups by their negated id (author
					// -42 matches group 42); others are matched against profiles. The m field
					// picks a profile full name, and the z field picks a profile when positive or
					// a group when negative.
					int len = wallPage.a.size();
					for (int i=0;i < len;i++) {
						if (wallPage.a.get(i).a < 0) {
							wallPage.a.get(i).F = true;
						}
						
						int len2 = wallPage.b.size();
						for (int j=0;j < len2;j++) {
							if (!wallPage.a.get(i).F && wallPage.a.get(i).a == wallPage.b.get(j).a) {
								wallPage.a.get(i).s = wallPage.b.get(j).c;
								wallPage.a.get(i).t = wallPage.b.get(j).d;
								wallPage.a.get(i).w = wallPage.b.get(j).k;
								wallPage.a.get(i).G = wallPage.b.get(j).g;
							}
							if (wallPage.a.get(i).m == wallPage.b.get(j).a) {
								wallPage.a.get(i).n = wallPage.b.get(j).c + " " + wallPage.b.get(j).d;
							}
							if (wallPage.a.get(i).z > 0 && wallPage.a.get(i).z == wallPage.b.get(j).a) {
								wallPage.a.get(i).u = wallPage.b.get(j).c + " " + wallPage.b.get(j).d;
								wallPage.a.get(i).x = wallPage.b.get(j).k;
							}
						}
						
						for (int j = 0; j < wallPage.c.size(); j++) {
							if (wallPage.a.get(i).F && wallPage.a.get(i).a == wallPage.c.get(j).a * -1) {
								wallPage.a.get(i).s = wallPage.c.get(j).b;
								wallPage.a.get(i).w = wallPage.c.get(j).c;
							}
							if (wallPage.a.get(i).z < 0 && wallPage.a.get(i).z == wallPage.c.get(j).a * -1) {
								wallPage.a.get(i).v = wallPage.c.get(j).b;
								wallPage.a.get(i).x = wallPage.c.get(j).c;
							}
						}
					}
					
					// Cleared before the adapter is replaced, so a scroll event fired by the new
					// adapter may page immediately.
					isLoading = false;
					
					// A new adapter each time, so the list starts from the top again after every
					// refresh or filter change.
					adapter = new ProfileCardAdapter2(getActivity(), wallPage.a, ownerId, hasSideBar, fragment);
					listView.setAdapter(adapter);
					
					listView.setVisibility(View.VISIBLE);
					Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
					listView.startAnimation(fadeIn);
				} else {
					// On failure the previous adapter and header stay and the list is simply shown
					// again.
					isLoading = false;
					listView.setVisibility(View.VISIBLE);
				}
				
				footerProgress.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				
			} catch (Exception ex) {
				Utils.logError("Can't set wall messages. " + ex.getMessage());
			}
			
		}

		/**
		 * isLoading is set on the UI thread before the background work starts, so refreshWall,
		 * applyFilter, the scroll listener and the receiver all see it at once.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			
			listView.setVisibility(View.GONE);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			listView.startAnimation(fadeOut);
			
			footerProgress.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches the next 15 posts from wallOffset with the numeric wallFilter. The offset is
	 * advanced in the background by the number actually returned; for example 20 plus a page of 15
	 * gives 35.
	 */
	class WallLoadTask extends AsyncTask<Void, String, Void> {
		boolean success = true;
		ArrayList<Long> loadedIds = new ArrayList<Long>(); 
		
		@Override
		protected Void doInBackground(Void... params) {
		    try {
				wallPage = api.a(Long.valueOf(ownerId), 15, wallOffset, wallFilter);
				wallOffset += wallPage.a.size();
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't get wall messages. " + ex.getMessage());
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				if (success) {
					// Updated from every page, so a changed server count immediately alters when
					// paging stops.
					wallTotal = wallPage.d;
					
					int len = wallPage.a.size();
					for (int i = 0; i < len; i++) {
						
						if (wallPage.a.get(i).a < 0) {
							wallPage.a.get(i).F = true;
						}
						
						int len2 = wallPage.b.size();
						for (int j=0;j < len2;j++) {
							if (!wallPage.a.get(i).F && wallPage.a.get(i).a == wallPage.b.get(j).a) {
								wallPage.a.get(i).s = wallPage.b.get(j).c;
								wallPage.a.get(i).t = wallPage.b.get(j).d;
								wallPage.a.get(i).w = wallPage.b.get(j).k;
								wallPage.a.get(i).G = wallPage.b.get(j).g;
							}
							if (wallPage.a.get(i).m == wallPage.b.get(j).a) {
								wallPage.a.get(i).n = wallPage.b.get(j).c + " " + wallPage.b.get(j).d;
							}
							if (wallPage.a.get(i).z > 0 && wallPage.a.get(i).z == wallPage.b.get(j).a) {
								wallPage.a.get(i).u = wallPage.b.get(j).c + " " + wallPage.b.get(j).d;
								wallPage.a.get(i).x = wallPage.b.get(j).k;
							}
						}
						
						for (int j = 0; j < wallPage.c.size(); j++) {
							if (wallPage.a.get(i).F && wallPage.a.get(i).a == wallPage.c.get(j).a * -1) {
								wallPage.a.get(i).s = wallPage.c.get(j).b;
								wallPage.a.get(i).w = wallPage.c.get(j).c;
							}
							if (wallPage.a.get(i).z < 0 && wallPage.a.get(i).z == wallPage.c.get(j).a * -1) {
								wallPage.a.get(i).v = wallPage.c.get(j).b;
								wallPage.a.get(i).x = wallPage.c.get(j).c;
							}
						}
					}
					
					// New posts go into the existing adapter; wallPage itself now holds only this
					// page.
					for (int i = 0; i < wallPage.a.size(); i++) {
						adapter.add(wallPage.a.get(i));
					}
				}
				
				// Cleared even after a failed page, so a later scroll stop can try the same offset
				// again.
				isLoading = false;
				footerProgress.setVisibility(View.GONE);
				
			} catch (Exception ex) {
				Utils.logError("Can't set wall messages. " + ex.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			
			footerProgress.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fetches the photos for ownerId, reverses their order and opens the image viewer at the first
	 * one with is_admin false. A spinner dialog covers the request, and a failed request only
	 * closes the spinner.
	 */
	class PhotosLoadTask extends AsyncTask<Object, String, Void> {
		Boolean success = true;
		ProgressDialog progress;
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> uids = new ArrayList<String>();
		ArrayList<String> pids = new ArrayList<String>();
		com.perm.kate.api.am photoResult;
		
		@Override
		protected Void doInBackground(Object... params) {
			try {
				// try to get photos
				photoResult = api.a(Long.valueOf(ownerId), Long.valueOf(-6L), Integer.valueOf(0), null);
			} catch (Exception ex) {
				success = false;
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (success) {
					Collections.reverse(photoResult.a);
					for (int i = 0; i < photoResult.a.size(); i++) {
						Photo photo = photoResult.a.get(i);
						urls.add(Photo.a(photo));
						uids.add(String.valueOf(photo.e));
						pids.add(String.valueOf(photo.a));
					}

					Intent intent = new Intent(getActivity(), VkImageViewerActivity.class);
					intent.putExtra("imagesURLs", urls);
					intent.putExtra("uids", uids);
					intent.putExtra("pids", pids);
					intent.putExtra("position", 0);
					intent.putExtra("is_admin", false);
					intent.putExtra("uid", ownerId);
					
					getActivity().startActivity(intent);
				}
				
				progress.cancel();
			} catch (Exception ex) {
				return;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progress = new ProgressDialog(getActivity());
			progress.setMessage(getString(R.string.plasewait));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}
	}
	
	int requestResult;
	
	/**
	 * Arguments in order: post id, owner id, adapter index with headers excluded. The two id
	 * fields shadow the fragment's own ownerId. The spinner cannot be cancelled by the user. On
	 * success the row at that index is removed.
	 */
	class DeletePostTask extends AsyncTask<Object, String, Void> {
		long ownerId;
		long postId;
		Boolean success = false;
		int position;
		ProgressDialog progress;
		
		@Override
		protected Void doInBackground(Object... params) {
		    postId = (Long) params[0];
		    ownerId = (Long) params[1];
		    position = (Integer) params[2];
			try {
				api.a(Long.valueOf(postId), ownerId);
				success = true;
			} catch (Exception ex) {}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				progress.cancel();
				if (success) {
					adapter.remove(adapter.getItem(position));
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage(getActivity().getResources().getString(R.string.plasewait));
			progress.setCancelable(false);
			progress.show();
		}
	}
	
	/**
	 * Arguments in order: post id and adapter index. It calls api.a with ownerId and the post id
	 * as the last argument; on success it drops the row from the postponed or suggested list and
	 * shows the posted toast.
	 */
	class AddToWallTask extends AsyncTask<Object, String, String> {
		boolean success = true;
		ProgressDialog progress;
		int position;
		Long newPostId;
		long postId;
		
		@Override
		protected String doInBackground(Object... params) {
			postId = (Long) params[0];
			position = (Integer) params[1];
			
			try {
				newPostId = api.a(ownerId, null, null, null, null, null, Long.valueOf(postId));
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't add wall post. " + ex.getMessage());
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				if (!success) {
					Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
				} else {
					adapter.remove(adapter.getItem(position));
					Toast.makeText(getActivity(), R.string.postaddedsuccess, Toast.LENGTH_SHORT).show();
				}
				progress.cancel();
			} catch (Exception ex) {}
		}
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("Please wait...");
			progress.show();
		}
	}
	
	/**
	 * Final fields with constant initializers count as constant expressions, which is what lets
	 * them serve as case labels in onActivityResult; their values differ from 4000, 4444 and 5000.
	 */
	final int sendMessageRequest = 1000;
	final int repostRequest = 2000;
	
	/**
	 * Arguments in order: text, attachment, user id, chat id. The attachment list always has one
	 * entry, repostLink, even if that is null. Success shows a toast; failure is only logged.
	 */
	class SendMessageTask extends AsyncTask<Object, String, Void> {
		Boolean success = true;
		String text;
		String attachment;
		Long userId;
		Long chatId;
		ArrayList<String> attachments;
		
		@Override
		protected Void doInBackground(Object... params) {
			text = (String) params[0];
			attachment = (String) params[1];
			userId = (Long) params[2];
			chatId = (Long) params[3];
		    
			try {
				attachments = new ArrayList<String>();
				attachments.add(attachment);
				
				api.a(
						userId, 
						chatId, 
						text, 
						null, 
						null, 
						attachments, 
						null, 
						null,
						null, 
						null,
						null);
			} catch (Exception ex) {
				Utils.logError("Can't send message. " + ex.getMessage());
				success = false;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (success)
					Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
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
	 * Last first-visible row recorded at rest by the list's scroll listener, and restored by
	 * onViewCreated.
	 */
	int savedScrollPosition = 0;
	
	/**
	 * A first creation has no adapter and starts a full load. After a rebuild, the retained
	 * adapter, group and photos are put onto the fresh views, whose containers are empty, so
	 * refilling them adds no duplicates.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (adapter == null)
			refreshWall();
		else {
			listView.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.GONE);
			fillGroupInfo();
			fillPhotos();
			
			listView.setAdapter(adapter);
			listView.setSelection(savedScrollPosition);
		}
	}
	
	/**
	 * Arguments in order: owner id, post id, adapter index, text, skipUpdate, group id. likeId
	 * stays null when the call throws, which skips every local update.
	 */
	class LikeTask extends AsyncTask<Object, String, Void> {
		Long likeId;
		private Long ownerId;
		private Long postId;
		int position;
		String text;
		boolean skipUpdate;
		private Long groupId;
		
		@Override
		protected Void doInBackground(Object... params) {
			ownerId = (Long) params[0];
			postId = (Long) params[1];
			position = (Integer) params[2];
			text = (String) params[3];
			skipUpdate = (Boolean) params[4];
			groupId = (Long) params[5];
		    
			try {
				likeId = api.a(ownerId,postId,groupId,true,text,null,null);
			} catch (Exception ex) {
				Utils.logError("Can't set like. " + ex.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// With skipUpdate false, i increases only if j was false and o only if p was
				// false, then both flags are set, so repeating it cannot count twice: i 5 with j
				// false becomes 6, and a second run leaves 6.
				if (likeId != null && adapter != null) {
					if (!skipUpdate) {
						if (!((com.perm.kate.api.ba) adapter.getItem(position)).j)
							((com.perm.kate.api.ba) adapter.getItem(position)).i++;
						if (!((com.perm.kate.api.ba) adapter.getItem(position)).p)
							((com.perm.kate.api.ba) adapter.getItem(position)).o++;
						((com.perm.kate.api.ba) adapter.getItem(position)).j = true;
						((com.perm.kate.api.ba) adapter.getItem(position)).p = true;
						adapter.notifyDataSetChanged();
					}
				}
				
			} catch (Exception ex) {}
		}
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
