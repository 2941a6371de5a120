/*
 * Both methods animate a view's height by rewriting its layout params on every animation frame and
 * asking for a new layout. The expand method measures the target height before it starts, and the
 * collapse method reads the height from the last measure pass. Each animation's final frame puts
 * the height back to WRAP_CONTENT, so the view follows later content changes. The collapse also
 * hides the view on that final frame.
 */
package br.com.obnera.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands a view from 0 to its wrap_content height (made visible first) and collapses it back to
 * 0 (then GONE), in 300 ms. A view already in the target state is left as it is.
 */
public class ViewAnimationUtils {

    public static void expand(final View v) {
        // A view that is visible but has a fixed height, such as one caught partway through a
        // collapse, does not pass this check and is expanded again from 0.
        if (v.getVisibility() == View.VISIBLE && v.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return;
        }
        // The view is measured against the parent's width with AT_MOST so that wrapped text
        // reports its real height. A parent that is not a View, or that has not been laid out yet
        // (width 0), falls back to UNSPECIFIED.
        int width = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
        v.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST) : View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        final int targetHeight = v.getMeasuredHeight();

        // The height is set to 0 before the view becomes visible, so it never appears at full size
        // for a frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, a targetHeight of 200 at time 0.5 gives 100 px. The last frame uses
                // WRAP_CONTENT rather than 200, so the view keeps following its content
                // afterwards.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            // Returning true here tells the framework that this animation changes the view's
            // layout bounds, not just how it is drawn.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        v.startAnimation(animation);
    }

    public static void collapse(final View v) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        // This is the height from the last measure pass. A view that has never been measured gives
        // 0, so nothing visible shrinks and the view is simply hidden at the end.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, an initialHeight of 200 at time 0.25 gives 200 - 50 = 150. Because
                // the view is GONE at the end, a later call to expand does not return early.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        v.startAnimation(animation);
    }
}
