/*
 * Keeps one level's board, and the menus around it, in static fields that advance on a fixed 40 ms
 * tick. loadLevel reads a level record into the per-kind tables, the object arrays and the grid.
 * loadLevelStep then loads sprite sections and places, frames and centres the board. Each tick,
 * clearSlots spawns food into grid cells, moves the piece queue, times bonuses, scores combos and
 * drives hints until advanceStage stores results in SaveProfile; paintScene draws that state over
 * the cached board image. The world map, achievements screen and ending reuse the camera and
 * scratch fields, and initialize must run before the first loadLevel.
 */
package com.jalrorel.game.yumsters;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;

/**
 * Holds all board state as static fields, so only one board exists at a time. It covers the border
 * panels, the piece queue along the top, the progress bar and the round counters.
 *
 * Holds the state of the single board in play as static fields. Each stage load and finish
 * overwrites them.
 *
 * Board state of a level: loading and resetting it, placing objects on the grid
 * and tracking achievement progress.
 * Play field state: fruit spawning, bonuses, combos, HUD, level map and the closing credits.
 * Positions and speeds marked as fixed point keep 10 fractional bits.
 *
 * All board state is static, so only one board exists at a time. The load, update and hint code
 * share these fields.
 */
public final class GameBoard implements GameConstants {
    /**
     * Pool of 20 queue pieces built by initQueue. A piece in state 0 is free, and launchNextUnit
     * reuses the free piece with the highest index.
     */
    public static Yumster[] queuePool;

    /**
     * Queue pieces now on the line. updateQueue treats the element that next() returns after
     * rewind() as the head, whose position gates launches. The element from pick(false) is the one
     * that feeds the board once it passes queueRight.
     */
    public static ObjectList queueChain;
    /**
     * Planned order of kind indices for the queue, sized by readLevelData to the total quota.
     * planQueueKinds fills it, and assignKind consumes entries by overwriting them with -1.
     */
    public static byte[] typeQueue;
    /**
     * Count of planned entries. When it is zero or below, assignKind asks planQueueKinds for a
     * fresh plan.
     */
    public static int typeQueueSize;

    /**
     * Pixel width of one queue slot, taken from box 25 in initQueue. Pieces that follow each other
     * sit exactly pieceSize << 10 apart in fixed point.
     */
    public static int pieceSize;

    /**
     * Left pixel edge of the queue, equal to the width of HUD frame backdropIndex + 7. queueRight
     * mirrors it from the right screen edge.
     */
    public static int queueLeft;

    public static int queueRight;
    /**
     * Pixel y of the queue line. In gameOver2 mode it is also where the new-record text is drawn.
     */
    public static int centerY;
    /**
     * Set by updateQueue to the head's fixed-point x, then advanced by that tick's shift.
     */
    public static int lastTime;
    /**
     * 10-bit fixed-point factor applied to the queue speed, so a wider queue moves proportionally
     * faster.
     */
    public static int queueScale;
    /**
     * Set once countRemaining reaches zero. Fed pieces then cycle back to the left end instead of
     * returning to the pool, and updateQueue ends the stage when the line is done.
     */
    public static boolean queueExhausted;
    /**
     * Counts from 0 to queueMetric - 1, stepping once every queueFrame calls of updateQueue.
     */
    public static int cycleIndex;

    public static int queueMetric;
    public static int queueFrame;
    public static int cycleStep;
    /**
     * Left pixel x of the progress bar's fill, just right of the start cap frame 1102.
     */
    public static int barX;
    public static int barY;
    /**
     * Fixed-point pixels of bar fill per creature fed, chosen so the bar spans its inner width
     * once the whole quota is used.
     */
    public static int barStep;
    /**
     * Filled bar width in whole pixels; drawQueue draws exactly this many pixels of segment 1103.
     */
    public static int barFill;
    /**
     * Sub-pixel remainder of the fill in 1/1024 pixel units, carried from one update to the next.
     */
    public static int barFraction;
    public static int barSegmentHeight;
    public static int barSegmentWidth;
    public static int iconY;
    public static int barWidth;
    /**
     * Emitter of type 16 spread over the queue area. It is stopped when the last kind launches and
     * started when the exhausted chain empties.
     */
    public static ParticleEmitter background;
    /**
     * Base time in ms between food spawns. getSpawnDelay scales it by how full the board is, and
     * gameOver2 mode shrinks it every intervalCutPeriod.
     */
    public static int spawnInterval;

    /**
     * Screen point at half width and a quarter of the height, where the ALL_CLEAR and EAT_ALL
     * bubbles appear.
     */
    public static FixedPoint playerArea;
    /**
     * Set by activateBonus and cleared by scoreCombo when the object with stats[0] 33792 scores.
     * While it is set, kind-3 active objects use palette index 0.
     */
    public static boolean bonusActive;
    /**
     * Read from the level file. findIdleNeighbour uses zero versus nonzero to choose the axis
     * along which a new piece may sit beside an existing one.
     */
    public static int difficulty;
    /**
     * Chance, in FixedPoint.ONE units, that a creature takes the neighbour-seeking placement of
     * placeNewPiece; zero disables it.
     */
    public static int bonusChance;
    /**
     * Three score thresholds read per level. advanceStage subtracts one from another while
     * computing the rating, so their values change after a stage ends.
     */
    public static int ratingScoreHigh;
    public static int ratingScoreMid;
    public static int ratingScoreLow;
    /**
     * Stage time in ms. Finishing under it pays timeBonus, and the whole seconds left count toward
     * stageScore.
     */
    public static int timeBonusLimitMs;
    /**
     * Play time of the current stage in ms, raised by 40 on each running tick.
     */
    public static long elapsedMs;
    /**
     * Factor in 1/1024 units by which roundPoints shortens a bonus cooldown in resetBonus when
     * bonusHasCost is set.
     */
    public static int bonusCost;
    public static int timeBonus;
    /**
     * gameOver2 speed-up. Every intervalCutPeriod timer units, spawnInterval loses
     * intervalCutRate/1024 of itself, never dropping below minSpawnInterval.
     */
    public static int intervalCutPeriod;
    public static int intervalCutTimer;
    public static int intervalCutRate;
    public static int minSpawnInterval;
    /**
     * The same speed-up applied to startDelay, with its own period, rate and floor.
     */
    public static int startDelayCutPeriod;
    public static int startDelayCutTimer;
    public static int startDelayCutRate;
    public static int minStartDelay;
    /**
     * Set when a gameOver2 round beats the stored survival score in advanceStage.
     */
    public static boolean newRecord;
    public static boolean won;
    /**
     * Maximum number of bonuses on the board at once. A positive value also makes readLevelData
     * allocate the seven bonus slots.
     */
    public static int extraCount;

    /**
     * Bonuses placed and not yet triggered. placeBonus raises it, and onFlagTriggered lowers it
     * but never below zero.
     */
    public static int dropCount;

    /**
     * Bonus id held by each of seven fixed slots, -1 for an unused slot. readLevelData maps ids
     * 1026 to 1032 onto the slots.
     */
    public static int[] bonusIds;
    /**
     * Lower and upper bounds passed to randomBetween when a slot's cooldown is rolled.
     */
    public static int[] bonusBaseCost;
    public static int[] bonusCostMod;
    public static int animFrame;
    /**
     * Time in ms before regular spawning; spawnPhase stays 0 until spawnTimer reaches it.
     */
    public static int startDelay;
    /**
     * True only when the startDelay read from the level is positive.
     */
    public static boolean animating;
    public static int ammo;
    public static int health;
    /**
     * Number of kind-3 board cells, the capacity that spawns compare activeCount against.
     */
    public static int blockCount;

    /**
     * Occupied count compared with blockCount. It rises with every spawn, every placed bonus and
     * every kind-6 unit at load, and falls in onPieceCleared and onFlagTriggered.
     */
    public static int activeCount;

    /** animation effects */
    public static ParticleEmitter[] effects;

    /**
     * Top-left corner of the bounding box of all board units. resetRound starts it at 9999 so that
     * the first expandBounds call replaces it.
     */
    public static FixedPoint cursorPoint;

    /**
     * Bottom-right corner of the same box, starting at 0 for the same reason.
     */
    public static FixedPoint anchorPoint;
    /**
     * Offset that centerView adds to every unit. moveUnitCell subtracts it to turn positions back
     * into grid cells.
     */
    public static FixedPoint centerPoint;
    /**
     * Full-screen image holding the backdrop, the baked units and the HUD panels; drawWorld draws
     * it first.
     */
    public static Glyph boardImage;
    public static Graphics boardGraphics;
    public static Graphics scratchGraphics;
    /**
     * Second full-screen image used when useBackBuffer is set. boardGraphics then draws into it,
     * and paintScene copies it to the screen.
     */
    public static Glyph backSurface;
    /**
     * HUD panels built once per load by drawBackground and drawn by drawOverlay.
     */
    public static Glyph topPanel;
    public static Glyph leftPanel;
    public static Glyph rightPanel;
    public static Glyph bottomPanel;

    /**
     * Asks drawWorld to repaint the board image and units; when fastDraw is off it repaints every
     * frame anyway.
     */
    public static boolean redrawNeeded;
    public static boolean hasGates;
    /**
     * Set when an active object with id 36864 is loaded. drawBackground then leaves kind-2 units
     * out of the board image, and drawWorld draws the layer-2 units on each repaint.
     */
    public static boolean hasKey;
    /**
     * Set while a kind-6 unit with stats[24] 1 reaches outside the play rectangle. paintScene then
     * draws the HUD and queue above the units instead of below them.
     */
    public static boolean gateOffBoard;
    /**
     * Side the gate crossed: 0 when it is above the play area's top, 1 for any other side, and -1
     * after setMenuMode.
     */
    public static int gateOffBoardSide;
    /**
     * x of the bottom-right corner piece of the bottom panel.
     */
    public static int bottomRightX;
    /**
     * Width of the widest left border piece drawn, which is the left edge of the play rectangle.
     */
    public static int leftPanelWidth;
    /**
     * Height of the top panel, which is the top edge of the play rectangle.
     */
    public static int barOffset;
    /**
     * Play rectangle size derived from the border panels in drawBackground.
     */
    public static int playAreaWidth;
    public static int playAreaHeight;
    public static boolean flagActive;
    /**
     * Extra delay per bonus slot, added to its first cooldown in initBonusTimers.
     */
    public static int[] laneSlots;
    /**
     * Whether a slot's later cooldowns are shortened by bonusCost times the current score.
     */
    public static boolean[] bonusHasCost;
    /**
     * Per-slot ms counters compared against bonusCooldown in updateBonuses.
     */
    public static int[] bonusTimers;
    /**
     * Per-slot limit. Before placement it is the wait; once the bonus is placed it is the time the
     * bonus stays active.
     */
    public static int[] bonusCooldown;
    /**
     * Whether the slot's bonus currently sits on a grid cell.
     */
    public static boolean[] bonusPlaced;

    /**
     * Per-slot flag set when the bonus is triggered. Slot 0 doubles cleared points and queue
     * damage and quadruples combo scores. Slot 2 stops the queue, slot 3 runs it backwards, slot 4
     * ends when no cell of currentLayer is left, and slot 5 hides kinds 6 and 7 from
     * findNearestObject.
     */
    public static boolean[] activeFlags;
    /**
     * Layer of the last applyFlush leader; bonus slot 4 ends once no occupied cell of this layer
     * remains.
     */
    public static int currentLayer;

    /** active objects */
    public static Yumster[] activeObjects;
    /**
     * Static board units read from the level. Kind 3 are grid cells, kind 6 count as gates and
     * kind 7 as pickups; kinds 2 and 4 may be baked into the board image.
     */
    public static Yumster[] boardUnits;

    /**
     * One extra unit along the bottom strip, created only when the level has bonuses; resetBonus
     * shows the expiring bonus on it.
     */
    public static Yumster[] backUnits;
    /**
     * Keypad cursor unit, updated each tick and drawn only under keyControl.
     */
    public static Yumster cursor;
    /**
     * Depth list of gates, pickups and active objects, built only when depthSorted is set and the
     * level has gates or pickups.
     */
    public static Yumster[] drawOrder;
    /**
     * Sprite section ids loaded for the previous level. loadLevelStep compares them with keyBytesA
     * so that shared sections stay loaded.
     */
    public static byte[] palette;
    /**
     * Grid cell size in pixels, read from the level file.
     */
    public static int tileSize;
    /**
     * Base sprite id of the level's backdrop. The HUD pieces sit at fixed offsets from it, up to +
     * 28.
     */
    public static int backdropIndex;
    /**
     * Text bubbles, four per active object plus one.
     */
    public static Bubble[] particles;
    /**
     * Mode read from the level, whose results go to survivalStats. It has no queue, its spawning
     * speeds up over time, and any advanceStage call ends the stage.
     */
    public static boolean gameOver2;
    /**
     * Effect slot reserved for the object with id 33792, or -1 when there is none.
     */
    public static int activeEffectSlot;
    /**
     * Creature held under the pointer, set by trackObject. Its food icon and combo count are drawn
     * in the HUD.
     */
    public static Yumster heldCreature;
    public static int comboSizeX;
    public static int comboSizeY;
    public static int foodIconX;
    public static int foodIconY;
    /**
     * Set at the end of loadLevel and cleared by setMenuMode.
     */
    public static boolean loaded;

    /**
     * Corners of the play rectangle, between the top panel and the bottom tile row, set by
     * initBoundaries.
     */
    public static FixedPoint startPoint;
    public static FixedPoint endPoint;

    /**
     * 0 while the start delay runs, 1 once regular spawning has begun.
     */
    public static int spawnPhase;
    /** Last pointer position while dragging. */
    public static int lastDragX;
    public static int lastDragY;

    /**
     * Per-entry coordinates that updateCamera shifts with the camera. On the world map they are
     * the x, y of a continent button followed by the x, y of its marker; on the achievements
     * screen they are frame bounds.
     */
    public static int[][] buttonRects;
    /**
     * Clickable polygon per entry, shifted together with buttonRects.
     */
    public static FixedPoint[][] cameraLayers;
    /**
     * Per continent, level node positions stored as x at even indices and y at odd ones.
     */
    public static int[][] gridCells;
    /**
     * Selected continent on the map or selected achievement on that screen, -1 for none.
     */
    public static int activeSlot;

    /**
     * Content size that updateCamera clamps the camera against.
     */
    public static int mapWidth;

    public static int mapHeight;

    /**
     * State of an automatic camera pan set by startCameraMove: start, goal, unit direction and
     * current step.
     */
    public static int panStartX;

    public static int panStartY;

    public static int panTargetX;

    public static int panTargetY;

    public static int panTicks;

    public static int panDirY;

    public static int panBackDirX;

    public static int panStepX;

    public static int panStepY;

    /**
     * True while an automatic pan runs; dragging clears it.
     */
    public static boolean panning;
    /**
     * Current x offset of the continent art and its nodes in the continent view; originX keeps the
     * centred starting value.
     */
    public static int scrollX;
    /**
     * Current y offset in the continent view. colCount keeps its centred starting value, which is
     * also the upper clamp while dragging.
     */
    public static int cellSize;
    public static int originX;
    public static int colCount;
    /**
     * Size of the selected continent's art.
     */
    public static int activeWidth;
    public static int activeHeight;
    /**
     * Cell and hit-box sizes of a level node, used for pointer hit tests.
     */
    public static int nodeCellWidth;
    public static int nodeCellHeight;
    /**
     * Set while every active object is eating; combo and special scores then gain half again.
     */
    public static boolean allEating;
    /**
     * Centre of the left HUD meter, where roundPoints is drawn.
     */
    public static int leftMeterX;
    public static int leftMeterY;
    /**
     * Centre of the right HUD meter, which shows baseStats, or the clock in gameOver2 mode.
     */
    public static int subtitleX;
    public static int subtitleY;
    /**
     * Set once the gameOver2 score beats the stored survival best; hintText then holds NEW_RECORD.
     */
    public static boolean recordBeaten;
    public static String hintText;

    /**
     * Ms spent in the current tutorial step, raised by 40 per updateStageLogic call and reset when
     * a hint shows or closes.
     */
    public static int hintFrames;

    /**
     * Set by clearHints and cleared when a new hint is shown.
     */
    public static boolean hintClosed;

    /**
     * Number of the hint on screen, -1 after clearHints.
     */
    public static int shownHintId;
    /**
     * Sub-screen selector. On the map 0 is the world view and 1 a continent; on the ending 0 and 1
     * are its two phases.
     */
    public static int introPhase;
    /**
     * updateMap does nothing unless this is set; initMap and showAchievementsScreen set it, and
     * loadLevelStep clears it.
     */
    public static boolean dialogOpen;

    /**
     * Emitter of type 15 drawn over the map; updateCamera moves it with the camera in mapMode.
     */
    public static ParticleEmitter cameraTarget;
    /**
     * Frame of the continent highlight, advanced every mapFrameDuration calls of drawMap.
     */
    public static int frameIndex;
    public static int mapFrameDuration;
    public static int frameTick;
    /**
     * Per continent: -1 while its idle animation plays, otherwise the introTimer value at which
     * the animation starts again.
     */
    public static int[] mapAnimStartTimes;
    public static SpriteAnimation[] mapAnims;
    /**
     * World map tile frames, stored as rows of columns.
     */
    public static byte[][] gridTiles;
    /**
     * Map or achievement index where the pointer went down, -1 for none. A release on the same
     * index selects it.
     */
    public static int cellCount;

    /**
     * Camera translation added to every map point.
     */
    public static int cameraOffsetX;

    public static int cameraOffsetY;
    /**
     * Ms since the last spawn.
     */
    public static int spawnTimer;
    public static int[][] spawnTable;
    public static int[][] spawnWeights;
    public static boolean[][] spawnEnabled;
    /**
     * Per active object, a path whose first point anchors the label over the held creature.
     */
    public static SplinePath[] shapes;
    public static FixedPoint[][] hitTable;
    /**
     * Per active object lists, reached through the object's stats[7].
     */
    public static ObjectList[] bulletList;

    public static ObjectList[] combos;
    /**
     * Per active object value read from the level.
     */
    public static int[] healTable;
    public static int[] spawnLanes;

    /**
     * Shared generator for all board randomness.
     */
    public static Random random;
    public static Animation[] animations;
    /**
     * Object a hint focuses on; paintScene skips it in the normal passes and draws it last.
     */
    public static Yumster activeHintTarget;
    /**
     * Widths of consecutive sprites from 32768, collected by loadLevel.
     */
    public static int[] frameWidths;
    public static int[] damageTable;
    /**
     * Each kind id followed by that id + 1.
     */
    public static int[] pairIndex;
    /**
     * Row cursor for nextIndex, -1 after a load.
     */
    public static int levelDataRow;
    public static byte[][] levelData;
    public static int[][] levelGrid;
    /**
     * One list per kind-3 cell.
     */
    public static ObjectList[] doorList;
    public static boolean[][] doorOpen;
    public static boolean[][] claimed;
    /**
     * Read from the level file after tileSize.
     */
    public static int exitIndex;
    /**
     * One list per gate.
     */
    public static ObjectList[] extraQueues;
    public static Yumster lastRemoved;
    public static int nodeWidth;
    public static int nodeHeight;
    public static int arrowWidth;
    /**
     * Selected level node in the continent view, -1 for none.
     */
    public static int killCount;

    /**
     * Index in levelStats of the continent's first level: 0 for slot 0, whose ten levels end at
     * index 9, and slot * 9 + 1 for every other slot.
     */
    public static int levelOffset;
    /**
     * Marker animation for the current map or achievements selection.
     */
    public static SpriteAnimation activeLevel;
    /**
     * Set by advanceStage; clearSlots then runs the end-of-level sequence instead of play.
     */
    public static boolean stageEnded;

    /**
     * Shared timer reused by the map, the achievements blink, the ending and the end-of-level
     * sweep.
     */
    public static int introTimer;
    /**
     * Grid cursor for the end-of-level sweep. Despite the names, columnIndex walks the first grid
     * index and rowIndex the second.
     */
    public static int columnIndex;
    public static int rowIndex;

    /**
     * Continent of the loaded level. advanceStage moves it to the next slot when a continent is
     * finished.
     */
    public static int bestSlot;

    /**
     * 1-based stage number within the chapter.
     */
    public static int stageNumber;
    /**
     * When set, loadLevel keeps boardImage and performs the board setup itself rather than in
     * loadLevelStep.
     */
    public static boolean keepMap;
    /**
     * Letters of the level-complete label, animated by setScore.
     */
    public static Particle[] blockSlots;
    public static String labelText;
    /**
     * Set when the last continent slot is finished.
     */
    public static boolean levelInProgress;
    /**
     * Ending sprite state: target y in pixels, y in fixed point, x in fixed point (held in
     * bonusCount) and speed.
     */
    public static int fallTargetY;
    public static int bonusCount;
    public static int fallY;
    public static int fallSpeed;
    /**
     * Ending text: top y, scroll in fixed point, and the height of the credits text.
     */
    public static int creditsY;
    public static int creditsScroll;
    public static int creditsHeight;

    /**
     * Blink cycles the selected new achievement has completed; updateSelection moves on after
     * five.
     */
    public static int bufferPos;
    /**
     * Achievement thresholds indexed by achievement id.
     */
    public static int[] maxCounts;

    /**
     * Wait before the next spawn, recomputed by tryPlace and getSpawnDelay.
     */
    public static int spawnDelay;
    /**
     * Sprite section ids the level needs, read by loadLevel and loaded by loadLevelStep.
     */
    private static byte[] keyBytesA;
    /**
     * Parameter bytes passed when section 38 is loaded; they are also compared with
     * paletteTables[38] to decide whether it must be reloaded.
     */
    private static byte[] bonusTiles;
    /**
     * Optional bytes, each lowered by 6 before being passed to section 2.
     */
    private static byte[] extraData;
    /**
     * Countdown value read and written back for each recordNames key in clearSlots.
     */
    private static int eventCode;
    /**
     * 100-slot table of kind indices, -1 where empty. spawnNextFood reads it in order, and
     * planQueueKinds uses it as the kind sequence.
     */
    public static byte[] kindSchedule;

    /**
     * Next kindSchedule slot to read. Once it passes 100 it wraps back and the table is refilled.
     */
    public static int kindSchedulePos;
    /**
     * Board cells indexed [row][column]: 9 x 6 when enabled, with rows following y, and 6 x 9
     * otherwise.
     */
    public static Yumster[][] grid;
    /**
     * Per kind: the count of occupied cells in boardRowLimits and the cleared points in
     * boardColLimits.
     */
    public static int[] boardRowLimits;
    public static int[] boardColLimits;
    /**
     * Queue speeds in slots per minute, with no object eating and with all of them eating;
     * updateQueue interpolates between the two.
     */
    public static int idleChainSpeed;
    public static int eatingChainSpeed;
    /**
     * Number of pieces fillQueue tries to place at the start.
     */
    public static int queueLength;
    /**
     * At or below this chain size the queue always runs at idleChainSpeed.
     */
    public static int shortChainLength;
    /**
     * Per-kind tables read from the level, all indexed by kind. This one holds the kind's id,
     * which also serves as the sprite id of queue pieces.
     */
    public static int[] destroyedIds;
    /**
     * Share of kindSchedule per kind, out of 1024: a value of 256 claims 25 of the 100 slots.
     */
    public static int[] colIds;

    /**
     * Per kind value compared with abs(random.nextInt()) in spawnNextFood.
     */
    public static int[] kindThresholds;
    /**
     * Lower bound and exclusive upper bound of the random batch size in assignKind.
     */
    public static byte[] minCounts;
    public static byte[] maxBatchSizes;
    /**
     * Set while scripted queue entries remain; assignKind then takes them from the end of
     * flagArrayU and flagArrayV.
     */
    public static boolean busy;

    /**
     * Scripted kind ids, with their amounts in flagArrayV.
     */
    public static int[] flagArrayU;
    public static int[] flagArrayV;
    /**
     * Scripted entries left; index scriptedRemaining - 1 is used next.
     */
    public static int scriptedRemaining;
    /**
     * Total creatures allowed per kind (kindQuota) and how many have already gone into queue
     * pieces (kindUsed).
     */
    public static byte[] kindQuota;
    public static byte[] kindUsed;
    /**
     * Per kind byte matched against a layer in applyFlush and passed as parameters to sprite
     * section 29.
     */
    public static byte[] costBytes;

    /**
     * Grid orientation: true maps y to rows, false swaps the axes in every grid lookup.
     */
    public static boolean enabled = true;
    /**
     * Bonus score of the round from combos, specials, clears and the time bonus.
     */
    public static Counter roundPoints = new Counter(0);
    /**
     * Ms since the last combo bubble.
     */
    public static Counter comboTextTimer = new Counter(0);
    /**
     * Points of the current eater count, fed into comboRate.
     */
    public static Counter comboValue = new Counter(0);
    /**
     * Number of active objects eating this tick.
     */
    public static Counter eatingCount = new Counter(0);
    /**
     * Combo points earned this tick in 1/1024 units.
     */
    public static Counter comboRate = new Counter(0);
    /**
     * Carried combo points in 1/1024 units until a whole point is reached.
     */
    public static Counter comboAccumulator = new Counter(0);
    /**
     * Score from discarded queue pieces and large combos; it is the base of stageScore.
     */
    public static Counter baseStats = new Counter(0);
    /**
     * Prefix drawn before the HUD numbers. paintScene also borrows it for the clock text and
     * empties it again.
     */
    public static String currentLabel;

    /**
     * One entry per achievement; 1 marks one to show blinking on the achievements screen.
     */
    public static byte[] visitedFlags;

    /**
     * Config keys whose values are read as timers by loadTimings and counted down by clearSlots.
     */
    private static String[] recordNames;
    /**
     * Property table where clearSlots writes back the lowered countdowns.
     */
    private static Hashtable recordCache;
    /**
     * Entry 0 is the time loadTimings ran. The last entry is the span after which clearSlots sets
     * Main.engine to null.
     */
    public static long[] recordTimes;
    /**
     * Rerolled every tick and used in the default countdown value.
     */
    private static int seedValue;

    static {
        new Counter(0);
        currentLabel = "";
        // Every entry starts at -1, which findFirstVisited and isMenuActive treat as nothing
        // pending.
        visitedFlags = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        recordNames = null;
        recordCache = null;
        recordTimes = null;
        seedValue = Bubble.randomValue();
    }

