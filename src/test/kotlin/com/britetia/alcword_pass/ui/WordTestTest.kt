/*
 * Robolectric tests for the word test: the setup screen, four-choice, spoken and typed answers,
 * the scoring, and the today's-study loop that checks, studies and retests words. Before each test
 * the app is launched and the basic submenu is opened into main. setUp fills TestStartActivity's
 * numbered condition rows: conditions 1, 2 and 4 take their first button, condition 5 takes the
 * question kind and condition 6 the answer kind. It then waits for question 1/10. Answers are
 * picked from TestActivity's own fields (index_answer, arrayQuestions, current), and scores are
 * read back from study_word and dont_know through db().
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.util.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class WordTestTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        TestHost.launch()
        main = TestHost.basicSubmenu()
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Finds the row named flowlayout_test_start_<condition> and clicks its button at the given
     * index.
     */
    private fun pick(setup: TestStartActivity, condition: Int, button: Int) =
            setup.findViewById<FlowLayout>(App.getId("flowlayout_test_start_$condition", R.id::class.java)).getChildAt(button).performClick()
    /**
     * Returns the first column of the first row as an Int, for count and sum queries.
     */
    private fun db(sql: String) = DBHelper.getInstanceH(App.instance).db!!.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }

    /** Week 1, ten questions, the given question and answer kinds, then start. */
    private fun setUp(question: Int, answer: Int): TestActivity {
        main.findViewById<View>(R.id.button_intro_sub_test).performClick()
        val setup = TestHost.next(main, TestStartActivity::class.java)
        pick(setup, 1, 0)
        pick(setup, 2, 0)
        pick(setup, 4, 0)
        pick(setup, 5, question)
        pick(setup, 6, answer)
        // Checks that these five picks are enough to enable start.
        assertTrue(setup.findViewById<View>(R.id.button_test_start).isEnabled)
        setup.findViewById<View>(R.id.button_test_start).performClick()
        val test = TestHost.next(setup, TestActivity::class.java)
        // The first question is shown only after loading, so the test waits for the 1/10 counter
        // before answering.
        TestHost.settle({ text(test, R.id.text_test_num) == "1/10" })
        return test
    }

    private fun choose(test: TestActivity, right: Boolean) {
        // A wrong pick shifts the right candidate by one within 1..4: 1→2, 2→3, 3→4 and 4→1. It is
        // therefore never the right one, as long as index_answer stays in 1..4.
        val i = if (right) test.index_answer else test.index_answer % 4 + 1
        test.findViewById<Button>(App.getId("button_test_candidate$i", R.id::class.java)).performClick()
    }

    @Test
    fun aFourChoiceTestIsSetUpTakenAndScoredAndTheSetupIsKept() {
        // Question kind 0 with answer kind 1 gives the four-candidate layout.
        val test = setUp(0, 1)
        assertEquals(View.VISIBLE, test.findViewById<View>(R.id.linearLayout_test_candidates).visibility)
        val asked = mutableListOf<String>()
        for (q in 0 until 10) {
            // Column 0 of the current question row is its word id, collected here to check the
            // range.
            asked.add(test.arrayQuestions[test.current][0])
            // The first seven answers are right and the last three wrong, giving 7, 3 and 70.0%
            // below.
            choose(test, q < 7)
            test.findViewById<View>(R.id.button_test_next).performClick()
        }
        assertTrue(asked.all { it.toInt() in 1..112 })
        assertEquals(7, db("select sum(answer) from study_word"))
        assertEquals(3, db("select sum(wrong) from study_word"))

        val result = TestHost.next(test, TestResultActivity::class.java)
        assertEquals("7", text(result, R.id.text_result_answer))
        assertEquals("3", text(result, R.id.text_result_wrong))
        assertEquals("70.0%", text(result, R.id.text_result_rate))

        // Reopening setup finds start already enabled without any new picks, so the last choices
        // were kept.
        main.findViewById<View>(R.id.button_intro_sub_test).performClick()
        val again = TestHost.next(main, TestStartActivity::class.java)
        assertTrue(again.findViewById<View>(R.id.button_test_start).isEnabled)
    }

    @Test
    fun resetClearsEveryStepShownAndBracketsAreCutByPairs() {
        main.findViewById<View>(R.id.button_intro_sub_test).performClick()
        val setup = TestHost.next(main, TestStartActivity::class.java)
        listOf(1 to 0, 2 to 0, 4 to 0, 5 to 0).forEach { (condition, button) -> pick(setup, condition, button) }
        // a second week once the later steps are shown
        pick(setup, 2, 1)
        setup.findViewById<View>(R.id.button_test_reset).performClick()
        (2..6).forEach { assertEquals(View.GONE, setup.findViewById<View>(App.getId("flowlayout_test_start_$it", R.id::class.java)).visibility) }
        // a closer before the first opener stays; each pair is cut from its own opener
        assertEquals("a] b", App.removeBrace("a] b [c]"))
    }

    @Test
    fun aSpokenAnswerIsJudgedFromTheRecognizer() {
        // Answer kind 2 is the spoken one, judged from the recognizer's result.
        val test = setUp(0, 2)
        fun say(word: String) {
            test.findViewById<View>(R.id.button_start_speech_recognition).performClick()
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(word))
            })
        }
        // Saying the question's own text is judged right.
        say(text(test, R.id.text_test_question))
        assertEquals("1", text(test, R.id.text_test_count_answer))
        // a wrong word may be retried; 戻る counts it wrong
        test.findViewById<View>(R.id.button_test_next).performClick()
        say("zzz")
        // A wrong word opens a dialog whose retry button shows (3); the negative button ends the
        // attempt.
        assertEquals("リトライ(3)", TestHost.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        TestHost.dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestHost.settle(timeoutMs = 0)
        assertEquals("1", text(test, R.id.text_test_count_wrong))
    }

    @Test
    fun aTypedAnswerIsJudgedWhenDone() {
        // Question kind 1 with answer kind 3 shows the typed answer field. Column 2 of the
        // question row holds the expected word.
        val test = setUp(1, 3)
        val word = test.arrayQuestions[test.current][2]
        // The uppercased word is still counted right, so case is ignored when judging.
        // IME_ACTION_DONE triggers the judging.
        test.findViewById<EditText>(R.id.editText_Answer_type5).apply { setText(word.uppercase()) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("1", text(test, R.id.text_test_count_answer))
        test.findViewById<View>(R.id.button_test_next).performClick()
        test.findViewById<EditText>(R.id.editText_Answer_type5).apply { setText("zzz") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("1", text(test, R.id.text_test_count_wrong))
    }

    @Test
    fun todaysStudyChecksTheWordsStudiesTheWrongOnesTestsThemAndMovesOn() {
        main.findViewById<View>(R.id.button_intro_sub_today).performClick()
        val today = TestHost.next(main, TodayActivity::class.java)
        // Today's study starts at word 1 of a block of 10.
        assertEquals("1", text(today, R.id.button_today_wno))
        assertEquals("10", text(today, R.id.button_today_wtotal))
        today.findViewById<View>(R.id.imageButton_today_start).performClick()
        val check = TestHost.next(today, TodayTestActivity::class.java)

        // every word known but the last
        for (q in 0 until 10) {
            assertEquals("${q + 1}/10", text(check, R.id.text_today_num))
            // The check has two candidates: the last word takes the other one (1→2, 2→1), so
            // exactly one word is marked unknown.
            val right = if (q == 9) check.answer % 2 + 1 else check.answer
            check.findViewById<View>(App.getId("button_today_candidate$right", R.id::class.java)).performClick()
            if (q < 9) check.findViewById<View>(R.id.button_today_next).performClick()
        }
        // That single unknown word is what the check writes to dont_know for this volume.
        assertEquals(1, db("select count(*) from dont_know where vol='kikutan_basic'"))
        assertEquals(View.VISIBLE, check.findViewById<View>(R.id.button_today_gostudy_dontknow).visibility)

        check.findViewById<View>(R.id.button_today_gostudy_dontknow).performClick()
        val study = TestHost.next(check, StudyActivity::class.java)
        // Only the unknown word, rest, is studied, so the card counter reads 1/1.
        assertEquals("1/1", text(study, R.id.text_study_no))
        assertEquals("rest", text(study, R.id.text_wordcard_eng))
        study.findViewById<View>(R.id.button_study_next).performClick()
        TestHost.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(timeoutMs = 0)

        val setup = TestHost.next(study, TestStartActivity::class.java)
        // Conditions 5 and 6 are picked here; the rest of the setup comes from the study path.
        pick(setup, 5, 0)
        pick(setup, 6, 1)
        setup.findViewById<View>(R.id.button_test_start).performClick()
        val test = TestHost.next(setup, TestActivity::class.java)
        TestHost.settle({ text(test, R.id.text_test_num) == "1/1" })
        for (q in 0 until 1) {
            choose(test, true)
            test.findViewById<View>(R.id.button_test_next).performClick()
        }
        // Answering the only question right removes the word from dont_know.
        assertEquals(0, db("select count(*) from dont_know where vol='kikutan_basic'"))
        val result = TestHost.next(test, TestResultActivity::class.java)
        assertEquals("1", text(result, R.id.text_result_answer))
        // The start number moves from 1 to 11, one past the block of 10 words.
        assertEquals(11, App.getUserDefaultInt("recently_today_study_startno_2"))
        // the result screen made again, as on a rotation, moves the start no further
        Robolectric.buildActivity(TestResultActivity::class.java, result.intent).create(Bundle())
        assertEquals(11, App.getUserDefaultInt("recently_today_study_startno_2"))
    }
}
