package com.alvero.probes;

/**
 * Told by {@link WindowsProcessHelper} when a watched process has exited.
 */
public interface WindowsProcessExitListener {
  /**
   * Gets the exit code of the process that ended.
   */
  void processExited(int exitCode);
}
