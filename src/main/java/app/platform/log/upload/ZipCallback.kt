/*
 * Reports a result code with either a file or an error message.
 */
package app.platform.log.upload

import java.io.File

interface ZipCallback {
    fun onSuccess(code: Int, file: File)
    fun onError(code: Int, msg: String)
}
