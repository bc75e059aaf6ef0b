/*
 * Static helpers around plain integer points measure ratios, lengths and trig values with 1024 as
 * one. Sine and cosine come from a ten-degree table with linear interpolation, and asinDegrees
 * reads the same table backwards, so the angle routines turn a rise over a length into thousandths
 * and then into whole degrees. Rectangle tests mostly read index 0 as the low corner and index 2
 * as the high corner of a four-point array. Polygon loops test the closing edge, from the last
 * point to the first, before walking the other edges down from the end. Hit tests return a boolean
 * and write a contact point into a point the caller owns. setRotation must run before
 * rotateByMatrix because both use the static rotationMatrix, and shiftPoints overwrites the shared
 * scratchPoint.
 */
package com.jalrorel.game.yumsters;

/**
 * Integer 2D point together with fixed-point geometry and trigonometry helpers.
 * Fixed-point values carry 10 fractional bits.
 */
public class FixedPoint {
    /**
     * Shared result holder that shiftPoints overwrites with the diagonal crossing, so whoever
     * reads it sees the last call's value.
     */
    public static FixedPoint scratchPoint;
    /**
     * Degrees in one radian as a fixed-point value: 180 in fixed divided by PI gives 58652, about
     * 57.28.
     */
    public static final int DEG_PER_RAD;
    public static final int PI;
    public static final int HALF_PI;
    /**
     * Holds cos, sin, -sin, cos of the last angle given to setRotation, each scaled by 1024, and
     * rotateByMatrix reads it, so the two calls have to pair up.
     */
    public static int[] rotationMatrix;
    // Angles in degrees at which the sine table is sampled.
    private static final int[] ANGLE_KEYS;
    // Sine of each sampled angle, scaled by 1000.
    private static final int[] SINE_VALUES;
    // Sine change per degree between neighbouring samples, in fixed point.
    private static final int[] SLOPE_VALUES;
    /**
     * Divisor for SINE_FIXED: dividing a thousandths value times 1024 by 1000 times 1024 leaves
     * the sine with 1024 as one.
     */
    private static int fixedThousand;
    // Sine of each sampled angle in fixed point.
    private static final int[] SINE_FIXED;
    /**
     * 1.0 in fixed point, 1024, used as the top of the accepted parameter range in the segment
     * tests.
     */
    public static final int ONE;
    public static final int HALF;
    public static String[] stringTable;
    public static String firstText;
    public static String secondText;
    /**
     * Coordinates are whole units, not fixed point; helpers shift them by 10 bits when they need
     * fractional precision.
     */
    int posX;
    int posY;

    static {
        new FixedPoint();
        new FixedPoint();
        new FixedPoint();
        new FixedPoint();
        scratchPoint = new FixedPoint();
        // 22/7 in fixed point: 22528 / 7 truncates to 3218.
        PI = toFixed(22) / 7;
        DEG_PER_RAD = divFixed(toFixed(180), PI);
        HALF_PI = PI / 2;
        ANGLE_KEYS = new int[]{0, 10, 20, 30, 40, 50, 60, 70, 80, 90};
        SINE_VALUES = new int[]{0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};
        // Each entry is the rise between neighbouring SINE_VALUES over ten degrees: 178176 is 174
        // times 1024 and 10240 is 10 times 1024, giving 17.4 per degree in fixed point.
        SLOPE_VALUES = new int[]{divFixed(178176, 10240), divFixed(172032, 10240), divFixed(161792, 10240), divFixed(146432, 10240), divFixed(125952, 10240), divFixed(102400, 10240), divFixed(75776, 10240), divFixed(46080, 10240), divFixed(15360, 10240)};
        fixedThousand = toFixed(1000);
        // Entry i is about sin(10i degrees) times 1024: 350208 is 342 times 1024, divFixed by 1000
        // times 1024 yields 350, and the last entry is exactly 1024.
        SINE_FIXED = new int[]{divFixed(0, fixedThousand), divFixed(178176, fixedThousand), divFixed(350208, fixedThousand), divFixed(512000, fixedThousand), divFixed(658432, fixedThousand), divFixed(784384, fixedThousand), divFixed(886784, fixedThousand), divFixed(962560, fixedThousand), divFixed(1008640, fixedThousand), divFixed(fixedThousand, fixedThousand)};
        rotationMatrix = new int[4];
        ONE = toFixed(1);
        // Half of ONE, 512, used by pointOnSegment as the widest gap allowed between the x and y
        // parameters.
        HALF = toFixed(1) >> 1;
        stringTable = null;
        firstText = "";
        secondText = "";
    }

    public FixedPoint() {
    }

