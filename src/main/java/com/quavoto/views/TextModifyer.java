/*
 * Panel for editing text style, with rotation and size seek bars and a row of color swatches,
 * reporting through a TextModifyListener. Every constructor calls init, which inflates
 * text_modifyer, wires the bars, creates one circular swatch per palette color and finally adds
 * the inflated tree as this frame's child. Callbacks check the listener when they fire, so
 * setListener may be called at any time; until then, changes are dropped.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;

public class TextModifyer extends FrameLayout {
	private Context context;
	private SeekBar rotationSeekBar, sizeSeekBar;
	private ViewGroup colorsLayout;
	private TextModifyListener listener;

	public TextModifyer(Context context) {
		super(context);
		init(context);
	}

	public TextModifyer(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init(context);
	}

	public TextModifyer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public TextModifyer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context){
		this.context= context;
		// Inflated with no parent, so the root's XML layout params are not applied; addView at the
		// end attaches it with this frame's default params.
		View root = LayoutInflater.from(context).inflate(R.layout.text_modifyer, null);
		rotationSeekBar = (SeekBar) root.findViewById(R.id.text_rotation);
		sizeSeekBar = (SeekBar) root.findViewById(R.id.text_size);
		colorsLayout = (ViewGroup) root.findViewById(R.id.colors_layout);
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are reported. Progress is offset by 8, so progress 0 reports 8
				// and progress 16 reports 24.
				if (fromUser && listener != null)
					listener.onTextSizeChanged(progress+8);
			}
		});
		rotationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Rotation is reported as the raw progress value, with no offset.
				if (fromUser && listener != null)
					listener.onRotationChanged(progress);
			}
		});
		// The first swatch comes from the text_primary resource; the rest are fixed ARGB values.
		final int[] colors = new int[]{
			this.context.getResources().getColor(R.color.text_primary),
			0xFFFF8800,	// Orange
			0xFFFFFF00, // Yellow
			0xFF00FF00, // Green
			0xFF0000FF	// Blue
		};
		
		for (final int color : colors){
			// Each swatch is a 36 dp white circle tinted by MULTIPLY, with 8 dp margins left and
			// right, so five swatches take 5 x (36 + 16) = 260 dp of the row.
			View button = new View(context);
			button.setBackgroundResource(R.drawable.white_circle);
			button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			int size = Utils.dpToPx(36f);
			int margin = Utils.dpToPx(8f);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
			buttonParams.setMargins(margin, 0, margin, 0);
			button.setLayoutParams(buttonParams);
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// color is the final loop variable, so each click reports the color of its own
					// swatch.
					if (listener != null)
						listener.onColorSelected(color);
				}
			});
			colorsLayout.addView(button);
		}
		addView(root);
	}
	
	public void setListener(TextModifyListener listener){
		this.listener = listener;
	}
	
	public interface TextModifyListener{
		void onColorSelected(int color);
		void onTextSizeChanged(int progress);
		void onRotationChanged(int progress);
	}
}
