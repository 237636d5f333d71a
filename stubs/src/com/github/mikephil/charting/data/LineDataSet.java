// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    /**
     * Both default to 0, a fully transparent colour, where the library starts with visible default
     * colours.
     */
    private int circleColor, highLightColor;
    private float circleRadius = 8f, circleHoleRadius = 4f;
    private boolean drawHighlightIndicators = true;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); }

    public int getCircleColor() { return circleColor; }
    public void setCircleColor(int color) { circleColor = color; }
    public float getCircleRadius() { return circleRadius; }
    public void setCircleRadius(float r) { circleRadius = r; }
    public float getCircleHoleRadius() { return circleHoleRadius; }
    public void setCircleHoleRadius(float r) { circleHoleRadius = r; }
    public int getHighLightColor() { return highLightColor; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public boolean isDrawHighlightIndicators() { return drawHighlightIndicators; }
    public void setDrawHighlightIndicators(boolean enabled) { drawHighlightIndicators = enabled; }
}
