/*
 * Runs a PIN screen in one of three modes taken from the "mode" intent extra: setting a new PIN by
 * typing it twice, removing the stored PIN after it is typed correctly, or checking the stored
 * PIN. The PIN is kept in the private "data" preferences under "pin_code", with the
 * "pin_code_enabled" flag beside it. Each instance broadcasts a random window id, and any other
 * open instance finishes on hearing it, so only the newest lock screen stays. In check mode every
 * keystroke is tested, so the right PIN unlocks without pressing Done. Leaving check mode without
 * a match sends the app to MainActivity with an exit request.
 */
package com.quavoto.inhalerlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

public class LockerActivity extends AppCompatActivity {
	// 1 = enable PIN, 2 = disable PIN, 3 = check PIN
	int mode = 3;

	private EditText pinInput;
	TextView mainText, subText;

	public int windowId;

	String pinCode;
	BroadcastReceiver pinLockReceiver;

	public static boolean exitRequested = false;

	int attemptCount = 0;
	boolean pinEntered = false;
	// Set when a newer lock screen finishes this one, which then leaves without exiting the app
	boolean replaced = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_locker);

		// Tags this instance's own broadcast so that its own receiver can tell it apart from a
		// newer lock screen's.
		windowId = Utils.randomInt(-90000, 90000);
		// Finish this lock screen when another one announces itself
		pinLockReceiver = new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int receivedId = intent.getIntExtra("window_id", 0);
				// The receiver is registered before the broadcast is sent, so this instance also
				// hears its own id here and ignores it.
				if(receivedId != windowId) {
					Utils.logError("another PIN-lock launched");
					replaced = true;
					finish();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter("com.quavoto.inhaler.pinlock");
		registerReceiver(pinLockReceiver, intentFilter);

		Intent broadcastIntent = new Intent("com.quavoto.inhaler.pinlock");
		broadcastIntent.putExtra("window_id", windowId);
		// Announces this screen so any older lock screen still open finishes itself.
		sendBroadcast(broadcastIntent);

		Intent intent = getIntent();
		if(intent != null) {
			// Without the extra, the screen stays in check mode.
			mode = intent.getIntExtra("mode", 3);
		}

		pinInput = (EditText) findViewById(R.id.editText);
		pinInput.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done submits only non-empty input; passing false means a wrong PIN
						// clears the field.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							if (pinInput.getText().toString().length() > 0) {
								applyMode(false);
							}
						}
						if (actionId == EditorInfo.IME_NULL) {
							// A hardware Enter arrives as IME_NULL with both a down and an up
							// event, so only the down event submits.
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (pinInput.getText().toString().length() > 0) {
									applyMode(false);
								}
							}
						}
						return true;
					}
				});

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only check mode tests each change, passing true so a partial entry is kept. With
				// a stored "1234", typing "1", "12" and "123" keeps the text, and "1234" unlocks.
				if(mode == 3) {
					applyMode(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		pinInput.addTextChangedListener(textWatcher);

		showKeyboard();

		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		// "-9999" is the same value written when the PIN is removed.
		pinCode = sp.getString("pin_code", "-9999");

		findViewById(R.id.top).setBackgroundColor(Lounge.themeManager.baseColor);
		if(Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(Lounge.themeManager.darkColor);
		}

		ImageView avatar = (ImageView) findViewById(R.id.image);
		ImageLoader.getInstance().displayImage(AccountCache.photoUrl, avatar, Lounge.avatarOptions);

		mainText = (TextView) findViewById(R.id.maintext);
		subText = (TextView) findViewById(R.id.sectext);

		// Check mode keeps the layout's own texts.
		switch (mode) {
			case 1:
				subText.setText(getString(R.string.to_save_it));
				break;
			case 2:
				subText.setText(getString(R.string.to_remove_it));
				break;
		}
	}

	/**
	 * keyboardClosed is true only when called from the text watcher; it matters only in check
	 * mode, where it stops a mismatch from clearing the field.
	 */
	private void applyMode(boolean keyboardClosed) {
		switch (mode) {
			case 1: {
				if (!pinEntered) {
					// The first entry replaces the loaded PIN as the candidate. Clearing the field
					// fires the text watcher, but it ignores this mode.
					pinCode = pinInput.getText().toString();
					pinInput.setText("");
					pinEntered = true;
					mainText.setText(getString(R.string.reenter_pin));
					showKeyboard();
				} else {
					// A wrong confirmation clears only the second entry; the candidate stays. With
					// "1111" then "1112", the field is cleared, and typing "1111" again saves it.
					if (!pinMatches()) {
						clearInput();
						break;
					}

					SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
					sp.edit().putString("pin_code", pinCode).putBoolean("pin_code_enabled", true).apply();

					setResult(RESULT_OK);
					Lounge.keepScreenOn = true;
					Toast.makeText(LockerActivity.this,
							getString(R.string.pin_enabled), Toast.LENGTH_SHORT).show();
					finish();
				}

				break;
			}
			case 2: {
				// Compares against the PIN loaded in onCreate.
				if (pinMatches()) {

					SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
					sp.edit().putString("pin_code", "-9999")
							.putBoolean("pin_code_enabled", false).apply();

					setResult(RESULT_OK);
					Toast.makeText(LockerActivity.this,
							getString(R.string.pin_disabled), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					clearInput();
				}
				break;
			}
			case 3: {
				if (pinMatches()) {
					setResult(RESULT_OK);
					Lounge.keepScreenOn = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard before the screen closes.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					finish();
				} else if (!keyboardClosed) {
					clearInput();
				}
			}
		}
	}

	private boolean pinMatches() {
		return pinCode.equals(pinInput.getText().toString());
	}

	/**
	 * Writes the exit flag to default preferences with a synchronous commit only while
	 * MainActivity has not been created. It always sets the static flag, then brings MainActivity
	 * to the top with an EXIT extra and closes this screen.
	 */
	private void requestExit() {
		Utils.logInfo("Locker: exit requested");
		if(!MainActivity.activityCreated) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("exit_requested", true).commit();
		}
		exitRequested = true;

		Intent back = new Intent(getApplicationContext(), MainActivity.class);
		back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		back.putExtra("EXIT", true);
		startActivity(back);
		finish();
	}

	private void clearInput() {
  		pinInput.setText("");
	}

	/**
	 * Also sets the window's soft input mode so the keyboard stays visible whenever this window
	 * has focus.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(pinInput.getWindowToken(), 0);
		pinInput.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_locker, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Utils.logError("LOCKER DESTROY");

		// Pairs with the registration in onCreate.
		unregisterReceiver(pinLockReceiver);

		// Leaving the lock screen without the right PIN exits the app; a rotation or a newer lock
		// screen in its place does not
		if(mode == 3 && !pinMatches() && !isChangingConfigurations() && !replaced) {
			this.requestExit();
		}
	}
}
