/*
 * Adds a length query to a GameCallback.
 */
package com.jalrorel.game.yumsters;

public interface ContentResource extends GameCallback {
    public long getLength();
}
