/*
 * Runs a quiz over today's block of words. onCreate loads countWord rows from the volume's table,
 * starting at startNo, and turns each row into a list holding its audio path and a distractor
 * meaning. Then showQuestion and checkAnswer take turns, sharing the index current into contents
 * and mp3s; the next buttons advance it. A wrong answer replaces the word's dont_know row, tagged
 * with this_time. On the last question a panel opens StudyActivity for the wrong words or all
 * words, passing total and startNo.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.database.SQLException
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.util.CONTENTS_TYPE
import com.britetia.util.StudyPlayer
import com.britetia.util.getTodayStringOnlyNumber

class TodayTestActivity : AppCompatActivity() {

    /**
     * A 1-based position stored per volume; for EITANGO onCreate turns it into a position within
     * the volume table before the query and before any button can pass it on.
     */
    var startNo: Int = App.getUserDefaultInt("recently_today_study_startno_${App.volNo}")

    /**
     * Kept as a String because it is pasted straight into the SQL LIMIT clause as the row count.
     */
    val countWord: String = App.getUserDefaultString("today_study_total_word")
    var answer: Int = 0
    var cnt_wrong: Int = 0
    /**
     * Set in onCreate to one above the largest times already in dont_know, so every miss in this
     * session shares one new number.
     */
    var this_time: Int = 1
    var total: Int = 0
    var current: Int = 0

    val mp3s = arrayListOf<String>()
    val contents = arrayListOf<ArrayList<String>>()  //( 0:rowid. 1:no. 2:eng. 3:jap. 4:level. 5:sno. 6:part. 7~:candidates )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_today_test)


        // max() is an aggregate, so the query returns one row even when dont_know is empty.
        var c = DBHelper.getInstanceH(this).db!!.rawQuery("SELECT max(times) from dont_know", null)
        c!!.moveToFirst()
        // The break makes this loop run at most once; it acts as an "if a row exists" check.
        while (!c.isAfterLast) {
            this_time = c.getInt(0) + 1
            break
        }
        c.close()

        findViewById<Button>(R.id.button_today_candidate1).setOnClickListener { checkAnswer(1) }
        findViewById<Button>(R.id.button_today_candidate2).setOnClickListener { checkAnswer(2) }
        findViewById<Button>(R.id.button_today_candidate3).setOnClickListener { checkAnswer(3) }
        // This button serves as a second next button: on the last question it shows the second
        // go-study panel instead of moving past the end.
        findViewById<Button>(R.id.button_today_candidate4).setOnClickListener {
            if( current == total - 1 ) {
                if(cnt_wrong == 0) {
                    // With no wrong answers there is nothing to restudy, so only the all-words
                    // choice is offered.
                    findViewById<Button>(R.id.button_today_gostudy_dontknow2).visibility = View.GONE
                }
                findViewById<LinearLayout>(R.id.linearLayout_today_gostudy2).visibility = View.VISIBLE
                findViewById<Button>(R.id.button_today_candidate4).visibility = View.GONE
            } else {
                current ++
                showQuestion()
            }
        }
        // checkAnswer shows this button only when the question is not the last, so current stays
        // below total.
        findViewById<Button>(R.id.button_today_next).setOnClickListener {
            current ++
            showQuestion()
        }

        // The hint reveals the English word and swaps the large play button for the small one.
        findViewById<ImageButton>(R.id.imageButton_today_hint).setOnClickListener {
            findViewById<ImageButton>(R.id.imageButton_today_hint).visibility = View.GONE
            findViewById<TextView>(R.id.text_today_question).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.imageButton_today_play_large).visibility = View.GONE
            findViewById<ImageButton>(R.id.imageButton_today_play).visibility = View.VISIBLE
        }


        findViewById<Button>(R.id.button_today_gostudy_dontknow2).setOnClickListener {
            // By the time a click can happen, onCreate has finished, so startNo already carries
            // the EITANGO shift.
            var intent= Intent(this, StudyActivity::class.java)
            intent.putExtra("type" , CONTENTS_TYPE.STUDY_TYPE_TODAY_WRONG.ordinal)
            intent.putExtra("word_cnt" , total)
            intent.putExtra("start_rowid" , startNo)
            startActivity(intent)
            finish()
        }

        findViewById<Button>(R.id.button_today_gostudy_dontknow).setOnClickListener {
            // Delegates through callOnClick so both panels share one launch path.
            findViewById<Button>(R.id.button_today_gostudy_dontknow2).callOnClick()
        }

        findViewById<Button>(R.id.button_today_gostudy_allword2).setOnClickListener {
            var intent= Intent(this, StudyActivity::class.java)
            intent.putExtra("type" , CONTENTS_TYPE.STUDY_TYPE_TODAY_ALL.ordinal)
            intent.putExtra("word_cnt" , total)
            intent.putExtra("start_rowid" , startNo)
            startActivity(intent)
            finish()
        }

        findViewById<Button>(R.id.button_today_gostudy_allword).setOnClickListener {
            findViewById<Button>(R.id.button_today_gostudy_allword2).callOnClick()
        }


        findViewById<ImageButton>(R.id.imageButton_today_play_large).setOnClickListener {
            // mp3s was filled in the same loop as contents, so index current gives this word's
            // audio.
            StudyPlayer.sharedAudioPlayer().play(mp3s[current], null)
        }
        findViewById<ImageButton>(R.id.imageButton_today_play).setOnClickListener {
            StudyPlayer.sharedAudioPlayer().play(mp3s[current], null)
        }


        if(App.isEITANGO) {
            // Example: a volume whose minNo is 1001 and a stored startNo of 1001 gives 1001 - 1000
            // = 1, which is the first row of the volume table.
            startNo -= App.minNo[App.volNo - 1] - 1
        }
        // LIMIT offset, count: startNo 21 with countWord "20" skips 20 rows and returns rows 21 to
        // 40.
        val sql = "SELECT rowid, no, eng_word, jap_word, level, sno, part FROM ${App.getVolProduct()} limit ${startNo - 1}, $countWord"

        var c0 = DBHelper.getInstance(this).db!!.rawQuery(sql, null)
        c0!!.moveToFirst()
        while (!c0.isAfterLast) {

            val arr = arrayListOf<String>()
            for (i in 0..6) {
                // A null column becomes an empty string so that every list keeps the same index
                // layout.
                val tmp = c0.getString(i) ?: ""
                when(i) {

                    2 -> arr.add(tmp)    //eng
                    1 -> {
                        // EITANGO pads the number to five digits, so 42 gives _W00042.mp3;
                        // otherwise the name is _E-W-42.mp3. toInt throws if no is not numeric.
                        val mp3 = if(App.isEITANGO) {
                            "${this.filesDir.path}/${App.getVolProduct()}/${App.getVolProduct()}_W${String.format("%05d", tmp.toInt())}.mp3"
                        } else {
                            "${this.filesDir.path}/${App.getVolProduct()}/${App.getVolProduct()}_E-W-$tmp.mp3"
                        }

                        mp3s.add(mp3)
                        arr.add(tmp)    //no
                    }
                    6 -> {
                        arr.add(tmp)    //part
                        // At this point arr[2] and arr[3] already hold this word's English and
                        // Japanese, so the query picks at most one random meaning from the same
                        // part (or from part-less words), excluding the word itself.
                        val partWhere = if( !tmp.isNullOrEmpty() ) " and part = ?" else " and part is null"
                        val args4cand = if( !tmp.isNullOrEmpty() ) arrayOf(arr[2], arr[3], tmp) else arrayOf(arr[2], arr[3])
                        val sql4cand = "SELECT eng_word, jap_word FROM ${App.getVolProduct()} " +
                                "where eng_word!=? and jap_word!=? $partWhere order by random() limit 1"
                        var c3 = DBHelper.getInstance(this).db!!.rawQuery(sql4cand, args4cand)
                        c3!!.moveToFirst()
                        while (!c3.isAfterLast) {
                            arr.add(c3.getString(1))    // jap
                            c3.moveToNext()
                        }
                        c3.close()

                        // 候補が足りない場合は重複しないものを補充
                        if(arr.size < 4 + 4) {
                            // Reached only when no same-part distractor was found (7 entries). It
                            // draws up to 5 random rows from the whole table and adds the first
                            // meaning that does not match any entry from index 5 onward.
                            val sql4cand2 = "SELECT eng_word, jap_word FROM ${App.getVolProduct()} " +
                                    "where eng_word!=? and jap_word!=? order by random() limit 5"
                            var c4 = DBHelper.getInstance(this).db!!.rawQuery(sql4cand2, arrayOf(arr[2], arr[3]))
                            c4!!.moveToFirst()
                            while (!c4.isAfterLast) {
                                val de = c4.getString(1)
                                var ck = false
                                for(str in 5..(arr.size - 1)) {
                                    if(de == arr[str] ) {
                                        ck = true
                                        break
                                    }
                                }
                                if(!ck) {
                                    arr.add(de)
                                }
                                // Stopping at 8 entries leaves exactly one distractor at index 7,
                                // which showQuestion reads.
                                if(arr.size == 4 + 4) {
                                    break
                                }
                                c4.moveToNext()
                            }
                            c4.close()
                        }
                    }

                    else -> arr.add(tmp)    //その他 そのまま
                }
            }
            // This marker goes after the candidates, so its index depends on how many distractors
            // were added.
            arr.add("2")
            contents.add(arr)
            c0.moveToNext()
        }
        c0.close()

        // total fixes the question count that the next buttons and the last-question checks
        // compare against.
        total = contents.size

        showQuestion()
    }


    /**
     * Resets every panel to the unanswered state, then fills in the text for contents[current] and
     * plays its audio.
     */
    fun showQuestion() {
        findViewById<ImageButton>(R.id.imageButton_today_play_large).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.imageButton_today_play).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.imageButton_today_hint).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.linearLayout_today_answer).visibility = LinearLayout.GONE
        findViewById<LinearLayout>(R.id.linearLayout_today_candidates).visibility = LinearLayout.VISIBLE
        findViewById<LinearLayout>(R.id.linearLayout_today_gostudy).visibility = LinearLayout.GONE
        findViewById<LinearLayout>(R.id.linearLayout_today_next).visibility = LinearLayout.GONE
        findViewById<TextView>(R.id.text_today_question).visibility = View.GONE

        // 問題表示
        findViewById<TextView>(R.id.text_today_num).text= "${(current + 1)}/$total"
        findViewById<TextView>(R.id.text_today_question).text= contents[current][2]
        findViewById<TextView>(R.id.text_today_answer).text= contents[current][3]


        // 正解選択肢の設定
        answer = (1..2).shuffled().first()
        // answer is only ever 1 or 2, so button 3 never matches it. App.getId looks up the button
        // by name, and the other of the pair gets the distractor.
        var butCorrect = findViewById<Button>(App.getId("button_today_candidate$answer", R.id::class.java))
        var butUncorrect = findViewById<Button>(App.getId("button_today_candidate" + (if(answer == 1) 2 else 1), R.id::class.java))
        butCorrect.text = contents[current][3]
        butUncorrect.text = contents[current][7]

        // Voice stream
        StudyPlayer.sharedAudioPlayer().play(mp3s[current], null)
    }


    /**
     * tag is the number of the pressed candidate button, compared with the slot that showQuestion
     * chose.
     */
    fun checkAnswer(tag:Int) {
        findViewById<LinearLayout>(R.id.linearLayout_today_answer).visibility = LinearLayout.VISIBLE
        findViewById<LinearLayout>(R.id.linearLayout_today_candidates).visibility = LinearLayout.GONE
        // On the last question the go-study panel replaces the next button. The wrong-word button
        // is hidden when no answer, this one included, was wrong.
        if( current == total - 1 ) {
            findViewById<LinearLayout>(R.id.linearLayout_today_gostudy).visibility = LinearLayout.VISIBLE
            if(cnt_wrong == 0 && tag == answer) {
                findViewById<Button>(R.id.button_today_gostudy_dontknow).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.linearLayout_today_next).visibility = LinearLayout.VISIBLE
        }

        if( tag == answer ) {
            StudyPlayer.sharedAudioPlayer().playAnswer()
        } else {
            cnt_wrong ++;
            StudyPlayer.sharedAudioPlayer().playWrong()
            // Deleting by id and vol first keeps at most one row per word and volume, carrying the
            // latest times. A failure is only logged, and the insert is still attempted.
            val sql2 =  "delete from dont_know where id=? and vol=?"
            try {
                DBHelper.getInstanceH(App.instance).db!!.let{
                    it.execSQL(sql2, arrayOf(contents[current][1], App.getVolProduct()))
                }
            } catch (e: Throwable) {
                Log.d("sqlite", e.message)
            }

            // this_time is an Int written into the SQL text; the other values are bound. A word
            // without a part keeps pum null, as the don't-know test filters it.
            val sql =  "insert into dont_know (id, eng, vol, times, date, pum) " +
                    "values (?, ?, ?, " +
                    "$this_time, ?, ?)"
            // Only SQLException is caught here, whereas the delete above catches any Throwable.
            try {
                DBHelper.getInstanceH(App.instance).db!!.let{
                    it.execSQL(sql, arrayOf(contents[current][1], contents[current][2], App.getVolProduct(),
                            getTodayStringOnlyNumber(), contents[current][6].ifEmpty { null }))
                }
            } catch (e: SQLException) {
                Log.d("sqlite", e.message)
            }
        }

    }



}
