/*
 * Drives the first start of the app under Robolectric, on a 320 by 480 mdpi screen with native
 * graphics, and answers the sound question the other way from StartTest. It then checks the three
 * profile flags that answer leaves and the first label Options shows.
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
public class StartSoundOffTest {
    // The first start answered No to the sound question (StartTest answers Yes): the profile then
    // made has sound, music and vibration off, and Options says so.
    @Test
    public void noToTheSoundQuestionTurnsSoundOff() throws Exception {
        GameRun run = new GameRun();
        assertTrue("sound question", GameRun.waitForScreen(2));
        MenuStart.go(run, 6, 3);
        run.tapItem('A');
        // Waits up to two seconds for the last item label to end with A, so the tap on A has been
        // taken before the next step moves on.
        assertTrue(GameRun.waitFor(() -> MenuScreen2.itemLabels[MenuScreen2.lastIndex].endsWith("A"), 2000));
        MenuStart.go(run, 5, 0);
        assertFalse(SaveProfile.current.soundOn);
        assertFalse(SaveProfile.current.musicOn);
        assertFalse(SaveProfile.current.vibrateOn);
        MenuStart.go(run, 2, 10);
        // Compares with ConfigLoader's SOUND_OFF text rather than a literal, so the check holds
        // whatever that setting contains.
        assertEquals(ConfigLoader.get("SOUND_OFF"), OptionsTest.label(0));
        run.stop();
    }
}
