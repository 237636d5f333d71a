/*
 * Runs a two-step password recovery: the first panel takes a user ID and asks the server for that
 * user's two security questions, and the second panel sends both answers and shows a reissued
 * password. Both requests go through OnePassAPI.callAPI with this activity as delegate, so
 * willCallAPI shows the progress indicator and response receives each reply. Replies are told
 * apart by their q_mode field, and a successful question lookup hides the first panel and shows
 * the second. Step two reads text_findpw_id again, so that field must still hold the ID entered in
 * step one.
 */
package com.britetia.onepass

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.alcword_pass.R
import kotlinx.android.synthetic.main.activity_find_password.*
import org.jetbrains.anko.alert
import org.json.JSONObject

class FindPasswordActivity : AppCompatActivity(), OnePassAPI.OnePassAPIDelegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_password)

        button_findpw_1.setOnClickListener {
            text_findpw_id.error = null
            if (TextUtils.isEmpty(text_findpw_id.text.toString())) {
                text_findpw_id.error = getString(R.string.error_id_required)
                text_findpw_id.requestFocus()
            } else {
                // 1.問題取得
                OnePassAPI.callAPI("get_user_pw_quest", "user_id=" + text_findpw_id.text, delegate = this)
            }
        }
        button_findpw_cancel_1.setOnClickListener {
            finish()
        }

        button_findpw.setOnClickListener {
            text_findpw_ans1.error = null
            text_findpw_ans2.error = null
            // Both answers are checked before returning, so both errors appear at once; when both
            // are empty, focus goes to the second answer because it is assigned last.
            var cancelling = false
            var focusView : View? = null
            if(TextUtils.isEmpty(text_findpw_ans1.text.toString())){
                text_findpw_ans1.error = getString(R.string.error_a1_required)
                focusView = text_findpw_ans1
                cancelling = true
            }
            if(TextUtils.isEmpty(text_findpw_ans2.text.toString())){
                text_findpw_ans2.error = getString(R.string.error_a2_required)
                focusView = text_findpw_ans2
                cancelling = true
            }
            if(cancelling) {
                focusView?.requestFocus()
            } else {
                // 2.認証
                OnePassAPI.callAPI("find_password", "user_id=" + text_findpw_id.text + "&pw_answer1=" + text_findpw_ans1.text + "&pw_answer2=" + text_findpw_ans2.text, delegate = this)
            }
        }
        button_findpw_cancel.setOnClickListener {
            finish()
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun showProgress(show: Boolean) {
        // The fade only runs on API 13 or higher; older devices just switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimatorTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            findpw_progress.visibility = if (show) View.VISIBLE else View.GONE
            findpw_progress.animate().setDuration(shortAnimatorTime).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                // The listener applies the final visibility again once the fade finishes.
                override fun onAnimationEnd(animation: Animator) {
                    findpw_progress.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            findpw_progress.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun willCallAPI() {
        showProgress(true)
    }

    /**
     * Nothing happens here; the progress indicator is hidden inside response instead.
     */
    override fun finishResponse() {
    }

    override fun response(jsonObject: JSONObject?, exp: Exception?) {
        // A network exception and a missing body get the same generic dialog, and q_mode is never
        // read for them.
        if (exp != null || jsonObject == null) {
            runOnUiThread {
                showProgress(false)
                alert("エラーが発生しました。しばらくしてから、もう一度お試しください").show()
            }
            return
        }
        // The UI work is posted with runOnUiThread, so response may be called off the main thread.
        runOnUiThread {
            showProgress(false)
            // optString returns an empty string for a missing key, so a reply without a known
            // q_mode only hides the progress indicator.
            if (jsonObject.optString("q_mode") == "get_user_pw_quest") { // 1. 質問受け取り
                // Any result other than SUCCESS is reported as a wrong ID. A SUCCESS with an empty
                // pw_quest1 means no questions are stored, and confirming that dialog closes the
                // activity. pw_quest2 is not checked.
                when (jsonObject.optString("result")) {
                    "SUCCESS" -> if (jsonObject.optString("pw_quest1").isNotEmpty()) {
                        // 問題を表示
                        findViewById<TextView>(R.id.text_findpw_question1).text = jsonObject.optString("pw_quest1")
                        findViewById<TextView>(R.id.text_findpw_question2).text = jsonObject.optString("pw_quest2")
                        findViewById<LinearLayout>(R.id.linearLayout_findpw_1).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.linearLayout_findpw_2).visibility = View.VISIBLE
                    } else {
                        alert("セキュリティ情報が見つかりません。管理者に連絡してください。") {
                            positiveButton("確認") {
                                finish()
                            }
                        }.show()
                    }
                    else -> {
                        alert("IDが間違っています").show()
                    }
                }
            } else if (jsonObject.optString("q_mode") == "find_password") { // 2. パスワードの照合と再発行
                when (jsonObject.optString("result")) {
                    "SUCCESS" -> {
                        alert("新しいパスワードは、"+ jsonObject.optString("new_user_pw") + "です。今すぐ、ログインして、パスワードを変更してください。") {
                            positiveButton("確認") {
                                finish()
                            }
                        }.show()
                    }
                    else -> {
                        // After wrong answers the activity stays on the second panel so the user
                        // can try again; the button only dismisses the dialog.
                        alert("答えが間違っています") {
                            positiveButton("確認") {

                            }
                        }.show()
                    }
                }
            }
        }
    }
}
