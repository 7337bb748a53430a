/*
 * Copies user settings from the default SharedPreferences into public static fields that the rest
 * of the app reads directly, with no getters. loadPreferences must run, with Lounge.appContext
 * already set, before those fields hold stored values; until then they keep Java defaults or the
 * initializers shown here. Most fields map one-to-one to a key with a fallback default. A few are
 * derived: listAnimation depends on animations, lowQualityPhotosSize on the network flag, and
 * autoUpdate on unlockerInstalled. Several numeric settings are stored as strings and parsed.
 */
package com.quavoto.inhalerlite;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

public class AppPreferences {
	
	
	public static boolean autoRefreshOnStartup;
	public static boolean useSound;
	public static boolean useVibration;
	public static boolean useLed;
	public static boolean pushEnabled;
	public static String ringtonePath;
	public static boolean animations;
	public static boolean listAnimation;
	public static boolean informAboutTyping;
	
	public static boolean chatNotif;
	public static boolean groupNotif;
	public static boolean messagesNotif;
	public static boolean remindersNotif;
	public static boolean commentsNotif;
	public static boolean repostsNotif;
	public static boolean mentionsNotif;
	public static boolean friendsReqNotif;
	public static boolean repliesNotif;
	public static boolean likesNotif;
	public static boolean postsOnMyPageNotif;
	public static boolean wallPostPublished;
	public static boolean groupInviteNotif;
	public static boolean suggestedPostPublished;
	public static boolean friendAcceptedNotif;
	public static boolean groupAcceptedNotif;
	public static boolean autoUpdate;
	public static boolean showVideosBlockNews;
	public static boolean dialogsMagic;
	public static boolean appearanceFlag=true;
	public static boolean optionEnabled=true;
	public static boolean debugFlag=false;
	public static boolean gridUsersList;
	public static int ledColor;
	public static boolean showStatuses;
	public static boolean onlineOnStartup;
	public static int imageCacheSize;
	/**
	 * Overwritten by loadPreferences from the "friends_list" key, which also defaults to true.
	 */
	public static boolean friendsList=true;
	public static boolean remindBirthdays;
	public static boolean remindEvents;
	/**
	 * Overwritten on load; the string fallback "36" keeps the same default.
	 */
	public static int remindEventsHours=36;
	
	public static boolean compressImages;
	public static int compressionQuality;
	public static int compressionMaxWidth;
	public static boolean compressionResize;
	public static boolean compressionSkipOnWifi;
	public static boolean sortDialogs;
	public static boolean sortEventsByDate;
	
	public static int lowQualityPhotosSize;
	public static int sideMenuFriendsCount;
	public static int sideMenuGroupsCount;
	
	public static boolean autoSyncAudios;
	public static boolean popupNotifications;
	public static boolean displayAlbumArts;
	public static boolean showTextInNotifications;
	
	public static boolean invertPlayerColor;
	
