package com.obvavo.ads.manager

import app.game.store.MapWrapper
import org.json.JSONArray
import org.json.JSONObject
import sdk.core.ads.AdType
import sdk.core.ads.DatabaseHelper
import sdk.core.ads.conf.dto.AdChannelGameDTO
import sdk.core.common.util.LocalStore
import sdk.core.platform.config.DelayRange

/**
 * The ad configuration, read once from the bundled asset obvavo_ad_conf.json: intervals, ad placements
 * by game placement, per-platform init parameters. A string synced into the "obvavoConf" store under the
 * same key wins over the bundled one.
 */
class ObvavoAdConfSyncManager private constructor(private val conf: JSONObject?) {
    /**
     * Entries whose adType names no AdType are dropped. Several entries of one type keep their
     * file order.
     */
    private val adConfs = objects(conf?.optJSONArray("adConfs")).mapNotNull { o ->
        AdType.values().firstOrNull { it.name == o.optString("adType") }?.let {
            AdChannelGameDTO(it, o.optString("platformAdType"), o.optString("adStyle"), o.optString("adPlacementId"))
        }
    }.groupBy { it.adType }

    fun isConfEmpty() = conf == null

    fun getLong(key: String, defValue: Long) = conf?.optLong(key, defValue) ?: defValue

    /**
     * Only string values consult the synced store; getLong always reads the bundled file.
     */
    fun getString(key: String, defValue: String): String =
        LocalStore.open("obvavoConf").getString(key) ?: conf?.optString(key, defValue) ?: defValue

    fun getAdConfs(type: AdType): List<AdChannelGameDTO> = adConfs[type].orEmpty()

    /**
     * Null when the file failed to load or has no platformConfs. An empty array gives an empty
     * list.
     */
    fun getPlatformConfs(): List<MapWrapper>? = conf?.optJSONArray("platformConfs")?.let { array ->
        objects(array).map { o -> MapWrapper().apply { o.keys().forEach { params[it] = o.get(it) } } }
    }

    companion object {
        /** Written when an interstitial shows; read by the game's interval gate. */
        @JvmField
        @Volatile
        var lastInterstitialShowTime = 0L

        /** Written when a splash shows; read by the game's interval gate. */
        @JvmField
        @Volatile
        var lastSplashShowTime = 0L

        @Volatile
        private var instance: ObvavoAdConfSyncManager? = null

        @JvmStatic
        fun getInstance(): ObvavoAdConfSyncManager = instance ?: synchronized(this) {
            instance ?: load().also { instance = it }
        }

        private fun load(): ObvavoAdConfSyncManager {
            // A missing or malformed asset yields a null conf instead of an exception, and
            // isConfEmpty then reports true.
            val conf = runCatching {
                JSONObject(LocalStore.context().assets.open("obvavo_ad_conf.json").bufferedReader().use { it.readText() })
            }.getOrNull()
            // The init delay changes only when the file loads. Either missing bound defaults to
            // 4000.
            conf?.let { DatabaseHelper.initDelay = DelayRange(it.optLong("initDelayMin", 4000), it.optLong("initDelayMax", 4000)) }
            return ObvavoAdConfSyncManager(conf)
        }

        /**
         * A null array gives length 0, so array!! never runs on null.
         */
        private fun objects(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getJSONObject(it) }
    }
}
