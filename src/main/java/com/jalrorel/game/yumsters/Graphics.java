/*
 * Each Graphics owns one save level of its canvas. setClip restores to that level and saves again,
 * so a new clip replaces the old one instead of narrowing it, while drawRegion adds its own clip
 * on top and removes it afterwards. Colours and the font are held in Paint objects, images are
 * placed by anchor bits, and drawRegion turns each transform into a matrix built from the
 * TRANSFORMS table.
 */
package com.jalrorel.game.yumsters;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Draws on an android.graphics.Canvas the way the game's drawing calls expect: anchors, image
 * regions with the eight transforms, and a clip that each setClip replaces.
 */
public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;
    private final Canvas canvas;
    private final int width;
    private final int height;
    /**
     * The save level that setClip returns to before it applies a new clip.
     */
    private int saveCount;
    private final Paint fill = new Paint();
    private final Paint image = new Paint();
    // no anti-aliasing: blended edges would spoil the key colour of images drawn on
    private final Paint text = new Paint();
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    Graphics(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        this.saveCount = canvas.save();
        this.fill.setStyle(Paint.Style.FILL);
        reset();
    }

    /**
     * The state each paint starts from: the whole target as clip, black, the default font.
     */
    final void reset() {
        setClip(0, 0, width, height);
        setColor(0);
        setFont(VectorFont.getInstance());
    }

    public void setColor(int rgb) {
        // Alpha is always forced to 255, so setColor(0x80FF0000) paints opaque red, 0xFFFF0000.
        fill.setColor(0xFF000000 | rgb);
        text.setColor(0xFF000000 | rgb);
    }

    public void setColor(int red, int green, int blue) {
        // Each channel is cut to 8 bits, so (255, 128, 0) gives 0xFF8000.
        setColor((red & 255) << 16 | (green & 255) << 8 | (blue & 255));
    }

    public void setFont(VectorFont font) {
        text.setTypeface(font.paint.getTypeface());
        text.setTextSize(font.paint.getTextSize());
    }

    public void setClip(int x, int y, int w, int h) {
        // Dropping back to saveCount undoes the earlier clip, and the new save lets the next
        // setClip undo this one.
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            canvas.drawRect(x, y, x + w, y + h, fill);
        }
    }

    private static int anchorX(int anchor, int w) {
        // HCENTER wins over RIGHT, and no bit means left. A 20 by 10 image drawn at (100, 50) with
        // HCENTER|VCENTER starts at (90, 45).
        return (anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0;
    }

    private static int anchorY(int anchor, int h) {
        // BASELINE is not checked here, so for images it acts as TOP.
        return (anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0;
    }

    public void drawImage(Glyph img, int x, int y, int anchor) {
        canvas.drawBitmap(img.bitmap, x - anchorX(anchor, img.getWidth()), y - anchorY(anchor, img.getHeight()), image);
    }

    /**
     * Transforms 4 to 7 swap the region's width and height on screen. The anchor applies to the
     * transformed region.
     */
    public void drawRegion(Glyph src, int xSrc, int ySrc, int w, int h, int transform, int xDst, int yDst, int anchor) {
        // Row t: where a region point (u, v) lands, as u' = a*u + b*v + c and v' = d*u + e*v + f.
        int[] t = TRANSFORMS[transform & 7];
        // Transform 5 on a 30 by 10 region takes a 10 by 30 box on screen.
        int dw = (transform & 4) != 0 ? h : w;
        int dh = (transform & 4) != 0 ? w : h;
        int x = xDst - anchorX(anchor, dw);
        int y = yDst - anchorY(anchor, dh);
        values[0] = t[0];
        values[1] = t[1];
        // The w and h terms shift a flipped axis back into the box. For transform 2, u' = -u + w +
        // x, so region column 0 lands at x + w.
        values[2] = t[2] * w + t[3] * h + x;
        values[3] = t[4];
        values[4] = t[5];
        values[5] = t[6] * w + t[7] * h + y;
        values[6] = 0;
        values[7] = 0;
        values[8] = 1;
        matrix.setValues(values);
        // Makes the region's top-left the origin, so (u, v) are region coordinates.
        matrix.preTranslate(-xSrc, -ySrc);
        int count = canvas.save();
        // Keeps source pixels next to the region out of the destination box; restoreToCount then
        // returns to the clip set by setClip.
        canvas.clipRect(x, y, x + dw, y + dh);
        canvas.drawBitmap(src.bitmap, matrix, image);
        canvas.restoreToCount(count);
    }

    // a, b, (c as a multiple of w and of h), d, e, (f as a multiple of w and of h)
    private static final int[][] TRANSFORMS = {
            {1, 0, 0, 0, 0, 1, 0, 0},
            {1, 0, 0, 0, 0, -1, 0, 1},
            {-1, 0, 1, 0, 0, 1, 0, 0},
            {-1, 0, 1, 0, 0, -1, 0, 1},
            {0, 1, 0, 0, 1, 0, 0, 0},
            {0, -1, 0, 1, 1, 0, 0, 0},
            {0, 1, 0, 0, -1, 0, 1, 0},
            {0, -1, 0, 1, -1, 0, 1, 0}};

    /**
     * VCENTER centres the text on y; BASELINE puts the baseline on y.
     */
    public void drawString(String str, int x, int y, int anchor) {
        Paint.FontMetricsInt fm = text.getFontMetricsInt();
        float w = text.measureText(str);
        float px = (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
        // ascent is negative, so the top anchor moves y down. With ascent -12 and descent 3,
        // VCENTER at y = 50 puts the baseline at 50 + 9 / 2 = 54.
        int py = (anchor & BASELINE) != 0 ? y : (anchor & BOTTOM) != 0 ? y - fm.descent
                : (anchor & VCENTER) != 0 ? y + (-fm.ascent - fm.descent) / 2 : y - fm.ascent;
        canvas.drawText(str, px, py, text);
    }
}
