/*
 * Builds the dialog shown after a wrong spoken answer. It shows the expected word beside a
 * wrong-answer image. A retry button restarts speech input, and a back button records the answer
 * as wrong. Each invoke spends one of the activity's retries.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.view.Gravity
import com.britetia.alcword_pass.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class TestIncorrectAlert(private val activity: TestActivity, private val strWord: String) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Retry is read before the decrement, so with retry at 3 the button reads (3) and retry
        // becomes 2.
        val retryTmp = activity.retry
        activity.retry -= 1
        builder.positiveButton("リトライ"+"($retryTmp)") {
            activity.speechStatus = 0
            activity.getSpeechInput()
        }
        builder.negativeButton("戻る") {
            activity.addAnswer(false)
        }
        builder.customView {
            linearLayout {
                textView {
                    textSize = 24f
                    text = strWord
                }
                padding = dip(16)
                imageView {
                    setImageResource(R.drawable.incorrect_small)
                }.lparams(width = wrapContent, height = wrapContent) {
                    gravity = Gravity.RIGHT
                }
            }
        }
    }
}
