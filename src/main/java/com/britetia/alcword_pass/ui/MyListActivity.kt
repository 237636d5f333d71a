/*
 * Shows either the bookmarked words or a word search over several content tables in one
 * RecyclerView, with the mode chosen by the "type" extra. In bookmark mode the rows come from
 * App.array_bookmark. They can be played one at a time or in sequence, edited through a two-state
 * options menu, or handed to the test and study screens. In search mode a filter panel edits
 * arrayChecked, which is saved to a private file and drives the SQL built for each query. The
 * shared MediaPlayer, timer, playAllCurPosition and active flag tie playback to the lifecycle, so
 * stopAll and active = false come before leaving the screen to keep queued plays from chaining on.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.onepass.LoginActivity
import com.britetia.util.CONTENTS_TYPE

import java.io.FileInputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_my_list.*
import org.jetbrains.anko.alert

class MyListActivity : AppCompatActivity(), View.OnLongClickListener, SearchView.OnQueryTextListener  {

    /**
     * Rows for the adapter: raw bookmark strings in bookmark mode, or
     * "wno|word|mean|volNo|example" strings in search mode. Both adapters wrap this same instance,
     * so clearing it empties what is shown.
     */
    val list = mutableListOf<String>()
    /**
     * A fresh player is made for each word in playWord and released in onDestroy, so any other
     * reference to an older player goes stale.
     */
    var m = MediaPlayer()
    /**
     * A cancelled java.util.Timer cannot schedule again, which is why playWord builds a new one
     * after stopAll cancels this one. The daemon flag keeps it from holding the process open.
     */
    var timer = Timer("mylist_all", true)
    /**
     * Gate for continuing play-all. It is false from onPause, or from leaving for another screen,
     * until the next onResume.
     */
    var active = false
    /**
     * A value of 0 inflates the mylist menu and 1 the mylist2 menu. A change takes effect only
     * through invalidateOptionsMenu.
     */
    var menuNo = 0
    var type = 0
    var playAllCurPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        active = true
        setContentView(R.layout.activity_my_list)

        val intent = Intent(intent)
        // A missing extra gives 0, bookmark mode. A negative value takes neither branch below, so
        // no list or adapter is set up.
        type = intent.getIntExtra("type", 0)

        // お気に入り
        if (type == 0) {
            title = "お気に入り"
            setList()
        } else if (type > 0) {
            // 詳細検索結果
            title = "検索"
            linearLayout_bookmark_menu.visibility = View.GONE
            text_mylist_info1.visibility = View.INVISIBLE
            text_mylist_info2.visibility = View.INVISIBLE

            // Restores the filter from an earlier session. The result is null on the first run or
            // after any read failure.
            arrayChecked = readOldCondition()
            if (arrayChecked == null) {
                // The defaults line up with arrayList: -1 at header rows 0, 19 and 24; 1 at every
                // content row 1..18 and every range row 20..23; and among the methods 25..27, only
                // 26 is set.
                arrayChecked = arrayListOf(-1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                        -1, 1, 1, 1, 1, -1, 0, 1, 0)
                writeConditions()
            }
            filterAdapter = FilterListAdapter(this, this)
            listview_search_filter.adapter = filterAdapter
        }
        recyclerview_bookmark.layoutManager = LinearLayoutManager(this)

        button_bookmark_play_all.setOnClickListener {
            if (list.size > 0) {
                // The button's selected state marks play-all as running, so one tap starts from
                // row 0 and the next tap stops it.
                if (!button_bookmark_play_all.isSelected) {
                    playWord(0, true)
                } else {
                    // stopAll only cancels pending starts and the chain, so the sound that is
                    // playing now is stopped here first.
                    m.stop()
                    stopAll()
                }
            }
        }

        // Starts selected; each tap flips the state and rebinds every row.
        button_bookmark_show_jap.isSelected = true
        button_bookmark_show_jap.setOnClickListener {
            button_bookmark_show_jap.isSelected = !button_bookmark_show_jap.isSelected
            recyclerview_bookmark.adapter.notifyDataSetChanged()
        }
        button_bookmark_test.setOnClickListener {
            // Ignored while the list is empty. Otherwise playback and chaining stop before the
            // test screen opens with the bookmark flag.
            if (list.size > 0) {
                stopAll()
                active = false
                val intent = Intent(this, TestStartActivity::class.java)
                intent.putExtra("bookmark", true)
                startActivity(intent)
            }
        }
    }

    override fun onPause() {
        stopAll()
        active = false
        super.onPause()
    }

    override fun onDestroy() {
        m.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // In search mode the adapter is still null until the first query has run.
        if (recyclerview_bookmark.adapter != null) {
            val adapter = recyclerview_bookmark.adapter as MyListAdapter
            adapter.row_index = -1
            recyclerview_bookmark.adapter.notifyDataSetChanged()
        }
        active = true
    }

    /**
     * Stops the sequence rather than the sound. It cancels any queued start and swaps in an empty
     * completion listener, so a word that finishes no longer starts the next one. It also clears
     * the play-all button and resets the row at playAllCurPosition if that row is bound.
     */
    fun stopAll() {
        timer.cancel()
        m.setOnCompletionListener {  }
        button_bookmark_play_all.isSelected = false
        if (recyclerview_bookmark.findViewHolderForAdapterPosition(playAllCurPosition) != null) {
            (recyclerview_bookmark.findViewHolderForAdapterPosition(playAllCurPosition) as MyListAdapter.ViewHolder)
                    .button_bookmark_cell_play.isSelected = false
            (recyclerview_bookmark.findViewHolderForAdapterPosition(playAllCurPosition) as MyListAdapter.ViewHolder)
                    .setColor()
        }
    }

    /**
     * Rebuilds the list from App.array_bookmark and drops empty strings, so ["a", "", "b"] gives
     * two rows. The info texts show only when nothing is left.
     */
    fun setList() {
        list.clear()
        for (l in App.array_bookmark) {
            if (l.length > 0) {
                list.add(l)
            }
        }
        val adapter = MyListAdapter(list, this)
        recyclerview_bookmark.adapter = adapter

        val callback = ItemTouchHelperCallback(adapter)
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(recyclerview_bookmark)

        if (list.size == 0) {
            text_mylist_info1.visibility = View.VISIBLE
            text_mylist_info2.visibility = View.VISIBLE
        } else {
            text_mylist_info1.visibility = View.INVISIBLE
            text_mylist_info2.visibility = View.INVISIBLE
        }
    }

    /**
     * Bookmark mode passes the row position. Search mode splits the row instead: "123|w|m|3|ex"
     * sets App.volNo to 3 and search_wno to "123".
     */
    fun goStudyActivity(position: Int) {
        stopAll()
        active = false
        val intent = Intent(this, StudyActivity::class.java)
        if (type == 0) {
            intent.putExtra("type", CONTENTS_TYPE.STUDY_TYPE_BOOKMARK.ordinal)
            intent.putExtra("bookmark_pos", position)
        } else {
            // wno|word|mean|volNo|example
            val data = list[position].split("|")
            App.volNo = Integer.parseInt(data[3]) //vol
            intent.putExtra("type", CONTENTS_TYPE.STUDY_TYPE_SEARCH.ordinal)
            intent.putExtra("search_wno", data[0])
        }
        startActivity(intent)
    }

    /**
     * Plays the word at position after a 300 ms delay. When isAll holds, completion chains to
     * position + 1 while active stays true. Reaching list.size ends the chain and clears the
     * play-all button.
     */
    fun playWord(position: Int, isAll: Boolean) {
        var isAllLocal = isAll
        if (position >= list.size) {
            button_bookmark_play_all.isSelected = false
            return
        }
        playAllCurPosition = position
        recyclerview_bookmark.scrollToPosition(position)
        try {
            // Cancels any earlier pending start, so rapid taps play only the last word tapped.
            stopAll()
            button_bookmark_play_all.isSelected = isAllLocal

            timer= Timer("mylist_all", true)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The timer task runs on the timer's thread, so player calls and view lookups
                    // are moved to the UI thread.
                    runOnUiThread {

                        val w = list[position]

                        var path: String
                        if (App.isEITANGO) {
                            // Numbers are zero-padded to five digits here, so "12" gives
                            // <product>_W00012.mp3. The other form uses the raw string, as in
                            // <product>_E-W-12.mp3.
                            path = "${filesDir.path}/${App.getVolProduct()}/${App.getVolProduct()}_W${String.format("%05d", Integer.parseInt(w))}.mp3"
                        } else {
                            path = filesDir.path + "/" + App.getVolProduct() + "/" + App.getVolProduct() + "_E-W-" + w + ".mp3"
                        }
                        if (m.isPlaying) {
                            m.stop()
                        }
                        // A released player cannot be reused, so each word gets a new one.
                        m.release()

                        m = MediaPlayer()
                        // null when the row is scrolled out of view
                        val cell = recyclerview_bookmark.findViewHolderForAdapterPosition(position) as MyListAdapter.ViewHolder?
                        m.setOnCompletionListener {
                            // position is captured for each call, so every completion advances
                            // from the word that just finished.
                            if (isAllLocal && active) {
                                playWord(position + 1, true)
                            }
                            cell?.button_bookmark_cell_play?.isSelected = false
                            cell?.setColor()
                        }

                        // Highlights the row while its word plays. The completion listener and the
                        // catch below undo this.
                        cell?.button_bookmark_cell_play?.isSelected = true
                        cell?.setColor(true)

                        try {
                            Log.d("play", path)
                            // setDataSource duplicates the descriptor, so the stream may be closed
                            // as soon as the call returns.
                            FileInputStream(path).use { fis -> m.setDataSource(fis.fd) }
                            m.prepare()
                            m.setVolume(1f, 1f)
                            m.isLooping = false
                            m.start()
                        } catch (e: Exception) {
                            // A word whose audio is not on the device plays nothing.
                            e.printStackTrace()
                            cell?.button_bookmark_cell_play?.isSelected = false
                            cell?.setColor()
                        }
                    }
                }
            }, 300)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returning false leaves the long click unconsumed.
     */
    override fun onLongClick(view: View?): Boolean {
        Log.d("MyListActivity", "onLongClick")
        return false
    }

    // 詳細検索用
    var filterAdapter : FilterListAdapter? = null
    /**
     * Indexed like arrayList: 1 marks a checked row, 0 an unchecked one and -1 a header.
     */
    var arrayChecked : ArrayList<Int>? = null
    /**
     * The count label inside the filter action view. It stays null until onCreateOptionsMenu runs
     * in search mode.
     */
    var textBadge : TextView? = null

    // 絞り込みリストの表示項目
    val arrayList = arrayListOf("コンテンツ",
            "全て", "キクタン Entry", "キクタン Basic",
            "キクタン Advanced", "キクタン Super", "キクタン TOEIC 500",
            "キクタン TOEIC 600", "キクタン TOEIC 800",
            "キクタン TOEIC 990", "キクタン 英検1級",
            "キクタン 英検準1級", "キクタン 英検2級",
            "キクタン 英検準2級", "キクタン 英検3級",
            "究極の英単語 Vol.1", "究極の英単語 Vol.2",
            "究極の英単語 Vol.3", "究極の英単語 Vol.4",
            "検索範囲", "英単語", "意味", "例文 (英)",
            "例文 (日)", "検索方法", "全て一致",
            "検索ワードから始まる",
            "検索ワードを含む")

    /**
     * Runs again on every invalidateOptionsMenu. Search mode ignores menuNo.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (type > 0) {
            menuInflater.inflate(R.menu.search, menu)
            // 詳細
            val searchView = MenuItemCompat.getActionView(menu?.findItem(R.id.action_search)) as SearchView
            searchView.setOnQueryTextListener(this)
            val filter = MenuItemCompat.getActionView(menu?.findItem(R.id.action_search_filter))
            textBadge = filter.findViewById(R.id.cart_badge) as TextView
            setupBadge()
            // The custom action view takes the taps, so they are routed to onOptionsItemSelected
            // by hand to toggle the filter panel.
            filter.setOnClickListener { onOptionsItemSelected(menu?.findItem(R.id.action_search_filter)) }
        } else {
            if (menuNo == 0) {
                menuInflater.inflate(R.menu.mylist, menu)
            } else {
                menuInflater.inflate(R.menu.mylist2, menu)
            }
        }
        return true
    }

    /**
     * Counts every 1, including the row-1 flag. The defaults give 18 + 4 + 1 = 23.
     */
    fun setupBadge() {
        var count = 0
        if (arrayChecked != null) {
            for (i in arrayChecked!!) {
                if (i == 1) {
                    count++
                }
            }
        }
        textBadge?.text = count.toString()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // 編集
            R.id.action_edit -> {
                stopAll()
                menuNo = 1
                invalidateOptionsMenu()
            }
            // 編集.削除
            R.id.action_edit_delete -> {
                // Each checked entry goes to App.setBookmark with true, and then the rows are
                // rebuilt from App.array_bookmark.
                for (w in deleteItem) {
                    App.setBookmark(w, true)
                }
                setList()
            }
            // 編集.完了
            R.id.action_edit_finish -> {
                deleteItem.clear()
                menuNo = 0
                invalidateOptionsMenu()
            }
            // 詳細絞り込み
            R.id.action_search_filter -> {
                if (linearLayout_search_filter.visibility == View.VISIBLE) {
                    hideFilterList()
                } else {
                    if (filterAdapter != null) {
                        filterAdapter!!.notifyDataSetChanged()
                    }
                    linearLayout_search_filter.visibility = View.VISIBLE
                }
            }
        }

        // Rebinds the rows after any item so they match the new menu state. The adapter is null
        // before the first search.
        if (recyclerview_bookmark.adapter != null) {
            recyclerview_bookmark.adapter.notifyDataSetChanged()
        }
        return true
    }

    // 削除対象ワード追加削除
    val deleteItem = mutableSetOf<String>()
    /**
     * A set, so checking one entry twice stores it once.
     */
    fun addDeleteItem(data: String, isChecked: Boolean) {
        if (isChecked) {
            deleteItem.add(data)
        } else {
            deleteItem.remove(data)
        }
    }

    /**
     * With no content row 2..18 checked there would be nothing to search. In that case rows 1..18
     * are all set, the badge is recounted and the filter is saved; otherwise nothing is saved
     * here.
     */
    fun hideFilterList() {

        // コンテンツが一つも選択されていなければ、全て選択状態にする
        var isAllNoSelect = true
        for (i in 2..18) {
            if (arrayChecked!![i] != null && arrayChecked!![i]!! == 1) {
                isAllNoSelect = false
                break
            }
        }
        if (isAllNoSelect) {
            for (i in 1..18) {
                arrayChecked!![i] = 1
            }
            setupBadge()
            writeConditions()
        }
        linearLayout_search_filter.visibility = View.GONE
    }

    /**
     * Back first closes an open filter panel, which runs the same empty-selection check.
     */
    override fun onBackPressed() {
        if (linearLayout_search_filter.visibility == View.VISIBLE) {
            hideFilterList()
        } else {
            super.onBackPressed()
        }
    }

    // 検索
    override fun onQueryTextSubmit(query: String?): Boolean {
        list.clear()
        // Make query
        var sql = "where "
        val arrayWhere = arrayOf("eng_word ", "jap_word ", "eng_sen ", "jap_sen ")
        // Doubling quotes keeps the text inside the SQL literal, so it's becomes it''s.
        val searchString = query?.replace("'", "''") // for SQLite

        // Each checked range row adds its column with the chosen method. With the defaults and the
        // query ab, this builds "where eng_word like 'ab%' or jap_word like 'ab%' or eng_sen like
        // 'ab%' or jap_sen like 'ab%'".
        for (i in 20..23) {
            // search range
            if (arrayChecked!![i] != null && arrayChecked!![i]!! == 1) {
                sql += arrayWhere[i - 20]
                // 方法
                if (arrayChecked!![25] != null && arrayChecked!![25]!! == 1) {
                    sql += "='$searchString' "
                } else if (arrayChecked!![26] != null && arrayChecked!![26]!! == 1) {
                    sql += "like '$searchString%' "
                } else if (arrayChecked!![27] != null && arrayChecked!![27]!! == 1) {
                    sql += "like '%$searchString%' "
                }
                sql += "or "
            }
        }
        if (sql.endsWith("or ")) {
            // Removes the trailing " or " (four characters) before collate is appended.
            sql = sql.substring(0, sql.length - 4)
        }
        sql += " collate nocase"

        // Each checked content row i queries the table named by App.getVolProduct(i - 1). It
        // stores i - 1 as the volume field that goStudyActivity reads back.
        for (i in 2..18) {
            if (arrayChecked!![i] != null && arrayChecked!![i]!! == 1) {
                val cursorSQL = "select eng_word, jap_word, no, eng_sen, jap_sen from " + App.getVolProduct(i - 1) +  " $sql"
                val cursor = DBHelper.getInstance(App.instance).db!!.rawQuery(cursorSQL, null)
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop ends at once.
                cursor.moveToFirst()
                while (true) {
                    if (cursor.isAfterLast) {
                        break
                    }
                    val word = cursor.getString(0).replace("<Li>", "").replace("</Li>", "")
                    val mean = cursor.getString(1)
                    val wno = cursor.getString(2)
                    var example = cursor.getString(3)
                    // A null example becomes empty, so the stripping below never sees null.
                    if (example == null) {
                        example = ""
                    }
                    example = example.replace("□ ", "")
                    example = example.replace("【", "").replace("】", "").replace("（", "").replace("）", "")
                    example = example.replace("＜", "")
                    example = example.replace("＞", "")
                    example = example.replace("<b>", "").replace("</b>", "")
                    // This matches the five-field split in goStudyActivity.
                    list.add("$wno|$word|$mean|${i-1}|$example")
                    cursor.moveToNext()
                }
                cursor.close()
            }
        }

        // A new adapter replaces earlier results. Returning false lets SearchView do its default
        // submit handling.
        val adapter2 = MyListAdapter(list, this)
        recyclerview_bookmark.adapter = adapter2
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Searches live once the text reaches three characters.
        if (newText!!.length > 2) {
            onQueryTextSubmit(newText)
        }
        return true
    }


    override fun onDetachedFromWindow() {
        stopAll()
        active = false
        super.onDetachedFromWindow()
    }

    /**
     * Any failure, including a file that has not been saved yet, yields null.
     */
    fun readOldCondition(): ArrayList<Int>? {
        var array: ArrayList<Int>? = null
        try {
            val fis = openFileInput("serach_filter")
            val ois = ObjectInputStream(fis)
            array = ois.readObject() as ArrayList<Int>
            ois.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return array
    }

    /**
     * Overwrites the saved filter with arrayChecked, serialized as an ArrayList.
     */
    fun writeConditions() {
        val fos = openFileOutput("serach_filter", Context.MODE_PRIVATE)
        val oos = ObjectOutputStream(fos)
        oos.writeObject(arrayChecked)
        oos.close()
    }

    fun goLogin() {
        // The positive button opens LoginActivity; cancel only closes the dialog.
        alert ("本コンテンツは有料コンテンツです。ログインしてください。") {
            positiveButton("ログイン画面に移動") { goLoginPage() }
            negativeButton("キャンセル") {  }
        }.show()
    }

    fun goDownload() {
        // A message only, with no buttons.
        alert ("コンテンツがダウンロードされておりません。前のページに戻り、コンテンツをダウンロードしてから改めてご利用ください。") {
        }.show()
    }

    fun goProduct() {
        // The positive button opens BillingActivity; cancel only closes the dialog.
        alert ("本コンテンツは有料コンテンツです。 プランを購入してからご使用ください。") {
            positiveButton("購入画面に移動") {  goProductPage() }
            negativeButton("キャンセル") {  }
        }.show()
    }

    fun goLoginPage() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    fun goProductPage() {
        startActivity(Intent(this, BillingActivity::class.java))
    }
}
