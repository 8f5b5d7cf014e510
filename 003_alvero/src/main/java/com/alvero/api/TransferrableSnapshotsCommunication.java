/*
 * Lists the snapshot files the agent reports as transferable. After a request with no payload it
 * reads a count and then one record per snapshot, appending a TransferrableSnapshotInfo to the
 * list passed in by ControllerImpl.getTransferrableSnapshots, which converts it to an array once
 * execute returns.
 */
package com.alvero.api;

import com.alvero.runtime.Packet;
import com.alvero.runtime.Protocol;
import com.alvero.runtime.TransferrableSnapshotInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class TransferrableSnapshotsCommunication implements ControllerImpl.Communication {
  /**
   * Raw-typed list owned by the caller; records are appended and the list is never cleared, so
   * earlier entries stay.
   */
  final ArrayList list;
  final ControllerImpl controller;

  TransferrableSnapshotsCommunication(ControllerImpl controller, ArrayList list) {
    this.controller = controller;
    this.list = list;
  }

  public void perform(DataInputStream input, DataOutputStream output) throws IOException {
    Packet.writeHeader(output, Protocol.PACKET_GET_TRANSFERRABLE_SNAPSHOTS);
    Packet.flush(output);

    Packet.readHeaderWithStandardResponse(input);
    int count = Packet.readInt(input);
    // Each record is two strings (path, digest) followed by three longs (size, modification time,
    // snapshot flags); a count of zero or less adds nothing.
    for (int i = 0; i < count; i++) {
      String filePath = Packet.readStringNotNull(input);
      String digest = Packet.readStringNotNull(input);
      long size = Packet.readLong(input);
      long lastModifiedMs = Packet.readLong(input);
      long snapshotFlags = Packet.readLong(input);
      list.add(new TransferrableSnapshotInfo(filePath, digest, size, lastModifiedMs, snapshotFlags));
    }
  }
}
