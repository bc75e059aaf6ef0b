/*
 * Owns the Robolectric activity and the GameView for one test. Tests drive the game with synthetic
 * touches and keys sent to the view, then poll the game's static fields. The game's threads run in
 * real time, so every wait both runs the main looper and sleeps. A test starts with toMainMenu or
 * the constructor, then calls tap, tapItem and the waits, and calls stop at the end.
 */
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
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: starts the Application activity, reports its surface
 * as Android would, keeps the main looper going and hands the game touches and keys. Play and the
 * tests that play the game use it; one run per test class, since the game keeps its state static.
 */
final class GameRun {
    /**
     * The controller is kept so tests can pause and resume the activity and check isFinishing.
     */
    final ActivityController<Application> activity;
    final GameView view;

    GameRun() {
        activity = Robolectric.buildActivity(Application.class).setup();
        // The view is read from the static AppCtrl.midletview, which setup has filled; the cast
        // assumes it is a GameView.
        view = (GameView) AppCtrl.midletview;
        // Robolectric's surface never reports itself; the launcher does it as Android would.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks doesn't
        // disturb this loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The surface reports the view's own laid-out size in RGBA_8888.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    /** The first start as a player takes it: the sound question, a profile "A", the main menu. */
    static GameRun toMainMenu() throws InterruptedException {
        GameRun run = new GameRun();
        // Each step waits for its screen before tapping; item 5 answers the sound question and
        // later confirms the name.
        assertTrue("sound question", waitForScreen(2));
        run.tapItem(5);
        assertTrue("name entry", waitForScreen(3));
        // The char 'A' widens to the int 65 and is matched against item ids like any other id.
        run.tapItem('A');
        // Confirming waits until the last label ends with A, so the name really holds the letter.
        assertTrue(waitFor(() -> MenuScreen2.itemLabels[MenuScreen2.lastIndex].endsWith("A"), 2000));
        run.tapItem(5);
        assertTrue("main menu", waitForScreen(0));
        return run;
    }

    // The game runs on its own threads in real time; the main looper runs what they post.
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // idleFor moves the main looper's clock on by 10 ms and runs what is due; the sleep
            // gives the game threads real time. The do-while makes even idle(0) run once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the deadline is checked, so it is always read at least
        // once; each round costs at least 20 ms of idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(20);
        }
        return true;
    }

    /** Waits until the menu shows screen id and has stopped sliding, so that it takes input. */
    static boolean waitForScreen(int id) throws InterruptedException {
        BooleanSupplier ready = () -> MenuScreen2.screenId == id && MenuScreen2.inputState == 0 && MenuScreen2.itemCount > 0;
        // The screen is built before its slide-in starts: ready only when it still holds a moment later.
        do {
            // Each attempt may wait up to thirty seconds; the loop repeats until ready holds both
            // before and after the 150 ms pause.
            if (!waitFor(ready, 30000)) {
                return false;
            }
            idle(150);
        } while (!ready.getAsBoolean());
        return true;
    }

    void tap(int x, int y) throws InterruptedException {
        // A finger rests a few frames; the game reads the press on its next tick.
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(200);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(60);
    }

    /** Taps the centre of the menu item with the given id, once the menu has stopped sliding. */
    void tapItem(int id) throws InterruptedException {
        // A screen is built before its slide-in starts: settled only when it still holds a moment later.
        BooleanSupplier settled = () -> MenuScreen2.inputState == 0 && index(id) >= 0;
        // Up to fifty rounds, each waiting up to ten seconds for settled and then 150 ms. The loop
        // stops once settled still holds after the pause, or when a wait times out; index is then
        // checked again below.
        for (int tries = 0; tries < 50 && waitFor(settled, 10000); ++tries) {
            idle(150);
            if (settled.getAsBoolean()) {
                break;
            }
        }
        int i = index(id);
        if (i < 0) {
            throw new AssertionError("no item " + id + " on screen " + MenuScreen2.screenId);
        }
        int[] item = MenuScreen2.items[i];
        // An item row holds x, y, width, height and id relative to the menu offset. For example, x
        // 10, y 20, size 100 by 30 and offset 0, 0 gives a tap at 60, 35.
        tap(MenuScreen2.offsetX + item[0] + item[2] / 2, MenuScreen2.offsetY + item[1] + item[3] / 2);
    }

    static int index(int id) {
        // The search runs from the last item down, so with duplicate ids the highest index wins.
        // Null rows are skipped, and -1 means the id is absent.
        for (int i = MenuScreen2.itemCount - 1; i >= 0; i--) {
            if (MenuScreen2.items[i] != null && MenuScreen2.items[i][4] == id) {
                return i;
            }
        }
        return -1;
    }

    void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Ten MOVE events at tenths of the way, using integer division: from 0 to 100 they land at
        // 10, 20 and so on up to 100.
        for (int step = 1; step <= 10; ++step) {
            idle(60);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle(60);
    }

    void key(int code) throws InterruptedException {
        // Each phase is followed by 60 ms of idle so a game tick sees the press before the
        // release.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(60);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(60);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. The event is recycled after
        // dispatch and must not be used again.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void shot(File png) throws IOException {
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            view.getScreenBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The game's own exit; the activity's onDestroy would end the JVM. */
    void stop() throws InterruptedException {
        Thread game = Main.gameThread;
        // Waits up to about five seconds (100 rounds of 50 ms) for the game thread to end. It
        // returns without failing if the thread is still alive.
        GameEngine.setFatalError(null);
        for (int i = 0; i < 100 && game != null && game.isAlive(); ++i) {
            idle(50);
        }
    }
}
