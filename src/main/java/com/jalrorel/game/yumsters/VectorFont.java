/*
 * Maps font codes onto Android Paint settings and caches one VectorFont per face, style and size.
 * getFont looks up or builds the font under a lock. The measuring methods round Paint's fractional
 * widths up to whole pixels.
 */
package com.jalrorel.game.yumsters;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * A system font: face 0 system, 32 monospace, 64 proportional; style bits 1 bold, 2 italic;
 * size 8 small, 0 medium, 16 large. Fonts are shared per face, style and size.
 */
public final class VectorFont {
    private static final Hashtable fonts = new Hashtable();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private VectorFont(int face, int style, int size) {
        // Any face other than 32 or 64 falls back to the default typeface.
        Typeface family = face == 32 ? Typeface.MONOSPACE : face == 64 ? Typeface.SANS_SERIF : Typeface.DEFAULT;
        // style & 3 keeps the bold and italic bits, which match Typeface's BOLD, ITALIC and
        // BOLD_ITALIC values; other bits are ignored.
        paint.setTypeface(Typeface.create(family, style & 3));
        float px = size == 8 ? 12 : size == 16 ? 20 : 16;
        // Sizes follow the user's font scale: medium is 16, which becomes 32 pixels at a
        // scaledDensity of 2.0. Any size other than 8 or 16 is medium.
        paint.setTextSize(px * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public static VectorFont getFont(int face, int style, int size) {
        // The lock covers both the lookup and the put, so two threads can't build two fonts for
        // one key.
        synchronized (fonts) {
            // e.g. face 32, style 1 and size 16 pack to 0x200110; keys stay distinct while style
            // and size stay below 256.
            Integer key = Integer.valueOf(face << 16 | style << 8 | size);
            VectorFont font = (VectorFont) fonts.get(key);
            if (font == null) {
                font = new VectorFont(face, style, size);
                fonts.put(key, font);
            }
            return font;
        }
    }

    public static VectorFont getInstance() {
        return getFont(0, 0, 0);
    }

    /**
     * Creates the default font ahead of the first text.
     */
    public static void ensureReady() {
        getInstance();
    }

    public int getHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // ascent is negative, so this is the full glyph height, without extra leading.
        return fm.descent - fm.ascent;
    }

    public int charWidth(char ch) {
        // Rounded up, so the width never falls short of the drawn text.
        return (int) Math.ceil(paint.measureText(String.valueOf(ch)));
    }

    public int stringWidth(String str) {
        return (int) Math.ceil(paint.measureText(str));
    }
}
