/*
 * Prepares Python helper code in a newly created kernel session for a notebook. Helper libraries
 * are uploaded first if needed. The upload path command, the helper initialization content and the
 * update policy command are then joined into one snippet and submitted as a silent, high-priority
 * task with a one-minute timeout. The resulting deferred is returned to the caller, while a
 * completion handler logs its outcome separately.
 */
package com.intellij.jupyter.py.helpers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitSilentTask
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.environment.frame.UpdatePolicyCommand
import com.intellij.jupyter.py.helpers.command.JupyterPyHelperCommandBuilder
import com.intellij.jupyter.py.helpers.upload.PyLibsToRemoteUploader
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.util.concurrent.CancellationException

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.asCompletableFuture

object JupyterPyHelpersInitializer {
  /**
   * Appended as the final line, so the submitted code always ends with the bare expression 1.
   */
  private const val FORCE_OUTPUT_SUFFIX = "\n1"

  suspend fun initializeOnSessionCreated(project: Project, backedNotebookVirtualFile: BackedNotebookVirtualFile): Deferred<JupyterTaskExecutorResult>? {
    // Any upload failure but a cancellation is logged and stops initialization. Null is returned
    // and no command is sent to the kernel.
    val uploadedLibsPathCommand = try {
      PyLibsToRemoteUploader.uploadLibsToRemoteIfNeeded(project, backedNotebookVirtualFile)
    }
    catch (e: Throwable) {
      if (Logger.shouldRethrow(e)) throw e
      Logger.getInstance(JupyterPyHelpersInitializer::class.java).error("Failed to init Jupyter Python utils libs during uploadLibsIfRequired ", e)
      return null
    }

    val jupyterUtilsContent = JupyterPyHelperCommandBuilder.buildInitializationCommand(project, backedNotebookVirtualFile)
    // The commands run in this list order within a single submission. Any null entries are
    // dropped, so a missing upload path or helper content is simply left out.
    val initializationCommands = listOfNotNull(
      JupyterDebugProcess.DONT_WRITE_BYTECODE,
      uploadedLibsPathCommand,
      jupyterUtilsContent,
      UpdatePolicyCommand.buildCommand()
    )

    return executeInitializationCommands(initializationCommands, project, backedNotebookVirtualFile)
  }

  private suspend fun executeInitializationCommands(
    initializationCommands: List<String>,
    project: Project,
    backedNotebookVirtualFile: BackedNotebookVirtualFile
  ): Deferred<JupyterTaskExecutorResult> {
    // For example, the commands x = 1 and y = 2 become the three-line code x = 1, y = 2, 1.
    val codeToExec = initializationCommands.joinToString("\n") + FORCE_OUTPUT_SUFFIX
    Logger.getInstance(JupyterPyHelpersInitializer::class.java).debug("Going to init py utils libs with this command:\n $codeToExec")
    // The execution manager is fetched or created for this notebook, so initialization can be
    // submitted even if nothing else has used that manager yet.
    val jupyterExecutionManager = JupyterExecutionManager.getInstanceOrCreate(project, backedNotebookVirtualFile)
    val initTaskDeferred = jupyterExecutionManager.submitSilentTask(
      codeToExec,
      JupyterTaskPriority.HIGH,
      timeout = 1.toDuration(DurationUnit.MINUTES),
      progressTitle = JupyterBundle.message("task.init.pydevd.libs.progress.title")
    )

    // handle runs on both normal and exceptional completion and is used only for logging. Its own
    // result is discarded, and the caller still receives the original deferred.
    initTaskDeferred.asCompletableFuture().handle { result, t -> logInitializationResult(result, t) }

    return initTaskDeferred
  }

  private fun logInitializationResult(result: JupyterTaskExecutorResult?, t: Throwable?) {
    // The timeout case must be tested before the general cancellation case.
    // TimeoutCancellationException is a subclass of CancellationException, so otherwise it would
    // be logged as a plain cancellation.
    when (t) {
      null -> when (result) {
        JupyterTaskExecutorResult.Aborted -> {
          Logger.getInstance(JupyterPyHelpersInitializer::class.java).info("Variable view libs init canceled")
        }
        is JupyterTaskExecutorResult.Failed -> {
          Logger.getInstance(JupyterPyHelpersInitializer::class.java).warn("Variable view libs not inited. ${result.reason}")
        }
        JupyterTaskExecutorResult.FinishedSuccessfully -> {
          Logger.getInstance(JupyterPyHelpersInitializer::class.java).info("Variable view libs inited successfully")
        }
        // A normal completion without any result is logged at info level rather than as an error.
        null -> {
          Logger.getInstance(JupyterPyHelpersInitializer::class.java).info("Variable view libs not inited, result is null")
        }
      }
      is TimeoutCancellationException -> {
        Logger.getInstance(JupyterPyHelpersInitializer::class.java).error("Timeout while setup pydevd libs", t)
      }
      is CancellationException -> {
        Logger.getInstance(JupyterPyHelpersInitializer::class.java).warn("Variable view libs init canceled")
      }
      else -> {
        Logger.getInstance(JupyterPyHelpersInitializer::class.java).error("Error while setup pydevd libs", t)
      }
    }
  }
}
