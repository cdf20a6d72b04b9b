/*
 * Gives the Python line that sets the helpers' update policy; jupyter_py_helpers must already be
 * imported, or the line fails with NameError.
 */
package com.intellij.jupyter.py.environment.frame

object UpdatePolicyCommand {
  /** Has the helpers refresh the frame after each execution. */
  fun buildCommand(): String = "jupyter_py_helpers.update_policy = 'after_each_execution'"
}
