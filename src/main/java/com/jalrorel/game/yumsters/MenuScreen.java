/*
 * Canvas that paints only through the overridable paintContent hook; refresh calls paintNow.
 */
package com.jalrorel.game.yumsters;

public class MenuScreen extends GameCanvas {
    protected void paintContent(Graphics g) {
    }

    @Override
    protected final void paint(Graphics g) {
        paintContent(g);
    }

    public final void refresh() {
        paintNow();
    }
}
