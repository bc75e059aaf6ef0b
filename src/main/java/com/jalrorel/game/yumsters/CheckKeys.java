/*
 * Holds three package-visible byte arrays. baseValue turns each into text with the platform's
 * default charset, hashes it and sums the three hashes for the settings check.
 */
package com.jalrorel.game.yumsters;

/**
 * Hidden names of the settings check in ConfigLoader.resolveSetting; they stay empty.
 */
public final class CheckKeys {
    static final byte[] primaryKey = new byte[]{};
    static final byte[] resourceName = new byte[]{};
    static final byte[] secondaryKey = new byte[]{};

    /**
     * The base of the check: a sum over the hidden names it holds.
     */
    static int baseValue() {
        return new String(primaryKey).hashCode() + new String(resourceName).hashCode() + new String(secondaryKey).hashCode();
    }
}
