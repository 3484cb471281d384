// Stand-in for the network SDK's ThreadDispatcher (com.heytap.common): a HeyUnionCache bound to an executor.
package com.heytap.common

import java.util.concurrent.ExecutorService

class ThreadDispatcher<T>(val executor: ExecutorService, memCache: MemCache<T>?) : HeyUnionCache<T> {
    private val cache = memCache ?: MemCache()

    override fun memCache(): MemCache<T> = cache
}
