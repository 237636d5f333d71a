/*
 * Shows one vocabulary card at a time from items. The user can page through the cards, toggle
 * English, Japanese and pronunciation text, play word and sentence audio, bookmark, and test
 * pronunciation by speech recognition. onCreate styles the bar from the type extra and wires the
 * buttons and WebView; initContents then fills items and makeView draws the card at App.current,
 * the shared index that goNextWord and goNextUnit move before redrawing. makeView also builds the
 * detail HTML and starts audio, and onComplete chains a second clip while isAutoPlay holds.
 * Pronunciation runs getSpeechInput, then a ProgressBarDialogBuilder prompt from onReadyForSpeech,
 * then onResults comparing against strAnswer.
 */
package com.britetia.alcword_pass.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.support.constraint.ConstraintLayout
import android.support.constraint.Guideline
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.data.db.Word
import com.britetia.data.db.WordDB
import com.britetia.data.db.parseList
import com.britetia.util.CONTENTS_TYPE
import com.britetia.util.StudyPlayer
import com.britetia.util.StudyPlayerListener
import java.io.Serializable
import java.util.ArrayList
import java.util.regex.Pattern
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.db.select
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.yesButton
import org.jetbrains.anko.AlertBuilder

// Fills the progress dialog shown by StudyActivity.showProgressBarDialog
class ProgressBarDialogBuilder(private val activity: StudyActivity, private val message: String)
        : Function1<AlertBuilder<out DialogInterface>, Unit> {
    // Stops speech recognition when the dialog is cancelled
    inner class CancelledListener : Function1<DialogInterface, Unit> {
        /**
         * Reached through builder.onCancelled when the prompt is cancelled, for example by the
         * back key, so listening ends together with the prompt; the ?. call does nothing while no
         * recognizer has been created yet.
         */
        override fun invoke(it: DialogInterface) {
            activity.speech?.stopListening()
        }
    }

    /**
     * Inflates the prompt layout with no parent, puts message into its loading_msg text and
     * attaches CancelledListener; showProgressBarDialog hands this builder to Anko's alert and
     * keeps the returned dialog so onResults and onError can dismiss it.
     */
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView = activity.layoutInflater.inflate(R.layout.layout_progressbar_dialog, null).apply {
            findViewById<TextView>(R.id.loading_msg).text = message
        }
        builder.onCancelled(CancelledListener())
    }
}

/**
 * The activity is its own StudyPlayerListener and RecognitionListener, so clip completion and
 * every speech-recognition callback arrive on this instance, in the methods near the end of the
 * class.
 */
class StudyActivity : AppCompatActivity(), StudyPlayerListener, RecognitionListener {
    /**
     * Auto-play order, read once at construction; makeView plays anything only when it is below 4,
     * and onComplete chains a second clip only for 0 (word, then sentence) and 1 (sentence, then
     * word).
     */
    val mp3Order: Int
    /**
     * One entry per unit; day is 1-based, so the current unit is contentData.get(day - 1), and day
     * must lie between 1 and contentData.size for that call to succeed.
     */
    val contentData: List<Word>

    /**
     * Current unit number, set from the recently_study_unit setting in onCreate's contents branch
     * and in goNextUnit, and read by the next and previous unit menu actions to compute the
     * neighbour.
     */
    var day: Int = 0

    /**
     * Row range handed to readContentsDetailData: taken from the intent in onCreate, or recomputed
     * by goNextUnit from a count and min(rowid) query for the chosen unit.
     */
    var start_rowid: Int = 0
    var word_cnt: Int = 0
    /**
     * Cards of the current session, indexed by App.current; initContents replaces the whole list
     * and makeView reads it, so initContents must run before the first makeView or the lateinit
     * access throws.
     */
    lateinit var items: ArrayList<Word>
    /**
     * Compared with CONTENTS_TYPE ordinals throughout to pick the title, the data source, the menu
     * and the extras sent to the test screen.
     */
    var type: Int = 0

    /**
     * Replaced by a new recognizer on every getSpeechInput call; onDestroy destroys whichever one
     * is current.
     */
    var speech: SpeechRecognizer? = null
    /**
     * 0 for a fresh attempt, set by the exercise button; onError stores 7 before retrying so
     * onReadyForSpeech shows the second prompt text instead of the first.
     */
    var speechStatus: Int = 0
    /**
     * Word number passed to readDataForStudy when the screen is opened from search.
     */
    var search_wno = ""

    /**
     * Pronunciation target: makeView sets it to the displayed English word lower-cased with every
     * "～" removed, and onResults needs an exact match, so a card showing "Apple" expects "apple".
     */
    var strAnswer = ""

    /**
     * Runs at construction, before onCreate; toInt throws NumberFormatException if the stored
     * auto-play setting is not a whole number, so that setting must hold one.
     */
    init {
        contentData = App.instance.contentData
        speechStatus = 0
        mp3Order = App.getUserDefaultString("setting_autoPlayExOrder").toInt()
    }

    /**
     * mp3Order % 2 as computed in makeView: 0 means the word clip plays first, 1 the sentence
     * clip.
     */
    var mp3OrderCurrent: Int = 0
    /**
     * True after makeView starts automatic playback; the word button, sentence taps and onComplete
     * clear it, so a manually started clip never chains another one.
     */
    var isAutoPlay: Boolean = true

