/*
 * Collects one or more accounts before the login flow continues. The add button opens
 * AccountManagerActivity for a result, and onActivityResult passes the returned token, user and
 * optional Last.fm session to addAccount. The done button writes type-0 accounts into AccountCache
 * and Lounge, sets the result with the first account's user id and advances LoginActivity. The
 * instance is retained, so the adapter and its accounts survive configuration changes and
 * onCreateView reuses them.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavoto.inhalerlite.LastfmApi.Session;
import com.quavoto.views.FloatingActionButton;
import com.perm.kate.api.User;

import java.util.ArrayList;

public class LoginFragment extends Fragment{
	
	ListView accountsList;
	LastfmLoginHelper loginHelper;
	LoginAccountAdapter adapter;
	ArrayList<LoginAccount> accounts;
	TextView emptyText;
	/**
	 * Passed to startActivityForResult and matched by case 11 in onActivityResult.
	 */
	final int requestCode = 11;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps adapter and accounts non-null across recreation, so
		// onCreateView does not replace them.
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.login, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.login_fragment, null);
		accountsList = (ListView)v.findViewById(R.id.loginFragmentAllListView);
		emptyText = (TextView)v.findViewById(R.id.text_view);
		View pp = v.findViewById(R.id.pp_button);
		pp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View ln){
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			        				Uri.parse("https://app.example/privacy"));
			        		startActivity(browserIntent);
			}
		});
		
		FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
		  fab.setColor(0xFF00B0FF);
		
		fab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View p1)
			{
				// Adding is allowed when Lounge.notificationSound is true or fewer than two
				// accounts exist; with the flag false and two accounts, the purchase screen opens
				// instead.
				if (Lounge.notificationSound || (adapter == null || adapter.getCount() < 2)) {
				Intent openMainIntent = new Intent(getActivity(),
						AccountManagerActivity.class);
				startActivityForResult(openMainIntent, requestCode);
				} else {
					PremiumPurchase.show(getActivity());
				}
			}
		});
		loginHelper = new LastfmLoginHelper(getActivity());
		// Only the first creation builds the list and adapter; later views reuse them.
		if (adapter==null){
			accounts = new ArrayList<LoginAccount>();
			adapter = new LoginAccountAdapter(getActivity(), accounts, true, false, false);
		}
		accountsList.setAdapter(adapter);
		ImageButton doneButton = (ImageButton)v.findViewById(R.id.loginDoneButton);
		doneButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// With no accounts the button does nothing.
				if (adapter.getCount()>0){
					// Each type-0 account overwrites the AccountCache fields and is saved, so with
					// two accounts the cache ends holding the second, while currentVkUserId is
					// always the first.
					for(int i=0;i<adapter.getCount();i++){
						if (adapter.getItem(i).accountType == 0){
							User user = adapter.getItem(i).user;
							AccountCache.userId = user.a;
							AccountCache.photoUrl = user.j;
							AccountCache.firstName = user.c;
							AccountCache.lastName = user.d;
							AccountCache.token = user.P;
							AccountCache.lastfmUser = adapter.getItem(i).lastfm;
							Lounge.currentUsers.add(user);
							AccountCache.saveAccount(getActivity());
						}
						Lounge.currentVkUserId = adapter.getItem(0).user.a;
						Lounge.saveCurrentAccount(getActivity());
					}
					Intent iData = new Intent();
					// The result carries the first account's user id plus a flag marking it as
					// coming from login.
					iData.putExtra("user_id", adapter.getItem(0).user.a);
					iData.putExtra("from_login", true);
					getActivity().setResult(Activity.RESULT_OK, iData);
					((LoginActivity)getActivity()).nextPage();
				}			
			}
			
		});
		return v;
	}
	
	/**
	 * Rejects a user whose a field matches an existing row, showing a toast and adding nothing.
	 * Otherwise stores the token in the user's P field and adds a type-0 account. A Last.fm
	 * collection is attached only when both session and user are present. Its caption is the
	 * session key and its label the session name.
	 */
	private void addAccount(User user, String vkToken, Session lastfmSession, 
			com.quavoto.inhalerlite.LastfmApi.User lastfmUser) {
		boolean userAlreadyAdded = false;
		for(int i=0;i<adapter.getCount();i++){
			if (user.a == adapter.getItem(i).user.a){
				userAlreadyAdded = true;
				(Toast.makeText(getActivity(), R.string.userAlreadyAdded, Toast.LENGTH_SHORT)).show();
				break;
			}
		}
		if (!userAlreadyAdded){
			LoginAccount item = new LoginAccount();
			item.accountType = 0;
			user.P = vkToken;
			item.user = user;
			adapter.add(item);
			// Hides the empty-list text once at least one account exists.
			emptyText.setVisibility(View.GONE);
			if (lastfmSession!=null&&lastfmUser!=null){
				com.quavoto.inhalerlite.LastfmApi.UserCollection coll = new com.quavoto.inhalerlite.LastfmApi.UserCollection();
				coll.setUser(lastfmUser);
				coll.setCaption(lastfmSession.getKey());
				coll.setLabel(lastfmSession.getName());
				item.lastfm = coll;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.loginVkRegister:	
			// Opens the account registration page in a browser.
			openRegistration();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void openRegistration() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://vk.com/join"));
		startActivity(browserIntent);
	}	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 11:
				// Cancelled results or a missing intent add nothing.
				if (resultCode == Activity.RESULT_OK && intent != null) {
					final String token = intent.getStringExtra("token");
					final User user = intent.getParcelableExtra("user");
					final com.quavoto.inhalerlite.LastfmApi.User lastfmUser = intent.getParcelableExtra("lastfm_user");
					final Session lastfmSession = intent.getParcelableExtra("lastfm_session");
					addAccount(user, token, lastfmSession,lastfmUser);
				}break;
		default:break;
		}
	}

}
