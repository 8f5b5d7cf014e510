/*
 * Sends a batch of class bytecodes to the agent in one request and waits for its standard reply.
 * The packet holds a count of entries, then for each entry its length followed by its bytes.
 * ControllerImpl.registerAndLoadProbesByBytecode runs it through executeCommunication, which
 * supplies the streams, and controller.checkResponse reads the reply header.
 */
package com.alvero.api;

import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class BytecodeProbesCommunication implements ControllerImpl.Communication {
  final ControllerImpl controller;
  final byte[][] bytecodes;

  BytecodeProbesCommunication(ControllerImpl controller, byte[][] bytecodes) {
    this.controller = controller;
    this.bytecodes = bytecodes;
  }

  @Override
  public void perform(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (out == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    Packet.writeHeader(out, Protocol.PACKET_REGISTER_AND_LOAD_PROBES_BY_BYTECODE);
    Packet.writeCount(out, bytecodes.length);
    for (byte[] bytecode : bytecodes) {
      // A null entry is written as length zero with no bytes. The agent therefore still receives
      // exactly bytecodes.length entries.
      if (bytecode == null) {
        Packet.writeCount(out, 0);
      } else {
        Packet.writeCount(out, bytecode.length);
        Packet.writeBytes(out, bytecode, bytecode.length);
      }
    }
    Packet.flush(out);

    controller.checkResponse(in);
  }
}
