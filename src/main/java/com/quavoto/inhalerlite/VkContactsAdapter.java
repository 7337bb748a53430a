/*
 * Binds User records to list or grid rows, with fast-scroll letter sections, case-insensitive name
 * filtering, and per-row chat, checkbox and removal controls. The constructor copies the list into
 * allUsers as the filter's source, while users stays the list the base ArrayAdapter shows and
 * edits. getView inflates a layout for each new view, caches its children in a ViewHolder, then
 * shows or hides controls by the selectOnly, readOnly, invitationMode and compactLayout flags. A
 * confirmed removal stores the row's id in removedUserId, then builds a RemoveFriendTask that
 * calls the API off the UI thread and drops the row from both lists on success.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.quavoto.inhalerlite.fragments.MembersFragment.MemberListFragment;
import com.quavoto.views.RoundedButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.perm.kate.api.a_2;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public  class VkContactsAdapter extends ArrayAdapter<User> implements Filterable, SectionIndexer  {
     /**
      * The same list handed to the base ArrayAdapter, so clear() and add() in the filter change
      * it; getView and removal both index into it.
      */
     private final List<User> users;
     /**
      * Unfiltered copy made once in the constructor. Filtering always reads from it, so rows
      * hidden by a filter come back when the constraint is emptied.
      */
     public List<User> allUsers;
     private  Context context;
     a_2 api;
     com.perm.kate.api.i ownerInfo;
     /**
      * These boxed flags are unboxed in getView, so a null one throws when getView reaches its
      * check. selectOnly takes precedence over readOnly, which takes precedence over
      * invitationMode.
      */
     private Boolean selectOnly;
     private Boolean readOnly; 
     private Boolean invitationMode;
     UserFilter filter;
     boolean fullControls=false;
     private Boolean compactLayout;
     private boolean multiColumn=false;
     /**
      * Set by the delete dialog just before a RemoveFriendTask is built; the task copies it into
      * its own field at construction.
      */
     Long removedUserId;
     /**
      * Sorted first letters; the index into this array is the section number passed to
      * getPositionForSection.
      */
     String[] sectionLetters;
     /**
      * Maps each first letter to the index of the first row starting with it, in the order the
      * rows had at construction.
      */
     HashMap<String, Integer> sectionPositions;
     boolean checkedMode=false;
     int columnCount=1;
     private boolean selectionMode;
     private boolean removeIconLight=false;
    
     private long nameOrder=1;
     private LayoutInflater inflater=null;
     public ImageLoader imageLoader=ImageLoader.getInstance();
     /**
      * Options for grid photos only. Images are cached in memory and on disk, stretched to fill
      * the view exactly and drawn with corner radius 100. Below API 18 RGB_565 is used, which
      * takes two bytes per pixel instead of the four of ARGB_8888.
      */
     public DisplayImageOptions imageOptions=new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true)
             .bitmapConfig(Build.VERSION.SDK_INT < 18 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(100))
             .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
     Fragment parentFragment;
     MemoryCache helper=new MemoryCache();
     Typeface typeface;

     
     public VkContactsAdapter(Context context, List<User> users, Boolean selectOnly, Boolean readOnly, Boolean invitationMode, com.perm.kate.api.i ownerInfo, Boolean compactLayout, boolean fullControls) {
    	 super(context, R.layout.list_item_vk_contacts, users);
         this.context = context;
         this.users = users;
         this.selectOnly=selectOnly;
         this.allUsers=new ArrayList<User>(users);
         this.readOnly=readOnly;
         this.invitationMode=invitationMode;
         this.compactLayout=compactLayout;
         this.fullControls=fullControls;
         // Only the invitationMode branch of getView reads ownerInfo.b, so that mode needs a
         // non-null ownerInfo.
         if ( ownerInfo!= null) {
        	 this.ownerInfo=ownerInfo;
         }
         
      
         sectionPositions = new HashMap<String, Integer>();
         int size = users.size();
          
         // Without a token, api stays null; a later removal then throws inside the try of
         // RemoveFriendTask and ends with the failure toast.
         if (AccountCache.token!=null) {
        	 api = new a_2(AccountCache.token, AppConfig.appId);
        	
         }
         // The first row with each first letter keeps its index. For rows "Ann",
         // "Bob", "Amy", "A" maps to 0 and "B" to 1. Rows whose `c` is empty get no section.
         for( int i = 0; i < size; i++) {
                 User u=users.get( i);

                 if (u.c.length()>0) {
                 	String s = u.c.substring(0, 1).toUpperCase();
                 	if (!sectionPositions.containsKey(s)) sectionPositions.put(s, i);
                 	}
         }
         // sort the section letters
         Set<String> sectionLettersSet = sectionPositions.keySet();
         ArrayList<String> sectionLetterList = new ArrayList<String>(sectionLettersSet);
         // Natural String order, so the sections read A, B, C whatever order the letters first
         // appeared in.
         Collections.sort(sectionLetterList);
         
         sectionLetters = new String[sectionLetterList.size()];
         sectionLetterList.toArray(sectionLetters);
         inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
         typeface=Typeface.createFromAsset(this.context.getAssets(), "fonts/ROBOTO-LIGHT.TTF");

     }
     /**
      * Any count above 1 sends getView down the grid branch; notifyDataSetChanged asks the list to
      * rebind its rows.
      */
     public void setColumnCount(int count) {
    	 this.columnCount=count;
    	 multiColumn=(count>1);
    	
    	 notifyDataSetChanged();
     }
     
     /**
      * THREAD_POOL_EXECUTOR lets removals run in parallel rather than on the serial executor that
      * plain execute() uses on newer platforms. Callers reach this only on API 11 and up.
      */
     @TargetApi(Build.VERSION_CODES.HONEYCOMB)
     void executeTask(AsyncTask task) {
   		   task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
      }
     public void setParentFragment(Fragment f) {
      	 this.parentFragment=f;
       }
     
     public void setSelectionMode(boolean mode) {
    	 setSelectionMode(mode, false);
     }
     
    
     /**
      * The chat button icon is set only when a row view is first inflated, while its click handler
      * reads selectionMode at click time. Rows already built therefore keep their old icon but
      * switch behaviour.
      */
     public void setSelectionMode(boolean mode, boolean lightIcon) {
    	 this.selectionMode=mode;
    	 this.removeIconLight=lightIcon;
    	 
     }
     public void setCheckedMode(boolean mode) {
    	 this.checkedMode=mode;
    	 notifyDataSetChanged();
      }
     
     @Override
     public Filter getFilter() {
         // Created lazily and then reused, so every call returns the same UserFilter.
         if (filter == null){
             filter = new UserFilter();
         }
         return filter;
     }
   

	@Override
	public int getPositionForSection(int section) {
		   // section indexes the sorted sectionLetters. With rows Ann, Bob, Amy, section 1 is "B"
		   // and the result is 1. An index outside the array throws.
		   return sectionPositions.get(sectionLetters[section]);
	}
	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}
	
	@Override
    public Object[] getSections() {
            return sectionLetters;
    
	}
	 
	 
 	        @Override	    
 	        public View getView(final int position, View convertView, ViewGroup parent) {
 	        	
 	                View newView = convertView;	
 	                ViewHolder holder = null;	    
 	    
 	                // A compact layout always uses the small item. Otherwise the material variant
 	                // replaces the default list item when Lounge.adaptiveLayout is set.
 	                if (null == convertView) {	
 	                	int layout=R.layout.list_item_vk_contacts;
 	             	   if (!compactLayout) {
 	             		 LayoutInflater li = ((Activity)context).getLayoutInflater();
 	             		 if (multiColumn) {
 	             			if (columnCount==1) newView = li.inflate((!Lounge.adaptiveLayout)?layout: R.layout.list_item_vk_contacts_material, null, false);
 	             			else newView = li.inflate(R.layout.grid_item_vk_contacts, null, false);
 	             		 }
 	             		 else {
 	             			layout=(Lounge.adaptiveLayout)?R.layout.list_item_vk_contacts_material:layout;
 	             			newView = li.inflate(layout, null, false); 
 	             		 }

 		                } else {
 		                	LayoutInflater li = ((Activity)context).getLayoutInflater();
 		                 	newView = li.inflate(R.layout.vk_friends_listitem_small, null, false);
 		                }
 	                  
 	                	  // The value is in raw pixels, not density-independent units.
 	                	  newView.setMinimumHeight(55);
 	        	
 	                holder = new ViewHolder();	
 	                holder.nameView = (TextView) newView.findViewById(R.id.vkFriendsName);	
 	             
 	                holder.noteView = (TextView) newView.findViewById(R.id.vkFriendsNote);	
 	              
 	                holder.photoView = (ImageView) newView.findViewById(R.id.vkprofileimage);	
 	                holder.chatButton=(ImageButton)newView.findViewById(R.id.vkFriendsChatButton);
 	                holder.deleteButton=(ImageButton)newView.findViewById(R.id.vkFriendsDeleteButton);
 	               // A focusable button or checkbox inside a list row stops the row itself from
 	               // receiving item clicks, so each one is made non-focusable.
 	               if (holder.deleteButton!=null) holder.deleteButton.setFocusable(false);
 	              if (holder.chatButton!=null) holder.chatButton.setFocusable(false);
 	               holder.checkBox=(CheckBox)newView.findViewById(R.id.vkFriendsItemCheckbox);
 	              if (holder.checkBox!=null) holder.checkBox.setFocusable(false);
 	      
 	              holder.itemBackground=(View)newView.findViewById(R.id.vkFriendsItemBack);
 	              holder.onlineImage=(ImageView)newView.findViewById(R.id.online_image);
 	              // There is no null check here, so every row layout used must contain
 	              // online_image. It is tinted with the theme's overlay colour.
 	              holder.onlineImage.setColorFilter(Lounge.themeManager.overlayColor);
 	        	 holder.messageButton=(RoundedButton)newView.findViewById(R.id.messageButton);
 	        	if (holder.messageButton!=null) {
 	        		holder.messageButton.setTransparent(true);
	                 holder.messageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	                 holder.messageButton.setFocusable(false);
 	        	}
 	        	
 	 
 	                // This runs only at inflation, so the icon reflects selectionMode as it was
 	                // when this view was created.
 	                if (selectionMode) {
 	                	holder.chatButton.setVisibility(View.VISIBLE);
 	                	holder.chatButton.setImageResource((removeIconLight)?R.drawable.ic_action_remove_light:R.drawable.ic_action_settings);
 	                } 
 	              // Recycled views return this holder from getTag, which skips the findViewById
 	              // lookups.
 	              newView.setTag(holder);	
 	           
 	            
 	                }	
 	                else {
 	                	
 	                        //view already defined, retrieve view holder	
 	                        holder = (ViewHolder) newView.getTag();	
 	                }	
 	                
 	   
 	                final User user=(User)users.get(position);	
 	                nameOrder=1;
 	               if (nameOrder==1) holder.nameView.setText(user.c + " "+user.d); else holder.nameView.setText(user.d+  " " + user.c);
 	               // When g is true the online marker shows. With an set, its icon comes from
 	               // Utils.getIconResource(ao, false); otherwise it is an orange dot. With g false
 	               // the marker is removed from the layout.
 	               if (user.g) {
 	            	   holder.onlineImage.setVisibility(View.VISIBLE);
 	            	   if (user.an) {
 	            		   holder.onlineImage.setImageResource(Utils.getIconResource(user.ao, false));
 	            	   } else holder.onlineImage.setImageResource(R.drawable.orange_dot);
 	               } else holder.onlineImage.setVisibility(View.GONE);
 	               if (!multiColumn) {
 	               
 	               // The tag remembers the photo URL last requested for this ImageView. Rebinding
 	               // a recycled view to the same user skips a new load, while a different j starts
 	               // one.
 	               if (holder.photoView.getTag()==null || !holder.photoView.getTag().equals(user.j)) {
 	                ImageLoader.getInstance().displayImage(user.j, holder.photoView, Lounge.avatarOptions);   
 	                holder.photoView.setTag(user.j);
 	               }
 	                
 	          	 if (holder.chatButton!=null) {
 	                // Listeners are replaced on every bind because a recycled view would otherwise
 	                // keep a handler that captured the previous row's user and position.
 	                holder.chatButton.setOnClickListener ( new View.OnClickListener() {
 	                         public void onClick(View arg0) {
 	                                 // Outside selection mode, the button opens VkDialogActivity
 	                                 // with the row's a, c, d and j as extras.
 	                                 if (!selectionMode) {	
	                                 Intent intent =new Intent(context, VkDialogActivity.class);
	                                 intent.putExtra("user_id", user.a);
	                                 intent.putExtra("first_name", user.c);
	                                 intent.putExtra("last_name", user.d);
	                                 intent.putExtra("user_photo", user.j);	
	                                 context.startActivity(intent);
 	                                 } else {
 	                                	 // Only MemberListFragment and BlacklistFragment parents
 	                                	 // react. With any other parent, or none, the click does
 	                                	 // nothing.
 	                                	 if (parentFragment!=null && parentFragment instanceof MemberListFragment) {
 	                                		 ((MemberListFragment)parentFragment).showActions(position);
 	                                	 } else  if (parentFragment!=null && parentFragment instanceof BlacklistFragment) {
 	                                		((BlacklistFragment)parentFragment).showItemMenu(position);
 	                                		 
 	                                	 }
 	                                 }
 	                                
 	                   }
 	                });
 	              }
 	          	if (holder.checkBox!=null) {
 	                // The listener is attached before the setChecked below. setChecked fires it,
 	                // so in this order it only writes the same value back into this user's am. In
 	                // the reverse order, the previous row's listener would overwrite that row's
 	                // am.
 	                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 	                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
 	                                if (buttonView.isChecked()){
 	                                        user.am=true;
 	                                } else {
 	                                        user.am=false;
 	                              
 	                                }
 	                                
 	                        }
 	                });
 	                holder.checkBox.setChecked(user.am);
 	          	}
 	                if (holder.deleteButton!=null) {
 	               holder.deleteButton.setOnClickListener ( new View.OnClickListener() {
 	                public void onClick(View v) {	
 	                	
 	                 // The removal starts only from the positive button; cancel just closes the
 	                 // dialog.
 	                 AlertDialog.Builder builder = new AlertDialog.Builder(context);
 	                 builder.setTitle(context.getString(R.string.removeUser));
 	                 builder.setMessage(context.getString(R.string.areYouSure));
 	                 builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
 	              
 	                     public void onClick(DialogInterface dialog, int which) {
 	                    
 	                     // This must happen before the task is constructed, since RemoveFriendTask
 	                     // copies removedUserId into its userId field when it is created.
 	                     removedUserId=user.a;
 	                    
 	                    
 	                  
 	                   // executeOnExecutor does not exist below API 11, so plain execute() is used
 	                   // there.
 	                   if (Build.VERSION.SDK_INT<11) new RemoveFriendTask().execute(); else executeTask(new RemoveFriendTask());
 	                   dialog.cancel();
 	                     }
 	                 });

 	                 
 	                 builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
 	         
 	                     public void onClick(DialogInterface dialog, int which) {
 	                         dialog.cancel();
 	                     }
 	                                         });
 	                 
 	                 builder.show();

 	                        
 	                }
 	        });}
 	               
 	               
 	              // The modes are checked in the order selectOnly, readOnly, invitationMode, then
 	              // default, and only the first that is true applies. selectOnly and readOnly use
 	              // checkBox and chatButton without null checks, and readOnly also uses
 	              // deleteButton, so their layouts must contain these views.
 	              if (selectOnly) {
 	            	 holder.checkBox.setVisibility(View.VISIBLE);
 	            	 holder.chatButton.setVisibility(View.GONE);
 	            	 final CheckBox checkBox = holder.checkBox;
 	            	 // Tapping the row background toggles the checkbox, which fires its listener
 	            	 // and updates user.am.
 	            	 holder.itemBackground.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								checkBox.setChecked(!checkBox.isChecked());
								
							}
 	            		 
 	            	 });
 	              } else
 	            	  if (readOnly) {
 	            		 holder.checkBox.setVisibility(View.GONE);
 	                	 holder.chatButton.setVisibility(View.GONE);
 	                	holder.deleteButton.setVisibility(View.GONE);
 	            	  } else if (invitationMode) {
 	            		 // When neither ownerInfo.b nor the row's V equals the current account id,
 	            		 // the row shows no controls and no note. Otherwise only the delete button
 	            		 // shows, plus a note when V is the current account or a equals
 	            		 // ownerInfo.b. If both hold, the admin text is set last and is the one
 	            		 // that remains.
 	            		 if (ownerInfo.b!=AccountCache.userId && (user.V!=AccountCache.userId)) {
 	            			holder.checkBox.setVisibility(View.GONE);
 	            		 	holder.chatButton.setVisibility(View.GONE);
 	            		 	holder.deleteButton.setVisibility(View.GONE);
 	            		 	holder.noteView.setVisibility(View.GONE);
 	            		 } else {
 	            			holder.checkBox.setVisibility(View.GONE);
 	            		 	holder.chatButton.setVisibility(View.GONE);
 	            		 	
 	            		 	
 	            		 	holder.deleteButton.setVisibility(View.VISIBLE);
 	            		 	holder.noteView.setVisibility(View.GONE);
 	            		 	if (user.V==AccountCache.userId) {
 	            		 		holder.noteView.setVisibility(View.VISIBLE);
 	            		 		holder.noteView.setText(context.getResources().getString(R.string.invitedByYou));
 	            		 	}
 	            		 	if (user.a==ownerInfo.b) {
 	            		 		holder.noteView.setVisibility(View.VISIBLE);
 	            		 		holder.noteView.setText(context.getResources().getString(R.string.admin));
 	            		 	}
 	            		 }

 	            	  } else {
 	            		  // Default mode. With the full layout, delete and checkbox are hidden
 	            		  // unless fullControls is set, and the chat button always shows. Compact
 	            		  // rows show chat only when fullControls is false.
 	            		  if (!compactLayout) {
 	            			 if (!fullControls) {
 	            				 holder.deleteButton.setVisibility(View.GONE);
 	            				 holder.checkBox.setVisibility(View.GONE);
 	            			 	} 
 	            			 
 	            			 holder.chatButton.setVisibility(View.VISIBLE);
 	            		 } else {
 	            			 if (!fullControls)	holder.chatButton.setVisibility(View.VISIBLE);
 	            		 }
 	            	  }	
 	              
 	              // This runs after the mode block, so with showStatuses on it replaces any
 	              // invitation note with C, or hides the note when C is null or empty.
 	              if (!compactLayout) {
 	            	  if (AppPreferences.showStatuses) {
 	            	  if (user.C!=null) {
 	            		  if (user.C.length()>0) {
 	            				  holder.noteView.setText(user.C);
 	            			
 	            				 
	            					  holder.noteView.setVisibility(View.VISIBLE);
 	            			  }
              
 	            		  else {
 	            			   holder.noteView.setVisibility(View.GONE);
 	            		   }
 	            			  } else holder.noteView.setVisibility(View.GONE);
 	              }
 	                
 	              }
 	            
 	               } else {
 	            	   // Grid rows load k rather than j, with the rounded imageOptions and no tag
 	            	   // check. messageButton is used without a null check, and its click opens
 	            	   // the dialog whatever the selection mode.
 	            	   imageLoader.displayImage(user.k, holder.photoView, imageOptions);
 	            	   holder.messageButton.setOnClickListener ( new View.OnClickListener() {
 	                         public void onClick(View arg0) {
 	                                
 	                                 Intent intent =new Intent(context, VkDialogActivity.class);
 	                                 intent.putExtra("user_id", user.a);
 	                                 intent.putExtra("first_name", user.c);
 	                                 intent.putExtra("last_name", user.d);
 	                                 intent.putExtra("user_photo", user.j);
 	                                
 	                                 context.startActivity(intent);
 	                                
 	                               
 	                          
 	                   }
 	                });
 	               }
 	              
 	        return newView;	
 	        }
 	        /**
 	         * Holds one row's child views. A field is null when the inflated layout lacks that
 	         * view, which is why most uses check for null.
 	         */
 	        class ViewHolder	
 	        {	
 	                protected TextView nameView;
 	                protected ImageView photoView;
 	                protected ImageButton chatButton;
 	                protected ImageButton deleteButton;
 	                protected CheckBox checkBox;
 	                protected View itemBackground;
 	                protected TextView noteView;
 	                protected ImageView onlineImage;
 	                protected RoundedButton messageButton;
 	                
 	        }	

 	        /**
 	         * performFiltering runs on a Filter worker thread and only reads allUsers;
 	         * publishResults runs on the UI thread and rewrites the adapter's list.
 	         */
 	        private class UserFilter extends Filter {
 	            @Override
 	            protected FilterResults performFiltering(CharSequence constraint) {
 	                // Lowercased once so matching ignores case: "AN" becomes "an" and matches c
 	                // "Anna" or d "Dean".
 	                constraint = constraint == null ? null : constraint.toString().toLowerCase();

 	                FilterResults result = new FilterResults();
 	                // A null or empty constraint skips matching and returns allUsers itself, which
 	                // restores every row.
 	                if(constraint != null && constraint.toString().length() > 0) {
 	                    List<User> filt = new ArrayList<User>();

 	                    for(User user:allUsers) {
 	                        // Matches a substring anywhere in c or d. Each user is added at most
 	                        // once, even when both fields match.
 	                        if(user.c.toLowerCase().contains(constraint) || user.d.toLowerCase().contains(constraint)) {
 	                            filt.add(user);
 	                        }
 	                    }

 	                    result.values = filt;
 	                    result.count = filt.size();
 	                }
 	                else {
 	                    result.values = allUsers;
 	                    result.count = allUsers.size();
 	                }

 	                return result;
 	            }

 	            @Override
 	            protected void publishResults(CharSequence constraint, FilterResults results) {
 	               // clear() and add() act on users, the list the base class wraps. allUsers is a
 	               // separate list, so it survives the clear and can serve as the results source.
 	               clear();
 	               for (User u: (List<User>) results.values) {
 	            	   add (u);
 	               }
 	              
 	                notifyDataSetChanged();
 	            }
 	        }
 	        
 	        /**
 	         * Removes one user. doInBackground delegates to removeFriend on a worker thread, and
 	         * onPostExecute delegates to onFriendRemoved on the UI thread, where the lists are
 	         * edited.
 	         */
 	        class RemoveFriendTask extends AsyncTask<Void, Void, Void> {

 		   		 Boolean succeeded=false;
 		   		 /**
 		   		  * Read once when the task object is created, so a later dialog that changes
 		   		  * removedUserId does not affect a task already built.
 		   		  */
 		   		 Long userId=removedUserId;
 		   			         
 		        @Override
 		           protected void onPreExecute() {
 		   			super.onPreExecute();	
 		   		   	    } 

 		                protected Void removeFriend(Void... params) {
 		                	
 		                        // Any exception, including one from a null api or ownerInfo, is
 		                        // swallowed and leaves succeeded false, which later brings up the
 		                        // error toast.
 		                        try {
 		                      api.i(ownerInfo.c, userId);
 		                      succeeded=true;
 		                       
 		                        }
 		                        catch (Exception ex) {
 		                        	 }
 		                        return null;
 		                        }

 		                protected void onFriendRemoved(Void v) {
 		           
 		                        super.onPostExecute(v);
 		                        if (succeeded) {
 		                     	   try {
 		                     	   // Removes the first row in users whose a equals userId from
 		                     	   // both allUsers and users, then stops scanning.
 		                     	   for (int i=0;i<users.size();i++)
 		                            {
 		                     		   if (users.get(i).a==userId) {
 		                     			   // allUsers is edited as well, so clearing the filter
 		                     			   // later does not bring the removed row back.
 		                     			   allUsers.remove(users.get(i));
 		                     			   users.remove(users.get(i));
 		                     			   notifyDataSetChanged();
 		                     			   break;
 		                     		   }
 		                            }
 		                            
 		                            
 		                         
 		                     	   } catch (Exception ex) {}
 		                              
 		                              }
 		                        else {
 		                        	// Shown whenever the background call threw, with the lists
 		                        	// left unchanged.
 		                        	Toast.makeText(context, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
 		                        	 } 
 		                }

 		   		@Override
		   		protected Void doInBackground(Void... arg0) {
 		   			return removeFriend(arg0);
 		   		}
 		   		@Override
 		       protected void onPostExecute(Void result) {
 		              onFriendRemoved(result);
 		       }
 		    }
	
		
	 
}
