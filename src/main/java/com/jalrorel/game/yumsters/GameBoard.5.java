package com.jalrorel.game.yumsters;
import java.util.Hashtable;
import java.util.Random;

public final class GameBoard implements GameConstants {
    public static TileSet bgTiles;
    public static byte[] dataBuffer;
    public static int moveCount;
    public static Effect background;
    public static int baseSpeed;
    public static FixedPoint playerArea;
    public static int difficulty;
    public static int starCount;
    public static long elapsedMs;
    public static int comboPeriod;
    public static int comboTimer;
    public static int comboDecay;
    public static int comboFloor;
    public static int eventTimerD;
    public static int deathCount;
    public static int eventTimerE;
    public static int checkpointCount;
    public static int animTick;
    public static int blockCount;
    public static int activeCount;
    public static Effect[] effects;
    public static FixedPoint cursorPoint;
    public static FixedPoint anchorPoint;
    public static boolean redrawNeeded;
    public static boolean checkFalling;
    public static boolean hasBoss;
    public static int barHeightA;
    public static int barHeightB;
    public static int barOffset;
    public static int barHeightC;
    public static int boardHeight;
    public static boolean[] activeFlags;
    public static Yumster[] activeObjects;
    public static Yumster[] effects2;
    public static Yumster cursor;
    public static Bubble[] particles;
    public static boolean gameOver2;
    public static Yumster goal;
    public static int stepCount;
    public static int[][] buttonRects;
    public static FixedPoint[][] cameraLayers;
    public static int[][] gridCells;
    public static int activeSlot;
    public static int bestScore;
    public static int coinCount2;
    public static int scrollX;
    public static int cellSize;
    public static int originX;
    public static int colCount;
    public static int activeWidth;
    public static int activeHeight;
    public static int tickCount;
    public static boolean cheatEnabled;
    public static String hintText;
    public static int lineCount;
    public static int introPhase;
    public static Effect cameraTarget;
    public static int frameIndex;
    public static int defaultBackdrop;
    public static int frameTick;
    public static int[] blockOrder;
    public static SpriteAnimation[] menuFonts;
    public static int extraCount;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int delayCount;
    public static Random random;
    public static Yumster activeHintTarget;
    public static int allyCount;
    public static int killCount;
    public static int levelOffset;
    public static SpriteAnimation activeLevel;
    public static boolean hasExtraBonus;
    public static int introTimer;
    public static int columnIndex;
    public static int rowIndex;
    public static int bestSlot;
    public static int stageNumber;
    public static Particle[] blockSlots;
    public static int bonusCount;
    public static int cooldownA;
    public static int cooldownC;
    public static int rangeBonus;
    public static int bufferPos;
    private static int eventCode;
    public static byte[] tileBytes;
    public static int gapCount;
    public static Yumster[][] grid;
    public static int[] boardRowLimits;
    public static int[] boardColLimits;
    public static int markCount;
    public static int[] pathValues;
    public static byte[] mapBytes;
    public static int[] xValues;
    public static int[] yValues;
    public static boolean enabled = true;
    public static Counter bonusPoints3 = new Counter(0);
    public static Counter baseStats = new Counter(0);
    public static String titleText;
    public static byte[] visitedFlags;
    private static String[] checkKeys;
    private static Hashtable keyCache;
    public static long[] timeStamps;
    private static int seedValue;

    // Start an effect of kind 14 at the given point in a free slot
    private static void activateSlot(int x, int y, int spreadX, int spreadY) {
        // A result of -1 means no free slot, and the request is dropped. The spread values are
        // stored before spawnEntity runs.
        int slot = findFreePanel();
        if (slot != -1) {
            effects[slot].spreadX = spreadX;
            effects[slot].spreadY = spreadY;
            spawnEntity(effects[slot], 14, x, y, -1);
            stopEffect(slot);
        }
    }

    public static final void addTime(long time) {
            // Any exception, including an interrupt, is swallowed, so the sleep may end early.
            try {
                Thread.sleep(time);
            } catch (Exception e) {
            }

    }

