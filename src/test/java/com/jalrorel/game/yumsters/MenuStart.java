package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertTrue;

/** The menu tests' way in: the first start as a player takes it, to the main menu with a profile "A". */
final class MenuStart {
    private MenuStart() {
    }

    static GameRun toMainMenu() throws InterruptedException {
        GameRun run = new GameRun();
        assertTrue("sound question", GameRun.waitForScreen(2));
        run.tapItem(5);
        assertTrue("name entry", GameRun.waitForScreen(3));
        run.tapItem('A');
        assertTrue(GameRun.waitFor(() -> MenuScreen2.itemLabels[MenuScreen2.lastIndex].endsWith("A"), 2000));
        run.tapItem(5);
        assertTrue("main menu", GameRun.waitForScreen(0));
        return run;
    }

    /** Taps the item and waits for the screen it leads to. */
    static void go(GameRun run, int item, int screen) throws InterruptedException {
        run.tapItem(item);
        assertTrue("screen " + screen + " after item " + item + ": on " + MenuScreen2.screenId + " state " + MenuScreen2.inputState
                + " back " + MenuScreen2.backScreen, GameRun.waitForScreen(screen));
    }

    static boolean has(int id) {
        for (int i = 0; i < MenuScreen2.itemCount; i++) {
            if (MenuScreen2.items[i][4] == id) {
                return true;
            }
        }
        return false;
    }
}
