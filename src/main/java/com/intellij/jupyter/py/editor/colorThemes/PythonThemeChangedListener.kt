/*
 * Sends a matplotlib style to a Python notebook's kernel, both when a theme is first set up and
 * whenever the editor's color scheme changes. Both entry points go through
 * applyColorSchemeToKernel. It stops early if there is no session, project or notebook file, or if
 * the notebook is not a Python one. Otherwise it builds a style name, fills two placeholders in a
 * bundled Python template, and submits the result to the notebook's execution manager as a silent
 * task.
 */
package com.intellij.jupyter.py.editor.colorThemes

import com.intellij.ide.ui.LafManager
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitSilentTask
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.JupyterThemeChangedListener
import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.palettes.JupyterMatplotlibStyle
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import kotlin.time.Duration.Companion.seconds

internal class PythonThemeChangedListener : JupyterThemeChangedListener {
  override suspend fun colorSchemeChanged(
    editor: Editor,
    session: JupyterNotebookSession?,
    newColorScheme: EditorColorsScheme?,
  ) {
    applyColorSchemeToKernel(editor, session, newColorScheme)
  }

  override suspend fun setupTheme(
    editor: Editor,
    session: JupyterNotebookSession?,
  ) {
    // A null scheme means that, in synced mode, the name comes from the current UI look and feel.
    applyColorSchemeToKernel(editor, session, newColorScheme = null)
  }

  private suspend fun applyColorSchemeToKernel(
    editor: Editor,
    session: JupyterNotebookSession?,
    newColorScheme: EditorColorsScheme?,
  ) {
    if (session == null) return

    val project = editor.project ?: return
    val notebookFile = getNotebookFileOrNull(editor) ?: return
    if (!notebookFile.isPyNotebook()) return

    val selectedMatplotlibStyle = JupyterSettings.getInstance().matplotlibStyle
    val themeName = composePythonStyleName(selectedMatplotlibStyle, newColorScheme)

    val textTemplate = runReadAction {
      // The !! means a missing resource next to this class throws here, before anything is
      // submitted to the kernel.
      javaClass.getResource("jetbrains_matplotlib_style_updater.py")!!.readText()
    }

    val matplotlibStylesConfigDict = runReadAction {
      javaClass.getResource("matplotlib_styles_configs.txt")!!.readText()
    }

    // The style name is wrapped in double quotes so it becomes a Python string literal, while the
    // configs text is inserted verbatim.
    val codeToExec = textTemplate
      .replace("{{STYLE_NAME}}", "\"" + themeName + "\"")
      .replace("{{MATPLOTLIB_STYLES_CONFIGS}}", matplotlibStylesConfigDict)

    // High priority, with a 15-second timeout, so the style update runs ahead of other queued work
    // and is not left waiting.
    JupyterExecutionManager.getInstanceOrCreate(project, notebookFile).submitSilentTask(
      executionContext = codeToExec,
      priority = JupyterTaskPriority.HIGH, 
      timeout = 15.seconds,
      progressTitle = JupyterBundle.message("task.theme.change.progress.title")
    )
  }
  
  /**
   * For example, a style whose display name is "Dark Background" gives "Dark_Background", and
   * synced mode with a scheme named "High contrast" gives "Synced_with_High_contrast".
   */
  fun composePythonStyleName(selectedMatplotlibStyle: JupyterMatplotlibStyle, newColorScheme: EditorColorsScheme?): String {
    if (selectedMatplotlibStyle != JupyterMatplotlibStyle.SYNCED_WITH_IDE_THEME) {
      return formatThemeName(selectedMatplotlibStyle.displayName)
    }
    else {
      // setupTheme passes no scheme, so in that case the name falls back to the current look and
      // feel.
      val ideThemeName = newColorScheme?.name ?: LafManager.getInstance().currentUIThemeLookAndFeel.name
      return "Synced_with_${formatThemeName(ideThemeName)}"
    }
  }

  /**
   * Only spaces are replaced; any other characters pass through into the quoted Python string
   * unchanged.
   */
  private fun formatThemeName(name: String) = name.replace(" ", "_")
}
