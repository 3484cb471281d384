package app.zeus.signature

import com.android.apksig.util.DataSources
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** APK-verity Merkle tree (4 KB blocks, SHA-256, 8-byte zero salt) over the APK without its signing block. */
object VerityTreeBuilder {
    class Result(val rootHash: ByteArray)

    fun build(apk: RandomAccessFile, info: SignatureInfo, factory: VerityBufferFactory): Result {
        // The EoCD is hashed as if its central directory offset pointed at the signing block.
        val eocd = factory.create(info.eocd.remaining()).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * The duplicate leaves info.eocd's position alone; flip makes the copy readable from 0.
         */
        eocd.put(info.eocd.duplicate()).flip()
        /**
         * The absolute put at 16 keeps position 0; an offset beyond Int range would be truncated.
         */
        eocd.putInt(16, info.apkSigningBlockOffset.toInt())
        com.android.apksig.internal.util.VerityTreeBuilder(ByteArray(8)).use {
            // Section order matters: contents, then central directory, then the patched EoCD.
            return Result(it.generateVerityTreeRootHash(
                DataSources.asDataSource(apk, 0, info.apkSigningBlockOffset),
                DataSources.asDataSource(apk, info.centralDirOffset, info.eocdOffset - info.centralDirOffset),
                DataSources.asDataSource(eocd)))
        }
    }
}

class VerityBufferFactory {
    fun create(capacity: Int): ByteBuffer = ByteBuffer.allocate(capacity)
}
