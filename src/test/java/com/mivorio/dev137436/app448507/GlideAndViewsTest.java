/*
 * Checks the app's custom views and its Glide setup in a plain Robolectric activity. Most tests
 * inflate custom_views_example detached and lay it out at 100 x 200. The scrim test feeds in
 * insets and reads the rectangles the shadow canvas records. The marquee and web view tests drive
 * focus and touch directly, and the texture test draws on HardwareCanvas, which reports fixed
 * maximum bitmap sizes.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideAndViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measuring and placing the layout at exactly 100 x 200 gives every child a size before
     * drawing, the same size as the bitmap HardwareCanvas wraps.
     */
    private View example() {
        View root = activity.getLayoutInflater().inflate(R.layout.custom_views_example, null);
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 100, 200);
        return root;
    }

    /**
     * A canvas as the hardware renderer gives one.
     */
    static class HardwareCanvas extends Canvas {
        /**
         * Width limit the canvas reports; its height limit is half of this.
         */
        final int max;

        HardwareCanvas(int max) {
            super(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
            this.max = max;
        }

        @Override public boolean isHardwareAccelerated() { return true; }
        @Override public int getMaximumBitmapWidth() { return max; }
        /**
         * Halving the height keeps width and height apart in assertions: 4096 gives 4096 x 2048.
         */
        @Override public int getMaximumBitmapHeight() { return max / 2; }
    }

    @Test
    public void glideAppliesTheManifestsModule() throws Exception {
        // Glide's decode format is read by reflection with access forced; the manifest's module
        // must have set it to PREFER_ARGB_8888.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void theScrimIsDrawnOverTheFourInsetStrips() {
        View root = example();
        for (int id : new int[] { R.id.scrim_frame, R.id.scrim_linear, R.id.scrim_relative }) {
            View scrim = root.findViewById(id);
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
            scrim.draw(canvas);
            // A draw before any insets are set records no rectangle.
            assertEquals("no insets, no scrim", 0, shadowOf(canvas).getRectPaintHistoryCount());

            // Insets of 5 left, 10 top, 15 right and 20 bottom, each different so each strip can
            // be told apart.
            Rect insets = new Rect(5, 10, 15, 20);
            if (scrim instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) scrim).fitSystemWindows(insets);
            } else if (scrim instanceof ScrimInsetsLinearLayout) {
                ((ScrimInsetsLinearLayout) scrim).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsRelativeLayout) scrim).fitSystemWindows(insets);
            }
            // Drawing again on the same canvas works because its rectangle history was empty, so
            // the list below holds only the strips.
            scrim.draw(canvas);
            int w = scrim.getWidth();
            int h = scrim.getHeight();
            List<Rect> drawn = new ArrayList<>();
            for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
                drawn.add(new Rect((int) shadowOf(canvas).getDrawnRect(i).left, (int) shadowOf(canvas).getDrawnRect(i).top,
                    (int) shadowOf(canvas).getDrawnRect(i).right, (int) shadowOf(canvas).getDrawnRect(i).bottom));
            }
            // The top and bottom strips span the full width and the side strips fill the space
            // between them. For a 100 x 200 scrim that is (0,0,100,10), (0,180,100,200),
            // (0,10,5,180) and (85,10,100,180).
            assertEquals(List.of(new Rect(0, 0, w, 10), new Rect(0, h - 20, w, h), new Rect(0, 10, 5, h - 20), new Rect(w - 15, 10, w, h - 20)), drawn);
        }
    }

    @Test
    public void theMarqueeKeepsItsFocus() {
        View root = example();
        ScrollingTextView marquee = root.findViewById(R.id.marquee);
        Button other = new Button(activity);
        ((LinearLayout) root.findViewById(R.id.texture_size)).addView(other);
        activity.setContentView(root);
        marquee.setFocusableInTouchMode(true);
        other.setFocusableInTouchMode(true);
        marquee.requestFocus();
        other.requestFocus();
        // Even after focus moves to the button and the window loses focus, the marquee must still
        // report itself focused.
        marquee.onWindowFocusChanged(false);
        assertTrue(other.hasFocus());
        assertTrue(marquee.isFocused());
    }

    @Test
    public void theWebViewHandsTheScrollItCannotTakeToItsParent() {
        List<int[]> handed = new ArrayList<>();
        FrameLayout parent = new FrameLayout(activity) {
            // This parent takes every nested scroll, logs the consumed and unconsumed vertical
            // distance, and shifts the web view down 20 px each time.
            @Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                handed.add(new int[] { dyConsumed, dyUnconsumed });
                target.offsetTopAndBottom(20);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        web.scrollTo(0, 10);
        long now = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 100, 0));
        // Dragging 30 px down from a scroll of 10 lets the web view consume -10, back to the top,
        // and hand the other -20 to its parent.
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 130, 0));
        assertEquals(1, handed.size());
        assertEquals(-10, handed.get(0)[0]);
        assertEquals(-20, handed.get(0)[1]);

        MotionEvent move = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 50, 140, 0);
        web.onTouchEvent(move);
        // The parent moved the view, yet the event passed in must keep its y of 140.
        assertEquals("the caller's event keeps its place", 140f, move.getY(), 0f);
    }

    @Test
    public void theTextureLimitsAreRecordedOnce() {
        View root = example();
        root.draw(new HardwareCanvas(4096));
        // The second draw with larger limits must not overwrite the first values, 4096 and 2048.
        root.draw(new HardwareCanvas(8192));
        assertEquals(4096, TextureSizeLimits.maxWidth);
        assertEquals(2048, TextureSizeLimits.maxHeight);
    }
}
