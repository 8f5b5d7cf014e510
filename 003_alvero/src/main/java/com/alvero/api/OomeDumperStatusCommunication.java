/*
 * Asks the agent for the out-of-memory dumper status and writes it straight into the controller's
 * package-visible oomeDumperActive field, which isOOMEDumperActiveCached returns. A reply of 1
 * means active; any other value is stored as false.
 */
package com.alvero.api;

import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class OomeDumperStatusCommunication implements ControllerImpl.Communication {
  final ControllerImpl controller;

  OomeDumperStatusCommunication(ControllerImpl controller) {
    this.controller = controller;
  }

  public void perform(DataInputStream input, DataOutputStream output) throws IOException {
    Packet.writeHeader(output, Protocol.PACKET_OOME_DUMPER_GET_STATUS_REQ);
    Packet.flush(output);

    Packet.readHeaderWithStandardResponse(input);
    controller.oomeDumperActive = Packet.readInt(input) == 1;
  }
}
