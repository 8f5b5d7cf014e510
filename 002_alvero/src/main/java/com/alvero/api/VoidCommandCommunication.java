/*
 * Asks the agent to retransform classes loaded before it was attached. The request is a
 * header-only packet followed by controller.checkResponse, and no payload is read back.
 * ControllerImpl.retransformClassesLoadedBeforeAgentWasAttached runs it through
 * executeCommunication.
 */
package com.alvero.api;

import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class VoidCommandCommunication implements ControllerImpl.Communication {
  final ControllerImpl controller;

  VoidCommandCommunication(ControllerImpl controller) {
    this.controller = controller;
  }

  @Override
  public void perform(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (out == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    Packet.writeHeader(out, Protocol.PACKET_RETRANSFORM_CLASSES_LOADED_BEFORE_AGENT_WAS_ATTACHED);
    Packet.flush(out);

    controller.checkResponse(in);
  }
}
