/*
 * Reads word rows from the table named by App.volProduct, and sentence rows from power_sentence,
 * out of the shared DBHelper database, turning each row into a Word or Sentence. Each query builds
 * an Anko select, narrows it with filters, grouping, ordering or a limit, then runs it through the
 * parseList extension at the end of the file. That extension executes the query and closes the
 * cursor. The database handle is force-unwrapped, so DBHelper must already hold an open database
 * before any method here is called.
 */
package com.britetia.data.db

import com.britetia.alcword_pass.ui.App
import org.jetbrains.anko.db.select
import java.util.HashMap
import android.os.Build
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SelectQueryBuilder
import org.jetbrains.anko.db.parseList

class WordDB {


    fun readData(): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select(App.volProduct)
                .parseList {
                    // Each row map is copied into a new HashMap, so Word gets its own mutable map
                    // of column name to value.
                    Word(HashMap(it))
                }
    }

    /**
     * Ordering by RANDOM() before the limit gives a fresh random pick on each call; count 10
     * returns at most 10 rows.
     */
    fun readDataForTest(count: Int): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select(App.volProduct)
                .orderBy("RANDOM()")
                .limit(count)
                .parseList {
                    Word(HashMap(it))
                }
    }

    /**
     * Grouping keeps one row per category and level pair, or per title, giving one entry per
     * section ordered by rowid. The TOEIC and default branches run the same query.
     */
    fun readContentsData(): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return if (App.isEITANGO) {
            database!!.select(App.volProduct)
                    .groupBy("category")
                    .groupBy("level")
                    .orderBy("rowid")
                    .parseList {
                        Word(HashMap(it))
                    }
        } else if (App.isTOEIC) {
            // TOEIC
            database!!.select(App.volProduct)
                    .groupBy("title")
                    .orderBy("rowid")
                    .parseList {
                        Word(HashMap(it))
                    }
        } else {
            // 기본
            database!!.select(App.volProduct)
                    .groupBy("title")
                    .orderBy("rowid")
                    .parseList {
                        Word(HashMap(it))
                    }
        }

    }

    /**
     * Returns at most count rows whose rowid is at least the given one; rowid 41 and count 20 give
     * up to 20 rows from rowid 41 on.
     */
    fun readContentsDetailData(count: Int, rowid: Int): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select(App.volProduct)
                .whereSimple("rowid >= ?", rowid.toString())
                .limit(count)
                .parseList {
                    Word(HashMap(it))
                }
    }

    /**
     * In EITANGO mode day is matched against level, and category must match as well. Otherwise
     * only the day column is checked and category is ignored.
     */
    fun readDataForListenAll(day: Int, category: String = ""): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return if (App.isEITANGO) {
            database!!.select(App.volProduct)
                    .whereSimple("level = ? and category = ?", day.toString(), category)
                    .parseList {
                        Word(HashMap(it))
                    }
        } else {
            database!!.select(App.volProduct)
                    .whereSimple("day = ?", day.toString())
                    .parseList {
                        Word(HashMap(it))
                    }
        }
    }

    fun readDataForStudyNotHTML(wno: String, vol: Int): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select(App.volProduct).whereSimple("no = ?", wno)
                .parseList {
                    Word(HashMap(it))
                }
    }

    fun readDataForStudyNotHTML(wno: String): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select(App.volProduct).whereSimple("no = ?", wno)
                .parseList {
                    Word(HashMap(it))
                }
    }

    /**
     * The bookmark list is pasted into the SQL text, so App.getBookmarkList() must return a
     * parenthesised list such as (1,2,3).
     */
    fun readDataForBookmark(): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select(App.volProduct)
                .whereSimple(String.format("no in %s", App.getBookmarkList()))
                .parseList {
                    Word(HashMap(it))
                }
    }

    fun readDataForStudy(wno: String): List<Word> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select(App.volProduct)
                .whereSimple("no = ?", wno)
                .parseList {
                    Word(HashMap(it))
                }
    }

    fun queryDataSentence(sno: String): List<Sentence> {
        val database = DBHelper.getInstance(App.instance).db
        return database!!.select("power_sentence").whereSimple("sno = ?", sno).parseList {
            Sentence(HashMap(it))
        }
    }


}

/**
 * Wraps the lambda in a MapRowParser so each row arrives as a map from column name to value. The
 * cursor is closed whether parsing succeeds or throws. From Jelly Bean on, use closes it. Below
 * that, a finally block closes it and drops any error from close, so a parse failure is not
 * hidden.
 */
fun <T : Any> SelectQueryBuilder.parseList(parser: (Map<String, Any?>) -> T): List<T> {
    val rowParser = object : MapRowParser<T> {
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    }
    val cursor = doExec()
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        cursor.use { cursor.parseList(rowParser) }
    } else {
        try {
            cursor.parseList(rowParser)
        } finally {
            try {
                cursor.close()
            } catch (e: Exception) {
            }
        }
    }
}
