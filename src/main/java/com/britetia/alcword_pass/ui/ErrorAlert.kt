package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Forces acknowledgement, because back presses and outside taps do not close it.
 */
object ErrorAlert : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(p1: AlertBuilder<DialogInterface>) {
        p1.setCancelable(false)
        p1.positiveButton("確認" , ErrorOkClick)
    }
}
