/*
 * Client side of a request/reply protocol with a profiler agent listening on a TCP host and port.
 * Each operation wraps its packet exchange in a Communication and hands it to execute, which opens
 * a socket for the call and binds its streams to the calling thread so nested calls, such as those
 * made by runBatch's batch, reuse them; it closes everything afterwards and turns any failure into
 * a PresentableException. The constructor performs a handshake that checks the agent's release
 * stamp and stores session data, then cacheStatuses refreshes the values the *Cached getters
 * return without network traffic. Requests follow one order: header, payload, flush, then read the
 * reply.
 */
package com.alvero.api;

import com.alvero.AgentSettings;
import com.alvero.Constants;
import com.alvero.runtime.Agent;
import com.alvero.runtime.FrozenThreadInfo;
import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;
import com.alvero.runtime.PresentableException;
import com.alvero.runtime.StackTraceElementRes;
import com.alvero.runtime.ThreadInfoRes;
import com.alvero.runtime.TransferrableSnapshotInfo;
import com.alvero.util.Asserts;
import com.alvero.util.ValueBox;
import com.alvero.util.ArrayUtil;
import com.alvero.util.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ControllerImpl {
  /**
   * Passed by cacheStatuses to getFrozenThreads: 10*1000 gives 10000 ms, sent to the agent with
   * the frozen-threads request.
   */
  public static final int DEADLOCK_DETECTOR_FRAME_MATURITY_THRESHOLD_MS = 10*1000;

  /**
   * When non-null, getActualHostAndPort reports this instead of host:port.
   */
  public String myRemoteHostAndPort;
  public Object myProxy;
  protected final String host;
  protected final int port;
  /**
   * Last value fetched by getStatus; getStatusCached returns it without contacting the agent.
   */
  private long status;
  /**
   * Package-visible so OomeDumperStatusCommunication can write it while updateOOMEDumperStatus
   * runs.
   */
  boolean oomeDumperActive;
  private AllocationRecordingSettings allocationRecordingSettings;
  private String triggers;
  private String sessionName;
  private String snapshotNameFormat;
  private long sessionId;
  /**
   * Bit set received in the handshake; hasCapabilities tests bits against it.
   */
  private long capabilities;
  private String hostId;
  private boolean connected;
  /**
   * Streams of the connection currently open on that thread; non-null only while execute is
   * running a handler on it, which is how a nested execute detects that it can reuse the
   * connection.
   */
  private ThreadLocal<DataOutputStream> outputStreams;
  private ThreadLocal<DataInputStream> inputStreams;
  private String agentVersion;
  private String possibleSnapshotDir;

  private int pid;
  private int telemetryLimit;
  /**
   * Starts at FIRST_EVENT_TABLE and grows to one past the highest table index the agent has
   * described; sent with each event table update request.
   */
  private int eventTableCount;
  /**
   * Slot i holds the description of table FIRST_EVENT_TABLE + i; a slot stays null until the agent
   * describes that table.
   */
  private final String[] eventTableDescriptions = new String[Constants.EVENT_TABLE_COUNT - Constants.FIRST_EVENT_TABLE];
  /**
   * Filled by cacheStatuses; getFrozenThreadsCached maps a null here to FrozenThreadInfo.EMPTY.
   */
  private FrozenThreadInfo[] frozenThreads;
  /**
   * Runnables registered by callers, run in insertion order by executeOnCloseHooks.
   */
  private final ArrayList<Runnable> onCloseHooks = new ArrayList<Runnable>();

  public String getActualHostAndPort() {
    // Example: host "localhost", port 10001 and no override give "localhost:10001".
    return myRemoteHostAndPort != null ? myRemoteHostAndPort : host + ":" + port;
  }

  public String getActualHost() {
    return Strings.getFirstToken(getActualHostAndPort(), ":");
  }

  /**
   * Validates the port before any connection, then runs the handshake and caches statuses, and
   * only then marks the controller connected; a failure at any step throws, so no instance is
   * returned.
   */
  public ControllerImpl(String host, int port) throws PresentableException {
    // Set before the handshake so the first updateEventTableInfo, run from cacheStatuses, sends
    // FIRST_EVENT_TABLE as the known count.
    eventTableCount = Constants.FIRST_EVENT_TABLE;
    // Ports such as 0 or 70000 are rejected here, before a socket is opened.
    if (port < 1 || port > 65535) {
      throw new PresentableException("Port number " + port + " is invalid. It must be in range 1-65535.");
    }
    this.host = host;
    this.port = port;
    // Must exist before the first execute, which reads them to decide whether to open a
    // connection.
    outputStreams = new ThreadLocal<DataOutputStream>();
    inputStreams = new ThreadLocal<DataInputStream>();
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws Exception {
        Packet.writeHeader(output, Protocol.PACKET_GET_AGENT_INFO_REQ);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);

        // The reply fields arrive back to back, so they must be read in exactly this order; the
        // version string is read before the stamp is checked so the error can show it.
        int agentControllerVersionInt = Packet.readInt(input);

        agentVersion = Packet.readStringNotNull(input);

        // Any stamp other than RELEASE_STAMP_2014 aborts the handshake; toPresentableException
        // returns a PresentableException unchanged, so this message reaches the caller as written.
        if (agentControllerVersionInt != AgentSettings.RELEASE_STAMP_2014) {
          throw new PresentableException("Cannot connect to the profiled application.\n" +
            "The application has been started with incompatible profiler agent version:\n\n" +
            "Client version: " + AgentSettings.agentVersionString + "\n" +
            "Agent version:  " + agentVersion);
        }

        capabilities = Packet.readLong(input);

        // Empty strings from the agent are replaced by fallbacks: host:port for the session name,
        // Agent.DEFAULT_SNAPSHOT_NAME_FORMAT for the name format.
        sessionName = Strings.notEmpty(Packet.readStringNotNull(input), host + ":" + port);
        snapshotNameFormat = Strings.notEmpty(Packet.readStringNotNull(input), Agent.DEFAULT_SNAPSHOT_NAME_FORMAT);

        sessionId = Packet.readLong(input);
        hostId = Packet.readStringNotNull(input);
        possibleSnapshotDir = Packet.readStringNotNull(input);
        pid = Packet.readInt(input);
        telemetryLimit = Packet.readInt(input);
      }
    });
    // Reached only when the handshake returned normally, and sessionName is assigned only inside
    // that handler.
    if (sessionName == null) {
      Asserts.fail();
    }
    // Runs further requests, each on its own connection, before connected becomes true.
    cacheStatuses();
    connected = true;
  }

  /**
   * Refreshes every cached value in six separate requests, each opening its own connection unless
   * called inside another execute on this thread; getStatus and getTriggers are called for the
   * fields they set, and their return values are dropped.
   */
  public void cacheStatuses() {
    getStatus();
    updateOOMEDumperStatus();
    updateEventTableInfo();
    updateAllocationSettings();
    getTriggers();
    // Uses the fixed 10000 ms threshold, independent of any value callers pass to
    // getFrozenThreads.
    frozenThreads = getFrozenThreads(DEADLOCK_DETECTOR_FRAME_MATURITY_THRESHOLD_MS);
  }

  public final String getPossibleSnapshotDir() {
    return possibleSnapshotDir;
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Only clears the flag; no socket is held between calls, so there is nothing to close here.
   */
  public void setDisconnected() {
    connected = false;
  }

  /**
   * One request/reply exchange; perform receives streams already connected to the agent, and
   * anything it throws is converted by execute.
   */
  interface Communication {
    void perform(DataInputStream input, DataOutputStream output) throws Exception;
  }

  /**
   * When this call opened the socket, the streams are unbound from the thread and closed in the
   * order input, output, socket, even if the handler throws, so a later call on the same thread
   * opens a fresh connection. Every Throwable, errors included, is rethrown as a
   * PresentableException.
   */
  private void execute(Communication handler) throws PresentableException {
    try {
      // a nested call on the same thread reuses the open streams, otherwise a new connection is made
      DataInputStream input = inputStreams.get();
      DataOutputStream output = outputStreams.get();
      // Reuse needs both streams; if either is missing a new socket is opened.
      boolean createStreams = (input == null || output == null);
      Socket socket = null;
      if (createStreams) {
        // An unknown host or a refused connection fails here and is mapped by
        // toPresentableException.
        socket = new Socket(host, port);
      }
      try {
        DataOutputStream outputNew = output;
        if (createStreams) {
          // The output is buffered, so a handler must call Packet.flush before reading a reply or
          // the request may still sit in the buffer.
          outputNew = new DataOutputStream(new BufferedOutputStream(wrapOutputStream(socket.getOutputStream())));
          // Binding to the thread lets an execute started by the handler, as in runBatch, write to
          // this same connection.
          outputStreams.set(outputNew);
        }
        try {
          DataInputStream inputNew = input;
          if (createStreams) {
            inputNew = new DataInputStream(new BufferedInputStream(wrapInputStream(socket.getInputStream())));
            inputStreams.set(inputNew);
          }
          try {
            handler.perform(inputNew, outputNew);
          } finally {
            if (createStreams) {
              // Unbound before closing so no later call on this thread picks up a closed stream.
              inputStreams.set(null);
              inputNew.close();
            }
          }
        } finally {
          if (createStreams) {
            outputStreams.set(null);
            outputNew.close();
          }
        }
      } finally {
        if (createStreams) {
          socket.close();
        }
      }
    } catch (Throwable e) {
      throw toPresentableException(e);
    }
  }

  /**
   * Extension points for subclasses to wrap the raw socket streams; both return the stream
   * unchanged here.
   */
  protected InputStream wrapInputStream(InputStream stream) {
    return stream;
  }

  protected OutputStream wrapOutputStream(OutputStream stream) {
    return stream;
  }

  /**
   * Checks in order: unknown host, an existing PresentableException returned as is, an IOException
   * whose message starts with "Connection refused" or "Connection reset", and finally a generic
   * message that adds an incompatibility hint and keeps the cause.
   */
  private PresentableException toPresentableException(Throwable e) {
    if (e instanceof UnknownHostException) {
      return new PresentableException("Cannot connect to host " + host);
    }
    if (e instanceof PresentableException) {
      return (PresentableException)e;
    }
    if (e instanceof IOException) {
      String message = e.getMessage();
      // Matching is on the message prefix, so differently worded messages fall through to the
      // generic case below.
      if (message != null && (message.startsWith("Connection refused") || message.startsWith("Connection reset"))) {
        return new PresentableException("There's no application running at " + host + " with profiler agent configured to listen on port " + port);
      }
    }
    return new PresentableException("There's no application running at " + host + " with profiler agent configured to listen on port " + port + "\n" +
        "or profiler agent is incompatible with current version of profiler", e);
  }

  public final String getHost() {
    return host;
  }

  public final int getPort() {
    return port;
  }

  public String getHostID() {
    return hostId;
  }

  /**
   * Fetches the status word, stores it in status and returns it, so getStatusCached then returns
   * the same value.
   */
  public final long getStatus() throws PresentableException {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_GET_STATUS_REQ);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        status = Packet.readLong(input);
      }
    });
    return status;
  }

  public final long getSessionID() {
    return sessionId;
  }

  public final String getSessionName() {
    return sessionName;
  }

  public final String getSnapshotNameFormat() {
    return snapshotNameFormat;
  }

  public final void startCPUProfiling(final long mode, final String filtersConstraints) {
    // The mode must include CPU_TIMES_BIT and no bit outside CPU_PROFILING; a bad mode throws
    // before any connection is made.
    if ((mode & ProfilingModesExt.CPU_TIMES_BIT) == 0 || (mode & ~ProfilingModesExt.CPU_PROFILING) != 0) {
      throw new IllegalArgumentException("bad mode: " + mode);
    }
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_START_CPU_PROFILING_REQ);
        Packet.writeLong(output, mode);
        // filtersConstraints may be null and is sent with the nullable string encoding.
        Packet.writeStringNullable(output, filtersConstraints);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public final void calibrate(boolean precise) {
    execute(new CalibrateCommunication(this, precise));
  }

  public final void retransformClassesLoadedBeforeAgentWasAttached(final String classPattern) {
    execute(new RetransformClassesCommunication(this, classPattern));
  }

  public void stopCPUProfiling() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_STOP_CPU_PROFILING_REQ);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void clearCPUData() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_CLEAR_CPU_DATA);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public final void startMonitorProfiling() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_START_MONITOR_PROFILING);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void stopMonitorProfiling() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_STOP_MONITOR_PROFILING);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public final void enableStackTelemetry() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_ENABLE_STACK_TELEMETRY);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void disableStackTelemetry() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_DISABLE_STACK_TELEMETRY);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public final void enableExceptionTelemetry() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_ENABLE_EXCEPTION_TELEMETRY);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void disableExceptionTelemetry() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_DISABLE_EXCEPTION_TELEMETRY);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void clearMonitorData() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_CLEAR_MONITOR_DATA);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void clearExceptions() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_CLEAR_EXCEPTIONS);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  /**
   * Names are joined with newlines into one string: ("A", "B") sends "A\nB", and no arguments send
   * an empty string.
   */
  public void clearEventTables(final String... eventTables) {
    final StringBuilder joined = new StringBuilder();
    boolean first = true;
    for (String table : eventTables) {
      if (!first) {
        joined.append("\n");
      }
      joined.append(table);
      first = false;
    }
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_CLEAR_EVENT_TABLES);
        Packet.writeStringNotNull(output, joined.toString());
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public String[] getTopEventTableNames() {
    final ValueBox<String[]> resultRef = new ValueBox<String[]>();
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_GET_TOP_EVENT_TABLE_NAMES);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        String s = Packet.readStringNotNull(input);
        // Reverses the newline join; an empty string maps to an empty array, because
        // "".split("\n") would yield one empty name.
        resultRef.setValue(s.isEmpty() ? ArrayUtil.EMPTY_STRING_ARRAY : s.split("\n"));
      }
    });
    // The handler sets the box on every successful return, so the value is present here.
    return resultRef.getNonNullValue();
  }

  public void startAllocationRecording(final boolean recordEachEnabled, final int recordEach,
                                       final boolean sizeLimitEnabled, final int sizeLimit,
                                       final boolean sampledAllocationRecording) {
    // The sampling interval is checked only when recordEachEnabled is set; otherwise it is sent as given.
    if (recordEachEnabled && recordEach < 1) {
      throw new IllegalArgumentException("bad recordEach: " + recordEach);
    }

    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_START_ALLOCATION_RECORDING_REQ);
        // Fields go out in the same order updateAllocationSettings reads them back: flag,
        // interval, flag, limit, sampled flag.
        Packet.writeBoolean(output, recordEachEnabled);
        Packet.writeInt(output, recordEach);
        Packet.writeBoolean(output, sizeLimitEnabled);
        Packet.writeInt(output, sizeLimit);
        Packet.writeBoolean(output, sampledAllocationRecording);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void stopAllocationRecording() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_STOP_ALLOCATION_RECORDING_REQ);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void clearAllocationData() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_CLEAR_ALLOCATION_DATA);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  /**
   * Returns a two-element array holding the reply's two longs in the order received.
   */
  public final long[] forceGC() {
    final long[] r = new long[2];
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_FORCE_GC_REQ);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        r[0] = Packet.readLong(input);
        r[1] = Packet.readLong(input);
      }
    });
    return r;
  }

  /**
   * Sends icon, caption and message text in that order, each as a non-null string.
   */
  public void message(final String icon, final String caption, final String message) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_MESSAGE);
        Packet.writeStringNotNull(output, icon);
        Packet.writeStringNotNull(output, caption);
        Packet.writeStringNotNull(output, message);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  /**
   * The cached getters below return values from the last refresh without any network access.
   */
  public long getStatusCached() {
    return status;
  }

  public boolean isOOMEDumperActiveCached() {
    return oomeDumperActive;
  }

  public FrozenThreadInfo[] getFrozenThreadsCached() {
    return frozenThreads != null ? frozenThreads : FrozenThreadInfo.EMPTY;
  }

  /**
   * True when any bit of capabilityToCheck is set, so a mask of several bits passes if only one of
   * them is present; a mask of 0 always gives false.
   */
  public boolean hasCapabilities(long capabilityToCheck) {
    return (capabilities & capabilityToCheck) != 0;
  }

  public boolean isAttachMode() {
    return hasCapabilities(Agent.CAPABILITY_ATTACHED_AGENT);
  }

  /**
   * A null directory or snapshot name is sent as an empty string. Progress is forwarded to
   * progressListener when one is given, and the returned string is the one carried by the final OK
   * reply.
   */
  public final String captureSnapshot(final long snapshotFlags, final String directory,
                                      final String snapshotName, final ProgressListener progressListener) {
    final ValueBox<String> result = new ValueBox<String>();
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_CAPTURE_SNAPSHOT_REQ);

        Packet.writeLong(output, snapshotFlags);
        Packet.writeStringNotNull(output, directory != null ? directory : "");
        Packet.writeStringNotNull(output, snapshotName != null ? snapshotName : "");
        Packet.flush(output);

        int packetType;
        // progress packets arrive until the final response
        while ((packetType = Packet.readHeader(input, Protocol.INCOMPATIBLE_AGENT_MESSAGE)) == Protocol.PACKET_PROGRESS) {
          int progressPercentageNew = Packet.readInt(input);
          // Values outside 0..99, such as -1 or 100, fail the capture.
          if (progressPercentageNew < 0 || progressPercentageNew > 99) {
            throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong percents: " + progressPercentageNew);
          }
          if (progressListener != null) {
            progressListener.update(progressPercentageNew);
          }
        }
        // Any non-progress header ends the loop, but only PACKET_OK_RESP is accepted.
        if (packetType != Protocol.PACKET_OK_RESP) {
          throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Unexpected packet type: " + packetType);
        }

        result.setValue(Packet.readStringNotNull(input));
      }
    });
    return result.getValue();
  }

  /**
   * Receives snapshot data as it arrives; the buffer is reused for the next chunk, so only the
   * first length bytes are valid and they must be consumed before returning. getTargetFile is used
   * here only to name the file in write-error messages.
   */
  public interface ChunkProcessor {
    void processNextChunk(long imageFileSize, byte[] b, int length) throws IOException;
    File getTargetFile();
  }

  public final void transferSnapshot(final String snapshotPath, final ChunkProcessor chunkProcessor, boolean compress) {
    if (compress) {
      transferCompressedSnapshot(snapshotPath, chunkProcessor);
    } else {
      transferSnapshotRaw(snapshotPath, chunkProcessor);
    }
  }

  /**
   * Reads a positive total length, then passes raw chunks on until exactly that many bytes have
   * arrived.
   */
  private void transferSnapshotRaw(final String snapshotPath, final ChunkProcessor chunkProcessor) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_TRANSFER_SNAPSHOT_REQ);
        Packet.writeStringNotNull(output, snapshotPath);
        Packet.flush(output);

        // Reused for every chunk, which is why a ChunkProcessor must consume the data before
        // returning.
        final byte[] b = new byte[65536];


        Packet.readHeaderWithStandardResponse(input);
        long imageFileSize = Packet.readLong(input);
        if (imageFileSize <= 0) {
          throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong file length: " + imageFileSize);
        }

        long bytesRead = 0L;
        while (true) {
          // A stream that ends at -1 before imageFileSize has been received fails the transfer.
          int n = Packet.readBytes(input, b);
          if (n == -1) {
            throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Too short stream");
          }
          // Example: with imageFileSize 100000 and 65536 bytes already read, a 40000-byte chunk
          // would reach 105536 and fail, while a 34464-byte chunk ends the loop exactly.
          if (bytesRead + n > imageFileSize) {
            throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Too long stream");
          }
          bytesRead += n;
          try {
            chunkProcessor.processNextChunk(imageFileSize, b, n);
          } catch (IOException e) {
            throw new PresentableException("Error writing file " + chunkProcessor.getTargetFile().getAbsolutePath(), e);
          }
          if (bytesRead == imageFileSize) {
            break;
          }
        }
      }
    });
  }

  /**
   * The body is a series of blocks, each made of length-prefixed deflate packets; the inflater is
   * reset at the start of each block, and blocks are read until the inflated total equals the
   * announced size.
   */
  private void transferCompressedSnapshot(final String snapshotPath, final ChunkProcessor chunkProcessor) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_TRANSFER_SNAPSHOT_COMPRESSED_REQ);
        Packet.writeStringNotNull(output, snapshotPath);
        Packet.flush(output);

        final byte[] b = new byte[65536];
        // The output buffer is twice the input size, and inflate is called repeatedly, so a packet
        // that expands further is drained over several calls.
        final byte[] b2 = new byte[2 * b.length];


        Packet.readHeaderWithStandardResponse(input);
        long imageFileSize = Packet.readLong(input);
        if (imageFileSize <= 0) {
          throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong file length: " + imageFileSize);
        }

        // true selects raw deflate data with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        try {
          long bytesRead = 0;
          // Runs until exactly imageFileSize bytes have been inflated; overshooting is caught by
          // the inner check.
          while (bytesRead != imageFileSize) {
            inflater.reset();
            // a zero length ends the current compressed block
            while (true) {
              int packetLength = Packet.readInt(input);
              if (packetLength == 0) {
                break;
              }
              // Negative lengths and lengths above the 65536-byte input buffer are rejected before
              // anything is read into it.
              if (packetLength < 0 || packetLength > b.length) {
                throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong packet length: " + packetLength);
              }
              input.readFully(b, 0, packetLength);
              inflater.setInput(b, 0, packetLength);
              try {
                int n;
                // inflate returns 0 once this packet's input is used up or more input is needed,
                // which moves on to the next packet.
                while ((n = inflater.inflate(b2, 0, b2.length)) != 0) {
                  if (bytesRead + n > imageFileSize) {
                    throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Too long stream");
                  }
                  bytesRead += n;
                  try {
                    chunkProcessor.processNextChunk(imageFileSize, b2, n);
                  } catch (IOException e) {
                    throw new PresentableException("Error writing file " + chunkProcessor.getTargetFile().getAbsolutePath(), e);
                  }
                }
              } catch (DataFormatException e) {
                throw new PresentableException("Error reading compressed data stream", e);
              }
            }
          }
        } finally {
          // Releases the inflater's native resources on every exit path.
          inflater.end();
        }
      }
    });
  }

  /**
   * Reads the five settings in the order startAllocationRecording writes them and replaces the
   * cached object.
   */
  private void updateAllocationSettings() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_ALLOCATION_RECORDING_SETTINGS_GET_REQ);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);

        boolean recordEachEnabled = Packet.readBoolean(input);
        int recordEach = Packet.readInt(input);

        boolean sizeLimitEnabled = Packet.readBoolean(input);
        int sizeLimit = Packet.readInt(input);
        boolean sampledAllocationRecording = Packet.readBoolean(input);

        allocationRecordingSettings = new AllocationRecordingSettings(recordEachEnabled, recordEach, sizeLimitEnabled, sizeLimit, sampledAllocationRecording);
      }
    });
  }

  public AllocationRecordingSettings getAllocationRecordingSettingsCached() {
    return allocationRecordingSettings;
  }

  /**
   * Delivers the result through the caller's box instead of a return value.
   */
  public void getJVMThreadDump(final ValueBox<ThreadInfoRes[]> result) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_GET_JVM_THREAD_DUMP_REQ);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);

        // The leading long is read and discarded; it still has to be consumed to keep the stream
        // aligned.
        Packet.readLong(input);

        int n = Packet.readInt(input);
        // A negative count is rejected; zero yields an empty array.
        if (n < 0) {
          throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong thread count: " + n);
        }
        ArrayList<ThreadInfoRes> threadList = new ArrayList<ThreadInfoRes>();
        for (int i = 0; i < n; i++) {
          long id = Packet.readLong(input);
          String name = Packet.readStringNotNull(input);
          String lockName = Packet.readStringNullable(input);
          long lockOwnerID = Packet.readLong(input);
          int stateOrdinal = Packet.readInt(input);
          boolean deadlocked = Packet.readBoolean(input);
          int depth = Packet.readInt(input);
          if (depth < 0) {
            throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong stack depth: " + depth);
          }
          ArrayList<StackTraceElementRes> frames = new ArrayList<StackTraceElementRes>();
          for (int j = 0; j < depth; j++) {
            String className = Packet.readStringNotNull(input);
            String methodName = Packet.readStringNotNull(input);
            // Only the file name is nullable; class and method names are read as non-null.
            String fileName = Packet.readStringNullable(input);
            int lineNum = Packet.readInt(input);
            frames.add(new StackTraceElementRes(className, methodName, fileName, lineNum));
          }
          StackTraceElementRes[] stackTrace = frames.toArray(new StackTraceElementRes[frames.size()]);
          threadList.add(new ThreadInfoRes(id, name, lockName, lockOwnerID, stateOrdinal, deadlocked, stackTrace));
        }
        // Threads are stored in reverse of the order received: A, B, C arrive and the array is C,
        // B, A.
        ThreadInfoRes[] threadInfos = new ThreadInfoRes[threadList.size()];
        for (int i = 0; i < threadInfos.length; i++) {
          threadInfos[threadInfos.length - 1 - i] = threadList.get(i);
        }
        result.setValue(threadInfos);
      }
    });
  }

  private void updateOOMEDumperStatus() {
    execute(new OomeDumperStatusCommunication(this));
  }

  /**
   * Sends the known table count and reads (index, description) pairs until -1; each valid index
   * stores its description and raises eventTableCount to index + 1 when that is larger, so a
   * description for table k makes later requests send at least k + 1.
   */
  public void updateEventTableInfo() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_UPDATE_EVENT_TABLE_INFO);
        Packet.writeInt(output, eventTableCount);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        while (true) {
          int tableIndex = Packet.readInt(input);
          if (tableIndex == -1) {
            break;
          }
          if (tableIndex < Constants.FIRST_EVENT_TABLE || tableIndex >= Constants.EVENT_TABLE_COUNT) {
            // This IOException reaches toPresentableException and surfaces as the generic message
            // with the cause attached.
            throw new IOException("Invalid table index: " + tableIndex);
          }
          eventTableDescriptions[tableIndex - Constants.FIRST_EVENT_TABLE] = Packet.readStringNotNull(input);
          eventTableCount = Math.max(eventTableCount, tableIndex + 1);
        }
      }
    });
  }

  /**
   * Returns null for a valid index the agent has not described yet.
   */
  public String getEventTableDescription(int tableIndex) {
    if (tableIndex < Constants.FIRST_EVENT_TABLE || tableIndex >= Constants.EVENT_TABLE_COUNT) {
      throw new IllegalArgumentException("Invalid table index: " + tableIndex);
    }
    return eventTableDescriptions[tableIndex - Constants.FIRST_EVENT_TABLE];
  }

  public void advanceGeneration(final String name) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_ADVANCE_GENERATION_REQ);
        Packet.writeStringNotNull(output, name);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  /**
   * Brackets the requests made by batch.run between sequence start and end packets on one
   * connection, because the batch's own execute calls find this thread's streams and reuse them.
   * No reply is read for the start or end packet.
   */
  public void runBatch(final Runnable batch) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws Exception {
        Packet.writeHeader(output, Protocol.PACKET_PACKET_SEQUENCE_START);
        Packet.flush(output);
        batch.run();
        Packet.writeHeader(output, Protocol.PACKET_PACKET_SEQUENCE_END);
        Packet.flush(output);
      }
    });
  }

  /**
   * tableMask selects tables by bit, and one modification stamp per set bit follows, from bit 0
   * upward: mask 0b101 sends the stamps of tables 0 and 2. The reply body is then parsed entirely
   * by tableUpdater.
   */
  public void updateDatabaseTables(final int tableMask, final TableUpdater tableUpdater) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws Exception {
        Packet.writeHeader(output, Protocol.PACKET_UPDATE_DATABASE_TABLES);
        Packet.writeInt(output, tableMask);
        for (int i = 0; i < 32; i++) {
          // The shift covers all 32 bits of the int, including bit 31.
          if (((tableMask >> i) & 1) != 0) {
            Packet.writeInt(output, tableUpdater.getModificationStamp(i));
          }
        }
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        tableUpdater.updateTables(input);
      }
    });
  }

  public String getDatabaseStatistics() {
    final ValueBox<String> result = new ValueBox<String>();
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws Exception {
        Packet.writeHeader(output, Protocol.PACKET_GET_DATABASE_STATISTICS);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        result.setValue(Packet.readStringNotNull(input));
      }
    });
    return result.getNonNullValue();
  }

  /**
   * Reads (class name, mode code) pairs until a null name. The mode code is checked before any
   * filtering, so even a probe that would be hidden fails the call if its code is unknown.
   */
  public HashMap<String, ProbeActivityMode> getProbes() {
    final HashMap<String, ProbeActivityMode> probes = new HashMap<String, ProbeActivityMode>();
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_GET_PROBES);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        while (true) {
          String extendedProbeClassName = Packet.readStringNullable(input);
          if (extendedProbeClassName == null) {
            break;
          }
          int probeActivityModeCode = Packet.readInt(input);
          ProbeActivityMode probeActivityMode = null;
          // Linear search for the enum constant whose myValue equals the code.
          for (ProbeActivityMode m : ProbeActivityMode.values()) {
            if (m.myValue == probeActivityModeCode) {
              probeActivityMode = m;
              break;
            }
          }
          if (probeActivityMode == null) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Unexpected probe activity mode: " + probeActivityModeCode);
          }
          
          // built-in support probes, messages and triggers are not listed
          if (extendedProbeClassName.startsWith("com.alvero.probes.builtin.") && extendedProbeClassName.endsWith("Support")) {
            continue;
          }
          if (extendedProbeClassName.equals("com.alvero.probes.builtin.Messages")) {
            continue;
          }
          if (extendedProbeClassName.startsWith("com.alvero.probes.triggers.")) {
            continue;
          }
          probes.put(extendedProbeClassName, probeActivityMode);
        }
      }
    });
    return probes;
  }

  /**
   * Null keys or values are rejected before connecting, so nothing is sent for an invalid map;
   * unlike getProbes, no entries are filtered out.
   */
  public void setProbes(final HashMap<String, ProbeActivityMode> probes) {
    for (Map.Entry<String, ProbeActivityMode> entry : probes.entrySet()) {
      if (entry.getKey() == null) {
        throw new IllegalArgumentException("the map contains null keys");
      }
      if (entry.getValue() == null) {
        throw new IllegalArgumentException("the map contains null values");
      }
    }
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_SET_PROBES);
        // Count first, then one (name, code) pair per entry in map iteration order.
        Packet.writeInt(output, probes.size());
        for (Map.Entry<String, ProbeActivityMode> entry : probes.entrySet()) {
          Packet.writeStringNotNull(output, entry.getKey());
          Packet.writeInt(output, entry.getValue().myValue);
        }
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public String getTriggers() {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_GET_TRIGGERS);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
        triggers = Packet.readStringNotNull(input);
      }
    });
    return triggers;
  }

  public String getTriggersCached() {
    return triggers;
  }

  public void setTriggers(final String triggers, final boolean addOrRemove) {
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_SET_TRIGGERS);
        Packet.writeStringNotNull(output, triggers);
        Packet.writeBoolean(output, addOrRemove);
        Packet.flush(output);
        Packet.readHeaderWithStandardResponse(input);
      }
    });
  }

  public void registerAndLoadProbesByBytecode(final byte[][] bytecodes) {
    execute(new BytecodeProbesCommunication(this, bytecodes));
  }

  /**
   * The helper appends into result, and the array is built after execute returns.
   */
  public TransferrableSnapshotInfo[] getTransferrableSnapshots() {
    final ArrayList<TransferrableSnapshotInfo> result = new ArrayList<TransferrableSnapshotInfo>();
    execute(new TransferrableSnapshotsCommunication(this, result));
    return result.toArray(new TransferrableSnapshotInfo[result.size()]);
  }

  /**
   * Sends the threshold and reads a count of (thread id, depth, first detection time) records; a
   * count of zero or less gives an empty array.
   */
  public FrozenThreadInfo[] getFrozenThreads(final long deadlockDetectorMaturityThresholdMs) {
    final ArrayList<FrozenThreadInfo> result = new ArrayList<FrozenThreadInfo>();
    execute(new Communication() {
      public void perform(DataInputStream input, DataOutputStream output) throws IOException {
        Packet.writeHeader(output, Protocol.PACKET_GET_FROZEN_THREADS);
        Packet.writeLong(output, deadlockDetectorMaturityThresholdMs);
        Packet.flush(output);

        Packet.readHeaderWithStandardResponse(input);

        int n = Packet.readInt(input);
        for (int j = 0; j < n; j++) {
          int threadID = Packet.readInt(input);
          int depth = Packet.readInt(input);
          long firstDetectionTime = Packet.readLong(input);
          result.add(new FrozenThreadInfo(threadID, depth, firstDetectionTime));
        }
      }
    });
    return result.toArray(new FrozenThreadInfo[result.size()]);
  }

  public String getAgentVersion() {
    return agentVersion;
  }

  public int getPID() {
    return pid;
  }

  public int getTelemetryLimit() {
    return telemetryLimit;
  }

  public void addOnCloseHook(Runnable hook) {
    onCloseHooks.add(hook);
  }

  public void removeOnCloseHook(Runnable hook) {
    onCloseHooks.remove(hook);
  }

  /**
   * Hooks run in the order added and the list is cleared only after every hook has run, so a hook
   * that throws leaves all hooks registered.
   */
  public void executeOnCloseHooks() {
    for (Runnable hook : onCloseHooks) {
      hook.run();
    }
    onCloseHooks.clear();
  }

  /**
   * Appends host:port, pid and agent version to the default identity string.
   */
  @Override public String toString() {
    return super.toString() + " " + host + ":" + port + " pid=" + pid + " agent=" + agentVersion;
  }
}
