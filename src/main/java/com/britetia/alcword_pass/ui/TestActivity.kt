/*
 * Runs a vocabulary test screen in which each question has a two-digit type code: the tens digit
 * picks how the question is shown (word, listening, meaning or example sentence) and the units
 * digit picks how it is answered (four choices, speech or typing). onCreate reads the selection
 * and content lists from the intent, wires every control, shows a wait dialog and starts
 * TestQuestionLoader with doAsync. makeQuestionData queries the database and fills three parallel
 * stores: arrayQuestions and arrayAnswerHint with one entry per kept row, and arrayAnswers with
 * one distractor list per multiple-choice question. setQuestionInfo lays out question `current`
 * from its type code and consumes the front of arrayAnswers. Candidate buttons, the text field,
 * the WebView form and the speech callbacks all judge against normalized strings and record
 * outcomes through addAnswer; the next button then advances or hands the counts to
 * TestResultActivity.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.data.db.Word
import com.britetia.util.StudyPlayer

import java.util.Collections
import java.util.Random

import kotlinx.android.synthetic.main.activity_test.*
import kotlinx.android.synthetic.main.layout_progressbar_dialog.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

/**
 * Implements RecognitionListener itself, so the recognizer created in getSpeechInput reports
 * straight back to onReadyForSpeech, onResults and onError.
 */
class TestActivity : AppCompatActivity(), RecognitionListener {

    /**
     * Only read in addAnswer: when the test is not a "today" test, history is stored with bTest
     * true just when element [0][0] is 3.
     */
    lateinit var arraySeletedValue: ArrayList<ArrayList<Int>>
    /**
     * Not read by the test itself; it is passed through unchanged to TestResultActivity.
     */
    var array_contents: ArrayList<Word>? = null
    /**
     * From the "today" extra; when true, every recorded history entry is flagged as a test.
     */
    var bToday = false

    /**
     * One entry per question: [0] number, [1] question text, [2] correct answer, [3] type code
     * such as "34", [4] the row's fifth column, used in sentence audio file names.
     */
    val arrayQuestions: MutableList<List<String>> = ArrayList()
    /**
     * A queue of three-item distractor lists, added only for multiple-choice questions (answer
     * types 1 and 2) and taken from the front by setQuestionInfo, so its order must follow the
     * order of those questions in arrayQuestions.
     */
    val arrayAnswers: MutableList<List<String>> = ArrayList()
    /**
     * One hint per question, added alongside each arrayQuestions entry so both are indexed by
     * current.
     */
    val arrayAnswerHint: MutableList<String> = ArrayList()
    /**
     * The dialog currently on screen (the loading or speech prompt); setQuestionInfo, onError and
     * onResults dismiss it.
     */
    var dialog: DialogInterface? = null

    var current = 0
    /**
     * The requested question count; makeQuestionData stops at this count only when it is below 50.
     */
    var nTotal = 0
    /**
     * Before loading these hold the requested types; setQuestionInfo overwrites them with the
     * current question's digits.
     */
    var nQType = 0
    var nAType = 0
    /**
     * When set, makeQuestionData draws a random type combination for every row instead of using
     * nQType and nAType.
     */
    var bQTypeRandom = false

    var count_answer = 0
    var count_wrong = 0

    /**
     * The candidate button number (1 to 4) that holds the correct answer, compared with each
     * button's tag in checkAnswer.
     */
    var index_answer = 0
    /**
     * Cleared for each question; set by the first answer from a button or the text field so a
     * second tap or Done is ignored.
     */
    var isCheckAnswer = false

    /**
     * The HTML currently in the sentence WebView; it is rebuilt for each sentence question and
     * edited in place to reveal the answer or the hint.
     */
    var strHTML = ""
    /**
     * Reset to 3 for each question; onResults records a wrong spoken answer only when this is 0
     * and otherwise offers TestIncorrectAlert.
     */
    var retry = 3
    var strRan = ""
    /**
     * The expected answer for spoken answers and for the sentence form's input field.
     */
    var strAnswerForSpeech = ""

    /**
     * Played by both play buttons; strAnsMP3 is played after an answer when the setting_playAnswer
     * preference is on.
     */
    var strMP3 = ""
    var strAnsMP3 = ""

    var speech: SpeechRecognizer? = null
    /**
     * Either 0 or SpeechRecognizer.ERROR_NO_MATCH; a non-zero value makes onReadyForSpeech show
     * the "try again" prompt.
     */
    var speechStatus = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // The extra must be present, since casting null to this non-null type throws;
        // array_contents may be absent and then stays null.
        arraySeletedValue = intent.getSerializableExtra("arraySeletedValue") as ArrayList<ArrayList<Int>>
        array_contents = intent.getSerializableExtra("array_contents") as? ArrayList<Word>
        bToday = intent.getBooleanExtra("today", false)

