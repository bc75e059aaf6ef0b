package com.jalrorel.game.yumsters;
import java.util.Random;

/**
 * All board state is static, so only one board exists at a time. The load, update and hint code
 * share these fields.
 */
public final class GameBoard implements GameConstants {
    public static Yumster[] unitPool;
    public static UnitChain bgTiles;
    public static int coinCount;
    public static int leftEdge;
    public static int dropThreshold;
    public static int chainLimit;
    public static int lastTime;
    public static int angleOffset;
    public static boolean gameOver;
    public static int cycleIndex;
    public static int cycleCount;
    public static int cycleLength;
    public static int cycleStep;
    public static int boardX;
    public static int boardY;
    public static int boardTop;
    public static ParticleEmitter background;
    public static int baseSpeed;
    public static int altSpawnChance;
    public static int columnCount;
    public static int dropCount;
    public static int[] bonusIds;
    public static int[] bonusBaseCost;
    public static int[] bonusCostMod;
    public static int blockCount;
    public static int activeCount;
    public static ParticleEmitter[] effects;
    public static FixedPoint centerPoint;
    public static int[] laneSlots;
    public static int[] bonusCooldown;
    public static boolean[] activeFlags;
    public static Yumster[] activeObjects;
    public static Yumster[] effects2;
    public static Yumster[] backUnits;
    public static Yumster cursor;
    public static byte[] palette;
    public static int tileSize;
    public static int backdropIndex;
    public static boolean uniformRandom;
    public static FixedPoint startPoint;
    public static FixedPoint endPoint;
    public static int stageCounter;
    public static int[][] cellRows;
    public static int currentRow;
    public static boolean soundOn;
    public static int fontSize;
    public static boolean dialogOpen;
    public static Random random;
    public static Yumster activeHintTarget;
    public static int activeSlot2;
    public static byte[][] levelData;
    public static int levelOffset;
    public static int introTimer;
    public static boolean keepMap;
    public static int bufferPos;
    public static int[] maxCounts;
    private static byte[] keyBytesA;
    private static byte[] bonusTiles;
    private static byte[] extraData;
    public static byte[] coinBytes;
    public static int cycleCount2;
    public static Yumster[][] grid;
    public static int combinedCount;
    public static int fullSpeed;
    public static int colCount2;
    public static int[] destroyedIds;
    public static int[] colIds;
    public static int[] kindThresholds;
    public static byte[] rowBytes;
    public static byte[] slotBytes;
    public static boolean levelStarted;
    public static int[] spawnTimes;
    public static int[] spawnKinds;
    public static int waveIndex;
    public static byte[] layoutBytes;
    public static byte[] orderBytes;
    public static byte[] costBytes;
    public static boolean enabled = true;
    public static IntQueue emptyQueueA = new IntQueue(0);
    public static IntQueue baseStats = new IntQueue(0);
    public static String levelName;
    public static byte[] visitedFlags;

    public static void resetBuffers() {
        for (int i = 0; i < visitedFlags.length; i++) {
            visitedFlags[i] = 0;
        }
        bufferPos = 0;
        introTimer = 0;
        // -1 means no row is selected. getCellSprite must not run until a row is set.
        currentRow = -1;
    }

