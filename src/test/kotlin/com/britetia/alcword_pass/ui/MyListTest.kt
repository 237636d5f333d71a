/*
 * Robolectric tests of MyListActivity in bookmark mode and in search mode. The bookmark test seeds
 * App.array_bookmark for volume 2 and opens the list from the basic submenu. It then goes through
 * playing, hiding the Japanese, a drag reorder, opening a card, missing audio, deleting in edit
 * mode, and starting a bookmark test. search builds a new MainActivity, opens the search list and
 * submits a query through the SearchView it finds in the window. The two search tests then check
 * the results across volumes and the alerts for logged-out, free and undownloaded cases. rows and
 * cellText read rows through TestHost.row.
 */
package com.britetia.alcword_pass.ui

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyListTest {
    @Before
    fun start() = TestHost.launch()

    private fun rows(list: MyListActivity) = list.findViewById<RecyclerView>(R.id.recyclerview_bookmark)
    private fun cellText(list: MyListActivity, position: Int, id: Int) = TestHost.row(rows(list), position).findViewById<TextView>(id).text.toString()

    @Test
    fun bookmarksArePlayedEditedReorderedStudiedAndTested() {
        App.volNo = 2
        // The calls give the order 3, 1, 5, so row 0 is word 3, "cook".
        listOf("3", "1", "5").forEach { App.setBookmark(it, false) }
        val main = TestHost.basicSubmenu()
        main.findViewById<View>(R.id.button_intro_sub_mylist).performClick()
        val list = TestHost.next(main, MyListActivity::class.java)

        assertEquals(3, rows(list).adapter!!.itemCount)
        assertEquals("cook", cellText(list, 0, R.id.text_bookmark_cell_eng))
        list.findViewById<View>(R.id.button_bookmark_show_jap).performClick()
        // The show-Japanese button hides the Japanese cell with GONE.
        assertEquals(View.GONE, TestHost.row(rows(list), 0).findViewById<View>(R.id.text_bookmark_cell_jap).visibility)

        // Row 1 is word 1, whose audio path is logged under the "play" tag.
        TestHost.clickRow(rows(list), 1, R.id.button_bookmark_cell_play)
        TestHost.settle({ ShadowLog.getLogsForTag("play").isNotEmpty() })
        assertEquals(App.instance.filesDir.path + "/kikutan_basic/kikutan_basic_E-W-1.mp3", ShadowLog.getLogsForTag("play").last().msg)

        // drag the first row to the end, then tap the new first row
        ItemTouchHelperCallback(rows(list).adapter as MyListAdapter).onMove(rows(list), rows(list).findViewHolderForAdapterPosition(0)!!, rows(list).findViewHolderForAdapterPosition(2)!!)
        // onMove from position 0 to 2 turns 3, 1, 5 into 1, 5, 3.
        assertEquals(listOf("1", "5", "3"), App.array_bookmark)
        TestHost.clickRow(rows(list), 0)
        val card = TestHost.next(list, StudyActivity::class.java)
        // The new row 0 is word 1, "wake".
        assertEquals("wake", card.findViewById<TextView>(R.id.text_wordcard_eng).text.toString())

        // a word whose audio is not on the device plays nothing
        java.io.File(App.instance.filesDir, "kikutan_basic/kikutan_basic_E-W-5.mp3").delete()
        // Row 1 is now word 5, and it has no file. The play is still logged, but the button does
        // not stay selected.
        TestHost.clickRow(rows(list), 1, R.id.button_bookmark_cell_play)
        TestHost.settle({ ShadowLog.getLogsForTag("play").last().msg.endsWith("E-W-5.mp3") })
        assertFalse(TestHost.row(rows(list), 1).findViewById<View>(R.id.button_bookmark_cell_play).isSelected)

        TestHost.tapAction(list, R.id.action_edit)
        // In edit mode, row 1 (word 5) is ticked for deletion.
        TestHost.clickRow(rows(list), 1, R.id.checkBox_mylist_deleteitem)
        // a rebound row shows the box as the delete list has it
        rows(list).adapter!!.notifyDataSetChanged()
        assertTrue(TestHost.row(rows(list), 1).findViewById<android.widget.CheckBox>(R.id.checkBox_mylist_deleteitem).isChecked)
        TestHost.tapAction(list, R.id.action_edit_delete)
        // Empty strings are filtered out before comparing, so only words 1 and 3 remain.
        assertEquals(listOf("1", "3"), App.array_bookmark.filter { it.isNotEmpty() })

        list.findViewById<View>(R.id.button_bookmark_test).performClick()
        val setup = shadowOf(list).nextStartedActivity
        assertEquals(TestStartActivity::class.java.name, setup.component!!.className)
        // The test screen is started with the bookmark extra set to true.
        assertTrue(setup.getBooleanExtra("bookmark", false))
    }

    private fun search(word: String): MyListActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_search).performClick()
        val list = TestHost.next(main, MyListActivity::class.java)
        TestHost.settle(timeoutMs = 0)
        val box = TestHost.find(list.window.decorView, SearchView::class.java)!!
        // Passing true submits the query as well as setting it.
        box.setQuery(word, true)
        return list
    }

    @Test
    fun searchFindsAWordInEveryVolumeAndOpensItsCardWhereTheUserMayStudy() {
        TestHost.premium()
        // Of the volumes, only kikutan_basic is downloaded here.
        TestHost.download("kikutan_basic")
        val list = search("kitchen")
        // Three rows match "kitchen", and the filter starts hidden.
        assertEquals(3, rows(list).adapter!!.itemCount)
        assertEquals(View.GONE, list.findViewById<View>(R.id.linearLayout_search_filter).visibility)
        // the filter item's action view is the badge's frame
        (list.findViewById<View>(R.id.cart_badge).parent as View).performClick()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.linearLayout_search_filter).visibility)
        // Back is pressed while the filter is open, and the results stay readable, as the cell
        // checks show.
        list.onBackPressed()
        assertEquals("kitchen", cellText(list, 0, R.id.text_bookmark_cell_eng))
        assertEquals("Mother is in the kitchen now.", cellText(list, 0, R.id.text_bookmark_cell_ex))

        TestHost.clickRow(rows(list), 0)
        // Row 0 is in a volume that is not downloaded, so it shows this alert instead of a card.
        assertEquals("コンテンツがダウンロードされておりません。前のページに戻り、コンテンツをダウンロードしてから改めてご利用ください。", TestHost.dialogText())
        TestHost.clickRow(rows(list), 1)
        val card = TestHost.next(list, StudyActivity::class.java)
        assertEquals("kitchen", card.findViewById<TextView>(R.id.text_wordcard_eng).text.toString())
        // A card opened from the search shows 検索 as its title.
        assertEquals("検索", card.supportActionBar!!.title)
    }

    @Test
    fun aLockedResultLeadsALoggedOutUserToLoginAndAFreeOneToPurchase() {
        var list = search("kitchen")
        TestHost.clickRow(rows(list), 0)
        // A logged-out user gets the login alert.
        assertEquals("本コンテンツは有料コンテンツです。ログインしてください。", TestHost.dialogText())

        TestHost.register("free", "pw", "無料")
        com.britetia.onepass.OnePassAPI.callAPI("login", "user_id=free&user_pw=" + com.britetia.onepass.OnePassAPI.encrypt("pw"), true)
        list = search("kitchen")
        TestHost.clickRow(rows(list), 0)
        // A logged-in free user gets the purchase alert, and its positive button starts
        // BillingActivity.
        assertEquals("本コンテンツは有料コンテンツです。 プランを購入してからご使用ください。", TestHost.dialogText())
        TestHost.dialog()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(timeoutMs = 0)
        assertEquals(BillingActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }
}
