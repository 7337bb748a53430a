/*
 * Binds each LoginAccount to a login_list_item row. Account type 0 gets a name and avatar, and an
 * attached Last.fm collection shows its user's name. The delete button removes the account from
 * the list given to the constructor, which ArrayAdapter also uses, so the caller's list and the
 * row count change together. With confirmDelete, a dialog asks first and Lounge.removeAccount is
 * called as well.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LoginAccountAdapter extends ArrayAdapter<LoginAccount> {
	private final Activity activity;
	private final List<LoginAccount> accounts;
	/**
	 * Display options fixed at construction; showDelete sets the delete button's visibility and
	 * confirmDelete picks its click behaviour.
	 */
	private boolean showDelete = false;
	private boolean confirmDelete = false;
	private boolean showExtra = false;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private boolean nameInWhite = false;


	static class ViewHolder {
		protected TextView nameView;
		protected ImageView avatarView;
		protected ImageButton deleteButton;
		protected View lastfmLayout;
		protected TextView lastName;
		protected Button addLastfmButton;
		protected ImageButton settingsButton;
	}

	Typeface typeface;
	LoginAccountAdapter self;
	public LoginAccountAdapter(Activity activity, ArrayList<LoginAccount> accounts,
			boolean showDelete, boolean confirmDelete, boolean showExtra) {
		super(activity, R.layout.login_list_item, accounts);
		this.activity = activity;
		this.accounts = accounts;
		this.showDelete = showDelete;
		this.confirmDelete = confirmDelete;
		this.showExtra = showExtra;
		typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-LIGHT.TTF");
		inflater = (LayoutInflater) this.activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Gives the anonymous click listeners a reference to this adapter for removal and refresh.
		self = this;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View rowView = null;
		ViewHolder viewHolder = null;
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call; the holder is set as its tag and read straight back
		// below.
		rowView = inflater.inflate(R.layout.login_list_item, null, false);
		// configure view holder
		viewHolder = new ViewHolder();
		viewHolder.nameView = (TextView) rowView
				.findViewById(R.id.loginListItemName);
		viewHolder.avatarView = (ImageView) rowView
				.findViewById(R.id.loginListItemAvatar);
		viewHolder.deleteButton = (ImageButton) rowView
				.findViewById(R.id.loginListItemDeleteButton);
		// Buttons inside a row are made non-focusable so the list row itself can still receive
		// item clicks.
		viewHolder.deleteButton.setFocusable(false);
		viewHolder.lastfmLayout = rowView.findViewById(R.id.lastfmLayout);
		viewHolder.lastName = (TextView)rowView.findViewById(R.id.lastName);
		viewHolder.addLastfmButton = (Button) rowView
				.findViewById(R.id.addLastAccButton);
		viewHolder.addLastfmButton.setFocusable(false);
		viewHolder.settingsButton = (ImageButton) rowView
				.findViewById(R.id.settingsButton);
		viewHolder.settingsButton.setFocusable(false);

		rowView.setTag(viewHolder);
		// Held final so the delete listeners remove this exact object.
		final LoginAccount account = accounts.get(position);

		// fill data
		viewHolder = (ViewHolder) rowView.getTag();
		LoginAccount item = accounts.get(position);
		if (item != null) {
			// Only type 0 is filled in; other types leave the name and avatar views as inflated.
			switch (item.accountType) {
			case 0:
				viewHolder.nameView.setText(item.user.c
						+ " " + item.user.d);
				// AppPreferences.appearanceFlag selects which display options the avatar uses.
				imageLoader.displayImage(item.user.j,
						viewHolder.avatarView, AppPreferences.appearanceFlag ? Lounge.avatarOptions :
						Lounge.photoOptions);
				break;
			default:
				break;
			}
		}
		if (nameInWhite){
			viewHolder.nameView.setTextColor(Color.WHITE);
		}
		// Without confirmation, deletion only changes the list; the confirmed path also calls
		// Lounge.removeAccount with the user's a field.
		if (!confirmDelete) {
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {				
						// Removing from the shared list and then notifying keeps the adapter's
						// count in step with the data.
						self.accounts.remove(account);
						self.notifyDataSetChanged();		
				}
			});
		} else {
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setMessage(activity.getResources().getString(
							R.string.areYouSure));
					builder.setTitle(activity.getResources().getString(
							R.string.removeAcc));
					builder.setPositiveButton(
							activity.getResources().getString(R.string.remove),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Lounge.removeAccount(account.user.a);
									self.accounts.remove(account);
									self.notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(
							activity.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.show();
				}
			});
		}		
		// An attached Last.fm collection shows its layout and hides the add button; otherwise the
		// whole Last.fm layout is hidden.
		if (account.lastfm!=null){
			viewHolder.lastfmLayout.setVisibility(View.VISIBLE);
			viewHolder.lastName.setText(account.lastfm.getUser().getName());
			viewHolder.addLastfmButton.setVisibility(View.GONE);
		}else{
			viewHolder.lastfmLayout.setVisibility(View.GONE);
		}
		// The listener is attached in every case; showDelete only decides whether the button can
		// be seen.
		if (showDelete) {
			viewHolder.deleteButton.setVisibility(View.VISIBLE);
		} else {
			viewHolder.deleteButton.setVisibility(View.GONE);
		}
		return rowView;
	}
}
