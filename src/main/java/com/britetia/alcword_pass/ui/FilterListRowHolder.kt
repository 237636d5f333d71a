/*
 * Holds the checkbox and text view found in a search-filter row; a null row makes construction
 * throw.
 */
package com.britetia.alcword_pass.ui

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.britetia.alcword_pass.R

class FilterListRowHolder (row:View?) {
    val checkbox: CheckBox = row?.findViewById(R.id.checkbox_search_filter) as CheckBox;
    val textview: TextView = row?.findViewById(R.id.textview_search_filter) as TextView;
}
