/*
 * Exposes the map's same-named keys as String properties; reading an absent key throws.
 */
package com.britetia.data.db

class IPA(map: MutableMap<String, Any?>) {

    var map: MutableMap<String, Any?> = map
    var no: String by map
    var ipa_symbol: String by map
    var alc_unicode: String by map

}
