/*
 * Robolectric tests of the launch path and the home screen in MainActivity. Each test calls
 * TestHost.launch and then seeds App state before it builds the activity, because the views under
 * check are filled during setup. That state can be the volume number, history rows, premium status
 * or a volume folder under filesDir. The tests cover the splash-to-main handoff and first-run
 * defaults, the alert for a denied permission, the dashboard's streak text and chart, and a
 * volume's submenu with the screens its buttons start.
 */
package com.britetia.alcword_pass.ui

import android.view.View
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.Manifest
import android.content.pm.PackageManager
import android.widget.ImageButton
import com.github.mikephil.charting.charts.LineChart
import com.britetia.util.getTodayStringOnlyNumber
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun launch() = TestHost.launch()

    @Test
    fun launcherReachesTheHomeScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // SplashActivity is already finishing once setup returns, and TestHost.next yields the
        // MainActivity it started.
        assertTrue(splash.isFinishing)
        val main = TestHost.next(splash, MainActivity::class.java)

        assertEquals("ログインしてください。", main.findViewById<TextView>(R.id.button_intro_plan).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.button_intro_free).visibility)
        // Defaults written on first launch are checked: notFirst is set, and
        // setting_autoPlayExOrder is "0".
        assertTrue(App.getUserDefaultBoolean("notFirst"))
        assertEquals("0", App.getUserDefaultString("setting_autoPlayExOrder"))
    }

    @Test
    fun aDeniedPermissionIsExplainedInAnAlert() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(main).lastRequestedPermission
        // The order matters, because the result passed below pairs by index: storage granted,
        // microphone denied.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // Only the denied microphone permission is named in the alert; the granted storage
        // permission is not.
        assertTrue(TestHost.dialogText().contains("マイクの権限を許可してください"))
        assertTrue(!TestHost.dialogText().contains("ストレージの権限"))
    }

    @Test
    fun theDashboardCountsTheDaysAndTodaysCardsFromHistory() {
        // volNo is set before any history is added. The three calls hold two distinct argument
        // pairs, and today's chart point expects 2, so the repeated pair counts once.
        App.volNo = 2
        App.addHistory("1", "1")
        App.addHistory("2", "1")
        App.addHistory("2", "1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // History on today alone gives a streak of one day.
        assertEquals("1日間連続で\n勉強中！", main.findViewById<TextView>(R.id.text_intro_study_day).text.toString())
        // Entry 6 of the first data set is read as today. Entry 5, the day before, has no history
        // and so is 0.
        val today = main.findViewById<LineChart>(R.id.chart_intro).data.getDataSetByIndex(0).getEntryForIndex(6)
        assertEquals(2f, today.y)
        assertEquals(0f, main.findViewById<LineChart>(R.id.chart_intro).data.getDataSetByIndex(0).getEntryForIndex(5).y)
    }

    @Test
    fun aVolumeIconOpensItsSubmenuWithProgressAndItsScreens() {
        TestHost.premium()
        // The kikutan_basic folder is made before setup, so volume 2 reads as present when icon2
        // is tapped.
        File(App.instance.filesDir, "kikutan_basic").mkdirs()
        App.volNo = 2
        App.addHistory("1", "1")
        App.addTestHistory("1", true, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<ImageButton>(R.id.button_intro_icon2).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.linearlayout_intro_submenu).visibility)
        assertEquals("キクタン Basic 4000", main.findViewById<TextView>(R.id.text_intro_submenu_title).text.toString())
        // One history row and one test-history row are each expected to show as 0.1%.
        assertEquals("学習達成度 0.1%", main.findViewById<TextView>(R.id.text_intro_submenu_graph_study).text.toString())
        assertEquals("テスト正解率 0.1%", main.findViewById<TextView>(R.id.text_intro_submenu_graph_ans).text.toString())
        val d = getTodayStringOnlyNumber()
        // The start day is today's digit string split four, two and the rest, with 年, 月 and 日
        // after each part. Leading zeros are kept as they are.
        assertEquals("${d.substring(0, 4)}年${d.substring(4, 6)}月${d.substring(6)}日", main.findViewById<TextView>(R.id.text_intro_submenu_startday).text.toString())

        mapOf(R.id.button_intro_sub_today to TodayActivity::class.java, R.id.button_intro_sub_dontknow to ContentsActivity::class.java,
                R.id.button_intro_sub_contents to ContentsActivity::class.java, R.id.button_intro_sub_listenall to ListenAllActivity::class.java,
                R.id.button_intro_sub_test to TestStartActivity::class.java, R.id.button_intro_sub_mylist to MyListActivity::class.java).forEach { (button, screen) ->
            App.volNo = 1
            main.findViewById<View>(button).performClick()
            // The don't-know and contents buttons both lead to ContentsActivity.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertEquals(2, App.volNo)
        }
        main.findViewById<View>(R.id.button_intro_submenu_close).performClick()
        // Close hides the submenu with GONE, not INVISIBLE.
        assertEquals(View.GONE, main.findViewById<View>(R.id.linearlayout_intro_submenu).visibility)
    }
}
