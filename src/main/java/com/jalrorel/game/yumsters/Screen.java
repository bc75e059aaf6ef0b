/*
 * Base for displayable screens: stores a title and ticker, rejects null menu items, and leaves
 * show and hide empty for subclasses.
 */
package com.jalrorel.game.yumsters;

public abstract class Screen {
    protected String title = null;
    protected Ticker ticker = null;

    protected void show() {
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    public void addItem(MenuItem item) {
        if(item == null) {
            throw new NullPointerException();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected void hide() {
    }
}
