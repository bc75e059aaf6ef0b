/*
 * Drives a full game run under Robolectric into three levels, each bringing a creature with an
 * ability, and feeds it food through the real input path. It then waits on board state for each
 * ability's effect. The helpers scan GameBoard.grid with the same filters Yumster.choose applies,
 * so the food picked is food the creature will accept. Each level is left before the next starts,
 * and the run is stopped at the end.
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
public class AbilitiesTest {
    // The levels that introduce an ability hold its creature, and each acts as the board's code says.
    @Test
    public void abilityCreaturesAct() throws Exception {
        GameRun run = GameRun.toMainMenu();
        SaveProfile.current.hintsOn = false;
        // the blast's achievements (demolition, dynamite) already earned and announced: none stops the map
        SaveProfile.current.achievementStates[8] = 1;
        SaveProfile.current.achievementStates[11] = 1;

        // level 7, the sapper: its combo blows up the food around the last one it eats
        Yumster sapper = start(run, 0, 6, 39936);
        // Filled by findBeside inside the wait: [0] the food to feed, [1] the neighbour the blast
        // should clear.
        Yumster[] aim = new Yumster[2];
        // Polls until the board holds such a pair or 60 seconds pass.
        assertTrue("food beside sapper food", GameRun.waitFor(() -> findBeside(sapper.stats[1], aim), 60000));
        LevelRun.feed(run, sapper, aim[0]);
        // The neighbour is of another layer, so only the blast can make its food stop counting.
        assertTrue("blast", GameRun.waitFor(() -> aim[1].stats[48] == 0, 10000));
        LevelRun.leave(run);

        // level 11, the super creature: its effect runs while it eats, and ends with the combo
        Yumster hero = start(run, 1, 10, 33792);
        assertTrue(GameRun.waitFor(() -> food(hero.stats[1], null) != null, 30000));
        LevelRun.feed(run, hero, food(hero.stats[1], null));
        // Checked while the creature still walks (state 3), since the effect runs only during
        // eating.
        assertTrue("super", GameRun.waitFor(() -> hero.state == 3 && GameBoard.bonusActive
                && GameBoard.effects[GameBoard.activeEffectSlot].active, 5000));
        assertTrue(GameRun.waitFor(() -> hero.state == 0, 10000));
        // Once the creature waits again, the bonus is off.
        assertFalse(GameBoard.bonusActive);
        LevelRun.leave(run);

        // level 31, the flash creature: one bite and every food of its layer flies to its mouth
        Yumster flash = start(run, 3, 30, 34816);
        assertTrue("two foods", GameRun.waitFor(() -> count(flash.stats[1]) >= 2, 30000));
        // Two different foods of the creature's layer; only the first is fed.
        Yumster first = food(flash.stats[1], null);
        Yumster other = food(flash.stats[1], first);
        LevelRun.feed(run, flash, first);
        // The second food was never chosen, so its clearing can only come from the ability.
        assertTrue("all eaten", GameRun.waitFor(() -> other.stats[48] == 0, 10000));
        run.stop();
    }

    /** The level list of continent c with global level index open, started; its creature 0 has the ability id. */
    private static Yumster start(GameRun run, int c, int index, int id) throws InterruptedException {
        // Checks that creature 0 carries the expected type id and a flag byte of 1 before handing
        // it back.
        LevelRun.startAt(run, c, index);
        Yumster yumster = GameBoard.activeObjects[0];
        assertEquals(id, yumster.stats[0]);
        assertEquals(1, yumster.stats[84]);
        return yumster;
    }

    /**
     * The first food in grid order that the creature could choose, skipping not; null when there
     * is none.
     */
    private static Yumster food(int layer, Yumster not) {
        for (Yumster[] row : GameBoard.grid) {
            for (Yumster cell : row) {
                if (cell != not && isFood(cell, layer)) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static boolean isFood(Yumster cell, int layer) {
        // The same filters as Yumster.choose, without the pointer and the adjacency rule.
        return cell != null && cell.kindCode == 3 && cell.state == 1 && cell.stats[0] == layer
                && cell.stats[48] != 0 && cell.stats[2] == 0 && !cell.isMarked() && cell.target == null;
    }

    private static int count(int layer) {
        Yumster first = food(layer, null);
        // Counts only up to 2, which is all the caller needs.
        return first == null ? 0 : food(layer, first) == null ? 1 : 2;
    }

    /** aim[0]: a food of the layer; aim[1]: other-layer food right beside it. */
    private static boolean findBeside(int layer, Yumster[] aim) {
        int size = GameBoard.tileSize;
        for (Yumster[] row : GameBoard.grid) {
            for (Yumster own : row) {
                if (!isFood(own, layer)) {
                    continue;
                }
                for (Yumster[] other : GameBoard.grid) {
                    for (Yumster cell : other) {
                        if (cell != null && cell.kindCode == 3 && cell.state == 1 && cell.stats[0] != layer && cell.stats[48] != 0
                                && Math.abs(cell.posX - own.posX) <= size && Math.abs(cell.posY - own.posY) <= size) {
                            aim[0] = own;
                            aim[1] = cell;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