	public static void loadPreferences(){
		Utils.logInfo("loading preferences");
		// Lounge.appContext must be non-null here, so this cannot run before the application
		// context is stored.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Lounge.appContext);
		
		autoRefreshOnStartup = preferences.getBoolean("refresh_on_startup_pref", true);
		useSound = preferences.getBoolean("use_sound", true);
		useVibration = preferences.getBoolean("use_vibration", true);
		useLed= preferences.getBoolean("use_led", true);
		pushEnabled= preferences.getBoolean("push", true);
		// When no sound has been chosen, the fallback is the system default notification sound
		// URI, kept as its string form.
		ringtonePath= preferences.getString("ringtone_path", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
		showStatuses= preferences.getBoolean("appearance_show_statuses", true);
		onlineOnStartup= preferences.getBoolean("online_on_startup", true);
		// Stored as a string, as list-style preferences are, so it is parsed here. A non-numeric
		// stored value makes parseInt throw NumberFormatException, which is not caught and stops
		// every later assignment in this method.
		imageCacheSize=Integer.parseInt(preferences.getString("image_cache_size_d", "100"));
		gridUsersList=preferences.getBoolean("grid_users_list", true);
		// Stored as a long and narrowed to int. A 32-bit ARGB color survives the cast because only
		// the low 32 bits are kept; Lounge.accentColor is the fallback.
		ledColor=(int) preferences.getLong("led_color_m", Lounge.accentColor);
		friendsList=preferences.getBoolean("friends_list", true);
		remindBirthdays=preferences.getBoolean("remind_about_birthdays", true);
		remindEvents=preferences.getBoolean("remind_about_events", true);
		remindEventsHours=Integer.parseInt(preferences.getString("remind_about_events_time", "36"));
		autoSyncAudios=preferences.getBoolean("auto_sync_audios", true);
		// The default depends on the device: true on Lollipop (API 21) and later, false on earlier
		// releases, unless the user has saved a choice.
		popupNotifications=preferences.getBoolean("use_popup_notifications", Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP);
		displayAlbumArts=preferences.getBoolean("display_album_arts", true);
		showTextInNotifications=preferences.getBoolean("show_text_in_notifications", true);
		invertPlayerColor=preferences.getBoolean("invert_player_color", false);
		
		// These three counts are also string-stored and parsed, so they carry the same
		// NumberFormatException risk described for the cache size.
		sideMenuFriendsCount=Integer.parseInt(preferences.getString("side_menu_friends_count", "5"));
		sideMenuGroupsCount=Integer.parseInt(preferences.getString("side_menu_groups_count", "5"));
		lowQualityPhotosSize= Integer.parseInt(preferences.getString("low_quality_photos_size", "100"));
		// On an edge network the stored size is ignored unless apply_to_2g is set. For example, a
		// stored "50" with edgeNetwork true and apply_to_2g false ends up as 100.
		if (Lounge.edgeNetwork && !preferences.getBoolean("apply_to_2g", false)) lowQualityPhotosSize=100;
		
		sortDialogs=preferences.getBoolean("sort_dialogs", true);
		sortEventsByDate=preferences.getBoolean("sort_events_by_date", true);
		
		compressImages= preferences.getBoolean("compress_images", false);
		// Unlike the string-backed numbers above, the compression quality and width are read with
		// getInt, so they must have been saved as ints; a string under these keys would make
		// getInt throw ClassCastException.
		compressionQuality=preferences.getInt("compression_options_quality", 75);
		compressionMaxWidth=preferences.getInt("compression_options_maxw", 1280);
		compressionResize=preferences.getBoolean("compression_options_resize", false );
		compressionSkipOnWifi=preferences.getBoolean("compression_options_dont_comp_on_wifi", false);
		informAboutTyping=preferences.getBoolean("inform_about_typing", true);
		animations=preferences.getBoolean("animations", true);
		// listAnimation can only be true when animations is on; with animations off, the stored
		// list_animation value is never read.
		if (animations) listAnimation=preferences.getBoolean("list_animation", true);
		else listAnimation=false;
		// Only when unlockerInstalled is set does the stored auto_update choice count; otherwise
		// autoUpdate is forced to true.
		autoUpdate =Lounge.unlockerInstalled?preferences.getBoolean("auto_update", true):true;
		
		
		friendsReqNotif=preferences.getBoolean("vk_friends_req_notif", true);
		messagesNotif=preferences.getBoolean("vk_messages_notif", true);
		remindersNotif=preferences.getBoolean("vk_reminders_notif", true);
		repliesNotif=preferences.getBoolean("vk_replies_notif", true);
		mentionsNotif=preferences.getBoolean("vk_mentions_notif", true);
		// groupNotif is the one notification toggle in this block that defaults to false.
		groupNotif=preferences.getBoolean("vk_group_notif", false);
		chatNotif=preferences.getBoolean("vk_chat_notif", true);
		
		postsOnMyPageNotif=preferences.getBoolean("posts_on_my_page_notif", true);
		commentsNotif=preferences.getBoolean("comments_notif", true);
		likesNotif=preferences.getBoolean("likes_notif", true);
		repostsNotif=preferences.getBoolean("reposts_notif", true);
		groupInviteNotif=preferences.getBoolean("group_inv_notif", true);
		friendAcceptedNotif=preferences.getBoolean("friend_accepted_notif", true);
		
		wallPostPublished=preferences.getBoolean("wall_post_published", true);
		suggestedPostPublished=preferences.getBoolean("suggested_post_published", true);
		groupAcceptedNotif=preferences.getBoolean("group_accepted_notif", true);
		showVideosBlockNews=preferences.getBoolean("show_videos_block_news", true);
		// Off unless the user enabled it.
		dialogsMagic=preferences.getBoolean("dialogs_magic", false);
	}
}
