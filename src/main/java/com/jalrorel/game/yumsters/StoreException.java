/*
 * Carries the message describing a record store failure to the caller.
 */
package com.jalrorel.game.yumsters;

/**
 * A record store that can't be found, read or written.
 */
public class StoreException extends Exception {
    public StoreException(String message) {
        super(message);
    }
}
