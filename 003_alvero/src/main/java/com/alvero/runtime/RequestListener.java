/*
 * Serves connections one at a time on the given server socket, in an endless loop. Each accepted
 * socket gets buffered data streams, then Core.onConnection is called and
 * RequestProcessing.dispatchRequest handles the request. Nested finally blocks close input, output
 * and socket in that order even when dispatch throws. Any Throwable, including accept failures, is
 * logged and the loop continues.
 */
package com.alvero.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

final class RequestListener implements Runnable {
  final ServerSocket serverSocket;

  RequestListener(ServerSocket serverSocket) {
    this.serverSocket = serverSocket;
  }

  public void run() {
    while (true) {
      try {
        Socket socket = serverSocket.accept();

        try {
          DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

          try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            try {
              Core.onConnection();
              RequestProcessing.dispatchRequest(dis, dos, socket);
            } finally {
              dis.close();
            }
          } finally {
            dos.close();
          }
        } finally {
          socket.close();
        }
      } catch (Throwable e) {
        Callback.messageToLogFile(Callback.getExceptionStackTrace(e));
      }
    }
  }
}
