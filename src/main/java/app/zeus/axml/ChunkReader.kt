package app.zeus.axml

import java.io.DataInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the little-endian ints and chunks of a binary XML stream. */
class ChunkReader(stream: InputStream) {
    private val input = DataInputStream(stream)

    /**
     * DataInputStream reads big-endian, so reversing gives the little-endian value; it throws
     * EOFException at the end.
     */
    fun readInt(): Int = Integer.reverseBytes(input.readInt())

    fun readBytes(count: Int): ByteBuffer =
        ByteBuffer.wrap(ByteArray(count).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
}
