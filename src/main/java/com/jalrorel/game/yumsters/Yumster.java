/*
 * Runs every board unit (food cells, queue pieces and creatures) as one mutable object whose
 * behaviour branches on kindCode and then on state. Each update() step advances the timers, then a
 * cell runs its food life cycle (tapped bonus, growth, clearing, flight into a mouth), while a
 * player creature runs the press, drag and release loop that builds a combo and walks it. Cells
 * and creatures meet through the static GameBoard grid, the combo lists and the shapes' paths. The
 * marked flag on a cell ties them together: once set, no creature can choose that food. The box
 * table and flushTaken are static, so every unit shares them.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A unit of the board. kindCode tells what it is: 3 a board cell that holds food, 5 a piece of
 * the queue (its posX/posY carry 10 fraction bits), the level's creatures, gates, pickups and
 * regions use the other kinds. Board units keep pixel positions.
 * Cells: state 0 empty, 1 holds food, 2 food on its way to a creature (unmarked: blown up). Queue pieces: 0 free,
 * 1 in the chain, 2 eaten up and ready to be taken, 3 taken (it flies off). Creatures: 0 waiting, 2 held
 * while the player draws its path over food, 3 walking that path and eating the food.
 * stats: [0] type id (a cell: the food's layer), [1] food layer eaten (a queue piece: its
 * amount), [2] a queue piece's kind (a cell: 1 for the covered parts of a large food), [7] the
 * creature's shape index (a queue piece: its gap), [16]/[17] effect origin, [31] a bonus waits
 * in the cell, [42] food kind, [48] the food counts, [57]/[58] the creature's mouth, [74] combo
 * factor, [84] the level's flag byte.
 */
public final class Yumster {
    /**
     * Each constructor takes the next value as its uid, so uids rise in creation order; groupOwner
     * borrows them to tag the parts of one large food.
     */
    public static int nextId;
    /**
     * Box table of /objectBBox: typeData[t][v] belongs to typeIds[t] and variantIds[t][v].
     */
    public static int[] typeIds = new int[0];
    /**
     * Parallel to typeIds: row t lists the variant ids of type t in file order, and typeData[t]
     * has one row per entry here.
     */
    public static int[][] variantIds = new int[0][];
    public static short[][][] typeData = new short[0][][];

    /**
     * Milliseconds, so ten 40 ms steps. It is how long new food is drawn at its queue piece, and
     * also how long an unmarked cell in state 2 waits before it clears.
     */
    private static final int GROW_TIME = 400;
    /**
     * uid of the last cell that got a whole food; each part cell placed after it copies this as
     * its groupId, so a large food must be spawned head first.
     */
    private static int groupOwner;
    /**
     * draw() hides the unit during alternate 120 ms windows while this runs down, so a flash lasts
     * 25 steps.
     */
    private static final int FLASH_TIME = 1000;
    // pixels a creature moves per step
    private static final int STEP = 4;
    // sound of each bonus slot: x2, fulleat, conveyer_stop, turnover, recolor, spray, defrost
    private static final int[] BONUS_SOUNDS = {10, 12, 9, 14, 15, 13, 11};
    // the flush bonus is taken and waits for the creature the player picks next
    private static boolean flushTaken;

    /**
     * Slot meanings depend on kindCode, as listed above; most slots are only read by the board.
     */
    public int[] stats = new int[90];
    public int kindCode;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int state;
    public int palette;
    public int id;
    public int uid;
    public int groupId;
    public int layer;
    public int spriteId;
    public int frameTick;
    public int pathIndex;
    public int colorIndex;
    public boolean visible = true;
    public boolean onScreen;
    public boolean ready;
    public boolean awake = true;
    public Yumster target;
    public SpriteAnimation sprite;
    public SpriteAnimation overlaySprite;
    public SpriteAnimation shadow;
    public ParticleEmitter effect;
    public FixedPoint[][] waypoints;
    public int[] partModes;

