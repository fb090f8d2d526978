package com.fennolor.widget.button;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Takes the touches that fall on opaque pixels of the button's bitmap, drawn at the image's size.
 */
public class BitmapTouchChecker implements IrregularImageButton.TouchChecker {
    private final Bitmap bitmap;

    public BitmapTouchChecker(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public boolean isInTouchArea(int x, int y, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0 || x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }
        int px = x * bitmap.getWidth() / width;
        int py = y * bitmap.getHeight() / height;
        return Color.alpha(bitmap.getPixel(px, py)) != 0;
    }
}
