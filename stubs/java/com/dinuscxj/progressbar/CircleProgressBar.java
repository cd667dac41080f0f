// Stand-in for the CircleProgressBar library (see README, "Stand-ins").
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CircleProgressBar library (not served by any registry here): a ring filled
 * clockwise to the progress out of 100, with the percentage in its middle.
 */
public class CircleProgressBar extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    /**
     * Only the View's own XML attributes are used here, and the stroke width, colours and text
     * size are fixed, unlike the library, which reads them from its own attributes.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(12);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(36);
        text.setColor(Color.DKGRAY);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = resolveSize(160, widthMeasureSpec);
        setMeasuredDimension(size, resolveSize(160, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ring.getStrokeWidth();
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set(inset, inset, inset + side, inset + side);
        ring.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(Color.rgb(33, 150, 243));
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, ring);
        canvas.drawText(progress + "%", bounds.centerX(), bounds.centerY() + text.getTextSize() / 3, text);
    }
}
