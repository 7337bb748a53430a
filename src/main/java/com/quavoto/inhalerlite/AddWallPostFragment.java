/*
 * Builds a wall post from a text box, a horizontal grid of attachments and settings dialogs, then
 * hands everything to UploaderService as one bundle when the post menu item is chosen. Attachments
 * arrive by three paths: the post JSON given in the arguments (onCreate, then loadExistingPost and
 * addAttachments), results from picker activities through onActivityResult, and poll and link
 * dialogs built in code. Each path adds an Attach through attachAdapter and raises attachCount,
 * which pickers and menus compare against 10. The fragment is retained, so its fields outlive view
 * recreation, and onCreateView reopens any dialog whose shown flag is still set.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Document;
import com.perm.kate.api.Photo;
import com.perm.kate.api.Video;
import com.perm.kate.api.VkPoll;
import com.perm.kate.api.VkPollAnswer;
import com.perm.utils.Attach;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Fragment for composing or editing a wall post with attachments
 */

public class AddWallPostFragment extends Fragment {
	
	/**
	 * Owner of the target wall, from the owner_id argument. A negative value is handled as a
	 * group: the photo picker then also gets is_admin and group_id, and the group options in the
	 * settings dialog depend on it.
	 */
	public Long ownerId;
	
	/**
	 * Parsed from wallMessage in onCreate when editing without fromNews. loadExistingPost reads
	 * its text and attachment list, and saving sends its e_3 value as post_id.
	 */
	public com.perm.kate.api.ba wp;
	/**
	 * Counterpart of wp used when fromNews is set. It is parsed with a second argument of false
	 * and read the same way by loadExistingPost and on save.
	 */
	public com.perm.kate.api.ad ci;
	
	/**
	 * JSON of the post being edited, from the wall_message argument. It is parsed once in
	 * onCreate, and a parse failure leaves wp and ci null, so loadExistingPost adds nothing.
	 */
	public String wallMessage;
	
	ImageButton photoButton;

	
	/**
	 * Same view as messageEdit, since both look up vkAddWallPostEditText. This reference gets the
	 * scrolling setup and the initial text.
	 */
	EditText scrollingEdit;
	
	/**
	 * Passed to AttachAdapter when the adapter is first created, and sent under the attaches key
	 * when the post is saved.
	 */
	ArrayList<Attach> attaches = new ArrayList<Attach>();
	
	ImageButton attachButton;
	ImageButton personButton;
	ImageButton overflowButton;

	/**
	 * Read from the random_key argument and passed unchanged to UploaderService on save.
	 */
	int randomKey;

	/**
	 * Read when handleAttachResult runs with type 20000. The bitmap is loaded from it, and its
	 * path becomes the item path.
	 */
	Uri pendingPhotoUri;
	
	/**
	 * Resolver fetched in onCreate. It is used to load picked images and the micro thumbnails of
	 * picked buckets.
	 */
	ContentResolver cr;
	
	TwoWayGridView attachGrid;
    AttachAdapter attachAdapter;
    
    EditText messageEdit;
    com.perm.kate.api.a_2 api;
    /**
     * Running total of attachment items. Every add path increments it, and the photo selector,
     * attach button and attach menu refuse to open at 10 or more. updateAttachLimit can raise it
     * to 9 without adding any items.
     */
    Integer attachCount = 0;
    /**
     * Counts items added with a set to 0 or 6, and removeAttachAt decrements it for both values.
     */
    Integer localImageCount = 0;
    /**
     * Incremented for each item added with a set to 1, whether from the post lists or from the
     * picker.
     */
    Integer vkPhotoCount = 0;
    Integer spareCount = 0;
    /**
     * Incremented for each item with a set to 2, from the post lists or the document picker, and
     * decremented by removeAttachAt.
     */
    Integer documentCount = 0;
    /**
     * Incremented each time the picker returns result 345, and sent back to the picker as
     * temp_images_count.
     */
    private int tempImageCount = 0;
    
    /**
     * From the suggest argument. It hides the settings button and retitles the action bar in
     * onCreateView.
     */
    boolean suggest = false;
    
    long reservedLong = 0;
    
    /**
     * Delayed publish time. A value of -1 in either field means unset: the dialog then shows the
     * set-time label and the picker starts at the current time. These values are put into the save
     * bundle whether set or not.
     */
    int pubHour=-1;
    int pubMinute=-1;
    /**
     * Delayed publish date. pubDay 0, pubMonth -1 or pubYear 0 means unset. pubMonth is zero-based
     * like Calendar.MONTH, so the third month is stored as 2.
     */
    int pubDay=0;
    int pubMonth=-1;
    int pubYear=0;
    
    /**
     * Options set by checkboxes in showPostSettings and sent with the post. Unchecking fromGroup
     * also clears signature and pubDelay.
     */
    boolean onlyForFriends = false;
	boolean fromGroup = false;
	boolean signature = false;
	boolean pubDelay = false;
	
	/**
	 * True while the settings dialog is open. onCreateView reopens the dialog when the view is
	 * rebuilt with this still set.
	 */
	boolean settingsDialogShown = false;
    /**
     * Poll being built or edited. showPollDialog creates it on first creation, or it is taken from
     * the post being edited. It is sent with its answer list on save.
     */
    VkPoll poll;
    /**
     * Remembers that the poll dialog is open and in which mode, so onCreateView can reopen it the
     * same way. pollAttached makes the attach menu refuse a second poll.
     */
    boolean pollDialogShown = false;
    boolean pollAttached = false;
    boolean pollEditing = false;
    /**
     * From user_is_admin. With adminLevel above 1 it shows the settings button, and for a negative
     * ownerId it is passed to the photo picker.
     */
    boolean userIsAdmin = false;
    
    /**
     * Picker selections, passed back to the picker each time it opens and replaced by its lists on
     * result 344. The bucket list is also sent to the service on save.
     */
    ArrayList<Photo> selectedPhotos = new ArrayList<Photo>();
    ArrayList<BucketItem> selectedBuckets = new ArrayList<BucketItem>();
    
    public boolean editing = false;
    public boolean fromNews = false;
    /**
     * Set when the edited post holds an item whose flag marks it restricted. updateAttachLimit
     * then hides the photo and attach buttons, and the attach button chooses the short menu array.
     */
    public boolean hasRestrictedAttach = false;
    /**
     * Set when a link is attached, from the post or the dialog, and cleared when it is removed.
     * While set, the attach menu shows a toast instead of a second link dialog.
     */
    public boolean linkAttached = false;
    
    /**
     * From upload_photo. onCreate opens the photo selector at once, and the first onActivityResult
     * closes the activity unless the result code is 344 or 345.
     */
    boolean uploadPhotoPending = false;
    
    /**
     * Text and image passed in the arguments. onViewCreated uses each once and then nulls it, so a
     * rebuilt view does not add them again.
     */
    String initialText = null;
    Uri initialUri = null;
    
    /**
     * From admin_level, -1 when absent. Only values above 1, together with userIsAdmin, show the
     * settings button.
     */
    int adminLevel = -1;
    
    /**
     * suggested comes from the arguments. postponed is set in onCreate when the parsed post's
     * value equals "postpone". Either one shows the settings button and opens the signature branch
     * of the settings dialog.
     */
    boolean suggested = false;
    boolean postponed = false;
    
