/*
 * Backs a photo-picking grid: each cell shows one BucketItem's thumbnail through the shared
 * ImageLoader, and a tap toggles the item's selection and reports it to the owning
 * BucketGridFragment, whose counters set the attachment limit. When the loader cannot display
 * thumbPath, ThumbLoadTask looks for a media-store thumbnail for the image id or writes a scaled
 * JPEG from the full file, stores that path in thumbPath and retries the display. Grid cells are
 * recycled, so the ViewHolder's position and the image view's tag let late callbacks drop results
 * meant for another item. The fragment clears loadImages while scrolling, so cells bound during a
 * fling get no image.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list given to the constructor is the one ArrayAdapter draws from and is also kept in items,
 * so the fragment can append to it and then call notifyDataSetChanged.
 */
public class BucketGridAdapter  extends ArrayAdapter<BucketItem> implements Filterable, SectionIndexer{
	private com.perm.kate.api.a_2 api;
	public int count=0;	
	public List<BucketItem> allItems;
	/**
	 * When false, getView blanks the cell instead of loading and a failed load starts no fallback
	 * task; the fragment sets it false during touch scrolls and flings and back to true once
	 * scrolling stops.
	 */
	public boolean loadImages=true;
	ContentResolver resolver;
	
	HashMap<Integer, Integer> positionIndex = new HashMap<Integer, Integer>();
	int lastPosition = 0;
	
	HashMap<String, Integer> sectionPositions;
	String[] sections;
	
	BucketGridFragment fragment;
	
	@Override
	public int getPositionForSection(int section) {
		// Maps the label at the given section index to the item position stored for it in
		// sectionPositions; the index must lie within sections.
		int k= sectionPositions.get(sections[section]);
		return k;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public Filter getFilter() {
		// Created on first use and then reused, so every getFilter call returns the same
		// BucketFilter.
		if(filter==null) {
			filter = new BucketFilter();
		}
		return filter;
	}
    
	/**
	 * 
	 * Custom filter for the bucket items
	 * Keeps the items whose bucket id contains the search text
	 *
	 */
	private class BucketFilter extends Filter
	{
	    
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	        // Matching ignores case because both the constraint and each bucketId are lowercased;
	        // for example "ab" matches a bucketId of "XaBy".
	        constraint = constraint.toString().toLowerCase();
	        FilterResults result = new FilterResults();
	        if(constraint != null && constraint.toString().length() > 0)
	        {
	            List<BucketItem> filteredItems = new ArrayList<BucketItem>();
	            for(int i = 0, l = allItems.size(); i < l; i++)
	            {
	                BucketItem m = allItems.get(i);
	                if(m.bucketId.toLowerCase().contains(constraint))
	                    filteredItems.add(m);
	            }
	            result.values = filteredItems;
	            result.count = filteredItems.size();
	        }
	        else
	        {
	            // An empty constraint gives back the whole allItems list.
	            result.values = allItems;
	            result.count = allItems.size();
	        }
	        return result;
	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results)
	    {
	        // Runs on the UI thread: the adapter's contents are replaced item by item with the
	        // filtered list, then the grid is redrawn once.
	        clear();
	        for(BucketItem i : (List<BucketItem>)results.values)
	            add(i);
	        notifyDataSetChanged();
	    }

	}

	BucketFilter filter;
	
	public BucketGridAdapter(Activity activity,
			List<BucketItem> items, BucketGridFragment fragment) {
		// The layout passed here only goes to ArrayAdapter; getView inflates photo_grid_item
		// itself.
		super(activity, R.layout.vk_video_card, items);
		this.activity = activity;
		this.items=items;
		this.fragment=fragment;
		api=new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
		resolver=this.activity.getContentResolver();
		inflater=this.activity.getLayoutInflater();
	}
	/**
	 * View holder class
	 * 
	 *
	 */
	class ViewHolder
	    {
		/**
		 * Index of the item this recycled cell was last bound to; asynchronous callbacks compare
		 * it with their own position to tell whether the cell still shows their item.
		 */
		protected int position;
		protected ImageView image;
		protected ImageView check;
	}

