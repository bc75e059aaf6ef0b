/*
 * Runs the game's top-level loop. A static integer state selects what update() advances and what
 * paint() draws, and setState switches it after preloading the splash art, the menu music and the
 * drag threshold. start() performs the one-time boot in a fixed order: it waits for the scene,
 * shows the provider logos and the loading animation, reads translations, configuration, settings
 * and version, then loads sounds, fonts and animation sections while raising progress, and ends in
 * the menu state. pause() and resume() coordinate with update() through the paused and
 * pausePending flags. startOnlineRequest, processRequest and initScreen carry a server-backed menu
 * action through login, request and result screen, sharing screenMode, resultCode and the fields
 * beside them.
 */
package com.jalrorel.game.yumsters;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class GameEngine implements GameConstants {
	/**
	 * Current screen state, switched on by both update() and paint(); for example 1 is the menu, 2
	 * gameplay, 3 the loading bar, 4 the pause notice and 18 a provider logo.
	 */
	public static int state;
	/**
	 * State that update() returns to when the pause notice (state 4) is dismissed by a key press
	 * or a tap.
	 */
	public static int previousState;
	public static String levelName;
	public static Glyph splashImage;
	public static AudioChannels soundManager;
	/**
	 * Loading percentage; paint() clamps it to 100 and drawProgress maps it to a spinner frame.
	 */
	public static int progress;
	public static SpriteAnimation loadingAnimation;
	/**
	 * The value -1 marks loading as finished: states 6, 9 and 17 draw their content only then and
	 * show drawProgress otherwise; start() sets it to 80, 35, -1 and finally 0.
	 */
	public static int loadWeight;
	public static int loadCounter;
	public static int loadStage;
	public static boolean debugMode = false;
	private static long lastPaintTime;
	public static long debugTimer = 9999999L;
	/**
	 * Spinner frame for which drawProgress last handled the spin sound; a change in frame is what
	 * triggers the sound.
	 */
	public static int lastSpinFrame;
	public static boolean hasVectorFonts = false;
	public static boolean keyControl;
	/**
	 * The value -1 means no track; update() and pause() restart it only while musicPlaying is also
	 * true.
	 */
	public static int musicTrack = -1;
	public static boolean musicPlaying = false;
	public static boolean tallScreen = true;
	public static boolean gsceEnabled = false;
	/**
	 * Built by loadTranslations: row 0 holds language codes, row 1 a second comma-separated list,
	 * and row 2 one font flag per language.
	 */
	public static String[][] translationTable = null;
	/**
	 * loadTranslations compares a row-2 entry with fontFlagOn by reference, so row 2 must hold
	 * these exact instances and not equal strings.
	 */
	private static String fontFlagOff = "0";
	private static String fontFlagOn = "1";
	public static int profileToDelete;
	public static boolean hasTranslations = false;
	public static boolean defaultFont = false;
	public static boolean smsEnabled = false;
	public static String accountKey = null;
	public static String formKey = null;
	public static String subscriberId = null;
	public static String[] smsConfig = null;
	public static String versionName = "1.0.0";
	public static String displayVersion = versionName;
	/**
	 * Volatile because pause() and resume() may change it while update() waits on it in a sleep
	 * loop.
	 */
	public static volatile boolean paused = false;
	/**
	 * Set by pause() and consumed once by the next update(), which then waits for resume() before
	 * going on.
	 */
	public static boolean pausePending = false;
	private static String accountPrefix = "JADPRP-";
	private static byte[] propertyKeyBytes = new byte[]{};
	/**
	 * Online action in progress, as handled by initScreen: 0, 1, 2 or 4.
	 */
	public static int screenMode = 0;
	public static boolean syncOk = false;
	public static boolean retried = false;
	/**
	 * Stays -1 until a request phase sets it; 0 means success and other values are passed to
	 * showResultMessage.
	 */
	public static int resultCode = -1;
	private static int[] scoreResult = null;
	/**
	 * Holds {ranks, totals, names, windowStart}, and is set only when the rank fetch of mode 4
	 * returns 0.
	 */
	private static Object rankpack = null;
	public static boolean forceMenu = false;
	public static boolean loginFailed = false;
	public static String savedLogin = null;
	public static String savedPassword = null;
	// Index of the menu music in the sound list (/sound/menu).
	public static final int menuTrack = 0;
	// Drawing options read by the board; none of them is switched on.
	public static boolean useBackBuffer = false;
	public static boolean depthSorted = false;
	public static boolean fastDraw = false;
	/**
	 * Bounds of the loading-bar frame, fetched again on every paint in state 3; index 0 is used as
	 * the x offset from the centre and index 2 as the width.
	 */
	private int[] frameBounds;
	public int gameId;
	public int providerId;
	public String languageId;
	public String sessionKey = null;
	public int layoutSpacing = 0;
	public static ConfigLoader translations;
	private Glyph splashscene = null;
	private int color = 0;
	/**
	 * Time of the last spin sound; with skipNextSpinSound it limits drawProgress to about one
	 * sound per 180 ms.
	 */
	private long lastSpinSoundTime = System.currentTimeMillis();
	private boolean skipNextSpinSound = false;
	public boolean dirty = false;
	public String[] smsParts = null;
	public byte[] sessionBytes = {};
	public final byte[] defFont = {};
	public String afterPause = "";
	/**
	 * Milliseconds; the constructor sets it to 900000, which is 15 minutes.
	 */
	public int sessionTimeout;

	/**
	 * These fields are static, so building another engine resets the state shared with all other
	 * code.
	 */
	public GameEngine() {
		state = 0;
		translationTable = null;
		sessionTimeout = 900000;
		hasVectorFonts = false;
		hasTranslations = false;
	}

	/**
	 * Returns s with each occurrence of s1 replaced by s2: replaceAll("a[U]b", "[U]", "X") gives
	 * "aXb". A null s gives null, a null s1 returns s as it is, a null s2 removes the matches, and
	 * an exception returns the text as replaced so far.
	 */
	private static String replaceAll(String s, String s1, String s2) {
		if (s == null) {
			return null;
		}

		if (s1 == null) {
			return s;
		}

		if (s2 == null) {
			s2 = "";
		}

		String s3 = s;

		try {
			int index;

			while ((index = s3.indexOf(s1)) >= 0) {
				s3 = s3.substring(0, index) + s2 + s3.substring(index + s1.length());
			}
		} catch (Exception e) {
			;
		}

		return s3;
	}

	public static void setState(int newState) {
		// States that draw the splash get the splash image and animation section 22 loaded first,
		// and each is loaded only once.
		switch (newState) {
			case 1:
			case 5:
			case 6:
			case 9:
			case 11:
			case 14:
			case 16:
				if (splashImage == null) {
					splashImage = loadImage("/splash");
				}

				if (SpriteAnimation.frameData[22] == null) {
					SpriteAnimation.loadSection("/anims", 22, null);
				}
				break;

			default:
				break;
		}

		// Entering the menu stops every sound and loops the menu track.
		switch (newState) {
			case 1:
				GameBoard.stopSounds(true);
				GameBoard.playSound(menuTrack, -1);
				break;

			default:
				break;
		}

		// Drag threshold is 20 above dragThresholdExtra in state 17 and 10 above it elsewhere;
		// with an extra of 5 that is 25 or 15.
		switch (newState) {
			case 17:
				GameScreen.dragThreshold = GameScreen.dragThresholdExtra + 20;
				break;

			default:
				GameScreen.dragThreshold = GameScreen.dragThresholdExtra + 10;
				break;
		}

		// The state is stored only after its resources are loaded.
		state = newState;
		GameBoard.collectGarbage();
	}

	/**
	 * Clears every field of the previous request so that no old result, rank list or login failure
	 * carries over, then runs the first phase at once; alternate makes processPendingRequest show
	 * the result message even after a success.
	 */
	public static final void startOnlineRequest(int mode, boolean alternate) {
		screenMode = mode;
		syncOk = false;
		retried = false;
		resultCode = -1;
		rankpack = null;
		forceMenu = alternate;
		loginFailed = false;
		processRequest();
	}

	public static void drawSplash(Graphics g, boolean showLastFrame) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// Anchor 3 is HCENTER|VCENTER in MIDP Graphics, so the splash image is centred on the
		// screen.
		g.drawImage(splashImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
		if (!showLastFrame) {
			// Shift binds looser than minus, so x is (screen width - frame width) / 2: a 240-pixel
			// screen and a 100-pixel frame give 70. The first frame is drawn here and the last
			// frame below.
			SpriteAnimation.drawFrame(g, GameScreen.screenWidth - SpriteAnimation.getFrameWidth(22529, 0) >> 1, 0, 22529, 0, 0, 16, 4);
		} else {
			SpriteAnimation.drawFrame(g, GameScreen.screenWidth - SpriteAnimation.getFrameWidth(22529, 0) >> 1, 0, 22529, SpriteAnimation.frameCount(22529) - 1, 0, 16, 4);
		}
	}

	public static final boolean hasValidProfile(SaveProfile profile) {
		// Needs online mode plus a non-empty login and password; the profile is dereferenced
		// whenever online is true, so it must not be null then.
		return MenuModel.online && profile.login != null && profile.login.length() > 0 && profile.password != null && profile.password.length() > 0;
	}

	public static final boolean tryOpenUrl(String url) {
		boolean opened = false;
		// Memory is freed before the URL is opened; a failed open then waits one second, and any
		// exception returns false.
		GameBoard.collectGarbage();

		try {
			opened = Main.openUrl(url);

			if (!opened) {
				GameBoard.sleepFor(1000L);
			}
		} catch (Exception e) {
			;
		}

		return opened;
	}

	/**
	 * Splits four '%'-separated, '|'-delimited lists and returns the complete
	 * entry whose prefix matches the subscriber, or null if there is none.
	 */
	private static String[] selectServerEntry(String entries, String subscriber) {
		if (entries == null) {
			return null;
		}

		String[] top = ConfigLoader.split(entries, '%');

		// The four lists run in parallel and must have equal lengths, otherwise the result is
		// null.
		if (top != null && top.length == 4) {
			String[] countries = ConfigLoader.split(top[0], '|');
			String[] names = ConfigLoader.split(top[1], '|');
			String[] codes = ConfigLoader.split(top[2], '|');
			String[] hosts = ConfigLoader.split(top[3], '|');
			int n = countries.length;

			if (names.length == n && codes.length == n && hosts.length == n) {
				String[] selected;

				// A single entry is used whatever the subscriber is, and its country slot is left
				// null.
				if (countries.length == 1) {
					if (names[0].length() > 0 && codes[0].length() > 0 && hosts[0].length() > 0) {
						selected = new String[]{null, names[0], codes[0], hosts[0]};
					} else {
						selected = null;
					}
				} else {
					if (subscriber != null && subscriber.length() > 0) {
						int i;

						// The first country prefix that the subscriber starts with wins: with
						// countries "44|49" and subscriber "4912", index 1 is chosen.
						for (i = 0; i < countries.length; ++i) {
							if (subscriber.startsWith(countries[i])) {
								break;
							}
						}

						if (i < countries.length && names[i].length() > 0 && codes[i].length() > 0 && hosts[i].length() > 0) {
							selected = new String[]{countries[i], names[i], codes[i], hosts[i]};
						} else {
							selected = null;
						}
					} else {
						selected = null;
					}
				}

				// An optional suffix from the application property is appended to the code slot
				// after a space; a failure to read it leaves the entry unchanged.
				if (selected != null) {
					try {
						String suffix = Main.getAppProperty("HC-MP-suffix");

						if (suffix != null && suffix.length() > 0) {
							selected[2] = selected[2] + " " + suffix;
						}
					} catch (Throwable e) {
						;
					}
				}

				return selected;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static void dispose() {
		// soundManager is created in start(), so this must run only after start() has reached that
		// point.
		soundManager.release();
		soundManager = null;
		translations = null;
		SaveProfile.clearAll();
		SpriteAnimation.releaseSections();
		GameBoard.setMenuMode(true);
	}

	private static final void drawDebugInfo(Graphics g) {
		if (debugMode && FixedPoint.stringTable != null && translations != null) {
			String flags = "";

			// Builds one digit per stringTable entry: 1 when its config integer (default 1) is
			// positive, otherwise 0.
			for (int i = 0; i < FixedPoint.stringTable.length; ++i) {
				flags = flags + (ConfigLoader.getIntOrDefault(FixedPoint.stringTable[i], 1) > 0 ? 1 : 0);
			}

			// The timer is shown in whole seconds; the starting 9999999 ms shows as 9999.
			String text = flags + " / " + debugTimer / 1000L;
			int height = VectorFont.getInstance().getHeight();
			int width = VectorFont.getInstance().stringWidth(text) + 4;
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0);
			g.fillRect(5, 5, width, height);
			g.setColor(16777215);
			// Anchor 20 is TOP|LEFT, which puts the white text 2 pixels inside the black box at
			// (5, 5).
			g.drawString(text, 7, 7, 20);
		}
	}

	public static final void setFatalError(String message) {
		// Only the first message is kept, and later calls just clear running again.
		if (Main.restartArg == null) {
			Main.restartArg = message;
		}

		Main.running = false;
	}

	private static Glyph loadImage(String name) {
		Glyph image = null;

		// Tries the PNG file first and then the JPG file; if both fail the result is null.
		try {
			image = Glyph.load(name + ".png");
		} catch (Exception e) {
			try {
				image = Glyph.load(name + ".jpg");
			} catch (Exception e2) {
				;
			}
		}

		return image;
	}

	public static void update() {
		// After a pause it waits until resume() clears paused, repaints, and waits another half
		// second before going on.
		if (pausePending) {
			pausePending = false;

			while (paused) {
				GameBoard.sleepFor(70L);
			}

			flushScreen();
			GameBoard.sleepFor(500L);

			// Music restarts here except in gameplay and on the pause notice; those states restart
			// it when the notice is dismissed.
			if (state != 2 && state != 4) {
				if (musicTrack != -1 && musicPlaying) {
					GameBoard.playSound(musicTrack, -1);
				}
			}

			// Input gathered while the game was paused is dropped.
			Input.flush();
		}

		long startTime = System.currentTimeMillis();
		GameScreen.applyGesture();
		switch (state) {
			default:
				break;

			case 1:
				MenuScreen2.handleInput();
				break;

			case 2:
				try {
					GameBoard.clearSlots();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				break;

			case 4:
				// Any key press or tap leaves the pause notice and restarts the music that was
				// playing.
				if (Input.keyPressed || Input.pointerTap) {
					Input.flush();
					state = previousState;

					if (musicTrack != -1 && musicPlaying) {
						GameBoard.playSound(musicTrack, -1);
					}
				}
				break;

			case 5:
				// Waits until both a slot and a count are set, then loads the next level (count +
				// 1) once keepMap is set or no objects are active while the menu is idle.
				if (GameBoard.activeSlot != -1 && GameBoard.killCount != -1) {
					MenuScreen2.handleInput();

					try {
						if (GameBoard.keepMap || GameBoard.activeObjects == null && MenuScreen2.inputState == 0) {
							flushScreen();
							GameBoard.loadLevel(levelName, GameBoard.activeSlot, GameBoard.killCount + 1);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}

					// Gameplay starts with the slot's continent track once the menu no longer
					// needs a redraw or the map is kept.
					if (!MenuScreen2.redrawNeeded || GameBoard.keepMap) {
						GameBoard.playSound(GameConstants.continentTracks[GameBoard.activeSlot], -1);
						setState(2);
					}
				}
				break;

			case 6:
				if (!MenuScreen2.redrawNeeded || MenuScreen2.screenId != 2) {
					GameBoard.updateMap();
				}

				MenuScreen2.handleInput();
				break;

			case 7:
				MenuScreen2.handleInput();

				if (GameBoard.boardUnits != null) {
					// Only units whose kindCode is 3 are updated in this state.
					for (int i = GameBoard.boardUnits.length - 1; i >= 0; --i) {
						if (GameBoard.boardUnits[i].kindCode == 3) {
							GameBoard.boardUnits[i].update();
						}
					}
				}

				GameBoard.setScore(160);
				if (!GameBoard.gameOver2 && GameBoard.background != null) {
					GameBoard.background.update();
				}
				break;

			case 8:
				MenuScreen2.handleInput();
				break;

			case 9:
				GameBoard.updateMap();
				MenuScreen2.handleInput();
				break;

			case 10:
			case 11:
				MenuScreen2.handleInput();
				break;

			case 14:
				GameBoard.updateEndGame();
				MenuScreen2.handleInput();
				break;

			case 16:
				MenuScreen2.handleInput();
				break;

			case 17:
				if (MenuScreen2.screenId == 32) {
					GameBoard.updateSelection();
				}

				MenuScreen2.handleInput();
		}

		// Input is flushed every tick, so a press not consumed in this tick never reaches the next
		// one.
		Input.flush();
		Math.abs(System.currentTimeMillis() - startTime);
	}

	private void drawProgress(Graphics g) {
		g.drawImage(splashImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
		int frameCount = SpriteAnimation.frameCount(22529);
		// Spinner frame = progress / (100 / frameCount): with 10 frames, progress 45 gives frame
		// 4, and values past the end are clamped to the last frame.
		int spinFrame = progress / (100 / frameCount);
		// When a new load starts at frame 0, lastSpinFrame is reset, so frame 0 itself makes no
		// sound.
		if (spinFrame == 0) {
			lastSpinFrame = spinFrame;
		}

		if (spinFrame >= frameCount) {
			spinFrame = frameCount - 1;
		}

		if (spinFrame != lastSpinFrame) {
			long elapsed = Math.abs(System.currentTimeMillis() - lastSpinSoundTime);
			boolean skipSound;
			// Changes closer than 180 ms alternate: after 60 ms the call sleeps the remaining 120
			// ms and plays, and the next quick change only flips the flag back without playing.
			if (elapsed < 180L) {
				skipSound = skipNextSpinSound;
				if (!skipSound) {
					GameBoard.sleepFor(180L - elapsed);
				}

				skipNextSpinSound = !skipNextSpinSound;
			} else {
				skipNextSpinSound = false;
				skipSound = false;
			}

			if (!skipSound) {
				// Sound 24 in start()'s list is /sound/crunch_logo.
				GameBoard.playSound(24, 0);
				lastSpinSoundTime = System.currentTimeMillis();
			}

			lastSpinFrame = spinFrame;
		}

		SpriteAnimation.drawFrame(g, GameScreen.screenWidth - SpriteAnimation.getFrameWidth(22529, 0) >> 1, 0, 22529, spinFrame, 0, 16, 4);
	}

	public static void pause() {
		// Ignored while already paused, so pausePending is set only once per pause.
		if (!paused) {
			paused = true;
			pausePending = true;

			if (Main.running) {
				GameBoard.sleepFor(50L);
				// stopSounds may clear musicPlaying, so its value is saved and restored for the
				// music restart in update().
				boolean previousResume = musicPlaying;
				GameBoard.stopSounds(true);
				musicPlaying = previousResume;
				// Only gameplay switches to the pause notice; it loads the splash assets because
				// paint() draws the splash in state 4.
				if (state != 4 && state == 2) {
					previousState = state;
					state = 4;

					if (splashImage == null) {
						splashImage = loadImage("/splash");
					}

					if (SpriteAnimation.frameData[22] == null) {
						SpriteAnimation.loadSection("/anims", 22, null);
					}
				}
			}
		}
	}

	/**
	 * Decodes a server descriptor and splits its pipe-delimited elements,
	 * picking a sub-range based on whether SMS is enabled.
	 */
	private static String[] parseServerEntry(String in) {
		String[] result = null;
		// The decoded bytes must begin with a DataInput UTF string, a two-byte length and then
		// modified UTF-8; a failed read returns null.
		byte[] decrypted = UrlCodec.decode(in, NetFlags.keyBytes, true);
		ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
		DataInputStream dis = new DataInputStream(bais);
		String raw;

		try {
			raw = dis.readUTF();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception e) {
				;
			}

		}

		String[] fields = ConfigLoader.split(raw, '|');

		// At least eight fields are needed. Slots 0 and 1 are copied, and slots 4 and 5 take
		// fields 5 and 6 when SMS is enabled, or slot 4 alone takes field 7.
		if (fields.length > 7) {
			result = new String[6];
			result[0] = fields[0];
			result[1] = fields[1];

			if (smsEnabled) {
				result[4] = fields[5];
				result[5] = fields[6];
			} else {
				result[4] = fields[7];
			}

			// With ten fields the subscriber picks an entry by prefix from field 8, and fields 3,
			// 4 and 9 are indexed the same way, so each must have at least as many items as the
			// prefix list.
			if (fields.length == 10) {
				String operator = subscriberId;

				if (operator != null) {
					if (operator.startsWith("+")) {
						operator = operator.substring(1);
					}

					String[] countries = ConfigLoader.split(fields[3], ';');
					String[] names = ConfigLoader.split(fields[4], ';');
					String[] prefixes = ConfigLoader.split(fields[8], ';');
					String[] tiers = ConfigLoader.split(fields[9], ';');
					int j;

					for (j = 0; j < prefixes.length; ++j) {
						if (operator.startsWith(prefixes[j])) {
							break;
						}
					}

					if (j < prefixes.length) {
						// The match adds the country and its tier in brackets to the message in
						// slot 1, and slots 2 and 3 get the country and name.
						result[1] = result[1] + countries[j] + " (" + tiers[j] + ").";

						if (smsEnabled) {
							result[1] = result[1] + " " + fields[2];
						}

						result[2] = countries[j];
						result[3] = names[j];
						return result;
					}
				}

				// A missing subscriber or a prefix that matches nothing makes the whole result
				// null.
				result = null;
			} else {
				// Without the tables, SMS mode takes fields 2, 3 and 4 directly.
				if (smsEnabled) {
					result[1] = result[1] + " " + fields[2];
					result[2] = fields[3];
					result[3] = fields[4];
				}
			}
		}

		return result;
	}

	/**
	 * Releases the wait in update() that follows a pause.
	 */
	public static void resume() {
		paused = false;
	}

	public static final void flushScreen() {
		Main.scene.refresh();
	}

	/**
	 * Drops the input of this tick, so that nothing carries into the next screen.
	 */
	public static final void clearKeys() {
		Input.flush();
	}

	/**
	 * Applies the resolved screenMode after the login/sync flow.
	 */
	public static final void initScreen() {
		// Mode 0 opens screen 10, mode 1 screen 32, mode 2 the records for scoreResult, and mode 4
		// the rank list.
		switch (screenMode) {
			case 0:
				MenuScreen2.switchScreen(10);
				break;

			case 1:
				MenuScreen2.switchScreen(32);
				break;

			case 2:
				MenuScreen2.showRecords(scoreResult);
				break;

			case 4:
				// The array order matches what processRequest stores: ranks, totals, names, then
				// the window start pair.
				if (resultCode == 0 && rankpack != null) {
					Object[] payload = (Object[]) rankpack;
					int[] ranks = (int[]) payload[0];
					int[] totals = (int[]) payload[1];
					String[] names = (String[]) payload[2];
					int[] windowStart = (int[]) payload[3];
					MenuScreen2.showRankList(ranks, names, totals, windowStart[0], windowStart[1]);
				} else {
					MenuScreen2.switchScreen(21);
				}
				break;

			default:
				break;
		}
	}

	public static final void processPendingRequest() {
		// The && binds first: the final screen shows after a success when no menu is forced, or
		// after a failed login in mode 0; otherwise the result message for resultCode is shown.
		if (!forceMenu && resultCode == 0 || screenMode == 0 && loginFailed) {
			initScreen();
		} else {
			MenuScreen2.showResultMessage(resultCode);
		}
	}

	/**
	 * Drives the remaining phases of a server-backed menu action and stores
	 * whatever the server returned.
	 */
	public static final void processRequest() {
		// Modes 2 and 4 continue offline; the other modes fail with code 1 when offline.
		boolean simpleRequest = screenMode != 2 && screenMode != 4;

		if (simpleRequest && !MenuModel.online) {
			resultCode = 1;
			processPendingRequest();
		} else {
			// Login is tried while online when mode 0 runs outside screen 37 or no valid profile
			// exists, and only once, since a failure sets loginFailed.
			if (MenuModel.online && (screenMode == 0 && MenuScreen2.screenId != 37 || !hasValidProfile(SaveProfile.current)) && !loginFailed) {
				// Without credentials it first opens the login screen 17 and returns; the flow
				// goes on when this method is called again.
				if (!retried && MenuScreen2.screenId != 17 && !hasValidProfile(SaveProfile.current)) {
					retried = false;
					MenuScreen2.switchScreen(17);
					return;
				}

				// Credentials are saved so they can be restored if the server rejects the register
				// or authenticate call below.
				savedLogin = SaveProfile.current.login;
				savedPassword = SaveProfile.current.password;
				if (!new MenuModel().login()) {
					syncOk = false;
					loginFailed = true;
				} else {
					syncOk = true;
				}

				GameBoard.collectGarbage();
			}

			if (simpleRequest && loginFailed) {
				resultCode = 12;
				processPendingRequest();
			} else if (MenuScreen2.screenId != 37) {
				MenuScreen2.switchScreen(37);
			} else {
				GameBoard.sleepFor(500L);
				if (MenuModel.online && syncOk) {
					if (MenuModel.registerChosen) {
						resultCode = ServerApi.register(SaveProfile.current.login, SaveProfile.current.password);
					} else {
						resultCode = ServerApi.authenticate(SaveProfile.current.login);
					}

					// A rejected call restores the saved credentials, and a success clears syncOk;
					// the profile is saved in both cases.
					if (resultCode != 0) {
						SaveProfile.current.login = savedLogin;
						SaveProfile.current.password = savedPassword;
					} else {
						syncOk = false;
					}

					SaveProfile.save();
					GameBoard.sleepFor(200L);
				} else {
					// Offline, or without a successful login, the login phase counts as a success
					// so the mode step can still run.
					resultCode = 0;
				}

				if (resultCode == 0 || !MenuModel.online) {
					switch (screenMode) {
						default:
							break;

						case 1:
							resultCode = ServerApi.fetchAchievements();

							if (resultCode == 0) {
								// The unsynced achievement counters are cleared only after the
								// fetch returns 0.
								for (int i = 0; i < SaveProfile.current.unsyncedAchievements.length; ++i) {
									SaveProfile.current.unsyncedAchievements[i] = 0;
								}

								SaveProfile.save();
							}
							break;

						case 2:
							// gameOver2 chooses the survival key, total and record id; otherwise
							// the adventure ones are used.
							scoreResult = ServerApi.submitScore(GameBoard.gameOver2 ? MenuScreen2.survivalStoreKey : MenuScreen2.adventureStoreKey, GameBoard.gameOver2 ? SaveProfile.current.survivalTotals[1].value() : SaveProfile.current.adventureTotals[0].value(),
									GameBoard.gameOver2 ? SaveProfile.current.survivalRecordId : SaveProfile.current.adventureRecordId);

							// A null result is code 1, a length other than 4 carries an error code
							// in element 0, and a length of 4 carries the new record id in element
							// 0.
							if (scoreResult == null) {
								resultCode = 1;
							} else if (scoreResult.length != 4) {
								resultCode = scoreResult[0];
							} else {
								if (GameBoard.gameOver2) {
									SaveProfile.current.survivalRecordId = scoreResult[0];
								} else {
									SaveProfile.current.adventureRecordId = scoreResult[0];
								}

								SaveProfile.save();
							}
							break;

						case 4:
							// The buffers hold a window of up to 10 entries; an authenticated
							// fetch is used when a valid profile exists and a public one
							// otherwise.
							int[] ranks = new int[10];
							int[] totals = new int[10];
							String[] names = new String[10];
							int[] windowStart = new int[2];
							String storeKey = MenuScreen2.survivalRecords ? MenuScreen2.survivalStoreKey : MenuScreen2.adventureStoreKey;
							int selected = MenuScreen2.survivalRecords ? SaveProfile.current.survivalRecordId : SaveProfile.current.adventureRecordId;

							if (hasValidProfile(SaveProfile.current)) {
								resultCode = ServerApi.fetchScores(MenuModel.apiUrl, storeKey, 3, selected, 3, 3, ranks, names, totals, windowStart);
							} else {
								resultCode = ServerApi.fetchPublicScores(MenuModel.apiUrl, storeKey, 3, selected, 3, 3, ranks, names, totals, windowStart);
							}

							if (resultCode == 0) {
								rankpack = new Object[]{ranks, totals, names, windowStart};
							}
					}
				}

				GameBoard.collectGarbage();
				GameBoard.sleepFor(100L);
				MenuScreen2.setScrollDirection(0, false);
			}
		}
	}

	/**
	 * Language codes come from a configured list, and the active profile's index picks the
	 * translation file and whether its font flag is set; with no list, a single translation is
	 * loaded and its DEFFNT flag sets both font fields.
	 */
	private final void loadTranslations() {
		String languages = ConfigLoader.get("");

		if (languages != null) {
			translationTable = new String[3][];
			translationTable[0] = ConfigLoader.split(languages, ',');
			translationTable[1] = ConfigLoader.split(ConfigLoader.get(""), ',');
			translationTable[2] = new String[translationTable[0].length];

			for (int i = 0; i < translationTable[0].length; ++i) {
				if (!"".equals(translationTable[0][i]) && !"".equals(translationTable[0][i]) && !"".equals(translationTable[0][i])) {
					translationTable[2][i] = fontFlagOff;
				} else {
					translationTable[2][i] = fontFlagOn;
					hasVectorFonts = true;
				}
			}

			if (SaveProfile.activeIndex > -1) {
				translations = new ConfigLoader("/translate", true, translationTable[0][SaveProfile.activeIndex]);
				hasTranslations = true;
				// This is a reference comparison, and it works because row 2 is filled only with
				// the fontFlagOff and fontFlagOn instances.
				defaultFont = translationTable[2][SaveProfile.activeIndex] == fontFlagOn;
			}
		} else {
			translations = new ConfigLoader("/translate", true, null);
			hasVectorFonts = defaultFont = translations.getBoolean("DEFFNT", false);
			hasTranslations = true;
		}

		// Must run after showLoadingSequence, because it passes layoutSpacing, which that method
		// sets.
		ConfigLoader.checksums[0] = GameKeys.initKeys(Main.instance, ConfigLoader.properties, new String(ConfigLoader.prefixA), layoutSpacing);
	}

	/**
	 * Reads layout offsets, key codes, feature flags and product ids.
	 */
	private final void loadConfig() {
		// Screens wider than 320 pixels get 5 extra pixels of drag threshold.
		GameScreen.dragThresholdExtra = GameScreen.screenWidth > 320 ? 5 : 0;
		GameScreen.dragThreshold = GameScreen.dragThresholdExtra + 10;

		Input.keyLeft = ConfigLoader.getIntOrDefault("", -6);
		Input.keyRight = ConfigLoader.getIntOrDefault("", 0);
		Input.keyUp = ConfigLoader.getIntOrDefault("", -7);
		Input.keyDown = ConfigLoader.getIntOrDefault("", 0);
		Input.keyFire = ConfigLoader.getIntOrDefault("", 0);

		translations.getBoolean("HTCIS", false);
		debugMode = translations.getBoolean("", false);
		keyControl = translations.getBoolean("KEY_CONTROLL", false);

		// Integer.parseInt throws on a missing or non-numeric value, which ends start() with an
		// exception.
		Integer.parseInt(ConfigLoader.get("PROD_ID"));
		Integer.parseInt(ConfigLoader.get("PORT_ID"));
		gameId = Integer.parseInt(ConfigLoader.get("GAME_ID"));
		providerId = Integer.parseInt(ConfigLoader.get("PROV_ID"));
		languageId = ConfigLoader.get("LANG_ID");
	}

	/**
	 * Shows the provider logos, then plays the loading animation until it finishes.
	 */
	private void showLoadingSequence() {
		// Defaults to a third of the screen width, or a third of the configured integer when that
		// is positive.
		layoutSpacing = GameScreen.screenWidth / 3;
		String intProp = new String(new byte[]{});
		if (ConfigLoader.getIntOrDefault(intProp, 0) > 0) {
			layoutSpacing = ConfigLoader.getIntOrDefault(intProp, 0) / 3;
		}

		String[] imageNames = new String[]{"/prov.png", "/prov2.png"};
		int[] colors = new int[]{ConfigLoader.getIntOrDefault("ProvColor", 16777215), ConfigLoader.getIntOrDefault("ProvColor2", 16777215)};
		// State 18 makes paint() draw each logo found on its configured colour (default 16777215,
		// white) for 2 seconds, and a logo that fails to load is skipped.
		state = 18;

		for (int i = 0; i < imageNames.length; ++i) {
			try {
				splashscene = Glyph.load(imageNames[i]);
			} catch (IOException e) {
				splashscene = null;
			}

			if (splashscene != null) {
				color = colors[i];
				flushScreen();
				GameBoard.sleepFor(2000L);
				splashscene = null;
				GameBoard.collectGarbage();
			}
		}

		SpriteAnimation.loadSection("/anims", 0, null);
		// State 3 first shows a still frame for 2 seconds, because loadingAnimation is still null,
		// then black for 0.3 seconds, then the animated version.
		state = 3;
		flushScreen();
		GameBoard.sleepFor(2000L);
		state = 0;
		flushScreen();
		GameBoard.sleepFor(300L);
		state = 3;
		loadingAnimation = new SpriteAnimation(0);
		loadingAnimation.playOnce = true;

		flushScreen();
		GameBoard.sleepFor(200L);
		long frameStart = System.currentTimeMillis();
		// Repaints until the animation has played once, at most one frame every 50 ms.
		while (loadingAnimation.playing) {
			flushScreen();
			long elapsed = System.currentTimeMillis() - frameStart;
			if (elapsed < 50L) {
				GameBoard.sleepFor(50L - elapsed);
			}

			frameStart = System.currentTimeMillis();
		}
	}

	private void readVersion() {
		String version = Main.getAppProperty("MIDlet-Version");
		if (version != null) {
			versionName = version;
		}

		// Version "1.2.3" with provider 7 gives "1.2.3 (7)", so this must run after loadConfig has
		// set providerId.
		displayVersion = versionName;
		if (providerId > 0) {
			displayVersion = displayVersion + " (" + providerId + ")";
		}
	}

	private void readSettings() {
		// SMS mode needs platform support and a positive config integer.
		boolean isSmsEnabled = SmsSender.isSupported() && ConfigLoader.getIntOrDefault(new String(new byte[] {}), 0) > 0;
		smsEnabled = isSmsEnabled;

		if (isSmsEnabled) {
			subscriberId = getPlatformProperty();

			// A leading '+' is stripped so the number can be matched against plain digit prefixes.
			if (subscriberId != null && subscriberId.startsWith("+")) {
				subscriberId = subscriberId.substring(1);
			}

			smsConfig = selectServerEntry(ConfigLoader.get("SLIFE"), subscriberId);

			if (smsConfig != null) {
				// The [USER_AGENT] placeholder in the code slot is replaced with the SMSUA value.
				smsConfig[2] = replaceAll(smsConfig[2], "[USER_AGENT]", ConfigLoader.get("SMSUA"));
			}
		}

		if (translations.getBoolean(new String(new byte[] {}), false)) {
			accountKey = ConfigLoader.get("");
			if (accountKey != null && !accountKey.startsWith(new String(GameKeys.prefixKey))) {
				ConfigLoader.put("", accountPrefix + accountKey);
				accountKey = ConfigLoader.get("");
			}

			sessionKey = accountKey;
			formKey = ConfigLoader.get("UFRM");

			if (formKey != null && !formKey.startsWith(new String(GameKeys.prefixKey))) {
				formKey = null;
			}

			MenuModel.online = translations.getBoolean("HCOC", false);
			MenuModel.offlineCache = translations.getBoolean("HCOCL", false);

			// The offline cache is allowed only while online mode is on.
			if (!MenuModel.online) {
				MenuModel.offlineCache = false;
			}

			gsceEnabled = translations.getBoolean("GSCE", false);
		}

		if (ConfigLoader.getIntOrDefault("gmgPlayerX", 0) == 1) {
			String playerValue = "";
			boolean playerEnabled = false;

			try {
				// Lines take the form "key: value", and the value starts two characters after the
				// colon, so "x: abc" yields "abc"; read errors leave the defaults.
				DataInputStream stream = new DataInputStream(Main.openResource("/GMG/GMG_settings.txt"));

				try {
					while (true) {
						String line = ConfigLoader.readLine(stream, false);
						if (line == null) {
							break;
						}

						int colon = line.indexOf(':');
						if (colon > -1) {
							String key = line.substring(0, colon);
							if (key.equals("")) {
								String value = line.substring(colon + 2, line.length());
								if (value.equals("Off")) {
									playerEnabled = false;
								} else if (value.equals("")) {
									playerEnabled = true;
								}
							}

							if (key.equals("")) {
								playerValue = line.substring(colon + 2, line.length());
							}
						}
					}
				} catch (EOFException e) {
					;
				}

				try {
					stream.close();
				} catch (Exception e) {
					;
				}
			} catch (Exception e) {
				;
			}

			// An application property, or failing that a system property, overrides the file's
			// setting.
			String property = Main.getAppProperty("");
			if (property == null) {
				property = System.getProperty("");
			}

			if (property != null) {
				if (property.equals("Off")) {
					playerEnabled = false;
				} else if (property.equals("")) {
					property = Main.getAppProperty("");
					if (property == null) {
						property = System.getProperty("");
					}

					if (property != null) {
						playerValue = property;
						playerEnabled = true;
					}
				}
			}

			// A key is kept only when it is enabled and not empty; otherwise both accountKey and
			// sessionKey become null.
			if (playerEnabled && playerValue.length() > 0) {
				accountKey = playerValue;
			} else {
				accountKey = null;
			}

			sessionKey = accountKey;
		}

		// A failure while parsing leaves smsParts null.
		try {
			smsParts = parseServerEntry(ConfigLoader.get(new String(new byte[] {})));
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Reads a system property whose key is stored as bytes; returns null on failure.
	 */
	private static String getPlatformProperty() {
		String value = null;

		try {
			value = System.getProperty(new String(propertyKeyBytes));
		} catch (Throwable t) {
			;
		}

		return value;
	}

	public final void start() throws IOException {
		Thread.yield();

		// Repaints every 15 ms until the scene is the current displayable, so that loading draws
		// on screen.
		do {
			flushScreen();
			GameBoard.sleepFor(15L);
			DeviceController.getInstance();
		} while (DeviceController.getCurrentDisplayable() != Main.scene);

		translations = new ConfigLoader("/translate", true, ConfigLoader.suffix);
		GameScreen.screenWidth = GameScreen.getScreenWidth();
		GameScreen.screenHeight = GameScreen.getScreenHeight();

		// The order matters: layoutSpacing comes before loadTranslations, translations before
		// loadConfig, and providerId before readVersion.
		showLoadingSequence();
		SaveProfile.createDefault();
		loadTranslations();
		loadConfig();
		readSettings();
		readVersion();
		GameBoard.collectGarbage();

		if (hasTranslations) {
			MenuModel.loadAddresses();
		}

		if (translations.getBoolean("COMMAND_LISTENER", false)) {
			Main.scene.registerKeys();
		}

		// Each step adds 5 and repaints, which advances the loading bar drawn in state 3.
		progress = 5;
		flushScreen();
		// A position in this list is a sound index: menuTrack 0 is the first entry.
		String[] soundFiles = new String[]{"/sound/menu", "/sound/map", "", "", "", "", "", "", "", "/sound/bonus_conveyer_stop", "/sound/bonus_x2", "/sound/bonus_defrost", "/sound/bonus_fulleat", "/sound/bonus_spray", "/sound/bonus_turnover",
				"/sound/bonus_recolor", "/sound/bonus_eat_all", "/sound/bonus_usual", "/sound/collect_coins", "/sound/bug_click", "/sound/fruit_frost", "/sound/push_menu_button", "/sound/select_menu_button", "/sound/select_level", "/sound/crunch_logo",
				"/sound/pickup_yum", "/sound/yum_starts_eat", "/sound/yum_finish_eat", "/sound/yum_change_holes", "/sound/yum_wrong", "/sound/yum_super_ready", "/sound/yum_blows_fruit", "/sound/yum_destroy_fruit", "/sound/level_complete",
				"/sound/ability_bendy", "/sound/ability_commander", "/sound/ability_flash", "/sound/ability_ghost", "/sound/ability_miner", "/sound/ability_sapper", "/sound/ability_super", "/sound/ice_break", "/sound/level_unblocked",
				"/sound/yum_super_ready"};
		ConfigLoader.getIntOrDefault("SMTYPE", 0);

		soundManager = new AudioChannels(Main.instance, soundFiles);
		ConfigLoader.get("SMPRIOR");
		FontManager.initFonts(6);
		loadStage = 0;
		FontManager.loadFont(2, "font_main_sand", GameConstants.levelCounts);
		// The string table is built only once and is kept on later starts.
		if (FixedPoint.stringTable == null) {
			FixedPoint.stringTable = new String[]{new String(GameKeys.labelBytes1), new String(GameKeys.labelBytes2), new String(GameKeys.labelBytes3), new String(GameKeys.labelBytes4), new String(GameKeys.labelBytes5)};
		}

		byte[] sessionKeyBytes = Main.engine.sessionBytes;
		sessionKey = ConfigLoader.get(new String(sessionKeyBytes));
		progress += 5;
		flushScreen();
		FontManager.loadFont(3, "font_game", null);
		FontManager.loadFont(0, "font_main_white", null);
		progress += 5;
		flushScreen();
		FontManager.loadFont(1, "font_main_yellow", null);
		progress += 5;
		flushScreen();
		FontManager.loadFont(4, "font_papirus_2", null);
		// The food-count font is loaded only when key control is off.
		if (!keyControl) {
			FontManager.loadFont(5, "font_food_count", null);
		}

		if (hasVectorFonts) {
			FontManager.setVectorFont(2, 13088855, 0, 1, 0);
			FontManager.setVectorFont(0, 16777215, 0, 1, 0);
			FontManager.setVectorFont(1, 16574565, 0, 1, 0);
			FontManager.setVectorFont(4, 16709298, 32, 1, 0);
			FontManager.setVectorFont(3, 16328834, 0, 1, 16);
		}

		if (hasTranslations && !defaultFont) {
			FontManager.setVectorFlagsExcept(false, 5);
		}

		GameBoard.collectGarbage();
		// loadWeight is set before each section load, and -1 afterwards marks loading as done.
		loadWeight = 80;
		SpriteAnimation.loadSection("/anims", 1, null);
		loadWeight = 35;
		SpriteAnimation.loadSection("/anims", 10, new byte[] {7, 8, 9, 10, 11, 12});
		GameBoard.initialize();
		loadWeight = -1;
		// The splash is dropped here, and setState(1) loads it again for the menu.
		splashImage = null;
		SpriteAnimation.releaseSection(0);
		setState(1);
		// The first screen is 34 when supported, otherwise a sound question that returns to screen
		// 9, and screen 33 when there are no translations.
		if (hasTranslations) {
			MenuScreen2.screenId = 9;
			byte[] sfxQuestionBytes = NetFlags.tables[0];
			new String(sfxQuestionBytes);
			if (SpriteAnimation.isSupported()) {
				MenuScreen2.switchScreen(34);
			} else {
				int[] vars = ConfigLoader.checksums;
				byte[] sfx2Bytes = NetFlags.tables[0];
				new String(sfx2Bytes);
				vars[4] = SpriteAnimation.getSoftKeyCode();
				MenuScreen2.showConfirm(ConfigLoader.get("SOUND_Q"), 9);
			}
		} else {
			MenuScreen2.switchScreen(33);
		}

		progress = 0;
		loadStage = 0;
		loadWeight = 0;
		loadCounter = 0;
		GameBoard.collectGarbage();
		// Only a height of exactly 480 counts as a tall screen.
		if (GameScreen.screenHeight == 480) {
			tallScreen = true;
		} else {
			tallScreen = false;
		}

		ConfigLoader.checksums[3] = Input.keyState();
		GameBoard.resetThresholds();
	}

	public final void paint(Graphics g) {
		long frameStart = System.currentTimeMillis();
		Math.abs(frameStart - lastPaintTime);
		lastPaintTime = frameStart;
		switch (state) {
			case 0:
				try {
					int width = GameScreen.getScreenWidth();
					int height = GameScreen.getScreenHeight();
					g.setClip(0, 0, width, height);
					g.setColor(0);
					g.fillRect(0, 0, width, height);
				} catch (Exception e) {
					;
				}
				break;

			case 1:
				drawSplash(g, false);
				MenuScreen2.paint(g);
				break;

			case 2:
				GameBoard.paintScene(g);
				break;

			case 3:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				// The bar is clipped to progress: a 200-pixel frame at progress 40 shows 80 pixels
				// to the right of its left edge.
				frameBounds = SpriteAnimation.frameBounds(1, 0, 0);
				if (progress > 100) {
					progress = 100;
				}

				int barWidth = frameBounds[2] * progress / 100;
				if (loadingAnimation == null) {
					SpriteAnimation.drawFrame(g, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 2, 0, 0, 1, 2);
				} else {
					g.setClip(0, 0, barWidth + ((GameScreen.screenWidth >> 1) + frameBounds[0]), GameScreen.screenHeight);
					SpriteAnimation.drawFrame(g, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 1, 0, 0, 4, 16);
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					loadingAnimation.drawAt(g, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1);
				}
				break;

			case 4:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				drawSplash(g, false);
				int lineHeight = FontManager.getLineHeight(0);
				FontManager.drawWrapped(g, 0, ConfigLoader.get("PRESS_ON_SCREEN_TO_CONTINUE"), (GameScreen.screenHeight >> 1) - (lineHeight + (lineHeight >> 1)), 0,
						0, GameScreen.screenWidth, GameScreen.screenHeight, 1);
				break;

			case 5:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				if (GameBoard.loaded) {
					drawSplash(g, true);
				} else {
					drawProgress(g);
				}

				MenuScreen2.paint(g);
				break;

			case 6:
				if (loadWeight == -1) {
					GameBoard.drawMap(g);
					if (MenuScreen2.redrawNeeded) {
						MenuScreen2.paint(g);
					}
				} else {
					drawProgress(g);
				}
				break;

			case 7:
				GameBoard.paintScene(g);
				MenuScreen2.paint(g);
				break;

			case 8:
				GameBoard.paintScene(g);
				MenuScreen2.paint(g);
				break;

			case 9:
				if (loadWeight == -1) {
					GameBoard.drawMap(g);
					if (MenuScreen2.redrawNeeded) {
						MenuScreen2.paint(g);
					}
				} else {
					drawProgress(g);
				}
				break;

			case 10:
				GameBoard.paintScene(g);
				MenuScreen2.paint(g);
				break;

			case 11:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				drawSplash(g, true);
				MenuScreen2.paint(g);
				break;

			case 14:
				GameBoard.paintEnding(g);
				MenuScreen2.paint(g);
				break;

			case 15:
			default:
				break;

			case 16:
				drawSplash(g, false);
				MenuScreen2.paint(g);
				break;

			case 17:
				if (loadWeight == -1) {
					GameBoard.paintAchievements(g);
					if (MenuScreen2.redrawNeeded) {
						MenuScreen2.paint(g);
					}
				} else {
					drawProgress(g);
				}
				break;

			case 18:
				// Draws only while a logo is loaded; showLoadingSequence clears it between logos.
				if (splashscene != null) {
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					g.setColor(color);
					g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					g.drawImage(splashscene, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
				}
		}

		// Drawn last, so the debug line sits on top of every state.
		drawDebugInfo(g);
		Math.abs(System.currentTimeMillis() - frameStart);
	}
}
