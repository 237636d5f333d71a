package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import com.britetia.onepass.OnePassAPI
import org.json.JSONArray

class SaleSelectedListener : Function2<DialogInterface, Int, Unit> {
    private val response : SaleListResponse
    private val saleList : JSONArray
    constructor( response: SaleListResponse, saleList: JSONArray) {
        this.response = response
        this.saleList = saleList
    }
    /**
     * which, the tapped row, indexes saleList because the titles were built in the same
     * order.
     */
    override fun invoke(dialog: DialogInterface, which: Int) {
        OnePassAPI.setCallAPILazy("consume_sale","sale_no="+saleList.getJSONObject(which).optInt("sale_no"))
        response.activity.goLevelTest()
    }
}
