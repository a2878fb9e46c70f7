/*
 * ImageView that rounds the corners of bitmap images. Every drawable passes through the
 * setImageDrawable override, which wraps a BitmapDrawable's bitmap in a RoundedBitmapDrawable
 * whose corner radius scales with the bitmap width. The three constructors only pass through to
 * the base class.
 */
package com.beldavan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundedImageView extends AppCompatImageView
{
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a BitmapDrawable is rounded; null and any other drawable type are set unchanged.
        if (!(drawable instanceof BitmapDrawable)) {
            super.setImageDrawable(drawable);
            return;
        }
        Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
        // Wrapping is done on each call, so a drawable set again is re-rounded from its bitmap.
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
        if (bmp != null) {
          // Radius is a tenth of the bitmap width, so a 200-pixel-wide bitmap gets 20-pixel
          // corners; with a null bitmap the radius is left unset.
          roundedDrawable.setCornerRadius(bmp.getWidth() * 0.1f);
        }
        super.setImageDrawable(roundedDrawable);
    }
}
