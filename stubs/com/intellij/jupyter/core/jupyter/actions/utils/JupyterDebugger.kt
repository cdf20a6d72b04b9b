// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JupyterDebugger {
  fun isUnderDebugger(project: Project, file: VirtualFile) = file in JupyterDebugSessionManager.getInstance(project).debuggedFiles
}
