/*
 * Checks that the game's sound and vibration reach the platform. hearClips must run before the
 * game starts: it records every media player in the order made and gives each clip a 250 ms
 * length. clip finds a named clip's player by its position in NAMES. The test waits for the menu
 * music, then taps one button and checks for a 100 ms vibration and the click clip.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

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
public class SoundTest {
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The media shadow plays every clip for a quarter second and lists the players in the order made. */
    static void hearClips() {
        // MediaInfo(250, 0) gives every source a 250 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // The listener must be set before toMainMenu, because the players are made while the game
        // starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** GameEngine.start makes the players in the order of its names, the blank ones left out. */
    static ShadowMediaPlayer clip(String name) {
        // A name not in NAMES gives index -1, and get then throws. The lookup holds only while
        // NAMES matches the order start creates the first players in.
        return players.get(java.util.Arrays.asList(NAMES).indexOf(name));
    }

    /**
     * Fifteen names cover only the first of the 37 players created.
     */
    static final String[] NAMES = {"menu", "map", "bonus_conveyer_stop", "bonus_x2", "bonus_defrost", "bonus_fulleat",
        "bonus_spray", "bonus_turnover", "bonus_recolor", "bonus_eat_all", "bonus_usual", "collect_coins", "bug_click",
        "fruit_frost", "push_menu_button"};

    static boolean started(ShadowMediaPlayer player) {
        ShadowMediaPlayer.State state = player.getState();
        // PLAYBACK_COMPLETED also counts, since a 250 ms clip may finish before a poll sees it
        // playing.
        return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
    }

    // The clips GameEngine.start names load from the assets; the menu music plays, and a button
    // press vibrates and plays its click.
    @Test
    public void clipsLoadMenuMusicPlaysButtonsVibrate() throws Exception {
        hearClips();
        GameRun run = GameRun.toMainMenu();
        assertEquals(37, players.size());
        assertTrue("menu music", GameRun.waitFor(() -> started(clip("menu")), 5000));
        // Clears earlier vibrations, so the reading below comes from this tap alone.
        ShadowVibrator.reset();
        run.tapItem(2);
        // "vibrator" is the platform's vibrator service name.
        assertEquals(100, Shadows.shadowOf((Vibrator) AppCtrl.context.getSystemService("vibrator")).getMilliseconds());
        assertTrue("click", GameRun.waitFor(() -> started(clip("push_menu_button")), 5000));
        run.stop();
    }
}
