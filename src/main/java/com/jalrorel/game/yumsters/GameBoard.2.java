package com.jalrorel.game.yumsters;
import java.util.Hashtable;
import java.util.Random;

public final class GameBoard implements GameConstants {

    public static ObjectList bgTiles;

    public static int anchorOffset;

    public static int levelWidth;

    public static int levelHeight;

    public static int cycleCount;

    public static FixedPoint playerArea;

    public static int dropCount;

    public static int[] bonusIds;

    public static int activeCount;

    /** animation effects */
    public static ParticleEmitter[] effects;

    public static FixedPoint cursorPoint;

    public static FixedPoint anchorPoint;

    public static boolean redrawNeeded;

    /**
     * Indexed by position in bonusIds and set by onFlagTriggered.
     */
    public static boolean[] activeFlags;

    /** active objects */
    public static Yumster[] activeObjects;
    public static Yumster[] effects2;

    public static Yumster[] backUnits;
    public static Bubble[] particles;

    public static FixedPoint startPoint;

    public static int limit;

    public static int[][] buttonRects;
    public static FixedPoint[][] cameraLayers;

    public static int bestScore;

    public static int coinCount2;

    public static int lifeCount;

    public static int shakeTargetY;

    public static int goalCount;

    public static int shakeStartY;

    public static int shakeTime;

    public static int shakeTimer;

    public static int flashTimer;

    public static int fadeLevel;

    public static int comboCount;

    public static boolean dragging;

    /**
     * Grows by 40 per updateStageLogic call and is compared with 2000 and 4000.
     */
    public static int hintFrames;

    public static boolean soundOn;

    public static int fontSize;

    public static ParticleEmitter cameraTarget;

    /**
     * The offset currently added to cameraLayers and buttonRects. updateCamera removes it before
     * applying a new one.
     */
    public static int cameraOffsetX;

    public static int cameraOffsetY;

    public static ObjectList[] combos;

    public static Random random;

    public static int levelOffset;

    public static int introTimer;

    public static int bestSlot;

    public static int stageNumber;

    public static int bufferPos;

    public static int theta;

    public static int cycleStep;

    public static int[] kindThresholds;

    public static int[] objectCount;

    public static boolean enabled = true;
    public static String currentLabel;

    public static byte[] visitedFlags;

    private static String[] labels;
    private static Hashtable properties;

