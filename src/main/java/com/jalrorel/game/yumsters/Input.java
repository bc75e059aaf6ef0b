/*
 * Static flags shared between the event side and the game loop. handleKey turns each key press
 * into action and soft-key flags, the game reads them or keyState during its tick, and flush
 * clears them, so a press and release within one tick still counts once. lastKeyCode and the
 * configured key codes survive flush.
 */
package com.jalrorel.game.yumsters;

import java.util.Hashtable;

/**
 * Key and pointer state. GameScreen writes it as events arrive, the game reads it once per tick,
 * and flush clears the per-tick flags at the end of the tick.
 */
public final class Input {
    // The runtime codes GameSurface gives the MENU and BACK keys.
    public static final int leftSoftKey = 1048561;
    public static final int rightSoftKey = 1048560;
    // Key codes from the config; keyLeft and keyUp also act as the left and right soft keys.
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;
    public static int lastKeyCode = 0;
    /**
     * The pointer position and the pointer flags are written outside this class; flush clears only
     * the flags.
     */
    public static final FixedPoint pointer = new FixedPoint();
    public static boolean pointerTap = false;
    public static boolean pointerPressed = false;
    public static boolean pointerReleased = false;
    public static boolean pointerDragged = false;
    public static boolean keyPressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static boolean selectPressed = false;
    public static boolean leftSoft = false;
    public static boolean rightSoft = false;
    public static boolean pauseRequested = false;

    private Input() {
    }

    /**
     * A press sets the flags of its game action (GameCanvas.mapKeyCode) and becomes the key that
     * GameScreen repeats while it is held. A release changes no flag: the press stays until flush.
     */
    public static void handleKey(int keyCode, boolean pressed, GameScreen screen) {
        if (!pressed) {
            return;
        }
        lastKeyCode = keyCode;
        // GameScreen.activeKey is shared with GameScreen's key repeat, and this method does not
        // clear it on release.
        GameScreen.activeKey = keyCode;
        keyPressed = true;
        // mapKeyCode's action codes map as 1 up, 6 down, 2 left, 5 right and 8 select; any other
        // code sets only keyPressed.
        switch (screen.mapKeyCode(keyCode)) {
            case 1:
                upPressed = true;
                break;
            case 6:
                downPressed = true;
                break;
            case 2:
                leftPressed = true;
                break;
            case 5:
                rightPressed = true;
                break;
            case 8:
                selectPressed = true;
                break;
        }
        // One key may set both an action flag and a soft flag, and a key matching both a left and
        // a right soft code counts as left only. Soft flags are cleared only by flush, so
        // pauseRequested stays true for the rest of the tick once a soft key was pressed.
        if (keyCode == leftSoftKey || keyCode == keyLeft) {
            leftSoft = true;
        } else if (keyCode == rightSoftKey || keyCode == keyUp) {
            rightSoft = true;
        }
        // During play a soft key opens the pause menu.
        pauseRequested = leftSoft || rightSoft;
    }

    public static void flush() {
        pointerTap = false;
        pointerPressed = false;
        pointerReleased = false;
        pointerDragged = false;
        keyPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        selectPressed = false;
        leftSoft = false;
        rightSoft = false;
        pauseRequested = false;
    }

    /**
     * The key flags of this tick as bits: up 1, down 2, left 4, right 8, select 16.
     */
    public static int keyState() {
        // Up with select gives 1 | 16 = 17.
        return (upPressed ? 1 : 0) | (downPressed ? 2 : 0) | (leftPressed ? 4 : 0)
                | (rightPressed ? 8 : 0) | (selectPressed ? 16 : 0);
    }

    /**
     * True when the table's value for key, read as a number, has the flag bit set.
     */
    public static boolean matches(Hashtable table, String key, int flag) {
        Object value = table.get(key);
        if (value == null) {
            return false;
        }
        try {
            // Whitespace around the number is ignored, so " 5 " with flag 4 gives true; text that
            // isn't a number gives false.
            return (Integer.parseInt(value.toString().trim()) & flag) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
