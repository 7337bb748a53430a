/*
 * Builds and posts Android notifications for messages, comments, friend requests, activity events
 * and a downloaded update. addUnreadMessage queues message objects in the static pendingMessages
 * list after checking preferences, the per-peer disabled list and duplicates. It then calls
 * updateMessageNotification, which rebuilds one shared notification from the whole list;
 * removeMessages drops the entries for one peer. That notification is posted only after
 * ImageLoader delivers a picture, which is scaled to the large-icon size. The comment,
 * friend-request and activity methods each build one notification, using BigTextStyle on API 16
 * and later and NotificationCompat below that, and add sound, LED and vibration as AppPreferences
 * allows.
 */
package com.quavoto.inhalerlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ac;

import java.util.ArrayList;

public class NotificationHelper {

	/**
	 * Queue shared by addUnreadMessage, removeMessages and updateMessageNotification; the message
	 * notification always shows its current contents, in insertion order.
	 */
	static ArrayList<ac> pendingMessages = new ArrayList<ac>();
	static ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Pictures are cached in memory and on disc, so re-posting the notification for the same
	 * sender does not refetch the image. RGB_565 uses 2 bytes per pixel instead of 4.
	 */
	static DisplayImageOptions imageOptions=new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();

	/**
	 * Delete intent for the message notification: dismissing it sends the "notification_cancelled"
	 * broadcast to NotificationBroadcastReceiver. FLAG_CANCEL_CURRENT replaces any earlier
	 * PendingIntent with the same request code 0 and action.
	 */
	protected static PendingIntent createCancelIntent(Context context) {
		Intent receiverIntent = new Intent(context, NotificationBroadcastReceiver.class);
		receiverIntent.setAction("notification_cancelled");
		return PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Posts an auto-cancelling notification that opens MainFragmentActivity with the app_update
	 * flag and the given version. It uses a fixed id, so a second call replaces the first
	 * notification instead of adding another.
	 */
	public static void showUpdateNotification(Context context,int version) {

		Intent intent = new Intent(context, MainFragmentActivity.class);
		intent.putExtra("app_update", true);
		intent.putExtra("ver", version);
		// FLAG_CANCEL_CURRENT drops an earlier PendingIntent for the same activity and request
		// code 0, so the new "ver" extra is the one delivered.
		PendingIntent pendingNotify = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String contentTitle = context.getResources().getString(R.string.new_ver_downloaded);
		String contentText = context.getResources().getString(R.string.touch_to_install);

		Notification notify = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_stat_action_history)
			.setTicker(contentTitle)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(contentTitle)
			.setContentIntent(pendingNotify)
			.setContentText(contentText)
			.setPriority(Notification.PRIORITY_DEFAULT)
			.build();

		notif.notify(96541, notify);
	}

