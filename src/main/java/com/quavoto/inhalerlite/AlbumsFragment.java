/*
 * Lists the device's image buckets in a grid inside a parent PhotoSelectorFragment and passes a
 * tapped bucket to that parent so it can open a picker for it. onViewCreated starts an
 * AlbumLoadTask only while no adapter exists. The task queries MediaStore on a pool thread and
 * appends one item per bucket to the shared albums list. Back on the main thread it wraps that
 * list in an AlbumListAdapter, reports the adapter to the parent and fills the grid. The parent
 * must be a PhotoSelectorFragment, because several steps cast to it.
 */
package com.quavoto.inhalerlite;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.perm.kate.api.a_2;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {

    /**
     * Built in onCreate only when AccountCache holds a token, so it can be null.
     */
    a_2 api;
    Context context;
    GridView gridView;
    Animation fadeOut;
    Animation fadeIn;
    AlbumListAdapter adapter;
    ProgressBar progressBar;
    TextView emptyView;

    int state = 0;

    /**
     * Taken from the "pick_photos" argument, and false when the fragment has no arguments.
     */
    boolean pickPhotos = false;

    /**
     * Runs on the pool executor, so the query does not wait behind other AsyncTasks on the serial
     * one. Results are appended to albums, so a reload must clear the list first.
     */
    public void loadAlbums() {
        new AlbumLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pickPhotos = args.getBoolean("pick_photos", false);
        }
        if (AccountCache.token != null) {
            api = new a_2(AccountCache.token, AppConfig.appId);
        }
    }

    /**
     * Set to this in onCreateView.
     */
    AlbumsFragment fragment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied.
        View v = inflater.inflate(Lounge.adaptiveLayout ? R.layout.photo_albums_fragment_material : R.layout.vk_albumlist_fragment, null);
        // The request goes through this fragment, so onRequestPermissionsResult reloads the albums
        // once it is granted. The album query below starts without waiting for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1234);
        }
        context = getActivity();
        fragment = this;
        gridView = (GridView) v.findViewById(R.id.gridView);
        // The column count comes from a resource integer, so it can differ between screen
        // configurations.
        if (Lounge.adaptiveLayout) {
            gridView.setBackgroundColor(Color.WHITE);
            gridView.setNumColumns(getActivity().getResources().getInteger(R.integer.albums_col_num));
        }
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        emptyView = (TextView) v.findViewById(R.id.noPhotos);

        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        SwipeRefreshLayout swiperefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off. Albums are loaded from onViewCreated, and again once the
        // storage permission is granted.
        swiperefresh.setEnabled(false);

        setHasOptionsMenu(true);

        // queryAlbums stores the bucket id in url and the bucket name in title. The parent
        // receives both with fragment code 30.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem item = (ListItem) gridView.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), MainFragmentActivity.class);
                i.putExtra("fragment", 30);
                i.putExtra("bucket_name", item.title);
                i.putExtra("bucket_id", item.url);
                ((PhotoSelectorFragment)getParentFragment()).startBucketPicker(i);
            }
        });

        // gridTopOffset worked example: with an 8 px margin, a 112 px action bar and a 96 px tab
        // strip the offset is 216 px. When the parent shows only the gallery it is 120 px.
        int margin = Utils.dpToPx(4) ;
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        int gridTopOffset = margin + actionBarHeight + (((PhotoSelectorFragment)getParentFragment()).onlyGallery ? 0 :
                        getResources().getDimensionPixelSize(R.dimen.tabstrip_size));

        Utils.dpToPx(22);
        ((PhotoSelectorFragment)getParentFragment()).tabHelper.attachListView(gridView, null, true, gridTopOffset, 0);

        // The top padding equals the offset, so the first row starts below the bars. Turning off
        // clipToPadding lets rows scroll underneath them.
        gridView.setPadding(margin, gridTopOffset, margin ,Utils.dpToPx(52));
        gridView.setClipToPadding(false);

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The query made before the grant failed, so the albums are read again.
        if (requestCode == 1234 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Cleared first because the task appends, so without this each bucket would show
            // twice.
            albums.clear();
            loadAlbums();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // A non-null adapter means this instance already loaded once, for example when only its
        // view was rebuilt. The list is then reused and the parent's counts are refreshed without
        // querying again.
        if (adapter == null) {
            loadAlbums();
        } else {
            ((PhotoSelectorFragment)getParentFragment()).updateAlbumCounts(null, adapter);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * loadAlbums runs while adapter is null, and again once the storage permission is granted,
     * after this list is cleared.
     */
    public ArrayList<ListItem> albums = new ArrayList<ListItem>();

    // Loads the image buckets (one row per bucket) together with a thumbnail of each
    class AlbumLoadTask extends AsyncTask{

        /**
         * Runs on a pool thread and always returns null; the results go only into albums. On any
         * exception the rows added so far stay in the list, and the cursor is still closed in
         * finally.
         */
        protected String queryAlbums(Object...args) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                String[] PROJECTION_BUCKET = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns._ID, MediaStore.Images.Media.DATA};
                Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // the selection closes the WHERE clause early to group the images by bucket
                cursor = getActivity().getContentResolver().query(imagesUri, PROJECTION_BUCKET, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
                Utils.logError("query count=" + cursor.getCount());
                if (cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    int bucketColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    do {
                        ListItem item = new ListItem();
                        item.url = cursor.getString(bucketColumn);
                        item.title = cursor.getString(bucketNameColumn);
                        // The image _ID goes into count and is also the id used to look up the
                        // thumbnail.
                        int id = item.count = cursor.getInt(idColumn);
                        item.summary = cursor.getString(dataColumn);
                        // The MINI_KIND thumbnail is fetched here on the background thread, one
                        // lookup per bucket.
                        item.icon = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        albums.add(item);

                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        // Shows the loaded albums
        protected void showAlbums(String result) {
            // Runs on the main thread through onPostExecute. The adapter is built over the albums
            // list object itself rather than a copy.
            super.onPostExecute(result);
            try {

                adapter = new AlbumListAdapter(getActivity(), albums);
                ((PhotoSelectorFragment)getParentFragment()).updateAlbumCounts(null, adapter);
                gridView.setAdapter(adapter);
                // With zero buckets, for example when the query returned no rows, the empty text
                // is shown instead.
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                gridView.startAnimation(fadeIn);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return queryAlbums(arg0);
        };

        @Override
        protected void onPostExecute(Object result) {
            showAlbums((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hidden again in showAlbums once the grid is filled.
            progressBar.setVisibility(View.VISIBLE);

        }

        protected void reportProgress(Integer... progress) {
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            reportProgress((Integer[]) progress);
        }
    }
}
