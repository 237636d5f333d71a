// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class ChartData<T> {
    private final List<T> dataSets;

    public ChartData(List<T> dataSets) { this.dataSets = dataSets; }

    public ChartData(T dataSet) {
        dataSets = new ArrayList<>();
        dataSets.add(dataSet);
    }

    public List<T> getDataSets() { return dataSets; }
    public T getDataSetByIndex(int i) { return dataSets.get(i); }
}
