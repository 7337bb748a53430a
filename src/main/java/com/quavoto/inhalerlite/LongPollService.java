/*
 * Keeps a long-poll connection to a messaging server and applies each batch of updates to the
 * shared AccountCache lists and maps, raising or clearing notifications. onStartCommand starts a
 * LongPollTask when a token is present; it loops on a background thread, fetching server details
 * through apiClient, requesting the poll URL and handing each non-empty update array to the main
 * thread through publishProgress. handleUpdates runs there and, for a new message whose dialog is
 * not cached, fills the service fields and starts a DialogLoadTask that copies them in
 * onPreExecute and then loads the peer. Both paths end by sending a broadcast carrying lastResult.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.perm.kate.api.User;
import com.perm.kate.api.a_2;
import com.perm.kate.api.aa;
import com.perm.kate.api.ac;
import com.perm.kate.api.d;
import com.perm.kate.api.i;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs while a token is available; it is started and restarted through onStartCommand and offers
 * no binding.
 */
public class LongPollService extends Service{

	/**
	 * Rebuilt whenever the token changes, and shared by LongPollTask and DialogLoadTask for every
	 * network call.
	 */
	a_2 apiClient;
	/**
	 * Elements 0, 1 and 2 fill the key, host and ts parts of the poll URL. Null means the next
	 * loop iteration must fetch fresh values, which is how failures and token changes force a
	 * reconnect; element 2 is advanced after each response.
	 */
	Object[] server;
	/**
	 * At most one poll task is tracked; it is cancelled before a replacement is created.
	 */
	LongPollTask pollTask;
	/**
	 * Last processed update array as text, sent in the broadcast from handleUpdates and also from
	 * each DialogLoadTask.
	 */
	String lastResult;
	/**
	 * Token the current apiClient was built with, compared against AccountCache.token on each
	 * start command.
	 */
	String token;
	/**
	 * 4*60*1000 + 30*1000 = 270000 ms, four and a half minutes since the background-enter time,
	 * after which an idle poll loop stops the service.
	 */
	long pollTimeout = 4*60*1000+30*1000;
	
	/**
	 * Set in onCreate so the inner tasks can reach preferences, activities and SmileyHelper.
	 */
	Context context;
	
