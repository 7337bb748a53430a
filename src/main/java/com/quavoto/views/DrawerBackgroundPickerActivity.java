/*
 * Lets the user pick the drawer background from three sources: remote images from a list fetched
 * through a_2, a blurred copy of the account's profile photo, or a gallery image chosen in
 * MainFragmentActivity. onCreate starts WallLoaderTask and loadProfilePhoto in parallel. The first
 * adds one thumbnail per fetched entry; the second adds the blurred photo at the top of the same
 * LinearLayout. A remote pick stores its C value in the default SharedPreferences, while a photo
 * or gallery pick writes drawer_background.png into the app storage directory. Each choice then
 * sets drawer_background_use_local, raises static reload flags on other activities, shows a toast
 * and finishes.
 */
package com.quavoto.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.AppFlags;
import com.quavoto.inhalerlite.BucketItem;
import com.quavoto.inhalerlite.GroupActivity;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.ProfileActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.StackBlur;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.VkDialogActivity;
import com.perm.kate.api.User;
import com.perm.kate.api.a_2;
import com.perm.kate.api.am;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DrawerBackgroundPickerActivity extends Activity
{
	private ScrollView scrollView;
	private ProgressBar progressBar;
	private LinearLayout backgroundsLayout;
	
	Context context;
	/**
	 * Filled by WallLoaderTask on a worker thread and read only from onPostExecute onward, so
	 * populateBackgrounds sees the finished result; it stays null if the fetch threw.
	 */
	am wallData;
	
	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Decodes the image at path as ARGB_8888, scales it with Utils.calcAspectSize (arguments 0 and
	 * 400) and writes it as a PNG at quality 100 over drawer_background.png. It runs on the UI
	 * thread when called from onActivityResult. If decoding returns null or writing fails, the
	 * exception is caught and printed, no flag changes and the activity stays open.
	 */
	private void saveBackgroundFromFile(String path)
	{
		try
		{
			File path2;
			FileOutputStream fo;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp = BitmapFactory.decodeFile(path, o);
			Pair<Integer, Integer> size = Utils.calcAspectSize(bmp.getWidth(), bmp.getHeight(), 0, 400, false);
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, size.first, size.second, false);
			// The full-size decode is released as soon as a separate scaled copy exists, because only the
			// scaled copy is written out.
			if (scaled != bmp)
				bmp.recycle();

			String APP_STORAGE_PATH = AppConfig.getAppStorageDir();
			path2 = new File(APP_STORAGE_PATH);
			path2.mkdirs();
			File backPicFile = new File(path2, "drawer_background.png");
			// The same file name is used by the profile-photo thumbnail, so a later pick from
			// either path replaces the earlier image.
			if (backPicFile.exists())
				backPicFile.delete();
			fo = new FileOutputStream(backPicFile);
			try {
				scaled.compress(Bitmap.CompressFormat.PNG, 100, fo);
				fo.flush();
			} finally {
				// Closing in finally releases the stream even when compress or flush throws.
				fo.close();
			}
			scaled.recycle();
			// commit() writes synchronously, so the preference is stored before finish() closes
			// the picker.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("drawer_background_use_local", true).commit();
			// Sets the same static reload flags as a remote pick, but records
			// drawerBackgroundLocal as true so the local file is marked as the source.
			Lounge.forceRefresh = true;
			MainFragmentActivity.reloadBackground = true;
			ProfileActivity.needsReload = true;
			GroupActivity.needsRefresh = true;
			VkDialogActivity.backgroundReloadPending = true;
			Lounge.drawerBackgroundLocal = true;
			Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
			finish();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds one 213x120 dp thumbnail per entry of wallData.a, in list order, and hands each entry's
	 * C value to the image loader to fill it asynchronously. Does nothing when wallData or its
	 * list is null.
	 */
	private void populateBackgrounds()
	{
		if (wallData != null && wallData.a != null)
		{
			for (int i = 0; i < wallData.a.size() ; i ++)
			{
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new LayoutParams(Utils.dpToPx(213), Utils.dpToPx(120)));
				imageView.setScaleType(ScaleType.FIT_XY);
				// MULTIPLY by rgb(235,235,235) scales each channel by 235/255, about 0.92, so a
				// white pixel shows as 235 and the thumbnails look slightly dimmed.
				imageView.setColorFilter(Color.rgb(235, 235, 235), PorterDuff.Mode.MULTIPLY);
				imageView.setPadding(2, 2, 2, 2);
				
				// Copied into a final local because the anonymous listener can only capture
				// effectively final values; each click then reads its own entry.
				final int index = i;
				
				imageView.setOnClickListener(new OnClickListener()
		        {
		        	@Override
		        	public void onClick(View v)
		        	{
		        		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        		// Stores the C value and clears the local flag in two separate commits;
		        		// the PNG on disk is not deleted here.
		        		sp.edit().putString("drawer_background", wallData.a.get(index).C).commit();
		        		sp.edit().putBoolean("drawer_background_use_local", false).commit();
		        		Lounge.drawerBackgroundUrl = wallData.a.get(index).C;
		        		Lounge.forceRefresh = true;
		        		MainFragmentActivity.reloadBackground = true;
		        		ProfileActivity.needsReload = true;
		        		GroupActivity.needsRefresh = true;
						VkDialogActivity.backgroundReloadPending = true;
		        		Lounge.drawerBackgroundLocal = false;
		        		Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
		        		finish();
		        	}
		        });

				backgroundsLayout.addView(imageView);
				imageLoader.displayImage(wallData.a.get(i).C, imageView);
			}
		}
	}
	
	/**
	 * Fetches the account's User through a_2 on a new thread and posts it to a Handler. The
	 * Handler asks the image loader for the bitmap named by the user's o value and passes it to
	 * addBitmapBackground. A failure at any step is printed and leaves no photo thumbnail.
	 */
	public void loadProfilePhoto()
	{
        // Created before the thread starts, so it exists when sendMessage is called.
        // Handler(Callback) attaches to the looper of the thread running this method, here the UI
        // thread from onCreate.
        final android.os.Handler handler = new android.os.Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message inputMessage)
            {
            	try
            	{
	                User userInfo = (User)inputMessage.obj;
	                imageLoader.loadImage(userInfo.o, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener()
					{
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
						{
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							addBitmapBackground(loadedImage);
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
						}
					});
            	}
            	catch (Exception ex)
            	{
            		ex.printStackTrace();
            	}
                return true;
            }
        });
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	try
            	{
        	        a_2 api = new a_2(AccountCache.token, AppConfig.appId);
        	        // Any exception from this call is caught below, so no message reaches the
        	        // handler.
        	        User userInfo = api.a(Long.valueOf(AccountCache.userId), (String) null);
        	        Message message = new Message();
        	        message.obj = userInfo;
        	        handler.sendMessage(message);
            	}
            	catch (Exception ex)
            	{
            		ex.printStackTrace();
            	}
            }
        }).start();
	}
	
	/**
	 * Scales and blurs the bitmap on a new thread, then inserts it as the first thumbnail from the
	 * handler's thread. Clicking that thumbnail writes the blurred bitmap itself to
	 * drawer_background.png, so the stored background is the scaled, blurred image rather than the
	 * original photo.
	 */
	public void addBitmapBackground(Bitmap bitmap)
	{
		final Bitmap source = bitmap;
		final android.os.Handler handler = new android.os.Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message inputMessage)
            {
            	try
            	{
	                final Bitmap obj = (Bitmap)inputMessage.obj;
	                ImageView imageView = new ImageView(context);
					imageView.setLayoutParams(new LayoutParams(Utils.dpToPx(213), Utils.dpToPx(120)));
					imageView.setScaleType(ScaleType.FIT_XY);
					imageView.setColorFilter(Color.rgb(235, 235, 235), PorterDuff.Mode.MULTIPLY);
					imageView.setPadding(2, 2, 2, 2);
					
					imageView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
					    	{
					    		File path2;
					    		FileOutputStream fo;
					    		String APP_STORAGE_PATH = AppConfig.getAppStorageDir();
					    		path2 = new File(APP_STORAGE_PATH);
					    		path2.mkdirs();
					    		File backPicFile = new File(path2, "drawer_background.png");
					    		if (backPicFile.exists())
					        		backPicFile.delete();
								fo = new FileOutputStream(backPicFile);
								obj.compress(Bitmap.CompressFormat.PNG, 100, fo);
								fo.flush();
								fo.close();
					        	obj.recycle();
					    		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("drawer_background_use_local", true).commit();
					    		Lounge.forceRefresh = true;
					    		MainFragmentActivity.reloadBackground = true;
					    		ProfileActivity.needsReload = true;
					    		GroupActivity.needsRefresh = true;
								VkDialogActivity.backgroundReloadPending = true;
								Lounge.drawerBackgroundLocal = true;
								Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
								finish();
					        }
					    	catch (Exception ex)
				    		{
				    			ex.printStackTrace();
				    		}
						}
					});
					// Index 0 puts the photo thumbnail above the remote ones, whichever load
					// finishes first.
					backgroundsLayout.addView(imageView, 0);
					imageView.setImageBitmap(obj);
            	}
            	catch (Exception ex)
            	{
            		ex.printStackTrace();
            	}
                return true;
            }
        });
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	try
            	{
            		Message message = new Message();
    		        BitmapFactory.Options o = new BitmapFactory.Options();
    		        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
    				// Applies the same size calculation as saveBackgroundFromFile before blurring,
    				// so the blur runs on the smaller copy.
    				Pair<Integer, Integer> size = Utils.calcAspectSize(source.getWidth(), source.getHeight(), 0, 400, false);
    				Bitmap afterscale = Bitmap.createScaledBitmap(source, size.first, size.second, false);
    		        // StackBlur.blurBitmap receives context, which onCreate assigns before this
    		        // method can first be reached.
    		        message.obj = StackBlur.blurBitmap(context, afterscale, 6);
    		        handler.sendMessage(message);
    		    }
            	catch (Exception ex)
            	{
            		ex.printStackTrace();
            	}
            }
        }).start();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4444, used by the choose button, is handled; any other request code,
        // or a null data Intent, changes nothing.
        switch(requestCode)
        {
        case 4444:
        	if (data != null)
            {
            	switch (resultCode)
                {
                // Result 345 carries one image as a URI string in image_path, and only its path
                // part is passed on. notifyChange informs content observers of that URI before
                // saving.
                case 345:
                	String image_path = data.getStringExtra("image_path");
	                
	        		Uri selectedImage = Uri.parse(image_path);
	        		this.getContentResolver().notifyChange(selectedImage, null);
	        		String picturePath = selectedImage.getPath();
	        		saveBackgroundFromFile(picturePath);
                	break;
                case 344:
                	// Result 344 carries a list of BucketItem, and only the first item's path is
                	// used, matching the attach_limit of 1 that the choose button requests.
                	ArrayList<BucketItem> temp_images = data.getParcelableArrayListExtra("selected_bucket_items");
                	if (temp_images != null)
                	{
                		saveBackgroundFromFile(temp_images.get(0).path);
                	}
                	break;
                }
            }
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.drawer_bkg_picker);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		backgroundsLayout = (LinearLayout) findViewById(R.id.layout);
		
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Button choose = (Button) findViewById(R.id.choose);
		choose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens MainFragmentActivity on fragment 29 in gallery-only mode with a one-item
				// limit; its result returns to onActivityResult with request code 4444.
				Intent gotoDetails = new Intent(context, MainFragmentActivity.class);
				gotoDetails.putExtra("fragment", 29);
	            gotoDetails.putExtra("temp_images_count", 0);
	            gotoDetails.putExtra("only_gallery", true);
	            gotoDetails.putExtra("attach_limit", 1);
	            startActivityForResult(gotoDetails, 4444);
			}
		});
		
		// Must be set before the wall task and the profile-photo load start, since both later
		// build views and blur bitmaps with it; the click listeners above only read it when
		// clicked.
		context = this;
		setTitle(getString(R.string.drawer_background));
		// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting in
		// the default serial queue.
		new WallLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		loadProfilePhoto();
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        // Incremented here and decremented in onStop, so each started period of this activity adds
        // exactly one while it lasts.
        AppFlags.retryCount++;
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }
    
    //=============================================================================
    // AsyncTask
    //=============================================================================
    class WallLoaderTask extends AsyncTask<Object, Object, Void>
    {
        /**
         * Starts true and is cleared only when the fetch throws, so onPostExecute skips
         * populateBackgrounds after a failure. A fetch that returns null still counts as success
         * and is stopped by the null check in populateBackgrounds.
         */
        boolean loadSucceeded = true;

        @Override
        protected Void doInBackground(Object... params)
        {
            try
            {
                a_2 api = new a_2(AccountCache.token, AppConfig.appId);
                wallData = api.k();
            }
            catch (Exception ex)
            {
                loadSucceeded = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground runs, and hidden in onPostExecute
            // whether or not the load succeeded.
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try
            {
            	progressBar.setVisibility(View.GONE);
                if (loadSucceeded)
                {
                	populateBackgrounds();
                }
            }
            catch (Exception ex)
            {
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }
        }
    }
}
