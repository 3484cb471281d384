package sdk.core.cloud.config.download.task

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import config.download.DirConfig
import org.json.JSONArray
import org.json.JSONObject
import sdk.common.ext.io.file.configFilePath
import sdk.core.cloud.config.stat.TaskStat
import java.io.File

interface DatabaseUnpackProcessor {
    fun process(): Pair<Boolean, String>
}

/** Stores the rows of a downloaded database package ({"rows": [...]}) as its config's table. */
class DatabaseUnpackTask(private val dirConfig: DirConfig, private val result: DownloadResult, private val stat: TaskStat) :
    DatabaseUnpackProcessor {
    /**
     * Hands out this same task; lazyOf wraps an existing value, so nothing is deferred.
     */
    @JvmField
    val processor: Lazy<DatabaseUnpackProcessor> = lazyOf(this)

    override fun process(): Pair<Boolean, String> {
        // A failed DownloadResult can carry a null configFile, and this throws on it.
        val config = result.configFile!!
        val pkg = File(result.dirPath)
        // The package is deleted whether or not the save succeeds. A parse or SQLite error still
        // reaches the caller instead of a false result.
        val path = try {
            ConfigDatabase.save(dirConfig, config.code, config.version, JSONObject(pkg.readText()).getJSONArray("rows"))
        } finally {
            pkg.delete()
        }
        // This is reached only after a completed save, so onUpdated always gets a written
        // database.
        stat.onUnpacked(path)
        return true to path
    }
}

/** Config rows: one SQLite file per config version, its rows in table "entity" with a text column per field. */
object ConfigDatabase {
    private const val TABLE = "entity"

    /** Writes [rows] as version [version] of [code], stores the version and gives the file's path. */
    fun save(dirConfig: DirConfig, code: String, version: Int, rows: JSONArray): String {
        // Deleting any earlier file first makes CREATE TABLE start fresh rather than fail on an
        // existing table.
        val file = File(dirConfig.configFilePath(code, version, 1))
        file.delete()
        val list = (0 until rows.length()).map { rows.getJSONObject(it) }
        // Columns are the union of all rows' keys in first-seen order; rows {a} and {b, a} give
        // columns a, b. A row that lacks a column stores NULL there, and read turns that into "".
        val columns = list.flatMap { it.keys().asSequence().toList() }.distinct()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY${columns.joinToString("") { ", \"$it\" TEXT" }})")
            list.forEach { row ->
                db.insert(TABLE, null, ContentValues().apply { row.keys().forEach { put("\"$it\"", row.getString(it)) } })
            }
        }
        // The version is recorded only after the database is written and closed.
        dirConfig.setConfigVersion(code, version)
        return file.path
    }

    /** The rows stored in [file], none when it is absent. */
    fun read(file: File): List<Map<String, String>> {
        if (!file.exists()) return emptyList()
        // Ordering by _id returns the rows in the order they were inserted.
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.query(TABLE, null, null, null, null, null, "_id").use { c ->
                generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it).orEmpty() } else null }.toList()
            }
        }
    }
}
