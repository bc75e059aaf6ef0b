/*
 * Spatial grid for Yumster lookups. init sizes a row-major array of per-cell ObjectLists from a
 * pixel rectangle and cell size; markUnitArea and unmarkUnitArea add or remove a unit in the cells
 * its shape covers. A query starts with beginSingleSelect, beginRadialSelect or beginPathSelect,
 * which set the cell range, the first cell and one mode flag. nextSelectable then returns matching
 * units one at a time, resuming where the previous call stopped. All state is static, so one query
 * runs at a time, and reset clears it, so init must run again before further use.
 */
package com.jalrorel.game.yumsters;

public final class TileMap
implements GameConstants {
    /**
     * When true, a candidate failing the shape test is still accepted if its path part's rectangle
     * and the path selection contain one another.
     */
    public static boolean useFallback = false;
    private static boolean isRadial = false;
    private static boolean isPath = false;
    private static boolean isSingle = false;
    private static int cellSize = 0;
    private static FixedPoint gridSize = null;
    private static FixedPoint cursorCell = null;
    public static FixedPoint startCell = null;
    public static FixedPoint endCell = null;
    public static FixedPoint hitPoint = null;
    private static FixedPoint pivot = null;
    public static FixedPoint[] pathCells = null;
    /**
     * Polyline of the current path query, tested against each candidate's shape.
     */
    private static FixedPoint[] selection;
    /**
     * Together with candidateMode, scratch output of the last selection test: the shape points and
     * mode of the candidate's current path part.
     */
    private static FixedPoint[] candidates;
    private static int candidateMode;
    public static ObjectList[] tiles = null;
    private static ObjectList currentTile;
    private static Yumster currentUnit;
    private static int radius;
    private static int counter;
    private static FixedPoint boxMin;
    private static FixedPoint boxMax;

    /**
     * Row-major like toIndex: col 2, row 1 on a grid 4 wide gives 6.
     */
    private static int cellIndex(int col, int row) {
        return gridSize.posX * row + col;
    }

    /**
     * Leaves the grid and cell points null, so init has to run before any marking or querying.
     */
    public static final void reset() {
        isPath = false;
        isRadial = false;
        isSingle = false;
        cellSize = 0;
        gridSize = null;
        tiles = null;
        startCell = null;
        endCell = null;
        hitPoint = null;
        pivot = null;
        cursorCell = null;
        pathCells = null;
        boxMin = null;
        boxMax = null;
        GameBoard.collectGarbage();
    }

    /**
     * Cell counts round up and include the far edge: minX 0, maxX 100 and size 32 give (100+32)/32
     * = 4 columns, and the same Y span gives 4+1 = 5 rows, 20 cells. Cell indexes elsewhere come
     * from raw coordinates divided by size, without subtracting minX or minY.
     */
    public static final void init(int minX, int minY, int maxX, int maxY, int size) {
        isSingle = false;
        isRadial = false;
        isPath = false;
        cellSize = size;
        cursorCell = new FixedPoint();
        startCell = new FixedPoint();
        endCell = new FixedPoint();
        pivot = new FixedPoint();
        hitPoint = new FixedPoint(0, 0);
        int width = (maxX - minX + cellSize) / cellSize;
        int height = (maxY - minY + cellSize) / cellSize + 1;
        gridSize = new FixedPoint(width, height);
        tiles = new ObjectList[gridSize.posX * gridSize.posY];
        for (int i = tiles.length - 1; i >= 0; --i) {
            tiles[i] = new ObjectList();
        }
        pathCells = new FixedPoint[2];
        pathCells[0] = new FixedPoint();
        pathCells[1] = new FixedPoint();
        boxMin = new FixedPoint();
        boxMax = new FixedPoint();
    }

    /**
     * Integer division, so 95 with size 32 gives cell 2; negative values truncate toward zero.
     */
    private static void toCellCoords(FixedPoint point) {
        point.set(point.posX / cellSize, point.posY / cellSize);
    }

    /**
     * Kinds 3 and 2 cover a square of one tile from their position; other kinds use the bounding
     * box of their first waypoint shape. The unit is added to every cell of the inclusive box.
     */
    public static final void markUnitArea(Yumster unit) {
        int index;
        boxMax.posY = 0;
        boxMax.posX = 0;
        boxMin.posY = 0;
        boxMin.posX = 0;
        if (unit.kindCode == 3 || unit.kindCode == 2) {
            boxMin.set(unit.posX, unit.posY);
            boxMax.set(unit.posX + GameBoard.tileSize, unit.posY + GameBoard.tileSize);
        } else {
            FixedPoint.boundingBox(unit.waypoints[0], boxMin, boxMax);
        }
        // Example: a box from 40 to 70 with size 32 covers cells 1 to 2 on that axis.
        TileMap.toCellCoords(boxMin);
        TileMap.toCellCoords(boxMax);
        int startRow = boxMin.posY;
        while (startRow <= boxMax.posY) {
            int startCol = boxMin.posX;
            while (startCol <= boxMax.posX) {
                index = cellIndex(startCol, startRow);
                tiles[index].add(unit);
                ++startCol;
            }
            ++startRow;
        }
    }

    /**
     * Covers the square of side 2*radius around the centre. For example, centre 100, radius 40 and
     * cellSize 32 give cells 1 to 4. The range starts at the grid's top and left edges at most.
     * counter goes back to 0 once it exceeds 999999.
     */
    public static void beginRadialSelect(Yumster unit, FixedPoint center, int radius) {
        TileMap.currentTile = null;
        TileMap.currentUnit = unit;
        TileMap.radius = radius;
        TileMap.startCell.posX = Math.max(0, (center.posX - radius) / cellSize);
        TileMap.startCell.posY = Math.max(0, (center.posY - radius) / cellSize);
        TileMap.endCell.posX = (center.posX + radius) / cellSize;
        TileMap.endCell.posY = (center.posY + radius) / cellSize;
        // The first cell's list is rewound so nextSelectable reads it from its first unit.
        TileMap.currentTile = tiles[TileMap.toIndex(TileMap.startCell)];
        TileMap.currentTile.rewind();
        TileMap.cursorCell.posX = TileMap.startCell.posX;
        TileMap.cursorCell.posY = TileMap.startCell.posY;
        if (TileMap.counter > 999999) {
            TileMap.counter = 0;
        } else {
            ++TileMap.counter;
        }
        // pivot holds the centre for the circle tests in canSelectTarget, and the flags make the
        // radial test the one used.
        TileMap.pivot.posX = center.posX;
        TileMap.pivot.posY = center.posY;
        TileMap.isRadial = true;
        TileMap.isPath = false;
        TileMap.isSingle = false;
    }

    /**
     * The polyline's bounding box, converted to cells, gives the range; with startFromUnit both
     * corners are shifted by the unit's own cell, so box cells (1,1)-(2,3) and unit cell (4,0)
     * give (5,1)-(6,3).
     */
    public static final void beginPathSelect(Yumster unit, FixedPoint[] polyline, boolean startFromUnit) {
        currentTile = null;
        currentUnit = unit;
        cursorCell.set(currentUnit.posX, currentUnit.posY);
        TileMap.toCellCoords(cursorCell);
        FixedPoint.boundingBox(polyline, startCell, endCell);
        startCell.posX /= cellSize;
        startCell.posY /= cellSize;
        endCell.posX /= cellSize;
        endCell.posY /= cellSize;
        if (startFromUnit) {
            startCell.add(cursorCell);
            endCell.add(cursorCell);
        }
        // For kind 6 an out-of-range start index ends the setup early with currentTile null, so
        // nextSelectable returns null; the mode flags and selection keep their earlier values.
        if (unit.kindCode == 6) {
            int index = TileMap.toIndex(startCell);
            if (index >= tiles.length || index <= -1) {
                return;
            }
            currentTile = tiles[index];
        } else {
            currentTile = tiles[TileMap.toIndex(startCell)];
        }
        currentTile.rewind();
        cursorCell.copyFrom(startCell);
        isPath = true;
        isRadial = false;
        isSingle = false;
        selection = polyline;
    }

    /**
     * Fallback test: with a path query active, it accepts a mode 1 candidate whose current part
     * and the selection polyline contain each other by rectangle. It also overwrites candidates
     * and candidateMode.
     */
    private static boolean canSelectPath(Yumster candidate, boolean hasSelection) {
        candidates = candidate.waypoints[candidate.pathIndex];
        candidateMode = candidate.partModes[candidate.pathIndex];
        return hasSelection && candidateMode == 1 && (FixedPoint.rectContains(selection, candidates) || FixedPoint.rectContains(candidates, selection));
    }

    /**
     * Only one mode is tested, in the order single, radial, path. Shapes come from the unit's
     * current path part, and candidateMode stays that part's mode even where kind 2 swaps in
     * waypoints[1] or waypoints[0]. In a single query, mode 1 with four points uses pointInRect
     * and other lengths containsPoint; both mode 2 tests read the first point and the second
     * point's X. hitPoint is passed to the radial and path tests, and any other mode gives false.
     */
    private static boolean canSelectTarget(Yumster unit, boolean pathSelect, boolean radialSelect, boolean singleSelect) {
        candidates = unit.waypoints[unit.pathIndex];
        candidateMode = unit.partModes[unit.pathIndex];
        if (singleSelect) {
            if (unit.kindCode == 2) {
                candidates = unit.waypoints[1];
            }
            if (candidateMode == 1) {
                if (candidates.length == 4) {
                    return FixedPoint.pointInRect(currentUnit.posX, currentUnit.posY, candidates);
                }
                return FixedPoint.containsPoint(currentUnit.posX, currentUnit.posY, candidates);
            }
            if (candidateMode == 2) {
                return FixedPoint.withinRadius(currentUnit.posX, currentUnit.posY, candidates[0].posX, candidates[0].posY, candidates[1].posX);
            }
        } else if (radialSelect) {
            if (candidateMode == 1) {
                return FixedPoint.polygonHitsCircle(candidates, pivot, radius, hitPoint);
            }
            if (candidateMode == 2) {
                return FixedPoint.circleHit(candidates[0], candidates[1].posX, pivot, radius, hitPoint);
            }
        } else if (pathSelect) {
            if (unit.kindCode == 2) {
                candidates = unit.waypoints[0];
            }
            if (candidateMode == 1) {
                return FixedPoint.polylineHitsPoint(selection, candidates, hitPoint);
            }
        }
        return false;
    }

    private static int toIndex(FixedPoint point) {
        return point.posY * gridSize.posX + point.posX;
    }

    /**
     * Walks the range row by row, column by column, continuing from the saved cell and list
     * position. A candidate is skipped if it shares the current unit's frameTick, is not awake, or
     * fails both the shape test and the enabled fallback. When the current unit is kind 1 with
     * stats[0] 35840 and stats[84] 1, kind 4 candidates are skipped, as are kind 3 ones unless
     * their stats[0] equals the unit's stats[1] or their state is 7. Returns null with no query,
     * at the range end, or past the array end.
     */
    public static final Yumster nextSelectable() {
        if (currentTile != null) {
            while (true) {
                Yumster candidate = currentTile.next();
                if (candidate != null) {
                    // skip candidates the current unit may not select
                    if (currentUnit != null && candidate.frameTick == currentUnit.frameTick || !candidate.awake || currentUnit.kindCode == 1 && currentUnit.stats[0] == 35840 && currentUnit.stats[84] == 1 && (candidate.kindCode == 4 || candidate.kindCode == 3 && candidate.stats[0] != currentUnit.stats[1] && candidate.state != 7) || !TileMap.canSelectTarget(candidate, isPath, isRadial, isSingle) && (!useFallback || !TileMap.canSelectPath(candidate, isPath))) {
                        continue;
                    }
                    return candidate;
                }
                // Current list exhausted: advance the column, wrapping to startCell's column on
                // the next row, so columns 1 to 2 give (1,0), (2,0), (1,1).
                currentTile.rewind();
                ++cursorCell.posX;
                if (cursorCell.posX > endCell.posX) {
                    cursorCell.posX = startCell.posX;
                    ++cursorCell.posY;
                    if (cursorCell.posY > endCell.posY) {
                        return null;
                    }
                }
                int index = toIndex(cursorCell);
                if (index >= tiles.length) {
                    return null;
                }
                currentTile = tiles[index];
                currentTile.rewind();
            }
        }
        return null;
    }

    /**
     * Limits the query to the one cell holding the unit's position and makes the point-in-shape
     * test the active one.
     */
    public static void beginSingleSelect(Yumster unit) {
        currentTile = null;
        currentUnit = unit;
        startCell.set(unit.posX / cellSize, unit.posY / cellSize);
        endCell.copyFrom(startCell);
        currentTile = tiles[TileMap.toIndex(startCell)];
        currentTile.rewind();
        cursorCell.copyFrom(startCell);
        isSingle = true;
        isRadial = false;
        isPath = false;
    }

    /**
     * Removes the unit from each cell of the bounding box of its current path part, with the same
     * inclusive row-major walk as nextSelectable; indexes are not checked, so the box must lie
     * inside the grid. It moves currentTile and cursorCell, so call it outside a nextSelectable
     * loop.
     */
    public static final void unmarkUnitArea(Yumster unit) {
        cursorCell.set(currentUnit.posX / cellSize, currentUnit.posY / cellSize);
        TileMap.toCellCoords(cursorCell);
        FixedPoint.boundingBox(unit.waypoints[unit.pathIndex], startCell, endCell);
        startCell.posX /= cellSize;
        startCell.posY /= cellSize;
        endCell.posX /= cellSize;
        endCell.posY /= cellSize;
        currentTile = tiles[TileMap.toIndex(startCell)];
        cursorCell.copyFrom(startCell);
        do {
            GameBoard.removeFromQueue(currentTile, unit);
            ++cursorCell.posX;
            if (cursorCell.posX > endCell.posX) {
                cursorCell.posX = startCell.posX;
                ++cursorCell.posY;
                if (cursorCell.posY > endCell.posY) break;
            }
            currentTile = tiles[TileMap.toIndex(cursorCell)];
        } while (true);
    }

}
