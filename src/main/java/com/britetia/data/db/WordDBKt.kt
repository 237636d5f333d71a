@file:JvmName("WordDBKt")

package com.britetia.data.db

import android.os.Build
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SelectQueryBuilder
import org.jetbrains.anko.db.parseList

/**
 * Each row is handed to the caller's parser as a column-name map; no rows gives an empty list.
 */
fun <T : Any> SelectQueryBuilder.parseList(parser: (Map<String, Any?>) -> T): List<T> {
    val rowParser = object : MapRowParser<T> {
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    }
    val cursor = doExec()
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        cursor.use { cursor.parseList(rowParser) }
    } else {
        // Before Jelly Bean the cursor is closed by hand, and any error from close is dropped so
        // it never replaces the parse result.
        try {
            cursor.parseList(rowParser)
        } finally {
            try {
                cursor.close()
            } catch (e: Exception) {
            }
        }
    }
}
