/*
 * Shows the combined result of a vocabulary level test. Per-level correct-answer counts from the
 * intent are drawn as a horizontal bar chart, and each count is turned into points through a
 * lookup table and summed. The sum is mapped to a judged level and comment, and that level picks
 * the study-guide rows shown in an HTML page inside a WebView. Links in that page reopen
 * MainActivity. A run without a "date" extra is treated as new and saved to the history database,
 * while a run with a date replays a stored result and writes nothing.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.ViewPortHandler
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper

import org.jetbrains.anko.alert

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Registers as the chart's selection listener, but both callbacks are empty, so chart selection
 * has no effect.
 */
class LevelTest4Activity : AppCompatActivity(), OnChartValueSelectedListener {

    /**
     * Set in onCreate when the intent carries "date"; it decides whether today's date is formatted
     * and whether the history row is inserted.
     */
    var isHistory = false
    /**
     * Passed on unchanged to LevelTestResultActivity; when it is null, the show-result layout
     * stays hidden.
     */
    var arrayAnswers:ArrayList<ArrayList<String>>? = null

    /**
     * Row testLevel-1 gives the six levels tested in that category, one per bar. For example,
     * category 2 with a bar at x=40 gives index 2, which is labelled "Lv.6".
     */
    var category_level:List<List<Int>> = listOf(listOf(1, 2, 3, 4, 5, 6), listOf(4, 5, 6, 7, 8, 9), listOf(5, 6, 8, 9, 11, 12))
    /**
     * Read when the activity is built; it must be 1 to 3 because it indexes category_level, and
     * toInt throws if the stored text is not a number.
     */
    var testLevel:Int = App.getUserDefaultString("leveltest_category").toInt()
    /**
     * Any stored course other than "simple" is treated as the full test.
     */
    var testSimple: Boolean = App.getUserDefaultString("leveltest_course").equals("simple")
    /**
     * Each row holds the guide query's columns in order: type, guide, app, app_id, apple_id,
     * toeic.
     */
    val listGuide = mutableListOf<List<String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_test4)

        // Hidden first so that the result button appears only when answers were passed in.
        findViewById<ConstraintLayout>(R.id.linearLayout_leveltest_showResult).visibility = View.GONE
        arrayAnswers = intent.getSerializableExtra("arrayAnswers") as? ArrayList<ArrayList<String>>
        if (arrayAnswers != null) {
            findViewById<ConstraintLayout>(R.id.linearLayout_leveltest_showResult).visibility = View.VISIBLE
        }

        title = "単語レベル診断(総合判定)"

        var course = "(Lv.1~Lv.6)"
        // Category 1 or any other value keeps the default range text.
        when (testLevel) {
            2 -> course = "(Lv.4~Lv.9)"
            3 -> course = "(Lv.5~6,Lv.8~9,Lv.11~12)"
        }

        // Questions per level: 5 for the simple course, 15 for the full one; every percentage
        // below divides by it.
        var testLength = 0
        var testName = "精密診断"
        if (testSimple) {
            testLength = 5
            testName = "簡単診断"
        } else {
            testLength = 15
        }

        val intent = intent
        val part = intent.getStringExtra("part")
        val score = intent.getIntArrayExtra("score")
        var date = intent.getStringExtra("date")
        // A passed-in date marks this as a replay from history.
        if (date != null) {
            isHistory = true
        }

        if (!isHistory) {
            // New runs use today's date in this pattern, and the same string is stored as
            // diag_ymd.
            val sdf = SimpleDateFormat("yyyy年 MM月 dd日")
            val cal = Calendar.getInstance()
            date = sdf.format(cal.time)
        }

        findViewById<TextView>(R.id.textView_leveltest_result_date).setText(date)
        findViewById<TextView>(R.id.textView_leveltest_result_title).setText("カテゴリ" + testLevel + " " + course + " 「" + testName + "」の結果")


        // chart
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setOnChartValueSelectedListener(this@LevelTest4Activity)

        // Dragging, scaling and touch are all off, so the chart can only be viewed.
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setTouchEnabled(false)

        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setDragEnabled(false)
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setScaleEnabled(false)

        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setDrawBarShadow(false)
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setDrawValueAboveBar(true)
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).getDescription().setEnabled(false)

        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setDrawGridBackground(false)

        var xl: XAxis = findViewById<HorizontalBarChart>(R.id.chart_leveltest).getXAxis()
        xl.setPosition(XAxis.XAxisPosition.BOTTOM)
        xl.setDrawAxisLine(false)
        xl.setDrawGridLines(false)
        xl.setValueFormatter(object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // Level bars sit at x=0,20,…,100 and the overall bar at 120, so value/20 gives 0–5
                // for a level label and 6 for the overall label.
                if(value/20.0F == 6.0F){
                    return "正解率(全体)"
                }else {
                    return "Lv."+category_level[testLevel - 1][(value / 20.0F).toInt()]
                }
            }
        })

        var yl: YAxis = findViewById<HorizontalBarChart>(R.id.chart_leveltest).getAxisLeft()
        yl.setDrawAxisLine(false)
        yl.setDrawGridLines(false)
        yl.setDrawLabels(false)
        // A maximum of 110 leaves room above a 100% bar for its value label.
        yl.setAxisMinimum(0f)
        yl.setAxisMaximum(110f)


        var yr: YAxis = findViewById<HorizontalBarChart>(R.id.chart_leveltest).getAxisRight()
        yr.setDrawAxisLine(false)
        yr.setDrawGridLines(false)
        yr.setDrawLabels(false)
        yr.setAxisMinimum(0f)

        // setting data
        var yVals1 = ArrayList<BarEntry>()

        // The suffix makes the lookup read the score_simple table instead of score.
        var test_simple_tag = ""
        if (testSimple) {
            test_simple_tag = "_simple"
        }

        var totalCorrect = 0
        // For each level i, the bar is correct*100/testLength (3 of 5 gives 60%). The query then
        // fetches the points for that answer count at level i+1, and a missing row adds nothing.
        // The insert below reads score[0..5], so six entries are expected.
        for (i in 0 until score.size) {
            yVals1.add(BarEntry((i * 20).toFloat(), score[i]*100.0f / testLength))

            // look up the score for this level's number of correct answers
            var query:String = "select score from score"+test_simple_tag+" where level="+( + (i+1))+" and answer="+score[i]
            var db2 = DBHelper.getInstanceLV(applicationContext).db!!
            var cur = db2.rawQuery(query,null)
            cur.moveToFirst()
            if(!cur.isAfterLast) { // データがある場合
                totalCorrect += cur.getInt(0)
            }
            cur.close()
        }
        // Overall rate over all six levels. For example, in the simple course 18 correct answers
        // give 18*100/30 = 60%.
        yVals1.add(BarEntry(120f, score.sum().toFloat() * 100.0f / (testLength*6)))

        var set1 = BarDataSet(yVals1, null)
        set1.setDrawIcons(false)
        // Seven colours, matched in order to the six level bars and then the overall bar.
        val colors = listOf<Int>(
            0xFFF27171.toInt(), 0xFFF27171.toInt(),
            0xFFF99290.toInt(), 0xFFF99290.toInt(),
            0xFFFFC6C4.toInt(), 0xFFFFC6C4.toInt(),
            0xFFADD381.toInt()
        )

        set1.setColors(colors)
        set1.setValueFormatter(object:IValueFormatter{
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                // Shows each value rounded to a whole percent.
                return DecimalFormat("###,###,##0").format(value) + "%"
            }
        })

        val dataSets = arrayListOf<IBarDataSet>(set1)

        val data = BarData(dataSets)
        data.setValueTextSize(10f)
        // With bars 20 units apart, a width of 13 leaves a gap between them.
        data.setBarWidth(13f)

        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setData(data)
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).extraBottomOffset = 0f
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).setFitBars(true)

        // setting animation
        findViewById<HorizontalBarChart>(R.id.chart_leveltest).animateY(1000)

        var l: Legend = findViewById<HorizontalBarChart>(R.id.chart_leveltest).getLegend()
        l.isEnabled = false

        // Finds the band with start < total ≤ end for this category; if no band matches, the level
        // stays 0 and the comment stays empty.
        val query = "select level, comment from judge where start<"+totalCorrect+" and end>="+totalCorrect+" and category="+testLevel
        val db = DBHelper.getInstanceLV(getApplicationContext()).db!!
        var cur = db.rawQuery(query,null)
        var myLevel = 0
        var comment = ""
        cur.moveToFirst()
        if(!cur.isAfterLast) {
            myLevel +=cur.getInt(0)
            comment = cur.getString(1)
        }
        cur.close()

        // 学習ガイド
        val query1 = "select type, guide, app, app_id, apple_id, toeic from guide where level=\""+myLevel+"\" and category=\""+testLevel+"\" and type like '単語%'"
        val db1 = DBHelper.getInstanceLV(getApplicationContext()).db!!
        var cur1 = db1.rawQuery(query1,null)
        cur1.moveToFirst()
        while(!cur1.isAfterLast) {
            val list = mutableListOf<String>()

            (0..(cur1.getColumnCount()-1)).map{list.add(cur1.getString(it).orEmpty())}

            listGuide.add(list)

            cur1.moveToNext()
        }
        cur1.close()

        // Only new runs are saved. diag_lv is "1" for the simple course and "2" for the full one,
        // while date and part are bound as parameters; a null part is stored as the text "null".
        if(!isHistory) {
            var query_str =
                "insert into history_diag (diag_ymd, diag_lv, category, judge_lv, judge_score, pum, answer1, answer2, answer3, answer4, answer5, answer6, reg_date) values (?, \"" + if (testSimple) {
                    "1"
                } else {
                    "2"
                } + "\", \"" + testLevel + "\", \"" + myLevel + "\", \"" + score.sum() + "\", ?, \"" + score[0] + "\", \"" + score[1]+ "\", \"" + score[2]+ "\", \"" + score[3]+ "\", \"" + score[4]+ "\", \"" + score[5]+ "\", datetime('now','localtime'))"
            var db2_1 = DBHelper.getInstanceH(getApplicationContext()).db!!
            db2_1.execSQL(query_str, arrayOf<Any?>(date, part.toString()))
        }

        var htmlStr = ""

        val table = listOf(
            "<tr><td></td><td></td><td></td><td>超上級</td><td>Lv.12</td></tr>",
            "<tr><td></td><td></td><td></td><td>(12000語)</td><td>Lv.11</td></tr>",
            "<tr><td>1級</td><td>860点</td><td>100点</td><td></td><td>Lv.10</td></tr>",
            "<tr><td>準1級</td><td>730点</td><td>80点</td><td>上級</td><td>Lv.9</td></tr>",
            "<tr><td></td><td></td><td></td><td>(9000語)</td><td>Lv.8</td></tr>",
            "<tr><td></td><td></td><td></td><td></td><td>Lv.7</td></tr>",
            "<tr><td>2級</td><td>600点</td><td>61点</td><td>中級</td><td>Lv.6</td></tr>",
            "<tr><td>準2級</td><td>470点</td><td>46点</td><td>(6000語)</td><td>Lv.5</td></tr>",
            "<tr><td></td><td></td><td></td><td></td><td>Lv.4</td></tr>",
            "<tr><td>3級</td><td>350点</td><td>32点</td><td>初級</td><td>Lv.3</td></tr>",
            "<tr><td>4級</td><td>-</td><td>-</td><td>(3000語)</td><td>Lv.2</td></tr>",
            "<tr><td>5級</td><td>-</td><td>-</td><td></td><td>Lv.1</td></tr>"
        )

        htmlStr = "<html><head><style> body {font-family:Thonburi; font-size:14; margin:16px 16px 16px 16px;} th, td {font-family:Thonburi; font-size:14; text-align:center;}</style></head><body><table width=100%% cellspacing=0 cellpadding=0><th colspan=5>TOEIC、TOEFL(iBT)、\u000b英検などの早見表</th><tr style=\"background-color:rgb(204, 204,204);\"><td>英検</td><td>TOEIC</td><td>TOEFL</td><td colspan=2>SVLレベル(語彙数)</td></tr>"
        for(i in 0..(table.size -1)){
            // Rows run from Lv.12 down to Lv.1, so index 12-myLevel is the judged level (Lv.5
            // gives index 7). A level of 0 gives 12, which is past the last index, so no row is
            // highlighted.
            if(i == 12-myLevel) {
                htmlStr += table[i].replace("<tr>","<tr style=\"background-color:rgb(241,90,36); color:white;\">")
            }else{
                htmlStr += table[i]
            }
        }
        htmlStr += "</table><br><div style=\"width:100%%; border:1px solid rgb(204, 204, 204);\" ><div style=\"width:100%%; background-color:rgb(255,230,133); text-align:center;\">学習ガイド</div><div style=\"padding:8px 8px 8px 8px;\">"
        for(g in listGuide){
            var guide_str = g[1]

            // Without a part, the text is cut after the last "。" before the placeholder. If there
            // is no such "。", lastIndexOf returns -1 and the guide text becomes empty.
            if (part == null || part.length == 0) {
                // no part given: keep the text up to the sentence that contains %%%%
                if (g[1].indexOf("%%%%") > -1) {
                    val last_ = g[1].lastIndexOf("。", g[1].indexOf("%%%%"))
                    guide_str = g[1].substring(0, last_ + 1)
                }
            } else {
                guide_str = g[1].replace("%%%%", part)
            }

            val schme = g[3] + "://"
            // The link uses the govol scheme with the app_id after "app=", and the WebView client
            // below intercepts it.
            val app_scheme = "<a href=\"govol://app=" + g[3] + "\">[今すぐ移動☞]</a>"
            htmlStr += guide_str + "<br><span style='background-color:rgb(173,211,129); color:white; font-size:11px; font-weight:bold; padding: 1px 1px 1px 1px; text-alignment:center;'>オススメ</span> <span style=\"color:rgb(236, 71, 70)\">"+ g[2] + "</span> " +app_scheme + "<br><br>"
        }
        htmlStr += "</div></div></body></html>"

        findViewById<WebView>(R.id.webview_leveltest_result).getSettings().setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.webview_leveltest_result).setWebViewClient(object: WebViewClient() {
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                this@LevelTest4Activity.alert("エラー(onReceivedSslError)が発生しました。作業を続けますか？") {
                    isCancelable = false
                    positiveButton("はい") { handler?.proceed() }
                    negativeButton("いいえ") { handler?.cancel() }
                }.show()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean{
                // Only govol URLs are acted on, and split("=")[1] gives the app_id. Returning true
                // for every URL stops the WebView from navigating itself.
                if(request?.getUrl()!!.toString().startsWith("govol")){
                    var ret = request?.getUrl()!!.toString().split("=")
                    var app = ret[1]
                    goVol(app)
                }
                return true
            }
        })
        // The page is built entirely in memory and loaded as UTF-8 text.
        findViewById<WebView>(R.id.webview_leveltest_result).loadData(htmlStr,"text/html; charset=UTF-8",  "UTF-8")

        findViewById<TextView>(R.id.textView_leveltest_result_level).setText("Lv."+myLevel)
        findViewById<TextView>(R.id.textView_leveltest_result_exp).setText(comment)

        //TOEIC
        if(App.isTOEIC && listGuide.isNotEmpty() && listGuide.get(0).get(5) != null && listGuide.get(0).get(5).length>0){
            findViewById<TextView>(R.id.textView_leveltest_result_toeic).setText("★予想TOEICスコア : "+listGuide.get(0).get(5))
        }else{
            findViewById<TextView>(R.id.textView_leveltest_result_toeic).visibility = View.GONE
        }

        // show result
        findViewById<Button>(R.id.button_leveltest_showResult).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the per-question result screen with the same answers this screen received.
                val intent = Intent(this@LevelTest4Activity, LevelTestResultActivity::class.java)
                intent.putExtra("arrayAnswers", arrayAnswers)
                startActivity(intent)
            }
        })
    }

    /**
     * Stores "FROM_LEVELTEST" under the key taken from the tapped link. With CLEAR_TOP, an
     * existing MainActivity in the task is brought forward and the activities above it are closed.
     */
    fun goVol(app: String){
        App.setUserDefaultString(app, "FROM_LEVELTEST")

        var intent = Intent(this@LevelTest4Activity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent)
    }

    /**
     * Empty because touch is disabled and the chart needs no selection handling.
     */
    override fun onValueSelected(e: Entry?, h: Highlight) {
    }

    override fun onNothingSelected() {

    }

}
