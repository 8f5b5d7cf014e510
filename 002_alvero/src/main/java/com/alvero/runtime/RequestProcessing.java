/*
 * Serves requests from a profiling client over one connection. dispatchRequest reads a packet
 * header, picks a handler by packet type, and each handler reads its own arguments, calls into
 * Callback, Core, Probes or TelemetryThread, then writes a reply header and payload, or an error
 * packet through writeError. Every packet is flushed on its own, and a sequence-start packet keeps
 * the dispatcher reading until a sequence-end packet arrives. Snapshot capture and table updates
 * also receive the socket's native descriptor, read by reflection. The static ourStamps array is
 * reused by every table update.
 */
package com.alvero.runtime;

import com.alvero.PlatformInfo;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.ProfilingModesExt;
import com.alvero.probes.Probes;
import com.alvero.probes.builtin.Messages;
import com.alvero.probes.triggers.EventListener;
import com.alvero.util.ObjectRef;
import com.alvero.util.TextUtil;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Static-only dispatcher; its one piece of mutable state is ourStamps, which each call of
 * processUpdateDatabaseTables refills in place.
 */
final class RequestProcessing {

  /**
   * One stamp slot for each bit of the 32-bit table mask read in processUpdateDatabaseTables.
   */
  private static final int STAMPS_COUNT = 32;

  /**
   * Allocated once and shared across requests; it is zeroed at the start of each table update so
   * that bits absent from the mask pass 0 stamps.
   */
  private static final int[] ourStamps = new int[STAMPS_COUNT];

