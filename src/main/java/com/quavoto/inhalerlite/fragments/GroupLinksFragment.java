/*
 * Shows the entries of one group, read from group.F after a fetch, in a drag-sortable list and
 * lets the user reorder, edit, delete and add them through dialogs. Reorder, edit and delete
 * change the adapter on the UI thread first and then send the change through the api field on a
 * background thread; each call that returns without throwing sets the activity result to
 * RESULT_OK. onCreate reads groupId, and onCreateView sets listView, progressBar, context,
 * fragment and api before it calls loadLinks. Adding an entry differs: it waits for the request
 * and then reloads the whole list.
 */
package com.quavoto.inhalerlite.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AwesomeActivity;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.VkFriendsAdapter;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.perm.kate.api.Group;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ab;

public class GroupLinksFragment extends Fragment {
	private DragSortListView listView;
	private ProgressBar progressBar;
	private VkFriendsAdapter adapter;
	private a_2 api;
	Context context;
	/**
	 * Read from the "id" argument in onCreate and stays 0 when no arguments were given; every api
	 * call passes it.
	 */
	private long groupId;
	/**
	 * Written by the loader thread in loadLinks and read by its handler only after message 0
	 * arrives.
	 */
	private Group group;
    /**
     * Set to this in onCreateView and handed to each new adapter.
     */
    private Fragment fragment;

