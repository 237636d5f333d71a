/*
 * Runs in the background to build a test's question set from the activity's selections, then
 * reports the result on the UI thread. Selections in groups 1 and 2 become an OR'd WHERE clause on
 * level or week and on part. Groups 3 to 5 set the question count, question type and answer type,
 * and group 0 picks the source: bookmarks, the dont_know list, or a random draw. Each chosen query
 * goes with the clause to activity.makeQuestionData, and the final question count decides between
 * setQuestionInfo and an alert that closes the activity.
 */
package com.britetia.alcword_pass.ui

import android.util.Log
import com.britetia.data.db.DBHelper
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.onComplete
import org.jetbrains.anko.uiThread

class TestQuestionLoader(private val activity: TestActivity) : Function1<AnkoAsyncContext<TestActivity>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<TestActivity>) {
        // The clause stays empty for today's test, so no range condition applies there.
        var where = ""
        activity.strRan = ""
        if (!activity.bToday) {
            var strLevel = "week"
            if (App.isEITANGO) {
                strLevel = "level"
            }
            // A lone selected value above 100 adds no condition; otherwise each index becomes one
            // equality term.
            if (activity.arraySeletedValue[1].size == 1 && (activity.arraySeletedValue[1][0] > 100)) {
                // Not use
            } else if (activity.arraySeletedValue[1].size > 0) {
                for (level in activity.arraySeletedValue[1]) {
                    // Indices are zero-based. With EITANGO and volNo 15, index 0 gives 1 + (15 -
                    // 14) * 3 = 4, so the term is level = '4'.
                    var value = level + 1
                    if (App.isEITANGO) {
                        value += ((App.volNo - 14) * 3)
                    }
                    where += "$strLevel = '$value' or "
                }
            }

            if (activity.arraySeletedValue[2].size == 1 && (activity.arraySeletedValue[2][0] > 100)) {
                // Not use
            } else if (activity.arraySeletedValue[2].size > 0) {
                // i counts rows from zero in rowid order, so selected index n matches the n-th
                // distinct part. A null part needs IS NULL, and quotes are doubled for SQL.
                var i = -1
                val query = "SELECT part FROM ${App.volProduct} group by part order by rowid"
                Log.d("query", query)
                val db = DBHelper.getInstance(App.instance).db
                val cursor = db!!.rawQuery(query, null)
                cursor.moveToFirst()

                while (!cursor.isAfterLast) {
                    i += 1
                    if (activity.arraySeletedValue[2].indexOf(i) > -1) {
                        if (cursor.getString(0) == null) {
                            where += "part is null or "
                        } else {
                            where += "part='${cursor.getString(0).replace("'", "''")}' or "
                        }
                    }
                    cursor.moveToNext()
                }
                cursor.close()
            }

            // Drops the final separator, so "level = '4' or level = '5' or " becomes "level = '4'
            // or level = '5'".
            if (where.isNotEmpty()) {
                where = where.substringBeforeLast(" or ")
            }
        }

