// Stands in for the host's API.
package com.intellij.openapi.editor.colors

class EditorColorsScheme(val name: String)
