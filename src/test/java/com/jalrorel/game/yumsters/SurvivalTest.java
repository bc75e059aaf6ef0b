/*
 * Plays survival mode through GameRun and LevelRun. It first shows that the mode stays closed
 * while the profile's survival stats are unset. It then opens the mode by assigning the stat that
 * finishing the continent sets, and feeds creatures until the spawn interval drops. Finally it
 * waits for the score screen and checks that the round's points were stored as the record.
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
public class SurvivalTest {
    // Survival: closed until Egypt is finished (its message, no NEW_GAME); once open, a round
    // whose food comes faster as time goes on, ended by a full board, then the score screen with
    // the new record, which is kept for the continent.
    @Test
    public void survivalRoundSpeedsUpAndKeepsTheRecord() throws Exception {
        GameRun run = GameRun.toMainMenu();
        LevelRun.press(run, 0);
        LevelRun.press(run, 1);
        assertTrue("survival message", GameRun.waitForScreen(39));
        LevelRun.press(run, 5);
        // Waits up to 30 seconds for screen 6 with inputState 0, which means the message has
        // closed and input is taken again.
        assertTrue(GameRun.waitFor(() -> MenuScreen2.screenId == 6 && MenuScreen2.inputState == 0, 30000));
        assertEquals(9, GameEngine.state);
        // Item 12 must be absent on the closed map. The last check requires it on the survival map
        // once the mode is open.
        assertFalse(LevelRun.shows(12));
        LevelRun.press(run, 7);
        assertTrue("main menu", GameRun.waitForScreen(0));

        // what finishing Egypt's last level does (GameBoard.advanceStage)
        SaveProfile.current.survivalStats[0][0].assign(0);
        LevelRun.press(run, 0);
        LevelRun.press(run, 1);
        LevelRun.startLevel(run);
        assertTrue(GameBoard.gameOver2);
        int period = GameBoard.spawnInterval;
        long end = System.currentTimeMillis() + 60000;
        // Feeds until the spawn interval moves off its starting value, play leaves state 2, or 60
        // seconds pass. The assertion after the loop then fails both on a timeout and on a round
        // that ended before speeding up.
        while (GameEngine.state == 2 && GameBoard.spawnInterval == period && System.currentTimeMillis() < end) {
            LevelRun.feed(run);
        }
        assertTrue("faster", GameBoard.spawnInterval < period);
        assertTrue(GameBoard.roundPoints.value() > 0);

        // Allows up to 90 seconds without feeding for the board to fill and the game to reach
        // state 7 on screen 5.
        assertTrue("score screen", GameRun.waitFor(() -> GameEngine.state == 7 && MenuScreen2.screenId == 5, 90000));
        assertTrue(GameBoard.recordBeaten);
        // The stored record in slot [0][2] of survivalStats must equal this round's points
        // exactly.
        assertEquals(GameBoard.roundPoints.value(), SaveProfile.current.survivalStats[0][2].value());
        LevelRun.press(run, 9);
        assertTrue("survival map", GameRun.waitFor(() -> GameEngine.state == 9 && LevelRun.shows(12), 30000));
        run.stop();
    }
}
