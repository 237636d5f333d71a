package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Leaves the nickname-changed alert as the builder has it: it adds no buttons and does not change
 * cancelability.
 */
object NicknameChangedAlert : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {

    }
}
