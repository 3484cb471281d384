package app.zeus.signature

import java.nio.ByteBuffer

/** Where an APK's signature block and ZIP sections lie, with the block itself and the EoCD record. */
class SignatureInfo(
    val signatureBlock: ByteBuffer,
    val apkSigningBlockOffset: Long,
    val centralDirOffset: Long,
    val eocdOffset: Long,
    val eocd: ByteBuffer
)
