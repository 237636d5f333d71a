/*
 * Robolectric tests of the level test. The flow runs from the home button, through an optional
 * choice dialog, the category screen and the course screen, to the LevelTest3Activity questions
 * and the LevelTest4Activity result. Other tests cover the history list, help, and the result's
 * link to a volume. Each test assigns main before it calls openTest. openTest returns the question
 * screen once its start popup closes. answerAll answers every question using the activity's own
 * listAnswer and returns the result screen. historyRows counts history_diag rows, so the tests can
 * check that a result is stored exactly once.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.onepass.OnePassAPI
import com.britetia.onepass.OnePassListActivity
import com.github.mikephil.charting.charts.HorizontalBarChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LevelTestTest {
    /**
     * Every test must assign this before openTest, which reads it; reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() = TestHost.launch()

    /**
     * The count is queried straight from history_diag through DBHelper's database, and use closes
     * the cursor.
     */
    private fun historyRows() = DBHelper.getInstanceH(App.instance).db!!.rawQuery("select count(*) from history_diag", null).use { it.moveToFirst(); it.getInt(0) }

    /** From the home screen's button to the first question of category 1's simple course. */
    private fun openTest(): LevelTest3Activity {
        main.findViewById<View>(R.id.button_intro_level).performClick()
        // The level button may either show a dialog or start LevelTestActivity at once. settle
        // waits for either, and if a dialog is shown, its first item is picked.
        TestHost.settle({ TestHost.dialog() != null || shadowOf(main).peekNextStartedActivity() != null })
        TestHost.dialog()?.let { shadowOf(it).clickOnItem(0) }
        val category = TestHost.next(main, LevelTestActivity::class.java)
        category.findViewById<View>(R.id.imageButton_leveltest_category1).performClick()
        val course = TestHost.next(category, LevelTest2Activity::class.java)
        course.findViewById<View>(R.id.imageButton_leveltest2_simpletest).performClick()
        val test = TestHost.next(course, LevelTest3Activity::class.java)
        // The start button is clicked only after it becomes enabled.
        TestHost.settle({ test.findViewById<View>(R.id.imageButton_leveltest_start).isEnabled })
        test.findViewById<View>(R.id.imageButton_leveltest_start).performClick()
        // It waits until the start popup is gone or an alert is up; the alert is what the used-up
        // ticket case expects.
        TestHost.settle({ test.findViewById<View>(R.id.constraintLayout_start_popup).visibility == View.GONE || TestHost.dialog() != null })
        return test
    }

    /** Answers every question, the right one where `right` says so, and opens the result. */
    private fun answerAll(test: LevelTest3Activity, right: (Int) -> Boolean): LevelTest4Activity {
        for (i in 0 until test.nTotal) {
            // The correct answer is the part of an entry before the first "|", so "x|y" gives "x".
            val correct = test.listAnswer[i].split("|")[0]
            // Candidate buttons 1 to 4 are found by name through App.getId. The pick is the first
            // button whose match with the correct text equals right(i), so a wrong answer takes
            // the first non-matching button. If no button fits, first throws.
            val pick = (1..4).map { test.findViewById<Button>(App.getId("button_leveltest_candidate$it", R.id::class.java)) }
                    .first { (it.text.toString() == correct) == right(i) }
            pick.performClick()
            // Next is pressed after every answer, and after the last one the result screen is
            // expected to start.
            test.findViewById<View>(R.id.button_leveltest_next).performClick()
        }
        return TestHost.next(test, LevelTest4Activity::class.java)
    }

    @Test
    fun aPaidMemberTakesTheTimedTestAndGetsTheChartJudgementAndAnswerTable() {
        TestHost.premium()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val test = openTest()
        // The simple course has 30 questions and a five-minute timer.
        assertEquals("1/30", test.findViewById<TextView>(R.id.textView_leveltest_no).text.toString())
        assertEquals("05:00", test.findViewById<TextView>(R.id.textView_leveltest_timer).text.toString())
        // Play shows the pause popup, and tapping the popup closes it before any answering.
        test.findViewById<View>(R.id.imageButton_leveltest_play).performClick()
        assertEquals(View.VISIBLE, test.findViewById<View>(R.id.constraintLayout_pause_popup).visibility)
        test.findViewById<View>(R.id.constraintLayout_pause_popup).performClick()

        // Only the first 10 of the 30 questions are answered right. The first bar is expected at
        // 100 and the third at 0.
        val result = answerAll(test) { it < 10 }
        val bars = result.findViewById<HorizontalBarChart>(R.id.chart_leveltest).data.getDataSetByIndex(0)
        assertEquals(100f, bars.getEntryForIndex(0).y)
        assertEquals(0f, bars.getEntryForIndex(2).y)
        assertTrue(result.findViewById<TextView>(R.id.textView_leveltest_result_level).text.startsWith("Lv."))
        // Finishing the test stores one history_diag row.
        assertEquals(1, historyRows())

        result.findViewById<View>(R.id.button_leveltest_showResult).performClick()
        val table = TestHost.next(result, LevelTestResultActivity::class.java)
        // The answer table's HTML contains the text of the first question.
        assertTrue(shadowOf(table.findViewById<WebView>(R.id.webview_result_leveltest)).lastLoadDataWithBaseURL.data.contains(test.listQuestion[0]))
    }

    @Test
    fun withoutAPlanATicketIsUsedAndAnUsedUpTicketSendsHome() {
        // The user is registered with one ticket and logged in through OnePassAPI, with the
        // password passed through encrypt. MainActivity is then built for a logged-in user who has
        // a ticket but no plan.
        TestHost.register("t", "pw", "T")
        TestHost.server.addTicket("t", 1)
        OnePassAPI.callAPI("login", "user_id=t&user_pw=" + OnePassAPI.encrypt("pw"), true)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var test = openTest()
        // The first run uses the one ticket, and the start popup closes.
        assertEquals(View.GONE, test.findViewById<View>(R.id.constraintLayout_start_popup).visibility)

        // The second run finds the ticket count at 0, and the alert is expected.
        test = openTest()
        assertEquals("選択した回数券の使用可能回数が0になりました。", TestHost.dialogText())
    }

    @Test
    fun withoutAPlanOrTicketsThePurchaseIsOffered() {
        TestHost.register("t", "pw", "T")
        OnePassAPI.callAPI("login", "user_id=t&user_pw=" + OnePassAPI.encrypt("pw"), true)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_level).performClick()
        // The alert is waited for, not read at once.
        TestHost.settle({ TestHost.dialogText().isNotEmpty() })
        assertEquals("本コンテンツは有料コンテンツです。 プランを購入してからご使用ください。", TestHost.dialogText())
    }

    @Test
    fun theHistoryReopensAResultWithoutStoringItAgain() {
        TestHost.premium()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every even-numbered question is answered right.
        answerAll(openTest()) { it % 2 == 0 }
        assertEquals(1, historyRows())

        main.findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(R.id.nav_level_test, 0)
        val history = TestHost.next(main, OnePassListActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.historyList)
        assertEquals(1, list.adapter!!.itemCount)
        // Reopening the single history row shows a result again, yet the row count stays 1.
        TestHost.clickRow(list, 0)
        val again = TestHost.next(history, LevelTest4Activity::class.java)
        assertTrue(again.findViewById<TextView>(R.id.textView_leveltest_result_level).text.startsWith("Lv."))
        assertEquals(1, historyRows())
    }

    @Test
    fun helpHasFivePages() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_leveltest_help).performClick()
        val help = TestHost.next(main, LevelTestHelpActivity::class.java)
        // The help pager has five pages.
        assertEquals(5, help.findViewById<ViewPager>(R.id.container).adapter!!.count)
    }

    @Test
    fun theGuidesVolumeLinkOpensThatVolumeAtHome() {
        TestHost.premium()
        File(App.instance.filesDir, "kikutan_basic").mkdirs()
        // The controller is kept so the home screen can be paused and resumed further down.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = home.get()
        val result = answerAll(openTest()) { true }
        // goVol is called directly with the volume folder name, and it is expected to start
        // MainActivity.
        result.goVol("kikutan_basic")
        assertEquals(MainActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
        // The check on the submenu is made only after the home activity has gone through pause and
        // resume.
        home.pause().resume()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.linearlayout_intro_submenu).visibility)
        assertEquals("キクタン Basic 4000", main.findViewById<TextView>(R.id.text_intro_submenu_title).text.toString())
    }
}
