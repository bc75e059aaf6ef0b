/*
 * Plays a real level through GameRun and LevelRun, opens the pause menu, and visits its option and
 * help screens. It checks that each BACK returns to the pause menu. GameBoard.elapsedMs is sampled
 * once paused: it must not move while the sub-screens are shown, and it must grow after CONTINUE.
 * GameEngine.state reads 10 while paused and 2 once play resumes.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseMenuTest {
    // From a running level: pause, OPTION (sound off), BACK to the pause menu; HELP, a topic, BACK,
    // BACK to the pause menu; the board stands still meanwhile; CONTINUE plays on.
    @Test
    public void pauseMenuOptionsAndHelpReturnToIt() throws Exception {
        GameRun run = GameRun.toMainMenu();
        // Hints are off so that starting the level is not met by a hint screen first.
        SaveProfile.current.hintsOn = false;
        LevelRun.toLevelList(run);
        LevelRun.startLevel(run);
        // Key 4 is what opens the pause menu; it is checked as screen 1 next.
        run.key(4);
        assertTrue("pause menu", GameRun.waitForScreen(1));
        // Sampled only after the pause shows. A later, larger value would mean the board kept
        // running behind the menus.
        long frozen = GameBoard.elapsedMs;

        LevelRun.press(run, 2);
        assertTrue("options", GameRun.waitForScreen(10));
        LevelRun.press(run, 20);
        // The setting changes on the game's side, so the test polls for up to 5 s instead of
        // reading it at once.
        assertTrue(GameRun.waitFor(() -> !SaveProfile.current.soundOn, 5000));
        LevelRun.press(run, 18);
        assertTrue("back from options", GameRun.waitForScreen(1));

        LevelRun.press(run, 3);
        assertTrue("help", GameRun.waitForScreen(27));
        LevelRun.press(run, 33);
        assertTrue("rules", GameRun.waitForScreen(28));
        LevelRun.press(run, 18);
        assertTrue("back to help", GameRun.waitForScreen(27));
        LevelRun.press(run, 18);
        assertTrue("back from help", GameRun.waitForScreen(1));
        // Still state 10 after two nested screens and their BACKs.
        assertEquals(10, GameEngine.state);
        assertEquals(frozen, GameBoard.elapsedMs);
        assertFalse(SaveProfile.current.soundOn);

        LevelRun.press(run, 9);
        // Both must hold: state back to 2 and the clock past frozen. A closed menu alone does not
        // pass.
        assertTrue("plays on", GameRun.waitFor(() -> GameEngine.state == 2 && GameBoard.elapsedMs > frozen, 5000));
        run.stop();
    }
}
