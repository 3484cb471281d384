package app.zeus.zip

/** Size and offset of a ZIP file's central directory. */
class CentralDirectory {
    /**
     * Both are mutable and stay 0 until a reader fills them in.
     */
    var size = 0L
    var offset = 0L
}
