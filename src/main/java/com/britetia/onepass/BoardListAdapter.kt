/*
 * Binds the rows of an OnePassListActivity list. The cell layout is chosen by the activity's type,
 * compared against the LIST_TYPE ordinals NOTICE, SALE, FAQ and QNA. Each row is a JSON object
 * read straight from caller.items, and the adapter keeps no copy. Notice and QNA rows are tappable
 * and hand control back to the activity through goDetail or goAffairPage. Sale and FAQ rows only
 * display text.
 */
package com.britetia.onepass

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.britetia.alcword_pass.R

class BoardListAdapter(val caller: OnePassListActivity) : RecyclerView.Adapter<BoardListAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.onepass_list_cell, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // items must be non-null once the adapter is attached, because !! throws otherwise.
        return caller.items!!.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A type that matches none of the four ordinals leaves the cell as inflated or as last
        // recycled.
        if (caller.type == OnePassListActivity.LIST_TYPE.NOTICE.ordinal) {
            viewHolder.view.setOnClickListener {
                caller.goDetail(position)
            }

            viewHolder.textTitle.text = caller.items[position].getString("title")
            viewHolder.textSub.text = caller.items[position].getString("reg_date")
            viewHolder.textSub.textAlignment = View.TEXT_ALIGNMENT_TEXT_END

        } else if (caller.type == OnePassListActivity.LIST_TYPE.SALE.ordinal) {

            var used_count = ""
            // Usage text applies only to count-based products (product_type "cnts"). optInt gives
            // 0 when used_cnt is absent, which is shown as unused. For example, used_cnt 3 appends
            // the count followed by used_date.
            if (caller.items[position].optString("product_type") == "cnts") {
                val cnt = caller.items[position].optInt("used_cnt")
                used_count = if (cnt == 0) {
                    ", 未使用"
                } else {
                    ", ${cnt}回使用済み、最終使用日 : ${caller.items[position].optString("used_date")}"
                }
            }
            // The opt getters turn missing keys into empty text instead of throwing.
            viewHolder.textTitle.text = "${caller.items[position].optString("sale_date")} ${"[" + caller.items[position].optString("pay_type") + "]"}"

            // In-app purchases omit the periods figure. Other pay types show periods followed by a
            // per-count unit for cnts or a per-day unit otherwise.
            if (caller.items[position].optString("pay_type") == "iap") {
                viewHolder.textSub.text =
                    caller.items[position].optString("product_nm") +
                            " (" + caller.items[position].optString("subtitle") +
                            used_count + ")"
            } else {
                val period_str = if (caller.items[position].optString("product_type") == "cnts") {
                    "回券"
                } else {
                    "日券"
                }
                viewHolder.textSub.text =
                    caller.items[position].optString("product_nm") +
                            " (" + caller.items[position].optString("periods") + period_str +
                            ", " + caller.items[position].optString("subtitle") +
                            used_count + ")"
            }
        } else if (caller.type == OnePassListActivity.LIST_TYPE.FAQ.ordinal) {
            // FAQ and QNA rows use getString, so a missing key throws JSONException, unlike the
            // sale branch.
            viewHolder.textTitle.text = caller.items[position].getString("quest")
            viewHolder.textSub.text = caller.items[position].getString("answer")
        } else if (caller.type == OnePassListActivity.LIST_TYPE.QNA.ordinal) {
            // status and affair_type are codes translated through the activity's affair_statuses
            // and affair_types objects. An unknown code throws JSONException.
            viewHolder.textTitle.text = "[" + caller.affair_statuses.getString(caller.items[position].getString("status")) + "] " + caller.items[position].getString("memo")
            viewHolder.textSub.text = caller.items[position].getString("reg_date")

            // affair_no arrives as a string and is parsed to Int on tap. A non-numeric value
            // throws NumberFormatException.
            viewHolder.view.setOnClickListener {
                caller.goAffairPage(
                    Integer.parseInt(caller.items[position].getString("affair_no")),
                    caller.affair_statuses.getString(caller.items[position].getString("status")),
                    caller.affair_types.getString(caller.items[position].getString("affair_type")))
            }
        }
    }

    class ViewHolder(val view : View) : RecyclerView.ViewHolder(view) {
        val textTitle = view.findViewById<View>(R.id.text_onepass_list_cell_title) as TextView
        val textSub = view.findViewById<View>(R.id.text_onepass_list_cell_subtitle) as TextView
    }
}
