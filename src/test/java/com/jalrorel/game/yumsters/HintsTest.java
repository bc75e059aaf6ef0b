/*
 * Plays the second level twice and the third once to check the hint cards against the current
 * profile's hintsOn and hintsShown fields. Each round opens the level list through LevelRun,
 * presses NEW_GAME, then tells a hint card from the plain start card by its item count and labels.
 * hasLabel matches a label only when it equals the configured text exactly.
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
public class HintsTest {
    // A level's hint card shows once per profile, and not at all with hints off.
    @Test
    public void levelHintShowsOnceAndNotWithHintsOff() throws Exception {
        GameRun run = GameRun.toMainMenu();
        // the profile as a win on level 1 leaves it: level 1 done, level 2 open
        SaveProfile.current.levelStats[0][0].assign(0);
        SaveProfile.current.levelStats[1][0].assign(2);
        LevelRun.toLevelList(run);
        // In these setups killCount equals the number of levels the profile marks finished: 1 here
        // and 2 later.
        assertEquals(1, GameBoard.killCount);
        // Before the card shows, the flag for this level's hint is false; showing the card sets
        // it.
        assertFalse(SaveProfile.current.hintsShown[9]);
        LevelRun.press(run, 12);
        // The hint card has three items, against the start card's single CONTINUE.
        assertTrue("hint", GameRun.waitFor(() -> GameEngine.state == 5 && MenuScreen2.screenId == 8 && MenuScreen2.itemCount == 3, 30000));
        assertTrue(SaveProfile.current.hintsShown[9]);
        assertTrue(hasLabel("HINT_BLOCKERS"));
        LevelRun.awaitLevel(run);
        assertEquals(2, GameBoard.stageNumber);
        LevelRun.leave(run);

        // level 2 again: no hint card
        LevelRun.toLevelList(run);
        // Nothing changed in the profile but the shown flag, so the same level opens again.
        assertEquals(1, GameBoard.killCount);
        LevelRun.press(run, 12);
        awaitStartCard();
        assertFalse(hasLabel("HINT_BLOCKERS"));
        LevelRun.awaitLevel(run);
        LevelRun.leave(run);

        // hints off (the field the Options toggle sets): level 3 starts without its hint card
        SaveProfile.current.hintsOn = false;
        // Level 2 is marked finished and level 3 opened directly, without playing level 2.
        SaveProfile.current.levelStats[1][0].assign(0);
        SaveProfile.current.levelStats[2][0].assign(2);
        LevelRun.toLevelList(run);
        assertEquals(2, GameBoard.killCount);
        LevelRun.press(run, 12);
        awaitStartCard();
        assertFalse(hasLabel("HINT_SWAP"));
        // A card skipped because hints are off is not recorded as shown.
        assertFalse(SaveProfile.current.hintsShown[8]);
        run.stop();
    }

    /** The loaded level's start card: CONTINUE alone, no hint title or text. */
    private static void awaitStartCard() throws InterruptedException {
        // Waits up to a minute, since loading the level takes longer than a menu change.
        assertTrue("start card", GameRun.waitFor(() -> GameEngine.state == 5 && GameBoard.loaded && LevelRun.shows(9), 60000));
        assertEquals(1, MenuScreen2.itemCount);
        // Only a label equal to the HINT text itself matches here, not the longer hint titles.
        assertFalse(hasLabel("HINT"));
    }

    private static boolean hasLabel(String key) {
        String text = ConfigLoader.get(key);
        for (int i = MenuScreen2.itemCount - 1; i >= 0; i--) {
            if (text.equals(MenuScreen2.itemLabels[i])) {
                return true;
            }
        }
        return false;
    }
}
