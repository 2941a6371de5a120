/*
 * This layout filters the nested scroll and fling callbacks that CoordinatorLayout passes to its
 * children's behaviors, such as the app bar's. While expansion is disabled, events that move the
 * content toward its top (negative dy, negative leftover dy or negative velocity) are dropped.
 * Movements the other way still reach the behaviors, so the bar can still collapse.
 */
package br.com.obnera.app.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * CoordinatorLayout that can keep its app bar from expanding: with setExpandEnabled(false),
 * downward scrolls and flings of the content are not passed on to the app bar.
 */
public class ExtendedCoordinatorLayout extends CoordinatorLayout {
    /**
     * The default is true, so the layout acts as a plain CoordinatorLayout until
     * setExpandEnabled(false) is called.
     */
    private boolean expandEnabled = true;

    public ExtendedCoordinatorLayout(Context context) {
        super(context);
    }

    public ExtendedCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpandEnabled(boolean expandEnabled) {
        this.expandEnabled = expandEnabled;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // When the call is skipped, consumed is left untouched, so the scrolling child keeps all
        // of its dy. While disabled, a dy of 0 is dropped too.
        if (expandEnabled || dy > 0) {
            super.onNestedPreScroll(target, dx, dy, consumed, type);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Only the scroll distance the child could not use counts here. A negative leftover at the
        // top of a list is what would pull the bar open.
        if (expandEnabled || dyUnconsumed > 0) {
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        }
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Returning false reports that no behavior took the fling, so the child flings on its own.
        return (!expandEnabled && velocityY < 0) ? false : super.onNestedPreFling(target, velocityX, velocityY);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return (!expandEnabled && velocityY < 0) ? false : super.onNestedFling(target, velocityX, velocityY, consumed);
    }
}
