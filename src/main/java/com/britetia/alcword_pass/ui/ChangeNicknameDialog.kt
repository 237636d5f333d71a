/*
 * Builds the custom body of the change-nickname dialog from layout_change_nickname and wires its
 * change and cancel buttons. The button listeners receive this builder so they can reach
 * MainActivity, which holds the open dialog, the pending name and the progress dialog. Nothing
 * here talks to the server; ChangeNicknameClick does that when tapped.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.britetia.alcword_pass.R
import org.jetbrains.anko.AlertBuilder

class ChangeNicknameDialog : Function1<AlertBuilder<DialogInterface>, Unit> {
    val activity : MainActivity
    constructor(activity: MainActivity){
        this.activity = activity
    }
    override fun invoke(dialog: AlertBuilder<DialogInterface>) {
        // A null parent is passed because the dialog, not an existing view, hosts the inflated
        // layout.
        val customizeDialog = activity.layoutInflater.inflate(R.layout.layout_change_nickname, null)
        val passwordText = customizeDialog.findViewById<EditText>(R.id.change_nickname_password)
        val nameText = customizeDialog.findViewById<EditText>(R.id.change_nickname_new)
        val changeButton = customizeDialog.findViewById<Button>(R.id.button_change_nickname)
        val changeCancelButton = customizeDialog.findViewById<Button>(R.id.button_change_nickname_cancel)

        changeButton.setOnClickListener(ChangeNicknameClick(this,passwordText,nameText))
        changeCancelButton.setOnClickListener(ChangeNicknameCancelClick(this))

        // The form replaces the alert's standard content area, so the dialog's buttons come from
        // the layout.
        dialog.customView = customizeDialog
    }
}
