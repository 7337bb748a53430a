/*
 * Fills a drawer container with four tappable rows (new post, photo upload, music playback and
 * online friends) and opens the dialog or activity behind each one. addMenuItems builds the rows.
 * Each row's click handler starts its action and then calls closeDrawerDelayed, which shuts the
 * drawer a second later. The online-friends dialog is filled by a worker thread that passes
 * matching users to a UI-thread Handler one message at a time. A single AudioLoader is created
 * lazily in musicPlayer and reused for later music choices.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.RightDrawerView;
import com.perm.kate.api.User;

import java.util.ArrayList;

public class DrawerMenu {
	Context context;
	ViewGroup container;
	/**
	 * Stays null until the first choice is made in the music dialog; that choice creates it, and
	 * every later choice reuses the same instance.
	 */
	private AudioLoader musicPlayer;
	private DrawerLayout drawerLayout;

	ImageLoader imageLoader = ImageLoader.getInstance();

	public DrawerMenu(Context context, ViewGroup container, DrawerLayout drawerLayout){
		this.context = context;
		this.drawerLayout = drawerLayout;
		this.container = container;
	}

	/**
	 * Posts closeDrawers to the calling thread's looper to run 1000 ms later, so the drawer is
	 * still open while the dialog or activity appears. With no DrawerLayout this does nothing, and
	 * an exception during the close is logged instead of thrown.
	 */
	private void closeDrawerDelayed(){
		if(drawerLayout != null){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					try{
						drawerLayout.closeDrawers();
					}catch(Exception e){
						Utils.logError("Error: "+e.getMessage());
					}
				}
			}, 1000);
		}
	}

	/**
	 * Shows the dialog at once with an empty list and then grows it. The worker walks
	 * AccountCache.friends and sends each user whose g is true, and the Handler appends each one
	 * and refreshes the adapter. For example, with three cached friends of which two have g set,
	 * two messages arrive and the dialog ends with two rows.
	 */
	private void showOnlineFriends(){
		AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context);
		final ArrayList< User > list = new ArrayList<User>();
		final VkContactsAdapter adapter = new VkContactsAdapter(context, list, false, false, false, null, true, false);
		menuBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the adapter's list as it is at the moment of the tap, so it
				// matches the rows shown then.
				User user = (User)adapter.getItem(which);
				Utils.logInfo(user.a);
			}
		});
		menuBuilder.setTitle(context.getString(R.string.online_friends));
		menuBuilder.setCancelable(true);
		menuBuilder.show();
		// Created on the calling thread, so handleMessage adds to list on that thread and not on
		// the worker.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				User u = (User) data.getParcelable("user");
				list.add(u);
				adapter.notifyDataSetChanged();
			}
		};
		// Hand each online friend over to the UI thread
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (int u = 0; u < AccountCache.friends.size(); u++) {
					User user = AccountCache.friends.get(u);
					if (user.g) {
						Bundle data = new Bundle();
						Message msg = new Message();
						data.putParcelable("user", user);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Rebuilds from scratch: removeAllViews runs first, so repeated calls leave four rows and not
	 * duplicates. With a null container nothing is built.
	 */
	public void addMenuItems(){
		if(container != null){
			container.removeAllViews();
			RightDrawerView menuItemView = new RightDrawerView(context);
			menuItemView.setText(context.getString(R.string.newpost));
			menuItemView.setImageResource(R.drawable.pencil_roundbutton_white);
			menuItemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent post = null;
					// Tablets open the post screen in FloatingActivity and other devices in
					// MainFragmentActivity; both receive the same extras.
					if(Utils.isTablet())
						post = new Intent(context.getApplicationContext(), FloatingActivity.class);
					else
						post = new Intent(context.getApplicationContext(), MainFragmentActivity.class);
					post.putExtra("fragment", 3);
					post.putExtra("owner_id", AccountCache.userId);
					context.startActivity(post);
					closeDrawerDelayed();
				}
			});
			container.addView(menuItemView);

			RightDrawerView addPhotoView = new RightDrawerView(context);
			addPhotoView.setText(context.getString(R.string.upload_photo));
			addPhotoView.setImageResource(R.drawable.device_access_camera);
			addPhotoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					// The order of this array fixes the which values 0 to 3 handled in the switch
					// below.
					dialog.setItems(
							new String[]{
									context.getResources().getString(R.string.add_to_album_n),
									context.getResources().getString(R.string.publish_on_my_wall),
									context.getResources().getString(R.string.update_my_photo),
									context.getResources().getString(R.string.send_to_friend)},
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									switch (which) {
									case 0:
										Intent photo = new Intent(context.getApplicationContext(), MainFragmentActivity.class);
										photo.putExtra("fragment", 18);
										photo.putExtra("uid", AccountCache.userId);
										photo.putExtra("upload_photos", true);
										context.startActivity(photo);
										break;
									case 1:
										Intent post = null;
										if(Utils.isTablet())
											post = new Intent(context.getApplicationContext(), FloatingActivity.class);
										else
											post = new Intent(context.getApplicationContext(), MainFragmentActivity.class);
										post.putExtra("fragment", 3);
										post.putExtra("owner_id", AccountCache.userId);
										// Same route and extras as the new-post row, plus
										// upload_photo set to true.
										post.putExtra("upload_photo", true);
										context.startActivity(post);
										break;
									case 2:
										Intent i = new Intent(context, MainFragmentActivity.class);
										i.putExtra("fragment", 29);
										i.putExtra("temp_images_count", 0);
										i.putExtra("only_gallery", true);
										i.putExtra("standalone", true);
										i.putExtra("attach_limit", 1);
										context.startActivity(i);
										break;
									case 3:
										Intent share = new Intent(context.getApplicationContext(), VkConversationManagerActivity.class);
										share.putExtra("pickUser", true);
										share.putExtra("send_photo", true);
										context.startActivity(share);
										break;
									}
								}
							});
					dialog.setTitle(context.getString(R.string.upload_photo));
					dialog.show();
					closeDrawerDelayed();
				}
			});
			container.addView(addPhotoView);

			RightDrawerView playMusicView = new RightDrawerView(context);
			playMusicView.setText(context.getString(R.string.play_music));
			playMusicView.setImageResource(R.drawable.ic_action_music);
			playMusicView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String[] items = {
							context.getResources().getString(R.string.my_vk_music),
							context.getResources().getString(R.string.music_from_cache),
							context.getResources().getString(R.string.random)};
					// The checkbox sits in the custom title and is read only when an item is
					// tapped, so toggling it before choosing takes effect.
					final CheckBox shuffle = new CheckBox(context);
					shuffle.setText(context.getString(R.string.shuffle));
					int pix = Utils.dpToPx(16);
					LinearLayout ll = new LinearLayout(context);
					ll.setPadding(pix,pix,pix,pix);
					ll.addView(shuffle);
					builder.setCustomTitle(ll);
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(musicPlayer == null)
								musicPlayer = new AudioLoader(context);
							// Choices 0 and 1 pass the shuffle state; choice 2 calls playAll,
							// which takes no shuffle flag.
							switch(which){
							case 0:
								musicPlayer.play(shuffle.isChecked());
								break;
							case 1:
								musicPlayer.playFromDatabase(shuffle.isChecked());
								break;
							case 2:
								musicPlayer.playAll();
								break;
							}
						}
					});
					builder.show();
					closeDrawerDelayed();
				}
			});
			container.addView(playMusicView);

			RightDrawerView viewOnlineFreinds = new RightDrawerView(context);
			viewOnlineFreinds.setText(context.getString(R.string.online_friends));
			viewOnlineFreinds.setImageResource(R.drawable.ic_action_people_two);
			viewOnlineFreinds.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is shown first and the delayed close is scheduled after it.
					showOnlineFriends();
					closeDrawerDelayed();
				}
			});
			container.addView(viewOnlineFreinds);
		}
	}
}
