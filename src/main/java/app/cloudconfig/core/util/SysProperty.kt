package app.cloudconfig.core.util

import area.host.log.LogUtils
import common.log.Logger

object SysProperty {
    /** The logger of the static helpers; shared with [LogUtils]. */
    var logger: Logger?
        get() = LogUtils.logger
        set(value) {
            // No field of its own: reads and writes go through LogUtils.logger, so setting either
            // changes both.
            LogUtils.logger = value
        }
}
