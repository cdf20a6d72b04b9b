/*
 * Keeps one environment state manager for each Python notebook file in the project, in a
 * concurrent map keyed by the backed notebook file. Managers are created with
 * addEnvironmentStateManager and dropped with removeEnvironmentStateManager. They are looked up
 * either by the file or through an editor showing the notebook, and the store itself is reached
 * through getInstance.
 */
package com.intellij.jupyter.py.environment.stores

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.py.environment.JupyterEnvironmentStateManager
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
class JupyterEnvironmentStateManagersStore(
  private val project: Project
) {
  private val environmentStateManagers = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterEnvironmentStateManager>()

  fun addEnvironmentStateManager(backedNotebookVirtualFile: BackedNotebookVirtualFile, parentDisposable: Disposable) {
    // Non-Python notebooks are ignored, so later lookups for them return null.
    if (!isPyNotebook(backedNotebookVirtualFile)) {
      return
    }

    // A second add for the same file replaces the earlier manager in the map.
    environmentStateManagers[backedNotebookVirtualFile] = JupyterEnvironmentStateManager(
      project,
      backedNotebookVirtualFile,
      parentDisposable
    )
  }

  fun removeEnvironmentStateManager(backedNotebookVirtualFile: BackedNotebookVirtualFile) {
    // Only the map entry is removed, and removing a file that is not present does nothing.
    environmentStateManagers.remove(backedNotebookVirtualFile)
  }

  fun getEnvironmentStateManager(backedNotebookVirtualFile: BackedNotebookVirtualFile): JupyterEnvironmentStateManager? {
    return environmentStateManagers[backedNotebookVirtualFile]
  }

  fun getEnvironmentStateManager(editor: Editor?): JupyterEnvironmentStateManager? {
    // A null editor, or one not showing a notebook file, yields null.
    val notebookFile = editor?.getNotebookFileOrNull()
    if (notebookFile != null) {
      return environmentStateManagers[notebookFile]
    }

    return null
  }

  @TestOnly
  fun addEnvironmentStateManager(stateManager: JupyterEnvironmentStateManager) {
    // Skips the Python-notebook check and keys the entry by the manager's own file.
    environmentStateManagers[stateManager.backedNotebookVirtualFile] = stateManager
  }

  companion object {
    fun getInstance(project: Project): JupyterEnvironmentStateManagersStore {
      return project.service<JupyterEnvironmentStateManagersStore>()
    }
  }
}
