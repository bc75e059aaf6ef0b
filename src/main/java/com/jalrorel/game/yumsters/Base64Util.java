/*
 * Decodes standard Base64 text with Android's decoder and turns its IllegalArgumentException into
 * a checked DecodingException with the same message.
 */
package com.jalrorel.game.yumsters;

import android.util.Base64;

final class Base64Util {
    static byte[] decode(String text) throws DecodingException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e) {
            throw new DecodingException(e.getMessage());
        }
    }
}
