package app.httpdns.core

/** The server environment a client talks to (also the network SDK's apiEnv). */
enum class DnsEnvType {
    RELEASE, TEST, DEV
}
