/*
 * Click handler for the error alert's confirm button, with an empty body.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

object ErrorOkClick : Function1<DialogInterface,Unit> {
    override fun invoke(dialog: DialogInterface) {
    }
}