  /**
   * Handles one packet, or a whole batch when a sequence-start packet arrives; socket is used only
   * for snapshot capture and table updates, and a null socket just makes the descriptor 0.
   */
  static void dispatchRequest(DataInputStream in, DataOutputStream out, Socket socket) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    // once a table batch is started, keep reading packets until the batch end packet
    boolean loop = false;
    do {
      int packetType = Packet.readHeader(in, Protocol.INCOMPATIBLE_AGENT_MESSAGE);
      switch (packetType) {
        case Protocol.PACKET_GET_AGENT_INFO_REQ:
          processGetAgentInfo(out);
          break;
        case Protocol.PACKET_START_CPU_PROFILING_REQ:
          processStartCPUProfiling(in, out);
          break;
        case Protocol.PACKET_STOP_CPU_PROFILING_REQ:
          Callback.stopCPUProfiling(true);
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_OOME_DUMPER_GET_STATUS_REQ:
          Packet.writeHeader(out);
          Packet.writeInt(out, Core.getOOMEDumperStatus());
          break;
        case Protocol.PACKET_START_ALLOCATION_RECORDING_REQ:
          processStartAllocationRecording(in, out);
          break;
        case Protocol.PACKET_STOP_ALLOCATION_RECORDING_REQ:
          Callback.stopAllocationRecording();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_ALLOCATION_RECORDING_SETTINGS_GET_REQ:
          processAllocationRecordingSettingsGet(out);
          break;
        case Protocol.PACKET_START_MONITOR_PROFILING:
          processStartMonitorProfiling(out);
          break;
        case Protocol.PACKET_STOP_MONITOR_PROFILING:
          Callback.stopMonitorProfiling();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_GET_STATUS_REQ:
          Packet.writeHeader(out);
          // The deadlock flag is OR-ed into the Callback status bits, so one long carries both the
          // profiling modes and whether TelemetryThread has seen a deadlock.
          Packet.writeLong(out, Callback.getStatus() | (TelemetryThread.isDeadlock() ? ProfilingModesExt.DEADLOCK_DETECTED : 0L));
          break;
        case Protocol.PACKET_GET_DATABASE_STATISTICS:
          Packet.writeHeader(out);
          Packet.writeStringNotNull(out, Callback.getDatabaseStatistics());
          break;
        case Protocol.PACKET_GET_JVM_THREAD_DUMP_REQ:
          processGetJVMThreadDump(out);
          break;
        case Protocol.PACKET_CLEAR_CPU_DATA:
          Callback.clearCPUData();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_CLEAR_ALLOCATION_DATA:
          Callback.clearAllocationData();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_CLEAR_MONITOR_DATA:
          Callback.clearMonitorData();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_CLEAR_EXCEPTIONS:
          Callback.clearExceptions();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_ENABLE_STACK_TELEMETRY:
          Callback.enableStackTelemetry();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_DISABLE_STACK_TELEMETRY:
          Callback.disableStackTelemetry();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_ENABLE_EXCEPTION_TELEMETRY:
          Callback.enableExceptionTelemetry();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_DISABLE_EXCEPTION_TELEMETRY:
          Callback.disableExceptionTelemetry();
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_FORCE_GC_REQ:
          processForceGC(out);
          break;
        case Protocol.PACKET_ADVANCE_GENERATION_REQ:
          Callback.advanceGeneration(Packet.readStringNotNull(in));
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_CAPTURE_SNAPSHOT_REQ:
          // The descriptor is read per request, and is 0 when reflection fails, before
          // Core.captureSnapshot gets it with the request fields.
          processCaptureSnapshot(in, out, getSocketFileDescriptor(socket));
          break;
        case Protocol.PACKET_TRANSFER_SNAPSHOT_REQ:
          processTransferSnapshot(in, out);
          break;
        case Protocol.PACKET_TRANSFER_SNAPSHOT_COMPRESSED_REQ:
          processTransferSnapshotCompressed(in, out);
          break;
        // Sequence start and end write no reply; the flush below still runs for them but has
        // nothing of theirs to send.
        case Protocol.PACKET_PACKET_SEQUENCE_START:
          loop = true;
          break;
        // The do-while condition is checked after this packet's flush, so the batch ends once this
        // marker is handled.
        case Protocol.PACKET_PACKET_SEQUENCE_END:
          loop = false;
          break;
        case Protocol.PACKET_UPDATE_DATABASE_TABLES:
          processUpdateDatabaseTables(in, out, getSocketFileDescriptor(socket));
          break;
        case Protocol.PACKET_UPDATE_EVENT_TABLE_INFO:
          processUpdateEventTableInfo(in, out);
          break;
        case Protocol.PACKET_MESSAGE:
          processMessage(in, out);
          break;
        case Protocol.PACKET_GET_PROBES:
          processGetProbes(out);
          break;
        case Protocol.PACKET_SET_PROBES:
          processSetProbes(in, out);
          break;
        case Protocol.PACKET_REGISTER_AND_LOAD_PROBES_BY_BYTECODE:
          processRegisterAndLoadProbesByBytecode(in, out);
          break;
        case Protocol.PACKET_CALIBRATE:
          processCalibrate(in, out);
          break;
        case Protocol.PACKET_RETRANSFORM_CLASSES_LOADED_BEFORE_AGENT_WAS_ATTACHED:
          processRetransformClassesLoadedBeforeAgentWasAttached(out);
          break;
        case Protocol.PACKET_GET_TOP_EVENT_TABLE_NAMES:
          Packet.writeHeader(out);
          Packet.writeStringNotNull(out, Callback.getTopEventTableNames());
          break;
        case Protocol.PACKET_CLEAR_EVENT_TABLES:
          Callback.clearEventTables(Packet.readStringNotNull(in));
          Packet.writeHeader(out);
          break;
        case Protocol.PACKET_GET_TRIGGERS:
          Packet.writeHeader(out);
          // The current listener collection is copied to an array and serialized into one string
          // for the reply.
          Packet.writeStringNotNull(out, EventListener.serializeListeners((EventListener[]) Core.getListeners().toArray(new EventListener[0])));
          break;
        case Protocol.PACKET_SET_TRIGGERS:
          processSetTriggers(in, out);
          break;
        case Protocol.PACKET_GET_TRANSFERRABLE_SNAPSHOTS:
          processGetTransferrableSnapshots(out);
          break;
        case Protocol.PACKET_GET_FROZEN_THREADS:
          processGetFrozenThreads(in, out);
          break;
        case Protocol.PACKET_GET_SESSION_ID:
          Packet.writeHeader(out);
          Packet.writeLong(out, Core.ourSessionID);
          break;
        // An unknown type gets an error reply instead of an exception, and loop is left unchanged,
        // so inside a batch the dispatcher goes on reading.
        default:
          String error = "Unknown packet type: " + packetType + ". Reason: profiler agent and client version mismatch";
          writeError(out, error);
      }
      // Each reply is flushed before the next header is read, so in a batch the client gets every
      // answer in turn; writeError has already flushed its own output.
      Packet.flush(out);
    } while (loop);
  }

  /**
   * Reads the OS descriptor number behind the socket through private JDK members: Socket.impl,
   * then either SocketImpl.getFileDescriptor() or the SocketImpl.fd field as
   * PlatformInfo.useSocketImplGetFileDescriptor chooses, then FileDescriptor.fd. Any exception,
   * including a null socket or refused reflective access, gives 0.
   */
  private static int getSocketFileDescriptor(Socket socket) {
    try {
      if (PlatformInfo.useSocketImplGetFileDescriptor) {
        Field socketImplField = Socket.class.getDeclaredField("impl");
        Method getFileDescriptorMethod = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
        Field fileDescriptorField = FileDescriptor.class.getDeclaredField("fd");
        socketImplField.setAccessible(true);
        getFileDescriptorMethod.setAccessible(true);
        fileDescriptorField.setAccessible(true);
        // Chain is socket to its SocketImpl to its FileDescriptor to the int fd field, which
        // Field.get returns boxed, hence the Number cast.
        return ((Number) fileDescriptorField.get(getFileDescriptorMethod.invoke(socketImplField.get(socket)))).intValue();
      }
      // Second path reads the FileDescriptor straight from the SocketImpl field instead of calling
      // the accessor method.
      Field socketImplField = Socket.class.getDeclaredField("impl");
      Field socketImplFileDescriptorField = SocketImpl.class.getDeclaredField("fd");
      Field fileDescriptorField = FileDescriptor.class.getDeclaredField("fd");
      socketImplField.setAccessible(true);
      socketImplFileDescriptorField.setAccessible(true);
      fileDescriptorField.setAccessible(true);
      return ((Number) fileDescriptorField.get(socketImplFileDescriptorField.get(socketImplField.get(socket)))).intValue();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * The client reads these fields in this fixed order: build number, product name, capabilities,
   * session name, snapshot name format, session id, host id, snapshot directory, pid, telemetry
   * limit.
   */
  private static void processGetAgentInfo(DataOutputStream out) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Packet.writeHeader(out);
    Packet.writeInt(out, PlatformInfo.buildNumber);
    Packet.writeStringNotNull(out, PlatformInfo.productName);
    Packet.writeLong(out, Callback.getCapabilities());
    Packet.writeStringNotNull(out, Core.ourSessionName);
    Packet.writeStringNotNull(out, Core.ourSnapshotNameFormat);
    Packet.writeLong(out, Core.ourSessionID);
    Packet.writeStringNotNull(out, Callback.getHostID());
    File snapshotsDir = Core.getSnapshotDirectory(null);
    // Sent as an absolute path, so a relative directory is resolved against this process's working
    // directory.
    Packet.writeStringNotNull(out, snapshotsDir.getAbsolutePath());
    Packet.writeInt(out, Callback.getPID());
    Packet.writeInt(out, Core.ourTelemetryLimit);
  }

  /**
   * Error replies carry the PACKET_ERROR_RESP type and the message, and are flushed at once, so
   * handlers that return right after writing one still get it sent.
   */
  private static void writeError(DataOutputStream out, String error) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (error == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    Packet.writeHeader(out, Protocol.PACKET_ERROR_RESP);
    Packet.writeStringNotNull(out, error);
    Packet.flush(out);
  }

  /**
   * Reads recordEach, sizeLimit and options in that order; Callback returns null on success or an
   * error text, which is turned into an error reply.
   */
  private static void processStartAllocationRecording(DataInputStream in, DataOutputStream out)
    throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int recordEach = Packet.readInt(in);
    int sizeLimit = Packet.readInt(in);
    long options = Packet.readLong(in);
    String error = Callback.startAllocationRecording(recordEach, sizeLimit, options);
    if (error != null) {
      writeError(out, error);
    } else {
      Packet.writeHeader(out);
    }
  }

  private static void processAllocationRecordingSettingsGet(DataOutputStream out)
    throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The two ints come in the same order processStartAllocationRecording reads them: record-each
    // count, then size limit.
    Packet.writeHeader(out);
    Packet.writeInt(out, Callback.getAllocationRecordingSettingsRecordEach());
    Packet.writeInt(out, Callback.getAllocationRecordingSettingsSizeLimit());
  }

  private static void processStartCPUProfiling(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    long options = Packet.readLong(in);
    // The filter string may be absent, so it is read in nullable form and passed on as null.
    String filters = Packet.readStringNullable(in);
    String error = Callback.startCPUProfilingSafe(options, filters);
    if (error != null) {
      writeError(out, error);
    } else {
      Packet.writeHeader(out);
    }
  }

  /**
   * Used heap is total minus free memory, taken just before and just after Callback.forceGC; e.g.
   * 512 MB total with 200 MB free gives 312 MB before. Both figures are sent, not their
   * difference.
   */
  private static void processForceGC(DataOutputStream out) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Runtime r = Runtime.getRuntime();
    long before = r.totalMemory() - r.freeMemory();
    Callback.forceGC();
    long after = r.totalMemory() - r.freeMemory();
    Packet.writeHeader(out);
    Packet.writeLong(out, before);
    Packet.writeLong(out, after);
  }

  private static void processCaptureSnapshot(DataInputStream in, DataOutputStream out, int socketFD) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    long flags = Packet.readLong(in);
    String directory = Packet.readStringNotNull(in);
    String name = Packet.readStringNotNull(in);
    // captureSnapshot puts a result string in resultHolder; it is only read when no error came
    // back and may be null, hence the nullable write.
    ObjectRef resultHolder = new ObjectRef();
    String error = Core.captureSnapshot(name, socketFD, flags, directory, resultHolder);
    if (error != null) {
      writeError(out, error);
    } else {
      Packet.writeHeader(out);
      Packet.writeStringNullable(out, (String) resultHolder.getValue());
    }
  }

  /**
   * Sends the file length and then its raw bytes in reads of up to 64 KiB, but only after the path
   * passes isTransferrableSnapshot and names a regular file; a failed check gives an error reply
   * and no data.
   */
  private static void processTransferSnapshot(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String filePath = Packet.readStringNotNull(in);
    if (!isTransferrableSnapshot(filePath)) {
      writeError(out, "File cannot be transferred: unknown snapshot " + filePath);
      return;
    } else {
      File file = new File(filePath);
      if (!file.isFile()) {
        writeError(out, "The file to transfer does not exist: " + filePath);
        return;
      }
      Packet.writeHeader(out);
      // The length comes from File.length at this moment; the loop that follows sends whatever the
      // stream yields.
      Packet.writeLong(out, file.length());
      int BUFSIZE = 64 * 1024;
      BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
      try {
        byte[] buf = new byte[BUFSIZE];
        for (;;) {
          int n = stream.read(buf);
          if (n == -1) {
            break;
          }
          // Only the n bytes actually read are written, since the last read is usually shorter
          // than the buffer.
          Packet.writeBytes(out, buf, n);
        }
      } finally {
        stream.close();
      }
    }
  }

  /**
   * A path is accepted when Callback finds it as a known snapshot, or otherwise when
   * Core.isPublicDirectory accepts its parent directory; a bare file name has a null parent, which
   * is passed on as is.
   */
  private static boolean isTransferrableSnapshot(String filePath) {
    if (Callback.findSnapshot(filePath)) {
      return true;

    } else {
      File file = new File(filePath);
      File parentDirectory = file.getParentFile();
      return Core.isPublicDirectory(parentDirectory);
    }
  }

  /**
   * Uses the same checks and length prefix as processTransferSnapshot, but reads the file in
   * TRANSFER_UNCOMPRESSED_CHUNK_SIZE pieces and compresses each piece on its own.
   */
  private static void processTransferSnapshotCompressed(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String filePath = Packet.readStringNotNull(in);
    if (!isTransferrableSnapshot(filePath)) {
      writeError(out, "File cannot be transferred: unknown snapshot " + filePath);
      return;
    } else {
      File file = new File(filePath);
      if (!file.isFile()) {
        writeError(out, "The file to transfer does not exist: " + filePath);
        return;
      }
      Packet.writeHeader(out);
      Packet.writeLong(out, file.length());
      BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
      try {
        // nowrap set to true gives raw deflate data with no zlib header or checksum, so the
        // receiving side has to inflate in nowrap mode as well.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
          byte[] buf = new byte[Protocol.TRANSFER_UNCOMPRESSED_CHUNK_SIZE];
          byte[] compressed = new byte[Protocol.TRANSFER_COMPRESSED_CHUNK_SIZE];
          for (;;) {
            int n = stream.read(buf);
            if (n == -1) {
              break;
            }
            // reset, setInput and finish for every chunk make each chunk a complete, independent
            // deflate stream, so the receiver can inflate one chunk without the others.
            deflater.reset();
            deflater.setInput(buf, 0, n);
            deflater.finish();
            // each chunk is sent as length-prefixed parts, terminated by a zero length
            for (;;) {
              // When the compressed data is larger than the compressed buffer, it comes out over
              // several deflate calls; once the finished stream is drained deflate returns 0.
              int compressedLength = deflater.deflate(compressed);
              Packet.writeInt(out, compressedLength);
              if (compressedLength == 0) {
                break;
              }
              Packet.writeBytes(out, compressed, compressedLength);
            }
          }
        } finally {
          // end releases the native zlib memory the Deflater holds, even if a read or write threw.
          deflater.end();
        }
      } finally {
        stream.close();
      }
    }
  }

  private static void processGetJVMThreadDump(DataOutputStream out)
    throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The whole reply, header included, is left to TelemetryThread.
    TelemetryThread.processGetJVMThreadDumpImpl(out);
  }

  private static void processStartMonitorProfiling(DataOutputStream out) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Callback returns null on success; otherwise the text becomes an error reply.
    String error = Callback.startMonitorProfiling();
    if (error != null) {
      writeError(out, error);
    } else {
      Packet.writeHeader(out);
    }
  }

  /**
   * Reads a 32-bit mask and then one stamp for each set bit, lowest bit first; e.g. mask 0b101
   * reads two ints into stamps[0] and stamps[2] and leaves the rest 0. It then acknowledges and
   * hands mask, stamps and socket descriptor to Callback.writeTables.
   */
  private static void processUpdateDatabaseTables(DataInputStream in, DataOutputStream out, int socketFD) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int[] stamps = ourStamps;
    Arrays.fill(stamps, 0);
    int tableMask = Packet.readInt(in);
    for (int i = 0; i < STAMPS_COUNT; i++) {
      // Bit 31 is tested too: 1 << 31 is the sign bit, and the AND still isolates it.
      if ((tableMask & (1 << i)) == 0) {
        continue;
      }
      stamps[i] = Packet.readInt(in);
    }
    Packet.writeHeader(out);
    // Flushed here so the acknowledgement is sent before Callback.writeTables runs.
    Packet.flush(out);
    Callback.writeTables(socketFD, tableMask, stamps);
  }

  /**
   * Starting at the client's position, sends index and description pairs until Callback returns
   * null, then -1 as end marker; e.g. position 3 with descriptions at 3 and 4 sends 3, d3, 4, d4,
   * -1.
   */
  private static void processUpdateEventTableInfo(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int position = Packet.readInt(in);
    Packet.writeHeader(out);
    for (int i = position; ; i++) {
      String description = Callback.getEventTableDescription(i);
      if (description == null) {
        break;
      }
      Packet.writeInt(out, i);
      Packet.writeStringNotNull(out, description);
    }
    Packet.writeInt(out, -1);
  }

  private static void processMessage(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Three strings are read in this fixed order and passed to Messages.message; the reply has no
    // payload.
    String header = Packet.readStringNotNull(in);
    String text = Packet.readStringNotNull(in);
    String context = Packet.readStringNotNull(in);
    Messages.message(header, text, context);
    Packet.writeHeader(out);
  }

  private static void processSetTriggers(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String triggers = Packet.readStringNotNull(in);
    boolean showMessage = Packet.readBoolean(in);
    // Core returns null on success; otherwise its text is sent as an error reply.
    String error = Core.setTriggers(triggers, showMessage, false);
    if (error != null) {
      writeError(out, error);
      return;
    } else {
      Packet.writeHeader(out);
    }
  }

  /**
   * Lists every probe for each mode in ProbeActivityMode.ALL as name and mode pairs; a null string
   * ends the list, so the reader stops on null rather than on a count.
   */
  private static void processGetProbes(DataOutputStream out) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Packet.writeHeader(out);
    for (final int mode : ProbeActivityMode.ALL) {
      String[] probes = Callback.getProbes(mode);
      for (String probe : probes) {
        Packet.writeStringNotNull(out, probe);
        Packet.writeInt(out, mode);
      }
    }
    Packet.writeStringNullable(out, null);
  }

  /**
   * Used only for the notification text; an unmatched value keeps its number, e.g. 7 gives
   * "Unknown: 7".
   */
  @NotNull
  private static String getProbeActivityModeName(int mode) {
    if (mode == ProbeActivityMode.OFF.myValue) return "Off";
    if (mode == ProbeActivityMode.ON.myValue) return "On";
    if (mode == ProbeActivityMode.AUTO.myValue) return "Auto";
    return "Unknown: " + mode;
  }

  private static void processSetProbes(DataInputStream in, DataOutputStream out)
    throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Reads count pairs of probe class and mode id, filling the two parallel arrays and building a
    // user notification along the lines of "A -> On, B -> Off".
    int count = Packet.readCount(in);
    String[] probeClasses = new String[count];
    int[] modes = new int[count];
    StringBuilder notification = new StringBuilder();

    for (int i = 0; i < count; i++) {
      String probeClass = Packet.readStringNotNull(in);
      int modeId = Packet.readInt(in);
      probeClasses[i] = probeClass;
      modes[i] = modeId;
      // Names under the builtin package are shortened by removing that prefix; other class names
      // stay as sent.
      String simpleName = TextUtil.removePrefix(probeClass, "com.alvero.probes.builtin");
      TextUtil.appendSeparated(notification, simpleName, ", ");
      notification.append(" -> ").append(getProbeActivityModeName(modeId));
    }

    // Any Throwable while applying the modes becomes an error reply and a failure message listing
    // the requested changes plus the error; on success the message is sent before the reply
    // header.
    try {
      Probes.setProbeActivityModes(probeClasses, modes);
    } catch (Throwable e) {
      // getMessage may be null, so toString supplies at least the exception class name.
      String error = e.getMessage();
      if (error == null) {
        error = e.toString();
      }
      writeError(out, error);
      notification.append("\nError: ").append(error);
      Callback.message("Probe activity mode change - failed", notification.toString());
      return;
    }
    Callback.message("Probe activity mode changed", notification.toString());
    Packet.writeHeader(out);
  }

  private static void processRegisterAndLoadProbesByBytecode(DataInputStream in, DataOutputStream out)
    throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Reads count class images, each prefixed by its length; a zero length stores null in that
    // slot instead of an empty array.
    int count = Packet.readCount(in);
    byte[][] bytecode = new byte[count][];
    for (int i = 0; i < count; i++) {
      int size = Packet.readCount(in);
      if (size == 0) {
        bytecode[i] = null;
        continue;
      }
      bytecode[i] = new byte[size];
      Packet.readBytes(in, bytecode[i]);
    }
    // An unsupported-probes exception and an error string from registration both end in the same
    // catch, so either case gives one error reply with the message.
    try {
      Callback.checkDynamicProbesSupported();
      String error = Callback.registerProbesByBytecode(bytecode, true, false);
      if (error != null) {
        throw new RuntimeException(error);
      }
    } catch (Throwable e) {
      String msg = e.getMessage();
      if (msg == null) {
        msg = e.toString();
      }
      writeError(out, msg);
      return;
    }
    Packet.writeHeader(out);
  }

  private static void processCalibrate(DataInputStream in, DataOutputStream out)
    throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // The boolean argument is read and discarded to keep the stream in step; no calibration is
    // done here.
    Packet.readBoolean(in);
    Packet.writeHeader(out);
  }

  private static void processRetransformClassesLoadedBeforeAgentWasAttached(DataOutputStream out)
    throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Callback.retransformClassesLoadedBeforeAgentWasAttached0();
    Packet.writeHeader(out);
  }

  private static void processGetTransferrableSnapshots(DataOutputStream out) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The reply is a count followed, for each snapshot, by path, digest, size, last-modified time
    // and a trailing zero long.
    TransferrableSnapshotInfo[] list = Core.getTransferrableSnapshots();
    Packet.writeHeader(out);
    Packet.writeInt(out, list.length);
    for (TransferrableSnapshotInfo info : list) {
      Packet.writeStringNotNull(out, info.myFilePath);
      Packet.writeInt(out, info.myDigest);
      Packet.writeLong(out, info.mySize);
      Packet.writeLong(out, info.myLastModifiedMs);
      Packet.writeLong(out, 0);
    }
  }

  /**
   * Callback returns four ints per thread: id, state, and the low and high halves of a nanosecond
   * value; null is sent as a count of 0.
   */
  private static void processGetFrozenThreads(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (out == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    long flags = Packet.readLong(in);
    int[] result = Callback.getFrozenThreadsImpl(flags);
    Packet.writeHeader(out);
    if (result == null) {
      Packet.writeInt(out, 0);
      return;
    } else {
      // Integer division drops any trailing group shorter than four ints.
      int threads = result.length / 4;
      Packet.writeInt(out, threads);
      for (int i = 0; i < threads; i++) {
        int threadId = result[i * 4];
        int state = result[i * 4 + 1];
        int nanosLow = result[i * 4 + 2];
        int nanosHigh = result[i * 4 + 3];
        Packet.writeInt(out, threadId);
        Packet.writeInt(out, state);
        // The low half is masked so it is not sign-extended; e.g. low -1 and high 1 give
        // 0x1FFFFFFFF, which is 8589934591 ns.
        long nanos = ((long) nanosLow & 0xFFFFFFFFL) | (((long) nanosHigh) << 32);
        Packet.writeLong(out, nanos);
      }
    }
  }

}
