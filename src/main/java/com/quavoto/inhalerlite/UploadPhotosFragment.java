/*
 * Gathers photos for one album upload and hands them to UploaderService. onCreate reads owner,
 * album, group, shared flag and uri from the arguments, builds a PhotoUploadAdapter over the
 * photos list, then either opens the picker screen or adds the single shared image; picker results
 * come back through onActivityResult under request code 4444 and are appended to the adapter. The
 * send menu item passes album, group and the queued photos to the service and closes the activity.
 * UploadTask uploads in process instead, one multipart POST per photo with a progress dialog, and
 * reads all state through its fragment field, which must be set before it runs.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.perm.kate.api.Photo;
import com.perm.kate.api.a_2;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadPhotosFragment extends Fragment{

	
	/**
	 * Backing list for the adapter; it survives configuration changes because the fragment
	 * instance is retained.
	 */
	ArrayList<Photo> photos = new ArrayList<Photo>();
	PhotoUploadAdapter adapter;
	a_2 api;
	ContentResolver contentResolver;
	ListView listView;
	public long ownerId;
	long albumId;
	long groupId;
	Integer photoCounter = 0;
	private int tempImagesCount = 0;
	ProgressDialog progressDialog;
	/**
	 * Number of the photo being sent, shown as index/total; it starts at 1 and UploadTask raises
	 * it after each saved photo.
	 */
	int uploadIndex=1;
	UploadTask uploadTask;
	Uri imageUri = null;
	boolean isShared = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the fragment keeps photos, adapter and uploadTask through activity recreation,
		// and because a retained fragment's onCreate runs only once, the picker is not reopened on
		// rotation.
		setRetainInstance(true);
		Bundle args = getArguments();
		if(args!= null){
			ownerId = args.getLong("owner_id");
			albumId = args.getLong("album_id");
			groupId = args.getLong("group_id");
			isShared = args.getBoolean("shared", false);
			imageUri = (Uri) args.getParcelable("uri");
			
		}
		
		adapter = new PhotoUploadAdapter(getActivity(), photos);
		contentResolver =  getActivity().getContentResolver();
		// A shared image arrives as a uri, so addPhoto is told to resolve its file path; otherwise
		// the user picks images in the gallery screen.
		if(!isShared)
			openGallery();
		else
			addPhoto(imageUri, true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.vk_upload_photos_to_album_fragment,
				null);
		((AwesomeActivity) getActivity()).setBusy(true);

		listView = (ListView) v.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(true);
		// Rows as a whole take no clicks, while setItemsCanFocus lets the description and remove
		// controls inside them receive focus and taps.
		listView.setClickable(false);
		setHasOptionsMenu(true);
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.vkUploadPhotoSendButton:
			Intent i = new Intent(getActivity(), UploaderService.class);
			i.putExtra("task", 1);
			i.putExtra("aid", albumId);
			i.putExtra("gid", groupId);
			// adapter.photos is this fragment's photos list, so every queued Photo, with its
			// edited description, is parcelled to the service before the activity finishes.
			i.putParcelableArrayListExtra("photos", adapter.photos);
			getActivity().startService(i);
			getActivity().finish();
			break;
		case R.id.vkUploadPhotoAttachmentButton:
			openGallery();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Any failure while decoding or reading the file is logged and the photo is simply not added.
	 */
	private void addPhoto(Uri data, boolean one) {
		try {
			Photo p = new Photo();
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver,
					data);
			// Only the scaled 100 by 100 copy is stored in the Photo for the row's image.
			Bitmap scaledBitmap = Utils.scaleBitmap(bitmap, 100, 100);
			p.v = scaledBitmap;
			// A shared uri needs UriPathResolver to find the file, while a uri from the picker's
			// 345 result is used by its path directly.
			p.f = one ? UriPathResolver.getFilePath(getActivity(), data) :  data.getPath();
			File file = new File(p.f);
			// File.length returns 0 for a missing file, so such a photo shows a size of 0 instead
			// of failing.
			p.w = file.length();
			photoCounter++;
			adapter.add(p);
		} catch (Exception e) {
			Utils.logError("Error: " + e.getMessage());
		}
	}
	
	public void openGallery() {
		Intent i = new Intent(getActivity(), MainFragmentActivity.class);
		i.putExtra("fragment", 29);
		i.putExtra("temp_images_count", tempImagesCount);
		i.putExtra("attach_limit", 1000);
		i.putExtra("only_gallery", true);
		// Request code 4444 is the one onActivityResult handles; tempImagesCount passes along how
		// many 345 results have come back so far.
		startActivityForResult(i, 4444);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vk_upload_photos, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (AccountCache.token != null) {
			api = new a_2(AccountCache.token, AppConfig.appId);
		}
		// After a rotation the retained task may still be running while the old dialog went with
		// the old view, so a new dialog is shown and cancelling it cancels the task.
		if (uploadTask != null
				&& uploadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Uploading " + String.valueOf(uploadIndex) + "/"
					+ String.valueOf(photos.size()));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					uploadTask.cancel(true);
				}
			});
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4444:
			// A null intent adds nothing, whatever the result code.
			if(data == null)
				break;
			switch (resultCode) {
			// 344 returns a list of BucketItem selections; each becomes a Photo with a micro
			// thumbnail from the media store, its path, its file size and its media id in a.
			case 344:
				ArrayList<Parcelable> objects = data.getParcelableArrayListExtra("selected_bucket_items");
				if(objects == null)
					break;
				for(int j = 0; j < objects.size(); j++){
					Photo p = new Photo();
					BucketItem item = (BucketItem) objects.get(j);
					Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(
							contentResolver, item.id,  MediaStore.Images.Thumbnails.MICRO_KIND, null);
					p.v = bmp;
					p.f = item.path;
					File file = new File(p.f);
					p.w = file.length();
					p.a = item.id;
					photoCounter++;
					adapter.add(p);
				}
				break;
			case 345:
				// 345 returns one image path; the counter is raised before parsing, so it grows
				// even when loading fails and the toast is shown.
				tempImagesCount++;
				Uri uri;
				try{
					uri = Uri.parse(data.getStringExtra("image_path"));
		            getActivity().getContentResolver().notifyChange(uri, null);
		            addPhoto(uri, false);
				}catch(Exception e){
					Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// The refresh runs for any result code under 4444 once data is present, including
			// codes neither case handles.
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	/**
	 * Uploads each adapter item in order on a background thread while updating the fragment's
	 * progress dialog; the fragment field must be assigned before execute, since every step reads
	 * through it.
	 */
	class UploadTask extends AsyncTask<Void, Integer, String> {

		String uploadUrl;
		long totalBytes;
		boolean cancelled;
		boolean failed;
		ArrayList<String> uploadedPhotoIds = new ArrayList<String>();
		UploadPhotosFragment fragment;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragment.progressDialog = new ProgressDialog(fragment.getActivity());
			cancelled = false;
			fragment.progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			fragment.progressDialog.setMessage("Uploading " + String.valueOf(fragment.uploadIndex) + "/"
					+ String.valueOf(fragment.adapter.getCount()));
			fragment.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					fragment.uploadTask.cancel(true);
				}
			});
			fragment.progressDialog.setCancelable(true);
			fragment.progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			return uploadPhotos(params);
		}

		protected String uploadPhotos(Void ... params) {
			try {
				// One upload URL is fetched for the album and group and reused for every photo.
				uploadUrl = fragment.api.a(fragment.albumId, Long.valueOf(fragment.groupId));
				for (int i = 0; i < fragment.adapter.getCount(); i++) {
					HttpClient httpClient = new DefaultHttpClient();
					try {
					HttpPost postRequest = new HttpPost(uploadUrl);

					ProgressMultipartEntity requestEntity = new ProgressMultipartEntity(
							new ProgressMultipartEntity.ProgressListener() {
								@Override
								public void onProgress(long bytesUploaded) {
									// Percent of the current file: 250000 of 1000000 bytes gives
									// 25. totalBytes is set before execute sends the body, which
									// is when this listener fires.
									publishProgress((int) ((float) bytesUploaded
											/ totalBytes * 100));
								}
							});
					Photo p = (Photo) fragment.adapter.getItem(i);
					File file = new File(p.f);
					requestEntity.addPart("file1", new FileBody(file,
							"image/jpeg"));
					totalBytes = requestEntity.getContentLength();

					postRequest.setEntity(requestEntity);
					HttpResponse response = httpClient.execute(postRequest);

					String jsonResponse = EntityUtils.toString(response.getEntity());
					Utils.logError("Response:" + jsonResponse);

					// Wrapping the body in brackets and taking element 0 parses the single JSON
					// object the server returns.
					JSONArray arr = new JSONArray("["+jsonResponse+"]");
					JSONObject json = arr.getJSONObject(0);
					String server = json.getString("server");
					String hash = json.getString("hash");
					String photos_list = json.getString("photos_list");
					Long aid = json.getLong("aid");
					String t1 = ((Photo) fragment.adapter.getItem(i)).l.toString();

					Utils.logWarning(server);
					Utils.logWarning(photos_list);
					Utils.logWarning(hash);

					// The server, photos_list, aid and hash from the upload reply, plus the
					// description l, go to the save call; its first returned Photo supplies the d
					// and a values for a photo<d>_<a>, entry.
					ArrayList<Photo> savePhotoData = fragment.api
							.a(server, photos_list,
									aid, fragment.groupId, hash, t1);
					uploadedPhotoIds.add("photo" + savePhotoData.get(0).d + "_" + String.valueOf(savePhotoData.get(0).a) + ",");
					fragment.uploadIndex++;
					} finally {
						// Each photo gets its own client, shut down here whether its POST
						// succeeded or threw.
						httpClient.getConnectionManager().shutdown();
					}
				}
			} catch (Exception e) {
				// Any exception ends the whole loop, so photos after the failing one are not sent,
				// and finishUpload reports the failure.
				failed = true;
				Utils.logError("Can't upload photo. " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected void updateProgress(Integer... values) {
			if(!cancelled){
				// Sets the bar to the current file's percent and refreshes the index/total text.
				fragment.progressDialog.setProgress(values[0]);
				fragment.progressDialog.setMessage("Uploading " + String.valueOf(fragment.uploadIndex) + "/"
						+ String.valueOf(fragment.adapter.getCount()));
			}
		}

		@Override
		protected void onPostExecute(String result) {
			finishUpload(result);
		}

		protected void finishUpload(String result) {
			super.onPostExecute(result);
			// On failure the activity stays open with its queue; on success it returns RESULT_OK
			// and closes, and the dialog is closed in both cases.
			if(failed){
				Toast.makeText(fragment.getActivity(), R.string.smthgoeswrong,Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(fragment.getActivity(), R.string.done,Toast.LENGTH_SHORT).show();
				fragment.getActivity().setResult(Activity.RESULT_OK);
				fragment.getActivity().finish();
			}
			fragment.progressDialog.cancel();
		}
	}
}