    private static void updateStageLogic() {
        // This runs the tutorial hints for stageNumber - 1 of 0, 3 and 4. It needs hints enabled,
        // a nonzero state in this level's first stats entry, and bestSlot 0. fontSize is compared
        // with hint numbers: while it equals a hint's number, that hint's branch is taken even
        // after it has been shown.
        if (Profile.current.hintsEnabled) {
            if (Profile.current.levelStats[levelOffset + stageNumber - 1][0].getState() != 0) {
                if (bestSlot != 0) {
                    return;
                }
                switch (stageNumber - 1) {
                    case 0: {
                        if (Profile.current.hintShown[0] && fontSize != 0) {
                            if ((!Profile.current.hintShown[1] && soundOn) || fontSize == 1) {
                                // hintFrames grows by 40 per call, so 2000 is reached after 50
                                // calls and 4000 after 100.
                                hintFrames += 40;
                                if (!Profile.current.hintShown[1]) {
                                    for (int i = activeObjects.length - 1; i >= 0; i--) {
                                        if (activeObjects[i].state == 0 && activeObjects[i].sprite.playing && activeObjects[i].palette == 2) {
                                            showHint(1);
                                            hintFrames = 0;
                                            break;
                                        }
                                        
                                    }
                                } else if (hintFrames > 4000) {
                                    resetBoard();
                                    hintFrames = 0;
                                }
                            } else {
                                if ((!Profile.current.hintShown[2] && soundOn) || fontSize == 2) {
                                    hintFrames += 40;
                                    if (!Profile.current.hintShown[2]) {
                                        for (int i = activeObjects.length - 1; i >= 0; i--) {
                                            if (activeObjects[i].state == 0 && activeObjects[i].palette == 6) {
                                                showHint(2);
                                                hintFrames = 0;
                                                break;
                                            }
                                            
                                        }
                                        
                                    } else {
                                        if (hintFrames > 4000) {
                                            resetBoard();
                                            hintFrames = 0;
                                        }
                                    }
                                } else if (Profile.current.hintShown[2] && Profile.current.hintShown[1] && Profile.current.hintShown[0]) {
                                    if ((!Profile.current.hintShown[3] && soundOn) || fontSize == 3) {
                                        hintFrames += 40;
                                        if (!Profile.current.hintShown[3]) {
                                            if (hintFrames > 2000) {
                                                showHint(3);
                                                hintFrames = 0;
                                            }
                                        } else {
                                            if (hintFrames > 4000) {
                                                resetBoard();
                                                hintFrames = 0;
                                            }
                                        }
                                    } else {
                                        if ((!Profile.current.hintShown[5] && soundOn) || fontSize == 5) {
                                            hintFrames += 40;
                                            
                                            if (!Profile.current.hintShown[5]) {
                                                if (hintFrames > 2000) {
                                                    showHint(5);
                                                    hintFrames = 0;
                                                }
                                            } else {
                                                if (hintFrames > 4000) {
                                                    resetBoard();
                                                    hintFrames = 0;
                                                }
                                            }
                                        } else {
                                            if ((!Profile.current.hintShown[4] && soundOn) || fontSize == 4) {
                                                hintFrames += 40;
                                                
                                                if (!Profile.current.hintShown[4]) {
                                                    bgTiles.resetIterator();
                                                    Yumster obj;
                                                    while ((obj = bgTiles.next()) != null) {
                                                        if (obj.state == 2) {
                                                            // posX and posY are shifted down by 10 bits before
                                                            // stats[3] and stats[4] are added, so they are
                                                            // stored at 1024 per unit.
                                                            int aimX = (obj.posX >> 10) + obj.stats[3];
                                                            int aimY = (obj.posY >> 10) + obj.stats[4];
                                                            activateSlot(aimX, aimY, anchorOffset, anchorOffset);
                                                            showHint(4);
                                                            break;
                                                        }
                                                        
                                                    }
                                                } else {
                                                    // Unlike hints 1, 2, 3 and 5, hints 4 and 6 call
                                                    // resetBoard without waiting for 4000.
                                                    resetBoard();
                                                    hintFrames = 0;
                                                }
                                            } else {
                                                if ((!Profile.current.hintShown[6] && soundOn) || fontSize == 6) {
                                                    hintFrames += 40;
                                                    
                                                    if (!Profile.current.hintShown[6]) {
                                                        if (hintFrames > 2000) {
                                                            showHint(6);
                                                            hintFrames = 0;
                                                        }
                                                    } else {
                                                        resetBoard();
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
                            if (!Profile.current.hintShown[0]) {
                                for (int i = activeObjects.length - 1; i >= 0; i--) {
                                    if (activeObjects[i].palette == 6) {
                                        showHint(0);
                                        hintFrames = 0;
                                        break;
                                    }
                                    
                                }
                                
                            } else {
                                if (hintFrames > 4000) {
                                    resetBoard();
                                    hintFrames = 0;
                                }
                            }
                        }
                        break;
                    }
                    
                    case 3: {
                        
                        // Hint 16 is shown when any palette 5 object exists. Hint 17 follows for
                        // one in state 0 with stats[84] == 1. While fontSize is 16 after hint 16,
                        // resetBoard waits for a palette 5 object in state 2.
                        if (Profile.current.hintShown[16] && fontSize != 16) {
                            if ((!Profile.current.hintShown[17] && soundOn) || fontSize == 17) {
                               if (!Profile.current.hintShown[17]) {
                                   for (int i = activeObjects.length - 1; i >= 0; i--) {
                                       if (activeObjects[i].palette == 5 && activeObjects[i].state == 0 && activeObjects[i].stats[84] == 1) {
                                           showHint(17);
                                           break;
                                       }
                                       
                                   }
                                   
                               } else {
                                   resetBoard();
                               }
                            }
                        } else if (!Profile.current.hintShown[16]) {
                            for (int i = activeObjects.length - 1; i >= 0; i--) {
                                if (activeObjects[i].palette == 5) {
                                    showHint(16);
                                    break;
                                }
                                
                            }
                            
                        } else {
                            for (int i = activeObjects.length - 1; i >= 0; i--) {
                                if (activeObjects[i].state == 2 && activeObjects[i].palette == 5) {
                                    resetBoard();
                                    break;
                                }
                                
                            }
                            
                        }
                        
                        break;
                    }
                    
                    case 4: {
                        
                        // Hint 25 is shown once dropCount is nonzero. While fontSize is 25 after
                        // it, resetBoard waits for activeFlags[0].
                        if (Profile.current.hintShown[25] && fontSize != 25) {
                        } else if (!Profile.current.hintShown[25]) {
                            if (dropCount != 0) {
                                showHint(25);
                            }
                        } else if (activeFlags[0]) {
                            resetBoard();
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
        for (int i = 0; i < visitedFlags.length; i++) {
            if (visitedFlags[i] == 1) {
                bufferPos = 0;
                introTimer = 0;
                return i;
            }
        }
        return -1;
    }

    private static boolean anyVisited() {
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
    private static final int drawStretchedBanner(GameGraphics g, int lFrame, int mFrame, int rFrame, int x, int y, int width) {

        int lWidth = SpriteBank.getFrameWidth(lFrame, 0); // Left
        int mWidth = SpriteBank.getFrameWidth(mFrame, 0); // Middle
        int cycles = (width - (lWidth << 1)) / mWidth;
        int rX = x + width - lWidth;

        // Left
        SpriteBank.drawFrame(g, x, y, lFrame, 0, 0, 4, 16);
        x += lWidth;
        // Right
        SpriteBank.drawFrame(g, rX, y, rFrame, 0, 0, 4, 16);
        int count = cycles + 1;
        int half = 0;
        // The middle count is rounded up to even so both ends draw the same number of pieces, and
        // the two runs may overlap at the centre. Example: width 84, end width 10, middle width 16
        // gives cycles = 64 / 16 = 4. Count 5 becomes 6, so half is 3 from each side, covering 96
        // pixels for a gap of 64.
        if (count % 2 == 0) {
            half = count >> 1;
        } else {
            count++;
            half = count >> 1;
        }
        // Middle, filled from both ends
        for (int i = 0; i < half; i++) {
            SpriteBank.drawFrame(g, x + (i * mWidth), y, mFrame, 0, 0, 4, 16);
            SpriteBank.drawFrame(g, rX - (i * mWidth), y, mFrame, 0, 0, 8, 16);
        }
        // x already includes lWidth, so this is the original x + width, the right edge of the
        // banner.
        return x + (width - lWidth);
    }

    /**
     * Find the nearest object in the pressed direction: first on the same
     * row or column, then anywhere in that direction.
     */
    public static final Yumster findNearestObject(int x, int y, Yumster[] arr) {
        int objX = 0;
        int objY = 0;
        int value = 9999;
        int yOffset = 9999;
        Yumster result = null;
        int xPosElem;
        int yPosElem;
        Yumster obj;
        // Pass 0 accepts only objects on the same row for left/right, or the same column for
        // up/down. Pass 1 runs only if pass 0 found nothing. It accepts any object on the pressed
        // side and prefers the smaller offset on the other axis.
        for (int j = 0; j < 2; j++) {
            value = 9999;
            yOffset = 9999;
            for (int i = arr.length - 1; i >= 0; i--) {
                obj = arr[i];
                // Each kind keeps its position in different fields: kind 1 in stats[2] and
                // stats[3], kind 2 in stats[1] and stats[2], kinds 6 and 7 in posX and posY.
                switch (obj.kindCode) {
                    case 1:                        
                        if (obj.state == 0 && obj.stats[6] == 0) {
                            continue;
                        }
                        // In state 3 the position comes from the first item of combos[i]. The
                        // object is skipped when that spot is the current one.
                        if (obj.state == 3) {
                            // check what is under this object
                            Yumster under = combos[i].getItem(0, true);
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
                        // Kinds 6 and 7 are never picked from effects2. They are also not picked
                        // once activeFlags[5] is set, which onFlagTriggered does for the bonus at
                        // index 5.
                        if (obj.stats[24] == 1 && (activeFlags == null || activeFlags[5] == false) && arr != effects2) {
                            objX = obj.posX;
                            objY = obj.posY;
                        } else {
                            continue;
                        }
                        break;
                    case 7:
                        if (obj.state == 2 && (activeFlags == null || activeFlags[5] == false) && arr != effects2) {
                            objX = obj.posX;
                            objY = obj.posY;
                        } else {
                            continue;
                        }
                        break;
                    case 2:
                        objX = obj.stats[1];
                        objY = obj.stats[2];
                        break;
                    default:
                        continue;
                }

                // Only the first pressed direction, in the order left, right, up, down, is used.
                // The scan runs from the end and compares with <=, so a tie goes to the lower
                // index.
                if ((Input.left && objX < x)) {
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
                } else if ((Input.right && objX > x)) {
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
                } else if ((Input.up && objY < y)) {
                    // Kind 2 is exempt from the same-column rule in pass 0, so up and down reach
                    // it from any column.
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
                } else if (Input.down && objY > y) {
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
    	// The division happens on the long before the cast. Example: 125000 ms gives "2:05".
    	int min = (int) (time / 1000 / 60);
    	int sec = (int) (time / 1000 % 60);
    	return (sec >= 10) ? min + ":" + sec : min + ":0" + sec;
    }
    
    private static String formatClockTime(long time, String format) {
    	int min = (int) (time / 1000 / 60);
    	int sec = (int) (time / 1000 % 60);
    	return (sec >= 10) ? min + ":" + sec : min + ":0" + sec;
    }
    
    public static final void initialize() {

        Yumster.loadLevelData("/objectBBox");
        labels = FixedPoint.labels;
        cursorPoint = new FixedPoint(9999, 9999);
        anchorPoint = new FixedPoint(0, 0);        
        // Half the width, a quarter of the height: a 240 x 320 screen gives (120, 80).
        playerArea = new FixedPoint(GameScreen.pointerX >> 1, GameScreen.pointerY >> 2);
        properties = ConfigLoader.properties;
        random = new Random();
    }
    
    /**
     * Returns the index of the object with the given id in one of the
     * three object lists, or -1.
     */
    public static int indexOfObjectId(int id, int objType) {
        Yumster[] arr = null;
        switch (objType) {
            case 0: arr = activeObjects;    break;
            case 1: arr = effects2;         break;
            case 2: arr = backUnits;        break;
        }
        int result = -1;
        // The scan runs from the end, so with repeated uids the highest index wins.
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
        // For u below x both branches agree, since u % x == u. Example: maxU 7, x 3: u = 2 gives 6
        // + 1 = 7, and u = 5 gives (5 % 3) * 3 + 1 = 7.
        if (u < x) {
            return (x * u) + maxU % x;
        }
        return ((u % x) * x) + maxU % x;
    }
    

    
    /**
     * Starts an effect in a free emitter; returns its index or -1
     */
    public static final int spawnParticle(int effectId, int x, int y, int isForeground) {        
        int ind = findFreePanel();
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
        // maxVal is shifted by 10 bits, so the result is on a 1024-per-unit scale.
        return ((maxVal << 10) + ((minVal - maxVal) * angleOf(aVal, bVal, val))); 
    }

    

    /**
     * Binary search in an array sorted in descending order
     */
    public static final int binarySearchIndex(int x, int size, int[] arr) {
        int indexA = 0;
        int indexB = size - 1;
        while (indexA <= indexB) {
            int curIndex = (indexA + indexB) / 2;
            // The array is descending, so a larger middle value means x lies to the right.
            // Example: {9, 7, 4, 1}, x = 4: index 1 holds 7 > 4, so search 2..3, and index 2
            // matches. With duplicates any matching index may be returned.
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
        int xPosElem = 0;
        int yPosElem = 0;
        int dist = 9999;
        int index = 0;
        
        // On screen 17 the last row of w is left out.
        int checkLength = (GameState.screen == 17) ? (w.length - 1) : w.length;
        for (int i = 0; i < checkLength; i++) {
            switch (GameState.screen) {
                case 6:
                case 9:
                    xPosElem = w[i][0];
                    yPosElem = w[i][1];
                    int idx = GameConstants.thirdIds[i];
                    xPosElem += SpriteBank.getFrameWidth(idx, 0) >> 1;
                    yPosElem += SpriteBank.getFrameHeight(idx, 0) >> 1;
                    // Positions are the centres of the frames from thirdIds. Slots in state 1 and
                    // the anchor at the current point are skipped.
                    if (Profile.current.slotStates[i] == 1 || (x == xPosElem && y == yPosElem)) {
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
            // Anchors on the wrong side are skipped. Those level with the current point on that
            // axis remain eligible.
            if ((Input.left && xPosElem > x) || (Input.right && xPosElem < x) || (Input.down && yPosElem < y) || (Input.up && yPosElem > y)) {
                continue;
            }
            int distOut = FixedPoint.distance(x, y, xPosElem, yPosElem);
            if (distOut < dist) {
                dist = distOut;
                index = i;
            }
            
        }
        
        // This returns 0 when nothing qualifies, so the first anchor is the fallback.
        return index;
        
    }

    

    /**
     * Shows a text bubble in the first free slot; returns the slot index or -1
     */
    public static final int spawnBubble(int maxX, String maxY, int u, int x, boolean lastU, int u1) {
        Bubble b = null;
        int index;
        // When no bubble is free the loop ends at -1, and that value is returned.
        for (index = particles.length - 1; index >= 0; index--) {
            if (!particles[index].active && !particles[index].closing) {
                b = particles[index];
                break;
            }
        }
                
        if (b != null) {
            b.show(maxY, maxX, u, x);
            if (lastU) {
                b.startBlink(25, 1500);
                b.blinking = true;
                b.blinkCount = GameConstants.levelCounts.length;
                b.blinkTime = 1500;
            }
            
            b.active = true;
            b.color = u1;
        }
        
        return index;
        
    }
    
    /**
     * Marks the bonus with the given id as collected and applies its effect
     */
    public static final void onFlagTriggered(int u) {
        int flagInd;
        // An id not found in bonusIds falls back to index 0, so activeFlags[0] is set for it.
        for (flagInd = bonusIds.length - 1; flagInd >= 0 && u != bonusIds[flagInd]; flagInd--);
        if (flagInd < 0) {
            flagInd = 0;
        }
        
        activeFlags[flagInd] = true;
        // dropCount never goes below 0. activeCount is decremented on every call with no such
        // floor.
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
                int particleInd = spawnParticle(9, GameScreen.pointerX >> 1, GameScreen.pointerY >> 1, 0);
                // Bonus 5 starts the effect on every kind 6 or 7 object in effects2, between
                // starting and stopping particle 9.
                for (k = effects2.length - 1; k >= 0; k--) {
                    if (effects2[k].kindCode == 6 || effects2[k].kindCode == 7) {
                        effects2[k].startEffect();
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
        
        activeCount--;
        
    }

    /**
     * Starts moving the camera when the given area is not fully on screen
     */
    private static void startShake(int x, int y, int width, int height, int u, int x1, int band) {
        // A move starts only when the area sticks out: left of 0, above the top band x1, past
        // pointerX, or below pointerY minus band.
        if (x < 0 || y < x1 || x + width > GameScreen.pointerX || y + height > GameScreen.pointerY - band) {
            // The start is (u, x1) and the goal is (x, y). As the names stand, shakeTargetY holds
            // the start y and shakeStartY the goal y.
            lifeCount = u;
            fadeLevel = u;
            shakeTargetY = x1;
            comboCount = x1;
            goalCount = x;
            shakeStartY = y;
            shakeTimer = shakeStartY - shakeTargetY;
            flashTimer = lifeCount - goalCount;
            // shakeTimer (y) and flashTimer (x) are divided by the length of the move, so the step
            // in updateShake has the same size in any direction.
            int magnitude = FixedPoint.sqrtFixed((shakeTimer * shakeTimer + flashTimer * flashTimer) << 10);
            shakeTimer = FixedPoint.divFixed(shakeTimer << 10, magnitude);
            flashTimer = FixedPoint.divFixed(flashTimer << 10, magnitude);
            shakeTime = 0;
            dragging = true;
        }
        
    }
    
    public static final void updateCamera(int r, int vc, boolean bm) {
        int topBorder = 0;
        int bottomBorder = 0;

        if (bm) {
            if (MenuScreen2.redrawNeeded && MenuScreen2.screenId == 6) {
                topBorder = MenuScreen2.groupInfo[0][3];
                bottomBorder = MenuScreen2.groupInfo[1][3];
            } else {
                topBorder = SpriteBank.getFrameHeight(1091, 0);
                bottomBorder = SpriteBank.getFrameHeight(1057, 0);
            }
        
        }
        
        int i;
        
        // The offset applied last time is removed before a new one is worked out, so layers and
        // rectangles always carry exactly one offset. buttonRects is read with the cameraLayers
        // index and needs at least as many rows.
        for (i = cameraLayers.length - 1; i >= 0; i--) {
            FixedPoint.shiftPoints(cameraLayers[i], -cameraOffsetX, -cameraOffsetY, 1);
            buttonRects[i][0] += -cameraOffsetX;
            buttonRects[i][1] += -cameraOffsetY;
            // With bm, entries 2 and 3 are shifted as a second point. Without it they are left
            // untouched.
            if (bm) {
                buttonRects[i][2] += -cameraOffsetX;
                buttonRects[i][3] += -cameraOffsetY;
            }
            
            
        }
        cameraOffsetX -= r;
        cameraOffsetY -= vc;
        
        // bestScore serves as the content width here. If it fits on screen it is centred. The
        // shift applies after the subtraction, e.g. (240 - 200) >> 1 = 20. Otherwise the offset is
        // kept between pointerX - bestScore and 0.
        if (bestScore <= GameScreen.pointerX) {
            cameraOffsetX = GameScreen.pointerX - bestScore >> 1;
            // Zeroing r on a clamped axis means cameraTarget below gets no shift on that axis.
            r = 0;
        } else {
            if (cameraOffsetX > 0) {
                cameraOffsetX = 0;
                r = 0;
            } else {
                if (bestScore + cameraOffsetX <= GameScreen.pointerX) {
                    cameraOffsetX = GameScreen.pointerX - bestScore;
                    r = 0;
                }
                
            }
            
        }
        
        
        // coinCount2 serves as the content height, measured against the room left between
        // topBorder and bottomBorder. When it fits, it is centred only with bm and sits at 0
        // otherwise.
        if (coinCount2 <= GameScreen.pointerY - topBorder - bottomBorder) {
            if (bm) {
                cameraOffsetY = GameScreen.pointerY - coinCount2 >> 1;
            } else {
                cameraOffsetY = 0;
            }
            vc = 0;
        } else {
            if (cameraOffsetY > topBorder) {
                cameraOffsetY = topBorder;
                vc = 0;
            } else {
                if (coinCount2 + cameraOffsetY <= GameScreen.pointerY - bottomBorder) {
                    cameraOffsetY = GameScreen.pointerY - bottomBorder - coinCount2;
                    vc = 0;
                }
                
            }
            
        }
                
        // cameraTarget moves by the requested delta, not by the clamped offset, and only with bm.
        if (bm && cameraTarget != null) {
            cameraTarget.shiftAll(-r, -vc);
        }
        
        for (i = cameraLayers.length - 1; i >= 0; i--) {
            FixedPoint.shiftPoints(cameraLayers[i], cameraOffsetX, cameraOffsetY, 1);
            buttonRects[i][0] += cameraOffsetX;
            buttonRects[i][1] += cameraOffsetY;
            if (bm) {
                buttonRects[i][2] += cameraOffsetX;
                buttonRects[i][3] += cameraOffsetY;
            }
            
        }
        
    }
    
    /**
     * Steps the camera towards the target set by startShake
     */
    private static void updateShake(int x1, int y1, int x2, int y2, int c, int isCloseBtnPressed, boolean e) {
        // Each call steps a fixed distance from the start point (lifeCount, shakeTargetY) along
        // the direction stored by startShake. That step, not an accumulated one, is passed to
        // updateCamera as the camera delta.
        if (dragging) {
            shakeTime += 10;
            
            fadeLevel = lifeCount + (flashTimer * -10 >> 10);
            comboCount = shakeTargetY + (shakeTimer * 10 >> 10);
            // A product below zero means the step went past the goal on that axis. The position is
            // then snapped to the goal (goalCount, shakeStartY) and the move ends. Example: start
            // 0, goal 5, step 10 gives (5 - 0) * (5 - 10) = -25.
            if ((goalCount - lifeCount) * (goalCount - fadeLevel) < 0 || (shakeStartY - shakeTargetY) * (shakeStartY - comboCount) < 0) {
                fadeLevel = goalCount;
                comboCount = shakeStartY;
                dragging = false;
            } else {
                // The move also stops once the area is fully on screen again, using the same
                // bounds as startShake.
                if (x1 >= 0 && y1 >= c && x1 + x2 <= GameScreen.pointerX && y1 + y2 <= GameScreen.pointerY - isCloseBtnPressed) {
                    dragging = false;
                }
            }
            
            updateCamera(fadeLevel - lifeCount, comboCount - shakeTargetY, e);
        }
        
    }
    
}
