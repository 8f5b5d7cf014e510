/*
 * Client for a request/response protocol with a profiler agent at a TCP host and port. Each
 * operation wraps its packet exchange in a Communication and hands it to executeCommunication.
 * That method opens a socket for the call unless the calling thread already holds streams in the
 * thread-local slots; runBatch uses this to send several requests over one connection between
 * sequence start and end packets. The constructor runs such a batch to read agent info and then
 * cacheStatuses, which fills the fields read by the *Cached getters. Failures reach callers as
 * PresentableException through wrapError.
 */
package com.alvero.api;

import com.alvero.PlatformInfo;
import com.alvero.runtime.Agent;
import com.alvero.runtime.FrozenThreadInfo;
import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;
import com.alvero.runtime.PresentableException;
import com.alvero.runtime.StackTraceElementRes;
import com.alvero.runtime.ThreadInfoRes;
import com.alvero.runtime.TransferrableSnapshotInfo;
import com.alvero.util.ArrayUtil;
import com.alvero.util.BooleanHolder;
import com.alvero.util.LongCounter;
import com.alvero.util.MutableInt;
import com.alvero.util.ObjectRef;
import com.alvero.util.TextUtil;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@SuppressWarnings("ConstantConditions")
public class ControllerImpl {
  /**
   * cacheStatuses sends this value as the threshold when it asks the agent for frozen threads.
   */
  public static final int DEADLOCK_DETECTOR_FRAME_MATURITY_THRESHOLD_MS = 10000;

  /**
   * One packet exchange: perform writes a request to out and reads the reply from in.
   * executeCommunication supplies both streams and maps whatever perform throws to a
   * PresentableException.
   */
  static interface Communication {
    void perform(DataInputStream in, DataOutputStream out) throws Exception;
  }

  /**
   * Receives snapshot content in arrival order. The buffer is reused between calls, so only its
   * first length bytes are valid, and fileSize is the total the agent announced. getTargetFile is
   * used only to name the file in the error raised when processNextChunk throws IOException.
   */
  public interface ChunkProcessor {
    void processNextChunk(long fileSize, byte[] buffer, int length) throws IOException;

    File getTargetFile();
  }

  /**
   * Set during the handshake when the agent reports one specific protocol version other than this
   * build's. Such an agent is still accepted, and cacheStatuses then skips its session ID
   * comparison.
   */
  private final BooleanHolder olderProtocol = new BooleanHolder();

  protected final String host;
  protected final int port;
  private final String hostID;
  private final int pid;
  private final String sessionName;
  private final long sessionID;
  private final String snapshotNameFormat;
  private final long capabilities;
  private final int telemetryLimit;

  private final String possibleSnapshotDir;
  private final String agentVersion;

  /**
   * Written by getStatus; getStatusCached returns it without contacting the agent.
   */
  private long status;
  /**
   * Package-private so OomeDumperStatusCommunication can store the value it reads.
   */
  int oomeDumperStatus;

  private AllocationRecordingSettings allocationRecordingSettings;

  private String triggers;

  // This also doubles as the disconnect flag
  private boolean connected;

  /**
   * Streams of the connection the current thread has open inside executeCommunication. While they
   * are set, nested calls from the same thread reuse that connection instead of opening a new
   * socket. They are reset to null in finally blocks before the streams close, so a later call
   * never sees closed streams.
   */
  private final ThreadLocal outputStreams = new ThreadLocal();
  private final ThreadLocal inputStreams = new ThreadLocal();

  /**
   * One past the highest event table index described so far. It starts at the first table index,
   * is sent to the agent by updateEventTableInfo, and only grows.
   */
  private int eventTableCount = PlatformInfo.firstEventTable;

  /**
   * Indexed by table index minus PlatformInfo.firstEventTable. A slot stays null until
   * updateEventTableInfo receives a description for that table.
   */
  private final String[] eventTableDescriptions = new String[96];

  /**
   * Null until cacheStatuses has stored a result; getFrozenThreadsCached substitutes an empty
   * array.
   */
  private FrozenThreadInfo[] frozenThreads;

  /**
   * Both timeouts are fixed at construction from system properties and apply to every socket this
   * controller opens.
   */
  private final int connectTimeoutMs;
  private final int readTimeoutMs;

  /**
   * Runnables kept in registration order; executeOnCloseHooks runs them and then empties the list.
   */
  private final ArrayList onCloseHooks = new ArrayList();

  /**
   * A non-null myRemoteHostAndPort replaces the reported address. Connections still go to host and
   * port.
   */
  public String getActualHostAndPort() {
    return myRemoteHostAndPort != null ? myRemoteHostAndPort : (host + ":" + port);
  }

  /**
   * Host part of getActualHostAndPort, cut at ':' by TextUtil.substringBefore.
   */
  public String getActualHost() {
    return TextUtil.substringBefore(getActualHostAndPort(), ':');
  }