    Long postId = 0L;
    
	/*
	 * Fill the editor with the text and the attachments
	 * of the post being edited.
	 */
	
	public void loadExistingPost() {	
	
		// News entries are read from ci and others from wp. In both, the first text field is used
		// when it is non-empty, and the second one otherwise.
		if(fromNews) {
			if(ci != null) {
				if(ci.g != null && ci.g.length()>0) {
					messageEdit.setText(ci.g);
				} else {
					messageEdit.setText(ci.h);
				}
				addAttachments(ci.Q);
			}
		} else {
			
			if(wp != null) {
				if(wp.B != null && wp.B.length()>0) {
					messageEdit.setText(wp.B);
				} else {
					messageEdit.setText(wp.d);
				}
				addAttachments(wp.g);
			}
		}
	}
	/**
	 * Applies the restriction rule by raising attachCount to at least 9 and hiding the photo and
	 * attach buttons. With 3 items the count becomes 9, so the options-menu attach check still
	 * lets one more through. Nothing changes while hasRestrictedAttach is false.
	 */
	public void updateAttachLimit() {
		if(hasRestrictedAttach) {
			if(attachCount<9) 
				attachCount=9;
			attachButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
		}
	}
	/*
	 * Add all existing attachments to the adapter;
	 * check whether current post already has reserved
	 * attachments such as document, poll etc and limit the addition
	 * of restricted attachments.
	 */
	
	public void addAttachments(com.perm.kate.api.e aList) {
		 
		// A null list adds nothing and leaves the grid as it was. The limit is still applied at
		// the end.
		if(aList!=null) {
        	if(aList.a != null) {
        		// Each photo becomes an item with a=1, b and d copied from the photo, and c built
        		// as "photo" + e + "_" + a. For e=7 and a=3 that gives "photo7_3". The photo also
        		// goes into selectedPhotos, which is passed to the picker when it opens.
        		for (int i=0; i<aList.a.size(); i++) {
        			Photo p = aList.a.get(i);
            	// A restricted photo stops processing at once. The remaining photos and every
            	// later list are skipped, and the method returns before its own updateAttachLimit
            	// call. onCreateView calls updateAttachLimit after loading.
            	if(p.L) {
            		hasRestrictedAttach = true;	
            		return;
            	}
	        	Attach a1 =new Attach();
	    		
	    		a1.a = 1;
	    		a1.b = p.a;
	    		a1.d = p.A;
	    		a1.c = "photo"+p.e+"_"+p.a;
	    		
	    		attachCount = attachCount+1;
	    		vkPhotoCount = vkPhotoCount+1;
	    		
	    		attachAdapter.add(a1);
	    		
	    		selectedPhotos.add(p);
	    		
        		}
            	
        	}
        	
        	//Add existing audio
        	
        	if(aList.c != null) {
        		// Audio items get a=7, b set to p.a plus p.b, a "c - d" title in f, and c built as
        		// "audio" + b + "_" + a.
        		for (int i=0; i<aList.c.size(); i++) {
        			Audio p = aList.c.get(i);
            	// A restricted audio applies the limit right away and returns, so videos,
            	// documents, the poll and the link are not added.
            	if(p.q) {
            		hasRestrictedAttach = true;	
            		updateAttachLimit();
            		return;
            	}
	        	Attach a1 =new Attach();
	    		
	    		a1.b = p.a+p.b;
	    		a1.a = 7;
	    		a1.f = p.c+" - "+p.d;
	    		a1.c = "audio"+p.b+"_"+p.a;
	    		attachAdapter.add(a1);
	    		
	    		attachCount = attachCount+1;
	    		
        		}
            	
        	}
        	
        	//add attached videos
        	
        	if(aList.b != null) {
        		// Videos get a=3, d from g, b set to p.a plus p.b, and c built as "video" + b +
        		// "_" + a. A restricted one ends processing the same way as audio.
        		for (int i=0; i<aList.b.size(); i++) {
        			Video p = aList.b.get(i);
        			if(p.y) {
                		hasRestrictedAttach = true;	
                		updateAttachLimit();
                		return;
                	}
	        	Attach a1 =new Attach();
	    		a1.d = p.g;
	    		a1.b = p.a+p.b;
	    		a1.a = 3;
	    		a1.c = "video"+p.b+"_"+p.a;
	    		
	    		attachCount = attachCount+1;
	    		
	    		attachAdapter.add(a1);
	    		
        		}
            	
        	}
        	
        	//add attached documents
        	
        	if(aList.d != null) {
        		// Documents get a=2, with their c as the title, and count toward documentCount as
        		// well as attachCount.
        		for (int i=0; i<aList.d.size(); i++) {
        			Document p = aList.d.get(i);
        			if(p.k) {
                		hasRestrictedAttach = true;	
                		updateAttachLimit();
                		return;
                	}
	        	Attach a1 =new Attach();
	    		a1.a = 2;
	    		a1.f = p.c;
	    		a1.c = "doc"+p.b+"_"+p.a;
	    		
	    		attachCount = attachCount+1;
	    		documentCount = documentCount+1;
	    		
	    		attachAdapter.add(a1);
	    		
        		}
            	
        	}
        	//add attached poll
        	
    		if(!hasRestrictedAttach && aList.j_3!=null) {
    			this.pollAttached = true;
        		Attach a1 =new Attach();
        		a1.a = 5;
        		a1.f = aList.j_3.b;
        		attachCount = attachCount+1;
        			
        		attachAdapter.add(a1);

    			this.poll=aList.j_3;
    			// originalPoll keeps its own copy of the loaded poll's fields and answer list. It
    			// is sent as original_poll next to poll, while the poll dialog edits only poll.
    			this.originalPoll = new VkPoll();
    			this.originalPoll.a = poll.a;
    			this.originalPoll.i.addAll(poll.i);
    			this.originalPoll.b = poll.b;
    			this.originalPoll.g = poll.g;
    			this.originalPoll.c = poll.c;
    			this.originalPoll.d = poll.d;
    			this.originalPoll.f = poll.f;
    			this.originalPoll.e = poll.e;
    			this.originalPoll.h = poll.h;
    				
    		}
          //add link
    		if(!hasRestrictedAttach && aList.e != null) {
    			this.linkAttached = true;
        		Attach a1 =new Attach();
        		a1.a = 8;
        		a1.f = getString(R.string.link);        		
        		a1.c = aList.e.a;
        			
        		attachCount = attachCount+1;
        			
        		attachAdapter.add(a1);
    				
    		}
    		// Shown whenever the list object exists, even if every list in it is empty.
    		attachGrid.setVisibility(View.VISIBLE);
		}
		updateAttachLimit();
	}

	/*
	 * Add the image behind the given uri as a local image attachment
	 */
	
