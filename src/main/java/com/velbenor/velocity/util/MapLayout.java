/*
 * A FrameLayout that paints a dashed black guide over its own area. It strokes the full outline
 * plus the top-left and bottom-right quarter rectangles, which meet at the centre point.
 */
package com.velbenor.velocity.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapLayout extends FrameLayout {

    Paint           paint;
    Path            pathHorizontal;
    Path            pathVertical;
    DashPathEffect  dashPathEffect;

    public MapLayout(Context context) {
        super(context);
        init();
    }

    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public MapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    private void init() {
        // FrameLayout skips onDraw by default, so without this call nothing would be painted.
        setWillNotDraw(false);
        paint = new Paint();
        pathVertical = new Path();
        pathHorizontal = new Path();

        // Dash pattern
        dashPathEffect = new DashPathEffect(new float[] { 2, 8 }, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setPathEffect(dashPathEffect);

        // Integer division runs before the float conversion. A width of 101 gives 50, so the
        // quarter rectangles meet at x=50.
        canvas.drawRect(0, 0, getWidth()/2, getHeight()/2, paint);
        canvas.drawRect(getWidth()/2, getHeight()/2, getWidth(), getHeight(), paint);
        // Drawn last, the outer border overlaps the quarter edges that lie along the view bounds.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

}
