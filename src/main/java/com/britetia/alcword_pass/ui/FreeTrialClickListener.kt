/*
 * Asks the user to confirm a free trial. On agreement it flags trial mode in user defaults, sets
 * the volume to 2 and the unit to 1, then opens study. Cancel leaves everything unchanged.
 */
package com.britetia.alcword_pass.ui

import android.view.View
import org.jetbrains.anko.alert

class FreeTrialClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.alert(
                "無料お試しをはじめますか？無料お試しは「キクタン Basic 4000」 の" +
                        "Day 1の単語学習とテストになります。 " +
                        "全てのコンテンツを学習するためには、有料プランを購入してからご使用ください。") {
            positiveButton("無料お試し") {
                // 無料お試し処理開始
                App.setUserDefaultBoolean(true, "USE_FREE_CONTENTS") // 無料お試し処理中フラグ
                // The volume comes first: recently_study_unit is kept per volume.
                App.volNo = 2
                App.setUserDefaultInt(1, "recently_study_unit")

                // goStudy runs last, so the trial flag, volume and unit are already stored when it
                // starts.
                activity.goStudy()
            }
            negativeButton("キャンセル") {}
        }.show()
    }
}
