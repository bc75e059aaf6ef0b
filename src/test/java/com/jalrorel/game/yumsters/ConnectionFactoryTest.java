/*
 * Starts a JDK HTTP server on a loopback port that echoes back the request method, the
 * Content-type header, the query string and the body. It then drives ConnectionFactory's
 * connection through the same call order the server API uses: set the method and header, write and
 * close the body, read the response code, size a buffer from the reported length and read the
 * reply fully. One string assertion checks all four echoed parts at once.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class ConnectionFactoryTest {
    @Test
    public void postsABodyAndReadsTheReplyAsServerApiDoes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-type")
                    + " " + exchange.getRequestURI().getQuery() + " " + new String(body, "UTF-8");
            byte[] bytes = reply.getBytes("UTF-8");
            // A fixed reply length lets the test size its buffer from the length the connection
            // reports and call readFully on it.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api?action=auth";
            // The cast throws ClassCastException if open returns another connection type for an
            // http URL.
            HttpConnection2 conn = (HttpConnection2) ConnectionFactory.open(url, 3);
            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-type", "application/x-www-form-urlencoded");
            DataOutputStream out = conn.openOutput();
            out.write("&login=me".getBytes());
            // The body stream is closed before the response code is asked for, so the request is
            // complete when the reply is read.
            out.close();
            assertEquals(200, conn.getResponseCode());
            byte[] reply = new byte[(int) conn.getLength()];
            DataInputStream in = conn.openInput();
            in.readFully(reply);
            in.close();
            conn.close();
            assertEquals("POST application/x-www-form-urlencoded action=auth &login=me", new String(reply, "UTF-8"));
        } finally {
            // The server is stopped with no delay even when an assertion fails, so its thread and
            // port don't outlive the test.
            server.stop(0);
        }
    }
}
