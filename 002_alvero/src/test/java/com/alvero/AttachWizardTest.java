/*
 * Launches a second JVM running Target and waits for its first output byte. It then drives
 * AttachWizard twice with console input and output redirected. The first run attaches by the
 * target's PID with a port option and checks that the port then accepts connections. The second
 * run has no PID and checks that the target appears in the list and that answering 0 exits. The
 * target is destroyed afterwards, forcibly if it has not ended within ten seconds.
 */
package com.alvero;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Attaches the 002 native stand-in to a separate JVM through the wizard.
 */
public class AttachWizardTest {
  private static final String AGENT = "../stubs/target/native/002/libyjpagent.so";

  /** The JVM attached to: it says so once its main runs, then waits. */
  public static final class Target {
    public static void main(String[] args) throws Exception {
      System.out.println("ready");
      Thread.sleep(60000);
    }
  }

  @Test
  public void attachesByPidAndListsJvmsWithoutOne() throws Exception {
    System.setProperty("yjp.agent.path", new File(AGENT).getAbsolutePath());
    String java = System.getProperty("java.home") + "/bin/java";
    Process target = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Target.class.getName()).start();
    try {
      // Blocks until Target prints its first byte, so the attach happens only once the target's
      // main is running.
      target.getInputStream().read();
      String pid = String.valueOf(target.pid());
      int port;
      // Binding to port 0 picks a free loopback port. The socket is closed again so the agent
      // started in the target can bind that port.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        port = socket.getLocalPort();
      }
      String out = run(pid, "port=" + port, "");
      assertTrue(out, out.contains("PID: " + pid + "\n") && out.contains("startupOptions: port=" + port + "\n"));
      assertTrue(out, out.contains("OK (loadAgentPath successfully finished)"));
      // the agent started in the target with the options: it listens on the port
      new Socket(InetAddress.getLoopbackAddress(), port).close();

      // without a PID: the list holds the target; "0" exits
      out = run(null, null, "0\n");
      assertTrue(out, out.contains(") " + pid + " " + Target.class.getName()));
      assertTrue(out, out.endsWith("Exited\n"));
    } finally {
      target.destroy();
      if (!target.waitFor(10, TimeUnit.SECONDS)) target.destroyForcibly();
    }
  }

  private static String run(String pid, String options, String input) {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The given text is everything the wizard reads from System.in. The original streams are
    // restored in finally even if attach throws.
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    System.setOut(new PrintStream(buf, true));
    try {
      AttachWizard.attach(pid, options);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return buf.toString();
  }
}
