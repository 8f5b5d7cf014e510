/*
 * Starts one JVM for the whole class, running this class's main under the agent with a free
 * loopback port, a session name and a snapshot directory. The tests then check the agent's HTTP
 * answers, the client controller's round trip and a truncated snapshot transfer. Two more tests
 * call HTTPServer and Callback directly in this JVM. The port, process and snapshot directory are
 * set once in startAgent, and stopAgent ends the process. ourReplyLimit is shared with the
 * controller's stream wrapper and must be put back to -1 after use.
 */
package com.alvero.runtime;

import com.alvero.api.ControllerImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts a JVM with 002's agent (the native stand-in) on a free loopback port and talks to it as the
 * browser and the client do.
 */
public class AgentTest {
  private static Process ourProcess;
  private static int ourPort;
  private static File ourSnapshotDir;
  /** Bytes a reply may bring before its stream ends early; negative: no limit. */
  private static long ourReplyLimit = -1;

  /** The profiled program: it only waits. */
  public static void main(String[] args) throws InterruptedException {
    // Sleeps practically forever, so the agent keeps serving until stopAgent destroys the process.
    Thread.sleep(Long.MAX_VALUE);
  }

  @BeforeClass
  public static void startAgent() throws Exception {
    // Port 0 asks the system for a free port. It is closed at once so the child JVM's agent can
    // bind it.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      ourPort = socket.getLocalPort();
    }
    ourSnapshotDir = new File("target/agent-test-snapshots").getAbsoluteFile();
    ourSnapshotDir.mkdirs();
    String agent = new File("../stubs/target/native/002/libyjpagent.so").getAbsolutePath();
    // The child's output and errors both go to target/agent-test.log, where a failed start can be
    // read.
    ourProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-agentpath:" + agent + "=port=" + ourPort + ",sessionname=AgentTest,dir=" + ourSnapshotDir,
      "-cp", System.getProperty("java.class.path"), AgentTest.class.getName())
      .redirectErrorStream(true).redirectOutput(new File("target/agent-test.log")).start();
    // Polls every 100 ms until the agent accepts a connection. The last failure is rethrown after
    // 101 attempts (about ten seconds of sleeping) or as soon as the child process has exited.
    for (int i = 0; ; i++) {
      try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), ourPort)) {
        return;
      } catch (java.io.IOException e) {
        if (i == 100 || !ourProcess.isAlive()) throw e;
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopAgent() throws InterruptedException {
    // Nothing to stop when startAgent failed before the process was created.
    if (ourProcess == null) return;
    ourProcess.destroy();
    if (!ourProcess.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) ourProcess.destroyForcibly();
  }

  private static String http(String request) throws Exception {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ourPort)) {
      OutputStream out = socket.getOutputStream();
      out.write(request.getBytes(StandardCharsets.US_ASCII));
      out.flush();
      InputStream in = socket.getInputStream();
      // readAllBytes returns only at end of stream, so each call waits for the agent to close the
      // connection after its reply.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void statusPage() throws Exception {
    String page = http("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
    assertTrue(page, page.startsWith("HTTP/1.1 200"));
    assertTrue(page, page.contains("Agent Summary"));
    assertTrue(page, page.contains("AgentTest"));
    assertTrue(page, page.contains(String.valueOf(ourProcess.pid())));
  }

  @Test
  public void httpErrors() throws Exception {
    // A path other than / is redirected to the root, on the host and port given in the Host
    // header.
    String moved = http("GET /other HTTP/1.1\r\nHost: localhost:" + ourPort + "\r\n\r\n");
    assertTrue(moved, moved.startsWith("HTTP/1.1 301"));
    assertTrue(moved, moved.toLowerCase().contains("location: http://localhost:" + ourPort + "/"));
    String put = http("PUT / HTTP/1.1\r\nHost: localhost\r\n\r\n");
    assertTrue(put, put.startsWith("HTTP/1.1 501"));
    String malformed = http("GARBAGE-REQUEST-LINE\r\n\r\n");
    assertTrue(malformed, malformed.startsWith("HTTP/1.1 400"));
  }

  @Test
  public void clientRoundTrip() {
    ControllerImpl controller = new ControllerImpl("localhost", ourPort) {
      @Override
      protected InputStream wrapInputStream(InputStream is) {
        // A negative limit means the reply stream is used unwrapped.
        if (ourReplyLimit < 0) return is;
        return new FilterInputStream(is) {
          private long myLeft = ourReplyLimit;

          @Override
          public int read(byte[] b, int off, int len) throws IOException {
            // Each read is capped at the bytes still allowed. Once myLeft reaches 0, the wrapper
            // reports end of stream.
            int n = myLeft > 0 ? in.read(b, off, (int) Math.min(len, myLeft)) : -1;
            if (n > 0) myLeft -= n;
            return n;
          }
        };
      }
    };
    assertEquals("AgentTest", controller.getSessionName());
    assertEquals(ourProcess.pid(), controller.getPID());
    controller.startCPUProfiling(4, null);
    // Masks status bits 0x100C. After starting with mode 4, only the 4 bit among them is set, and
    // none is set after stopping.
    assertEquals(4, controller.getStatus() & 0x100C);
    controller.stopCPUProfiling();
    assertEquals(0, controller.getStatus() & 0x100C);
    String snapshot = controller.captureSnapshot(0, "", "", null);
    assertTrue(snapshot, new File(snapshot).isFile());
    assertEquals(ourSnapshotDir, new File(snapshot).getParentFile());
    assertEquals(snapshot, controller.getTransferrableSnapshots()[0].myFilePath);

    // a transfer whose stream ends one byte short (after the 20 bytes of header and length) fails
    final File file = new File(snapshot);
    // For example, a 1000-byte snapshot gives a limit of 1019, so the stream ends just before the
    // file's last byte.
    ourReplyLimit = 20 + file.length() - 1;
    try {
      controller.transferSnapshot(snapshot, new ControllerImpl.ChunkProcessor() {
        public void processNextChunk(long fileSize, byte[] buffer, int length) {
        }

        public File getTargetFile() {
          return file;
        }
      }, false);
      fail("a truncated transfer must fail");
    } catch (PresentableException e) {
      assertEquals("Too short stream", e.getCause().getMessage());
    } finally {
      // Reset so that later controllers in this JVM read unlimited replies.
      ourReplyLimit = -1;
    }
  }

  /** Header values arrive as sent; a form body is read whatever charset its content type names. */
  @Test
  public void requestHeadersAndFormBody() throws Exception {
    // An array lets the lambda hand the parsed request back to the test.
    final HTTPServer.HTTPRequest[] seen = new HTTPServer.HTTPRequest[1];
    String body = "name=Box&size=2";
    String request = "POST / HTTP/1.1\r\nHost: MyHost\r\nCookie: id=AbC\r\n"
      + "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    new HTTPServer().processHttpRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.US_ASCII)),
      new ByteArrayOutputStream(), (r, response) -> { seen[0] = r; return true; }, false);
    assertEquals("AbC", seen[0].getCookie("id"));
    assertEquals("http://MyHost/", seen[0].getFullURL("/"));
    assertEquals("Box", seen[0].myParams.get("name"));
  }

  @Test
  public void commandLineKeepsEveryArgument() {
    String[] args = {"java", "-Dname=a b", "\"a b", "-jar", "x.jar"};
    // Arguments with a space but no quote are wrapped in quotes. The one already holding a quote
    // character is kept as it is.
    assertEquals("java \"-Dname=a b\" \"a b -jar x.jar", Callback.getCommandLineSpaceSeparated(args));
  }
}
