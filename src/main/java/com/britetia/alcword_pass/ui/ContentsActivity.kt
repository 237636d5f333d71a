/*
 * Shows a word list in a RecyclerView in one of three forms: the unit contents list, the words of
 * one unit, or a review list of word ids saved in the dont_know table for the current volume.
 * Intent extras fill nType, bDetail, nCount and nRowid in onCreate, which then picks the adapter.
 * setDetailForContentsType counts a unit's words and either opens a new ContentsActivity with
 * those extras or reloads this one in place. refresh reads the stored 1-based
 * "recently_study_unit" and rebuilds the title and list; onResume and the menu actions call it. In
 * review mode, edit mode collects checked ids in deleteItem, and the delete action removes them
 * from dont_know.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.database.SQLException
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.data.db.Word
import com.britetia.data.db.WordDB
import com.britetia.data.db.parseList
import java.util.HashMap
import com.britetia.util.CONTENTS_TYPE

import org.jetbrains.anko.db.select

class ContentsActivity : AppCompatActivity() {

    /**
     * Compared against CONTENTS_TYPE ordinals to choose the review branch or the contents branch.
     */
    var nType: Int = 0
    /**
     * True when the list holds a unit's words rather than the contents list; onResume and the menu
     * check it.
     */
    var bDetail: Boolean = false
    /**
     * nCount and nRowid hold the unit's word count and its smallest rowid, as read by
     * setDetailForContentsType, and are passed on to the detail adapter and to StudyActivity.
     */
    var nCount: Int = 0
    var nRowid: Int = 0
    var strTitle: String = ""
    /**
     * 0 inflates the mylist menu and 1 inflates mylist2; action_edit and action_edit_finish switch
     * between them.
     */
    var menuNo: Int = 0
    val deleteItem = mutableSetOf<String>() //マイリストからの削除IDリスト

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contents)

        this.nType = intent.getIntExtra("nType", 0)
        this.bDetail = intent.getBooleanExtra("bDetail", false)
        this.nCount = intent.getIntExtra("nCount", 0)
        this.nRowid = intent.getIntExtra("nRowid", 0)
        this.strTitle = intent.getStringExtra("strTitle") ?: ""

        this.findViewById<RecyclerView>(R.id.contentList).
                layoutManager = LinearLayoutManager(this)

        // Review mode gets its own title and bar colour; status bar tinting needs Lollipop or
        // later.
        when(nType){
            CONTENTS_TYPE.STUDY_TYPE_DONT_KNOW.ordinal -> {//わからないアクエ用
                supportActionBar!!.title = "復習"
                supportActionBar!!.subtitle = null
                supportActionBar!!.
                        setBackgroundDrawable(ColorDrawable(Color.rgb(249, 122, 90)))

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = Color.rgb(249, 122, 90)
                }
                setDontKnowContents()
            }
            else -> {
                // A detail list is read from the count and starting rowid in the extras; otherwise
                // the whole contentData list is shown.
                if (this.bDetail){
                    this.findViewById<RecyclerView>(R.id.contentList).adapter =
                            ContentsListDetailAdapter(WordDB().
                                    readContentsDetailData(this.nCount, this.nRowid), this)
                }else{
                    this.findViewById<RecyclerView>(R.id.contentList).adapter =
                            ContentsListAdapter(App.instance.contentData, this)
                }
            }
        }
    }

    // わからないアクエのセットアップ
    fun setDontKnowContents(){
        // Marks the list as detail even when the review list is empty.
        this.bDetail = true
        val stringList = mutableListOf<String>()
        val selectSQL = "SELECT id FROM dont_know where vol='" + App.getVolProduct() + "'"
        // The dont_know ids are read through getInstanceH, while the word rows below come through
        // getInstance.
        val db = DBHelper.getInstanceH(App.instance).db!!
        val cursor = db.rawQuery(selectSQL, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            stringList.add(cursor.getString(0))
            cursor.moveToNext()
        }
        cursor.close()//DB動作終了

        // With no saved ids, shows the message and hides the list; onResume and
        // onCreateOptionsMenu check this visibility to skip refreshing and menus.
        if (stringList.size == 0) {
            val linearLayout = this.findViewById<LinearLayout>(R.id.linearLayout_dont_know_msg)
            linearLayout.visibility = View.VISIBLE

            val recyclerView = this.findViewById<RecyclerView>(R.id.contentList)
            recyclerView.visibility = View.INVISIBLE
        } else {
            // Builds an SQL IN list and drops the trailing comma, so ids a and b give ('a','b').
            var strNo = "("
            for (str in stringList) {
                if (str.isNotEmpty()) {
                    strNo += "'" + str + "',"
                }
            }
            strNo = strNo.substring(0, strNo.length - 1)
            strNo += ")"

            val db = DBHelper.getInstance(App.instance).db!!
            // Selects the rows of the volume table whose no is in the list and wraps each row map
            // in a Word.
            this.findViewById<RecyclerView>(R.id.contentList).adapter =
                    ContentsListDetailAdapter(db.select(App.getVolProduct()).whereSimple("no in " +
                            strNo).parseList { Word(HashMap(it)) }, this)
            this.findViewById<RecyclerView>(R.id.contentList).adapter!!.notifyDataSetChanged()
        }
    }

    // 目次画面から単元のアクション
    fun setDetailForContentsType(day: Int, title: String = "", count: Int = 0,
                                 rowid: Int = 0, newActivity: Boolean = true) {
        // Keep the passed values when the query returns no row.
        var nLocalCount = count
        var nLocalRowid = rowid
        // In the EITANGO case a unit is matched by the category and level of contentData[day];
        // otherwise by the day column, which is 1-based, so day 0 queries day '1'.
        val selectSQL = if (App.isEITANGO) {
            "select count(*), min(rowid) from " + App.getVolProduct() +
                    " where category='" + App.instance.contentData[day].category +
                    "' and level='" + App.instance.contentData[day].level + "'"
        } else {
            //アクエの場合
            "select count(*), min(rowid) from " + App.getVolProduct() +
                    " where day='" + (day + 1) + "'"
        }
        val db = DBHelper.getInstance(App.instance).db!!
        val cursor = db.rawQuery(selectSQL, null)
        if (cursor.moveToFirst()) {
            nLocalCount = cursor.getInt(0)
            nLocalRowid = cursor.getInt(1)
        }
        cursor.close()

        // Stored 1-based; refresh subtracts 1 to index contentData again.
        App.setUserDefaultInt(day + 1, "recently_study_unit")

        // From the contents list a new activity is started with bDetail true; refresh passes
        // newActivity = false to swap the adapter in place.
        if (newActivity){
            val intent = Intent(this, ContentsActivity::class.java)
            intent.putExtra("nType", this.nType)
            intent.putExtra("bDetail", true)
            intent.putExtra("nCount", nLocalCount)
            intent.putExtra("nRowid", nLocalRowid)
            intent.putExtra("strTitle", title)
            startActivity(intent)
        }else{
            this.nCount = nLocalCount
            this.nRowid = nLocalRowid
            this.findViewById<RecyclerView>(R.id.contentList).adapter =
                    ContentsListDetailAdapter(WordDB().
                            readContentsDetailData(this.nCount, this.nRowid), this)
            this.findViewById<RecyclerView>(R.id.contentList).adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * App.current keeps the chosen position; StudyActivity receives the type and the word range.
     */
    fun startStudy(nCurrent: Int){
        App.current = nCurrent
        val intent = Intent(this, StudyActivity::class.java)
        intent.putExtra("type", this.nType)
        intent.putExtra("word_cnt", this.nCount)
        intent.putExtra("start_rowid", this.nRowid)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // && binds tighter than ||, so this refreshes for a unit detail list, or for a review list
        // that is not showing the empty message.
        if (this.bDetail && this.nType == CONTENTS_TYPE.STUDY_TYPE_FROM_CONTENTS.ordinal ||
                nType == CONTENTS_TYPE.STUDY_TYPE_DONT_KNOW.ordinal && findViewById<LinearLayout>
                (R.id.linearLayout_dont_know_msg).visibility != View.VISIBLE) {
            refresh()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (this.bDetail && this.nType == CONTENTS_TYPE.STUDY_TYPE_FROM_CONTENTS.ordinal) {
            menuInflater.inflate(R.menu.study, menu)
            return true
        } else if (this.nType == CONTENTS_TYPE.STUDY_TYPE_DONT_KNOW.ordinal &&
                findViewById<LinearLayout>(R.id.linearLayout_dont_know_msg).
                        visibility != View.VISIBLE) {
            // menuNo selects the normal or the edit menu for the review list.
            if (this.menuNo == 0) {
                menuInflater.inflate(R.menu.mylist, menu)
            } else {
                menuInflater.inflate(R.menu.mylist2, menu)
            }
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            //別Activity
            R.id.action_gohome -> {
                //ホームに戻る
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
            }
            R.id.action_edit -> {
                this.menuNo = 1
                this.invalidateOptionsMenu()
                refresh()
            }
            R.id.action_edit_finish -> {
                //　わからないアクエチェックは解除する
                this.deleteItem.clear()
                this.menuNo = 0
                this.invalidateOptionsMenu()
                refresh()
            }
            R.id.action_edit_delete -> {
                // An empty set returns early, before the SQL list is built.
                if (this.deleteItem.size == 0) return true
                var strNo = "("
                for (str in this.deleteItem) {
                    if (str.isNotEmpty()) {
                        strNo += "'" + str + "',"
                    }
                }
                strNo = strNo.substring(0, strNo.length - 1)
                strNo += ")"

                // Deletes only within the current volume.
                val deleteSQL = "delete from dont_know where id in " + strNo + " and vol='" +
                                App.getVolProduct() + "'"
                try {
                    val db = DBHelper.getInstanceH(App.instance).db!!
                    db.execSQL(deleteSQL)
                } catch (e: SQLException) {
                    // SQL errors are only logged; the list is refreshed anyway.
                    Log.d("sqlite", e.message)
                }
                refresh()
            }
            R.id.action_nextunit -> {
                //次の章へ
                val n1U = App.getUserDefaultInt("recently_study_unit")
                // Wraps around: at the last unit (n1U equals contentData.size) the next unit is 1,
                // so with 10 units, 10 becomes 1.
                if (n1U == App.instance.contentData.size){
                    App.setUserDefaultInt(1, "recently_study_unit")
                } else {
                    App.setUserDefaultInt(n1U + 1, "recently_study_unit")
                }
                // Resets the position that startStudy otherwise sets before the list is rebuilt.
                App.current = -1
                refresh()
            }
            R.id.action_prevunit -> {
                //前の章へ
                val n1U = App.getUserDefaultInt("recently_study_unit")
                // Wraps the other way: unit 1 goes back to the last unit, contentData.size.
                if (n1U == 1){
                    App.setUserDefaultInt(App.instance.contentData.size,
                            "recently_study_unit")
                } else {
                    App.setUserDefaultInt(n1U - 1, "recently_study_unit")
                }
                App.current = -1
                refresh()
            }
        }
        return true
    }

    /**
     * Tracks checked ids for deletion; being a set, repeated adds of the same id keep one entry.
     */
    fun addDeleteItem(data: String, isChecked: Boolean) {
        if (isChecked) {
            this.deleteItem.add(data)
        } else {
            this.deleteItem.remove(data)
        }
    }

    //study～の単元遷移のリフレッシュ
    fun refresh() {
        //単元を設定して再描画
        val n1U = App.getUserDefaultInt("recently_study_unit")
        if (App.isEITANGO) {
            // The title uses the current nCount, which setDetailForContentsType below then
            // replaces for the new unit.
            this.strTitle = App.instance.contentData[n1U - 1].category +
                    "(" + this.nCount + "語)"
        } else {
            this.strTitle = "Day " + n1U.toString() + " " +
                    App.instance.contentData[n1U - 1].title
        }
        // Review mode reloads the dont_know list; other modes reload the stored unit in place,
        // converting it back to a 0-based index.
        if (nType == CONTENTS_TYPE.STUDY_TYPE_DONT_KNOW.ordinal) {
            supportActionBar!!.title = "復習"
            supportActionBar!!.subtitle = null
            setDontKnowContents()
        } else {
            supportActionBar!!.title = "目次"
            supportActionBar!!.subtitle = strTitle
            setDetailForContentsType(n1U - 1, newActivity = false)
        }
    }
}
