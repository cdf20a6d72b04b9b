// Stands in for the host's API.
package com.jetbrains.python.sdk.legacy

import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
  fun isRemote(sdk: Sdk?) = sdk?.homePath?.startsWith("ssh://") == true
}
