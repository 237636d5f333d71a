/*
 * Checks the change-password form and, when every check passes, sends a change_password request
 * with the current and new passwords. Each failing check sets an error on its field and moves the
 * focus target, so the last failing check decides where the cursor lands. On success, the new
 * password is kept on MainActivity and a progress dialog covers the screen until the reply
 * arrives.
 */
package com.britetia.alcword_pass.ui

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.britetia.onepass.OnePassAPI

class ChangePasswordClick : View.OnClickListener{
    val builder : ChangePasswordDialogInit
    val oldPasswordText : EditText
    val newPasswordText : EditText
    val newPasswordAgainText : EditText

    constructor(builder: ChangePasswordDialogInit, oldPasswordText : EditText , newPasswordText : EditText?, newPasswordAgainText: EditText?){
        this.builder = builder
        this.oldPasswordText = oldPasswordText
        this.newPasswordText = newPasswordText!!
        this.newPasswordAgainText = newPasswordAgainText!!
    }
    override fun onClick(v: View?) {
        oldPasswordText.setError(null)
        newPasswordText.setError(null)
        var cancel = false
        var focusView: View? = null
        // Checks run from the bottom field to the top, so an empty current password takes focus
        // over empty new-password fields.
        if (TextUtils.isEmpty(newPasswordAgainText.text.toString())) {
            newPasswordAgainText.setError("変更するニックネームを入力してください")
            focusView = newPasswordAgainText
            cancel = true
        }
        if (TextUtils.isEmpty(newPasswordText.text.toString())) {
            newPasswordText.setError("変更するパスワードを入力してください")
            focusView = newPasswordText
            cancel = true
        }
        if (TextUtils.isEmpty(oldPasswordText.text.toString())) {
            oldPasswordText.setError("現在のパスワードを入力してください")
            focusView = oldPasswordText
            cancel = true
        }
        // If both new fields are empty they are equal, so this check does not fire. With "abc" and
        // "abd", both fields are cleared and focus goes to the new-password field, overriding any
        // earlier target.
        if (newPasswordText.text.toString() != newPasswordAgainText.text.toString()) {
            newPasswordText.setText("")
            newPasswordAgainText.setText("")
            newPasswordText.setError("変更するパスワードが一致しません。もう一度入力してください")
            focusView = newPasswordText
            cancel = true
        }
        if(cancel) {
            focusView?.requestFocus()
        } else {
            // Stored on the activity before the request, so the reply handler can read what was
            // requested.
            builder.activity.changePassword = newPasswordText.text.toString()
            val userID = OnePassAPI.userID
            // Both the current and the new password go through OnePassAPI.encrypt, and neither is
            // URL-encoded.
            val postData = "user_id=" + userID + "&user_pw=" + OnePassAPI.encrypt(oldPasswordText.text.toString()) + "&new_user_pw=" + OnePassAPI.encrypt(builder.activity.changePassword)
            OnePassAPI.callAPI("change_password", postData, false, null, builder.activity, null);
            builder.activity.showProgressBarDialog()
        }
    }
}
