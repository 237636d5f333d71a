package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Not cancelable, so the user must press the confirm button.
 */
object AccessDeniedAlert : Function1<AlertBuilder<DialogInterface>, Unit>{
    override fun invoke(p1: AlertBuilder<DialogInterface>) {
        p1.positiveButton("確認" , AccessDeniedOkClick)
        p1.setCancelable(false)
    }
}
