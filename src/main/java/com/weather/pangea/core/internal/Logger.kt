package com.weather.pangea.core.internal

import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity

/**
 * Writes to every writer of [PangeaLogConfig] when the severity reaches its minimum; the message
 * is built only then.
 */
internal object Logger {
    fun verbose(tag: String? = null, message: () -> String) = log(Severity.Verbose, tag, null, message)
    fun v(tag: String, message: () -> String) = log(Severity.Verbose, tag, null, message)
    fun debug(tag: String? = null, message: () -> String) = log(Severity.Debug, tag, null, message)
    fun warn(tag: String, message: () -> String) = log(Severity.Warn, tag, null, message)
    fun w(tag: String, throwable: Throwable? = null, message: () -> String) = log(Severity.Warn, tag, throwable, message)
    fun error(tag: String, message: String, throwable: Throwable?) = log(Severity.Error, tag, throwable) { message }

    private fun log(severity: Severity, tag: String?, throwable: Throwable?, message: () -> String) {
        val config = PangeaLogConfig
        // Severity compares in declaration order, Verbose lowest, so only levels at or above
        // minSeverity pass.
        if (config.minSeverity > severity) return
        // The message is built only after the check, so a skipped message does no string work.
        val text = message()
        // A null tag logs under the config tag alone; tag Cache gives "Pangea: Cache".
        val fullTag = if (tag == null) config.tag else "${config.tag}: $tag"
        config.logWriterList.forEach { it.log(severity, text, fullTag, throwable) }
    }
}
