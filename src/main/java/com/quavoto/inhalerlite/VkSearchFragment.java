/*
 * Shows two tabbed result pages, a people list and a single-column groups grid, whose rows the
 * user can tap and confirm to unban. onViewCreated builds the pager once per instance.
 * LoadSearchTask then makes one API call in the background and fills both pages' adapters from its
 * result, and UnbanTask makes one API call per id and removes the tapped row. The parent and its
 * two page fragments share package fields. The pages read users, groups and loadingResults from
 * the parent, and the parent writes the pages' adapters and views directly.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.perm.kate.api.Group;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VkSearchFragment extends Fragment {

	private PagerSlidingTabStrip tabStrip;
	android.support.v4.view.ViewPager viewPager;
	SearchPagerAdapter pagerAdapter;
	Context context;

	com.perm.kate.api.a_2 api;
	com.perm.kate.api.g searchResult;
	ProgressDialog progressDialog;
	UsersPageFragment usersPage;
	GroupsPageFragment groupsPage;

    /**
     * Loaded once per view creation and used to reveal both pages.
     */
    Animation fadeIn;
	
	String searchQuery = null;
	public boolean searchStarted = false;
	/**
	 * This stays true while an UnbanTask runs. onViewCreated checks it to put the progress dialog
	 * back after the view is rebuilt.
	 */
	boolean unbanInProgress = false;
	/**
	 * Both pages build their first adapters on these lists. They are saved to and restored from
	 * the instance state Bundle, which requires User and Group to be Parcelable.
	 */
	ArrayList<User> users = new ArrayList<User>();
	ArrayList<Group> groups = new ArrayList<Group>();
	/**
	 * This is true between LoadSearchTask's onPreExecute and onPostExecute. Pages created in that
	 * window start with their progress bar showing.
	 */
	boolean loadingResults = false;

	/**
	 * Runs on the shared pool executor, so several unbans can be in flight at once. The row item
	 * and the isFriend flag come back in onPostExecute to pick which adapter row is removed.
	 */
	public void unban(long userId, int position, boolean isFriend)
	{
		// Autoboxing turns userId, position and isFriend into the Long, Integer and Boolean that
		// UnbanTask casts them back to.
		new UnbanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, position, isFriend, isFriend ? usersPage.list.getItemAtPosition(position) : groupsPage.grid.getItemAtPosition(position)); 
	}

	public class SearchPagerAdapter extends FragmentPagerAdapter
	{
	    private List<Fragment> fragments;

	    public SearchPagerAdapter(FragmentManager fm, List<Fragment> fragments) 
	    {
	        super(fm);
	        this.fragments = fragments;
	    }
	    
	    /**
	     * Positions 0 and 1 get upper-cased titles, and any other position gets null.
	     */
	    public String tabTitle(int position)
	    {
	    	String result = null;
	    	switch(position)
	    	{
	    	case 0:
	    		result = getActivity().getResources().getString(R.string.people).toUpperCase();
	    		break;
	    	case 1:
	    		result = getActivity().getResources().getString(R.string.groups).toUpperCase();
	    		break;
	    	}
	    	return result;
	    }
	    
	    @Override
	    public int getCount()
	    {
	        return this.fragments.size();
	    }
	    
	    @Override
	    public Fragment getItem(int position)
	    {
	        return this.fragments.get(position);
	    }

	    /**
	     * After recreation the FragmentManager may return an existing fragment instead of the one
	     * getItem supplied. The list and the parent's page references are therefore replaced with
	     * the fragment actually attached.
	     */
	    @Override
	    public Object instantiateItem(ViewGroup container, int position)
	    {
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        fragments.set(position, fragment);
	        if (position == 0)
	            usersPage = (UsersPageFragment) fragment;
	        else if (position == 1)
	            groupsPage = (GroupsPageFragment) fragment;
	        return fragment;
	    }

		@Override
		public CharSequence getPageTitle(int pos)
		{
			return tabTitle(pos);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		Bundle arguments = getArguments();
		// On recreation, the saved lists replace the empty ones before the pages build adapters on
		// them.
		if(savedInstanceState!=null)
		{
			groups = savedInstanceState.getParcelableArrayList("groups");
			users = savedInstanceState.getParcelableArrayList("users");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.vk_search_fragment, null);
		context = getActivity();
		viewPager = (android.support.v4.view.ViewPager) v.findViewById(R.id.vkSearchViewPager);

		tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.vkSearchTabStrip);

		// A new API object is built on every view creation from the cached token and app id.
		api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        this.fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

		// With the adaptive layout, the tabs are styled through Utils and a shadow view may be
		// shown. Otherwise the theme's indicator colour and overlay alpha colour the tab strip.
		if (Lounge.adaptiveLayout) 
		{
			com.quavoto.inhalerlite.Utils.styleTabs(tabStrip, true);
			View shadow = v.findViewById(R.id.shadow);
			if (Lounge.legacyEffects && shadow != null) {
				shadow.setVisibility(View.VISIBLE);
			}
		}
		else 
		{
			tabStrip.setIndicatorColor(Lounge.themeManager.indicatorColor);
			tabStrip.setTabBackgroundColor(Lounge.themeManager.overlayAlpha);
		}

		return v;
	}

	@Override
	public void onDestroy() 
	{
		// Any dialog still showing is dismissed so it is not left open after the fragment is gone.
		if(progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("groups", groups);
		outState.putParcelableArrayList("users", users);
	}

	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The adapter survives view recreation while the fragment instance lives, so the page
		// fragments are created only once per instance.
		if(pagerAdapter==null)
		{
		      List<Fragment> fragments = new Vector<Fragment>();
		      fragments.add(Fragment.instantiate(getActivity(), UsersPageFragment.class.getName()));
		      fragments.add(Fragment.instantiate(getActivity(), GroupsPageFragment.class.getName()));
		      pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), fragments);
		}
		
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 keeps both pages' views alive while the user swipes.
		viewPager.setOffscreenPageLimit(2);
		tabStrip.setViewPager(viewPager);
		
		// These references let LoadSearchTask reach the pages. instantiateItem overwrites them
		// with the instances actually attached.
		usersPage = (UsersPageFragment)pagerAdapter.getItem(0);
		groupsPage = (GroupsPageFragment)pagerAdapter.getItem(1);

		// Results are loaded only when none exist yet. Otherwise the existing adapters go back
		// onto the rebuilt list and grid.
		if(searchResult == null)
			new LoadSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
		{
			if (usersPage.friendsAdapter != null)
				usersPage.list.setAdapter(usersPage.friendsAdapter);
			if (groupsPage.groupsAdapter != null)
				groupsPage.grid.setAdapter(groupsPage.groupsAdapter);
		}
		// An unban that survived view recreation gets a new dialog in place of the old one.
		// UnbanTask's onPostExecute cancels whichever dialog the field holds at that time.
		if(unbanInProgress)
		{
			if(progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();			
		}
	}

	private TextWatcher queryWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	

	public class LoadSearchTask extends AsyncTask<Void, Void, Void> 
	{
		boolean success = true;
		protected Void doInBackground(Void... params) 
		{
			// Any exception clears success, so onPostExecute shows the connection toast instead of
			// results.
			try {
				searchResult = api.a(true, (String) null);
			} catch (Exception ex) {
				success = false;
				Utils.logError("ne mogu poluchit "+ex.getMessage());
			} 
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				loadingResults = false;
				if (success) {
					
					// When d is null the people page keeps its current adapter. Otherwise a new
					// adapter on that list replaces the one built in onCreateView.
					if(searchResult.d != null)
					{
						users = searchResult.d;
						usersPage.friendsAdapter = new VkContactsAdapter(getActivity(), users, false, true, false, null, false, false);
						usersPage.list.setAdapter(usersPage.friendsAdapter);
						usersPage.list.setVisibility(View.VISIBLE);
		                usersPage.list.startAnimation(fadeIn);
					}
					// The groups page is handled the same way, keyed on c.
					if(searchResult.c != null)
					{
						groups = searchResult.c;
						groupsPage.groupsAdapter = new GroupAdapter2(getActivity(), groups, true, false, groupsPage.grid);
						groupsPage.grid.setAdapter(groupsPage.groupsAdapter);
						groupsPage.grid.setVisibility(View.VISIBLE);
			            groupsPage.grid.startAnimation(fadeIn);
					}

					// When only c came back, the pager switches to the groups tab.
					if(searchResult.d == null && searchResult.c != null)
						viewPager.setCurrentItem(1);

				} else {
					Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT)
							.show();
				}
				// The progress bars are hidden after both success and failure.
				usersPage.progressBar.setVisibility(View.GONE);
				groupsPage.progressBar.setVisibility(View.GONE);
			} catch (Exception ex) {
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			loadingResults = true;
		}
	}
	
	/**
	 * Parameters must arrive as Long, Integer, Boolean and the row item in that order, as unban() passes them.
	 * Any other type throws ClassCastException on the background thread.
	 */
	public class UnbanTask extends AsyncTask<Object, Void, Void> 
	{
		long userId;
		int position;
		boolean isFriend;
		Object item;
		boolean success = true;
		protected Void doInBackground(Object... params) 
		{
			userId = (Long) params[0];
			position = (Integer) params[1];
			isFriend = (Boolean) params[2];
			item = params[3];
			try {
				// success stays true unless this call throws.
				api.k(userId);
			} catch (Exception ex) {
				success = false;
				Utils.logError("ne mogu poluchit "+ex.getMessage());
			} 
			return null;
		}

		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			try {
				if (success) {
					if(isFriend)
					{
						// Removes the row item recorded at click time, wherever it now sits in the
						// adapter.
						usersPage.friendsAdapter.remove((User) item);
						usersPage.friendsAdapter.notifyDataSetChanged(); 
					}
					else
					{
						// Groups are removed the same way, using the item captured when the unban
						// was requested.
						groupsPage.groupsAdapter.remove((Group) item);
						groupsPage.groupsAdapter.notifyDataSetChanged(); 
					}
				} else {
					Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception ex) {
			} finally {
				// Because this is in finally, the flag is cleared and the dialog cancelled even
				// when updating the adapter throws.
				unbanInProgress = false;
				if(progressDialog != null)
					progressDialog.cancel();
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// This runs on the main thread before the background call. If unbans overlap, the
			// field keeps only the newest dialog.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			unbanInProgress = true;
		}
	}

	public static class UsersPageFragment extends Fragment
	{
		VkContactsAdapter friendsAdapter;
		ListView list;
		ProgressBar progressBar;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			View v = inflater.inflate(R.layout.vk_friends_page, null);
			progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
			// The parent's flag sets the initial spinner, because this page may be created after
			// LoadSearchTask has already started.
			if(((VkSearchFragment)getParentFragment()).loadingResults)
				progressBar.setVisibility(View.VISIBLE);
			SwipeRefreshLayout mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
			// Pull-to-refresh is turned off for this page.
			mSwipeContainer.setEnabled(false);
			list = (ListView)v.findViewById(R.id.lvContacts);
			// The adapter is built on the parent's current users list, so a restored list shows at
			// once.
			friendsAdapter = new VkContactsAdapter(getActivity(), ((VkSearchFragment)getParentFragment()).users, false, true, false, null, false, false);
			list.setAdapter(friendsAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> adapter, View arg1,	final int pos, long arg3) 
				{
					// The tapped User is read back from the list so the OK handler can use its a
					// value.
					final com.perm.kate.api.User user = (com.perm.kate.api.User)list.getItemAtPosition(pos);
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getActivity().getResources().getString(R.string.unban_user_confirm));
					// OK passes user.a and the tapped position to the parent's unban with isFriend
					// true. Cancel only closes the dialog.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							((VkSearchFragment)getParentFragment()).unban(user.a, pos, true);
						}
					});

					builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{

						}
					});
					builder.show();
				}
			});
			return v;
		}
		
		public void onViewCreated (View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
		}

	}



	public static class GroupsPageFragment extends Fragment
	{
		GroupAdapter2 groupsAdapter;
		ProgressBar progressBar;
		GridView grid;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			View v = inflater.inflate(R.layout.grid_view_page, null);
			progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
			if(((VkSearchFragment)getParentFragment()).loadingResults)
				progressBar.setVisibility(View.VISIBLE);
			SwipeRefreshLayout mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
			mSwipeContainer.setEnabled(false);
			grid = (GridView)v.findViewById(R.id.lvContacts);
			grid.setBackgroundColor(Color.WHITE);
            // A single column makes the grid lay out like a list.
            grid.setNumColumns(1);
			// The adapter is built on the parent's current groups list, so restored groups show at
			// once.
			groupsAdapter = new GroupAdapter2(getActivity(), ((VkSearchFragment)getParentFragment()).groups, true, false, grid);
			grid.setAdapter(groupsAdapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> adapter, View arg1, final int pos, long arg3) 
				{
					final Group group = (Group)grid.getItemAtPosition(pos);
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getActivity().getResources().getString(R.string.unban_group_confirm));
					// OK passes the negated group.a to unban, with isFriend false so the item is
					// looked up in the groups grid.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							((VkSearchFragment)getParentFragment()).unban(-group.a, pos, false);
						}
					});

					builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							
						}
					});
					builder.show();
				}
			});
			return v;
		}
		
		public void onViewCreated (View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
		}

	}

}
