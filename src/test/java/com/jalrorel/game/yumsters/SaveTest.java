/*
 * Sets progress directly on the profile and settings through the menus, then exits the game by its
 * own menu. It reloads the store as the next start would and checks everything came back. Finally
 * it blocks the save's temporary file with a directory, saves again, and checks that the earlier
 * save is still what loads.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
    // What the player set and earned is saved on exit, and the next start's load (a fresh read
    // of the store, as GameEngine.start does it) brings it back.
    @Test
    public void settingsAndProgressComeBack() throws Exception {
        GameRun run = GameRun.toMainMenu();
        String name = SaveProfile.current.name;
        SaveProfile.current.adventureTotals[0].assign(250);
        // Set on the profile in memory, so only the save on exit can carry them into the reload.
        SaveProfile.current.levelStats[1][0].assign(2);
        MenuStart.go(run, 2, 10);
        run.tapItem(20);
        run.tapItem(37);
        assertTrue(GameRun.waitFor(() -> !SaveProfile.current.vibrateOn, 2000));
        MenuStart.go(run, 18, 0);
        MenuStart.go(run, 4, 2);
        // Captured before the exit tap, because Main.gameThread can be cleared once the game
        // stops.
        Thread game = Main.gameThread;
        run.tapItem(5);
        // The game thread ending marks the exit, and its save, as complete.
        assertTrue(GameRun.waitFor(() -> !game.isAlive(), 10000));

        AppCtrl.context = run.activity.get(); // the next start's activity
        SaveProfile.createDefault();
        // A single name means the reload found the saved profile and added no default one beside
        // it.
        assertArrayEquals(new String[]{name}, SaveProfile.listNames());
        SaveProfile saved = SaveProfile.get(0);
        assertFalse(saved.soundOn || saved.vibrateOn);
        // Only sound and vibration were switched off; music and hints keep their defaults.
        assertTrue(saved.musicOn && saved.hintsOn);
        assertEquals(250, saved.adventureTotals[0].value());
        assertEquals(2, saved.levelStats[1][0].value());
        assertEquals(-1, SaveProfile.activeIndex);

        // a save that can't be written, as on a full disk, keeps what was saved
        File blocked = new File(AppCtrl.context.getFilesDir(), "store_ymstr.tmp");
        // A directory where the temporary file goes keeps the save from writing it.
        assertTrue(blocked.mkdir());
        SaveProfile.save();
        // delete succeeds only on an empty directory, so the save must have left the directory as
        // it found it.
        assertTrue(blocked.delete());
        SaveProfile.loadAll();
        assertArrayEquals(new String[]{name}, SaveProfile.listNames());
    }
}
