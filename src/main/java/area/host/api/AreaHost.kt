package area.host.api

import area.host.CloudConfig

/** Gives a cloud-config instance the base URL of its config server. */
interface AreaHost {
    /**
     * The base URL has no trailing slash, because request paths such as /checkUpdate are appended
     * to it directly.
     */
    fun resolveHost(): String

    fun initialize(config: CloudConfig)
}