    /**
     * Order matters here: listeners are registered before initContents because they read items
     * only when tapped, and the WebView client, JavaScript and the "app" interface are set before
     * makeView loads the first page, so toggle scripts and onclick handlers work in it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_study)

        // Copy of the launching intent; all extras below are read from it, with 0 as the default
        // for missing ints.
        val intent = Intent(getIntent())
        type = intent.getIntExtra("type", 0)
        // In this mode the chant screen cannot be reached from the card.
        if (App.isEITANGO) {
            val chant_button = findViewById<ImageButton>(R.id.button_study_chant)
            chant_button.visibility = View.GONE
        }
        // Bookmark mode resumes at bookmark_pos; search mode starts at 0 and hides paging and the
        // counter, so the user stays on the searched card.
        if (type == CONTENTS_TYPE.STUDY_TYPE_BOOKMARK.ordinal) {
            App.current = intent.getIntExtra("bookmark_pos", 0)
        } else if (type == CONTENTS_TYPE.STUDY_TYPE_SEARCH.ordinal) {
            App.current = 0
            search_wno = intent.getStringExtra("search_wno")

            getSupportActionBar()!!.setTitle("検索")
            getSupportActionBar()!!.setSubtitle(null)
            getSupportActionBar()!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#e8c871")))
            // setStatusBarColor exists from Lollipop (API 21) on and only takes effect when the
            // window draws the system bar backgrounds, hence the flag is added first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow()
                        .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                getWindow().setStatusBarColor(Color.parseColor("#e8c871"))
            }
            val next_button = findViewById<ImageButton>(R.id.button_study_next)
            next_button.visibility = View.INVISIBLE
            val prev_button = findViewById<ImageButton>(R.id.button_study_prev)
            prev_button.visibility = View.INVISIBLE
            val no_text = findViewById<TextView>(R.id.text_study_no)
            no_text.visibility = View.INVISIBLE
        } else {
            // Every mode except bookmark and search uses this range, though with USE_FREE_CONTENTS
            // set initContents ignores it and reads 16 rows from rowid 1.
            start_rowid = intent.getIntExtra("start_rowid", 0)
            word_cnt = intent.getIntExtra("word_cnt", 0)

            // Review mode colours the bar and the status bar with rgb(249, 122, 90), the same
            // colour makeView uses for the part badge.
            if (type == CONTENTS_TYPE.STUDY_TYPE_DONT_KNOW.ordinal) {
                getSupportActionBar()!!.setTitle("復習")
                getSupportActionBar()!!.setSubtitle(null)
                getSupportActionBar()!!.setBackgroundDrawable(
                        ColorDrawable(Color.rgb(0xF9, 0x7A, 0x5A))
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow()
                            .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    getWindow().setStatusBarColor(Color.rgb(0xF9, 0x7A, 0x5A))
                }
            } else if (type == CONTENTS_TYPE.STUDY_TYPE_TODAY_WRONG.ordinal || type == CONTENTS_TYPE.STUDY_TYPE_TODAY_ALL.ordinal) {
                // Both today modes share one title and colour; they differ only in initContents,
                // where the wrong-only mode filters items by the dont_know table.
                getSupportActionBar()!!.setTitle("今日の学習 - STEP2 学習")
                getSupportActionBar()!!.setSubtitle(null)
                getSupportActionBar()!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#e8c871")))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow()
                            .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    getWindow().setStatusBarColor(Color.parseColor("#e8c871"))
                }
            } else {
                // The unit menu's next and previous steps count from day in every volume.
                day = App.getUserDefaultInt("recently_study_unit")
                // The title and subtitle come from the unit only outside EITANGO; in EITANGO the
                // bar is left unchanged here.
                if (App.isEITANGO == false) {

                    val contents = contentData.get(day - 1)
                    val unit = contents.title

                    getSupportActionBar()!!.setTitle("DAY " + day)
                    getSupportActionBar()!!.setSubtitle(unit.toString())
                }
            }
        }


        // Flips the selection, then passes App.setBookmark the current word's no together with the
        // inverse of the new selection state; the button state is redrawn from App.isBookmark on
        // every makeView.
        findViewById<ImageButton>(R.id.button_wordcard_bookmark)
                .setOnClickListener {
                    val button = findViewById<ImageButton>(R.id.button_wordcard_bookmark)
                    button.setSelected(!it.isSelected)
                    val id: String = items.get(App.current).no
                    App.setBookmark(id, !button.isSelected)
                }
        // Stops any clip and clears isAutoPlay, so the word plays once and onComplete does not
        // chain the sentence after it.
        findViewById<Button>(R.id.button_wordcard_play_word)
                .setOnClickListener {
                    StudyPlayer.sharedAudioPlayer().stop()
                    isAutoPlay = false

                    playWord()
                }
        // Both arrows go through goNextWord, which clamps the index and redraws.
        findViewById<ImageButton>(R.id.button_study_next)
                .setOnClickListener {
                    goNextWord(false)
                }
        findViewById<ImageButton>(R.id.button_study_prev)
                .setOnClickListener {
                    goNextWord(true)
                }
        // Initial toggle states come from settings; makeView turns them into view visibility and
        // the click handlers below flip them.
        val eng_button = findViewById<ImageButton>(R.id.button_study_eng)
        eng_button.setSelected(App.getUserDefaultBoolean("setting_showEng"))
        val jap_button = findViewById<ImageButton>(R.id.button_study_jap)
        jap_button.setSelected(App.getUserDefaultBoolean("setting_showJap"))
        val pro_button = findViewById<ImageButton>(R.id.button_study_pro)
        pro_button.setSelected(App.getUserDefaultBoolean("setting_showIPA"))

        // Keeps two renderings in step: the native English text views and the eng-class spans
        // inside the WebView, switched through the engshow and enghide functions makeView writes
        // into the page head; the script result is ignored.
        findViewById<ImageButton>(R.id.button_study_eng)
                .setOnClickListener {
                    val button = findViewById<ImageButton>(R.id.button_study_eng)
                    button.setSelected(!button.isSelected())
                    val eng_text = findViewById<TextView>(R.id.text_wordcard_eng)
                    eng_text.visibility = if (button.isSelected()) View.VISIBLE else View.GONE
                    val ex_eng_text = findViewById<TextView>(R.id.text_wordcard_ex_eng)
                    ex_eng_text.visibility = if (button.isSelected()) View.VISIBLE else View.GONE
                    if (button.isSelected()) {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:engshow();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    } else {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:enghide();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    }
                }
        // Same as the English toggle but for the Japanese views and the jap-class elements, which
        // in the page include the whole meaning block as well as example translations.
        findViewById<ImageButton>(R.id.button_study_jap)
                .setOnClickListener {
                    val button = findViewById<ImageButton>(R.id.button_study_jap)
                    button.setSelected(!button.isSelected())
                    val jap_text = findViewById<TextView>(R.id.text_wordcard_jap)
                    jap_text.visibility = if (button.isSelected()) View.VISIBLE else View.GONE
                    val ex_jap_text = findViewById<TextView>(R.id.text_wordcard_ex_jap)
                    ex_jap_text.visibility = if (button.isSelected()) View.VISIBLE else View.GONE

                    if (button.isSelected()) {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:japshow();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    } else {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:japhide();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    }
                }
        // Pronunciation exists only as a native view, so no script call is needed.
        findViewById<ImageButton>(R.id.button_study_pro)
                .setOnClickListener {
                    val button = findViewById<ImageButton>(R.id.button_study_pro)
                    button.setSelected(!button.isSelected())
                    val pron_text = findViewById<TextView>(R.id.text_wordcard_pron)
                    pron_text.visibility = if (button.isSelected()) View.VISIBLE else View.GONE
                }
        // Opens ChantActivity for the current card's day parsed as an int; audio is stopped first
        // so the card's clip does not keep playing behind the new screen.
        findViewById<ImageButton>(R.id.button_study_chant)
                .setOnClickListener {
                    StudyPlayer.sharedAudioPlayer().stop()

                    val nextIntent = Intent(this@StudyActivity, ChantActivity::class.java)
                    nextIntent.putExtra("day", items.get(App.current).day.toInt())
                    startActivity(nextIntent)
                }

        // Tapping the native English example plays the sentence clip; the page's app.playex also
        // lands here through callOnClick, so both paths clear isAutoPlay.
        val ex_eng_text = findViewById<TextView>(R.id.text_wordcard_ex_eng)
        ex_eng_text.onClick {
            isAutoPlay = false
            playSentence()

        }
        val ex_jap_text = findViewById<TextView>(R.id.text_wordcard_ex_jap)
        ex_jap_text.onClick {
        }
        // When showing, sizes the WebView to the card height minus the button row height minus the
        // guideline's y, e.g. 1600 - 200 - 640 = 760 px, the space between guideline and buttons;
        // those heights are 0 before layout, which is why onStart triggers this from a pre-draw
        // listener.
        findViewById<ImageButton>(R.id.button_wordcard_show_detail)
                .setOnClickListener {
                    val v = findViewById<WebView>(R.id.webview_wordcard)
                    if (v.visibility == View.GONE) {
                        val button = findViewById<ImageButton>(R.id.button_wordcard_show_detail)
                        button.setSelected(true)
                        run {
                            val v = findViewById<WebView>(R.id.webview_wordcard)
                            val p = v.layoutParams
                            p.height = findViewById<ConstraintLayout>(R.id.constraintLayout_wordcard)
                                    .height -
                                    findViewById<LinearLayout>(R.id.linearLayout_wordcard_buttons)
                                            .height -
                                    findViewById<Guideline>(R.id.guideline_study_basic).y.toInt()
                            v.layoutParams = p
                        }
                        run {
                            val v = findViewById<WebView>(R.id.webview_wordcard)
                            v.visibility = View.VISIBLE
                        }
                    } else {
                        val button = findViewById<ImageButton>(R.id.button_wordcard_show_detail)
                        button.setSelected(false)
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.visibility = View.GONE
                    }
                }

        // Resets speechStatus so the first prompt text is used, then starts a new recognition
        // session.
        findViewById<ImageButton>(R.id.button_wordcard_pro_exercise)
                .setOnClickListener {
                    speechStatus = 0
                    getSpeechInput()
                }

        // Places the guideline at 40% of the parent, the offset that the detail height calculation
        // subtracts.
        findViewById<Guideline>(R.id.guideline_study_basic).setGuidelinePercent(0.40f)

        run {
            val v = findViewById<WebView>(R.id.webview_wordcard)
            val settings = v.settings
            // Needed for the toggle functions in the page head and for the onclick handlers that
            // call the "app" interface.
            settings.javaScriptEnabled = true
        }
        run {
            val v = findViewById<WebView>(R.id.webview_wordcard)
            // Each loadDataWithBaseURL replaces the document and its inline display styles, so
            // once the new page has loaded the current English and Japanese toggle states are
            // pushed into it again.
            v.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    val button = findViewById<ImageButton>(R.id.button_study_eng)
                    if (button.isSelected()) {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:engshow();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    } else {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:enghide();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    }
                    val button1 = findViewById<ImageButton>(R.id.button_study_jap)
                    if (button1.isSelected()) {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:japshow();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    } else {
                        val v = findViewById<WebView>(R.id.webview_wordcard)
                        v.evaluateJavascript(
                                "javascript:japhide();",
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(jsResult: String) {}
                                }
                        )
                    }
                }
            }
        }
        run {
            val v = findViewById<WebView>(R.id.webview_wordcard)
            val settings = v.settings
            settings.domStorageEnabled = true
        }
        val v = findViewById<WebView>(R.id.webview_wordcard)
        // Registered as "app" to match onclick='app.playex();' and onclick='app.playex2();' in
        // makeView's HTML; an added interface only appears in pages loaded after it, so this must
        // precede the first load.
        v.addJavascriptInterface(
                WebViewJavaScriptInterface(this@StudyActivity),
                "app"
        )

        // initContents must precede makeView because makeView indexes items; thisContext is
        // published only after the first card is drawn.
        initContents()
        makeView()
        StudyActivity.thisContext = this
    }

    inner class WebViewJavaScriptInterface(private val context: Context) {
        @JavascriptInterface
        fun playex() {
            val ex_eng_text = this@StudyActivity.findViewById<TextView>(R.id.text_wordcard_ex_eng)
            ex_eng_text.callOnClick()
        }

        @JavascriptInterface
        fun playex2() {
            this@StudyActivity.playSentence2()
        }
    }

    /**
     * Free contents always get the study_today menu; otherwise contents mode gets the study menu,
     * search mode gets none and the remaining modes get study_today. Returning true shows whatever
     * was inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
            getMenuInflater().inflate(R.menu.study_today, menu)
        } else {
            if (type == CONTENTS_TYPE.STUDY_TYPE_FROM_CONTENTS.ordinal) {
                this.menuInflater.inflate(R.menu.study, menu)
            } else if (type != CONTENTS_TYPE.STUDY_TYPE_SEARCH.ordinal) {
                this.menuInflater.inflate(R.menu.study_today, menu)
            }
        }
        return true
    }

    /**
     * The listener runs once just before the next draw, when the card container has been measured,
     * so the simulated detail click computes a real height; it removes itself so it does not fire
     * on every frame.
     */
    override fun onStart() {
        super.onStart()
        findViewById<ConstraintLayout>(R.id.constraintlayout_jap)
                .getViewTreeObserver()
                .addOnPreDrawListener(
                        object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                // Opens the detail view automatically when the setting asks for
                                // it.
                                if (App.getUserDefaultBoolean("setting_showDetail")) {
                                    findViewById<ImageButton>(R.id.button_wordcard_show_detail)
                                            .callOnClick()
                                }
                                findViewById<ConstraintLayout>(R.id.constraintlayout_jap)
                                        .getViewTreeObserver()
                                        .removeOnPreDrawListener(this)
                                return true
                            }
                        }
                )
    }

    /**
     * The unit actions wrap around: with 30 units, next from day 30 stores 1 and previous from day
     * 1 stores 30; goNextUnit then reads the stored value back and reloads the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance and closes
            // the activities above it instead of stacking a new one.
            R.id.action_gohome -> {
                val i = Intent(this, MainActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(i)
                return true
            }
            R.id.action_nextunit -> {
                if (day == contentData.size) {
                    App.setUserDefaultInt(1, "recently_study_unit")
                } else {
                    App.setUserDefaultInt(day + 1, "recently_study_unit")
                }
                goNextUnit()
                return true
            }
            R.id.action_prevunit -> {
                if (day == 1) {
                    App.setUserDefaultInt(contentData.size, "recently_study_unit")
                } else {
                    App.setUserDefaultInt(day - 1, "recently_study_unit")
                }
                goNextUnit()
                return true
            }
            R.id.action_gotest -> {
                goTest()
                return true
            }
            else -> return true
        }
    }

    /**
     * Stops playback when the window detaches, so no card audio continues after the screen goes
     * away.
     */
    override fun onDetachedFromWindow() {
        StudyPlayer.sharedAudioPlayer().stop()
        super.onDetachedFromWindow()
    }

    /**
     * Builds the word clip source for the current card: EITANGO uses
     * files/<volProduct>/<volProduct>_W plus no padded to five digits (no "42" gives _W00042.mp3);
     * free contents read <volProduct>_E-W-<no>.mp3 from assets; other volumes read that same name
     * from the files directory. StudyPlayer reports completion to this activity.
     */
    fun playWord() {
        if (App.isEITANGO) {
            StudyPlayer.sharedAudioPlayer()
                    .play(
                            this.getFilesDir().getPath() + "/" + App.volProduct + "/" +
                                    App.volProduct +
                                    "_W" +
                                    String.format("%05d", items.get(App.current).no.toInt()) +
                                    ".mp3",
                            this
                    )
        } else {
            // Free content is bundled with the app, so it is opened as an asset descriptor rather
            // than a file path.
            if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
                StudyPlayer.sharedAudioPlayer()
                        .play(
                                assets.openFd(
                                        App.volProduct +
                                                "_E-W-" +
                                                items.get(App.current).no +
                                                ".mp3"
                                ),
                                this
                        )
            } else {
                StudyPlayer.sharedAudioPlayer()
                        .play(
                                this.getFilesDir().getPath() + "/" + App.volProduct + "/" +
                                        App.volProduct +
                                        "_E-W-" +
                                        items.get(App.current).no +
                                        ".mp3",
                                this
                        )
            }
        }
    }

    /**
     * Stops the current clip first, so a tap cuts off whatever was playing.
     */
    fun playSentence() {
        StudyPlayer.sharedAudioPlayer().stop()

        if (App.isEITANGO) {
            // EITANGO sentence files are named by level and word: the word is lower-cased with
            // doubled apostrophes collapsed, so level "3" and word "Don''t" give
            // files/<volProduct>/3_don't_s.mp3.
            var eng_no = items.get(App.current).eng_word
            // For a few listed word numbers per volume, the file stem is replaced with a fixed
            // name instead of the word.
            if (App.volProduct.endsWith("1")) {
                if (items.get(App.current).no.equals("653")) {
                    eng_no = "may2"
                } else if (items.get(App.current).no.equals("722")) {
                    eng_no = "may2"
                }
            } else if (App.volProduct.endsWith("2")) {
                if (items.get(App.current).no.equals("3769")) {
                    eng_no = "catalog"
                } else if (items.get(App.current).no.equals("4787")) {
                    eng_no = "drier"
                }
            }
            eng_no = eng_no.replace("''", "'")
            eng_no = eng_no.toLowerCase()
            StudyPlayer.sharedAudioPlayer()
                    .play(
                            this.getFilesDir().getPath() +
                                    "/" +
                                    App.volProduct +
                                    "/" +
                                    items.get(App.current).level +
                                    "_" +
                                    eng_no +
                                    "_s.mp3",
                            this
                    )
        } else {
            if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
                StudyPlayer.sharedAudioPlayer()
                        .play(
                                assets.openFd(
                                        App.volProduct +
                                                "_E-P-" +
                                                items.get(App.current).no +
                                                ".mp3"
                                ),
                                this
                        )
            } else {
                StudyPlayer.sharedAudioPlayer()
                        .play(
                                this.getFilesDir().getPath() + "/" + App.volProduct + "/" +
                                        App.volProduct +
                                        "_E-P-" +
                                        items.get(App.current).no +
                                        ".mp3",
                                this
                        )
            }
        }
    }

    /**
     * Plays the clip named by sno zero-padded to four digits, e.g. sno "7" gives _S0007.mp3;
     * outside EITANGO it only stops the player.
     */
    fun playSentence2() {
        StudyPlayer.sharedAudioPlayer().stop()
        if (App.isEITANGO) {
            StudyPlayer.sharedAudioPlayer()
                    .play(
                            this.getFilesDir().getPath() + "/" + App.volProduct + "/" +
                                    App.volProduct +
                                    "_S" +
                                    String.format("%04d", items.get(App.current).sno.toInt()) +
                                    ".mp3",
                            this
                    )
        }
    }

    /**
     * Reloads the screen for the unit stored in recently_study_unit: returns to the first card,
     * finds how many rows the unit has and where they start, then rebuilds items and redraws.
     */
    fun goNextUnit() {
        App.current = 0
        day = App.getUserDefaultInt("recently_study_unit")

        var select = ""
        // EITANGO units are matched by the category and level of their contentData entry, other
        // volumes by the day column.
        if (App.isEITANGO) {
            select =
                    "select count(*), min(rowid) from " +
                            App.volProduct +
                            " where category='" +
                            contentData.get(day - 1).category +
                            "' and level='" +
                            contentData.get(day - 1).level + "'"
        } else {
            select =
                    "select count(*), min(rowid) from " +
                            App.volProduct +
                            " where day='" + day + "'"
        }

        // A count(*) query returns exactly one row even when nothing matches, so moveToFirst
        // succeeds and word_cnt becomes 0 for an empty unit.
        val cursor = DBHelper.getInstance(App.instance).db.rawQuery(select, null)
        if (cursor.moveToFirst()) {
            word_cnt = cursor.getInt(0)
            start_rowid = cursor.getInt(1)
        }

        // Closed before initContents runs its own queries.
        cursor.close()

        initContents()
        makeView()

        // Title refresh for the new unit, mirroring onCreate's contents branch.
        if (App.isEITANGO == false) {
            day = App.getUserDefaultInt("recently_study_unit")

            val contents = contentData.get(day - 1)
            val unit = contents.title

            getSupportActionBar()!!.setTitle("Day " + day)
            getSupportActionBar()!!.setSubtitle(unit.toString())
        }
    }

    /**
     * Moves the shared index one step and redraws; the early returns leave the card on screen
     * unchanged.
     */
    fun goNextWord(bPrev: Boolean = false) {
        if (bPrev) {
            App.current--
        } else {
            App.current++
        }
        // Stepping back from the first card stays there without redrawing.
        if (App.current < 0) {
            App.current = 0
            return
        }
        // Past the last card the index steps back and GoNextWordAlert is shown instead of
        // wrapping: with 10 items, next at index 9 gives 10, which equals the size. makeView
        // leaves next enabled on the last card only for free contents and the today modes, so only
        // those reach this alert from the button.
        if (findViewById<ImageButton>(R.id.button_study_next).isEnabled()) {
            if (App.current == items.size) {
                App.current--
                alert(GoNextWordAlert(this)).show()
                return
            }
        }
        // Keeps the index at most size - 1 for any other overshoot.
        if (App.current >= items.size) App.current = items.size - 1
        // Stops the old card's audio before makeView may start the new one.
        StudyPlayer.sharedAudioPlayer().stop()
        makeView()
    }

    /**
     * Bookmark mode sends only a flag; other modes send the current items list (ArrayList is
     * Serializable) plus whether the session is one of the today modes.
     */
    fun goTest() {
        val nextIntent = Intent(this, TestStartActivity::class.java)

        if (type == CONTENTS_TYPE.STUDY_TYPE_BOOKMARK.ordinal) {
            nextIntent.putExtra("bookmark", true)
        } else {
            nextIntent.putExtra("today_contents", items as Serializable)
            nextIntent.putExtra(
                    "today",
                    (type == CONTENTS_TYPE.STUDY_TYPE_TODAY_ALL.ordinal || type == CONTENTS_TYPE.STUDY_TYPE_TODAY_WRONG.ordinal)
            )
        }

        startActivity(nextIntent)
        // Audio is stopped after the test screen has been started.
        StudyPlayer.sharedAudioPlayer().stop()
    }

    /**
     * Rebuilds items for the current type; every branch replaces the list, and the free-content
     * branch and the today modes also reset the index to 0.
     */
    fun initContents() {
        if (type == CONTENTS_TYPE.STUDY_TYPE_BOOKMARK.ordinal) {
            val db = WordDB()
            items = ArrayList(db.readDataForBookmark())
        } else if (type == CONTENTS_TYPE.STUDY_TYPE_SEARCH.ordinal) {
            val db = WordDB()
            items = ArrayList(db.readDataForStudy(search_wno))
        } else if (type == CONTENTS_TYPE.STUDY_TYPE_DONT_KNOW.ordinal) {
            // Review mode reads this volume's ids from the dont_know table of the database
            // returned by getInstanceH, then loads the matching rows of the volume table.
            val ids = ArrayList<String>()
            var select = "SELECT id FROM dont_know where vol='" + App.volProduct + "'"
            var cursor = DBHelper.getInstanceH(App.instance).db.rawQuery(select, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast()) {
                ids.add(cursor.getString(0))
                cursor.moveToNext()
            }
            cursor.close()

            // Quotes each non-empty id and joins them with commas, then swaps the trailing comma
            // for ")", so ids 12 and 40 give ('12','40').
            var where = "("
            for (i in ids) {
                if (i.length > 0) {
                    where = where + "\'" + i + "\',"
                }
            }
            where = where.substring(0, where.length - 1)
            where += ")"
            // Anko's parseList passes each row as a column-name to value map; the lambda copies
            // the named columns into a new Word and ignores all others.
            items = ArrayList(
                    DBHelper.getInstance(App.instance)
                            .db
                            .select(App.volProduct).whereSimple("no in " + where)
                            .parseList { columns ->
                                // The card reads level, usage and derivation in every volume; the
                                // columns below fill them only where the volume has them.
                                val word = Word()
                                for ((columnName, columnValue) in columns) {
                                    var columnValue = columnValue
                                    if (columnValue != null) {
                                        var str = columnValue.toString()
                                        // Any value whose text begins with "null" is shown as "-",
                                        // so a stored "null" becomes "-".
                                        if (str.length > 0 && str.startsWith("null")) {
                                            columnValue = "-"
                                        }
                                    }
                                    // A missing day becomes "0"; other missing fields become "".
                                    if (columnName == "day") {
                                        word.day =
                                                if (columnValue == null)
                                                    "0"
                                                else
                                                    columnValue.toString()
                                    }
                                    if (columnName == "no") {
                                        word.no =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "eng_word") {
                                        word.eng_word =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "eng_phrase1") {
                                        word.eng_phrase1 =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "eng_phrase2") {
                                        word.eng_phrase2 =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "eng_sen") {
                                        word.eng_sen =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "jap_word") {
                                        word.jap_word =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "jap_word_main") {
                                        word.jap_word_main =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "jap_word_sub") {
                                        word.jap_word_sub =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "jap_phrase1") {
                                        word.jap_phrase1 =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "jap_phrase2") {
                                        word.jap_phrase2 =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "jap_sen") {
                                        word.jap_sen =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "warn") {
                                        word.warn =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "pro_unicode_word") {
                                        word.pro_unicode_word =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "part") {
                                        word.part =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    if (columnName == "sno") {
                                        word.sno =
                                                if (columnValue == null) "" else columnValue.toString()
                                    }
                                    // level is read for EITANGO and TOEIC; stage, usage and
                                    // derivation only for TOEIC, with derivation filled from the
                                    // derivation_main column.
                                    if (App.isEITANGO) {
                                        if (columnName == "level") {
                                            word.level =
                                                    if (columnValue == null) "" else columnValue.toString()
                                        }
                                    }
                                    if (App.isTOEIC) {
                                        if (columnName == "stage") {
                                            word.stage =
                                                    if (columnValue == null) "" else columnValue.toString()
                                        }
                                        if (columnName == "level") {
                                            word.level =
                                                    if (columnValue == null) "" else columnValue.toString()
                                        }
                                        if (columnName == "derivation_main") {
                                            word.derivation =
                                                    if (columnValue == null) "" else columnValue.toString()
                                        }
                                        if (columnName == "usage") {
                                            word.usage =
                                                    if (columnValue == null) "" else columnValue.toString()
                                        }
                                    }
                                }
                                word
                            }
            )
        } else {
            // Free contents always show the first 16 rows from rowid 1 and start at the first
            // card, whatever range the intent gave.
            if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
                App.current = 0
                val db = WordDB()
                items = ArrayList(db.readContentsDetailData(16, 1))
            } else {
                val db = WordDB()
                items = ArrayList(db.readContentsDetailData(word_cnt, start_rowid))
            }
        }

        // Today modes restart at the first card; the wrong-only mode keeps just the words that
        // have a dont_know row for this volume, in their original order, with one query per word.
        if (type == CONTENTS_TYPE.STUDY_TYPE_TODAY_WRONG.ordinal || type == CONTENTS_TYPE.STUDY_TYPE_TODAY_ALL.ordinal) {
            App.current = 0
            if (type == CONTENTS_TYPE.STUDY_TYPE_TODAY_WRONG.ordinal) {
                // Copied before clearing because items is both the source and the result.
                val inputItems = ArrayList(items)
                items.clear()
                for (one in inputItems) {
                    val select =
                            "select id from dont_know where vol='" +
                                    App.volProduct +
                                    "' and id='" +
                                    one.no +
                                    "'"
                    val cursor =
                            DBHelper.getInstanceH(App.instance).db.rawQuery(select, null)
                    if (cursor.moveToFirst()) {
                        items.add(one)
                    }
                    cursor.close()
                }
            }
        }
    }

    /**
     * Draws the card at App.current in this order: native views, the HTML detail page, auto-play,
     * toggle visibility and history. It needs items to be non-empty and App.current to be a valid
     * index.
     */
    fun makeView() {
        val prev_button = findViewById<ImageButton>(R.id.button_study_prev)
        // Prev is off on the first card; next stays on at the last card for free contents and the
        // today modes, which lets goNextWord show its end alert.
        prev_button.isEnabled = (App.current > 0)
        val next_button = findViewById<ImageButton>(R.id.button_study_next)
        var b =
                (App.current < items.size - 1 ||
                        App.getUserDefaultBoolean("USE_FREE_CONTENTS") ||
                        type == CONTENTS_TYPE.STUDY_TYPE_TODAY_WRONG.ordinal ||
                        type == CONTENTS_TYPE.STUDY_TYPE_TODAY_ALL.ordinal)
        next_button.isEnabled = b
        val no_text = findViewById<TextView>(R.id.text_study_no)
        // Shows the 1-based position, e.g. index 2 of 10 items reads "3/10".
        no_text.setText((App.current + 1).toString() + '/' + items.size)

        val bookmark_button = findViewById<ImageButton>(R.id.button_wordcard_bookmark)
        bookmark_button.isSelected = (App.isBookmark(items.get(App.current).no))
        val eng_text = findViewById<TextView>(R.id.text_wordcard_eng)
        // Turns letter-plus-accent pairs into accented letters, e.g. "cafe´" becomes "café".
        eng_text.text = items.get(App.current).eng_word!!.replace("e´", "é").replace("e`", "è")
        val jap_test = findViewById<TextView>(R.id.text_wordcard_jap)
        jap_test.text = items.get(App.current).jap_word
        var pron = ""
        // EITANGO wraps the pronunciation in "//" on both sides before App.decodeIPA is applied.
        if (App.isEITANGO) {
            pron = "//" + items.get(App.current).pro_unicode_word + "//"
        } else {
            pron = items.get(App.current).pro_unicode_word!!
        }
        // Volume 1 and TOEIC use the same alternative font the page head switches to below,
        // keeping the native pronunciation and the page consistent.
        val font = Typeface.createFromAsset(
                getAssets(),
                if (App.volNo == 1 || App.isTOEIC) "SHBPhonetic-Regular.otf" else "GentiumPlus-R.ttf"
        )
        findViewById<TextView>(R.id.text_wordcard_pron).setTypeface(font)
        val pron_text = findViewById<TextView>(R.id.text_wordcard_pron)
        pron_text.text = App.decodeIPA(pron)
        val warnText = findViewById<TextView>(R.id.text_wordcard_warning)
        warnText.text = items.get(App.current).warn
        val id_text = findViewById<TextView>(R.id.text_wordcard_id)
        id_text.text = (items.get(App.current).no)
        // A null part hides the part view; an empty string still shows it.
        if (items.get(App.current).part == null) {
            val part_text = findViewById<TextView>(R.id.text_wordcard_part)
            part_text.visibility = View.GONE
        } else {
            val part_text = findViewById<TextView>(R.id.text_wordcard_part)
            part_text.text = items.get(App.current).part
            val part_text1 = findViewById<TextView>(R.id.text_wordcard_part)
            part_text1.visibility = View.VISIBLE
        }

        val eng_text1 = findViewById<TextView>(R.id.text_wordcard_eng)
        // strAnswer is read back from the text view, so it already carries the accent replacement
        // above.
        strAnswer = eng_text1.text.toString().toLowerCase().replace("～", "")

        // The main meaning is turned into HTML step by step; order matters because the later,
        // generic replacements would otherwise consume markers that earlier, specific ones look
        // for.
        var detail = App.decodeIPA(items.get(App.current).jap_word_main, true)
        // Ruby markup: "<r>漢<rt>かん</r>" becomes
        // "<ruby><rb>漢</rb><rp>(</rp><rt>かん</rt><rp>)</rp></ruby>"; the rp parentheses show only
        // where ruby is not supported.
        if (detail.indexOf("<rt>") > -1) {
            detail =
                    detail
                            .replace("<r>", "<ruby><rb>")
                            .replace("<rt>", "</rb><rp>(</rp><rt>")
                            .replace("</r>", "</rt><rp>)</rp></ruby>")
        }
        if (App.isEITANGO) {
            // The patterns are greedy and '.' stops at a line break, so each removes from its
            // label to the last "】" on that line.
            detail = ("""大：【.+】""").toRegex().replace(detail, "")
            detail = ("""意味：【.+】""").toRegex().replace(detail, "")

            // 【複】 and 【注】 become white badges before the generic "【" replacement runs; reversed,
            // they would turn into coloured headings instead.
            detail =
                    detail
                            .replace("補追：", "")
                            .replace(
                                    "【複】",
                                    "<br><span style='border-radius:4px; background-color:white; color:black; font-size:13px; font-weight:bold; padding: 1px 1px 1px 1px; text-alignment:center; border:1px solid black;'>複</span>&nbsp;"
                            )
                            .replace(
                                    "【注】",
                                    "<br><span style='border-radius:4px; background-color:white; color:black; font-size:13px; font-weight:bold; padding: 1px 1px 1px 1px; text-alignment:center; border:1px solid black;'>注</span>&nbsp;"
                            )
                            .replace("小：", "<br>")
                            .replace(
                                    "【",
                                    "<br><span style='border-radius:4px; background-color:rgb(107,201,201); color:white; font-size:16px; font-weight:bold; padding: 1px 1px 1px 1px; border:1px solid rgb(107,201,201);'>"
                            )
                            .replace("】", "</span>&nbsp;")
        } else {
            // Outside EITANGO, square brackets simply mean bold.
            detail = detail.replace("【", "<b>").replace("】", "</b>")
            if (App.isTOEIC) {
                var prefix = "〔"
                var suffix = "〕"

                // A bracketed note near the start of the text is dropped
                val pat1 = Pattern.compile("""〔.+〕""")
                val matcher1 = pat1.matcher(detail)

                // Only a bracket starting within the first five characters triggers the removal,
                // e.g. "〔A〕text" matches at 0 and keeps only "text"; the greedy pattern removes up
                // to the last "〕" on each line, and any brackets left become badges.
                if (matcher1.find() && matcher1.start() < 5) {
                    detail =
                            detail.replace(("""〔.+〕""").toRegex(), "")
                                    .replace(
                                            prefix,
                                            "<br><span style='border-radius:4px; background-color:rgb(107,201,201); color:white; font-size:16px; font-weight:bold; padding: 0px 1px 1px 1px; border:1px solid rgb(107,201,201);'>"
                                    )
                                    .replace(suffix, "</span>&nbsp;")
                } else {
                    detail =
                            detail
                                    .replace(prefix, "<br><span style='border-radius:4px; background-color:rgb(107,201,201); color:white; font-size:16px; font-weight:bold; padding: 0px 1px 1px 1px; border:1px solid rgb(107,201,201);'>")
                                    .replace(suffix, "</span>&nbsp;")
                }
            }
        }

        // The sub meaning gets its own badge replacements, applied the same way in every volume.
        var detail2 = App.decodeIPA(items.get(App.current).jap_word_sub, true)

        detail2 =
                detail2.replace(
                        "【複】",
                        "<br><span style='border-radius:4px; background-color:white; color:black; font-size:13px; font-weight:bold; padding: 1px 1px 1px 1px; text-alignment:center; border:1px solid black;'>複</span>&nbsp;"
                )

        detail2 =
                detail2
                        .replace(
                                "〔",
                                "<br><span style='border-radius:4px; background-color:rgb(107,201,201); color:white; font-size:16px; font-weight:bold; padding: 0px 1px 1px 1px; border:1px solid rgb(107,201,201);'>"
                        )
                        .replace("〕", "</span>&nbsp;")

        // Removes a "【注】 … 参照" reference while its brackets are still raw, before the generic "【"
        // replacement below would change them.
        var space_pattern = ("""【注】.+ 参照""").toRegex()
        detail2 = detail2.replace(space_pattern, "")

        detail2 =
                detail2
                        .replace(
                                "【",
                                "<br><span style='border-radius:4px; background-color:rgb(107,201,201); color:white; font-size:16px; font-weight:bold; padding: 1px 1px 1px 1px; border:1px solid rgb(107,201,201);'>"
                        )
                        .replace("】", "</span>&nbsp;")

        // The meaning HTML now holds main and sub text; usage and derivation are appended only
        // when present and non-empty.
        detail = detail + detail2

        if (items.get(App.current).usage != null) {
            if (items.get(App.current).usage!!.length > 0) {
                // The "［活用］" label is stripped because the badge replaces it.
                detail =
                        detail +
                                "<br><span style='border-radius:4px; background-color:white; color:black; font-size:13px; font-weight:bold; padding: 1px 1px 1px 1px; text-alignment:center; border:1px solid black;'>活</span>&nbsp;" +
                                items.get(App.current).usage!!.replace("［活用］", "")
            }
        }

        if (items.get(App.current).derivation != null) {
            // "〔＋〕" is turned into a plain plus before the general "〔" rule runs, so it is not
            // rendered as a grey badge.
            if (items.get(App.current).derivation!!.length > 0) {
                detail =
                        detail +
                                "<br>" +
                                App.decodeIPA(items.get(App.current).derivation!!, true)
                                        .replace("〔＋〕", " ＋ ")
                                        .replace(
                                                "〔",
                                                "<br><span style='border-radius:4px; background-color:#999999; color:white; font-size:13px; font-weight:bold; padding: 0px 1px 1px 1px; text-alignment:center; border:1px solid #999999;'>"
                                        )
                                        .replace("〕", "</span>&nbsp;")
                                        .replace(
                                                "［同音］",
                                                "<br><span style='border-radius:4px; background-color:#white; color:navy; font-size:13px; font-weight:bold; padding: 0px 1px 1px 1px; text-alignment:center; border:1px solid navy;'>同音</span>&nbsp;"
                                        )
                                        .replace(
                                                "［類音］",
                                                "<br><span style='border-radius:4px; background-color:#white; color:navy; font-size:13px; font-weight:bold; padding: 0px 1px 1px 1px; text-alignment:center; border:1px solid navy;'>類音</span>&nbsp;"
                                        )
            }
        }

        // The head script defines japhide, japshow, enghide and engshow, which set display on
        // every element of class jap or eng; the toggle buttons and onPageFinished call them. The
        // relative font URL resolves against the asset base URL given to loadDataWithBaseURL.
        var html =
                "<html><head><script>function japhide() {var tags = document.getElementsByClassName('jap'); for ( var i = 0; i < tags.length; i++ ){ tags[i].style.display = 'none';} ;return false;} function japshow() {var tags = document.getElementsByClassName('jap'); for ( var i = 0; i < tags.length; i++ ){ tags[i].style.display = 'inline';} return false;} function enghide() {var tags = document.getElementsByClassName('eng'); for ( var i = 0; i < tags.length; i++ ){ tags[i].style.display = 'none';}return false;} function engshow() {var tags = document.getElementsByClassName('eng'); for ( var i = 0; i < tags.length; i++ ){ tags[i].style.display = 'inline';}return false;}</script><style>@font-face {font-family:'Gentium';\tfont-weight:normal;\tfont-style:normal;\tsrc : local('Gentium Plus'), url('GentiumPlus-R.ttf');} s {font-size:90%; font-style:normal; font-weight:normal; text-decoration:none;} em {font-style:normal; font-weight:bold; text-decoration:none}</style></head>"
        // Swaps the font source for the same volumes that get the alternative native typeface, so
        // page and views match.
        if (App.volNo == 1 || App.isTOEIC) {
            html =
                    html.replace(
                            "local('Gentium Plus'), url('GentiumPlus-R.ttf');",
                            "local('SHB Phonetic'), url('SHBPhonetic-Regular.otf');"
                    )
        }

        var exampleText = ""

        // Phrases get the play action when no plain example sentence carries it
        if (items.get(App.current).eng_phrase1 != null) {
            if (items.get(App.current).eng_phrase1!!.length > 0) {
                // Without a separate translation, the English phrase carries the Japanese in
                // full-width parentheses: "（" closes the English span and opens a grey jap span,
                // and "）" plus a line break reopens an English span, so "look up（X）" yields an eng
                // span "look up" and a jap span "（X）".
                if (items.get(App.current).jap_phrase1 == null ||
                                items.get(App.current).jap_phrase1!!.length == 0
                ) {
                    val phrase1 =
                            items
                                    .get(App.current)
                                    .eng_phrase1!!
                                    .replace(
                                            "（",
                                            "</span><br><span class=jap style=\"color:#888888;\">（"
                                    )
                                    .replace(
                                            "）\n",
                                            "）</span><br><span class=eng>"
                                    )
                                    .replace("）\r\n", "）</span><br><span class=eng>")
                    exampleText = "<span class=eng>" + phrase1 + " </span><br>"
                } else {
                    exampleText = "<span class=eng>" + items.get(App.current).eng_phrase1
                    exampleText +=
                            " </span><br><span class=jap style=\"color:#888888;\">" +
                                    items.get(App.current).jap_phrase1
                    exampleText += "</span><br>"
                }
                if (items.get(App.current).eng_sen != null) {
                    if (items.get(App.current).eng_sen!!.length == 0) {
                        exampleText =
                                exampleText.replace(
                                        "<span class=eng>",
                                        "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>"
                                )
                        exampleText =
                                exampleText.replace(
                                        "</span><br><span class=jap",
                                        "<img style='vertical-align:-5px; opacity:0.7;' src=btn_sound_small_on.png width=20px></span><br><span class=jap"
                                )
                    } else {
                        if (items.get(App.current).eng_sen!!.startsWith("　 A：")) {
                            exampleText =
                                    exampleText.replace(
                                            "<span class=eng>",
                                            "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>"
                                    )
                            exampleText =
                                    exampleText.replace(
                                            "</span><br><span class=jap",
                                            "<img style='vertical-align:-5px; opacity:0.7;' src=btn_sound_small_on.png width=20px></span><br><span class=jap"
                                    )
                        }
                    }
                } else {
                    exampleText =
                            exampleText.replace(
                                    "<span class=eng>",
                                    "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>"
                            )
                    exampleText =
                            exampleText.replace(
                                    "</span><br><span class=jap",
                                    "<img style='vertical-align:-5px; opacity:0.7;' src=btn_sound_small_on.png width=20px></span><br><span class=jap"
                            )
                }
            }
        }
        // Phrase 2 follows the same rule but gets only the tap handler, no speaker icon.
        if (items.get(App.current).eng_phrase2 != null) {
            if (items.get(App.current).eng_phrase2!!.length > 0) {
                exampleText += "<span class=eng>" + items.get(App.current).eng_phrase2
                exampleText +=
                        " </span><br><span class=jap style=\"color:#888888;\">" +
                                items.get(App.current).jap_phrase2
                exampleText += "</span><br>"
                if (items.get(App.current).eng_sen != null) {
                    if (items.get(App.current).eng_sen!!.length == 0) {
                        exampleText =
                                exampleText.replace(
                                        "<span class=eng>",
                                        "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>"
                                )
                    } else {
                        if (items.get(App.current).eng_sen!!.startsWith("　 A：")) {
                            exampleText =
                                    exampleText.replace(
                                            "<span class=eng>",
                                            "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>"
                                    )
                        }
                    }
                } else {
                    exampleText =
                            exampleText.replace(
                                    "<span class=eng>",
                                    "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>"
                            )
                }
            }
        }
        var eng_sen = items.get(App.current).eng_sen
        var jap_sen = items.get(App.current).jap_sen
        // Cleans the example sentence: drops "＜" and "＞", turns accent pairs into letters, starts
        // "B:" on a new line and makes brackets bold; the Japanese gets the same line break and
        // bold.
        if (eng_sen != null && eng_sen!!.length > 0) {
            eng_sen = eng_sen!!.replace("＜", "").replace("＞", "")
            eng_sen = eng_sen!!.replace("o´", "ó")
            eng_sen = eng_sen!!.replace("e´", "é")
            eng_sen = eng_sen!!.replace("e`", "è")
            eng_sen = eng_sen!!.replace("B:", "<br>B:")
            eng_sen = eng_sen!!.replace("【", "<b>").replace("】", "</b>")
            jap_sen = jap_sen!!.replace("B:", "<br>B:")
            jap_sen = jap_sen!!.replace("【", "<b>").replace("】", "</b>")
        }
        // A dialogue sentence is appended without an icon and ends with a break; any other
        // sentence gets the speaker icon.
        if (items.get(App.current).eng_sen!!.startsWith("　 A：")) {
            exampleText +=
                    "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>" +
                            eng_sen +
                            " </span><br><span class=jap style=\"color:#888888;\">" +
                            jap_sen +
                            "</span><br>"
        } else {
            exampleText +=
                    "<span class=eng style='background-color:rgb(240,240,240);' onclick='app.playex();'>" +
                            eng_sen +
                            " <img style='vertical-align:-5px; opacity:0.7;' src=btn_sound_small_on.png width=20px></span><br><span class=jap style=\"color:#888888;\">" +
                            jap_sen +
                            "</span>"
        }

        // Tag-free copies for the native text views.
        val eng_sen2 =
                eng_sen!!.replace("<b>", "").replace("</b>", "").replace("<br>", "") //英
        val jap_sen2 =
                jap_sen!!.replace("<b>", "").replace("</b>", "").replace("<br>", "") //日

        // save marks a plain, non-dialogue sentence; in that case the native example views show
        // just that sentence pair.
        var save = false
        if (items.get(App.current).eng_sen != null) {
            if (items.get(App.current).eng_sen!!.length > 0) {
                if (!items.get(App.current).eng_sen!!.startsWith("　 A：")) {
                    save = true

                    val ex_eng_text = findViewById<TextView>(R.id.text_wordcard_ex_eng)
                    ex_eng_text.text = eng_sen2
                    val ex_jap_text = findViewById<TextView>(R.id.text_wordcard_ex_jap)
                    ex_jap_text.text = jap_sen2
                }
            }
        }

        // Otherwise the native views list phrase 1, phrase 2 and, when non-empty, the sentence,
        // one per line, with brackets removed.
        if (save == false) {
            var exampleText2 = ""
            exampleText2 = exampleText2 + items.get(App.current).eng_phrase1 + "\n"
            exampleText2 += items.get(App.current).eng_phrase2
            if (items.get(App.current).eng_sen != null) {
                if (items.get(App.current).eng_sen!!.length > 0) {
                    exampleText2 += "\n"
                    exampleText2 += items.get(App.current).eng_sen
                }
            }
            var exampleText3 = ""
            exampleText3 = exampleText3 + items.get(App.current).jap_phrase1 + "\n"
            exampleText3 += items.get(App.current).jap_phrase2
            if (items.get(App.current).jap_sen != null) {
                if (items.get(App.current).jap_sen!!.length > 0) {
                    exampleText3 += "\n"
                    exampleText3 += items.get(App.current).jap_sen
                }
            }

            val ex_eng_text = findViewById<TextView>(R.id.text_wordcard_ex_eng)
            ex_eng_text.text = exampleText2.replace("【", "").replace("】", "")
            val ex_jap_text = findViewById<TextView>(R.id.text_wordcard_ex_jap)
            ex_jap_text.text = exampleText3.replace("【", "").replace("】", "")
        }

        if (items.get(App.current).sno != null) { // Power Sentence
            if (items.get(App.current).sno!!.length > 0) {
                val wordDB = WordDB()
                // Only the first sentence found for sno is shown, under a heading, and tapping it
                // calls app.playex2.
                val ptns = wordDB.queryDataSentence(items.get(App.current).sno!!)
                if (ptns.size > 0) {
                    exampleText +=
                            "<br><br><span style='border-radius:4px; background-color:rgb(107,201,201); color:white; font-size:16px; font-weight:bold; padding: 0px 1px 1px 1px; border:1px solid rgb(107,201,201);'>Power Sentence</span><br><span class=eng onclick='app.playex2();'>" +
                                    ptns.get(0).eng_sen +
                                    " <img style='vertical-align:-5px; opacity:0.7;' src=btn_sound_small_on.png width=20px></span>"
                    exampleText +=
                            "<br><span class=jap style=\"color:#888888;\">" +
                                    ptns.get(0).jap_sen +
                                    "</span>"
                }
            }
        }

        // Wraps all examples in one table-style block; brackets still left anywhere in it become
        // bold.
        exampleText =
                "<br><div width=100%% style=\"display:table; color:#666666;\" background  >" +
                        exampleText +
                        "</div>"
        exampleText = exampleText.replace("【", "<b>").replace("】", "</b>")

        // Part badge in the same colour as the review mode bar; nothing is added when part is
        // null.
        var txtPart = ""
        if (items.get(App.current).part == null) {
            txtPart = ""
        } else {
            txtPart =
                    "<span style='border-radius:4px; background-color:rgb(249,122,90); color:white; font-size:16px; font-weight:bold; padding: 1px 1px 1px 1px; border:1px solid rgb(249,122,90);'>" +
                            items.get(App.current).part +
                            "</span>"
        }
        // The meaning block sits in a jap-class div, so hiding Japanese in the page hides it along
        // with the example translations.
        html =
                html +
                        "<body style=\"background-color:transparent; margin:8px 24px 8px 16px; font-family: '-apple-system','HelveticaNeue'; font-size:18;\"><div class=jap width=100%% style=\"display:table; color:#666666;\" background>" +
                        txtPart +
                        "&nbsp;" +
                        detail +
                        " </div><br>" +
                        exampleText +
                        "</body></html>"

        Log.d("html", html)
        // The asset base URL lets the relative font and btn_sound_small_on.png references load
        // from the app's assets.
        findViewById<WebView>(R.id.webview_wordcard)
                .loadDataWithBaseURL(
                        "file:///android_asset/",
                        html,
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                )
        // Set before playing so onComplete can chain the second clip; mp3Order 0 or 2 starts with
        // the word, 1 or 3 with the sentence, 4 or more plays nothing. Only 0 and 1 chain, so 2
        // plays just the word.
        isAutoPlay = true

        if (mp3Order < 4) {
            mp3OrderCurrent = mp3Order % 2
            if (mp3OrderCurrent == 0) {
                playWord()
            } else {
                playSentence()
            }
        }

        // Applies the toggle states to the native views of the new card; the page receives them in
        // onPageFinished.
        val pron_text2 = findViewById<TextView>(R.id.text_wordcard_pron)
        val pron_button = findViewById<ImageButton>(R.id.button_study_pro)
        pron_text2.visibility = if (pron_button.isSelected()) View.VISIBLE else View.GONE

        val eng_text2 = findViewById<TextView>(R.id.text_wordcard_eng)
        val eng_button = findViewById<ImageButton>(R.id.button_study_eng)
        eng_text2.visibility = if (eng_button.isSelected()) View.VISIBLE else View.GONE

        val ex_eng_text2 = findViewById<TextView>(R.id.text_wordcard_ex_eng)
        val ex_eng_button = findViewById<ImageButton>(R.id.button_study_eng)
        ex_eng_text2.visibility = if (ex_eng_button.isSelected()) View.VISIBLE else View.GONE

        val jap_text = findViewById<TextView>(R.id.text_wordcard_jap)
        val jap_button = findViewById<ImageButton>(R.id.button_study_jap)
        jap_text.visibility = if (jap_button.isSelected()) View.VISIBLE else View.GONE

        val ex_jap_text2 = findViewById<TextView>(R.id.text_wordcard_ex_jap)
        val ex_jap_button = findViewById<ImageButton>(R.id.button_study_jap)
        ex_jap_text2.visibility = if (ex_jap_button.isSelected()) View.VISIBLE else View.GONE

        // Calls App.addHistory with the card's no and level on every draw except free contents, so
        // redrawing the same card calls it again.
        if (!App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
            App.addHistory(items.get(App.current).no, items.get(App.current).level)
        }
    }

    /**
     * Creates a new recognizer with this activity as listener and asks for free-form US English;
     * the platform answers through onReadyForSpeech, onResults and onError.
     */
    fun getSpeechInput() {
        speech = SpeechRecognizer.createSpeechRecognizer(this)
        speech?.setRecognitionListener(this)
        var intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
        speech?.startListening(intent)
    }

    override fun onBeginningOfSpeech() {
        Log.e("speech", "onBeginningOfSpeech")
    }

    override fun onBufferReceived(buffer: ByteArray?) {
        Log.e("speech", "onBufferReceived")
    }

    override fun onEndOfSpeech() {
        Log.e("speech", "End")
    }

    /**
     * The codes are SpeechRecognizer constants: 7 (ERROR_NO_MATCH) retries with speechStatus 7 so
     * the second prompt appears, 8 (ERROR_RECOGNIZER_BUSY) cancels, 9
     * (ERROR_INSUFFICIENT_PERMISSIONS) shows the microphone permission message; other errors are
     * only logged after the prompt is dismissed.
     */
    override fun onError(error: Int) {
        dialog?.dismiss()
        Log.e("speech", "FAILED " + getErrorText(error))
        when (error) {
            7 -> {
                speechStatus = 7
                getSpeechInput()
            }
            8 -> {
                speech?.cancel()
            }
            9 -> {
                val message = getString(R.string.mic_grant_message)
                alert(message).show()
            }
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        Log.e("speech", "onEvent")
    }

    override fun onPartialResults(partialResults: Bundle?) {
        Log.e("speech", "onPartialResults")
    }

    /**
     * Shows the prompt once the recognizer is listening; any nonzero speechStatus means a retry
     * and picks the second message.
     */
    override fun onReadyForSpeech(params: Bundle?) {
        Log.e("speech", "onReadyForSpeech " + speechStatus)
        if (speechStatus != 0) {
            showProgressBarDialog("もう一度発音してください")
        } else {
            showProgressBarDialog("発音してください")
        }
    }

    /**
     * Latest prompt dialog; onResults and onError dismiss it.
     */
    var dialog: DialogInterface? = null

    /**
     * Anko's alert runs ProgressBarDialogBuilder on the builder, and show() returns the dialog
     * kept in dialog.
     */
    fun showProgressBarDialog(message: String) {
        dialog = alert(ProgressBarDialogBuilder(this, message)).show()
    }

    /**
     * Takes the first, best-ranked candidate, lower-cases it and requires exact equality with
     * strAnswer: for "apple", "apple" passes but "an apple" or "apple." fails.
     */
    override fun onResults(results: Bundle?) {
        dialog?.dismiss()
        var result =
                results!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)!!.get(0)
        result = result.toLowerCase()
        Log.e("speech", "onResult " + result)
        if (result == strAnswer) {
            StudyPlayer.sharedAudioPlayer().playAnswer()
            alert(OnResultsCorrectAlert(this, result)).show()
        } else {
            alert(OnResultsIncorrectAlert(this, result)).show()
        }
    }

    override fun onRmsChanged(rmsdB: Float) {
    }

    /**
     * Called by StudyPlayer when a clip ends; the flag is cleared before the second clip starts,
     * so that clip's own completion does not chain again.
     */
    override fun onComplete() {
        Log.d("call", "onComplete")
        if (isAutoPlay) {
            isAutoPlay = false
            if (mp3Order == 0) {
                playSentence()
            } else if (mp3Order == 1) {
                playWord()
            }
        }
    }

    override fun onStopped() {
        Log.d("call", "onStopped")
    }

    override fun onWillPlay() {
        Log.d("call", "onWillPlay")
    }

    /**
     * Releases the recognizer before the activity is destroyed.
     */
    override fun onDestroy() {
        if (speech != null) {
            speech!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Readable text for a recognizer error code, used only in onError's log line; unknown codes
     * get the fallback message.
     */
    fun getErrorText(errorCode: Int): String {
        val message =
                when (errorCode) {
                    SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
                    SpeechRecognizer.ERROR_CLIENT -> "Client side error"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
                    SpeechRecognizer.ERROR_NETWORK -> "Network error"
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
                    SpeechRecognizer.ERROR_NO_MATCH -> "No match"
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
                    SpeechRecognizer.ERROR_SERVER -> "error from server"
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
                    else -> "Didn't understand, please try again."
                }
        return message
    }

    /**
     * thisContext holds the most recently created instance, assigned at the end of onCreate;
     * reading it before any onCreate has finished throws UninitializedPropertyAccessException.
     * SuppressLint hides lint's warning about an Activity held in a static field.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var thisContext: StudyActivity
    }
}
