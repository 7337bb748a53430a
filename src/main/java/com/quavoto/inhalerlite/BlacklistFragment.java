/*
 * Fetches users through the a_2 api off the UI thread and shows them in a list: a group's ban
 * list, an item's likers, or one of the lists named in LISTS, chosen by the arguments read in
 * onCreate. RefreshTask and LoadMoreTask check and set the shared isLoading flag in onPreExecute
 * on the UI thread and clear it once their results are shown, so a second load that starts
 * meanwhile does nothing. The ban list is paged by offset and pageSize, and its rows go through
 * BanListAdapter, whose item menu can open BanUserDialog for editing or unban the user through
 * api.l.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.Toast;

import com.perm.kate.api.User;

import java.util.ArrayList;

/**
 * Shows the ban list of group groupId, loading pageSize entries at a time. Pull-to-refresh reloads
 * from the start, and a footer button appends the next page. An item's likers (type), or the list
 * that one of the caller's flags in LISTS names, is shown as plain user rows instead.
 */
public class BlacklistFragment extends Fragment {
    public static final String TAG = FriendsFragment.class.getSimpleName();
    View loadMoreView;
    public BanListAdapter adapter;
    /**
     * Sent with type to the likers request; onCreate replaces it with the likes argument, which
     * reads false when that key is absent.
     */
    Boolean likes=true;
    ArrayList<User> users;
    ListView listView;
    long userId;
    Fragment fragment;
    /**
     * Guards against overlapping loads; read in each task's onPreExecute and cleared only by a
     * task that actually started.
     */
    boolean isLoading=false;
    long groupId;
    Button loadMoreButton;
    ProgressBar loadMoreProgress;
    Boolean hasMore=false;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    /**
     * Count of ban list entries loaded so far, and so the start of the next page; RefreshTask
     * resets it and LoadMoreTask advances it.
     */
    int offset=0;
    int pageSize=200;
    com.perm.kate.api.a_2 api;
    long itemId;
    String type;
    /** The callers' flags of the user lists, and each list's title; list is the index of the flag given, or -1. */
    static final String[] LISTS = {"LOAD_POLL_VOTERS", "LOAD_PHOTO_TAGS", "LOAD_FOLLOWERS", "LOAD_SUGGESTIONS",
            "LOAD_OUT_REQUESTS", "LOAD_BAN_LIST", "GET_GROUP_USERS"};
    /**
     * Indexed in step with LISTS, so both arrays must keep the same length and order.
     */
    static final int[] TITLES = {R.string.voters, R.string.in_photo, R.string.followers, R.string.friend_suggestions,
            R.string.sent_requests, R.string.black_list, R.string.members};
    int list = -1;
    /**
     * Used only by the poll voters (list 0) and photo tags (list 1) requests.
     */
    long pollId, answerId, photoId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a token api stays null, so every later request throws inside the tasks' try
		// blocks and the error toast is shown.
		if(AccountCache.token!=null)api=new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        Bundle bundle=getArguments();
        if(bundle !=null)
        {	
        	groupId=bundle.getLong("gid", 0);
        	userId=bundle.getLong("uid", 0);
        	itemId=bundle.getLong("itemID", 0);
        	type=bundle.getString("type", null);
            likes=bundle.getBoolean("likes");
            // Every flag is checked, so when several are true the last one wins: LOAD_FOLLOWERS
            // and LOAD_BAN_LIST both set give list 5.
            for (int i = 0; i < LISTS.length; i++)
                if (bundle.getBoolean(LISTS[i]))
                    list = i;
            pollId = bundle.getLong("poll_id", 0);
            answerId = bundle.getLong("answer_id", 0);
            photoId = bundle.getLong("photo_id", 0);
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vk_topics, menu);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vk_friends_page, null);
        fragment=this;
        view.setPadding(0, this.getResources().getDimensionPixelSize(R.dimen.actionbar_size), 0, 0);
        ((AwesomeActivity)getActivity()).setBusy(true);
        loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.loadmore_view, null);
        loadMoreProgress = (ProgressBar) loadMoreView.findViewById(R.id.loadMoreViewProgressBar);
        listView = (ListView)view.findViewById(R.id.lvContacts);
        listView.setDividerHeight(Utils.dpToPx(1.0F));
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreViewButton);
    	loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    	    	// Runs on the thread pool so it does not wait behind other AsyncTasks on the
    	    	// default serial executor.
    	    	new LoadMoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
			}
		});
    	// The lists of LISTS and an item's likers come whole in one request; pressing here would append ban list pages.
    	loadMoreButton.setVisibility(list < 0 && type == null ? View.VISIBLE : View.GONE);
    	swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
    		@Override
    		public void onRefresh() {
    			refresh();
    		}
    	});
        swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
        setHasOptionsMenu(true);
        return view;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Only the add item is handled; false for anything else lets other handlers take it.
		switch (item.getItemId()) {
			case R.id.vkTopicsAdd:
				new BanUserDialog(getActivity(), true, groupId).show2();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added here, before showResult sets any adapter, since older Android versions accept
        // footers only before setAdapter.
        listView.addFooterView(loadMoreView);
        ((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(list >= 0 ? TITLES[list] : R.string.black_list));
        refresh();
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                User f=(User)listView.getItemAtPosition(pos);
                Utils.startProfile(f.a);
            }
        });
        
    }
    
	/**
	 * position indexes BanListAdapter; the row is looked up again when an option is picked, and
	 * unbanning asks for confirmation first.
	 */
	public void showItemMenu(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(new String[]{getString(R.string.edit),getString(R.string.unban_now)}, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int pos) {
		    	switch(pos){
		    	case 0:
		    		openEditor(adapter.getItem(position));
		    		break;
		  
		    	case 1:
		    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    		builder.setMessage(getString(R.string.areYouSure));
			        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int id) {
			            	unban(adapter.getItem(position));
			            }
			        });
			        builder.setNegativeButton(getString(R.string.cancel), null);
			        builder.show();
			        break;
		    	}
		    }
		});
		builder.show();
	}
	/**
	 * The request runs on a plain thread. The row leaves the list, on the UI thread, only once the
	 * request did not throw; if it throws, the error is only printed and the row stays.
	 */
	private void unban(final User user) {
		
		new Thread(new Runnable(){

		@Override
		public void run() {
			try {
				api.l(groupId,user.a);
				listView.post(new Runnable() {
					@Override
					public void run() {
						adapter.remove(user);
					}
				});
    			// Sets the host activity's result to OK after a successful request, from the
    			// worker thread.
    			getActivity().setResult(Activity.RESULT_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}).start();
	}
	private void openEditor(final User user) {
		
		new BanUserDialog(getActivity(), Long.valueOf(user.a), Long.valueOf(groupId)).showDialog(user);
	}
	public void refresh(){
    	new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
	}
    class RefreshTask extends AsyncTask<Void, Void, Void> {
		boolean success=true;
		boolean started;
		String error;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // started is false when another load is running; that refresh only stops the swipe
            // spinner and leaves every later step to the running load.
            started=!isLoading;
            if(!started){ swipeRefresh.setRefreshing(false); return; }
            isLoading=true;
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        /**
         * Runs on the worker thread. When a load was already running as the task started, nothing
         * is fetched and showResult leaves the screen to that load.
         */
        protected Void fetch(Void... arg0) {
        	if(started){//Если не происходит загрузка в данный момент
	        	isLoading=true;
				try{
					// An item's likers or reposters (type set by the post and photo screens) need no names step.
					if (type != null) {
						users = api.a(type, userId, itemId, likes);
						return null;
					}
					if (list >= 0) {
						users = load();
						return null;
					}
					// First ban list page from offset 0; the entries carry a user id in at, so a
					// second request fetches first and last names for those ids.
					users = api.a(groupId, pageSize, 0, null, null);
		    		ArrayList<Long> usersIds = new ArrayList<Long>();
		    		for (int i = 0; i<users.size(); i++) {
		    			usersIds.add(users.get(i).at);
		    		}
		    		ArrayList<User> usersP=api.a(usersIds, null, "first_name,last_name", null, null, null);
		    		// Each entry is matched by id against every fetched profile and gets its name
		    		// in au; an entry with no match keeps its au. For a full page of 200 this is
		    		// up to 40,000 comparisons.
		    		for (int i = 0; i<users.size(); i++) {
		    			for (int j=0; j<usersP.size(); j++) {
		    				if (users.get(i).at==usersP.get(j).a) {
		    					users.get(i).au = usersP.get(j).c+" "+usersP.get(j).d;
		    				}
		    			}
		    		}
		    		// Later pages start after this first page.
		    		offset=users.size();
				}catch (Exception ex){
					// On failure users keeps its earlier value and showResult only shows a toast.
					success=false;
					Utils.logError(ex.getMessage());
					error=ex.toString();
				}
			}
			return null;
	   }
	   protected void showResult(Void data){
			// A task that did not start must not clear isLoading, which belongs to the running
			// load.
			if(!started) return;
			super.onPostExecute(data);
			try{
				listView.setVisibility(View.VISIBLE);
	            progressBar.setVisibility(View.GONE);
	            swipeRefresh.setRefreshing(false);
				isLoading=false;
		        if(success){
		        	// BanListAdapter is built even when the plain contact adapter is shown, so
		        	// adapter always tracks the current users list.
		        	adapter = new BanListAdapter(getActivity(), users, groupId);
		        	adapter.setFragment(fragment);
		        	// Likers and LISTS results show as plain contact rows; only the ban list uses
		        	// BanListAdapter with its edit and unban menu.
		        	listView.setAdapter(type != null || list >= 0 ? new VkContactsAdapter(getActivity(), users, false, true, false, null, false, false) : adapter);
		        	
		        }else{
		        	Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
		        }
			} catch (Exception ex) {
				ex.printStackTrace();
				error=ex.toString();
			}
		}
	   @Override
	   protected Void doInBackground(Void... arg0) {
		   return fetch(arg0);
	   }
	   @Override
	   protected void onPostExecute(Void data) {
		   showResult(data);
	   }
    }
    /** The users of the list the caller's flag names; tags and sent requests come as ids, named by users.get. */
    ArrayList<User> load() throws Exception {
        // Lists 1 and 4 have no case and fall through to the id path below.
        switch (list) {
            case 0: return api.t(userId, pollId, answerId);
            case 2: return api.p(userId);
            case 3: return api.q();
            case 5: return api.s();
            // Members are parsed from the items array under members in the JSON reply.
            case 6: return User.a(api.l(groupId).getJSONObject("members").optJSONArray("items"));
        }
        ArrayList<Long> ids = list == 1 ? api.u(userId, photoId) : api.e(true).b;
        // An empty id list returns an empty result without a second request.
        return ids.isEmpty() ? new ArrayList<User>() : api.a(ids, null, null, null, null, null);
    }

    class LoadMoreTask extends AsyncTask<Void, Void, Void> {
		boolean success=true;
		boolean started;
		ArrayList<User> newUsers;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike RefreshTask, a skipped load more leaves the footer as it is.
            started=!isLoading;
            if(!started) return;
            isLoading=true;
            loadMoreButton.setVisibility(View.GONE);
            loadMoreProgress.setVisibility(View.VISIBLE);
        }
        protected Void fetchMore(Void... arg0) {
        	if(started){
        	//Если не происходит загрузка в данный момент
	        	isLoading=true;
				try{
					 // Fetches the next page from offset, then names it the same way as
					 // RefreshTask.
					 newUsers = api.a(groupId, pageSize, offset, null, null);
	
		    		ArrayList<Long> usersIds = new ArrayList<Long>();
		    		for (int i = 0; i<newUsers.size(); i++) {
		    			usersIds.add(newUsers.get(i).at);
		    		}
		    		ArrayList<User> usersP=api.a(usersIds, null, "first_name,last_name", null, null, null);
		    		for (int i = 0; i<newUsers.size(); i++) {
		    			for (int j=0; j<usersP.size(); j++) {
		    				if (newUsers.get(i).at==usersP.get(j).a) {
		    					newUsers.get(i).au = usersP.get(j).c+" "+usersP.get(j).d;
		    				}
		    			}
		    		}
		    		// An empty page leaves offset unchanged, so the next press asks for the same
		    		// place again.
		    		offset+=newUsers.size();
				}catch (Exception ex){
					success=false;
					Utils.logError(ex.getMessage());
				}
			}
			return null;
	   }
		   
	   protected void showMoreResult(Void data){
		   if(!started) return;
		   super.onPostExecute(data);
		   try{
			   if(success){
				   for(int i=0;i<newUsers.size();i++){
					   // Rows are appended only while a BanListAdapter exists, which RefreshTask
					   // creates on success.
					   if(adapter!=null) {
						   adapter.add(newUsers.get(i));
					   }
				   }
			   }else{
				   Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
			   }
			   // The button comes back after success or failure, so the user can press again.
			   loadMoreButton.setVisibility(View.VISIBLE);
			   loadMoreProgress.setVisibility(View.GONE);
			   isLoading=false;
		   }catch(Exception ex){
			   
		   }
			
	   }
	   @Override
	   protected Void doInBackground(Void... arg0) {
		   return fetchMore(arg0);
	   }
	   @Override
	   protected void onPostExecute(Void data) {
		   showMoreResult(data);
	   }
   }
    
}
