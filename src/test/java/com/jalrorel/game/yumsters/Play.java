package com.jalrorel.game.yumsters;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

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
    private GameView view;

    @Test
    public void play() throws Exception {
        File out = new File(System.getProperty("play.out", "play"));
        out.mkdirs();
        ActivityController<Application> activity = Robolectric.buildActivity(Application.class).setup();
        view = (GameView) AppCtrl.midletview;
        // Robolectric's surface never reports itself; the launcher does it as Android would.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play.script")))) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                    idle(60);
                    touch(MotionEvent.ACTION_UP, w[1], w[2]);
                    break;
                case "drag":
                    touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                    for (int step = 1; step <= 10; ++step) {
                        idle(60);
                        touch(MotionEvent.ACTION_MOVE, between(w[1], w[3], step), between(w[2], w[4], step));
                    }
                    touch(MotionEvent.ACTION_UP, w[3], w[4]);
                    break;
                case "key":
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(w[1])));
                    idle(60);
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(w[1])));
                    break;
                case "wait":
                    idle(Long.parseLong(w[1]));
                    break;
                case "shot":
                    try (FileOutputStream png = new FileOutputStream(new File(out, w[1] + ".png"))) {
                        view.getScreenBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
                    }
                    break;
                case "pause":
                    activity.pause();
                    break;
                case "resume":
                    activity.resume();
                    break;
                default:
                    break;
            }
            idle(60);
        }
        // The game's own exit; the activity's onDestroy would end the JVM.
        Thread game = Main.gameThread;
        GameEngine.setFatalError(null);
        for (int i = 0; i < 100 && game != null && game.isAlive(); ++i) {
            idle(50);
        }
    }

    private static String between(String from, String to, int step) {
        int a = Integer.parseInt(from);
        return "" + (a + (Integer.parseInt(to) - a) * step / 10);
    }

    private void touch(int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // The game runs on its own threads in real time; the main looper runs what they post.
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
