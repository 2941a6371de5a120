/*
 * Each non-null bitmap set on this Volley NetworkImageView, whether by its loader or by a caller,
 * is wrapped in a circular RoundedBitmapDrawable before it is shown.
 */
package br.com.obnera.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that shows its loaded bitmap cropped to a circle (avatars). Default and error
 * images are shown as given.
 */
public class CircularNetworkImageView extends NetworkImageView {

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap goes straight to the superclass so that the image is cleared; only a real
        // bitmap can be wrapped.
        if (bm == null) {
            super.setImageBitmap(null);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
        // setCircular clips the drawable to a circle whose diameter is the bitmap's shorter side.
        drawable.setCircular(true);
        setImageDrawable(drawable);
    }
}
