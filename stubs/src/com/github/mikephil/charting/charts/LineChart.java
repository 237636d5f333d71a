// Stand-in for MPAndroidChart (not served): keeps the data and settings the app gives it and draws the data plainly, with no animation, legend or touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /** A line through the entries, left to right, with a dot and its value at each and the x axis's labels below. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null || getData().getDataSetByIndex(0).getEntryCount() == 0) return;
        // Only the first data set is drawn; the library draws every set in the data.
        LineDataSet set = getData().getDataSetByIndex(0);
        Paint values = paint(set.getValueTextColor(), set.getValueTextSize()), labels = paint(Color.DKGRAY, 10f);
        Paint line = paint(set.getColor(), 0f), dots = paint(set.getCircleColor(), 0f);
        values.setTextAlign(Paint.Align.CENTER);
        labels.setTextAlign(Paint.Align.CENTER);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(2f));
        // The y range runs from zero to the largest value and ignores the axes' minimum and
        // maximum, which the library honours.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
        for (Entry e : set.getValues()) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            maxY = Math.max(maxY, e.getY());
        }
        float pad = dp(16f), top = pad + values.getTextSize(), bottom = getHeight() - pad - labels.getTextSize();
        float width = getWidth() - 2 * pad, xSpan = Math.max(maxX - minX, 1f), ySpan = Math.max(maxY, 1f);
        int n = set.getEntryCount();
        float[] px = new float[n], py = new float[n];
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            px[i] = pad + (e.getX() - minX) / xSpan * width;
            py[i] = bottom - e.getY() / ySpan * (bottom - top);
            if (i == 0) path.moveTo(px[i], py[i]); else path.lineTo(px[i], py[i]);
        }
        canvas.drawPath(path, line);
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            canvas.drawCircle(px[i], py[i], dp(set.getCircleRadius()), dots);
            canvas.drawText(valueText(set, e), px[i], py[i] - dp(set.getCircleRadius() + 3f), values);
            if (getXAxis().isDrawLabelsEnabled()) canvas.drawText(xLabel(e.getX()), px[i], getHeight() - pad / 2, labels);
        }
    }
}
