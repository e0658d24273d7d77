/*
 * Extends the network image view so that a bitmap which had to be fetched fades in from
 * transparent, while one already in the loader's cache appears at once. setImageUrl sets the
 * shouldAnimate flag before handing off to the base class, and setImageBitmap reads that flag when
 * the image is delivered.
 */
package com.android.volley.toolbox;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class AnimatedNetworkImageView extends NetworkImageView {

    private static final int ANIM_DURATION = 900;
    private boolean shouldAnimate = false;

    public AnimatedNetworkImageView(Context context) {
        super(context);
    }

    public AnimatedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty on purpose, so image changes on this view never start a layout pass through this call.
     */
    @Override
    public void requestLayout() {}

    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (shouldAnimate) {
            // Fade the freshly loaded image in
            float alpha = 1.0f;
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0f, alpha);
            anim.setDuration(ANIM_DURATION);
            anim.start();
        }
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        // A null URL becomes an empty string, so the cache lookup and the base class receive a
        // non-null value.
        if (url == null) {
            url = "";
        }
        // A view that has not been measured yet has zero size, so no sized cache lookup is
        // possible and the image is animated.
        if (getWidth() == 0 && getHeight() == 0) {
            shouldAnimate = true;
        } else {
            // Animates only on a cache miss at the current width and height.
            shouldAnimate = !imageLoader.isCached(url, getWidth(), getHeight());
        }
        super.setImageUrl(url, imageLoader);
    }
}
