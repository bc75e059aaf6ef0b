/*
 * Checks the main menu's item ids in order, then follows each button to its screen and back with
 * MenuStart.go.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
    // The main menu's buttons lead to their screens and back; the browser links stay hidden
    // while the code sets no address for them.
    @Test
    public void buttonsLeadToTheirScreens() throws Exception {
        GameRun run = GameRun.toMainMenu();
        int[] ids = new int[MenuScreen2.itemCount];
        for (int i = 0; i < ids.length; i++) {
            // Column 4 of each items row holds the item's id, the number the go calls below tap
            // by.
            ids[i] = MenuScreen2.items[i][4];
        }
        assertArrayEquals(new int[]{0, 40, 2, 3, 32, 4}, ids);
        MenuStart.go(run, 0, 20);
        // On screen 20, neither item 45 nor item 47 may be shown; this is the check for the hidden
        // links.
        assertFalse(LevelRun.shows(45) || LevelRun.shows(47));
        // Item 18 returns to screen 0 after each visit, so every following go starts from the main
        // menu; only the screen reached through item 4 is left by item 6 instead.
        MenuStart.go(run, 18, 0);
        MenuStart.go(run, 40, 31);
        MenuStart.go(run, 18, 0);
        MenuStart.go(run, 2, 10);
        MenuStart.go(run, 18, 0);
        MenuStart.go(run, 3, 27);
        MenuStart.go(run, 18, 0);
        MenuStart.go(run, 32, 23);
        MenuStart.go(run, 18, 0);
        MenuStart.go(run, 4, 2);
        MenuStart.go(run, 6, 0);
        run.stop();
    }
}
