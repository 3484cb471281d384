/*
 * Sorts files by last-modified time, descending, so the newest file comes first.
 */
package app.platform.log.upload

import java.io.File

/** Newest file first. */
class LogFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
