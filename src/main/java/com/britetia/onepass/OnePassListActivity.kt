/*
 * Shows one of several lists in one screen, picked by an integer "type" extra: purchase history,
 * notices, FAQ and inquiries come page by page from OnePassAPI, level-test history comes from a
 * local database, and a single notice is shown in a WebView. onCreate picks the mode, sets up
 * pull-to-refresh and calls callList. For API modes, callList sends the request and the answer
 * comes back through willCallAPI and response. response appends rows to items and refreshes the
 * list on the UI thread. goDetail and goAffairPage open follow-up screens for a chosen row.
 */
package com.britetia.onepass

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App
import com.britetia.alcword_pass.ui.LevelTest4Activity
import com.britetia.alcword_pass.ui.MainActivity
import com.britetia.data.db.DBHelper

import org.jetbrains.anko.alert
import org.json.JSONArray
import org.json.JSONObject

class OnePassListActivity : AppCompatActivity(), OnePassAPI.OnePassAPIDelegate {
    /**
     * The "type" extra carries an ordinal of this enum, so the order of the constants is part of
     * what callers send; reordering them changes which screen a given number opens.
     */
    enum class LIST_TYPE {
        SALE, STUDY, GIFTCARD, LEVELTEST, NOTICE, FAQ, QNA, NOTICE_DETAIL
    }
    var totalCount = 0
    /**
     * The page number starts at 1 and goes up on each bottom pull. response steps it back when a
     * request fails or brings nothing new.
     */
    private var currentPage = 1
    var totalPage = 0
    /**
     * Page size sent to the API as "scal".
     */
    private var scal = 10
    /**
     * Rows gathered across every loaded page of an API list; goDetail indexes into it by row
     * position for notices.
     */
    var items = arrayListOf<JSONObject>()
    var type = 0
    /**
     * Level-test rows, each holding column strings in the order of the select in callList;
     * goDetail reads them by index.
     */
    val data = mutableListOf<MutableList<String>>()
    /**
     * Set only by a QNA response; the new-inquiry button checks isInitialized before using
     * affair_types.
     */
    lateinit var affair_statuses: JSONObject
    lateinit var affair_types: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onepass_list)
        type = intent.getIntExtra("type", 0)
        // Level-test history and notice detail load everything at once, so they get no paging
        // refresh.
        if (type != LIST_TYPE.LEVELTEST.ordinal && type != LIST_TYPE.NOTICE_DETAIL.ordinal) {
            val swipeLayout: SwipyRefreshLayout = findViewById<SwipyRefreshLayout>(R.id.swipe_layout)
            swipeLayout.setOnRefreshListener(object : SwipyRefreshLayout.OnRefreshListener {
                override fun onRefresh(direction: SwipyRefreshLayoutDirection?) {
                    // A bottom pull appends the next page. A top pull starts again from page 1 and
                    // clears items first. The spinner is dropped at once because the progress bar
                    // shows the request instead.
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        currentPage++
                        callList()
                        swipeLayout.setRefreshing(false)
                    } else {
                        currentPage = 1
                        items.clear()
                        // Notifying right after the clear keeps the adapter from holding positions
                        // in rows that are gone until the new answer arrives.
                        findViewById<RecyclerView>(R.id.historyList).adapter?.notifyDataSetChanged()
                        callList()
                        swipeLayout.setRefreshing(false)
                    }
                }
            })
        }
        // Detail mode makes no list call: the WebView loads the notice page straight from the API
        // URL, using the number goDetail passed in.
        if (type == LIST_TYPE.NOTICE_DETAIL.ordinal) {
            val noticeNo = intent.getStringExtra("no")
            val noticeTitle = intent.getStringExtra("notice_title")
            supportActionBar!!.setTitle("お知らせ")
            supportActionBar!!.setSubtitle(noticeTitle)
            val layout = findViewById<LinearLayout>(R.id.linearLayout_notice_detail)
            layout.visibility = View.VISIBLE
            val webView = findViewById<WebView>(R.id.webview_notice_detail)
            webView.loadUrl(getString(R.string.API_URL) + "?q_mode=get_notice&notice_no=" + noticeNo)
        } else
            callList()

        val button = findViewById<Button>(R.id.button_new_qna)
        button.setOnClickListener {
            // The inquiry types come with the list; until then there is nothing to write with.
            if (!::affair_types.isInitialized) return@setOnClickListener
            val intent = Intent(this@OnePassListActivity, AffairWriteActivity::class.java)
            intent.putExtra("a_affair_type", affair_types.toString())
            this@OnePassListActivity.startActivity(intent)
        }
    }

    fun callList() {
        if (type == LIST_TYPE.LEVELTEST.ordinal) {
            title = "単語レベル診断履歴"
            val hdb = DBHelper.getInstanceH(applicationContext).db
            // This column order fixes the indexes in goDetail: 0 diag_ymd, 1 diag_lv, 2 category,
            // 5 pum, and 6 to 11 for answer1 to answer6.
            val cursor = hdb!!.rawQuery("select diag_ymd, diag_lv, category, judge_lv, judge_score, pum, answer1, answer2, answer3, answer4, answer5, answer6, reg_date from history_diag", null)
            // On an empty table the cursor is already after the last row, so the loop is skipped,
            // data stays empty and the no-data text is shown.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                var item = mutableListOf<String>()
                for (i in 0..cursor.columnCount - 1) {
                    item.add(cursor.getString(i))
                }
                data.add(item)
                cursor.moveToNext()
            }
            cursor.close()
            if (data.size == 0) {
                val noDataMessageView = findViewById<TextView>(R.id.text_onepass_list_nodata)
                noDataMessageView.visibility = View.VISIBLE
                noDataMessageView.text = "単語レベル診断履歴はありません。"
            } else {
                val listView = findViewById<RecyclerView>(R.id.historyList)
                listView.layoutManager = LinearLayoutManager(this)
                var adapter = HistoryListAdapter(this)
                listView.adapter = adapter
            }
        } else if (type == LIST_TYPE.SALE.ordinal) {
            setTitle("購入履歴")
            // For example, a second bottom pull on the purchase list sends "scal=10&page=2".
            OnePassAPI.callAPI("get_sale_list", "scal=$scal&page=$currentPage", delegate = this)
        } else if (type == LIST_TYPE.NOTICE.ordinal) {
            setTitle("お知らせ")
            OnePassAPI.callAPI("get_notice_list", "scal=$scal&page=$currentPage&os=android", delegate = this)
        } else if (type == LIST_TYPE.FAQ.ordinal) {
            setTitle("FAQ")
            OnePassAPI.callAPI("get_faq_list", "scal=$scal&page=$currentPage&os=android", delegate = this)
        } else if (type == LIST_TYPE.QNA.ordinal) {
            setTitle("お問い合わせ")
            val layout = findViewById<LinearLayout>(R.id.linearLayout_qna)
            layout.visibility = View.VISIBLE
            OnePassAPI.callAPI("get_affair_list", "scal=$scal&page=$currentPage", delegate = this)
        }
    }

    fun goDetail(position: Int) {
        if (type == LIST_TYPE.LEVELTEST.ordinal) {
            App.setUserDefaultString(data[position][2], "leveltest_category")
            // A diag_lv of "1" selects the simple course; any other value selects detail.
            App.setUserDefaultString(if (data[position][1] == "1") "simple" else "detail", "leveltest_course")

            // The six answer columns become the score array; toInt throws if a stored answer is
            // not numeric.
            val score = listOf(data[position][6].toInt(), data[position][7].toInt(), data[position][8].toInt(), data[position][9].toInt(), data[position][10].toInt(), data[position][11].toInt()).toIntArray()
            val intent = Intent(this, LevelTest4Activity::class.java)
            intent.putExtra("score", score)
            intent.putExtra("part", data[position][5])
            intent.putExtra("date", data[position][0])
            // With NO_HISTORY the result screen is not kept in the back stack once the user leaves
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        } else if (type == LIST_TYPE.NOTICE.ordinal) {
            // A notice opens another copy of this activity in NOTICE_DETAIL mode. onCreate there
            // reads "no" and "notice_title".
            val intent = Intent(this, OnePassListActivity::class.java)
            intent.putExtra("type", LIST_TYPE.NOTICE_DETAIL.ordinal)
            intent.putExtra("no", items[position].optString("notice_no"))
            intent.putExtra("notice_title", items[position].optString("title"))
            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.action_home) {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP goes back to the running MainActivity and finishes the
            // screens above it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
        // Returns true for every item, home or not.
        return true
    }

    override fun willCallAPI() {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        val progress = findViewById<ProgressBar>(R.id.onepass_list_progress)
        progress.visibility = View.VISIBLE
        // Fades the progress bar in over the platform's short animation time; the end listener
        // does nothing.
        findViewById<ProgressBar>(R.id.onepass_list_progress).animate().setDuration(shortAnimTime).alpha(1.0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
            }
        })

    }

    /**
     * Each view change goes through runOnUiThread, so it runs on the main thread whatever thread
     * delivers the answer.
     */
    override fun response(jsonObject: JSONObject?, exp: Exception?) {
        if (exp != null) {
            runOnUiThread {
                val progress = findViewById<ProgressBar>(R.id.onepass_list_progress)
                progress.visibility = View.GONE
                // Undoes the page step from a bottom pull, so the next pull asks for the same page
                // again. Page 1 is never stepped below 1.
                if (currentPage > 1)
                    currentPage--
                alert("エラーが発生しました。しばらくしてから、もう一度お試しください") {
                    isCancelable = false
                    positiveButton("確認") {
                    }
                }.show()
            }
            return
        }
        totalCount = jsonObject!!.getInt("totalCount")
        // Stops paging once everything is loaded. For example, with totalCount 23 and 23 rows
        // after three pages of 10, a fourth pull asks for page 4; this branch puts currentPage
        // back to 3 and adds nothing.
        if (currentPage>1 && items.size>0 && items.size == totalCount) {
            currentPage--
            runOnUiThread {
                val progress = findViewById<ProgressBar>(R.id.onepass_list_progress)
                progress.visibility = View.GONE
            }
            return
        }
        val itemAry = jsonObject.get("rs") as JSONArray
        // Only inquiry answers carry a_status and a_affair_type; getJSONObject throws if either is
        // missing.
        if (type == LIST_TYPE.QNA.ordinal) {
            affair_statuses = jsonObject.getJSONObject("a_status")
            affair_types = jsonObject.getJSONObject("a_affair_type")
        }

        // An empty "rs" leaves items and currentPage unchanged and shows the no-data text for this
        // list type.
        if (itemAry.length() != 0) {

            for (i in 0..itemAry.length() - 1) {
                items.add(itemAry.getJSONObject(i))
            }
            runOnUiThread {
                val progress = findViewById<ProgressBar>(R.id.onepass_list_progress)
                progress.visibility = View.GONE
                val noDataMessageView = findViewById<TextView>(R.id.text_onepass_list_nodata)
                noDataMessageView.visibility = View.GONE
                // The first response builds the adapter over the whole items list; later pages keep
                // it, and the scroll position with it.
                if (findViewById<RecyclerView>(R.id.historyList).adapter == null) {
                    findViewById<RecyclerView>(R.id.historyList).layoutManager = LinearLayoutManager(this)
                    findViewById<RecyclerView>(R.id.historyList).adapter = BoardListAdapter(this)
                }
                findViewById<RecyclerView>(R.id.historyList).adapter.notifyDataSetChanged()
            }
        } else {
            runOnUiThread {
                val progress = findViewById<ProgressBar>(R.id.onepass_list_progress)
                progress.visibility = View.GONE
                val noDataMessageView = findViewById<TextView>(R.id.text_onepass_list_nodata)
                noDataMessageView.visibility = View.VISIBLE
                if (type == LIST_TYPE.SALE.ordinal) {
                    noDataMessageView.text = "購入履歴はありません。"
                } else if (type == LIST_TYPE.NOTICE.ordinal) {
                    noDataMessageView.text = "お知らせがありません。"
                } else if (type == LIST_TYPE.FAQ.ordinal) {
                    noDataMessageView.text = "FAQがありません。"
                } else if (type == LIST_TYPE.QNA.ordinal) {
                    noDataMessageView.text = "Q&Aがありません。"
                }
            }
        }
    }

    /**
     * Passes the inquiry number, status and type to AffairActivity as extras.
     */
    fun goAffairPage(affair_no: Int, status: String, affair_type: String) {
        val intent = Intent(this, AffairActivity::class.java)
        intent.putExtra("affair_no", affair_no)
        intent.putExtra("status", status)
        intent.putExtra("affair_type", affair_type)
        startActivity(intent)
    }

    /**
     * Nothing is left to do when a request ends, because response already hides the progress bar
     * on every path.
     */
    override fun finishResponse() {
    }
}
