package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.widget.TextView

import com.britetia.alcword_pass.R

import org.jetbrains.anko.AlertBuilder

// Fills the progress dialog shown by StudyActivity.showProgressBarDialog
class ProgressBarDialogBuilder(private val activity: StudyActivity, private val message: String)
        : Function1<AlertBuilder<out DialogInterface>, Unit> {
    // Stops speech recognition when the dialog is cancelled
    inner class CancelledListener : Function1<DialogInterface, Unit> {
        override fun invoke(it: DialogInterface) {
            // Cancelling the dialog also stops speech recognition. The safe call does nothing when
            // speech is null.
            activity.speech?.stopListening()
        }
    }

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Inflated with a null parent because the dialog supplies the container, so root layout
        // params from the XML are not applied.
        builder.customView = activity.layoutInflater.inflate(R.layout.layout_progressbar_dialog, null).apply {
            findViewById<TextView>(R.id.loading_msg).text = message
        }
        builder.onCancelled(CancelledListener())
    }
}
