/*
 * Shows an empty-state or connection-error screen: a centred column holds a tappable smoke image,
 * a message and an optional action button, drawn over a layer of translucent clouds that drift
 * left to right. showConnectionError and showEmpty both go through show. show fades the view in
 * and, after the next layout pass, creates the clouds once and starts each one drifting; hide
 * cancels the drifts and fades the view out. The animating flag is the shared state. It stops a
 * cloud from starting another drift after hide, and it keeps a pending fade-out from hiding a view
 * that was shown again.
 */
package com.quavoto.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.AppFlags;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;

import java.util.ArrayList;

public class NoDataView extends RelativeLayout{

    /**
     * Counts taps on the smoke image and stops rising at 70, so once that count is reached every
     * later tap replays playEasterEgg.
     */
    private int clickCount = 0;
    /**
     * True from show until hide; it is read when a cloud finishes a drift and when the fade-out
     * ends.
     */
    private boolean animating = false;
    /**
     * Null until the first layout after show; createClouds fills it once, and later shows reuse
     * the same clouds.
     */
    private ArrayList<ImageView> cloudImages;
    private RelativeLayout cloudContainer;
    private ImageView smokeImage;
    private TextView messageText;
    private Button actionButton;
    /**
     * May stay null, in which case showConnectionError keeps the action button hidden.
     */
    private ActionListener actionListener;
    public NoDataView(Context context) {
        super(context);
        initViews();
    }

