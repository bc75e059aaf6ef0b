/*
 * Checks the input path without the game loop: a GameView built on a Robolectric activity turns
 * dispatched touches and keys into Input's static flags, and the test reads them as a tick would.
 * setUp sets AppCtrl's context and a new GameScreen and flushes Input, because all of this is
 * static and would otherwise carry over between tests.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private GameView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppCtrl.context = activity;
        view = new GameView(activity);
        AppCtrl.currentCanvas = new GameScreen();
        Input.flush();
    }

    private void touch(int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // applyGesture runs right after each dispatch, since the assertions read Input's flags at
        // once.
        GameScreen.applyGesture();
    }

    // A finger put down, moved and lifted reaches the game's tick as a press, a drag, a release.
    @Test
    public void touchesReachTheTickAsPressDragRelease() {
        touch(MotionEvent.ACTION_DOWN, 40, 50);
        assertTrue(Input.pointerPressed);
        // Flushing between steps makes each assertion see only the flag of the event just sent.
        Input.flush();
        touch(MotionEvent.ACTION_MOVE, 80, 90);
        assertTrue(Input.pointerDragged);
        assertEquals(80, Input.pointer.posX);
        Input.flush();
        touch(MotionEvent.ACTION_UP, 80, 90);
        assertTrue(Input.pointerReleased);
        // A release leaves neither the press nor the drag flag set.
        assertFalse(Input.pointerPressed || Input.pointerDragged);
    }

    // A key pressed and released between two ticks is still seen by the next tick, as its game
    // action; BACK is the right soft key, which asks for the pause menu.
    @Test
    public void aKeyPressLastsUntilTheTickFlushesIt() {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Down and up are both sent before any flush, yet the press flag still holds until flush
        // clears it.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(Input.leftPressed);
        Input.flush();
        assertFalse(Input.leftPressed);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A single BACK press sets both the right soft key and the pause request.
        assertTrue(Input.rightSoft && Input.pauseRequested);
    }
}
