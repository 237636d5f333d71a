/*
 * Wraps a list of PatternEntry objects in one Serializable object so the list can be passed as a
 * whole.
 */
package com.britetia.alcword_pass.ui

import java.io.Serializable
import java.util.ArrayList

class PatternEntryListWrapper(val patternList: ArrayList<PatternEntry>):Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
