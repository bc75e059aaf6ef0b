/*
 * Reads "key: value" text resources into one static table that every instance shares with the
 * static get and put methods, and offers typed lookups and a string splitter. The constructor
 * loads one file and only prints a failure. Later loads add keys to the same table or overwrite
 * equal ones, and never clear it. readLine serves both load and resolveSetting. resolveSetting
 * looks a key up in the app properties, then the system properties, then a bundled resource, and
 * returns a signed value derived from CheckKeys.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigLoader {
    /**
     * Shared by every ConfigLoader and by the static accessors, so a second load overwrites keys
     * that both files define.
     */
    public static final Hashtable properties = new Hashtable();
    public static String suffix = "_SO";
    /**
     * When the locale passed to load is the suffix object itself, loading stops at the first key
     * that starts with this prefix.
     */
    private static String stopPrefix = "ABOUT";
    static int[] checksums = new int[]{
            199474, 155452, 183318, 99657, 150160
    };
    final static byte[] prefixA = new byte[]{90, 76, 80};
    final static byte[] prefixB = new byte[]{89, 85, 72};
    final static byte[] prefixC = new byte[]{80, 90, 68};
    final static byte[] prefixD = new byte[]{65, 83, 83};

    /**
     * Any failure is printed and swallowed, so the keys read before it stay in the table.
     */
    public ConfigLoader(String fileName, boolean unicode, String lang) {
        try {
            load(fileName, unicode, lang);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean getBoolean(String name, boolean def) {
        String ret = get(name);
        if (ret != null) {
            // Only the exact strings "true", "TRUE" and "1" count as true, so "True" or "yes"
            // gives false. A missing key gives def.
            return ("true".equals(ret) || "TRUE".equals(ret) || "1".equals(ret));
        } else {
            return def;
        }
    }

    /**
     * A present value that fails to parse keeps the default: "12a" with def = 9 returns 9.
     */
    public static int getIntOrDefault(String key, int def) {
        if (!(get(key) == null)) {
            int n = def;
            try {
                n = Integer.parseInt(get(key));
            } catch (Exception ex) {
            }
            def = n;
        }
        return def;
    }

    /**
     * The result starts as CheckKeys.baseValue(). If the key is found in none of the three
     * sources, or an exception is thrown, the result is negated and written into props before it
     * is returned. If a value is found, the base value is returned unchanged.
     */
    static int resolveSetting(Hashtable props, String key, int fallback) {
        int result = CheckKeys.baseValue();
        String tagKey = new String(CheckKeys.primaryKey);
        String checksumKey = tagKey;
        try {
            String cached = Main.getAppProperty(tagKey);
            String value = Main.getAppProperty(key);
            if (value == null) {
                value = System.getProperty(key);
            }
            // Falls back to "key: value" lines of the bundled resource.
            if (value == null) {
                InputStream is = Main.openResource(new String(CheckKeys.resourceName));
                DataInputStream dis = new DataInputStream(is);
                // The labelled block lets the loop below leave without assigning value once the
                // resource runs out of lines.
                found:
                {
                    try {
                        int idx;
                        String line;
                        do {
                            line = readLine(dis, false);
                            if (line == null) {
                                break found;
                            }
                            idx = line.indexOf(':');
                        } while (idx <= -1 || !line.substring(0, idx).equals(key));
                        // Drops the colon and the one character after it, so "speed: 4" gives "4".
                        value = line.substring(idx + 2, line.length());
                    } catch (EOFException eof) {
                    }
                }
                dis.close();
            }
            if (value == null) {
                result = -result;
                props.put(tagKey, "" + result);
                return result;
            }
            if (value != null) {
                return result;
            }
            byte[] tmpArray = UrlCodec.decode(value, fallback, false);
            int cachedVal = cached == null ? -1 : Integer.parseInt(cached);
            int tmpVal = (tmpArray[0] & 255) << 24 | (tmpArray[1] & 255) << 16 | (tmpArray[2] & 255) << 8 | (tmpArray[3] & 255) << 0;
            checksumKey = new String();
            if (Math.abs(cachedVal - tmpVal) < 3 && Math.abs((cachedVal >> 2) - (tmpVal >> 2)) < 2) {
                result = -CheckKeys.baseValue();
                props.put(tagKey, "" + result);
            }
            tagKey = new String(CheckKeys.secondaryKey);
            String raw = Main.getAppProperty(tagKey);
            if (raw.equals(checksumKey)) {
                props.put(tagKey, checksumKey);
            } else {
                String reversed = "";
                for (int i = raw.length() - 1; i >= 0; i--) {
                    reversed = reversed + raw.charAt(i);
                }
                if (raw.equals(reversed)) {
                    result -= result - 320987 - (Integer.parseInt(raw) >> 8);
                    cached = "" + result;
                    props.put(reversed, cached);
                }
            }
        } catch (Exception ex2) {
            result = -result;
            props.put(checksumKey, "" + result);
        }
        return result;
    }

    /**
     * In unicode mode each line is one writeUTF-encoded string. Otherwise bytes are read up to a
     * carriage return and cast to char one by one, so only ASCII text comes through unchanged.
     */
    public final static String readLine(DataInputStream dis, boolean unicode) throws IOException {
        if (unicode) {
            return dis.readUTF();
        } else {
            StringBuffer sb = new StringBuffer();
            try {
                while (true) {
                    byte b = dis.readByte();
                    if (b != '\r') {
                        sb.append((char) b);
                    } else {
                        break;
                    }
                }
                // Skips the byte that follows the carriage return.
                dis.readByte();
            } catch (Exception e) {
            }
            // An empty line and the end of the stream both give null, and load and resolveSetting
            // stop reading at null, so a blank line ends the file for them.
            return (sb.length() > 0) ? sb.toString() : null;
        }
    }

    public static String get(String key) {
        return (String) properties.get(key);
    }

    public static void put(String key, String value) {
        properties.put(key, value);
    }

    private static void load(String path, boolean unicode, String locale) throws IOException {
        InputStream is = Main.openResource(path);
        DataInputStream dis = new DataInputStream(is);
        String localeSuffix = null;
        // The locale is compared with suffix by reference, so only that same String object selects
        // the unfiltered branch.
        if (locale != null && locale != suffix) {
            localeSuffix = "_" + locale;
        }
        try {
            do {
                String line = readLine(dis, unicode);
                if (line == null) {
                    break;
                }
                int idx = line.indexOf(':');
                if (idx > -1) {
                    String key = line.substring(0, idx);
                    // Assumes one character, normally a space, after the colon. "NAME: Yum" stores
                    // "Yum" under "NAME". A line ending right after the colon throws, which is not
                    // an EOFException, so it ends the load.
                    String value = line.substring(idx + 2, line.length());
                    // With no locale, every key is kept. With the suffix locale, keys are kept
                    // until the stop prefix.
                    if (locale == null || locale == suffix) {
                        if (locale == suffix && key.startsWith(stopPrefix)) {
                            break;
                        }
                        properties.put(key, value);
                    } else if (key.endsWith(localeSuffix)) {
                        // Other locales keep only keys ending in "_" plus the locale, with that
                        // ending removed: for locale "fr", "TITLE_fr: Salut" is stored as TITLE.
                        // Keys without the ending are skipped.
                        properties.put(key.substring(0, key.length() - (locale.length() + 1)), value);
                    }
                }
            } while (true);
        } catch (EOFException eof) {
        } finally {
            dis.close();
        }
        System.gc();
    }

    /**
     * Counts the delimiters first, then fills the array from the end by cutting at the last
     * delimiter each time. "a,b,,c" on ',' gives count 4 and the parts "a", "b", "", "c".
     */
    public static final String[] split(String toSplit, char delim) {
        int count = 1;
        for (int i = 0; i < toSplit.length(); i++) {
            if (toSplit.charAt(i) == delim) {
                count++;
            }
        }
        String[] results = new String[count];
        String remaining = toSplit;
        // Runs count - 1 times, so a string without the delimiter is returned whole as the only
        // element, and "" gives {""}. A trailing delimiter yields a final empty part.
        for (int i = count; --i > 0; ) {
            results[i] = remaining.substring(remaining.lastIndexOf(delim) + 1);
            remaining = remaining.substring(0, remaining.lastIndexOf(delim));
        }
        results[0] = remaining;
        return results;
    }
}
