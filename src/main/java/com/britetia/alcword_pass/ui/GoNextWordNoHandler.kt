/*
 * Negative-button action for the go-to-test dialog; it changes no state in the activity.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

internal object GoNextWordNoHandler : ((DialogInterface)-> Unit) {
    override fun invoke(it: DialogInterface) {
        // The dialog just closes.
    }
}
