/*
 * Draws a gauge: a background arc over the full sweep, a progress arc proportional to an integer
 * value clamped to 0–100, and the value in the center with an optional smaller label under it. The
 * start and sweep angles come from XML attributes and default to 135° and 270°. onSizeChanged
 * computes the arc bounds from the view size, onDraw reads them, and each setter calls invalidate.
 */
package com.taldelio.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.taldelio.app.R;

public class PerformanceIndicatorView extends View {
    
    private final Paint progressPaint;
    private final Paint backgroundPaint;
    private final Paint textPaint;
    /**
     * Inset drawing box for both arcs. It is set only in onSizeChanged and stays empty until the
     * view is first sized.
     */
    private final RectF arcBounds;
    
    private int value;
    private int progressColor;
    private String label;
    private float startAngle;
    private float sweepAngle;
    
    private static final int MAX_VALUE = 100;
    private static final float STROKE_WIDTH = 10f;
    private static final float TEXT_SIZE = 40f;
    
    public PerformanceIndicatorView(Context context) {
        this(context, null);
    }
    
    public PerformanceIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PerformanceIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // Get custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PerformanceIndicatorView);
        progressColor = a.getColor(R.styleable.PerformanceIndicatorView_progressColor, 
            ContextCompat.getColor(context, R.color.colorPrimary));
        label = a.getString(R.styleable.PerformanceIndicatorView_label);
        // Angles are in degrees on Canvas's scale, where 0 points right and angles grow clockwise.
        // The defaults start at the lower left and leave a 90° gap at the bottom.
        startAngle = a.getFloat(R.styleable.PerformanceIndicatorView_startAngle, 135f);
        sweepAngle = a.getFloat(R.styleable.PerformanceIndicatorView_sweepAngle, 270f);
        a.recycle();
        
        // Initialize paints
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(STROKE_WIDTH);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);
        
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(STROKE_WIDTH);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.colorDivider));
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        arcBounds = new RectF();
        value = 0;
    }
    
    public void setValue(int value) {
        // Out-of-range input is clamped rather than rejected: -5 becomes 0 and 140 becomes 100.
        this.value = Math.min(Math.max(value, 0), MAX_VALUE);
        invalidate();
    }
    
    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }
    
    public void setProgressColor(int color) {
        this.progressColor = color;
        progressPaint.setColor(color);
        invalidate();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // An inset of 15 px keeps the 10 px stroke, half of which lies outside the path, and its
        // round caps inside the view.
        float padding = STROKE_WIDTH + 5;
        // The bounds follow the view's aspect ratio, so a non-square view draws an oval arc.
        arcBounds.set(padding, padding, w - padding, h - padding);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Draw background arc
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, backgroundPaint);
        
        // Draw progress arc
        float progressSweep = (sweepAngle * value) / MAX_VALUE;
        canvas.drawArc(arcBounds, startAngle, progressSweep, false, progressPaint);
        
        // Draw value text
        String valueText = String.valueOf(value);
        float x = arcBounds.centerX();
        float y = arcBounds.centerY();
        // The y value is the text baseline, so the digits sit just above the arc's center.
        canvas.drawText(valueText, x, y, textPaint);
        
        // Draw label
        if (label != null) {
            // The text paint is shared by the value and the label, so the label size is applied
            // only for this call. It is set back afterwards so the next frame draws the value at
            // TEXT_SIZE.
            textPaint.setTextSize(24f);
            canvas.drawText(label, x, y + TEXT_SIZE, textPaint);
            textPaint.setTextSize(TEXT_SIZE);
        }
    }
}
