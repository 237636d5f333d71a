/*
 * Handles a JSON API response. A "SUCCESS" result shows a notice, sets the registered device count
 * to 1 and reloads the plan on the UI thread. Any other result, or a missing one (optString gives
 * ""), shows a non-cancelable error alert.
 */
package com.britetia.alcword_pass.ui

import com.britetia.onepass.OnePassAPI
import org.jetbrains.anko.alert
import org.json.JSONObject

class ResponseRunnable(private val activity: MainActivity, private val jsonObject: JSONObject) : Runnable {
    override fun run() {
        if (jsonObject.optString("result") == "SUCCESS") {
            activity.alert("登録された端末が正常に解除されました") {
            }.show()
            OnePassAPI.OnePassAPI_deviceCnt = 1 //デバイス登録数は1にする
            activity.runOnUiThread { activity.reloadPlan() }
        } else {
            activity.alert("エラーが発生しました。しばらくしてから、もう一度お試しください") {
                isCancelable = false
                positiveButton("確認") { }
            }.show()
        }
    }
}
