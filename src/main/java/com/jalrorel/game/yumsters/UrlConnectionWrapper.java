/*
 * Adapts a URLConnection to GameCallback: the streams come straight from the connection, and close
 * disconnects HTTP connections.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Reads and writes through the wrapped URLConnection. Closing an HTTP connection drops its socket.
 */
class UrlConnectionWrapper implements GameCallback {
    protected URLConnection connection;

    protected UrlConnectionWrapper(URLConnection connection) {
        this.connection = connection;
    }

    @Override
    public DataInputStream openInput() throws IOException {
        return new DataInputStream(connection.getInputStream());
    }

    @Override
    public DataOutputStream openOutput() throws IOException {
        // For HTTP, output must be enabled before this call, and all writing must finish before
        // openInput, which sends the request.
        return new DataOutputStream(connection.getOutputStream());
    }

    @Override
    public void close() throws IOException {
        // Other connection types are left as they are.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }
}
