/*
 * Starts debugging a notebook cell when the notebook is a Python one running on a remote SDK.
 * isSuitable accepts the pair only when both conditions hold. createDebugSession first tells the
 * project's JupyterDebugSessionManager that debugging has started for the notebook. It then
 * switches to the EDT, where createDebugSessionOnEdt opens a debugger tab whose process is a
 * JupyterDebugProcess bound to the given cell pointer.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.debugger.common.JupyterPyDebugRunnerProvider
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeprecatedJupyterPyDapDebugRunnerProvider : JupyterPyDebugRunnerProvider {
  override fun isSuitable(notebookSession: JupyterNotebookSession, sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean {
    // Both conditions must hold, so a local SDK or a non-Python notebook is always rejected,
    // whatever the session.
    return virtualFile.isPyNotebook() && PythonSdkUtil.isRemote(sdk)
  }

  override suspend fun createDebugSession(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
    notebookSession: JupyterNotebookSession,
  ) {
    // This runs on the caller's context, before any switch to the EDT, so the manager knows about
    // the notebook before the tab exists.
    JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(notebookVirtualFile)

    // The backing file is used only to give the debugger tab its title.
    val virtualFile = notebookVirtualFile.file

    // withContext suspends until the session start on the EDT has returned, so createDebugSession
    // finishes only after the tab has been requested.
    withContext(Dispatchers.EDT) {
      project.createDebugSessionOnEdt(virtualFile, notebookVirtualFile, cellPointer)
    }
  }
}

/** Starts a debug session named after virtualFile, whose process debugs the notebook's cell. */
internal fun Project.createDebugSessionOnEdt(
  virtualFile: VirtualFile,
  notebookVirtualFile: BackedNotebookVirtualFile,
  cellPointer: NotebookIntervalPointer,
) {
  // The starter is handed to the debugger manager, which calls start with the session it creates;
  // the process is built there and not here.
  XDebuggerManager.getInstance(this).startSessionAndShowTab(virtualFile.name, object : XDebugProcessStarter() {
    override fun start(session: XDebugSession): XDebugProcess = JupyterDebugProcess(session, notebookVirtualFile, cellPointer)
  })
}
