package app.httpdns.core

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.iinterface.IDevice
import java.util.concurrent.ExecutorService

/** What the parts of the HTTP DNS stack share: context, logger, prefs, device info and executor. */
class DnsContext(
    @JvmField val context: Context,
    @JvmField val logger: Logger,
    @JvmField val prefs: SharedPreferences,
    @JvmField val deviceInfo: IDevice,
    @JvmField val executor: ExecutorService
) {
    fun execute(block: () -> Unit) {
        executor.execute(block)
    }
}
