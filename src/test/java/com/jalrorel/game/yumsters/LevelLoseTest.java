/*
 * Starts level 1 with hints off, then checks three ways of leaving play: an activity pause, the
 * pause menu's continue and restart, and losing by letting the food fill the board. The paused
 * game must stay paused after resume until tapped. Every step waits on GameEngine.state and
 * MenuScreen2.screenId with a bound.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelLoseTest {
    // A level left to itself: Android pauses the app mid-level and the level waits behind "press
    // to continue"; the pause menu continues and restarts; then the food fills the board, the
    // lose menu comes up and RESTART plays the level again.
    @Test
    public void pausedAndLostLevelRestarts() throws Exception {
        GameRun run = GameRun.toMainMenu();
        // level 1's tutorial has its own test
        SaveProfile.current.hintsOn = false;
        LevelRun.toLevelList(run);
        LevelRun.startLevel(run);

        // Pausing the controller runs the activity's onPause, which the game answers by leaving
        // play.
        run.activity.pause();
        assertTrue("paused", GameRun.waitFor(() -> GameEngine.state == 4, 5000));
        run.activity.resume();
        GameRun.idle(1000);
        // After resume, a second of idle must not bring the level back; it waits for a touch.
        assertEquals(4, GameEngine.state);
        // 160, 240 is the centre of the 320 by 480 screen the config sets.
        run.tap(160, 240);
        assertTrue("back in play", GameRun.waitFor(() -> GameEngine.state == 2, 5000));

        // Key code 4 is Android's KEYCODE_BACK, which asks for the pause menu.
        run.key(4);
        assertTrue("pause menu", GameRun.waitFor(() -> GameEngine.state == 10 && MenuScreen2.screenId == 1, 5000));
        LevelRun.press(run, 9);
        assertTrue("continued", GameRun.waitFor(() -> GameEngine.state == 2, 10000));
        run.key(4);
        LevelRun.press(run, 8);
        assertTrue("restart question", GameRun.waitForScreen(2));
        LevelRun.press(run, 5);
        // A restarted level may show its start card or go straight to play; awaitLevel handles
        // both.
        assertTrue("restarted", GameRun.waitFor(() -> GameEngine.state == 5 || GameEngine.state == 2, 10000));
        LevelRun.awaitLevel(run);

        // No one feeds, so up to ninety seconds are allowed for the food to fill the board.
        assertTrue("lost", GameRun.waitFor(() -> GameEngine.state == 8 && MenuScreen2.screenId == 7, 90000));
        // On the loss, the active count has reached blockCount.
        assertEquals(GameBoard.blockCount, GameBoard.activeCount);
        assertTrue(LevelRun.shows(7));
        LevelRun.press(run, 8);
        // && binds tighter than ||: either the start card, or play on a board that is again below
        // blockCount, so not the lost board.
        assertTrue("restarted", GameRun.waitFor(() -> GameEngine.state == 5 || GameEngine.state == 2 && GameBoard.activeCount < GameBoard.blockCount, 10000));
        LevelRun.awaitLevel(run);
        run.stop();
    }
}
