/*
 * Checks Graphics.drawRegion on in-memory Glyph images, covering rotation, anchoring and clipping
 * together. The result is read back with getRGB and compared pixel by pixel.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
    /**
     * Opaque ARGB colours: K and W are black and white, and A to F are six distinct colours, so
     * every source pixel can be told apart in the result.
     */
    private static final int K = 0xFF000000, W = 0xFFFFFFFF;
    private static final int A = 0xFFFF0000, B = 0xFF00FF00, C = 0xFF0000FF;
    private static final int D = 0xFFFFFF00, E = 0xFF00FFFF, F = 0xFFFF00FF;

    // A 3x2 region turned a quarter clockwise (transform 5) lands 2x3 at its top-right anchor,
    // only inside the clip, which replaces the one set before it.
    @Test
    public void drawRegionRotatesTheRegionInsideTheClip() {
        Glyph sheet = Glyph.createRGBImage(new int[]{
                K, K, K, K, K,
                K, A, B, C, K,
                K, D, E, F, K}, 5, 3, true);
        // A new image starts white, as the W cells of the expected result show.
        Glyph target = Glyph.createImage(4, 4);
        Graphics g = target.getGraphics();
        g.setClip(0, 0, 1, 1);
        g.setClip(0, 0, 4, 2);
        // The source rectangle at 1, 1, 3 wide and 2 high, is A B C over D E F; turned clockwise
        // it becomes D A, E B, F C. Anchored top-right at 3, 0, it covers columns 1 to 2 and rows
        // 0 to 2. The clip, 2 rows high, drops the F C row.
        g.drawRegion(sheet, 1, 1, 3, 2, 5, 3, 0, Graphics.TOP | Graphics.RIGHT);
        int[] pixels = new int[16];
        target.getRGB(pixels, 0, 4, 0, 0, 4, 4);
        assertArrayEquals(new int[]{
                W, D, A, W,
                W, E, B, W,
                W, W, W, W,
                W, W, W, W}, pixels);
    }
}