	/**
	 * Rebuilds the single message notification under id AppConfig.requestCodeLogin from
	 * pendingMessages. An empty list cancels that id. One entry yields that message's own texts
	 * and a dialog intent. Several entries yield a count summary and a multi-line expanded text.
	 * The alert flag decides whether sound, LED and vibration are added.
	 */
	public static void updateMessageNotification(final Context context, final boolean alert) {
		final NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (pendingMessages.size() == 0) {
			notifier.cancel(AppConfig.requestCodeLogin);
		} else {
				String ticker,contentTitle,contentText,bigText,pic="";
				Intent intent = null;
				if (pendingMessages.size() == 1) {
					ac msg = pendingMessages.get(0);
					// When E is set, the picture comes from y, with null turned into an empty
					// string; otherwise it comes from x.
					if (msg.E) {
						pic = msg.y == null ? "" : msg.y;
					} else {
						pic = msg.x;
					}
					ticker = msg.z + " " + msg.A + ": " + msg.q.toString();
					if (!AppPreferences.showTextInNotifications) {
						ticker = context.getString(R.string.new_message_arrived);
					} else if (ticker.length() >= 100) {
						ticker = ticker.substring(0, 100) + "...";
					}
					contentTitle = msg.E ? msg.p : msg.z + " " + msg.A;

					if (AppPreferences.showTextInNotifications) {
						// An empty q body is shown as the attachment string instead of blank text.
						contentText = msg.q.length() > 0 ? a_2.b(msg.q.toString()) : context.getString(R.string.attachment);
					} else {
						contentText = context.getString(R.string.new_message_arrived);
					}
					bigText=contentText;

					// The extras for VkDialogActivity are copied from the single message, so
					// tapping opens that conversation.
					intent = new Intent(context, VkDialogActivity.class);
					intent.putExtra("user_id", msg.m);
					intent.putExtra("chat_id", msg.v);
					intent.putExtra("first_name", msg.z);
					intent.putExtra("last_name", msg.A);
					intent.putExtra("title", msg.p);
					intent.putExtra("user_photo", msg.x);
				} else {
					ac first = pendingMessages.get(0);
					long userId = first.m;
					long chatId = first.v;
					boolean isChat = first.E;

					if (isChat) {
						pic = first.y == null ? "" : first.y;
					} else {
						pic = first.x;
					}

					// These start empty because the loop below builds bigText by appending and
					// overwrites ticker on each pass.
					ticker = "";
					contentText = "";
					bigText = "";
					contentTitle = isChat ? first.p : first.z + " " + first.A;
					// Stays true only while every pending message belongs to the first message's conversation
					boolean singleConversation = true;

					for (int index = 0; index < pendingMessages.size(); index++) {
						ac m = pendingMessages.get(index);

						// An entry counts as the same conversation when both it and the first have
						// E set with equal v, or both lack E with equal m. Example: first has E
						// false and m 5; an entry with E true whose v equals the first's v passes
						// the first test but differs in E, so singleConversation becomes false.
						if (m.E && chatId == m.v || !m.E && userId == m.m) {
							if (isChat != m.E) {
								singleConversation = false;
							}
						} else {
							singleConversation = false;
						}

						String sender = m.E ? m.p : m.z + " " + m.A;
						CharSequence msg =  a_2.b(m.q.toString());

						// Each entry adds one line, "sender: text", with no newline before the
						// first. Text of 70 or more characters is cut to 70 plus "...". An empty
						// body becomes the attachment string, and with text display off every line
						// reads new_message_arrived.
						bigText += ((index == 0 ? "" : "\n") + sender + ": " + (AppPreferences.showTextInNotifications ? (m.q.length() > 0 ? (msg.length() >= 70 ? msg.toString().substring(0, 70) + "..." : msg) : context.getString(R.string.attachment)) : context.getString(R.string.new_message_arrived)));

						// Overwritten on each pass, so after the loop the ticker describes the
						// last pending message.
						ticker = sender + ": " + m.q.toString();
						ticker = AppPreferences.showTextInNotifications ? (ticker.length() >= 100 ? ticker.substring(0, 100) + "..." : ticker) : context.getString(R.string.new_message_arrived);
					}
					// With three queued entries this reads the unreadMessages string followed by
					// ": 3".
					contentText = context.getString(R.string.unreadMessages)+ ": " + String.valueOf(pendingMessages.size());

					// Only one conversation lets the tap go straight to that dialog. Mixed
					// conversations switch the title to the generic messages string and open
					// MainFragmentActivity fragment 6 with clear_notifications set, without a
					// sender picture.
					if (singleConversation) {
						intent = new Intent(context, VkDialogActivity.class);
						intent.putExtra("user_id", first.m);
						intent.putExtra("chat_id", first.v);
						intent.putExtra("first_name", first.z);
						intent.putExtra("last_name", first.A);
						intent.putExtra("title", first.p);
						intent.putExtra("user_photo", first.x);
					} else {
						contentTitle = context.getString(R.string.messages);
						intent = new Intent(context, MainFragmentActivity.class);
						intent.putExtra("fragment", 6);
						intent.putExtra("clear_notifications", true);
						pic="";
					}
				}

			// Preferences are reloaded here, so the messagesNotif check sees current values even
			// though the queue was already built.
			AppPreferences.loadPreferences();
			if (AppPreferences.messagesNotif) {
				Resources res = context.getResources();
				final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				// All texts are copied into final locals because the anonymous listener below can
				// only capture final variables.
				final PendingIntent pendingNotify = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				final String tickerText = ticker;
				final String titleText = contentTitle;
				final String summaryText = contentText;
				final String expandedText = bigText;

				// The notification is built inside onLoadingComplete. It is therefore posted
				// asynchronously, only after the load completes; the other callbacks post nothing.
				imageLoader.loadImage(pic, imageOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Bitmap resizedBitmap=null;
						try {
							// The scale ignores the aspect ratio and fills the exact large-icon
							// width and height; false disables filtering.
							resizedBitmap = Bitmap.createScaledBitmap(loadedImage, width, height, false);
						} catch (Exception e) {
							// without a usable picture the notification is shown without a large icon
						}
						Notification notify;

						// API 16 and later use the platform BigTextStyle, so expandedText shows
						// when the notification is expanded, with the app name as summary. Older
						// versions use NotificationCompat, which sets the theme colour instead and
						// has no expanded text.
						if (Build.VERSION.SDK_INT>=16) {
							notify = new Notification.BigTextStyle(new Notification.Builder(context)
								.setSmallIcon(R.drawable.ic_message)
								.setLargeIcon(resizedBitmap)
								.setTicker(a_2.b(tickerText))
								.setWhen(System.currentTimeMillis())
								.setAutoCancel(true)
								.setContentTitle(a_2.b(titleText))
								.setContentIntent(pendingNotify)
								.setNumber(AccountCache.messagesCount)
								.setContentText(summaryText)
								.setDeleteIntent(createCancelIntent(context))
								.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT))
								.bigText(expandedText)
								.setSummaryText(context.getString(R.string.app_name))
								.build();
						} else {
							notify = new NotificationCompat.Builder(context)
								.setSmallIcon(R.drawable.ic_message)
								.setLargeIcon(resizedBitmap)
								.setTicker(a_2.b(tickerText))
								.setWhen(System.currentTimeMillis())
								.setAutoCancel(true)
								.setContentTitle(a_2.b(titleText))
								.setContentIntent(pendingNotify)
								.setNumber(AccountCache.messagesCount)
								.setColor(Lounge.themeManager.baseColor)
								.setContentText(summaryText)
								.setDeleteIntent(createCancelIntent(context))
								.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
								.build();
						}

						// Sound, LED and vibration are added only when alert is true. A call with
						// alert false re-posts the same id silently.
						if (AppPreferences.useSound&&alert) {
							notify.sound = Uri.parse(AppPreferences.ringtonePath);
						}
						if (AppPreferences.useLed&&alert) {
							notify.ledARGB = AppPreferences.ledColor;
							// The LED blinks 1000 ms on and 3000 ms off in ledColor.
							notify.ledOffMS = 3000;
							notify.ledOnMS = 1000;
							notify.flags |= Notification.FLAG_SHOW_LIGHTS;
						}
						if (AppPreferences.useVibration&&alert) {
							notify.defaults |= Notification.DEFAULT_VIBRATE;
						}
						// Reusing requestCodeLogin replaces the previous message notification, and
						// the empty-list branch cancels this same id.
						notifier.notify(AppConfig.requestCodeLogin, notify);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			}
		}
	}

