/*
 * Stops the records server before any request, so the registration fails with U_CODE_NO_CONNECT.
 * It then starts a new server on the same port, so the configured address stays valid, and checks
 * that item 30 brings the form back and that the second registration succeeds.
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
public class OnlineServerDownTest {
    // The server down: "No connection." with REPEAT; once it is up again, REPEAT brings the form
    // back and the login goes through.
    @Test
    public void serverDownShowsRepeatWhichRetries() throws Exception {
        OnlineRun online = new OnlineRun(true);
        int port = online.server.port();
        online.server.stop();
        online.tapItem(2);
        assertTrue("options", GameRun.waitForScreen(10));
        online.tapItem(44);
        assertTrue("account prompt", GameRun.waitForScreen(17));
        online.tapItem(5);
        OnlineRun.answerForm("di", "pw", "REGISTRATION");
        assertEquals(ConfigLoader.get("U_CODE_NO_CONNECT"), OnlineRun.result());
        RecordsServer server = new RecordsServer(port);
        server.start();
        online.tapItem(30);
        OnlineRun.answerForm("di", "pw", "REGISTRATION");
        // Leaving screen 19 is awaited first, so result() below reads the new answer and not the
        // old message still on screen.
        assertTrue(GameRun.waitFor(() -> MenuScreen2.screenId != 19, 10000));
        assertEquals(ConfigLoader.get("OPROK"), OnlineRun.result());
        assertEquals("di", SaveProfile.current.login);
        // online.stop() would stop the first server again and not this one, so the game and this
        // server are stopped directly.
        online.run.stop();
        server.stop();
    }
}
