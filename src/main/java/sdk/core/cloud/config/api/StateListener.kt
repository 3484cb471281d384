/*
 * Declares the calls a listener gets when a config's download starts, when it fails, and when
 * deletion starts.
 */
package sdk.core.cloud.config.api

/** Events of the config downloader. */
interface StateListener {
    fun onDownloadStart(type: Int, configCode: String, version: Int)

    fun onConfigError(type: Int, configCode: String, status: Int, throwable: Throwable)

    fun onDeleteStart(type: Int, configCode: String, version: Int, path: String)
}
