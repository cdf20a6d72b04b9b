// Stands in for the host's API.
package com.intellij.jupyter.core.executor.task

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project

open class JupyterExecutionTask(val project: Project, val notebookVirtualFile: BackedNotebookVirtualFile)
