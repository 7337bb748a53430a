/*
 * Hosts the app's settings screens as a header-based preference activity, with one static nested
 * fragment per pane and a whitelist that lets only those six fragments load. Most panes read and
 * write the default SharedPreferences, then call AppPreferences.loadPreferences or set fields on
 * Lounge so the rest of the app sees the change. The pin lock state lives in a separate private
 * file named "data". Picker and editor screens are opened with startActivityForResult and their
 * results come back through numbered request codes. The ringtone picker is launched through the
 * activity rather than the fragment, so its result reaches the activity's own onActivityResult,
 * which updates the static ringtonePreference set by the notifications pane.
 */
package com.quavoto.inhalerlite;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Session;
import com.quavoto.inhalerlite.LastfmApi.UserCollection;
import com.quavoto.views.ColorPickerActivity;
import com.quavoto.views.DialogBackgroundPickerActivity;
import com.quavoto.views.DrawerBackgroundPickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides hosting the panes, the activity colors its status bar and action bar from
 * Lounge.themeManager and adjusts AppFlags.retryCount up in onStart and down in onStop.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * Request code used only for the ringtone picker. The launch in NotificationsPrefsFragment
	 * goes through getActivity(), so the result is matched here in the activity's onActivityResult
	 * and not in the fragment.
	 */
	private static final int RINGTONE_PICKER_REQUEST = 123;
	/**
	 * Static so the activity can reach a preference that belongs to the notifications fragment. It
	 * is assigned in NotificationsPrefsFragment.onCreate, which runs before that fragment's click
	 * listener can open the picker.
	 */
	static Preference ringtonePreference;

	
	
	/**
	 * Replaces the usual preference list with a full-size WebView that shows the privacy page, and
	 * inflates the same options menu resource as the accounts pane.
	 */
	public static class PrivacyFragment extends PreferenceFragment {
/**
 * Created in onCreateView and returned as the fragment's whole view.
 */
WebView webView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		}
		
		@Override
		public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.accounts_fragment, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
		
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// The view is built in code with MATCH_PARENT on both axes, so it fills the pane
			// without a layout file.
			webView = new WebView(getActivity());
			webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			webView.getSettings().setJavaScriptEnabled(true);		
			// Passing true also drops the on-disk cache, so the page is fetched again each time
			// this view is built.
			webView.clearCache(true);
			webView.setWebChromeClient(new WebChromeClient());
			// Setting a WebViewClient makes followed links open inside this WebView instead of
			// being handed to an external browser.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl("https://app.example/privacy");
			return webView;
		}
	}
	
	/**
	 * Shows the about layout with the installed version name and an update button that opens
	 * UpdateCheckerActivity.
	 */
	public static class AboutPrefsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.about, null);
			TextView v1 = (TextView) v.findViewById(R.id.vers);
			try {
				// The version comes from the package manager entry for this app's own package. If
				// the lookup throws, the empty catch leaves whatever text the layout sets.
				v1.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {	}
			
			Button update_button = (Button) v.findViewById(R.id.update_button);
			// The button is made visible only when Lounge.unlockerInstalled is true and
			// Lounge.proUnlocked is false. In every other case it keeps the visibility declared in
			// the layout, while the click listener below is attached either way.
			if (Lounge.unlockerInstalled && !Lounge.proUnlocked){
				update_button.setVisibility(View.VISIBLE);
			}
			update_button.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View arg0) {
					Intent i2 = new Intent(getActivity(), UpdateCheckerActivity.class);
					startActivity(i2);
				}
			});
			return v;
		}
	}
	
	/**
	 * Lists the signed-in accounts from Lounge.currentUsers, each joined with its stored lastfm
	 * record. The menu item starts AccountManagerActivity to add an account, and tapping a row
	 * opens ProfileManagerActivity for that account.
	 */
	public static class AccountsPrefsFragment extends PreferenceFragment {
		ListView listView;
		/**
		 * Built anew by every call to loadAccounts. addAccount and the row click handler both
		 * dereference it, so loadAccounts has to have run first; onCreateView makes sure of that.
		 */
		private LoginAccountAdapter adapter;
		/**
		 * Because this is a final int set from a constant, it is a compile-time constant and can
		 * serve as a switch case label in onActivityResult.
		 */
		final int addAccountRequestCode = 11;
		
		
		/**
		 * Stops early if any current user has the same a value as the new one, showing only the
		 * "already added" toast. Otherwise it stores the token in user.P, wraps the user in a
		 * type-0 LoginAccount, and adds it to both the adapter and Lounge.currentUsers. It then
		 * attaches any lastfm data and persists everything.
		 */
		private void addAccount(com.perm.kate.api.User user, String token, Session lastfmSession, com.quavoto.inhalerlite.LastfmApi.User lastfm_user){
			//Check if the user is not already added
			boolean alreadyAdded = false;
			for (int i = 0; i < Lounge.currentUsers.size(); i++){
				if (user.a == Lounge.currentUsers.get(i).a) {
					alreadyAdded = true;
					Toast.makeText(getActivity(), R.string.userAlreadyAdded, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			if (!alreadyAdded){
				com.quavoto.inhalerlite.LoginAccount account = new com.quavoto.inhalerlite.LoginAccount();
				account.accountType = 0;
				user.P = token;
				account.user = user;
				adapter.add(account);
				
				// AccountCache holds a single active account in static fields. The new user is
				// written into those fields only so that saveAccount persists the new user's data.
				// The old id is captured first and put back afterwards, so restoreAccount can
				// reload the account that was active before.
				Long oldId = AccountCache.userId;
				
				AccountCache.userId = user.a;
				// Cleared so that, when no lastfm session arrives, lastfm data from the previously
				// active account is not saved under the new user.
				AccountCache.lastfmUser = null;
				AccountCache.photoUrl = user.j;
				AccountCache.firstName = user.c;
				AccountCache.lastName = user.d;
				AccountCache.token = user.P;

				Lounge.currentUsers.add(user);
			
			// Both values must be present. The session key goes into the caption and the session
			// name into the label of the UserCollection.
			if (lastfmSession != null && lastfm_user != null){
				UserCollection userObj = new UserCollection();
			
				userObj.setUser(lastfm_user);
				userObj.setCaption(lastfmSession.getKey());
				userObj.setLabel(lastfmSession.getName());
			
				AccountCache.lastfmUser = userObj;
				account.lastfm = userObj;
				
				// account.lastfm is assigned after the account was already handed to the adapter,
				// so the list is told to redraw with the new data.
				adapter.notifyDataSetChanged();
			}
				// This save has to run while AccountCache still holds the new user, which is
				// before oldId is restored a few lines below.
				AccountCache.saveAccount(getActivity());
			Lounge.saveUsers();
			
			AccountCache.userId = oldId;
				AccountCache.restoreAccount(getActivity());
				Toast.makeText(getActivity(), R.string.userAddedSuccess, Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Rebuilds the whole list from Lounge.currentUsers and installs a new adapter, so items
		 * added to the old adapter are replaced by what is now in currentUsers. Each user's lastfm
		 * record is loaded from LastFmAccountsDatabase using that user's a value. An empty
		 * currentUsers gives an empty list.
		 */
		public void loadAccounts(){
			ArrayList<com.quavoto.inhalerlite.LoginAccount> accounts = new ArrayList<com.quavoto.inhalerlite.LoginAccount>();
			LastFmAccountsDatabase database = new LastFmAccountsDatabase(getActivity(), null);
			for(int i = 0; i < Lounge.currentUsers.size(); i++){
				com.quavoto.inhalerlite.LoginAccount account = new com.quavoto.inhalerlite.LoginAccount();
				account.accountType = 0;
				account.user = Lounge.currentUsers.get(i);
				account.lastfm = database.loadAccount(Lounge.currentUsers.get(i).a);
				accounts.add(account);
			}
			adapter = new LoginAccountAdapter(getActivity(), accounts, true, true, false);
			listView.setAdapter(adapter);
		}
		
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Case 11 is the add-account flow. Case 5 is the profile manager, where a result code
			// of 999 closes the whole settings activity.
			switch(requestCode){
			case addAccountRequestCode:
				if (resultCode==RESULT_OK && data != null){
					String token = data.getStringExtra("token");
					// The two lastfm extras may be absent and come back null. addAccount then
					// skips the lastfm step.
					com.perm.kate.api.User user = (com.perm.kate.api.User) data.getParcelableExtra("user");
					Session lastfmSession = data.getParcelableExtra("lastfm_session");
					com.quavoto.inhalerlite.LastfmApi.User lastfmUser = (com.quavoto.inhalerlite.LastfmApi.User) data.getParcelableExtra("lastfm_user");
					
					addAccount(user, token, lastfmSession, lastfmUser);
				}
				break;
			case 5:
				if (resultCode == 999){
					getActivity().finish();
				}
				break;
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.accounts_fragment, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem menuItem) {
			switch(menuItem.getItemId()){
			case R.id.accFrNew:
				// Adding is allowed when Lounge.notificationSound is true or fewer than two
				// accounts exist. For example, with two accounts and the flag false, the purchase
				// dialog is shown instead of the account manager.
				if (Lounge.notificationSound || Lounge.currentUsers.size() < 2) {
					Intent intent = new Intent(getActivity(), AccountManagerActivity.class);
					startActivityForResult(intent, addAccountRequestCode);
				} else {
					PremiumPurchase.showPurchaseDialog(getActivity());
				}
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.accounts_fragment, null);
		// Must be assigned before loadAccounts runs, because loadAccounts sets its adapter on this
		// list.
		listView = (ListView) v.findViewById(R.id.accountsFragmentAllListView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					LoginAccount account = (LoginAccount) adapter.getItem(position);
					
					
					Intent i = new Intent(getActivity(), ProfileManagerActivity.class);
					// Passes the tapped account's a value to ProfileManagerActivity, and its
					// result is handled under request code 5.
					i.putExtra("id", account.user.a);
					startActivityForResult(i, 5);
				}
			});
			
			loadAccounts();
			// Without this call the fragment's onCreateOptionsMenu would not be invoked, and the
			// add-account item would not appear.
			setHasOptionsMenu(true);
			return v;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Lounge.fullscreenMode acts here as a one-shot reload flag. The list is rebuilt and
			// the flag is cleared, so a later onStart does not reload again until something sets
			// the flag once more.
			if (Lounge.fullscreenMode){
				loadAccounts();
				Lounge.fullscreenMode = false;
			}
		}
		
	}
	
		/**
		 * Loads general.xml and wires up image and audio cache clearing, the compression dialog
		 * and the pin-lock toggle. Each list preference's summary shows its chosen entry, and any
		 * change in the default preferences reloads AppPreferences through the listener.
		 */
		public static class GeneralPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		Preference imageCacheSizePreference;
		ListPreference coverQualityPreference;
		/**
		 * Its title depends on pin_code_enabled in the private "data" file, not in the default
		 * preferences, so the change listener never refreshes it.
		 */
		Preference pinPreference;
		
		
		/**
		 * Reads pin_code_enabled with a default of false, so the title reads "enable" until a pin
		 * has been stored.
		 */
		private void updatePinTitle(){
			SharedPreferences prefs = getActivity().getSharedPreferences("data", MODE_PRIVATE);
			boolean pinEnabled = prefs.getBoolean("pin_code_enabled", false);
			if (pinEnabled){
				pinPreference.setTitle(getString(R.string.disable_pin_lock));
			} else {
				pinPreference.setTitle(getString(R.string.enable_pin_lock));
			}
		}
	
		/**
		 * Fills a dialog from four stored values: resize off, quality 75, maximum width 1280 and
		 * compress-on-Wi-Fi off, each used as the default when nothing is stored. Pressing OK
		 * writes all four back, and Cancel discards the edits.
		 */
		void showCompressionDialog(){
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(getString(R.string.compression_options));
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.compressor_dialog, null);
			
			final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
			final TextView qualityValue = (TextView) view.findViewById(R.id.textView1);
			final android.widget.CheckBox resizeCheckbox = (android.widget.CheckBox) view.findViewById(R.id.checkBox);
			
			final EditText editText = (EditText) view.findViewById(R.id.editText2);
			final ViewGroup resizeBox = (ViewGroup) view.findViewById(R.id.resize_layout);
			final android.widget.CheckBox dontCompressOnWifiCheckbox = (android.widget.CheckBox) view.findViewById(R.id.checkBox1);
			
			
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// This listener is attached before setProgress runs below, so the label also
					// shows the stored quality whenever that value differs from the bar's starting
					// position.
					qualityValue.setText(String.valueOf(progress));
					
				}
			});
			
			resizeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Attached before setChecked, so the resize box follows the stored setting
					// whenever that setting differs from the checkbox's starting state.
					resizeBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					
				}
			});
			
			// Compression settings live in the default preferences, which is where
			// AppPreferences.loadPreferences reloads them from.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean resizingEnabled = prefs.getBoolean("compression_options_resize", false);
			int quality = prefs.getInt("compression_options_quality", 75);
			
			int maxw = prefs.getInt("compression_options_maxw", 1280);
			boolean dontCompressOnWiFi = prefs.getBoolean("compression_options_dont_comp_on_wifi", false);
			
			resizeCheckbox.setChecked(resizingEnabled);
			seekBar.setProgress(quality);
			editText.setText(String.valueOf(maxw));
			dontCompressOnWifiCheckbox.setChecked(dontCompressOnWiFi);
			
			b.setView(view);
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("compression_options_resize", resizeCheckbox.isChecked());
					editor.putInt("compression_options_quality", seekBar.getProgress());
					// The width is saved only if it parses to a positive number. For example,
					// "800" is stored, while "0", "-5" or "abc" leave the previously stored width
					// unchanged.
					String maxwidth = editText.getText().toString();
					try {
						int maxwi = Integer.valueOf(maxwidth);
						if (maxwi > 0){
							editor.putInt("compression_options_maxw", maxwi);
						}
					} catch (NumberFormatException e) {
						// Invalid width: keep the stored value
					}
					editor.putBoolean("compression_options_dont_comp_on_wifi", dontCompressOnWifiCheckbox.isChecked());
					
					// commit writes synchronously, so the loadPreferences call that follows reads
					// the new values.
					editor.commit();
					AppPreferences.loadPreferences();
				}
			});
			
			b.setNegativeButton(getString(R.string.cancel), null);
			b.show();
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// 9999 is the request code of the pin click. The title is refreshed only when
			// LockerActivity returns RESULT_OK, so a cancelled lock screen leaves it unchanged.
			if (requestCode == 9999 && resultCode == RESULT_OK){
				updatePinTitle();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.general);
			
			
			Preference clearCachePreference = findPreference("clear_image_cache");
			clearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// The Handler is created in a click callback, which runs on the main thread,
					// so the toast is shown on that thread once the worker finishes. If the
					// fragment has been detached by then, getActivity() can return null, and the
					// catch swallows the resulting failure.
					final Handler h = new Handler(new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {
							try {
								Toast.makeText(getActivity(), R.string.cache_clean_complete, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {}
							return true;
						}
					});
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							// The disk cache is cleared on a separate thread so that file I/O
							// stays off the main thread.
							ImageLoader.getInstance().clearDiscCache();
							try {
								// Only the direct entries of thumbs/ are deleted, because
								// File.delete does not remove a non-empty subdirectory. Any
								// exception, including a null listing, is logged, and the
								// completion message is still sent.
								File directory = new File(getActivity().getExternalFilesDir(null), "thumbs/");
								if (directory.isDirectory()){

							    String[] files = directory.list();
							    int size = files.length;

							    for (int i = 0; i < size; i++){
						            new File(directory, files[i]).delete();
						        }
						        }
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
							h.sendEmptyMessage(0);
							
						}
					});
					t.start();
					
					return true;
				}
			});
			
			Preference e = findPreference("clear_audio_cache");
			e.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					// Clearing the audio cache needs a yes in this dialog. The clear then runs on
					// the main thread before the toast appears.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.areYouSure));
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
	new MusicCacheManager(getActivity()).clearCache();	
