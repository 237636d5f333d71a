/*
 * Robolectric tests of downloading a volume from a home icon, the paid-content gate,
 * SettingsActivity and the help tabs. The download tests set TestHost.server.downloadDelayMs, so
 * the download is still running when the progress bar or a second tap is checked. yes presses the
 * positive button of the current dialog and settles for no time. The settings test adds history
 * under two volumes and removes both through the remove_history preference. It then checks that
 * study_word is empty.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsAndDownloadTest {
    @Before
    fun start() = TestHost.launch()

    private fun yes() {
        TestHost.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(timeoutMs = 0)
    }

    @Test
    fun aPaidMemberDownloadsAVolumeAndItsIconIsSelected() {
        TestHost.premium()
        TestHost.server.downloadDelayMs = 300  // the progress bar shows while the zip is on its way
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val icon = main.findViewById<ImageButton>(R.id.button_intro_icon6)
        icon.performClick()
        assertEquals("キクタン TOEIC Test 600の学習コンテンツをダウンロードしますか？", TestHost.dialogText())
        yes()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressBar_intro_download).visibility)
        // It waits until the icon shows the volume as downloaded.
        TestHost.settle({ icon.isSelected })

        assertTrue(icon.isSelected)
        // The volume's audio is unpacked under its folder, and content.zip is deleted after
        // unpacking.
        assertTrue(File(main.filesDir, "kikutan_toeic600/kikutan_toeic600_E-W-1.mp3").exists())
        assertFalse(File(main.filesDir, "content.zip").exists())
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.progressBar_intro_download).visibility)
    }

    @Test
    fun aSecondTapWhileDownloadingCancelsIt() {
        TestHost.premium()
        // A delay of 1500 ms keeps the download running while the second tap and its question are
        // handled.
        TestHost.server.downloadDelayMs = 1500
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val icon = main.findViewById<ImageButton>(R.id.button_intro_icon6)
        icon.performClick()
        yes()
        // Tapping the icon during a download asks to stop instead of starting again.
        icon.performClick()
        assertEquals("ダウンロードを中止しますか？", TestHost.dialogText())
        yes()
        TestHost.settle(timeoutMs = 2500)  // past the server's delay, when the interrupted read ends
        assertFalse(icon.isSelected)
        assertFalse(File(main.filesDir, "content.zip").exists())
        // a cancel is no error: no alert follows the question
        assertEquals("ダウンロードを中止しますか？", TestHost.dialogText())
    }

    @Test
    fun loggedOutOrFreeUsersAreSentToLoginOrPurchase() {
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_icon3).performClick()
        // A logged-out user gets the login alert.
        assertEquals("本コンテンツは有料コンテンツです。ログインしてください。", TestHost.dialogText())

        TestHost.register("free", "pw", "無料")
        com.britetia.onepass.OnePassAPI.callAPI("login", "user_id=free&user_pw=" + com.britetia.onepass.OnePassAPI.encrypt("pw"), true)
        TestHost.settle(timeoutMs = 300)
        // After a free user logs in, a newly built MainActivity shows the purchase alert instead.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_icon3).performClick()
        assertEquals("本コンテンツは有料コンテンツです。 プランを購入してからご使用ください。", TestHost.dialogText())
    }

    @Test
    fun settingsKeepTheSwitchesAndRemoveAVolumesHistory() {
        // volNo is set before each addHistory, giving one row under volume 1 and one under volume
        // 2, so two deletions are needed to empty study_word.
        App.volNo = 1
        App.addHistory("1", "1")
        App.volNo = 2
        App.addHistory("2", "1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_settings).performClick()
        val settings = TestHost.next(main, SettingsActivity::class.java)

        @Suppress("DEPRECATION")
        val showEng = settings.findPreference("setting_showEng") as CheckBoxPreference
        assertTrue(showEng.isChecked)
        // Unchecking the preference writes setting_showEng straight away.
        showEng.isChecked = false
        assertFalse(App.getUserDefaultBoolean("setting_showEng"))

        @Suppress("DEPRECATION")
        val list = settings.listView
        val adapter = list.adapter
        // The remove_history row is found by its key rather than a fixed position.
        val at = (0 until adapter.count).first { (adapter.getItem(it) as Preference).key == "remove_history" }
        shadowOf(list).performItemClick(at)
        var dialog = TestHost.dialog()!!
        assertEquals("キクタン Basic 4000", dialog.listView.adapter.getItem(0).toString())
        // Item 1, the second volume listed, is picked before confirming.
        shadowOf(dialog).clickOnItem(1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(timeoutMs = 0)
        // the list is one shorter now; delete takes its first row
        shadowOf(list).performItemClick(at)
        dialog = TestHost.dialog()!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(timeoutMs = 0)
        val left = DBHelper.getInstanceH(App.instance).db!!.rawQuery("select count(*) from study_word", null).use { it.moveToFirst(); it.getInt(0) }
        // After both deletions no study_word rows are left.
        assertEquals(0, left)
    }

    @Test
    fun helpShowsItsPagesWithTheBottomNavigation() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_help).performClick()
        val help = TestHost.next(main, TabInfoActivity::class.java)
        val web = help.findViewById<WebView>(R.id.webview_tab_info)
        // Help first loads help.html.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/help.html"))

        // Selecting the navigation_10help tab loads katsuyou_android.html into the same WebView.
        help.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_10help
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/katsuyou_android.html"))
    }
}
