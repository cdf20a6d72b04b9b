// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class JupyterDebugSessionManager {
  val debuggedFiles: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()

  fun debugInSessionStarted(file: VirtualFile) = debuggedFiles.add(file)

  companion object {
    fun getInstance(project: Project): JupyterDebugSessionManager = project.service()
  }
}
