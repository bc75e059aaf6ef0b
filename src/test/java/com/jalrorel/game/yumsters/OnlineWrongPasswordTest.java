/*
 * Registers "cy" with one password and logs in through the form with another. The result must be
 * U_CODE_PASSWORD with REPEAT as its second label, the profile must fail hasValidProfile, and item
 * 6 must return to the options.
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
public class OnlineWrongPasswordTest {
    // A wrong password: "Wrong password." with REPEAT and CANCEL, the profile keeps no login, and
    // CANCEL returns to the options.
    @Test
    public void wrongPasswordIsRefusedAndNotKept() throws Exception {
        OnlineRun online = new OnlineRun(true);
        assertEquals(0, ServerApi.register("cy", "right"));
        online.tapItem(2);
        assertTrue("options", GameRun.waitForScreen(10));
        online.tapItem(44);
        assertTrue("account prompt", GameRun.waitForScreen(17));
        online.tapItem(5);
        OnlineRun.answerForm("cy", "wrong", "LOGIN");
        assertEquals(ConfigLoader.get("U_CODE_PASSWORD"), OnlineRun.result());
        assertEquals(ConfigLoader.get("REPEAT"), MenuScreen2.itemLabels[1]);
        // The login test asserts hasValidProfile after success, so its failing here shows that the
        // refused login was not kept.
        assertFalse(GameEngine.hasValidProfile(SaveProfile.current));
        online.tapItem(6);
        assertTrue("options", GameRun.waitForScreen(10));
        online.stop();
    }
}
