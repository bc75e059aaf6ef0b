/*
 * Fits a parametric cubic spline through the configured control points and samples it into the
 * path polyline. configure gives each point a parameter from its chord lengths, fits x and y
 * separately with computeSpline and marks the curve ready and dirty. travel or travelFast then
 * walks the parameter backwards from the end, spacing samples by the inverse of the curve's speed,
 * writes the points into path and can grow a bounding box that getCorners returns. All per-point
 * arrays have 50 entries, so count must not exceed 50.
 */
package com.jalrorel.game.yumsters;

public final class SplinePath extends FixedPoint {
    public Animation path;
    public FixedPoint[] bounds;
    public FixedPoint[] corners;

    /**
     * Scratch space for the x and y derivatives written by evalSegment and evalAt.
     */
    public long[] derivative;

    /**
     * Rows 0–3 hold each segment's cubic coefficients, with row 0 carrying an extra 10-bit shift,
     * and row 4 holds the segment's start parameter, as computeSpline writes them.
     */
    public int[][] splineX;
    public int[][] splineY;
    /**
     * Read only by travel's check on the length of the first segment; nothing in this class writes
     * them.
     */
    public int[] startPoints;
    public int[] endPoints;
    /**
     * Cumulative chord parameter for each point; point 0 sits at ONE and point 1 at ONE << 1.
     */
    public int[] arcLength;

    public int startAngle;
    public int endAngle;
    public int timeScale;

    public int startSlope;
    public int endSlope;

    /**
     * Number of samples taken by the last travel or travelFast.
     */
    public int stepCount;
    public int cursor;
    /**
     * The count from the last configure that passed the cache check; reset clears it.
     */
    public int sampleCount;
    /**
     * travel and travelFast do nothing while this is false.
     */
    public boolean dirty;

    public int count;

    public boolean ready;

    /**
     * Horner evaluation of a + b·dx + c·dx² + d·dx³, with each product shifted back 10 bits. dx is
     * measured from the segment start in row 4. Row 0 is stored as v << 10, and + binds tighter
     * than >>, so the final shift applies to the sum.
     */
    private static int evalSpline(int[][] coeffs, int x, int seg) {
        long dx = x - coeffs[4][seg];
        return (int) (
                dx * (coeffs[1][seg] + ((coeffs[2][seg] + (dx * coeffs[3][seg] >> 10)) * dx >> 10)) >> 10
        ) + coeffs[0][seg] >> 10;
    }

    /**
     * With null it creates a point and appends it to path. Otherwise it calls path.advance and
     * overwrites p in place, so a reused point keeps the path length unchanged.
     */
    private FixedPoint samplePoint(FixedPoint p, int x, int seg) {
        FixedPoint out;
        if (p == null) {
            out = new FixedPoint();
            path.add(out);
        } else {
            path.advance();
            out = p;
        }

        out.posX = evalSpline(splineX, x, seg);
        out.posY = evalSpline(splineY, x, seg);
        return out;
    }

