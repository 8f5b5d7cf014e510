/*
 * Runs the profiler's server integration, either as a console wizard or through static helpers
 * that a caller can use directly. getIntegrations supplies the ordered list of ServerScriptTarget
 * choices. runWizard prints that list and reads the user's answers from ConsoleInput. It stores
 * the 32/64-bit choice and each agent option on the chosen target, then calls integrate. integrate
 * asks the target to turn the chosen script or config file into a new output file. It deletes that
 * file and raises a PresentableException when the target reports the input unusable. Every option
 * is added to server.options before integrate is called.
 */
package com.alvero.integration;

import com.alvero.Natives;
import com.alvero.PlatformInfo;
import com.alvero.launch.AgentLocator;
import com.alvero.runtime.PresentableException;
import com.alvero.util.Asserts;
import com.alvero.util.ConsoleInput;
import com.alvero.util.FileUtils;
import com.alvero.util.TextUtil;
import com.alvero.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerStarter {
  /**
   * Public labels for the built-in probes choice. runWizard prints them as choices 1 and 2 of step
   * 3, and only choice 2 adds probeDisableAll.
   */
  public static final String PROBES_ENABLED_TEXT = "Enabled: recommended for use in DEVELOPMENT; gives high level profiling results, but may add overhead";
  public static final String PROBES_DISABLED_TEXT = "Disabled: recommended for use in PRODUCTION to minimise overhead, or for troubleshooting";

  /**
   * Builds new target instances on each call, so is64bit or options set on one array never appear
   * in another. The list order is the menu order, numbered from 1, and GenericServer is always
   * last. With withApplet false, as runWizard passes, there are 11 entries; true inserts
   * AppletTarget right after TomcatIntegration, giving 12.
   */
  @NotNull
  public static ServerScriptTarget[] getIntegrations(boolean withApplet) {
    final List<ServerScriptTarget> integrations = new ArrayList<ServerScriptTarget>();

    integrations.add(new GeronimoServer());
    integrations.add(new GlassFishServer());
    integrations.add(new ThirdListedServer());
    integrations.add(new JettyServer());
    integrations.add(new FifthListedServer());
    integrations.add(new ResinIntegration());
    integrations.add(new TomcatIntegration());
    if (withApplet) integrations.add(new AppletTarget());
    integrations.add(new WebLogicIntegration());
    integrations.add(new WebSphereIntegration());
    integrations.add(new WebSphereLibertyServer());
    integrations.add(new GenericServer());

    return integrations.toArray(new ServerScriptTarget[integrations.size()]);
  }

  @NotNull
  public static String integrate(@NotNull ServerScriptTarget target, @NotNull File startupScriptFile) {
    // These checks enforce the @NotNull contract at run time, so a null fails here with the
    // parameter named rather than somewhere inside the target.
    if (target == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (startupScriptFile == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    try {
      // The shown targets return false before writing anything when the input is not recognised,
      // and write the output file when they return true.
      final boolean enabled = target.enableProfiling(startupScriptFile);

      final File newScriptFile = target.getOutputFile(startupScriptFile);
      // A rewritten shell script must be runnable directly on Unix-like systems; Windows has no
      // executable bit to set.
      if (!PlatformInfo.isWindows) FileUtils.makeExecutable(newScriptFile);

      // On a false result, any output file is removed so no leftover appears beside the original,
      // and the user gets an explanation instead of a stack trace.
      if (!enabled) {
        FileUtils.deleteFile(newScriptFile);
        throw new PresentableException("Cannot automatically create " + target.getOptionsText() + " startup script.\n\n" +
            "The selected file is not a proper startup script for " + target.getOptionsText() + ",\n" +
            "is from unexpected version of the server, or is manually modified in the way that\n" +
            "prevents its further automatic modification.\n\n" +
            "Please note that you can easily enable profiling manually as described\n" +
            "in the Help, section \"Enabling profiling manually\".");
      }
    } catch (IOException ex) {
      // Read or write failures are wrapped so runWizard can print a readable message and then the
      // cause's stack trace.
      throw new PresentableException("Cannot create startup script", ex);
    }
    // Reached only on success; the instructions are derived from the input file, e.g.
    // ResinIntegration names the profiled copy in the same directory.
    return target.getInstructions(startupScriptFile);
  }

  @Nullable
  public static String getSpacesInPathWarning() {
    // The warning is produced only off Windows and only when the install path holds a space, e.g.
    // /opt/profiler gives null while /opt/my tools/profiler gives the text.
    if (PlatformInfo.isWindows) return null;
    final File profilerDir = AgentLocator.getInstallDir();
    final String absolutePath = profilerDir.getAbsolutePath();
    if (!absolutePath.contains(" ")) return null;
    return "The profiler is installed to a directory with spaces in its name:\n" + absolutePath + "\n\n" +
        "This can cause problems integrating with some servers.\n\n" +
        "It is strongly recommended that you re-install the profiler\n" +
        "to a directory without space characters in its name, and\n" +
        "then repeat the integration.";
  }

  public static void runWizard() {
    // Every prompt loop below reuses this message.
    final String invalidNumber = "The entered number is incorrect. Please re-enter.";

    final String spacesInPathWarning = getSpacesInPathWarning();

    if (spacesInPathWarning != null) {
      System.out.println("\n\n******* WARNING! *******\n\n");
      System.out.println(spacesInPathWarning);
      System.out.println("0) Exit and re-install (recommended)");
      System.out.println("1) Continue anyway (NOT recommended)");
      // Each prompt loop follows one pattern: 0 ends the wizard with no file written, a listed
      // number moves on, and any other number reprints invalidNumber and reads again.
      while (true) {
        int choice = ConsoleInput.readInt();
        if (choice == 0) {
          System.out.println("Exited");
          return;
        }
        if (choice == 1) {
          break;
        }
        System.out.println(invalidNumber);
      }
    }

    // withApplet is false, so the applet target never appears in the console menu.
    final ServerScriptTarget[] servers = getIntegrations(false);

    System.out.println("Choose server to integrate with:");
    for (int i = 0; i < servers.length; i++) {
      System.out.println((i + 1) + ") " + servers[i].getOptionsText());
    }
    System.out.println("Enter number which corresponds to your server (0 to exit) and press Enter:");

    final ServerScriptTarget server;

    while (true) {
      int choice = ConsoleInput.readInt();
      if (choice == 0) {
        System.out.println("Exited");
        return;
      }
      // Menu numbers are 1-based: entering 3 selects servers[2], the third listed target.
      if (choice >= 1 && choice <= servers.length) {
        server = servers[choice - 1];
        break;
      }
      System.out.println(invalidNumber);
    }

    // This is asked only when profiling is allowed. Choice 1 sets server.is64bit to false and 2
    // sets it to true; otherwise is64bit keeps its current value.
    if (ProfilingAvailability.isProfilingAllowed()) {
      System.out.println("Please specify whether the server runs on a 32-bit JVM or a 64-bit JVM.");
      System.out.println("Hint: If you are not sure what to choose, choose \"32-bit JVM\". " +
          "If with this choice the server does not start with profiling, " +
          "re-run the integration and choose \"64-bit Java\" option.");
      System.out.println("1) 32-bit JVM");
      System.out.println("2) 64-bit JVM");

      while (true) {
        int choice = ConsoleInput.readInt();
        if (choice == 0) {
          System.out.println("Exited");
          return;
        }
        if (choice == 1) {
          server.is64bit = false;
          break;
        }
        if (choice == 2) {
          server.is64bit = true;
          break;
        }
        System.out.println(invalidNumber);
      }
    }

    final String startupScript;

    // GenericServer has no file to rewrite, so no path is asked for; startupScript stays null and
    // is read only in the non-generic branch at the end.
    if (server instanceof GenericServer) {
      startupScript = null;
    } else {
      // The prompt is the target's description, flattened to one line and passed through
      // removeUnderscore; a non-generic target without a description fails the assertion.
      String msg = server.description;
      if (msg == null) Asserts.fail();
      msg = TextUtil.replaceAll(msg, "\n", " ");
      msg = Util.removeUnderscore(msg);
      System.out.println(msg);

      while (true) {
        String name = ConsoleInput.readLine();
        // Blank input just reads again with no message. Existence is the only check here; whether
        // the file suits the target is decided later by enableProfiling.
        if (name.isEmpty()) continue;
        File f = new File(name);
        if (f.exists()) {
          startupScript = name;
          break;
        } else {
          System.out.println("Sorry, file \"" + name + "\" does not exist");
        }
      }

    }

    // 2. Choose startup options
    System.out.println();

    {
      // Steps 1 to 4 each add at most one fixed option to server.options.
      System.out.println("Startup options configuration: step 1 of 5");
      System.out.println("Should option 'disablestacktelemetry' be specified?");
      System.out.println("1) Yes (recommended to minimize profiling overhead in production)");
      System.out.println("2) No");
      while (true) {
        int choice = ConsoleInput.readInt();
        if (choice == 0) {
          System.out.println("Exited");
          return;
        }
        if (choice == 1) {
          server.options.addOption(AgentOptions.disableStackTelemetry);
          break;
        }
        if (choice == 2) {
          break;
        }
        System.out.println(invalidNumber);
      }
    }

    {
      System.out.println("Startup options configuration: step 2 of 5");
      System.out.println("Should option 'disableexceptiontelemetry' be specified?");
      System.out.println("1) Yes (recommended to minimize profiling overhead in production)");
      System.out.println("2) No");
      while (true) {
        int choice = ConsoleInput.readInt();
        if (choice == 0) {
          System.out.println("Exited");
          return;
        }
        if (choice == 1) {
          server.options.addOption(AgentOptions.disableExceptionTelemetry);
          break;
        }
        if (choice == 2) {
          break;
        }
        System.out.println(invalidNumber);
      }
    }

    {
      System.out.println("Startup options configuration: step 3 of 5");
      System.out.println("Built-in probes:");
      System.out.println();
      System.out.println("1) " + PROBES_ENABLED_TEXT);
      System.out.println("2) " + PROBES_DISABLED_TEXT);
      System.out.println();
      System.out.println("Hint: It's recommended to choose #1 in development and #2 in production.\n" +
          "If choosing #1 makes profiling overhead big or there are startup issues, re-run the integration and choose #2.");
      while (true) {
        int choice = ConsoleInput.readInt();
        if (choice == 0) {
          System.out.println("Exited");
          return;
        }
        if (choice == 1) {
          break;
        }
        if (choice == 2) {
          // Unlike steps 1, 2 and 4, this step adds its option on choice 2, because the option
          // turns the probes off.
          server.options.addOption(AgentOptions.probeDisableAll);
          break;
        }
        System.out.println(invalidNumber);
      }
    }

    {
      System.out.println("Startup options configuration: step 4 of 5");
      System.out.println("Should option 'delay=10000' be specified?");
      System.out.println("1) Yes (recommended)");
      System.out.println("2) No");
      while (true) {
        int choice = ConsoleInput.readInt();
        if (choice == 0) {
          System.out.println("Exited");
          return;
        }
        if (choice == 1) {
          server.options.addOption(AgentOptions.delay);
          break;
        }
        if (choice == 2) {
          break;
        }
        System.out.println(invalidNumber);
      }
    }

    final String additionalOptions;

    {
      // The label lets the invalid-option prompt below restart step 5 from its inner loop.
      optionsInput:
      while (true) {
        System.out.println("Startup options configuration: step 5 of 5");
        System.out.println("Please specify comma-separated list of additional startup options, or press Enter for no additional options:");
        final String userOptionsText = ConsoleInput.readLine();
        // Validation runs on a throwaway AgentOptions built from the current option string, so
        // text the user rejects never reaches server.options. An empty result from
        // validateStartupOptions means the combined string is accepted.
        AgentOptions copy = new AgentOptions(server.options.toOptionString());
        copy.addOptions(userOptionsText);
        String invalidOption = Natives.validateStartupOptions(copy.toOptionString());
        if (invalidOption.isEmpty()) {
          additionalOptions = userOptionsText;
          break;
        }
        System.out.println("\n\n******* WARNING! *******\n\n");
        System.out.println("Invalid option: " + invalidOption);
        System.out.println();
        System.out.println("There are invalid option(s) specified.");
        System.out.println("1) Re-enter the options (recommended)");
        System.out.println("2) Ignore and continue (profiled application may not start)");
        // Choice 1 jumps back to the outer labeled loop and asks for step 5 again. Choice 2 leaves
        // this inner loop, and the unvalidated text is then kept.
        while (true) {
          int choice = ConsoleInput.readInt();
          if (choice == 0) {
            System.out.println("Exited");
            return;
          }
          if (choice == 1) {
            continue optionsInput;
          }
          if (choice == 2) {
            break;
          }
          System.out.println(invalidNumber);
        }
        additionalOptions = userOptionsText;
        break;
      }
    }

    // Write final options
    server.options.addOptions(additionalOptions);

    // For GenericServer nothing is written: the user gets the JVM options built from the collected
    // settings, framed by the class's hint and help texts.
    if (server instanceof GenericServer) {
      System.out.println();
      System.out.println(GenericServer.serverHint);
      System.out.println();
      System.out.println(server.buildJvmOptions());
      System.out.println();
      System.out.println(GenericServer.configHelp);
    } else {
      // 3. Integrate
      try {
        // Errors are printed instead of propagated so the wizard ends normally. A
        // PresentableException shows its message, plus the trace of any wrapped cause.
        final String msg = ProfilerStarter.integrate(server, new File(startupScript));
        System.out.println(msg);
      } catch (PresentableException e) {
        System.out.println(e.getMessage());
        final Throwable cause = e.getCause();
        if (cause != null) {
          cause.printStackTrace();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

}
