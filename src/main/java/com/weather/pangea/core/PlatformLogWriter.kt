/*
 * Forwards log calls to Android's Log, picking the Log method that matches each severity and
 * passing the tag, message and throwable through.
 */
package com.weather.pangea.core

import android.util.Log

internal object PlatformLogWriter : com.weather.pangea.core.LogWriter {
  override fun log(severity: Severity, message: String, tag: String, e: Throwable?) {
    when (severity) {
      Severity.Verbose -> Log.v(tag, message, e)
      Severity.Debug -> Log.d(tag, message, e)
      Severity.Info -> Log.i(tag, message, e)
      Severity.Warn -> Log.w(tag, message, e)
      Severity.Error -> Log.e(tag, message, e)
    }
  }
}
