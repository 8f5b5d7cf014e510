/*
 * Immutable snapshot of an agent controller's port and of whether CPU profiling is on; OFFLINE
 * stands for no agent at all.
 */
package com.almworks.jira.alvero;

import com.alvero.api.Controller;
import com.alvero.api.ProfilingModesExt;

public class AlveroState {
  public static final AlveroState OFFLINE = new AlveroState();

  private final int myPort;
  private final boolean myProfilingCpu;

  public static AlveroState create(Controller controller) throws AlveroException {
    long status;
    try {
      status = controller.getStatus();
    } catch (Exception e) {
      throw new AlveroException(e);
    }
    // CPU profiling counts as on when either the CPU profiling bit or the call-counting bit is set
    // in the status mask.
    return new AlveroState(controller.getPort(), (status & (ProfilingModesExt.CPU_PROFILING | ProfilingModesExt.CPU_CALL_COUNTING_BIT)) != 0);
  }

  private AlveroState() {
    this.myPort = 0;
    this.myProfilingCpu = false;
  }

  private AlveroState(int port, boolean profilingCpu) {
    this.myPort = port;
    this.myProfilingCpu = profilingCpu;
  }

  public boolean isAgentLoaded() {
    // A port of 0, as in OFFLINE, means no agent.
    return myPort > 0;
  }

  public int getPort() {
    return myPort;
  }

  public boolean isProfilingCpu() {
    return myProfilingCpu;
  }
}
