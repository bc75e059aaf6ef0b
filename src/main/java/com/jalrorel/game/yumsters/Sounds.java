package com.jalrorel.game.yumsters;

/**
 * Base of GameConstants; no member is referenced through it.
 */
public interface Sounds {
}
