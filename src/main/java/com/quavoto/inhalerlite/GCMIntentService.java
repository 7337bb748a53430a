/*
 * Turns incoming GCM pushes into local notifications and cached conversation state for the app.
 * onMessage hands each push to handlePush, which reads the preferences, restores the account token
 * if needed, builds the shared api client once, and branches on the "collapse_key" extra. The
 * "msg" branch starts a DialogTask, which resolves the sender or chat off the main thread and then
 * updates the AccountCache message lists. The other branches fill a com.perm.kate.api.ac record
 * from the extras, show it through NotificationHelper, bump a counter and broadcast the change.
 * handlePush is synchronized on the service, and mention pushes from a group re-enter it from a
 * worker thread.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.perm.kate.api.Group;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Lets DialogTask reach a Context from showResult, which has no Context parameter; inside
	 * handlePush the parameter of the same name shadows it.
	 */
	Context context = this;
	public GCMIntentService() {
		// Passes AppConfig.groupId to the base class as the GCM sender id.
		super(AppConfig.groupId);
		
	}
	/**
	 * Built lazily by handlePush or fetchGroupThenHandle with the token current at that moment,
	 * then reused for every later push without being rebuilt.
	 */
	com.perm.kate.api.a_2 api;
	/**
	 * Every reply_id ever handled stays here, so a repeated reply push is ignored for as long as
	 * this service instance lives.
	 */
	ArrayList<String> replyIds = new ArrayList<String>();
	/**
	 * Holds at most one id, because each branch clears it before adding. It is shared by the
	 * mention, comment, friend_accepted, wall_post, group_accepted and wall_publish branches, so
	 * only an immediate repeat of the same key string is dropped, even when the repeat comes from
	 * a different branch.
	 */
	ArrayList<String> seenIds = new ArrayList<String>();
	/**
	 * Holds only the uid of the last friend-request push, so only back-to-back repeats are
	 * suppressed.
	 */
	ArrayList<String> friendIds = new ArrayList<String>();
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Logs only; the registration id is not stored here.
		Log.i("GCMService", "Device registered");
	}
	
	@Override
	protected void onMessage(Context context, Intent message) {
		handlePush(context,message);
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i("GCMService", "Received deleted messages notification");
	}
	
	/**
	 * Sent after each counter change in handlePush so that listeners can refresh the counters
	 * shown.
	 */
	public void sendCounterUpdate(){
		Intent local = new Intent();
		local.setAction("com.quavoto.inhaler.broadcast");
		local.putExtra("com.quavoto.inhaler.broadcast.ACTION", "com.quavoto.inhaler.broadcast.UPDATECOUNTERS");
		sendBroadcast(local);		
	}	
	
	// Resolves the group's name for a mention sent by a group, then handles the push again.
	private void fetchGroupThenHandle(final Context context, final Intent intent, final Long groupId) {
	    // Runs on its own thread because the lookup is a network call. Taking the service's
	    // monitor here orders the lazy api creation with handlePush, which is synchronized on the
	    // same object.
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                synchronized (GCMIntentService.this) {
	                    if (api == null) {
	                        api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
	                    }
	                }
	                // groupId arrives negative, for example -42, so the call receives 42.
	                Group group = api.a(Long.valueOf(-groupId), (String) null, (String) null);
	                intent.putExtra("first_name", group.b);
	                // The extras are overwritten so that the re-entered handlePush takes the
	                // peerId >= 0 path: from_id "0" parses to 0, and the group name is shown in
	                // place of the first name.
	                intent.putExtra("last_name", " ");
	                intent.putExtra("uid", "0");
	                intent.putExtra("from_id", "0");
	                intent.putExtra("from", "0");
	                handlePush(context, intent);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }).start();
	}

	/**
	 * Returns early when pushes are disabled in the preferences. Any parse exception thrown in a
	 * branch ends handling before that branch's notification and counter update.
	 */
	private synchronized void handlePush(final Context context, final Intent message) {
		
		AppPreferences.loadPreferences();
		if(!AppPreferences.pushEnabled){
			return;
		}		
		Utils.logError("INTENT "+message.getExtras().toString());
		// With no token, the current account is loaded from Lounge and restored into AccountCache.
		// This happens only when Lounge has at least one user.
		if(AccountCache.token==null){
			if(Lounge.currentVkUserId==0){
				Lounge.loadCurrentAccount(this);
			}
			if(Lounge.currentUsers.size()>0){
				AccountCache.userId = Lounge.currentVkUserId;
				AccountCache.restoreAccount(this);				
			}		
		}
		if(api==null){
			api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);			
		}
		boolean contains = false;
		String collapse = message.getExtras().getString("collapse_key");
		// Messages are handled here only while Lounge.pushEnabled is false; otherwise the push is
		// only logged as rejected.
		if(collapse.equals("msg")){
			if(!Lounge.pushEnabled){
				long userId = Long.parseLong(message.getExtras().getString("uid"));
				long messageId = Long.parseLong(message.getExtras().getString("msg_id"));
				// Uses "from" when present, otherwise the sender's "uid".
				long peerId = Long.parseLong(message.getExtras().getString("from",message.getExtras().getString("uid")));
				int count = 1;
				// The badge falls back to 1 when it is absent or cannot be parsed, for example
				// "abc".
				String countStr = message.getExtras().getString("badge");
				if(countStr!=null){					
					try{
						count = Integer.parseInt(countStr);
					}
					catch (Exception e) {
						count=1;
						Utils.logError("GCM: "+e.getMessage());
					}	
				}
				String text = message.getExtras().getString("text");		
				Utils.logInfo("GCMIntentService: longPollService stopped. Starting longPollService");
				DialogTask dt = new DialogTask();
		 		// The argument order matters, because loadDialogs reads messageId from index 1,
		 		// text from index 2 and peerId from index 3.
		 		dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, messageId, text, peerId);
				// The long-poll service is started only when AppFlags.retryCount is 0, and the
				// background time is saved first.
				if(AppFlags.retryCount==0){
					Utils.saveBackgroundTime();
			        Intent i = new Intent(this, LongPollService.class);	        
			        this.startService(i);
				}
				// Assigns the badge count rather than adding to it. DialogTask may still increment
				// messagesCount later when it finds an unread-free dialog.
				AccountCache.messagesCount = count;			
				sendCounterUpdate();
			}
			else{
				Utils.logInfo("GCMIntentService: longPollService is active. Push rejected.");
			}
			
		}
		else if(collapse.equals("reply")){
			String replyId = message.getExtras().getString("reply_id");
			// A linear search of replyIds, whose size grows with each new reply.
			for (int i = 0; i < replyIds.size(); i++) {
				if(replyIds.get(i).equals(replyId)){
					contains = true;
					break;
				}
			}		
			if(!contains){
				replyIds.add(replyId);
				com.perm.kate.api.ac dialog = new com.perm.kate.api.ac();
				dialog.x= null;
				// A group_name extra takes priority over the sender's names, with a single space
				// as the second name.
				String groupName = message.getExtras().getString("group_name", null);
				if (groupName != null) {
					dialog.z = groupName;
					dialog.A = " ";
				} else {
					dialog.z=message.getExtras().getString("first_name");
					dialog.A=message.getExtras().getString("last_name");
				}              	
				dialog.q = com.perm.kate.api.a_2.b(message.getExtras().getString("text"));
				dialog.o = 1L;
				// A missing or non-numeric from_id makes parseLong throw, so neither the
				// notification nor the counter update happens.
				dialog.m=Long.parseLong(message.getExtras().getString("from_id"));
				NotificationHelper.showCommentNotification(dialog, context);
				AccountCache.notificationsCount++;
				sendCounterUpdate();
			}		
		}
		else if(collapse.equals("mention")){
			if(AppPreferences.mentionsNotif){
				long peerId = Long.parseLong(message.getExtras().getString("from_id","0"));
				// The duplicate check runs before the sign test. A group mention is recorded in
				// seenIds only when it re-enters from fetchGroupThenHandle with from_id "0".
				if(seenIds.contains(message.getExtras().getString("reply_id"))){
					return;
				}
				// A negative from_id is a group sender, whose name must be fetched first. Zero and
				// positive ids are shown directly.
				if(peerId>=0){
					seenIds.clear();
					seenIds.add(message.getExtras().getString("reply_id"));
					com.perm.kate.api.ac activity = new com.perm.kate.api.ac();
					activity.x= null;
					activity.z=message.getExtras().getString("first_name");
					activity.A=message.getExtras().getString("last_name");
					activity.q = com.perm.kate.api.a_2.b(message.getExtras().getString("text"));
					activity.o = 1L;
					activity.m = Long.parseLong(message.getExtras().getString("from_id"));				
					NotificationHelper.showActivityNotification(activity, context, context.getResources().getString(R.string.mentioned_you));					
					AccountCache.notificationsCount++;
					sendCounterUpdate();
				}
				else{					
					fetchGroupThenHandle(context, message, peerId);	  
				}
			}
			
		}
		else if(collapse.equals("friend")){
			// The notification is shown only when friend-request notifications are enabled and
			// this uid differs from the last one handled.
			if(AppPreferences.friendsReqNotif && !friendIds.contains(message.getExtras().getString("uid"))){
				friendIds.clear();
				friendIds.add(message.getExtras().getString("uid"));
				com.perm.kate.api.ac activity = new com.perm.kate.api.ac();
				activity.x= null;
				activity.z=message.getExtras().getString("first_name");
				activity.A=message.getExtras().getString("last_name");
				activity.q = message.getExtras().getString("text");
				activity.o = 1L;
				activity.m = Long.parseLong(message.getExtras().getString("uid"));
				// Here the badge is parsed without a fallback, so a missing badge throws and no
				// notification is shown.
				activity.F=  Integer.parseInt(message.getExtras().getString("badge"));
				NotificationHelper.showFriendRequestNotification(activity, context);					
				AccountCache.friendsCount++;
				sendCounterUpdate();
			}				
		}
		else if(collapse.equals("comment")){
			// Uses the same group_name preference as the reply branch, but is deduplicated through
			// the shared seenIds slot rather than replyIds.
			if(AppPreferences.commentsNotif && !seenIds.contains(message.getExtras().getString("reply_id"))){
				seenIds.clear();
				seenIds.add(message.getExtras().getString("reply_id"));
				com.perm.kate.api.ac dialog = new com.perm.kate.api.ac();
				dialog.x= null;
				String groupName = message.getExtras().getString("group_name", null);
				if (groupName != null) {
					dialog.z = groupName;
					dialog.A = " ";
				} else {
					dialog.z=message.getExtras().getString("first_name");
					dialog.A=message.getExtras().getString("last_name");
				}
				dialog.q = com.perm.kate.api.a_2.b(message.getExtras().getString("text"));
				dialog.o = 1L;
				dialog.m=Long.parseLong(message.getExtras().getString("from_id"));
				NotificationHelper.showActivityNotification(dialog, context, context.getResources().getString(R.string.commented_on_your_post));
            	
				AccountCache.notificationsCount++;
				sendCounterUpdate();
			}					
		}
		else if(collapse.equals("friend_accepted")){
			// Without a reply_id, the default key is used, so two such pushes in a row count as
			// duplicates.
			if(AppPreferences.friendAcceptedNotif && !seenIds.contains(message.getExtras().getString("reply_id","430"))){
				seenIds.clear();
				seenIds.add(message.getExtras().getString("reply_id","430"));
				com.perm.kate.api.ac activity = new com.perm.kate.api.ac();
				activity.x= null;
				activity.z=message.getExtras().getString("first_name");
				activity.A=message.getExtras().getString("last_name");
				activity.q = context.getResources().getString(R.string.accepted_your_friend_request);
				activity.o = 1L;
				activity.m = Long.parseLong(message.getExtras().getString("uid"));				
				NotificationHelper.showActivityNotification(activity, context, context.getResources().getString(R.string.accepted_your_friend_request));
				AccountCache.notificationsCount++;
				sendCounterUpdate();
			}
		}		
		else if(collapse.equals("wall_post")){
			// Deduplicated on the "place" extra, with its own default key.
			if(AppPreferences.wallPostPublished && !seenIds.contains(message.getExtras().getString("place","431"))){
				seenIds.clear();
				seenIds.add(message.getExtras().getString("place","431"));
				com.perm.kate.api.ac activity = new com.perm.kate.api.ac();
				activity.x= null;
				String groupName = message.getExtras().getString("group_name", null);
				if (groupName != null) {
					activity.z = groupName;
					activity.A = " ";
				} else {
					activity.z=message.getExtras().getString("first_name");
					activity.A=message.getExtras().getString("last_name");
				}
				activity.q = context.getResources().getString(R.string.published_something_on_your_wall);
				activity.o = 1L;
				activity.m = Long.parseLong(message.getExtras().getString("from_id"));									
				NotificationHelper.showActivityNotification(activity, context,context.getResources().getString(R.string.published_something_on_your_wall));
				AccountCache.notificationsCount++;
				sendCounterUpdate();
			}		
		}
		else if(collapse.equals("group_accepted")){
			// Deduplicated on group_id. The notification takes its name from the "name" extra and
			// its id from group_id.
			if(AppPreferences.groupAcceptedNotif && !seenIds.contains(message.getExtras().getString("group_id","432"))){
				seenIds.clear();
				seenIds.add(message.getExtras().getString("group_id","432"));
				com.perm.kate.api.ac activity = new com.perm.kate.api.ac();
				activity.x= null;
				activity.z=message.getExtras().getString("name");
				activity.A=message.getExtras().getString("");
				activity.q = context.getResources().getString(R.string.membership_request_accepted);
				activity.o = 1L;
				activity.m = Long.parseLong(message.getExtras().getString("group_id"));				
				NotificationHelper.showActivityNotification(activity, context,context.getResources().getString(R.string.membership_request_accepted));
				
				AccountCache.notificationsCount++;
				sendCounterUpdate();
			}		
		}
		else if(collapse.equals("wall_publish")){
			// The post text defaults to an empty string, and the group name is shown with an empty
			// second name.
			if(AppPreferences.suggestedPostPublished && !seenIds.contains(message.getExtras().getString("place","433"))){
				seenIds.clear();
				seenIds.add(message.getExtras().getString("place","433"));
				com.perm.kate.api.ac activity = new com.perm.kate.api.ac();
				activity.x= null;
				activity.z=message.getExtras().getString("name");
				activity.A="";
				activity.q = message.getExtras().getString("text", "");
				activity.o = 1L;
				activity.m = Long.parseLong(message.getExtras().getString("group_id"));				
				NotificationHelper.showActivityNotification(activity, context,context.getResources().getString(R.string.suggested_post_published));
											
				AccountCache.notificationsCount++;
				sendCounterUpdate();
			}		
		}		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMService", "Device unregistered");
	}

	@Override
	public void onError(Context context, String error) {
		Log.i("GCMService", "Received error: " + error);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// Returns the base class's decision unchanged.
		Log.i("GCMService", "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Splits message handling across threads: doInBackground runs loadDialogs off the main thread
	 * to resolve the sender or chat, and onPostExecute runs showResult on the main thread to
	 * notify and update the caches. The fields carry the results from one step to the other, and
	 * ok gates the second step.
	 */
	class DialogTask extends AsyncTask
	{		
		Long peerId;
		Long messageId;
		String text;
		boolean ok=true;
		Boolean isChat=false;
		String title;
		Long userId;
		ArrayList<User> chatUsers;
		User user;
		

		/**
		 * Scans AccountCache.mutualFriends comparing each entry's a field with id, so loadDialogs
		 * adds no duplicate entry.
		 */
		private boolean inMutualFriends(long id) {
			for (int i = 0; i < AccountCache.mutualFriends.size(); i++) {
				if (AccountCache.mutualFriends.get(i).a == id) {
					return true;
				}
			}
			return false;
		}

		protected Void loadDialogs(Object... obj)
		{			
			
			peerId = (Long) obj[3];		
			messageId = (Long) obj[1];
			text = (String) obj[2];		
			// Negative (group) peers are shifted above 1000000000
			if(peerId<0){
				peerId=-peerId+1000000000;
			}
			// Peers above 2000000000 are multi-user chats
			if(peerId>2000000000){
				isChat = true;
			}
			
			if(isChat){			
				chatUsers = new ArrayList<User>();
			}
			try{			
				
				if(!isChat){		
					
					boolean notExists = true;
					// Only an existing entry with a matching m and a v of 0 is updated in place.
					// messagesCount grows only when its N was 0, and N is then incremented.
					for (int i = 0; i < AccountCache.dialogs.size(); i++) {
		                com.perm.kate.api.ac item = AccountCache.dialogs.get(i);
		                if(item.m==peerId && item.v==0){
		                	user = new User();                	
		                	user.c =  item.z;
		                	user.d =  item.A;
		                	user.j =  item.x;
		                	user.a = peerId;
		                 	item.q = text;
		                	item.o = messageId;
		                	item.s=false;
		                	item.r=false;
		                	if(item.N==0)
		                		AccountCache.messagesCount++;
		                	item.N++;
		                	// Swaps rather than moves, so the entry at index 0 takes the old
		                	// position i instead of shifting down by one.
		                	Collections.swap(AccountCache.dialogs, i, 0);
		                	notExists=false;
		                	break;	
		                }
		            }	
					// When no dialog matches, friends is tried first, then mutualFriends, and
					// finally the api call over the network.
					if(notExists){
						for (int i = 0; i < AccountCache.friends.size(); i++) {					
							if(AccountCache.friends.get(i).a==peerId){
								user=AccountCache.friends.get(i);
								notExists=false;
								break;								
							}
						}				
					}
					if(notExists){
						for (int i = 0; i < AccountCache.mutualFriends.size(); i++) {					
							if(AccountCache.mutualFriends.get(i).a==peerId){
								user=AccountCache.mutualFriends.get(i);
								notExists=false;
								break;									
							}
						}	
					}
					if(notExists){
						user = api.a(peerId, (String) null);
					}
		            // A resolved user is appended to mutualFriends whichever source it came from,
		            // unless one with the same id is already there.
		            if(user!=null && !inMutualFriends(peerId)){
		            	AccountCache.mutualFriends.add(user);
		            }           
				}
				else{
					// The chat is requested with the offset removed, for example 2000000003
					// becomes 3. userId becomes -1 when the response has no user_id.
					JSONObject jo = api.m(peerId-2000000000, messageId);
					
					com.perm.kate.api.i chat = com.perm.kate.api.i.a(jo.optJSONObject("chat"));
					userId = jo.optLong("user_id",-1);
					chatUsers = chat.e;
					title = chat.d;
				}
			}
			catch (Exception ex) {
				// Any failure here, including a network error, makes showResult return without
				// notifying or caching anything.
				ok = false;
				Utils.logError("can't get dialogs. "+ex.getMessage());
			}		
			return null;
		}

		protected void showResult(Void savedState)
		{		
			super.onPostExecute(savedState);
			if(!ok)
			{
				return;
			}
			try{
				com.perm.kate.api.ac dialog = new com.perm.kate.api.ac();
				// When user is still null, reading its fields throws, and the catch below only
				// logs the error.
				if(!isChat){										
					dialog.z=user.c;
					dialog.A=user.d;
					dialog.x=user.j;
					dialog.t = user.g;
					dialog.m = peerId;
					
				}
				else{			
					// Skips the account's own entry, so only the other participants are added.
					for (int i = 0; i < chatUsers.size(); i++) {
						Utils.logError(chatUsers.get(i).c);
						if(chatUsers.get(i).a!=AccountCache.userId){
							dialog.w.add(chatUsers.get(i).a);	
							dialog.I.add(chatUsers.get(i).i);
						}
					}
					dialog.v = (long) peerId - 2000000000L;
					dialog.E = true;
					dialog.m = userId;
					
				}			
				// Marks the message as outgoing when the sender id equals the signed-in account's
				// id.
				dialog.s = dialog.m==AccountCache.userId;
				dialog.q = text;
				dialog.o = messageId;			
				dialog.r = false;
				// Converts the time to Unix seconds.
				dialog.l = System.currentTimeMillis()/1000;
				dialog.p = title;
				
				// No unread notification is raised when the peer is the account itself.
				if(!(peerId).equals(AccountCache.userId)){				
					NotificationHelper.addUnreadMessage(dialog, context);					
				}
				
				
				dialog.P = true;
				boolean exists = false;
				if ((!isChat)){
					// A thread already in chatDialogs is kept newest-first and capped at 25: with
					// 25 entries, the last one is removed before the insert at index 0, so the
					// size stays 25. Messages are matched on o, so the same message id is never
					// inserted twice.
					if(AccountCache.chatDialogs.containsKey(peerId)){
						ArrayList<com.perm.kate.api.ac> dialogs = AccountCache.chatDialogs.get(peerId);
						for (int i = 0; i < dialogs.size(); i++) {						
							com.perm.kate.api.ac cm = dialogs.get(i);						
							if(cm.o == dialog.o){
								exists=true;
								break;
							}
						}
						if(!exists){						
							if(dialogs.size()>=25){
								dialogs.remove(dialogs.size()-1);
							}
							dialogs.add(0, dialog);
						}
						
					}
					else{
						// Otherwise the message is appended to a messageThreads list, which is
						// created on first use, has no cap and is ordered oldest-first.
						if(!AccountCache.messageThreads.containsKey(peerId)){
							ArrayList<com.perm.kate.api.ac> dialogs = new ArrayList<com.perm.kate.api.ac>();
							AccountCache.messageThreads.put(peerId, dialogs);						
						}
						ArrayList<com.perm.kate.api.ac> dialogs = AccountCache.messageThreads.get(peerId);	
						for (int i = 0; i < dialogs.size(); i++) {						
							com.perm.kate.api.ac cm = dialogs.get(i);						
							if(cm.o == dialog.o){
								exists=true;
								break;
							}
						}
						if(!exists){						
							dialogs.add(dialog);
						}	
					}	
				}	
				else{				
					long chatId = peerId - 2000000000;
					// Takes the sender's x value from the cached chat member whose id equals
					// userId, if the chat is cached.
					if(AccountCache.profilesById.containsKey(chatId)){
						com.perm.kate.api.i chat = AccountCache.profilesById.get(chatId);
						if(chat.e!=null)
						for (int i = 0; i < chat.e.size(); i++) {
							User cu =  chat.e.get(i);
							if(cu.a == userId){
								dialog.x = cu.i;
								break;
							}
							
						}
					}
					// Chats follow the same rule as direct threads, keyed by the chat number:
					// commentThreads lists are capped at 25 and filled from the front, while
					// wallThreads lists are created on demand and appended to.
					if(AccountCache.commentThreads.containsKey(chatId)){					
						ArrayList<com.perm.kate.api.ac> dialogs = AccountCache.commentThreads.get(chatId);	
						for (int i = 0; i < dialogs.size(); i++) {						
							com.perm.kate.api.ac cm = dialogs.get(i);						
							if(cm.o == dialog.o){
								exists=true;
								break;
							}
						}
						if(!exists){		
							if(dialogs.size()>=25){
								dialogs.remove(dialogs.size()-1);
							}
							dialogs.add(0, dialog);
						}	
						
					}
					else{
						if(!AccountCache.wallThreads.containsKey(chatId)){
							ArrayList<com.perm.kate.api.ac> dialogs = new ArrayList<com.perm.kate.api.ac>();
							AccountCache.wallThreads.put(chatId, dialogs);						
						}
						ArrayList<com.perm.kate.api.ac> dialogs = AccountCache.wallThreads.get(chatId);	
						for (int i = 0; i < dialogs.size(); i++) {						
							com.perm.kate.api.ac cm = dialogs.get(i);						
							if(cm.o == dialog.o){
								exists=true;
								break;
							}
						}
						if(!exists){						
							dialogs.add(dialog);
						}	
					}			
				}
			}
			catch (Exception e) {
				Utils.logError("GCM: "+e.getMessage());			
			}
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			// Bridges the raw AsyncTask signature to loadDialogs, whose result is always null.
			return (Void) loadDialogs(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread after doInBackground completes.
			showResult((Void) result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
