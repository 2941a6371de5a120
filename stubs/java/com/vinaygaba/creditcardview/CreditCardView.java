/*
 * Layout XML attributes are not read: the three-argument constructor ignores attrs, so number,
 * name, expiry, type and colours come only from the setters. The library's CreditCardView also
 * takes these from XML attributes such as cardNumber and cardName.
 */
package com.vinaygaba.creditcardview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CreditCardView of the com.vinaygaba.creditcardview library (not served by any
 * registry here), written from how this app calls it: draws, over its background, a card with the
 * number, the holder's name, the expiry date and a brand mark for the type set by setType
 * (0 visa, 1 mastercard, 2 amex, 4 dinersclub, 5 elo, 6 unionpay, 7 jcb, anything else: no brand).
 */
public class CreditCardView extends View {
    private static final String[] BRANDS = {"VISA", "MASTERCARD", "AMEX", "", "DINERS", "ELO", "UNIONPAY", "JCB"};
    private static final int[] BRAND_COLORS = {0xFF1A1F71, 0xFFEB001B, 0xFF2E77BC, 0, 0xFF0079BE, 0xFFFFCB05, 0xFFE21836, 0xFF009F3D};

    private String cardNumber = "";
    private String cardName = "";
    private String expiryDate = "";
    private int type = 8;
    private int hintTextColor = Color.LTGRAY;
    private int cardNameTextColor = Color.WHITE;
    private int cardNumberTextColor = Color.WHITE;
    private int expiryDateTextColor = Color.WHITE;
    private int validTillTextColor = Color.WHITE;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint brandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CreditCardView(Context context) {
        this(context, null);
    }

    public CreditCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreditCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber == null ? "" : cardNumber;
        invalidate();
    }

    public void setCardName(String cardName) {
        this.cardName = cardName == null ? "" : cardName;
        invalidate();
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate == null ? "" : expiryDate;
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setHintTextColor(int color) {
        this.hintTextColor = color;
        invalidate();
    }

    public void setCardNameTextColor(int color) {
        this.cardNameTextColor = color;
        invalidate();
    }

    public void setCardNumberTextColor(int color) {
        this.cardNumberTextColor = color;
        invalidate();
    }

    public void setExpiryDateTextColor(int color) {
        this.expiryDateTextColor = color;
        invalidate();
    }

    public void setValidTillTextColor(int color) {
        this.validTillTextColor = color;
        invalidate();
    }

    /** Card proportions: the height follows the width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize((int) (320 * density), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (width / 1.586f), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 16 * density;
        int w = getWidth();
        int h = getHeight();

        if (type >= 0 && type < BRANDS.length && !BRANDS[type].isEmpty()) {
            brandPaint.setColor(BRAND_COLORS[type]);
            RectF mark = new RectF(w - pad - 80 * density, pad, w - pad, pad + 28 * density);
            canvas.drawRoundRect(mark, 4 * density, 4 * density, brandPaint);
            textPaint.setColor(type == 5 ? Color.BLACK : Color.WHITE);
            textPaint.setTextSize(11 * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(BRANDS[type], mark.centerX(), mark.centerY() + 4 * density, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(20 * density);
        drawOrHint(canvas, cardNumber, "0000 0000 0000 0000", cardNumberTextColor, pad, h * 0.55f);

        textPaint.setTextSize(14 * density);
        drawOrHint(canvas, cardName, "NOME DO TITULAR", cardNameTextColor, pad, h - pad);

        float expiryX = w - pad - 64 * density;
        textPaint.setTextSize(9 * density);
        textPaint.setColor(validTillTextColor);
        canvas.drawText("VALIDADE", expiryX, h - pad - 18 * density, textPaint);
        textPaint.setTextSize(14 * density);
        drawOrHint(canvas, expiryDate, "MM/AA", expiryDateTextColor, expiryX, h - pad);
    }

    private void drawOrHint(Canvas canvas, String text, String hint, int color, float x, float y) {
        textPaint.setColor(text.isEmpty() ? hintTextColor : color);
        canvas.drawText(text.isEmpty() ? hint : text, x, y, textPaint);
    }
}