    private static void updateFrame(int delta) {
        // The fraction of the queue value over the active object count is expressed in 1024ths.
        // Example: value 3 with 6 objects gives 3072 / 6 = 512.
        int angle = interpolate((emptyQueueA.value() << 10) / activeObjects.length, 0, 1024, combinedCount, fullSpeed);
        int countState1 = 0;
        Yumster counted;
        for (bgTiles.rewind(); (counted = bgTiles.next()) != null; ) {
            if (counted.state == 1) {
                countState1++;
            }
        }
        // Once the chain has shrunk to colCount2 units or fewer, the speed no longer depends on
        // the queue value.
        if (bgTiles.size <= colCount2) {
            angle = combinedCount << 10;
        }
        handleTouchSelect();
        applyCooldown();
        if (++cycleStep >= cycleLength) {
            cycleStep = 0;
            if (++cycleIndex >= cycleCount) {
                cycleIndex = 0;
            }
        }
        // The division by 60000 truncates before multiplying by delta, so a small per-frame speed
        // can round to zero. Flag 3 replaces the interpolated speed with a fixed reverse speed.
        int shift = FixedPoint.mulFixed(activeFlags != null && activeFlags[3] ? -combinedCount << 10 : angle, angleOffset) * coinCount / 60000 * delta;
        // Flag 2 stops all chain movement this frame. A null activeFlags means no flag is set.
        if (activeFlags != null && activeFlags[2]) {
            shift = 0;
        }
        bgTiles.rewind();
        Yumster first = bgTiles.next();
        if (first != null) {
            // The second rewind lets the loop below start again from the head that was just
            // peeked.
            bgTiles.rewind();
            lastTime = first.posX;
            // Positions carry 10 fraction bits. A new unit launches only once the head's pixel
            // position is more than twice leftEdge and the head has no gap left to close.
            if ((first.posX >> 10) - leftEdge > leftEdge && first.stats[7] == 0) {
                launchNextUnit();
            }
            Yumster prev = null;
            Yumster current;
            while ((current = bgTiles.next()) != null) {
                // A unit moves with the chain only when stats[7] (its remaining gap) is zero and
                // it sits exactly coinCount << 10 behind its predecessor. The head has no
                // predecessor, so it only needs a zero gap.
                if (current.stats[7] == 0 && (prev == null || current.posX == prev.posX + (coinCount << 10))) {
                    current.posX += shift;
                } else if (prev != null) {
                    // A unit with a gap is pulled back by a fixed 3036 per frame and clamped so it
                    // never comes closer than one spacing to its predecessor. stats[7] records the
                    // gap before this frame's pull. Example: prev.posX 10240, coinCount 20, target
                    // 30720, old posX 40000: new posX 36964, stats[7] 9280.
                    if ((current.posX -= 3036) < prev.posX + (coinCount << 10)) {
                        current.posX = prev.posX + (coinCount << 10);
                        current.stats[7] = 0;
                    } else {
                        current.stats[7] = current.posX + 3036 - (prev.posX + (coinCount << 10));
                        if (current.stats[7] < 0) {
                            current.stats[7] = 0;
                        }
                    }
                } else {
                    // A head with a pending gap closes it at the same 3036 per frame as the
                    // followers, and the gap is clamped at zero.
                    current.stats[7] -= 3036;
                    if (current.stats[7] < 0) {
                        current.stats[7] = 0;
                    }
                    current.posX -= 3036;
                }
                current.effect.update();
                prev = current;
            }
            Yumster tail = bgTiles.tail(false);
            if (tail != null && tail.getScreenX() > dropThreshold) {
                processQueue();
            }
        } else if (countRemaining() > 0) {
            launchNextUnit();
        } else if (!background.active) {
            gameOver = true;
            background.start();
        }
        lastTime += shift;
        // countState1 was counted before this frame's movement. Units still in state 2 hand their
        // stats[0] to baseStats before the chain is cleared, and the early return skips nothing
        // else because this is the last step.
        if (gameOver && (bgTiles.size == 0 || countState1 == 0)) {
            Yumster remaining;
            for (bgTiles.rewind(); (remaining = bgTiles.next()) != null; ) {
                if (remaining.state == 2) {
                    baseStats.push(remaining.stats[0]);
                }
            }
            bgTiles.clear();
            advanceStage(0, false);
            return;
        }
    }

