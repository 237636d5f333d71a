/*
 * Holds one word record as a string-keyed map: each String property reads and writes the map entry
 * named after it, while count is kept apart in its own field.
 */
package com.britetia.data.db

import java.io.Serializable

/**
 * A delegated property whose key is missing from map throws NoSuchElementException when read, and
 * a value that is not a String fails the cast, so callers must fill every key they read.
 */
class Word(var map: MutableMap<String, Any>) : Serializable {
    // level, usage and derivation start empty, as a card reads them in every volume
    constructor() : this(hashMapOf<String, Any>("level" to "", "usage" to "", "derivation" to ""))

    var week: String by map
    var day: String by map
    var level: String by map
    var title: String by map
    var subtitle: String by map
    var category: String by map
    var theme: String by map
    var no: String by map
    var eng_word: String by map
    var pro_unicode_word: String by map
    var warn: String by map
    var part: String by map
    var jap_word: String by map
    var chant_timestamp: String by map
    var jap_word_main: String by map
    var usage: String by map
    var homophony: String by map
    var diaphone: String by map
    var examtype: String by map
    var toeic_ex: String by map
    var toeic_ex_jap: String by map
    var jap_word_sub: String by map
    var grammar: String by map
    var grammar_ex: String by map
    var sno: String by map
    var eng_sen: String by map
    var jap_sen: String by map
    var eng_phrase1: String by map
    var jap_phrase1: String by map
    var eng_phrase2: String by map
    var jap_phrase2: String by map
    var derivation: String by map
    var plural: String by map
    var phrases: String by map
    var stage: String by map
    /**
     * count is not stored in map, so copying or passing around map drops it; it starts at 0.
     */
    var count: Int = 0
}
