/*
 * Sends an array of class bytecodes to the agent under the register-and-load-probes packet, then
 * reads the agent's reply. The request is the header, the number of entries, then each entry's
 * length followed by its bytes. A null entry goes out as length 0 with no bytes, so the entry
 * count sent always equals the array length.
 */
package com.alvero.api;

import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class BytecodeProbesCommunication implements ControllerImpl.Communication {
  final byte[][] classBytes;
  final ControllerImpl controller;

  BytecodeProbesCommunication(ControllerImpl controller, byte[][] classBytes) {
    this.controller = controller;
    this.classBytes = classBytes;
  }

  public void perform(DataInputStream input, DataOutputStream output) throws IOException {
    Packet.writeHeader(output, Protocol.PACKET_REGISTER_AND_LOAD_PROBES_BY_BYTECODE);
    Packet.writeInt(output, classBytes.length);
    for (byte[] bytes : classBytes) {
      if (bytes == null) {
        Packet.writeInt(output, 0);
      } else {
        Packet.writeInt(output, bytes.length);
        Packet.writeBytes(output, bytes, bytes.length);
      }
    }
    Packet.flush(output);

    Packet.readHeaderWithStandardResponse(input);
  }
}
