/*
 * Marks prize 2 with state -1 on a logged-in profile, opens the prizes through items 40 and 41,
 * and accepts the sync prompt on screen 38. After OPROK the prize's state must be 1 and its
 * unsynced entry 0; item 5 then leads to screen 32 showing item 46.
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
public class OnlineSyncTest {
    // A new prize, a logged-in player: opening the prizes asks to sync; YES sends the prize, the
    // account's prizes come back, and the prize is no longer marked unsynced.
    @Test
    public void syncsNewPrizes() throws Exception {
        OnlineRun online = new OnlineRun(true);
        assertEquals(0, ServerApi.register("fay", "pw"));
        SaveProfile.current.login = "fay";
        SaveProfile.current.password = "pw";
        SaveProfile.current.achievementStates[2] = -1;
        online.tapItem(40);
        online.tapItem(41);
        assertTrue("sync prompt", GameRun.waitForScreen(38));
        online.tapItem(5);
        assertEquals(ConfigLoader.get("OPROK"), OnlineRun.result());
        assertEquals(1, SaveProfile.current.achievementStates[2]);
        assertEquals(0, SaveProfile.current.unsyncedAchievements[2]);
        online.tapItem(5);
        assertTrue("prizes", GameRun.waitFor(() -> MenuScreen2.screenId == 32 && LevelRun.shows(46), 30000));
        online.stop();
    }
}
