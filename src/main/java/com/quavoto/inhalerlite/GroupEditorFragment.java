/*
 * Edits the settings of the group identified by groupId: it fills a form from a remote record or
 * from saved state, keeps each edit in a field, and sends the fields back when Done is pressed.
 * onCreate reads the launch arguments and then any saved Bundle. onCreateView looks up the
 * widgets, calls bindViews to push the field values into them and attach listeners that write
 * later edits back, and calls loadGroup until a load has returned a record. loadGroup fetches on a
 * plain thread and hands the result to a main-thread Handler, which copies it into the fields and
 * calls bindViews again. SaveGroupTask sends the fields in one call, then shows a captcha, a
 * validation screen or an error dialog when the call fails. onSaveInstanceState writes the same
 * keys that onCreate restores.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.GroupCategory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class GroupEditorFragment extends Fragment {
	
    /**
     * View references assigned in onCreateView. bindViews, the label updaters and SaveGroupTask
     * use them without null checks, so none of these may run before onCreateView has filled them.
     */
    Button doneButton;
    Button cancelButton;
    Spinner groupTypeSpinner;
    Spinner groupSubjectSpinner;
    Spinner wallSpinner;
    Spinner topicsSpinner;
    Spinner photosSpinner;
    Spinner videosSpinner;
    Spinner audiosSpinner;
    Spinner docsSpinner;
    Spinner wikiSpinner;
    /**
     * Wait dialog shown during a save. It is created in onPreExecute, or in onCreateView when the
     * view is rebuilt while a save is still running, and it is cancelled in handleResult.
     */
    ProgressDialog progressDialog;
    EditText titleEditText;
    EditText descriptionEditText;
    EditText addressEditText;
    EditText websiteEditText;
    EditText emailEditText;
    EditText phoneEditText;
    /**
     * Built in onCreate only when AccountCache.token is non-null, so it stays null if no token was
     * present then. loadGroup and SaveGroupTask call it directly.
     */
    com.perm.kate.api.a_2 api;
    /**
     * Set to the hosting activity in onCreateView. loadGroup, bindViews, handleResult and the
     * label updaters build dialogs, adapters and strings from it.
     */
    Context context;
    Button startDateButton;
    Button startTimeButton;
    Button finishDateButton;
    Button finishTimeButton;
    ViewGroup eventDates;
    LinearLayout groupLayout;
    LinearLayout publicLayout;
    Spinner publicCategorySpinner;
    Spinner publicSubcategorySpinner;
    
    /**
     * Both lists come from the same loaded field, groupData.y. A load assigns publicCategories
     * when isPublic and subjectList otherwise, and both lists go into and come out of the Bundle
     * as parcelable lists.
     */
    ArrayList<GroupCategory> publicCategories;
    ArrayList<GroupCategory> subjectList;

    /**
     * Current text of each editable field. The TextWatchers in bindViews keep these in sync and
     * sendGroup reads them. While one is null, bindViews leaves the matching EditText as it is.
     */
    String name;
    String description;
    String shortAddress;
    String website;
    String email;
    String phone;
    
    /**
     * Taken from the "id" argument, which defaults to 0 when the key is absent, or from the saved
     * Bundle. Cancel, the save call and a successful creator-flow save all pass it on.
     */
    Long groupId;
    
    /**
     * Spinner positions are stored as they are. Each value is both the index given to setSelection
     * and the number sent to the server, so the order of entries in each spinner resource decides
     * what value goes out. groupSubject is the exception: bindViews stores a category's a field in
     * it, not a position.
     */
    int groupType = 0;
    int groupSubject = 0;
    int wall = 0;
    int topics = 0;
    int photos = 0;
    int videos = 0;
    int audios = 0;
    int docs = 0;
    int wiki = 0;
    
    CheckBox linksCheckBox;
    CheckBox photosCheckBox;
    CheckBox videosCheckBox;
    CheckBox audiosCheckBox;
    CheckBox topicsCheckBox;
    CheckBox eventsCheckBox;
    CheckBox placesCheckBox;
    CheckBox contactsCheckBox;
    
    /**
     * Checkbox states, 1 when ticked and 0 when not, sent as ints under their own parameter names.
     */
    int links = 0;
    int events = 0;
    int places = 0;
    int contacts = 0;

    /**
     * True from onPreExecute until handleResult. onCreateView reads it to re-show the wait dialog
     * and keep Done disabled. It is not written to the Bundle, so it only matters when the same
     * instance rebuilds its view during a save.
     */
    boolean saving = false;
    
    /**
     * Comes from the "from_creator" argument. When true, title and description are taken from the
     * arguments, and both Cancel and a successful save call Utils.startGroup before finishing the
     * activity.
     */
    boolean fromCreator = false;
    
    /**
     * When true, the public section with its category and subcategory spinners is shown and both
     * category ids are sent. When false, the group section is shown instead.
     */
    boolean isPublic = false;
    
    /**
     * Event start parts. Hour, minute and month use -1 to mean unset, and day and year use 0.
     * Month is zero-based as in Calendar, so 0 means January.
     */
    int startHour = -1;
    int startMinute = -1;
    int startDay = 0;
    int startMonth = -1;
    int startYear = 0;
    
    int finishHour = -1;
    int finishMinute = -1;
    int finishDay = 0;
    int finishMonth = -1;
    int finishYear = 0;
    
    /**
     * Server ids of the chosen category and subcategory. They differ from publicCategorySelection
     * and publicSubcategorySelection, which are positions in publicCategories and in the chosen
     * category's c list.
     */
    int publicCategoryId = 0;
	int publicSubcategoryId = 0;
	
    int publicCategorySelection = 0;
	int publicSubcategorySelection = 0;
    
    /**
     * Comes from the "is_event" argument. It keeps the event date row visible and adds the start
     * and finish dates to the save.
     */
    boolean isEvent = false;
    /**
     * True while the address text differs from initAddress. The address watcher updates it on each
     * change, and it is saved and restored with the other fields.
     */
    boolean addressChanged = false;
    /**
     * Set once a load returns a record. It is also restored from saved state, so a rebuilt view
     * does not fetch the group again.
     */
    boolean dataLoaded = false;
    /**
     * Address as last loaded. sendGroup sends the "address" parameter only when shortAddress
     * differs from it.
     */
    String initAddress = "";
    /**
     * Result of the last api.e call. It is written on the worker thread and read by the Handler on
     * the main thread after the message arrives.
     */
    private com.perm.kate.api.w groupData;

    /**
     * Takes each category's b field in order, so position i in a spinner built from the result is
     * index i in cats. A null list gives an empty list rather than an exception.
     */
    private List<String> groupCategoryNames(
			ArrayList<GroupCategory> cats) {
        List<String> result = new ArrayList<String>();
        
        if (cats == null) return result;
        for (int i = 0; i < cats.size(); ++i){
            result.add(cats.get(i).b);
        }
        return result;
	}
    
	/**
	 * Set by the worker thread after api.e returns without throwing. The wait dialog's cancel
	 * listener checks it to decide whether to close the activity.
	 */
	boolean dataReady = false;
    
    /**
     * Shows a cancellable wait dialog, runs api.e(groupId) on a new thread and posts to a Handler
     * created here. The Handler applies the result to the fields and the views, then cancels the
     * dialog.
     */
    private void loadGroup() {
        final ProgressDialog data_dialog = new ProgressDialog(context);
        data_dialog.setIndeterminate(true);
        data_dialog.setMessage(context.getString(R.string.plasewait));
        data_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// This runs both when the user cancels and when the Handler calls
				// data_dialog.cancel(). Either way, if no record arrived, the editor's activity is
				// closed.
				if (!dataReady) getActivity().finish();
				
			}
		});
        data_dialog.show();

        // A Handler built with no arguments is tied to the calling thread's looper. loadGroup is
        // called from onCreateView on the main thread, so handleMessage can touch views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	try {
                	// When the load threw, groupData stays null, the field copy is skipped, and
                	// only the dialog is cancelled.
                	if (groupData != null) {
                		dataLoaded = true;
                		
                		name = groupData.a;
                		description = groupData.b;
                		shortAddress = groupData.c;
                		website = groupData.n;
                		email = groupData.o;
                		phone = groupData.p;
                		groupSubject = groupData.m;
                		wall = groupData.e;
                		topics = groupData.j;
                		photos = groupData.f;
                		videos = groupData.g;
                		audios = groupData.h;
                		links = groupData.t;
                		events = groupData.v;
                		places = groupData.u;
                		contacts = groupData.s;
                		docs = groupData.i;
                		wiki = groupData.k;
                		groupType = groupData.l;
                		publicCategoryId = groupData.w;
                		publicSubcategoryId = groupData.x;
                		// Which list the categories fill depends on isPublic, and bindViews builds
                		// the matching spinner only for a non-null list.
                		if(isPublic)publicCategories = groupData.y;
                		else subjectList = groupData.y;
                		
                		// The stored times are in seconds, so they are multiplied by 1000 to get
                		// the milliseconds Calendar expects, and the parts are read in the
                		// device's default time zone. A value of zero or less leaves the parts at
                		// their unset markers. Example in a UTC zone: 3600 becomes 3,600,000 ms,
                		// which gives hour 1, minute 0, year 1970, month 0, day 1.
                		Calendar cal = Calendar.getInstance();
                		if(groupData.q>0){
                			cal.setTimeInMillis(groupData.q * 1000);
                			startHour = cal.get(Calendar.HOUR_OF_DAY);
                			startMinute = cal.get(Calendar.MINUTE);
                			startYear = cal.get(Calendar.YEAR);
                			startMonth = cal.get(Calendar.MONTH);
                			startDay = cal.get(Calendar.DAY_OF_MONTH);
                		}
                		if(groupData.r>0){
                			cal.setTimeInMillis(groupData.r * 1000);
                			finishHour = cal.get(Calendar.HOUR_OF_DAY);
                			finishMinute = cal.get(Calendar.MINUTE);
                			finishYear = cal.get(Calendar.YEAR);
                			finishMonth = cal.get(Calendar.MONTH);
                			finishDay = cal.get(Calendar.DAY_OF_MONTH);
                		}
                		
                		// Runs bindViews again so the views show the loaded values.
                		// setOnItemSelectedListener replaces the earlier listeners, but
                		// addTextChangedListener adds to them, so each EditText collects one
                		// watcher per call; they all write the same field.
                		bindViews();
                		// Reset after bindViews because setText there fires the address watchers
                		// while initAddress still holds its old value, which would mark the loaded
                		// address as changed. initAddress then takes the loaded address as the new
                		// baseline.
                		addressChanged = false;
                		initAddress = shortAddress;
                		
                	}
                	// Reached whether or not a record arrived. cancel() also fires the cancel
                	// listener set above.
                	data_dialog.cancel();
					
            		
            	} catch (Exception ex) {
            		Utils.logError("Error: " + ex.getMessage());
            	}
                
            }
        };
        Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The result goes into the shared field here, off the main thread. dataReady
					// is set only when the call did not throw.
					groupData = api.e(groupId);
					dataReady = true;
					handler.sendEmptyMessage(0);
				} catch (Exception ex) {
					Utils.logError("Error " + ex.getMessage());
				}
				handler.sendEmptyMessage(0);
			}
		});
        thread.start();
    }
    
    
    /**
     * Pushes each field into its widget and attaches a listener that copies later edits back into
     * the same field, so the fields, not the views, hold the form's state. It is called from
     * onCreateView and again after a load, so every step here must allow running twice on the same
     * widgets.
     */
    private void bindViews() {
    	
    	
    	cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fromCreator) {
					Utils.startGroup(groupId);
				}
				getActivity().finish();
			}
		});
    	
    	if (name != null) titleEditText.setText(name);
    	titleEditText.addTextChangedListener(new TextWatcher() {
			
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) { name = s.toString(); }
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) { }
    		
    		@Override
    		public void afterTextChanged(Editable s) { }
		});
		
		if (description != null) descriptionEditText.setText(description);
		descriptionEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { description = s.toString(); }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		if (shortAddress != null) addressEditText.setText(shortAddress);
		addressEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				shortAddress = s.toString();
				// The address is compared with initAddress on every change, so typing the loaded
				// text back clears the flag again.
				addressChanged = !(shortAddress.equals(initAddress));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		if (website != null) websiteEditText.setText(website);
		websiteEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				website = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		if (email != null) emailEditText.setText(email);
		emailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				email = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		if (phone != null) phoneEditText.setText(phone);
		phoneEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				phone = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Each settings spinner is positioned by its stored int and writes back the chosen
		// position. The stored value is therefore an index into that spinner's entries.
		groupTypeSpinner.setSelection(groupType);
		groupTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	groupType = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		
		// The subject spinner is built only when a list was loaded or restored. The selection is
		// found by matching each entry's a field with groupSubject; when no entry matches, this
		// loop sets no selection.
		if (subjectList != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
		            R.layout.simple_spinner_item, groupCategoryNames(subjectList));
			groupSubjectSpinner.setAdapter(adapter);
			groupSubjectSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            	// Stores the chosen category's a field rather than the position, unlike the
	            	// other settings spinners.
	            	groupSubject = subjectList.get(position).a;
	            	
	            }
	            
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {
	            }

			});
			for (int i = 0; i < subjectList.size(); i++) if (subjectList.get(i).a == groupSubject) {
				groupSubjectSpinner.setSelection(i); break;
			}
		}
		
		wallSpinner.setSelection(wall);
		wallSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	wall = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		topicsSpinner.setSelection(topics);
		topicsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	topics = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		photosSpinner.setSelection(photos);
		photosSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	photos = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		
		videosSpinner.setSelection(videos);
		videosSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	videos = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		
		audiosSpinner.setSelection(audios);
		audiosSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	audios = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		
		// The subcategory listener is attached first, so it is in place when the category listener
		// swaps in a new subcategory adapter. Next the category spinner is positioned by id and
		// the subcategory is matched by id. Last, the subcategory adapter for
		// publicCategorySelection is rebuilt and publicSubcategorySelection is applied directly.
		if(publicCategories!=null) {
			publicSubcategorySpinner
			.setOnItemSelectedListener(new OnItemSelectedListener() {

		            @Override
		            public void onItemSelected(AdapterView<?> parent,
		                                       View view, int position, long id) {
		            	publicSubcategorySelection = position;
		            	try {
		            		// The subcategory id is looked up through the current category
		            		// position. Any exception, such as a position outside the list while
		            		// adapters are being swapped, is discarded, and the previous id is
		            		// kept.
		            		if(publicCategories!=null)publicSubcategoryId = publicCategories.get(publicCategorySelection).c.get(position).a;
		            	} catch (Exception ex){}
			            }

		            @Override
		            public void onNothingSelected(AdapterView<?> parent) {
		            }

				});
			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(context,
		            R.layout.simple_spinner_item, groupCategoryNames(publicCategories));
			publicCategorySpinner.setAdapter(categoryAdapter);
			publicCategorySpinner
			.setOnItemSelectedListener(new OnItemSelectedListener() {

		            @Override
		            public void onItemSelected(AdapterView<?> parent,
		                                       View view, int position, long id) {
		            	// Changing the category rebuilds the subcategory list from that category's
		            	// c. A non-zero publicSubcategoryId is matched in the new list; otherwise
		            	// the first entry is picked. Example: category 0 has id 5 and subs with
		            	// ids 7 and 9, and publicSubcategoryId is 9; choosing position 0 sets
		            	// publicCategoryId 5 and selects sub position 1. A category with no c
		            	// clears the adapter.
		            	publicCategorySelection = position;
		            	if(publicCategories!=null)publicCategoryId = publicCategories.get(position).a;
			            	if (publicCategories.get(position).c != null) {
			            		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					            R.layout.simple_spinner_item, groupCategoryNames(publicCategories.get(position).c));
			            	    publicSubcategorySpinner.setAdapter(adapter);
			            	    if (publicSubcategoryId != 0) selectPublicSubcategory();
			            	    else publicSubcategorySpinner.setSelection(0);
			            	} else {
			            		publicSubcategorySpinner.setAdapter(null);
			            	}
		            }

		            @Override
		            public void onNothingSelected(AdapterView<?> parent) {
		            }

				});
			// The category is matched by id because ids are what was loaded or saved. If no entry
			// has publicCategoryId, this loop does not move the spinner.
			for(int i = 0; i< publicCategories.size(); i++) {
				if(publicCategories.get(i).a==publicCategoryId){ publicCategorySpinner.setSelection(i);break; }
			}
			// selectPublicSubcategory indexes with publicCategorySelection, so it uses whatever
			// category position that field holds at this moment.
			selectPublicSubcategory();
			
			// Rebuilds the subcategory adapter for the stored category position and restores the
			// stored subcategory position, so a restored form shows the same pair. Any exception,
			// such as an out-of-range position, is logged and the spinner is left as it was.
			try{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
			            R.layout.simple_spinner_item, groupCategoryNames(publicCategories.get(publicCategorySelection).c));
				publicSubcategorySpinner.setAdapter(adapter);
				publicSubcategorySpinner.setSelection(publicSubcategorySelection);
		    }catch (Exception ex){Utils.logError("Some error: "+ex.getMessage());}
		}
		
		docsSpinner.setSelection(docs);
		docsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	docs = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		wikiSpinner.setSelection(wiki);
		wikiSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	wiki = position;
            	
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		});
		
		// Saves only when name is non-null. The two nulls stand in the captcha sid and key slots
		// for an attempt without a captcha.
		doneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (name != null) {
					new SaveGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
				}
			}
		});
		
		// Each box is ticked exactly when its stored value is 1. photos, videos, audios and topics
		// are also written by the spinners above, so whichever widget changed last decides the
		// value sent.
		linksCheckBox.setChecked(links == 1);
		linksCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				links = isChecked? 1: 0;
				
			}
		});
		
		photosCheckBox.setChecked(photos == 1);
		photosCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				photos = isChecked? 1: 0;
				
			}
		});
		
		videosCheckBox.setChecked(videos == 1);
		videosCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				videos = isChecked? 1: 0;
				
			}
		});
		
		audiosCheckBox.setChecked(audios == 1);
		audiosCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				audios = isChecked? 1: 0;
				
			}
		});
		
		topicsCheckBox.setChecked(topics == 1);
		topicsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				topics = isChecked? 1: 0;
				
			}
		});
		
		eventsCheckBox.setChecked(events == 1);
		eventsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				events = isChecked? 1: 0;
				
			}
		});
		
		placesCheckBox.setChecked(places == 1);
		placesCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				places = isChecked? 1: 0;
				
			}
		});
		
		contactsCheckBox.setChecked(contacts == 1);
		contactsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				contacts = isChecked? 1: 0;
				
			}
		});
		
		// Stores the picked date and labels the button with the full month name; updateStartLabels
		// uses the short form. monthOfYear is zero-based, so choosing March gives 2.
		OnDateSetListener onStartDateSet = new OnDateSetListener(){

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				startYear = year;
				startMonth = monthOfYear;
				startDay = dayOfMonth;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				SimpleDateFormat sdf = new SimpleDateFormat(
                        "dd MMMM yyyy");
				
                startDateButton.setText(sdf.format(c.getTime()));
			}
		};
		startDateButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// When any date part is unset, today's year, month and day are stored before the
				// picker opens, so they stay set even if the dialog is dismissed.
				Calendar c = Calendar.getInstance();
				if(startDay==0 || startMonth==-1 || startYear==0){
					startYear = c.get(Calendar.YEAR);
					startMonth = c.get(Calendar.MONTH);
					startDay = c.get(Calendar.DAY_OF_MONTH);
				}
				
				
				DatePickerDialog d = new DatePickerDialog(getActivity(),
						onStartDateSet, startYear, startMonth,
						startDay);
				d.show();
			}
			
		});
		
		OnTimeSetListener onStartTimeSet = new OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startMinute = minute;
				startHour = hourOfDay;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				
				SimpleDateFormat sdf = new SimpleDateFormat(
		                "HH:mm");
				
                startTimeButton.setText(sdf.format(c.getTime()));
				
			}
		};
		startTimeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// The same applies to the time: an unset hour or minute is replaced by the current
				// one before the picker shows.
				if(startHour==-1 || startMinute==-1){
					startHour = c.get(Calendar.HOUR_OF_DAY);
					startMinute = c.get(Calendar.MINUTE);
				}
				// The final true asks for the 24-hour picker, which matches the HH:mm labels.
				new TimePickerDialog(getActivity(),
						onStartTimeSet, startHour, startMinute,
						true).show();
			}
			
		});
		// Sets the first labels from the restored or loaded values, or shows the set-time and
		// set-date prompts when the parts are unset.
		updateStartLabels();
		
		OnDateSetListener onFinishDateSet = new OnDateSetListener(){

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				finishYear = year;
				finishMonth = monthOfYear;
				finishDay = dayOfMonth;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				SimpleDateFormat sdf = new SimpleDateFormat(
                        "dd MMMM yyyy");
				
                finishDateButton.setText(sdf.format(c.getTime()));
			}
		};
		finishDateButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				if(finishDay==0 || finishMonth==-1 || finishYear==0){
					finishYear = c.get(Calendar.YEAR);
					finishMonth = c.get(Calendar.MONTH);
					finishDay = c.get(Calendar.DAY_OF_MONTH);
				}
				
				
				DatePickerDialog d = new DatePickerDialog(getActivity(),
						onFinishDateSet, finishYear, finishMonth,
						finishDay);
				d.show();
			}
			
		});
		
		OnTimeSetListener onFinishTimeSet = new OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				finishMinute = minute;
				finishHour = hourOfDay;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				
				SimpleDateFormat sdf = new SimpleDateFormat(
		                "HH:mm");
				
                finishTimeButton.setText(sdf.format(c.getTime()));
				
			}
		};
		finishTimeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				if(finishHour==-1 || finishMinute==-1){
					finishHour = c.get(Calendar.HOUR_OF_DAY);
					finishMinute = c.get(Calendar.MINUTE);
				}
				new TimePickerDialog(getActivity(),
						onFinishTimeSet, finishHour, finishMinute,
						true).show();
			}
			
		});
		updateFinishLabels();
	}
	
    /**
     * Moves the subcategory spinner to the entry whose a equals publicSubcategoryId, within the
     * category at publicCategorySelection. It returns early when that category has no c and leaves
     * the spinner unchanged when nothing matches. When the position is out of range, the exception
     * is logged rather than thrown.
     */
    private void selectPublicSubcategory() {
    	try{
		if(publicCategories!=null){
			if(publicCategories.get(publicCategorySelection).c == null) return;
			for (int i = 0; i < publicCategories.get(publicCategorySelection).c
					.size(); i++)
				if (publicCategories.get(publicCategorySelection).c.get(i).a == publicSubcategoryId) {
					publicSubcategorySpinner.setSelection(i);
					break;
				}
			}
    	}catch (Exception ex){Utils.logError("E: "+ex.getMessage());}
	}
    
	/**
	 * Labels both start buttons from the stored parts. The time uses HH:mm on a Calendar with only
	 * hour and minute replaced, so startHour 9 and startMinute 5 show as 09:05.
	 */
	private void updateStartLabels() {
    	if(startHour==-1 || startHour==-1){
    		startTimeButton.setText(context.getString(R.string.set_time));
    	}
    	else{
    		Calendar c = Calendar.getInstance();
			c.set(Calendar.MINUTE, startMinute);
			c.set(Calendar.HOUR_OF_DAY, startHour);
			
			SimpleDateFormat sdf = new SimpleDateFormat(
	                "HH:mm");
			
            startTimeButton.setText(sdf.format(c.getTime()));
    	}
    	
    	// If any date part is unset, the prompt is shown. Otherwise today's Calendar gets year,
    	// month and day replaced and is shown as day, abbreviated month and year.
    	if(startDay==0 || startMonth==-1 || startYear==0){
    		startDateButton.setText(context.getString(R.string.set_date));
    	}
    	else{
    		Calendar c = Calendar.getInstance();
    		c.set(Calendar.YEAR, startYear);
			c.set(Calendar.MONTH, startMonth);
			c.set(Calendar.DAY_OF_MONTH, startDay);
			
			SimpleDateFormat sdf = new SimpleDateFormat(
	                "dd MMM yyyy");
			
            startDateButton.setText(sdf.format(c.getTime()));
    	}
    	
	}
    
    /**
     * Same steps as updateStartLabels, applied to the finish parts and the finish buttons.
     */
    private void updateFinishLabels() {
    	if(finishHour==-1 || finishHour==-1){
    		finishTimeButton.setText(context.getString(R.string.set_time));
    	}
    	else{
    		Calendar c = Calendar.getInstance();
			c.set(Calendar.MINUTE, finishMinute);
			c.set(Calendar.HOUR_OF_DAY, finishHour);
			
			SimpleDateFormat sdf = new SimpleDateFormat(
	                "HH:mm");
			
            finishTimeButton.setText(sdf.format(c.getTime()));
    	}
    	
    	if(finishDay==0 || finishMonth==-1 || finishYear==0){
    		finishDateButton.setText(context.getString(R.string.set_date));
    	}
    	else{
    		Calendar c = Calendar.getInstance();
    		c.set(Calendar.YEAR, finishYear);
			c.set(Calendar.MONTH, finishMonth);
			c.set(Calendar.DAY_OF_MONTH, finishDay);
			
			SimpleDateFormat sdf = new SimpleDateFormat(
	                "dd MMM yyyy");
			
            finishDateButton.setText(sdf.format(c.getTime()));
    	}
	
	}

	/**
	 * Loads apiError.c into the captcha image with the shared ImageLoader. OK starts a new
	 * SaveGroupTask with apiError.d and the typed text as its two arguments, while the cancel
	 * button closes the dialog and leaves the form as edited. A null apiError shows nothing.
	 */
	public void showCaptcha(final com.perm.kate.api.aa apiError){
        if (apiError!=null){
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());

            View captchaView=View.inflate(getActivity(), R.layout.captcha, null);
            final EditText captchaInput = (EditText) captchaView.findViewById(R.id.textView);
            ImageView captchaImage = (ImageView) captchaView.findViewById(R.id.imageView);
            ImageLoader di=ImageLoader.getInstance();
            di.displayImage(apiError.c, captchaImage);

            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	new SaveGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiError.d, captchaInput.getText().toString());
                }
            });
            builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setView(captchaView);
            builder.show();
        }
	}
    
    /**
     * Handles one save attempt. onPreExecute disables Done and shows the wait dialog,
     * doInBackground sends the form through sendGroup, and onPostExecute passes to handleResult.
     * The result fields are written in the background and read afterwards. Every attempt creates a
     * new instance, since an AsyncTask runs only once.
     */
    class SaveGroupTask extends AsyncTask<Object, Void, Void> {
        boolean success=false;
        com.perm.kate.api.aa apiError;
        String errorMessage;
        boolean captchaWasNeeded=false;

        /**
         * args[0] and args[1] are passed on unchanged as captchaSid and captchaKey; both are null
         * for an attempt without a captcha.
         */
        protected Void sendGroup(Object... args){
            try {
                String captchaSid= (String) args[0];
                String captchaKey=(String)args[1];

                Bundle parameters = new Bundle();
                parameters.putString("title", name);
                parameters.putString("description", description);
                // The address is sent only when it differs from the loaded one. Example:
                // initAddress "a" with shortAddress "a" leaves it out, while "b" sends it.
                if(!(initAddress.equals(shortAddress))) parameters.putString("address", shortAddress);
                parameters.putString("website", website);
                parameters.putInt("access", groupType);
                parameters.putInt("subject", groupSubject);
                parameters.putString("email", email);
                parameters.putString("phone", phone);
                parameters.putInt("wall", wall);
                parameters.putInt("topics", topics);
                parameters.putInt("photos", photos);
                // The keys are the parameter names sent to the server: the videos and audios
                // fields go out as "video" and "audio".
                parameters.putInt("video", videos);
                parameters.putInt("audio", audios);
                parameters.putInt("links", links);
                parameters.putInt("events", events);
                parameters.putInt("places", places);
                parameters.putInt("contacts", contacts);
                parameters.putInt("docs", docs);
                parameters.putInt("wiki", wiki);
                
                // Category ids are sent only for the public layout, where the public spinners set
                // them.
                if(isPublic){
                	parameters.putInt("public_category", publicCategoryId);
                	parameters.putInt("public_subcategory", publicSubcategoryId);
                }
                
                // Each date is turned into epoch seconds from its five parts and sent only when
                // the result is positive, so a non-positive result leaves that date out.
                if(isEvent){
                	long start = Utils.toEpochSeconds(startYear, startMonth, startDay, startHour, startMinute);
                	if(start>0) parameters.putLong("event_start_date", start);
                	
                	long finish = Utils.toEpochSeconds(finishYear, finishMonth, finishDay, finishHour, finishMinute);
                	if(finish>0) parameters.putLong("event_finish_date", finish);
                }
                
                // success takes the boolean returned by api.a. On every exception path below it
                // stays false, because the exceptions occur before this assignment.
                success=api.a(groupId, parameters, captchaSid, captchaKey);
            } catch (NullPointerException ex){
                success=false;
                this.errorMessage = ex.getMessage();
                Utils.logError("Can't send message. " + ex.getMessage());
            } catch (IOException ex){
                this.errorMessage = ex.getMessage();
                success=false;
                ex.printStackTrace();
            } catch (JSONException ex){
                success=false;
                this.errorMessage = ex.getMessage();
                ex.printStackTrace();
            } catch (com.perm.kate.api.aa e){
                this.apiError=e;
                this.errorMessage = e.getMessage();
                if (e.d!=null){
                    success=false;
                    this.captchaWasNeeded=true;
                }
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread. It clears saving and re-enables Done before choosing a branch,
         * in this order: captcha first, then success, then code 17, which opens ValidationActivity
         * with apiError.b, and finally a dialog with the error text. Exceptions raised here are
         * caught and discarded.
         */
        protected void handleResult(Void arg) {
            super.onPostExecute(arg);
            saving = false;
            try{
                progressDialog.cancel();
                doneButton.setEnabled(true);
                if (captchaWasNeeded) showCaptcha(apiError);
                else if (success){
                	if (fromCreator) {
						Utils.startGroup(groupId);
					} else {
						// From the creator flow the group screen is opened instead; otherwise
						// RESULT_OK goes back to whatever started this activity for a result.
						getActivity().setResult(Activity.RESULT_OK);
					}
                	getActivity().finish();
                } else {
                	if (apiError != null && apiError.a == 17) {
						Intent intent = new Intent(context, ValidationActivity.class);
						intent.putExtra("redirect_url", apiError.b);
						// The result comes back to onActivityResult with request code 111, which
						// retries the save on RESULT_OK.
						startActivityForResult(intent, 111);
					} else {
						AlertDialog.Builder builder=new AlertDialog.Builder(context);
						// apiError's message is preferred; errorMessage is used only when no API
						// error was caught.
						builder.setMessage(apiError != null ? apiError.getMessage() : errorMessage);
						builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
                }
            } catch (Exception ex){}
        }

        @Override
        protected Void doInBackground(Object... args) {
            return sendGroup(args);
        }

        protected void onPostExecute(Void result) {
            handleResult(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saving = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
            // Cancelling this dialog only hides it: the task keeps running, and handleResult still
            // runs when it ends.
            progressDialog.setCancelable(true);
            progressDialog.show();
            doneButton.setEnabled(false);
            
        }
    }

	/**
	 * Retries the save without a captcha when ValidationActivity returns RESULT_OK for request 111
	 * and a title is set. Other request codes and results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 111) {
			if (resultCode == Activity.RESULT_OK) {
				if (name != null) {
					new SaveGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
				}
			}
		}
	}

	/**
	 * Arguments are read first and saved state second, so after recreation the saved values win,
	 * including name and description over the creator's arguments.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getActivity().invalidateOptionsMenu();
            Bundle arguments = getArguments();
            if (arguments != null) {
            	// getLong returns 0 when the "id" key is missing; the creator flow also takes the
            	// title and description from the arguments.
            	groupId = arguments.getLong("id", 0);
            	fromCreator = arguments.getBoolean("from_creator", false);
            	if (fromCreator) {
            		name = arguments.getString("name");
            		description = arguments.getString("description");
            	}
            	isEvent = arguments.getBoolean("is_event", false);
            	isPublic = arguments.getBoolean("is_public", false);
            }
            
            if (savedInstanceState != null) {
            	name = savedInstanceState.getString("name");
                description = savedInstanceState.getString("description");
                // short_address falls back to an empty string; the other strings come back null
                // when their keys are absent.
                shortAddress = savedInstanceState.getString("short_address", "");
                website = savedInstanceState.getString("website");
                email = savedInstanceState.getString("email");
                phone = savedInstanceState.getString("phone");
                
                groupType = savedInstanceState.getInt("group_type");
                groupSubject = savedInstanceState.getInt("group_subject");
                wall = savedInstanceState.getInt("wall");
                topics = savedInstanceState.getInt("topics");
                photos = savedInstanceState.getInt("photos");
                videos = savedInstanceState.getInt("videos");
                audios = savedInstanceState.getInt("audios");
                links = savedInstanceState.getInt("links");
                events = savedInstanceState.getInt("events");
                places = savedInstanceState.getInt("places");
                contacts = savedInstanceState.getInt("contacts");
                docs = savedInstanceState.getInt("docs");
                wiki = savedInstanceState.getInt("wiki");
                
                groupId = savedInstanceState.getLong("id");
                fromCreator = savedInstanceState.getBoolean("from_creator");
                isEvent = savedInstanceState.getBoolean("is_event");
                
                startHour = savedInstanceState.getInt("start_hour", -1);
                startMinute = savedInstanceState.getInt("start_minute", -1);
                startDay = savedInstanceState.getInt("start_day", 0);
                startMonth = savedInstanceState.getInt("start_month", -1);
                startYear = savedInstanceState.getInt("start_year", 0);
                
                finishHour = savedInstanceState.getInt("finish_hour", -1);
                finishMinute = savedInstanceState.getInt("finish_minute", -1);
                finishDay = savedInstanceState.getInt("finish_day", 0);
                finishMonth = savedInstanceState.getInt("finish_month", -1);
                finishYear = savedInstanceState.getInt("finish_year", 0);
                
                // "data_get" restores dataLoaded, so onCreateView skips the reload when a record
                // had already arrived.
                dataLoaded = savedInstanceState.getBoolean("data_get", false);
                addressChanged = savedInstanceState.getBoolean("address_changed", false);
                
                isPublic = savedInstanceState.getBoolean("is_public", false);
                publicCategoryId = savedInstanceState.getInt("public_category_id", 0);
                publicSubcategoryId = savedInstanceState.getInt("public_subcategory_id", 0);
                
                publicCategorySelection = savedInstanceState.getInt("public_category_selection", 0);
                publicSubcategorySelection = savedInstanceState.getInt("public_subcategory_selection", 0);
                
                // The category lists come back as parcelables, so the spinners can be rebuilt
                // without a new load.
                publicCategories = savedInstanceState.getParcelableArrayList("public_categories");
                subjectList = savedInstanceState.getParcelableArrayList("subject_list");
                
                initAddress = savedInstanceState.getString("init_address");
            }
            // The client is built from the cached token and the app id; without a token it stays
            // null.
            if (AccountCache.token != null) {
				api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
			}

    }

    /**
     * Inflates the layout without a parent, sets context, finds each widget, shows only the
     * sections that apply, then calls bindViews and, unless data is loaded, loadGroup. bindViews
     * must come after every findViewById, since it touches all the widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_editor_fragment, null);
        context = getActivity();
        // The wait dialog is not part of saved state, so it is recreated here when this instance
        // is still saving.
        if(progressDialog==null && saving){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        doneButton = (Button) view.findViewById(R.id.done_button);
        titleEditText = (EditText) view.findViewById(R.id.title_edit_text);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        doneButton.setEnabled(!saving);
        descriptionEditText = (EditText) view.findViewById(R.id.description_edit_text);
        addressEditText = (EditText) view.findViewById(R.id.address_edit_text);
        websiteEditText = (EditText) view.findViewById(R.id.website_edit_text);
        emailEditText = (EditText) view.findViewById(R.id.email_edit_text);
        phoneEditText = (EditText) view.findViewById(R.id.phone_edit_text);
        
        groupTypeSpinner = (Spinner) view.findViewById(R.id.group_type_spinner);
        groupSubjectSpinner = (Spinner) view.findViewById(R.id.group_subject_spinner);
        wallSpinner = (Spinner) view.findViewById(R.id.wall_spinner);
        topicsSpinner = (Spinner) view.findViewById(R.id.topics_spinner);
        photosSpinner = (Spinner) view.findViewById(R.id.photos_spinner);
        videosSpinner = (Spinner) view.findViewById(R.id.videos_spinner);
        audiosSpinner = (Spinner) view.findViewById(R.id.audios_spinner);
        docsSpinner = (Spinner) view.findViewById(R.id.docs_spinner);
        wikiSpinner = (Spinner) view.findViewById(R.id.wiki_spinner);
        
        startDateButton = (Button) view.findViewById(R.id.start_date_button);
        startTimeButton = (Button) view.findViewById(R.id.start_time_button);
        finishDateButton = (Button) view.findViewById(R.id.finish_date_button);
        finishTimeButton = (Button) view.findViewById(R.id.finish_time_button);
        eventDates = (ViewGroup) view.findViewById(R.id.event_dates);
        
        groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        publicLayout = (LinearLayout) view.findViewById(R.id.public_layout);
        
        linksCheckBox = (CheckBox) view.findViewById(R.id.links_checkbox);
        photosCheckBox = (CheckBox) view.findViewById(R.id.photos_checkbox);
        videosCheckBox = (CheckBox) view.findViewById(R.id.videos_checkbox);
        audiosCheckBox = (CheckBox) view.findViewById(R.id.audios_checkbox);
        topicsCheckBox = (CheckBox) view.findViewById(R.id.topics_checkbox);
        eventsCheckBox = (CheckBox) view.findViewById(R.id.events_checkbox);
        placesCheckBox = (CheckBox) view.findViewById(R.id.places_checkbox);
        contactsCheckBox = (CheckBox) view.findViewById(R.id.contacts_checkbox);
        
        publicCategorySpinner = (Spinner) view.findViewById(R.id.public_category_spinner);
        publicSubcategorySpinner = (Spinner) view.findViewById(R.id.public_subcategory_spinner);
        // The event row is hidden unless isEvent. Only one of the public and group sections is set
        // visible here, depending on isPublic.
        if (!isEvent) eventDates.setVisibility(View.GONE);
        if (isPublic) publicLayout.setVisibility(View.VISIBLE);
        else groupLayout.setVisibility(View.VISIBLE);
        
        bindViews();
        
        // Skipped after a load that returned a record, or after a restore that carried "data_get"
        // as true.
        if(!dataLoaded) loadGroup();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes every key that onCreate reads back. A key added here must be added there under the
     * same name, for example "data_get" for dataLoaded.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("name", name);
            outState.putString("description", description);
            outState.putString("short_address", shortAddress);
            outState.putString("website", website);
            outState.putString("email", email);
            outState.putString("phone", phone);
            
            outState.putInt("group_type", groupType);
            outState.putInt("group_subject", groupSubject);
            outState.putInt("wall", wall);
            outState.putInt("topics", topics);
            outState.putInt("photos", photos);
            outState.putInt("videos", videos);
            outState.putInt("audios", audios);
            outState.putInt("links", links);
            outState.putInt("events", events);
            outState.putInt("places", places);
            outState.putInt("contacts", contacts);
            outState.putInt("docs", docs);
            outState.putInt("wiki", wiki);
            
            
            outState.putLong("id", groupId);
            outState.putBoolean("from_creator", fromCreator);
            outState.putBoolean("is_event", isEvent);
            
            outState.putInt("start_hour", startHour);
            outState.putInt("start_minute", startMinute);
            outState.putInt("start_day", startDay);
            outState.putInt("start_month", startMonth);
            outState.putInt("start_year", startYear);
            
            outState.putInt("finish_hour", finishHour);
            outState.putInt("finish_minute", finishMinute);
            outState.putInt("finish_day", finishDay);
            outState.putInt("finish_month", finishMonth);
            outState.putInt("finish_year", finishYear);
            
            outState.putBoolean("data_get", dataLoaded);
            outState.putBoolean("address_changed", addressChanged);
            outState.putBoolean("is_public", isPublic);
            outState.putInt("public_category_id", publicCategoryId);
            outState.putInt("public_subcategory_id", publicSubcategoryId);
            
            outState.putInt("public_category_selection", publicCategorySelection);
            outState.putInt("public_subcategory_selection", publicSubcategorySelection);
            
            outState.putParcelableArrayList("public_categories", publicCategories);
            outState.putParcelableArrayList("subject_list", subjectList);
            
            outState.putString("init_address", initAddress);
    }

    /**
     * The one menu id listed here is consumed with no action; every other item goes to the default
     * handling, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.vkDocumentsAddMenu:
        	break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


}
