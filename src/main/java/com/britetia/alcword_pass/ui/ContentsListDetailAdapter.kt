/*
 * Lists the words of one section for ContentsActivity, showing each word's number and English text
 * and highlighting the row whose position equals App.current. When callee.menuNo is 0 the
 * checkboxes are hidden, and tapping a row starts study at that position. Otherwise the checkboxes
 * are shown, and each change adds or removes the word's number through callee.addDeleteItem. Both
 * listeners read the position from the row's tag, which onBindViewHolder sets before anything
 * else.
 */
package com.britetia.alcword_pass.ui

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.alcword_pass.R
import com.britetia.data.db.Word

class ContentsListDetailAdapter(val items: List<Word>, val callee: ContentsActivity) :
    RecyclerView.Adapter<ContentsListDetailAdapter.WordViewHolder>() {
    class WordViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textNo: TextView = view.findViewById(R.id.text_cell_detail_no)
        val textWord: TextView = view.findViewById(R.id.text_cell_detail_word)
        val linearLayout: LinearLayout = view.findViewById(R.id.linearLayout_cell_detail)
        val checkbox_mylist: CheckBox = view.findViewById(R.id.checkBox_contents_deleteitem)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contentslist_cell_detail, parent, false)
        val holder = WordViewHolder(view)
        holder.linearLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Study starts only while the checkbox is hidden, so a row tap does nothing in the
                // deletion mode.
                if (holder.checkbox_mylist.visibility == View.GONE)
                    callee.startStudy(holder.linearLayout.tag as Int)
            }
        })
        holder.checkbox_mylist.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                 // The tag, not a captured position, picks the word, so the match is the row
                 // currently bound. The word's no must be non-null.
                 callee.addDeleteItem(items[holder.linearLayout.tag as Int].no!!, isChecked)
            } }
        )
        return holder
    }

    override fun onBindViewHolder(holder: WordViewHolder, position: Int) {
        holder.linearLayout.tag = position
        holder.textNo.text = items[position].no
        holder.textWord.text = items[position].eng_word
        // If App.current is 3, only the fourth row turns light gray, and every other row gets the
        // default background.
        if (App.current == position)
            holder.linearLayout.setBackgroundColor(Color.LTGRAY)
        else
            holder.linearLayout.setBackgroundColor(Color.parseColor("#F4F2EF"))
        // Any menuNo other than 0 shows the checkbox.
        if(callee.menuNo == 0)
            holder.checkbox_mylist.visibility = View.GONE
        else {
            holder.checkbox_mylist.visibility = View.VISIBLE
            // The box shows whether this word is queued for deletion. The tag is already set, so a
            // listener fired here sees the new position.
            holder.checkbox_mylist.isChecked = callee.deleteItem.contains(items[position].no)
        }
    }
}
