/*
 * Robolectric tests of the plan purchase screen that the main screen's navigation drawer opens.
 * Each test calls TestHost.launch first. Two tests mark the user premium and reach BillingActivity
 * through open, then read the listed plans back with titles. The third stays logged out and checks
 * that the drawer item shows an alert instead. open builds MainActivity, fires the drawer's
 * product item, takes the started BillingActivity and settles for 300 ms before returning it.
 */
package com.britetia.alcword_pass.ui

import android.support.design.widget.NavigationView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuyTest {
    @Before
    fun start() = TestHost.launch()

    private fun open(): BillingActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(R.id.nav_product, 0)
        val buy = TestHost.next(main, BillingActivity::class.java)
        TestHost.settle(timeoutMs = 300)
        return buy
    }

    private fun titles(buy: BillingActivity): List<String> {
        val list = buy.findViewById<LinearLayout>(R.id.linearLayout_billing_list)
        // Button is itself a TextView, so the `!is Button` test is what keeps the buy buttons out.
        // Only texts ending in プラン are kept, in child order, so the assertions also check the
        // order of the rows.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it !is Button && it is TextView }.map { (it as TextView).text.toString() }
            .filter { it.endsWith("プラン") }
    }

    @Test
    fun theProductsNotOwnedAreListedAndAPurchaseComesBackUnpaid() {
        TestHost.premium()
        val buy = open()
        // With nothing owned, three plans are expected in this order.
        assertEquals(listOf("1ヶ月プラン", "3ヶ月プラン", "6ヶ月プラン"), titles(buy))

        val list = buy.findViewById<LinearLayout>(R.id.linearLayout_billing_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it is Button }.performClick()
        // The click's queued work is settled before the latest dialog is read.
        TestHost.settle(timeoutMs = 0)
        // BillingActivity's alert is the support library's AlertDialog
        val alert = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // Going by the test's name, the purchase comes back unpaid and the screen shows this
        // failure text.
        assertEquals("購入に失敗しました。もし、Google Playの決済が正常に終了しましたら、アプリを再起動してください。", alert.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun anOwnedProductIsLeftOut() {
        TestHost.premium()
        TestHost.billing.markOwned(App.instance.getString(R.string.iap1))
        // Marking iap1 as owned leaves only this single row.
        assertEquals(listOf("3ヶ月プラン"), titles(open()))
    }

    @Test
    fun loggedOutUsersAreAskedToLogInFirst() {
        // There is no premium call and no login here, so the product item does not start
        // BillingActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(R.id.nav_product, 0)
        // The expected text ends in a space, and it has to match exactly.
        assertEquals("プランをご購入する前に、ログインしてください。 ", TestHost.dialogText())
    }
}
