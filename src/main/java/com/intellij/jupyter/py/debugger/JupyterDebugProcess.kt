/*
 * A debug process that records the notebook file and the cell it was started for, and holds the
 * Python line that stops the interpreter writing bytecode files.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession

class JupyterDebugProcess(
  session: XDebugSession,
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val cellPointer: NotebookIntervalPointer,
) : XDebugProcess(session) {
  companion object {
    const val DONT_WRITE_BYTECODE = "import sys; sys.dont_write_bytecode = True"
  }
}
