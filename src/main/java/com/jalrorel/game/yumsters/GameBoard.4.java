package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

// Board state of a level: loading and resetting it, placing objects on the grid
// and tracking achievement progress.
public final class GameBoard implements GameConstants {
   public static Yumster[] objects;
   public static ObjectList bgTiles;
   public static byte[] buffer;
   public static int dropQueueSize;
   public static int anchorOffset;
   public static int leftEdge;
   public static int dropThreshold;
   public static int centerY;
   public static int lastTime;
   public static boolean gameOver;
   public static int cycleIndex;
   public static int cycleCount;
   public static int stepCount;
   public static int baseSpeed;
   public static boolean bonusActive;
   public static int difficulty;
   public static int coinCount;
   public static int keyCount;
   public static int powerCount;
   public static int itemCount;
   public static int starCount;
   public static long elapsedMs;
   public static int bonusCost;
   public static int bonusPoints;
   public static int comboPeriod;
   public static int comboTimer;
   public static int comboDecay;
   public static int comboFloor;
   public static int eventTimerD;
   public static int deathCount;
   public static int eventTimerE;
   public static int checkpointCount;
   public static boolean finished;
   public static boolean won;
   public static int extraCount;
   public static int dropCount;
   public static int[] bonusIds;
   public static int[] bonusBaseCost;
   public static int[] bonusCostMod;
   public static int animFrame;
   public static int animTick;
   public static boolean animating;
   public static int ammo;
   public static int health;
   public static int blockCount;
   public static int activeCount;
   public static Effect[] effects;
   public static Surface background;
   public static Surface backSurface;
   public static boolean redrawNeeded;
   public static boolean checkFalling;
   public static boolean hasKey;
   public static boolean hasBoss;
   public static int barHeight;
   public static boolean flagActive;
   public static int[] laneSlots;
   public static boolean[] bonusHasCost;
   public static int[] bonusTimers;
   public static int[] bonusCooldown;
   public static boolean[] bonusEnabled;
   public static boolean[] activeFlags;
   public static Yumster[] activeObjects;
   public static Yumster[] effects2;
   public static Yumster[] backUnits;
   public static Yumster cursor;
   public static Yumster[] drawOrder;
   public static byte[] palette;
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
   public static boolean loaded;
   public static int cameraX;
   public static int[][] buttonRects;
   public static FixedPoint[][] cameraLayers;
   public static int activeSlot;
   public static int panelWidth;
   public static int panelHeight;
   public static boolean allCollected;
   public static boolean cheatEnabled;
   public static String hintText;
   public static int hintFrames;
   public static boolean soundOn;
   public static int fontSize;
   public static boolean dialogOpen;
   public static Effect cameraTarget;
   public static int[] blockOrder;
   public static SpriteAnimation[] menuFonts;
   public static byte[][] gridTiles;
   public static int cellCount;
   public static int cameraOffsetY;
   public static int cameraOffsetX;
   public static int tickCounter;
   public static int[][] spawnTable;
   public static int[][] spawnWeights;
   public static boolean[][] spawnEnabled;
   public static SplinePath[] shapes;
   public static FixedPoint[][] hitTable;
   public static ObjectList[] bulletList;
   public static ObjectList[] combos;
   public static int[] healTable;
   public static int[] spawnLanes;
   public static Random random;
   public static Animation[] animations;
   public static Yumster activeHintTarget;
   public static int[] frameWidths;
   public static int[] damageTable;
   public static int[] pairIndex;
   public static int activeSlot2;
   public static byte[][] levelData;
   public static int[][] levelGrid;
   public static ObjectList[] doorList;
   public static boolean[][] doorOpen;
   public static boolean[][] claimed;
   public static int exitIndex;
   public static ObjectList[] extraQueues;
   public static int allyCount;
   public static int levelOffset;
   public static SpriteAnimation achievementIcon;
   public static int chapterNumber;
   public static int stageNumber;
   public static boolean keepMap;
   public static BlockSlot[] blockSlots;
   public static String labelText;
   public static boolean bonusRound;
   public static int goldCount;
   public static int bonusCount;
   public static int cooldownA;
   public static int cooldownB;
   public static int bufferPos;
   public static int[] maxCounts;
   public static int comboTimeout;
   private static byte[] keyBytesA;
   private static byte[] bonusTiles;
   private static byte[] extraData;
   public static byte[] coinBytes;
   public static int cycleCount2;
   public static Yumster[][] grid;
   public static int[] boardRowLimits;
   public static int[] boardColLimits;
   public static int combinedCount;
   public static int columnCount;
   public static int activeCount2;
   public static int colCount2;
   public static int[] destroyedIds;
   public static int[] colIds;
   public static int[] kindThresholds;
   public static byte[] minCounts;
   public static byte[] colData;
   public static boolean busy;
   public static int[] flagArrayU;
   public static int[] flagArrayV;
   public static int counterW;
   public static byte[] dataX;
   public static byte[] currentCounts;
   public static byte[] costBytes;
   public static boolean enabled = true;
   public static Counter comboHits = new Counter(0);
   public static Counter emptyQueueA = new Counter(0);
   public static Counter emptyQueueC = new Counter(0);
   public static Counter emptyQueueD = new Counter(0);
   public static String caption;

