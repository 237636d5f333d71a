/*
 * Turns MPAndroidChart axis values into text by truncating each value to Int and using it as an
 * index into arrayLabels.
 */
package com.britetia.alcword_pass.ui

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

class ArrayLabelFormatter(private val arrayLabels: ArrayList<String>) : IAxisValueFormatter {
    override fun getFormattedValue(value: Float, axis: AxisBase): String = arrayLabels[value.toInt()]

    fun getDecimalDigits(): Int {
        return 0
    }
}
