/*
 * Records the canvas's maximum bitmap width and height in static TextureSizeLimits fields on its
 * first draw, then turns its own drawing off. Both constructors enable drawing, since a
 * LinearLayout with no background otherwise skips onDraw.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

//This class is used by the declarative layout to access Canvas.getMaximumBitmapWidth()

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
                                         int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Record the limits once, then stop drawing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // This runs even when nothing was recorded, so a software canvas on the first draw means
        // this view never records the limits.
        setWillNotDraw(true);
    }
}