    /**
     * Fits a cubic spline through count (t, v) pairs with a tridiagonal sweep and writes
     * per-segment coefficients into out. Mode 1 solves the end rows from the given slopes and the
     * first and last chords; other modes use end weights of 0 with the slopes doubled. t and v are
     * sorted in place by t, so the caller's arrays can be reordered.
     */
    private static void computeSpline(int count, int mode, int[] t, int[] v,
                                      int startSlope, int endSlope, int[][] out) {
        int last = count - 1;

        // shell sort by t, keeping v in step
        for (int gap = (last + 1) >> 1; gap > 0; gap >>= 1) {
            for (int i = gap; i <= last; ++i) {
                boolean sorted = false;
                // The inner pass stops at the first pair already in order, and each v is swapped
                // together with its t.
                for (int j = i - gap; j >= 0 && !sorted; --j) {
                    if (t[j] > t[j + gap]) {
                        int tmp = t[j];
                        t[j] = t[j + gap];
                        t[j + gap] = tmp;

                        tmp = v[j];
                        v[j] = v[j + gap];
                        v[j + gap] = tmp;
                    } else {
                        sorted = true;
                    }
                }
            }
        }

        // From here on, last is the point count and last - 1 is the final index.
        ++last;

        int start;
        int end;
        int s0;
        int s1;
        if (mode == 1) {
            int span;
            span = t[1] - t[0];
            s0 = mulFixed(divFixed(6144, span), divFixed(v[1] - v[0] << 10, span) - startSlope);

            span = t[last - 1] - t[last - 2];
            s1 = mulFixed(divFixed(6144, span), endSlope - divFixed(v[last - 1] - v[last - 2] << 10, span));

            start = ONE;
            end = ONE;
        } else {
            s0 = startSlope << 1;
            s1 = endSlope << 1;
            start = 0;
            end = 0;
        }

        int lastIndex = last - 1;
        // Fewer than two points leave out untouched.
        if (last >= 2) {
            if (last > 2) {
                int prevT = t[1] - t[0];
                int prevV = (v[1] - v[0]) << 10;
                for (int i = 2; i <= lastIndex; ++i) {
                    int dt = t[i] - t[i - 1];
                    int dv = (v[i] - v[i - 1]) << 10;

                    // Until back substitution, rows 1–3 hold each interior point's lower weight,
                    // upper weight and right-hand side, which is 6 times the slope change over
                    // both intervals. Equal spacing gives weights of one half each.
                    out[1][i - 1] = divFixed(dt, prevT + dt);
                    out[2][i - 1] = ONE - out[1][i - 1];

                    out[3][i - 1] = divFixed(
                            divFixed(dv, dt) - divFixed(prevV, prevT),
                            prevT + dt
                    ) * 6;

                    prevT = dt;
                    prevV = dv;
                }
            }

            out[1][0] = -start >> 1;
            out[2][0] = s0 >> 1;

            if (last != 2) {
                for (int i = 2; i <= lastIndex; ++i) {
                    // Forward elimination: each row's weights are divided by the pivot that
                    // remains after the previous row is removed.
                    int denom = (mulFixed(out[2][i - 1], out[1][i - 2]) + 0x800);

                    out[1][i - 1] = divFixed(-out[1][i - 1], denom);
                    out[2][i - 1] = divFixed(out[3][i - 1] - mulFixed(out[2][i - 1], out[2][i - 2]), denom);
                }
            }

            // Solves the last row, using an end weight of ONE in mode 1 and 0 otherwise.
            int dNext = divFixed(s1 - mulFixed(end, out[2][lastIndex - 1]),
                    mulFixed(end, out[1][lastIndex - 1]) + 0x800);

            // back substitution
            for (int i = 1; i <= lastIndex; ++i) {
                int j = last - i;
                int dCur = dNext;
                dNext = mulFixed(out[1][j - 1], dCur) + out[2][j - 1];

                int dt = t[j] - t[j - 1];
                out[3][j - 1] = divFixed(dCur - dNext, dt) / 6;
                out[2][j - 1] = dNext >> 1;
                out[1][j - 1] = divFixed(v[j] - v[j - 1] << 10, dt)
                        - mulFixed(mulFixed(out[3][j - 1], dt) + out[2][j - 1], dt);
            }

            // Fills count entries, so the final point's start value and parameter are stored as
            // well.
            for(int i = 1; i <= last; ++i) {
                out[0][i - 1] = v[i - 1] << 10;
                out[4][i - 1] = t[i - 1];
            }
        }

    }

    /**
     * Derivative b + 2c·dx + 3d·dx² of x and y on segment seg, written to out[0] and out[1].
     */
    private void evalSegment(int x, int seg, long[] out) {
        long dx = x - arcLength[seg];
        long dx3 = 3 * dx;

        out[0] = (splineX[1][seg] + (((splineX[2][seg] << 1) + (dx3 * splineX[3][seg] >> 10)) * dx >> 10));
        out[1] = (splineY[1][seg] + (dx * ((splineY[2][seg] << 1) + (dx3 * splineY[3][seg] >> 10)) >> 10));
    }

    /**
     * A lower-bound search over the first count - 1 entries finds the first arcLength not below x,
     * then steps back one entry, clamped to 0. With arcLength 1024, 2048, 3000, x = 1500 and x =
     * 2048 both land in segment 0, and x = 2500 lands in segment 1.
     */
    private void evalAt(int x, long[] out) {
        int count = this.count - 1;
        int search = 0;
        int half;

        int index;
        while (count > 0) {
            half = count >> 1;
            index = search + half;
            if (arcLength[index] >= x) {
                count = half;
            } else {
                count = (count - half) - 1;
                search = index + 1;
            }
        }

        index = search - 1;
        if (index < 0) {
            index = 0;
        }

        long dx = x - arcLength[index];
        long dx3 = 3 * dx;

        out[0] = (splineX[1][index] + (((splineX[2][index] << 1) + ((dx3 * splineX[3][index]) >> 10)) * dx >> 10));
        out[1] = (splineY[1][index] + ((dx * ((splineY[2][index] << 1) + ((dx3 * splineY[3][index]) >> 10))) >> 10));
    }

    /**
     * Paired with the 9999/0 seeds in travel, so the first point sets both corners.
     */
    private void growBounds(FixedPoint p) {
        minInto(p, bounds[0], bounds[0]);
        maxInto(p, bounds[1], bounds[1]);
    }

