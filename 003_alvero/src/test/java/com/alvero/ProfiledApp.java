package com.alvero;

import com.alvero.api.Controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A JVM for the tests to profile (it sleeps until stopped), and the helpers that start JVMs with
 * this module's classes and the native agent stand-in.
 */
public final class ProfiledApp {
  /**
   * Relative to the working directory, so tests must run from the module directory.
   */
  public static final String AGENT = new File("../stubs/target/native/003/libyjpagent.so").getAbsolutePath();

  public static void main(String[] args) throws InterruptedException {
    // start() returns as soon as the first byte of this line arrives.
    System.out.println("ready");
    System.out.flush();
    // Outlasts any test. stop() ends the process earlier.
    Thread.sleep(120000);
  }

  public static int freePort() throws IOException {
    // Port 0 lets the OS pick. The socket is closed before returning, so the port is free but not
    // reserved.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    try {
      return socket.getLocalPort();
    } finally {
      socket.close();
    }
  }

  /**
   * Starts a JVM with the given JVM options, this module's classes, and the main class and arguments.
   */
  public static Process java(String... args) throws IOException {
    List<String> command = new ArrayList<String>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    // Relative to the working directory. test-classes is needed for test main classes such as
    // ProfiledApp.
    command.add(new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath());
    command.addAll(Arrays.asList(args));
    // stderr is merged into stdout, so output() sees both.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /**
   * Starts this class with the agent on the given port and waits until the agent answers.
   */
  public static Process startWithAgent(int port, String moreOptions) throws Exception {
    // moreOptions is appended right after the port, so it must start with a comma or be empty.
    Process process = java("-agentpath:" + AGENT + "=port=" + port + moreOptions, ProfiledApp.class.getName());
    try {
      connect(port);
    } catch (Exception e) {
      stop(process);
      throw e;
    }
    return process;
  }

  public static Controller connect(int port) throws Exception {
    for (int i = 0; ; i++) {
      try {
        return new Controller("localhost", port);
      } catch (Exception e) {
        // 101 attempts, 100 ms apart (about 10 s). After that the last error propagates.
        if (i == 100) throw e;
        Thread.sleep(100);
      }
    }
  }

  /**
   * Starts this class without the agent and waits until its main runs.
   */
  public static Process start() throws Exception {
    Process process = java(ProfiledApp.class.getName());
    // Blocks until the child prints. Returns -1 if the child exits first.
    process.getInputStream().read();
    return process;
  }

  public static String output(Process process) throws Exception {
    InputStream in = process.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // Drains the stream before waitFor, so a child filling the pipe cannot block.
    for (int read; (read = in.read(buf)) != -1; ) out.write(buf, 0, read);
    process.waitFor();
    return out.toString();
  }

  public static void stop(Process process) throws InterruptedException {
    process.destroy();
    // Asks politely first, then kills the process if it has not exited within 10 s.
    if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
  }
}