	 LayoutInflater inflater; 
	 ImageLoader imageLoader = ImageLoader.getInstance();
	 
	 private Activity activity;
	    private final List<BucketItem> items;
	    
	    @Override
	    public void notifyDataSetChanged()
	    {
	    	super.notifyDataSetChanged();
	    	Utils.logInfo("Notify adapter");
	    }
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	    	
	    	View vi=convertView;
	    	if(convertView==null)
	    	{	    		
	    		// A cell is inflated only when no recycled view is offered, and its holder is kept
	    		// in the view's tag so later binds skip findViewById.
	    		vi=inflater.inflate(R.layout.photo_grid_item, null, false);
	    		vi.setMinimumHeight(55);
	    		ViewHolder holder=new ViewHolder();
	    		holder.image=(ImageView)vi.findViewById(R.id.imageView);
	    		holder.check=(ImageView)vi.findViewById(R.id.check);
	    		vi.setTag(holder);
	    	}	    	
	    	
	    	
	    	final ViewHolder holder=(ViewHolder)vi.getTag();
	    	try
	    	{
	    		// Set before any load starts, so callbacks from an earlier binding of this cell
	    		// find a different position and leave the cell alone.
	    		holder.position=position;
	    		final BucketItem b=items.get(position);
	    		
	    		
	    		// The image view's tag holds the thumbPath whose load last completed in this cell;
	    		// when it already equals this item's thumbPath the image stays as it is, so a
	    		// redraw does not reload it.
	    		if(holder.image.getTag()==null || !holder.image.getTag().equals(b.thumbPath)) {
	    			
	    			if(loadImages) {
	    				String url=Uri.fromFile(new File(b.thumbPath)).toString();
	    				imageLoader.displayImage(
	    						url,
	                            holder.image, Lounge.photoOptions, 
	                            new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
	    							
	    							@Override
	    							public void onLoadingStarted(String imageUri, View view) {
	    								
	    								Utils.logError("Starting load");
	    								
	    							}
	    							
	    							@Override
	    							public void onLoadingFailed(String imageUri, View view,
	    									com.nostra13.universalimageloader.core.assist.FailReason failReason) {
	    								Utils.logError("Load failed");
	    								
	    								// Failures that arrive while scrolling are dropped; the
	    								// fallback task starts only while images are being loaded.
	    								if(!loadImages)
	    									return;
	    								
	    								// fall back to loading the thumbnail from the media store or the full image
	    								new ThumbLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.image, b, holder, position);
	    								
	    								
	    							}

									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										
										Utils.logError("Load finished");
										
										
										// The tag is set only if the cell still shows this
										// position; otherwise a recycled cell would carry another
										// item's path and could skip loading its own image.
										if(holder.position==position) {
											holder.image.setTag(b.thumbPath);
											Utils.logError("Tag set");
										}
											
										
										
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
									}
								});
	    			}
	    			else {	    				
	    				// The tag is left unchanged here, so when scrolling stops and the fragment
	    				// redraws with loadImages true, this cell takes the load branch again.
	    				holder.image.setImageBitmap(null);
	    				
	    				
	    			}
	    		}
	    		
	    		
	    		// The listener is replaced on every bind so that it always acts on the current
	    		// item b and holder.
	    		holder.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(b.selected) {
							b.selected=false;
							holder.check.setVisibility(View.GONE);
							fragment.removeSelected(b);
						}
						else {
							
							// A new pick is allowed only while both the picks made on this screen
							// and the overall attachment count are below attachLimit; with
							// attachLimit 2 and totalAttachCount already 2, for example, the first
							// tap is refused and the max_attach_2 message is shown.
							if(fragment.selectedCount<fragment.attachLimit &&
							   fragment.totalAttachCount<fragment.attachLimit
									) {
									b.selected=true;
									holder.check.setVisibility(View.VISIBLE);
									fragment.addSelected(b);
								
							}
							else {
								
								// The refusal message depends on the limit: 10, 2 and 1 each have
								// their own string.
								int err=0;
								if(fragment.attachLimit==10) {
									err=R.string.maxattach;	
								}
								else if(fragment.attachLimit==2) {
									err=R.string.max_attach_2;	
								}
								else if(fragment.attachLimit==1) {
									err=R.string.can_select_one_photo;	
								}
								Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	    		// The check mark is set on every bind because a recycled cell still shows the
	    		// previous item's state.
	    		if(b.selected)
	    			holder.check.setVisibility(View.VISIBLE);
	    		else
	    			holder.check.setVisibility(View.GONE);
	    		
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	
	        return vi;
	    }
	    
	    
	    /**
	     * Expects four parameters in this order: the ImageView, the BucketItem, the ViewHolder and
	     * the position as an Integer; doInBackground casts them by index.
	     */
	    class ThumbLoadTask extends AsyncTask<Object, Object, String> {
	    	
	    	ImageView imageView;
	    	BucketItem item;
	    	ViewHolder holder;
	    	int position;
	    	
	        @Override
	        protected String doInBackground(Object... params) {
	        	
	        	 
	        	imageView=(ImageView)params[0];
	        	item=(BucketItem)params[1];
	        	holder=(ViewHolder)params[2];
	        	position=(Integer)params[3];
	        	
	        	boolean thumb_found=false;
	        	
	        	ContentResolver contentResolver = activity.getContentResolver ();
	    		String[] projection = new String[] {
		                MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID
		            };
	    		Uri thumbsUri=MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	    		// Asks the media store for thumbnail rows whose IMAGE_ID equals the item's id.
	    		Cursor thumbCursor=contentResolver.query(thumbsUri, projection, MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
	    				new String[] {String.valueOf(item.id)}, null);
	    		
	    		
	    		 int columnIndex = thumbCursor!=null ? thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA) : -1;
	    		 
	    		 String path=null;
	    		 
	    		 // Walks the rows and stops at the first one whose file exists, storing its
	    		 // absolute path as thumbPath; rows that point to missing files are logged and
	    		 // skipped.
	    		 if(thumbCursor!=null && thumbCursor.moveToFirst()) {    			 
	    			 
	    			 do {
	    				 path=thumbCursor.getString(thumbCursor.getInt(columnIndex));
	    				 Utils.logInfo("Thumb path: "+path);
	    				 File thumbFile=new File(path);
	    				 if(thumbFile.exists()) {
	    					 item.thumbPath=thumbFile.getAbsolutePath();
	    					 thumb_found=true;
	    					 break;
	    				 }
	    				 else {
	    					 Utils.logError("Thumb not found! "+path);
	    				 }
	    			 }while(thumbCursor.moveToNext());	    			 
	    		 }
	    		 else {
	    			 Utils.logError("Thumbs not found");
	    		 }
	    		 if(thumbCursor!=null)
	    			 thumbCursor.close();
	    		 
	    		 
	    		 
	    		 // With no usable media-store thumbnail, a JPEG is made from the full image in
	    		 // thumbs/ under the app's external files directory and named after the item id,
	    		 // so id 42 gives thumbs/42.jpg.
	    		 if(!thumb_found) {
	    			 Utils.logInfo("Loading thumb from full image");
	    			 File bigImage=new File(item.path);
	    			 if(bigImage.exists()) {
	    				 Utils.logInfo("Full image exists");
	    				 new File(activity.getExternalFilesDir(null), "thumbs/").mkdirs();
	    				 
	    				 File thumb=new File(activity.getExternalFilesDir(null), "thumbs/"+String.valueOf(item.id)+".jpg");
	    				 // An existing file of that name is reused as it is, so a decode that has
	    				 // succeeded is not repeated.
	    				 if(!thumb.exists()) {
		    				 BitmapFactory.Options options;
		    				 FileOutputStream outputStream = null;
		    				 
		    				 try {
		    					 options = new  BitmapFactory.Options();
		    					 options.inJustDecodeBounds = true;
		    					 //Returns null, sizes are in the options variable
					             BitmapFactory.decodeFile(bigImage.getAbsolutePath(), options);
					             int width = options.outWidth;
					             int height = options.outHeight;
					     
					             final int thumb_size=150;

		    					
		    					 // The sample size is the smaller of the two ratios to 150 pixels,
		    					 // so the shorter side ends up no smaller than about 150. A
		    					 // 3000x2000 photo gives min(20, 13) = 13. An image under 150
		    					 // pixels on a side gives 0, which BitmapFactory treats as 1.
		    					 int inSamples = Math.min(width/thumb_size, height/thumb_size);
		    	
		    					 options.inJustDecodeBounds = false;
			    				 options.inSampleSize=inSamples;
			    				 
		    					 outputStream = new FileOutputStream (thumb);
		    					 Bitmap thumb_bmp = BitmapFactory.
		    								decodeFile (bigImage.getAbsolutePath(), options);
		    					 // Quality 100 is the highest JPEG setting; the bitmap is recycled
		    					 // after writing because only the file is needed from here on.
		    					 thumb_bmp.compress (Bitmap.CompressFormat.JPEG, 100, outputStream);
		    					 outputStream.flush ();
		    					 outputStream.close ();
		    					 thumb_bmp.recycle();
		    				 
		    				 } catch(Exception e) {
		    					 e.printStackTrace();
		    					 if(outputStream!=null) {
		    						 try {
		    							 outputStream.close();
		    						 } catch(Exception ignored) {
		    						 }
		    					 }
		    					 // A decode or write error removes the partial file, so the exists
		    					 // check below leaves thumbPath unchanged and the next failed load
		    					 // tries the whole generation again.
		    					 thumb.delete();
		    				 }
	    				 }
	    				 
	    				 
	    				 if(thumb.exists())
	    					 item.thumbPath=thumb.getAbsolutePath();
	    			 }
	    			 else {
	    				 Utils.logInfo("Full image does not exists!!!");
	    			 }
	    		 }
	        	
	        	// The result is passed on through item.thumbPath, not through the return value.
	        	return null;
	        }


	        @Override
	        protected void onPostExecute(String url) {
	            super.onPostExecute(url);
	            
	            try {           
		    		
		            // Runs on the UI thread; the display is retried only if the cell is still
		            // bound to the same position and does not already show this thumbPath.
		            if((holder.position)==position && 
		             (holder.image.getTag()==null || !holder.image.getTag().equals(item.thumbPath))) {
		            	
		            	String imageUrl=Uri.fromFile(new File(item.thumbPath)).toString();
		    			imageLoader.displayImage(
		    					imageUrl,
		                        holder.image, Lounge.photoOptions, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
		    						
		    						@Override
		    						public void onLoadingStarted(String imageUri, View view) {
		    							
		    							Utils.logError("Starting load");
		    							
		    						}
		    						
		    						@Override
		    						public void onLoadingFailed(String imageUri, View view,
		    								com.nostra13.universalimageloader.core.assist.FailReason failReason) {

		    							Utils.logError("Load failed");
		    							
		    						}

									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										
										Utils.logError("Load finished");
										
										
										if(holder.position==position) {
											holder.image.setTag(item.thumbPath);
											Utils.logError("Tag set");
										}
											
										
										
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
									}
		    					}
	    						);
		    		}	    			
	            	
	            }
	            catch(Exception e) {
	            	
	            }
	        }


	        @Override
	        protected void onPreExecute () {
	          super.onPreExecute ();
	          
	          Utils.logInfo("Loading thumb");
	          
	        }
	    }
		

}
