package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.perm.kate.api.Audio;
import com.perm.kate.api.a_2;
import com.quavoto.inhalerlite.LastfmApi.Album;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Shared helpers: logging, sizes and screen facts, date and size formatting, opening screens,
 * starting playback through AudioPlaybackService, and the PIN-lock and background-time
 * bookkeeping of the screens.
 */
public class Utils {

    private static final String TAG = "Inhaler";

    /** When the last screen stopped, or the long poll last pushed the deadline back. */
    private static long backgroundEnterTime = 0;

    /** The screen set by setContext; screens are opened from it while it is alive. */
    private static WeakReference<Context> currentContext;

    // ---- logging ----

    public static void logError(Object text) {
        Log.e(TAG, String.valueOf(text));
    }

    public static void logWarning(String text) {
        Log.w(TAG, String.valueOf(text));
    }

    public static void logInfo(Object text) {
        Log.i(TAG, String.valueOf(text));
    }

    public static void logDebug(String text) {
        Log.d(TAG, String.valueOf(text));
    }

    public static void logDebugLine(String text) {
        logDebug(text);
    }

    public static void log(String text) {
        logDebug(text);
    }

    public static void printLog(String text) {
        logDebug(text);
    }

    public static void logValue(String text) {
        logDebug(text);
    }

    // ---- sizes and screen facts ----

    private static Resources resources() {
        return Lounge.appContext != null ? Lounge.appContext.getResources() : Resources.getSystem();
    }

