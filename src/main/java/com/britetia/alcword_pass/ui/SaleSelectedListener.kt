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
     * p2 is the tapped row, which indexes saleList because the titles were built in the same
     * order.
     */
    override fun invoke(p1: DialogInterface, p2: Int) {
        OnePassAPI.setCallAPILazy("consume_sale","sale_no="+saleList.getJSONObject(p2).optInt("sale_no"))
        response.activity.goLevelTest()
    }
}
