// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
