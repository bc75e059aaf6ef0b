/*
 * Holds the raw PNG bytes of a pack in memory and turns them into Glyph images on demand, with
 * optional tinted copies. The constructor reads the whole stream. loadImages and loadImage decode
 * through Glyph.createImage and tint through ImageRotator.tint, using the channel factors that
 * tintParams precomputes from entries. palette must be set before loadImages for the copies to be
 * made.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an image pack (.pak). Big-endian: an unsigned short image count, then per image an int
 * byte length and that many bytes of one complete PNG file. Image k is named "" + k. A palette
 * entry e tints an image by scaling its alpha, red, green and blue channels by
 * tintParams[e * 4 .. e * 4 + 3] / 255, taken from the ARGB colour entries[e].
 */
public final class PakReader {

    // palette entries: 0 leaves the image as it is, the others tint it towards their colour
    static final int[] entries = new int[]{
            0xFFFFFFFF, 0xFFFF6060, 0xFFFFC040, 0xFFFFFF60, 0xFF60FF60, 0xFF60FFFF, 0xFF6080FF, 0xFFFF60FF,
            0xFFFF8080, 0xFF80FF80, 0xFF8080FF, 0xFFFFFF80, 0xFF80FFFF, 0xFFFF80FF, 0xFFC0C0C0, 0xFF808080
    };
    /**
     * Four factors per entry, in the order alpha, red, green, blue.
     */
    static final int[] tintParams = new int[entries.length * 4];

    static {
        for (int e = 0; e < entries.length; e++) {
            for (int c = 0; c < 4; c++) {
                // Shift 24 takes alpha and shift 0 takes blue; e.g. an entry 0x80402010 gives
                // 0x80, 0x40, 0x20 and 0x10. The mask keeps each factor in 0..255 even when the
                // top byte sets the sign bit.
                tintParams[e * 4 + c] = (entries[e] >>> (24 - c * 8)) & 0xFF;
            }
        }
    }

    // palette entries of the tinted copies loadImages makes, one copy per entry; null for none
    byte[] palette;
    private byte[][] data;

    public PakReader(InputStream in) {
        DataInputStream dis = new DataInputStream(in);
        try {
            // The count is unsigned, so a pack holds at most 65535 images.
            data = new byte[dis.readUnsignedShort()][];
            for (int i = 0; i < data.length; i++) {
                // readFully keeps reading until the image's length is filled or the stream ends.
                data[i] = new byte[dis.readInt()];
                dis.readFully(data[i]);
            }
            // Closing here also closes the stream passed in.
            dis.close();
        } catch (IOException ex) {
            // a truncated pack keeps the images read so far
        }
    }

    /**
     * Returns every image of the pack in order, each followed by its tinted copies when a palette
     * is set (image * palette.length + slot). When release is set the packed data is dropped, so
     * no image can be loaded from this reader afterwards.
     */
    public Glyph[] loadImages(String prefix, boolean release) {
        // Without a palette each image gets one slot, holding the image itself.
        int ncol = palette != null ? palette.length : 1;
        Glyph[] images = new Glyph[data.length * ncol];
        for (int i = 0; i < data.length; i++) {
            // Each image is decoded once and shared by all its tints. loadImage parses the whole
            // name as a number, so only an empty prefix gives names it can read.
            Glyph image = loadImage(prefix + i, false, false);
            for (int slot = 0; slot < ncol; slot++) {
                // e.g. with a 3-entry palette, slot 1 of image 2 lands at index 7.
                images[i * ncol + slot] = palette != null ? tint(image, palette[slot]) : image;
            }
        }
        if (release) {
            // Dropping the bytes lets them be collected once all images are decoded.
            data = null;
        }
        return images;
    }

    /** The image named name, tinted with the first palette entry when tinted is set and a palette is. */
    public Glyph loadImage(String name, boolean tinted, boolean mutable) {
        // name must be the decimal index of an image in the pack, e.g. "3" for the fourth.
        byte[] png = data[Integer.parseInt(name)];
        Glyph image = Glyph.createImage(png, 0, png.length);
        return tinted && palette != null ? tint(image, palette[0]) : image;
    }

    public Glyph getImage(String name) {
        return loadImage(name, false, false);
    }

    /**
     * entry indexes entries, from 0 to 15.
     */
    public Glyph getImage(String name, int entry) {
        return tint(getImage(name), entry);
    }

    private static Glyph tint(Glyph image, int entry) {
        // The factors start at entry * 4, e.g. entry 2 uses tintParams[8] to [11].
        return ImageRotator.tint(image, tintParams[entry * 4], tintParams[entry * 4 + 1], tintParams[entry * 4 + 2], tintParams[entry * 4 + 3], true);
    }
}
