// Stands in for the host's API.
package com.intellij.util

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.Disposable
import kotlinx.coroutines.Job

fun Job.cancelOnDispose(disposable: Disposable) = Disposer.register(disposable) { cancel() }
