package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Holds the state of the single board in play as static fields. Each stage load and finish
 * overwrites them.
 */
public final class GameBoard implements GameConstants {
    public static ObjectList bgTiles;
    public static byte[] buffer;
    public static int cellCount;
    public static int dropQueueSize;
    public static int centerY;
    public static int anchorOffset;
    public static int boardY;
    public static int resultMode;
    public static int playMode;
    public static int tickCounter;
    public static int difficulty;
    public static int coinCount;
    public static int keyCount;
    public static int powerCount;
    public static int itemCount;
    public static int starCount;
    public static long elapsedMs;
    public static int bonusCost;
    public static int bonusPoints2;
    public static int comboPeriod;
    public static int comboDecay;
    public static int comboFloor;
    public static int eventTimerD;
    public static int eventTimerE;
    public static int checkpointCount;
    public static boolean bonusRound;
    public static int extraCount;
    public static int[] bonusIds;
    public static int[] bonusBaseCost;
    public static int[] bonusCostMod;
    public static int animFrame;
    public static int animTick;
    public static boolean animating;
    public static int ammo;
    public static int health;
    public static ParticleEmitter[] effects;
    public static FixedPoint centerPoint;
    public static GameGraphics backBuffer;
    public static EventSink backSurface;
    public static boolean hasBoss;
    public static boolean flagActive;
    public static int[] laneSlots;
    public static boolean[] bonusHasCost;
    public static int[] bonusTimers;
    public static int[] bonusCooldown;
    public static boolean[] bonusActive2;
    public static boolean[] activeFlags;
    public static int currentLayer;
    public static Yumster[] activeObjects;
    public static Yumster[] effects2;
    public static Yumster[] backUnits;
    public static Yumster cursor;
    public static int tileSize;
    public static int backdropIndex;
    public static Bubble[] particles;
    public static boolean gameOver2;
    public static int activeEffectSlot;
    public static Yumster goal;
    public static int camX;
    public static int camY;
    public static int clipX;
    public static int clipY;
    public static FixedPoint startPoint2;
    public static FixedPoint endPoint;
    public static int cycleCount;
    public static int[][] gridCells;
    public static int activeSlot;
    public static boolean allCollected;
    public static int scoreX;
    public static int scoreY;
    public static int subtitleX;
    public static int subtitleY;
    public static boolean cheatEnabled;
    public static String hintText;
    public static int clicks;
    public static int combinedCount;
    public static SplinePath[] shapes;
    public static ObjectList[] bulletList;
    public static ObjectList[] combos;
    public static Yumster activeHintTarget;
    public static int levelOffset;
    public static boolean hasExtraBonus;
    public static int introTimer;
    public static int columnIndex;
    public static int bestSlot;
    public static int stageNumber;
    public static Particle[] blockSlots;
    public static String labelText;
    public static boolean finished;
    public static int hintFrames;
    public static Yumster[][] grid;
    public static int colCount2;
    public static int columnCount;
    public static int activeCount2;
    public static int cycleCount2;
    public static int[] destroyedIds;
    public static int[] colIds;
    public static int[] kindThresholds;
    public static byte[] minCounts;
    public static byte[] costBytes;
    public static boolean busy;
    public static int[] flagArrayU;
    public static int[] flagArrayV;
    public static int counterW;
    public static byte[] dataX;
    public static byte[] currentCounts;
    public static byte[] colData;
    public static boolean enabled = true;
    public static Counter bonusPoints3 = new Counter(0);
    public static Counter baseStats = new Counter(0);
    public static String currentLabel;

