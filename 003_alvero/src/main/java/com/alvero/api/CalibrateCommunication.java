/*
 * Sends a calibrate request carrying one boolean flag, flushes it, then reads the agent's reply;
 * ControllerImpl.calibrate runs it through execute, which supplies connected streams.
 */
package com.alvero.api;

import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class CalibrateCommunication implements ControllerImpl.Communication {
  final boolean precise;
  final ControllerImpl controller;

  CalibrateCommunication(ControllerImpl controller, boolean precise) {
    this.controller = controller;
    this.precise = precise;
  }

  public void perform(DataInputStream input, DataOutputStream output) throws IOException {
    Packet.writeHeader(output, Protocol.PACKET_CALIBRATE);
    Packet.writeBoolean(output, precise);
    Packet.flush(output);

    Packet.readHeaderWithStandardResponse(input);
  }
}
