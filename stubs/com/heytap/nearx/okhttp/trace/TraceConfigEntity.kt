// Stand-in for the network SDK's app-trace config entity (a config type the cloud client fetches).
package com.heytap.nearx.okhttp.trace

class TraceConfigEntity
