/*
 * Keeps one notebook's environment state: two flags, the latest task result and the open editors,
 * each set by its own on-method as events arrive. The flags and the result are volatile and the
 * editor set is concurrent, because events and reads can come from different threads. Registering
 * with the parent disposable at construction ties this object's life to that parent. Disposal only
 * empties the editor set, and toString gives the line the example host prints after each step.
 */
package com.intellij.jupyter.py.environment

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

/** A notebook's environment state, as its session, tasks and editors report it; disposed with the session. */
class JupyterEnvironmentStateManager(
  project: Project,
  val backedNotebookVirtualFile: BackedNotebookVirtualFile,
  parentDisposable: Disposable
) : Disposable {
  @Volatile var isDebugSessionRunning = false
  @Volatile var isKernelSessionDeleted = false
  @Volatile var lastTaskResult: JupyterTaskExecutorResult? = null
  val editors: MutableSet<EditorImpl> = ConcurrentHashMap.newKeySet()

  init { Disposer.register(parentDisposable, this) }

  fun onKernelSessionDeleted() { isKernelSessionDeleted = true }

  fun onDebugSessionStarted() { isDebugSessionRunning = true }

  /**
   * This is a plain flag, not a count: with two debug sessions open, the first one to end clears
   * it.
   */
  fun onDebugSessionEnded() { isDebugSessionRunning = false }

  fun onTaskStopped(executorResult: JupyterTaskExecutorResult) { lastTaskResult = executorResult }

  fun onEditorCreated(editor: EditorImpl) { editors += editor }

  override fun dispose() = editors.clear()

  override fun toString() =
    "manager(debugging=$isDebugSessionRunning, sessionDeleted=$isKernelSessionDeleted, lastTask=$lastTaskResult, editors=${editors.size})"
}
