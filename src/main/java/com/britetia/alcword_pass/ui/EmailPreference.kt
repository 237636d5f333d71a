/*
 * Turns a settings entry into a contact shortcut. On click it builds a mailto URI whose subject
 * carries the app name and version string and whose body lists the device brand, model and SDK
 * level, then opens a chooser among apps that handle ACTION_SENDTO.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.preference.Preference
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import com.britetia.alcword_pass.R

class EmailPreference(oContext: Context, attrs: AttributeSet) : Preference(oContext, attrs) {
    override fun onClick() {
        super.onClick()
        // The subject and body go through Uri.encode, so spaces, brackets and newlines survive
        // inside the URI query.
        val emailDestination = (
            "mailto:support@helpdesk.example?subject="
                + Uri.encode(
                    "["
                        + (App.instance.getString(R.string.app_name)
                        + ("] Version "
                        + (App.instance.getString(R.string.versionName) + "(7)")))
                ) + "&body=" + Uri.encode(
                "Model: " + Build.BRAND + (" " + Build.MODEL) + "\nSDK Version: " + Build.VERSION.SDK_INT.toString() + "\nbundle ID: com.britetia.eitango_pass\n\n"
            )
            )
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse(emailDestination)

        // The chooser is started from the preference's own context with no options bundle.
        ContextCompat.startActivity(context, Intent.createChooser(emailIntent, "お問い合わせ"), null)

    }
}
