package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Makes the dialog closable only through its confirm button, which runs ResponseDismissOk.
 */
object ResponseNotCancelableOkAlert : Function1<AlertBuilder<DialogInterface>,Unit>{

    override fun invoke(p1: AlertBuilder<DialogInterface>) {
        p1.setCancelable(false)
        p1.positiveButton("確認" , NoopDialogClickHandler)

    }
}
