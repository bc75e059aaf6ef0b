/*
 * Checks that packed animation images load through SpriteAnimation and decode to the expected
 * pixels. Before each test, openAssets points AppCtrl.context at a fresh activity and loads
 * section 0 with no palette. Each test then loads its own section and compares images by their
 * centre pixel only, which centre reads as one ARGB value.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PakReaderTest {
    @Before
    public void openAssets() {
        // Set before any load, so the loads that follow have a context to work with.
        AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
        SpriteAnimation.loadSection("/anims", 0, null);
    }

    private static int centre(Glyph image) {
        // getRGB reads a 1×1 region into pixel at offset 0 with scan length 1. Integer division
        // picks the middle, so a 5×3 image is read at (2, 1).
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return pixel[0];
    }

    // The shipped menu section loads through SpriteAnimation and its pack: the button has idle,
    // pressed and selected frames, each drawn from its own image.
    @Test
    public void menuSectionLoadsTheButtonStates() {
        SpriteAnimation.loadSection("/anims", 1, null);
        // Of the nine frames, the test samples 1, 4 and 7. Any two equal centres fail it.
        assertEquals(9, SpriteAnimation.frameCount(1057));
        int idle = centre(SpriteAnimation.getLastTileImage(1057, 1, 0));
        int pressed = centre(SpriteAnimation.getLastTileImage(1057, 4, 0));
        int selected = centre(SpriteAnimation.getLastTileImage(1057, 7, 0));
        assertNotEquals(idle, pressed);
        assertNotEquals(idle, selected);
        assertNotEquals(pressed, selected);
    }

    // With a palette every image is followed by one copy per entry, tinted by that entry's
    // colour: entry 0 leaves it as it is, the last entry greys it.
    @Test
    public void paletteCopiesFollowEachImageInEntryOrder() {
        SpriteAnimation.loadSection("/anims", 24, new byte[]{0, (byte) GameConstants.lastIndex});
        Glyph[] parts = SpriteAnimation.partImages[24];
        // Two palette entries over 9 images give 18 parts. Image k's copy for entry j sits at 2k +
        // j, so parts[2] and parts[3] are image 1's plain and greyed copies.
        assertEquals(2 * 9, parts.length);
        int plain = centre(parts[2]);
        int grey = PakReader.entries[GameConstants.lastIndex];
        int expected = 0xFF000000;
        // Shifts 0, 8 and 16 take the three colour bytes. Each is scaled by the grey entry's byte
        // over 255, and alpha is forced opaque. For example, a channel of 200 with grey 128 gives
        // 200*128/255 = 100.
        for (int shift = 0; shift < 24; shift += 8) {
            expected |= ((plain >> shift & 255) * (grey >> shift & 255) / 255) << shift;
        }
        assertEquals(expected, centre(parts[3]));
    }
}
