/*
 * Menu and board steps shared by the level tests, built on GameRun's taps and waits. toLevelList
 * goes from the main menu to the level list, startLevel and awaitLevel get the level into play,
 * the feed methods drag creatures onto matching food, and leave returns to the main menu. Every
 * step asserts or waits on GameEngine.state and MenuScreen2 with a bound, so a stuck screen fails
 * with the item or state in the message.
 */
package com.jalrorel.game.yumsters;

import android.view.MotionEvent;

import static org.junit.Assert.assertTrue;

/**
 * The way a player reaches and plays a level, for the level tests: taps menu items once the menu
 * has settled, and drags waiting yumsters onto food of their colour.
 */
final class LevelRun {
    private LevelRun() {
    }

    static boolean shows(int id) {
        // True when an item with this id is on the current screen.
        return GameRun.index(id) >= 0;
    }

    /** Taps item id once it is on screen and the menu has stopped sliding. */
    static void press(GameRun run, int id) throws InterruptedException {
        assertTrue("item " + id + " on screen " + MenuScreen2.screenId,
                GameRun.waitFor(() -> shows(id) && MenuScreen2.inputState == 0, 30000));
        // An extra 300 ms after the menu settles, before tapItem checks again for itself.
        GameRun.idle(300);
        run.tapItem(id);
    }

    /** From the main menu to the adventure map's level list, through the stories. */
    static void toLevelList(GameRun run) throws InterruptedException {
        press(run, 0);
        assertTrue("mode menu", GameRun.waitForScreen(20));
        press(run, 0);
        // Story screens may come one after another; each is skipped with item 5. The loop ends
        // when none shows within five seconds, so a run without stories still pays that wait once.
        while (GameRun.waitFor(() -> MenuScreen2.screenId == 26 && MenuScreen2.inputState == 0, 5000)) {
            press(run, 5);
            GameRun.idle(500);
        }
        assertTrue("map", GameRun.waitFor(() -> GameEngine.state == 6 && shows(13), 30000));
        press(run, 13);
        assertTrue("level list", GameRun.waitFor(() -> shows(12) && MenuScreen2.inputState == 0, 30000));
    }

    /** From the level list on the adventure map: NEW_GAME, and the level once it has loaded. */
    static void startLevel(GameRun run) throws InterruptedException {
        press(run, 12);
        awaitLevel(run);
    }

    /** Opens the level with the global index as the profile stores progress, and starts it from continent c's level list. */
    static void startAt(GameRun run, int c, int index) throws InterruptedException {
        // Levels before index get 0 (finished) and index gets 2 (open); the continent is then set
        // as current before the list is opened.
        for (int i = 0; i < index; i++) {
            SaveProfile.current.levelStats[i][0].assign(0);
        }
        SaveProfile.current.levelStats[index][0].assign(2);
        SaveProfile.current.currentSlot = (byte) c;
        toLevelList(run);
        startLevel(run);
    }

    /** A loaded level waits for CONTINUE on its start card (or hint); a restarted one starts at once. */
    static void awaitLevel(GameRun run) throws InterruptedException {
        // && binds tighter than ||: either already playing, or loaded with CONTINUE on screen. The
        // message carries state, screen and slot for a failed run.
        assertTrue("level loaded " + GameEngine.state + "/" + MenuScreen2.screenId + "/" + GameBoard.activeSlot, GameRun.waitFor(() -> GameEngine.state == 2 || GameEngine.state == 5 && GameBoard.loaded && shows(9), 60000));
        if (GameEngine.state == 5) {
            press(run, 9);
        }
        assertTrue("playing", GameRun.waitFor(() -> GameEngine.state == 2, 10000));
    }

    /** Each waiting yumster is dragged onto a food of its colour; true when one was. */
    static boolean feed(GameRun run) throws InterruptedException {
        boolean fed = false;
        for (Yumster yumster : GameBoard.activeObjects) {
            Yumster food = null;
            for (Yumster[] row : GameBoard.grid) {
                for (Yumster cell : row) {
                    // Food must have stats[0] equal to the creature's stats[1] and must not be
                    // marked; the last match in grid order wins.
                    if (cell != null && cell.kindCode == 3 && cell.state == 1 && cell.stats[0] == yumster.stats[1]
                            && cell.stats[48] != 0 && !cell.isMarked()) {
                        food = cell;
                    }
                }
            }
            // A creature is skipped when it isn't in state 0, has no food, or play has stopped;
            // the food search runs before this check anyway.
            if (yumster.state != 0 || food == null || GameEngine.state != 2) {
                continue;
            }
            feed(run, yumster, food);
            GameRun.idle(150);
            fed = true;
        }
        GameRun.idle(200);
        // True if at least one drag was made, which callers can use to tell whether any creature
        // could eat.
        return fed;
    }

    /** Feeds the yumsters while the level is played, for two minutes at most. */
    static void feedWhilePlaying(GameRun run) throws InterruptedException {
        // Stops when the state leaves 2 or after two minutes, without asserting; callers check the
        // outcome themselves.
        long end = System.currentTimeMillis() + 120000;
        while (GameEngine.state == 2 && System.currentTimeMillis() < end) {
            feed(run);
        }
    }

    /** Drags the yumster onto the food. */
    static void feed(GameRun run, Yumster yumster, Yumster food) throws InterruptedException {
        int half = GameBoard.tileSize / 2;
        // Down on the creature's centre and move to the food's centre, with 150 ms between so a
        // tick sees the press and the drag separately. No idle follows the release; callers idle
        // afterwards.
        run.touch(MotionEvent.ACTION_DOWN, yumster.posX + half, yumster.posY + half);
        GameRun.idle(150);
        run.touch(MotionEvent.ACTION_MOVE, food.posX + half, food.posY + half);
        GameRun.idle(150);
        run.touch(MotionEvent.ACTION_UP, food.posX + half, food.posY + half);
    }

    /** Pause menu, MENU and YES: back on the main menu. */
    static void leave(GameRun run) throws InterruptedException {
        // Key code 4 is BACK, which opens the pause menu; item 7 and then item 5 on the question
        // screen lead to the main menu.
        run.key(4);
        press(run, 7);
        assertTrue("leave question", GameRun.waitForScreen(2));
        press(run, 5);
        assertTrue("main menu", GameRun.waitFor(() -> GameEngine.state == 1 && MenuScreen2.screenId == 0, 30000));
    }
}
