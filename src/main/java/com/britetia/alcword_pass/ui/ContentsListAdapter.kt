/*
 * Feeds a RecyclerView with one row per Word, drawing a group header above a row whenever its
 * level (in EITANGO mode) or its week differs from the previous item's. getItemViewType picks the
 * header case. onCreateViewHolder hides the header block on other rows and wires a click that
 * hands the row's position and title back to ContentsActivity.setDetailForContentsType.
 * onBindViewHolder stores that position in the layout tag and fills the texts. In EITANGO mode
 * each bind also runs a count query through DBHelper and writes the result into the Word's count
 * field.
 */
package com.britetia.alcword_pass.ui

import android.database.Cursor
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.data.db.Word

/**
 * items must stay in display order, grouped by week or level, because header rows are found by
 * comparing each item with its neighbour.
 */
class ContentsListAdapter(val items: List<Word>, val callee: ContentsActivity) :
    RecyclerView.Adapter<ContentsListAdapter.DayViewHolder>() {
    private var VIEW_TYPE_WEEK = 0
    private val VIEW_TYPE_DAY = 1
    class DayViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textDay: TextView = view.findViewById(R.id.textView_Day)
        val textTitle: TextView = view.findViewById(R.id.textView_Title)
        val textWeek: TextView = view.findViewById(R.id.textView_Week)
        val linearLayout: LinearLayout = view.findViewById(R.id.linearLayout)
        val constraintLayout: ConstraintLayout = view.findViewById(R.id.constraintLayout)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Example: week values 1, 1, 2 give header, day, header. A level or week that is not an
     * integer makes parseInt throw, and a null one fails on the !! check.
     */
    override fun getItemViewType(position: Int): Int {
        if (App.isEITANGO) {
            if(position == 0 || Integer.parseInt(items[position].level!!) != Integer.parseInt(items[position-1].level!!))
            {
                return VIEW_TYPE_WEEK
            }
        } else {
            if (position == 0 || Integer.parseInt(items[position].week!!) != Integer.parseInt(
                        items[position - 1].week!!
                )
            ) {
                return VIEW_TYPE_WEEK
            }
        }
        return VIEW_TYPE_DAY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contentslist_cell, parent, false)
        val holder = DayViewHolder(view)
        // The view type is fixed when the holder is created, and RecyclerView reuses holders only
        // within their own view type, so the header block stays hidden or shown as it should.
        if (viewType != VIEW_TYPE_WEEK) {
            holder.linearLayout.visibility = View.GONE
        }
        // The listener reads the tag at click time rather than capturing a position, so it stays
        // correct after the holder is rebound to another row.
        holder.constraintLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callee.setDetailForContentsType(holder.constraintLayout.tag as Int, holder.textTitle.text.toString())}})
        return holder
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        // This is set first so the click listener made in onCreateViewHolder finds the current
        // position.
        holder.constraintLayout.tag = position
        if (App.isEITANGO) {
            holder.textDay.text = ""
            // The table name comes from App.volProduct, and the category and level are bound as
            // arguments. The query counts the rows that share this item's category and level.
            val sql =
                "select count(*), min(rowid) from " + App.volProduct + " where category=? and level=?"
            val db = DBHelper.getInstance(App.instance).db
            if (db == null) {
                throw NullPointerException()
            } else {
                val c: Cursor
                c = db.rawQuery(sql, arrayOf(items[position].category.toString(), items[position].level.toString()))
                if (c.moveToFirst()) {
                    val s = c.getString(0)
                    val word = items[position]
                    // The count is kept on the Word object in items as well as shown in the title.
                    word.count = Integer.parseInt(s)
                    holder.textTitle.text = items[position].category.toString() + "(" + s + "語)"
                } else {
                    holder.textTitle.text = items[position].category.toString()
                }
                c.close()
            }
        } else {
            holder.textDay.text = "Day " + items[position].day.toString()
            holder.textTitle.text = items[position].title
        }
        // The header label depends on the mode: TOEIC shows a chapter from week, EITANGO shows the
        // level, and any other mode shows the week. It is set even on rows whose header block is
        // hidden.
        if (App.isTOEIC) {
            holder.textWeek.text = "Chapter " + items[position].week.toString()
        } else if (App.isEITANGO) {
            holder.textWeek.text = "Level " + items[position].level.toString()
        } else {
            holder.textWeek.text = "WEEK " + items[position].week.toString()
        }
    }
}
