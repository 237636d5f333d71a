/*
 * Drives the outer list of units on the listen-all screen, each row holding a unit checkbox, an
 * expand button and a nested ListView backed by one ListenAllPatternListAdapter per unit. Unit
 * flags live in the caller's items list and pattern lists in section_data, paired by index. Row
 * listeners copy a unit's check state down to its patterns, and setAllPatternsSelected sets every
 * unit and pattern at once. saveList and loadList keep this state across launches by serializing
 * both lists to per-volume files in the app's files directory.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import com.britetia.alcword_pass.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.jetbrains.anko.dip

class ListenAllListAdapter(private val mContext: Context, val items: ArrayList<UnitEntry>, val section_data: ArrayList<ArrayList<PatternEntry>>) : BaseAdapter() {
    private val mInflator: LayoutInflater = LayoutInflater.from(mContext)

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getCount(): Int {
        return arrayList.size
    }
    override fun getItem(position: Int): Any {
        return arrayList[position]
    }

    /**
     * The setter replaces the contents in place rather than the reference, so the caller's list
     * passed as items sees the change.
     */
    var arrayList: ArrayList<UnitEntry>
        get() = items
        set(new_items) {
            items.clear()
            items.addAll(new_items)
            notifyDataSetChanged()
        }

    /**
     * Holds one pattern adapter per unit, in unit order.
     */
    val sections: ArrayList<ListenAllPatternListAdapter> = ArrayList()

    init {
        // section_data needs at least as many entries as items, or section_data[i] throws here.
        for ( i in 0 until arrayList.size ) {
            sections.add(ListenAllPatternListAdapter(mContext, section_data[i], this))
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // General ListView optimization code.
        val view: View
        val holder: ListRowHolder
        if (convertView == null) {
            view = mInflator.inflate(R.layout.listenall_cell, parent, false)
            holder = ListRowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ListRowHolder
        }

        val vh = holder
        // A recycled row still has the listener of the unit it showed before.
        vh.checkbox.setOnCheckedChangeListener(null)
        vh.checkbox.isChecked = arrayList[position].isCheck
        vh.label.text = arrayList[position].unitName
        // Reassigning the inner adapter on every bind makes a recycled row show this unit's
        // patterns.
        vh.listview.adapter = sections[position]

        vh.button_expand.isSelected = arrayList[position].isExpand
        val lp = vh.listview.layoutParams
        if(arrayList[position].isExpand ) {
            vh.listview.visibility = View.VISIBLE
            // The nested list gets an explicit height of one 33dp row per pattern: 5 patterns give
            // 5 * dip(33), which is 165px at density 1.
            lp.height = section_data[position].size * mContext.dip(33)
            vh.listview.layoutParams = lp
        } else {
            vh.listview.visibility = View.GONE
        }


        // Listeners are replaced on every bind, so each captures the row's current position.
        vh.button_expand.setOnClickListener {
            arrayList[position].isExpand = !arrayList[position].isExpand
            vh.button_expand.isSelected = arrayList[position].isExpand
            // The refresh rebinds rows, which applies the new visibility and height.
            notifyDataSetChanged()
        }

        vh.label.setOnClickListener {
            // Toggling the box fires the change listener set below, which updates the unit flag;
            // then every pattern of the unit takes the new state.
            vh.checkbox.isChecked = !vh.checkbox.isChecked
            sections[position].arrayList.forEach { it.isCheck = vh.checkbox.isChecked }
            sections[position].notifyDataSetChanged()
        }

        vh.checkbox.setOnClickListener {
            // A click toggles the checkbox before this runs, so isChecked already holds the new
            // state.
            sections[position].arrayList.forEach { it.isCheck = vh.checkbox.isChecked }
            sections[position].notifyDataSetChanged()
        }

        // This listener is registered last, so setting isChecked earlier in the bind never
        // triggers it.
        vh.checkbox.setOnCheckedChangeListener { button: CompoundButton, b: Boolean ->
            arrayList[position].isCheck = b
            notifyDataSetChanged()
        }

        return view
    }

    fun setUnitSelected(nUnit: Int, bCheck: Boolean) {
        // nUnit is 1-based, so unit 3 sets arrayList[2]; only the unit flag changes, not its
        // patterns.
        arrayList[nUnit-1].isCheck = bCheck
        notifyDataSetChanged()
    }

    fun setAllPatternsSelected(bCheck: Boolean) {
        arrayList.forEach { it.isCheck = bCheck }
        sections.forEach { it.arrayList.forEach { it.isCheck = bCheck } }
        // One refresh rebinds the visible rows, and getView reassigns each inner adapter, so the
        // nested lists show the new flags.
        notifyDataSetChanged()
    }

    /**
     * Uses Java serialization, so PatternEntry and UnitEntry must be serializable or writeObject
     * throws; any exception is printed and dropped, possibly after the first file is already
     * written.
     */
    fun saveList() {
        try {
            // save pattern list
            val filePath = mContext.getFilesDir().toString() + "/PatternList_" + App.volNo + ".ser"
            val fos = FileOutputStream(filePath)
            val bos = BufferedOutputStream(fos)
            var oos = ObjectOutputStream(bos)

            oos.writeObject(section_data)
            oos.close()

            // save unit list
            val filePath2 = mContext.getFilesDir().toString() + "/UnitList_" + App.volNo + ".ser"
            val fos2 = FileOutputStream(filePath2)
            val bos2 = BufferedOutputStream(fos2)
            oos = ObjectOutputStream(bos2)

            oos.writeObject(arrayList)
            oos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun loadList() {
        // Both files are read before anything changes, so a missing file on first run leaves the
        // freshly built state untouched.
        try {
            // read pattern list
            val filePath = mContext.getFilesDir().toString() + "/PatternList_" + App.volNo + ".ser"
            val fis = FileInputStream(filePath)
            val bis = BufferedInputStream(fis)
            var ois = ObjectInputStream(bis)
            @Suppress("UNCHECKED_CAST")
            val obj = ois.readObject() as ArrayList<ArrayList<PatternEntry>>
            ois.close()

            val filePath2 = mContext.getFilesDir().toString() + "/UnitList_" + App.volNo + ".ser"
            val fis2 = FileInputStream(filePath2)
            val bis2 = BufferedInputStream(fis2)
            ois = ObjectInputStream(bis2)
            @Suppress("UNCHECKED_CAST")
            val obj2 = ois.readObject() as ArrayList<UnitEntry>
            ois.close()

            // If the saved pattern list has fewer entries than there are sections, the exception
            // stops this loop partway and the unit list is not replaced.
            for ( i in 0 until sections.size ) {
                sections[i].arrayList = obj[i]
            }
            // This assignment goes through the setter, which copies into items and refreshes the
            // list.
            arrayList = obj2
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
