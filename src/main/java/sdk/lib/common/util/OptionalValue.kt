package sdk.lib.common.util

/** A value that may be missing; a mapping that yields null leaves it missing. */
class OptionalValue<T> private constructor(private val value: T?) {

    fun interface Fn<T, R> {
        fun apply(t: T): R?
    }

    /**
     * fn is never called on a missing value; e.g. of(null).map(f).orElse(0) gives 0.
     */
    fun <R> map(fn: Fn<in T, out R>): OptionalValue<R> = OptionalValue(value?.let { fn.apply(it) })

    fun orElse(other: T): T = value ?: other

    companion object {
        @JvmStatic
        fun <T> of(value: T?) = OptionalValue(value)
    }
}
