package com.quavoto.inhalerlite;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.ac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of the dialog list: the partner's or chat's picture with the online mark, the name (or the
 * chat title), the last message with its date, and the unread count. An outgoing message the
 * partner has not read yet is tinted, and so is a dialog DialogsFragment.highlightDialog flags (W).
 * Inside VkDialogActivity (compact) the rows show only the picture and the name.
 *
 * With updateData the rows that start a day carry a header with that day and its number of
 * dialogs; each LoadState of the list belongs to the row at the same position.
 */
public class DialogListAdapter extends ArrayAdapter<ac> {
	private static final int UNREAD_TINT = 0x1f2196f3;
	private static final int HIGHLIGHT_TINT = 0x1fff9900;

	private final LayoutInflater inflater;
	private final boolean compact;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private Map<Long, Integer> dayCounts;
	private List<LoadState> dayItems;

	public DialogListAdapter(Context context, ArrayList<ac> dialogs, boolean compact) {
		super(context, R.layout.dialog_list_item, dialogs);
		this.compact = compact;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Sets the day headers (day start in seconds -> dialogs that day; one state per row) and
	 * redraws the list.
	 */
	public void updateData(Map<Long, Integer> dayCounts, List<LoadState> dayItems) {
		this.dayCounts = dayCounts;
		this.dayItems = dayItems;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		View header;
		TextView headerDate;
		TextView headerCount;
		View content;
		ImageView avatar;
		ImageView online;
		TextView name;
		TextView text;
		TextView date;
		TextView unread;
		String photo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dialog_list_item, parent, false);
			holder = new ViewHolder();
			holder.header = convertView.findViewById(R.id.dialogItemHeader);
			holder.headerDate = (TextView) convertView.findViewById(R.id.dialogItemHeaderDate);
			holder.headerCount = (TextView) convertView.findViewById(R.id.dialogItemHeaderCount);
			holder.content = convertView.findViewById(R.id.dialogItemContent);
			holder.avatar = (ImageView) convertView.findViewById(R.id.dialogItemAvatar);
			holder.online = (ImageView) convertView.findViewById(R.id.dialogItemOnline);
			holder.name = (TextView) convertView.findViewById(R.id.dialogItemName);
			holder.text = (TextView) convertView.findViewById(R.id.dialogItemText);
			holder.date = (TextView) convertView.findViewById(R.id.dialogItemDate);
			holder.unread = (TextView) convertView.findViewById(R.id.dialogItemUnread);
			if (compact) {
				holder.text.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ac dialog = getItem(position);

		LoadState day = dayItems != null && position < dayItems.size() ? dayItems.get(position) : null;
		if (day != null && day.isLoaded()) {
			holder.header.setVisibility(View.VISIBLE);
			holder.headerDate.setText(Utils.formatDate(day.getTimestamp(), true));
			Integer count = dayCounts != null ? dayCounts.get(day.getTimestamp()) : null;
			holder.headerCount.setText(count != null ? String.valueOf(count) : "");
		} else {
			holder.header.setVisibility(View.GONE);
		}

		if (dialog.E)
			holder.name.setText(dialog.p);
		else if (dialog.z != null && dialog.A != null)
			holder.name.setText(dialog.z + " " + dialog.A);
		else
			holder.name.setText("...");

		// A chat without its own picture shows its first member's.
		String photo = dialog.x;
		if (TextUtils.isEmpty(photo) && dialog.E && dialog.I != null && dialog.I.size() > 0)
			photo = dialog.I.get(0);
		if (photo == null || !photo.equals(holder.photo)) {
			holder.avatar.setImageDrawable(null);
			if (photo != null)
				imageLoader.displayImage(photo, holder.avatar, Lounge.avatarOptions);
			holder.photo = photo;
		}

		if (!dialog.E && dialog.t) {
			holder.online.setVisibility(View.VISIBLE);
			if (dialog.G)
				holder.online.setImageResource(Utils.getIconResource(dialog.H, false));
			else
				holder.online.setImageResource(R.drawable.orange_dot);
		} else {
			holder.online.setVisibility(View.GONE);
		}

		if (!compact) {
			holder.text.setText(messageText(dialog));
			holder.text.setBackgroundColor(dialog.s && !dialog.r ? UNREAD_TINT : 0);
			holder.date.setText(Utils.formatDateTime(dialog.l, true));
		}
		if (!dialog.s && dialog.N > 0) {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setText(String.valueOf(dialog.N));
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		holder.content.setBackgroundColor(dialog.W ? HIGHLIGHT_TINT : 0);
		return convertView;
	}

	/**
	 * The last message's text (with its smileys), or the name of what it carries when it has no
	 * text; "You: " before an outgoing one.
	 */
	private CharSequence messageText(ac dialog) {
		CharSequence text = dialog.q;
		if (TextUtils.isEmpty(text)) {
			if (dialog.J != null && dialog.J.size() > 0)
				text = getContext().getString(R.string.forwarded_message);
			else if (dialog.P || (dialog.u != null && dialog.u.size() > 0))
				text = getContext().getString(R.string.attachment);
			else
				text = "";
		}
		if (dialog.s)
			return new SpannableStringBuilder(getContext().getString(R.string.dialog_you)).append(text);
		return text;
	}
}
