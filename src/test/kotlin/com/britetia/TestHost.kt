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
import java.net.URL
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import com.britetia.util.Decompress
import android.app.AlertDialog
import android.widget.TextView
import android.view.View
import android.support.v7.widget.RecyclerView
import com.britetia.alcword_pass.R
import org.robolectric.shadows.ShadowAlertDialog
import stub.onepass.OnePassServer
import stub.billing.PlayBillingService
import android.content.ComponentName
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo

/**
 * What a phone gives the app and Robolectric does not: a device id, media that plays, the DES
 * padding Android's crypto provider has. It also clears the state one process keeps between
 * launches, since every test here is a fresh launch in the same JVM.
 */
object TestHost {
    /** The OnePass stand-in where R.string.API_URL points; one for the whole run, emptied by launch(). */
    val server: OnePassServer by lazy {
        OnePassServer(18080, RuntimeEnvironment.getApplication().getString(R.string.ENCRYPT_KEY), "src/main/sql/alcword_pass.sql")
    }

    lateinit var billing: PlayBillingService

    fun launch() {
        server.reset()
        launchAgain()
    }

    /** A later start of the app: a new process over the files and settings an earlier one left. */
    fun launchAgain() {
        listOf("instance", "instanceH", "instanceP", "instanceLV").forEach { name ->
            DBHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        OnePassAPI.OnePassAPI_bLogin = false
        OnePassAPI.onePassAPI_duedate = null
        OnePassAPI.onePassAPI_username = null
        OnePassAPI.saleList = null
        OnePassAPI.cookies = null
        MainActivity.isLoadSplash = false
        MainActivity.finishLoadingAD = false
        // a new process: the home screen's once-per-process flags start over
        mapOf("bFirst" to true, "bDidReloadPlan" to false, "callBanner" to true).forEach { (name, value) ->
            MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        val app = RuntimeEnvironment.getApplication()
        // App keeps its bookmark preferences in a lazy of the process; point it at this process's file
        val bookmarks = com.britetia.alcword_pass.ui.App::class.java.getDeclaredField("sharedPreferences\$delegate").apply { isAccessible = true }.get(null)
        bookmarks.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(bookmarks, app.getSharedPreferences("alcword_pass", android.content.Context.MODE_PRIVATE))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric0001")
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(500, 0) }
        if (Security.getProvider("BC") == null) Security.addProvider(BouncyCastleProvider())
        // the Play Store's billing service, as bound on a phone
        billing = PlayBillingService(mapOf(app.getString(R.string.iap1) to "1ヶ月プラン (キクタン英単語パス)", app.getString(R.string.iap2) to "3ヶ月プラン (キクタン英単語パス)",
                app.getString(R.string.iap3) to "6ヶ月プラン (キクタン英単語パス)"), mapOf(app.getString(R.string.iap1) to 600, app.getString(R.string.iap2) to 1600, app.getString(R.string.iap3) to 3000))
        val bind = Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.PACKAGE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(PlayBillingService.PACKAGE, "Billing"), billing)
        shadowOf(app.packageManager).addResolveInfoForIntent(bind, ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = PlayBillingService.PACKAGE; name = "Billing" } })
        if (System.getProperty("test.androidHttp") == null) {
            System.setProperty("test.androidHttp", "set")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") AndroidHttp() else null }
        }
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

    /** Registers an account through the app's own OnePassAPI, as JoinActivity sends it. */
    fun register(id: String, pw: String, nickname: String) {
        OnePassAPI.callAPI("register", "user_id=$id&user_pw=" + OnePassAPI.encrypt(pw) + "&user_nm=$nickname&pw_quest1=q1&pw_answer1=a1&pw_quest2=q2&pw_answer2=a2", true)
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** The latest dialog's message, or its title when it has no message. */
    fun dialogText(): String {
        val d = dialog() ?: return ""
        return (d.findViewById<TextView>(android.R.id.message)?.text ?: shadowOf(d).title ?: "").toString()
    }

    /** A logged-in user with a paid plan until 30 days on: the server gives it, the app logs in. */
    fun premium(id: String = "member") {
        register(id, "pw", "会員")
        server.setDueDate(id, SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, 30) }.time))
        OnePassAPI.callAPI("login", "user_id=$id&user_pw=" + OnePassAPI.encrypt("pw"), true)
        OnePassAPI.saveAccount(id, "pw")
        settle(timeoutMs = 300)
    }

    /** A paid member's home screen with kikutan_basic downloaded and its submenu open. */
    fun basicSubmenu(): MainActivity {
        premium()
        download("kikutan_basic")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_intro_icon2).performClick()
        return main
    }

    /** A volume's contents in filesDir as a download leaves them, unzipped by the app's Decompress. */
    fun download(product: String) {
        val app = RuntimeEnvironment.getApplication()
        val zip = File(app.filesDir, "test-$product.zip")
        URL(app.getString(R.string.ONEPASS_CONTENTS) + product + ".zip").openStream().use { input -> zip.outputStream().use { input.copyTo(it) } }
        File(app.filesDir, product).mkdirs()
        Decompress(app, zip, File(app.filesDir, product).path).unzip()
        zip.delete()
    }

    /** Lays the list out as the screen would and taps one row's view (the row itself by default). */
    fun clickRow(list: RecyclerView, position: Int, id: Int = 0) {
        val row = row(list, position)
        (if (id == 0) row else row.findViewById<View>(id)).performClick()
    }

    /** One row of the list, laid out as the screen would. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps an action bar item, which is there only where the screen built its menu. */
    fun tapAction(a: Activity, id: Int) {
        settle(timeoutMs = 0)
        a.findViewById<View>(id).performClick()
    }

    /** The first view of a type in the screen, the action bar's action views included. */
    fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }
}

/**
 * Android's own http: handler from android-all. The response cache that Picasso installs has no
 * working store under Robolectric, so it is dropped before a connection opens.
 */
class AndroidHttp : com.android.okhttp.HttpHandler() {
    override fun openConnection(u: URL): java.net.URLConnection {
        if (java.net.ResponseCache.getDefault() is android.net.http.HttpResponseCache) java.net.ResponseCache.setDefault(null)
        return super.openConnection(u)
    }
}
