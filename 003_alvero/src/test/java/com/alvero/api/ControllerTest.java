/*
 * Tests the client side of the agent protocol, both against a real agent JVM started by
 * ProfiledApp and against hand-built responses. The first test switches CPU sampling on and off
 * through status bits and captures a snapshot into the dir option. It then feeds transferSnapshot
 * a canned reply whose announced size exceeds the bytes that follow. The second test covers
 * connection errors: nothing listening, a server thread answering with a version record, and a raw
 * packet of unknown type sent to the real agent. After that packet, a fresh Controller must still
 * work.
 */
package com.alvero.api;

import com.alvero.ProfiledApp;
import com.alvero.runtime.Packet;
import com.alvero.runtime.PresentableException;
import com.alvero.runtime.Protocol;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class ControllerTest {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void drivesAgentThroughStatusModeAndSnapshot() throws Exception {
    File dir = myTemp.newFolder();
    int port = ProfiledApp.freePort();
    Process app = ProfiledApp.startWithAgent(port, ",dir=" + dir);
    try {
      Controller controller = new Controller("localhost", port);
      // The test masks the status with CPU_TRACING to isolate the CPU mode. Zero means no CPU
      // profiling, and after startCPUSampling the masked value equals CPU_SAMPLING.
      assertEquals(0, controller.getStatus() & Controller.CPU_TRACING);
      controller.startCPUSampling(null);
      assertEquals(Controller.CPU_SAMPLING, controller.getStatus() & Controller.CPU_TRACING);
      controller.stopCPUProfiling();
      assertEquals(0, controller.getStatus() & Controller.CPU_TRACING);

      // captureSnapshot returns the file's path; the snapshot must land directly in the directory
      // given by the dir option.
      File snapshot = new File(controller.captureSnapshot(Controller.SNAPSHOT_WITHOUT_HEAP));
      assertTrue(snapshot.isFile());
      assertEquals(dir.getAbsoluteFile(), snapshot.getParentFile());

      // a transfer whose stream ends before the announced size fails
      final ByteArrayOutputStream cut = new ByteArrayOutputStream();
      // While cut is empty, the socket's stream is passed through. Once cut has been filled below,
      // each wrapped stream reads the canned response instead.
      ControllerImpl impl = new ControllerImpl("localhost", port) {
        protected InputStream wrapInputStream(InputStream stream) {
          return cut.size() == 0 ? stream : new ByteArrayInputStream(cut.toByteArray());
        }
      };
      DataOutputStream response = new DataOutputStream(cut);
      Packet.writeHeader(response);
      // The announced size is one more than the bytes that follow. For example, a 1000-byte
      // snapshot is announced as 1001, so the reader runs out one byte short.
      Packet.writeLong(response, snapshot.length() + 1);
      response.write(Files.readAllBytes(snapshot.toPath()));
      try {
        impl.transferSnapshot(snapshot.getPath(), new ControllerImpl.ChunkProcessor() {
          public void processNextChunk(long imageFileSize, byte[] b, int length) {
          }

          public File getTargetFile() {
            return null;
          }
        }, false);
        fail();
      } catch (PresentableException e) {
        // The transfer error arrives wrapped in a PresentableException; its cause carries the
        // specific message.
        assertEquals("Too short stream", e.getCause().getMessage());
      }
    } finally {
      ProfiledApp.stop(app);
    }
  }

  @Test
  public void reportsRequestErrors() throws Exception {
    int port = ProfiledApp.freePort();
    try {
      // freePort closed its socket and nothing has bound the port yet, so the connection is
      // refused.
      new Controller("localhost", port);
      fail();
    } catch (PresentableException e) {
      assertEquals("There's no application running at localhost with profiler agent configured to listen on port " + port, e.getMessage());
    }

    // an agent speaking another protocol version
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // Serves exactly one connection: it reads the client's header, replies with a header, an int
    // version and a version string, then closes. Errors are ignored because the assertions are on
    // the client side.
    Thread agent = new Thread() {
      public void run() {
        try {
          Socket socket = server.accept();
          DataInputStream in = new DataInputStream(socket.getInputStream());
          DataOutputStream out = new DataOutputStream(socket.getOutputStream());
          Packet.readHeader(in, "");
          Packet.writeHeader(out);
          // A version the client does not accept; the string written next is what the client's
          // message quotes as the agent version.
          Packet.writeInt(out, 20150402);
          Packet.writeStringNotNull(out, "newer agent");
          Packet.flush(out);
          socket.close();
        } catch (Exception ignored) {
        }
      }
    };
    agent.start();
    try {
      new Controller("localhost", server.getLocalPort());
      fail();
    } catch (PresentableException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot connect to the profiled application.\nThe application has been started with incompatible profiler agent version"));
      assertTrue(e.getMessage().endsWith("Agent version:  newer agent"));
    } finally {
      server.close();
    }

    // the real agent answers a packet type it does not know with an error the client reads as incompatibility
    Process app = ProfiledApp.startWithAgent(port, "");
    try {
      Socket socket = new Socket("localhost", port);
      try {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // A packet type the agent does not know, sent with no body.
        Packet.writeHeader(out, 999999);
        Packet.flush(out);
        // Turns the agent's error reply into a PresentableException carrying
        // INCOMPATIBLE_AGENT_MESSAGE, with the agent's own text as the cause.
        Packet.readHeaderWithStandardResponse(new DataInputStream(socket.getInputStream()));
        fail();
      } catch (PresentableException e) {
        assertEquals(Protocol.INCOMPATIBLE_AGENT_MESSAGE, e.getMessage());
        assertTrue(e.getCause().getMessage().startsWith("Unknown packet type: 999999"));
      } finally {
        socket.close();
      }
      // A new connection after the bad packet still gets a status, showing the agent kept serving.
      assertEquals(0, new Controller("localhost", port).getStatus() & Controller.CPU_TRACING);
    } finally {
      ProfiledApp.stop(app);
    }
  }
}
