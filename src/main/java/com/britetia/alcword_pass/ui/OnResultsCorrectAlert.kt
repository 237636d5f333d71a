/*
 * Configures the dialog shown for a correct result, with retry and back buttons and a custom row
 * showing strWord; it passes itself so the handlers and view can read the activity and the word.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class OnResultsCorrectAlert(
    val activity: StudyActivity,
    val strWord : String
) : ((AlertBuilder<out DialogInterface>) -> Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("リトライ", OnResultsCorrectRetryHandler(this))
        builder.negativeButton("戻る", OnResultsCorrectBackHandler)
        builder.customView(OnResultsCorrectCustomView(this))
    }
}
