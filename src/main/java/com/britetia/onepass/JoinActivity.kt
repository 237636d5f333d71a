/*
 * Runs a sign-up screen that collects an ID, password, nickname and two security questions with
 * answers, checks them on the device, and sends them to the server through OnePassAPI.
 * JoinActivity registers itself as the API delegate. onCreate requests the question list, and
 * response routes each reply by its q_mode, either filling questionList or reporting the
 * registration result. The two question fields share questionList and selectedQuestionNo, so
 * neither field offers the question already picked in the other. attemptJoin validates the form
 * and swaps it for a spinner through showProgress, and response restores the form when a reply or
 * an error arrives.
 */
package com.britetia.onepass

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Switch

import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App

import kotlinx.android.synthetic.main.activity_join.*

import java.net.URLEncoder
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import org.json.JSONArray
import org.json.JSONObject

class JoinActivity : AppCompatActivity(), OnePassAPI.OnePassAPIDelegate {
    /**
     * Cleared and refilled from the "rs" array of each get_pw_quest_list reply. Both selectors
     * work on copies, so this list's order stays the reference for the stored indexes.
     */
    val questionList = arrayListOf<String>()
    /**
     * One slot per question field, index 0 for question 1 and 1 for question 2; -1 means nothing
     * picked yet. Each slot holds the chosen question's position in questionList.
     */
    val selectedQuestionNo = arrayListOf(-1,-1)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join)

        // Asks for the security question list at startup, and the reply reaches response under
        // q_mode "get_pw_quest_list". Until that reply arrives, the selectors have no entries to
        // offer.
        OnePassAPI.callAPI("get_pw_quest_list","",false,null,this)

        text_join_question1.setOnFocusChangeListener { view, b ->
            if (b) {
                // Works on a copy that drops the question held by field 2, then maps the pick back
                // to its questionList position with indexOf. Example: for questions [A, B, C] with
                // B (index 1) in field 2, the choices are [A, C], and picking i = 1 yields C,
                // stored as 2. If the same text appeared twice, indexOf would keep the first
                // position.
                val list = questionList.clone() as ArrayList<String>
                if (selectedQuestionNo.get(1) > -1) {
                    list.removeAt(selectedQuestionNo.get(1))
                }
                selector("質問を選択してください", list, { dialogInterface, i ->
                    selectedQuestionNo.set(0, questionList.indexOf(list.get(i)))
                    text_join_question1.text = list.get(i)
                    text_join_ans1.requestFocus()
                })
            }
        }
        text_join_question2.setOnFocusChangeListener { view, b ->
            if (b) {
                // Mirrors the field 1 selector, here excluding the question held by field 1.
                val list = questionList.clone() as ArrayList<String>
                if (selectedQuestionNo.get(0) > -1) {
                    list.removeAt(selectedQuestionNo.get(0))
                }
                selector("質問を選択してください", list, { dialogInterface, i ->
                    selectedQuestionNo.set(1, questionList.indexOf(list.get(i)))
                    text_join_question2.text = list.get(i)
                    text_join_ans2.requestFocus()
                })
            }
        }


        button_join.setOnClickListener {
            attemptJoin()
        }
    }


    /**
     * toggleSoftInput flips the keyboard's current state instead of setting a fixed one.
     */
    override fun onDetachedFromWindow() {

        //toggle soft kb
        ((getSystemService(android.content.Context.INPUT_METHOD_SERVICE)) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        super.onDetachedFromWindow()
    }



    /**
     * attemptJoin checks this first, and while it is non-null a join attempt returns at once.
     */
    private var mAuthTask: LoginActivity.UserLoginTask? = null
    override fun willCallAPI() {
        Log.d("call","willCallAPI")
    }

    override fun finishResponse() {
        Log.d("call","finishResponse")
    }

    /**
     * Every view change here is posted through runOnUiThread. A reply with an exception or no JSON
     * body only brings the form back.
     */
    override fun response(jsonObject: JSONObject?, exp: Exception?) {
        if (exp==null && jsonObject!=null) {
            when (jsonObject.optString("q_mode")) {
                "register" -> {
                    runOnUiThread { showProgress(false) }
                    when(jsonObject.optString("result")) {
                        "SUCCESS"-> {
                            runOnUiThread { this.alert("会員加入が完了し、端末が登録されました。加入したIDを使って、ログインしてください。"){
                                isCancelable = false
                                positiveButton("確認") {
                                    finish()
                                }
                            }.show()
                            }
                        }
                        "FAIL"-> {
                            // Only this exact server message produces a dialog, which then marks
                            // the ID field and focuses it. A FAIL with any other msg shows nothing
                            // beyond the form that showProgress(false) has already restored.
                            runOnUiThread { if (jsonObject.optString("msg")=="Already exist ID. Please another ID.") this.alert("このIDは、すでに登録されています"){
                                isCancelable = false
                                positiveButton("確認") {
                                    text_join_id.error = "このIDは、すでに登録されています"
                                    text_join_id.requestFocus()
                                }
                            }.show()}
                        }
                    }

                }
                "get_pw_quest_list" -> {
                    // On the UI thread, where the selectors copy the list.
                    runOnUiThread {
                        questionList.clear()
                        (jsonObject.opt("rs") as JSONArray).let {
                            // Visits every index from 0 to length minus one, so an empty array
                            // leaves questionList empty.
                            for (i in 0 until(it.length()-0)) questionList.add(it.getString(i))
                        }
                    }
                }
            }
        } else {
            // A failed request brings the form back; only the register call shows the spinner.
            runOnUiThread { showProgress(false) }
        }
    }

    private fun attemptJoin() {

        (getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentFocus.windowToken, 0)

        if (mAuthTask != null) {
            return
        }

        // Reset errors.
        text_join_id.error = null
        text_join_pw.error = null
        text_join_pw_again.error = null
        text_join_nickname.error = null
        text_join_question1.error = null
        text_join_question2.error = null
        text_join_ans1.error = null
        text_join_ans2.error = null



        // Store values at the time of the join attempt.
        val pw = text_join_pw.text.toString()
        val pwAgain = text_join_pw_again.text.toString()
        val id = text_join_id.text.toString()
        val nickname = text_join_nickname.text.toString()
        val question1 = text_join_question1.text.toString()
        val question2 = text_join_question2.text.toString()
        val ans1 = text_join_ans1.text.toString()
        val ans2 = text_join_ans2.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for all required fields.
        if (!pwAgain.equals(pw)) {
            text_join_pw_again.error = getString(R.string.error_match_pw)
            focusView = text_join_pw_again
            cancel = true
        }
        if (TextUtils.isEmpty(ans2)) {
            text_join_ans2.error = getString(R.string.error_a2_required)
            focusView = text_join_ans2
            cancel = true
        }
        if (TextUtils.isEmpty(question2)) {
            text_join_question2.error = getString(R.string.error_q2_required)
            focusView = text_join_question2
            cancel = true
        }
        if (TextUtils.isEmpty(ans1)) {
            text_join_ans1.error = getString(R.string.error_a1_required)
            focusView = text_join_ans1
            cancel = true
        }
        if (TextUtils.isEmpty(question1)) {
            text_join_question1.error = getString(R.string.error_q1_required)
            focusView = text_join_question1
            cancel = true
        }
        if (TextUtils.isEmpty(nickname)) {
            text_join_nickname.error = getString(R.string.error_nickname_required)
            focusView = text_join_nickname
            cancel = true
        }
        if (TextUtils.isEmpty(pwAgain)) {
            text_join_pw_again.error = getString(R.string.error_pw_required)
            focusView = text_join_pw_again
            cancel = true
        }
        if (TextUtils.isEmpty(pw)) {
            text_join_pw.error = getString(R.string.error_pw_required)
            focusView = text_join_pw
            cancel = true
        }
        if (TextUtils.isEmpty(id)) {
            text_join_id.error = getString(R.string.error_id_required)
            focusView = text_join_id
            cancel = true
        }


        if (cancel) {
            // There was an error; don't attempt to join and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner and send the registration request.
            showProgress(true)
            // Only the password passes through encrypt (which URL-encodes its result); the other
            // values are URL-encoded as entered.
            val param =
                    "user_id=${enc(text_join_id.text)}&user_pw=" + OnePassAPI.encrypt(text_join_pw.text.toString()) + "&user_nm=${enc(text_join_nickname.text)}&pw_quest1=${enc(text_join_question1.text)}&pw_answer1=" +
                            "${enc(text_join_ans1.text)}&pw_quest2=${enc(text_join_question2.text)}&pw_answer2=${enc(text_join_ans2.text)}"
            // Sends the fields as one string of key=value pairs joined by &, and response handles
            // the result under q_mode "register".
            OnePassAPI.callAPI("register",param,false,null,this)
        }
    }


    /**
     * URLEncoder with UTF-8 escapes reserved characters, so entered text cannot split the
     * parameter string. For example, "a&b c" becomes "a%26b+c".
     */
    private fun enc(text: CharSequence) = URLEncoder.encode(text.toString(), "UTF-8")

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        // Fade the form and the progress spinner in or out with the
        // ViewPropertyAnimator APIs.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set at once and again when each fade ends. When show is true the form
        // fades to alpha 0 and the spinner to 1, and when it is false the fades run the other way.
        join_form.visibility = if (show) View.GONE else View.VISIBLE
        join_form.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                join_form.visibility = if (show) View.GONE else View.VISIBLE
            }
        })

        join_progress.visibility = if (show) View.VISIBLE else View.GONE
        join_progress.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                join_progress.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

}
