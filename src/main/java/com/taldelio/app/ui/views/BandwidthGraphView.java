/*
 * Plots a rolling series of at most 60 float samples as a stroked line with a translucent filled
 * area under it, with an optional grid and a text label above it. Callers push samples through
 * addDataPoint, which drops the oldest sample and raises the vertical scale. Each mutator calls
 * invalidate, and onDraw then rebuilds the whole path from the current list. The scale starts at
 * 100 and never shrinks, so one large spike flattens all later samples.
 */
package com.taldelio.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.taldelio.app.R;

import java.util.ArrayList;
import java.util.List;

public class BandwidthGraphView extends View {
    
    private final Paint linePaint;
    private final Paint fillPaint;
    private final Paint gridPaint;
    private final Paint textPaint;
    private final Path path;
    
    /**
     * Samples in arrival order, oldest at index 0, never holding more than MAX_POINTS entries
     * after addDataPoint returns.
     */
    private final List<Float> dataPoints;
    /**
     * Top of the vertical scale. It only grows, to 1.2 times the largest sample ever added, and
     * keeps that height after the peak has scrolled out of the list.
     */
    private float maxValue;
    private int graphColor;
    private boolean showGrid;
    private String label;
    
    private static final int MAX_POINTS = 60;
    private static final float STROKE_WIDTH = 2f;
    private static final float POINT_RADIUS = 3f;
    
    public BandwidthGraphView(Context context) {
        this(context, null);
    }
    
    public BandwidthGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public BandwidthGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // Get custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BandwidthGraphView);
        graphColor = a.getColor(R.styleable.BandwidthGraphView_graphColor, 
            ContextCompat.getColor(context, R.color.colorPrimary));
        showGrid = a.getBoolean(R.styleable.BandwidthGraphView_showGrid, true);
        label = a.getString(R.styleable.BandwidthGraphView_label);
        a.recycle();
        
        // Initialize paints
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(STROKE_WIDTH);
        linePaint.setColor(graphColor);
        
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // Only the alpha channel is scaled, so an opaque color (alpha 255) fills at alpha 51.
        fillPaint.setColor(adjustAlpha(graphColor, 0.2f));
        
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setAlpha(50);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(32f);
        textPaint.setColor(Color.GRAY);
        
        // Initialize data
        path = new Path();
        dataPoints = new ArrayList<>();
        maxValue = 100f;
    }
    
    public void addDataPoint(float value) {
        dataPoints.add(value);
        
        // Keep only last MAX_POINTS
        if (dataPoints.size() > MAX_POINTS) {
            // The window holds 60 samples, so the 61st sample pushes the first one out.
            dataPoints.remove(0);
        }
        
        // Update max value for scaling
        maxValue = Math.max(maxValue, value * 1.2f);
        
        invalidate();
    }
    
    public void setGraphColor(int color) {
        this.graphColor = color;
        linePaint.setColor(color);
        fillPaint.setColor(adjustAlpha(color, 0.2f));
        invalidate();
    }
    
    public void setShowGrid(boolean show) {
        this.showGrid = show;
        invalidate();
    }
    
    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // With no samples the view draws nothing at all, not even the grid or the label.
        if (dataPoints.isEmpty()) {
            return;
        }
        
        int width = getWidth();
        int height = getHeight();
        float padding = 50f;
        float graphWidth = width - 2 * padding;
        float graphHeight = height - 2 * padding;
        
        // Draw grid
        if (showGrid) {
            drawGrid(canvas, padding, graphWidth, graphHeight);
        }
        
        // Draw label
        if (label != null) {
            // The label's baseline sits 10 px above the top edge of the plot area.
            canvas.drawText(label, padding, padding - 10, textPaint);
        }
        
        // Draw graph
        path.reset();
        // The step is fixed for a full 60-sample window, so a partly filled list covers only the
        // left part of the plot. For example, a graph width of 590 gives a step of 10.
        float xStep = graphWidth / (MAX_POINTS - 1);
        
        // Start path
        float x = padding;
        // Canvas y grows downward, so a value of 0 lands on the bottom edge and maxValue lands on
        // the top edge. With graphHeight 400, maxValue 100 and a value of 25: y = 50 + 400 - 100 =
        // 350.
        float y = padding + graphHeight - (dataPoints.get(0) / maxValue * graphHeight);
        path.moveTo(x, y);
        
        // Add points to path
        for (int i = 1; i < dataPoints.size(); i++) {
            x += xStep;
            y = padding + graphHeight - (dataPoints.get(i) / maxValue * graphHeight);
            path.lineTo(x, y);
        }
        
        // Draw filled area
        Path fillPath = new Path(path);
        // Drops from the last point to the baseline and runs back to the left edge, closing the
        // area under the curve.
        fillPath.lineTo(x, padding + graphHeight);
        fillPath.lineTo(padding, padding + graphHeight);
        fillPath.close();
        canvas.drawPath(fillPath, fillPaint);
        
        // Draw line
        canvas.drawPath(path, linePaint);
    }
    
    /**
     * Draws six vertical lines, splitting the plot into five columns, and five horizontal lines,
     * splitting it into four rows, including the outer edges.
     */
    private void drawGrid(Canvas canvas, float padding, float width, float height) {
        // Vertical lines
        float verticalSpacing = width / 5;
        for (int i = 0; i <= 5; i++) {
            float x = padding + i * verticalSpacing;
            canvas.drawLine(x, padding, x, padding + height, gridPaint);
        }
        
        // Horizontal lines
        float horizontalSpacing = height / 4;
        for (int i = 0; i <= 4; i++) {
            float y = padding + i * horizontalSpacing;
            canvas.drawLine(padding, y, padding + width, y, gridPaint);
        }
    }
    
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
}
