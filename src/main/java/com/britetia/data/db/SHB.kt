/*
 * symbol and unicode read and write the wrapped map's same-named keys.
 */
package com.britetia.data.db

class SHB(map: MutableMap<String, Any?>) {

    var map: MutableMap<String, Any?> = map
    var symbol: String by map
    var unicode: String by map

}
