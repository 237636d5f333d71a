// Stand-in for MPAndroidChart (not served): keeps the data and settings the app gives it and draws the data plainly, with no animation, legend or touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * Kept but never called, since this stub handles no touches; the library reports taps on
     * values through this listener.
     */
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
    /**
     * Only records the duration and redraws at once; the library animates the values growing along
     * y over that time.
     */
    public void animateY(int durationMillis) { animateYMillis = durationMillis; invalidate(); }

    /** dp to pixels, the unit the library gives its text sizes and radii in. */
    protected float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    protected Paint paint(int color, float textSizeDp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(dp(textSizeDp));
        return paint;
    }

    /** The x axis's label for an entry: what its formatter gives, or the value. */
    protected String xLabel(float x) {
        return xAxis.getValueFormatter() == null ? String.valueOf(x) : xAxis.getValueFormatter().getFormattedValue(x, xAxis);
    }

    /** An entry's value as its data set's formatter writes it. */
    protected String valueText(DataSet<?> set, Entry entry) {
        // Every set is passed as index 0 with a fresh, empty ViewPortHandler, whereas the
        // library's renderer passes the set's own index and the chart's handler.
        return set.getValueFormatter() == null ? String.valueOf(entry.getY()) : set.getValueFormatter().getFormattedValue(entry.getY(), entry, 0, new ViewPortHandler());
    }
}
