/*
 * Network kinds: none, Wi-Fi, plain mobile and 3G or 4G mobile.
 */
package app.crash.monitor.network

enum class NetworkType { NONE, MOBILE, WIFI, MOBILE_3G, MOBILE_4G }