  @SuppressWarnings("RedundantToString")
  public ControllerImpl(String host, int port) throws PresentableException {
    // The port is checked before any field is set or any connection is tried. For example, 0 or
    // 70000 fails at once with a message meant for display.
    if (port < 1 || port > 0xFFFF) {
      throw new PresentableException("Port number " + port + " is invalid. It must be in range 1-65535.");
    }
    this.host = host;
    this.port = port;

    // A value that TextUtil.parseIntOrNull cannot parse, or one that is zero or negative, falls
    // back to 5000 ms. For example, "-1" gives 5000 and "2000" gives 2000.
    Integer connectTimeout = TextUtil.parseIntOrNull(System.getProperty("yjp.controller.connect.timeout.ms", ""));
    this.connectTimeoutMs = connectTimeout == null || connectTimeout <= 0 ? 5000 : connectTimeout;

    Integer readTimeout = TextUtil.parseIntOrNull(System.getProperty("yjp.controller.read.timeout.ms", ""));
    // Same fallback rule as the connect timeout, with a default of 30000 ms. The socket applies it
    // to each blocking read.
    this.readTimeoutMs = readTimeout == null || readTimeout <= 0 ? 30000 : readTimeout;

    // The anonymous classes below can only capture final locals. They therefore report results
    // through these mutable holders, which are copied into the final fields once the batch
    // returns.
    final ObjectRef sessionNameHolder = new ObjectRef();
    final ObjectRef snapshotNameHolder = new ObjectRef();
    final ObjectRef hostIdHolder = new ObjectRef();
    final ObjectRef snapshotDirHolder = new ObjectRef();
    final ObjectRef agentVersionHolder = new ObjectRef();
    final LongCounter capabilitiesCounter = new LongCounter();
    final LongCounter sessionIdCounter = new LongCounter();
    final MutableInt pidHolder = new MutableInt();
    final MutableInt telemetryHolder = new MutableInt();

    // The handshake and cacheStatuses share one connection because the batch's
    // executeCommunication keeps the streams in the thread-locals while run executes.
    runBatch(new Runnable() {
      @Override
      public void run() {
        executeCommunication(new Communication() {
          public void perform(DataInputStream in, DataOutputStream out) throws Exception {
            Packet.writeHeader(out, Protocol.PACKET_GET_AGENT_INFO_REQ);
            Packet.flush(out);

            Packet.readHeaderWithStandardResponse(in);

            int protocolVersion = Packet.readInt(in);
            agentVersionHolder.setValue(Packet.readStringNotNull(in));

            // Check compatible
            olderProtocol.setFlag(protocolVersion == 20150402);
            // The agent's version must equal this build number or be the older one flagged above.
            // Otherwise the exception aborts construction, so no controller exists for an
            // incompatible agent.
            if (protocolVersion != PlatformInfo.buildNumber && !olderProtocol.getFlag()) {
              throw new PresentableException("Cannot connect to the profiled application.\nThe application has been started with incompatible profiler agent version:\n\nClient version: " + PlatformInfo.productName + "\nAgent version:  " + agentVersionHolder.requireValue());
            }

            capabilitiesCounter.setValue(Packet.readLong(in));
            // An empty session name is replaced by host:port, e.g. "localhost:10001" for host
            // "localhost" and port 10001.
            sessionNameHolder.setValue(TextUtil.defaultIfEmpty(Packet.readStringNotNull(in), host + ":" + port));
            snapshotNameHolder.setValue(TextUtil.defaultIfEmpty(Packet.readStringNotNull(in), Agent.DEFAULT_SNAPSHOT_NAME_FORMAT));
            // The session ID, host ID, snapshot dir, pid and telemetry limit must be read in this
            // order because the reply carries them without tags.
            sessionIdCounter.setValue(Packet.readLong(in));
            hostIdHolder.setValue(Packet.readStringNotNull(in));
            snapshotDirHolder.setValue(Packet.readStringNotNull(in));
            pidHolder.setValue(Packet.readInt(in));
            telemetryHolder.setValue(Packet.readInt(in));
          }
        });
        // At this point the final field sessionID still has its default of 0, because it is
        // assigned only after the batch. The restart check in cacheStatuses is therefore skipped
        // during construction.
        cacheStatuses();
      }
    });

    this.sessionName = (String) sessionNameHolder.requireValue();
    this.snapshotNameFormat = (String) snapshotNameHolder.requireValue();
    this.hostID = (String) hostIdHolder.requireValue();
    this.capabilities = capabilitiesCounter.getValue();
    this.sessionID = sessionIdCounter.getValue();
    this.pid = pidHolder.getValue();
    this.telemetryLimit = telemetryHolder.getValue();
    this.possibleSnapshotDir = (String) snapshotDirHolder.requireValue();
    this.agentVersion = (String) agentVersionHolder.requireValue();
    // Set only after the handshake and every cached query succeeded; any failure above leaves no
    // constructed object.
    this.connected = true;
  }

  /**
   * Builds a text that startAllocationRecording can parse. For example, (4096, 10, true) gives
   * "sizeLimit=4096,recordEach=10,sampledStacks".
   */
  public static String composeAllocationRecordingSettings(int sizeLimit, int recordEach, boolean sampledStacks) {
    String s = "sizeLimit=" + sizeLimit + ",recordEach=" + recordEach;
    if ( sampledStacks ) s += ",sampledStacks";
    return s;
  }

