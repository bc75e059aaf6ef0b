/*
 * Describes one soft button, with fields that never change. This constructor always leaves label
 * null, and ItemClickListener finds an item through its view's tag.
 */
package com.jalrorel.game.yumsters;

/**
 * A soft command: its text, an optional longer label, its kind and its position among the
 * buttons.
 */
public class MenuItem {
    public final String text;
    public final String label;
    public final int type;
    public final int position;

    public MenuItem(String text, int type, int position) {
        this.text = text;
        this.label = null;
        this.type = type;
        this.position = position;
    }
}
