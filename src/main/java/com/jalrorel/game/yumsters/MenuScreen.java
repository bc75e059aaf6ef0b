package com.jalrorel.game.yumsters;

public class MenuScreen extends GameCanvas {
    /**
     * Subclasses draw here. The base class draws nothing, and paint only forwards to this method.
     */
    protected void handleEvent(Graphics g) {
    }

    @Override
    protected final void paint(Graphics g) {
        handleEvent(g);
    }

    public final void refresh() {
        show2();
    }
}
