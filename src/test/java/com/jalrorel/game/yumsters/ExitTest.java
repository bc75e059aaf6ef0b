/*
 * Opens the exit question twice, answering once to stay and once to leave, then waits until the
 * game thread has ended and the activity is finishing.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {
    // EXIT asks first; NO stays, YES ends the game thread and finishes the activity.
    @Test
    public void exitAsksThenEnds() throws Exception {
        GameRun run = GameRun.toMainMenu();
        // The thread is kept in a local before exiting, so the final check is about this run's
        // game thread.
        Thread game = Main.gameThread;
        MenuStart.go(run, 4, 2);
        MenuStart.go(run, 6, 0);
        MenuStart.go(run, 4, 2);
        run.tapItem(5);
        // Both conditions must hold within ten seconds: the thread has ended and the activity
        // reports it is finishing.
        assertTrue(GameRun.waitFor(() -> !game.isAlive() && run.activity.get().isFinishing(), 10000));
    }
}
