package com.britetia

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.britetia.alcword_pass.ui.MainActivity
import com.britetia.data.db.DBHelper
import com.britetia.onepass.OnePassAPI
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.security.Security

/**
 * What a phone gives the app and Robolectric does not: a device id, media that plays, the DES
 * padding Android's crypto provider has. It also clears the state one process keeps between
 * launches, since every test here is a fresh launch in the same JVM.
 */
object TestHost {
    fun launch() {
        listOf("instance", "instanceH", "instanceP", "instanceLV").forEach { name ->
            DBHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        OnePassAPI.setLogin(false)
        OnePassAPI.cookies = null
        MainActivity.isLoadSplash = false
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric0001")
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(500, 0) }
        if (Security.getProvider("BC") == null) Security.addProvider(BouncyCastleProvider())
    }

    /** Starts the activity a click or a screen asked for, the way the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Lets background work (doAsync, AsyncTask) finish and its results reach the main thread. */
    fun settle(until: () -> Boolean = { false }, timeoutMs: Long = 5000) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        } while (!until() && System.currentTimeMillis() < end)
    }
}
