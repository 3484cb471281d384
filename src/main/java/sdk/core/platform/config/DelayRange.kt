/*
 * A pair of minimum and maximum delays, both Longs.
 */
package sdk.core.platform.config

class DelayRange(@JvmField val min: Long, @JvmField val max: Long)
