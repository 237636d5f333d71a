/*
 * Back-button action for the incorrect-result dialog; it leaves the activity and its speech state
 * untouched.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

internal object OnResultsIncorrectBackHandler : ((DialogInterface) -> Unit) {
    override fun invoke(it: DialogInterface) {
        // The dialog just closes.
    }
}
