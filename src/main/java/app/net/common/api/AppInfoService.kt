package app.net.common.api

interface AppInfoService {
    fun getPackageName(): String
}
