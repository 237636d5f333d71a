/*
 * Robolectric tests that drive the study flows through the real activities: the free trial, the
 * contents lists, word cards, the pronunciation check, the chant and the don't-know list. Each
 * test starts with TestHost.launch() and reaches MainActivity either by building it bare (home) or
 * through TestHost.basicSubmenu. It then walks screen to screen by giving TestHost.next the
 * current activity and the class it expects to open. Results are read from on-screen text, from
 * the study_word history table through DBHelper, and from StudyPlayer's log tag and its
 * MediaPlayer shadow.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ImageButton
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.util.StudyPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class StudyTest {
    /**
     * Holds whichever MainActivity the current test built with home() or submenu(). Reading it
     * before either has run throws, because the property is lateinit.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        TestHost.launch()
    }

    private fun home(): MainActivity {
        // setup() runs the activity through its whole start-up, so its views can be found and
        // clicked as soon as this returns.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return main
    }

    /** A paid member with kikutan_basic downloaded opens its submenu and one of its buttons. */
    private fun submenu(button: Int) {
        main = TestHost.basicSubmenu()
        main.findViewById<View>(button).performClick()
    }

    /** Contents, the first unit, then the card of the word at the given row. */
    private fun openCard(position: Int): StudyActivity {
        // The unit list's rows are clicked on constraintLayout and the word list's rows on
        // linearLayout_cell_detail. position is zero-based, so openCard(2) lands on the card
        // numbered 3/16.
        submenu(R.id.button_intro_sub_contents)
        val units = TestHost.next(main, ContentsActivity::class.java)
        TestHost.clickRow(units.findViewById(R.id.contentList), 0, R.id.constraintLayout)
        val words = TestHost.next(units, ContentsActivity::class.java)
        TestHost.clickRow(words.findViewById(R.id.contentList), position, R.id.linearLayout_cell_detail)
        return TestHost.next(words, StudyActivity::class.java)
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The cursor starts before the first row, so moveToFirst is needed before getInt(0); use
     * closes the cursor afterwards.
     */
    private fun historyCount() = DBHelper.getInstanceH(App.instance).db!!.rawQuery("select count(*) from study_word", null).use { it.moveToFirst(); it.getInt(0) }
    /**
     * Preparing, prepared or started all count as playing. The null check comes first, because
     * shadowOf needs an existing player, and no player counts as not playing.
     */
    private fun playing() = StudyPlayer.player != null && shadowOf(StudyPlayer.player).state.let { it == ShadowMediaPlayer.State.PREPARING || it == ShadowMediaPlayer.State.STARTED || it == ShadowMediaPlayer.State.PREPARED }

    @Test
    fun theFreeTrialStudiesBasicsFirstSixteenWordsWithAssetAudioAndNoHistory() {
        // A stored volume and a last unit of 5 are set on purpose, so the DAY 1 title below shows
        // that the trial ignores them.
        App.volNo = 2
        App.setUserDefaultInt(5, "recently_study_unit")
        home().findViewById<View>(R.id.button_intro_free).performClick()
        TestHost.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(timeoutMs = 0)
        val study = TestHost.next(main, StudyActivity::class.java)

        assertEquals("DAY 1", study.supportActionBar!!.title)
        assertEquals("1/16", text(study, R.id.text_study_no))
        assertEquals("wake", text(study, R.id.text_wordcard_eng))
        assertTrue(playing())
        // Fifteen clicks take the counter from 1/16 to 16/16. One more next, on the last card,
        // brings up the completion dialog instead of a card.
        repeat(15) { study.findViewById<View>(R.id.button_study_next).performClick() }
        assertEquals("16/16", text(study, R.id.text_study_no))
        study.findViewById<View>(R.id.button_study_next).performClick()
        assertEquals("単語学習を完了しました。テスト画面に移動しますか？", TestHost.dialogText())
        // The trial writes no study_word rows, unlike an ordinary card, which leaves history
        // behind.
        assertEquals(0, historyCount())

        // the trial's test starts at the question content
        TestHost.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(timeoutMs = 0)
        val setup = TestHost.next(study, TestStartActivity::class.java)
        // Condition 5 gets its first button and condition 6 its second. The layouts are found by
        // name through App.getId, because their ids are numbered.
        listOf(5 to 0, 6 to 1).forEach { (condition, button) ->
            setup.findViewById<com.britetia.util.FlowLayout>(App.getId("flowlayout_test_start_$condition", R.id::class.java)).getChildAt(button).performClick()
        }
        setup.findViewById<View>(R.id.button_test_start).performClick()
        val test = TestHost.next(setup, TestActivity::class.java)
        // The test holds as many questions as the trial had words, so the counter reads 1/16.
        TestHost.settle({ text(test, R.id.text_test_num) == "1/16" })
        assertEquals("1/16", text(test, R.id.text_test_num))
    }

    @Test
    fun contentsListTheUnitsThenAUnitsWordsAndStepToTheNextUnit() {
        submenu(R.id.button_intro_sub_contents)
        val units = TestHost.next(main, ContentsActivity::class.java)
        val unitList = units.findViewById<RecyclerView>(R.id.contentList)
        // The first list shows units, 14 rows, and clicking a unit reopens ContentsActivity with
        // that unit's 16 words.
        assertEquals(14, unitList.adapter!!.itemCount)

        TestHost.clickRow(unitList, 1, R.id.constraintLayout)
        val words = TestHost.next(units, ContentsActivity::class.java)
        val wordList = words.findViewById<RecyclerView>(R.id.contentList)
        assertEquals(16, wordList.adapter!!.itemCount)
        assertEquals("Day 2 家と持ち物", words.supportActionBar!!.subtitle)

        // Next goes from Day 2 to Day 3; two prevs then go back past Day 2 to Day 1.
        shadowOf(words).clickMenuItem(R.id.action_nextunit)
        assertEquals("Day 3 学校", words.supportActionBar!!.subtitle)
        shadowOf(words).clickMenuItem(R.id.action_prevunit)
        shadowOf(words).clickMenuItem(R.id.action_prevunit)
        assertEquals("Day 1 毎日の生活", words.supportActionBar!!.subtitle)
    }

    @Test
    fun aWordCardShowsTheWordAndPlaysItsAudioAndKeepsBookmarksAndHistory() {
        val card = openCard(2)

        assertEquals("3/16", text(card, R.id.text_study_no))
        assertEquals("cook", text(card, R.id.text_wordcard_eng))
        assertEquals("料理する", text(card, R.id.text_wordcard_jap))
        assertEquals("/kʊk/", text(card, R.id.text_wordcard_pron))
        // StudyPlayer logs the path it plays under its own tag, so the last entry is the audio of
        // the card shown, word 3.
        assertEquals(App.instance.filesDir.path + "/kikutan_basic/kikutan_basic_E-W-3.mp3", ShadowLog.getLogsForTag("StudyPlayer").last().msg)

        card.findViewById<View>(R.id.button_wordcard_bookmark).performClick()
        // The card opened from row index 2 has the word id "3", the same number its audio file
        // uses.
        assertTrue(App.isBookmark("3"))
        card.findViewById<View>(R.id.button_study_eng).performClick()
        assertEquals(View.GONE, card.findViewById<View>(R.id.text_wordcard_eng).visibility)
        card.findViewById<View>(R.id.button_study_next).performClick()
        assertEquals("clean", text(card, R.id.text_wordcard_eng))
        // Opening this card and stepping once leave two history rows, where the trial left none.
        assertEquals(2, historyCount())
    }

    @Test
    fun thePronunciationCheckJudgesTheRecognizersTopResult() {
        val card = openCard(0)

        fun say(word: String) {
            // Each attempt opens a new recognizer, so the result is sent to the latest one, as a
            // single-item recognition list.
            card.findViewById<View>(R.id.button_wordcard_pro_exercise).performClick()
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(word)) })
            TestHost.settle(timeoutMs = 0)
        }
        /** The result dialog's row: the spoken word, then the icon that tells right from wrong. */
        fun result(): Pair<String, Int> {
            // The first child of the dialog's custom view is the row. Its child 0 is the word text
            // and child 1 the right-or-wrong icon, read back through its resource id.
            val row = TestHost.dialog()!!.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup
            return (row.getChildAt(0) as TextView).text.toString() to shadowOf((row.getChildAt(1) as ImageView).drawable).createdFromResId
        }
        // "Wake" counts as right and is shown in lowercase, so case is ignored; "walk" differs and
        // gets the incorrect icon.
        say("Wake")
        assertEquals("wake" to R.drawable.answer_small, result())
        say("walk")
        assertEquals("walk" to R.drawable.incorrect_small, result())
    }

    @Test
    fun theChantShowsTheDaysWordsFourToAPageAndPlaysItsChant() {
        val card = openCard(0)
        card.findViewById<View>(R.id.button_study_chant).performClick()
        val chant = TestHost.next(card, ChantActivity::class.java)
        TestHost.settle(timeoutMs = 0)

        // Day 1's 16 words at four to a page give 4 pages.
        assertEquals(4, chant.findViewById<ViewPager>(R.id.viewPager_chant).adapter!!.count)
        assertEquals("wake", text(chant, R.id.text_chant_eng1))
        assertTrue(chant.findViewById<View>(R.id.text_chant_eng1).isShown)
        // Slot 3 of the first page holds the day's third word, the same cook that openCard(2)
        // shows.
        assertEquals("cook", text(chant, R.id.text_chant_eng3))
        assertEquals(App.instance.filesDir.path + "/kikutan_basic/kikutan_basic_day_01.mp3", ShadowLog.getLogsForTag("StudyPlayer").last().msg)
    }

    @Test
    fun dontKnowWordsAreListedStudiedAndDeleted() {
        val h = DBHelper.getInstanceH(App.instance).db!!
        // The rows are written straight into dont_know before the submenu opens, so the list reads
        // them on creation.
        h.execSQL("insert into dont_know (id, eng, vol, times, date, pum) values ('17', 'kitchen', 'kikutan_basic', 1, '20261201', '名詞')")
        h.execSQL("insert into dont_know (id, eng, vol, times, date, pum) values ('20', 'wall', 'kikutan_basic', 1, '20261201', '名詞')")
        submenu(R.id.button_intro_sub_dontknow)
        val list = TestHost.next(main, ContentsActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.contentList)
        assertEquals(2, rows.adapter!!.itemCount)

        // Row 1 is the second inserted word, so the card shows wall as 2 of the list's 2.
        TestHost.clickRow(rows, 1, R.id.linearLayout_cell_detail)
        val card = TestHost.next(list, StudyActivity::class.java)
        assertEquals("wall", text(card, R.id.text_wordcard_eng))
        assertEquals("2/2", text(card, R.id.text_study_no))

        // Edit mode is switched on from the list activity, which stays alive under the card.
        TestHost.tapAction(list, R.id.action_edit)
        TestHost.clickRow(rows, 0, R.id.checkBox_contents_deleteitem)
        // Rebinding the rows makes the tapped checkbox show its checked state before it is
        // asserted.
        rows.adapter!!.notifyDataSetChanged()
        assertTrue(TestHost.row(rows, 0).findViewById<android.widget.CheckBox>(R.id.checkBox_contents_deleteitem).isChecked)
        // Deleting the checked first row leaves one word in the list.
        TestHost.tapAction(list, R.id.action_edit_delete)
        assertEquals(1, list.findViewById<RecyclerView>(R.id.contentList).adapter!!.itemCount)
    }
}
