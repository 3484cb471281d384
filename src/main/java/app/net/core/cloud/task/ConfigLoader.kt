package app.net.core.cloud.task

import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.Executor

object ConfigLoader {
    /** Config database reads run on the HeyCenter's IO pool. */
    val ioThread: Executor get() = HeyCenter.getIOExcPool()
}
