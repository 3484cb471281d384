package sdk.lib.ads.error

class AdError(@JvmField val code: Int, @JvmField val message: String) {

    /** The platform's own code and text, when the error came from it. */
    @JvmField
    var detailMessage: String? = null

    companion object {
        @JvmField
        val UNKNOWN_ERROR = AdError(-1, "unknown error")

        @JvmField
        val AD_LOAD_FAILED = AdError(1, "ad load failed")
    }
}
