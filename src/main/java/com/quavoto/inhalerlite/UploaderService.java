/*
 * Runs the app's background uploads, downloads and music-cache work as a started service.
 * onStartCommand reads an integer "task" extra and starts the matching AsyncTask subclass on the
 * shared thread pool, handing intent extras over through constructors or execute parameters. Each
 * task counts itself in activeTaskCount and takes a notification id from its own counter in
 * onPreExecute, does network, file or SQLite work in doInBackground, then reports through
 * notifications, toasts or broadcasts, decrements the count and calls stopIfIdle, which stops the
 * service once nothing is running. The album-cache tasks share AudioDatabase's music table, looked
 * up by two ids per audio, and AlbumCacheDbHelper's albums table plus the cache table its
 * getCacheTableName names, which CacheSyncTask rebuilds from the Lastfm client's album and track
 * data. The static compressPhoto re-encodes images for the photo and wall-post uploads.
 */
package com.quavoto.inhalerlite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Document;
import com.perm.kate.api.Photo;
import com.perm.kate.api.VkPoll;
import com.perm.kate.api.VkPollAnswer;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ap;
import com.perm.kate.api.av;
import com.perm.utils.Attach;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploaderService extends Service {
    public UploaderService() {
    }

    /**
     * Assigned in onCreate, which the system calls before any onStartCommand, so it is set by the
     * time any task is built; the inner tasks use it for system services, strings, databases,
     * toasts and the Lastfm and api clients.
     */
    Context context;

    /**
     * Receives each PhotoUploadTask whose success flag ended false, added in onUploadDone on the
     * main thread.
     */
    ArrayList<PhotoUploadTask> failedPhotoUploads = new ArrayList<PhotoUploadTask>();
    ArrayList<WallPostTask> wallPostTasks = new ArrayList<WallPostTask>();

    /**
     * Number of tasks started and not yet finished. Only onPreExecute, onPostExecute and
     * onCancelled callbacks change it, and AsyncTask runs all of those on the main thread. Every
     * increment must be matched by exactly one decrement on the task's finishing path, or the
     * service either stops while work is running or never stops.
     */
    int activeTaskCount = 0;

    /**
     * Per-type notification id counters. Each starts at its own multiple of 1000 and grows by one
     * per task, so ids of different task types stay apart until one type has run a thousand tasks
     * in this service's lifetime; e.g. the third wall post uses 1002 while the third photo upload
     * uses 2.
     */
    int nextPhotoNotifId = 0;
    int nextWallPostId = 1000;
    int nextVideoId = 2000;
    int nextAudioUploadId = 3000;
    int nextAlbumCacheId = 4000;
    int nextProfilePhotoId = 5000;
    int nextStickerId = 6000;
    int nextCacheSyncId = 7000;
    /**
     * AudioDownloadTask increments this before reading it, so its first notification id is 8001
     * rather than 8000.
     */
    int nextAudioDownloadId = 8000;
    /**
     * Raised when an APK download starts and lowered when it ends, so it sits above 9000 by the
     * number currently running; no task uses it as a notification id.
     */
    int nextApkDownloadId = 9000;
    /**
     * The latest CacheSyncTask. Case 9 replaces it only when it is null or finished, and cases 999
     * and 99 act on it, so at most one sync started through onStartCommand runs at a time.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * Pack ids of sticker downloads in progress; StickerDownloadTask adds its pack's value on
     * construction and removes it when finished. Static and public, so it is reachable without a
     * service instance.
     */
    public static ArrayList<Integer> stickerIdsInProgress = new ArrayList<Integer>();
    /**
     * Set true as soon as an ApkDownloadTask is constructed and back to false in
     * onDownloadFinished; static, so it is readable without the service instance.
     */
    public static boolean downloadingUpdate = false;

    /**
     * Returns no binder, so the service is driven only by start requests handled in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Utils.logInfo("UploaderService: onCreate");
    }

    /**
     * Dispatches on the "task" extra. A missing extra reads as 0 and, like any unlisted code,
     * starts nothing; a null intent, which the system may pass when it restarts the service, is
     * skipped as well. Tasks go to THREAD_POOL_EXECUTOR so they run in parallel rather than
     * queuing one after another on AsyncTask's default serial executor.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int task = intent.getIntExtra("task", 0);
            switch (task) {
                case 1: //Upload photo task
                    ArrayList<Photo> photosBucket = intent.getParcelableArrayListExtra("photos");
                    long albumId = intent.getLongExtra("aid", 0);
                    long groupId = intent.getLongExtra("gid", 0);
                    // The album and group ids are boxed to Long in the varargs array and cast back
                    // in uploadPhotos; missing extras give 0.
                    new PhotoUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photosBucket, albumId, groupId);
                    break;
                case 2: //Post to wall photos task
                    // Passing null makes the varargs params array itself null; these tasks ignore
                    // params and take everything from the intent in their constructors.
                    new WallPostTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    break;
                case 3:
                    new VideoUploadTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    break;
                case 4: //Audio upload
                    new AudioUploadTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    break;
                case 5: //Download Audio
                    new AudioDownloadTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    break;
                case 6: //Caching Album
                    new AlbumCacheTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    break;
                case 7: //Upload Profile Photo
                    // Path and owner id travel as execute parameters and are read in
                    // uploadProfilePhoto as params[0] and params[1], in this order.
                    new ProfilePhotoUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("path"), intent.getLongExtra("owner_id", 0));
                    break;
                case 8: //Download Stickers
                    // The pack is filled from the "id", "ids" and "title" extras before the task
                    // is built, because the task's constructor already reads the pack.
                    ap stickerPack = new ap();
                    stickerPack.a(intent.getIntExtra("id", 0));
                    stickerPack.a(intent.getIntegerArrayListExtra("ids"));
                    stickerPack.a(intent.getStringExtra("title"));
                    new StickerDownloadTask(stickerPack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    break;
                case 9: //Sync Cache
                    // Starts a new sync only when none exists or the last one has finished; a
                    // repeated request while one runs is dropped, and the running task's listeners
                    // can be refreshed through case 999.
                    if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                    break;
                case 10: //Sync Audio with Album Cache
                    // Runs synchronously on the main thread. syncAudioCache either starts an
                    // AudioAlbumSyncTask or calls stopIfIdle, so a service started only for this
                    // request does not linger; a bad parcelable is logged and ignored.
                    try {
                        Audio audio = intent.getParcelableExtra("audio");
                        syncAudioCache(audio);
                    } catch (Exception ex) {
                        Utils.logError("Error loading audio: " + ex.getMessage());
                    }
                    break;
                case 11: //Download APK
                    new ApkDownloadTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    break;
                // Makes the running sync send its current progress snapshot again, e.g. for a
                // listener that registered after the sync started.
                case 999: //Force sync broadcast task status
                    if (cacheSyncTask != null)
                        cacheSyncTask.broadcastProgress();
                    break;
                // cancel(true) interrupts the worker thread; AsyncTask then calls onCancelled,
                // which hides the notification and decrements the count, and syncInBackground also
                // checks isCancelled between items and returns early.
                case 99: //Cancel Cache Sync
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Re-encodes the image at path as a JPEG at compressionQuality into a new randomly named file
     * in the app storage directory, downscaling first when resizing is enabled and the width
     * exceeds compressionMaxWidth, and returns the new file's path. The input path comes back
     * unchanged when compression is skipped on Wi-Fi or when anything fails, including an
     * undecodable file, for which decodeFile returns null and getWidth then throws.
     */
    public static String compressPhoto(String path, int mode) {
        // The condition reduces to "not on Wi-Fi, or skip-on-Wi-Fi off": wifiConnected true
        // together with compressionSkipOnWifi true is the only combination that skips compression.
        if ((Lounge.wifiConnected && AppPreferences.compressionSkipOnWifi == false) || Lounge.wifiConnected == false)
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap photo = BitmapFactory.decodeFile(path, options);
                int width = photo.getWidth();
                int height = photo.getHeight();
                String appDirPath = AppConfig.getAppStorageDir();
                File directory = new File(appDirPath);
                directory.mkdirs();
                // Each call writes a new file; the uploading callers delete it after the upload
                // when the returned path lies inside the app storage directory.
                String fileName = String.valueOf(Utils.randomInt(100, Integer.MAX_VALUE)) + ".jpg";
                File imagePath = new File(directory, fileName);
                FileOutputStream fos = new FileOutputStream(imagePath);
                // Scaling happens only when enabled and the image is wider than
                // compressionMaxWidth; narrower images keep their size but are still re-encoded.
                // Utils.calcAspectSize supplies the new width and height from the original size
                // and the maximum width.
                if (AppPreferences.compressionResize && width > AppPreferences.compressionMaxWidth) {
                    Pair<Integer, Integer> newSize = Utils.calcAspectSize(width, height, AppPreferences.compressionMaxWidth, 0, true);
                    // With the filter flag false the scale is done without bilinear filtering; the
                    // scaled copy is recycled right after encoding, and the decoded source a few
                    // lines below.
                    Bitmap scaled = Bitmap.createScaledBitmap(photo, newSize.first, newSize.second, false);
                    scaled.compress(Bitmap.CompressFormat.JPEG, AppPreferences.compressionQuality, fos);
                    scaled.recycle();
                } else
                    photo.compress(Bitmap.CompressFormat.JPEG, AppPreferences.compressionQuality, fos);

                fos.flush();
                fos.close();
                photo.recycle();
                // Built by plain concatenation, so it names the file just written only when
                // getAppStorageDir ends with a path separator.
                path = AppConfig.getAppStorageDir() + fileName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return path;
    }

    /**
     * Uploads one JPEG as multipart part "photo" to a URL obtained from the api for the given
     * owner id, reads server, hash and photo from the JSON reply and hands them back to the api.
     * On success it broadcasts UPDATE_PROFILE_PHOTO with the first element of the returned array
     * as "src" and shows a toast; no notification or progress is shown.
     */
    class ProfilePhotoUploadTask extends AsyncTask {
        String uploadUrl;
        Long serverPhotoId;
        String photoPath;
        int notificationId;
        /**
         * Starts true and is cleared by any exception in uploadProfilePhoto; onProfilePhotoDone
         * broadcasts and toasts only while it is still true.
         */
        boolean success = true;

        a_2 api;
        String[] uploadedPhoto;

        @Override
        protected Object doInBackground(Object... params) {

            // uploadProfilePhoto always returns null; the outcome travels in success and
            // uploadedPhoto instead of the return value.
            String uploadedPhotoId = uploadProfilePhoto(params);
            return uploadedPhotoId;
        }

        @Override
        protected void onPostExecute(Object o) {
            String responce = (String) o;

            onProfilePhotoDone(responce);
        }

        protected String uploadProfilePhoto(Object... params) {
            photoPath = (String) params[0];
            serverPhotoId = (Long) params[1];

            try {
                // Runs on the worker thread; api was already built in onPreExecute, which
                // AsyncTask runs before doInBackground.
                uploadUrl = api.b(serverPhotoId.longValue());

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(uploadUrl);
                // The listener does nothing, so this upload reports no progress even though
                // onProfilePhotoProgress exists.
                ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                    @Override
                    public void onProgress(long progress) {
                    }
                });
                File photoFile = new File(photoPath);
                FileBody photoContent = new FileBody(photoFile, "image/jpeg");
                entity.addPart("photo", photoContent);

                httpPost.setEntity(entity);
                HttpResponse response = httpclient.execute(httpPost);
                String responseText = EntityUtils.toString(response.getEntity());
                Utils.logError("Response:" + responseText);
                // Wrapping the reply in brackets lets JSONArray parse a single JSON object, which
                // is then taken back at index 0. A reply that is not one JSON object, or lacks
                // server, hash or photo, throws and marks the upload failed.
                JSONArray resultsArray = new JSONArray("[" + responseText + "]");
                JSONObject object = resultsArray.getJSONObject(0);
                String server = object.getString("server");
                String hash = object.getString("hash");
                String photo = object.getString("photo");
                Utils.logWarning(server);
                Utils.logWarning(photo);
                Utils.logWarning(hash);
                uploadedPhoto = api.b(server, photo, hash);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't upload photo. " + ex.getMessage());
            }

            return null;
        }

        protected void onProfilePhotoProgress(Integer... values) {
        }

        /**
         * Runs on the main thread. A failed upload still reaches the decrement and stopIfIdle;
         * only the broadcast and toast are skipped.
         */
        protected void onProfilePhotoDone(String text) {
            super.onPostExecute(text);

            if (success) {
                try {
                    Intent i = new Intent("com.quavoto.inhaler.UPDATE_PROFILE_PHOTO");
                    // If uploadedPhoto is null or empty here, this line throws and the catch skips
                    // both the broadcast and the toast.
                    i.putExtra("src", uploadedPhoto[0]);
                    sendBroadcast(i);

                    Toast.makeText(context, getString(R.string.photo_uploaded), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Counted here on the main thread before doInBackground starts, pairing with the
            // decrement in onProfilePhotoDone.
            activeTaskCount++;

            notificationId = nextProfilePhotoId;
            nextProfilePhotoId++;

            api = new a_2(AccountCache.token, AppConfig.appId, context);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onProfilePhotoProgress((Integer[]) values);
        }
    }

    /**
     * Downloads every sticker image of a pack into a folder under the app's external files
     * directory named by the pack's b() value, one file per sticker id, while a notification
     * counts finished stickers. On success it refreshes AccountCache's sticker state and
     * broadcasts UPDATE_SMILEYS so listeners can reload that pack.
     */
    class StickerDownloadTask extends AsyncTask {
        boolean success = false;
        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        ap stickerPack;
        int totalCount;
        int notificationId;

        public StickerDownloadTask(ap pack) {
            stickerPack = pack;
            // Registered at construction on the calling thread, so the pack is listed as in
            // progress before onPreExecute even runs.
            stickerIdsInProgress.add(stickerPack.b());
        }

        protected String downloadStickers(Object... params) {
            if (stickerPack != null)
                try {
                    ArrayList<Integer> ids = stickerPack.e();
                    totalCount = ids.size();

                    // mkdirs creates the whole folder path and does nothing harmful when it
                    // already exists; the file streams below need the folder to exist.
                    File directory = new File(context.getExternalFilesDir(null), "stickers/" + String.valueOf(stickerPack.b()) + "/"); //app storage
                    directory.mkdirs();  //Create folder

                    for (int i = 0; i < ids.size(); i++) {
                        // The URL string for each sticker comes from av.a with the id and 128.
                        String strURL = av.a(ids.get(i), 128);
                        URL url = new URL(strURL);
                        // This first connection is opened and queried, but its length is not kept;
                        // the bytes are read through the separate url.openStream call below.
                        URLConnection conection = url.openConnection();
                        conection.connect();
                        conection.getContentLength();

                        // download the file
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        // Named by the bare sticker id with no extension inside the pack folder;
                        // an existing file of that name is overwritten.
                        File file = new File(context.getExternalFilesDir(null), "stickers/" + String.valueOf(stickerPack.b()) + "/" + ids.get(i));
                        OutputStream output = new FileOutputStream(file);

                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();

                        // Progress is the count of finished stickers, e.g. 3 after the third of 20
                        // files, which onStickerProgress draws against totalCount.
                        publishProgress(new Integer[]{i + 1});
                    }
                    // Reached only when every sticker downloaded; any exception ends the loop with
                    // success false and leaves the files already written in place.
                    success = true;
                } catch (Exception ex) {
                    Utils.logError("EREROR" + ex.getMessage());
                }
            return null;
        }

        protected void onStickerProgress(Integer... values) {
            // Replaces the 0 to 100 bar set in onPreExecute with a count-based one, e.g. max 20
            // and progress 3.
            notificationBuilder.setProgress(totalCount, values[0], false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        protected void onStickersFinished(String text) {
            super.onPostExecute(text);

            if (success) {
                AccountCache.updateStickerState(context);
                Intent intent = new Intent("com.quavoto.inhaler.UPDATE_SMILEYS");
                intent.putExtra("id", stickerPack.b());
                sendBroadcast(intent);
            }

            // The notification is removed whether or not the download succeeded, and the failure
            // is only logged.
            notificationManager.cancel(notificationId);

            // Removes this pack's value from the shared in-progress list, so other code stops
            // treating the pack as downloading.
            for (int i = 0; i < stickerIdsInProgress.size(); i++) {
                if (stickerIdsInProgress.get(i).intValue() == stickerPack.b())
                    stickerIdsInProgress.remove(i);
            }

            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadStickers(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onStickersFinished((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeTaskCount++;

            notificationId = nextStickerId;
            nextStickerId++;

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setTicker(getString(R.string.downloading));
            notificationBuilder.setContentTitle(getString(R.string.downloading)).setSmallIcon(R.drawable.ic_stat_download).setContentText(stickerPack.c());
            notificationBuilder.setProgress(100, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Every publishProgress call in these tasks passes an Integer[], which becomes the
            // varargs array itself, so this cast from Object[] holds.
            onStickerProgress((Integer[]) values);
        }
    }

    /**
     * Caches a whole album given as an Album extra. For each track it first links an already saved
     * audio by simplified artist-plus-title match; otherwise it searches through the api, picks a
     * result whose simplified name matches and whose duration differs by at most 4, downloads it
     * into the music cache and records it in the music table. It then rewrites the album's cache
     * table with the linked ids in track order and adds an albums row if the album is not cached
     * yet. Both databases are opened in onPreExecute and closed in onCacheDone.
     */
    class AlbumCacheTask extends AsyncTask {
        boolean success = false;
        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        Album album;
        AudioDatabase audioDb;
        AlbumCacheDbHelper albumDb;
        ArrayList<Track> tracks;
        MusicCacheManager fileCache;
        SQLiteDatabase audioDatabase;
        SQLiteDatabase albumDatabase;
        ContentValues audioValues;
        ContentValues albumValues;
        File cacheFile;

        /**
         * trackCount and currentTrack feed the "current/total" label beside the per-file bar;
         * currentTrack is 1-based and is set even for tracks that need no download.
         */
        int trackCount = 0;
        int currentTrack = 1;
        int notificationId;
        /**
         * Cover URL picked in onPreExecute, extra large first, then large, else empty; it is
         * written as image_url for every audio this task inserts.
         */
        String albumImage;

        public AlbumCacheTask(Intent intent) {
            Bundle b = intent.getExtras();
            // A missing album leaves tracks null, and onPreExecute then cancels the task before it
            // starts any work.
            album = b.getParcelable("album");
            if (album != null)
                tracks = album.tracks;
        }

        protected String cacheAlbum(Object... params) {
            try {
                a_2 api = new a_2(AccountCache.token, AppConfig.appId, context);
                boolean found;
                // Locally saved audios read through the tracks screen's reader; album tracks found
                // in this list are linked directly, with no search or download.
                ArrayList<Audio> audios = GroupsFragment2.TracksFragment.readTracks(context);
                if (tracks != null)
                    for (int i = 0; i < tracks.size(); i++) {

                        Track tr = tracks.get(i);
                        found = false;

                        // First pass: the simplified artist name plus title must equal the
                        // simplified join of the saved audio's c and d. On a hit the audio's a and
                        // b are copied into extraLongB and extraLongA, the pair later written as
                        // audio_id and audio_owner_id.
                        for (int j = 0; j < audios.size(); j++) {
                            Audio a = audios.get(j);
                            if (AudioPlaybackService.simplifyString(a.c + a.d).equals(AudioPlaybackService.simplifyString(tr.artist.name + tr.title))) {
                                tr.extraLongB = a.a;
                                tr.extraLongA = a.b;
                                found = true;
                                break;
                            }
                        }


                        // Second pass, only when the exact pass missed: the saved string only has
                        // to contain the track's string, so a saved entry with extra characters
                        // around the same artist and title still matches. The first hit in list
                        // order wins.
                        if (found == false)
                        for (int j = 0; j < audios.size(); j++) {
                            Audio a = audios.get(j);
                            if (AudioPlaybackService.simplifyString(a.c + a.d).contains(AudioPlaybackService.simplifyString(tr.artist.name + tr.title))) {
                                tr.extraLongB = a.a;
                                tr.extraLongA = a.b;
                                found = true;
                                break;
                            }
                        }

                        // The per-track try means a failed search or download skips only this
                        // track; the loop continues with the next one.
                        try {
                            currentTrack = i + 1;
                            if (found == false) {

                                // The query is artist and title joined by a space and passed
                                // through stripVersionSuffixes; search results are compared
                                // against this same string below.
                                String searchQuery = AudioPlaybackService.stripVersionSuffixes(tr.artist.name + " " + tr.title);

                                // The returned list is scanned twice below, comparing each
                                // result's c and d joined by a space with the query.
                                ArrayList<Audio> searchResults = api.a(searchQuery, "0", false, false, Long.valueOf(300), Long.valueOf(0));

                                Audio foundAudio = null;
                                boolean el = false;
                                String s2 = "";
                                if (tracks != null) {

                                    // Exact pass: simplified query and simplified result name must
                                    // be equal and the duration difference must lie strictly
                                    // between -5 and 5; e.g. a track duration of 200 accepts
                                    // results from 196 to 204 and rejects 205.
                                    for (int k = 0; k < searchResults.size(); k++) {
                                        Audio a = searchResults.get(k);
                                        s2 = a.c + " " + a.d;
                                        long durationDiff = a.e - tr.duration;
                                        if (AudioPlaybackService.simplifyString(searchQuery).equals(AudioPlaybackService.simplifyString(s2)) && durationDiff > -5 && durationDiff < 5) {
                                            el = true;
                                            foundAudio = a;
                                            break;
                                        }
                                    }
                                    // Containment pass with the same duration window, used only
                                    // when no exact result was found; the result's name may carry
                                    // extra text around the query.
                                    if (el == false)
                                        for (int k = 0; k < searchResults.size(); k++) {
                                            Audio a = searchResults.get(k);
                                            s2 = a.c + " " + a.d;
                                            long durationDiff = a.e - tr.duration;
                                            if (AudioPlaybackService.simplifyString(s2).contains(AudioPlaybackService.simplifyString(searchQuery)) && durationDiff > -5 && durationDiff < 5) {
                                                el = true;
                                                foundAudio = a;
                                                break;
                                            }
                                        }
                                }
                                if (foundAudio != null) {

                                    // The result's c and d are overwritten with the album track's
                                    // artist name and title before getAudioFile and the music row
                                    // see the object, so both use the album's naming.
                                    foundAudio.c = tr.artist.name;
                                    foundAudio.d = tr.title;

                                    //Cache audio file
                                    String strURL = foundAudio.f;
                                    URL url = new URL(strURL);
                                    URLConnection conection = url.openConnection();
                                    conection.connect();
                                    // this will be useful so that you can show a tipical 0-100% progress bar
                                    int lenghtOfFile = conection.getContentLength();

                                    // download the file
                                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                                    // An existing cache file is kept and the opened stream is only
                                    // closed; the track is still recorded below as found and
                                    // linked.
                                    cacheFile = fileCache.getAudioFile(foundAudio);
                                    if (cacheFile.exists() == false) {
                                        OutputStream output = new FileOutputStream(cacheFile);

                                        byte data[] = new byte[1024];

                                        long total = 0;
                                        int count;
                                        int lastNotifierUpdated = 0;
                                        int progress = 0;
                                        while ((count = input.read(data)) != -1) {
                                            total += count;
                                            // Percent of the current file from the Content-Length
                                            // read above; e.g. 512000 of 1024000 bytes gives 50.
                                            // When the server sends no length, getContentLength
                                            // returns -1, every percent is negative and nothing is
                                            // published for this file.
                                            progress = (int) ((total * 100) / lenghtOfFile);
                                            // Throttles updates: the threshold starts at 0 and
                                            // rises by 10 per published update, so a jump from 0
                                            // to 37 publishes at 37 and then on each following
                                            // chunk until the threshold passes the current
                                            // percent.
                                            if (progress >= lastNotifierUpdated) {
                                                publishProgress(new Integer[]{progress});
                                                lastNotifierUpdated += 10;
                                            }
                                            output.write(data, 0, count);
                                        }

                                        // flushing output
                                        output.flush();
                                        // closing streams
                                        output.close();
                                    }
                                    input.close();

                                    // Any found or already cached file counts; one such track is
                                    // enough for onCacheDone to show the cached state, even if
                                    // other tracks failed.
                                    success = true;

                                    // Inserts a music row only once per id pair; an audio already
                                    // present keeps its existing row, including its old path.
                                    if (audioDb.hasAudio(foundAudio.a, foundAudio.b) == false) {
                                        audioValues.put("id", foundAudio.a);
                                        audioValues.put("owner_id", foundAudio.b);
                                        audioValues.put("artist", foundAudio.c);
                                        audioValues.put("title", foundAudio.d);
                                        audioValues.put("duration", foundAudio.e);
                                        audioValues.put("url", foundAudio.f);
                                        audioValues.put("lyrics_id", foundAudio.g);
                                        audioValues.put("album_id", foundAudio.h);
                                        audioValues.put("genre_id", foundAudio.i);
                                        // Uses the album cover rather than the search result's own
                                        // image as image_url.
                                        audioValues.put("image_url", albumImage);
                                        audioValues.put("small_image_url", foundAudio.l);
                                        audioValues.put("path", cacheFile.toString());

                                        audioDatabase.insert("music", null, audioValues);
                                        // audioValues is reused for every track, so it must be
                                        // cleared after each insert or old keys would leak into
                                        // the next row.
                                        audioValues.clear();
                                    }
                                    tr.extraLongB = foundAudio.a;
                                    tr.extraLongA = foundAudio.b;
                                }

                            }
                        } catch (Exception ex) {
                            Utils.logError("EREROR " + ex.getMessage());
                        }
                    }

                //Save album
                albumDatabase.execSQL("DROP TABLE IF EXISTS " + albumDb.getCacheTableName());
                // The table dropped just above is recreated here, so the rows below fully replace
                // the album's old entries and follow the album's track order.
                albumDb.initTables(albumDatabase);
                for (int i = 0; i < tracks.size(); i++) {
                    Track tr = tracks.get(i);
                    // Tracks still holding -1 in either id field were never linked and get no row.
                    if (tr.extraLongB != -1 && tr.extraLongA != -1) {
                        albumValues.put("audio_id", tracks.get(i).extraLongB);
                        albumValues.put("audio_owner_id", tracks.get(i).extraLongA);
                        albumDatabase.insert(albumDb.getCacheTableName(), null, albumValues);
                        albumValues.clear();
                    }
                }
                // Adds the albums row only when the album is not cached yet, so a repeated cache
                // run does not duplicate it.
                if (albumDb.isAlbumCached(album) == false) {
                    albumValues.put("artist", album.artist.name);
                    albumValues.put("name", album.title);
                    // Prefers the extra large image, then the large one, else stores an empty
                    // string.
                    String imageUrl = "";
                    if (album.imageExtraLarge != null)
                        imageUrl = album.imageExtraLarge;
                    else if (album.imageLarge != null)
                        imageUrl = album.imageLarge;
                    albumValues.put("image", imageUrl);
                    albumDatabase.insert("albums", null, albumValues);
                }
            } catch (Exception ex) {
                Utils.logError("Error saving album: " + ex.getMessage());
            }
            return null;
        }

        protected void onCacheProgress(Integer... values) {
            // The bar shows the current file's percent while the content info shows the track
            // position, e.g. "3/12".
            notificationBuilder.setProgress(100, values[0], false).setContentInfo(String.valueOf(currentTrack) + "/" + String.valueOf(trackCount));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        protected void onCacheDone(String text) {
            // Reached only when the task was not cancelled, so the two databases closed below were
            // opened in onPreExecute.
            super.onPostExecute(text);
            if (success) {
                // Without any success the downloading notification is left as last shown.
                notificationBuilder.setContentTitle(context.getString(R.string.album_cached)).setProgress(0, 0, false).setSmallIcon(R.drawable.ic_stat_navigation_accept).setTicker(context.getString(R.string.album_cached));
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            audioDatabase.close();
            albumDatabase.close();

            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return cacheAlbum(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCacheDone((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileCache = new MusicCacheManager(context);
            // Without an album the task cancels itself before touching the count; AsyncTask then
            // calls onCancelled instead of onPostExecute, so no decrement is owed.
            if (album != null) {
                audioDb = new AudioDatabase(context);
                activeTaskCount++;

                notificationId = nextAlbumCacheId;
                nextAlbumCacheId++;


                audioValues = new ContentValues();
                audioDatabase = audioDb.getWritableDatabase();
                // The music table is prepared here, before any hasAudio check or insert runs in
                // the background.
                audioDb.createTable(audioDatabase);

                albumDb = new AlbumCacheDbHelper(context, album);
                albumValues = new ContentValues();
                albumDatabase = albumDb.getWritableDatabase();
                albumDb.initTables(albumDatabase);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setTicker(context.getString(R.string.caching));
                notificationBuilder.setContentTitle(context.getString(R.string.caching)).setSmallIcon(R.drawable.ic_stat_download).setContentText(album.artist.name + " - " + album.title);
                notificationBuilder.setProgress(100, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());

                // Counted from album.tracks, the same list the constructor stored in tracks.
                trackCount = album.tracks.size();

                albumImage = "";
                if (album.imageExtraLarge != null)
                    albumImage = album.imageExtraLarge;
                else if (album.imageLarge != null)
                    albumImage = album.imageLarge;
            } else
                this.cancel(true);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onCacheProgress((Integer[]) values);
        }
    }

    /**
     * Downloads one audio from its f URL into the file MusicCacheManager picks for it, with
     * percent progress in a notification. On the main thread it then records the audio in the
     * music table, shows a toast and hands it to syncAudioCache for album placement.
     */
    class AudioDownloadTask extends AsyncTask {
        boolean success = false;
        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        Audio audio;
        MusicCacheManager fileCache;
        AudioDatabase audioDb;
        File targetFile;

        int notificationId;

        public AudioDownloadTask(Intent intent) {
            Bundle b = intent.getExtras();
            // Read from the "audio" extra; downloadAudio skips the transfer when it is null and
            // success stays false.
            audio = b.getParcelable("audio");
        }

        protected String downloadAudio(Object... params) {
            int lastNotifierUpdated = 0;
            if (audio != null)
                try {
                    String strURL = audio.f;
                    URL url = new URL(strURL);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int lenghtOfFile = conection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // FileOutputStream truncates any existing file at this path, so a repeated
                    // download overwrites the cached copy.
                    targetFile = fileCache.getAudioFile(audio);
                    OutputStream output = new FileOutputStream(targetFile);

                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;
                    int progress = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Same ten-percent throttling as in AlbumCacheTask; with a length of -1
                        // nothing is published.
                        progress = (int) ((total * 100) / lenghtOfFile);
                        if (progress >= lastNotifierUpdated) {
                            publishProgress(new Integer[]{progress});
                            lastNotifierUpdated += 10;
                        }
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();

                    // Set only after both streams closed, so a partial file from an exception is
                    // never recorded in the database.
                    success = true;
                } catch (Exception ex) {
                    Utils.logError("EREROR" + ex.getMessage());
                }
            return null;
        }

        protected void onDownloadProgress(Integer... values) {

            notificationBuilder.setProgress(100, values[0], false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        /**
         * Database work runs here on the main thread after the transfer; only a successful
         * download is recorded and synced.
         */
        protected void onDownloadDone(String text) {
            super.onPostExecute(text);
            if (success) {
                ContentValues audioValues = new ContentValues();
                SQLiteDatabase audioDatabase = audioDb.getWritableDatabase();
                audioDb.createTable(audioDatabase);

                // An existing row for the id pair is kept and no toast is shown, but the album
                // sync below still runs.
                if (audioDb.hasAudio(audio.a, audio.b) == false) {
                    audioValues.put("id", audio.a);
                    audioValues.put("owner_id", audio.b);
                    audioValues.put("artist", audio.c);
                    audioValues.put("title", audio.d);
                    audioValues.put("duration", audio.e);
                    audioValues.put("url", audio.f);
                    audioValues.put("lyrics_id", audio.g);
                    audioValues.put("album_id", audio.h);
                    audioValues.put("genre_id", audio.i);
                    audioValues.put("image_url", audio.k);
                    audioValues.put("small_image_url", audio.l);
                    audioValues.put("path", targetFile.toString());

                    audioDatabase.insert("music", null, audioValues);
                    String msg = String.format(getString(R.string.audio_cached), audio.c + " - " + audio.d);
                    Toast.makeText(context,
                            msg,
                            Toast.LENGTH_SHORT).show();
                }
                audioDatabase.close();
                // syncAudioCache may start an AudioAlbumSyncTask, whose onPreExecute runs
                // synchronously inside executeOnExecutor and increments the count before this
                // task's decrement, so the service cannot stop in between. If it starts nothing,
                // its stopIfIdle still sees this task counted and does not stop.
                syncAudioCache(audio);
            }
            activeTaskCount--;
            notificationManager.cancel(notificationId);
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String responce = (String) this.downloadAudio(params);
            return responce;
        }

        @Override
        protected void onPostExecute(Object o) {
            String responce = (String) o;

            onDownloadDone(responce);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audioDb = new AudioDatabase(context);
            activeTaskCount++;
            nextAudioDownloadId++;
            fileCache = new MusicCacheManager(context);

            // Taken after the increment above, so the first audio download uses id 8001.
            notificationId = nextAudioDownloadId;

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);

            notificationBuilder.setContentTitle(context.getString(R.string.caching)).setSmallIcon(R.drawable.ic_stat_download).setContentText(audio.c + " - " + audio.d);
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setTicker(context.getString(R.string.caching));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDownloadProgress((Integer[]) values);
        }
    }
    /**
     * Starts album placement only when the autoSyncAudios preference is on and an audio is given;
     * otherwise it only checks whether the service can stop, which lets a case 10 request that
     * started nothing end the service.
     */
    public void syncAudioCache(Audio audio) {
        if (AppPreferences.autoSyncAudios && audio != null) {
            new AudioAlbumSyncTask(audio).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else
            stopIfIdle();
    }
    /**
     * Places one audio into the local album cache. It asks the Lastfm client for the track and its
     * album, finds the title following the track in the album listing, and inserts the audio
     * before the saved audio with that title, rewriting the album's cache table in the new order.
     * When the album has no cache yet, it creates the table with this single audio and adds an
     * albums row.
     */
    class AudioAlbumSyncTask extends AsyncTask {
        boolean success = false;
        MusicCacheManager audioFileCache;
        Audio audio;

        public AudioAlbumSyncTask(Audio audio) {
            this.audio = audio;
        }

        protected String syncAlbumCache(Object... params) {
            try {
                LastfmClient lastfmClient = new LastfmClient(AppConfig.appKey, context, null);

                // getTrack receives the audio's d and c in that order; no track, or a track
                // without album, ends the sync with nothing written.
                Track track = lastfmClient.getTrack(audio.d, audio.c, null);
                if (track != null && track.album != null) {
                    Album album = lastfmClient.getAlbumInfo(track.artist.name, track.album.title, null);
                    if (album != null) {
                        String nextTrackTitle = null;

                        // Finds the album track whose simplified title equals the found track's
                        // and keeps the simplified title of the one after it; e.g. for tracks A,
                        // B, C and a match on B, nextTrackTitle is the simplified C. It stays null
                        // when the match is the last track or no title matches.
                        for (int i = 0; i < album.tracks.size(); i++) {
                            if (AudioPlaybackService.simplifyString(album.tracks.get(i).title).equals(AudioPlaybackService.simplifyString(track.title))) {
                                if (i != album.tracks.size() - 1)
                                    nextTrackTitle = AudioPlaybackService.simplifyString(album.tracks.get(i + 1).title);
                                break;
                            }
                        }

                        // Built without an album so isAlbumCached can be asked first; setAlbum is
                        // called before every getCacheTableName use below.
                        AlbumCacheDbHelper audioAlbumDb = new AlbumCacheDbHelper(context);
                        SQLiteDatabase albumDatabaseSqLite = audioAlbumDb.getWritableDatabase();
                        audioAlbumDb.initTables(albumDatabaseSqLite);

                        //Add audio to album cache


                        boolean albumSaved = false;
                        if (audioAlbumDb.isAlbumCached(album)) {
                            ArrayList<Audio> savedAlbumAudios = new ArrayList<Audio>();
                            AudioDatabase audioDatabase = new AudioDatabase(context);

                            audioAlbumDb.setAlbum(album);
                            SQLiteDatabase sqLiteDatabase = audioAlbumDb.getWritableDatabase();
                            audioDatabase.createTable(audioDatabase.getWritableDatabase());
                            // Reads the album's stored id pairs in table order and keeps only
                            // those still present in the music table, so pairs whose audio is gone
                            // disappear when the table is rewritten.
                            Cursor c = sqLiteDatabase.query(audioAlbumDb.getCacheTableName(), null, null, null, null, null, null);

                            if (c.moveToFirst()) {
                                int a_id = c.getColumnIndex("audio_id");
                                int a_owner_id = c.getColumnIndex("audio_owner_id");

                                // The empty catch skips a row that fails to load, so one bad entry
                                // does not abort the read.
                                do {
                                    try {
                                        long id = c.getLong(a_id);
                                        long owner_id = c.getLong(a_owner_id);

                                        if (audioDatabase.hasAudio(id, owner_id)) {
                                            savedAlbumAudios.add(audioDatabase.getAudio(id, owner_id));
                                        }
                                    } catch (Exception ex) {

                                    }
                                } while (c.moveToNext());
                            }
                            c.close();
                            audioDatabase.close();

                            // Insertion point: with no next title the audio is appended at the
                            // end; otherwise the default is 0, the front of the list, unless a
                            // match below moves it.
                            int index = nextTrackTitle == null ? savedAlbumAudios.size() : 0;
                            if (nextTrackTitle != null) {
                                boolean found = false;
                                // Three passes pick the saved audio to insert before: equal
                                // simplified titles, then a saved title containing the next title,
                                // then the next title containing a saved one. No loop breaks, so
                                // the last match in list order wins. Example: album A, B, C with B
                                // being added and saved audios A, C gives C at index 1, so B goes
                                // there and the list becomes A, B, C.
                                for (int i = 0; i < savedAlbumAudios.size(); i++) {
                                    String itTitle = AudioPlaybackService.simplifyString(savedAlbumAudios.get(i).d);
                                    if (itTitle.equals(nextTrackTitle)) {
                                        found = true;
                                        index = i;
                                    }
                                }

                                if (!found) {
                                    for (int i = 0; i < savedAlbumAudios.size(); i++) {
                                        String itTitle = AudioPlaybackService.simplifyString(savedAlbumAudios.get(i).d);
                                        if (itTitle.contains(nextTrackTitle)) {
                                            found = true;
                                            index = i;
                                        }
                                    }
                                }

                                if (!found) {
                                    for (int i = 0; i < savedAlbumAudios.size(); i++) {
                                        String itTitle = AudioPlaybackService.simplifyString(savedAlbumAudios.get(i).d);
                                        if (nextTrackTitle.contains(itTitle)) {
                                            index = i;
                                        }
                                    }
                                }
                            }


                            // Shifts the audio at index and everything after it one place right.
                            savedAlbumAudios.add(index, audio);

                            //Clear table
                            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + audioAlbumDb.getCacheTableName());
                            // Recreates the table dropped just above, so the inserts below define
                            // its full contents and row order.
                            audioAlbumDb.initTables(sqLiteDatabase);

                            ContentValues albumValues = new ContentValues();
                            for (int i = 0; i < savedAlbumAudios.size(); i++) {
                                Audio a = savedAlbumAudios.get(i);
                                // Only entries whose a and b values are both positive are written;
                                // others are dropped from the album.
                                if (a.a > 0 && a.b > 0) {
                                    albumValues.put("audio_id", a.a);
                                    albumValues.put("audio_owner_id", a.b);
                                    sqLiteDatabase.insert(audioAlbumDb.getCacheTableName(), null, albumValues);
                                    albumValues.clear();
                                }
                            }

                            albumSaved = true;
                        }

                        // Album not cached yet: a new cache table holds just this audio, and an
                        // albums row stores artist, name and cover picked extra large first, then
                        // large, else empty.
                        if (!albumSaved) {
                            Utils.logInfo("Audio Cache sync: album does not exists");
                            audioAlbumDb.setAlbum(album);
                            // Creates the table for the album just set, using the database handle
                            // opened above for both inserts.
                            audioAlbumDb.initTables(albumDatabaseSqLite);
                            ContentValues albumValues = new ContentValues();
                            albumValues.put("audio_id", audio.a);
                            albumValues.put("audio_owner_id", audio.b);
                            albumDatabaseSqLite.insert(audioAlbumDb.getCacheTableName(), null, albumValues);
                            albumValues.clear();

                            albumValues.put("artist", album.artist.name);
                            albumValues.put("name", album.title);
                            String imageUrl = "";
                            if (album.imageExtraLarge != null)
                                imageUrl = album.imageExtraLarge;
                            else if (album.imageLarge != null)
                                imageUrl = album.imageLarge;
                            albumValues.put("image", imageUrl);
                            albumDatabaseSqLite.insert("albums", null, albumValues);
                        } else
                            Utils.logInfo("Audio Cache sync: album does not exists");

                        // Closes the helper once either branch has finished with its database.
                        audioAlbumDb.close();

                        success = true;
                    }
                }

            } catch (Exception ex) {
                Utils.logError("Error syncing audio: " + ex.getMessage());
            }
            return null;
        }

        protected void onSyncFinished(String text) {
            super.onPostExecute(text);
            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return syncAlbumCache(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSyncFinished((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audioFileCache = new MusicCacheManager(context);
            activeTaskCount++;
            cacheSyncing = true;
        }
    }

    public boolean cacheSyncing = false;

    /**
     * Stops the service when no task is counted as running; called at the end of every task and
     * from syncAudioCache. A start request arriving later creates the service again through
     * onCreate, with all counters back at their starting values.
     */
    void stopIfIdle() {
        if (activeTaskCount == 0) {
            stopSelf();
        }
    }

    /**
     * Rebuilds the whole album cache from the locally saved audios in three steps. Step one
     * reloads each cached album's track list from the Lastfm client, attaches the saved audios
     * from its cache table by title and removes them from the working list. Step two asks the
     * Lastfm client about every audio still left, and step three groups the resulting tracks into
     * known or newly fetched albums. Finally the AlbumsCache database is deleted and every album
     * is written back with its linked id pairs, while progress goes to a notification and to
     * updatecachesyncui broadcasts.
     */
    class CacheSyncTask extends AsyncTask {
        /**
         * Saved audios read in onPreExecute; step one removes each audio it places into an
         * existing album, so step two looks up only the rest.
         */
        ArrayList<Audio> audios;
        MusicCacheManager audioCache;

        boolean success = false;
        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        int stepCount = 1;
        int maxProgress = 0; //Progress bar structure
        /**
         * Passed as the indeterminate flag to setProgress and in the broadcast; true in steps one
         * and three, false during step two's per-audio count.
         */
        boolean intermediate = true;
        int progress = 0;
        String currentTitle;
        String currentText;
        String statusText;
        /**
         * Set once the first album is named; after that every notification update shows
         * currentTitle as its text.
         */
        boolean hasCurrentItem = false;

        int notificationId;

        public CacheSyncTask() {
        }

        protected String syncInBackground(Object... params) {
            try {
                LastfmClient lastfmClient = new LastfmClient(AppConfig.appKey, context, null);
                //1st step: Read cached albums and match their saved tracks
                boolean hasAlbum = false;

                // Step one starts indeterminate; the 100 values only fill the snapshot, since an
                // indeterminate bar ignores its progress numbers.
                intermediate = true;
                statusText = getString(R.string.getting_albums_info);
                this.publishProgress(new Integer[]{100});
                progress = 100;
                maxProgress = 100;
                currentText = "";
                broadcastProgress();

                ArrayList<Album> albums = new ArrayList<Album>();

                try {
                    AlbumCacheDbHelper audioAlbumDb = new AlbumCacheDbHelper(context);
                    SQLiteDatabase albumDatabaseSqLite = audioAlbumDb.getWritableDatabase();
                    audioAlbumDb.initTables(albumDatabaseSqLite);
                    // Rebuilds Album objects from the albums rows, putting the stored image in
                    // both image fields; rows that fail to read are skipped.
                    Cursor c = albumDatabaseSqLite.query("albums", null, null, null, null, null, null);

                    if (c.moveToFirst()) {
                        int a_name = c.getColumnIndex("name");
                        int a_image = c.getColumnIndex("image");
                        int a_artist = c.getColumnIndex("artist");

                        do {
                            try {
                                Album album = new Album();
                                Artist artist = new Artist();
                                album.title = c.getString(a_name);
                                album.imageExtraLarge = c.getString(a_image);
                                album.imageLarge = c.getString(a_image);
                                artist.name = c.getString(a_artist);
                                album.artist = artist;

                                albums.add(album);
                            } catch (Exception ex) {

                            }
                        } while (c.moveToNext());

                    }
                    c.close();

                    // Opened once and used to check and load every cached id pair during step one.
                    AudioDatabase database = new AudioDatabase(context);
                    database.createTable(database.getWritableDatabase());

                    for (int i = 0; i < albums.size(); i++) {
                        Album alb = albums.get(i);
                        // Cancellation is checked once per album; returning null here leads to
                        // onCancelled rather than onSyncFinished.
                        if (isCancelled()) {
                            return null;
                        }
                        hasCurrentItem = true;
                        currentTitle = alb.artist.name + " - " + alb.title;
                        this.publishProgress(new Integer[]{100});
                        progress = 100;
                        currentText = currentTitle;
                        broadcastProgress();

                        // Album info from the Lastfm client replaces the track list; when none
                        // comes back the album starts empty, so every saved audio is appended as
                        // its own track.
                        Album a = lastfmClient.getAlbumInfo(alb.artist.name, alb.title, null);
                        if (a != null)
                            alb.tracks = a.tracks;
                        else {
                            alb.tracks = new ArrayList<Track>();
                        }

                        // Points the helper at this album before its cache table is read.
                        audioAlbumDb.setAlbum(alb);
                        Cursor cursor = albumDatabaseSqLite.query(audioAlbumDb.getCacheTableName(), null, null, null, null, null, null);

                        if (cursor.moveToFirst()) {
                            int a_id = cursor.getColumnIndex("audio_id");
                            int a_owner_id = cursor.getColumnIndex("audio_owner_id");

                            do {
                                try {
                                    long id = cursor.getLong(a_id);
                                    long owner_id = cursor.getLong(a_owner_id);

                                    // Only pairs still present in the music table are used; each
                                    // becomes a Track carrying the audio's c and d as artist name
                                    // and title and its a and b as extraLongB and extraLongA.
                                    if (database.hasAudio(id, owner_id)) {
                                        Audio au = database.getAudio(id, owner_id);
                                        Track tr = new Track();
                                        tr.artist = new Artist();
                                        tr.artist.name = au.c;
                                        tr.title = au.d;
                                        tr.extraLongB = au.a;
                                        tr.extraLongA = au.b;
                                        boolean found = false;
                                        // Three title passes: equal simplified titles, album title
                                        // containing the saved title, saved title containing the
                                        // album title. Each pass updates every album track that
                                        // matches, not only the first, copying in the saved
                                        // artist, title and ids.
                                        for (int k = 0; k < alb.tracks.size(); k++) {
                                            Track b = alb.tracks.get(k);
                                            if (AudioPlaybackService.simplifyString(b.title).equals(AudioPlaybackService.simplifyString(tr.title))) {
                                                b.artist = new Artist();
                                                b.artist.name = tr.artist.name;
                                                b.title = tr.title;
                                                b.extraLongB = tr.extraLongB;
                                                b.extraLongA = tr.extraLongA;
                                                found = true;
                                            }
                                        }
                                        if (found == false) {
                                            for (int k = 0; k < alb.tracks.size(); k++) {
                                                Track b = alb.tracks.get(k);
                                                if (AudioPlaybackService.simplifyString(b.title).contains(AudioPlaybackService.simplifyString(tr.title))) {
                                                    b.artist = new Artist();
                                                    b.artist.name = tr.artist.name;
                                                    b.title = tr.title;
                                                    b.extraLongB = tr.extraLongB;
                                                    b.extraLongA = tr.extraLongA;
                                                    found = true;
                                                }
                                            }
                                        }

                                        if (found == false) {
                                            for (int k = 0; k < alb.tracks.size(); k++) {
                                                Track b = alb.tracks.get(k);
                                                if (AudioPlaybackService.simplifyString(tr.title).contains(AudioPlaybackService.simplifyString(b.title))) {
                                                    b.artist = new Artist();
                                                    b.artist.name = tr.artist.name;
                                                    b.title = tr.title;
                                                    b.extraLongB = tr.extraLongB;
                                                    b.extraLongA = tr.extraLongA;
                                                    found = true;
                                                }
                                            }
                                        }

                                        // An audio matching no title is appended so it stays with
                                        // its album.
                                        if (found == false)
                                            alb.tracks.add(tr);

                                        // Removes the placed audio from the working list by its id
                                        // pair, so step two does not look it up again.
                                        for (int k = 0; k < audios.size(); k++) {
                                            Audio au2 = audios.get(k);
                                            if (au2.b == au.b && au2.a == au.a) {
                                                audios.remove(au2);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {

                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    audioAlbumDb.close();
                } catch (SQLiteCantOpenDatabaseException ex) {
                    Utils.logError("Read albums: Cant open SQLite DB");
                }


                // Step two switches to a determinate bar over the remaining audios; e.g. 40 left
                // gives max 40 and progress i for the i-th, counted from 0.
                maxProgress = audios.size();
                statusText = getString(R.string.getting_tracks_info);
                intermediate = false;

                ArrayList<Track> tracks = new ArrayList<Track>();

                //2nd step: Populate tracks info using LastfmApi
                for (int i = 0; i < audios.size(); i++) {
                    if (isCancelled()) {
                        return null;
                    }

                    publishProgress(new Integer[]{i});
                    Audio a = audios.get(i);

                    currentText = a.c + " - " + a.d;
                    this.progress = i;

                    broadcastProgress();

                    try {
                        // getTrack is called with the audio's d and c; when the returned track's
                        // album title is null or empty, getTrackInfo is asked instead and replaces
                        // it. Any failure skips only this audio.
                        Track track = lastfmClient.getTrack(a.d, a.c, null);
                        if (track != null) {
                            if (track.album.title == null || track.album.title.isEmpty()) {
                                track = lastfmClient.getTrackInfo(a.d, a.c, null, false);
                            }
                            // The audio's id pair rides on the track, so step three can copy it to
                            // the matching album track.
                            track.extraLongB = a.a;
                            track.extraLongA = a.b;

                            tracks.add(track);
                        }
                    } catch (Exception ex) {
                        Utils.logError("Error getting track info: " + ex.getMessage());
                    }
                }

                // Step three goes back to an indeterminate bar while albums are resolved.
                this.intermediate = true;
                statusText = getString(R.string.getting_albums_info);

                this.publishProgress(new Integer[]{100});
                currentText = "";
                broadcastProgress();

                //3rd step: Get album info and link tracks to albums
                for (int i = 0; i < tracks.size(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    Track tr = tracks.get(i);
                    Album album = null;
                    hasAlbum = false;

                    // Reuses a known album when its simplified title equals the track's album
                    // title and the artist names match ignoring case; otherwise the album is
                    // fetched and appended, so later tracks of the same album find it in the list.
                    for (int j = 0; j < albums.size(); j++) {
                        Album cached = albums.get(j);
                        if (AudioPlaybackService.simplifyString(tr.album.title).equals(AudioPlaybackService.simplifyString(cached.title)) && tr.artist.name.equalsIgnoreCase(cached.artist.name)) {
                            hasAlbum = true;
                            album = cached;
                            break;
                        }
                    }

                    if (!hasAlbum) {
                        try {
                            album = lastfmClient.getAlbumInfo(tr.artist.name, tr.album.title, null);
                            if (album != null)
                                albums.add(album);
                        } catch (Exception ex) {
                            Utils.logError("Error getting album info: " + ex.getMessage());
                        }
                    }
                    if (album != null) {
                        hasCurrentItem = true;
                        currentTitle = album.artist.name + " - " + album.title;
                        this.publishProgress(new Integer[]{100});
                        currentText = currentTitle;
                        broadcastProgress();

                        // Links the first album track with the same artist and title ignoring
                        // case; a track without such a match is not stored anywhere.
                        if (album.tracks != null)
                            for (int k = 0; k < album.tracks.size(); k++) {
                                Track tr2 = album.tracks.get(k);
                                if (tr2.artist.name.equalsIgnoreCase(tr.artist.name) && tr2.title.equalsIgnoreCase(tr.title)) {
                                    tr2.extraLongB = tr.extraLongB;
                                    tr2.extraLongA = tr.extraLongA;
                                    break;
                                }
                            }
                    }
                }

                // The AlbumsCache database is deleted only when there are albums to write back;
                // with none, the old data stays.
                if (albums.size() > 0) {
                    context.deleteDatabase("AlbumsCache");
                }

                //Save sync info to DB
                for (int i = 0; i < albums.size(); i++) {
                    try {
                        Album alb = albums.get(i);
                        // Each album gets its own helper and database handle, and initTables
                        // creates its tables before the inserts.
                        AlbumCacheDbHelper helper = new AlbumCacheDbHelper(context, alb);
                        SQLiteDatabase db = helper.getWritableDatabase();

                        helper.initTables(db);
                        ContentValues values = new ContentValues();
                        ArrayList<Track> tracks2 = alb.tracks;
                        for (int j = 0; j < tracks2.size(); j++) {
                            Track tr = tracks2.get(j);

                            // A row needs a positive extraLongB and an extraLongA other than -1;
                            // unlinked album tracks are skipped.
                            if (tr.extraLongB > 0 && tr.extraLongA != -1) {
                                values.put("audio_id", tracks2.get(j).extraLongB);
                                values.put("audio_owner_id", tracks2.get(j).extraLongA);
                                db.insert(helper.getCacheTableName(), null, values);
                                values.clear();
                            }
                        }

                        // values was cleared after each track row, so it now holds only the albums
                        // row's fields.
                        values.put("artist", alb.artist.name);
                        values.put("name", alb.title);
                        String imageUrl = "";
                        if (alb.imageExtraLarge != null)
                            imageUrl = alb.imageExtraLarge;
                        else if (alb.imageLarge != null)
                            imageUrl = alb.imageLarge;
                        values.put("image", imageUrl);
                        db.insert("albums", null, values);
                    } catch (Exception ex) {
                        Utils.logError("Error saving album: " + ex.getMessage());
                    }
                }
                // Reached even when single albums failed to save, since those errors are caught
                // inside the loop.
                success = true;
            } catch (Exception ex) {
                Utils.logError("Error syncing audios: " + ex.getMessage());
            }
            return null;
        }

        /**
         * Sends the current snapshot as an updatecachesyncui broadcast; called from the worker
         * during the sync and from onStartCommand for task 999, so a listener can redraw at any
         * point.
         */
        public void broadcastProgress() {
            Intent intent = new Intent("com.quavoto.inhaler.updatecachesyncui");
            intent.putExtra("intermediate", intermediate);
            intent.putExtra("text2", currentText);
            intent.putExtra("text1", statusText);
            intent.putExtra("max_progress", maxProgress);
            intent.putExtra("progress", progress);
            sendBroadcast(intent);
        }

        protected void onSyncProgress(Integer... values) {
            // maxProgress 0 with intermediate true gives the indeterminate bar of steps one and
            // three.
            notificationBuilder.setProgress(maxProgress, values[0], intermediate);
            if (hasCurrentItem)
                notificationBuilder.setContentText(currentTitle);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        /**
         * Runs only for a sync that was not cancelled. The finish broadcast below goes out on
         * success and on failure alike.
         */
        protected void onSyncFinished(String text) {
            super.onPostExecute(text);
            if (success) {
                Toast.makeText(context, context.getString(R.string.albums_syncing_complete), Toast.LENGTH_LONG).show();
                notificationManager.cancel(notificationId);

                // A success also sends a "BLABLABLA" broadcast with ready set to true.
                Intent intent = new Intent("BLABLABLA");
                intent.putExtra("ready", true);
                sendBroadcast(intent);
            } else {
                notificationBuilder.setContentText(context.getString(R.string.sync_failed)).setProgress(0, 0, false).setSmallIcon(R.drawable.ic_stat_alerts_and_states_warning).setTicker(context.getString(R.string.sync_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            Intent intent = new Intent("com.quavoto.inhaler.updatecachesyncui");
            intent.putExtra("finish", true);
            sendBroadcast(intent);

            activeTaskCount--;
            stopIfIdle();
        }

        /**
         * Cancellation path: hides the notification, sends the same finish broadcast and gives
         * back the count, as onSyncFinished does after a normal run.
         */
        private void finishSync() {
            this.notificationManager.cancel(notificationId); //Hide sync notification
            Intent intent = new Intent("com.quavoto.inhaler.updatecachesyncui");
            intent.putExtra("finish", true);
            sendBroadcast(intent);

            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return syncInBackground(params);
        }

        @Override
        protected void onCancelled() {
            finishSync();
        }

        @Override
        protected void onPostExecute(Object o) {
            onSyncFinished((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            audioCache = new MusicCacheManager(context);
            activeTaskCount++;

            notificationId = nextCacheSyncId;
            nextCacheSyncId++;
            // The saved audio list is read here on the main thread; an empty or null list cancels
            // the task at once, which still passes through onCancelled and finishSync and so
            // balances the increment above.
            audios = GroupsFragment2.TracksFragment.readTracks(context);
            statusText = getString(R.string.getting_tracks_info);

            Intent openSyncUI = new Intent(context, CacheSyncActivity.class);
            openSyncUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notification opens the same screen; FLAG_CANCEL_CURRENT replaces any
            // earlier PendingIntent for it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openSyncUI, PendingIntent.FLAG_CANCEL_CURRENT);

            // Fetched before the branch because finishSync needs the manager on the cancel path as
            // well.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (audios != null && audios.size() != 0) {
                // Opens the sync screen at once; FLAG_ACTIVITY_NEW_TASK is required to start an
                // activity from a service context.
                startActivity(openSyncUI);

                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setTicker(context.getString(R.string.albums_syncing));
                notificationBuilder.setContentTitle(context.getString(R.string.albums_syncing)).setSmallIcon(R.drawable.ic_stat_sync).setContentIntent(pendingIntent);
                notificationBuilder.setProgress(maxProgress, 0, intermediate);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                this.cancel(true);
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onSyncProgress((Integer[]) values);
        }
    }

    /**
     * Uploads the local audio file named by the "uri" extra as multipart part "file" to a URL from
     * the api, passes the reply's server, hash and audio fields with the given artist and title
     * back to the api, and reports progress and the outcome in a notification.
     */
    class AudioUploadTask extends AsyncTask {
        a_2 api;
        String uploadUrl;
        Long groupId = 0L;

        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        int notificationId;

        boolean success = true;
        /**
         * Set when the p value of the audio returned by the api is not 270; onAudioDone reads it
         * to pick the failure ticker and text.
         */
        boolean copyrightBlocked = false;

        /**
         * Size of the whole multipart body, taken before the request is sent so the listener's
         * percent has the right denominator.
         */
        long totalBytes = 0;

        String audioTitle;
        String audioArtist;
        String audioUri;

        public AudioUploadTask(Intent intent) {
            Bundle b = intent.getExtras();
            groupId = b.getLong("group_id", 0);
            audioTitle = b.getString("title");
            audioArtist = b.getString("artist");
            audioUri = b.getString("uri");
        }

        protected String uploadAudio(Object... params) {

            HttpClient httpclient = null;
            try {
                uploadUrl = api.c();
                // A one-element array lets the anonymous listener advance the threshold, since
                // captured locals must be effectively final.
                final int[] lastNotifierUpdated = {0};
                httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(uploadUrl);
                ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                    @Override
                    public void onProgress(long progress) {
                        // Percent of the body sent, e.g. 300000 of 1200000 bytes gives 25;
                        // published each time it reaches the next ten-percent threshold.
                        int progressPercent = (int) (((float) progress / (float) totalBytes) * 100);
                        if (progressPercent >= lastNotifierUpdated[0]) {
                            publishProgress(new Integer[]{progressPercent});
                            lastNotifierUpdated[0] += 10;
                        }
                    }
                });
                File file = new File(audioUri);
                FileBody audioContent = new FileBody(file, "audio/mp3");
                entity.addPart("file", audioContent);

                totalBytes = entity.getContentLength();
                httpPost.setEntity(entity);
                HttpResponse response = httpclient.execute(httpPost);

                String responseText = EntityUtils.toString(response.getEntity());
                Utils.logError("Response:" + responseText);
                JSONArray resultsArray = new JSONArray("[" + responseText + "]");
                JSONObject object = resultsArray.getJSONObject(0);
                String server = object.getString("server");
                String hash = object.getString("hash");
                String audio = object.getString("audio");
                Utils.logWarning(server);
                Utils.logWarning(audio);
                Utils.logWarning(hash);

                Audio au = api.a(server, audio, hash, audioArtist, audioTitle);
                if (au.p != 270)
                    copyrightBlocked = true;
                // The connection manager is shut down on the success path here and on the failure
                // path in the catch.
                httpclient.getConnectionManager().shutdown();
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't upload video. " + ex.getMessage());
                if (httpclient != null)
                    httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        protected void onAudioProgress(Integer... values) {
            notificationBuilder.setProgress(100, values[0], false).setContentText(context.getString(R.string.uploading));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        protected void onAudioDone(String text) {
            super.onPostExecute(text);
            if (success == false) {
                // Failure keeps the notification id, so the error replaces the progress
                // notification instead of adding a new one.
                notificationBuilder.setProgress(0, 0, false).setContentTitle(context.getString(R.string.error_uploading)).setSmallIcon(R.drawable.ic_stat_alerts_and_states_warning).setTicker(context.getString(copyrightBlocked ? R.string.error_uploading_copyright_audio : R.string.audio_uploading))
                        .setContentText(context.getString(copyrightBlocked ? R.string.error_uploading_copyright_audio : R.string.audio_uploading));
            } else {
                notificationBuilder.setContentText(context.getString(R.string.audio_uploaded)).setProgress(0, 0, false).setSmallIcon(R.drawable.ic_stat_navigation_accept).setTicker(context.getString(R.string.uploading_complete));
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Object o = this.uploadAudio(params);
            return o;
        }

        @Override
        protected void onPostExecute(Object o) {
            String responce = (String) o;

            onAudioDone(responce);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeTaskCount++;

            notificationId = nextAudioUploadId;
            nextAudioUploadId++;
            api = new a_2(AccountCache.token, AppConfig.appId, context);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(context.getString(R.string.audio_uploading)).setSmallIcon(R.drawable.ic_stat_av_upload);
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setTicker(context.getString(R.string.audio_uploading));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onAudioProgress((Integer[]) values);
        }
    }

    /**
     * Registers a video through the api with title, description, an optional group and the
     * autopost and autoreplay flags. Then it either uploads the local file as multipart part
     * "video_file" to the returned URL or, in side-upload mode, sends an empty POST to it. Any
     * exception marks the task failed; the reply body is only logged.
     */
    class VideoUploadTask extends AsyncTask {
        a_2 api;
        Long groupId = 0L;
        boolean sideUploading = false;
        String sideUrl;
        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        int notificationId;
        boolean success = true;
        long totalBytes = 0;
        String videoTitle;
        String videoDescription;
        String videoUri;
        boolean autoPost;
        boolean autoReplay;

        public VideoUploadTask(Intent intent) {
            Bundle b = intent.getExtras();
            groupId = b.getLong("group_id", 0);
            sideUrl = b.getString("side_url");
            videoTitle = b.getString("title");
            videoDescription = b.getString("description");
            videoUri = b.getString("uri");
            sideUploading = b.getBoolean("side_uploading", false);
            autoPost = b.getBoolean("autopost");
            autoReplay = b.getBoolean("autoreplay");
        }

        protected String uploadVideo(Object... params) {

            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The group id is passed only when negative, otherwise null, e.g. -123 is sent
                // while 0 or 123 becomes null; side_url is passed only in side-upload mode.
                String uploadUrl = api.a(videoTitle, videoDescription, groupId < 0 ? groupId : null, false, autoPost, autoReplay, sideUploading ? sideUrl : null);
                if (sideUploading == false) {
                    final int[] lastNotifierUpdated = {0};
                    HttpPost httpPost = new HttpPost(uploadUrl);
                    ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                        @Override
                        public void onProgress(long progress) {
                            int progressPercent = (int) (((float) progress / (float) totalBytes) * 100);
                            if (progressPercent >= lastNotifierUpdated[0]) {
                                publishProgress(new Integer[]{progressPercent});
                                lastNotifierUpdated[0] += 10;
                            }
                        }
                    });
                    File videoFile = new File(videoUri);
                    FileBody photoContent = new FileBody(videoFile, "video/mpeg");
                    entity.addPart("video_file", photoContent);

                    totalBytes = entity.getContentLength();
                    httpPost.setEntity(entity);
                    HttpResponse response = httpclient.execute(httpPost);

                    String responseText = EntityUtils.toString(response.getEntity());
                    Utils.logError("Response:" + responseText);
                } else {
                    // Side mode posts no body and ignores the response; only an exception marks
                    // failure.
                    HttpPost httpPost = new HttpPost(uploadUrl);
                    HttpResponse response = httpclient.execute(httpPost);
                }
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't upload video. " + ex.getMessage());
            }
            return null;
        }

        protected void onVideoProgress(Integer... values) {
            notificationBuilder.setProgress(100, values[0], false).setContentText(context.getString(R.string.uploading));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        protected void onVideoDone(String text) {
            super.onPostExecute(text);
            if (success == false) {
                notificationBuilder.setProgress(0, 0, false).setContentTitle(context.getString(R.string.error_uploading)).setSmallIcon(R.drawable.ic_stat_alerts_and_states_warning).setTicker(context.getString(R.string.error_uploading));
            } else {
                notificationBuilder.setContentText(context.getString(R.string.video_uploaded)).setProgress(0, 0, false).setSmallIcon(R.drawable.ic_stat_navigation_accept).setTicker(context.getString(R.string.uploading_complete));
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Object o = this.uploadVideo(params);
            return o;
        }

        @Override
        protected void onPostExecute(Object o) {
            String responce = (String) o;

            onVideoDone(responce);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeTaskCount++;

            notificationId = nextVideoId;
            nextVideoId++;
            api = new a_2(AccountCache.token, AppConfig.appId, context);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(context.getString(R.string.video_uploading)).setSmallIcon(R.drawable.ic_stat_av_upload);
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setTicker(context.getString(R.string.video_uploading));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onVideoProgress((Integer[]) values);
        }
    }

    /**
     * Downloads an application package into the app storage directory as <av>.apk, first deleting
     * every file there whose name contains .apk. It uses the "site" address when a HEAD request
     * answers 200, otherwise the first document the api returns for "av_id". When done it stores
     * the expected size in preferences and shows the update notification only if the file's length
     * equals that size.
     */
    class ApkDownloadTask extends AsyncTask {
        boolean downloaded = false;

        long fileSize;

        String siteUrl = null;
        int avType;
        String avId;

        Document document;

        public ApkDownloadTask(Intent intent) {
            Bundle b = intent.getExtras();
            avType = b.getInt("av");
            avId = b.getString("av_id");
            siteUrl = b.getString("site");
            // Set at construction in onStartCommand, before the task even starts, and cleared in
            // onDownloadFinished.
            downloadingUpdate = true;
        }

        protected String downloadApk(Object... params) {
            try {
                //Clear old apks
                File directory = new File(AppConfig.getAppStorageDir());
                if (directory.isDirectory()) {
                    String[] children = directory.list();

                    // Matches anywhere in the lowercased name, so e.g. old.APK.bak is deleted too.
                    for (int i = 0; i < children.length; i++) {
                        File f = new File(directory, children[i]);
                        if (f.getName().toLowerCase().contains(".apk"))
                            f.delete();
                    }
                }

                URL url;
                boolean useSite;
                // An empty or unreachable site falls back to the api; a redirect also counts as
                // unreachable, because isUrlReachable turns redirects off.
                if (siteUrl != null && siteUrl.length() > 0 && isUrlReachable(siteUrl)) {
                    url = new URL(siteUrl);
                    useSite = true;
                    Utils.logInfo("File exists on server");
                } else {
                    Utils.logInfo("File does not exist on server. Downloading from VK.");
                    a_2 api = new a_2(AccountCache.token, AppConfig.appId);
                    // Takes the first entry of the api result as a Document; its d value is used
                    // as the URL and its e value as fileSize.
                    document = (Document) api.h(avId).get(0);

                    url = new URL(document.d);
                    fileSize = document.e;
                    useSite = false;
                }

                URLConnection conection = url.openConnection();
                conection.connect();

                // For the site the expected size comes from Content-Length, which is -1 when
                // absent, and the size check in onDownloadFinished then never passes.
                if (useSite)
                    fileSize = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // The file name is just the av number, e.g. 5 gives 5.apk; onDownloadFinished
                // rebuilds the same path to check it.
                File file = new File(AppConfig.getAppStorageDir() + String.valueOf(avType) + ".apk");
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                int count;
                // No progress is published during the copy; onDownloadProgress is empty.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();

                downloaded = true;
            } catch (Exception ex) {
                Utils.logError("EREROR" + ex.getMessage());

            }
            return null;
        }

        protected void onDownloadProgress(Integer... values) {
        }

        /**
         * Sends a HEAD request and accepts only status 200. setFollowRedirects is a static
         * setting, so it also disables redirects for every HttpURLConnection created later in the
         * process.
         */
        public boolean isUrlReachable(String url) {
            try {
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("HEAD");
                return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        protected void onDownloadFinished(String s) {
            super.onPostExecute(s);
            downloadingUpdate = false;
            if (downloaded) {
                Utils.logInfo("New version downloaded");
                //Save last new ver size
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong("new_ver_size", fileSize).commit();

                File file = new File(AppConfig.getAppStorageDir() + String.valueOf(avType) + ".apk");

                // e.g. an expected 5000000 bytes with 4999000 written shows no notification,
                // though the size is still saved above.
                if (file.exists() && file.length() == fileSize) {   //Check downloaded file exists and size matches
                    NotificationHelper.showUpdateNotification(context, avType);
                }
            }
            activeTaskCount--;
            // Undoes the increment from onPreExecute, so the counter returns toward 9000 as
            // downloads end.
            nextApkDownloadId--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.downloadApk(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDownloadFinished((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeTaskCount++;
            nextApkDownloadId++;
            Utils.logInfo("Starting download new version");
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDownloadProgress((Integer[]) values);
        }
    }

    /**
     * Builds and sends one wall post: it uploads local photo attachments one by one, passes
     * through attachments already referenced by id, creates or edits a poll, then posts or edits
     * the post with the collected attachment ids and an options bundle. A failing attachment is
     * skipped and reported afterwards, while a failure outside the loop fails the whole post. A
     * notification is shown only when selected buckets were passed.
     */
    class WallPostTask extends AsyncTask {
        a_2 api;
        String uploadUrl;

        Long ownerId;

        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        int notificationId;
        ArrayList<BucketItem> selectedBuckets = new ArrayList<BucketItem>();
        VkPoll poll;
        VkPoll originalPoll;
        ArrayList<String> attachmentIds = new ArrayList<String>();
        long totalBytes;
        /**
         * 1-based index of the photo in progress, shown as e.g. "2/5" against
         * selectedBuckets.size().
         */
        int uploadedCount = 1;

        boolean success = true;
        boolean allImagesLoaded = true;

        String text;
        int randomKey;

        /**
         * The initial values are replaced in the constructor, where missing extras read as 0; a
         * publish date is sent only when pubDelay is set, day and year are positive and month,
         * hour and minute are not negative.
         */
        int publishHour = -1;
        int publishMinute = -1;
        int publishDay = 0;
        int publishMonth = -1;
        int publishYear = 0;
        Long postId;
        boolean publishDelayed;
        boolean hasNotification = false;
        boolean onlyForFriends = false;
        boolean fromGroup = false;
        boolean signed = false;
        boolean edit = false;
        ArrayList<Attach> attaches = new ArrayList<Attach>();
        boolean suggested = false;

        long postIdToEdit;

        public WallPostTask(Intent intent) {
            Bundle b = intent.getExtras();
            ownerId = b.getLong("owner_id");
            selectedBuckets = b.getParcelableArrayList("selected_buckets");
            attaches = b.getParcelableArrayList("attaches");
            poll = b.getParcelable("poll");

            // Poll answers travel as separate parcelable lists and are put back onto each poll's i
            // field here.
            if (poll != null)
                poll.i = b.getParcelableArrayList("poll_answers");

            originalPoll = intent.getParcelableExtra("original_poll");

            if (originalPoll != null)
                originalPoll.i = intent.getParcelableArrayListExtra("original_poll_answers");

            publishHour = b.getInt("pubHour");
            publishMinute = b.getInt("pubMinute");
            publishDay = b.getInt("pubDay");
            publishMonth = b.getInt("pubMonth");
            publishYear = b.getInt("pubYear");
            publishDelayed = b.getBoolean("pubDelay");
            onlyForFriends = b.getBoolean("onlyForFriends", false);
            fromGroup = b.getBoolean("fromGroup", false);
            signed = b.getBoolean("signature", false);
            text = b.getString("text");
            randomKey = b.getInt("random_key");
            edit = intent.getBooleanExtra("edit", false);
            postIdToEdit = intent.getLongExtra("post_id", 0);
            suggested = intent.getBooleanExtra("suggested", false);
            if (selectedBuckets != null && selectedBuckets.size() > 0)
                hasNotification = true;
        }

        protected String postInBackground(Object... params) {
            try {

                // Each attachment is handled in its own try, so a failure marks allImagesLoaded
                // false and moves on to the next one; a null attaches list throws in the outer try
                // and fails the post.
                for (int i = 0; i < attaches.size(); i++) {

                    HttpClient httpclient = null;
                    try {
                        // Kinds 0 and 6 are local images uploaded here; kinds 1, 2, 3, 7 and 8 are
                        // added as their c string unchanged; kind 5 is the poll. Other kinds add
                        // nothing.
                        if (attaches.get(i).a == 0 || attaches.get(i).a == 6) { //Photos to upload
                            // A fresh upload URL is requested for every photo, unlike
                            // PhotoUploadTask, which uses one per batch.
                            uploadUrl = api.d(ownerId);
                            final int[] reported = {0};
                            httpclient = new DefaultHttpClient();
                            HttpPost httpPost = new HttpPost(uploadUrl);
                            ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                                @Override
                                public void onProgress(long progress) {

                                    int progressPercent = (int) (((float) progress / (float) totalBytes) * 100);
                                    if (progressPercent >= reported[0]) {
                                        publishProgress(new Integer[]{progressPercent});
                                        reported[0] += 10;
                                    }
                                }
                            });
                            boolean compress = AppPreferences.compressImages;
                            // compressPhoto returns the original path when it skips or fails, so
                            // the upload goes ahead either way.
                            File photoFile = new File(compress ? compressPhoto(attaches.get(i).c, 1) : attaches.get(i).c);
                            FileBody photoContent = new FileBody(photoFile, "image/jpeg");
                            entity.addPart("photo", photoContent);
                            totalBytes = entity.getContentLength();
                            httpPost.setEntity(entity);

                            HttpResponse response = httpclient.execute(httpPost);

                            String responseText = EntityUtils.toString(response.getEntity());
                            Utils.logError("Response:" + responseText);
                            JSONArray resultsArray = new JSONArray("[" + responseText + "]");
                            JSONObject object = resultsArray.getJSONObject(0);
                            String server = object.getString("server");
                            String hash = object.getString("hash");
                            String photo = object.getString("photo");
                            Utils.logWarning(server);
                            Utils.logWarning(photo);
                            Utils.logWarning(hash);

                            ArrayList<Photo> photos = api.a(server, photo, hash, ownerId);
                            // Photo references end with a comma, while poll references below do
                            // not.
                            attachmentIds.add("photo" + String.valueOf(photos.get(0).e) + "_" + String.valueOf(photos.get(0).a) + ",");

                            httpclient.getConnectionManager().shutdown();

                            uploadedCount++;
                            // Deletes only files under the app storage directory, so the user's
                            // original is kept when compressPhoto returned it unchanged.
                            if (compress && photoFile.getAbsolutePath().toLowerCase().contains(AppConfig.getAppStorageDir().toLowerCase()))
                                photoFile.delete();
                        } else if (attaches.get(i).a == 2 || attaches.get(i).a == 8
                                || attaches.get(i).a == 3 || attaches.get(i).a == 1 || attaches.get(i).a == 7) { //Attachments referenced by id
                            attachmentIds.add(attaches.get(i).c);
                        } else if (attaches.get(i).a == 5) { //Poll
                            // A poll whose a value is 0 is created and attached; otherwise the
                            // differences from originalPoll are computed and sent as one edit.
                            if (poll.a == 0) {
                                VkPoll postedPoll = api.a(poll.b, poll.g, ownerId, poll.i, null);

                                attachmentIds.add("poll" + String.valueOf(postedPoll.c) + "_" + String.valueOf(postedPoll.a));
                            } else {
                                // Without an original poll nothing is attached for the poll.
                                if (originalPoll != null) {
                                    Map<Long, String> changedAnswers = new HashMap<Long, String>();
                                    ArrayList<String> newAnswers = new ArrayList<String>();
                                    ArrayList<Long> questionsToDelete = new ArrayList<Long>();
                                    boolean titleChanged = !TextUtils.equals(poll.b, originalPoll.b);

                                    // Answers whose a value is 0 are new and collected by text;
                                    // others are compared with the original answer of the same a,
                                    // and a text change is recorded under that value.
                                    for (int j = 0; j < poll.i.size(); j++) {
                                        VkPollAnswer currentAnswer = poll.i.get(j);
                                        if (currentAnswer.a == 0) {  //New
                                            newAnswers.add(currentAnswer.c);
                                        } else {  //Changed
                                            for (int k = 0; k < originalPoll.i.size(); k++) {//Iterate through original answers
                                                VkPollAnswer originalAnswer = originalPoll.i.get(k);
                                                if (currentAnswer.a == originalAnswer.a && !TextUtils.equals(currentAnswer.c, originalAnswer.c))
                                                    changedAnswers.put(currentAnswer.a, currentAnswer.c);
                                            }
                                        }
                                    }
                                    //Check for deleted answers
                                    for (int j = 0; j < originalPoll.i.size(); j++) {
                                        // An original answer whose a value no longer appears among
                                        // the current answers is queued for deletion.
                                        VkPollAnswer originalAnswer = originalPoll.i.get(j);
                                        boolean found = false;
                                        Utils.logError("ORIGINAL " + originalAnswer.c);
                                        for (int k = 0; k < poll.i.size(); k++) {
                                            Utils.logError(poll.i.get(k).c);
                                            if (originalAnswer.a == poll.i.get(k).a)
                                                found = true;
                                        }
                                        if (found == false)
                                            questionsToDelete.add(originalAnswer.a);
                                    }

                                    if (questionsToDelete.size() > 0)
                                        Utils.logError("REMOVED");

                                    // The edit call is skipped when nothing changed; the poll
                                    // reference is attached either way.
                                    if (titleChanged || changedAnswers.size() > 0 || newAnswers.size() > 0 || questionsToDelete.size() > 0)
                                        api.a(originalPoll.c, originalPoll.a, poll.b, newAnswers, changedAnswers, questionsToDelete);

                                    attachmentIds.add("poll" + String.valueOf(originalPoll.c) + "_" + String.valueOf(originalPoll.a));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        allImagesLoaded = false;
                        if (httpclient != null)
                            httpclient.getConnectionManager().shutdown();
                    }

                }

                Bundle extra = new Bundle();
                extra.putBoolean("only_friends", onlyForFriends);
                extra.putBoolean("from_group", fromGroup);
                extra.putBoolean("signed", signed);
                // A day of 0, which is what a missing extra gives, leaves the post unscheduled.
                if (publishDelayed && publishDay > 0 && publishMonth >= 0 && publishMinute >= 0 && publishHour >= 0 && publishYear > 0) {
                    extra.putLong("publish_date", Utils.toEpochSeconds(publishYear, publishMonth, publishDay, publishHour, publishMinute));
                }

                // Editing uses the edit overload unless the post is a suggested one; suggested and
                // new posts use the posting overload with postIdToEdit, which is 0 when no post_id
                // extra was given.
                if (edit && !suggested) {
                    postId = api.a(ownerId, postIdToEdit, text, attachmentIds, extra, null, null, null);
                } else {
                    postId = api.a(ownerId, text, attachmentIds, extra, null, null, Long.valueOf(postIdToEdit));
                }
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't add wall post. " + ex.getMessage());
            }
            return null;
        }

        protected void onPostProgress(Integer... values) {
            if (hasNotification) {
                notificationBuilder.setProgress(100, values[0], false).setContentText(context.getString(R.string.uploading) + " " + String.valueOf(uploadedCount) + "/" + String.valueOf(selectedBuckets.size()));
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }

        protected void onPostDone(String text) {
            super.onPostExecute(text);

            if (hasNotification) {
                // The progress notification is removed first; on partial failure it is posted
                // again under the same id with the warning text.
                notificationManager.cancel(notificationId);
            }
            if (allImagesLoaded == false) {
                Toast.makeText(context, R.string.some_images_were_not_loaded, Toast.LENGTH_SHORT).show();

                if (hasNotification) {
                    notificationBuilder.setContentText(context.getString(R.string.some_images_were_not_loaded)).setProgress(0, 0, false).setSmallIcon(R.drawable.ic_stat_navigation_accept).setTicker(context.getString(R.string.uploading_complete));
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
            if (success == false) {
                Toast.makeText(context, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.postaddedsuccess, Toast.LENGTH_SHORT).show();

                // Carries back the random_key from the starting intent, so a receiver can pair the
                // broadcast with its request.
                Intent intent = new Intent("com.quavoto.inhaler.uploadservice.updateui");
                intent.putExtra("random_key", randomKey);
                sendBroadcast(intent);
            }

            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Object o = this.postInBackground(params);
            return o;
        }

        @Override
        protected void onPostExecute(Object o) {
            onPostDone((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeTaskCount++;

            notificationId = nextWallPostId;
            nextWallPostId++;
            api = new a_2(AccountCache.token, AppConfig.appId, context);
            // Without buckets no notification is built, and onPostProgress and onPostDone skip all
            // their notification calls.
            if (hasNotification) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setTicker(context.getString(R.string.photo_uploading));

                notificationBuilder.setContentTitle(context.getString(R.string.photo_uploading)).setSmallIcon(R.drawable.ic_stat_av_upload);
                notificationBuilder.setProgress(100, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onPostProgress((Integer[]) values);
        }
    }

    /**
     * Uploads a list of local photos into one album. One upload URL is fetched for the whole
     * batch; each photo is then sent as part "file1" and saved through the api with the reply's
     * server, photos_list, aid and hash plus optional coordinates. A failed photo only clears
     * allImagesLoaded; failing before the loop clears success and files the task in
     * failedPhotoUploads.
     */
    class PhotoUploadTask extends AsyncTask {
        a_2 api;
        String uploadUrl;

        ArrayList<Photo> photos;
        ArrayList<String> photoIds = new ArrayList<String>();

        Long albumId;
        Long groupId;

        long totalBytes;

        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;
        int notificationId;

        int uploadedCount = 1;
        boolean success = true;
        boolean allImagesLoaded = true;

        @Override
        protected Object doInBackground(Object[] params) {

            String responce = uploadPhotos(params);
            return responce;
        }

        @Override
        protected void onPostExecute(Object o) {
            String responce = (String) o;

            onUploadDone(responce);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onUploadProgress((Integer[]) values);
        }

        protected String uploadPhotos(Object... params) {
            // Unchecked casts of the execute parameters, in the order onStartCommand passes them:
            // photos, album id, group id.
            photos = (ArrayList<Photo>) params[0];
            albumId = (Long) params[1];
            groupId = (Long) params[2];
            try {
                // Fetched once before the loop and reused for every photo of the batch.
                uploadUrl = api.a(albumId.longValue(), groupId);
                for (int i = 0; i < photos.size(); i++) {

                    HttpClient httpclient = null;
                    try {
                        final int[] reported = {0};
                        httpclient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(uploadUrl);
                        ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                            @Override
                            public void onProgress(long progress) {

                                int progressPercent = (int) (((float) progress / (float) totalBytes) * 100);
                                if (progressPercent >= reported[0]) {
                                    publishProgress(new Integer[]{progressPercent});
                                    reported[0] += 10;
                                }
                            }
                        });
                        boolean compress = AppPreferences.compressImages;
                        File photoFile = new File(compress ? compressPhoto(photos.get(i).f, 1) : photos.get(i).f);
                        FileBody photoContent = new FileBody(photoFile, "image/jpeg");
                        entity.addPart("file1", photoContent);
                        totalBytes = entity.getContentLength();
                        httpPost.setEntity(entity);

                        HttpResponse response = httpclient.execute(httpPost);

                        String responseText = EntityUtils.toString(response.getEntity());
                        Utils.logError("Response:" + responseText);
                        JSONArray resultsArray = new JSONArray("[" + responseText + "]");
                        JSONObject object = resultsArray.getJSONObject(0);
                        String server = object.getString("server");
                        String hash = object.getString("hash");
                        String photo = null;
                        // photos_list is optional and stays null when absent, while a missing aid
                        // throws and fails only this photo.
                        if (object.has("photos_list"))
                            photo = object.get("photos_list").toString();
                        Long aid = object.getLong("aid");
                        String coords = null;
                        // Coordinates are sent only when the photo's l value is set, as its
                        // toString text.
                        if (photos.get(i).l != null)
                            coords = photos.get(i).l.toString();
                        Utils.logWarning(server);
                        Utils.logWarning(photo);
                        Utils.logWarning(hash);

                        ArrayList<Photo> savedPhotos = api.a(server, photo, aid, groupId, hash, coords);
                        photoIds.add("photo" + savedPhotos.get(0).d + "_" + String.valueOf(savedPhotos.get(0).a) + ",");

                        httpclient.getConnectionManager().shutdown();

                        uploadedCount++;

                        if (compress && photoFile.getAbsolutePath().toLowerCase().contains(AppConfig.getAppStorageDir().toLowerCase()))
                            photoFile.delete();
                    } catch (Exception ex) {
                        Utils.logError("Error uploading: " + ex.getMessage());
                        allImagesLoaded = false;
                        if (httpclient != null)
                            httpclient.getConnectionManager().shutdown();
                    }
                }
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't upload photo. " + ex.getMessage());
            }

            return null;
        }

        protected void onUploadProgress(Integer... values) {
            // e.g. the third of five photos at 40 percent shows 40 on the bar and "3/5" in the
            // text.
            notificationBuilder.setProgress(100, values[0], false).setContentText(context.getString(R.string.uploading) + " " + String.valueOf(uploadedCount) + "/" + String.valueOf(photos.size()));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        protected void onUploadDone(String text) {
            super.onPostExecute(text);

            // Three outcomes: the batch never started (error icon), every photo uploaded, or some
            // failed; the last two both use the accept icon and differ only in text.
            if (success == false) {
                failedPhotoUploads.add(this);
                notificationBuilder.setProgress(0, 0, false).setContentTitle(context.getString(R.string.error_uploading)).setSmallIcon(R.drawable.ic_stat_alerts_and_states_warning).setTicker(context.getString(R.string.error_uploading));
            } else if (allImagesLoaded) {
                notificationBuilder.setContentText(context.getString(R.string.uploading_complete)).setProgress(0, 0, false).setSmallIcon(R.drawable.ic_stat_navigation_accept).setTicker(context.getString(R.string.uploading_complete));
            } else {
                notificationBuilder.setContentText(context.getString(R.string.some_images_were_not_loaded)).setProgress(0, 0, false).setSmallIcon(R.drawable.ic_stat_navigation_accept).setTicker(context.getString(R.string.uploading_complete));
            }

            notificationManager.notify(notificationId, notificationBuilder.build());
            activeTaskCount--;
            stopIfIdle();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeTaskCount++;

            notificationId = nextPhotoNotifId;
            nextPhotoNotifId++;
            api = new a_2(AccountCache.token, AppConfig.appId, context);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(context.getString(R.string.photo_uploading)).setSmallIcon(R.drawable.ic_stat_av_upload);
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setTicker(context.getString(R.string.photo_uploading));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
