// Stands in for the host's API: the remote machine is this one, and only localhost answers.
package com.jetbrains.python.remote

import com.intellij.openapi.projectRoots.Sdk
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object PyRemoteFileTransfer {
  fun upload(sdk: Sdk, localPath: Path): String {
    val host = sdk.homePath.removePrefix("ssh://").substringBefore('/')
    if (host != "localhost") throw IOException("$host is unreachable")
    val remotePath = Files.createTempDirectory("remote").resolve(localPath.fileName)
    localPath.toFile().copyRecursively(remotePath.toFile())
    return remotePath.toString()
  }
}
