/*
 * Collects and sends a report about an item identified by owner and item ids. The constructor
 * stores the reason code. showReportDialog shows a spinner and a message field whose listeners
 * write reasonIndex and message into fields. OK starts SendReportTask, which passes those fields
 * with the ids to api.b on a pool thread and shows a toast when that returns true.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.perm.kate.api.a_2;

public class ReportDialog {
	/**
	 * Overwritten by the constructor; the -1 default is never used by the methods shown.
	 */
	private int reason = -1;
	/**
	 * Index of the spinner choice; stays 0 if no selection event arrives.
	 */
	private int reasonIndex = 0;
	/**
	 * Stays null unless text is typed, and is passed as null in that case.
	 */
	private String message = null;
	private long ownerId;
	private long itemId;
	private Context context;
	
	public ReportDialog(Context ctx, int reason, long ownerId, long itemId){
		this.reason = reason;
		this.ownerId = ownerId;
		this.itemId = itemId;
		this.context = ctx;
	}
	

	/**
	 * Reason codes compared against reason; only REASON_SPAM and REASON_VIOLENCE change behaviour
	 * here.
	 */
	public static int REASON_SPAM = 0;
	public static int REASON_CHILD_PORN = 1;
	public static int REASON_EXTREMISM = 2;
	public static int REASON_VIOLENCE = 3;
	public static int REASON_SEXUAL = 4;
	public static int REASON_DRUGS = 5;
	public static int REASON_INSULT = 6;
	
	private void sendReport(){
		new SendReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	public void showReportDialog(){
		// A spam report shows no dialog, so nothing is sent for it.
		if (reason!=REASON_SPAM){
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.report_layout, null, false);
			Spinner spinner = (Spinner)layout.findViewById(R.id.spinner);
			EditText etMessage = (EditText)layout.findViewById(R.id.edit_text);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					reasonIndex = position;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			etMessage.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Replaced on every change, so it always holds the field's full current text.
					message = s.toString();					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// The free-text field is made visible only for violence reports.
			if (reason == REASON_VIOLENCE)
				etMessage.setVisibility(View.VISIBLE);
			ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendReport();					
				}
			});
			ab.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}
			});
			ab.setTitle(context.getString(R.string.report));
			ab.setView(layout);
			ab.show();
		}
	}
	
	
	class SendReportTask extends AsyncTask<Void, Void, Void> {
		boolean success = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				a_2 api = new a_2(AccountCache.token, AppConfig.appId);
				// success takes api.b's boolean result; an exception sets it to false, so no toast
				// is shown.
				success = api.b(Long.valueOf(ownerId), Long.valueOf(itemId), reason, reasonIndex, message);
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't get wall messages. "+ex.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The application context is used so the toast does not depend on the dialog's
				// context.
				if (success){
					Toast.makeText(context.getApplicationContext(), R.string.report_sent, Toast.LENGTH_SHORT).show();				
				}
			} catch (Exception ex) {
				Utils.logError("Can't set wall messages. "+ex.getMessage());
			}
		}
	}

}
