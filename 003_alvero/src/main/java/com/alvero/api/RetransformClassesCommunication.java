/*
 * Sends one class pattern string with the retransform request and reads the agent's reply;
 * ControllerImpl.retransformClassesLoadedBeforeAgentWasAttached runs it through execute. Nothing
 * is returned: the call either completes or throws.
 */
package com.alvero.api;

import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class RetransformClassesCommunication implements ControllerImpl.Communication {
  final String classPattern;
  final ControllerImpl controller;

  RetransformClassesCommunication(ControllerImpl controller, String classPattern) {
    this.controller = controller;
    this.classPattern = classPattern;
  }

  public void perform(DataInputStream input, DataOutputStream output) throws IOException {
    Packet.writeHeader(output, Protocol.PACKET_RETRANSFORM_CLASSES_LOADED_BEFORE_AGENT_WAS_ATTACHED);
    Packet.writeStringNotNull(output, classPattern);
    Packet.flush(output);

    Packet.readHeaderWithStandardResponse(input);
  }
}
