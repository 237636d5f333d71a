/*
 * Adapts the owning activity's data list of string rows to a RecyclerView of level-test history
 * cells, and forwards a tap on a row to caller.goDetail with its position. Columns are read by
 * index: 0 date, 1 mode flag, 2 category, 3 level, 4 correct count.
 */
package com.britetia.onepass

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App

class HistoryListAdapter(val caller: OnePassListActivity): RecyclerView.Adapter<HistoryListAdapter.ViewHolder>(){
    override fun getItemCount(): Int
            = caller.data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.leveltest_history_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Columns 1 and 4 must parse as integers or toInt throws. A flag of 1 marks the simple
        // test with 30 questions; any other value uses 90.
        val simple = caller.data[position][1].toInt() == 1
        val total = if(simple) 30 else 90
        holder.view.setOnClickListener {
            caller.goDetail(position)
        }
        // The icon name is built from the category plus a suffix, for example category 2 simple
        // gives icon_category2_simple.
        holder.imageIcon.setImageDrawable(ContextCompat.getDrawable(caller, App.getId("icon_category"+caller.data[position][2]+if(simple) "_simple" else "", R.drawable::class.java)))
        holder.textDate.text = caller.data[position][0]
        holder.textTitle.text = "[単語レベル診断] カテゴリ" +caller.data[position][2]+" "+if(simple) "簡単診断" else "精密診断"
        // The rate uses integer division, so 45 correct of 90 shows 50%, and 20 of 30 shows 66%.
        holder.textType.text = Html.fromHtml("レベル判定： <b>Lv."+caller.data[position][3]+"</b>  正解率：<b>"+caller.data[position][4].toInt()*100/total+"%</b>")
    }

    class ViewHolder(val  view: View): RecyclerView.ViewHolder(view) {
        val imageIcon = view.findViewById(R.id.imageView_leveltest_history) as ImageView
        val textTitle = view.findViewById(R.id.textView_leveltest_history_1) as TextView
        val textType = view.findViewById(R.id.textView_leveltest_history_2) as TextView
        val textDate = view.findViewById(R.id.textView_leveltest_history_3) as TextView
    }
}
