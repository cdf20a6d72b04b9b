// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme

interface JupyterThemeChangedListener {
  suspend fun colorSchemeChanged(editor: Editor, session: JupyterNotebookSession?, newColorScheme: EditorColorsScheme?)
  suspend fun setupTheme(editor: Editor, session: JupyterNotebookSession?)
}
