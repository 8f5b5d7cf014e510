/*
 * Reads the agent's OOME dumper status. It sends the status request, checks the standard reply and
 * stores the returned int in the controller's package-private oomeDumperStatus field, which
 * getOOMEDumperStatusCached returns. ControllerImpl.updateOOMEDumperStatus runs it through
 * executeCommunication, which supplies the streams.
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

  @Override
  public void perform(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (out == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    Packet.writeHeader(out, Protocol.PACKET_OOME_DUMPER_GET_STATUS_REQ);
    Packet.flush(out);
    controller.checkResponse(in);

    controller.oomeDumperStatus = Packet.readInt(in);
  }
}
