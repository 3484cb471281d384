package app.platform.log

/** Where the log files are and the name prefix of those to upload. */
class LogOptions(val logDir: String?, val nameFilter: String?)
