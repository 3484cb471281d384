// Stand-in for the network SDK's union cache (com.heytap.common.HeyUnionCache): a memory cache by key with a
// synchronous loader for misses.
package com.heytap.common

import java.util.concurrent.ConcurrentHashMap

interface HeyUnionCache<T> {
    fun memCache(): MemCache<T>

    fun withLoader(loader: () -> List<T>): CacheRequest<T> = CacheRequest(memCache(), loader)
}

class MemCache<T> {
    private val map = ConcurrentHashMap<String, List<T>>()

    fun get(key: String): List<T> = map[key] ?: emptyList()

    fun put(key: String, value: List<T>) {
        map[key] = value
    }

    fun remove(key: String) {
        map.remove(key)
    }
}

/** Answers from memory, or runs the loader and keeps a non-empty result. */
class CacheRequest<T>(private val cache: MemCache<T>, private val loader: () -> List<T>) {
    private var key = ""

    fun withKey(key: String): CacheRequest<T> = apply { this.key = key }

    fun fetch(): List<T> = cache.get(key).ifEmpty { loader().also { if (it.isNotEmpty()) cache.put(key, it) } }
}