    public FixedPoint(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public FixedPoint(FixedPoint other) {
        this.posX = other.posX;
        this.posY = other.posY;
    }

    public final void set(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final boolean equalsPoint(FixedPoint other) {
        return this.posX == other.posX && this.posY == other.posY;
    }

    public final void copyFrom(FixedPoint other) {
        this.posX = other.posX;
        this.posY = other.posY;
    }

    /**
     * Returns a new point and leaves both operands unchanged, whereas add changes this point in
     * place and returns it for chaining.
     */
    public final FixedPoint minus(FixedPoint other) {
        return new FixedPoint(this.posX - other.posX, this.posY - other.posY);
    }

    public final FixedPoint add(FixedPoint other) {
        this.posX += other.posX;
        this.posY += other.posY;
        return this;
    }

    public static final FixedPoint newPoint(int x, int y) {
        return new FixedPoint(x, y);
    }

    /**
     * Each component is read before it is written, so out may be a or b; boundingBox folds into
     * minP and maxP this way.
     */
    public static final void maxInto(FixedPoint a, FixedPoint b, FixedPoint out) {
        out.posX = Math.max(a.posX, b.posX);
        out.posY = Math.max(a.posY, b.posY);
    }

    public static final void minInto(FixedPoint a, FixedPoint b, FixedPoint out) {
        out.posX = Math.min(a.posX, b.posX);
        out.posY = Math.min(a.posY, b.posY);
    }

    /**
     * Seeds both corners from the last point and folds the rest in toward index 0; an empty array
     * throws ArrayIndexOutOfBoundsException at pts[-1]. For (3,1), (0,4), (2,2) the box runs from
     * (0,1) to (3,4).
     */
    public static final void boundingBox(FixedPoint[] pts, FixedPoint minP, FixedPoint maxP) {
        int n = pts.length - 1;
        minP.posX = pts[n].posX;
        minP.posY = pts[n].posY;
        maxP.posX = pts[n].posX;
        maxP.posY = pts[n].posY;
        for (n--; n >= 0; n--) {
            minInto(pts[n], minP, minP);
            maxInto(pts[n], maxP, maxP);
        }
    }

    /**
     * Mode 1 moves every point by (dx, dy). Mode 0 reads pts[0] to pts[3], so it needs four or
     * more points. Any other mode returns with nothing changed.
     */
    public static final void shiftPoints(FixedPoint[] pts, int dx, int dy, int mode) {
        switch (mode) {
            case 0:
                // Move so that the crossing of the diagonals lands on (dx, dy).
                segmentIntersection(pts[0], pts[2], pts[1], pts[3], scratchPoint);
                for (int i = pts.length - 1; i >= 0; i--) {
                    pts[i].posX += dx - scratchPoint.posX;
                    pts[i].posY += dy - scratchPoint.posY;
                }
                return;
            case 1:
                for (int i2 = pts.length - 1; i2 >= 0; i2--) {
                    pts[i2].posX += dx;
                    pts[i2].posY += dy;
                }
                return;
            default:
                return;
        }
    }

    public static final void shiftPointsBy(FixedPoint[] pts, FixedPoint delta, int mode) {
        shiftPoints(pts, delta.posX, delta.posY, mode);
    }

    /**
     * The matrix rows are (cos, -sin) and (sin, cos) in the order rotateByMatrix reads them, so at
     * 90 degrees, where s is 1024 and c is 0, the point (10, 0) becomes (0, 10).
     */
    public static final void setRotation(int angle) {
        int s = sinDegrees(angle);
        int c = cosDegrees(angle);
        rotationMatrix[0] = c;
        rotationMatrix[1] = s;
        rotationMatrix[2] = -s;
        rotationMatrix[3] = c;
    }

    /**
     * The new x waits in nx until y has been computed from the old x, so dst may be the same
     * object as src; the shift by 10 turns fixed products back into whole units.
     */
    public static final void rotateByMatrix(FixedPoint src, FixedPoint dst) {
        int nx = ((src.posX * rotationMatrix[0]) + (src.posY * rotationMatrix[2])) >> 10;
        dst.posY = ((src.posX * rotationMatrix[1]) + (src.posY * rotationMatrix[3])) >> 10;
        dst.posX = nx;
    }

    /**
     * dst must be at least as long as src and must already hold points, because they are written
     * into, not created.
     */
    public static final void rotatePoints(FixedPoint[] src, FixedPoint[] dst, int angle) {
        setRotation(angle);
        for (int i = src.length - 1; i >= 0; i--) {
            rotateByMatrix(src[i], dst[i]);
        }
    }

    /**
     * Reads (x, y) pairs from the end and creates one point per pair at index i/2, so out needs
     * data.length/2 slots; with an odd length the pairs start at index 1 and data[0] is skipped.
     */
    public static final void fillFromShorts(FixedPoint[] out, short[] data) {
        for (int i = data.length - 2; i >= 0; i -= 2) {
            out[i >> 1] = new FixedPoint(data[i], data[i + 1]);
        }
    }

    /**
     * Same pairing as fillFromShorts, with (ox, oy) added to each pair after the shorts widen to
     * int.
     */
    public static final void fillFromShortsOffset(FixedPoint[] out, short[] data, int ox, int oy) {
        for (int i = data.length - 2; i >= 0; i -= 2) {
            out[i >> 1] = new FixedPoint(data[i] + ox, data[i + 1] + oy);
        }
    }

    /**
     * Strict test against the box from rect[0] to rect[2], so points on the border count as
     * outside; an array not of length four gives false without any test.
     */
    public static final boolean pointInRect(int px, int py, FixedPoint[] rect) {
        if (rect.length != 4) {
            return false;
        }
        return insideRect(px, py, rect[0].posX, rect[0].posY, rect[2].posX, rect[2].posY);
    }

    /**
     * Inclusive: the span x1..x2 by y1..y2 may touch the edges of the box from rect[0] to rect[2]
     * and still count as within.
     */
    public static final boolean rectWithin(int x1, int y1, int x2, int y2, FixedPoint[] rect) {
        if (x1 < rect[0].posX || x2 > rect[2].posX) {
            return false;
        }
        if (y1 < rect[0].posY || y2 > rect[2].posY) {
            return false;
        }
        return true;
    }

    /**
     * Compares the fixed-point distance with r shifted into fixed, so a point exactly r away
     * counts: from (0,0) to (3,4) the distance is 5120, equal to 5 << 10.
     */
    public static final boolean withinRadius(int x, int y, int cx, int cy, int r) {
        return distanceFixed(x, y, cx, cy) <= r << 10;
    }

    public static final boolean insideRect(int px, int py, int x1, int y1, int x2, int y2) {
        return px > x1 && px < x2 && py > y1 && py < y2;
    }

    /**
     * Accepts the point only if its orientation against each edge, the closing edge included, is
     * 1. Points on an edge give 0 and are rejected, and the accepted region is the common side of
     * all edges, which is the interior of a convex loop. For the square (0,0), (10,0), (10,10),
     * (0,10) and the point (5,5), each edge gives a cross product of 50.
     */
    public static final boolean containsPoint(int px, int py, FixedPoint[] poly) {
        int prev = orientation(poly[poly.length - 1].posX, poly[poly.length - 1].posY, poly[0].posX, poly[0].posY, px, py);
        if (prev != 1) {
            return false;
        }
        for (int i = poly.length - 2; i >= 0; i--) {
            int o = orientation(poly[i].posX, poly[i].posY, poly[i + 1].posX, poly[i + 1].posY, px, py);
            if (o != prev) {
                return false;
            }
            prev = o;
        }
        return true;
    }

    public static final boolean pointInPolygon(FixedPoint p, FixedPoint[] poly) {
        return containsPoint(p.posX, p.posY, poly);
    }

    /**
     * Inclusive on all four sides, so two equal boxes contain each other, and clipRect then copies
     * a.
     */
    public static final boolean rectContains(FixedPoint[] inner, FixedPoint[] outer) {
        if (inner[0].posX < outer[0].posX || inner[2].posX > outer[2].posX) {
            return false;
        }
        if (inner[0].posY < outer[0].posY || inner[2].posY > outer[2].posY) {
            return false;
        }
        return true;
    }

    /**
     * Tests each edge of loop a, closing edge first, against the edges of loop b through
     * segmentsOverlapAt, and stops at the first crossing, whose point stays in out.
     */
    public static final boolean polylineHitsPoint(FixedPoint[] a, FixedPoint[] b, FixedPoint out) {
        int last = a.length;
        if (segmentsOverlapAt(a[last - 1], a[0], b, out)) {
            return true;
        }
        for (int i = last - 2; i >= 0; i--) {
            if (segmentsOverlapAt(a[i], a[i + 1], b, out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses exact segment crossing, so parallel edges never match even when they overlap, while an
     * endpoint touch counts because segmentIntersection accepts parameters 0 and ONE.
     */
    public static final boolean segmentsOverlapAt(FixedPoint a, FixedPoint b, FixedPoint[] poly, FixedPoint out) {
        if (segmentIntersection(a, b, poly[poly.length - 1], poly[0], out)) {
            return true;
        }
        for (int i = poly.length - 2; i >= 0; i--) {
            if (segmentIntersection(a, b, poly[i], poly[i + 1], out)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean polygonHitsCircle(FixedPoint[] poly, FixedPoint center, int radius, FixedPoint out) {
        if (circleLineIntersect(poly[poly.length - 1], poly[0], center, radius, out)) {
            return true;
        }
        for (int i = poly.length - 2; i >= 0; i--) {
            if (circleLineIntersect(poly[i], poly[i + 1], center, radius, out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intersects two axis-aligned rectangles given as four-corner loops and writes the overlap's
     * low corner to out[0] and high corner to out[1]. Separated boxes return false at once, and
     * when one box holds the other the inner box's corners are copied. Otherwise the corners come
     * from the points where edges of a meet edges of b, as segmentsOverlap reports them.
     */
    public static final boolean clipRect(FixedPoint[] a, FixedPoint[] b, FixedPoint[] out, FixedPoint reusable) {
        if (a[2].posX < b[0].posX || a[0].posX > b[2].posX || a[2].posY < b[0].posY || a[0].posY > b[2].posY) {
            return false;
        }
        if (rectContains(a, b)) {
            out[0].copyFrom(a[0]);
            out[1].copyFrom(a[2]);
            return true;
        } else if (rectContains(b, a)) {
            out[0].copyFrom(b[0]);
            out[1].copyFrom(b[2]);
            return true;
        } else {
            // n comes from b but indexes a, so both loops need the same length, four for
            // rectangles.
            int n = b.length;
            // Starts out inverted at plus and minus 9999 so the first crossing sets both corners;
            // coordinates must stay inside that range for min and max to take over.
            out[0].set(9999, 9999);
            out[1].set(-9999, -9999);
            if (polylineOverlapsSegment(a[n - 1], a[0], b, reusable)) {
                minInto(out[0], reusable, out[0]);
                maxInto(out[1], reusable, out[1]);
            }
            for (int i = n - 2; i >= 0; i--) {
                if (polylineOverlapsSegment(a[i], a[i + 1], b, reusable)) {
                    minInto(out[0], reusable, out[0]);
                    maxInto(out[1], reusable, out[1]);
                }
            }
            // When every crossing shares one y the box has no height yet, so a corner of a is
            // folded in: its high corner if a starts at a smaller y than b, else its low corner.
            // The x case below works the same way.
            if (out[0].posY == out[1].posY) {
                if (a[0].posY < b[0].posY) {
                    maxInto(out[1], a[2], out[1]);
                } else {
                    minInto(out[0], a[0], out[0]);
                }
            } else if (out[0].posX == out[1].posX) {
                if (a[0].posX < b[0].posX) {
                    maxInto(out[1], a[2], out[1]);
                } else {
                    minInto(out[0], a[0], out[0]);
                }
            }
            // Only a box with nonzero width and height counts as an overlap; edges that merely
            // touch leave equal coordinates and give false.
            return out[0].posX != out[1].posX && out[0].posY != out[1].posY;
        }
    }

    /**
     * Same pairing as fillFromShorts, but the array is created here with vals.length/2 slots; {1,
     * 2, 3, 4} gives (1,2) and (3,4).
     */
    public static final FixedPoint[] fromInts(int[] vals) {
        FixedPoint[] out = new FixedPoint[(vals.length >> 1)];
        for (int i = vals.length - 2; i >= 0; i -= 2) {
            out[i >> 1] = new FixedPoint(vals[i], vals[i + 1]);
        }
        return out;
    }

    public static final int toFixed(int n) {
        return n << 10;
    }

    /**
     * Shifting a by 20 in a long keeps ten extra bits through the division and the final shift
     * drops them, so divFixed(3072, 2048) is 1536, that is 3.0 / 2.0 = 1.5. A zero b throws
     * ArithmeticException from the long division.
     */
    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 20) / ((long) b) >> 10);
    }

    /**
     * Newton's method on a times 1024, whose root is the fixed-point square root: the guess starts
     * at (a+1024)/2, and the loop returns the last value once a step stops decreasing. For a =
     * 4096 (4.0) the steps give 2099, 2048, 2048, and 2048 (2.0) is returned. Zero and negative
     * input return 1, not 0.
     */
    public static final int sqrtFixed(int a) {
        if (a <= 0) {
            return 1;
        }
        long xn = (long) a;
        long f = (long) (a + 1024);
        long num = ((long) a) << 20;
        long f2 = f >> 1;
        while (true) {
            f2 += num / f2 >> 10;
            f2 >>= 1;
            if (xn <= f2) {
                return (int) xn;
            }
            xn = f2;
        }
    }

    /**
     * Whole-number Newton root that stops when a step no longer drops below the previous value and
     * returns that value, the floor: for 10 the steps give 3 and then 3, so 3 comes back.
     */
    public static final int isqrt(int x) {
        if (x == 0) {
            return 0;
        }
        int s = x + 1 >> 1;
        int prev = x;
        while (true) {
            s += x / s;
            s >>= 1;
            if (prev <= s) {
                return prev;
            }
            prev = s;
        }
    }

    // Fixed-point square root using two Newton steps on a range-reduced value.
    public static final int approxSqrtFixed(int v) {
        if (v <= 0) {
            return 1;
        }
        boolean swapped = false;
        int lg2 = 0;
        // A value below 1.0 is replaced by its reciprocal, since 2^30 / v >> 10 equals 2^20 / v,
        // and the root is inverted back at the end.
        if (v < 1024) {
            v = (int) (1073741824L / ((long) v) >> 10);
            swapped = true;
        }
        // Each division by 16 halves the root twice, so the result is later shifted left by two
        // bits per step: 65536 (64.0) becomes 4096, whose root 2048 shifts to 8192 (8.0). The
        // value reaching the Newton steps lies between 1.0 and 16.0.
        while (v > 16384) {
            v >>= 4;
            lg2++;
        }
        long j = ((long) v) << 20;
        // First Newton step from a guess of 2048 (2.0): j / 2048 >> 10 is v / 2, which is v times
        // 1024 divided by that guess. The next step starts from m, and for v = 4096 both give 2048
        // (2.0).
        int m = (int) ((j / 2048 >> 10) + 2048) >> 1;
        int result = (int) ((j / ((long) m) >> 10) + m) >> 1;
        if (lg2 > 0) {
            result <<= lg2 << 1;
        }
        // The inverted root of the reciprocal is the root of the value passed in.
        if (swapped) {
            return (int) (1073741824L / ((long) result) >> 10);
        }
        return result;
    }

    /**
     * The product is formed in a long before the shift; mulFixed(1536, 2048) is 3072, that is 1.5
     * times 2.0.
     */
    public static int mulFixed(int a, int b) {
        return (int) (((long) a) * ((long) b) >> 10);
    }

    /**
     * Sign of the cross product of a-c and b-c: 1 when a, b, c turn counter-clockwise with y
     * pointing up, -1 for the other way, 0 when they are collinear.
     */
    private static int orientation(int ax, int ay, int bx, int by, int cx, int cy) {
        int s = ((ax - cx) * (by - cy)) - ((ay - cy) * (bx - cx));
        return s > 0 ? 1 : s < 0 ? -1 : 0;
    }

    /**
     * Codes the direction from point 1 to point 2: 1 to 4 for the strict quadrants (+x+y, -x+y,
     * -x-y, +x-y), 5 and 7 for moving along +x and -x, 6 and 8 for +y and -y. Equal points fall
     * into the y2 == y1 branch and give 7.
     */
    public static final int quadrant(int x1, int y1, int x2, int y2) {
        return (x2 <= x1 || y2 <= y1) ? (x2 >= x1 || y2 <= y1) ? (x2 >= x1 || y2 >= y1) ? (x2 <= x1 || y2 >= y1) ? y2 == y1 ? x2 > x1 ? 5 : 7 : x2 == x1 ? y2 > y1 ? 6 : 8 : 0 : 4 : 3 : 2 : 1;
    }

    /**
     * len is taken as the fixed-point length of the vector, as angleBetween supplies it: dy times
     * 1000 in fixed over len is the sine in thousandths for asinDegrees, and a zero len counts as
     * 1. Angles run from +x toward +y, and code 0 gives -1.
     */
    public static final int directionAngle(int x1, int y1, int x2, int y2, int len) {
        int adj = Math.abs(((y2 - y1) * 1000 << 10) / (len == 0 ? 1 : len));
        switch (quadrant(x1, y1, x2, y2)) {
            case 0:
                return -1;
            case 1:
                return asinDegrees(adj);
            case 2:
                return 180 - asinDegrees(adj);
            case 3:
                return asinDegrees(adj) + 180;
            case 4:
                return 360 - asinDegrees(adj);
            case 5:
                return 0;
            case 6:
                return 90;
            case 7:
                return 180;
            case 8:
                return 270;
            default:
                return -1;
        }
    }

    public static final int angleAtPoint(int ax, int ay, int bx, int by, int cx, int cy) {
        // Squared side lengths moved into fixed point, so sqrtFixed yields the lengths from b to a
        // and from b to c as fixed values.
        int ab = toFixed((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
        int bc = toFixed((bx - cx) * (bx - cx) + (by - cy) * (by - cy));
        int ac = toFixed((ax - cx) * (ax - cx) + (ay - cy) * (ay - cy));
        // By the law of cosines, the quotient is -cos of the angle at b, and asin(-cos B) + 90 =
        // B. It is scaled to the table's thousands, and asin(-x) = -asin(x) takes the negative
        // half: 30 degrees gives -866 and 90 - 60.
        int negCos = divFixed((ac - ab) - bc, mulFixed(sqrtFixed(ab), sqrtFixed(bc)) << 1) * 1000 >> 10;
        return negCos < 0 ? 90 - asinDegrees(-negCos) : asinDegrees(negCos) + 90;
    }

    public static final int distanceSq(FixedPoint a, FixedPoint b) {
        return distSq(a.posX, a.posY, b.posX, b.posY);
    }

    /**
     * Fixed-point result: points 5 apart give 5120.
     */
    public static final int distance(FixedPoint a, FixedPoint b) {
        return sqrtFixed(distanceSq(a, b));
    }

    /**
     * Whole-unit distance rounded down by isqrt with no fixed-point step: from (0,0) to (3,5) the
     * square is 34, giving 5.
     */
    public static final int distanceInt(int lx1, int ly1, int lx2, int ly2) {
        return isqrt(((lx2 - lx1) * (lx2 - lx1)) + ((ly2 - ly1) * (ly2 - ly1)));
    }

    /**
     * toFixed of the squared length overflows int from 2^21 upward, so points may be at most about
     * 1448 units apart: 1448 squared times 1024 still fits, 1449 squared does not.
     */
    public static final int distanceFixed(int x1, int y1, int x2, int y2) {
        return sqrtFixed(toFixed((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
    }

    /**
     * Same fixed-point squared distance, with the same limit on separation as distanceFixed.
     */
    public static final int distSq(int lx1, int ly1, int lx2, int ly2) {
        return toFixed(((lx2 - lx1) * (lx2 - lx1)) + ((ly2 - ly1) * (ly2 - ly1)));
    }

    // Offsets the point by len along the normal of (sx, sy).
    public static final FixedPoint rotatedOffset(FixedPoint origin, int sx, int sy, int len) {
        // norm is the length of (sx, sy) in fixed point, so sy/norm and -sx/norm form a unit
        // vector a quarter-turn from it, scaled by len, added to the origin in fixed and shifted
        // back. Origin (10,10), direction (1,0) and len 5 give (10,5). A zero direction gets norm
        // 1 from sqrtFixed and returns the origin.
        int norm = sqrtFixed(toFixed((sy * sy) + (sx * sx)));
        int tNX = toFixed(origin.posX);
        int tNY = toFixed(origin.posY);
        if (norm != 0) {
            return newPoint((tNX + divFixed(toFixed(sy), norm) * len) >> 10, (divFixed(toFixed(-sx), norm) * len + tNY) >> 10);
        }
        return newPoint((toFixed(sy) * len + tNX) >> 10, (toFixed(-sx) * len + tNY) >> 10);
    }

    public static final FixedPoint rotatedOffsetInto(FixedPoint origin, int sx, int sy, int len, FixedPoint out) {
        // origin is read before out is written, so out may be origin.
        int norm = sqrtFixed(toFixed((sy * sy) + (sx * sx)));
        int tNX = toFixed(origin.posX);
        int tNY = toFixed(origin.posY);
        if (norm != 0) {
            out.posX = (tNX + divFixed(toFixed(sy), norm) * len) >> 10;
            out.posY = (divFixed(toFixed(-sx), norm) * len + tNY) >> 10;
        } else {
            out.posX = (toFixed(sy) * len + tNX) >> 10;
            out.posY = (toFixed(-sx) * len + tNY) >> 10;
        }
        return out;
    }

    /**
     * A vertical segment checks only y against its span and a horizontal one only x, so the point
     * is taken to lie on the line. Otherwise t2 and u are the truncated fixed-point positions of
     * the point along the segment, measured on x and on y from p3; t2 must lie in 0..ONE and
     * within HALF of u.
     */
    public static final boolean pointOnSegment(int x1, int y1, FixedPoint p2, FixedPoint p3) {
        if (p2.posX - p3.posX == 0) {
            return (y1 >= p2.posY && y1 <= p3.posY) || (y1 >= p3.posY && y1 <= p2.posY);
        }
        if (p2.posY - p3.posY == 0) {
            return (x1 >= p2.posX && x1 <= p3.posX) || (x1 >= p3.posX && x1 <= p2.posX);
        }
        int t2 = toFixed(x1 - p3.posX) / (p2.posX - p3.posX);
        if (t2 > ONE || t2 < 0) {
            return false;
        }
        int u = toFixed(y1 - p3.posY) / (p2.posY - p3.posY);
        if (t2 > u - HALF && t2 < HALF + u) {
            return true;
        }
        return false;
    }

    /**
     * Tests two circles for overlap and writes one meeting point to outPoint; circles that only
     * touch, at a centre distance equal to the radius sum, give false.
     */
    public static final boolean circleHit(FixedPoint a, int radiusA, FixedPoint b, int radiusB, FixedPoint outPoint) {
        if (a.posX + radiusA < b.posX - radiusB || a.posX - radiusA > b.posX + radiusB) {
            return false;
        }
        if (a.posY + radiusA < b.posY - radiusB || a.posY - radiusA > b.posY + radiusB) {
            return false;
        }
        // Coinciding centres return true whatever the radii, with the point radiusB to the left of
        // b's centre.
        if (a.equalsPoint(b) && (radiusA == radiusB || radiusA < radiusB || radiusB < radiusA)) {
            outPoint.posX = b.posX;
            outPoint.posY = b.posY;
            outPoint.posX -= radiusB;
            return true;
        }
        // Whole-unit centre distance, truncated from the fixed-point root.
        int ndLen = sqrtFixed(distanceSq(a, b)) >> 10;
        if (ndLen >= radiusA + radiusB) {
            return false;
        }
        // One circle inside the other with no crossing reports b's leftmost point, as for
        // coinciding centres.
        if (ndLen < Math.abs(radiusA - radiusB)) {
            outPoint.posX = b.posX;
            outPoint.posY = b.posY;
            outPoint.posX -= radiusB;
            return true;
        }
        if (ndLen == 0) {
            ndLen = 1;
        }
        // Distance from a to the chord, and half the chord length.
        int along = ((radiusA * radiusA) - (radiusB * radiusB) + (ndLen * ndLen)) / (ndLen * 2);
        int offset = approxSqrtFixed((radiusA * radiusA) - (along * along) << 10) >> 10;
        int dx = b.posX - a.posX;
        int dy = b.posY - a.posY;
        // Moves along from a toward b and offset across, both scaled by the unit direction (dx,
        // dy)/ndLen, which gives the crossing on the (dy, -dx) side. For a = (0,0), radius 5 and b
        // = (8,0), radius 5: along is 4, offset 3, and the point is (4,-3).
        outPoint.posX = a.posX + ((along * dx) + (offset * dy)) / ndLen;
        outPoint.posY = ((along * dy) - (offset * dx)) / ndLen + a.posY;
        return true;
    }

    public static final boolean withinDistance(FixedPoint a, FixedPoint b, int radius) {
        return distance(a, b) <= toFixed(radius);
    }

    /**
     * Finds where segment a-b meets the circle and writes one such point; a zero-length segment
     * only tests whether a lies within radius and leaves out unchanged.
     */
    public static final boolean circleLineIntersect(FixedPoint a, FixedPoint b, FixedPoint center, int radius, FixedPoint out) {
        int negCy = -center.posY;
        if (a.posX == b.posX && a.posY == b.posY) {
            return withinDistance(a, center, radius);
        }
        // dx holds the y change and dy the x change here, so (-dx, dy) is a normal to the segment.
        int dx = b.posY + (-a.posY);
        int dy = b.posX - a.posX;
        // bc is the negated cross product of a minus the centre with the segment, so bc squared
        // over dsq is the squared distance from the centre to the line; comparing bc squared with
        // r squared times dsq avoids that division.
        int bc = -(((a.posX - center.posX) * dx) + ((-a.posY - negCy) * dy));
        int dsq = (dx * dx) + (dy * dy);
        int bcsq = bc * bc;
        int rr = radius * radius;
        int rsq = rr * dsq;
        if (bcsq > rsq) {
            return false;
        }
        // Tangent: the foot of the perpendicular from the centre is the only candidate and must
        // lie on the segment. For a = (0,0), b = (10,0), centre (5,3) and radius 3, bc is -30, dsq
        // is 100 and the foot is (5,0).
        if (bcsq - rsq == 0) {
            if (dsq == 0) {
                dsq = 1;
            }
            int cX = (-dx * bc) / dsq + center.posX;
            int cY = -(negCy + (-dy * bc) / dsq);
            if (!pointOnSegment(cX, cY, a, b)) {
                return false;
            }
            out.posX = cX;
            out.posY = cY;
            return true;
        }
        // cX2, cY2 is the same foot point; root is the fixed-point fraction of the segment vector
        // from the foot to each crossing, the square root of r squared minus the squared distance,
        // over the segment length.
        int cX2 = (-dx * bc) / dsq + center.posX;
        int cY2 = -(negCy + (bc * -dy) / dsq);
        int root = approxSqrtFixed((rr - bcsq / dsq << 10) / dsq);
        int ddx = (dy * root) >> 10;
        int ddy = (dx * root) >> 10;
        int ox = cX2 + ddx;
        int oy = cY2 + ddy;
        // The crossing on the b-minus-a side is tried first, then the other one; for centre (5,0)
        // and radius 3 on that segment, root is about 304, the step is 2 and out becomes (7,0).
        if (pointOnSegment(ox, oy, a, b)) {
            out.posX = ox;
            out.posY = oy;
            return true;
        }
        int ox2 = cX2 - ddx;
        int oy2 = cY2 - ddy;
        if (!pointOnSegment(ox2, oy2, a, b)) {
            return false;
        }
        out.posX = ox2;
        out.posY = oy2;
        return true;
    }

    public static boolean segmentIntersection(FixedPoint aStart, FixedPoint aEnd, FixedPoint bStart, FixedPoint bEnd, FixedPoint outPoint) {
        int dAx = aEnd.posX - aStart.posX;
        int dAy = aEnd.posY - aStart.posY;
        int dBx = bEnd.posX - bStart.posX;
        int dBy = bEnd.posY - bStart.posY;
        int diffX = aStart.posX - bStart.posX;
        int diffY = aStart.posY - bStart.posY;
        // denom is the cross product of the two directions; zero means parallel, and parallel
        // segments return false even when they overlap.
        int denom = (dBy * dAx) - (dBx * dAy);
        if (denom == 0) {
            return false;
        }
        // s is the fraction along a and t the fraction along b, both fixed point and accepted
        // inclusively at 0 and ONE, so shared endpoints count. For a = (0,0)-(10,10) and b =
        // (0,10)-(10,0), denom is -200, s and t are 512, and outPoint is (5,5).
        int s = toFixed((dBx * diffY) - (dBy * diffX)) / denom;
        if (s < 0 || s > ONE) {
            return false;
        }
        int t = toFixed((dAx * diffY) - (diffX * dAy)) / denom;
        if (t < 0 || t > ONE) {
            return false;
        }
        outPoint.posX = ((dAx * s) >> 10) + aStart.posX;
        outPoint.posY = aStart.posY + ((dAy * s) >> 10);
        return true;
    }

    // Bounding-box overlap test for two axis-aligned segments.
    public static final boolean segmentsOverlap(FixedPoint a, FixedPoint b, FixedPoint c, FixedPoint d, FixedPoint out) {
        // et and eb are the low and high x of a-b, el and er its low and high y; the names ending
        // in 2 hold the same for c-d.
        int et = Math.min(a.posX, b.posX);
        int eb = Math.max(a.posX, b.posX);
        int el = Math.min(a.posY, b.posY);
        int er = Math.max(a.posY, b.posY);
        int et2 = Math.min(c.posX, d.posX);
        int eb2 = Math.max(c.posX, d.posX);
        int el2 = Math.min(c.posY, d.posY);
        int er2 = Math.max(c.posY, d.posY);
        if (eb < et2 || et > eb2 || er < el2 || el > er2) {
            return false;
        }
        // A horizontal a-b gives c's x on a's row and a vertical one gives a's x on d's row, the
        // crossing when c-d runs across it; a sloped a-b leaves out unwritten.
        if (a.posY == b.posY) {
            out.set(c.posX, a.posY);
        } else if (a.posX == b.posX) {
            out.set(a.posX, d.posY);
        }
        return true;
    }

    public static final boolean polylineOverlapsSegment(FixedPoint p1, FixedPoint p2, FixedPoint[] poly, FixedPoint out) {
        if (segmentsOverlap(p1, p2, poly[poly.length - 1], poly[0], out)) {
            return true;
        }
        for (int i = poly.length - 2; i >= 0; i--) {
            if (segmentsOverlap(p1, p2, poly[i], poly[i + 1], out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Int-coordinate form of segmentsOverlap with the same box test and the same out point for a
     * horizontal or vertical a-b; a sloped a-b returns true with out unwritten.
     */
    public static final boolean segmentsIntersectRect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, FixedPoint out) {
        int et = Math.min(ax, bx);
        int eb = Math.max(ax, bx);
        int el = Math.min(ay, by);
        int er = Math.max(ay, by);
        int et2 = Math.min(cx, dx);
        int eb2 = Math.max(cx, dx);
        int el2 = Math.min(cy, dy);
        int er2 = Math.max(cy, dy);
        if (eb < et2 || et > eb2 || er < el2 || el > er2) {
            return false;
        }
        if (ay == by) {
            out.set(cx, ay);
            return true;
        } else if (ax != bx) {
            return true;
        } else {
            out.set(ax, dy);
            return true;
        }
    }

    /**
     * Box-tests segment a-b against each edge of the loop, closing edge first; true means the
     * boxes overlap, not that the segments cross.
     */
    public static final boolean segmentHitsPolygon(int ax, int ay, int bx, int by, FixedPoint[] poly, FixedPoint out) {
        if (segmentsIntersectRect(ax, ay, bx, by, poly[poly.length - 1].posX, poly[poly.length - 1].posY, poly[0].posX, poly[0].posY, out)) {
            return true;
        }
        for (int i = poly.length - 2; i >= 0; i--) {
            if (segmentsIntersectRect(ax, ay, bx, by, poly[i].posX, poly[i].posY, poly[i + 1].posX, poly[i + 1].posY, out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the rectangle's sides in the order y = ry, x = rx + rw, y = ry + rh, x = rx and stops
     * at the first hit, so out holds the point from that side.
     */
    public static final boolean rectHitsPolylineInto(int rx, int ry, int rw, int rh, FixedPoint[] poly, FixedPoint out) {
        return segmentHitsPolygon(rx, ry, rx + rw, ry, poly, out)
                || segmentHitsPolygon(rx + rw, ry, rx + rw, ry + rh, poly, out)
                || segmentHitsPolygon(rx, ry + rh, rx + rw, ry + rh, poly, out)
                || segmentHitsPolygon(rx, ry, rx, ry + rh, poly, out);
    }

    /**
     * Computes the fixed-point length itself and then maps the sine as directionAngle does. From
     * (0,0) to (3,4): length 5120, sine 800 thousandths, quadrant 1, and asinDegrees gives 53.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int dist = distanceFixed(x1, y1, x2, y2);
        int adj = Math.abs(((y2 - y1) * 1000 << 10) / (dist <= 0 ? 1 : dist));
        switch (quadrant(x1, y1, x2, y2)) {
            case 0:
                return -1;
            case 1:
                return asinDegrees(adj);
            case 2:
                return 180 - asinDegrees(adj);
            case 3:
                return asinDegrees(adj) + 180;
            case 4:
                return 360 - asinDegrees(adj);
            case 5:
                return 0;
            case 6:
                return 90;
            case 7:
                return 180;
            case 8:
                return 270;
            default:
                return -1;
        }
    }

    // Inverse of the sine table: value scaled by 1000 to degrees, interpolating linearly.
    public static int asinDegrees(int val) {
        // Scans down for the table segment holding val and returns exact hits at once, then adds
        // the rise past the segment start divided by that segment's slope. For 800 the segment is
        // 50..60 with slope 10 per degree, and (800 - 766) / 10 truncates to 3, so 53. Values that
        // fall in no segment, zero and negatives among them, use segment 0.
        int seg = 0;
        for (int i = ANGLE_KEYS.length - 1; i > 0; i--) {
            if (val == SINE_VALUES[i]) {
                return ANGLE_KEYS[i];
            }
            if (val > SINE_VALUES[i - 1] && val < SINE_VALUES[i]) {
                seg = i - 1;
                break;
            }
        }
        int leftover = divFixed(val - SINE_VALUES[seg] << 10, SLOPE_VALUES[seg]) >> 10;
        return ANGLE_KEYS[seg] + leftover;
    }

    /**
     * deg must be within 0..90, since larger values index past SINE_FIXED. Between samples the
     * value is interpolated linearly, so 45 gives 658 + (784 - 658) * 5 / 10 = 721, about 0.704.
     */
    public static final int sinTableLookup(int deg) {
        int index = deg / 10;
        if (deg % 10 != 0) {
            return ((SINE_FIXED[index + 1] - SINE_FIXED[index]) * (deg % 10)) / 10 + SINE_FIXED[index];
        }
        return SINE_FIXED[index];
    }

    /**
     * Cosine is even, so the sign of the reduced angle is dropped; each quarter maps onto the
     * 0..90 table with that quarter's sign, and 120 degrees gives -sinTableLookup(30), -512.
     */
    public static final int cosDegrees(int deg) {
        int deg2 = deg % 360;
        if (deg2 < 0) {
            deg2 = -deg2;
        }
        if (deg2 <= 90) {
            return sinTableLookup(90 - deg2);
        }
        if (deg2 <= 180) {
            return -sinTableLookup(deg2 - 90);
        }
        if (deg2 <= 270) {
            return -sinTableLookup(270 - deg2);
        }
        return sinTableLookup(deg2 - 270);
    }

    /**
     * Sine is odd, so a negative remainder is mirrored and its sign kept in sign: -30 gives -512,
     * and 210 gives -sinTableLookup(30), also -512.
     */
    public static final int sinDegrees(int deg) {
        int sign = 1;
        int deg2 = deg % 360;
        if (deg2 < 0) {
            deg2 = -deg2;
            sign = -1;
        }
        if (deg2 <= 90) {
            return sign * sinTableLookup(deg2);
        }
        if (deg2 <= 180) {
            return sign * sinTableLookup(180 - deg2);
        }
        if (deg2 <= 270) {
            return -sign * sinTableLookup(deg2 - 180);
        }
        return -sign * sinTableLookup(360 - deg2);
    }

    /**
     * rad is in fixed-point radians; the product with DEG_PER_RAD is fixed-point degrees and the
     * shift truncates to whole degrees, so HALF_PI (1609) gives 89.
     */
    public static final int sinRadians(int rad) {
        return sinDegrees((mulFixed(rad, DEG_PER_RAD)) >> 10);
    }

    public static final int cosRadians(int rad) {
        return cosDegrees((mulFixed(rad, DEG_PER_RAD)) >> 10);
    }
}
