/*
 * Holds the signed-in account's data in static fields shared by the whole process, and moves that
 * data between memory, per-account SQLite tables and default SharedPreferences. switchAccount is
 * the main entry point: it reads the new id from Lounge, restores the saved profile and sticker
 * sets, resets every per-account list and flag, and reloads friends, groups, news lists and muted
 * ids before it builds the side menu. Tables and preference keys carry the account id in their
 * names, so the static userId must be set before any load or save runs. Dialog saving runs on an
 * AsyncTask thread; the rest runs on the caller's thread.
 */
package com.quavoto.inhalerlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.LastfmApi.UserCollection;
import com.perm.kate.api.Album;
import com.perm.kate.api.Audio;
import com.perm.kate.api.AudioAlbum;
import com.perm.kate.api.Document;
import com.perm.kate.api.Group;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;
import com.perm.kate.api.Video;
import com.perm.kate.api.ab;
import com.perm.kate.api.ac;
import com.perm.kate.api.ae;
import com.perm.kate.api.af;
import com.perm.kate.api.aj;
import com.perm.kate.api.ap;
import com.perm.kate.api.i;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AccountCache {

	/**
	 * Zero means no account is active; saveAccount and restoreAccount skip their database work
	 * while it is zero.
	 */
	public static long userId = 0;
	public static String token;
	public static String firstName;
	public static String photoUrl;
	public static String lastName;
	public static ArrayList<User> friendSuggestions = new ArrayList<User>();
	
	/**
	 * These counters are written to the account table by saveAccount and read back by
	 * restoreAccount.
	 */
	public static int friendsCount = 0;
	public static int messagesCount = 0;
	public static int photosCount = 0;
	public static int videosCount = 0;
	public static int notesCount = 0;
	public static int giftsCount = 0;
	public static int eventsCount = 0;
	public static int groupsCount = 0;
	public static int notificationsCount = 0;
	public static ArrayList<User> friends = new ArrayList<User>();
	public static ArrayList<User> onlineFriends = new ArrayList<User>();
	public static ArrayList<User> recentFriends = new ArrayList<User>();
	public static ArrayList<User> mutualFriends = new ArrayList<User>();
	public static ArrayList<User> friendRequests = new ArrayList<User>();
	public static ArrayList<ac> dialogs = new ArrayList<ac>();
	public static ArrayList<ac> chatDialogList = new ArrayList<ac>();
	public static ArrayList<ac> unreadDialogs = new ArrayList<ac>();
	public static ArrayList<User> followers =  new ArrayList<User>();
	public static ArrayList<User> blockedUsers = new ArrayList<User>();
	public static ArrayList<User> birthdayUsers = new ArrayList<User>();
	public static ArrayList<Album> albums = new ArrayList<Album>();
	/**
	 * Stays null until assigned elsewhere; switchAccount sets it back to null.
	 */
	public static ArrayList<Document> documents;
	/**
	 * Loaded flags like this one are reset to false by switchAccount so that the new account's
	 * data is fetched again.
	 */
	public static boolean friendsLoaded = false;
	public static ArrayList<ac> searchDialogs = new ArrayList<ac>();
	public static boolean groupsLoaded = false;
	public static boolean dialogsLoaded = false;
	public static boolean photosLoaded = false;
	public static String lastfmToken;
	public static String lastfmSecret;
	/**
	 * Stays -1 until switchAccount reads the start page preference.
	 */
	public static int startPage = -1;
	public static ArrayList<Video> videos = new ArrayList<Video>();
	public static af friendsListing = new af();
	public static af bookmarkedPosts = new af();
	public static af onlineListing = new af();
	public static boolean wallLoaded = false;
	public static boolean adminLoaded = false;
	public static ArrayList<Group> groups = new ArrayList<Group>();
	/**
	 * Null means no sticker sets have been restored; restoreAccount creates the list only when the
	 * JSON cache table has rows.
	 */
	public static ArrayList<ap> stickerSets;
	public static ArrayList<Group> publicGroups = new ArrayList<Group>();
	/**
	 * Null until loadDisabledNotifications or disableNotifications creates it;
	 * isNotificationDisabled treats null as an empty list.
	 */
	public static ArrayList<Long> disabledNotifications;
	public static aj feedCache = new aj();
	public static ArrayList<ab> feedItems = new ArrayList<ab>();
	public static af videosCache = new af();
	public static ArrayList<Video> extraVideos = new ArrayList<Video>();
	public static ArrayList<Photo> photos = new ArrayList<Photo>();
	public static boolean photosFlag = false;
	public static boolean videosFlag = false;
	public static ArrayList<Audio> audios = new ArrayList<Audio>();
	public static boolean audioFlag = false;
	public static ArrayList<AudioAlbum> audioAlbums = new ArrayList<AudioAlbum>();
	public static af audioResult = new af();
	public static boolean audioLoaded = false;
	public static int newsMode = 0;
	public static ArrayList<Audio> audioPlaylist = new ArrayList<Audio>();
	public static ArrayList<Audio> audioQueue = new ArrayList<Audio>();
	public static ArrayList<Artist> topArtists = new ArrayList<Artist>();
	public static ArrayList<Artist> similarArtists = new ArrayList<Artist>();
	public static ArrayList<Artist> artistAlbums = new ArrayList<Artist>();
	public static ArrayList<ae> newsLists = new ArrayList<ae>();
	/**
	 * These maps are keyed by Long values and are replaced with empty maps by switchAccount.
	 */
	public static HashMap<Long,ArrayList<ac>> chatDialogs = new HashMap<Long,ArrayList<ac>>();
	public static HashMap<Long,ArrayList<ac>> messageThreads = new HashMap<Long,ArrayList<ac>>();
	public static HashMap<Long,ArrayList<ac>> commentThreads = new HashMap<Long,ArrayList<ac>>();
	public static HashMap<Long,ArrayList<ac>> wallThreads = new HashMap<Long,ArrayList<ac>>();
	public static HashMap<Long,i> profilesById = new HashMap<Long,i>();
	public static int pendingRequests = 0;
	public static int photoOffset = 0;
	public static int audioOffset = 0;
	public static int videoOffset = 0;
	public static int maxLetters = 26;
	public static UserCollection lastfmUser;
	public static int noteOffset = 0;
	public static int giftOffset = 0;
	public static int eventOffset = 0;
	public static int groupOffset = 0;
	public static ArrayList<Group> upcomingEvents = new ArrayList<Group>();
	/**
	 * Birthday reminders, rebuilt by collectBirthdayReminders and copied into sideMenuItems by
	 * buildSideMenu.
	 */
	public static ArrayList<SideMenuItem> reminders = new ArrayList<SideMenuItem>();
	/**
	 * The drawer's entries in display order; buildSideMenuItems clears the list and buildSideMenu
	 * appends the rest.
	 */
	public static ArrayList<SideMenuItem> sideMenuItems = new ArrayList<SideMenuItem>();
	public static boolean firstLaunch = false;
	public static boolean newsLoaded = false;
	public static af newsFeedResult = new af();
	public static ArrayList<Video> trendingVideos = new ArrayList<Video>();
	public static ArrayList<Video> recommendedVideos = new ArrayList<Video>();
	public static ArrayList<Video> watchLaterVideos = new ArrayList<Video>();
	
	/**
	 * Returns a new list holding only the users whose g flag is true, in their original order; the
	 * passed list itself is never changed.
	 */
	public static ArrayList<User> filterOnline(ArrayList<User> list){

		ArrayList<User> online = new ArrayList<User>();
		// The loop reads from a copy taken by addAll, so it indexes a list whose size stays fixed
		// while it runs.
		ArrayList<User> onlineCopy = new ArrayList<User>();
		onlineCopy.addAll(list);
		for (int i = 0; i < onlineCopy.size(); i++){

			if (onlineCopy.get(i).g){
				
				online.add(onlineCopy.get(i));
			}
		}

		
		return online;
	}
	
	/**
	 * Writes the profile row and the sticker-set JSON rows for the current userId, then the LastFm
	 * account if one is set.
	 */
	public static void saveAccount(Context context){
		if (userId != 0){
			// Both helpers use this one table name, for example "u12345" for userId 12345.
			String dbName = "u" + String.valueOf(userId);
			VkAccountsHelper helper = new VkAccountsHelper(context, dbName);
			ContentValues cv = new ContentValues();
			SQLiteDatabase db = helper.getWritableDatabase();
			helper.createTables(db);
			// Deleting every row before the insert leaves exactly one profile row, which is the
			// row restoreAccount reads.
			db.delete(dbName, null, null);
			cv.put("token", token);
			cv.put("first_name", firstName);
			cv.put("last_name", lastName);
			cv.put("photo", photoUrl);
			cv.put("friendsCount", friendsCount);
			cv.put("messagesCount", messagesCount);
			cv.put("photosCount", photosCount);
			cv.put("videosCount", videosCount);
			cv.put("notesCount", notesCount);
			cv.put("giftsCount", giftsCount);
			cv.put("eventsCount", eventsCount);
			cv.put("groupsCount", groupsCount);
			cv.put("notificationsCount", notificationsCount);
			db.insert(dbName, null, cv);
			helper.close();
			
			JsonCacheHelper jcHelper = new JsonCacheHelper(context, dbName);
			ContentValues jcValues = new ContentValues();
			SQLiteDatabase jcDb = jcHelper.getWritableDatabase();
			jcHelper.ensureTable(jcDb);
			// The sticker table is cleared first, so it ends up holding one JSON row, produced by
			// f(), for each set now in memory.
			jcDb.delete(dbName, null, null);
			if (stickerSets != null){
				for (int i = 0; i < stickerSets.size(); i++){
					jcValues.put("json", stickerSets.get(i).f());
					jcDb.insert(dbName, null, jcValues);
				}
			}
			jcHelper.close();
		}
		// This check sits outside the userId test, so a non-null lastfmUser is saved even when
		// userId is zero.
		if (lastfmUser != null){
			
			LastFmAccountsDatabase lfmdb = new LastFmAccountsDatabase(context, AccountCache.userId);
			lfmdb.saveAccount(lastfmUser, AccountCache.userId);
			lfmdb.close();

		}
		
	}
	
	/**
	 * Returns false while the list is null; otherwise it tests the list for the boxed id.
	 */
	public static boolean isNotificationDisabled(Long userId){
		if (disabledNotifications != null){
			
			return disabledNotifications.contains(userId);
		}
		else return false;
	}
	
	/**
	 * Adds the id and writes the whole list to preferences straight away; it always returns true.
	 * An id that is already present gets stored a second time.
	 */
	public static boolean disableNotifications(Long userId, Context context){
		boolean done = false;
		if (disabledNotifications == null){
			disabledNotifications = new ArrayList<Long>();
		}
		disabledNotifications.add(userId);
		saveDisabledNotifications(context);
		done = true;
		return done;
	}
	
	/**
	 * Reads back what saveAccount wrote for the current userId: the profile row, the sticker sets
	 * and the LastFm account, and in that order refreshes the sticker download flags.
	 */
	public static void restoreAccount(Context context){
		Utils.logInfo("Account: restore");
		if (userId != 0){
			String dbName = "u" + String.valueOf(userId);
			VkAccountsHelper helper = new VkAccountsHelper(context, dbName);
			ContentValues cv = new ContentValues();
			SQLiteDatabase db = helper.getWritableDatabase();
			helper.createTables(db);
			Cursor c = db.query(dbName, null, null, null, null, null, null);
			// With no row nothing is assigned, so token, names and counters keep their earlier
			// values.
			if (c.moveToFirst()) {
				int tokenColIndex = c.getColumnIndex("token");
				int firstNameColIndex = c.getColumnIndex("first_name");
				int lastNameColIndex = c.getColumnIndex("last_name");
				int photoColIndex = c.getColumnIndex("photo");
				int friendsCountColIndex = c.getColumnIndex("friendsCount");
				int messagesCountColIndex = c.getColumnIndex("messagesCount");
				int photosCountColIndex = c.getColumnIndex("photosCount");
				int videosCountColIndex = c.getColumnIndex("videosCount");
				int notesCountColIndex = c.getColumnIndex("notesCount");
				int giftsCountColIndex = c.getColumnIndex("giftsCount");
				int eventsCountColIndex = c.getColumnIndex("eventsCount");
				int groupsCountColIndex = c.getColumnIndex("groupsCount");
				int notificationsCountColIndex = c.getColumnIndex("notificationsCount");
				
				// Each row overwrites the same fields, so if there were more than one row the last
				// row's values would remain.
				do {
					token = c.getString(tokenColIndex);
					firstName = c.getString(firstNameColIndex);
					lastName = c.getString(lastNameColIndex);
					photoUrl = c.getString(photoColIndex);
					friendsCount = c.getInt(friendsCountColIndex);
					messagesCount = c.getInt(messagesCountColIndex);
					photosCount = c.getInt(photosCountColIndex);
					videosCount = c.getInt(videosCountColIndex);
					notesCount = c.getInt(notesCountColIndex);
					giftsCount = c.getInt(giftsCountColIndex);
					eventsCount = c.getInt(eventsCountColIndex);
					groupsCount = c.getInt(groupsCountColIndex);
					notificationsCount = c.getInt(notificationsCountColIndex);
					
				} while (c.moveToNext());
			}
			c.close();
			helper.close();
			JsonCacheHelper jHelper = new JsonCacheHelper(context, dbName);
			ContentValues jValues = new ContentValues();
			SQLiteDatabase jdb = jHelper.getWritableDatabase();
			jHelper.ensureTable(jdb);
			c = jdb.query(dbName, null, null, null, null, null, null);	
			
			// If the table is empty, stickerSets is left as it was; switchAccount sets it to null
			// before calling this method.
			if (c.moveToFirst()){
				
				int jsonCol = c.getColumnIndex("json");
				stickerSets = new ArrayList<ap>();
				do {
					try {
						// A row whose JSON fails to parse is skipped without a log entry, and the
						// rows after it still load.
						ap si = ap.a(new JSONObject(c.getString(jsonCol)));
						stickerSets.add(si);
						
					} catch (Exception ex) {
						
					}

				} while (c.moveToNext());
			}
			c.close();
			jHelper.close();
			// Runs after the list is rebuilt, so the download flags are checked against files on
			// external storage rather than taken from the JSON.
			updateStickerState(context);
			LastFmAccountsDatabase lfmdb = new LastFmAccountsDatabase(context, AccountCache.userId);
			lastfmUser = lfmdb.loadAccount(userId);
			lfmdb.close();
		}
		
		
	}
	
	/**
	 * Because userId is a Long, remove(Object) is called, not remove(int index); it drops one
	 * occurrence. Returns false and saves nothing when the list was never created.
	 */
	public static boolean enableNotifications(Long userId, Context context){
		boolean done = false;
		if (disabledNotifications != null){
			disabledNotifications.remove(userId);
			saveDisabledNotifications(context);
			done = true;
		}
		return done;	
	}
	
	/**
	 * Starts a DialogsSaveTask on the shared thread pool and returns at once; the write finishes
	 * in the background.
	 */
	public static void saveDialogs(Context context){
		new DialogsSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	}
	
	/**
	 * The order matters: the id comes from Lounge, restoreAccount uses it, lists are emptied
	 * before the database loads, and the side menu is built last because it reads friends and
	 * groups.
	 */
	public static void switchAccount(Context context){
		SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		NotificationHelper.pendingMessages.clear();
		NotificationHelper.updateMessageNotification(Lounge.appContext, false);
		UserCache.groupCache.clear();
		UserCache.userCache.clear();
		Lounge.loadPushSettings();
		// The outgoing account is kept as lastActiveUser before userId is replaced; an id of zero
		// is not recorded.
		if (AccountCache.userId != 0) Lounge.lastActiveUser = AccountCache.userId; 
		AccountCache.userId = Lounge.currentVkUserId;
		// Cleared before restoreAccount so that an account with no saved LastFm or sticker rows
		// does not keep the previous account's values.
		AccountCache.lastfmUser = null;
		AccountCache.stickerSets = null;
		AccountCache.restoreAccount(context.getApplicationContext());
		// Emptying friends here is needed for later: loadFriendsFromDb reads the database only
		// when this list is empty.
		AccountCache.friends = new ArrayList<User>();
		AccountCache.recentFriends = new ArrayList<User>();
		AccountCache.dialogs = new ArrayList<ac>();
		AccountCache.unreadDialogs = new ArrayList<ac>();
		AccountCache.followers = new ArrayList<User>();
		AccountCache.blockedUsers = new ArrayList<User>();
		AccountCache.birthdayUsers = new ArrayList<User>();
		AccountCache.videos = new ArrayList<Video>();
		AccountCache.searchDialogs = new ArrayList<ac>();
		AccountCache.albums = new ArrayList<Album>();
		AccountCache.documents = null;
		// The af listings are reset field by field; their objects stay in place and each field
		// gets an empty value.
		AccountCache.friendsListing.d = "";
		AccountCache.friendsListing.b = new ArrayList<>();
		AccountCache.friendsListing.c = new ArrayList<>();
		AccountCache.friendsListing.a = new ArrayList<>();
		AccountCache.groups = new ArrayList<Group>();
		AccountCache.adminLoaded = false;
		AccountCache.photosLoaded = false;
		AccountCache.dialogsLoaded = false;
		AccountCache.groupsLoaded = false;
		AccountCache.wallLoaded = false;
		AccountCache.friendSuggestions = new ArrayList<User>();
		AccountCache.publicGroups = new ArrayList<Group>();
		AccountCache.onlineFriends = new ArrayList<User>();
		AccountCache.onlineListing.a = new ArrayList<>();
		AccountCache.onlineListing.c = new ArrayList<>();
		AccountCache.onlineListing.b = new ArrayList<>();
		AccountCache.onlineListing.d = "";
		AccountCache.feedCache.a = new ArrayList<>();
		AccountCache.feedCache.b = new ArrayList<>();
		AccountCache.feedCache.c = new ArrayList<>();
		AccountCache.photosFlag = false;
		AccountCache.photoOffset = 0;
		AccountCache.pendingRequests = 0;
		AccountCache.videoOffset = 0;
		AccountCache.audioOffset = 0;
		AccountCache.videosFlag = false;
		AccountCache.audios = new ArrayList<Audio>();
		AccountCache.audioResult = new af();
		AccountCache.audioLoaded = false;
		AccountCache.newsLists = new ArrayList<ae>();
		// The news mode is stored per account under "news_mode_" plus the id, with 0 as the
		// default.
		AccountCache.newsMode = _settings.getInt("news_mode_" + String.valueOf(AccountCache.userId), 0);
		AccountCache.newsLoaded = false;
		AccountCache.upcomingEvents = new ArrayList<Group>();
		AccountCache.reminders = new ArrayList<SideMenuItem>();
		AccountCache.chatDialogs = new HashMap<Long,ArrayList<ac>>();
		AccountCache.messageThreads = new HashMap<Long,ArrayList<ac>>();	
		AccountCache.commentThreads = new HashMap<Long,ArrayList<ac>>();
		AccountCache.wallThreads = new HashMap<Long, ArrayList<ac>>();
		AccountCache.newsFeedResult = new af();
		AccountCache.trendingVideos = new ArrayList<Video>();
		AccountCache.recommendedVideos = new ArrayList<Video>();
		AccountCache.watchLaterVideos = new ArrayList<Video>();
		
		// "5000" means no explicit start page, so fall back to the default one
		String startPage = _settings.getString("start_page_p", "5000");
		if (startPage.equals("5000")){
			// Integer.parseInt throws NumberFormatException if either preference holds text that
			// is not a number.
			AccountCache.startPage = Integer.parseInt(_settings.getString("start_page_d", String.valueOf(9)));
		}
		else{
			AccountCache.startPage = Integer.parseInt(startPage);
		}
		// Defaults to true, so an account with no stored flag counts as being on its first launch.
		AccountCache.firstLaunch = _settings.getBoolean("firstlaunch_" + String.valueOf(AccountCache.userId), true);
		AccountCache.lastfmToken = null;
		AccountCache.lastfmSecret = null;
		// Saved before the loaders below, which read Lounge.currentVkUserId and call
		// loadCurrentAccount only when it is zero.
		Lounge.saveCurrentAccount(Lounge.appContext);
		AccountCache.loadNewsLists(context.getApplicationContext());
		AccountCache.loadDisabledNotifications(context.getApplicationContext());
		Utils.logError("loading friends");
		AccountCache.friends = AccountCache.loadFriendsFromDb(context.getApplicationContext());
		Utils.logError("loading groups");
		// Like friends, groups was emptied above, so loadGroupsFromDb really reads its table.
		AccountCache.groups = AccountCache.loadGroupsFromDb(context.getApplicationContext());
		Utils.logError("creating sidemenu");
		AccountCache.buildSideMenu(context.getApplicationContext());
		// The online subset is computed on a separate thread, so onlineFriends may stay empty for
		// a short time after this method returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AccountCache.onlineFriends = AccountCache.filterOnline(AccountCache.friends);
			}
		}).start();
		Utils.logError("done");
	}
	
	/**
	 * Rebuilds reminders from friends whose date field h passes Utils.isDateWithinHours. When
	 * remindBirthdays is off, the list is left empty.
	 */
	public static void collectBirthdayReminders(Context context){
		reminders.clear();
		if (AppPreferences.remindBirthdays){
			Utils.logDebugLine("Parsing friends for birthdays");
			for (int i = 0; i < friends.size(); i++){
				User _user = friends.get(i);
				// Friends without a date value are skipped, so they never produce a reminder.
				if (_user.h == null) continue;
				if (Utils.isDateWithinHours(_user.h)){
					
					SideMenuItem bmi = new SideMenuItem();
					bmi.type = "birthday";
					bmi.title = String.format(context.getString(R.string.today_birthday_is), Utils.formatDateString(_user.h), _user.c + " " + _user.d);
					// For birthday items the userId field holds a parsed time in milliseconds, not
					// an account id, and the sort below uses it.
					bmi.id = _user.a;
					bmi.userId = Utils.parseDateMillis(_user.h);
					
					reminders.add(bmi);			
				}
			}
			if (reminders.size() > 0){
				// Reminders are ordered ascending by userId, the millisecond result of
				// parseDateMillis.
				Collections.sort(reminders, new Comparator() {
			         public int compare(Object o1, Object o2) {
			             SideMenuItem x1 = (SideMenuItem) o1;
			             SideMenuItem x2 = (SideMenuItem) o2;
			             // Using comparisons instead of subtracting avoids overflow when the long
			             // values are far apart.
			             return x1.userId < x2.userId ? -1 : (x1.userId == x2.userId ? 0 : 1);
			         }
				});
			}	
		}
	}
	
	/**
	 * Reads the "friends" plus userId table into a new list, but only while the in-memory friends
	 * list is empty. Otherwise it returns an empty list, so a caller that assigns the result to
	 * friends must clear friends first, as switchAccount does.
	 */
	public static ArrayList<User> loadFriendsFromDb(Context context){
		
		ArrayList<User> friendsFromCache = new ArrayList<User>();
		if (friends.size() == 0) {
			String dbName = "friends" + String.valueOf(userId);
			FriendsDbHelper fHelper = new FriendsDbHelper(context, dbName);
			ContentValues cv = new ContentValues();
			SQLiteDatabase db = fHelper.getWritableDatabase();
			// createTable runs before the query, so a new account gets an empty table and the
			// method returns an empty list.
			fHelper.createTable(db);
			Cursor c = db.query(dbName, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				int nameColIndex = c.getColumnIndex("uid");
				int firstNameColIndex = c.getColumnIndex("first_name");
				int lastNameColIndex = c.getColumnIndex("last_name");
				int photoMediumColIndex = c.getColumnIndex("photo_medium");
				int photoSmallColIndex = c.getColumnIndex("photo_small");
				int photoBigColIndex = c.getColumnIndex("photo_big");
				int onlineColIndex = c.getColumnIndex("online");		
				int onlineMobileColIndex = c.getColumnIndex("online_mobile");
				int onlineAppColIndex = c.getColumnIndex("online_app");
				int birthdateColIndex = c.getColumnIndex("birthdate");		
				int statusColIndex = c.getColumnIndex("status");
				
				do {

					// The online columns are stored as integers and passed to User.a as they are,
					// without turning them into booleans.
					User user = User.a(c.getInt(nameColIndex), c.getString(firstNameColIndex), c.getString(lastNameColIndex), c.getString(photoMediumColIndex), 
							c.getInt(onlineColIndex), c.getInt(onlineMobileColIndex), c.getInt(onlineAppColIndex), c.getString(photoBigColIndex), 
							c.getString(birthdateColIndex), c.getString(photoSmallColIndex), c.getString(statusColIndex));
					friendsFromCache.add(user);
					
				} while (c.moveToNext());
			}
			c.close();
			fHelper.close();	
		}
		return friendsFromCache;
	}
	
	/**
	 * Same pattern as loadFriendsFromDb: the "groups" plus userId table is read only when groups
	 * is empty, and otherwise the result is an empty list.
	 */
	public static ArrayList<Group> loadGroupsFromDb(Context context){
		ArrayList<Group> groupsFromCache = new ArrayList<Group>();
		if (groups.size() == 0){
			String dbName = "groups" + String.valueOf(userId);
			GroupDatabaseHelper gHelper = new GroupDatabaseHelper(context, dbName);
			ContentValues cv = new ContentValues();
			SQLiteDatabase db = gHelper.getWritableDatabase();
			gHelper.createTable(db);
			Cursor c = db.query(dbName, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				int nameColIndex = c.getColumnIndex("name");
				int gidColIndex = c.getColumnIndex("gid");
				int isAdminColIndex = c.getColumnIndex("is_admin");
				int photoColIndex = c.getColumnIndex("photo");
				int typeColIndex = c.getColumnIndex("type");
				int startDateColIndex = c.getColumnIndex("start_date");

				int membersCountColIndex = c.getColumnIndex("members_count");
				do {

					Group group = new Group();
					group.b = c.getString(nameColIndex);
					group.a = c.getLong(gidColIndex);
					group.k = c.getString(photoColIndex);
					group.i = c.getString(typeColIndex);
					// The is_admin column holds 1 for true; any other value reads as false.
					group.f = c.getInt(isAdminColIndex) == 1;
					group.o_3 = c.getLong(startDateColIndex);
					group.x = c.getInt(membersCountColIndex);
					groupsFromCache.add(group);
					
				} while (c.moveToNext());
			}
			c.close();
			gHelper.close();	
		}
		return groupsFromCache;
	}
	
	/**
	 * Returns the cached dialogs when dialogs is empty, and an empty list when dialogs already has
	 * entries. It returns null if anything inside the try block throws, so callers must handle all
	 * three cases.
	 */
	public static ArrayList<ac> loadDialogsFromDb(Context context){
		ArrayList<ac> dialogsFromCache;
		if (dialogs.size() == 0){
			DialogsDbHelper dHelper = null;
			Cursor c = null;
			try {
				String dbName = "dialogs" + String.valueOf(userId);
				dHelper = new DialogsDbHelper(context, dbName);
				SQLiteDatabase db = dHelper.getWritableDatabase();
				dHelper.ensureTable(db);
				c = db.query(dbName, null, null, null, null, null, null);
				dialogsFromCache = new ArrayList<ac>();
				if (c.moveToFirst()) {
					int textColIndex = c.getColumnIndex("text");
					int isOutColIndex = c.getColumnIndex("isout");
					int midColIndex = c.getColumnIndex("mid");
					int lastNameColIndex = c.getColumnIndex("last_name");
					int firstNameColIndex = c.getColumnIndex("first_name");
					int photoColIndex = c.getColumnIndex("photo");
					int readStateColIndex = c.getColumnIndex("readstate");
					int uidColIndex = c.getColumnIndex("uid");
					int onlineColIndex = c.getColumnIndex("online");
					int dateColIndex = c.getColumnIndex("date");
					int isChatIndex = c.getColumnIndex("ischat");
					int chatMembersIndex = c.getColumnIndex("chat_members_uids");
					int chatMembersPhotosIndex = c.getColumnIndex("chat_members_photos");
					int chatIdIndex = c.getColumnIndex("chat_id");
					int titleIndex = c.getColumnIndex("title");
					int unreadIndex = c.getColumnIndex("unread");
					
					do {
						ac message = new ac();
						message.o = c.getInt(midColIndex);
						message.z = c.getString(firstNameColIndex);
						message.A  = c.getString(lastNameColIndex);
						message.x = c.getString(photoColIndex);
						message.l = c.getInt(dateColIndex); 
						message.q = c.getString(textColIndex);
						message.m = c.getInt(uidColIndex);
						message.N = c.getInt(unreadIndex);
						// Stored flags are 1 or 0, and only 1 becomes true.
						if (c.getInt(isOutColIndex) == 1)
							message.s = true; else message.s = false;
						if (c.getInt(readStateColIndex) == 1)
							message.r = true; else message.r = false;
						if (c.getInt(onlineColIndex) == 1)
							message.t = true; else message.t = false;
						
						if (c.getInt(isChatIndex) == 1){
							message.E = true;
							String members = c.getString(chatMembersIndex);
							String photos = c.getString(chatMembersPhotosIndex);
							// lists were stored via toString(), e.g. "[1, 2, 3]"
							members = members.replace(" ", "").replace("[", "").replace("]", "").trim();
							photos = photos.replace(" ", "").replace("[", "").replace("]", "").trim();
							Utils.logError(members);
							Utils.logError(photos);					
							// For example, "[4, 7, 9]" becomes "4,7,9" after the replacements and
							// then the list 4, 7, 9. Long.parseLong throws on an empty string, and
							// the catch below turns that into a null result.
							List<String> members_array = Arrays.asList(members.split(","));
							ArrayList<Long> _membersAsArrayList = new ArrayList<Long>();
							for (int i = 0; i < members_array.size(); i++){
								_membersAsArrayList.add(Long.parseLong(members_array.get(i)));
							}
							message.w = _membersAsArrayList;
							
							List<String> photos_array = Arrays.asList(photos.split(","));
							ArrayList<String> _membersPhotosAsArrayList = new ArrayList<String>();
							// The photo list is filled by member position, so its length follows
							// the member count.
							for (int i = 0; i < members_array.size(); i++){
								_membersPhotosAsArrayList.add(photos_array.get(i));
							}
							
							message.I = _membersPhotosAsArrayList;
							
							
							
							message.v = c.getLong(chatIdIndex);
							message.p = c.getString(titleIndex);
							
						} else message.E = false;
						dialogsFromCache.add(message);
					} while (c.moveToNext());
				}
				c.close();
				dHelper.close();
				// Runs after the cursor and helper are closed; each restored message gets M set to
				// true and is passed to SmileyHelper.applySmileys.
				for (int i = 0; i < dialogsFromCache.size(); i++){
					ac _msg = dialogsFromCache.get(i);
					_msg.M = true;
					SmileyHelper.applySmileys(context, _msg);
						
				}
			}
			catch (Exception ex){
				// Any failure, including a number parse error in the chat columns, closes what was
				// opened and ends with a null result.
				Utils.logError(ex.getMessage());
				if (c != null) c.close();
				if (dHelper != null) dHelper.close();
				dialogsFromCache = null;
			}
		}
		else dialogsFromCache = new ArrayList<ac>();
		return dialogsFromCache;
	}

	/**
	 * The key uses Lounge.currentVkUserId rather than userId. For example, ids 5 and 12 are stored
	 * as "5,12".
	 */
	public static void saveDisabledNotifications(Context context){
		if (disabledNotifications != null){
			if (disabledNotifications.size() > 0){
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(String.valueOf(Lounge.currentVkUserId) + "_disabled_notifications",
						TextUtils.join(",", disabledNotifications)).commit();				
			}
			else{
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.remove(String.valueOf(Lounge.currentVkUserId) + "_disabled_notifications").commit();	
			}
		}
	}
	
	/**
	 * Always replaces the list with a new one, then fills it from the comma-separated preference
	 * value. If the current account id is still zero, it is loaded first so the key names the
	 * right account.
	 */
	public static void loadDisabledNotifications(Context context){
		disabledNotifications = new ArrayList<Long>();
		if (Lounge.currentVkUserId == 0){
			Lounge.loadCurrentAccount(context);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String _disabledNotifications = sp.getString(String.valueOf(Lounge.currentVkUserId) + "_disabled_notifications", null);
		if (_disabledNotifications != null){
			List<String> _array = Arrays.asList(_disabledNotifications.split(","));
			if (_array != null){
				for (int i = 0; i < _array.size(); i++){
					// An entry that is not a number makes Long.parseLong throw, and that exception
					// is not caught here.
					disabledNotifications.add(Long.parseLong(_array.get(i)));
				}
			}
		}
	}
	
	/**
	 * Stores one JSON object per line, for example {"id":3,"title":"Work"}, built from each
	 * entry's a() and b() values.
	 */
	public static void saveNewsLists(Context context){
		if (newsLists != null){
			if (newsLists.size() > 0){
				ArrayList<String> _array = new ArrayList<String>();
				for (int i = 0; i < newsLists.size(); i++){
					ae _list = newsLists.get(i);
					// JSONObject.quote escapes quotes and newlines in the title, so every entry
					// stays on one line and splitting on "\n" in loadNewsLists gets the entries
					// back.
					_array.add("{\"id\":" + String.valueOf(_list.a()) + ",\"title\":" + JSONObject.quote(String.valueOf(_list.b())) + "}");
				}
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(String.valueOf(Lounge.currentVkUserId) + "_news_lists",
						TextUtils.join("\n", _array)).commit();				
			}
			else{
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.remove(String.valueOf(Lounge.currentVkUserId) + "_news_lists").commit();	
			}
		}
	}
	
	/**
	 * Rebuilds newsLists from the lines stored by saveNewsLists; a line that fails to parse is
	 * logged and skipped, and the others still load.
	 */
	public static void loadNewsLists(Context context){
		newsLists = new ArrayList<ae>();
		if (Lounge.currentVkUserId == 0){
			Lounge.loadCurrentAccount(context);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String _newsLists = sp.getString(String.valueOf(Lounge.currentVkUserId) + "_news_lists", null);
		Utils.logError("LISTSL: " + _newsLists);
		if (_newsLists != null){
			List<String> _array = Arrays.asList(_newsLists.split("\n"));
			if (_array != null){
				for (int i = 0; i < _array.size(); i++){

					try{
						String _item = _array.get(i);
						ae list = ae.a(new JSONObject(_item));
						AccountCache.newsLists.add(list);
					}
					catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Updates the flag set by item.a(boolean) for each set whose a() returns 1, from the files on
	 * disk; other sets are not touched.
	 */
	public static void updateStickerState(Context context){
		if (AccountCache.stickerSets != null){
			for (int i = 0; i < AccountCache.stickerSets.size(); i++){
				ap item = AccountCache.stickerSets.get(i);
				if (item.a() == 1){
					// a set counts as downloaded when its folder holds every sticker
					File dir = new File(context.getExternalFilesDir(null), "stickers/" + String.valueOf(item.b()) + "/");
					if (dir.isDirectory()){
						// For example, a folder holding 24 files for a set whose e() list has 24
						// entries sets the flag to true, and 23 files sets it to false. A missing
						// folder also gives false.
						item.a(dir.listFiles().length == item.e().size() ? true : false);
					}
					else item.a(false);
				}
			}
		}
	}
	
	/**
	 * Builds the drawer in this order: configured items, a reminders section, up to the configured
	 * number of friends and of groups, then a textless divider and settings. Friends, groups and
	 * upcomingEvents must already be loaded.
	 */
	public static void buildSideMenu(Context context){
		buildSideMenuItems(context);
		// Called after buildSideMenuItems has cleared sideMenuItems, so each call builds the menu
		// from scratch instead of adding to it.
		collectBirthdayReminders(context);

		ArrayList<SideMenuItem> otherReminders = new ArrayList<SideMenuItem>();
		if (AppPreferences.remindEvents){
			// Event reminders are built on every call but are not stored in the reminders field,
			// so they appear only in the menu.
			for (int i = 0; i < AccountCache.upcomingEvents.size(); i++){

				SideMenuItem bmi = new SideMenuItem();
				Group _group = AccountCache.upcomingEvents.get(i);
				bmi.type = "upcoming_event";
				bmi.id = _group.a;
				bmi.title = String.format(context.getString(R.string.event_taking_place), _group.b, Utils.formatDateTime(_group.o_3, true));
				otherReminders.add(bmi);
			}
		}
		// The reminders divider is added only when there is at least one birthday or event entry,
		// and birthdays come first.
		if (otherReminders.size() > 0 || AccountCache.reminders.size() > 0){
			SideMenuItem bmi = new SideMenuItem();
			bmi.type = "divider";
			bmi.title = context.getString(R.string.reminders);
			AccountCache.sideMenuItems.add(bmi);
			AccountCache.sideMenuItems.addAll(AccountCache.reminders);
			AccountCache.sideMenuItems.addAll(otherReminders);
		}

		if (AccountCache.friends.size() > 0){
			if (AppPreferences.sideMenuFriendsCount > 0){
				if (AccountCache.friends.size() > 0){
					SideMenuItem bmi = new SideMenuItem();
					bmi.type = "divider_search";
					bmi.title = context.getString(R.string.friends);
					bmi.id = 1;
					AccountCache.sideMenuItems.add(bmi);
					for (int i = 0; i < AccountCache.friends.size(); i++){
						// The loop stops at the configured count; for example, a count of 5 with
						// 40 friends adds the divider and 5 user entries.
						if (i == AppPreferences.sideMenuFriendsCount) break;
						User _user = AccountCache.friends.get(i);
						bmi = new SideMenuItem();
						bmi.type = "user";
						bmi.title = _user.c + " " + _user.d;
						bmi.photo = _user.j;
						// For friend and group entries, userId holds the id copied from the a
						// field, while birthday reminders use it for a time value.
						bmi.userId = _user.a;
						AccountCache.sideMenuItems.add(bmi);
					}
				}
			}
		}

		if (AccountCache.groups.size() > 0){
			if (AppPreferences.sideMenuGroupsCount > 0){
				if (AccountCache.groups.size() > 0){
					SideMenuItem bmi = new SideMenuItem();
					bmi.type = "divider_search";
					bmi.title = context.getString(R.string.groups);
					bmi.id = 2;
					AccountCache.sideMenuItems.add(bmi);
					for (int i = 0; i < AccountCache.groups.size(); i++){
						if (i == AppPreferences.sideMenuGroupsCount) break;
						Group _group = AccountCache.groups.get(i);
						bmi = new SideMenuItem();
						bmi.type = "group_s";
						bmi.title = _group.b;
						bmi.photo = _group.k;
						bmi.userId = _group.a;
						AccountCache.sideMenuItems.add(bmi);
					}
				}
			}
		}
		
		SideMenuItem bmi = new SideMenuItem();
		bmi.type = "divider_textless";
		AccountCache.sideMenuItems.add(bmi);
		bmi = new SideMenuItem();
		bmi.type = "settings";
		AccountCache.sideMenuItems.add(bmi);
		// Clearing drawerOpen means ensureSideMenu will not rebuild again until something sets it
		// back to true.
		Lounge.drawerOpen = false;	
	}
	
	/**
	 * Rebuilds when the menu is empty or Lounge.drawerOpen is true; otherwise the existing items
	 * are kept.
	 */
	public static void ensureSideMenu(Context context){
		if (AccountCache.sideMenuItems.size() == 0 || Lounge.drawerOpen){
			buildSideMenu(context);
		}
	}
	
	/**
	 * Turns the comma-separated "sidemenu_items_qw" preference into menu items, one per name, and
	 * writes the default order to that preference the first time it is missing.
	 */
	private static void buildSideMenuItems(Context context) {
		String _defaults = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("sidemenu_items_qw", null);
		
		if (_defaults == null){
			_defaults = "friends,photos,videos,music,messages,newsFeed,catalog,feedback,groups,bookmarks,documents,search";
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("sidemenu_items_qw",  "friends,photos,videos,music,messages,newsFeed,catalog,feedback,groups,bookmarks,documents,search").commit();
			
		}
		
		List<String> items = Arrays.asList(_defaults.split(","));
		
		AccountCache.sideMenuItems.clear();
		for (int i = 0; i < items.size(); i++){
			SideMenuItem item = new SideMenuItem();
			item.type = items.get(i);
			AccountCache.sideMenuItems.add(item);
		}
		if (AccountCache.lastfmUser != null){
			SideMenuItem lMenuItem = new SideMenuItem();
			lMenuItem.type = "lastfm";
			// The lastfm entry is put at index 0, ahead of every configured item, whenever a
			// LastFm account is loaded.
			AccountCache.sideMenuItems.add(0, lMenuItem);
		}
		
	}
	
	/**
	 * Writes the first dialogs in memory to the "dialogs" plus userId table on a background
	 * thread; it expects a Context as its only parameter.
	 */
	private static class DialogsSaveTask extends AsyncTask{
		
		boolean saved = false;
		
		@Override
		protected Void doInBackground(Object... params) {
			Context context = (Context)params[0];
			try {
				String dbName = "dialogs" + String.valueOf(AccountCache.userId);
				DialogsDbHelper dHelper = new DialogsDbHelper(context, dbName);
				ContentValues cv = new ContentValues();
				SQLiteDatabase db = dHelper.getWritableDatabase();
				dHelper.ensureTable(db);
				// only the 20 most recent dialogs are cached
				int _cacheSize = AccountCache.dialogs.size() <= 20 ? AccountCache.dialogs.size() : 20;
				// The table is cleared before the inserts, so it holds only this snapshot, which
				// loadDialogsFromDb reads back later.
				db.delete(dbName, null,null);
				for (int i = 0; i < AccountCache.dialogs.size(); i++){
					if (i == _cacheSize) break;
					ac a = AccountCache.dialogs.get(i);		
					// toString stores the plain text of whatever q holds; loadDialogsFromDb reads
					// it back with getString.
					cv.put("text", a.q.toString());
					cv.put("date", a.l);
					cv.put("first_name", a.z);
					cv.put("last_name", a.A);
					cv.put("photo", a.x);
					cv.put("isout", a.s ? 1 : 0);
					cv.put("mid", a.o);
					cv.put("readstate", a.r ? 1 : 0);
					cv.put("uid", a.m);
					cv.put("online", a.t ? 1 : 0);
					if (a.E){
						// Lists are written with toString, such as "[4, 7, 9]", the format that
						// loadDialogsFromDb removes brackets and spaces from.
						cv.put("chat_members_uids", a.w.toString());
						cv.put("chat_members_photos", a.I.toString());
						cv.put("chat_id", a.v);
						cv.put("title", a.p);
					}
					cv.put("ischat", a.E ? 1 : 0);
					cv.put("unread", a.N);
					db.insert(dbName, null, cv);
				}
				dHelper.close();
				saved = true;
			} catch (Exception ex) {
				// A failure is only logged: the table may be left cleared or partly filled, and
				// saved stays false.
				Utils.logError("ne mogu zapisat v db " + ex.getMessage());
 			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
}
