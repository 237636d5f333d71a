/*
 * Lets the user set today's study range for the current volume, a starting word number and a word
 * count, then saves both and opens TodayTestActivity. onCreate wires two buttons whose labels hold
 * the chosen values; each opens an Anko dialog with a numeric field, and its OK handler copies the
 * number onto the label only if it passes a check. onStart refills both labels from user defaults
 * each time the screen becomes visible. The OK button then reads the labels, which serve as the
 * screen's only state.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.util.getTodayString
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView

/**
 * 今日の勉強　設定画面
 */
class TodayActivity : AppCompatActivity() {
    var sno = 0
    var eno = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_today)

        supportActionBar!!.setTitle("今日の学習")

        // Called before minWno and maxWno are read below; its return value is not kept.
        DBHelper.getInstance(App.instance)

        // 入力可能な番号の表示
        val view_startno = findViewById(R.id.textView_today_startno) as TextView
        // App.volNo is 1-based, so volume 1 reads index 0; with a minimum of 1 and a maximum of
        // 1000 the notice reads "1~1000まで入力可能です。".
        val minmaxstr = String.format("${DBHelper.minWno[App.volNo-1]}~${DBHelper.maxWno[App.volNo-1]}まで入力可能です。")
        view_startno.text = "⚠️ $minmaxstr"

        // 範囲の始まりの番号ボタン
        val button_wno = findViewById(R.id.button_today_wno) as Button
        button_wno.setOnClickListener {
            alert {
                customView {
                    linearLayout {
                        orientation = LinearLayout.VERTICAL
                        textView("番号を入力してください。") {
                            textSize = 14.0f
                        }
                        // Read before the field is built so that the dialog opens showing the
                        // current label.
                        val nowText = button_wno.text
                        val edit = editText() {
                            inputType = InputType.TYPE_CLASS_NUMBER
                            requestFocus()
                            selectAll()
                            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                            setText(nowText)
                        }
                        padding = dip(16)
                        positiveButton(android.R.string.yes) {
                            try {
                                // Empty or non-numeric input throws NumberFormatException, which
                                // is caught and ignored, so the dialog closes and the label stays
                                // unchanged.
                                val no = Integer.parseInt(edit.text.toString())
                                // Both bounds are inclusive: with a range of 1 to 1000, the values
                                // 1 and 1000 are accepted, while 0 and 1001 are silently dropped.
                                if (no >= DBHelper.minWno[App.volNo - 1] &&
                                    no <= DBHelper.maxWno[App.volNo - 1]) {
                                    val but = findViewById(R.id.button_today_wno) as Button
                                    but.text = edit.text
                                }
                            } catch (e: NumberFormatException) {
                            }
                        }
                        negativeButton(android.R.string.no) {
                        }
                    }
                }
            }.show()
        }

        // 範囲の単語数ボタン
        val button_wtotal = findViewById(R.id.button_today_wtotal) as Button
        button_wtotal.setOnClickListener {
            alert {
                customView {
                    linearLayout {
                        orientation = LinearLayout.VERTICAL
                        textView("学習する単語数を入力してください。") {
                            textSize = 14.0f
                        }
                        val nowText = button_wtotal.text
                        val edit = editText() {
                            inputType = InputType.TYPE_CLASS_NUMBER
                            requestFocus()
                            setText(nowText)
                        }
                        padding = dip(16)
                        positiveButton(android.R.string.yes) {
                            try {
                                val no = Integer.parseInt(edit.text.toString())
                                // The word count only has to be positive; no upper bound is
                                // checked here.
                                if (no > 0) {
                                    val but = findViewById(R.id.button_today_wtotal) as Button
                                    but.text = edit.text
                                }
                            } catch (e: NumberFormatException) {

                            }
                        }
                        negativeButton(android.R.string.no) {
                        }
                    }
                }
            }.show()
        }

        // OKボタン
        val button_ok = findViewById(R.id.imageButton_today_start) as Button
        button_ok.setOnClickListener {
            // The count is saved as the label's raw string, while the start number is parsed to an
            // int. The label holds only digits, because onStart writes an int and the dialog
            // writes only text that parseInt accepted.
            val wtotal = button_wtotal.text.toString()
            App.setUserDefaultString(wtotal, "today_study_total_word")
            val wno = Integer.parseInt(button_wno.text.toString())
            // The key includes the volume number, so each volume keeps its own start number, while
            // the word count key is shared across volumes.
            App.setUserDefaultInt(wno, "recently_today_study_startno_${App.volNo}")

            val it = Intent(this@TodayActivity, TodayTestActivity::class.java)
            startActivity(it)
        }

    }

    // 表示
    override fun onStart() {
        // 単語数
        var button_wtotal = findViewById(R.id.button_today_wtotal) as Button
        // Runs on every return to this screen, so any value typed but not confirmed with OK is
        // replaced by the saved one.
        button_wtotal.text = App.getUserDefaultString("today_study_total_word")
        // 範囲の始まりの番号
        var wno = App.getUserDefaultInt("recently_today_study_startno_${App.volNo}")
        // A saved start outside the volume's range falls back to the minimum; for example, 1500
        // with a maximum of 1000 becomes the minimum.
        if (wno < DBHelper.minWno[App.volNo-1] || wno > DBHelper.maxWno[App.volNo-1]) {
            wno = DBHelper.minWno[App.volNo-1]
        }
        val button_wno = findViewById(R.id.button_today_wno) as Button
        button_wno.text = wno.toString()
        // 日付
        val tv_date = findViewById(R.id.textView_today_date) as TextView
        tv_date.text = getTodayString()

        // super.onStart runs only after both labels and the date are filled.
        super.onStart()
    }
}
