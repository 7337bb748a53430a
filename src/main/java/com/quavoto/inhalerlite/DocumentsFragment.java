package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.perm.kate.api.Document;
import com.perm.kate.api.a_2;
import com.quavoto.views.FloatingActionButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen 8: the documents of a user or community ("uid", the signed-in user when absent). A tap
 * opens a document as the WallFragment documents tab does; the rows' download buttons show unless
 * "allowDownload" is false. With "can_upload" the add button uploads a picked file, and a shared
 * file ("uri") is uploaded at once. Started for a result (the attach pickers), a tap returns the
 * document as "document" (its attachment id) and "document_title".
 */
public class DocumentsFragment extends Fragment {

	/** Request code of the file chooser behind the add button. */
	static final int PICK_FILE = 8008;

	GridView gridView;
	DocumentAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	ArrayList<Document> documents = new ArrayList<Document>();
	a_2 api;
	Context context;
	long uid;
	boolean canUpload;
	boolean allowDownload = true;
	boolean pickMode;
	Uri sharedUri;
	/** The shared file, uploaded once the list is there (so that the list does not hide it). */
	Uri pendingUpload;
	int cols = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext();
		Bundle b = getArguments();
		if (b != null) {
			uid = b.getLong("uid");
			canUpload = b.getBoolean("can_upload");
			allowDownload = b.getBoolean("allowDownload", true);
			sharedUri = b.getParcelable("uri");
		}
		if (uid == 0)
			uid = AccountCache.userId;
		// The attach pickers start this screen for a result; the drawers and profiles do not.
		pickMode = getActivity().getCallingActivity() != null;
		if (AccountCache.token != null)
			api = new a_2(AccountCache.token, AppConfig.appId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(Lounge.adaptiveLayout ? R.layout.documents_fragment_material : R.layout.vk_documents_fragment, null);
		((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.documents));

		gridView = (GridView) rootView.findViewById(R.id.vkDocsFragmnetListView);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new LoadDocumentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// The same columns as the documents tab: the configured count on tablets, one on phones.
		boolean isTablet = Utils.isTablet();
		cols = isTablet ? getResources().getInteger(R.integer.groups_col_num) : 1;
		gridView.setNumColumns(cols);
		if (!isTablet)
			gridView.setBackgroundColor(Color.WHITE);
		else
			gridView.setSelector(android.R.color.transparent);
		// The toolbar lies over the content, so the list starts below it.
		int top = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		gridView.setPadding(0, top, 0, Utils.dpToPx(48.0F));
		gridView.setClipToPadding(false);
		refreshLayout.setProgressViewOffset(false, 0, top + Utils.dpToPx(22.0F));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Document doc = (Document) gridView.getItemAtPosition(position);
				if (pickMode) {
					choose(doc);
				} else if (doc.f.contains("gif")) {
					Utils.showWebDialog(getActivity(), doc.d);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(doc.d));
					startActivity(intent);
				}
			}
		});

		FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.newButton);
		button.setColor(Lounge.themeManager.overlayColor);
		button.setVisibility(canUpload ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, PICK_FILE);
			}
		});

		if (savedInstanceState == null)
			pendingUpload = sharedUri;
		// The signed-in user's list is kept in AccountCache until the account changes.
		if (uid == AccountCache.userId && AccountCache.documents != null) {
			documents = AccountCache.documents;
			showDocuments();
			uploadPending();
		} else {
			new LoadDocumentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
	}

	/** A new adapter each time: DocumentAdapter takes its filter copy and sections when made. */
	void showDocuments() {
		adapter = new DocumentAdapter(getActivity(), documents, allowDownload, cols);
		gridView.setAdapter(adapter);
	}

	void uploadPending() {
		if (pendingUpload != null)
			new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingUpload);
		pendingUpload = null;
	}

	/** Hands the document back to the screen that asked for one and closes. */
	void choose(Document doc) {
		Intent result = new Intent();
		result.putExtra("document", "doc" + doc.b + "_" + doc.a + (doc.i != null ? "_" + doc.i : ""));
		result.putExtra("document_title", doc.c);
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}

	/** The name a content or file URI shows, for the upload and the new document's title. */
	String fileName(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				return cursor.getString(0);
		} catch (Exception ex) {
			Utils.logError("No name for " + uri + ": " + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return uri.getLastPathSegment();
	}

	/** docs.get of the owner; an error leaves the shown list as it was. */
	class LoadDocumentsTask extends AsyncTask<Void, Void, ArrayList<Document>> {
		@Override
		protected void onPreExecute() {
			refreshLayout.setRefreshing(true);
		}

		@Override
		protected ArrayList<Document> doInBackground(Void... params) {
			try {
				return api.i(uid);
			} catch (Exception ex) {
				Utils.logError("Can't load documents. " + ex.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Document> result) {
			if (!isAdded())
				return;
			refreshLayout.setRefreshing(false);
			if (result == null) {
				Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
			} else {
				documents = result;
				if (uid == AccountCache.userId)
					AccountCache.documents = documents;
				showDocuments();
			}
			uploadPending();
		}
	}

	/**
	 * Uploads a file to the owner's documents: docs.getUploadServer, a multipart POST of "file",
	 * then docs.save of the answer under the file's name. The new document heads the list; in pick
	 * mode it is returned at once.
	 */
	class UploadTask extends AsyncTask<Uri, Void, Document> {
		@Override
		protected void onPreExecute() {
			refreshLayout.setRefreshing(true);
			Toast.makeText(getActivity(), R.string.uploading, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Document doInBackground(Uri... uris) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				Uri uri = uris[0];
				String path = UriPathResolver.getFilePath(context, uri);
				String name = path != null ? new File(path).getName() : fileName(uri);
				HttpPost httpPost = new HttpPost(api.j(uid));
				MultipartEntity entity = new MultipartEntity();
				if (path != null)
					entity.addPart("file", new FileBody(new File(path)));
				else
					entity.addPart("file", new InputStreamBody(context.getContentResolver().openInputStream(uri), name));
				httpPost.setEntity(entity);
				HttpResponse response = httpclient.execute(httpPost);
				JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity()));
				return api.i(reply.getString("file"), name);
			} catch (Exception ex) {
				Utils.logError("Can't upload document. " + ex.getMessage());
				return null;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Document doc) {
			if (!isAdded())
				return;
			refreshLayout.setRefreshing(false);
			if (doc == null) {
				Toast.makeText(getActivity(), R.string.error_uploading, Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(getActivity(), R.string.docAdded, Toast.LENGTH_SHORT).show();
			if (pickMode) {
				choose(doc);
				return;
			}
			documents.add(0, doc);
			showDocuments();
		}
	}
}
