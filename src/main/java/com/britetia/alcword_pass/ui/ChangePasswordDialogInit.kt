/*
 * Fills an Anko alert builder with the change-password form. When invoked with the builder, it
 * inflates the password layout and finds the three password fields and the two buttons. The
 * confirm button gets a ChangePasswordClick that holds this object and the three fields, and the
 * cancel button gets a ChangePasswordCancelListener. Both listeners receive this object so they
 * can reach the activity. The inflated view then becomes the builder's custom view.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.britetia.alcword_pass.R
import org.jetbrains.anko.AlertBuilder

class ChangePasswordDialogInit(val activity: MainActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {

        activity.apply {
            // The root is null because the alert, not a parent view group, will host this layout.
            val passView = layoutInflater.inflate(R.layout.layout_change_password, null)
            val current = passView.findViewById<EditText>(R.id.change_password_old);
            val current_new = passView.findViewById<EditText>(R.id.change_password_new);
            val current_new2 = passView.findViewById<EditText>(R.id.change_password_new_again);
            val buttonConfirm = passView.findViewById<Button>(R.id.button_change_password);
            val buttonCancel = passView.findViewById<Button>(R.id.button_change_password_cancel);


            buttonConfirm.setOnClickListener(
                    ChangePasswordClick(
                            this@ChangePasswordDialogInit,
                            current,
                            current_new,
                            current_new2
                    )
            )

            buttonCancel.setOnClickListener(ChangePasswordCancelListener(this@ChangePasswordDialogInit))


            builder.customView = passView
        }
    }
}
