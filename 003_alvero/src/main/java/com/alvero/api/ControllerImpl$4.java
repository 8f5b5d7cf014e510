package com.alvero.api;

import com.alvero.runtime.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends one on or off flag to the agent and waits only for the standard response.
 */
class ControllerImpl$4 implements ControllerImpl.Communication {
  final boolean enabled;
  final ControllerImpl controller;

  ControllerImpl$4(ControllerImpl controller, boolean flag) {
    this.controller = controller;
    enabled = flag;
  }

  public void perform(DataInputStream input, DataOutputStream output) throws IOException {
    Packet.writeHeader(output, 105101);
    Packet.writeBoolean(output, enabled);
    Packet.flush(output);

    Packet.readHeaderWithStandardResponse(input);
  }
}
