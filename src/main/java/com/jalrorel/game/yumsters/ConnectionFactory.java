/*
 * Opens a URLConnection with input and output set from the mode bits and caching turned off, then
 * wraps it: HTTP connections go into HttpConnection and any other kind into UrlConnectionResource.
 * For example, mode 2 gives a write-only connection.
 */
package com.jalrorel.game.yumsters;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a connection for a URL. Mode bit 1 allows reading and bit 2 writing, so 3 does both.
 */
public final class ConnectionFactory {
    public static NetConnection open(String url, int mode) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setDoInput((mode & 1) != 0);
        connection.setDoOutput((mode & 2) != 0);
        connection.setUseCaches(false);
        if (connection instanceof HttpURLConnection) {
            return new HttpConnection((HttpURLConnection) connection);
        }
        return new UrlConnectionResource(connection);
    }
}
