/*
 * Base for drawn screens: subclasses implement paint and override empty input and visibility
 * hooks. The final show and hide, called when DeviceController switches screens, forward to
 * onAfterShow and onAfterHide. Screen size and immediate painting go through AppCtrl.midletview.
 */
package com.jalrorel.game.yumsters;

public abstract class GameCanvas extends Screen {
    /**
     * Pairs of Android key code and game code; 19 to 23 are the D-pad up, down, left, right and
     * centre keys.
     */
    private final int[][] keyMap = new int[][]{{19, 1}, {20, 6}, {21, 2}, {22, 5}, {23, 8}};

    protected GameCanvas() {
    }

    /**
     * Returns 0 while no view exists, as getScreenHeight does.
     */
    public static int getScreenWidth() {
        if (AppCtrl.midletview == null) {
            return 0;
        }
        return AppCtrl.midletview.width;
    }

    public static int getScreenHeight() {
        if (AppCtrl.midletview == null) {
            return 0;
        }
        return AppCtrl.midletview.height;
    }

    protected abstract void paint(Graphics g);

    protected void onKeyPressed(int keyCode) {
    }

    protected void onKeyReleased(int keyCode) {
    }

    protected void onPointerPressed(int posx, int posy) {
    }

    protected void onPointerReleased(int posx, int posy) {
    }

    protected void onPointerDragged(int posx, int posy) {
    }

    /**
     * Linear search of keyMap, so 21 gives 2 and any unmapped key gives 0.
     */
    public final int mapKeyCode(int keyCode) {
        int n = 0;
        while (n < this.keyMap.length) {
            if (this.keyMap[n][0] == keyCode) {
                return this.keyMap[n][1];
            }
            ++n;
        }
        return 0;
    }

    @Override
    protected final void show() {
        this.onAfterShow();
    }

    protected void onAfterShow() {
    }

    @Override
    protected final void hide() {
        this.onAfterHide();
    }

    protected void onAfterHide() {
    }

    /**
     * Does nothing until midletview exists.
     */
    public final void paintNow() {
        if (AppCtrl.midletview != null) {
            AppCtrl.midletview.paintCanvas(this);
        }
    }
}
