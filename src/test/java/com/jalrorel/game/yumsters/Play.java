/*
 * Replays a text script against one GameRun, splitting each line into words. Every word after the
 * first is parsed as an int, except for shot, whose second word is kept as a file name. Unknown
 * commands do nothing. Every line, known or not, is followed by 60 ms of idling, so each action
 * has time to act before the next one arrives.
 */
package com.jalrorel.game.yumsters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher: plays the game in Robolectric as the host would, following a script of lines
 * "tap X Y", "drag X1 Y1 X2 Y2", "key CODE", "wait MS", "shot NAME", "pause", "resume", and
 * writes each shot as NAME.png. Run it with
 * mvn -B test -Dtest=Play -Dplay.script=FILE -Dplay.out=DIR
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        // Without play.out, shots go to a folder named play under the working directory. mkdirs
        // creates it if it is missing.
        File out = new File(System.getProperty("play.out", "play"));
        out.mkdirs();
        GameRun run = new GameRun();
        // play.script has no default. If it is unset, Paths.get receives null and the run fails
        // before any input.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play.script")))) {
            // A blank line splits into one empty word, which matches no case and only costs the 60
            // ms idle.
            String[] w = line.trim().split("\\s+");
            int[] n = new int[w.length];
            for (int i = 1; i < w.length; ++i) {
                // n[0] stays 0. A non-numeric argument to tap, drag, key or wait throws
                // NumberFormatException. A short line such as "tap 5" runs off the end of n, and
                // either failure ends the test.
                n[i] = w[0].equals("shot") ? 0 : Integer.parseInt(w[i]);
            }
            switch (w[0]) {
                case "tap":
                    run.tap(n[1], n[2]);
                    break;
                case "drag":
                    run.drag(n[1], n[2], n[3], n[4]);
                    break;
                case "key":
                    run.key(n[1]);
                    break;
                case "wait":
                    GameRun.idle(n[1]);
                    break;
                case "shot":
                    run.shot(new File(out, w[1] + ".png"));
                    break;
                case "pause":
                    run.activity.pause();
                    break;
                case "resume":
                    run.activity.resume();
                    break;
                default:
                    break;
            }
            // Applied after every line, including wait, so "wait 100" idles 160 ms in all.
            GameRun.idle(60);
        }
        run.stop();
    }
}
