package sdk.core.ads.loader

import sdk.core.common.collection.ContentStateController

/** Keeps what is not in the excluded list. */
class ExclusionFilter(private val excluded: List<Any>) : ContentStateController.Predicate<Any> {
    /**
     * Membership uses equals. With an empty list, everything passes.
     */
    override fun test(t: Any) = t !in excluded
}
