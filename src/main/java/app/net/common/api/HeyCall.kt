package app.net.common.api

/** Handle of one call through HeyCenter, given to the event listeners. */
interface HeyCall
