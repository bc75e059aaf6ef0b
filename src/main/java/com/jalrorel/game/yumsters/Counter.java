/*
 * Wraps a mutable int so the same score or progress value can be shared and updated by reference;
 * value() and the public field give the same number.
 */
package com.jalrorel.game.yumsters;

/**
 * A boxed int for scores and progress values. value is read and written raw by the save format.
 */
public final class Counter {
    public int value;

    public Counter(int initial) {
        value = initial;
    }

    public final int value() {
        return value;
    }

    public final void assign(int v) {
        value = v;
    }

    public final void add(int delta) {
        value += delta;
    }

    /**
     * Labels concatenate counters directly, so the text is the number.
     */
    public String toString() {
        return String.valueOf(value);
    }
}
