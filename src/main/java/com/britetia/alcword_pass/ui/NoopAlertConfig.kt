/*
 * Alert setup that leaves the anko builder untouched, keeping its defaults.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object NoopAlertConfig : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(ab: AlertBuilder<DialogInterface>) { }
}
