/*
 * Checks UrlCodec without Android. It checks line splitting into a reused array and a round trip
 * of strings and flags through Data streams. It also checks digest, Base64 and form encoding
 * against known outputs.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class UrlCodecTest {
    @Test
    public void splitIntoClearsSlotsLeftFromAnEarlierLine() {
        String[] parts = new String[4];
        // The first line fills all four slots. The second has only three fields, so the fourth
        // must go back to null rather than keep x.
        UrlCodec.splitInto("1\\me\\500\\x", parts, '\\');
        assertArrayEquals(new String[]{"1", "me", "500", "x"}, parts);
        UrlCodec.splitInto("2\\you\\400", parts, '\\');
        assertArrayEquals(new String[]{"2", "you", "400", null}, parts);
    }

    @Test
    public void profileStringsAndFlagsReadBackAsWritten() throws Exception {
        // Ten flags with set values at both ends, so the first and last entries are both checked.
        boolean[] flags = {true, false, false, true, false, false, false, false, true, true};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        UrlCodec.writeString(out, null);
        UrlCodec.writeBooleans(out, flags);
        // Uses a non-ASCII letter, so a writer that drops or mangles multibyte characters fails
        // the comparison.
        UrlCodec.writeString(out, "Zoë");
        // A trailing int written after the profile data must read back as 7. This proves that
        // readString and readBooleans consume exactly the bytes written, no more and no fewer.
        out.writeInt(7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        boolean[] read = new boolean[flags.length];
        assertNull(UrlCodec.readString(in));
        UrlCodec.readBooleans(in, read);
        assertEquals("Zoë", UrlCodec.readString(in));
        assertEquals(7, in.readInt());
        assertArrayEquals(flags, read);
    }

    @Test
    public void protocolEncodingsAreTheStandardOnes() {
        // The standard MD5 of abc, in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UrlCodec.digest("abc"));
        // Bytes 00, 01 and FF form the bits 000000 000000 000111 111111, which give A, A, H and /,
        // with no padding for three bytes.
        assertEquals("AAH/", new String(UrlCodec.encodeBytes(new byte[]{0, 1, -1})));
        // Form encoding turns the space into +, & into %26 and = into %3D, and é into its UTF-8
        // bytes C3 A9.
        assertEquals("a+b%26c%3D%C3%A9", UrlCodec.encode("a b&c=é"));
    }
}
