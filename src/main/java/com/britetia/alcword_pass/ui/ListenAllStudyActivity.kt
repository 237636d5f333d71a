/*
 * Plays a sequence of audio files for one selected study unit after another, showing the matching
 * word, translation, pronunciation and example sentence while each file plays. makeData builds the
 * file list and word list for the unit at curUnit. play starts the file at curPlayNo through the
 * shared StudyPlayer and refreshes the views. The player calls back into onComplete, which
 * schedules play(true) after the configured pause, and that call advances curPlayNo with
 * nextCurPlayNo. When a unit runs out, play moves to the next unit, or finishes the activity when
 * repeat is off. An optional chant file occupies position 0 before the words while bPlayChant is
 * set.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebSettings

import com.britetia.alcword_pass.R
import com.britetia.data.db.Word
import com.britetia.data.db.WordDB
import com.britetia.util.StudyPlayer
import com.britetia.util.StudyPlayerListener

import kotlinx.android.synthetic.main.activity_listen_all_study.*

import java.io.File
import java.util.ArrayList
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.concurrent.scheduleAtFixedRate

class ListenAllStudyActivity() : AppCompatActivity(), StudyPlayerListener, Parcelable, View.OnClickListener {

    /**
     * Index into arraySelectedPattern. prevDay and nextDay wrap it at both ends.
     */
    var curUnit = 0
    /**
     * While true and curPlayNo is 0, the chant file is the current item instead of word 0's first
     * file. nextCurPlayNo clears it to leave the chant.
     */
    var bPlayChant = false
    /**
     * Set only by the play button. onComplete does not schedule the next file while it is true.
     */
    var bClickPause = false

    val telephonyManager: TelephonyManager by lazy { getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }

    /**
     * Pauses the shared player when an incoming call rings. The idle and off-hook states leave
     * playback alone.
     */
    var phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    //電話着信があった時に呼ばれる。
                    StudyPlayer.sharedAudioPlayer().pause()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Number of audio slots per word; arrayMP3 holds this many consecutive entries per word. Word
     * index = curPlayNo / mp3count, slot = curPlayNo % mp3count.
     */
    var mp3count = 2
    /**
     * Setting key of the last slot. When it is off, nextCurPlayNo pushes curPlayNo one further
     * past the end of the list.
     */
    val strCheckEnd = "listenall_contents_1"
    val arraySelectedPattern = ArrayList<PatternEntry>()
    val arrayMP3 = ArrayList<String>()

    val arrayTimeStamp = ArrayList<String>()

    /**
     * Position in arrayMP3, or 0 with bPlayChant for the chant. Values at or beyond
     * currentWordList.size * mp3count mean the unit is finished.
     */
    var curPlayNo = -1
    /**
     * True when both content slots are off but the chant is on and this is not the EITANGO
     * variant. In that case each unit plays only its chant.
     */
    val bOnlyPlayChant = App.getUserDefaultBoolean("listenall_contents_0").not() &&
            App.getUserDefaultBoolean("listenall_contents_1").not() &&
            App.getUserDefaultBoolean("listenall_chant") &&
            App.isEITANGO.not()
    val currentWordList = mutableListOf<Word>()
    var currentSpeed = StudyPlayer.sharedAudioPlayer().getSpeed()
    var isFirstCall = true
    var timer = Timer("play", true)
    var timer_chant = Timer("chant", true)
    /**
     * Pause between files in milliseconds, read from a setting in seconds; for example "1.5" gives
     * 1500.
     */
    var delay = (App.getUserDefaultString("setting_playTerm2").toDouble() * 1000).toLong()
    var strChant: String = ""
    /**
     * Counts consecutive times play reached the end of a unit without starting a file. A played
     * file resets it to 0.
     */
    var nUnitsWithoutAudio = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listen_all_study)


        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val intent = intent
        // The launching intent must carry a PatternEntryListWrapper under "patternlist"; any other
        // value fails the cast.
        arraySelectedPattern.addAll((Intent(intent).getSerializableExtra("patternlist") as PatternEntryListWrapper).patternList)

        // Each creation copies the setting flags into the listenall_show keys, so toggles made in
        // onClick only last until the next creation.
        App.setUserDefaultBoolean(App.getUserDefaultBoolean("setting_listenAllEng"), "listenall_showEng")
        App.setUserDefaultBoolean(App.getUserDefaultBoolean("setting_listenAllHan"), "listenall_showHan")
        App.setUserDefaultBoolean(App.getUserDefaultBoolean("setting_listenAllPron"), "listenall_showPron")

        button_listenall_eng.isSelected = App.getUserDefaultBoolean("listenall_showEng")
        button_listenall_jap.isSelected = App.getUserDefaultBoolean("listenall_showHan")
        button_listenall_pro.isSelected = App.getUserDefaultBoolean("listenall_showPron")
        text_listenall_eng.visibility = if (button_listenall_eng.isSelected) View.VISIBLE else View.INVISIBLE
        text_listenall_jap.visibility = if (button_listenall_jap.isSelected) View.VISIBLE else View.INVISIBLE
        text_listenall_pro.visibility = if (button_listenall_pro.isSelected) View.VISIBLE else View.INVISIBLE
        showViews()
        // Files are loaded fresh each time, and pages built from a null base URL may read file
        // URLs.
        webview_listenall.settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        with(webview_listenall.settings) {
            setAllowUniversalAccessFromFileURLs(true)
            setAllowFileAccessFromFileURLs(true)
        }

        // The speed control is hidden on versions below M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            layout_listenall_speed.visibility = View.INVISIBLE
        }


        button_listenall_eng.setOnClickListener(this)
        button_listenall_jap.setOnClickListener(this)
        button_listenall_pro.setOnClickListener(this)

        button_listenall_toolbar_next_day.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                StudyPlayer.sharedAudioPlayer().stop()
                nextDay()
            }
        })
        button_listenall_toolbar_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                StudyPlayer.sharedAudioPlayer().stop()
                // Past the last word, or in chant-only mode, the button moves to the next unit.
                // Otherwise it leaves the chant, or jumps to the next word.
                if (curPlayNo >= currentWordList.size * mp3count || bOnlyPlayChant) {
                    nextDay()
                } else {
                    if (bPlayChant) {
                        bPlayChant = false
                    } else {
                        // Snaps to the word's last slot so that nextCurPlayNo lands on the next
                        // word's first enabled slot. For example, 2 or 3 becomes 3, then 4.
                        curPlayNo -= curPlayNo % mp3count
                        curPlayNo += mp3count - 1
                        nextCurPlayNo()
                    }
                    makeView()
                    play()
                }
            }
        })

        text_listenall_toolbar_speed.setText(String.format("%.1f", currentSpeed) + "x")

        button_listenall_toolbar_speed.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Cycles in 0.25 steps and wraps to 0.5 after 2.0. For example, 1.75 gives 2.0,
                // and 2.0 gives 0.5.
                currentSpeed += 0.25F
                if (currentSpeed > 2.0F) {
                    currentSpeed = 0.5F
                }
                StudyPlayer.sharedAudioPlayer().setSpeed(currentSpeed)
                text_listenall_toolbar_speed.setText(String.format("%.1f", currentSpeed) + "x")
            }
        })
        button_listenall_toolbar_play.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The selected state means playing. Resuming tries playAgain first and only
                // restarts the current file through play when that returns false.
                button_listenall_toolbar_play.isSelected = !button_listenall_toolbar_play.isSelected
                if (button_listenall_toolbar_play.isSelected) {
                    bClickPause = false
                    if (StudyPlayer.sharedAudioPlayer().playAgain() == false) {
                        play()
                    }
                } else {
                    bClickPause = true
                    timer.cancel()
                    StudyPlayer.sharedAudioPlayer().pause()
                }

            }
        })

        button_listenall_toolbar_prev.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                StudyPlayer.sharedAudioPlayer().stop()
                // With the chant in use, stepping back from the chant goes to the previous unit,
                // and stepping back from word 0 goes to the chant.
                if (App.isEITANGO == false && App.getUserDefaultBoolean("listenall_chant") == true) {
                    // prevDay has already rebuilt the unit and called play before bPlayChant is
                    // set here.
                    if (curPlayNo == 0 && bPlayChant == true) {
                        prevDay();
                        bPlayChant = bOnlyPlayChant
                        return
                    } else if (curPlayNo < mp3count) {
                        curPlayNo = 0
                        bPlayChant = true
                        makeView()
                        play()
                        return
                    }
                } else {
                    // Without the chant, stepping back from word 0 goes to the previous unit's
                    // last word.
                    if (curPlayNo < mp3count) {
                        prevDay()
                        return
                    }
                }
                Log.d("curPlayNo", "1] " + curPlayNo)
                // Lands one before the previous word's first slot so nextCurPlayNo steps onto it.
                // For example, 5 becomes 5 - (1 + 2 + 1) = 1, then 2.
                curPlayNo -= (curPlayNo % mp3count + mp3count + 1)
                if (curPlayNo < 0) {
                    curPlayNo = -1
                    bPlayChant = false
                }
                Log.d("curPlayNo", "2] " + curPlayNo)
                nextCurPlayNo()
                Log.d("curPlayNo", "3] " + curPlayNo)
                makeView()
                play()
            }
        })
        button_listenall_toolbar_prev_day.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                StudyPlayer.sharedAudioPlayer().stop()
                prevDay(true)
            }
        })
        if (App.isEITANGO == false) {
            // The chant pager gets 8 pages for volumes 1 and 5 and 16 for the rest.
            viewPager_listenall_chant.adapter = ChantPagerAdapter(supportFragmentManager, if (App.volNo == 1 || App.volNo == 5) 8 else 16)
            viewPager_listenall_chant.currentItem = 0
            viewPager_listenall_chant.offscreenPageLimit = 2
        }
        makeData()

        makeView()
    }

    /**
     * Moves curPlayNo to the next slot whose "listenall_contents_<slot>" setting is on, or past
     * the end of the unit. Example with three words, slot 0 on and slot 1 off: from 0, it goes to
     * 1. Slot 1 is off, so it goes to 2, and slot 0 matches, so it returns 2.
     */
    fun nextCurPlayNo() {

        // Leaving the chant keeps curPlayNo at 0, so word 0's first slot is checked next rather
        // than skipped.
        if (bPlayChant == true && curPlayNo == 0) {
            bPlayChant = false
        } else {
            curPlayNo += 1
        }

        // The end of the unit is reached. Play or makeView treat any value at or above size *
        // mp3count as finished.
        if (currentWordList.size * mp3count <= curPlayNo) {
            if (App.getUserDefaultBoolean(strCheckEnd) == false) {
                curPlayNo += 1
            }
            return
        }
        if (bPlayChant == true && curPlayNo == 0) {
            return
        }

        // Skip content slots that are switched off in the settings
        var i = curPlayNo % mp3count
        // Checks at most mp3count slots, wrapping the slot number while curPlayNo keeps rising
        // into the next word. From 4 with three words and only slot 0 on, it goes 5 → 6, and then
        // strCheckEnd being off gives 7.
        for (j in 0..mp3count - 1) {
            val key = "listenall_contents_" + i
            i += 1
            if (i == mp3count) i = 0
            if (App.getUserDefaultBoolean(key)) {
                if (App.getUserDefaultBoolean(strCheckEnd) == false) {
                    if (currentWordList.size * mp3count <= curPlayNo) {
                        curPlayNo += 1
                    }
                }
                return
            }
            curPlayNo += 1
        }
        // No slot is enabled, so in chant mode the unit ends at once. For example, after the chant
        // in chant-only mode, this jumps to arrayMP3.size.
        if (App.isEITANGO == false && App.getUserDefaultBoolean("listenall_chant") == true) {
            curPlayNo = arrayMP3.size
        }


    }

    /**
     * Stops timers before the player so no scheduled play or page change runs after teardown, and
     * resets the shared player's speed to 1.0.
     */
    override fun onDestroy() {
        timer.cancel()
        timer_chant.cancel()
        StudyPlayer.sharedAudioPlayer().setSpeed(1.0F)
        StudyPlayer.sharedAudioPlayer().stop(false)
        super.onDestroy()

    }

    override fun onStart() {
        super.onStart()
        // Waits for the first draw so that views exist and are laid out before the first play.
        // isFirstCall keeps later starts from restarting playback.
        linearlayout_listenall_view.getViewTreeObserver().addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Needed once a start: the next start adds its own.
                linearlayout_listenall_view.viewTreeObserver.removeOnPreDrawListener(this)
                if (isFirstCall == true) {
                    isFirstCall = false
                    play()
                }
                return true
            }
        })
    }

    /**
     * Goes to the previous unit, wrapping to the last one. From the toolbar button, bBtn is true
     * and the unit starts at the position makeData set. Otherwise playback starts at the last
     * word.
     */
    fun prevDay(bBtn: Boolean = false) {
        curUnit--
        if (curUnit < 0) curUnit = arraySelectedPattern.size - 1
        makeData()
        if (bBtn == false) {
            if (bOnlyPlayChant) {
                curPlayNo = 0
            } else {
                // With three words, arrayMP3.size is 6, so this gives 5 - 2 = 3, and nextCurPlayNo
                // gives 4: the first enabled slot of word 2.
                curPlayNo = arrayMP3.size - 1
                curPlayNo -= mp3count

                nextCurPlayNo()
            }
        }
        play()

    }

    /**
     * Goes to the next unit, wrapping to the first, and plays from the position makeData sets.
     */
    fun nextDay() {
        curUnit++
        if (curUnit >= arraySelectedPattern.size) curUnit = 0
        makeData()
        play()
    }

    /**
     * Rebuilds the title, chant path, word list and arrayMP3 for curUnit, and resets curPlayNo to
     * the unit's first playable position. bPlayChant is re-enabled for every unit when the chant
     * setting is on.
     */
    fun makeData() {
        bPlayChant = App.getUserDefaultBoolean("listenall_chant") && App.isEITANGO == false
        arrayMP3.clear()
        arrayTimeStamp.clear()
        currentWordList.clear()

        if (App.isEITANGO == true) {
            text_listenall_title.setText("Level " + arraySelectedPattern[curUnit].unitNo + "\n" + arraySelectedPattern[curUnit].patternName)
        } else if (App.isTOEIC == true) {
            text_listenall_title.setText("Chapter " + arraySelectedPattern[curUnit].patternNo + "\n" + arraySelectedPattern[curUnit].patternName)
        } else {
            text_listenall_title.setText("DAY " + arraySelectedPattern[curUnit].patternNo + "\n" + arraySelectedPattern[curUnit].patternName)

        }
        if (bPlayChant == true) {
            // Chant file named after the two-digit pattern number, for example "_day_07.mp3".
            strChant = filesDir.getPath() + "/" + App.getVolProduct() + "/" + App.getVolProduct() + "_day_" + String.format("%02d", arraySelectedPattern[curUnit].patternNo) + ".mp3"
        } else {
            strChant = ""
        }

        if (App.isEITANGO == true) {
            currentWordList.addAll(WordDB().readDataForListenAll(arraySelectedPattern[curUnit].unitNo, arraySelectedPattern[curUnit].patternName))
        } else {
            currentWordList.addAll(WordDB().readDataForListenAll(arraySelectedPattern[curUnit].patternNo))
        }
        // Adds exactly mp3count entries per word, so the index arithmetic elsewhere holds: 2 *
        // word for the first slot, 2 * word + 1 for the second.
        for (i in 0..currentWordList.size - 1) {

            var addword = ""
            if (App.isEITANGO == true) {
                arrayMP3.add(filesDir.getPath() + "/" + App.getVolProduct() + "/" + App.getVolProduct() + "_W" + String.format("%05d", currentWordList[i].no.toInt()) + ".mp3")

                addword = currentWordList[i].eng_word

                // For these word numbers the file names use the fixed words given here instead of
                // eng_word.
                if (App.getVolProduct().endsWith("1")) {
                    if (currentWordList[i].no == "653")
                        addword = "may2"
                    else if (currentWordList[i].no == "722")
                        addword = "may2"
                } else if (App.getVolProduct().endsWith("2")) {
                    if (currentWordList[i].no == "3769")
                        addword = "catalog"
                    else if (currentWordList[i].no == "4787")
                        addword = "drier"
                }
                // Doubled apostrophes become single ones and the word is lower-cased to form the
                // file name.
                val strForFile = addword.replace("''", "'").toLowerCase()
                arrayMP3.add(filesDir.getPath() + "/" + App.getVolProduct() + "/" + currentWordList[i].level + "_" + strForFile + "_s.mp3")
            } else {
                // Both file names use the word number, one with "E-W-" and one with "E-P-".
                arrayMP3.add(filesDir.getPath() + "/" + App.getVolProduct() + "/" + App.getVolProduct() + "_E-W-" + currentWordList[i].no + ".mp3")
                arrayMP3.add(filesDir.getPath() + "/" + App.getVolProduct() + "/" + App.getVolProduct() + "_E-P-" + currentWordList[i].no + ".mp3")
            }
        }
        if (bOnlyPlayChant == true) {
            curPlayNo = 0
        } else {
            curPlayNo = -1

            nextCurPlayNo()
        }

    }

    /**
     * Fills the counter, word, translation and pronunciation for the word at curPlayNo / mp3count.
     * Past the end, it only clears the counter.
     */
    fun makeView() {

        if (currentWordList.size * mp3count <= curPlayNo) {
            text_listenall_toolbar_no.setText("")
            return
        }
        // For example, curPlayNo 5 gives word 2, shown as "3/N".
        var i = curPlayNo / mp3count

        text_listenall_toolbar_no.setText("" + (i + 1) + "/" + currentWordList.size)
        val str = currentWordList[i].eng_word.replace("<Li>", "<i>").replace("</Li>", "</i>")
        text_listenall_eng.setText(Html.fromHtml(str))

        if (currentWordList[i].part != null && currentWordList[i].part.length > 0) {
            text_listenall_jap.setText("[" + currentWordList[i].part + "] " + currentWordList[i].jap_word)
        } else {
            text_listenall_jap.setText(currentWordList[i].jap_word)
        }

        // The font file depends on the volume: volume 1 and TOEIC use one file, all others the
        // other.
        text_listenall_pro.typeface = Typeface.createFromAsset(assets, if ((App.volNo == 1) || App.isTOEIC) "SHBPhonetic-Regular.otf" else "GentiumPlus-R.ttf")
        var pro = App.matchIPA(currentWordList[i].pro_unicode_word)
        // The EITANGO variant wraps the matched pronunciation in double slashes before decoding.
        if (App.isEITANGO) pro = "//" + pro + "//"
        text_listenall_pro.text = App.decodeIPA(App.decodeIPA(pro))
        makeWebView(i)

    }

    /**
     * Builds the HTML example block for word wordNo and loads it into the web view. Only the
     * English and Japanese toggles decide what is included.
     */
    fun makeWebView(wordNo: Int) {

        var html = "<html><head><style>div {text-indent: -1.2em; padding-left: 1.2em;} body {font-family:Thonburi; font-size:18px; color:white; }  </style></head><body style=\"background-color:#774A5054;  line-height:140%; \"><div background>"
        // For this volume product, units above pattern 44 show two phrases plus an optional
        // sentence, each English line followed by its Japanese.
        if (App.getVolProduct() == "kikutan_eiken_3" && arraySelectedPattern[curUnit].patternNo > 44) {
            if (button_listenall_eng.isSelected) {
                html += "<span id='eng'>" + currentWordList[wordNo].eng_phrase1
                html += "<br>"
            }
            if (button_listenall_jap.isSelected) {
                html += "</span><span id='jap'>" + currentWordList[wordNo].jap_phrase1
                html += "<br></span></div>"
            }
            if (button_listenall_eng.isSelected) {
                html += "<div background><span id='eng'>" + currentWordList[wordNo].eng_phrase2
                html += "<br>"
            }
            if (button_listenall_jap.isSelected) {
                html += "</span><span id='jap'>" + currentWordList[wordNo].jap_phrase2
                html += "<br></span></div>"
            }
            if (currentWordList[wordNo].eng_sen != null) {
                if (button_listenall_eng.isSelected) {
                    html += "<div background><span id='eng'>" + currentWordList[wordNo].eng_sen
                    html += "<br>"
                }
                if (button_listenall_jap.isSelected) {
                    html += "</span><span id='jap'>" + currentWordList[wordNo].jap_sen
                    html += "<br></span></div>"
                }
            }
        } else {

            if (button_listenall_eng.isSelected) {
                html += "<span id='eng'>";
                // Adds a "□ " marker unless the sentence already starts with one.
                if (currentWordList[wordNo].eng_sen != null && currentWordList[wordNo].eng_sen[0] != '□') {
                    html += "□ ";
                }
                html += currentWordList[wordNo].eng_sen;
                html += "<br>";
            }
            if (button_listenall_jap.isSelected) {
                // The Japanese sentence is wrapped in full-width parentheses unless it already
                // starts with one.
                if (currentWordList[wordNo].jap_sen != null && currentWordList[wordNo].jap_sen[0] != '（') {
                    html += "</span><span id='jap'>（" + currentWordList[wordNo].jap_sen + "）</span>";
                } else {
                    html += "</span><span id='jap'>" + currentWordList[wordNo].jap_sen + "</span>";
                }
            }
        }
        html += "<br></div></body></html>"
        // Text between 【 and 】 is shown in bold yellow.
        html = html.replace("【", "<font style='color:yellow;'><b>").replace("】", "</b></font>")
        webview_listenall.setBackgroundColor(0x00000000)
        // A transparent background lets the body's background color show over the layout.
        webview_listenall.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "UTF-8", null)

    }

    /**
     * Flips the tapped toggle, saves its state under the matching listenall_show key and redraws
     * the affected views. The pronunciation toggle does not rebuild the web view.
     */
    override fun onClick(v: View?) {
        if (v == null) throw NullPointerException()
        v.isSelected = !(v.isSelected)
        when (v.id) {
            R.id.button_listenall_eng -> {
                text_listenall_eng.visibility = if (v.isSelected) View.VISIBLE else View.INVISIBLE
                App.setUserDefaultBoolean(v.isSelected, "listenall_showEng")
                makeWebView(curPlayNo / mp3count)
            }
            R.id.button_listenall_jap -> {
                text_listenall_jap.visibility = if (v.isSelected) View.VISIBLE else View.INVISIBLE
                App.setUserDefaultBoolean(v.isSelected, "listenall_showHan")
                makeWebView(curPlayNo / mp3count)
            }
            R.id.button_listenall_pro -> {
                text_listenall_pro.visibility = if (v.isSelected) View.VISIBLE else View.INVISIBLE
                App.setUserDefaultBoolean(v.isSelected, "listenall_showPron")
            }
        }
        showViews()
    }

    fun showViews() {
        // The status layout is shown only while every display toggle is off
        constraintlayout_listenall_status.visibility = if (button_listenall_eng.isSelected || button_listenall_jap.isSelected || button_listenall_pro.isSelected) View.INVISIBLE else View.VISIBLE
        // The chant item shows the chant pager in place of the word area, and only while any
        // toggle is on.
        if (bPlayChant == true && curPlayNo == 0) {
            text_listenall_toolbar_no.visibility = View.INVISIBLE
            viewPager_listenall_chant.visibility = if (button_listenall_eng.isSelected || button_listenall_jap.isSelected || button_listenall_pro.isSelected) View.VISIBLE else View.INVISIBLE
            linearlayout_listenall_view.visibility = View.INVISIBLE

        } else {
            text_listenall_toolbar_no.visibility = View.VISIBLE
            linearlayout_listenall_view.visibility = if (button_listenall_eng.isSelected || button_listenall_jap.isSelected || button_listenall_pro.isSelected) View.VISIBLE else View.INVISIBLE
            viewPager_listenall_chant.visibility = View.INVISIBLE

        }
        // notifyDataSetChanged is called each time the pager is visible, so its pages refresh
        // along with the toggles.
        if (App.isEITANGO == false && viewPager_listenall_chant.visibility == View.VISIBLE) {
            viewPager_listenall_chant.adapter!!.notifyDataSetChanged()
        }

    }


    /**
     * Plays the file at curPlayNo, first advancing with nextCurPlayNo when bNext is true. A
     * missing file is skipped by advancing and calling itself again.
     */
    fun play(bNext: Boolean = false) {
        if (bNext == true) {
            nextCurPlayNo()
        }
        timer.cancel()

        // The current unit is done or has no files, so the next unit is loaded. If the last unit
        // is passed, playback wraps to the first with repeat on, and the activity finishes with it
        // off.
        if (arrayMP3.size == 0 || curPlayNo >= arrayMP3.size) {
            // Every unit passed without a file to play: stop rather than go round again.
            if (++nUnitsWithoutAudio > arraySelectedPattern.size) {
                button_listenall_toolbar_play.isSelected = false
                return
            }
            curUnit++
            if (curUnit >= arraySelectedPattern.size) {
                if (App.getUserDefaultBoolean("setting_listenAllRepeat") == false) {
                    finish()
                    return
                }
                curUnit = 0
            }
            makeData()
        }
        makeView()
        showViews()
        // The chant replaces word 0's first file while bPlayChant is set and curPlayNo is 0.
        var strFileName = arrayMP3[curPlayNo]
        if (bPlayChant == true && curPlayNo == 0) {
            strFileName = strChant
        }
        if (File(strFileName).exists()) {
            nUnitsWithoutAudio = 0
            StudyPlayer.sharedAudioPlayer().play(strFileName, this)
            if (bPlayChant == true && curPlayNo == 0) {
                val list = mutableListOf<Int>()
                // Collects each word's chant timestamp in list order. Page n + 1 is shown once the
                // player position passes list[n + 1].
                for (a in currentWordList) {
                    if (a.chant_timestamp != null && a.chant_timestamp.length > 0) {
                        val sec: Int = App.convertToTimeInterval(a.chant_timestamp)
                        if (sec > -1) list.add(sec)
                    }
                }
                viewPager_listenall_chant.setCurrentItem(0)
                // Advance the chant page whenever playback passes the next timestamp
                timer_chant = Timer("chant", true)
                // Polls every 10 ms from the timer thread and changes the page on the UI thread.
                // It only moves forward, one page per poll.
                timer_chant.scheduleAtFixedRate(delay = 10, period = 10) {
                    if (StudyPlayer.sharedAudioPlayer().isPlaying()) {
                        if (viewPager_listenall_chant.currentItem < list.size - 1) {
                            val next = viewPager_listenall_chant.currentItem + 1
                            if (StudyPlayer.player.currentPosition > list[next]) {
                                Log.d("ListenAll", StudyPlayer.player.currentPosition.toString() + " > " + list[viewPager_listenall_chant.currentItem + 1] + ", " + viewPager_listenall_chant.currentItem + "<= " + list.size)
                                runOnUiThread {
                                    // the page read here, however many polls queue this before it runs
                                    viewPager_listenall_chant.setCurrentItem(next)
                                }
                            }
                        }
                    }
                }
            }
            Log.d("listen_all", strFileName)
        } else {
            nextCurPlayNo()
            play()
            return
        }
    }

    /**
     * Called by the player when a file ends. Unless the user paused, it schedules the next file
     * after delay ms on a fresh timer.
     */
    override fun onComplete() {
        timer.cancel()
        timer_chant.cancel()
        if (bClickPause) return

        // A new timer is needed because the one cancelled above cannot schedule again.
        timer = Timer("play", true)
        timer!!.schedule(
                delay
        ) {
            runOnUiThread {
                play(true)
            }
        }
    }

    /**
     * Stopping cancels any pending next file and chant page updates, and shows the play button as
     * not playing.
     */
    override fun onStopped() {
        timer.cancel()
        timer_chant.cancel()
        button_listenall_toolbar_play.isSelected = false
    }

    /**
     * The play button shows playing once the player is about to start.
     */
    override fun onWillPlay() {
        button_listenall_toolbar_play.isSelected = true
    }

    /**
     * The Parcelable creator builds a new activity object from any parcel. No fields are written
     * or read.
     */
    companion object CREATOR : Parcelable.Creator<ListenAllStudyActivity> {
        override fun createFromParcel(parcel: Parcel): ListenAllStudyActivity {
            return ListenAllStudyActivity(parcel)
        }

        override fun newArray(size: Int): Array<ListenAllStudyActivity?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this() {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }
}
