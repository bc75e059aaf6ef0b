/*
 * Subclasses implement apply to act on the current checkbox states.
 */
package com.jalrorel.game.yumsters;

/**
 * A panel of checkboxes; apply takes in their states after any of them changes.
 */
abstract class SettingsPanel {
    abstract void apply();
}
