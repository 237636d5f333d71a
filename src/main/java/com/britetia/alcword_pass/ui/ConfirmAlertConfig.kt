/*
 * Anko alert setup with one confirm button that only dismisses, and no cancelling by back press.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object ConfirmAlertConfig : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(ab: AlertBuilder<DialogInterface>) {
        ab.positiveButton("確認") { }
        ab.isCancelable = false
    }
}
