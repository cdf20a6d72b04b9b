/*
 * Tests the Python plug-in's execution dispatcher, theme listener and debug runner provider
 * against real kernels, checking outcomes by running Python asserts inside those kernels.
 * TestNotebook bundles a fresh project with its SDK, a temporary notebook whose kernelspec carries
 * the language, a session and an editor. Each test builds the notebooks it needs, fires listener
 * calls, then reads the state manager store or calls assertKernel. A failing Python assert comes
 * back as Failed, so assertKernel fails the test.
 */
package com.intellij.jupyter.py

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.UIThemeLookAndFeelInfo
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.cell.JupyterDebugTask
import com.intellij.jupyter.core.executor.submitSilentTask
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.*
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.palettes.JupyterMatplotlibStyle.*
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.debugger.remote.DeprecatedJupyterPyDapDebugRunnerProvider
import com.intellij.jupyter.py.editor.colorThemes.PythonThemeChangedListener
import com.intellij.jupyter.py.environment.PythonJupyterExecutionEventDispatcher
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStateManagersStore
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.PythonHelpersLocator
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

private const val REMOTE = "ssh://localhost/usr/bin/python3"

/**
 * Each instance has its own Project, so the SDK setting, the state manager store and the debugger
 * manager never carry over between notebooks.
 */
private class TestNotebook(language: String = "python", interpreter: String = "/usr/bin/python3") {
  val project = Project()
  val sdk = Sdk("Python", interpreter).also { ProjectRootManager.getInstance(project).projectSdk = it }
  /**
   * The kernel language is read from this JSON, so language = "R" makes the notebook a non-Python
   * one.
   */
  val file = BackedNotebookVirtualFile(VirtualFile(Files.createTempFile("notebook", ".ipynb")
    .apply { writeText("""{"metadata": {"kernelspec": {"language": "$language"}}}""") }.toString()))
  val session = JupyterNotebookSession(project, file)
  val editor = EditorImpl(project, file)
  /**
   * This is a getter, so each read asks the store again: after sessionDeleted it returns null,
   * while a reference taken earlier stays usable.
   */
  val manager get() = JupyterEnvironmentStateManagersStore.getInstance(project).getEnvironmentStateManager(file)

  /**
   * The inner this is runBlocking's scope, so anything the dispatcher launches there has finished
   * before sessionCreated returns.
   */
  fun sessionCreated() = apply { runBlocking { PythonJupyterExecutionEventDispatcher(this).sessionCreated(session) } }

  /**
   * The driver replies with the repr of any exception, so a failing assert gives
   * Failed("AssertionError()") and the equality check fails.
   */
  fun assertKernel(code: String) = assertEquals(FinishedSuccessfully, runBlocking {
    JupyterExecutionManager.getInstanceOrCreate(project, file).submitSilentTask(code, JupyterTaskPriority.HIGH, 1.minutes, "").await()
  })
}

class PythonJupyterExecutionEventDispatcherTest {
  @Test
  fun `a Python notebook's session gets the helpers and a state manager`() {
    val notebook = TestNotebook().sessionCreated()
    assertNotNull(notebook.manager)
    notebook.assertKernel("import sys, jupyter_py_helpers as h\nassert sys.dont_write_bytecode and h.update_policy == 'after_each_execution'")
  }

  @Test
  fun `other notebooks and remote interpreters`() {
    assertNull(TestNotebook(language = "R").sessionCreated().manager)

    val remote = TestNotebook(interpreter = REMOTE).sessionCreated()
    assertNotNull(remote.manager)
    remote.assertKernel("import jupyter_py_helpers as h\nassert not h.__file__.startswith('${PythonHelpersLocator.getHelpersRoot()}')")

    val unreachable = TestNotebook(interpreter = "ssh://unreachable/usr/bin/python3").sessionCreated()
    assertNull(unreachable.manager)
    unreachable.assertKernel("import sys\nassert not sys.dont_write_bytecode")
  }

