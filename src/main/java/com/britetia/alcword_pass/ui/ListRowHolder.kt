/*
 * Holds the label button, nested list, expand button and checkbox of one listen-all row; every
 * lookup is cast, so a null row or missing view throws.
 */
package com.britetia.alcword_pass.ui

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView

import com.britetia.alcword_pass.R

class ListRowHolder (row:View?) {
    val label: Button = row?.findViewById(R.id.button_listenall_item) as Button;
    val listview: ListView = row?.findViewById(R.id.listview_listenall_patterns) as ListView;
    val button_expand: ImageButton = row?.findViewById(R.id.button_listenall_collapse) as ImageButton;
    val checkbox: CheckBox = row?.findViewById(R.id.checkbox_listenall_item) as CheckBox;
}
