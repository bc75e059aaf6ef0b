/*
 * Serves three paths through one synchronized handler, so the in-memory maps need no other
 * locking: query and body parameters are merged into one map (body values replace query values of
 * the same name), then /status, /register or /api writes its reply into a buffer that is sent with
 * its length, while any other path gets a bare 404. A salt stored by /status is removed by the
 * next password check for that login, whether or not the check passes, so each salt serves one
 * signed request. Records are kept per table, and both submitting and reading scores rank them by
 * scanning the whole list.
 */
package com.jalrorel.game.yumsters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's online records server, which can't be had here: a plain JDK HTTP server
 * on 127.0.0.1 that keeps accounts, records and achievement flags in memory and answers the
 * requests ServerApi sends (status, register, auth, achievements, submit_scores, get_scores) from
 * what it was sent. Every reply is HTTP 200 with a binary body that starts with the status the game
 * reads: 0 done, 2 unknown login, 3 wrong password, 10 login exists, 11 bad request. It never sends
 * 14. Start it beside the game on the port of the setting HCOURL:
 * {@code java -cp target/test-classes com.jalrorel.game.yumsters.RecordsServer 8123}
 */
public final class RecordsServer {
    private static final long DAY = 24L * 3600 * 1000;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> salts = new HashMap<>();
    private final Map<String, byte[]> achievements = new HashMap<>();
    private final Map<String, List<Record>> tables = new HashMap<>();
    private int lastRecordId;

    private static final class Record {
        int id;
        String user;
        int score;
        long time;
    }

    public RecordsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        RecordsServer records = new RecordsServer(Integer.parseInt(args[0]));
        records.start();
        System.out.println("records server on http://127.0.0.1:" + records.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), form);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/status")) {
            // a fresh salt for each status request; the next password digest must use it
            String salt = Long.toHexString(random.nextLong());
            salts.put(form.getOrDefault("login", ""), salt);
            out.write(salt.getBytes(StandardCharsets.US_ASCII));
        } else if (path.equals("/register")) {
            out.writeInt(register(form));
        } else if (path.equals("/api")) {
            answer(form, out);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.size() > 0 ? bytes.size() : -1);
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    private int register(Map<String, String> form) {
        String login = form.get("login");
        String password = form.get("password");
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return 11;
        }
        if (passwords.containsKey(login)) {
            return 10;
        }
        passwords.put(login, password);
        return 0;
    }

    /** 0 when login and password digest match the account, 2 for an unknown login, 3 otherwise. */
    private int check(Map<String, String> form) {
        String login = form.get("login");
        String password = passwords.get(login);
        if (password == null) {
            return 2;
        }
        String salt = salts.remove(login);
        return salt != null && digest(salt + password).equals(form.get("password")) ? 0 : 3;
    }

    private void answer(Map<String, String> form, DataOutputStream out) throws IOException {
        String action = form.getOrDefault("action", "");
        boolean signedIn = form.containsKey("login") && form.containsKey("password");
        int status = signedIn ? check(form) : 0;
        if (status != 0) {
            out.writeInt(status);
            return;
        }
        String login = form.get("login");
        switch (action) {
            case "auth": {
                out.writeInt(0);
                byte[] states = achievements.get(login);
                out.writeInt(states != null && form.containsKey("get_achievements") ? 1 : 0);
                if (states != null && form.containsKey("get_achievements")) {
                    out.write(states);
                }
                break;
            }
            case "achievements": {
                if (!signedIn) {
                    out.writeInt(11);
                    break;
                }
                // flags of 1 mark prizes won since the last sync; the account keeps them all
                byte[] flags = Base64.getDecoder().decode(form.getOrDefault("achievements", ""));
                byte[] states = achievements.computeIfAbsent(login, k -> new byte[flags.length]);
                for (int i = 0; i < flags.length && i < states.length; ++i) {
                    if (flags[i] == 1) {
                        states[i] = 1;
                    }
                }
                out.writeInt(0);
                out.writeInt(states.length);
                out.write(states);
                break;
            }
            case "submit_scores":
                submit(form, out);
                break;
            case "get_scores":
                scores(form, out);
                break;
            default:
                out.writeInt(11);
                break;
        }
    }

    private void submit(Map<String, String> form, DataOutputStream out) throws IOException {
        String table;
        String user;
        int score;
        int recordId;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(form.getOrDefault("dat", ""))));
            in.readInt();
            int game = in.readInt();
            table = in.readUTF();
            user = in.readUTF();
            score = in.readInt();
            recordId = in.readInt();
            if (!digest(table + game + user + score + recordId).equals(in.readUTF())
                    || form.containsKey("login") && !user.equals(form.get("login"))) {
                out.writeInt(11);
                return;
            }
        } catch (IOException | IllegalArgumentException e) {
            out.writeInt(11);
            return;
        }
        List<Record> records = tables.computeIfAbsent(table, k -> new ArrayList<>());
        Record record = null;
        for (Record r : records) {
            if (r.id == recordId && r.user.equals(user)) {
                record = r;
            }
        }
        if (record == null) {
            record = new Record();
            // the game reads record id 1000 as "not in the top thousand"
            record.id = ++lastRecordId == 1000 ? ++lastRecordId : lastRecordId;
            record.user = user;
            records.add(record);
        }
        record.score = score;
        record.time = System.currentTimeMillis();
        out.writeInt(0);
        out.writeUTF(record.id + "|" + rank(records, record, 0) + "|" + rank(records, record, 30 * DAY)
                + "|" + rank(records, record, 7 * DAY));
    }

    /** The place of record among those sent within the last period (0: all time), best score first. */
    private static int rank(List<Record> records, Record record, long period) {
        int place = 1;
        for (Record r : records) {
            if (r != record && r.score > record.score
                    && (period == 0 || r.time > System.currentTimeMillis() - period)) {
                ++place;
            }
        }
        return place;
    }

    private void scores(Map<String, String> form, DataOutputStream out) throws IOException {
        List<Record> records = new ArrayList<>(tables.getOrDefault(form.getOrDefault("table_id", ""), new ArrayList<>()));
        records.sort((a, b) -> b.score - a.score);
        int own = -1;
        for (int i = 0; i < records.size(); ++i) {
            if (String.valueOf(records.get(i).id).equals(form.get("record_id"))) {
                own = i;
            }
        }
        int top = number(form, "top_offset") + number(form, "top_count");
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < records.size() && rows.size() < 10; ++i) {
            if (i >= number(form, "top_offset") && i < top
                    || own >= 0 && i >= own - number(form, "above_count") && i <= own + number(form, "below_count")) {
                rows.add(i);
            }
        }
        out.writeInt(0);
        out.writeInt(rows.size());
        for (int i : rows) {
            Record r = records.get(i);
            out.writeUTF((i + 1) + "\\" + r.user + "\\" + r.score + (i == own ? "\\1" : ""));
        }
    }

    private static int number(Map<String, String> form, String key) {
        try {
            return Integer.parseInt(form.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parse(String text, Map<String, String> form) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** MD5 in lower-case hex, the digest the game sends for passwords and records. */
    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