    public NoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NoDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Gives the cloud a new random size, height and transparency and parks it just off the left
     * edge, so each drift looks like a different cloud. Example: a 100 dp cloud is shifted left by
     * its own width in pixels, so its right edge touches the view's left edge.
     */
    private void placeCloud(final ImageView cloud) {
        int size = Utils.dpToPx(Utils.randomInt(40, 180));
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(size, size);
        int height = getHeight();
        // Before the first layout getHeight returns 0, which would leave no range for the random
        // offset, so 300 dp is used then.
        if(height == 0) height = Utils.dpToPx(300f);
        // Clouds start below the action bar and at most half the view's height further down; with
        // a height of 800 px the extra offset is drawn from 0 to 400.
        layoutParams.setMargins(0, getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_size) + Utils.randomInt(0, height/2), 0, 0);
        cloud.setLayoutParams(layoutParams);
        // Image alpha runs from 0 to 255, so these values keep every cloud partly see-through.
        cloud.setImageAlpha(Utils.randomInt(80, 170));
        cloud.setTranslationX(-size);

    }
    /**
     * Slides the cloud linearly past the right edge over a random 5 to 12 seconds. When that ends
     * it re-places the cloud on the left and starts it again while animating is true and
     * AppFlags.retryCount is positive, so each cloud loops until one of those stops holding.
     */
    private void floatCloud(final ImageView cloud){
        if(animating) {
            int width = getWidth();
            // Adding the cloud's own width lets it leave the view completely before it is
            // re-placed.
            width += cloud.getWidth();

            cloud.animate().translationX(width).setDuration(Utils.randomInt(5000, 12000)).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Re-placing runs before the loop check, so a cloud whose loop stops is left
                    // parked off the left edge, not at the right.
                    placeCloud(cloud);
                    if(animating && AppFlags.retryCount > 0){
                        floatCloud(cloud);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).setInterpolator(new LinearInterpolator()).start();
        }
    }

    /**
     * Swaps every cloud and the smoke image to the smoke drawable and spins each cloud about its
     * centre forever, in a random direction, at 2 to 5 seconds per turn. It also makes the smoke
     * image pulse between full and 80% size in 200 ms steps.
     */
    private void playEasterEgg() {
        smokeImage.setImageResource(R.drawable.cloud_main_smoke);
        for(int i = 0; i < cloudImages.size(); i++){
            ImageView cloud = cloudImages.get(i);
            cloud.setImageResource(R.drawable.cloud_main_smoke);
            // A 0 from Utils.randomInt(0, 1) turns the cloud counter-clockwise; any other result
            // turns it clockwise.
            float toDegrees = Utils.randomInt(0, 1) == 0 ? -360f : 360f;
            RotateAnimation rotateAnimation = new RotateAnimation(0f, toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(Utils.randomInt(2000, 5000));
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(ScaleAnimation.INFINITE);
            cloud.startAnimation(rotateAnimation);
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
        // REVERSE makes every other repeat run back toward full size, so the image pulses instead
        // of snapping back.
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        smokeImage.startAnimation(scaleAnimation);


        messageText.setText("Проверьте Ваше... нет, не проверяйте");
    }

    /**
     * Builds the whole hierarchy in code. A full-size cloud layer is added first so it is drawn
     * beneath a column centred in the view, which holds the smoke image, the message and the
     * action button. All three constructors call this, so every field the show methods use is set
     * once construction ends.
     */
    private void initViews() {
        smokeImage = new ImageView(getContext());
        LayoutParams layoutParams = new LayoutParams(Utils.dpToPx(200f), Utils.dpToPx(143f));
        smokeImage.setLayoutParams(layoutParams);
        smokeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After 70 taps the cloud switches to the easter egg animation
                if(clickCount == 70){
                    playEasterEgg();
                }else {
                    clickCount++;
                    // Each counted tap shrinks the image to 90% and back in 100 ms steps; the
                    // single repeat in REVERSE mode gives the return.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(100);
                    scaleAnimation.setRepeatCount(1);
                    scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
                    smokeImage.startAnimation(scaleAnimation);
                }
            }
        });
        cloudContainer = new RelativeLayout(getContext());
        cloudContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(cloudContainer);
        LinearLayout topContainer = new LinearLayout(getContext());
        topContainer.setGravity(Gravity.CENTER);
        topContainer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams topContainerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        topContainer.addView(smokeImage);
        topContainer.setLayoutParams(topContainerLayoutParams);
        addView(topContainer);
        messageText = new TextView(getContext());
        messageText.setTextColor(getContext().getResources().getColor(R.color.text_secondary));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTypeface(null, Typeface.ITALIC);
        int margin = Utils.dpToPx(24f);
        messageText.setPadding(margin, Utils.dpToPx(8f), margin, 0);
        topContainer.addView(messageText);
        actionButton = new Button(getContext());
        actionButton.setBackgroundResource(R.drawable.imagebutton_selector);
        // The colour is read once here, so a later change to Lounge.themeManager.overlayColor does
        // not reach this button.
        actionButton.setTextColor(Lounge.themeManager.overlayColor);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        actionButton.setTypeface(null, Typeface.BOLD_ITALIC);
        LinearLayout.LayoutParams actionButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.dpToPx(40f));
        actionButton.setLayoutParams(actionButtonLayoutParams);
        topContainer.addView(actionButton);
        // Stays hidden until showConnectionError finds a listener.
        actionButton.setVisibility(GONE);
    }

    /**
     * Acts only while cloudImages is null, so repeated shows keep a single set of 6 to 10 clouds
     * in cloudContainer instead of adding more.
     */
    private void createClouds(){
        if(cloudImages == null) {
            cloudImages = new ArrayList<>();
            int cloudCount = Utils.randomInt(6, 10);
            for (int i = 0; i < cloudCount; i++) {
                ImageView cloudBg = new ImageView(getContext());
                cloudBg.setScaleType(ImageView.ScaleType.FIT_XY);
                cloudBg.setImageResource(R.drawable.cloud);
                // placeCloud reads the view's height, which is why this runs from the layout
                // callback in show.
                placeCloud(cloudBg);
                cloudImages.add(cloudBg);
                cloudContainer.addView(cloudBg);
            }
        }
    }

    /**
     * Cancelling first stops a drift still under way before floatCloud starts a fresh one toward
     * the current width.
     */
    private void animateClouds(){
        for(int i = 0; i < cloudImages.size(); i++){
            ImageView cloudBg = cloudImages.get(i);
            cloudBg.animate().cancel();
            floatCloud(cloudBg);
        }
    }

    /**
     * Does nothing while animating is already true, so calling showEmpty after showConnectionError
     * only swaps the content, with no second fade-in.
     */
    private void show() {
        if(!animating) {
            animating = true;
            setVisibility(View.VISIBLE);
            // Waits for a layout pass so getWidth and getHeight return real sizes, then removes
            // itself so the clouds are built and started only once per show.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    createClouds();
                    animateClouds();
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Fades from transparent to opaque in 350 ms; the view is made visible before this so
            // the fade can be seen.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f);
            objectAnimator.setDuration(350);
            objectAnimator.start();
        }
    }

    /**
     * Can be called in any state. It clears animating at once, so no cloud starts another pass,
     * and fades the view out over 350 ms.
     */
    public void hide(){
        animating = false;
        if(cloudImages != null) {
            for (int i = 0; i < cloudImages.size(); i++) {
                cloudImages.get(i).animate().cancel();
            }
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
        objectAnimator.setDuration(350);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If show ran during the fade, animating is true again and the view is left
                // visible.
                if(!animating) setVisibility(GONE);
            }
        });
        objectAnimator.start();
    }

    /**
     * Calls show first, then sets the connection-error message, image and try-again label. The
     * button appears only when a listener was set before this call.
     */
    public void showConnectionError(){
        show();
        messageText.setText(getContext().getString(R.string.checkyourconnection));
        smokeImage.setImageResource(R.drawable.cloud_main);
        actionButton.setText(getContext().getString(R.string.try_again));
        if(actionListener != null) {
            actionButton.setVisibility(VISIBLE);
        }else{
            actionButton.setVisibility(GONE);
        }
    }

    /**
     * Always hides the action button, whatever listener is set, though its label is still set to
     * the retry text.
     */
    public void showEmpty(){
        show();
        messageText.setText(getContext().getString(R.string.empty_here));
        smokeImage.setImageResource(R.drawable.cloud_main_happy);
        actionButton.setText(getContext().getString(R.string.try_again));
        actionButton.setVisibility(GONE);
    }
    /**
     * Setting a listener after showConnectionError does not reveal the button; the next
     * showConnectionError call does. The click handler reads actionListener when tapped, so
     * passing null later makes taps do nothing.
     */
    public void setOnActionClickListener(ActionListener listener){
        actionListener = listener;
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener != null) actionListener.onAction();
            }
        });
    }

    /**
     * Callback for the action button; onAction runs on the UI thread from the button's click.
     */
    public interface ActionListener{
        void onAction();
    }
}
