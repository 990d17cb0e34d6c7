/*
 * Runs a small full-screen game through one canvas that holds all shared state in static fields.
 * run() loops until carryTile becomes -1: each pass folds buffered key events into keysHeld and
 * keyState, calls updateState, then repaints and waits for the paint before pacing the frame to at
 * least 66 ms. paint() chooses a screen from carryTile, which changeState sets, and ends with the
 * soft-key bar drawn by paintHud. Packed resource blocks are loaded into levelBlocks, and text is
 * cut from stringData using the end offsets in levelData. updateCamera keeps an 8x8 window of
 * tiles, 16 by 8 pixels each, redrawing only the edges it scrolled past and the area collected by
 * markDirtyArea.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable {
	public static Sprite[] sprites;
	/**
	 * These four masks equal what keyToBit returns for codes 1 to 4, so they can be tested
	 * directly against keysHeld or keyState.
	 */
	public static int keyUpBit = 1024;
	public static int keyDownBit = 2048;
	public static int keyLeftBit = 4096;
	public static int keyRightBit = 8192;
	public static int dirUp = 1;
	public static int dirDown = 2;
	public static int dirVertical = dirUp | dirDown;
	public static int health;
	public static int lives;
	public static int coinCount;
	public static int stepIndex;
	public static boolean canAct;
	public static int score;
	public static int targetX;
	public static int targetY;
	public static int levelTimer;
	public static int animTick;
	public static int queuedCount;
	public static int carryTile;
	public static int cursorIndex;
	/**
	 * Handshake with run(): it is false while updateState runs and set just before repaint, and
	 * paint clears it, so each update is painted at most once.
	 */
	public static boolean cont;
	public static short[] tileData;
	public static int controlMode;
	public static int bonusTimer;
	public static int scrollX;
	public static int scrollY;
	public static int cursorX;
	public static int cursorY;
	public static int cursorOffset;
	public static int cursorCell;
	public static boolean endFlag;
	public static int currentLevel;
	public static int frameDivisor;
	public static int currentCount;
	public static byte[] tileFlags;
	public static short[] tileIndices;
	public static int panelTextId;
	public static Block[] actors;
	public static int blockCount;
	public static short[] cellMarks;
	public static int clickCol;
	public static int clickRow;
	public static boolean isPaused;
	public static int maxCellStat;
	public static int level;
	public static final StringBuffer infoBufferB;
	public static int clickPending;
	public static int titleSelection;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static int menuScroll;
	public static int textScroll;
	public static int textLines;
	public static long checksum;
	public static long lastTick;
	public static long elapsedTime;
	public static Effect[] effects;
	public static final int[][] stateFlags;
	public static int bufferCount;
	public static boolean hasRecord;
	public static int bonusCount;
	public static int moveCount;
	public static byte creditsPage;
	public static boolean bonusMode;
	public static boolean hasHistory;
	public static boolean showHints;
	public static Sprite fontRenderer;
	public static int resumeFlag;
	public static int scrollPosition;
	public static int holdFrames;
	/**
	 * keysHeld holds keys down as of the last updateKeys, and keyState holds only the keys that
	 * went down since the previous frame.
	 */
	public static int keysHeld;
	public static int keyState;
	public static int prevKeysHeld;
	/**
	 * Pending masks are filled by the platform key callbacks and emptied once per frame by
	 * updateKeys.
	 */
	private static int pendingKeysDown;
	private static int pendingKeysUp;
	public static int resourceCount;
	public static int[] resourceOffsets;
	public static byte[][] levelBlocks;
	public static byte[][] stringData;
	public static short[][] levelData;
	public static boolean needsRedraw;
	public static int leftLabelId;
	public static int rightLabelId;
	public static Graphics backBuffer;
	public static Graphics screenGraphics;
	public static boolean redrawNeeded;
	public static long bestScore;
	public static int frameCounter;
	public static boolean justShown;
	public static boolean soundOn;
	public static boolean needsRepaint;
	public static String recordStoreName;
	public static int bestCount;
	public static int lastCameraX;
	public static int lastCameraY;
	public static int tileCol;
	public static int tileRow;
	public static int viewX;
	public static int viewY;
	public static boolean cameraSnap;
	public static int cameraClampX;
	public static int cameraClampY;
	/**
	 * Dirty tile rectangle, with right and bottom exclusive; -100 in every edge means nothing is
	 * dirty.
	 */
	public static int dirtyLeft;
	public static int dirtyTop;
	public static int dirtyRight;
	public static int dirtyBottom;
	public static int mapCols;
	public static int mapHeight;
	public static int mapWidth;
	public static boolean skipSave;
	public static int[][] flagGrid;
	public static int bannerState;
	public static final int[] expectedKeysA;
	public static int[] inputBuffer;
	public static boolean paintFlag;

	/**
	 * Cell indices step by mapWidth+1 per row and by 1-mapWidth per column from the base cell;
	 * only non-negative indices are recorded, and nothing is recorded unless register is set.
	 */
	public static final void markTiles(int tileType, int x, int y, int cols, int rows, boolean register) {
		int startCol = 0;
		int startRow = 0;
		int endCol = cols;
		int endRow = rows;
		int base = pixelToIndex(x, y);

		// Negative sizes extend the area backwards from the base cell
		if (endCol < 0) {
			// For cols = -2 the loop covers columns -1 and 0, which is two cells ending at the
			// base, just as cols = 2 covers 0 and 1.
			startCol = cols + 1;
			endCol = 1;
		}

		if (endRow < 0) {
			startRow = rows + 1;
			endRow = 1;
		}

		for (int col = startCol; col < endCol; col++) {
			for (int row = startRow; row < endRow; row++) {
				if (base + row * (mapWidth + 1) + col * (1 - mapWidth) >= 0 && register) {
					// The cell goes to actors[blockCount], so that actor must exist before the
					// call.
					actors[blockCount].addCell((short) (base + row * (mapWidth + 1) + col * (1 - mapWidth)));
					// cellMarks uses three shorts per slot at half the cell index, and the first
					// of them records which actor owns the cell.
					cellMarks[(base + row * (mapWidth + 1) + col * (1 - mapWidth) >> 1) * 3] = (short) blockCount;
				}
			}
		}
	}

	/**
	 * Each triggered block is activated with a direction picked from its kind: 1 gives 1, 2 gives
	 * 3, 3 gives 2, and any other kind gives 0.
	 */
	public static final void triggerActiveBlocks() {
		for (int i = 0; i < blockCount; i++) {
			if (actors[i].isTriggered()) {
				int direction = 0;

				switch (actors[i].kind) {
					case 1:
						direction = 1;
						break;

					case 2:
						direction = 3;
						break;

					case 3:
						direction = 2;
						break;

					default:
						break;
				}

				activateBlock(i, direction, 1);
			}
		}
	}

	public static final void clearKeyState() {
		keysHeld = 0;
		keyState = 0;
		prevKeysHeld = 0;
		pendingKeysDown = 0;
		pendingKeysUp = 0;
	}

	/**
	 * Clears key state like clearKeyState and also sets holdFrames, during which presses and
	 * repeats are dropped until updateKeys counts it down to zero.
	 */
	public static final void setScreen(int frames) {
		holdFrames = frames;
		keysHeld = 0;
		keyState = 0;
		prevKeysHeld = 0;
		pendingKeysDown = 0;
		pendingKeysUp = 0;
	}

	private void handleKey(int key) {
		// Only the digit keys 0, 1, 2, 3, 4 and 6 are appended to the sequence, and any other key
		// clears it.
		if (key == '1' || key == '2' || key == '4' || key == '6' || key == '3' || key == '0') {
			if (key == '*') {
				clearInputBuffer();
			} else {
				for (int i = 0; i < expectedKeysA.length; i++) {
					// Slots holding -1 are empty, so each accepted key fills the first free slot.
					if (inputBuffer[i] == -1) {
						inputBuffer[i] = key;
						break;
					}
				}
			}
		} else {
			clearInputBuffer();
		}

		// The sequence is checked only once its last slot is filled, first against checkKeysA and
		// then against checkKeysB.
		if (inputBuffer[inputBuffer.length - 1] != -1) {
			if (checkKeysA()) {
				clearFlags(2, 3, 10);

				if (carryTile != 18 && bannerState == 2) {
					loadNodeScript(2, 1);
					return;
				}
			} else if (checkKeysB()) {
				updateRopes();
			}
		}
	}

	public final void keyPressed(int key) {
		// The key sequence is tracked even while holdFrames blocks normal input.
		handleKey(key);

		if (holdFrames > 0) {
			return;
		}

		pendingKeysDown |= keyToBit(key);
	}

	public final void keyRepeated(int key) {
		if (holdFrames > 0) {
			return;
		}

		pendingKeysDown |= keyToBit(key);
	}

	public final void keyReleased(int key) {
		// Releases are always honoured, even during a hold, so no key stays stuck in keysHeld.
		pendingKeysUp |= keyToBit(key);
		keysHeld &= ~pendingKeysUp;
	}

	// Maps a key code (sign ignored) to its bit in the key state masks
	private static int keyToBit(int key) {
		if (key < 0) {
			key = -key;
		}

		// ASCII '0' to '9' map to bits 1 through 512 in order, '*' and '#' map to 262144 and
		// 524288, and unknown codes return 0, which sets no bit.
		switch (key) {
			case -11: return 4194304;
			case -8: return 8388608;

			case 1: return 1024;
			case 2: return 2048;
			case 3: return 4096;
			case 4: return 8192;
			case 5: return 16384;
			case 6: return 65536;
			case 7: return 32768;
			case 10: return 1048576;
			case 11: return 2097152;

			case 35: return 524288;
			case 42: return 262144;
			case 48: return 1;
			case 49: return 2;
			case 50: return 4;
			case 51: return 8;
			case 52: return 16;
			case 53: return 32;
			case 54: return 64;
			case 55: return 128;
			case 56: return 256;
			case 57: return 512;

			case 255: return 131072;

			default: return 0;
		}
	}

	public static final void updateKeys() {
		if (holdFrames > 0) {
			holdFrames--;
		}

		// pendingKeysUp keeps only keys that were also pressed this frame. If key 5 goes down and
		// up between frames, it reads as held and newly pressed now (16384) and is cleared on the
		// next call.
		keysHeld &= ~pendingKeysUp;
		keysHeld |= pendingKeysDown;
		pendingKeysUp &= pendingKeysDown;
		pendingKeysDown = 0;

		// The newly pressed bits are the keys held now that were not held on the previous call.
		keyState = keysHeld & ~prevKeysHeld;
		prevKeysHeld = keysHeld;
	}

	/**
	 * The stream holds a 2-byte little-endian count, then that many 4-byte little-endian offsets,
	 * then the blocks back to back. Bit i of flagMask selects block i to keep in memory, and
	 * unselected blocks are skipped.
	 */
	public static final void loadResources(String filename, int flagMask) {
		try {
			final InputStream stream = "".getClass().getResourceAsStream(filename);

			resourceCount = stream.read() & 0xFF;
			resourceCount += (stream.read() & 0xFF) << 8;
			resourceOffsets = new int[resourceCount];

			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = stream.read() & 0xFF;
				resourceOffsets[i] += (stream.read() & 0xFF) << 8;
				resourceOffsets[i] += (stream.read() & 0xFF) << 16;
				resourceOffsets[i] += (stream.read() & 0xFF) << 24;
			}

			levelBlocks = new byte[resourceCount][];

			// The last offset only marks the end, so block i runs to offset i+1. Offsets 0, 40,
			// 40, 100 give a 40-byte block, an empty block left null, and a 60-byte block.
			for (int i = 0; i < resourceCount - 1; i++) {
				final int size = resourceOffsets[i + 1] - resourceOffsets[i];

				if (size > 0) {
					if ((flagMask & (1 << i)) != 0) {
						levelBlocks[i] = new byte[size];
						stream.read(levelBlocks[i]);
					} else {
						stream.skip(size);
					}
				}
			}

			stream.close();
		} catch (Exception e) {
			// On any error the fields keep whatever was set before the failure.
			return;
		}
	}

	public static final void clearResources() {
		resourceOffsets = null;
		levelBlocks = null;
		resourceCount = 0;
		// Drops every loaded block so a following gc() can reclaim it; getResourceBytes must not
		// be called again until the next loadResources.
		System.gc();
	}

	public static final byte[] getResourceBytes(int index) {
		return levelBlocks[index];
	}

	public static final void clearResource(int index) {
		levelBlocks[index] = null;
	}

	/**
	 * For each segment, levelData[resId] holds the position just past that segment's terminator,
	 * which getTextSegment uses to slice stringData[resId].
	 */
	public static final void setResourceData(int resId, byte[] data, byte[] indices) {
		stringData[resId] = data;

		if (indices == null) {
			// Without an index table, each zero byte ends a string
			int count = 0;

			for (int i = 0; i < stringData[resId].length; i++) {
				if (stringData[resId][i] == 0) {
					count++;
				}
			}

			levelData[resId] = new short[count];
			int index = 0;

			for (int i = 0; i < stringData[resId].length; i++) {
				if (stringData[resId][i] == 0) {
					levelData[resId][index++] = (short) (i + 1);
				}
			}
		} else {
			// An index table starts with a 2-byte little-endian count followed by that many 2-byte
			// little-endian end offsets.
			int count = (indices[0] & 0xFF) | ((indices[1] & 0xFF) << 8);
			levelData[resId] = new short[count];
			int pos = 2;

			for (int i = 0; i < count; i++) {
				levelData[resId][i] = (short) ((indices[pos++] & 0xFF) + ((indices[pos++] & 0xFF) << 8));
			}
		}
	}

	public static final String getText(int id) {
		return getTextSegment(0, id);
	}

	public static final String getTextSegment(int resId, int segmentId) {
		if (segmentId < 0 || segmentId >= levelData[resId].length) {
			return "";
		}

		// A segment starts where the previous one ended, and the -1 drops its terminator. For data
		// "AB\0C\0" the ends are 3 and 5, so segment 1 starts at 3 with length 1, giving "C".
		final int start = segmentId == 0 ? 0 : levelData[resId][segmentId - 1] & 0xFFFF;
		final int length = (levelData[resId][segmentId] & 0xFFFF) - start - 1;

		if (length == 0) {
			return "";
		}

		return new String(stringData[resId], start, length);
	}

	/**
	 * The right id is the first parameter, and a redraw is flagged only when either label changes.
	 */
	public static final void setLabels(int rightId, int leftId) {
		if (leftLabelId == leftId && rightLabelId == rightId) {
			return;
		}

		leftLabelId = leftId;
		rightLabelId = rightId;
		needsRedraw = true;
	}

	public static final void paintHud(Graphics g) {
		// With a font renderer present the bar is redrawn on every call, whatever needsRedraw
		// says.
		if (fontRenderer != null) {
			needsRedraw = true;
		}

		if (!needsRedraw) {
			return;
		}

		Sprite.graphics = g;

		// Labels 21 on the left or 25 on the right, and 3 or 1 when sprites[21] is loaded, are
		// drawn as sprite frames instead of text.
		if (leftLabelId != 21 && rightLabelId != 25) {
			if ((leftLabelId != 3 && rightLabelId != 1) || sprites[21] == null) {
				// The bar background is filled only in states outside this list.
				if (carryTile != 2 && carryTile != 0 && carryTile != 1 && carryTile != 8 && carryTile != 9 && carryTile != 17 && carryTile != 22 && carryTile != 23 && carryTile != 24 && carryTile != 25 && carryTile != 26) {
					g.setClip(0, 57, 96, 8);
					g.setColor(0x9070E8);
					g.fillRect(0, 57, 96, 8);
				}

				if (carryTile == 22 || carryTile == 17 || carryTile == 23 || carryTile == 24 || carryTile == 25 || carryTile == 26) {
					fontRenderer.setStyle(1);
				} else {
					fontRenderer.setStyle(0);
				}

				if (leftLabelId != 0) {
					// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the labels in
					// the corners of the bar that ends at y 65.
					fontRenderer.drawString(getText(leftLabelId), 2, 65, 36);
				}

				if (rightLabelId != 0) {
					fontRenderer.drawString(getText(rightLabelId), 94, 65, 40);
				}

				// Only the text path clears needsRedraw and restores the full-screen clip; the
				// sprite paths repaint on every call.
				needsRedraw = false;
				Sprite.graphics = screenGraphics;
				g.setClip(0, 0, 96, 65);
			} else {
				if (leftLabelId == 3) {
					sprites[21].drawFrame(0, 1, 57, 40);
				}

				if (rightLabelId == 1) {
					sprites[21].drawFrame(1, 86, 57, 36);
					return;
				}
			}
		} else {
			g.setClip(0, 57, 96, 8);
			sprites[12].drawFrame(23, 0, 60, 40);

			if (rightLabelId == 25) {
				sprites[12].drawFrame(24, 90, 57, 36);
				return;
			}

			if (rightLabelId == 4) {
				sprites[21].drawFrame(1, 86, 57, 36);
				return;
			}
		}
	}

	public final void paint(Graphics g) {
		// Skips paints not requested by run() after an update, such as system repaints.
		if (!cont) {
			return;
		}

		cont = false;
		screenGraphics = g;
		Sprite.graphics = g;

		// needsRepaint is set by showNotify, so these states restart sound 0 when the canvas is
		// shown again.
		if (needsRepaint) {
			if (carryTile == 2 || carryTile == 23 || carryTile == 24 || carryTile == 17) {
				playSound(0, 1);
			}
		}

		if (paintFlag) {
			paintFlag = false;
		}

		needsRepaint = false;

		// carryTile is the current screen state set by changeState; each case draws its screen and
		// sets the soft-key labels it needs.
		switch (carryTile) {
			case 0: {
				setLabels(0, 0);
				paintFrame(g);
				break;
			}

			case 1:
			case 8:
			case 9: {
				setLabels(0, 0);
				drawLoadingScreen(g);

				moveCount = 0;
				break;
			}

			case 2: {
				drawIntroScreen(g);
				break;
			}

			case 16:
				drawCredits(g);
				break;

			case 26: {
				if (redrawNeeded) {
					drawOptionScreen(g);
					redrawNeeded = false;
				}
				break;
			}

			case 24:
				setLabels(1, 3);
				drawOptionLabel(g);
				break;

			case 7:
				drawTitle(g);
				break;

			case 21: {
				drawBanner(g);
				paintHud(g);
				break;
			}

			case 20: {
				drawStatusBar(g);

				drawPage(g);

				setLabels(0, 22);

				paintHud(g);
				break;
			}

			case 4: {
				drawViewportFrame(g);

				if (controlMode == 1) {
					setLabels(0, 0);
				} else {
					if (cursorIndex != -1) {
						setLabels(4, 21);
					} else if (endFlag) {
						setLabels(25, 21);
					} else {
						setLabels(0, 21);
					}
				}

				// A pending click is passed to clickUnitAt before the overlays are drawn.
				if (clickPending != 0) {
					int first = 0;
					int second = 0;
					int third = 0;

					clickUnitAt(clickCol, clickRow);
				}

				drawCursor2(g);

				if (cursorCell == 1) {
					drawPlayer(g);
				} else if (cursorCell == 2) {
					paintCursor(g);
				}

				if (hasHistory) {
					drawArrowHints(g);
				}

				drawCursor(g);

				drawStatusBar(g);
				break;
			}

			case 23:
				setLabels(1, 0);
				drawTextScroll(g);
				break;

			case 5: {
				drawViewportFrame(g);
				drawPanel(48, 10, 48 + 28, 10 + 12, panelTextId, g);

				setLabels(0, 22);

				drawStatusBar(g);
				break;
			}

			case 10: {
				drawViewportFrame(g);
				drawPanel(48, 32, 48 + 48, 21, 347, g);

				drawMenuPageOne(g);
				break;
			}

			case 25:
				setLabels(1, 0);
				drawTextPage(g);
				paintHud(g);
				break;

			case 17:
			case 18:
				paintLevel(g);

				if (carryTile == 18) {
					drawStatusBar(g);
				}

				if (bannerState == 2 || bannerState == 4) {
					setLabels(1, 3);
				}
				break;

			case 22:
				if (redrawNeeded) {
					setLabels(0, 3);
					drawIntroText(g);
					redrawNeeded = false;
				}
				break;

			case 11:
				drawScene(g);
				break;

			default:
				break;
		}

		// States 20 and 21 draw the bar themselves.
		if (carryTile != 20 && carryTile != 21) {
			paintHud(g);
		}

		if (justShown) {
			justShown = false;
		}
	}

	public static final void drawPage(Graphics g) {
		drawLayer(g, 0);
	}

	public static final void drawBanner(Graphics g) {
		if (justShown) {
			drawStatusBar(g);
			hasRecord = false;
		}

		drawLayer(g, 1);
	}

	public static final void drawViewportFrame(Graphics g) {
		drawViewport(g);
		// Later drawing is clipped below the 13-pixel top strip.
		g.setClip(0, 13, 96, 52);
	}

	public static final void clearScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 96, 65);
	}

	/**
	 * Marks both the bar and the screen for redraw, then runs setup that depends on the new state
	 * and, for timing, on the previous one.
	 */
	public static final void changeState(int state) {
		needsRedraw = true;
		frameDivisor = 0;

		final int temp = carryTile;
		carryTile = state;

		redrawNeeded = true;

		switch (state) {
			case 7: {
				titleSelection = 0;

				playSound(1, 1);
				return;
			}

			case 18:
				// Time spent in state 18 or 11 after leaving state 4 is measured from lastTick and
				// added to bestScore and checksum on the way back to 4.
				if (temp == 4) {
					lastTick = System.currentTimeMillis();
					return;
				}
				break;

			case 4: {
				if (temp == 18) {
					elapsedTime = System.currentTimeMillis() - lastTick;

					bestScore += elapsedTime;
					checksum += elapsedTime;
					return;
				}

				if (temp == 11) {
					elapsedTime = System.currentTimeMillis() - lastTick;

					bestScore += elapsedTime;
					checksum += elapsedTime;
					return;
				}
				break;
			}

			case 8: {
				// Unless skipSave is set, the reached level is stored as currentCount, bestCount
				// is raised to it if higher, and both are written to the record store.
				if (!skipSave) {
					currentCount = currentLevel;

					if (currentCount > bestCount) {
						bestCount = currentCount;
					}

					saveProgress(true);
					flagGrid[1][1] &= ~0x20000;
					flagGrid[2][currentLevel + 1] &= ~0x20000;
					flagGrid[3][2] |= 0x20000;
				} else {
					flagGrid[3][2] |= 0x20000;
				}

				endFlag = true;
				return;
			}

			case 11: {
				resetLevel();

				if (temp == 4) {
					lastTick = System.currentTimeMillis();
				}

				// Bit 0x20000 of stateFlags[8][1] is set on level 0, or when the tile under the
				// cursor has one of the listed indices or is a digit tile, and cleared otherwise.
				if (currentLevel == 0) {
					stateFlags[8][1] |= 0x20000;
				} else {
					stateFlags[8][1] &= ~0x20000;

					final short tile = stripFlagMask(tileData[cursorOffset >> 1]);
					final int tileIndex = codeToIndex(tile);

					if (tileIndex == 25 || tileIndex == 24 || tileIndex == 7 || tileIndex == 20 || tileIndex == 5 || tileIndex == 16 || tileIndex == 31 || isDigit(tile)) {
						stateFlags[8][1] |= 0x20000;
					} else {
						stateFlags[8][1] &= ~0x20000;
					}
				}
				return;
			}

			case 25:
				scrollPosition = 0;

				refreshScrollLimit();
				return;

			case 23:
				buildTextBuffer();
				break;

			case 2: {
				playSound(0, 1);
				return;
			}

			case 16:
				creditsPage = 0;
				return;

			case 20: {
				short tile = stripFlagMask(tileData[pixelToIndex(cursorX, cursorY) >> 1]);

				int tileIndex = codeToIndex(tile);

				// These checks run in order, so a tile matching several kinds gets the last match:
				// reward 2, then penalty 1, then bonus 3.
				if (isBonusTile(tile)) {
					tileIndex = 3;
				}

				if (isPenaltyTile(tile)) {
					tileIndex = 1;
				}

				if (isRewardTile(tile)) {
					tileIndex = 2;
				}

				applyTileState(4, tileIndex, 1, true);

				if (bonusMode && historyAt(0) == 7 && historyAt(2) == tileIndex) {
					handleCommand(0);
					return;
				}
				break;
			}

			default:
				break;
		}
	}

	public final void run() {
		// Runs at most about 15 frames a second until some state sets carryTile to -1, then
		// destroys the app.
		while (carryTile != -1) {
			long start = System.currentTimeMillis();
			Thread.yield();
			updateKeys();

			try {
				cont = false;
				updateState();
				cont = true;
				repaint();
				// serviceRepaints waits for the pending paint, so drawing finishes before the next
				// update starts.
				serviceRepaints();

				frameCounter++;
			} catch (Exception e) {
				// An exception ends only the current frame, and the loop goes on.
				e.printStackTrace();
			}

			// Wait until at least 66 ms have passed since the frame began
			long elapsed;

			do {
				elapsed = System.currentTimeMillis() - start;
				Thread.yield();
			} while (elapsed >= 0 && elapsed < 66);
		}

		GloftMENY.instance.destroyApp(true);
	}

	public final void hideNotify() {
		// Prevents keys that were down when the canvas was hidden from staying set on return.
		clearKeyState();
	}

	public final void showNotify() {
		justShown = true;
		canAct = true;
		redrawNeeded = true;

		if (carryTile == 22) {
			resumeFlag = 1;
		} else if (carryTile == 18) {
			if (bannerState == 5 || bannerState == 4) {
				soundOn = true;
			} else {
				soundOn = false;
			}
		} else {
			// Hiding during states 6 or 4 saves the script state, then resumes in state 18 with
			// node script 3.
			if (carryTile == 6 || carryTile == 4) {
				pushScript();
				changeState(18);
				loadNodeScript(3, 1);
			} else {
				if (bannerState == 4) {
					soundOn = true;
				} else {
					soundOn = false;
				}
			}
		}
		needsRepaint = true;
	}

	/**
	 * Record 1 holds two bytes, currentCount then bestCount, so values wrap as signed bytes.
	 * Reading an empty store adds record 1 with -1 and 0, and setRecord in the write path needs
	 * that record to exist already.
	 */
	private static void saveProgress(boolean write) {
		RecordStore store = null;

		try {
			if (write) {
				store = RecordStore.openRecordStore(recordStoreName, true);

				byte[] bytes = new byte[2];

				bytes[0] = (byte) currentCount;
				bytes[1] = (byte) bestCount;

				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store = RecordStore.openRecordStore(recordStoreName, true);

				if (store != null && store.getNumRecords() > 0) {
					byte[] bytes = new byte[2];

					store.getRecord(1, bytes, 0);

					currentCount = bytes[0];
					bestCount = bytes[1];
				} else {
					byte[] bytes = new byte[2];

					bytes[0] = (byte) -1;
					bytes[1] = 0;

					currentCount = -1;
					bestCount = 0;

					store.addRecord(bytes, 0, bytes.length);
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			// Any failure falls back to currentCount -1 and bestCount 0.
			e.printStackTrace();

			currentCount = -1;
			bestCount = 0;
		}
	}

	/**
	 * Moves the window of tiles toward cameraClampX and cameraClampY. The window is 8 tiles of 16
	 * pixels across and 8 tiles of 8 pixels down, matching the 128x64 back buffer, and viewX and
	 * viewY are kept in 0..7 by adding or subtracting 8.
	 */
	public static final void updateCamera() {
		boolean cameraReset = cameraSnap;
		int px = cameraClampX;
		int py = cameraClampY;

		if (!cameraReset) {
			int deltaX = px - (tileCol << 4);

			if (deltaX < 0) {
				// Rounds up to whole columns: a target 20 pixels left of the window gives (20 +
				// 15) >> 4 = 2 columns, which are redrawn at the new left edge.
				int shift = (-deltaX + 15) >> 4;

				// A shift of eight or more replaces the whole window, so the full redraw below is
				// used instead.
				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileCol -= shift;
					viewX -= shift;

					if (viewX < 0) {
						viewX = viewX + 8;
					}

					drawTiles(tileCol, tileRow, shift, 8);
				}
			} else if (deltaX > 32) {
				// Past 32 pixels to the right, deltaX = 50 gives (50 - 15) >> 4 = 2 columns, and
				// the last two columns of the window are redrawn.
				int shift = (deltaX - 16 + 1) >> 4;

				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileCol += shift;
					viewX += shift;

					if (viewX >= 8) {
						viewX = viewX - 8;
					}

					drawTiles(tileCol + 8 - shift, tileRow, shift, 8);
				}
			}
		}

		if (!cameraReset) {
			int newY = py - (tileRow << 3);

			if (newY < 0) {
				// Rows are 8 pixels tall, so -newY = 10 rounds up to 2 rows.
				int shift = (-newY + 7) >> 3;

				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileRow -= shift;
					viewY -= shift;

					if (viewY < 0) {
						viewY = viewY + 8;
					}

					drawTiles(tileCol, tileRow, 8, shift);
				}
			} else if (newY > 12) {
				// Beyond 12 pixels down, newY = 20 gives 19 >> 3 = 2 rows, drawn along the bottom
				// edge.
				int shift = (newY - 1) >> 3;

				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileRow += shift;
					viewY += shift;

					if (viewY >= 8) {
						viewY = viewY - 8;
					}

					drawTiles(tileCol, tileRow + 8 - shift, 8, shift);
				}
			}
		}

		// The dirty rectangle is redrawn only when no full redraw follows, and it is reset either
		// way.
		if (!cameraReset) {
			if (dirtyLeft != -100) {
				drawTiles(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
			}
		}

		dirtyLeft = dirtyTop = dirtyRight = dirtyBottom = -100;

		if (cameraReset) {
			tileCol = px >> 4;
			tileRow = py >> 3;

			viewX = viewY = 0;

			// The window is clamped to the map edge and the rest goes into the view offset. With
			// mapCols 20 and a target in column 15, tileCol becomes 12 and viewX 3.
			if (tileCol > mapCols - 8) {
				viewX = tileCol - (mapCols - 8);
				tileCol = mapCols - 8;
			}

			if (tileRow > mapHeight - 8) {
				viewY = tileRow - (mapHeight - 8);
				tileRow = mapHeight - 8;
			}

			drawTiles(tileCol, tileRow, 8, 8);
		}

		backBuffer.setClip(0, 0, 128, 64);
		cameraSnap = false;

		lastCameraX = px;
		lastCameraY = py;
	}

	/**
	 * Turns a pixel box into tiles, with right and bottom exclusive. x 40, y 10, width 20, height
	 * 8 gives columns 2 to 4 and rows 1 to 3.
	 */
	public static final void markDirtyArea(int x, int y, int boxWidth, int boxHeight) {
		if (carryTile == 8) {
			return;
		}

		int left = x >> 4;
		int top = y >> 3;
		int right = 1 + ((x + boxWidth) >> 4);
		int bottom = 1 + ((y + boxHeight) >> 3);

		// Boxes that touch the window, or lie next to it, are merged into the current dirty
		// rectangle, and the -100 sentinel means it was empty before.
		if (left <= tileCol + 8 && right >= tileCol && top <= tileRow + 8 && bottom >= tileRow) {
			if (dirtyLeft == -100 || left < dirtyLeft) {
				dirtyLeft = left;
			}

			if (dirtyTop == -100 || top < dirtyTop) {
				dirtyTop = top;
			}

			if (dirtyRight == -100 || right > dirtyRight) {
				dirtyRight = right;
			}

			if (dirtyBottom == -100 || bottom > dirtyBottom) {
				dirtyBottom = bottom;
			}
		}
	}
}
