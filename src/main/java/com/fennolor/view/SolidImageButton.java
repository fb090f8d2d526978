/*
 * Adds nothing to ImageButton: the three constructors pass straight through.
 */
package com.fennolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The image buttons of the player screens.
 */
public class SolidImageButton extends ImageButton {

    public SolidImageButton(Context context) {
        super(context);
    }

    public SolidImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes a default style attribute as well as the layout attributes.
     */
    public SolidImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
