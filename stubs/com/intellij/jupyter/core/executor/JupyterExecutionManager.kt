// Stands in for the host's API: a notebook's kernel, a Python process that runs each task in one namespace.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Reads a byte count and that much code, runs it with prints on stderr, answers "ok" or the error.
private val DRIVER = """
  import sys
  out, sys.stdout, namespace = sys.stdout, sys.stderr, {'__name__': '__main__'}
  for size in sys.stdin.buffer:
      try:
          exec(sys.stdin.buffer.read(int(size)).decode(), namespace)
          reply = 'ok'
      except BaseException as e:
          reply = repr(e).replace('\n', ' ')
      print(reply, file=out, flush=True)
""".trimIndent()

class JupyterExecutionManager private constructor(internal val project: Project) {
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  internal val taskQueue = Mutex()
  internal var process: Process? = null

  companion object {
    private val instances = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterExecutionManager>()

    fun getInstanceOrCreate(project: Project, file: BackedNotebookVirtualFile): JupyterExecutionManager =
      instances.computeIfAbsent(file) { JupyterExecutionManager(project) }
  }
}

// Undispatched, so tasks queue in the order they come. A remote SDK's interpreter runs on this machine.
fun JupyterExecutionManager.submitSilentTask(executionContext: String, priority: JupyterTaskPriority, timeout: Duration, progressTitle: String):
  Deferred<JupyterTaskExecutorResult> = scope.async(start = CoroutineStart.UNDISPATCHED) {
  taskQueue.withLock {
    val python = process ?: ProcessBuilder(
      ProjectRootManager.getInstance(project).projectSdk!!.homePath.replace(Regex("^ssh://[^/]*"), ""), "-E", "-c", DRIVER
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start().also { process = it }
    python.outputStream.apply { write("${executionContext.toByteArray().size}\n$executionContext".toByteArray()); flush() }
    try {
      withTimeout(timeout) { while (python.inputStream.available() == 0) delay(10) }
    }
    catch (e: TimeoutCancellationException) {
      python.destroy()
      process = null
      throw e
    }
    val reply = python.inputStream.bufferedReader().readLine()
    if (reply == "ok") JupyterTaskExecutorResult.FinishedSuccessfully else JupyterTaskExecutorResult.Failed(reply)
  }
}

interface JupyterExecutionListener {
  suspend fun sessionCreated(session: JupyterNotebookSession)
  suspend fun sessionDeleted(session: JupyterNotebookSession)
  suspend fun taskStarted(task: JupyterExecutionTask)
  suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult)
}

