package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quavoto.views.FloatingActionButton;
import com.quavoto.views.NoDataView;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ac;
import com.perm.kate.api.at;
import com.perm.kate.api.aw;
import com.perm.kate.api.p;
import com.perm.kate.api.User;
import com.perm.utils.Attach;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogsFragment extends Fragment implements ActionBar.OnNavigationListener {
	public ListView listView;
	a_2 api;
	SwipeRefreshLayout refreshLayout;
	View loadMoreView;
	DialogListAdapter adapter;
	Button loadMoreButton;
	ProgressBar loadMoreProgress;
	int offset = 0;
	Integer offsetUnread = 0;
	boolean loadingFlag = false;

	ArrayList<String> firstNames = new ArrayList<String>();
	ArrayList<String> lastNames = new ArrayList<String>();
	ArrayList<String> photoUrls = new ArrayList<String>();
	ArrayList<String> messageTexts = new ArrayList<String>();
	ArrayList<Integer> idList = new ArrayList<Integer>();
	ArrayList<Integer> unreadIds = new ArrayList<Integer>();
	ArrayList<Integer> chatIds = new ArrayList<Integer>();
	ArrayList<Integer> userIds = new ArrayList<Integer>();
	ArrayList<Integer> counterList = new ArrayList<Integer>();
	Boolean deleteIsChat;
	Long deleteTargetId;

	Boolean dialogsMode = true;
	Boolean unreadMode = false;
	RefreshDialogsTask currentTask = new RefreshDialogsTask();
	boolean pickUserMode = false;
	boolean selectMode = false;
	Attach shareAttach;

	private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
	NoDataView noDataView;
	ActionBar actionBar;
	BroadcastReceiver updateReceiver;
	/**
	 * If we are showing this fragment inside activity used for opening dialog
	 * on big screens (inside VkDialogActivity)
	 */
	public boolean inDialogActivity = false;
	Calendar nowCalendar = Calendar.getInstance();
	Calendar dayCalendar = Calendar.getInstance();
	Map<Long, Integer> dayCounts = new HashMap<>();
	List<LoadState> dayItems = new ArrayList<>();

	private void buildDateHeaders() {
		if (adapter != null && visible) {

			int loadedCount = 0;
			int lastOffset = 0;

			if (AppPreferences.sortDialogs && dialogsMode) {
				try {
					long prevTime = -1;
					long newTime;

					dayCounts.clear();
					dayItems.clear();

					// Group dialogs by the day of their last message
					int count = AccountCache.dialogs.size();
					for (int i = 0; i < count; ++i) {
						boolean header = false;
						nowCalendar.setTimeInMillis(AccountCache.dialogs.get(i).l * 1000L);

						int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
						int month = nowCalendar.get(Calendar.MONTH);
						int year = nowCalendar.get(Calendar.YEAR);
						dayCalendar.set(Calendar.DAY_OF_MONTH, day);
						dayCalendar.set(Calendar.MONTH, month);
						dayCalendar.set(Calendar.YEAR, year);

						newTime = dayCalendar.getTimeInMillis() / 1000;
						if (prevTime != newTime) {
							lastOffset = 0;
							header = true;
						}

						++lastOffset;
						dayCounts.put(newTime, lastOffset);
						dayItems.add(new LoadState(header, newTime, lastOffset));

						prevTime = newTime;
					}

					adapter.updateData(dayCounts, dayItems);
					loadedCount = adapter.getCount();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				adapter.notifyDataSetChanged();
				loadedCount = adapter.getCount();
			}

			if (loadedCount >= 20)
				loadMoreButton.setVisibility(View.VISIBLE);

			if (adapter.getCount() == 0)
				noDataView.showEmpty();
		}
	}

	ArrayList<ac> loadedDialogs = new ArrayList<ac>();
	ArrayList<User> loadedUsers = new ArrayList<User>();

	private void showLoadError() {
		try {
			// Show a toast if we can
			if (adapter != null && adapter.getCount() > 0)
				Toast.makeText(
						getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getResources()
								.getString(R.string.checkyourconnection),
						Toast.LENGTH_SHORT).show();
			else
				noDataView.showConnectionError();

			if (refreshLayout != null)
				refreshLayout.setRefreshing(false);
		} catch (Exception e) {
			Utils.logError("Error: " + e.getMessage());
		}
	}

	private void loadDialogs() {
		if (refreshLayout != null)
			refreshLayout.setRefreshing(true);
		noDataView.hide();
		api.b(20, 0).a(
				new at() {

					@Override
					public void a(VolleyError e) {
						showLoadError();
					}

					@Override
					public void a() {
					}

					@Override
					public void b() {
					}

					@Override
					public void a(final JSONObject json) {
						new aw(
								new aw.a_2() {

									@Override
									public void a() {
									}

									@Override
									public void a(int status, Object data) {
										if (refreshLayout != null)
											refreshLayout.setRefreshing(false);
										if (status != 0) {
											showLoadError();
											return;
										}
										try {
											AccountCache.dialogs.clear();
											AccountCache.dialogs
													.addAll(loadedDialogs);
											AccountCache.followers.clear();
											AccountCache.followers
													.addAll(loadedUsers);

											for (int i = 0; i < AccountCache.dialogs
													.size(); ++i) {
												ac item = AccountCache.dialogs
														.get(i);

												if (item.w.size() > 0) {
													item.E = true;
													for (int j = 0; j < item.w
															.size(); j++) {
														for (int k = 0; k < AccountCache.followers
																.size(); k++) {
															if (item.w.get(j) == AccountCache.followers
																	.get(k).a)
																item.I.add(AccountCache.followers
																		.get(k).j);
														}
													}
												}

												for (int j = 0; j < AccountCache.followers
														.size(); j++) {
													if (item.m == AccountCache.followers
															.get(j).a) {
														item.z = AccountCache.followers
																.get(j).c;
														item.A = AccountCache.followers
																.get(j).d;
														if (!item.E)
															item.x = AccountCache.followers
																	.get(j).j;
														item.t = AccountCache.followers
																.get(j).g;
														item.G = AccountCache.followers
																.get(j).an;
														item.H = AccountCache.followers
																.get(j).ao;
														break;
													}
												}
											}

											for (int i = 0; i < AccountCache.dialogs
													.size(); i++) {
												ac dialog = AccountCache.dialogs
														.get(i);
												SmileyHelper
														.applySmileys(
																getActivity(),
																dialog);
											}

											if (adapter == null) {
												adapter = new DialogListAdapter(
														getActivity(),
														AccountCache.dialogs,
														inDialogActivity);
												listView.setAdapter(adapter);
												if (adapter.getCount() >= 20)
													loadMoreButton
															.setVisibility(View.VISIBLE);
											}
											buildDateHeaders();
											if (adapter.getCount() == 0)
												noDataView.showEmpty();
											else
												noDataView.hide();

											AccountCache.dialogsLoaded = true;
											AccountCache
													.saveDialogs(getActivity());

											if (getActivity() instanceof MainActivity) {
												if (((MainActivity) getActivity()).drawerAdapter != null) {
													((MainActivity) getActivity()).drawerAdapter
															.notifyDataSetChanged();
												}
											} else {
												if (getActivity() instanceof MainFragmentActivity) {
													if (((MainFragmentActivity) getActivity()).drawerAdapter != null)
														((MainFragmentActivity) getActivity()).drawerAdapter
																.notifyDataSetChanged();
												}
											}
										} catch (Exception e) {
											Utils.logError("er " + e.getMessage());
										}
									}

									@Override
									public void a(aw vkApi) {
										boolean success = false;
										try {
											if (json != null) {
												JSONObject response = json.getJSONObject("response");

												JSONObject dialogs = response.optJSONObject("dialogs");
												if (dialogs != null) {
													JSONArray arr = dialogs.optJSONArray("items");
													loadedDialogs = api.a(arr, false, 0, false, 0);
												}

												JSONArray users = response.optJSONArray("users");
												if (users != null) {
													loadedUsers = User.a(users);
												}

												JSONObject counters = response.optJSONObject("counters");
												if (counters != null) {
													p cc = p.a(counters);
													AccountCache.friendsCount = cc.a;
													AccountCache.messagesCount = cc.b;
													AccountCache.photosCount = cc.c;
													AccountCache.videosCount = cc.d;
													AccountCache.photosCount = cc.c;
													AccountCache.notesCount = cc.e;
													AccountCache.giftsCount = cc.f;
													AccountCache.eventsCount = cc.g;
													AccountCache.groupsCount = cc.h;
													AccountCache.notificationsCount = cc.i;
												}

												success = true;
											}

											offset = loadedDialogs.size();
										} catch (Exception e) {
											e.printStackTrace();
											success = false;
										}
										if (success)
											vkApi.a(0, null);
										else
											showLoadError();
									}
								}).a();
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().invalidateOptionsMenu();

		if (savedInstanceState != null) {
			offset = savedInstanceState.getInt("offset", 0);
			offsetUnread = savedInstanceState.getInt("offset_unread", offsetUnread);
			inDialogActivity = savedInstanceState
					.getBoolean("isInDialogActivity");
			dialogsMode = savedInstanceState.getBoolean("dialogsMode");
			selectMode = savedInstanceState.getBoolean("select", false);
			pickUserMode = savedInstanceState.getBoolean("pickUser", false);
			shareAttach = savedInstanceState.getParcelable("share_attach");
		}

		Bundle args = getArguments();
		if (args != null) {
			shareAttach = args.getParcelable("share_attach");
			selectMode = args.getBoolean("select", false);
			pickUserMode = args.getBoolean("pickUser", false);
		}

		// Load dialogs from cache (if any)
		if (AccountCache.dialogs.size() == 0 && !AccountCache.newsLoaded) {
			ArrayList<ac> d = AccountCache.loadDialogsFromDb(getActivity().getApplicationContext());
			if (d != null && !AccountCache.newsLoaded) {
				AccountCache.dialogs.clear();
				AccountCache.dialogs.addAll(d);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vkdialogs, menu);

		// Search item
		try {
			SearchManager searchManager = (SearchManager) getActivity()
					.getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(R.id.search)
					.getActionView();
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(((AwesomeActivity) getActivity())
							.getComponentName()));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					Intent intent = new Intent(getActivity(),
							MainFragmentActivity.class);
					intent.putExtra("fragment", 13);
					intent.putExtra("query", query);
					DialogsFragment.this.getActivity().startActivity(intent);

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

		menu.findItem(R.id.people).setVisible(selectMode);

		super.onCreateOptionsMenu(menu, inflater);
	}

	Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialogs_fragment_material, null);

		noDataView = (NoDataView) v.findViewById(R.id.no_data_view);
		noDataView.setOnActionClickListener(new NoDataView.ActionListener() {

			@Override
			public void onAction() {
				reloadDialogs();
			}

		});

		AwesomeActivity activity = (AwesomeActivity) getActivity();
		toolbar = activity.getToolbar();
		activity.setBusy(true);

		actionBar = activity.getSupportActionBar();

		FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), VkConversationManagerActivity.class);
				ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
				getActivity().startActivity(intent, options.toBundle());
			}
		});
		if (inDialogActivity || pickUserMode || selectMode)
			fab.setVisibility(View.GONE);

		fab.setColor(Lounge.themeManager.overlayColor);

		AccountCache.friendsLoaded = true;

		// Setup refresh listener which triggers new data loading
		listView = (ListView) v.findViewById(R.id.vkDialogsListView);
		refreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					reloadDialogs();
				}
			});
			// Spinner colors from the application configuration
			refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
			// Set height at which progress bar is displayed
			refreshLayout.setProgressViewOffset(false,
					0, (int) (activity.getResources()
							.getDimensionPixelSize(R.dimen.actionbar_size) * 1.5)
			);
		}

		int prGap = getResources().getDimensionPixelSize(
				R.dimen.actionbar_size);
		final int ccGap = getResources().getDimensionPixelSize(
				R.dimen.actionbar_size);

		if (Lounge.adaptiveLayout && !inDialogActivity) {

			new TypedValue();

			View topBar = v.findViewById(R.id.top_bar);
			if (topBar != null)
				topBar.setBackgroundColor(Lounge.themeManager.baseColor);

			View shadowView = v.findViewById(R.id.shadow);
			if (shadowView != null && Lounge.legacyEffects)
				shadowView.setVisibility(View.VISIBLE);

		}
		updateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int taskId = intent.getIntExtra("task", 0);
				int status = intent.getIntExtra("status", 0);
				String result = intent.getStringExtra("result");


				try {
					JSONArray response = new JSONArray(result);

					if (result.length() > 0) {

						handleUpdates(response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (adapter != null)
					buildDateHeaders();

			}
		};

		IntentFilter intentFilter = new IntentFilter("com.quavoto.inhaler.broadcast");
		getActivity().registerReceiver(updateReceiver, intentFilter);

		// Create load more button view
		loadMoreView = inflater.inflate(R.layout.loadmore_view, null);
		loadMoreButton = (Button) loadMoreView
				.findViewById(R.id.loadMoreViewButton);
		loadMoreButton.setVisibility(View.GONE);
		loadMoreProgress = (ProgressBar) loadMoreView
				.findViewById(R.id.loadMoreViewProgressBar);

		// create class that performs all api calls
		api = new a_2(AccountCache.token, AppConfig.appId);
		// Add view with button for loading more dialogs
		listView.addFooterView(loadMoreView, null, false);
		if (!inDialogActivity) {

			cardHelper = new TabScrollHelper(null, ccGap);
			cardHelper.attachListView(listView, refreshLayout, false, ccGap, 0, null, fab);
			cardHelper.addHeader(((AwesomeActivity) getActivity()).getContainer(), false, null);

			int ccPadding = getResources()
					.getInteger(R.integer.side_card_padding_multiplier)
					* (ccGap / 3);

			listView.setPadding(ccPadding, prGap, ccPadding, 0);

			Spinner spinner = activity.getSpinner();
			spinner.setVisibility(View.VISIBLE);
			actionBar.setDisplayShowTitleEnabled(false);
			String[] actions = getActivity().getResources().getStringArray(
					R.array.messages_navigation);
			SpinnerAdapter dla = new TypefaceSpinnerAdapter(getActivity(),
					actions, getActivity().getResources().getString(
							R.string.messages));
			spinner.setAdapter(dla);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
										   int arg2, long arg3) {
					switch (arg2) {
						case 0:
							showDialogs();
							break;
						case 1:
							showUnread();
							break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		} else {
			refreshLayout.setEnabled(false);
			listView.setPadding(0, 0, 0, 0);
		}

		return v;
	}


	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		if (!inDialogActivity)
			setHasOptionsMenu(true);

		if (dialogsMode)
			showDialogs();
		else
			showUnread();

		if (adapter != null) {
			listView.setAdapter(adapter);
			if (adapter.getCount() >= 20)
				loadMoreButton.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AccountCache.friendsLoaded = false;
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;
		switch (itemId) {
			case R.id.people:
				Intent intent = new Intent(getActivity(), VkConversationManagerActivity.class);
				intent.putExtra("pickUser", true);
				startActivityForResult(intent, 40000);
				result = true;
				break;
			case R.id.vkDialogsMenuNewChat:
				intent = new Intent(getActivity(), VkConversationManagerActivity.class);
				startActivity(intent);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 40000:
				if (resultCode == Activity.RESULT_OK && data != null) {
					if (!pickUserMode) {
						getActivity().setResult(Activity.RESULT_OK, data);
						data.putExtra("user_id", data.getLongExtra("uid", 0));
						getActivity().finish();
					} else {
						User selectedUser = data.getParcelableExtra("user");
						if (selectedUser != null) {
							startDialogActivity(
									selectedUser.a,
									null,
									selectedUser.c,
									selectedUser.d,
									selectedUser.j,
									null
							);
						}
					}
				}
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("offset", offset);
		outState.putInt("offset_unread", this.offsetUnread);
		outState.putBoolean("isInDialogActivity", inDialogActivity);
		outState.putBoolean("dialogsMode", dialogsMode);
		outState.putBoolean("select", selectMode);
		outState.putBoolean("pickUser", pickUserMode);
		outState.putParcelable("share_attach", shareAttach);
	}

	/*
	 * Flags the dialog with the given user and clears the flag again after
	 * four seconds
	 */
	public void highlightDialog(final long uid, boolean currentlyUsed) {
		if (AppFlags.retryCount <= 0 || adapter == null)
			return;

		for (int i = 0; i < adapter.getCount(); ++i) {
			ac item = adapter.getItem(i);
			if (item.E == false && item.m == uid) {
				item.W = currentlyUsed;
				if (currentlyUsed) {
					// Clear the flag after some time
					new CountDownTimer(4000, 4000) {
						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							highlightDialog(uid, false);
						}
					}.start();
				}
				refreshItemView(item);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void executeTask(AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}

	/* Redraws the row of the given item if it is visible */
	public void refreshItemView(ac item) {
		int start = listView.getFirstVisiblePosition();
		try {
			for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
				if (item == listView.getItemAtPosition(i)) {
					View view = listView.getChildAt(i - start);
					listView.getAdapter().getView(i, view, listView);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	TabScrollHelper cardHelper;

	/* Open chat dialog for the given item */
	public void openDialog(ac item, boolean useLongPoll, View view) {
		Intent intent = new Intent(getActivity(), VkDialogActivity.class);
		intent.putExtra("user_id", item.m);
		intent.putExtra("first_name", item.z);
		intent.putExtra("last_name", item.A);
		intent.putExtra("user_photo", item.x);
		if (item.v > 0)
			intent.putExtra("chat_id", item.v);
		intent.putExtra("title", item.p);
		intent.putExtra("spy_mode", useLongPoll);

		startActivity(intent);
	}

	public void startDialogActivity(Long uid, Long chatId, String firstName,
									String lastName, String photoUrl, String chatTitle) {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				VkDialogActivity.class);
		if (uid != null)
			intent.putExtra("user_id", uid);
		if (chatId != null)
			intent.putExtra("chat_id", chatId);
		intent.putExtra("first_name", firstName);
		intent.putExtra("last_name", lastName);
		intent.putExtra("share_attach", shareAttach);
		intent.putExtra("user_photo", photoUrl);
		startActivity(intent);
		getActivity().finish();
	}

	/*
	 * Load more items
	 */
	class LoadMoreDialogsTask extends AsyncTask {

		boolean success = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadMoreButton.setVisibility(View.GONE);
			loadMoreProgress.setVisibility(View.VISIBLE);
		}

		/* Background task for loading new dialogs */
		protected Void fetchMore(Void... unused) {

			try {

				JSONObject json = api.a(20, offset, null, null);

				if (json != null) {
					JSONObject dialogs = json.optJSONObject("dialogs");
					if (dialogs != null) {
						JSONArray arr = dialogs.optJSONArray("items");
						AccountCache.chatDialogList = api.a(arr, false, 0, false, 0);
					}

					JSONArray users = json.optJSONArray("users");
					if (users != null) {
						AccountCache.blockedUsers = User.a(users);
					}
				}

				offset += AccountCache.chatDialogList.size();

			} catch (Exception e) {
				success = false;
				Utils.logError("can't get dialogs. " + e.getMessage());
			}
			return null;
		}

		/* Refresh UI after data has been loaded */
		protected void applyMore(Void unused) {
			super.onPostExecute(unused);
			try {

				if (success) {
					for (int i = 0; i < AccountCache.chatDialogList.size(); ++i) {
						for (int j = 0; j < AccountCache.blockedUsers.size(); j++) {
							if (AccountCache.chatDialogList.get(i).m == AccountCache.blockedUsers
									.get(j).a) {

								AccountCache.chatDialogList.get(i).z = AccountCache.blockedUsers
										.get(j).c;
								AccountCache.chatDialogList.get(i).A = AccountCache.blockedUsers
										.get(j).d;
								if (AccountCache.chatDialogList.get(i).w == null || AccountCache.chatDialogList.get(i).w.size() == 0) {
									AccountCache.chatDialogList.get(i).x = AccountCache.blockedUsers
											.get(j).j;
								}

								AccountCache.chatDialogList.get(i).t = AccountCache.blockedUsers
										.get(j).g;
								AccountCache.chatDialogList.get(i).G = AccountCache.blockedUsers
										.get(j).an;
								AccountCache.chatDialogList.get(i).H = AccountCache.blockedUsers
										.get(j).ao;

								break;
							}
						}
						if (AccountCache.chatDialogList.get(i).w != null) {
							// Collect photos of at most four chat members
							int cycleBreaker = 0;
							for (int j = 0; j < AccountCache.chatDialogList
									.get(i).w.size(); j++) {
								if (cycleBreaker == 4)
									break;

								cycleBreaker++;
								for (int k = 0; k < AccountCache.blockedUsers
										.size(); k++) {
									if (AccountCache.chatDialogList.get(i).w.get(j) == (AccountCache.blockedUsers
											.get(k).a))
										AccountCache.chatDialogList.get(i).I
												.add(AccountCache.blockedUsers
														.get(k).j);
								}
							}
						}
					}

					for (int i = 0; i < AccountCache.chatDialogList.size(); i++) {
						ac dialog = AccountCache.chatDialogList.get(i);
						SmileyHelper.applySmileys(getActivity(), dialog);
					}

					for (int i = 0; i < AccountCache.chatDialogList.size(); i++) {
						adapter.add(AccountCache.chatDialogList.get(i));
					}

					for (int i = 0; i < AccountCache.blockedUsers.size(); i++) {
						AccountCache.followers.add(AccountCache.blockedUsers
								.get(i));
					}
					buildDateHeaders();

				} else {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getActivity().getApplicationContext().getResources()
									.getString(R.string.checkyourconnection),
							Toast.LENGTH_SHORT).show();
				}


				loadMoreButton.setVisibility(View.VISIBLE);
				loadMoreProgress.setVisibility(View.GONE);

			} catch (Exception ex) {
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchMore((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyMore((Void) result);
		}
	}


	public void handleUpdates(JSONArray updates) {

		for (int i = 0; i < updates.length(); ++i) {
			JSONArray update = null;
			try {
				update = (JSONArray) updates.get(i);
				int type = (Integer) update.get(0);
				if (type == 61) {
					long uid = update.getLong(1);
					highlightDialog(uid, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Reloads the list of the current mode
	 */
	public void reloadDialogs() {
		if (dialogsMode)
			loadDialogs();
		else {
			currentTask.cancel(true);
			currentTask = new RefreshDialogsTask();
			currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		}
	}

	class RefreshDialogsTask extends AsyncTask {

		ArrayList<ac> unreadItems = new ArrayList<ac>();
		boolean success = true;

		protected Void fetchDialogs(Void... unused) {

			try {
				unreadItems = api.a(0L,
						false, 0, 200, 1);

				ArrayList<Long> ids = new ArrayList<Long>();

				for (int i = 0; i < unreadItems.size(); i++) {
					ids.add(unreadItems.get(i).m);
				}

				offsetUnread = unreadItems.size();

				AccountCache.birthdayUsers = api.a(ids, null, null, null, null,
						null);

			} catch (Exception e) {
				success = false;
				Utils.logError("can't get dialogs. " + e.getMessage());
			}
			return null;
		}

		/* Refresh UI after data has been loaded */
		protected void applyDialogs(Void unused) {
			super.onPostExecute(unused);
			try {
				if (success) {
					AccountCache.unreadDialogs = unreadItems;

					for (int i = 0; i < AccountCache.unreadDialogs.size(); i++) {
						for (int k = 0; k < AccountCache.birthdayUsers.size(); k++) {
							if (AccountCache.unreadDialogs.get(i).m == AccountCache.birthdayUsers
									.get(k).a) {
								AccountCache.unreadDialogs.get(i).z = AccountCache.birthdayUsers
										.get(k).c;

								AccountCache.unreadDialogs.get(i).A = AccountCache.birthdayUsers
										.get(k).d;

								AccountCache.unreadDialogs.get(i).x = AccountCache.birthdayUsers
										.get(k).j;
								AccountCache.unreadDialogs.get(i).t = AccountCache.birthdayUsers
										.get(k).g;
								break;
							}
						}
					}
					adapter = new DialogListAdapter(getActivity(),
							AccountCache.unreadDialogs, inDialogActivity);
					listView.setAdapter(adapter);
					if (adapter.getCount() >= 20)
						loadMoreButton.setVisibility(View.VISIBLE);
					else if (adapter.getCount() == 0) {
						noDataView.showEmpty();
					}
				} else {
					// Show a toast if we can
					if (adapter != null && adapter.getCount() > 0)
						Toast.makeText(
								getActivity().getApplicationContext(),
								getActivity().getApplicationContext().getResources()
										.getString(R.string.checkyourconnection),
								Toast.LENGTH_SHORT).show();
					else
						noDataView.showConnectionError();
				}

				if (refreshLayout != null)
					refreshLayout.setRefreshing(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchDialogs((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyDialogs((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (refreshLayout != null)
				refreshLayout.setRefreshing(true);
			noDataView.hide();
		}

	}

	/*
	 * Loading unread items
	 */
	class LoadUnreadTask extends AsyncTask {

		ArrayList<ac> unreadItems = new ArrayList<ac>();
		ArrayList<User> u = new ArrayList<User>();

		boolean success = true;

		protected Void fetchUnread(Void... unused) {

			try {
				unreadItems = api.a(0L,
						false, offsetUnread, 200, 1);

				ArrayList<Long> ids = new ArrayList<Long>();

				for (int i = 0; i < unreadItems.size(); i++) {
					ids.add(unreadItems.get(i).m);
				}

				offsetUnread += unreadItems.size();

				u = api.a(ids, null, null,
						null, null, null);
				AccountCache.birthdayUsers.addAll(u);

			} catch (Exception e) {
				success = false;
				Utils.logError("can't get dialogs. " + e.getMessage());
			}
			return null;
		}

		/* Refresh UI after data has been loaded */
		protected void applyUnread(Void unused) {
			super.onPostExecute(unused);
			try {
				if (success) {
					AccountCache.unreadDialogs.addAll(unreadItems);

					for (int i = 0; i < AccountCache.unreadDialogs.size(); i++) {
						for (int k = 0; k < AccountCache.birthdayUsers.size(); k++) {
							if (AccountCache.unreadDialogs.get(i).m == AccountCache.birthdayUsers
									.get(k).a) {
								AccountCache.unreadDialogs.get(i).z = AccountCache.birthdayUsers
										.get(k).c;

								AccountCache.unreadDialogs.get(i).A = AccountCache.birthdayUsers
										.get(k).d;

								AccountCache.unreadDialogs.get(i).x = AccountCache.birthdayUsers
										.get(k).j;
								AccountCache.unreadDialogs.get(i).t = AccountCache.birthdayUsers
										.get(k).g;
								break;
							}
						}
					}
					buildDateHeaders();

				} else {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getActivity().getApplicationContext()
									.getResources()
									.getString(R.string.checkyourconnection),
							Toast.LENGTH_SHORT).show();
				}

				if (refreshLayout != null)
					refreshLayout.setRefreshing(false);
			} catch (Exception ex) {
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchUnread((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyUnread((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (refreshLayout != null)
				refreshLayout.setRefreshing(true);
		}

	}

	/*
	 * Show unread items list
	 */
	public void showUnread() {
		loadMoreButton.setVisibility(View.GONE);

		actionBar.setTitle(getActivity().getResources().getString(R.string.unreadMessages));

		loadMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					executeTask(new LoadUnreadTask());
				} else {
					LoadUnreadTask lut = new LoadUnreadTask();
					lut.execute();
				}
			}
		});
		ArrayList<ac> data = new ArrayList<ac>();
		if (adapter == null || dialogsMode) {
			adapter = new DialogListAdapter(getActivity(), data,
					inDialogActivity);
			listView.setAdapter(adapter);
			if (adapter.getCount() >= 20)
				loadMoreButton.setVisibility(View.VISIBLE);
		}
		if (!unreadMode) {
			currentTask = new RefreshDialogsTask();
			currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				final ac item = (ac) listView
						.getItemAtPosition(position);

				final ArrayList<Long> ids = new ArrayList<Long>();

				ids.add(item.o);

				final Runnable addTask = new Runnable() {
					public void run() {
						try {
							api.a(ids, true, null);
						} catch (Exception e) {
							Utils.logError("can't mark as read. " + e);
						}
					}

				};
				scheduler.schedule(addTask, 0, TimeUnit.SECONDS);

				Intent intent = new Intent(getActivity(),
						MainFragmentActivity.class);
				intent.putExtra("fragment", 12);
				intent.putExtra("unparsedMessage", item.D);
				intent.putExtra("first_name", item.z);
				intent.putExtra("last_name", item.A);
				intent.putExtra("photo", item.x);
				intent.putExtra("uid", item.m);

				getActivity().startActivity(intent);

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				TextView txtMessageText = (TextView) view
						.findViewById(R.id.vkExtendedPostCommentMessage);
				final ac item = (ac) listView
						.getItemAtPosition(position);

				String items_array[] = getResources().getStringArray(
						R.array.vk_delete_dialog);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setItems(items_array, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item_num) {

						switch (item_num) {
							case 0:
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage(R.string.deletedialog);

								builder.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (item.E) {
													DialogsFragment.this.deleteIsChat = true;
													DialogsFragment.this.deleteTargetId = item.v;
												} else {
													DialogsFragment.this.deleteIsChat = false;
													DialogsFragment.this.deleteTargetId = item.m;
												}

												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
													executeTask(new DeleteDialogTask());
												} else {
													DeleteDialogTask ddt = new DeleteDialogTask();
													ddt.execute();
												}
											}
										});
								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
								builder.show();
								break;
							case 1:
								openDialog(item, true, null);
								break;
						}
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		dialogsMode = false;
	}

	class DeleteDialogTask extends AsyncTask {

		boolean success = true;
		Long dialogId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogId = deleteTargetId;

			if (!deleteIsChat) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).E == false && adapter.getItem(i).m == dialogId) {
						adapter.remove(adapter.getItem(i));
						break;
					}
				}
			} else {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).v == dialogId) {
						adapter.remove(adapter.getItem(i));
						break;
					}
				}
			}
			buildDateHeaders();
		}

		protected Void deleteDialog(Void... unused) {

			try {
				if (!deleteIsChat)
					api.h(dialogId, null);
				else api.h(null, dialogId);
			} catch (Exception e) {
				success = false;
				Utils.logError("can't delete dialog. " + e.getMessage());
			}
			return null;
		}

		/* Report a failed deletion */
		protected void reportDeleteResult(Void unused) {
			super.onPostExecute(unused);
			try {
				if (!success)
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.checkyourconnection, Toast.LENGTH_SHORT)
							.show();
			} catch (Exception ex) {

			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return deleteDialog((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			reportDeleteResult((Void) result);
		}

	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		switch (position) {
			case 0:
				showDialogs();
				break;
			case 1:
				showUnread();
				break;
		}
		return false;
	}

	public boolean visible = false;

	@Override
	public void onStart() {
		super.onStart();
		visible = true;
		buildDateHeaders();
	}

	@Override
	public void onStop() {
		super.onStop();
		visible = false;
	}

	public void showDialogs() {
		noDataView.hide();

		loadMoreButton.setVisibility(View.GONE);
		actionBar.setTitle(getString(R.string.dialogs));

		currentTask.cancel(true);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					executeTask(new LoadMoreDialogsTask());
				} else {
					LoadMoreDialogsTask lmdft = new LoadMoreDialogsTask();
					lmdft.execute();
				}
			}
		});

		if (AccountCache.dialogs != null
				&& (adapter == null || !dialogsMode)) {
			adapter = new DialogListAdapter(getActivity(),
					AccountCache.dialogs, inDialogActivity);
			listView.setAdapter(adapter);
			if (adapter.getCount() >= 20)
				loadMoreButton.setVisibility(View.VISIBLE);
			offset = AccountCache.dialogs.size();
		}

		if (!AccountCache.dialogsLoaded && AppPreferences.autoRefreshOnStartup)
			loadDialogs();



		dialogsMode = true;

		if (!inDialogActivity) {

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					try {
						final ac item = (ac) listView
								.getItemAtPosition(position);

						if (pickUserMode) {
							startDialogActivity(
									(item.v > 0)
											? null
											: (long) item.m,
									(item.v > 0)
											? (long) item.v
											: null,
									item.z, item.A, item.x,
									item.p);

						} else {
							if (!selectMode)
								openDialog(item, false, view);
							else {
								Intent intent = new Intent();

								if (item.v > 0)
									intent.putExtra("chat_id", item.v);
								else
									intent.putExtra("user_id", item.m);
								getActivity().setResult(Activity.RESULT_OK,
										intent);

								getActivity().finish();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
											   View view, int position, long id) {

					final ac item = (ac) listView
							.getItemAtPosition(position);

					String items_array[] = getResources().getStringArray(
							R.array.vk_delete_dialog);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					builder.setItems(items_array,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int item_num) {

									switch (item_num) {
										case 0:
											AlertDialog.Builder builder = new AlertDialog.Builder(
													getActivity());
											builder.setMessage(R.string.deletedialog);

											builder.setPositiveButton(
													R.string.yes,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (item.E) {
																DialogsFragment.this.deleteIsChat = true;
																DialogsFragment.this.deleteTargetId = item.v;
															} else {
																DialogsFragment.this.deleteIsChat = false;
																DialogsFragment.this.deleteTargetId = item.m;
															}

															if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
																executeTask(new DeleteDialogTask());
															} else {
																DeleteDialogTask ddt = new DeleteDialogTask();
																ddt.execute();
															}

														}
													});
											builder.setNegativeButton(
													R.string.cancel,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.cancel();
														}
													});
											builder.show();
											break;
										case 1:
											openDialog(item, true, null);
											break;
									}
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			});

			buildDateHeaders();
		} else {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					try {
						final ac item = (ac) listView
								.getItemAtPosition(position);
						Bundle bundle = new Bundle();
						bundle.putLong("user_id", item.m);
						bundle.putString("first_name", item.z);
						bundle.putString("last_name", item.A);
						bundle.putString("user_photo", item.x);

						if (item.v > 0)
							bundle.putLong("chat_id", item.v);
						bundle.putString("title", item.p);
						((VkDialogActivity) getActivity())
								.showDialogFragment(bundle);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		unreadMode = false;

	}

}
