/*
 * Sets up the alert shown when the server answers ACCESS_DENIED: it gets one confirm button, and
 * back presses or outside taps cannot dismiss it.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object AccessDeniedAlert : Function1<AlertBuilder<DialogInterface>, Unit>{
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton("確認" , AccessDeniedOkClick)
        builder.isCancelable = false
    }
}
