// Stand-in for Anko's SQLite query helpers (Anko is not served): select with where, group, order
// and limit, run as one rawQuery, and rows parsed as column-name maps.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

enum class SqlOrderDirection { ASC, DESC }

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var selectionArgs: Array<out String> = emptyArray()
    private val groupBy = ArrayList<String>()
    private val orderBy = ArrayList<String>()
    private var limit: String? = null

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    fun groupBy(value: String): SelectQueryBuilder {
        groupBy.add(value)
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add(if (direction == SqlOrderDirection.DESC) "$value DESC" else value)
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    fun doExec(): Cursor = db.query(tableName, null, selection, selectionArgs,
            groupBy.joinToString(", ").ifEmpty { null }, null, orderBy.joinToString(", ").ifEmpty { null }, limit)
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

/**
 * Leaves the cursor open after the last row, while Anko's parseList closes it, so callers must
 * close it themselves.
 */
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    while (moveToNext()) {
        val row = HashMap<String, Any?>()
        for (i in 0 until columnCount) {
            row[getColumnName(i)] = when (getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                Cursor.FIELD_TYPE_BLOB -> getBlob(i)
                else -> getString(i)
            }
        }
        list.add(parser.parseRow(row))
    }
    return list
}
