// Plays the host's part for the plug-in in META-INF/plugin.xml. Arguments: the interpreter (a path or
// ssh://localhost/path), a colour scheme, notebook files.
package example

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookEditorCreatedCallback
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.cell.JupyterDebugTask
import com.intellij.jupyter.core.executor.submitSilentTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.JupyterThemeChangedListener
import com.intellij.jupyter.py.debugger.common.JupyterPyDebugRunnerProvider
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStateManagersStore
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.*
import org.w3c.dom.Element

private const val CELL = "import sys, matplotlib\nh = sys.modules.get('jupyter_py_helpers')\n" +
  "print(f\"{matplotlib.rcParams['axes.facecolor']=} {sys.dont_write_bytecode=} {getattr(h, 'update_policy', None)=}\")"

fun main(args: Array<String>): Unit = runBlocking {
  val scope = CoroutineScope(SupervisorJob())
  // Reads the first extensions element of the plug-in descriptor on the classpath and builds one
  // instance for each child element, grouped by tag. Text and comment nodes drop out at
  // filterIsInstance, and groupBy keeps document order within a tag, which decides which debug
  // provider is picked below.
  val extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(Thread.currentThread().contextClassLoader.getResourceAsStream("META-INF/plugin.xml"))
    .getElementsByTagName("extensions").item(0).childNodes.let { nodes -> (0 until nodes.length).map(nodes::item) }
    .filterIsInstance<Element>().groupBy({ it.tagName }) {
      // Throws unless the class has exactly one public constructor. Each extension is built once
      // here and shared by every notebook.
      val constructor = Class.forName(it.getAttribute("implementation")).constructors.single()
      // A one-argument constructor receives the shared supervisor scope, so the host can wait for
      // coroutines the extension launches.
      if (constructor.parameterCount == 1) constructor.newInstance(scope) else constructor.newInstance()
    }
  // A tag that is missing from the descriptor gives an empty list, and that step then only prints
  // the state.
  fun <T> extensions(tag: String) = extensions[tag].orEmpty() as List<T>
  val listeners = extensions<JupyterExecutionListener>("jupyter.executionListener")
  val project = Project()
  // args[0] becomes the project SDK's home path and args[1] names the colour scheme; every later
  // argument is a notebook path.
  val sdk = Sdk("Python", args[0]).also { ProjectRootManager.getInstance(project).projectSdk = it }

  for (path in args.drop(2)) {
    val file = BackedNotebookVirtualFile(VirtualFile(File(path).absolutePath))
    val session = JupyterNotebookSession(project, file)
    val editor = EditorImpl(project, file)
    // Runs one notification, then prints the notebook's state manager, so each output line shows
    // what that step changed.
    suspend fun step(name: String, action: suspend () -> Unit) {
      action()
      println("$name: ${JupyterEnvironmentStateManagersStore.getInstance(project).getEnvironmentStateManager(file) ?: "no manager"}")
    }
    // Wraps a kernel run in taskStarted and taskStopped; if the minute runs out, await throws and
    // taskStopped is never sent.
    suspend fun run(task: JupyterCellTask) {
      step("${task.javaClass.simpleName} started") { listeners.forEach { it.taskStarted(task) } }
      val result = JupyterExecutionManager.getInstanceOrCreate(project, file)
        .submitSilentTask(task.code, JupyterTaskPriority.HIGH, 1.minutes, "").await()
      step("${task.javaClass.simpleName} stopped with $result") { listeners.forEach { it.taskStopped(task, result) } }
    }

    println("== $path")
    step("session created") {
      listeners.forEach { it.sessionCreated(session) }
      // Waits for work that listeners launched into the shared scope, such as helper set-up, so
      // that the printed state and later cells see it finished; after two minutes it gives up
      // silently and carries on.
      withTimeoutOrNull(2.minutes) { scope.coroutineContext.job.children.forEach { it.join() } }
    }
    step("editor created") { extensions<NotebookEditorCreatedCallback>("jupyter.notebookEditorCreatedCallback").forEach { it.editorCreated(editor) } }
    step("theme set up, scheme ${args[1]}") {
      for (listener in extensions<JupyterThemeChangedListener>("jupyter.themeChangedListener")) {
        listener.setupTheme(editor, session)
        listener.colorSchemeChanged(editor, session, EditorColorsScheme(args[1]))
      }
    }
    // If the helpers module isn't loaded, h is None and getattr falls back to its default, so the
    // last field prints as getattr(h, 'update_policy', None)=None.
    run(JupyterCellTask(project, file, CELL))
    val debugRunner = extensions<JupyterPyDebugRunnerProvider>("jupyter.py.debugRunnerProvider").firstOrNull { it.isSuitable(session, sdk, file) }
    if (debugRunner == null) println("no suitable debug runner")
    else {
      step("cell 0 debugged") { debugRunner.createDebugSession(project, file, NotebookIntervalPointer(0), session) }
      println("debug sessions: ${XDebuggerManager.getInstance(project).debugSessions.map { it.sessionName }}")
      // This task runs after the debug session exists, so listeners see a JupyterDebugTask while a
      // session is open.
      run(JupyterDebugTask(project, file, CELL))
    }
    step("session ended") {
      listeners.forEach { it.sessionDeleted(session) }
      // Listeners hear of the deletion before kill disposes the session's children, the state
      // manager among them.
      session.kill()
    }
  }
  // Exits with status 0 whatever the cells returned, without waiting for coroutines still running
  // in the shared scope.
  exitProcess(0)
}
