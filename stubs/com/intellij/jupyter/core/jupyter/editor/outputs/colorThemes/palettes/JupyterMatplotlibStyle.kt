// Stands in for the host's API.
package com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.palettes

enum class JupyterMatplotlibStyle(val displayName: String) {
  SYNCED_WITH_IDE_THEME("Synced with IDE theme"),
  DEFAULT("Default"),
  DARK_BACKGROUND("Dark Background"),
}
