/*
 * Opens the ad landing page and then reports the click with a GET request to the ad callback URL,
 * run in the background. The query string is a chain of URL-encoded key=value pairs describing the
 * device, app build and site, and the OnePassAPI cookies are attached so the request carries the
 * session. The landing page intent is started before the background block, so the page opens
 * whether or not the report goes through.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import com.britetia.alcword_pass.R
import com.britetia.onepass.OnePassAPI
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.jetbrains.anko.doAsync

class AdLinkClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(activity.strADLandURL))
        activity.startActivity(i)

        // Network I/O is not allowed on the Android main thread, so the whole report runs inside
        // anko's doAsync block.
        activity.doAsync {
            // Each pair is added as encode(key)=encode(value), joined with &. URLEncoder turns
            // spaces into +, so BRAND + " " + MODEL arrives as one value such as Brand+Model.
            var strURLData: String = URLEncoder.encode("device_nm", "UTF-8") + "=" + URLEncoder.encode("Android", "UTF-8")
            strURLData += "&" + URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(
                    Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID), "UTF-8")
            strURLData += "&" + URLEncoder.encode("push_id", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8")
            strURLData += "&" + URLEncoder.encode("app_id",  "UTF-8") + "=" + URLEncoder.encode(App.instance.getString(R.string.REPRESENT_APP_BUNDLE_ID).toString(), "UTF-8")
            strURLData += "&" + URLEncoder.encode("device_info", "UTF-8") + "=" + URLEncoder.encode(Build.BRAND + " " + Build.MODEL, "UTF-8")
            strURLData += "&" + URLEncoder.encode("os_info", "UTF-8") + "=" + URLEncoder.encode(Build.VERSION.SDK_INT.toString(), "UTF-8")
            strURLData += "&" + URLEncoder.encode("site_id", "UTF-8") + "=" + URLEncoder.encode(App.instance.getString(R.string.SITE_ID), "UTF-8")
            strURLData += "&" + URLEncoder.encode("app_ver", "UTF-8") + "=" + URLEncoder.encode(App.instance.getString(R.string.versionName) + "(7)", "UTF-8")
            strURLData += "&" + URLEncoder.encode("season", "UTF-8") + "=" + URLEncoder.encode("2", "UTF-8")

            // The data follows a literal ?, so strADCallbackURL is expected to carry no query
            // string of its own.
            val obj = URL(activity.strADCallbackURL + "?" + strURLData)

            val con: HttpURLConnection = obj.openConnection() as HttpURLConnection

            con.requestMethod = "GET"

            // Sends the cookies held by OnePassAPI in one header; null entries are skipped.
            OnePassAPI.cookies?.let { con.setRequestProperty("Cookie", it.filterNotNull().joinToString("; ")) }

            println("URL : $obj")

            // Reading responseCode is what opens the connection and sends the request; without
            // this read nothing would go out.
            println("Response Code : ${con.responseCode}")
        }
    }
}