	/**
	 * Removes every queued entry matching msg by the same rule as updateMessageNotification: equal
	 * v when both have E set, equal m when neither does. It does not re-post the notification.
	 */
	public static void removeMessages(ac msg) {
		for (int index = 0; index < pendingMessages.size(); index++) {
			ac m = pendingMessages.get(index);
			if (m.E && msg.E&&m.v == msg.v||!m.E&& !msg.E&&m.m == msg.m) {
				pendingMessages.remove(m);
				// the next element moved into this slot
				index--;
			}
		}
	}

	/**
	 * Queues msg and raises an alerting update only when its kind of notification is enabled, its
	 * peer is not in the disabled list, and no queued entry has the same o and m.
	 */
	public static void addUnreadMessage(ac msg, Context context) {
		boolean newMessage = false;
		if (msg.E) {
			// The disabled-notification list is loaded lazily on first use, before
			// isNotificationDisabled is consulted.
			if (AccountCache.disabledNotifications==null) AccountCache.loadDisabledNotifications(Lounge.appContext);
			// chats are looked up by their peer id, which is the chat id offset by 2000000000
			if (AppPreferences.chatNotif&&!AccountCache.isNotificationDisabled(Long.valueOf(msg.v + 2000000000L))) {
				newMessage = true;
			}
		} else {
			if (AccountCache.disabledNotifications==null) AccountCache.loadDisabledNotifications(Lounge.appContext);
			if (AppPreferences.messagesNotif&&!AccountCache.isNotificationDisabled(Long.valueOf(msg.m))) {
				newMessage = true;
			}
		}

		for (int index = 0; index < pendingMessages.size(); index++) {
			ac m = pendingMessages.get(index);

			// A match on both o and m treats msg as already queued, so a repeated delivery neither
			// duplicates the entry nor alerts again.
			if (m.o == msg.o &&  m.m == msg.m) {
				newMessage = false;
				break;
			}
		}

		if (newMessage) {
			pendingMessages.add(msg);
			updateMessageNotification(context, true);
		}
	}

