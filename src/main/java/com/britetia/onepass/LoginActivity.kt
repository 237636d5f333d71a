package com.britetia.onepass

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Switch

import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.alert

/**
 * Logs in to OnePass with an id and password; the auto-login switch sets AUTO_LOGIN so that the
 * next start logs in again with the saved account. A user who forgot the password goes on to
 * FindPasswordActivity.
 */
class LoginActivity : AppCompatActivity() {
    private var mAuthTask: UserLoginTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        email_sign_in_button.setOnClickListener { attemptLogin() }
        button_find_password.setOnClickListener { startActivity(Intent(this, FindPasswordActivity::class.java)) }
    }

    private fun attemptLogin() {
        if (mAuthTask != null) {
            return
        }
        email.error = null
        password.error = null

        var focusView: View? = null
        if (TextUtils.isEmpty(password.text)) {
            password.error = getString(R.string.error_pw_required)
            focusView = password
        }
        if (TextUtils.isEmpty(email.text)) {
            email.error = getString(R.string.error_id_required)
            focusView = email
        }
        if (focusView != null) {
            focusView.requestFocus()
        } else {
            showProgress(true)
            mAuthTask = UserLoginTask("user_id=${email.text}&user_pw=" + OnePassAPI.encrypt(password.text.toString()))
            mAuthTask!!.execute()
        }
    }

    private fun showProgress(show: Boolean) {
        login_form.visibility = if (show) View.GONE else View.VISIBLE
        login_progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    inner class UserLoginTask(private val strParam: String) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean? {
            val tmpJson = OnePassAPI.callAPI("login","${strParam}",true)
            // A null reply falls through to the else branch; a reply without "result" makes
            // getString throw.
            when(tmpJson?.getString("result")){
                "SUCCESS" -> {

                    App.setUserDefaultBoolean(findViewById<Switch>(R.id.switch_login_auto).isChecked,"AUTO_LOGIN")
                    OnePassAPI.saveAccount(findViewById<EditText>(R.id.email).text.toString(),findViewById<EditText>(R.id.password).text.toString())
                    return true
                }
                "EXCEEDED" -> runOnUiThread { this@LoginActivity.alert("最大5台の端末まで使用できます。登録済みの端末で「マイページ」の中にある「認証解除」ボタンを押すと、端末リストが初期化されます。その後、再びログインしてください。") {
                    title = "ログインに失敗しました"
                }.show() }

                "LIMITED" -> runOnUiThread { this@LoginActivity.alert("ユーザー様のIDは、現在メール認定の手続きをしております。先にメールを確認してください。") {
                    title = "ログインに失敗しました"
                }.show() }

                else -> runOnUiThread { this@LoginActivity.alert("IDまたはパスワードが間違っています") {
                    title = "ログインに失敗しました" }.show() }
            }
            return false
        }

        override fun onPostExecute(success: Boolean?) {
            // Clearing the task lets attemptLogin run again.
            mAuthTask = null
            showProgress(false)

            // Only a successful login closes the screen; a failure leaves its alert on it.
            if (success!!) {
                finish()
            }
        }

        override fun onCancelled() {
            mAuthTask = null
            showProgress(false)
        }
    }
}
