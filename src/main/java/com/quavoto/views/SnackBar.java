/*
 * Bottom bar with a message and an action button. It slides up from its own height, can be swiped
 * away, and slides back down after a timeout. slideIn starts the entry once layout gives a height,
 * and the end of that animation hands the timeout to showFor, which posts the slideOut runnable.
 * While shown, the bar lifts an attached FloatingActionButton and header offset by its height and
 * returns them to zero on exit. The clicked flag and the slideOut reference keep a pending timeout
 * from acting after a swipe or a newer showing.
 */
package com.quavoto.views;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.TabScrollHelper;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.SwipeDismissTouchListener;

public class SnackBar extends LinearLayout {
	public static int displayDuration = 8000;
	Context context;
	private TextView textView;
	private Button actionButton;
	/**
	 * Optional; when set, its header offset is -height while the bar is shown and 0 after.
	 */
	private TabScrollHelper offsetAdjuster;
	private FloatingActionButton floatingActionButton;
	
	/**
	 * Set by a swipe so that a pending slideOut skips its animation; slideIn and the end of
	 * slideOut clear it.
	 */
	private boolean clicked = false;
	/**
	 * Holds the listener from the latest showFor call; the swipe callback reports to it.
	 */
	private SnackBarListener listener;
	/**
	 * Latest timeout runnable, kept so that showFor and slideIn can remove it before posting or
	 * showing again.
	 */
	private Runnable slideOut;

