// Stands in for the host's API.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
