/*
 * Static helpers for the network and the profile store. encode and digest prepare form values,
 * encodeBytes and decode handle Base64, and splitInto breaks a delimited line into a reused array.
 * The read and write pairs pack strings and boolean flags; each read must mirror its write in
 * order and count.
 */
package com.jalrorel.game.yumsters;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Form encoding, the password digest, Base64 and the profile's string and flag packing.
 */
public final class UrlCodec {
    public static String encode(String text) {
        try {
            // Spaces become '+' and other reserved characters become %XX escapes. UTF-8 is always
            // available, so the exception is not expected.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MD5 of the UTF-8 text in lower-case hex; the records server computes the same.
     */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < hash.length; ++i) {
                // OR-ing 0x100 forces three hex digits, and substring drops the leading 1 while
                // keeping a leading zero: byte 0x0A gives "10a", then "0a". The result always has
                // 32 characters.
                buf.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encodeBytes(byte[] data) {
        // NO_WRAP keeps the output on one line, with no line breaks.
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * The keyed step of the settings codec is not written, because the settings it opens are
     * hidden: the data is only Base64-decoded.
     */
    public static byte[] decode(String data, int key, boolean flag) {
        // DEFAULT decoding accepts line breaks; text that is not Base64 throws
        // IllegalArgumentException.
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static byte[] decode(String data, byte[] key, boolean flag) {
        return decode(data, 0, flag);
    }

    /**
     * Splits line at delim into out. Slots past the last field are set to null, so an array
     * reused across lines keeps nothing from an earlier line; fields past out's length are dropped.
     */
    public static void splitInto(String line, String[] out, char delim) {
        // "a,b" into four slots gives "a", "b", null, null. "a," gives "a", "" and then nulls,
        // because a trailing delimiter yields an empty field.
        int start = 0;
        for (int i = 0; i < out.length; ++i) {
            // start passes line.length() only after the last field has been taken.
            if (start > line.length()) {
                out[i] = null;
                continue;
            }
            int end = line.indexOf(delim, start);
            if (end < 0) {
                end = line.length();
            }
            out[i] = line.substring(start, end);
            start = end + 1;
        }
    }

    /**
     * A flag byte tells null apart from a string.
     */
    public static String readString(DataInputStream dis) throws IOException {
        // Reads back the flag that writeString writes; reads must follow the same order as the
        // writes.
        return dis.readBoolean() ? dis.readUTF() : null;
    }

    public static void writeString(DataOutputStream dos, String text) throws IOException {
        dos.writeBoolean(text != null);
        if (text != null) {
            // writeUTF fails for a string whose encoded form exceeds 65535 bytes.
            dos.writeUTF(text);
        }
    }

    /**
     * Eight flags a byte, the first flag in the lowest bit.
     */
    public static void readBooleans(DataInputStream dis, boolean[] into) throws IOException {
        // into's length must equal the length of the array written, or the bytes read go out of
        // step with what follows. E.g. 10 flags use two bytes, and flag 9 is bit 1 of the second
        // byte.
        int bits = 0;
        for (int i = 0; i < into.length; ++i) {
            // A new byte is read every eight flags.
            if ((i & 7) == 0) {
                bits = dis.readUnsignedByte();
            }
            into[i] = ((bits >> (i & 7)) & 1) == 1;
        }
    }

    public static void writeBooleans(DataOutputStream dos, boolean[] flags) throws IOException {
        // One byte per eight flags, rounded up; the unused high bits of the last byte stay 0.
        for (int i = 0; i < flags.length; i += 8) {
            int bits = 0;
            for (int j = i; j < flags.length && j < i + 8; ++j) {
                if (flags[j]) {
                    bits |= 1 << (j - i);
                }
            }
            dos.writeByte(bits);
        }
    }
}
