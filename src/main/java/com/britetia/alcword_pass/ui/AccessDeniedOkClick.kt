/*
 * Click handler for the access-denied alert's confirm button, with an empty body.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

object AccessDeniedOkClick : Function1<DialogInterface,Unit> {
    override fun invoke(dialog: DialogInterface) {
    }

}
