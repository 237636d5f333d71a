/*
 * Supplies rows for the search filter list, taking labels from MyListActivity.arrayList and row
 * states from arrayChecked. In arrayChecked, -1 marks a plain text row, 0 an unchecked box and 1 a
 * checked box. A checkbox click updates arrayChecked, applies the group rules for that position,
 * then calls setupBadge and writeConditions on the activity and redraws the whole list. The
 * activity owns both arrays, which need the same length and must reach every index the rules
 * touch.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.britetia.alcword_pass.R
import org.jetbrains.anko.alert

class FilterListAdapter(private val mContext: Context, private val  caller: MyListActivity) : BaseAdapter() {
    private val mInflator: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return caller.arrayList.size
    }

    override fun getItem(position: Int): Any {
        return caller.arrayList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Rows reuse the holder stored in the view's tag, and only newly inflated views get a new
     * FilterListRowHolder.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
        val holder: FilterListRowHolder
        var convertView = view
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.search_filter_cell, parent, false)
            holder = FilterListRowHolder(convertView)
            convertView?.tag = holder
        } else {
            holder = convertView.tag as FilterListRowHolder
        }
        if (caller.arrayChecked!![position] == -1) {
            holder.textview.visibility = View.VISIBLE
            holder.checkbox.visibility = View.GONE
            holder.textview.text = caller.arrayList[position]
        } else {
            holder.textview.visibility = View.GONE
            holder.checkbox.visibility = View.VISIBLE
            holder.checkbox.isChecked = caller.arrayChecked!![position] == 1
            holder.checkbox.text = caller.arrayList[position]
        }
        // A new listener replaces the old one on every bind, so position always names the row
        // currently shown.
        holder.checkbox.setOnClickListener {
            // チェックが入った位置
            caller.arrayChecked!![position] = if (holder.checkbox.isChecked) 1 else 0
            // 「全選択」の場合の処理
            if (position == 1) {
                // Example: unchecking row 1 sets rows 2 to 18 to 0.
                for (i in 2..18) caller.arrayChecked!![i] = if (holder.checkbox.isChecked) 1 else 0
            } else if (position in 2..18) {
                // 2～18行目がすべて未選択でなければ「全選択」にチェックを入れる
                val isAllSelected = (2..18).all{ caller.arrayChecked!![it] != 0 }
                // Row 1 becomes 1 only when no row in 2 to 18 is 0, so -1 rows in that range do
                // not block it.
                caller.arrayChecked!![1] = if(isAllSelected) 1 else 0
            } else if(position in 20..23) {
                // 20～23行目の場合
                if (!(20..23).any { caller.arrayChecked!![it] == 1 }) {
                    // 既にすべてのチェックが外されているので
                    // 元に戻す
                    caller.runOnUiThread {
                        caller.alert("必ず一つ以上選択してください"){
                        }.show()
                    }
                    // This re-checks the row just cleared, so the group 20 to 23 never ends with
                    // nothing selected. The alert is posted to the UI thread.
                    caller.arrayChecked!![position]=1
                }
            } else if(position>= 25) {
                // 25～27行目はいずれか一つだけを選択する
                // すべて未選択にしてから選択行目に１を入れる
                for (i in 25..27) caller.arrayChecked!![i] = if (i == position) 1 else 0
            }
            caller.setupBadge()// ここでバッジを更新
            caller.writeConditions()
            notifyDataSetChanged()// チェックマークを変更し終わったのでアダプターに変更を伝える
        }
        return convertView
    }
}
