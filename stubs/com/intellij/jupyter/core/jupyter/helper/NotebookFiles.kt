// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.editor.Editor

fun Editor.getNotebookFileOrNull() = virtualFile as? BackedNotebookVirtualFile

@JvmName("getNotebookFileOfEditor")
fun getNotebookFileOrNull(editor: Editor) = editor.getNotebookFileOrNull()