   public static final void loadLevel(String prefix, int chapter, int stage) {
      cameraTarget = null;
      if(!keepMap) {
         background = null;
      }

      collectGarbage();
      Yumster.nextId = 0;
      clearLevel();
      clearBlocks();
      DataInputStream in = new DataInputStream(Main.openResource(prefix + chapter + ".dat"));
      int gates = 0;
      int pickups = 0;

      try {
         // section sizes; the sections of the stages before this one are skipped
         byte sectionCount = in.readByte();
         int skip = 0;

         for(int section = 2; section <= sectionCount; ++section) {
            if(section <= stage) {
               skip += in.readShort();
            } else {
               in.readShort();
            }
         }

         in.skip((long)skip);
         readLevelData(in);
         in.readByte();
         // Each count in this header is a single byte read as signed, so a count must stay within
         // 0..127.
         keyBytesA = new byte[in.readByte()];
         in.read(keyBytesA);
         // All the arrays below are sized by the object count, and index n in each one belongs to
         // activeObjects[n].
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
         // This makes four bubbles per object plus one spare, so 5 objects get 21 bubbles.
         particles = new Bubble[activeObjects.length * 4 + 1];

         for(int n = 0; n < particles.length; ++n) {
            particles[n] = new Bubble();
         }

         effects2 = new Yumster[in.readByte()];
         bonusTiles = new byte[in.readByte()];
         in.read(bonusTiles);
         byte extraLength = in.readByte();
         // A zero length leaves extraData as it was; reset clears it only when clearResources is
         // set.
         if(extraLength != 0) {
            extraData = new byte[extraLength];
            in.read(extraData);
         }

         // Field order must match the file exactly: id, flags, heal, x, y, kind, lane, then a byte
         // and two shorts for initPlayer.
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
            // An object with this id reserves a particle slot, whose index goes into
            // activeEffectSlot.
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

         // Records fill the array from the end, so the first record in the file lands in the last
         // slot.
         for(int n = effects2.length - 1; n >= 0; --n) {
            int id = in.readInt();
            short x = in.readShort();
            short y = in.readShort();
            short width = in.readShort();
            short height = in.readShort();
            byte kind = in.readByte();
            // A kind 6 record raises both activeCount and gates.
            if(kind == 6) {
               ++activeCount;
            }

            effects2[n] = new Yumster(id, x, y, width, height, 0, kind);
            if(effects2[n].kind == 3) {
               ++cells;
            } else if(effects2[n].kind == 6) {
               checkFalling = true;
               ++gates;
            } else if(effects2[n].kind == 7) {
               ++pickups;
            }

            expandBounds(x, y, width, height);
         }

         blockCount = cells;
         // Each destroyed id becomes the pair (id, id + 1), so {5, 9} gives {5, 6, 9, 10}.
         // destroyedIds and kindThresholds must be set before this point.
         pairIndex = new int[destroyedIds.length * 2];

         for(int n = 0; n < destroyedIds.length; ++n) {
            pairIndex[n * 2] = destroyedIds[n];
            pairIndex[n * 2 + 1] = destroyedIds[n] + 1;
         }

         levelData = new byte[cells][destroyedIds.length];
         activeSlot2 = -1;
         doorList = new ObjectList[cells];

         for(int n = 0; n < cells; ++n) {
            doorList[n] = new ObjectList();
         }

         doorOpen = new boolean[cells][activeObjects.length];
         claimed = new boolean[cells][activeObjects.length];
         if(kindThresholds[0] == 0) {
            levelGrid = new int[cells][7];
         } else {
            levelGrid = new int[cells][25];
         }

         // With no gates, extraQueues is left as it was.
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
      if(!keepMap) {
         switchState(0, 0);
      }

      int limit = SpriteAnimation.getFrameWidth(32768, 0);
      frameWidths = new int[SpriteTable.ids.length];
      int spriteId = 32768;
      int count = 0;
      int previous = limit;

      // Widths are collected from sprite 32768 onward until one is wider than the width two places
      // before it. Widths 10, 8, 9, 6, 12 store the first four and stop at 12, which exceeds 9.
      // The count is also bounded by frameWidths.length.
      while(SpriteAnimation.getFrameWidth(spriteId, 0) <= limit) {
         int width = SpriteAnimation.getFrameWidth(spriteId, 0);
         ++spriteId;
         frameWidths[count] = width;
         ++count;
         limit = previous;
         previous = width;
      }

      if(keepMap) {
         TileMap.init(0, 0, GameScreen.pointerX, GameScreen.pointerY, SpriteAnimation.getFrameHeight(backdropIndex, 0));
         placeObjects(effects2);
         initBoundaries();
         drawBackground();
         redrawNeeded = true;
      }

      chapterNumber = chapter;
      stageNumber = stage;
      int slot;
      // drawOrder holds exactly gates + objects + pickups and is filled from its last slot
      // downward. For 2 gates, 3 objects and 1 pickup, slots 5 to 0 are used.
      if(GameEngine.depthSorted && (pickups != 0 || gates != 0)) {
         drawOrder = new Yumster[gates + (activeObjects.length + pickups)];
         slot = drawOrder.length - 1;
      } else {
         slot = 0;
      }

      int gateIndex = 0;

      for(int n = effects2.length - 1; n >= 0; --n) {
         effects2[n].init();
         if(effects2[n].kind == 3 && !effects2[n].isIdle()) {
            // Counts non-idle kind 3 cells per index taken from params[42].
            ++boardRowLimits[effects2[n].params[42]];
         }

         if(effects2[n].kind == 6) {
            // Walking the array backwards follows file order, so gate 0 is the first gate in the
            // file.
            effects2[n].params[23] = gateIndex;
            ++gateIndex;
            if(drawOrder != null) {
               drawOrder[slot] = effects2[n];
               --slot;
            }
         }

         // Pickups get a draw slot only when depthSorted is set.
         if(GameEngine.depthSorted && effects2[n].kind == 7 && drawOrder != null) {
            drawOrder[slot] = effects2[n];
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
         drawHud();
      } else {
         cheatEnabled = false;
         short[] hudData = findLevelData(1, -1);
         int height = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0);
         centerY = hudData[1] + height;
      }

      refreshView();
      short[] frame = findLevelData(26, backdropIndex + 28);
      // The shift binds looser than the subtraction, so this is (pointerX - width) / 2. For
      // example, 240 and 200 give 20.
      clipX = GameScreen.pointerX - SpriteAnimation.getFrameWidth(backdropIndex + 28, 0) >> 1;
      clipY = SpriteAnimation.getFrameHeight(backdropIndex + 2, 0) >> 1;
      // cam must be computed from the centred clip before the frame offsets are added to clip
      // below.
      camX = clipX + frame[2];
      camY = clipY + frame[3];
      clipX += frame[0];
      clipY += frame[1];
      loaded = true;
      if(!gameOver2) {
         // A value of -1 sets the scores of achievements 11 and 9 back to 0, but only while they
         // are not yet earned.
         applyUpgrade(-1, 11);
         applyUpgrade(-1, 9);
      }

      collectGarbage();
   }

   /**
    * Clears per-level state. keyBytesA, bonusTiles, extraData and palette survive unless
    * clearResources is set, and gameOver2 survives while GameEngine.state is 9.
    */
   public static final void reset(boolean clearResources) {
      bufferPos = 0;
      cellCount = -1;
      loaded = false;
      labelText = null;
      colCount2 = 0;
      activeCount2 = 0;
      columnCount = 0;
      combinedCount = 0;
      cycleCount2 = 0;
      comboTimeout = 0;
      tickCounter = 0;
      cameraX = 0;
      gridTiles = null;
      damageTable = null;
      goal = null;
      coinBytes = null;
      grid = null;
      boardRowLimits = null;
      boardColLimits = null;
      kindThresholds = null;
      colIds = null;
      destroyedIds = null;
      colData = null;
      minCounts = null;
      bonusActive = false;
      busy = false;
      flagArrayV = null;
      flagArrayU = null;
      counterW = 0;
      buffer = null;
      costBytes = null;
      currentCounts = null;
      dataX = null;
      objects = null;
      bgTiles = null;
      lastTime = 0;
      centerY = 0;
      dropThreshold = 0;
      leftEdge = 0;
      anchorOffset = 0;
      dropQueueSize = 0;
      won = false;
      gameOver = false;
      activeCount = 0;
      blockCount = 0;
      health = 0;
      ammo = 0;
      animFrame = 0;
      baseSpeed = 0;
      cycleCount = 0;
      cycleIndex = 0;
      keepMap = false;
      bonusActive = false;
      animating = false;
      menuFonts = null;
      starCount = 0;
      itemCount = 0;
      powerCount = 0;
      keyCount = 0;
      coinCount = 0;
      animTick = 0;
      difficulty = 0;
      bonusCost = 0;
      bonusPoints = 0;
      elapsedMs = 0L;
      backUnits = null;
      effects2 = null;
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
      // A value of -1 means no particle slot is reserved.
      activeEffectSlot = -1;
      allCollected = false;
      comboHits.set(0);
      emptyQueueA.set(0);
      emptyQueueC.set(0);
      emptyQueueD.set(0);
      shapes = null;
      hitTable = null;
      bulletList = null;
      combos = null;
      spawnLanes = null;
      healTable = null;
      animations = null;
      activeHintTarget = null;
      pairIndex = null;
      activeSlot2 = 0;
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
      bonusEnabled = null;
      bonusHasCost = null;
      eventTimerD = 0;
      checkpointCount = 0;
      eventTimerE = 0;
      deathCount = 0;
      comboPeriod = 0;
      comboFloor = 0;
      comboDecay = 0;
      comboTimer = 0;
      bonusRound = false;
      finished = false;
      if(GameEngine.state != 9) {
         gameOver2 = false;
      }

      flagActive = false;
      soundOn = false;
      hasBoss = false;
      hasKey = false;
      checkFalling = false;
      redrawNeeded = false;
      hintFrames = 0;
      fontSize = -1;
      hintText = null;
      cheatEnabled = false;
      cooldownB = 0;
      goldCount = 0;
      cooldownA = 0;
      bonusCount = 0;
      blockSlots = null;
      backSurface = null;
      barHeight = -1;
      background = null;
      frameWidths = null;
      blockOrder = null;
      drawOrder = null;
      TileMap.reset();
      // Runs after all references above are dropped, so their memory can be reclaimed.
      collectGarbage();
   }

   public static final void initRenderer(byte[] data) {
      cameraOffsetX = 0;
      cameraOffsetY = 0;
      maxCounts = GameConstants.achievementTargets;
      switchState(3, 0);
      panelWidth = 0;
      panelHeight = 0;
      // This makes 16 button layers plus the panel layer in the last slot. buttonRects[16] is
      // never filled here and stays zero.
      cameraLayers = new FixedPoint[17][];
      buttonRects = new int[17][4];
      activeSlot = findFirstReadySlot();

      for(int n = 0; n < 16; ++n) {
         int[] bounds = SpriteAnimation.getFrameBounds(convertSpriteCode(n), 0, 0);
         System.arraycopy(bounds, 0, buttonRects[n], 0, buttonRects[n].length);
         short[] points = findLevelData(28, n + 3075);
         // Points are stored as x, y pairs, so the count is halved. Button layers are shifted by
         // their button's origin, while the panel layer below is not.
         cameraLayers[n] = new FixedPoint[points.length >> 1];
         FixedPoint.fillFromShortsOffset(cameraLayers[n], points, bounds[0], bounds[1]);
      }

      short[] points = findLevelData(29, 3092);
      cameraLayers[cameraLayers.length - 1] = new FixedPoint[points.length >> 1];
      FixedPoint.fillFromShorts(cameraLayers[cameraLayers.length - 1], points);
      achievementIcon = new SpriteAnimation(3073);
      int[] panel = SpriteAnimation.getFrameBounds(3092, 0, 0);
      panelWidth = panel[2];
      panelHeight = panel[3];
      if(activeSlot != -1) {
         // Aims the camera at the active slot's button, raised by the height of sprite 1091.
         updateCamera(buttonRects[activeSlot][0], buttonRects[activeSlot][1] - SpriteAnimation.getFrameHeight(1091, 0), false);
      }

      menuFonts = new SpriteAnimation[2];
      menuFonts[0] = new SpriteAnimation(1059);
      menuFonts[1] = new SpriteAnimation(1060);
      allyCount = SpriteAnimation.getFrameWidth(1059, 0);
      dialogOpen = true;
      // Only whether data is null matters here; its contents are not read.
      if(data != null) {
         MenuScreen2.singleMode = true;
      } else {
         MenuScreen2.singleMode = false;
      }

      MenuScreen2.switchScreen(32);
      handlePointer(0, -1);
   }

   private static void placeObjects(Yumster[] placed) {
      tickCounter = 0;
      cameraX = 0;
      comboTimeout = baseSpeed;
      // Both arrays are sized by destroyedIds and restart at zero on every placement.
      boardRowLimits = new int[destroyedIds.length];
      boardColLimits = new int[destroyedIds.length];

      for(int n = 0; n < placed.length; ++n) {
         if(placed[n].kind == 3) {
            // enabled picks [row][col] indexing, otherwise [col][row]. A pixel position becomes a
            // cell by dividing by tileSize, so posX 96 with tileSize 32 is column 3.
            if(enabled) {
               grid[placed[n].posY / tileSize][placed[n].posX / tileSize] = placed[n];
            } else {
               grid[placed[n].posX / tileSize][placed[n].posY / tileSize] = placed[n];
            }
         }
      }

      if(!gameOver2) {
         coinBytes = new byte[100];
         fillRandomTable();
      }

   }

   /**
    * Returns false when there is no candidate or when an active object blocks the chosen cell.
    */
   private static boolean spawnRandom(int kindIndex, boolean large, boolean withTarget) {
      int candidates = countActive(large);
      if(candidates == 0) {
         return false;
      } else {
         // pick counts down over idle cells, walking from the last row and column backwards.
         int pick = random.nextInt(candidates);
         int row = grid.length - 1;
         int col = 0;

         // walk the grid from the end until the chosen idle cell is reached
         search:
         while(row >= 0) {
            for(col = grid[row].length - 1; col >= 0; --col) {
               // The !large test means a large spawn never matches. The walk then runs out, and
               // the clamps below put its anchor at [0][0].
               if(grid[row][col] != null && !large && grid[row][col].isIdle()) {
                  if(pick == 0) {
                     break search;
                  }

                  --pick;
               }
            }

            --row;
         }

         // An exhausted walk leaves row and col at -1, which is why both are clamped.
         if(row < 0) {
            row = 0;
         }

         if(col < 0) {
            col = 0;
         }

         if(tryPlace(grid[row][col], kindIndex)) {
            if(!large) {
               grid[row][col].setSpawnMode(kindIndex, large, false);
               if(withTarget) {
                  grid[row][col].placeAt(bgTiles.pop(true));
               }
            } else {
               grid[row][col].setSpawnMode(kindIndex, large, false);
               // A large spawn covers a 2x2 block to the right of and below the anchor, so row + 1
               // and col + 1 must exist.
               grid[row][col + 1].setSpawnMode(kindIndex, large, true);
               grid[row + 1][col + 1].setSpawnMode(kindIndex, large, true);
               grid[row + 1][col].setSpawnMode(kindIndex, large, true);
            }

            // activeCount grows by the cells covered, but boardRowLimits grows by one per spawn.
            activeCount += large?4:1;
            ++boardRowLimits[kindIndex];
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Matches by uid rather than by reference and removes only the first match. The list is rewound
    * on every return, so its cursor always ends at the start.
    */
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
    * Besides the result, this sets comboTimeout: 100 when an object in state 2 or 3 overlaps the
    * cell, otherwise the scaled speed.
    */
   private static boolean tryPlace(Yumster cell, int kindIndex) {
      for(int n = activeObjects.length - 1; n >= 0; --n) {
         if((activeObjects[n].state == 2 || activeObjects[n].state == 3) && activeObjects[n].hitsPart(cell, kindIndex)) {
            comboTimeout = 100;
            return false;
         }
      }

      comboTimeout = getScaledSpeed();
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

   /**
    * Searches from the end, so with duplicate ids the highest index wins. Returns -1 when the id
    * is absent.
    */
   public static final int indexOfRow(int id) {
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

   public static final void applyUpgrade(int value, int id) {
      // Acts only while the achievement is unearned (0); -1 marks it earned. Ids 13 to 15 count
      // only when gameOver2 is set, and all others only when it is not.
      if(SaveProfile.current.tileTypes[id] == 0 && (gameOver2?(id == 13 || id == 14 || id == 15):(id != 13 && id != 14 && id != 15))) {
         switch(id) {
         case 0:
            if(SaveProfile.current.grid[0][0].getStatus() != 2) {
               boolean allDone = true;
               int completed = 0;

               for(int n = 0; n < SaveProfile.current.grid.length; ++n) {
                  // Every level whose first cell has status 0 needs status 2 in cell 5. At least
                  // length - 1 such levels are needed, for example 9 of 10.
                  if(SaveProfile.current.grid[n][0].getStatus() == 0) {
                     if(SaveProfile.current.grid[n][5].getStatus() != 2) {
                        allDone = false;
                        break;
                     }

                     ++completed;
                  }
               }

               if(allDone && completed >= SaveProfile.current.grid.length - 1) {
                  SaveProfile.current.tileTypes[id] = -1;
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
            // The value replaces the stored score rather than adding to it.
            SaveProfile.current.tileScores[id] = value;
            if(value >= maxCounts[id]) {
               SaveProfile.current.tileTypes[id] = -1;
            }
            break;
         case 4:
         case 9:
         case 11:
            // A value of -1 resets the score instead of adding to it.
            if(value != -1) {
               SaveProfile.current.tileScores[id] += value;
               if(id == 4) {
                  boolean seen = false;

                  for(int n = 0; n < SaveProfile.current.options.length; ++n) {
                     // options records which levels have counted (levelOffset + stageNumber,
                     // stored as a byte). A repeated level undoes the increment just made.
                     if(SaveProfile.current.options[n] == levelOffset + stageNumber) {
                        --SaveProfile.current.tileScores[id];
                        seen = true;
                        break;
                     }
                  }

                  if(!seen) {
                     // New levels are written at index score - 1, so options needs at least
                     // maxCounts[4] entries.
                     SaveProfile.current.options[SaveProfile.current.tileScores[id] - 1] = (byte)(levelOffset + stageNumber);
                  }
               }

               if(SaveProfile.current.tileScores[id] >= maxCounts[id]) {
                  SaveProfile.current.tileTypes[id] = -1;
               }
            } else {
               SaveProfile.current.tileScores[id] = 0;
               if(id == 4) {
                  for(int n = 0; n < SaveProfile.current.options.length; ++n) {
                     SaveProfile.current.options[n] = 0;
                  }
               }
            }
            break;
         case 5:
            if(SaveProfile.current.levelRanks[activeSlot] == 0) {
               // Slot 0 checks ten levels, and every other slot checks nine, starting at
               // levelOffset.
               int extra = activeSlot == 0 ? 1 : 0;
               boolean allDone = true;

               for(int level = levelOffset; level < levelOffset + 9 + extra; ++level) {
                  if(SaveProfile.current.grid[level][0].getStatus() != 0 || SaveProfile.current.grid[level][5].getStatus() != 2) {
                     allDone = false;
                     break;
                  }
               }

               if(allDone) {
                  SaveProfile.current.tileTypes[id] = -1;
               }
            }
            break;
         case 7:
         case 10:
            // Each call adds exactly one, whatever value is passed.
            ++SaveProfile.current.tileScores[id];
            if(SaveProfile.current.tileScores[id] >= maxCounts[id]) {
               SaveProfile.current.tileTypes[id] = -1;
            }
            break;
         default:
            break;
         }

      }
   }

   private static void showAchievement(int index, int dx, int dy) {
      // An index of -1 shows the choose prompt instead of an achievement. Achievements 8 and 12
      // use icon 3074, and all others use 3073.
      if(index != -1) {
         switch(index) {
         case 8:
         case 12:
            achievementIcon.animId = 3074;
            break;
         default:
            achievementIcon.animId = 3073;
         }

         Integer[] args = new Integer[]{new Integer(maxCounts[index])};
         MenuScreen2.showTwoLineMessage(MenuScreen2.textBoxes[0], FontManager.formatMessage(ConfigLoader.get(GameConstants.achievementTextKeys[index]), (Object[])args));
         startShake(buttonRects[index][0], buttonRects[index][1], buttonRects[index][2], buttonRects[index][3], 0, dx, dy);
      } else {
         MenuScreen2.showTwoLineMessage(MenuScreen2.textBoxes[0], ConfigLoader.get("ACH_CHOOSE"));
      }

   }
}
