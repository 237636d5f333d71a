/*
 * Dialog callback that ignores the dialog it receives.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

object NoopDialogClickHandler : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) { }
}
