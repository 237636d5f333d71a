/*
 * Robolectric tests of the account flows behind MainActivity's navigation drawer, run against
 * TestHost's server: login and auto-login, the plan display, joining, password recovery, logout,
 * and changing the nickname or password. home keeps the ActivityController, so a test can pause,
 * resume or rebuild the home screen, and main always reads its current activity. Accounts are
 * seeded with TestHost.register before logging in. logIn drives LoginActivity, cycles the home
 * screen and then waits for the plan button to leave its logged-out text, so MainActivity must
 * already be built.
 */
package com.britetia.onepass

import android.support.design.widget.NavigationView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.britetia.TestHost
import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App
import com.britetia.alcword_pass.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var home: ActivityController<MainActivity>
    /**
     * A getter, not a stored value, so it follows home after home is replaced by a rebuilt
     * controller.
     */
    private val main get() = home.get()

    @Before
    fun start() {
        TestHost.launch()
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Runs the drawer item as a tap would, without opening the drawer.
     */
    private fun drawer(id: Int) = main.findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(id, 0)
    private fun plan() = main.findViewById<Button>(R.id.button_intro_plan).text.toString()
    /**
     * Only header view 0 is read; it holds the nickname and status lines.
     */
    private fun header(id: Int) = main.findViewById<NavigationView>(R.id.nav_view_main).getHeaderView(0).findViewById<TextView>(id).text.toString()
    private fun dialogButton(which: Int) {
        TestHost.dialog()!!.getButton(which).performClick()
        TestHost.settle(timeoutMs = 0)
    }

    private fun logIn(id: String, pw: String, auto: Boolean = false) {
        drawer(R.id.nav_login)
        val login = TestHost.next(main, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.email).setText(id)
        login.findViewById<EditText>(R.id.password).setText(pw)
        login.findViewById<Switch>(R.id.switch_login_auto).isChecked = auto
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // Waits for either outcome: the login screen closing on success, or an alert dialog on
        // failure.
        TestHost.settle({ login.isFinishing || TestHost.dialogText().isNotEmpty() })
        // The home screen is paused and resumed so it reads the new login state. It is then given
        // up to 2000 ms to show a plan other than the logged-out text; after a failed login the
        // text stays the same and the wait runs out.
        home.pause().resume()
        TestHost.settle({ plan() != "ログインしてください。" }, 2000)
    }

    @Test
    fun logInShowsTheFreePlanAndAutoLoginComesBackAtTheNextStart() {
        TestHost.register("taro", "secret1", "たろう")
        logIn("taro", "secret1", auto = true)

        assertEquals("無料会員です。プランをご購入ください。", plan())
        assertEquals("たろう様 (ID:taro)", header(R.id.text_mypage_nickname))
        assertEquals("会員ステータス : 一般会員", header(R.id.text_mypage_status))
        // Auto-login was switched on, so the flag is stored for the next start to use.
        assertTrue(App.getUserDefaultBoolean("AUTO_LOGIN"))

        // the next start: a new process that remembers only the saved account
        OnePassAPI.OnePassAPI_bLogin = false
        TestHost.launchAgain()
        // A fresh MainActivity after launchAgain must log in from the saved account alone, since
        // the in-memory login flag was cleared.
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.settle({ plan() != "ログインしてください。" })
        assertEquals("無料会員です。プランをご購入ください。", plan())
    }

    @Test
    fun aWrongPasswordKeepsTheLoginScreenWithItsAlert() {
        TestHost.register("taro", "secret1", "たろう")
        logIn("taro", "wrong")
        assertEquals("IDまたはパスワードが間違っています", TestHost.dialogText())
        assertFalse(OnePassAPI.isLogin())
        assertEquals("ログインしてください。", plan())
    }

    @Test
    fun aPaidPlanShowsPremiumWithItsDueDate() {
        TestHost.register("hana", "pw2", "はな")
        val due = Calendar.getInstance().apply { add(Calendar.DATE, 10) }
        // The server takes the due date as yyyyMMdd.
        TestHost.server.setDueDate("hana", SimpleDateFormat("yyyyMMdd", Locale.US).format(due.time))
        logIn("hana", "pw2")

        // A due date 10 days ahead is shown with the count (D-9).
        assertEquals(SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(due.time) + "期間満了 (D-9)", plan())
        assertEquals("会員ステータス : プレミアム会員", header(R.id.text_mypage_status))
        // A premium member gets no free-trial button.
        assertEquals(View.GONE, main.findViewById<View>(R.id.button_intro_free).visibility)
    }

    @Test
    fun anExpiredPlanIsFree() {
        TestHost.register("hana", "pw2", "はな")
        // A due date of yesterday has expired, so the account shows as free and gets the trial
        // button back.
        TestHost.server.setDueDate("hana", SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time))
        logIn("hana", "pw2")

        assertEquals("無料会員です。プランをご購入ください。", plan())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.button_intro_free).visibility)
    }

    @Test
    fun registerAsksTheQuestionsAndRefusesAnEmptyFieldAndATakenId() {
        drawer(R.id.nav_join)
        var join = TestHost.next(main, JoinActivity::class.java)
        // The security questions load asynchronously; filling the form before they arrive would
        // leave the question pickers empty.
        TestHost.settle({ join.questionList.isNotEmpty() })

        // Robolectric's activity reports focus only as a test sets it; on a phone the last field typed in keeps it
        shadowOf(join).setCurrentFocus(join.findViewById(R.id.text_join_pw))
        // Joining with every field empty reports the missing ID on the ID field.
        join.findViewById<Button>(R.id.button_join).performClick()
        assertEquals(join.getString(R.string.error_id_required), join.findViewById<EditText>(R.id.text_join_id).error)

        fun fill(id: String) {
            join.findViewById<EditText>(R.id.text_join_id).setText(id)
            join.findViewById<EditText>(R.id.text_join_pw).setText("pw")
            join.findViewById<EditText>(R.id.text_join_pw_again).setText("pw")
            join.findViewById<EditText>(R.id.text_join_nickname).setText("じろう")
            // Focusing a question field opens a dialog list, and item 0 is picked from it.
            join.findViewById<TextView>(R.id.text_join_question1).requestFocus()
            shadowOf(TestHost.dialog()).clickOnItem(0)
            join.findViewById<EditText>(R.id.text_join_ans1).setText("ぽち")
            join.findViewById<TextView>(R.id.text_join_question2).requestFocus()
            shadowOf(TestHost.dialog()).clickOnItem(0)
            join.findViewById<EditText>(R.id.text_join_ans2).setText("東京")
            join.findViewById<Button>(R.id.button_join).performClick()
        }
        fill("jiro")
        TestHost.settle({ TestHost.dialogText().startsWith("会員加入が完了") })
        assertEquals("生まれた町の名前は？", join.findViewById<TextView>(R.id.text_join_question2).text.toString())
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        // Confirming the success dialog closes the join screen.
        assertTrue(join.isFinishing)

        drawer(R.id.nav_join)
        join = TestHost.next(main, JoinActivity::class.java)
        TestHost.settle({ join.questionList.isNotEmpty() })
        shadowOf(join).setCurrentFocus(join.findViewById(R.id.text_join_pw))
        fill("jiro")
        TestHost.settle({ TestHost.dialogText() == "このIDは、すでに登録されています" })
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        // After the duplicate-ID alert is dismissed, the same message stays on the ID field as its
        // error.
        assertEquals("このIDは、すでに登録されています", join.findViewById<EditText>(R.id.text_join_id).error)
        // reopening field 1 offers every question but the one field 2 holds
        join.findViewById<TextView>(R.id.text_join_question1).requestFocus()
        // Field 1's list holds every loaded question except the one field 2 holds.
        assertEquals(join.questionList.filter { it != "生まれた町の名前は？" }, shadowOf(TestHost.dialog()).items.map { it.toString() })
    }

    @Test
    fun aForgottenPasswordIsReplacedAfterTheTwoAnswers() {
        TestHost.register("saburo", "old", "さぶろう")
        drawer(R.id.nav_login)
        val login = TestHost.next(main, LoginActivity::class.java)
        login.findViewById<Button>(R.id.button_find_password).performClick()
        val find = TestHost.next(login, FindPasswordActivity::class.java)

        find.findViewById<EditText>(R.id.text_findpw_id).setText("saburo")
        find.findViewById<Button>(R.id.button_findpw_1).performClick()
        TestHost.settle({ find.findViewById<View>(R.id.linearLayout_findpw_2).visibility == View.VISIBLE })
        // The first question registered for this account is shown once the ID is accepted.
        assertEquals("q1", find.findViewById<TextView>(R.id.text_findpw_question1).text.toString())

        find.findViewById<EditText>(R.id.text_findpw_ans1).setText("a1")
        find.findViewById<EditText>(R.id.text_findpw_ans2).setText("wrong")
        find.findViewById<Button>(R.id.button_findpw).performClick()
        // One wrong answer out of two is enough for the answers to be refused.
        TestHost.settle({ TestHost.dialogText() == "答えが間違っています" })

        find.findViewById<EditText>(R.id.text_findpw_ans2).setText("a2")
        find.findViewById<Button>(R.id.button_findpw).performClick()
        TestHost.settle({ TestHost.dialogText().startsWith("新しいパスワードは") })
        // Group 1 captures the new password from the dialog text, and it is used for the login
        // below.
        val fresh = Regex("新しいパスワードは、(\\w+)です").find(TestHost.dialogText())!!.groupValues[1]

        logIn("saburo", fresh)
        assertTrue(OnePassAPI.isLogin())
    }

    @Test
    fun logOutReturnsTheDrawerToTheLoggedOutMenu() {
        TestHost.register("taro", "secret1", "たろう")
        logIn("taro", "secret1")
        drawer(R.id.nav_logout)
        TestHost.settle({ plan() == "ログインしてください。" })
        assertFalse(OnePassAPI.isLogin())
        // The logged-out drawer offers the login item again.
        assertTrue(main.findViewById<NavigationView>(R.id.nav_view_main).menu.findItem(R.id.nav_login) != null)
    }

    @Test
    fun changeNicknameNeedsTheRightPassword() {
        TestHost.register("taro", "secret1", "たろう")
        logIn("taro", "secret1")

        fun change(pw: String, name: String) {
            drawer(R.id.nav_change_nickname)
            val d = TestHost.dialog()!!
            d.findViewById<EditText>(R.id.change_nickname_password).setText(pw)
            d.findViewById<EditText>(R.id.change_nickname_new).setText(name)
            d.findViewById<Button>(R.id.button_change_nickname).performClick()
        }
        change("wrong", "タロウ")
        TestHost.settle({ TestHost.dialogText().startsWith("パスワードが間違って") })
        change("secret1", "タロウ&ハナ")
        // Waits for the header to pick up the new name, since the change is sent to the server
        // first.
        TestHost.settle({ header(R.id.text_mypage_nickname).startsWith("タロウ") })
        assertEquals("タロウ&ハナ様 (ID:taro)", header(R.id.text_mypage_nickname))
        // the server keeps the whole name
        OnePassAPI.callAPI("user_info", "", true)
        assertEquals("タロウ&ハナ", OnePassAPI.onePassAPI_username)
    }

    @Test
    fun changePasswordNeedsTheCurrentOneAndTheNewOneLogsIn() {
        TestHost.register("taro", "secret1", "たろう")
        logIn("taro", "secret1")

        fun change(old: String, new: String) {
            drawer(R.id.nav_change_pw)
            val d = TestHost.dialog()!!
            d.findViewById<EditText>(R.id.change_password_old).setText(old)
            d.findViewById<EditText>(R.id.change_password_new).setText(new)
            d.findViewById<EditText>(R.id.change_password_new_again).setText(new)
            d.findViewById<Button>(R.id.button_change_password).performClick()
        }
        change("wrong", "secret2")
        TestHost.settle({ TestHost.dialogText().startsWith("パスワードが間違って") })
        change("secret1", "secret2")
        // The password is changed only after the wrong current one has been refused.
        TestHost.settle({ TestHost.dialogText() == "パスワードが正常に変更されました" })

        drawer(R.id.nav_logout)
        TestHost.settle({ plan() == "ログインしてください。" })
        // Logging out and back in with the new password proves the server stored it.
        logIn("taro", "secret2")
        assertTrue(OnePassAPI.isLogin())
    }
}
