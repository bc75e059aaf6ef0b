/*
 * Checked exception for game errors, with or without a message.
 */
package com.jalrorel.game.yumsters;

public final class GameException extends Exception {
    public GameException() { }

    public GameException(String msg) {
        super(msg);
    }
}
