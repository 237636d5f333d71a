/*
 * Cancels whatever dialog the owning MainActivity holds when the nickname dialog's cancel button
 * is tapped, and does nothing if that dialog is null.
 */
package com.britetia.alcword_pass.ui

import android.view.View

class ChangeNicknameCancelClick : View.OnClickListener{
    val builder : ChangeNicknameDialog
    constructor(builder: ChangeNicknameDialog){
        this.builder = builder
    }

    override fun onClick(view: View?) {
        builder.activity.dialog?.cancel()
    }
}
