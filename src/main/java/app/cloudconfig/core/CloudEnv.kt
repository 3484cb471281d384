package app.cloudconfig.core

import com.heytap.env.TestEnv

enum class CloudEnv {
    RELEASE, TEST;

    /** The test environment needs the test server's URL setting. */
    fun checkEnv() {
        // RELEASE never throws; TEST only needs the URL setting to be non-empty.
        if (this == TEST && TestEnv.cloudConfigUrl().isEmpty()) throw IllegalStateException("TEST needs the test cloud-config URL setting")
    }
}
