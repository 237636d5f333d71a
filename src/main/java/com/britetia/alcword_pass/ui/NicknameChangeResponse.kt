/*
 * Handles the server's reply to a nickname change by reading its result field. On SUCCESS it
 * updates the cached username, reloads the plan view and confirms; on ACCESS_DENIED it reports a
 * wrong password; on anything else it shows a general error.
 */
package com.britetia.alcword_pass.ui

import com.britetia.onepass.OnePassAPI
import org.jetbrains.anko.alert
import org.json.JSONObject

class NicknameChangeResponse : Runnable {
    val activity : MainActivity
    val jsonObject : JSONObject
    constructor(activity: MainActivity, jsonObject: JSONObject){
        this.activity = activity
        this.jsonObject = jsonObject
    }
    override fun run() {
        // optString returns an empty string when result is missing, so such a reply goes to the
        // general error branch.
        if (jsonObject.optString("result") == "SUCCESS") {
            // Set before the reload is queued, so the redrawn view shows the new name.
            OnePassAPI.onePassAPI_username = activity.changeUserNm
            activity.runOnUiThread(NicknameReloadRunnable(this))
            activity.alert("ニックネームが正常に変更されました", null, NicknameChangedAlert).show()
        } else if (jsonObject.optString("result") == "ACCESS_DENIED") {
            activity.alert("パスワードが間違っています。確認してからもう一度再入力してください", null, AccessDeniedAlert).show()
        } else {
            activity.alert("エラーが発生しました。しばらくしてから、もう一度お試しください", null, ErrorAlert).show()
        }
    }
}
