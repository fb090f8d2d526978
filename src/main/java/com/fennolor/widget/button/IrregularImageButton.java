package com.fennolor.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An image button that takes only the touches its TouchChecker accepts, so a button with an
 * irregular outline reacts only inside it.
 */
public class IrregularImageButton extends ImageButton {

    public interface TouchChecker {
        /**
         * Whether the point (x, y) of a view of that width and height lies on the button.
         */
        boolean isInTouchArea(int x, int y, int width, int height);
    }

    private TouchChecker touchChecker;

    public IrregularImageButton(Context context) {
        super(context);
    }

    public IrregularImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IrregularImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchChecker(TouchChecker touchChecker) {
        this.touchChecker = touchChecker;
    }

    /**
     * A touch that starts off the button is not taken, so the views below it get it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchChecker != null
                && !touchChecker.isInTouchArea((int) event.getX(), (int) event.getY(), getWidth(), getHeight())) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
