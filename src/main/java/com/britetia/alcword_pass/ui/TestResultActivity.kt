/*
 * Shows the result of a test run from counts passed in the launching intent, with the answer rate
 * and today's date. When a word list is also passed, it lists those words, relabels the retry
 * button and moves the volume's stored study start number forward by today's word total. The
 * finish button returns to MainActivity and the retry button closes this screen.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.data.db.Word
import java.text.SimpleDateFormat
import java.util.Calendar

class TestResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_result)
        title = "テスト結果"

        // A copy of the launching intent; it is only read.
        val intent = Intent(getIntent())
        //答えた数
        val countAnswer = intent.getIntExtra("count_answer", 0)
        //間違えた数
        val countWrong = intent.getIntExtra("count_wrong", 0)
        //合計
        val countTotal = intent.getIntExtra("count_total", 0)
        //学習内容
        @Suppress("UNCHECKED_CAST")
        val arrayContents = (intent.getSerializableExtra("array_contents") as? ArrayList<Word>)
        // The word list is present only when this screen follows a study session, so the list, the
        // relabel and the start-number update all depend on it.
        if(arrayContents != null) {
            for(word in arrayContents) {
                val textView = TextView(this)
                textView.text = "${word.no} ${word.eng_word}"
                textView.textSize = 16f
                findViewById<LinearLayout>(R.id.linearLayout_test_range).addView(textView)
            }
            //ボタンのタイトルを変える
            val button = findViewById<Button>(R.id.button_result_retry)
            button.text = "次の学習へ"

            //最近学習した範囲のデータを更新
            val today_study_total_word = App.getUserDefaultString("today_study_total_word").toInt()

            // The next start is the last start plus today's total: a stored 101 with 20 words
            // gives 121.
            var start_study_word = App.getUserDefaultInt("recently_today_study_startno_${App.volNo}") + today_study_total_word
            // The minWno and maxWno arrays are indexed by volNo - 1. A start outside that volume's
            // range wraps to its first number: with a maximum of 200, 181 + 20 = 201 falls back to
            // the minimum.
            if((start_study_word < DBHelper.minWno[App.volNo-1]) || start_study_word > DBHelper.maxWno[App.volNo-1]) {
                start_study_word = DBHelper.minWno[App.volNo-1]
            }
            // Once only: a recreated screen (savedInstanceState set) has stored it already.
            if (savedInstanceState == null) App.setUserDefaultInt(start_study_word, "recently_today_study_startno_${App.volNo}")
        }

        //答えた数
        val textView_answer = findViewById<TextView>(R.id.text_result_answer)
        textView_answer.text = countAnswer.toString()
        //間違えた数
        val textView_wrong = findViewById<TextView>(R.id.text_result_wrong)
        textView_wrong.text = countWrong.toString()
        //合計
        val textView_total = findViewById<TextView>(R.id.text_result_total)
        textView_total.text = countTotal.toString() + "単語学習"
        //正答率
        val textView_rate = findViewById<TextView>(R.id.text_result_rate)
        // This is answered divided by total times 100, so 18 of 20 gives "90.0". With a total of 0
        // the float division formats as "NaN" or "Infinity".
        val rateValue = String.format("%.1f", (countAnswer.toFloat() / countTotal * 100f)) //小数点第一位まで
        textView_rate.text = rateValue + "%"
        //日付
        val calendar = Calendar.getInstance()
        val format = SimpleDateFormat("yyyy年 MM月 dd日")
        val date = format.format(calendar.time)
        //日付
        val textView_date = findViewById<TextView>(R.id.text_result_date)
        textView_date.text = date

        //おわる
        findViewById<Button>(R.id.button_result_finish).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@TestResultActivity, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP finishes the screens above an existing MainActivity
                // and reuses it rather than creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
            }
        })
        //もうからテスト
        findViewById<Button>(R.id.button_result_retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // After a study session the study screen is closed too, so both screens leave
                // together.
                if(arrayContents != null) {
                    (StudyActivity.thisContext as StudyActivity).finish()
                }
                finish()
            }
        })
    }
}
