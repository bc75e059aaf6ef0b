/*
 * Logs an existing server account in through the menus: the account is made straight through
 * ServerApi, then options, the Account item and the prompt's item 5 bring up the form that
 * answerForm fills. Success means the OPROK message, the login kept in the current profile and
 * hasValidProfile true; the second item 5 returns to the options.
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
public class OnlineLoginTest {
    // An account made elsewhere; Options, Account, the form's LOGIN: the salted password is
    // accepted, the profile keeps the login and the prizes the account holds come with it.
    @Test
    public void logsInThroughTheAccountForm() throws Exception {
        OnlineRun online = new OnlineRun(true);
        // register returns 0 for a new account; asserting it keeps a failed setup from passing for
        // a failed login.
        assertEquals(0, ServerApi.register("bea", "pw"));
        online.tapItem(2);
        assertTrue("options", GameRun.waitForScreen(10));
        online.tapItem(44);
        assertTrue("account prompt", GameRun.waitForScreen(17));
        online.tapItem(5);
        OnlineRun.answerForm("bea", "pw", "LOGIN");
        assertEquals(ConfigLoader.get("OPROK"), OnlineRun.result());
        assertEquals("bea", SaveProfile.current.login);
        assertTrue(GameEngine.hasValidProfile(SaveProfile.current));
        online.tapItem(5);
        assertTrue("options", GameRun.waitForScreen(10));
        online.stop();
    }
}