    /**
     * Length of the derivative vector: the squared components are shifted back 10 bits, summed and
     * passed to approxSqrtFixed.
     */
    private int segmentSpeed(int x, int seg) {
        evalSegment(x, seg, derivative);
        int speed = approxSqrtFixed(
                (int) (derivative[0] * derivative[0] >> 10)
                        + (int) (derivative[1] * derivative[1] >> 10)
        );
        return speed;
    }

    /**
     * Gives 0 before the first complete configure. Indexes past count are clamped to count.
     */
    private int lengthAt(int index) {
        int result;
        if (!ready) result = 0;
        else {
            if (index >= count) {
                index = count;
            }
            result = arcLength[index];
        }
        return result;
    }

    public final int curveSpeed(int x) {
        evalAt(x, derivative);
        return approxSqrtFixed(
                (int) (derivative[0] * derivative[0] >> 10)
                        + (int) (derivative[1] * derivative[1] >> 10)
        );
    }

    /**
     * Always allocates a new point and leaves path untouched.
     */
    public final FixedPoint pointAt(int x, int seg) {
        FixedPoint p = new FixedPoint();
        p.posX = evalSpline(splineX, x, seg);
        p.posY = evalSpline(splineY, x, seg);
        return p;
    }

    public SplinePath() {
        this.cursor = 0;
        this.count = 0;
        this.ready = false;

        // Fixed capacity of 50 points; configure writes without a bounds check.
        this.startPoints = new int[50];
        this.endPoints = new int[50];
        this.arcLength = new int[50];
        this.splineX = new int[5][50];
        this.splineY = new int[5][50];
        this.derivative = new long[2];
        this.path = new Animation();

        this.bounds = new FixedPoint[2];
        this.bounds[0] = new FixedPoint();
        this.bounds[1] = new FixedPoint();

        this.corners = new FixedPoint[4];
        for (int i = this.corners.length - 1; i >= 0; --i) {
            this.corners[i] = new FixedPoint();
        }
    }

    public final void reset() {
        this.cursor = 0;
        this.count = 0;
        this.ready = false;
        // so that the next configure builds again, even with the same values
        this.sampleCount = 0;
    }

    /**
     * Skips the work when count, angles and slopes match the last build. t and v are not compared,
     * so new coordinates with the same count and slopes keep the old curve and set dirty to false.
     */
    public final void configure(int count, int[] t, int[] v,
                                int startAngle, int endAngle,
                                int startSlope, int endSlope) {
        if (count == sampleCount && this.startAngle == startAngle && this.endAngle == endAngle &&
                this.startSlope == startSlope && this.endSlope == endSlope) {
            dirty = false;
            return;
        }

        sampleCount = count;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.startSlope = startSlope;
        this.endSlope = endSlope;
        dirty = true;
        this.count = count;

        arcLength[0] = ONE;
        arcLength[1] = ONE << 1;

        int dt0 = t[1] - t[0];
        int dv0 = v[1] - v[0];
        // Coincident first two points return after dirty is set but before ready changes, and
        // before norm could become zero.
        if (dt0 == 0 && dv0 == 0) {
            return;
        }

        cursor = endAngle;

        // norm is the length of the first chord, and each later chord is divided by it. A first
        // chord of (3, 4) gives norm 5, and a later chord of (6, 8) then adds twice the step a
        // chord of length 5 would add.
        int norm = approxSqrtFixed((dt0 * dt0) + (dv0 * dv0) << 10) >> 10;
        for (int i = 2; i < this.count; ++i) {
            int dt = t[i] - t[i - 1];
            int dv = v[i] - v[i - 1];
            arcLength[i] = arcLength[i - 1] + (approxSqrtFixed((dt * dt) + (dv * dv) << 10) / norm);
        }

        // x and y are fitted as functions of the chord parameter. The end tangents are each slope
        // times the cosine or sine of its angle.
        computeSpline(count, 1, arcLength, t,
                mulFixed(startSlope, cosDegrees(startAngle)),
                mulFixed(endSlope, cosDegrees(endAngle)), splineX);

        computeSpline(count, 1, arcLength, v,
                mulFixed(startSlope, sinDegrees(startAngle)),
                mulFixed(endSlope, sinDegrees(endAngle)), splineY);

        ready = true;
    }

    /**
     * The parameter value at the curve's final point.
     */
    public final int totalLength() {
        return lengthAt(count - 1);
    }

