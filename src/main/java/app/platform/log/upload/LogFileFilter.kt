package app.platform.log.upload

import java.io.File
import java.io.FilenameFilter

/** Log files: any non-empty name, starting with [nameFilter] when one is given. */
class LogFileFilter(private val nameFilter: String?) : FilenameFilter {
    /**
     * A null or empty filter admits every file with a non-empty name.
     */
    override fun accept(dir: File, name: String): Boolean =
        name.isNotEmpty() && (nameFilter.isNullOrEmpty() || name.startsWith(nameFilter))
}
