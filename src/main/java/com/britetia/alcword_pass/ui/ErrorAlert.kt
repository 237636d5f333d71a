/*
 * Sets up the general error alert: a single confirm button, and back presses or outside taps
 * cannot dismiss it.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object ErrorAlert : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton("確認" , ErrorOkClick)
    }
}
