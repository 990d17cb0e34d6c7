/*
 * Holds the shared static state and the rules for a tile board drawn on a full-screen canvas. Tile
 * codes keep a small value in their low bits and add flag bits above it. Classifier methods sort
 * the stripped codes into groups, sizes and costs, and Block actors pass amounts to their nearby
 * neighbours. A list of Effect sprites sits in effects, with frameCounter2 as its live length:
 * addEffect inserts each one in draw order, and updateEffects drops the ones whose state byte is
 * zero and compacts the list. Most methods read and write the same statics, so the order of calls
 * matters.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static int flagHidden = 512;
	public static int flagMarked = 1024;
	public static int flagDoor = 2048;
	public static int flagLocked = 4096;
	public static int flagCovered = 8192;
	/**
	 * All five flag bits together, so a tile code can be cleared of every flag in one step.
	 */
	public static int flagMask = flagHidden | flagMarked | flagDoor | flagLocked | flagCovered;

	public static int moveSpeed = 2;

	/**
	 * The cap on the amount per cell of a type 1 actor, indexed by level - 1 in distributeReward.
	 */
	public static final int[] bonusValues = new int[] { 50, 75, 100, 150, 175, 200 };

	/**
	 * The cap on the amount a type 3 neighbour may hold, indexed by level - 1.
	 */
	public static final int[] costTable = new int[] { 25, 50, 75, 100, 150, 175 };

	/**
	 * The cap on the amount a type 2 neighbour may hold, indexed by level - 1.
	 */
	public static final int[] delaysB = new int[] { 25, 50, 75, 100, 150, 175 };

	public static final int[] timesC = 
		new int[] { 800, 900, 1000, 1100, 1200, 1300 };

	/**
	 * In each row, columns 1 and 2 bound a range of codes as offsets from 'A', and column 3 is the
	 * group that tileGroup returns for that range.
	 */
	public static final byte[][] tileRanges;

	public static final int[] animFrames;

	public static int levelIndex;
	public static int level;
	public static int health;
	public static int frameCounter4;
	public static int lives;
	public static int coinCount;
	public static int cursorX3;
	public static int animTick;
	public static boolean redrawAll;
	/**
	 * Indexed by cell >> 1, so two neighbouring cells share one entry and its flag bits.
	 */
	public static short[] tileData;
	public static int bonus;
	public static int blinkPhase;
	public static int lastDir;
	public static int cursorX;
	public static int cursorY;
	public static int cursorCell;
	public static int controlMode;
	public static int currentLevel;
	public static int stepIndex;
	public static int menuSelection;
	public static int[] costPerItem;
	public static int[] capacityTable;
	public static int[] levelReward;
	public static int[] levelRadius;
	public static int[] levelDamage;
	public static int[] levelRadiusCells;
	public static short[] tileInfoA;
	public static byte[] levelPlaced;
	public static byte[] levelEnabled;
	public static Block[] actors;
	public static int blockCount;
	public static byte[] boardTiles;
	/**
	 * Three entries per pair of cells. Slot 0 holds the index of the actor covering the cell, and
	 * a negative value means no actor.
	 */
	public static short[] cellMarks;
	public static byte[] cellCounts;
	public static byte[] cellTypeCode;
	public static Random random;
	public static int savedCursorX;
	public static int savedCursorY;
	public static int targetTile;
	public static boolean needRedraw;
	public static int pendingCount;
	public static int useSavedCursor;
	public static int lastChoice;
	public static int selectionFlag;
	public static int introTimer;
	public static boolean introSkip;
	public static int bonusTimer;
	/**
	 * Also serves as the running total of type 1 amounts, built by computeCoinTotal and
	 * distributeReward.
	 */
	public static int frameCounter;
	public static int animStep;
	public static long checksum;
	/**
	 * Kept sorted by comesBefore. Only the first frameCounter2 slots are live, and addEffect stops
	 * adding at 250.
	 */
	public static Effect[] effects;
	public static int frameCounter2;

	public static final int[][] stateFlags;

	public static boolean hasRecord;
	public static int menuIndex;
	public static int menuScroll;
	public static boolean menuReady;
	public static int menuTimer;
	public static boolean menuActive;
	public static int actionDelay;
	public static boolean soundEnabled;
	public static byte gameMode;
	public static boolean bonusMode;
	public static int cursorLimit;
	public static boolean tutorialShown;
	public static Sprite fontRenderer;
	public static long lastTick;
	public static int mapWidth;
	public static int boardSize;

	/**
	 * lens[0] is the wrapped line count, and introTimer is the first line shown. For example, with
	 * 8 lines and introTimer 2, 8 - 2 = 6 > 4, so the box is five lines tall and introSkip is
	 * false. At introTimer 4 the box holds 8 - 4 + 1 = 5 lines and introSkip stays true, which
	 * tells the caller the end of the text is on screen.
	 */
	public static final void drawBubble(Graphics g, int id, int x, int y, int anchor) {
		String str = getText(id);
		short[] lens = fontRenderer.wrapText(str.getBytes(), 86, 43);
		int height = 0;
		introSkip = true;
		// at most five lines are shown at once; longer texts scroll by introTimer
		if (lens[0] > 4) {
			if (lens[0] - introTimer > 4) {
				height = 5 * (fontRenderer.getLineHeight() + fontRenderer.lineSpacing);
				introSkip = false;
			} else {
				// The box shrinks as the last lines scroll into view.
				height = (lens[0] - introTimer + 1) * (fontRenderer.getLineHeight() + fontRenderer.lineSpacing);
			}
		} else {
			height = (lens[0] + 1) * (fontRenderer.getLineHeight() + fontRenderer.lineSpacing);
		}
		g.setColor(0xffffff);
		// The box spans the full 96-pixel width and is centred vertically on y 39.
		g.fillRect(0, 39 - height / 2, 96, height);
		g.setColor(0);
		g.drawRect(0, 39 - height / 2, 95, height);
		fontRenderer.setColorIndex(0);
		if (lens[0] > 4) {
			fontRenderer.drawLines(str.getBytes(), lens, x, y, introTimer, introTimer + 4, anchor);
		} else {
			fontRenderer.drawLines(str.getBytes(), lens, x, y, 0, -1, anchor);
		}
	}

	/**
	 * For choices 348 to 351 in bonusMode, the info panel replaces the status bar, and
	 * selectionFlag advances its blink counter.
	 */
	private static void drawDialog(Graphics g) {
		drawTopBar(g);
		fontRenderer.lineSpacing = 1;
		drawBubble(g, lastChoice, 48, 39, 3);
		if (lastChoice == 348 || lastChoice == 349 || lastChoice == 350 || lastChoice == 351) {
			if (bonusMode) {
				drawInfoPanel(g);
				selectionFlag++;
				return;
			}
		}
		drawStatusBar(g);
	}

	private static void drawInfoPanel(Graphics g) {
		// Drawing is clipped to the top 65 rows of the screen.
		g.setClip(0, 0, 96, 65);
		g.setColor(0xf8f8f8);
		g.fillRect(48, 0, 48, 6);
		g.setColor(0x9070e8);
		g.fillRect(48, 6, 48, 6);
		g.setColor(0xf8f8f8);
		g.fillRect(0, 0, 48, 13);
		g.setColor(0x1273b6);
		g.drawLine(48, 5, 96, 5);
		g.drawLine(0, 12, 96, 12);
		// blink: the values are drawn only in the second half of each 10-frame cycle
		if (selectionFlag % 10 < 5)
			return;
		if (lastChoice == 349) {
			if (animStep < 0) {
				// A negative animStep is drawn in colour index 1 and any other value in index 0.
				fontRenderer.setColorIndex(1);
			} else {
				fontRenderer.setColorIndex(0);
			}
			fontRenderer.drawString("" + animStep, 35, 1, 10);
		}
		if (lastChoice == 348) {
			fontRenderer.setColorIndex(0);
			fontRenderer.drawString("" + frameCounter, 83, 1, 10);
		}
		if (lastChoice == 350) {
			fontRenderer.drawString("" + (2007 + bonusTimer / 12), 48, 23, 3);
		}
		if (lastChoice == 351) {
			String str = null;
			str = getText(39) + "\n" + getText(272);
			fontRenderer.drawString(str, 16, 6, 3);
		}
	}

	/**
	 * Resets frameCounter, then sums the amounts of all type 1 actors into it.
	 */
	public static final void computeCoinTotal() {
		frameCounter = 0;
		for (int i = 0; i < blockCount; i++) {
			if (actors[i].type == 1)
				frameCounter += actors[i].amount;
		}
	}

	/**
	 * The actor gains 10 per cell, then is capped at bonusValues[level - 1] per cell. For example,
	 * 4 cells at level 1 with an amount of 180 become 220, and 220 / 4 = 55 > 50, so the amount is
	 * set to 200. Thirty percent of the result is then split evenly among nearby type 3 actors,
	 * and thirty percent among nearby type 2 actors.
	 */
	public static final void distributeReward(int candle) {
		int[] compressedSrc = null;
		int[] compressedDest = null;
		if (actors[candle].type != 1)
			return;
		actors[candle].amount += 10 * actors[candle].cellCount;
		// Compares the average per cell, using integer division, against the cap for this level.
		if (actors[candle].amount / actors[candle].cellCount > bonusValues[actors[candle].level - 1]) {
			actors[candle].amount = bonusValues[actors[candle].level - 1] * actors[candle].cellCount;
		}
		frameCounter += actors[candle].amount;
		// Holds up to 30 neighbour indices of each kind.
		compressedSrc = new int[30];
		int compressedSrcCount = 0;
		compressedDest = new int[30];
		int compressedDestCount = 0;
		for (int i = 0; i < blockCount; i++) {
			if (actors[i].type != 1 && actors[candle].isNear(i)) {
				if (actors[i].type == 3) {
					compressedSrc[compressedSrcCount++] = i;
				} else if (actors[i].type == 2) {
					compressedDest[compressedDestCount++] = i;
				}
			}
		}
		// Only the excess from the last neighbour that hit its cap remains, because each later one
		// overwrites it.
		actors[candle].overflow = 0;
		for (int i = 0; i < compressedSrcCount; i++) {
			// The share comes from the actor's amount after capping. With 200 and three type 3
			// neighbours, each gets 30 * 200 / 300 = 20.
			actors[compressedSrc[i]].amount += 30 * actors[candle].amount / (100 * compressedSrcCount);
			if (actors[compressedSrc[i]].amount > costTable[actors[compressedSrc[i]].level - 1]) {
				actors[candle].overflow = actors[compressedSrc[i]].amount - costTable[actors[compressedSrc[i]].level - 1];
				actors[compressedSrc[i]].amount = costTable[actors[compressedSrc[i]].level - 1];
			}
		}
		for (int i = 0; i < compressedDestCount; i++) {
			actors[compressedDest[i]].amount += 30 * actors[candle].amount / (100 * compressedDestCount);
			if (actors[compressedDest[i]].amount > delaysB[actors[compressedDest[i]].level - 1]) {
				actors[candle].overflow = actors[compressedDest[i]].amount - delaysB[actors[compressedDest[i]].level - 1];
				actors[compressedDest[i]].amount = delaysB[actors[compressedDest[i]].level - 1];
			}
		}
	}

	private void resumeMenu() {
		showMenu();
	}

	/**
	 * In bonusMode the game goes to state 4 and sends command 0. Otherwise the menu flags are set
	 * and the game enters state 16.
	 */
	private void showMenu() {
		if (bonusMode) {
			changeState(4);
			handleCommand2(0);
		} else {
			menuReady = true;
			menuActive = true;
			changeState(16);
		}
	}

	/**
	 * Runs a full update once every 15 seconds, or on the first call while checksum is still 0.
	 * levelIndex then shows how far the game is into the current interval: after 10000 ms it is 9
	 * * 10000 / 15000 = 6, so it runs from 0 to 8.
	 */
	public static final void updateTimer() {
		if (System.currentTimeMillis() - lastTick >= 15000 || checksum == 0) {
			computeScore();
			// frameCounter is zeroed just before updateBlockLinks, and playEffect then receives
			// its value divided by 100.
			frameCounter = 0;
			updateBlockLinks();
			playEffect(1, 0, frameCounter / 100, false);
			updateAll();
			bonusTimer++;
			lastTick = System.currentTimeMillis();
			// Storing the tick here makes checksum nonzero after the first run, and it marks the
			// start of the interval for levelIndex.
			checksum = lastTick;
		}
		levelIndex = (int) (9 * (System.currentTimeMillis() - checksum) / 15000);
	}

	public static final boolean isBlockingTile(int tile) {
		if (isTypeOne(tile) || isTypeTwo(tile) || isTypeThree(tile))
			return true;
		return false;
	}

	/**
	 * The first matching row wins. A code outside every range counts as group 1.
	 */
	public static final int tileGroup(int tile) {
		for (int i = 0; i < tileRanges.length; i++) {
			if (tileRanges[i][1] + 'A' <= tile && tile <= tileRanges[i][2] + 'A')
				return tileRanges[i][3];
		}
		return 1;
	}

	/**
	 * Codes from 'A' to 136 take their group from tileGroup, and the remaining codes are tested
	 * against fixed ranges.
	 */
	public static final boolean isTypeOne(int tile) {
		if ((47 <= tile && tile <= 52)
				|| ('A' <= tile && tile <= 136 && tileGroup(tile) == 1)
				|| (137 <= tile && tile <= 139) || (148 <= tile && tile <= 154))
			return true;
		return false;
	}

	/**
	 * Both branches return true, so codes in group 2 or group 3 both count, along with their fixed
	 * ranges. For example, 63 matches through the second branch.
	 */
	public static final boolean isTypeTwo(int tile) {
		if ((155 <= tile && tile <= 161) || (53 <= tile && tile <= 62)
				|| ('A' <= tile && tile <= 136 && tileGroup(tile) == 2)
				|| (140 <= tile && tile <= 146)) {
			return true;
		} else if ((162 <= tile && tile <= 164) || 63 == tile || 64 == tile
				|| ('A' <= tile && tile <= 136 && tileGroup(tile) == 3)
				|| (147 <= tile && tile <= 147)) {
			return true;
		}
		return false;
	}

	public static final boolean isTypeThree(int tile) {
		return false;
	}

	public static final boolean isBlockedTile(short tile) {
		if (isRewardTile(tile) || isScoreTile(tile) || isEmptyTile(tile))
			return true;
		return false;
	}

	public static final boolean isScoreTile(short tile) {
		// Flags are removed before the range tests, so a code with flag bits set still matches.
		tile = (short) stripFlagMask(tile);
		if (1010 <= tile && tile <= 161)
			return true;
		if (162 <= tile && tile <= 164)
			return true;
		return false;
	}

	public static final boolean isEmptyTile(short tile) {
		return false;
	}

	public static final boolean isBuildable(int tile) {
		// The cast keeps only the low 16 bits after the flags are removed.
		tile = (short) stripFlagMask((short) tile);
		if ((20 <= tile && tile <= 37) || (47 <= tile && tile <= 147))
			return true;
		return false;
	}

	public static final boolean isRewardTile(int tile) {
		if (148 <= tile && tile <= 154)
			return true;
		return false;
	}

	/**
	 * Kinds A, B and C each take one single code (18, 17 and 19), one six-code run between 20 and
	 * 37, and one block of the higher codes.
	 */
	public static final boolean isKindA(int tile) {
		if (tile == 18 || (26 <= tile && tile <= 31) || ('A' <= tile && tile <= 136))
			return true;
		return false;
	}

	public static final boolean isKindB(int tile) {
		if (tile == 17 || (20 <= tile && tile <= 25) || (47 <= tile && tile <= 64))
			return true;
		return false;
	}

	public static final boolean isKindC(int tile) {
		if (tile == 19 || (32 <= tile && tile <= 37) || (137 <= tile && tile <= 147))
			return true;
		return false;
	}

	/**
	 * Returns 2 for type two codes and 1 for everything else. comesBefore uses this as a height.
	 */
	public static final int tileLevel(int tile) {
		tile = (short) stripFlagMask((short) tile);
		if (isTypeOne(tile))
			return 1;
		if (isTypeTwo(tile))
			return 2;
		if (isTypeThree(tile))
			return 2;
		return 1;
	}

	public static final boolean hasFlagDoor(int cell) {
		if ((tileData[cell >> 1] & flagDoor) != 0)
			return true;
		return false;
	}

	/**
	 * The player argument changes only code 0 (1 for the player, 4 otherwise) and codes 1 to 3 (2
	 * or 0). Codes not listed cost 0.
	 */
	public static final int getTileCost(int tileId, boolean player) {
		int cost = 0;
		switch (tileId) {
		case 0:
			cost = player ? 1 : 4;
			break;
		case 4:
		case 10:
		case 11:
		case 15:
		case 17:
		case 18:
		case 19:
		case 27:
		case 28:
			cost = 1;
			break;
		case 1:
		case 2:
		case 3:
			cost = player ? 2 : 0;
			break;
		case 8:
		case 9:
		case 21:
		case 22:
		case 29:
		case 30:
		case 32:
		case 33:
			cost = 2;
			break;
		case 5:
		case 6:
		case 7:
		case 13:
		case 14:
		case 16:
		case 20:
		case 24:
		case 25:
		case 26:
		case 31:
			cost = 2;
			break;
		default:
			break;
		}
		return cost;
	}

	/**
	 * Turns the cell into pixels at 8 per column and 4 per row, because % binds before <<. Cell 2
	 * * mapWidth + 3 gives x 24 and y 8. It then paints a diamond at the free cell found for the
	 * footprint size.
	 */
	private static void placeRandomTile(int type, int cell) {
		int size = 1;
		if (isTypeTwo(type))
			size = 2;
		else if (isTypeThree(type))
			size = 3;
		int at = findFreeCell(cell % mapWidth << 3, cell / mapWidth << 2, size, type);
		if (at != -1)
			paintDiamond(at, 0, size, size);
	}

	/**
	 * There are three cases for the code under the cursor. An item code is placed, and half its
	 * cost comes back. A buildable code removes the actor covering the cursor, or else repaints
	 * the cell. An open, unhidden cell is cleared. Every case ends in state 4, with a 30-tick
	 * delay and the cursor saved.
	 */
	private static void handlePlayerAction() {
		int cell = -1;
		boolean success = false;
		short tile = stripFlagMask(tileData[cursorCell >> 1]);
		int bIdx = -1;
		pendingCount = -1;
		if (isRewardTile(tile) || isScoreTile(tile) || isEmptyTile(tile)) {
			if ((bIdx = codeToIndex(tile)) < 0)
				return;
			// Half the item's cost is returned, so a cost of 75 gives 37.
			animStep += costPerItem[bIdx] >> 1;
			levelPlaced[bIdx]--;
			tryPlaceArea(tile, bIdx);
			int size = 1;
			if (isTypeTwo(tile))
				size = 2;
			else if (isTypeThree(tile))
				size = 3;
			cell = findFreeCell(cellToPixelX(cursorCell), cellToPixelY(cursorCell), size, tile);
			applyActorCover(cell, bIdx);
			cellTypeCode[cell >> 1] = 0;
			placeRandomTile(tile, cursorCell);
			if (bonusMode && historyAt(0) == 5 && historyAt(2) == bIdx) {
				// Moves back (size - 1) cells up and to the left in pixels, so size 2 subtracts 8
				// and 4.
				cursorLimit = pixelToIndex(cellToPixelX(cell) - (size - 1 << 3), cellToPixelY(cell) - (size - 1 << 2));
				handleCommand2(8);
			}
		} else if (isBuildable(tile)) {
			for (int i = 0; i < blockCount; i++) {
				if (actors[i].containsCell(cursorCell)) {
					success = true;
					switch (actors[i].type) {
					case 1:
						applyEntityCoverage(i, 1, -1);
						break;
					case 3:
						applyEntityCoverage(i, 2, -1);
						break;
					case 2:
						applyEntityCoverage(i, 3, -1);
						break;
					}
					actors[i].destroy();
					// Each actor moves down one slot. releaseCells lowers the actor index stored
					// in cellMarks for its cells by one, so the marks match the new position.
					for (int j = i; j < blockCount - 1; j++) {
						actors[j] = actors[j + 1];
						releaseCells(j + 1);
					}
					blockCount--;
					// Clears the slot left at the end after the shift.
					actors[blockCount] = null;
					break;
				}
			}
			if (!success)
				placeRandomTile(tile, cursorCell);
		} else if (isOpenTile(tile)) {
			if ((tileData[cursorCell >> 1] & flagHidden) == 0) {
				setTile(cursorCell, (short) 0);
				clearNeighbors(cursorCell);
				removeTile(cursorCell);
				applyAll(false);
				updateBlockNeighbors();
			}
		}
		changeState(4);
		playEffect(3, codeToIndex(tile), 1, true);
		actionDelay = 30;
		savedCursorX = cursorX;
		savedCursorY = cursorY;
		targetTile = -1;
	}

	/**
	 * Decrements slot 0 of cellMarks for each cell of the actor, which lowers the stored actor
	 * index by one.
	 */
	public static final void releaseCells(int block) {
		for (int i = 0; i < actors[block].cellCount; i++)
			cellMarks[(actors[block].cells[i] >> 1) * 3 + 0]--;
	}

	/**
	 * Walks (2r + 1)^2 points, starting r cells below the cell. Each i steps one column right and
	 * one row up, and each j steps one column left and one row up, which traces a diamond. With r
	 * = 1 there are 9 points, from row + 2 down to row - 2. Every point that holds an actor index
	 * gets the influence.
	 */
	public static final void applyActorCover(int cell, int type) {
		int r = levelRadiusCells[type];
		int x = cell % mapWidth;
		int y = cell / mapWidth + 2 * r;
		int tmp = 0;
		int tmp2 = 0;
		// walk the diamond of the given radius around the cell
		for (int i = 0; i < 2 * r + 1; i++) {
			for (int j = 0; j < 2 * r + 1; j++) {
				if ((tmp2 = (y - i - j) * mapWidth + (x + i - j)) >= 0 && boardSize > tmp2
						&& cellMarks[(tmp2 >> 1) * 3 + 0] >= 0) {
					actors[cellMarks[(tmp2 >> 1) * 3 + 0]].addInfluence(cell, type);
				}
			}
		}
	}

	private static void drawChoiceBox(Graphics g, int x, int y, int txtId, boolean highlightLeft) {
		fontRenderer.lineSpacing = 1;
		String str = getText(211);
		fontRenderer.wrapText(str.getBytes(), txtId, 65);
		fontRenderer.setColorIndex(0);
		fontRenderer.drawLines(str.getBytes(), Sprite.lastLines, x, y, 0, -1, 3);
		// The option labels sit below the wrapped text, by half its height plus 14 pixels.
		int iconY = y + ((Sprite.lastLines[0] + 1) * fontRenderer.getLineHeight() / 2 + 14);
		fontRenderer.drawString(getText(5), x - 24, iconY, 3);
		fontRenderer.drawString(getText(6), x + 24, iconY, 3);
		g.setColor(0);
		if (highlightLeft)
			g.drawRect(x - 36, iconY - 6, 24, 12);
		else
			g.drawRect(x + 12, iconY - 6, 24, 12);
	}

	/**
	 * First checks whether any cell of the size × size footprint passes canPlaceHere. Only if one
	 * does, it applies coverage -1 to every footprint cell, and it skips this when countIdx is 0.
	 * For size 2 the cells are (x, y), (x - 8, y - 4), (x + 8, y - 4) and (x, y - 8). If no cell
	 * is found (-1), the method returns at once.
	 */
	private static void tryPlaceArea(int type, int countIdx) {
		int size = 1;
		if (isTypeTwo(type))
			size = 2;
		else if (isTypeThree(type))
			size = 3;
		int cell = findFreeCell(cursorX, cursorY, size, type);
		int x = cellToPixelX(cell);
		int checkX = x;
		int y = cellToPixelY(cell);
		int checkY = y;
		boolean freeAtLeastOne = false;
		int tx = -1;
		int ty = -1;
		if (cell != -1) {
			for (int j = 0; j < size; j++) {
				tx = checkX + j * 8;
				ty = checkY - j * 4;
				for (int i = 0; i < size; i++) {
					int cellAt = pixelToIndex(tx, ty);
					if (canPlaceHere(cellAt, countIdx))
						freeAtLeastOne = true;
					tx = tx - 8;
					ty = ty - 4;
				}
			}
		}
		if (!freeAtLeastOne)
			return;
		if (cell != -1) {
			for (int j = 0; j < size; j++) {
				tx = checkX + j * 8;
				ty = checkY - j * 4;
				for (int i = 0; i < size; i++) {
					if (countIdx > 0)
						applyCoverage(pixelToIndex(tx, ty), countIdx, -1);
					tx = tx - 8;
					ty = ty - 4;
				}
			}
		}
	}

	/**
	 * Scans back from the end until an effect that comesBefore the new one. Since ties count as
	 * before, an effect lands after its equals, and insertion order among equals is kept. The
	 * dirty area covers the sprite frame above e.y.
	 */
	public static final void addEffect(Effect e, byte group) {
		if (frameCounter2 == 250)
			return;
		// the group is kept in the top byte of the flags
		e.flags = (e.flags & 0xffffff) | (group << 24);
		int put = frameCounter2;
		while (put > 0 && !comesBefore(effects[put - 1], e))
			put--;
		for (int i = frameCounter2; i > put; i--)
			effects[i] = effects[i - 1];
		effects[put] = e;
		frameCounter2++;
		markDirtyArea(e.x, e.y - e.sprite.getFrameHeight(e.frame), 
			e.sprite.getFrameWidth(e.frame), e.sprite.getFrameHeight(e.frame));
	}

	/**
	 * A lower group in the top byte draws first. Within the same group, y is raised by 2 per tile
	 * level and ties go to the smaller x. For example, y 40 on a level 2 tile gives 36 and y 37 on
	 * level 1 gives 35, so the second one draws first.
	 */
	public static final boolean comesBefore(Effect e1, Effect e2) {
		int tile1;
		int tile2;
		int lv1;
		int lv2;
		int y1;
		int y2;
		if (((e1.flags >> 24) & 0xff) != ((e2.flags >> 24) & 0xff)) {
			if (((e1.flags >> 24) & 0xff) <= ((e2.flags >> 24) & 0xff))
				return true;
			else
				return false;
		} else {
			tile1 = stripFlagMask(tileData[e1.cell >> 1]);
			tile2 = stripFlagMask(tileData[e2.cell >> 1]);
			lv1 = tileLevel(tile1);
			lv2 = tileLevel(tile2);
			y1 = e1.y - lv1 * 4 / 2;
			y2 = e2.y - lv2 * 4 / 2;
			if (y1 == y2) {
				if (e1.x <= e2.x)
					return true;
				else
					return false;
			}
			if (y1 <= y2)
				return true;
			else
				return false;
		}
	}

	/**
	 * Zeroes bits 16 to 23, the state byte, of only the first effect matching the cell and state,
	 * so updateEffects removes it.
	 */
	public static final void clearEffectFlag(int cell, int flag) {
		if (cell < 0 || cell >= boardSize)
			return;
		for (int i = 0; i < frameCounter2; i++) {
			if (effects[i] != null && cell == effects[i].cell && flag == ((effects[i].flags >> 16) & 0xff)) {
				effects[i].flags &= 0xff00ffff;
				effects[i].flags |= 0;
				break;
			}
		}
	}

	public static final void clearEffectFlags(int cell) {
		if (cell < 0 || cell >= boardSize)
			return;
		for (int i = 0; i < frameCounter2; i++) {
			if (effects[i] != null && cell == effects[i].cell) {
				effects[i].flags &= 0xff00ffff;
				effects[i].flags |= 0;
			}
		}
	}

	/**
	 * Returns the first effect on the cell whose state byte is nonzero, or -1 when there is none
	 * or the cell is off the board.
	 */
	public static final int findEffectIndex(int cell) {
		if (cell < 0 || cell >= boardSize)
			return -1;
		for (int i = 0; i < frameCounter2; i++) {
			if (effects[i] != null && effects[i].cell == cell && ((effects[i].flags >> 16) & 0xff) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Three passes follow. The first sets bit 0x100 on each effect in state 1 without 0x80 when
	 * the cursor is within its frame height above it and within 32 pixels sideways; the saved
	 * cursor is used when useSavedCursor is set. The second removes effects in state 0 and marks
	 * their areas dirty. The third closes the gaps.
	 */
	public static final void updateEffects() {
		int eaten = 0;
		for (int i = 0; i < frameCounter2; i++) {
			if (effects[i] != null) {
				int checkX = 0;
				int checkY = 0;
				if (useSavedCursor != 0) {
					checkX = savedCursorX;
					checkY = savedCursorY;
				} else {
					checkX = cursorX;
					checkY = cursorY;
				}
				// 0x100 marks effects that the cursor stands behind
				if (((effects[i].flags) & 0x80) == 0
						&& ((effects[i].flags >> 16) & 0xff) == 1
						&& checkY + 8 < effects[i].y
						&& checkY + 8 > effects[i].y - effects[i].sprite
								.getFrameHeight(effects[i].altFrame)
						&& Math.abs(effects[i].x - checkX) < 32) {
					effects[i].flags |= 0x100;
				} else {
					effects[i].flags &= (~0x100);
				}
			}
		}
		for (int i = 0; i < frameCounter2; i++) {
			// Every slot below frameCounter2 must be non-null here.
			if (((effects[i].flags >> 16) & 0xff) == 0) {
				markDirtyArea(effects[i].x, effects[i].y - effects[i].sprite.getFrameHeight(effects[i].frame), 
					effects[i].sprite.getFrameWidth(effects[i].frame), effects[i].sprite.getFrameHeight(effects[i].frame));
				effects[i] = null;
				eaten++;
			}
		}
		// close the gaps left by removed effects
		if (eaten > 0) {
			// p looks ahead for the next live effect and moves it down, so order is kept. [A,
			// null, B, null, C] becomes [A, B, C] and the count drops from 5 to 3.
			int p = 0;
			for (int i = 0; i < frameCounter2; i++) {
				if (effects[i] == null) {
					if (p <= i)
						p = i + 1;
					while (p < frameCounter2 && effects[p] == null)
						p++;
					if (p == frameCounter2)
						break;
					effects[i] = effects[p];
					effects[p] = null;
				}
			}
			frameCounter2 -= eaten;
		}
	}

	/**
	 * Zeroes the state byte of every effect whose state equals the given value.
	 */
	public static final void clearEffectGroup(int group) {
		for (int i = 0; i < frameCounter2; i++) {
			if (effects[i] != null && ((effects[i].flags >> 16) & 0xff) == group) {
				effects[i].flags &= 0xff00ffff;
				effects[i].flags |= 0;
			}
		}
	}

	public static final void clearEffects() {
		for (int i = 0; i < frameCounter2; i++)
			effects[i] = null;
		frameCounter2 = 0;
	}

	/**
	 * Entries from slotMin to slotMin + 36 map through slotOf into levelEnabled, and any enabled
	 * slot makes the pattern not free. For example, entry 240 maps to offset 6. Entries outside
	 * that range are ignored.
	 */
	public static final boolean isPatternFree(int pattern) {
		int i = 0;
		int len = stateFlags[pattern].length;
		for (i = 0; i < len; i++) {
			int slot = stateFlags[pattern][i] - slotMin;
			if (slot >= 0 && slot < slotCount) {
				if (levelEnabled[slotOf(slot)] == 1) {
					return false;
				}
			}
		}
		return true;
	}

	static {
		tileRanges = new byte[][] { { 1, 0, 14, 1 }, { 2, 15, 19, 2 },
				{ 2, 20, 21, 3 }, { 3, 22, 38, 2 }, { 4, 39, 47, 3 },
				{ 5, 48, 51, 2 }, { 5, 52, 62, 3 }, { 6, 63, 70, 2 } };
	}

	/**
	 * Together with slotMin, this bounds the entries that isPatternFree checks.
	 */
	public static final int slotCount = 37;

	public static final int slotMin = 234;

}
