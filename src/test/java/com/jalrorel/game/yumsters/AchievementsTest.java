/*
 * Walks the menus by pressing button ids and waiting on GameEngine.state and MenuScreen2.screenId.
 * It then earns an achievement directly through GameBoard.updateAchievement and follows it to the
 * announcement and the gallery. Finally it reloads the saved profiles to confirm the seen state
 * was stored.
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
public class AchievementsTest {
    // Prizes -> Achievements shows the gallery; an achievement earned in play is announced when
    // the map comes up, marked as seen and saved, and ACHIEVE on the announcement opens the gallery.
    @Test
    public void earnedAchievementIsAnnouncedOnTheMap() throws Exception {
        GameRun run = GameRun.toMainMenu();
        LevelRun.press(run, 40);
        LevelRun.press(run, 41);
        assertTrue("gallery", GameRun.waitFor(() -> GameEngine.state == 17 && MenuScreen2.screenId == 32, 30000));
        // the back key is the right soft key: it takes the MENU button shown
        assertTrue(GameRun.waitFor(() -> LevelRun.shows(18) && MenuScreen2.inputState == 0, 30000));
        GameRun.idle(300);
        run.key(4);
        assertTrue("prizes", GameRun.waitFor(() -> GameEngine.state == 1 && LevelRun.shows(41), 30000));
        LevelRun.press(run, 18);
        assertTrue("main menu", GameRun.waitForScreen(0));

        // an adventure total of 5000 points earns achievement 1, as the end of a level does
        GameBoard.updateAchievement(5000, 1);
        // -1 marks an achievement earned but not yet seen; it becomes 1 once announced.
        assertEquals(-1, SaveProfile.current.achievementStates[1]);
        LevelRun.press(run, 0);
        assertTrue("mode menu", GameRun.waitForScreen(20));
        LevelRun.press(run, 0);
        // Presses button 5 each time screen 26 comes up awaiting input, allowing up to 5 seconds
        // per pass, and leaves the loop when it does not return.
        while (GameRun.waitFor(() -> MenuScreen2.screenId == 26 && MenuScreen2.inputState == 0, 5000)) {
            LevelRun.press(run, 5);
            GameRun.idle(500);
        }
        assertTrue("announcement " + GameEngine.state + "/" + MenuScreen2.screenId + "/" + SaveProfile.current.achievementStates[1], GameRun.waitForScreen(30));
        assertEquals(1, SaveProfile.current.achievementStates[1]);
        LevelRun.press(run, 41);
        assertTrue("gallery", GameRun.waitFor(() -> GameEngine.state == 17 && MenuScreen2.screenId == 32, 30000));
        // Reloading from storage proves the seen state was saved, not just held in memory.
        SaveProfile.loadAll();
        assertEquals(1, ((SaveProfile) SaveProfile.profiles.elementAt(0)).achievementStates[1]);
        run.stop();
    }
}
