package com.britetia.onepass

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.robolectric.fakes.BaseCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App
import com.britetia.alcword_pass.ui.MainActivity
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private lateinit var home: ActivityController<MainActivity>
    private val main get() = home.get()

    @Before
    fun start() {
        TestHost.launch()
    }

    private fun drawer(id: Int) = main.findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(id, 0)
    private fun rows(list: OnePassListActivity) = list.findViewById<RecyclerView>(R.id.historyList).adapter?.itemCount ?: 0
    private fun open(id: Int): OnePassListActivity {
        drawer(id)
        return TestHost.next(main, OnePassListActivity::class.java)
    }

    private fun swipe(list: OnePassListActivity, fromY: Float, toY: Float) {
        val layout = list.findViewById<SwipyRefreshLayout>(R.id.swipe_layout)
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, (fromY + toY) / 2, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100f, toY, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100f, toY, 0))
    }

    @Test
    fun salesHistoryPagesOnASwipeFromTheBottomAndReloadsFromTheTop() {
        TestHost.premium()
        repeat(11) { TestHost.server.addTicket("member", 3) }
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = open(R.id.nav_sale_list)
        TestHost.settle({ rows(list) == 10 })

        // scrolled to the end of the list first, as a user does before pulling for more
        list.findViewById<RecyclerView>(R.id.historyList).scrollToPosition(9)
        TestHost.settle(timeoutMs = 0)
        swipe(list, 600f, 100f)
        TestHost.settle({ rows(list) == 12 })
        assertEquals(12, rows(list))
        // back at the top of the list, as a user is before pulling it down
        list.findViewById<RecyclerView>(R.id.historyList).scrollToPosition(0)
        TestHost.settle(timeoutMs = 0)
        swipe(list, 100f, 600f)
        TestHost.settle({ rows(list) == 10 })
        assertEquals(10, rows(list))
    }

    @Test
    fun noticesOpenAsAPageAndFaqListsItsQuestions() {
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val notices = open(R.id.nav_notice)
        TestHost.settle({ rows(notices) == 10 })
        TestHost.clickRow(notices.findViewById(R.id.historyList), 1)
        val page = TestHost.next(notices, OnePassListActivity::class.java)
        assertEquals("お知らせ 2: 単語帳の更新", page.supportActionBar!!.subtitle)
        assertEquals("http://127.0.0.1:18080/api?q_mode=get_notice&notice_no=2", shadowOf(page.findViewById<android.webkit.WebView>(R.id.webview_notice_detail)).lastLoadedUrl)

        val faq = open(R.id.nav_faq)
        TestHost.settle({ rows(faq) == 2 })
        assertEquals(2, rows(faq))
    }

    @Test
    fun inquiriesAreWrittenWithAPhotoListedAndOpenedWithTheirLogAndAttachment() {
        TestHost.premium()
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        var list = open(R.id.nav_qna)
        TestHost.settle({ list.findViewById<View>(R.id.text_onepass_list_nodata).visibility == View.VISIBLE })
        assertEquals("Q&Aがありません。", list.findViewById<TextView>(R.id.text_onepass_list_nodata).text.toString())

        list.findViewById<View>(R.id.button_new_qna).performClick()
        val write = TestHost.next(list, AffairWriteActivity::class.java)
        val photo = File(App.instance.cacheDir, "photo.png")
        val png = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        photo.writeBytes(png)
        val uri = Uri.parse("content://gallery.pick/images/7")
        shadowOf(write.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndexOrThrow(columnName: String) = if (columnName == MediaStore.Images.Media.DATA) 0 else -1
            override fun getString(columnIndex: Int) = photo.path
            override fun close() {}
        })
        shadowOf(write.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // a gallery app that answers the pick
        shadowOf(App.instance.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "gallery.Pick" } })
        write.findViewById<ImageButton>(R.id.imageButton_add_photo).performClick()
        shadowOf(write).receiveResult(shadowOf(write).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, write.findViewById<View>(R.id.frameLayout_affair_photo).visibility)

        write.findViewById<EditText>(R.id.editText_affair).setText("単語の音声が流れません & 画面=白")
        write.findViewById<View>(R.id.button_affair_send).performClick()
        TestHost.settle({ TestHost.dialogText().startsWith("お問い合わせを送信しました") })

        list = open(R.id.nav_qna)
        TestHost.settle({ rows(list) == 1 })
        TestHost.clickRow(list.findViewById(R.id.historyList), 0)
        val affair = TestHost.next(list, AffairActivity::class.java)
        TestHost.settle({ affair.findViewById<RecyclerView>(R.id.affairList).adapter != null })
        val log = affair.findViewById<RecyclerView>(R.id.affairList)
        assertEquals(2, log.adapter!!.itemCount)
        assertEquals("単語の音声が流れません & 画面=白", TestHost.row(log, 0).findViewById<TextView>(R.id.textView_qna_text).text.toString())
        assertEquals("受付", affair.findViewById<TextView>(R.id.textView_affair_progress).text.toString())

        TestHost.clickRow(log, 0, R.id.imageButton_qna_attached)
        val detail = TestHost.next(affair, AffairDetailActivity::class.java)
        // the attachment Picasso loads is the photo sent with the inquiry
        val url = detail.intent.getStringExtra("url")!!
        assertTrue(url.startsWith(App.instance.getString(R.string.ONEPASS_UPLOAD)))
        assertTrue(java.net.URL(url).readBytes().contentEquals(png))
    }

    @Test
    fun inquiriesWhenLoggedOutOpenASupportMail() {
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        drawer(R.id.nav_qna)
        val chooser = shadowOf(App.instance).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)
    }

    @Test
    fun theBannerShowsTheServersImageAndATapOpensItsPageAndCountsTheClick() {
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        home.pause().stop().restart().start().resume()
        TestHost.settle({ MainActivity.finishLoadingAD })
        assertTrue(File(App.instance.filesDir, "banner.png").exists())

        main.findViewById<View>(R.id.button_intro_ad).performClick()
        assertEquals("http://127.0.0.1:18080/api?q_mode=get_notice&notice_no=1", shadowOf(main).nextStartedActivity.data.toString())
        TestHost.settle({ TestHost.server.bannerClicks == 1 })
        assertEquals(1, TestHost.server.bannerClicks)
    }
}