    private static int getCellSprite(int row) {
        int spriteCode = 14367;

        // the middle row of the current selection uses its own sprite set
        if (row == cellRows[currentRow].length - 1 >> 1) {
            if (GameProgress.current.grid[levelOffset + row][0].value() == 0) {
                // Any column-5 value other than 1 or 2 falls back to the same sprite as 1.
                switch (GameProgress.current.grid[levelOffset + row][5].value()) {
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
                spriteCode = GameProgress.current.grid[levelOffset + row][0].value() == 2 ? 14373 : 14372;
            }
        } else if (GameProgress.current.grid[levelOffset + row][0].value() == 0) {
            switch (GameProgress.current.grid[levelOffset + row][5].value()) {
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
        } else if (GameProgress.current.grid[levelOffset + row][0].value() == 2) {
            spriteCode = 14368;
        }
        return spriteCode;
    }

    public static void resetPalette() {
        // Assigns the same array, not a copy, so writes through maxCounts change thresholds.
        maxCounts = thresholds;
    }

    public static final int nextIndex() {
        // The post-increment advances activeSlot2 even when -1 is returned. Example with 3
        // entries: 0 gives 1, 1 gives 2, and 2 gives -1 while the slot becomes 3.
        return activeSlot2++ < levelData.length - 1 ? activeSlot2 : -1;
    }

    private static void loadLevelStep(int step) {
        switch (step) {
            case 0:
                SpriteAnimation.unloadSection(14);
                dialogOpen = false;
                SpriteAnimation.unloadSection(3);
                // keyBytesA must be non-empty, or this divides by zero. Each section gets an equal
                // part of 30 progress units. Example: 3 sections get 10 each.
                int weight = 30 / keyBytesA.length;
                int j;
                if (palette != null) {
                    // Only a copy is marked, so keyBytesA survives for the palette assignment
                    // below. A -1 entry means the section is already loaded and kept.
                    byte[] pending = new byte[keyBytesA.length];
                    System.arraycopy(keyBytesA, 0, pending, 0, keyBytesA.length);
                    int idx = palette.length - 1;
                    int found = 0;
                    for (; idx >= 0; idx--) {
                        // Loaded sections of the old palette that are absent from the new one are
                        // unloaded. Sections that are present are kept rather than loaded twice.
                        if (SpriteAnimation.frameData[palette[idx]] != null) {
                            for (j = pending.length - 1; j >= 0; j--) {
                                if (palette[idx] == pending[j]) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 0) {
                                SpriteAnimation.unloadSection(palette[idx]);
                            } else {
                                pending[j] = -1;
                            }
                            // The match flag is cleared per palette entry so one hit does not
                            // carry over to the next entry.
                            found = 0;
                        }
                    }
                    for (j = pending.length - 1; j >= 0; j--) {
                        if (pending[j] != -1) {
                            GameEngine.progressWeight = weight;
                            SpriteAnimation.loadSection("/anims", pending[j], null);
                            collectGarbage();
                        }
                    }
                } else {
                    for (int idx = keyBytesA.length - 1; idx >= 0; idx--) {
                        GameEngine.progressWeight = weight;
                        SpriteAnimation.loadSection("/anims", keyBytesA[idx], null);
                        collectGarbage();
                    }
                }
                // The next call diffs against this list to decide what to unload.
                palette = keyBytesA;
                if (!keepMap) {
                    TileMap.init(0, 0, GameScreen.pointerX, GameScreen.pointerY, SpriteAnimation.getFrameHeight(backdropIndex, 0));
                    placeObjects(effects2);
                    initBoundaries();
                    drawBackground();
                    buildHud();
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
                        // Section 38 is reused only if every bonus tile is already in its loaded
                        // palette table and that table holds at most one extra entry. Example:
                        // table length 5 with all 4 tiles matched gives 5 - 4 = 1, so no reload.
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
                // Section 2 is always dropped here and comes back only when extraData is present.
                SpriteAnimation.unloadSection(2);
                // The two-byte argument {0, lastIndex} is passed to both section 24 and section
                // 32.
                byte[] flagBytes = new byte[2];
                flagBytes[1] = (byte) lastIndex;
                flagBytes[0] = 0;
                // Sections 29, 38 and 24 are unloaded and reloaded together, weighted 40 + 10 + 10
                // on the progress bar.
                if (needReload != 0) {
                    SpriteAnimation.unloadSection(29);
                    SpriteAnimation.unloadSection(38);
                    SpriteAnimation.unloadSection(24);
                    collectGarbage();
                    GameEngine.progressWeight = 40;
                    SpriteAnimation.loadSection("/anims", 38, bonusTiles);
                    collectGarbage();
                    GameEngine.progressWeight = 10;
                    SpriteAnimation.loadSection("/anims", 29, costBytes);
                    collectGarbage();
                    GameEngine.progressWeight = 10;
                    SpriteAnimation.loadSection("/anims", 24, flagBytes);
                }
                if (extraData != null) {
                    byte[] shifted = new byte[extraData.length];
                    int index = 0;
                    for (; index < extraData.length; index++) {
                        // Each extraData entry is lowered by 6 before loading. Example: 8 becomes
                        // 2.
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
                // Section 32 is reloaded with the two-byte argument when any active object has
                // stats[0] of 35840. Otherwise it is loaded plainly, and only if it is absent.
                if (hasFlag != 0) {
                    SpriteAnimation.unloadSection(32);
                    GameEngine.progressWeight = 10;
                    SpriteAnimation.loadSection("/anims", 32, flagBytes);
                } else if (SpriteAnimation.frameData[32] == null) {
                    GameEngine.progressWeight = 10;
                    SpriteAnimation.loadSection("/anims", 32, null);
                }
                // Progress reporting is reset after every load step.
                GameEngine.progressWeight = -1;
                GameEngine.progressValue = 0;
                break;
            case 1:
            default:
                break;
            case 2:
                GameEngine.progressWeight = 0;
                GameEngine.flushScreen();
                SpriteAnimation.unloadSection(3);
                SpriteAnimation.unloadAll();
                if (SpriteAnimation.frameData[14] == null) {
                    GameEngine.progressWeight = 100;
                    SpriteAnimation.loadSection("/anims", 14, null);
                }
                GameEngine.progressWeight = -1;
                GameEngine.progressValue = 0;
                break;
            case 3:
                SpriteAnimation.unloadSection(14);
                dialogOpen = false;
                SpriteAnimation.unloadAll();
                if (SpriteAnimation.frameData[3] == null) {
                    GameEngine.progressWeight = 100;
                    SpriteAnimation.loadSection("/anims", 3, null);
                }
                GameEngine.progressWeight = -1;
                GameEngine.progressValue = 0;
                break;
        }
    }

    private static boolean showHint(int hintId) {
        boolean shown;
        // Each hint is shown at most once. It is marked unlocked before showing, so later calls
        // return false.
        if (GameProgress.current.unlocked[hintId]) {
            shown = false;
        } else {
            GameProgress.current.unlocked[hintId] = true;
            soundOn = false;
            fontSize = hintId;
            // A hint target still in state 2 is moved to state 8 before the message appears.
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
                            // effects2 positions are already top-left corners.
                            activateSlot(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    for (int idx = effects2.length - 1; idx >= 0; idx--) {
                        if (effects2[idx].kindCode == 3 && effects2[idx].stats[0] == 6) {
                            activateSlot(effects2[idx].posX, effects2[idx].posY, tileSize, tileSize);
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
                            activateSlot(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    int counter = 0;
                    for (int idx = 0; idx < grid.length; idx++) {
                        for (int j = 0; j < grid[idx].length; j++) {
                            if (grid[idx][j] != null && grid[idx][j].kindCode == 3 && grid[idx][j].stats[0] == 2) {
                                if (enabled) {
                                    while (counter < 3) {
                                        activateSlot(grid[idx][j].posX, grid[idx][j].posY, tileSize, tileSize);
                                        counter++;
                                        idx++;
                                    }
                                } else {
                                    while (counter < 3) {
                                        activateSlot(grid[idx][j].posX, grid[idx][j].posY, tileSize, tileSize);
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
                    // hintX stays 0 if no palette-6 object exists, and the replace target is then
                    // searched at x 0.
                    for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                        if (activeObjects[idx].palette == 6) {
                            hintX = activeObjects[idx].posX - (tileSize >> 1);
                            activateSlot(hintX, activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    for (int idx = effects2.length - 1; idx >= 0; idx--) {
                        if (effects2[idx].kindCode == 2 && effects2[idx].posX == hintX && effects2[idx].target == null) {
                            activateSlot(effects2[idx].posX, effects2[idx].posY, tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 3:
                    MenuScreen2.showMessage("HINT_TASK1");
                    GameEngine.state = 10;
                    activateSlot(boardX, boardTop, GameScreen.pointerX - boardX, boardY - boardTop);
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
                    activateSlot(boardX, boardY, GameScreen.pointerX - boardX, startPoint.posY - boardY);
                    shown = true;
                    break;
                case 6:
                    MenuScreen2.showMessage("HINT_GAME_OVER");
                    GameEngine.state = 10;
                    for (int idx = effects2.length - 1; idx >= 0; idx--) {
                        if (effects2[idx].kindCode == 3 && effects2[idx].isIdle()) {
                            activateSlot(effects2[idx].posX, effects2[idx].posY, tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 7:
                    MenuScreen2.showMessage("HINT", "HINT_MISSED_TASK");
                    shown = true;
                    break;
                case 8:
                    MenuScreen2.showMessage("HINT", "HINT_SWAP");
                    shown = true;
                    break;
                case 9:
                    MenuScreen2.showMessage("HINT", "HINT_BLOCKERS");
                    shown = true;
                    break;
                case 10:
                    MenuScreen2.showMessage("HINT", "HINT_ALL_EATING");
                    shown = true;
                    break;
                case 11:
                    MenuScreen2.showMessage("HINT_BONUS", "HINT_FREEZY");
                    shown = true;
                    break;
                case 12:
                // Ids 12, 27, 30 and unknown ids are still marked unlocked but show nothing and
                // return false.
                default:
                    shown = false;
                    break;
                case 13:
                    MenuScreen2.showMessage("HINT", "HINT_BUG");
                    shown = true;
                    break;
                case 14:
                    MenuScreen2.showMessage("HINT", "HINT_FREEZY_BUG");
                    shown = true;
                    break;
                case 15:
                    MenuScreen2.showMessage("HINT", "HINT_BUTTERFLY");
                    shown = true;
                    break;
                case 16:
                    MenuScreen2.showMessage("HINT_FEED_INDICATOR");
                    GameEngine.state = 10;
                    for (int idx = activeObjects.length - 1; idx >= 0; idx--) {
                        if (activeObjects[idx].palette == 5) {
                            activateSlot(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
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
                            activateSlot(activeObjects[idx].posX - (tileSize >> 1), activeObjects[idx].posY - (tileSize >> 1), tileSize, tileSize);
                            break;
                        }
                    }
                    shown = true;
                    break;
                case 18:
                    MenuScreen2.showMessage("HINT_YUM", "HINT_COMMANDER");
                    shown = true;
                    break;
                case 19:
                    MenuScreen2.showMessage("HINT_YUM", "HINT_SAPPER");
                    shown = true;
                    break;
                case 20:
                    MenuScreen2.showMessage("HINT_YUM", "HINT_BENDY");
                    shown = true;
                    break;
                case 21:
                    MenuScreen2.showMessage("HINT_YUM", "HINT_SUPER");
                    shown = true;
                    break;
                case 22:
                    MenuScreen2.showMessage("HINT_YUM", "HINT_GHOST");
                    shown = true;
                    break;
                case 23:
                    MenuScreen2.showMessage("HINT_YUM", "HINT_MINER");
                    shown = true;
                    break;
                case 24:
                    MenuScreen2.showMessage("HINT_YUM", "HINT_FLASH");
                    shown = true;
                    break;
                case 25:
                    MenuScreen2.showMessage("HINT_FIRST_BONUS");
                    GameEngine.state = 10;
                    for (int idx = effects2.length - 1; idx >= 0; idx--) {
                        if (effects2[idx].kindCode == 3 && !effects2[idx].isIdle()) {
                            if (effects2[idx].state == 7) {
                                activateSlot(effects2[idx].posX, effects2[idx].posY, tileSize, tileSize);
                                break;
                            }
                        }
                    }
                    shown = true;
                    break;
                case 26:
                    MenuScreen2.showMessage("HINT_BONUS", "HINT_DOUBLE_BONUS");
                    shown = true;
                    break;
                case 27:
                    shown = false;
                    break;
                case 28:
                    MenuScreen2.showMessage("HINT_BONUS", "HINT_STOP_BONUS");
                    shown = true;
                    break;
                case 29:
                    MenuScreen2.showMessage("HINT_BONUS", "HINT_FEED_BONUS");
                    shown = true;
                    break;
                case 30:
                    shown = false;
                    break;
                case 31:
                    MenuScreen2.showMessage("HINT_BONUS", "HINT_REVERS_BONUS");
                    shown = true;
                    break;
                case 32:
                    MenuScreen2.showMessage("HINT_BONUS", "HINT_FLUSH_BONUS");
                    shown = true;
                    break;
                case 33:
                    MenuScreen2.showMessage("HINT", "HINT_LONG_BONUS");
                    shown = true;
                    break;
                case 34:
                    MenuScreen2.showMessage("HINT", "HINT_FAST_BONUS");
                    shown = true;
                    break;
                case 35:
                    MenuScreen2.showMessage("HINT", "HINT_REPLAY");
                    shown = true;
                    break;
                case 36:
                    MenuScreen2.showMessage("HINT", "HINT_GET_COIN");
                    shown = true;
                    break;
            }
        }
        return shown;
    }

    // maps a kind index (0..15) to its sprite code and a sprite code back to its kind index
    private static int convertSpriteCode(int value) {
        // Maps both ways: values up to 16 are treated as kind indices, larger values as sprite
        // codes. 16 and any unlisted code give -1.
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
        addTime(20L);
    }

    private static void initBoundaries() {
        // The playfield starts below two stacked backdrop frames and ends above a third.
        int topY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) + SpriteAnimation.getFrameHeight(backdropIndex + 5, 0);
        int bottomY = GameScreen.pointerY - SpriteAnimation.getFrameHeight(backdropIndex + 22, 0);
        startPoint = new FixedPoint(0, topY);
        endPoint = new FixedPoint(GameScreen.pointerX, bottomY);
        centerPoint = new FixedPoint();
        new FixedPoint(endPoint.minus(startPoint));
        cursor = new Yumster(1034, GameScreen.pointerX >> 1, GameScreen.pointerY >> 1, 0, 0, 0, -1);
        cursor.init();
        // Without columns backUnits is not rebuilt and keeps its previous value.
        if (columnCount > 0) {
            backUnits = new Yumster[1];
            backUnits[0] = new Yumster(-1, SpriteAnimation.getFrameWidth(backdropIndex + 25, 0), bottomY, GameScreen.pointerX - (SpriteAnimation.getFrameWidth(backdropIndex + 25, 0) << 1), GameScreen.pointerY - bottomY, 0, 11);
        }
    }

    private static void clearLevel() {
        // findFreePanel and updatePanels assume exactly five emitters.
        effects = new ParticleEmitter[5];
        for (int i = 0; i < 5; i++) {
            effects[i] = new ParticleEmitter();
        }
    }

    private static void updatePanels() {
        for (int i = 4; i >= 0; i--) {
            effects[i].update();
        }
    }

    /**
     * The search runs from the top down, so the highest free emitter is returned. -1 means all
     * five are busy.
     */
    private static int findFreePanel() {
        int index;
        for (index = 4; index >= 0; ) {
            if (!effects[index].active && !effects[index].emitting) {
                break;
            }
            index--;
        }
        return index < 0 ? -1 : index;
    }

    private static void refreshView() {
        dropCount = 0;
        if (columnCount > 0) {
            for (int i = 0; i < bonusIds.length; i++) {
                // bonusBaseCost, bonusCostMod, laneSlots and bonusCooldown must be at least as
                // long as bonusIds.
                bonusCooldown[i] = cellAt(bonusBaseCost[i], bonusCostMod[i]) + laneSlots[i];
            }
        }
    }

    private static void fillRandomTable() {
        if (coinBytes != null) {
            for (int i = 99; i >= 0; i--) {
                // -1 marks a slot with no scheduled type.
                coinBytes[i] = -1;
            }
            for (int typeIndex = destroyedIds.length - 1; typeIndex >= 0; typeIndex--) {
                int quota = colIds[typeIndex] * 100;
                if (quota != 0) {
                    // colIds are shares in 1/1024 units of the 100-slot table. Example: 256 gives
                    // quota 25600, step 4 and 25 slots, so about every fourth slot, jittered. A
                    // share under 1024 places nothing.
                    int step = 102400 / quota;
                    int slots = quota >> 10;
                    for (int slot = 0; slot < slots; slot++) {
                        // The remainder can be negative, so the jitter spans (-step, step) and is
                        // clamped to 0..99.
                        int pos = slot * step + random.nextInt() % step;
                        if (pos >= 100) {
                            pos = 99;
                        }
                        if (pos < 0) {
                            pos = 0;
                        }
                        // On a collision the nearest free slot is taken, checking below before
                        // above. If the table is full the entry is dropped.
                        if (coinBytes[pos] != -1) {
                            for (int dist = 1; dist <= 100; dist++) {
                                if (pos - dist >= 0 && coinBytes[pos - dist] == -1) {
                                    coinBytes[pos - dist] = (byte) typeIndex;
                                    break;
                                }
                                if (pos + dist < 100 && coinBytes[pos + dist] == -1) {
                                    coinBytes[pos + dist] = (byte) typeIndex;
                                    break;
                                }
                            }
                        } else {
                            coinBytes[pos] = (byte) typeIndex;
                        }
                    }
                }
            }
        }
    }

    private static boolean pickRandomCell() {
        int index;
        if (uniformRandom) {
            index = Math.abs(random.nextInt() % destroyedIds.length);
            if (index >= destroyedIds.length) {
                index = 0;
            }
        } else {
            // The cursor wraps by subtracting 100 and the table is refilled with a new random
            // layout each pass.
            if (cycleCount2 >= 100) {
                cycleCount2 -= 100;
                fillRandomTable();
            }
            if (coinBytes[cycleCount2] >= 0) {
                index = coinBytes[cycleCount2++];
            } else {
                index = Math.abs(random.nextInt() % destroyedIds.length);
                if (index >= destroyedIds.length) {
                    index = 0;
                }
            }
        }
        // The alternate placement is tried only when the roll against the kind's threshold fails.
        // altSpawnChance is measured in FixedPoint.ONE units, and zero disables it.
        return (Math.abs(random.nextInt()) < kindThresholds[index] ? 1 : 0) == 0 && altSpawnChance != 0 && random.nextInt(FixedPoint.ONE) < altSpawnChance ? placeNewPiece(index, false, false) : spawnRandom(index, false, false);
    }

    private static int getScaledSpeed() {
        int speed = baseSpeed;
        // The quarter test comes before the third, so the slowest case wins. Example: blockCount
        // 12 gives a third of the speed below 3 active, half below 4, and double above 9.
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
