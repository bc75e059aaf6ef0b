/*
 * A checked exception that Base64Util throws for text it can't decode, carrying the decoder's
 * message.
 */
package com.jalrorel.game.yumsters;

/**
 * Text that is not valid Base64.
 */
final class DecodingException extends Exception {
    DecodingException(String message) {
        super(message);
    }
}
