/*
 * A custom view that draws a trapezoid cut into counts horizontal bands with gaps of space between
 * them, and colours the lowest currentProcess bands as progress. On each draw, onDraw reads the
 * real size and derives two edge lines: the left edge runs from the bottom-left corner up to the
 * top, and the right edge mirrors it, so the bottom spans the full width and the top spans
 * top_view_width. createPahts then builds one closed four-point path per band, using c_y for the
 * band's top and bottom and c_x to find where each of those y values meets an edge line. Band 0 is
 * the topmost band.
 */
package com.fennolor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fennolor.musiclight.R;

import java.util.ArrayList;
import java.util.List;

public class LadderView extends View {
    private Paint mPaint;

    private int counts = 20;//item数量
    private float space = 4;//item之间的间距
    private int maxValue = 20;//最大的item值
    private float view_hight = 100;//控件的高度
    private float view_width = 100;//控件的宽度
    /**
     * This is an absolute pixel width, not a ratio: it stays 80 unless set, whatever the real view
     * width is.
     */
    private float top_view_width = view_width * 0.8f;
    private float slope1 = 1;//item斜率 1
    private float slope2 = 1;//item斜率 2
    private float item_hidht = 10;
    /**
     * The left edge line; base1 is the view height, so the line passes through the bottom-left
     * corner (0, h).
     */
    private float base1 = 0;//y = base1 + slope1 * x ；
    /**
     * The right edge line; base2 is chosen so the line passes through the bottom-right corner (w,
     * h).
     */
    private float base2 = 0;//y = base2 + slope2 * x；
    private List<Path> pathList = new ArrayList<>();

    /**
     * The number of bands coloured from the bottom; 0 colours none, and counts or more colours all
     * of them.
     */
    private int currentProcess = 0;//设置进度

    public LadderView(Context context) {
        super(context);
        init();
    }

    public LadderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LadderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LadderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public float getView_width() {
        return view_width;
    }

    public void setView_width(float view_width) {
        this.view_width = view_width;
    }

    public float getTop_view_width() {
        return top_view_width;
    }

    public void setTop_view_width(float top_view_width) {
        this.top_view_width = top_view_width;
    }

    public int getCurrentProcess() {
        return currentProcess;
    }

    public void setCurrentProcess(int currentProcess) {
        // Does not call invalidate(), so the new value shows only on the next draw.
        this.currentProcess = currentProcess;
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        view_hight = getHeight();
        view_width = getWidth();
        // With h=100, w=100 and a top width of 80, slope1 is -100/10 = -10 and slope2 is 10; the
        // left edge then meets y=0 at x=10 and the right edge at x=90.
        slope1 = -view_hight / ((view_width - top_view_width) / 2);
        slope2 = -slope1;
        // The total height minus the counts-1 gaps, split evenly; with h=100, space 4 and 20
        // bands, this is (100-76)/20 = 1.2 per band.
        item_hidht = (view_hight - space * (counts - 1)) / counts;//每个item的高度
        base1 = view_hight;
        // With the numbers above, base2 = 100 - 10*100 = -900, so y=100 gives x=100, the
        // bottom-right corner.
        base2 = view_hight - slope2 * view_width;

        Log.d("tag", "view_hight : " + view_hight);
        Log.d("tag", "view_width : " + view_width);


        Log.d("tag", "slope2 : " + slope2);
        Log.d("tag", "slope1 : " + slope1);
        Log.d("tag", "item_hidht : " + item_hidht);
        Log.d("tag", "base1 : " + base1);
        Log.d("tag", "base2 : " + base2);

        createPahts();
        for (int i = 0; i < counts; i++) {
            //真正显示的进度的颜色需要从后面开始填充
            if (i >= counts - currentProcess) {
                mPaint.setColor(getResources().getColor(R.color.sensitivity_red));
            } else {
                mPaint.setColor(getResources().getColor(R.color.sensitivity_black));
            }
            canvas.drawPath(pathList.get(i), mPaint);
        }


    }

    /**
     * 通过y值获取x值
     */
    private float c_x(int num, int index, float y) {
        float x;
        // Corners 0 and 3 sit on the left edge and corners 1 and 2 on the right; each x is the
        // line equation solved for y.
        if (index == 0 || index == 3) {
            x = (y - base1) / slope1;
            Log.d("ddd", "0 ``` 3    x = " + x);
        } else {
            x = (y - base2) / slope2;
            Log.d("ddd", "1 ``` 2    x = " + x);
        }
        return x;
    }

    /**
     * 获取y值
     */
    private float c_y(int num, int index) {
        float y = 0;
        // Corners 0 and 1 are the band's top edge at num*(item_hidht+space), and corners 2 and 3
        // are one band height lower.
        switch (index) {
            case 0:
                y = num * (item_hidht + space);
                break;
            case 1:
                y = num * (item_hidht + space);
                break;
            case 2:
                y = num * (item_hidht + space) + item_hidht;
                break;
            case 3:
                y = num * (item_hidht + space) + item_hidht;
                break;
        }
        return y;
    }

    private void createPahts() {
        // Paths are rebuilt on every draw, so the list must be cleared first or it would grow and
        // the old indexes would stay in place.
        pathList.clear();
        float x;
        for (int num = 0; num < counts; num++) {
            Path path = new Path();
            // The corners go in the order top-left, top-right, bottom-right, bottom-left, which
            // gives a simple quadrilateral when closed.
            for (int index = 0; index < 4; index++) {
                float y = c_y(num, index);
                x = c_x(num, index, y);
                if (index == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            pathList.add(path);
        }
    }

    private void drawGrid(int num, Canvas canvas, float slope, float hight, float bottomWidth) {
    }
}
