/*
 * Backs a list of patterns, each row being one checkbox that shows the entry's check state and
 * name, with a "Day N" prefix unless App.isEITANGO is set. Row views are reused through a holder
 * kept in the view's tag. A tap writes the new state into the entry and then tells the parent
 * adapter whether every pattern here is now checked.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import com.britetia.alcword_pass.R

class ListenAllPatternListAdapter(
    private val mContext: Context,
    val items:ArrayList<PatternEntry>,
    private val pAdapter:ListenAllListAdapter
) : BaseAdapter(){

    // カスタムするアイテムはフィールド（上記参照）を使って setter/getter を作る
    var arrayList:ArrayList<PatternEntry>
        get() {
            return items
        }
        set(new_items) {
            // Replaces the contents of the same list object, so items and arrayList stay one list,
            // then redraws the rows.
            items.clear()
            items.addAll(new_items)
            notifyDataSetChanged()
        }

    override fun getCount(): Int { return arrayList.size }
    override fun getItem(position: Int): Any { return arrayList[position] }
    /**
     * The id is just the row position, so it changes when the list changes.
     */
    override fun getItemId(position: Int): Long { return position.toLong() }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // 受け取ったconvertViewにタグとしてViewHolderが設定されていればそのまま、なければ作る
        val view:View
        val holder:ListPatternHolder
        if (convertView == null) {
            view = mInflator.inflate(R.layout.listenall_pattern_cell, parent, false)
            holder = ListPatternHolder(view)
            // タグをセット
            view.tag = holder
        }else{
            view = convertView
            // A reused row already carries the holder tagged when it was first inflated.
            holder = view.tag as ListPatternHolder
        }

        holder.checkbox.isChecked = arrayList[position].isCheck
        if (App.isEITANGO) {
            holder.checkbox.text = arrayList[position].patternName.toString()
        }else{
            holder.checkbox.text = "Day "+arrayList[position].patternNo+" "+arrayList[position].patternName
        }
        // The listener is set again on each bind, so a reused row acts on its current position.
        holder.checkbox.setOnClickListener {

            arrayList[position].isCheck = holder.checkbox.isChecked

            // 全パターンがチェック済みなら親ユニットもチェック状態にする
            val parentChecked = arrayList.all { entry -> entry.isCheck }
            pAdapter.setUnitSelected(arrayList[position].unitNo , parentChecked)
        }

        return view
    }

    class ListPatternHolder(row: View?) {
        val checkbox: CheckBox = row?.findViewById<View>(R.id.checkbox_listenall_pattern) as CheckBox
    }

    // インフレーター(見た目)は初期引数に持つ
    private val mInflator: LayoutInflater = LayoutInflater.from(mContext)
}
