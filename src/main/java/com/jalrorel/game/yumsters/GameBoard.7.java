package com.jalrorel.game.yumsters;

import java.util.Random;

// Play field state: fruit spawning, bonuses, combos, HUD, level map and the closing credits.
// Positions and speeds marked as fixed point keep 10 fractional bits.
public final class GameBoard implements GameConstants {
    public static ObjectList objectList;
    public static byte[] typeQueue;
    public static int typeQueueSize;
    public static int levelWidth;
    public static int levelHeight;
    public static int scoreTarget;
    public static int timeLimit;
    public static int barX;
    public static int barY;
    public static int barFill;
    public static int barHeight;
    public static int barCapWidth;
    public static int iconY;
    public static Animation sceneAnimation;
    public static int spawnTimerAfterDelay;
    public static Shape comboAnchor;
    public static int bonusSpeedup;
    public static int maxActiveBonuses;
    public static int activeBonuses;
    public static int[] bonusEffects;
    public static int[] bonusMinDelays;
    public static int[] bonusMaxDelays;
    public static int initialSpawnDelay;
    public static int bonusTarget;
    public static int bonusesPlaced;
    public static Animation[] animations;
    public static boolean[] bonusAccelerates;
    public static int[] bonusTimers;
    public static int[] bonusDelays;
    public static boolean[] bonusPlaced;
    public static boolean[] bonusReady;
    public static int targetKind;
    public static GameObject[] yumsters;
    public static GameObject[] effectObjects;
    public static int textOffset;
    public static int iconFrameBase;
    public static boolean hintsDisabled;
    public static int activeAnimationIndex;
    public static GameObject trackedObject;
    public static int spawnPhase;
    public static int lastPointerX;
    public static int lastPointerY;
    public static int[][] levelRects;
    public static Shape[][] levelHitAreas;
    public static int selectedLevel;
    public static int boardHeight;
    public static boolean autoScroll;
    public static boolean allEating;
    public static int levelCount;
    public static boolean hintClosed;
    public static int currentHint;
    public static int creditsPhase;
    public static byte[][] boardTiles;
    public static int pressedLevel;
    public static int boardX;
    public static int boardY;
    public static int spawnTimer;
    public static Random random;
    public static int stageIndex;
    public static int stageBase;
    public static boolean barCapped;
    public static int stateTimer;
    public static int fallTargetY;
    public static int fallX;
    public static int fallY;
    public static int fallSpeed;
    public static int creditsY;
    public static int creditsScroll;
    public static int creditsHeight;
    public static int retryCount;
    public static int spawnInterval;
    public static byte[] levelData;
    public static GameObject[][] cells;
    public static int[] rowOffsets;
    public static int[] columnOffsets;
    public static int frameCounter;
    public static int moveCount;
    public static int eatenCount;
    public static int[] typeSprites;
    public static int[] scoreTable;
    public static byte[] minBatchSizes;
    public static byte[] maxBatchSizes;
    public static boolean scriptedMode;
    public static int[] scriptedSprites;
    public static int[] scriptedCounts;
    public static int scriptedRemaining;
    public static byte[] typeLimits;
    public static byte[] typeUsage;
    public static byte[] typeOrder;
    public static boolean firstRun = true;
    public static Counter score = new Counter(0);
    public static Counter comboTextTimer = new Counter(0);
    public static Counter comboValue = new Counter(0);
    public static Counter eatingCount = new Counter(0);
    public static Counter comboRate = new Counter(0);
    public static Counter comboAccumulator = new Counter(0);
    public static String levelName;
    public static byte[] levelFlags;

    // Moves objects over to the given type until the given amount has been converted.
    private static void convertToType(int type, int amount) {
        objectList.rewind();
        while (true) {
            GameObject object = objectList.next();
            // Whole objects are converted, so amount can end below zero. The loop also stops when
            // the list runs out.
            if (object == null || amount <= 0) {
                return;
            }
            if (object.params[2] != type) {
                // Usage moves from the old type to the new one; it is subtracted before params[2]
                // changes and added after.
                typeUsage[object.params[2]] -= object.params[1];
                object.params[2] = type;
                object.spriteId = typeSprites[type];
                amount -= object.params[1];
                typeUsage[object.params[2]] += object.params[1];
                object.refresh();
            }
        }
    }

