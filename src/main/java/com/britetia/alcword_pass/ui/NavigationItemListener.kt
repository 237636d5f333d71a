/*
 * Routes drawer menu selections either to screens or to actions. Login and join open their
 * activities, and logout is only a OnePassAPI call. The shared list screen receives a LIST_TYPE
 * ordinal in the "type" extra, which picks level tests, Q&A, FAQ, notices or sales. Purchase and
 * Q&A depend on OnePassAPI.isLogin: logged-out users get a login prompt or the customer path
 * instead. Nickname and password changes are handed to MainActivity dialogs.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.support.design.widget.NavigationView
import android.view.MenuItem
import com.britetia.alcword_pass.R
import com.britetia.onepass.JoinActivity
import com.britetia.onepass.LoginActivity
import com.britetia.onepass.OnePassAPI
import com.britetia.onepass.OnePassListActivity
import org.jetbrains.anko.alert

class NavigationItemListener(private val activity: MainActivity) : NavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_login -> {
                val intent = Intent(activity, LoginActivity::class.java)
                activity.startActivity(intent)
            }
            R.id.nav_join -> {
                val intent = Intent(activity, JoinActivity::class.java)
                activity.startActivity(intent)
            }
            R.id.nav_logout -> {
                // No screen is started here; the logout request is the whole action.
                OnePassAPI.callAPI("logout", null, false, null, activity)
            }
            R.id.nav_product -> {
                if (OnePassAPI.isLogin()) {
                    val intent = Intent(activity, BillingActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    // The alert is configured by MainActivity.GoLoginAlert, and the purchase
                    // screen stays closed.
                    activity.alert("プランをご購入する前に、ログインしてください。 ", init = MainActivity.GoLoginAlert(activity)).show()
                }
            }
            R.id.nav_level_test -> {
                val intent = Intent(activity, OnePassListActivity::class.java)
                // The type travels as an ordinal Int, so the receiver must map it back with the
                // same enum order. Reordering LIST_TYPE changes which list opens.
                intent.putExtra("type", OnePassListActivity.LIST_TYPE.LEVELTEST.ordinal)
                activity.startActivity(intent)
            }
            R.id.nav_qna -> {
                if (OnePassAPI.isLogin()) {
                    val intent = Intent(activity, OnePassListActivity::class.java)
                    intent.putExtra("type", OnePassListActivity.LIST_TYPE.QNA.ordinal)
                    activity.startActivity(intent)
                } else {
                    // Logged-out users do not get the Q&A list; they are sent to
                    // OnePassAPI.callCustomer instead.
                    OnePassAPI.callCustomer()
                }
            }
            R.id.nav_faq -> {
                val intent = Intent(activity, OnePassListActivity::class.java)
                intent.putExtra("type", OnePassListActivity.LIST_TYPE.FAQ.ordinal)
                activity.startActivity(intent)
            }
            R.id.nav_notice -> {
                val intent = Intent(activity, OnePassListActivity::class.java)
                intent.putExtra("type", OnePassListActivity.LIST_TYPE.NOTICE.ordinal)
                activity.startActivity(intent)
            }
            R.id.nav_change_nickname -> {
                activity.showChangeNicknameDialog()
            }
            R.id.nav_change_pw -> {
                activity.showChangePasswordDialog()
            }
            R.id.nav_sale_list -> {
                val intent = Intent(activity, OnePassListActivity::class.java)
                intent.putExtra("type", OnePassListActivity.LIST_TYPE.SALE.ordinal)
                activity.startActivity(intent)
            }
        }

        // Returning true for every id, including unmatched ones, tells NavigationView that the
        // item was handled and should show as selected.
        return true
    }
}
