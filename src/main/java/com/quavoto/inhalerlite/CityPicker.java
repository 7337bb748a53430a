/*
 * Shows a dialog where the user types a city name and picks one result, then copies the choice
 * into the given object and button. Each keystroke goes through scheduleSearch, which waits 600 ms
 * and cancels any pending timer or running search before starting CitySearchTask on the thread
 * pool. The task runs the search in the background, then rebuilds the list with a prompt row at
 * position 0 followed by the result names. cities, cityAdapter and checkedPosition outlive the
 * dialog, so reopening it shows the last results and selection.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.perm.kate.api.a_2;
import com.perm.kate.api.k;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CityPicker {
	public Context context = null; 
	public Button cityButton = null;
	public k selectedCity = null; 
	
	private long userId = 0;
	
	private Timer debounceTimer;
	private CitySearchTask searchTask;
	private AlertDialog.Builder dialogBuilder;
	private ListView listView;
	private ArrayAdapter<String> cityAdapter;
	/**
	 * Row index in the list, -1 for none; row 0 is the prompt row, so result i sits at row i+1.
	 */
	private int checkedPosition = -1;
	private ArrayList<k> cities;

	private a_2 searchApi = null;

	public CityPicker() {
	}

	/**
	 * searchApi is built from AccountCache.token here, so the token must be set first; a null
	 * userId throws NullPointerException when unboxed.
	 */
	public CityPicker(Long userId, Context context, Button cityButton, k selectedCity) {
		this.userId = userId;
		this.searchApi = new a_2(AccountCache.token, AppConfig.appId);		
		this.context = context;
		this.cityButton = cityButton;
		this.selectedCity = selectedCity;
	}
	
	/**
	 * Synchronized because the timer thread also reads and replaces debounceTimer and searchTask.
	 */
	private synchronized void scheduleSearch(String query)
	{
		Utils.logError("TIMER");
		// Cancelling the earlier search means only the latest query can refill the list.
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		if (debounceTimer != null) {
			debounceTimer.cancel();
			debounceTimer = null;
		}
		final Timer timer = new Timer();
		debounceTimer = timer;
    	TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// Cancelling the one-shot timer lets its thread end after this run.
				timer.cancel();
				synchronized (CityPicker.this) {
					// A newer call may have replaced debounceTimer while this run waited for the
					// lock; then this stale run starts nothing. Example: typing "Mo" and then
					// "Mos" within 600 ms searches only "Mos".
					if (debounceTimer != timer) {
						return;
					}
					searchTask = new CitySearchTask();
					searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
				}
			}
		};
    	debounceTimer.schedule(tt, 600);
	}
	
    public void showCityDialog()
    {
        dialogBuilder = new AlertDialog.Builder(context);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        EditText editText = new EditText(context);
        editText.setId(android.R.id.background); //the ID is needed to place the ListView below the EditText
		editText.addTextChangedListener(new TextWatcher() {
		  @Override
		  public void afterTextChanged(Editable s) {
		  }
		
		  @Override
		  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		  }
		
		  @Override
		  public void onTextChanged(CharSequence s, int start, int before, int count) {
		    scheduleSearch(s.toString());
		  }
		});        
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only marks the tapped row; the choice is read when OK is pressed.
				listView.setItemChecked(position, true);
			}
		});
        //EditText at the top of the dialog, the ListView beneath it.
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        editText.setLayoutParams(editTextParams);
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listViewParams.addRule(RelativeLayout.BELOW, editText.getId());
        relativeLayout.addView(editText);
        relativeLayout.addView(listView, listViewParams);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.BELOW, editText.getId());
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dialogBuilder.setView(relativeLayout);
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// With nothing checked this is -1, so neither branch runs and the selection stays
            	// as it was.
            	checkedPosition = listView.getCheckedItemPosition();
            	// Row n maps to cities index n-1, e.g. checking row 3 copies fields a and b from
            	// cities.get(2); any failure resets to the no-city state.
            	if (cities!=null && checkedPosition != 0) {
	            	try {
		        		selectedCity.b= cities.get(checkedPosition-1).b; //first row is the placeholder
		        		selectedCity.a= cities.get(checkedPosition-1).a; //first row is the placeholder
	            		cityButton.setText(selectedCity.b);
	            	} catch (Exception ex) {
	            		cityButton.setText(context.getText(R.string.city));
		        		selectedCity.a= -1;
		        		selectedCity.b= "";
		        		checkedPosition = 0;
	            	}
            	} else if (checkedPosition == 0) {
            		cityButton.setText(context.getText(R.string.city));
	        		selectedCity.a= -1;
	        		selectedCity.b= "";            		
            	}
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogBuilder = null;
			}
		});
        
        // AlertDialog.Builder.setOnDismissListener exists from API 17, hence the check for
        // versions above 16.
        if (Build.VERSION.SDK_INT > 16) {
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogBuilder = null;
			}
		});
        }
        // The dialog is shown before the list gets an adapter; an adapter from an earlier opening
        // is reused with its checked row, while the first opening runs an empty-query search.
        dialogBuilder.show();
        if (cityAdapter != null) {
            listView.setAdapter(cityAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (checkedPosition >= 0) {
            	listView.setItemChecked(checkedPosition, true);
            }
        } else {
        	scheduleSearch("");
        }

    }
	
	class CitySearchTask extends AsyncTask {
		private ArrayList<k> found;
		/**
		 * Stays false when the search throws, so showCities keeps the previous cities list instead
		 * of taking null.
		 */
		private boolean searched;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		protected Void searchCities(Object... query)
		{
			String q = (String) query[0];
	        try{
	            found=searchApi.a(userId,q);
	            searched=true;
	        }catch(Exception ex){
	            Utils.logError("Can't get user data. "+ex.getMessage());
	        }			
			return null;
		}
		
		protected void showCities(Void result)
		{
			super.onPostExecute(result);
			if (searched) {
				cities = found;
			}
			try
			{
				ArrayList<String> arrayList = new ArrayList<String>();
				// Row 0 is the city prompt string, followed by each result's b in search order.
				arrayList.add(context.getString(R.string.city));
				for (int i = 0; i < cities.size(); i++) {
					arrayList.add(cities.get(i).b);
				}
				// The first results create the single-choice adapter; later results replace its
				// contents in place.
				if (cityAdapter==null) {
					cityAdapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_list_item_single_choice,arrayList);
					listView.setAdapter(cityAdapter);
		            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				} else {
					cityAdapter.clear();
					cityAdapter.addAll(arrayList);
				}
				// The old row index is meaningless for new results, so its check is cleared and
				// checkedPosition reset to -1.
				if (checkedPosition >= 0) {
					listView.setItemChecked(checkedPosition, false);
				}
				checkedPosition=-1;
			} catch (Exception e) {
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			return searchCities(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showCities((Void)result);
		}

	}	
}
