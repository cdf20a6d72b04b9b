/*
 * The kernel language decides, ignoring case; a notebook with no language never counts as Python.
 */
package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

/** A notebook is a Python one when its kernel language is Python. */
fun BackedNotebookVirtualFile.isPyNotebook(): Boolean = kernelLanguage.equals("python", ignoreCase = true)

/**
 * This needs its own JVM name because the extension compiles to the same static signature.
 */
@JvmName("isPyNotebookFile")
fun isPyNotebook(file: BackedNotebookVirtualFile): Boolean = file.isPyNotebook()
