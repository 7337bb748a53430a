/*
 * Holds the app's process-wide state in static fields and sets it up when the process starts.
 * onCreate turns on crash reporting, reads saved preferences, creates storage folders, configures
 * the image loader, builds the color theme and registers a receiver that keeps the network flags
 * current. Account state lives in currentVkUserId, currentUsers and the two push fields.
 * loadCurrentAccount reads that state from shared preferences and the users table, and
 * saveCurrentAccount writes all of it back. removeAccount runs a background task that unregisters
 * the push id with the account's token, then deletes the account's rows, drops it from
 * currentUsers, picks a new current user and saves. The static helpers read appContext, so they
 * depend on onCreate having run first.
 */
package com.quavoto.inhalerlite;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.perm.kate.api.User;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA shows a dialog built from these string resources after a crash; it only takes effect once
 * ACRA.init runs in onCreate.
 */
@ReportsCrashes(mode = ReportingInteractionMode.DIALOG,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = 0,
        resDialogTitle = R.string.app_name,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resToastText = R.string.crash_toast_text,
        mailTo = "crash.reports@mail.example"
)
public class Lounge extends Application {

    /**
     * Id of the account in use; 0 means no account, which is what remains after the last account
     * is removed. saveCurrentAccount stores it under the key currentVkUserID.
     */
    public static Long currentVkUserId = 0L;
    /**
     * Index into currentUsers; it is reset to 0 when the current account is removed and another
     * one takes its place.
     */
    public static int currentUserIndex = 0;
    /**
     * Every saved account, loaded from the users table; saveUsers rewrites the whole table from
     * this list.
     */
    public static ArrayList<User> currentUsers = new ArrayList<User>();
    /**
     * Set in onCreate before any helper that reads preferences or databases is called.
     */
    public static Context appContext;
    /**
     * Set to true once an account removal finishes; nothing in this class sets it back to false.
     */
    public static boolean accountRemoved = false;
    /**
     * Persisted together with lastActiveUser by savePushSettings, and zeroed both on account
     * removal and when the stored settings version is below 3.
     */
    public static long pushRegisteredFor = 0;
    public static long lastActiveUser = 0;

    public static boolean appInitialized = true;
    public static boolean pushEnabled = false;

