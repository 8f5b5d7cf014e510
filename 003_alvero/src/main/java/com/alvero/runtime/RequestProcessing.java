/*
 * Serves requests from a profiler client over one connection. dispatchRequest reads a packet
 * header and passes the packet type to a handler. The handler reads any arguments from the input
 * stream and calls into Callback, Core, Probes or TelemetryThread. It then writes either a reply
 * header with its payload or an error reply. Output is flushed after every packet, and the loop
 * keeps going only while a sequence-start packet has opened a sequence that no sequence-end packet
 * has closed yet. Two handlers also get the socket's OS file descriptor, which is found by
 * reflection, and the static ourStamps array is scratch space for the database-table update.
 */
package com.alvero.runtime;

import com.alvero.api.ProbeActivityMode;
import com.alvero.api.ProfilingModesExt;
import com.alvero.AgentSettings;
import com.alvero.probes.Probes;
import com.alvero.probes.builtin.Messages;
import com.alvero.probes.triggers.EventListener;
import com.alvero.util.ValueBox;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/**
 * All members are static, and the only mutable state is ourStamps, so every call of the
 * table-update handler in the process works on the same array.
 */
final class RequestProcessing {
  /**
   * Has one slot per bit of the 32-bit table mask read in processUpdateDatabaseTables; that method
   * clears and refills it on each request and hands it to Callback.writeTables.
   */
  private static final int[] ourStamps = new int[32];

