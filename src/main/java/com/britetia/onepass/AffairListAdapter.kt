/*
 * Renders an inquiry thread as one list. Row 0 is the question, read directly from the activity's
 * items, and each later row is an rs_log entry. The row count comes from the activity's getCount,
 * so the adapter holds no data of its own. Each row shows its attachment button only when its file
 * array is non-empty, and a tap opens the first file through showImage.
 */
package com.britetia.onepass

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.britetia.alcword_pass.R
import org.json.JSONObject

class AffairListAdapter(val caller: AffairActivity) : RecyclerView.Adapter<AffairListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return caller.getCount()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.qna_list_cell, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(viewHolder: AffairListAdapter.ViewHolder, position: Int) {
        // Recycled holders may still have the type label hidden
        viewHolder.textType.visibility = View.VISIBLE

        // First row is the question, the following rows are the answers
        if (position == 0) {
            viewHolder.textDate.text = caller.items.get("reg_date").toString()
            viewHolder.textTitle.text = caller.items.get("memo").toString()
            // rs_file must be present as an array. Only its first element is opened, even when
            // several files are attached.
            viewHolder.imageButton.visibility = if (caller.items.getJSONArray("rs_file").length() > 0) View.VISIBLE else View.GONE
            viewHolder.textType.text = "Q"

            // The listener is replaced on every bind, so a recycled holder does not keep a
            // previous row's target.
            viewHolder.imageButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    caller.showImage(((caller.items.getJSONArray("rs_file")[0]) as JSONObject).getString("file_path"))
                }
            })
        } else {
            // Position 1 maps to rs_log[0], position 2 to rs_log[1], and so on.
            val item = caller.getAnswer(position - 1)

            viewHolder.textDate.text = item.get("reg_date").toString()
            viewHolder.textTitle.text = item.get("log_memo").toString()
            viewHolder.imageButton.visibility = if (item.getJSONArray("rs_logfile").length() > 0) View.VISIBLE else View.GONE
            viewHolder.imageButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    caller.showImage((item.getJSONArray("rs_logfile")[0] as JSONObject).getString("file_path"))
                }
            })

            viewHolder.textType.text = "A"
            // Only the first answer row shows the A label. Later answers hide it with INVISIBLE,
            // which keeps the space so the text stays aligned.
            if (position > 1) {
                viewHolder.textType.visibility = View.INVISIBLE
            }

        }

    }

    /**
     * Looks up the four views once per inflated cell, so binding needs no further findViewById
     * calls.
     */
    class ViewHolder(val view : View) : RecyclerView.ViewHolder(view) {
        val imageButton = view.findViewById<View>(R.id.imageButton_qna_attached) as ImageButton
        val textTitle = view.findViewById<View>(R.id.textView_qna_text) as TextView
        val textType = view.findViewById<View>(R.id.textView_qna) as TextView
        val textDate = view.findViewById<View>(R.id.textView_qna_date) as TextView
    }
}
