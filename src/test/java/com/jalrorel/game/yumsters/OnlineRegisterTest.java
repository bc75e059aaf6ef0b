/*
 * Registers a new account through options, Account and the form's REGISTRATION button, and checks
 * for the OPROK result and the login kept in the current profile. No account exists beforehand,
 * unlike in the login test; item 5 on the result returns to the options.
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
public class OnlineRegisterTest {
    // Options, Account: the prompt, the form's REGISTRATION, the transfer, "Done", back to options.
    @Test
    public void registersAnAccountThroughTheForm() throws Exception {
        OnlineRun online = new OnlineRun(true);
        online.tapItem(2);
        assertTrue("options", GameRun.waitForScreen(10));
        online.tapItem(44);
        assertTrue("account prompt", GameRun.waitForScreen(17));
        online.tapItem(5);
        OnlineRun.answerForm("ann", "secret", "REGISTRATION");
        assertEquals(ConfigLoader.get("OPROK"), OnlineRun.result());
        assertEquals("ann", SaveProfile.current.login);
        online.tapItem(5);
        assertTrue("options", GameRun.waitForScreen(10));
        online.stop();
    }
}
