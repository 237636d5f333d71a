package com.britetia.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * How a study screen was reached. Only the ordinal travels in intent extras, so the order is
 * fixed.
 */
enum class CONTENTS_TYPE {
    STUDY_TYPE_FROM_CONTENTS,
    STUDY_TYPE_DONT_KNOW,
    STUDY_TYPE_BOOKMARK,
    STUDY_TYPE_SEARCH,
    STUDY_TYPE_TODAY_WRONG,
    STUDY_TYPE_TODAY_ALL
}

object DelegatesExt {
    /**
     * A property that must be set before it is read and never to null. It holds a single value:
     * a host that creates a new Application (a test run, say) replaces the old one.
     */
    fun <T> notNullSingleValue(): ReadWriteProperty<Any?, T> = NotNullSingleValueVar()

    private class NotNullSingleValueVar<T> : ReadWriteProperty<Any?, T> {
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                value ?: throw IllegalStateException("${property.name} not initialized")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value ?: throw IllegalStateException("${property.name} set to null")
        }
    }
}

/** Today as yyyyMMdd, the form study_word.studydate keeps. */
fun getTodayStringOnlyNumber(): String = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

/** Today as the screens show it. */
fun getTodayString(): String = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(Date())
