/*
 * Keeps a tile map, cursor, camera and placement state in static fields and drives them from key
 * codes on a full-screen canvas. setTile is the single write path for the map: it keeps the
 * objects drawn on each cell in step with the stored code, and tileCode and tileCategory convert
 * between category/index pairs and codes. Pointer pixels are snapped to diamond-grid cells by
 * setTargetCell. updateInput routes keys to cursor movement and then to handleAction, whose
 * behaviour depends on cursorMode. updateView eases or follows the camera, and continueLoading
 * loads resources one stage per call. newGame must run before setTile, because it sizes the map
 * arrays.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static SpriteSet[] sprites;
	public static int TILE_FLAG_512 = 512;
	public static int TILE_FLAG_1024 = 1024;
	// set on the cells of a multi-cell object that are not its anchor
	public static int TILE_PART_FLAG = 2048;
	public static int TILE_FLAG_4096 = 4096;
	public static int TILE_FLAG_8192 = 8192;
	/**
	 * Covers every flag bit, so a stored code with these bits removed leaves the base code that
	 * the category ranges test.
	 */
	public static int TILE_FLAG_MASK = TILE_FLAG_512 | TILE_FLAG_1024 | TILE_PART_FLAG | TILE_FLAG_4096 | TILE_FLAG_8192;
	public static int EDGE_UPPER = 1;
	public static int EDGE_LOWER = 2;
	/**
	 * Passed as the transition argument of drawArrows to draw both halves of the diamond.
	 */
	public static int EDGE_BOTH = EDGE_UPPER | EDGE_LOWER;
	public static final int[] LEVEL_THRESHOLDS = {1650, 2125, 2706, 3808, 5000, 6000};
	public static final int[] LEVEL_UPPER_STEPS = {50, 75, 100, 150, 175, 200};
	public static final int[] LEVEL_LOWER_STEPS = {25, 50, 75, 100, 150, 175};
	public static final int[] LEVEL_BASE_AMOUNTS = {1000, 1100, 1200, 1300, 1400, 1500};
	public static final byte[] ITEM_GROUPS = {1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 3, 3, 6, 6, 6, 6};
	public static final int[] VALUE_TABLE;
	public static int stateIndex;
	public static int stateValue;
	public static int stateLimit;
	public static int stateOffset;
	public static boolean stateFlag;
	public static int stateCount;
	public static int blinkPeriod;
	public static int stepCounter;
	public static int gameState;
	public static int selectedItem;
	/**
	 * Indexed by cell >> 1, so cells 2k and 2k+1 read and write the same entry; it holds cellCount
	 * / 2 codes.
	 */
	public static short[] tileData;
	public static int scrollMode;
	public static int cameraX;
	public static int cameraY;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static int cursorX;
	public static int cursorY;
	public static int cursorCell;
	public static int currentOrientation;
	public static boolean placementBlocked;
	public static int pointerX;
	public static int pointerY;
	public static int cursorSpeed;
	/**
	 * 0 picks the tile under the cursor, 1 places selectedItem, and 2 steps the cursor one cell
	 * per key through movePlayer.
	 */
	public static int cursorMode;
	public static boolean fleeUnlocked;
	public static int currentLevel;
	public static int loadStep;
	public static int[] extraValues;
	public static byte[] digitFlags;
	public static int[] markValues;
	public static int[] itemSizes;
	public static short[] entryLevels;
	public static short[] entryAmounts;
	public static short[] entryStates;
	public static int itemCount;
	public static byte currentOwner;
	public static byte[] ownerMap;
	/**
	 * Three shorts per tileData entry; newGame starts slot 0 at -1 and slot 1 at 1500.
	 */
	public static short[] cellStats;
	public static byte[] cellHistory;
	public static byte[] cellMarks;
	public static Random random;
	public static int placementVariant;
	public static boolean mapChanged;
	public static int cursorDir;
	public static int roundCount;
	public static int scoreTimer;
	public static int incomeValue;
	public static int standardRate;
	public static int expenseValue;
	public static int funds;
	public static long runTotal;
	public static long runGain;
	public static long runCost;
	public static TileObject[] tileObjects;
	public static final int[][] stateFlags;
	public static int loadedCount;
	public static int tickCount;
	public static boolean pendingRefresh;
	public static int tutorialBase;
	public static int tutorialAction;
	public static boolean tutorialActive;
	public static int tutorialPhase;
	public static int tutorialStepCount;
	public static int tutorialStep;
	public static int regionX;
	public static int regionY;
	public static boolean optionFlag;
	public static boolean regionLocked;
	public static boolean isAiPlaying;
	public static int aiKeys;
	public static short[] stepData;
	public static int verbCode;
	public static int verbStatusCode;
	public static short[][] layerData;
	public static boolean needsRedraw;
	public static int frameCounter;
	public static int rows;
	public static int cols;
	public static int cellCount;
	public static boolean freePlacement;

	// stores a tile code and keeps the objects bound to the cell in step with it
	public static final void setTile(int cell, short code) {
		// Rewriting the same code returns here, so objects are not rebuilt and no area is
		// invalidated.
		if (tileData[cell >> 1] == code) {
			return;
		}
		short oldCode;
		short oldCategory = tileCategory(oldCode = tileData[cell >> 1]);
		short newCategory = tileCategory(code);
		if (oldCode != 0) {
			// The old drawing is invalidated when the cell is cleared, changes category or becomes
			// a part cell; a same-category change keeps its object and updates it further down.
			if (code == 0 || oldCategory != newCategory || (code & TILE_PART_FLAG) != 0) {
				invalidateTile(cell);
			}
			// The footprint edge comes from the old base code: 1 cell, 2 for a two-by-two code, 3
			// for a three-by-three code.
			int size = 1;
			short oldBase;
			if (isTwoByTwo(oldBase = stripFlagMask(oldCode))) {
				size = 2;
			} else if (isThreeByThree(oldBase)) {
				size = 3;
			}
			if (size != 1) {
				int anchor = cell;
				if ((oldCode & TILE_PART_FLAG) != 0) {
					// A part cell is not the anchor, so the anchor is searched from the cell's
					// pixel position; -1 means none was found and nothing is cleared.
					anchor = findFreeCell(cell % rows << 3, cell / rows << 2, size, oldBase);
				}
				if (anchor != -1) {
					if (anchor != cell) {
						invalidateTile(anchor);
					}
					int anchorCol = anchor % rows;
					int anchorRow = anchor / rows;
					// clear every cell covered by the old object
					for (int dx = 0; dx < size; dx++) {
						for (int dy = 0; dy < size; dy++) {
							int row;
							int index;
							// Steps across the diamond footprint, with cells above the anchor. For
							// size 2 and an anchor at column 5, row 10, the cleared cells are
							// (5,10), (6,9), (4,9) and (5,8). Indices outside 0..cellCount-1 are
							// skipped.
							if ((index = (row = anchorRow - dx - dy) * rows + (anchorCol + dx - dy)) >= 0 && cellCount > index) {
								tileData[index >> 1] = 0;
							}
						}
					}
				}
			}
		}
		// Written after the footprint is cleared, so this cell ends up holding the new code even
		// though the loop zeroed it.
		tileData[cell >> 1] = code;
		if (code == 0) {
			return;
		}
		// During a tutorial step, placing the expected item (history slot 2) on the expected cell
		// (slot 3), in a step of kind 2 or 3, reports action 4.
		if (tutorialActive && !isSpecialTile(code) && tutorialStep >= 0 && tutorialStep < tutorialStepCount
				&& cell == getHistoryValue(3) && selectedItem == getHistoryValue(2)
				&& (getHistoryValue(0) == 2 || getHistoryValue(0) == 3)) {
			setAction(4);
		}
		// Part cells store only their code; their object belongs to the anchor.
		if ((code & TILE_PART_FLAG) != 0) {
			return;
		}
		short base = stripFlagMask(code);
		int shift = 0;
		if (isTwoByTwo(base)) {
			shift = 8;
		} else if (isThreeByThree(base)) {
			shift = 8;
		}
		// Object position is the cell's pixel corner (8 px per column, 4 px per row), moved 8 px
		// down and 8 px left for multi-cell codes.
		int objectX = (cell % rows << 3) - shift;
		int objectY = (cell / rows << 2) + 8;
		short frame = -1;
		switch (newCategory) {
			// Cases fall through on purpose. Frame -1 marks "not yet set", so a frame computed in
			// an earlier case is not overwritten. The frame is the base minus the category's first
			// code, the inverse of tileCode; for example, code 68 in category 1 gives frame 3.
			case 0:
				frame = (short) (base - 47);
			case 1:
				if (frame == -1) {
					frame = (short) (base - 65);
				}
			case 2:
				{
					if (frame == -1) {
						frame = (short) (base - 137);
					}
					// A cell that was empty or held another category gets a new object. Otherwise
					// the existing object bound to the cell is moved and re-framed. The area is
					// invalidated before and after the change so both positions are repainted.
					if (oldCode == 0 || oldCategory != newCategory) {
						new TileObject(1, new short[]{frame}, newCategory, objectX, objectY, cell);
						return;
					}
					int objectIndex;
					if ((objectIndex = findEffectIndex(cell)) != -1) {
						invalidateArea(tileObjects[objectIndex].x,
								tileObjects[objectIndex].y - tileObjects[objectIndex].sprite.frameHeight(tileObjects[objectIndex].frame),
								tileObjects[objectIndex].sprite.frameWidth(tileObjects[objectIndex].frame),
								tileObjects[objectIndex].sprite.frameHeight(tileObjects[objectIndex].frame));
						tileObjects[objectIndex].baseFrame = (byte) frame;
						tileObjects[objectIndex].frame = (byte) frame;
						// This offset is chosen separately from shift above: 16 for three-by-three
						// codes.
						int offset = 0;
						if (isTwoByTwo(base)) {
							offset = 8;
						} else if (isThreeByThree(base)) {
							offset = 16;
						}
						short newX = (short) ((cell % rows << 3) - offset);
						short newY = (short) ((cell / rows << 2) + 8);
						tileObjects[objectIndex].x = (short) newX;
						tileObjects[objectIndex].y = (short) newY;
						invalidateArea(tileObjects[objectIndex].x,
								tileObjects[objectIndex].y - tileObjects[objectIndex].sprite.frameHeight(tileObjects[objectIndex].frame),
								tileObjects[objectIndex].sprite.frameWidth(tileObjects[objectIndex].frame),
								tileObjects[objectIndex].sprite.frameHeight(tileObjects[objectIndex].frame));
						return;
					}
					break;
				}
			case 3:
				frame = (short) (base - 148);
			case 4:
				if (frame == -1) {
					frame = (short) (base - 155);
				}
			case 5:
				if (frame == -1) {
					frame = (short) (base - 162);
				}
				new TileObject(1, new short[]{frame}, newCategory, objectX, objectY, cell);
				return;
			case 6:
				{
					short frameIndex = (short) (base - 1);
					// In game state 8 the owner map, neighbour clearing and applyAll are skipped,
					// and only the object is created or updated.
					if (gameState != 8) {
						ownerMap[cell >> 1] = currentOwner;
						clearNeighborTiles(cell);
						applyAll(false);
					}
					// Same category: only the frame is updated, and the position stays as it was.
					if (oldCode != 0 && oldCategory == newCategory) {
						int objectIndex;
						if ((objectIndex = findEffectIndex(cell)) == -1) {
							return;
						}
						tileObjects[objectIndex].baseFrame = (byte) frameIndex;
						tileObjects[objectIndex].frame = (byte) frameIndex;
						return;
					}
					new TileObject(9, new short[]{frameIndex}, newCategory, objectX, objectY, cell);
					return;
				}
			case 7:
				{
					// Replacing one category-7 code with another keeps the existing object
					// unchanged.
					if (oldCode != 0 && oldCategory == 7) {
						break;
					}
					// The kind is not the base minus a start code: 17, 18, 19, 38, 39 and 40 map
					// to 1, 3, 2, 4, 6 and 5, and any other base maps to 0.
					int kind = 0;
					switch (base) {
						case 17:
							kind = 1;
							break;
						case 18:
							kind = 3;
							break;
						case 19:
							kind = 2;
							break;
						case 38:
							kind = 4;
							break;
						case 39:
							kind = 6;
							break;
						case 40:
							kind = 5;
							break;
						default:
							break;
					}
					new TileObject(3, new short[]{(short) kind}, 7, objectX, objectY, cell);
					return;
				}
			case 8:
				{
					int kind = 0;
					if (base == 45) {
						kind = 1;
					} else if (base == 46) {
						kind = 2;
					}
					new TileObject(4, new short[]{(short) kind}, 8, objectX, objectY, cell);
					break;
				}
			default:
				break;
		}
	}

	public static final boolean isLowRangeTile(short code) {
		short base = stripFlagMask(code);
		// The same 1..16 range that tileCategory reports as category 6.
		if (1 <= base && base <= 16) {
			return true;
		}
		return false;
	}

	// builds a tile code from a category and an index within it
	public static final short tileCode(int category, short index) {
		// Inverse of tileCategory for categories 0 to 6. Category 7 and above, or a negative
		// index, yields -1. The upper end of the index is not checked, so callers must keep it
		// inside the category's range.
		if (category >= 0 && category <= 22 && index >= 0) {
			switch (category) {
				case 0:
					return (short) (index + 47);
				case 1:
					return (short) (index + 65);
				case 2:
					return (short) (index + 137);
				case 3:
					return (short) (index + 148);
				case 4:
					return (short) (index + 155);
				case 5:
					return (short) (index + 162);
				case 6:
					return (short) (index + 1);
				default:
					return -1;
			}
		}
		return -1;
	}

	public static final short tileCategory(short code) {
		// Part cells have no category, which is why setTile treats them apart. Code 0, and bases
		// 41 to 46, also return -1.
		if ((code & TILE_PART_FLAG) != 0) {
			return -1;
		}
		short base = stripFlagMask(code);
		if (1 <= base && base <= 16) {
			return 6;
		}
		if (47 <= base && base <= 64) {
			return 0;
		}
		if (65 <= base && base <= 136) {
			return 1;
		}
		if (137 <= base && base <= 147) {
			return 2;
		}
		if (148 <= base && base <= 154) {
			return 3;
		}
		if (155 <= base && base <= 161) {
			return 4;
		}
		if (162 <= base && base <= 164) {
			return 5;
		}
		// Checked last; it only matters for bases 17 to 40, which no earlier range covers.
		if (base >= 17 && base <= 40) {
			return 7;
		}
		return -1;
	}

	public static final void setTargetCell(int targetX, int targetY) {
		targetX -= 8; // align with tile center
		// isometric to cell coords
		int posAug = targetY + (targetX >> 1);
		int posAdj = targetY - (targetX >> 1);
		int cellAug = posAug - (posAug & 7);
		int cellAdj = posAdj - (posAdj & 7);
		// Both sums are floored to multiples of 8, so the result lands on the 8 by 4 cell grid.
		// For example, target (40, 30) becomes x 32, sums 46 and 14, floored to 40 and 8, giving
		// cell pixel (32, 24).
		int cellX = cellAug - cellAdj;
		int cellY = cellAug + cellAdj >> 1;
		// Positions left of the map or in its first row are ignored, and the cursor keeps its last
		// cell.
		if (cellX >= 0 && cellY >= 4) {
			cursorX = cellX;
			cursorY = cellY;
			cursorCell = pixelToIndex(cursorX, cursorY);
			return;
		}
	}

	public static final void moveCursor2() {
		boolean moved = false;
		// Each mask combines two key bits for one screen direction; the movement uses the speed
		// from before this frame's increase.
		if ((verbCode & 0x404) != 0) {
			moved = true;
			pointerY -= cursorSpeed;
		}
		if ((verbCode & 0x900) != 0) {
			moved = true;
			pointerY += cursorSpeed;
		}
		if ((verbCode & 0x1010) != 0) {
			moved = true;
			pointerX -= cursorSpeed;
		}
		if ((verbCode & 0x2040) != 0) {
			moved = true;
			pointerX += cursorSpeed;
		}

		// Diagonal keys move 4 px across and 2 px vertically, following the 2:1 slope of the
		// isometric grid.
		if ((verbCode & (1 << 1)) != 0) {
			moved = true;
			pointerY -= 2;
			pointerX -= 4;
		}
		if ((verbCode & (1 << 3)) != 0) {
			moved = true;
			pointerY -= 2;
			pointerX += 4;
		}
		if ((verbCode & (1 << 7)) != 0) {
			moved = true;
			pointerY += 2;
			pointerX -= 4;
		}
		if ((verbCode & (1 << 9)) != 0) {
			moved = true;
			pointerY += 2;
			pointerX += 4;
		}
		// Holding any key raises the speed by one per frame, from 2 up to 5; releasing all keys
		// drops it back to 2.
		if (!moved) { // reset speed
			cursorSpeed = 2;
		} else if (++cursorSpeed > 5) { // increase speed
			cursorSpeed = 5;
		}
		// Keeps the pointer at least 4 px in from the left and right map edges and 2 px in from
		// the top and bottom, measured with rows for width and cols for height.
		pointerX = clampValue(pointerX, 4, (rows << 3) - (4 + 1));
		pointerY = clampValue(pointerY, 2, (cols << 2) - (2 + 1));
		// apply pos
		setTargetCell(pointerX, pointerY);
	}

	public static final void movePlayer() {
		// Cell-by-cell movement runs only when no item is selected.
		if (selectedItem != 0) {
			return;
		}
		cursorDir = -1;
		if ((verbCode & 0x40c) != 0) {
			if (!moveCursor((short) 0)) {
				return;
			}
			cursorDir = 0;
			cursorX += 8;
			cursorY -= 4;
		} else if ((verbCode & 0x980) != 0) {
			if (!moveCursor((short) 2)) {
				return;
			}
			cursorDir = 2;
			cursorY += 4;
			cursorX -= 8;
		} else if ((verbCode & 0x2240) != 0) {
			if (!moveCursor((short) 1)) {
				return;
			}
			cursorDir = 1;
			cursorY += 4;
			cursorX += 8;
		}
		if ((verbCode & 0x1012) != 0) {
			// When moveCursor refuses a step the method returns at once, so the pointer and
			// advanceCursor are left untouched.
			if (!moveCursor((short) 3)) {
				return;
			}
			cursorDir = 3;
			cursorY -= 4;
			cursorX -= 8;
		}
		// refresh pointer
		pointerX = cursorX + 8;
		// The +8 undoes the -8 that setTargetCell applies, so the pointer sits over the cursor
		// cell.
		pointerY = cursorY;
		advanceCursor();
	}

	public static final void drawPointer(Graphics graphics) {
		int screenX = pointerX - cameraX;
		int screenY = pointerY + 13 - cameraY;
		sprites[12].drawFrame(22, screenX, screenY, 0);
	}

	public static final void drawCursor(Graphics g) {
		int px = cursorX - cameraX + 8 + 1;
		int py = cursorY - cameraY + 13 + 4;
		// Recomputed on every draw, so placementBlocked always matches the last frame drawn. Mode
		// 0 shows blocked placement and mode 1 shows free placement.
		placementBlocked = !canPlaceAt(cursorX, cursorY, currentOrientation);
		if (placementBlocked) {
			sprites[13].setMode(0);
		} else {
			sprites[13].setMode(1);
		}
		// Orientations 4 and 0 draw only a marker frame; the others also outline the item's
		// footprint.
		if (currentOrientation == 4) {
			sprites[13].drawFrame(0, px, py, 0);
			return;
		}
		if (currentOrientation == 0) {
			if (placementVariant == 2) {
				sprites[13].drawFrame(1, px, py, 0);
				return;
			}
			sprites[13].drawFrame(2, px, py, 0);
			return;
		}
		sprites[13].drawFrame(0 + currentOrientation - 1, px, py, 0);
		// The outline is a diamond with a half-width of 16 px and a half-height of 8 px per unit
		// of item size; for example, size 2 spans 64 by 32 px around the cursor.
		int size = itemSizes[selectedItem];
		int leftX = px - size * 16;
		int leftY = py;
		int rightX = px + size * 16;
		int rightY = py;
		int topX = px;
		int topY = py - size * 8;
		int bottomX = px;
		int bottomY = py + size * 8;
		// Red on frames divisible by blinkPeriod, yellow otherwise; blinkPeriod must not be zero.
		if (frameCounter % blinkPeriod == 0) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffff00);
		}
		// draw selection outline
		g.drawLine(leftX, leftY, topX, topY);
		g.drawLine(topX, topY, rightX, rightY);
		g.drawLine(rightX, rightY, bottomX, bottomY);
		g.drawLine(bottomX, bottomY, leftX, leftY);
	}

	public static final void setTargetTile(int cell) {
		// The target is the cell's pixel corner; mode 1 then makes updateView ease the pointer
		// there.
		scrollTargetX = cell % rows << 3;
		scrollTargetY = cell / rows << 2;
		setPickMode(1);
	}

	public static final void setPickMode(int mode) {
		scrollMode = mode;
	}

	public static final void updateView() {
		// Both paths end with the camera clamped, whether or not easing is in progress.
		if (scrollMode == 1) {
			easeView();
		} else {
			clampView();
		}
		clampCamera(cameraX, cameraY);
	}

	public static final void easeView() {
		// ease position
		pointerX += (scrollTargetX - pointerX) / 2;
		// Each frame halves the remaining distance, with truncation: 40 becomes 20, 10, 5, 3, 2
		// and then 1.
		pointerY += (scrollTargetY - pointerY) / 2;
		clampView();
		// Below 2 px on both axes, easing ends. The cursor snaps to the reached cell and the score
		// timer restarts.
		if (Math.abs(scrollTargetX - pointerX) < 2 && Math.abs(scrollTargetY - pointerY) < 2) {
			setPickMode(0);
			setTargetCell(pointerX, pointerY);
			cursorCell = pixelToIndex(cursorX, cursorY);
			resetScoreTimer();
			return;
		}
	}

	public static final void clampView() {
		// follow the pointer, then clamp to the map
		cameraX += (pointerX - (cameraX + 48)) / 8;
		cameraY += (pointerY - (cameraY + 19)) / 8;
		// The camera moves an eighth of the gap between the pointer and a point 48 by 19 px into
		// the view. For example, with the pointer at 200 and the camera at 100, it moves 6 px. It
		// is then kept inside the map minus the 96 by 52 px view.
		cameraX = clampValue(cameraX, 0, (rows << 3) - 96 - 1);
		cameraY = clampValue(cameraY, 0, (cols << 2) - 52 - 1);
	}

	private void updateInput() {
		// Keys are ignored while the view is easing to a target.
		if (scrollMode == 1) {
			return;
		}
		// Key bits in aiKeys are removed from both codes.
		if (isAiPlaying) {
			verbCode &= ~aiKeys;
			verbStatusCode &= ~aiKeys;
		}
		if (tutorialActive && tutorialPhase == 8) {
			return;
		}
		if (cursorMode != 2) {
			moveCursor2();
		} else {
			movePlayer();
		}
		// Only one action runs per frame, in order of priority: act, open the script state, then
		// cancel.
		if ((verbStatusCode & 0x4020) != 0) {
			handleAction();
		} else if ((verbStatusCode & 0x810000) != 0) {
			pushScript();
			changeState(18);
			loadNodeScript(3, 1);
		} else if ((verbStatusCode & 0x408000) != 0) {
			// Cancel from mode 0 enters state 16 only once fleeUnlocked is set. From other modes
			// it issues command 7 when nothing is selected, then resets the selection.
			if (cursorMode == 0) {
				if (fleeUnlocked) {
					changeState(16);
				}
			} else {
				if (selectedItem == 0) {
					handleCommand2(7);
				}
				resetSelection(true);
			}
		}
		cursorCell = pixelToIndex(cursorX, cursorY);
	}

	public static final void handleAction() {
		if (tutorialActive && tutorialPhase == 8) {
			return;
		}
		if (cursorMode == 1) {
			if (tutorialActive && tutorialPhase == 8) {
				return;
			}
			int pos = selectedItem;
			// In a tutorial step of kind 2, the item must go exactly at the region origin.
			if (tutorialActive && getHistoryValue(0) == 2 && (cursorX != regionX || cursorY != regionY)) {
				return;
			}
			if (tutorialActive && stepValue(tutorialBase + tutorialAction, 6) == 1) {
				tutorialAction++;
			}
			if (!canPlaceAt(cursorX, cursorY, currentOrientation)) {
				unPlace();
				return;
			}
			// On level 0 without free placement, items can be placed only at tutorial actions 2,
			// 4, 6 and 8.
			if (currentLevel == 0 && !freePlacement && tutorialAction != 2 && tutorialAction != 4
					&& tutorialAction != 6 && tutorialAction != 8) {
				unPlace();
				return;
			}
			// Outer region test: the cursor must lie within 6 px of the region, which is history
			// slot 5 times 16 px wide and slot 6 times 8 px high. For example, regionX 100 with
			// slot 5 equal to 3 allows 94 to 154. Tutorial action 4 skips this test.
			if (regionLocked && tutorialAction != 4 && (cursorX < regionX - 6 || cursorX > regionX + getHistoryValue(5) * 16 + 6
					|| cursorY < regionY - 6 || cursorY > regionY + getHistoryValue(6) * 8 + 6)) {
				unPlace();
				return;
			}
			// Inner test, always applied when the region is locked: with the example above, x must
			// be between 100 and 138.
			if (regionLocked && (cursorX < regionX || cursorX > regionX + getHistoryValue(5) * 16 - 10
					|| cursorY < regionY || cursorY > regionY + getHistoryValue(6) * 8 - 6)) {
				unPlace();
				return;
			}
			if (selectedItem == 0) {
				startTurn();
				cursorDir = -1;
				cursorMode = 2;
			} else {
				int item;
				// Codes 17, 18 and 19 go through tryPlaceBlock; every other item goes through
				// placeItem with the selected item number captured before placement.
				if ((item = indexToCode(selectedItem)) != 17 && item != 19 && item != 18) {
					placeItem(currentOrientation, item, pos);
				} else {
					tryPlaceBlock(item);
				}
				cursorMode = 0;
			}
			mapChanged = true;
			playSound(2, 1);
			return;
		}
		// In move mode the action key plays the move and updates the neighbouring blocks.
		if (cursorMode == 2) {
			playMove();
			updateBlockNeighbors();
			return;
		}

		short current = tileData[cursorCell >> 1];
		// outside the locked region nothing can be picked
		if (regionLocked && (cursorX < regionX - 6 || cursorX > regionX + getHistoryValue(5) * 16 + 6
				|| cursorY < regionY - 6 || cursorY > regionY + getHistoryValue(6) * 8 + 6)) {
			return;
		}
		// A tile can be picked unless its raw code is 20 to 37. The four surrounding cells must be
		// free, or the code must be 0, 1 to 19, or a flagged value above 37.
		if ((current < 20 || current > 37)
				&& (isFourCellFree(cursorX >> 3, cursorY >> 2) || current >= 1 && current <= 16 || current == 17
						|| current == 18 || current == 19 || current == 0)) {
			if (regionLocked && isCursorOccupied()) {
				short current2;
				int item = codeToIndex(current2 = stripFlagMask(tileData[cursorCell >> 1]));
				if (getHistoryValue(2) != item) {
					return;
				}
			}
			short current2;
			int item;
			// Bit 0x20000 of stateFlags[8][1] is cleared for ordinary items on levels above 0. It
			// is set for items 5, 7, 16, 20, 24, 25 and 31, for digit codes, and on level 0.
			if ((item = codeToIndex(current2 = stripFlagMask(tileData[cursorCell >> 1]))) != 25 && item != 24
					&& item != 7 && item != 20 && item != 5 && item != 16 && currentLevel != 0 && item != 31
					&& !isDigit(current2)) {
				stateFlags[8][1] &= ~0x20000;
			} else {
				stateFlags[8][1] |= 0x20000;
			}
			pendingRefresh = false;
			changeState(11);
			needsRedraw = true;
		}
	}

	// draws the upper and/or lower edges of a diamond around a footprint
	public static final void drawArrows(Graphics g, int x, int y, int c, int spacingX, int offsetY, int transition) {
		g.setColor(c);
		// l is the left corner. The half-width is spacingX times 8 plus twice offsetY, and the
		// half-height is spacingX times 4 plus offsetY. For example, spacingX 2 and offsetY 1 give
		// a diamond from x-3 to x+34, 9 px above and below y.
		int l = x - (offsetY << 1);
		int xx = (spacingX * 16 >> 1) + (offsetY << 1);
		int xxx = (spacingX * 8 >> 1) + offsetY;
		if ((transition & EDGE_UPPER) != 0) {
			g.drawLine(l - 1, y, l + xx, y - xxx);
			g.drawLine(l + xx, y - xxx, l + (xx << 1), y);
		}
		// The lower half also adds 3 px ticks rising inward at both ends.
		if ((transition & EDGE_LOWER) != 0) {
			g.drawLine(l - 1, y, l + xx, y + xxx);
			g.drawLine(l + xx, y + xxx, l + (xx << 1), y);
			g.drawLine(l - 1, y, l - 1 + 3, y - 1);
			g.drawLine(l + (xx << 1), y, l + (xx << 1) - 3, y - 1);
		}
	}

	public static final void resetScoreTimer() {
		scoreTimer = 0;
	}

	// loads one step of resources per call
	public static final void continueLoading() {
		// Stages 8 and 9 do nothing. Stage 2 is the only call to loadResources for stages 2 to 5,
		// and stage 5 is the only one of them that calls finishLoad, so these stages must stay in
		// this order.
		switch (loadStep) {
			case 0:
				loadAllSounds();
				loadResources("/region", -1);
				loadSprite(0, 0);
				loadSprite(1, 1);
				loadSprite(2, 2);
				loadSprite(3, 6);
				finishLoad();
				break;
			case 1:
				loadResources("/nonRegion", -1);
				loadSprite(1, 4);
				loadSprite(2, 5);
				loadSprite(0, 3);
				finishLoad();
				break;
			case 2:
				loadResources("/cs", -1);
				loadSprite(0, 9);
				loadSprite(1, 10);
				loadSprite(2, 11);
				break;
			case 3:
				loadSprite(3, 12);
				loadSprite(8, 15);
				break;
			case 4:
				loadSprite(4, 13);
				break;
			case 5:
				loadSprite(9, 18);
				loadSprite(5, 7);
				loadSprite(6, 8);
				finishLoad();
				break;
			case 6:
				loadLevelData();
				break;
			case 7:
				loadMenuSprites();
				break;
			default:
				break;
		}
		// loadStep is increased after this test, so state 2 is entered on the eleventh call.
		if (loadStep == 10) {
			changeState(2);
		}
		loadStep++;
	}

	public static final void loadMenuSprites() {
		// The same resource is opened twice with arguments 2 and 4, and each opening is closed
		// with finishLoad before the next.
		loadResources("/menu", 2);
		loadSprite(1, 20);
		finishLoad();
		loadResources("/menu", 4);
		loadSprite(2, 21);
		finishLoad();
	}

	public static final void newGame(int level) {
		runTotal = 0L;
		runGain = 0L;
		runCost = 0L;
		resetCounters();
		// Funds are 100000 while loadLevel runs; every branch below then sets them to 10000,
		// whatever the level.
		funds = 100000;
		regionLocked = false;
		stepCounter = 0;
		loadLevel(level);
		if (level == 0) {
			funds = 10000;
		} else if (level == 1) {
			funds = 10000;
		} else if (level == 2) {
			funds = 10000;
		} else if (level == 3) {
			funds = 10000;
		} else {
			funds = 10000;
		}
		standardRate = 1500;
		roundCount = 1;
		// Allocated after loadLevel, so the arrays are sized from whatever cellCount holds at that
		// point, one entry per pair of cells.
		tileData = new short[cellCount >> 1];
		ownerMap = new byte[cellCount >> 1];
		currentOwner = 0;
		itemCount = 0;
		fillEnabled(currentLevel);
		// Slot 1 of each entry starts at 1500, the same value as standardRate, and slot 0 starts
		// at -1.
		cellStats = new short[(cellCount >> 1) * 3];
		for (int index = 0; index < cellCount >> 1; index++) {
			cellStats[index * 3 + 1] = 1500;
			cellStats[index * 3 + 0] = -1;
		}
		// 34 history bytes per tileData entry.
		cellHistory = new byte[(cellCount >> 1) * 34];
		cellMarks = new byte[cellCount >> 1];
	}

	public static final void clearSlots() {
		// Clears entries 94 to 99 of all three entry arrays, which must therefore have at least
		// 100 entries.
		for (int slot = 0; slot < 6; slot++) {
			int index = 95 + slot - 1;
			entryStates[index] = 0;
			entryLevels[index] = 0;
			entryAmounts[index] = 0;
		}
	}
}
