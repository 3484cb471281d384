package sdk.core.common.util

import kotlin.random.Random

object TimingUtil {

    /** A random delay in [min, max]; min when the range is empty. */
    @JvmStatic
    fun resolveDelay(min: Long, max: Long) = if (max <= min) min else min + Random.nextLong(max - min + 1)
}
