package com.britetia.alcword_pass.ui

import android.os.Bundle
import android.preference.PreferenceActivity

import com.britetia.alcword_pass.R

/**
 * The setting_* switches the screens read, the per-volume removals and the support mail, from
 * res/xml/preferences.xml. Values live in the default preferences that App.getUserDefault* reads.
 */
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        addPreferencesFromResource(R.xml.preferences)
    }
}
