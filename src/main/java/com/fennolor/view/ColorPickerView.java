/*
 * Adds nothing to View yet: it draws and handles touches as a plain View.
 */
package com.fennolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The lamp screen's colour picker view.
 */
public class ColorPickerView extends View {

    public ColorPickerView(Context context) {
        super(context);
    }

    /**
     * This constructor is the one layout inflation calls.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