    public static long lastSyncTime = 0;
    public static boolean pendingSync = false;
    /**
     * Starts as true, but after the first connectivity broadcast it is true only while the mobile
     * network is connected on the EDGE subtype.
     */
    public static boolean edgeNetwork = true;
    public static boolean activeNetworkConnected = false;
    public static boolean wifiConnected = false;
    public static boolean mobileConnected = false;
    public static boolean drawerOpen = false;
    public static boolean forceRefresh = false;
    public static boolean drawerBackgroundLocal = false;
    public static boolean adaptiveLayout = true;
    public static boolean legacyEffects = true;
    public static String drawerBackgroundUrl = "https://pp.userapi.com/c624430/v624430133/251d5/ox6MjG02DVE.jpg";
    public static boolean fullscreenMode = false;
    public static boolean notificationSound = true;
    public static boolean vibrateOnMessage = true;
    public static boolean unlockerInstalled = true;
    public static boolean proUnlocked = false;
    public static boolean darkThemeEnabled = false;
    public static boolean keepScreenOn = false;
    public static final int accentColor = Color.parseColor("#f26f00");
    public static final int secondaryColor = Color.parseColor("#5d80a6");
    /**
     * Fades photos in over AppConfig.thumbSize. ARGB_8888 is used on API 18 (JELLY_BEAN_MR2) and
     * above, and RGB_565 below that, which halves memory per pixel. IN_SAMPLE_INT lets the loader
     * downsample by any integer factor.
     */
    public static DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .resetViewBeforeLoading(true)
            .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(AppConfig.thumbSize))
            .bitmapConfig(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? Config.RGB_565 : Config.ARGB_8888)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();
    /**
     * Avatars show a grey round stub while loading and are drawn with a 200-pixel corner radius,
     * so small square images come out round.
     */
    public static DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()

            .cacheInMemory(true)
            .cacheOnDisc(true)
            .resetViewBeforeLoading(true)
            .showStubImage(R.drawable.round_avatar_background_grey)
            .bitmapConfig(Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(200))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .build();
    /**
     * Built from exactly the same settings as avatarOptions.
     */
    public static DisplayImageOptions thumbnailOptions = new DisplayImageOptions.Builder()

            .cacheInMemory(true)
            .cacheOnDisc(true)
            .resetViewBeforeLoading(true)
            .showStubImage(R.drawable.round_avatar_background_grey)
            .bitmapConfig(Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(200))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .build();
    /**
     * Built in onCreate rather than here, because its 6 dp radius must be converted to pixels with
     * Utils.dpToPx.
     */
    public static DisplayImageOptions roundedOptions;
    /**
     * Created at the end of onCreate from the saved accent, interface and tab colors.
     */
    public static ColorTheme themeManager;
    public static int defaultFontSize = 12;

    /**
     * Recomputes all four network flags from ConnectivityManager on each CONNECTIVITY_ACTION
     * broadcast; onCreate registers it as its last step.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {


            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // activeNetwork holds the Wi-Fi info and netInfo the mobile info; the network that is
            // actually active goes into aluketivniNetwork.
            NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo aluketivniNetwork = cm.getActiveNetworkInfo();
            activeNetworkConnected = aluketivniNetwork != null && aluketivniNetwork.isConnected();
            mobileConnected = netInfo != null && netInfo.isConnected();
            // Cleared first so the flag drops back to false when the device leaves EDGE or loses
            // mobile data.
            edgeNetwork = false;

            if (netInfo != null && netInfo.isConnected()) {
                if (netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE)
                    edgeNetwork = true;
            }

            wifiConnected = activeNetwork != null && activeNetwork.isConnected();

            // Runs after the flags are set, so any of them it reads are already current.
            AppPreferences.loadPreferences();

            Utils.logInfo("CONNECTION TYPE CHANGED");

        }
    };

    /**
     * Writes settings version 3, the value loadPushSettings requires before it trusts the stored
     * ids; commit writes synchronously.
     */
    public static void savePushSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pushRegisteredFor", pushRegisteredFor);
        editor.putLong("lastActiveUser", lastActiveUser);
        editor.putInt("pushSettingsVer", 3);
        editor.commit();
    }

    /**
     * A new helper is assigned on every loadUsers and saveUsers call and closed before that call
     * returns.
     */
    static UsersDbHelper usersDbHelper;


    /**
     * Returns at once. The work runs on AsyncTask's parallel pool instead of the default serial
     * executor, so it does not queue behind other tasks.
     */
    public static void removeAccount(Long uid) {
        Utils.logError("ACC " + uid);

        AccountRemovalTask accountRemovalTask = new AccountRemovalTask();
        accountRemovalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid);
    }

    /**
     * A raw AsyncTask whose doInBackground and onPostExecute delegate to the two named methods.
     * The fields carry the account id and the unregister result from the background thread to the
     * main thread.
     */
    static class AccountRemovalTask extends AsyncTask {
        com.perm.kate.api.a_2 api;
        boolean succeeded = false;
        Long id;

        /**
         * Reads the token from the account's own table, whose table and database are both named
         * "u" plus the id; for id 42 that is u42. If there are several rows the last one wins, and
         * an empty table leaves the token as an empty string.
         */
        protected Void removeAccountInBackground(Object... args) {
            id = (Long) args[0];
            String databaseName = "u" + id;

            VkAccountsHelper accountsDbHelper = new VkAccountsHelper(appContext, databaseName);
            SQLiteDatabase db = accountsDbHelper.getWritableDatabase();
            accountsDbHelper.createTables(db);

            final Cursor cursor = db.query(databaseName, null, null, null, null, null, null);

            String token = "";
            int tokenColIndex;


            if (cursor.moveToFirst()) {
                tokenColIndex = cursor.getColumnIndex("token");

                do {
                    token = cursor.getString(tokenColIndex);
                } while (cursor.moveToNext());
            }
            cursor.close();

            accountsDbHelper.close();


            api = new com.perm.kate.api.a_2(token, AppConfig.appId);
            try {
                // Any exception counts as a failed unregister. Failure only produces a toast
                // later; the local cleanup still runs.
                succeeded = api.g(com.google.android.gcm.GCMRegistrar.getRegistrationId(appContext));
            } catch (Exception e) {
                succeeded = false;
            }

            return null;
        }

        /**
         * Runs on the main thread. Each table delete has its own try, so a failure in one does not
         * stop the others. Rows are deleted, but the database files stay. An exception outside
         * those inner blocks skips every later step, including setting accountRemoved.
         */
        protected void onRemovalFinished(Void result) {
            super.onPostExecute(result);

            try {
                pushRegisteredFor = 0;
                lastActiveUser = 0;
                savePushSettings();


                try {
                    String databaseName = "u" + id;
                    VkAccountsHelper accountsDbHelper = new VkAccountsHelper(appContext, databaseName);
                    SQLiteDatabase db = accountsDbHelper.getWritableDatabase();
                    db.delete(databaseName, null, null);
                    accountsDbHelper.close();
                } catch (Exception e) {
                }

                try {
                    String databaseName = "dialogs" + id;
                    DialogsDbHelper dialogsDbHelper =
                            new DialogsDbHelper(appContext, databaseName);
                    SQLiteDatabase db = dialogsDbHelper.getWritableDatabase();
                    db.delete(databaseName, null, null);
                    dialogsDbHelper.close();
                } catch (Exception e) {
                }

                try {
                    String databaseName = "friends" + id;
                    FriendsDbHelper friendsDbHelper =
                            new FriendsDbHelper(appContext, databaseName);
                    SQLiteDatabase db = friendsDbHelper.getWritableDatabase();
                    db.delete(databaseName, null, null);
                    friendsDbHelper.close();
                } catch (Exception e) {
                }


                // Removes only the first entry whose id matches.
                for (int i = 0; i < currentUsers.size(); i++) {
                    if (id == currentUsers.get(i).a) {

                        Utils.logError("found. removed." + String.valueOf(currentUsers.get(i).a));

                        currentUsers.remove(currentUsers.get(i));

                        break;
                    }
                }

                // If the removed account was the current one, the first remaining user takes over,
                // or 0 if none is left. For example, with users [10, 20] and 10 current, removing
                // 10 makes 20 current at index 0.
                if (currentVkUserId.longValue() == id.longValue()) {
                    if (currentUsers.size() == 0) {


                        currentVkUserId = 0L;
                    } else {
                        currentVkUserId = currentUsers.get(0).a;
                        currentUserIndex = 0;
                    }
                }

                LastFmAccountsDatabase mDb = new LastFmAccountsDatabase(appContext, null);
                mDb.deleteAccount(id);

                // Persists the new current id, the zeroed push settings and the shortened users
                // table in one call.
                saveCurrentAccount(appContext);
                accountRemoved = true;
                Utils.logError("CURR" + currentVkUserId);
                Utils.logError("Lounge: account removed");
                if (!succeeded) {
                    Toast.makeText(appContext, appContext.getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return removeAccountInBackground(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRemovalFinished((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the wait toast appears before the
            // background work starts.
            Toast.makeText(appContext, appContext.getString(R.string.plasewait), Toast.LENGTH_SHORT).show();
        }
    }


    public static void loadPushSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        pushRegisteredFor = preferences.getLong("pushRegisteredFor", 0);
        lastActiveUser = preferences.getLong("lastActiveUser", 0);

        // A missing version key reads as 0, so settings with no version, or any version below 3,
        // are discarded.
        if (3 > preferences.getInt("pushSettingsVer", 0)) {
            //upgrade push settings if they are obsolete
            pushRegisteredFor = 0;
            lastActiveUser = 0;
        }
    }

    /**
     * Reads in order: the current id from preferences, the accounts from the users table, then the
     * push settings.
     */
    public static void loadCurrentAccount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        currentVkUserId = preferences.getLong("currentVkUserID", 0);
        currentUsers = loadUsers();
        loadPushSettings();
    }

    /**
     * Column indexes are looked up once, from the first row. An empty table gives an empty list,
     * never null.
     */
    public static ArrayList<User> loadUsers() {
        usersDbHelper = new UsersDbHelper(appContext);
        ContentValues cv = new ContentValues();

        SQLiteDatabase db = usersDbHelper.getWritableDatabase();
        usersDbHelper.createTables(db);

        int uidColIndex = 0;
        int firstNameColIndex = 0;
        int lastNameColIndex = 0;
        int photoColIndex = 0;

        final Cursor cursor = db.query("users", null, null, null, null, null, null);

        ArrayList<User> acs = new ArrayList<User>();

        if (cursor.moveToFirst()) {
            uidColIndex = cursor.getColumnIndex("uid");
            firstNameColIndex = cursor.getColumnIndex("first_name");
            lastNameColIndex = cursor.getColumnIndex("last_name");
            photoColIndex = cursor.getColumnIndex("photo");

            do {
                User user = new User();
                user.a = cursor.getLong(uidColIndex);
                user.c = cursor.getString(firstNameColIndex);
                user.d = cursor.getString(lastNameColIndex);
                user.j = cursor.getString(photoColIndex);

                acs.add(user);
            } while (cursor.moveToNext());

        }
        cursor.close();

        usersDbHelper.close();
        return acs;
    }

    /**
     * Writes three stores in order: the current id, the push settings, then the users table.
     */
    public static void saveCurrentAccount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("currentVkUserID", currentVkUserId);
        editor.commit();
        savePushSettings();
        saveUsers();
    }


    /**
     * Clears the users table and inserts one row per account. The single ContentValues is reused
     * because every key is overwritten on each pass.
     */
    public static void saveUsers() {
        ContentValues cv = new ContentValues();
        usersDbHelper = new UsersDbHelper(appContext);
        SQLiteDatabase db = usersDbHelper.getWritableDatabase();
        usersDbHelper.createTables(db);
        db.delete("users", null, null);

        int i;

        for (i = 0; i < currentUsers.size(); i++) {
            cv.put("uid", currentUsers.get(i).a);
            cv.put("first_name", currentUsers.get(i).c);
            cv.put("last_name", currentUsers.get(i).d);
            cv.put("photo", currentUsers.get(i).j);
            db.insert("users", null, cv);
        }

        usersDbHelper.close();
    }


    /**
     * Below API 11 the options skip resetViewBeforeLoading; otherwise both branches are the same.
     * The disc cache is AppPreferences.imageCacheSize megabytes, so 50 gives 52,428,800 bytes.
     * This must run after AppPreferences.loadPreferences, as onCreate does.
     */
    public void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions;
        if (Build.VERSION.SDK_INT < 11)

            defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        else
            defaultOptions = new DisplayImageOptions.Builder()

                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading(true)
                    .bitmapConfig(Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();


        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheSize(AppPreferences.imageCacheSize * 1024 * 1024)
                .memoryCacheSize(48 * 1024 * 1024)
                .build()
        ;
        ImageLoader.getInstance().init(config);
    }

    /**
     * Names threads "AsyncTask #1", "AsyncTask #2" and so on, counting across the life of the
     * process.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadCounter.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> threadQueue =
            new LinkedBlockingQueue<Runnable>(10);

    /**
     * Keeps 5 core threads and queues up to 10 more tasks. Only when the queue is full does it add
     * threads, up to 128, and extra threads exit after 1 idle second. With 5 tasks running and 10
     * queued, the 16th task starts a sixth thread. When all 128 threads are busy and the queue is
     * full, ThreadPoolExecutor's default policy rejects the task with an exception.
     */
    public static final Executor threadPool = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, threadQueue, threadFactory);


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * the only case that returns false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * ACRA is initialised first so crashes in the rest of startup are reported.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The following line triggers the initialization of ACRA


        ACRA.init(this);

        // The package check runs only when unlockerInstalled is false.
        if (!unlockerInstalled) {
            if (isPackageInstalled("com.quavoto.lyntunlocker")) {
                unlockerInstalled = true;
                proUnlocked = true;
            }
        }

        appContext = this;
        com.perm.kate.api.a_2.a = appContext;

        roundedOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(Utils.dpToPx(6.0F)))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        drawerBackgroundUrl = preferences.getString("drawer_background", "https://pp.userapi.com/c624430/v624430133/251d5/ox6MjG02DVE.jpg");
        drawerBackgroundLocal = preferences.getBoolean("drawer_background_use_local", false);
        AccountCache.maxLetters = preferences.getInt("audios_mode", 26);

        // True only when adaptiveLayout is on and the device runs API 19 or lower.
        legacyEffects = adaptiveLayout && Build.VERSION.SDK_INT <= 19;


        // Must run before initImageLoader, which reads AppPreferences.imageCacheSize.
        AppPreferences.loadPreferences();

        appInitialized = true;
        File newDir;

        // mkdirs returns false when the folder already exists; the result is ignored, so existing
        // folders are left as they are.
        newDir = new File(Environment.getExternalStorageDirectory() + "/Inhaler/");
        newDir.mkdirs();
        newDir = new File(appContext.getExternalFilesDir(null), "music/");
        newDir.mkdirs();

        newDir = new File(appContext.getExternalFilesDir(null), "stickers/");
        newDir.mkdirs();

        initImageLoader(getApplicationContext());

        loadPushSettings();

        // Colors are stored as longs and cast to int below, which keeps the low 32 bits, the ARGB
        // value. This local accentColor hides the static constant of the same name.
        long accentColor = preferences.getLong("app_color", 0xFFff9700);

        long interfaceColor = preferences.getLong("app_sec_color", 0xFF00b0ff);
        long tabsColor = preferences.getLong("app_tabs_color", 0xFFffffff);

        // without the unlocker the dark theme replaces the saved accent color
        if (!unlockerInstalled && Lounge.darkThemeEnabled){
            accentColor = 0xFF212121;
        }

        themeManager = new ColorTheme((int) accentColor, true, this);
        themeManager.setOverlay((int) interfaceColor, (int) tabsColor);


        // The receiver stays registered for the life of the application; it is never unregistered
        // here.
        IntentFilter connectivityFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);

    }

}
