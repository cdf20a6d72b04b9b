// Stands in for the host's API.
package com.intellij.jupyter.core.executor.cell

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.openapi.project.Project

open class JupyterCellTask(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, val code: String) :
  JupyterExecutionTask(project, notebookVirtualFile)

class JupyterDebugTask(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, code: String) :
  JupyterCellTask(project, notebookVirtualFile, code)