    private boolean marked;
    private boolean affected;
    private boolean celebrating;
    private boolean player;
    /**
     * Milliseconds since the last setState; update() adds 40 per step, and the growth and blast
     * timers compare against it.
     */
    private int stateTime;
    private int flashTime;
    private int destX;
    private int destY;
    /**
     * Drawn position of flying food. It is kept apart from posX/posY so the cell stays at its grid
     * place while its food moves.
     */
    private int flyX;
    private int flyY;
    /**
     * Index into the combo of the food the walking creature is heading for; it is reset when the
     * creature is picked up.
     */
    private int eaten;
    // the layer a creature eats when no flush bonus has given it another
    private int ownLayer;
    private final FixedPoint position = new FixedPoint();

    /**
     * Stores the kind also as the draw layer, loads the sprite if its section is present, and
     * builds a one-rectangle hit shape; a width or height of 0 falls back to one tile.
     */
    public Yumster(int id, int x, int y, int width, int height, int flags, int kind) {
        this.uid = nextId++;
        this.id = id;
        this.spriteId = id;
        this.stats[0] = id;
        this.stats[84] = flags;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.kindCode = kind;
        // the board draws its cells (3) and keys (2) by layer
        this.layer = kind;
        this.effect = new ParticleEmitter();
        this.effect.level = this;
        refresh();
        setBounds();
    }