    private static void drawHud(GameGraphics g) {
        objectList.rewind();
        sceneAnimation.draw(g);
        // Drawn from the last object to the first, so earlier objects end up on top.
        for (int index = objectList.size - 1; index >= 0; index--) {
            objectList.get(index, true).draw(g, -1);
        }
        // The icon shows whenever bonus 3 is ready. Otherwise it shows only while the first object
        // lies left of the bar.
        if (bonusReady == null || !bonusReady[3]) {
            GameObject first = objectList.next();
            if (first != null && first.posX >> 10 < barX) {
                Sprites.draw(g, 0, iconY, iconFrameBase + 7, 0, 0, 16, 4);
            }
        } else {
            Sprites.draw(g, 0, iconY, iconFrameBase + 7, 0, 0, 16, 4);
        }
        if (barFill != 0) {
            Sprites.draw(g, barX - barCapWidth, barY, 1102, 0, 0, 16, 4);
            int segmentWidth = Sprites.width(1103, 0);
            // For example, fill 50 with 16 px segments gives 3 whole segments (48 px) and a 2 px
            // clipped remainder.
            int segments = barFill / segmentWidth;
            int filledWidth = segments * segmentWidth;
            if (segments != 0) {
                for (int segment = 0; segment < segments; segment++) {
                    Sprites.draw(g, barX + segment * segmentWidth, barY, 1103, 0, 0, 16, 4);
                }
            }
            // The last, partial segment is clipped to the remaining fill.
            g.setClip(barX + filledWidth, barY, barFill - filledWidth, barHeight);
            Sprites.draw(g, barX + filledWidth, barY, 1103, 0, 0, 16, 4);
            // Restores the full-screen clip so later drawing is not cut to the bar.
            g.setClip(0, 0, Screen.width, Screen.height);
            if (barCapped) {
                Sprites.draw(g, barX + barFill, barY, 1104, 0, 0, 16, 4);
            }
        }
    }

    public static void trackObject(GameObject object) {
        // Tracking only happens in pointer mode and only for kind 1 objects.
        if (!GameState.keyMode && object.kind == 1) {
            trackedObject = object;
        }
    }

    private static int clamp(int value, int limit) {
        // Limits value to 0..limit-1. With limit 0, a non-negative value yields -1.
        return value < 0 ? 0 : value >= limit ? limit - 1 : value;
    }

    public static final void startEndGame() {
        GameState.playMusic(14);
        // While any level still has state -1, that level is shown instead of the ending.
        for (int level = 0; level < Profile.current.levelStates.length; level++) {
            if (Profile.current.levelStates[level] == -1) {
                Menu.showLevel(level);
                return;
            }
        }
        short[] data = findTypeData(3, -1);
        fallX = data[0] << 10;
        // Starts the falling sprite one sprite height above the screen, in fixed point;
        // fallTargetY stays in pixels.
        fallY = -Sprites.height(22528, 0) << 10;
        fallTargetY = data[1];
        fallSpeed = Shape.sin(90) * 50;
        stateTimer = 0;
        creditsPhase = 0;
        // Vertically centres the end text. >> binds looser than -, so the whole gap is halved.
        creditsY = Screen.height - TextRenderer.layout(0, Strings.get("END_GAME"), 0, 0, 0, Screen.width, 1) >> 1;
        creditsScroll = 0;
        triggerEvent(1, -1);
    }

