/*
 * Builds and runs the game's menu screens from shared static state. Each show method calls
 * resetState, appends items through addButton, addTextLabel, addSpriteItem or createImageLabel,
 * and may link them into grid groups. It then positions them with layoutScreen or by hand and
 * starts a slide with setScrollDirection. handleInput runs once per frame: it moves focus,
 * advances slides and list scrolls, and when a slide-out ends it passes the focused id to
 * handleMenuAction, which opens another screen or changes engine state. paint draws the background
 * frame, group boxes, items and particles from the same arrays, so a screen must be fully built
 * and laid out before the next paint.
 */
package com.jalrorel.game.yumsters;

public final class MenuScreen2 {
    /**
     * Height of the area the menu is centred in. resetState sets it to the screen height, screens
     * with a header subtract topMargin, and layoutScreen shrinks it further when the content must
     * scroll.
     */
    public static int viewHeight;
    /**
     * Width available to layout; resetState sets it to the screen width, and wrapping labels and
     * groups are capped by it.
     */
    public static int viewWidth;
    /**
     * Picked by setScrollDirection: 0 slides the whole content vertically, 1 slides even-indexed
     * items in from the left and odd ones from the right.
     */
    public static int scrollMode;
    /**
     * True when the records screens concern survival; stored by showRecordsMenu so
     * switchScreen(21) and handleMenuAction rebuild the same variant.
     */
    public static boolean survivalRecords;
    /**
     * When true, static parts (frame fill, group boxes, label frames) are drawn once into
     * backBuffer and paint copies that image; the screens built here all leave it false.
     */
    public static boolean prerendered;
    /**
     * Id of the wrapping label that key scrolling in inputState 1 moves; paintLabelItem claims it
     * for the first overflowing label in key mode, and resetState sets it to -1.
     */
    public static int pendingItem;
    /**
     * Set by layoutScreen when content is taller than the view; turns on the scroll arrows,
     * clipping, the visibility test for buttons and page scrolling by taps.
     */
    public static boolean scrollable;
    /**
     * Y positions of the down and up scroll arrows, computed by layoutScreen for scrollable
     * screens.
     */
    public static int scrollBottomY;
    public static int scrollTopY;
    /**
     * Direction of a list scroll (inputState 3): true moves content down toward a larger offsetY;
     * it also decides which overshoot test ends the scroll.
     */
    public static boolean scrollBackward;
    /**
     * Per-screen scratch values whose meaning depends on screenId: label indices of the option
     * toggles (10), help topic, page and arrow geometry (28), tally targets and steps (4), and
     * item indices (6, 32). resetState drops it.
     */
    public static int[] layoutParams;
    /**
     * Grid per group: itemGroups[g][col][row] holds an index into items, or -1 for an empty cell.
     */
    public static int[][][] itemGroups;
    /**
     * Per group: [0] x, [1] y, [2] width, [3] height, [4] set cell width or 0 for content-sized,
     * [5] set cell height or 0, [6] spacing, [7] box frame or -1 for no box.
     */
    public static int[][] groupInfo;
    /**
     * Number of items placed in groups. layoutScreen subtracts it from itemCount so that only free
     * items get their own vertical gap.
     */
    public static int linkedItemCount;
    public static int groupCount;
    /**
     * Groups whose member items paint skips; the level screen uses it to hide either the stats or
     * the description.
     */
    public static boolean[] groupHidden;
    /**
     * Animated sprites that kind-3 items added with frame index -1 point at through item[5]. The
     * screen builder must allocate enough slots before calling addSpriteItem.
     */
    public static SpriteAnimation[] sprites;
    public static int spriteCount;
    /**
     * Content-sized image with the prerendered static parts; null unless renderBackBuffer has run
     * since the last resetState.
     */
    private static Glyph backBuffer;
    /**
     * Horizontal screen offset of the content; item x values are relative to it.
     */
    public static int offsetX;
    private static Graphics backGraphics;
    /**
     * Vertical screen offset of the content. Slides animate it, and list scrolling moves it toward
     * scrollTarget.
     */
    public static int offsetY;
    /**
     * Content size. layoutScreen fills it only while both values are still 0, so screens that set
     * it by hand keep their values.
     */
    public static int contentWidth;
    public static int contentHeight;
    /**
     * Current screen number, tested by input, layout and painting to choose per-screen behaviour;
     * -1 after resetState.
     */
    public static int screenId;
    /**
     * Screen shown before the last switchScreen call; switchScreen(32) reads it so it does not ask
     * to sync again right after screens 38 or 19.
     */
    public static int previousScreen;
    /**
     * Tile size used for the background frame and for rounding layout sizes; 0 after resetState
     * until layoutScreen sets it.
     */
    public static int frameTileSize;
    /**
     * Id (item[4]) of the item being pressed or about to be activated; -1 when none.
     */
    public static int focusedItem;
    /**
     * Id of the highlighted item. When it equals focusedItem once select is released, handleInput
     * activates that item.
     */
    public static int selectedItem;
    /**
     * Index into items of the key-navigation focus, unlike the two id fields above.
     */
    public static int focusIndex;
    public static int inputState; // 1 = text scrolling, 2 = transition, 3 = list scrolling
    /**
     * Pointer position from the end of the previous frame; a text drag in inputState 1 moves by
     * the difference from it.
     */
    public static int touchX;
    public static int touchY;
    public static int itemCount;
    /**
     * Counts items added by addButton, addSpriteItem and createImageLabel; addTextLabel does not
     * increase it.
     */
    public static int labelCount;
    /**
     * Goal offset for slides and list scrolls; in horizontal slides it is the screen-centre x that
     * items move toward.
     */
    public static int scrollTarget;
    /**
     * Pixels per frame of the current slide or scroll. Its sign also tells handleInput whether
     * content is entering (positive) or leaving (negative).
     */
    public static int scrollVelocity;
    /**
     * Screen or context to return to; handleMenuAction switches on it for OK/YES (5) and for
     * NO/CANCEL (6).
     */
    public static int backScreen;
    /**
     * Extra value a dialog hands to its YES action, such as the screen to open next, or -1 for a
     * restart.
     */
    public static int dialogResult;
    /**
     * First frame of the background box set, or -1 for none; resetState sets 1075 and layoutScreen
     * overwrites it.
     */
    public static int backgroundId;
    public static boolean redrawNeeded;
    /**
     * Set once a dialog's OK/YES handling has run; cleared by resetState.
     */
    public static boolean finished;
    /**
     * On name entry, the index of the image label holding the typed name; after showAchievement,
     * the achievement id.
     */
    public static int lastIndex;
    /**
     * Height kept free above the menu, usually the height of a header frame; layout and scroll
     * checks treat it as the top of the view.
     */
    public static int topMargin;
    // per item: [0] x, [1] y, [2] width, [3] height, [4] action id, [5] frame, [6] kind,
    // [11] group index or -1, [12] own index
    public static int[][] items = new int[50][];
    /**
     * Text drawn for each item, parallel to items; it may be null for kind-3 items.
     */
    public static String[] itemLabels = new String[50];
    /**
     * Particles spawned on presses and when the result tally ends; handleInput updates them and
     * paint draws them every frame.
     */
    public static ParticleEmitter effectLayer = new ParticleEmitter();
    /**
     * Scroll arrows. layoutScreen switches them to animations 1061/1062 when content scrolls, and
     * resetState restores 1065/1064.
     */
    public static SpriteAnimation arrowUp = new SpriteAnimation(1065);
    public static SpriteAnimation arrowDown = new SpriteAnimation(1064);
    /**
     * Passed to ServerApi.buildScoreUrl: adventureStoreKey for adventure records, survivalStoreKey for survival.
     */
    public static String adventureStoreKey = "yumsters1";
    public static String survivalStoreKey = "yumsters2";
    /**
     * Name placed in the name-entry field when switchScreen(3) builds that screen.
     */
    public static String pendingName = null;
    /**
     * When true, the achievement list shows BACK (id 9) instead of MENU (id 18), and the right
     * soft key picks that id.
     */
    public static boolean singleMode = false;
    /**
     * Height of arrow frame 1065, read on first use by paintLabelItem and then reused.
     */
    private static int arrowHeight = -1;
    /**
     * Message keys indexed by the error code given to showResultMessage. Negative codes use slot
     * 0, and a code past the end raises an exception there that makes the screen show the number
     * itself.
     */
    private static final String[] errorCodes = {"U_CODE_NO_CONNECT", "U_CODE_ERROR", "U_CODE_LOGIN", "U_CODE_PASSWORD", null,
            null, null, null, null, "U_CODE_ERRORE_SERVER", "U_CODE_USER_EXIST", "U_CODE_ERRORE_CLIENT",
            "U_CODE_ONLY_AUTH", null, "U_CODE_ERROR"};

    /**
     * Lists each language as a button whose id is its index in GameEngine.translationTable[1]. BACK (18)
     * is offered only once a language has been chosen. Without a language table, the menu is
     * skipped and the first-run sound question is shown directly.
     */
    private static void showLanguageMenu() {
        // If a language was already active, picking one returns to this screen (options) through
        // handleInput.
        backScreen = 10;
        if (GameEngine.translationTable == null) {
            resetState();
            screenId = 9;
            showConfirm(ConfigLoader.get("SOUND_Q"), 9);
        } else {
            if (GameEngine.hasVectorFonts) {
                FontManager.setVectorFlagsExcept(true, 5);
            }
            for (int i = 0; i < GameEngine.translationTable[1].length; i++) {
                addButton(i, 1057, GameEngine.translationTable[1][i], 1, true, 1);
            }
            if (SaveProfile.activeIndex != -1) {
                addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
            }
            prerendered = false;
            // Outside engine state 2, a header strip as tall as frame 22529 is kept above the
            // list.
            if (GameEngine.state != 2) {
                topMargin = SpriteAnimation.getFrameHeight(22529, 0);
                viewHeight = GameScreen.screenHeight - topMargin;
            }
            layoutScreen(-1);
            // Language buttons slide in from alternating sides instead of from the top.
            setScrollDirection(1, true);
        }
    }

    /**
     * Narrows an over-wide content-sized group to the view. The target is viewWidth minus half the
     * group's tile width, and what remains after the other columns goes in equal shares to columns
     * holding a wrapping text label. Example: view 240, tile 16 gives a target of 232; with
     * columns 60, 100 and 120 where only the third wraps, it gets 232 − 160 = 72. Groups that
     * already fit, or that have a set cell width, come back unchanged.
     */
    private static int adjustGroupWidth(int groupIdx, int[] colWidths, int totalWidth) {
        if (totalWidth > viewWidth && groupInfo[groupIdx][4] == 0) {
            totalWidth = viewWidth - (SpriteAnimation.getFrameWidth(groupInfo[groupIdx][7] + 7, 0) >> 1);
            int[][] group = itemGroups[groupIdx];
            boolean[] stretch = new boolean[colWidths.length];
            int stretchCount = 0;
            int remaining = totalWidth;
            // A column stretches if any of its cells is a wrapping label (kind 1 with [15] = 1);
            // the break only ends the scan of that column's rows.
            for (int col = 0; col < group.length; col++) {
                for (int row = 0; row < group[0].length; row++) {
                    if (group[col][row] != -1) {
                        int[] item = items[group[col][row]];
                        if (item[6] == 1 && item[15] == 1) {
                            stretch[col] = true;
                            stretchCount++;
                            break;
                        }
                    }
                }
                // Columns that do not stretch keep their width and use up part of the budget.
                if (!stretch[col]) {
                    remaining -= colWidths[col];
                }
            }
            // With no stretchable column the share is computed but assigned nowhere, so all
            // columns keep their widths.
            int newWidth = stretchCount != 0 ? remaining / stretchCount : remaining;
            for (int col = 0; col < group.length; col++) {
                if (stretch[col]) {
                    colWidths[col] = newWidth;
                }
            }
        }
        return totalWidth;
    }

    /**
     * Resizes a fixed-width framed item to whole middle tiles plus two side pieces and returns the
     * resulting width; other items return their current width. Example: width 105, side piece 8,
     * tile 12: rem = 89, 89 / 12 = 7 tiles, final width 7 × 12 + 16 = 100. Integer division rounds
     * down, so the base result is never wider than asked; screens 3, 32 and 17 then widen buttons.
     */
    private static int fitItemWidth(int[] item, int width) {
        if (item[10] != 0 && item[5] != -1) {
            if (item[5] == -1) {
                item[2] = width;
            } else {
                int rem;
                int tileWidth;
                int edgeWidth;
                // A one-frame set uses frame+7 as the middle tile and frame+3 as the side piece; a
                // multi-frame set uses frame index 1 as the tile and index 0 as the side.
                if (SpriteAnimation.frameCount(item[5]) == 1) {
                    tileWidth = SpriteAnimation.getFrameWidth(item[5] + 7, 0);
                    edgeWidth = SpriteAnimation.getFrameWidth(item[5] + 3, 0);
                    rem = width - (edgeWidth << 1);
                } else {
                    tileWidth = SpriteAnimation.getFrameWidth(item[5], 1);
                    edgeWidth = SpriteAnimation.getFrameWidth(item[5], 0);
                    rem = width - (edgeWidth << 1);
                }
                // item[7] keeps the tile count that paintTiledRow and paintGroupTiles repeat when
                // drawing.
                item[7] = rem / tileWidth;
                item[2] = item[7] * tileWidth + (edgeWidth << 1);
                // On the name-entry screen, buttons get two extra tiles.
                if (screenId == 3 && item[6] == 0) {
                    item[7] = rem / tileWidth + 2;
                    item[2] = (edgeWidth << 1) + tileWidth * item[7];
                } else if (screenId == 32 && item[6] == 0) {
                    int expand = 2;
                    do {
                        item[7] = rem / tileWidth + expand;
                        item[2] = item[7] * tileWidth + (edgeWidth << 1);
                        expand--;
                    } while (item[2] << 1 > GameScreen.screenWidth && (item[2] << 1) - GameScreen.screenWidth > 5 && expand >= 0);
                } else if (screenId == 17 && item[6] == 0 && (edgeWidth << 1) + rem < (GameScreen.screenWidth >> 1) - edgeWidth) {
                    item[7] = rem / tileWidth + 1;
                    item[2] = (edgeWidth << 1) + tileWidth * item[7];
                }
                width = item[2];
            }
        } else {
            width = item[2];
        }
        return width;
    }

