/*
 * Plays the adventure's last level from a profile set up by hand, then follows the game from the
 * results through the prize screen, the ending and the credits back to a working main menu.
 * GameRun supplies the host and LevelRun the menu presses and feeding. Every step polls static
 * fields of GameEngine, MenuScreen2 and GameBoard with a timeout, because the game runs on its own
 * threads in real time.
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
public class EndingTest {
    // The last level of the last continent won: CONTINUE shows the prize it earned, then the
    // ending (falling sprite and END_GAME text, then the scrolling credits) and the main menu.
    @Test
    public void lastLevelWonLeadsThroughTheEndingToTheMainMenu() throws Exception {
        GameRun run = GameRun.toMainMenu();
        // as advanceStage leaves a profile with every level done but the last: records in grid
        // (scores just under the first prize), continents and their survival maps done, continent 6 new
        SaveProfile p = SaveProfile.current;
        // Levels 0 to 62 get 0 in column 0, the value LevelRun.startAt writes for a finished
        // level; level 63 gets 2, the value it writes for the level to open.
        for (int i = 0; i < 63; i++) {
            p.levelStats[i][0].assign(0);
            p.levelStats[i][2].assign(79);
            p.levelStats[i][5].assign(1);
        }
        p.levelStats[63][0].assign(2);
        // Continents 0 to 5 get slot state 0 and a survival record, continent 6 gets 3 and becomes
        // the current slot, so the level list opens on it.
        for (int c = 0; c < 6; c++) {
            p.slotStates[c] = 0;
            p.survivalStats[c][0].assign(0);
        }
        p.slotStates[6] = 3;
        p.currentSlot = 6;
        LevelRun.toLevelList(run);
        LevelRun.startLevel(run);
        // The stage number pins the board to the level this profile leads to; if the profile
        // layout above changes, this number changes with it.
        assertEquals(9, GameBoard.stageNumber);
        LevelRun.feedWhilePlaying(run);
        assertTrue("results", GameRun.waitFor(() -> GameEngine.state == 7 && MenuScreen2.screenId == 4, 20000));
        assertTrue("finished", GameBoard.levelInProgress);

        // the first tap ends the counting; CONTINUE: the pending prize, then the ending
        LevelRun.press(run, 9);
        GameRun.idle(500);
        // The first tap may only end the score count; a second CONTINUE is sent only while the
        // game is still in the results state after half a second.
        if (GameEngine.state == 7) {
            LevelRun.press(run, 9);
        }
        // achievement 1 (lastIndex is set once its screen is built)
        assertTrue("prize", GameRun.waitFor(() -> GameEngine.state == 14 && MenuScreen2.screenId == 30 && MenuScreen2.lastIndex == 1, 20000));
        LevelRun.press(run, 5);
        assertTrue("END_GAME", GameRun.waitFor(() -> GameEngine.state == 14 && MenuScreen2.screenId == -1 && GameBoard.introPhase == 0, 20000));
        // fallY above 0 shows the credits are actually scrolling, not just that the phase was
        // switched.
        assertTrue("credits", GameRun.waitFor(() -> GameEngine.state == 14 && GameBoard.introPhase == 1 && GameBoard.fallY > 0, 20000));
        // The credits run on their own, so this wait gets a longer bound than the others.
        assertTrue("main menu", GameRun.waitFor(() -> GameEngine.state == 1 && MenuScreen2.screenId == 0, 60000));
        // Opening the mode menu proves the main menu takes input again after the ending.
        LevelRun.press(run, 0);
        assertTrue("mode menu", GameRun.waitForScreen(20));
        run.stop();
    }
}
