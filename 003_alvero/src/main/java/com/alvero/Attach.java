/*
 * A command-line tool that loads a native agent into another running JVM, by process ID, through
 * the attach API. It checks for two or three arguments (PID, agent path, optional options), then
 * starts a daemon that ends the program once the target process is gone. It then attaches and
 * starts a second daemon that polls for processes marked by the agent while loadAgentPath runs.
 * Whichever finishes first decides the exit code: 0 for success, 1 for bad arguments or a dead
 * target, 2 for failed agent initialization, 3 for any other failure, and 4 when no marker appears
 * within about ten seconds.
 */
package com.alvero;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;
import com.alvero.util.ProcessInfo;

public final class Attach
{
  public static void main(String args[])
  {
    int pid;
    String pidStr;
    if (args.length == 2 || args.length == 3) {
      pidStr = args[0];
      try {
        // The PID is parsed to validate it and to compare it with marked processes; attach itself
        // uses the original string.
        pid = Integer.parseInt(pidStr);
      } catch (NumberFormatException e) {
        System.out.println("PID is not a number: " + pidStr);
        exitWith(1);
        return;
      }
      System.out.println("PID: " + pidStr);
    } else {
      System.out.println("Use: PID path_to_agent [startup_options]");
      exitWith(1);
      return;
    }
    String agentLoadArg = args[1];
    System.out.println("path_to_agent: " + agentLoadArg);
    String optionsStr;
    // Without a third argument the agent receives an empty options string.
    if (args.length == 3)
      optionsStr = args[2];
    else
      optionsStr = "";
    System.out.println("startupOptions: " + optionsStr);
    
    // Exit as soon as the target process terminates.
    Thread pidCheckerThread = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
          // Checked once a second. The first reference to Natives runs its static initializer,
          // which loads the native library.
          if (!Natives.isLivePID(pid)) {
            // the attached application has terminated -- exit
            System.out.println("Application to attach (PID=" + pid + ") has terminated");
            exitWith(1);
          }
        }
      }
    }, "PID checker");
    // A daemon, so it never keeps the JVM alive; exitWith ends the whole process from any thread.
    pidCheckerThread.setDaemon(true);
    pidCheckerThread.start();

    try {
      VirtualMachine vm = VirtualMachine.attach(pidStr);
      System.out.println("VirtualMachine: " + vm);
      try {
        System.out.println("Waiting the agent to load...");
        
        // Wait for agent initialization completion in a separate thread.
        final Thread statusCheckerThread = new Thread(new Runnable() {
          public void run() {
            for (int i = 0; i < 10; i++) {
              System.out.println("checking agent status...");
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
              }
              // Polls ten times, one second apart. A null result counts as no match and the loop
              // keeps waiting.
              ProcessInfo markedProcesses[] = ProcessInfo.getMarkedProcesses(4);
              if (markedProcesses != null) {
                for (ProcessInfo pInfo: markedProcesses) {
                  if (pInfo.pid == pid) {
                    // the target process has been marked by the agent
                    System.out.println("OK (detected with marker)");
                    exitWith(0);
                    return;
                  }
                }
              }
            }
            // the agent has not initialized in 10 seconds -- exit with error code
            System.out.println("Timeout: VirtualMachine.loadAgentPath() has not finished in 10 seconds...");
            exitWith(4);
          }
        }, "Agent status checker");
        statusCheckerThread.setDaemon(true);
        statusCheckerThread.start();

        // Blocks while the agent loads. If the checker thread sees the marker first, the process
        // exits with 0 during this call.
        vm.loadAgentPath(agentLoadArg, optionsStr);
        System.out.println("OK (loadAgentPath successfully finished)");
      }
      finally {
        // Detach runs whether loadAgentPath returns or throws, before the catch blocks below
        // report the error.
        vm.detach();
      }
    }
    catch (AgentInitializationException e) {
      System.out.println("Cannot attach profiler agent to JVM: AgentInitializationException, return value=" + e.returnValue());
      e.printStackTrace(System.out);
      exitWith(2);
    }
    catch (Throwable t) {
      t.printStackTrace(System.out);
      exitWith(3);
    }
    exitWith(0);
  }
  
  /**
   * System.exit does not return, so the return statements after calls to this method exist only to
   * satisfy the compiler.
   */
  private static void exitWith(int code) {
    System.exit(code);
  }
}
