/*
 * Reads the day from the intent, resets the chant_* display flags from the settings, loads that
 * day's words from WordDB into four parallel lists, sizes the pager by the word count and starts
 * the day's audio, which onStop halts.
 */
package com.britetia.alcword_pass.ui

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

import com.britetia.alcword_pass.R
import com.britetia.data.db.WordDB
import com.britetia.util.StudyPlayer

/**
 * Shows one day's words four to a page, through ChantPagerAdapter and ChantFragment, and plays
 * that day's chant. StudyActivity passes the day.
 */
class ChantActivity : AppCompatActivity() {
    /**
     * Index i of all four lists describes the same word, in the order readDataForListenAll returns
     * them.
     */
    val wno_list = ArrayList<String>()
    val eng_list = ArrayList<String>()
    val jap_list = ArrayList<String>()
    val pro_list = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chant)

        val day = intent.getIntExtra("day", 1)
        // Each creation copies the setting_* values over the chant_* flags, so a change to a
        // chant_* flag lasts only until the screen is next created.
        App.setUserDefaultBoolean(App.getUserDefaultBoolean("setting_showEng"), "chant_showEng")
        App.setUserDefaultBoolean(App.getUserDefaultBoolean("setting_showJap"), "chant_showJap")
        App.setUserDefaultBoolean(App.getUserDefaultBoolean("setting_showIPA"), "chant_showIPA")
        for (word in WordDB().readDataForListenAll(day)) {
            wno_list.add(word.no)
            eng_list.add(word.eng_word)
            jap_list.add(word.jap_word)
            pro_list.add(word.pro_unicode_word)
        }
        findViewById<ViewPager>(R.id.viewPager_chant).adapter = ChantPagerAdapter(supportFragmentManager, wno_list.size)

        val product = App.getVolProduct()
        // For example, day 3 plays <filesDir>/<product>/<product>_day_03.mp3, since %02d pads
        // one-digit days.
        StudyPlayer.sharedAudioPlayer().play(filesDir.path + "/" + product + "/" + product + "_day_" + String.format("%02d", day) + ".mp3")
    }

    override fun onStop() {
        super.onStop()
        StudyPlayer.sharedAudioPlayer().stop()
    }
}
