// Stands in for the host's API.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class BackedNotebookVirtualFile(val file: VirtualFile) : VirtualFile(file.path) {
  val kernelLanguage: String? = Regex(""""kernelspec"\s*:\s*\{[^}]*"language"\s*:\s*"([^"]*)"""")
    .find(File(path).readText())?.groupValues?.get(1)
}
