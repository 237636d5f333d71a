// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f, valueTextSize;

    public BarData(List<IBarDataSet> dataSets) { super(dataSets); }

    public float getBarWidth() { return barWidth; }
    public void setBarWidth(float width) { barWidth = width; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) {
        valueTextSize = size;
        for (IBarDataSet set : getDataSets()) set.setValueTextSize(size);
    }
}
