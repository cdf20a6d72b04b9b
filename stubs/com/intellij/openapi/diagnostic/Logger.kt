// Stands in for the host's API.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CancellationException
import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
  fun debug(message: String) = logger.fine(message)
  fun info(message: String) = logger.info(message)
  fun warn(message: String) = logger.warning(message)
  fun error(message: String, t: Throwable?) = logger.log(Level.SEVERE, message, t)

  companion object {
    fun getInstance(c: Class<*>) = Logger(java.util.logging.Logger.getLogger(c.name))
    // Only CancellationException is rethrown here; the platform's version also rethrows
    // ControlFlowException.
    fun shouldRethrow(t: Throwable) = t is CancellationException
  }
}

inline fun <reified T : Any> T.thisLogger() = Logger.getInstance(T::class.java)