    public static final void addEntity(Graphics g) {

        switch (introPhase) {
            case 0:
                introTimer += 40;
                // Rebases the clock before it can grow without bound. Pending start times are
                // moved back by the same amount, so their distance from now is kept. Entries
                // holding -1 mean "playing" and are left alone.
                if (introTimer > 99999999) {
                    for (int idx = blockOrder.length - 1; idx >= 0; idx--) {
                        if (blockOrder[idx] != -1) {
                            blockOrder[idx] -= introTimer;
                        }
                    }
                                        introTimer = 0;
                }

                drawGridTiles(g);
                cameraTarget.draw(g);
                // Each blockOrder entry is either -1, meaning the animation is running, or the
                // introTimer value at which menuFonts[idx] starts. Once an animation stops, the
                // next start is scheduled 500 to 1500 ms later. For example, at introTimer 2000 a
                // roll of 800 starts it at 2800.
                for (int idx = blockOrder.length - 1; idx >= 0; idx--) {
                    if (blockOrder[idx] != -1) {
                        if (introTimer > blockOrder[idx]) {
                            blockOrder[idx] = -1;                       
                            menuFonts[idx].playing = true;
                        }
                    } else {
                        if (!menuFonts[idx].playing) {
                            blockOrder[idx] = cellAt(500, 1500) + introTimer;                        
                            menuFonts[idx].frame = 0;
                        }
                    }
                }


                for (int idx = 0; idx < buttonRects.length; idx++) {
                    if (buttonRects[idx][0] + SpriteAnimation.getFrameWidth(GameConstants.thirdIds[idx], 0) >= 0 && buttonRects[idx][0] <= GameScreen.pointerX) {
                        if (buttonRects[idx][1] + SpriteAnimation.getFrameHeight(GameConstants.thirdIds[idx], 0) >= 0 && buttonRects[idx][1] <= GameScreen.pointerY) {
                            SpriteAnimation.drawFrame(g, buttonRects[idx][0], buttonRects[idx][1], GameConstants.thirdIds[idx], 0, 0, 16, 4);
                            menuFonts[idx].drawAt(g, buttonRects[idx][0], buttonRects[idx][1]);
                        }
                    }
                }

                // Only ranks 0 and 1 draw a marker. The active slot is skipped here because
                // activeLevel is drawn over it afterwards.
                if (GameEngine.state == 6) {
                    for (int idx = SaveProfile.current.levelRanks.length - 1; idx >= 0; idx--) {
                        if (idx != activeSlot) {
                            switch (SaveProfile.current.levelRanks[idx]) {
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
                    for (int idx = SaveProfile.current.smallGrid.length - 1; idx >= 0; idx--) {
                        if (idx != activeSlot) {
                            switch (SaveProfile.current.smallGrid[idx][0].getValue()) {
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
                // The frame advances once per defaultBackdrop calls and wraps at the frame count
                // of sprite 14338.
                if (++frameTick >= defaultBackdrop) {
                    frameIndex++;                    
                    frameTick = 0;
                    if (frameIndex >= SpriteAnimation.frameCount(14338)) {
                        frameIndex = 0;
                    }
                }

                // -1 means no marker is drawn.
                if (killCount != -1) {
                    int cellSprite = getCellSprite(killCount);
                    SpriteAnimation levelSprite = activeLevel;
                    // gridCells holds x,y pairs per cell, hence the index killCount * 2. The
                    // marker is centred on the cell sprite: cell x 100, marker width 20 and cell
                    // width 30 give 100 - 10 + 15 = 105.
                    int x = gridCells[activeSlot][killCount * 2] - (SpriteAnimation.getFrameWidth(activeLevel.animId, 0) >> 1) + (SpriteAnimation.getFrameWidth(cellSprite, 0) >> 1);
                    int y = gridCells[activeSlot][killCount * 2 + 1] - (SpriteAnimation.getFrameHeight(activeLevel.animId, 0) >> 1);
                    levelSprite.drawAt(g, x, (SpriteAnimation.getFrameHeight(cellSprite, 0) >> 1) + y);
                }

                // The minus binds before the shift, so this is the last x,y pair index: an array
                // of 18 values gives 17 >> 1 = 8, covering pairs 8 down to 0.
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
        boardRowLimits[piece.stats[42]] = 0;
        // Clamped so that repeated clears never leave a negative count.
        activeCount--;
        if (activeCount < 0) {
            activeCount = 0;
        }
        // Check for All Clear bonus
        if (activeCount == 0) {
            // 100 points per block on the level: 20 blocks give 2000.
            bonusPoints3.add(blockCount * 100);
            spawnBubble(2, ConfigLoader.get("ALL_CLEAR"), playerArea.posX, playerArea.posY, true, 17);
        }
        // The count for this kind rises by 2 when activeFlags[0] is set, and by 1 otherwise,
        // including when activeFlags is null.
        int points = 2;
        if (activeFlags == null || !activeFlags[0]) {
            points = 1;

        }
        boardColLimits[piece.stats[42]] = points + boardColLimits[piece.stats[42]];
    }

    public static final void setMusicEnabled(final boolean on) {
        GameEngine.musicPlaying = false;
        GameEngine.soundManager.setEnabled(on);
    }

    // Sort list by Y of objects
    private static void sortByDepth(Yumster[] list) {
        // Reads list[0], so the list must not be empty.
        final int size = list.length;
        int current, idx;
        // Insertion sort by vertical centre posY + height/2, largest first. Entries with equal
        // centres keep their order.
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
            // In this mode only entries in state 1, 5 or 6 move, and only ahead of state-3 entries
            // directly before them. All other entries stay where they are.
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
        // placeRandomPiece.
        if (!preloaded && boardRowLimits[kind] != 0) {

            // The remainder is taken before Math.abs, so the offset falls in 0 to count-1.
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
                        if (offset != 0 || (target = findBlock(row, col)) == null) {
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
            // Only a successful placement here raises activeCount and the per-kind count.
            if (found && target != null) {
                if (tryPlace(target, kind)) {
                    target.setSpawnMode(kind, preloaded, false);
                    if (biased) {
                        target.setTile(bgTiles.pick(true));
                    }

                    activeCount++;
                    boardRowLimits[kind]++;
                    return true;
                } else {
                    return placeRandomPiece(kind, preloaded, biased);
                }
            } else {
                return placeRandomPiece(kind, preloaded, biased);
            }

        } else {
            return placeRandomPiece(kind, preloaded, biased);
        }
    }

    // Generate random number in range
    public static int cellAt(int min, int max) {
        // Both bounds are inclusive: cellAt(500, 1500) takes the remainder modulo 1001 and yields
        // 500 to 1500.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static int angleOf(int x, int size, int limit) {
        // Returns 0 when size equals limit, which keeps divFixed from dividing by zero.
        return size == limit ? 0 : FixedPoint.divFixed(x - size, limit - size);
    }

    // Get quantity of pieces on the board
    private static int countActive(boolean counter) {
        int row;
        int col;
        int result;
        // false counts idle pieces; true counts filled cells. isBlockFilled takes the column
        // first.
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
                    // Argument order is column, then row.
                    if (isBlockFilled(col, row)) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    // Get random worker from the board
    public static final Yumster currentCell() {
        Yumster worker = null;
        if (activeCount == 0) {
            return null;
        }
        // Picks the offset-th cell that passes the filter below, counting from the bottom-right
        // corner. With activeCount at 0 it returns null.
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
        return worker;
    }

    public static final void setCoins(int status) {
        introPhase = status;
        switch (introPhase) {
            case 0:
                if (GameEngine.state == 6 && SaveProfile.current.levelRanks[activeSlot] == 3) {
                    if (GameEngine.state == 6) {
                        activeLevel = new SpriteAnimation(14337);
                        activeLevel.loop = true;
                        activeLevel.playing = false;
                        if (MenuScreen2.screenId != 30) {      
                                MenuScreen2.showInfoMessage(GameConstants.storyKeys[activeSlot]);
                        }   
                    }                
                } else {
                    activeLevel = new SpriteAnimation(14336);
                }


                // Undoes the shift that phase 1 adds to every x,y pair. The two loops must stay
                // paired, or the cell coordinates drift on each round trip through phase 1.
                for (int idx = gridCells[activeSlot].length - 2; idx >= 0; idx -= 2) {

                        gridCells[activeSlot][idx] = gridCells[activeSlot][idx] - scrollX;
                        gridCells[activeSlot][idx + 1] = gridCells[activeSlot][idx + 1] - cellSize;
                }
                break;
            case 1:
                activeLevel = new SpriteAnimation(14352);
                if (activeSlot != -1) {
                    // Centres the panel on screen. The same shift is then added to every cell
                    // pair.
                    scrollX = originX = (GameScreen.pointerX >> 1) - (SpriteAnimation.getFrameWidth(firstIds[activeSlot], 0) >> 1);
                    cellSize = colCount = (GameScreen.pointerY >> 1) - (SpriteAnimation.getFrameHeight(firstIds[activeSlot], 0) >> 1);
                    activeWidth = SpriteAnimation.getFrameWidth(firstIds[activeSlot], 0);
                    activeHeight = SpriteAnimation.getFrameHeight(firstIds[activeSlot], 0);

                    for (int idx = gridCells[activeSlot].length - 2; idx >= 0; idx -= 2) {
                        gridCells[activeSlot][idx] = gridCells[activeSlot][idx] + scrollX;
                        gridCells[activeSlot][idx + 1] = gridCells[activeSlot][idx + 1] + cellSize;
                    }

                    // Slot 0 covers levels 0 to 9. Slot n covers 9 levels from n * 9 + 1, so slot
                    // 2 covers 19 to 27.
                    if (activeSlot == 0) {
                        levelOffset = 0;
                        killCount = 0;
                        if (SaveProfile.current.levelRanks[activeSlot] == 0) {
                            if (activeSlot == bestSlot) {
                                killCount = stageNumber;
                                // Clamps to the last cell, length / 2 - 1.
                                if (stageNumber >= gridCells[activeSlot].length / 2) {
                                    killCount = gridCells[activeSlot].length / 2 - 1;
                                }
                            }
                        } else {
                            for (int idx = levelOffset; idx < 10; idx++) {
                                if (SaveProfile.current.grid[idx][0].getValue() == 2) {
                                    killCount = idx;
                                    break;
                                }
                            }
                        }
                    } else {
                        levelOffset = activeSlot * 9 + 1;
                        killCount = 0;
                        if (SaveProfile.current.levelRanks[activeSlot] == 0) {
                            if (activeSlot == bestSlot) {
                                killCount = stageNumber;
                                if (stageNumber >= gridCells[activeSlot].length / 2) {
                                    killCount = gridCells[activeSlot].length / 2 - 1;
                                }
                            }
                        } else {
                            for (int idx = levelOffset; idx < levelOffset + 9; idx++) {
                                if (SaveProfile.current.grid[idx][0].getValue() == 2) {
                                    killCount = idx - levelOffset;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Without a selected slot the phase falls back to 0, and gridCells is left
                    // unshifted.
                    introPhase = 0;
                }

                break;
            default:
                break;
        }
        // Screens 26 and 30 are not replaced by screen 6.
        if (MenuScreen2.screenId != 26 && MenuScreen2.screenId != 30) {
            MenuScreen2.switchScreen(6);
        }
    }

    // Resize bounding box
    private static void expandBounds(int x, int y, int w, int h) {
        // The box only grows. cursorPoint holds the minimum corner and anchorPoint the maximum
        // corner.
        anchorPoint.posX = Math.max(x + w, anchorPoint.posX);
        cursorPoint.posX = Math.min(x, cursorPoint.posX);
        cursorPoint.posY = Math.min(y, cursorPoint.posY);
        anchorPoint.posY = Math.max(y + h, anchorPoint.posY);
    }

    public static final void paintOverlay(Graphics g) {
        GameEngine.drawSplash(g, false);
        if (!MenuScreen2.redrawNeeded) {
            // Positions carry 10 fractional bits: 51200 >> 10 = 50 pixels.
            SpriteAnimation.drawFrame(g, bonusCount >> 10, cooldownA >> 10, 22528, 0, 0, 4, 16);            
                switch (introPhase) {
                    case 0:
                        FontManager.drawWrapped(g, 0, ConfigLoader.get("END_GAME"), 0, 0, cooldownC, GameScreen.pointerX, GameScreen.pointerY, 1);
                        break;
                    case 1:
                        FontManager.drawWrapped(g, 0, FontManager.formatMessage(ConfigLoader.get("ABOUT"), new String[] {GameEngine.aboutText}), rangeBonus >> 10, 0, cooldownC, GameScreen.pointerX, GameScreen.pointerY / 3, 1);
                        break;
                }                     
        }
    }

    // Send a sign that piece must be repainted
    public static final void markDirty(Yumster piece) {
        // Kind-1 pieces are forced off screen when not all pieces are drawn, and they never
        // request a redraw.
        if (!GameEngine.drawAllPieces && piece.kindCode == 1) {
            piece.onScreen = false;
            return;
        }
        // The redraw flag is raised only when the state changes.
        if (piece.onScreen == false) {
            piece.onScreen = true;
            redrawNeeded = true;
        }
    }

    // Create array with statistics for results of level
    public static final Counter buildStats() {
        Counter stats = new Counter(baseStats.getValue());
        // The score is made of the base value, pieces cleared, bonus points per 1000, and whole
        // seconds left. With starCount 60000 and 45000 ms elapsed, that last part adds 15.
        stats.add(blockCount - activeCount);
        stats.add(bonusPoints3.getValue() / 1000);
        if (elapsedMs < starCount) {
            stats.add((int) (starCount - elapsedMs) / 1000);
        }
        return stats;
    }

    public static void setScore(int delta) {
        Particle particle;

        // Checks only slot 0, so either all slots are filled or none are.
        if (blockSlots != null && blockSlots[0] != null) {
            for (int idx = blockSlots.length - 1; idx >= 0; idx--) { // cycle through particles
                particle = blockSlots[idx];
                particle.timer += delta;
                if (!particle.moving && (particle.timer > particle.delay)) {
                    // Start new move cycle
                    particle.moving = true;
                    // Each bob starts at phase PI with an amplitude of one to two line heights of
                    // font 3.
                    particle.amplitude = cellAt(FontManager.getLineHeight(3), (FontManager.getLineHeight(3) << 1));
                    particle.phase = FixedPoint.PI;
                    particle.position = particle.basePosition;
                    particle.timer = 0;
                } else if (particle.moving) {
                    particle.phase += delta;
                    particle.shift = particle.amplitude * FixedPoint.sinRadians(particle.phase);
                    // shift is in 1/1024 units, so the base is scaled up before the addition and
                    // the sum scaled back. The bob ends once position returns to or passes
                    // basePosition, followed by a 500 to 2000 ms pause.
                    particle.position = (particle.basePosition << 10) + particle.shift >> 10;

                    // Calculate new response time

                    if (particle.position >= particle.basePosition) {
                        particle.moving = false;
                        particle.position = particle.basePosition;
                        particle.phase = FixedPoint.PI;
                        particle.delay = cellAt(500, 2000);
                        particle.timer = 0;
                    }
                }
            }
        }
    }

    public static final void handlePointer(final int type, final int soundType) {
        GameEngine.soundManager.play(type, soundType);
        // Only basic tile sounds are remembered as the music to resume.
        if (isBasicTile(type)) {
            GameEngine.musicId = type;
            GameEngine.musicPlaying = true;
        }
    }

    public static final void paintIntro(Graphics g) {
        introTimer += 40;
        int offset = 0;
        int extracted = SpriteAnimation.getFrameWidth(3091, 0);
        // The extra tile covers the partial remainder: a width of 240 with 64-pixel tiles gives 3
        // + 1 = 4 tiles, reaching 256.
        int rings = (GameScreen.pointerX / extracted) + 1;
        // Make background            
        for (int idx = 0; idx < rings; idx++) {
            SpriteAnimation.drawFrame(g, offset, cameraOffsetY, 3091, 0, 0, 16, 4);
            offset += extracted;
        }

        SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, 3092, 0, 0, 16, 4);
        SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, 3072, 0, 0, 16, 4);

        // The overlay is drawn only when frameData[3] has more than 54 entries.
        if (SpriteAnimation.frameData[3].length > 54) {
            SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY + coinCount2, 3126, 0, 0, 16, 4);
        }

        // Sprite ids come in pairs, lit and unlit. After 3105 the id 3107 is skipped in the
        // sequence, because it is drawn here as the overlay for tile types 6 and 7.
        int spriteId = 3093;
        for (int slot = 0; slot < 16; slot++) {
            int visualIndex = convertSpriteCode(spriteId);
            if (visitedFlags[visualIndex] == 1 && activeSlot == visualIndex && MenuScreen2.screenId == 32) {
                // introTimer rises by 40 per call, so the quotient counts calls: the frame
                // switches after 4 calls and the cycle restarts after 7. bufferPos counts
                // completed cycles.
                if ((introTimer / 40) <= 3) {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId, 0, 0, 16, 4);
                } else if ((introTimer / 40) <= 6) {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId + 1, 0, 0, 16, 4);
                } else {
                        introTimer = 0;  
                    bufferPos++;
                }
            } else {
                if (SaveProfile.current.tileTypes[visualIndex] == 1 && visitedFlags[visualIndex] != 1) {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId, 0, 0, 16, 4);
                } else {
                    SpriteAnimation.drawFrame(g, cameraOffsetX, cameraOffsetY, spriteId + 1, 0, 0, 16, 4);
                }
            }
            if (spriteId == 3105) {
                if (SaveProfile.current.tileTypes[7] == 1 || SaveProfile.current.tileTypes[6] == 1) {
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
        // view's right edge meets pointerX.
        if (cameraOffsetX != 0) {
            menuFonts[0].drawAt(g, 0, GameScreen.pointerY >> 1);
        }

        if ((cameraOffsetX + bestScore) != GameScreen.pointerX) {
            menuFonts[1].drawAt(g, GameScreen.pointerX - allyCount, GameScreen.pointerY >> 1);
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
    private static Yumster findBlock(int row, int col) {
        int rowInc = 0;
        int colInc = 0;
        // enabled and difficulty together choose whether neighbours are looked for along rows or
        // along columns.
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

        // % 2 gives 0 for even values and +1 or -1 for odd ones, so either side is picked about
        // half the time.
        int next = (random.nextInt() % 2) == 0 ? -1 : 1;
        int testRow = row + colInc * next;
        int testCol = col + rowInc * next;
        // Uses grid[0].length for every row, so all rows must be the same length.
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
     * One game tick, a fixed 40 ms step per call. While hasExtraBonus is set, the end-of-level
     * sequence runs instead of normal play.
     */
    public static final void clearSlots() {

        // Fresh each tick; it is only used as the default value in the key lookup below.
        seedValue = Bubble.randomValue();

        if (hasExtraBonus == false) {
              elapsedMs += 40L;
            advanceTimer(40);
            tickBonuses(40);
            cursor.update();
            // Loaded lazily, and required before the timestamp check at the end of the tick.
            if (timeStamps == null) {
                loadTimings();
            }

            // Update all units on the board
            for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                activeObjects[idx].update();
            }

            for (int idx = effects2.length - 1; idx >= 0; idx--) {
                effects2[idx].update();
            }

            // A kind-6 object with stats[24] == 1 that leaves the bar rectangle sets hasBoss.
            // barHeightA records which side it left by: 0 for above the top, 1 otherwise. The
            // first such object ends the scan.
            if (checkFalling) {
                for (int idx = effects2.length - 1; idx >= 0; idx--) {
                    if (effects2[idx].kindCode == 6) {
                        if (effects2[idx].stats[24] == 1
                                && (effects2[idx].posX < barHeightB
                                || effects2[idx].posX + effects2[idx].stats[21] > barHeightB + barHeightC
                                || effects2[idx].posY < barOffset
                                || effects2[idx].posY + effects2[idx].stats[22] > barOffset + boardHeight)
                                ) {
                            barHeightA = (effects2[idx].posY < barOffset) ? 0 : 1;
                            hasBoss = true;
                            break;
                        } else if (hasBoss) {
                            redrawNeeded = true;
                        }
                        hasBoss = false;
                    }

                }
            }

            updatePanels();
            updateScore(40);

            if (gameOver2 == false) {
                updateStageLogic();
                updateFrame(40);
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
                comboTimer += 20;
                deathCount += 20;
                if (comboTimer > comboPeriod) {
                    comboTimer -= comboPeriod;
                    // Each period removes comboDecay/1024 of the speed: speed 1000 with decay 102
                    // loses 99, leaving 901. The value never falls below comboFloor. animTick
                    // below follows the same rule.
                    baseSpeed -= ((baseSpeed * comboDecay) >> 10);
                    if (baseSpeed < comboFloor) {
                        baseSpeed = comboFloor;
                    }
                }
                if (deathCount > eventTimerD) {
                    deathCount -= eventTimerD;
                    animTick -= ((animTick * eventTimerE) >> 10);
                    if (animTick < checkpointCount) {
                        animTick = checkpointCount;
                    }
                }
                // Check for record moment
                if (cheatEnabled == false) {
                    // cheatEnabled stays set after the first time the score beats the stored best,
                    // so the record text is assigned only once.
                    if (bonusPoints3.getValue() > SaveProfile.current.smallGrid[bestSlot][2].getValue()) {
                        cheatEnabled = true;
                        hintText = ConfigLoader.get("NEW_RECORD");
                    }
                }
            }
            // Sorted after all updates, so the order uses this tick's positions.
            sortByDepth(effects2);

            if (goal != null) {
                if (cursor.state != 2) {
                    if (goal.stats[45] == 0 && activeHintTarget == null) {
                        goal = null;
                    }
                }
            }
        } else {
           introTimer += 40;
            if (timeStamps == null) {
                loadTimings();
            }
            boolean found = false;            

            if (gameOver2 == false) {               
                // Every 80 ms, which is two ticks, one more idle or stats[31] piece is switched to
                // mode 6. columnIndex and rowIndex keep the scan position between ticks.
                if (introTimer >= 80) {
                    introTimer = 0;
                    found = false;
                    while (columnIndex < grid.length) {
                        while (rowIndex < grid[columnIndex].length) {
                            if (grid[columnIndex][rowIndex] != null && (grid[columnIndex][rowIndex].isIdle() || grid[columnIndex][rowIndex].stats[31] == 1)) {
                                grid[columnIndex][rowIndex].changeMode(6); 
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

                // The scan reaches grid.length only once every cell has been passed, which leads
                // to screen 4.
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

            for (int idx = effects2.length - 1; idx >= 0; idx--) {
                if (effects2[idx].kindCode == 3) {
                    effects2[idx].update();
                }
            }

            updatePanels();
            // Four times the normal step, so the particle bobbing runs faster during this
            // sequence.
            setScore(160);
        }

        String keyValue;
        // Each key holds a countdown. The value is read with a default of max(|seedValue|,
        // checkBase / 4), lowered by 50 on every tick and written back to keyCache as a string.
        for (int idx = 0; idx < checkKeys.length; idx++) {
            keyValue = checkKeys[idx];
            eventCode = ConfigLoader.getIntOrDefault(keyValue, Math.max(Math.abs(seedValue), Main.engine.checkBase >> 2));
            if (eventCode > 0) {
                 eventCode -= 50;
                Main.restartArg = Main.engine.restartArg;
                if (GameEngine.limitActive && eventCode < GameEngine.limitValue) {
                    GameEngine.limitValue = eventCode > 0 ? eventCode : 0L;
                }
                // When a countdown reaches zero the tick ends here, after switching to state 1 and
                // screen 35. The particle, pause, background and timestamp steps below are skipped
                // for this call.
                if (eventCode <= 0) {
                    Main.engine.expired = true;
                    eventCode = Bubble.randomValue() >> 2;
                    GameEngine.setState(1);
                    MenuScreen2.switchScreen(35);
                    Input.reset();
                    return;
                } else {
                    keyCache.put(keyValue, "" + eventCode);
                    continue;
                }
            }
        }

        for (int idx = particles.length - 1; idx >= 0; idx--) {
            particles[idx].update(40);         
        }

        // A pause request is handled after this tick's updates have run.
        if (Input.pauseRequested) {
            GameEngine.state = 10;
            MenuScreen2.switchScreen(1);
        }

        if (background != null) {
            background.update();
        }

        // Uses the absolute difference, so the clock moving backwards counts as well as forwards.
        // The last timeStamps entry is the allowed span.
        if (Math.abs(System.currentTimeMillis() - timeStamps[0]) > timeStamps[timeStamps.length - 1]) {
            Main.engine = null;     
        }

    }
}
