/*
 * Wraps one Bitmap that Graphics draws through the package-visible bitmap field. Images come from
 * assets, from encoded bytes, from ARGB pixel arrays, or as blank white images. getGraphics gives
 * a new Graphics that draws into the bitmap, with its clip starting as the whole image.
 */
package com.jalrorel.game.yumsters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image over an android.graphics.Bitmap: decoded from assets or bytes, or blank and mutable.
 */
public final class Glyph {
    final Bitmap bitmap;

    private Glyph(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private static BitmapFactory.Options options() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Turning off density scaling keeps decoded sizes equal to the file's pixels, and mutable
        // bitmaps let getGraphics draw into decoded images too.
        opts.inScaled = false;
        opts.inMutable = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return opts;
    }

    /**
     * Reads an image from the assets; a missing or unreadable one throws.
     */
    public static Glyph load(String path) throws IOException {
        InputStream in = AppCtrl.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options());
            // decodeStream returns null for data it can't decode; the stream is closed either way.
            if (bitmap == null) {
                throw new IOException(path);
            }
            return new Glyph(bitmap);
        } finally {
            in.close();
        }
    }

    public static Glyph createImage(byte[] data, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, options());
        if (bitmap == null) {
            throw new IllegalArgumentException();
        }
        return new Glyph(bitmap);
    }

    /**
     * A new blank image is white.
     */
    public static Glyph createImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fresh bitmap is transparent black, so it is filled with white.
        bitmap.eraseColor(0xFFFFFFFF);
        return new Glyph(bitmap);
    }

    /**
     * Without processAlpha every pixel is opaque.
     */
    public static Glyph createRGBImage(int[] argb, int width, int height, boolean processAlpha) {
        int[] pixels = argb;
        if (!processAlpha) {
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; ++i) {
                // Forces alpha to 255, so 0x00123456 becomes 0xFF123456. Only width*height entries
                // are read, so argb must hold at least that many.
                pixels[i] = argb[i] | 0xFF000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new Glyph(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
    }

    public Graphics getGraphics() {
        return new Graphics(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }
}
