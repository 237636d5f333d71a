// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class HorizontalBarChart extends Chart<BarData> {
    private boolean drawBarShadow, drawValueAboveBar = true, fitBars;

    public HorizontalBarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public boolean isDrawBarShadow() { return drawBarShadow; }
    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }
    public boolean isDrawValueAboveBar() { return drawValueAboveBar; }
    public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar = enabled; }
    public boolean isFitBars() { return fitBars; }
    public void setFitBars(boolean enabled) { fitBars = enabled; }
}
