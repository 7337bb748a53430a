package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.perm.kate.api.User;
import com.perm.kate.api.a_2;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bans a user from a community (groups.banUser): a reason, a period (forever or up to a year), an
 * admin comment and whether the user sees it. The group may be given as an owner id (negative);
 * the dialog uses its absolute value. Built with a user id it bans that user; built with
 * pickUser it first asks for the user's page address or id. showDialog(ban) edits an existing ban,
 * starting from its reason (aq), comment (ap) and end date (as).
 *
 * dialogOpen stays true while the dialog is up, so a screen rebuilt meanwhile can call show2()
 * again.
 */
public class BanUserDialog {
	private static final long HOUR = 3600L;
	private static final long[] PERIODS = { 0L, 365 * 24 * HOUR, 30 * 24 * HOUR, 7 * 24 * HOUR, 24 * HOUR, HOUR };
	private static final Pattern USER_ID = Pattern.compile("(?:id)?(\\d+)");

	public boolean dialogOpen = false;
	Activity activity;
	long userId;
	long groupId;
	boolean pickUser = false;
	User ban;

	public BanUserDialog(Activity activity, long userId, long groupId) {
		this.activity = activity;
		this.userId = userId;
		this.groupId = Math.abs(groupId);
	}

	public BanUserDialog(Activity activity, boolean pickUser, long groupId) {
		this.activity = activity;
		this.pickUser = pickUser;
		this.groupId = Math.abs(groupId);
	}

	/**
	 * Edits the ban of this user, starting from its current values.
	 */
	public void showDialog(User ban) {
		this.ban = ban;
		show2();
	}

	public void show2() {
		dialogOpen = true;
		View view = View.inflate(activity, R.layout.ban_user_dialog, null);
		final EditText linkField = (EditText) view.findViewById(R.id.banUserLink);
		final Spinner reasonSpinner = (Spinner) view.findViewById(R.id.banReason);
		final Spinner periodSpinner = (Spinner) view.findViewById(R.id.banPeriod);
		final EditText commentField = (EditText) view.findViewById(R.id.banComment);
		final CheckBox commentVisible = (CheckBox) view.findViewById(R.id.banCommentVisible);

		linkField.setVisibility(pickUser ? View.VISIBLE : View.GONE);

		// Positions are the API's reason codes, the order BanListAdapter names them in.
		String[] reasons = { activity.getString(R.string.other), activity.getString(R.string.spam),
				activity.getString(R.string.verbal_abuse), activity.getString(R.string.strong_language),
				activity.getString(R.string.irrelevant_messages) };
		reasonSpinner.setAdapter(spinnerAdapter(reasons));

		// An existing ban with an end date still ahead gets a first choice that keeps that date.
		final long now = System.currentTimeMillis() / 1000L;
		final ArrayList<String> periods = new ArrayList<String>();
		final ArrayList<Long> endDates = new ArrayList<Long>();
		if (ban != null && ban.as > now) {
			periods.add(activity.getString(R.string.ban_until, Utils.formatDateTime(ban.as, true)));
			endDates.add((long) ban.as);
		}
		int[] periodNames = { R.string.forever, R.string.ban_period_year, R.string.ban_period_month,
				R.string.ban_period_week, R.string.ban_period_day, R.string.ban_period_hour };
		for (int i = 0; i < PERIODS.length; i++) {
			periods.add(activity.getString(periodNames[i]));
			endDates.add(PERIODS[i] == 0 ? 0L : -PERIODS[i]);
		}
		periodSpinner.setAdapter(spinnerAdapter(periods.toArray(new String[periods.size()])));

		if (ban != null) {
			if (ban.aq >= 0 && ban.aq < reasons.length)
				reasonSpinner.setSelection(ban.aq);
			if (ban.ap != null)
				commentField.setText(ban.ap);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.ban_user);
		builder.setView(view);
		builder.setPositiveButton(R.string.ban_user, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogOpen = false;
				// Negative entries are periods counted from now; the others are end dates.
				long endDate = endDates.get(periodSpinner.getSelectedItemPosition());
				if (endDate < 0)
					endDate = System.currentTimeMillis() / 1000L - endDate;
				banUser(pickUser ? linkField.getText().toString().trim() : null,
						reasonSpinner.getSelectedItemPosition(), endDate,
						commentField.getText().toString(), commentVisible.isChecked());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogOpen = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogOpen = false;
			}
		});
		builder.show();
	}

	private ArrayAdapter<String> spinnerAdapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Sends the ban on a worker thread and reports the outcome on the main thread. link, when
	 * given, names the user: digits or "id123" directly, a short name through
	 * utils.resolveScreenName.
	 */
	private void banUser(final String link, final int reason, final long endDate, final String comment,
			final boolean commentVisible) {
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int text = msg.what == 0 ? R.string.ban_user_done
						: (msg.what == 1 ? R.string.ban_user_not_found : R.string.smthgoeswrong);
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long target = userId;
					if (link != null) {
						target = resolveUser(link);
						if (target == 0) {
							handler.sendEmptyMessage(1);
							return;
						}
					}
					StringBuilder body = new StringBuilder();
					body.append("group_id=").append(groupId).append("&owner_id=").append(target);
					if (endDate > 0)
						body.append("&end_date=").append(endDate);
					body.append("&reason=").append(reason);
					if (comment.length() > 0)
						body.append("&comment=").append(URLEncoder.encode(comment, "UTF-8"));
					body.append("&comment_visible=").append(commentVisible ? 1 : 0);
					JSONObject root = request("groups.banUser", body);
					handler.sendEmptyMessage(root.has("error") ? 2 : 0);
				} catch (Exception e) {
					Utils.logError("Can't ban user: " + e.getMessage());
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	/**
	 * The user id behind a page address ("https://vk.com/id1", "vk.com/durov", "id1", "durov",
	 * "1"), or 0 when it names no user.
	 */
	private static long resolveUser(String link) throws Exception {
		String name = link.endsWith("/") ? link.substring(0, link.length() - 1) : link;
		name = name.substring(name.lastIndexOf('/') + 1);
		Matcher matcher = USER_ID.matcher(name);
		if (matcher.matches())
			return Long.parseLong(matcher.group(1));
		if (name.length() == 0)
			return 0;
		JSONObject response = request("utils.resolveScreenName",
				new StringBuilder("screen_name=").append(URLEncoder.encode(name, "UTF-8"))).optJSONObject("response");
		if (response == null || !"user".equals(response.optString("type")))
			return 0;
		return response.optLong("object_id");
	}

	private static JSONObject request(String method, StringBuilder body) throws Exception {
		body.append("&access_token=").append(URLEncoder.encode(String.valueOf(AccountCache.token), "UTF-8"))
				.append("&v=").append(a_2.API_VERSION);
		return new JSONObject(a_2.post(a_2.host(false) + "/method/" + method, body.toString()));
	}
}
