/*
 * Turns a link identifier string into navigation: openLink matches it by prefix (wall, board,
 * album, video, id, public, club, topic, or otherwise a lookup by the raw text), parses the
 * numeric ids after the prefix and starts the matching screen with fixed extras, then finishes the
 * hosting activity. Album and video links need data first, so openAlbum and openVideo fetch it on
 * a new thread and pass a Bundle back through a Handler, which opens the screen and finishes the
 * activity. Each Handler is bound to the thread calling openLink, so that thread needs a Looper,
 * as the main thread has.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.perm.kate.api.Album;
import com.perm.kate.api.Video;

import java.util.ArrayList;

public class LinkRouter {
		
	private Activity activity;
	/**
	 * Built once in the constructor from the cached token and app id, so this instance keeps
	 * whatever token was current at that moment.
	 */
	private com.perm.kate.api.a_2 vkApi;
	
	public LinkRouter(Activity context){
		activity=context;
		vkApi=new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
	}
	
	public void openLink(String src) {
		try {
			if (src == null || activity == null || vkApi == null) {
				return;
			}
			// feed
			if (src.startsWith("wall")) {
				// The text after wall is owner_post; for wall-123_45, pos is 4, owner_id is -123
				// and post_id is 45. Because pos must be above 0, wall_45 opens nothing but still
				// reaches finish below.
				String s = src.substring(4);
				int pos = s.indexOf("_");
				if (pos > 0) {
					long owner_id = Long.parseLong(s.substring(0, pos));
					long post_id = Long.parseLong(s.substring(pos + 1, s.length()));
					Intent intent;
					if(Utils.isTablet()){
						intent=new Intent(activity, FloatingActivity.class);
					}else{
						intent=new Intent(activity, MainFragmentActivity.class);
					}

					intent.putExtra("fragment", 4);
					intent.putExtra("owner_id", owner_id);
					intent.putExtra("post_id", post_id);
					intent.putExtra("get_post", true);
					activity.startActivity(intent);
				}
			// discussion
			} else if (src.startsWith("board")) {
				// Everything after board must parse as a long; otherwise the NumberFormatException
				// goes to the catch below and the activity stays open.
				long gid = Long.parseLong(src.substring(5));
				Intent intent;
				if(!Utils.isTablet()){
					intent=new Intent(activity, MainFragmentActivity.class);
				}else{
					intent=new Intent(activity, FloatingActivity.class);
				}
				intent.putExtra("fragment", 17);
				intent.putExtra("gid", gid);
				activity.startActivity(intent);
			// album
			} else if (src.startsWith("album")) {
				String s = src.substring(5);
				int pos = s.indexOf("_");
				if (pos > 0) {
					long owner_id = Long.parseLong(s.substring(0, pos));
					long album_id = Long.parseLong(s.substring(pos + 1, s.length()));
					openAlbum(owner_id, album_id);
				}
			// video
			} else if (src.startsWith("video")) {
				openVideo(src.substring(5));
			// user, group or topic
			} else {
				if (src.startsWith("id")) {
					long uid = Long.parseLong(src.substring(2));
					Utils.startProfile(uid);
				} else if (src.startsWith("public")) {
					long gid = Long.parseLong(src.substring(6));
					Utils.startGroup(gid);
				} else if(src.startsWith("club")){
					long gid = Long.parseLong(src.substring(4));
					Utils.startGroup(gid);
				}else if(src.startsWith("topic")){
					// topic12_34 yields gid 12 and tid 34, and openTopic receives the group id
					// negated, as -12.
					String s=src.substring(5);
					int pos = s.indexOf("_");
					if (pos > 0) {
						long gid = Long.parseLong(s.substring(0, pos));
						long tid = Long.parseLong(s.substring(pos + 1, s.length()));
						Utils.openTopic(tid, -gid);
					}
				}else{
					Utils.loadUserAndGroup(src);
				}
			}
			// Reached by every path that throws nothing, including links whose underscore check
			// failed and the album and video branches, whose screens open later from their
			// handlers; a parse failure skips it.
			activity.finish();
		} catch (Exception e) {
			Utils.logError("Error parsing link: "+e.getMessage());
		}

	}
	

	private void openAlbum(final long owner_id,final long album_id){
		// Runs on the thread that called openAlbum, so the new activity is started there rather
		// than on the worker thread; its exceptions are dropped silently.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg != null) {
						Bundle resultBundle = msg.getData();
						if(resultBundle!=null) {
							Intent intent=new Intent(activity, MainFragmentActivity.class);
							intent.putExtra("fragment", 19);
							intent.putExtras(resultBundle);
							activity.startActivity(intent);
							activity.finish();
						}
					}
				} catch (Exception ex) {
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only the first album returned is used; a null or empty list sends no
					// message, so no screen opens.
					ArrayList<Album> albums = vkApi.a(owner_id, album_id, false);
					if (albums != null && albums.size() > 0) {
						Album album = albums.get(0);
			            Bundle bundle=new Bundle();
			            bundle.putLong("uid", album.c);
			            bundle.putLong("aid", album.a);
						bundle.putString("title", album.d);
						bundle.putInt("privacy", album.i);
						bundle.putInt("comment_privacy", album.j);
						bundle.putLong("photos_count", album.h);
						bundle.putBoolean("can_upload", album.m);
						// These three flags are always false for albums opened from a link.
						bundle.putBoolean("pick_photos", false);
						bundle.putBoolean("is_admin", false);
						bundle.putBoolean("all_photos", false);
						bundle.putString("cover", album.k);
						Message msg = new Message();
						msg.setData(bundle);
						handler.sendMessage(msg);						
					}
				}catch (Exception ex){
					Utils.logError("Error "+ex.getMessage());
				}
	
			}
		}).start();
	}

	private void openVideo(final String vid){
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if(msg!=null){
						Bundle resultBundle = msg.getData();
						if(resultBundle!=null) {
							Intent intent;
							if(!Utils.isTablet()){
								intent=new Intent(activity, MainFragmentActivity.class);
							}else{
								intent=new Intent(activity, FloatingActivity.class);
							}
							intent.putExtra("fragment", 14);
							intent.putExtras(resultBundle);
							activity.startActivity(intent);
							activity.finish();
						}
					}
				}catch (Exception e){}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
	                // Only the first video returned is used, and the whole Video object goes into
	                // the bundle as a Parcelable; a null or empty list sends nothing.
	                ArrayList<Video> videos = vkApi.a(vid, null, null, "320", 1L, 0L, null);

	                if (videos!=null && videos.size() > 0) {

	                    Video video = videos.get(0);
	                    Bundle bundle=new Bundle();
	                    bundle.putLong("uid", video.b);
	                    bundle.putBoolean("is_admin", false);
	                    bundle.putParcelable("video", video);
	                    Message msg=new Message();
	                    msg.setData(bundle);
	                    handler.sendMessage(msg);
	                }
				}catch (Exception e){
					Utils.logError("Error "+e.getMessage());
				}
			}
		}).start();
	}

}