	/**
	 * Called when a drag ends, with adapter positions. The adapter is updated before moveLink so
	 * it can read the new neighbour: dragging position 3 to 0 removes the item, inserts it at 0,
	 * and moveLink sends 0 as the preceding id.
	 */
	private DragSortListView.DropListener dropListener =
			new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					// Dropping a row back where it started makes no request.
					if (from != to) {
						ab item = (ab) adapter.getItem(from);
						adapter.remove(item);
						adapter.insert(item, to);
						moveLink(item, to);
					}
				}
			};

	/**
	 * Reports the new place of an item that is already moved in the adapter, and returns at once
	 * when no list has loaded yet.
	 */
	private void moveLink(final ab link, final int position) {
		if (adapter == null)
			return;
		new Thread( new Runnable() {

			public void run() {
				try {
					// id of the link that now precedes the moved one, 0 when it is first
					long before = 0;
					if (position > 0) {
						before = ((ab)adapter.getItem(position -1)).e;
					}
					// Passes the group, the moved item's e and the preceding id to api.d; for
					// position 2 the item now at index 1 supplies that id.
					api.d(groupId, link.e, before);
					// Reached only when the call did not throw, so the calling activity sees
					// RESULT_OK only after a request succeeded.
					getActivity().setResult(Activity.RESULT_OK);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		
	}
	
	/**
	 * The row leaves the list at once; if api.m throws, the error is only printed and the row
	 * stays removed locally.
	 */
	private void deleteLink(final ab link)
	{
		adapter.remove(link);
		new Thread( new Runnable() {

			public void run() {
				try {
					api.m(groupId, link.e);
					getActivity().setResult(Activity.RESULT_OK);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Fetches the group on a worker thread and builds the adapter on the UI thread through the
	 * handler: message 1 means the fetch threw, message 0 means it returned a group, and a null
	 * result sends no message.
	 */
	public void loadLinks() {
		progressBar.setVisibility(View.VISIBLE);
		// Created on the calling thread, which is the UI thread in both callers here, so
		// handleMessage may touch views.
		Handler handler = new Handler( new Handler.Callback () {

			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(context, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
					return true;
				}
				try {
					
					// Each load replaces the adapter, so later drags, edits and deletes work on
					// the newest list.
					adapter = new VkFriendsAdapter(getActivity(), group.F );

					adapter.setDragEnabled(true);
					adapter.setDeleteEnabled(true);
					adapter.setFragment(fragment);
					listView.setAdapter(adapter);
					progressBar.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

		});
		new Thread( new Runnable() {

			public void run() {
				try {
					group = api.a(Long.valueOf(groupId), (String) null, "links");
					if (group != null)
						handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * Offers edit and delete for the row at position; setItems reports 0 for edit and 1 for
	 * delete, matching the order of items.
	 */
	public void showItemDialog(final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		
		final String[] items = {getString(R.string.edit),getString(R.string.delete)};       
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {  
            	switch(item) {
            	case 0:
            		showEditDialog((ab)adapter.getItem(position));
            		break;
            	case 1:
            		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setMessage(getString(R.string.areYouSure));
                    b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog1, int id) {
                        	// The item is read again when the user confirms, so position must
                        	// still point at the same row.
                        	deleteLink((ab)adapter.getItem(position));
                        }
                    });
                    b.setNegativeButton(getString(R.string.cancel), null);
                    b.show();
            		break;
            	}
            }
        });
        builder.show();
	}

	/**
	 * Builds a dialog with a fixed title view, the item's a as plain text and one editable field;
	 * a null item shows nothing.
	 */
	public void showEditDialog( final ab link) {
		if (link != null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LinearLayout ll=new LinearLayout(getActivity());
			ll.setOrientation(LinearLayout.VERTICAL);

		    final TextView titleEdit = new TextView(getActivity());
		    titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		    TextView urlEdit = new TextView(getActivity());
		    urlEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		    urlEdit.setText(link.a);
		    final EditText detailsEdit = new EditText(getActivity());
		    detailsEdit.setHint(getString(R.string.title));
		    detailsEdit.setText(link.b);
		    boolean isVkLink = false;
		    // Only these four scheme and host prefixes count; an address that starts with a bare
		    // host name or any other prefix takes the else branch.
		    if (link.a.startsWith("http://vk.com") || 
		    		link.a.startsWith("https://vk.com") ||
		    		link.a.startsWith("http://vkontakte.ru") ||
		    		link.a.startsWith("https://vkontakte.ru")) {
		    	isVkLink = true;
		    }
		    // links inside vk have a fixed title, only their description can be edited
		    if (isVkLink) {
		    	titleEdit.setText(link.b);
		    	detailsEdit.setText(link.c);
		    	detailsEdit.setHint(getString(R.string.description));
		    }		
		    else {
		    	titleEdit.setVisibility(View.GONE);
		    	detailsEdit.setText(link.b);
		    }
		    
		    int padding = Utils.dpToPx(16);
		    ll.setPadding(padding, padding, padding, padding);
		    ll.addView(titleEdit);
		    ll.addView(urlEdit);
		    ll.addView(detailsEdit);

		    builder.setView(ll);
		    

		    // Copied into a final local so the click listener can read it.
		    final boolean isVk = isVkLink;
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	final String detailsText = detailsEdit.getText().toString();
		        	
		        	// The local item changes before the request so the list shows the new text at
		        	// once; api.b receives the same text whichever field was edited.
		        	if (isVk)
		        		link.c = detailsText;
		        	else
		        		link.b = detailsText;
					adapter.notifyDataSetChanged();
					new Thread( new Runnable() {
						public void run() {
							try {
								api.b(groupId, link.e, detailsText);
								getActivity().setResult(Activity.RESULT_OK);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
		        }
		    });
		    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    });
		    builder.setTitle(getString(R.string.link));
		    builder.show();
		} 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().invalidateOptionsMenu();
		Bundle args = getArguments();
		if (args != null) {
			// Missing arguments leave groupId at 0.
			groupId = args.getLong("id",0);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.links_editor, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the framework attaches the returned view.
		View rootView = inflater.inflate(R.layout.group_links_fragment, null);
		context= getActivity();
		fragment = this;
		listView = (DragSortListView) rootView.findViewById(R.id.list_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.links));

		((AwesomeActivity) getActivity()).setBusy(true);

		listView.setDropListener(dropListener);
		// The controller acts as both float view manager and touch listener, so drags begin from
		// the child with id drag.
		DragSortController dragHelper = new DragSortController(listView);
		dragHelper.setDragHandleId(R.id.drag);
		dragHelper.setSortEnabled(true);
		dragHelper.setDragInitMode(1);
		dragHelper.setBackgroundColor(Color.parseColor("#ffffff"));
		listView.setFloatViewManager(dragHelper);
		listView.setOnTouchListener(dragHelper);
		listView.setDragEnabled(true);
		// Built before loadLinks starts its thread, which uses it at once.
		api = new a_2(AccountCache.token, AppConfig.appId);
		progressBar.setVisibility(View.VISIBLE);
		loadLinks();
		// Needed so onCreateOptionsMenu runs and adds the links_editor menu with its add item.
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Two-field dialog for a title and an address; OK sends the new entry and then reloads the
		// whole list.
		case R.id.add:
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
		    final EditText titleEdit = new EditText(context);
		    titleEdit.setHint(context.getString(R.string.title));
		    LinearLayout ll=new LinearLayout(context);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    int padding = Utils.dpToPx(16);
		    ll.setPadding(padding, padding, padding, padding);
		    ll.addView(titleEdit);
		    
		    final EditText linkEdit = new EditText(context);
		    linkEdit.setHint(context.getString(R.string.link));
		    ll.addView(linkEdit);
		    
		    builder.setView(ll);
		    builder.setTitle(context.getString(R.string.add_link));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
					// an empty link adds nothing; an empty title falls back to the link below
					if (linkEdit.getText().toString().isEmpty())
						return;
					// Made on the UI thread; any message from the worker triggers a full reload
					// with a fresh adapter.
					Handler handler = new Handler( new Handler.Callback () {
	
						public boolean handleMessage(Message msg) {
							loadLinks();
							return true;
						}
	
					});
					progressBar.setVisibility(View.VISIBLE);
	
					new Thread( new Runnable() {
	
						public void run() {
							try {
								String detailsText = linkEdit.getText().toString();
								String title = titleEdit.getText().toString();
								// an empty title falls back to the link itself
								if (title == null || title.length() == 0)
									title = detailsText;
								if (!detailsText.startsWith("http://") && !detailsText.startsWith("https://"))
									detailsText = "https://" + detailsText;
								int length = detailsText.length();
								detailsText.substring(length - 1, length);
	
								api.a(groupId, title, detailsText);
									
	
								// The reload runs only when api.a returned without throwing.
								handler.sendEmptyMessage(0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
	
						}
					}).start();
				}
			});
	
			builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.show();
			break;

		}

		// Every item, add included, still reaches the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
