/*
 * Holds the one step the menu tests repeat: tap an item by id, then assert that the expected
 * screen appears.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertTrue;

/** The menu tests' steps: a tap that leads to another screen. */
final class MenuStart {
    private MenuStart() {
    }

    /** Taps the item and waits for the screen it leads to. */
    static void go(GameRun run, int item, int screen) throws InterruptedException {
        run.tapItem(item);
        // On timeout the message gives the screen id, input state and back screen the game is
        // actually on, which helps tell a lost tap from a wrong target.
        assertTrue("screen " + screen + " after item " + item + ": on " + MenuScreen2.screenId + " state " + MenuScreen2.inputState
                + " back " + MenuScreen2.backScreen, GameRun.waitForScreen(screen));
    }
}
