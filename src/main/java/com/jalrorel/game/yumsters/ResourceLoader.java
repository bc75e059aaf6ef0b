/*
 * Opens packaged resources through AppCtrl and loads the translation table into
 * ConfigLoader.properties. The table goes through TranslationCodec's transform and restore steps,
 * each keyed by a string built from keyTables and offset, and its checksum is stored in slot 4 of
 * ConfigLoader.checksums.
 */
package com.jalrorel.game.yumsters;

import java.io.InputStream;

public final class ResourceLoader {
    private static final byte[][] keyTables = new byte[][]{{83, 85, 67, 75}, {75, 67, 85, 83}, {65, 68, 95}};
    private static int offset = 232;

    public static final InputStream openResource(String resourceName) {
        return AppCtrl.getResourceAsStream(resourceName);
    }

    /**
     * Any exception is swallowed, so properties may be left partly processed and the checksum slot
     * unchanged.
     */
    public static final void loadTranslations() {
        try {
            new ConfigLoader("/translate", true, ConfigLoader.suffix);
            TranslationCodec.transform(ConfigLoader.properties, new String(keyTables[1]), offset);
            TranslationCodec.restore(ConfigLoader.properties, new String(keyTables[0]), offset);
            ConfigLoader.checksums[4] = TranslationCodec.checksum(ConfigLoader.properties, new String(keyTables[0]), offset);
        }
        catch (Exception e) {
            // failures are ignored
        }
    }
}
