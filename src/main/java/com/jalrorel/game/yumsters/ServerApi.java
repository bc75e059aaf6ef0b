/*
 * Talks to a score and profile server over HTTP. Each public call builds a form-encoded POST body
 * and sends it through requestText and doRequest, and most decode a binary reply that begins with
 * a big-endian int status. Shared static state links the calls: refreshSalt stores the salt used
 * for the password digest, and doRequest sets lastStatus, which callers check after requestText.
 * Results come back as status codes, as filled caller arrays or as int arrays, and the saved
 * profile's achievement bytes may be rewritten in place. None of the methods is synchronized, so
 * every caller shares salt and lastStatus.
 */
package com.jalrorel.game.yumsters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every authenticated call first runs refreshSalt, because passwords are sent as a
 * digest of salt plus the stored password. lastStatus is 0 only after a complete transport.
 */
public final class ServerApi {
    /**
     * Holds the whole text of the last status reply. refreshSalt sets it, and a failed refresh
     * leaves the old value in place.
     */
    public static String salt;
    /**
     * doRequest sets -1 before it starts, so a value read right after a request reflects only that
     * request.
     */
    public static int lastStatus;
    /**
     * Sent as the first int of every submitScore payload; it is not part of the check digest.
     */
    private static int protocolVersion = 4;

