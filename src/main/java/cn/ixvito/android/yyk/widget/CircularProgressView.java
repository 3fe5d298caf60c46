/*
 * Keeps a single clamped int as its state. setProgress stores it and invalidates the view. onDraw
 * rebuilds the oval from the current size and padding on every pass, so the ring follows layout
 * changes.
 */
package cn.ixvito.android.yyk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn around the stop button: a faint full circle and, from twelve o'clock clockwise, an
 * arc of progress * 3.6 degrees.
 */
public class CircularProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is four density-independent pixels, e.g. 8 px on a density-2 screen. Both
        // paints share it, so the track and the arc line up.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x40FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.RED);
    }

    public int getProgress() {
        return progress;
    }

    /** progress in 0..100; values outside are clamped. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke straddles the oval's edge, so insetting by half of it keeps the ring inside
        // the padding. A 100 px view with no padding and an 8 px stroke gives an oval from 4 to
        // 96.
        float half = trackPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(oval, trackPaint);
        // -90 degrees is twelve o'clock, so progress 25 sweeps 90 degrees, a quarter ring.
        canvas.drawArc(oval, -90, progress * 3.6f, false, progressPaint);
    }
}
