/*
 * A reusable point path: add appends at the cursor and doubles the array when it is full, while
 * advance and reset let a caller rewrite points already allocated without making new objects.
 * count keeps the highest size ever reached, so points below count survive a reset and can be read
 * back with get.
 */
package com.jalrorel.game.yumsters;

/**
 * A growable list of points with a cursor. reset() rewinds the cursor but keeps the allocated
 * points, so a path can be rebuilt in place: count is the number of points allocated, size the
 * number of valid points of the last run.
 */
public final class Animation {
    public FixedPoint[] points = new FixedPoint[16];
    public int count;
    public int size;

    /**
     * Stores p at the cursor and advances.
     */
    public final void add(FixedPoint p) {
        if (size >= points.length) {
            FixedPoint[] grown = new FixedPoint[points.length << 1];
            System.arraycopy(points, 0, grown, 0, points.length);
            points = grown;
        }
        points[size++] = p;
        if (size > count) {
            count = size;
        }
    }

    /**
     * Moves the cursor over the point already there; the caller overwrites it in place.
     */
    public final void advance() {
        // There is no bounds check, so this is only valid while size < count, where a point from
        // an earlier run still sits.
        size++;
    }

    public final void reset() {
        size = 0;
    }

    public final FixedPoint last() {
        return size > 0 ? points[size - 1] : null;
    }

    public final FixedPoint get(int i) {
        return points[i];
    }
}
