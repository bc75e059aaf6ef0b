/*
 * Checks that without OnlineRun's online switches the options hide item 44 and an account request
 * ends in U_CODE_ERROR. The request is started through whilePaused, since there is no button to
 * tap, and the null latest dialog shows that no form was opened.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineOfflineTest {
    // The shipped settings keep the game offline: no Account item in the options, and the account
    // job (as the Account item starts it) ends in the error message with no form and no login.
    @Test
    public void shippedSettingsStayOffline() throws Exception {
        OnlineRun online = new OnlineRun(false);
        // OnlineRun(false) leaves the switches untouched, so this false comes only from the
        // settings loaded at start.
        assertFalse(MenuModel.online);
        online.tapItem(2);
        assertTrue("options", GameRun.waitFor(() -> MenuScreen2.screenId == 10 && LevelRun.shows(20), 10000));
        assertFalse(LevelRun.shows(44));
        online.whilePaused(() -> GameEngine.startOnlineRequest(0, true));
        assertEquals(ConfigLoader.get("U_CODE_ERROR"), OnlineRun.result());
        assertTrue(LevelRun.shows(30));
        assertNull(ShadowDialog.getLatestDialog());
        online.stop();
    }
}
