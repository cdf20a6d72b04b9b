// Stands in for the host's API.
package com.intellij.notebooks.visualization

data class NotebookIntervalPointer(val ordinal: Int)
