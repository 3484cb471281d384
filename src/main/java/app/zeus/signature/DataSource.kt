package app.zeus.signature

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest

/** A section of an APK whose bytes can be fed to digests. */
interface DataSource {
    fun size(): Long

    /** Feeds bytes [offset, offset + size) of this source into [digester]. */
    fun feedIntoDigester(digester: MultiDigester, offset: Long, size: Int)
}

class ByteBufferDataSource(buf: ByteBuffer) : DataSource {
    /**
     * slice() re-bases offsets at the current position, so size() is the number of bytes that
     * remained.
     */
    private val buf = buf.slice()

    override fun size(): Long = buf.capacity().toLong()

    override fun feedIntoDigester(digester: MultiDigester, offset: Long, size: Int) {
        // A duplicate keeps this source's position and limit unchanged between feeds.
        val slice = buf.duplicate()
        slice.position(offset.toInt()).limit(offset.toInt() + size)
        digester.consume(slice.slice())
    }
}

/** Reads [size] bytes from [offset] of the file by position; the file's own pointer and the fd stay untouched. */
class FileDescriptorDataSource(fd: FileDescriptor, private val offset: Long, private val size: Long) : DataSource {
    // Never closed: closing it would close the APK's descriptor.
    private val channel = FileInputStream(fd).channel

    override fun size(): Long = size

    override fun feedIntoDigester(digester: MultiDigester, offset: Long, size: Int) {
        val buf = ByteBuffer.allocate(size)
        // A read may return fewer bytes, so repeat until full, failing if the file ends early.
        while (buf.hasRemaining()) {
            if (channel.read(buf, this.offset + offset + buf.position()) < 0) throw IOException("Unexpected end of file")
        }
        buf.flip()
        digester.consume(buf)
    }
}

/** Updates every digest with the same bytes. */
class MultiDigester(private val digests: Array<MessageDigest?>) {
    fun consume(buf: ByteBuffer) {
        // Each digest gets its own duplicate, so each one sees all the bytes.
        for (digest in digests) digest?.update(buf.duplicate())
    }
}
