/*
 * Offers the user a choice among the sale entries in OnePassAPI.saleList. Entries whose
 * product_type is not cnts are removed in place, and each remaining entry becomes one selector
 * row. SaleSelectedListener receives the same filtered array, so a tapped row index maps to the
 * same entry. With no list or an empty list, the product screen opens instead.
 */
package com.britetia.alcword_pass.ui

import com.britetia.onepass.OnePassAPI
import org.jetbrains.anko.selector

class SaleListResponse : Runnable {
    val activity : MainActivity
    constructor(activity: MainActivity) {
        this.activity = activity
    }
    override fun run() {
        var saleList = OnePassAPI.saleList
        if(saleList != null && saleList.length() > 0) {
            //cntsないものは排除
            var i = saleList.length() - 1
            // Walks from the end, so a removal only shifts entries that were already checked. With
            // three entries, removing index 1 leaves index 0 unchanged for the next step.
            while (i >= 0) {
                if (saleList.getJSONObject(i).optString("product_type") != "cnts") {
                    saleList.remove(i)
                }
                i--
            }

            val salelistTitle = mutableListOf<String>()
            var lastIndex = saleList.length() - 1
            var index = 0
            while (index <= lastIndex) {
                // With periods 3 and used_cnt 1, a row reads "subtitle[due_ymd満了] (3回中、1回使用済み)";
                // missing numbers show as 0.
                salelistTitle.add(saleList.getJSONObject(index).optString("subtitle") + "[" + saleList.getJSONObject(index).optString("due_ymd") + "満了] " +
                        "(" + saleList.getJSONObject(index).optInt("periods") + "回中、" + saleList.getJSONObject(index).optInt("used_cnt") + "回使用済み)")
                index++
            }
            // If filtering removed every entry, the selector still opens, with no rows.
            activity.selector("使用する単語レベル診断商品を選択してください。" , salelistTitle , SaleSelectedListener(this, saleList))
        } else {
            // Reached only when saleList is null or empty before filtering.
            activity.goProduct()
        }
    }
}