  /**
   * Handles at least one packet per call. On each pass it reads one header, lets the matching case
   * write its reply, and flushes. Every case writes a reply except the two sequence markers and
   * the thread-dump case, whose reply comes from TelemetryThread. An IOException thrown by a
   * reader or handler leaves the method with no reply for that packet.
   */
  static void dispatchRequest(DataInputStream dataInput, DataOutputStream dataOutput, Socket socket) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      // Nonzero between a sequence-start and a sequence-end packet. While it is set, the do-while
      // reads further packets within this call instead of returning after the first one.
      int inPacketSequence = 0;
      do {
        int packetType = Packet.readHeader(dataInput, Protocol.INCOMPATIBLE_AGENT_MESSAGE);
        switch (packetType) {
          case Protocol.PACKET_GET_STATUS_REQ:
            Packet.writeHeader(dataOutput);
            // Sends the Callback status bits with the DEADLOCK_DETECTED bit ORed in when
            // TelemetryThread reports a deadlock, so the client gets both in one long.
            Packet.writeLong(dataOutput, Callback.getStatus() | (TelemetryThread.isDeadlock() ? ProfilingModesExt.DEADLOCK_DETECTED : 0L));
            break;
          case Protocol.PACKET_START_ALLOCATION_RECORDING_REQ: {
            processStartAllocationRecording(dataInput, dataOutput);
          }
            break;
          case Protocol.PACKET_STOP_ALLOCATION_RECORDING_REQ:
            Callback.stopAllocationRecording();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_START_CPU_PROFILING_REQ:
            processStartCPUProfiling(dataInput, dataOutput);
            break;
          case Protocol.PACKET_STOP_CPU_PROFILING_REQ:
            Callback.stopCPUProfiling(true);
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_FORCE_GC_REQ:
            processForceGC(dataOutput);
            break;
          case Protocol.PACKET_TRANSFER_SNAPSHOT_REQ:
            processTransferSnapshot(dataInput, dataOutput);
            break;
          case Protocol.PACKET_TRANSFER_SNAPSHOT_COMPRESSED_REQ:
            processTransferSnapshotCompressed(dataInput, dataOutput);
            break;
          case Protocol.PACKET_GET_JVM_THREAD_DUMP_REQ:
            processGetJVMThreadDump(dataOutput);
            break;
          case Protocol.PACKET_OOME_DUMPER_GET_STATUS_REQ:
            Packet.writeHeader(dataOutput);
            Packet.writeInt(dataOutput, Core.getOOMEDumperStatus());
            break;
          case Protocol.PACKET_ADVANCE_GENERATION_REQ:
            String newSessionName = Packet.readStringNotNull(dataInput);
            Callback.advanceGeneration(newSessionName);
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_GET_AGENT_INFO_REQ:
            processGetAgentInfo(dataOutput);
            break;
          case Protocol.PACKET_START_MONITOR_PROFILING:
            processStartMonitorProfiling(dataOutput);
            break;
          case Protocol.PACKET_STOP_MONITOR_PROFILING:
            Callback.stopMonitorProfiling();
            Packet.writeHeader(dataOutput);
            break;
          // The sequence markers only change the loop flag and write no reply; the flush below
          // still runs on an empty buffer.
          case Protocol.PACKET_PACKET_SEQUENCE_START:
            inPacketSequence = 1;
            break;
          case Protocol.PACKET_PACKET_SEQUENCE_END:
            inPacketSequence = 0;
            break;
          case Protocol.PACKET_UPDATE_DATABASE_TABLES:
            // The descriptor is looked up again for each request; a failed reflective lookup gives
            // 0, which is passed on unchanged.
            processUpdateDatabaseTables(dataInput, dataOutput, getSocketFileDescriptor(socket));
            break;
          case Protocol.PACKET_GET_DATABASE_STATISTICS:
            Packet.writeHeader(dataOutput);
            Packet.writeStringNotNull(dataOutput, Callback.getDatabaseStatistics());
            break;
          case Protocol.PACKET_CLEAR_CPU_DATA:
            Callback.clearCPUData(true);
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_CLEAR_MONITOR_DATA:
            Callback.clearMonitorData();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_CLEAR_ALLOCATION_DATA:
            Callback.clearAllocationData();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_CAPTURE_SNAPSHOT_REQ:
            // Snapshot capture gets the socket descriptor as well as the streams, and it is passed
            // through to Core.captureSnapshot.
            processCaptureSnapshot(dataInput, dataOutput, getSocketFileDescriptor(socket));
            break;
          case Protocol.PACKET_ALLOCATION_RECORDING_SETTINGS_GET_REQ:
            processAllocationRecordingSettingsGet(dataOutput);
            break;
          case Protocol.PACKET_CLEAR_EXCEPTIONS:
            Callback.clearExceptions();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_ENABLE_STACK_TELEMETRY:
            Callback.enableStackTelemetry();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_DISABLE_STACK_TELEMETRY:
            Callback.disableStackTelemetry();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_ENABLE_EXCEPTION_TELEMETRY:
            Callback.enableExceptionTelemetry();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_DISABLE_EXCEPTION_TELEMETRY:
            Callback.disableExceptionTelemetry();
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_UPDATE_EVENT_TABLE_INFO:
            processUpdateEventTableInfo(dataInput, dataOutput);
            break;
          case Protocol.PACKET_MESSAGE:
            processMessage(dataInput, dataOutput);
            break;
          case Protocol.PACKET_GET_PROBES:
            processGetProbes(dataOutput);
            break;
          case Protocol.PACKET_SET_PROBES:
            processSetProbes(dataInput, dataOutput);
            break;
          case Protocol.PACKET_CALIBRATE:
            processCalibrate(dataInput, dataOutput);
            break;
          case Protocol.PACKET_RETRANSFORM_CLASSES_LOADED_BEFORE_AGENT_WAS_ATTACHED:
            processRetransformClassesLoadedBeforeAgentWasAttached(dataInput, dataOutput);
            break;
          case Protocol.PACKET_REGISTER_AND_LOAD_PROBES_BY_BYTECODE: {
            processRegisterAndLoadProbesByBytecode(dataInput, dataOutput);
          }
            break;
          case Protocol.PACKET_GET_TRIGGERS:
            Packet.writeHeader(dataOutput);
            // Sends the current trigger set as one string, serialized from Core's listeners.
            Packet.writeStringNotNull(dataOutput, EventListener.serializeListeners(Core.getListeners()));
            break;
          case Protocol.PACKET_SET_TRIGGERS:
            processSetTriggers(dataInput, dataOutput);
            break;
          case Protocol.PACKET_GET_TRANSFERRABLE_SNAPSHOTS:
            processGetTransferrableSnapshots(dataOutput);
            break;
          case Protocol.PACKET_GET_FROZEN_THREADS:
            processGetFrozenThreads(dataInput, dataOutput);
            break;
          case Protocol.PACKET_CLEAR_EVENT_TABLES:
            // The regular expression selects which event tables Callback clears; the reply is a
            // bare header.
            String tableNamesRegExp = Packet.readStringNotNull(dataInput);
            Callback.clearEventTables(tableNamesRegExp);
            Packet.writeHeader(dataOutput);
            break;
          case Protocol.PACKET_GET_TOP_EVENT_TABLE_NAMES:
            Packet.writeHeader(dataOutput);
            String tableNames = Callback.getTopEventTableNames();
            Packet.writeStringNotNull(dataOutput, tableNames);
            break;
          default:
            // An unknown type gets an error reply. The loop then ends unless a packet sequence is
            // open, in which case the next header is read.
            writeError(dataOutput, "Unknown packet type: " + packetType + ". Reason: profiler agent and client version mismatch");
            break;
        }
        // Flushing after each packet makes every reply leave the buffer before the next request is
        // read or the call returns.
        Packet.flush(dataOutput);
      } while (inPacketSequence != 0);
    }
  }

  /**
   * Gets the OS-level descriptor number through private JDK members: Socket.impl, then the
   * SocketImpl's FileDescriptor, then FileDescriptor.fd. AgentSettings.useGetFileDescriptorMethod
   * chooses whether the FileDescriptor comes from SocketImpl.getFileDescriptor() or from the
   * SocketImpl.fd field. Any failure gives 0, for example a missing member, denied access, or a
   * null socket (Field.get on an instance field throws for a null target).
   */
  private static int getSocketFileDescriptor(Socket socket) {
    try {
      if (AgentSettings.useGetFileDescriptorMethod) {
        Field netSocketImpl = Socket.class.getDeclaredField("impl");
        Method getFileDescriptor = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
        Field fileDescriptorFd = FileDescriptor.class.getDeclaredField("fd");
        netSocketImpl.setAccessible(true);
        getFileDescriptor.setAccessible(true);
        fileDescriptorFd.setAccessible(true);
        // Reads from the inside out: impl from the socket, then its FileDescriptor through the
        // method, then the int fd field, unboxed through Number.
        return ((Number) fileDescriptorFd.get(getFileDescriptor.invoke(netSocketImpl.get(socket)))).intValue();
      } else {
        Field netSocketImpl = Socket.class.getDeclaredField("impl");
        Field socketImplFileDescriptor = SocketImpl.class.getDeclaredField("fd");
        Field fileDescriptorFd = FileDescriptor.class.getDeclaredField("fd");
        netSocketImpl.setAccessible(true);
        socketImplFileDescriptor.setAccessible(true);
        fileDescriptorFd.setAccessible(true);
        // Follows the same chain as the other branch, but reads SocketImpl.fd as a field instead
        // of calling the accessor method.
        return ((Number) fileDescriptorFd.get(socketImplFileDescriptor.get(netSocketImpl.get(socket)))).intValue();
      }
    } catch (Exception e) {
      // Callers do not check for 0; they forward it as the descriptor.
      return 0;
    }
  }

  /**
   * Writes the agent description in a fixed order that the reader must match: release stamp,
   * version string, capability bits, session name, snapshot name format, session id, host id,
   * snapshot directory path, process id and telemetry limit.
   */
  private static void processGetAgentInfo(DataOutputStream dataOutput) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    Packet.writeHeader(dataOutput);
    Packet.writeInt(dataOutput, AgentSettings.RELEASE_STAMP_2014);
    Packet.writeStringNotNull(dataOutput, AgentSettings.agentVersionString);
    Packet.writeLong(dataOutput, Callback.getCapabilities());
    Packet.writeStringNotNull(dataOutput, Core.ourSessionName);
    Packet.writeStringNotNull(dataOutput, Core.ourSnapshotNameFormat);
    Packet.writeLong(dataOutput, Core.ourSessionID);
    Packet.writeStringNotNull(dataOutput, Callback.getHostID());
    // Passes null so that no explicit directory is asked for, and sends the absolute path of
    // whatever Core resolves.
    Packet.writeStringNotNull(dataOutput, Core.getSnapshotDirectory(null).getAbsolutePath());
    Packet.writeInt(dataOutput, Callback.getPID());
    Packet.writeInt(dataOutput, Core.ourTelemetryLimit);
  }

  /**
   * Error replies use the PACKET_ERROR_RESP header in place of the default one and are flushed
   * right away, so a handler can return straight after calling this.
   */
  private static void writeError(DataOutputStream dataOutput, String text) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (text == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Because each handler checks for errors before it writes its normal header, a failed request
    // puts only this error packet on the stream.
    Packet.writeHeader(dataOutput, Protocol.PACKET_ERROR_RESP);
    Packet.writeStringNotNull(dataOutput, text);
    Packet.flush(dataOutput);
  }

  /**
   * Reads five fields in order: the record-each flag, the record-each count, the size-limit flag,
   * the size limit and the sampling flag. Callback returns null on success, or an error text that
   * is sent as an error reply.
   */
  private static void processStartAllocationRecording(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      boolean recordEachEnabled = Packet.readBoolean(dataInput);
      int recordEach = Packet.readInt(dataInput);
      boolean sizeLimitEnabled = Packet.readBoolean(dataInput);
      int sizeLimit = Packet.readInt(dataInput);
      boolean sampledAllocationRecording = Packet.readBoolean(dataInput);
      String errorMsg = Callback.startAllocationRecording(recordEachEnabled, recordEach, sizeLimitEnabled, sizeLimit, sampledAllocationRecording);
      if (errorMsg != null) {
        writeError(dataOutput, errorMsg);
      } else {
        Packet.writeHeader(dataOutput);
      }
    }
  }

  /**
   * Writes the same five settings in the same order that processStartAllocationRecording reads
   * them, so a client can send the values straight back.
   */
  private static void processAllocationRecordingSettingsGet(DataOutputStream dataOutput) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    Packet.writeHeader(dataOutput);
    Packet.writeBoolean(dataOutput, Callback.getAllocationRecordingSettingsRecordEachEnabled());
    Packet.writeInt(dataOutput, Callback.getAllocationRecordingSettingsRecordEach());
    Packet.writeBoolean(dataOutput, Callback.getAllocationRecordingSettingsSizeLimitEnabled());
    Packet.writeInt(dataOutput, Callback.getAllocationRecordingSettingsSizeLimit());
    Packet.writeBoolean(dataOutput, Callback.getAllocationRecordingSettingsSampledAllocationRecording());
  }

  /**
   * The request carries a long of profiling setting bits followed by an optional settings string.
   * A null result from startCPUProfilingSafe means success and gets a bare header.
   */
  private static void processStartCPUProfiling(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      long profilingSettingsBits = Packet.readLong(dataInput);
      String settings = Packet.readStringNullable(dataInput);
      String errorMsg = Callback.startCPUProfilingSafe(profilingSettingsBits, settings);
      if (errorMsg != null) {
        writeError(dataOutput, errorMsg);
      } else {
        Packet.writeHeader(dataOutput);
      }
    }
  }


  /**
   * Reports used heap, taken as total minus free, before and after Callback.forceGC. For example,
   * a 512 MB total with 200 MB free sends 312 MB as the first long. Both values come from Runtime,
   * and the client gets them as two longs after the header.
   */
  private static void processForceGC(DataOutputStream dataOutput) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null"); {
      Runtime runtime = Runtime.getRuntime();
      long mem1 = runtime.totalMemory() - runtime.freeMemory();
      Callback.forceGC();
      long mem2 = runtime.totalMemory() - runtime.freeMemory();
      Packet.writeHeader(dataOutput);
      Packet.writeLong(dataOutput, mem1);
      Packet.writeLong(dataOutput, mem2);
    }
  }

  /**
   * Reads the snapshot flags, target directory and name, then lets Core capture. Core puts the
   * resulting snapshot name into snapshotNameRef, which is written with the nullable writer, so a
   * box left unset goes out as null.
   */
  private static void processCaptureSnapshot(DataInputStream dataInput, DataOutputStream dataOutput, int socketFd) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      long snapshotFlags = Packet.readLong(dataInput);
      String directory = Packet.readStringNotNull(dataInput);
      String name = Packet.readStringNotNull(dataInput);
      ValueBox<String> snapshotNameRef = new ValueBox<String>();
      String errorMsg = Core.captureSnapshot(name, socketFd, snapshotFlags, directory, snapshotNameRef);
      if (errorMsg != null) {
        writeError(dataOutput, errorMsg);
        return;
      }
      Packet.writeHeader(dataOutput);
      Packet.writeStringNullable(dataOutput, snapshotNameRef.getValue());
    }
  }

  /**
   * Streams a snapshot file uncompressed. The name must pass isTransferrableSnapshot and refer to
   * a regular file, and both checks run before the header is written. On success the reply is a
   * header, the file length, and then the content in writes of up to 64 KB.
   */
  private static void processTransferSnapshot(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      String fileName = Packet.readStringNotNull(dataInput);
      if (!isTransferrableSnapshot(fileName)) {
        writeError(dataOutput, "File cannot be transferred: unknown snapshot " + fileName);
        return;
      }
      File file = new File(fileName);
      if (!file.isFile()) {
        writeError(dataOutput, "The file to transfer does not exist: " + fileName);
        return;
      }
      Packet.writeHeader(dataOutput);
      Packet.writeLong(dataOutput, file.length());
      BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
      try {
        byte[] buf = new byte[65536];
        int read;
        // A read may return fewer bytes than the buffer holds, so only the first 'read' bytes are
        // written each time.
        while ((read = in.read(buf)) != -1) {
          Packet.writeBytes(dataOutput, buf, read);
        }
      } finally {
        // Closing in finally releases the file handle even when a socket write throws partway
        // through.
        in.close();
      }
    }
  }

  /**
   * A file may be sent if Callback knows it as a snapshot, or if Core treats its parent directory
   * as public. For a bare name such as "a.snapshot", getParentFile() returns null, and the result
   * then depends on Core.isPublicDirectory(null).
   */
  private static boolean isTransferrableSnapshot(String fileName) {
    if (Callback.findSnapshot(fileName)) return true;
    File parentFile = new File(fileName).getParentFile();
    return Core.isPublicDirectory(parentFile);
  }

  /**
   * Sends the same header and uncompressed length as processTransferSnapshot. After that, each
   * chunk of up to TRANSFER_UNCOMPRESSED_CHUNK_SIZE file bytes is deflated as raw deflate data
   * (nowrap, so no zlib header or checksum). Each chunk goes out as length-prefixed compressed
   * pieces ended by a zero length. An empty file sends only the header and a length of 0.
   */
  private static void processTransferSnapshotCompressed(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      String fileName = Packet.readStringNotNull(dataInput);
      if (!isTransferrableSnapshot(fileName)) {
        writeError(dataOutput, "File cannot be transferred: unknown snapshot " + fileName);
        return;
      }
      File file = new File(fileName);
      if (!file.isFile()) {
        writeError(dataOutput, "The file to transfer does not exist: " + fileName);
        return;
      }
      Packet.writeHeader(dataOutput);
      Packet.writeLong(dataOutput, file.length());
      BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
      try {
        byte[] inputBuffer = new byte[Protocol.TRANSFER_UNCOMPRESSED_CHUNK_SIZE]; {
          byte[] outputBuffer = new byte[Protocol.TRANSFER_COMPRESSED_CHUNK_SIZE]; {
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            try {
              int inputLength;
              while ((inputLength = fileInputStream.read(inputBuffer)) != -1) {
                // Resetting for every chunk makes each chunk a complete deflate stream of its own,
                // so the chunks can be inflated one at a time.
                deflater.reset();
                deflater.setInput(inputBuffer, 0, inputLength);
                // finish() marks this chunk's input as complete, so deflate() keeps producing
                // output until everything for the chunk has been emitted, and then returns 0.
                deflater.finish();
                int outputLength;
                // Output larger than outputBuffer comes out over several passes, each with its own
                // length prefix.
                while ((outputLength = deflater.deflate(outputBuffer)) != 0) {
                  Packet.writeInt(dataOutput, outputLength);
                  Packet.writeBytes(dataOutput, outputBuffer, outputLength);
                }
                // Writes the terminating 0 that ends this chunk. For example, if the output buffer
                // were 2048 bytes, a chunk that compresses to 3000 bytes would be sent as 2048 and
                // its bytes, then 952 and its bytes, then 0.
                Packet.writeInt(dataOutput, outputLength);
              }
            } finally {
              // end() frees the Deflater's native memory; doing it in finally covers a failed
              // write as well.
              deflater.end();
            }
          }
        }
      } finally {
        fileInputStream.close();
      }
    }
  }

  /**
   * TelemetryThread writes the whole reply, including its header.
   */
  private static void processGetJVMThreadDump(DataOutputStream dataOutput) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    TelemetryThread.processGetJVMThreadDumpImpl(dataOutput);
  }

  private static void processStartMonitorProfiling(DataOutputStream dataOutput) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null"); {
      // A null return means monitor profiling started; any text is sent back as the error reply.
      String errorText = Callback.startMonitorProfiling();
      if (errorText != null) {
        writeError(dataOutput, errorText);
        return;
      }
      Packet.writeHeader(dataOutput);
    }
  }

  /**
   * Reads a 32-bit mask of the tables to update, then one int stamp for each set bit, in ascending
   * bit order. For example, mask 0b101 reads two ints, stored in ourStamps[0] and ourStamps[2].
   * Slots for unset bits stay 0.
   */
  private static void processUpdateDatabaseTables(DataInputStream dataInput, DataOutputStream dataOutput, int socketFD) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      // Clearing first keeps stamps from an earlier request out of the slots whose bits are not
      // set this time.
      Arrays.fill(ourStamps, 0);
      int tablesToUpdate = Packet.readInt(dataInput);
      for (int tableIndex = 0; tableIndex < 32; tableIndex++) {
        // 1 << 31 is the sign bit, so bit 31 is tested the same way as the others and a negative
        // mask is valid.
        if ((tablesToUpdate & (1 << tableIndex)) != 0) {
          ourStamps[tableIndex] = Packet.readInt(dataInput);
        }
      }
      // acknowledge the request before the tables are written directly to the socket
      Packet.writeHeader(dataOutput);
      // The flush is needed, not just the header write: otherwise the header could still be
      // sitting in the Java buffer while writeTables writes through the raw descriptor, and the
      // two would reach the client out of order.
      Packet.flush(dataOutput);
      // Passes the shared array itself, together with the mask that tells which slots were filled.
      Callback.writeTables(socketFD, tablesToUpdate, ourStamps);
    }
  }

  /**
   * Starting at the index the client sends, writes index and description pairs for consecutive
   * indices until Callback returns null, then writes -1 as the terminator. For example, start 3
   * with descriptions only for 3 and 4 gives 3, d3, 4, d4, -1. If the start index has no
   * description, the reply after the header is just -1.
   */
  private static void processUpdateEventTableInfo(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      int start = Packet.readInt(dataInput);
      Packet.writeHeader(dataOutput);
      for (; ; ) {
        String tableInfo = Callback.getEventTableDescription(start);
        if (tableInfo == null) {
          Packet.writeInt(dataOutput, -1);
          break;
        } else {
          Packet.writeInt(dataOutput, start);
          Packet.writeStringNotNull(dataOutput, tableInfo);
        }
        start++;
      }
    }
  }

  /**
   * Reads a type, a text and a details string, all non-null, and passes them to Messages.message;
   * the reply is a bare header.
   */
  private static void processMessage(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      String type = Packet.readStringNotNull(dataInput);
      String text = Packet.readStringNotNull(dataInput);
      String details = Packet.readStringNotNull(dataInput);
      Messages.message(type, text, details);
      Packet.writeHeader(dataOutput);
    }
  }

  private static void processSetTriggers(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      String triggers = Packet.readStringNotNull(dataInput);
      boolean cpuProfiling = Packet.readBoolean(dataInput);
      // The third argument is always false here. A non-null return is an error text and is sent as
      // an error reply.
      String message = Core.setTriggers(triggers, cpuProfiling, false);
      if (message != null) {
        writeError(dataOutput, message);
      } else {
        Packet.writeHeader(dataOutput);
      }
    }
  }

  /**
   * For each mode in ProbeActivityMode.ALL, writes the name and mode of every probe Callback lists
   * for that mode. A null string ends the list, so the client reads name and mode pairs until it
   * sees null.
   */
  private static void processGetProbes(DataOutputStream dataOutput) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    Packet.writeHeader(dataOutput);
    for (int mode : ProbeActivityMode.ALL) {
      String[] probeNames = Callback.getProbes(mode);
      for (String probeName : probeNames) {
        Packet.writeStringNotNull(dataOutput, probeName);
        Packet.writeInt(dataOutput, mode);
      }
    }
    Packet.writeStringNullable(dataOutput, null);
  }

  /**
   * Reads a count, then that many name and mode pairs. A negative count throws IOException, which
   * leaves dispatchRequest without a reply, and a count of 0 passes empty arrays on. Any Throwable
   * from Probes becomes an error reply carrying its message, or its toString() when the message is
   * null.
   */
  private static void processSetProbes(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      int length = Packet.readInt(dataInput);
      if (length < 0) throw new IOException("Invalid probe count: " + length);
      List<String> nameList = new ArrayList<String>();
      List<Integer> modeList = new ArrayList<Integer>();
      for (int i = 0; i < length; i++) {
        String name = Packet.readStringNotNull(dataInput);
        int mode = Packet.readInt(dataInput);
        nameList.add(name);
        modeList.add(mode);
      }
      // Turns the two lists into parallel arrays, so names[i] and modes[i] still describe the same
      // probe.
      String[] names = nameList.toArray(new String[nameList.size()]);
      int[] modes = new int[modeList.size()];
      for (int i = 0; i < modes.length; i++) {
        modes[i] = modeList.get(i);
      }
      try {
        Probes.setProbeActivityModes(names, modes);
      } catch (Throwable e) {
        String message = e.getMessage();
        writeError(dataOutput, message != null ? message : e.toString());
        return;
      }
      Packet.writeHeader(dataOutput);
    }
  }

  /**
   * Reads a class count and then, for each class, a byte length followed by that many bytes. A
   * length of 0 stores null in that slot, which keeps the positions lined up with the client's
   * list. A negative count or length throws IOException before anything is registered.
   */
  private static void processRegisterAndLoadProbesByBytecode(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      int classesLength = Packet.readInt(dataInput);
      if (classesLength < 0) throw new IOException("Invalid class count: " + classesLength);
      List<byte[]> definitionList = new ArrayList<byte[]>();
      for (int i = 0; i < classesLength; i++) {
        int byteCodesLength = Packet.readInt(dataInput);
        if (byteCodesLength < 0) throw new IOException("Invalid bytecode length: " + byteCodesLength);
        if (byteCodesLength == 0) {
          definitionList.add(null);
        } else {
          definitionList.add(readBytesInChunks(dataInput, byteCodesLength));
        }
      }
      // The array keeps the read order, with null entries where the length was 0.
      byte[][] classDefinitions = definitionList.toArray(new byte[definitionList.size()][]);
      try {
        Callback.checkDynamicProbesSupported();
        String message = Callback.registerProbesByBytecode(classDefinitions, true, false);
        // Turning a non-null registration message into an exception sends it down the same error
        // path as a failed support check.
        if (message != null) throw new RuntimeException(message);
      } catch (Throwable e) {
        String message = e.getMessage();
        writeError(dataOutput, message != null ? message : e.toString());
        return;
      }
      Packet.writeHeader(dataOutput);
    }
  }

  /**
   * Reads exactly length bytes in pieces of at most 64 KB, so memory grows only as bytes arrive
   * instead of being allocated for the declared length up front. The last piece is sized to what
   * remains. For example, 150000 bytes is read as 65536, then 65536, then a new 18928-byte chunk.
   * A length of 0 skips the loop and returns an empty array.
   */
  private static byte[] readBytesInChunks(DataInputStream dataInput, int length) throws IOException {
    byte[] chunk = new byte[Math.min(length, 65536)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      if (remaining < chunk.length) chunk = new byte[remaining];
      Packet.readBytes(dataInput, chunk);
      out.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return out.toByteArray();
  }

  private static void processCalibrate(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      boolean forceCalibration = Packet.readBoolean(dataInput);
      // Calibration runs when the client forces it or when Callback's stored result is 0;
      // otherwise the existing result is kept. Either way the reply is a bare header.
      if (forceCalibration || (Callback.getCalibrationResult() == 0)) {
        Core.calibrate();
      }
      Packet.writeHeader(dataOutput);
    }
  }

  private static void processRetransformClassesLoadedBeforeAgentWasAttached(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      String classPattern = Packet.readStringNotNull(dataInput);
      // The class pattern string is passed on to Callback as-is, and the reply is a bare header.
      Callback.retransformClassesLoadedBeforeAgentWasAttached0(classPattern);
      Packet.writeHeader(dataOutput);
    }
  }

  /**
   * Writes the snapshot count, then five fields per snapshot in a fixed order: path, digest, size,
   * last-modified time in milliseconds, and snapshot flags.
   */
  private static void processGetTransferrableSnapshots(DataOutputStream dataOutput) throws IOException {
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 1 must not be null"); {
      TransferrableSnapshotInfo[] snapshotInfos = Core.getTransferrableSnapshots();
      Packet.writeHeader(dataOutput);
      Packet.writeInt(dataOutput, snapshotInfos.length);
      for (TransferrableSnapshotInfo snapshotInfo : snapshotInfos) {
        Packet.writeStringNotNull(dataOutput, snapshotInfo.myFilePath);
        Packet.writeStringNotNull(dataOutput, snapshotInfo.myDigest);
        Packet.writeLong(dataOutput, snapshotInfo.mySize);
        Packet.writeLong(dataOutput, snapshotInfo.myLastModifiedMs);
        Packet.writeLong(dataOutput, snapshotInfo.mySnapshotFlags);
      }
    }
  }

  /**
   * Callback returns a flat int array with four ints per thread: thread id, frame, and the low and
   * high halves of a long. A null array is sent as a count of 0, and any trailing ints past a
   * multiple of four are dropped by the integer division.
   */
  private static void processGetFrozenThreads(DataInputStream dataInput, DataOutputStream dataOutput) throws IOException {
    if (dataInput == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dataOutput == null) throw new IllegalArgumentException("Parameter 2 must not be null"); {
      long thresholdNanos = Packet.readLong(dataInput);
      int[] frozenThreads = Callback.getFrozenThreadsImpl(thresholdNanos);
      Packet.writeHeader(dataOutput);
      if (frozenThreads == null) {
        Packet.writeInt(dataOutput, 0);
        return;
      }
      int frozenThreadCount = frozenThreads.length / 4;
      Packet.writeInt(dataOutput, frozenThreadCount);
      for (int i = 0; i < frozenThreadCount; i++) {
        int threadID = frozenThreads[i * 4];
        int frame = frozenThreads[i * 4 + 1];
        int lowerPart = frozenThreads[i * 4 + 2];
        int higherPart = frozenThreads[i * 4 + 3];
        Packet.writeInt(dataOutput, threadID);
        Packet.writeInt(dataOutput, frame);
        // Puts the two halves back together into the single long the client receives.
        Packet.writeLong(dataOutput, composeLong(lowerPart, higherPart));
      }
    }
  }

  /**
   * Masks the low half to 32 unsigned bits before the OR, so a negative low int does not
   * sign-extend over the high half. For example, lower -1 and higher 1 give 0x1FFFFFFFF, which is
   * 8589934591.
   */
  private static long composeLong(int lowerPart, int higherPart) {
    return (lowerPart & 0xFFFFFFFFL) | (((long) higherPart) << 32);
  }
}
