/*
 * Static hooks over the translation table: transform and restore change nothing, and checksum
 * depends only on the entries whose key starts with key.
 */
package com.jalrorel.game.yumsters;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The translation table ships plain, so transform and restore leave it as it is; checksum sums
 * the entries under the given key prefix.
 */
public final class TranslationCodec {

    static void transform(Hashtable table, String key, int offset) {
    }

    static void restore(Hashtable table, String key, int offset) {
    }

    static int checksum(Hashtable table, String key, int offset) {
        // e.g. offset 10 with two matching values hashing to 3 and 4 gives 17; the sum wraps on
        // int overflow, and the table's order doesn't change the total.
        int sum = offset;
        for (Enumeration keys = table.keys(); keys.hasMoreElements(); ) {
            Object k = keys.nextElement();
            if (k.toString().startsWith(key)) {
                sum += table.get(k).hashCode();
            }
        }
        return sum;
    }
}
