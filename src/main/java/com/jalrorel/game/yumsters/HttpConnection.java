/*
 * Adapts a java.net HttpURLConnection to the HttpConnection2 interface: the same connection is
 * handed to the superclass and kept here, and each method forwards one call to it, with
 * setRequestHeader mapped to setRequestProperty.
 */
package com.jalrorel.game.yumsters;

import java.io.IOException;
import java.net.HttpURLConnection;

final class HttpConnection extends UrlConnectionResource implements HttpConnection2 {
    protected HttpURLConnection connection = null;

    protected HttpConnection(HttpURLConnection connection) {
        super(connection);
        this.connection = connection;
    }

    @Override
    public final void disconnect() throws IOException {
        connection.disconnect();
    }

    @Override
    public final void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    @Override
    public final void setRequestHeader(String key, String value) throws IOException {
        connection.setRequestProperty(key, value);
    }

    @Override
    public final int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }
}
