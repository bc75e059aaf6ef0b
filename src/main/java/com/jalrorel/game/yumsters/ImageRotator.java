/*
 * rotate turns a tile's four corners, takes their bounding box, and fills that box by mapping
 * every output pixel back into the tile, so no output pixel is left unset; tint scales each
 * channel of a copy. The source and target buffers are static and only grow. Each rotate
 * overwrites minBounds, so a caller must read it before the next call.
 */
package com.jalrorel.game.yumsters;

/**
 * Image transforms for the expanded animation directions. rotate turns a tile about the frame
 * origin the way FixedPoint.rotatePoints turns its corners, and leaves the top-left of the turned
 * tile's box in minBounds. The pixel buffers are kept between initBuffers() and release().
 */
public final class ImageRotator {
    public static FixedPoint minBounds = new FixedPoint();
    private static FixedPoint maxBounds = new FixedPoint();
    private static FixedPoint[] corners;
    private static int[] source;
    private static int[] target;

    public static void initBuffers() {
        // The buffers start empty and grow to fit the largest image seen.
        corners = new FixedPoint[]{new FixedPoint(), new FixedPoint(), new FixedPoint(), new FixedPoint()};
        source = new int[0];
        target = new int[0];
    }

    public static void release() {
        corners = null;
        source = null;
        target = null;
    }

    private static int[] sourcePixels(Glyph src) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (source == null || source.length < w * h) {
            source = new int[w * h];
        }
        src.getRGB(source, 0, w, 0, 0, w, h);
        return source;
    }

    private static int[] targetPixels(int size) {
        if (target == null || target.length < size) {
            target = new int[size];
        }
        return target;
    }

    /**
     * The tile lies at (tileX, tileY) relative to the frame origin; each pixel of the result is
     * sampled from the source point that the inverse turn maps it to.
     */
    public static Glyph rotate(Glyph src, int angleDeg, int tileX, int tileY, boolean keepRaw) {
        if (corners == null) {
            // After release, rotate rebuilds the corner points itself.
            initBuffers();
        }
        int w = src.getWidth();
        int h = src.getHeight();
        corners[0].set(tileX, tileY);
        corners[1].set(tileX + w, tileY);
        corners[2].set(tileX + w, tileY + h);
        corners[3].set(tileX, tileY + h);
        FixedPoint.rotatePoints(corners, corners, angleDeg);
        FixedPoint.boundingBox(corners, minBounds, maxBounds);
        // A degenerate box still gives a 1 by 1 image.
        int outW = Math.max(1, maxBounds.posX - minBounds.posX);
        int outH = Math.max(1, maxBounds.posY - minBounds.posY);
        int[] in = sourcePixels(src);
        // The buffer may be longer than outW*outH; only its first outW*outH entries are filled and
        // used.
        int[] out = targetPixels(outW * outH);
        int s = FixedPoint.sinDegrees(angleDeg);
        int c = FixedPoint.cosDegrees(angleDeg);
        for (int y = 0; y < outH; y++) {
            // pixel centres in 1/1024, relative to the frame origin
            int py = ((minBounds.posY + y) << 10) + 512;
            for (int x = 0; x < outW; x++) {
                int px = ((minBounds.posX + x) << 10) + 512;
                // The >> 20 removes the 1024 scale of the pixel centres together with the scale of
                // the sin and cos values, leaving whole source pixels.
                int sx = (int) (((long) px * c + (long) py * s) >> 20) - tileX;
                int sy = (int) (((long) py * c - (long) px * s) >> 20) - tileY;
                // Points outside the tile become 0, which is fully transparent.
                out[y * outW + x] = sx >= 0 && sy >= 0 && sx < w && sy < h ? in[sy * w + sx] : 0;
            }
        }
        // With processAlpha true the buffer is used as it is, so the transparent corners are kept.
        return Glyph.createRGBImage(out, outW, outH, true);
    }

    /**
     * Scales the alpha, red, green and blue channels by a/255, r/255, g/255 and b/255.
     */
    public static Glyph tint(Glyph src, int a, int r, int g, int b, boolean processAlpha) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = pixels.length - 1; i >= 0; i--) {
            int p = pixels[i];
            // p >>> 24 reads alpha as unsigned. For example, 0xFF808080 with a=255, r=255, g=0 and
            // b=128 gives 0xFF800040, since 128*128/255 is 64.
            pixels[i] = ((p >>> 24) * a / 255) << 24 | ((p >> 16 & 255) * r / 255) << 16
                    | ((p >> 8 & 255) * g / 255) << 8 | (p & 255) * b / 255;
        }
        // With processAlpha false, the alpha just computed is replaced by 255.
        return Glyph.createRGBImage(pixels, w, h, processAlpha);
    }
}
