package app.httpdns.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.common.Logger
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.storage.db.TapDatabase
import okhttp3.httpdns.IpInfo

/** SQLite store of the HTTP DNS stack: server hosts, IP lists by host and carrier, and unit sets. */
class HttpDnsDao(context: Context, @JvmField val logger: Logger?) {
    private val helper = object : SQLiteOpenHelper(context, "httpdns.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE server_host(_id INTEGER PRIMARY KEY AUTOINCREMENT, presetHost TEXT, carrier TEXT, scheme TEXT, host TEXT, port INTEGER, expiredAt INTEGER, weight INTEGER)")
            db.execSQL("CREATE TABLE ip_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, carrier TEXT, dnsType INTEGER, ip TEXT, port INTEGER, ttl INTEGER, weight INTEGER, dnUnitSet TEXT, failCount INTEGER, failTime INTEGER, failMsg TEXT, expire INTEGER)")
            db.execSQL("CREATE TABLE dn_unit_set(_id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, aug TEXT, adg TEXT, dnUnitSet TEXT, expiredAt INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    private val database = TapDatabase(helper, mapOf(ServerHostInfo::class.java to ("server_host" to ::serverHost)))

    fun getDatabase(): TapDatabase = database

    fun updateServerHostList(presetHost: String, list: List<ServerHostInfo>, carrier: String?) = write { db ->
        db.delete("server_host", "presetHost = ? AND carrier = ?", arrayOf(presetHost, carrier.orEmpty()))
        list.forEach {
            db.insert("server_host", null, ContentValues().apply {
                put("presetHost", it.presetHost)
                put("carrier", it.carrier)
                put("scheme", it.scheme)
                put("host", it.host)
                put("port", it.port)
                put("expiredAt", it.expiredAt)
                put("weight", it.weight)
            })
        }
    }

    fun queryServerHostList(): List<ServerHostInfo>? = read("server_host", null, null, ::serverHost)

    fun saveAddressInfo(info: AddressInfo) = write { db ->
        db.delete("ip_info", "host = ? AND carrier = ?", arrayOf(info.host, info.carrier))
        info.ipList.forEach {
            db.insert("ip_info", null, ContentValues().apply {
                put("host", it.host)
                put("carrier", it.carrier)
                put("dnsType", it.dnsType)
                put("ip", it.ip)
                put("port", it.port)
                put("ttl", it.ttl)
                put("weight", it.weight)
                put("dnUnitSet", it.dnUnitSet)
                put("failCount", it.failCount)
                put("failTime", it.failTime)
                put("failMsg", it.failMsg)
                put("expire", it.expire)
            })
        }
    }

    fun queryAddressInfo(host: String, carrier: String): AddressInfo? =
        read("ip_info", "host = ? AND carrier = ?", arrayOf(host, carrier)) { c ->
            IpInfo(c.str("host"), c.int("dnsType"), c.long("ttl"), c.str("carrier"), c.str("ip"), c.int("port"), c.int("weight"),
                c.getString(c.getColumnIndexOrThrow("dnUnitSet")), c.int("failCount"), c.long("failTime"),
                c.getString(c.getColumnIndexOrThrow("failMsg")), c.long("expire"))
        }?.takeIf { it.isNotEmpty() }?.let { AddressInfo(host, 1, carrier).apply { ipList.addAll(it) } }

    /** Writes the failure record of each IP. */
    fun writeIpLists(list: List<IpInfo>) = write { db ->
        list.forEach {
            db.update("ip_info", ContentValues().apply {
                put("failCount", it.failCount)
                put("failTime", it.failTime)
                put("failMsg", it.failMsg)
            }, "host = ? AND carrier = ? AND ip = ? AND port = ?", arrayOf(it.host, it.carrier, it.ip, it.port.toString()))
        }
    }

    fun getDnUnitSet(host: String, aug: String): List<DomainUnitEntity> =
        read("dn_unit_set", "host = ? AND aug = ?", arrayOf(host, aug)) { c ->
            DomainUnitEntity(c.str("dnUnitSet"), c.long("expiredAt"), c.str("host"), c.str("aug"), c.str("adg"), c.long("_id"))
        }.orEmpty()

    fun saveDnUnitSet(entity: DomainUnitEntity) = write { db ->
        db.delete("dn_unit_set", "host = ? AND aug = ?", arrayOf(entity.host, entity.aug.orEmpty()))
        db.insert("dn_unit_set", null, ContentValues().apply {
            put("host", entity.host)
            put("aug", entity.aug.orEmpty())
            put("adg", entity.adg.orEmpty())
            put("dnUnitSet", entity.dnUnitSet)
            put("expiredAt", entity.expiredAt)
        })
    }

    fun clearDnUnitSet(host: String, aug: String) = write { db -> db.delete("dn_unit_set", "host = ? AND aug = ?", arrayOf(host, aug)) }

    private fun serverHost(c: Cursor) = ServerHostInfo(c.str("presetHost"), c.str("carrier"), c.str("scheme"), c.str("host"),
        c.int("port"), c.long("expiredAt"), c.int("weight"))

    private fun <T> read(table: String, selection: String?, args: Array<String>?, row: (Cursor) -> T): List<T>? = try {
        helper.readableDatabase.query(table, null, selection, args, null, null, "_id").use { c ->
            generateSequence { if (c.moveToNext()) row(c) else null }.toList()
        }
    } catch (e: Exception) {
        logger?.e("HttpDnsDao", "query $table failed", e)
        null
    }

    private fun write(block: (SQLiteDatabase) -> Unit) {
        try {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                block(db)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "sqlite write failed", e)
        }
    }

    private fun Cursor.str(name: String): String = getString(getColumnIndexOrThrow(name)) ?: ""
    private fun Cursor.int(name: String): Int = getInt(getColumnIndexOrThrow(name))
    private fun Cursor.long(name: String): Long = getLong(getColumnIndexOrThrow(name))
}
