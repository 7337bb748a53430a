/*
 * Shows a setup flow as a non-swipable pager of three pages: a splash, a login page, and an
 * appearance page. The splash moves on by itself after three seconds. The appearance page opens a
 * color picker, saves the chosen colors to default preferences and swaps the shared
 * Lounge.themeManager so later screens use them. A back press asks MainActivity to exit instead of
 * closing this screen. onStart and onStop move AppFlags.retryCount up and down in pairs.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.quavoto.views.ColorPickerActivity;
import com.quavoto.views.MyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LoginActivity extends AwesomeActivity {
	MyViewPager pager;
	FragmentListPagerAdapter pagerAdapter;

	/**
	 * Swiping is turned off, so pages change only through calls like this one, with a smooth
	 * scroll.
	 */
	public void nextPage() {
		pager.setCurrentItem(pager.getCurrentItem() + 1, true);
	}

	/**
	 * This screen has no spinner, content view, toolbar or container of its own, so these
	 * overrides return null and setBusy does nothing.
	 */
	@Override
	public Spinner getSpinner() {
		return null;
	}

	@Override
	public View getContentView() {
		return null;
	}

	@Override
	public Toolbar getToolbar() {
		return null;
	}

	@Override
	public void setBusy(boolean isBusy) {

	}

	@Override
	public ViewGroup getContainer() {
		return null;
	}

	@Override
	public void onBackPressed() {
		// super is not called, so this screen is not finished here; instead MainActivity is
		// brought to the top with an EXIT extra.
		Lounge.pendingSync = true;

		Intent back = new Intent(getApplicationContext(), MainActivity.class);
		back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		back.putExtra("EXIT", true);
		startActivity(back);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= 21) {
			// The status bar uses a fixed color, while the task description below uses the theme's
			// base color.
			getWindow().setStatusBarColor(0xFFFF9700);
		}

		if (Build.VERSION.SDK_INT >= 21) {
			ActivityManager.TaskDescription desc = new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor);
			setTaskDescription(desc);
		}

		setContentView(R.layout.login);

		// Phones are held in portrait; tablets may rotate.
		if (!Utils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		pager = (MyViewPager) findViewById(R.id.pager);
		pager.setSwipable(false);
		// The adapter is an instance field, so a recreated activity builds a fresh fragment list.
		if (pagerAdapter == null) {
			List<Fragment> fragments = new Vector<Fragment>();
			// The order here gives the page positions: splash 0, login 1, appearance 2.
			fragments.add(Fragment.instantiate(this, LoginFadeFragment.class.getName()));
			fragments.add(Fragment.instantiate(this, LoginFragment.class.getName()));
			fragments.add(Fragment.instantiate(this, AppearanceFragment.class.getName()));
			pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
		}
		pager.setAdapter(pagerAdapter);
	}

	/**
	 * getItem hands back the prebuilt instances. FragmentPagerAdapter calls it only for pages its
	 * FragmentManager does not already hold.
	 */
	private class FragmentListPagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments;

		public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppFlags.retryCount++;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Undoes the increment from onStart and records when the screen went to the background.
		AppFlags.retryCount--;
		Utils.saveBackgroundTime();
	}


	public static class LoginFadeFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.login_p1, null);

			View backView = (View) v.findViewById(R.id.back);

			backView.setBackgroundColor(0xFFFF9700);

			Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.login_fade);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView);
			iv.startAnimation(myFadeInAnimation);

			// Move on to the next page after the splash animation
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					LoginActivity activity = (LoginActivity) getActivity();
					if (activity != null && activity.pager.getCurrentItem() == 0) {
						activity.nextPage();
					}
				}
			}, 3000);

			return v;
		}
	}

	public static class AppearanceFragment extends Fragment {
		Button colorButton;
		View backView;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 is the one used by the color button below.
			if (requestCode == 1) {
				if(resultCode == Activity.RESULT_OK) {
					if(data != null) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = prefs.edit();
						// Missing extras fall back to fixed default colors.
						int themeColor = data.getIntExtra("color", 0xFFFF9700);
						int secColor = data.getIntExtra("secondary_color", 0xFFFF9700);
						int tabsColor = data.getIntExtra("tabs_color", 0xFFFFFFFF);

						// Colors are stored as longs. The click handler reads them back with
						// getLong and casts them to int, which restores the same ARGB value.
						editor.putLong("app_color", themeColor);
						editor.putLong("app_sec_color", secColor);
						editor.putLong("app_tabs_color", tabsColor).commit();

						backView.setBackgroundColor(themeColor);

						// The shared theme is replaced so screens created later pick up the new
						// color. This screen's background and status bar are updated directly.
						Lounge.themeManager = new ColorTheme(themeColor, true, getActivity());
						Lounge.themeManager.setOverlay(secColor, tabsColor);

						if(Build.VERSION.SDK_INT >= 21) {
							getActivity().getWindow().setStatusBarColor(Lounge.themeManager.darkColor);
						}

						Utils.logInfo("Color changed");
					}
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.appearance_login, null);

			backView = v.findViewById(R.id.back);
			backView.setBackgroundColor(Lounge.themeManager.baseColor);

			colorButton = (Button) v.findViewById(R.id.button);
			colorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					List<Integer> colors = new ArrayList<>();
					// Copies the preset array into a list so it can travel as an integer list
					// extra.
					for (int a = 0; a < ThemeColors.presetColors.length; a++) {
						colors.add(ThemeColors.presetColors[a]);
					}
					long selectedColor = prefs.getLong("app_color", 0xFFFF9700);
					long selectedSecondaryColor = prefs.getLong("app_sec_color", 0xFFFF9700);
					Intent intent = new Intent(AppearanceFragment.this.getActivity(), ColorPickerActivity.class);
					intent.putIntegerArrayListExtra("colors", (ArrayList) colors);
					intent.putExtra("current_color", (int) selectedColor);
					intent.putExtra("current_secondary_color", (int) selectedSecondaryColor);
					intent.putExtra("extended", true);
					intent.putExtra("title", getString(R.string.color_scheme));
					// Started from the fragment so the result comes back to this fragment's
					// onActivityResult.
					startActivityForResult(intent, 1);
				}
			});

			ImageButton done = (ImageButton) v.findViewById(R.id.done);
			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the hosting activity, which ends the setup flow.
					getActivity().finish();
				}
			});

			return v;
		}
	}
}
