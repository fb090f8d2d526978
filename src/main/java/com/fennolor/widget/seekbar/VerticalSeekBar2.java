/*
 * Draws and drives a slider with the thumb's centre kept half a thumb from each end. Touch
 * positions map linearly to progress over travel(), and onDraw maps progress back to a position
 * with the same sum. setProgress() clamps every value to 0..maxProgress, and listeners hear
 * onProgress only when the value changes.
 */
package com.fennolor.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical slider: a track with a thumb that follows the finger, 0 at the bottom and the
 * maximum at the top. A slide reports its start, each change, and its end.
 */
public class VerticalSeekBar2 extends View {

    public interface SlideChangeListener {
        void onStart(VerticalSeekBar2 slideView, int progress);

        void onProgress(VerticalSeekBar2 slideView, int progress);

        void onStop(VerticalSeekBar2 slideView, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int thumbWidth = 40;
    private int thumbHeight = 40;
    private int maxProgress = 100;
    private int progress;
    private SlideChangeListener listener;

    public VerticalSeekBar2(Context context) {
        super(context);
    }

    public VerticalSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumbSizePx(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        // Re-clamps the current progress if the maximum shrank below it.
        setProgress(progress);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        this.listener = listener;
    }

    /** The height the thumb's centre travels: half a thumb is kept free at each end. */
    private int travel() {
        // At least 1 so the divisions below never divide by zero on a tiny or unlaid view.
        return Math.max(1, getHeight() - thumbHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (listener != null) {
                // onStart gets the value before the touch moves the thumb.
                listener.onStart(this, progress);
            }
        }
        // E.g. height 240, thumb 40, max 100: travel 200, so y = 20 gives 100, y = 120 gives 50
        // and y = 220 gives 0.
        int slid = Math.round((getHeight() - thumbHeight / 2f - event.getY()) * maxProgress / travel());
        slid = Math.max(0, Math.min(maxProgress, slid));
        if (slid != progress) {
            setProgress(slid);
            if (listener != null) {
                listener.onProgress(this, progress);
            }
        }
        // On release onStop follows any onProgress from the same event.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onStop(this, progress);
        }
        // Taking every event keeps the rest of the gesture coming here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        // The inverse of the touch mapping; e.g. progress 50 of 100 on height 240 with thumb 40
        // gives cy 120.
        float cy = getHeight() - thumbHeight / 2f - (float) progress * travel() / Math.max(1, maxProgress);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(Math.max(4, thumbWidth / 6f));
        canvas.drawLine(cx, thumbHeight / 2f, cx, getHeight() - thumbHeight / 2f, paint);
        paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        // The red part runs from the thumb down to the bottom, showing the filled share.
        canvas.drawLine(cx, cy, cx, getHeight() - thumbHeight / 2f, paint);
        canvas.drawOval(cx - thumbWidth / 2f, cy - thumbHeight / 2f, cx + thumbWidth / 2f, cy + thumbHeight / 2f, paint);
    }
}