	private void addUriAttach(Uri uri, boolean path) {
		// path chooses how the stored path is derived: true resolves a file path through
		// UriPathResolver, and false keeps uri.getPath(). The gallery and initial uri use true,
		// and the picker's temp image uses false. Items get a=6 and a 100x100 scaled thumbnail.
		String pathtofile="";
		try {
		// The grid is made visible before loading, so it stays visible even when loading fails.
		attachGrid.setVisibility(View.VISIBLE);
		// Any failure while loading shows a toast, so an unreadable uri adds nothing and changes no
		// counter.
		Bitmap bm = MediaStore.Images.Media.getBitmap(cr, uri);
        Attach a1 = new Attach();
        
		a1.a = 6;
		a1.e = Utils.scaleBitmap(bm, 100, 100);
	    pathtofile = path ? UriPathResolver.getFilePath(getActivity(), uri) : uri.getPath();
		a1.c = pathtofile;
		
		attachCount = attachCount+1;
		localImageCount = localImageCount+1;
		
	    attachAdapter.add(a1);
        attachAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
		    Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens the picker screen with request code 4444 and hands it the current count, temp image
	 * count and both selections. At 10 or more attachments it only shows a toast.
	 */
	private void openPhotoSelector() {
		    if(attachCount<10) {
		    	

		    	Intent intent = new Intent(getActivity(),
		    			MainFragmentActivity.class);
				intent.putExtra("fragment", 29);
				// Only negative owner ids add the admin and group extras.
				if(ownerId<0) {
					intent.putExtra("is_admin", userIsAdmin);
					intent.putExtra("group_id", ownerId);
				}
				intent.putExtra("total_att_count", attachCount);
		    	intent.putExtra("temp_images_count", tempImageCount);
				intent.putParcelableArrayListExtra("selected_photos", selectedPhotos);
				intent.putParcelableArrayListExtra("selected_bucket_items", selectedBuckets);
				startActivityForResult(intent, 4444);
			} else {
				Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
			}
	}
	
/*
 * Show dialog with the link input and add 
 * entered link as attachment to the post.
 */
	public void showLinkDialog() {
		
		// Adds the link on OK without checking linkAttached itself. The attach button checks that
		// flag before calling this.
		final EditText info;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
	       
	       b.setTitle(getString(R.string.link));
	        
	        info = new EditText(getActivity());
	   
	        info.setHint(getString(R.string.url));
	        
	        b.setView(info);
	            
	        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	linkAttached = true;
	            	Attach a1 =new Attach();
	        		
	        		a1.a = 8;
	        		a1.f = getString(R.string.link);
	        		// check if entered link already contains "http://"
	        		boolean hasProtocol = false;
	        		String link= null;
        			link = info.getText().toString();
	        		hasProtocol = (link.contains("http://")) ||
	        				(link.contains("https://"))? true : false;
	        		if(!hasProtocol)
	        			link = "http://"+link;
	        		a1.c = link;
	        	        			
	                attachCount = attachCount+1;
	                		
	                attachAdapter.add(a1);
	                attachAdapter.notifyDataSetChanged();
	   		             attachGrid.setVisibility(View.VISIBLE);
	        		
	            }
	        });
	
	        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

