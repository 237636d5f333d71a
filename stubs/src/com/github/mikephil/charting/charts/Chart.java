// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, drawGridBackground = true;
    private float extraBottomOffset;
    private int animateYMillis;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() { return data; }
    public void setData(T data) { this.data = data; invalidate(); }
    public Description getDescription() { return description; }
    public void setDescription(Description description) { this.description = description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public OnChartValueSelectedListener getOnChartValueSelectedListener() { return listener; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public boolean isTouchEnabled() { return touchEnabled; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public boolean isDragEnabled() { return dragEnabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public boolean isScaleEnabled() { return scaleEnabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public boolean isDrawGridBackground() { return drawGridBackground; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public float getExtraBottomOffset() { return extraBottomOffset; }
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }
    public int getAnimateYMillis() { return animateYMillis; }
    public void animateY(int durationMillis) { animateYMillis = durationMillis; invalidate(); }
}
