/*
 * An immutable wrapper around a value that may be null.
 */
package sdk.core.common.util

class ValueHolder<T> private constructor(@JvmField val value: T?) {
    companion object {
        @JvmStatic
        fun <T> ofNullable(value: T?) = ValueHolder(value)
    }
}