    /**
     * Uploads the unsynced achievements and, on status 0, reads back one byte per achievement. It
     * returns -1 on a salt, transport or status-read failure, 1000013 when the reply breaks off
     * after status 0, and otherwise the server status.
     */
    public static int fetchAchievements() {
        if (ServerApi.refreshSalt() != 0) return -1;
        int status = -1;
        DataInputStream dis;
        try {
            byte[] response = ServerApi.requestText("POST",
                    MenuModel.apiUrl + "?action=achievements",
                    "&login=" + UrlCodec.encode(SaveProfile.current.login) +
                            "&password=" + UrlCodec.digest(salt + SaveProfile.current.password) +
                            "&game_id=" + Main.engine.gameId +
                            "&achievements=" + UrlCodec.encode(new String(UrlCodec.encodeBytes(SaveProfile.current.unsyncedAchievements))));
            // null here means a non-200 reply or a transport error.
            if (response == null) return -1;
            dis = new DataInputStream(new ByteArrayInputStream(response));
            status = dis.readInt();
        } catch (Exception e) {
            return status;
        }
        if (status == 0) {
            try {
                int count = dis.readInt();
                // A count that differs from achievementStates.length is ignored, and the stored types stay
                // as they were.
                if (count == SaveProfile.current.achievementStates.length) {
                    for (int i = 0; i < count; ++i) {
                        // read returns -1 at end of stream instead of throwing, so a short reply
                        // stores (byte)(-1 & 0xFF) = -1 for each missing entry.
                        SaveProfile.current.achievementStates[i] = (byte) (dis.read() & 0xFF);
                    }
                }
            } catch (Exception e) {
                // A failure partway through reading can leave achievementStates partly updated.
                status = 1000013;
            }
        }
        // This close runs whatever the status, once a reply was parsed.
        try {
            dis.close();
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * refreshSalt fetches the salt for the profile's stored login, not for the login argument, and
     * the digest also uses the stored password. It returns -1 when the salt fetch or the transport
     * fails or the reply is shorter than four bytes; otherwise it returns the status.
     */
    public static int authenticate(String login) {
        if (ServerApi.refreshSalt() != 0) return -1;
        byte[] response = ServerApi.requestText("POST",
                MenuModel.apiUrl + "?action=auth",
                "&language=" + UrlCodec.encode(MenuModel.language) +
                        "&game_id=" + Main.engine.gameId +
                        "&login=" + UrlCodec.encode(login) +
                        "&password=" + UrlCodec.digest(salt + SaveProfile.current.password) +
                        "&get_achievements");
        if (response == null) return -1;
        if (lastStatus != 0) return -1;
        int status = -1;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
            status = dis.readInt();
            // A non-zero flag after status 0 means the achievement bytes follow. readFully then
            // fills all of achievementStates.
            if (status == 0 && dis.readInt() != 0) {
                dis.readFully(SaveProfile.current.achievementStates);
                // The profile is saved only after readFully has filled the whole array. A short
                // reply throws before this save, and the array can then be left partly filled but
                // unsaved.
                SaveProfile.save();
            }
            dis.close();
        } catch (IOException ioe) {
            // silently ignored
        }
        return status;
    }

    public static int register(String login, String password) {
        // This call skips refreshSalt. It returns -1 on transport failure, otherwise the server
        // status.
        byte[] response = ServerApi.requestText("POST",
                MenuModel.registerUrl,
                "&login=" + UrlCodec.encode(login) +
                        "&password=" + UrlCodec.encode(password) +
                        "&email=" + UrlCodec.encode(MenuModel.email) +
                        "&phone=" + MenuModel.phone);
        // readStatus also returns -1 when the reply holds fewer than four bytes.
        return ServerApi.readStatus(response);
    }

    /**
     * @param ranks   output: ranks[i]  = rank of entry i
     * @param names   output: names[i]  = player name i
     * @param totals  output: totals[i] = score of entry i
     * @param results output: results[0] = index of the player's own entry or -1, results[1] = number of entries
     */
    public static int fetchScores(String apiUrl, String tableId,
                                  int topCount, int recordId, int aboveCount, int belowCount,
                                  int[] ranks, String[] names, int[] totals, int[] results) {
        // Set first so that -1, meaning the player's entry is not listed, holds on every return
        // path. results[1] is written only when the status is 0.
        results[0] = -1;
        if (ServerApi.refreshSalt() != 0) return -1;
        int status = -1;
        try {
            byte[] response = ServerApi.requestText("POST",
                    apiUrl + "?action=get_scores",
                    "&game_id=" + Main.engine.gameId +
                            "&table_id=" + UrlCodec.encode(tableId) +
                            "&top_offset=0&top_count=" + topCount +
                            "&record_id=" + recordId +
                            "&above_count=" + aboveCount +
                            "&below_count=" + belowCount +
                            "&login=" + UrlCodec.encode(SaveProfile.current.login) +
                            "&password=" + UrlCodec.digest(salt + SaveProfile.current.password));
            // lastStatus is 0 only when doRequest returned bytes, so response is non-null past
            // this check.
            if (lastStatus != 0) return -1;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
            status = dis.readInt();
            if (status == 0) {
                // The caller's arrays must hold at least count entries. If they don't, the
                // exception is caught, the method returns status 0 and results[1] is left unset.
                int count = dis.readInt();
                // each line splits into [0]=rank, [1]=name, [2]=score, [3]=non-empty for the player's own entry
                String[] parts = new String[4];
                for (int i = 0; i < count; ++i) {
                    String line = dis.readUTF();
                    UrlCodec.splitInto(line, parts, '\\');
                    ranks[i] = Integer.parseInt(parts[0]);
                    names[i] = parts[1];
                    totals[i] = Integer.parseInt(parts[2]);
                    // If several lines are marked, the last one wins.
                    if (parts[3] != null && parts[3].length() > 0) {
                        results[0] = i;
                    }
                }
                results[1] = count;
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Builds a URL for the top ten of a table. Without a full login it returns the public form;
     * with one it appends the login and the password digest, or it returns null when the salt
     * fetch fails.
     */
    public static String buildScoreUrl(String tableId, int recordId) {
        String base = MenuModel.scoreUrlBase
                + "game_id=" + Main.engine.gameId
                + "&top_offset=0&top_count=10&above_count=0&below_count=0"
                + "&record_id=" + recordId
                + "&table=" + tableId;
        // Login and password must both be non-null and non-empty before credentials are added.
        if (SaveProfile.current.login == null || SaveProfile.current.password == null
                || SaveProfile.current.login.length() <= 0 || SaveProfile.current.password.length() <= 0) {
            return base + "&type=global";
        }
        if (ServerApi.refreshSalt() != 0) return null;
        return base + "&type=global"
                + "&login=" + SaveProfile.current.login
                + "&password=" + UrlCodec.digest(salt + SaveProfile.current.password);
    }

    /**
     * A null url returns null before doRequest runs, so lastStatus keeps the value from the
     * previous call. The body is turned into bytes with the platform default charset.
     */
    private static byte[] requestText(String method, String url, String body) {
        if (url == null) return null;
        if (url.startsWith(MenuModel.apiUrl) &&
                Input.matches(ConfigLoader.properties, new String(MenuModel.whitelistKey), NetFlags.WHITELIST)) {
            // This joins with & when the URL already has a query and with ? otherwise:
            // api?action=auth becomes api?action=auth&gu=…
            String prefix = (url.indexOf("?") > -1) ? url + "&" : url + "?";
            url = prefix + "gu=" + FixedPoint.firstText + "&lid=" + FixedPoint.secondText;
        }
        return ServerApi.doRequest(method, url, body.getBytes());
    }

    /**
     * Sends one request and returns the whole body, or null on a non-200 code or any exception.
     * lastStatus becomes 0 only on the success path.
     */
    private static byte[] doRequest(String method, String url, byte[] postBody) {
        lastStatus = -1;
        try {
            HttpConnection2 conn = (HttpConnection2) ConnectionFactory.open(url, 3);
            conn.setRequestMethod(method);
            if (method == "POST") {
                conn.setRequestHeader("Content-type", "application/x-www-form-urlencoded");
            }
            conn.setRequestHeader("Connection", "close");
            if (postBody != null) {
                DataOutputStream out = conn.openOutput();
                out.write(postBody);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != 200) return null;
            int contentLength = (int) conn.getLength();
            DataInputStream dis = conn.openInput();
            // A zero length goes to the readFully branch with an empty array, so callers get an
            // empty reply rather than null, and their first readInt then throws.
            if (contentLength == 0) System.out.println("zero content-length");
            byte[] result;
            // A negative length means the server gave none, so the body is read byte by byte to
            // end of stream. Otherwise exactly that many bytes are read, and readFully throws,
            // giving null, if the stream ends early.
            if (contentLength < 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int b;
                while ((b = dis.read()) >= 0) {
                    dos.write(b);
                }
                result = baos.toByteArray();
            } else {
                result = new byte[contentLength];
                dis.readFully(result);
            }
            dis.close();
            conn.close();
            lastStatus = 0;
            return result;
        } catch (Exception e) {
            lastStatus = -1;
            return null;
        }
    }

    /**
     * Sends a score as a binary payload encoded by UrlCodec.encodeBytes. It returns four parsed
     * ints on success. It returns null on salt failure, on a null reply with lastStatus 0, or on a
     * short score string. It returns a one-element array holding -1 on transport failure, or
     * holding the status when the server status is non-zero or parsing throws.
     */
    public static int[] submitScore(String tableId, int score, int recordId) {
        boolean hasLogin = GameEngine.hasValidProfile(SaveProfile.current);
        String username = hasLogin ? SaveProfile.current.login : SaveProfile.current.name;
        // Non-positive record ids are sent as 0: -5 becomes 0 both in the payload and in the
        // digest.
        int extra = (recordId > 0) ? recordId : 0;
        // Anonymous submissions skip the salt fetch and go out under the profile's display name
        // instead of the login.
        if (hasLogin && ServerApi.refreshSalt() != 0) return null;

        String authParam = hasLogin
                ? "&login=" + UrlCodec.encode(SaveProfile.current.login)
                + "&password=" + UrlCodec.digest(salt + SaveProfile.current.password)
                : "";

        int[] result = null;
        int status = -1;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(protocolVersion);
            dos.writeInt(Main.engine.gameId);
            dos.writeUTF(tableId);
            dos.writeUTF(username);
            dos.writeInt(score);
            dos.writeInt(extra);
            // The digest covers the concatenated text: table t, game 7, name Bo, score 50 and
            // extra 0 give the digest of "t7Bo500".
            dos.writeUTF(UrlCodec.digest(tableId + Main.engine.gameId + username + score + extra));
            byte[] payload = baos.toByteArray();
            dos.close();

            String postData = "action=submit_scores&dat="
                    + UrlCodec.encode(new String(UrlCodec.encodeBytes(payload)))
                    + authParam;
            byte[] response = requestText("POST",
                    MenuModel.apiUrl,
                    postData);
            // lastStatus is checked before null, so any transport failure reported by doRequest
            // gives {-1} rather than null.
            if (lastStatus != 0) {
                result = new int[]{-1};
            } else if (response == null) {
                result = null;
            } else {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
                status = dis.readInt();
                if (status == 0) {
                    String scoreStr = dis.readUTF();
                    String[] tokens = ConfigLoader.split(scoreStr, '|');
                    // Tokens after the fourth are ignored. With fewer than four tokens the local
                    // status becomes 1273, but null is what gets returned.
                    if (tokens.length >= 4) {
                        result = new int[4];
                        for (int i = 0; i < 4; ++i) {
                            result[i] = Integer.parseInt(tokens[i]);
                        }
                    } else {
                        result = null;
                        status = 1273;
                    }
                } else {
                    result = new int[]{status};
                }
                dis.close();
            }
        } catch (Exception e) {
            // An exception after status 0 was read, such as a bad integer token, returns {0}. A
            // reply too short for the status returns {-1}.
            result = new int[]{status};
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first big-endian int of a reply. It returns -1 when there is no reply, when the
     * last transport failed, or when fewer than four bytes arrived.
     */
    private static int readStatus(byte[] data) {
        if (data == null) return -1;
        if (lastStatus != 0) return -1;
        int status = -1;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            status = dis.readInt();
            dis.close();
        } catch (IOException ioe) {
            // silently ignored
        }
        return status;
    }

    /**
     * Posts the profile login to the status URL and stores the whole reply as salt, mapping each
     * byte 0–255 to the char with the same code. It returns 0 on success and 1 on any failure,
     * including a null reply, which makes the ByteArrayInputStream constructor throw.
     */
    private static int refreshSalt() {
        try {
            byte[] response = requestText("POST",
                    MenuModel.statusUrl,
                    "login=" + UrlCodec.encode(SaveProfile.current.login));
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
            dis.available();
            StringBuffer buf = new StringBuffer();
            int b;
            while ((b = dis.read()) != -1) {
                buf.append((char) b);
            }
            dis.close();
            salt = buf.toString();
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * The checks short-circuit, so refreshSalt runs only for a valid profile and a URL containing
     * the fixed host fragment. The parameters are always started with ?, so the URL is expected to
     * carry no query yet. In any other case url comes back unchanged.
     */
    public static final String appendCredentials(String url) {
        if (GameEngine.hasValidProfile(SaveProfile.current) && url.indexOf("wap.publisher.example") != -1 &&
                ServerApi.refreshSalt() == 0) {
            url = url + "?app=1&password=" + UrlCodec.digest(salt + SaveProfile.current.password)
                    + "&login=" + UrlCodec.encode(SaveProfile.current.login);
        }
        return url;
    }

    /**
     * Same parsing as fetchScores, but without credentials or refreshSalt. It pauses 30 ms first.
     */
    public static int fetchPublicScores(String url, String tableId,
                                        int topCount, int recordId, int aboveCount, int belowCount,
                                        int[] ranks, String[] names, int[] totals, int[] results) {
        // Same results contract as fetchScores. The body starts with game_id and has no leading &.
        results[0] = -1;
        int status = -1;
        try {
            // An InterruptedException from this sleep is caught below, and the method returns -1.
            Thread.sleep(30L);
            byte[] response = requestText("POST",
                    url + "?action=get_scores",
                    "game_id=" + Main.engine.gameId +
                            "&table_id=" + UrlCodec.encode(tableId) +
                            "&top_offset=0&top_count=" + topCount +
                            "&record_id=" + recordId +
                            "&above_count=" + aboveCount +
                            "&below_count=" + belowCount);
            if (lastStatus != 0) return -1;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
            status = dis.readInt();
            if (status == 0) {
                int count = dis.readInt();
                String[] parts = new String[4];
                for (int i = 0; i < count; ++i) {
                    String line = dis.readUTF();
                    UrlCodec.splitInto(line, parts, '\\');
                    ranks[i] = Integer.parseInt(parts[0]);
                    names[i] = parts[1];
                    totals[i] = Integer.parseInt(parts[2]);
                    if (parts[3] != null && parts[3].length() > 0) {
                        results[0] = i;
                    }
                }
                results[1] = count;
            }
        } catch (Exception e) {
        }
        return status;
    }
}
