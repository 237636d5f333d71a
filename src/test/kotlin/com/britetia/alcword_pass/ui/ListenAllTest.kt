/*
 * Robolectric tests of the listen-all setup screen and its study screen. start launches TestHost
 * and keeps the main screen from TestHost.basicSubmenu, from which open starts ListenAllActivity
 * each time. open measures and lays out the unit ListView by hand so that its rows exist as
 * children, which unitRow then reads by index. played reads the StudyPlayer log messages that end
 * in .mp3 and keeps their file names. The playback tests therefore check the order of the files
 * the player logged, stepping it by calling onCompletion directly.
 */
package com.britetia.alcword_pass.ui

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import com.britetia.util.StudyPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListenAllTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        TestHost.launch()
        main = TestHost.basicSubmenu()
    }

    private fun open(): ListenAllActivity {
        main.findViewById<View>(R.id.button_intro_sub_listenall).performClick()
        val setup = TestHost.next(main, ListenAllActivity::class.java)
        val units = setup.findViewById<ListView>(R.id.listview_listenall)
        // A ListView creates child rows only during layout. A 1080 width and a height of at most
        // 4000 let every row be laid out, so child i is adapter row i.
        units.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        units.layout(0, 0, 1080, units.measuredHeight)
        return setup
    }

    private fun unitRow(setup: ListenAllActivity, i: Int) = setup.findViewById<ListView>(R.id.listview_listenall).getChildAt(i)
    /**
     * Only file names are kept, so the checks do not depend on the files directory.
     */
    private fun played() = ShadowLog.getLogsForTag("StudyPlayer").map { it.msg }.filter { it.endsWith(".mp3") }.map { File(it).name }

    @Test
    fun theSetupKeepsTheChosenUnitsAndOptionsPerVolume() {
        var setup = open()
        // The basic volume lists two units.
        assertEquals(2, setup.findViewById<ListView>(R.id.listview_listenall).adapter.count)
        setup.findViewById<View>(R.id.button_listenall_start).performClick()
        // Starting with no unit chosen shows this alert.
        assertEquals("学習したいユニットを選択してください。", TestHost.dialogText())

        setup.findViewById<CheckBox>(R.id.checkBox_listenall_chant).performClick()
        // Toggling the chant box writes listenall_chant at once.
        assertFalse(App.getUserDefaultBoolean("listenall_chant"))
        // Choosing only the second unit gives days 8 to 14 in patternlist, so each unit covers
        // seven days here.
        unitRow(setup, 1).findViewById<Button>(R.id.button_listenall_item).performClick()
        setup.findViewById<View>(R.id.button_listenall_start).performClick()
        val study = shadowOf(setup).nextStartedActivity
        val days = (study.getSerializableExtra("patternlist") as PatternEntryListWrapper).patternList.map { it.patternNo }
        assertEquals((8..14).toList(), days)

        // A reopened setup shows the kept choices: the second unit checked, the first not, and the
        // chant off.
        setup = open()
        assertTrue(unitRow(setup, 1).findViewById<CheckBox>(R.id.checkbox_listenall_item).isChecked)
        assertFalse(unitRow(setup, 0).findViewById<CheckBox>(R.id.checkbox_listenall_item).isChecked)
        assertFalse(setup.findViewById<CheckBox>(R.id.checkBox_listenall_chant).isChecked)
    }

    @Test
    fun playbackGoesThroughTheChantThenEachWordAndItsSentenceAndStepsByWordAndDay() {
        val setup = open()
        setup.findViewById<View>(R.id.button_listenall_selectall).performClick()
        setup.findViewById<View>(R.id.button_listenall_start).performClick()
        val study = TestHost.next(setup, ListenAllStudyActivity::class.java)
        // It waits until the first file is logged.
        TestHost.settle({ played().isNotEmpty() })

        assertEquals("DAY 1\n毎日の生活", study.findViewById<TextView>(R.id.text_listenall_title).text.toString())
        // Day 1's chant is played first.
        assertEquals(listOf("kikutan_basic_day_01.mp3"), played())
        assertEquals(4, study.findViewById<ViewPager>(R.id.viewPager_listenall_chant).adapter!!.count)

        // Each onCompletion call moves playback on by one file, and the loop waits for the log to
        // grow before the next call.
        repeat(3) {
            StudyPlayer.sharedAudioPlayer().onCompletion(StudyPlayer.player)
            val n = played().size
            TestHost.settle({ played().size > n })
        }
        // The order is the chant, then word 1, its sentence, and word 2.
        assertEquals(listOf("kikutan_basic_day_01.mp3", "kikutan_basic_E-W-1.mp3", "kikutan_basic_E-P-1.mp3", "kikutan_basic_E-W-2.mp3"), played())
        assertEquals("wash", study.findViewById<TextView>(R.id.text_listenall_eng).text.toString())

        study.findViewById<View>(R.id.button_listenall_toolbar_next).performClick()
        // Next skips word 2's sentence and plays word 3.
        assertEquals("kikutan_basic_E-W-3.mp3", played().last())
        study.findViewById<View>(R.id.button_listenall_toolbar_next_day).performClick()
        assertEquals("DAY 2\n家と持ち物", study.findViewById<TextView>(R.id.text_listenall_title).text.toString())

        study.findViewById<View>(R.id.button_listenall_toolbar_speed).performClick()
        // One tap on speed sets 1.3x.
        assertEquals("1.3x", study.findViewById<TextView>(R.id.text_listenall_toolbar_speed).text.toString())
        study.findViewById<View>(R.id.button_listenall_jap).performClick()
        // The Japanese button hides its text with INVISIBLE.
        assertEquals(View.INVISIBLE, study.findViewById<View>(R.id.text_listenall_jap).visibility)
    }

    @Test
    fun withRepeatOnAndNoAudioPlaybackStopsInsteadOfGoingRoundForever() {
        // The contents of volume 2 are removed, so no audio file is found.
        App.removeDownloadContents(2)
        val setup = open()
        setup.findViewById<View>(R.id.button_listenall_selectall).performClick()
        setup.findViewById<View>(R.id.button_listenall_start).performClick()
        val study = TestHost.next(setup, ListenAllStudyActivity::class.java)
        // After 300 ms nothing has been logged, and the play button is left unselected.
        TestHost.settle(timeoutMs = 300)
        assertTrue(played().isEmpty())
        assertFalse(study.findViewById<View>(R.id.button_listenall_toolbar_play).isSelected)
    }
}
