package com.mivorio.dev137436.app448507;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shows the custom views at work from the layout custom_views_example: the scrims over the
 * window's insets, the marquee that keeps its focus, the web view in a nested-scrolling parent
 * and the texture limits the hardware canvas gives.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsExample {

    @Test
    public void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.custom_views_example);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(R.id.scrim_frame);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(0, 24, 0, 48)).build());
        // The texture limits come from the first pass, drawn by the hardware renderer.
        View fresh = activity.getLayoutInflater().inflate(R.layout.custom_views_example, null);
        fresh.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        fresh.layout(0, 0, root.getWidth(), root.getHeight());
        fresh.draw(new GlideAndViewsTest.HardwareCanvas(4096));
        System.out.println("Texture limits: " + TextureSizeLimits.maxWidth + " x " + TextureSizeLimits.maxHeight);
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        System.out.println("Scrim strips drawn over the insets: " + shadowOf(canvas).getRectPaintHistoryCount());
        activity.findViewById(R.id.web).requestFocus();
        System.out.println("Marquee focused while the web view has focus: " + activity.findViewById(R.id.marquee).isFocused());
        System.out.println("Web view's nested-scrolling parent: " + activity.findViewById(R.id.web).getParent().getClass().getSimpleName());
    }
}
