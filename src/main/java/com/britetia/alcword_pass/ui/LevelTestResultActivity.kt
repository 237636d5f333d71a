/*
 * Renders level-test answers as an HTML table in a transparent WebView. Each entry of the
 * serialized "arrayAnswers" extra becomes one row, numbered from 1, holding its first four strings
 * as word (level), correct answer, given answer and score.
 */
package com.britetia.alcword_pass.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

import com.britetia.alcword_pass.R

class LevelTestResultActivity : AppCompatActivity() {

    lateinit var arrayAnswers:  ArrayList<ArrayList<String>>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_test_result)

        // A missing extra fails the non-null cast, and element types are only checked when read
        // below.
        arrayAnswers = getIntent().getSerializableExtra("arrayAnswers") as ArrayList<ArrayList<String>>
        val len:Int = arrayAnswers.size
        var html:String = "<html><head><style> body {font-family:Thonburi; font-size:14; margin:16px 16px 16px 16px;} th, td {font-family:Thonburi; font-size:14; text-align:center;}</style></head><body><table width=100% cellspacing=0 cellpadding=0><tr style=\"background-color:rgb(204, 204,204);\"><td>No</td><td>出題単語(レベル)</td><td>正解</td><td>回答</td><td>採点</td></tr>"

        // An empty list gives 0..-1, so only the header shows; each inner list needs four items,
        // e.g. two answers yield rows 1 and 2.
        for (i in 0..len-1) {
            html += "<tr><td>"+(i+1)+"</td><td>" +arrayAnswers[i][0]+"</td><td>"+arrayAnswers[i][1]+"</td><td>"+arrayAnswers[i][2]+"</td><td>"+arrayAnswers[i][3]+"</td></tr>"
        }
        html += "</table></body></html>"
        (findViewById(R.id.webview_result_leveltest) as WebView).setBackgroundColor(0)
        (findViewById(R.id.webview_result_leveltest) as WebView).loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "UTF-8", null)
    }
}
