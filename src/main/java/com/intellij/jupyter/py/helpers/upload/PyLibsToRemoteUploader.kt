/*
 * Copies the helpers directory to a remote interpreter's machine and returns the Python line that
 * makes that copy importable; the command builder's remote branch counts on this having run first.
 */
package com.intellij.jupyter.py.helpers.upload

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.jetbrains.python.PythonHelpersLocator
import com.jetbrains.python.remote.PyRemoteFileTransfer
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PyLibsToRemoteUploader {
  /** For a remote SDK only, uploads the helpers and returns the line that puts them on sys.path; may throw. */
  suspend fun uploadLibsToRemoteIfNeeded(project: Project, backedNotebookVirtualFile: BackedNotebookVirtualFile): String? {
    val sdk = ProjectRootManager.getInstance(project).projectSdk?.takeIf(PythonSdkUtil::isRemote) ?: return null
    // The transfer blocks, so it runs on the IO dispatcher; if the upload fails, the exception
    // reaches the caller.
    val remoteHelpersPath = withContext(Dispatchers.IO) {
      PyRemoteFileTransfer.upload(sdk, PythonHelpersLocator.getHelpersRoot())
    }
    return "import sys; sys.path.insert(0, '$remoteHelpersPath')"
  }
}
