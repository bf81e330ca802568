/*
 * Shows a rotating image centred in a RelativeLayout. The constructor adds the image, makes the
 * container visible and starts the rotate_picture animation with a repeat cap. stop() undoes all
 * three. A null container makes both the constructor and stop do nothing.
 */
package com.telmeLix.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;

/**
 * The spinning loader: an image turning in the middle of its container from construction until
 * stop().
 */
public class LoadingAnimator {

    private final RelativeLayout container;
    /**
     * Null exactly when the container was null; stop uses this to do nothing.
     */
    private final ImageView imageView;

    public LoadingAnimator(RelativeLayout container, int drawableId) {
        this.container = container;
        // StartActivity looks its container up before the screen's layout is set: nothing to show.
        if (container == null) {
            imageView = null;
            return;
        }
        imageView = new ImageView(container.getContext());
        imageView.setImageResource(drawableId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(imageView, params);
        // The container is made visible here, so it can stay hidden in the layout until a loader
        // starts.
        container.setVisibility(View.VISIBLE);

        // The rotation speed and the angles come from the rotate_picture animation resource.
        Animation animation = AnimationUtils.loadAnimation(container.getContext(), R.anim.rotate_picture);
        // Same cap as the app's other spinners; loading normally ends long before.
        animation.setRepeatCount(200);
        imageView.startAnimation(animation);
    }

    /**
     * Ends the animation and hides the container, as when no loader is shown.
     */
    public void stop() {
        if (imageView == null) {
            return;
        }
        // The animation is cleared before the view is removed, so it does not keep running on a
        // detached view.
        imageView.clearAnimation();
        container.removeView(imageView);
        // The container is hidden only after the image is gone; a second stop finds no image to
        // remove and hides the container again.
        container.setVisibility(View.GONE);
    }
}
