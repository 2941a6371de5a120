/*
 * A NestedScrollView that takes over a gesture only after it moves more than 30 pixels vertically
 * from its start, leaving horizontal and short moves to child views. Since the DOWN then went to a
 * child, onTouchEvent turns the first event it receives into a DOWN at the recorded start, so the
 * superclass begins its drag from the real touch point.
 */
package br.com.obnera.app.widgets;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalNestedScrollView extends NestedScrollView {
    /**
     * A fixed pixel count, not read from the device configuration.
     */
    private int mTouchSlop = 30;
    private float mStartX;
    private float mStartY;
    private boolean mIsBeingDragged;
    private boolean mFirstOnTouchEvent = false;

    public VerticalNestedScrollView(Context context) {
        super(context);
    }

    public VerticalNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                return false;

            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                mFirstOnTouchEvent = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a drag starts, later moves are taken without rechecking until UP or CANCEL.
                if (mIsBeingDragged) {
                    return true;
                }

                final int yDiff = (int) Math.abs(ev.getY() - mStartY);

                if (yDiff > mTouchSlop) {
                    mIsBeingDragged = true;
                    return true;
                }

                break;
        }

        // Only a vertical drag beyond the touch slop is intercepted; other
        // events are left to the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
        }

        if (mFirstOnTouchEvent) {
            // DOWN at y=100 then MOVE to y=140 passes the slop; that MOVE arrives here as a DOWN
            // at y=100, so the superclass measures later moves from 100, not 140.
            ev.setAction(MotionEvent.ACTION_DOWN);
            ev.setLocation(mStartX, mStartY);
            mFirstOnTouchEvent = false;
        }
        return super.onTouchEvent(ev);
    }
}
