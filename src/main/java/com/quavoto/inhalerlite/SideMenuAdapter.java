/*
 * Binds a list of SideMenuItem records to side-menu rows and picks one of ten row layouts from
 * each item's type string. getItemViewType maps the type to a code from 0 to 9, and
 * getViewTypeCount declares ten codes. getView inflates the matching layout once for each new row,
 * caches its child views in a ViewHolder stored as the row's tag, and refills it from the item on
 * every call. Plain entries (code 0) take their label, icon and counter from the type prefix and
 * from counts in AccountCache. Their look also depends on editMode, the list's checked position,
 * and theme settings in Lounge and AppPreferences.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SideMenuAdapter extends ArrayAdapter<SideMenuItem>{
	private final Activity activity;
	private final List<SideMenuItem> items;
	private LayoutInflater inflater = null;

	/**
	 * Loaded once in the constructor from the app's assets, then applied to titles and counters in
	 * several row types.
	 */
	Typeface typeface;

	/**
	 * Set only through setEditMode; when true, plain entries show their drag handle and hide their
	 * counter.
	 */
	private boolean editMode;

	/**
	 * May be null, and getView then skips the checked-item icon tint.
	 */
	ListView listView;

	ImageLoader imageLoader = ImageLoader.getInstance();

	public SideMenuAdapter(Activity activity, ArrayList<SideMenuItem> data, ListView listView) {
		super(activity, R.layout.side_menu_item, data);
		this.activity = activity;
		this.items = data;
		typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-MEDIUM.ttf");
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = listView;
	}

	/**
	 * Caches the child views found at inflation so that recycled rows skip findViewById. Each row
	 * type fills only the fields its layout has, and the rest stay null; a code-5 row's holder has
	 * none set.
	 */
	class ViewHolder {
		protected TextView titleView;
		protected TextView counterView;
		protected ImageView iconView;
		protected View selectedLayout;
		protected View backgroundLayout;
		protected ImageView dragHandle;
		protected View itemLayout;
		protected View dividerView;
		protected View counterBackground;
		protected ImageButton actionButton;
	}

	/**
	 * Expects a layout that holds every id looked up here, plus a counter_background that has a
	 * background drawable. That drawable is tinted by multiplying it with the theme's overlay
	 * color.
	 */
	private void bindViewHolder(ViewHolder holder, View convertView){
		holder.titleView = (TextView) convertView.findViewById(R.id.sidemenuText);
		holder.counterView = (TextView)convertView.findViewById(R.id.sidemenuCounter);
		holder.selectedLayout = (View)convertView.findViewById(R.id.sidemenuitemSelectedLayout);
		holder.backgroundLayout = (View)convertView.findViewById(R.id.sidemenuitemBackgroundLayout);
		holder.dragHandle = (ImageView) convertView.findViewById(R.id.drag);
		holder.iconView = (ImageView) convertView.findViewById(R.id.image);
		holder.itemLayout = (View)convertView.findViewById(R.id.layout);
		holder.counterBackground = (View) convertView.findViewById(R.id.counter_background);
		holder.counterBackground.getBackground().setColorFilter(
				Lounge.themeManager.overlayColor, PorterDuff.Mode.MULTIPLY);
		// The first state set that matches wins, so an activated row gets the overlay color and
		// any other row, pressed or not, gets 0xff212121.
		if(Lounge.adaptiveLayout){
			final int[][] states = new int[][] {
					new int[]{-android.R.attr.state_pressed, -android.R.attr.state_activated},
					new int[]{android.R.attr.state_pressed, -android.R.attr.state_activated},
					new int[]{android.R.attr.state_activated},
			};
			final int[] colors = new int[] {
					0xff212121,
					0xff212121,
					Lounge.themeManager.overlayColor
			};
			ColorStateList myList = new ColorStateList(states, colors);
			holder.titleView.setTypeface(typeface);
			holder.titleView.setTextColor(myList);
			holder.counterView.setTypeface(typeface);
		}
		// The background is transparent when the row is neither pressed nor activated, and a faint
		// translucent black (alpha 0x10) when activated. A row that is pressed but not activated
		// matches neither entry.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{-android.R.attr.state_pressed,  -android.R.attr.state_activated}, new ColorDrawable(Color.TRANSPARENT));
		sld.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(0x10000000));
		// setBackground needs API 16 (JELLY_BEAN); older versions fall back to
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			holder.backgroundLayout.setBackground(sld);
		else
			holder.backgroundLayout.setBackgroundDrawable(sld);
	}

	/**
	 * notifyDataSetChanged makes the list call getView again, so every visible plain entry
	 * switches its drag handle and padding at once.
	 */
	public void setEditMode(boolean edit){
		editMode = edit;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position){
		int type = 0;
		try{
			SideMenuItem item = items.get(position);
			if(item.type.equals("divider"))
				type = 1;
			else if(item.type.startsWith("birthday"))
				type = 2;
			else if(item.type.startsWith("upcoming_event"))
				type = 3;
			else if(item.type.startsWith("lastfm"))
				type = 4;
			else if(item.type.startsWith("divider_textless"))
				type = 5;
			else if(item.type.equals("user"))
				type = 6;
			else if(item.type.equals("group_s"))
				type = 7;
			else if(item.type.equals("filter"))
				type = 8;
			else if(item.type.equals("divider_search"))
				type = 9;
			else
				type =0;
		}catch(IndexOutOfBoundsException e){
			Utils.logError("Index out of bounds");
		}
		return type;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		// The code chooses both the layout for a new row and the binding branch below. Since
		// getViewTypeCount reports ten codes, the list recycles a row only into a position of the
		// same code, so the tagged holder has that code's fields.
		final int itemType = getItemViewType(position);
		final ViewHolder holder;
		if (row == null) {
			holder = new ViewHolder();
			// A 6 dp left indent used by rows of codes 4, 6, 7 and 8.
			int leftPadding = Utils.dpToPx(6);
			switch(itemType){
			case 0:
				// Plain entries use the material layout when Lounge.adaptiveLayout is set.
				int layout = Lounge.adaptiveLayout ? R.layout.side_menu_item_material : R.layout.side_menu_item;
				row = inflater.inflate(layout, null, false);
				bindViewHolder(holder, row);
				break;
			case 1:
				row = inflater.inflate(R.layout.side_menu_divider, null, false);
				holder.titleView = (TextView)row.findViewById(R.id.textView);
				holder.dividerView = (View)row.findViewById(R.id.view);
				holder.titleView.setTypeface(typeface);
				break;
			case 2:
				row = inflater.inflate(R.layout.side_menu_reminder_item, null, false);
				holder.titleView = (TextView) row.findViewById(R.id.textView);
				holder.iconView = (ImageView) row.findViewById(R.id.image);
				break;
			case 3:
				row = inflater.inflate(R.layout.side_menu_reminder_item, null, false);
				holder.titleView = (TextView) row.findViewById(R.id.textView);
				holder.iconView = (ImageView) row.findViewById(R.id.image);
				break;
			case 4:
				row = inflater.inflate(R.layout.side_menu_item_material, null, false);
				bindViewHolder(holder, row);
				// Code-4 rows get their fixed icon and title once, at inflation. The binding
				// switch below has no case for 4 or 5, so these rows are never refilled.
				holder.iconView.setImageResource(R.drawable.ic_lastfm);
				holder.titleView.setText(activity.getString(R.string.last_fm_lib));
				holder.counterView.setVisibility(View.GONE);
				holder.itemLayout.setPadding(leftPadding, 0, 0, 0);
				break;
			case 5:
				row = inflater.inflate(R.layout.side_menu_divider_textless, null, false);
				break;
			case 6:
				row = inflater.inflate(R.layout.side_menu_item_material, null, false);
				bindViewHolder(holder, row);
				// The chat button is made non-focusable so that a tap elsewhere on the row still
				// reaches the list's item click.
				holder.actionButton = (ImageButton)row.findViewById(R.id.chat_button);
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.actionButton.setFocusable(false);
				holder.counterView.setVisibility(View.GONE);
				holder.itemLayout.setPadding(leftPadding, 0, 0, 0);
				break;
			case 7:
				row = inflater.inflate(R.layout.side_menu_item_material, null, false);
				bindViewHolder(holder, row);
				holder.counterView.setVisibility(View.GONE);
				holder.itemLayout.setPadding(leftPadding, 0, 0, 0);
				break;
			case 8:
				row = inflater.inflate(R.layout.side_menu_item_material, null, false);
				bindViewHolder(holder, row);
				holder.counterView.setVisibility(View.GONE);
				holder.itemLayout.setPadding(leftPadding, 0, 0, 0);
				holder.iconView.setImageResource(R.drawable.sidemenu_small_search);
				holder.titleView.setTextColor(0xff9e9e9e);
				break;
			case 9:
				row = inflater.inflate(R.layout.side_menu_divider_search, null, false);
				holder.titleView = (TextView)row.findViewById(R.id.textView);
				holder.dividerView = (View)row.findViewById(R.id.view);
				holder.actionButton = (ImageButton)row.findViewById(R.id.search_button);
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.titleView.setTypeface(typeface);
				break;
			}

			// The holder is stored on the row so the else branch can read it back when the row is
			// recycled.
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		// Errors anywhere in binding are caught and logged, and the row is still returned.
		try{
			final SideMenuItem item = items.get(position);
			int counterValue = 0;
			switch(itemType){
			case 0:
				if(item.type != null){
					// Every branch here except "feedback" matches by prefix, so a type such as
					// "friends_x" also counts as friends.
					if(item.type.startsWith("friends")){
						int n = AccountCache.friendsCount;
						holder.counterView.setText(String.valueOf(n));
						holder.titleView.setText(activity.getString(R.string.friends));
						holder.iconView.setImageResource(R.drawable.ic_action_social_person_side_white);
						counterValue = n;
					}else if(item.type.startsWith("photos")){
						holder.iconView.setImageResource(R.drawable.ic_action_device_access_camera_side_white);
						holder.titleView.setText(activity.getString(R.string.photos));
						counterValue = 0;
					}else if(item.type.startsWith("messages")){
						int n = AccountCache.messagesCount;
						holder.counterView.setText(String.valueOf(n));
						holder.iconView.setImageResource(R.drawable.ic_action_content_email_side_white);
						holder.titleView.setText(activity.getString(R.string.messages));
						counterValue = n;
					}else if(item.type.equals("feedback")){
						int n = AccountCache.notificationsCount;
						holder.iconView.setImageResource(R.drawable.ic_action_social_notifications_side_white);
						holder.counterView.setText(String.valueOf(n));
						holder.titleView.setText(activity.getString(R.string.feedback));
						counterValue = n;
					}else if(item.type.startsWith("groups")){
						int n = AccountCache.groupsCount;
						holder.counterView.setText(String.valueOf(n));
						holder.iconView.setImageResource(R.drawable.ic_action_social_group_white);
						holder.titleView.setText(activity.getString(R.string.groups));
						counterValue = n;
					}else if(item.type.startsWith("newsFeed")){
						holder.iconView.setImageResource(R.drawable.ic_action_news_white);
						holder.titleView.setText(activity.getString(R.string.newsfeed));
						counterValue = 0;
					}else if(item.type.startsWith("music")){
						holder.iconView.setImageResource(R.drawable.ic_action_hardware_headphones_side_white);
						holder.titleView.setText(activity.getString(R.string.music));
						counterValue = 0;
					}else if(item.type.startsWith("videos")){
						holder.iconView.setImageResource(R.drawable.ic_action_device_access_video_side_white);
						holder.titleView.setText(activity.getString(R.string.videos));
						counterValue = 0;
					}else if(item.type.startsWith("documents")){
						holder.iconView.setImageResource(R.drawable.ic_action_collections_cloud_side_white);
						holder.titleView.setText(activity.getString(R.string.documents));
						counterValue = 0;
					}else if(item.type.startsWith("bookmarks")){
						holder.titleView.setText(activity.getString(R.string.bookmarks));
						holder.iconView.setImageResource(R.drawable.ic_action_rating_important_side_white);
						counterValue = 0;
					}else if(item.type.startsWith("search")){
						holder.titleView.setText(activity.getString(R.string.search));
						holder.iconView.setImageResource(R.drawable.ic_action_action_search_side_white);
						counterValue = 0;
					}else if(item.type.startsWith("settings")){
						holder.titleView.setText(activity.getString(R.string.action_settings));
						holder.iconView.setImageResource(R.drawable.settings_side_menu);
						counterValue = 0;
					}else if(item.type.startsWith("catalog")){
						holder.titleView.setText(activity.getString(R.string.catalog));
						holder.iconView.setImageResource(R.drawable.ic_import_contacts_white_24dp);
						counterValue = 0;
					}
					
				}
				// The counter shows only for a positive count: friendsCount 5 shows "5", while 0,
				// or an entry that sets no count, hides it. Entries without a count leave the old
				// text in place, hidden.
				if(counterValue>0)
					holder.counterView.setVisibility(View.VISIBLE);
				else
					holder.counterView.setVisibility(View.GONE);
				// The list has a header, so positions are shifted by one
				if(listView != null)
					if (listView.getCheckedItemPosition() == position + 1) {
						holder.iconView.setColorFilter(Lounge.themeManager.overlayColor,
								PorterDuff.Mode.MULTIPLY);
					} else {
						holder.iconView.setColorFilter(0xff757575,
								PorterDuff.Mode.MULTIPLY);
					}
				// With the option on, icons show and the indent is 6 dp; with it off, icons hide
				// and the text moves to 20 dp.
				if(AppPreferences.optionEnabled){
					int r = Utils.dpToPx(6);
					holder.itemLayout.setPadding(r,0,0,0);
					holder.iconView.setVisibility(View.VISIBLE);
				}else{
					int r = Utils.dpToPx(20);
					holder.itemLayout.setPadding(r,0,0,0);
					holder.iconView.setVisibility(View.GONE);
				}
				// Edit mode is applied last, so it overrides the padding and counter visibility
				// set above: indent 0, counter hidden, title in the default typeface.
				if(editMode){
					holder.itemLayout.setPadding(0, 0, 0, 0);
					holder.dragHandle.setVisibility(View.VISIBLE);
					holder.titleView.setTypeface(Typeface.DEFAULT);
					holder.counterView.setVisibility(View.GONE);
				}else{
					holder.dragHandle.setVisibility(View.GONE);
					if(Lounge.adaptiveLayout)
						holder.titleView.setTypeface(typeface);
				}
				break;
			case 1:
				holder.titleView.setText(item.title);
				break;
			case 2:
				holder.titleView.setText(item.title);
				holder.iconView.setImageResource(R.drawable.ic_action_gift_box);
				break;
			case 3:
				holder.titleView.setText(item.title);
				holder.iconView.setImageResource(R.drawable.ic_action_content_event);
				break;
			case 6:
				// Loads item.photo through the shared ImageLoader with Lounge.avatarOptions.
				imageLoader.displayImage(item.photo, holder.iconView, Lounge.avatarOptions);
				holder.titleView.setText(item.title);
				// The listener is set again on every bind, so a recycled row starts
				// VkDialogActivity for its current item and not for the one it first showed.
				holder.actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try{
							Intent nm = new Intent(activity, VkDialogActivity.class);
							nm.putExtra("user_id", item.userId);
							// The title is split on whitespace into first and last name, e.g.
							// "Jane Doe" gives "Jane" and "Doe". A one-word title gets an empty
							// last name.
							String[] split = item.title.split("\\s+");
							nm.putExtra("first_name", split[0]);
							nm.putExtra("last_name", split.length > 1 ? split[1] : "");
							nm.putExtra("user_photo", item.photo);
							activity.startActivity(nm);
						}catch(Exception e){}
					}
				});
				break;
			case 7:
				imageLoader.displayImage(item.photo, holder.iconView, Lounge.avatarOptions);
				holder.titleView.setText(item.title);
				break;
			case 8:
				holder.titleView.setText(item.title);
				break;
			case 9:
				holder.titleView.setText(item.title);
				holder.actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent search = new Intent(activity, MainFragmentActivity.class);
						// An item.id of 1 selects fragment 1; any other id, for example 2, selects
						// 15.
						search.putExtra("fragment", item.id == 1 ? 1 : 15);
						search.putExtra("uid", AccountCache.userId);
						search.putExtra("search", true);
						activity.startActivity(search);
					}
				});
				break;
			}
		}catch(Exception e){
			Utils.logError("SideMenu error: "+e.getMessage());
		}
		return row;
	}

	@Override
	public int getViewTypeCount(){
		return 10;
	}

}