	/**
	 * Runs the task on the shared Lounge.threadPool, which exists from API 11 on; callers use
	 * plain execute() below that level.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("unchecked")
    void executeTask(AsyncTask  task){
        task.executeOnExecutor(Lounge.threadPool, (Void[])null);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Only stores itself as context and logs; polling begins in onStartCommand, not here.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		this.context=this;
		Utils.logInfo("LongPollService: onCreate");
	}

	/**
	 * Cancelling with true interrupts the polling thread, and pushEnabled is cleared because no
	 * loop will set it again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(pollTask!=null){
			pollTask.cancel(true);
		}
		Lounge.pushEnabled = false;
	}
	
	/**
	 * Each start command restarts polling if the token changed or the current task is missing or
	 * finished; with no token it only logs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(AccountCache.token!=null)
		{
			Utils.logInfo("LongPollService: token !=null");
			// Reference comparison: any String object in AccountCache.token other than the stored
			// one counts as a new token, rebuilding the client and discarding the server so the
			// new task fetches fresh poll details.
			if(AccountCache.token!=token){
				//new token
				token =AccountCache.token;
				int	version_code=0;
				try {
					version_code = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The version code falls back to 0 if the package lookup throws.
				apiClient= new a_2(token,AppConfig.appId,version_code,Lounge.vibrateOnMessage);
				server=null;
				if(pollTask!=null){
					pollTask.cancel(true);
				}
				pollTask = new LongPollTask();
				// Below API 11 there is no executeOnExecutor, so the task runs through execute().
				if(android.os.Build.VERSION.SDK_INT<11)
				{
					pollTask.execute();
				}
				else
				{
					executeTask(pollTask);
				}
				Utils.logError("LongPollService: token changed");
			}
			// Right after a token change pollTask is a running new task, so neither branch fires;
			// they only cover a first start with an unchanged token or a loop that has ended.
			if (pollTask==null){
			    pollTask = new LongPollTask();
			    if(android.os.Build.VERSION.SDK_INT<11)
				{
					pollTask.execute();
				}
				else
				{
					executeTask(pollTask);
				}
				Utils.logError("LongPollService: AsyncTask = null. Starting AsyncTask.");
			}
			else if(pollTask.getStatus()==AsyncTask.Status.FINISHED){
			    pollTask = new LongPollTask();
			    if(android.os.Build.VERSION.SDK_INT<11)
				{
			    	pollTask.execute();
				}
				else
				{
					executeTask(pollTask);
				}
				Utils.logError("LongPollService: AsyncTask finished. Starting AsyncTask.");
			}
			
		}
		else{
			Utils.logError("LongPollService: token = null");
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Applies one batch of update arrays on the main thread. Each element is an array whose first
	 * item selects the event; its JSONExceptions skip just that element, while any other exception
	 * ends the whole batch in the outer handler and skips the final broadcast.
	 */
	public void handleUpdates(JSONArray updates){
		try {
			// Set only by read events, so the message notification is refreshed once per batch
			// rather than once per event.
			boolean countersUpdateNeeded=false;
			for (int j = 0; j < updates.length(); j++) {
				try{
			    	Boolean isUnread = false;
			        Boolean isOutBox = false;
			        Boolean notChecked = false;
			        Boolean notFriendsOnly = false;
			        Boolean deletedMsg = false;
			        Boolean spamMsg = false;
			        Boolean fixedMsg = false;
			        Boolean mediaMsg = false;
			        Boolean highlighted = false;
			        Boolean chat = false;
			        Boolean emoji = false;
			        Boolean hasForward = false;
			        JSONArray block = (JSONArray)updates.get(j);
			        // A first element that is not an Integer throws ClassCastException, which is
			        // not a JSONException, so the outer handler ends the batch.
			        Integer group = (Integer)block.get(0);
			        switch (group){
			        	// Codes 0, 1 and 2 fall through with no effect.
			        	case 0:
			        	break;
			        	case 1:
			        	break;
			        	case 2:
			        	break;
					    case 3:	//прочитали диалог
						{
					    	
					        // Element 3 holds the dialog id and element 1 the message id.
					        Long dialogId = block.getLong(3);
					        Long messageId = block.getLong(1);
					        // Ids above 2000000000 take the second branch, which subtracts that
					        // offset; for example 2000000007 becomes local id 7.
					        Boolean isChatLocal = dialogId > 2000000000;
					        
					        // Marks the first dialog entry whose o equals the message id; entries
					        // after it are not checked.
					        for(int i=0;i<AccountCache.dialogs.size();i++){
					        	if(AccountCache.dialogs.get(i).o == messageId){
					        		AccountCache.dialogs.get(i).r=true;
					        		break;
					        	}
					        }
					        
					        // The lookups below key chatDialogs by the raw id but commentThreads
					        // by the offset-subtracted id, and the notification removal object is
					        // built to match.
					        if(!isChatLocal){
					        	if (AccountCache.chatDialogs.containsKey(dialogId)){
					        		ArrayList<ac> messages = AccountCache.chatDialogs.get(dialogId);
					        		for(int i=0;i<messages.size();i++){
					        			if(messages.get(i).o == messageId){
					        				messages.get(i).r=true;
					                    	break;
					        			}
					        		}
					        	}
					        	
					        	ac messageToRemove = new ac();
				                messageToRemove.m = dialogId;
		                    	messageToRemove.o = messageId;
					        	NotificationHelper.removeMessages(messageToRemove);
					        }
					        else{
					        	if (AccountCache.commentThreads.containsKey(dialogId - 2000000000)){
					        		ArrayList<ac> messages = AccountCache.commentThreads.get(dialogId - 2000000000);
									for(int i=0;i<messages.size();i++){
										if(messages.get(i).o == messageId){
											messages.get(i).r=true;
											break;
										}
									}
					        	}
					        	
					        	ac messageToRemove = new ac();
				                messageToRemove.v = dialogId - 2000000000;
		                    	messageToRemove.o = messageId;
				                messageToRemove.E = true;
					        	NotificationHelper.removeMessages(messageToRemove);
					        }
					        // Read events are the only ones that request a notification refresh
					        // after the loop.
					        countersUpdateNeeded = true;
				        }
					    break;
					    
					    case 4:	//Id сообщения, флаги, Id назначения, метка времени, тема, текст, [opts]
					    	//если входящее, выведем уведомление в строке состояния
					    	
					    	Utils.saveBackgroundTime();
					    	Utils.logInfo("LongPollService: message received. If app is in background -> increasing backgroundEnterTime");
					    	
					    	// Element layout for this event: 1 message id, 2 flags, 3 dialog id, 4
					    	// timestamp, 5 subject, 6 text, 7 an options object.
					    	Long from=0L;
					        Long messageId = block.getLong(1);
					        int flags = block.getInt(2);
					        Long dialogId = block.getLong(3);
					        Long timestamp = block.getLong(4);
					        String subject = block.getString(5);
					        String body = a_2.b(block.getString(6));
					        
					        String attachType = null;
					        String fwd = null;
					        String sourceAct = null;
					        Long sourceMid = (long) 0;
					        String sourceText = null;
					       
					        // getJSONObject throws when element 7 is absent or not an object, so
					        // such an update is skipped in the JSONException handler and the null
					        // check below never takes the else path.
					        JSONObject attachments = block.getJSONObject(7);
					        
					        if(attachments!=null)
					        {
					        	emoji = attachments.optInt("emoji", 0)==1;
					        	attachType = attachments.optString("attach1_type",null);
					        	fwd = attachments.optString("fwd",null);
					        	hasForward = fwd!=null;
					        	sourceAct = attachments.optString("source_act",null);
					        	sourceMid = attachments.optLong("source_mid",0);
					        	sourceText = attachments.optString("source_text",null);
					        }
					        
					        //разбираем флаги сообщения по битам
					        flags = flags & 4095;
					        // The mask keeps the low 12 bits, then each power of two from 2048
					        // down to 1 is subtracted when present, so every bit is cleared in
					        // order. Only the value 2 changes any outer state: for flags 35 (32 +
					        // 2 + 1) the steps remove 32, then 2 setting isOutBox, then 1.
					        if((flags-2048)>=0){
					        	flags=flags-2048;
						    }
					        if((flags-1024)>=0){
					        	flags=flags-1024;
						    }
					    
					        if((flags-512)>=0){
					        	Boolean mobileMessage=true;
					        	flags=flags-512;
						    }
					        if((flags-256)>=0){
					        	Boolean x=true;
					        	flags=flags-256;
						    }
					        if((flags-128)>=0){
					        	Boolean male=true;
					        	flags=flags-128;
						    }
						    if((flags-64)>=0){
						    	Boolean mass=true;
						    	flags=flags-64;
						    }
						    if((flags-32)>=0){
						    	Boolean fif=true;
						    	flags=flags-32;
						    }
						    if((flags-16)>=0){
						    	Boolean fe=true;
						    	flags=flags-16;
						    }
						    if((flags-8)>=0){
						    	Boolean ei=true;
						    	flags=flags-8;
						    }
						    if((flags-4)>=0){
						    	Boolean tr=true;
						    	flags=flags-4;
						    }
						    if((flags-2)>=0){//Исходящее
						    	isOutBox=true;
						    	flags=flags-2;
						    }
						    if((flags-1)>=0){
						    	Boolean jedan=true;
						    	flags=flags-1;
						    }
						    
						    // Unlike the read event, this check uses >=, so the id 2000000000
						    // itself is treated as a chat.
						    chat = dialogId >= 2000000000;
					        
					    	//добавляем в кэш всех собеседников
							if(!isOutBox){
								// Every incoming message, chat or not, is appended to
								// searchDialogs with the message and dialog ids.
								ac message = new ac();
								message.o = messageId;
								message.m = dialogId;
								if(chat)
									message.v = dialogId - 2000000000;
								AccountCache.searchDialogs.add(message);
							}
							// Non-chat messages go into chatDialogs when a list for the dialog
							// exists, otherwise into messageThreads, created on demand.
							if(!chat)
							{
								ac message = new ac();
								message.M=emoji;
						        message.m = dialogId;
						        message.q = body;
						        message.p = subject;
						        message.l = timestamp;
						        message.o = messageId;
						        message.s = isOutBox;
								message.E = chat;
								
								if(emoji){
									SmileyHelper.applySmileys(context,message);
								}

								ac.b(message);
								message.P = attachType!=null || hasForward;
								message.O=true;
								
								// A repeat delivery with the same o is ignored; new messages go to
								// the front and the list is capped at 25, e.g. with 25 entries
								// index 24 is dropped before inserting, keeping 25.
								if (AccountCache.chatDialogs.containsKey(dialogId)){
									ArrayList<ac> messages = AccountCache.chatDialogs.get(dialogId);
									
									boolean alreadyHasThisMessage=false;
									for(int i=0;i<messages.size();i++){
										if(messages.get(i).o == message.o){
											alreadyHasThisMessage=true;
											break;
										}
									}
									if(!alreadyHasThisMessage){
										if(messages.size()>=25)
											messages.remove(messages.size()-1);
										messages.add(0,message);
									}
									
								}
								else {
									// This path appends at the end with no size cap, unlike the
									// capped front-inserting list above.
									if (!AccountCache.messageThreads.containsKey(dialogId))
										AccountCache.messageThreads.put(dialogId, new ArrayList());
									ArrayList<ac> thread = AccountCache.messageThreads.get(dialogId);
									
									boolean alreadyHasThisMessage=false;
									for(int i=0;i<thread.size();i++){
										if(thread.get(i).o == message.o){
											alreadyHasThisMessage=true;
											break;
										}
									}
									if(!alreadyHasThisMessage)
										thread.add(message);
								}
							}
							else{
								// Chat messages are keyed by the offset-subtracted id, take the
								// sender from the options, and may replace the text with
								// source_text.
								ac message = new ac();
								message.q = body;
								message.v = dialogId - 2000000000;
								
								message.l = timestamp;
								message.o = messageId;
								message.M=emoji;
								
								
								// Element 7 is read again as text and re-parsed to get the sender
								// id in from; a missing key throws and skips the update.
								String actionParams = block.getString(7);
								JSONObject jo = new JSONObject(actionParams);
							
								from = jo.getLong("from");
								// A message from the logged-in user is flagged as outgoing
								// regardless of the flag bits.
								if(from == AccountCache.userId)
									message.s = true;
								else
									message.s = false;
								message.E = true;
								
								
								// When a cached profile exists for the chat, x is copied from the
								// member whose a equals the sender; otherwise x stays unset.
								if(AccountCache.profilesById.containsKey(dialogId - 2000000000)){
									i chatItem = AccountCache.profilesById.get(dialogId - 2000000000);
									if(chatItem.e!=null)
										for(int i =0; i< chatItem.e.size();i++){
											if (chatItem.e.get(i).a == from){
												message.x = chatItem.e.get(i).i;
												break;
											}
										}
								}
								
								// m holds the sender id for chat messages, not the dialog id.
								message.m = from;
								message.r=false;
								message.L=sourceAct;
								message.Q=sourceMid;
								
								if(sourceText!=null)
									message.q =sourceText;
								
								if(emoji){
									SmileyHelper.applySmileys(context,message);
								}
								
								ac.b(message);
								message.P = attachType!=null || hasForward;

								// Same dedupe-then-insert rules as for non-chat messages: a
								// capped, front-inserted list when commentThreads has the chat,
								// otherwise an uncapped list in wallThreads, created on demand.
								if (AccountCache.commentThreads.containsKey(dialogId - 2000000000)){
									//поищем, вдруг это повторная доставка
									ArrayList<ac> messages = AccountCache.commentThreads.get(dialogId - 2000000000);
									boolean alreadyHasThisMessage=false;
									for(int i=0;i<messages.size();i++){
										if(messages.get(i).o == message.o){
											alreadyHasThisMessage=true;
											break;
										}
									}
									if(!alreadyHasThisMessage){
										if(messages.size()>=25)
											messages.remove(messages.size()-1);
										messages.add(0,message);
									}
								}
								else{
									if (!AccountCache.wallThreads.containsKey(dialogId - 2000000000))
										AccountCache.wallThreads.put(dialogId - 2000000000, new ArrayList());
									ArrayList<ac> thread = AccountCache.wallThreads.get(dialogId - 2000000000);
									
									boolean alreadyHasThisMessage=false;
									for(int i=0;i<thread.size();i++){
										if(thread.get(i).o == message.o){
											alreadyHasThisMessage=true;
											break;
										}
									}
								
									if(!alreadyHasThisMessage)
										thread.add(message);
								}
								
							}

							
							// Looks for the dialog entry this message belongs to; if none is found
							// the dialog is loaded from the API below.
							boolean exists = false;
					    	for(int i=0;i<AccountCache.dialogs.size();i++){
					    	
					    		if(!chat){
					    			// Non-chat entries match on m with E false, so a chat entry
					    			// sharing the same m is not taken.
					    			if(AccountCache.dialogs.get(i).m == dialogId && !AccountCache.dialogs.get(i).E){	//кроме этих параметров диалог почти наверняка тот же
						    			exists = true;
						    			
						    			ac dialog=new ac();
						    			dialog.M=emoji;
						    			dialog.m = dialogId;
						    			dialog.z = AccountCache.dialogs.get(i).z;
										dialog.A = AccountCache.dialogs.get(i).A;
										dialog.x = AccountCache.dialogs.get(i).x;
										dialog.t = AccountCache.dialogs.get(i).t;
										dialog.G = AccountCache.dialogs.get(i).G;
										dialog.H = AccountCache.dialogs.get(i).H;
						    			// An incoming message adds one to the previous N, for
						    			// example 3 becomes 4; an outgoing one resets it to 0.
						    			if(!isOutBox)
						    				dialog.N = AccountCache.dialogs.get(i).N+1;
						    			else
						    				dialog.N = 0;
						    			
						    			dialog.q = body;
						    			dialog.p = subject;
						    			dialog.l = timestamp;
						    			dialog.o = messageId;
						    			dialog.s = isOutBox;
						    			dialog.E = chat;
						    			
						    			if(emoji){
											SmileyHelper.applySmileys(context,dialog);
										}
						    			
						    			if(attachType!=null){
							    			d a=new d();
								            dialog.u=new ArrayList<d>();
								        	a.a=attachType; //одиночное вложение из сообщения
								        	dialog.u.add(a);
							    		}
						    			if(hasForward)
						    				dialog.J=new ArrayList<ac>();
						    			
						    			ac.b(dialog);
						    			
						    			// The entry is replaced and moved to position 0, keeping
						    			// the most recently active dialog first; the break right
						    			// after avoids continuing over the shifted indices.
						    			AccountCache.dialogs.remove(AccountCache.dialogs.get(i));
							    		AccountCache.dialogs.add(0,dialog);
										
							    		// No notification for outgoing messages or when
							    		// Lounge.lastSyncTime equals this dialog id.
							    		if(!isOutBox)
							    			if(Lounge.lastSyncTime!=dialogId)
							    				NotificationHelper.addUnreadMessage(dialog,this);
							    		break;
					    			}
					    		}
					    		else{
					    			// Chat entries match on v, the offset-subtracted id, and are
					    			// updated in place rather than replaced, so fields not set
					    			// here keep their values.
					    			if(AccountCache.dialogs.get(i).v == (dialogId - 2000000000)){	//проверяем по id беседы
					    				ac dialog = AccountCache.dialogs.get(i);
					    				dialog.q = body;
					    				dialog.v = dialogId - 2000000000;
					    				dialog.l = timestamp;
					    				dialog.o = messageId;
					    				dialog.M=emoji;
							
										// The sender is parsed again from element 7 because this
										// loop is separate from the message-cache step above.
										String actionParams = block.getString(7);
										JSONObject jo = new JSONObject(actionParams);
									
										from = jo.getLong("from");
										if(from == AccountCache.userId)
											dialog.s = true;
										else
											dialog.s = false;
										// The unread count grows only for messages from other
										// users.
										if(!dialog.s)
											dialog.N=dialog.N+1;
										dialog.E = true;
										dialog.L=sourceAct;
										dialog.Q=sourceMid;
										
										ac.b(dialog);
										dialog.m = from;
										dialog.r=false;
										
										if(emoji){
											SmileyHelper.applySmileys(context,dialog);
							    		}
										
										if(attachType!=null){
							    			d a=new d();
							    			dialog.u=new ArrayList<d>();
								        	a.a=attachType; //одиночное вложение из сообщения
								        	dialog.u.add(a);
							    		}
										
										if(hasForward)
											dialog.J=new ArrayList<ac>();
										
						    			AccountCache.dialogs.remove(AccountCache.dialogs.get(i));
							    		AccountCache.dialogs.add(0,dialog);
										
							    		exists=true;
							    		
							    		// The notification gets a separate object carrying only a
							    		// few fields of the dialog, so NotificationHelper never
							    		// holds the list entry itself.
							    		if(from!=AccountCache.userId) //нет уведомления о своих сообщениях
							    			if(Lounge.lastSyncTime!=dialogId)
							    				{
											    	ac chatDialog = new ac();
											    	chatDialog.v = dialog.v;
											    	chatDialog.q = dialog.q;
											    	chatDialog.E = dialog.E;
											    	chatDialog.p = dialog.p;
											    	chatDialog.z = dialog.z;
											    	chatDialog.A = dialog.A;
											    	chatDialog.o = dialog.o;
							    					NotificationHelper.addUnreadMessage(chatDialog,this);
							    				}
							    		
							    		break;
					    			}
					    		}   
					    		
					    		
					    	}
					    	//get it from api
					    	if(!exists){
					    		
					    		// isUnread takes the outgoing flag and is passed on as out; these
					    		// service fields are the only channel to DialogLoadTask, which
					    		// copies them in onPreExecute before the next update can overwrite
					    		// them.
					    		isUnread=isOutBox;
					    		title=subject;
					    		if(chat){
						    		String actionParams = block.getString(7);
									JSONObject jo = new JSONObject(actionParams);
								
									this.fromId = jo.getLong("from");
					    		}
					    		
					    		//pack
					    		this.isChat = chat;
					    		this.out = isUnread;
					    		this.peerId = dialogId;
					    		this.text = body;
					    		this.date = timestamp;
					    		this.messageId = messageId;
					    		this.attachType = attachType;
					    		this.hasForward = hasForward;
					    		
					    		// On each path onPreExecute runs on this thread during the call,
					    		// so the snapshot is taken immediately.
					    		if(android.os.Build.VERSION.SDK_INT<11){
						    		new DialogLoadTask().execute();
								}
								else{
									executeTask(new DialogLoadTask());
								}
					    		
					    	}
				    		break;
					    case 6:	//сообщения прочитаны, сбрасываем счётчик непрочитанных в диалоге
					        // Element 1 is the peer id and element 2 the message id to mark as
					        // read.
					        Long peerId = block.getLong(1);
					        Long localId = block.getLong(2);
					        
					        // The > comparison matches the read event, and the offset is removed
					        // so the id compares with v.
					        Boolean chatDialog = peerId > 2000000000;
					        if (chatDialog)
					        	peerId-=2000000000;
					        	
					        // Every scanned entry with a matching o is marked read, but the loop
					        // breaks at the first dialog whose counter is reset, so later entries
					        // are not checked.
					        for(int i=0;i<AccountCache.dialogs.size();i++){
					        	if(AccountCache.dialogs.get(i).o == localId){
					        		AccountCache.dialogs.get(i).r=true;
					        	}
					        	
					        	Utils.logInfo(String.valueOf(AccountCache.dialogs.get(i).v));
					        	
					        	// Chats match on v; non-chat dialogs need m equal to the peer and
					        	// v equal to 0.
					        	if (chatDialog){
				        			if(AccountCache.dialogs.get(i).v == peerId){
				        				AccountCache.dialogs.get(i).N=0;
		                    			break;
				        			}
				        		}
					        	else {
					        		if(AccountCache.dialogs.get(i).m == peerId && AccountCache.dialogs.get(i).v == 0){
				        				AccountCache.dialogs.get(i).N=0;
		                    			break;
				        			}
					        	}
					        }
					        break;	
					    case 8:	//ставим флаг пользователю с id = -block[1]
					        // The id is the negated element, e.g. block[1] of -42 gives 42; the
					        // first non-chat dialog and the first friend with that id get t and g
					        // set.
					        long uId = -1*block.getLong(1);
					        
					        if(AccountCache.dialogs!=null){
						        for(int i=0;i<AccountCache.dialogs.size();i++){
						        	if(!AccountCache.dialogs.get(i).E && AccountCache.dialogs.get(i).m == uId){
						        		AccountCache.dialogs.get(i).t=true;
						        		break;
						        	}
						        }
					        }
					        
					        if(AccountCache.friends!=null){
						        for(int i=0;i<AccountCache.friends.size();i++){
						        	if(AccountCache.friends.get(i).a == uId){
						        		AccountCache.friends.get(i).g=true;
						        		break;
						        	}
						        }
					        }
					        break;
					    case 9:	//снимаем флаг у пользователя с id = -block[1]
					        // Mirrors the previous event, clearing t and g on the first match.
					        long uId2 = -1*block.getLong(1);
					        
					        if(AccountCache.dialogs!=null){
						        for(int i=0;i<AccountCache.dialogs.size();i++){
						        	if(!AccountCache.dialogs.get(i).E && AccountCache.dialogs.get(i).m == uId2){
						        		AccountCache.dialogs.get(i).t=false;
						        		break;
						        	}
						        }
					        }
					        
					        if(AccountCache.friends!=null){
					        	for(int i=0;i<AccountCache.friends.size();i++){
					        		if(AccountCache.friends.get(i).a == uId2){
					        			AccountCache.friends.get(i).g=false;
					        			break;
					        		}
					        	}
					        }

					        break;
					    case 51:
					        
					        break;
					    case 61:
	
					        break;
					    case 62:
					        Long.valueOf(Long.parseLong(block.get(1).toString()));

					        break;
					    case 80:	//общий счётчик непрочитанных
					    	// Overwrites the cached total with element 1.
					    	AccountCache.messagesCount=block.getInt(1);
					        break;
			        }
			        
			    }
			    catch (JSONException e)
			    {
			        // Only this update is dropped; the loop continues with the next one.
			        Utils.logError(e.getMessage().toString());
			        continue;
			    }
			}

			// Refreshed once after the loop, and only if a read event was applied.
			if(countersUpdateNeeded)
				NotificationHelper.updateMessageNotification(Lounge.appContext,false);
			
			lastResult=updates.toString();
			// Every completed batch is broadcast within this package only, carrying the raw update
			// text.
			Intent resultIntent = new Intent("com.quavoto.inhaler.broadcast");
			resultIntent.putExtra("com.quavoto.inhaler.broadcast.ACTION", "com.quavoto.inhaler.broadcast.UPDATECOUNTERS");
			resultIntent.putExtra("result", lastResult);
			resultIntent.setPackage(getPackageName());
			sendBroadcast(resultIntent);
			
		} catch (Exception e) {
			// Reached for non-JSON failures, after which the remaining updates and the broadcast
			// are skipped.
			Utils.logError("LongPollService: "+e.getMessage());
		}
	}
	/**
	 * Hand-off fields written by handleUpdates for a message whose dialog is not cached, read only
	 * by DialogLoadTask.onPreExecute.
	 */
	Long peerId;
	String title;
	String text;
	Long date;
	Long messageId;
	Boolean out;
	boolean isChat;
	Long fromId;
	
