/*
 * Lets the user write a titled message, attach up to ten photos or documents, and send it in the
 * background. The options menu opens the attachment chooser, which starts a camera, gallery or
 * document-picker activity. onActivityResult filters those results and hands them to
 * handleAttachmentResult, which adds a thumbnail view and records the path in photoPaths or
 * documentPaths while keeping attachmentCount in step. Sending starts SendMessageTask, which
 * uploads each photo by multipart POST, collects an identifier per photo, appends documentPaths
 * and passes the list with the title and text to api. The instance is retained, so the lists and
 * the running task survive configuration changes.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.perm.kate.api.Photo;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageComposerFragment extends Fragment {

	
	/**
	 * Created in onViewCreated only when AccountCache.token is set; while it is null, any send
	 * fails inside the task's catch block.
	 */
	com.perm.kate.api.a_2 api;
	/**
	 * File paths of attached images, uploaded in this order; a removal deletes the first entry
	 * equal to the thumbnail's path.
	 */
	ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * Values returned in the document picker's "document" extra, appended unchanged to the send
	 * list after the photo identifiers.
	 */
	ArrayList<String> documentPaths = new ArrayList<String>();
	EditText messageEditText;
	EditText titleEditText;
	HorizontalScrollView attachmentsScrollView;
	/**
	 * Photos plus documents; showAttachmentMenu refuses more at 10, and the strip is hidden when
	 * removals bring it back to 0.
	 */
	Integer attachmentCount = 0;
	ViewGroup attachmentsLayout;
	Bitmap previewBitmap;
	public Long ownerId;
	String title;
	/**
	 * Kept on the fragment so the progress dialog's cancel listener can reach the running task.
	 */
	SendMessageTask sendTask;
	
	/**
	 * Stretches to exactly newWidth x newHeight without keeping the aspect ratio; note the
	 * parameter order is height, then width. For example, a 400x200 source gets factors 0.25 and
	 * 0.5 and becomes 100x100.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight, int newWidth) {
	    //get the original height and width
	    int width = bitmapToScale.getWidth();
	    int height = bitmapToScale.getHeight();
	    
	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale((float)newWidth / (float)width, (float)newHeight / (float)height);

	    // create the scaled Bitmap
	    return Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(), matrix, false);
	}
	
	public int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    // Adding 0.5 before the int cast rounds to the nearest pixel: 75 dp at density 1.5 gives
	    // 112.5 + 0.5, truncated to 113.
	    int px = (int) (dp * displayMetrics.density + 0.5f);
	    return px;
	}
	
	/**
	 * The camera writes to the file at captureUri, and the capture result is read back from this
	 * field rather than from the returned intent.
	 */
	Uri captureUri;
	/**
	 * Increases only after a successful capture, so a cancelled capture reuses the same file name
	 * next time.
	 */
	private int captureCounter = 0;
	public void showAttachmentMenu()
	{
		if (attachmentCount < 10)
		{
		final String[] attachModality = getResources().getStringArray(R.array.vk_attachment_list);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.attachments);
		builder.setItems(attachModality, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) 
		{
			// Positions follow the vk_attachment_list array; only 0 (camera), 1 (gallery) and 4
			// (document picker) start an activity, and any other choice just closes the dialog.
			switch (item)
			{
				case 0:
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); 
						// Names run capture0.jpg, capture1.jpg and so on, so earlier captures
						// still attached are not overwritten.
						File credentialsFile = new File(AppConfig.getAppStorageDir(), "capture"+String.valueOf(captureCounter)+ ".jpg"); 
						captureUri = Uri.fromFile(credentialsFile);
						captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
						// The request codes 20000, 10000 and 30000 tell onActivityResult and
						// handleAttachmentResult which source returned.
						startActivityForResult(captureIntent, 20000); 
					}
					else
					{
						Toast.makeText(getActivity(), R.string.mediaNotMounted, Toast.LENGTH_SHORT).show();
					}
				break;
				case 1:
					Intent chooseIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					chooseIntent.setType("image/*");
					chooseIntent.putExtra("return-data", true);
					startActivityForResult(chooseIntent, 10000);
					break;
				case 4:
					// Opens MainFragmentActivity on fragment 8 with downloads disabled; its result
					// must carry "document" and "document_title" extras.
					Intent documentIntent = new Intent(getActivity(), MainFragmentActivity.class);
					documentIntent.putExtra("fragment", 8);
					documentIntent.putExtra("allowDownload", false);
					startActivityForResult(documentIntent, 30000);
				break;
			}
		}});
		
		AlertDialog dialog1 = builder.create();
		dialog1.show();
		}
		else 
		{
			Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs only after onActivityResult has checked the result. The strip is made visible before
	 * loading, so it stays visible even if this first attachment then fails.
	 */
	public void handleAttachmentResult(Intent data, int requestCode)
	{
		attachmentsScrollView.setVisibility(android.view.View.VISIBLE);
		switch (requestCode)
		{
		case 20000:
			try
				{
				// Copied to a final local so that this thumbnail's remove action still matches its
				// own path after captureUri moves on to later captures.
				final Uri captured = captureUri;
				getActivity().getContentResolver().notifyChange(captured, null);
				ContentResolver cr = getActivity().getContentResolver();
				Bitmap bitmap;
				// Any failure here or below, such as a missing or undecodable file, shows
				// cantloadimage and adds nothing.
				bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, captured);
				final ImageView pic = new ImageView(getActivity());
				int scaled = dpToPx(75);
				pic.setLayoutParams(new android.view.ViewGroup.LayoutParams(scaled, scaled));
				pic.setPadding(5, 5, 5, 5);
				pic.setScaleType(ScaleType.FIT_XY);
				// The full-size image is reduced to 100x100 before display, and the ImageView then
				// fits it into a 75 dp square.
				pic.setImageBitmap(scaleBitmap(bitmap, 100, 100));
				pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.deletethispicture);
						builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								attachmentsLayout.removeView(pic);
								for (int i = 0; i < photoPaths.size(); i++)
								{
									if (captured.getPath().equals(photoPaths.get(i)))
									{
										photoPaths.remove(i);
										attachmentCount--;
										if (attachmentCount == 0)
										{
											attachmentsScrollView.setVisibility(android.view.View.GONE);
										}
										break;
									}
								}
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								
							}
						});
						builder.show();
					}
				});
				// Path, count and view are recorded only after the thumbnail is fully built, so an
				// exception above leaves all three unchanged.
				photoPaths.add(captured.getPath());
				attachmentCount++;
				attachmentsLayout.addView(pic);
				}
				catch (Exception e)
				{
					Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
				}
			
			
			break;
		case 10000:
			Uri image = data.getData();  
			if (image != null)
			{
				Cursor cursor = null;
				try
					{
						// Resolves the picked content URI to a file path through the DATA column.
						// An empty cursor makes getString throw, which ends in the catch block.
						cursor = getActivity().getContentResolver().query(image,
				        new String[] { MediaStore.Images.Media.DATA }, 
				        null, 
				        null, 
				        null);
				cursor.moveToFirst();
				String imageFilePath = cursor.getString(0);
				// decodeFile returns null for an unreadable file; scaleBitmap then throws, and the
				// catch block reports it.
				Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
				final File uploadFile = new File(imageFilePath);
				final ImageView pic = new ImageView(getActivity());
				int scaled = dpToPx(75);
				pic.setLayoutParams(new android.view.ViewGroup.LayoutParams(scaled, scaled));
				pic.setPadding(5, 5, 5, 5);
				pic.setScaleType(ScaleType.FIT_XY);
				previewBitmap = scaleBitmap(bitmap, 100, 100);
				pic.setImageBitmap(previewBitmap);
				pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.deletethispicture);
						builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								attachmentsLayout.removeView(pic);
									for (int i = 0; i < photoPaths.size(); i++)
									{
										if (uploadFile.getPath().equals(photoPaths.get(i)))
										{
											photoPaths.remove(i);
											attachmentCount--;
											if (attachmentCount == 0)
											{
												attachmentsScrollView.setVisibility(android.view.View.GONE);
											}
											break;
										}
									}
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								
							}
						});
						builder.show();
					}
				});
				photoPaths.add(imageFilePath);
				attachmentCount++;
				attachmentsLayout.addView(pic);
				// On failure the catch block closes the cursor instead, so it is closed on both
				// paths.
				cursor.close();
				}
				catch (Exception e)
				{
					if (cursor != null)
						cursor.close();
					Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		//Here we get the docs from other fragment
		case 30000:
			final String documentPath = data.getStringExtra("document");
			String documentTitle = data.getStringExtra("document_title");
			final LinearLayout docLayout = new LinearLayout(getActivity());
			// Documents appear as 70 dp orange tiles showing the title on up to four lines.
			int scaled = dpToPx(70);
			android.widget.LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(scaled, scaled);
			lParams.setMargins(5, 5, 5, 5);
			docLayout.setPadding(5, 5, 5, 5);
			docLayout.setLayoutParams(lParams);
			docLayout.setGravity(Gravity.CENTER);
			docLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.orange));
			TextView textView = new TextView(getActivity());
			textView.setTextSize(10);
			textView.setTextColor(Color.WHITE);
			textView.setMaxLines(4);
			textView.setText(documentTitle);
			textView.setGravity(Gravity.CENTER);
			docLayout.addView(textView);
			
			// One listener is set on both the tile and its text, so a tap on either opens the same
			// removal prompt.
			OnClickListener remove = new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.deletethisdoc);
					builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							attachmentsLayout.removeView(docLayout);
								for (int i = 0; i < documentPaths.size(); i++)
								{
									if (documentPaths.get(i) == documentPath)
									{
										documentPaths.remove(i);
										attachmentCount--;
										if (attachmentCount == 0)
										{
											attachmentsScrollView.setVisibility(android.view.View.GONE);
										}
										break;
									}
								}
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
						}
					});
					builder.show();
				}
			};
			
			
			docLayout.setOnClickListener(remove);
			textView.setOnClickListener(remove);
			
			documentPaths.add(documentPath);
			attachmentCount++;
			attachmentsLayout.addView(docLayout);
			
			break;
		}

	}
	
	/**
	 * executeOnExecutor exists only from API 11, hence the annotation and the SDK check in
	 * onOptionsItemSelected. The thread pool lets the task run alongside other AsyncTasks instead
	 * of waiting in the serial queue.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void executeTask(AsyncTask task)
	{
		  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}
	
	/**
	 * onPreExecute builds the dialog on the UI thread, doInBackground does all the network work,
	 * and the progress and post-execute callbacks forward to the helpers below.
	 */
	class SendMessageTask extends AsyncTask<Void,Integer,String> 
	{
		ProgressDialog progressDialog;
		/**
		 * Starts true; only the catch block in uploadPhotos sets it to false.
		 */
		boolean sendSucceeded = true;
		boolean photoProgressOff = true;
		String serverUrl;
		ArrayList<String> attachmentIds = new ArrayList<String>();
		/**
		 * One-based number of the photo being uploaded, shown as "Uploading n/total" and advanced
		 * after each upload finishes.
		 */
		int uploadIndex = 1;
		/**
		 * Byte size of the current request, set before execute so the progress listener can turn
		 * bytes sent into a percentage.
		 */
		long contentLength;
				
		/**
		 * Each photo gets its own client and a multipart POST to the address from api.d(). The
		 * JSON reply's server, photo and hash strings go to api.a, whose first result builds an
		 * identifier. A single api.a call then sends the texts with all identifiers. Any exception
		 * aborts the whole send, so the message goes out only if every photo succeeds; the return
		 * value is always null.
		 */
		protected String uploadPhotos(Void... voids)
		{
			HttpClient httpClient = null;
			try
			{
			for (int i = 0; i < photoPaths.size(); i++)
			{
				serverUrl = api.d();
				  httpClient = new DefaultHttpClient();
				  HttpPost postRequest = new HttpPost(serverUrl);
				  ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
					
					@Override
					public void onProgress(long progress) {
						// For example, 250000 of 1000000 bytes gives 25; publishProgress delivers
						// the value to onProgressUpdate on the UI thread.
						int percent = (int)((progress/(float)contentLength) * 100);
						publishProgress(percent);
					}
				  });
				  File uploadFile = new File(photoPaths.get(i));
				  entity.addPart("photo", new FileBody(uploadFile, "image/jpeg"));
				  contentLength = entity.getContentLength();
				  postRequest.setEntity(entity);
				  HttpResponse response = httpClient.execute(postRequest);
				  String answer = org.apache.http.util.EntityUtils.toString(response.getEntity());
				  Utils.logError("Response:"+answer);
				  // Wrapping the body in brackets parses it as a one-element array. A reply
				  // without string fields server, hash and photo throws JSONException and aborts
				  // the send.
				  JSONArray arr = new JSONArray("["+answer+"]");
				  JSONObject jsonObject = arr.getJSONObject(0);
				  String photoServer = jsonObject.getString("server");
				  String photoHash = jsonObject.getString("hash");
				  String photoPhoto = jsonObject.getString("photo");
				  Utils.logWarning(photoServer);
				  Utils.logWarning(photoPhoto);
				  Utils.logWarning(photoHash);
						ArrayList<Photo> result = api.a(photoServer, photoPhoto, photoHash);
				
				  // Built as "photo" + d + "_" + a + "," from the first element; an empty result
				  // list throws at get(0).
				  attachmentIds.add("photo"+result.get(0).d+"_"+String.valueOf(result.get(0).a)+",");
				  
				  // Each client is shut down after its upload; if one fails, the catch block shuts
				  // down the client in use at that moment.
				  httpClient.getConnectionManager().shutdown();
				  uploadIndex++;
				
			}
			
			attachmentIds.addAll(documentPaths);
				
			// Title and text are read from the fields as they are when the photo uploads finish.
			api.a(ownerId, 0l, messageEditText.getText().toString(), titleEditText.getText().toString(),
					null, attachmentIds, null, null, null, null, null);
		}
		catch (Exception e)
		{
			sendSucceeded = false;
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
			Utils.logError("Can't send message. "+e.getMessage());
		}
		return null;

		}

		/**
		 * On success it shows a toast and finishes the host activity. On failure the composer
		 * stays open with its attachments, so the user can try again. The dialog is cancelled in
		 * both cases.
		 */
		protected void showSendResult(String result)
		{
			super.onPostExecute(result);
			if (sendSucceeded == false)
			{
				Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
			progressDialog.cancel();		
		}
		
		protected void updateUploadProgress(Integer... percent)
		{
			// Only the horizontal style set up for photos gets live updates; the spinner keeps its
			// please-wait text.
			if (!photoProgressOff)
			{
				progressDialog.setProgress(percent[0]);
				progressDialog.setMessage("Uploading "+String.valueOf(uploadIndex)+"/"+String.valueOf(photoPaths.size()));
			}
		}

		
		@Override
		protected String doInBackground(Void... voids) {
			return uploadPhotos(voids);
		}

		@Override
		protected void onPostExecute(String result) {
			showSendResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With photos, the dialog is a bar with an upload counter; otherwise it is a spinner.
			progressDialog = new ProgressDialog(getActivity());
			if (photoPaths.size() > 0)
			{
				photoProgressOff = false;
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("Uploading "+String.valueOf(uploadIndex)+"/"+String.valueOf(photoPaths.size()));
			}
			else
			{
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
			}
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancels the task with an interrupt; a cancelled AsyncTask skips
					// onPostExecute, so no result toast is shown.
					sendTask.cancel(true);
					
				}
				
			});
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateUploadProgress(values);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Gallery results need a data URI; the result code is not checked here.
			case 10000:
				if (data != null)
				{
					if (data.getData() != null)
					{
						handleAttachmentResult(data, requestCode);
					}
				}
				break;
			case 20000:
				if (resultCode == Activity.RESULT_OK)
				{
					// Advanced before handling, since this capture already used the old name
					// stored in captureUri; the returned intent may be null.
					captureCounter++;
					handleAttachmentResult(data, requestCode);
				}
				break;
			case 30000:
				if (data != null && resultCode == Activity.RESULT_OK)
					handleAttachmentResult(data, 30000);
				break;
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so attachments, api and the running task survive rotation.
		this.setRetainInstance(true);
		
		final Bundle args = getArguments();
		if (args != null)
		{
			// getLong yields 0 when the key is absent.
			ownerId = args.getLong("owner_id");
			title = args.getString("title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These views are used later by handleAttachmentResult and the send task, so they must be
		// bound before any result or send.
		View layout = inflater.inflate(R.layout.vksendshortmessagefrag, null);
		messageEditText = (EditText)layout.findViewById(R.id.vkSendShortMessageEditText);
		titleEditText = (EditText)layout.findViewById(R.id.vkSendShortTitleEditText);
		attachmentsScrollView = (HorizontalScrollView)layout.findViewById(R.id.vkSendShortMessageAttachmentsScrollView);
		attachmentsLayout = (ViewGroup)layout.findViewById(R.id.vkSendShortMessageAttachmentsLayout);
		setHasOptionsMenu(true);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		super.onViewCreated(view, savedInstanceState);
		if (AccountCache.token != null)
			api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
		
		if (title != null)
			titleEditText.setText("RE: "+title);		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vksendshortmessage, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch(item.getItemId())
		{
		case R.id.vkSendShortMessageMenuAttachmentButton:
			showAttachmentMenu();
			break;
		case R.id.vkSendShortMessageMenuSendButton:
			sendTask = new SendMessageTask();
			// Before API 11 only plain execute exists.
			if (Build.VERSION.SDK_INT < 11)
				sendTask.execute();
			else
				executeTask(sendTask);
			
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		
		
		
		
		return returnValue;
	}

}
