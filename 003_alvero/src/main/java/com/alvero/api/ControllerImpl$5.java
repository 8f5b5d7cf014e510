package com.alvero.api;

import com.alvero.runtime.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends one string to the agent and waits only for the standard response; the string must not be
 * null.
 */
class ControllerImpl$5 implements ControllerImpl.Communication {
  final String value;
  final ControllerImpl controller;

  ControllerImpl$5(ControllerImpl controller, String s) {
    this.controller = controller;
    value = s;
  }

  public void perform(DataInputStream input, DataOutputStream output) throws IOException {
    Packet.writeHeader(output, 105202);
    Packet.writeStringNotNull(output, value);
    Packet.flush(output);

    Packet.readHeaderWithStandardResponse(input);
  }
}