	String attachType;
	boolean hasForward;
	
	/**
	 * Loads the peer of a dialog missing from the cache and inserts a new dialog entry at the
	 * front of AccountCache.dialogs. Fields are copied from the service before the background step
	 * so later updates cannot change them.
	 */
	class DialogLoadTask extends AsyncTask<Void, Void, Void>{
	    
	     /**
	      * Cleared when loading throws, so onPostExecute skips building the entry but still
	      * broadcasts.
	      */
	     boolean ok=true;
	     
	     Boolean isChat = false;
	     
	     ArrayList<User> users;
	     
	     User user;
	     
	     Long peerId;
	     String title;
	     String text;
	     Long date;
	     Long messageId;
	     Boolean out;
	     Long fromId;
	     String attachType;
	     boolean hasForward;
	     
		  @Override
		  protected Void doInBackground(Void... params) {
		     
		     try{
		    	 // For a non-chat peer the friends list is searched first, then mutualFriends, and
		    	 // only then the API.
		    	 if(!isChat){
		    		 boolean found = false;
		    		 
		    		 for(int i =0; i< AccountCache.friends.size();i++){
		    			 if (AccountCache.friends.get(i).a == peerId){
		    				 found = true;
		    				 user = AccountCache.friends.get(i);
		    				 break;
		    			 }
		    		 }
		    		 
		    		 if (!found)
		    			 for(int i =0; i< AccountCache.mutualFriends.size();i++){
				    			 if (AccountCache.mutualFriends.get(i).a == peerId){
				    				 found = true;
				    				 user = AccountCache.mutualFriends.get(i);
				    				 break;
				    			 }
				    		 }
		    		 
		    		 // A user fetched from the API is added to mutualFriends, so the next message
		    		 // from that peer needs no request; a null result is not cached.
		    		 if (!found){
		    			 user = apiClient.a(peerId, (String) null);
		    			 if(user!=null)
		    				 AccountCache.mutualFriends.add(user);
		    		 }
		    	 }
		    	 else
		    	 {
		    		 // The chat is fetched by the offset-subtracted id with the listed fields; its
		    		 // e becomes the member list and d replaces the title.
		    		 i chat = apiClient.b(peerId - 2000000000L, "photo_50, photo_100, photo_200_orig, online, first_name, last_name");
		    		 users = chat.e;
		    		 title = chat.d;
		    	 }
		     }
		     catch(Exception ex){
		        ok=false;
		        Utils.logError("can't get dialogs. "+ex.getMessage());
		     }
		     return null;
		  }
		  @Override
		  protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread, so AccountCache.dialogs and notifications are touched
			// there, as in handleUpdates.
			if (ok){
				try {
					ac message = new ac();
					if(!isChat){
						message.z = user.c;
						message.A = user.d;
						message.x = user.j;
						message.t=user.g;
					}
					else
					{
						// Members other than the logged-in user have their a and i appended to w
						// and I.
						for(int i=0;i<users.size();i++){
				    		if(users.get(i).a!=AccountCache.userId){
				    			message.w.add(users.get(i).a);
								message.I.add(users.get(i).i);
				    		}

				    	}
						
						message.v=peerId - 2000000000;
						message.E=true;
					}
					
			        message.m= peerId;
			        message.s= out;
			        message.q= text;
			        message.p= title;
			        message.l=date;
			        message.o=messageId;
					message.r=false;
					// A new dialog starts with one unread message and its read flag cleared.
					message.N=1;
					if(attachType!=null){
						d a=new d();
			            message.u=new ArrayList<d>();
			        	a.a=attachType; //одиночное вложение из сообщения
			        	message.u.add(a);
					}

					
					if(hasForward)
						message.J=new ArrayList<ac>();
					
					SmileyHelper.applySmileys(context,message);
					
					// Inserted at position 0 so it appears as the most recent dialog.
					AccountCache.dialogs.add(0, message);
					if(out)
						AccountCache.searchDialogs.add(message);
					else if(Lounge.lastSyncTime!=peerId)
						NotificationHelper.addUnreadMessage(message,context);
					
				} catch (Exception e) {
					Utils.logError(e.getMessage());
				}

			}
			
