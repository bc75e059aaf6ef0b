/*
 * Plays level 37 until the flush bonus appears, takes it, lets a creature pick it, and checks the
 * tints and layers of creatures, food and queued pieces before and after the bonus acts. The
 * helpers read GameBoard's grid, queue and active creatures directly. isFood and pickable choose
 * cells the way LevelRun.feed does, adding conditions the bonus needs. The test finishes by
 * feeding until the level is won.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlushBonusTest {
    // Level 37 brings the flush bonus: a tap takes it, and the creature the player picks next leads
    // it: the other creatures and the food on the board take its layer. It ends once that food is
    // eaten (with the level, when that was all of it), the creatures eat their own layers again and
    // the level is won. Food is drawn in its layer's tint, before and after.
    @Test
    public void pickedCreatureLeadsTheFlushBonus() throws Exception {
        GameRun run = GameRun.toMainMenu();
        // With hints off, no hint card comes between the level list and play.
        SaveProfile.current.hintsOn = false;
        // Continent 3 and global index 36, the level the comment counts as 37.
        LevelRun.startAt(run, 3, 36);
        // two bonuses on the board at most: the others are taken as they come
        long end = System.currentTimeMillis() + 120000;
        // Every other bonus cell (slots 0 to 6 except 4) is tapped away so the board never holds
        // two. The loop ends when slot 4 holds a bonus or two minutes pass; if it never appears,
        // bonus stays null and the tap below throws.
        while (BonusTest.bonusCell(4) == null && System.currentTimeMillis() < end) {
            for (int slot = 0; slot < 7; slot++) {
                Yumster other = slot == 4 ? null : BonusTest.bonusCell(slot);
                if (other != null) {
                    tap(run, other);
                }
            }
            GameRun.idle(500);
        }
        Yumster bonus = BonusTest.bonusCell(4);
        tap(run, bonus);
        // The taken bonus drops to state 0.
        assertTrue("taken", GameRun.waitFor(() -> bonus.state == 0, 5000));
        GameRun.idle(500);
        // Taking the bonus does not start it: activeFlags[4] stays false until a creature is
        // picked.
        assertFalse("waits for a pick", GameBoard.activeFlags[4]);

        Yumster[] pick = new Yumster[2];
        // Polled for up to thirty seconds, since the board may not yet hold food of two different
        // layers.
        assertTrue("a creature, food of its layer and of another", GameRun.waitFor(() -> pickable(pick), 30000));
        // The creature's layer in stats[1] is what every food's stats[0] must equal once the bonus
        // acts.
        int layer = pick[0].stats[1];
        // The food cells are recorded before the pick, so the later loop checks that these same
        // cells changed layer.
        List<Yumster> foods = new ArrayList<>();
        for (Yumster[] row : GameBoard.grid) {
            for (Yumster cell : row) {
                if (isFood(cell)) {
                    foods.add(cell);
                    // drawn in its layer's tint
                    assertEquals(SpriteAnimation.findPartIndex(29, cell.stats[0]), cell.sprite.paletteIndex);
                }
            }
        }
        // Queued pieces in state 1 are tinted by the byte costBytes holds for the kind in
        // stats[2], not by a layer.
        for (Yumster piece : GameBoard.queuePool) {
            if (piece.state == 1) {
                // a queued piece, in its kind's tint
                assertEquals(SpriteAnimation.findPartIndex(29, GameBoard.costBytes[piece.stats[2]]), piece.sprite.paletteIndex);
            }
        }
        // Dragging the picked creature onto food of its own layer is the pick that starts the
        // bonus.
        LevelRun.feed(run, pick[0], pick[1]);
        assertTrue("acts", GameRun.waitFor(() -> GameBoard.activeFlags[4], 5000));
        for (Yumster creature : GameBoard.activeObjects) {
            assertEquals(layer, creature.stats[1]);
        }
        for (Yumster food : foods) {
            // isFood is checked again because some recorded food may have been eaten while the
            // bonus started.
            if (isFood(food)) {
                assertEquals(layer, food.stats[0]);
                assertEquals(SpriteAnimation.findPartIndex(29, layer), food.sprite.paletteIndex);
            }
        }

        end = System.currentTimeMillis() + 60000;
        // Feeding goes on while the bonus is active and the level is still being played, for at
        // most a minute.
        while (GameBoard.activeFlags[4] && GameEngine.state == 2 && System.currentTimeMillis() < end) {
            LevelRun.feed(run);
        }
        // Either the bonus ended, or the level ended together with it when that food was all there
        // was.
        assertTrue("ended", !GameBoard.activeFlags[4] || GameEngine.state == 7);
        LevelRun.feedWhilePlaying(run);
        assertTrue("won", GameRun.waitFor(() -> GameEngine.state == 7 && MenuScreen2.screenId == 4, 20000));
        run.stop();
    }

    private static void tap(GameRun run, Yumster cell) throws InterruptedException {
        // posX and posY are a cell's top-left corner, so half a tile on each axis taps its centre.
        run.tap(cell.posX + GameBoard.tileSize / 2, cell.posY + GameBoard.tileSize / 2);
    }

    private static boolean isFood(Yumster cell) {
        // Same filter as LevelRun.feed's food (kindCode 3, state 1, stats[48] set), plus stats[2]
        // equal to 0.
        return cell != null && cell.kindCode == 3 && cell.state == 1 && cell.stats[48] != 0 && cell.stats[2] == 0;
    }

    /** A waiting creature and food of its layer, while food of another layer is on the board. */
    private static boolean pickable(Yumster[] pick) {
        for (Yumster creature : GameBoard.activeObjects) {
            boolean other = false;
            // pick[1] is cleared for each creature so a food found for an earlier creature never
            // counts for this one; the last matching food in grid order wins.
            pick[1] = null;
            for (Yumster[] row : GameBoard.grid) {
                for (Yumster cell : row) {
                    // Marked food is skipped both as a match and as proof of another layer.
                    if (isFood(cell) && !cell.isMarked()) {
                        if (cell.stats[0] == creature.stats[1]) {
                            pick[1] = cell;
                        } else {
                            other = true;
                        }
                    }
                }
            }
            // Only a creature in state 0 qualifies, and only while some other layer's food is also
            // on the board. pick[0] is written only on success.
            if (creature.state == 0 && pick[1] != null && other) {
                pick[0] = creature;
                return true;
            }
        }
        return false;
    }
}
