/*
 * A gesture overlay view that hands its drawing and its size to a ChartViewDelegate instead of
 * rendering anything itself.
 */
package com.landavex.SonarMarkets.Models;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

public class ChartView extends GestureOverlayView {
    private static String logTag = "ChartViewStatic";
    public ChartViewDelegate delegate = null;

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChartView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        if (this.delegate != null) {
            this.delegate.Draw(canvas);
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        Log.i(ChartView.logTag, String.format("onLayout - %d %d,%d %d,%d",(changed ? 1: 0), left, top, right,bottom));
        // The delegate gets width and height, not coordinates; left 10 and right 490 give a width
        // of 480.
        if(this.delegate != null) {
            this.delegate.SetDim(right - left, bottom - top);
        }
    }
}