    private static void updateBonuses(int elapsed) {
        if (maxActiveBonuses > 0) {
            for (int bonus = bonusEffects.length - 1; bonus >= 0; bonus--) {
                // Timers only run for bonuses not yet placed, or placed and ready. Because of the
                // short-circuit, a placed bonus that is not ready keeps its timer frozen.
                if (bonusEffects[bonus] != -1 && (!bonusPlaced[bonus] || bonusReady[bonus])
                        && (bonusTimers[bonus] += elapsed) > bonusDelays[bonus]) {
                    // Placement waits while the active cap is reached. After placing, the delay
                    // becomes a fixed display time; bonus 1 keeps its previous delay.
                    if (!bonusPlaced[bonus] && activeBonuses < maxActiveBonuses && placeBonus(bonus)) {
                        bonusTimers[bonus] = 0;
                        switch (bonus) {
                            case 0:
                                bonusDelays[bonus] = 30000;
                                break;
                            case 2:
                                bonusDelays[bonus] = 10000;
                                break;
                            case 3:
                                bonusDelays[bonus] = 6000;
                                break;
                            case 4:
                                bonusDelays[bonus] = 40000;
                                break;
                            case 5:
                                bonusDelays[bonus] = 40000;
                                break;
                            case 6:
                                bonusDelays[bonus] = 7000;
                                break;
                            default:
                                break;
                        }
                    } else if (bonusReady[bonus]) {
                        resetBonus(bonus);
                    }
                }
            }
            // Bonus 4 ends early once no occupied cell of targetKind with params[48] set remains.
            // The break only leaves the column loop, which does not change the result.
            if (bonusReady[4]) {
                int row = cells.length - 1;
                int noneLeft = 1;
                for (; row >= 0; row--) {
                    for (int column = cells[row].length - 1; column >= 0; column--) {
                        if (cells[row][column] != null && !cells[row][column].isFree()
                                && cells[row][column].params[0] == targetKind && cells[row][column].state != 7
                                && cells[row][column].params[48] != 0 && cells[row][column].params[2] != 1) {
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
    private static void drawBoard(GameGraphics g) {
        int tileSize = Sprites.width(14379, 0);
        int x = boardX;
        int y = boardY;
        // During the scrolling credits the board is drawn from the screen origin.
        if (creditsPhase == 1) {
            x = 0;
            y = 0;
        }
        if (boardY > 0) {
            int rowY;
            // Steps back up past the top edge so the filler rows line up with the board grid.
            for (rowY = boardY; rowY > 0; rowY -= Sprites.height(14379, 0)) {}
            for (; rowY < boardY; rowY += tileSize) {
                for (int column = 0; column < boardTiles[0].length; column++) {
                    // Tiles fully off screen are skipped.
                    if (x + tileSize > 0 && x < Screen.width && rowY + tileSize > 0 && rowY < Screen.height) {
                        Sprites.draw(g, x, rowY, 14379, 0, 0, 4, 16);
                    }
                    x += tileSize;
                }
                x = boardX;
                if (creditsPhase == 1) {
                    x = 0;
                }
            }
            y = boardY;
        }
        for (int row = 0; row < boardTiles.length; row++) {
            for (int column = 0; column < boardTiles[row].length; column++) {
                if (x + tileSize > 0 && x < Screen.width && y + tileSize > 0 && y < Screen.height) {
                    Sprites.draw(g, x, y, 14379, boardTiles[row][column], 0, 4, 16);
                }
                x += tileSize;
            }
            x = boardX;
            if (creditsPhase == 1) {
                x = 0;
            }
            y += tileSize;
        }
        if (boardY + boardHeight < Screen.height) {
            for (; y < Screen.height; y += tileSize) {
                for (int column = 0; column < boardTiles[0].length; column++) {
                    if (x + tileSize > 0 && x < Screen.width && y + tileSize > 0 && y < Screen.height) {
                        // Rows below the board use plain tile frame 1.
                        Sprites.draw(g, x, y, 14379, 1, 0, 4, 16);
                    }
                    x += tileSize;
                }
                x = boardX;
                if (creditsPhase == 1) {
                    x = 0;
                }
            }
        }
    }

    public static void untrackObject(GameObject object) {
        if (!GameState.keyMode && object.kind == 1) {
            trackedObject = null;
        }
    }

    public static final void updateEndGame() {
        if (!Menu.visible) {
            // Once below the target the object is clamped there; credits then advance on later
            // calls.
            if (fallY >> 10 > fallTargetY) {
                fallY = fallTargetY << 10;
            } else {
                // Each call advances as if 40 ms had passed. The long product keeps the fixed
                // point multiply from overflowing.
                fallY += (int) (fallSpeed * 40L >> 10);
                if (fallY >> 10 > fallTargetY) {
                    fallY = fallTargetY << 10;
                }
                if (creditsPhase == 0) {
                    stateTimer += 40;
                    // The credits start after 38 calls (38*40 = 1520 ms).
                    if (stateTimer > 1500) {
                        creditsPhase = 1;
                        creditsY = Screen.height / 3;
                        creditsHeight = TextRenderer.layout(0, TextRenderer.format(Strings.get("ABOUT"), new String[]{GameState.appVersion}), creditsScroll >> 10, 0, creditsY, Screen.width, 1);
                        // Credits start scrolling from a third of the way down, in fixed point.
                        creditsScroll = Screen.height / 3 << 10;
                    }
                } else {
                    creditsScroll -= (int) (40L * fallSpeed >> 10);
                    // When the text has scrolled fully past its own height, the title music and
                    // menu 0 return.
                    if (-creditsScroll >> 10 > creditsHeight) {
                        GameState.playMusic(1);
                        Menu.open(0);
                    }
                }
            }
        }
    }

    private static void resetBonus(int bonus) {
        bonusPlaced[bonus] = false;
        bonusReady[bonus] = false;
        bonusTimers[bonus] = 0;
        if (bonus != 1) {
            // For every bonus but 1, the new delay is the random draw minus the previous delay.
            // For example, 45000 - 10000 gives 35000. A draw below the previous delay gives a
            // negative delay, so the bonus is placed again on the next update.
            bonusDelays[bonus] = randomRange(bonusMinDelays[bonus], bonusMaxDelays[bonus]) - bonusDelays[bonus];
        } else {
            bonusDelays[bonus] = randomRange(bonusMinDelays[bonus], bonusMaxDelays[bonus]);
        }
        if (bonusAccelerates[bonus]) {
            // Accelerating bonuses come sooner as the score grows. For example, speedup 512 with
            // score 2000 takes 1000 ms off.
            bonusDelays[bonus] -= bonusSpeedup * score.get() >> 10;
        }
        effectObjects[0].showEffect(bonusEffects[bonus]);
    }

    // Gives the object a fruit type and amount, from the scripted list or the shuffled type queue.
    private static boolean assignFruit(GameObject object) {
        if (typeQueueSize <= 0) {
            refillTypeQueue();
        }
        boolean assigned;
        // Only objects in state 0 get fruit, and only while some type is still available.
        if (object != null && object.state == 0 && availableTypeCount() > 0) {
            if (!scriptedMode) {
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
                            type = random.nextInt(typeSprites.length);
                        } else {
                            type = entry;
                        }
                        int amount = typeLimits[type] - typeUsage[type];
                        if (amount > 0) {
                            // The batch lies in [min, max); nextInt throws unless max exceeds min
                            // for this type.
                            int batch = minBatchSizes[type] + random.nextInt(maxBatchSizes[type] - minBatchSizes[type]);
                            // amount becomes the smaller of the batch and the type's remaining
                            // capacity.
                            if (batch <= amount) {
                                amount = batch;
                            }
                            if (amount <= 0) {
                                return false;
                            }
                            object.setFruit(type, amount);
                            amount--;
                            // One further queue entry of this type is dropped per extra unit
                            // handed out, searching only after the current slot.
                            for (; amount > 0 && nextPosition < typeQueue.length; nextPosition++) {
                                if (typeQueue[nextPosition] == type) {
                                    typeQueue[nextPosition] = -1;
                                    typeQueueSize--;
                                    amount--;
                                }
                            }
                            return true;
                        }
                        // The type has no capacity left, so all its queue entries are dropped and
                        // no fruit is given.
                        for (int index = typeQueue.length - 1; index >= 0; index--) {
                            if (typeQueue[index] == type) {
                                typeQueue[index] = -1;
                                typeQueueSize--;
                            }
                        }
                        return false;
                    }
                    // The queue is refilled at most once per call; running through it a second
                    // time gives up.
                    if (nextPosition + 1 == typeQueue.length) {
                        if (++refills >= 2) {
                            return false;
                        }
                        refillTypeQueue();
                        position = 0;
                    } else {
                        position = nextPosition;
                    }
                }
            }
            int type;
            // Scripted fruits are consumed from the end of the list. If no sprite matches, type
            // ends as -1.
            for (type = typeSprites.length - 1; type >= 0 && typeSprites[type] != scriptedSprites[scriptedRemaining - 1]; type--) {}
            object.setFruit(type, scriptedCounts[scriptedRemaining - 1]);
            scriptedRemaining--;
            if (scriptedRemaining == 0) {
                scriptedMode = false;
            }
            assigned = true;
        } else {
            assigned = false;
        }
        return assigned;
    }

    private static short[] findTypeData(int typeId, int variant) {
        int typeIndex = 0;
        while (true) {
            // typeId must be in typeIds. Otherwise the index stays -1 and the array access throws.
            if (typeIndex >= GameObject.typeIds.length) {
                typeIndex = -1;
                break;
            }
            if (GameObject.typeIds[typeIndex] == typeId) {
                break;
            }
            typeIndex++;
        }
        int variantIndex;
        if (variant != -1) {
            for (variantIndex = 0; variantIndex < GameObject.variantIds[typeIndex].length; variantIndex++) {
                if (variant == GameObject.variantIds[typeIndex][variantIndex]) {
                    return GameObject.typeData[typeIndex][variantIndex];
                }
            }
        }
        // With variant -1, or a variant not listed, the first variant's data is returned.
        variantIndex = 0;
        return GameObject.typeData[typeIndex][variantIndex];
    }

    public static final int levelScore() {
        int total;
        if (selectedLevel != -1) {
            int end;
            int level;
            if (selectedLevel == 0) {
                end = 10;
                level = 0;
                total = 0;
            } else {
                // Level group 0 covers levels 0..9; group n covers n*9+1 through n*9+9. For
                // example, group 2 covers 19..27. Only levels whose stat 0 is zero add their stat
                // 2.
                level = selectedLevel * 9 + 1;
                end = level + 9;
                total = 0;
            }
            for (; level < end; level++) {
                if (Profile.current.levelStats[level][0].get() == 0) {
                    total += Profile.current.levelStats[level][2].get();
                }
            }
        } else {
            total = 0;
        }
        return total;
    }

    // Puts the bonus on a randomly chosen free cell.
    private static boolean placeBonus(int bonus) {
        int freeCells = countFreeCells(false);
        if (freeCells != 0) {
            // skip selects the free cell with that rank in the scan order: bottom row first, right
            // to left. For example, 5 free cells and skip 2 picks the third one met.
            // countFreeCells(false) must count exactly the non-null isFree cells, or row runs
            // below 0.
            int skip = random.nextInt(freeCells);
            int row = cells.length - 1;
            int found = 0;
            int column = 0;
            search: while (row >= 0) {
                column = cells[row].length - 1;
                while (true) {
                    if (column >= 0) {
                        if (cells[row][column] == null || !cells[row][column].isFree()) {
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
            cells[row][column].setBonus(bonus);
            bonusPlaced[bonus] = true;
            activeBonuses++;
            bonusesPlaced++;
            return true;
        }
        return false;
    }

    private static void updateSpawnTimer(int elapsed) {
        spawnTimer += elapsed;
        if (spawnPhase == 1) {
            if (spawnTimer >= spawnInterval) {
                spawnInterval = nextSpawnInterval();
                // A wave spawns only when none is pending and every bonus meant to be placed has
                // been. The timer resets either way, so overshoot is dropped.
                if (!hasPendingSpawn() && bonusesPlaced == bonusTarget) {
                    spawnWave(1, false);
                }
                spawnTimer = 0;
            }
        } else if (spawnTimer >= initialSpawnDelay) {
            // The first phase ends after the initial delay. The timer is preset so the first wave
            // can come sooner than a full interval.
            spawnPhase = 1;
            spawnTimer = spawnTimerAfterDelay;
        }
    }

    public static final boolean showLevelHint() {
        if (!hintsDisabled && Profile.current.hintsEnabled) {
            int stage;
            if (selectedLevel == 0) {
                stage = stageIndex;
            } else {
                stage = stageIndex - 1;
            }
            stage++;
            // Maps the stage number to a hint id; unlisted stages show no hint. The method returns
            // true in every case.
            switch (stage + stageBase) {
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
            Menu.setLabels(null, null);
        } else {
            Menu.setLabels(null, null);
        }
        return true;
    }

    public static final void closeHint() {
        if (animations != null) {
            for (int index = animations.length - 1; index >= 0; index--) {
                // Only animations of type 11 are stopped when a hint closes.
                if (animations[index].type == 11) {
                    animations[index].stop();
                }
            }
        }
        hintClosed = true;
        currentHint = -1;
    }

    // Counts the yumsters eating at once and turns that into combo points.
    private static void updateCombo(int elapsed) {
        comboTextTimer.add(elapsed);
        eatingCount.set(0);
        if (activeAnimationIndex != -1 && animations[activeAnimationIndex].active) {
            for (int index = yumsters.length - 1; index >= 0; index--) {
                // The running animation stops as soon as any yumster with this params[0] is not
                // eating.
                if (yumsters[index].params[0] == 33792 && yumsters[index].state != 3) {
                    stopAnimation(activeAnimationIndex);
                    break;
                }
            }
        }
        for (int index = yumsters.length - 1; index >= 0; index--) {
            if (yumsters[index].state == 3) {
                eatingCount.add(1);
            }
        }
        // The all-eating celebration fires once per streak; allEating latches it until someone
        // stops.
        if (eatingCount.get() == yumsters.length) {
            if (!allEating) {
                allEating = true;
                for (int index = yumsters.length - 1; index >= 0; index--) {
                    yumsters[index].setCelebrating(true);
                }
                showFloatingText(2, Strings.get("EAT_ALL"), comboAnchor.x, comboAnchor.y, true, 17);
                triggerEvent(16, 0);
                playSound(1, 7);
            }
        } else {
            if (allEating) {
                for (int index = yumsters.length - 1; index >= 0; index--) {
                    yumsters[index].setCelebrating(false);
                }
            }
            allEating = false;
        }
        if (eatingCount.get() > 1) {
            // Above 10 eaters comboValue keeps its previous value.
            switch (eatingCount.get()) {
                case 2:
                    {
                        comboValue.set(10);
                        break;
                    }
                case 3:
                    {
                        comboValue.set(30);
                        break;
                    }
                case 4:
                    {
                        comboValue.set(50);
                        break;
                    }
                case 5:
                    {
                        comboValue.set(100);
                        break;
                    }
                case 6:
                    {
                        comboValue.set(200);
                        break;
                    }
                case 7:
                    {
                        comboValue.set(700);
                        break;
                    }
                case 8:
                    {
                        comboValue.set(1250);
                        break;
                    }
                case 9:
                    {
                        comboValue.set(2000);
                        break;
                    }
                case 10:
                    {
                        comboValue.set(3000);
                        break;
                    }
                default:
                    break;
            }
            // Combo points per call, fixed point: value times eaters, scaled to per millisecond,
            // times elapsed. With 3 eating (value 30) and 40 ms: 30*3<<10 = 92160, /1000 = 92, *40
            // = 3680, about 3.6 points. The division truncates before the multiplication.
            comboRate.set((comboValue.get() * eatingCount.get() << 10) / 1000 * elapsed);
            // Floating point texts appear at most once per second of an ongoing combo.
            if (comboTextTimer.get() > 1000) {
                for (int index = yumsters.length - 1; index >= 0; index--) {
                    if (yumsters[index].state == 3) {
                        showFloatingText(2, "+" + comboValue, yumsters[index].params[57], yumsters[index].params[58] - (textOffset >> 1), true, 20);
                    }
                }
                comboTextTimer.set(0);
            }
        } else {
            comboRate.set(0);
            comboTextTimer.set(0);
        }
        if (comboRate.get() > 0) {
            comboAccumulator.add(comboRate.get());
        } else {
            // With no combo the fractional remainder is dropped.
            comboAccumulator.set(0);
        }
        // Whole points (fixed point) go to the score; everyone eating adds half again.
        if (comboAccumulator.get() >= 1024) {
            if (!allEating) {
                score.add(comboAccumulator.get() >> 10);
            } else {
                score.add((comboAccumulator.get() >> 10) + (comboAccumulator.get() >> 11));
            }
            comboAccumulator.set(comboAccumulator.get() % 1024);
        }
    }

    public static final void updateLevelMenu() {
        int menuOffsetY;
        int menuOffsetX;
        if (Menu.visible && Menu.menuId == 32) {
            menuOffsetX = Menu.scrollOffsets[0][3];
            menuOffsetY = Menu.scrollOffsets[1][3];
        } else {
            menuOffsetY = 0;
            menuOffsetX = 0;
        }
        if (isMenuActive() && Input.selectPressed) {
            resetLevelMenu();
            selectLevel(selectedLevel, menuOffsetX, menuOffsetY);
        }
        if (!Input.pointerReleased && !Input.pointerPressed && !Input.upPressed && !Input.downPressed && !Input.leftPressed && !Input.rightPressed) {
            if (Input.pointerDragged) {
                // Zero coordinates mean no earlier sample, so the first drag event only records
                // the position. Dragging cancels any press.
                if (lastPointerX != 0 && lastPointerY != 0) {
                    scrollBy(lastPointerX - Input.pointer.x, lastPointerY - Input.pointer.y, false);
                    autoScroll = false;
                }
                pressedLevel = -1;
                lastPointerX = Input.pointer.x;
                lastPointerY = Input.pointer.y;
            }
        } else {
            int hitLevel;
            if (Input.pointerReleased || Input.pointerPressed) {
                hitLevel = levelHitAreas.length - 1;
                while (true) {
                    if (hitLevel >= 0) {
                        if (!Shape.intersectsAny(Input.pointer, levelHitAreas[hitLevel])) {
                            hitLevel--;
                            continue;
                        }
                        // Releasing on the level that was pressed opens it.
                        if (Input.pointerReleased && pressedLevel == hitLevel) {
                            confirmLevel(100);
                            pressedLevel = -1;
                            break;
                        }
                        if (Input.pointerPressed) {
                            pressedLevel = hitLevel;
                            hitLevel = -1;
                            break;
                        }
                    }
                    // No hit area, or a release on a level other than the pressed one, counts as
                    // no hit.
                    hitLevel = -1;
                    break;
                }
            } else if (GameState.keyMode && (Input.upPressed || Input.downPressed || Input.leftPressed || Input.rightPressed)) {
                if (selectedLevel != -1) {
                    // Arrow keys pick the level from the centre of the selected one. With none
                    // selected, they start from the board's top-left corner.
                    hitLevel = findLevelAt(levelRects[selectedLevel][0] + (levelRects[selectedLevel][2] >> 1), levelRects[selectedLevel][1] + (levelRects[selectedLevel][3] >> 1), levelRects);
                } else {
                    hitLevel = findLevelAt(-boardX, -boardY, levelRects);
                }
            } else {
                hitLevel = -1;
            }
            // The selection is cleared only when nothing is hit and no press is pending.
            if (hitLevel == -1 && pressedLevel == -1) {
                selectedLevel = -1;
                Menu.setLabels(Menu.labels[0], Strings.get("ACH_CHOOSE"));
            } else if (hitLevel != -1 && selectedLevel != hitLevel) {
                stateTimer = 0;
                selectedLevel = hitLevel;
                selectLevel(selectedLevel, 0, 0);
            }
            lastPointerX = Input.pointer.x;
            lastPointerY = Input.pointer.y;
        }
        // After 5 retries on a level it is flagged -1 and another level is picked.
        if (retryCount >= 5 && selectedLevel != -1) {
            levelFlags[selectedLevel] = -1;
            retryCount = 0;
            stateTimer = 0;
            selectedLevel = pickNextLevel();
            selectLevel(selectedLevel, 0, 0);
        }
        if (isMenuActive() && selectedLevel != -1) {
            Menu.setLabels(Menu.labels[0], Strings.get("ACH_CHOOSE"));
        }
        if (selectedLevel != -1) {
            // Keeps the selected level scrolled into view.
            scrollToRect(levelRects[selectedLevel][0], levelRects[selectedLevel][1], levelRects[selectedLevel][2], levelRects[selectedLevel][3], menuOffsetX, menuOffsetY, false);
        }
    }
}
