/*
 * Positive-button action for the go-to-test dialog, reaching the activity through the alert that
 * created it.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface

internal class GoNextWordYesHandler(
    private val owner: GoNextWordAlert
) : ((DialogInterface) -> Unit) {
    override fun invoke(it: DialogInterface) {
        owner.activity.goTest()
    }
}