  @Test
  fun `task, debug, editor and session events reach the manager`() = runBlocking {
    // Events go directly to a dispatcher built on this test's scope; the notebook below got its
    // manager from its own sessionCreated.
    val dispatcher = PythonJupyterExecutionEventDispatcher(this)
    with(TestNotebook().sessionCreated()) {
      val manager = manager!!
      val debugTask = JupyterDebugTask(project, file, "")
      dispatcher.taskStarted(debugTask)
      assertTrue(manager.isDebugSessionRunning)
      // An aborted debug task still clears the debug flag.
      dispatcher.taskStopped(debugTask, Aborted)
      assertFalse(manager.isDebugSessionRunning)
      dispatcher.taskStopped(JupyterCellTask(project, file, ""), Failed("NameError"))
      assertEquals(Failed("NameError"), manager.lastTaskResult)
      dispatcher.editorCreated(editor)
      assertEquals(setOf(editor), manager.editors)

      dispatcher.sessionDeleted(session)
      assertTrue(manager.isKernelSessionDeleted)
      // sessionDeleted marks the manager and drops it from the store, but does not dispose it; the
      // editors are cleared only when kill disposes the session's children.
      assertNull(this.manager)
      session.kill()
      assertTrue(manager.editors.isEmpty())
    }
  }
}

class PythonThemeChangedListenerTest {
  private val listener = PythonThemeChangedListener()
  private val dark = EditorColorsScheme("Dark")

  @Test
  fun `the scheme's matplotlib style reaches the kernel`() = runBlocking {
    val notebook = TestNotebook()
    listener.colorSchemeChanged(notebook.editor, notebook.session, dark)
    notebook.assertKernel("import matplotlib as m\nassert m.rcParams['axes.facecolor'] == '#202124'")
    listener.colorSchemeChanged(notebook.editor, notebook.session, EditorColorsScheme("Without an entry"))
    // m still resolves because every task runs in one namespace. A scheme with no style entry must
    // restore matplotlib's defaults and leave no helper function behind.
    notebook.assertKernel("assert m.rcParams['axes.facecolor'] == m.rcParamsDefault['axes.facecolor'] and '_apply_matplotlib_style' not in globals()")
  }

  @Test
  fun `style names`() {
    // A style name is its display name with spaces turned into underscores; the synced style
    // appends the scheme's name.
    assertEquals("Dark_Background", listener.composePythonStyleName(DARK_BACKGROUND, dark))
    assertEquals("Synced_with_Dark", listener.composePythonStyleName(SYNCED_WITH_IDE_THEME, dark))
    // With no scheme, the synced name falls back to the current UI theme. LafManager is a single
    // object, so this setting outlives the test.
    LafManager.getInstance().currentUIThemeLookAndFeel = UIThemeLookAndFeelInfo("High Contrast")
    assertEquals("Synced_with_High_Contrast", listener.composePythonStyleName(SYNCED_WITH_IDE_THEME, null))
  }

  @Test
  fun `nothing reaches the kernel without a session or for another language`() = runBlocking {
    val python = TestNotebook()
    val r = TestNotebook(language = "R")
    listener.colorSchemeChanged(python.editor, null, dark)
    listener.colorSchemeChanged(r.editor, r.session, dark)
    // The Python kernel only starts here, so the absence of matplotlib shows that neither call
    // sent any code.
    for (notebook in listOf(python, r)) notebook.assertKernel("import sys\nassert 'matplotlib' not in sys.modules")
  }
}

class DeprecatedJupyterPyDapDebugRunnerProviderTest {
  private val provider = DeprecatedJupyterPyDapDebugRunnerProvider()

  @Test
  fun `a cell of a remote Python notebook gets a debug session`() = with(TestNotebook(interpreter = REMOTE)) {
    runBlocking { provider.createDebugSession(project, file, NotebookIntervalPointer(1), session) }
    assertTrue(JupyterDebugger.isUnderDebugger(project, file))
    // single() holds because this notebook's Project, and with it the debugger manager, is new to
    // this test.
    val debugSession = XDebuggerManager.getInstance(project).debugSessions.single()
    val process = debugSession.debugProcess as JupyterDebugProcess
    assertEquals(listOf(file.name, file, NotebookIntervalPointer(1)), listOf(debugSession.sessionName, process.notebookVirtualFile, process.cellPointer))
  }

  @Test
  fun `only a Python notebook on a remote interpreter is suitable`() {
    fun suitable(notebook: TestNotebook) = provider.isSuitable(notebook.session, notebook.sdk, notebook.file)
    assertTrue(suitable(TestNotebook(interpreter = REMOTE)))
    assertFalse(suitable(TestNotebook()))
    assertFalse(suitable(TestNotebook(language = "R", interpreter = REMOTE)))
  }
}
