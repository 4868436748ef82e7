/*
 * A FrameLayout that paints a drawable over the edge strips covered by system window insets. The
 * drawable comes from the insetForeground attribute at inflation. fitSystemWindows stores the
 * insets, turns drawing on when a drawable exists and requests a redraw. draw then paints the four
 * strips on top of the children. Attaching and detaching connect the drawable's callback to this
 * view, so the drawable can invalidate it only while attached.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Copy of the last system insets. It is null until fitSystemWindows runs, and while it is null
     * draw paints no scrim.
     */
    private Rect insets;

    /**
     * Reused for every strip, so draw allocates nothing per frame.
     */
    private Rect tempRect = new Rect();

    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The TypedArray is recycled as soon as the drawable is taken. Drawing stays off until
        // fitSystemWindows finds a drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    /**
     * super.draw paints the children first, so the scrim lands over them. The canvas is shifted by
     * the scroll offset so the strips stay at the visible edges. The side strips span only between
     * the top and bottom strips, so corners are painted once. For example, a 1080x1920 view with
     * top 72 and bottom 126 gets a left strip from y 72 to 1794.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    /**
     * The insets are copied rather than kept, since the Rect belongs to the caller. super is not
     * called, so no padding is applied for the insets, and returning true marks them consumed. The
     * redraw is posted for the next animation frame.
     */
    @Override
    protected boolean fitSystemWindows(Rect systemInsets) {

        insets = new Rect(systemInsets);

        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

}