        if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
            activity.nTotal = 16
        } else {
            // Today's test uses every stored word; otherwise group 3 index 2 gives (2 + 1) * 10 =
            // 30 questions.
            activity.nTotal = if (activity.bToday) activity.array_contents!!.size else ((activity.arraySeletedValue[3][0] + 1) * 10)
        }
        activity.nQType = activity.arraySeletedValue[4][0] + 1
        // Question types start at 1. A value of 5 or more means random, and then no answer type is
        // read from group 5.
        activity.bQTypeRandom = activity.nQType >= 5
        if (!activity.bQTypeRandom) {
            activity.nAType = activity.arraySeletedValue[5][0] + 1
        }
        activity.arrayQuestions.clear()
        activity.arrayAnswerHint.clear()
        activity.arrayAnswers.clear()
        if (activity.bToday) {
            for (word in activity.array_contents!!) {
                val query = "SELECT no, part, eng_word, jap_word, level FROM ${App.volProduct} where no='${word.no}'"

                activity.makeQuestionData(query, where)

            }
        } else if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
            val query = "SELECT no, part, eng_word, jap_word, level FROM kikutan_basic where rowid>0 and rowid<17"
            activity.makeQuestionData(query, where)
        } else {
            val type = activity.arraySeletedValue[0][0]
            if (type != null && type == 2) {
                val target = App.getBookmarkList(true)
                if (target.isNotEmpty()) {
                    // An empty bookmark list skips the query and leaves zero questions.
                    val query = "SELECT no, part, eng_word, jap_word, level FROM ${App.volProduct} where ($where) and no in $target"
                    activity.makeQuestionData(query, where)
                }
            } else if (type != null && type == 3) {
                // 知らない単語
                var where2 = where.replace("part", "pum")
                // nTotal + 10 ids are drawn. With nTotal 50 the text limit 60 is removed, so every
                // matching id returns. With no range clause, the leftover "() and" is stripped.
                var query = "SELECT id FROM dont_know where ($where2) and vol='${App.volProduct}' order by random() limit ${activity.nTotal + 10}"
                query = query.replace("limit 60", "")
                query = query.replace("() and", "")
                Log.d("query", query)
                val aryDatabase = mutableListOf<String>()
                val db = DBHelper.getInstanceH(App.instance).db
                val cursor = db!!.rawQuery(query, null)
                cursor.moveToFirst()

                while (!cursor.isAfterLast) {
                    aryDatabase.add(cursor.getString(0))
                    cursor.moveToNext()
                }
                cursor.close()
                if (aryDatabase.count() > 0) {
                    // Builds a quoted IN list such as ('a','b') from the non-empty ids, trimming
                    // the last comma before closing.
                    var target = "("
                    aryDatabase.forEach { strID->
                        if (strID.isNotEmpty()) {
                            target += "'${strID.replace("'", "''")}',"
                        }
                    }
                    target = target.substring(0, target.count() - 1)
                    target += ")"
                    query = "SELECT no, part, eng_word, jap_word, level FROM ${App.volProduct} where no in $target"
                    activity.makeQuestionData(query, where)
                }
            } else {
                var query = "SELECT no, part, eng_word, jap_word, level FROM ${App.volProduct} where ($where) order by random() limit ${activity.nTotal + 10}"
                activity.makeQuestionData(query, where)
            }
        }
        // The count is reset to the number of questions actually built, which may differ from the
        // requested number.
        activity.nTotal = activity.arrayQuestions.size
        asyncContext.onComplete {
            // The alert and question setup touch views, so they run on the main thread.
            asyncContext.uiThread {
                var strInfo = ""
                if (activity.nTotal == 0) {
                    // The activity's current dialog is dismissed before the error alert is shown.
                    activity.dialog?.dismiss()

                    // Today's and the free test have no range or count choices.
                    val type = activity.arraySeletedValue[0].getOrNull(0)
                    strInfo = if (type != null && type == 2) {
                        "選択されたカテゴリの単語がお気に入りリストに登録されておりません。\n\nお気に入りに単語を登録するか出題範囲をランダムにしてご利用ください。"
                    } else if (type != null && type == 3) {
                        "選択されたカテゴリの単語が知らない単語リストに登録されておりません。\n\n知らない単語を登録するか出題範囲をランダムにしてご利用ください。"
                    } else {
                        "問題を作ることができませんでした。他の条件でやり直してください。"
                    }
                    val type2 = activity.arraySeletedValue[4].getOrNull(0)
                    // The question content 例文 (group 4, value 3) replaces any message chosen above.
                    if (type2 != null && type2 == 3) { // 例文
                        strInfo = "選択されたカテゴリに例文がありません。\n出題形式を再度選択してください。"
                    }
                    activity.alert(strInfo) {
                        positiveButton("戻る") {
                            // Closing the alert ends the test, since there are no questions to
                            // show.
                            activity.finish()
                        }
                    }.show()
                } else {
                    activity.setQuestionInfo()
                }
            }
        }
    }
}
