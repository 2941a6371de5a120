/*
 * Bad values never raise an error here. Pin values outside the ticks are clamped to the nearest
 * end, and a tick interval of zero or less counts as 1, with a single tick allowed. The library's
 * RangeBar instead throws IllegalArgumentException: from setRangePinsByValue when a pin value is
 * out of bounds, and from its tick setters when the tick count is invalid.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import br.com.obnera.app.R;

/**
 * Stand-in for the RangeBar of the com.appyvet.rangebar library (not served by any registry here),
 * written from how this app calls it: a two-pin range slider over the ticks tickStart,
 * tickStart + tickInterval, ... up to tickEnd (XML attributes of res/values/attrs.xml or setters).
 * Pins are set by value and clamped to the ticks; nothing here throws. When the user drags a pin,
 * the listener gets both pin indices and values; whole values are plain integers ("15").
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar, defStyleAttr, 0);
            tickStart = a.getFloat(R.styleable.RangeBar_tickStart, tickStart);
            tickEnd = a.getFloat(R.styleable.RangeBar_tickEnd, tickEnd);
            tickInterval = a.getFloat(R.styleable.RangeBar_tickInterval, tickInterval);
            a.recycle();
        }
        TypedValue accent = new TypedValue();
        boolean hasAccent = context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        rangePaint.setColor(hasAccent ? accent.data : Color.DKGRAY);
        rangePaint.setStrokeWidth(4 * density);
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        resetPins();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    /** Places the pins on the ticks nearest to the values, inside the bar, left never past right. */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        rightIndex = indexOf(rightPinValue);
        leftIndex = Math.min(indexOf(leftPinValue), rightIndex);
        invalidate();
    }

    private void resetPins() {
        leftIndex = 0;
        rightIndex = tickCount() - 1;
        invalidate();
    }

    private float interval() {
        return tickInterval > 0 ? tickInterval : 1;
    }

    private int tickCount() {
        double count = Math.floor((tickEnd - tickStart) / interval()) + 1;
        return count >= 1 && count < Integer.MAX_VALUE ? (int) count : 1;
    }

    private int clampIndex(double index) {
        return (int) Math.max(0, Math.min(tickCount() - 1, Double.isNaN(index) ? 0 : index));
    }

    private int indexOf(float value) {
        return clampIndex(Math.round((value - tickStart) / (double) interval()));
    }

    private String valueAt(int index) {
        double value = tickStart + index * (double) interval();
        if (value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE) {
            return Long.toString((long) value);
        }
        return Float.toString((float) value);
    }

    private float barLeft() {
        return getPaddingLeft() + 12 * density;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - 12 * density;
    }

    private float xOf(int index) {
        int last = tickCount() - 1;
        return last == 0 ? barLeft() : barLeft() + (barRight() - barLeft()) * index / last;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + 36 * density;
        float left = xOf(leftIndex);
        float right = xOf(rightIndex);
        canvas.drawLine(barLeft(), y, barRight(), y, barPaint);
        canvas.drawLine(left, y, right, y, rangePaint);
        canvas.drawCircle(left, y, 8 * density, rangePaint);
        canvas.drawCircle(right, y, 8 * density, rangePaint);
        canvas.drawText(valueAt(leftIndex), left, y - 14 * density, textPaint);
        if (rightIndex != leftIndex) {
            canvas.drawText(valueAt(rightIndex), right, y - 14 * density, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float width = barRight() - barLeft();
        int last = tickCount() - 1;
        int index = clampIndex(width <= 0 ? 0 : Math.round((event.getX() - barLeft()) / width * last));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer pin is dragged; on a tie the one that can move that way.
                float toLeft = Math.abs(event.getX() - xOf(leftIndex));
                float toRight = Math.abs(event.getX() - xOf(rightIndex));
                draggingLeft = toLeft < toRight || (toLeft == toRight && index < leftIndex);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: a tap moves the pin too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int newLeft = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
                int newRight = draggingLeft ? rightIndex : Math.max(index, leftIndex);
                if (newLeft != leftIndex || newRight != rightIndex) {
                    leftIndex = newLeft;
                    rightIndex = newRight;
                    invalidate();
                    if (listener != null) {
                        listener.onRangeChangeListener(this, leftIndex, rightIndex, valueAt(leftIndex), valueAt(rightIndex));
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
