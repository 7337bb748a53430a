/*
 * Shows a paged news feed in a list, with an action-bar spinner choosing among eight built-in
 * modes and any number of saved lists numbered from 8. loadNews fetches the first page of 30 on a
 * worker thread and passes it to a Handler, which fills in each item's display fields from the
 * page's companion lists, builds or refreshes the ProfileCardAdapter and saves the paging cursor.
 * OlderNewsTask appends further pages when the list nears its end, and NewPostsTask looks for
 * newer posts and offers them through a snack bar and a button. Mode 0 keeps its items in
 * AccountCache.friendsListing with cursor lastfmToken and persists them to a per-user SQLite table
 * and preferences, while every other mode shares AccountCache.audioResult and lastfmSecret. The
 * loading flag is shared by these paths and is checked before a new fetch is started from
 * scrolling, refresh or an activity result.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quavoto.views.FloatingActionButton;
import com.quavoto.views.NewsVideoHeader;
import com.quavoto.views.NoDataView;
import com.quavoto.views.SnackBar;
import com.perm.kate.api.a_2;
import com.perm.kate.api.aa;
import com.perm.kate.api.ad;
import com.perm.kate.api.af;
import com.perm.kate.api.ag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment
{
	/**
	 * Assigned from getActivity() in onCreateView; the preference, database and dialog code below
	 * reads it, so those paths depend on the view having been created first.
	 */
	Context context;
	Boolean sessionValid = false;
	ListView listView;
	/**
	 * Created in onViewCreated only when AccountCache.token is non-null; loadNews and every task
	 * in this class make their requests through it.
	 */
	a_2 api;
	String[] titles = new String[]{};
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set true when a fetch starts and false once its result has been handled; refresh, both
	 * scroll handlers, NewPostsTask and the add-post result check it before starting more work.
	 */
	Boolean loading = false;
	Integer itemCount = 0;
	/**
	 * Passed as the offset argument of every next-page call in OlderNewsTask; restoreAdapter loads
	 * it from newsOffset or otherNewsOffset plus the user id, and saveNewsCache writes it back
	 * under newsOffset.
	 */
	int newsOffset = 0;
	/**
	 * Result of the latest NewPostsTask; its a list is reversed there, and the show button and
	 * snack bar action insert its entries at the head of friendsListing.
	 */
	af newPosts;
	ProfileCardAdapter adapter;
	View topBar;
	NoDataView noDataView;

	Button showNewPostsButton;
	Animation topToDownAnim;

	View footerView;
	ProgressBar footerProgress;

	/**
	 * Set in onCreate; the loadNews handler hands it to ProfileCardAdapter because inside that
	 * anonymous Handler the keyword this refers to the Handler, not the fragment.
	 */
	NewsFragment instance;

	/**
	 * One-shot guard for the global layout listener in onCreateView, reset to false each time the
	 * view is built.
	 */
	boolean layoutMeasured;
	boolean fullWidth = false;

	/**
	 * Mode numbers double as spinner positions: 0 to 7 are the built-in feeds, and a value of 8 or
	 * more selects AccountCache.newsLists entry newsMode minus 8, so mode 9 is the second list.
	 * They are final with constant initializers, which lets the spinner's switch use them as case
	 * labels.
	 */
	final int modeAll = 0;
	final int modeRecommended = 1;
	final int modeFriends = 2;
	final int modeGroups = 3;
	final int modeFollowing = 4;
	final int modeFriendPhotos = 5;
	final int modeGroupPhotos = 6;
	final int modeVideos = 7;

	/**
	 * Request codes routed by onActivityResult; as constant variables they serve directly as case
	 * labels there, next to addPostRequestCode.
	 */
	final int chatRequestCode = 1000;
	final int groupRequestCode = 2000;

	/**
	 * First visible position recorded each time scrolling comes to rest.
	 */
	int savedFirstPosition;

	SwipeRefreshLayout swipeRefresh;
	SnackBar snackBar;

	/**
	 * Slides the snack bar in for SnackBar.displayDuration; both listener callbacks are empty, so
	 * the action the user can take is the OnClickListener given to setMessage in onCreateView.
	 */
	public void showNewPostsSnack()
	{
		snackBar.slideIn(SnackBar.displayDuration, new SnackBar.SnackBarListener()
		{
			@Override
			public void onDismissed()
			{
				
			}

			@Override
			public void onAction()
			{

			}
		});
	}

	/**
	 * Sends one message whose only recipient entry is the peer string passed in; the
	 * share-via-message path passes wallPostId there. The four params must be a String, a String,
	 * a Long and a Long in that order, or the casts in doInBackground throw.
	 */
	class SendMessageTask extends AsyncTask<Object, Void, Void>
	{
		String text;
		String peerId;
		Long userId;
		Long chatId;
		ArrayList<String> recipients;
		/**
		 * Starts true and is cleared only when the send call throws, so the toast appears only
		 * after the call returned normally.
		 */
		Boolean sent = true;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			text = (String) params[0];
			peerId = (String) params[1];
			userId = (Long) params[2];
			chatId = (Long) params[3];
			try
			{
				// A fresh one-element list on each run; on the share path it holds a string such
				// as wall42_7.
				recipients = new ArrayList<String>();
				recipients.add(peerId);
				api.a(userId, chatId, text, null, null, recipients, null, null, null, null, null);
			}
			catch (Exception ex)
			{
				Utils.logError("Can't send message. " + ex.getMessage());
				sent = false;
			}
			return null;
		}

		protected void onPostExecute(Void params)
		{
			super.onPostExecute(params);
			// Exceptions while showing the toast are caught and logged at debug level, so they do
			// not propagate out of onPostExecute.
			try
			{
				if(sent)
				Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
			}
			catch (Exception ex)
			{
				Utils.logDebugLine("lol");
			}
		}
	}

	/**
	 * Requests posts newer than the head of the list and, when any arrive, fills in their display
	 * fields and offers them through the snack bar and showNewPostsButton without changing the
	 * list itself. onViewCreated starts it in mode 0 when items are cached and photosLoaded is
	 * set; the merge happens only when the user taps show.
	 */
	class NewPostsTask extends AsyncTask<Void, Void, Void>
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		boolean success = true;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// With no items there is no head item to build the request from, so the task cancels
			// itself; a cancelled AsyncTask never receives onPostExecute.
			if (adapter.getCount() == 0)
			{
				this.cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Unlike the paging calls, whose first two arguments are 0 and 30, this passes the
				// first adapter item's d plus one and 0, with no cursor, offset 0 and no captcha
				// values.
				newPosts = api.a(((ad) adapter.getItem(0)).d + 1L, 0L, 0L, null, 0, null, null, null, null);
			}
			catch (Exception ex)
			{
				success = false;
				Utils.logError("Can't get wall messages. " + ex.getMessage());
			}

			return null;
		}

		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Nothing is offered while a full load is running, since that load replaces the list
			// these posts would be merged into.
			if (success && !loading)
			{
				try
				{

					if (newPosts.a.size() > 0)
					{
						// Fills each item's display fields from the page's b and c lists. An item
						// with b of 7 and O false takes l_3, m, n and L from the b entry whose a
						// is 7; an item with b of -15 is marked O and takes l_3 and n from the c
						// entry whose a is 15, since 15 * -1 is -15. f is matched the same way,
						// against b entries when positive (setting o and q) and c entries when
						// negative (setting p and q), and i against b entries to build j from c
						// and d joined by a space.
						for (int i = 0; i < newPosts.a.size(); i++)
						{
							// Check is it a group
							if (newPosts.a.get(i).b < 0)
							{
								newPosts.a.get(i).O = true;
							}
							for (int j = 0; j < newPosts.b.size(); j++)
							{
								if (!newPosts.a.get(i).O && newPosts.a.get(i).b == newPosts.b.get(j).a)
								{
									newPosts.a.get(i).l_3 = newPosts.b.get(j).c;
									newPosts.a.get(i).m = newPosts.b.get(j).d;
									newPosts.a.get(i).n = newPosts.b.get(j).j;
									newPosts.a.get(i).L = newPosts.b.get(j).g;
								}
								if (newPosts.a.get(i).i == newPosts.b.get(j).a)
									newPosts.a.get(i).j = newPosts.b.get(j).c + " " + newPosts.b.get(j).d;
								if (newPosts.a.get(i).f > 0 && newPosts.a.get(i).f == newPosts.b.get(j).a)
								{
									newPosts.a.get(i).o = newPosts.b.get(j).c + " " + newPosts.b.get(j).d;
									newPosts.a.get(i).q = newPosts.b.get(j).j;
								}
							}
							for (int j = 0; j < newPosts.c.size(); j++)
							{
								if (newPosts.a.get(i).O && newPosts.a.get(i).b == newPosts.c.get(j).a * (-1))
								{
									newPosts.a.get(i).l_3 = newPosts.c.get(j).b;
									newPosts.a.get(i).n = newPosts.c.get(j).c;
								}
								if (newPosts.a.get(i).f < 0 && newPosts.a.get(i).f == newPosts.c.get(j).a * (-1))
								{
									newPosts.a.get(i).p = newPosts.c.get(j).b;
									newPosts.a.get(i).q = newPosts.c.get(j).c;
								}
							}
						}
						// Reversed so that the show handlers, which insert each entry at index 0
						// in turn, leave them in fetched order: fetched [x, y, z] becomes [z, y,
						// x], and inserting z, then y, then x puts x, y, z at the head of the
						// feed.
						Collections.reverse(newPosts.a);

						// Below 50 new posts both texts carry the count, e.g. 7 yields the plural
						// text from the show_new_posts_s_ resources and a button label made of the
						// show string, 7 and the newPosts string; at 50 or more fixed strings are
						// used instead.
						if(newPosts.a.size() < 50)
						{
							PluralTextHelper p = new PluralTextHelper(getActivity(), "show_new_posts_s_");
							p.setFormattedText(snackBar.getTextView(), newPosts.a.size());
							showNewPostsButton.setText(getActivity().getResources().getString(R.string.show)+" "+newPosts.a.size()+" "+getActivity().getResources().getString(R.string.newPosts));
						}
						else
						{
							showNewPostsButton.setText(getActivity().getResources().getString(R.string.show_new_posts));
							snackBar.setText(getString(R.string.new_posts_available));
						}

						showNewPostsSnack();
					}
				}
				catch (Exception ex)
				{
					Utils.logError("Can't set wall messages. " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Fetches the next page of 30 for the current mode, using the saved cursor and newsOffset, and
	 * appends it to friendsListing or audioResult.
	 */
	class OlderNewsTask extends AsyncTask<Void, Void, Void>
	{
		af page;
		ArrayList<Long> ids = new ArrayList<Long>();
		boolean success = true;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// A fetch already in progress cancels this one, so its onPostExecute, which would
			// clear loading and hide the footer, does not run; the load already in progress clears
			// loading when it finishes.
			if (loading)
			{
				success = false;
				this.cancel(true);
			}
			loading = true;
			footerProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Values 0 to 7 are the built-in feeds; anything higher selects a saved list.
				if(AccountCache.newsMode < 8)
				{
					if (AccountCache.newsMode == modeAll)
					{
						// Mode all pages with lastfmToken as its cursor and stores the returned d
						// back into it for the next page; unlike the other modes, a null or empty
						// d is stored as it is.
						page = api.a(0L, 30L, 0L, AccountCache.lastfmToken, newsOffset, null, null, null, null);

						AccountCache.lastfmToken = page.d;
					}
					else
					{
						// Every other built-in mode reads and advances the single lastfmSecret
						// cursor; the modes differ only in the two trailing strings, e.g. friends
						// with photo,photo_tags,wall_photo for mode 5.
						if (AccountCache.newsMode == modeRecommended)
							page = api.a(0L, 30L, 0L, AccountCache.lastfmSecret, newsOffset, null, null);
						else if (AccountCache.newsMode == modeFriendPhotos)
							page = api.a(0L, 30L, 0L, AccountCache.lastfmSecret, newsOffset, null, null, "friends", "photo,photo_tags,wall_photo");
						else if (AccountCache.newsMode == modeGroupPhotos)
							page = api.a(0L, 30L, 0L, AccountCache.lastfmSecret, newsOffset, null, null, "groups", "photo,photo_tags,wall_photo");
						else if (AccountCache.newsMode == modeVideos)
							page = api.a(0L, 30L, 0L, AccountCache.lastfmSecret, newsOffset, null, null, null, "video");
						else
						{
							// Modes 2, 3 and 4 differ only in the second-to-last string; sFilters
							// stays null for all three.
							String sFilters = null;
							String sRecommended = null;

							if (AccountCache.newsMode == modeFriends)
								sRecommended = "friends";
							else if (AccountCache.newsMode == modeGroups)
								sRecommended = "groups,pages";
							else if (AccountCache.newsMode == modeFollowing)
								sRecommended = "following";

							page = api.a(0L, 30L, 0L, AccountCache.lastfmSecret, newsOffset, null, null, sRecommended, sFilters);
						}
						Utils.logError("NEXT FROM: " + page.d);
						// A missing or empty cursor is replaced by the fixed string 10000, so
						// lastfmSecret is never left null or empty for the next page.
						if (page.d != null && page.d.length() != 0)
							AccountCache.lastfmSecret = page.d;
						else
							AccountCache.lastfmSecret = "10000";
					}
				}
				else
				{
					// If list is selected

					String sFilters = "list"+String.valueOf(AccountCache.newsLists.get(AccountCache.newsMode - 8).getId());
					// List modes pass list followed by the id of newsLists entry newsMode minus 8
					// as the second-to-last string, e.g. list12 for an entry whose getId returns
					// 12, and share lastfmSecret with the built-in modes.
					page = api.a(0L, 30L, 0L, AccountCache.lastfmSecret, newsOffset, null, null, sFilters, null);
					// Same cursor rule as the built-in modes: a missing or empty d leaves 10000 in
					// lastfmSecret.
					if (page.d != null && page.d.length() != 0)
						AccountCache.lastfmSecret = page.d;
					else
						AccountCache.lastfmSecret = "10000";

				}
			}
			catch (Exception ex)
			{
				// Any failure leaves success false, so onPostExecute skips the merge but still
				// hides the footer and clears loading.
				success = false;
				Utils.logError("Can't get wall messages. " + ex.getMessage());
			}

			return null;
		}

		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			try
			{
				if (success)
				{
					// The merge below fills in display fields exactly as NewPostsTask does before
					// the items are appended.
					Utils.logError("NewsCount: " + String.valueOf(page.a.size()));
					for (int i = 0; i < page.a.size(); i++)
					{
						// Check is it a group
						if (page.a.get(i).b < 0)
						{
							page.a.get(i).O = true;
						}
						for (int j = 0; j < page.b.size(); j++)
						{
							if (!page.a.get(i).O && page.a.get(i).b == page.b.get(j).a)
							{
								page.a.get(i).l_3 = page.b.get(j).c;
								page.a.get(i).m = page.b.get(j).d;
								page.a.get(i).n = page.b.get(j).j;
								page.a.get(i).L = page.b.get(j).g;
							}
							if (page.a.get(i).i == page.b.get(j).a)
								page.a.get(i).j = page.b.get(j).c + " " + page.b.get(j).d;
							if (page.a.get(i).f > 0 && page.a.get(i).f == page.b.get(j).a)
							{
								page.a.get(i).o = page.b.get(j).c + " " + page.b.get(j).d;
								page.a.get(i).q = page.b.get(j).j;
							}
						}
						for (int j = 0; j < page.c.size(); j++)
						{
							if (page.a.get(i).O && page.a.get(i).b == page.c.get(j).a * (-1))
							{
								page.a.get(i).l_3 = page.c.get(j).b;
								page.a.get(i).n = page.c.get(j).c;
							}
							if (page.a.get(i).f < 0 && page.a.get(i).f == page.c.get(j).a * (-1))
							{
								page.a.get(i).p = page.c.get(j).b;
								page.a.get(i).q = page.c.get(j).c;
							}
						}
					}

					// Add it to adapter
					if(AccountCache.newsMode == 0)
					{
						// The mode-0 adapter was built over this same list by restoreAdapter or
						// loadNews, so appending to it and notifying is enough for the new rows to
						// appear.
						AccountCache.friendsListing.a.addAll(page.a);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						Utils.logError("Adapter count " + String.valueOf(adapter.getCount()) + " account " + String.valueOf(AccountCache.friendsListing.a.size()));
					}
					else
					{
						// All modes other than mode all share audioResult, which is the list the
						// adapter wraps in those modes.
						AccountCache.audioResult.a.addAll(page.a);
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

				}

				// The footer spinner is hidden whether or not the fetch succeeded; loading is
				// cleared after the try block so an exception in the merge does not leave paging
				// blocked.
				footerProgress.setVisibility(ListView.GONE);
			}
			catch (Exception ex)
			{
				Utils.logError("Can't set wall messages. " + ex.getMessage());
			}
			loading = false;
		}
	}

	/**
	 * Calls api.h with an owner id from the long-press menu and, on success, reloads the first
	 * page through loadNews. params[0] must be a Long; the caller passes item.b, autoboxed.
	 */
	class WallMessagesTask extends AsyncTask<Object, Void, Void>
	{
		long ownerId;
		boolean success = true;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			ownerId = (Long) params[0];
			try
			{
				api.h(Long.valueOf(ownerId));
			}
			catch (Exception ex)
			{
				success = false;
				Utils.logError("Can't get wall messages. " + ex.getMessage());
			}
			return null;
		}

		protected void onPostExecute(Void params)
		{
			super.onPostExecute(params);
			if (success)
			{
				try
				{
					loadNews(null, null);
				}
				catch (Exception ex)
				{
					Utils.logError("Can't set wall messages. " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Runs the task on the thread pool so it does not wait behind other AsyncTasks on the serial
	 * default executor; executeOnExecutor needs API 11, hence the annotation and the plain execute
	 * fallback in the scroll handlers.
	 */
	@TargetApi(11)
	void runTask(AsyncTask a)
	{
		a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Runs the api call behind reposting with an optional comment text and group id, and on
	 * success raises the item's two counters at most once. Params are two Longs, an Integer
	 * position, a String, a Boolean and a Long, in that order; callers pass (long)0 or a long
	 * group id so the last one boxes to Long rather than Integer.
	 */
	class LikeTask extends AsyncTask<Object, Void, Void>
	{
		private Long targetOwnerId;
		private Long targetPostId;
		Long likeResult;
		int position;
		String hash;
		boolean localOnly;
		private Long groupId;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			targetOwnerId = (Long) params[0];
			targetPostId = (Long) params[1];
			position = (Integer) params[2];
			hash = (String) params[3];
			localOnly = (Boolean) params[4];
			groupId = (Long) params[5];
			try
			{
				// A thrown exception leaves likeResult null, which makes onPostExecute leave the
				// card unchanged.
				likeResult = api.a(targetOwnerId, targetPostId, groupId, true, hash, null, null);
			}
			catch (Exception ex)
			{
				Utils.logError("Can't set like. " + ex.getMessage());
			}
			return null;
		}

		protected void onPostExecute(Void params)
		{
			super.onPostExecute(params);
			try
			{
				// Counters change only for a non-null result with localOnly false; the group
				// repost path passes true, so it leaves the card as it was.
				if (likeResult != null && adapter != null && !localOnly)
				{
					// Each counter goes up only if its flag was false, and then both flags are
					// set, so a second success does not count twice: u of 3 with v false becomes 4
					// with v true, and a repeat leaves 4.
					if (!((ad) adapter.getItem(position)).v)
						((ad) adapter.getItem(position)).u++;
					if (!((ad) adapter.getItem(position)).t)
						((ad) adapter.getItem(position)).s++;
					((ad) adapter.getItem(position)).v = true;
					((ad) adapter.getItem(position)).t = true;
					adapter.refresh();
				}
			}
			catch (Exception ex)
			{

			}
		}
	}

	/**
	 * Banner holding showNewPostsButton; loadNews hides it at the start of every full load, and
	 * its close button hides it with a fade.
	 */
	ViewGroup newPostsLayout;
	/**
	 * Switches the feed. It restores the cached list and scroll position when that feed was
	 * already loaded, and otherwise drops the adapter and reloads. The mode is saved under
	 * news_mode_ plus the user id. Mode all uses photosLoaded, photoOffset and pendingRequests. Every
	 * other mode uses audioLoaded, audioOffset and videoOffset.
	 */
	public void setNewsMode(int newsMode)
	{
		AccountCache.newsMode = newsMode;

		noDataView.hide();

		
		if (newsMode == modeAll)
		{
			// Mode all reloads only when it has not loaded yet and auto-refresh is on; otherwise
			// it restores from the cache, which restoreAdapter refills from the database when
			// friendsListing is empty.
			if (!AccountCache.photosLoaded && (AppPreferences.autoRefreshOnStartup))
			{
				if (AppPreferences.autoRefreshOnStartup)
				{
					// Dropping the adapter makes the loadNews handler build a new one over the
					// fresh list and fade the list in.
					adapter = null;
					refresh();	
				}
			}
			else
			{
				restoreAdapter();
				listView.setAdapter(adapter);
				// Restores the scroll spot saved by the idle scroll handler: photoOffset is the
				// first visible position and pendingRequests is that row's top offset.
				listView.setSelectionFromTop(AccountCache.photoOffset, AccountCache.pendingRequests);
				adapter.animatedCount = AccountCache.photoOffset;
				updateEmptyState();	
			}
			// Adds or refreshes the video header when the preference is on and newsFeedResult has
			// items.
			updateVideoHeader();
		}
		else
		{
			// The video header belongs only to mode all, so any other mode removes it.
			if(videoHeader!=null)
			{
				listView.removeHeaderView(videoHeader);
				videoHeader = null;
			}
			
		
			// From the spinner this restore path is reached only when the selected position equals
			// the current mode, because the listener clears audioLoaded on any change.
			if (AccountCache.audioLoaded)
			{
				restoreAdapter();
				listView.setAdapter(adapter);
				listView.setSelectionFromTop(AccountCache.audioOffset, AccountCache.videoOffset);
				adapter.animatedCount = AccountCache.audioOffset;
				updateEmptyState();
			}
			else
			{
				// Otherwise the list fades out and is hidden; the handler fades it back in once it
				// has built the new adapter, since it checks for GONE.
				listView.setVisibility(View.GONE);
				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				listView.startAnimation(a);
				adapter = null;
				refresh();
			}	
		}

		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored per user id, e.g. under news_mode_12345 for user 12345.
		s.edit().putInt("news_mode_"+String.valueOf(AccountCache.userId), newsMode).apply();
	}

	String wallPostId;
	long repostOwnerId;
	long repostPostId;
	int repostPosition;
	/**
	 * Offers three ways to share a post: repost to the user's wall, repost to a community picked
	 * in another screen, or send it as a message to a picked chat. The last two start activities
	 * for a result, so the ids they need are kept in fields until onActivityResult runs.
	 */
	public void showShareDialog(final long ownerId, final long postId, final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.share_post));
		builder.setItems(new String[] { getString(R.string.on_my_wall), getString(R.string.to_my_community), getString(R.string.send_via_message) }, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
					case 0:
						showRepostDialog(ownerId, postId, position, false);
						break;
					case 1:
						// Kept in fields because the group picker's result arrives later in
						// onActivityResult, which reads them to start the repost.
						repostOwnerId = ownerId;
						repostPostId = postId;
						repostPosition = position;
						Intent pickGroup = new Intent(getActivity(), MainFragmentActivity.class);
						pickGroup.putExtra("fragment", 15);
						pickGroup.putExtra("pick", true);
						startActivityForResult(pickGroup, groupRequestCode);
						break;
					case 2:
						Intent i = new Intent(context, MainFragmentActivity.class);
						i.putExtra("fragment", 6);
						i.putExtra("select", true);
						startActivityForResult(i, chatRequestCode);

						// Built right after starting the picker and read when its result arrives;
						// for postId 42 and ownerId 7 it is wall42_7.
						wallPostId = "wall" + String.valueOf(postId) + "_" + String.valueOf(ownerId);
						break;
				}
			}
		});
		builder.show();
	}

	/**
	 * Asks for an optional comment and starts LikeTask with it; with localOnly false, a successful
	 * call updates the card's counters.
	 */
	private void showRepostDialog(final long ownerId, final long postId, final int position, final boolean localOnly)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.reposttitle);   
		final LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL); 
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		final EditText input = new EditText(getActivity());
		layout.setPadding(20, 20, 20, 5);
		input.setHint(R.string.addcomment);
		layout.addView(input);
		builder.setView(layout);

		builder.setPositiveButton(R.string.repost, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String text = input.getText().toString();

				// The arguments fill LikeTask's params[0] to params[5] in order; (long)0 keeps the
				// last one a Long for the cast in doInBackground.
				new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId, ownerId, position, text, localOnly, (long)0);

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.show();
	}
		
	/**
	 * Updated on every scroll event; firstChildTop is compared with scrollStartTop, the top offset
	 * recorded at the last rest, to tell which way the list is moving.
	 */
	int firstVisiblePosition;
	int firstChildTop;
	int scrollStartPosition;
	int scrollStartTop;

	ImageButton upButton;


	/**
	 * Handles the three screens started for a result: a chat pick opens a message dialog, a group
	 * pick opens a repost dialog for the post kept in repostOwnerId, repostPostId and
	 * repostPosition, and a finished add-post or post screen triggers a full reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case chatRequestCode:
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						// Both extras default to 0, and a result with neither set is treated as no
						// selection.
						final long chatId = data.getLongExtra("chat_id", 0);
						final long userId = data.getLongExtra("user_id", 0);
						if (chatId == 0 && userId == 0)
							break;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.newmessage);
						LinearLayout layout = new LinearLayout(getActivity());
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setGravity(Gravity.CENTER_HORIZONTAL);
						final EditText input = new EditText(getActivity());
						layout.setPadding(20, 20, 20, 5);
						input.setHint(R.string.composemessage);
						layout.addView(input);
						builder.setView(layout);

						builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								String text = input.getText().toString();
								// wallPostId comes from the share dialog; the two long ids box to
								// Long, as SendMessageTask's casts expect.
								new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text, wallPostId, userId, chatId);
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						});

						builder.show();
					}
				}
				break;
			case groupRequestCode:
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						final long groupId = data.getLongExtra("group_id", 0);
						Utils.logError(String.valueOf(groupId));
						// A zero id, the extra's default, shows no dialog.
						if (groupId != 0)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.reposttitle);
							LinearLayout layout = new LinearLayout(getActivity());
							layout.setOrientation(LinearLayout.VERTICAL);
							layout.setGravity(Gravity.CENTER_HORIZONTAL);
							final EditText input = new EditText(getActivity());
							layout.setPadding(20, 20, 20, 5);
							input.setHint(R.string.composemessage);
							layout.addView(input);
							builder.setView(layout);

							builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									String text = input.getText().toString();
									// localOnly is true here, so a successful group repost does
									// not change the card's counters.
									new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, repostPostId, repostOwnerId, repostPosition, text, true, groupId);
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});

							builder.show();
						}
					}
				}
				break;
			case addPostRequestCode:
				// Skipped while a fetch is already running.
				if (resultCode == Activity.RESULT_OK && !loading)
				{
					loadNews(null, null);
				}
				break;
		}
	}

	/**
	 * Static, so it outlives any single fragment instance; tasks scheduled with the same zero
	 * delay run on its one thread in the order they were submitted.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Returns true and shows the empty view only when an adapter exists with zero items, also
	 * stopping the refresh spinner in that case; a null adapter counts as not empty and hides the
	 * view.
	 */
	boolean updateEmptyState()
	{
		boolean empty = false;
		if (adapter != null && adapter.getCount() == 0)
		{
			swipeRefresh.setRefreshing(false);
			noDataView.showEmpty();
			empty = true;
		}
		else
		{
			noDataView.hide();
		}
		return empty;
	}

	/**
	 * Ignored while loading, so a swipe during a fetch does not start a second one; the spinner is
	 * then stopped by the running load's handler.
	 */
	public void refresh()
	{
		if (!loading)
			loadNews(null, null);
	}

	/**
	 * Builds a new adapter over the cached list for the current mode and reloads paging state from
	 * preferences. In mode 0 an empty list or a null lastfmToken triggers a database read and a
	 * token read from newsFrom plus the user id, defaulting to an empty string. Other modes only
	 * refill a null lastfmSecret from otherNewsFrom; their items come from audioResult as it
	 * stands.
	 */
	public void restoreAdapter()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (AccountCache.newsMode == 0)
		{
			if (AccountCache.friendsListing.a.size() == 0 || AccountCache.lastfmToken == null)
			{
				AccountCache.friendsListing = readNewsFromDb();
				AccountCache.lastfmToken = prefs.getString("newsFrom" + String.valueOf(AccountCache.userId), "");
			}
			newsOffset = prefs.getInt("newsOffset" + String.valueOf(AccountCache.userId), 0);
			adapter = new ProfileCardAdapter(getActivity(), AccountCache.friendsListing.a, false, false, this);
		}
		else
		{
			if (AccountCache.lastfmSecret == null)
			{
				AccountCache.lastfmSecret = prefs.getString("otherNewsFrom" + String.valueOf(AccountCache.userId), "");
			}
			newsOffset = prefs.getInt("otherNewsOffset" + String.valueOf(AccountCache.userId), 0);
			adapter = new ProfileCardAdapter(getActivity(), AccountCache.audioResult.a, false, false, this);
		}
	}

	/**
	 * Appends the page's items to the per-user table on the scheduler thread without deleting any
	 * rows. When rows come back in insertion order, readNewsFromDb's reversal puts these first:
	 * stored rows p29..p0 followed by the reversed newPosts z, y, x read back as x, y, z, p0..p29.
	 */
	public void saveNewsToDb(final af page)
	{
		Runnable saveTask = new Runnable()
		{
			@Override
			public void run()
			{
				ContentValues values = new ContentValues();
				// One table per user, e.g. news12345 for user 12345; the same name is used by
				// saveNewsCache and readNewsFromDb.
				String table = "news" + String.valueOf(AccountCache.userId);
				NewsFeedDbHelper dbHelper = new NewsFeedDbHelper(context, table);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				dbHelper.createTable(db);
				if (page != null)
				{
					for (int i = 0; i < page.a.size(); i++)
					{
						ad item = page.a.get(i);
						// F goes into unparsed, which readNewsFromDb parses back as JSON; the
						// other columns keep the display fields filled in from the companion
						// lists, with L stored as 1 or 0 in online.
						values.put("unparsed", item.F);
						values.put("first_name", item.l_3);
						values.put("last_name", item.m);
						values.put("photo", item.n);
						if (item.L)
							values.put("online", Integer.valueOf(1));
						else
							values.put("online", Integer.valueOf(0));
						values.put("copy_owner_name", item.o);
						values.put("group_name", item.p);
						values.put("copy_date", Long.valueOf(item.r));
						values.put("copy_photo", item.q);
						values.put("signer_name", item.j);
						db.insert(table, null, values);
					}
				}
				dbHelper.close();
			}
		};
		// The static scheduler runs such writes one at a time and is shared by every instance
		// of this fragment.
		scheduler.schedule(saveTask, 0L, TimeUnit.SECONDS);
	}

	/**
	 * Writes the mode-0 paging state to preferences synchronously with commit, then replaces the
	 * database table with at most the first 30 items of friendsListing on the scheduler thread.
	 */
	public void saveNewsCache()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("newsOffset" + String.valueOf(AccountCache.userId), newsOffset);
		editor.putString("newsFrom" + String.valueOf(AccountCache.userId), AccountCache.lastfmToken);
		editor.commit();
		// A null friendsListing yields null items, and the task then leaves the table unchanged.
		final ArrayList<ad> items = AccountCache.friendsListing == null ? null : new ArrayList<ad>(AccountCache.friendsListing.a.subList(0, Math.min(30, AccountCache.friendsListing.a.size())));
		Runnable saveTask = new Runnable()
		{
			@Override
			public void run()
			{
				// The items are copied when the task is scheduled, so changes made to the feed in
				// between do not reach this write.
				ContentValues values = new ContentValues();
				String table = "news" + String.valueOf(AccountCache.userId);
				NewsFeedDbHelper dbHelper = new NewsFeedDbHelper(context, table);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				dbHelper.createTable(db);
				if (items != null)
				{
					// Clears the table first, so afterwards it holds only this snapshot.
					db.delete(table, null, null);
					// Store at most the first 30 items, newest last
					int i = 30;
					if (30 > items.size())
						i = items.size();
					// i becomes the index of the last item kept: 30 or more items give 29, 3 items
					// give 2 so rows go in as items 2, 1, 0, and an empty list gives -1 so the
					// loop is skipped.
					i--;
					while (i != -1)
					{
						values.put("unparsed", items.get(i).F);
						values.put("first_name", items.get(i).l_3);
						values.put("last_name", items.get(i).m);
						values.put("photo", items.get(i).n);
						if (items.get(i).L)
							values.put("online", Integer.valueOf(1));
						else
							values.put("online", Integer.valueOf(0));
						values.put("copy_owner_name", items.get(i).o);
						values.put("group_name", items.get(i).p);
						values.put("copy_date", Long.valueOf(items.get(i).r));
						values.put("copy_photo", items.get(i).q);
						values.put("signer_name", items.get(i).j);
						db.insert(table, null, values);
						i--;
					}
				}
				dbHelper.close();
			}
		};
		scheduler.schedule(saveTask, 0L, TimeUnit.SECONDS);
	}

	/**
	 * Reads every row of the per-user table, rebuilds each item with ad.a from the JSON in
	 * unparsed and copies the stored display fields back, then reverses the order the rows were
	 * returned in. Errors on the query or cursor are logged and whatever was read so far is
	 * returned; an empty table gives an empty page.
	 */
	public af readNewsFromDb()
	{
		String table = "news" + String.valueOf(AccountCache.userId);
		af page = new af();
		NewsFeedDbHelper dbHelper = new NewsFeedDbHelper(context, table);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			// If the query throws, the outer catch logs it and the page returned stays empty.
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			dbHelper.createTable(db);
			if (cursor.moveToFirst())
			{
				// Column indexes are looked up once per query rather than once per row.
				int unparsedIndex = cursor.getColumnIndex("unparsed");
				int firstNameIndex = cursor.getColumnIndex("first_name");
				int lastNameIndex = cursor.getColumnIndex("last_name");
				int photoIndex = cursor.getColumnIndex("photo");
				int onlineIndex = cursor.getColumnIndex("online");
				int copyOwnerNameIndex = cursor.getColumnIndex("copy_owner_name");
				int groupNameIndex = cursor.getColumnIndex("group_name");
				int copyDateIndex = cursor.getColumnIndex("copy_date");
				int copyPhotoIndex = cursor.getColumnIndex("copy_photo");
				int signerNameIndex = cursor.getColumnIndex("signer_name");
				do
				{
					try
					{
						ad item = ad.a(new JSONObject(cursor.getString(unparsedIndex)), false);
						item.F = cursor.getString(unparsedIndex);
						item.l_3 = cursor.getString(firstNameIndex);
						item.m = cursor.getString(lastNameIndex);
						item.n = cursor.getString(photoIndex);
						item.o = cursor.getString(copyOwnerNameIndex);
						item.p = cursor.getString(groupNameIndex);
						item.r = cursor.getLong(copyDateIndex);
						item.q = cursor.getString(copyPhotoIndex);
						item.j = cursor.getString(signerNameIndex);
						if (cursor.getInt(onlineIndex) == 1)
							item.L = true;
						else
							item.L = false;
						page.a.add(item);
					}
					catch (Exception ex)
					{
						// Rows that fail to parse are skipped
					}
				}
				while (cursor.moveToNext());
				cursor.close();
			}
			else
			{
				cursor.close();
			}
		}
		catch (Exception ex)
		{
			Utils.logError("read newsfeed: " + ex.getMessage());
		}
		dbHelper.close();
		// Undoes the reversed insertion order used by saveNewsCache, so the first row read back is
		// the first item of the saved list.
		Collections.reverse(page.a);
		return page;
	}

	/**
	 * Set by the loadNews worker when the api raises aa with a non-null d; the handler passes it
	 * to showCaptchaDialog on message 1.
	 */
	aa captchaError;
	/**
	 * Shows the image at c.c and retries loadNews with c.d and the typed text as the captcha pair;
	 * cancel does nothing, and a null argument shows no dialog at all.
	 */
	public void showCaptchaDialog(final aa c)
	{
		if (c != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View captcha = View.inflate(getActivity(), R.layout.captcha, null);
			final EditText input = (EditText) captcha.findViewById(R.id.textView);
			ImageView image = (ImageView) captcha.findViewById(R.id.imageView);
			imageLoader.displayImage(c.c, image);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (input.getText() != null)
						loadNews(c.d, input.getText().toString());
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});
			builder.setView(captcha);
			builder.show();
		}
	}

	/**
	 * Passed to TabScrollHelper.attachListView in onCreateView. At rest it records the scroll
	 * origin, starts the next page near the end and saves the position for the current mode; while
	 * scrolling it shows or hides the up button by comparing against that origin.
	 */
	ScrollCallback scrollCallback = new ScrollCallback()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int mode)
		{
			final int topPos = listView.getFirstVisiblePosition();

			if (adapter != null)
				adapter.animate = true;
			// Cleared on every state change and set again only when the list comes to rest.
			scrollIdle = false;
			switch (mode)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					scrollIdle = true;
					savedFirstPosition = topPos;

					if (adapter != null)
						adapter.animate = false;

					scrollStartPosition = topPos;
					try
					{
						// getChildAt(0) is null when no rows are laid out; the exception is
						// ignored and the previous scrollStartTop is kept.
						scrollStartTop = listView.getChildAt(0).getTop();
					}
					catch (Exception ex)
					{
					}
					// Starts the next page when one of the last three rows is visible: with 31
					// rows counting the footer, a last visible position of 28 or more triggers it.
					if (listView.getLastVisiblePosition() >= listView.getCount() - 3)
					{
						if (Build.VERSION.SDK_INT < 11)
						{
							if (!loading)
								(new OlderNewsTask()).execute();
						}
						else
						{
							if (!loading)
								runTask(new OlderNewsTask());
						}
					}
					try
					{
						// Mode 0 saves into photoOffset and pendingRequests, other modes into
						// audioOffset and videoOffset; setNewsMode feeds these back to
						// setSelectionFromTop.
						if(AccountCache.newsMode == 0)
						{
							AccountCache.photoOffset = topPos;
							AccountCache.pendingRequests = listView.getChildAt(0).getTop();
						}
						else
						{
							AccountCache.audioOffset = topPos;
							AccountCache.videoOffset = listView.getChildAt(0).getTop();
						}
					}
					catch (Exception ex)
					{
						Utils.logError("Newsfeed: can't get child at 0");
					}

					break;
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			try
			{
				firstVisiblePosition = listView.getFirstVisiblePosition();
				firstChildTop = listView.getChildAt(0).getTop();
				int headerHeight = firstChildTop - listView.getPaddingTop();
			}
			catch (Exception ex)
			{
			}
			// Shows the up button while the user scrolls back toward the top: at or above the rest
			// position, a first row whose top lies below the recorded top means upward movement,
			// e.g. rest at row 10 with top -40, now row 10 with top -5. It is hidden at row 0,
			// when the same row has moved up, and whenever the list is past the rest position.
			if (firstVisibleItem <= scrollStartPosition)
			{
				if ((!scrollIdle && firstChildTop > scrollStartTop) || firstVisibleItem == 0)
				{
					if (firstVisibleItem != 0)
						setUpButtonVisible(true);
					else
						setUpButtonVisible(false);
				}
				else if (firstVisibleItem == scrollStartPosition && firstChildTop < scrollStartTop)
				{
					setUpButtonVisible(false);
				}
			}
			else
			{
				setUpButtonVisible(false);
			}

		}
	};
	
	boolean scrollIdle = false;
	boolean upButtonAnimating = false;
	
	/**
	 * Ignored while a show or hide animation runs. The show animation sets VISIBLE as it starts
	 * and the hide animation sets GONE as it starts, so the visibility checks here decide which
	 * animation may run.
	 */
	void setUpButtonVisible(boolean visible)
	{
		if(!upButtonAnimating)
		{
			if(visible)
			{
				if (upButton.getVisibility() == View.GONE)
				{
					upButton.setVisibility(View.VISIBLE);
					upButton.startAnimation(showUpButtonAnim);
				}
			}
			else
			{
				if (upButton.getVisibility() == View.VISIBLE)
				{
					upButton.startAnimation(hideUpButtonAnim);
				}
			}
		}

	}
			
	FloatingActionButton newPostButton;
	boolean fabAnimating = false;
	boolean showFab = false;
	
	/**
	 * Does nothing unless showFab, set in onCreateView for phones and portrait tablets, is true,
	 * and nothing while a FAB animation runs. Visibility itself is changed by the animation
	 * listeners: VISIBLE when the show starts, GONE when the hide ends.
	 */
	void setFabVisible(boolean visible)
	{
		if(showFab && !fabAnimating)
		{
			if(visible)
			{
				if(newPostButton.getVisibility() == View.GONE)
				newPostButton.startAnimation(showFabAnim);
			}
			else
			{
				if(newPostButton.getVisibility() == View.VISIBLE)
				{
					newPostButton.startAnimation(hideFabAnim);
				}
			}
		}
	}
	
	Animation showFabAnim;
	Animation hideFabAnim;
	Animation showUpButtonAnim;
	Animation hideUpButtonAnim;
	
	/** Copies a fetched page into the list an adapter shows; run on the UI thread, so the list never changes under a layout. */
	static Runnable copy(final af target, final af page)
	{
		return new Runnable()
		{
			public void run()
			{
				target.a(page);
			}
		};
	}

	/**
	 * Fetches the first page for the current mode on a new thread and hands the result to a
	 * Handler. The worker posts a copy of each page before sending message 0, and since both go
	 * onto the same queue in order, the cached lists are filled before the handler processes them.
	 * Message 1 shows the captcha dialog; message 2, sent on other failures, only runs the common
	 * reset at the top of handleMessage. The captcha arguments are null except when retrying from
	 * showCaptchaDialog.
	 */
	private void loadNews(final String captcha_sid, final String captcha_key)
	{
		// Set on the calling thread before the worker starts, so checks of loading made right
		// after this call already see it.
		loading = true;
		swipeRefresh.setRefreshing(true);
		newPostsLayout.setVisibility(View.GONE);
		noDataView.hide();

		// Created without a Looper argument, so it binds to the calling thread's looper; the
		// callers in this class run on the UI thread, where the view updates below must happen.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// Reset for every message, failures included, so the spinner stops and paging
					// can resume.
					loading = false;
					swipeRefresh.setRefreshing(false);

					snackBar.showFor(0, null);
					switch (msg.what)
					{
						case 0:
							if(AccountCache.newsMode == modeAll)
							{
								updateVideoHeader();
								
								// friendsListing already holds the copied page, so its d becomes
								// the cursor OlderNewsTask sends for mode all.
								AccountCache.lastfmToken = AccountCache.friendsListing.d;
								AccountCache.photosLoaded = true;

								// Same fill-in of display fields from the b and c lists as in
								// NewPostsTask.
								for (int i = 0; i < AccountCache.friendsListing.a.size(); i++)
								{

									// Check is it a group
									if (AccountCache.friendsListing.a.get(i).b < 0)
									{
										AccountCache.friendsListing.a.get(i).O = true;
									}
									for (int j = 0; j < AccountCache.friendsListing.b.size(); j++)
									{

										if (!AccountCache.friendsListing.a.get(i).O && AccountCache.friendsListing.a.get(i).b == AccountCache.friendsListing.b.get(j).a)
										{
											AccountCache.friendsListing.a.get(i).l_3 = AccountCache.friendsListing.b.get(j).c;
											AccountCache.friendsListing.a.get(i).m = AccountCache.friendsListing.b.get(j).d;
											AccountCache.friendsListing.a.get(i).n = AccountCache.friendsListing.b.get(j).j;
											AccountCache.friendsListing.a.get(i).L = AccountCache.friendsListing.b.get(j).g;
										}
										if (AccountCache.friendsListing.a.get(i).i == AccountCache.friendsListing.b.get(j).a)
											AccountCache.friendsListing.a.get(i).j = AccountCache.friendsListing.b.get(j).c + " " + AccountCache.friendsListing.b.get(j).d;
										if (AccountCache.friendsListing.a.get(i).f > 0 && AccountCache.friendsListing.a.get(i).f == AccountCache.friendsListing.b.get(j).a)
										{
											AccountCache.friendsListing.a.get(i).o = AccountCache.friendsListing.b.get(j).c + " " + AccountCache.friendsListing.b.get(j).d;
											AccountCache.friendsListing.a.get(i).q = AccountCache.friendsListing.b.get(j).j;
										}
									}
									for (int j = 0; j < AccountCache.friendsListing.c.size(); j++)
									{
										if (AccountCache.friendsListing.a.get(i).O && AccountCache.friendsListing.a.get(i).b == AccountCache.friendsListing.c.get(j).a * (-1))
										{
											AccountCache.friendsListing.a.get(i).l_3 = AccountCache.friendsListing.c.get(j).b;
											AccountCache.friendsListing.a.get(i).n = AccountCache.friendsListing.c.get(j).c;
										}
										if (AccountCache.friendsListing.a.get(i).f < 0 && AccountCache.friendsListing.a.get(i).f == AccountCache.friendsListing.c.get(j).a * (-1))
										{
											AccountCache.friendsListing.a.get(i).p = AccountCache.friendsListing.c.get(j).b;
											AccountCache.friendsListing.a.get(i).q = AccountCache.friendsListing.c.get(j).c;
										}
									}
								}

								// setNewsMode drops the adapter before a reload, so a null one
								// here gets rebuilt and the list faded in; otherwise the existing
								// adapter, which wraps the same list, is refreshed.
								if (adapter == null)
								{
									adapter = new ProfileCardAdapter(getActivity(), AccountCache.friendsListing.a, false, false, instance);
									listView.setAdapter(adapter);

									listView.setVisibility(View.VISIBLE);
									Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
									listView.startAnimation(a);
								}
								else
								{
									adapter.refresh();
								}
								
								// Persists the cursor, the offset and the first 30 items for the
								// next start.
								saveNewsCache();
							}
							else
							{
								// Any mode other than all removes the video header.
								if (videoHeader != null)
								{
									listView.removeHeaderView(videoHeader);
									videoHeader = null;
								}

								// The shared cursor for every other mode and for lists comes from
								// the copied page's d.
								AccountCache.lastfmSecret = AccountCache.audioResult.d;
								AccountCache.audioLoaded = true;

								for (int i = 0; i < AccountCache.audioResult.a.size(); i++)
								{

									// Check is it a group
									if (AccountCache.audioResult.a.get(i).b < 0)
									{
										AccountCache.audioResult.a.get(i).O = true;
									}
									for (int j = 0; j < AccountCache.audioResult.b.size(); j++)
									{

										if (!AccountCache.audioResult.a.get(i).O && AccountCache.audioResult.a.get(i).b == AccountCache.audioResult.b.get(j).a)
										{
											AccountCache.audioResult.a.get(i).l_3 = AccountCache.audioResult.b.get(j).c;
											AccountCache.audioResult.a.get(i).m = AccountCache.audioResult.b.get(j).d;
											AccountCache.audioResult.a.get(i).n = AccountCache.audioResult.b.get(j).j;
											AccountCache.audioResult.a.get(i).L = AccountCache.audioResult.b.get(j).g;
										}
										if (AccountCache.audioResult.a.get(i).i == AccountCache.audioResult.b.get(j).a)
											AccountCache.audioResult.a.get(i).j = AccountCache.audioResult.b.get(j).c + " " + AccountCache.audioResult.b.get(j).d;
										if (AccountCache.audioResult.a.get(i).f > 0 && AccountCache.audioResult.a.get(i).f == AccountCache.audioResult.b.get(j).a)
										{
											AccountCache.audioResult.a.get(i).o = AccountCache.audioResult.b.get(j).c + " " + AccountCache.audioResult.b.get(j).d;
											AccountCache.audioResult.a.get(i).q = AccountCache.audioResult.b.get(j).j;
										}
									}
									for (int j = 0; j < AccountCache.audioResult.c.size(); j++)
									{
										if (AccountCache.audioResult.a.get(i).O && AccountCache.audioResult.a.get(i).b == AccountCache.audioResult.c.get(j).a * (-1))
										{
											AccountCache.audioResult.a.get(i).l_3 = AccountCache.audioResult.c.get(j).b;
											AccountCache.audioResult.a.get(i).n = AccountCache.audioResult.c.get(j).c;
										}
										if (AccountCache.audioResult.a.get(i).f < 0 && AccountCache.audioResult.a.get(i).f == AccountCache.audioResult.c.get(j).a * (-1))
										{
											AccountCache.audioResult.a.get(i).p = AccountCache.audioResult.c.get(j).b;
											AccountCache.audioResult.a.get(i).q = AccountCache.audioResult.c.get(j).c;
										}
									}
								}

								if (adapter == null)
								{
									adapter = new ProfileCardAdapter(getActivity(), AccountCache.audioResult.a, false, false, instance);
									listView.setAdapter(adapter);

									// Fades in only if setNewsMode hid the list before the reload.
									if (listView.getVisibility() == View.GONE)
									{
										listView.setVisibility(View.VISIBLE);
										Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
										listView.startAnimation(a);
									}
								}
								else
								{
									adapter.refresh();
								}
				
								SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor ed = p.edit();
								
								// Saved under otherNewsFrom plus the user id, the key
								// restoreAdapter reads when lastfmSecret is null.
								ed.putString("otherNewsFrom"+String.valueOf(AccountCache.userId), AccountCache.lastfmSecret);
								ed.commit();
							}
							
							updateEmptyState();

							break;
						case 1:
							showCaptchaDialog(captchaError);
							break;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};

		// A plain thread rather than an AsyncTask; its outcome reaches the UI only through the
		// handler's queue.
		new Thread(new Runnable()
		{
			boolean success = true;
			boolean showCaptcha = false;

			public void run()
			{
				loading = true;
				try
				{
					if(AccountCache.newsMode < 8)
					{
						if (AccountCache.newsMode == modeAll)
						{
							// Mode all fetches with api.b, whose result carries two pages. a goes
							// to friendsListing. b goes to newsFeedResult, whose size decides whether
							// the video header is shown.
							ag newsPair = api.b(0L, 30L, 0L, null, 0, captcha_key, captcha_sid, null, null);

							af page = newsPair.a;
							af wall = newsPair.b;

							// Fills l_3 for the items of the second page: a b entry's c and d
							// joined by a space when O is false and b matches its a, or a c
							// entry's b when O is true and b is the negative of its a. O is only
							// read in this loop, so it keeps whatever value the page arrived with.
							for (int i = 0; i < wall.a.size(); i++)
							{
								ad commentFeedItem = wall.a.get(i);
								for (int j = 0; j < wall.b.size(); j++)
								{
									if (!commentFeedItem.O && commentFeedItem.b == wall.b.get(j).a)
									{
										commentFeedItem.l_3 = wall.b.get(j).c + " " + wall.b.get(j).d;
									}
								}
								for (int j = 0; j < wall.c.size(); j++)
								{
									if (commentFeedItem.O && commentFeedItem.b == (-1) * wall.c.get(j).a)
									{
										commentFeedItem.l_3 = wall.c.get(j).b;
									}
								}
							}

							// newsFeedResult is copied first and friendsListing second, both
							// queued ahead of message 0.
							handler.post(copy(AccountCache.newsFeedResult, wall));
							handler.post(copy(AccountCache.friendsListing, page));
						}
						else
						{
							if (AccountCache.newsMode == modeRecommended)
							{
								// Same call shape as in OlderNewsTask but with no cursor, offset 0
								// and the captcha pair passed through.
								af page = api.a(0L, 30L, 0L, null, 0, captcha_key, captcha_sid);
								handler.post(copy(AccountCache.audioResult, page));
							}
							else if (AccountCache.newsMode == modeFriendPhotos)
							{
								af page = api.a(0L, 30L, 0L, null, 0, captcha_key, captcha_sid, "friends", "photo,photo_tags,wall_photo");
								handler.post(copy(AccountCache.audioResult, page));
							}
							else if (AccountCache.newsMode == modeGroupPhotos)
							{
								af page = api.a(0L, 30L, 0L, null, 0, captcha_key, captcha_sid, "groups", "photo,photo_tags,wall_photo");
								handler.post(copy(AccountCache.audioResult, page));
							}
							else if (AccountCache.newsMode == modeVideos)
							{
								af page = api.a(0L, 30L, 0L, null, 0, captcha_key, captcha_sid, null, "video");
								handler.post(copy(AccountCache.audioResult, page));
							}
							else
							{
								String sFilters = null;
								String sRecommended = null;
								if (AccountCache.newsMode == modeFriends)
									sRecommended = "friends";
								else if (AccountCache.newsMode == modeGroups)
									sRecommended = "groups,pages";
								else if (AccountCache.newsMode == modeFollowing)
									sRecommended = "following";

								af page = api.a(0L, 30L, 0L, null, 0, captcha_key, captcha_sid, sRecommended, sFilters);
								handler.post(copy(AccountCache.audioResult, page));
							}
						}
					}
					else
					{

						// If list is selected

						String sFilters = "list"+String.valueOf(AccountCache.newsLists.get(AccountCache.newsMode - 8).getId()) ;
						af page = api.a(0L, 30L, 0L, null, 0, captcha_key, captcha_sid, sFilters, null);
						handler.post(copy(AccountCache.audioResult, page));

					}
				}
				catch (NullPointerException ex)
				{
					// A null met anywhere in the fetch, such as a missing page list, is treated as
					// a plain failure and leads to message 2.
					success = false;
					Utils.logError("Can't load news. " + ex.getMessage());
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					success = false;
				}

				catch (JSONException ex)
				{
					ex.printStackTrace();
					success = false;
				}
				catch (aa ex)
				{
					ex.printStackTrace();
					// An aa without d is treated as a failure. With d set, the exception is kept in
					// captchaError for the handler to show.
					success = false;
					if (ex.d != null)
					{
						showCaptcha = true;
						captchaError = ex;
						success = false;
					}
				}
				// Exactly one message is sent: 0 on success, 1 when a captcha is needed, 2 for any
				// other caught failure.
				if (success)
				{
					handler.sendEmptyMessage(0);
				}
				if (showCaptcha)
				{
					handler.sendEmptyMessage(1);
				}
				if (!success && !showCaptcha)
				{
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	/**
	 * instance is set here so the loadNews handler can pass the fragment to new adapters;
	 * sessionValid takes the result of AppConfig.isTablet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActivity().invalidateOptionsMenu();
		sessionValid = AppConfig.isTablet(getActivity());
		instance = this;
	}


	/**
	 * Inflates the feed menu, hides the add-post item under the adaptive layout, wires the search
	 * view to open the search screen and syncs the videos checkbox with
	 * AppPreferences.showVideosBlockNews.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.vk_newsfeed, menu);
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem addPostMenuItem = menu.findItem(R.id.vkNewsfeedAddPostMenu);

		videosMenuItem = menu.findItem(R.id.videos_checkbox);

		if (Lounge.adaptiveLayout)
		{
			addPostMenuItem.setVisible(false);
		}

		// Any exception in this block is logged and leaves the search view without its listener;
		// the rest of the menu setup still runs.
		try
		{
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(((AwesomeActivity) getActivity()).getComponentName()));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					// A submitted query opens MainFragmentActivity with fragment 10, the query
					// text and tabCode 5; returning true marks the submit as handled.
					Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
					intent.putExtra("fragment", 10);
					intent.putExtra("query", query);
					intent.putExtra("tabCode", 5);
					getActivity().startActivity(intent);

					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					return false;
				}
			});
		}

		catch (Exception ex)
		{
			Utils.logError("Error: " + ex.getMessage());
		}

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

		videosMenuItem.setChecked(AppPreferences.showVideosBlockNews);

	}
	MenuItem videosMenuItem;

	/**
	 * Inflates the layout, wires the snack bar, up button, FAB, new-posts banner and spinner,
	 * builds the show and hide animations, and attaches an adapter restored from the cache when
	 * none exists. context is assigned first because most of the setup that follows reads it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.news_fragment_material, null);

		context = getActivity();

		snackBar = (SnackBar) v.findViewById(R.id.snack_bar);

		noDataView = (NoDataView) v.findViewById(R.id.no_data_view);

		footerView = getActivity().getLayoutInflater().inflate(R.layout.vkprofilefooter, null);

		listView = (ListView) v.findViewById(R.id.vkNewsfeedListView);
		topToDownAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_down);
		
		upButton = (ImageButton) v.findViewById(R.id.upButton);

		final AwesomeActivity activity = (AwesomeActivity) getActivity();
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresh();
			}
		});
		swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
		// The refresh spinner's end offset is one and a half action-bar heights, truncated to an
		// int: 112 pixels gives 168.
		swipeRefresh.setProgressViewOffset(false, 0, (int)(activity.getResources().getDimensionPixelSize(R.dimen.actionbar_size)*1.5));

		newPostButton = (FloatingActionButton)v.findViewById(R.id.newPostButton);
		
		if(newPostButton != null)
			newPostButton.setColor(0xFFFFFFFF);

		activity.setBusy(true);

		int topPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		
		int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		
		final TabScrollHelper helperComments = new TabScrollHelper(null, topPadding);

		View container2 = activity.getContainer();

		// The helper receives scrollCallback, so the scroll handling held in that field reaches
		// the list through it.
		helperComments.attachListView(listView, swipeRefresh, true, topPadding, 0, scrollCallback, newPostButton);
		helperComments.addHeader(container2, false, null);
		snackBar.setAwesomer(helperComments);
		snackBar.setFloatingActionButton(newPostButton);


		
		// The snack bar's show action merges newPosts into friendsListing the same way as
		// showNewPostsButton below, then also hides the snack bar. The a entries were reversed by
		// NewPostsTask, so inserting each at index 0 restores their fetched order; the b and c
		// entries are walked backwards for the same result.
		snackBar.setMessage(getString(R.string.new_posts_available), getString(R.string.show), new OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				if (newPosts.a.size() > 0)
				{
					for (int i = 0; i < newPosts.a.size(); i++)
					{
						AccountCache.friendsListing.a.add(0, newPosts.a.get(i));
					}
				}
				if (newPosts.b.size() > 0)
				{
					for (int i = newPosts.b.size() - 1; i != -1; i--)
					{
						AccountCache.friendsListing.b.add(0, newPosts.b.get(i));
					}
				}
				if (newPosts.c.size() > 0)
				{
					for (int i = newPosts.c.size() - 1; i != -1; i--)
					{
						AccountCache.friendsListing.c.add(0, newPosts.c.get(i));
					}
				}

				adapter.refresh();

				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				newPostsLayout.startAnimation(a);
				newPostsLayout.setVisibility(View.GONE);

				listView.setSelection(0);
				Animation a2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
				listView.startAnimation(a2);
				// The new items are appended to the table; the reversal in readNewsFromDb brings
				// them back first on the next start.
				saveNewsToDb(newPosts);
				snackBar.show(null);

			}
		});

		upButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Jumps to the top and returns the helper's header to state 0.
				listView.setSelection(0);
				helperComments.animateToState(0);
			}
		});

		boolean scaleIn = false;
		boolean isTablet = Utils.isTablet();
		// The FAB is enabled on phones and on tablets in portrait.
		scaleIn = (isTablet && Utils.isPortrait()) || !isTablet;
		showFab = scaleIn;


		hideFabAnim = AnimationUtils.loadAnimation(context, R.anim.move_down_200);
		hideFabAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				fabAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				newPostButton.setVisibility(View.GONE);
				fabAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});


		showUpButtonAnim = AnimationUtils.loadAnimation(context, R.anim.move_down_200_b);
		showUpButtonAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// Setting VISIBLE at the start lets the slide-in be seen, and the flag blocks
				// further toggles until it ends.
				upButton.setVisibility(View.VISIBLE);
				upButtonAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				upButtonAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		showFabAnim = AnimationUtils.loadAnimation(context, R.anim.move_up_200);
		showFabAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				newPostButton.setVisibility(View.VISIBLE);
				fabAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				fabAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
		
		
		hideUpButtonAnim = AnimationUtils.loadAnimation(context, R.anim.move_up_200_b);
		hideUpButtonAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// GONE is set as the hide starts, so the next visibility check in
				// setUpButtonVisible already sees the button hidden.
				upButton.setVisibility(View.GONE);
				upButtonAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				upButtonAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
		
		
		showNewPostsButton = (Button) v.findViewById(R.id.vkNewsFragmentNewButton);
		newPostsLayout = (ViewGroup) v.findViewById(R.id.new_layout);

		ImageButton close = (ImageButton) v.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View p1)
			{
				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				newPostsLayout.startAnimation(a);
				newPostsLayout.setVisibility(View.GONE);
			}
		});
		
		helperComments.addHeader(newPostsLayout, false, null);

		// Under the adaptive layout the list gets side padding and a top padding of one action
		// bar, and the new-posts banner is placed below the action bar, centred horizontally.
		if (Lounge.adaptiveLayout)
		{

			topBar = v.findViewById(R.id.top_bar);
			TypedValue tv = new TypedValue();
			int actionBarSize = 0;
			if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			boolean isTable = Utils.isTablet();
			fullWidth = !isTable || (isTable && Utils.isPortrait());

			if(topBar!=null)
				topBar.setBackgroundColor(Lounge.themeManager.baseColor);

			FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			int multiplier = getResources().getInteger(R.integer.side_card_padding_multiplier);
			// Integer division happens first: an action bar of 168 pixels with a multiplier of 2
			// gives 56 * 2 = 112, and 170 pixels gives the same.
			int padding = (actionBarSize / 3) * multiplier;

			f.setMargins(padding, 0, padding, 0);


			listView.setPadding(padding, actionBarHeight, padding, 0);
			listView.setClipToPadding(false);

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.dpToPx(48.0f));
			rp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.actionbar_size_plus_padding), 0, 0);

			rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			newPostsLayout.setLayoutParams(rp);

		}

		// The footer holds the paging spinner and is added as not selectable; footerProgress is
		// looked up from it further down.
		listView.addFooterView(footerView, null, false);
		
		updateVideoHeader();

		if(newPostButton != null)
		{
			newPostButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					openAddPost();
				}
			});
			newPostButton.setColor(Lounge.themeManager.overlayColor);
		}
		
		footerProgress = (ProgressBar) footerView.findViewById(R.id.vkProfileFooterProgressBar);

		// Same merge as the snack bar action, except that the snack bar is not hidden.
		showNewPostsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				if (newPosts.a.size() > 0)
				{
					for (int i = 0; i < newPosts.a.size(); i++)
					{
						AccountCache.friendsListing.a.add(0, newPosts.a.get(i));
					}
				}
				if (newPosts.b.size() > 0)
				{
					for (int i = newPosts.b.size() - 1; i != -1; i--)
					{
						AccountCache.friendsListing.b.add(0, newPosts.b.get(i));
					}
				}
				if (newPosts.c.size() > 0)
				{
					for (int i = newPosts.c.size() - 1; i != -1; i--)
					{
						AccountCache.friendsListing.c.add(0, newPosts.c.get(i));
					}
				}

				adapter.refresh();

				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				newPostsLayout.startAnimation(a);
				newPostsLayout.setVisibility(View.GONE);

				listView.setSelection(0);
				Animation a2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
				listView.startAnimation(a2);
				saveNewsToDb(newPosts);
			}
		});

		Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-LIGHT.TTF");
		setHasOptionsMenu(true);
		
		// Builds the adapter from the cache only when none exists yet.
		if (adapter == null)
		{
			restoreAdapter();
			listView.setAdapter(adapter);
		}

		layoutMeasured = false;

		// Notifies the adapter once, the first time the list has a non-zero width; the listener
		// stays registered but does nothing after that.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (!layoutMeasured && listView.getWidth() > 0)
				{
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					layoutMeasured = true;
				}
			}
		});

		setupSpinner();
		
		// Darkens the background by multiplying it with 0xFF303030.
		if(Lounge.darkThemeEnabled)
			v.getBackground().setColorFilter(0xFF303030, PorterDuff.Mode.MULTIPLY);

		return v;
	}
	/**
	 * Fills the action bar spinner with the eight built-in titles followed by the titles of
	 * AccountCache.newsLists, so each position equals its mode number; with three lists there are
	 * 11 entries and position 10 is list index 2.
	 */
	public void setupSpinner()
	{
		AwesomeActivity a = (AwesomeActivity) getActivity();
		Spinner spinnerLayout = a.getSpinner();

		spinnerLayout.setVisibility(View.VISIBLE);
		a.getSupportActionBar().setDisplayShowTitleEnabled(false);

		String[] spinnerTitle = new String[AccountCache.newsLists.size() + 8];
		spinnerTitle[0] = getString(R.string.all_news);
		spinnerTitle[1] = getString(R.string.recommended);
		spinnerTitle[2] = getString(R.string.friends);
		spinnerTitle[3] = getString(R.string.groups);
		spinnerTitle[4] = getString(R.string.following);
		spinnerTitle[5] = getString(R.string.photos_of_friends);
		spinnerTitle[6] = getString(R.string.photos_of_groups);
		spinnerTitle[7] = getString(R.string.videos);

		for (int i = 0; i < AccountCache.newsLists.size(); i++)
		{
			spinnerTitle[i + 8] = AccountCache.newsLists.get(i).getTitle();
		}
		

		TypefaceSpinnerAdapter sa = new TypefaceSpinnerAdapter(getActivity(), spinnerTitle, getActivity().getResources().getString(R.string.messages));

		spinnerLayout.setAdapter(sa);
		// The listener is removed while the adapter and selection are set and attached again
		// afterwards.
		spinnerLayout.setOnItemSelectedListener(null);

		// Fall back to all news when the saved list no longer exists
		if (AccountCache.newsMode >= 8 && AccountCache.newsMode - 8 >= AccountCache.newsLists.size())
			AccountCache.newsMode = 0;
			
		try
		{
			// If setSelection throws, position 0 is selected instead.
			spinnerLayout.setSelection(AccountCache.newsMode);
		}
		catch (Exception ex)
		{
			spinnerLayout.setSelection(0);
		}

		spinnerLayout.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3)
			{
				// Every mode but all shares audioResult and the audioLoaded flag, so picking a
				// different position forces the next setNewsMode to reload.
				if (position != AccountCache.newsMode)
					AccountCache.audioLoaded = false;

				// Positions 7 and up skip the switch and go straight to setNewsMode, which covers
				// videos and every saved list.
				if (position < 7)
				{
					switch (position)
					{
						case modeAll:
							setNewsMode(modeAll);
							// Cleared again after switching to mode all, so the next switch to any
							// other mode reloads it.
							AccountCache.audioLoaded = false;
							break;
						case modeRecommended:
							setNewsMode(modeRecommended);
							break;
						case modeFriends:
							setNewsMode(modeFriends);
							break;
						case modeGroups:
							setNewsMode(modeGroups);
							break;
						case modeFollowing:
							setNewsMode(modeFollowing);
							break;
						case modeFriendPhotos:
							setNewsMode(modeFriendPhotos);
							break;
						case modeGroupPhotos:
							setNewsMode(modeGroupPhotos);
							break;
						case modeVideos:
							setNewsMode(modeVideos);
							break;
					}
				}
				else
				{
					setNewsMode(position);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Used both for the add-post screen and for the post screen opened on item click; a successful
	 * result from either reloads the feed.
	 */
	private static final int addPostRequestCode = 5000;

	NewsVideoHeader videoHeader;
	
	/**
	 * Adds the header once and refreshes its videos when the preference is on, newsFeedResult has
	 * items and the mode is all; removal is left to setNewsMode, the loadNews handler and the menu
	 * toggle.
	 */
	public void updateVideoHeader()
	{
		if(AppPreferences.showVideosBlockNews && AccountCache.newsFeedResult.a.size() > 0 && AccountCache.newsMode == modeAll)
		{
			if (videoHeader == null)
			{
				videoHeader = new NewsVideoHeader(context);
				listView.addHeaderView(videoHeader, null, false);
			}
			videoHeader.updateVideos();
		}
	}
	
	/**
	 * Opens the add-post screen for the user's own wall, in FloatingActivity on tablets and
	 * MainFragmentActivity otherwise, scaling up from the FAB's bounds.
	 */
	void openAddPost()
	{
		Intent intent = null;
		if(Utils.isTablet())
		{
			intent = new Intent(getActivity(), FloatingActivity.class);
		}
		else
		{
			intent = new Intent(getActivity(), MainFragmentActivity.class);
		}

		intent.putExtra("fragment", 3);
		intent.putExtra("owner_id", AccountCache.userId);
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(newPostButton, 0, 0, newPostButton.getWidth(), newPostButton.getHeight());
		// Started through the activity, so the result arrives at the activity's onActivityResult
		// with addPostRequestCode.
		getActivity().startActivityForResult(intent, addPostRequestCode, options.toBundle());
	}	
	
	/**
	 * Handles add post, blacklist (fragment 23), the videos checkbox and the catalog (fragment
	 * 52); any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.vkNewsfeedAddPostMenu:  
				openAddPost();
				break;
			case R.id.vkNewsfeedBlacklistMenu:
				Intent intent = null;
				if(Utils.isTablet())
				{
					intent = new Intent(getActivity(), FloatingActivity.class);
				}
				else
				{
					intent = new Intent(getActivity(), MainFragmentActivity.class);
				}
				intent.putExtra("fragment", 23);
				startActivity(intent);
				break;
			case R.id.videos_checkbox:
				{

					// The checkbox is flipped here by hand and saved under show_videos_block_news;
					// turning it off also removes the header at once.
					videosMenuItem.setChecked(!videosMenuItem.isChecked());

					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
					if (videosMenuItem.isChecked())
					{
						p.edit().putBoolean("show_videos_block_news", true).commit();
						AppPreferences.showVideosBlockNews = true;
						updateVideoHeader();
					}
					else
					{
						if(videoHeader!=null)
						{
							listView.removeHeaderView(videoHeader);
							videoHeader = null;
						}
						p.edit().putBoolean("show_videos_block_news", false).commit();
						AppPreferences.showVideosBlockNews = false;
					}
				}
				break;	
			case R.id.catalog:
				{
					Intent i = new Intent(getActivity(), MainFragmentActivity.class);
					i.putExtra("fragment", 52);
					startActivity(i);
				}
				break;
			default:
				// Unhandled items go to the superclass; every handled item falls through to return
				// true.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	
	/**
	 * Wires item clicks and long clicks, creates the api client from AccountCache.token, and on
	 * startup in mode 0 either loads the first page or, when items are cached and photosLoaded is
	 * set, checks for newer posts.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				ad ci = (ad) listView.getItemAtPosition(position);
				// Items whose a is photo or wall_photo do nothing on click; all others open the
				// post screen with fragment 4 and the item's fields as extras.
				if (ci != null && !ci.a.equals("photo") && !ci.a.equals("wall_photo"))
				{

					Intent intent = null;
					if(Utils.isTablet())
					{
						intent = new Intent(getActivity(), FloatingActivity.class);
					}
					else
					{
						intent = new Intent(getActivity(), MainFragmentActivity.class);
					}
					intent.putExtra("fragment", 4);
					intent.putExtra("owner_id", ci.b);
					intent.putExtra("post_id", ci.e_3);
					intent.putExtra("first_name", ci.l_3);
					intent.putExtra("last_name", ci.m);
					intent.putExtra("copy_owner_name", ci.o);
					intent.putExtra("group_name", ci.p);
					intent.putExtra("photo_medium_rec", ci.n);
					intent.putExtra("copy_owner_id", ci.f);
					intent.putExtra("unparsed", ci.F);
					intent.putExtra("copy_photo", ci.q);
					intent.putExtra("from_news", true);
					intent.putExtra("signer_name", ci.j);
					// A successful result from the post screen comes back through
					// addPostRequestCode and reloads the feed.
					startActivityForResult(intent, addPostRequestCode);
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> p1, View p2, int p3, long p4)
			{
				final ad item = (ad) listView.getItemAtPosition(p3);

				String[] actions = getResources().getStringArray(R.array.vk_news_longclick);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(actions, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case 0:
								// The only long-press action handled is the first one, which runs
								// WallMessagesTask with the item's b and reloads on success.
								new WallMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.b);
								break;
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});


		// The client is built only when a token exists.
		if (AccountCache.token != null)
			api = new a_2(AccountCache.token, AppConfig.appId);

		// Auto-refresh on startup applies only to mode all: an empty list gets a full load, a
		// cached one a NewPostsTask check.
		if (AppPreferences.autoRefreshOnStartup && AccountCache.newsMode == 0)
		{
			if(AccountCache.friendsListing.a.size() == 0)
			{
				loadNews(null, null);
			}
			else if(!loading)
			{
				if(AccountCache.photosLoaded)
					runTask(new NewPostsTask());		
			}
		}

		// A PauseOnScrollListener subclass carrying the same up-button logic as scrollCallback
		// plus FAB toggling; it also pauses image loading during touch scrolls and flings.
		new PauseOnScrollListener(imageLoader, true, true)
		{
			@Override
			public void onScroll(AbsListView p1, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				try
				{
					firstVisiblePosition = listView.getFirstVisiblePosition();
					firstChildTop = listView.getChildAt(0).getTop();
					int headerHeight = firstChildTop - listView.getPaddingTop();
				}
				catch (Exception ex)
				{
				}

				if (firstVisibleItem <= scrollStartPosition)
				{

					if ((!scrollIdle && firstChildTop > scrollStartTop) || firstVisibleItem == 0)
					{

						setFabVisible(true);
						
						if (firstVisibleItem != 0)
							setUpButtonVisible(true);
						else
							setUpButtonVisible(false);
						
					}
					else if ((firstVisibleItem == scrollStartPosition) && (firstChildTop < scrollStartTop))
					{
						setFabVisible(false);
						
						setUpButtonVisible(false);
					}
				}
				else
				{
					setFabVisible(false);
					
					setUpButtonVisible(false);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView p1, int mode)
			{
				final int topPos = listView.getFirstVisiblePosition();

				if (adapter != null)
					adapter.animate = true;
				scrollIdle = false;
				switch (mode)
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

						scrollIdle = true;
						savedFirstPosition = topPos;

						scrollStartPosition = topPos;
						try
						{
							scrollStartTop = listView.getChildAt(0).getTop();

						}
						catch (Exception ex)
						{

						}

						// Image loading resumes only once the list is at rest.
						imageLoader.resume();
						if (adapter != null)
							adapter.animate = false;

						if (listView.getLastVisiblePosition() >= listView.getCount() - 3)
						{
							if (Build.VERSION.SDK_INT < 11)
							{
								if (!loading)
									(new OlderNewsTask()).execute();
							}
							else
							{
								if (!loading)
									runTask(new OlderNewsTask());
							}
						}
						try
						{
							if(AccountCache.newsMode == 0)
							{
								AccountCache.photoOffset = topPos;
								AccountCache.pendingRequests = listView.getChildAt(0).getTop();
							}
							else
							{
								AccountCache.audioOffset = topPos;
								AccountCache.videoOffset = listView.getChildAt(0).getTop();
							}
						}
						catch (Exception ex)
						{
							Utils.logError("Newsfeed: can't get child at 0");
						}

						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						imageLoader.pause();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						imageLoader.pause();
						break;
				}
			}
		};
	}	
}
