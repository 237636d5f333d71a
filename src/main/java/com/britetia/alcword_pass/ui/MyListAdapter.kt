/*
 * Shows bookmark strings in a RecyclerView and carries out the item-move and item-remove callbacks
 * of ItemTouchHelperListener. Each item is either a pipe-delimited record with a volume icon, or a
 * bare word key that is looked up in WordDB for App.volNo. Row taps, checkbox changes and play
 * toggles call back into MyListActivity. row_index marks the highlighted row, and moves write the
 * reordered list back to App.array_bookmark. The activity's menuNo decides whether the delete and
 * move controls show.
 */
package com.britetia.alcword_pass.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.britetia.alcword_pass.R
import com.britetia.data.db.Word
import com.britetia.data.db.WordDB
import com.britetia.onepass.OnePassAPI

class MyListAdapter(
        val items: MutableList<String>,
        val callee: MyListActivity
) :
        RecyclerView.Adapter<MyListAdapter.ViewHolder>(), ItemTouchHelperListener {
    /**
     * Adapter position of the highlighted row, where -1 means none; every bind compares it with
     * the bound position to pick the background colour.
     */
    var row_index = -1
    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): MyListAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.my_list_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Holders are recycled across items, so each bind resets the move-handle tint and
        // reattaches every listener.
        holder.button_mylist.setColorFilter(Color.LTGRAY)
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Taps act only when the delete checkbox is hidden, that is, when menuNo is 0.
                if (holder.checkbox_mylist.visibility == View.GONE) {
                        // A dimmed volume icon means the word's volume can't be opened yet
                        if (holder.image_vol.alpha < 0.5) {
                            // Routing checks the conditions the icon alpha depends on: no login
                            // goes first, then a null due date, and otherwise the volume must
                            // still be missing from downloads.
                            if (!OnePassAPI.isLogin()) {
                                callee.goLogin()
                            } else {
                                if (OnePassAPI.onePassAPI_duedate == null) {
                                    callee.goProduct()
                                } else {
                                    callee.goDownload()
                                }
                            }
                            return
                        }
                    // A full rebind is needed so the previously highlighted row is repainted too.
                    // The holder's current position: a drag may have moved the row since it was bound.
                    val at = holder.adapterPosition
                    row_index = at
                    notifyDataSetChanged()
                    callee.goStudyActivity(at)
                }
            }
        })

        // This is set before the isChecked state below, so a rebind reports this item's own
        // state.
        holder.checkbox_mylist.setOnCheckedChangeListener { _, isChecked ->
            callee.addDeleteItem(items[holder.adapterPosition], isChecked)
        }

        // Toggles the selected state: selecting plays the word at the holder's current position,
        // and deselecting calls stop on callee.m.
        holder.button_bookmark_cell_play.setOnClickListener {
            holder.button_bookmark_cell_play.isSelected = !holder.button_bookmark_cell_play.isSelected;
            if (holder.button_bookmark_cell_play.isSelected) {
                //ボタンが選択された
                callee.playWord(holder.adapterPosition, false)
            } else {
                callee.m.stop()
            }
        }

        holder.view.setBackgroundColor(
                if (row_index == position) Color.parseColor("#CFD8DC") else Color.parseColor(
                        "#fafafa"
                )
        )

        // The Japanese line follows whether button_bookmark_show_jap is selected at bind time.
        holder.text_bookmark_cell_jap.visibility =
                if (callee.findViewById<ImageButton>(R.id.button_bookmark_show_jap).isSelected) View.VISIBLE else View.GONE
        // A '|' marks a full record with number, English, Japanese, volume number and example in
        // fields 0 to 4; it needs at least five fields, and field 3 must parse as an integer.
        if (items[position].indexOf("|") > -1) {
            // The example line shows only when slot 22 of the activity's arrayChecked is non-zero.
            holder.text_bookmark_cell_ex.visibility =
                    if (callee.arrayChecked!![22] != 0) View.VISIBLE else View.GONE

            val splits = items[position].split("|")
            val volNo = splits[3].toInt()
            // Right-aligns the number to width 5, so "12" becomes "   12".
            holder.text_bookmark_cell_no.text = String.format("%5s", splits[0])
            holder.text_bookmark_cell_eng.text = splits[1]
            holder.text_bookmark_cell_jap.text = splits[2]
            holder.text_bookmark_cell_ex.text = splits[4]
            holder.image_vol.visibility = View.VISIBLE
            // The icon resource name comes from the two-digit volume, so volNo 3 gives
            // "icon_03_on", which App.getId resolves to a drawable id.
            holder.image_vol.setImageDrawable(
                    ContextCompat.getDrawable(
                            App.instance,
                            App.getId(
                                    "icon_" + String.format("%02d", volNo) + "_on",
                                    R.drawable::class.java
                            )
                    )
            )

            // The icon stays bright only when the user is logged in, the volume is downloaded and
            // a due date exists; the 0.3 alpha is what the row tap's alpha < 0.5 check detects.
            if (OnePassAPI.isLogin() && App.isDownloaded(volNo) && OnePassAPI.onePassAPI_duedate != null) {
                holder.image_vol.alpha = 0.9f
            } else {
                holder.image_vol.alpha = 0.3f
            }

            // Full records hide the play button.
            holder.button_bookmark_cell_play.visibility = View.GONE
        } else {
            holder.text_bookmark_cell_ex.visibility = View.GONE
            // A bare item is the word key itself: it is shown as the number, and its first WordDB
            // result for App.volNo is read as a Word.
            holder.text_bookmark_cell_no.text = String.format("%5s", items[position])
            val engjapChecked =
                    WordDB().readDataForStudyNotHTML(items[position], App.volNo)[0] as Word
            // <Li> tags are rewritten to <i> so that Html.fromHtml renders them in italics.
            val eng = engjapChecked.eng_word.replace("<Li>", "<i>").replace("</Li>", "</i>")
            holder.text_bookmark_cell_eng.text = Html.fromHtml(eng)
            holder.text_bookmark_cell_jap.text = engjapChecked.jap_word
            holder.image_vol.visibility = View.GONE
        }


        // menuNo 0 hides the delete checkbox and move handle. Any other value shows them with the
        // checkbox showing whether the word is queued for deletion.
        if (callee.menuNo == 0) {
            holder.checkbox_mylist.visibility = View.GONE
            holder.button_mylist.visibility = View.GONE
        } else {
            holder.checkbox_mylist.visibility = View.VISIBLE
            holder.checkbox_mylist.isChecked = callee.deleteItem.contains(items[position])
            holder.button_mylist.visibility = View.VISIBLE
        }
    }


    /**
     * Rejects any out-of-range index; otherwise it removes the item and reinserts it at
     * toPosition, so moving 0 to 2 in [a, b, c] gives [b, c, a].
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Log.d("call", "onItemMove")

        if (fromPosition < 0 || fromPosition >= items.size || toPosition < 0 || toPosition >= items.size) {
            return false
        } else {
            //データを入れ替える
            val popObject = items[fromPosition]
            items.remove(popObject)
            items.add(toPosition, popObject)

            //移動だけadapterのデータを上書き
            App.array_bookmark = items

            notifyItemMoved(fromPosition, toPosition)
            return true
        }
    }

    /**
     * Removes the item at position and passes it to App.setBookmark with true before the view is
     * told of the removal.
     */
    override fun onItemRemove(position: Int) {
        Log.d("call", "onItemRemove")
        val removed = items.removeAt(position)
        App.setBookmark(removed, true)
        notifyItemRemoved(position)
    }


    /**
     * Looks up the cell's child views once for each inflated row, so binds reuse them.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val button_bookmark_cell_play: ImageButton = view.findViewById(R.id.button_bookmark_cell_play)
        val text_bookmark_cell_no: TextView = view.findViewById(R.id.text_bookmark_cell_no)
        val text_bookmark_cell_eng: TextView = view.findViewById(R.id.text_bookmark_cell_eng)
        val text_bookmark_cell_jap: TextView = view.findViewById(R.id.text_bookmark_cell_jap)
        val text_bookmark_cell_ex: TextView = view.findViewById(R.id.text_bookmark_cell_ex)
        val checkbox_mylist: CheckBox = view.findViewById(R.id.checkBox_mylist_deleteitem)
        val button_mylist: ImageButton = view.findViewById(R.id.imageButton_mylist_moveitem)
        val image_vol: ImageView = view.findViewById(R.id.image_mylist_vol_icon)
        /**
         * The English text's original colours, captured at construction so that setColor(false)
         * can restore the default after red.
         */
        var oldColors = text_bookmark_cell_eng.textColors


        fun setColor(isRed: Boolean = false) {
            if (isRed) {
                text_bookmark_cell_eng.setTextColor(Color.RED)
            } else {
                text_bookmark_cell_eng.setTextColor(oldColors.defaultColor)
            }
        }
    }
}
