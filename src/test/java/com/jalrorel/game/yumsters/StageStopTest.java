/*
 * Runs the adventure from level 7 with records sent to a local server that always answers with
 * code 14, and checks when the game stops itself. win feeds the board until the stage ends, the
 * state leaves 2, or two minutes pass. The first win reaches the results screen with the game
 * still running. Sending the record brings back code 14 and sets Main.instance.frameSkip to 1.
 * Winning the next stage then ends the game thread, drops the scene and finishes the activity.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageStopTest {
    static void win(GameRun run) throws InterruptedException {
        // Caps the feeding at two minutes, so a stage that never ends cannot hang the test.
        long end = System.currentTimeMillis() + 120000;
        try {
            while (GameEngine.state == 2 && !GameBoard.stageEnded && System.currentTimeMillis() < end) {
                LevelRun.feed(run);
            }
        } catch (NullPointerException boardGone) {
            assertNull("the board goes only when the game stops", Main.scene);
        }
    }

    // The game's own checks as they act: the first level's tick (loadTimings) finds no stored times
    // under the hidden names, keeps the 29-hour span and clears frameSkip, so stage 7 is won as
    // usual; the countdowns read the checks' 0 under the empty name and stay idle. A records server
    // answering code 14 (this test's own) sets frameSkip again: the next stage won stops the game.
    @Test
    public void adventureStopsAfterStageSixOnlyWhileFrameSkipIsSet() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is four bytes: the int 14 in big-endian order.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{0, 0, 0, 14});
            exchange.close();
        });
        server.start();
        GameRun run = GameRun.toMainMenu();
        // frameSkip reads 1 at the main menu; the level's first tick has to clear it.
        assertEquals(1, Main.instance.frameSkip);
        // levels 1-6 done, 7 open; records on (the settings HCOURL and GSCE) at the test's server
        for (int level = 0; level < 6; level++) {
            SaveProfile.current.levelStats[level][0].assign(0);
        }
        // Level stats of 0 mark done levels, and 2 marks the open one.
        SaveProfile.current.levelStats[6][0].assign(2);
        SaveProfile.current.hintsOn = false;
        ConfigLoader.put("HCOURL", "http://127.0.0.1:" + server.getAddress().getPort());
        MenuModel.loadAddresses();
        GameEngine.gsceEnabled = true;
        LevelRun.toLevelList(run);
        // killCount follows the done levels: 6 here and 7 after the next win.
        assertEquals(6, GameBoard.killCount);
        LevelRun.startLevel(run);
        // Taken just after the start; recordTimes[0] must fall within 5 s of it.
        long loaded = System.currentTimeMillis();
        assertTrue(GameRun.waitFor(() -> GameBoard.recordTimes != null, 5000));
        assertEquals(0, Main.instance.frameSkip);
        // 104400000 = 29 × 3600000, the span in milliseconds held in the last entry.
        assertEquals(104400000L, GameBoard.recordTimes[GameBoard.recordTimes.length - 1]);
        assertTrue(Math.abs(GameBoard.recordTimes[0] - loaded) < 5000);
        win(run);
        assertTrue("results", GameRun.waitFor(() -> GameEngine.state == 7 && MenuScreen2.screenId == 4, 20000));
        assertEquals(7, GameBoard.stageNumber);
        assertNotNull(Main.scene);
        // Already "0" before any record is sent, and checked again after the game stops.
        assertEquals("0", ConfigLoader.get(""));
        assertNull(Main.restartArg);

        // SEND_RECORD: the answer 14 sets frameSkip and stores the session key ("0") under the empty name
        LevelRun.press(run, 9);
        LevelRun.press(run, 25);
        // Code 14's answer shows on screen 19, which offers item 30.
        assertTrue("code 14", GameRun.waitFor(() -> MenuScreen2.screenId == 19 && LevelRun.shows(30), 30000));
        assertEquals(1, Main.instance.frameSkip);
        LevelRun.press(run, 6);
        // an achievement earned on the way is announced on the map first
        while (GameRun.waitFor(() -> MenuScreen2.screenId == 30 && MenuScreen2.inputState == 0, 5000)) {
            LevelRun.press(run, 5);
            GameRun.idle(500);
        }
        assertTrue("map", GameRun.waitFor(() -> GameEngine.state == 6 && LevelRun.shows(12), 30000));
        assertEquals(7, GameBoard.killCount);
        LevelRun.startLevel(run);
        // The next level started is stage 8, the one whose win stops the game.
        assertEquals(8, GameBoard.stageNumber);
        win(run);
        // the win's tick drops the scene: the loop ends, the engine is let go and the activity finishes
        assertTrue("stopped", GameRun.waitFor(() -> Main.gameThread == null, 20000));
        assertNull(Main.scene);
        assertTrue("finishing", GameRun.waitFor(() -> run.activity.get().isFinishing(), 5000));
        assertFalse(Main.engine.dirty);
        assertEquals("0", ConfigLoader.get(""));
        server.stop(0);
    }
}
