/*
 * Static settings shared across the app: identifiers, activity request codes, colors, width limits
 * and spinner colors, plus two helpers. getAppStorageDir creates an "Inhaler" folder on mounted
 * external storage and returns its path, or null when storage is not mounted; isTablet checks the
 * screen size class.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import java.io.File;

public class AppConfig {
	public static String appId = "YOUR_VK_APP_ID";
	public static String appKey = "YOUR_APP_KEY";
	public static String appSecret = "YOUR_APP_SECRET";
	public static boolean isDebug = false;
	public static String groupId = "YOUR_GROUP_ID";
	public static int thumbSize = 200;
	public static String appName = "lounge";
	
	public static int requestCodeLogin = 1111;
	public static int requestCodeCity = 2222;
	public static int requestCodeAvatar = 3333;
	public static int requestCodeGroup = 4444;
	public static int requestCodeInvite = 5555;	            
	public static int colorDefault = 0xFF2D2D32; // Default color
	public static int colorSecondary = 0xFF242428; // Secondary color
	public static int colorLight = 0xEEEEEE;
	public static int maxWidthLarge = 586; 
	public static int maxWidthSmall = 293;
	public static int maxWidthMedium = 320;
	public static int maxWidthXSmall = 240;
	/**
	 * The returned path ends with a slash, so a file name can be appended directly; mkdirs leaves
	 * an existing folder as it is.
	 */
	public static String getAppStorageDir() {
		String mydir = null;
	     if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	 File externaldir = new File(Environment.getExternalStorageDirectory() + "/Inhaler/");
	    	 externaldir.mkdirs();
	         mydir = Environment.getExternalStorageDirectory() + "/Inhaler/";
	     } 
	     return mydir;
	}

	/**
	 * Keeps only the size bits of screenLayout; both LARGE and the higher XLARGE count as a
	 * tablet.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * These are color resource ids, not color values, so they must be resolved through resources
	 * before use.
	 */
	public static int spinnerColors[] = new int[]
	{ 
		android.R.color.holo_blue_dark, 			
		android.R.color.holo_red_dark, 		
		android.R.color.holo_green_dark,
		android.R.color.holo_orange_dark
	};
}
