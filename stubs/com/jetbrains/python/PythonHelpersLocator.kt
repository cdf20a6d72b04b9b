// Stands in for the host's API.
package com.jetbrains.python

import java.nio.file.Path

/**
 * Returns a fixed stubs/helpers folder under the working directory, where the real locator finds
 * the helpers shipped with the Python plugin.
 */
object PythonHelpersLocator {
  fun getHelpersRoot(): Path = Path.of("stubs", "helpers").toAbsolutePath()
}
