/*
 * Wraps a single form-POST API endpoint. The public callAPI adds the common device and app fields
 * to the caller's parameters, then sends the request either inline or on a background thread.
 * While a request is in flight, further asynchronous calls wait in a first-in, first-out queue.
 * The internal callAPI sends the body, keeps any returned cookies and parses the JSON reply.
 * Depending on the reply's q_mode it updates the shared login, sale-list and user-info fields and
 * tells the delegate of the most recently started call. Each finished request clears the busy flag
 * and starts the oldest queued call.
 */
package com.britetia.onepass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.Image
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import com.google.android.vending.licensing.util.Base64
import com.google.android.vending.licensing.util.Base64DecoderException
import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App
import com.britetia.alcword_pass.ui.MainActivity

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object OnePassAPI {
    /**
     * willCallAPI runs synchronously inside callAPI before the request is built. response gets
     * either the parsed reply or, on failure, a stub object holding only q_mode together with the
     * exception.
     */
    interface OnePassAPIDelegate {
        fun willCallAPI()
        @Throws(JSONException::class)
        fun response(jsonObject: JSONObject?, exp: Exception?)
        fun finishResponse()
    }

    /**
     * Replaced by every call that actually starts, including dequeued ones, so replies and errors
     * always go to the delegate of the latest started call.
     */
    private var _delegate: OnePassAPIDelegate? = null
    /**
     * Set when a request starts and cleared only by executeNextJob. While it is true, non-sync
     * calls are queued instead of sent.
     */
    private var bCallingAPI = false
    /**
     * Stamped when a get_not_expired_sale_list reply arrives, even if its rs field then fails to
     * parse.
     */
    private var dateCheckNotExpiredSaleList: Date? = null

    var saleList: JSONArray? = null
    val onePassAPI_Contents: String
        get() = App.instance.getString(R.string.ONEPASS_CONTENTS)
    /**
     * Replaced as a whole whenever a reply carries set-cookie headers, and sent back on every
     * later request.
     */
    var cookies: List<String>? = null
    /**
     * Holds the cmd of the most recently started call. It is used for the request body and for the
     * stub object sent to the delegate on failure.
     */
    private var q_mode = ""

    var OnePassAPI_bLogin: Boolean = false
    var OnePassAPI_regDate: String? = null
    var onePassAPI_username: String? = null
    var OnePassAPI_deviceCnt: Int = 0
    var OnePassAPI_vaidCheckDate: Date? = null

    fun isLogin(): Boolean {
            println("isLogin() : $OnePassAPI_bLogin")
            return OnePassAPI_bLogin
        }

    /**
     * False when there is no active network at all. Otherwise it mirrors isConnectedOrConnecting,
     * so a link that is still connecting already counts as connected.
     */
    val isConnected: Boolean
        get() {
            val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                if (networkInfo.isConnectedOrConnecting) {
                    return true
                }
            }
            return false
        }

    // Execution
    private val arrayExecution = ArrayList<ArrayList<Any?>>()

    /**
     * Only a sync call returns the parsed reply. Async and queued calls return null and hand the
     * reply to the delegate. strParams is appended as is, so it must already be URL-encoded
     * name=value pairs joined by &.
     */
    fun callAPI(cmd: String, strParams: String? = "", sync: Boolean = false, image: Image? = null, delegate: OnePassAPIDelegate? = null, imageURI: String? = null): JSONObject? {
        val strParams = strParams ?: ""
        // A sync call skips the queue and runs even while another request is in flight.
        if (bCallingAPI && !sync) {
            // The entry order is cmd, strParams, delegate, image, imageURI, and executeNextJob
            // reads back by these positions.
            arrayExecution.add(arrayListOf(cmd, strParams, delegate, image, imageURI))
            return null
        }
        bCallingAPI = true
        _delegate = delegate
        _delegate?.willCallAPI()
        q_mode = cmd
        // A fresh login starts its timeout count from zero. Timer retries bypass this method, so
        // they keep counting.
        if (q_mode == "login") nTryLogin = 0
        var reqParam = URLEncoder.encode("device_nm", "UTF-8") + "=" + URLEncoder.encode("Android", "UTF-8")
        reqParam += "&" + URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID), "UTF-8")
        reqParam += "&" + URLEncoder.encode("push_id", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8")
        // If the caller's params begin with app_id, that value replaces the default. An app_id
        // placed later in strParams would be sent twice.
        if (!strParams.startsWith("app_id")) reqParam += "&" + URLEncoder.encode("app_id", "UTF-8") + "=" + URLEncoder.encode(App.instance.getString(R.string.REPRESENT_APP_BUNDLE_ID), "UTF-8")
        reqParam += "&" + URLEncoder.encode("device_info", "UTF-8") + "=" + URLEncoder.encode(Build.BRAND + ' ' + Build.MODEL, "UTF-8")
        reqParam += "&" + URLEncoder.encode("os_info", "UTF-8") + "=" + URLEncoder.encode(Build.VERSION.SDK_INT.toString(), "UTF-8")
        reqParam += "&" + URLEncoder.encode("site_id", "UTF-8") + "=" + URLEncoder.encode(App.instance.getString(R.string.SITE_ID), "UTF-8")
        // The version name gets "(7)" appended before encoding, so "1.2" becomes "1.2(7)".
        reqParam += "&" + URLEncoder.encode("app_ver", "UTF-8") + "=" + URLEncoder.encode(App.instance.getString(R.string.versionName)+"(7)", "UTF-8")
        reqParam += "&" + URLEncoder.encode("season", "UTF-8") + "=" + URLEncoder.encode("2", "UTF-8")
        Log.d("reqParam", reqParam)
        val mURL = URL(App.instance.getString(R.string.API_URL))
        if (sync) {
            // The call's own finally moves on to the next queued job.
            return callAPI(mURL = mURL, reqParam = reqParam, strParams = strParams, imageURI = imageURI)
        } else {
            // The reply reaches the delegate on this background thread, so any UI work in response
            // must switch threads itself.
            doAsync {
                callAPI(mURL = mURL, reqParam = reqParam, strParams = strParams, imageURI = imageURI)
            }
        }
        return null
    }

    /**
     * Because the busy flag is cleared first, the dequeued call starts at once instead of being
     * queued again.
     */
    private fun executeNextJob() {
        bCallingAPI = false
        if (arrayExecution.size > 0) {
            arrayExecution.removeAt(0).also { arrayParam ->
                callAPI(cmd = arrayParam[0].toString(), strParams = arrayParam[1].toString(), image = arrayParam[3] as? Image, delegate = arrayParam[2] as? OnePassAPIDelegate, imageURI = arrayParam[4] as? String)
            }
        }
    }

    /**
     * Only one lazy call is kept; a later setCallAPILazy overwrites the earlier one.
     */
    private var strLazyCallCmd = ""
    private var strLazyCallParams = ""

    fun setCallAPILazy(cmd: String, strParams: String) {
        strLazyCallCmd = cmd
        strLazyCallParams = strParams
    }

    /**
     * If setCallAPILazy was never called, the request goes out with an empty q_mode.
     */
    fun performLazyCallWithDelegate(delegate: OnePassAPIDelegate? = null) {
        callAPI(cmd = strLazyCallCmd, strParams = strLazyCallParams, delegate = delegate)
    }

    private var nTryLogin = 0

    /**
     * Every return path yields the current json, which is null when the request or parsing failed.
     * Because the finally block returns, it also discards any exception still propagating, such as
     * one thrown by a delegate inside the catch block.
     */
    internal fun callAPI(mURL: URL, reqParam: String, strParams: String, imageURI: String? = null): JSONObject? {
        var json: JSONObject? = null
        try {
            try {
                val conn = mURL.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                if (cookies != null) {
                    // One Cookie header holds them all: each setRequestProperty would replace the last.
                    conn.setRequestProperty("Cookie", cookies?.filterNotNull()?.joinToString("; "))
                }
                // With an image, imageURI is read as a file path through FileInputStream and sent
                // as one multipart file part, followed by one text part per form field.
                if (imageURI != null) {
                    val BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy"
                    conn.setRequestProperty("Connection", "Keep-Alive")
                    conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0")
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                    val outputStream = conn.outputStream
                    val request = DataOutputStream(outputStream)
                    request.writeBytes("--$BOUNDARY\r\n")
                    request.writeBytes("Content-Disposition: form-data; name=\"file_thumb1\"; filename=\"image.jpg\"\r\n")
                    request.writeBytes("Content-Type: image/jpeg\r\n")
                    request.writeBytes("Content-Transfer-Encoding: binary\r\n")
                    request.writeBytes("\r\n")
                    request.write(FileInputStream(imageURI).use { it.readBytes() })
                    request.writeBytes("\r\n")

                    ("q_mode=$q_mode&$reqParam&$strParams").split("&").filter { it.isNotEmpty() }.forEach {
                        it.split("=").also { params ->
                            request.writeBytes("--$BOUNDARY\r\n")
                            request.writeBytes("Content-Disposition: form-data; name=\"" + params[0] + "\"\r\n")
                            request.writeBytes("Content-Type: text/plain\r\n")
                            request.writeBytes("\r\n")
                            // Text parts are UTF-8: writeBytes would keep only each char's low byte.
                            request.write(params[1].toByteArray())
                            request.writeBytes("\r\n")
                        }
                    }
                    // The closing boundary carries the trailing "--" that ends the multipart body.
                    request.writeBytes("--$BOUNDARY--\r\n")
                    request.flush()
                } else {
                    // The plain body is q_mode, then the common fields, then the caller's pairs.
                    // With empty strParams it ends in a bare "&".
                    val writer = OutputStreamWriter(conn.outputStream)
                    writer.write("q_mode=$q_mode&$reqParam&$strParams")
                    writer.flush()
                }

                println("URL : ${conn.url}")
                println("Response Code : ${conn.responseCode}")
                // Cookies change only when this reply sets some; otherwise the earlier ones stay
                // in use.
                if (conn.headerFields["set-cookie"] != null) {
                    cookies = conn.headerFields["set-cookie"]
                }
                // For an error status HttpURLConnection throws when the input stream is fetched,
                // so such replies go to the catch below.
                BufferedReader(InputStreamReader(conn.inputStream)).use {
                    val response = StringBuffer()

                    // Lines are joined without separators, which is harmless for a single JSON
                    // document.
                    var inputLine = it.readLine()
                    while (inputLine != null) {
                        response.append(inputLine)
                        inputLine = it.readLine()
                    }

                    it.close()
                    println("Response : $response")
                    // For a reply that is not JSON, the delegate gets a null object plus the
                    // exception, and null is returned.
                    try {
                        json = JSONObject(response.toString())
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        _delegate?.response(json, ex)
                        return json
                    }
                }

                // The branch follows the q_mode echoed by the server, not the one sent. A reply
                // without q_mode gives "" and goes to else.
                when (json?.optString("q_mode")) {
                    "get_not_expired_sale_list" -> {
                        dateCheckNotExpiredSaleList = Calendar.getInstance().timeInMillis.let { Date(it) }
                        try {
                            // optString returns the array's text whether rs arrives as an array or
                            // as a string. If parsing fails, the delegate is not called.
                            saleList = JSONArray(json?.optString("rs"))
                            _delegate?.response(json, null)
                            return json
                        } catch (ex: JSONException) {
                            return json
                        }
                    }
                    "login" -> {
                        // loginSuccess queues a user_info call, because the busy flag stays set
                        // until this call's finally block starts the queue.
                        if (json?.optString("result") == "SUCCESS") {
                            loginSuccess(json!!)
                        } else {
                            // A failed login blanks the stored credentials and drops the sale
                            // list.
                            removeUserAccount()
                        }
                        _delegate?.response(json, null)
                        return json
                    }
                    "logout" -> {
                        if (json?.optString("result") == "SUCCESS") {
                            setLogin(false)
                            removeUserAccount()
                        }
                        _delegate?.response(json, null)
                        return json
                    }
                    "user_info" -> {
                        // A user_info reply updates the account fields and reloads the plan on the
                        // UI thread. It does not notify the delegate.
                        OnePassAPI_deviceCnt = json!!.optInt("device_cnt")
                        OnePassAPI_regDate = json?.optString("reg_date")
                        onePassAPI_username = json?.optString("user_nm")
                        MainActivity.thisContext.runOnUiThread { MainActivity.thisContext.reloadPlan() }
                        return json
                    }
                    else -> {
                        _delegate?.response(json, null)
                        return json
                    }
                }

            } catch (ex: Exception) {
                Log.d("debug", ex.toString())
                // Login failures get special handling: timeouts are retried and offline states end
                // the app. Other failures reach the delegate like those of any other call.
                if (q_mode == "login") {
                    if (ex is SocketTimeoutException) {
                        // The counter is checked before it is incremented. Timeouts one to ten
                        // only retry, and the eleventh also shows the non-cancelable dialog whose
                        // button finishes the task and exits the process.
                        if (nTryLogin == 10) {
                            (_delegate as Activity).runOnUiThread {
                                (_delegate as Activity).alert("現在、サーバーの接続が不安定ですので、アプリを終了します。しばらくしてから、もう一度お試しください。") {
                                    positiveButton("確認") {
                                        ActivityCompat.finishAffinity(_delegate as Activity)
                                        System.exit(0)
                                    }
                                    isCancelable = false
                                }.show()
                            }
                        }
                        nTryLogin++
                        val timer = Timer("SettingUp", false)
                        // The task cancels its own timer, so the non-daemon timer thread ends
                        // after one run. It then resends the same body after 500 ms, outside the
                        // queue.
                        timer.schedule(object: TimerTask() {
                            override fun run() {
                                timer.cancel()
                                callAPI(mURL = mURL, reqParam = reqParam, strParams = strParams)
                            }
                        }, 500)
                    }
                    if (!isConnected) {
                        (_delegate as Activity).runOnUiThread {
                            (_delegate as Activity).alert("現在、オフライン状態、またはネットワーク状態が不安定です。ネットワーク状態を確認し、再起動してください。") {
                                positiveButton("確認") {
                                    ActivityCompat.finishAffinity(_delegate as Activity)
                                    System.exit(0)
                                }
                                isCancelable = false
                            }.show()
                        }
                    }
                    // Any other failure reaches the delegate below, as for the other calls.
                    if (ex is SocketTimeoutException || !isConnected) return json
                }
                // The stub carries only the command, e.g. {"q_mode" : "logout"}, so the delegate
                // can tell which call failed.
                _delegate?.response(JSONObject("{\"q_mode\" : \"$q_mode\"}"), ex)
            }
        } finally {
            // Always move on to the queued call and hand back whatever was parsed
            executeNextJob()
            return json
        }
    }

    /**
     * Needs a due date set by a successful login. It uses the device locale, so digits may not be
     * Latin on some locales.
     */
    fun dueDateString(): String {
        return SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(onePassAPI_duedate)
    }

    /**
     * ENCRYPT_KEY's UTF-8 bytes are cut or zero-padded to DES's 8-byte key; a 5-byte key gets 3
     * zero bytes. The cipher output is Base64-encoded and then URL-encoded, ready to place in
     * strParams.
     */
    fun encrypt(str: String): String {
        val key = App.instance.getString(R.string.ENCRYPT_KEY).toByteArray().let { Arrays.copyOf(it, 8) }
        val desKeySpec = SecretKeySpec(key, "DES")
        val cipher = Cipher.getInstance("DES/ECB/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, desKeySpec)
        return Base64.encode(cipher.doFinal(str.toByteArray())).let { URLEncoder.encode(it, "UTF-8") }
    }

    @Throws(Base64DecoderException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun decrypt(str: String): String {
        val key = App.instance.getString(R.string.ENCRYPT_KEY).toByteArray().let { Arrays.copyOf(it, 8) }
        val desKeySpec = SecretKeySpec(key, "DES")
        val cipher = Cipher.getInstance("DES/ECB/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, desKeySpec)
        return String(cipher.doFinal(Base64.decode(str)))
    }

    /**
     * These keys are the ones userID and userPW read and removeUserAccount blanks.
     */
    fun saveAccount(strID: String, strPW: String) {
        App.setUserDefaultString(strID, "RECENTLY_LOGIN_ID")
        App.setUserDefaultString(strPW, "RECENTLY_LOGIN_PW")
    }

    /**
     * The stored values are overwritten with "" rather than deleted, so userID and userPW return
     * "" afterwards.
     */
    fun removeUserAccount() {
        App.setUserDefaultString("", "RECENTLY_LOGIN_ID")
        App.setUserDefaultString("", "RECENTLY_LOGIN_PW")
        saleList = null
    }

    val userID: String get() {
        return App.getUserDefaultString("RECENTLY_LOGIN_ID")
    }

    val userPW: String get() {
        return App.getUserDefaultString("RECENTLY_LOGIN_PW")
    }


    /*******************************/
    /***     OnePassAccount      ***/
    /*******************************/

    var onePassAPI_duedate: Date? = null
    var OnePassAPI_loginDate: Date? = null

    /**
     * due_ymd is expected as yyyyMMdd and user_nm as the display name.
     */
    fun loginSuccess(json: JSONObject) {
        setLogin(
                true,
                json.optString("due_ymd"),
                json.optString("user_nm"))
    }

    /**
     * A missing or unparseable date clears the due date. The login flag is set only when bLogin is
     * true and the user name is non-empty, so a success reply with an empty user_nm leaves the
     * flag false but still requests user_info.
     */
    fun setLogin(bLogin: Boolean, strDate: String? = null, strUserName: String? = null) {
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        try {
            onePassAPI_duedate = strDate?.let { formatter.parse(it) }
        } catch (ex: ParseException) {
            onePassAPI_duedate = null
        }
        OnePassAPI_loginDate = if (bLogin) Calendar.getInstance().timeInMillis.let {Date(it) } else null
        OnePassAPI_bLogin = bLogin && (strUserName?.let { it.isNotEmpty() } ?: false)
        onePassAPI_username = strUserName
        if (bLogin) {
            callAPI("user_info")
        } else {
            // Logging out also turns off automatic login.
            App.setUserDefaultBoolean(false, "AUTO_LOGIN")
        }
    }

    /**
     * Opens a mail chooser whose subject carries the app name and version and whose body carries
     * device details.
     */
    fun callCustomer() {
        val uri = Uri.parse("mailto:support@mail.example?" +
                "subject=" + Uri.encode("[" + App.instance.getString(R.string.app_name) + "] Version " + App.instance.getString(R.string.versionName)+"(7)") + "&" +
                "body=" + Uri.encode("Model: " + Build.BRAND + ' ' + Build.MODEL + "\n" +
                "SDK Version: " + Build.VERSION.SDK_INT + "\n" +
                "bundle ID: com.britetia.eitango_pass" + "\n\n")
        )
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = uri
        }
        // Started from the application, not an activity, so it needs a task of its own.
        ContextCompat.startActivity(App.instance, Intent.createChooser(intent, "お問い合わせ").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null)
    }

    fun study() {

    }
}
