/*
 * Keeps an array of Yumster units, newest at the head. A cursor drives one pass at a time, and a
 * current index allows removal during that pass. add, remove and pick adjust both indexes so that
 * a pass in progress neither skips nor repeats an item. The combo methods add a Counter and idle
 * checks on top: refresh prunes idle units, and release idles every unit and empties the list.
 */
package com.jalrorel.game.yumsters;

/**
 * A list of units with a cursor. add() inserts at the head and iteration runs from the head to
 * the tail. The item last returned by next() or pick() is the current one, which remove() drops;
 * iteration then goes on with the item after it.
 */
public final class ObjectList {
    public int size;
    /**
     * Starts with room for 8 and doubles when full, e.g. the ninth add grows it to 16; it never
     * shrinks.
     */
    private Yumster[] items = new Yumster[8];
    private int cursor;
    private int current = -1;
    private final Counter counter = new Counter(0);

    public final void add(Yumster y) {
        if (size == items.length) {
            Yumster[] grown = new Yumster[size << 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        // Shifts every item one slot toward the tail to free index 0.
        System.arraycopy(items, 0, items, 1, size);
        items[0] = y;
        size++;
        // Keeps a pass on the same item: with [A,B,C], after next() returned B (current 1, cursor
        // 2), add(D) gives [D,A,B,C] with current 2 and cursor 3, so next() still returns C.
        if (cursor > 0) {
            cursor++;
        }
        if (current >= 0) {
            current++;
        }
    }

    public final void rewind() {
        cursor = 0;
        current = -1;
    }

    public final Yumster next() {
        if (cursor >= size) {
            // At the end current is cleared, so a remove() after a finished pass does nothing.
            current = -1;
            return null;
        }
        current = cursor;
        return items[cursor++];
    }

    public final void remove() {
        if (current < 0 || current >= size) {
            return;
        }
        // Closes the gap: removing B from [A,B,C] with cursor 2 leaves [A,C] and cursor 1, so
        // next() returns C.
        System.arraycopy(items, current + 1, items, current, size - current - 1);
        // Clears the freed tail slot so the list holds no reference to the dropped unit.
        items[--size] = null;
        if (cursor > current) {
            cursor--;
        }
        // Allows one remove per next() or pick(); a second call stops at the guard above.
        current = -1;
    }

    /**
     * Returns the head or the tail item, or null, and makes it the current one.
     */
    public final Yumster pick(boolean fromHead) {
        if (size == 0) {
            return null;
        }
        current = fromHead ? 0 : size - 1;
        // The cursor goes after the picked item, so after a pick from the tail, next() returns
        // null.
        cursor = current + 1;
        return items[current];
    }

    /**
     * index counts from the head, or from the tail; null when out of range.
     */
    public final Yumster get(int index, boolean fromHead) {
        if (index < 0 || index >= size) {
            return null;
        }
        // e.g. with size 5, index 1 from the tail is items[3].
        return items[fromHead ? index : size - 1 - index];
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
        rewind();
    }

    // --- combo lists ---

    public final Counter getCounter() {
        return counter;
    }

    public final void reset() {
        clear();
        counter.assign(0);
    }

    /**
     * Empties the list and hands every item it held back to the board as idle.
     */
    public final void release() {
        for (int i = 0; i < size; i++) {
            // Done before reset, which nulls the slots.
            items[i].setState(0);
        }
        reset();
    }

    /**
     * Drops the items that went idle since they were added.
     */
    public final void refresh() {
        // remove() inside the pass leaves the cursor on the following item, so neighbouring idle
        // units are all dropped.
        for (rewind(); next() != null; ) {
            if (items[current].isIdle()) {
                remove();
            }
        }
        // Leaves the list rewound for the caller's next pass.
        rewind();
    }

    public final Yumster getPivot() {
        // The middle item counted from the head: index 2 for both size 4 and size 5.
        return size == 0 ? null : items[size >> 1];
    }
}