    /**
     * Action 0 finishes the current stage: it scores it, writes the save profile and builds the
     * animated completion label. Action 1 only switches engine state and view.
     */
    public static final void advanceStage(int action, boolean skipped) {
        // When gameOver2 is set, case 0 runs whatever action was passed, so the stage is always
        // finished and case 1 is never reached.
        switch (gameOver2 ? 0 : action) {
            case 0:
                {
                    hasExtraBonus = true;
                    for (int i = 0; i < activeObjects.length; i++) {
                        if (activeObjects[i].state == 2) {
                            activeObjects[i].setState(8);
                        }
                    }
                    if (!gameOver2 && stageNumber > 5 && Main.instance.frameSkip > 0) {
                        Main.scene = Main.scene.linkedScreen;
                    }
                    for (int i = 0; i < combos.length; i++) {
                        // Combos are indexed through each object's stats[7] but the loop runs
                        // combos.length times. So activeObjects must have at least that many
                        // entries and every stats[7] must be a valid combos index.
                        combos[activeObjects[i].stats[7]].reset();
                        if (activeObjects[i].state == 3) {
                            combos[activeObjects[i].stats[7]].getCounter().set(-1);
                        } else {
                            combos[activeObjects[i].stats[7]].release();
                        }
                    }
                    // An activeEffectSlot of -1 means no emitter is pending.
                    if (activeEffectSlot != -1 && effects[activeEffectSlot].active) {
                        startEffect(activeEffectSlot);
                    }
                    introTimer = 0;
                    columnIndex = 0;
                    // The time bonus is given only when the stage ends in less than starCount ms
                    // and not in gameOver2 mode.
                    if (!gameOver2 && elapsedMs < starCount) {
                        spawnBubble(2, "+" + bonusPoints2, Viewport.width >> 1, Viewport.height >> 1, true, 3);
                        bonusPoints3.add(bonusPoints2);
                    }
                    if (!gameOver2) {
                        // The record is rewritten when field 0 is not yet 0 or when the new score
                        // beats the stored field 2. A skipped stage stores zero for time, score,
                        // count and bonus.
                        if (SaveProfile.current.grid[levelOffset + (stageNumber - 1)][0].get() != 0 || buildStats().get() > SaveProfile.current.grid[levelOffset + (stageNumber - 1)][2].get()) {
                            SaveProfile.current.grid[levelOffset + (stageNumber - 1)][0].set(0);
                            SaveProfile.current.grid[levelOffset + (stageNumber - 1)][1].set(skipped ? 0 : (int) elapsedMs);
                            SaveProfile.current.grid[levelOffset + (stageNumber - 1)][2].set(skipped ? 0 : buildStats().get());
                            SaveProfile.current.grid[levelOffset + (stageNumber - 1)][3].set(skipped ? 0 : totalCount());
                            applyUpgrade(SaveProfile.current.grid[levelOffset + (stageNumber - 1)][3].get(), 6);
                            SaveProfile.current.grid[levelOffset + (stageNumber - 1)][4].set(skipped ? 0 : bonusPoints3.get());
                            int levelScore = SaveProfile.current.grid[levelOffset + (stageNumber - 1)][2].get();
                            int rating;
                            if (levelScore < itemCount) {
                                powerCount -= itemCount;
                                int delta = levelScore - itemCount;
                                if (powerCount == 0) {
                                    powerCount = 1;
                                }
                                // Both rating formulas change the level's own thresholds:
                                // powerCount loses itemCount here and keyCount loses powerCount
                                // below, so running this block twice without reloading the level
                                // gives a different rating. Example: itemCount 100, powerCount 200
                                // and score 50 give powerCount 100, delta -50 and rating -50 * 410
                                // / 100 + 204 = -1.
                                rating = delta * 410 / powerCount + 204;
                            } else {
                                keyCount -= powerCount;
                                int delta = levelScore - powerCount;
                                if (keyCount == 0) {
                                    keyCount = 1;
                                }
                                // Example: powerCount 200, keyCount 400 and score 300 give
                                // keyCount 200, delta 100 and rating 100 * 206 / 200 + 614 = 717.
                                // A divisor that comes out zero is replaced by 1 just above.
                                rating = delta * 206 / keyCount + 614;
                            }
                            // Clamping to 614 and then testing <= 614 means any rating up to 614
                            // gets rank 1 and a -1 step on upgrade 4. Only a rating above 614
                            // earns rank 2, and a skipped stage still records 1 and gets no
                            // upgrade step.
                            if ((rating < 614 ? 614 : rating) <= 614) {
                                SaveProfile.current.grid[levelOffset + (stageNumber - 1)][5].set(1);
                                applyUpgrade(-1, 4);
                            } else {
                                SaveProfile.current.grid[levelOffset + (stageNumber - 1)][5].set(skipped ? 1 : 2);
                                if (!skipped) {
                                    applyUpgrade(1, 4);
                                }
                            }
                            SaveProfile.current.bonusSlots[0].set(0);
                            SaveProfile.current.bonusSlots[1].set(0);
                            SaveProfile.current.bonusSlots[2].set(0);
                            // Totals add up records only from the first entry up to the first one
                            // whose field 0 is 1. Entries after that are left out even if they
                            // have scores.
                            for (int i = 0; i < SaveProfile.current.grid.length && SaveProfile.current.grid[i][0].get() != 1; i++) {
                                SaveProfile.current.bonusSlots[0].add(SaveProfile.current.grid[i][2].get());
                                SaveProfile.current.bonusSlots[1].add(SaveProfile.current.grid[i][3].get());
                                SaveProfile.current.bonusSlots[2].add(SaveProfile.current.grid[i][4].get());
                            }
                            applyUpgrade(SaveProfile.current.bonusSlots[0].get(), 1);
                            applyUpgrade(SaveProfile.current.bonusSlots[0].get(), 2);
                            applyUpgrade(SaveProfile.current.bonusSlots[0].get(), 3);
                            // unlock the next level if it is still locked
                            if (levelOffset + stageNumber < SaveProfile.current.grid.length && SaveProfile.current.grid[levelOffset + stageNumber][0].get() == 1) {
                                SaveProfile.current.grid[levelOffset + stageNumber][0].set(2);
                            }
                        }
                        if (!skipped) {
                            applyUpgrade(-1, 0);
                        }
                        applyUpgrade(1, 5);
                        int extraStages;
                        // With bestSlot 0 the slot completes at stage 10; every later slot
                        // completes at stage 9.
                        if (bestSlot == 0) {
                            extraStages = 1;
                        } else {
                            extraStages = 0;
                        }
                        if (stageNumber >= 9 + extraStages && SaveProfile.current.levelRanks[bestSlot] != 0) {
                            SaveProfile.current.levelRanks[bestSlot] = 0;
                            applyUpgrade(1, 5);
                            SaveProfile.current.smallGrid[bestSlot][0].set(0);
                            // Moving past the last slot undoes the increment and sets finished, so
                            // bestSlot always stays a valid index into levelRanks.
                            bestSlot++;
                            if (bestSlot < SaveProfile.current.levelRanks.length) {
                                SaveProfile.current.score = (byte) bestSlot;
                                SaveProfile.current.levelRanks[bestSlot] = 3;
                            } else {
                                bestSlot--;
                                finished = true;
                            }
                        }
                    } else if (bonusPoints3.get() > SaveProfile.current.smallGrid[bestSlot][2].get()) {
                        SaveProfile.current.smallGrid[bestSlot][1].set((int) elapsedMs);
                        SaveProfile.current.smallGrid[bestSlot][3].set(totalCount());
                        SaveProfile.current.smallGrid[bestSlot][2].set(bonusPoints3.get());
                        SaveProfile.current.extraSlots[0].set(0);
                        SaveProfile.current.extraSlots[1].set(0);
                        for (int i = 0; i < SaveProfile.current.smallGrid.length && SaveProfile.current.smallGrid[i][0].get() != 1; i++) {
                            SaveProfile.current.extraSlots[0].add(SaveProfile.current.smallGrid[i][3].get());
                            SaveProfile.current.extraSlots[1].add(SaveProfile.current.smallGrid[i][2].get());
                        }
                        applyUpgrade(SaveProfile.current.extraSlots[1].get(), 13);
                        applyUpgrade(SaveProfile.current.extraSlots[1].get(), 14);
                        applyUpgrade(SaveProfile.current.extraSlots[1].get(), 15);
                        bonusRound = true;
                    }
                    // Saving comes after every profile change above, so rank, totals and unlocks
                    // are stored together.
                    SaveProfile.save();
                    labelText = Settings.get("LEVEL_COMPLITE");
                    int labelWidth = FontManager.measureWidth(3, labelText);
                    // The subtraction happens before the shift, so this is (width - labelWidth) /
                    // 2. Example: width 240 and label 100 give x 70.
                    int firstX = Viewport.width - labelWidth >> 1;
                    int firstY = Viewport.height >> 1;
                    int splitIndex;
                    int secondY;
                    int secondX;
                    // a label wider than the screen is split at its last space into two lines
                    if (labelWidth > Viewport.width) {
                        splitIndex = labelText.lastIndexOf(32);
                        String tail = labelText.substring(splitIndex + 1);
                        String head = labelText.substring(0, splitIndex);
                        firstX = Viewport.width - FontManager.measureWidth(3, head) >> 1;
                        // The two lines sit one line height above and below the screen middle.
                        // Example: height 320 and line height 20 give y 140 and 180.
                        firstY = Viewport.height - (FontManager.getLineHeight(3) << 1) >> 1;
                        secondX = Viewport.width - FontManager.measureWidth(3, tail) >> 1;
                        secondY = Viewport.height + (FontManager.getLineHeight(3) << 1) >> 1;
                        // The space is dropped, so after the join the tail starts at splitIndex.
                        // The per-character loop below relies on this and moves every index >=
                        // splitIndex to the second line.
                        labelText = head + tail;
                    } else {
                        secondY = -1;
                        splitIndex = -1;
                        secondX = -1;
                    }
                    blockSlots = new Particle[labelText.length()];
                    for (int i = 0; i < blockSlots.length; i++) {
                        blockSlots[i] = new Particle();
                        blockSlots[i].state = 0;
                        blockSlots[i].timer = cellAt(100, 500);
                        blockSlots[i].visible = false;
                        // A splitIndex of -1 means a single line, so every character stays on the
                        // first line.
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
                    resultMode = playMode;
                    setMusicEnabled(true);
                    addTime(50L);
                    if (!skipped) {
                        handlePointer(33, 0);
                    }
                    break;
                }
            case 1:
                GameEngine.state = 8;
                GameView.show(7);
                break;
            default:
                break;
        }
    }

    /**
     * Draw order sets the layering: world, board, effect passes, units, hint target, sprites,
     * score text, bubbles, completion label and cursor last.
     */
    public static final void paintScene(GameGraphics g) {
        if (GameEngine.useBackBuffer) {
            drawWorld(backBuffer);
            g.drawImage(backSurface, 0, 0, 20);
        } else {
            drawWorld(g);
        }
        // This test and the one before drawOverlay are exact opposites, so the board or hint text
        // is drawn exactly once per frame: here under the emitters, or there on top of the
        // overlay.
        if (!flagActive && (!hasBoss || activeFlags != null && activeFlags[5])) {
            if (!gameOver2) {
                drawBoard(g);
            } else if (cheatEnabled) {
                FontManager.drawText(g, 2, hintText, Viewport.width >> 1, centerY, 3);
            }
        }
        for (int i = effects2.length - 1; i >= 0; i--) {
            if (!effects2[i].onScreen) {
                effects2[i].draw(g, 0);
            }
        }
        for (int i = effects2.length - 1; i >= 0; i--) {
            if (effects2[i].kindCode == 2) {
                effects2[i].draw(g, 2);
            }
        }
        for (int i = effects2.length - 1; i >= 0; i--) {
            if (!effects2[i].onScreen) {
                effects2[i].draw(g, 1);
            } else if (effects2[i].kindCode == 3 && effects2[i].state != 7) {
                if (effects2[i].effect.kind == 5 || effects2[i].effect.kind == 6) {
                    effects2[i].effect.draw(g);
                }
                if (effects2[i].stats[5] == 1) {
                    effects2[i].shadow.draw(g, effects2[i].stats[6], effects2[i].stats[7]);
                }
            } else if (effects2[i].kindCode == 4 && effects2[i].ready) {
                effects2[i].draw(g, 1);
            }
        }
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i].mode != 6) {
                effects[i].draw(g);
            }
        }
        // Opposite of the earlier board test, so the board goes on top of the overlay in this case
        // only.
        if (flagActive || hasBoss && (activeFlags == null || !activeFlags[5])) {
            drawOverlay(g);
            if (!gameOver2) {
                drawBoard(g);
            } else if (cheatEnabled) {
                FontManager.drawText(g, 2, hintText, Viewport.width >> 1, centerY, 3);
            }
        }
        if (goal != null) {
            SpriteAnimation.drawFrame(g, clipX, clipY, 1125, goal.stats[1] - 1, 0, 16, 4);
            if (goal.state == 2 && combos[goal.stats[7]].count != 0 && GameEngine.showCursor) {
                FontManager.drawText(g, 1, "" + combos[goal.stats[7]].count, camX, camY, 68);
            }
        }
        if (backUnits != null) {
            for (int i = backUnits.length - 1; i >= 0; i--) {
                backUnits[i].draw(g, -1);
            }
        }
        for (int i = activeObjects.length - 1; i >= 0; i--) {
            // Objects in state 3 are drawn first and the rest over them. The hint target is held
            // back and drawn last so it ends up on top.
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
        if (goal != null && !GameEngine.showCursor && goal.state == 2) {
            FixedPoint anchor = shapes[goal.stats[7]].path.points[0];
            if (goal.stats[0] == 31744 && goal.stats[84] == 1 && bulletList[goal.stats[7]].count != 0) {
                FontManager.drawText(g, 5, "!", anchor.posX, anchor.posY - tileSize - (tileSize >> 1), 65);
            } else if (combos[goal.stats[7]].count != 0) {
                FontManager.drawText(g, 5, "" + combos[goal.stats[7]].count, anchor.posX, anchor.posY - tileSize - (tileSize >> 1), 65);
            } else if (bulletList[goal.stats[7]].count != 0 && bulletList[goal.stats[7]].getAt(0, true).state != 2) {
                FontManager.drawText(g, 5, "!", anchor.posX, anchor.posY - tileSize - (tileSize >> 1), 65);
            }
        }
        for (int i = effects2.length - 1; i >= 0; i--) {
            if (!effects2[i].onScreen) {
                effects2[i].draw(g, 3);
            }
        }
        for (int i = 0; i < activeObjects.length; i++) {
            activeObjects[i].effect.draw(g);
        }
        for (int i = effects2.length - 1; i >= 0; i--) {
            effects2[i].drawSprite(g);
        }
        for (int i = activeObjects.length - 1; i >= 0; i--) {
            activeObjects[i].drawSprite(g);
        }
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i].mode == 6) {
                effects[i].draw(g);
            }
        }
        FontManager.drawText(g, 2, currentLabel + bonusPoints3, scoreX, scoreY, 65);
        if (!gameOver2) {
            FontManager.drawText(g, 2, currentLabel + baseStats, subtitleX, subtitleY, 65);
        } else {
            // In this mode currentLabel is only scratch for the clock text. It is cleared after
            // drawing, so the next frame formats from an empty label.
            currentLabel = formatClockTime(elapsedMs, currentLabel);
            FontManager.drawText(g, 2, currentLabel, subtitleX, subtitleY, 65);
            currentLabel = "";
        }
        for (int i = particles.length - 1; i >= 0; i--) {
            particles[i].draw(g);
        }
        if (hasExtraBonus && blockSlots != null && blockSlots[0] != null) {
            for (int i = 0; i < blockSlots.length; i++) {
                FontManager.drawText(g, 3, "" + labelText.charAt(i), blockSlots[i].x, blockSlots[i].y, 68);
            }
        }
        if (GameEngine.showCursor) {
            cursor.draw(g, -1);
        }
    }

    private static void paintLayerTile(GameGraphics g, int index) {
        int sprite = getCellSprite(index);
        // gridCells rows hold x,y pairs side by side. Example: tile 3 reads entries 6 and 7.
        SpriteAnimation.drawFrame(g, gridCells[activeSlot][index << 1], gridCells[activeSlot][(index << 1) + 1], sprite, 0, 0, 16, 4);
    }

    /**
     * Every call type, including unknown ones that match no case, ends with the emitter turned on.
     * Duration -1 is set for the cases that run until stopped.
     */
    public static final void spawnEntity(ParticleEmitter particleEmitter, int callType, int startX, int startY, int randomKind) {
        switch (callType) {
            case 0:
                particleEmitter.speed = 25;
                // Any kind other than -1 is offset by 6; -1 is passed through unchanged.
                if (randomKind != -1) {
                    particleEmitter.setMode(startX, startY, randomKind + 6, 1, null);
                } else {
                    particleEmitter.setMode(startX, startY, randomKind, 1, null);
                }
                particleEmitter.duration = -1;
                break;
            case 1:
                particleEmitter.speed = 50;
                particleEmitter.setMode(startX, startY, randomKind + 6, 1, null);
                break;
            case 2:
                particleEmitter.setMode(startX, startY, randomKind, 0, SpriteAnimation.getPart(10240, 0, randomKind + 6));
                particleEmitter.duration = -1;
                break;
            case 3:
                particleEmitter.level = activeObjects[0];
                particleEmitter.setMode(startX, startY, randomKind, 2, null);
                particleEmitter.duration = -1;
                break;
            case 4:
                particleEmitter.setMode(startX, startY, 0, 3, null);
                particleEmitter.duration = 3500;
                break;
            case 5:
                particleEmitter.setMode(startX, startY, 0, 4, null);
                particleEmitter.duration = 1500;
                break;
            case 6:
                particleEmitter.setMode(startX, startY, 0, 5, null);
                break;
            case 7:
                particleEmitter.baseLifetime = 600;
                particleEmitter.count = 10;
                particleEmitter.imageIndex = 1039;
                particleEmitter.maxFrame = SpriteAnimation.frameCount(1039) - 1;
                particleEmitter.setMode(startX, startY, 0, 6, null);
                particleEmitter.duration = 1500;
                break;
            case 8:
                particleEmitter.setMode(startX, startY, 0, 7, null);
                particleEmitter.duration = 7000;
                break;
            case 9:
                particleEmitter.baseLifetime = 1500;
                // Spread is half the distance between startPoint2 and endPoint on each axis.
                particleEmitter.spreadX = Math.abs(startPoint2.posX - endPoint.posX) >> 1;
                particleEmitter.spreadY = Math.abs(startPoint2.posY - endPoint.posY) >> 1;
                particleEmitter.count = 15;
                particleEmitter.imageIndex = 1036;
                particleEmitter.maxFrame = SpriteAnimation.frameCount(1036) - 1;
                particleEmitter.setMode(startX, startY, 0, 6, null);
                particleEmitter.duration = 3000;
                break;
            case 10:
                particleEmitter.duration = -1;
                particleEmitter.setMode(startX, startY, 0, 8, null);
                break;
            case 11:
                particleEmitter.setMode(startX, startY, 0, 9, null);
                break;
            case 12:
                particleEmitter.setMode(startX, startY, randomKind, 10, null);
                break;
            case 14:
                particleEmitter.duration = -1;
                particleEmitter.setMode(startX, startY, randomKind, 11, null);
                break;
            case 15:
                particleEmitter.duration = -1;
                particleEmitter.setMode(startX, startY, randomKind, 12, null);
                break;
            case 16:
                particleEmitter.baseLifetime = 500;
                // The subtraction happens before the shift: half of the width left after two
                // backdrop frames.
                particleEmitter.spreadX = Viewport.width - (SpriteAnimation.getFrameWidth(backdropIndex + 4, 0) << 1) >> 1;
                particleEmitter.spreadY = boardY - SpriteAnimation.getFrameHeight(backdropIndex + 1, 0) - (SpriteAnimation.getFrameHeight(1103, 0) << 1) >> 1;
                particleEmitter.count = 15;
                particleEmitter.imageIndex = 1050;
                particleEmitter.maxFrame = SpriteAnimation.frameCount(1050) - 1;
                particleEmitter.setMode(startX, startY, 0, 13, null);
                particleEmitter.duration = -1;
                break;
            default:
                break;
        }
        particleEmitter.emitting = true;
    }

    /**
     * Makes leader's stats[1] the current layer. Other objects follow the leader, and matching
     * grid cells are given to the column that holds that layer.
     */
    public static final void relocateUnits(Yumster leader) {
        int layer = leader.stats[1];
        currentLayer = layer;
        for (int i = activeObjects.length - 1; i >= 0; i--) {
            // The leader keeps its combo. Every other object either has its combo reset with the
            // counter set to -1 (state 3) or released, and then takes on the leader.
            if (leader.id != activeObjects[i].id) {
                if (activeObjects[i].state == 3) {
                    combos[activeObjects[i].stats[7]].reset();
                    combos[activeObjects[i].stats[7]].getCounter().set(-1);
                } else {
                    combos[activeObjects[i].stats[7]].release();
                }
                activeObjects[i].adoptCreature(leader);
            }
        }
        // index of the column that holds this layer, 0 when none does
        int column = colData.length - 1;
        while (true) {
            if (column < 0) {
                column = 0;
                break;
            }
            if (colData[column] == layer) {
                break;
            }
            column--;
        }
        int moved = 0;
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int cell = grid[row].length - 1; cell >= 0; cell--) {
                // Cells that are null, idle, in state 7, with stats[48] of 0, already on this
                // layer or with stats[2] of 1 keep their owner. The count of changed cells goes to
                // swapItemType.
                if (grid[row][cell] != null && !grid[row][cell].isIdle() && grid[row][cell].state != 7 && grid[row][cell].stats[48] != 0
                        && grid[row][cell].stats[0] != layer && grid[row][cell].stats[2] != 1) {
                    grid[row][cell].setOwnerId(column);
                    moved++;
                }
            }
        }
        swapItemType(column, moved);
    }

    public static final void moveUnitCell(Yumster unit, int targetX, int targetY) {
        int oldRow;
        int oldCol;
        if (enabled) {
            // unit.width is measured against posX and unit.height against posY. The enabled flag
            // chooses whether rows follow y (9x6 grid) or x (6x9 grid), matching the shape built
            // in readLevelData. Example: posY 40, tileSize 32 and height 140 give row 3.
            oldRow = (unit.height - centerPoint.posY) / tileSize;
            oldCol = (unit.width - centerPoint.posX) / tileSize;
        } else {
            oldCol = (unit.height - centerPoint.posY) / tileSize;
            oldRow = (unit.width - centerPoint.posX) / tileSize;
        }
        // Nothing moves unless the old cell holds this same unit by id. Only the upper side of the
        // new indices is clamped to the grid.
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
            if (newRow >= grid.length) {
                newRow = grid.length - 1;
            }
            int col = newCol >= grid[newRow].length ? grid[newRow].length - 1 : newCol;
            grid[newRow][col] = unit;
        }
    }

    private static void readLevelData(DataInputStream stream) {
        try {
            // Fields must be read in exactly this order and with these widths, because the stream
            // has no tags.
            tickCounter = stream.readShort();
            animTick = stream.readInt();
            // animating is true only for a positive animTick; zero or negative turns it off.
            if (animTick > 0) {
                animating = true;
            } else {
                animating = false;
            }
            animFrame = stream.readInt();
            difficulty = stream.readByte();
            coinCount = stream.readShort();
            bonusCost = stream.readShort();
            bonusPoints2 = stream.readInt();
            keyCount = stream.readShort();
            powerCount = stream.readShort();
            itemCount = stream.readShort();
            starCount = stream.readInt();
            starCount += starCount / 40 * 0;
            ammo = stream.readShort();
            health = stream.readShort();
            colCount2 = stream.readByte();
            columnCount = stream.readByte();
            activeCount2 = stream.readByte();
            cycleCount2 = stream.readByte();
            // Entry and flag counts are signed bytes, so one level can hold at most 127 of each.
            byte entryCount = stream.readByte();
            destroyedIds = new int[entryCount];
            colIds = new int[entryCount];
            kindThresholds = new int[entryCount];
            colData = new byte[entryCount];
            minCounts = new byte[entryCount];
            costBytes = new byte[entryCount];
            dataX = new byte[entryCount];
            currentCounts = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                destroyedIds[i] = stream.readInt();
                colIds[i] = stream.readShort();
                kindThresholds[i] = stream.readShort();
                dataX[i] = stream.readByte();
                minCounts[i] = stream.readByte();
                costBytes[i] = stream.readByte();
                colData[i] = stream.readByte();
            }
            busy = stream.readBoolean();
            if (busy) {
                byte flagCount = stream.readByte();
                flagArrayU = new int[flagCount];
                flagArrayV = new int[flagCount];
                counterW = flagCount;
                for (int i = 0; i < flagCount; i++) {
                    flagArrayU[i] = stream.readInt();
                    // Stored as int but encoded as one signed byte in the stream.
                    flagArrayV[i] = stream.readByte();
                }
            }
            extraCount = stream.readByte();
            if (extraCount > 0) {
                byte bonusCount = stream.readByte();
                // All seven bonus slots always exist. An id of -1 marks a slot the level does not
                // fill.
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
                bonusActive2 = new boolean[7];
                activeFlags = new boolean[7];
                int slot = 0;
                // An id outside 1026..1032 leaves slot as it was, so its data goes into the slot
                // of the previous entry, or slot 0 for the first.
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
            // The six timing values are only in the stream when this flag is set. Otherwise they
            // keep their earlier values.
            if (gameOver2) {
                comboPeriod = stream.readInt();
                comboDecay = stream.readInt();
                comboFloor = stream.readInt();
                eventTimerD = stream.readInt();
                eventTimerE = stream.readInt();
                checkpointCount = stream.readInt();
            }
        } catch (IOException e) {}
        // The cell grid is rebuilt on every load, so units placed in an earlier level never carry
        // over.
        buffer = new byte[countRemaining()];
        if (enabled) {
            int[] dimensions = {9, 6};
            grid = (Yumster[][]) Array.newInstance(Yumster.class, dimensions);
        } else {
            int[] dimensions = {6, 9};
            grid = (Yumster[][]) Array.newInstance(Yumster.class, dimensions);
        }
        bgTiles = new ObjectList();
    }
}
