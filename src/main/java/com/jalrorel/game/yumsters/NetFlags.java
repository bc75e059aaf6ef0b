package com.jalrorel.game.yumsters;

/**
 * Hidden names used by the network and the menu checks; they stay empty.
 */
public final class NetFlags {
    static final byte[][] tables = new byte[][]{{}};
    static final byte[] keyBytes = new byte[]{};
    // flag bit of the whitelist setting ServerApi tests
    static final int WHITELIST = 1;
}
