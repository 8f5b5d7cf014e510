/*
 * Loads the profiler agent into a running JVM through the attach API. The PID is either given or
 * chosen on the console from VirtualMachine.list(). The agent library path comes from AgentLocator
 * for this process's data model. The PID, path and options are printed, then the wizard attaches,
 * loads the agent by path and detaches. Errors are printed to standard output instead of being
 * thrown, so attach returns normally whether or not loading worked.
 */
package com.alvero;

import com.alvero.launch.AgentLocator;
import com.alvero.util.ConsoleInput;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.util.List;

/**
 * Console wizard of the launcher's -attach mode: loads the profiler agent into a running JVM through
 * the attach API and reports each step the way {@code com.alvero.Attach} does.
 */
public final class AttachWizard {
    /**
     * Without a PID the local JVMs are listed and one is chosen on the console (0 exits). Null options
     * mean none.
     */
    public static void attach(String pid, String options) {
        if (pid == null) {
            final List<VirtualMachineDescriptor> vms = VirtualMachine.list();
            System.out.println("Choose the JVM to attach to:");
            for (int i = 0; i < vms.size(); i++) {
                // The list is numbered from 1 so that 0 is free to mean exit.
                System.out.println((i + 1) + ") " + vms.get(i).id() + " " + vms.get(i).displayName());
            }
            System.out.println("Enter number which corresponds to the JVM (0 to exit) and press Enter:");
            // Keeps asking until a number in range is entered; any other nonzero number prints a
            // hint and asks again.
            while (pid == null) {
                int choice = ConsoleInput.readInt();
                if (choice == 0) {
                    System.out.println("Exited");
                    return;
                }
                if (choice >= 1 && choice <= vms.size()) {
                    pid = vms.get(choice - 1).id();
                } else {
                    System.out.println("The entered number is incorrect. Please re-enter.");
                }
            }
        }
        // isDataModel64 is evaluated in this launcher process, not in the target JVM.
        final String agentPath = AgentLocator.getAgentLibraryPath(AgentLocator.isDataModel64());
        final String optionsStr = options != null ? options : "";
        System.out.println("PID: " + pid);
        System.out.println("path_to_agent: " + agentPath);
        System.out.println("startupOptions: " + optionsStr);
        try {
            VirtualMachine vm = VirtualMachine.attach(pid);
            System.out.println("VirtualMachine: " + vm);
            try {
                System.out.println("Waiting the agent to load...");
                // loadAgentPath blocks until the agent's initialization returns; a nonzero result
                // arrives as AgentInitializationException, whose return value is printed below.
                vm.loadAgentPath(agentPath, optionsStr);
                System.out.println("OK (loadAgentPath successfully finished)");
            } finally {
                // detach sits in finally so that the attach connection is released even when
                // loading throws.
                vm.detach();
            }
        } catch (AgentInitializationException e) {
            System.out.println("Cannot attach profiler agent to JVM: AgentInitializationException, return value=" + e.returnValue());
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
