package sdk.core.common.collection

/** Small collection helpers. */
object ContentStateController {

    fun interface Predicate<T> {
        fun test(t: T): Boolean
    }

    fun interface Consumer<T> {
        fun accept(t: T)
    }

    /**
     * Null for a null or an empty list.
     */
    @JvmStatic
    fun <T> first(list: List<T>?): T? = list?.firstOrNull()

    /** Removes, in place, the elements that fail the predicate. */
    @JvmStatic
    fun <T> filter(collection: MutableCollection<T>, predicate: Predicate<in T>) {
        collection.retainAll { predicate.test(it) }
    }

    @JvmStatic
    fun <T> forEach(list: List<T>, consumer: Consumer<in T>) = list.forEach { consumer.accept(it) }
}