        // Starts the sentence view on an empty page so nothing stale shows before the first
        // question.
        webView_test_sentence.loadData("", "text/html; charset=UTF-8", "UTF-8")

        // This dialog stays up until setQuestionInfo dismisses it once a question is laid out.
        showProgressBarDialog("問題を準備しています。\nしばらくお待ちください。")

        // Buttons 1 to 4 share one handler; checkAnswer tells them apart by their tag.
        for (i in 1..4) {
            getCandidateButton(i).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    checkAnswer(v as Button)
                }
            })
        }

        webView_test_sentence.setBackgroundColor(Color.TRANSPARENT)
        // JavaScript is needed for the page script that focuses the answer field.
        webView_test_sentence.getSettings().setJavaScriptEnabled(true)
        webView_test_sentence.getSettings().setSaveFormData(false)
        webView_test_sentence.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.e("test", "url : " + url)

                super.onPageStarted(view, url, favicon)

                // the sentence form submits its answer to checktest://answer?answer=...
                if (url!!.startsWith("checktest")) {
                    val strAns = url.split("=")[1].replace("+", " ")
                    val answer = getAlphabetOnlyString(strAns)

                    var strReplace = ""

                    // A correct answer shows the expected text in a framed box; a wrong one
                    // strikes through the typed text and shows the expected text in red.
                    if (answer == getAlphabetOnlyString(strAnswerForSpeech)) {
                        addAnswer(true)
                        strReplace = "<span style='display:inline-block; background-color:rgb(255, 246, 246); border:1px solid rgb(193,39,145);'>&nbsp;" + strAnswerForSpeech + "&nbsp;</span>"
                    }
                    else {
                        addAnswer(false)
                        strReplace = "<span style='display:inline-block; background-color:rgb(255, 246, 246); border:1px solid rgb(193,39,145);'><strike>" + answer + "</strike><font color=red>&nbsp;" + strAnswerForSpeech + "&nbsp;</font></span>"
                    }

                    // Cuts from "<input" through the end of "'answer' size=10 value=''>", which is
                    // 26 characters long, so the input field is swapped for the result box.
                    strHTML = strHTML.replaceRange(strHTML.indexOf("<input"), strHTML.indexOf("'answer' size=10 value=''>")+26, strReplace).toString()
                    // Reloading the edited page puts the result in place of the checktest
                    // navigation.
                    view!!.loadData(strHTML, "text/html; charset=UTF-8", "UTF-8")

                }
            }

            // Any load error, such as the checktest navigation failing, puts the current strHTML
            // back on screen.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                view!!.loadData(strHTML, "text/html; charset=UTF-8", "UTF-8")
            }
        })

        button_test_bookmark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                button_test_bookmark.isSelected = !button_test_bookmark.isSelected
                // The bookmark is keyed by the question number in element 0.
                App.setBookmark(arrayQuestions[current][0], !button_test_bookmark.isSelected)
            }
        })

        button_test_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Moves to the next question; after the last one, the counts go to the results
                // screen.
                if (current < nTotal-1) {
                    current++
                    setQuestionInfo() }
                else {
                    val intent = Intent(this@TestActivity, TestResultActivity::class.java)

                    intent.putExtra("count_answer", count_answer)
                    intent.putExtra("count_wrong", count_wrong)
                    intent.putExtra("count_total", nTotal)
                    intent.putExtra("array_contents", array_contents)
                    startActivity(intent)
                    // Finishing removes the test from the back stack, so Back from the results
                    // does not return here.
                    finish()
                }
            }
        })

        button_start_speech_recognition.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getSpeechInput()
            }
        })

        imageButton_test_play.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With free contents the audio is read from the app assets by the file name after
                // the last "/", so ".../x/abc.mp3" opens asset "abc.mp3"; otherwise the full path
                // under filesDir is played.
                if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
                    StudyPlayer.sharedAudioPlayer().play(this@TestActivity.assets.openFd(strMP3.substring(strMP3.lastIndexOf("/") + 1)), null)
                } else {
                    StudyPlayer.sharedAudioPlayer().play(strMP3)
                }
            }
        })

        // The large play button does the same as the small one; setQuestionInfo shows it instead
        // of the small one for listening questions (type 2).
        imageButton_test_play_large.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
                    StudyPlayer.sharedAudioPlayer().play(this@TestActivity.assets.openFd(strMP3.substring(strMP3.lastIndexOf("/") + 1)), null)
                } else {
                    StudyPlayer.sharedAudioPlayer().play(strMP3)
                }
            }
        })

        imageButton_test_hint.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // addAnswer calls this handler through callOnClick even when the button is hidden,
                // and the handler hides the button on its last line, so the reveal runs at most
                // once per question.
                if (imageButton_test_hint.visibility == View.GONE) return

                if (nQType == 4) {
                    // For sentence questions the hint goes into the page as a gray centered line
                    // before the closing div, with full-width parentheses removed, and the page is
                    // reloaded.
                    val strHint = arrayAnswerHint[current].replace("（", "").replace("）", "")
                    strHTML = strHTML.replace("</div>", "<div style='color:gray;' align=center>" + strHint + "</div></div>")
                    webView_test_sentence.loadData(strHTML, "text/html; charset=UTF-8", "UTF-8")
                } else {
                    text_test_hint.visibility = View.VISIBLE
                }

                // The question label is revealed unless either type is 4, whose question text is
                // shown by other means.
                if ((nAType == 4 || nQType == 4) == false) {
                    text_test_question.visibility = View.VISIBLE
                }

                // After the hint, the small play button replaces the large one.
                imageButton_test_play_large.visibility = View.INVISIBLE
                imageButton_test_play.visibility = View.VISIBLE
                imageButton_test_hint.visibility = View.GONE
            }
        })

        editText_Answer_type5.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                // Only the Done action answers; the typed text and the correct answer (element 2)
                // are both normalized by getAlphabetOnlyString before comparing.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isCheckAnswer) return handled

                    isCheckAnswer = true

                    text_test_hint.visibility = View.VISIBLE

                    var answer = getAlphabetOnlyString(editText_Answer_type5.text.toString())

                    addAnswer(answer == getAlphabetOnlyString(arrayQuestions[current][2]))

                    handled = true
                }
                return handled
            }
        })

        // Runs TestQuestionLoader off the main thread after every listener above is in place.
        doAsync(task = TestQuestionLoader(this))
    }

    /**
     * Reads each row of the question query, builds the question text, correct answer and hint for
     * its type, fetches distractors for multiple-choice rows, and appends to the three parallel
     * stores. Column 0 is the number, 1 the part used to filter distractors, 2 the word, 3 the
     * meaning (compared with jap_word), and 4 the string stored as element 4.
     */
    fun makeQuestionData(strQ: String, strLevel: String) {
        // Drops the row limit and empty condition groups so the query returns every matching row,
        // e.g. "where () and x" becomes "where x", and a trailing "where ()" is removed.
        val strSentQuery = strQ.replace("limit 60", "").replace("() and", "").replace("where ()", "")
        // Parenthesised, since the condition is a chain of "or"s.
        val strLevelQuery = if (strLevel.count() > 0) " and (" + strLevel + ")" else ""

        // question type * 10 + answer type
        var arrayQTypeRandom = arrayOf(12, 22, 24, 31, 34, 41, 44, 13, 23, 33, 43)

        var iQType = nQType
        var iAType = nAType

        var strData = ""
        var strHint = ""
        var strCorrect = ""

        var strTable = ""

        Log.d("query", strSentQuery)
        var db = DBHelper.getInstance(App.instance).db!!
        var cursorItem = db.rawQuery(strSentQuery, null)
        cursorItem.moveToFirst()

        while(cursorItem.isAfterLast == false) {
            if (bQTypeRandom) {
                // type 6 only picks from the combinations without a spoken answer
                if (nQType == 6) {
                    // With 11 entries, count-5 is 6, so only indices 0 to 6 (12 to 44) can be
                    // drawn and the four codes ending in 3 are left out.
                    iQType = arrayQTypeRandom[(0..arrayQTypeRandom.count()-5).shuffled().first()]
                }
                else {
                    iQType = arrayQTypeRandom[(0..arrayQTypeRandom.count()-1).shuffled().first()]
                }
                // Splits the code into its digits, e.g. 34 gives question type 3 and answer type
                // 4.
                iAType = iQType.rem(10)
                iQType = iQType.div(10)
            }

            var strNo = cursorItem.getString(0)

            strData = ""
            strHint = ""

            var strWord = ""
            var strSentence = ""

            // Distractors are limited to the same part as this row, or to rows without one when it
            // is null; quotes are doubled so the value fits in the SQL literal.
            strTable = if (cursorItem.getString(1) != null) " and part='" + cursorItem.getString(1).replace("'", "''") + "'" else " and part is null"
            strWord = cursorItem.getString(2)
            strSentence = cursorItem.getString(3)

            var arrayAns = ArrayList<String>()

            // Types 1 and 2 show the word; type 3 shows the meaning with ruby markup flattened, so
            // "<r>X<rt>Y</r>" becomes "X(Y)"; type 4 fetches the example sentence by number.
            when (iQType) {
                1, 2 -> {
                    strData = App.removeBrace(strWord)
                    strWord = strData }
                3 -> {
                    strData = App.removeBrace(strSentence).replace("<r>", "").replace("<rt>", "(").replace("</r>", ")")
                    strSentence = strData }
                4 -> {
                    var queryDetail = "select eng_sen, jap_sen from " + App.volProduct + " where no = '" + strNo + "'"

                    var db = DBHelper.getInstance(App.instance).db!!
                    var cursorItemDetail = db.rawQuery(queryDetail, null)
                    cursorItemDetail.moveToFirst()

                    while(cursorItemDetail.isAfterLast == false) {
                        strWord = App.removeBrace(strWord)

                        if (cursorItemDetail.getString(0) != null) {
                            // Bold markers become 【】 pairs, which setQuestionInfo later turns into
                            // a hidden box or an input field.
                            strData = cursorItemDetail.getString(0).replace("<b>", "【").replace("</b>", "】").replace("□ ", "").replace("<b>A:</b>", "A:").replace("<b>B:</b>", "B:").replace("<b>?</b>", "?").replace("<b>.</b>", ".").replace("<b>!</b>", "!").replace("\n", "<br>")

                            if (cursorItemDetail.getString(1) != null) {
                                // The Japanese sentence becomes the hint, with its 【】 pairs turned
                                // into bold text.
                                strHint = cursorItemDetail.getString(1).replace("\n", "<br>").replace("<em>", "<b>").replace("</em>", "</b>").replace("【", "<b> ").replace("】", " </b>")
                            }
                        }
                        cursorItemDetail.moveToNext()
                    }

                    cursorItemDetail.close()
                    }
            }

            // Rows that yield no question text are skipped and not counted, so fewer than nTotal
            // questions can result.
            if (strData.isEmpty()) {
                cursorItem.moveToNext()
                continue
            }

            // Multiple-choice rows get three random distractors that differ from this row's
            // number, word and meaning, respect the level and part filters, and are grouped so no
            // value repeats.
            if (iAType == 1 || iAType == 2) {
                //4択作成 (正解を含めて4つ）
                var strSql = "select eng_word from " + App.volProduct + " where no!='" + strNo + "' and eng_word!='" + strWord.replace("'", "''") + "' and jap_word!='" + strSentence.replace("'", "''") + "' " + strLevelQuery + " " + strTable + " group by eng_word order by random() limit 3"

                strCorrect = App.removeBrace(strWord)
                var strMean = App.removeBrace(strSentence).replace("<r>", "").replace("<rt>", "(").replace("</r>", ")")

                // Type 1 offers English words and hints with the meaning (sentence questions keep
                // their Japanese sentence); type 2 offers meanings, so the query, correct answer
                // and hint are switched.
                if (iAType == 1) {
                    if (iQType != 4) strHint = strMean
                }
                else if (iAType == 2) {
                    strSql = strSql.replace("select eng_word", "select jap_word").replace("group by eng_word", "group by jap_word")
                    strHint = strCorrect
                    strCorrect = strMean
                }

                Log.d("query", strSql)

                var db = DBHelper.getInstance(App.instance).db!!
                var cursorEach = db.rawQuery(strSql, null)
                cursorEach.moveToFirst()

                while(cursorEach.isAfterLast == false) {
                    var strAnswer = cursorEach.getString(0)

                    arrayAns.add(App.removeBrace(strAnswer))
                    cursorEach.moveToNext()
                }

                cursorEach.close()

                // The fallback takes up to 5 rows, skips values already present and stops as soon
                // as three are held.
                if (arrayAns.count() < 3) {
                    //あまりにも選択肢が無いので、品詞条件を排除して再検索
                    strSql = strSql.replace(strTable, "").replace("limit 3", "limit 5")

                    Log.d("query", strSql)

                    var db = DBHelper.getInstance(App.instance).db!!
                    var cursor = db.rawQuery(strSql, null)
                    cursor.moveToFirst()

                    while(cursor.isAfterLast == false) {
                        var strAnswer = cursor.getString(0)

                        var strAAA = App.removeBrace(strAnswer)
                        if (arrayAns.indexOf(strAAA) == -1) arrayAns.add(strAAA)
                        if (arrayAns.count() == 3) break
                        cursor.moveToNext()
                    }

                    cursor.close()
                }

                // Shuffled here; setQuestionInfo places the correct answer separately on a random
                // button.
                Collections.shuffle(arrayAns)
                arrayAnswers.add(arrayAns)
            }
            else {
                // For spoken and typed answers the correct answer is always the word; 33 uses the
                // word itself as the hint.
                strCorrect = App.removeBrace(strWord)
                var strMean = App.removeBrace(strSentence).replace("<r>", "").replace("<rt>", "(").replace("</r>", ")")

                if (iQType != 4) strHint = strMean
                if (iQType == 3 && iAType == 3) strHint = strCorrect
            }

            // Added once per kept row so the hint index matches arrayQuestions.
            arrayAnswerHint.add(strHint)

            var strPart = cursorItem.getString(4)
            if (strPart == null) strPart = ""

            // The type code is stored as text, e.g. types 3 and 4 give "34", and setQuestionInfo
            // splits it again.
            arrayQuestions.add(listOf(strNo, strData, strCorrect, (iQType * 10 + iAType).toString(), strPart))

            // With nTotal 20 loading stops at 20 questions; at 50 or more, every row of the query
            // is used.
            if (nTotal < 50) {
                if (arrayQuestions.size >= nTotal) {
                    break
                }
            }

            cursorItem.moveToNext()
        }

        cursorItem.close()
    }

    /**
     * Stops any playing audio when the screen leaves the window.
     */
    override fun onDetachedFromWindow() {
        App.stopMP3()
        super.onDetachedFromWindow()
    }

    /**
     * Releases the last recognizer created by getSpeechInput.
     */
    override fun onDestroy() {
        speech?.destroy()
        super.onDestroy()
    }

    /**
     * Lays out question `current`: dismisses any open dialog, resets the answer state, takes the
     * types from the type code, sets each control's visibility, fills the candidates or the
     * sentence page, and works out the expected spoken answer and the audio paths.
     */
    fun setQuestionInfo() {
        val dialog = this@TestActivity.dialog
        dialog?.dismiss()

        App.stopMP3()
        this@TestActivity.setTitle("テスト")
        // Shows progress such as "3/20" for the third of twenty questions.
        text_test_num.text = (current+1).toString() + "/" + nTotal.toString()

        isCheckAnswer = false

        image_answer.visibility = View.INVISIBLE
        image_wrong.visibility = View.INVISIBLE

        // element 3 holds question type * 10 + answer type
        nQType = arrayQuestions[current][3].toInt().div(10)
        nAType = arrayQuestions[current][3].toInt().rem(10)

        with(this@TestActivity) {
            linearLayout_test_candidates.visibility = if (nAType == 1 || nAType == 2) View.VISIBLE else View.INVISIBLE
        }

        button_test_bookmark.isSelected = App.isBookmark(arrayQuestions[current][0])

        text_test_hint.visibility = View.INVISIBLE

        // The hint button is hidden for code 12 and for every type 3 question except 33.
        imageButton_test_hint.visibility = if ((nQType == 1 && nAType == 2) || (nQType == 3 && nAType != 3)) View.GONE else View.VISIBLE
        imageButton_test_play.visibility = if (nQType == 2) View.GONE else View.VISIBLE
        imageButton_test_play_large.visibility = if (nQType == 2) View.VISIBLE else View.GONE

        button_start_speech_recognition.visibility = if (nAType == 3) View.VISIBLE else View.INVISIBLE

        editText_Answer_type5.visibility = if (nAType == 4 && nQType != 4) View.VISIBLE else View.INVISIBLE

        webView_test_sentence.visibility = if (nQType == 4) View.VISIBLE else View.INVISIBLE

        text_test_question.visibility = if (nQType == 2 || nQType == 4) View.INVISIBLE else View.VISIBLE

        retry = 3

        if (linearLayout_test_candidates.visibility == View.VISIBLE) {
            // Example: with index_answer 2, button 1 gets existed[0], button 2 the correct answer,
            // and buttons 3 and 4 get existed[1] and existed[2].
            index_answer = (1..4).shuffled().first()

            Log.e("test", "answer : " + index_answer)

            var existed = arrayAnswers[0]
            var iEx = 0

            for (i in 1..4) {
                getCandidateButton(i).isEnabled = true
                getCandidateButton(i).isSelected = false
                getCandidateButton(i).isActivated = false

                if (i == index_answer) getCandidateButton(i).text = arrayQuestions[current][2]
                else {
                    getCandidateButton(i).text = existed[iEx]
                    iEx++
                }
            }
            // The used distractor list is removed, so the next multiple-choice question finds its
            // own list at the front.
            arrayAnswers.removeAt(0)
        }

        if (nQType == 4) {
            strHTML = arrayQuestions[current][1]

            strHTML = strHTML.replace("□", "")

            // For non-typed answers the bracketed word becomes a box whose text color matches its
            // background, hiding it until checkAnswer or onResults recolor it to rgb(193,39,145).
            if (nAType != 4) {
                strHTML = strHTML.replace("【", "<span style='display:inline-block; background-color:rgb(255, 246, 246); color:rgb(255, 246, 246); border:1px solid rgb(193,39,145); padding:0 5 0 5;'> ")
                strHTML = strHTML.replace("】", " </span>")
            }
            else {
                // For typed answers the first bracketed word becomes the input field whose markup
                // the WebViewClient later cuts out.
                strHTML = strHTML.replaceRange(strHTML.indexOf("【"), strHTML.indexOf("】")+1,
                        "<input " + " style='display:inline-block; background-color:rgb(255, 246, 246); border:1px solid rgb(193,39,145); font-size:17px' " + "autocorrect='off' autocapitalize='off' type='text' style='ime-mode:inactive' name='answer' id='answer' size=10 value=''>" + "  </input>").toString()
                strHTML = strHTML.replace("【", "")
                strHTML = strHTML.replace("】", "")
                // The expected answer is the text between the first bracket pair in the raw data,
                // e.g. "I 【take】 a bus" gives "take".
                strAnswerForSpeech = arrayQuestions[current][1].substring(arrayQuestions[current][1].indexOf("【") + 1, arrayQuestions[current][1].indexOf("】"))
            }

            strHTML = "<html><head><style type='text/css'>html,body {margin: 0;padding: 0;width: 100%;height: 100%;}html {display: table;}body {display: table-cell;vertical-align: middle;text-align: left;-webkit-text-size-adjust: none; } input {border-radius: 0; padding:0;-webkit-appearance: none;}</style></head><body height=100% style=\"background-color:transparent; margin:0px 0 0px 0; font-family:helvetica\"><div width=100%% height=100%% style=\"display:table; margin-left:auto; margin-right:auto;font-size:17px; vertical-align:middle; color:black\" " + "background" + "><form name='question' method='get' action='checktest://answer' align=center>" + strHTML + "</form></div><script>document.getElementById('answer').focus();</script></body></html>"
            webView_test_sentence.loadData(strHTML, "text/html; charset=UTF-8", "UTF-8")

            if (nAType == 4) {
                var imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Opens the keyboard for the sentence input field.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
            }
        }

        // Word-typing questions (answer type 4 with question type other than 3) keep the correct
        // answer in the hidden label for a later reveal; every other case shows element 1.
        if ((nAType == 4 && nQType != 3) == false) {
            text_test_question.text = arrayQuestions[current][1]
        }
        else {
            text_test_question.text = arrayQuestions[current][2]
            text_test_question.visibility = View.INVISIBLE
        }

        // When the hint would repeat the label, code 34 shows the correct English word there
        // instead; for 34 both would otherwise be the meaning.
        if (text_test_question.text != arrayAnswerHint[current]) {
            text_test_hint.text = arrayAnswerHint[current]
        }
        else {
            if (nAType == 4 && nQType == 3) {
                text_test_hint.text = arrayQuestions[current][2]
            }
            else {
                text_test_hint.text = ""
            }
        }

        // Strips tildes, double spaces, punctuation and apostrophes, e.g. "isn't it?" becomes
        // "isnt it".
        if (nAType == 3) {
            strAnswerForSpeech = App.removeBrace(arrayQuestions[current][2], true)
            strAnswerForSpeech = strAnswerForSpeech.replace("～", "")
            strAnswerForSpeech = strAnswerForSpeech.replace("  ", " ")
            strAnswerForSpeech = strAnswerForSpeech.replace(".", "")
            strAnswerForSpeech = strAnswerForSpeech.replace("?", "")
            strAnswerForSpeech = strAnswerForSpeech.replace("!", "")
            strAnswerForSpeech = strAnswerForSpeech.replace(",", "")
            strAnswerForSpeech = strAnswerForSpeech.replace("’", "")
            strAnswerForSpeech = strAnswerForSpeech.replace("'", "")
        }

        // Clears and focuses the answer field and opens the keyboard for typed word answers.
        if (nAType == 4 && nQType != 4) {
            editText_Answer_type5.setText("", TextView.BufferType.NORMAL)
            editText_Answer_type5.requestFocus()

            var imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        }

        if (nQType == 4) {
            var fileName = ""

            // In EITANGO mode sentence audio is named from element 4 and the lowercased answer; if
            // the answer does not start with a to z, element 1 is used instead.
            if (App.isEITANGO) {
                fileName = arrayQuestions[current][2].toLowerCase()

                if (fileName.subSequence(0, 1)[0] < 'a' || fileName.subSequence(0, 1)[0] > 'z') {
                    fileName = arrayQuestions[current][1].toLowerCase()
                }

                // These question numbers are given fixed file names.
                if (App.volProduct.endsWith("1") == true) {
                    if (arrayQuestions[current][0] == "653") fileName = "may2"
                    else if (arrayQuestions[current][0] == "722") fileName = "may2"
                }
                else if (App.volProduct.endsWith("2") == true) {
                    if (arrayQuestions[current][0] == "3769") fileName = "catalog"
                    else if (arrayQuestions[current][0] == "4787") fileName = "drier"
                }

                // Collapses doubled apostrophes so the name matches the file.
                fileName = fileName.replace("''", "'")

                strMP3 = filesDir.path + "/" + App.volProduct + "/" + arrayQuestions[current][4] + "_" + fileName + "_s.mp3"

                // The number is zero-padded to five digits, so 12 gives "_W00012.mp3".
                strAnsMP3 = filesDir.path + "/" + App.volProduct + "/" + App.volProduct + "_W" + String.format("%05d", arrayQuestions[current][0].toInt()) + ".mp3"
            } else {
                // Otherwise the sentence audio uses "_E-P-" and the answer audio "_E-W-" plus the
                // question number.
                strMP3 = filesDir.path + "/" + App.volProduct + "/" + App.volProduct + "_E-P-" + arrayQuestions[current][0] + ".mp3"
                strAnsMP3 = filesDir.path + "/" + App.volProduct + "/" + App.volProduct + "_E-W-" + arrayQuestions[current][0] + ".mp3"
            }
        }
        else {
            if (App.isEITANGO) {
                strMP3 = filesDir.path + "/" + App.volProduct + "/" + App.volProduct + "_W" + String.format("%05d", arrayQuestions[current][0].toInt()) + ".mp3"
            } else {
                strMP3 = filesDir.path + "/" + App.volProduct + "/" + App.volProduct + "_E-W-" + arrayQuestions[current][0] + ".mp3"
            }
            // Non-sentence questions play the same word audio before and after answering.
            strAnsMP3 = strMP3
        }

        // Listening questions play their audio at once, through the large play button's handler.
        if (imageButton_test_play_large.visibility == View.VISIBLE) findViewById<View>(R.id.imageButton_test_play_large).callOnClick()
    }

    /**
     * Handles a candidate tap once per question: disables all four buttons, marks the tapped one,
     * and on a wrong choice also marks the correct button as activated. For sentence questions it
     * reveals the hidden word by recoloring it.
     */
    fun checkAnswer(v: Button) {
        if (isCheckAnswer) return

        isCheckAnswer = true

        Log.e("test", "check answer : " + index_answer + ", " + v.tag)

        for (i in 1..4) {
            getCandidateButton(i).isEnabled = false
        }

        v.isSelected = true
        v.isEnabled = false

        if (v.tag.toString().toInt() == index_answer) {
            v.isActivated = true
            addAnswer(true)
        }
        else {
            v.isActivated = false

            getCandidateButton(index_answer).isEnabled = false
            getCandidateButton(index_answer).isSelected = true
            getCandidateButton(index_answer).isActivated = true

            addAnswer(false)
        }

        if (nQType == 4) {
            strHTML = strHTML.replace(" color:rgb(255, 246, 246);", " color:rgb(193,39,145);")
            webView_test_sentence.loadData(strHTML, "text/html; charset=UTF-8", "UTF-8")
        }

        if (imageButton_test_hint.visibility == View.VISIBLE) findViewById<View>(R.id.imageButton_test_hint).callOnClick()
    }

    fun getCandidateButton(index: Int): Button {
        // Looks up buttons by id name, "button_test_candidate1" to "button_test_candidate4",
        // through App.getId.
        return findViewById<View>(App.getId("button_test_candidate" + index, R.id::class.java)) as Button
    }

    fun ClosedRange<Int>.random() =
            Random().nextInt(endInclusive - start) + start

    /**
     * Records one outcome for the current question: sound, mark, count, history (unless free
     * contents), hint reveal, type-specific reveals, counters on screen, and the answer audio when
     * the setting_playAnswer preference is on.
     */
    fun addAnswer(isAnswer: Boolean) {
        if (nAType == 4) {
            var imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard that typed-answer questions opened.
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
        }

        if (isAnswer) {
            StudyPlayer.sharedAudioPlayer().playAnswer()
            image_answer.visibility = View.VISIBLE
            count_answer += 1
        }
        else {
            StudyPlayer.sharedAudioPlayer().playWrong()
            image_wrong.visibility = View.VISIBLE
            count_wrong += 1
        }

        if (!App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {

            var bTest = true
            if (bToday) {
                bTest = true
            } else {
                // Outside "today" tests, the history entry is flagged as a test only when
                // arraySeletedValue[0][0] is 3.
                bTest = this@TestActivity.arraySeletedValue[0][0] == 3
            }

            App.addTestHistory(arrayQuestions[current][0], isAnswer, bTest)
        }

        // Runs the hint reveal; the handler returns early if its button is already gone.
        findViewById<View>(R.id.imageButton_test_hint).callOnClick()

        // Code 34 also shows its hint, which setQuestionInfo set to the correct word.
        if (nAType == 4 && nQType == 3) {
            text_test_hint.visibility = View.VISIBLE
        }
        // Code 24 shows the question label, which holds the correct answer for this type.
        if (nAType == 4 && nQType == 2) {
            text_test_question.visibility = View.VISIBLE
        }

        // Hides the speech button so no second spoken answer can start.
        button_start_speech_recognition.visibility = View.INVISIBLE

        with(this@TestActivity) {
            text_test_count_answer.text = count_answer.toString()
            text_test_count_wrong.text = count_wrong.toString()
        }

        if (App.getUserDefaultBoolean("setting_playAnswer")) {
            if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
                StudyPlayer.sharedAudioPlayer().play(this@TestActivity.assets.openFd(strAnsMP3.substring(strAnsMP3.lastIndexOf("/") + 1)), null)
            } else {
                StudyPlayer.sharedAudioPlayer().play(strAnsMP3)
            }
        }
    }

    /**
     * Destroys the previous recognizer and creates a new one for each attempt, listening for
     * free-form US English.
     */
    fun getSpeechInput() {
        speech?.destroy()
        speech = SpeechRecognizer.createSpeechRecognizer(this)
        speech?.setRecognitionListener(this)

        var recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.packageName)

        speech?.startListening(recognizerIntent)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBeginningOfSpeech() {
        Log.e("speech","onBeginningOfSpeech")
    }

    override fun onBufferReceived(buffer: ByteArray?) {
        Log.e("speech","onBufferReceived")
    }

    override fun onEndOfSpeech() {
        Log.e("speech","End")
    }

    /**
     * Permission errors show the microphone message; a no-match sets speechStatus and listens
     * again, so the next prompt asks for a retry; other errors are only logged.
     */
    override fun onError(error: Int) {
        dialog?.dismiss()
        Log.e("speech", "FAILED " + getErrorText(error))
        when (error) {
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                alert(getString(R.string.mic_grant_message)).show() }
            SpeechRecognizer.ERROR_NO_MATCH -> {
                speechStatus = SpeechRecognizer.ERROR_NO_MATCH
                getSpeechInput() }
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        Log.e("speech","onEvent")
    }

    override fun onPartialResults(partialResults: Bundle?) {
        Log.e("speech","onPartialResults")
    }

    /**
     * Shows the prompt dialog while listening; onResults or onError dismisses it.
     */
    override fun onReadyForSpeech(params: Bundle?) {
        Log.e("speech","onReadyForSpeech " + speechStatus)

        if (speechStatus != 0) showProgressBarDialog("もう一度発音してください")
        else showProgressBarDialog("発音してください")
    }

    override fun onRmsChanged(rmsdB: Float) {
    }

    /**
     * Lowercases, collapses double spaces in one pass (four spaces become two), trims, and removes
     * only ".", ",", "!" and "?"; e.g. "  Take off, please!" becomes "take off please".
     * Apostrophes and hyphens are kept.
     */
    fun getAlphabetOnlyString(org: String): String {
        var value = org.toLowerCase()
        value = value.replace("  ", " ")
        value = value.trim()

        value = value.replace(".", "")
        value = value.replace(",", "")
        value = value.replace("!", "")
        value = value.replace("?", "")

        return  value
    }

    /**
     * Shows a non-cancelable dialog with the progress layout and the given message, keeping it in
     * dialog for later dismissal.
     */
    fun showProgressBarDialog(message: String) {
        dialog = alert {
            customView = layoutInflater.inflate(R.layout.layout_progressbar_dialog, null).apply { loading_msg.text = message }
            isCancelable = false
        }.show()
    }

    override fun onResults(results: Bundle?) {
        dialog?.dismiss()
        // A result ends any no-match retry: the next question asks afresh.
        speechStatus = 0
        // "results_recognition" is the key of SpeechRecognizer.RESULTS_RECOGNITION; the bundle is
        // required here.
        val matches = results!!.getStringArrayList("results_recognition")
        // Only the top match is judged. It counts as correct if it matches the correct answer, the
        // question text, or the spoken answer the question asks for.
        var text = matches[0]
        text = getAlphabetOnlyString(text)

        Log.e("speech", "onResult " + text)

        // Sentence questions reveal the hidden word whatever the outcome.
        if (nQType == 4) {
            strHTML = strHTML.replace(" color:rgb(255, 246, 246);", " color:rgb(193,39,145);")
            webView_test_sentence.loadData(strHTML, "text/html; charset=UTF-8", "UTF-8")
        }

        if (text == getAlphabetOnlyString(arrayQuestions[current][2]) || text == getAlphabetOnlyString(arrayQuestions[current][1]) ||
                text == getAlphabetOnlyString(strAnswerForSpeech)) {
            addAnswer(true)
        }
        else {
            if (retry == 0) {
                addAnswer(false)
            }
            else {
                // The recognized text is shown. Retry listens again, and 戻る counts the answer wrong.
                alert(TestIncorrectAlert(this, text)).show()
            }
        }
    }

    /**
     * Maps SpeechRecognizer error codes to text that onError only writes to the log.
     */
    fun getErrorText(errorCode: Int): String {
        return when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO                    -> "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT                   -> "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK                  -> "Network error"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT          -> "Network timeout"
            SpeechRecognizer.ERROR_NO_MATCH                 -> "No match"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY          -> "RecognitionService busy"
            SpeechRecognizer.ERROR_SERVER                   -> "error from server"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT           -> "No speech input"
            else                                            -> "Didn't understand, please try again."
        }
    }
}
