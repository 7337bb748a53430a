/*
 * Builds and shows a non-cancelable dialog for giving a user a role in the community identified by
 * targetId, optionally with a contact entry. The role starts from the user's current value u.az
 * and is updated by the radio buttons. The contact checkbox and fields are prefilled from group.I.
 * On OK, a background thread sends the change through api.a. Only when that call returns true does
 * a Handler, created on the UI thread, update group.I to match and notify the AdminChangeListener.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Group;
import com.perm.kate.api.User;
import com.perm.kate.api.a_2;
import com.perm.kate.api.o;

public class MakeAdminDialog {
	boolean notify=false;
	String note;
	String role="moderator";
	long userId=0;
	long targetId=0;
	boolean isPublic=false;
	Activity activity;
	User user;
	Group group;
	a_2 api;
	/**
	 * Set in showDialog, and cleared by both the OK handler and the cancel listener.
	 */
	boolean isShowing;
	AdminChangeListener listener;

	public MakeAdminDialog(Activity act, User u, Long targetId, Group group) {
		activity = act;
		this.userId = u.a;
		this.targetId = targetId;
		this.user = u;
		this.group = group;
		api = new a_2(AccountCache.token, AppConfig.appId);
		// role must be non-null, since showDialog calls role.equals without a null check.
		role = u.az;

	}

	public void showDialog() {
		this.isShowing = true;
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View promoterView = View.inflate(activity, R.layout.promoter, null);

		ImageView img =(ImageView) promoterView.findViewById(R.id.image);
		TextView tw = (TextView) promoterView.findViewById(R.id.text);
		tw.setText(user.c + " " + user.d);
		ImageLoader.getInstance().displayImage(user.j, img, Lounge.avatarOptions);
		final RadioButton rb1= (RadioButton) promoterView.findViewById(R.id.radioButton1);
		final RadioButton rb2= (RadioButton) promoterView.findViewById(R.id.radioButton2);
		final RadioButton rb3= (RadioButton) promoterView.findViewById(R.id.radioButton3);
		final CheckBox cb = (CheckBox) promoterView.findViewById(R.id.checkBox);
		final EditText et=(EditText) promoterView.findViewById(R.id.editText1);
		final EditText et2=(EditText) promoterView.findViewById(R.id.editText2);
		final EditText et3=(EditText) promoterView.findViewById(R.id.editText3);
		
		final ViewGroup groupContacts=(ViewGroup) promoterView.findViewById(R.id.contacts);
		
		RadioGroup radioGroup = (RadioGroup) promoterView.findViewById(R.id.radioGroup);
		
		// For a creator, the role choice is hidden, so role stays "creator" and is sent unchanged.
		if (role.equals("creator"))radioGroup.setVisibility(View.GONE);
		
		
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				groupContacts.setVisibility(isChecked?View.VISIBLE:View.GONE);
			}
		});
		
    // If the user already has an entry in group.I, the checkbox is ticked and the entry's b text
    // is put in the first field.
    if (group!=null && group.I!=null){
    for (int i=0; i<group.I.size(); i++){
    	o gu=group.I.get(i);
    		if (gu.a==userId){
    			cb.setChecked(true);
    			et.setText(gu.b);
    		}
    	}
    }
    // A role other than these three leaves no radio button checked until the user picks one.
    if (role.equals("moderator"))rb1.setChecked(true);
    else if (role.equals("editor"))rb2.setChecked(true);
    else if (role.equals("administrator"))rb3.setChecked(true);
    
    rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			if (isChecked)role="moderator";
		}
	});
    rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			if (isChecked)role="editor";
		}
	});
    rb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			if (isChecked)role="administrator";
		}
	});
		
		
		builder.setView(promoterView);
		builder.setTitle(activity.getString(R.string.make_admin));
		// Back presses and outside touches do not close the dialog; only the two buttons do.
		builder.setCancelable(false);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						isShowing = false;

						// Updates the group's local contact list once the server accepted the change
						final Handler handler = new Handler(new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								boolean found=false;
								 // Requires group and group.I to be non-null once the request
								 // succeeds. Removing an entry is followed by i-- so the element
								 // that moves into slot i is still checked; for example, removing
								 // index 2 of 4 re-examines the new index 2.
								 for (int i=0; i<group.I.size(); i++){
								    	o gu=group.I.get(i);
								    		if (gu.a==userId){
								    			found=true;
								    			if (isPublic)gu.b=note;
								    			else {group.I.remove(gu); i--;}
								    		}
								    }
								// A public contact for a user with no existing entry is appended
								// as a new entry.
								if (!found && isPublic){
									o gu=new o();
									gu.b=note;
									gu.a=userId;
									group.I.add(gu);
								}
								if (listener!=null)listener.onUserUpdated(user);
								return true;
							}
						});

						new Thread(new Runnable() {
							public void run() {
								try {
									// note and isPublic are stored in fields before the request,
									// so the handler later applies the same values that were sent.
									note=et.getText().toString();
									isPublic=cb.isChecked();
									// Only a true result updates local state. A false result, or
									// an exception (which is just printed), leaves group.I
									// unchanged and does not call the listener.
									if (api.a(targetId, userId, role, isPublic, note, et2.getText().toString(), et3.getText().toString()))
										handler.sendEmptyMessage(0);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				});
		builder.setNegativeButton(activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling triggers the OnCancelListener below, which clears isShowing.
						dialog.cancel();
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// isShowing is cleared on cancel and on the positive button.
				isShowing = false;
			}
		});

		builder.show();
	}

	public void setListener(AdminChangeListener listener) {
		this.listener = listener;
	}

}
