// Stands in for the host's API.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class EditorImpl(override val project: Project?, override val virtualFile: VirtualFile?) : Editor
