/*
 * Opens the options and flips each toggle, checking both the button's label, read through the
 * settings keys, and the toggle's immediate effect. SoundTest.hearClips runs before the game
 * starts, so the clips can be watched as ShadowMediaPlayers; the Vibrator shadow shows whether a
 * press buzzed. All toggles share one run, so each check relies on those before it: sound is off
 * before the first hint tap, vibration off before the second.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
    static String label(int item) {
        // layoutParams maps an item index to its label's index in itemLabels, so label(3) is the
        // text the fourth button currently shows.
        return MenuScreen2.itemLabels[MenuScreen2.layoutParams[item]];
    }

    static boolean is(ShadowMediaPlayer player, ShadowMediaPlayer.State state) throws InterruptedException {
        // Polls for up to 5 s, because the player changes state on the game's thread and not on
        // the test's.
        return GameRun.waitFor(() -> player.getState() == state, 5000);
    }

    // Each toggle relabels its button and acts at once: music stops and starts again, sound off
    // silences the button click, vibration off stills the press; hints flip. No language list
    // ships, so the options offer no language and the game stays in its one language.
    @Test
    public void togglesActAtOnce() throws Exception {
        SoundTest.hearClips();
        GameRun run = GameRun.toMainMenu();
        MenuStart.go(run, 2, 10);
        assertFalse(LevelRun.shows(43));
        assertNull(GameEngine.translationTable);
        assertEquals(-1, SaveProfile.activeIndex);
        assertEquals(ConfigLoader.get("SOUND_ON"), label(0));
        ShadowMediaPlayer music = SoundTest.clip("menu");
        ShadowMediaPlayer click = SoundTest.clip("push_menu_button");

        run.tapItem(38);
        assertTrue(is(music, ShadowMediaPlayer.State.PAUSED));
        assertEquals(ConfigLoader.get("MUSIC_OFF"), label(3));
        run.tapItem(38);
        assertTrue(is(music, ShadowMediaPlayer.State.STARTED));
        assertEquals(ConfigLoader.get("MUSIC_ON"), label(3));

        run.tapItem(20);
        assertEquals(ConfigLoader.get("SOUND_OFF"), label(0));
        // Waits for the click from the sound button's own tap to stop, then keeps that state; a
        // hint tap that played the click would change it.
        assertTrue(click.getState().toString(), GameRun.waitFor(() -> click.getState() != ShadowMediaPlayer.State.STARTED, 5000));
        ShadowMediaPlayer.State still = click.getState();
        run.tapItem(21);
        assertEquals(ConfigLoader.get("HINT_OPTION_OFF"), label(1));
        assertFalse(SaveProfile.current.hintsOn);
        // The 500 ms give any click from the hint tap time to start before the states are
        // compared.
        GameRun.idle(500);
        assertEquals("no click", still, click.getState());

        run.tapItem(37);
        assertEquals(ConfigLoader.get("VIBR_OFF"), label(2));
        // reset drops earlier buzzes, so the 0 ms below measures only the hint tap made after
        // vibration was turned off.
        ShadowVibrator.reset();
        run.tapItem(21);
        assertEquals(ConfigLoader.get("HINT_OPTION_ON"), label(1));
        assertEquals("no buzz", 0, Shadows.shadowOf((Vibrator) AppCtrl.context.getSystemService("vibrator")).getMilliseconds());
        run.stop();
    }
}