  /**
   * Refreshes every cached value, one request per item. The session check comes first, so a
   * different process that now answers at the same address is detected before any cache is
   * overwritten. In that case the method sets myRestarted and throws, leaving the old cached
   * values in place. Run inside runBatch to reuse one connection.
   */
  public void cacheStatuses() {
    if (!olderProtocol.getFlag() && sessionID != 0 && fetchSessionID() != sessionID) {
      myRestarted = true;
      throw new DifferentProfiledProcessRespondedException();
    }
    getStatus();
    updateOOMEDumperStatus();
    updateEventTableInfo();
    fetchAllocationSettings();
    getTriggers();
    frozenThreads = getFrozenThreads(DEADLOCK_DETECTOR_FRAME_MATURITY_THRESHOLD_MS);
  }

  public final String getPossibleSnapshotDir() {
    return possibleSnapshotDir;
  }

  /**
   * Reflects only the flag that the constructor sets and setDisconnected clears. No network check
   * is made.
   */
  public boolean isConnected() {
    return connected;
  }

  public void setDisconnected() {
    connected = false;
  }

  /**
   * Opens a socket per call unless this thread is already inside an exchange. Cleanup runs in
   * reverse order of creation: input stream slot and stream, then output, then socket. Every
   * Throwable, including runtime exceptions and errors from perform, leaves as a
   * PresentableException.
   */
  private void executeCommunication(Communication c) throws PresentableException {
    try {
      DataInputStream in = (DataInputStream) inputStreams.get();
      DataOutputStream out = (DataOutputStream) outputStreams.get();

      if (in == null || out == null) {
        // The connect timeout bounds only connection setup. The read timeout set next makes any
        // blocking read fail after readTimeoutMs instead of hanging.
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
        s.setSoTimeout(readTimeoutMs);
        try {
          // The subclass wrappers are applied to the raw socket streams before buffering, so they
          // see the bytes as they go over the wire.
          out = new DataOutputStream(new BufferedOutputStream(wrapOutputStream(s.getOutputStream())));
          outputStreams.set(out);
          try {
            in = new DataInputStream(new BufferedInputStream(wrapInputStream(s.getInputStream())));
            inputStreams.set(in);
            try {
              // While perform runs, the thread-locals point at these streams. Any
              // executeCommunication that perform triggers on the same thread, such as the
              // requests inside runBatch, takes the reuse branch below.
              c.perform(in, out);
            } finally {
              inputStreams.set(null);
              in.close();
            }
          } finally {
            outputStreams.set(null);
            out.close();
          }
        } finally {
          s.close();
        }
      } else {
        // Reuse branch: nothing is opened or closed here. The outermost call on this thread owns
        // the socket and closes it when its perform finishes or fails.
        c.perform(in, out);
      }
    } catch (Throwable t) {
      // wrapError passes a PresentableException through unchanged, so subclasses such as
      // DifferentProfiledProcessRespondedException keep their type for callers.
      throw wrapError(t);
    }
  }

  /**
   * Subclasses may wrap the socket's input stream; the default returns it unchanged.
   */
  protected InputStream wrapInputStream(InputStream is) {
    // can be overridden
    return is;
  }

  /**
   * Subclasses may wrap the socket's output stream; the default returns it unchanged.
   */
  protected OutputStream wrapOutputStream(OutputStream os) {
    // can be overridden
    return os;
  }

