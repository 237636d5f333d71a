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

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun launch() = TestHost.launch()

    @Test
    fun launcherReachesTheHomeScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        val main = TestHost.next(splash, MainActivity::class.java)

        assertEquals("ログインしてください。", main.findViewById<TextView>(R.id.button_intro_plan).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.button_intro_free).visibility)
        assertTrue(App.getUserDefaultBoolean("notFirst"))
        assertEquals("0", App.getUserDefaultString("setting_autoPlayExOrder"))
    }
}
