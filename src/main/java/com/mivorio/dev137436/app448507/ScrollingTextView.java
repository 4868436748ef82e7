/*
 * A TextView that always reports itself focused and passes only focus gains to TextView. Behaviour
 * that depends on focus, such as an ellipsize marquee, therefore keeps running while other views
 * hold focus.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }


    /**
     * Focus losses are dropped so TextView never tears down its focused state. Gains still pass
     * through to set it up.
     */
    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect)
    {
        if (focused)
            super.onFocusChanged(focused, direction,
                    previouslyFocusedRect);
    }


    /**
     * Window focus losses are swallowed the same way, so leaving the window does not stop the
     * focused behaviour.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
