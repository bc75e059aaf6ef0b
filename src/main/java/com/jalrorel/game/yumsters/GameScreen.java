/*
 * Routes key, pointer and soft-key events of a menu screen into the shared Input state. It also
 * paints the engine and pauses or resumes it as the screen is hidden or shown. Key events go
 * straight to Input.handleKey. Pointer events only update a pending gesture, a position and a
 * state code, in trackGesture. applyGesture later copies that gesture into Input's pointer flags
 * and re-sends a held key. The gesture codes are -1 none, 0 drag, 1 press, 2 release and -2 press
 * already delivered. All gesture fields are static, so every instance shares them.
 */
package com.jalrorel.game.yumsters;

public final class GameScreen extends MenuScreen implements Ticker {
    /**
     * Shared soft-key items, added by registerKeys. onSoftKey turns a selection into a press of
     * Input's left or right soft-key code.
     */
    static MenuItem softKeyLeft = new MenuItem(" ", 4, 1);
    static MenuItem softKeyRight = new MenuItem(" ", 1, 2);
    /**
     * Cleared on key release. While it equals Input.lastKeyCode and a key is held, applyGesture
     * repeats the press.
     */
    public static int activeKey = 0;
    public static boolean keyHeld = false;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The largest distance in each axis, exclusive, within which a drag after a delivered press,
     * or a release after a press, is ignored.
     */
    public static int dragThreshold = 10;
    private static int startX = 0;
    private static int startY = 0;
    private static int gestureState = -1;
    public static int dragThresholdExtra = 0;
    public GameScreen linkedScreen = null;

    public GameScreen() {
    }

    @Override
    protected final void onKeyPressed(int keyCode) {
        // The press goes through Input before keyHeld is set, so the handler still sees the
        // previous held state.
        Input.handleKey(keyCode, true, this);
        keyHeld = true;
        // A key ends the last touch, whose release would otherwise stand in the menus' way.
        gestureState = -1;
    }

    @Override
    protected final void onPointerPressed(int x, int y) {
        trackGesture(x, y, 1);
        // Press and release mark a tap, while a drag clears it.
        Input.pointerTap = true;
    }

    @Override
    protected final void onKeyReleased(int keyCode) {
        Input.handleKey(keyCode, false, this);
        keyHeld = false;
        activeKey = 0;
    }

    @Override
    protected final void onPointerReleased(int x, int y) {
        trackGesture(x, y, 2);
        Input.pointerTap = true;
    }

    @Override
    protected final void onPointerDragged(int x, int y) {
        trackGesture(x, y, 0);
        Input.pointerTap = false;
    }

    @Override
    protected final void onAfterShow() {
        // Errors from resuming or pausing the engine are swallowed so that showing or hiding the
        // screen always completes.
        try {
            GameEngine.resume();
        } catch (Throwable e) {
        }
    }

    @Override
    protected final void onAfterHide() {
        try {
            GameEngine.pause();
        } catch (Throwable e) {
        }
    }

    @Override
    public final void paintContent(Graphics g) {
        // Nothing is drawn until Main.engine exists.
        if (Main.engine != null) {
            Main.engine.paint(g);
        }
    }

    // Records the latest pointer event; a release close to a press keeps the press.
    private static void trackGesture(int x, int y, int type) {

        switch (gestureState) {
            // State -2 means a press was already delivered. A nearby drag is ignored, so the
            // press stands: a press at (100,100) then a drag to (105,108) stays -2.
            case -2:
                if ((type != 0) ||
                        (Math.abs(x - startX) >= dragThreshold) ||
                        (Math.abs(y - startY) >= dragThreshold)) {
                    startX = x;
                    startY = y;
                    gestureState = type;
                }
                break;
            // With no pending gesture, any event is taken as it is.
            case -1:
                startX = x;
                startY = y;
                gestureState = type;
                break;
            case 1:
                // A release within the threshold of a pending press is dropped: a press at (50,50)
                // then a release at (55,52) stays state 1. A release at (70,50) falls through and
                // becomes state 2 at (70,50).
                if ((type == 2) && (Math.abs(x - startX) < dragThreshold) && (Math.abs(y - startY) < dragThreshold)) {
                    break;
                }
            // Also reached from case 1 for a drag, a later press, or a far release.
            case 0:
                startX = x;
                startY = y;
                if (type != 2) {
                    gestureState = type;
                } else {
                    // A release after a drag is recorded as a release.
                    gestureState = 2;
                }
                break;
            case 2:
                startX = x;
                startY = y;
                if (type != 1) {
                    gestureState = type;
                } else {
                    // A press after a release is recorded as a press.
                    gestureState = 1;
                }
                break;
        }
    }

    /**
     * Nothing is copied while no gesture or only an already delivered press is pending, though a
     * held key is still repeated.
     */
    public static void applyGesture() {
        // The repeat goes to Main.scene, not to this screen.
        if ((activeKey != 0) && (activeKey == Input.lastKeyCode) && (keyHeld)) {
            Input.handleKey(activeKey, true, Main.scene);
        }
        if ((gestureState == -1) || (gestureState == -2)) {
            return;
        }
        // Exactly one of the pressed, dragged and released flags is set to match the state.
        Input.pointer.posX = startX;
        Input.pointer.posY = startY;
        switch (gestureState) {
            case 0:
                Input.pointerReleased = false;
                Input.pointerPressed = false;
                Input.pointerDragged = true;
                break;
            case 1:
                Input.pointerReleased = false;
                Input.pointerDragged = false;
                Input.pointerPressed = true;
                break;
            case 2:
                Input.pointerPressed = false;
                Input.pointerDragged = false;
                Input.pointerReleased = true;
                break;
        }
        // A drag is delivered once and cleared. A release stays at state 2, so each later call
        // sets pointerReleased again until the next pointer event. A press at (100,100) is
        // delivered, moves to -2, then a drag to (120,100) becomes state 0 and clears after its
        // own delivery.
        if (gestureState == 0) {
            gestureState = -1;
        }
        // Moving to -2 makes trackGesture ignore a drag near this press.
        if (gestureState == 1) {
            gestureState = -2;
        }
    }

    @Override
    public final void onSoftKey(MenuItem item) {
        if (item == softKeyLeft) {
            onKeyPressed(Input.leftSoftKey);
        } else if (item == softKeyRight) {
            onKeyPressed(Input.rightSoftKey);
        }
    }

    /**
     * Adds the two shared soft keys and makes this screen its own ticker.
     */
    public final void registerKeys() {
        addItem(softKeyLeft);
        addItem(softKeyRight);
        setTicker(this);
    }
}
