// Stands in for the host's API.
package com.intellij.jupyter.core.editor

import com.intellij.openapi.editor.Editor

interface NotebookEditorCreatedCallback {
  fun editorCreated(editor: Editor)
}