Toast.makeText(getActivity(), R.string.cache_clean_complete, Toast.LENGTH_SHORT).show();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					
					return true;
				}
			});
			
			imageCacheSizePreference = findPreference("image_cache_size_d");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The size is kept as a string, and the summary appends " MB", which gives "100 MB"
			// when nothing is stored.
			String value = prefs.getString("image_cache_size_d", "100");

			imageCacheSizePreference.setSummary(value  + " MB");
			
			
			
			coverQualityPreference = (ListPreference) findPreference("cover_quality");
			
			// getEntry returns the display label for the stored value. The summary is set here
			// once, and after that onSharedPreferenceChanged keeps it up to date.
			coverQualityPreference.setSummary(coverQualityPreference.getEntry());
			
			ListPreference startPagePreference = (ListPreference) findPreference("start_page_p");
			
			startPagePreference.setSummary(startPagePreference.getEntry());
			
			ListPreference photoSizePreference = (ListPreference) findPreference("low_quality_photos_size");
			photoSizePreference.setSummary(photoSizePreference.getEntry());
			
			// Registered on the default preferences here and unregistered in onDestroy, so the
			// fragment stops receiving callbacks once it is destroyed.
			prefs.registerOnSharedPreferenceChangeListener(this);
			Preference compressionOptionsPreference = findPreference("compression_options");
			compressionOptionsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showCompressionDialog();
					return true;
				}
			});
			
			PreferenceCategory autoUpdateCategory = (PreferenceCategory) findPreference("category_general");
			CheckBoxPreference autoUpdatePreference = (CheckBoxPreference) findPreference("auto_update");
			// The auto-update checkbox is taken out of the screen when Lounge.unlockerInstalled is
			// false.
			if (!Lounge.unlockerInstalled){
				autoUpdateCategory.removePreference(autoUpdatePreference);
			}

			pinPreference = findPreference("pin");

			pinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					SharedPreferences prefs = getActivity().getSharedPreferences("data", MODE_PRIVATE);
					boolean pinEnabled = prefs.getBoolean("pin_code_enabled", false);
					
					Intent intent = new Intent(getActivity(), LockerActivity.class);
					// Mode 2 is sent when a pin is already enabled and mode 1 when it is not, so
					// the same entry either turns the lock off or sets it up.
					intent.putExtra("mode", pinEnabled ? 2 : 1);
					startActivityForResult(intent, 9999);
					return true;
				}
			});
			updatePinTitle();
			
		}
		
		@Override
		public void onDestroy() {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String str) {
			try{
				Preference pref = findPreference(str);
				if (pref instanceof ListPreference) {
					pref.setSummary(((ListPreference) pref).getEntry());
				}
				
				if (str.equals("image_cache_size_d")){
				}
				
				// The reload has to come before the check below, so that onlineOnStartup already
				// holds the new value.
				AppPreferences.loadPreferences();
				
				// The explanation dialog appears only when online_on_startup has just been
				// switched off.
				if (str.equals("online_on_startup") && !AppPreferences.onlineOnStartup) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.mark_as_online_description));
					
					builder.setPositiveButton("OK", null);
					builder.show();
				}

			}  catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads appearance.xml and opens pickers for the drawer background, dialog background, color
	 * scheme and side-menu layout. A side-menu change reloads AppPreferences and sets
	 * Lounge.drawerOpen.
	 */
	public static class AppearancePrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		SharedPreferences prefs;
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
// Request code 1 is the color-scheme picker. All three colors are stored as longs from ints, so a
// value is sign-extended. For example, 0xffff9900 is the int -26368, which is stored as the long
// -26368, and the (int) cast when reading it back gives 0xffff9900 again.
if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
            	if (data != null){
            		SharedPreferences.Editor editor;
            		editor = prefs.edit();
            		
                    int color = data.getIntExtra("color", 0xffff9900);
                    int secondaryColor = data.getIntExtra("secondary_color", 0xffff9900);
                    int tabsColor = data.getIntExtra("tabs_color", Color.WHITE);
                    editor.putLong("app_color", color);
                    editor.putLong("app_sec_color", secondaryColor);
                    editor.putLong("app_tabs_color", tabsColor);
                    editor.commit();
                    
                    // The new colors are already saved at this point. The Exit button starts
                    // MainActivity with FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra, which clears
                    // the activities above it in the task.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.restart_app_to_apply));
                    
                    builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    	
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(getActivity(), MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("EXIT", true);
							startActivity(intent);
							
						}
					});
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
                    builder.show();
            	}
                
            }
		}
			super.onActivityResult(requestCode, resultCode, data);
		}
		@Override
		@SuppressWarnings("deprecation")
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Assigned before anything else in onCreate, because the color click handler,
			// onActivityResult, listener registration and onDestroy all use it.
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			addPreferencesFromResource(R.xml.appearance);
		
			Preference bgPreference = findPreference("drawer_background_changer");
			bgPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), DrawerBackgroundPickerActivity.class); 
					startActivity(intent);
					return true;
				}
			});
			
			// Copied into an ArrayList because putIntegerArrayListExtra accepts only an
			// ArrayList<Integer>, not an int array.
			final ArrayList<Integer> colorList = new ArrayList<Integer>();
			for(int i = 0; i < ThemeColors.presetColors.length; i++){
				colorList.add(ThemeColors.presetColors[i]);
			}
			Preference primaryColor = findPreference("app_color");
			primaryColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// The stored long is narrowed back to an int color, which undoes the sign
					// extension from the save in onActivityResult.
					int currentColor = (int) prefs.getLong("app_color", 0xffff9900);
					int currentTextColor = (int) prefs.getLong("app_sec_color", 0xffff9900);
					Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
					intent.putIntegerArrayListExtra("colors", colorList);
					intent.putExtra("current_color", currentColor);
					intent.putExtra("current_secondary_color", currentTextColor);
					// The extended flag and the secondary color are sent along, and the picker's
					// result is read for color, secondary_color and tabs_color.
					intent.putExtra("extended", true);
					intent.putExtra("title", getString(R.string.color_scheme));
					startActivityForResult(intent, 1);
					
					return true;
				}
			});
			

			prefs.registerOnSharedPreferenceChangeListener(this);
			ListPreference friendsCount = (ListPreference) findPreference("side_menu_friends_count");
			friendsCount.setSummary(friendsCount.getEntry());
			
			ListPreference groupsCount = (ListPreference) findPreference("side_menu_groups_count");
			groupsCount.setSummary(groupsCount.getEntry());
			
			Preference sideMenuEditorPreference = findPreference("sidemenu_editor");
			sideMenuEditorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(getActivity(), SidemenuEditor.class);
					startActivity(intent);
					return true;
				}
			});
			
			CheckBoxPreference viewAsListPreference = (CheckBoxPreference) findPreference("groups_view_as_list");
			// On tablets the list-view option for groups is disabled, and its summary explains
			// why.
			if (Utils.isTablet()){
				viewAsListPreference.setEnabled(false);
				viewAsListPreference.setShouldDisableView(true);
				viewAsListPreference.setSummary(getString(R.string.unavailable_on_tablets));
			}
			
			Preference dialogBackgroundPickerPreference = findPreference("dialog_background");
			dialogBackgroundPickerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(getActivity(), DialogBackgroundPickerActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}
		@Override
		public void onDestroy() {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String str) {
			try {
				Preference pref = findPreference(str);
				if (pref instanceof ListPreference) {
					pref.setSummary(((ListPreference) pref).getEntry());
				}
				if (str.equals("side_menu_groups_count") || str.equals("side_menu_friends_count") || str.equals("side_menu_show_searchboxes")){
					AppPreferences.loadPreferences();
					Lounge.drawerOpen = true;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads notifications.xml and handles the ringtone summary, the LED color picker and the
	 * reminder summary. The popup option is disabled before Lollipop, and a checkbox change resets
	 * the per-user online timestamp.
	 */
	public static class NotificationsPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		SharedPreferences preferences;
		/**
		 * Maps a number of hours to its reminder text. Any value without its own case falls back
		 * to the 36-hour text, the same text as the stored default "36". For example, 3 gives
		 * reminder_36.
		 */
		String getReminderText(int number){
			String text;
			
			switch (number){
			case 1:
				text = getActivity().getString(R.string.reminder_1);
				break;
			case 2:
				text = getActivity().getString(R.string.reminder_2);
				break;
			case 5:
				text = getActivity().getString(R.string.reminder_5);
				break;
			case 12:
				text = getActivity().getString(R.string.reminder_12);
				break;
			case 24:
				text = getActivity().getString(R.string.reminder_24);
				break;
			case 36:
				text = getActivity().getString(R.string.reminder_36);
				break;
			case 48:
				text = getActivity().getString(R.string.reminder_48);
				break;
			case 120:
				text = getActivity().getString(R.string.reminder_120);
				break;
			case 168:
				text = getActivity().getString(R.string.reminder_168);
				break;
			case 336:
				text = getActivity().getString(R.string.reminder_336);
				break;
			case 720:
				text = getActivity().getString(R.string.reminder_720);
				break;
			default:
				text = getActivity().getString(R.string.reminder_36);
				break;
			}
			return text;
		}

		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 2 is the LED color picker. The color is saved as a long and also
			// written straight into AppPreferences.ledColor, so no full reload is needed.
			if (requestCode == 2){
				if (resultCode == RESULT_OK){
					if (data != null) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
						int color = data.getIntExtra("color", 0xffff9900);
						editor.putLong("led_color_m", color);
						editor.commit();
						AppPreferences.ledColor = color;
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			addPreferencesFromResource(R.xml.notifications);
			ringtonePreference = findPreference("ringtone");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The summary shows the stored "ringtone" title. When none is stored, it shows the
			// title of the system default notification sound, or "Default" if RingtoneManager
			// cannot provide that sound.
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			String title = "Default";
			if (ringtone != null) {
				title = ringtone.getTitle(getActivity());
			}
			ringtonePreference.setSummary(pref.getString("ringtone", title));
			
			ringtonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The picker lists notification sounds with the default entry but without the
					// silent option.
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone));
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
					// The result is handled by the hosting activity
					getActivity().startActivityForResult(intent, RINGTONE_PICKER_REQUEST);
					
					return true;
				}
			});
			
			Preference ledColor = findPreference("led_color");
			ledColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The stored long is narrowed to an int for the picker. The palette is the
					// app's accent color followed by seven fixed colors.
					long ledColor = preferences.getLong("led_color_m", 0xffff9900);
					ArrayList<Integer> colors = new ArrayList<Integer>();
					colors.add(Lounge.accentColor);
					colors.add(Color.parseColor("#0050a6"));
					colors.add(Color.parseColor("#f52b00"));
					colors.add(Color.parseColor("#8caa00"));
					colors.add(Color.parseColor("#f8b900"));
					colors.add(Color.parseColor("#c34a00"));
					colors.add(Color.parseColor("#8800cc"));
					colors.add(Color.parseColor("#ffffff"));
					Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
					intent.putIntegerArrayListExtra("colors", colors);
					intent.putExtra("current_color", (int) ledColor);
					intent.putExtra("title", getString(R.string.led_color));
					startActivityForResult(intent, 2);
					
					return true;
				}
			});
			
			
			Preference eventsReminderPreference = findPreference("remind_about_events_time");
			// The list preference stores the number of hours as a string, so it is parsed before
			// being looked up in getReminderText.
			int time = Integer.parseInt(preferences.getString("remind_about_events_time", "36"));
			String reminderText = getReminderText(time);
			eventsReminderPreference.setSummary(reminderText);

			preferences.registerOnSharedPreferenceChangeListener(this);
			
			Preference popupNotificationsPreference = findPreference("use_popup_notifications");
			// Before API 21 the popup option is disabled, and its summary says it is unavailable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				popupNotificationsPreference.setShouldDisableView(true);
				popupNotificationsPreference.setEnabled(false);
				popupNotificationsPreference.setSummary(getString(R.string.unavailable_on_kitkat));
			}
		}
		@Override
		public void onDestroy() {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String str) {
			
			try{
				Lounge.drawerOpen = true;
				Preference pref = findPreference(str);
				if (pref instanceof ListPreference) {
					pref.setSummary(((ListPreference) pref).getEntry());
				} else if (pref instanceof CheckBoxPreference){
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putLong("online_timestamp" + String.valueOf(AccountCache.userId), 0);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logError("AS");
		if (resultCode == RESULT_OK){
			switch (requestCode) {
			
			case RINGTONE_PICKER_REQUEST:
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null){
					String uriString = uri.toString();
					Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
					String title = ringtone.getTitle(this);
					
					ringtonePreference.setSummary(title);

					SharedPreferences.Editor p = (PreferenceManager.getDefaultSharedPreferences(this)).edit();
					p.putString("ringtone_path", uriString);
   	                p.putString("ringtone", title);
					p.commit();
				}
				break;
			
			}
		}
	
	}

	  @Override
	  protected boolean isValidFragment(String fragment) {
	      // PreferenceActivity asks this method before it instantiates a fragment named in a
	      // header or an intent. Any class not listed here is refused, so a new settings pane has
	      // to be added to this list.
	      return PrivacyFragment.class.getName().equals(fragment)
	    		  || AboutPrefsFragment.class.getName().equals(fragment)
	    		  || AccountsPrefsFragment.class.getName().equals(fragment)
	    		  || GeneralPrefsFragment.class.getName().equals(fragment)
	    		  || AppearancePrefsFragment.class.getName().equals(fragment)
	    		  || NotificationsPrefsFragment.class.getName().equals(fragment);
	  }
	  

	  @Override
	  public void onBuildHeaders(List<Header> target) {
	      // The header list shown in the activity comes entirely from the preference_headers
	      // resource.
	      loadHeadersFromResource(R.xml.preference_headers, target);
	  }


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Status bar color and task description exist only from API 21, so both are guarded. On
		// older versions the action bar coloring below still applies.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.setStatusBarColor(Lounge.themeManager.darkColor);
		}
		
		if (Build.VERSION.SDK_INT >= 21) {
			setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor));
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// In adaptive layout the home icon is hidden, while the up arrow stays enabled.
		if (Lounge.adaptiveLayout){
			getActionBar().setDisplayShowHomeEnabled(false);
		}
		ColorDrawable actionBarColor = new ColorDrawable(Lounge.themeManager.baseColor);

		getActionBar().setBackgroundDrawable(actionBarColor);
	}
	
	 /**
	  * The up button closes the activity. Every other item goes to the default handling, and its
	  * result is returned.
	  */
	 public boolean onOptionsItemSelected(MenuItem item){
		 	boolean result = true;
		    switch (item.getItemId()) {
		        case android.R.id.home:
		            finish();
		            break;
		        default:
		            result = super.onOptionsItemSelected(item);
		    }
		    return result;
		}
	
	@Override
	public void onStart() {
		super.onStart();
		// Raised here and lowered in onStop, so AppFlags.retryCount goes up by one for each start
		// of this activity and back down when it stops.
		AppFlags.retryCount++;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AppFlags.retryCount--;
		// The background time is recorded each time the settings screen stops.
		Utils.saveBackgroundTime();
	}
	
}
