package com.fennolor.widget.button;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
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
         * Whether the point (x, y) of the button's image, drawn at that width and height, lies on
         * the button.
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
     * A touch that starts off the button is not taken, so the views below it get it. The point is
     * mapped into the image as the button draws it: inside the padding, through the image matrix.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchChecker != null) {
            float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            Rect image = getDrawable().getBounds();
            if (!touchChecker.isInTouchArea((int) Math.floor(point[0]), (int) Math.floor(point[1]),
                    image.width(), image.height())) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
