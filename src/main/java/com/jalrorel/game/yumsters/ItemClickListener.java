/*
 * Routes a button press to a screen's ticker: onClick takes the pressed view's MenuItem and the
 * screen's current ticker, and calls onSoftKey on a fresh thread so the UI thread returns at once.
 */
package com.jalrorel.game.yumsters;

import android.view.View;

/**
 * A button press hands the button's MenuItem to the screen's ticker, read at the time of the
 * press, on a new thread: tickers may wait for other screens or for the UI thread.
 */
public final class ItemClickListener implements View.OnClickListener {
    private final Screen source;

    public ItemClickListener(DialogForm form, Screen source) {
        this.source = source;
    }

    @Override
    public void onClick(View view) {
        // The view's tag must hold a MenuItem, or the cast throws.
        final MenuItem item = (MenuItem) view.getTag();
        // With no ticker set, the press is ignored.
        final Ticker ticker = source.ticker;
        if (ticker != null) {
            new Thread() {
                @Override
                public void run() {
                    ticker.onSoftKey(item);
                }
            }.start();
        }
    }
}
