/*
 * First level-test step: the user taps one of three category image buttons, the button's tag is
 * saved under "leveltest_category", and the course screen opens.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton

import com.britetia.alcword_pass.R

class LevelTestActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_test)
        setTitle("カテゴリ選択")

        (findViewById(R.id.imageButton_leveltest_category1) as ImageButton).setOnClickListener(this)
        (findViewById(R.id.imageButton_leveltest_category2) as ImageButton).setOnClickListener(this)
        (findViewById(R.id.imageButton_leveltest_category3) as ImageButton).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // The category comes only from the view's tag, so each button needs a tag in the layout.
        App.setUserDefaultString(v!!.tag.toString(),"leveltest_category")
        val intent = Intent(this, LevelTest2Activity::class.java)
        // The course screen is no-history, so it is dropped from the back stack once it opens the
        // next screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

}
