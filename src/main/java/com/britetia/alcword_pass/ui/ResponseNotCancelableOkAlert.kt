package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Makes the dialog closable only through its confirm button, which runs NoopDialogClickHandler.
 */
object ResponseNotCancelableOkAlert : Function1<AlertBuilder<DialogInterface>,Unit>{

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton("確認" , NoopDialogClickHandler)

    }
}
