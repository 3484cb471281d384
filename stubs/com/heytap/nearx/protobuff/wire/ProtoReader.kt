// Stand-in for the network SDK's repackaged Wire runtime: its ProtoReader is Wire's.
package com.heytap.nearx.protobuff.wire

typealias ProtoReader = com.squareup.wire.ProtoReader
