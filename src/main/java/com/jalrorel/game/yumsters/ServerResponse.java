/*
 * Parses a server reply of the form "head:body", whose head holds at least six pipe-separated
 * fields: code, rank, name, host, address and expiry. Missing fields throw
 * IllegalArgumentException, and non-numeric code, rank or expiry throw NumberFormatException.
 * toString rebuilds only the head, so the body is lost when a parsed reply is printed and parsed
 * again.
 */
package com.jalrorel.game.yumsters;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Pattern;

final class ServerResponse {
    public int code;
    public int rank;
    public String name;
    public String host;
    public String body;
    public String address;
    public long expiry;

    public static ServerResponse parse(String response) {
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(response);
        Iterator iterator = splitter.iterator();
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException("Blank response.");
        }

        String head = (String) iterator.next();
        String tail = "";
        if (iterator.hasNext()) {
            // Only the text between the first and second colon becomes the body:
            // "0|5|bob|h|a|99:hi:there" gives body "hi".
            tail = (String) iterator.next();
        }
        // The bar is quoted because TextUtils.split takes a regular expression. Fields past the
        // sixth are ignored.
        String[] parts = TextUtils.split(head, Pattern.quote("|"));
        if (parts.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        } else {
            ServerResponse sr = new ServerResponse();
            sr.body = tail;
            sr.code = Integer.parseInt(parts[0]);
            sr.rank = Integer.parseInt(parts[1]);
            sr.name = parts[2];
            sr.host = parts[3];
            sr.address = parts[4];
            sr.expiry = Long.parseLong(parts[5]);
            return sr;
        }
    }

    @Override
    public final String toString() {
        return TextUtils.join("|", new Object[]{Integer.valueOf(code), Integer.valueOf(rank), name, host, address, Long.valueOf(expiry)});
    }
}
