package br.com.obnera.app.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh layout of the list screens; callers use only the SwipeRefreshLayout API.
 */
public class MonkeySwipeRefreshLayout extends SwipeRefreshLayout {

    public MonkeySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MonkeySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
