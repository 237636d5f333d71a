/*
 * Back-button action for the correct-result dialog; it leaves the activity and its speech state
 * untouched.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

internal object OnResultsCorrectBackHandler : ((DialogInterface) -> Unit) {
    override fun invoke(it: DialogInterface) {
        // The dialog just closes.
    }
}
