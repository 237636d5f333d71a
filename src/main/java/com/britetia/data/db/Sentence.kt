/*
 * eng_sen, jap_sen and sno delegate to map keys, so map edits show through.
 */
package com.britetia.data.db

class Sentence(map: MutableMap<String, Any?>) {

    var map: MutableMap<String, Any?> = map
    var eng_sen: String by map
    var jap_sen: String by map
    var sno: String by map

}
