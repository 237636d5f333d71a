/*
 * Shows one inquiry thread. onCreate reads the inquiry number, status and type from the launching
 * Intent, styles a status badge, and requests the thread from OnePassAPI with "get_affair". The
 * reply comes back through the delegate callbacks: response stores the JSON in items and, on the
 * UI thread, hides the progress bar and attaches an AffairListAdapter. That adapter reads items
 * back through getCount and getAnswer, and calls showImage to open an attachment.
 */
package com.britetia.onepass

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.britetia.alcword_pass.R
import org.jetbrains.anko.alert
import org.json.JSONArray
import org.json.JSONObject

class AffairActivity : AppCompatActivity(), OnePassAPI.OnePassAPIDelegate {
    /**
     * The whole get_affair reply. It is assigned only by a successful response, and reading it
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var items : JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_affair)

        // A missing extra yields 0, which is still sent to the API as affair_no=0.
        val affair_no = intent.getIntExtra("affair_no", 0)
        val progress : String? = intent.getStringExtra("status")
        val type : String? = intent.getStringExtra("affair_type")

        setTitle("お問い合わせ")
        // The reply arrives later through response, so the badge setup below runs without waiting
        // for it.
        OnePassAPI.callAPI("get_affair", "affair_no=" + affair_no, delegate = this)

        val textView_status = findViewById<TextView>(R.id.textView_affair_progress)
        textView_status.text = progress
        // A null status, or one that matches none of the four labels, keeps the layout's default
        // colors.
        when (progress) {
            "キャンセル" -> {
                textView_status.setBackgroundColor(Color.GRAY)
                textView_status.setTextColor(Color.WHITE)
            }
            "受付" -> {
                textView_status.setBackgroundColor(Color.rgb(233,200,200))
                textView_status.setTextColor(Color.rgb(169,68,66))
            }
            "処理中" -> {
                textView_status.setBackgroundColor(Color.rgb(193,226,242))
                textView_status.setTextColor(Color.rgb(49,112,143))
            }
            "処理完了" -> {
                textView_status.setBackgroundColor(Color.rgb(205,231,193))
                textView_status.setTextColor(Color.rgb(71,127,72))
            }
        }
        val textView_type = findViewById<TextView>(R.id.textView_affair_type)
        textView_type.text = type
    }

    override fun willCallAPI() {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
    }

    override fun response(json: JSONObject?, exp: Exception?) {
        // A missing body and an exception are both treated as failure. items stays unset, so no
        // adapter is attached.
        if (json == null || exp != null) {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.affair_progress).visibility = View.GONE
                alert("エラーが発生しました。しばらくしてから、もう一度お試しください") {
                    positiveButton("確認") {}
                }.show()
            }
        } else {
            // Set before posting to the UI thread, so the adapter created below can read it.
            items = json
            runOnUiThread {
                val progressBar = findViewById<ProgressBar>(R.id.affair_progress)
                progressBar.visibility = View.GONE

                val listView = findViewById<RecyclerView>(R.id.affairList)
                listView.layoutManager = LinearLayoutManager(this)
                listView.adapter = AffairListAdapter(this)
                listView.adapter.notifyDataSetChanged()

            }
        }
    }

    override fun finishResponse() {
    }

    /**
     * The question row plus one row per rs_log answer. An empty rs_log gives 1.
     */
    fun getCount() : Int {
        val logs = items.get("rs_log") as JSONArray
        return logs.length() + 1
    }

    fun getAnswer(i: Int) : JSONObject {
        val logs = items.get("rs_log") as JSONArray
        return logs.get(i) as JSONObject
    }

    /**
     * url is relative: the ONEPASS_UPLOAD string resource is prepended before the viewer is
     * launched.
     */
    fun showImage(url: String) {
        val intent = Intent(this, AffairDetailActivity::class.java)
        intent.putExtra("url", getString(R.string.ONEPASS_UPLOAD) + url)
        startActivity(intent)
    }

}
