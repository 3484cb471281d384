// Stand-ins for the network SDK's net detector: the manager keeps what it was built for, the listener is the app's.
package com.heytap.nearx.http.detector

import android.content.Context
import area.host.CloudConfig

class NetworkDetectorManager(val context: Context, val productId: String, val cloudConfig: CloudConfig)

interface DetectListener
