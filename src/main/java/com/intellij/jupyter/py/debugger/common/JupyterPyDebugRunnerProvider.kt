/*
 * A two-call contract for debugging a cell: isSuitable filters on the session, the SDK (which may
 * be null) and the notebook file, and only a provider that passed is asked to createDebugSession.
 */
package com.intellij.jupyter.py.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

/** Debugs a cell; the host takes the first registered provider that is suitable. */
interface JupyterPyDebugRunnerProvider {
  fun isSuitable(notebookSession: JupyterNotebookSession, sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean

  /**
   * XDebuggerManager.startSessionAndShowTab checks that it runs on the EDT, so an implementation
   * of this suspend call has to switch there before starting the session.
   */
  suspend fun createDebugSession(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
    notebookSession: JupyterNotebookSession,
  )
}
