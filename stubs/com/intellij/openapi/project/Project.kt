// Stands in for the host's API.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

class Project {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * Any class with a single constructor becomes a service here on first request, unlike the
   * platform, which serves only registered classes.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    serviceClass.constructors.single().run { if (parameterCount == 1) newInstance(this@Project) else newInstance() }
  })
}
