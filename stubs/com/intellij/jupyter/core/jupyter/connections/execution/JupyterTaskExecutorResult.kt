// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter.connections.execution

sealed class JupyterTaskExecutorResult {
  data object Aborted : JupyterTaskExecutorResult()
  data object FinishedSuccessfully : JupyterTaskExecutorResult()
  data class Failed(val reason: String) : JupyterTaskExecutorResult()
}

enum class JupyterTaskPriority { HIGH }
