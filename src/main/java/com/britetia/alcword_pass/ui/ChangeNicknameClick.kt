/*
 * Checks the nickname dialog's two fields and, if both are filled, sends a change_user_nm request.
 * Errors from an earlier tap are cleared first. The new name is kept on MainActivity so the reply
 * handler can apply it, and a progress dialog then covers the screen until the reply arrives.
 */
package com.britetia.alcword_pass.ui

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.britetia.onepass.OnePassAPI
import java.net.URLEncoder

class ChangeNicknameClick : View.OnClickListener{
    val builder : ChangeNicknameDialog
    val passwordText : EditText
    val newNameText : EditText
    constructor(builder: ChangeNicknameDialog, passwordText : EditText , newNameText: EditText?){
        this.builder = builder
        this.passwordText = passwordText
        this.newNameText = newNameText!!
    }
    override fun onClick(v: View?) {
        passwordText.setError(null)
        newNameText.setError(null)
        var cancel = false
        var focusView: View? = null
        if (TextUtils.isEmpty(newNameText.text.toString())) {
            newNameText.setError("変更するニックネームを入力してください")
            focusView = newNameText
            cancel = true
        }
        // The password is checked after the name, so if both are empty, focus goes to the password
        // field.
        if (TextUtils.isEmpty(passwordText.text.toString())) {
            passwordText.setError("パスワードを入力してください")
            focusView = passwordText
            cancel = true
        }
        if(cancel) {
            focusView?.requestFocus()
        } else {
            // NicknameChangeResponse copies this value into OnePassAPI only when the reply is
            // SUCCESS.
            builder.activity.changeUserNm = newNameText.text.toString()
            val userID = OnePassAPI.userID
            // Only the nickname is URL-encoded; the password is sent as OnePassAPI.encrypt returns
            // it.
            val postData = "user_id=" + userID + "&user_pw=" + OnePassAPI.encrypt(passwordText.text.toString()) + "&user_nm=" + URLEncoder.encode(builder.activity.changeUserNm, "UTF-8")
            OnePassAPI.callAPI("change_user_nm", postData, false, null, builder.activity, null);
            builder.activity.showProgressBarDialog()
        }
    }
}