    /**
     * Reads the box table: u1 type count, then per type s4 id, u1 variant count, and per variant
     * s4 id, u1 n and n shorts. A missing file leaves the table empty.
     */
    public static void loadBoxTable(String path) {
        // With no resource the method returns early, so the table from any earlier call stays in
        // place.
        InputStream in = ResourceLoader.openResource(path);
        if (in == null) {
            return;
        }
        try {
            DataInputStream data = new DataInputStream(in);
            // Counts are unsigned bytes, so the file holds at most 255 types, 255 variants per
            // type and 255 shorts per variant.
            int types = data.readUnsignedByte();
            int[] ids = new int[types];
            int[][] variants = new int[types][];
            short[][][] boxes = new short[types][][];
            for (int t = 0; t < types; t++) {
                ids[t] = data.readInt();
                variants[t] = new int[data.readUnsignedByte()];
                boxes[t] = new short[variants[t].length][];
                for (int v = 0; v < variants[t].length; v++) {
                    variants[t][v] = data.readInt();
                    boxes[t][v] = new short[data.readUnsignedByte()];
                    for (int i = 0; i < boxes[t][v].length; i++) {
                        boxes[t][v][i] = data.readShort();
                    }
                }
            }
            // The three arrays are swapped in together only after a full read, so their lengths
            // always match.
            typeIds = ids;
            variantIds = variants;
            typeData = boxes;
        } catch (java.io.IOException e) {
            // a short file keeps the table read so far out
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    /**
     * An id keeps a section index above bit 10 and an entry in the low 10 bits; for example 2051
     * is section 2, entry 3. Negative ids, such as a large food's parts (-1), fail, so those units
     * get no sprite.
     */
    private static boolean isLoaded(int animId) {
        long[][][][] frames = SpriteAnimation.frameData;
        return animId >= 0 && frames != null && (animId >> 10) < frames.length && frames[animId >> 10] != null
                && (animId & 0x3ff) < frames[animId >> 10].length;
    }

    /**
     * The hit shape: one rectangle part over the unit's box.
     */
    private void setBounds() {
        int w = width > 0 ? width : GameBoard.tileSize;
        int h = height > 0 ? height : GameBoard.tileSize;
        // Corners run clockwise from the top-left of the box, in the same units as posX/posY.
        waypoints = new FixedPoint[][]{{new FixedPoint(posX, posY), new FixedPoint(posX + w, posY),
                new FixedPoint(posX + w, posY + h), new FixedPoint(posX, posY + h)}};
        partModes = new int[]{1};
        pathIndex = 0;
    }

    /**
     * Returns the unit to its start state for a level run; only kind 4 starts ready.
     */
    public final void init() {
        state = 0;
        stateTime = 0;
        frameTick = 0;
        flashTime = 0;
        visible = true;
        awake = true;
        onScreen = false;
        marked = false;
        affected = false;
        celebrating = false;
        target = null;
        ready = kindCode == 4;
        // the level's sprite sections load after the units are made
        refresh();
        // A cell takes its place in the board grid.
        if (kindCode == 3) {
            // rowAt leaves the column in the static field, so it must be read right away, before
            // any other rowAt call.
            Yumster[] row = rowAt(posX, posY);
            if (row != null) {
                row[column] = this;
            }
        }
    }

    /**
     * Turns a unit into a player creature: its layer goes into both stats[1] and ownLayer, and
     * planPath seeds its shape's path with its position.
     */
    public final void initPlayer(int id, int shape, int food, int factor) {
        this.id = id;
        stats[0] = id;
        stats[7] = shape;
        stats[1] = food;
        // a creature wears the colour of the food it eats
        palette = food;
        ownLayer = food;
        stats[74] = factor;
        spriteId = id;
        refresh();
        player = true;
        state = 0;
        // Static, so setting up any creature drops a flush bonus that was taken but not yet used.
        flushTaken = false;
        planPath();
        // The mouth starts at the top-left corner; the first update() moves it to the top centre.
        stats[57] = posX;
        stats[58] = posY;
    }

    /**
     * Builds a new animation each time, which restarts it; when the section is not loaded the
     * sprite is null, and draw() then skips it.
     */
    public final void refresh() {
        sprite = isLoaded(spriteId) ? new SpriteAnimation(spriteId) : null;
        if (sprite != null) {
            sprite.setPaletteIndex(palette);
        }
    }

    /** Draws the current sprite with the given palette from now on, without restarting it. */
    private void setPalette(int value) {
        palette = value;
        if (sprite != null) {
            sprite.setPaletteIndex(value);
        }
    }

    /**
     * Resetting stateTime and frameTick makes the timed checks count from this change. State 0
     * also drops marked and target, which makes a cell choosable again.
     */
    public final void setState(int s) {
        state = s;
        stateTime = 0;
        frameTick = 0;
        if (s == 0) {
            marked = false;
            target = null;
        }
        if (sprite != null) {
            sprite.reset();
        }
        GameBoard.markDirty(this);
    }

    public final boolean isIdle() {
        return state == 0;
    }

    public final boolean isMarked() {
        return marked;
    }

    public final boolean isAffected() {
        return affected;
    }

    public final void setAffected(boolean on) {
        affected = on;
    }

    /**
     * Puts food of the given kind into this cell; part marks the covered cells of a large food.
     */
    public final void setSpawnMode(int kind, boolean large, boolean part) {
        // stats[48] = 1 makes the food count and stats[31] = 0 clears any bonus, so a refilled
        // cell never keeps an old bonus.
        stats[42] = kind;
        stats[2] = part ? 1 : 0;
        stats[48] = 1;
        stats[31] = 0;
        // The layer and palette come from costBytes by kind; a kind past the table keeps the old
        // layer.
        if (GameBoard.costBytes != null && kind < GameBoard.costBytes.length) {
            stats[0] = palette = GameBoard.costBytes[kind];
        }
        if (GameBoard.destroyedIds != null && kind < GameBoard.destroyedIds.length) {
            id = GameBoard.destroyedIds[kind];
            // A part cell gets sprite -1 and draws nothing, while the head of a large food uses
            // the id after the plain one.
            spriteId = part ? -1 : id + (large ? 1 : 0);
        }
        // the covered parts of a large food join the group of the cell placed just before them
        if (!part) {
            groupOwner = uid;
        }
        groupId = groupOwner;
        refresh();
        // setState(1) ends the method and zeroes stateTime, which starts the growth timer.
        marked = false;
        affected = false;
        setState(1);
    }

    /**
     * The food grows out of the given queue piece: it is drawn from there until it has grown.
     */
    public final void growFrom(Yumster piece) {
        // updateCell clears target after GROW_TIME in state 1. Until then choose() skips the cell
        // and draw() shows the food at the piece's screen position.
        target = piece;
    }

    /**
     * Changes kind and layer in place; setPalette recolours the sprite without restarting it.
     */
    public final void setFoodKind(int owner) {
        stats[42] = owner;
        if (GameBoard.costBytes != null && owner < GameBoard.costBytes.length) {
            stats[0] = GameBoard.costBytes[owner];
            setPalette(stats[0]);
        }
        GameBoard.markDirty(this);
    }

    /**
     * An empty cell shows the bonus of the given slot (state 7) until a tap takes it.
     */
    public final void setBonus(int bonus) {
        // stats[22] is the slot index into both bonusIds and BONUS_SOUNDS, so it must lie within 0
        // to 6 for the tap to play its sound.
        stats[31] = 1;
        stats[22] = bonus;
        spriteId = GameBoard.bonusIds[bonus];
        refresh();
        setState(7);
    }

    /**
     * A queue piece takes type and amount; its value is ten points per unit.
     */
    public final void setFruit(int type, int amount) {
        // The value is ten per unit: an amount of 3 gives stats[0] = 30.
        stats[2] = type;
        stats[1] = amount;
        stats[0] = amount * 10;
        stats[7] = 0;
        if (GameBoard.destroyedIds != null && type < GameBoard.destroyedIds.length) {
            spriteId = GameBoard.destroyedIds[type];
            palette = GameBoard.costBytes[type];
        }
        refresh();
        setState(1);
    }

    /**
     * Stores the values as given; for a queue piece they must already carry 10 fraction bits.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getScreenX() {
        // Drops the 10 fraction bits: posX 5120 gives 5.
        return posX >> 10;
    }

    /**
     * Returns one shared FixedPoint that is refilled on every call, so a caller that keeps it sees
     * later values.
     */
    public final FixedPoint getPosition() {
        position.set(stats[57], stats[58]);
        return position;
    }

    /**
     * The food flies to (x, y), where the creature eats it.
     */
    public final void moveTo(int x, int y) {
        // marked = true tells updateCell that state 2 is a flight, not a blast; the flight starts
        // from the cell's own place.
        marked = true;
        destX = x;
        destY = y;
        flyX = posX;
        flyY = posY;
        setState(2);
    }

    /**
     * A taken queue piece flies up four pixels a step and is free once it has left the screen.
     */
    public final void advance() {
        // 4 << 10 is four pixels in fixed point; the piece is freed once its top is a full tile
        // above the screen.
        posY -= 4 << 10;
        if ((posY >> 10) < -GameBoard.tileSize) {
            setState(0);
        }
    }

    /**
     * Eaten food of its kind wears a queue piece down; once nothing is left it is ready to be
     * taken for its points.
     */
    public final void hit(int damage) {
        // Clamps at zero: an amount of 2 hit for 3 becomes 0, and the piece turns ready (state 2).
        stats[1] -= damage;
        if (stats[1] <= 0) {
            stats[1] = 0;
            setState(2);
        }
    }

    /**
     * True when this creature's box covers the cell.
     */
    public final boolean hitsPart(Yumster cell, int kind) {
        // The boxes are half-open, so touching edges do not count. The creature's box is at least
        // a tile each way and the cell's is one tile.
        int size = GameBoard.tileSize;
        return cell != null && cell.posX < posX + Math.max(width, size) && posX < cell.posX + size
                && cell.posY < posY + Math.max(height, size) && posY < cell.posY + size;
    }

    /**
     * Takes the leader's layer and colour. A walking creature (state 3) stops and waits, and
     * setState(0) clears its target.
     */
    public final void adoptCreature(Yumster leader) {
        stats[1] = leader.stats[1];
        setPalette(leader.palette);
        target = null;
        if (state == 3) {
            setState(0);
        }
    }

    public final void flashOn() {
        flashTime = FLASH_TIME;
    }

    /**
     * While celebrating, a creature shows its overlay even after it has played.
     */
    public final void setCelebrating(boolean on) {
        celebrating = on;
        GameBoard.markDirty(this);
    }

    public final void startEffect() {
        // The effect is placed at the centre of the unit's box.
        effect.setup(posX + (width >> 1), posY + (height >> 1), 0, 4, null);
        effect.start();
    }

    public final void showEffect(int animId) {
        // Replaces the overlay with a one-shot animation; an id that is not loaded clears it.
        overlaySprite = isLoaded(animId) ? new SpriteAnimation(animId) : null;
        if (overlaySprite != null) {
            overlaySprite.playOnce = true;
        }
    }

    public final void setAnimation(int index) {
        // Keeps the section bits of spriteId and swaps the entry: spriteId 2051 with index 5 gives
        // 2053. An id that is not loaded keeps the current sprite.
        int animId = (spriteId & ~0x3ff) | index;
        if (isLoaded(animId)) {
            sprite = new SpriteAnimation(animId);
            sprite.playOnce = true;
            sprite.setPaletteIndex(palette);
        }
    }

    /**
     * One 40 ms step.
     */
    public final void update() {
        frameTick++;
        stateTime += 40;
        if (flashTime > 0) {
            flashTime -= 40;
        }
        // The emitter is stepped only while it runs or fades out.
        if (effect.active || effect.fading) {
            effect.update();
        }
        if (kindCode == 3) {
            updateCell();
        } else if (player) {
            walk();
        }
        // Cells and queue pieces keep no mouth; other units follow their box's top centre, e.g.
        // posX 100 and width 40 give stats[57] = 120.
        if (kindCode != 5 && kindCode != 3) {
            stats[57] = posX + (width >> 1);
            stats[58] = posY;
        }
    }

    private void updateCell() {
        // A tap counts only on a cell showing a bonus (state 7), anywhere inside its tile.
        if (state == 7 && Input.pointerPressed && covers(this, Input.pointer.posX, Input.pointer.posY)) {
            // a tapped bonus plays its sound (GameEngine's bonus_* clips) and acts
            GameBoard.playSound(BONUS_SOUNDS[stats[22]], 0);
            // The bonus mark is dropped before the cell returns to empty.
            stats[31] = 0;
            setState(0);
            // the flush bonus acts once the player picks the creature that leads it (walk)
            if (stats[22] == 4) {
                flushTaken = true;
            } else {
                GameBoard.onFlagTriggered(GameBoard.bonusIds[stats[22]]);
            }
        }
        // Growth is over: the food is now drawn at its own cell and can be chosen.
        if (state == 1 && target != null && stateTime >= GROW_TIME) {
            target = null;
            GameBoard.markDirty(this);
        }
        // A cell flagged through setAffected while it holds food clears within one step and wears
        // the queue down.
        if (state == 1 && affected) {
            affected = false;
            clear();
        } else if (state == 2 && marked) {
            // the food moves a quarter of the way each step and is eaten on arrival
            int dx = destX - flyX;
            int dy = destY - flyY;
            if (Math.abs(dx) + Math.abs(dy) < 4) {
                marked = false;
                clear();
            } else {
                // Traced for dx = 100: flyX moves 25, then 18, then 14 and so on. The flight ends
                // once |dx| + |dy| drops below 4, before a shift of zero could stall it.
                flyX += dx >> 2;
                flyY += dy >> 2;
            }
        } else if (state == 2 && stateTime >= GROW_TIME) {
            // blown up by a sapper's blast (GameBoard.scoreCombo): its food is gone
            if (stats[48] != 0) {
                clear();
            } else {
                setState(0);
            }
        }
    }

    /**
     * The callbacks run first, while the cell still holds its food and state, and only then is it
     * emptied.
     */
    private void clear() {
        GameBoard.wearQueue(this);
        GameBoard.onPieceCleared(this);
        stats[48] = 0;
        setState(0);
    }

    /**
     * The player's hand. A press on a waiting creature picks it (GameBoard.heldCreature); dragging over
     * food of its layer adds the food to its combo, each next to the one before; the release
     * sends it along the combo, eating each food on arrival. Then the combo is scored and it
     * waits again. Its shape's path holds the way: its position, then the food chosen.
     */
    private void walk() {
        // The combo list is chosen by the shape index in stats[7].
        ObjectList combo = GameBoard.combos[stats[7]];
        if (state == 0 && stats[1] != ownLayer && !GameBoard.activeFlags[4]) {
            // the flush bonus is over: it eats its own layer again
            stats[1] = ownLayer;
            setPalette(ownLayer);
        }
        // Only one creature can be held: a press is ignored while GameBoard.heldCreature is set.
        if (state == 0 && GameBoard.heldCreature == null && Input.pointerPressed && covers(this, Input.pointer.posX, Input.pointer.posY)) {
            GameBoard.trackObject(this);
            // held: the board keeps it as heldCreature while [45] is set
            stats[45] = 1;
            // A fresh combo: eaten returns to 0 and the path restarts at the creature's position.
            combo.reset();
            eaten = 0;
            planPath();
            if (flushTaken) {
                // the others and the food on the board take its layer; the combos they drop free their food
                flushTaken = false;
                GameBoard.onFlagTriggered(GameBoard.bonusIds[4]);
                GameBoard.applyFlush(this);
                for (Yumster[] row : GameBoard.grid) {
                    for (Yumster cell : row) {
                        if (cell != null && cell.state == 1) {
                            cell.marked = false;
                        }
                    }
                }
            }
            // State 2 is held: from the next step on, drags are handled by choose().
            setState(2);
        } else if (state == 2) {
            choose(combo);
            if (Input.pointerReleased) {
                stats[45] = 0;
                GameBoard.untrackObject(this);
                // A release with an empty combo just returns to waiting, and nothing is scored.
                setState(combo.size > 0 ? 3 : 0);
                if (combo.size > 0) {
                    // it starts eating: the sound, and a super creature's effect
                    GameBoard.activateBonus(this);
                }
            }
            // A held creature does no walking in the step it is dragged.
            return;
        }
        if (state != 3) {
            return;
        }
        // The food at index eaten in the combo; null once all are done, which scores the combo.
        target = combo.get(eaten, false);
        if (target == null) {
            GameBoard.scoreCombo(this);
            combo.reset();
            setState(0);
            return;
        }
        int dx = target.posX - posX;
        int dy = target.posY - posY;
        // Food that is no longer in state 1, for example blown up meanwhile, is skipped rather
        // than walked to.
        if (target.state != 1) {
            eaten++;
        } else if (Math.abs(dx) <= STEP && Math.abs(dy) <= STEP) {
            posX = target.posX;
            posY = target.posY;
            target.moveTo(posX, posY);
            eaten++;
            if (eaten == combo.size) {
                // scored while the last food is in its mouth: a sapper's blast centres on it
                GameBoard.scoreCombo(this);
                combo.reset();
                setState(0);
            }
        } else {
            // Each axis moves at most STEP: dx 10 and dy -2 move by +4 and -2.
            posX += Math.max(-STEP, Math.min(STEP, dx));
            posY += Math.max(-STEP, Math.min(STEP, dy));
        }
        // target holds only for this step; the next step reads the combo again.
        target = null;
    }

    /**
     * Adds the food under the pointer to the combo when it is of this creature's layer, not yet
     * chosen, and next to the food chosen last (the first may lie anywhere).
     */
    private void choose(ObjectList combo) {
        // Only a press or drag picks food, so a pointer that merely rests picks nothing.
        if (!Input.pointerPressed && !Input.pointerDragged) {
            return;
        }
        Yumster last = combo.get(0, true);
        // Scans from the last row and column back, taking the first match, so at most one food
        // joins per step.
        for (int row = GameBoard.grid.length - 1; row >= 0; row--) {
            for (int col = GameBoard.grid[row].length - 1; col >= 0; col--) {
                Yumster cell = GameBoard.grid[row][col];
                // Part cells (stats[2]), growing food (target) and food that no longer counts are
                // left out, as is food whose layer differs from stats[1].
                if (cell != null && cell.kindCode == 3 && cell.state == 1 && !cell.marked && cell.target == null
                        && cell.stats[2] == 0 && cell.stats[48] != 0 && cell.stats[0] == stats[1]
                        && covers(cell, Input.pointer.posX, Input.pointer.posY)
                        && (last == null || Math.max(Math.abs(cell.posX - last.posX), Math.abs(cell.posY - last.posY)) <= GameBoard.tileSize)) {
                    cell.marked = true;
                    combo.add(cell);
                    // The shape's path gets the food's top-left point, following the creature's
                    // start.
                    Animation path = GameBoard.shapes[stats[7]].path;
                    path.add(new FixedPoint(cell.posX, cell.posY));
                    return;
                }
            }
        }
    }

    /**
     * A half-open box, at least one tile in each direction, so small units still take taps across
     * a whole tile.
     */
    private static boolean covers(Yumster unit, int x, int y) {
        int size = GameBoard.tileSize;
        return x >= unit.posX && x < unit.posX + Math.max(unit.width, size) && y >= unit.posY && y < unit.posY + Math.max(unit.height, size);
    }

    private void planPath() {
        // Without the shape the path is left alone.
        if (GameBoard.shapes == null || stats[7] >= GameBoard.shapes.length || GameBoard.shapes[stats[7]] == null) {
            return;
        }
        Animation path = GameBoard.shapes[stats[7]].path;
        path.reset();
        path.add(new FixedPoint(posX, posY));
        if (target != null) {
            path.add(new FixedPoint(target.posX, target.posY));
        }
    }

    /**
     * Out-value of rowAt, shared by every caller.
     */
    private static int column;

    /**
     * The grid row holding the board point (x, y), with its column left in column; null off the
     * grid. Rows follow y in the 9x6 grid and x in the 6x9 one, as in GameBoard.moveUnitCell.
     */
    private static Yumster[] rowAt(int x, int y) {
        // Row and column come from the offset to centerPoint divided by the tile: with tile 32 and
        // origin (10,20), point (75,90) gives row 2 and column 2.
        if (GameBoard.grid == null || GameBoard.tileSize <= 0) {
            return null;
        }
        FixedPoint origin = GameBoard.centerPoint != null ? GameBoard.centerPoint : new FixedPoint();
        int row = (y - origin.posY) / GameBoard.tileSize;
        int col = (x - origin.posX) / GameBoard.tileSize;
        if (!GameBoard.enabled) {
            int swap = row;
            row = col;
            col = swap;
        }
        // Integer division truncates toward zero, so a point up to one tile left of or above the
        // origin would land in row or column 0; the explicit origin checks exclude it.
        if (x < origin.posX || y < origin.posY || row >= GameBoard.grid.length || col >= GameBoard.grid[row].length) {
            return null;
        }
        column = col;
        return GameBoard.grid[row];
    }

    private static Yumster cellAt(int x, int y) {
        Yumster[] row = rowAt(x, y);
        Yumster cell = row != null ? row[column] : null;
        // Only board cells are returned; any other unit in that slot reads as null.
        return cell != null && cell.kindCode == 3 ? cell : null;
    }

    /**
     * layer -1 draws everything; 0 the unit itself, 1 a cell's food, 2 and 3 what lies on top.
     */
    public final void draw(Graphics g, int layer) {
        // Hidden while flashTime / 120 is even: at 1000 the result is 8 and the unit is hidden, at
        // 880 it is 7 and the unit is shown, in windows of three steps.
        if (!visible || flashTime > 0 && flashTime / 120 % 2 == 0) {
            return;
        }
        // Queue pieces keep fixed-point positions; all other units keep pixels.
        int x = kindCode == 5 ? posX >> 10 : posX;
        int y = kindCode == 5 ? posY >> 10 : posY;
        if (kindCode == 3) {
            // A cell draws only its food, and only on layer 1 or a full draw; empty cells draw
            // nothing.
            if ((layer == 1 || layer < 0) && state != 0 && sprite != null) {
                if (target != null) {
                    // still growing out of its queue piece
                    x = target.posX >> 10;
                    y = target.posY >> 10;
                } else if (state == 2) {
                    x = flyX;
                    y = flyY;
                }
                sprite.drawAt(g, x, y);
            }
            return;
        }
        // The unit's own sprite belongs to layer 0, or to a full draw.
        if (layer <= 0 && sprite != null) {
            sprite.drawAt(g, x, y);
        }
        // a creature's overlay comes with drawSprite
        if ((layer < 0 || layer >= 2) && !player && overlaySprite != null && overlaySprite.playing) {
            overlaySprite.drawAt(g, x, y);
        }
    }

    /**
     * A separate pass for a creature's overlay; while celebrating it keeps showing after the
     * animation has stopped.
     */
    public final void drawSprite(Graphics g) {
        if (visible && player && overlaySprite != null && (celebrating || overlaySprite.playing)) {
            overlaySprite.drawAt(g, posX, posY);
        }
    }
}