	        	public void onClick(DialogInterface dialog, int whichButton) {
	            	// Canceled.
	            }
	        });
	        b.show();
	        
	}
	/**
	 * Asks for confirmation, then on Remove undoes the bookkeeping for the item at position before
	 * dropping it. It lowers the counters for a values 0, 2 and 6, clears the poll or link flag
	 * for 5 and 8, and drops the matching selection entry: photos with a=1 by id against b,
	 * buckets with a=0 by bucket id. The item is looked up again inside the handler, so position
	 * must still be valid when the dialog is confirmed.
	 */
	void removeAttachAt(final int position) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(
				 getActivity());
	        builder.setMessage(R.string.delete_selected_item);
	        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        switch(attachAdapter.getItem(position).a) {
	        
			case 0:
				localImageCount--;
				break;
			case 2:
				documentCount--;
				break;
			case 5:
				pollAttached=false;
				break;
			case 6:
				localImageCount--;
				break;
				case 8:
					linkAttached=false;
					break;
			}
	        
	      attachCount = attachCount-1;
				// Hides the grid once the count reaches 0.
				if(attachCount==0) {
					attachGrid.setVisibility(View.GONE);
				}
				
				 if(selectedPhotos!=null) {
			        	if(attachAdapter.getItem(position).a==1) {
			        		for(int j=0; j<selectedPhotos.size(); j++) {
			        			if(selectedPhotos.get(j).a==attachAdapter.getItem(position).b)
			        				selectedPhotos.remove(selectedPhotos.get(j));
			        		}
			        	}
			        }
				 if(selectedBuckets!=null) {
			        	if(attachAdapter.getItem(position).a==0) {
			        		for(int j=0; j<selectedBuckets.size(); j++) {
			        			if(selectedBuckets.get(j).id==(int) attachAdapter.getItem(position).b)
			        				selectedBuckets.remove(selectedBuckets.get(j));
			        		}
			        	}
			        }
				 
		        // Removal comes last because the steps above still read the item at position.
		        attachAdapter.remove(attachAdapter.getItem(position));
    
		        attachAdapter.notifyDataSetChanged();
		      	
	        } //end onclick
	        }); //end del button
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	               }
	        });
	        builder.show();
		 
	 }
	
	/*
	 * Process the results delivered by the image picker, camera
	 * or document list, and add the attachments to the adapter.
	 */
	public void handleAttachResult(Intent data, int type) {
	
		// type selects the source: 10000 decodes the file at image_path, 20000 loads
		// pendingPhotoUri, and 30000 adds a document from the document and document_title extras.
		// The grid is shown first for any type. Image types add a=0 items with a 100x100 thumbnail
		// that count toward localImageCount, and documents count toward documentCount.
		attachGrid.setVisibility(View.VISIBLE);
		switch(type) {
		case 10000:
				
                // The data uri is only tested for presence; the bitmap comes from the image_path
                // extra.
                if(data.getData()!=null) {
                	String pathtofile = data.getStringExtra("image_path");
                	
                	if(data.getData()!=null) {
                		try {
                			Bitmap bitMap = BitmapFactory.decodeFile(pathtofile);

                			Attach a1 = new Attach();
                			a1.a = 0;
                			a1.e = Utils.scaleBitmap(bitMap, 100, 100);
                			a1.c = pathtofile;
                			attachCount = attachCount+1;
		                		localImageCount = localImageCount+1;
                		                				
                			attachAdapter.add(a1);
                			attachAdapter.notifyDataSetChanged();
                		} catch(Exception e) {
                			Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                		}
	                
                }
               
                           
            }
		break;
		case 20000:
			 try {
				 	
				Uri uri = pendingPhotoUri;
				
                getActivity().getContentResolver().notifyChange(uri, null);
                Bitmap bitMap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                Attach a1 = new Attach();
    			a1.a = 0;
    			a1.e = Utils.scaleBitmap(bitMap, 100, 100);
    			a1.c = uri.getPath();
		    			               	
    			attachCount = attachCount+1;
    			localImageCount = localImageCount+1;
                		                		
               	attachAdapter.add(a1);
                attachAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            	Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
            }
            break;
		case 30000:
			// Path and title are stored without loading anything, so this case has no failure
			// toast.
			String pathto = data.getStringExtra("document");
			String title = data.getStringExtra("document_title");
        		
        	Attach a5 = new Attach();
        	a5.a = 2;
        	a5.f = title;
        	a5.c = pathto;
        	
        	attachCount = attachCount+1;
        	documentCount = documentCount+1;
        		
        	attachAdapter.add(a5);
        	attachAdapter.notifyDataSetChanged();
            
			
			break;
		}
		
	}
	/**
	 * Builds the poll dialog in code: a theme field, an anonymity checkbox, one removable row per
	 * answer and an add-answer button, all writing straight into poll. firstCreation starts from a
	 * new poll. forEditing drops Cancel, never disables OK, and on OK removes existing poll items
	 * before adding the new one. Otherwise OK is enabled only with a non-empty theme and at least
	 * one answer, checked after each theme edit, add or removal.
	 */
	public void showPollDialog(boolean firstCreation, final boolean forEditing) {
		pollDialogShown = true;
		if(firstCreation) {
			poll = new VkPoll();
		}
		pollEditing = forEditing;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.poll);
    	ScrollView s = new ScrollView(getActivity());
    	LinearLayout l = new LinearLayout(getActivity());
    	int linPad = Utils.dpToPx(10.0f);
    	l.setPadding(linPad,linPad,linPad,linPad);
    	l.setOrientation(LinearLayout.VERTICAL);
    	final EditText text_ET = new EditText(getActivity());
    	text_ET.setHint(R.string.poll_theme);
    	if(poll.b!=null)
    		text_ET.setText(poll.b);
    
    	l.addView(text_ET);
    	CheckBox anonym_checkbox = new CheckBox(getActivity());
    	anonym_checkbox.setText(getActivity().getResources().getString(R.string.anonymPoll));
    	anonym_checkbox.setChecked(poll.g);
		anonym_checkbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(40.0f)));
		anonym_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				poll.g = isChecked;
				
			}
		});
		l.addView(anonym_checkbox);
		
		final LinearLayout answers_layout = new LinearLayout(getActivity());
		
		answers_layout.setOrientation(LinearLayout.VERTICAL);
    	
    	final Button add_answer_button = new Button(getActivity());
    	
    	
    	// Caps answers at 10: the add button is hidden once there are 10 and shown again after a
    	// removal. The same check follows every add and remove.
    	if(poll.i.size()<10){
    		add_answer_button.setVisibility(View.VISIBLE);
    	} else {
    		add_answer_button.setVisibility(View.GONE);
    	}
    	
    	
		for(int i=0; i<poll.i.size(); i++) {
			
			final VkPollAnswer answer = poll.i.get(i);
			
			final RelativeLayout row = new RelativeLayout(getActivity());
			
			final ImageButton removeAnswerButton = new ImageButton(getActivity());
			
			removeAnswerButton.setBackgroundResource(R.drawable.imagebutton_selector);
			removeAnswerButton.setImageResource(R.drawable.ic_action_remove_light);
			// Every remove button gets id button1, and the answer field in the same row is placed
			// to its left through that id.
			removeAnswerButton.setId(android.R.id.button1);
			RelativeLayout.LayoutParams removeButtonParams = new RelativeLayout.LayoutParams(Utils.dpToPx(37.0f), Utils.dpToPx(37.0f));
			removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			removeAnswerButton.setLayoutParams(removeButtonParams);
			removeAnswerButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					answers_layout.removeView(row);
					// Removes the answer object from poll itself, so the change stays on poll
					// whether or not OK is pressed.
					poll.i.remove(answer);
					if(poll.i.size()<10){
						add_answer_button.setVisibility(View.VISIBLE);
			    	} else {
			    		add_answer_button.setVisibility(View.GONE);
			    	}
					
				}
			});
			row.addView(removeAnswerButton);
			
			final EditText answer_ET = new EditText(getActivity());
			answer_ET.setHint(R.string.answer);
			RelativeLayout.LayoutParams answerParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
			answerParams.addRule(RelativeLayout.LEFT_OF, removeAnswerButton.getId());
			answer_ET.setLayoutParams(answerParams);
			answer_ET.setText(poll.i.get(i).c);
			row.addView(answer_ET);
	    	answer_ET.addTextChangedListener(new TextWatcher() {
	    		@Override
	    	    public void onTextChanged(CharSequence s,
	    	        int start, int before, int count) {
	    	    		try {
	    	    			// Each edit is written straight into the answer's c field.
	    	    			answer.c = s.toString();
	    	    		} catch(Exception e) {}
	    	    }

				@Override
				public void afterTextChanged(Editable arg0) {	
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

	    	});
	    	answers_layout.addView(row);
		}
    	
    	l.addView(answers_layout);
		
    	
    	add_answer_button.setBackgroundResource(R.drawable.imagebutton_selector);
    	add_answer_button.setTextSize(16);
    	add_answer_button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(40.0f)));
    	add_answer_button.setText(R.string.add_answer);
    	
    	l.addView(add_answer_button);
    	
    	s.addView(l);
    	builder.setView(s);
    	if(!forEditing) {
        	builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
     	        public void onClick(DialogInterface dialog, int whichButton) {
     	          dialog.cancel();
     	         pollDialogShown = false;
     	        }
     	      });
        }

      	
      	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
     	        public void onClick(DialogInterface dialog, int whichButton) { 
     	        
     	        // In edit mode, items with a=5 are removed before the new one is added, and
     	        // attachCount drops by one for each.
     	        if(forEditing) {
     	        	if(attachAdapter!=null) {
   		        	 for(int i=0; i<attachAdapter.getCount(); i++) {
   		        		 if(attachAdapter.getItem(i).a==5) {
   	   		        	 attachAdapter.remove(attachAdapter.getItem(i));
   	   		        	 attachCount = attachCount-1;
   		        		 }
   		        		 
   		        	 }
   		        }
     	        }	
   		        attachGrid.setVisibility(View.VISIBLE);
   		     	pollAttached = true;
   		     
   		     	Attach a5 = new Attach();
   		     	a5.a = 5;
   		     	// The item's title is the theme text; the answers are kept only in poll.
   		     	a5.f = text_ET.getText().toString();
   		     	attachCount = attachCount+1;
   		     	attachAdapter.add(a5);
    		
   		     	attachAdapter.notifyDataSetChanged();
   		     	pollDialogShown = false;
     	        }
     	        
     	      });
      	
     

       		 builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	  @Override
		    	  public void onCancel(DialogInterface arg0) {
		    	    pollDialogShown = false;
		    	  }
		    	});
      	
       		
       		
       		// Not cancelable, so only the buttons close it, and both reset pollDialogShown.
       		builder.setCancelable(false);
       		// Created here instead of shown by the builder, because the listeners below need this
       		// reference to toggle its positive button.
       		final AlertDialog dialog = builder.create();
       		        
        text_ET.addTextChangedListener(new TextWatcher() {
    		@Override
    	    public void onTextChanged(CharSequence s,
    	        int start, int before, int count) {
    	    		try {
    	    			// The theme is stored in poll on every change, and then OK is
    	    			// re-evaluated.
    	    			poll.b = s.toString();
    	    			if(text_ET.getText().toString().length()>0  && 
    	    					poll.i.size()>0) {
    	            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    	            	} else {
    	            		if(!forEditing)
    	            			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    	            	        
    	            	}
    	    			
    	    		} catch(Exception e) {}
    	    }

			@Override
			public void afterTextChanged(Editable arg0) {	
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

    	});
    	add_answer_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Add new answer row
				final RelativeLayout answer_row = new RelativeLayout(getActivity());
				final ImageButton removeAnswerButton = new ImageButton(getActivity());
				final VkPollAnswer nAnswer = new VkPollAnswer();
				poll.i.add(nAnswer);
				removeAnswerButton.setBackgroundResource(R.drawable.imagebutton_selector);
				removeAnswerButton.setImageResource(R.drawable.ic_action_remove_light);
				removeAnswerButton.setId(android.R.id.button1);
				RelativeLayout.LayoutParams removeButtonParams = new RelativeLayout.LayoutParams(Utils.dpToPx(37.0f), Utils.dpToPx(37.0f));
				removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				removeAnswerButton.setLayoutParams(removeButtonParams);
				removeAnswerButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						answers_layout.removeView(answer_row);
						poll.i.remove(nAnswer);
						if(poll.i.size()<10){
				    		add_answer_button.setVisibility(View.VISIBLE);
				    	} else {
				    		add_answer_button.setVisibility(View.GONE);
				    	}
						if(text_ET.getText().toString().length()>0 && 
								poll.i.size()>0) {
		            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		            	} else {
		            		if(!forEditing)
		            			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		            	        
		            	}
						
					}
				});
				answer_row.addView(removeAnswerButton);
				
				EditText answer_ET = new EditText(getActivity());
				answer_ET.setHint(R.string.answer);
				RelativeLayout.LayoutParams answerParams = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT,
		                RelativeLayout.LayoutParams.WRAP_CONTENT);
				answerParams.addRule(RelativeLayout.LEFT_OF, removeAnswerButton.getId());
				answer_ET.setLayoutParams(answerParams);
				answer_row.addView(answer_ET);
				answer_ET.requestFocus();
				answer_ET.addTextChangedListener(new TextWatcher() {
		    		@Override
		    	    public void onTextChanged(CharSequence s,
		    	        int start, int before, int count) {
		    	    		try {
		    	    			nAnswer.c = s.toString();
		    	    			
		    	    		} catch(Exception e) {}
		    	    }

					@Override
					public void afterTextChanged(Editable arg0) {	
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

		    	});
				answers_layout.addView(answer_row);
				if(poll.i.size()<10){
		    		add_answer_button.setVisibility(View.VISIBLE);
		    	} else {
		    		add_answer_button.setVisibility(View.GONE);
		    	}
				
				if(text_ET.getText().toString().length()>0 && 
						poll.i.size()>0) {
            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            	} else {
            		if(!forEditing)
            			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            	        
            	}
			}
    	});
    	// The first enable state is set after show. For a new poll with no theme, OK starts
    	// disabled.
    	dialog.show();
    	if(text_ET.getText().toString().length()>0 && 
    			poll.i.size()>0) {
    		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    	} else {
    		if(!forEditing)
    			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    	        
    	}
	}
	/**
	 * Shows one of three layouts. The user's own wall gets only the friends-only checkbox. A group
	 * wall with admin rights, or a suggested or postponed post, gets the signature checkbox: alone
	 * for a suggested post that is not postponed, otherwise with from-group, delayed-publish, date
	 * and time controls. Any other owner gets an empty dialog. Each change writes straight to the
	 * fragment's fields, and OK only closes the dialog.
	 */
	void showPostSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
    	ScrollView s = new ScrollView(getActivity());
    	LinearLayout l = new LinearLayout(getActivity());
    	int linPad = Utils.dpToPx(10.0f);
    	l.setPadding(linPad,linPad,linPad,linPad);
    	l.setOrientation(LinearLayout.VERTICAL);
		final int rowHeight = Utils.dpToPx(40.0f);
    	if(ownerId == AccountCache.userId) {
        CheckBox checkbox = new CheckBox(getActivity());
    	checkbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
    	checkbox.setText(getActivity().getResources().getString(R.string.only_for_friends));
    	checkbox.setChecked(onlyForFriends);
    	checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onlyForFriends = isChecked;
				
			}
		});
    	l.addView(checkbox);
    	} else if(ownerId<0 && userIsAdmin || suggested || postponed) {
    		final CheckBox signatureCheckbox = new CheckBox(getActivity());
        	signatureCheckbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        	signatureCheckbox.setText(getActivity().getResources().getString(R.string.signature));
        	
        	signatureCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				signature = isChecked;
    				
    			}
    		});
    		if(suggested && !postponed) {
    			signatureCheckbox.setEnabled(true);
            	signatureCheckbox.setChecked(signature);
    			l.addView(signatureCheckbox);
    		} else {
    		
            	CheckBox fromGroupcheckbox = new CheckBox(getActivity());
    	    	fromGroupcheckbox.setText(getActivity().getResources().getString(R.string.from_group));
    	    	fromGroupcheckbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
    	    	fromGroupcheckbox.setChecked(fromGroup);
    	    	// Signature and delay can be edited only while from-group is checked.
    	    	signatureCheckbox.setEnabled(fromGroup);
            	signatureCheckbox.setChecked(signature);
    	    	
    	    	l.addView(fromGroupcheckbox);
    	    	l.addView(signatureCheckbox);
    	    	
    	    	final CheckBox pubDelayCheckbox = new CheckBox(getActivity());
        		    	
        		pubDelayCheckbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        		pubDelayCheckbox.setText(getActivity().getString(R.string.delay_pub));
        		pubDelayCheckbox.setChecked(pubDelay);
        		pubDelayCheckbox.setEnabled(fromGroup);
            	l.addView(pubDelayCheckbox);
            	
            	fromGroupcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        			
        			@Override
        			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        				fromGroup = isChecked;
        				if(!fromGroup) {
        					signature = false;
        					signatureCheckbox.setChecked(signature);
        					pubDelay = false;
        					pubDelayCheckbox.setChecked(pubDelay);
            			}
        				signatureCheckbox.setEnabled(fromGroup);
        				pubDelayCheckbox.setEnabled(fromGroup);
        			}
        		});
            	
            	
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.dpToPx(37.0f));
        		params.setMargins(Utils.dpToPx(20.0f), 0, 0, 0);
            	final Button date = new Button(getActivity());
            	// The label shows the stored date only when all three parts are set.
            	if(pubDay==0 || pubMonth== -1 || pubYear==0) {
            		date.setText(getActivity().getString(R.string.set_date));
            	} else {
            		Calendar cal = Calendar.getInstance();
            		cal.set(Calendar.YEAR, pubYear);
            		cal.set(Calendar.MONTH, pubMonth);
            		cal.set(Calendar.DAY_OF_MONTH, pubDay);
            		SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
            		date.setText(df.format(cal.getTime()));
            	}
            
            				
        		date.setLayoutParams(params);
        		
        		date.setBackgroundResource(R.drawable.imagebutton_selector);
                date.setTextSize(16);
        		date.setVisibility(pubDelay?View.VISIBLE:View.GONE);
            	// Stores the picked date and relabels the button. monthOfYear is zero-based, the
            	// same as Calendar.MONTH.
            	final DatePickerDialog.OnDateSetListener dateListener =
            			new DatePickerDialog.OnDateSetListener() {

					@Override
        			public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
        				pubYear = year;
        				
        				pubMonth = monthOfYear;
        				pubDay = dayOfMonth;
        				Calendar cal = Calendar.getInstance();
                		cal.set(Calendar.YEAR, pubYear);
                		cal.set(Calendar.MONTH, pubMonth);
                		cal.set(Calendar.DAY_OF_MONTH, pubDay);
                		SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");
                		date.setText(df.format(cal.getTime()));


        			}
        		};
        		
            	date.setOnClickListener(new View.OnClickListener() {
				
        			@Override
        			public void onClick(View v) {
        				final Calendar c = Calendar.getInstance();
        				
        				// An unset date starts the picker at today and also stores today's values,
        				// so the date counts as set even if the picker is dismissed.
        				if(pubDay==0 || pubMonth== -1 || pubYear==0) {
        					pubYear = c.get(Calendar.YEAR);
        					pubMonth = c.get(Calendar.MONTH);
        					pubDay = c.get(Calendar.DAY_OF_MONTH);
        				}
        				DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
        						dateListener,
        					pubYear, pubMonth, pubDay);
        				
        				datePicker.show();
        			}
        		});
    
        		
        		l.addView(date);
        		
            	final Button time = new Button(getActivity());
            	if(pubHour!=-1 && pubMinute!=-1) {
            		Calendar cal2 = Calendar.getInstance();
            		cal2.set(Calendar.MINUTE,pubMinute);
            		cal2.set(Calendar.HOUR_OF_DAY, pubHour);
            		// HH:mm gives a 24-hour label, so hour 9, minute 5 shows as 09:05.
            		SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
            		time.setText(df2.format(cal2.getTime()));
            	} else {
            		time.setText(getActivity().getString(R.string.set_time));
            	}
       		 
        		time.setLayoutParams(params);
        		time.setTextSize(16);
        		time.setBackgroundResource(R.drawable.imagebutton_selector);
        		time.setVisibility(pubDelay?View.VISIBLE:View.GONE);    
            	final TimePickerDialog.OnTimeSetListener timeListener =
            			new TimePickerDialog.OnTimeSetListener() {

        			@Override
        			public void onTimeSet(TimePicker view, int hourOfDay, int min) {
        				pubMinute = min;
        				pubHour = hourOfDay;
        				Calendar cal2 = Calendar.getInstance();
                		cal2.set(Calendar.MINUTE,pubMinute);
                		cal2.set(Calendar.HOUR_OF_DAY, pubHour);
                		SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
                		time.setText(df2.format(cal2.getTime()));

        			}
        		};
            	
            	time.setOnClickListener(new View.OnClickListener() {
            		
        			@Override
        			public void onClick(View v) {
        				final Calendar c = Calendar.getInstance();
        				// An unset time stores the current hour and minute before the picker
        				// opens, just as the date does.
        				if(pubHour==-1 || pubMinute==-1) {
        					pubHour = c.get(Calendar.HOUR_OF_DAY);
        					pubMinute = c.get(Calendar.MINUTE);
        					
        				}
        				TimePickerDialog timePicker = new TimePickerDialog(getActivity(),
        						timeListener, 
        					pubHour, pubMinute, true);
        				timePicker.show();
        			}
        		});
    
            	l.addView(time);
        		
           
        		pubDelayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        			
        			@Override
        			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        				pubDelay = isChecked;
        				date.setVisibility(pubDelay?View.VISIBLE:View.GONE);
        				time.setVisibility(pubDelay?View.VISIBLE:View.GONE);
        			}
        		});
    		}
        	
    	} 
        // Set here and cleared only in onCancel, which the OK button also triggers through
        // dialog.cancel().
        settingsDialogShown = true;
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	  @Override
	    	  public void onCancel(DialogInterface arg0) {
	    	   
	    	    settingsDialogShown = false;
	    	  }
	    	});
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 	        public void onClick(DialogInterface dialog, int whichButton) { 
 	        	dialog.cancel();
 	        }
 	      });

        s.addView(l);
    	builder.setView(s);
    	builder.setTitle(getActivity().getString(R.string.action_settings));
    	builder.setCancelable(false);
    	builder.show();
	}
	/**
	 * Attach menu for the options item. Only the entry at index 1 acts, opening a system image
	 * chooser with request code 1.
	 */
	public void showAttachMenu() {
		if(attachCount<10) {
			
			 String[] attachmentMenu = getResources().getStringArray(R.array.vk_attachment_list);
		    
		        AlertDialog.Builder builder = new AlertDialog.Builder(
		        		getActivity());
		        builder.setTitle(R.string.attachments);
		        
		        builder.setItems(attachmentMenu, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                  
		                switch (which) {
		                case 1: {
		                	Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		                	imageIntent.setType("image/*");
		                	imageIntent.putExtra("return-data", true);
		                	startActivityForResult(imageIntent, 1);
		                	break;
		                }
		                default:
		                    break;
		                }
		               
		            }
		        });
		        
		        AlertDialog alertDialog = builder.create();
		        
		        alertDialog.show();
			} else {
				Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
			}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	    
	    
	    // Checked before the request code: when the fragment opened the picker itself, any result
	    // code other than 344 or 345 closes the whole activity. Elsewhere in this method, -1 is
	    // Activity.RESULT_OK.
	    if(uploadPhotoPending && resultCode!=345 && resultCode!=344) {	     		              
                getActivity().finish();           
        }
	    // Cleared after the first result of any request, so only that first result can close the
	    // activity.
	    uploadPhotoPending = false;
	    switch (requestCode) {
	    case 1:
	    	if(data!=null && resultCode == -1 && data.getData()!=null) {
	    		addUriAttach(data.getData(), true);
	    	}
	    	break;
	    case 321:
	    	if(data!=null && resultCode == 1000) {
	    		handleAttachResult(data, requestCode);
	    	}
	    	break;
	    case 40000:
	    	// add user name as text
	    	if(data!=null) {
                if (resultCode == -1) {
                	long uid = data.getLongExtra("uid", 0);
                	
                	// Mention text is "*id" + uid + " (first last) " with a trailing space, so uid
                	// 42 gives "*id42 (First Last) ".
                	String fancyname = "*id"+String.valueOf(uid)+" ("+
                			data.getStringExtra("first_name") + " " +
                			data.getStringExtra("last_name") +") ";
                			
                			
                			// A selection of -1 is clamped to 0, and min and max put a backward
                			// selection in order. The mention then replaces the selected range or
                			// is inserted at the cursor.
                			int start = Math.max(messageEdit.getSelectionStart(), 0);
                	        int end = Math.max(messageEdit.getSelectionEnd(), 0);
                	        messageEdit.getText().replace(Math.min(start, end), Math.max(start, end),
                	                fancyname, 0, fancyname.length());
                        }
               
	    	}
	    	break;
	    	
		case 3674:
			if(data!=null) {
                if (resultCode == -1) {
                	
                	attachGrid.setVisibility(View.VISIBLE);
                	// Audio from the picker is built the same way as in addAttachments, with no
                	// restriction check.
                	Audio aud = data.getParcelableExtra("audio");
                   
        	    	Attach a1 =new Attach();
        	    	
        			a1.b = aud.a+aud.b;
        			a1.a = 7;
        			a1.f = aud.c+" - "+aud.d;
        			a1.c = "audio"+aud.b+"_"+aud.a;
        			
        			
        			attachCount = attachCount+1;
        			
                			
        			attachAdapter.add(a1);
                	attachAdapter.notifyDataSetChanged();
                }
               
	    	}
	    	break;
	    case 33311:
			if(data!=null) {
                if (resultCode == -1) {
                	
                	attachGrid.setVisibility(View.VISIBLE);
                	// Video from the picker is built the same way as in addAttachments.
                	Video video = data.getParcelableExtra("video");
                   
        	    	Attach a1 =new Attach();
        	    	a1.d = video.g;
        			a1.b = video.a+video.b;
        			a1.a = 3;
        			a1.c = "video"+video.b+"_"+video.a;
        			
        			
        			attachCount = attachCount+1;
        			
                			
        			attachAdapter.add(a1);
                	attachAdapter.notifyDataSetChanged();
                }
               
	    	}
	    	break;
	    
    	
	    // Document results go through handleAttachResult only with RESULT_OK.
	    case 30000:
	    	
	    	if(data!=null) {
                if (resultCode == -1) {
                	handleAttachResult(data, 30000);
                }
            }
	    	break;
			
		case 4444:
			if(data!=null) {
				attachGrid.setVisibility(View.VISIBLE);
				
			switch(resultCode) {
			case 344: {
				if(attachAdapter!=null) {
			        // Drops every photo (a=1) and local image (a=0) item. i-- re-checks the index
			        // the next item moved into. From [photo, audio, image] only the audio is left,
			        // and attachCount becomes 1 before the new selection is added.
			        for(int i=0; i<attachAdapter.getCount(); i++) {
			        	if(attachAdapter.getItem(i).a==1 
			        			|| attachAdapter.getItem(i).a==0) {
			        		attachAdapter.remove(attachAdapter.getItem(i));
			        		i--;
			        	}
			        }
			        attachCount = attachAdapter.getCount();
			    }
				//attach selected images from gallery
				selectedPhotos = data.getParcelableArrayListExtra("selected_photos");
				if(selectedPhotos!=null) {
		        	for(int i=0; i<selectedPhotos.size();i++) {
		        		Attach a1 =new Attach();
		        		
		        		a1.a = 1;
		        		a1.b = selectedPhotos.get(i).a;
		        		a1.d = selectedPhotos.get(i).A;
		        			            	
		        		a1.c = "photo"+selectedPhotos.get(i).e+"_"+selectedPhotos.get(i).a;
		        			
		        			
		        		attachCount = attachCount+1;
		        		vkPhotoCount = vkPhotoCount+1;
		        			
		        		attachAdapter.add(a1);
		        			
		        			
		        				
		        	}
		        }
				selectedBuckets = data.getParcelableArrayListExtra("selected_bucket_items");
				if(selectedBuckets!=null) {
		        	for(int i=0; i<selectedBuckets.size();i++) {
		        		BucketItem bi = selectedBuckets.get(i);
		        		Attach a1 =new Attach();
		        		
		        		// getThumbnail takes bi.id as the MediaStore image id. The micro thumbnail
		        		// is used here, so the full image is never decoded.
		        		a1.e = MediaStore.Images.Thumbnails.getThumbnail(cr, bi.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		        		a1.a = 0;
		        		a1.c = bi.path;
		        		Utils.logError("URI "+a1.c);
		        		
		        		a1.b = bi.id;
		        			            	
		        		
		        			
		        			
		        		attachCount = attachCount+1;
		        		localImageCount = localImageCount+1;
		        		attachAdapter.add(a1);
		        	}
		        }
				attachAdapter.notifyDataSetChanged();
				break;
			}
			case 345: {
				// A single temp image: it is counted, then added by addUriAttach with the uri's
				// own path.
				tempImageCount = tempImageCount+1;
				try {
					Uri uri = Uri.parse(data.getStringExtra("image_path"));
					getActivity().getContentResolver().notifyChange(uri, null);
					ContentResolver cr = getActivity().getContentResolver();					
					addUriAttach(uri, false);
				} catch (Exception e){
		        	Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
		        }
				
				break;
			}	//end temp photo
		default:	{
			
			break;
		}
			}
		    
		}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this object, including the adapter, counters and dialog flags, across activity
		// recreation; only the views are rebuilt in onCreateView.
		setRetainInstance(true);
		cr = getActivity().getContentResolver();
		
		
		Bundle args = getArguments();
		
		if(args!=null) {
            ownerId = args.getLong("owner_id");
            userIsAdmin = args.getBoolean("user_is_admin", false);
            adminLevel = args.getInt("admin_level", -1);
            randomKey = args.getInt("random_key");
            
            editing = args.getBoolean("edit");
            wallMessage = args.getString("wall_message");
            fromNews = args.getBoolean("from_news", false);
            suggest = args.getBoolean("suggest", false);
            suggested = args.getBoolean("suggested", false);
            initialText = args.getString("text", null);
            initialUri = args.getParcelable("uri");
            postId = args.getLong("post_id");
            uploadPhotoPending = args.getBoolean("upload_photo", false);
            // The selector opens here, before any view exists. The uploadPhotoPending check in
            // onActivityResult handles its result.
            if(uploadPhotoPending) {
            	openPhotoSelector();
            }
	        
        }
		
		if(editing) {
        	if(wallMessage!=null) {
        		
				// Both parsers also set postponed. A JSON error leaves wp or ci null, and
				// loadExistingPost then adds nothing.
				try {
					if(fromNews) {
						ci = com.perm.kate.api.ad.a(new JSONObject(wallMessage), false);
						postponed = ci.a.equals("postpone");
					} else {
						wp = com.perm.kate.api.ba.a(new JSONObject(wallMessage));
						postponed = wp.I.equals("postpone");
					}
				} catch (JSONException e1) {
					
				}
        		
        	}
        	
        } 
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vkaddwallpost, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.addvkwallpostfrag, null);
		scrollingEdit = (EditText) v.findViewById(R.id.vkAddWallPostEditText);
		scrollingEdit.setScroller(new Scroller(getActivity()));
		scrollingEdit.setVerticalScrollBarEnabled(true);
		scrollingEdit.setMovementMethod(new ScrollingMovementMethod());
		
		attachGrid = (TwoWayGridView) v.findViewById(R.id.attachScroll);
		
        // Same view as scrollingEdit, used for reading and inserting text.
        messageEdit = (EditText) v.findViewById(R.id.vkAddWallPostEditText);
		
		photoButton = (ImageButton) v.findViewById(R.id.photoIB);
		attachButton = (ImageButton) v.findViewById(R.id.attIB);
		personButton = (ImageButton) v.findViewById(R.id.personIB);
		overflowButton = (ImageButton) v.findViewById(R.id.overflowIB);
		
		
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// start images activity
				openPhotoSelector();

			}
		});
		
		attachButton.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// The restricted flag switches to the short menu array. Positions 0 to 4 open the
				// audio, video and document pickers with request codes 3674, 33311 and 30000, or
				// the poll or link dialog.
				if(attachCount<10) {
				String[] attachmentMenu = AddWallPostFragment.this.getResources().getStringArray(hasRestrictedAttach? 
						 R.array.vk_choose_additional_att_short :  
							 R.array.vk_choose_additional_att);
			    
			        AlertDialog.Builder builder = new AlertDialog.Builder(
			        		getActivity());
			        builder.setTitle(R.string.attachments);
			        
			        builder.setItems(attachmentMenu, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                  
			                switch (which) {
			                case 0: {
			                	
			                	Intent audioIntent = new Intent(getActivity(), MainFragmentActivity.class);
				    	    	audioIntent.putExtra("fragment", 31);
				    	    	audioIntent.putExtra("new", true);
				    	    	audioIntent.putExtra(AudioListFragment2.PICK_KEY, true);
				    	    	startActivityForResult(audioIntent, 3674);
				    	    	
			                  }
			                	break;
			                case 1: {
			                	
			                	Intent videoIntent = new Intent(getActivity(),MainFragmentActivity.class);
				    	    	videoIntent.putExtra("fragment", 11);
				    	    	videoIntent.putExtra("pick", true);
				    	    	startActivityForResult(videoIntent, 33311);
				    	    	
			                	break;
			                }
			                case 2: {
			                	
			                	Intent uploadIntent = new Intent(getActivity(),MainFragmentActivity.class);
			                	uploadIntent.putExtra("fragment", 8);
			                	uploadIntent.putExtra("allowDownload", false);
			                	
					    		startActivityForResult(uploadIntent, 30000);
					    		break;
			                }
			                case 3:
			                	if(!pollAttached) {
			                		showPollDialog(true,false);
			                	} else {
			    		        	Toast.makeText(getActivity(), R.string.poll_already_created, Toast.LENGTH_SHORT).show();
			    		        	
			                	}
			                	break;
			                case 4:  //Link
			                	if(!linkAttached) {
			                		showLinkDialog();
			                	} else {
			                		Toast.makeText(getActivity(), R.string.max_link_attach, Toast.LENGTH_SHORT).show();
			                	}
			    		        break;
			                
			                default:
			                    break;
			                }
			               
			            }
			        });
			        
			        AlertDialog alertDialog = builder.create();
			        
			        alertDialog.show();
				} else {
					Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		// Opens a user picker with request code 40000. Its result is inserted as a mention into
		// the text.
		personButton.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
		    				VkConversationManagerActivity.class);
					intent.putExtra("pickUser", true);
	    			startActivityForResult(intent, 40000);
					
			}
		});
		overflowButton.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
					showPostSettings();
			}
		});
		
        // firstView is true only on the first view of this retained instance. Later views reuse
        // the adapter and its items, and the post is not reloaded.
        boolean firstView = attachAdapter==null;
        if(attachAdapter==null)
			attachAdapter = new AttachAdapter(getActivity(), attaches);
		if(attachAdapter.getCount()>0) {
			attachGrid.setVisibility(View.VISIBLE);
		}
		attachGrid.setAdapter(attachAdapter);
		
		// Tapping a poll item offers edit or delete; tapping any other item goes straight to the
		// remove confirmation.
		attachGrid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, final int position, long id) {
            	if(attachAdapter.getItem(position).a==5) {
                	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                	b.setItems(new String[]{getActivity().getString(R.string.edit), getActivity().getString(R.string.delete)}, new DialogInterface.OnClickListener() {
               		 
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               switch( which ) {
                                   case 0: // Edit
                                   showPollDialog(false,true);
                               		break;
                                   
                                   case 1: // Delete
                                   	removeAttachAt(position);
                                   break;
                               }

                           }
                       });
                    b.show();
                } else {
                	removeAttachAt(position);
                }
        	}
        });
		
        // Shows settings for admins above level 1 or for the user's own wall. Later, suggest hides
        // it and suggested or postponed shows it again, and these later checks win because they
        // run afterwards.
        if(userIsAdmin && adminLevel>1 || ownerId == AccountCache.userId) {
        	overflowButton.setVisibility(View.VISIBLE);
        } else {
        	overflowButton.setVisibility(View.GONE);
        }
        
        // Reopens dialogs that were open when the previous view was destroyed.
        if(settingsDialogShown==true) {
        	showPostSettings();
        }
        if(pollDialogShown==true) {
        	showPollDialog(false, pollEditing);
        }
        setHasOptionsMenu(true);
        
        if(editing && firstView) {
        	loadExistingPost();
        }
        if(suggest) {
        	overflowButton.setVisibility(View.GONE);
        	((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.suggest_post));
        }
        if(suggested || postponed) {
        	overflowButton.setVisibility(View.VISIBLE);
        }
		// Runs after loadExistingPost, so a restricted post also hides the buttons and raises the
		// count.
		updateAttachLimit();
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
	    case R.id.vkAddWallPostMenuPostButton: {
		
	    	// Posting needs at least one attachment or some text. Otherwise the tap does nothing
	    	// and the screen stays open.
	    	if(attachAdapter.getCount()>0 || messageEdit.getText().length()>0) {
	    		
			
	    		// Everything goes into one bundle with task 2 for UploaderService. The activity
	    		// finishes right after startService, without waiting for any result.
	    		Intent intent = new Intent(getActivity(), UploaderService.class);
	    		Bundle b = new Bundle();
	    		
	    		b.putInt("task", 2);
	    		b.putParcelableArrayList("selected_buckets", selectedBuckets);
	    		
	    		b.putLong("owner_id", ownerId);
	    		if(poll!=null) {
	    		b.putParcelable("poll", poll);
	    		b.putParcelableArrayList("poll_answers", poll.i);
	    		}
	    		if(originalPoll!=null) {
	        		b.putParcelable("original_poll", originalPoll);
	        		b.putParcelableArrayList("original_poll_answers", originalPoll.i);
	        	}
	    		
	    		b.putInt("pubHour", pubHour);
	    		b.putInt("pubMinute", pubMinute);
	    		b.putInt("pubDay", pubDay);
	    		b.putInt("pubMonth", pubMonth);
	    		b.putInt("pubYear", pubYear);
	    		b.putBoolean("onlyForFriends", onlyForFriends);
	            b.putBoolean("fromGroup", this.fromGroup);
	            b.putBoolean("signature", signature);
	            b.putBoolean("pubDelay", pubDelay);
	            if(suggested) {
	            	b.putBoolean("suggested", true);
	            }
	    		b.putString("text", messageEdit.getText().toString());
	    		// When editing, the post id comes from wp or ci depending on fromNews, not from
	    		// postId.
	    		if(editing) {
	    			b.putBoolean("edit", true);
	    			if(!fromNews)
	    				b.putLong("post_id", wp.e_3);
	    			else
	    				b.putLong("post_id", ci.e_3);
	    		}
	    		b.putInt("random_key", randomKey);
	    		
				b.putParcelableArrayList("attaches", attaches);
	    		
				intent.putExtras(b);
	    		
				getActivity().startService(intent);
			
	    		
				getActivity().finish();
	    	}
	    		
	    	break;
	    }  

	    case R.id.vkAddWallPostMenuAttachmentButton: {
			showAttachMenu();
	    	break;
	    }
	    
	    default: {
	    	ret = super.onOptionsItemSelected(item);
	    	break;
	    }
	    } 
		return ret;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	// The API client is created only when a token is cached; otherwise api stays null.
    	if(AccountCache.token!=null) {
    		api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
    	}
   
	    
        
        // Initial text goes into the editor once, before the user can type.
        if (initialText!=null) {
        	scrollingEdit.setText(initialText);
            initialText = null;
        }
        if (initialUri!=null) {
        	addUriAttach(initialUri, true);
            initialUri = null;
        }
        
	}

	/**
	 * Copy of the poll as loaded from the edited post. It is null for new posts, and original_poll
	 * is then left out of the save bundle.
	 */
	VkPoll originalPoll;
}
