package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameBoard implements GameConstants {

	public static ObjectList bgTiles;
	public static int unitValue;
	public static int bonusPoints;
	public static int distanceRemainder;
	public static boolean bonusActive;
	public static ParticleEmitter[] effects;
	public static Bitmap background;
	public static Bitmap hudTop;
	public static Bitmap hudLeft;
	public static Bitmap hudRight;
	public static Bitmap footSurface;
	public static boolean redrawNeeded;
	public static boolean hasKey;
	public static boolean hasBoss;
	public static int barHeightA;
	public static boolean[] activeFlags;
	public static Yumster[] activeObjects;
	public static Yumster[] effects2;
	public static int tileSize;
	public static int backdropIndex;
	public static int activeEffectSlot;
	public static int cycleCount;
	/** Last pointer position while dragging. */
	public static int gridW;
	public static int gridH;
	public static int[][] buttonRects;
	public static FixedPoint[][] cameraLayers;
	public static int[][] gridCells;
	public static int activeSlot;
	public static int cycleCount2;
	public static int bestScore;
	public static boolean dragging;
	public static int scrollX;
	public static int cellSize;
	public static int originX;
	public static int colCount;
	public static int activeWidth;
	public static int activeHeight;
	public static int dropY;
	public static int dropX;
	public static boolean allCollected;
	public static int colCount2;
	public static int introPhase;
	public static boolean dialogOpen;
	public static ParticleEmitter cameraTarget;
	public static int frameIndex;
	public static int defaultBackdrop;
	public static int frameTick;
	public static int[] blockOrder;
	public static SpriteAnimation[] menuFonts;
	public static byte[][] gridTiles;
	public static int cellCount;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int cycleCount3;
	public static ObjectList[] combos;
	public static int nodeWidth;
	public static int enemyCount;
	public static int allyCount;
	public static int killCount;
	public static int levelOffset;
	public static SpriteAnimation activeLevel;
	public static int introTimer;
	public static byte[] coinBytes;
	public static int tickCounter;
	public static Yumster[][] grid;
	public static int[] boardRowLimits;
	public static int[] boardColLimits;
	public static int gridH2;
	public static int gridW2;
	public static int[] destroyedIds;
	public static byte[] minCounts;
	public static boolean enabled = true;
	public static Counter bonusPoints3 = new Counter(0);
	public static Counter baseStats = new Counter(0);
	public static String currentLabel;

	private static final void drawOverlay(Graphics g) {
		// Without a boss all four HUD parts are drawn. With one, barHeightA 0 draws only the top
		// bar, 1 draws only the side and foot parts, and any other value draws nothing.
		if (!hasBoss) {
			g.drawImage(hudTop, 0, 0, 0x14);
		} else {
			switch (barHeightA) {
				case 0:
					g.drawImage(hudTop, 0, 0, 0x14);
					return;
				case 1:
					break;
				default:
					return;
			}
		}

		g.drawImage(hudLeft, 0, hudTop.getHeight(), 0x14);
		g.drawImage(hudRight, GameScreen.width - hudRight.getWidth(), hudTop.getHeight(), 0x14);
		g.drawImage(footSurface, 0, GameScreen.height - footSurface.getHeight(), 0x14);
	}

	public static final void scoreCombo(Yumster yumster) {
		int comboSize = combos[yumster.data[7]].count;

		// The score grows with the square of the combo size, for example data[74]=2 and a combo of
		// 3 gives 2*3*50*3 = 900, which becomes 3600 with activeFlags[0] and 5400 with
		// allCollected.
		int score = yumster.data[74] * comboSize * 50 * comboSize;
		if (activeFlags != null && activeFlags[0]) {
			score <<= 2;
		}

		if (allCollected) {
			score += (score >> 1);
		}

		bonusPoints3.add(score);

		int bonusCount;
		// Only when data[74] is above 5 does the combo size go to baseStats and the bubble show
		// "+1".
		if (yumster.data[74] > 5) {
			baseStats.add(comboSize);
			bonusCount = 1;
		} else {
			bonusCount = 0;
		}

		if (bonusCount == 0) {
			spawnBubble(2, "+" + score, yumster.data[57] + (tileSize >> 1), yumster.data[58] - (tileSize >> 1), true, 0x14);
		} else {
			spawnBubble(2, "+" + score + " +" + bonusCount, yumster.data[57] + (tileSize >> 1), yumster.data[58] - (tileSize >> 1), true, 0x14);
		}

		FixedPoint position = yumster.getPosition();
		if (position != null) {
			// Combos below 4 get no label, and none is shown when the position is null.
			if (comboSize >= 4 && comboSize <= 5) {
				spawnBubble(2, Settings.getString("NICE_COMBO"), position.x, position.y, true, 0x11);
				triggerEvent(0x11, 0);
			} else if (comboSize >= 6 && comboSize <= 8) {
				spawnBubble(2, Settings.getString("SUPER_COMBO"), position.x, position.y, true, 0x11);
				triggerEvent(0x11, 0);
			} else if (comboSize >= 9) {
				spawnBubble(2, Settings.getString("MEGA_COMBO"), position.x, position.y, true, 0x11);
				triggerEvent(0x11, 0);
			}
		}

		// This combo kind ends the bonus and sets type-3 objects back to variant 1. activateBonus
		// sets them to 0.
		if (bonusActive && yumster.data[0] == 33792) {
			bonusActive = false;
			int i = activeObjects.length - 1;
			while (i >= 0) {
				if (activeObjects[i].type == 3) {
					SpriteAnimation sprite = activeObjects[i].sprite;

					activeObjects[i].overlaySprite.variant = 1;
					sprite.variant = 1;
				}
				i--;
			}
		}

		if (yumster.data[0] == 31744 && yumster.data[84] == 1) {
			applyUpgrade(comboSize, 12);
		}

		if (yumster.data[84] == 1 && (yumster.data[0] == 39936 || yumster.data[0] == 34816)) {
			// the combo score is reused as the extra score of the special block
			switch (yumster.data[0]) {
				case 34816: {
					score = 0;
					for (int j = grid.length - 1; j >= 0; j--) {
						for (int i = grid[j].length - 1; i >= 0; i--) {
							Yumster item = grid[j][i];
							if (
									(item != null) &&
											(!item.isMarked()) &&
											(item.data[2] == 0) &&
											(item.data[0] == yumster.data[1]) &&
											(item.data[54] != 1) &&
											(item.type != 7) &&
											(item.data[48] != 0) &&
											(item.data[55] != 1)
									) {
								item.moveTo(yumster.data[57], yumster.data[58]);
								int points;
								if (activeFlags != null && activeFlags[0]) {
									points = 100;
								} else {
									points = 50;
								}

								if (allCollected) {
									points += points >> 1;
								}

								score += points;
							}
						}
					}

					if (score > 0) {
						triggerEvent(0x20, 0);
					}
					break;
				}
				case 39936: {
					combos[yumster.data[7]].refresh();

					Yumster center = combos[yumster.data[7]].getPivot();
					int destroyed;
					// When the pivot is null, score still holds the combo score from above and
					// destroyed stays 0, so that score is added a second time below.
					if (center != null) {
						int j = grid.length - 1;
						int i = 0;
						int found = 0;
						// Rows are scanned from last to first and columns right to left, so j and
						// i end on the first match in that order, or both at -1 when nothing
						// matches.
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
						// Stepping i back one column makes the window span i-1 to i+1, centred on
						// the found cell like the row range.
						i--;

						int rowEnd = row + 3;
						int colEnd = i + 3;

						score = 0;
						destroyed = 0;
						for (; row < rowEnd; row++) {
							int wrappedRow = clampIndex(row, grid.length);
							for (int col = i; col < colEnd; col++) {
								int wrappedCol = clampIndex(col, grid[wrappedRow].length);
								// Members of the same group, marked blocks, types 7 and 8, and
								// blocks with data[31]==1 survive the blast.
								if (
										(grid[wrappedRow][wrappedCol] != null) &&
												(grid[wrappedRow][wrappedCol].groupId != center.groupId) &&
												(!grid[wrappedRow][wrappedCol].isMarked()) &&
												(grid[wrappedRow][wrappedCol].type != 7) &&
												(grid[wrappedRow][wrappedCol].type != 8) &&
												(grid[wrappedRow][wrappedCol].data[31] != 1)
										) {
									destroyed++;
									grid[wrappedRow][wrappedCol].setState(2);
									grid[wrappedRow][wrappedCol].setAnimation(8);
									spawnEntity(grid[wrappedRow][wrappedCol].emitter, 7, grid[wrappedRow][wrappedCol].data[16], grid[wrappedRow][wrappedCol].data[17], 0);
									grid[wrappedRow][wrappedCol].emitter.start();

									int points = 50;
									if (activeFlags != null && activeFlags[0]) {
										points = 100;
									}

									if (allCollected) {
										points += points >> 1;
									}

									score += points;
								}
							}
						}
					} else {
						destroyed = 0;
					}

					if (score > 0) {
						triggerEvent(31, 0);
					}

					// Both upgrades run even when nothing was destroyed, with a count of 0.
					applyUpgrade(destroyed, 8);
					applyUpgrade(destroyed, 11);
					break;
				}
				default:
					break;
			}

			// With activeFlags[0] the extra score is doubled again here on top of the 100 per item
			// above, so one item yields 200, or 300 with allCollected.
			if (score != 0) {
				if (activeFlags != null && activeFlags[0]) {
					score <<= 1;
				}

				bonusPoints3.add(score);
				spawnBubble(2, "+" + score, yumster.data[57], yumster.data[58] - tileSize, true, 0x14);
			}
		}

		triggerEvent(27, 0);
	}

	public static final boolean isBasicTile(int type) {
		// Accepts exactly the types 0 through 8.
		return type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8;
	}

	public static final void loadWorldMap() {
		switchState(2, 0);

		background = null;
		dialogOpen = true;

		activeLevel = new SpriteAnimation(14336);
		// In mode 9 the map always starts on the first continent.
		if (Game.mode != 9) {
			activeSlot = SaveProfile.current.continent;
		} else {
			activeSlot = 0;
		}

		cameraOffsetY = 0;
		cameraOffsetX = 0;
		buttonRects = new int[7][];
		cameraLayers = new FixedPoint[7][];
		gridCells = new int[7][];

		int n, continent;
		// The file is read strictly in order: per continent an x and y short, a byte count of
		// outline shorts, a byte count of node shorts in x,y pairs, then two more shorts. readByte
		// is signed, so a count above 127 reads as negative and the array allocation throws.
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
			cycleCount2 = stream.readShort();
			bestScore = stream.readShort();
			dropY = stream.readByte();
			dropX = stream.readByte();
			short[] bounds = GameBoard.findLevelData(4, 14367);
			nodeWidth = bounds[2] - bounds[0];
			enemyCount = bounds[5] - bounds[3];
			// Java evaluates left to right, so the first byte is the row count and the second the
			// column count.
			gridTiles = new byte[stream.readByte()][stream.readByte()];
			for (int i = 0; i < gridTiles.length; i++) {
				stream.read(gridTiles[i]);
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

		if ((Game.mode == 6) && (SaveProfile.current.levelRanks[0] == 3)) {
			MenuScreen2.showInfoMessage(GameConstants.storyKeys[0]);
		} else if (Game.mode == 9 && SaveProfile.current.smallGrid[0][0].getValue() == 1) {
			MenuScreen2.showSurvivalMessage();
		} else {
			MenuScreen2.switchScreen(6);
		}

		cameraTarget = new ParticleEmitter();
		spawnEntity(cameraTarget, 0x0F, 0, 0, 0);
		cameraTarget.start();

		frameIndex = 0;
		frameTick = 0;

		defaultBackdrop = SpriteAnimation.frameDurations[14][2][0];
		blockOrder = new int[7];
		menuFonts = new SpriteAnimation[7];

		for (n = 0; n < blockOrder.length; n++) {
			blockOrder[n] = randomBetween(500, 1500);

			menuFonts[n] = new SpriteAnimation(GameConstants.fourthIds[n]);

			menuFonts[n].loop = true;
			menuFonts[n].playing = false;
		}

		introTimer = 0;
		triggerEvent(1, -1);
	}

	public static final void playSound(int sound) {
		Sound.play(sound);
	}

	private static final void drawBackdrop(Graphics g) {
		int frame = SpriteAnimation.frameCount(backdropIndex) << 10;
		// The frame count is shifted into 10-bit fixed point for randomFixed and shifted back to a
		// whole frame index.
		frame = FixedPoint.randomFixed(frame) >> 10;

		int size = SpriteAnimation.getFrameHeight(backdropIndex, 0);
		// The loops include the index height/size, so one extra row covers any remainder. For
		// example, 320/48 gives rows 0..6, covering 336 pixels. The frame height must not be 0.
		int i = GameScreen.height / size;
		for (; i >= 0; i--) {
			int i1 = GameScreen.width / size;
			for (; i1 >= 0; i1--) {
				SpriteAnimation.drawFrame(g, i1 * size, i * size, backdropIndex, wrapIndex(i1, i, frame), 0, 0x10, 4);
			}
		}
	}

	public static final void activateBonus(Yumster yumster) {
		// Only kind 33792 with data[84]==1 starts the bonus. Event 26 fires either way.
		if (yumster.data[0] == 33792 && yumster.data[84] == 1) {
			bonusActive = true;

			int i = activeObjects.length - 1;
			while (i >= 0) {
				if (activeObjects[i].type == 3) {
					SpriteAnimation sprite = activeObjects[i].sprite;
					activeObjects[i].overlaySprite.variant = 0;
					sprite.variant = 0;
				}
				i--;
			}

			Yumster first = combos[yumster.data[7]].get(0, true);

			ParticleEmitter emitter = effects[activeEffectSlot];
			int left = first.x;
			int top = first.y;

			emitter.setMode(
					left + (first.width >> 1),
					(first.height >> 1) + top,
					0,
					3,
					null
			);

			effects[activeEffectSlot].timer = 3500;
			startEffect(activeEffectSlot);
		}

		triggerEvent(26, 0);
	}

	private static boolean isBlockFilled(int x, int y) {
		// True only when the 2x2 square with its top-left corner at (x,y) is fully occupied and
		// marked. The last row and column fail early so x+1 and y+1 stay in range, and row y+1
		// must be at least as long as row y.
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
						if (MenuScreen2.hasGroups && MenuScreen2.screenId == 6) {
							offsetX = MenuScreen2.groupInfo[0][3];
							offsetY = MenuScreen2.groupInfo[1][3];
						} else {
							offsetY = 0;
							offsetX = 0;
						}

						if (activeLevel.animationId != 14337
								&& MenuScreen2.inputState != 2
								&& MenuScreen2.screenId == 6
								&& (
								(Input.pressed && MenuScreen2.focusedItem == -1) ||
										Input.left ||
										Input.right ||
										(Input.released && MenuScreen2.focusedItem == -1) ||
										Input.select ||
										Input.up ||
										Input.down
						)) {
							int selected = -1;
							if (Input.pressed || Input.released) {
								for (int index = cameraLayers.length - 1; index >= 0; index--) {
									if (Game.mode == 6) {
										if (SaveProfile.current.levelRanks[index] != 1 && FixedPoint.isInside(Input.pointer, cameraLayers[index])) {
											// A slot is chosen only when release lands on the same
											// region the press recorded in cellCount. In mode 6
											// the sound plays only on that release, in other modes
											// also on press.
											if (Input.released && cellCount == index) {
												playSound(100);
												selected = index;
												break;
											}
											if (Input.pressed) {
												cellCount = index;
											}
											break;
										}
									} else if (SaveProfile.current.smallGrid[index][0].getValue() != 1 && FixedPoint.isInside(Input.pointer, cameraLayers[index])) {
										if (Input.released && cellCount == index) {
											selected = index;
										} else if (Input.pressed) {
											cellCount = index;
										}

										playSound(100);
										break;
									}
								}
							}

							if (Game.hasKeypad && SaveProfile.current.levelRanks[1] != 1 && (Input.left || Input.right || Input.up || Input.down)) {
								selected = GameBoard.findNearestAnchor(
										buttonRects[activeSlot][0] + (SpriteAnimation.getFrameWidth(GameConstants.thirdIds[activeSlot], 0) >> 1),
										buttonRects[activeSlot][1] + (SpriteAnimation.getFrameHeight(GameConstants.thirdIds[activeSlot], 0) >> 1),
										buttonRects
								);
							}

							if (Input.select) {
								selected = activeSlot;
							}

							if (selected != -1) {
								// Choosing the slot that is already active confirms it. Any other
								// choice only moves the highlight.
								if (activeSlot != -1 && selected == activeSlot) {
									if (Game.mode != 9) {
										MenuScreen2.selectedItem = 13;
										MenuScreen2.focusedItem = 13;
									} else {
										MenuScreen2.selectedItem = 12;
										MenuScreen2.focusedItem = 12;
									}
									MenuScreen2.setScrollDirection(MenuScreen2.scrollState, false);
								} else {
									activeSlot = selected;

									if (Game.mode == 6) {
										SaveProfile.current.continent = (byte) selected;
									}

									if (Game.mode == 9) {
										MenuScreen2.itemLabels[MenuScreen2.labelSlots[3]] = "" + SaveProfile.current.smallGrid[activeSlot][2];
										MenuScreen2.itemLabels[MenuScreen2.labelSlots[0]] = "" + SaveProfile.current.extraSlots[1];

										MenuScreen2.itemLabels[MenuScreen2.labelSlots[4]] = Settings.getString(GameConstants.continentKeys[selected]);
									} else {
										MenuScreen2.itemLabels[MenuScreen2.labelSlots[4]] = Settings.getString(GameConstants.continentKeys[selected]);

										MenuScreen2.itemLabels[MenuScreen2.labelSlots[3]] = "" + countUnlockedItems();
										MenuScreen2.itemLabels[MenuScreen2.labelSlots[1]] = "" + SaveProfile.current.bonusSlots[0];
									}

									startShake(buttonRects[activeSlot][0], buttonRects[activeSlot][1], SpriteAnimation.getFrameWidth(GameConstants.thirdIds[activeSlot], 0), SpriteAnimation.getFrameHeight(GameConstants.thirdIds[activeSlot], 0), 0, offsetX, offsetY);
								}
							}

							gridW = Input.pointer.x;
							gridH = Input.pointer.y;
						} else if (Input.dragged) {
							// A stored position of 0 means no drag has started yet, so a pointer
							// exactly at x=0 or y=0 is taken as a fresh start.
							if (gridW != 0 && gridH != 0) {
								updateCamera(gridW - Input.pointer.x, gridH - Input.pointer.y, true);
								// Moving the camera by drag stops the shake follow below.
								dragging = false;
							}
							gridW = Input.pointer.x;
							gridH = Input.pointer.y;
						}

						if (dragging) {
							updateShake(buttonRects[activeSlot][0], buttonRects[activeSlot][1], SpriteAnimation.getFrameWidth(GameConstants.thirdIds[activeSlot], 0), SpriteAnimation.getFrameHeight(GameConstants.thirdIds[activeSlot], 0), offsetX, offsetY, true);
						}

						// A continent with rank 3 drops to 2 once the map shows it, except while
						// screen 0x1E is up.
						if (Game.mode == 6 && activeSlot != -1 && SaveProfile.current.levelRanks[activeSlot] == 3 && MenuScreen2.screenId != 0x1E) {
							SaveProfile.current.levelRanks[activeSlot] = 2;
						}

						if (activeLevel.animationId == 14337 && activeLevel.currentFrame == 18 && activeLevel.frameTime == 0) {
							triggerEvent(42, 0);
						}

						// The non-looping animation 14336 is restarted from frame 0 whenever it
						// has stopped.
						if (!activeLevel.playing && MenuScreen2.screenId != 26) {
							activeLevel.animationId = 14336;
							activeLevel.playing = true;
							activeLevel.loop = false;
							activeLevel.currentFrame = 0;
						}
					}
					break;
				case 1:
					if ((MenuScreen2.screenId == 6) && (Input.pressed || Input.right || Input.left || Input.select)) {
						int selected = -1;
						if (Input.pressed) {
							for (int i = gridCells[activeSlot].length - 2; i >= 0; i -= 2) {
								// Node coordinates sit at even (x) and odd (y) indices. The hit
								// box is nodeWidth by enemyCount, centred in a dropY by dropX
								// cell. For example, dropY 40 and nodeWidth 30 give x between
								// node+5 and node+35, both ends excluded.
								if (
										(SaveProfile.current.grid[levelOffset + (i >> 1)][0].getValue() != 1)
												&& (Input.pointer.x > (gridCells[activeSlot][i] + ((dropY - nodeWidth) >> 1)))
												&& (Input.pointer.x < (gridCells[activeSlot][i] + ((dropY - nodeWidth) >> 1) + nodeWidth))
												&& (Input.pointer.y > (gridCells[activeSlot][i + 1] + ((dropX - enemyCount) >> 1)))
												&& (Input.pointer.y < (gridCells[activeSlot][i + 1] + ((dropX - enemyCount) >> 1) + enemyCount))
										) {
									selected = i >> 1;

									playSound(100);
									break;
								}
							}
						}

						if (Game.hasKeypad && SaveProfile.current.grid[levelOffset + 1][0].getValue() != 1) {
							if (Input.right) {
								selected = killCount + 1;
								// Moving right wraps to the first level when past the end or when
								// the next level's value is 1.
								if (selected >= gridCells[activeSlot].length >> 1) {
									selected = 0;
								}

								if (SaveProfile.current.grid[levelOffset + selected][0].getValue() == 1) {
									selected = 0;
								}
							} else if (Input.left) {
								selected = killCount - 1;
								if (selected < 0) {
									// For a node array of length 10 this gives 4, the last pair
									// index.
									selected = (gridCells[activeSlot].length - 1) >> 1;
								}

								// Steps down until it finds a level whose value is not 1. The
								// entry at levelOffset must not be 1, or the index drops below
								// zero.
								while (SaveProfile.current.grid[levelOffset + selected][0].getValue() == 1) {
									selected--;
								}
							}
						}

						if (Input.select) {
							selected = killCount;
						}

						if (selected != -1) {
							// Choosing the level that is already selected confirms it.
							if (killCount != -1 && selected == killCount) {
								MenuScreen2.selectedItem = 12;
								MenuScreen2.focusedItem = 12;
								MenuScreen2.setScrollDirection(MenuScreen2.scrollState, false);
								break;
							}

							killCount = selected;
							// A value of 0 shows the stats group. Any other value shows the name
							// group.
							if (SaveProfile.current.grid[levelOffset + killCount][0].getValue() == 0) {
								MenuScreen2.itemLabels[MenuScreen2.labelSlots[3]] = "" + SaveProfile.current.grid[levelOffset + killCount][4];

								MenuScreen2.itemLabels[MenuScreen2.labelSlots[1]] = "" + SaveProfile.current.grid[levelOffset + killCount][2];
								MenuScreen2.itemLabels[MenuScreen2.labelSlots[0]] = "" + SaveProfile.current.grid[levelOffset + killCount][3];
								MenuScreen2.itemLabels[MenuScreen2.labelSlots[2]] = formatTime((long) SaveProfile.current.grid[levelOffset + killCount][1].getValue());
								MenuScreen2.groupHidden[0] = false;
								MenuScreen2.groupHidden[2] = true;
								break;
							}

							MenuScreen2.itemLabels[MenuScreen2.labelSlots[4]] = Settings.getString(GameConstants.continentKeys[activeSlot]) + ", " + Settings.getString("LEVEL_INFO") + " " + (killCount + 1);
							MenuScreen2.groupHidden[0] = true;
							MenuScreen2.groupHidden[2] = false;
						}
						break;
					}

					if (Input.dragged) {
						if (gridW != 0 && gridH != 0) {
							int deltaX = gridW - Input.pointer.x;
							int deltaY = gridH - Input.pointer.y;

							if (originX + activeWidth > GameScreen.width) {
								int i = gridCells[activeSlot].length - 2;
								while (i >= 0) {
									// The old scroll is removed before clamping and the new one
									// added after, so node x values always carry exactly one
									// scrollX. For example, width 240 and activeWidth 400 keep
									// scrollX within -160 to 0.
									gridCells[activeSlot][i] += -scrollX;
									i -= 2;
								}

								scrollX -= deltaX;
								if (activeWidth + scrollX <= GameScreen.width) {
									scrollX = GameScreen.width - activeWidth;
								} else if (scrollX > 0) {
									scrollX = 0;
								}

								i = gridCells[activeSlot].length - 2;
								while (i >= 0) {
									gridCells[activeSlot][i] += scrollX;
									i -= 2;
								}
							}

							if (colCount + activeHeight > GameScreen.height) {
								// Starting at length-1 and stepping by 2 touches only the odd
								// indices, the y values. cellSize is kept between
								// height-activeHeight and colCount.
								for (int i = gridCells[activeSlot].length - 1; i >= 0; i -= 2) {
									gridCells[activeSlot][i] += -cellSize;
								}

								cellSize -= deltaY;
								if (activeHeight + cellSize <= GameScreen.height) {
									cellSize = GameScreen.height - activeHeight;
								} else if (cellSize > colCount) {
									cellSize = colCount;
								}

								for (int i2 = gridCells[activeSlot].length - 1; i2 >= 0; i2 -= 2) {
									gridCells[activeSlot][i2] += cellSize;
								}
							}
						}

						gridW = Input.pointer.x;
						gridH = Input.pointer.y;
						break;
					}

					if (Input.released) {
						gridW = 0;
						gridH = 0;
						break;
					}

					// reset clears the map arrays, so return skips the camera update that follows.
					if (MenuScreen2.finished) {
						MenuScreen2.finished = false;
						reset();
						Game.mapPath = "/maps/maps";

						Game.setState(5);
						checkCombo();
						return;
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
		// -1 stands for no effect slot.
		if (effectId != -1) {
			effects[effectId].start();
		}
	}

	private static void switchState(int step, int kind) {
		setMusicEnabled(true);
		// Music is always enabled, but only kind 0 loads a level step.
		switch (kind) {
			case 0:
				loadLevelStep(step);
				break;
			default:
				break;
		}
	}

	private static final void drawWorld(Graphics g) {
		// Drawing is skipped when fast draw is on and nothing asked for a redraw. Layer 2 is drawn
		// only with hasKey.
		if (redrawNeeded || !Game.fastDraw) {
			g.drawImage(background, 0, 0, 0x14);
			int i = 0;

			if (hasKey) {
				i = effects2.length - 1;
				while (i >= 0) {
					Yumster effect = effects2[i];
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

			i = effects2.length - 1;
			while (i >= 0) {
				Yumster effect = effects2[i];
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

	public static void awardScore(Yumster yumster) {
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

		// Only yumsters whose id is listed in destroyedIds deal damage.
		if (notFound) {
			return;
		}

		int damage = activeFlags != null && activeFlags[0] ? 2 : 1;

		int target = yumster.data[42];
		int remaining = damage;
		for (i = bgTiles.count - 1; i >= 0; i--) {
			Yumster tile = bgTiles.get(i, true);
			if (tile.type == 2 || tile.type == 3 || tile.data[2] != target) {
				continue;
			}

			int strength = tile.data[1];
			tile.hit(remaining);

			// The strength is read before the hit, so each tile takes the whole remaining damage
			// and only its prior strength is subtracted. For example, damage 2 on a tile of
			// strength 1 leaves 1 for the next tile.
			remaining -= strength;
			if (remaining <= 0) {
				remaining = 0;
				break;
			}
		}

		// If no tile matches the target, remaining stays equal to damage and nothing is dealt.
		int dealt = damage - remaining;
		// distanceRemainder counts in 1/1024 units and carries the fraction, for example unitValue
		// 600 and 2 dealt gives 1200, so bonusPoints rises by 1 and 176 stays. A total of exactly
		// 1024 is not converted until it passes 1024.
		distanceRemainder += dealt * unitValue;
		if (distanceRemainder > 1024) {
			bonusPoints += distanceRemainder / 1024;
			distanceRemainder %= 1024;
		}
	}

	public static final void reset() {
		buttonRects = null;
		cameraLayers = null;
		gridCells = null;

		activeLevel = null;
		allyCount = 0;
		dropX = 0;
		dropY = 0;
		activeHeight = 0;
		activeWidth = 0;
		colCount = 0;
		originX = 0;
		cellSize = 0;
		scrollX = 0;
		bestScore = 0;
		cycleCount2 = 0;
		gridH = 0;
		gridW = 0;
		cameraOffsetY = 0;
		cameraOffsetX = 0;

		collectGarbage();
	}

	private static void stopEffect(int effectId) {
		// -1 stands for no effect slot.
		if (effectId != -1) {
			effects[effectId].stop();
		}
	}
}
