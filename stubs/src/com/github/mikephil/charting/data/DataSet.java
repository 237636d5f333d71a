// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    /**
     * Starts empty, so getColor gives 0 until a colour is set; the library starts each set with
     * one default colour.
     */
    private List<Integer> colors = new ArrayList<>();
    private float valueTextSize = 17f;
    private int valueTextColor = 0xFF000000;
    private IValueFormatter valueFormatter;
    private boolean drawIcons = true;

    public DataSet(List<T> entries, String label) { this.entries = entries; this.label = label; }

    public List<T> getValues() { return entries; }
    public int getEntryCount() { return entries.size(); }
    public T getEntryForIndex(int i) { return entries.get(i); }
    public String getLabel() { return label; }
    public int getColor() { return colors.isEmpty() ? 0 : colors.get(0); }
    public void setColor(int color) { colors = new ArrayList<>(); colors.add(color); }
    public List<Integer> getColors() { return colors; }
    public void setColors(List<Integer> colors) { this.colors = colors; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public int getValueTextColor() { return valueTextColor; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public IValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(IValueFormatter f) { valueFormatter = f; }
    public boolean isDrawIconsEnabled() { return drawIcons; }
    public void setDrawIcons(boolean enabled) { drawIcons = enabled; }
}
