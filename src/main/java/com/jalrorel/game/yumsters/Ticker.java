/*
 * Receives the MenuItem of a pressed soft button; ItemClickListener calls it off the UI thread.
 */
package com.jalrorel.game.yumsters;

/**
 * Told when one of a screen's soft commands is chosen.
 */
public interface Ticker {
    void onSoftKey(MenuItem item);
}
