/*
 * A subclass of IrregularImageButton whose every constructor calls init, which makes a
 * BitmapTouchChecker from the drawable's bitmap and sets it as the touch checker.
 */
package com.fennolor.widget.button;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class CurlvedImageButton extends IrregularImageButton {

    public CurlvedImageButton(Context context) {
        super(context);

        init();
    }

    public CurlvedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CurlvedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * This runs once, at construction, so it only sees the drawable that is present at that time.
     */
    private void init() {
        // Only a bitmap image gives the outline; without one the whole button takes touches.
        if (getDrawable() instanceof BitmapDrawable)
            setTouchChecker(new BitmapTouchChecker(((BitmapDrawable) getDrawable()).getBitmap()));
    }
}
