package com.jalrorel.game.yumsters;
import java.util.Hashtable;
import java.util.Random;

/**
 * Holds all board state as static fields, so only one board exists at a time. It covers the border
 * panels, the piece queue along the top, the progress bar and the round counters.
 */
public final class GameBoard implements GameDefs {
    public static Entity[] queuePool;
    public static EntityList queue;
    public static byte[] queuedKinds;
    public static int queuedCount;
    public static int pieceSize;
    public static int queueLeft;
    public static int queueRight;
    public static int queueY;
    public static int queueScroll;
    public static int queueScale;
    public static boolean queueExhausted;
    public static int queueTimer;
    public static int queueMetric;
    public static int queueFrame;
    public static int queueState;
    public static int barX;
    public static int barY;
    public static int barStep;
    public static int barFilled;
    public static int barFraction;
    public static int barSegmentHeight;
    public static int barSegmentWidth;
    public static int barTop;
    public static int barWidth;
    public static Animation queueAnimation;
    public static int scoreValue;
    public static Vec2 anchorPoint;
    public static boolean paused;
    public static int comboCount;
    public static int bonusChance;
    public static int bonusTimer;
    public static int bonusKind;
    public static int levelIndex;
    public static int stageIndex;
    public static long elapsedTime;
    public static int timeLimit;
    public static int timeLeft;
    public static int moveCount;
    public static int moveLimit;
    public static int scoreTarget;
    public static int scoreStep;
    public static int starCount;
    public static int starThreshold;
    public static int fruitCount;
    public static int fruitTarget;
    public static boolean levelWon;
    public static boolean levelLost;
    public static int resultTimer;
    public static int resultState;
    public static int[] starScores;
    public static int[] kindScores;
    public static int[] kindCounts;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible;
    public static int dragX;
    public static int dragY;
    public static int spawnedCount;
    public static int spawnLimit;
    public static Animation[] animations;
    public static Vec2 dragStart;
    public static Vec2 dragEnd;
    public static Vec2 dragOffset;
    public static Surface boardImage;
    public static Painter boardGraphics;
    public static Painter scratchGraphics;
    public static Surface backBuffer;
    public static Surface topPanel;
    public static Surface leftPanel;
    public static Surface rightPanel;
    public static Surface bottomPanel;
    public static boolean panelsReady;
    public static boolean panelsDirty;
    public static boolean simpleRender;
    public static boolean boardDirty;
    public static int panelOffset;
    public static int bottomRightX;
    public static int leftPanelWidth;
    public static int topPanelHeight;
    public static int playAreaWidth;
    public static int playAreaHeight;
    public static boolean boardShaking;
    public static int[] shakeOffsets;
    public static boolean[] kindEnabled;
    public static int[] kindOrder;
    public static int[] kindWeights;
    public static boolean[] kindUnlocked;
    public static boolean[] kindSeen;
    public static int kindTotal;
    public static Entity[] decorations;
    public static Entity[] cells;
    public static Entity[] creatures;
    public static Entity centerEntity;
    public static Entity[] bonusEntities;
    public static byte[] cellMap;
    public static int cellSize;
    public static int spriteBase;
    public static Particle[] particles;
    public static boolean soundOn;
    public static int particleCount;
    public static Entity selectedEntity;
    public static int selectX;
    public static int selectY;
    public static int targetX;
    public static int targetY;
    public static boolean selecting;
    public static Vec2 boundsMin;
    public static Vec2 boundsMax;
    public static int levelNumber;
    public static int gridColumns;
    public static int gridRows;
    public static int[][] gridValues;
    public static Vec2[][] gridPositions;
    public static int[][] gridFlags;
    public static int gameMode;
    public static int hintX;
    public static int hintY;
    public static int hintTimer;
    public static int hintKind;
    public static int comboTimer;
    public static int comboMultiplier;
    public static int lastScore;
    public static int bestScore;
    public static int displayScore;
    public static int scoreSpeed;
    public static int bonusScore;
    public static boolean hintShown;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static int popupValue;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeLevel;
    public static int fadeStep;
    public static boolean fading;
    public static int leftMeterX;
    public static int leftMeterY;
    public static int rightMeterX;
    public static int rightMeterY;
    public static boolean tutorialActive;
    public static String tutorialText;
    public static int tutorialStep;
    public static boolean tutorialWaiting;
    public static int tutorialTimer;
    public static int tutorialPage;
    public static boolean tutorialSeen;
    public static Animation tutorialAnimation;
    public static int arrowX;
    public static int arrowY;
    public static int arrowFrame;
    public static int[] arrowPath;
    public static Sprites[] sheets;
    public static byte[][] levelLayouts;
    public static int layoutIndex;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int difficulty;
    public static int[][] spawnTable;
    public static int[][] spawnDelays;
    public static boolean[][] spawnBlocked;
    public static Spawner[] spawners;
    public static Vec2[][] spawnPoints;
    public static EntityList[] entityLists;
    public static EntityList[] removedLists;
    public static int[] layerOrder;
    public static int[] layerDepth;
    public static Random random;
    public static Clip[] clips;
    public static Entity highlighted;
    public static int[] rowCounts;
    public static int[] columnCounts;
    public static int[] diagonalCounts;
    public static int matchCount;
    public static byte[][] matchMap;
    public static int[][] matchScores;
    public static EntityList[] matchGroups;
    public static boolean[][] visited;
    public static boolean[][] marked;
    public static int markedCount;
    public static EntityList[] pendingGroups;
    public static Entity lastRemoved;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int shakeX;
    public static int shakeY;
    public static int endTimer;
    public static Sprites fontSheet;
    public static boolean levelEnded;
    public static int endDelay;
    public static int endScore;
    public static int endBonus;
    public static int menuIndex;
    public static int menuCount;
    public static boolean menuOpen;
    public static Tile[] tiles;
    public static String statusText;
    public static boolean statusVisible;
    public static int statusTimer;
    public static int statusX;
    public static int statusY;
    public static int statusColor;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static int[] scrollStops;
    public static int entityCount;
    private static byte[] savedKinds;
    private static byte[] savedCounts;
    private static byte[] savedFlags;
    private static int savedLevel;
    public static byte[] kindSequence;
    public static int sequenceIndex;
    public static Entity[][] grid;
    public static int[] gridXs;
    public static int[] gridYs;
    public static int gridCount;
    public static int gridOffsetX;
    public static int queueLength;
    public static int gridOffsetY;
    public static int[] neighbourX;
    public static int[] neighbourY;
    public static int[] neighbourOrder;
    public static byte[] rowKinds;
    public static byte[] columnKinds;
    public static boolean gridLocked;
    public static int[] pathX;
    public static int[] pathY;
    public static int pathLength;
    public static byte[] kindQuota;
    public static byte[] kindUsed;
    public static byte[] kindBonus;
    public static boolean firstFrame = true;
    public static Counter score = new Counter(0);
    public static Counter levelScore = new Counter(0);
    public static Counter totalScore = new Counter(0);
    public static Counter bestCombo = new Counter(0);
    public static Counter eatenCount = new Counter(0);
    public static Counter bonusCount = new Counter(0);
    public static Counter discardScore = new Counter(0);
    public static String caption;
    public static byte[] recordSlots;
    private static String[] recordNames;
    private static Hashtable recordCache;
    public static long[] recordTimes;
    private static int instanceId;

