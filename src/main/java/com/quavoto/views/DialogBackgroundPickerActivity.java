/*
 * Lets the user set the dialog background mode, stored under dialog_background_mode in the default
 * shared preferences (default 1). The two radio buttons store mode 0 or 1 on close, and the choose
 * button opens the in-app picker for an image. A returned gallery or camera image is scaled to the
 * screen, saved as dialog_background.jpg in the app storage directory, and mode 2 is stored before
 * the activity closes.
 */
package com.quavoto.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.AppFlags;
import com.quavoto.inhalerlite.BucketItem;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** 
 *  This class DialogBackgroundPickerActivity is used to choose the dialog background.
 */
public class DialogBackgroundPickerActivity extends Activity {
	Context context;
	RadioButton firstRadio, secondRadio;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bkg_picker);
		Button closeButton = (Button) findViewById(R.id.close);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		int mode = prefs.getInt("dialog_background_mode", 1);
		firstRadio = (RadioButton)findViewById(R.id.radio1);
		firstRadio.setChecked(mode == 0);
		secondRadio = (RadioButton) findViewById(R.id.radio2);
		secondRadio.setChecked(mode == 1);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With neither radio checked, as after mode 2 was saved, closing keeps the stored
				// mode.
				if (firstRadio.isChecked() || secondRadio.isChecked())
					prefs.edit()
							.putInt("dialog_background_mode",
									 firstRadio.isChecked() ? 0 : 1)
							.commit();
				finish();
			}
		});

		Button choose = (Button) findViewById(R.id.choose);
		choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// context is assigned at the end of onCreate and is read only on click, after
				// onCreate has finished.
				Intent intent = new Intent(context, MainFragmentActivity.class);
				intent.putExtra("fragment", 29);
				intent.putExtra("temp_images_count", 0);
				intent.putExtra("only_gallery", true);
				intent.putExtra("attach_limit", 1);
				// Request code 4444 is matched in onActivityResult; the extras ask for a single
				// gallery image.
				startActivityForResult(intent, 4444);

			}
		});

		context = this;
		setTitle(getString(R.string.dialog_background));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4444: {
			// A null result, such as after backing out of the picker, does nothing.
			if (data == null)
				break;
			switch (resultCode) {
			case 344: {
				// picked from the gallery
				ArrayList<BucketItem> items = data
						.getParcelableArrayListExtra("selected_bucket_items");
				if (items != null)
					saveScaledBackground(items.get(0).path);
			}
				break;
			case 345: {
				// taken with the camera
				String path = data.getStringExtra("image_path");
				// The camera result is a URI string; its path part is used as the file path.
				Uri uri = Uri.parse(path);
				getContentResolver().notifyChange(uri, null);
				saveScaledBackground(uri.getPath());
			}
				break;

			}
		}
			break;
		}
	}

	/**
	 * Decoding, scaling and writing happen in one try block, so any failure only prints the trace
	 * and leaves the activity open with the mode unchanged.
	 */
	private void saveScaledBackground(String path) {

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap origImage = BitmapFactory.decodeFile(path, opts);

			int origWidth = origImage.getWidth();
			int origHeight = origImage.getHeight();

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			Pair<Integer, Integer> widthAndHeight;
			// The image's longer side is matched to the larger screen dimension. A landscape image
			// passes it as the target width, otherwise as the target height, and calcAspectSize
			// returns the pair used below.
			if (origWidth > origHeight) {
				widthAndHeight = Utils.calcAspectSize(origWidth, origHeight,
						Math.max(width, height), 0, true);
			} else {
				widthAndHeight = Utils.calcAspectSize(origWidth,
						origHeight, 0, Math.max(width, height), false);

			}

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(origImage,
					widthAndHeight.first, widthAndHeight.second, false);
			// createScaledBitmap can return the source itself when the size is unchanged, so the
			// source is recycled only when a new bitmap was made.
			if (scaledBitmap != origImage)
				origImage.recycle();

			String folderPath = AppConfig.getAppStorageDir();
			File folder = new File(folderPath);
			folder.mkdirs();

			File file = new File(folder, "dialog_background.jpg");
			// Any earlier background is deleted before the new one is written.
			if (file.exists())
				file.delete();

			FileOutputStream out = new FileOutputStream(file);
			try {
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			scaledBitmap.recycle();
			// save preferences
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit().putInt("dialog_background_mode", 2).commit();
			Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Uses the same retryCount start/stop pairing as the color picker.
		AppFlags.retryCount++;
	}

	@Override
	public void onStop() {

		super.onStop();
		AppFlags.retryCount--;
		Utils.saveBackgroundTime();
	}

}
