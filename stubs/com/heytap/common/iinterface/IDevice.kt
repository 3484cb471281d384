// Stand-in for the network SDK's device-info interface (com.heytap.common.iinterface.IDevice).
package com.heytap.common.iinterface

interface IDevice {
    fun deviceId(): String
    fun romVersion(): String
    fun packageName(): String
    /** The current mobile carrier, "" when there is none. */
    fun carrier(): String
    fun adg(): String
    fun getRegion(): String
}
