/*
 * Draws a dark gray outline inset one pixel, then fills from the left a share of the inner width
 * equal to the level.
 */
package com.zenvivik.digitalpressuregauge.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline filled to the level in percent, red below 20.
 */
public class BatteryView extends View {
    private int mElectricity;
    private final Paint paint = new Paint();

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmElectricity(int electricity) {
        // This only stores the level; the view shows it at its next onDraw.
        mElectricity = electricity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mElectricity < 20 ? Color.RED : Color.GREEN);
        // For example, width 104 at level 50 fills from x 2 to 52; the 100f keeps the division in
        // float.
        canvas.drawRect(2, 2, 2 + (getWidth() - 4) * mElectricity / 100f, getHeight() - 2, paint);
    }
}
