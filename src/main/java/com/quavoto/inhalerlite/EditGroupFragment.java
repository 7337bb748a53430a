/*
 * Builds a group settings screen as a column of ItemView rows, choosing which rows to show from
 * the "admin_level" argument. onCreate keeps the fragment arguments, and onCreateView reads them
 * to set the action bar title and subtitle and to fill the container. Most rows start
 * MainFragmentActivity, or FloatingActivity on tablets, with a "fragment" code plus group data.
 * The status row instead opens an edit dialog whose text is sent by SetStatusTask, which marks the
 * host activity RESULT_OK when the call succeeds.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quavoto.views.ItemView;

public class EditGroupFragment extends Fragment {

	/**
	 * Stays -1 until onCreateView reads the argument; a missing "admin_level" becomes 0, which
	 * matches no case and leaves the list empty.
	 */
	private int adminLevel = -1;
	private LinearLayout container;
	/**
	 * Set to the host activity in onCreateView and used by the click listeners and SetStatusTask
	 * for intents, dialogs and resources.
	 */
	Context context;
	private Bundle arguments;
	private ScrollView scrollView;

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
		arguments = getArguments();
		// The information and members rows call putExtras(arguments) after putExtra("fragment",
		// ...); a leftover "fragment" key here would overwrite the code they set.
		if (arguments != null)
			arguments.remove("fragment");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_last_fm, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_group_dialog_fragment, null);
		context = this.getActivity();
		adminLevel = arguments.getInt("admin_level", 0);
		((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.edit_group));
		((AwesomeActivity) getActivity()).getSupportActionBar().setSubtitle(
				arguments.getString("name", ""));
		((AwesomeActivity) getActivity()).setBusy(true);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		container = (LinearLayout) view.findViewById(R.id.layout);
		// Higher admin levels fall through to also get the lower levels' items
		switch (adminLevel) {
		// Level 3 gets five rows, level 2 three and level 1 two; for example, level 2 adds status,
		// members and black list.
		case 3:
			ItemView itemView = new ItemView(getActivity());
			itemView.setTitle(getString(R.string.information));
			itemView.setSubtitle(getString(R.string.group_info_edit_sum));
			itemView.getImageView().setImageResource(
					R.drawable.ic_action_info);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					if (!Utils.isTablet())
						intent = new Intent(context,
								MainFragmentActivity.class);
					else
						intent = new Intent(context, FloatingActivity.class);
					// Unlike the links and black list rows, this row forwards every remaining
					// argument and waits for a result under request code 5000.
					intent.putExtra("fragment", 46);
					intent.putExtras(arguments);
					startActivityForResult(intent, 5000);
				}
			});
			container.addView(itemView);
			ItemView itemView2 = new ItemView(getActivity());
			itemView2.setTitle(getString(R.string.links));
			itemView2.setSubtitle(getString(R.string.group_links_edit_sum));
			itemView2.getImageView().setImageResource(
					R.drawable.ic_action_content_link);
			itemView2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					if (Utils.isTablet())
						intent = new Intent(context, FloatingActivity.class);
					else
						intent = new Intent(context,
								MainFragmentActivity.class);
					intent.putExtra("fragment", 50);
					// Only the group id is forwarded here, and the activity is started without
					// asking for a result.
					intent.putExtra("id", arguments.getLong("id"));
					context.startActivity(intent);
				}

			});
			container.addView(itemView2);
		case 2:
			ItemView itemViewStatus = new ItemView(getActivity());
			itemViewStatus.setTitle(getString(R.string.status));
			itemViewStatus.setSubtitle(getString(R.string.group_status_edit_sum));
			itemViewStatus.getImageView().setImageResource(
					R.drawable.ic_action_edit);
			itemViewStatus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View buttonView) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.change_status);
					final EditText editText = new EditText(context);
					editText.setGravity(Gravity.TOP);
					editText.setMinLines(3);
					// Pre-fills a box of at least three lines, with text aligned to the top, using
					// the status held in the arguments.
					editText.setText(arguments.getString("status"));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SetStatusTask setStatusTask = new SetStatusTask();
							// Runs on the shared thread pool; the edited text becomes params[0],
							// which updateStatus casts to String.
							setStatusTask
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											editText.getText().toString());
						}
					});
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.setView(editText);
					alert.show();
				}
			});
			container.addView(itemViewStatus);
		case 1:
			ItemView itemView22 = new ItemView(getActivity());
			itemView22.setTitle(getString(R.string.members));
			itemView22.setSubtitle(getString(R.string.group_members_edit_sum));
			itemView22.getImageView().setImageResource(
					R.drawable.ic_action_persons_black);
			itemView22.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent f;
					if (!Utils.isTablet())
						f = new Intent(context, MainFragmentActivity.class);
					else
						f = new Intent(context, FloatingActivity.class);
					f.putExtra("fragment", 51);
					f.putExtras(arguments);
					startActivityForResult(f, 5000);
				}
			});
			container.addView(itemView22);
			ItemView itemView3 = new ItemView(getActivity());
			itemView3.setTitle(getString(R.string.black_list));
			itemView3.setSubtitle(getString(R.string.group_blacklist_edit_sum));
			itemView3.getImageView().setImageResource(
					R.drawable.ic_action_av_not_interested);
			itemView3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					if (Utils.isTablet())
						intent = new Intent(context, FloatingActivity.class);
					else
						intent = new Intent(context,
								MainFragmentActivity.class);
					intent.putExtra("fragment", 28);
					// The black list screen receives the group id under "gid" rather than "id".
					intent.putExtra("gid", arguments.getLong("id"));
					context.startActivity(intent);
				}
			});
			container.addView(itemView3);
			break;
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Sends a status change off the UI thread: onPreExecute shows a spinner dialog, doInBackground
	 * delegates to updateStatus, and onPostExecute hands the outcome to showResult back on the UI
	 * thread.
	 */
	class SetStatusTask extends AsyncTask<Object, Integer, Void> {

		ProgressDialog progressDialog;
		String status;
		/**
		 * Starts true; it then holds the call's boolean result, or false if the call throws.
		 */
		boolean success = true;

		protected Void updateStatus(Object... params) {
			status = (String) params[0];
			try {
				success = (new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId)).a(status,
						null, arguments.getLong("id"));
			} catch (Exception e) {
				// Any exception is logged with its message and turned into a failed result rather
				// than escaping the background thread.
				success = false;
				Utils
						.logError("Cant set status. " + e.getMessage());
			}
			return null;
		}

		protected void showResult(Void result) {
			super.onPostExecute(result);
			try {
				// Only a successful change sets RESULT_OK on the host activity. The catch keeps a
				// failure here, such as a detached fragment, from crashing the callback.
				if (success)
					getActivity().setResult(Activity.RESULT_OK);
				progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			return updateStatus(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread before the background work starts, so that showResult can
			// cancel it afterwards.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getResources().getString(
					R.string.plasewait));
			progressDialog.setProgressStyle(0);
			progressDialog.show();
		}
	}
}
