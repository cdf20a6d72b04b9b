// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter

object JupyterBundle {
  private val messages = mapOf(
    "task.init.pydevd.libs.progress.title" to "Initializing Python helpers",
    "task.theme.change.progress.title" to "Applying matplotlib style",
  )

  fun message(key: String) = messages.getValue(key)
}
