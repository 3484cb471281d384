// Stand-in for the SDK's test-environment settings: the cloud-config URL, bundled resources and signing key of a test setup, read from system properties.
package com.heytap.env

import java.io.File
import java.io.InputStream

object TestEnv {
    const val URL = "testenv.cloudconfig.url"
    const val RESOURCES = "testenv.cloudconfig.resources"
    const val SIGN_KEY = "testenv.cloudconfig.signkey"

    /** Base URL of the test cloud-config server, "" when unset. */
    @JvmStatic
    fun cloudConfigUrl(): String = System.getProperty(URL, "")

    /** The bundled resource [name] from the resource directory setting, null when absent. */
    @JvmStatic
    fun cloudConfigResource(name: String): InputStream? =
        System.getProperty(RESOURCES)?.let { File(it, name) }?.takeIf { it.isFile }?.inputStream()

    /** Base64 X.509 EC public key that test packages are signed for, "" when unset. */
    @JvmStatic
    fun cloudConfigSignatureKey(): String = System.getProperty(SIGN_KEY, "")
}
