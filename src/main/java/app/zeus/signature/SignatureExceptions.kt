package app.zeus.signature

/** The APK has no signature block of the scheme asked for (so the next scheme is tried). */
class SignatureNotFoundException(message: String) : Exception(message)

/** A plugin's signature could not be read or did not verify. */
class SignatureVerifyException(message: String, cause: Throwable? = null) : Exception(message, cause)
