/*
 * Lets the user pick a primary color from a list passed in the starting intent and, when extended,
 * a secondary color from colors related to it. A preview of the toolbar, tabs, indicator and
 * floating button updates on each change. Picking a primary color rebuilds the secondary row and
 * resets the secondary color to the primary. The checkbox decides whether the tab indicator uses
 * the normalized secondary color or white. OK returns color, secondary_color and tabs_color; close
 * finishes without setting a result.
 */
package com.quavoto.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.AppFlags;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ThemeColors;
import com.quavoto.inhalerlite.Utils;

import java.util.ArrayList;

public class ColorPickerActivity extends Activity {

	ArrayList<Integer> colors;
	Integer primaryColor;
	Integer secondaryColor;
	Context context;
	ViewGroup secondaryLayout;
	LinearLayout secondaryColorLayout;
	ImageButton closeButton;
	ImageButton okButton;
	ViewGroup actionBar;
	ViewGroup abContainer;
	ViewGroup tabs;
	ViewGroup example;
	View indicator;
	FloatingActionButton fab;
	CheckBox checkBox;
	TextView titleView;

	/**
	 * Comes from the extended extra. When it is false, the secondary section is hidden, but the
	 * secondary color still follows the primary.
	 */
	private boolean extended = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_picker_activity);
		context = this;
		Intent intent = getIntent();
		String title = getString(R.string.pick_color);
		if (intent != null) {
			colors = intent.getIntegerArrayListExtra("colors");
			// Missing extras default to 0; if 0 is not in the list, no element starts marked.
			primaryColor = intent.getIntExtra("current_color", 0);
			secondaryColor = intent.getIntExtra("current_secondary_color", 0);
			extended = intent.getBooleanExtra("extended", false);
			if (intent.getStringExtra("title") != null)
				title = intent.getStringExtra("title");
		}
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		abContainer = (ViewGroup) findViewById(R.id.ab);
		abContainer.setBackgroundColor(Lounge.themeManager.baseColor);
		closeButton = (ImageButton) findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		okButton = (ImageButton) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("color", primaryColor);
				data.putExtra("secondary_color", secondaryColor);
				// tabs_color follows the same rule as the preview indicator in redrawExample.
				data.putExtra(
						"tabs_color",
						checkBox.isChecked() ? ThemeColors
								.normalizeColor(secondaryColor.intValue()) : Color.WHITE);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		actionBar = (ViewGroup) findViewById(R.id.action_bar);
		example = (ViewGroup) findViewById(R.id.example);
		tabs = (ViewGroup) findViewById(R.id.tabs);
		indicator = (View) findViewById(R.id.indicator);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				redrawExample();
			}
		});
		secondaryLayout = (ViewGroup) findViewById(R.id.secondaryLayout);
		secondaryColorLayout = (LinearLayout) findViewById(R.id.secondary_color_layout);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// The primary row is built before rebuildSecondary, and the preview is drawn once all the
		// views have been found.
		populateColors(mainLayout, colors, primaryColor.intValue(), true);
		rebuildSecondary();
		redrawExample();
	}

	/**
	 * Assumes every child of the layout is a ColorElement. The matching color is checked and all
	 * others are cleared.
	 */
	private void markSelected(int color, LinearLayout layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			ColorElement child = (ColorElement) layout.getChildAt(i);
			child.setSelected(color == child.getColor());
		}
	}

	private void populateColors(final LinearLayout layout,
			final ArrayList<Integer> colors, int currentColor,
			final boolean primary) {
		// With no colors extra, both the primary and the secondary rows stay empty.
		if (this.colors == null)
			return;
		for (int i = 0; i < colors.size(); i++) {
			int color = colors.get(i).intValue();
			ColorElement el = new ColorElement(this, color);
			if (color == currentColor)
				el.setSelected(true);

			if (primary) {
				final int index = i;
				el.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						primaryColor = colors.get(index);
						markSelected(primaryColor.intValue(), layout);
						rebuildSecondary();
						redrawExample();
					}
				});
			} else {
				final int index = i;
				el.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						secondaryColor = colors.get(index);
						markSelected(secondaryColor.intValue(), secondaryColorLayout);
						// A secondary color equal to the primary unchecks the box, because the
						// indicator option is kept only for two distinct colors.
						if (secondaryColor.intValue() == primaryColor.intValue())
							checkBox.setChecked(false);
						redrawExample();
					}
				});
			}

			layout.addView(el);
		}
	}

	/**
	 * Unchecks the box and sets the secondary color to the primary. It then refills the secondary
	 * row from ThemeColors.getRelatedColors, marking the primary color if it appears there.
	 */
	private void rebuildSecondary() {
		checkBox.setChecked(false);
		secondaryColor = primaryColor;
		secondaryLayout.setVisibility(extended ? View.VISIBLE : View.GONE);
		secondaryColorLayout.removeAllViews();
		ArrayList<Integer> secondaryColors = ThemeColors
				.getRelatedColors(primaryColor);
		populateColors(secondaryColorLayout, secondaryColors, primaryColor.intValue(),
				false);
	}

	public void redrawExample() {
		Utils.logInfo("redrawing example");
		// Unchecking here fires the checkbox listener, which calls redrawExample again with the
		// box clear; returning early avoids drawing twice.
		if (checkBox.isChecked() && primaryColor.intValue() == secondaryColor.intValue()) {
			checkBox.setChecked(false);
			return;
		}
		tabs.setBackgroundColor(primaryColor);
		actionBar.setBackgroundColor(primaryColor);
		fab.setColor(secondaryColor);
		indicator.setBackgroundColor(checkBox.isChecked() ? ThemeColors
				.normalizeColor(secondaryColor.intValue()) : Color.WHITE);
	}

	/**
	 * retryCount goes up in onStart and down in onStop, so it stays raised only while this
	 * activity is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AppFlags.retryCount++;
	}

	@Override
	public void onStop() {
		super.onStop();
		AppFlags.retryCount--;
		Utils.saveBackgroundTime();
	}

}
