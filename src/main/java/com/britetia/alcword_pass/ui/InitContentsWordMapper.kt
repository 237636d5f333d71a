/*
 * Turns one raw key-value row into a Word, copying the map into a new HashMap first.
 */
package com.britetia.alcword_pass.ui

import com.britetia.data.db.Word

internal object InitContentsWordMapper : ((Map<String, Any>) -> Word) {
    override fun invoke(it: Map<String, Any>): Word {
        return Word(HashMap(it))
    }
}
