/*
 * Second level-test step: the user taps one of two course image buttons, the button's tag is saved
 * under "leveltest_course", and LevelTest3Activity opens.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton

import com.britetia.alcword_pass.R

class LevelTest2Activity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_test2)
        setTitle("コース選択")

        (findViewById(R.id.imageButton_leveltest2_simpletest) as ImageButton).setOnClickListener(this)
        (findViewById(R.id.imageButton_leveltest2_detailtest) as ImageButton).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The saved value is the tag from the layout, so both buttons share this one handler.
        App.setUserDefaultString(v!!.tag.toString(),"leveltest_course")
        val intent = Intent(this, LevelTest3Activity::class.java)
        // No-history means the started screen leaves the back stack once the user moves on from
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }
}
