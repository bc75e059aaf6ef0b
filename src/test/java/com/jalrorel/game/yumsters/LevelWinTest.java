/*
 * Drives one adventure session through a GameRun, from the main menu into level 1, through the
 * round's end, the results and the map, then back into the level and out through the pause menu.
 * The game runs on its own thread, so every input is followed by a wait on its static state
 * (GameEngine, GameBoard, MenuScreen2, SaveProfile) before the next one. kindCountsCover is the
 * check polled during play.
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
public class LevelWinTest {
    // Adventure: the story, the map, level 1 chosen and played by dragging yumsters onto their
    // food until the queue is eaten; the results screen, level 2 opened and saved, back on the
    // map; level 1 again through the replay question, left through the pause menu.
    @Test
    public void levelPlayedToAWinOpensTheNextLevel() throws Exception {
        GameRun run = GameRun.toMainMenu();
        // level 1's tutorial has its own test
        SaveProfile.current.hintsOn = false;
        LevelRun.toLevelList(run);
        assertEquals(0, GameBoard.killCount);
        LevelRun.startLevel(run);
        assertEquals(3, GameBoard.activeObjects.length);
        // each kind's count covers its food on the board once some is eaten
        for (int i = 0; i < 50 && GameBoard.roundPoints.value() == 0; i++) {
            LevelRun.feed(run);
        }
        assertTrue("kind counts", GameRun.waitFor(LevelWinTest::kindCountsCover, 10000));
        LevelRun.feedWhilePlaying(run);
        // State 7 together with screenId 4 is the pair this test treats as the results screen; the
        // wait allows 20 s for play to end.
        assertTrue("results", GameRun.waitFor(() -> GameEngine.state == 7 && MenuScreen2.screenId == 4, 20000));
        assertTrue(GameBoard.roundPoints.value() > 0);
        // Both values are read right after the win; levelStats[1][0] is checked again after
        // SaveProfile.loadAll at the end, which shows the win was written and not only held in
        // memory.
        assertEquals(0, SaveProfile.current.levelStats[0][0].value());
        assertEquals(2, SaveProfile.current.levelStats[1][0].value());

        // the first tap ends the counting, CONTINUE returns to the map on the next level
        LevelRun.press(run, 9);
        GameRun.idle(500);
        if (GameEngine.state == 7) {
            LevelRun.press(run, 9);
        }
        assertTrue("map", GameRun.waitFor(() -> GameEngine.state == 6 && LevelRun.shows(12), 30000));
        assertEquals(1, GameBoard.killCount);

        // level 1 is done: a tap selects it, a second asks whether to play it again
        int x = GameBoard.gridCells[0][0] + (GameBoard.nodeCellWidth >> 1);
        int y = GameBoard.gridCells[0][1] + (GameBoard.nodeCellHeight >> 1);
        run.tap(x, y);
        // The first tap only selects, seen as killCount back at 0; the second tap on the same
        // point then brings up the question.
        assertTrue(GameRun.waitFor(() -> GameBoard.killCount == 0, 5000));
        run.tap(x, y);
        assertTrue("replay question", GameRun.waitForScreen(2));
        LevelRun.press(run, 5);
        LevelRun.awaitLevel(run);
        assertEquals(1, GameBoard.stageNumber);

        // pause menu, MENU and YES: the main menu
        run.key(4);
        LevelRun.press(run, 7);
        assertTrue("leave question", GameRun.waitForScreen(2));
        LevelRun.press(run, 5);
        assertTrue("main menu", GameRun.waitFor(() -> GameEngine.state == 1 && MenuScreen2.screenId == 0, 30000));

        // the progress was stored
        SaveProfile.loadAll();
        assertEquals(2, ((SaveProfile) SaveProfile.profiles.elementAt(0)).levelStats[1][0].value());
        run.stop();
    }

    /**
     * Counts, per kind index cell.stats[42], the cells with kindCode 3 that are not idle, and
     * returns false as soon as one kind's count is above its boardRowLimits entry. onBoard has one
     * slot per boardRowLimits entry, so every stats[42] must be below that length.
     */
    private static boolean kindCountsCover() {
        int[] onBoard = new int[GameBoard.boardRowLimits.length];
        for (Yumster[] row : GameBoard.grid) {
            for (Yumster cell : row) {
                if (cell != null && cell.kindCode == 3 && !cell.isIdle()) {
                    onBoard[cell.stats[42]]++;
                }
            }
        }
        for (int kind = 0; kind < onBoard.length; kind++) {
            if (GameBoard.boardRowLimits[kind] < onBoard[kind]) {
                return false;
            }
        }
        return true;
    }
}