    // Renders the static board image and the four border panels around the play area.
    private static void drawBackground() {
        // Builds the board image and the four HUD panels for the loaded level. backSurface exists
        // only with useBackBuffer, and boardGraphics is pointed at it at the end so later frames
        // draw there.
        boardImage = Glyph.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        if (GameEngine.useBackBuffer) {
            backSurface = Glyph.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        }
        boardGraphics = boardImage.getGraphics();
        drawBackdrop(boardGraphics);
        // Kind-4 units are baked in with mode 1. Kind-2 units are baked in with mode 0 only when
        // the level has no key object.
        for (int index = 0; index < boardUnits.length; index++) {
            if (boardUnits[index].kindCode == 4) {
                boardUnits[index].draw(boardGraphics, 1);
            } else if (!hasKey && boardUnits[index].kindCode == 2) {
                boardUnits[index].draw(boardGraphics, 0);
            }
        }
        // Read back the key color as the platform stores it, so it can be made transparent later.
        Glyph probe = Glyph.createImage(1, 1);
        scratchGraphics = probe.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, 1, 1);
        int[] pixel = new int[1];
        probe.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        int keyColor = pixel[0];
        // The top panel is two rows tall, the row of frame + 2 over the strip of frame + 5. It is
        // filled with the key color first so untouched pixels can be replaced later.
        topPanel = Glyph.createImage(GameScreen.screenWidth, SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) + SpriteAnimation.getFrameHeight(backdropIndex + 5, 0));
        scratchGraphics = topPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, topPanel.getWidth(), topPanel.getHeight());
        int lowerRowY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) + 0;
        // The lower strip spans the full width. The upper row is built as two halves, and
        // drawFrame returns the x just past the left half, where the right half starts.
        drawFrame(scratchGraphics, backdropIndex + 4, backdropIndex + 5, backdropIndex + 6, 0, lowerRowY, GameScreen.screenWidth);
        int rightHalfX = drawFrame(scratchGraphics, backdropIndex + 1, backdropIndex + 2, backdropIndex + 3, 0, 0, GameScreen.screenWidth >> 1) + 0;
        // Centres meter frame + 9 in the upper row and lifts it by 1/16 of its height. Example: a
        // row 40 high and a meter 16 high give 20 - 8 - 1 = 11.
        int meterY = (SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) >> 1) + 0 - (SpriteAnimation.getFrameHeight(backdropIndex + 9, 0) >> 1) - (SpriteAnimation.getFrameHeight(backdropIndex + 9, 0) >> 4);
        Graphics leftGraphics = scratchGraphics;
        int leftIconX = SpriteAnimation.getFrameWidth(backdropIndex + 1, 0);
        SpriteAnimation.drawFrame(leftGraphics, leftIconX, meterY, backdropIndex + 11, 0, 0, 4, 16);
        // The meter starts past the icon plus a gap of 1/8 of the icon's width, and ends before
        // the half's right cap, frame + 3.
        int leftMeterStart = leftIconX + (SpriteAnimation.getFrameWidth(backdropIndex + 11, 0) + (SpriteAnimation.getFrameWidth(backdropIndex + 11, 0) >> 3));
        int leftMeterWidth = (GameScreen.screenWidth >> 1) - leftMeterStart - SpriteAnimation.getFrameWidth(backdropIndex + 3, 0);
        // Centre of the left meter, where paintScene writes roundPoints.
        leftMeterX = (leftMeterWidth >> 1) + leftMeterStart;
        leftMeterY = (SpriteAnimation.getFrameHeight(backdropIndex + 9, 0) >> 1) + meterY;
        drawFrame(scratchGraphics, backdropIndex + 8, backdropIndex + 9, backdropIndex + 10, leftMeterStart, meterY, leftMeterWidth);
        drawFrame(scratchGraphics, backdropIndex + 1, backdropIndex + 2, backdropIndex + 3, rightHalfX, 0, GameScreen.screenWidth >> 1);
        int rightIconX;
        // The right icon reflects gameOver2; the meter geometry after it is the same either way.
        if (!gameOver2) {
            Graphics iconGraphics = scratchGraphics;
            rightIconX = SpriteAnimation.getFrameWidth(backdropIndex + 1, 0) + rightHalfX;
            SpriteAnimation.drawFrame(iconGraphics, rightIconX, meterY, backdropIndex + 13, 0, 0, 4, 16);
        } else {
            Graphics iconGraphics = scratchGraphics;
            rightIconX = SpriteAnimation.getFrameWidth(backdropIndex + 1, 0) + rightHalfX;
            SpriteAnimation.drawFrame(iconGraphics, rightIconX, meterY, backdropIndex + 12, 0, 0, 4, 16);
        }
        // Same layout as the left half, measured from rightHalfX.
        int rightMeterStart = rightIconX + (SpriteAnimation.getFrameWidth(backdropIndex + 11, 0) + (SpriteAnimation.getFrameWidth(backdropIndex + 11, 0) >> 3));
        int rightMeterWidth = GameScreen.screenWidth - rightMeterStart - SpriteAnimation.getFrameWidth(backdropIndex + 3, 0);
        subtitleX = (rightMeterWidth >> 1) + rightMeterStart;
        subtitleY = (SpriteAnimation.getFrameHeight(backdropIndex + 9, 0) >> 1) + meterY;
        drawFrame(scratchGraphics, backdropIndex + 8, backdropIndex + 9, backdropIndex + 10, rightMeterStart, meterY, rightMeterWidth);
        // The shift binds after the subtraction, so the hint frame is horizontally centred at
        // (screenWidth - width) / 2.
        int hintX = GameScreen.screenWidth - SpriteAnimation.getFrameWidth(backdropIndex + 28, 0) >> 1;
        int hintY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) >> 1;
        // The hint frame is drawn only for pointer play.
        if (!GameEngine.keyControl) {
            SpriteAnimation.drawFrame(scratchGraphics, hintX, hintY, backdropIndex + 28, 0, 0, 16, 4);
        }
        topPanel = MenuScreen2.replaceColorWithGray(topPanel, keyColor);
        // The left column stops once its pieces cover the screen height minus the bottom frame +
        // 24.
        int remainingHeight = GameScreen.screenHeight - 0 - SpriteAnimation.getFrameHeight(backdropIndex + 24, 0);
        int maxWidth = 0;
        // The panel image is as wide as the widest of the four left pieces, frames + 14 to + 17.
        for (int piece = 0; piece < 4; piece++) {
            maxWidth = SpriteAnimation.getFrameWidth(backdropIndex + 14 + piece, 0) > maxWidth ? SpriteAnimation.getFrameWidth(backdropIndex + 14 + piece, 0) : maxWidth;
        }
        leftPanel = Glyph.createImage(maxWidth, GameScreen.screenHeight);
        scratchGraphics = leftPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, leftPanel.getWidth(), leftPanel.getHeight());
        int piece = 0;
        int pieceY = 0;
        // Pieces repeat downward in order 0 to 3. leftPanelWidth only grows here, so a wider value
        // from an earlier load is kept.
        while (remainingHeight > 0) {
            SpriteAnimation.drawFrame(scratchGraphics, 0, pieceY, backdropIndex + 14 + piece, 0, 0, 16, 4);
            remainingHeight -= SpriteAnimation.getFrameHeight(backdropIndex + 14 + piece, 0);
            pieceY = SpriteAnimation.getFrameHeight(backdropIndex + 14 + piece, 0) + pieceY;
            if (SpriteAnimation.getFrameWidth(backdropIndex + 14 + piece, 0) > leftPanelWidth) {
                leftPanelWidth = SpriteAnimation.getFrameWidth(backdropIndex + 14 + piece, 0);
            }
            piece++;
            if (piece == 4) {
                piece = 0;
            }
        }
        // barOffset is the top panel's height, which is the top edge of the play rectangle.
        int topHeight = barOffset = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) + SpriteAnimation.getFrameHeight(backdropIndex + 5, 0);
        leftPanel = MenuScreen2.replaceColorWithGray(leftPanel, keyColor);
        // The right column starts below the top panel, so it needs less height than the left one.
        int rightRemaining = GameScreen.screenHeight - topHeight - SpriteAnimation.getFrameHeight(backdropIndex + 25, 0);
        int rightY = 0;
        // As wide as the widest of the four right pieces.
        maxWidth = 0;
        for (int rightPiece = 3; rightPiece >= 0; rightPiece--) {
            maxWidth = SpriteAnimation.getFrameWidth(backdropIndex + 18 + rightPiece, 0) > maxWidth ? SpriteAnimation.getFrameWidth(backdropIndex + 18 + rightPiece, 0) : maxWidth;
        }
        rightPanel = Glyph.createImage(maxWidth, GameScreen.screenHeight);
        scratchGraphics = rightPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, rightPanel.getWidth(), rightPanel.getHeight());
        // Right pieces run in order 3 down to 0, each aligned to the panel's right edge.
        int rightPiece = 3;
        while (rightRemaining > 0) {
            SpriteAnimation.drawFrame(scratchGraphics, maxWidth - SpriteAnimation.getFrameWidth(backdropIndex + 18 + rightPiece, 0), rightY, backdropIndex + 18 + rightPiece, 0, 0, 16, 4);
            rightRemaining -= SpriteAnimation.getFrameHeight(backdropIndex + 18 + rightPiece, 0);
            rightY = SpriteAnimation.getFrameHeight(backdropIndex + 18 + rightPiece, 0) + rightY;
            // playAreaWidth becomes the screen width minus the narrowest right piece drawn, and
            // loses leftPanelWidth below. Like leftPanelWidth, it keeps a larger value from an
            // earlier load.
            if (GameScreen.screenWidth - SpriteAnimation.getFrameWidth(backdropIndex + 18 + rightPiece, 0) > playAreaWidth) {
                playAreaWidth = GameScreen.screenWidth - SpriteAnimation.getFrameWidth(backdropIndex + 18 + rightPiece, 0);
            }
            rightPiece--;
            if (rightPiece < 0) {
                rightPiece = 3;
            }
        }
        playAreaWidth -= leftPanelWidth;
        rightPanel = MenuScreen2.replaceColorWithGray(rightPanel, keyColor);
        int remainingWidth = GameScreen.screenWidth;
        bottomPanel = Glyph.createImage(remainingWidth, SpriteAnimation.getFrameHeight(backdropIndex + 24, 0));
        scratchGraphics = bottomPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, bottomPanel.getWidth(), bottomPanel.getHeight());
        // Bottom tiles alternate frames + 22 and + 23 along the panel's lower edge until the
        // screen width is covered.
        int tileY = bottomPanel.getHeight() - SpriteAnimation.getFrameHeight(backdropIndex + 22, 0);
        int tileIndex = 0;
        int tileX = 0;
        while (remainingWidth > 0) {
            SpriteAnimation.drawFrame(scratchGraphics, tileX, tileY, backdropIndex + 22 + tileIndex, 0, 0, 16, 4);
            tileX = SpriteAnimation.getFrameWidth(backdropIndex + 22 + tileIndex, 0) + tileX;
            remainingWidth -= SpriteAnimation.getFrameWidth(backdropIndex + 22 + tileIndex, 0);
            tileIndex++;
            if (tileIndex == 2) {
                tileIndex = 0;
            }
        }
        // The play height is the screen height minus both the bottom panel and the top panel.
        playAreaHeight = GameScreen.screenHeight - SpriteAnimation.getFrameHeight(backdropIndex + 24, 0);
        playAreaHeight -= barOffset;
        // Frame + 24 is drawn over the tiles at the panel's top-left. The corner piece + 25 is
        // left out when activeSlot is 2.
        SpriteAnimation.drawFrame(scratchGraphics, 0, 0, backdropIndex + 24, 0, 0, 16, 4);
        bottomRightX = GameScreen.screenWidth - SpriteAnimation.getFrameWidth(backdropIndex + 25, 0);
        if (activeSlot != 2) {
            SpriteAnimation.drawFrame(scratchGraphics, bottomRightX, 0, backdropIndex + 25, 0, 0, 16, 4);
        }
        bottomPanel = MenuScreen2.replaceColorWithGray(bottomPanel, keyColor);
        // Drawing the overlay into boardGraphics bakes the panels into boardImage.
        drawOverlay(boardGraphics);
        if (GameEngine.useBackBuffer) {
            boardGraphics = backSurface.getGraphics();
        }
        redrawNeeded = true;
        // redrawNeeded is set before invalidating, so the redraw that follows uses the new panels.
        collectGarbage();
    }

    /**
     * Shifts everything so the midpoint of cursorPoint..anchorPoint lands on the midpoint of
     * startPoint..endPoint. Example: bounds 0..200 and drag 20..120 give 0 + 100 - 50 - 20 = 30,
     * moving the drag span to 50..150.
     */
    private static void centerView() {
        // Only half of each span is taken, so the midpoints line up rather than the corners.
        FixedPoint dragSpan = anchorPoint.minus(cursorPoint);
        dragSpan.posX >>= 1;
        dragSpan.posY >>= 1;
        FixedPoint boundsSpan = endPoint.minus(startPoint);
        boundsSpan.posX >>= 1;
        boundsSpan.posY >>= 1;
        centerPoint = boundsSpan.minus(dragSpan);
        centerPoint.add(startPoint);
        centerPoint.posX -= cursorPoint.posX;
        centerPoint.posY -= cursorPoint.posY;
        // The keypad cursor gets the same shift plus half a tile on each axis.
        cursor.posX += centerPoint.posX + (tileSize >> 1);
        cursor.posY += centerPoint.posY + (tileSize >> 1);
        // Every active object and board unit is shifted. This must follow placeObjects, which maps
        // kind-3 units to cells by their unshifted positions.
        for (int index = activeObjects.length - 1; index >= 0; index--) {
            activeObjects[index].posX += centerPoint.posX;
            activeObjects[index].posY += centerPoint.posY;
        }
        for (int index = boardUnits.length - 1; index >= 0; index--) {
            boardUnits[index].posX += centerPoint.posX;
            boardUnits[index].posY += centerPoint.posY;
        }
    }

    /**
     * One slot per recordNames key. Entry 0 is overwritten with the current time at the end, so
     * only the keys after the first keep their stored values.
     */
    private static void loadTimings() {
        recordTimes = new long[recordNames.length];
        // Starting span, kept only when no key yields a positive value. Any positive read replaces
        // it with sessionTimeout.
        recordTimes[recordTimes.length - 1] = 104400000L;
        for (int index = 0; index < recordNames.length - 1; index++) {
            recordTimes[index] = ConfigLoader.getIntOrDefault(recordNames[index], Main.engine.sessionTimeout);
            if (recordTimes[index] > 0L) {
                recordTimes[recordTimes.length - 1] = Main.engine.sessionTimeout;
            }
            // Each stored value is raised to at least sessionTimeout.
            recordTimes[index] = Math.max(recordTimes[index], Main.engine.sessionTimeout);
        }
        recordTimes[0] = System.currentTimeMillis();
        // The span still differs from sessionTimeout only when no key was positive, and frameSkip
        // is then set to 0.
        if (recordTimes[recordTimes.length - 1] != Main.engine.sessionTimeout) {
            Main.instance.frameSkip = 0;
        }
    }

    /**
     * Sets up the queue and the progress bar for a normal stage. It needs backdropIndex, the
     * per-kind tables and the grid from loadLevel, so it runs near the end of loading.
     */
    private static void initQueue() {
        lastTime = 0;
        queueExhausted = false;
        cycleIndex = 0;
        queueFrame = SpriteAnimation.frameDurations[1][9][0];
        cycleStep = 0;
        pieceSize = 40;
        // The box's entries 2 and 0 give the slot width, which replaces the 40 set just above.
        short[] slotBounds = findBox(25, -1);
        pieceSize = slotBounds[2] - slotBounds[0];
        short[] barBounds = findBox(1, backdropIndex + 4);
        // The queue line sits below the upper HUD row, at the box's y offset.
        centerY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) + barBounds[1];
        queueLeft = SpriteAnimation.getFrameWidth(backdropIndex + 7, 0);
        queueRight = GameScreen.screenWidth - queueLeft;
        // 10-bit fixed-point scale relative to a 434 pixel wide queue
        queueScale = (queueRight - queueLeft << 10) / 434;
        // Screens narrower than 360 pixels use a scale of exactly 1.0 instead. Example for the
        // formula: queueLeft 20 on a 480-pixel screen gives (440 << 10) / 434 = 1038.
        if (GameScreen.screenWidth < 360) {
            queueScale = FixedPoint.ONE;
        }
        queueMetric = SpriteAnimation.frameCount(1033);
        // Twenty pieces are allocated once per load and reused; each starts with id -1 and kind 5.
        queuePool = new Yumster[20];
        for (int index = 19; index >= 0; index--) {
            queuePool[index] = new Yumster(-1, 0, 0, pieceSize, 0, 0, 5);
            queuePool[index].init();
        }
        // Total creatures still to deliver, the divisor of barStep below.
        int remaining = countRemaining();
        barX = barBounds[2] + SpriteAnimation.getFrameWidth(1102, 0);
        barY = barBounds[3] + SpriteAnimation.getFrameHeight(backdropIndex + 2, 0);
        // Bar interior: the screen minus the box's x margin on both sides. barWidth also drops the
        // two caps.
        int innerWidth = GameScreen.screenWidth - (barBounds[2] << 1);
        barWidth = innerWidth - (SpriteAnimation.getFrameWidth(1102, 0) << 1);
        barSegmentHeight = SpriteAnimation.getFrameHeight(1103, 0);
        SpriteAnimation.getFrameWidth(1103, 0);
        barSegmentWidth = SpriteAnimation.getFrameWidth(1102, 0);
        // Example: an interior of 400, a segment of 10 and 20 creatures give (390 << 10) / 20 =
        // 19968, about 19.5 pixels per creature.
        barStep = (innerWidth - barSegmentWidth << 10) / remaining;
        barFraction = 0;
        barFill = 0;
        iconY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0);
        // The plan must exist before fillQueue runs, because assignKind reads typeQueue.
        planQueueKinds();
        fillQueue();
        background = new ParticleEmitter();
        // The queue background emitter is centred on the queue line.
        spawnEntity(background, 16, GameScreen.screenWidth >> 1, centerY, 0);
    }

    // Lets pieces in the advancing state move on, then shifts the rest to close the gaps left by empty slots.
    private static void compactQueue() {
        // Pieces in state 3 are advanced first, so the second pass sees any state change advance
        // makes.
        queueChain.rewind();
        if (queueChain.size != 0) {
            while (true) {
                Yumster piece = queueChain.next();
                if (piece == null) {
                    break;
                }
                if (piece.state == 3) {
                    piece.advance();
                }
            }
            queueChain.rewind();
            int shift = 0;
            while (true) {
                Yumster piece = queueChain.next();
                if (piece == null) {
                    return;
                }
                if (piece.state == 0) {
                    // Each freed piece adds one slot of width, in fixed point, to the gap behind
                    // it. Example: two freed pieces ahead give 2 * (pieceSize << 10).
                    shift += pieceSize << 10;
                    queueChain.remove();
                    continue;
                }
                if (shift != 0) {
                    // A piece behind a gap stores the gap's size in stats[7], and updateQueue
                    // closes it at 3036 per tick. A piece with no new gap ahead keeps its old
                    // stats[7].
                    piece.stats[7] = shift;
                }
            }
        }
    }

    // Discards the touched run of adjacent state-2 pieces from the queue and adds their value to the discard score.
    private static void handleQueueTouch() {
        // In keypad mode the pointer-area test is skipped. Otherwise the press must fall within
        // one piece height of centerY and between queueLeft and queueRight.
        if ((Input.pointerPressed || Input.pointerDragged) && (GameEngine.keyControl || Input.pointer.posY <= centerY + pieceSize && Input.pointer.posY >= centerY - pieceSize && Input.pointer.posX >= queueLeft && Input.pointer.posX <= queueRight) && queueChain.size != 0) {
            // The touch is handled only when the queue holds at least one piece.
            queueChain.rewind();
            int index;
            Yumster piece;
            // Pointer mode takes the first piece whose span holds the pointer x; a piece in state
            // 2 gets an extra half slot on each side. index counts the pieces passed.
            if (!GameEngine.keyControl) {
                index = 0;
                while (true) {
                    piece = queueChain.next();
                    if (piece == null || (piece.state != 2 ? Input.pointer.posX > piece.posX >> 10 && Input.pointer.posX < (piece.posX >> 10) + pieceSize
                            : Input.pointer.posX > (piece.posX >> 10) - (pieceSize >> 1) && Input.pointer.posX < (piece.posX >> 10) + pieceSize + (pieceSize >> 1))) {
                        break;
                    }
                    index++;
                }
            } else {
                // Keypad mode takes the first piece in state 2, whatever the pointer position.
                index = 0;
                while (true) {
                    piece = queueChain.next();
                    if (piece == null || piece.state == 2) {
                        break;
                    }
                    index++;
                }
            }
            // Only a piece in state 2 can be discarded. It becomes state 3, and its stats[0] is
            // added to baseStats.
            if (piece != null && piece.state == 2) {
                playSound(18, 0);
                piece.setState(3);
                baseStats.add(piece.stats[0]);
                // Forward run: the pieces after the touched one join while they are in state 2.
                while (true) {
                    Yumster neighbour = queueChain.next();
                    if (neighbour == null || neighbour.state != 2) {
                        break;
                    }
                    baseStats.add(neighbour.stats[0]);
                    neighbour.setState(3);
                }
                // Backward run: index is decremented before each get, so it starts with the piece
                // just before the touched one and stops at the first that is missing or not in
                // state 2.
                while (true) {
                    ObjectList list = queueChain;
                    index--;
                    Yumster neighbour = list.get(index, true);
                    if (neighbour == null || neighbour.state != 2) {
                        return;
                    }
                    baseStats.add(neighbour.stats[0]);
                    neighbour.setState(3);
                }
            }
        }
    }

    /**
     * Fills the line at load, from right to left. A piece that gets no kind takes no slot, so the
     * placed pieces stay contiguous. kindUsed grows by each piece's amount, stats[1], for its
     * kind, stats[2].
     */
    private static void fillQueue() {
        int slotX = (queueLength - 1) * pieceSize + queueLeft;
        for (int index = 0; index < queueLength; index++) {
            if (assignKind(queuePool[index])) {
                kindUsed[queuePool[index].stats[2]] += queuePool[index].stats[1];
                queuePool[index].setPosition(slotX << 10, centerY << 10);
                queueChain.add(queuePool[index]);
                slotX -= pieceSize;
            }
        }
        // If the first fill already used the whole quota, the queue is marked exhausted.
        if (countRemaining() <= 0) {
            queueExhausted = true;
        }
    }

    /**
     * Takes a free pool piece, gives it a kind and puts it one slot left of the current head, or
     * at queueLeft on an empty chain. Returns false when no piece is free or assignKind refuses.
     */
    private static boolean launchNextUnit() {
        // The pool is searched from its last index down.
        int index = queuePool.length - 1;
        int found;
        while (true) {
            if (index < 0) {
                found = 0;
                break;
            }
            if (queuePool[index].state == 0) {
                found = 1;
                break;
            }
            index--;
        }
        boolean pushed;
        if (found != 0 && assignKind(queuePool[index])) {
            kindUsed[queuePool[index].stats[2]] += queuePool[index].stats[1];
            if (queueChain.size > 0) {
                queuePool[index].setPosition(queueChain.next().posX - (pieceSize << 10), centerY << 10);
            } else {
                queuePool[index].setPosition(queueLeft << 10, centerY << 10);
            }
            queueChain.rewind();
            queueChain.add(queuePool[index]);
            // Launching the last of the quota marks the queue exhausted and stops the background
            // emitter.
            if (countRemaining() <= 0) {
                queueExhausted = true;
                background.stop();
            }
            pushed = true;
        } else {
            pushed = false;
        }
        return pushed;
    }

    // Picks the order of kinds for the queue: first kinds still present on the board, then the level's kind sequence.
    private static void planQueueKinds() {
        // Runs only when typeQueue exists and some quota is left. typeQueueSize is set to that
        // quota even if planning stops early.
        if (typeQueue != null && countRemaining() != 0) {
            int count = countRemaining();
            typeQueueSize = count;
            int cursor = kindSchedulePos;
            if (count != 0) {
                // planned starts as a copy of kindUsed, so a kind is planned only up to its quota.
                int[] planned = new int[kindUsed.length];
                // Room for 54 entries, one per cell of the 9 x 6 or 6 x 9 grid.
                int[] onBoard = new int[54];
                for (int kind = kindUsed.length - 1; kind >= 0; kind--) {
                    planned[kind] = kindUsed[kind];
                }
                int row = grid.length - 1;
                int boardCount = 0;
                for (; row >= 0; row--) {
                    for (int column = grid[row].length - 1; column >= 0; column--) {
                        if (grid[row][column] != null && !grid[row][column].isIdle()) {
                            onBoard[boardCount] = grid[row][column].stats[42];
                            boardCount++;
                        }
                    }
                }
                int filled = 0;
                int wraps = 0;
                while (filled < count) {
                    if (boardCount > 0) {
                        // A random one of the first boardCount entries is tried, then boardCount
                        // shrinks by one, so the last entry drops out of range whichever was
                        // picked. A kind without quota left is skipped.
                        int kind = onBoard[Math.abs(random.nextInt() % boardCount)];
                        boardCount--;
                        if (kindQuota[kind] - planned[kind] > 0) {
                            typeQueue[filled] = (byte) kind;
                            planned[kind]++;
                            filled++;
                        }
                        continue;
                    }
                    // kindSchedule is read as 100 entries. One wrap extends the sequence; a second
                    // wrap ends planning with typeQueue partly filled.
                    if (cursor >= 100) {
                        if (wraps == 1) {
                            return;
                        }
                        cursor -= 100;
                        fillRandomTable();
                        wraps++;
                    }
                    // Entries of -1 in kindSchedule are skipped.
                    if (kindSchedule[cursor] != -1 && kindQuota[kindSchedule[cursor]] - planned[kindSchedule[cursor]] > 0) {
                        typeQueue[filled] = kindSchedule[cursor];
                        planned[kindSchedule[cursor]]++;
                        filled++;
                    }
                    cursor++;
                }
            }
        }
    }

    /**
     * Sum over kinds of quota minus used: the creatures not yet put into queue pieces. Example:
     * quotas 10 and 6 with 4 and 6 used give 6.
     */
    private static int countRemaining() {
        int kind = kindUsed.length - 1;
        int total = 0;
        for (; kind >= 0; kind--) {
            total += kindQuota[kind] - kindUsed[kind];
        }
        return total;
    }

    // Takes the front queue piece and spawns its creatures; pieces in state 2 are discarded for points instead.
    private static void feedFromQueue() {
        // pick(false) gives the piece that updateQueue found past queueRight.
        Yumster piece = queueChain.pick(false);
        if (piece != null) {
            if (piece.state != 2) {
                int left = piece.stats[1];
                // A board that is already full goes straight to advanceStage(1) before anything is
                // placed.
                if (activeCount == blockCount) {
                    advanceStage(1, false);
                }
                // One try per creature in the piece; left ends as the number that could not be
                // placed. The loop stops early once the board fills.
                for (int attempt = piece.stats[1] - 1; attempt >= 0; attempt--) {
                    // Each creature becomes a bonus creature with probability bonusChance out of
                    // FixedPoint.UNIT.
                    if (bonusChance > 0 && random.nextInt(FixedPoint.ONE) < bonusChance) {
                        if (placeNewPiece(piece.stats[2], false, true)) {
                            left--;
                        }
                    } else if (spawnRandom(piece.stats[2], false, true)) {
                        left--;
                    }
                    if (blockCount == activeCount) {
                        break;
                    }
                }
                // Once the queue is exhausted, recycled pieces no longer move the bar.
                if (!queueExhausted) {
                    int previousFraction = barFraction;
                    // Only creatures actually spawned move the bar. Whole 1024 units carry into
                    // barFill. Example: fraction 0, barStep 20480, 3 spawned gives 61440, so
                    // barFill += 60 and the fraction becomes 0.
                    barFraction = (piece.stats[1] - left) * barStep + previousFraction;
                    if (barFraction >= 1024) {
                        barFill += barFraction / 1024;
                        barFraction %= 1024;
                    }
                }
                queueChain.pick(false);
                queueChain.remove();
                queueChain.rewind();
                // After exhaustion the piece goes back in at the left: one slot before the head,
                // or two slots in from queueRight on an empty chain, so it keeps cycling.
                // Otherwise it returns to the pool as state 0.
                if (queueExhausted) {
                    if (queueChain.size == 0) {
                        piece.posX = queueRight - pieceSize * 2 << 10;
                    } else {
                        piece.posX = queueChain.next().posX - (pieceSize << 10);
                    }
                    queueChain.rewind();
                    queueChain.add(piece);
                } else {
                    piece.state = 0;
                }
            } else {
                // A piece in state 2 scores its stats[0] and frees its slot without spawning
                // anything.
                baseStats.add(piece.stats[0]);
                piece.state = 0;
                queueChain.remove();
                playSound(18, 0);
            }
            queueChain.rewind();
        }
    }

    /**
     * Clears the per-round counters. cursorPoint and anchorPoint are set so that the min and max
     * in expandBounds start from the extremes.
     */
    private static void resetRound() {
        blockCount = 0;
        activeCount = 0;
        elapsedMs = 0L;
        comboTextTimer.assign(0);
        baseStats.assign(0);
        roundPoints.assign(0);
        stageEnded = false;
        introTimer = 0;
        rowIndex = 0;
        columnIndex = 0;
        cursorPoint.set(9999, 9999);
        anchorPoint.set(0, 0);
    }

    /**
     * Called each tick outside gameOver2 mode. It shows tutorial hints and later closes them,
     * under the conditions described below.
     */
    private static void updateStageLogic() {
        // This runs the tutorial hints for stageNumber - 1 of 0, 3 and 4. It needs hints enabled,
        // a nonzero state in this level's first stats entry, and bestSlot 0. shownHintId is compared
        // with hint numbers: while it equals a hint's number, that hint's branch is taken even
        // after it has been shown.
        if (SaveProfile.current.hintsOn) {
            if (SaveProfile.current.levelStats[levelOffset + stageNumber - 1][0].value() != 0) {
                if (bestSlot != 0) {
                    return;
                }
                switch (stageNumber - 1) {
                    case 0: {
                        if (SaveProfile.current.hintsShown[0] && shownHintId != 0) {
                            if ((!SaveProfile.current.hintsShown[1] && hintClosed) || shownHintId == 1) {
                                // hintFrames counts ms, at 40 per tick.
                                hintFrames += 40;
                                if (!SaveProfile.current.hintsShown[1]) {
                                    // Hint 1 waits for an active object with palette 2 in state 0
                                    // whose sprite is playing.
                                    for (int i = activeObjects.length - 1; i >= 0; i--) {
                                        if (activeObjects[i].state == 0 && activeObjects[i].sprite.playing && activeObjects[i].palette == 2) {
                                            showHint(1);
                                            hintFrames = 0;
                                            break;
                                        }
                                        
                                    }
                                } else if (hintFrames > 4000) {
                                    clearHints();
                                    hintFrames = 0;
                                }
                            } else {
                                if ((!SaveProfile.current.hintsShown[2] && hintClosed) || shownHintId == 2) {
                                    hintFrames += 40;
                                    if (!SaveProfile.current.hintsShown[2]) {
                                        for (int i = activeObjects.length - 1; i >= 0; i--) {
                                            if (activeObjects[i].state == 0 && activeObjects[i].palette == 6) {
                                                showHint(2);
                                                hintFrames = 0;
                                                break;
                                            }
                                            
                                        }
                                        
                                    } else {
                                        if (hintFrames > 4000) {
                                            clearHints();
                                            hintFrames = 0;
                                        }
                                    }
                                } else if (SaveProfile.current.hintsShown[2] && SaveProfile.current.hintsShown[1] && SaveProfile.current.hintsShown[0]) {
                                    // Hints 3, 5, 4 and 6 are reached only after hints 0, 1 and 2
                                    // have all been shown. Hints 3, 5 and 6 each appear 2000 ms
                                    // after their step starts.
                                    if ((!SaveProfile.current.hintsShown[3] && hintClosed) || shownHintId == 3) {
                                        hintFrames += 40;
                                        if (!SaveProfile.current.hintsShown[3]) {
                                            if (hintFrames > 2000) {
                                                showHint(3);
                                                hintFrames = 0;
                                            }
                                        } else {
                                            if (hintFrames > 4000) {
                                                clearHints();
                                                hintFrames = 0;
                                            }
                                        }
                                    } else {
                                        if ((!SaveProfile.current.hintsShown[5] && hintClosed) || shownHintId == 5) {
                                            hintFrames += 40;
                                            
                                            if (!SaveProfile.current.hintsShown[5]) {
                                                if (hintFrames > 2000) {
                                                    showHint(5);
                                                    hintFrames = 0;
                                                }
                                            } else {
                                                if (hintFrames > 4000) {
                                                    clearHints();
                                                    hintFrames = 0;
                                                }
                                            }
                                        } else {
                                            if ((!SaveProfile.current.hintsShown[4] && hintClosed) || shownHintId == 4) {
                                                hintFrames += 40;
                                                
                                                // Hint 4 highlights the first queue piece in state
                                                // 2, at its position plus its stats[3] and stats[4]
                                                // offsets.
                                                if (!SaveProfile.current.hintsShown[4]) {
                                                    queueChain.rewind();
                                                    Yumster obj;
                                                    while ((obj = queueChain.next()) != null) {
                                                        if (obj.state == 2) {
                                                            int aimX = (obj.posX >> 10) + obj.stats[3];
                                                            int aimY = (obj.posY >> 10) + obj.stats[4];
                                                            highlightArea(aimX, aimY, pieceSize, pieceSize);
                                                            showHint(4);
                                                            break;
                                                        }
                                                        
                                                    }
                                                } else {
                                                    // Unlike hints 1, 2, 3 and 5, hints 4 and 6 call
                                                    // clearHints without waiting for 4000.
                                                    clearHints();
                                                    hintFrames = 0;
                                                }
                                            } else {
                                                if ((!SaveProfile.current.hintsShown[6] && hintClosed) || shownHintId == 6) {
                                                    hintFrames += 40;
                                                    
                                                    if (!SaveProfile.current.hintsShown[6]) {
                                                        if (hintFrames > 2000) {
                                                            showHint(6);
                                                            hintFrames = 0;
                                                        }
                                                    } else {
                                                        clearHints();
                                                        hintFrames = 0;
                                                    }
                                                }
                                            }
                                        }
                                        
                                    }
                                }
                            }
                        } else {
                            hintFrames += 40;
                            if (!SaveProfile.current.hintsShown[0]) {
                                for (int i = activeObjects.length - 1; i >= 0; i--) {
                                    if (activeObjects[i].palette == 6) {
                                        showHint(0);
                                        hintFrames = 0;
                                        break;
                                    }
                                    
                                }
                                
                            } else {
                                if (hintFrames > 4000) {
                                    clearHints();
                                    hintFrames = 0;
                                }
                            }
                        }
                        break;
                    }
                    
                    case 3: {
                        
                        // Hint 16 is shown when any palette 5 object exists. Hint 17 follows for
                        // one in state 0 with stats[84] == 1. While shownHintId is 16 after hint 16,
                        // clearHints waits for a palette 5 object in state 2.
                        if (SaveProfile.current.hintsShown[16] && shownHintId != 16) {
                            if ((!SaveProfile.current.hintsShown[17] && hintClosed) || shownHintId == 17) {
                               if (!SaveProfile.current.hintsShown[17]) {
                                   for (int i = activeObjects.length - 1; i >= 0; i--) {
                                       if (activeObjects[i].palette == 5 && activeObjects[i].state == 0 && activeObjects[i].stats[84] == 1) {
                                           showHint(17);
                                           break;
                                       }
                                       
                                   }
                                   
                               } else {
                                   clearHints();
                               }
                            }
                        } else if (!SaveProfile.current.hintsShown[16]) {
                            for (int i = activeObjects.length - 1; i >= 0; i--) {
                                if (activeObjects[i].palette == 5) {
                                    showHint(16);
                                    break;
                                }
                                
                            }
                            
                        } else {
                            for (int i = activeObjects.length - 1; i >= 0; i--) {
                                if (activeObjects[i].state == 2 && activeObjects[i].palette == 5) {
                                    clearHints();
                                    break;
                                }
                                
                            }
                            
                        }
                        
                        break;
                    }
                    
                    case 4: {
                        
                        // Hint 25 is shown once dropCount is nonzero. While shownHintId is 25 after
                        // it, clearHints waits for activeFlags[0].
                        if (SaveProfile.current.hintsShown[25] && shownHintId != 25) {
                        } else if (!SaveProfile.current.hintsShown[25]) {
                            if (dropCount != 0) {
                                showHint(25);
                            }
                        } else if (activeFlags[0]) {
                            clearHints();
                        }
                        break;
                    }
                    
                }
                
            }
        }
    }

    /**
     * Returns the first index marked in visitedFlags and resets the
     * related counters, or -1 if none is marked.
     */
    private static int findFirstVisited() {
        // Scans from index 0, so the lowest pending achievement is chosen.
        for (int i = 0; i < visitedFlags.length; i++) {
            if (visitedFlags[i] == 1) {
                bufferPos = 0;
                introTimer = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * True while any achievement is still flagged to be shown.
     */
    private static boolean isMenuActive() {
        for (int i = 0; i < visitedFlags.length; i++) {
            if (visitedFlags[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draw a stretch from left, middle & right
     */
    private static final int drawFrame(Graphics g, int lFrame, int mFrame, int rFrame, int x, int y, int width) {

        // Fills width pixels from x with a left cap, a right cap and repeated middle tiles, and
        // returns the x just past the drawn bar.
        int lWidth = SpriteAnimation.getFrameWidth(lFrame, 0); // Left
        int mWidth = SpriteAnimation.getFrameWidth(mFrame, 0); // Middle
        // Number of whole middle tiles that fit between the two caps.
        int cycles = (width - (lWidth << 1)) / mWidth;
        int rX = x + width - lWidth;

        // Left
        SpriteAnimation.drawFrame(g, x, y, lFrame, 0, 0, 4, 16);
        x += lWidth;
        // Right
        SpriteAnimation.drawFrame(g, rX, y, rFrame, 0, 0, 4, 16);
        // The tile count is rounded up to an even number and half of it is drawn from each end, so
        // the two runs meet instead of leaving a gap. Example: width 100, caps 10 and middle 16
        // give cycles 5, count 6 and three tiles from each end.
        int count = cycles + 1;
        int half = 0;
        if (count % 2 == 0) {
            half = count >> 1;
        } else {
            count++;
            half = count >> 1;
        }
        // Middle, filled from both ends
        for (int i = 0; i < half; i++) {
            SpriteAnimation.drawFrame(g, x + (i * mWidth), y, mFrame, 0, 0, 4, 16);
            SpriteAnimation.drawFrame(g, rX - (i * mWidth), y, mFrame, 0, 0, 8, 16);
        }
        // x was already moved past the left cap, so this equals the original x plus width, where a
        // following segment can start.
        return x + (width - lWidth);
    }

    /**
     * Find the nearest object in the pressed direction: first on the same
     * row or column, then anywhere in that direction.
     */
    public static final Yumster findNearestObject(int x, int y, Yumster[] arr) {
        // Pass 0 keeps only objects on the same row or column. Pass 1 runs only when pass 0 found
        // nothing, and ranks by distance along the pressed axis, then by the perpendicular offset.
        int objX = 0;
        int objY = 0;
        int value = 9999;
        int yOffset = 9999;
        Yumster result = null;
        int xPosElem;
        int yPosElem;
        Yumster obj;
        for (int j = 0; j < 2; j++) {
            value = 9999;
            yOffset = 9999;
            for (int i = arr.length - 1; i >= 0; i--) {
                obj = arr[i];
                switch (obj.kindCode) {
                    // Kind-1 creatures in state 0 with stats[6] 0 are skipped. In state 3 they are
                    // placed at the first entry of their combos list, and skipped when that is the
                    // current spot.
                    case 1:                        
                        if (obj.state == 0 && obj.stats[6] == 0) {
                            continue;
                        }
                        if (obj.state == 3) {
                            // check what is under this object
                            Yumster under = combos[i].get(0, true);
                            if (under != null) {
                                objX = under.stats[3];
                                objY = under.stats[4];
                            }
                            if (objX == x && y == objY) {
                                continue;
                            }
                        } else {
                            objX = obj.stats[2];
                            objY = obj.stats[3];
                        }
                        break;
                    case 6:
                        // Kinds 6 and 7 are never picked from boardUnits. They are also not picked
                        // once activeFlags[5] is set, which onFlagTriggered does for the bonus at
                        // index 5.
                        if (obj.stats[24] == 1 && (activeFlags == null || activeFlags[5] == false) && arr != boardUnits) {
                            objX = obj.posX;
                            objY = obj.posY;
                        } else {
                            continue;
                        }
                        break;
                    case 7:
                        if (obj.state == 2 && (activeFlags == null || activeFlags[5] == false) && arr != boardUnits) {
                            objX = obj.posX;
                            objY = obj.posY;
                        } else {
                            continue;
                        }
                        break;
                    // Kind 2 uses stats[1] and stats[2] as its position; kinds without a case are
                    // never chosen.
                    case 2:
                        objX = obj.stats[1];
                        objY = obj.stats[2];
                        break;
                    default:
                        continue;
                }

                if ((Input.leftPressed && objX < x)) {
                    if (j == 0 && objY != y) {
                        continue;
                    }
                    if (x - objX <= value) {
                        value = x - objX;
                        if (j == 0) {
                            result = obj;
                        } else {
                            yPosElem = Math.abs(objY - y);
                            if (yPosElem < yOffset) {
                                yOffset = yPosElem;
                                result = obj;
                            }
                        }
                    }
                } else if ((Input.rightPressed && objX > x)) {
                    if (j == 0 && objY != y) {
                        continue;
                    }
                    if (objX - x <= value) {
                        value = objX - x;
                        if (j == 0) {
                            result = obj;
                        } else {
                            yPosElem = Math.abs(y - objY);
                            if (yPosElem < yOffset) {
                                yOffset = yPosElem;
                                result = obj;
                            }
                        }
                    }
                } else if ((Input.upPressed && objY < y)) {
                    // For up and down, kind 2 is exempt from the same-column rule of pass 0.
                    if (obj.kindCode != 2 && j == 0 && objX != x) {
                        continue;
                    }
                    if (y - objY <= yOffset) {
                        yOffset = y - objY;
                        if (j == 0) {
                            result = obj;
                        } else {
                            xPosElem = Math.abs(x - objX);
                            if (xPosElem < value) {
                                value = xPosElem;
                                result = obj;
                            }
                        }
                    }
                } else if (Input.downPressed && objY > y) {
                    if (obj.kindCode != 2 && j == 0 && objX != x) {
                        continue;
                    }
                    if (objY - y <= yOffset) {
                        yOffset = objY - y;
                        if (j == 0) {
                            result = obj;
                        } else {
                            xPosElem = Math.abs(objX - x);
                            if (xPosElem < value) {
                                value = xPosElem;
                                result = obj;
                            }
                        }
                    }
                }
            }
            if (result != null) {
                break;
            }
            
        }
        
        return result;
        
    }
    

    /**
     * Formats milliseconds as m:ss
     * @param time
     */
    public static String formatTime(long time) {
    	// Example: 65000 ms gives "1:05", and 600000 gives "10:00".
    	int min = (int) (time / 1000 / 60);
    	int sec = (int) (time / 1000 % 60);
    	return (sec >= 10) ? min + ":" + sec : min + ":0" + sec;
    }
    
    private static String formatClockTime(long time, String format) {
    	int min = (int) (time / 1000 / 60);
    	int sec = (int) (time / 1000 % 60);
    	return (sec >= 10) ? min + ":" + sec : min + ":0" + sec;
    }
    
    /**
     * Must run before loadLevel, since resetRound writes cursorPoint and anchorPoint and every
     * random choice uses random.
     */
    public static final void initialize() {

        Yumster.loadBoxTable("/objectBBox");
        // Config keys that loadTimings later reads as timers.
        recordNames = FixedPoint.stringTable;
        cursorPoint = new FixedPoint(9999, 9999);
        anchorPoint = new FixedPoint(0, 0);        
        playerArea = new FixedPoint(GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 2);
        recordCache = ConfigLoader.properties;
        random = new Random();
    }
    
    /**
     * Returns the index of the object with the given id in one of the
     * three object lists, or -1.
     */
    public static int indexOfObjectId(int id, int objType) {
        // objType 0, 1 and 2 choose activeObjects, boardUnits and backUnits. The search runs from
        // the end, so the highest index with a matching uid wins.
        Yumster[] arr = null;
        switch (objType) {
            case 0: arr = activeObjects;    break;
            case 1: arr = boardUnits;         break;
            case 2: arr = backUnits;        break;
        }
        int result = -1;
        for (int i = arr.length - 1; i >= 0; i--) {
            if (id == arr[i].uid) {
                result = i;
                break;
            }
            
        }
        return result;
        
    }


    /**
     * Wraps u into x rows of width x and adds the column of maxU
     */
    private static final int wrapIndex(int maxU, int u, int x) {
        // Example with x 3: row 1, column 4 gives 3 + 1 = 4, and row 4, column 4 gives (4 % 3) * 3
        // + 1 = 4, so the pattern repeats every three rows and columns.
        if (u < x) {
            return (x * u) + maxU % x;
        }
        return ((u % x) * x) + maxU % x;
    }
    

    
    /**
     * Starts an effect in a free emitter; returns its index or -1
     */
    public static final int spawnParticle(int effectId, int x, int y, int isForeground) {        
        // Uses the highest free emitter of the five, and returns -1 without effect when all are
        // busy.
        int ind = findFreeEffect();
        if (ind == -1) {
            return -1;
        }
        spawnEntity(effects[ind], effectId, x, y, isForeground);
        return ind;
        
    }
    
    /**
     * Linear value mapping calculator
     * perform linear inter/extrapolation to compute Y value by given X
     */
    public static int interpolate(int aVal, int bVal, int val, int maxVal, int minVal) {       
        // Returns a 10-bit fixed value that equals maxVal << 10 when aVal equals bVal and moves
        // linearly toward minVal as aVal approaches val. angleOf returns 0 when bVal equals val,
        // which avoids a zero divisor.
        return ((maxVal << 10) + ((minVal - maxVal) * angleOf(aVal, bVal, val))); 
    }

    

    /**
     * Binary search in an array sorted in descending order
     */
    public static final int binarySearchIndex(int x, int size, int[] arr) {
        // Example: {9, 7, 4, 1} with x 4 checks 7, moves right, then finds 4 at index 2. Absent
        // values give -1.
        int indexA = 0;
        int indexB = size - 1;
        while (indexA <= indexB) {
            int curIndex = (indexA + indexB) / 2;
            if (arr[curIndex] > x) {
                indexA = curIndex + 1;
            } else if (arr[curIndex] < x) {
                indexB = curIndex - 1;
            } else {
                return curIndex;
            }
            
        }
        return -1;
        
    }
    

    /**
     * Index of the nearest menu anchor in the pressed direction
     */
    private static int findNearestAnchor(int x, int y, int[][] w) {
        // Returns the closest anchor in the pressed direction, or index 0 when none qualifies. In
        // states 6 and 9 anchors are button centres and locked slots are skipped; in state 17 they
        // are rectangle centres and the last entry is left out.
        int xPosElem = 0;
        int yPosElem = 0;
        int dist = 9999;
        int index = 0;
        
        int checkLength = (GameEngine.state == 17) ? (w.length - 1) : w.length;
        for (int i = 0; i < checkLength; i++) {
            switch (GameEngine.state) {
                case 6:
                case 9:
                    xPosElem = w[i][0];
                    yPosElem = w[i][1];
                    int idx = GameConstants.thirdIds[i];
                    xPosElem += SpriteAnimation.getFrameWidth(idx, 0) >> 1;
                    yPosElem += SpriteAnimation.getFrameHeight(idx, 0) >> 1;
                    if (SaveProfile.current.slotStates[i] == 1 || (x == xPosElem && y == yPosElem)) {
                        continue;
                    }
                
                    break;
                case 17:
                    xPosElem = w[i][0] + (w[i][2] >> 1);
                    yPosElem = w[i][1] + (w[i][3] >> 1);
                    if (x == xPosElem && y == yPosElem) {
                        continue;
                    }
                
                    break;
            }
            // Anchors behind the pressed direction are skipped. An anchor level with the current
            // point on that axis still counts.
            if ((Input.leftPressed && xPosElem > x) || (Input.rightPressed && xPosElem < x) || (Input.downPressed && yPosElem < y) || (Input.upPressed && yPosElem > y)) {
                continue;
            }
            int distOut = FixedPoint.distanceInt(x, y, xPosElem, yPosElem);
            if (distOut < dist) {
                dist = distOut;
                index = i;
            }
            
        }
        
        return index;
        
    }

    

    /**
     * Shows a text bubble in the first free slot; returns the slot index or -1
     */
    public static final int spawnBubble(int font, String text, int x, int y, boolean blink, int anchor) {
        // Takes the free bubble with the highest index. The return value is -1 when every bubble
        // is active or closing.
        Bubble b = null;
        int index;
        for (index = particles.length - 1; index >= 0; index--) {
            if (!particles[index].active && !particles[index].closing) {
                b = particles[index];
                break;
            }
        }
                
        if (b != null) {
            b.show(text, font, x, y);
            if (blink) {
                b.startBlink(25, 1500);
                b.blinking = true;
                b.blinkCount = GameConstants.levelCounts.length;
                b.blinkTime = 1500;
            }
            
            b.active = true;
            b.anchor = anchor;
        }
        
        return index;
        
    }
    
    /**
     * Marks the bonus with the given id as collected and applies its effect
     */
    public static final void onFlagTriggered(int u) {
        // An id not found in bonusIds falls back to slot 0.
        int flagInd;
        for (flagInd = bonusIds.length - 1; flagInd >= 0 && u != bonusIds[flagInd]; flagInd--);
        if (flagInd < 0) {
            flagInd = 0;
        }
        
        activeFlags[flagInd] = true;
        dropCount--;
        
        if (dropCount < 0) {
            dropCount = 0;
        }
        
        int k;
        
        switch (flagInd) {
            case 1: {                
                for (k = activeObjects.length - 1; k >= 0; k--) {
                    activeObjects[k].flashOn();
                }
                
                break;
            }
            case 5: {
                int particleInd = spawnParticle(9, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0);
                // Bonus 5 starts the effect on every kind 6 or 7 object in boardUnits, between
                // starting and stopping particle 9.
                for (k = boardUnits.length - 1; k >= 0; k--) {
                    if (boardUnits[k].kindCode == 6 || boardUnits[k].kindCode == 7) {
                        boardUnits[k].startEffect();
                    }
                    
                }
                stopEffect(particleInd);
                redrawNeeded = true;
                break;
            }
            case 6: {
                int particleInd = spawnParticle(8, 0, startPoint.posY, 0);
                stopEffect(particleInd);
                break;
            }
            
        }
        
        // placeBonus counted the bonus in activeCount, so triggering it releases that count.
        activeCount--;
        
    }

    /**
     * Starts moving the camera when the given area is not fully on screen
     */
    private static void startCameraMove(int x, int y, int width, int height, int u, int x1, int band) {
        // A move starts only when the area sticks out: left of 0, above the top band x1, past
        // screenWidth, or below screenHeight minus band.
        if (x < 0 || y < x1 || x + width > GameScreen.screenWidth || y + height > GameScreen.screenHeight - band) {
            // The start is (u, x1) and the goal is (x, y). panStartY holds
            // the start y and panTargetY the goal y.
            panStartX = u;
            panStepX = u;
            panStartY = x1;
            panStepY = x1;
            panTargetX = x;
            panTargetY = y;
            panDirY = panTargetY - panStartY;
            panBackDirX = panStartX - panTargetX;
            // panDirY (y) and panBackDirX (x) are divided by the length of the move, so the step
            // in updateCameraMove has the same size in any direction.
            int magnitude = FixedPoint.sqrtFixed((panDirY * panDirY + panBackDirX * panBackDirX) << 10);
            panDirY = FixedPoint.divFixed(panDirY << 10, magnitude);
            panBackDirX = FixedPoint.divFixed(panBackDirX << 10, magnitude);
            panTicks = 0;
            panning = true;
        }
        
    }
    
    public static final void updateCamera(int dx, int dy, boolean mapMode) {
        int topBorder = 0;
        int bottomBorder = 0;

        // In mapMode the top and bottom margins come from the menu groups while the map screen is
        // redrawing, and otherwise from the heights of frames 1091 and 1057.
        if (mapMode) {
            if (MenuScreen2.redrawNeeded && MenuScreen2.screenId == 6) {
                topBorder = MenuScreen2.groupInfo[0][3];
                bottomBorder = MenuScreen2.groupInfo[1][3];
            } else {
                topBorder = SpriteAnimation.getFrameHeight(1091, 0);
                bottomBorder = SpriteAnimation.getFrameHeight(1057, 0);
            }
        
        }
        
        int i;
        
        // Stored points and rectangles always equal their base plus the current offset: this loop
        // removes the old offset and the last loop adds the new one.
        for (i = cameraLayers.length - 1; i >= 0; i--) {
            FixedPoint.shiftPoints(cameraLayers[i], -cameraOffsetX, -cameraOffsetY, 1);
            buttonRects[i][0] += -cameraOffsetX;
            buttonRects[i][1] += -cameraOffsetY;
            // With mapMode, entries 2 and 3 are shifted as a second point. Without it they are left
            // untouched.
            if (mapMode) {
                buttonRects[i][2] += -cameraOffsetX;
                buttonRects[i][3] += -cameraOffsetY;
            }
            
            
        }
        // The offset moves against the delta, so a positive delta moves the content left or up.
        cameraOffsetX -= dx;
        cameraOffsetY -= dy;
        
        // mapWidth serves as the content width here. If it fits on screen it is centred. The
        // shift applies after the subtraction, e.g. (240 - 200) >> 1 = 20. Otherwise the offset is
        // kept between screenWidth - mapWidth and 0.
        if (mapWidth <= GameScreen.screenWidth) {
            cameraOffsetX = GameScreen.screenWidth - mapWidth >> 1;
            // Zeroing dx on a clamped axis means cameraTarget below gets no shift on that axis.
            dx = 0;
        } else {
            if (cameraOffsetX > 0) {
                cameraOffsetX = 0;
                dx = 0;
            } else {
                if (mapWidth + cameraOffsetX <= GameScreen.screenWidth) {
                    cameraOffsetX = GameScreen.screenWidth - mapWidth;
                    dx = 0;
                }
                
            }
            
        }
        
        
        // mapHeight serves as the content height, measured against the room left between
        // topBorder and bottomBorder. When it fits, it is centred only with mapMode and sits at 0
        // otherwise.
        if (mapHeight <= GameScreen.screenHeight - topBorder - bottomBorder) {
            if (mapMode) {
                cameraOffsetY = GameScreen.screenHeight - mapHeight >> 1;
            } else {
                cameraOffsetY = 0;
            }
            dy = 0;
        } else {
            if (cameraOffsetY > topBorder) {
                cameraOffsetY = topBorder;
                dy = 0;
            } else {
                if (mapHeight + cameraOffsetY <= GameScreen.screenHeight - bottomBorder) {
                    cameraOffsetY = GameScreen.screenHeight - bottomBorder - mapHeight;
                    dy = 0;
                }
                
            }
            
        }
                
        // cameraTarget moves by the requested delta, not by the clamped offset, and only with mapMode.
        if (mapMode && cameraTarget != null) {
            cameraTarget.translate(-dx, -dy);
        }
        
        for (i = cameraLayers.length - 1; i >= 0; i--) {
            FixedPoint.shiftPoints(cameraLayers[i], cameraOffsetX, cameraOffsetY, 1);
            buttonRects[i][0] += cameraOffsetX;
            buttonRects[i][1] += cameraOffsetY;
            if (mapMode) {
                buttonRects[i][2] += cameraOffsetX;
                buttonRects[i][3] += cameraOffsetY;
            }
            
        }
        
    }
    
    /**
     * Steps the camera towards the target set by startCameraMove
     */
    private static void updateCameraMove(int x1, int y1, int x2, int y2, int c, int isCloseBtnPressed, boolean e) {
        // Each call steps a fixed distance from the start point (panStartX, panStartY) along
        // the direction stored by startCameraMove. That step, not an accumulated one, is passed to
        // updateCamera as the camera delta.
        if (panning) {
            // Each call advances 10 pixels along the stored direction.
            panTicks += 10;
            
            panStepX = panStartX + (panBackDirX * -10 >> 10);
            panStepY = panStartY + (panDirY * 10 >> 10);
            // A product below zero means the step went past the goal on that axis. The position is
            // then snapped to the goal (panTargetX, panTargetY) and the move ends. Example: start
            // 0, goal 5, step 10 gives (5 - 0) * (5 - 10) = -25.
            if ((panTargetX - panStartX) * (panTargetX - panStepX) < 0 || (panTargetY - panStartY) * (panTargetY - panStepY) < 0) {
                panStepX = panTargetX;
                panStepY = panTargetY;
                panning = false;
            } else {
                // The move also stops once the area is fully on screen again, using the same
                // bounds as startCameraMove.
                if (x1 >= 0 && y1 >= c && x1 + x2 <= GameScreen.screenWidth && y1 + y2 <= GameScreen.screenHeight - isCloseBtnPressed) {
                    panning = false;
                }
            }
            
            updateCamera(panStepX - panStartX, panStepY - panStartY, e);
        }
        
    }
    

    /**
     * Action 0 finishes the stage and records it. Action 1, used when the board is full, switches
     * to state 8 and menu screen 7. In gameOver2 mode every call takes the finishing path.
     */
    public static final void advanceStage(int action, boolean skipped) {
        switch (gameOver2 ? 0 : action) {
            case 0:
                {
                    stageEnded = true;
                    // Creatures still in state 2 switch to state 8.
                    for (int i = 0; i < activeObjects.length; i++) {
                        if (activeObjects[i].state == 2) {
                            activeObjects[i].setState(8);
                        }
                    }
                    if (!gameOver2 && stageNumber > 5 && Main.instance.frameSkip > 0) {
                        Main.scene = Main.scene.linkedScreen;
                    }
                    for (int i = 0; i < combos.length; i++) {
                        combos[activeObjects[i].stats[7]].reset();
                        if (activeObjects[i].state == 3) {
                            combos[activeObjects[i].stats[7]].getCounter().assign(-1);
                        } else {
                            combos[activeObjects[i].stats[7]].release();
                        }
                    }
                    if (activeEffectSlot != -1 && effects[activeEffectSlot].active) {
                        startEffect(activeEffectSlot);
                    }
                    introTimer = 0;
                    columnIndex = 0;
                    // The time bonus is given only when the stage ends in less than timeBonusLimitMs ms
                    // and not in gameOver2 mode.
                    if (!gameOver2 && elapsedMs < timeBonusLimitMs) {
                        spawnBubble(2, "+" + timeBonus, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, true, 3);
                        roundPoints.add(timeBonus);
                    }
                    if (!gameOver2) {
                        // The record is rewritten when the level was never completed (entry 0
                        // nonzero) or the new stageScore beats the stored score. The entries are 0
                        // state, 1 time, 2 score, 3 count, 4 bonus points and 5 grade. A skipped
                        // stage stores zeros and always ends with grade 1.
                        if (SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][0].value() != 0 || stageScore().value() > SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][2].value()) {
                            SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][0].assign(0);
                            SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][1].assign(skipped ? 0 : (int) elapsedMs);
                            SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][2].assign(skipped ? 0 : stageScore().value());
                            SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][3].assign(skipped ? 0 : totalCount());
                            updateAchievement(SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][3].value(), 6);
                            SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][4].assign(skipped ? 0 : roundPoints.value());
                            int levelScore = SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][2].value();
                            int rating;
                            if (levelScore < ratingScoreLow) {
                                ratingScoreMid -= ratingScoreLow;
                                int delta = levelScore - ratingScoreLow;
                                if (ratingScoreMid == 0) {
                                    ratingScoreMid = 1;
                                }
                                // Both rating formulas change the level's own thresholds:
                                // ratingScoreMid loses ratingScoreLow here and ratingScoreHigh loses ratingScoreMid
                                // below, so running this block twice without reloading the level
                                // gives a different rating. Example: ratingScoreLow 100, ratingScoreMid 200
                                // and score 50 give ratingScoreMid 100, delta -50 and rating -50 * 410
                                // / 100 + 204 = -1.
                                rating = delta * 410 / ratingScoreMid + 204;
                            } else {
                                ratingScoreHigh -= ratingScoreMid;
                                int delta = levelScore - ratingScoreMid;
                                if (ratingScoreHigh == 0) {
                                    ratingScoreHigh = 1;
                                }
                                // Example: ratingScoreMid 200, ratingScoreHigh 400 and score 300 give
                                // ratingScoreHigh 200, delta 100 and rating 100 * 206 / 200 + 614 = 717.
                                // A divisor that comes out zero is replaced by 1 just above.
                                rating = delta * 206 / ratingScoreHigh + 614;
                            }
                            // The clamp keeps the rating at 614 or more, so grade 2 needs a rating
                            // above 614. In the upper branch that means delta * 206 /
                            // (ratingScoreHigh - ratingScoreMid) must reach at least 1.
                            if ((rating < 614 ? 614 : rating) <= 614) {
                                SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][5].assign(1);
                                // Grade 1 resets achievement 4's progress, and a fresh grade 2
                                // adds one to it.
                                updateAchievement(-1, 4);
                            } else {
                                SaveProfile.current.levelStats[levelOffset + (stageNumber - 1)][5].assign(skipped ? 1 : 2);
                                if (!skipped) {
                                    updateAchievement(1, 4);
                                }
                            }
                            SaveProfile.current.adventureTotals[0].assign(0);
                            SaveProfile.current.adventureTotals[1].assign(0);
                            SaveProfile.current.adventureTotals[2].assign(0);
                            // Totals add each level's stats in order and stop at the first locked
                            // level, whose entry 0 is 1.
                            for (int i = 0; i < SaveProfile.current.levelStats.length && SaveProfile.current.levelStats[i][0].value() != 1; i++) {
                                SaveProfile.current.adventureTotals[0].add(SaveProfile.current.levelStats[i][2].value());
                                SaveProfile.current.adventureTotals[1].add(SaveProfile.current.levelStats[i][3].value());
                                SaveProfile.current.adventureTotals[2].add(SaveProfile.current.levelStats[i][4].value());
                            }
                            updateAchievement(SaveProfile.current.adventureTotals[0].value(), 1);
                            updateAchievement(SaveProfile.current.adventureTotals[0].value(), 2);
                            updateAchievement(SaveProfile.current.adventureTotals[0].value(), 3);
                            // unlock the next level if it is still locked
                            if (levelOffset + stageNumber < SaveProfile.current.levelStats.length && SaveProfile.current.levelStats[levelOffset + stageNumber][0].value() == 1) {
                                SaveProfile.current.levelStats[levelOffset + stageNumber][0].assign(2);
                            }
                        }
                        if (!skipped) {
                            updateAchievement(-1, 0);
                        }
                        updateAchievement(1, 5);
                        int extraStages;
                        if (bestSlot == 0) {
                            extraStages = 1;
                        } else {
                            extraStages = 0;
                        }
                        // A continent is finished at stage 9, or stage 10 for slot 0, which has
                        // one more level. The next slot, if any, then becomes current with state
                        // 3.
                        if (stageNumber >= 9 + extraStages && SaveProfile.current.slotStates[bestSlot] != 0) {
                            SaveProfile.current.slotStates[bestSlot] = 0;
                            updateAchievement(1, 5);
                            SaveProfile.current.survivalStats[bestSlot][0].assign(0);
                            // Moving past the last slot undoes the increment and sets finished, so
                            // bestSlot always stays a valid index into slotStates.
                            bestSlot++;
                            if (bestSlot < SaveProfile.current.slotStates.length) {
                                SaveProfile.current.currentSlot = (byte) bestSlot;
                                SaveProfile.current.slotStates[bestSlot] = 3;
                            } else {
                                bestSlot--;
                                levelInProgress = true;
                            }
                        }
                    } else if (roundPoints.value() > SaveProfile.current.survivalStats[bestSlot][2].value()) {
                        SaveProfile.current.survivalStats[bestSlot][1].assign((int) elapsedMs);
                        SaveProfile.current.survivalStats[bestSlot][3].assign(totalCount());
                        SaveProfile.current.survivalStats[bestSlot][2].assign(roundPoints.value());
                        SaveProfile.current.survivalTotals[0].assign(0);
                        SaveProfile.current.survivalTotals[1].assign(0);
                        for (int i = 0; i < SaveProfile.current.survivalStats.length && SaveProfile.current.survivalStats[i][0].value() != 1; i++) {
                            SaveProfile.current.survivalTotals[0].add(SaveProfile.current.survivalStats[i][3].value());
                            SaveProfile.current.survivalTotals[1].add(SaveProfile.current.survivalStats[i][2].value());
                        }
                        updateAchievement(SaveProfile.current.survivalTotals[1].value(), 13);
                        updateAchievement(SaveProfile.current.survivalTotals[1].value(), 14);
                        updateAchievement(SaveProfile.current.survivalTotals[1].value(), 15);
                        newRecord = true;
                    }
                    SaveProfile.save();
                    labelText = ConfigLoader.get("LEVEL_COMPLITE");
                    int labelWidth = FontManager.measureWidth(3, labelText);
                    int firstX = GameScreen.screenWidth - labelWidth >> 1;
                    int firstY = GameScreen.screenHeight >> 1;
                    int splitIndex;
                    int secondY;
                    int secondX;
                    // a label wider than the screen is split at its last space into two lines
                    if (labelWidth > GameScreen.screenWidth) {
                        splitIndex = labelText.lastIndexOf(32);
                        String tail = labelText.substring(splitIndex + 1);
                        String head = labelText.substring(0, splitIndex);
                        firstX = GameScreen.screenWidth - FontManager.measureWidth(3, head) >> 1;
                        firstY = GameScreen.screenHeight - (FontManager.getLineHeight(3) << 1) >> 1;
                        secondX = GameScreen.screenWidth - FontManager.measureWidth(3, tail) >> 1;
                        secondY = GameScreen.screenHeight + (FontManager.getLineHeight(3) << 1) >> 1;
                        labelText = head + tail;
                    } else {
                        secondY = -1;
                        splitIndex = -1;
                        secondX = -1;
                    }
                    // One particle per letter. Letters at or after splitIndex belong to the second
                    // line, which holds because the space was removed from labelText.
                    blockSlots = new Particle[labelText.length()];
                    for (int i = 0; i < blockSlots.length; i++) {
                        blockSlots[i] = new Particle();
                        blockSlots[i].timer = 0;
                        // Each letter waits a random 100 to 500 in setScore's timer units before
                        // its first bounce; clearSlots feeds 160 per tick.
                        blockSlots[i].delay = randomBetween(100, 500);
                        blockSlots[i].moving = false;
                        if (splitIndex != -1 && splitIndex <= i) {
                            blockSlots[i].x = secondX;
                            blockSlots[i].baseY = secondY;
                            blockSlots[i].y = secondY;
                            secondX += FontManager.measureWidth(3, "" + labelText.charAt(i));
                        } else {
                            blockSlots[i].x = firstX;
                            blockSlots[i].baseY = firstY;
                            blockSlots[i].y = firstY;
                            firstX += FontManager.measureWidth(3, "" + labelText.charAt(i));
                        }
                    }
                    // The bar is shown full once the stage ends.
                    barFill = barWidth;
                    stopSounds(true);
                    sleepFor(50L);
                    if (!skipped) {
                        playSound(33, 0);
                    }
                    break;
                }
            case 1:
                GameEngine.state = 8;
                MenuScreen2.switchScreen(7);
                break;
            default:
                break;
        }
    }

    /**
     * Layer order: the board image, units not baked into it, effects, the HUD and queue where they
     * belong, the held-creature icon, active objects with eaters first, labels, sprites, HUD text,
     * bubbles, the level-complete letters and the keypad cursor.
     */
    public static final void paintScene(Graphics g) {
        if (GameEngine.useBackBuffer) {
            drawWorld(boardGraphics);
            g.drawImage(backSurface, 0, 0, 20);
        } else {
            drawWorld(g);
        }
        // The queue normally goes under the units. When flagActive is set, or a gate is off the
        // board while bonus 5 is inactive, the overlay and queue are drawn later, above the units;
        // the two conditions are exact opposites.
        if (!flagActive && (!gateOffBoard || activeFlags != null && activeFlags[5])) {
            if (!gameOver2) {
                drawQueue(g);
            } else if (recordBeaten) {
                FontManager.drawText(g, 2, hintText, GameScreen.screenWidth >> 1, centerY, 3);
            }
        }
        for (int i = boardUnits.length - 1; i >= 0; i--) {
            if (!boardUnits[i].onScreen) {
                boardUnits[i].draw(g, 0);
            }
        }
        for (int i = boardUnits.length - 1; i >= 0; i--) {
            if (boardUnits[i].kindCode == 2) {
                boardUnits[i].draw(g, 2);
            }
        }
        for (int i = boardUnits.length - 1; i >= 0; i--) {
            if (!boardUnits[i].onScreen) {
                boardUnits[i].draw(g, 1);
            } else if (boardUnits[i].kindCode == 3 && boardUnits[i].state != 7) {
                if (boardUnits[i].effect.mode == 5 || boardUnits[i].effect.mode == 6) {
                    boardUnits[i].effect.draw(g);
                }
                if (boardUnits[i].stats[5] == 1) {
                    boardUnits[i].shadow.drawAt(g, boardUnits[i].stats[6], boardUnits[i].stats[7]);
                }
            } else if (boardUnits[i].kindCode == 4 && boardUnits[i].ready) {
                boardUnits[i].draw(g, 1);
            }
        }
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i].mode != 6) {
                effects[i].draw(g);
            }
        }
        if (flagActive || gateOffBoard && (activeFlags == null || !activeFlags[5])) {
            drawOverlay(g);
            if (!gameOver2) {
                drawQueue(g);
            } else if (recordBeaten) {
                FontManager.drawText(g, 2, hintText, GameScreen.screenWidth >> 1, centerY, 3);
            }
        }
        if (heldCreature != null) {
            SpriteAnimation.drawFrame(g, foodIconX, foodIconY, 1125, heldCreature.stats[1] - 1, 0, 16, 4);
            if (heldCreature.state == 2 && combos[heldCreature.stats[7]].size != 0 && GameEngine.keyControl) {
                FontManager.drawText(g, 1, "" + combos[heldCreature.stats[7]].size, comboSizeX, comboSizeY, 68);
            }
        }
        if (backUnits != null) {
            for (int i = backUnits.length - 1; i >= 0; i--) {
                backUnits[i].draw(g, -1);
            }
        }
        // Eating objects (state 3) are drawn before the rest, so the others appear over them. The
        // hint target is skipped here and drawn last.
        for (int i = activeObjects.length - 1; i >= 0; i--) {
            if ((activeHintTarget == null || activeHintTarget.id != activeObjects[i].id) && activeObjects[i].state == 3) {
                activeObjects[i].draw(g, -1);
            }
        }
        for (int i = activeObjects.length - 1; i >= 0; i--) {
            if ((activeHintTarget == null || activeHintTarget.id != activeObjects[i].id) && activeObjects[i].state != 3) {
                activeObjects[i].draw(g, -1);
            }
        }
        if (activeHintTarget != null) {
            activeHintTarget.draw(g, -1);
        }
        // Pointer mode labels the held creature. It shows "!" for the stats[0] 31744 kind with
        // stats[84] 1 and bullets pending, else its combo size, else "!" when its first bullet is
        // not in state 2.
        if (heldCreature != null && !GameEngine.keyControl && heldCreature.state == 2) {
            FixedPoint anchor = shapes[heldCreature.stats[7]].path.points[0];
            if (heldCreature.stats[0] == 31744 && heldCreature.stats[84] == 1 && bulletList[heldCreature.stats[7]].size != 0) {
                FontManager.drawText(g, 5, "!", anchor.posX, anchor.posY - tileSize - (tileSize >> 1), 65);
            } else if (combos[heldCreature.stats[7]].size != 0) {
                FontManager.drawText(g, 5, "" + combos[heldCreature.stats[7]].size, anchor.posX, anchor.posY - tileSize - (tileSize >> 1), 65);
            } else if (bulletList[heldCreature.stats[7]].size != 0 && bulletList[heldCreature.stats[7]].get(0, true).state != 2) {
                FontManager.drawText(g, 5, "!", anchor.posX, anchor.posY - tileSize - (tileSize >> 1), 65);
            }
        }
        for (int i = boardUnits.length - 1; i >= 0; i--) {
            if (!boardUnits[i].onScreen) {
                boardUnits[i].draw(g, 3);
            }
        }
        for (int i = 0; i < activeObjects.length; i++) {
            activeObjects[i].effect.draw(g);
        }
        for (int i = boardUnits.length - 1; i >= 0; i--) {
            boardUnits[i].drawSprite(g);
        }
        for (int i = activeObjects.length - 1; i >= 0; i--) {
            activeObjects[i].drawSprite(g);
        }
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i].mode == 6) {
                effects[i].draw(g);
            }
        }
        // roundPoints goes in the left meter. The right meter shows baseStats, or the elapsed
        // clock in gameOver2 mode.
        FontManager.drawText(g, 2, currentLabel + roundPoints, leftMeterX, leftMeterY, 65);
        if (!gameOver2) {
            FontManager.drawText(g, 2, currentLabel + baseStats, subtitleX, subtitleY, 65);
        } else {
            // currentLabel is borrowed for the clock string and emptied again afterwards.
            currentLabel = formatClockTime(elapsedMs, currentLabel);
            FontManager.drawText(g, 2, currentLabel, subtitleX, subtitleY, 65);
            currentLabel = "";
        }
        for (int i = particles.length - 1; i >= 0; i--) {
            particles[i].draw(g);
        }
        // Draws each letter of the level-complete label at its bouncing position from setScore.
        if (stageEnded && blockSlots != null && blockSlots[0] != null) {
            for (int i = 0; i < blockSlots.length; i++) {
                FontManager.drawText(g, 3, "" + labelText.charAt(i), blockSlots[i].x, blockSlots[i].y, 68);
            }
        }
        if (GameEngine.keyControl) {
            cursor.draw(g, -1);
        }
    }

    /**
     * Draws level node index at its x, y pair in gridCells, with the sprite getCellSprite picks
     * for the level's state.
     */
    private static void paintLayerTile(Graphics g, int index) {
        int sprite = getCellSprite(index);
        SpriteAnimation.drawFrame(g, gridCells[activeSlot][index << 1], gridCells[activeSlot][(index << 1) + 1], sprite, 0, 0, 16, 4);
    }

    /**
     * Maps a call type to an emitter mode passed to setup, plus settings for that type such as
     * speed, spread, count, sprite and duration. Types 0 and 1 offset randomKind by 6, except that
     * type 0 keeps -1 as it is. Every type, even an unknown one, ends with emitting set.
     */
    public static final void spawnEntity(ParticleEmitter particleEmitter, int callType, int startX, int startY, int randomKind) {
        switch (callType) {
            case 0:
                particleEmitter.speed = 25;
                if (randomKind != -1) {
                    particleEmitter.setup(startX, startY, randomKind + 6, 1, null);
                } else {
                    particleEmitter.setup(startX, startY, randomKind, 1, null);
                }
                particleEmitter.duration = -1;
                break;
            case 1:
                particleEmitter.speed = 50;
                particleEmitter.setup(startX, startY, randomKind + 6, 1, null);
                break;
            case 2:
                particleEmitter.setup(startX, startY, randomKind, 0, SpriteAnimation.getLastTileImage(10240, 0, randomKind + 6));
                particleEmitter.duration = -1;
                break;
            case 3:
                particleEmitter.level = activeObjects[0];
                particleEmitter.setup(startX, startY, randomKind, 2, null);
                particleEmitter.duration = -1;
                break;
            case 4:
                particleEmitter.setup(startX, startY, 0, 3, null);
                particleEmitter.duration = 3500;
                break;
            case 5:
                particleEmitter.setup(startX, startY, 0, 4, null);
                particleEmitter.duration = 1500;
                break;
            case 6:
                particleEmitter.setup(startX, startY, 0, 5, null);
                break;
            case 7:
                particleEmitter.baseLifetime = 600;
                particleEmitter.count = 10;
                particleEmitter.imageIndex = 1039;
                particleEmitter.maxFrame = SpriteAnimation.frameCount(1039) - 1;
                particleEmitter.setup(startX, startY, 0, 6, null);
                particleEmitter.duration = 1500;
                break;
            case 8:
                particleEmitter.setup(startX, startY, 0, 7, null);
                particleEmitter.duration = 7000;
                break;
            case 9:
                particleEmitter.baseLifetime = 1500;
                // Spread is half the distance between startPoint and endPoint on each axis.
                particleEmitter.spreadX = Math.abs(startPoint.posX - endPoint.posX) >> 1;
                particleEmitter.spreadY = Math.abs(startPoint.posY - endPoint.posY) >> 1;
                particleEmitter.count = 15;
                particleEmitter.imageIndex = 1036;
                particleEmitter.maxFrame = SpriteAnimation.frameCount(1036) - 1;
                particleEmitter.setup(startX, startY, 0, 6, null);
                particleEmitter.duration = 3000;
                break;
            case 10:
                particleEmitter.duration = -1;
                particleEmitter.setup(startX, startY, 0, 8, null);
                break;
            case 11:
                particleEmitter.setup(startX, startY, 0, 9, null);
                break;
            case 12:
                particleEmitter.setup(startX, startY, randomKind, 10, null);
                break;
            case 14:
                particleEmitter.duration = -1;
                particleEmitter.setup(startX, startY, randomKind, 11, null);
                break;
            case 15:
                particleEmitter.duration = -1;
                particleEmitter.setup(startX, startY, randomKind, 12, null);
                break;
            case 16:
                particleEmitter.baseLifetime = 500;
                // Type 16 spreads over the queue area: half the width between the HUD side frames,
                // and half the height between the top row and the bar.
                particleEmitter.spreadX = GameScreen.screenWidth - (SpriteAnimation.getFrameWidth(backdropIndex + 4, 0) << 1) >> 1;
                particleEmitter.spreadY = barY - SpriteAnimation.getFrameHeight(backdropIndex + 1, 0) - (SpriteAnimation.getFrameHeight(1103, 0) << 1) >> 1;
                particleEmitter.count = 15;
                particleEmitter.imageIndex = 1050;
                particleEmitter.maxFrame = SpriteAnimation.frameCount(1050) - 1;
                particleEmitter.setup(startX, startY, 0, 13, null);
                particleEmitter.duration = -1;
                break;
            default:
                break;
        }
        particleEmitter.emitting = true;
    }

    /**
     * Makes every other active object adopt the leader, and moves all eligible cells and queue
     * pieces to the leader's layer.
     */
    public static final void applyFlush(Yumster leader) {
        int layer = leader.stats[1];
        currentLayer = layer;
        for (int i = activeObjects.length - 1; i >= 0; i--) {
            if (leader.id != activeObjects[i].id) {
                // Eaters (state 3) have their combo reset and its counter set to -1; the others
                // release theirs.
                if (activeObjects[i].state == 3) {
                    combos[activeObjects[i].stats[7]].reset();
                    combos[activeObjects[i].stats[7]].getCounter().assign(-1);
                } else {
                    combos[activeObjects[i].stats[7]].release();
                }
                activeObjects[i].adoptCreature(leader);
            }
        }
        // index of the column that holds this layer, 0 when none does
        int column = costBytes.length - 1;
        while (true) {
            if (column < 0) {
                column = 0;
                break;
            }
            if (costBytes[column] == layer) {
                break;
            }
            column--;
        }
        int moved = 0;
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int cell = grid[row].length - 1; cell >= 0; cell--) {
                // Cells that are null, idle, in state 7, with stats[48] of 0, already on this
                // layer or with stats[2] of 1 keep their owner. The count of changed cells goes to
                // convertToType.
                if (grid[row][cell] != null && !grid[row][cell].isIdle() && grid[row][cell].state != 7 && grid[row][cell].stats[48] != 0
                        && grid[row][cell].stats[0] != layer && grid[row][cell].stats[2] != 1) {
                    grid[row][cell].setFoodKind(column);
                    moved++;
                }
            }
        }
        // Queue pieces are converted to the same kind for as many creatures as cells were changed.
        convertToType(column, moved);
    }

    /**
     * Moves a unit's grid entry to the cell under targetX, targetY. The old cell comes from the
     * unit's height and width fields, offset by centerPoint, and nothing changes unless that cell
     * holds this unit.
     */
    public static final void moveUnitCell(Yumster unit, int targetX, int targetY) {
        int oldRow;
        int oldCol;
        if (enabled) {
            oldRow = (unit.height - centerPoint.posY) / tileSize;
            oldCol = (unit.width - centerPoint.posX) / tileSize;
        } else {
            oldCol = (unit.height - centerPoint.posY) / tileSize;
            oldRow = (unit.width - centerPoint.posX) / tileSize;
        }
        if (grid[oldRow][oldCol] != null && grid[oldRow][oldCol].id == unit.id) {
            grid[oldRow][oldCol] = null;
            int newRow;
            int newCol;
            if (enabled) {
                newRow = (targetY - centerPoint.posY) / tileSize;
                newCol = (targetX - centerPoint.posX) / tileSize;
            } else {
                newCol = (targetY - centerPoint.posY) / tileSize;
                newRow = (targetX - centerPoint.posX) / tileSize;
            }
            // The new row and column are clamped to the last row and the last column.
            if (newRow >= grid.length) {
                newRow = grid.length - 1;
            }
            int col = newCol >= grid[newRow].length ? grid[newRow].length - 1 : newCol;
            grid[newRow][col] = unit;
        }
    }

    /**
     * Reads one stage's parameters in file order, so changing any read shifts every later field.
     * On IOException the remaining fields keep their earlier values, and typeQueue, grid and
     * queueChain are still created.
     */
    private static void readLevelData(DataInputStream stream) {
        try {
            spawnInterval = stream.readShort();
            startDelay = stream.readInt();
            // animating is true only for a positive startDelay; zero or negative turns it off.
            if (startDelay > 0) {
                animating = true;
            } else {
                animating = false;
            }
            animFrame = stream.readInt();
            difficulty = stream.readByte();
            bonusChance = stream.readShort();
            bonusCost = stream.readShort();
            timeBonus = stream.readInt();
            ratingScoreHigh = stream.readShort();
            ratingScoreMid = stream.readShort();
            ratingScoreLow = stream.readShort();
            timeBonusLimitMs = stream.readInt();
            timeBonusLimitMs += timeBonusLimitMs / 40 * 0;
            ammo = stream.readShort();
            health = stream.readShort();
            idleChainSpeed = stream.readByte();
            eatingChainSpeed = stream.readByte();
            queueLength = stream.readByte();
            shortChainLength = stream.readByte();
            // One record per kind: the id as an int, schedule share and threshold as shorts, then
            // quota, minimum batch, maximum batch and cost as bytes.
            byte entryCount = stream.readByte();
            destroyedIds = new int[entryCount];
            colIds = new int[entryCount];
            kindThresholds = new int[entryCount];
            costBytes = new byte[entryCount];
            minCounts = new byte[entryCount];
            maxBatchSizes = new byte[entryCount];
            kindQuota = new byte[entryCount];
            kindUsed = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                destroyedIds[i] = stream.readInt();
                colIds[i] = stream.readShort();
                kindThresholds[i] = stream.readShort();
                kindQuota[i] = stream.readByte();
                minCounts[i] = stream.readByte();
                maxBatchSizes[i] = stream.readByte();
                costBytes[i] = stream.readByte();
            }
            busy = stream.readBoolean();
            // Optional scripted queue of kind id and amount pairs.
            if (busy) {
                byte flagCount = stream.readByte();
                flagArrayU = new int[flagCount];
                flagArrayV = new int[flagCount];
                scriptedRemaining = flagCount;
                for (int i = 0; i < flagCount; i++) {
                    flagArrayU[i] = stream.readInt();
                    flagArrayV[i] = stream.readByte();
                }
            }
            extraCount = stream.readByte();
            // Bonus slots: seven fixed entries whatever the count. Each record's id picks its
            // slot, followed by the base and modifier bounds, the lane delay and the cost flag. An
            // unknown id reuses the previous record's slot.
            if (extraCount > 0) {
                byte bonusCount = stream.readByte();
                bonusIds = new int[7];
                for (int i = 6; i >= 0; i--) {
                    bonusIds[i] = -1;
                }
                bonusBaseCost = new int[7];
                bonusCostMod = new int[7];
                laneSlots = new int[7];
                bonusTimers = new int[7];
                bonusCooldown = new int[7];
                bonusHasCost = new boolean[7];
                bonusPlaced = new boolean[7];
                activeFlags = new boolean[7];
                int slot = 0;
                for (int i = 0; i < bonusCount; i++) {
                    short bonusId = stream.readShort();
                    // each bonus id has a fixed slot
                    switch (bonusId) {
                        case 1026:
                            slot = 0;
                            break;
                        case 1027:
                            slot = 1;
                            break;
                        case 1028:
                            slot = 4;
                            break;
                        case 1029:
                            slot = 6;
                            break;
                        case 1030:
                            slot = 3;
                            break;
                        case 1031:
                            slot = 5;
                            break;
                        case 1032:
                            slot = 2;
                            break;
                        default:
                            break;
                    }
                    bonusIds[slot] = bonusId;
                    bonusBaseCost[slot] = stream.readInt();
                    bonusCostMod[slot] = stream.readInt();
                    laneSlots[slot] = stream.readInt();
                    bonusHasCost[slot] = stream.readBoolean();
                }
            }
            gameOver2 = stream.readBoolean();
            // gameOver2 levels add the speed-up periods, rates and floors.
            if (gameOver2) {
                intervalCutPeriod = stream.readInt();
                intervalCutRate = stream.readInt();
                minSpawnInterval = stream.readInt();
                startDelayCutPeriod = stream.readInt();
                startDelayCutRate = stream.readInt();
                minStartDelay = stream.readInt();
            }
        } catch (IOException e) {}
        // Sized by the total quota of all kinds.
        typeQueue = new byte[countRemaining()];
        if (enabled) {
            // With enabled, rows follow y and the grid is 9 rows of 6; otherwise it is 6 rows of
            // 9.
            int[] dimensions = {9, 6};
            grid = (Yumster[][]) Array.newInstance(Yumster.class, dimensions);
        } else {
            int[] dimensions = {6, 9};
            grid = (Yumster[][]) Array.newInstance(Yumster.class, dimensions);
        }
        queueChain = new ObjectList();
    }

   /**
    * Order matters here. Effects and counters are reset before reading, switchState loads sprite
    * sections and sets up the board, and initQueue then uses the frame sizes and the grid.
    */
   public static final void loadLevel(String prefix, int chapter, int stage) {
      cameraTarget = null;
      if(!keepMap) {
         boardImage = null;
      }

      collectGarbage();
      Yumster.nextId = 0;
      createEffects();
      resetRound();
      // The file name is prefix, then the chapter number, then ".dat".
      DataInputStream in = new DataInputStream(Main.openResource(prefix + chapter + ".dat"));
      int gates = 0;
      int pickups = 0;

      try {
         // section sizes; the sections of the stages before this one are skipped
         byte sectionCount = in.readByte();
         int skip = 0;

         // sectionCount - 1 sizes follow, and for stage s the first s - 1 of them are summed and
         // skipped. Example: stage 3 skips the sizes read at sections 2 and 3.
         for(int section = 2; section <= sectionCount; ++section) {
            if(section <= stage) {
               skip += in.readShort();
            } else {
               in.readShort();
            }
         }

         in.skip(skip);
         readLevelData(in);
         // One byte is read and not kept.
         in.readByte();
         keyBytesA = new byte[in.readByte()];
         in.read(keyBytesA);
         // All per-object arrays are sized by this count.
         activeObjects = new Yumster[in.readByte()];
         healTable = new int[activeObjects.length];
         shapes = new SplinePath[activeObjects.length];
         bulletList = new ObjectList[activeObjects.length];
         animations = new Animation[activeObjects.length];
         spawnLanes = new int[activeObjects.length];
         combos = new ObjectList[activeObjects.length];
         damageTable = new int[activeObjects.length];
         spawnTable = new int[activeObjects.length][10];
         spawnWeights = new int[activeObjects.length][10];
         spawnEnabled = new boolean[activeObjects.length][10];
         particles = new Bubble[activeObjects.length * 4 + 1];

         for(int n = 0; n < particles.length; ++n) {
            particles[n] = new Bubble();
         }

         boardUnits = new Yumster[in.readByte()];
         bonusTiles = new byte[in.readByte()];
         in.read(bonusTiles);
         byte extraLength = in.readByte();
         if(extraLength != 0) {
            extraData = new byte[extraLength];
            in.read(extraData);
         }

         // Per object: id, flags, heal value, x, y, kind and lane, then three values passed to
         // initPlayer.
         for(int n = 0; n < activeObjects.length; ++n) {
            int id = in.readInt();
            byte flags = in.readByte();
            healTable[n] = in.readInt();
            short x = in.readShort();
            short y = in.readShort();
            byte kind = in.readByte();
            spawnLanes[n] = in.readShort();
            activeObjects[n] = new Yumster(id, x, y, 0, 0, flags, kind);
            activeObjects[n].initPlayer(id, in.readByte(), in.readShort(), in.readShort());
            // The object with id 33792 gets an effect slot of type 4, which activateBonus uses
            // later.
            if(id == 33792) {
               activeEffectSlot = spawnParticle(4, 0, 0, 0);
            }

            if(!hasKey && id == 36864) {
               hasKey = true;
            }

            shapes[n] = new SplinePath();
            bulletList[n] = new ObjectList();
            combos[n] = new ObjectList();
            animations[n] = new Animation();
         }

         int cells = 0;

         // Board units are read into the array from its end. Kind 3 counts cells, kind 6 gates and
         // kind 7 pickups, and each unit grows the bounding box.
         for(int n = boardUnits.length - 1; n >= 0; --n) {
            int id = in.readInt();
            short x = in.readShort();
            short y = in.readShort();
            short width = in.readShort();
            short height = in.readShort();
            byte kind = in.readByte();
            // Kind-6 units count as occupied from the start.
            if(kind == 6) {
               ++activeCount;
            }

            boardUnits[n] = new Yumster(id, x, y, width, height, 0, kind);
            if(boardUnits[n].kindCode == 3) {
               ++cells;
            } else if(boardUnits[n].kindCode == 6) {
               hasGates = true;
               ++gates;
            } else if(boardUnits[n].kindCode == 7) {
               ++pickups;
            }

            expandBounds(x, y, width, height);
         }

         blockCount = cells;
         // Each kind id is paired with id + 1.
         pairIndex = new int[destroyedIds.length * 2];

         for(int n = 0; n < destroyedIds.length; ++n) {
            pairIndex[n * 2] = destroyedIds[n];
            pairIndex[n * 2 + 1] = destroyedIds[n] + 1;
         }

         levelData = new byte[cells][destroyedIds.length];
         levelDataRow = -1;
         doorList = new ObjectList[cells];

         for(int n = 0; n < cells; ++n) {
            doorList[n] = new ObjectList();
         }

         doorOpen = new boolean[cells][activeObjects.length];
         claimed = new boolean[cells][activeObjects.length];
         // levelGrid rows are 7 wide when the first kind's threshold is zero, and 25 otherwise.
         if(kindThresholds[0] == 0) {
            levelGrid = new int[cells][7];
         } else {
            levelGrid = new int[cells][25];
         }

         if(gates > 0) {
            extraQueues = new ObjectList[gates];

            for(int n = 0; n < gates; ++n) {
               extraQueues[n] = new ObjectList();
            }
         }

         backdropIndex = in.readInt();
         tileSize = in.readByte();
         exitIndex = in.readInt();
         in.close();
         collectGarbage();
      } catch(IOException e) {
         ;
      }

      System.currentTimeMillis();
      // switchState(0, 0) loads the level's sprite sections. Without keepMap it also places,
      // frames and centres the board.
      if(!keepMap) {
         switchState(0, 0);
      }

      // Collects the widths of sprites from 32768 onward while each is no wider than the one two
      // ids before it; the first two are compared with the first.
      int limit = SpriteAnimation.getFrameWidth(32768, 0);
      frameWidths = new int[SpriteAnimation.frameData[32].length];
      int spriteId = 32768;
      int count = 0;
      int previous = limit;

      while(SpriteAnimation.getFrameWidth(spriteId, 0) <= limit) {
         int width = SpriteAnimation.getFrameWidth(spriteId, 0);
         ++spriteId;
         frameWidths[count] = width;
         ++count;
         limit = previous;
         previous = width;
      }

      // With keepMap the board setup runs here instead, and centerView is not called.
      if(keepMap) {
         TileMap.init(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, SpriteAnimation.getFrameHeight(backdropIndex, 0));
         placeObjects(boardUnits);
         initBoundaries();
         drawBackground();
         redrawNeeded = true;
      }

      bestSlot = chapter;
      stageNumber = stage;
      int slot;
      // drawOrder is filled from its end: gates and pickups first, then active objects.
      if(GameEngine.depthSorted && (pickups != 0 || gates != 0)) {
         drawOrder = new Yumster[gates + (activeObjects.length + pickups)];
         slot = drawOrder.length - 1;
      } else {
         slot = 0;
      }

      int gateIndex = 0;

      for(int n = boardUnits.length - 1; n >= 0; --n) {
         boardUnits[n].init();
         if(boardUnits[n].kindCode == 3 && !boardUnits[n].isIdle()) {
            // boardRowLimits is created by placeObjects in the setup above, so that setup must
            // come first.
            ++boardRowLimits[boardUnits[n].stats[42]];
         }

         if(boardUnits[n].kindCode == 6) {
            // Gates are numbered in stats[23] in the order the loop meets them.
            boardUnits[n].stats[23] = gateIndex;
            ++gateIndex;
            if(drawOrder != null) {
               drawOrder[slot] = boardUnits[n];
               --slot;
            }
         }

         if(GameEngine.depthSorted && boardUnits[n].kindCode == 7 && drawOrder != null) {
            drawOrder[slot] = boardUnits[n];
            --slot;
         }
      }

      for(int n = activeObjects.length - 1; n >= 0; --n) {
         activeObjects[n].init();
         if(drawOrder != null) {
            drawOrder[slot] = activeObjects[n];
            --slot;
         }
      }

      if(backUnits != null) {
         for(int n = backUnits.length - 1; n >= 0; --n) {
            backUnits[n].init();
         }
      }

      if(!gameOver2) {
         initQueue();
      } else {
         recordBeaten = false;
         short[] hudData = findBox(1, -1);
         int height = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0);
         centerY = hudData[1] + height;
      }

      initBonusTimers();
      short[] frame = findBox(26, backdropIndex + 28);
      // The shift binds looser than the subtraction, so this is (screenWidth - width) / 2. For
      // example, 240 and 200 give 20.
      foodIconX = GameScreen.screenWidth - SpriteAnimation.getFrameWidth(backdropIndex + 28, 0) >> 1;
      foodIconY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) >> 1;
      comboSizeX = foodIconX + frame[2];
      comboSizeY = foodIconY + frame[3];
      foodIconX += frame[0];
      foodIconY += frame[1];
      loaded = true;
      if(!gameOver2) {
         // The progress of achievements 11 and 9 is reset at the start of every normal stage.
         updateAchievement(-1, 11);
         updateAchievement(-1, 9);
      }

      collectGarbage();
   }

   /**
    * Drops the level's state when play ends. With clearResources the remembered sprite-section
    * lists go too, so the next level loads all of its sections afresh.
    */
   public static final void setMenuMode(boolean clearResources) {
      bufferPos = 0;
      cellCount = -1;
      loaded = false;
      labelText = null;
      shortChainLength = 0;
      queueLength = 0;
      eatingChainSpeed = 0;
      idleChainSpeed = 0;
      kindSchedulePos = 0;
      spawnDelay = 0;
      spawnTimer = 0;
      spawnPhase = 0;
      gridTiles = null;
      damageTable = null;
      heldCreature = null;
      kindSchedule = null;
      grid = null;
      boardRowLimits = null;
      boardColLimits = null;
      kindThresholds = null;
      colIds = null;
      destroyedIds = null;
      maxBatchSizes = null;
      minCounts = null;
      bonusActive = false;
      busy = false;
      flagArrayV = null;
      flagArrayU = null;
      scriptedRemaining = 0;
      typeQueue = null;
      costBytes = null;
      kindUsed = null;
      kindQuota = null;
      queuePool = null;
      queueChain = null;
      lastTime = 0;
      centerY = 0;
      queueRight = 0;
      queueLeft = 0;
      pieceSize = 0;
      typeQueueSize = 0;
      won = false;
      queueExhausted = false;
      activeCount = 0;
      blockCount = 0;
      health = 0;
      ammo = 0;
      animFrame = 0;
      spawnInterval = 0;
      queueMetric = 0;
      cycleIndex = 0;
      keepMap = false;
      bonusActive = false;
      animating = false;
      mapAnims = null;
      timeBonusLimitMs = 0;
      ratingScoreLow = 0;
      ratingScoreMid = 0;
      ratingScoreHigh = 0;
      bonusChance = 0;
      startDelay = 0;
      difficulty = 0;
      bonusCost = 0;
      timeBonus = 0;
      elapsedMs = 0L;
      backUnits = null;
      boardUnits = null;
      activeObjects = null;
      cursor = null;
      if(clearResources) {
         keyBytesA = null;
         bonusTiles = null;
         extraData = null;
         palette = null;
      }

      effects = null;
      particles = null;
      activeEffectSlot = -1;
      allEating = false;
      comboValue.assign(0);
      eatingCount.assign(0);
      comboRate.assign(0);
      comboAccumulator.assign(0);
      shapes = null;
      hitTable = null;
      bulletList = null;
      combos = null;
      spawnLanes = null;
      healTable = null;
      animations = null;
      activeHintTarget = null;
      pairIndex = null;
      levelDataRow = 0;
      levelData = null;
      levelGrid = null;
      doorList = null;
      dropCount = 0;
      extraCount = 0;
      bonusCooldown = null;
      bonusTimers = null;
      laneSlots = null;
      bonusCostMod = null;
      bonusBaseCost = null;
      bonusIds = null;
      activeFlags = null;
      bonusPlaced = null;
      bonusHasCost = null;
      startDelayCutPeriod = 0;
      minStartDelay = 0;
      startDelayCutRate = 0;
      startDelayCutTimer = 0;
      intervalCutPeriod = 0;
      minSpawnInterval = 0;
      intervalCutRate = 0;
      intervalCutTimer = 0;
      levelInProgress = false;
      newRecord = false;
      // gameOver2 is kept while GameEngine.state is 9.
      if(GameEngine.state != 9) {
         gameOver2 = false;
      }

      flagActive = false;
      hintClosed = false;
      gateOffBoard = false;
      hasKey = false;
      hasGates = false;
      redrawNeeded = false;
      hintFrames = 0;
      shownHintId = -1;
      hintText = null;
      recordBeaten = false;
      fallSpeed = 0;
      fallTargetY = 0;
      fallY = 0;
      bonusCount = 0;
      blockSlots = null;
      backSurface = null;
      gateOffBoardSide = -1;
      boardImage = null;
      frameWidths = null;
      mapAnimStartTimes = null;
      drawOrder = null;
      TileMap.reset();
      collectGarbage();
   }

   /**
    * Builds the achievements view: sixteen buttons whose polygons are offset by their frame
    * bounds, the panel polygon in the last of 17 layers, and the panel's size as the camera
    * bounds.
    */
   public static final void showAchievementsScreen(byte[] data) {
      cameraOffsetX = 0;
      cameraOffsetY = 0;
      maxCounts = GameConstants.thresholds;
      switchState(3, 0);
      mapWidth = 0;
      mapHeight = 0;
      cameraLayers = new FixedPoint[17][];
      buttonRects = new int[17][4];
      // Starts on the first achievement flagged as new, and moves the camera to it.
      activeSlot = findFirstVisited();

      for(int n = 0; n < 16; ++n) {
         int[] bounds = SpriteAnimation.frameBounds(convertSpriteCode(n), 0, 0);
         System.arraycopy(bounds, 0, buttonRects[n], 0, buttonRects[n].length);
         short[] points = findBox(28, n + 3075);
         cameraLayers[n] = new FixedPoint[points.length >> 1];
         FixedPoint.fillFromShortsOffset(cameraLayers[n], points, bounds[0], bounds[1]);
      }

      short[] points = findBox(29, 3092);
      cameraLayers[cameraLayers.length - 1] = new FixedPoint[points.length >> 1];
      FixedPoint.fillFromShorts(cameraLayers[cameraLayers.length - 1], points);
      activeLevel = new SpriteAnimation(3073);
      int[] panel = SpriteAnimation.frameBounds(3092, 0, 0);
      mapWidth = panel[2];
      mapHeight = panel[3];
      if(activeSlot != -1) {
         updateCamera(buttonRects[activeSlot][0], buttonRects[activeSlot][1] - SpriteAnimation.getFrameHeight(1091, 0), false);
      }

      mapAnims = new SpriteAnimation[2];
      mapAnims[0] = new SpriteAnimation(1059);
      mapAnims[1] = new SpriteAnimation(1060);
      arrowWidth = SpriteAnimation.getFrameWidth(1059, 0);
      dialogOpen = true;
      // A non-null data array sets singleMode.
      if(data != null) {
         MenuScreen2.singleMode = true;
      } else {
         MenuScreen2.singleMode = false;
      }

      MenuScreen2.switchScreen(32);
      playSound(GameEngine.menuTrack, -1);
   }

   /**
    * Maps each kind-3 unit to the grid by position / tileSize before centerView shifts positions,
    * and creates the per-kind counters. spawnDelay starts at spawnInterval, so regular spawning
    * begins as soon as the start delay ends.
    */
   private static void placeObjects(Yumster[] placed) {
      spawnTimer = 0;
      spawnPhase = 0;
      spawnDelay = spawnInterval;
      boardRowLimits = new int[destroyedIds.length];
      boardColLimits = new int[destroyedIds.length];

      for(int n = 0; n < placed.length; ++n) {
         if(placed[n].kindCode == 3) {
            if(enabled) {
               grid[placed[n].posY / tileSize][placed[n].posX / tileSize] = placed[n];
            } else {
               grid[placed[n].posX / tileSize][placed[n].posY / tileSize] = placed[n];
            }
         }
      }

      // gameOver2 picks kinds at random and needs no schedule.
      if(!gameOver2) {
         kindSchedule = new byte[100];
         fillRandomTable();
      }

   }

   /**
    * Picks a random idle cell and starts a spawn of the kind there. The pick-th idle cell is
    * counted backwards from the last row and column. large asks for a 2 x 2 block and counts
    * filled blocks instead.
    */
   private static boolean spawnRandom(int kindIndex, boolean large, boolean withTarget) {
      int candidates = countActive(large);
      if(candidates == 0) {
         return false;
      } else {
         int pick = random.nextInt(candidates);
         int row = grid.length - 1;
         int col = 0;

         // walk the grid from the end until the chosen idle cell is reached
         search:
         while(row >= 0) {
            for(col = grid[row].length - 1; col >= 0; --col) {
               if(grid[row][col] != null && !large && grid[row][col].isIdle()) {
                  if(pick == 0) {
                     break search;
                  }

                  --pick;
               }
            }

            --row;
         }

         if(row < 0) {
            row = 0;
         }

         if(col < 0) {
            col = 0;
         }

         // tryPlace refuses when an active object in state 2 or 3 overlaps the cell; nothing then
         // changes and false is returned.
         if(tryPlace(grid[row][col], kindIndex)) {
            if(!large) {
               grid[row][col].setSpawnMode(kindIndex, large, false);
               if(withTarget) {
                  grid[row][col].growFrom(queueChain.pick(true));
               }
            } else {
               grid[row][col].setSpawnMode(kindIndex, large, false);
               grid[row][col + 1].setSpawnMode(kindIndex, large, true);
               grid[row + 1][col + 1].setSpawnMode(kindIndex, large, true);
               grid[row + 1][col].setSpawnMode(kindIndex, large, true);
            }

            activeCount += large?4:1;
            ++boardRowLimits[kindIndex];
            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean removeFromQueue(ObjectList list, Yumster target) {
      if(list.size > 0) {
         list.rewind();

         while(true) {
            Yumster item = list.next();
            if(item == null) {
               list.rewind();
               return false;
            }

            if(item.uid == target.uid) {
               list.remove();
               list.rewind();
               return true;
            }
         }
      }

      list.rewind();
      return false;
   }

   /**
    * Besides the result, this sets spawnDelay: 100 when an object in state 2 or 3 overlaps the
    * cell, otherwise the scaled speed.
    */
   private static boolean tryPlace(Yumster cell, int kindIndex) {
      for(int n = activeObjects.length - 1; n >= 0; --n) {
         if((activeObjects[n].state == 2 || activeObjects[n].state == 3) && activeObjects[n].hitsPart(cell, kindIndex)) {
            spawnDelay = 100;
            return false;
         }
      }

      spawnDelay = getSpawnDelay();
      return true;
   }

   public static final int totalCount() {
      int index = boardColLimits.length - 1;

      int total;
      for(total = 0; index >= 0; --index) {
         total += boardColLimits[index];
      }

      return total;
   }

   public static final int indexOfKind(int id) {
      int index = destroyedIds.length - 1;

      while(true) {
         if(index >= 0) {
            if(destroyedIds[index] != id) {
               --index;
               continue;
            }
         } else {
            index = -1;
         }

         return index;
      }
   }

   public static final void updateAchievement(int value, int id) {
      if(SaveProfile.current.achievementStates[id] == 0 && (gameOver2?(id == 13 || id == 14 || id == 15):(id != 13 && id != 14 && id != 15))) {
         switch(id) {
         case 0:
            if(SaveProfile.current.levelStats[0][0].value() != 2) {
               boolean allDone = true;
               int completed = 0;

               for(int n = 0; n < SaveProfile.current.levelStats.length; ++n) {
                  if(SaveProfile.current.levelStats[n][0].value() == 0) {
                     if(SaveProfile.current.levelStats[n][5].value() != 2) {
                        allDone = false;
                        break;
                     }

                     ++completed;
                  }
               }

               if(allDone && completed >= SaveProfile.current.levelStats.length - 1) {
                  SaveProfile.current.achievementStates[id] = -1;
               }
            }
            break;
         case 1:
         case 2:
         case 3:
         case 6:
         case 8:
         case 12:
         case 13:
         case 14:
         case 15:
            SaveProfile.current.achievementProgress[id] = value;
            if(value >= maxCounts[id]) {
               SaveProfile.current.achievementStates[id] = -1;
            }
            break;
         case 4:
         case 9:
         case 11:
            if(value != -1) {
               SaveProfile.current.achievementProgress[id] += value;
               if(id == 4) {
                  boolean seen = false;

                  for(int n = 0; n < SaveProfile.current.countedLevels.length; ++n) {
                     // countedLevels records which levels have counted (levelOffset + stageNumber,
                     // stored as a byte). A repeated level undoes the increment just made.
                     if(SaveProfile.current.countedLevels[n] == levelOffset + stageNumber) {
                        --SaveProfile.current.achievementProgress[id];
                        seen = true;
                        break;
                     }
                  }

                  if(!seen) {
                     // New levels are written at index progress - 1, so countedLevels needs at least
                     // maxCounts[4] entries.
                     SaveProfile.current.countedLevels[SaveProfile.current.achievementProgress[id] - 1] = (byte)(levelOffset + stageNumber);
                  }
               }

               if(SaveProfile.current.achievementProgress[id] >= maxCounts[id]) {
                  SaveProfile.current.achievementStates[id] = -1;
               }
            } else {
               SaveProfile.current.achievementProgress[id] = 0;
               if(id == 4) {
                  for(int n = 0; n < SaveProfile.current.countedLevels.length; ++n) {
                     SaveProfile.current.countedLevels[n] = 0;
                  }
               }
            }
            break;
         case 5:
            if(SaveProfile.current.slotStates[activeSlot] == 0) {
               int extra = activeSlot == 0 ? 1 : 0;
               boolean allDone = true;

               for(int level = levelOffset; level < levelOffset + 9 + extra; ++level) {
                  if(SaveProfile.current.levelStats[level][0].value() != 0 || SaveProfile.current.levelStats[level][5].value() != 2) {
                     allDone = false;
                     break;
                  }
               }

               if(allDone) {
                  SaveProfile.current.achievementStates[id] = -1;
               }
            }
            break;
         case 7:
         case 10:
            ++SaveProfile.current.achievementProgress[id];
            if(SaveProfile.current.achievementProgress[id] >= maxCounts[id]) {
               SaveProfile.current.achievementStates[id] = -1;
            }
            break;
         default:
            break;
         }

      }
   }

   private static void selectAchievement(int index, int dx, int dy) {
      if(index != -1) {
         switch(index) {
         case 8:
         case 12:
            activeLevel.animId = 3074;
            break;
         default:
            activeLevel.animId = 3073;
         }

         Integer[] args = new Integer[]{new Integer(maxCounts[index])};
         MenuScreen2.setItemLabel(MenuScreen2.layoutParams[0], FontManager.formatMessage(ConfigLoader.get(GameConstants.achievementTextKeys[index]), (Object[])args));
         startCameraMove(buttonRects[index][0], buttonRects[index][1], buttonRects[index][2], buttonRects[index][3], 0, dx, dy);
      } else {
         MenuScreen2.setItemLabel(MenuScreen2.layoutParams[0], ConfigLoader.get("ACH_CHOOSE"));
      }

   }

    // Start an effect of kind 14 at the given point in a free slot
    private static void highlightArea(int x, int y, int spreadX, int spreadY) {
        int slot = findFreeEffect();
        if (slot != -1) {
            effects[slot].spreadX = spreadX;
            effects[slot].spreadY = spreadY;
            spawnEntity(effects[slot], 14, x, y, -1);
            stopEffect(slot);
        }
    }

    public static final void sleepFor(long millis) {
            try {
                Thread.sleep(millis);
            } catch (Exception e) {
            }

    }

    public static final void drawMap(Graphics g) {

        switch (introPhase) {
            case 0:
                introTimer += 40;
                if (introTimer > 99999999) {
                    for (int idx = mapAnimStartTimes.length - 1; idx >= 0; idx--) {
                        if (mapAnimStartTimes[idx] != -1) {
                            mapAnimStartTimes[idx] -= introTimer;
                        }
                    }
                                        introTimer = 0;
                }

                drawGridTiles(g);
                cameraTarget.draw(g);
                // Each mapAnimStartTimes entry is either -1, meaning the animation is running, or the
                // introTimer value at which mapAnims[idx] starts. Once an animation stops, the
                // next start is scheduled 500 to 1500 ms later. For example, at introTimer 2000 a
                // roll of 800 starts it at 2800.
                for (int idx = mapAnimStartTimes.length - 1; idx >= 0; idx--) {
                    if (mapAnimStartTimes[idx] != -1) {
                        if (introTimer > mapAnimStartTimes[idx]) {
                            mapAnimStartTimes[idx] = -1;                       
                            mapAnims[idx].playing = true;
                        }
                    } else {
                        if (!mapAnims[idx].playing) {
                            mapAnimStartTimes[idx] = randomBetween(500, 1500) + introTimer;                        
                            mapAnims[idx].frame = 0;
                        }
                    }
                }


                for (int idx = 0; idx < buttonRects.length; idx++) {
                    if (buttonRects[idx][0] + SpriteAnimation.getFrameWidth(GameConstants.thirdIds[idx], 0) >= 0 && buttonRects[idx][0] <= GameScreen.screenWidth) {
                        if (buttonRects[idx][1] + SpriteAnimation.getFrameHeight(GameConstants.thirdIds[idx], 0) >= 0 && buttonRects[idx][1] <= GameScreen.screenHeight) {
                            SpriteAnimation.drawFrame(g, buttonRects[idx][0], buttonRects[idx][1], GameConstants.thirdIds[idx], 0, 0, 16, 4);
                            mapAnims[idx].drawAt(g, buttonRects[idx][0], buttonRects[idx][1]);
                        }
                    }
                }

                if (GameEngine.state == 6) {
                    for (int idx = SaveProfile.current.slotStates.length - 1; idx >= 0; idx--) {
                        if (idx != activeSlot) {
                            switch (SaveProfile.current.slotStates[idx]) {
                                case 0:
                                    SpriteAnimation.drawFrame(g, buttonRects[idx][2], buttonRects[idx][3], 14374, 0, 0, 16, 4);
                                    break;
                                case 1:
                                    SpriteAnimation.drawFrame(g, buttonRects[idx][2], buttonRects[idx][3], 14375, 0, 0, 16, 4);
                                    break;
                            }
                        }
                    }
                } else {
                    for (int idx = SaveProfile.current.survivalStats.length - 1; idx >= 0; idx--) {
                        if (idx != activeSlot) {
                            switch (SaveProfile.current.survivalStats[idx][0].value()) {
                                case 0:
                                    SpriteAnimation.drawFrame(g, buttonRects[idx][2], buttonRects[idx][3], 14374, 0, 0, 16, 4);
                                    break;
                                case 1:
                                    SpriteAnimation.drawFrame(g, buttonRects[idx][2], buttonRects[idx][3], 14375, 0, 0, 16, 4);
                                    break;
                            }
                        }
                    }
                }

                if (activeSlot != -1) {
                    activeLevel.drawAt(g, buttonRects[activeSlot][2], buttonRects[activeSlot][3]);
                }

                break;
            case 1: {
                drawGridTiles(g);
                cameraTarget.draw(g);
                SpriteAnimation.drawFrame(g, scrollX, cellSize, GameConstants.firstIds[activeSlot], 0, 0, 4, 16);
                SpriteAnimation.drawFrame(g, scrollX, cellSize, GameConstants.secondIds[activeSlot], frameIndex, 0, 16, 4);
                // The frame advances once per mapFrameDuration calls and wraps at the frame count
                // of sprite 14338.
                if (++frameTick >= mapFrameDuration) {
                    frameIndex++;                    
                    frameTick = 0;
                    if (frameIndex >= SpriteAnimation.frameCount(14338)) {
                        frameIndex = 0;
                    }
                }

                if (killCount != -1) {
                    int cellSprite = getCellSprite(killCount);
                    SpriteAnimation levelSprite = activeLevel;
                    int x = gridCells[activeSlot][killCount * 2] - (SpriteAnimation.getFrameWidth(activeLevel.animId, 0) >> 1) + (SpriteAnimation.getFrameWidth(cellSprite, 0) >> 1);
                    int y = gridCells[activeSlot][killCount * 2 + 1] - (SpriteAnimation.getFrameHeight(activeLevel.animId, 0) >> 1);
                    levelSprite.drawAt(g, x, (SpriteAnimation.getFrameHeight(cellSprite, 0) >> 1) + y);
                }

                for (int idx = gridCells[activeSlot].length - 1 >> 1; idx >= 0; idx--) {
                    paintLayerTile(g, idx);
                }

            }
            break;
            default:
                break;
        }

    }

    // Update variables after destroying of piece
    public static final void onPieceCleared(Yumster piece) {
        boardRowLimits[piece.stats[42]]--;
        activeCount--;
        if (activeCount < 0) {
            activeCount = 0;
        }
        // Check for All Clear bonus
        if (activeCount == 0) {
            roundPoints.add(blockCount * 100);
            spawnBubble(2, ConfigLoader.get("ALL_CLEAR"), playerArea.posX, playerArea.posY, true, 17);
        }
        int points = 2;
        if (activeFlags == null || !activeFlags[0]) {
            points = 1;

        }
        boardColLimits[piece.stats[42]] = points + boardColLimits[piece.stats[42]];
    }

    public static final void stopSounds(final boolean all) {
        GameEngine.musicPlaying = false;
        GameEngine.soundManager.stopByMode(all);
    }

    // Sort list by Y of objects
    private static void sortByDepth(Yumster[] list) {
        final int size = list.length;
        int current, idx;
        if (list[0].kindCode != 1) {
            for (idx = 0; idx < size; idx++) {
                current = idx - 1;
                Yumster sortedWorker = list[idx];
                while (current >= 0 && (list[current].posY + (list[current].height >> 1)) < (sortedWorker.posY + (sortedWorker.height >> 1))) {
                    list[current + 1] = list[current];
                    current--;
                }
                list[current + 1] = sortedWorker;
            }
        } else {
            for (idx = 0; idx < size; idx++) {
                current = idx - 1;
                Yumster sortedWorker = list[idx];
                if (sortedWorker.state == 1 || sortedWorker.state == 5 || sortedWorker.state == 6) {
                    while (current >= 0 && list[current].state == 3) {
                        list[current + 1] = list[current];
                        current--;
                    }
                    list[current + 1] = sortedWorker;
                }
            }
        }
    }

    private static boolean placeNewPiece(int kind, boolean preloaded, boolean biased) {
        // With pieces of this kind already on the board, the new piece is placed beside one of
        // them. Otherwise, or when no spot is found or tryPlace refuses, placement falls back to
        // spawnRandom.
        if (!preloaded && boardRowLimits[kind] != 0) {

            int offset = Math.abs(random.nextInt() % boardRowLimits[kind]);
            boolean found = false;
            Yumster target = null;
            // Search with random offset
            for (int attempts = 1; attempts >= 0; attempts--) {
                int row = grid.length - 1;
                while (row >= 0) {
                    int col = grid[row].length - 1;
                    while (col >= 0) {
                        if (grid[row][col] == null || grid[row][col].isIdle() || grid[row][col].stats[42] != kind) {
                            col--;
                            continue;

                        }
                        if (offset != 0 || (target = findIdleNeighbour(row, col)) == null) {
                            offset--;
                            col--;
                            continue;
                        }
                        found = true;
                        break;
                    }
                    if (found) {
                        break;
                    }
                    row--;
                }
                if (found) {
                    break;
                }
            }
            if (found && target != null) {
                if (tryPlace(target, kind)) {
                    target.setSpawnMode(kind, preloaded, false);
                    if (biased) {
                        target.growFrom(queueChain.pick(true));
                    }

                    activeCount++;
                    boardRowLimits[kind]++;
                    return true;
                } else {
                    return spawnRandom(kind, preloaded, biased);
                }
            } else {
                return spawnRandom(kind, preloaded, biased);
            }

        } else {
            return spawnRandom(kind, preloaded, biased);
        }
    }

    // Generate random number in range
    public static int randomBetween(int min, int max) {
        // Both bounds are inclusive: randomBetween(500, 1500) takes the remainder modulo 1001 and yields
        // 500 to 1500.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static int angleOf(int x, int size, int limit) {
        return size == limit ? 0 : FixedPoint.divFixed(x - size, limit - size);
    }

    // Get quantity of pieces on the board
    private static int countActive(boolean counter) {
        int row;
        int col;
        int result;
        if (!counter) {
            result = 0;
            for (row = grid.length - 1; row >= 0; row--) {
                for (col = grid[row].length - 1; col >= 0; col--) {
                    if ((grid[row][col]) != null && grid[row][col].isIdle()) {
                        result++;
                    }
                }
            }
        } else {
            result = 0;
            for (row = grid.length - 1; row >= 0; row--) {
                for (col = grid[row].length - 1; col >= 0; col--) {
                    if (isBlockFilled(col, row)) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    // Get random worker from the board
    public static final Yumster randomFoodCell() {
        Yumster worker = null;
        if (activeCount == 0) {
            return null;
        }
        // Picks the offset-th cell that passes the filter below, counting from the bottom-right
        // corner. With activeCount at 0, or fewer cells passing than offset, it returns null.
        int offset = Math.abs(random.nextInt() % activeCount);
        // Search all board cells
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int col = grid[row].length - 1; col >= 0; col--) {
                worker = grid[row][col];
                if (worker == null || worker.stats[55] == 1 || worker.isIdle() || worker.stats[2] != 0 || worker.state == 7 || worker.stats[48] == 0 || worker.state == 2) {
                    continue;
                }
                if (offset == 0) {
                    // Found a desired worker 
                    return worker;
                } else {
                    //  Count possible worker
                    offset--;
                }
            }
        }
        return null;
    }

    public static final void showSelect(int status) {
        introPhase = status;
        switch (introPhase) {
            case 0:
                if (GameEngine.state == 6 && SaveProfile.current.slotStates[activeSlot] == 3) {
                    if (GameEngine.state == 6) {
                        activeLevel = new SpriteAnimation(14337);
                        activeLevel.playOnce = true;
                        activeLevel.playing = false;
                        if (MenuScreen2.screenId != 30) {      
                                MenuScreen2.showInfoMessage(GameConstants.storyKeys[activeSlot]);
                        }   
                    }                
                } else {
                    activeLevel = new SpriteAnimation(14336);
                }


                for (int idx = gridCells[activeSlot].length - 2; idx >= 0; idx -= 2) {

                        gridCells[activeSlot][idx] = gridCells[activeSlot][idx] - scrollX;
                        gridCells[activeSlot][idx + 1] = gridCells[activeSlot][idx + 1] - cellSize;
                }
                break;
            case 1:
                activeLevel = new SpriteAnimation(14352);
                if (activeSlot != -1) {
                    scrollX = originX = (GameScreen.screenWidth >> 1) - (SpriteAnimation.getFrameWidth(firstIds[activeSlot], 0) >> 1);
                    cellSize = colCount = (GameScreen.screenHeight >> 1) - (SpriteAnimation.getFrameHeight(firstIds[activeSlot], 0) >> 1);
                    activeWidth = SpriteAnimation.getFrameWidth(firstIds[activeSlot], 0);
                    activeHeight = SpriteAnimation.getFrameHeight(firstIds[activeSlot], 0);

                    for (int idx = gridCells[activeSlot].length - 2; idx >= 0; idx -= 2) {
                        gridCells[activeSlot][idx] = gridCells[activeSlot][idx] + scrollX;
                        gridCells[activeSlot][idx + 1] = gridCells[activeSlot][idx + 1] + cellSize;
                    }

                    if (activeSlot == 0) {
                        levelOffset = 0;
                        killCount = 0;
                        if (SaveProfile.current.slotStates[activeSlot] == 0) {
                            if (activeSlot == bestSlot) {
                                killCount = stageNumber;
                                if (stageNumber >= gridCells[activeSlot].length / 2) {
                                    killCount = gridCells[activeSlot].length / 2 - 1;
                                }
                            }
                        } else {
                            for (int idx = levelOffset; idx < 10; idx++) {
                                if (SaveProfile.current.levelStats[idx][0].value() == 2) {
                                    killCount = idx;
                                    break;
                                }
                            }
                        }
                    } else {
                        levelOffset = activeSlot * 9 + 1;
                        killCount = 0;
                        if (SaveProfile.current.slotStates[activeSlot] == 0) {
                            if (activeSlot == bestSlot) {
                                killCount = stageNumber;
                                if (stageNumber >= gridCells[activeSlot].length / 2) {
                                    killCount = gridCells[activeSlot].length / 2 - 1;
                                }
                            }
                        } else {
                            for (int idx = levelOffset; idx < levelOffset + 9; idx++) {
                                if (SaveProfile.current.levelStats[idx][0].value() == 2) {
                                    killCount = idx - levelOffset;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    introPhase = 0;
                }

                break;
            default:
                break;
        }
        if (MenuScreen2.screenId != 26 && MenuScreen2.screenId != 30) {
            MenuScreen2.switchScreen(6);
        }
    }

    // Resize bounding box
    private static void expandBounds(int x, int y, int w, int h) {
        anchorPoint.posX = Math.max(x + w, anchorPoint.posX);
        cursorPoint.posX = Math.min(x, cursorPoint.posX);
        cursorPoint.posY = Math.min(y, cursorPoint.posY);
        anchorPoint.posY = Math.max(y + h, anchorPoint.posY);
    }

    public static final void paintEnding(Graphics g) {
        GameEngine.drawSplash(g, false);
        if (!MenuScreen2.redrawNeeded) {
            SpriteAnimation.drawFrame(g, bonusCount >> 10, fallY >> 10, 22528, 0, 0, 4, 16);            
                switch (introPhase) {
                    case 0:
                        FontManager.drawWrapped(g, 0, ConfigLoader.get("END_GAME"), 0, 0, creditsY, GameScreen.screenWidth, GameScreen.screenHeight, 1);
                        break;
                    case 1:
                        FontManager.drawWrapped(g, 0, FontManager.formatMessage(ConfigLoader.get("ABOUT"), new String[] {GameEngine.displayVersion}), creditsScroll >> 10, 0, creditsY, GameScreen.screenWidth, GameScreen.screenHeight / 3, 1);
                        break;
                }                     
        }
    }

    // Send a sign that piece must be repainted
    public static final void markDirty(Yumster piece) {
        if (!GameEngine.keyControl && piece.kindCode == 1) {
            piece.onScreen = false;
            return;
        }
        if (piece.onScreen == false) {
            piece.onScreen = true;
            redrawNeeded = true;
        }
    }

    // Create array with statistics for results of level
    public static final Counter stageScore() {
        Counter stats = new Counter(baseStats.value());
        // The score is made of the base value, pieces cleared, bonus points per 1000, and whole
        // seconds left. With timeBonusLimitMs 60000 and 45000 ms elapsed, that last part adds 15.
        stats.add(blockCount - activeCount);
        stats.add(roundPoints.value() / 1000);
        if (elapsedMs < timeBonusLimitMs) {
            stats.add((int) (timeBonusLimitMs - elapsedMs) / 1000);
        }
        return stats;
    }

    public static void setScore(int delta) {
        Particle particle;

        if (blockSlots != null && blockSlots[0] != null) {
            for (int idx = blockSlots.length - 1; idx >= 0; idx--) { // cycle through particles
                particle = blockSlots[idx];
                particle.timer += delta;
                if (!particle.moving && (particle.timer > particle.delay)) {
                    // Start new move cycle
                    particle.moving = true;
                    particle.amplitude = randomBetween(FontManager.getLineHeight(3), (FontManager.getLineHeight(3) << 1));
                    particle.phase = FixedPoint.PI;
                    particle.y = particle.baseY;
                    particle.timer = 0;
                } else if (particle.moving) {
                    particle.phase += delta;
                    particle.shift = particle.amplitude * FixedPoint.sinRadians(particle.phase);
                    particle.y = (particle.baseY << 10) + particle.shift >> 10;

                    // Calculate new response time

                    if (particle.y >= particle.baseY) {
                        particle.moving = false;
                        particle.y = particle.baseY;
                        particle.phase = FixedPoint.PI;
                        particle.delay = randomBetween(500, 2000);
                        particle.timer = 0;
                    }
                }
            }
        }
    }

    public static final void playSound(final int soundId, final int loops) {
        GameEngine.soundManager.play(soundId, loops);
        // Only music tracks are remembered as the music to resume.
        if (isMusicTrack(soundId)) {
            GameEngine.musicTrack = soundId;
            GameEngine.musicPlaying = true;
        }
    }

    public static final void paintAchievements(Graphics g) {
        introTimer += 40;
        int offset = 0;
        int extracted = SpriteAnimation.getFrameWidth(3091, 0);
        int rings = (GameScreen.screenWidth / extracted) + 1;
        // Make background            
        for (int idx = 0; idx < rings; idx++) {
            SpriteAnimation.drawFrame(g, offset, cameraOffsetY, 3091, 0, 0, 16, 4);
            offset += extracted;
        }

        SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, 3092, 0, 0, 16, 4);
        SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, 3072, 0, 0, 16, 4);

        if (SpriteAnimation.frameData[3].length > 54) {
            SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY + mapHeight, 3126, 0, 0, 16, 4);
        }

        int spriteId = 3093;
        for (int slot = 0; slot < 16; slot++) {
            int visualIndex = convertSpriteCode(spriteId);
            if (visitedFlags[visualIndex] == 1 && activeSlot == visualIndex && MenuScreen2.screenId == 32) {
                if ((introTimer / 40) <= 3) {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId, 0, 0, 16, 4);
                } else if ((introTimer / 40) <= 6) {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId + 1, 0, 0, 16, 4);
                } else {
                        introTimer = 0;  
                    bufferPos++;
                }
            } else {
                if (SaveProfile.current.achievementStates[visualIndex] == 1 && visitedFlags[visualIndex] != 1) {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId, 0, 0, 16, 4);
                } else {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId + 1, 0, 0, 16, 4);
                }
            }
            if (spriteId == 3105) {
                if (SaveProfile.current.achievementStates[7] == 1 || SaveProfile.current.achievementStates[6] == 1) {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, 3107, 0, 0, 16, 4);
                }
                spriteId += 1;

            }
            spriteId += 2;
        }



        if (activeSlot != -1) {
            if (visitedFlags[activeSlot] != 1) {
                activeLevel.drawAt(g, cameraLayers[cameraLayers.length - 1][activeSlot].posX, cameraLayers[cameraLayers.length - 1][activeSlot].posY);
            }
        }

        // The left arrow shows unless the view is at the left edge, and the right arrow unless the
        // view's right edge meets screenWidth.
        if (cameraOffsetX != 0) {
            mapAnims[0].drawAt(g, 0, GameScreen.screenHeight >> 1);
        }

        if ((cameraOffsetX + mapWidth) != GameScreen.screenWidth) {
            mapAnims[1].drawAt(g, GameScreen.screenWidth - arrowWidth, GameScreen.screenHeight >> 1);
        }
    }

    // Send a sign that updating currently not needed
    public static final void clearDirty(Yumster worker) {
        if (worker.onScreen) {
            worker.onScreen = false;
            redrawNeeded = true;
        }
    }

    // method for searching near blocks on the board
    private static Yumster findIdleNeighbour(int row, int col) {
        int rowInc = 0;
        int colInc = 0;
        if (enabled) {
            if (difficulty != 0) {
                rowInc = 1;
            } else {
                colInc = 1;
            }
        } else {
            if (difficulty == 0) {
                rowInc = 1;
            } else {
                colInc = 1;
            }
        }

        int next = (random.nextInt() % 2) == 0 ? -1 : 1;
        int testRow = row + colInc * next;
        int testCol = col + rowInc * next;
        if ((testRow >= 0)
                && (testCol >= 0)
                && (testRow < grid.length)
                && (testCol < grid[0].length)) {
            if ((grid[testRow][testCol] != null) && grid[testRow][testCol].isIdle()) {
                return grid[testRow][testCol];
            }

            // Try opposite target
            testRow = row - colInc * next;
            testCol = col - rowInc * next;
            if ((testRow >= 0)
                    && (testCol >= 0)
                    && (testRow < grid.length)
                    && (testCol < grid[0].length)
                    && (grid[testRow][testCol] != null) && grid[testRow][testCol].isIdle()) {
                return grid[testRow][testCol];
            }
        }
        return null;
    }

    /**
     * One game tick, a fixed 40 ms step per call. While stageEnded is set, the end-of-level
     * sequence runs instead of normal play.
     */
    public static final void clearSlots() {

        seedValue = Bubble.randomValue();

        if (stageEnded == false) {
              elapsedMs += 40L;
            updateSpawnTimer(40);
            updateBonuses(40);
            cursor.update();
            if (recordTimes == null) {
                loadTimings();
            }

            // Update all units on the board
            for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                activeObjects[idx].update();
            }

            for (int idx = boardUnits.length - 1; idx >= 0; idx--) {
                boardUnits[idx].update();
            }

            // A kind-6 object with stats[24] == 1 that leaves the bar rectangle sets gateOffBoard.
            // gateOffBoardSide records which side it left by: 0 for above the top, 1 otherwise. The
            // first such object ends the scan.
            if (hasGates) {
                for (int idx = boardUnits.length - 1; idx >= 0; idx--) {
                    if (boardUnits[idx].kindCode == 6) {
                        if (boardUnits[idx].stats[24] == 1
                                && (boardUnits[idx].posX < leftPanelWidth
                                || boardUnits[idx].posX + boardUnits[idx].stats[21] > leftPanelWidth + playAreaWidth
                                || boardUnits[idx].posY < barOffset
                                || boardUnits[idx].posY + boardUnits[idx].stats[22] > barOffset + playAreaHeight)
                                ) {
                            gateOffBoardSide = (boardUnits[idx].posY < barOffset) ? 0 : 1;
                            gateOffBoard = true;
                            break;
                        } else if (gateOffBoard) {
                            redrawNeeded = true;
                        }
                        gateOffBoard = false;
                    }

                }
            }

            updateEffects();
            updateCombo(40);

            if (gameOver2 == false) {
                updateStageLogic();
                updateQueue(40);
            }
            if (activeHintTarget != null) {
                if (activeHintTarget.state != 2) {
                    if (cursor.state == 0) {
                        activeHintTarget = null;
                        cursor.state = 1;
                    }
                }
            }

            if (gameOver2) {
                intervalCutTimer += 20;
                startDelayCutTimer += 20;
                if (intervalCutTimer > intervalCutPeriod) {
                    intervalCutTimer -= intervalCutPeriod;
                    // Each period removes intervalCutRate/1024 of the speed: speed 1000 with decay 102
                    // loses 99, leaving 901. The value never falls below minSpawnInterval. startDelay
                    // below follows the same rule.
                    spawnInterval -= ((spawnInterval * intervalCutRate) >> 10);
                    if (spawnInterval < minSpawnInterval) {
                        spawnInterval = minSpawnInterval;
                    }
                }
                if (startDelayCutTimer > startDelayCutPeriod) {
                    startDelayCutTimer -= startDelayCutPeriod;
                    startDelay -= ((startDelay * startDelayCutRate) >> 10);
                    if (startDelay < minStartDelay) {
                        startDelay = minStartDelay;
                    }
                }
                // Check for record moment
                if (recordBeaten == false) {
                    // recordBeaten stays set after the first time the score beats the stored best,
                    // so the record text is assigned only once.
                    if (roundPoints.value() > SaveProfile.current.survivalStats[bestSlot][2].value()) {
                        recordBeaten = true;
                        hintText = ConfigLoader.get("NEW_RECORD");
                    }
                }
            }
            sortByDepth(boardUnits);

            if (heldCreature != null) {
                if (cursor.state != 2) {
                    if (heldCreature.stats[45] == 0 && activeHintTarget == null) {
                        heldCreature = null;
                    }
                }
            }
        } else {
           introTimer += 40;
            if (recordTimes == null) {
                loadTimings();
            }
            boolean found = false;            

            if (gameOver2 == false) {               
                if (introTimer >= 80) {
                    introTimer = 0;
                    found = false;
                    while (columnIndex < grid.length) {
                        while (rowIndex < grid[columnIndex].length) {
                            if (grid[columnIndex][rowIndex] != null && (grid[columnIndex][rowIndex].isIdle() || grid[columnIndex][rowIndex].stats[31] == 1)) {
                                grid[columnIndex][rowIndex].setState(6); 
                                rowIndex++;
                                found = true;
                                break;
                            } else {
                                rowIndex++;
                            }
                        }
                        if (!found) {
                            rowIndex = 0;
                            columnIndex++;    
                    } else {
                            break;
                        }

                    }
                }

                if (columnIndex == grid.length) {
                    MenuScreen2.switchScreen(4);
                    GameEngine.state = 7;
                }

            } else {
                if (introTimer > 1500) {
                    MenuScreen2.switchScreen(5);
                    GameEngine.state = 7;
                }
            }

            // Update all workers on the board                
            for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                activeObjects[idx].update();
            }

            for (int idx = boardUnits.length - 1; idx >= 0; idx--) {
                if (boardUnits[idx].kindCode == 3) {
                    boardUnits[idx].update();
                }
            }

            updateEffects();
            setScore(160);
        }

        String keyValue;
        // Each key holds a countdown. The value is read with a default of max(|seedValue|,
        // sessionTimeout / 4), lowered by 50 on every tick and written back to recordCache as a string.
        for (int idx = 0; idx < recordNames.length; idx++) {
            keyValue = recordNames[idx];
            eventCode = ConfigLoader.getIntOrDefault(keyValue, Math.max(Math.abs(seedValue), Main.engine.sessionTimeout >> 2));
            if (eventCode > 0) {
                 eventCode -= 50;
                Main.restartArg = Main.engine.afterPause;
                if (GameEngine.debugMode && eventCode < GameEngine.debugTimer) {
                    GameEngine.debugTimer = eventCode > 0 ? eventCode : 0L;
                }
                if (eventCode <= 0) {
                    Main.engine.dirty = true;
                    eventCode = Bubble.randomValue() >> 2;
                    GameEngine.setState(1);
                    MenuScreen2.switchScreen(35);
                    Input.flush();
                    return;
                } else {
                    recordCache.put(keyValue, "" + eventCode);
                    continue;
                }
            }
        }

        for (int idx = particles.length - 1; idx >= 0; idx--) {
            particles[idx].update(40);         
        }

        if (Input.pauseRequested) {
            GameEngine.state = 10;
            MenuScreen2.switchScreen(1);
        }

        if (background != null) {
            background.update();
        }

        // Uses the absolute difference, so the clock moving backwards counts as well as forwards.
        // The last recordTimes entry is the allowed span.
        if (Math.abs(System.currentTimeMillis() - recordTimes[0]) > recordTimes[recordTimes.length - 1]) {
            Main.engine = null;     
        }

    }

	private static final void drawOverlay(Graphics g) {
		// Without a gate off the board all four HUD parts are drawn. With one, gateOffBoardSide 0 draws only the top
		// bar, 1 draws only the side and foot parts, and any other value draws nothing.
		if (!gateOffBoard) {
			g.drawImage(topPanel, 0, 0, 0x14);
		} else {
			switch (gateOffBoardSide) {
				case 0:
					g.drawImage(topPanel, 0, 0, 0x14);
					return;
				case 1:
					break;
				default:
					return;
			}
		}

		g.drawImage(leftPanel, 0, topPanel.getHeight(), 0x14);
		g.drawImage(rightPanel, GameScreen.screenWidth - rightPanel.getWidth(), topPanel.getHeight(), 0x14);
		g.drawImage(bottomPanel, 0, GameScreen.screenHeight - bottomPanel.getHeight(), 0x14);
	}

	public static final void scoreCombo(Yumster yumster) {
		int comboSize = combos[yumster.stats[7]].size;

		// The score grows with the square of the combo size, for example data[74]=2 and a combo of
		// 3 gives 2*3*50*3 = 900, which becomes 3600 with activeFlags[0] and 5400 with
		// allEating.
		int score = yumster.stats[74] * comboSize * 50 * comboSize;
		if (activeFlags != null && activeFlags[0]) {
			score <<= 2;
		}

		if (allEating) {
			score += (score >> 1);
		}

		roundPoints.add(score);

		int bonusCount;
		if (yumster.stats[74] > 5) {
			baseStats.add(comboSize);
			bonusCount = 1;
		} else {
			bonusCount = 0;
		}

		if (bonusCount == 0) {
			spawnBubble(2, "+" + score, yumster.stats[57] + (tileSize >> 1), yumster.stats[58] - (tileSize >> 1), true, 0x14);
		} else {
			spawnBubble(2, "+" + score + " +" + bonusCount, yumster.stats[57] + (tileSize >> 1), yumster.stats[58] - (tileSize >> 1), true, 0x14);
		}

		FixedPoint position = yumster.getPosition();
		if (position != null) {
			if (comboSize >= 4 && comboSize <= 5) {
				spawnBubble(2, ConfigLoader.get("NICE_COMBO"), position.posX, position.posY, true, 0x11);
				playSound(0x11, 0);
			} else if (comboSize >= 6 && comboSize <= 8) {
				spawnBubble(2, ConfigLoader.get("SUPER_COMBO"), position.posX, position.posY, true, 0x11);
				playSound(0x11, 0);
			} else if (comboSize >= 9) {
				spawnBubble(2, ConfigLoader.get("MEGA_COMBO"), position.posX, position.posY, true, 0x11);
				playSound(0x11, 0);
			}
		}

		if (bonusActive && yumster.stats[0] == 33792) {
			bonusActive = false;
			int i = activeObjects.length - 1;
			while (i >= 0) {
				if (activeObjects[i].kindCode == 3) {
					SpriteAnimation sprite = activeObjects[i].sprite;

					activeObjects[i].overlaySprite.paletteIndex = 1;
					sprite.paletteIndex = 1;
				}
				i--;
			}
		}

		if (yumster.stats[0] == 31744 && yumster.stats[84] == 1) {
			updateAchievement(comboSize, 12);
		}

		if (yumster.stats[84] == 1 && (yumster.stats[0] == 39936 || yumster.stats[0] == 34816)) {
			// the combo score is reused as the extra score of the special block
			switch (yumster.stats[0]) {
				case 34816: {
					score = 0;
					for (int j = grid.length - 1; j >= 0; j--) {
						for (int i = grid[j].length - 1; i >= 0; i--) {
							Yumster item = grid[j][i];
							if (
									(item != null) &&
											(!item.isMarked()) &&
											(item.stats[2] == 0) &&
											(item.stats[0] == yumster.stats[1]) &&
											(item.stats[54] != 1) &&
											(item.kindCode != 7) &&
											(item.stats[48] != 0) &&
											(item.stats[55] != 1)
									) {
								item.moveTo(yumster.stats[57], yumster.stats[58]);
								int points;
								if (activeFlags != null && activeFlags[0]) {
									points = 100;
								} else {
									points = 50;
								}

								if (allEating) {
									points += points >> 1;
								}

								score += points;
							}
						}
					}

					if (score > 0) {
						playSound(0x20, 0);
					}
					break;
				}
				case 39936: {
					combos[yumster.stats[7]].refresh();

					Yumster center = combos[yumster.stats[7]].getPivot();
					int destroyed;
					// When the pivot is null, nothing is blasted and no score is added below.
					if (center != null) {
						int j = grid.length - 1;
						int i = 0;
						int found = 0;
						for (; j >= 0; j--) {
							for (i = grid[j].length - 1; i >= 0; i--) {
								if (grid[j][i] != null && grid[j][i].groupId == center.groupId) {
									found = 1;
									break;
								}
							}
							if (found != 0) {
								break;
							}
						}

						// 3x3 area around the found block
						int row = j - 1;
						i--;

						int rowEnd = row + 3;
						int colEnd = i + 3;

						score = 0;
						destroyed = 0;
						for (; row < rowEnd; row++) {
							int wrappedRow = clampIndex(row, grid.length);
							for (int col = i; col < colEnd; col++) {
								int wrappedCol = clampIndex(col, grid[wrappedRow].length);
								if (
										(grid[wrappedRow][wrappedCol] != null) &&
												(grid[wrappedRow][wrappedCol].groupId != center.groupId) &&
												(!grid[wrappedRow][wrappedCol].isMarked()) &&
												(grid[wrappedRow][wrappedCol].kindCode != 7) &&
												(grid[wrappedRow][wrappedCol].kindCode != 8) &&
												(grid[wrappedRow][wrappedCol].stats[31] != 1)
										) {
									destroyed++;
									grid[wrappedRow][wrappedCol].setState(2);
									grid[wrappedRow][wrappedCol].setAnimation(8);
									spawnEntity(grid[wrappedRow][wrappedCol].effect, 7, grid[wrappedRow][wrappedCol].stats[16], grid[wrappedRow][wrappedCol].stats[17], 0);
									grid[wrappedRow][wrappedCol].effect.start();

									int points = 50;
									if (activeFlags != null && activeFlags[0]) {
										points = 100;
									}

									if (allEating) {
										points += points >> 1;
									}

									score += points;
								}
							}
						}
					} else {
						destroyed = 0;
						score = 0;
					}

					if (score > 0) {
						playSound(31, 0);
					}

					updateAchievement(destroyed, 8);
					updateAchievement(destroyed, 11);
					break;
				}
				default:
					break;
			}

			// With activeFlags[0] the extra score is doubled again here on top of the 100 per item
			// above, so one item yields 200, or 300 with allEating.
			if (score != 0) {
				if (activeFlags != null && activeFlags[0]) {
					score <<= 1;
				}

				roundPoints.add(score);
				spawnBubble(2, "+" + score, yumster.stats[57], yumster.stats[58] - tileSize, true, 0x14);
			}
		}

		playSound(27, 0);
	}

	public static final boolean isMusicTrack(int soundId) {
		// Accepts exactly the sounds 0 through 8.
		return soundId == 0 || soundId == 1 || soundId == 2 || soundId == 3 || soundId == 4 || soundId == 5 || soundId == 6 || soundId == 7 || soundId == 8;
	}

	public static final void initMap() {
		switchState(2, 0);

		boardImage = null;
		dialogOpen = true;

		activeLevel = new SpriteAnimation(14336);
		if (GameEngine.state != 9) {
			activeSlot = SaveProfile.current.currentSlot;
		} else {
			activeSlot = 0;
		}

		cameraOffsetY = 0;
		cameraOffsetX = 0;
		buttonRects = new int[7][];
		cameraLayers = new FixedPoint[7][];
		gridCells = new int[7][];

		int n, continent;
		DataInputStream stream = new DataInputStream(Main.openResource("/globalMap.dat"));
		try {
			for (continent = 0; continent < 7; continent++) {
				buttonRects[continent] = new int[4];
				buttonRects[continent][0] = stream.readShort();
				buttonRects[continent][1] = stream.readShort();

				int[] outline = new int[stream.readByte()];
				for (n = 0; n < outline.length; n++) {
					outline[n] = stream.readShort();
				}

				cameraLayers[continent] = FixedPoint.fromInts(outline);

				gridCells[continent] = new int[stream.readByte()];
				for (n = 0; n < gridCells[continent].length; n++) {
					gridCells[continent][n] = stream.readShort();
				}

				buttonRects[continent][2] = stream.readShort();
				buttonRects[continent][3] = stream.readShort();
			}

			// two values that are not used
			stream.readShort();
			stream.readShort();
			mapHeight = stream.readShort();
			mapWidth = stream.readShort();
			nodeCellWidth = stream.readByte();
			nodeCellHeight = stream.readByte();
			short[] bounds = GameBoard.findBox(4, 14367);
			nodeWidth = bounds[2] - bounds[0];
			nodeHeight = bounds[5] - bounds[3];
			gridTiles = new byte[stream.readByte()][stream.readByte()];
			for (int i = 0; i < gridTiles.length; i++) {
				stream.readFully(gridTiles[i]);
			}

			stream.close();
		} catch (IOException e) {
		}

		introPhase = 0;

		updateCamera(
				buttonRects[activeSlot][0],
				buttonRects[activeSlot][1] - SpriteAnimation.getFrameHeight(1091, 0),
				true
		);

		if ((GameEngine.state == 6) && (SaveProfile.current.slotStates[0] == 3)) {
			MenuScreen2.showInfoMessage(GameConstants.storyKeys[0]);
		} else if (GameEngine.state == 9 && SaveProfile.current.survivalStats[0][0].value() == 1) {
			MenuScreen2.beginSurvival();
		} else {
			MenuScreen2.switchScreen(6);
		}

		cameraTarget = new ParticleEmitter();
		spawnEntity(cameraTarget, 0x0F, 0, 0, 0);
		cameraTarget.start();

		frameIndex = 0;
		frameTick = 0;

		mapFrameDuration = SpriteAnimation.frameDurations[14][2][0];
		mapAnimStartTimes = new int[7];
		mapAnims = new SpriteAnimation[7];

		for (n = 0; n < mapAnimStartTimes.length; n++) {
			mapAnimStartTimes[n] = randomBetween(500, 1500);

			mapAnims[n] = new SpriteAnimation(GameConstants.fourthIds[n]);

			mapAnims[n].playOnce = true;
			mapAnims[n].playing = false;
		}

		introTimer = 0;
		playSound(1, -1);
	}

	public static final void vibrate(int duration) {
		AudioChannels.vibrate(duration);
	}

	private static final void drawBackdrop(Graphics g) {
		int frame = SpriteAnimation.frameCount(backdropIndex) << 10;
		// The frame count is shifted into 10-bit fixed point for its square root and shifted back:
		// the frames form a square of frame x frame tiles that wrapIndex repeats.
		frame = FixedPoint.sqrtFixed(frame) >> 10;

		int size = SpriteAnimation.getFrameHeight(backdropIndex, 0);
		int i = GameScreen.screenHeight / size;
		for (; i >= 0; i--) {
			int i1 = GameScreen.screenWidth / size;
			for (; i1 >= 0; i1--) {
				SpriteAnimation.drawFrame(g, i1 * size, i * size, backdropIndex, wrapIndex(i1, i, frame), 0, 0x10, 4);
			}
		}
	}

	public static final void activateBonus(Yumster yumster) {
		if (yumster.stats[0] == 33792 && yumster.stats[84] == 1) {
			bonusActive = true;

			int i = activeObjects.length - 1;
			while (i >= 0) {
				if (activeObjects[i].kindCode == 3) {
					SpriteAnimation sprite = activeObjects[i].sprite;
					activeObjects[i].overlaySprite.paletteIndex = 0;
					sprite.paletteIndex = 0;
				}
				i--;
			}

			Yumster first = combos[yumster.stats[7]].get(0, true);

			ParticleEmitter emitter = effects[activeEffectSlot];
			int left = first.posX;
			int top = first.posY;

			emitter.setup(
					left + (first.width >> 1),
					(first.height >> 1) + top,
					0,
					3,
					null
			);

			effects[activeEffectSlot].duration = 3500;
			startEffect(activeEffectSlot);
		}

		playSound(26, 0);
	}

	private static boolean isBlockFilled(int x, int y) {
		return (y != grid.length - 1)
				&& (x != grid[y].length - 1)
				&& (grid[y][x] != null)
				&& (grid[y][x].isMarked())
				&& (grid[y][x + 1] != null)
				&& (grid[y][x + 1].isMarked())
				&& (grid[y + 1][x + 1] != null)
				&& (grid[y + 1][x + 1].isMarked())
				&& (grid[y + 1][x] != null)
				&& (grid[y + 1][x].isMarked());
	}

	public static final void updateMap() {
		if (dialogOpen) {
			switch (introPhase) {
				case 0:
					if (MenuScreen2.screenId == 6) {
						int offsetY;
						int offsetX;
						if (MenuScreen2.redrawNeeded && MenuScreen2.screenId == 6) {
							offsetX = MenuScreen2.groupInfo[0][3];
							offsetY = MenuScreen2.groupInfo[1][3];
						} else {
							offsetY = 0;
							offsetX = 0;
						}

						if (activeLevel.animId != 14337
								&& MenuScreen2.inputState != 2
								&& MenuScreen2.screenId == 6
								&& (
								(Input.pointerPressed && MenuScreen2.focusedItem == -1) ||
										Input.leftPressed ||
										Input.rightPressed ||
										(Input.pointerReleased && MenuScreen2.focusedItem == -1) ||
										Input.selectPressed ||
										Input.upPressed ||
										Input.downPressed
						)) {
							int selected = -1;
							if (Input.pointerPressed || Input.pointerReleased) {
								for (int index = cameraLayers.length - 1; index >= 0; index--) {
									if (GameEngine.state == 6) {
										if (SaveProfile.current.slotStates[index] != 1 && FixedPoint.pointInPolygon(Input.pointer, cameraLayers[index])) {
											if (Input.pointerReleased && cellCount == index) {
												vibrate(100);
												selected = index;
												break;
											}
											if (Input.pointerPressed) {
												cellCount = index;
											}
											break;
										}
									} else if (SaveProfile.current.survivalStats[index][0].value() != 1 && FixedPoint.pointInPolygon(Input.pointer, cameraLayers[index])) {
										if (Input.pointerReleased && cellCount == index) {
											selected = index;
										} else if (Input.pointerPressed) {
											cellCount = index;
										}

										vibrate(100);
										break;
									}
								}
							}

							if (GameEngine.keyControl && SaveProfile.current.slotStates[1] != 1 && (Input.leftPressed || Input.rightPressed || Input.upPressed || Input.downPressed)) {
								selected = GameBoard.findNearestAnchor(
										buttonRects[activeSlot][0] + (SpriteAnimation.getFrameWidth(GameConstants.thirdIds[activeSlot], 0) >> 1),
										buttonRects[activeSlot][1] + (SpriteAnimation.getFrameHeight(GameConstants.thirdIds[activeSlot], 0) >> 1),
										buttonRects
								);
							}

							if (Input.selectPressed) {
								selected = activeSlot;
							}

							if (selected != -1) {
								if (activeSlot != -1 && selected == activeSlot) {
									if (GameEngine.state != 9) {
										MenuScreen2.selectedItem = 13;
										MenuScreen2.focusedItem = 13;
									} else {
										MenuScreen2.selectedItem = 12;
										MenuScreen2.focusedItem = 12;
									}
									MenuScreen2.setScrollDirection(MenuScreen2.scrollMode, false);
								} else {
									activeSlot = selected;

									if (GameEngine.state == 6) {
										SaveProfile.current.currentSlot = (byte) selected;
									}

									if (GameEngine.state == 9) {
										MenuScreen2.itemLabels[MenuScreen2.layoutParams[3]] = "" + SaveProfile.current.survivalStats[activeSlot][2];
										MenuScreen2.itemLabels[MenuScreen2.layoutParams[0]] = "" + SaveProfile.current.survivalTotals[1];

										MenuScreen2.itemLabels[MenuScreen2.layoutParams[4]] = ConfigLoader.get(GameConstants.continentKeys[selected]);
									} else {
										MenuScreen2.itemLabels[MenuScreen2.layoutParams[4]] = ConfigLoader.get(GameConstants.continentKeys[selected]);

										MenuScreen2.itemLabels[MenuScreen2.layoutParams[3]] = "" + totalScore();
										MenuScreen2.itemLabels[MenuScreen2.layoutParams[1]] = "" + SaveProfile.current.adventureTotals[0];
									}

									startCameraMove(buttonRects[activeSlot][0], buttonRects[activeSlot][1], SpriteAnimation.getFrameWidth(GameConstants.thirdIds[activeSlot], 0), SpriteAnimation.getFrameHeight(GameConstants.thirdIds[activeSlot], 0), 0, offsetX, offsetY);
								}
							}

							lastDragX = Input.pointer.posX;
							lastDragY = Input.pointer.posY;
						} else if (Input.pointerDragged) {
							if (lastDragX != 0 && lastDragY != 0) {
								updateCamera(lastDragX - Input.pointer.posX, lastDragY - Input.pointer.posY, true);
								panning = false;
							}
							lastDragX = Input.pointer.posX;
							lastDragY = Input.pointer.posY;
						}

						if (panning) {
							updateCameraMove(buttonRects[activeSlot][0], buttonRects[activeSlot][1], SpriteAnimation.getFrameWidth(GameConstants.thirdIds[activeSlot], 0), SpriteAnimation.getFrameHeight(GameConstants.thirdIds[activeSlot], 0), offsetX, offsetY, true);
						}

						if (GameEngine.state == 6 && activeSlot != -1 && SaveProfile.current.slotStates[activeSlot] == 3 && MenuScreen2.screenId != 0x1E) {
							SaveProfile.current.slotStates[activeSlot] = 2;
						}

						if (activeLevel.animId == 14337 && activeLevel.frame == 18 && activeLevel.frameTime == 0) {
							playSound(42, 0);
						}

						if (!activeLevel.playing && MenuScreen2.screenId != 26) {
							activeLevel.animId = 14336;
							activeLevel.playing = true;
							activeLevel.playOnce = false;
							activeLevel.frame = 0;
						}
					}
					break;
				case 1:
					if ((MenuScreen2.screenId == 6) && (Input.pointerPressed || Input.rightPressed || Input.leftPressed || Input.selectPressed)) {
						int selected = -1;
						if (Input.pointerPressed) {
							for (int i = gridCells[activeSlot].length - 2; i >= 0; i -= 2) {
								// Node coordinates sit at even (x) and odd (y) indices. The hit
								// box is nodeWidth by nodeHeight, centred in a nodeCellWidth by nodeCellHeight
								// cell. For example, nodeCellWidth 40 and nodeWidth 30 give x between
								// node+5 and node+35, both ends excluded.
								if (
										(SaveProfile.current.levelStats[levelOffset + (i >> 1)][0].value() != 1)
												&& (Input.pointer.posX > (gridCells[activeSlot][i] + ((nodeCellWidth - nodeWidth) >> 1)))
												&& (Input.pointer.posX < (gridCells[activeSlot][i] + ((nodeCellWidth - nodeWidth) >> 1) + nodeWidth))
												&& (Input.pointer.posY > (gridCells[activeSlot][i + 1] + ((nodeCellHeight - nodeHeight) >> 1)))
												&& (Input.pointer.posY < (gridCells[activeSlot][i + 1] + ((nodeCellHeight - nodeHeight) >> 1) + nodeHeight))
										) {
									selected = i >> 1;

									vibrate(100);
									break;
								}
							}
						}

						if (GameEngine.keyControl && SaveProfile.current.levelStats[levelOffset + 1][0].value() != 1) {
							if (Input.rightPressed) {
								selected = killCount + 1;
								if (selected >= gridCells[activeSlot].length >> 1) {
									selected = 0;
								}

								if (SaveProfile.current.levelStats[levelOffset + selected][0].value() == 1) {
									selected = 0;
								}
							} else if (Input.leftPressed) {
								selected = killCount - 1;
								if (selected < 0) {
									selected = (gridCells[activeSlot].length - 1) >> 1;
								}

								while (SaveProfile.current.levelStats[levelOffset + selected][0].value() == 1) {
									selected--;
								}
							}
						}

						if (Input.selectPressed) {
							selected = killCount;
						}

						if (selected != -1) {
							if (killCount != -1 && selected == killCount) {
								MenuScreen2.selectedItem = 12;
								MenuScreen2.focusedItem = 12;
								MenuScreen2.setScrollDirection(MenuScreen2.scrollMode, false);
								break;
							}

							killCount = selected;
							if (SaveProfile.current.levelStats[levelOffset + killCount][0].value() == 0) {
								MenuScreen2.itemLabels[MenuScreen2.layoutParams[3]] = "" + SaveProfile.current.levelStats[levelOffset + killCount][4];

								MenuScreen2.itemLabels[MenuScreen2.layoutParams[1]] = "" + SaveProfile.current.levelStats[levelOffset + killCount][2];
								MenuScreen2.itemLabels[MenuScreen2.layoutParams[0]] = "" + SaveProfile.current.levelStats[levelOffset + killCount][3];
								MenuScreen2.itemLabels[MenuScreen2.layoutParams[2]] = formatTime(SaveProfile.current.levelStats[levelOffset + killCount][1].value());
								MenuScreen2.groupHidden[0] = false;
								MenuScreen2.groupHidden[2] = true;
								break;
							}

							MenuScreen2.itemLabels[MenuScreen2.layoutParams[4]] = ConfigLoader.get(GameConstants.continentKeys[activeSlot]) + ", " + ConfigLoader.get("LEVEL_INFO") + " " + (killCount + 1);
							MenuScreen2.groupHidden[0] = true;
							MenuScreen2.groupHidden[2] = false;
						}
						break;
					}

					// reset clears the map arrays, so return skips the camera update that follows. It
					// comes before the pointer, whose last release stays until the next touch.
					if (MenuScreen2.finished) {
						MenuScreen2.finished = false;
						prepareLoad();
						GameEngine.levelName = "/maps/maps";

						GameEngine.setState(5);
						showLevelHint();
						return;
					}

					if (Input.pointerDragged) {
						if (lastDragX != 0 && lastDragY != 0) {
							int deltaX = lastDragX - Input.pointer.posX;
							int deltaY = lastDragY - Input.pointer.posY;

							if (originX + activeWidth > GameScreen.screenWidth) {
								int i = gridCells[activeSlot].length - 2;
								while (i >= 0) {
									gridCells[activeSlot][i] += -scrollX;
									i -= 2;
								}

								scrollX -= deltaX;
								if (activeWidth + scrollX <= GameScreen.screenWidth) {
									scrollX = GameScreen.screenWidth - activeWidth;
								} else if (scrollX > 0) {
									scrollX = 0;
								}

								i = gridCells[activeSlot].length - 2;
								while (i >= 0) {
									gridCells[activeSlot][i] += scrollX;
									i -= 2;
								}
							}

							if (colCount + activeHeight > GameScreen.screenHeight) {
								for (int i = gridCells[activeSlot].length - 1; i >= 0; i -= 2) {
									gridCells[activeSlot][i] += -cellSize;
								}

								cellSize -= deltaY;
								if (activeHeight + cellSize <= GameScreen.screenHeight) {
									cellSize = GameScreen.screenHeight - activeHeight;
								} else if (cellSize > colCount) {
									cellSize = colCount;
								}

								for (int i2 = gridCells[activeSlot].length - 1; i2 >= 0; i2 -= 2) {
									gridCells[activeSlot][i2] += cellSize;
								}
							}
						}

						lastDragX = Input.pointer.posX;
						lastDragY = Input.pointer.posY;
						break;
					}

					if (Input.pointerReleased) {
						lastDragX = 0;
						lastDragY = 0;
						break;
					}

					MenuScreen2.finished = false;
					break;
				default:
					break;
			}
			cameraTarget.update();
		}
	}

	private static void startEffect(int effectId) {
		if (effectId != -1) {
			effects[effectId].start();
		}
	}

	private static void switchState(int step, int kind) {
		stopSounds(true);
		switch (kind) {
			case 0:
				loadLevelStep(step);
				break;
			default:
				break;
		}
	}

	private static final void drawWorld(Graphics g) {
		if (redrawNeeded || !GameEngine.fastDraw) {
			g.drawImage(boardImage, 0, 0, 0x14);
			int i = 0;

			if (hasKey) {
				i = boardUnits.length - 1;
				while (i >= 0) {
					Yumster effect = boardUnits[i];
					if (effect.visible) {
						switch (effect.layer) {
							case 2:
								effect.draw(g, 0);
								break;
							default:
								break;
						}
					}
					i--;
				}
			}

			i = boardUnits.length - 1;
			while (i >= 0) {
				Yumster effect = boardUnits[i];
				if ((effect.visible) && (effect.layer == 3)) {
					if (effect.isMarked()) {
						effect.draw(g, 0);
					} else {
						effect.draw(g, 1);
					}
				}
				i--;
			}

			i = activeObjects.length - 1;
			while (i >= 0) {
				Yumster object = activeObjects[i];
				if (object.visible) {
					object.draw(g, -1);
				}
				i--;
			}

			redrawNeeded = false;
		}
	}

	public static void wearQueue(Yumster yumster) {
		int id = yumster.id;
		int i = destroyedIds.length - 1;
		boolean notFound;
		while (true) {
			if (i < 0) {
				notFound = true;
				break;
			}
			if (destroyedIds[i] == id) {
				notFound = false;
				break;
			}
			i--;
		}

		if (notFound) {
			return;
		}

		int damage = activeFlags != null && activeFlags[0] ? 2 : 1;

		int target = yumster.stats[42];
		int remaining = damage;
		for (i = queueChain.size - 1; i >= 0; i--) {
			Yumster tile = queueChain.get(i, true);
			if (tile.kindCode == 2 || tile.kindCode == 3 || tile.stats[2] != target) {
				continue;
			}

			int strength = tile.stats[1];
			tile.hit(remaining);

			remaining -= strength;
			if (remaining <= 0) {
				remaining = 0;
				break;
			}
		}

		int dealt = damage - remaining;
		// barFraction counts in 1/1024 units and carries the fraction, for example barStep
		// 600 and 2 dealt gives 1200, so barFill rises by 1 and 176 stays. A total of exactly
		// 1024 is not converted until it passes 1024.
		barFraction += dealt * barStep;
		if (barFraction > 1024) {
			barFill += barFraction / 1024;
			barFraction %= 1024;
		}
	}

	public static final void prepareLoad() {
		buttonRects = null;
		cameraLayers = null;
		gridCells = null;

		activeLevel = null;
		arrowWidth = 0;
		nodeCellHeight = 0;
		nodeCellWidth = 0;
		activeHeight = 0;
		activeWidth = 0;
		colCount = 0;
		originX = 0;
		cellSize = 0;
		scrollX = 0;
		mapWidth = 0;
		mapHeight = 0;
		lastDragY = 0;
		lastDragX = 0;
		cameraOffsetY = 0;
		cameraOffsetX = 0;

		collectGarbage();
	}

	private static void stopEffect(int effectId) {
		if (effectId != -1) {
			effects[effectId].stop();
		}
	}

    // Moves objects over to the given type until the given amount has been converted.
    private static void convertToType(int type, int amount) {
        queueChain.rewind();
        while (true) {
            Yumster object = queueChain.next();
            if (object == null || amount <= 0) {
                return;
            }
            if (object.stats[2] != type) {
                kindUsed[object.stats[2]] -= object.stats[1];
                object.stats[2] = type;
                object.spriteId = destroyedIds[type];
                amount -= object.stats[1];
                kindUsed[object.stats[2]] += object.stats[1];
                object.refresh();
            }
        }
    }

    private static void drawQueue(Graphics g) {
        queueChain.rewind();
        background.draw(g);
        for (int index = queueChain.size - 1; index >= 0; index--) {
            queueChain.get(index, true).draw(g, -1);
        }
        if (activeFlags == null || !activeFlags[3]) {
            Yumster first = queueChain.next();
            if (first != null && first.posX >> 10 < barX) {
                SpriteAnimation.drawFrame(g, 0, iconY, backdropIndex + 7, 0, 0, 16, 4);
            }
        } else {
            SpriteAnimation.drawFrame(g, 0, iconY, backdropIndex + 7, 0, 0, 16, 4);
        }
        if (barFill != 0) {
            SpriteAnimation.drawFrame(g, barX - barSegmentWidth, barY, 1102, 0, 0, 16, 4);
            int segmentWidth = SpriteAnimation.getFrameWidth(1103, 0);
            int segments = barFill / segmentWidth;
            int filledWidth = segments * segmentWidth;
            if (segments != 0) {
                for (int segment = 0; segment < segments; segment++) {
                    SpriteAnimation.drawFrame(g, barX + segment * segmentWidth, barY, 1103, 0, 0, 16, 4);
                }
            }
            // The last, partial segment is clipped to the remaining fill.
            g.setClip(barX + filledWidth, barY, barFill - filledWidth, barSegmentHeight);
            SpriteAnimation.drawFrame(g, barX + filledWidth, barY, 1103, 0, 0, 16, 4);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (stageEnded) {
                SpriteAnimation.drawFrame(g, barX + barFill, barY, 1104, 0, 0, 16, 4);
            }
        }
    }

    public static void trackObject(Yumster object) {
        if (!GameEngine.keyControl && object.kindCode == 1) {
            heldCreature = object;
        }
    }

    private static int clampIndex(int value, int limit) {
        return value < 0 ? 0 : value >= limit ? limit - 1 : value;
    }

    public static final void startEnding() {
        GameEngine.setState(14);
        for (int level = 0; level < SaveProfile.current.achievementStates.length; level++) {
            if (SaveProfile.current.achievementStates[level] == -1) {
                MenuScreen2.showAchievement(level);
                return;
            }
        }
        short[] data = findBox(3, -1);
        bonusCount = data[0] << 10;
        fallY = -SpriteAnimation.getFrameHeight(22528, 0) << 10;
        fallTargetY = data[1];
        fallSpeed = FixedPoint.sinDegrees(90) * 50;
        introTimer = 0;
        introPhase = 0;
        creditsY = GameScreen.screenHeight - FontManager.measureWrappedHeight(0, ConfigLoader.get("END_GAME"), 0, 0, 0, GameScreen.screenWidth, 1) >> 1;
        creditsScroll = 0;
        playSound(1, -1);
    }

    private static void updateBonuses(int elapsed) {
        if (extraCount > 0) {
            for (int bonus = bonusIds.length - 1; bonus >= 0; bonus--) {
                if (bonusIds[bonus] != -1 && (!bonusPlaced[bonus] || activeFlags[bonus])
                        && (bonusTimers[bonus] += elapsed) > bonusCooldown[bonus]) {
                    if (!bonusPlaced[bonus] && dropCount < extraCount && placeBonus(bonus)) {
                        bonusTimers[bonus] = 0;
                        switch (bonus) {
                            case 0:
                                bonusCooldown[bonus] = 30000;
                                break;
                            case 2:
                                bonusCooldown[bonus] = 10000;
                                break;
                            case 3:
                                bonusCooldown[bonus] = 6000;
                                break;
                            case 4:
                                bonusCooldown[bonus] = 40000;
                                break;
                            case 5:
                                bonusCooldown[bonus] = 40000;
                                break;
                            case 6:
                                bonusCooldown[bonus] = 7000;
                                break;
                            default:
                                break;
                        }
                    } else if (activeFlags[bonus]) {
                        resetBonus(bonus);
                    }
                }
            }
            // Bonus 4 ends early once no occupied cell of currentLayer with params[48] set remains.
            // The break only leaves the column loop, which does not change the result.
            if (activeFlags[4]) {
                int row = grid.length - 1;
                int noneLeft = 1;
                for (; row >= 0; row--) {
                    for (int column = grid[row].length - 1; column >= 0; column--) {
                        if (grid[row][column] != null && !grid[row][column].isIdle()
                                && grid[row][column].stats[0] == currentLayer && grid[row][column].state != 7
                                && grid[row][column].stats[48] != 0 && grid[row][column].stats[2] != 1) {
                            noneLeft = 0;
                            break;
                        }
                    }
                }
                if (noneLeft != 0) {
                    resetBonus(4);
                }
            }
        }
    }

    // Tiles the background; rows above and below the board are filled with plain tiles.
    private static void drawGridTiles(Graphics g) {
        int tileSize = SpriteAnimation.getFrameWidth(14379, 0);
        int x = cameraOffsetX;
        int y = cameraOffsetY;
        if (introPhase == 1) {
            x = 0;
            y = 0;
        }
        if (cameraOffsetY > 0) {
            int rowY;
            for (rowY = cameraOffsetY; rowY > 0; rowY -= SpriteAnimation.getFrameHeight(14379, 0)) {}
            for (; rowY < cameraOffsetY; rowY += tileSize) {
                for (int column = 0; column < gridTiles[0].length; column++) {
                    if (x + tileSize > 0 && x < GameScreen.screenWidth && rowY + tileSize > 0 && rowY < GameScreen.screenHeight) {
                        SpriteAnimation.drawFrame(g, x, rowY, 14379, 0, 0, 4, 16);
                    }
                    x += tileSize;
                }
                x = cameraOffsetX;
                if (introPhase == 1) {
                    x = 0;
                }
            }
            y = cameraOffsetY;
        }
        for (int row = 0; row < gridTiles.length; row++) {
            for (int column = 0; column < gridTiles[row].length; column++) {
                if (x + tileSize > 0 && x < GameScreen.screenWidth && y + tileSize > 0 && y < GameScreen.screenHeight) {
                    SpriteAnimation.drawFrame(g, x, y, 14379, gridTiles[row][column], 0, 4, 16);
                }
                x += tileSize;
            }
            x = cameraOffsetX;
            if (introPhase == 1) {
                x = 0;
            }
            y += tileSize;
        }
        if (cameraOffsetY + mapHeight < GameScreen.screenHeight) {
            for (; y < GameScreen.screenHeight; y += tileSize) {
                for (int column = 0; column < gridTiles[0].length; column++) {
                    if (x + tileSize > 0 && x < GameScreen.screenWidth && y + tileSize > 0 && y < GameScreen.screenHeight) {
                        SpriteAnimation.drawFrame(g, x, y, 14379, 1, 0, 4, 16);
                    }
                    x += tileSize;
                }
                x = cameraOffsetX;
                if (introPhase == 1) {
                    x = 0;
                }
            }
        }
    }

    public static void untrackObject(Yumster object) {
        if (!GameEngine.keyControl && object.kindCode == 1) {
            heldCreature = null;
        }
    }

    public static final void updateEndGame() {
        if (!MenuScreen2.redrawNeeded) {
            if (fallY >> 10 > fallTargetY) {
                fallY = fallTargetY << 10;
            } else {
                fallY += (int) (fallSpeed * 40L >> 10);
                if (fallY >> 10 > fallTargetY) {
                    fallY = fallTargetY << 10;
                }
                if (introPhase == 0) {
                    introTimer += 40;
                    if (introTimer > 1500) {
                        introPhase = 1;
                        creditsY = GameScreen.screenHeight / 3;
                        creditsHeight = FontManager.measureWrappedHeight(0, FontManager.formatMessage(ConfigLoader.get("ABOUT"), new String[]{GameEngine.displayVersion}), creditsScroll >> 10, 0, creditsY, GameScreen.screenWidth, 1);
                        creditsScroll = GameScreen.screenHeight / 3 << 10;
                    }
                } else {
                    creditsScroll -= (int) (40L * fallSpeed >> 10);
                    if (-creditsScroll >> 10 > creditsHeight) {
                        GameEngine.setState(1);
                        MenuScreen2.switchScreen(0);
                    }
                }
            }
        }
    }

    private static void resetBonus(int bonus) {
        bonusPlaced[bonus] = false;
        activeFlags[bonus] = false;
        bonusTimers[bonus] = 0;
        if (bonus != 1) {
            bonusCooldown[bonus] = randomBetween(bonusBaseCost[bonus], bonusCostMod[bonus]) - bonusCooldown[bonus];
        } else {
            bonusCooldown[bonus] = randomBetween(bonusBaseCost[bonus], bonusCostMod[bonus]);
        }
        if (bonusHasCost[bonus]) {
            bonusCooldown[bonus] -= bonusCost * roundPoints.value() >> 10;
        }
        backUnits[0].showEffect(bonusIds[bonus]);
    }

    // Gives the object a fruit type and amount, from the scripted list or the shuffled type queue.
    private static boolean assignKind(Yumster object) {
        if (typeQueueSize <= 0) {
            planQueueKinds();
        }
        boolean assigned;
        if (object != null && object.state == 0 && countRemaining() > 0) {
            if (!busy) {
                int refills = 0;
                int position = 0;
                while (true) {
                    byte[] queue = typeQueue;
                    int nextPosition = position + 1;
                    byte entry = queue[position];
                    if (entry != -1) {
                        if (nextPosition != 0) {
                            typeQueue[nextPosition - 1] = -1;
                        }
                        int type;
                        if (entry == -1) {
                            type = random.nextInt(destroyedIds.length);
                        } else {
                            type = entry;
                        }
                        int amount = kindQuota[type] - kindUsed[type];
                        if (amount > 0) {
                            int batch = minCounts[type] + random.nextInt(maxBatchSizes[type] - minCounts[type]);
                            if (batch <= amount) {
                                amount = batch;
                            }
                            if (amount <= 0) {
                                return false;
                            }
                            object.setFruit(type, amount);
                            amount--;
                            for (; amount > 0 && nextPosition < typeQueue.length; nextPosition++) {
                                if (typeQueue[nextPosition] == type) {
                                    typeQueue[nextPosition] = -1;
                                    typeQueueSize--;
                                    amount--;
                                }
                            }
                            return true;
                        }
                        for (int index = typeQueue.length - 1; index >= 0; index--) {
                            if (typeQueue[index] == type) {
                                typeQueue[index] = -1;
                                typeQueueSize--;
                            }
                        }
                        return false;
                    }
                    if (nextPosition + 1 == typeQueue.length) {
                        if (++refills >= 2) {
                            return false;
                        }
                        planQueueKinds();
                        position = 0;
                    } else {
                        position = nextPosition;
                    }
                }
            }
            int type;
            for (type = destroyedIds.length - 1; type >= 0 && destroyedIds[type] != flagArrayU[scriptedRemaining - 1]; type--) {}
            object.setFruit(type, flagArrayV[scriptedRemaining - 1]);
            scriptedRemaining--;
            if (scriptedRemaining == 0) {
                busy = false;
            }
            assigned = true;
        } else {
            assigned = false;
        }
        return assigned;
    }

    private static short[] findBox(int typeId, int variant) {
        int typeIndex = 0;
        while (true) {
            if (typeIndex >= Yumster.typeIds.length) {
                typeIndex = -1;
                break;
            }
            if (Yumster.typeIds[typeIndex] == typeId) {
                break;
            }
            typeIndex++;
        }
        int variantIndex;
        if (variant != -1) {
            for (variantIndex = 0; variantIndex < Yumster.variantIds[typeIndex].length; variantIndex++) {
                if (variant == Yumster.variantIds[typeIndex][variantIndex]) {
                    return Yumster.typeData[typeIndex][variantIndex];
                }
            }
        }
        variantIndex = 0;
        return Yumster.typeData[typeIndex][variantIndex];
    }

    public static final int totalScore() {
        int total;
        if (activeSlot != -1) {
            int end;
            int level;
            if (activeSlot == 0) {
                end = 10;
                level = 0;
                total = 0;
            } else {
                level = activeSlot * 9 + 1;
                end = level + 9;
                total = 0;
            }
            for (; level < end; level++) {
                if (SaveProfile.current.levelStats[level][0].value() == 0) {
                    total += SaveProfile.current.levelStats[level][2].value();
                }
            }
        } else {
            total = 0;
        }
        return total;
    }

    // Puts the bonus on a randomly chosen free cell.
    private static boolean placeBonus(int bonus) {
        int freeCells = countActive(false);
        if (freeCells != 0) {
            // skip selects the free cell with that rank in the scan order: bottom row first, right
            // to left. For example, 5 free cells and skip 2 picks the third one met.
            // countActive(false) must count exactly the non-null isFree cells, or row runs
            // below 0.
            int skip = random.nextInt(freeCells);
            int row = grid.length - 1;
            int found = 0;
            int column = 0;
            search: while (row >= 0) {
                column = grid[row].length - 1;
                while (true) {
                    if (column >= 0) {
                        if (grid[row][column] == null || !grid[row][column].isIdle()) {
                            column--;
                            continue;
                        }
                        if (skip != 0) {
                            skip--;
                            column--;
                            continue;
                        }
                        found = 1;
                    }
                    if (found != 0) {
                        break;
                    }
                    row--;
                    continue search;
                }
                break;
            }
            grid[row][column].setBonus(bonus);
            bonusPlaced[bonus] = true;
            dropCount++;
            activeCount++;
            return true;
        }
        return false;
    }

    private static void updateSpawnTimer(int elapsed) {
        spawnTimer += elapsed;
        if (spawnPhase == 1) {
            if (spawnTimer >= spawnDelay) {
                spawnDelay = getSpawnDelay();
                if (!spawnNextFood() && activeCount == blockCount) {
                    advanceStage(1, false);
                }
                spawnTimer = 0;
            }
        } else if (spawnTimer >= startDelay) {
            spawnPhase = 1;
            spawnTimer = spawnInterval;
        }
    }

    public static final boolean showLevelHint() {
        if (!gameOver2 && SaveProfile.current.hintsOn) {
            int stage;
            if (activeSlot == 0) {
                stage = killCount;
            } else {
                stage = killCount - 1;
            }
            stage++;
            switch (stage + levelOffset) {
                case 2:
                    if (showHint(9)) {
                        return true;
                    }
                    break;
                case 3:
                    if (showHint(8)) {
                        return true;
                    }
                    break;
                case 4:
                    if (showHint(18)) {
                        return true;
                    }
                    break;
                case 5:
                    if (showHint(26)) {
                        return true;
                    }
                    break;
                case 6:
                    if (showHint(11)) {
                        return true;
                    }
                    break;
                case 7:
                    if (showHint(19)) {
                        return true;
                    }
                    break;
                case 8:
                    if (showHint(10)) {
                        return true;
                    }
                    break;
                case 9:
                    if (showHint(28)) {
                        return true;
                    }
                    break;
                case 10:
                    if (showHint(7)) {
                        return true;
                    }
                    break;
                case 11:
                    if (showHint(21)) {
                        return true;
                    }
                    break;
                case 12:
                    if (showHint(29)) {
                        return true;
                    }
                    break;
                case 13:
                    if (showHint(34)) {
                        return true;
                    }
                    break;
                case 15:
                    if (showHint(20)) {
                        return true;
                    }
                    break;
                case 17:
                    if (showHint(33)) {
                        return true;
                    }
                    break;
                case 18:
                    if (showHint(13)) {
                        return true;
                    }
                    break;
                case 19:
                    if (showHint(36)) {
                        return true;
                    }
                    break;
                case 22:
                    if (showHint(22)) {
                        return true;
                    }
                    break;
                case 24:
                    if (showHint(35)) {
                        return true;
                    }
                    break;
                case 25:
                    if (showHint(31)) {
                        return true;
                    }
                    break;
                case 27:
                    if (showHint(23)) {
                        return true;
                    }
                    break;
                case 31:
                    if (showHint(24)) {
                        return true;
                    }
                    break;
                case 35:
                    if (showHint(15)) {
                        return true;
                    }
                    break;
                case 37:
                    if (showHint(32)) {
                        return true;
                    }
                    break;
                case 44:
                    if (showHint(14)) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            MenuScreen2.showTwoLineMessage(null, null);
        } else {
            MenuScreen2.showTwoLineMessage(null, null);
        }
        return true;
    }

    public static final void clearHints() {
        if (effects != null) {
            for (int index = effects.length - 1; index >= 0; index--) {
                if (effects[index].mode == 11) {
                    effects[index].stop();
                }
            }
        }
        hintClosed = true;
        shownHintId = -1;
    }

    // Counts the yumsters eating at once and turns that into combo points.
    private static void updateCombo(int elapsed) {
        comboTextTimer.add(elapsed);
        eatingCount.assign(0);
        if (activeEffectSlot != -1 && effects[activeEffectSlot].active) {
            for (int index = activeObjects.length - 1; index >= 0; index--) {
                if (activeObjects[index].stats[0] == 33792 && activeObjects[index].state != 3) {
                    stopEffect(activeEffectSlot);
                    break;
                }
            }
        }
        for (int index = activeObjects.length - 1; index >= 0; index--) {
            if (activeObjects[index].state == 3) {
                eatingCount.add(1);
            }
        }
        if (eatingCount.value() == activeObjects.length) {
            if (!allEating) {
                allEating = true;
                for (int index = activeObjects.length - 1; index >= 0; index--) {
                    activeObjects[index].setCelebrating(true);
                }
                spawnBubble(2, ConfigLoader.get("EAT_ALL"), playerArea.posX, playerArea.posY, true, 17);
                playSound(16, 0);
                playSound(1, 7);
            }
        } else {
            if (allEating) {
                for (int index = activeObjects.length - 1; index >= 0; index--) {
                    activeObjects[index].setCelebrating(false);
                }
            }
            allEating = false;
        }
        if (eatingCount.value() > 1) {
            switch (eatingCount.value()) {
                case 2:
                    {
                        comboValue.assign(10);
                        break;
                    }
                case 3:
                    {
                        comboValue.assign(30);
                        break;
                    }
                case 4:
                    {
                        comboValue.assign(50);
                        break;
                    }
                case 5:
                    {
                        comboValue.assign(100);
                        break;
                    }
                case 6:
                    {
                        comboValue.assign(200);
                        break;
                    }
                case 7:
                    {
                        comboValue.assign(700);
                        break;
                    }
                case 8:
                    {
                        comboValue.assign(1250);
                        break;
                    }
                case 9:
                    {
                        comboValue.assign(2000);
                        break;
                    }
                case 10:
                    {
                        comboValue.assign(3000);
                        break;
                    }
                default:
                    break;
            }
            comboRate.assign((comboValue.value() * eatingCount.value() << 10) / 1000 * elapsed);
            if (comboTextTimer.value() > 1000) {
                for (int index = activeObjects.length - 1; index >= 0; index--) {
                    if (activeObjects[index].state == 3) {
                        spawnBubble(2, "+" + comboValue, activeObjects[index].stats[57], activeObjects[index].stats[58] - (tileSize >> 1), true, 20);
                    }
                }
                comboTextTimer.assign(0);
            }
        } else {
            comboRate.assign(0);
            comboTextTimer.assign(0);
        }
        if (comboRate.value() > 0) {
            comboAccumulator.add(comboRate.value());
        } else {
            comboAccumulator.assign(0);
        }
        // Whole points (fixed point) go to the score; everyone eating adds half again.
        if (comboAccumulator.value() >= 1024) {
            if (!allEating) {
                roundPoints.add(comboAccumulator.value() >> 10);
            } else {
                roundPoints.add((comboAccumulator.value() >> 10) + (comboAccumulator.value() >> 11));
            }
            comboAccumulator.assign(comboAccumulator.value() % 1024);
        }
    }

    public static final void updateSelection() {
        int menuOffsetY;
        int menuOffsetX;
        if (MenuScreen2.redrawNeeded && MenuScreen2.screenId == 32) {
            menuOffsetX = MenuScreen2.groupInfo[0][3];
            menuOffsetY = MenuScreen2.groupInfo[1][3];
        } else {
            menuOffsetY = 0;
            menuOffsetX = 0;
        }
        if (isMenuActive() && Input.selectPressed) {
            resetBuffers();
            selectAchievement(activeSlot, menuOffsetX, menuOffsetY);
        }
        if (!Input.pointerReleased && !Input.pointerPressed && !Input.upPressed && !Input.downPressed && !Input.leftPressed && !Input.rightPressed) {
            if (Input.pointerDragged) {
                if (lastDragX != 0 && lastDragY != 0) {
                    updateCamera(lastDragX - Input.pointer.posX, lastDragY - Input.pointer.posY, false);
                    panning = false;
                }
                cellCount = -1;
                lastDragX = Input.pointer.posX;
                lastDragY = Input.pointer.posY;
            }
        } else {
            int hitLevel;
            if (Input.pointerReleased || Input.pointerPressed) {
                hitLevel = cameraLayers.length - 1;
                while (true) {
                    if (hitLevel >= 0) {
                        if (!FixedPoint.pointInPolygon(Input.pointer, cameraLayers[hitLevel])) {
                            hitLevel--;
                            continue;
                        }
                        // Releasing on the level that was pressed opens it.
                        if (Input.pointerReleased && cellCount == hitLevel) {
                            vibrate(100);
                            cellCount = -1;
                            break;
                        }
                        if (Input.pointerPressed) {
                            cellCount = hitLevel;
                            hitLevel = -1;
                            break;
                        }
                    }
                    hitLevel = -1;
                    break;
                }
            } else if (GameEngine.keyControl && (Input.upPressed || Input.downPressed || Input.leftPressed || Input.rightPressed)) {
                if (activeSlot != -1) {
                    hitLevel = findNearestAnchor(buttonRects[activeSlot][0] + (buttonRects[activeSlot][2] >> 1), buttonRects[activeSlot][1] + (buttonRects[activeSlot][3] >> 1), buttonRects);
                } else {
                    hitLevel = findNearestAnchor(-cameraOffsetX, -cameraOffsetY, buttonRects);
                }
            } else {
                hitLevel = -1;
            }
            if (hitLevel == -1 && cellCount == -1) {
                activeSlot = -1;
                MenuScreen2.setItemLabel(MenuScreen2.layoutParams[0], ConfigLoader.get("ACH_CHOOSE"));
            } else if (hitLevel != -1 && activeSlot != hitLevel) {
                introTimer = 0;
                activeSlot = hitLevel;
                selectAchievement(activeSlot, 0, 0);
            }
            lastDragX = Input.pointer.posX;
            lastDragY = Input.pointer.posY;
        }
        if (bufferPos >= 5 && activeSlot != -1) {
            visitedFlags[activeSlot] = -1;
            bufferPos = 0;
            introTimer = 0;
            activeSlot = findFirstVisited();
            selectAchievement(activeSlot, 0, 0);
        }
        if (isMenuActive() && activeSlot != -1) {
            MenuScreen2.setItemLabel(MenuScreen2.layoutParams[0], ConfigLoader.get("ACH_CHOOSE"));
        }
        if (activeSlot != -1) {
            updateCameraMove(buttonRects[activeSlot][0], buttonRects[activeSlot][1], buttonRects[activeSlot][2], buttonRects[activeSlot][3], menuOffsetX, menuOffsetY, false);
        }
    }

    public static void resetBuffers() {
        for (int i = 0; i < visitedFlags.length; i++) {
            visitedFlags[i] = 0;
        }
        bufferPos = 0;
        introTimer = 0;
        activeSlot = -1;
    }

    private static void updateQueue(int delta) {
        int angle = interpolate((eatingCount.value() << 10) / activeObjects.length, 0, 1024, idleChainSpeed, eatingChainSpeed);
        int countState1 = 0;
        Yumster counted;
        for (queueChain.rewind(); (counted = queueChain.next()) != null; ) {
            if (counted.state == 1) {
                countState1++;
            }
        }
        // Once the chain has shrunk to shortChainLength units or fewer, the speed no longer depends on
        // the queue value.
        if (queueChain.size <= shortChainLength) {
            angle = idleChainSpeed << 10;
        }
        handleQueueTouch();
        compactQueue();
        if (++cycleStep >= queueFrame) {
            cycleStep = 0;
            if (++cycleIndex >= queueMetric) {
                cycleIndex = 0;
            }
        }
        int shift = FixedPoint.mulFixed(activeFlags != null && activeFlags[3] ? -idleChainSpeed << 10 : angle, queueScale) * pieceSize / 60000 * delta;
        if (activeFlags != null && activeFlags[2]) {
            shift = 0;
        }
        queueChain.rewind();
        Yumster first = queueChain.next();
        if (first != null) {
            queueChain.rewind();
            lastTime = first.posX;
            // Positions carry 10 fraction bits. A new unit launches only once the head's pixel
            // position is more than twice queueLeft and the head has no gap left to close.
            if ((first.posX >> 10) - queueLeft > queueLeft && first.stats[7] == 0) {
                launchNextUnit();
            }
            Yumster prev = null;
            Yumster current;
            while ((current = queueChain.next()) != null) {
                // A unit moves with the chain only when stats[7] (its remaining gap) is zero and
                // it sits exactly pieceSize << 10 behind its predecessor. The head has no
                // predecessor, so it only needs a zero gap.
                if (current.stats[7] == 0 && (prev == null || current.posX == prev.posX + (pieceSize << 10))) {
                    current.posX += shift;
                } else if (prev != null) {
                    // A unit with a gap is pulled back by a fixed 3036 per frame and clamped so it
                    // never comes closer than one spacing to its predecessor. stats[7] records the
                    // gap before this frame's pull. Example: prev.posX 10240, pieceSize 20, target
                    // 30720, old posX 40000: new posX 36964, stats[7] 9280.
                    if ((current.posX -= 3036) < prev.posX + (pieceSize << 10)) {
                        current.posX = prev.posX + (pieceSize << 10);
                        current.stats[7] = 0;
                    } else {
                        current.stats[7] = current.posX + 3036 - (prev.posX + (pieceSize << 10));
                        if (current.stats[7] < 0) {
                            current.stats[7] = 0;
                        }
                    }
                } else {
                    current.stats[7] -= 3036;
                    if (current.stats[7] < 0) {
                        current.stats[7] = 0;
                    }
                    current.posX -= 3036;
                }
                current.effect.update();
                prev = current;
            }
            Yumster tail = queueChain.pick(false);
            if (tail != null && tail.getScreenX() > queueRight) {
                feedFromQueue();
            }
        } else if (countRemaining() > 0) {
            launchNextUnit();
        } else if (!background.active) {
            queueExhausted = true;
            background.start();
        }
        lastTime += shift;
        if (queueExhausted && (queueChain.size == 0 || countState1 == 0)) {
            Yumster remaining;
            for (queueChain.rewind(); (remaining = queueChain.next()) != null; ) {
                if (remaining.state == 2) {
                    baseStats.add(remaining.stats[0]);
                }
            }
            queueChain.clear();
            advanceStage(0, false);
            return;
        }
    }

    private static int getCellSprite(int row) {
        int spriteCode = 14367;

        // the middle row of the current selection uses its own sprite set
        if (row == gridCells[activeSlot].length - 1 >> 1) {
            if (SaveProfile.current.levelStats[levelOffset + row][0].value() == 0) {
                switch (SaveProfile.current.levelStats[levelOffset + row][5].value()) {
                    case 1:
                        spriteCode = 14377;
                        break;
                    case 2:
                        spriteCode = 14376;
                        break;
                    default:
                        spriteCode = 14377;
                        break;
                }
            } else {
                spriteCode = SaveProfile.current.levelStats[levelOffset + row][0].value() == 2 ? 14373 : 14372;
            }
        } else if (SaveProfile.current.levelStats[levelOffset + row][0].value() == 0) {
            switch (SaveProfile.current.levelStats[levelOffset + row][5].value()) {
                case 1:
                    spriteCode = 14370;
                    break;
                case 2:
                    spriteCode = 14371;
                    break;
                default:
                    spriteCode = 14370;
                    break;
            }
        } else if (SaveProfile.current.levelStats[levelOffset + row][0].value() == 2) {
            spriteCode = 14368;
        }
        return spriteCode;
    }

    public static void resetThresholds() {
        maxCounts = thresholds;
    }

    public static final int nextIndex() {
        // The post-increment advances levelDataRow even when -1 is returned. Example with 3
        // entries: 0 gives 1, 1 gives 2, and 2 gives -1 while the slot becomes 3.
        return levelDataRow++ < levelData.length - 1 ? levelDataRow : -1;
    }

    private static void loadLevelStep(int step) {
        switch (step) {
            case 0:
                SpriteAnimation.releaseSection(14);
                dialogOpen = false;
                SpriteAnimation.releaseSection(3);
                int weight = 30 / keyBytesA.length;
                int j;
                if (palette != null) {
                    byte[] pending = new byte[keyBytesA.length];
                    System.arraycopy(keyBytesA, 0, pending, 0, keyBytesA.length);
                    int idx = palette.length - 1;
                    int found = 0;
                    for (; idx >= 0; idx--) {
                        if (SpriteAnimation.frameData[palette[idx]] != null) {
                            for (j = pending.length - 1; j >= 0; j--) {
                                if (palette[idx] == pending[j]) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 0) {
                                SpriteAnimation.releaseSection(palette[idx]);
                            } else {
                                pending[j] = -1;
                            }
                            found = 0;
                        }
                    }
                    for (j = pending.length - 1; j >= 0; j--) {
                        if (pending[j] != -1) {
                            GameEngine.loadWeight = weight;
                            SpriteAnimation.loadSection("/anims", pending[j], null);
                            collectGarbage();
                        }
                    }
                } else {
                    for (int idx = keyBytesA.length - 1; idx >= 0; idx--) {
                        GameEngine.loadWeight = weight;
                        SpriteAnimation.loadSection("/anims", keyBytesA[idx], null);
                        collectGarbage();
                    }
                }
                palette = keyBytesA;
                if (!keepMap) {
                    TileMap.init(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, SpriteAnimation.getFrameHeight(backdropIndex, 0));
                    placeObjects(boardUnits);
                    initBoundaries();
                    drawBackground();
                    centerView();
                }
                int needReload;
                if (SpriteAnimation.frameData[38] != null && SpriteAnimation.paletteTables[38] != null) {
                    int length = SpriteAnimation.paletteTables[38].length;
                    if (length >= bonusTiles.length) {
                        int edIndex = bonusTiles.length - 1;
                        int matches = 0;
                        for (; edIndex >= 0; edIndex--) {
                            for (int pi = length - 1; pi >= 0; pi--) {
                                if (bonusTiles[edIndex] == SpriteAnimation.paletteTables[38][pi]) {
                                    matches++;
                                    break;
                                }
                            }
                        }
                        if (length - matches <= 1 && matches == bonusTiles.length) {
                            needReload = 0;
                        } else {
                            needReload = 1;
                        }
                    } else {
                        needReload = 1;
                    }
                } else {
                    needReload = 1;
                }
                SpriteAnimation.releaseSection(2);
                byte[] flagBytes = new byte[2];
                flagBytes[1] = (byte) lastIndex;
                flagBytes[0] = 0;
                if (needReload != 0) {
                    SpriteAnimation.releaseSection(29);
                    SpriteAnimation.releaseSection(38);
                    SpriteAnimation.releaseSection(24);
                    collectGarbage();
                    GameEngine.loadWeight = 40;
                    SpriteAnimation.loadSection("/anims", 38, bonusTiles);
                    collectGarbage();
                    GameEngine.loadWeight = 10;
                    SpriteAnimation.loadSection("/anims", 29, costBytes);
                    collectGarbage();
                    GameEngine.loadWeight = 10;
                    SpriteAnimation.loadSection("/anims", 24, flagBytes);
                }
                if (extraData != null) {
                    byte[] shifted = new byte[extraData.length];
                    int index = 0;
                    for (; index < extraData.length; index++) {
                        shifted[index] = (byte) (extraData[index] - 6);
                    }
                    SpriteAnimation.loadSection("/anims", 2, shifted);
                }
                int scan = activeObjects.length - 1;
                int hasFlag;
                while (true) {
                    if (scan < 0) {
                        hasFlag = 0;
                        break;
                    }
                    if (activeObjects[scan].stats[0] == 35840) {
                        hasFlag = 1;
                        break;
                    }
                    scan--;
                }
                if (hasFlag != 0) {
                    SpriteAnimation.releaseSection(32);
                    GameEngine.loadWeight = 10;
                    SpriteAnimation.loadSection("/anims", 32, flagBytes);
                } else if (SpriteAnimation.frameData[32] == null) {
                    GameEngine.loadWeight = 10;
                    SpriteAnimation.loadSection("/anims", 32, null);
                }
                GameEngine.loadWeight = -1;
                GameEngine.progress = 0;
                break;
            case 1:
            default:
                break;
            case 2:
                GameEngine.loadWeight = 0;
                GameEngine.flushScreen();
                SpriteAnimation.releaseSection(3);
                SpriteAnimation.releaseSections();
                if (SpriteAnimation.frameData[14] == null) {
                    GameEngine.loadWeight = 100;
                    SpriteAnimation.loadSection("/anims", 14, null);
                }
                GameEngine.loadWeight = -1;
                GameEngine.progress = 0;
                break;
            case 3:
                SpriteAnimation.releaseSection(14);
                dialogOpen = false;
                SpriteAnimation.releaseSections();
                if (SpriteAnimation.frameData[3] == null) {
                    GameEngine.loadWeight = 100;
                    SpriteAnimation.loadSection("/anims", 3, null);
                }
                GameEngine.loadWeight = -1;
                GameEngine.progress = 0;
                break;
        }
    }

    private static boolean showHint(int hintId) {
        boolean shown;
        if (SaveProfile.current.hintsShown[hintId]) {
            shown = false;
        } else {
            SaveProfile.current.hintsShown[hintId] = true;
            hintClosed = false;
            shownHintId = hintId;
            if (activeHintTarget != null && activeHintTarget.state == 2) {
                activeHintTarget.setState(8);
            }
            switch (hintId) {
                case 0:
                    MenuScreen2.showMessage("HINT_DRAG");
                    GameEngine.state = 10;
                    for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                        if (activeObjects[idx].palette == 6) {
                            // Active object positions are centres, so half a tile is subtracted.
                            // boardUnits positions are already top-left corners.
                            highlightArea(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    for (int idx = boardUnits.length - 1; idx >= 0; idx--) {
                        if (boardUnits[idx].kindCode == 3 && boardUnits[idx].stats[0] == 6) {
                            highlightArea(boardUnits[idx].posX, boardUnits[idx].posY, tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 1:
                    MenuScreen2.showMessage("HINT_COMBO");
                    GameEngine.state = 10;
                    for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                        if (activeObjects[idx].palette == 2) {
                            highlightArea(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    int counter = 0;
                    for (int idx = 0; idx < grid.length; idx++) {
                        for (int j = 0; j < grid[idx].length; j++) {
                            if (grid[idx][j] != null && grid[idx][j].kindCode == 3 && grid[idx][j].stats[0] == 2) {
                                if (enabled) {
                                    while (counter < 3) {
                                        highlightArea(grid[idx][j].posX, grid[idx][j].posY, tileSize, tileSize);
                                        counter++;
                                        idx++;
                                    }
                                } else {
                                    while (counter < 3) {
                                        highlightArea(grid[idx][j].posX, grid[idx][j].posY, tileSize, tileSize);
                                        counter++;
                                        j++;
                                    }
                                }
                            }
                            if (counter > 2) {
                                break;
                            }
                        }
                        if (counter > 2) {
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 2:
                    MenuScreen2.showMessage("HINT_REPLACE");
                    GameEngine.state = 10;
                    int hintX = 0;
                    for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                        if (activeObjects[idx].palette == 6) {
                            hintX = activeObjects[idx].posX - (tileSize >> 1);
                            highlightArea(hintX, activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    for (int idx = boardUnits.length - 1; idx >= 0; idx--) {
                        if (boardUnits[idx].kindCode == 2 && boardUnits[idx].posX == hintX && boardUnits[idx].target == null) {
                            highlightArea(boardUnits[idx].posX, boardUnits[idx].posY, tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 3:
                    MenuScreen2.showMessage("HINT_TASK1");
                    GameEngine.state = 10;
                    highlightArea(barX, iconY, GameScreen.screenWidth - barX, barY - iconY);
                    shown = true;
                    break;
                case 4:
                    MenuScreen2.showMessage("HINT_TASK2");
                    GameEngine.state = 10;
                    shown = true;
                    break;
                case 5:
                    MenuScreen2.showMessage("HINT_TASK3");
                    GameEngine.state = 10;
                    highlightArea(barX, barY, GameScreen.screenWidth - barX, startPoint.posY - barY);
                    shown = true;
                    break;
                case 6:
                    MenuScreen2.showMessage("HINT_GAME_OVER");
                    GameEngine.state = 10;
                    for (int idx = boardUnits.length - 1; idx >= 0; idx--) {
                        if (boardUnits[idx].kindCode == 3 && boardUnits[idx].isIdle()) {
                            highlightArea(boardUnits[idx].posX, boardUnits[idx].posY, tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 7:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_MISSED_TASK");
                    shown = true;
                    break;
                case 8:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_SWAP");
                    shown = true;
                    break;
                case 9:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_BLOCKERS");
                    shown = true;
                    break;
                case 10:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_ALL_EATING");
                    shown = true;
                    break;
                case 11:
                    MenuScreen2.showTwoLineMessage("HINT_BONUS", "HINT_FREEZY");
                    shown = true;
                    break;
                case 12:
                default:
                    shown = false;
                    break;
                case 13:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_BUG");
                    shown = true;
                    break;
                case 14:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_FREEZY_BUG");
                    shown = true;
                    break;
                case 15:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_BUTTERFLY");
                    shown = true;
                    break;
                case 16:
                    MenuScreen2.showMessage("HINT_FEED_INDICATOR");
                    GameEngine.state = 10;
                    for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                        if (activeObjects[idx].palette == 5) {
                            highlightArea(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 17:
                    MenuScreen2.showMessage("HINT_FEED_INDICATOR2");
                    GameEngine.state = 10;
                    for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                        if (activeObjects[idx].palette == 5) {
                            highlightArea(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 18:
                    MenuScreen2.showTwoLineMessage("HINT_YUM", "HINT_COMMANDER");
                    shown = true;
                    break;
                case 19:
                    MenuScreen2.showTwoLineMessage("HINT_YUM", "HINT_SAPPER");
                    shown = true;
                    break;
                case 20:
                    MenuScreen2.showTwoLineMessage("HINT_YUM", "HINT_BENDY");
                    shown = true;
                    break;
                case 21:
                    MenuScreen2.showTwoLineMessage("HINT_YUM", "HINT_SUPER");
                    shown = true;
                    break;
                case 22:
                    MenuScreen2.showTwoLineMessage("HINT_YUM", "HINT_GHOST");
                    shown = true;
                    break;
                case 23:
                    MenuScreen2.showTwoLineMessage("HINT_YUM", "HINT_MINER");
                    shown = true;
                    break;
                case 24:
                    MenuScreen2.showTwoLineMessage("HINT_YUM", "HINT_FLASH");
                    shown = true;
                    break;
                case 25:
                    MenuScreen2.showMessage("HINT_FIRST_BONUS");
                    GameEngine.state = 10;
                    for (int idx = boardUnits.length - 1; idx >= 0; idx--) {
                        if (boardUnits[idx].kindCode == 3 && !boardUnits[idx].isIdle()) {
                            if (boardUnits[idx].state == 7) {
                                highlightArea(boardUnits[idx].posX, boardUnits[idx].posY, tileSize, tileSize);
                                break;
                            }
                        }
                    }
                    shown = true;
                    break;
                case 26:
                    MenuScreen2.showTwoLineMessage("HINT_BONUS", "HINT_DOUBLE_BONUS");
                    shown = true;
                    break;
                case 27:
                    shown = false;
                    break;
                case 28:
                    MenuScreen2.showTwoLineMessage("HINT_BONUS", "HINT_STOP_BONUS");
                    shown = true;
                    break;
                case 29:
                    MenuScreen2.showTwoLineMessage("HINT_BONUS", "HINT_FEED_BONUS");
                    shown = true;
                    break;
                case 30:
                    shown = false;
                    break;
                case 31:
                    MenuScreen2.showTwoLineMessage("HINT_BONUS", "HINT_REVERS_BONUS");
                    shown = true;
                    break;
                case 32:
                    MenuScreen2.showTwoLineMessage("HINT_BONUS", "HINT_FLUSH_BONUS");
                    shown = true;
                    break;
                case 33:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_LONG_BONUS");
                    shown = true;
                    break;
                case 34:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_FAST_BONUS");
                    shown = true;
                    break;
                case 35:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_REPLAY");
                    shown = true;
                    break;
                case 36:
                    MenuScreen2.showTwoLineMessage("HINT", "HINT_GET_COIN");
                    shown = true;
                    break;
            }
        }
        return shown;
    }

    // maps a kind index (0..15) to its sprite code and a sprite code back to its kind index
    private static int convertSpriteCode(int value) {
        if (value <= 16) {
            switch (value) {
                case 0:
                    return 3099;
                case 1:
                    return 3095;
                case 2:
                    return 3093;
                case 3:
                    return 3097;
                case 4:
                    return 3101;
                case 5:
                    return 3103;
                case 6:
                    return 3105;
                case 7:
                    return 3108;
                case 8:
                    return 3110;
                case 9:
                    return 3112;
                case 10:
                    return 3114;
                case 11:
                    return 3116;
                case 12:
                    return 3118;
                case 13:
                    return 3120;
                case 14:
                    return 3122;
                case 15:
                    return 3124;
            }
        } else switch (value) {
            case 3093:
                return 2;
            case 3095:
                return 1;
            case 3097:
                return 3;
            case 3099:
                return 0;
            case 3101:
                return 4;
            case 3103:
                return 5;
            case 3105:
                return 6;
            case 3108:
                return 7;
            case 3110:
                return 8;
            case 3112:
                return 9;
            case 3114:
                return 10;
            case 3116:
                return 11;
            case 3118:
                return 12;
            case 3120:
                return 13;
            case 3122:
                return 14;
            case 3124:
                return 15;
        }
        return -1;
        
    }

    public static final void collectGarbage() {
        System.gc();
        sleepFor(20L);
    }

    private static void initBoundaries() {
        int topY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) + SpriteAnimation.getFrameHeight(backdropIndex + 5, 0);
        int bottomY = GameScreen.screenHeight - SpriteAnimation.getFrameHeight(backdropIndex + 22, 0);
        startPoint = new FixedPoint(0, topY);
        endPoint = new FixedPoint(GameScreen.screenWidth, bottomY);
        centerPoint = new FixedPoint();
        new FixedPoint(endPoint.minus(startPoint));
        cursor = new Yumster(1034, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0, 0, 0, -1);
        cursor.init();
        if (extraCount > 0) {
            backUnits = new Yumster[1];
            backUnits[0] = new Yumster(-1, SpriteAnimation.getFrameWidth(backdropIndex + 25, 0), bottomY, GameScreen.screenWidth - (SpriteAnimation.getFrameWidth(backdropIndex + 25, 0) << 1), GameScreen.screenHeight - bottomY, 0, 11);
        }
    }

    private static void createEffects() {
        // findFreeEffect and updateEffects assume exactly five emitters.
        effects = new ParticleEmitter[5];
        for (int i = 0; i < 5; i++) {
            effects[i] = new ParticleEmitter();
        }
    }

    private static void updateEffects() {
        for (int i = 4; i >= 0; i--) {
            effects[i].update();
        }
    }

    private static int findFreeEffect() {
        int index;
        for (index = 4; index >= 0; ) {
            if (!effects[index].active && !effects[index].emitting) {
                break;
            }
            index--;
        }
        return index < 0 ? -1 : index;
    }

    private static void initBonusTimers() {
        dropCount = 0;
        if (extraCount > 0) {
            for (int i = 0; i < bonusIds.length; i++) {
                bonusCooldown[i] = randomBetween(bonusBaseCost[i], bonusCostMod[i]) + laneSlots[i];
            }
        }
    }

    private static void fillRandomTable() {
        if (kindSchedule != null) {
            for (int i = 99; i >= 0; i--) {
                kindSchedule[i] = -1;
            }
            for (int typeIndex = destroyedIds.length - 1; typeIndex >= 0; typeIndex--) {
                int quota = colIds[typeIndex] * 100;
                if (quota != 0) {
                    int step = 102400 / quota;
                    int slots = quota >> 10;
                    for (int slot = 0; slot < slots; slot++) {
                        int pos = slot * step + random.nextInt() % step;
                        if (pos >= 100) {
                            pos = 99;
                        }
                        if (pos < 0) {
                            pos = 0;
                        }
                        if (kindSchedule[pos] != -1) {
                            for (int dist = 1; dist <= 100; dist++) {
                                if (pos - dist >= 0 && kindSchedule[pos - dist] == -1) {
                                    kindSchedule[pos - dist] = (byte) typeIndex;
                                    break;
                                }
                                if (pos + dist < 100 && kindSchedule[pos + dist] == -1) {
                                    kindSchedule[pos + dist] = (byte) typeIndex;
                                    break;
                                }
                            }
                        } else {
                            kindSchedule[pos] = (byte) typeIndex;
                        }
                    }
                }
            }
        }
    }

    private static boolean spawnNextFood() {
        int index;
        if (gameOver2) {
            index = Math.abs(random.nextInt() % destroyedIds.length);
            if (index >= destroyedIds.length) {
                index = 0;
            }
        } else {
            if (kindSchedulePos >= 100) {
                kindSchedulePos -= 100;
                fillRandomTable();
            }
            if (kindSchedule[kindSchedulePos] >= 0) {
                index = kindSchedule[kindSchedulePos++];
            } else {
                // an empty slot is passed too, so the cursor reaches the rest of the table
                kindSchedulePos++;
                index = Math.abs(random.nextInt() % destroyedIds.length);
                if (index >= destroyedIds.length) {
                    index = 0;
                }
            }
        }
        // The alternate placement is tried only when the roll against the kind's threshold fails.
        // bonusChance is measured in FixedPoint.ONE units, and zero disables it.
        return (Math.abs(random.nextInt()) < kindThresholds[index] ? 1 : 0) == 0 && bonusChance != 0 && random.nextInt(FixedPoint.ONE) < bonusChance ? placeNewPiece(index, false, false) : spawnRandom(index, false, false);
    }

    private static int getSpawnDelay() {
        int speed = spawnInterval;
        if (activeCount < blockCount >> 2) {
            speed /= 3;
        } else if (activeCount < blockCount / 3) {
            speed >>= 1;
        } else if (activeCount > blockCount * 3 >> 2) {
            speed <<= 1;
        }
        return speed;
    }
}
