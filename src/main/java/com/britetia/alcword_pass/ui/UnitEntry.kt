/*
 * A serializable unit holding its number, name, and changeable check and expand flags.
 */
package com.britetia.alcword_pass.ui

import java.io.Serializable

class UnitEntry(val unitNo: Int, val unitName: String, var isCheck : Boolean, var isExpand:Boolean ) : Serializable{
    companion object {
        private const val serialVersionUID = 2L
    }

}
