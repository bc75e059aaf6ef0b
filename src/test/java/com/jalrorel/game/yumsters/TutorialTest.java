/*
 * Plays tutorial levels on a fresh profile and uses GameBoard.elapsedMs as the clock. While a card
 * shows, that clock must stay still, and it must move again after the card's item 5 is pressed.
 * The same level is replayed to show that a card seen once does not return. On level 4, creatures
 * are fed until the profile marks hint 17 as shown.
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
public class TutorialTest {
    // Level 1 on a fresh profile with hints on: the first tutorial card freezes play until OK, once per profile;
    // level 4's two cards about its palette-5 creature.
    @Test
    public void firstCardFreezesPlayOnce() throws Exception {
        GameRun run = GameRun.toMainMenu();
        LevelRun.toLevelList(run);
        LevelRun.startLevel(run);
        String drag = ConfigLoader.get("HINT_DRAG");
        assertTrue("HINT_DRAG", GameRun.waitFor(() -> GameEngine.state == 10 && MenuScreen2.screenId == 8
                && MenuScreen2.inputState == 0 && drag.equals(MenuScreen2.itemLabels[0]), 10000));
        // Records the clock while the card shows, then idles one second. An unchanged value proves
        // that play is frozen, not merely slow.
        long frozen = GameBoard.elapsedMs;
        GameRun.idle(1000);
        assertEquals(frozen, GameBoard.elapsedMs);
        LevelRun.press(run, 5);
        // After OK the clock must pass the frozen value by more than 400 ms within 10 seconds, so
        // play truly runs again.
        assertTrue("play resumes", GameRun.waitFor(() -> GameEngine.state == 2 && GameBoard.elapsedMs > frozen + 400, 10000));

        // level 1 again: play runs on without the card
        LevelRun.leave(run);
        LevelRun.toLevelList(run);
        LevelRun.startLevel(run);
        // Stops waiting as soon as play leaves state 2 or more than a second has passed. The state
        // must then still be 2, so no card took over during that second.
        assertTrue(GameRun.waitFor(() -> GameEngine.state != 2 || GameBoard.elapsedMs > 1000, 10000));
        assertEquals(2, GameEngine.state);
        LevelRun.leave(run);

        // level 4: the feed indicator of its palette-5 creature, then, once that creature has eaten, the second card
        LevelRun.startAt(run, 0, 3);
        // Hint 16 is marked in the profile when the first level-4 card shows. Item 5 dismisses it
        // before feeding starts.
        assertTrue("HINT_FEED_INDICATOR", GameRun.waitFor(() -> GameEngine.state == 10 && SaveProfile.current.hintsShown[16], 20000));
        LevelRun.press(run, 5);
        long end = System.currentTimeMillis() + 60000;
        // Feeds for up to 60 seconds until hint 17 is marked. The wait after the loop then
        // requires its card to be on screen.
        while (!SaveProfile.current.hintsShown[17] && System.currentTimeMillis() < end) {
            LevelRun.feed(run);
        }
        assertTrue("HINT_FEED_INDICATOR2", GameRun.waitFor(() -> GameEngine.state == 10 && MenuScreen2.screenId == 8, 5000));
        run.stop();
    }
}