	public SnackBar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public SnackBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void animateTranslation(final int to)
	{
		// Moves the floating button over 300 ms. A return to 0 waits 300 ms first, so it moves
		// after a 300 ms slide-out has finished; any other target starts at once.
		floatingActionButton.animate().translationY(to).setDuration(300).setStartDelay(to == 0 ? 300 : 0)
		.setInterpolator(new AccelerateDecelerateInterpolator())
		.setListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		}).start();
	}
	
	private void init()
	{
		View.inflate(context, R.layout.snack_bar, this);
		textView = (TextView) findViewById(R.id.text);
		actionButton = (Button) findViewById(R.id.button);
		actionButton.setTextColor(Lounge.themeManager.overlayColor);
		actionButton.setFocusable(false);
		
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		
		
		// canDismiss returns true, so every swipe the listener recognises dismisses the bar.
		setOnTouchListener(new SwipeDismissTouchListener(this, null, new SwipeDismissTouchListener.DismissCallbacks() {
			
			@Override
			public void onDismiss(View view, Object token) {
				// A swipe is reported through onAction, not onDismissed. clicked is set before
				// hide so that a still-pending slideOut does nothing visible.
				if (listener != null)
					listener.onAction();
				clicked = true;
				hide();
			}
			
			@Override
			public boolean canDismiss(Object token) {
				return true;
			}
		}));
	}
	
	public void hide()
	{
		// Hides at once with no animation, and cancel stops any slide in progress.
		setVisibility(GONE);
		animate().cancel();
		
		if (floatingActionButton != null)
		{
			// Only a lifted button (negative Y) is animated back; a button already at rest is left
			// alone.
			if (floatingActionButton.getTranslationY() < 0)
				animateTranslation(0);
			if (offsetAdjuster != null)
				offsetAdjuster.setHeaderOffset(0);
		}
	}
	
	/**
	 * After timeout ms, unless swiped, the bar slides down by its own height. It then reports
	 * onDismissed and resets to GONE at offset 0, so the next slideIn starts clean. Each call
	 * removes the runnable that an earlier call posted, as slideIn does, so an earlier timeout
	 * never slides out a later showing.
	 */
	public void showFor(int timeout, final SnackBarListener listener)
	{
		this.listener = listener;
		animate().cancel();
		removeCallbacks(slideOut);
		postDelayed(slideOut = new Runnable() {
			
			@Override
			public void run() {
				if (!clicked)
				{
					// Height is read when the timeout fires; a bar 120 px tall slides to
					// translationY 120, just below its resting place.
					final int height = getHeight();
					animate().translationY(height).setDuration(300)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.setListener(new AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						// Uses the listener passed to this showFor call rather than the field, so
						// each timeout reports to its own caller.
						if (listener != null)
							listener.onDismissed();
						setVisibility(GONE);
						setTranslationY(0);
						clicked = false;
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				}).start();
				// These resets start together with the slide, and the button's 300 ms delay lets
				// the bar leave first.
				if (floatingActionButton != null)
					if (floatingActionButton.getTranslationY() < 0)
						animateTranslation(0);
				if (offsetAdjuster != null)
					offsetAdjuster.setHeaderOffset(0);
				}
				// Cleared whether or not the slide ran, so a swipe suppresses only the one pending
				// timeout.
				clicked = false;
			}
		}, timeout);
	}
	
	public void show(SnackBarListener listener)
	{
		// With timeout 0, the slide-out runs on the next pass of the message queue.
		showFor(0, listener);
	}
	
	public void setMessage(String text, String actionText, OnClickListener actionListener)
	{
		textView.setText(text);
		actionButton.setText(actionText);
		actionButton.setOnClickListener(actionListener);
	}
	
 	public void slideIn(final int timeout, final SnackBarListener listener){
 		// Made visible first so that layout gives the bar a height, which the listener below
 		// needs.
 		setVisibility(View.VISIBLE);
 		clicked = false;
 		// Drops a timeout left over from an earlier showing.
 		removeCallbacks(slideOut);
		ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Removed first so this runs once per slideIn, by the name that API 14 and 15 have too.
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Example: a 120 px bar starts at translationY 120, fully below its slot, and
					// after a 300 ms delay rises to 0 over 300 ms.
					final int height = getHeight();
					setTranslationY(height);
					animate().translationY(0).setDuration(300).setStartDelay(300).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animator arg0) {
							
						}
						
						@Override
						public void onAnimationEnd(Animator arg0) {
							// A timeout of 0 leaves the bar up until hide or a swipe. Otherwise
							// the countdown starts only once the bar has fully arrived.
							if (timeout != 0)
								showFor(timeout, listener);
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) {
							
						}
					}).start();
					// The text and the action fade from half to full opacity, on the same delay as
					// the slide.
					textView.setAlpha(0.5f);
					textView.animate().alpha(1).setDuration(300).setStartDelay(300).start();
					actionButton.setAlpha(0.5f);
					actionButton.animate().alpha(1).setDuration(300).setStartDelay(300).start();
					// The header offset changes at once, without animation.
					if (offsetAdjuster != null)
						offsetAdjuster.setHeaderOffset(-height);
					if (floatingActionButton != null)
						if (floatingActionButton.getTranslationY() == 0)
						{
							floatingActionButton.animate().translationY(-height).setDuration(300).setStartDelay(300)
							.setInterpolator(new AccelerateDecelerateInterpolator())
							.setListener(new AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator arg0) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animator arg0) {
									
								}
								
								@Override
								public void onAnimationEnd(Animator arg0) {
									
								}
								
								@Override
								public void onAnimationCancel(Animator arg0) {
									
								}
							}).start();
						}
				}
			});
		}
	}
 	
	public TextView getTextView()
	{
		return textView;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	/**
	 * onAction fires for swipe dismissals and onDismissed when the timed slide-out finishes. The
	 * action button's clicks go to the listener given to setMessage.
	 */
	public interface SnackBarListener
	{
		public void onDismissed();
		
		public void onAction();
	}

	public void setAwesomer(TabScrollHelper mHeaderUtils2) {
		offsetAdjuster = mHeaderUtils2;
	}
	
	public void setFloatingActionButton(FloatingActionButton button)
	{
		floatingActionButton = button;
	}

	public void setText(String string) {
		textView.setText(string);
	}
}
