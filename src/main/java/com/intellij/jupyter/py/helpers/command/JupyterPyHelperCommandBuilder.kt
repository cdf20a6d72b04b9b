/*
 * Builds the Python lines that load the plug-in's helpers module into a kernel.
 */
package com.intellij.jupyter.py.helpers.command

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.jetbrains.python.PythonHelpersLocator
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

object JupyterPyHelperCommandBuilder {
  /** Null without an SDK; a remote SDK has the helpers on sys.path from the upload. */
  fun buildInitializationCommand(project: Project, backedNotebookVirtualFile: BackedNotebookVirtualFile): String? {
    val sdk = ProjectRootManager.getInstance(project).projectSdk ?: return null
    // For a local SDK with helpers at /h, this gives "import sys; sys.path.insert(0, '/h')"
    // followed by "import jupyter_py_helpers". A remote SDK gets only the import, so the upload
    // must already have run. Inserting at position 0 puts the helpers ahead of any installed
    // module with the same name.
    val addHelpersToPath = if (PythonSdkUtil.isRemote(sdk)) null
    else "import sys; sys.path.insert(0, '${PythonHelpersLocator.getHelpersRoot()}')"
    return listOfNotNull(addHelpersToPath, "import jupyter_py_helpers").joinToString("\n")
  }
}
