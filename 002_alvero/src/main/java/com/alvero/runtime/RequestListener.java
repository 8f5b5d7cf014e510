/*
 * Runs an endless accept loop on the given server socket, handling one connection at a time on the
 * calling thread. Each accepted socket gets a read timeout and buffered data streams, and
 * Core.onConnection is called for it. The connection is then offered first to the HTTP server,
 * when HTTP is enabled, and otherwise to RequestProcessing.dispatchRequest. After dispatch the
 * streams and the socket are closed, unless the HTTP server reports asynchronous processing.
 * Errors are logged, and the loop moves on to the next connection.
 */
package com.alvero.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class RequestListener implements Runnable {
    final ServerSocket serverSocket;

    RequestListener(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public void run() {
        // A negative configured timeout falls back to 30000 ms; zero is passed on, and
        // setSoTimeout treats zero as no timeout.
        int socketTimeoutMs = Callback.getSocketTimeoutMs();
        if (socketTimeoutMs < 0) {
            socketTimeoutMs = 30000;
        }

        Callback.messageToLogFile("socket timeout: " + socketTimeoutMs);
        HTTPServer server = null;
        // A single HTTPServer is created before the loop and reused for every connection; when
        // HTTP is disabled it stays null.
        if (Callback.withHTTP()) {
            server = new HTTPServer();
        }

        while(true) {
            try {
                // an asynchronously processed request keeps the connection open
                boolean closeConnection = true;
                // Blocks until a client connects; an accept failure is caught by the outer handler
                // and the loop tries again.
                Socket socket = this.serverSocket.accept();

                try {
                    // The timeout applies to each blocking read on this socket, so a silent client
                    // cannot hold the single listener thread longer than that.
                    socket.setSoTimeout(socketTimeoutMs);
                    DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                    try {
                        DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

                        try {
                            Core.onConnection();

                            try {
                                // Starts as NOT_PROCESSED, so with HTTP disabled, or when the HTTP
                                // server declines the request, the stream goes to
                                // RequestProcessing.
                                HTTPServer.DispatchStatus status = HTTPServer.DispatchStatus.NOT_PROCESSED;
                                if (server != null) {
                                    status = server.dispatchHTTPRequest(input, output);
                                }

                                if (status == HTTPServer.DispatchStatus.NOT_PROCESSED) {
                                    RequestProcessing.dispatchRequest(input, output, socket);
                                } else if (status == HTTPServer.DispatchStatus.PROCESSED_ASYNC) {
                                    closeConnection = false;
                                }
                            } catch (Throwable e) {
                                // Dispatch errors are only logged; the finally blocks below still
                                // close the connection.
                                Callback.messageToLogFile("error: exception in dispatchRequest(): " + Callback.getExceptionStackTrace(e));
                            }
                        } finally {
                            // The input stream, the output stream and the socket are closed in
                            // nested finally blocks, in that order, and each close failure is
                            // logged on its own, so a failed close does not stop the later ones.
                            if (closeConnection) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    Callback.messageToLogFile("error: close() input stream failed: " + Callback.getExceptionStackTrace(e));
                                }
                            }

                        }
                    } finally {
                        if (closeConnection) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                Callback.messageToLogFile("error: close() output stream failed: " + Callback.getExceptionStackTrace(e));
                            }
                        }

                    }
                } finally {
                    if (closeConnection) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Callback.messageToLogFile("error: close() socket failed: " + Callback.getExceptionStackTrace(e));
                        }
                    }

                }
            } catch (Throwable e) {
                // Catches anything thrown outside dispatch, including from accept, setSoTimeout,
                // stream creation and logging, so one bad connection does not end the loop.
                Callback.messageToLogFile("error: exception after dispatchRequest(): " + Callback.getExceptionStackTrace(e));
            }
        }
    }
}
