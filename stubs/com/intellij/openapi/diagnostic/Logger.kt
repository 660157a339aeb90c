// Stand-in for the host's logger: hands on to java.util.logging; not the real thing.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  fun isTraceEnabled() = log.isLoggable(Level.FINEST)

  fun trace(message: String) = log.finest(message)

  fun error(t: Throwable) = log.log(Level.SEVERE, t.message, t)

  companion object {
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
