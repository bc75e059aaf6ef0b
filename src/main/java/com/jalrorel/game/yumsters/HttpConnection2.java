/*
 * Extends ContentResource with the HTTP-only calls: the request method and headers, the status
 * code, and disconnect.
 */
package com.jalrorel.game.yumsters;

import java.io.IOException;

/**
 * The HTTP calls of a connection: method and headers before the body, then the status code.
 */
public interface HttpConnection2 extends ContentResource {
    void setRequestMethod(String method) throws IOException;

    void setRequestHeader(String key, String value) throws IOException;

    int getResponseCode() throws IOException;

    void disconnect() throws IOException;
}