	/**
	 * Posts a notification that opens MainFragmentActivity fragment 22 with a refresh flag. The
	 * text follows the sender's z and A, or the administrator string when either is null. Unlike
	 * the other methods here, it checks no enabling preference before posting.
	 */
	public static void showActivityNotification(ac msg, Context context, String text) {

			AppPreferences.loadPreferences();
			Intent intent = new Intent(context, MainFragmentActivity.class);
			intent.putExtra("fragment", 22);
			intent.putExtra("refresh", true);
			Resources res = context.getResources();

			int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
			int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
			PendingIntent pendingNotify = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String ticker,contentTitle,bigText;
			if (msg.z!=null&&msg.A!=null) {
				// Example: z "Ann", A "Lee" and text "Liked Your Photo" give the ticker "Ann Lee
				// liked your photo".
				ticker=msg.z + " " + msg.A + " " + text.toLowerCase();
				contentTitle=msg.z + " " + msg.A;
			}else{
				ticker=context.getResources().getString(R.string.administrator) + " " + text.toLowerCase();
				contentTitle=context.getResources().getString(R.string.administrator);
			}
			bigText=text;


			Notification notify;

			if (Build.VERSION.SDK_INT>=16) {
				notify = new Notification.BigTextStyle(new Notification.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_social_notifications_new)
					.setTicker(a_2.b(ticker))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(contentTitle)
					.setContentIntent(pendingNotify)
					.setContentText(text)
					.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT))
					.bigText(bigText)
					.build();
			} else {
			notify = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_social_notifications_new)
					.setTicker(a_2.b(ticker))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(contentTitle)
					.setContentIntent(pendingNotify)
					.setContentText(text)
					.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
					.build();
			}

			if (AppPreferences.useSound) {
				notify.sound = Uri.parse(AppPreferences.ringtonePath);
			}
			if (AppPreferences.useLed) {
				notify.ledARGB = AppPreferences.ledColor;
				notify.ledOffMS = 3000;
				notify.ledOnMS = 1000;
				notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
			if (AppPreferences.useVibration) {
				notify.defaults |= Notification.DEFAULT_VIBRATE;
			}
			// The fixed ids elsewhere replace earlier notifications; this one takes its id from
			// Utils.randomInt(4000, 5000) instead.
			notif.notify(Utils.randomInt(4000, 5000), notify);

	}

	/**
	 * Posts a comment notification when repliesNotif is enabled. Any exception thrown while
	 * building it is caught and logged, so a failure here never reaches the caller.
	 */
	public static void showCommentNotification(ac msg,Context context){
		try{
			AppPreferences.loadPreferences();
			if (AppPreferences.repliesNotif) {

				Intent intent = new Intent(context, MainFragmentActivity.class);
				intent.putExtra("fragment", 22);
				intent.putExtra("refresh", true);
				Resources res = context.getResources();

				PendingIntent pendingNotify = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				String groupKey = context.getResources().getString(R.string.commented_on_your_post);
				String ticker,contentTitle;
				if (msg.z!=null&&msg.A!=null) {
					ticker=msg.z + " " + msg.A + " " + context.getResources().getString(R.string.commented_on_your_post).toLowerCase();
					contentTitle=msg.z + " " + msg.A;
				}else{
					ticker=context.getResources().getString(R.string.administrator) + " " + context.getResources().getString(R.string.commented_on_your_post).toLowerCase();
					contentTitle=context.getResources().getString(R.string.administrator);
				}


				Notification notify;

				if (Build.VERSION.SDK_INT>=16) {
					notify = new Notification.BigTextStyle(new Notification.Builder(context)
						.setSmallIcon(R.drawable.ic_stat_social_notifications_new)
						.setTicker(ticker)
						.setSubText(context.getResources().getString(R.string.commented_on_your_post))
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentTitle(contentTitle)
						.setContentIntent(pendingNotify)
						.setContentText(AppPreferences.showTextInNotifications ? a_2.b(msg.q.toString()) : context.getString(R.string.commented_on_your_post))
						.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT))
						.bigText(a_2.b(msg.q.toString()))
						.build();
				} else {
			// On older versions the comment text goes to the sub-text and the fixed phrase to the
			// content text, the reverse of the branch above.
			notify = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_social_notifications_new)
					.setTicker(ticker)
					.setSubText(AppPreferences.showTextInNotifications ? a_2.b(msg.q.toString()) : context.getString(R.string.commented_on_your_post))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(contentTitle)
					.setContentIntent(pendingNotify)
					.setContentText(context.getResources().getString(R.string.commented_on_your_post))
					.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
					.build();
				}

				if (AppPreferences.useSound) {
					notify.sound = Uri.parse(AppPreferences.ringtonePath);
				}
				if (AppPreferences.useLed) {
					notify.ledARGB = AppPreferences.ledColor;
					notify.ledOffMS = 3000;
					notify.ledOnMS = 1000;
					notify.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
				if (AppPreferences.useVibration) {
					notify.defaults |= Notification.DEFAULT_VIBRATE;
				}
				// A fixed id, so each new comment replaces the previous comment notification.
				notif.notify(AppConfig.requestCodeCity, notify);
			}
		}catch(Exception e){
			Utils.logError("Notify reply: Error creating notification");
		}
	}

	/**
	 * Posts a friend-request notification when friendsReqNotif is enabled. Tapping it opens
	 * MainActivity on fragmentCode 1 with the requests tab selected; FLAG_ACTIVITY_CLEAR_TOP
	 * clears activities above an existing instance.
	 */
	public static void showFriendRequestNotification(ac msg,Context context){
			AppPreferences.loadPreferences();
			if (AppPreferences.friendsReqNotif){
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("fragmentCode", 1);
				intent.putExtra("requestsTab", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Resources res = context.getResources();
				int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				PendingIntent pendingNotify = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				String groupKey = context.getResources().getString(R.string.commented_on_your_post);
				String ticker,contentTitle;

				// Title and ticker are built from z and A with no null fallback, unlike the
				// comment and activity methods.
				ticker=msg.z + " " + msg.A + " " + context.getResources().getString(R.string.wants_to_add_you_as_a_friend).toLowerCase();
				contentTitle=msg.z + " " + msg.A;

				Notification notify;

				if (Build.VERSION.SDK_INT>=16) {
				notify = new Notification.BigTextStyle(new Notification.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_social_person)
					.setTicker(ticker)
					.setNumber(msg.F)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(contentTitle)
					.setContentIntent(pendingNotify)
					.setContentText(context.getResources().getString(R.string.wants_to_add_you_as_a_friend))
					.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT))
					.bigText(context.getResources().getString(R.string.wants_to_add_you_as_a_friend))
					.build();
				} else {
				notify = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_social_person)
					.setTicker(ticker)
					.setNumber(msg.F)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(contentTitle)
					.setContentIntent(pendingNotify)
					.setContentText(context.getResources().getString(R.string.wants_to_add_you_as_a_friend))
					.setPriority(AppPreferences.popupNotifications ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
					.build();
				}

				if (AppPreferences.useSound){
					notify.sound = Uri.parse(AppPreferences.ringtonePath);
				}
				if (AppPreferences.useLed){
					notify.ledARGB = AppPreferences.ledColor;
					notify.ledOffMS = 3000;
					notify.ledOnMS = 1000;
					notify.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
				if (AppPreferences.useVibration){
					notify.defaults |= Notification.DEFAULT_VIBRATE;
				}
				// A fixed id, so a later friend-request notification replaces this one.
				notif.notify(AppConfig.requestCodeAvatar, notify);
			}
		}

	}
