/*
 * Fetches the snapshot files the agent offers for transfer and appends one
 * TransferrableSnapshotInfo per entry to the caller's list.
 * ControllerImpl.getTransferrableSnapshots creates that list, runs this exchange through
 * executeCommunication and converts the list to an array afterwards.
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
  final ControllerImpl controller;
  final ArrayList snapshots;

  TransferrableSnapshotsCommunication(ControllerImpl controller, ArrayList snapshots) {
    this.controller = controller;
    this.snapshots = snapshots;
  }

  @Override
  public void perform(DataInputStream in, DataOutputStream out) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (out == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    Packet.writeHeader(out, Protocol.PACKET_GET_TRANSFERRABLE_SNAPSHOTS);
    Packet.flush(out);
    controller.checkResponse(in);

    // Each entry arrives as path, digest, size, last-modified time and flags, in that order. A
    // count of zero leaves the list unchanged.
    int count = Packet.readCount(in);
    for (int i = 0; i < count; i++) {
      String filePath = Packet.readStringNotNull(in);
      int digest = Packet.readInt(in);
      long size = Packet.readLong(in);
      long lastModifiedMs = Packet.readLong(in);
      long snapshotFlags = Packet.readLong(in);
      snapshots.add(new TransferrableSnapshotInfo(filePath, digest, size, lastModifiedMs));
    }
  }
}
