/*
 * Configures an Anko alert that offers to move from word study to the test screen; the yes handler
 * receives this alert so it can reach the activity's goTest.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class GoNextWordAlert(
        val activity: StudyActivity
) : ((AlertBuilder<out DialogInterface>) -> Unit) {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        var title: String = "今日の学習"
        // The default title is replaced only when the stored USE_FREE_CONTENTS flag reads true.
        if(App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
            title = "無料お試し"
        }
        builder.title = title
        builder.message = "単語学習を完了しました。テスト画面に移動しますか？"
        builder.positiveButton(android.R.string.yes, GoNextWordYesHandler(this))
        builder.negativeButton(android.R.string.no, GoNextWordNoHandler)
    }

}
