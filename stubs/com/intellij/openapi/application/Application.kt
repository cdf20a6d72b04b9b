// Stands in for the host's API.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

/**
 * Takes no read lock, unlike the platform's runReadAction.
 */
fun <T> runReadAction(computation: () -> T): T = computation()

val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing
