/*
 * Retry action for the incorrect-result dialog: it resets the activity's speechStatus to 0, then
 * asks it for speech input again.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

internal class OnResultsIncorrectRetryHandler(
    private val owner: OnResultsIncorrectAlert
) : ((DialogInterface) -> Unit) {
    override fun invoke(it: DialogInterface) {
        owner.activity.speechStatus = 0
        owner.activity.getSpeechInput()
    }
}