			// Sent whether or not loading succeeded, carrying the lastResult of the batch that was
			// current at that moment.
			Intent resultIntent = new Intent("com.quavoto.inhaler.broadcast.ACTION");
			resultIntent.putExtra("result", lastResult);
			resultIntent.setPackage(getPackageName());
			sendBroadcast(resultIntent);
		  }
		  /**
		   * Runs on the thread that started the task, before handleUpdates moves on, so these
		   * copies match the message that triggered the load.
		   */
		  @Override
		  protected void onPreExecute() {
		     super.onPreExecute();
		     peerId= LongPollService.this.peerId;
		     text= LongPollService.this.text;
		     title=LongPollService.this.title;
		     date=LongPollService.this.date;
		     messageId=LongPollService.this.messageId;
		     out = LongPollService.this.out;
		     isChat = LongPollService.this.isChat;
		     fromId = LongPollService.this.fromId;
		     attachType = LongPollService.this.attachType;
		     hasForward = LongPollService.this.hasForward;
		     
		     if(isChat){
		    	 users = new ArrayList<User>();
		     }
		     else{
		    	 user = new User();
		     }
		  }
		}
	
	/**
	 * Background loop that keeps a poll connection open until it is cancelled, the user changes,
	 * the idle timeout passes or a request fails.
	 */
	public class LongPollTask extends AsyncTask<Void, String, Void> {
		
		//id пользователя, для которого запущен longpoll
		Long ownerId;
		 /**
		  * Captured once at the start; each later check against AccountCache.userId ends the loop
		  * if another user has logged in.
		  */
		 @Override
		  protected Void doInBackground(Void... params) {
		     ownerId=AccountCache.userId;
		     try
		     {
			     // pushEnabled is set on every pass and cleared on each exit path that returns.
			     while(!isCancelled()){
			    	 
			    	 Lounge.pushEnabled = true;
			    	 
			    	 if(ownerId!=AccountCache.userId) //user is not the same. Stop longpoll.
			    	 {
			    		 Lounge.pushEnabled = false;
			    		 return null;
			    	 }
			    	 
			    	 // Stops the service only when AppFlags.retryCount is 0, server details exist
			    	 // and at least pollTimeout has passed since the background-enter time, e.g.
			    	 // 280000 ms elapsed against the 270000 ms limit.
			    	 if(AppFlags.retryCount==0 && server!=null && (System.currentTimeMillis() - Utils.getBackgroundEnterTime() >= pollTimeout))
			    	 {
			    		 server=null;
			    		 Lounge.pushEnabled = false;
			    		 Utils.logInfo("LongPollService: stopping longPoll");
			    		 LongPollService.this.stopSelf();
			    		 return null;
			    	 }
			    	 
				     // A null server, from start-up, a token change or an earlier failure,
				     // triggers a fresh fetch.
				     if (server==null) {
				    	 try {
				    		 server=apiClient.j();
						 } catch (Exception e) {
							 
							 Lounge.pushEnabled = false;
							 
							 // An aa exception with a equal to 17 opens the validation screen with
							 // the URL in its field b; one with a equal to 884 clears the cache
							 // and sends the user to MainActivity with EXIT set; any other failure
							 // simply ends the loop.
							 if (e instanceof aa){
								 if (((aa) e).a == 17){
									 
									long last_verify_time = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_validation_time", 0);
									
									// The preference value limits the validation screen to once
									// per 20 seconds; a missing value reads as 0, so the first
									// time always passes.
									if(System.currentTimeMillis() - last_verify_time >= 20*1000){//сколько времени прошло с последней валидации
										 Intent validationIntent = new Intent(context, ValidationActivity.class);
										 validationIntent.putExtra("redirect_url", ((aa) e).b);
										 // NEW_TASK is required when an activity is started from a
										 // service context.
										 validationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										 validationIntent.putExtra("from_longpoll", true);
										 LongPollService.this.startActivity(validationIntent);
									 }
									 
									 return null;
								 }
								 else if (((aa) e).a == 884){
									Utils.clearAccountCache();
									Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
									mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									mainIntent.putExtra("EXIT", true);
									LongPollService.this.startActivity(mainIntent);
									return null;
								 }
							 }
							 return null;
						 }
	                }
	                
	                // Guards against a fetch that returned null without throwing.
	                if (server==null){
	                	return null;
	                }
	                
	                // wait=25 asks the server to hold the request for up to 25 seconds; server[2]
	                // carries the last timestamp so only newer updates come back.
	                String url = "https://"+server[1]+"?act=a_check&key="+server[0] +
	                				 "&ts="+server[2] +"&wait=25&mode=2&version=1";
	                Utils.logInfo("DO="+url.replace("key="+server[0], "key=***"));
	                
	                if(ownerId!=AccountCache.userId){ //пользователь уже другой
	                	Lounge.pushEnabled = false;
		    			return null;
		    		}
	                
	                // A null response stops the loop and clears the server, leaving the next start
	                // command to launch a new task.
	                String resp = apiClient.a(url);
	                if (resp == null) {
	                	Lounge.pushEnabled = false;
	                	server=null;
	                		return null; 
	                }
	               
	                if (resp != null) {
		                try{
		                	Utils.logError("LongPollService: response: "+resp);
		                	JSONObject responseObject = new JSONObject(resp);
		                	// A response with failed clears the server, so the next pass fetches
		                	// fresh details instead of retrying the old key.
		                	if(responseObject.has("failed")){
		                		server=null;
		                		continue;
		                	}
		                	if(ownerId!=AccountCache.userId) //пользователь уже другой
		                	{
		                		Lounge.pushEnabled = false;
		    	    			return null;
		                	}
		                	
		                	// getString throws on a missing ts instead of returning null, so that
		                	// case reaches the JSONException handler below, which also clears the
		                	// server.
		                	if(responseObject.getString("ts")==null){
		                		server=null;
		                		Lounge.pushEnabled = false;
		                		continue;
		                	}
		                	String timestamp = responseObject.getString("ts");
		                	JSONArray updates = responseObject.getJSONArray("updates");
		                	// Empty batches only advance the timestamp, with no main-thread work
		                	// or broadcast.
		                	if (updates.length() == 0)
		                	{
		                		if(server!=null && !isCancelled())
		                			server[2] = timestamp;
		                		continue;
		                    }
		                	if(ownerId!=AccountCache.userId) //пользователь уже другой
		                	{
		                		Lounge.pushEnabled = false;
		    	    			return null;
		                	}
		                	// Updates cross to the main thread as text and are applied there; the
		                	// timestamp advances afterwards, and not after cancellation.
		                	publishProgress(updates.toString()); //данные обрабатываются в onProgressUpdate
		                    if(server!=null && !isCancelled())
		                    	server[2] = timestamp;
		                    
		                    }
		                catch (JSONException e){
		                	// A malformed response resets the server and the loop carries on with
		                	// a fresh fetch.
		                	server=null;
		                	Lounge.pushEnabled = false;
		                	Utils.logError("LongPollService: Exception. Continue.");
		                	continue;
		                }
	                }
			     }
		     }
		     catch (Exception ex){
		    	 Utils.logError("FUCK"+ex.toString());
		     }
		     
		     return null;
		  }
		  @Override
		  protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		  }
		  @Override
		  protected void onPreExecute() {
		     super.onPreExecute();
		  }
	
		  /**
		   * Runs on the main thread for each published batch, rebuilding the array from its text
		   * and passing it to handleUpdates; text that fails to parse drops only that batch.
		   */
		  @Override
		  protected void onProgressUpdate(String... values) {
		     super.onProgressUpdate(values);
		     
		     Utils.logDebugLine("values size= "+values.length);
			 Utils.logDebugLine("values[0]= "+values[0]);
		     JSONArray updates;
		     try {
		    	 updates = new JSONArray(values[0]);
		    	 handleUpdates(updates);
			
		     } catch (JSONException e) {
				e.printStackTrace();
			}
		     
		  }
	}

}