    /**
     * Returns a copy in which pixels exactly equal to keyColor become a gray built from their
     * low byte with alpha 0; for instance, a low byte of 0x3c gives 0x003c3c3c. Because
     * createRGBImage is called with processAlpha true, those pixels draw as transparent. All other
     * pixels are copied unchanged.
     */
    public static final Glyph replaceColorWithGray(Glyph img, int keyColor) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] data = new int[w * h];
        img.getRGB(data, 0, w, 0, 0, w, h);
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] == keyColor) {
                data[i] = ((data[i] & 0xff) << 16) + 0 + ((data[i] & 0xff) << 8) + (data[i] & 0xff);
            }
        }
        return Glyph.createRGBImage(data, w, h, true);
    }

    /**
     * Returns the translated text of the key whose text measures widest in the given font. A later
     * text only replaces the current one when strictly wider, so ties keep the first. The result
     * is null for an empty key list or when no text has positive width.
     */
    private static String pickWidestString(String[] keys, int fontIndex) {
        int maxWidth = 0;
        String result = null;
        for (int i = 0; i < keys.length; i++) {
            if (FontManager.measureWidth(fontIndex, ConfigLoader.get(keys[i])) > maxWidth) {
                result = ConfigLoader.get(keys[i]);
                maxWidth = FontManager.measureWidth(fontIndex, result);
            }
        }
        return result;
    }

    /**
     * One frame of menu input and animation. inputState selects the mode: idle (0), text scrolling
     * (1), slide (2) or list scroll (3). Then the pointer is recorded, press particles are
     * spawned, screen 4 advances its tally, and the particles are updated. Slides that end while
     * sliding out with a focused id hand that id to handleMenuAction, which is how every button
     * finally acts.
     */
    public static final void handleInput() {
        switch (inputState) {
            // Idle: a pointer press focuses the item under it with sound and vibration, a drag
            // keeps that focus only while the finger stays on the same item, and a release over it
            // activates it. With keys, pressing select copies the highlight into focus and
            // releasing it activates.
            case 0:
                if (Input.pointerPressed) {
                    selectedItem = -1;
                    focusedItem = findItemAtTouch();
                    if (focusedItem != -1) {
                        GameBoard.playSound(21, 0);
                        AudioChannels.vibrate(100);
                    }

                    // The help pager (28) and scrollable screens act on the press itself, because
                    // handleSelection treats taps there as page arrows or page scrolling.
                    if (screenId == 28 || scrollable) {
                        handleSelection();
                    }
                } else if (Input.pointerDragged) {
                    // During a drag the highlight follows the finger; leaving the pressed item
                    // cancels the press.
                    selectedItem = findItemAtTouch();
                    if (focusedItem != selectedItem) {
                        focusedItem = -1;
                    }
                } else if (Input.pointerReleased) {
                    // Activation needs the release over the same item that was pressed.
                    if (focusedItem != -1 && focusedItem == findItemAtTouch()) {
                        selectedItem = -1;
                        handleSelection();
                    } else {
                        selectedItem = -1;
                        focusedItem = -1;
                    }
                } else if (Input.selectPressed && selectedItem != -1) {
                    focusedItem = selectedItem;
                    if (focusedItem != -1) {
                        GameBoard.playSound(21, 0);
                        AudioChannels.vibrate(100);
                    }
                } else if (!Input.selectPressed && selectedItem == focusedItem && selectedItem != -1) {
                    if (!GameEngine.keyControl) {
                        selectedItem = -1;
                    }

                    handleSelection();
                } else if (Input.downPressed) {
                    // On name entry, arrow keys move across the letter grid through
                    // handleSelection instead of this list navigation.
                    if (screenId != 3) {
                        // Vertical keys are ignored on the level screen (6) in states 6 or 9 and
                        // anywhere in state 17.
                        if ((GameEngine.state != 6 && GameEngine.state != 9 || screenId != 6) && GameEngine.state != 17) {
                            boolean wrapped = false;
                            // Wraps past the last item to the first. The skip loop goes round once
                            // at most, so a screen without a kind-0 item ends where it began.
                            if (focusIndex >= itemCount - 1) {
                                focusIndex = -1;
                                wrapped = true;
                            }

                            // Step to the next item, then keep stepping past anything that is not
                            // a kind-0 button; left limits this to one round, so a screen with no
                            // button stops wherever the round ends.
                            ++focusIndex;
                            int left = itemCount;

                            while (items[focusIndex][6] != 0 && --left > 0) {
                                if (focusIndex >= itemCount - 1) {
                                    focusIndex = -1;
                                }

                                ++focusIndex;
                            }

                            // The highlight stores the id, not the index; scrollIfNeeded then
                            // scrolls a long list so the new item is visible, jumping to an end
                            // after a wrap.
                            selectedItem = items[focusIndex][4];
                            scrollIfNeeded(wrapped);
                        }
                    } else {
                        handleSelection();
                    }
                } else if (Input.upPressed) {
                    if (screenId != 3) {
                        if ((GameEngine.state != 6 && GameEngine.state != 9 || screenId != 6) && GameEngine.state != 17) {
                            boolean wrapped = false;
                            // Mirror of the down case: before the first item it wraps to the last,
                            // then skips back past items that are not buttons.
                            if (focusIndex <= 0) {
                                focusIndex = itemCount;
                                wrapped = true;
                            }

                            --focusIndex;
                            int left = itemCount;

                            while (items[focusIndex][6] != 0 && --left > 0) {
                                if (focusIndex <= 0) {
                                    focusIndex = itemCount;
                                }

                                --focusIndex;
                            }

                            selectedItem = items[focusIndex][4];
                            scrollIfNeeded(wrapped);
                        }
                    } else {
                        handleSelection();
                    }
                } else if (Input.leftSoft) {
                    switch (screenId) {
                        case 2:
                        case 17:
                            focusedItem = 5;
                            selectedItem = 5;
                            setScrollDirection(0, false);
                            break;
                        case 3:
                            focusedItem = 5;
                            selectedItem = 5;
                            setScrollDirection(0, false);
                            break;
                        case 6:
                            // Screen 6 left key uses 13 unless intro phase 1 or engine state 9
                            // holds, where it uses 12.
                            if (GameBoard.introPhase != 1 && GameEngine.state != 9) {
                                focusedItem = 13;
                                selectedItem = 13;
                            } else {
                                focusedItem = 12;
                                selectedItem = 12;
                            }

                            // The slide-out starts only when a slot is chosen in states 9 or 6, or
                            // a level (killCount) is chosen in intro phase 1; otherwise the press
                            // is dropped.
                            if (GameBoard.activeSlot != -1 && (GameEngine.state == 9 || GameEngine.state == 6) || GameBoard.killCount != -1 && GameBoard.introPhase == 1) {
                                setScrollDirection(0, false);
                            } else {
                                focusedItem = -1;
                                selectedItem = -1;
                            }
                            break;
                        case 32:
                            // No slide starts here; with both ids equal and select up, the
                            // select-release branch activates 25 on a following frame.
                            if (MenuModel.online) {
                                focusedItem = 25;
                                selectedItem = 25;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (Input.rightSoft) {
                    switch (screenId) {
                        case 2:
                        case 17:
                            focusedItem = 6;
                            selectedItem = 6;
                            setScrollDirection(0, false);
                            break;
                        // Right soft key on name entry presses the "<" button (10), which
                        // handleSelection handles by deleting the last character.
                        case 3:
                            focusedItem = 10;
                            selectedItem = 10;
                            handleSelection();
                            break;
                        case 6:
                            if (GameBoard.introPhase == 1) {
                                focusedItem = 11;
                                selectedItem = 11;
                            } else {
                                focusedItem = 7;
                                selectedItem = 7;
                            }

                            setScrollDirection(0, false);
                            break;
                        case 32:
                            // the button that showAchievements put there: MENU, or BACK in single
                            // mode
                            if (!singleMode) {
                                focusedItem = 18;
                                selectedItem = 18;
                            } else {
                                focusedItem = 9;
                                selectedItem = 9;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (Input.leftPressed) {
                    // Left and right keys page the help text on screen 28 and move across the grid
                    // on screen 3.
                    if (screenId == 28 || screenId == 3) {
                        handleSelection();
                    }
                } else if (Input.rightPressed && (screenId == 28 || screenId == 3)) {
                    handleSelection();
                }
                break;
            // Text scroll: the label whose id is focused (or, in key mode, pendingItem) moves by
            // the finger's movement since last frame, or 10 pixels per down or up key.
            case 1:
                if (Input.pointerDragged || Input.downPressed || Input.upPressed) {
                    int idx = itemCount - 1;

                    while (idx >= 0) {
                        if (items[idx][4] != focusedItem && (!GameEngine.keyControl || pendingItem != items[idx][4])) {
                            --idx;
                            continue;
                        }

                        int deltaY = Input.pointerDragged ? Input.pointer.posY - touchY : Input.downPressed ? -10 : 10;

                        items[idx][13] += deltaY;
                        // The offset [13] is clamped to the range from box height − text height up
                        // to 0, and snaps to an end once within 3 pixels of it. Example: box 60,
                        // text 150 gives a range of −90..0, so an offset of −2 becomes 0.
                        if (items[idx][13] + 3 > 0) {
                            items[idx][13] = 0;
                        } else if (items[idx][13] - 3 < items[idx][3] - items[idx][14]) {
                            items[idx][13] = items[idx][3] - items[idx][14];
                        }
                        break;
                    }
                } else if (Input.pointerReleased) {
                    // Lifting the finger ends text scrolling and returns to idle.
                    inputState = 0;
                } else if (Input.selectPressed && GameEngine.keyControl) {
                    // In key mode select activates the highlighted item even while a label is
                    // scrolling.
                    focusedItem = selectedItem;
                    selectedItem = -1;
                    handleSelection();
                } else if (Input.leftPressed) {
                    if (screenId == 28) {
                        handleSelection();
                    }
                } else if (Input.rightPressed) {
                    if (screenId == 28) {
                        handleSelection();
                    }
                } else if (Input.leftSoft) {
                    switch (screenId) {
                        case 2:
                        case 17:
                            focusedItem = 5;
                            selectedItem = 5;
                            setScrollDirection(0, false);
                            break;
                        case 6:
                            if (GameBoard.introPhase != 1 && GameEngine.state != 9) {
                                focusedItem = 13;
                                selectedItem = 13;
                            } else {
                                focusedItem = 12;
                                selectedItem = 12;
                            }

                            if (GameBoard.activeSlot != -1 && (GameEngine.state == 9 || GameEngine.state == 6) || GameBoard.killCount != -1 && GameBoard.introPhase == 1) {
                                setScrollDirection(0, false);
                            } else {
                                focusedItem = -1;
                                selectedItem = -1;
                            }
                            break;
                        case 32:
                            if (MenuModel.online) {
                                focusedItem = 25;
                                selectedItem = 25;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (Input.rightSoft) {
                    switch (screenId) {
                        case 2:
                        case 17:
                            focusedItem = 6;
                            selectedItem = 6;
                            setScrollDirection(0, false);
                            break;
                        case 6:
                            if (GameBoard.introPhase == 1) {
                                focusedItem = 11;
                                selectedItem = 11;
                            } else {
                                focusedItem = 7;
                                selectedItem = 7;
                            }

                            setScrollDirection(0, false);
                            break;
                        case 32:
                            focusedItem = 18;
                            selectedItem = 18;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                // Slide animation. Screens 6 and 32 move a top panel through offsetY and a bottom
                // button bar (group 1) separately; other screens use scrollMode.
                switch (screenId) {
                    case 6:
                    case 32: {
                        boolean panelInPlace;
                        // The panel moves while it is above its resting place when entering, or
                        // still on screen when leaving; overshooting 0 on entry clamps it there.
                        if (offsetY < 0 && scrollVelocity > 0 || offsetY >= -groupInfo[0][3] && scrollVelocity < 0) {
                            offsetY += scrollVelocity;
                            if (offsetY > 0 && scrollVelocity > 0) {
                                offsetY = 0;
                                panelInPlace = true;
                            } else {
                                panelInPlace = false;
                            }
                        } else {
                            if (scrollVelocity > 0 && offsetY != 0) {
                                offsetY = 0;
                            }

                            panelInPlace = true;
                        }

                        boolean barInPlace;
                        if (!panelInPlace) {
                            // While the panel still moves, the bar moves twice as far per frame;
                            // with velocity 10 the bar moves 20 pixels while the panel moves 10.
                            // Entering, it rises until it sits flush with the bottom edge.
                            if (groupInfo[1][1] > GameScreen.screenHeight - groupInfo[1][3] && scrollVelocity > 0 || groupInfo[1][1] < GameScreen.screenHeight - offsetY + groupInfo[1][3] && scrollVelocity < 0) {
                                moveGroup(1, groupInfo[1][0], groupInfo[1][1] - (scrollVelocity << 1));
                                barInPlace = false;
                            } else if (scrollVelocity > 0) {
                                moveGroup(1, groupInfo[1][0], GameScreen.screenHeight - groupInfo[1][3]);
                                barInPlace = true;
                            } else {
                                barInPlace = true;
                            }
                        } else if (groupInfo[1][1] > GameScreen.screenHeight - groupInfo[1][3] && scrollVelocity > 0 || groupInfo[1][1] < GameScreen.screenHeight - offsetY + groupInfo[1][3] && scrollVelocity < 0) {
                            moveGroup(1, groupInfo[1][0], groupInfo[1][1] - scrollVelocity);
                            barInPlace = false;
                        } else {
                            if (scrollVelocity > 0) {
                                moveGroup(1, groupInfo[1][0], GameScreen.screenHeight - groupInfo[1][3]);
                            }

                            barInPlace = true;
                        }

                        // Only when both parts are settled does input return to idle.
                        if (barInPlace && panelInPlace) {
                            inputState = 0;
                            if (scrollVelocity < 0 && focusedItem != -1) {
                                // The press particles stop and keys are cleared so the activating
                                // key press does not carry into the next screen.
                                effectLayer.stop();
                                effectLayer.stop();
                                GameEngine.clearKeys();
                                handleMenuAction(focusedItem);
                                focusedItem = -1;
                            }
                        }
                        break;
                    }
                    default:
                        switch (scrollMode) {
                            case 0:
                                // Vertical slide: offsetY moves by the velocity each frame and
                                // snaps to the target once past it.
                                offsetY += scrollVelocity;
                                if (scrollVelocity > 0 && offsetY > scrollTarget || scrollVelocity < 0 && offsetY < scrollTarget) {
                                    offsetY = scrollTarget;
                                    inputState = 0;
                                    if (scrollVelocity < 0 && focusedItem != -1) {
                                        effectLayer.stop();
                                        effectLayer.stop();
                                        GameEngine.clearKeys();
                                        switch (screenId) {
                                            case 9:
                                                // On the profile list, ids below −1 are profile
                                                // buttons; once one is picked and a profile is
                                                // current, the main menu opens.
                                                if (focusedItem < -1 && SaveProfile.current != null) {
                                                    switchScreen(0);
                                                } else {
                                                    handleMenuAction(focusedItem);
                                                }
                                                break;
                                            case 12:
                                                // On the delete list any profile button asks for
                                                // confirmation, naming the profile whose index
                                                // handleSelection stored in profileToDelete; id 18
                                                // is BACK.
                                                if (focusedItem != 18) {
                                                    showConfirm(ConfigLoader.get("DELETE_PROFILE_Q") + " " + SaveProfile.get(GameEngine.profileToDelete).name + "?", 12);
                                                } else {
                                                    handleMenuAction(focusedItem);
                                                }
                                                break;
                                            default:
                                                handleMenuAction(focusedItem);
                                                break;
                                        }

                                        focusedItem = -1;
                                        Main.scene.refresh();
                                    } else if (scrollVelocity < 0) {
                                        switch (screenId) {
                                            // Transfer screen: the network task starts once the
                                            // notice has slid in, and processPendingRequest runs after
                                            // it has slid out.
                                            case 37:
                                                GameEngine.processPendingRequest();
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (scrollVelocity > 0) {
                                        switch (screenId) {
                                            case 37:
                                                GameEngine.clearKeys();
                                                GameEngine.processRequest();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            // Alternating horizontal slide; moving counts items still travelling,
                            // and the slide ends when none are.
                            case 1: {
                                int moving = 0;
                                if (scrollVelocity > 0) {
                                    for (int i = 0; i < itemCount; i++) {
                                        if (i % 2 == 0) {
                                            items[i][0] += scrollVelocity;
                                            if (items[i][0] + (items[i][2] >> 1) + offsetX >= scrollTarget) {
                                                // Entering, an item stops when its centre reaches
                                                // the screen centre and is snapped to (contentWidth
                                                // − width) / 2, since >> binds after the
                                                // subtraction. Example: content 200, width 120 gives
                                                // x 40.
                                                items[i][0] = contentWidth - items[i][2] >> 1;
                                            } else {
                                                moving++;
                                            }
                                        } else {
                                            items[i][0] -= scrollVelocity;
                                            if (items[i][0] + (items[i][2] >> 1) + offsetX <= scrollTarget) {
                                                items[i][0] = contentWidth - items[i][2] >> 1;
                                            } else {
                                                moving++;
                                            }
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < itemCount; i++) {
                                        if (i % 2 == 0) {
                                            items[i][0] += scrollVelocity;
                                            // Leaving, even items stop once fully past the left
                                            // edge and odd items once past the right edge.
                                            if (items[i][0] + items[i][2] + offsetX <= 0) {
                                                items[i][0] = -(items[i][2] + offsetX);
                                            } else {
                                                moving++;
                                            }
                                        } else {
                                            items[i][0] -= scrollVelocity;
                                            if (items[i][0] + offsetX >= GameScreen.screenWidth) {
                                                items[i][0] = GameScreen.screenWidth;
                                            } else {
                                                moving++;
                                            }
                                        }
                                    }
                                }

                                if (moving == 0) {
                                    inputState = 0;
                                    if (scrollVelocity < 0 && focusedItem != -1) {
                                        effectLayer.stop();
                                        effectLayer.stop();
                                        GameEngine.clearKeys();
                                        switch (screenId) {
                                            case 9:
                                                if (focusedItem < -1 && SaveProfile.current != null) {
                                                    switchScreen(0);
                                                } else {
                                                    handleMenuAction(focusedItem);
                                                }
                                                break;
                                            case 12:
                                                if (focusedItem != 18) {
                                                    showConfirm(ConfigLoader.get("DELETE_PROFILE_Q") + " " + SaveProfile.get(GameEngine.profileToDelete).name + "?", 12);
                                                } else {
                                                    handleMenuAction(focusedItem);
                                                }
                                                break;
                                            case 33: {
                                                // Language picked on screen 33: hadLanguage tells
                                                // whether this came from options or is the first
                                                // run.
                                                boolean hadLanguage = SaveProfile.activeIndex != -1;
                                                if (focusedItem != 18) {
                                                    SaveProfile.activeIndex = focusedItem;
                                                    // The chosen button id is the language index; its
                                                    // code from translationTable[0] selects the
                                                    // "/translate" resource, and MenuModel.reload picks
                                                    // up the new strings.
                                                    GameEngine.translations = new ConfigLoader("/translate", true, GameEngine.translationTable[0][SaveProfile.activeIndex]);
                                                    GameEngine.hasTranslations = true;
                                                    MenuModel.reload();
                                                    GameBoard.collectGarbage();
                                                }

                                                if (GameEngine.hasVectorFonts) {
                                                    FontManager.setVectorFlagsExcept(GameEngine.hasTranslations && GameEngine.defaultFont, 5);
                                                }

                                                // From options: save the choice and go back to
                                                // backScreen (10).
                                                if (hadLanguage) {
                                                    SaveProfile.save();
                                                    switchScreen(backScreen);
                                                    return;
                                                }

                                                // First run: go on to screen 34 when
                                                // SpriteAnimation.isSupported(), otherwise ask the
                                                // sound question, marked as screen 9 so its YES and
                                                // NO handling runs through backScreen 9.
                                                resetState();
                                                screenId = 9;
                                                new String(NetFlags.tables[0]);
                                                if (SpriteAnimation.isSupported()) {
                                                    switchScreen(34);
                                                } else {
                                                    int[] checksums = ConfigLoader.checksums;
                                                    new String(NetFlags.tables[0]);
                                                    // Writes SpriteAnimation.getSoftKeyCode() into slot
                                                    // 4 of ConfigLoader.checksums, as handleSelection
                                                    // also does for screen 34.
                                                    checksums[4] = SpriteAnimation.getSoftKeyCode();
                                                    showConfirm(ConfigLoader.get("SOUND_Q"), 9);
                                                }
                                                // Saved in both first-run branches so the chosen
                                                // language persists.
                                                SaveProfile.save();
                                                return;
                                            }
                                            default:
                                                handleMenuAction(focusedItem);
                                                break;
                                        }

                                        focusedItem = -1;
                                        GameEngine.clearKeys();
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                }
                break;
            // List scroll: offsetY steps toward scrollTarget, and scrollBackward decides which
            // overshoot stops it.
            case 3:
                offsetY += scrollVelocity;
                if (scrollBackward && offsetY > scrollTarget || !scrollBackward && offsetY < scrollTarget) {
                    offsetY = scrollTarget;
                    inputState = 0;
                }
                break;
            default:
                break;
        }

        // Recorded after handling so the next frame's drag delta in inputState 1 is measured from
        // here.
        touchX = Input.pointer.posX;
        touchY = Input.pointer.posY;
        // Press feedback: particles burst at the touch point, or for a select key at the centre of
        // the item at focusIndex.
        if (Input.pointerPressed || Input.selectPressed) {
            if (Input.pointerPressed) {
                GameBoard.spawnEntity(effectLayer, 0, touchX, touchY, GameBoard.random.nextInt(6));
            } else {
                GameBoard.spawnEntity(effectLayer, 0, items[focusIndex][0] + offsetX + (items[focusIndex][2] >> 1), items[focusIndex][1] + offsetY + (items[focusIndex][3] >> 1), GameBoard.random.nextInt(6));
            }

            effectLayer.start();
        }

        // Result tally on screen 4, paused during slides. Timer [0] grows by 40 per frame, so it
        // passes 250 on the seventh frame and the sprite at [1] starts playing.
        if (screenId == 4 && inputState != 2) {
            layoutParams[0] += 40;
            if (layoutParams[0] > 250 && !sprites[layoutParams[1]].playing) {
                sprites[layoutParams[1]].playing = true;
            }

            // While that sprite plays, stage [14] runs three count-ups: stage 0 adds step [12] to
            // the base label and total, stage 1 adds [13] to the round-points label and [6] to the
            // total, and stage 2 adds [7] to the total. Values are shifted left by 10 and shown
            // shifted back by paintLabelItem.
            if (sprites[layoutParams[1]].playing && layoutParams[14] <= 2) {
                switch (layoutParams[14]) {
                    case 0:
                        if (stepCounter(12, 8)) {
                            items[layoutParams[2]][16] += layoutParams[12];
                            items[layoutParams[4]][16] += layoutParams[12];
                        }
                        break;
                    case 1:
                        if (stepCounter(13, 9)) {
                            items[layoutParams[3]][16] += layoutParams[13];
                            items[layoutParams[4]][16] += layoutParams[6];
                        }
                        break;
                    case 2:
                        if (stepCounter(7, 11)) {
                            items[layoutParams[4]][16] += layoutParams[7];
                        }
                        break;
                    default:
                        break;
                }

                // When the total passes its final value [10] or every stage is done, the total is
                // set exactly to [10], the icon item [15] becomes visible, and one particle burst
                // starts if none is running.
                if (items[layoutParams[4]][16] > layoutParams[10] || layoutParams[14] > 2) {
                    items[layoutParams[4]][16] = layoutParams[10];
                    items[layoutParams[15]][7] = 1;
                    if (!effectLayer.active) {
                        GameBoard.spawnEntity(effectLayer, 0, items[layoutParams[15]][0] + offsetX + (items[layoutParams[15]][2] >> 1), items[layoutParams[15]][1] + offsetY + (items[layoutParams[15]][3] >> 1), -1);
                        effectLayer.start();
                    }

                    items[layoutParams[15]][7] = 1;
                }
            }
        }

        // Particles advance every frame, whatever the input state.
        effectLayer.update();
    }

    /**
     * Clears the current screen and builds screen id; resetState wipes all layout state first, so
     * nothing from the previous screen carries over except backScreen, dialogResult and
     * pendingName. An id of -1 only resets, as no case matches it.
     */
    public static final void switchScreen(int id) {
        previousScreen = screenId;
        GameBoard.collectGarbage();
        resetState();
        if (id != -1) {
            redrawNeeded = true;
            screenId = id;
        }

        // While Main.engine.dirty is set, any id other than 35 or 36 builds screen 35's content
        // instead, although screenId keeps the requested id.
        switch (Main.engine.dirty && id != 35 && id != 36 ? 35 : id) {
            case 0:
                showMainMenu();
                break;
            case 1:
                showPauseMenu();
                break;
            case 3:
                showNameInput(pendingName);
                break;
            case 4:
                showLevelResults();
                break;
            case 5:
                showScoreScreen();
                break;
            case 6:
                showLevelSelect();
                break;
            case 7:
                showLoseMenu();
                break;
            case 10:
                showOptions();
                break;
            case 11:
                showProfileOptions();
                break;
            case 12:
                showDeleteProfile();
                break;
            case 13:
                showLocalRecordList(true);
                break;
            case 14:
                showLocalRecordList(false);
                break;
            case 15:
                showRecordsSelect();
                break;
            case 16:
                showUcraftMenu();
                break;
            case 17:
                showUcraftAbout();
                break;
            case 20:
                showModeMenu();
                break;
            case 21:
                showRecordsMenu(survivalRecords);
                break;
            case 22:
                // Screen 22 builds nothing itself; it starts online request 4.
                GameEngine.startOnlineRequest(4, false);
                break;
            case 23:
            case 36:
                showAbout();
                break;
            case 25:
                showNameExists();
                break;
            case 27:
                showHelpMenu();
                break;
            case 31:
                showRecordsMain();
                break;
            // Pending achievements (state −1) become unlocked (1) and unsynced, and the profile is
            // saved once if any changed. When online with unsynced entries, the sync prompt (38)
            // comes first, except when arriving from 38 or from the result screen 19, so the
            // prompt is not repeated.
            case 32: {
                boolean unlocked = false;
                boolean unsynced = false;

                for (int i = 0; i < SaveProfile.current.achievementStates.length; i++) {
                    if (SaveProfile.current.achievementStates[i] == -1) {
                        SaveProfile.current.achievementStates[i] = 1;
                        SaveProfile.current.unsyncedAchievements[i] = 1;
                        unlocked = true;
                    }

                    if (MenuModel.online && SaveProfile.current.unsyncedAchievements[i] == 1) {
                        unsynced = true;
                    }
                }

                if (unlocked) {
                    SaveProfile.save();
                }

                if (unsynced && previousScreen != 38 && previousScreen != 19) {
                    showSyncPrompt();
                    break;
                }
                showAchievements();
                break;
            }
            case 33:
                showLanguageMenu();
                break;
            case 34:
                // Screen 34 is a text with OK; after OK, handleSelection writes the soft-key code
                // and handleMenuAction opens the sound question.
                addTextLabel(-1, -1, 0, ConfigLoader.get("STR0"), -99999, 1, 1);
                addButton(5, 1057, ConfigLoader.get("OK"), 1, false, 1);
                topMargin = SpriteAnimation.getFrameHeight(22529, 0);
                viewHeight = GameScreen.screenHeight - topMargin;
                layoutScreen(-1);
                setScrollDirection(0, true);
                break;
            case 35:
                GameBoard.collectGarbage();
                // Garbage is collected and the thread sleeps before building the message from
                // Main.engine.smsParts.
                GameBoard.sleepFor(200L);

                try {
                    addTextLabel(-1, -1, 0, Main.engine.smsParts[0], -99999, 1, 1);
                    addTextLabel(-1, -1, 0, Main.engine.smsParts[1], -99999, 1, 1);
                    if (Main.engine.smsParts[4] != null) {
                        // With two buttons, the first gets centered 0 so layoutScreen puts it on
                        // one row with the second.
                        addButton(5, 1057, Main.engine.smsParts[4], Main.engine.smsParts[5] != null ? 0 : 1, true, 1);
                    }

                    if (Main.engine.smsParts[5] != null) {
                        addButton(6, 1057, Main.engine.smsParts[5], 1, true, 1);
                    }

                    prerendered = false;
                    layoutScreen(-1);
                    setScrollDirection(0, true);
                } catch (Exception e) {
                    switchScreen(36);
                }
                break;
            case 37:
                addTextLabel(-1, -1, 2, ConfigLoader.get("TRNSFR"), -99999, 1, 1);
                prerendered = false;
                // Screen 37 shows the transfer notice in framed box 1075; handleInput starts the
                // network work when the slide ends.
                layoutScreen(1075);
                setScrollDirection(0, true);
                break;
            default:
                break;
        }
    }

    /**
     * Moves a group to (x, y) by shifting every member item by the same delta, keeping item
     * coordinates and groupInfo[0..1] in step. Example: a group at (10, 20) moved to (10, 50) adds
     * 30 to each member's y.
     */
    private static void moveGroup(int groupIdx, int x, int y) {
        int dx = x - groupInfo[groupIdx][0];
        int dy = y - groupInfo[groupIdx][1];

        for (int col = itemGroups[groupIdx].length - 1; col >= 0; col--) {
            for (int row = itemGroups[groupIdx][0].length - 1; row >= 0; row--) {
                if (itemGroups[groupIdx][col][row] != -1) {
                    items[itemGroups[groupIdx][col][row]][0] += dx;
                    items[itemGroups[groupIdx][col][row]][1] += dy;
                }
            }
        }

        groupInfo[groupIdx][0] = x;
        groupInfo[groupIdx][1] = y;
    }

    /**
     * Fills the next group slot (groupCount) with a cols × rows grid of empty cells (-1) and a
     * groupInfo row with the given spacing and box frame; size and set cell sizes start at 0,
     * meaning content-sized. allocGroups must have made the arrays large enough.
     */
    private static void createItemGroup(int cols, int rows, int spacing, int frame) {
        itemGroups[groupCount] = new int[cols][rows];

        for (int col = itemGroups[groupCount].length - 1; col >= 0; col--) {
            for (int row = itemGroups[groupCount][col].length - 1; row >= 0; row--) {
                itemGroups[groupCount][col][row] = -1;
            }
        }

        groupInfo[groupCount] = new int[8];
        groupInfo[groupCount][7] = frame;
        groupInfo[groupCount++][6] = spacing;
    }

    /**
     * Creates the next group and sets its cell width [4] and height [5] on slot groupIdx; callers
     * pass the slot that createItemGroup fills, so both refer to one group. A 0 keeps that
     * dimension content-sized.
     */
    private static void addGroupWithSpacing(int groupIdx, int cols, int rows, int cellWidth, int cellHeight, int spacing, int frame) {
        createItemGroup(cols, rows, spacing, frame);
        groupInfo[groupIdx][4] = cellWidth;
        groupInfo[groupIdx][5] = cellHeight;
    }

    /**
     * Puts item into a grid cell by its own index [12] and marks it grouped ([11]), so
     * layoutScreen's free-item passes skip it and the group places it instead.
     */
    private static void linkItemToGroup(int groupIdx, int col, int row, int[] item) {
        itemGroups[groupIdx][col][row] = item[12];
        item[11] = groupIdx;
        ++linkedItemCount;
    }

    /**
     * Replaces a label's text, resets its scroll offset and measures the new wrapped height at the
     * label's width. If the text is shorter than the box, offset [13] becomes half the difference
     * so the text sits vertically centred; for example box 60 and text 40 give 10.
     */
    public static final void setItemLabel(int itemIdx, String text) {
        itemLabels[itemIdx] = text;
        items[itemIdx][13] = 0;
        items[itemIdx][14] = FontManager.measureWrappedHeight(items[itemIdx][17], itemLabels[itemIdx], 0, 0, 0, items[itemIdx][2], 1);
        // Screen 32 measures one line less, matching addTextLabel.
        if (screenId == 32) {
            items[itemIdx][14] -= FontManager.getLineHeight(items[itemIdx][17]);
        }

        if (items[itemIdx][14] < items[itemIdx][3]) {
            items[itemIdx][13] = items[itemIdx][3] - items[itemIdx][14] >> 1;
            if (items[itemIdx][13] < 0) {
                items[itemIdx][13] = 0;
            }
        }
    }

    /**
     * Prepares a slide in or out and puts input into slide state 2; handleInput then animates it
     * and ignores taps until it ends.
     */
    public static final void setScrollDirection(int direction, boolean forward) {
        scrollMode = direction;
        switch (scrollMode) {
            case 0:
                if (forward) {
                    if (screenId != 6 && screenId != 32) {
                        // Vertical entry: content starts just above the view and moves 40 pixels a
                        // frame to topMargin plus half the free height. Example: margin 20, view
                        // 300, content 200 gives target 70; starting at −200 it snaps on the
                        // seventh frame at 80.
                        scrollTarget = topMargin + (viewHeight - contentHeight >> 1);
                        offsetY = 0 - contentHeight;
                        scrollVelocity = 40;
                        break;
                    }
                    // Screens 6 and 32 start with the panel hidden above by group 0's height and
                    // the bar pushed down by twice its height; both move at 10 pixels a frame.
                    scrollTarget = 0;
                    offsetY = 0 - groupInfo[0][3];
                    moveGroup(1, groupInfo[1][0], groupInfo[1][1] + (groupInfo[1][3] << 1));
                    scrollVelocity = 10;
                    break;
                }
                if (screenId != 6 && screenId != 32) {
                    // Vertical exit aims a quarter of the content height beyond its own height
                    // above the top; for content 200 the target is −250.
                    scrollTarget = -contentHeight - (contentHeight >> 2);
                    scrollVelocity = -40;
                    break;
                }
                // The panel exit on 6 and 32 sets a target, but handleInput's panel code uses its
                // own bounds and does not read it.
                scrollTarget = offsetY - groupInfo[0][3];
                scrollVelocity = -10;
                break;
            case 1:
                if (forward) {
                    if (!scrollable) {
                        // Unscrollable screens are centred vertically here, since the horizontal
                        // slide leaves offsetY alone.
                        offsetY = topMargin + (viewHeight - contentHeight >> 1);
                    }

                    for (int i = 0; i < itemCount; i++) {
                        if (i % 2 == 0) {
                            // Even items move so their right edge sits at the screen's left edge;
                            // odd items move to 2x + offsetX + width, which for an item centred on
                            // screen puts its left edge at the right screen edge.
                            items[i][0] -= items[i][2] + offsetX + items[i][0];
                        } else {
                            items[i][0] += offsetX + items[i][0] + items[i][2];
                        }
                    }

                    scrollVelocity = 40;
                } else {
                    scrollVelocity = -40;
                }

                // Both directions use the screen centre; the exit branch in handleInput tests
                // screen edges instead of this target.
                scrollTarget = GameScreen.screenWidth >> 1;
                break;
            default:
                break;
        }
        inputState = 2;
    }

    /**
     * Draws the current screen: scroll arrows outside the clip, then the clipped body (background
     * frame, groups or back buffer), help page arrows, items by kind except those in hidden
     * groups, and finally particles over everything.
     */
    public static final void paint(Graphics g) {
        if (scrollable) {
            // Down arrow while the last item's bottom is below the view; up arrow while the first
            // item's top is above topMargin.
            if (items[itemCount - 1][1] + offsetY + items[itemCount - 1][3] > topMargin + viewHeight) {
                arrowDown.drawAt(g, GameScreen.screenWidth >> 1, scrollBottomY);
            }

            if (items[0][1] + offsetY < topMargin) {
                arrowUp.drawAt(g, GameScreen.screenWidth >> 1, scrollTopY);
            }
        }

        if (scrollable) {
            g.setClip(0, topMargin, viewWidth, viewHeight);
        }

        // With a back buffer, only the border rows of the frame are drawn live; the fill is in the
        // buffer.
        if (backgroundId != -1 && prerendered) {
            paintFrame(g, false);
        }

        if (backBuffer != null && prerendered) {
            g.drawImage(backBuffer, offsetX, offsetY, 20);
        } else {
            // Without a buffer: frame fill, then border, then every group box, all offset by the
            // content position.
            paintFrame(g, true);
            paintFrame(g, false);
            if (itemGroups != null) {
                for (int i = 0; i < itemGroups.length; i++) {
                    if (itemGroups[i] != null) {
                        paintGroup(g, i);
                    }
                }
            }
        }

        // Help pager: each arrow is animated while a page exists in its direction, and drawn as a
        // still frame (1059 or 1060) at the first or last page.
        if (screenId == 28) {
            if (layoutParams[1] > 0) {
                sprites[1].drawAt(g, 0, layoutParams[2]);
            } else {
                SpriteAnimation.drawFrame(g, 0, layoutParams[2], 1059, 0, 0, 16, 4);
            }

            if (layoutParams[1] < GameConstants.hintGroups[layoutParams[0]].length - 1) {
                sprites[2].drawAt(g, GameScreen.screenWidth - layoutParams[3], layoutParams[2]);
            } else {
                SpriteAnimation.drawFrame(g, GameScreen.screenWidth - layoutParams[3], layoutParams[2], 1060, 0, 0, 16, 4);
            }
        }

        for (int i = 0; i < itemCount; i++) {
            // Items whose group is hidden are skipped entirely.
            if (items[i][11] == -1 || !groupHidden[items[i][11]]) {
                switch (items[i][6]) {
                    case 0:
                        paintButton(g, items[i], itemLabels[i]);
                        break;
                    case 1:
                        // When prerendered, the static pass is already in the back buffer.
                        if (!prerendered) {
                            paintLabelItem(g, items[i], itemLabels[i], true);
                        }

                        paintLabelItem(g, items[i], itemLabels[i], false);
                        break;
                    case 2:
                        if (!prerendered) {
                            paintImageItem(g, items[i], itemLabels[i], true);
                        }

                        paintImageItem(g, items[i], itemLabels[i], false);
                        break;
                    case 3:
                        if (!prerendered) {
                            paintSpriteItem(g, items[i], itemLabels[i], true);
                        }

                        paintSpriteItem(g, items[i], itemLabels[i], false);
                        break;
                    default:
                        break;
                }
            }
        }

        if (scrollable) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        effectLayer.draw(g);
    }

    /**
     * Draws the box of a group that has a frame; groups without one draw nothing. Spacing 0 means
     * one box around the whole group, rounded down to whole tiles; any other spacing draws a box
     * per occupied cell. Each box is a fill pass starting one tile down, then the border pass. In
     * prerendered mode coordinates are content-relative because the target is the back buffer.
     */
    private static void paintGroup(Graphics g, int groupIdx) {
        if (groupInfo[groupIdx][7] != -1) {
            if (groupInfo[groupIdx][6] == 0) {
                int tileWidth = SpriteAnimation.getFrameWidth(groupInfo[groupIdx][7] + 7, 0);
                int tileHeight = SpriteAnimation.getFrameWidth(groupInfo[groupIdx][7] + 7, 0);
                int width = groupInfo[groupIdx][2] / tileWidth * tileWidth;
                int height = groupInfo[groupIdx][3] / tileHeight * tileHeight;
                if (prerendered) {
                    paintGroupTiles(g, groupInfo[groupIdx][0], SpriteAnimation.getFrameHeight(groupInfo[groupIdx][7] + 7, 0) + groupInfo[groupIdx][1], width, height, groupInfo[groupIdx][7], true);
                    paintGroupTiles(g, groupInfo[groupIdx][0], groupInfo[groupIdx][1], width, height, groupInfo[groupIdx][7], false);
                } else {
                    paintGroupTiles(g, groupInfo[groupIdx][0] + offsetX, SpriteAnimation.getFrameHeight(groupInfo[groupIdx][7] + 7, 0) + offsetY + groupInfo[groupIdx][1], width, height, groupInfo[groupIdx][7], true);
                    paintGroupTiles(g, groupInfo[groupIdx][0] + offsetX, groupInfo[groupIdx][1] + offsetY, width, height, groupInfo[groupIdx][7], false);
                }
            } else {
                for (int col = itemGroups[groupIdx].length - 1; col >= 0; col--) {
                    for (int row = itemGroups[groupIdx][col].length - 1; row >= 0; row--) {
                        if (itemGroups[groupIdx][col][row] != -1) {
                            int[] item = items[itemGroups[groupIdx][col][row]];
                            if (prerendered) {
                                paintGroupTiles(g, item[0], SpriteAnimation.getFrameHeight(groupInfo[groupIdx][7] + 7, 0) + item[1], item[2], item[3], groupInfo[groupIdx][7], true);
                                paintGroupTiles(g, item[0], item[1], item[2], item[3], groupInfo[groupIdx][7], false);
                            } else {
                                paintGroupTiles(g, item[0] + offsetX, SpriteAnimation.getFrameHeight(groupInfo[groupIdx][7] + 7, 0) + offsetY + item[1], item[2], item[3], groupInfo[groupIdx][7], true);
                                paintGroupTiles(g, item[0] + offsetX, item[1] + offsetY, item[2], item[3], groupInfo[groupIdx][7], false);
                            }
                        }
                    }
                }
            }
        }
    }

    // Draws a button: left cap, repeated middle tiles, right cap.
    private static void paintTiledRow(Graphics g, int frame, int count, int x, int y, int variant) {
        if (frame != -1) {
            // Variant selects a triple of left, middle and right frames: paintButton uses 0 for
            // normal, 3 for pressed and 6 for highlighted. Example: count 3, left piece 8, tile
            // 12: middles at x+8, x+20 and x+32, right piece at x+44.
            int tileWidth = SpriteAnimation.getFrameWidth(frame, variant + 1);
            SpriteAnimation.drawFrame(g, x, y, frame, variant + 0, 0, 4, 16);
            int currentX = SpriteAnimation.getFrameWidth(frame, 0) + x;
            int i = 0;
            while (i < count) {
                SpriteAnimation.drawFrame(g, currentX, y, frame, variant + 1, 0, 4, 16);
                i++;
                currentX += tileWidth;
            }
            SpriteAnimation.drawFrame(g, currentX, y, frame, variant + 2, 0, 4, 16);
        }
    }

    /**
     * Draws a tiled box w × h from the frame set. The fill pass draws every row with side tiles
     * frame+3/frame+4 and middle tile frame+7; the border pass draws only a top row (frame+0, +5,
     * +1) and a bottom row (frame+8, +6, +2). Example: w 64, tile 16: cols = 2, so each row is a
     * side, two middles and a side, covering 64 pixels.
     */
    private static void paintGroupTiles(Graphics g, int x, int y, int w, int h, int frame, boolean fill) {
        int tileSize = SpriteAnimation.getFrameWidth(frame + 7, 0);
        int cols = (w - (tileSize << 1)) / tileSize;
        int rows = (h - (tileSize << 1)) / tileSize;
        int row;
        if (!fill) {
            // A box less than two tiles tall gets only its bottom border row.
            row = h / tileSize < 2 ? 1 : 0;
            rows = 2;
        } else {
            row = 0;
        }
        int currentX = x;
        int midTile = 0;
        int leftTile = 0;
        int rightTile = 0;
        int currentY = y;
        while (row < rows) {
            int col = 0;
            while (col < cols + 2) {
                if (!fill) {
                    if (row == 0) {
                        midTile = frame + 5;
                        rightTile = frame + 1;
                        leftTile = frame + 0;
                    } else if (row == rows - 1) {
                        midTile = frame + 6;
                        rightTile = frame + 2;
                        leftTile = frame + 8;
                    }
                } else {
                    midTile = frame + 7;
                    rightTile = frame + 4;
                    leftTile = frame + 3;
                }

                if (col == 0) {
                    SpriteAnimation.drawFrame(g, currentX, currentY, leftTile, 0, 0, 16, 4);
                } else if (col == cols + 1) {
                    // On screens 32 and 38 the right tile is pinned to the screen's right edge, so
                    // the border reaches it whatever the rounding.
                    if (screenId != 32 && screenId != 38) {
                        SpriteAnimation.drawFrame(g, currentX, currentY, rightTile, 0, 0, 16, 4);
                    } else {
                        SpriteAnimation.drawFrame(g, GameScreen.screenWidth - tileSize, currentY, rightTile, 0, 0, 16, 4);
                    }
                } else {
                    SpriteAnimation.drawFrame(g, currentX, currentY, midTile, 0, 0, 16, 4);
                }

                col++;
                currentX += tileSize;
            }

            if (fill) {
                currentY += tileSize;
            } else {
                // After the top border row, the bottom row is drawn one tile above the box's
                // bottom.
                currentY = h - tileSize + y;
            }

            row++;
            currentX = x;
        }
    }

    /**
     * Draws the background box from backgroundId the same way, sized to contentWidth ×
     * contentHeight with frameTileSize as the tile size.
     */
    private static void paintFrame(Graphics g, boolean fill) {
        if (backgroundId != -1) {
            int spacing = frameTileSize;
            // A zero tile size draws nothing, which also keeps the divisions below from dividing
            // by zero.
            if (spacing != 0) {
                int cols = (contentWidth - (spacing << 1)) / spacing;
                int rows = (contentHeight - (spacing << 1)) / spacing;
                boolean adjust;
                // When the content spans the full view width and the columns do not fill it
                // exactly, one extra column is added and the last two are pinned against the right
                // view edge.
                if (contentWidth == viewWidth && frameTileSize * cols != viewWidth) {
                    cols++;
                    adjust = true;
                } else {
                    adjust = false;
                }

                // The fill starts one tile below the top, at the content origin in prerendered
                // mode (back-buffer coordinates), or at the screen offsets otherwise.
                int currentY = frameTileSize + 0;
                int leftTile = 0;
                int currentX;
                if (!fill) {
                    currentX = offsetX;
                    currentY = offsetY;
                    // The border pass draws just two rows: one at the top and one a tile above the
                    // content bottom.
                    rows = 2;
                } else {
                    currentX = 0;
                }

                if (!prerendered && fill) {
                    currentX = offsetX;
                    currentY = offsetY + frameTileSize;
                }

                int midTile = 0;
                int rightTile = 0;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols + 2; col++) {
                        if (!fill) {
                            if (row == 0) {
                                midTile = 5;
                                rightTile = 1;
                                leftTile = 0;
                            } else if (row == rows - 1) {
                                midTile = 6;
                                rightTile = 2;
                                leftTile = 8;
                            }
                        } else {
                            midTile = 7;
                            rightTile = 4;
                            leftTile = 3;
                        }

                        if (col == 0) {
                            SpriteAnimation.drawFrame(g, currentX, currentY, backgroundId + leftTile, 0, 0, 16, 4);
                        } else if (col == cols + 1) {
                            SpriteAnimation.drawFrame(g, currentX, currentY, backgroundId + rightTile, 0, 0, 16, 4);
                        } else {
                            SpriteAnimation.drawFrame(g, currentX, currentY, backgroundId + midTile, 0, 0, 16, 4);
                        }

                        currentX = adjust ? col == cols ? viewWidth - frameTileSize : col == cols - 1 ? viewWidth - (frameTileSize << 1) : currentX + spacing : currentX + spacing;
                    }

                    if (fill) {
                        currentX = prerendered ? 0 : offsetX;
                        currentY += spacing;
                    } else {
                        currentX = offsetX;
                        currentY = offsetY + (contentHeight - frameTileSize);
                    }
                }
            }
        }
    }

    /**
     * Draws a button's tiled frame and centred label. It is skipped in state 5 until the board has
     * loaded, and on scrollable screens unless it lies fully inside the view band.
     */
    private static void paintButton(Graphics g, int[] item, String text) {
        if (GameEngine.state != 5 || GameBoard.loaded) {
            int x = item[0] + offsetX;
            int y = item[1] + offsetY;
            if (!scrollable || y >= topMargin && item[3] + y <= topMargin + viewHeight) {
                // Pressed (focused) wins over highlighted: variant 3, then 6, else 0; highlighted
                // or pressed labels use font 1 instead of font 2.
                int variant = selectedItem == item[4] ? 6 : 0;
                if (focusedItem == item[4]) {
                    variant = 3;
                }

                paintTiledRow(g, item[5], item[7], x, y, variant);
                if (text != null) {
                    if (variant == 0) {
                        FontManager.drawText(g, 2, text, item[0] + offsetX + (item[2] >> 1), item[1] + offsetY + (item[3] >> 1), 65);
                    } else {
                        FontManager.drawText(g, 1, text, item[0] + offsetX + (item[2] >> 1), item[1] + offsetY + (item[3] >> 1), 65);
                    }
                }
            }
        }
    }

    /**
     * Draws a kind-3 item. [7] must be nonzero (visible) and [10] must not be 1, which marks an
     * item already baked into the back buffer. Items with a frame index [4] draw that still frame
     * centred; with -1 they draw their animated sprite from sprites, or a still end frame during
     * slides.
     */
    private static void paintSpriteItem(Graphics g, int[] item, String text, boolean staticPass) {
        int strX = 0;
        int strY = 0;
        if (item[7] != 0 && item[10] != 1) {
            if (text != null) {
                // Alignment bits in [9] place the label: 0x10 top, 0x20 bottom, 4 left, 8 right,
                // each inset by half the text size; without a bit that axis stays at the content
                // origin.
                if ((item[9] & 0x10) == 16) {
                    strY = item[1] + (FontManager.getLineHeight(2) >> 1);
                } else if ((item[9] & 0x20) == 32) {
                    strY = item[1] + item[3] - (FontManager.getLineHeight(2) >> 1);
                }

                if ((item[9] & 4) == 4) {
                    strX = item[0] + (FontManager.measureWidth(2, text) >> 1);
                } else if ((item[9] & 8) == 8) {
                    strX = item[0] + item[2] - (FontManager.measureWidth(2, text) >> 1);
                }

                // The back-buffer pass keeps content coordinates; every other pass adds the screen
                // offsets.
                if (!staticPass || !prerendered) {
                    strX += offsetX;
                    strY += offsetY;
                }
            }

            if (staticPass) {
                if (item[4] != -1) {
                    // Drawing into the buffer sets [10] = 1, so later calls return early and the
                    // buffered image is all that shows.
                    if (prerendered) {
                        item[10] = 1;
                        SpriteAnimation.drawFrame(g, item[0] + (item[2] >> 1), item[1] + (item[3] >> 1), item[5], item[4], 0, 1, 2);
                    } else {
                        SpriteAnimation.drawFrame(g, offsetX + item[0] + (item[2] >> 1), offsetY + item[1] + (item[3] >> 1), item[5], item[4], 0, 1, 2);
                    }

                    if (text != null) {
                        FontManager.drawText(g, 1, text, strX, strY, 65);
                    }
                }
            } else {
                if (item[4] != -1) {
                    SpriteAnimation.drawFrame(g, offsetX + item[0] + (item[2] >> 1), offsetY + item[1] + (item[3] >> 1), item[5], item[4], 0, 1, 2);
                } else if (inputState != 2) {
                    if (item[11] != -1) {
                        SpriteAnimation sprite = sprites[item[5]];
                        int x = offsetX + item[0] + (item[2] - SpriteAnimation.getFrameWidth(sprites[item[5]].animId, 0) >> 1);
                        int y = offsetY + item[1];
                        sprite.drawAt(g, x, (item[3] - SpriteAnimation.getFrameHeight(sprites[item[5]].animId, 0) >> 1) + y);
                    } else {
                        SpriteAnimation sprite = sprites[item[5]];
                        int x = offsetX + item[0];
                        sprite.drawAt(g, x, item[1] + offsetY);
                    }
                } else if (item[11] != -1) {
                    if (scrollVelocity > 0) {
                        SpriteAnimation.drawFrame(g, offsetX + item[0] + (item[2] >> 1), offsetY + item[1] + (item[3] >> 1), sprites[item[5]].animId, 0, 0, 1, 2);
                    } else {
                        SpriteAnimation.drawFrame(g, offsetX + item[0] + (item[2] >> 1), offsetY + item[1] + (item[3] >> 1), sprites[item[5]].animId,
                                SpriteAnimation.frameCount(sprites[item[5]].animId) - 1, 0, 1, 2);
                    }
                } else if (scrollVelocity > 0) {
                    SpriteAnimation.drawFrame(g, offsetX + item[0], offsetY + item[1], sprites[item[5]].animId, 0, 0, 4, 16);
                } else {
                    SpriteAnimation.drawFrame(g, offsetX + item[0], offsetY + item[1], sprites[item[5]].animId, SpriteAnimation.frameCount(sprites[item[5]].animId) - 1, 0, 4, 16);
                }

                if (text != null) {
                    FontManager.drawText(g, 1, text, strX, strY, 65);
                }
            }
        }
    }

    /**
     * Message box with OK (5); backScreen 8 makes OK reset the menu and put the engine into state
     * 2.
     */
    public static final void showMessage(String text) {
        resetState();
        redrawNeeded = true;
        screenId = 8;
        backScreen = 8;
        addTextLabel(-1, -1, 0, ConfigLoader.get(text), -99999, 1, 1);
        addButton(5, 1057, "OK", 1, false, 1);
        prerendered = false;
        layoutScreen(1075);
        setScrollDirection(0, true);
    }

    /**
     * YES/NO dialog as screen 2. YES (5) runs handleMenuAction's backScreen case with
     * dialogResult; NO (6) switches back to backScreen.
     */
    public static final void showConfirm(String text, int result) {
        // These must be stored before resetState, which sets screenId to −1.
        backScreen = screenId;
        dialogResult = result;
        resetState();
        addTextLabel(0, -1, 0, text, -99999, 1, 1);
        // YES has centered 0, so layoutScreen puts it on one row with NO.
        addButton(5, 1057, ConfigLoader.get("YES"), 0, true, 1);
        addButton(6, 1057, ConfigLoader.get("NO"), 1, true, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }

        prerendered = false;
        screenId = 2;
        // In engine state 8 the dialog uses framed background 1075; elsewhere it has no background
        // box.
        if (GameEngine.state != 8) {
            layoutScreen(-1);
        } else {
            layoutScreen(1075);
        }

        setScrollDirection(0, true);
        redrawNeeded = true;
    }

    /**
     * Screen 8 with an optional framed title, an optional text and CONTINUE (9). handleSelection
     * resumes play when CONTINUE is the only item in state 5.
     */
    public static final void showTwoLineMessage(String title, String text) {
        resetState();
        redrawNeeded = true;
        screenId = 8;
        backScreen = 8;
        if (title != null) {
            addTextLabel(-1, 1063, 0, ConfigLoader.get(title), -99999, 1, 1);
        }

        if (text != null) {
            addTextLabel(-1, -1, 0, ConfigLoader.get(text), -99999, 1, 1);
        }

        addButton(9, 1057, ConfigLoader.get("CONTINUE"), 1, false, 1);
        // Unless both lines are present in state 1 or 5, the view is only the bottom three button
        // heights; for screen 320 and button 30 that is topMargin 230, viewHeight 90.
        if (title == null || text == null || GameEngine.state != 1 && GameEngine.state != 5) {
            topMargin = GameScreen.screenHeight - SpriteAnimation.getFrameHeight(1057, 0) * 3;
            viewHeight = GameScreen.screenHeight - topMargin;
        } else {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }

        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(0, true);
    }

    /**
     * Starts a list scroll (inputState 3) when the item at focusIndex lies outside the visible
     * band. A normal step is the first item's bottom (y + height), done in 5 frames; for example y
     * 10 and height 30 give a 40-pixel step at 8 pixels a frame. After a wrap the target jumps
     * toward the matching end of the list instead.
     */
    private static void scrollIfNeeded(boolean wrap) {
        if (scrollable) {
            int[] nextItem = items[focusIndex];
            int screenY = nextItem[1] + offsetY;
            if (screenY < topMargin || nextItem[3] + screenY > topMargin + viewHeight) {
                if (screenY < topMargin) {
                    scrollBackward = true;
                    if (!wrap) {
                        scrollTarget = offsetY + (items[0][3] + items[0][1]);
                    } else {
                        scrollTarget = offsetY + (topMargin - offsetY + items[0][1]);
                    }

                    scrollVelocity = (items[0][3] + items[0][1]) / 5;
                    inputState = 3;
                } else if (nextItem[3] + screenY > topMargin + viewHeight) {
                    scrollBackward = false;
                    if (!wrap) {
                        scrollTarget = offsetY - (items[0][3] + items[0][1]);
                    } else {
                        // Wrapping to the last item scrolls so the content bottom meets the view
                        // bottom.
                        scrollTarget = offsetY - (contentHeight - viewHeight);
                    }

                    scrollVelocity = -(items[0][3] + items[0][1]) / 5;
                    inputState = 3;
                }
            }
        }
    }

    /**
     * Records result screen 18. records must hold exactly four values: [0] a status (−1 error,
     * 1000 a special message, else success) and [1..3] the global, monthly and weekly positions.
     * Anything else skips the screen as if CONTINUE (9) were chosen.
     */
    public static final void showRecords(int[] records) {
        resetState();
        screenId = 18;
        if (records != null && records.length == 4) {
            addTextLabel(-1, -1, 2, ConfigLoader.get("RECORDS"), -99999, 1, 1);
            switch (records[0]) {
                case -1:
                    addTextLabel(-1, -1, 0, ConfigLoader.get("U_CODE_ERROR"), -99999, 1, 1);
                    break;
                case 1000:
                    addTextLabel(-1, -1, 0, ConfigLoader.get("U_NOT_THOUSAND"), -99999, 1, 1);
                    break;
                default:
                    // The score shown comes from the profile: survival total [1] after a survival
                    // game, adventure total [0] otherwise.
                    if (GameBoard.gameOver2) {
                        addTextLabel(-1, -1, 0, ConfigLoader.get("SCORE") + ": " + SaveProfile.current.survivalTotals[1], -99999, 1, 1);
                    } else {
                        addTextLabel(-1, -1, 0, ConfigLoader.get("COIN") + ": " + SaveProfile.current.adventureTotals[0], -99999, 1, 1);
                    }
                    addTextLabel(-1, -1, 0, ConfigLoader.get("U_GLOBAL_RECORD") + ": " + records[1] + " " + ConfigLoader.get("U_POS"), -99999, 1, 1);
                    // Monthly and weekly positions, and the web records button (29), appear only
                    // when not using the offline cache.
                    if (!MenuModel.offlineCache) {
                        addTextLabel(-1, -1, 0, ConfigLoader.get("U_MONTH_RECORD") + ": " + records[2] + " " + ConfigLoader.get("U_POS"), -99999, 1, 1);
                        addTextLabel(-1, -1, 0, ConfigLoader.get("U_WEEK_RECORD") + ": " + records[3] + " " + ConfigLoader.get("U_POS"), -99999, 1, 1);
                    }
                    break;
            }

            if (!MenuModel.offlineCache) {
                addButton(29, 1057, ConfigLoader.get("UCRAFT_WAP"), 1, true, 1);
            }

            addButton(9, 1057, ConfigLoader.get("CONTINUE"), 1, true, 1);
            prerendered = false;
            layoutScreen(1075);
            setScrollDirection(0, true);
        } else {
            handleMenuAction(9);
        }
    }

    /**
     * Online rank table as a 3-column group: rank, name, score. Row 0 is a header with an animated
     * sprite in column 2 for adventure records; ranks fill rows 1 onward. The list stops at the
     * first name "empty", overriding rankListLength, and the player's own row (ownIndex) uses font
     * 1. BACK returns to records menu 21.
     */
    public static final void showRankList(int[] ranks, String[] names, int[] scores, int ownIndex, int rankListLength) {
        resetState();
        sprites = new SpriteAnimation[1];
        backScreen = 21;
        allocGroups(1);

        for (int i = 0; i < names.length; i++) {
            if ("empty".equals(names[i])) {
                rankListLength = i;
                break;
            }
        }

        createItemGroup(3, rankListLength + 1, 3, -1);
        if (!survivalRecords) {
            linkItemToGroup(0, 2, 0, addSpriteItem(1033, -1, null, 1, 1, true));
        }

        for (int i = 0; i < rankListLength; i++) {
            if (i != ownIndex) {
                linkItemToGroup(0, 0, i + 1, addTextLabel(-1, -1, 0, ranks[i] + ". ", -99999, 1, 1));
                linkItemToGroup(0, 1, i + 1, addTextLabel(-1, -1, 0, names[i], -99999, 1, 1));
                linkItemToGroup(0, 2, i + 1, addTextLabel(-1, -1, 0, "" + scores[i], -99999, 1, 1));
            } else {
                linkItemToGroup(0, 0, i + 1, addTextLabel(-1, -1, 1, ranks[i] + ". ", -99999, 1, 1));
                linkItemToGroup(0, 1, i + 1, addTextLabel(-1, -1, 1, names[i], -99999, 1, 1));
                linkItemToGroup(0, 2, i + 1, addTextLabel(-1, -1, 1, "" + scores[i], -99999, 1, 1));
            }
        }

        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(0, true);
    }

    /**
     * One step of a tally count: subtracts the step from the remainder and returns true when the
     * caller should add the step. On the last step the step shrinks by the overshoot so the sum is
     * exact, the remainder becomes 0 and stage [14] advances. Example: remaining 100, step 30: 70,
     * 40, 10, then −20 makes the step 10 and returns true; the adds total 100.
     */
    private static boolean stepCounter(int stepIndex, int remainingIndex) {
        boolean ticked;
        if (layoutParams[remainingIndex] <= 0) {
            layoutParams[14]++;
            layoutParams[remainingIndex] = 0;
            ticked = false;
        } else {
            layoutParams[remainingIndex] -= layoutParams[stepIndex];
            if (layoutParams[remainingIndex] <= 0) {
                layoutParams[stepIndex] += layoutParams[remainingIndex];
                layoutParams[14]++;
                layoutParams[remainingIndex] = 0;
            }
            ticked = true;
        }
        return ticked;
    }

    /**
     * Adds a kind-1 text item with 18 slots: [9] align, [14] text height, [15] wraps flag, [16]
     * number to show, [17] font. Text too wide for the view minus margins wraps at a width set by
     * frame 1082; otherwise the item is one line tall. A frame then rounds the size to whole
     * tiles. value −99999 means show the text; any other value is shown as value >> 10.
     */
    private static int[] addTextLabel(int id, int frame, int font, String text, int value, int centered, int align) {
        int[] item = new int[18];
        int edgeWidth;
        if (frame == -1) {
            edgeWidth = 0;
        } else {
            edgeWidth = SpriteAnimation.getFrameWidth(frame, 0);
        }

        item[17] = font;
        item[15] = 1;
        item[9] = align;
        // Wrapping is chosen when the text is at least as wide as the view minus frame 1082's
        // width and both side pieces. Example: view 240 and 1082 width 20 with no frame give a
        // limit of 220; a 250-pixel text then wraps at 200.
        if ((item[2] = FontManager.measureWidth(item[17], text)) >= viewWidth - (SpriteAnimation.getFrameWidth(1082, 0) + edgeWidth * 2)) {
            // Screens 32 and 23 trim only a quarter of 1082's width, leaving their text nearly
            // full width.
            if (screenId != 32 && screenId != 23) {
                item[2] = viewWidth - (SpriteAnimation.getFrameWidth(1082, 0) << 1);
            } else {
                item[2] = viewWidth - (SpriteAnimation.getFrameWidth(1082, 0) >> 2);
            }

            int textAlign = align == 1 ? 1 : 4;
            item[14] = FontManager.measureWrappedHeight(item[17], text, 0, 0, 0, item[2] - (edgeWidth << 1), textAlign);
            // Screen 32 measures one line less; setItemLabel does the same when the text changes.
            if (screenId == 32) {
                item[14] -= FontManager.getLineHeight(item[17]);
            }

            item[3] = item[14] + (edgeWidth << 1);
        } else {
            // Single-line labels are exactly one line tall and their text height equals it.
            item[3] = FontManager.getLineHeight(item[17]);
            item[14] = item[3];
            item[15] = 0;
        }

        itemLabels[itemCount] = text;
        if (frame != -1) {
            // Multi-frame sets take the row height from the frame and force centred alignment;
            // one-frame sets round the height down to whole tiles.
            if (SpriteAnimation.frameCount(frame) != 1) {
                int tileWidth = SpriteAnimation.getFrameWidth(frame, 1);
                item[7] = item[2] / tileWidth;
                item[2] = tileWidth * item[7] + (edgeWidth << 1);
                item[3] = SpriteAnimation.getFrameHeight(frame, 1);
                item[9] = 1;
            } else {
                int tileWidth = SpriteAnimation.getFrameWidth(frame + 7, 0);
                int tileHeight = SpriteAnimation.getFrameHeight(frame + 7, 0);
                item[7] = item[2] / tileWidth;
                item[2] = tileWidth * item[7] + (SpriteAnimation.getFrameWidth(frame + 3, 0) << 1);
                item[3] = tileHeight * (item[3] / tileHeight);
            }
        }

        item[4] = id;
        item[5] = frame;
        item[6] = 1;
        item[8] = centered;
        item[13] = 0;
        item[12] = itemCount;
        item[11] = -1;
        item[16] = value;
        items[itemCount++] = item;
        return item;
    }

    /**
     * Adds a kind-3 image. With a frame index it shows that still frame and [5] is the frame id;
     * with −1 it creates a new SpriteAnimation in the next sprites slot, [5] becomes that slot and
     * the size comes from the animation bounds. visible becomes [7], which paintSpriteItem
     * requires to be nonzero.
     */
    private static int[] addSpriteItem(int frame, int frameIndex, String text, int centered, int align, boolean visible) {
        int[] item = new int[13];
        if (frameIndex != -1) {
            item[2] = SpriteAnimation.getFrameWidth(frame, frameIndex);
            item[3] = SpriteAnimation.getFrameHeight(frame, frameIndex);
            item[5] = frame;
        } else {
            int[] bounds = SpriteAnimation.getAnimBounds(frame, 0);
            item[2] = bounds[2];
            item[3] = bounds[3];
            item[5] = spriteCount;
            sprites[spriteCount++] = new SpriteAnimation(frame);
        }

        item[4] = frameIndex;
        item[6] = 3;
        item[8] = centered;
        item[12] = itemCount;
        item[11] = -1;
        item[9] = align;
        item[10] = 0;
        item[7] = visible ? 1 : 0;
        items[itemCount] = item;
        itemLabels[itemCount++] = text;
        ++labelCount;
        return item;
    }

    /**
     * Adds a kind-0 button with 13 slots. A framed button starts as two side pieces wide and one
     * middle tile tall. A fixed-width button leaves its final width to layout ([10] = 1);
     * otherwise it is sized now to its text with one spare tile. Example: text 50, tile 12, sides
     * 8 each: 50 / 12 + 1 = 5 tiles, width 76.
     */
    private static int[] addButton(int id, int frame, String text, int centered, boolean fixedWidth, int align) {
        String label;
        // Labels under three characters get a space on each side, so "<" becomes " < ".
        if (text.length() < 3) {
            label = " " + text + " ";
        } else {
            label = text;
        }

        int[] item = new int[13];
        if (frame != -1) {
            item[2] = SpriteAnimation.getFrameWidth(frame, 0) << 1;
            item[3] = SpriteAnimation.getFrameHeight(frame, 1);
            // x temporarily holds the side width; layoutScreen or layoutGroup assigns the real
            // position.
            item[0] = item[2];
            if (!fixedWidth) {
                int tileWidth = SpriteAnimation.getFrameWidth(frame, 1);
                item[10] = 0;
                item[7] = FontManager.measureWidth(2, label) / tileWidth + 1;
                int edges = item[2];
                item[2] = tileWidth * item[7] + edges;
            } else {
                item[10] = 1;
            }
        } else {
            item[2] = FontManager.measureWidth(2, label);
            item[3] = FontManager.getLineHeight(2);
            item[10] = 0;
        }

        item[5] = frame;
        item[4] = id;
        item[6] = 0;
        item[8] = centered;
        item[9] = align;
        item[12] = itemCount;
        item[11] = -1;
        items[itemCount] = item;
        itemLabels[itemCount++] = label;
        ++labelCount;
        return item;
    }

    /**
     * Like fitItemWidth, but without the fixed-width check or the per-screen widening. Items
     * without a frame simply take the width.
     */
    private static int fitItemWidthSimple(int[] item, int width) {
        if (item[5] == -1) {
            item[2] = width;
        } else {
            int rem;
            int tileWidth;
            int edgeWidth;
            if (SpriteAnimation.frameCount(item[5]) == 1) {
                tileWidth = SpriteAnimation.getFrameWidth(item[5] + 7, 0);
                edgeWidth = SpriteAnimation.getFrameWidth(item[5] + 3, 0);
                rem = width - (edgeWidth << 1);
            } else {
                tileWidth = SpriteAnimation.getFrameWidth(item[5], 1);
                edgeWidth = SpriteAnimation.getFrameWidth(item[5], 0);
                rem = width - (edgeWidth << 1);
            }

            item[7] = rem / tileWidth;
            item[2] = (edgeWidth << 1) + tileWidth * item[7];
            width = item[2];
        }

        return width;
    }

    /**
     * Survival intro message (screen 39) with OK; backScreen 39 makes OK open screen 6.
     */
    public static final void beginSurvival() {
        resetState();
        redrawNeeded = true;
        screenId = 39;
        backScreen = 39;
        addTextLabel(-1, -1, 4, ConfigLoader.get("SURVIVAL_MESSAGE"), -99999, 1, 1);
        addButton(5, 1057, ConfigLoader.get("OK"), 1, false, 1);
        prerendered = false;
        layoutScreen(1084);
        setScrollDirection(0, true);
    }

    /**
     * Result of an online operation (screen 19). Code 0 shows success with OK (5). Other codes
     * show the message from errorCodes, or the bare number when there is none; for example 10
     * gives U_CODE_USER_EXIST and 20 gives "20". Errors offer REPEAT (30) and CANCEL (6), except
     * code 12, which shows a single OK with id 6.
     */
    public static final void showResultMessage(int errorCode) {
        resetState();
        redrawNeeded = true;
        screenId = 19;
        String message = null;
        String errText;
        if (errorCode == 0) {
            errText = ConfigLoader.get("OPROK");
        } else {
            if (errorCode == 14) {
                // Code 14 also stores Main.engine.sessionKey under the key built from
                // GameKeys.tokenKey.
                Main.instance.frameSkip = 1;
                ConfigLoader.properties.put(new String(GameKeys.tokenKey), Main.engine.sessionKey);
            }

            try {
                // An index past the table end throws and is swallowed here, leaving message null.
                message = ConfigLoader.get(errorCodes[errorCode < 0 ? 0 : errorCode]);
            } catch (Exception e) {
            }

            errText = message != null && message.length() != 0 ? message : "" + errorCode;
        }

        addTextLabel(-1, -1, 0, errText, -99999, 1, 1);
        prerendered = false;
        if (errorCode == 0) {
            addButton(5, 1057, ConfigLoader.get("OK"), 1, false, 1);
        } else {
            if (errorCode != 12) {
                addButton(30, 1057, ConfigLoader.get("REPEAT"), 1, true, 1);
            }

            addButton(6, 1057, ConfigLoader.get(errorCode == 12 ? "OK" : "CANCEL"), 1, errorCode != 12, 1);
        }

        layoutScreen(1075);
        setScrollDirection(0, true);
    }

    /**
     * The static pass draws the tiled background, which is already baked when prerendered; the
     * other pass draws the text.
     */
    private static void paintImageItem(Graphics g, int[] item, String text, boolean staticPass) {
        int x = item[0] + offsetX;
        int y = item[1] + offsetY;
        if (staticPass) {
            if (prerendered) {
                paintTiledRow(g, item[5], item[7], item[0], item[1], 0);
            } else {
                paintTiledRow(g, item[5], item[7], x, y, 0);
            }
        } else if (text != null) {
            FontManager.drawText(g, 2, text, x + (item[2] >> 1), y + (item[3] >> 1), 65);
        }
    }

    /**
     * Info message screen 26 in framed box 1084; OK returns to the level screen when in state 6,
     * otherwise starts adventure state 6 with the map.
     */
    public static final void showInfoMessage(String text) {
        resetState();
        redrawNeeded = true;
        screenId = 26;
        backScreen = 26;
        addTextLabel(-1, -1, 4, ConfigLoader.get(text), -99999, 1, 1);
        addButton(5, 1057, "OK", 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }

        prerendered = false;
        layoutScreen(1084);
        setScrollDirection(0, true);
    }

    /**
     * Profile list (screen 9): every profile except the current one becomes a button with id −i−2,
     * so index 0 is −2. allowCreate adds CREATE (14) while fewer than 4 profiles exist; otherwise
     * BACK returns to 11. With no profile list at all it goes straight to name entry with the
     * default name.
     */
    private static void showProfileMenu(boolean allowCreate) {
        resetState();
        String[] profileNames = SaveProfile.listNames();
        if (profileNames != null) {
            screenId = 9;
            for (int i = 0; i < profileNames.length; i++) {
                if (!profileNames[i].equals(SaveProfile.current.name)) {
                    addButton(-i - 2, 1057, profileNames[i], 1, true, 1);
                }
            }

            if (allowCreate) {
                if (profileNames.length < 4) {
                    addButton(14, 1057, ConfigLoader.get("CREATE"), 1, true, 1);
                }
            } else {
                backScreen = 11;
                addButton(18, 1057, ConfigLoader.get("BACK"), 1, true, 1);
            }

            if (GameEngine.state == 1) {
                topMargin = SpriteAnimation.getFrameHeight(22529, 0);
                viewHeight = GameScreen.screenHeight - topMargin;
            }

            prerendered = false;
            layoutScreen(-1);
            setScrollDirection(1, true);
        } else {
            pendingName = ConfigLoader.get("DEFNAME");
            switchScreen(3);
        }
    }

    /**
     * Adds a kind-2 image label whose width layout sets ([10] = 1, centred); name entry uses it as
     * the field showing the typed name.
     */
    private static int[] createImageLabel(int frame, String text) {
        int[] item = new int[13];
        item[3] = SpriteAnimation.getFrameHeight(frame, 1);
        item[5] = frame;
        item[6] = 2;
        item[12] = itemCount;
        item[10] = 1;
        item[8] = 1;
        item[11] = -1;
        items[itemCount] = item;
        itemLabels[itemCount++] = text;
        ++labelCount;
        return item;
    }

    /**
     * Acts on focusedItem for the current screen. On scrollable screens, a press on empty space
     * pages the list instead: the upper half scrolls back while content lies above, the lower half
     * forward while content lies below. Screens not handled here, or whose cases break, end with a
     * slide-out that later calls handleMenuAction.
     */
    private static void handleSelection() {
        if (scrollable && Input.pointerPressed && focusedItem == -1) {
            if (Input.pointer.posY > 0 && Input.pointer.posY < GameScreen.screenHeight >> 1 && items[0][1] + offsetY < topMargin) {
                scrollBackward = true;
                scrollTarget = offsetY + (items[0][3] + items[0][1]);
                scrollVelocity = (items[0][3] + items[0][1]) / 5;
                inputState = 3;
            } else if (Input.pointer.posY > GameScreen.screenHeight >> 1 && Input.pointer.posY < GameScreen.screenHeight && items[itemCount - 1][1] + offsetY + items[itemCount - 1][3] > topMargin + viewHeight) {
                scrollBackward = false;
                scrollTarget = offsetY - (items[0][3] + items[0][1]);
                scrollVelocity = -(items[0][3] + items[0][1]) / 5;
                inputState = 3;
            }
        } else {
            switch (screenId) {
                case 3:
                    // Name entry acts on a key release matching the highlight, a pointer press or
                    // release, or the right soft key.
                    if (!Input.selectPressed && selectedItem != -1 && focusedItem == selectedItem || Input.pointerPressed || Input.pointerReleased || Input.rightSoft) {
                        // OK with a non-empty name, or either BACK (18, 19), leaves the screen by
                        // sliding out.
                        if (focusedItem == 5 && itemLabels[lastIndex].length() > 0 || focusedItem == 18 || focusedItem == 19) {
                            setScrollDirection(0, false);
                            return;
                        }
                        if (GameEngine.keyControl) {
                            selectedItem = focusedItem;
                        }
                        // Pressing the name field itself does nothing.
                        if (focusedItem != items[lastIndex][4]) {
                            switch (focusedItem) {
                                case 5:
                                    return;
                                case 10:
                                    if (itemLabels[lastIndex].length() != 0) {
                                        itemLabels[lastIndex] = itemLabels[lastIndex].substring(0, itemLabels[lastIndex].length() - 1);
                                    }
                                    selectedItem = items[focusIndex][4];
                                    focusedItem = -1;
                                    return;
                                default:
                                    // Letter buttons have the character code as their id, so the
                                    // id is appended directly, up to 10 characters.
                                    if (itemLabels[lastIndex].length() < 10) {
                                        itemLabels[lastIndex] = itemLabels[lastIndex] + (char) focusedItem;
                                    }
                                    focusedItem = -1;
                                    GameBoard.vibrate(100);
                                    return;
                            }
                        }
                        return;
                    }
                    // Left wraps below index 1 to the last item; right wraps past the end to the
                    // first letter at lastIndex + 1.
                    if (Input.leftPressed) {
                        focusIndex--;
                        if (focusIndex < 1) {
                            focusIndex = itemCount - 1;
                        }
                        selectedItem = items[focusIndex][4];
                        return;
                    }
                    if (Input.rightPressed) {
                        focusIndex++;
                        if (focusIndex >= itemCount) {
                            focusIndex = lastIndex + 1;
                        }
                        selectedItem = items[focusIndex][4];
                        return;
                    }
                    // Letters are added row by row, so adding the column count
                    // (itemGroups[0].length) moves one row down. Near the end the focus jumps to
                    // the item three from the end, then steps through the last items.
                    if (Input.downPressed) {
                        if (focusIndex < itemCount - 3 - itemGroups[0].length) {
                            focusIndex += itemGroups[0].length;
                        } else if (focusIndex < itemCount - 3) {
                            focusIndex = itemCount - 3;
                        } else if (selectedItem < itemCount) {
                            focusIndex++;
                            if (focusIndex >= itemCount) {
                                focusIndex = lastIndex + 1;
                            }
                        }
                        selectedItem = items[focusIndex][4];
                        return;
                    }
                    if (Input.upPressed) {
                        if (focusIndex < itemGroups[0].length + 1) {
                            focusIndex = itemCount - 1;
                        } else if (focusIndex < itemCount - 3) {
                            focusIndex -= itemGroups[0].length;
                        } else {
                            focusIndex--;
                        }
                        selectedItem = items[focusIndex][4];
                    }
                    return;
                case 4:
                    // Result tally screen: ids other than 9 and 25 leave at once. For 9 or 25, the
                    // first press while the icon is still hidden sets every label to its final
                    // value, ends the sprite on its last frame and shows the icon; a later press
                    // leaves.
                    if (focusedItem != 9 && focusedItem != 25) {
                        setScrollDirection(0, false);
                        return;
                    }
                    if (items[layoutParams[15]][7] != 1) {
                        layoutParams[14] = 3;
                        items[layoutParams[2]][16] = GameBoard.baseStats.value() << 10;
                        items[layoutParams[3]][16] = GameBoard.roundPoints.value() << 10;
                        items[layoutParams[4]][16] = GameBoard.stageScore().value() << 10;
                        items[layoutParams[15]][7] = 1;
                        GameBoard.spawnEntity(effectLayer, 0, items[layoutParams[15]][0] + offsetX + (items[layoutParams[15]][2] >> 1), items[layoutParams[15]][1] + offsetY + (items[layoutParams[15]][3] >> 1), -1);
                        sprites[layoutParams[1]].frame = SpriteAnimation.frameCount(sprites[layoutParams[1]].animId) - 1;
                        sprites[layoutParams[1]].playing = false;
                        effectLayer.start();
                        selectedItem = focusedItem;
                        focusedItem = -1;
                        return;
                    }
                    setScrollDirection(0, false);
                    return;
                case 8:
                    // In state 5 with CONTINUE as the only item, play resumes (state 2) with the
                    // active continent's track and no slide.
                    if (GameEngine.state == 5 && (Input.pointerReleased || !Input.selectPressed && focusedItem == selectedItem) && focusedItem == 9 && itemCount == 1) {
                        resetState();
                        GameEngine.setState(2);
                        GameBoard.playSound(GameConstants.continentTracks[GameBoard.activeSlot], -1);
                        return;
                    }
                    setScrollDirection(scrollMode, false);
                    return;
                case 9:
                    // Selecting a profile starts the menu track only when music turns on with it,
                    // and stops sounds when the new profile has music off.
                    if (focusedItem < -1) {
                        boolean musicWasOn = SaveProfile.current != null && SaveProfile.current.musicOn;
                        SaveProfile.select(-focusedItem - 2);
                        GameBoard.resetThresholds();
                        if (SaveProfile.current.musicOn && !musicWasOn) {
                            GameBoard.playSound(GameEngine.menuTrack, -1);
                        } else if (!SaveProfile.current.musicOn) {
                            GameBoard.stopSounds(true);
                        }
                    }
                    setScrollDirection(scrollMode, false);
                    return;
                case 10:
                    if (GameEngine.keyControl) {
                        selectedItem = focusedItem;
                    }
                    // The four toggles flip a profile flag, rewrite their own label and stay on
                    // the screen; any other option slides out.
                    if (focusedItem == 21) {
                        SaveProfile.current.hintsOn = !SaveProfile.current.hintsOn;
                        itemLabels[layoutParams[1]] = ConfigLoader.get(SaveProfile.current.hintsOn ? "HINT_OPTION_ON" : "HINT_OPTION_OFF");
                        if (!SaveProfile.current.hintsOn && GameEngine.state != 1) {
                            GameBoard.clearHints();
                        }
                        focusedItem = -1;
                        return;
                    }
                    if (focusedItem == 20) {
                        SaveProfile.current.soundOn = !SaveProfile.current.soundOn;
                        if (SaveProfile.current.soundOn) {
                            itemLabels[layoutParams[0]] = ConfigLoader.get("SOUND_ON");
                            GameBoard.playSound(GameEngine.menuTrack, -1);
                        } else {
                            itemLabels[layoutParams[0]] = ConfigLoader.get("SOUND_OFF");
                            GameBoard.stopSounds(false);
                        }
                        focusedItem = -1;
                        return;
                    }
                    if (focusedItem == 37) {
                        SaveProfile.current.vibrateOn = !SaveProfile.current.vibrateOn;
                        itemLabels[layoutParams[2]] = ConfigLoader.get(SaveProfile.current.vibrateOn ? "VIBR_ON" : "VIBR_OFF");
                        focusedItem = -1;
                        return;
                    }
                    if (focusedItem == 38) {
                        SaveProfile.current.musicOn = !SaveProfile.current.musicOn;
                        if (SaveProfile.current.musicOn) {
                            itemLabels[layoutParams[3]] = ConfigLoader.get("MUSIC_ON");
                            GameBoard.playSound(GameEngine.menuTrack, -1);
                        } else {
                            itemLabels[layoutParams[3]] = ConfigLoader.get("MUSIC_OFF");
                            GameBoard.stopSounds(false);
                        }
                        focusedItem = -1;
                        return;
                    }
                    setScrollDirection(scrollMode, false);
                    return;
                case 12:
                    // Converts a button id back to a profile index: −2 gives 0, −3 gives 1.
                    GameEngine.profileToDelete = -focusedItem - 2;
                    break;
                case 28:
                    // Help paging: a tap within two arrow widths of either edge and of the arrow
                    // row, or a left or right key.
                    if ((Input.pointer.posY > layoutParams[2] - (layoutParams[3] << 1) && Input.pointer.posY < layoutParams[2] + (layoutParams[3] << 1) || Input.leftPressed || Input.rightPressed)
                            && (Input.pointer.posX < layoutParams[3] << 1 || Input.pointer.posX > GameScreen.screenWidth - (layoutParams[3] << 1) || Input.leftPressed || Input.rightPressed)) {
                        GameBoard.vibrate(100);
                        int labelIdx;
                        // Topic 1 has its animated sprite at item 1, which moves the page text to
                        // item 2.
                        if (layoutParams[0] == 1) {
                            labelIdx = 2;
                        } else {
                            labelIdx = 1;
                        }
                        // Anything but a left-edge tap or the left key goes forward; topic 1 also
                        // steps sprite 0 through animations 1026..1032 with the page.
                        if (Input.pointer.posX >= layoutParams[3] << 1 && !Input.leftPressed) {
                            layoutParams[1]++;
                            if (labelIdx == 2) {
                                sprites[0].animId++;
                                if (sprites[0].animId > 1032) {
                                    sprites[0].animId = 1032;
                                }
                            }
                            // At either end the page is clamped and the method returns without
                            // relabelling.
                            if (layoutParams[1] >= GameConstants.hintGroups[layoutParams[0]].length) {
                                layoutParams[1] = GameConstants.hintGroups[layoutParams[0]].length - 1;
                                return;
                            }
                        } else {
                            layoutParams[1]--;
                            if (labelIdx == 2) {
                                sprites[0].animId--;
                                if (sprites[0].animId < 1026) {
                                    sprites[0].animId = 1026;
                                }
                            }
                            if (layoutParams[1] < 0) {
                                layoutParams[1] = 0;
                                return;
                            }
                        }
                        setItemLabel(labelIdx, ConfigLoader.get(GameConstants.hintGroups[layoutParams[0]][layoutParams[1]]));
                    }
                    // Paging keeps the screen; a focused item (BACK) falls through to the
                    // slide-out.
                    if (focusedItem != -1) {
                        break;
                    }
                    return;
                case 33:
                    if (focusedItem != -1) {
                        break;
                    }
                    return;
                case 34:
                    if (focusedItem != -1) {
                        // Stores the soft-key code in ConfigLoader.checksums[4] before leaving
                        // screen 34.
                        int[] checksums = ConfigLoader.checksums;
                        new String(NetFlags.tables[0]);
                        checksums[4] = SpriteAnimation.getSoftKeyCode();
                        break;
                    }
                    return;
                default:
                    break;
            }
            setScrollDirection(scrollMode, false);
        }
    }

    /**
     * Unlocks achievement id, marks it unsynced, saves, and shows it as screen 30: title, icon
     * (frame id of set 1024), and a description formatted with its threshold. ACHIEVE (41) is
     * offered only when no other achievement is pending and the engine is not in state 14.
     */
    public static final void showAchievement(int id) {
        SaveProfile.current.achievementStates[id] = 1;
        SaveProfile.current.unsyncedAchievements[id] = 1;
        SaveProfile.save();
        resetState();
        redrawNeeded = true;
        screenId = 30;
        backScreen = 30;
        addTextLabel(-1, -1, 1, ConfigLoader.get(GameConstants.achievementKeys[id]), -99999, 1, 1);
        addSpriteItem(1024, id, null, 1, 1, true);
        Integer[] args = {new Integer(GameConstants.thresholds[id])};
        addTextLabel(-1, -1, 0, FontManager.formatMessage(ConfigLoader.get(GameConstants.achievementTextKeys[id]), args), -99999, 1, 1);
        boolean noOtherPending = true;
        // Scans the first 16 achievement states for another pending (−1) entry.
        for (int i = 0; i < 16; i++) {
            if (i != id && SaveProfile.current.achievementStates[i] == -1) {
                noOtherPending = false;
            }
        }

        GameBoard.visitedFlags[id] = 1;
        if (noOtherPending && GameEngine.state != 14) {
            addButton(41, 1057, ConfigLoader.get("ACHIEVE"), 1, true, 1);
        }

        addButton(5, 1057, ConfigLoader.get("OK"), 1, true, 1);
        prerendered = false;
        layoutScreen(1084);
        setScrollDirection(0, true);
        // Set after layout, which reads lastIndex nowhere, so the id survives for the screen.
        lastIndex = id;
    }

    /**
     * Draws a kind-1 item: the frame on the static pass and the text on the other. Wrapping
     * text is drawn from scroll offset [13], and its drawn height is saved to [14]. Single-line
     * text shows either the label or the fixed-point value [16] >> 10; for example, 37888 is shown
     * as 37.
     */
    private static void paintLabelItem(Graphics g, int[] item, String text, boolean staticPass) {
        int x = offsetX + item[0];
        int y = offsetY + item[1];
        int edgeHeight = FontManager.getLineHeight(item[17]);
        // The frame is drawn only on the static pass: a multi-frame set as a tiled row, a
        // one-frame set as a tiled box. edgeHeight becomes the set's row or tile height.
        if (item[5] != -1) {
            if (SpriteAnimation.frameCount(item[5]) != 1) {
                edgeHeight = SpriteAnimation.getFrameHeight(item[5], 1);
                if (staticPass) {
                    if (prerendered) {
                        paintTiledRow(g, item[5], item[7], item[0], item[1], 0);
                    } else {
                        paintTiledRow(g, item[5], item[7], x, y, 0);
                    }
                }
            } else {
                edgeHeight = SpriteAnimation.getFrameHeight(item[5] + 7, 0);
                if (staticPass) {
                    if (prerendered) {
                        paintGroupTiles(g, item[0], SpriteAnimation.getFrameHeight(item[5] + 7, 0) + item[1], item[2], item[3], item[5], true);
                        paintGroupTiles(g, item[0], item[1], item[2], item[3], item[5], false);
                    } else {
                        paintGroupTiles(g, x, y + SpriteAnimation.getFrameHeight(item[5] + 7, 0), item[2], item[3], item[5], true);
                        paintGroupTiles(g, x, y, item[2], item[3], item[5], false);
                    }
                }
            }
        }

        int flags;
        // Alignment 1 centres single lines on the item; 0 starts after the left side piece;
        // anything else ends before the right side piece.
        if (item[9] == 1) {
            x = item[15] != 1 ? (item[2] >> 1) + x : x;
            flags = 1;
        } else if (item[9] == 0) {
            if (item[5] != -1) {
                x = SpriteAnimation.getFrameWidth(item[5] + 3, 0) + x;
                flags = 4;
            } else {
                flags = 4;
            }
        } else {
            x = item[2] + x;
            if (item[5] != -1) {
                x -= SpriteAnimation.getFrameWidth(item[5] + 3, 0);
                flags = 8;
            } else {
                flags = 8;
            }
        }

        if (!staticPass) {
            // Wrapping text is inset by half the edge height except on screen 32. drawWrapped
            // starts at scroll offset [13], and its return value is stored as the text height
            // [14].
            if (item[15] == 1) {
                if (screenId != 32) {
                    y = (edgeHeight >> 1) + y;
                }

                if (item[5] != -1) {
                    if (item[9] == 0) {
                        item[14] = FontManager.drawWrapped(g, item[17], text, item[13], x, y, item[2] - (SpriteAnimation.getFrameWidth(item[5] + 3, 0) << 1), item[3] - edgeHeight, flags);
                    } else {
                        item[14] = FontManager.drawWrapped(g, item[17], text, item[13], x + SpriteAnimation.getFrameWidth(item[5] + 3, 0), y,
                                item[2] - (SpriteAnimation.getFrameWidth(item[5] + 3, 0) << 1), item[3] - edgeHeight, flags);
                    }
                } else if (screenId != 32) {
                    item[14] = FontManager.drawWrapped(g, item[17], text, item[13], x, y, item[2], item[3] - edgeHeight, flags);
                } else {
                    item[14] = FontManager.drawWrapped(g, item[17], text, item[13], x, y, item[2], item[3], flags);
                }

                if (arrowHeight == -1) {
                    arrowHeight = SpriteAnimation.getFrameHeight(1065, 0);
                }

                // Text longer than the box gets a down arrow. In key mode the first such label
                // claims pendingItem and switches input to text scrolling.
                if (item[14] + item[13] > item[3] && screenId != 32) {
                    if (GameEngine.state == 5 && !GameBoard.loaded) {
                        SpriteAnimation.drawFrame(g, GameScreen.screenWidth >> 1, offsetY + item[1] + item[3] - (arrowHeight >> 1), arrowDown.animId, 0, 0, 16, 4);
                    } else {
                        arrowDown.drawAt(g, GameScreen.screenWidth >> 1, offsetY + item[1] + item[3] - (arrowHeight >> 1));
                    }

                    if (GameEngine.keyControl && inputState != 2 && pendingItem == -1) {
                        inputState = 1;
                        pendingItem = item[4];
                    }
                }

                // A negative offset means text is scrolled up, so an up arrow is shown.
                if (item[13] < 0 && screenId != 32) {
                    if (GameEngine.state == 5 && !GameBoard.loaded) {
                        SpriteAnimation.drawFrame(g, GameScreen.screenWidth >> 1, item[1] + offsetY + (arrowHeight >> 1), arrowUp.animId, 0, 0, 16, 4);
                    } else {
                        arrowUp.drawAt(g, GameScreen.screenWidth >> 1, item[1] + offsetY + (arrowHeight >> 1));
                    }
                }
            } else {
                int fontIdx = item[17];
                // On name entry, the highlighted letter uses font 0.
                if (screenId == 3 && selectedItem == item[4]) {
                    fontIdx = 0;
                }

                int textFlags = flags | 0x40;
                if (item[16] == -99999) {
                    FontManager.drawText(g, fontIdx, text, x, y + (item[3] >> 1), textFlags);
                } else {
                    FontManager.drawText(g, fontIdx, "" + (item[16] >> 10), x, y + (item[3] >> 1), textFlags);
                }
            }
        }
    }

    /**
     * Name entry, screen 3: a grid of A–Z then 0–9 in columns that fit half the view width, two
     * character widths per cell. Example: view 240 and "O" 12 wide give 10 columns, 36 / 10 + 1 =
     * 4 rows, cells 24. The framed image label at lastIndex holds the typed text.
     */
    private static void showNameInput(String text) {
        resetState();
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }

        int charWidth = FontManager.measureWidth(2, "O");
        int cols = (viewWidth >> 1) / charWidth;
        int rows = 36 / cols + 1;
        int cellSize = charWidth + charWidth;
        allocGroups(1);
        addGroupWithSpacing(0, cols, rows, cellSize, cellSize, 0, -1);
        lastIndex = itemCount;
        createImageLabel(1063, text);
        char currentChar = 'A';
        boolean done = false;
        // letters A-Z followed by digits 0-9
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                char nextChar = (char) (currentChar + 1);
                linkItemToGroup(0, col, row, addTextLabel(currentChar, -1, 2, "" + currentChar, -99999, 1, 1));
                // After 'Z' (code 90) the grid continues with '0'.
                if (nextChar - 1 == 90) {
                    currentChar = '0';
                } else {
                    currentChar = nextChar;
                }
                // Stops after '9' (code 57); the row test keeps the first row from stopping.
                if (row != 0 && currentChar - 1 == 57) {
                    done = true;
                    break;
                }
            }

            if (done) {
                break;
            }
        }

        dialogResult = 0;
        screenId = 3;
        // OK (centered 0) shares a row with "<"; BACK is 19 back to the profile list when no
        // profile is current, or 18 back to 11.
        addButton(5, 1057, ConfigLoader.get("OK"), 0, false, 1);
        addButton(10, 1057, "<", 1, false, 1);
        if (SaveProfile.profiles.size() > 0) {
            if (!SaveProfile.hasCurrent()) {
                backScreen = 9;
                addButton(19, 1057, ConfigLoader.get("BACK"), 1, false, 1);
            } else {
                backScreen = 11;
                addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
            }
        }

        layoutScreen(-1);
        // In key mode the first letter starts highlighted.
        if (GameEngine.keyControl) {
            focusIndex = lastIndex + 1;
            selectedItem = items[focusIndex][4];
        }

        setScrollDirection(0, true);
    }

    /**
     * Records menu (screen 21): local records (23 adventure, 24 survival) and online records, as
     * the web page (29) or, with the offline cache, fetched screen 22 (31). BACK returns to 15.
     */
    private static void showRecordsMenu(boolean survival) {
        resetState();
        screenId = 21;
        backScreen = 15;
        if (!survival) {
            addButton(23, 1057, ConfigLoader.get("LOCAL_RECORD"), 1, true, 1);
        } else {
            addButton(24, 1057, ConfigLoader.get("LOCAL_RECORD"), 1, true, 1);
        }

        if (!MenuModel.offlineCache) {
            addButton(29, 1057, ConfigLoader.get("ONLINE_RECORD"), 1, true, 1);
        } else {
            addButton(31, 1057, ConfigLoader.get("ONLINE_RECORD"), 1, true, 1);
        }

        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }

        survivalRecords = survival;
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(1, true);
    }

    /**
     * Returns the id of the last-added item under the pointer, or −1. Name entry accepts any item.
     * Buttons count on scrollable screens only when fully inside the view band. A wrapping label
     * taller than its box returns its id and switches input to text scrolling. Other kinds are
     * passed over so items beneath can match.
     */
    private static int findItemAtTouch() {
        for (int i = itemCount - 1; i >= 0; i--) {
            if (FixedPoint.insideRect(Input.pointer.posX, Input.pointer.posY, offsetX + items[i][0], offsetY + items[i][1], offsetX + items[i][0] + items[i][2], offsetY + items[i][1] + items[i][3])) {
                if (screenId == 3) {
                    return items[i][4];
                }

                switch (items[i][6]) {
                    case 0:
                        return scrollable ? offsetY + items[i][1] > topMargin && offsetY + items[i][1] + items[i][3] < topMargin + viewHeight ? items[i][4] : -1 : items[i][4];
                    case 1:
                        if (items[i][15] == 1 && items[i][14] > items[i][3]) {
                            inputState = 1;
                            return items[i][4];
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return -1;
    }

    /**
     * Runs the action of a button id. Many ids switch screens or engine states; 5 (OK/YES) and 6
     * (NO/CANCEL) first check special screens and then act on backScreen and dialogResult. The
     * label lets nested branches leave the whole method, skipping the finished flag set after the
     * backScreen handling.
     */
    private static void handleMenuAction(int menuId) {
        actions:
        switch (menuId) {
            case 0:
                // On the mode menu, adventure either shows the story intro when level stat [0][0]
                // is 2, or enters state 6 with the map; elsewhere id 0 opens the mode menu.
                if (screenId == 20) {
                    if (SaveProfile.current.levelStats[0][0].value() == 2) {
                        showInfoMessage("START_STORY");
                        break;
                    }
                    GameEngine.setState(6);
                    resetState();
                    GameBoard.initMap();
                    break;
                }
                switchScreen(20);
                break;
            case 1:
                GameEngine.setState(9);
                resetState();
                GameBoard.initMap();
                // Survival starts with no slot chosen when survival stat [0][0] is 1.
                if (SaveProfile.current.survivalStats[0][0].value() == 1) {
                    GameBoard.activeSlot = -1;
                }
                break;
            case 2:
                switchScreen(10);
                break;
            case 3:
                switchScreen(27);
                break;
            case 4:
                showConfirm(ConfigLoader.get("EXIT_Q"), 0);
                break;
            case 5:
                // Screen 19 (result) ends the request flow, screen 17 continues it; both skip the
                // backScreen handling.
                if (screenId == 19) {
                    resetState();
                    finished = true;
                    GameEngine.initScreen();
                    break;
                }
                if (screenId == 17) {
                    GameEngine.processRequest();
                    break;
                }
                // Screen 35 sends the SMS from parts 2 and 3 and calls setFatalError(null), then
                // still runs the backScreen handling below.
                if (screenId == 35) {
                    SmsSender.sendSms(Main.engine.smsParts[2], Main.engine.smsParts[3]);
                    GameBoard.sleepFor(100L);
                    GameEngine.setFatalError(null);
                } else {
                    if (screenId == 3) {
                        // Name entry: dialogResult 0 creates a profile, 11 selects one, 17 renames
                        // the current one.
                        switch (dialogResult) {
                            case 0: {
                                boolean musicWasOn = SaveProfile.current != null && SaveProfile.current.musicOn;
                                // A failed create keeps the typed name and shows name-exists (25),
                                // whose OK returns to name entry with it.
                                if (SaveProfile.create(itemLabels[lastIndex])) {
                                    GameBoard.resetThresholds();
                                    if (SaveProfile.current.musicOn && !musicWasOn) {
                                        GameBoard.playSound(GameEngine.menuTrack, -1);
                                    } else if (!SaveProfile.current.musicOn) {
                                        GameBoard.stopSounds(true);
                                    }
                                    switchScreen(0);
                                    break;
                                }
                                pendingName = itemLabels[lastIndex];
                                switchScreen(25);
                                break;
                            }
                            case 11: {
                                boolean musicWasOn = SaveProfile.current != null && SaveProfile.current.musicOn;
                                SaveProfile.select(lastIndex);
                                GameBoard.resetThresholds();
                                if (SaveProfile.current.musicOn && !musicWasOn) {
                                    GameBoard.playSound(GameEngine.menuTrack, -1);
                                } else if (!SaveProfile.current.musicOn) {
                                    GameBoard.stopSounds(true);
                                }
                                switchScreen(dialogResult);
                                break;
                            }
                            case 17:
                                if (!SaveProfile.current.rename(itemLabels[lastIndex])) {
                                    System.out.println("name exists!");
                                }
                                SaveProfile.save();
                                switchScreen(11);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (screenId == 34) {
                        resetState();
                        // screenId is set to 9 before showConfirm copies it into backScreen, so
                        // YES and NO of the sound question run the backScreen 9 branches.
                        screenId = 9;
                        showConfirm(ConfigLoader.get("SOUND_Q"), 9);
                        break;
                    }
                    if (screenId == 38) {
                        GameEngine.startOnlineRequest(1, true);
                        break;
                    }
                }
                resetState();
                // OK/YES continues by where the dialog came from.
                switch (backScreen) {
                    case 0:
                        GameEngine.setFatalError(null);
                        break;
                    // From pause: a dialogResult other than −1 returns to that menu screen in menu
                    // state; −1 (restart) reloads the level, keeping the map.
                    case 1:
                        if (dialogResult != -1) {
                            SpriteAnimation.releaseSections();
                            GameEngine.setState(1);
                            GameBoard.setMenuMode(true);
                            switchScreen(dialogResult);
                            break;
                        }
                        GameBoard.keepMap = true;
                        GameEngine.setState(5);
                        break;
                    case 3:
                        switchScreen(dialogResult);
                        break;
                    // From the lose screen: a successful SMS advances the stage and returns to map
                    // selection, or starts the ending when a level is in progress; a failed send
                    // shows the SMS error.
                    case 7:
                        if (GameEngine.smsConfig != null) {
                            if (SmsSender.sendSms(GameEngine.smsConfig[1], GameEngine.smsConfig[2])) {
                                if (!GameBoard.gameOver2) {
                                    GameBoard.advanceStage(0, true);
                                    if (!GameBoard.levelInProgress) {
                                        GameEngine.setState(6);
                                        GameBoard.setMenuMode(false);
                                        GameBoard.initMap();
                                        GameBoard.activeSlot = GameBoard.bestSlot;
                                        if (GameEngine.state == 6 && SaveProfile.current.slotStates[GameBoard.activeSlot] != 3) {
                                            GameBoard.killCount = GameBoard.stageNumber;
                                            GameBoard.showSelect(1);
                                        } else {
                                            GameBoard.killCount = 0;
                                            GameBoard.showSelect(0);
                                        }
                                    } else {
                                        GameBoard.setMenuMode(false);
                                        SpriteAnimation.releaseSections();
                                        GameBoard.startEnding();
                                    }
                                }
                                break actions;
                            }
                            showSmsError();
                        }
                        break;
                    case 8:
                        GameEngine.setState(2);
                        resetState();
                        break;
                    // YES to the sound question loads all profiles and shows the profile list with
                    // create allowed.
                    case 9:
                        SaveProfile.loadAll();
                        GameEngine.setState(1);
                        showProfileMenu(true);
                        break;
                    case 10:
                        switchScreen(10);
                        break;
                    case 12:
                        // After deleting, fewer than two profiles left shows profile options
                        // directly, otherwise dialogResult's screen.
                        SaveProfile.deleteProfile(GameEngine.profileToDelete);
                        if (SaveProfile.profiles.size() < 2) {
                            showProfileOptions();
                            break;
                        }
                        switchScreen(dialogResult);
                        break;
                    case 21:
                        showRecordsMenu(survivalRecords);
                        break;
                    case 25:
                        switchScreen(3);
                        break;
                    case 26:
                        if (GameEngine.state == 6) {
                            switchScreen(6);
                            GameBoard.activeLevel.playing = true;
                            break;
                        }
                        GameEngine.setState(6);
                        resetState();
                        GameBoard.initMap();
                        break;
                    case 29:
                        switchScreen(7);
                        break;
                    // Closing an achievement popup: state 14 goes to the ending; state 6 in intro
                    // phase 0 with nothing else pending returns to map selection; otherwise screen
                    // 6, whose builder shows the next pending achievement.
                    case 30: {
                        int idx = 0;
                        boolean pendingFound;
                        while (true) {
                            if (idx >= SaveProfile.current.achievementStates.length) {
                                pendingFound = false;
                                break;
                            }
                            if (SaveProfile.current.achievementStates[idx] == -1) {
                                pendingFound = true;
                                break;
                            }
                            idx++;
                        }
                        if (GameEngine.state == 14) {
                            GameBoard.startEnding();
                            break actions;
                        }
                        if (GameEngine.state == 6 && GameBoard.introPhase == 0 && !pendingFound) {
                            screenId = -1;
                            GameBoard.showSelect(0);
                            break actions;
                        }
                        switchScreen(6);
                        break actions;
                    }
                    case 32:
                        switchScreen(32);
                        break;
                    case 39:
                        switchScreen(6);
                        break;
                    default:
                        break;
                }
                // Marks that the OK/YES handling ran.
                finished = true;
                break;
            // NO/CANCEL: result and screen-17 flows continue the request, screen 35 leaves, and
            // screen 38 goes to the achievement list; the rest returns to backScreen.
            case 6:
                if (screenId == 19) {
                    GameEngine.initScreen();
                    break;
                }
                if (screenId == 17) {
                    GameEngine.loginFailed = true;
                    GameEngine.processRequest();
                    break;
                }
                if (screenId == 35) {
                    GameBoard.sleepFor(10L);
                    GameEngine.setFatalError(null);
                } else if (screenId == 38) {
                    switchScreen(32);
                    break;
                }
                switch (backScreen) {
                    case 9:
                        // NO to the sound question turns on legacy mode before showing the profile
                        // list.
                        SaveProfile.enableLegacyMode();
                        GameEngine.setState(1);
                        showProfileMenu(true);
                        break;
                    default:
                        switchScreen(backScreen);
                        break;
                }
                break;
            case 7:
                // MENU leaves directly from screens 6 and 7; elsewhere, such as pause (1), it asks
                // first, and YES then reaches backScreen 1 with dialogResult 0, the main menu.
                switch (screenId) {
                    case 6:
                    case 7:
                        SpriteAnimation.releaseSections();
                        GameEngine.setState(1);
                        GameBoard.setMenuMode(true);
                        switchScreen(0);
                        break;
                    default:
                        showConfirm(ConfigLoader.get("EXIT_TO_MAIN_MENU_Q"), 0);
                        break;
                }
                break;
            case 8:
                // RESTART asks first except on the lose screen; dialogResult −1 makes YES from
                // pause reload the level.
                if (screenId != 7) {
                    showConfirm(ConfigLoader.get("RESTART_Q"), -1);
                    break;
                }
                GameBoard.keepMap = true;
                GameEngine.setState(5);
                break;
            case 9:
                // CONTINUE after a result or from state 17 returns to map selection, survival
                // (state 9) after a survival game, adventure (6) otherwise, with the camera above
                // the slot in survival. With a level in progress it starts the ending instead.
                if (GameEngine.state == 7 && (screenId == 4 || screenId == 5 || screenId == 16 || screenId == 18 || screenId == 19)
                        || GameEngine.state == 17) {
                    resetState();
                    if (!GameBoard.levelInProgress) {
                        if (GameBoard.gameOver2) {
                            GameEngine.setState(9);
                        } else {
                            GameEngine.setState(6);
                        }
                        GameBoard.setMenuMode(false);
                        GameBoard.initMap();
                        GameBoard.activeSlot = GameBoard.bestSlot;
                        if (GameEngine.state == 9) {
                            GameBoard.updateCamera(GameBoard.buttonRects[GameBoard.activeSlot][0], GameBoard.buttonRects[GameBoard.activeSlot][1] - SpriteAnimation.getFrameHeight(1091, 0), true);
                        }
                        // An adventure slot not in state 3 opens level selection with killCount
                        // set to the current stage.
                        if (GameEngine.state == 6 && SaveProfile.current.slotStates[GameBoard.activeSlot] != 3) {
                            GameBoard.killCount = GameBoard.stageNumber;
                            GameBoard.showSelect(1);
                            break;
                        }
                        GameBoard.killCount = 0;
                        GameBoard.showSelect(0);
                        break;
                    }
                    GameBoard.setMenuMode(false);
                    SpriteAnimation.releaseSections();
                    GameBoard.startEnding();
                    break;
                }
                // Anywhere else CONTINUE resumes play with the continent's track.
                resetState();
                GameEngine.setState(2);
                GameBoard.playSound(GameConstants.continentTracks[GameBoard.activeSlot], -1);
                break;
            case 11:
                GameBoard.showSelect(0);
                break;
            case 12:
                // Adventure replay of a level whose stat [0] is 0 asks first; otherwise the
                // adventure or survival map set is loaded and the level hint shown.
                if (GameEngine.state == 6) {
                    if (SaveProfile.current.levelStats[GameBoard.levelOffset + GameBoard.killCount][0].value() == 0) {
                        showConfirm(ConfigLoader.get("GAMEAGAIN_Q"), -1);
                        break;
                    }
                    GameBoard.prepareLoad();
                    GameEngine.levelName = "/maps/maps";
                    GameEngine.setState(5);
                    resetState();
                    GameBoard.showLevelHint();
                    break;
                }
                if (GameBoard.activeSlot != -1) {
                    GameBoard.prepareLoad();
                    GameBoard.killCount = 0;
                    GameEngine.levelName = "/survival/maps";
                    GameEngine.setState(5);
                    resetState();
                    GameBoard.showLevelHint();
                }
                break;
            case 13:
                GameBoard.showSelect(1);
                break;
            case 14:
                pendingName = ConfigLoader.get("DEFNAME");
                switchScreen(3);
                // Set again after switchScreen because building the screen writes these fields;
                // rename (17) below also overrides backScreen the same way.
                dialogResult = 0;
                break;
            case 15:
                switchScreen(11);
                break;
            case 16:
                switchScreen(12);
                break;
            case 17:
                pendingName = SaveProfile.current.name;
                switchScreen(3);
                backScreen = 11;
                dialogResult = 17;
                break;
            case 18:
                if (GameEngine.state == 17) {
                    GameEngine.setState(1);
                }
                switchScreen(backScreen);
                break;
            case 19:
                showProfileMenu(!SaveProfile.hasCurrent());
                break;
            case 22:
                switchScreen(15);
                break;
            case 23:
                // Outside the records menu, with GameEngine.gsceEnabled, these ids open the
                // records menu first; from it they show local lists 13 or 14.
                if (screenId != 21 && GameEngine.gsceEnabled) {
                    showRecordsMenu(false);
                    break;
                }
                switchScreen(13);
                break;
            case 24:
                if (screenId != 21 && GameEngine.gsceEnabled) {
                    showRecordsMenu(true);
                    break;
                }
                switchScreen(14);
                break;
            case 25:
                GameEngine.startOnlineRequest(2, false);
                break;
            case 26:
            case 27:
            case 44:
                GameEngine.startOnlineRequest(0, true);
                break;
            case 28:
                GameEngine.startOnlineRequest(2, true);
                break;
            case 29: {
                // Builds the score page address from the store key and record id of the last game
                // type. If opening fails, state 7 carries on as CONTINUE, anything else returns to
                // the records menu in menu state; a null address does nothing.
                String url = ServerApi.buildScoreUrl(!GameBoard.gameOver2 ? adventureStoreKey : survivalStoreKey, !GameBoard.gameOver2 ? SaveProfile.current.adventureRecordId : SaveProfile.current.survivalRecordId);
                if (url != null) {
                    if (GameEngine.tryOpenUrl(url)) {
                        GameEngine.setFatalError(null);
                        break;
                    }
                    if (GameEngine.state == 7) {
                        handleMenuAction(9);
                        break;
                    }
                    GameEngine.setState(1);
                    switchScreen(21);
                }
                break;
            }
            case 30:
                if (screenId == 19) {
                    GameEngine.retried = true;
                    GameEngine.processRequest();
                }
                break;
            case 31:
                switchScreen(22);
                break;
            case 32:
                switchScreen(23);
                break;
            case 33:
                showHelp(0);
                break;
            case 34:
                showHelp(1);
                break;
            case 35:
                showHelp(2);
                break;
            case 36:
                showHelp(3);
                break;
            case 39:
                if (GameEngine.smsConfig != null) {
                    showConfirm(FontManager.formatMessage(ConfigLoader.get("SMS_ABOUT"), new String[]{GameEngine.smsConfig[3]}), -1);
                }
                break;
            case 40:
                switchScreen(31);
                break;
            case 41: {
                int fromScreen = screenId;
                resetState();
                GameEngine.setState(17);
                // From the achievement popup (30) the list receives visitedFlags, otherwise null.
                if (fromScreen == 30) {
                    GameBoard.showAchievementsScreen(GameBoard.visitedFlags);
                    break;
                }
                GameBoard.showAchievementsScreen(null);
                break;
            }
            case 42:
                GameEngine.startOnlineRequest(1, true);
                break;
            case 43:
                switchScreen(33);
                break;
            case 45:
                if (GameEngine.accountKey != null) {
                    if (GameEngine.tryOpenUrl(GameEngine.accountKey)) {
                        GameEngine.setFatalError(null);
                        break;
                    }
                    switchScreen(0);
                }
                break;
            case 46:
                GameEngine.startOnlineRequest(1, true);
                break;
            case 47:
                if (GameEngine.formKey != null) {
                    if (GameEngine.tryOpenUrl(ServerApi.appendCredentials(GameEngine.formKey))) {
                        GameEngine.setFatalError(null);
                        break;
                    }
                    switchScreen(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Local high scores of all profiles, sorted in descending order by adventureTotals[0] (adventure) or
     * survivalTotals[1] (survival), with names moving along with their rows. Shows 4 rows padded with
     * "---"; the current profile's row uses font 1.
     */
    private static void showLocalRecordList(boolean adventure) {
        String[] names = SaveProfile.listNames();
        int[][] values = new int[names.length][adventure ? 3 : 2];
        for (int i = 0; i < names.length; i++) {
            SaveProfile profile = SaveProfile.get(i);
            if (adventure) {
                values[i][0] = profile.adventureTotals[0].value();
                values[i][1] = profile.adventureTotals[1].value();
                values[i][2] = profile.adventureTotals[2].value();
            } else {
                values[i][0] = profile.survivalTotals[0].value();
                values[i][1] = profile.survivalTotals[1].value();
            }
        }
        // Bubble sort on the key column; names swap with their rows so each name keeps its values.
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < values.length - 1; i++) {
                if (values[i][adventure ? 0 : 1] < values[i + 1][adventure ? 0 : 1]) {
                    int[] row = values[i];
                    values[i] = values[i + 1];
                    values[i + 1] = row;
                    String name = names[i];
                    names[i] = names[i + 1];
                    names[i + 1] = name;
                    swapped = true;
                }
            }
        }
        // BACK returns to the records menu (21) when GameEngine.gsceEnabled, else to the records
        // select (15).
        backScreen = 21;
        if (!GameEngine.gsceEnabled) {
            backScreen = 15;
        }
        if (adventure) {
            sprites = new SpriteAnimation[1];
        }
        allocGroups(1);
        createItemGroup(3, 5, 3, -1);
        if (adventure) {
            linkItemToGroup(0, 2, 0, addSpriteItem(1033, -1, null, 1, 1, true));
        }
        for (int row = 0; row < 4; row++) {
            int font;
            // Rows past the number of profiles show "---"; the current profile's row uses font 1.
            if (row < values.length && names[row].equals(SaveProfile.current.name)) {
                font = 1;
            } else {
                font = 0;
            }
            String name = row < values.length ? names[row] : "---";
            String value = row < values.length ? "" + values[row][adventure ? 0 : 1] : "---";
            linkItemToGroup(0, 0, row + 1, addTextLabel(-1, -1, font, row + 1 + ". ", -99999, 1, 1));
            linkItemToGroup(0, 1, row + 1, addTextLabel(-1, -1, font, name, -99999, 1, 1));
            linkItemToGroup(0, 2, row + 1, addTextLabel(-1, -1, font, value, -99999, 1, 1));
        }
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(0, true);
    }

    /**
     * Renders the static parts into a content-sized image: the frame fill, group boxes and the
     * static pass of every label, image and sprite item. The image starts filled with key colour
     * 16711932, and replaceColorWithGray turns whatever is still that colour transparent, so only
     * drawn parts cover the screen.
     */
    private static void renderBackBuffer() {
        backBuffer = Glyph.createImage(contentWidth, contentHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setColor(16711932);
        backGraphics.fillRect(0, 0, contentWidth, contentHeight);
        // read back the key color as the device stores it
        Glyph probe = Glyph.createImage(1, 1);
        backGraphics = probe.getGraphics();
        backGraphics.setColor(16711932);
        backGraphics.fillRect(0, 0, 1, 1);
        int[] pixel = new int[1];
        probe.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        int keyColor = pixel[0];
        // Drawing switches back to the buffer once the probe has been read.
        backGraphics = backBuffer.getGraphics();
        if (backgroundId != -1) {
            paintFrame(backGraphics, true);
        }
        if (itemGroups != null) {
            for (int i = 0; i < itemGroups.length; i++) {
                if (itemGroups[i] != null) {
                    paintGroup(backGraphics, i);
                }
            }
        }
        for (int i = 0; i < itemCount; i++) {
            switch (items[i][6]) {
                case 1:
                    paintLabelItem(backGraphics, items[i], itemLabels[i], true);
                    break;
                case 2:
                    paintImageItem(backGraphics, items[i], itemLabels[i], true);
                    break;
                case 3:
                    paintSpriteItem(backGraphics, items[i], itemLabels[i], true);
                    break;
                default:
                    break;
            }
        }
        // The buffer is replaced by its transparent copy and garbage is collected.
        backBuffer = replaceColorWithGray(backBuffer, keyColor);
        GameBoard.collectGarbage();
    }

    /**
     * Computes all positions and the content size for the current items and groups, then centres
     * everything on screen. frame is the background box set or −1. Groups are laid out first so
     * their sizes feed the free-item totals. When content is taller than the view, wrapping labels
     * are shortened, and scroll mode may trim the view to whole items. In key mode the first
     * button is highlighted, except on dialogs 2 and 17.
     */
    private static void layoutScreen(int frame) {
        backgroundId = frame;
        if (backgroundId != -1) {
            // Without a background the tile size is frame 1082's width minus a fifth of it; width
            // 20 gives 16.
            frameTileSize = SpriteAnimation.getFrameWidth(backgroundId + 7, 0);
        } else {
            frameTileSize = SpriteAnimation.getFrameWidth(1082, 0) - SpriteAnimation.getFrameWidth(1082, 0) / 5;
        }
        focusedItem = -1;
        // Gap between free items: 1/32 of frame 1082's height.
        int gap = SpriteAnimation.getFrameHeight(1082, 0) >> 5;
        if (itemGroups != null) {
            for (int g = itemGroups.length - 1; g >= 0; g--) {
                if (itemGroups[g] != null) {
                    layoutGroup(g);
                }
            }
        }
        int idx = itemCount - 1;
        int totalHeight = 0;
        int maxWidth = 0;
        int sumHeight = 0;
        for (; idx >= 0; idx--) {
            if (items[idx][11] == -1) {
                switch (items[idx][6]) {
                    case 0:
                        // Fixed-width centred buttons measure text plus both side pieces; a button
                        // with [8] = 0 measures with the following label too, and the loop then
                        // skips one more item.
                        if (items[idx][8] != 0) {
                            if (items[idx][10] == 1) {
                                int w = FontManager.measureWidth(2, itemLabels[idx]) + items[idx][2];
                                if (w > maxWidth) {
                                    maxWidth = w;
                                }
                            }
                            break;
                        }
                        if (items[idx][10] == 1) {
                            int w = FontManager.measureWidth(2, itemLabels[idx]) + items[idx][2] + FontManager.measureWidth(2, itemLabels[idx + 1]);
                            if (w > maxWidth) {
                                maxWidth = w;
                            }
                        }
                        idx--;
                        break;
                    case 1:
                        // Only single-line labels widen the layout, and not on screen 30.
                        if (screenId != 30 && items[idx][2] > maxWidth && items[idx][15] == 0) {
                            maxWidth = items[idx][2];
                        }
                        break;
                    case 2:
                    case 3: {
                        int w = items[idx][2];
                        if (w > maxWidth) {
                            maxWidth = w;
                        }
                        break;
                    }
                    default:
                        break;
                }
                sumHeight += items[idx][3];
                totalHeight = totalHeight + gap + items[idx][3];
            }
        }
        if (itemGroups != null) {
            for (int g = itemGroups.length - 1; g >= 0; g--) {
                sumHeight += groupInfo[g][3];
                totalHeight = totalHeight + gap + groupInfo[g][3];
                if (groupInfo[g][2] > maxWidth && screenId != 4 && screenId != 5) {
                    maxWidth = groupInfo[g][2];
                }
            }
        }
        // Frame height is gap plus total rounded to the next whole tile, one tile more when it
        // divides exactly. Example: total 190, gap 2, tile 16 gives 13 × 16 = 208.
        int frameHeight = ((gap + totalHeight) / frameTileSize + 1) * frameTileSize;
        if (frameHeight > viewHeight - frameTileSize) {
            // too tall: shrink wrapped labels so everything fits
            frameHeight = (viewHeight - frameTileSize) / frameTileSize * frameTileSize;
            int i = itemCount - 1;
            int fixedHeight = 0;
            int wrapCount = 0;
            for (; i >= 0; i--) {
                if (items[i][11] == -1) {
                    if (items[i][6] == 1 && items[i][15] != 0) {
                        wrapCount++;
                    } else {
                        fixedHeight += items[i][3];
                    }
                }
            }
            if (wrapCount == 0) {
                // A divisor of at least 1 avoids dividing by zero when nothing wraps.
                wrapCount = 1;
            }
            if (itemGroups != null) {
                for (int g = itemGroups.length - 1; g >= 0; g--) {
                    fixedHeight += groupInfo[g][3];
                }
            }
            int maxWrapHeight;
            if (itemGroups == null) {
                // Each wrapping label gets an equal share of the height left after fixed items and
                // half-tile gaps.
                maxWrapHeight = (frameHeight - fixedHeight - itemCount * (frameTileSize >> 1)) / wrapCount;
            } else {
                maxWrapHeight = (frameHeight - fixedHeight - (itemCount - linkedItemCount + 1) * (frameTileSize >> 1)) / wrapCount;
            }
            int j = itemCount - 1;
            sumHeight = 0;
            for (; j >= 0; j--) {
                if (items[j][11] == -1) {
                    // A label wider than its box and taller than the share is cut to the share,
                    // rounded to the next whole tile and marked wrapping, so it scrolls. Example:
                    // share 70 with tile 16 gives 80.
                    if (items[j][6] == 1 && FontManager.measureWidth(items[j][17], itemLabels[j]) > items[j][2] && items[j][3] > maxWrapHeight) {
                        items[j][3] = maxWrapHeight;
                        int tileHeight;
                        if (items[j][5] != -1) {
                            tileHeight = SpriteAnimation.getFrameHeight(items[j][5] + 7, 0);
                        } else {
                            tileHeight = SpriteAnimation.getFrameHeight(1082, 0);
                        }
                        items[j][3] = tileHeight * (items[j][3] / tileHeight + 1);
                        items[j][15] = 1;
                    }
                    sumHeight += items[j][3];
                }
            }
            if (itemGroups != null) {
                for (int g = itemGroups.length - 1; g >= 0; g--) {
                    sumHeight += groupInfo[g][3];
                }
            }
        }
        if (frameHeight < frameTileSize << 1) {
            frameHeight = frameTileSize << 1;
        }
        int spacing;
        if (itemGroups == null) {
            // Leftover height is split into gaps: one per free item plus one, plus one per group;
            // a result below 1 becomes 3.
            spacing = (frameHeight - sumHeight) / (itemCount + 1);
        } else {
            spacing = (frameHeight - sumHeight) / (itemCount - linkedItemCount + 1 + itemGroups.length);
        }
        if (spacing < 1) {
            spacing = 3;
        }
        int y = spacing + 0;
        int lastGroup = -1;
        // Places free items top to bottom; paired buttons share a row, and a group is moved to the
        // current y when its first member appears.
        for (int i = 0; i < itemCount; i++) {
            if (items[i][11] == -1) {
                items[i][1] = y;
                if (items[i][8] == 1) {
                    switch (items[i][6]) {
                        case 0:
                        case 2:
                            fitItemWidth(items[i], maxWidth);
                            break;
                        default:
                            break;
                    }
                } else if (items[i][6] == 0) {
                    SpriteAnimation.getFrameWidth(items[i][5], 1);
                    // For a pair, each button gets the average of the two text widths.
                    int pairWidth = (FontManager.measureWidth(2, itemLabels[i]) + FontManager.measureWidth(2, itemLabels[i + 1])) / 2;
                    // Two fixed-width buttons take maxWidth each, the second starting half of
                    // maxWidth to the right.
                    if (items[i][10] == 1 && items[i + 1][10] == 1) {
                        items[i + 1][0] = items[i][0] + (maxWidth >> 1);
                        items[i + 1][1] = y;
                        fitItemWidth(items[i], maxWidth);
                        fitItemWidth(items[i + 1], maxWidth);
                        i++;
                    } else if ((frameTileSize >> 1) + pairWidth + items[i][2] + items[i + 1][2] < viewWidth) {
                        items[i + 1][0] = items[i][0] + pairWidth + (items[i][2] >> 1) * 3;
                        items[i + 1][1] = y;
                        items[i + 1][10] = 1;
                        items[i][10] = 1;
                        fitItemWidth(items[i], pairWidth);
                        fitItemWidth(items[i + 1], pairWidth);
                        items[i + 1][10] = 0;
                        items[i][10] = 0;
                        i++;
                    } else {
                        // No room for a pair: the button becomes a centred item of its own.
                        items[i][8] = 1;
                        fitItemWidth(items[i], maxWidth);
                    }
                }
                y = y + items[i][3] + spacing;
            } else if (items[i][11] != lastGroup) {
                moveGroup(items[i][11], groupInfo[items[i][11]][0], y);
                y = groupInfo[items[i][11]][3] + y + spacing;
                lastGroup = items[i][11];
            }
        }
        int k = itemCount - 1;
        int maxIconWidth = 0;
        for (; k >= 0; k--) {
            if (items[k][6] == 3 && items[k][4] == -1) {
                int w = SpriteAnimation.getFrameWidth(sprites[items[k][5]].animId, 0);
                if (w > maxIconWidth) {
                    maxIconWidth = w;
                }
            } else if (items[k][11] != 1 && items[k][5] != -1) {
                int w = SpriteAnimation.getFrameWidth(items[k][5], 0);
                if (w > maxIconWidth) {
                    maxIconWidth = w;
                }
            }
        }
        // Widest row: a pair counts both widths together.
        for (int i = 0; i < itemCount; i++) {
            if (items[i][11] == -1) {
                int w;
                if (items[i][8] == 0) {
                    w = items[i][2] + items[i + 1][2];
                } else {
                    w = items[i][2];
                }
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
        }
        if (itemGroups != null) {
            for (int g = itemGroups.length - 1; g >= 0; g--) {
                if (groupInfo[g][2] > maxWidth) {
                    maxWidth = groupInfo[g][2];
                }
            }
        }
        int width;
        if (backgroundId != -1) {
            // The box width rounds down to whole tiles plus one tile, and gains another tile when
            // less than half a tile of margin is left. Example: tile 16, maxWidth 158 gives 160,
            // under 166, so 176.
            width = maxWidth / frameTileSize * frameTileSize + SpriteAnimation.getFrameWidth(backgroundId + 7, 0);
            if (width < maxWidth + (frameTileSize >> 1)) {
                width = SpriteAnimation.getFrameWidth(backgroundId + 7, 0) + width;
            }
            int minHeight = y + spacing;
            y = (y + spacing) / frameTileSize * frameTileSize + SpriteAnimation.getFrameHeight(backgroundId + 7, 0);
            if (y < minHeight + (frameTileSize >> 1)) {
                y += SpriteAnimation.getFrameHeight(backgroundId + 7, 0);
            }
            // Result screens use the full screen width, and screen 4 the full height too.
            if (screenId == 4 || screenId == 5) {
                width = GameScreen.screenWidth / frameTileSize * frameTileSize;
                if (screenId == 4) {
                    y = GameScreen.screenHeight / frameTileSize * frameTileSize;
                }
            }
            // Shift that centres the free items vertically in the box, using the first item's top
            // and the last item's bottom. Example: first top 10, last bottom 150, box 180: (10 +
            // 30) / 2 − 10 = 10, leaving 20 above and below.
            int shift = (items[0][1] + (y - items[itemCount - 1][1] - items[itemCount - 1][3]) >> 1) - items[0][1];
            for (int i = 0; i < itemCount; i++) {
                if (items[i][11] == -1) {
                    items[i][1] += shift;
                }
            }
            if (itemGroups != null) {
                for (int g = itemGroups.length - 1; g >= 0; g--) {
                    moveGroup(g, groupInfo[g][0], groupInfo[g][1] + shift);
                }
            }
            if (y < frameTileSize << 1) {
                y = frameTileSize << 1;
            }
        } else {
            width = maxWidth;
        }
        if (width > viewWidth) {
            width = viewWidth;
        }
        // Horizontal placement: buttons aligned 0 or not 1 go to the centre of the left or right
        // half, pairs split across the halves, everything else is centred. Example: width 200 and
        // a 60-wide button give x 20 on the left, 120 on the right.
        int half = width >> 1;
        for (int i = 0; i < itemCount; i++) {
            if (items[i][11] == -1) {
                if (items[i][6] == 0 && items[i][9] != 1) {
                    if (items[i][9] == 0) {
                        items[i][0] = half - items[i][2] >> 1;
                        if (items[i][0] <= 0) {
                            items[i][0] = frameTileSize >> 1;
                        }
                    } else {
                        items[i][0] = (half - items[i][2] >> 1) + half;
                        if (items[i][0] + items[i][2] >= width) {
                            items[i][0] += width - (items[i][0] + items[i][2]) - (frameTileSize >> 1);
                        }
                    }
                } else if (items[i][8] == 0) {
                    items[i][0] = half - items[i][2] >> 1;
                    items[i + 1][0] = (half - items[i + 1][2] >> 1) + half;
                    i++;
                } else {
                    items[i][0] = half - (items[i][2] >> 1);
                }
            }
        }
        if (itemGroups != null) {
            for (int g = itemGroups.length - 1; g >= 0; g--) {
                moveGroup(g, half - (groupInfo[g][2] >> 1), groupInfo[g][1]);
            }
        }
        // Content size is taken only once per screen; hand-built screens set it before and keep
        // it.
        if (contentWidth == 0 && contentHeight == 0) {
            contentWidth = width;
            contentHeight = y;
        }
        // Scrolling: animated arrows replace the still ones, arrowSpace (twice the arrow height)
        // is reserved above and below, and the view is trimmed to the items that fit from the top.
        // Example: spacing 5, items 30 tall, view 120: the band grows 40, 75, 110, then stops,
        // giving a view of 110 centred in the space.
        if (contentHeight > viewHeight) {
            scrollable = true;
            arrowDown.animId = 1061;
            arrowUp.animId = 1062;
            int arrowSpace = SpriteAnimation.getFrameHeight(arrowDown.animId, 0) << 1;
            scrollBottomY = GameScreen.screenHeight - (arrowSpace >> 1);
            scrollTopY = topMargin + (arrowSpace >> 1);
            arrowUp.playing = true;
            arrowUp.autoAdvance = true;
            arrowDown.playing = true;
            arrowDown.autoAdvance = true;
            arrowUp.playOnce = false;
            arrowDown.playOnce = false;
            viewHeight -= arrowSpace << 1;
            topMargin = arrowSpace + topMargin;
            int visibleHeight = spacing;
            int i = 0;
            for (; items[i][3] + visibleHeight < viewHeight; visibleHeight = visibleHeight + items[i][3] + spacing, i++) {
            }
            offsetY = topMargin + (viewHeight - visibleHeight >> 1);
            topMargin = offsetY;
            viewHeight = visibleHeight;
        } else {
            // Otherwise the content is centred in the full view height; setScrollDirection then
            // sets the real start.
            offsetY = viewHeight - contentHeight >> 1;
        }
        offsetX = viewWidth - contentWidth >> 1;
        if (prerendered) {
            renderBackBuffer();
        }
        if (GameEngine.keyControl && screenId != 2 && screenId != 17) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i][6] == 0) {
                    selectedItem = items[i][4];
                    focusIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Clears all per-screen state before a screen is built: counters, offsets, groups, scratch
     * values, flags and the back buffer, and restores screen-sized views and the still arrow
     * animations. The sprites array is left as it is; builders that need one allocate their own.
     */
    private static void resetState() {
        scrollable = false;
        linkedItemCount = 0;
        scrollTarget = 0;
        contentWidth = 0;
        contentHeight = 0;
        labelCount = 0;
        offsetY = 0;
        offsetX = 0;
        frameTileSize = 0;
        itemCount = 0;
        selectedItem = -1;
        lastIndex = -1;
        screenId = -1;
        backgroundId = 1075;
        groupInfo = null;
        groupHidden = null;
        itemGroups = null;
        layoutParams = null;
        groupCount = 0;
        spriteCount = 0;
        finished = false;
        redrawNeeded = false;
        effectLayer.stop();
        viewWidth = GameScreen.screenWidth;
        viewHeight = GameScreen.screenHeight;
        topMargin = 0;
        prerendered = false;
        backBuffer = null;
        pendingItem = -1;
        arrowDown.animId = 1064;
        arrowUp.animId = 1065;
        GameBoard.collectGarbage();
    }

    /**
     * Creates empty group tables for count groups; createItemGroup fills them from slot 0, since
     * resetState zeroed groupCount.
     */
    private static void allocGroups(int count) {
        itemGroups = new int[count][][];
        groupInfo = new int[count][];
        groupHidden = new boolean[count];
    }

    /**
     * Main menu (screen 0): account (45) and discussion (47) buttons appear only when their keys
     * are set. Every button except EXIT is fixed-width, so layout gives them one common width.
     */
    private static void showMainMenu() {
        GameBoard.bestSlot = 0;
        GameBoard.stageNumber = 0;
        addButton(0, 1057, ConfigLoader.get("NEW_GAME"), 1, true, 1);
        if (GameEngine.accountKey != null) {
            addButton(45, 1057, ConfigLoader.get("MOGA"), 1, true, 1);
        }
        addButton(40, 1057, ConfigLoader.get("PRIZES"), 1, true, 1);
        addButton(2, 1057, ConfigLoader.get("OPTION"), 1, true, 1);
        addButton(3, 1057, ConfigLoader.get("HELP"), 1, true, 1);
        if (GameEngine.formKey != null) {
            addButton(47, 1057, ConfigLoader.get("DISCUSS"), 1, true, 1);
        }
        addButton(32, 1057, ConfigLoader.get("ABOUT_BUTTON"), 1, true, 1);
        addButton(4, 1057, ConfigLoader.get("EXIT"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(1, true);
    }

    /**
     * Lays out one group: column widths from the widest cell (or the set cell width), item x
     * centred in each column, then row heights likewise and item y centred in each row. Boxed
     * groups round sizes to whole tiles. Width grows only, and height is capped so the group plus
     * a tile fits the view.
     */
    private static void layoutGroup(int groupIdx) {
        int[][] group = itemGroups[groupIdx];
        int[][] cellWidths = new int[group.length][group[0].length];
        int[][] cellHeights = new int[group.length][group[0].length];
        int[] colWidths = new int[group.length];
        int[] rowHeights = new int[group[0].length];
        int tileWidth = 1;
        if (groupInfo[groupIdx][7] != -1) {
            tileWidth = SpriteAnimation.getFrameWidth(groupInfo[groupIdx][7] + 7, 0);
        }
        // Width starts with one spacing as a left margin, and each column adds its width plus a
        // spacing.
        int totalWidth = groupInfo[groupIdx][6] + 0;
        if (groupInfo[groupIdx][4] == 0) {
            for (int col = 0; col < group.length; col++) {
                int x = 0;
                int colMax = 0;
                for (int row = 0; row < group[0].length; row++) {
                    if (group[col][row] != -1) {
                        int[] item = items[group[col][row]];
                        cellWidths[col][row] = x;
                        switch (item[6]) {
                            case 0:
                                x += fitItemWidth(item, FontManager.measureWidth(2, itemLabels[item[12]]));
                                break;
                            case 1:
                            case 3:
                                x += item[2];
                                break;
                            default:
                                break;
                        }
                        cellWidths[col][row] = x - cellWidths[col][row];
                    }
                    if (cellWidths[col][row] > colMax) {
                        colMax = cellWidths[col][row];
                    }
                }
                // For per-cell boxes, a column's width rounds up to whole tiles; 50 with tile 16
                // gives 64.
                if (groupInfo[groupIdx][7] != -1 && groupInfo[groupIdx][6] != 0) {
                    if (colMax / tileWidth * tileWidth < colMax) {
                        colMax = (colMax / tileWidth + 1) * tileWidth;
                    } else {
                        colMax = colMax / tileWidth * tileWidth;
                    }
                }
                totalWidth += groupInfo[groupIdx][6] + colMax;
                colWidths[col] = colMax;
            }
        } else {
            // Set cell width: columns × width plus a spacing on each side of every column; 4 × 60
            // with spacing 0 gives 240.
            totalWidth = group.length * groupInfo[groupIdx][4] + (group.length + 1) * groupInfo[groupIdx][6];
            for (int col = colWidths.length - 1; col >= 0; col--) {
                colWidths[col] = groupInfo[groupIdx][4];
            }
        }
        if (totalWidth > groupInfo[groupIdx][2]) {
            groupInfo[groupIdx][2] = totalWidth;
        }
        int fittedWidth = groupInfo[groupIdx][2] = adjustGroupWidth(groupIdx, colWidths, totalWidth);
        // A single surrounding box (spacing 0) snaps the width to tiles, rounding up when rounding
        // down lost width and still fits the view.
        if (groupInfo[groupIdx][6] == 0) {
            groupInfo[groupIdx][2] = groupInfo[groupIdx][2] / tileWidth * tileWidth;
            if (groupInfo[groupIdx][2] < fittedWidth && groupInfo[groupIdx][2] <= viewWidth) {
                groupInfo[groupIdx][2] = tileWidth * (groupInfo[groupIdx][2] / tileWidth + 1);
            }
        }
        int x = groupInfo[groupIdx][6] + 0;
        for (int col = 0; col < group.length; col++) {
            int colWidth = colWidths[col];
            for (int row = 0; row < group[0].length; row++) {
                if (group[col][row] != -1) {
                    int[] item = items[group[col][row]];
                    switch (item[6]) {
                        case 0:
                            fitItemWidth(item, colWidth);
                            break;
                        case 1:
                            if (item[2] != colWidth && fitItemWidthSimple(item, colWidth) > colWidth) {
                            }
                            break;
                        // Sprite cells take the full column width, so paintSpriteItem centres the
                        // animation in it.
                        case 3:
                            item[2] = colWidth;
                            break;
                        default:
                            break;
                    }
                    item[0] = (colWidth - item[2] >> 1) + x;
                }
            }
            x += colWidth + groupInfo[groupIdx][6];
        }
        int tileHeight = 1;
        if (groupInfo[groupIdx][7] != -1) {
            tileHeight = SpriteAnimation.getFrameHeight(groupInfo[groupIdx][7] + 7, 0);
        }
        int totalHeight = groupInfo[groupIdx][6] + 0;
        if (groupInfo[groupIdx][5] == 0) {
            for (int row = 0; row < group[0].length; row++) {
                int y = 0;
                int rowMax = 0;
                for (int col = 0; col < group.length; col++) {
                    if (group[col][row] != -1) {
                        int[] item = items[group[col][row]];
                        cellHeights[col][row] = y;
                        switch (item[6]) {
                            case 0:
                            case 3:
                                y += item[3];
                                break;
                            case 1:
                                // A wrapping label counts only one font-2 line toward its row
                                // height.
                                if (item[15] == 0) {
                                    y += item[3];
                                    break;
                                }
                                y += FontManager.getLineHeight(2);
                                break;
                            default:
                                break;
                        }
                        cellHeights[col][row] = y - cellHeights[col][row];
                        if (cellHeights[col][row] > rowMax) {
                            rowMax = cellHeights[col][row];
                        }
                    }
                }
                if (groupInfo[groupIdx][7] != -1 && groupInfo[groupIdx][6] != 0) {
                    if (rowMax / tileHeight * tileHeight < rowMax) {
                        rowMax = (rowMax / tileHeight + 1) * tileHeight;
                    } else {
                        rowMax = rowMax / tileHeight * tileHeight;
                    }
                }
                totalHeight += groupInfo[groupIdx][6] + rowMax;
                rowHeights[row] = rowMax;
            }
        } else {
            totalHeight = group[0].length * groupInfo[groupIdx][5] + groupInfo[groupIdx][6] * (group[0].length + 1);
            for (int row = rowHeights.length - 1; row >= 0; row--) {
                rowHeights[row] = groupInfo[groupIdx][5];
            }
        }
        if (totalHeight > groupInfo[groupIdx][3]) {
            groupInfo[groupIdx][3] = totalHeight;
        }
        if (groupInfo[groupIdx][3] + tileHeight > viewHeight) {
            groupInfo[groupIdx][3] = viewHeight - tileHeight;
        }
        if (groupInfo[groupIdx][6] == 0) {
            if (groupInfo[groupIdx][3] / tileHeight * tileHeight < groupInfo[groupIdx][3]) {
                groupInfo[groupIdx][3] = tileHeight * (groupInfo[groupIdx][3] / tileHeight + 1);
            } else {
                groupInfo[groupIdx][3] = tileHeight * (groupInfo[groupIdx][3] / tileHeight);
            }
        }
        // Spare height is split evenly around the rows; height 200, rows total 140 and 4 rows give
        // 12 per gap.
        int extra = (groupInfo[groupIdx][3] - totalHeight) / (group[0].length + 1);
        int y = groupInfo[groupIdx][6] + extra + 0;
        for (int row = 0; row < group[0].length; row++) {
            int rowHeight = rowHeights[row];
            for (int col = 0; col < group.length; col++) {
                if (group[col][row] != -1) {
                    int[] item = items[group[col][row]];
                    switch (item[6]) {
                        case 0:
                            item[3] = rowHeight;
                            break;
                        case 1:
                            if (item[5] != -1 && SpriteAnimation.frameCount(item[5]) == 1) {
                                int cellHeight = SpriteAnimation.getFrameHeight(item[5] + 7, 0);
                                item[3] = cellHeight * (rowHeight / cellHeight);
                            } else {
                                item[3] = rowHeight;
                            }
                            // Labels taller than their cell become wrapping, except on screens 6
                            // and 32, where each label takes its own text height.
                            if (screenId != 6 && screenId != 32) {
                                if (item[14] > item[3]) {
                                    item[15] = 1;
                                }
                                break;
                            }
                            item[3] = item[14];
                            break;
                        case 3:
                            item[3] = rowHeight;
                            break;
                        default:
                            break;
                    }
                    item[1] = (rowHeight - item[3] >> 1) + y;
                }
            }
            y += rowHeight + groupInfo[groupIdx][6] + extra;
        }
    }

    /**
     * Mode menu (screen 20): adventure (0), survival (1) and BACK to the main menu, sliding in
     * from the sides.
     */
    private static void showModeMenu() {
        GameBoard.bestSlot = 0;
        GameBoard.stageNumber = 0;
        backScreen = 0;
        addButton(0, 1057, ConfigLoader.get("ADVENTURE_MODE"), 1, true, 1);
        addButton(1, 1057, ConfigLoader.get("SURVIVAL_MODE"), 1, true, 1);
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(1, true);
    }

    /**
     * Help pager, screen 28. layoutParams holds [0] topic, [1] page, [2] arrow row y and [3] arrow
     * width. The page label is sized for the tallest page so any page fits, then set to the first
     * page after layout; topic 1 adds an animated sprite that follows the page. BACK returns to
     * the help menu (27).
     */
    private static void showHelp(int topic) {
        resetState();
        backScreen = 27;
        screenId = 28;
        sprites = new SpriteAnimation[3];
        sprites[1] = new SpriteAnimation(1059);
        sprites[2] = new SpriteAnimation(1060);
        String[] pages;
        String title;
        String longest;
        switch (topic) {
            case 0:
                title = ConfigLoader.get("HELP_RULES");
                longest = ConfigLoader.get(GameConstants.helpKeys[0]);
                pages = GameConstants.helpKeys;
                break;
            case 1:
                title = ConfigLoader.get("HELP_BONUS");
                longest = ConfigLoader.get(GameConstants.bonusHintKeys[0]);
                pages = GameConstants.bonusHintKeys;
                break;
            case 2:
                title = ConfigLoader.get("HELP_BUG");
                longest = ConfigLoader.get(GameConstants.creatureHintKeys[0]);
                pages = GameConstants.creatureHintKeys;
                break;
            case 3:
                title = ConfigLoader.get("HELP_YUM");
                longest = ConfigLoader.get(GameConstants.helpYumKeys[0]);
                pages = GameConstants.helpYumKeys;
                break;
            default:
                pages = null;
                longest = null;
                title = null;
                break;
        }
        layoutParams = new int[4];
        layoutParams[0] = topic;
        layoutParams[1] = 0;
        addTextLabel(-1, 1063, 0, title, -99999, 1, 1);
        if (topic == 1) {
            addSpriteItem(1026, -1, null, 1, 1, true);
        }
        int wrapWidth = viewWidth - (SpriteAnimation.getFrameWidth(1082, 0) << 1);
        int maxHeight = 0;
        int i = 0;
        // size the page item for the tallest page
        while (i < pages.length) {
            int height = FontManager.measureWrappedHeight(0, ConfigLoader.get(pages[i]), 0, 0, 0, wrapWidth, 1);
            if (height > maxHeight) {
                longest = ConfigLoader.get(pages[i]);
            } else {
                height = maxHeight;
            }
            i++;
            maxHeight = height;
        }
        addTextLabel(-1, -1, 0, longest, -99999, 1, 1);
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        prerendered = false;
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        layoutScreen(-1);
        // Arrows sit halfway down the area below the top margin.
        layoutParams[2] = topMargin + (GameScreen.screenHeight - topMargin >> 1);
        layoutParams[3] = SpriteAnimation.getFrameWidth(1059, 0);
        setScrollDirection(0, true);
        // The page label is second from the end because BACK was added last.
        setItemLabel(itemCount - 2, ConfigLoader.get(pages[0]));
    }

    /**
     * Pause menu (screen 1): CONTINUE, RESTART, OPTION, HELP and MENU in the default framed box.
     */
    private static void showPauseMenu() {
        addButton(9, 1057, ConfigLoader.get("CONTINUE"), 1, true, 1);
        addButton(8, 1057, ConfigLoader.get("RESTART"), 1, true, 1);
        addButton(2, 1057, ConfigLoader.get("OPTION"), 1, true, 1);
        addButton(3, 1057, ConfigLoader.get("HELP"), 1, true, 1);
        addButton(7, 1057, ConfigLoader.get("MENU"), 1, true, 1);
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(0, true);
    }

    /**
     * Level result screen 4. Group 0 is a row of destroyed creature sprites with their counts;
     * group 1 is a framed 2 × 4 table of time, base points, round points and total. Value labels
     * start at 0 and are counted up by handleInput using targets [8], [9], [10], [11], steps [12],
     * [13], [6], [7], stage [14], label indices [2], [3], [4], the sprite slot [1] and the icon
     * item [15]. The icon starts hidden and appears when the tally ends.
     */
    private static void showLevelResults() {
        sprites = new SpriteAnimation[1];
        layoutParams = new int[16];
        allocGroups(2);
        createItemGroup(GameBoard.destroyedIds.length, 1, 5, -1);
        createItemGroup(2, 4, GameScreen.screenWidth <= 176 ? 2 : 5, 1105);
        int icon;
        // The icon is frame 1094 when the level's stat [5] is 2, and 1093 otherwise.
        switch (SaveProfile.current.levelStats[GameBoard.levelOffset + (GameBoard.stageNumber - 1)][5].value()) {
            case 1:
                icon = 1093;
                break;
            case 2:
                icon = 1094;
                break;
            default:
                icon = 1093;
                break;
        }
        layoutParams[15] = itemCount;
        addSpriteItem(icon, 0, null, 1, 36, false);
        for (int i = 0; i < GameBoard.destroyedIds.length; i++) {
            linkItemToGroup(0, i, 0, addSpriteItem(GameBoard.destroyedIds[i], 0, "" + GameBoard.boardColLimits[i], 1, 36, true));
        }
        linkItemToGroup(1, 0, 0, addSpriteItem(1097, 0, null, 1, 1, true));
        layoutParams[11] = (int) (GameBoard.elapsedMs / 1000L) << 10;
        linkItemToGroup(1, 1, 0, addTextLabel(-1, -1, 1, GameBoard.formatTime(GameBoard.elapsedMs), -99999, 1, 2));
        linkItemToGroup(1, 0, 1, addSpriteItem(1098, 0, null, 1, 1, true));
        layoutParams[2] = itemCount;
        layoutParams[8] = GameBoard.baseStats.value() << 10;
        linkItemToGroup(1, 1, 1, addTextLabel(-1, -1, 1, "" + GameBoard.baseStats, 0, 1, 2));
        linkItemToGroup(1, 0, 2, addSpriteItem(1096, 0, null, 1, 1, true));
        layoutParams[3] = itemCount;
        layoutParams[9] = GameBoard.roundPoints.value() << 10;
        linkItemToGroup(1, 1, 2, addTextLabel(-1, -1, 1, "" + GameBoard.roundPoints, 0, 1, 2));
        linkItemToGroup(1, 0, 3, addSpriteItem(1099, 0, null, 1, 1, true));
        int total = GameBoard.stageScore().value();
        layoutParams[4] = itemCount;
        layoutParams[10] = total << 10;
        linkItemToGroup(1, 1, 3, addTextLabel(-1, -1, 1, "" + total, 0, 1, 2));
        layoutParams[1] = spriteCount;
        addSpriteItem(1058, -1, null, 1, 36, true);
        // The animation plays once and waits for handleInput to start it.
        sprites[layoutParams[1]].playOnce = true;
        sprites[layoutParams[1]].playing = false;
        if (GameEngine.gsceEnabled) {
            addButton(25, 1057, ConfigLoader.get("SEND_RECORD"), 1, true, 1);
        }
        addButton(9, 1057, ConfigLoader.get("CONTINUE"), 1, true, 1);
        layoutParams[12] = FixedPoint.divFixed(layoutParams[8], 1536000) * 40;
        layoutParams[13] = FixedPoint.divFixed(layoutParams[9], 1536000) * 40;
        layoutParams[6] = FixedPoint.divFixed(layoutParams[9] / 1000, 1536000) * 40;
        layoutParams[7] = FixedPoint.divFixed(layoutParams[11], 1536000) * 40;
        layoutParams[14] = 0;
        prerendered = false;
        layoutScreen(1075);
        setScrollDirection(0, true);
        if (GameEngine.keyControl) {
            selectedItem = 9;
        }
    }

    /**
     * Survival result screen 5 as a grid: a header row, then count, time and round points with
     * icons. Without a new record a third column shows the best values of bestSlot; with one a
     * banner appears above instead.
     */
    private static void showScoreScreen() {
        if (GameBoard.newRecord) {
            addTextLabel(-1, -1, 1, ConfigLoader.get("NEW_RECORD"), -99999, 1, 1);
        }
        allocGroups(1);
        if (GameBoard.newRecord) {
            createItemGroup(2, 4, 10, -1);
        } else {
            createItemGroup(3, 4, 10, -1);
            linkItemToGroup(0, 2, 0, addTextLabel(-1, -1, 1, ConfigLoader.get("BEST_SCORE"), -99999, 1, 1));
            linkItemToGroup(0, 2, 1, addTextLabel(-1, -1, 1, "" + SaveProfile.current.survivalStats[GameBoard.bestSlot][3], -99999, 1, 1));
            linkItemToGroup(0, 2, 2, addTextLabel(-1, -1, 1, GameBoard.formatTime(SaveProfile.current.survivalStats[GameBoard.bestSlot][1].value()), -99999, 1, 1));
            linkItemToGroup(0, 2, 3, addTextLabel(-1, -1, 1, "" + SaveProfile.current.survivalStats[GameBoard.bestSlot][2], -99999, 1, 1));
        }
        linkItemToGroup(0, 1, 0, addTextLabel(-1, -1, 1, ConfigLoader.get("U_SCORE"), -99999, 1, 1));
        linkItemToGroup(0, 0, 1, addSpriteItem(1095, 0, null, 1, 1, true));
        linkItemToGroup(0, 1, 1, addTextLabel(-1, -1, 1, "" + GameBoard.totalCount(), -99999, 1, 1));
        linkItemToGroup(0, 0, 2, addSpriteItem(1097, 0, null, 1, 1, true));
        linkItemToGroup(0, 1, 2, addTextLabel(-1, -1, 1, GameBoard.formatTime(GameBoard.elapsedMs), -99999, 1, 1));
        linkItemToGroup(0, 0, 3, addSpriteItem(1096, 0, null, 1, 1, true));
        linkItemToGroup(0, 1, 3, addTextLabel(-1, -1, 1, "" + GameBoard.roundPoints, -99999, 1, 1));
        if (MenuModel.online) {
            addButton(25, 1057, ConfigLoader.get("SEND_RECORD"), 1, true, 1);
        }
        addButton(9, 1057, ConfigLoader.get("CONTINUE"), 1, true, 1);
        prerendered = false;
        layoutScreen(1075);
        setScrollDirection(0, true);
        if (GameEngine.keyControl) {
            selectedItem = 9;
        }
    }

    /**
     * Level and map selection screen 6. A pending achievement is shown first. Otherwise a top
     * panel (group 0) and a bottom button bar (group 1) are placed by hand on a full-screen canvas
     * without a background box, and the panel slide is started. Texts such as "9999999" set the
     * label widths at layout; the shown values are written into itemLabels afterwards.
     */
    private static void showLevelSelect() {
        for (int i = 0; i < SaveProfile.current.achievementStates.length; i++) {
            if (SaveProfile.current.achievementStates[i] == -1) {
                showAchievement(i);
                return;
            }
        }
        layoutParams = new int[5];
        sprites = new SpriteAnimation[4];
        if (GameBoard.introPhase == 1) {
            allocGroups(3);
            addGroupWithSpacing(0, 4, 2, GameScreen.screenWidth >> 2, SpriteAnimation.getFrameHeight(1099, 0), 0, 1084);
            linkItemToGroup(0, 0, 0, addSpriteItem(1095, -1, null, 1, 1, true));
            layoutParams[0] = itemCount;
            linkItemToGroup(0, 0, 1, addTextLabel(-1, -1, 4, "900", -99999, 1, 1));
            linkItemToGroup(0, 1, 0, addSpriteItem(1097, -1, null, 1, 1, true));
            layoutParams[2] = itemCount;
            linkItemToGroup(0, 1, 1, addTextLabel(-1, -1, 4, "9:00", -99999, 1, 1));
            linkItemToGroup(0, 2, 0, addSpriteItem(1096, -1, null, 1, 1, true));
            layoutParams[3] = itemCount;
            linkItemToGroup(0, 2, 1, addTextLabel(-1, -1, 4, "999999", -99999, 1, 1));
            linkItemToGroup(0, 3, 0, addSpriteItem(1099, -1, null, 1, 1, true));
            layoutParams[1] = itemCount;
            linkItemToGroup(0, 3, 1, addTextLabel(-1, -1, 4, "1569", -99999, 1, 1));
        } else {
            allocGroups(4);
            if (GameEngine.state == 6) {
                addGroupWithSpacing(0, 1, 1, GameScreen.screenWidth, SpriteAnimation.getFrameHeight(1091, 0), 0, 1084);
                addGroupWithSpacing(1, 2, 1, GameScreen.screenWidth >> 1, 0, 0, -1);
                addGroupWithSpacing(2, 1, 2, 0, 0, 0, -1);
                addGroupWithSpacing(3, 1, 2, 0, 0, 0, -1);
                layoutParams[4] = itemCount;
                // The widest continent name sets the label width, then the active continent's name
                // replaces it.
                linkItemToGroup(2, 0, 0, addTextLabel(-1, -1, 4, pickWidestString(GameConstants.continentKeys, 4), -99999, 1, 1));
                itemLabels[layoutParams[4]] = ConfigLoader.get(GameConstants.continentKeys[GameBoard.activeSlot]);
                layoutParams[3] = itemCount;
                linkItemToGroup(2, 0, 1, addTextLabel(-1, -1, 4, "99999", -99999, 1, 1));
                linkItemToGroup(3, 0, 0, addTextLabel(-1, -1, 4, ConfigLoader.get("ALL"), -99999, 1, 1));
                layoutParams[1] = itemCount;
                linkItemToGroup(3, 0, 1, addTextLabel(-1, -1, 4, "99999", -99999, 1, 1));
            } else {
                addGroupWithSpacing(0, 1, 1, GameScreen.screenWidth, SpriteAnimation.getFrameHeight(1091, 0), 0, 1084);
                addGroupWithSpacing(1, 2, 1, GameScreen.screenWidth >> 1, 0, 0, -1);
                addGroupWithSpacing(2, 1, 2, 0, 0, 0, -1);
                addGroupWithSpacing(3, 1, 2, 0, 0, 0, -1);
                layoutParams[4] = itemCount;
                linkItemToGroup(2, 0, 0, addTextLabel(-1, -1, 4, pickWidestString(GameConstants.continentKeys, 4), -99999, 1, 1));
                if (GameBoard.activeSlot != -1) {
                    itemLabels[layoutParams[4]] = ConfigLoader.get(GameConstants.continentKeys[GameBoard.activeSlot]);
                }
                layoutParams[3] = itemCount;
                linkItemToGroup(2, 0, 1, addTextLabel(-1, -1, 4, "9999999", -99999, 1, 1));
                linkItemToGroup(3, 0, 0, addTextLabel(-1, -1, 4, ConfigLoader.get("ALL"), -99999, 1, 1));
                layoutParams[0] = itemCount;
                linkItemToGroup(3, 0, 1, addTextLabel(-1, -1, 4, "9999999", -99999, 1, 1));
            }
        }
        if (GameBoard.introPhase != 0) {
            addGroupWithSpacing(1, 2, 1, GameScreen.screenWidth >> 1, 0, 0, -1);
        }
        if (GameBoard.introPhase == 0) {
            if (GameEngine.state == 6) {
                linkItemToGroup(1, 0, 0, addButton(13, 1057, ConfigLoader.get("OK"), 1, true, 1));
                linkItemToGroup(1, 1, 0, addButton(7, 1057, ConfigLoader.get("MENU"), 1, true, 1));
            } else {
                if (SaveProfile.current.survivalStats[0][0].value() != 1) {
                    linkItemToGroup(1, 0, 0, addButton(12, 1057, ConfigLoader.get("NEW_GAME"), 1, true, 1));
                }
                linkItemToGroup(1, 1, 0, addButton(7, 1057, ConfigLoader.get("MENU"), 1, true, 1));
            }
        } else {
            linkItemToGroup(1, 0, 0, addButton(12, 1057, ConfigLoader.get("NEW_GAME"), 1, true, 1));
            linkItemToGroup(1, 1, 0, addButton(11, 1057, ConfigLoader.get("BACK"), 1, true, 1));
        }
        if (GameBoard.introPhase == 1) {
            createItemGroup(1, 2, 0, -1);
            layoutParams[4] = itemCount;
            linkItemToGroup(2, 0, 0, addTextLabel(-1, -1, 4, ConfigLoader.get(GameConstants.continentKeys[GameBoard.activeSlot]) + ", " + ConfigLoader.get("LEVEL_INFO") + " " + (GameBoard.killCount + 1), -99999, 1, 1));
            linkItemToGroup(2, 0, 1, addTextLabel(-1, -1, 4, ConfigLoader.get("PRESS_GAME"), -99999, 1, 1));
            layoutGroup(2);
        }
        layoutGroup(0);
        layoutGroup(1);
        if (GameBoard.introPhase == 0) {
            layoutGroup(2);
            layoutGroup(3);
            // Groups 2 and 3 get equal gaps across the screen and sit vertically centred in the
            // band. Example: width 240 with groups 60 and 80 wide gives gap 33 and group 3 at x
            // 127.
            int gap = (GameScreen.screenWidth - groupInfo[2][2] - groupInfo[3][2]) / 3;
            moveGroup(3, GameScreen.screenWidth - groupInfo[3][2] - gap, groupInfo[0][3] - groupInfo[3][3] >> 1);
            moveGroup(2, gap + groupInfo[2][0], groupInfo[0][3] - groupInfo[2][3] >> 1);
        }
        if (GameBoard.introPhase == 1) {
            moveGroup(2, GameScreen.screenWidth - groupInfo[2][2] >> 1, (groupInfo[0][3] - groupInfo[2][3] >> 1) - 3);
        }
        // The bar is centred horizontally, then moved flush with the bottom edge.
        moveGroup(1, GameScreen.screenWidth - groupInfo[1][2] >> 1, 0);
        moveGroup(1, groupInfo[1][0], GameScreen.screenHeight - groupInfo[1][3]);
        offsetX = 0;
        offsetY = 0;
        contentWidth = GameScreen.screenWidth;
        contentHeight = GameScreen.screenHeight;
        backgroundId = -1;
        // In intro phase 1, a level already played (stat [0] is 0) shows its stats and hides the
        // description; an unplayed one hides the stats panel.
        if (GameBoard.introPhase == 1 && GameBoard.killCount != -1) {
            if (SaveProfile.current.levelStats[GameBoard.levelOffset + GameBoard.killCount][0].value() == 0) {
                itemLabels[layoutParams[1]] = "" + SaveProfile.current.levelStats[GameBoard.levelOffset + GameBoard.killCount][2];
                itemLabels[layoutParams[0]] = "" + SaveProfile.current.levelStats[GameBoard.levelOffset + GameBoard.killCount][3];
                itemLabels[layoutParams[3]] = "" + SaveProfile.current.levelStats[GameBoard.levelOffset + GameBoard.killCount][4];
                itemLabels[layoutParams[2]] = GameBoard.formatTime(SaveProfile.current.levelStats[GameBoard.levelOffset + GameBoard.killCount][1].value());
                groupHidden[2] = true;
            } else {
                groupHidden[0] = true;
            }
        } else if (GameEngine.state == 9) {
            if (GameBoard.activeSlot != -1 && (SaveProfile.current.survivalStats[GameBoard.activeSlot][0].value() == 2 || SaveProfile.current.survivalStats[GameBoard.activeSlot][0].value() == 0)) {
                itemLabels[layoutParams[4]] = ConfigLoader.get(GameConstants.continentKeys[GameBoard.activeSlot]);
                itemLabels[layoutParams[0]] = "" + SaveProfile.current.survivalTotals[1];
                itemLabels[layoutParams[3]] = "" + SaveProfile.current.survivalStats[GameBoard.activeSlot][2];
            } else {
                itemLabels[layoutParams[4]] = ConfigLoader.get(GameConstants.continentKeys[0]);
                itemLabels[layoutParams[0]] = "0";
                itemLabels[layoutParams[3]] = "0";
            }
        } else {
            itemLabels[layoutParams[3]] = "" + GameBoard.totalScore();
            itemLabels[layoutParams[1]] = "" + SaveProfile.current.adventureTotals[0];
        }
        prerendered = false;
        setScrollDirection(0, true);
    }

    /**
     * Lose screen 7: question, RESTART (8), optional SMS win (39) and MENU (7).
     */
    private static void showLoseMenu() {
        addTextLabel(0, -1, 0, ConfigLoader.get("LOSE_Q"), -99999, 1, 1);
        addButton(8, 1057, ConfigLoader.get("RESTART"), 1, true, 1);
        if (GameEngine.smsConfig != null) {
            addButton(39, 1057, ConfigLoader.get("SMS_WIN"), 1, true, 1);
        }
        addButton(7, 1057, ConfigLoader.get("MENU"), 1, false, 1);
        prerendered = false;
        layoutScreen(1075);
        setScrollDirection(0, true);
    }

    /**
     * Delete-profile list (screen 12): other profiles as ids −i−2, BACK to profile options.
     */
    private static void showDeleteProfile() {
        backScreen = 11;
        screenId = 12;
        String[] names = SaveProfile.listNames();
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals(SaveProfile.current.name)) {
                addButton(-i - 2, 1057, names[i], 1, true, 1);
            }
        }
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, true, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(1, true);
    }

    /**
     * Options screen 10: profile and online entries only in menu state 1, four toggles and a
     * language entry when translations exist. Labels are laid out with their OFF text and switched
     * to ON afterwards, so the buttons keep the OFF widths. BACK returns to pause in state 10,
     * else to the main menu.
     */
    private static void showOptions() {
        if (GameEngine.state == 10) {
            backScreen = 1;
        } else {
            backScreen = 0;
        }
        layoutParams = new int[4];
        if (GameEngine.state == 1) {
            addButton(15, 1057, ConfigLoader.get("PROFILE_M"), 1, true, 1);
        }
        if (GameEngine.state == 1 && MenuModel.online) {
            addButton(44, 1057, ConfigLoader.get("UCRAFT"), 1, true, 1);
        }
        layoutParams[0] = itemCount;
        addButton(20, 1057, ConfigLoader.get("SOUND_OFF"), 1, true, 1);
        layoutParams[3] = itemCount;
        addButton(38, 1057, ConfigLoader.get("MUSIC_OFF"), 1, true, 1);
        layoutParams[1] = itemCount;
        addButton(21, 1057, ConfigLoader.get("HINT_OPTION_OFF"), 1, true, 1);
        layoutParams[2] = itemCount;
        addButton(37, 1057, ConfigLoader.get("VIBR_OFF"), 1, true, 1);
        if (GameEngine.translationTable != null) {
            addButton(43, 1057, ConfigLoader.get("LANGUAGE_CHOOSE"), 1, true, 1);
        }
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
            prerendered = false;
            layoutScreen(-1);
            setScrollDirection(1, true);
        } else {
            prerendered = false;
            layoutScreen(-1);
            setScrollDirection(0, true);
        }
        if (SaveProfile.current.vibrateOn) {
            itemLabels[layoutParams[2]] = ConfigLoader.get("VIBR_ON");
        }
        if (SaveProfile.current.musicOn) {
            itemLabels[layoutParams[3]] = ConfigLoader.get("MUSIC_ON");
        }
        if (SaveProfile.current.soundOn) {
            itemLabels[layoutParams[0]] = ConfigLoader.get("SOUND_ON");
        }
        if (SaveProfile.current.hintsOn) {
            itemLabels[layoutParams[1]] = ConfigLoader.get("HINT_OPTION_ON");
        }
    }

    /**
     * Profile options (screen 11): CREATE below four profiles, DELETE and CHANGE_PROFILE with more
     * than one, CHANGE_NAME and BACK to options.
     */
    private static void showProfileOptions() {
        backScreen = 10;
        if (SaveProfile.profiles.size() < 4) {
            addButton(14, 1057, ConfigLoader.get("CREATE"), 1, true, 1);
        }
        if (SaveProfile.profiles.size() > 1) {
            addButton(16, 1057, ConfigLoader.get("DELETE_PROFILE"), 1, true, 1);
        }
        addButton(17, 1057, ConfigLoader.get("CHANGE_NAME"), 1, true, 1);
        if (SaveProfile.profiles.size() > 1) {
            addButton(19, 1057, ConfigLoader.get("CHANGE_PROFILE"), 1, true, 1);
        }
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(1, true);
    }

    /**
     * Records select (screen 15): adventure (23) or survival (24) records, BACK to 31.
     */
    private static void showRecordsSelect() {
        backScreen = 31;
        addButton(23, 1057, ConfigLoader.get("RECORDS_GAME"), 1, true, 1);
        addButton(24, 1057, ConfigLoader.get("RECORDS_SURVIVAL"), 1, true, 1);
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(1, true);
    }

    /**
     * Screen 17: framed title and description with YES (5), which continues the pending request,
     * and NO (6), which continues it marked as a failed login.
     */
    private static void showUcraftAbout() {
        backScreen = 17;
        addTextLabel(-1, 1063, 2, ConfigLoader.get("UCRAFT"), -99999, 1, 1);
        addTextLabel(-1, -1, 0, ConfigLoader.get("UCRAFT_ABOUT") + " " + ConfigLoader.get("UCRAFT_REG_AUTH"), -99999, 1, 1);
        addButton(5, 1057, ConfigLoader.get("YES"), 0, true, 1);
        addButton(6, 1057, ConfigLoader.get("NO"), 1, true, 1);
        prerendered = false;
        layoutScreen(1075);
        setScrollDirection(0, true);
    }

    /**
     * Screen 16: registration, login, send record and continue; in state 17 it sends with id 42
     * and CANCEL returns to the achievement list (32).
     */
    private static void showUcraftMenu() {
        addTextLabel(-1, -1, 2, ConfigLoader.get("UCRAFT"), -99999, 1, 1);
        addButton(26, 1057, ConfigLoader.get("REGISTRATION"), 1, true, 1);
        addButton(27, 1057, ConfigLoader.get("LOGIN"), 1, true, 1);
        if (GameEngine.state != 17) {
            addButton(28, 1057, ConfigLoader.get("SEND_RECORD"), 1, true, 1);
            addButton(9, 1057, ConfigLoader.get("CONTINUE"), 1, true, 1);
        } else {
            backScreen = 32;
            addButton(42, 1057, ConfigLoader.get("SEND_RECORD"), 1, true, 1);
            addButton(6, 1057, ConfigLoader.get("CANCEL"), 1, true, 1);
        }
        prerendered = false;
        layoutScreen(1075);
        setScrollDirection(0, true);
    }

    /**
     * About text formatted with the version, for screen 23 with BACK to the main menu, or for
     * screen 36 with OK, which calls setFatalError(null) through backScreen 0.
     */
    private static void showAbout() {
        backScreen = 0;
        addTextLabel(-1, -1, 0, FontManager.formatMessage(ConfigLoader.get("ABOUT"), new String[]{GameEngine.displayVersion}), -99999, 1, 1);
        addButton(screenId == 23 ? 18 : 5, 1057, ConfigLoader.get(screenId == 23 ? "BACK" : "OK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(0, true);
    }

    /**
     * Screen 25 after a name clash: OK returns to name entry with the rejected name still in
     * pendingName.
     */
    private static void showNameExists() {
        backScreen = 25;
        addTextLabel(-1, -1, 0, ConfigLoader.get("NAME_EXIST"), -99999, 1, 1);
        addButton(5, 1057, ConfigLoader.get("OK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(0, true);
    }

    /**
     * Help menu (27): four topics (33–36); BACK to the main menu from menu state, to pause
     * otherwise.
     */
    private static void showHelpMenu() {
        if (GameEngine.state == 1) {
            backScreen = 0;
        } else {
            backScreen = 1;
        }
        addButton(33, 1057, ConfigLoader.get("HELP_RULES"), 1, true, 1);
        addButton(34, 1057, ConfigLoader.get("HELP_BONUS"), 1, true, 1);
        addButton(35, 1057, ConfigLoader.get("HELP_BUG"), 1, true, 1);
        addButton(36, 1057, ConfigLoader.get("HELP_YUM"), 1, true, 1);
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        if (GameEngine.state == 1) {
            setScrollDirection(1, true);
        } else {
            setScrollDirection(0, true);
        }
    }

    /**
     * SMS error screen 29; OK returns to the lose menu.
     */
    private static void showSmsError() {
        resetState();
        screenId = 29;
        backScreen = 29;
        addTextLabel(-1, -1, 0, ConfigLoader.get("SMS_ERR"), -99999, 1, 1);
        addButton(5, 1057, ConfigLoader.get("OK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(1075);
        setScrollDirection(0, true);
    }

    /**
     * YES (5) calls GameEngine.startOnlineRequest(1, true). NO (6) goes on to the achievement list, which
     * then skips this prompt because it comes from screen 38.
     */
    private static final void showSyncPrompt() {
        // No resetState here: switchScreen already cleared state before calling, and screenId 38
        // replaces 32 for the buttons' handling.
        screenId = 38;
        addTextLabel(-1, -1, 0, ConfigLoader.get("SYAQ"), -99999, 1, 1);
        addButton(5, 1057, ConfigLoader.get("YES"), 0, true, 1);
        addButton(6, 1057, ConfigLoader.get("NO"), 1, true, 1);
        layoutScreen(1084);
        setScrollDirection(0, true);
    }

    /**
     * Achievement list, screen 32: top panel, button bar, and a description item sized on the
     * longest achievement text so any selection fits. The description starts with a prompt, or
     * with the text for GameBoard.activeSlot when that is not −1.
     */
    private static void showAchievements() {
        backScreen = 31;
        layoutParams = new int[1];
        allocGroups(3);
        addGroupWithSpacing(0, 1, 1, GameScreen.screenWidth, SpriteAnimation.getFrameHeight(1066, 0), 0, 1066);
        Integer[] args = {new Integer(GameConstants.thresholds[0])};
        addGroupWithSpacing(1, 2, 1, GameScreen.screenWidth >> 1, 0, 0, -1);
        addGroupWithSpacing(2, 1, 1, GameScreen.screenWidth - (SpriteAnimation.getFrameWidth(1082, 0) >> 2), SpriteAnimation.getFrameHeight(1066, 0), 0, -1);
        // The index of the description label, for setItemLabel.
        layoutParams[0] = itemCount;
        Integer[] pageArgs = {new Integer(GameConstants.thresholds[0])};
        int wrapWidth = viewWidth - (SpriteAnimation.getFrameWidth(1082, 0) >> 2);
        int i = 0;
        String longest = null;
        int maxHeight = 0;
        // size the description item for the tallest text
        while (i < GameConstants.achievementTextKeys.length) {
            pageArgs[0] = new Integer(GameConstants.thresholds[i]);
            String text = FontManager.formatMessage(ConfigLoader.get(GameConstants.achievementTextKeys[i]), pageArgs);
            int height = FontManager.measureWrappedHeight(0, text, 0, 0, 0, wrapWidth, 1);
            if (height <= maxHeight) {
                text = longest;
                height = maxHeight;
            }
            i++;
            longest = text;
            maxHeight = height;
        }
        linkItemToGroup(2, 0, 0, addTextLabel(-1, -1, 0, longest, -99999, 1, 1));
        if (MenuModel.online) {
            linkItemToGroup(1, 0, 0, addButton(46, 1057, ConfigLoader.get("SYNCH"), 1, true, 1));
        }
        if (!singleMode) {
            linkItemToGroup(1, 1, 0, addButton(18, 1057, ConfigLoader.get("MENU"), 1, true, 1));
        } else {
            linkItemToGroup(1, 1, 0, addButton(9, 1057, ConfigLoader.get("BACK"), 1, true, 1));
        }
        layoutGroup(0);
        layoutGroup(1);
        layoutGroup(2);
        // The prompt is set after layout, so the label keeps the size of the longest text.
        setItemLabel(layoutParams[0], ConfigLoader.get("ACH_CHOOSE"));
        moveGroup(1, GameScreen.screenWidth - groupInfo[1][2] >> 1, 0);
        moveGroup(1, groupInfo[1][0], GameScreen.screenHeight - groupInfo[1][3]);
        moveGroup(2, GameScreen.screenWidth - groupInfo[2][2] >> 1, 0);
        // With a slot chosen, its achievement text replaces the prompt.
        if (GameBoard.activeSlot != -1) {
            args[0] = new Integer(GameConstants.thresholds[GameBoard.activeSlot]);
            String text = FontManager.formatMessage(ConfigLoader.get(GameConstants.achievementTextKeys[GameBoard.activeSlot]), args);
            setItemLabel(layoutParams[0], text);
        }
        offsetX = 0;
        offsetY = 0;
        contentWidth = GameScreen.screenWidth;
        contentHeight = GameScreen.screenHeight;
        backgroundId = -1;
        prerendered = false;
        setScrollDirection(0, true);
    }

    /**
     * Records main screen 31: records (22) and achievements (41), BACK to the main menu.
     */
    private static void showRecordsMain() {
        backScreen = 0;
        addButton(22, 1057, ConfigLoader.get("RECORDS"), 1, true, 1);
        addButton(41, 1057, ConfigLoader.get("ACHIEVE"), 1, true, 1);
        addButton(18, 1057, ConfigLoader.get("BACK"), 1, false, 1);
        if (GameEngine.state == 1) {
            topMargin = SpriteAnimation.getFrameHeight(22529, 0);
            viewHeight = GameScreen.screenHeight - topMargin;
        }
        prerendered = false;
        layoutScreen(-1);
        setScrollDirection(1, true);
    }
}
