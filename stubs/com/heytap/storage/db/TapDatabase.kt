// Stand-in for the storage SDK's database (com.heytap.storage.db): runs a QueryParams query on the SQLite table of an entity class.
package com.heytap.storage.db

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

class TapDatabase(private val helper: SQLiteOpenHelper, private val tables: Map<Class<*>, Pair<String, (Cursor) -> Any>>) {
    fun <T> query(params: QueryParams, clazz: Class<T>): List<T>? {
        val (table, rowMapper) = tables[clazz] ?: return null
        return helper.readableDatabase.query(params.distinct, table, params.columns, params.selection, params.selectionArgs,
            params.groupBy, params.having, params.orderBy, params.limit).use { c ->
            generateSequence { if (c.moveToNext()) clazz.cast(rowMapper(c)) else null }.toList()
        }
    }
}
