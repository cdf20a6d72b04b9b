// Stands in for the host's API.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface Editor {
  val project: Project?
  val virtualFile: VirtualFile?
}
