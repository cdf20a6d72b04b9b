// Stands in for the host's API.
package com.intellij.xdebugger

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.EventQueue

class XDebuggerManager(private val project: Project) {
  val debugSessions = mutableListOf<XDebugSession>()

  fun startSessionAndShowTab(sessionName: String, starter: XDebugProcessStarter): XDebugSession {
    check(EventQueue.isDispatchThread()) { "Debug sessions start on the EDT" }
    return XDebugSession(project, sessionName).also { it.debugProcess = starter.start(it); debugSessions += it }
  }

  companion object {
    fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}

class XDebugSession(val project: Project, val sessionName: String) {
  lateinit var debugProcess: XDebugProcess
}

abstract class XDebugProcess(val session: XDebugSession)

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}
