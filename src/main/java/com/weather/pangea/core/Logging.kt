package com.weather.pangea.core

/** Log levels, lowest first. */
enum class Severity { Verbose, Debug, Info, Warn, Error }

interface LogWriter {
    fun log(severity: Severity, message: String, tag: String, e: Throwable?)
}

/** Where and from which [Severity] on the library logs; each tag is prefixed with [tag]. */
object PangeaLogConfig {
    /**
     * With Info as the default minimum, Verbose and Debug messages are skipped.
     */
    var minSeverity: Severity = Severity.Info
    var tag: String = "Pangea"
    var logWriterList: List<LogWriter> = listOf(PlatformLogWriter)
}