  /**
   * Maps any failure to a user-facing PresentableException. An IOException whose message starts
   * with "Connection refused" or "Connection reset" gets a short message without the cause. Other
   * IOExceptions and all remaining types add an incompatibility hint and keep the original as the
   * cause.
   */
  @NotNull private PresentableException wrapError(Throwable t) {
    PresentableException e;
    if (t == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (t instanceof UnknownHostException) {
      e = new PresentableException("Cannot connect to host " + host);
    } else if (t instanceof PresentableException) {
      e = (PresentableException) t;
    } else if (t instanceof IOException) {
      String msg = t.getMessage();
      if (msg != null && (msg.startsWith("Connection refused") || msg.startsWith("Connection reset"))) {
        e = new PresentableException("There's no application running at " + host + " with profiler agent configured to listen on port " + port);
      } else {
        e = new PresentableException("There's no application running at " + host + " with profiler agent configured to listen on port " + port + "\n" + "or profiler agent is incompatible with current version of profiler", t);
      }
    } else {
      e = new PresentableException("There's no application running at " + host + " with profiler agent configured to listen on port " + port + "\n" + "or profiler agent is incompatible with current version of profiler", t);
    }
    return e;
  }

  @NotNull public final String getHost() {
    return host;
  }

  public final int getPort() {
    return port;
  }

  @NotNull public String getHostID() {
    return hostID;
  }

  /**
   * Queries the agent, stores the result in status for getStatusCached, and returns the same
   * value.
   */
  public final long getStatus() throws PresentableException {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_GET_STATUS_REQ);
        Packet.flush(out);
        checkResponse(in);
        status = Packet.readLong(in);
      }
    });
    return status;
  }

  /**
   * Used only by cacheStatuses to compare the live process's session ID with the one captured at
   * construction.
   */
  private long fetchSessionID() throws PresentableException {
    final LongCounter counter = new LongCounter();
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_GET_SESSION_ID);
        Packet.flush(out);
        checkResponse(in);
        counter.setValue(Packet.readLong(in));
      }
    });
    return counter.getValue();
  }

  public final long getSessionID() {
    return sessionID;
  }

  @NotNull public final String getSessionName() {
    return sessionName;
  }

  @NotNull public final String getSnapshotNameFormat() {
    return snapshotNameFormat;
  }

  /**
   * Accepts exactly three bit combinations: times only, CPU_PROFILING, or times plus call
   * counting. Any other value, including a superset, is rejected.
   */
  private static boolean isKnownMode(long mode) {
    return mode == ProfilingModesExt.CPU_TIMES_BIT ||
      mode == ProfilingModesExt.CPU_PROFILING ||
      mode == (ProfilingModesExt.CPU_TIMES_BIT | ProfilingModesExt.CPU_CALL_COUNTING_BIT);
  }

  /**
   * The mode is validated before any connection is opened, so a bad mode never reaches the agent.
   */
  public final void startCPUProfiling(final long mode, final String filters) {
    if (!isKnownMode(mode)) {
      throw new IllegalArgumentException("bad mode: " + mode);
    }
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_START_CPU_PROFILING_REQ);
        Packet.writeLong(out, mode);
        // filters may be null and is sent in the nullable string form.
        Packet.writeStringNullable(out, filters);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public final void retransformClassesLoadedBeforeAgentWasAttached() {
    executeCommunication(new VoidCommandCommunication(this));
  }

  public void stopCPUProfiling() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_STOP_CPU_PROFILING_REQ);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void clearCPUData() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_CLEAR_CPU_DATA);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public final void startMonitorProfiling() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_START_MONITOR_PROFILING);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void stopMonitorProfiling() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_STOP_MONITOR_PROFILING);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public final void enableStackTelemetry() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_ENABLE_STACK_TELEMETRY);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void disableStackTelemetry() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_DISABLE_STACK_TELEMETRY);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public final void enableExceptionTelemetry() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_ENABLE_EXCEPTION_TELEMETRY);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void disableExceptionTelemetry() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_DISABLE_EXCEPTION_TELEMETRY);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void clearMonitorData() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_CLEAR_MONITOR_DATA);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void clearExceptions() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_CLEAR_EXCEPTIONS);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  /**
   * The ids are joined with '\n' separators into one string, so an id that contains '\n' would be
   * split on the agent side.
   */
  public void clearEventTables(final String... ids) {
    if (ids == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final StringBuilder names = new StringBuilder();
    for (String id : ids) {
      TextUtil.appendSeparated(names, id, '\n');
    }
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_CLEAR_EVENT_TABLES);
        Packet.writeStringNotNull(out, names.toString());
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  @NotNull
  public String[] getTopEventTableNames() {
    final ObjectRef holder = new ObjectRef();
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_GET_TOP_EVENT_TABLE_NAMES);
        Packet.flush(out);

        checkResponse(in);
        String tablesList = Packet.readStringNotNull(in);

        // An empty reply becomes an empty array, because String.split on "" yields one empty
        // element rather than none.
        holder.setValue(tablesList.isEmpty() ? ArrayUtil.EMPTY_STRINGS : tablesList.split("\n"));
      }
    });
    return (String[]) holder.requireValue();
  }

  /**
   * Parses comma- or newline-separated options before connecting. Tokens are trimmed and empty
   * ones skipped; for mode tokens the last one wins. Defaults are recordEach 10, sizeLimit 4096
   * and exact stacks. For example, "sampledStacks, recordEach=5" sends recordEach 5, sizeLimit
   * 4096 and the recording plus sampled-stacks bits. sizeLimit accepts any int, but recordEach
   * must be 0 or more, and an unknown token throws.
   */
  public void startAllocationRecording(String settings) {
    int recordEach = 10;
    int sizeLimit = 4096;
    long mode = ProfilingModesExt.ALLOCATION_RECORDING_BIT;
    if (settings != null) {
      String[] tokens = settings.split("\n|,");
      for (String rawToken : tokens) {
        String token = rawToken.trim();
        if (token.isEmpty()) continue;
        if ("exactStacks".equals(token)) {
          mode = ProfilingModesExt.ALLOCATION_RECORDING_BIT;
        } else if ("sampledStacks".equals(token)) {
          mode = ProfilingModesExt.ALLOCATION_RECORDING_BIT | ProfilingModesExt.ALLOCATION_SAMPLED_STACKS_BIT;
        } else if ( "counting".equals(token)) {
          mode = ProfilingModesExt.ALLOCATION_RECORDING_BIT | ProfilingModesExt.ALLOCATION_OBJECT_COUNTING_BIT;
        } else if (token.startsWith("sizeLimit=")) {
          Integer i = TextUtil.parseIntOrNull(TextUtil.removePrefix(token, "sizeLimit="));
          if (i == null) {
            throw new IllegalArgumentException("invalid 'sizeLimit': should be a number");
          }
          sizeLimit = i;
        } else if (token.startsWith("recordEach=")) {
          Integer i = TextUtil.parseIntOrNull(TextUtil.removePrefix(token, "recordEach="));
          if (i == null || i < 0) {
            throw new IllegalArgumentException("invalid 'recordEach': should be a number >= 0");
          }
          recordEach = i;
        } else {
          throw new IllegalArgumentException("unexpected option '" + token + "'");
        }
      }
    }
    // Final copies so the anonymous Communication can capture the parsed values.
    final int finalRecordEach = recordEach;
    final int finalSizeLimit = sizeLimit;
    final long finalMode = mode;
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_START_ALLOCATION_RECORDING_REQ);
        Packet.writeInt(out, finalRecordEach);
        Packet.writeInt(out, finalSizeLimit);
        Packet.writeLong(out, finalMode);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void stopAllocationRecording() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_STOP_ALLOCATION_RECORDING_REQ);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void clearAllocationData() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_CLEAR_ALLOCATION_DATA);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  @NotNull public final long[] forceGC() {
    // Receives the used memory before and after the collection, in reply order.
    final long[] usedMemory = new long[2];
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_FORCE_GC_REQ);
        Packet.flush(out);

        checkResponse(in);

        // The agent sends the two values in the order stored here.
        usedMemory[0] = Packet.readLong(in);
        usedMemory[1] = Packet.readLong(in);
      }
    });
    return usedMemory;
  }

  /**
   * All three strings are required because they are written with the not-null string form.
   */
  public void message(final String title, final String text, final String stackText) {
    if (title == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (text == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (stackText == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_MESSAGE);
        Packet.writeStringNotNull(out, title);
        Packet.writeStringNotNull(out, text);
        Packet.writeStringNotNull(out, stackText);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public long getStatusCached() {
    return status;
  }

  public int getOOMEDumperStatusCached() {
    return oomeDumperStatus;
  }

  /**
   * Returns the list from the last cacheStatuses, or an empty array if none was stored.
   */
  @NotNull public FrozenThreadInfo[] getFrozenThreadsCached() {
    return frozenThreads != null ? frozenThreads : FrozenThreadInfo.EMPTY;
  }

  /**
   * Set to true by cacheStatuses just before it throws DifferentProfiledProcessRespondedException;
   * nothing shown here resets it.
   */
  public boolean myRestarted;

  /**
   * Package-private so the separate Communication classes can validate the agent's reply header
   * the same way as the inline ones.
   */
  void checkResponse(DataInputStream in) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Packet.readHeaderWithStandardResponse(in);
  }

  public Object myProxy;
  /**
   * When non-null, getActualHostAndPort and getActualHost report this instead of host:port.
   */
  public String myRemoteHostAndPort;

  /**
   * True when at least one bit of caps is present, not all of them. For example, with capabilities
   * 0b0100 and caps 0b0110 the result is true.
   */
  public boolean hasCapabilities(long caps) {
    return (capabilities & caps) != 0;
  }

  public boolean isAttachMode() {
    return hasCapabilities(Agent.CAPABILITY_ATTACHED_AGENT);
  }

  /**
   * Sends flags and the target dir and name, with null sent as an empty string. It then reads
   * packets until the OK reply that carries the saved path. Progress packets in between must be 0
   * to 99 and are forwarded to the optional listener. Any other packet type or percentage aborts
   * with an error, so the method returns a path only after an OK packet.
   */
  @NotNull public final String captureSnapshot(final long flags, final String dir, final String name, final ProgressListener listener) {
    final ObjectRef snapshotPath = new ObjectRef();
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_CAPTURE_SNAPSHOT_REQ);
        Packet.writeLong(out, flags);
        Packet.writeStringNotNull(out, dir != null ? dir : "");
        Packet.writeStringNotNull(out, name != null ? name : "");
        Packet.flush(out);

        while (true) {
          int header = Packet.readHeader(in, Protocol.INCOMPATIBLE_AGENT_MESSAGE);
          switch (header) {
            case Protocol.PACKET_PROGRESS:
              int percents = Packet.readInt(in);
              if (percents < 0 || percents > 99) {
                throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong percents: " + percents);
              }
              if (listener != null) {
                listener.update(percents);
              }
              break;
            case Protocol.PACKET_OK_RESP:
              snapshotPath.setValue(Packet.readStringNotNull(in));
              return;
            default:
              throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Unexpected packet type: " + header);
          }
        }
      }
    });
    return (String) snapshotPath.getValue();
  }

  /**
   * Dispatches on compressed; both variants stream the agent's file into processor.
   */
  public final void transferSnapshot(String fileName, final ChunkProcessor processor, boolean compressed) {
    if (fileName == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (processor == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (compressed) {
      transferCompressedSnapshot(fileName, processor);
    } else {
      transferRawSnapshot(fileName, processor);
    }
  }

  /**
   * Expects a positive size followed by raw chunks. For example, for size 100000 the method sees a
   * 65536-byte chunk and then a 34464-byte chunk, and returns once the total matches.
   */
  private void transferRawSnapshot(final String fileName, final ChunkProcessor processor) {
    if (fileName == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (processor == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_TRANSFER_SNAPSHOT_REQ);
        Packet.writeStringNotNull(out, fileName);
        Packet.flush(out);

        checkResponse(in);

        long fileSize = Packet.readLong(in);
        if (fileSize <= 0) {
          throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong file length: " + fileSize);
        }
        long alreadyRead = 0;
        final byte[] chunk = new byte[0x10000];
        int r;
        // Stops as soon as fileSize bytes have arrived and fails if a chunk would exceed it or if
        // the stream ends early.
        while ((r = Packet.readBytes(in, chunk)) != -1) {
          // Checked before counting, so the processor never receives bytes beyond the announced
          // size.
          if (alreadyRead + r > fileSize) {
            throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Too long stream");
          }
          alreadyRead += r;
          try {
            processor.processNextChunk(fileSize, chunk, r);
          } catch (IOException e) {
            // Local write failures are reported with the target path, separately from network
            // errors, which reach wrapError.
            throw new PresentableException("Error writing file " + processor.getTargetFile().getAbsolutePath(), e);
          }
          if (alreadyRead == fileSize) {
            return;
          }
        }
        throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Too short stream");
      }
    });
  }

  /**
   * Receives the file as one or more raw deflate streams; the Inflater is built with nowrap, so
   * there is no zlib header. Each stream is a run of int-length-prefixed compressed blocks ended
   * by a zero length. The loop starts a fresh stream until the inflated total reaches the
   * announced size.
   */
  private void transferCompressedSnapshot(final String fileName, final ChunkProcessor processor) {
    if (fileName == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (processor == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_TRANSFER_SNAPSHOT_COMPRESSED_REQ);
        Packet.writeStringNotNull(out, fileName);
        Packet.flush(out);

        checkResponse(in);

        long fileSize = Packet.readLong(in);
        if (fileSize <= 0) {
          throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Wrong file length: " + fileSize);
        }
        long alreadyRead = 0;
        // Native resources held by the Inflater are released in the finally below even when the
        // transfer fails.
        Inflater inflater = new Inflater(true);
        try {
          int r;
          final byte[] buf = new byte[0x10000];
          // The output buffer is twice the input size so one inflate call can usually emit a whole
          // block's data. The inner loop keeps calling inflate until it returns 0.
          final byte[] chunk = new byte[buf.length * 2];
          while (alreadyRead != fileSize) {
            // Reset at each stream boundary so the next zero-terminated run is decoded as an
            // independent deflate stream.
            inflater.reset();
            while ((r = Packet.readInt(in)) != 0) {
              in.readFully(buf, 0, r);
              inflater.setInput(buf, 0, r);

              try {
                int l;
                while ((l = inflater.inflate(chunk, 0, chunk.length)) != 0) {
                  // Same overflow guard as the raw transfer, applied to inflated bytes.
                  if (alreadyRead + l > fileSize) {
                    throw new PresentableException(Protocol.INCORRECT_DATA_FROM_AGENT_MESSAGE, "Too long stream");
                  }
                  alreadyRead += l;
                  try {
                    processor.processNextChunk(fileSize, chunk, l);
                  } catch (IOException e) {
                    throw new PresentableException("Error writing file " + processor.getTargetFile().getAbsolutePath(), e);
                  }
                }
              } catch (DataFormatException e) {
                throw new PresentableException("Error reading compressed data stream", e);
              }
            }
          }
        } finally {
          inflater.end();
        }
      }
    });
  }

  /**
   * The reply carries recordEach before sizeLimit, the same order startAllocationRecording writes
   * them.
   */
  private void fetchAllocationSettings() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_ALLOCATION_RECORDING_SETTINGS_GET_REQ);
        Packet.flush(out);

        checkResponse(in);

        int recordEach = Packet.readInt(in);
        int sizeLimit = Packet.readInt(in);
        allocationRecordingSettings = new AllocationRecordingSettings(recordEach, sizeLimit);
      }
    });
  }

  /**
   * Non-null once construction has finished, because the constructor's cacheStatuses fills it.
   */
  @NotNull public AllocationRecordingSettings getAllocationRecordingSettingsCached() {
    return allocationRecordingSettings;
  }

  /**
   * The array is placed in holder before it is filled, so on a failure mid-read the caller can see
   * a partly null array. Threads are stored from the last index down, so the first thread received
   * lands at index n-1. Each thread's stack frames are kept in received order.
   */
  public void getJVMThreadDump(final ObjectRef holder) {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_GET_JVM_THREAD_DUMP_REQ);
        Packet.flush(out);

        checkResponse(in);

        long takenAt = Packet.readLong(in);
        int n = Packet.readCount(in);
        ThreadInfoRes[] thrs = new ThreadInfoRes[n];
        holder.setValue(thrs);
        for (int i = n - 1; i >= 0; i--) {
          {
            long id = Packet.readLong(in);
            String name = Packet.readStringNotNull(in);
            String lockName = Packet.readStringNullable(in);
            long lockOwnerID = Packet.readLong(in);
            int stateOrdinal = Packet.readInt(in);
            boolean deadlocked = Packet.readBoolean(in);
            int m = Packet.readCount(in);
            StackTraceElementRes[] stes = new StackTraceElementRes[m];
            for (int j = 0; j < m; j++) {
              String className = Packet.readStringNotNull(in);
              String methodName = Packet.readStringNotNull(in);
              String fileName = Packet.readStringNullable(in);
              int lineNumber = Packet.readInt(in);
              stes[j] = new StackTraceElementRes(className, methodName, fileName, lineNumber);
            }
            thrs[i] = new ThreadInfoRes(id, name, lockName, lockOwnerID, stateOrdinal, deadlocked, stes);
          }
        }
      }
    });
  }

  private void updateOOMEDumperStatus() {
    executeCommunication(new OomeDumperStatusCommunication(this));
  }

  /**
   * Sends the current count, then reads (index, description) pairs until -1. An index outside
   * firstEventTable to PlatformInfo.eventTableCount fails the request. Each accepted index raises
   * eventTableCount to at least index+1. For example, receiving firstEventTable+3 makes the count
   * at least firstEventTable+4.
   */
  public void updateEventTableInfo() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_UPDATE_EVENT_TABLE_INFO);
        Packet.writeInt(out, eventTableCount);
        Packet.flush(out);

        checkResponse(in);

        int index;
        while ((index = Packet.readInt(in)) != -1) {
          if (index >= PlatformInfo.eventTableCount || index < PlatformInfo.firstEventTable) {
            throw new IOException("Invalid table index: " + index);
          }
          eventTableDescriptions[index - PlatformInfo.firstEventTable] = Packet.readStringNotNull(in);
          eventTableCount = Math.max(eventTableCount, index + 1);
        }
      }
    });
  }

  /**
   * Uses the same valid range as updateEventTableInfo and returns null for a table that has not
   * been described yet.
   */
  public String getEventTableDescription(int tableIndex) {
    if (tableIndex < PlatformInfo.firstEventTable || tableIndex >= PlatformInfo.eventTableCount) {
      throw new IllegalArgumentException("Invalid table index: " + tableIndex);
    }
    return eventTableDescriptions[tableIndex - PlatformInfo.firstEventTable];
  }

  public void advanceGeneration(final String desc) {
    if (desc == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_ADVANCE_GENERATION_REQ);
        Packet.writeStringNotNull(out, desc);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  /**
   * Sends a sequence-start packet, runs batch on this thread so its executeCommunication calls
   * reuse this connection, then sends sequence-end. If batch throws, the end packet is skipped and
   * the connection is closed by the outer finally blocks.
   */
  public void runBatch(final Runnable batch) {
    if (batch == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws Exception {
        if (out == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        Packet.writeHeader(out, Protocol.PACKET_PACKET_SEQUENCE_START);
        Packet.flush(out);

        batch.run();

        Packet.writeHeader(out, Protocol.PACKET_PACKET_SEQUENCE_END);
        Packet.flush(out);
      }
    });
  }

  /**
   * tables is a bit mask. After it, the stamp for each set bit is written in ascending bit order.
   * For example, tables 0b101 writes 5, then getModificationStamp(0), then
   * getModificationStamp(2). The updater then reads the rest of the reply straight from in.
   */
  public void updateDatabaseTables(final int tables, final TableUpdater updater) {
    if (updater == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws Exception {
        Packet.writeHeader(out, Protocol.PACKET_UPDATE_DATABASE_TABLES);
        Packet.writeInt(out, tables);
        for (int i = 0; i < 32; i++) {
          int t = 1 << i;
          if ((tables & t) != 0) {
            Packet.writeInt(out, updater.getModificationStamp(i));
          }
        }
        Packet.flush(out);

        checkResponse(in);

        updater.updateTables(in);
      }
    });
  }

  @NotNull public String getDatabaseStatistics() {
    final ObjectRef statistics = new ObjectRef();
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws Exception {
        Packet.writeHeader(out, Protocol.PACKET_GET_DATABASE_STATISTICS);
        Packet.flush(out);
        checkResponse(in);
        statistics.setValue(Packet.readStringNotNull(in));
      }
    });
    return (String) statistics.getValue();
  }

  /**
   * Reads (id, mode) pairs until a null id. The mode int is matched against
   * ProbeActivityMode.myValue, and an unknown value aborts the request. Builtin ids ending in
   * "Support", the builtin Messages probe and ids under the cms and triggers packages are left out
   * of the returned map.
   */
  @NotNull public HashMap getProbes() {
    final HashMap probes = new HashMap();
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_GET_PROBES);
        Packet.flush(out);

        checkResponse(in);

        while (true) {
          String id = Packet.readStringNullable(in);
          if (id == null) return;
          int activityMode = Packet.readInt(in);
          ProbeActivityMode mode = null;
          for (ProbeActivityMode m : ProbeActivityMode.values()) {
            if ( m.myValue== activityMode ) {
              mode = m;
              break;
            }
          }
          if (mode == null) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Unexpected probe activity mode: " + activityMode);
          } else {
            if (!(id.startsWith("com.alvero.probes.builtin.") && id.endsWith("Support")) && !id.equals("com.alvero.probes.builtin.Messages")
              && !id.startsWith("com.alvero.probes.cms.") && !id.startsWith("com.alvero.probes.triggers.")
              ) {
              probes.put(id, mode);
            }
          }
        }
      }
    });
    return probes;
  }

  /**
   * Every entry is checked before connecting, so a null key or value is rejected without sending
   * anything. Entries are sent in the map's iteration order after the count.
   */
  public void setProbes(final HashMap probes) {
    for (Map.Entry entry : (Set<Map.Entry>) probes.entrySet()) {
      String id = (String) entry.getKey();
      ProbeActivityMode mode = (ProbeActivityMode) entry.getValue();
      if (id == null) throw new IllegalArgumentException("the map contains null keys");
      if (mode == null) throw new IllegalArgumentException("the map contains null values");
    }
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_SET_PROBES);
        Packet.writeCount(out, probes.size());
        for (Map.Entry entry : (Set<Map.Entry>) probes.entrySet()) {
          Packet.writeStringNotNull(out, (String) entry.getKey());
          Packet.writeInt(out, ((ProbeActivityMode) entry.getValue()).myValue);
        }
        Packet.flush(out);
        checkResponse(in);
      }
    });
  }

  /**
   * Also refreshes the field read by getTriggersCached.
   */
  public String getTriggers() {
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_GET_TRIGGERS);
        Packet.flush(out);

        checkResponse(in);
        triggers = Packet.readStringNotNull(in);
      }
    });
    return triggers;
  }

  public String getTriggersCached() {
    return triggers;
  }

  /**
   * ignoreErrors is passed to the agent as a flag after the XML.
   */
  public void setTriggers(final String xml, final boolean ignoreErrors) {
    if (xml == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_SET_TRIGGERS);
        Packet.writeStringNotNull(out, xml);
        Packet.writeBoolean(out, ignoreErrors);
        Packet.flush(out);

        checkResponse(in);
      }
    });
  }

  public void registerAndLoadProbesByBytecode(byte[][] bytecodes) {
    if (bytecodes == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    executeCommunication(new BytecodeProbesCommunication(this, bytecodes));
  }

  public TransferrableSnapshotInfo[] getTransferrableSnapshots() {
    ArrayList snapshots = new ArrayList();
    // The helper appends to the list, and toArray with the empty typed array yields a
    // TransferrableSnapshotInfo[] of the right length.
    executeCommunication(new TransferrableSnapshotsCommunication(this, snapshots));
    return (TransferrableSnapshotInfo[]) snapshots.toArray(TransferrableSnapshotInfo.EMPTY_ARRAY);
  }

  /**
   * Sends threshold and reads a plain int count followed by that many (thread id, frame, last
   * change) triples. A count of 0 gives an empty array.
   */
  @NotNull
  public FrozenThreadInfo[] getFrozenThreads(final long threshold) {
    final ArrayList frozenThreads = new ArrayList();
    executeCommunication(new Communication() {
      public void perform(DataInputStream in, DataOutputStream out) throws IOException {
        Packet.writeHeader(out, Protocol.PACKET_GET_FROZEN_THREADS);
        Packet.writeLong(out, threshold);
        Packet.flush(out);

        checkResponse(in);

        int count = Packet.readInt(in);

        for (int i = 0; i < count; i++) {
          int frozenThreadId = Packet.readInt(in);
          int frame = Packet.readInt(in);
          long lastChangeUptimeNs = Packet.readLong(in);
          frozenThreads.add(new FrozenThreadInfo(frozenThreadId, frame, lastChangeUptimeNs));
        }
      }
    });
    return (FrozenThreadInfo[]) frozenThreads.toArray(new FrozenThreadInfo[frozenThreads.size()]);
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

  @Override
  public String toString() {
    return "ControllerImpl@" + Integer.toHexString(hashCode()) + "{" + host + ":" + port + " pid=" + pid + " agent=" + agentVersion + "}";
  }

  public void addOnCloseHook(Runnable onClose) {
    if (onClose == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.onCloseHooks.add(onClose);
  }

  public void removeOnCloseHook(Runnable onClose) {
    if (onClose == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.onCloseHooks.remove(onClose);
  }

  /**
   * Runs hooks in registration order, then empties the list so a second call runs nothing. If a
   * hook throws, the later hooks are skipped and the list is not cleared.
   */
  public void executeOnCloseHooks() {
    for (Runnable r : (ArrayList<Runnable>) onCloseHooks) {
      r.run();
    }
    onCloseHooks.clear();
  }

  /**
   * Thrown when a different process responds at the same host and port than the one this controller was connected to.
   */
  public static class DifferentProfiledProcessRespondedException extends PresentableException {
    public DifferentProfiledProcessRespondedException() {
      super("A different process is now listening at the same host:port. The profiled application likely restarted.");
    }
  }
}
