/*
 * Shows one message in a fragment. onCreate rebuilds the message and any forwarded users from the
 * fragment arguments, and onCreateView binds the views. onViewCreated then either renders at once
 * with showMessage or, when no message could be built, fetches it by id on a background task that
 * renders when it finishes. The menu opens a reply screen, opens a dialog screen with the sender
 * or chat details, or starts a recipient picker. The picker's result, through onActivityResult,
 * asks for text and sends it on a second background task. The message field is shared by all of
 * these paths.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.MessageView;
import com.perm.kate.api.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class SingleMessageFragment extends Fragment {
	/**
	 * Set in onCreate from the arguments or by MessageLoadTask. Null means nothing has been
	 * rendered; showMessage and the reply and dialog actions check for it.
	 */
	com.perm.kate.api.ac message;
	/**
	 * Read only from the uid argument, so it stays 0 when the message had to be fetched; the
	 * avatar click opens this id.
	 */
	long userId;
	TextView nameView, dateView, forView, titleView;
	ImageView avatarView;
	long messageId;
	/**
	 * Raw JSON strings from the users_fwd argument. onCreate parses them into forwardUsers, which
	 * showMessage hands to the message before drawing it.
	 */
	ArrayList<String> forwardUserIds;
	ArrayList<User> forwardUsers;
	ViewGroup attachLayout;
	/**
	 * Copied from message.s in onCreate, or by the load task when an owner was found. When true,
	 * onCreateOptionsMenu hides the reply item.
	 */
	boolean isChat=false;
	ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Needs the views bound in onCreateView and an attached activity, since it reads resources
	 * through getActivity. When message.s is true, the header shows the account's own photo and
	 * name, and forView shows the messageFor text followed by message.z and message.A. Otherwise
	 * the header uses message.x, z and A directly.
	 */
	void showMessage(){
		if(message!=null){
			if(forwardUsers!=null)
				message.a(forwardUsers);
	        if(message.s){
	        	imageLoader.displayImage(AccountCache.photoUrl,avatarView, Lounge.avatarOptions);
	        	nameView.setText(AccountCache.firstName+ " "+AccountCache.lastName);
	        	forView.setText(getActivity().getResources().getString(R.string.messageFor)+" " +message.z + " " + message.A);
	        	this.forView.setVisibility(View.VISIBLE);
	        }else{
	        	imageLoader.displayImage(message.x,avatarView, Lounge.avatarOptions);
	        	nameView.setText(message.z + " " + message.A);
	        }
	        avatarView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.startProfile(userId);
					
				}
			});
	        
	        
	        
	        float scale = getActivity().getResources().getDisplayMetrics().density;
	       
	        // Each call appends another MessageView to attachLayout without removing earlier ones.
	        MessageView mv=new MessageView(getActivity(), scale);
			mv.enableTextSelection();
			mv.setMessage(message);
			attachLayout.addView(mv);
			
	        
	       
	        dateView.setText(Utils.formatDateTime(message.l, true));
	        // Titles starting with three dots stay hidden, so titleView keeps its layout
	        // visibility.
	        if(!message.p.startsWith("...")){
		        titleView.setText(message.p);
		        titleView.setVisibility(View.VISIBLE);	
	        }
		}	
	}
	/**
	 * Fetches the message by messageId, then its owner, and copies the owner's d, c and j into
	 * message.A, z and x. success stays true unless an exception was thrown, and only then is the
	 * message rendered.
	 */
	class MessageLoadTask extends AsyncTask<Object, Void, Void>{
		boolean success=true;
			@Override
			protected Void doInBackground(Object... params) {
				com.perm.kate.api.a_2 api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId, getActivity());
	    		try{
	    			// Assigned on the worker thread; showMessage reads it later in onPostExecute
	    			// on the main thread.
	    			message=api.f(Long.valueOf(messageId));
	    			User owner=api.a(Long.valueOf(message.m), (String) null);
	        		if(owner!=null){
	        			message.A=owner.d;
	        			message.z=owner.c;
	        			message.x=owner.j;
	        			isChat=message.s;
	        		}
	    		}	catch (Exception ex) {
					success=false;
					Utils.logError("Can't get audios. " + ex.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				// A rendering exception is logged here instead of being thrown on the main thread.
				try{
					if(success){
					    showMessage();
					}
				}catch(Exception ex){
					Utils.logError("Can't set audios. " + ex.getMessage());
				}
				
			}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View res=inflater.inflate(R.layout.vk_single_message_fragment, null);
		this.nameView=(TextView)res.findViewById(R.id.vkSingleMessageName);
		this.dateView=(TextView)res.findViewById(R.id.vkSingleMessageDate);
		this.titleView=(TextView)res.findViewById(R.id.vkSingleMessageTitle);
		this.forView=(TextView)res.findViewById(R.id.vkSingleMessageFor);
		this.avatarView=(ImageView)res.findViewById(R.id.vkSingleMessageAvatar);
		this.attachLayout=(ViewGroup)res.findViewById(R.id.vkSingleMessageAttachLayout);
		return res;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Any exception in this block is swallowed. If the JSON parse fails, message stays null
		// but messageId is already set, so onViewCreated can still fetch the message by id.
		Bundle args=getArguments();
		if(args!=null){
		    try{
		    	messageId = args.getLong("message_id");
		    	message = com.perm.kate.api.ac.a(new JSONObject(args.getString("unparsedMessage")), false, 0L, false, 0L);
		    	message.z=args.getString("first_name");
		    	message.A=args.getString("last_name");
		    	userId=args.getLong("uid");
		    	message.x = args.getString("photo");
		    	this.forwardUserIds=args.getStringArrayList("users_fwd");
		    	if(forwardUserIds!=null)
					 try{
					 forwardUsers=new ArrayList<User>();
					 for (int i = 0; i < forwardUserIds.size(); i++) {
						 Utils.logError("USER: "+forwardUserIds.get(i));
						// Each entry is one user's JSON, and the raw string is also kept in
						// user.av. A failing entry ends the loop, keeping the users parsed before
						// it.
						User user = User.a(new JSONObject(forwardUserIds.get(i)));
						user.av=forwardUserIds.get(i);
						 forwardUsers.add(user);
						 }
    
					 }catch(Exception ex){}
		    	isChat=message.s;
		    }catch(Exception ex){
		    	
		    }
		}

	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vk_single_message, menu);
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem reply=menu.findItem(R.id.vkSingleMessageReply);
		if(isChat)
			reply.setVisible(false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res=true;
		switch(item.getItemId()){
		case R.id.vkSingleMessageReply:
			if(message==null)
				break;
			Intent openWallIntent = new Intent(getActivity(), FloatingActivity.class);
			openWallIntent.putExtra("fragment", 5);
			openWallIntent.putExtra("owner_id", message.m);
			openWallIntent.putExtra("title",message.p);
			startActivity(openWallIntent);
			
			break;
		case R.id.vkSingleMessageOpenDialog:
			if(message==null)
				break;
			Intent intent=new Intent(getActivity(), VkDialogActivity.class);
			// A positive message.v is sent as chat_id; otherwise message.m goes as user_id, so
			// only one of the two extras is set.
			if(message.v>0)
		    	intent.putExtra("chat_id", message.v);
		    else
		        intent.putExtra("user_id",message.m); 
	    	intent.putExtra("first_name",message.z);
	    	intent.putExtra("last_name",message.A);
	    	intent.putExtra("user_photo", message.x);
	    	startActivity(intent);
			break;
	    case R.id.forward:
        	// Request code 123 must match the case handled in onActivityResult.
        	Intent fwd=new Intent(getActivity(), MainFragmentActivity.class);
        	fwd.putExtra("fragment", 6);
        	fwd.putExtra("select", true);
            // the picked recipient comes back in onActivityResult
            startActivityForResult(fwd, 123);
			break;
		default:
			res=super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Rendering waits until here so that the views from onCreateView are bound.
		if(message!=null)
			showMessage();
		else
		   new MessageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null); 
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(final int requestCode,final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 123:
            	// A cancelled pick or missing data shows no dialog.
            	if (resultCode == Activity.RESULT_OK && data != null) {
            		AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
            		
	            	LinearLayout layout = new LinearLayout(getActivity());
	                layout.setOrientation(LinearLayout.VERTICAL);
	                layout.setGravity(Gravity.CENTER_HORIZONTAL);
					 final EditText messageEdit = new EditText(getActivity());
					 layout.setPadding(20, 20, 20, 5);
					 messageEdit.setHint(R.string.composemessage);
		            layout.addView(messageEdit);
	                alert.setView(layout);	
	                // Both ids default to 0 when absent. They are passed as user id, chat id, then
	                // text, the order SendMessageTask reads params in.
	                final long chatId=data.getLongExtra("chat_id", 0);
            	    // This local shadows the userId field, which stays unchanged.
            	    final long userId=data.getLongExtra("user_id", 0);
            	    alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int whichButton) {
            	    	new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, chatId, messageEdit.getText().toString());  
            	        
            	      }
            	    });
            	            
            	    alert.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
            	      public void onClick(DialogInterface dialog, int whichButton) {
            	        dialog.cancel();
            	      }
            	    });

            	    alert.show();
               
                }  
            	break;
        }
	}
	/**
	 * Sends the typed text to the picked user or chat with a one-element list holding message.o. A
	 * toast confirms only when no exception was thrown.
	 */
	class SendMessageTask extends AsyncTask<Object, Void, String>{
		long recipientId;
		long chatId;
		boolean success=true;
		@Override
		protected String doInBackground(Object... params) { 
		    // Autoboxed long arguments arrive as Long, so these casts depend on the argument order
		    // used in onActivityResult.
		    recipientId = (Long)params[0];
		    chatId=(Long)params[1];
		    String messageText=(String)params[2];
		    Utils.logError("uid="+String.valueOf(recipientId)+ " ci="+String.valueOf(chatId));
    		try{
			com.perm.kate.api.a_2 api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
			ArrayList<Long> fwd=new ArrayList<Long>();
			fwd.add(message.o);
			api.a(recipientId, chatId, messageText, null, null, null, fwd, null, null, null, null);
    		}	catch (Exception ex) {
				success=false;
				Utils.logError("Can't send message. " + ex.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Showing the toast needs a live activity; any exception here is dropped.
			try{
				if(success){
					Toast.makeText(getActivity(), getString(R.string.messagesent), Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ex){
				
			}
			
		}

	}
}
