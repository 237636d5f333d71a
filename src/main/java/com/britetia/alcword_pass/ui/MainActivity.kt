/*
 * Runs the app's home screen: on first launch it writes default settings, then draws a seven-day
 * study chart and wires the menu, volume and drawer buttons. Volume icons open a study submenu
 * when their content folder exists, and otherwise lead to login, purchase or a zip download that
 * is unpacked into filesDir. Server replies for banner, login, sale list, account and logout
 * requests all arrive in response(), which dismisses any progress dialog and then dispatches on
 * q_mode. reloadPlan rebuilds the drawer and the icons from the login state. It leaves
 * button_intro_free visible for free or logged-out users and hides it for a plan holder, and
 * onClick and onResume later read that visibility as the premium flag.
 */
package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import com.britetia.alcword_pass.R
import com.britetia.onepass.LoginActivity
import com.britetia.onepass.OnePassAPI
import com.britetia.util.CONTENTS_TYPE
import com.britetia.util.Decompress
import com.britetia.util.DownloadFileAsync
import com.britetia.util.StudyPlayer
import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import org.json.JSONObject
import android.widget.ProgressBar
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.sp

/**
 * Acts as its own click listener for the seventeen volume icons that reloadPlan wires up, and as
 * the delegate that receives OnePassAPI replies.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener, OnePassAPI.OnePassAPIDelegate {

    /**
     * Last path segment of the banner image address; the banner is cached in filesDir under this
     * name.
     */
    var strFileName = ""
    var strADCallbackURL = ""
    var strADLandURL = ""
    /**
     * Volume number, counted from 1, taken from the tag of the last tapped icon. The study buttons
     * copy it into App.volNo, and showStudyProgress uses it to index the volume range arrays.
     */
    var selectedVol: Int = 1
    var dialog: DialogInterface? = null
    /**
     * Blocking dialog shown while a sale-list request is pending; response() dismisses it before
     * handling any reply.
     */
    var progressdialog: DialogInterface? = null
    /**
     * Only one download runs at a time, because every volume downloads to the same content.zip
     * path.
     */
    var download: DownloadFileAsync? = null
    /**
     * Holds the new password while a change request is in flight; on SUCCESS, response() saves it
     * as the account password.
     */
    var changePassword = ""
    var changeUserNm = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        StudyPlayer.sharedAudioPlayer().playAnswer(0)

        // ユーザデフォルトの初期化
        if (!App.getUserDefaultBoolean("notFirst")) {
            // The notFirst flag is set before the defaults are written, so this block runs only on
            // the first launch after install or data clear.
            App.setUserDefaultBoolean(true, "notFirst")

            App.setUserDefaultBoolean(true, "setting_showJapSentence")
            App.setUserDefaultBoolean(true, "setting_autoPlayEngSentence")
            App.setUserDefaultBoolean(true, "setting_showEng")
            App.setUserDefaultBoolean(true, "setting_showJap")
            App.setUserDefaultBoolean(true, "setting_showIPA")
            App.setUserDefaultBoolean(true, "setting_autoPlayEng")
            App.setUserDefaultBoolean(true, "setting_autoPlayEx")
            App.setUserDefaultString("0", "setting_autoPlayExOrder")
            App.setUserDefaultBoolean(true, "recently_today_study_option_notice")
            App.setUserDefaultBoolean(true, "recently_today_study_alarm")
            App.setUserDefaultString("明日", "recently_today_study_alarm_date")
            App.setUserDefaultString("09:00", "recently_today_study_alarm_time")
            App.setUserDefaultString("10", "today_study_total_word")
            App.setUserDefaultBoolean(true, "setting_playAnswer")
            App.setUserDefaultBoolean(false, "setting_playQuestion")
            App.setUserDefaultBoolean(true, "listenall_contents_0")
            App.setUserDefaultBoolean(true, "listenall_contents_1")
            App.setUserDefaultBoolean(true, "listenall_chant")
            App.setUserDefaultString("0", "setting_powersentence")
            App.setUserDefaultString("0.5", "setting_playTerm2")
            App.setUserDefaultBoolean(true, "setting_listenAllEng")
            App.setUserDefaultBoolean(true, "setting_listenAllHan")
            App.setUserDefaultBoolean(true, "setting_listenAllRepeat")
            App.setUserDefaultBoolean(true, "setting_listenAllAutoPlayEx")
            App.setUserDefaultBoolean(true, "setting_sound")
        }

        // study_count is counted by getStudyTimes, so it runs before the days are shown.
        val studytimes = App.getStudyTimes()

        // トップ画面の練習日数表記
        if (App.study_count > 0) {
            text_intro_study_day.visibility = View.VISIBLE
            // study_count is the number of consecutive study days; for example, 5 produces
            // "5日間連続で\n勉強中！".
            text_intro_study_day.text = "${App.study_count}日間連続で\n勉強中！"
        } else {
            text_intro_study_day.visibility = View.INVISIBLE
        }

        // グラフの表示
        // Each entry's x value indexes dayslabel, from 0 to 6, with 今日 last.
        val lDataSet = LineDataSet(studytimes, "")
        val data = LineData(lDataSet)

        lDataSet.color = Color.rgb(219, 180, 113)
        lDataSet.setCircleColor(Color.rgb(219, 180, 113))
        lDataSet.circleRadius = 4f
        lDataSet.circleHoleRadius = 2f
        lDataSet.setDrawHighlightIndicators(true)
        lDataSet.highLightColor = Color.rgb(219, 180, 113)
        lDataSet.valueTextSize = 12f
        lDataSet.valueTextColor = Color.rgb(219, 180, 113)
        // Plot points are labelled as whole numbers by MyValueFormatter.
        lDataSet.valueFormatter = MyValueFormatter()

        val desc = Description()
        desc.text = ""
        chart_intro.description = desc

        val days = arrayOf("日", "月", "火", "水", "木", "金", "土")

        // DAY_OF_WEEK (1始まり) をそのまま使うと翌日の曜日から始まり、6日分並べた後に「今日」となる
        var nowday: Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // Sunday to Friday map to index 1–6. Saturday (7) wraps to 0, which is Sunday, the weekday
        // six days before Saturday.
        if (nowday > 6) {
            nowday = 0
        }

        val dayslabel = ArrayList<String>()
        // Adds six labels, one for each day before today. For example, on Monday DAY_OF_WEEK is 2,
        // so the labels run 火 水 木 金 土 日, and then 今日 is appended.
        for (i in 0..days.size - 2) {
            dayslabel.add(days[nowday])
            nowday++
            if (nowday > 6) {
                nowday = 0
            }
        }

        dayslabel.add("今日")

        val formatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // Any x value outside 0–6 gets an empty label instead of throwing.
                return dayslabel.getOrElse(value.toInt()) { "" }
            }
        }

        val xAxis = chart_intro.xAxis
        xAxis.granularity = 1f
        xAxis.valueFormatter = formatter
        chart_intro.setBackgroundColor(Color.TRANSPARENT)

        chart_intro.axisLeft.setDrawLabels(false)
        chart_intro.axisRight.setDrawLabels(false)
        chart_intro.xAxis.setDrawLabels(true)
        chart_intro.xAxis.setDrawGridLines(false)
        chart_intro.xAxis.position = XAxis.XAxisPosition.BOTTOM

        chart_intro.axisLeft.setDrawGridLines(false)
        chart_intro.axisLeft.setDrawAxisLine(false)
        chart_intro.axisRight.setDrawGridLines(false)
        chart_intro.axisRight.setDrawAxisLine(false)

        chart_intro.legend.isEnabled = false
        chart_intro.data = data

        chart_intro.animateY(500)

        // isLoadSplash lives in the companion object, so the splash screen opens only once per
        // process and not each time this activity is recreated.
        if (!isLoadSplash) {
            isLoadSplash = true
            val intent = Intent(this, SplashActivity::class.java)
            intent.putExtra("sleep", 3)
            startActivity(intent)
        }

        button_intro_help.setOnClickListener {
            val intent = Intent(this, TabInfoActivity::class.java)
            intent.putExtra("type", 0)
            startActivity(intent)
        }

        button_intro_free.setOnClickListener(FreeTrialClickListener(this))

        button_intro_leveltest_help.setOnClickListener {
            startActivity(Intent(this, LevelTestHelpActivity::class.java))
        }

        button_intro_ad.setOnClickListener(AdLinkClickListener(this))

        button_intro_mypage.setOnClickListener {
            // My page has no screen of its own; it reuses the plan button, which opens the drawer.
            button_intro_plan.callOnClick()
        }

        button_intro_level.setOnClickListener {
            // The level test needs a known due date. Without one, the sale list is requested, and
            // the reply is passed to SaleListResponse on the UI thread.
            if (OnePassAPI.isLogin()) {
                if (OnePassAPI.onePassAPI_duedate != null) {
                    goLevelTest()
                } else {
                    OnePassAPI.callAPI("get_not_expired_sale_list", null, false, null, this)
                    // This dialog cannot be cancelled; it stays up until response() dismisses it,
                    // and that happens even when the reply is an error.
                    showProgressBarDialog()
                }
            } else {
                goLogin()
            }
        }

        button_intro_search.setOnClickListener {
            val intent = Intent(this, MyListActivity::class.java)
            intent.putExtra("type", 1)
            startActivity(intent)
        }

        button_intro_settings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        button_intro_submenu_close.setOnClickListener {
            linearlayout_intro_submenu.visibility = View.GONE
        }

        // Each submenu action first copies the selected volume into App.volNo, which is where the
        // started activity reads it.
        button_intro_sub_today.setOnClickListener {
            // 今日の学習
            App.volNo = selectedVol
            startActivity(Intent(this, TodayActivity::class.java))
        }

        button_intro_sub_dontknow.setOnClickListener {
            // わからない単語
            App.volNo = selectedVol
            val intent2 = Intent(this, ContentsActivity::class.java)
            intent2.putExtra("nType", CONTENTS_TYPE.STUDY_TYPE_DONT_KNOW.ordinal)
            startActivity(intent2)
        }

        button_intro_sub_contents.setOnClickListener {
            // 学習コンテンツ
            App.volNo = selectedVol
            val intent2 = Intent(this, ContentsActivity::class.java)
            intent2.putExtra("nType", CONTENTS_TYPE.STUDY_TYPE_FROM_CONTENTS.ordinal)
            startActivity(intent2)
        }

        button_intro_sub_listenall.setOnClickListener {
            // 聞き流す
            App.volNo = selectedVol
            startActivity(Intent(this, ListenAllActivity::class.java))
        }

        button_intro_sub_test.setOnClickListener {
            // テスト演習
            App.volNo = selectedVol
            startActivity(Intent(this, TestStartActivity::class.java))
        }

        button_intro_sub_mylist.setOnClickListener {
            // 単語リスト
            App.volNo = selectedVol
            startActivity(Intent(this, MyListActivity::class.java))
        }

        button_intro_plan.setOnClickListener {
            OnePassAPI.isLogin()
            drawer_layout_main.openDrawer(Gravity.START)
        }

        // 権限取得のリクエスト
        val ungranted = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ungranted.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ungranted.add(android.Manifest.permission.RECORD_AUDIO)
        }
        if (ungranted.size > 0) {
            ActivityCompat.requestPermissions(this, ungranted.toTypedArray(), 1000)
        }


        nav_view_main.setNavigationItemSelectedListener(NavigationItemListener(this))

        // Publishes this instance through the companion object so that code without a reference to
        // the activity can reach it.
        thisContext = this
    }

    /**
     * Download callback for the banner image. When the file is written, it moves to the UI thread
     * and calls setADImage to display it.
     */
    inner class MyImageDownload : DownloadFileAsync.PostDownload {
        val activity get() = this@MainActivity

        override fun progress(vararg progress: String) {}

        override fun downloadDone(fd: File?) {
            runOnUiThread(DownloadDoneRunnable(this@MyImageDownload))
        }

        override fun onError(error: String?) {}
    }

    /**
     * Download callback for a volume's content zip. destPath is the per-volume folder that the zip
     * is unpacked into, and the folder's existence is what marks the volume as downloaded.
     */
    inner class MyPostDownload(destPath: String) : DownloadFileAsync.PostDownload {
        val activity get() = this@MainActivity
        var destDir = ""

        init {
            destDir = destPath
        }

        override fun progress(vararg progress: String) {
            // The first progress value is parsed as an integer percentage; a value that is not a
            // number would throw.
            progressBar_intro_download.progress = Integer.parseInt(progress[0])
        }

        override fun downloadDone(fd: File?) {
            // Creates the destination folder if needed before unpacking. Because reloadPlan tests
            // for this folder, it marks the volume as available.
            val nomedia = File(destDir)
            if (!nomedia.exists()) {
                nomedia.mkdir()
            }

            val unzipper = Decompress(App.instance, fd, destDir)
            unzipper.unzip()

            // Removes the shared zip so that the next download starts from a fresh file.
            File(filesDir.path + "/content.zip").delete()

            // The progress bar's tag holds the number of the volume being downloaded, so it
            // identifies which icon to mark as selected.
            val btn: ImageButton = this@MainActivity.findViewById<ImageButton>(App.getId("button_intro_icon" + progressBar_intro_download.getTag(), R.id::class.java)) as ImageButton
            btn.isSelected = true

            progressBar_intro_download.visibility = View.INVISIBLE
        }

        override fun onError(error: String?) {
            runOnUiThread(OnErrorRunnable(this, error))
        }

    }

    fun goStudy() {
        val intent = Intent(this@MainActivity, StudyActivity::class.java)
        intent.putExtra("type", CONTENTS_TYPE.STUDY_TYPE_FROM_CONTENTS.ordinal)
        startActivity(intent)
    }

    /**
     * Fills the submenu with the selected volume's progress. The volume's word count is maxNo −
     * minNo + 1, both read at index selectedVol − 1.
     */
    fun showStudyProgress() {
        val study_count = App.getStudyCount(selectedVol)
        val ans_count = App.getAnswerCount(selectedVol)

        val wordtotal = App.maxNo[selectedVol - 1] - App.minNo[selectedVol - 1] + 1

        // For example, with minNo 1 and maxNo 200, 50 studied words give 50 / 200 × 100 = "学習達成度
        // 25.0%".
        text_intro_submenu_graph_study.text = "学習達成度 ${String.format("%.1f", study_count / wordtotal.toFloat() * 100)}%"
        text_intro_submenu_graph_ans.text = "テスト正解率 ${String.format("%.1f", ans_count / wordtotal.toFloat() * 100)}%"

        // Uses integer arithmetic: 100 × 50 / 200 = 25 px from the guideline's start, so the bar
        // spans 0–100 px for 0–100%.
        guideline_intro_graph_study.setGuidelineBegin(100 * study_count / wordtotal)
        guideline_intro_graph_ans.setGuidelineBegin(100 * ans_count / wordtotal)

        val date = App.getStudyDate(selectedVol)
        // An empty string means no study date has been recorded, and a dash is shown instead.
        if (date == "") {
            text_intro_submenu_startday.text = "-"
        } else {
            // Splits an eight-digit yyyyMMdd string into year, month and day parts; a shorter
            // string would make substring throw.
            text_intro_submenu_startday.text = "${date.substring(0, 4)}年${date.substring(4, 6)}月${date.substring(6)}日"
        }

        // Passing false asks for the last study date instead of the first.
        val ldate = App.getStudyDate(selectedVol, false)
        if (ldate == "") {
            text_intro_submenu_lastday.text = "-"
        } else {
            text_intro_submenu_lastday.text = "${ldate.substring(0, 4)}年${ldate.substring(4, 6)}月${ldate.substring(6)}日"
        }

    }

    /**
     * Handles a tap on a volume icon. A selected icon means the content is present and opens the
     * submenu. Otherwise the tap goes through the login check, the plan check and the download
     * state.
     */
    override fun onClick(v: View?) {

        // Taps are ignored while the submenu is open, so the volume cannot change under it.
        if (linearlayout_intro_submenu.visibility == View.VISIBLE) return

        // Each icon's tag must hold its volume number as text; a missing or non-numeric tag throws
        // here.
        val volNo = v!!.tag.toString().toInt()
        selectedVol = volNo
        if (v.isSelected) {
            // submenu ON

            linearlayout_intro_submenu.visibility = View.VISIBLE
            text_intro_submenu_title.text = App.getVolTitle(volNo)
            image_intro_submenu_icon.setImageDrawable(ContextCompat.getDrawable(this, App.getId("icon_${String.format("%02d", volNo)}_on", R.drawable::class.java)))
            text_intro_submenu_startday.text = ""
            text_intro_submenu_lastday.text = ""

            showStudyProgress()

            OnePassAPI.study()
        } else {
            // submenu Off
            if (OnePassAPI.isLogin()) {
                // button_intro_free is hidden only when reloadPlan found a due date, so this
                // branch is taken only for plan holders.
                if (button_intro_free.visibility == View.GONE) {
                    // The progress bar is visible only while a download is running.
                    if (progressBar_intro_download.visibility == View.VISIBLE) {
                        // downloading
                        if (progressBar_intro_download.tag == selectedVol.toString()) {
                            // そのvolのダウンロード中
                            alert("ダウンロードを中止しますか？") {
                                yesButton {
                                    // Cancels the running task, deletes the partial zip and hides
                                    // the bar, so the next tap offers a new download.
                                    download?.cancel(true)
                                    File(filesDir.path + "/content.zip").delete()
                                    progressBar_intro_download.visibility = View.INVISIBLE
                                }
                                noButton {}
                            }.show()
                        } else {
                            // 別のvolのダウンロード中
                            alert("他のコンテンツのダウンロードが完了するまで少々お待ちください。") {
                                yesButton {}
                            }.show()
                        }
                    } else {
                        alert("${App.getVolTitle(selectedVol)}の学習コンテンツをダウンロードしますか？") {
                            yesButton {
                                // The tag records which volume owns the progress bar; the cancel
                                // check above and MyPostDownload.downloadDone both read it.
                                progressBar_intro_download.tag = v.tag.toString()
                                progressBar_intro_download.progress = 0
                                progressBar_intro_download.visibility = View.VISIBLE
                                // The archive address is the content base address from OnePassAPI,
                                // followed by the volume's product name and .zip.
                                downloadAndUnzip(OnePassAPI.onePassAPI_Contents + App.getVolProduct(selectedVol) + ".zip")
                            }
                            noButton {}
                        }.show()
                    }
                } else {
                    goProduct()
                }
            } else {
                goLogin()
            }
        }
    }

    /**
     * Writes the archive to filesDir/content.zip and has MyPostDownload unpack it into a folder
     * named after the selected volume's product. The download reference is kept so it can be
     * cancelled.
     */
    fun downloadAndUnzip(url: String) {

        val destpath = filesDir.path + "/" + App.getVolProduct(selectedVol)

        download = DownloadFileAsync(filesDir.path + "/content.zip", this, MyPostDownload(destpath))
        download!!.execute(url)
    }

    /**
     * Collects one explanation per denied permission into a single alert. The request code is not
     * checked, and nothing is shown when all permissions are granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        var msg = ""

        for (i in permissions.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i] == android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    msg += "「英単語パス」アプリで使用する大容量のデータは拡張ファイルの形で提供されます。アプリを使用するためには、ストレージの権限を許可してください。\n\n"
                }

                if (permissions[i] ==  android.Manifest.permission.RECORD_AUDIO) {
                    msg += "「英単語パス」アプリが提供する発音練習機能がGoogleの音声認識技術を使用しています。発音練習をするためには、マイクの権限を許可してください。\n\n"
                }
            }
        }

        if (msg.isNotEmpty()) {
            alert("${msg}アプリを再起動したり、アプリ情報から権限を許可することができます。\n").show()
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns its size in pixels, or 0
     * when the resource is not found.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Refreshes banner, login and plan state every time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        // Clearing the guard lets reloadPlan rebuild the drawer and icons after changes made on
        // other screens, such as a purchase or a login.
        bDidReloadPlan = false

        // バナー
        if (!callBanner) {
            // callBanner starts as true and is cleared in onStop. The banner is therefore
            // requested only on a resume that follows onStop, and at most once until the next
            // stop.
            callBanner = true
            finishLoadingAD = false
            OnePassAPI.callAPI("get_banner", null, false, null, this)
        }

        // Clears the free-contents flag each time the home screen is shown again.
        App.setUserDefaultBoolean(false, "USE_FREE_CONTENTS")

        // bFirst is static, so the automatic login runs once per process. The stored password is
        // encrypted by OnePassAPI.encrypt before it is sent.
        if (bFirst) {
            bFirst = false
            if (App.getUserDefaultBoolean("AUTO_LOGIN")) {
                OnePassAPI.callAPI("login", "user_id=" + OnePassAPI.userID + "&user_pw=" + OnePassAPI.encrypt(OnePassAPI.userPW), false, null, this)
            }
        }

        // The UI is first drawn from the current login state; a successful login reply calls
        // reloadPlan again.
        runOnUiThread { reloadPlan() }

        // A non-empty value names the area that the level test returned. It is mapped to a volume
        // and that volume's icon is tapped, but only for plan holders.
        if (App.getUserDefaultString("FROM_LEVELTEST").isNotEmpty()) {
            val areaName = App.getUserDefaultString("FROM_LEVELTEST")

            if (button_intro_free.visibility == View.GONE) {
                findViewById<ImageButton>(App.getId("button_intro_icon${App.getVolNo(areaName)}", R.id::class.java)).callOnClick()
            }

            // Cleared after use so the redirect happens once.
            App.setUserDefaultString("", "FROM_LEVELTEST")
        }

        // Refreshes the numbers when coming back from a study screen with the submenu still open.
        if (linearlayout_intro_submenu.visibility == View.VISIBLE) {
            showStudyProgress()
        }
    }

    override fun onStop() {
        super.onStop()

        // Allows the next onResume to request the banner again.
        callBanner = false
    }

    fun goLoginPage() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    fun goProductPage() {
        startActivity(Intent(this, BillingActivity::class.java))
    }

    /**
     * Asks the user to log in; confirming opens LoginActivity and declining does nothing.
     */
    fun goLogin() {
        alert("本コンテンツは有料コンテンツです。ログインしてください。") {
            yesButton {
                goLoginPage()
            }
            noButton { }
        }.show()
    }

    /**
     * Asks the user to buy a plan; confirming opens BillingActivity.
     */
    fun goProduct() {
        alert("本コンテンツは有料コンテンツです。 プランを購入してからご使用ください。") {
            yesButton {
                goProductPage()
            }
            noButton { }
        }.show()
    }

    fun goLevelTest() {
        startActivity(Intent(this, LevelTestActivity::class.java))
    }

    fun showChangeNicknameDialog() {
        dialog = alert(ChangeNicknameDialog(this)).show()
    }

    /**
     * Shows a non-cancellable spinner; response() dismisses it when any API reply arrives.
     */
    fun showProgressBarDialog() {
        progressdialog = alert {
            val view = layoutInflater.inflate(R.layout.layout_progressbar_dialog, null)
            customView = view
            isCancelable = false
        }.show()
    }

    fun showChangePasswordDialog() {
        dialog = alert(ChangePasswordDialogInit(this)).show()
    }

    override fun willCallAPI() {
        Log.d("call", "willCallAPI")
    }

    /**
     * Receives every OnePassAPI reply. The progress dialog is dismissed first, so a failed request
     * still unblocks the screen.
     */
    override fun response(jsonObj: JSONObject?, e: Exception?) {

        if (progressdialog != null) {
            progressdialog!!.dismiss()
        }

        // Failed requests and missing bodies end here without any message to the user.
        if (jsonObj == null || e != null) {
            return
        }

        // q_mode echoes the request name, so each branch handles the reply to one request type.
        when (jsonObj.optString("q_mode")) {
            "get_banner" -> {
                var obj = jsonObj.optJSONObject("banner")

                val url = obj.optString("file_path")
                strADCallbackURL = obj.optString("click_tag")
                strADLandURL = obj.optString("land_url")

                // Keeps only the text after the last slash; for example, "a/b/ad.png" becomes
                // "ad.png".
                strFileName = url.substring(url.lastIndexOf("/") + 1)
                // A cached file with the same name is shown without downloading it again.
                val result = setADImage()
                if (result) {
                    return
                }

                // Downloads the image into filesDir under the same name; MyImageDownload then
                // calls setADImage, which finds the file this time.
                val task = DownloadFileAsync(filesDir.path + "/" + strFileName, this, MyImageDownload())
                task.execute(getString(R.string.ONEPASS_UPLOAD) + url)
            }
            "login" -> {
                if (jsonObj.optString("result") == "SUCCESS") {
                    runOnUiThread { reloadPlan() }
                } else {
                    // A rejected automatic login clears the stored login state.
                    OnePassAPI.setLogin(false)
                }
            }
            "get_not_expired_sale_list" -> {
                runOnUiThread(SaleListResponse(this))
            }
            "reset_device" -> {
                runOnUiThread(ResponseRunnable(this, jsonObj))
            }
            "change_user_nm" -> {
                runOnUiThread(NicknameChangeResponse(this, jsonObj))
            }
            "change_password" -> {
                // Runs on the UI thread because it shows alerts. The reply's result value picks
                // one of three messages: success, wrong current password, or any other error.
                runOnUiThread {
                    if (jsonObj.optString("result") == "SUCCESS") {
                        OnePassAPI.saveAccount(OnePassAPI.userID, changePassword)
                        alert("パスワードが正常に変更されました") {
                            yesButton {}
                        }.show()
                    } else if (jsonObj.optString("result") == "ACCESS_DENIED") {
                        alert("パスワードが間違っています。確認してからもう一度再入力してください") {
                            yesButton {}
                        }.show()
                    } else {
                        alert("エラーが発生しました。しばらくしてから、もう一度お試しください") {
                            yesButton {}
                        }.show()
                    }
                }
            }
            "logout" -> {
                // The guard is cleared so reloadPlan can switch the drawer and icons to the
                // logged-out layout.
                bDidReloadPlan = false
                OnePassAPI.setLogin(false)
                runOnUiThread { reloadPlan() }
            }
            else -> {
            }
        }
    }

    /**
     * Returns true when the cached banner file exists; the image is then decoded and set later on
     * the UI thread. The bitmap is scaled to the size of the button's current drawable.
     */
    private fun setADImage(): Boolean {
        if (File(filesDir.path + "/" + strFileName).exists()) {
            runOnUiThread {
                finishLoadingAD = true
                button_intro_ad.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filesDir.path + "/" + strFileName), button_intro_ad.drawable.bounds.width(), button_intro_ad.drawable.bounds.height(), true))
            }
            return true
        }
        return false
    }

    override fun finishResponse() {
        Log.d("call", "finishResponse")
    }

    /**
     * Back closes the drawer first, then the submenu, and only then leaves the activity.
     */
    override fun onBackPressed() {
        if (drawer_layout_main.isDrawerOpen(Gravity.START)) {
            drawer_layout_main.closeDrawer(Gravity.START)
        } else if (linearlayout_intro_submenu.visibility == View.VISIBLE) {
            findViewById<ImageButton>(R.id.button_intro_submenu_close)!!.callOnClick()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets the drawer, plan text and volume icons from the login state and due date. The
     * bDidReloadPlan guard makes repeat calls do nothing until onResume or logout clears it.
     */
    fun reloadPlan() {
        if (bDidReloadPlan) {
            return
        }

        // Reset to visible so that only the premium branch below hides it; the icon loop reads
        // this visibility as the plan flag.
        button_intro_free.visibility = View.VISIBLE
        val isLogin = OnePassAPI.isLogin()
        if (isLogin) {

            // The guard is set only when logged in, so a logged-out screen is rebuilt on every
            // call.
            bDidReloadPlan = true

            findViewById<NavigationView>(R.id.nav_view_main).getHeaderView(0).visibility = View.VISIBLE
            findViewById<NavigationView>(R.id.nav_view_main).getHeaderView(0).findViewById<TextView>(R.id.text_mypage_nickname).text = OnePassAPI.onePassAPI_username + "様 (ID:" + OnePassAPI.userID + ")"
            findViewById<NavigationView>(R.id.nav_view_main).menu.clear()
            findViewById<NavigationView>(R.id.nav_view_main).inflateMenu(R.menu.my_page_login)
            val duedate = OnePassAPI.onePassAPI_duedate
            if (duedate != null) {

                val now = Calendar.getInstance()

                val cal = Calendar.getInstance()
                cal.time = duedate
                // Each time in milliseconds is divided by 86,400 separately, giving days × 1,000.
                // For example, a due date ten days ahead differs by 864,000,000 ms, which gives
                // 10,000 here.
                val diff = cal.timeInMillis / (24 * 60 * 60) - now.timeInMillis / (24 * 60 * 60)

                // Dividing by 1,000 turns the difference into whole days: 10,000 becomes "D-10".
                button_intro_plan.text = "${OnePassAPI.dueDateString()}期間満了 (D-${diff / 1000})"

                // Hiding the free-trial button marks this user as a plan holder for onClick,
                // onResume and the loop below.
                button_intro_free.visibility = View.GONE

                val statusView : TextView? = findViewById(R.id.text_mypage_status)
                statusView?.text = "会員ステータス : プレミアム会員"
                
            } else {
                button_intro_plan.text = "無料会員です。プランをご購入ください。"

                val statusView: TextView? = findViewById(R.id.text_mypage_status)
                statusView?.text = "会員ステータス : 一般会員"
            }
        } else {
            findViewById<NavigationView>(R.id.nav_view_main).getHeaderView(0).visibility = View.GONE
            findViewById<NavigationView>(R.id.nav_view_main).menu.clear()
            findViewById<NavigationView>(R.id.nav_view_main).inflateMenu(R.menu.my_page_logout)
            button_intro_plan.text = "ログインしてください。"
        }

        // Visits all seventeen volume icons, found by their generated names button_intro_icon1 to
        // button_intro_icon17.
        for (i in 1..17) {

            val btn: ImageButton = findViewById<ImageButton>(App.getId("button_intro_icon${i}", R.id::class.java)) as ImageButton
            btn.setOnClickListener(this)
            btn.isSelected = false

            // An icon is selected only for a plan holder whose content folder for that volume
            // exists; otherwise it stays unselected, and a tap leads to login, purchase or
            // download.
            if (button_intro_free.visibility == View.GONE) {
                btn.isSelected = File(filesDir.path + "/" + App.getVolProduct(i)).exists()
            }
        }
    }

    /**
     * Formats chart point values as whole numbers with no grouping or decimals; for example, 12.6
     * is shown as "13".
     */
    inner class MyValueFormatter : IValueFormatter {

        private val mFormat: DecimalFormat

        init {
            mFormat = DecimalFormat("##0")
        }

        override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
            return mFormat.format(value)
        }
    }

    /**
     * This state is shared by all instances of the activity and lasts for the whole process.
     */
    companion object {

        /**
         * Assigned at the end of onCreate; reading it before any onCreate has run throws.
         */
        lateinit var thisContext: MainActivity

        var isLoadSplash = false

        // バナー画像の表示が完了したか
        var finishLoadingAD = false

        /**
         * Starts as true, so the first banner request waits until onStop has cleared it.
         */
        var callBanner = true
        /**
         * Lets the automatic login in onResume run once per process.
         */
        private var bFirst = true
        /**
         * Guard for reloadPlan; it is cleared in onResume and on logout.
         */
        var bDidReloadPlan = false
    }

    // ↓ キャンセルボタンを押した時の処理
    // ↓ ポジティブ押下


    private class OnClickPositive(val parent: OnClickAlert) : (DialogInterface) -> Unit {
        /**
         * Positive action of the cancel dialog built by OnClickAlert. It cancels the running
         * download, hides the progress bar and removes the stored contents of the selected volume
         * through App.removeDownloadContents.
         */
        override fun invoke(it: DialogInterface) {
            parent.activity.download!!.cancel(true)    // ダウンロードのキャンセル
            var progressbarDownload = parent.activity.findViewById(R.id.progressBar_intro_download) as ProgressBar
            progressbarDownload.visibility = View.INVISIBLE
            // Uses selectedVol as it is at the moment of the tap, which is the volume last chosen
            // by onClick.
            App.removeDownloadContents(parent.activity.selectedVol)
        }
    }
    // ↑ キャンセルボタンを押した時の処理


    // *********************************
    // ↓ ダウンロードボタンを押した時の処理
    // *********************************
    // ↓ ポジティブ押下


    private class OnClickDownloadPositive(val parent: OnClickDownloadAlert) : (DialogInterface) -> Unit {
        /**
         * Positive action of the dialog built by OnClickDownloadAlert. It tags the bar with the
         * selected volume, places the bar under the tapped view, and starts the download.
         */
        override fun invoke(it: DialogInterface) {
            var progressbarDownload = parent.activity.findViewById(R.id.progressBar_intro_download) as ProgressBar
            // The tag ties the progress bar to this volume so that the finished download selects
            // the right icon.
            progressbarDownload.tag = parent.activity.selectedVol.toString()
            progressbarDownload.progress = 0
            progressbarDownload.visibility = View.VISIBLE

            // 押されたビューの下側中央にプログレスバーを配置する
            val location = IntArray(2)
            parent.view.getLocationOnScreen(location)
            // Centres the bar horizontally under the view. For example, a view at x 100 with width
            // 200 and a bar of width 80 gives 100 + (200 − 80) / 2 = 160.
            progressbarDownload.x = location[0].toFloat() + (parent.view.width - progressbarDownload.width) / 2

            // Converts the view's screen top to window coordinates by subtracting the status bar
            // height, moves to the view's bottom edge, then raises the bar by 16 sp so it overlaps
            // that edge.
            progressbarDownload.y = (
                    location[1].toFloat()
                            - parent.activity.getStatusBarHeight()
                            + parent.view.height
                            - parent.activity.sp(16)
                    )

            // The archive address is built from the selected volume's product name;
            // downloadAndUnzip then downloads it into content.zip and unpacks it.
            var urlStr = "https://files.example/download/wordbook_mp3_" + App.getVolProduct(parent.activity.selectedVol) + ".zip"
            parent.activity.downloadAndUnzip(urlStr)
        }
    }
    // ↑ ダウンロードボタンを押した時の処理


    // *********************************
    // ↓ 例外処理・アラート処理系
    // *********************************

    class DownloadDoneRunnable(val download: MyImageDownload) : Runnable {
        /**
         * Runs on the UI thread after the banner download finishes; setADImage now finds the file
         * and shows it.
         */
        override fun run() {
            download.activity.setADImage()
        }
    }


    class OnErrorRunnable(val download: MyPostDownload, val error: String?) : Runnable {
        /**
         * Hides the content download bar and shows the error text, or an empty message when the
         * error is null.
         */
        override fun run() {
            // ProgressBarを無効化してエラー表示
            var progressbarDownload = download.activity.findViewById(R.id.progressBar_intro_download) as ProgressBar
            progressbarDownload.visibility = View.INVISIBLE

            // OnErrorAlertConfig gives the alert a single confirm button and makes it
            // non-cancellable.
            download.activity.alert(error ?: "", init = OnErrorAlertConfig).show()
        }
    }

    /**
     * Alert builder setup for download errors: one confirm button that does nothing, and no
     * dismissal by tapping outside or pressing back.
     */
    object OnErrorAlertConfig : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("確認", OnErrorOkListener)
            builder.isCancelable = false
        }
    }

    object OnErrorOkListener : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    /**
     * Alert builder setup that offers to open the login screen. GoLoginPositive reaches the
     * activity through this object.
     */
    class GoLoginAlert(val activity: MainActivity) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("ログイン画面に移動", GoLoginPositive(this))
            builder.negativeButton("キャンセル", GoLoginNegative)
        }
    }

    /**
     * Opens the login screen through the activity held by the alert setup.
     */
    private class GoLoginPositive(val parent: GoLoginAlert) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            parent.activity.goLoginPage()
        }
    }

    object GoLoginNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    /**
     * Alert builder setup that offers to open the purchase screen, with a cancel button that does
     * nothing.
     */
    class GoProductAlert(val activity: MainActivity) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("購入画面に移動", GoProductPositive(this))
            builder.negativeButton("キャンセル", GoProductNegative)
        }
    }

    private class GoProductPositive(val parent: GoProductAlert) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            parent.activity.goProductPage()
        }
    }

    object GoProductNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    // *********************************
    // ↓ キャンセルボタンを押した時の処理
    // *********************************
    class OnClickAlert(val activity: MainActivity) : (AlertBuilder<*>) -> Unit {
        /**
         * Builds the yes/no dialog for cancelling a download; OnClickPositive performs the
         * cancellation.
         */
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("はい", OnClickPositive(this))
            builder.negativeButton("いいえ", OnClickNegative)
        }
    }

    // ↓ ネガティブ押下


    private object OnClickNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    // ↑ キャンセルボタンを押した時の処理

    class OnClickDownloadAlert(val activity: MainActivity, val view: View) : (AlertBuilder<*>) -> Unit {
        /**
         * Builds the yes/no dialog for starting a download. The tapped view is kept so that
         * OnClickDownloadPositive can place the progress bar under it.
         */
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("はい", OnClickDownloadPositive(this))
            builder.negativeButton("いいえ", OnClickDownloadNegative)
        }
    }

    private object OnClickDownloadNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    /**
     * Alert builder setup with a single confirm button that only closes the dialog.
     */
    private object OnClickConfirmAlert : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("確認", OnClickConfirmOk)
        }
    }

    private object OnClickConfirmOk : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    /**
     * Alert builder setup with a login button and a cancel button. It reaches the activity through
     * the GoLoginAlert passed in.
     */
    class OnCreateAlert(val parent: GoLoginAlert) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("ログイン画面に移動", object : (DialogInterface) -> Unit {
                override fun invoke(it: DialogInterface) {
                    parent.activity.goLoginPage()
                }
            })
            builder.negativeButton("キャンセル", OnCreateNegative)
        }
    }


    private object OnCreateNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }
}
