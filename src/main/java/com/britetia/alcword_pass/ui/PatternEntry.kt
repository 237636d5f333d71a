/*
 * A serializable entry for one pattern within a unit, with a mutable checked flag.
 */
package com.britetia.alcword_pass.ui

import java.io.Serializable

class PatternEntry(val unitNo: Int, val patternNo:Int, val patternName: String, var isCheck: Boolean) :
        Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
