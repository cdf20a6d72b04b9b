// Stands in for the host's API.
package com.intellij.openapi.roots

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class ProjectRootManager {
  var projectSdk: Sdk? = null

  companion object {
    fun getInstance(project: Project): ProjectRootManager = project.service()
  }
}
