package app.zeus.axml

import app.util.common.NetUtils
import java.nio.ByteBuffer

/**
 * Reads a binary XML document up to its first start tag and holds that element's attributes:
 * five ints each (namespace, name, raw string index, value type, value data).
 */
class AxmlParser(reader: ChunkReader) {
    var attributes = IntArray(0)
        private set
    private var strings = emptyArray<String>()

    init {
        NetUtils.checkChunkType(reader, 0x00080003)
        reader.readInt() // document size
        var type: Int
        var body: ByteBuffer
        do {
            type = reader.readInt()
            // The chunk size counts the 8 header bytes just read, so a 36-byte chunk leaves a
            // 28-byte body.
            body = reader.readBytes(reader.readInt() - 8)
            if (type == 0x001C0001) strings = readStrings(body)
        } while (type != 0x00100102)
        // The attribute start counts from body offset 8, so a value of 20 puts the attributes at
        // 28.
        val start = 8 + (body.getShort(16).toInt() and 0xffff)
        attributes = IntArray(5 * (body.getShort(20).toInt() and 0xffff)) { body.getInt(start + 4 * it) }
        // The fourth int of each attribute keeps only its top byte, the value type.
        for (i in 3 until attributes.size step 5) attributes[i] = attributes[i] ushr 24
    }

    fun getAttributeOffset(index: Int): Int {
        if (index < 0 || index >= attributes.size / 5) throw IndexOutOfBoundsException("Invalid attribute index ($index).")
        return index * 5
    }

    fun getAttributeValue(index: Int): String = strings[attributes[getAttributeOffset(index) + 2]]

    // String pool: counts, flags and the strings' start, then one offset per string; UTF-8 or UTF-16.
    private fun readStrings(body: ByteBuffer): Array<String> {
        val utf8 = body.getInt(8) and 0x100 != 0
        val base = body.getInt(12) - 8
        return Array(body.getInt(0)) {
            var pos = base + body.getInt(20 + 4 * it)
            if (utf8) {
                // Skips a first length field of one or two bytes; the byte length follows.
                pos += if (body.get(pos).toInt() and 0x80 != 0) 2 else 1
                var len = body.get(pos++).toInt() and 0xff
                // Two-byte form: 0x81 0x05 gives length 0x105, which is 261 bytes.
                if (len and 0x80 != 0) len = (len and 0x7f shl 8) or (body.get(pos++).toInt() and 0xff)
                String(body.array(), body.arrayOffset() + pos, len, Charsets.UTF_8)
            } else {
                var len = body.getShort(pos).toInt() and 0xffff
                pos += 2
                if (len and 0x8000 != 0) len = (len and 0x7fff shl 16) or (body.getShort(pos).toInt() and 0xffff).also { pos += 2 }
                String(body.array(), body.arrayOffset() + pos, len * 2, Charsets.UTF_16LE)
            }
        }
    }
}
