// Stands in for the host's API.
package com.intellij.ide.ui

object LafManager {
  var currentUIThemeLookAndFeel = UIThemeLookAndFeelInfo("Dark")

  fun getInstance() = this
}

class UIThemeLookAndFeelInfo(val name: String)
