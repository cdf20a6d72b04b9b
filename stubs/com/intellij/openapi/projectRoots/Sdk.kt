// Stands in for the host's API.
package com.intellij.openapi.projectRoots

class Sdk(val name: String, val homePath: String)
