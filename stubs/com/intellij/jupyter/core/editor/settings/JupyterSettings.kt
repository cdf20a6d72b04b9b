// Stands in for the host's API.
package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.palettes.JupyterMatplotlibStyle

object JupyterSettings {
  var matplotlibStyle = JupyterMatplotlibStyle.SYNCED_WITH_IDE_THEME

  fun getInstance() = this
}
