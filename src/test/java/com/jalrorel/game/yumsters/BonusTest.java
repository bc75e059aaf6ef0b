/*
 * Sets up the saved progress of the first nine levels and starts the next level from the level
 * list. It then waits for the conveyor-stop bonus to show on a cell and taps its centre through
 * the real input path. It checks that the oldest queue piece stays put while the flag is on and
 * moves again after it ends.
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
public class BonusTest {
    // Level 9 brings the conveyor-stop bonus: it shows on a free cell, a tap takes it
    // (activeFlags[2]) and the chain stands while the yumsters eat; it ends and the chain moves again.
    @Test
    public void stopBonusIsTakenByTapStopsTheChainAndEnds() throws Exception {
        GameRun run = GameRun.toMainMenu();
        for (int i = 0; i < 8; i++) {
            // The first eight levels get 0 and the ninth gets 2, so the level list opens where the
            // bonus level is the one started.
            SaveProfile.current.levelStats[i][0].assign(0);
        }
        SaveProfile.current.levelStats[8][0].assign(2);
        LevelRun.toLevelList(run);
        assertEquals(8, GameBoard.killCount);
        LevelRun.startLevel(run);
        assertTrue("bonus shown", GameRun.waitFor(() -> bonusCell(2) != null, 30000));
        Yumster cell = bonusCell(2);
        // The centre of the tile is inside the area Yumster.covers accepts.
        run.tap(cell.posX + GameBoard.tileSize / 2, cell.posY + GameBoard.tileSize / 2);
        assertTrue("taken", GameRun.waitFor(() -> GameBoard.activeFlags[2], 5000));
        // A taken bonus returns its cell to empty in the same step.
        assertEquals(0, cell.state);

        // the oldest piece: new ones launch at the head whatever the speed
        Yumster tail = GameBoard.queueChain.get(0, false);
        // The oldest piece's position, compared after a second of eating.
        int tailX = tail.posX;
        LevelRun.feed(run);
        assertTrue("eating", GameRun.waitFor(() -> GameBoard.eatingCount.value() > 0, 5000));
        GameRun.idle(1000);
        assertTrue(GameBoard.activeFlags[2]);
        assertEquals("chain stands", tailX, tail.posX);

        // Waits up to 30 seconds for the bonus to run out, then feeds again to see the chain move.
        assertTrue("ended", GameRun.waitFor(() -> !GameBoard.activeFlags[2], 30000));
        LevelRun.feed(run);
        assertTrue("chain moves", GameRun.waitFor(() -> tail.posX != tailX, 10000));
        run.stop();
    }

    /** The cell that shows the bonus of the given slot, or null. */
    static Yumster bonusCell(int slot) {
        for (Yumster[] row : GameBoard.grid) {
            for (Yumster cell : row) {
                if (cell != null && cell.state == 7 && cell.stats[22] == slot) {
                    return cell;
                }
            }
        }
        return null;
    }
}
