// Stand-in for MPAndroidChart (not served): keeps the data and settings the app gives it and draws the data plainly, with no animation, legend or touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class HorizontalBarChart extends Chart<BarData> {
    private boolean drawBarShadow, drawValueAboveBar = true, fitBars;

    public HorizontalBarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public boolean isDrawBarShadow() { return drawBarShadow; }
    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }
    public boolean isDrawValueAboveBar() { return drawValueAboveBar; }
    public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar = enabled; }
    public boolean isFitBars() { return fitBars; }
    public void setFitBars(boolean enabled) { fitBars = enabled; }

    /**
     * One bar an entry, top to bottom in x order, as long as its value against the left axis's
     * range, in the data set's colours; the x axis's label at its left and its value at its end.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null || getData().getDataSetByIndex(0).getEntryCount() == 0) return;
        BarDataSet set = (BarDataSet) getData().getDataSetByIndex(0);
        Paint labels = paint(Color.DKGRAY, 10f), values = paint(set.getValueTextColor(), set.getValueTextSize()), bar = paint(Color.GRAY, 0f);
        labels.setTextAlign(Paint.Align.RIGHT);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = getAxisLeft().getAxisMaximum(), labelWidth = 0;
        for (BarEntry e : set.getValues()) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            maxY = Math.max(maxY, e.getY());
            labelWidth = Math.max(labelWidth, labels.measureText(xLabel(e.getX())));
        }
        float half = getData().getBarWidth() / 2, minY = getAxisLeft().getAxisMinimum();
        float left = labelWidth + dp(8f), length = getWidth() - left - values.measureText("100%") - dp(8f);
        float scale = getHeight() / (maxX - minX + 2 * half);
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry e = set.getEntryForIndex(i);
            float center = (e.getX() - minX + half) * scale;
            if (!set.getColors().isEmpty()) bar.setColor(set.getColors().get(i % set.getColors().size()));
            float end = left + (e.getY() - minY) / Math.max(maxY - minY, 1f) * length;
            canvas.drawRect(left, center - half * scale, end, center + half * scale, bar);
            canvas.drawText(xLabel(e.getX()), left - dp(4f), center + labels.getTextSize() / 3, labels);
            canvas.drawText(valueText(set, e), end + dp(4f), center + values.getTextSize() / 3, values);
        }
    }
}
