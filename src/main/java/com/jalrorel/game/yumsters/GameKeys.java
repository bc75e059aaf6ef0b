/*
 * Holds package-visible byte arrays that the game's checks read as text. getCode sums the hashes
 * of three of them. initKeys compares a device or app property against another app property and,
 * when they differ, may record a negated code in the caller's table.
 */
package com.jalrorel.game.yumsters;

import java.util.Hashtable;

/**
 * Hidden names of the game's own setting and label checks; they stay empty.
 */
public final class GameKeys {
    static final byte[] labelBytes1 = new byte[]{};
    static final byte[] labelBytes2 = new byte[]{};
    static final byte[] labelBytes3 = new byte[]{};
    static final byte[] labelBytes4 = new byte[]{};
    static final byte[] labelBytes5 = new byte[]{};
    static final byte[] prefixKey = new byte[]{};
    static final byte[] propertyKey = new byte[]{};
    static final byte[] appPropertyKey = new byte[]{};
    static final byte[] matchKey = new byte[]{};
    static final byte[] tokenKey = new byte[]{};

    /**
     * The check's code: a sum over the hidden names it holds.
     */
    static int getCode() {
        return new String(propertyKey).hashCode() + new String(appPropertyKey).hashCode() + new String(matchKey).hashCode();
    }

    /**
     * Like FontManager's settings check: when the table holds no entry under prefix, the negated
     * code is stored under the hidden property name and returned; otherwise the code is returned
     * as it is. A matching device property returns the code at once.
     */
    static int initKeys(AppMidlet midlet, Hashtable props, String prefix, int offset) {
        int code = getCode();
        // Any exception ends the check with the code as it stood when the exception was thrown.
        try {
            String property = System.getProperty(new String(propertyKey));
            if (property == null) {
                // The system property is tried first, and the app property only when the system
                // property is missing.
                property = AppMidlet.getAppProperty(new String(appPropertyKey));
            }
            if (property != null && property.equals(AppMidlet.getAppProperty(new String(matchKey)))) {
                return code;
            }
            if (props.get(prefix) == null) {
                code = -code;
                // The stored value is the code as decimal text, and the caller's table is changed
                // in place.
                props.put(new String(propertyKey), "" + code);
            }
        } catch (Exception e) {
        }
        return code;
    }
}