    static {
        new Counter(0);
        caption = "";
        // Sixteen record slots, every one starting at -1.
        recordSlots = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        recordNames = null;
        recordCache = null;
        recordTimes = null;
        instanceId = Particle.nextId();
    }

    // Renders the static board image and the four border panels around the play area.
    private static void buildPanels() {
        boardImage = Surface.create(Screen.width, Screen.height);
        if (Options.useBackBuffer) {
            backBuffer = Surface.create(Screen.width, Screen.height);
        }
        boardGraphics = boardImage.getGraphics();
        paintBoard(boardGraphics);
        for (int index = 0; index < cells.length; index++) {
            if (cells[index].type == 4) {
                cells[index].draw(boardGraphics, 1);
            } else if (!simpleRender && cells[index].type == 2) {
                cells[index].draw(boardGraphics, 0);
            }
        }
        // Read back the key color as the platform stores it, so it can be made transparent later.
        Surface probe = Surface.create(1, 1);
        // The probe is 1x1, so a single getRGB read returns the stored form of the key color.
        scratchGraphics = probe.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, 1, 1);
        int[] pixel = new int[1];
        probe.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        int keyColor = pixel[0];
        // The top panel holds two frame rows stacked: the row of sprites 1-3 above the row of
        // sprites 4-6.
        topPanel = Surface.create(Screen.width, Sprites.height(spriteBase + 2, 0) + Sprites.height(spriteBase + 5, 0));
        scratchGraphics = topPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, topPanel.getWidth(), topPanel.getHeight());
        int lowerRowY = Sprites.height(spriteBase + 2, 0) + 0;
        drawFrame(scratchGraphics, spriteBase + 4, spriteBase + 5, spriteBase + 6, 0, lowerRowY, Screen.width);
        // The upper row is drawn as two half-width frames. The x returned for the left half is
        // where the right half starts.
        int rightHalfX = drawFrame(scratchGraphics, spriteBase + 1, spriteBase + 2, spriteBase + 3, 0, 0, Screen.width >> 1) + 0;
        // Vertically centres the meter sprite in the upper row, then raises it by 1/16 of its
        // height. Example: row 40, meter 16 gives 20 - 8 - 1 = 11.
        int meterY = (Sprites.height(spriteBase + 2, 0) >> 1) + 0 - (Sprites.height(spriteBase + 9, 0) >> 1) - (Sprites.height(spriteBase + 9, 0) >> 4);
        Painter leftGraphics = scratchGraphics;
        int leftIconX = Sprites.width(spriteBase + 1, 0);
        Sprites.draw(leftGraphics, leftIconX, meterY, spriteBase + 11, 0, 0, 4, 16);
        // The meter starts after the icon plus a gap of 1/8 of the icon width. Example: a 32 px
        // icon leaves a 4 px gap.
        int leftMeterStart = leftIconX + (Sprites.width(spriteBase + 11, 0) + (Sprites.width(spriteBase + 11, 0) >> 3));
        // The meter fills the rest of the left half, leaving room for the right cap sprite.
        int leftMeterWidth = (Screen.width >> 1) - leftMeterStart - Sprites.width(spriteBase + 3, 0);
        // The meter centre is kept so later drawing can place text or fill on it.
        leftMeterX = (leftMeterWidth >> 1) + leftMeterStart;
        leftMeterY = (Sprites.height(spriteBase + 9, 0) >> 1) + meterY;
        drawFrame(scratchGraphics, spriteBase + 8, spriteBase + 9, spriteBase + 10, leftMeterStart, meterY, leftMeterWidth);
        drawFrame(scratchGraphics, spriteBase + 1, spriteBase + 2, spriteBase + 3, rightHalfX, 0, Screen.width >> 1);
        int rightIconX;
        // The right icon reflects soundOn; the meter geometry after it is the same either way.
        if (!soundOn) {
            Painter iconGraphics = scratchGraphics;
            rightIconX = Sprites.width(spriteBase + 1, 0) + rightHalfX;
            Sprites.draw(iconGraphics, rightIconX, meterY, spriteBase + 13, 0, 0, 4, 16);
        } else {
            Painter iconGraphics = scratchGraphics;
            rightIconX = Sprites.width(spriteBase + 1, 0) + rightHalfX;
            Sprites.draw(iconGraphics, rightIconX, meterY, spriteBase + 12, 0, 0, 4, 16);
        }
        int rightMeterStart = rightIconX + (Sprites.width(spriteBase + 11, 0) + (Sprites.width(spriteBase + 11, 0) >> 3));
        int rightMeterWidth = Screen.width - rightMeterStart - Sprites.width(spriteBase + 3, 0);
        rightMeterX = (rightMeterWidth >> 1) + rightMeterStart;
        rightMeterY = (Sprites.height(spriteBase + 9, 0) >> 1) + meterY;
        drawFrame(scratchGraphics, spriteBase + 8, spriteBase + 9, spriteBase + 10, rightMeterStart, meterY, rightMeterWidth);
        // Subtraction binds tighter than >>, so this centres the sprite: (width - spriteWidth) /
        // 2.
        int hintX = Screen.width - Sprites.width(spriteBase + 28, 0) >> 1;
        int hintY = Sprites.height(spriteBase + 2, 0) >> 1;
        if (!Options.keypadMode) {
            Sprites.draw(scratchGraphics, hintX, hintY, spriteBase + 28, 0, 0, 16, 4);
        }
        // Runs after all drawing, so every pixel still holding the key color becomes transparent.
        topPanel = ImageTools.withTransparentColor(topPanel, keyColor);
        // The left column stops above the bottom-left piece (sprite 24).
        int remainingHeight = Screen.height - 0 - Sprites.height(spriteBase + 24, 0);
        int maxWidth = 0;
        // The panel is as wide as the widest of the four pieces, so every piece fits.
        for (int piece = 0; piece < 4; piece++) {
            maxWidth = Sprites.width(spriteBase + 14 + piece, 0) > maxWidth ? Sprites.width(spriteBase + 14 + piece, 0) : maxWidth;
        }
        leftPanel = Surface.create(maxWidth, Screen.height);
        scratchGraphics = leftPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, leftPanel.getWidth(), leftPanel.getHeight());
        int piece = 0;
        int pieceY = 0;
        // Stacks pieces 14-17 in a cycle until the height is covered. The last piece may overrun
        // the surface and is clipped.
        while (remainingHeight > 0) {
            Sprites.draw(scratchGraphics, 0, pieceY, spriteBase + 14 + piece, 0, 0, 16, 4);
            remainingHeight -= Sprites.height(spriteBase + 14 + piece, 0);
            pieceY = Sprites.height(spriteBase + 14 + piece, 0) + pieceY;
            // leftPanelWidth is only raised here, never reset, so it keeps the widest piece
            // actually drawn.
            if (Sprites.width(spriteBase + 14 + piece, 0) > leftPanelWidth) {
                leftPanelWidth = Sprites.width(spriteBase + 14 + piece, 0);
            }
            piece++;
            if (piece == 4) {
                piece = 0;
            }
        }
        int topHeight = topPanelHeight = Sprites.height(spriteBase + 2, 0) + Sprites.height(spriteBase + 5, 0);
        leftPanel = ImageTools.withTransparentColor(leftPanel, keyColor);
        // The right column covers the height between the top panel and the bottom-right piece
        // (sprite 25).
        int rightRemaining = Screen.height - topHeight - Sprites.height(spriteBase + 25, 0);
        int rightY = 0;
        for (int rightPiece = 3; rightPiece >= 0; rightPiece--) {
            maxWidth = Sprites.width(spriteBase + 18 + 3, 0) > maxWidth ? Sprites.width(spriteBase + 14 + 3, 0) : maxWidth;
        }
        rightPanel = Surface.create(maxWidth, Screen.height);
        scratchGraphics = rightPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, rightPanel.getWidth(), rightPanel.getHeight());
        int rightPiece = 3;
        while (rightRemaining > 0) {
            // Right-aligns each piece so uneven widths line up against the screen edge.
            Sprites.draw(scratchGraphics, maxWidth - Sprites.width(spriteBase + 18 + rightPiece, 0), rightY, spriteBase + 18 + rightPiece, 0, 0, 16, 4);
            rightRemaining -= Sprites.height(spriteBase + 18 + rightPiece, 0);
            rightY = Sprites.height(spriteBase + 18 + rightPiece, 0) + rightY;
            if (Screen.width - Sprites.width(spriteBase + 14 + rightPiece, 0) > playAreaWidth) {
                playAreaWidth = Screen.width - Sprites.width(spriteBase + 14 + rightPiece, 0);
            }
            rightPiece--;
            if (rightPiece < 0) {
                rightPiece = 3;
            }
        }
        // leftPanelWidth must be final before this subtraction, which is why the left panel is
        // built first.
        playAreaWidth -= leftPanelWidth;
        rightPanel = ImageTools.withTransparentColor(rightPanel, keyColor);
        int remainingWidth = Screen.width;
        bottomPanel = Surface.create(remainingWidth, Sprites.height(spriteBase + 24, 0));
        scratchGraphics = bottomPanel.getGraphics();
        scratchGraphics.setColor(16711932);
        scratchGraphics.fillRect(0, 0, bottomPanel.getWidth(), bottomPanel.getHeight());
        // Tiles are bottom-aligned in a panel as tall as sprite 24.
        int tileY = bottomPanel.getHeight() - Sprites.height(spriteBase + 22, 0);
        int tileIndex = 0;
        int tileX = 0;
        // Alternates tiles 22 and 23 until the full screen width is covered; the last tile may be
        // clipped.
        while (remainingWidth > 0) {
            Sprites.draw(scratchGraphics, tileX, tileY, spriteBase + 22 + tileIndex, 0, 0, 16, 4);
            tileX = Sprites.width(spriteBase + 22 + tileIndex, 0) + tileX;
            remainingWidth -= Sprites.width(spriteBase + 22 + tileIndex, 0);
            tileIndex++;
            if (tileIndex == 2) {
                tileIndex = 0;
            }
        }
        // Play area height is the screen minus the bottom and top panels.
        playAreaHeight = Screen.height - Sprites.height(spriteBase + 24, 0);
        playAreaHeight -= topPanelHeight;
        // The corner pieces are drawn over the tile row.
        Sprites.draw(scratchGraphics, 0, 0, spriteBase + 24, 0, 0, 16, 4);
        bottomRightX = Screen.width - Sprites.width(spriteBase + 25, 0);
        // Game mode 2 shows no bottom-right piece.
        if (gameMode != 2) {
            Sprites.draw(scratchGraphics, bottomRightX, 0, spriteBase + 25, 0, 0, 16, 4);
        }
        bottomPanel = ImageTools.withTransparentColor(bottomPanel, keyColor);
        paintBoardOverlay(boardGraphics);
        // With a back buffer, later board drawing goes there and boardImage keeps the static
        // board.
        if (Options.useBackBuffer) {
            boardGraphics = backBuffer.getGraphics();
        }
        panelsReady = true;
        // panelsReady is set before invalidating, so the redraw that follows uses the new panels.
        invalidatePanels();
    }

    /**
     * Shifts everything so the midpoint of dragStart..dragEnd lands on the midpoint of
     * boundsMin..boundsMax. Example: bounds 0..200 and drag 20..120 give 0 + 100 - 50 - 20 = 30,
     * moving the drag span to 50..150.
     */
    private static void centerView() {
        Vec2 dragSpan = dragEnd.subtract(dragStart);
        // Arithmetic shift halves and rounds towards negative infinity for negative spans.
        dragSpan.x >>= 1;
        dragSpan.y >>= 1;
        Vec2 boundsSpan = boundsMax.subtract(boundsMin);
        boundsSpan.x >>= 1;
        boundsSpan.y >>= 1;
        dragOffset = boundsSpan.subtract(dragSpan);
        dragOffset.add(boundsMin);
        dragOffset.x -= dragStart.x;
        dragOffset.y -= dragStart.y;
        // The centre entity also moves by half a cell, on top of the common offset.
        centerEntity.x += dragOffset.x + (cellSize >> 1);
        centerEntity.y += dragOffset.y + (cellSize >> 1);
        for (int index = decorations.length - 1; index >= 0; index--) {
            decorations[index].x += dragOffset.x;
            decorations[index].y += dragOffset.y;
        }
        for (int index = cells.length - 1; index >= 0; index--) {
            cells[index].x += dragOffset.x;
            cells[index].y += dragOffset.y;
        }
    }

    /**
     * recordNames must have at least one entry, because the last slot is written unconditionally.
     */
    private static void loadRecordTimes() {
        recordTimes = new long[recordNames.length];
        recordTimes[recordTimes.length - 1] = 104400000L;
        for (int index = 0; index < recordNames.length - 1; index++) {
            recordTimes[index] = Records.readLong(recordNames[index], Main.profile.baseTime);
            // Any stored positive time switches the last slot from its default to baseTime. This
            // check uses the raw value, before clamping.
            if (recordTimes[index] > 0L) {
                recordTimes[recordTimes.length - 1] = Main.profile.baseTime;
            }
            // Every read slot is clamped to at least baseTime.
            recordTimes[index] = Math.max(recordTimes[index], Main.profile.baseTime);
        }
        // Slot 0 is read and clamped above, but then replaced by the current time.
        recordTimes[0] = System.currentTimeMillis();
        // The last slot keeps its default only when no stored time was positive. In that case
        // unlockState is reset.
        if (recordTimes[recordTimes.length - 1] != Main.profile.baseTime) {
            Main.game.unlockState = 0;
        }
    }

    private static void initQueue() {
        queueScroll = 0;
        queueExhausted = false;
        queueTimer = 0;
        queueFrame = Sprites.frames[1][9][0];
        queueState = 0;
        // 40 is the fallback; it is overwritten at once by the frame 25 width.
        pieceSize = 40;
        short[] slotBounds = getFrameBounds(25, -1);
        pieceSize = slotBounds[2] - slotBounds[0];
        short[] barBounds = getFrameBounds(1, spriteBase + 4);
        queueY = Sprites.height(spriteBase + 2, 0) + barBounds[1];
        queueLeft = Sprites.width(spriteBase + 7, 0);
        queueRight = Screen.width - queueLeft;
        // 10-bit fixed-point scale relative to a 434 pixel wide queue
        queueScale = (queueRight - queueLeft << 10) / 434;
        // Narrow screens always use a 1:1 scale.
        if (Screen.width < 360) {
            queueScale = 1024;
        }
        queueMetric = Sprites.lookup(1033);
        queuePool = new Entity[20];
        for (int index = 19; index >= 0; index--) {
            queuePool[index] = new Entity(-1, 0, 0, pieceSize, 0, 0, 5);
            queuePool[index].reset();
        }
        // Read before fillQueue raises kindUsed, so the bar spans every piece still to come.
        int remaining = remainingQueueKinds();
        barX = barBounds[2] + Sprites.width(1102, 0);
        barY = barBounds[3] + Sprites.height(spriteBase + 2, 0);
        int innerWidth = Screen.width - (barBounds[2] << 1);
        barWidth = innerWidth - (Sprites.width(1102, 0) << 1);
        barSegmentHeight = Sprites.height(1103, 0);
        Sprites.width(1103, 0);
        barSegmentWidth = Sprites.width(1102, 0);
        // barStep is the pixel width one creature adds to the bar, in 10-bit fixed point. Example:
        // (300 - 20) * 1024 / 14 = 20480, i.e. 20 px.
        barStep = (innerWidth - barSegmentWidth << 10) / remaining;
        barFraction = 0;
        barFilled = 0;
        barTop = Sprites.height(spriteBase + 2, 0);
        planQueueKinds();
        fillQueue();
        queueAnimation = new Animation();
        startAnimation(queueAnimation, 16, Screen.width >> 1, queueY, 0);
    }

    // Lets pieces in the advancing state move on, then shifts the rest to close the gaps left by empty slots.
    private static void compactQueue() {
        // The first pass only advances pieces in state 3. The second pass closes gaps.
        queue.rewind();
        if (queue.size != 0) {
            while (true) {
                Entity piece = queue.next();
                if (piece == null) {
                    break;
                }
                if (piece.state == 3) {
                    piece.advance();
                }
            }
            queue.rewind();
            int shift = 0;
            while (true) {
                Entity piece = queue.next();
                if (piece == null) {
                    return;
                }
                if (piece.state == 0) {
                    // Each removed state-0 piece adds one slot width (fixed point) to the shift of
                    // every piece after it. Example: two gaps at pieceSize 40 give 81920 (80 px).
                    shift += pieceSize << 10;
                    queue.remove();
                    continue;
                }
                // Pieces before the first gap keep their current params[7].
                if (shift != 0) {
                    piece.params[7] = shift;
                }
            }
        }
    }

    // Discards the touched run of adjacent state-2 pieces from the queue and adds their value to the discard score.
    private static void handleQueueTouch() {
        // In keypad mode the pointer-area test is skipped. Otherwise the press must fall within
        // one piece height of queueY and between queueLeft and queueRight.
        if ((Pointer.pressed || Pointer.dragged) && (Options.keypadMode || Pointer.position.y <= queueY + pieceSize && Pointer.position.y >= queueY - pieceSize && Pointer.position.x >= queueLeft && Pointer.position.x <= queueRight) && queue.size != 0) {
            queue.rewind();
            int index;
            Entity piece;
            if (!Options.keypadMode) {
                index = 0;
                while (true) {
                    piece = queue.next();
                    // piece.x is 10-bit fixed point. State-2 pieces get a hit zone widened by half
                    // a piece on each side.
                    if (piece == null || (piece.state != 2 ? Pointer.position.x > piece.x >> 10 && Pointer.position.x < (piece.x >> 10) + pieceSize
                            : Pointer.position.x > (piece.x >> 10) - (pieceSize >> 1) && Pointer.position.x < (piece.x >> 10) + pieceSize + (pieceSize >> 1))) {
                        break;
                    }
                    index++;
                }
            } else {
                index = 0;
                while (true) {
                    piece = queue.next();
                    // Keypad mode picks the first state-2 piece in the queue.
                    if (piece == null || piece.state == 2) {
                        break;
                    }
                    index++;
                }
            }
            // A touch on a piece in any other state does nothing.
            if (piece != null && piece.state == 2) {
                playSound(18, 0);
                piece.setState(3);
                discardScore.add(piece.params[0]);
                // The forward scan continues from the touched piece until the run of state-2
                // pieces ends.
                while (true) {
                    Entity neighbour = queue.next();
                    if (neighbour == null || neighbour.state != 2) {
                        break;
                    }
                    discardScore.add(neighbour.params[0]);
                    neighbour.setState(3);
                }
                // index is the touched piece's position, so the backward scan starts at the piece
                // just before it.
                while (true) {
                    EntityList list = queue;
                    index--;
                    Entity neighbour = list.get(index, true);
                    if (neighbour == null || neighbour.state != 2) {
                        return;
                    }
                    discardScore.add(neighbour.params[0]);
                    neighbour.setState(3);
                }
            }
        }
    }

    private static void fillQueue() {
        // Slots fill right to left from the last slot. Example: queueLength 5, pieceSize 40,
        // queueLeft 10 gives 170, 130, 90...
        int slotX = (queueLength - 1) * pieceSize + queueLeft;
        for (int index = 0; index < queueLength; index++) {
            if (assignKind(queuePool[index])) {
                // kindUsed is a byte array, so each kind's total must stay within 127.
                kindUsed[queuePool[index].params[2]] += queuePool[index].params[1];
                queuePool[index].setPosition(slotX << 10, queueY << 10);
                queue.add(queuePool[index]);
                // The slot only moves when a kind was assigned, so the placed pieces leave no
                // gaps.
                slotX -= pieceSize;
            }
        }
        if (remainingQueueKinds() <= 0) {
            queueExhausted = true;
        }
    }

    private static boolean pushQueuePiece() {
        // A free pool entry is one in state 0; the search runs from the end of the pool.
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
            kindUsed[queuePool[index].params[2]] += queuePool[index].params[1];
            if (queue.size > 0) {
                // The new piece goes one slot to the left of the piece next() returns, then is
                // added after rewinding.
                queuePool[index].setPosition(queue.next().x - (pieceSize << 10), queueY << 10);
            } else {
                queuePool[index].setPosition(queueLeft << 10, queueY << 10);
            }
            queue.rewind();
            queue.add(queuePool[index]);
            // Once every quota is used up, the queue animation stops.
            if (remainingQueueKinds() <= 0) {
                queueExhausted = true;
                queueAnimation.stop();
            }
            pushed = true;
        } else {
            pushed = false;
        }
        return pushed;
    }

    // Picks the order of kinds for the queue: first kinds still present on the board, then the level's kind sequence.
    private static void planQueueKinds() {
        if (queuedKinds != null && remainingQueueKinds() != 0) {
            int count = remainingQueueKinds();
            queuedCount = count;
            int cursor = sequenceIndex;
            if (count != 0) {
                // planned starts from kindUsed, so no kind is queued beyond its kindQuota.
                int[] planned = new int[kindUsed.length];
                // Sized for at most 54 live grid entities; more would overflow this array.
                int[] onBoard = new int[54];
                for (int kind = kindUsed.length - 1; kind >= 0; kind--) {
                    planned[kind] = kindUsed[kind];
                }
                int row = grid.length - 1;
                int boardCount = 0;
                for (; row >= 0; row--) {
                    for (int column = grid[row].length - 1; column >= 0; column--) {
                        if (grid[row][column] != null && !grid[row][column].isRemoved()) {
                            onBoard[boardCount] = grid[row][column].params[42];
                            boardCount++;
                        }
                    }
                }
                int filled = 0;
                int wraps = 0;
                while (filled < count) {
                    if (boardCount > 0) {
                        // Each draw uses up one board attempt whether or not the kind still has
                        // quota. At most boardCount board picks are made.
                        int kind = onBoard[Math.abs(random.nextInt() % boardCount)];
                        boardCount--;
                        if (kindQuota[kind] - planned[kind] > 0) {
                            queuedKinds[filled] = (byte) kind;
                            planned[kind]++;
                            filled++;
                        }
                        continue;
                    }
                    // kindSequence is read as 100 entries. One wrap extends the sequence; a second
                    // wrap ends planning with queuedKinds partly filled.
                    if (cursor >= 100) {
                        if (wraps == 1) {
                            return;
                        }
                        cursor -= 100;
                        extendKindSequence();
                        wraps++;
                    }
                    // Entries of -1 in kindSequence are skipped.
                    if (kindSequence[cursor] != -1 && kindQuota[kindSequence[cursor]] - planned[kindSequence[cursor]] > 0) {
                        queuedKinds[filled] = kindSequence[cursor];
                        planned[kindSequence[cursor]]++;
                        filled++;
                    }
                    cursor++;
                }
            }
        }
    }

    private static int remainingQueueKinds() {
        int kind = kindUsed.length - 1;
        int total = 0;
        for (; kind >= 0; kind--) {
            // Can go negative if kindUsed exceeds kindQuota, which is why callers test <= 0.
            total += kindQuota[kind] - kindUsed[kind];
        }
        return total;
    }

    // Takes the front queue piece and spawns its creatures; pieces in state 2 are discarded for points instead.
    private static void feedFromQueue() {
        Entity piece = queue.first(false);
        if (piece != null) {
            if (piece.state != 2) {
                int left = piece.params[1];
                // If the limit is already reached, it is raised by one first, so at least one
                // spawn can be tried.
                if (spawnLimit == spawnedCount) {
                    raiseSpawnLimit(1, false);
                }
                for (int attempt = piece.params[1] - 1; attempt >= 0; attempt--) {
                    // Each creature becomes a bonus creature with probability bonusChance out of
                    // Vec2.UNIT.
                    if (bonusChance > 0 && random.nextInt(Vec2.UNIT) < bonusChance) {
                        if (spawnBonusCreature(piece.params[2], false, true)) {
                            // left counts creatures that failed to spawn.
                            left--;
                        }
                    } else if (spawnCreature(piece.params[2], false, true)) {
                        left--;
                    }
                    if (spawnedCount == spawnLimit) {
                        break;
                    }
                }
                if (!queueExhausted) {
                    int previousFraction = barFraction;
                    // Only creatures actually spawned move the bar. Whole 1024 units carry into
                    // barFilled. Example: fraction 0, barStep 20480, 3 spawned gives 61440, so
                    // barFilled += 60 and the fraction becomes 0.
                    barFraction = (piece.params[1] - left) * barStep + previousFraction;
                    if (barFraction > 1024) {
                        barFilled += barFraction / 1024;
                        barFraction %= 1024;
                    }
                }
                // Re-selects the head so remove() drops it, not wherever the cursor moved during
                // spawning.
                queue.first(false);
                queue.remove();
                queue.rewind();
                // Once the queue is exhausted, fed pieces are recycled to the far end instead of
                // freed.
                if (queueExhausted) {
                    if (queue.size == 0) {
                        // Operator precedence makes this (queueRight - 2 * pieceSize) << 10.
                        piece.x = queueRight - pieceSize * 2 << 10;
                    } else {
                        piece.x = queue.next().x - (pieceSize << 10);
                    }
                    queue.rewind();
                    queue.add(piece);
                } else {
                    piece.state = 0;
                }
            } else {
                // A state-2 piece at the head scores its value and is freed without spawning.
                discardScore.add(piece.params[0]);
                piece.state = 0;
                queue.remove();
                playSound(18, 0);
            }
            queue.rewind();
        }
    }

    private static void resetRound() {
        spawnedCount = 0;
        spawnLimit = 0;
        elapsedTime = 0L;
        levelScore.set(0);
        discardScore.set(0);
        score.set(0);
        levelEnded = false;
        endDelay = 0;
        endBonus = 0;
        endScore = 0;
        dragStart.set(9999, 9999);
        dragEnd.set(0, 0);
    }
}