    /**
     * Samples from totalLength down to ONE, one segment at a time, starting with the last segment.
     * The step shrinks as segmentSpeed grows. In speculative mode, the bounds collect the box
     * around the sampled points.
     */
    public final void travel(int scale, boolean speculative) {
        if (!dirty) {
            return;
        }

        path.reset();
        if (speculative) {
            bounds[0].set(9999, 9999);
            bounds[1].set(0, 0);
        }

        int remaining = totalLength();
        // The end point lies on the last segment, count - 2.
        path.add(pointAt(remaining, count - 2));
        int headIndex = 1;
        if (speculative) {
            growBounds(path.last());
        }

        stepCount = 0;
        timeScale = scale;

        // The step is scale·2³⁰ / speed, shifted back 10 bits, so doubling the speed halves the
        // step: scale 4 and speed 2048 give a step of 2048.
        long scaled = (long) scale << 30;
        int seg = count - 2;
        int boundary = arcLength[seg];

        int delta = 0;
        int base = 0;

        while (remaining > ONE) {
            stepCount++;

            // reuse points left from the previous run before appending new ones
            if (headIndex < path.count) {
                samplePoint(path.get(headIndex), remaining, seg);
            } else {
                path.add(pointAt(remaining, seg));
            }

            headIndex++;
            if (speculative) {
                growBounds(path.last());
            }

            // Until delta is set, speed is taken at remaining itself. After the short-segment
            // switch it is taken at ONE + remaining - base, and steps are quadrupled.
            int dt = (int) (scaled / segmentSpeed(delta + remaining - base, seg) >> 10);
            if (delta != 0) dt <<= 2;
            remaining -= dt;

            // Crossing a segment start moves back one segment, clamped at 0. The loop ends once
            // remaining reaches ONE, the parameter of point 0.
            if (remaining < boundary) {
                seg--;
                if (seg < 0) seg = 0;
                boundary = arcLength[seg];

                // On reaching segment 0 of a path with more than two points, a distance below 35,
                // taken from entries 0 and 1 of startPoints and endPoints, switches to the coarser
                // sampling.
                if (seg == 0 && count > 2) {
                    int segLen = approxSqrtFixed(
                            distSq(startPoints[0], endPoints[0], startPoints[1], endPoints[1])
                    ) >> 10;

                    if (segLen < 35) {
                        delta = ONE;
                        base = arcLength[seg + 1];
                    }
                }
            }
        }

        // Pads the box by scale on every side.
        if (speculative) {
            bounds[0].posX -= timeScale;
            bounds[0].posY -= timeScale;
            bounds[1].posX += timeScale;
            bounds[1].posY += timeScale;
        }
    }

    public final void travelFast(int scale, boolean speculative) {
        if (!dirty) {
            return;
        }

        path.reset();
        if (speculative) {
            bounds[0].set(9999, 9999);
            bounds[1].set(0, 0);
        }

        int remaining = totalLength();
        path.add(pointAt(remaining, count - 2));
        int headIndex = 1;
        if (speculative) {
            growBounds(path.last());
        }

        stepCount = 0;
        timeScale = scale;

        long scaled = (long) scale << 30;
        int seg = count - 2;
        int boundary = arcLength[seg];

        // base starts at the end parameter and, after each segment crossing, becomes the start of
        // the new segment.
        int base = remaining;

        while (remaining > ONE) {
            stepCount++;

            // reuse points left from the previous run before appending new ones
            if (headIndex < path.count) {
                samplePoint(path.get(headIndex), remaining, seg);
            } else {
                path.add(pointAt(remaining, seg));
            }

            headIndex++;
            if (speculative) {
                growBounds(path.last());
            }

            int dt = (int) (scaled / segmentSpeed(ONE + remaining - base, seg) >> 10);
            // Steps under 30 are multiplied by 10, larger ones by 2.5: 40 becomes 20 + 80 = 100.
            if (dt < 30) dt *= 10;
            else {
                int half = dt>>1;
                int twice = dt<<1;
                dt = half+twice;
            }

            remaining -= dt;

            if (remaining < boundary) {
                seg--;
                if (seg < 0) {
                    seg = 0;
                }

                boundary = arcLength[seg];
                base = boundary;
            }
        }

        if (speculative) {
            bounds[0].posX -= timeScale;
            bounds[0].posY -= timeScale;
            bounds[1].posX += timeScale;
            bounds[1].posY += timeScale;
        }
    }

    /**
     * Slot 0 becomes bounds[0] itself, so later bounds changes show through it. The other three
     * slots are refilled on each call.
     */
    public final FixedPoint[] getCorners() {
        FixedPoint[] cs = this.corners;
        FixedPoint p = cs[0] = bounds[0];
        // Corner order: 0 is the minimum, 1 is max x with min y, 2 is the maximum and 3 is min x
        // with max y.
        p = cs[1];
        p.set(bounds[1].posX, bounds[0].posY);
        p = cs[2];
        p.set(bounds[1].posX, bounds[1].posY);
        p = cs[3];
        p.set(bounds[0].posX, bounds[1].posY);
        return cs;
    }
}