    /** Rounds to the nearest pixel, as MessageComposerFragment.dpToPx does. */
    public static int dpToPx(float dp) {
        return (int) (dp * resources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isTablet() {
        return Lounge.appContext != null && AppConfig.isTablet(Lounge.appContext);
    }

    /** Tablets show screens in FloatingActivity windows. */
    public static boolean isFloatingMode() {
        return isTablet();
    }

    public static boolean isLandscape() {
        return resources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait() {
        return resources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusBarHeight() {
        Resources res = resources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Scales width x height to the given width (byWidth) or to the given height, keeping the
     * aspect ratio. For example 800x600 to width 400 gives 400x300.
     */
    public static Pair<Integer, Integer> calcAspectSize(int width, int height, int newWidth, int newHeight, boolean byWidth) {
        if (width <= 0 || height <= 0)
            return new Pair<Integer, Integer>(newWidth, newHeight);
        if (byWidth)
            return new Pair<Integer, Integer>(newWidth, (int) ((long) height * newWidth / width));
        return new Pair<Integer, Integer>((int) ((long) width * newHeight / height), newHeight);
    }

    /** A random number from min to max, both included. */
    public static int randomInt(int min, int max) {
        return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
    }

    /**
     * Tabs of the adaptive layout: white titles on the theme's base colour, with the indicator in
     * the tabs colour picked with the theme (ColorTheme.overlayAlpha); expand spreads few tabs
     * over the full width.
     */
    public static void styleTabs(PagerSlidingTabStrip tabStrip, boolean expand) {
        tabStrip.setShouldExpand(expand);
        tabStrip.setBackgroundColor(Lounge.themeManager.baseColor);
        tabStrip.setIndicatorColor(Lounge.themeManager.overlayAlpha);
        tabStrip.setIndicatorHeight(dpToPx(3));
        tabStrip.setTextColor(Color.WHITE);
    }

    // ---- bitmaps ----

    public static Bitmap scaleBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        return MessageComposerFragment.scaleBitmap(bitmap, newHeight, newWidth);
    }

    public static Bitmap toGrayscale(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /** The largest centred circle of the bitmap, transparent outside. */
    public static Bitmap makeCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix shift = new android.graphics.Matrix();
        shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    /** The mobile-online mark: light for dark backgrounds such as the profile header. */
    public static int getIconResource(long onlineApp, boolean light) {
        return light ? R.drawable.online_mobile_light : R.drawable.online_mobile;
    }

    // ---- formatting ----

    private static String text(int id) {
        return resources().getString(id);
    }

    private static String dayText(Calendar day) {
        Calendar today = Calendar.getInstance();
        boolean thisYear = day.get(Calendar.YEAR) == today.get(Calendar.YEAR);
        if (sameDay(day, today))
            return text(R.string.utils_today);
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, today))
            return text(R.string.utils_yesterday);
        String pattern = thisYear ? "d MMM" : "d MMM yyyy";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(day.getTime());
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** A unix time in seconds as "today", "yesterday" or the date, with " at 12:30" when withTime. */
    public static String formatDateTime(long unixTime, boolean withTime) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(unixTime * 1000L);
        String date = dayText(day);
        if (!withTime)
            return date;
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(day.getTime());
        return String.format(text(R.string.utils_date_at), date, time);
    }

    /** A unix time in seconds as a date; relative names "today" and "yesterday" when relative. */
    public static String formatDate(long unixTime, boolean relative) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(unixTime * 1000L);
        if (relative)
            return dayText(day);
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(day.getTime());
    }

    /** A unix time in seconds as the device's medium date. */
    public static String formatDate(Context context, long unixTime) {
        return DateFormat.getMediumDateFormat(context).format(new Date(unixTime * 1000L));
    }

    /** Seconds as m:ss, or h:mm:ss from one hour. */
    public static String formatDuration(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatFileSize(long bytes) {
        if (Lounge.appContext == null)
            return bytes + " B";
        return Formatter.formatFileSize(Lounge.appContext, bytes);
    }

    /** The local time of a date and time picker (month counted from 0) as unix seconds. */
    public static long toEpochSeconds(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /**
     * This year's date of a birthday given as "d.M" or "d.M.yyyy", at midnight, in
     * milliseconds; -1 when the text is not such a date.
     */
    public static long parseDateMillis(String birthday) {
        try {
            String[] parts = birthday.split("\\.");
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            c.clear();
            c.set(year, Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
            return c.getTimeInMillis();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Whether now lies within the 24 hours of this year's birthday. */
    public static boolean isDateWithinHours(String birthday) {
        long start = parseDateMillis(birthday);
        long now = System.currentTimeMillis();
        return start >= 0 && now >= start && now < start + 24L * 60 * 60 * 1000;
    }

    /** A birthday as day and month name, e.g. "5 March". */
    public static String formatDateString(String birthday) {
        long millis = parseDateMillis(birthday);
        if (millis < 0)
            return birthday;
        return new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date(millis));
    }

    /** The audio genre's name by its id (1 to 22); other ids are "Other" (18). */
    public static String getGenreName(int genreId) {
        String[] names = resources().getStringArray(R.array.genre_names);
        if (genreId > 0 && genreId < names.length && names[genreId].length() > 0)
            return names[genreId];
        return names[18];
    }

    // ---- opening screens ----

    public static void setContext(Context context) {
        currentContext = new WeakReference<Context>(context);
    }

    /**
     * Opens the screen from the given context, else from the screen set by setContext while it
     * lives, else from the application in a new task.
     */
    private static void startScreen(Context from, Class<?> activity, Intent intent) {
        if (from == null && currentContext != null)
            from = currentContext.get();
        if (from instanceof Activity && ((Activity) from).isFinishing())
            from = null;
        if (!(from instanceof Activity)) {
            from = Lounge.appContext;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(from, activity);
        from.startActivity(intent);
    }

    private static void showProfile(Context from, long userId) {
        startScreen(from, ProfileActivity.class, new Intent().putExtra("uid", userId));
    }

    /** GroupActivity takes the group as a negative owner id in "uid". */
    private static void showGroup(Context from, long groupId) {
        startScreen(from, GroupActivity.class, new Intent().putExtra("uid", -Math.abs(groupId)));
    }

    public static void startProfile(long userId) {
        showProfile(null, userId);
    }

    public static void openUser(long userId) {
        showProfile(null, userId);
    }

    public static void openProfile(long userId) {
        showProfile(null, userId);
    }

    public static void openProfile(long userId, View view) {
        showProfile(view != null ? view.getContext() : null, userId);
    }

    public static void startGroup(long groupId) {
        showGroup(null, groupId);
    }

    public static void openGroup(long groupId) {
        showGroup(null, groupId);
    }

    public static void openGroup(long groupId, View view) {
        showGroup(view != null ? view.getContext() : null, groupId);
    }

    /** The topic page (code 25) of a group, given by its positive id. */
    public static void openTopic(long topicId, long groupId) {
        startScreen(null, MainFragmentActivity.class, new Intent().putExtra("fragment", 25)
                .putExtra("topic_id", topicId).putExtra("group_id", groupId));
    }

    /** The user's Last.fm page (code 47), in a floating window on tablets. */
    public static void openLastfm() {
        startScreen(null, isTablet() ? FloatingActivity.class : MainFragmentActivity.class,
                new Intent().putExtra("fragment", 47));
    }

    public static void openMainOrFloating() {
        openLastfm();
    }

    /**
     * Opens the user or community behind a short name such as "durov": the API's
     * utils.resolveScreenName is asked on a worker thread, and the screen opens on the main one.
     */
    public static void loadUserAndGroup(final String screenName) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = "screen_name=" + URLEncoder.encode(screenName, "UTF-8")
                            + "&access_token=" + URLEncoder.encode(String.valueOf(AccountCache.token), "UTF-8")
                            + "&v=" + a_2.API_VERSION;
                    JSONObject response = new JSONObject(a_2.post(a_2.host(false) + "/method/utils.resolveScreenName", body))
                            .optJSONObject("response");
                    if (response == null) {
                        logError("Can't resolve " + screenName);
                        return;
                    }
                    final String type = response.optString("type");
                    final long id = response.optLong("object_id");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (type.equals("user"))
                                startProfile(id);
                            else if (type.equals("group") || type.equals("page") || type.equals("event"))
                                startGroup(id);
                        }
                    });
                } catch (Exception e) {
                    logError("Can't resolve " + screenName + ": " + e.getMessage());
                }
            }
        }).start();
    }

    public static void showWebDialog(Context context, String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);
        new AlertDialog.Builder(context).setView(webView).setPositiveButton(android.R.string.ok, null).show();
    }

    // ---- playback through AudioPlaybackService ----

    private static void sendToPlayer(Intent intent) {
        Context context = Lounge.appContext;
        intent.setClass(context, AudioPlaybackService.class);
        context.startService(intent);
    }

    /** Replaces the queue with audios and plays the one at position. */
    public static void playQueue(Collection<Audio> audios, int position) {
        AudioPlaybackService.pendingQueue.clear();
        AudioPlaybackService.pendingQueue.addAll(audios);
        sendToPlayer(new Intent("com.quavoto.inhaler.music.action.NEWQUEUE").putExtra("position", position));
    }

    public static void playAudioList(Collection<Audio> audios, int position) {
        playQueue(audios, position);
    }

    public static void setPlaylist(Collection<Audio> audios, int position) {
        playQueue(audios, position);
    }

    /** Appends a track to the playing queue, or plays it alone when nothing plays. */
    public static void enqueueAudio(Audio audio) {
        sendToPlayer(new Intent("com.quavoto.inhaler.music.action.ADDITEM").putExtra("audio", (Parcelable) audio));
    }

    /** Appends an album's tracks to the queue; the service handles cached albums. */
    public static void playAlbum(Album album, boolean cached) {
        sendToPlayer(new Intent("com.quavoto.inhaler.music.action.ADDMULTIPLEITEMS")
                .putExtra("album", album).putExtra("cached", cached));
    }

    /** Asks the service to broadcast the current track and state to the player views. */
    public static void refreshAudioUi() {
        sendToPlayer(new Intent("com.quavoto.inhaler.music.action.UPDATEUI"));
    }

    public static void updatePlayer() {
        refreshAudioUi();
    }

    // ---- screens' start and stop, PIN lock, background time ----

    /**
     * Called by every screen's onStop after it lowered AppFlags.retryCount. With no screen left
     * visible the app is in the background, so an earlier unlock no longer counts.
     */
    public static void saveBackgroundTime() {
        backgroundEnterTime = System.currentTimeMillis();
        if (AppFlags.retryCount <= 0)
            Lounge.keepScreenOn = false;
    }

    public static long getBackgroundEnterTime() {
        return backgroundEnterTime;
    }

    /**
     * Called from a screen's onStart after it raised AppFlags.retryCount. When a PIN is set and
     * this screen is the only one visible (the app comes back from the background or starts),
     * the PIN screen is shown unless the PIN was entered since the app came to the front.
     */
    public static void checkPinLock(Activity activity) {
        SharedPreferences data = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        if (!data.getBoolean("pin_code_enabled", false) || AppFlags.retryCount > 1 || Lounge.keepScreenOn)
            return;
        Intent intent = new Intent(activity, LockerActivity.class);
        intent.putExtra("mode", 3);
        activity.startActivity(intent);
    }

    public static void onActivityStarted() {
        Context context = currentContext != null ? currentContext.get() : null;
        if (context instanceof Activity)
            checkPinLock((Activity) context);
    }

    public static void onActivityStopped() {
        saveBackgroundTime();
    }

    /**
     * Drops what is cached on the device for the current account (friends, groups and dialogs
     * tables, the conversations database) and in memory, so it is loaded anew from the server.
     */
    public static void clearAccountCache() {
        Context context = Lounge.appContext;
        String id = String.valueOf(AccountCache.userId);
        try {
            FriendsDbHelper friends = new FriendsDbHelper(context, "friends" + id);
            SQLiteDatabase db = friends.getWritableDatabase();
            friends.createTable(db);
            db.delete("friends" + id, null, null);
            friends.close();
            GroupDatabaseHelper groups = new GroupDatabaseHelper(context, "groups" + id);
            db = groups.getWritableDatabase();
            groups.createTable(db);
            db.delete("groups" + id, null, null);
            groups.close();
            DialogsDbHelper dialogs = new DialogsDbHelper(context, "dialogs" + id);
            db = dialogs.getWritableDatabase();
            dialogs.ensureTable(db);
            db.delete("dialogs" + id, null, null);
            dialogs.close();
            context.deleteDatabase("conversations" + id);
        } catch (Exception e) {
            logError("Can't clear the account cache: " + e.getMessage());
        }
        AccountCache.friends.clear();
        AccountCache.groups.clear();
        AccountCache.dialogs.clear();
        AccountCache.friendsLoaded = false;
        AccountCache.groupsLoaded = false;
        AccountCache.dialogsLoaded = false;
    }
}
