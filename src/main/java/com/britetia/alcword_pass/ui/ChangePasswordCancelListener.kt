/*
 * Cancels the owning activity's dialog, if one is showing, when clicked.
 */
package com.britetia.alcword_pass.ui

import android.view.View

internal class ChangePasswordCancelListener(private val owner: ChangePasswordDialogInit) : View.OnClickListener {

    override fun onClick(view: View?) {
        owner.activity.dialog?.cancel()
    }
}
