/*
 * Drives the app from launch to the main menu under Robolectric, on a fixed 320 by 480 mdpi
 * screen. Each step waits for the screen it expects, then taps, so a stalled frame loop or a lost
 * tap fails at the step it affects. It ends by checking the profile made from the name entered and
 * the sound answer given.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    // The first start from the launcher activity: logos and loading, the sound question, the name
    // entry, the main menu; the frames reach GameView's screen, and taps reach the menus.
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        GameRun run = new GameRun();
        // Gives the logos and loading up to 20 seconds to bring GameEngine.state to 18 or 3 before
        // the sound question is awaited.
        assertTrue(GameRun.waitFor(() -> GameEngine.state == 18 || GameEngine.state == 3, 20000));
        assertTrue("sound question", GameRun.waitForScreen(2));
        assertEquals(1, GameEngine.state);
        // Reads a pixel near the bottom centre of the 320 by 480 screen while the sound question
        // shows. The check that it is non-zero waits until the end, so that the taps are not
        // delayed.
        int splash = run.view.getScreenBitmap().getPixel(160, 470);
        run.tapItem(5);
        assertTrue("name entry", GameRun.waitForScreen(3));
        run.tapItem('A');
        assertTrue(GameRun.waitFor(() -> MenuScreen2.itemLabels[MenuScreen2.lastIndex].endsWith("A"), 2000));
        run.tapItem(5);
        assertTrue("main menu", GameRun.waitForScreen(0));
        assertTrue(SaveProfile.current.name.endsWith("A"));
        // Item 5 on the sound question was taken, and all three flags must now be on.
        assertTrue(SaveProfile.current.soundOn && SaveProfile.current.musicOn && SaveProfile.current.vibrateOn);
        assertNotEquals(0, splash);
        run.stop();
    }
}
