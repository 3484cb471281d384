/*
 * A shared slot for the current SdkInitializer, null until something sets it.
 */
package sdk.core.common.init

object SdkInitHolder {
    @JvmField
    @Volatile
    var initializer: SdkInitializer? = null
}
