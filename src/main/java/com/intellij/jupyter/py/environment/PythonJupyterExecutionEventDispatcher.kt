/*
 * Links Jupyter session, task and editor events for Python notebooks to per-notebook environment
 * state managers kept in JupyterEnvironmentStateManagersStore. When a session is created, it
 * starts the Python helper initialization. Only after that succeeds does it register a manager, in
 * the background, tied to the session's children disposable. Deleting a session notifies and then
 * removes the manager. Task start and stop events forward debug start, debug end and task results,
 * and new editors are handed to their notebook's manager. Because a manager may never have been
 * created, every handler other than sessionCreated tolerates its absence.
 */
package com.intellij.jupyter.py.environment

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookEditorCreatedCallback
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.cell.JupyterDebugTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStateManagersStore
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.jupyter.py.helpers.JupyterPyHelpersInitializer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.util.cancelOnDispose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * The injected scope only runs the background wait for helper initialization; those jobs are also
 * cancelled when the session's children disposable is disposed.
 */
internal class PythonJupyterExecutionEventDispatcher(private val cs: CoroutineScope) : NotebookEditorCreatedCallback, JupyterExecutionListener {
  override suspend fun sessionCreated(session: JupyterNotebookSession) {
    val project = session.project
    val backedNotebookVirtualFile = session.virtualFile

    // Non-Python sessions never get a manager, so the other handlers find none for them and do
    // nothing.
    if (!backedNotebookVirtualFile.isPyNotebook()) return

    // If initialization throws, the error is logged and no manager is created for this session.
    val initDeferred: Deferred<JupyterTaskExecutorResult>? = try {
      JupyterPyHelpersInitializer.initializeOnSessionCreated(project, backedNotebookVirtualFile)
    }
    catch (e: Throwable) {
      // Exceptions that Logger.shouldRethrow flags, such as cancellation, escape instead of being
      // logged as errors.
      if (Logger.shouldRethrow(e)) throw e
      thisLogger().error("Failed to init Jupyter Python utils libs. JupyterEnvironmentStateManager were not created. ", e)
      null
    }
    if (initDeferred == null) return

    // A session killed while initialization was being scheduled gets no manager.
    if (session.checkIsKilled()) return

    // The state manager is created in the background once the helpers initialization has finished
    cs.launch {
      // Waiting happens inside the launched job, so sessionCreated returns without blocking on the
      // kernel.
      val pyHelpersInitResult = initDeferred.await() 
      // Any result other than a successful finish leaves the notebook without a manager.
      if (pyHelpersInitResult != JupyterTaskExecutorResult.FinishedSuccessfully) return@launch

      // Register a state manager for the notebook file in the store
      JupyterEnvironmentStateManagersStore.getInstance(project)
        .addEnvironmentStateManager(backedNotebookVirtualFile, session.childrenDisposable)
    }.cancelOnDispose(session.childrenDisposable)
  }

  override suspend fun sessionDeleted(session: JupyterNotebookSession) {
    val project = session.project
    val backedNotebookVirtualFile = session.virtualFile

    val stateManagersStore = JupyterEnvironmentStateManagersStore.getInstance(project)
    val environmentStateManager = stateManagersStore.getEnvironmentStateManager(backedNotebookVirtualFile)
    // The manager is notified before removal while it is still reachable; removal runs even when
    // no manager was found.
    environmentStateManager?.onKernelSessionDeleted()
    stateManagersStore.removeEnvironmentStateManager(backedNotebookVirtualFile)
  }

  override suspend fun taskStarted(task: JupyterExecutionTask) {
    val project = task.project
    val backedNotebookVirtualFile = task.notebookVirtualFile
    // A task counts as debugged if it is a debug task itself or if the notebook is already under
    // the debugger.
    val isUnderDebugger = task is JupyterDebugTask || JupyterDebugger.isUnderDebugger(project, backedNotebookVirtualFile)
    if (!isUnderDebugger) return

    val environmentStateManager = JupyterEnvironmentStateManagersStore.getInstance(project).getEnvironmentStateManager(backedNotebookVirtualFile) ?: return
    environmentStateManager.onDebugSessionStarted()
  }

  override suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
    val project = task.project
    val backedNotebookVirtualFile = task.notebookVirtualFile
    // Only cell tasks reach the manager; other tasks stop here.
    if (task !is JupyterCellTask) return

    val environmentStateManager = JupyterEnvironmentStateManagersStore.getInstance(project).getEnvironmentStateManager(backedNotebookVirtualFile)
    // Debug end is reported before onTaskStopped, so the manager has left debug mode when it
    // handles the result.
    if (task is JupyterDebugTask && environmentStateManager != null) environmentStateManager.onDebugSessionEnded()
    environmentStateManager?.onTaskStopped(executorResult)
  }

  /** Passes newly created editors to the state manager of their notebook in [JupyterEnvironmentStateManagersStore] */
  override fun editorCreated(editor: Editor) {
    // Only EditorImpl instances are forwarded; other editor types are ignored.
    if (editor !is EditorImpl) return
    val project = editor.project ?: return

    // The lookup is by editor and returns null when the notebook has no registered manager.
    val environmentStateManager = JupyterEnvironmentStateManagersStore.getInstance(project).getEnvironmentStateManager(editor)
    environmentStateManager?.onEditorCreated(editor)
  }
}
