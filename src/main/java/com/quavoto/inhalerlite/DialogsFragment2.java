/*
 * Shows a list of conversations for an optional query taken from the arguments. Conversations are
 * loaded up to 1000 at a time; the users they involve are then fetched, and each user's name and
 * photo are copied into the matching conversation. LoadDialogsTask fills a new adapter,
 * LoadMoreTask appends the next page starting at the shared offset, and DeleteDialogTask removes a
 * conversation chosen through a long-press confirm dialog. The fragment is retained across
 * configuration changes, so onViewCreated reuses an existing adapter instead of reloading. Tapping
 * a row opens MainFragmentActivity with the conversation's message and partner details as extras.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.perm.kate.api.User;
import com.perm.kate.api.ac;

import java.util.ArrayList;

public class DialogsFragment2 extends Fragment {
	public ListView listView;
	DialogListAdapter adapter;
	ProgressBar loadingProgress;
	ProgressBar loadMoreProgress;
	Button loadMoreButton;
	LoadDialogsTask loadTask;
	com.perm.kate.api.a_2 api;
	/**
	 * Read from the "query" argument in onCreate; null when no arguments were given, and passed
	 * unchanged to every page request.
	 */
	String query;
	/**
	 * Written by the confirm button and copied by DeleteDialogTask in onPreExecute, on the UI
	 * thread, before its background call runs.
	 */
	Long dialogIdToDelete;
	/**
	 * Number of conversations fetched so far; set by the first load, advanced by each load-more,
	 * and used as the start of the next page.
	 */
	int offset=0;
	
	/**
	 * Holds the users for the first page; LoadMoreTask keeps its own list in a field of the same
	 * name.
	 */
	ArrayList<User> users = new ArrayList<User>();
	
	public DialogsFragment2() {
		loadTask = new LoadDialogsTask();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it adapter, offset and users, when the activity is
		// recreated; only the view is rebuilt.
		this.setRetainInstance(true);
		
		Bundle b = this.getArguments();
		if (b!=null)
			query = b.getString("query");
	}
	
    View footerView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.vk_dialogs_frag, null);
		
    	// Top padding equal to the action bar size pushes the list down by the action bar's
    	// height.
    	rootView.setPadding(0,this.getResources().getDimensionPixelSize(R.dimen.actionbar_size),0,0);
		
		((AwesomeActivity)this.getActivity()).setBusy(true);
		
		listView = (ListView)rootView.findViewById(R.id.vkDialogsListView);
		loadingProgress = (ProgressBar)rootView.findViewById(R.id.vkDialogsFragmentProgressBar);

		footerView = getActivity().getLayoutInflater().inflate(R.layout.loadmore_view, null);
		loadMoreButton = (Button) footerView.findViewById(R.id.loadMoreViewButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new LoadMoreTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		});
		loadMoreProgress = (ProgressBar) footerView.findViewById(R.id.loadMoreViewProgressBar);
		
		
		// Without a cached token, api stays null: each task's call then throws, its catch sets
		// success to false, and a connection toast is shown.
		if (AccountCache.token != null)
		{
			api = new com.perm.kate.api.a_2(AccountCache.token,AppConfig.appId);
		}
		// The footer is added before any adapter is set, which older ListView versions require;
		// passing false makes it not selectable.
		listView.addFooterView(footerView, null, false);

    	return rootView;
    }
    
    @Override
    public void onViewCreated(View v,Bundle savedInstanceState) {
    	super.onViewCreated(v, savedInstanceState);

		loadMoreButton.setVisibility(View.VISIBLE);
		
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new LoadMoreTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		});
		
		// A retained instance that has already loaded keeps its adapter, so after rotation it
		// rebinds without a network request.
		if (adapter == null)
			(new LoadDialogsTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		else
			listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				ac t = (ac)listView.getItemAtPosition(position);

					Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
					// The extras carry the raw message plus the name, photo and id that the user
					// lookup copied into the conversation.
					intent.putExtra("fragment", 12);
					intent.putExtra("unparsedMessage", t.D);
					intent.putExtra("first_name",t.z);
					intent.putExtra("last_name",t.A);
					intent.putExtra("photo",t.x);
					intent.putExtra("uid",t.m);
					getActivity().startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
				TextView tv = (TextView)v.findViewById(R.id.vkExtendedPostCommentMessage);
				final ac item = (ac)listView.getItemAtPosition(position);
				// Only the first action, index 0, is handled; it asks for confirmation before
				// deleting.
				String[] actions = getResources().getStringArray(R.array.vk_delete_message);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(actions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.deletedialog);
							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// The id passes through the fragment field, and
									// DeleteDialogTask copies it in onPreExecute, so later deletes
									// do not change the one already in flight.
									dialogIdToDelete = item.o;
									(new DeleteDialogTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.show();
							break;
						default:
							break;
						}
					}
				});
				builder.create().show();
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
			});
    }
    
	class LoadDialogsTask extends AsyncTask<Void, Void, Void> {
		// parameters
		boolean success = true;
		
		// result
		ArrayList<ac> dialogs = new ArrayList<ac>();


		@Override
		protected Void doInBackground(Void... ps) {
			try {
				
				// The first page starts at 0 with a limit of 1000.
				dialogs = api.a(query,0,1000);
				ArrayList<Long> usersIds = new ArrayList<Long>();
				for (int i=0; i<dialogs.size(); i++)
				{
					usersIds.add(dialogs.get(i).m);
				}
				
				// offset is written here on the background thread and read later by LoadMoreTask.
				offset = dialogs.size();
				// One batch request resolves every partner id on the page.
				users = api.a(usersIds, null, null, null, null, null);
			} catch (Exception ex) {
				success = false;
				Utils.logError("can't get dialogs. "+ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is hidden while the spinner shows; both are restored after the result,
			// whatever the outcome.
			listView.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			try {
				if (success) {
					// Set name, photo to every dialog
					for (int i=0; i<dialogs.size(); i++) {
						// Matches each conversation's partner id m against a user's id a and
						// copies the name, photo and one more field; a conversation with no
						// matching user keeps its fields unchanged. The work grows with
						// conversations times users.
						for (int j = 0; j < users.size(); j++) {
							if (dialogs.get(i).m == users.get(j).a) {
								dialogs.get(i).z = users.get(j).c;
								dialogs.get(i).A = users.get(j).d;
								dialogs.get(i).x = users.get(j).j;
								dialogs.get(i).t = users.get(j).g;

								break;
							}
						}
					}
					// Each successful full load builds a fresh adapter that replaces any earlier
					// one.
					adapter = new DialogListAdapter(getActivity(),dialogs, false);
					listView.setAdapter(adapter);
				} else {
					Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
				}

				loadingProgress.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				//activity may already be gone; ignore this case.
			}
		}

	}
	
	class DeleteDialogTask extends AsyncTask<Void, Void, Void> {
		// parameter
		Long dialogId;

		boolean success = true;
		ProgressDialog pd;

		@Override
		protected Void doInBackground(Void... p) {
			try {
				// Runs with the id copied in onPreExecute.
				api.a(dialogId);
			} catch (Exception ex) {
				success = false;
				Utils.logError("can't delete dialog. "+ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogId = dialogIdToDelete;
			pd = new ProgressDialog(getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(getActivity().getResources().getString(R.string.plasewait));
			// Cancelling only closes the dialog; the request still completes, and the row is still
			// removed if it succeeds.
			pd.setCancelable(true);
			pd.show();
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			try {
				if (success) {
					// Removes only the first adapter item whose id o equals dialogId, then stops.
					for (int j=0; j<adapter.getCount(); j++)
					{
						if (((ac)adapter.getItem(j)).o == dialogId)
						{
							adapter.remove(adapter.getItem(j));
							break;
						}
					}
				} else {
					Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
				}

				// The dialog is closed on both the success and the failure path, unless an
				// exception comes first.
				pd.cancel();
			} catch (Exception e) {
				//activity may already be gone; ignore this case.
			}
		}

	}
	
	class LoadMoreTask extends AsyncTask<Void, Void, Void> {

		boolean success = true;

		ArrayList<ac> dialogs = new ArrayList<ac>();
		/**
		 * This users field hides the fragment's own, so the matching below sees only this page's
		 * users.
		 */
		ArrayList<User> users = new ArrayList<User>();


		@Override
		protected Void doInBackground(Void... ps) {
			try {
				
				// Requests the next page from the current offset, with the same query and limit.
				dialogs = api.a(query,offset,1000);
				ArrayList<Long> usersIds = new ArrayList<Long>();
				for (int i=0; i<dialogs.size(); i++)
				{
					usersIds.add(dialogs.get(i).m);
				}
				
				// If a page comes back empty, offset stays the same, so the next tap requests the
				// same range again.
				offset += dialogs.size();
				users = api.a(usersIds, null, null, null, null, null);
			} catch (Exception ex) {
				success = false;
				Utils.logError("can't get dialogs. "+ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button is swapped for a spinner, so it cannot be tapped again until this load
			// ends.
			loadMoreButton.setVisibility(View.GONE);
			loadMoreProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			try {
				if (success) {
					// Set name, photo to every dialog
					for (int i=0; i<dialogs.size(); i++) {
						// Same partner matching as in LoadDialogsTask, but against this page's
						// users.
						for (int j = 0; j < users.size(); j++) {
							if (dialogs.get(i).m == users.get(j).a) {
								dialogs.get(i).z = users.get(j).c;
								dialogs.get(i).A = users.get(j).d;
								dialogs.get(i).x = users.get(j).j;
								dialogs.get(i).t = users.get(j).g;

								break;
							}
						}
					}
					// Appends to the adapter that LoadDialogsTask created.
					adapter.addAll(dialogs);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
				}

				// The button returns after both success and failure, so the user can retry.
				loadMoreButton.setVisibility(View.VISIBLE);
				loadMoreProgress.setVisibility(View.GONE);
			} catch (Exception e) {
				//activity may already be gone; ignore this case.
			}
		}

	}

}
