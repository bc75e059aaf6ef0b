/*
 * Runs a local HTTP server and checks ServerApi.fetchPublicScores against it. The request must
 * carry the action in the query string and the game id and table in the form body. The reply is
 * written with DataOutputStream: a status int, a row count, then one backslash-separated UTF
 * string per row. The client finds the server through the HCOURL setting, which
 * MenuModel.loadAddresses turns into MenuModel.apiUrl.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class ServerApiTest {
    @Test
    public void rankListComesFromTheServerNamedInTheSettings() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            boolean asked = exchange.getRequestURI().getQuery().startsWith("action=get_scores")
                    && body.startsWith("game_id=7&table_id=adv+1&");
            // Any other request gets status 9, so a malformed request shows up as a return value
            // other than 0.
            out.writeInt(asked ? 0 : 9);
            out.writeInt(2);
            // Each "\\" in the source is one backslash on the wire: rank 4, name me, score 900,
            // plus a fourth field that the second row lacks.
            out.writeUTF("4\\me\\900\\1");
            out.writeUTF("5\\you\\800");
            // The declared length equals the bytes written, so the client can read the whole body.
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // The request's game_id=7 comes from Main.engine, so an engine must exist before the
            // call.
            Main.engine = new GameEngine();
            Main.engine.gameId = 7;
            ConfigLoader.put("HCOURL", "http://127.0.0.1:" + server.getAddress().getPort());
            MenuModel.loadAddresses();
            int[] ranks = new int[10];
            int[] scores = new int[10];
            String[] names = new String[10];
            int[] own = new int[2];
            assertEquals(0, ServerApi.fetchPublicScores(MenuModel.apiUrl, "adv 1", 3, 0, 3, 3, ranks, names, scores, own));
            assertArrayEquals(new int[]{0, 2}, own);
            assertArrayEquals(new String[]{"me", "you"}, new String[]{names[0], names[1]});
            assertArrayEquals(new int[]{4, 5, 900, 800}, new int[]{ranks[0], ranks[1], scores[0], scores[1]});
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
