/*
 * Sends the adventure record for a logged-in profile through startOnlineRequest(2, false), run
 * while the game is paused, and waits for screen 18 showing item 9. The account is first
 * registered with the server and the profile is given its login, password and a total of 420
 * directly. The test checks for a positive record id and a label giving place 1.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineRecordTest {
    // A logged-in player sends the adventure record (the end screens' SEND_RECORD): the transfer,
    // then the record screen with its places; the profile keeps the record's id for the next send.
    @Test
    public void sendsTheAdventureRecord() throws Exception {
        OnlineRun online = new OnlineRun(true);
        assertEquals(0, ServerApi.register("eve", "pw"));
        SaveProfile.current.login = "eve";
        SaveProfile.current.password = "pw";
        SaveProfile.current.adventureTotals[0].assign(420);
        online.whilePaused(() -> GameEngine.startOnlineRequest(2, false));
        assertTrue("records", GameRun.waitFor(() -> MenuScreen2.screenId == 18 && LevelRun.shows(9), 30000));
        assertTrue(SaveProfile.current.adventureRecordId > 0);
        // Place 1 because the server holds no other adventure record in this test; the label is
        // built from the settings keys, so the expectation follows whatever texts are loaded.
        String places = ConfigLoader.get("U_GLOBAL_RECORD") + ": 1 " + ConfigLoader.get("U_POS");
        assertTrue(Arrays.asList(MenuScreen2.itemLabels).contains(places));
        online.stop();
    }
}
