package app.game.store

import sdk.lib.common.util.InitHost

/** Holds work handed to execute while the logo page is up; runWaiting runs it once the logo has gone. */
class WaitRunHost : InitHost() {

    /**
     * Call once the logo has gone; the work held until then runs.
     */
    fun runWaiting() = markInitialized()
}
