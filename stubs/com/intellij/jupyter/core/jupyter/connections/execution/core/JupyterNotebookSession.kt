// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class JupyterNotebookSession(val project: Project, val virtualFile: BackedNotebookVirtualFile) {
  val childrenDisposable = object : Disposable { override fun dispose() {} }
  @Volatile private var killed = false

  fun checkIsKilled() = killed

  fun kill() {
    killed = true
    Disposer.dispose(childrenDisposable)
  }
}
