/*
 * Holds shared constant tables: three directory prefixes from s0/ to s2/, one background image
 * path, and three empty arrays of strings and ints.
 */
package com.jalrorel.game.yumsters;

public final class AssetPaths {

    public static final String[] sizeDirs = new String[]{
            "s0/",
            "s1/",
            "s2/"
    };

    public static final String[] emptyStrings = new String[]{
    };

    public static final int[] emptyInts = new int[]{
    };

    public static final String[] backgroundImages = new String[]{
            "/bg.png"
    };

    public static final String[] emptyStringArray = new String[]{
    };

}
