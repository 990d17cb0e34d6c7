/*
 * Static helpers over the shared state in Game that keep a tile-based isometric city map and its
 * screens in step. Cell values are stored in Game.tiles at tile >> 1, so two neighbouring cell
 * indices on one row share an entry. setTile, fillArea and the placement checks change cells,
 * spawn the actors that draw them and keep road groups in Game.groupIds, which splitRegionAt and
 * fillRegion renumber. Loading runs one step per call of loadStageStep or loadLevelStep, each
 * advancing Game.loadStep. The level script and save records are parsed into tiles, zones, goals
 * and entries, and saveGame writes that state in the exact order loadGame reads it back. The
 * remaining methods paint panels, menus, goals, reports and the wrapping map buffer, and queue
 * sounds that playQueuedSound later starts through the MIDP media API.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All members are static and read or write fields of Game directly, so the calls below share state
 * and their order matters.
 */
public final class GameScreen{
	/**
	 * Picks the status text for a zone: a negative zone index gives text 78, a negative status
	 * gives an empty string, statuses 34 to 41 each map to a fixed text, and any other status is
	 * treated as an item index into Game.unlockedItems.
	 */
	public static String describeZoneStatus(final int zone) {
		if(zone < 0) {
			return Game.getText(78);
		}
		if(Game.zones[zone].status < 0) {
			return "";
		}
		switch(Game.zones[zone].status) {
		case 34:
			return Game.getText(84);
		case 35:
			return Game.getText(86);
		case 36:
			return Game.getText(85);
		case 37:
			return Game.getText(90);
		case 38:
			return Game.getText(91);
		case 39:
			return Game.getText(92);
		case 40:
			return Game.getText(87);
		case 41:
			return Game.getText(88);
		default:
			// Any status outside 34..41 indexes unlockedItems, so it must be a valid item index.
			// Status 0, which refreshZoneConnection sets for an unconnected zone, also lands here.
			if(Game.unlockedItems[Game.zones[zone].status] == 1) {
				return new StringBuffer().append(Game.getText(89)).append(" ").append(Game.getItemName(Game.zones[zone].status)).toString();
			}
			return Game.getText(580);
		}
	}

	/**
	 * Writes value into the cell and keeps actors in step with it. If the cell held a multi-cell
	 * building, that building's whole footprint is zeroed first. A non-zero value that is not a
	 * part cell then spawns the actors for its category, at a pixel position worked out from the
	 * cell and the building size. Part cells (partFlag set) only store the value, so a building's
	 * actors belong to its origin cell alone.
	 */
	public static void setTile(final int tile, final short value) {
		// Writing the value already stored does nothing, so repeated calls never spawn a second
		// set of actors.
		if(Game.tiles[tile >> 1] == value) {
			return;
		}
		final short previous = Game.tiles[tile >> 1];
		// tileCategory gives -1 for part cells and unknown ids, so a part cell never matches the
		// category of a building being written over it.
		final short previousCategory = tileCategory(previous);
		final short category = tileCategory(value);
		if(previous != 0) {
			// Objects are kept only when the new value is a non-part tile of the same category as
			// the old one. This lets a road or zone tile change its frame without losing its
			// actor.
			if(value == 0 || previousCategory != category || (value & Game.partFlag) != 0) {
				Game.removeTileObjects(tile);
			}
			// size is the footprint edge of the old building: 1 by default, 2 for medium ids and 3
			// for large ids.
			int size = 1;
			final short previousId = Game.tileId(previous);
			if(Game.isMediumTile(previousId)) {
				size = 2;
			}
			else if(Game.isLargeTile(previousId)) {
				size = 3;
			}
			if(size != 1) {
				int origin = tile;
				// A part cell does not know where its building starts. findAnchor scans for the
				// first cell with the same id to recover the origin, and returns -1 when none is
				// found.
				if((previous & Game.partFlag) != 0) {
					origin = findAnchor(tile % Game.mapWidth * 12, tile / Game.mapWidth * 6, size, previousId);
				}
				// When findAnchor finds no origin, the old footprint is left in place and only
				// this cell is overwritten below.
				if(origin != -1) {
					if(origin != tile) {
						Game.removeTileObjects(origin);
					}
					final int column = origin % Game.mapWidth;
					final int row = origin / Game.mapWidth;
					// Footprint walk shared with fillArea, clearAround and updateConnection: cell
					// (column + i - j, row - i - j) for i, j below size. For size 2 at (5,10) that
					// is (5,10), (4,9), (6,9) and (5,8), a diamond growing upward. The cells are
					// zeroed directly, so only the origin had its objects removed.
					for(int i = 0; i < size; ++i) {
						for(int j = 0; j < size; ++j) {
							final int cellX = column + i - j;
							final int cellY = row - i - j;
							if(cellX >= 0 && cellX < Game.mapWidth && cellY >= 0 && cellY < Game.mapHeight) {
								final int cell = cellY * Game.mapWidth + cellX;
								Game.tiles[cell >> 1] = 0;
							}
						}
					}
				}
			}
		}
		// The new value is stored only after the old footprint is zeroed. This cell lies inside
		// that footprint, so storing it first would let the loop above wipe it again.
		Game.tiles[tile >> 1] = value;
		// A road written over a road keeps the old anchorFlag. initRoadGroups sets this flag, and
		// fillRegion reads it to choose anchorGroup.
		if(category == 6 && previousCategory == 6 && (previous & Game.anchorFlag) != 0) {
			Game.tiles[tile >> 1] |= Game.anchorFlag;
		}
		if(value == 0) {
			return;
		}
		// Inside a tutorial step of kind 2 or 3, placing the expected type (tutorial value 2) on
		// the step's tile advances the tutorial. Value 3 is the tile index that parseLevelScript
		// builds as x / 12 + y / 6 * mapWidth.
		if(Game.tutorialActive && Game.tutorialStep >= 0 && Game.tutorialStep < Game.tutorialStepCount && tile == Game.getTutorialValue(3) && Game.selectedType == Game.getTutorialValue(2) && (Game.getTutorialValue(0) == 2 || Game.getTutorialValue(0) == 3)) {
			Game.advanceTutorial(4);
		}
		// Part cells stop here because their actors belong to the origin cell.
		if((value & Game.partFlag) != 0) {
			return;
		}
		final short id = Game.tileId(value);
		// Multi-cell buildings are drawn 12 pixels further left per extra size step. A medium
		// building at column 4, row 10 gets screenX 4*12 - 12 = 36 and screenY 10*6 + 12 = 72.
		// parseLevelScript reverses exactly this mapping.
		int offset = 0;
		if(Game.isMediumTile(id)) {
			offset = 12;
		}
		else if(Game.isLargeTile(id)) {
			offset = 24;
		}
		final int screenX = tile % Game.mapWidth * 12 - offset;
		final int screenY = tile / Game.mapWidth * 6 + 12;
		// frame stays -1 until a case sets it. The fallthrough chain below uses that sentinel to
		// see whether an earlier case already chose a frame.
		short frame = -1;
		// the zone categories fall through to pick the frame offset of their tile range
		switch(category) {
		case 0:
			// The frame is the id minus the first id of its category range, the inverse of
			// tileCode. The fallthrough lets each case fill the frame only when an earlier
			// case has not.
			frame = (short)(id - 46);
		case 1:
			if(frame == -1) {
				frame = (short)(id - 64);
			}
		case 2: {
			if(frame == -1) {
				frame = (short)(id - 141);
			}
			// A building actor is spawned only when the cell was empty or changed category. A
			// same-category replacement kept its objects in the check above, so it still has its
			// actor.
			if(previous == 0 || previousCategory != category) {
				final Actor actor = Game.spawnActor(1, new short[] { frame }, category, screenX, screenY, tile);
				// Outside state 8 the new actor gets flag 0x40 and an effect actor is spawned as
				// well. In state 8 both are skipped and the switch breaks.
				if(Game.state != 8) {
					actor.flags |= 0x40;
				}
			}
			// The effect actor receives the size step (0, 2 or 4) together with the category and
			// the frame.
			int effect = 0;
			if(Game.isMediumTile(id)) {
				effect = 2;
			}
			else if(Game.isLargeTile(id)) {
				effect = 4;
			}
			if(Game.state != 8) {
				Game.spawnActor(6, new short[] { (short)effect, category, frame }, 7, screenX, screenY, tile);
				return;
			}
			break;
		}
		// Category 3 covers only ids 161..164 and takes its frame from Game.random(4) instead of
		// the id.
		case 3:
			frame = (short)Game.random(4);
		case 4:
			if(frame == -1) {
				frame = (short)(id - 165);
			}
		case 5: {
			if(frame == -1) {
				frame = (short)(id - 182);
			}
			// Categories 3, 4 and 5 always spawn a new actor, even when they replace a tile of the
			// same category. Outside state 8 the actor is put into mode 0.
			final Actor actor = Game.spawnActor(1, new short[] { frame }, category, screenX, screenY, tile);
			if(Game.state != 8) {
				actor.setMode(0);
				return;
			}
			break;
		}
		// Outside state 8 a road tile joins the current group, and mergeNeighbourRegions merges
		// adjacent groups into it. An existing road actor only has its variant changed; one is
		// spawned if none is found.
		case 6: {
			// Road ids start at 1, so id 1 becomes frame 0. tileCode maps back with index + 1.
			final short roadFrame = (short)(id - 1);
			if(Game.state != 8) {
				Game.groupIds[tile >> 1] = Game.groupCounter;
				mergeNeighbourRegions(tile);
			}
			// On a road-over-road write the objects were kept above, so the existing road actor is
			// looked up and only its variant is changed. A new actor is spawned only if none is
			// found.
			if(previous != 0 && previousCategory == category) {
				final int actorIndex;
				if((actorIndex = findActorOnTile(tile)) == -1) {
					Game.spawnActor(9, new short[] { roadFrame }, category, screenX, screenY, tile);
					return;
				}
				Game.actors[actorIndex].variant = (byte)roadFrame;
				return;
			}
			Game.spawnActor(9, new short[] { roadFrame }, category, screenX, screenY, tile);
			return;
		}
		// Category 9 (ids 25..45) spawns one kind-4 actor unless the cell was already category 9.
		// Ids 25, 27 and 26 give kinds 1, 2 and 3, which are the zone types that indexToCode maps
		// to those ids; every other id gives 0.
		case 9: {
			if(previous != 0 && previousCategory == 9) {
				break;
			}
			int kind = 0;
			switch(id) {
			case 25:
				kind = 1;
				break;
			case 26:
				kind = 3;
				break;
			case 27:
				kind = 2;
				break;
			default:
				break;
			}
			Game.spawnActor(4, new short[] { (short)kind }, 9, screenX, screenY, tile);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Inverse of tileCategory for categories 0..6; anything else returns -1. sprites[category]
	 * must be loaded, because the index is checked against its frame count.
	 */
	private static short tileCode(final int category, final short index) {
		if(category >= 0 && category <= 27 && index >= 0 && index <= Game.sprites[category].getFrameCount()) {
			switch(category) {
			case 0: {
				return (short)(index + 46);
			}
			case 1: {
				return (short)(index + 64);
			}
			case 2: {
				return (short)(index + 141);
			}
			case 3: {
				// Category 3 only picks the id here; setTile chooses its frame at random rather
				// than from this index.
				return (short)(index + 161);
			}
			case 4: {
				return (short)(index + 165);
			}
			case 5: {
				return (short)(index + 182);
			}
			case 6: {
				return (short)(index + 1);
			}
			default: {
				return -1;
			}
			}
		}
		return -1;
	}

	/**
	 * Classifies a tile value by id range. Roads (1..24) are 6 and ids 25..45 are 9, while 46..379
	 * split into categories 0 to 5 whose first ids are the bases that setTile subtracts and
	 * tileCode adds. Part cells and ids outside these ranges give -1. For example, id 70 lies in
	 * 64..140, so it is category 1 and setTile uses frame 70 - 64 = 6.
	 */
	private static short tileCategory(final short value) {
		if((value & Game.partFlag) != 0x0) {
			return -1;
		}
		final short id = Game.tileId(value);
		if(1 <= id && id <= 24) {
			return 6;
		}
		if(46 <= id && id <= 63) {
			return 0;
		}
		if(64 <= id && id <= 140) {
			return 1;
		}
		if(141 <= id && id <= 160) {
			return 2;
		}
		if(161 <= id && id <= 164) {
			return 3;
		}
		if(165 <= id && id <= 181) {
			return 4;
		}
		if(182 <= id && id <= 379) {
			return 5;
		}
		if(id >= 25 && id <= 45) {
			return 9;
		}
		return -1;
	}

	/**
	 * Turns a menu entry into a build price. The entry offset t = entry - 189 gives the type: t of
	 * 7 or more gives t - 3, and t from 1 to 6 gives (t + 1) / 2 with scale 2 for odd t and 3 for
	 * even t. So t = 4 is type 2 with scale 3, and type 2 maps to code 27, so the price is
	 * basePrices[2] * 9. Non-zone types cost basePrices[type]. Offsets that give types outside
	 * 0..32 return -1, which paintBuildMenu treats as no price.
	 */
	private static int getItemCost(final int menu, final int item) {
		int type = Game.menuItems[menu][item] - 189;
		int scale = 0;
		if(type >= 7) {
			type -= 3;
		}
		else if(type > 0) {
			if((type & 0x1) != 0x0) {
				scale = 2;
			}
			else {
				scale = 3;
			}
			type = (type + 1 >> 1);
		}
		if(type >= 0 && 33 > type) {
			final int tileType = indexToCode(type);
			int price;
			if(tileType != 25 && tileType != 27 && tileType != 26) {
				price = Game.basePrices[type];
			}
			else {
				price = Game.basePrices[type] * scale * scale;
			}
			return price;
		}
		return -1;
	}

	/**
	 * Snaps a screen point to a cell by moving into the two isometric diagonals. right = y + x/2
	 * and left = y - x/2 are each rounded down to a multiple of 12, and the cell point is rebuilt
	 * as x = top - bottom, y = (top + bottom) / 2. Adding 600 before the modulo keeps left
	 * positive for values above -600, so it rounds down as well. Example: x 36 (24 after the
	 * shift), y 30 gives right 42, left 18, top 36, bottom 12, so cursorX 24 and cursorY 24.
	 */
	public static void setTargetCell(int screenX, final int screenY, final int size) {
		screenX -= 12;
		final int right = screenY + (screenX >> 1);
		final int left = screenY - (screenX >> 1);
		final int shifted = left + 600;
		int top = right - Math.abs(right) % 12;
		int bottom = shifted - Math.abs(shifted) % 12 - 600;
		// For size 2, top moves one 12-unit step only when the point lies in the first half of its
		// band (right - top below 6), and bottom only when it lies in the second half. Size 3
		// always moves both.
		if(size == 2) {
			if(right - top < 6) {
				top -= 12;
			}
			if(left - bottom > 6) {
				bottom += 12;
			}
		}
		if(size == 3) {
			top -= 12;
			bottom += 12;
		}
		Game.cursorX = top - bottom;
		Game.cursorY = (top + bottom >> 1);
		Game.cursorTile = Game.tileAt(Game.cursorX, Game.cursorY);
	}

	/**
	 * Draws the placement selector at the cursor. The outline is 65280 (pure green) when
	 * canPlaceAt accepts the current buildMode and 16711680 (pure red) otherwise. buildMode 0 uses
	 * Game.buildSize as the footprint, mode 4 uses size 1, and any other mode is itself the size.
	 * The type icon is drawn in every mode except 0 and 4.
	 */
	public static void drawCursor() {
		final int x = Game.cursorX - Game.viewX;
		final int y = Game.cursorY - Game.viewY + 32 + 6;
		int size = 1;
		boolean showIcon = true;
		if(Game.buildMode == 0) {
			showIcon = false;
			size = Game.buildSize;
		}
		else if(Game.buildMode == 4) {
			showIcon = false;
		}
		else {
			size = Game.buildMode;
		}
		int color = 65280;
		if(!canPlaceAt(Game.cursorX, Game.cursorY, Game.buildMode)) {
			color = 16711680;
		}
		// Outlines at insets -1, 0 and 1 give a thick edge with a black middle. A fourth black
		// outline at inset -|6*size - selectorPhase| moves in and out as the phase rises by 2 per
		// frame and wraps at 12*size. For size 1 that inset runs -6, -4, -2, 0, -2, -4 and then
		// repeats.
		drawDiamondEdges(x, y, color, size, -1, Game.selectorEdges);
		drawDiamondEdges(x, y, 0, size, 0, Game.selectorEdges);
		drawDiamondEdges(x, y, color, size, 1, Game.selectorEdges);
		Game.selectorPhase += 2;
		if(Game.selectorPhase >= 6 * size * 2) {
			Game.selectorPhase = 0;
		}
		drawDiamondEdges(x, y, 0, size, -Math.abs(6 * size - Game.selectorPhase), Game.selectorEdges);
		if(showIcon) {
			// The icon blinks: frames where frameCount is a multiple of blinkPeriod use 16711680,
			// and all others use 16776960.
			Game.drawTypeIcon(x, y, Game.selectedType, (Game.frameCount % Game.blinkPeriod == 0) ? 16711680 : 16776960);
		}
	}

	/**
	 * Handles the action key. actionMode 1 places the selected type at the cursor, actionMode 2
	 * finishes a road drag that startRoad began, and any other mode opens state 12 unless the
	 * cursor tile id is in 28..45. Nothing happens while the tutorial is in mode 8.
	 */
	public static void handleAction() {
		if(Game.tutorialActive && Game.tutorialMode == 8) {
			return;
		}
		// Money is read first so the effect can show kind 4 when the action cost money and kind 3
		// when it did not.
		final int moneyBefore = Game.money;
		if(Game.actionMode == 1) {
			final int type = Game.selectedType;
			if(!canPlaceAt(Game.cursorX, Game.cursorY, Game.buildMode)) {
				Game.rejectAction();
				return;
			}
			// Type 0 is the road. Placing it only starts a drag and switches to actionMode 2, so
			// the next call runs buildRoad.
			if(Game.selectedType == 0) {
				startRoad();
				Game.actionMode = 2;
				return;
			}
			final int code;
			// Zone types map to codes 25, 26 and 27 and go through tryPlaceBlock; every other type
			// goes through Game.buildArea. The effect, the buildCount increment and the sound
			// follow whichever path ran.
			if((code = indexToCode(Game.selectedType)) != 25 && code != 27 && code != 26) {
				Game.buildArea(Game.buildMode, code, type);
			}
			else {
				tryPlaceBlock(code);
			}
			Game.spawnEffect(Game.cursorX, Game.cursorY, 12, (short)((Game.money < moneyBefore) ? 4 : 3));
			++Game.buildCount;
			queueSound(1, 16);
			Game.actionMode = 0;
			return;
		}
		if(Game.actionMode == 2) {
			if(!buildRoad()) {
				Game.rejectAction();
				return;
			}
			// updateNetwork runs only after a road is built. A rejected drag leaves actionMode at
			// 2, so the player can retry from the same start.
			Game.updateNetwork();
			Game.spawnEffect(Game.cursorX, Game.cursorY, 12, (short)((Game.money < moneyBefore) ? 4 : 3));
			return;
		}
		final short id;
		if((id = Game.tileId(Game.tiles[Game.cursorTile >> 1])) < 28 || id > 45) {
			Game.quickSelect = false;
			Game.setState(12);
		}
	}

	/**
	 * Outlines a diamond whose left corner is at (x, y), with halfWidth = size*12 + 2*inset and
	 * halfHeight = size*6 + inset. The left corner also moves 2*inset left, so a positive inset
	 * grows the diamond evenly on both sides. edges chooses the top half, the bottom half or both.
	 * For size 1 and inset 0 the corners are at x, x + 12 and x + 24, with the top point at y - 6.
	 */
	public static void drawDiamondEdges(final int x, final int y, final int color, final int size, final int inset, final int edges) {
		Game.screenGraphics.setColor(color);
		final int left = x - (inset << 1);
		final int halfWidth = (size * 24 >> 1) + (inset << 1);
		final int halfHeight = (size * 12 >> 1) + inset;
		if((edges & Game.topEdgeMask) != 0x0) {
			Game.screenGraphics.drawLine(left - 1, y, left + halfWidth, y - halfHeight);
			Game.screenGraphics.drawLine(left + halfWidth, y - halfHeight, left + (halfWidth << 1), y);
		}
		if((edges & Game.bottomEdgeMask) != 0x0) {
			Game.screenGraphics.drawLine(left - 1, y, left + halfWidth, y + halfHeight);
			Game.screenGraphics.drawLine(left + halfWidth, y + halfHeight, left + (halfWidth << 1), y);
		}
	}

	/**
	 * Runs one step of startup loading per call and advances Game.loadStep by one at the end, so
	 * the caller keeps calling until the state changes. Steps 0..6 read settings and load sprites,
	 * text and sounds. Steps 7..9 do nothing. Step 10 switches to state 2 and queues music 0 when
	 * channel 0 is idle.
	 */
	public static void loadStageStep() {
		Game.loadTimer = -1L;
		switch(Game.loadStep) {
		case 0: {
			Game.initLoading();
			// Settings come from record 1. loadSettings supplies defaults when that record holds a
			// single byte.
			loadSettings(1);
			Game.openResource("/cs", -1L);
			break;
		}
		case 1: {
			Game.loadSprite(0, 10);
			Game.loadSprite(1, 11);
			Game.loadSprite(2, 12);
			Game.loadSprite(7, 16);
			break;
		}
		case 2: {
			Game.loadSprite(8, 13);
			break;
		}
		case 3: {
			Game.loadSprite(10, 14);
			Game.loadSprite(5, 18);
			Game.loadSprite(11, 19);
			Game.loadSprite(12, 20);
			Game.loadSprite(13, 21);
			break;
		}
		case 4: {
			Game.loadSprite(6, 9);
			Game.closeResource();
			break;
		}
		case 5: {
			Game.openResource("/t", -1L);
			Game.loadSprite(0, 22);
			// The text data is taken from entry 1 of the /t pack while the pack is still open,
			// before closeResource.
			Game.textData = Game.getResource(1);
			Game.closeResource();
			break;
		}
		case 6: {
			Game.prepareSounds();
			Game.openResource("/s", -1L);
			Game.loadSounds();
			Game.closeResource();
			break;
		}
		default:
			break;
		}
		if(Game.loadStep == 10) {
			Game.setState(2);
			if(!Game.isChannelBusy(0)) {
				queueSound(0, 0);
			}
		}
		++Game.loadStep;
	}

	/**
	 * The second argument of openResource is a bit mask of entries, as loadLevel builds it. 30
	 * sets bits 1 to 4, matching the entries of the four loadSprite calls, and 128 sets bit 7 for
	 * the reload from /cs; the other calls pass -1 for every bit.
	 */
	public static void loadMenuSprites() {
		Game.openResource("/menu", 30L);
		Game.loadSprite(3, 25);
		Game.loadSprite(4, 26);
		Game.loadSprite(1, 23);
		Game.loadSprite(2, 24);
		Game.closeResource();
		// sprites[16] is dropped before System.gc() and the one-second pause, so its memory can be
		// reclaimed before it is loaded again. An interrupted sleep is ignored.
		Game.sprites[16] = null;
		System.gc();
		try {
			Thread.yield();
			Thread.sleep(1000L);
		}
		catch(Exception ex) {}
		Game.openResource("/cs", 128L);
		Game.loadSprite(7, 16);
		Game.closeResource();
	}

	/**
	 * Nulls all map arrays. Nothing may touch tiles, zoneMap or groupIds until loadLevel and initMap
	 * run again. full also clears zones and the tutorial.
	 */
	public static void releaseResources(final boolean full) {
		Game.clearActors();
		Game.clearEffects();
		if(full) {
			Game.clearZones();
			Game.clearTutorial();
		}
		Game.clearOverlay();
		Game.blockTiles = null;
		Game.blockFlips = null;
		Game.tiles = null;
		Game.zoneMap = null;
		Game.overlayMap = null;
		Game.groupIds = null;
	}

	/**
	 * Runs one step of level loading per call and advances Game.loadStep at the end. Step 0 resets
	 * state and reads a save record, step 2 loads the level files, steps 3..8 load map sprites,
	 * step 9 fills the map from the level script or the save, step 10 builds the derived map data,
	 * and step 11 picks the first state. Every step ends with System.gc().
	 */
	public static void loadLevelStep() {
		Game.loadTimer = -1L;
		switch(Game.loadStep) {
		case 0: {
			releaseResources(true);
			Game.resetGame();
			if(Game.loadSlot != -1) {
				final byte[] record;
				// A saved slot is copied into saveBuffer at step 0 so the level number, its first
				// byte, is known before loadLevel at step 2.
				System.arraycopy(record = readRecord(Game.loadSlot), 0, Game.saveBuffer, 0, record.length);
				Game.level = Game.saveBuffer[0];
			}
			Game.resetView();
			Game.resetStats();
			Game.paused = false;
			Game.resetBudget();
			Game.errorCode = 0;
			Game.selectedType = -1;
			Game.pendingMenu = 0;
			Game.stepRate = 1;
			Game.displayMode = 1;
			Game.viewX = 0;
			Game.viewY = 0;
			Game.cursorX = 120;
			Game.cursorY = 120;
			Game.cursorTile = Game.tileAt(Game.cursorX, Game.cursorY);
			Game.x = Game.cursorX + 12;
			Game.y = Game.cursorY;
			Game.population = 0;
			Game.turn = 5;
			Game.landmarkBuilt = false;
			Game.monumentBuilt = false;
			Game.actionMode = 0;
			break;
		}
		case 1: {
			Game.resetCounts();
			for(int i = 0; i < Game.typeCounts.length; ++i) {
				Game.typeCounts[i] = 0;
			}
			for(int j = 0; j < Game.categoryCounts.length; ++j) {
				Game.categoryCounts[j] = 0;
			}
			for(int k = 0; k < Game.serviceAlerts.length; ++k) {
				Game.serviceAlerts[k] = 0;
			}
			break;
		}
		case 2: {
			loadLevel(Game.level);
			Game.initLevel(Game.level);
			break;
		}
		case 3: {
			Game.openResource("/region", -1L);
			// Step 3 has no break, so it continues into step 4 and entry 1 is also loaded in the
			// same call.
			Game.loadSprite(0, 0);
		}
		case 4: {
			Game.loadSprite(1, 1);
			break;
		}
		case 5: {
			Game.loadSprite(2, 2);
			break;
		}
		case 6: {
			// sprites[6] is built by hand from entry 3 of the /region pack, with two frames
			// defined here instead of through loadSprite.
			Game.sprites[6] = new Sprite();
			Game.sprites[6].load(Game.getResource(3), 0);
			Game.sprites[6].defineFrame(0, 0, -1, -1);
			Game.sprites[6].defineFrame(1, 1, 1, -1);
			Game.sprites[6].finish();
			Game.loadSprite(4, 7);
			Game.loadSprite(5, 8);
			Game.closeResource();
			break;
		}
		case 7: {
			Game.openResource("/nonRegion", -1L);
			Game.loadSprite(0, 3);
			Game.loadSprite(1, 4);
			break;
		}
		case 8: {
			Game.loadSprite(2, 5);
			Game.closeResource();
			break;
		}
		case 9: {
			Game.tutorialActive = false;
			if(Game.loadSlot == -1) {
				// A new game (loadSlot -1) reads the level script. A saved game reads saveBuffer,
				// which step 0 filled.
				parseLevelScript();
			}
			else {
				loadGame();
			}
			Game.sprites[16].setVariants(new int[] { Game.characterIndex }, 0);
			if(Game.gameMode == 1) {
				// In game mode 1 only the entry records of the placement data that loadLevel read
				// are used, and the data is then dropped.
				loadPlacements(Game.placementData);
				Game.placementData = null;
			}
			break;
		}
		case 10: {
			// The road groups are built here, after step 9 has placed every tile, because
			// initRoadGroups reads tile ids and sets flags on the cells.
			Game.initMap();
			initRoadGroups();
			Game.updateNetwork();
			Game.setOverlayMode(true);
			Game.refreshMap();
			break;
		}
		case 11: {
			Game.finishLoading();
			// loadSlot is kept before being reset to -1, so the goal branch below can still tell a
			// loaded game from a new one.
			final int loadedSlot = Game.loadSlot;
			Game.loadSlot = -1;
			Game.actionMode = 0;
			Game.scrollSpeed = 0;
			Game.scrolling = false;
			Game.tutorialTimer = 0;
			Game.messageShown = false;
			Game.screenDirty = true;
			Game.mapDirty = true;
			Game.message = -1;
			Game.resetMessages();
			Game.mapDirty = true;
			if(Game.tutorialActive) {
				Game.setState(3);
				Game.advanceTutorial(0);
				break;
			}
			// In game mode 0 with goals still open, a loaded game also calls showGoals. Both new
			// and loaded games then mark the goals panel visible and new and go to state 14.
			if(Game.gameMode == 0 && Game.goalIndex < Game.goalCount) {
				if(loadedSlot != -1) {
					Game.showGoals();
				}
				Game.goalsVisible = true;
				Game.goalsNew = true;
				Game.setState(14);
				break;
			}
			Game.setState(3);
			break;
		}
		default:
			break;
		}
		System.gc();
		++Game.loadStep;
	}

	/**
	 * Gives every road cell group 1 and the anchorFlag, and every other cell group 0.
	 * rebuildGroups then runs with true for a new level and false for a loaded one, and coverage
	 * is updated. groupCounter is set to 1 only when at least one road exists.
	 */
	private static void initRoadGroups() {
		for(int i = 0; i < Game.tileCount; ++i) {
			if(Game.isRoadTile(Game.tileId(Game.tiles[i >> 1]))) {
				Game.groupIds[i >> 1] = 1;
				Game.groupCounter = 1;
				Game.setTileFlag(i, Game.anchorFlag);
			}
			else {
				Game.groupIds[i >> 1] = 0;
			}
		}
		if(Game.loadSlot == -1) {
			Game.rebuildGroups(true);
		}
		else {
			Game.rebuildGroups(false);
		}
		Game.updateCoverage();
	}

	/**
	 * Draws a progress bar at y: a black background, a frame, and a white fill 156 * progress /
	 * total pixels wide, capped at 156. A negative progress draws nothing, and total must not be
	 * zero. For progress 3 of 10 the fill is 46 pixels.
	 */
	public static void drawProgressBar(final int y, final int progress, final int total) {
		if(progress < 0) {
			return;
		}
		Sprite.getGraphics().setColor(-16777216);
		Sprite.getGraphics().fillRect(9, y - 1, 158, 6);
		Sprite.getGraphics().setColor(-12550000);
		Sprite.getGraphics().drawRect(8, y - 2, 159, 7);
		int width;
		if((width = 156 * progress / total) > 156) {
			width = 156;
		}
		Sprite.getGraphics().setColor(-1);
		Sprite.getGraphics().fillRect(10, y, width, 4);
	}

	/**
	 * Decides whether a footprint of the given size can be built at pixel (x, y). During tutorial
	 * steps of kind 2 or 3, only the tutorial position passes. Size 0 defers to isAreaFree with
	 * buildSize, and size 4 tests a single cell. Sizes 1 to 3 walk size rows of size cells and
	 * reject cells off the map, roads (1..24), ids 28..45, and non-replaceable ids in 46..379.
	 */
	private static boolean canPlaceAt(int x, int y, final int size) {
		if(Game.tutorialActive && (Game.getTutorialValue(0) == 2 || Game.getTutorialValue(0) == 3) && (Game.cursorX != Game.tutorialX || Game.cursorY != Game.tutorialY)) {
			return false;
		}
		// The point moves to the cell where the walk starts: size 2 shifts 12 right and 6 up, and
		// size 3 shifts 24 right and starts two rows up.
		if(size == 2) {
			x += 12;
			y -= 6;
		}
		if(size == 3) {
			x += 24;
		}
		final int tile = Game.tileAt(x, y);
		int row;
		if(size == 3) {
			row = tile / Game.mapWidth - 2;
		}
		else {
			row = tile / Game.mapWidth;
		}
		if(row < 0) {
			return false;
		}
		int column = tile % Game.mapWidth;
		int rowsDone = 0;
		final int startRow = row;
		final int startColumn = column;
		if(size == 0) {
			return isAreaFree(Game.buildSize, Game.buildSize);
		}
		if(size != 4) {
			// Each row runs diagonally one row down and one column right per cell, and the next
			// row starts one row down and one column left, so the checked cells form a diamond.
			for(int i = 0; i < size; ++i) {
				int cellRow = row;
				int cellColumn = column;
				for(int j = 0; j < size; ++j) {
					if(cellRow < 0 || cellColumn < 0) {
						return false;
					}
					final short cellId = Game.tileId(Game.tiles[Game.tileAt(cellColumn * 12, cellRow * 6) >> 1]);
					if(!Game.isInsideMap(cellColumn, cellRow) || (cellId >= 1 && cellId <= 24) || (cellId >= 28 && cellId <= 45) || (!Game.isReplaceable(cellId) && cellId >= 46 && cellId <= 379)) {
						return false;
					}
					++cellRow;
					++cellColumn;
				}
				++row;
				--column;
				if(++rowsDone > size) {
					return true;
				}
			}
			return true;
		}
		final short id;
		// Size 4 looks only at the start cell. Ids 165..379 are refused, and a non-replaceable id
		// is refused when it is off the map or blocked.
		if(((id = Game.tileId(Game.tiles[Game.tileAt(startColumn * 12, startRow * 6) >> 1])) >= 165 && id <= 379) || (!Game.isReplaceable(id) && (!Game.isInsideMap(startColumn, startRow) || Game.isBlocked(id)))) {
			return false;
		}
		return true;
	}

	/**
	 * Removes objects from every footprint cell except the origin, using the same diamond walk as
	 * setTile.
	 */
	public static void clearAround(final int tile, final int width, final int height) {
		final int column = tile % Game.mapWidth;
		final int row = tile / Game.mapWidth;
		for(int i = 0; i < height; ++i) {
			for(int j = 0; j < width; ++j) {
				final int cellX = column + i - j;
				final int cellY = row - i - j;
				final int cell;
				if(cellX >= 0 && cellX < Game.mapWidth && cellY >= 0 && cellY < Game.mapHeight && (cell = cellY * Game.mapWidth + cellX) != tile) {
					Game.removeTileObjects(cell);
				}
			}
		}
	}

	/**
	 * Writes a size-by-size footprint through setTile using the same diamond walk as setTile. The
	 * origin gets value itself and every other cell gets value | partFlag, so only the origin
	 * spawns actors. A zero value clears every cell without the part flag, and cells off the map
	 * are skipped.
	 */
	public static void fillArea(final int tile, final int value, final int size) {
		final int column = tile % Game.mapWidth;
		final int row = tile / Game.mapWidth;
		for(int i = 0; i < size; ++i) {
			for(int j = 0; j < size; ++j) {
				final int cellX = column + i - j;
				final int cellY = row - i - j;
				if(cellX >= 0 && cellX < Game.mapWidth && cellY >= 0 && cellY < Game.mapHeight) {
					final int cell;
					if((cell = cellY * Game.mapWidth + cellX) != tile && value != 0) {
						setTile(cell, (short)(value | Game.partFlag));
					}
					else {
						setTile(cell, (short)value);
					}
				}
			}
		}
	}

	/**
	 * Returns the first cell in a size-by-size block around pixel (x, y) whose id equals id and
	 * which isTileReserved does not mark, or -1. Outer step i starts at (x - 12i, y + 6i), and the
	 * inner loop moves by (12, 6). For size 2 from (60, 60) it tries (60,60) and (72,66), then
	 * (48,66) and (60,72).
	 */
	public static int findAnchor(final int x, final int y, final int size, final int id) {
		for(int i = 0; i < size; ++i) {
			int cellY = y + i * 6;
			for(int cellX = x - i * 12; cellX < x - i * 12 + size * 12 && cellY < y + i * 6 + size * 6; cellX += 12, cellY += 6) {
				final int tile;
				if((tile = Game.tileAt(cellX, cellY)) >= 0 && tile < Game.tileCount && id == Game.tileId(Game.tiles[tile >> 1]) && !Game.isTileReserved(tile)) {
					return tile;
				}
			}
		}
		return -1;
	}

	/**
	 * Sets connectedFlag on the origin when any footprint cell passes isConnected for type, and
	 * clears it otherwise. setConnectionMarker gets the opposite value of the flag, and the result
	 * is returned.
	 */
	public static boolean updateConnection(final int type, final int tile, final int size) {
		final int column = tile % Game.mapWidth;
		final int row = tile / Game.mapWidth;
		boolean connected = false;
		for(int i = 0; i < size; ++i) {
			for(int j = 0; j < size; ++j) {
				final int cellX = column + i - j;
				final int cellY = row - i - j;
				if(cellX >= 0 && cellX < Game.mapWidth && cellY >= 0 && cellY < Game.mapHeight && isConnected(cellX, cellY, type)) {
					connected = true;
					// break leaves only the inner loop. The outer loop keeps running, but the
					// result is already fixed.
					break;
				}
			}
		}
		if(connected) {
			Game.tiles[tile >> 1] |= Game.connectedFlag;
			Game.setConnectionMarker(tile, false);
		}
		else {
			Game.tiles[tile >> 1] &= ~Game.connectedFlag;
			Game.setConnectionMarker(tile, true);
		}
		return connected;
	}

	/**
	 * Types listed in alwaysConnectedTypes count as connected anywhere. Every other type needs a
	 * road on one of the cell's four diagonal neighbours.
	 */
	private static boolean isConnected(final int column, final int row, final int type) {
		for(int i = 0; i < Game.alwaysConnectedTypes.length; ++i) {
			if(type == Game.alwaysConnectedTypes[i]) {
				return true;
			}
		}
		if(!Game.hasRoadAt(column - 1, row - 1) && !Game.hasRoadAt(column - 1, row + 1) && !Game.hasRoadAt(column + 1, row + 1) && !Game.hasRoadAt(column + 1, row - 1)) {
			return false;
		}
		return true;
	}

	/**
	 * Updates the service building at tile after a road change, working on its anchor cell.
	 * Connecting acts only when the anchor lacks connectedFlag: it applies the service range,
	 * recounts the type, then recomputes the flag. Disconnecting acts only when the flag is set:
	 * it recomputes the flag first and removes the range only if no footprint cell still touches a
	 * road. Type 4 and unknown types are ignored.
	 */
	public static void updateTileLink(final int tile, final boolean connect) {
		if(tile >= 0 && tile < Game.tileCount) {
			if(tile >= 0 && tile < Game.tileCount && Game.isServiceTile(Game.tileId(Game.tiles[tile >> 1]))) {
				final short id = Game.tileId(Game.tiles[tile >> 1]);
				final int anchorTile = findBuildingAnchor(tile);
				final int type;
				if((type = codeToIndex(id)) == 4) {
					return;
				}
				if(anchorTile == -1 || type == -1) {
					return;
				}
				if(connect && (Game.tiles[anchorTile >> 1] & Game.connectedFlag) == 0 || !connect && (Game.tiles[anchorTile >> 1] & Game.connectedFlag) != 0) {
					if(!connect) {
						// Recomputing before removing lets a building that still touches another
						// road keep its service range.
						updateConnection(type, anchorTile, Game.getTileSize(id));
						if((Game.tiles[anchorTile >> 1] & Game.connectedFlag) == 0) {
							Game.applyServiceRange(type, anchorTile, Game.getTileSize(id), connect);
						}
					}
					else {
						Game.applyServiceRange(type, anchorTile, Game.getTileSize(id), connect);
					}
					if(connect) {
						Game.recountService(type);
					}
					if(connect) {
						updateConnection(type, anchorTile, Game.getTileSize(id));
					}
				}
			}
			return;
		}
	}

	/**
	 * A single-cell id is its own anchor. Sizes 2 and 3 are resolved with findAnchor from the
	 * cell's pixel point, and any other size or an out-of-range tile gives -1.
	 */
	private static int findBuildingAnchor(final int tile) {
		if(tile >= 0 && tile < Game.tileCount) {
			final short id = Game.tileId(Game.tiles[tile >> 1]);
			final int size;
			if((size = Game.getTileSize(id)) == 1) {
				return tile;
			}
			if(size != 2 && size != 3) {
				return -1;
			}
			return findAnchor(tile % Game.mapWidth * 12, tile / Game.mapWidth * 6, size, id);
		}
		return -1;
	}

	/**
	 * Groups building types into counting categories 0..8 for categoryCounts. Types 0 to 3, 21, 27
	 * and 32 give -1, so parseLevelScript and loadGame skip the category count for them.
	 */
	public static int getCategoryIndex(final int type) {
		switch(type) {
		case 4:
		case 25:
		case 26:
		case 28:
		case 29: {
			return 0;
		}
		case 10:
		case 12:
		case 14:
		case 22:
		case 24: {
			return 1;
		}
		case 11:
		case 19: {
			return 2;
		}
		case 15:
		case 17:
		case 23:
		case 30: {
			return 3;
		}
		case 5:
		case 6:
		case 7: {
			return 4;
		}
		case 8:
		case 13: {
			return 5;
		}
		case 18:
		case 31: {
			return 6;
		}
		case 9:
		case 20: {
			return 7;
		}
		case 16: {
			return 8;
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Builds a zone block of buildSize by buildSize at the cursor when isAreaFree allows it, and
	 * returns false with nothing changed otherwise. One free token of the zone's code is used when
	 * any remain; otherwise area * prices[selectedType] is charged and added to spent, so a 3x3
	 * block at price 50 costs 450. The new zone takes slot zoneCount, and is then counted,
	 * connected, initialised and activated in that order.
	 */
	private static boolean tryPlaceBlock(final int tileType) {
		if(isAreaFree(Game.buildSize, Game.buildSize)) {
			Game.placeCount = 1;
			Game.buildStartX = Game.cursorX;
			Game.buildStartY = Game.cursorY;
			// The cursor moves two cells right after the start point is recorded, so lastBuildX
			// and lastBuildY hold the moved position.
			Game.cursorX += 24;
			Game.cursorTile = Game.tileAt(Game.cursorX, Game.cursorY);
			Game.zones[Game.zoneCount] = new Zone(Game.buildSize);
			Game.setZoneKind(tileType);
			final int area = Game.buildSize * Game.buildSize;
			Game.zones[Game.zoneCount].kind = (byte)Game.selectedType;
			if(tileType == 27 && Game.freeCommercial > 0) {
				--Game.freeCommercial;
			}
			else if(tileType == 26 && Game.freeIndustrial > 0) {
				--Game.freeIndustrial;
			}
			else if(tileType == 25 && Game.freeResidential > 0) {
				--Game.freeResidential;
			}
			else {
				Game.money -= area * Game.prices[Game.selectedType];
				Game.spent += area * Game.prices[Game.selectedType];
			}
			++Game.zoneCount;
			refreshZoneConnection(Game.zoneCount - 1);
			Game.zones[Game.zoneCount - 1].init();
			Game.zones[Game.zoneCount - 1].setActive(true);
			Game.recordAction(2, Game.selectedType, 1, true);
			Game.noticeTimer = 30;
			Game.updateDemand(false);
			Game.lastBuildX = Game.cursorX;
			Game.lastBuildY = Game.cursorY;
			Game.onZoneBuilt(Game.zoneCount - 1);
			return true;
		}
		return false;
	}

	/**
	 * Tests a width-by-height block starting at cursorTile, where cell (i, j) is start +
	 * j*(mapWidth + 1) + i*(1 - mapWidth). With mapWidth 40 and start 400, cell (1,1) is 400 + 41
	 * - 39 = 402. The test fails on a negative index, zone ids 25..27, blocked or road ids,
	 * non-replaceable obstacles, and cells that are not land.
	 */
	private static boolean isAreaFree(final int width, final int height) {
		final int start = Game.cursorTile;
		for(int i = 0; i < width; ++i) {
			for(int j = 0; j < height; ++j) {
				final int tile;
				if((tile = start + j * (Game.mapWidth + 1) + i * (1 - Game.mapWidth)) < 0) {
					return false;
				}
				final short id;
				if(((id = Game.tileId(Game.tiles[tile >> 1])) >= 25 && id <= 27) || Game.isBlocked(id) || Game.isRoadTile(id) || (!Game.isReplaceable(id) && Game.isObstacle(id)) || !Game.isLand(start + j * (Game.mapWidth + 1) + i * (1 - Game.mapWidth))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Once a drag has a direction, only the same axis is allowed; directions of equal parity, such
	 * as 0 and 2, share an axis. The deltas match buildRoad.
	 */
	public static boolean canDragToward(final short direction) {
		if(Game.dragDirection != -1 && direction % 2 != Game.dragDirection % 2) {
			return false;
		}
		int i = Game.cursorTile % Game.mapWidth;
		int j = Game.cursorTile / Game.mapWidth;
		// Directions 0 and 2 are opposite steps on one diagonal, and 1 and 3 on the other, which
		// is why parity decides the axis.
		switch(direction) {
		case 0: {
			++i;
			--j;
			break;
		}
		case 1: {
			++i;
			++j;
			break;
		}
		case 2: {
			--i;
			++j;
			break;
		}
		case 3: {
			--i;
			--j;
			break;
		}
		default:
			break;
		}
		return isWalkable(i, j);
	}

	/**
	 * Clears the zone's neighbour record, then probes the four diagonal neighbours of each zone
	 * tile with checkNeighbour, stopping as soon as the zone is connected. A zone still
	 * unconnected gets status 0, which describeZoneStatus reports.
	 */
	public static void refreshZoneConnection(final int zoneIndex) {
		final Zone zone;
		(zone = Game.zones[zoneIndex]).clearNeighbours();
		for(int i = 0; i < zone.tileCount && !zone.connected; ++i) {
			final short tile = zone.tiles[i];
			zone.checkNeighbour(tile - Game.mapWidth - 1);
			zone.checkNeighbour(tile - Game.mapWidth + 1);
			zone.checkNeighbour(tile + Game.mapWidth - 1);
			zone.checkNeighbour(tile + Game.mapWidth + 1);
		}
		if(!zone.connected) {
			zone.status = 0;
		}
	}

	/**
	 * Types 4, 5 and 17 also accept other items (29; 6 or 7; 30). Every type finally falls back to
	 * hasItem(item, type).
	 */
	public static boolean canUseTile(final int item, final int type) {
		switch(type) {
		case 4: {
			if(Game.hasItem(item, 29)) {
				return true;
			}
			break;
		}
		case 5: {
			if(Game.hasItem(item, 6) || Game.hasItem(item, 7)) {
				return true;
			}
			break;
		}
		case 17: {
			if(Game.hasItem(item, 30)) {
				return true;
			}
			break;
		}
		default:
			break;
		}
		return Game.hasItem(item, type);
	}

	/**
	 * dragStart ends as cursorTile. groupCounter is bumped so the new road gets a fresh group in
	 * setTile.
	 */
	private static void startRoad() {
		Game.dragDirection = -1;
		Game.dragLength = 0;
		Game.dragStart = -1;
		Game.placeCount = 1;
		Game.dragEnd = -1;
		Game.dragCost = 0;
		Game.dragTiles = 0;
		Game.dragWater = 0;
		Game.dragTurns = 0;
		Game.dragStart = Game.cursorTile;
		++Game.groupCounter;
		Game.beginDrag();
	}

	/**
	 * The last column and row are excluded because the bounds are mapWidth - 1 and mapHeight - 1.
	 * A cell is walkable when it is empty, holds road id 1..16, or holds a replaceable id.
	 */
	public static boolean isWalkable(final int column, final int row) {
		if(column >= 0 && column < Game.mapWidth - 1 && row >= 0 && row < Game.mapHeight - 1) {
			final int tile = row * Game.mapWidth + column;
			final short id;
			if(((id = Game.tileId(Game.tiles[tile >> 1])) >= 1 && id <= 16) || id == 0 || Game.isReplaceable(id)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Lays dragLength road pieces from dragStart along dragDirection once checkRoadDrag approves
	 * the drag. Piece 1 is the first cell, 4 each middle cell and 2 the last, so a one-cell drag
	 * gets 2. placeRoad gets free = false where a road already exists. With mapWidth 40 and
	 * direction 1, each step adds 1 + 40 = 41 to the tile.
	 */
	private static boolean buildRoad() {
		int stepX = 0;
		int stepY = 0;
		switch(Game.dragDirection) {
		case 0: {
			stepX = 1;
			stepY = -1;
			break;
		}
		case 1: {
			stepX = 1;
			stepY = 1;
			break;
		}
		case 2: {
			stepX = -1;
			stepY = 1;
			break;
		}
		case 3: {
			stepX = -1;
			stepY = -1;
			break;
		}
		default:
			break;
		}
		int tile = Game.dragStart;
		int piece = 1;
		if(!checkRoadDrag(stepX, stepY)) {
			return false;
		}
		Game.playEffect(7);
		for(int k = 0; k < Game.dragLength; ++k) {
			boolean free = true;
			if(Game.isRoadAt(tile)) {
				free = false;
			}
			if(k == Game.dragLength - 1) {
				piece = 2;
			}
			else if(k > 0) {
				piece = 4;
			}
			Game.placeRoad(tile, piece, free);
			tile += stepX + stepY * Game.mapWidth;
		}
		// rebuildGroups(false) runs only when the drag started in anchorGroup.
		if(Game.anchorGroup == Game.groupIds[Game.dragStart >> 1]) {
			Game.rebuildGroups(false);
		}
		Game.updateDemand(false);
		return true;
	}

	/**
	 * Validates a drag that crosses water. For each non-land cell, land one or two diagonal steps
	 * below it on the crossing side fails with errorCode 3. One or two water cells fail with
	 * errorCode 2, and a crossing whose first or last cell is not land fails with errorCode 1. A
	 * valid crossing records action 7, and a drag without water always passes; for example, 3
	 * water cells between land ends pass.
	 */
	private static boolean checkRoadDrag(final int stepX, final int stepY) {
		int tile = Game.dragStart;
		int waterTiles = 0;
		Game.errorCode = 0;
		for(int j = 0; j < Game.dragLength; ++j) {
			if(!Game.isLand(tile)) {
				++waterTiles;
				if(Game.dragDirection == 0 || Game.dragDirection == 2) {
					if(Game.isValidTile(tile + Game.mapWidth + 1) && Game.isLand(tile + Game.mapWidth + 1)) {
						Game.errorCode = 3;
						return false;
					}
					if(Game.isValidTile(tile + 2 * Game.mapWidth + 2) && Game.isLand(tile + 2 * Game.mapWidth + 2)) {
						Game.errorCode = 3;
						return false;
					}
				}
				if(Game.dragDirection == 3 || Game.dragDirection == 1) {
					if(Game.isValidTile(tile + Game.mapWidth - 1) && Game.isLand(tile + Game.mapWidth - 1)) {
						Game.errorCode = 3;
						return false;
					}
					if(Game.isValidTile(tile + 2 * Game.mapWidth - 2) && Game.isLand(tile + 2 * Game.mapWidth - 2)) {
						Game.errorCode = 3;
						return false;
					}
				}
			}
			tile += stepX + stepY * Game.mapWidth;
		}
		if(waterTiles > 0 && waterTiles < 3) {
			Game.errorCode = 2;
			return false;
		}
		if(waterTiles > 0) {
			if(Game.isLand(Game.dragStart) && Game.isLand(Game.dragStart + (Game.dragLength - 1) * (stepX + stepY * Game.mapWidth))) {
				Game.recordAction(7, 0, 1, true);
				return true;
			}
			Game.errorCode = 1;
			return false;
		}
		return true;
	}

	/**
	 * Merges every positive group on the four diagonal neighbours that differs from groupCounter
	 * into the current group. The two upper neighbours are skipped on row 0.
	 */
	private static void mergeNeighbourRegions(final int tile) {
		if(Game.tileRow(tile) > 0) {
			if(Game.groupIds[tile - Game.mapWidth - 1 >> 1] > 0 && Game.groupIds[tile - Game.mapWidth - 1 >> 1] != Game.groupCounter) {
				Game.mergeGroup(Game.groupIds[tile - Game.mapWidth - 1 >> 1]);
			}
			if(Game.groupIds[tile - Game.mapWidth + 1 >> 1] > 0 && Game.groupIds[tile - Game.mapWidth + 1 >> 1] != Game.groupCounter) {
				Game.mergeGroup(Game.groupIds[tile - Game.mapWidth + 1 >> 1]);
			}
		}
		if(Game.groupIds[tile + Game.mapWidth - 1 >> 1] > 0 && Game.groupIds[tile + Game.mapWidth - 1 >> 1] != Game.groupCounter) {
			Game.mergeGroup(Game.groupIds[tile + Game.mapWidth - 1 >> 1]);
		}
		if(Game.groupIds[tile + Game.mapWidth + 1 >> 1] > 0 && Game.groupIds[tile + Game.mapWidth + 1 >> 1] != Game.groupCounter) {
			Game.mergeGroup(Game.groupIds[tile + Game.mapWidth + 1 >> 1]);
		}
	}

	/**
	 * Removes tile from its road group, then flood-fills from each diagonal neighbour that still
	 * carries the old group, using a fresh number from ++groupCounter. A neighbour already reached
	 * by an earlier fill no longer has the old group and is skipped. So pieces that stay joined
	 * share one new number, and pieces cut apart get different ones; with groupCounter 5, the
	 * fills use 6, 7 and so on.
	 */
	public static void splitRegionAt(final int tile) {
		final short group = Game.groupIds[tile >> 1];
		Game.groupIds[tile >> 1] = 0;
		if(Game.isValidTile(tile - Game.mapWidth - 1) && Game.groupIds[tile - Game.mapWidth - 1 >> 1] > 0 && Game.groupIds[tile - Game.mapWidth - 1 >> 1] == group) {
			fillRegion(tile - Game.mapWidth - 1, ++Game.groupCounter);
		}
		if(Game.isValidTile(tile - Game.mapWidth + 1) && Game.groupIds[tile - Game.mapWidth + 1 >> 1] > 0 && Game.groupIds[tile - Game.mapWidth + 1 >> 1] == group) {
			fillRegion(tile - Game.mapWidth + 1, ++Game.groupCounter);
		}
		if(Game.isValidTile(tile + Game.mapWidth - 1) && Game.groupIds[tile + Game.mapWidth - 1 >> 1] > 0 && Game.groupIds[tile + Game.mapWidth - 1 >> 1] == group) {
			fillRegion(tile + Game.mapWidth - 1, ++Game.groupCounter);
		}
		if(Game.isValidTile(tile + Game.mapWidth + 1) && Game.groupIds[tile + Game.mapWidth + 1 >> 1] > 0 && Game.groupIds[tile + Game.mapWidth + 1 >> 1] == group) {
			fillRegion(tile + Game.mapWidth + 1, ++Game.groupCounter);
		}
		Game.updateRoadTile(tile, false, false);
	}

	/**
	 * Flood-fills group over cells whose diagonal neighbours have a positive group other than
	 * group. A single candidate is followed inside the loop, so a long straight road does not
	 * deepen the recursion. With several candidates, the last is claimed and each is filled
	 * recursively, after which the rescan finds none and returns. Any claimed cell with anchorFlag
	 * makes group the anchorGroup.
	 */
	private static void fillRegion(final int tile, final short group) {
		final int[] neighbours = new int[4];
		int current = tile;
		Game.groupIds[tile >> 1] = group;
		if((Game.tiles[tile >> 1] & Game.anchorFlag) != 0x0) {
			Game.anchorGroup = group;
		}
		while(true) {
			int count = 0;
			int last = -1;
			if(current - Game.mapWidth - 1 > 0 && Game.groupIds[current - Game.mapWidth - 1 >> 1] > 0 && Game.groupIds[current - Game.mapWidth - 1 >> 1] != group) {
				last = (neighbours[0] = current - Game.mapWidth - 1);
				++count;
			}
			else {
				neighbours[0] = -1;
			}
			if(current - Game.mapWidth + 1 > 0 && Game.groupIds[current - Game.mapWidth + 1 >> 1] > 0 && Game.groupIds[current - Game.mapWidth + 1 >> 1] != group) {
				last = (neighbours[1] = current - Game.mapWidth + 1);
				++count;
			}
			else {
				neighbours[1] = -1;
			}
			if(current + Game.mapWidth - 1 < Game.tileCount && Game.groupIds[current + Game.mapWidth - 1 >> 1] > 0 && Game.groupIds[current + Game.mapWidth - 1 >> 1] != group) {
				last = (neighbours[2] = current + Game.mapWidth - 1);
				++count;
			}
			else {
				neighbours[2] = -1;
			}
			if(current + Game.mapWidth + 1 < Game.tileCount && Game.groupIds[current + Game.mapWidth + 1 >> 1] > 0 && Game.groupIds[current + Game.mapWidth + 1 >> 1] != group) {
				last = (neighbours[3] = current + Game.mapWidth + 1);
				++count;
			}
			else {
				neighbours[3] = -1;
			}
			if(count == 0) {
				return;
			}
			if(count == 1) {
				Game.groupIds[last >> 1] = group;
				if((Game.tiles[last >> 1] & Game.anchorFlag) != 0x0) {
					Game.anchorGroup = group;
				}
				current = last;
				continue;
			}
			Game.groupIds[last >> 1] = group;
			if((Game.tiles[last >> 1] & Game.anchorFlag) != 0x0) {
				Game.anchorGroup = group;
			}
			for(int i = 0; i < 4; ++i) {
				if(neighbours[i] > 0) {
					fillRegion(neighbours[i], group);
				}
			}
		}
	}

	/**
	 * Repaints the world and the current message only when hudDirty or screenDirty is set. The
	 * small font's gaps and colour are saved and restored around the message. Message 162 gets the
	 * time left, timeLimits[level] - elapsed, and message 159 gets the months left, 12 -
	 * monthsPassed.
	 */
	public static void paint(final Graphics g) {
		Game.updateView();
		if(!Game.hudDirty && !Game.screenDirty) {
			return;
		}
		Sprite.setGraphics(g);
		Game.paintWorld(g);
		if(Game.message != -1) {
			final int charGap = Game.smallFont.charGap;
			final int lineGap = Game.smallFont.lineGap;
			final int colorIndex = Game.smallFont.colorIndex;
			Game.smallFont.charGap = 1;
			Game.smallFont.lineGap = 0;
			String string = Game.getText(Game.message);
			if(Game.message == 162) {
				string = new StringBuffer().append(Game.getText(162)).append(Game.timeLimits[Game.level] - Game.elapsed).append(" ").append(Game.getText(163)).toString();
			}
			else if(Game.message == 159) {
				string = new StringBuffer().append(Game.getText(159)).append(": ").append(12 - Game.monthsPassed).append(" ").append(Game.getText(160)).toString();
			}
			// Message kinds 1 to 3 and 4 only set a colour. Any other kind replaces the text with
			// the goal text for the message.
			switch(Game.messageKind) {
			case 1:
			case 2:
			case 3: {
				Game.smallFont.setColor(3);
				break;
			}
			case 4: {
				Game.smallFont.setColor(0);
				break;
			}
			default: {
				Game.smallFont.setColor(1);
				string = Game.getGoalText(Game.message);
				break;
			}
			}
			Game.smallFont.wrap(Game.encode(string), 174);
			Game.smallFont.drawWrapped(Game.encode(string), Sprite.lineData, 88, 195, 0, -1, 3);
			Game.smallFont.charGap = charGap;
			Game.smallFont.lineGap = lineGap;
			Game.smallFont.setColor(colorIndex);
		}
		Game.lastMessage = Game.message;
		Game.hudDirty = false;
	}

	/**
	 * Builds the info text for the cell at pixel (x, y). As side effects it sets selectedZone and,
	 * from the lowest set alert bit, selectedAlert. Zone cells get a level header and counts for
	 * their kind, building types get their maintenance and a not-connected line, and road cells
	 * get one of two texts depending on whether their group is anchorGroup.
	 */
	private static String describeCell(final int x, final int y) {
		String text = "";
		final int index = Game.tileAt(x, y) >> 1;
		final short id = Game.tileId(Game.tiles[index]);
		final int type = codeToIndex(id);
		final short zone = Game.zoneMap[index][0];
		String details = "";
		Game.selectedZone = -1;
		if(zone >= 0) {
			Game.selectedZone = zone;
			if(Game.zones[zone].alertFlags > 0) {
				for(int i = 0; i < 6; ++i) {
					if((Game.zones[zone].alertFlags & 1 << i) != 0x0) {
						Game.selectedAlert = i;
						break;
					}
				}
			}
			String header;
			// Level 6 shows text 580 instead of the level number.
			if(Game.zones[zone].level == 6) {
				header = Game.getText(580);
			}
			else {
				header = new StringBuffer().append(Game.getText(581)).append(" ").append(Game.zones[zone].level).toString();
			}
			switch(Game.zones[zone].kind) {
			case 1: {
				final String value = new StringBuffer().append(Game.getText(73)).append(": ").append(Game.zones[zone].value).toString();
				// The maximum shown is the per-level capacity times tileCount. For example, level
				// 2 with capacity 20 on 9 tiles shows value/180.
				details = new StringBuffer().append(value).append("/").append(Game.residentCapacity[Game.zones[zone].level - 1] * Game.zones[zone].tileCount).toString();
				final String demand = new StringBuffer().append(header).append("\n").append(Game.zones[zone].describeDemand()).toString();
				final String status = new StringBuffer().append(demand).append("\n").append(Game.zones[zone].describeStatus()).toString();
				final String services = new StringBuffer().append(status).append("\n").append(Game.getText(578)).append(": ").toString();
				if(Game.zones[zone].services[3] == 2) {
					header = new StringBuffer().append(services).append(Game.getText(566)).toString();
					break;
				}
				if(Game.zones[zone].services[3] == 1) {
					header = new StringBuffer().append(services).append(Game.getText(565)).toString();
					break;
				}
				header = new StringBuffer().append(services).append(Game.getText(564)).toString();
				break;
			}
			case 2: {
				final String value = new StringBuffer().append(Game.getText(372)).append(": ").append(Game.zones[zone].value).toString();
				final String capacity = new StringBuffer().append(value).append("/").append(Game.shopCapacity[Game.zones[zone].level - 1] * Game.zones[zone].tileCount).toString();
				final String stock = new StringBuffer().append(capacity).append("\n").append(Game.getText(374)).append(": ").append(Game.zones[zone].stock).toString();
				// The shift applies to the whole product, so the stock limit is tileCount *
				// shopStock[level - 1] * 2.
				details = new StringBuffer().append(stock).append("/").append(Game.zones[zone].tileCount * Game.shopStock[Game.zones[zone].level - 1] << 1).toString();
				break;
			}
			case 3: {
				final String value = new StringBuffer().append(Game.getText(373)).append(": ").append(Game.zones[zone].value).toString();
				details = new StringBuffer().append(value).append("/").append(Game.factoryCapacity[Game.zones[zone].level - 1] * Game.zones[zone].tileCount).toString();
				break;
			}
			default:
				break;
			}
			text = new StringBuffer().append(header).append("\n").append(details).toString();
		}
		else if(type > 0) {
			if(type == 21) {
				return new StringBuffer().append(text).append(Game.getText(226)).toString();
			}
			if(type == 32) {
				return new StringBuffer().append(text).append(Game.getText(227)).toString();
			}
			text = new StringBuffer().append("\n").append(Game.getText(375)).append(": $").append(Game.maintenance[type]).toString();
			final int size = Game.getTileSize(id);
			// findAnchor gets the cursor point, not (x, y). openContextMenu passes the cursor as
			// (x, y), so the two agree there.
			final int origin = findAnchor(Game.cursorX, Game.cursorY, size, id);
			if((Game.tiles[origin >> 1] & Game.connectedFlag) == 0x0 && type != 4) {
				text = new StringBuffer().append(text).append("\n").append(Game.getText(93)).toString();
			}
		}
		else if(Game.groupIds[index] > 0) {
			if(Game.groupIds[index] != Game.anchorGroup) {
				text = new StringBuffer().append(text).append(Game.getText(95)).toString();
			}
			else {
				text = new StringBuffer().append(text).append(Game.getText(94)).toString();
			}
		}
		return text;
	}

	/**
	 * Inverse of indexToCode for building ids 161..194. Ids 168 and 170 have no type. Roads
	 * give 0 and anything else -1.
	 */
	public static int codeToIndex(final int id) {
		switch(id) {
		case 161:
		case 162:
		case 163:
		case 164: {
			return 4;
		}
		case 165: {
			return 12;
		}
		case 166: {
			return 15;
		}
		case 167: {
			return 19;
		}
		case 169: {
			return 5;
		}
		case 171: {
			return 24;
		}
		case 172: {
			return 6;
		}
		case 173: {
			return 7;
		}
		case 174: {
			return 25;
		}
		case 175: {
			return 14;
		}
		case 176: {
			return 17;
		}
		case 177: {
			return 18;
		}
		case 178: {
			return 29;
		}
		case 179: {
			return 10;
		}
		case 180: {
			return 16;
		}
		case 181: {
			return 11;
		}
		case 182: {
			return 27;
		}
		case 183: {
			return 28;
		}
		case 184: {
			return 21;
		}
		case 185: {
			return 20;
		}
		case 186: {
			return 8;
		}
		case 187: {
			return 9;
		}
		case 188: {
			return 22;
		}
		case 189: {
			return 26;
		}
		case 190: {
			return 30;
		}
		case 191: {
			return 31;
		}
		case 192: {
			return 23;
		}
		case 193: {
			return 32;
		}
		case 194: {
			return 13;
		}
		default: {
			if(Game.isRoadTile((short)id)) {
				return 0;
			}
			return -1;
		}
		}
	}

	/**
	 * Maps a building type to its tile id. Every type from 1 to 32 has an id, and 0 or any other
	 * value gives -1. Zone types 1, 2 and 3 map to 25, 27 and 26, the codes that handleAction and
	 * getItemCost test for.
	 */
	public static int indexToCode(final int type) {
		switch(type) {
		case 32: {
			return 193;
		}
		case 31: {
			return 191;
		}
		case 30: {
			return 190;
		}
		case 29: {
			return 178;
		}
		case 28: {
			return 183;
		}
		case 27: {
			return 182;
		}
		case 26: {
			return 189;
		}
		case 25: {
			return 174;
		}
		case 12: {
			return 165;
		}
		case 4: {
			return 161;
		}
		case 13: {
			return 194;
		}
		case 10: {
			return 179;
		}
		case 16: {
			return 180;
		}
		case 14: {
			return 175;
		}
		case 11: {
			return 181;
		}
		case 23: {
			return 192;
		}
		case 2: {
			return 27;
		}
		case 22: {
			return 188;
		}
		case 1: {
			return 25;
		}
		case 3: {
			return 26;
		}
		case 17: {
			return 176;
		}
		case 18: {
			return 177;
		}
		case 5: {
			return 169;
		}
		case 19: {
			return 167;
		}
		case 6: {
			return 172;
		}
		case 7: {
			return 173;
		}
		case 20: {
			return 185;
		}
		case 9: {
			return 187;
		}
		case 21: {
			return 184;
		}
		case 24: {
			return 171;
		}
		case 8: {
			return 186;
		}
		case 15: {
			return 166;
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Draws a message box for text textId. When the text has several pages, only page Game.page is
	 * shown, cut at Sprite.pageBreaks. The height is 22 plus one line pitch per wrapped line, and
	 * the box is centred in the 149-pixel area below y 32, raised by 12 but never above 32. With 3
	 * lines of pitch 10 the height is 52 and the top is 32 + 48 - 12 = 68.
	 */
	public static void paintMessage(final Graphics graphics, final int textId, final int title) {
		String string;
		if(textId == 522) {
			string = Game.formatText(textId, Game.textArg);
		}
		else {
			string = Game.getText(textId);
			if(Game.pageCount > 1) {
				string = string.substring((Game.page > 0) ? Sprite.pageBreaks[Game.page - 1] : 0, Sprite.pageBreaks[Game.page]);
			}
		}
		final int lineGap = Game.smallFont.lineGap;
		final int charGap = Game.smallFont.charGap;
		Game.smallFont.lineGap = 2;
		Game.smallFont.charGap = 1;
		final char[] lines = Game.smallFont.wrap(Game.encode(string), 116);
		final int height = 22 + lines[0] * (Game.smallFont.lineGap + Game.smallFont.lineHeight);
		int top;
		if((top = 32 + (149 - height) / 2 - 12) < 32) {
			top = 32;
		}
		if(Game.page < Game.pageCount - 1) {
			Game.paintMorePagesFrame(graphics, title, 10064346, 15, top, 146, height, true, Game.dialogAge <= 2);
		}
		else {
			Game.paintMessageFrame(graphics, title, 10064346, 15, top, 146, height, true, Game.dialogAge <= 2);
		}
		Game.smallFont.setColor(0);
		Game.smallFont.drawWrapped(Game.encode(string), lines, 86, top + 21, 0, -1, 17);
		Game.smallFont.lineGap = lineGap;
		Game.smallFont.charGap = charGap;
	}

	/**
	 * Draws the panel without a title offset.
	 */
	public static void paintPanelFrame(final Graphics graphics, final int title, final int color, final int x, final int y, final int width, final int height, final boolean showTail) {
		paintPanelFrame(graphics, title, color, x, y, width, height, showTail, 0);
	}

	/**
	 * Draws a white panel with a 1-pixel black border, the four corner frames from sprites[19],
	 * and a 14-pixel header band in color. The title uses the small font, shifted left by
	 * titleOffset. States 12, 17 and 18 use the large font instead and ignore titleOffset.
	 * Sprite's graphics target is switched to graphics and then restored, so the caller keeps its
	 * own target.
	 */
	public static void paintPanelFrame(final Graphics graphics, final int title, final int color, final int x, final int y, final int width, final int height, final boolean showTail, final int titleOffset) {
		graphics.setColor(16777215);
		graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
		graphics.fillRect(x + 4, y, width - 8, 4);
		graphics.fillRect(x, y + 4, 4, height - 8);
		graphics.fillRect(x + width - 4, y + 4, 4, height - 8);
		graphics.fillRect(x + 4, y + height - 4, width - 8, 4);
		graphics.setColor(0);
		graphics.fillRect(x + 4, y, width - 8, 1);
		graphics.fillRect(x, y + 4, 1, height - 8);
		graphics.fillRect(x + width - 1, y + 4, 1, height - 8);
		graphics.fillRect(x + 4, y + height - 1, width - 8, 1);
		final Graphics previous = Sprite.getGraphics();
		Sprite.setGraphics(graphics);
		Game.sprites[19].drawFrame(1, x, y, 0);
		Game.sprites[19].drawFrame(2, x + width, y, 0);
		Game.sprites[19].drawFrame(4, x, y + height, 0);
		Game.sprites[19].drawFrame(3, x + width, y + height, 0);
		graphics.setColor(color);
		graphics.fillRect(x + 4, y + 4 - 2, width - 8, 1);
		graphics.fillRect(x + 4 - 1, y + 4 - 1, width - 8 + 2, 1);
		graphics.fillRect(x + 4 - 2, y + 4, width - 8 + 4, 14);
		if(title != -1) {
			if(Game.state != 18 && Game.state != 17 && Game.state != 12) {
				Game.smallFont.setColor(1);
				final int charGap = Game.smallFont.charGap;
				Game.smallFont.charGap = 1;
				Game.smallFont.drawString(Game.getText(title), x + (width >> 1) - titleOffset, y + 3 + 8, 3);
				Game.smallFont.charGap = charGap;
			}
			else {
				Game.largeFont.setColor(0);
				Game.largeFont.drawString(Game.getText(title), x + (width >> 1), y + 3 + 8, 3);
			}
		}
		if(showTail) {
			Game.sprites[19].drawFrame(0, x + 30, y + height, 0);
		}
		Sprite.setGraphics(previous);
	}

	/**
	 * Returns a type's footprint edge. The road (type 0) gives 1 or 4 depending on flag, and zone
	 * types 1..3 give 2 with flag and 0 without. Type 4 gives 1, the listed types give 2 or 3, and
	 * unknown types give 0.
	 */
	public static int getItemSize(final int type, final boolean flag) {
		int size = 0;
		switch(type) {
		case 0:
			size = flag ? 1 : 4;
			break;
		case 1:
		case 2:
		case 3:
			return flag ? 2 : 0;
		case 4:
			size = 1;
			break;
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 24:
		case 25:
		case 29:
			size = 2;
			break;
		case 8:
		case 9:
		case 13:
		case 20:
		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
		case 28:
		case 30:
		case 31:
		case 32:
			size = 3;
			break;
		default:
			break;
		}
		return size;
	}

	/**
	 * Removes zone zoneIndex. Service alerts it added are taken back, each of its tiles that has
	 * an actor spawns a removal effect, and the zone is released. Later zones shift down one slot,
	 * with renumberZone called for each moved index, and the freed last slot is nulled.
	 */
	public static void removeZone(final int zoneIndex, final boolean flag) {
		for(int i = 0; i < 6; ++i) {
			// This is the same test updateServiceAlerts uses for services without alertByFlag.
			if(!Game.alertByFlag[i] && Game.zones[zoneIndex].services[i] == 2) {
				--Game.serviceAlerts[i];
			}
		}
		for(int i = 0; i < Game.zones[zoneIndex].tileCount; ++i) {
			final short id = Game.tileId(Game.tiles[Game.zones[zoneIndex].tiles[i] >> 1]);
			spawnZoneEffect(findActorOnTile(Game.zones[zoneIndex].tiles[i]), id, Game.zones[zoneIndex].tiles[i], flag);
		}
		Game.zones[zoneIndex].release();
		for(int i = zoneIndex; i < Game.zoneCount - 1; ++i) {
			Game.zones[i] = Game.zones[i + 1];
			Game.renumberZone(i + 1);
		}
		--Game.zoneCount;
		Game.zones[Game.zoneCount] = null;
	}

	/**
	 * Spawns a kind-10 effect actor for a removed building, placed with the same pixel offsets as
	 * setTile. The effect is 3, 4 or 5 with flag and 8, 6 or 7 without, for sizes 1, 2 and 3.
	 * Nothing is spawned for a missing actor or one of kind 4.
	 */
	public static void spawnZoneEffect(final int actorIndex, final int id, final int tile, final boolean flag) {
		if(actorIndex == -1) {
			return;
		}
		int offset = 0;
		int sizeIndex = 0;
		int effect = 8;
		if(flag) {
			effect = 3;
		}
		if(Game.isMediumTile(id)) {
			offset = 12;
			sizeIndex = 1;
			if(flag) {
				effect = 4;
			}
			else {
				effect = 6;
			}
		}
		else if(Game.isLargeTile(id)) {
			offset = 24;
			sizeIndex = 2;
			if(flag) {
				effect = 5;
			}
			else {
				effect = 7;
			}
		}
		final int screenX = tile % Game.mapWidth * 12 - offset;
		final int screenY = tile / Game.mapWidth * 6 + 12;
		if(Game.actors[actorIndex].kind == 4) {
			return;
		}
		int flagValue = 0;
		if(flag) {
			flagValue = 1;
		}
		Game.spawnActor(10, new short[] { (short)effect, (short)Game.actors[actorIndex].owner, Game.actors[actorIndex].params[0], (short)sizeIndex, (short)flagValue }, 8, screenX, screenY, Game.cursorTile);
	}

	/**
	 * Converts a column and row to a tile index, returning -1 off the map.
	 */
	public static int findActorAt(final int column, final int row) {
		if(column >= 0 && column < Game.mapWidth && row >= 0 && row < Game.mapHeight) {
			return findActorOnTile(column + row * Game.mapWidth);
		}
		return -1;
	}

	/**
	 * Returns the first actor on tile whose kind is not 0, 4, 6, 10 or 11. Kinds 6 and 10 are the
	 * effect actors that setTile and spawnZoneEffect spawn, and kind 4 is the actor setTile spawns
	 * for ids 25..45.
	 */
	public static int findActorOnTile(final int tile) {
		if(tile >= 0 && tile < Game.tileCount) {
			for(int i = 0; i < Game.actorCount; ++i) {
				final Actor actor;
				if((actor = Game.actors[i]) != null && actor.tile == tile && actor.kind != 6 && actor.kind != 10 && actor.kind != 11 && actor.kind != 4 && actor.kind != 0) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Draws a three-position slider. The knob x is 32 + 107 * sliderValue / 2, so values 0, 1 and
	 * 2 give 32, 85 and 139, under labels at 36, 88 and 140.
	 */
	private static void paintSliderDialog(final Graphics graphics) {
		if(Game.fullRedraw != 0) {
			Game.paintBackground(graphics);
			Game.fullRedraw = 0;
		}
		if(Game.panelDirty != 0) {
			paintPanelFrame(graphics, 28, 16230173, 5, 75, 166, 65, false);
			Game.paintSliderTrack(graphics, 25, 103, 126);
			Game.sliderX = 32 + 107 * Game.sliderValue / 2;
			Game.paintSliderKnob(graphics, Game.sliderX, 103);
			Game.menuFont.setColor(0);
			for(int i = 0; i < 3; ++i) {
				Game.menuFont.drawString(Game.getText(344 + i), 27 + 52 * i + 4 + 5, 126, 3);
			}
			Game.panelDirty = 0;
		}
	}

	/**
	 * Draws bar 0 as a slider knob and bars 1 to 3 as filled strips. The step (target - current) *
	 * 1 / 1 covers the whole gap, so each bar reaches getBarPosition in a single paint.
	 */
	private static void paintStatusBars(final Graphics graphics) {
		paintPanelFrame(graphics, 614, 16230173, 20, 32, 136, 149, false);
		int y = 50;
		y += 10;
		Game.smallFont.drawString(Game.getText(70), 83, 60, 17);
		y += 11;
		Game.paintSliderTrack(graphics, 25, 71, 116);
		final int target = getBarPosition(0);
		final int current = Game.barDisplay[0] + (target - Game.barDisplay[0]) * 1 / 1;
		Game.barDisplay[0] = current;
		Game.paintSliderKnob(graphics, current, 71);
		if(Math.abs(Game.barDisplay[0] - target) <= 1) {
			Game.barDisplay[0] = target;
		}
		y += 18;
		for(int i = 1; i <= 3; ++i) {
			int label = 0;
			switch(i) {
			case 1:
				label = 353;
				break;
			case 2:
				label = 73;
				break;
			case 3:
				label = 578;
				break;
			default:
				break;
			}
			Game.smallFont.drawString(Game.getText(label), 83, y, 17);
			y += 11;
			graphics.setColor(14211288);
			graphics.drawRect(25, y, 116, 5);
			graphics.drawRect(27, y + 2, 112, 0);
			graphics.setColor(6316128);
			graphics.drawRect(26, y + 1, 114, 3);
			graphics.setColor(16777215);
			graphics.drawRect(27, y + 3, 112, 0);
			final int barTarget = getBarPosition(i);
			final int barCurrent = Game.barDisplay[i] + (barTarget - Game.barDisplay[i]) * 1 / 1;
			Game.barDisplay[i] = barCurrent;
			graphics.setColor(2589893);
			// The strip is barCurrent - 26 pixels wide, so a bar at 29 is 3 pixels and one at 136
			// is 110.
			graphics.fillRect(27, y + 2, barCurrent - 27 + 1, 1);
			graphics.setColor(3184864);
			graphics.fillRect(27, y + 3, barCurrent - 27 + 1, 1);
			if(Math.abs(Game.barDisplay[i] - barTarget) <= 2) {
				Game.barDisplay[i] = barTarget;
			}
			y += 15;
		}
	}

	/**
	 * Maps barLevels[bar] linearly onto 32..129 for bar 0 and onto 29..136 for the other bars,
	 * over barSteps.length - 1 steps. With 5 steps, level 2 of bar 1 gives 29 + 107*2/4 = 82.
	 */
	public static int getBarPosition(final int bar) {
		final int level = Game.barLevels[bar];
		int min;
		int max;
		if(bar == 0) {
			min = 32;
			max = 129;
		}
		else {
			min = 29;
			max = 136;
		}
		return min + (max - min) * level / (Game.barSteps.length - 1);
	}

	/**
	 * Builds entryList from entries whose value 8 is 1 and value 9 is non-zero, resets the
	 * selection, and sets panelKind 2 so paintBuildMenu shows paintEntryList.
	 */
	public static void collectActiveEntries() {
		Game.entryList = new int[Game.entryCount];
		Game.listCount = 0;
		for(int i = 0; i < Game.entryCount; ++i) {
			if(Game.getEntryValue(i, 8) == 1 && Game.getEntryValue(i, 9) != 0) {
				Game.entryList[Game.listCount] = i;
				++Game.listCount;
			}
		}
		Game.listIndex = 0;
		Game.panelKind = 2;
	}

	/**
	 * Lists the collected entries as wrapped blocks and highlights listIndex. A value 9 of 2 fills
	 * the entry's bullet. Each block advances y by 12 plus one line pitch per extra line, and text
	 * 33 appears when the list is empty.
	 */
	private static void paintEntryList(final Graphics graphics) {
		paintPanelFrame(graphics, 29, 16230173, 1, 37, 174, 139, false);
		int y = 61;
		if(Game.listCount == 0) {
			Game.smallFont.setColor(0);
			Game.smallFont.drawString(Game.getText(33), 88, 61, 17);
		}
		for(int i = 0; i < Game.listCount; ++i) {
			final int entry;
			final boolean done = Game.getEntryValue(entry = Game.entryList[i], 9) == 2;
			final String text = Game.getText(Game.getEntryValue(entry, 0));
			Game.smallFont.reset();
			Game.smallFont.layout(text, 148, 220);
			final int boxHeight = 4 + (Sprite.lineData[0] - 1) * (Game.smallFont.lineGap + Game.smallFont.lineHeight) + Game.smallFont.lineHeight;
			final int step = 12 + (Sprite.lineData[0] - 1) * (Game.smallFont.lineGap + Game.smallFont.lineHeight);
			if(i == Game.listIndex) {
				graphics.setColor(15771154);
				graphics.fillRect(11, y, 148, boxHeight);
			}
			Game.drawBullet(graphics, 4, y + 1 + 1, 5, done);
			Game.smallFont.setColor(0);
			Game.smallFont.drawWrapped(Game.encode(text), Sprite.lineData, 13, y + 2, 0, -1, 20);
			y += step;
		}
	}

	/**
	 * Colours every zone by alert bit flag. With blink set, nothing is drawn on 7 of every 10
	 * frames, and on the other frames only flagged zones are drawn, in white.
	 */
	public static void paintZonesByFlag(final Graphics graphics, final int flag, final int normalColor, final int flaggedColor, final boolean blink) {
		if(blink && Game.frameCount % 10 < 7) {
			return;
		}
		for(int i = 0; i < Game.zoneCount; ++i) {
			int color;
			if((Game.zones[i].alertFlags & 1 << flag) != 0) {
				color = flaggedColor;
				if(blink) {
					color = 16777215;
				}
			}
			else {
				if(blink) {
					continue;
				}
				color = normalColor;
			}
			Game.paintZone(graphics, i, color);
		}
	}

	/**
	 * Colours zones by service level: 2 is bad, 1 is partial and anything else is good, while an
	 * unconnected zone is always bad. Blinking draws only bad zones, in white, on 3 of every 10
	 * frames.
	 */
	public static void paintZonesByService(final Graphics graphics, final int service, final int goodColor, final int partialColor, final int badColor, final boolean blink) {
		if(blink && Game.frameCount % 10 < 7) {
			return;
		}
		for(int i = 0; i < Game.zoneCount; ++i) {
			int color = goodColor;
			if(Game.zones[i].services[service] == 2) {
				color = badColor;
			}
			else if(Game.zones[i].services[service] == 1) {
				color = partialColor;
			}
			if(!Game.zones[i].connected) {
				color = badColor;
			}
			if(blink) {
				if(color != badColor) {
					continue;
				}
				color = 16777215;
			}
			Game.paintZone(graphics, i, color);
		}
	}

	/**
	 * Sets bit i + 1 of alertMask when any zone needs service i. Services with alertByFlag use the
	 * zone's alert bit, and the others use service level 2 or a missing connection. Bit 0 is never
	 * set here; a problem with service 2 sets value 8.
	 */
	public static void updateServiceAlerts() {
		Game.alertMask = 0;
		for(int i = 0; i < 6; ++i) {
			for(int j = 0; j < Game.zoneCount; ++j) {
				if(Game.alertByFlag[i] ? (Game.zones[j].alertFlags & 1 << i) != 0 : Game.zones[j].services[i] == 2 || !Game.zones[j].connected) {
					Game.alertMask |= 1 << i + 1;
					break;
				}
			}
		}
	}

	/**
	 * Fills a diamond 6*size wide and 4*size tall from two triangles that share the vertical axis
	 * at x + 1, with the top point one pixel above y. Size 2 gives 12 by 8.
	 */
	public static void fillDiamond(final Graphics graphics, int x, int y, final int size) {
		final int width = 2 * size * 3;
		final int height = 2 * size * 2;
		++x;
		--y;
		final int left = x - width / 2;
		final int middle = y + height / 2;
		final int bottom = y + height;
		graphics.fillTriangle(left, middle, x, y, x, bottom);
		graphics.fillTriangle(left + width, middle, x, y, x, bottom);
	}

	/**
	 * Draws a 3x3 square with one extra pixel centred on each side.
	 */
	public static void fillDot(final Graphics graphics, final int x, final int y) {
		graphics.fillRect(x, y, 3, 3);
		graphics.fillRect(x + 1, y - 1, 1, 1);
		graphics.fillRect(x - 1, y + 1, 1, 1);
		graphics.fillRect(x + 3, y + 1, 1, 1);
		graphics.fillRect(x + 1, y + 3, 1, 1);
	}

	/**
	 * Draws the stats panel on a dirty frame: page 0 shows history, page 1 shows service bars, and
	 * any other page shows the balance.
	 */
	private static void paintStatsPanel(final Graphics graphics) {
		if(Game.panelDirty == 0) {
			return;
		}
		Game.paintStatsBackground(graphics);
		paintPanelFrame(graphics, 27, 16230173, 15, 32, 146, 149, false);
		Game.sprites[20].drawFrame(2, 50, 57, 0);
		Game.sprites[20].drawFrame(3, 126, 57, 0);
		if(Game.statsPage == 0) {
			Game.paintHistory(graphics, 57);
			return;
		}
		if(Game.statsPage == 1) {
			paintServiceBars(graphics, 57);
			return;
		}
		paintBalance(57);
	}

	/**
	 * Sums each service's required capacity from the need table for each zone kind, and the zones'
	 * current stats. The arrays are built only while serviceCapacity is null, so the totals stay
	 * cached until that field is cleared.
	 */
	private static void computeTotals() {
		if(Game.serviceCapacity == null) {
			Game.serviceCapacity = new int[6];
			Game.serviceLevel = new int[6];
			for(int i = 0; i < Game.zoneCount; ++i) {
				if(Game.zones[i] != null) {
					final int level = Game.zones[i].level - 1;
					for(int j = 0; j < 6; ++j) {
						switch(Game.zones[i].kind) {
						case 1:
							Game.serviceCapacity[j] += Game.housingNeeds[j][level];
							Game.serviceLevel[j] += Game.zones[i].stats[j];
							break;
						case 2:
							Game.serviceCapacity[j] += Game.shopNeeds[j][level];
							Game.serviceLevel[j] += Game.zones[i].stats[j];
							break;
						case 3:
							Game.serviceCapacity[j] += Game.factoryNeeds[j][level];
							Game.serviceLevel[j] += Game.zones[i].stats[j];
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws six labelled bars of service level against capacity. A negative level shows as 0, a
	 * zero capacity shows a full 1/1 bar, and levels above capacity are capped.
	 */
	private static void paintServiceBars(final Graphics graphics, final int y) {
		computeTotals();
		int rowY = y;
		Game.menuFont.setColor(0);
		Game.menuFont.drawString(Game.getText(579), 88, rowY, 3);
		rowY += 16;
		for(int i = 0; i < 6; ++i) {
			int value;
			if((value = Game.serviceLevel[i]) < 0) {
				value = 0;
			}
			int max;
			if((max = Game.serviceCapacity[i]) == 0) {
				value = 1;
				max = 1;
			}
			else if(value > max) {
				value = max;
			}
			paintLabeledBar(graphics, Game.getText(347 + i), 86, rowY + i * 14 + 5, 65, value, max);
		}
	}

	/**
	 * Shows the change in population and money since the previous values, then the income.
	 */
	private static void paintBalance(final int y) {
		int rowY = y;
		Game.menuFont.setColor(0);
		Game.menuFont.drawString(Game.getText(354), 88, rowY, 3);
		rowY += 35;
		final int populationChange = Game.population - Game.previousPopulation;
		Game.menuFont.drawString(new StringBuffer().append(Game.getText(73)).append(": ").append(Game.formatSigned(populationChange)).toString(), 88, rowY, 17);
		rowY += 14;
		final int moneyChange = Game.money - Game.previousMoney;
		Game.menuFont.drawString(new StringBuffer().append(Game.getText(353)).append(": ").append(Game.formatSigned(moneyChange)).toString(), 88, rowY, 17);
		rowY += 14;
		Game.menuFont.drawString(new StringBuffer().append(Game.getText(375)).append(": ").append(Game.income).toString(), 88, rowY, 17);
	}

	/**
	 * Draws a 140-pixel bar centred on x that grows out from the middle, with a black 10-pixel
	 * marker at the centre and the label on top. A max of 0 becomes 1, and value is capped at max.
	 */
	public static void paintCenteredBar(final Graphics graphics, final String label, final int x, final int y, int value, int max, final int color) {
		if(max == 0) {
			max = 1;
		}
		if(value > max) {
			value = max;
		}
		paintBar(graphics, x - 70, y - 3, 140, 6, value, max, 0, color, true);
		graphics.setColor(0);
		graphics.fillRect(x - 5, y - 3 + 1, 10, 5);
		Game.largeFont.setColor(0);
		Game.largeFont.drawString(label, x, y + 1, 3);
	}

	/**
	 * Colours the bar from red to green by how full it is. Up to half, green rises in fifths but
	 * stays 0 until value*5/half reaches 4. Above half, red falls in fifths and is full while (max
	 * - value)*5/half is above 2. With max 10: value 3 gives 0xFF0000, value 4 gives 0xFFCC00,
	 * value 7 gives 0xFFFF00 and value 8 gives 0x66FF00.
	 */
	private static void paintLabeledBar(final Graphics graphics, final String label, final int x, final int y, final int width, int value, int max) {
		Game.menuFont.setColor(0);
		Game.menuFont.drawString(new StringBuffer().append(label).append(": ").toString(), x, y, 10);
		if(max == 0) {
			max = 1;
		}
		if(value > max) {
			value = max;
		}
		final int half;
		int color;
		if((half = max / 2) == 0) {
			if(value < max) {
				color = 16711680;
			}
			else {
				color = 65280;
			}
		}
		else if(value <= half) {
			int green;
			if((green = value * 5 / half) <= 3) {
				green = 0;
			}
			color = 0xff0000 | green * 255 / 5 << 8;
		}
		else {
			int red;
			if((red = (max - value) * 5 / half) > 2) {
				red = 5;
			}
			color = red * 255 / 5 << 16 | 0xff00;
		}
		paintBar(graphics, x, y - 3 - 1, width, 6, value, max, 0, color, false);
	}

	/**
	 * Fills (width - 1) * value / max pixels inside the frame; max must not be zero. For a centred
	 * bar of width 140 with max 10 and value 8, the fill starts at x + 70 and is 139*3/10 = 41
	 * pixels wide.
	 */
	private static void paintBar(final Graphics graphics, int x, final int y, final int width, final int height, final int value, final int max, final int frameColor, final int fillColor, final boolean centered) {
		int fill = (width - 1) * value / max;
		graphics.setColor(frameColor);
		graphics.drawRect(x, y, width, height);
		// centered bars grow from the middle towards the side of the value
		if(centered) {
			if(value >= max / 2) {
				x += width / 2;
				fill = (width - 1) * (value - max / 2) / max;
			}
			else if(value < max / 2) {
				fill = width - (width - 1) * value / max - width / 2;
				x += (width - 1) * value / max;
			}
		}
		graphics.setColor(fillColor);
		graphics.fillRect(x + 1, y + 1, fill, height - 1);
	}

	/**
	 * A menu counts as locked only when every item in it is locked.
	 */
	public static boolean isMenuLocked(final int menu) {
		final int length = Game.menuItems[menu].length;
		for(int i = 0; i < length; ++i) {
			if(!isItemLocked(Game.menuItems[menu][i], Game.menuItems[menu][i] - 189)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Items 191, 195 and 193 are unlocked by flags 33, 34 and 35. Other items with a type in 0..35
	 * are unlocked by the flag that itemIndex(type) picks. Everything else stays locked.
	 */
	public static boolean isItemLocked(final int item, final int type) {
		if(item == 191) {
			if(Game.unlockedItems[33] == 1) {
				return false;
			}
		}
		else if(item == 195) {
			if(Game.unlockedItems[34] == 1) {
				return false;
			}
		}
		else if(item == 193) {
			if(Game.unlockedItems[35] == 1) {
				return false;
			}
		}
		else if(type >= 0 && type < 36 && Game.unlockedItems[Game.itemIndex(type)] == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Simulates one move down and reports whether menuTop would change. The top moves when the new
	 * cursor is 9 or more rows below it and is not the last item.
	 */
	public static boolean canScrollDown() {
		int cursor = Game.menuCursor;
		final int top = Game.menuTop;
		int newTop = Game.menuTop;
		final int length = Game.menuItems[Game.menuIndex].length;
		if(cursor < length - 1) {
			++cursor;
		}
		if(cursor - top >= 9 && cursor < length - 1) {
			++newTop;
		}
		if(top != newTop) {
			return true;
		}
		return false;
	}

	/**
	 * Reports whether one move up would change menuTop. The top resets to 0 when the cursor
	 * reaches row 1 or 0, and otherwise drops by one when the cursor would sit above it.
	 */
	public static boolean canScrollUp() {
		int cursor = Game.menuCursor;
		final int top = Game.menuTop;
		int newTop = Game.menuTop;
		if(cursor > 0) {
			--cursor;
		}
		if(cursor <= 1) {
			newTop = 0;
		}
		else if(cursor - top < 1 && Game.menuTop > 0) {
			--newTop;
		}
		if(newTop < 0) {
			newTop = 0;
		}
		if(top != newTop) {
			return true;
		}
		return false;
	}

	/**
	 * On dirty frames, paints the help screen or the panel that panelKind selects, or else the
	 * current menu level. The menu width is the widest visible item plus 20, plus the width of a
	 * price below the top level. Up to 10 items starting at menuOffsets[depth] are drawn.
	 */
	public static void paintBuildMenu(final Graphics graphics) {
		if(Game.panelDirty == 0) {
			return;
		}
		Game.paintBackground(graphics);
		if(Game.menuPath[0] == 8) {
			Game.paintHelpScreen(graphics);
			return;
		}
		if(Game.panelKind == 1) {
			paintStatusBars(graphics);
			return;
		}
		if(Game.panelKind == 2) {
			paintEntryList(graphics);
			return;
		}
		if(Game.panelKind == 3) {
			Game.panelDirty = 255;
			paintSliderDialog(graphics);
			return;
		}
		if(Game.panelKind == 4) {
			paintStatsPanel(graphics);
			return;
		}
		final int depth = Game.menuDepth;
		final int menu = Game.menuPath[depth];
		final int length = Game.menuItems[menu].length;
		final int first = Game.menuOffsets[depth];
		int last;
		if(length < 10) {
			last = first + length;
		}
		else {
			last = first + 10;
		}
		Game.menuWidth = 0;
		int price = -1;
		for(int i = first; i < last; ++i) {
			// price comes from the item that set the widest width, so the width leaves room for
			// that item's price text.
			Game.smallFont.measure(Game.encode(Game.getText(Game.menuItems[menu][i])));
			if(Sprite.textWidth > Game.menuWidth) {
				Game.menuWidth = Sprite.textWidth + 20;
				price = getItemCost(menu, i);
			}
		}
		if(Game.menuDepth > 0) {
			Game.smallFont.measure(Game.encode(new StringBuffer().append("$").append(price).toString()));
			Game.menuWidth += Sprite.textWidth;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 32, Game.menuWidth + 15, 149);
		for(int i = first; i < last; ++i) {
			int rowY;
			if(depth == Game.menuDepth) {
				// On the active level, rows are 16 pixels apart and shift by menuSlide *
				// menuSlideStep while sliding. Inactive levels use a 12-pixel pitch.
				rowY = (i - first) * 16 + 1 + Game.menuSlide * Game.menuSlideStep;
				if(Game.menuSlide > 0 && Game.menuSlideStep > 0) {
					rowY -= 12;
				}
			}
			else {
				rowY = (i - first) * 12;
			}
			if(menu == 9) {
				Game.smallFont.measure(Game.encode(Game.getText(Game.menuItems[menu][i])));
				int color = 16777215;
				if(i == Game.menuCursor) {
					color = 15771154;
				}
				graphics.setColor(color);
				graphics.fillRect(0, rowY + 32, Sprite.textWidth + 15, 12);
				Game.smallFont.drawString(Game.getText(Game.menuItems[menu][i]), 5, rowY + 32 + 6, 6);
			}
			else {
				boolean locked = false;
				boolean showPrice = false;
				final int type;
				if((type = Game.menuItems[menu][i] - 189) >= 0 && type < 36) {
					if(isItemLocked(Game.menuItems[menu][i], type)) {
						locked = true;
					}
				}
				else {
					// Items outside the type range are treated as submenus: the text id minus 57
					// names the menu they open. Such an item is greyed when every entry of that
					// menu is locked.
					if(isMenuLocked(Game.menuItems[menu][i] - 58 + 1)) {
						locked = true;
					}
					if(i == Game.menuMarks[depth]) {
						showPrice = true;
					}
				}
				Game.smallFont.measure(Game.encode(Game.getText(Game.menuItems[menu][i])));
				int color = 16777215;
				Game.smallFont.setColor(0);
				if(i == Game.menuCursor) {
					showPrice = true;
					color = 15771154;
				}
				if(locked) {
					Game.smallFont.setColor(5);
				}
				// While menuBlink is set, only the cursor row is redrawn, alternating between
				// highlight and white with blinkTimer.
				if(Game.menuBlink == 0) {
					graphics.setColor(color);
					graphics.fillRect(0, rowY + 32, Game.menuWidth + 15, 12);
					Game.smallFont.drawString(Game.getText(Game.menuItems[menu][i]), 2, rowY + 32 + 6, 6);
					final int itemPrice = getItemCost(menu, i);
					if(Game.menuDepth > 0 && showPrice && !locked && itemPrice != -1) {
						Game.smallFont.drawString(new StringBuffer().append("$").append(itemPrice).toString(), Game.menuWidth + 15 - 2, rowY + 32 + 6, 10);
					}
				}
				else if(i == Game.menuCursor) {
					graphics.setColor(((Game.blinkTimer & 1) == 0) ? 15771154 : 16777215);
					graphics.fillRect(0, rowY + 32, Game.menuWidth + 15, 12);
					Game.smallFont.drawString(Game.getText(Game.menuItems[menu][i]), 2, rowY + 32 + 6, 6);
				}
			}
		}
		Game.smallFont.setColor(0);
		Game.panelDirty = 0;
	}

	/**
	 * Draws the alert icons of selectedZone centred on x and boxes the one equal to selectedAlert.
	 * With two or more icons, arrow frames on both sides bob outward 0..5 pixels. frameCount 14
	 * gives phase 7 in cycle 1, so the offset is 5 - 1 = 4.
	 */
	public static void paintZoneIcons(final Graphics graphics, final int x, int y) {
		short height = 0;
		int total = 0;
		int count = 0;
		y += 20;
		for(int i = 0; i < 6; ++i) {
			if((Game.zones[Game.selectedZone].alertFlags & 1 << i) != 0) {
				total += Game.sprites[14].getFrameWidth(i) + 4;
				++count;
			}
		}
		total -= 4;
		int drawX = x - total / 2;
		for(int i = 0; i < 6; ++i) {
			if((Game.zones[Game.selectedZone].alertFlags & 1 << i) != 0) {
				final short width = Game.sprites[14].getFrameWidth(i);
				height = Game.sprites[14].getFrameHeight(i);
				Game.sprites[14].drawFrame(i, drawX, y, 0);
				if(i == Game.selectedAlert) {
					graphics.setColor(0);
					graphics.drawRect(drawX - 3, y - height - 1, width + 4, height + 4);
				}
				drawX += width + 4;
			}
		}
		if(count < 2) {
			return;
		}
		final int phase = Game.frameCount >> 1;
		final int cycle = phase / 6;
		int offset = phase % 6;
		if(cycle % 2 == 1) {
			offset = 5 - offset;
		}
		Game.sprites[19].drawFrame(10, x + total / 2 + 10 + offset, y - height / 2, 0);
		Game.sprites[19].drawFrame(10, x - total / 2 - 10 - offset, y - height / 2, 1);
	}

	/**
	 * Resets menu depth, offsets and marks and stores the cell text. It then opens menu 9 in quick
	 * select, menu 10 or 0 when no building is selected, or menu 8 for a building. For zone tiles,
	 * the type recorded and compared with the tutorial is 1, 2 or 3 by zone kind instead of the
	 * codeToIndex type.
	 */
	public static void openContextMenu() {
		Game.menuDepth = 0;
		for(int i = 0; i < 3; ++i) {
			Game.menuOffsets[i] = 0;
			Game.menuMarks[i] = 0;
		}
		Game.cellInfo = describeCell(Game.cursorX, Game.cursorY);
		if(Game.quickSelect) {
			Game.openMenu(9);
		}
		else if(!Game.isBuildingSelected()) {
			if(Game.pendingMenu != 0) {
				Game.openMenu(10);
			}
			else {
				Game.openMenu(0);
			}
		}
		else {
			final short id;
			int type = codeToIndex(id = Game.tileId(Game.tiles[Game.tileAt(Game.cursorX, Game.cursorY) >> 1]));
			if(Game.isIndustrialTile(id)) {
				type = 3;
			}
			if(Game.isResidentialTile(id)) {
				type = 1;
			}
			if(Game.isCommercialTile(id)) {
				type = 2;
			}
			Game.recordAction(4, type, 1, true);
			if(Game.tutorialActive && Game.getTutorialValue(0) == 7 && Game.getTutorialValue(2) == type) {
				Game.advanceTutorial(0);
			}
			Game.openMenu(8);
		}
		Game.menuSpeed = 5;
		// The menu starts scrolled by -(30 / menuSpeed), which is -6 at speed 5.
		Game.menuScroll = -(30 / Game.menuSpeed);
	}

	/**
	 * Copies nine parameters into entry index and clears value 9, which collectActiveEntries
	 * reads. Value 3 becomes absolute: when value 2 is 0, params[3] is added to the current turn,
	 * so turn 5 and parameter 3 store 8.
	 */
	private static void storeEntry(final int index, final short[] params) {
		Game.setEntryValue(index, 0, params[0]);
		Game.setEntryValue(index, 1, params[1]);
		Game.setEntryValue(index, 2, params[2]);
		if(params[2] == 0) {
			Game.setEntryValue(index, 3, Game.turn + params[3]);
		}
		else {
			Game.setEntryValue(index, 3, params[3]);
		}
		Game.setEntryValue(index, 4, params[4]);
		Game.setEntryValue(index, 5, params[5]);
		Game.setEntryValue(index, 6, params[6]);
		Game.setEntryValue(index, 7, params[7]);
		Game.setEntryValue(index, 8, params[8]);
		Game.setEntryValue(index, 9, 0);
	}

	/**
	 * Applies one effect code with amount. Codes 1 to 3 add to resources and 11 adds to money.
	 * Code 13 scales housing zone values by amount percent, 16 grows shop capacity by a percentage
	 * of stock, 17 adjusts the rating, and 18 to 26 scale zone stat effect - 18. Code 0 and
	 * unknown codes do nothing.
	 */
	public static void applyEffect(final int effect, final int amount) {
		if(effect == 0) {
			return;
		}
		if(effect <= 3) {
			Game.resources[effect] += amount;
			return;
		}
		switch(effect) {
		case 11:
			Game.money += amount;
			return;
		case 13:
			for(int i = 0; i < Game.zoneCount; ++i) {
				if(Game.zones[i].kind == 1) {
					Game.zones[i].value += Game.zones[i].value * amount / 100;
				}
			}
			break;
		case 14: {
			// amount packs an index and a signed percent as index*100 + percent. -1205 selects
			// index 12 and -5 percent, because Java's % keeps the sign. So prices[12] changes by
			// basePrices[12] * -5 / 100.
			final int index = Math.abs(amount) / 100;
			final int percent = Game.sign(amount) * Math.abs(amount) % 100;
			Game.maintenance[index] += Game.baseMaintenance[index] * percent / 100;
			return;
		}
		case 15: {
			final int index = Math.abs(amount) / 100;
			final int percent = Game.sign(amount) * Math.abs(amount) % 100;
			Game.prices[index] += Game.basePrices[index] * percent / 100;
			return;
		}
		case 16:
			for(int i = 0; i < 6; ++i) {
				Game.shopCapacity[i] += Game.shopStock[i] * amount / 100;
			}
			break;
		case 17:
			Game.adjustRating(amount);
			break;
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26: {
			final int stat = effect - 18;
			for(int i = 0; i < Game.zoneCount; ++i) {
				Game.zones[i].stats[stat] += Game.zones[i].stats[stat] * amount / 100;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the event panel: the title in the large font with the body wrapped below it. Stage 0
	 * adds two choices with bullets, stage 1 plays an animation at half speed and then adds a
	 * frame, and stage 2 shows the final frames.
	 */
	public static void paintEventDialog(final Graphics graphics) {
		Game.paintBackground(graphics);
		graphics.setClip(0, 32, 176, 175);
		paintPanelFrame(graphics, 29, 10064346, 0, 32, 176, 175, false);
		Game.largeFont.setColor(2);
		final String title = Game.getText(Game.getEntryValue(Game.eventId, 0));
		Game.largeFont.wrap(Game.encode(title), 169);
		Game.largeFont.drawWrapped(Game.encode(title), Sprite.lineData, 88, 53, 0, -1, 17);
		final int y = 53 + (Sprite.lineData[0] * (Game.largeFont.lineGap + Game.largeFont.lineHeight) + 4);
		final int body = Game.getEntryValue(Game.eventId, 1);
		Game.smallFont.setColor(0);
		final int lineGap = Game.smallFont.lineGap;
		final int charGap = Game.smallFont.charGap;
		Game.smallFont.lineGap = 2;
		Game.smallFont.charGap = 1;
		Game.smallFont.wrap(Game.encode(Game.getText(body)), 169);
		Game.smallFont.drawWrapped(Game.encode(Game.getText(body)), Sprite.lineData, 88, y, 0, -1, 17);
		if(Game.eventStage == 0) {
			Game.smallFont.setColor(0);
			Game.smallFont.drawString(Game.getText(31), 58, 182, 17);
			Game.smallFont.drawString(Game.getText(32), 118, 182, 17);
			Game.drawBullet(graphics, 56, 192, 5, Game.choice);
			Game.drawBullet(graphics, 116, 192, 5, !Game.choice);
		}
		if(Game.eventStage == 1) {
			Game.sprites[21].drawAnimationFrame(0, Game.clamp(Game.eventTimer / 2, 0, Game.sprites[21].getAnimationLength(0) - 1), 171, 202, 0);
			if(Game.eventTimer >= Game.sprites[21].getAnimationLength(0) * 2) {
				Game.sprites[21].drawFrame(2, 10, 197, 0);
			}
		}
		if(Game.eventStage == 2) {
			Game.sprites[21].drawFrame(6, 171, 202, 0);
			Game.sprites[21].drawFrame(2, 10, 197, 0);
		}
		Game.smallFont.lineGap = lineGap;
		Game.smallFont.charGap = charGap;
		Game.panelDirty = 0;
	}

	/**
	 * For each goal whose value 0 is 0, stores in value 4 how many following goals have a non-zero
	 * value 0. With value 0 entries 0, 5, 1, 2, 0, 3, the first header gets 3 items and the second
	 * gets 1. Goal 1 then starts with a blink count of 14, which drawGoalsPanel counts down.
	 */
	private static void countGoalItems() {
		for(int i = 0; i < Game.goalCount; ++i) {
			if(Game.getGoalValue(i, 0) == 0) {
				int count = 0;
				for(int j = i + 1; j < Game.goalCount && Game.getGoalValue(j, 0) != 0; ++j) {
					++count;
				}
				Game.setGoalValue(i, 4, count);
			}
		}
		Game.setGoalValue(1, 7, 14);
	}

	/**
	 * Adds up the wrapped heights of the current goal's items, each followed by a 4-pixel gap.
	 * Unless showAll is set, it stops after the first unfinished item, as drawGoalsPanel does. The
	 * last gap is dropped and 1 is added, so a goal with no items gives -3.
	 */
	public static int measureGoalItemsHeight() {
		int height = 0;
		final boolean showAll = Game.getCurrentGoalValue(2) == 1;
		final int count;
		if((count = Game.getCurrentGoalValue(4)) > 0) {
			final int lineGap = Game.smallFont.lineGap;
			for(int i = 1; i <= count; ++i) {
				final int done = Game.getGoalValue(Game.goalIndex + i, 6);
				Game.smallFont.lineGap = 2;
				Game.smallFont.wrap(Game.encode(Game.getGoalText(Game.goalIndex + i)), 141);
				height += Sprite.lineData[0] * (Game.smallFont.lineHeight + Game.smallFont.lineGap) - Game.smallFont.lineGap + 4;
				if(!showAll && done == 0) {
					break;
				}
			}
			Game.smallFont.lineGap = lineGap;
		}
		height -= 4;
		++height;
		return height;
	}

	/**
	 * Draws the current goal and its items in a 92-pixel clip from y 69, scrolled by dialogScroll,
	 * with arrow frames when the content is taller than 92. A non-zero value 7 is a blink
	 * countdown: bullets and text toggle on odd frames, the count drops by one per paint, and
	 * panelDirty stays set so painting continues until it reaches 0.
	 */
	public static void drawGoalsPanel(final Graphics graphics) {
		if(!Game.goalsVisible) {
			return;
		}
		if(Game.panelDirty != 0) {
			Game.panelDirty = 0;
			Game.paintBackground(graphics);
			paintPanelFrame(graphics, 25, 10064346, 0, 32, 176, 149, false);
			Game.smallFont.setColor(0);
			int y = 69;
			if(Game.dialogScroll != -1) {
				y = 69 - Game.dialogScroll;
			}
			graphics.setClip(0, 69, 176, 92);
			final int blink = Game.getCurrentGoalValue(7);
			if(Game.getCurrentGoalValue(6) != 0 && (blink == 0 || (Game.frameCount & 0x1) != 0x0)) {
				Game.drawBullet(graphics, 8, y, 10, true);
			}
			else {
				Game.drawBullet(graphics, 8, y, 10, false);
			}
			if(blink != 0) {
				Game.setGoalValue(Game.goalIndex, 7, blink - 1);
			}
			final int listHeight = measureGoalItemsHeight();
			final int titleText = Game.getCurrentGoalValue(1);
			Game.smallFont.lineGap = 2;
			Game.smallFont.wrap(Game.encode(Game.getText(titleText)), 136);
			final int titleHeight = Sprite.lineData[0] * (Game.smallFont.lineHeight + Game.smallFont.lineGap) - Game.smallFont.lineGap + 8;
			graphics.setClip(0, 0, 176, 220);
			if(listHeight + titleHeight >= 92) {
				if(Game.dialogScroll > 0) {
					Game.sprites[20].drawFrame(1, 88, 66, 0);
				}
				if(Game.dialogScroll != -1 && listHeight + titleHeight - Game.dialogScroll > 92) {
					Game.sprites[20].drawFrame(0, 88, 164, 0);
				}
			}
			graphics.setClip(0, 69, 176, 92);
			Game.smallFont.drawWrapped(Game.encode(Game.getText(titleText)), Sprite.lineData, 30, y, 0, -1, 20);
			int itemY = y + titleHeight;
			final boolean showAll = Game.getCurrentGoalValue(2) == 1;
			if(blink != 0) {
				Game.panelDirty = 255;
			}
			final int count;
			if((count = Game.getCurrentGoalValue(4)) > 0) {
				for(int i = 1; i <= count; ++i) {
					final int itemBlink = Game.getGoalValue(Game.goalIndex + i, 7);
					final int done;
					if((done = Game.getGoalValue(Game.goalIndex + i, 6)) != 0 && (itemBlink == 0 || (Game.frameCount & 0x1) != 0x0)) {
						Game.drawBullet(graphics, 15, itemY, 5, true);
					}
					else {
						Game.drawBullet(graphics, 15, itemY, 5, false);
					}
					final String s = Game.getGoalText(Game.goalIndex + i);
					Game.smallFont.wrap(Game.encode(s), 141);
					if(itemBlink == 0 || done == 1 || (done == 0 && (Game.frameCount & 0x1) == 0x0)) {
						Game.smallFont.drawWrapped(Game.encode(s), Sprite.lineData, 30, itemY, 0, -1, 20);
					}
					itemY += Sprite.lineData[0] * (Game.smallFont.lineHeight + Game.smallFont.lineGap) - Game.smallFont.lineGap + 4;
					if(itemBlink != 0) {
						Game.setGoalValue(Game.goalIndex + i, 7, itemBlink - 1);
						Game.panelDirty = 255;
						// Without showAll, a blinking item passes a fresh 14-paint blink to the
						// next item and the loop stops, so the items appear one at a time.
						if(!showAll) {
							if(i < count) {
								Game.setGoalValue(Game.goalIndex + i + 1, 7, 14);
							}
							break;
						}
					}
					if(!showAll && done == 0) {
						break;
					}
				}
			}
			Game.setSoftKeys(0, 7);
		}
		graphics.setClip(0, 32, 176, 149);
	}

	/**
	 * Draws the digit keys the tutorial still expects around the cursor: mode 5 shows 2, 8, 4 and
	 * 6, and mode 6 shows 1, 3, 7 and 9. Each digit is hidden once its bits are set in
	 * tutorialKeys. Nothing is drawn when frameCount is a multiple of blinkPeriod, so the hints
	 * blink.
	 */
	public static void drawArrowHints() {
		if(Game.frameCount % Game.blinkPeriod == 0) {
			return;
		}
		final int x = Game.cursorX - Game.viewX + 12;
		final int y = Game.cursorY + 32 - Game.viewY + 6;
		Game.menuFont.setColor(0);
		switch(Game.tutorialMode) {
		case 5: {
			if((Game.tutorialKeys & 0x404) == 0x0) {
				Game.menuFont.drawString("2", x, y - 12 - 1, 33);
			}
			if((Game.tutorialKeys & 0x900) == 0x0) {
				Game.menuFont.drawString("8", x, y + 12 + 1, 17);
			}
			if((Game.tutorialKeys & 0x1010) == 0x0) {
				Game.menuFont.drawString("4", x - 12 - 1, y, 10);
			}
			if((Game.tutorialKeys & 0x2040) == 0x0) {
				Game.menuFont.drawString("6", x + 12 + 1, y, 6);
				break;
			}
			break;
		}
		case 6: {
			if((Game.tutorialKeys & 0x2) == 0x0) {
				Game.menuFont.drawString("1", x - 12 - 1, y - 12 - 1, 3);
			}
			if((Game.tutorialKeys & 0x8) == 0x0) {
				Game.menuFont.drawString("3", x + 12 + 1, y - 12 - 1, 3);
			}
			if((Game.tutorialKeys & 0x80) == 0x0) {
				Game.menuFont.drawString("7", x - 12 - 1, y + 12 + 1, 3);
			}
			if((Game.tutorialKeys & 0x200) == 0x0) {
				Game.menuFont.drawString("9", x + 12 + 1, y + 12 + 1, 3);
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the end report and a score of (timeLimits[level] - elapsed) + buildCount + spent/10000
	 * + money/10000 + visitorCount + population/100 - eventCount/100. For example, 20 turns left,
	 * 30 builds, 50000 spent, 120000 money, 4 visitors, 900 people and no events give 20 + 30 + 5
	 * + 12 + 4 + 9 = 80.
	 */
	public static void paintReport(final Graphics graphics) {
		Game.setSoftKeys(0, 7);
		if(Game.panelDirty != 0) {
			Game.paintBackground(graphics);
			paintPanelFrame(graphics, 380, 15771154, 12, 33, 152, 147, false);
			Game.smallFont.lineGap = 2;
			int y = Game.drawReportLine(379, Game.elapsed, 63, "", new StringBuffer().append(" ").append(Game.getText(382)).toString());
			int score = 0 + (Game.timeLimits[Game.level] - Game.elapsed);
			y = Game.drawReportLine(377, Game.buildCount, y, "", "");
			score += Game.buildCount;
			y = Game.drawReportLine(383, Game.spent, y, "$", "");
			score += Game.spent / 10000;
			y = Game.drawReportLine(384, Game.money, y, "$", "");
			score += Game.money / 10000;
			y = Game.drawReportLine(385, Game.visitorCount, y, "", "");
			score += Game.visitorCount;
			y = Game.drawReportLine(378, Game.population, y, "", "");
			score += Game.population / 100;
			y = Game.drawReportLine(386, Game.eventCount, y, "", "");
			score -= Game.eventCount / 100;
			y += 2;
			Game.largeFont.setColor(2);
			Game.largeFont.drawString(new StringBuffer().append(Game.getText(387)).append(": ").append(score).toString(), 88, y, 17);
			Game.panelDirty = 0;
		}
	}

	/**
	 * Reads the level script record by record. Each record has a length byte, then little-endian
	 * 16-bit words: kind, an unused word, x, y, and length - 4 parameters; a zero length skips one
	 * byte. Length 6 therefore means 13 bytes and 2 parameters, and parameters past those read are
	 * zeroed. Game mode 1 keeps only road and category-3 tiles and the view. levelData is dropped
	 * at the end.
	 */
	private static void parseLevelScript() {
		Game.clearGoals();
		Game.clearEntries();
		final short[] params = new short[10];
		int pos = 0;
		if(Game.levelData == null) {
			return;
		}
		while(pos < Game.levelData.length) {
			final int length;
			if((length = Game.levelData[pos++] & 0xFF) == 0) {
				continue;
			}
			final short kind = (short)((Game.levelData[pos++] & 0xFF) + ((Game.levelData[pos++] & 0xFF) << 8));
			// two unused bytes
			pos += 2;
			final short x = (short)((Game.levelData[pos++] & 0xFF) + ((Game.levelData[pos++] & 0xFF) << 8));
			final short y = (short)((Game.levelData[pos++] & 0xFF) + ((Game.levelData[pos++] & 0xFF) << 8));
			int k;
			for(k = 0; k < length - 4; ++k) {
				params[k] = (short)((Game.levelData[pos++] & 0xFF) + ((Game.levelData[pos++] & 0xFF) << 8));
			}
			while(k < 10) {
				params[k++] = 0;
			}
			switch(kind) {
			case 1: {
				final short id = tileCode(params[0], params[1]);
				final short category = params[0];
				final short index = params[1];
				if(Game.gameMode == 1 && category != 6 && category != 3) {
					continue;
				}
				int offset = 0;
				int size = 1;
				if(Game.isMediumTile(id)) {
					offset = 12;
					size = 2;
				}
				else if(Game.isLargeTile(id)) {
					offset = 24;
					size = 3;
				}
				// This inverts setTile's screen position. x 36 and y 72 for a medium building
				// give column (36+12)/12 = 4 and row (72-12)/6 = 10.
				final int column = (x + offset) / 12;
				final int row = (y - 12) / 6;
				final int tile = row * Game.mapWidth + column;
				// Only non-zone categories update typeCounts, categoryCounts and the landmark
				// flags. Zone categories 0 to 2 skip single-cell ids and add a zone block at the
				// level findZoneLevel finds.
				if(category != 0 && category != 1 && category != 2) {
					final int type;
					if((type = codeToIndex(id)) != -1) {
						++Game.typeCounts[type];
						final int categoryIndex;
						if((categoryIndex = getCategoryIndex(type)) != -1) {
							++Game.categoryCounts[categoryIndex];
						}
						if(type == 32) {
							Game.landmarkBuilt = true;
						}
						if(type == 21) {
							Game.monumentBuilt = true;
						}
					}
				}
				else {
					if(size == 1) {
						continue;
					}
					int zoneKind = 0;
					int level = 0;
					switch(category) {
					case 0:
						zoneKind = 1;
						level = findZoneLevel(index, 1);
						break;
					case 1:
						zoneKind = 3;
						level = findZoneLevel(index, 3);
						break;
					case 2:
						zoneKind = 2;
						level = findZoneLevel(index, 2);
						break;
					default:
						break;
					}
					addZoneBlock(zoneKind, column, row, size, level);
				}
				if(size == 1) {
					setTile(tile, id);
					continue;
				}
				fillArea(tile, id, size);
				continue;
			}
			case 3:
				if(Game.gameMode == 1) {
					continue;
				}
				if(!Game.tutorialActive) {
					Game.enableTutorial();
				}
				// At most 40 tutorial steps are kept. Positions are stored as params[0] / 24 and
				// params[1] / 12, and value 3 holds the tile index that setTile compares with the
				// placed tile.
				if(Game.tutorialStepCount == 40) {
					continue;
				}
				Game.setTutorialValue(Game.tutorialStepCount, 5, params[0] / 24);
				Game.setTutorialValue(Game.tutorialStepCount, 6, params[1] / 12);
				Game.setTutorialValue(Game.tutorialStepCount, 0, params[2]);
				Game.setTutorialValue(Game.tutorialStepCount, 1, params[3]);
				Game.setTutorialValue(Game.tutorialStepCount, 2, params[4]);
				Game.setTutorialValue(Game.tutorialStepCount, 4, params[5]);
				Game.setTutorialValue(Game.tutorialStepCount, 3, x / 12 + y / 6 * Game.mapWidth);
				++Game.tutorialStepCount;
				continue;
			case 4:
				if(Game.gameMode == 1 || Game.goalCount == 40) {
					continue;
				}
				Game.setGoalValue(Game.goalCount, 0, params[0]);
				Game.setGoalValue(Game.goalCount, 1, params[1]);
				Game.setGoalValue(Game.goalCount, 2, params[2]);
				Game.setGoalValue(Game.goalCount, 3, params[3]);
				Game.setGoalValue(Game.goalCount, 4, 0);
				Game.setGoalValue(Game.goalCount, 5, 0);
				Game.setGoalValue(Game.goalCount, 6, 0);
				Game.setGoalValue(Game.goalCount, 7, 0);
				++Game.goalCount;
				continue;
			case 5: {
				if(Game.gameMode == 1) {
					continue;
				}
				int size;
				int offset;
				if(params[0] == 0) {
					size = 2;
					offset = 12;
				}
				else {
					size = 3;
					offset = 24;
				}
				int zoneKind = 0;
				switch(params[1]) {
				case 0:
					zoneKind = 1;
					break;
				case 1:
					zoneKind = 3;
					break;
				case 2:
					zoneKind = 2;
					break;
				default:
					break;
				}
				addZoneBlock(zoneKind, (x + offset) / 12, (y - 12) / 6, size, params[2]);
				continue;
			}
			case 6:
				if(Game.gameMode == 1 || Game.entryCount == 30) {
					continue;
				}
				storeEntry(Game.entryCount, params);
				++Game.entryCount;
				continue;
			case 8:
				Game.viewX = x;
				Game.viewY = y;
				// The cursor target is the view origin plus (88, 74), snapped to a cell by
				// setTargetCell.
				Game.x = Game.viewX + 88;
				Game.y = Game.viewY + 74;
				setTargetCell(Game.x, Game.y, 1);
				continue;
			default:
				continue;
			}
		}
		Game.levelData = null;
		countGoalItems();
		Game.finishLevelLoad();
	}

	/**
	 * Same record layout as parseLevelScript, but only kind 6 entries are kept. Parsing stops once 30
	 * entries exist.
	 */
	private static void loadPlacements(final byte[] data) {
		int pos = 0;
		final short[] params = new short[10];
		Game.clearEntries();
		while(pos < data.length) {
			final int length;
			if((length = (data[pos++] & 0xFF)) == 0) {
				continue;
			}
			final short kind = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			// skip the unused bytes and the position
			pos += 6;
			int j;
			for(j = 0; j < length - 4; ++j) {
				params[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			}
			while(j < 10) {
				params[j++] = 0;
			}
			if(kind == 6) {
				if(Game.entryCount == 30) {
					return;
				}
				storeEntry(Game.entryCount, params);
				++Game.entryCount;
			}
		}
	}

	/**
	 * Returns the level (1 to 6) whose tile lists contain the id base + index for the zone kind,
	 * searching 6 levels of 3 lists each. It returns 0 when nothing is found or the kind is
	 * unknown. The bases 46, 141 and 64 are the first ids of tileCategory's categories 0, 2 and 1.
	 */
	private static int findZoneLevel(final int index, final int kind) {
		short[][][] table = null;
		int base = 0;
		switch(kind) {
		case 1: {
			table = Zone.housingTiles;
			base = 46;
			break;
		}
		case 2: {
			table = Zone.shopTiles;
			base = 141;
			break;
		}
		case 3: {
			table = Zone.factoryTiles;
			base = 64;
			break;
		}
		default:
			break;
		}
		if(table != null) {
			for(int i = 0; i < 6; ++i) {
				for(int j = 0; j < 3; ++j) {
					for(int k = 0; k < table[i][j].length; ++k) {
						if(table[i][j][k] - base == index) {
							return i + 1;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Creates zone zoneCount with a size-by-size block, marks its tiles through markTiles, and
	 * starts its value at the level's capacity times tile count, with stock 0 and a random timer
	 * offset. zoneCount is incremented last. level must be at least 1, because it indexes the
	 * tables at level - 1.
	 */
	private static void addZoneBlock(final int kind, final int column, final int row, final int size, final int level) {
		Game.zones[Game.zoneCount] = new Zone(size);
		final int x = column * 12;
		final int y = row * 6;
		Game.zones[Game.zoneCount].kind = (byte)kind;
		// A negative height makes markTiles run j from -size + 1 up to 0, so the block extends
		// upward from the given cell.
		markTiles(x, y, size, -size, true);
		switch(kind) {
		case 1: {
			Game.zones[Game.zoneCount].value = Game.residentCapacity[level - 1] * Game.zones[Game.zoneCount].tileCount;
			break;
		}
		case 2: {
			Game.zones[Game.zoneCount].value = Game.shopStock[level - 1] * Game.zones[Game.zoneCount].tileCount;
			break;
		}
		case 3: {
			Game.zones[Game.zoneCount].value = Game.factoryCapacity[level - 1] * Game.zones[Game.zoneCount].tileCount;
			break;
		}
		default:
			break;
		}
		Game.zones[Game.zoneCount].level = level;
		Game.zones[Game.zoneCount].stock = 0;
		Game.zones[Game.zoneCount].timer += Game.random(Game.randomLimit());
		++Game.zoneCount;
	}

	/**
	 * Adds each cell of a width-by-height block around the tile at (x, y) to the zone in slot
	 * zoneCount and records that zone in zoneMap. A negative extent becomes the range extent + 1
	 * up to 0. With the isAreaFree cell step on a 40-wide map, j = -1 and i = 1 from origin 400
	 * give 400 - 41 - 39 = 320.
	 */
	private static void markTiles(final int x, final int y, final int width, final int height, final boolean mark) {
		int startColumn = 0;
		int startRow = 0;
		int endColumn = width;
		int endRow = height;
		final int origin = Game.tileAt(x, y);
		if(endColumn < 0) {
			startColumn = width + 1;
			endColumn = 1;
		}
		if(endRow < 0) {
			startRow = height + 1;
			endRow = 1;
		}
		for(int i = startColumn; i < endColumn; ++i) {
			for(int j = startRow; j < endRow; ++j) {
				if(origin + j * (Game.mapWidth + 1) + i * (1 - Game.mapWidth) >= 0 && mark) {
					Game.zones[Game.zoneCount].addTile((short)(origin + j * (Game.mapWidth + 1) + i * (1 - Game.mapWidth)));
					Game.zoneMap[origin + j * (Game.mapWidth + 1) + i * (1 - Game.mapWidth) >> 1][0] = (short)Game.zoneCount;
				}
			}
		}
	}

	/**
	 * Repaints the soft-key labels when softKeysDirty is set and the state is not 0. States 1, 2,
	 * 8, 9 and 17 skip the 13-pixel bar background, and state 17 draws the labels on button frames
	 * from sprites[26]. The clip and Sprite's graphics target are reset to the full screen
	 * afterwards.
	 */
	public static void paintHud(final Graphics graphics) {
		if(Game.softKeysDirty && Game.state != 0) {
			Sprite.setGraphics(graphics);
			if(Game.state != 2 && Game.state != 0 && Game.state != 1 && Game.state != 8 && Game.state != 9 && Game.state != 17) {
				graphics.setClip(0, 207, 176, 13);
				graphics.setColor(8943832);
				graphics.fillRect(0, 207, 176, 13);
				graphics.setColor(0);
				graphics.drawLine(0, 207, 176, 207);
			}
			Game.smallFont.setColor(0);
			if(Game.leftSoftKey != 0) {
				if(Game.state == 17) {
					final short width = Game.sprites[26].getFrameWidth(1);
					final short height = Game.sprites[26].getFrameHeight(1);
					Game.sprites[26].drawFrame(1, 1, 219, 0);
					Game.smallFont.drawString(Game.getText(Game.leftSoftKey), width / 2 - 1 + 2, 219 - height / 2, 3);
				}
				else {
					Game.smallFont.drawString(Game.getText(Game.leftSoftKey), 1, 219, 36);
				}
			}
			if(Game.rightSoftKey != 0) {
				if(Game.state == 17) {
					final short width = Game.sprites[26].getFrameWidth(1);
					final short height = Game.sprites[26].getFrameHeight(1);
					Game.sprites[26].drawFrame(1, 176 - width - 1, 219, 0);
					Game.smallFont.drawString(Game.getText(Game.rightSoftKey), 176 - width / 2 - 1, 219 - height / 2, 3);
				}
				else {
					Game.smallFont.drawString(Game.getText(Game.rightSoftKey), 175, 219, 40);
				}
			}
			Game.softKeysDirty = false;
			graphics.setClip(0, 0, 176, 220);
			Sprite.setGraphics(Game.screenGraphics);
			return;
		}
	}

	/**
	 * Grows the dirty rectangle, kept in 24x12-pixel blocks with -1 meaning unset, to cover a
	 * pixel area that overlaps the 10x14-block view. Nothing is marked in state 8. For x 50, y 30,
	 * width 20 and height 10 the area is left 2, top 2, right 3 and bottom 4.
	 */
	public static void markDirtyArea(final int x, final int y, final int width, final int height) {
		if(Game.state == 8) {
			return;
		}
		if(x <= (Game.viewBlockX + 10) * 24 && x + width >= Game.viewBlockX * 24 && y <= (Game.viewBlockY + 14) * 12 && y + height >= Game.viewBlockY * 12) {
			int left = x / 24;
			int top = y / 12;
			final int right = 1 + (x + width) / 24;
			final int bottom = 1 + (y + height) / 12;
			if(left < 0) {
				left = 0;
			}
			if(top < 0) {
				top = 0;
			}
			if(Game.dirtyLeft == -1 || left < Game.dirtyLeft) {
				Game.dirtyLeft = left;
			}
			if(Game.dirtyTop == -1 || top < Game.dirtyTop) {
				Game.dirtyTop = top;
			}
			if(Game.dirtyRight == -1 || right > Game.dirtyRight) {
				Game.dirtyRight = right;
			}
			if(Game.dirtyBottom == -1 || bottom > Game.dirtyBottom) {
				Game.dirtyBottom = bottom;
			}
			return;
		}
	}

	/**
	 * Redraws a rectangle of blocks, clipped to the view, into the wrapping 240x168 buffer of
	 * 10x14 blocks, then flushes the part of the buffer it touched. A block's buffer position is
	 * its position plus the buffer-to-view offset, modulo the buffer size.
	 */
	public static void drawTiles(int column, int row, final int width, final int height) {
		int right = column + width;
		int bottom = row + height;
		if(column < Game.viewBlockX) {
			column = Game.viewBlockX;
		}
		if(right > Game.viewBlockX + 10) {
			right = Game.viewBlockX + 10;
		}
		if(row < Game.viewBlockY) {
			row = Game.viewBlockY;
		}
		if(bottom > Game.viewBlockY + 14) {
			bottom = Game.viewBlockY + 14;
		}
		if(column < right && row < bottom) {
			Game.prepareRegion(column, row, right - column, bottom - row);
			Game.bufferGraphics.setClip(0, 0, 240, 168);
			Sprite.setGraphics(Game.bufferGraphics);
			int block = row * Game.blockCols;
			final int bufferX = (column + (Game.bufferBlockX - Game.viewBlockX)) % 10 * 24;
			final int bufferY = (row + (Game.bufferBlockY - Game.viewBlockY)) % 14 * 12;
			// the buffer wraps around, so coordinates past its size start over at zero
			if(width == 1) {
				int drawY = bufferY;
				for(int r = row; r < bottom; ++r) {
					if(drawY >= 168) {
						drawY -= 168;
					}
					drawTileAt(column + block, bufferX, drawY);
					block += Game.blockCols;
					drawY += 12;
				}
			}
			else if(height == 1) {
				int drawX = bufferX;
				for(int col = column; col < right; ++col) {
					if(drawX >= 240) {
						drawX -= 240;
					}
					drawTileAt(col + block, drawX, bufferY);
					drawX += 24;
				}
			}
			else {
				int drawX = bufferX;
				for(int col = column; col < right; ++col) {
					if(drawX >= 240) {
						drawX -= 240;
					}
					int rowBlock = block;
					int drawY = bufferY;
					for(int r = row; r < bottom; ++r) {
						if(drawY >= 168) {
							drawY -= 168;
						}
						drawTileAt(col + rowBlock, drawX, drawY);
						rowBlock += Game.blockCols;
						drawY += 12;
					}
					drawX += 24;
				}
			}
			final int left = (column + Game.bufferBlockX - Game.viewBlockX) % 10;
			final int rightEdge = (right - 1 + Game.bufferBlockX - Game.viewBlockX) % 10 + 1;
			final int top = (row + Game.bufferBlockY - Game.viewBlockY) % 14;
			final int bottomEdge = (bottom - 1 + Game.bufferBlockY - Game.viewBlockY) % 14 + 1;
			// left < rightEdge means the columns do not wrap. With left 8 and rightEdge 2, columns
			// 8..9 and 0..1 are flushed separately, and the rows are handled the same way, giving
			// up to four rectangles.
			if(left < rightEdge) {
				if(top < bottomEdge) {
					Game.flushRegion(left, top, rightEdge - left, bottomEdge - top);
				}
				else {
					Game.flushRegion(left, top, rightEdge - left, 14 - top);
					Game.flushRegion(left, 0, rightEdge - left, bottomEdge);
				}
			}
			else if(top < bottomEdge) {
				Game.flushRegion(left, top, 10 - left, bottomEdge - top);
				Game.flushRegion(0, top, rightEdge, bottomEdge - top);
			}
			else {
				Game.flushRegion(left, top, 10 - left, 14 - top);
				Game.flushRegion(left, 0, 10 - left, bottomEdge);
				Game.flushRegion(0, top, rightEdge, 14 - top);
				Game.flushRegion(0, 0, rightEdge, bottomEdge);
			}
			Sprite.setGraphics(Game.screenGraphics);
			return;
		}
	}

	/**
	 * Copies the wrapping buffer into the 176x149 map area at y 32. 64 is 240 - 176 and 19 is 168
	 * - 149, so an offset above these means the visible span runs past the buffer edge on that
	 * axis. The copy is then split at the wrap, giving one, two or four blits; offsetX 100 copies
	 * 140 columns and then the remaining 36 from the start.
	 */
	public static void drawViewport() {
		final int bufferLeft = Game.bufferBlockX * 24;
		final int bufferTop = Game.bufferBlockY * 12;
		int offsetX = (Game.bufferBlockX - Game.viewBlockX) * 24 + Game.scrollOffsetX;
		int offsetY = (Game.bufferBlockY - Game.viewBlockY) * 12 + Game.scrollOffsetY;
		if(offsetX > 240) {
			offsetX -= 240;
		}
		if(offsetY > 168) {
			offsetY -= 168;
		}
		final boolean unsplitX = !(offsetX >= bufferLeft && offsetX > 64);
		final boolean unsplitY = !(offsetY >= bufferTop && offsetY > 19);
		if(unsplitX) {
			if(unsplitY) {
				Game.blitBuffer(0, 32, 176, 149, 0 - offsetX, 32 - offsetY);
			}
			else {
				final int split = 168 - offsetY;
				Game.blitBuffer(0, 32, 176, split, 0 - offsetX, 32 - offsetY);
				Game.blitBuffer(0, 32 + split, 176, 149 - split, 0 - offsetX, 32 + split);
			}
		}
		else if(unsplitY) {
			final int split = 240 - offsetX;
			Game.blitBuffer(0, 32, split, 149, 0 - offsetX, 32 - offsetY);
			Game.blitBuffer(0 + split, 32, 176 - split, 149, 0 + split, 32 - offsetY);
		}
		else {
			final int splitX = 240 - offsetX;
			final int splitY = 168 - offsetY;
			Game.blitBuffer(0, 32, splitX, splitY, 0 - offsetX, 32 - offsetY);
			Game.blitBuffer(0 + splitX, 32, 176 - splitX, splitY, 0 + splitX, 32 - offsetY);
			Game.blitBuffer(0, 32 + splitY, splitX, 149 - splitY, 0 - offsetX, 32 + splitY);
			Game.blitBuffer(0 + splitX, 32 + splitY, 176 - splitX, 149 - splitY, 0 + splitX, 32 + splitY);
		}
		Game.screenGraphics.setClip(0, 32, 176, 149);
	}

	/**
	 * Draws one background block from sprites[22]. Its frame comes from blockTiles, and a 2-bit
	 * value packed four per byte in blockFlips, highest bits first, is passed to drawFrame. Block
	 * 5 reads byte 1 with shift 6 - 2 = 4. Bit 0 moves x by 24 and bit 1 moves y by 12.
	 */
	private static void drawTileAt(final int block, int x, int y) {
		if(block >= 0 && block < Game.blockCount) {
			final byte frame = Game.blockTiles[block];
			final int flip;
			if(((flip = Game.blockFlips[block >> 2] >> 6 - (block % 4 << 1) & 0x3) & 0x1) != 0x0) {
				x += 24;
			}
			if((flip & 0x2) != 0x0) {
				y += 12;
			}
			Game.sprites[22].drawFrame(frame, x, y, flip);
			return;
		}
	}

	/**
	 * Opens only this level's four entries in /l: the mask sets bits level*4 to level*4 + 3, so
	 * level 2 gives 0xF00, plus bit 28 in game mode 1. The entries are the block frames, a header
	 * of column and row counts, the flip bits and the level script. Cells are 12x6 pixels against
	 * 24x12 blocks, so the map is twice the block count each way: 10x8 blocks give 20x16 = 320
	 * cells.
	 */
	private static void loadLevel(final int level) {
		int parts = 0;
		parts |= 1 << 0 + level * 4 + 2;
		parts |= 1 << 0 + level * 4 + 0;
		parts |= 1 << 0 + level * 4 + 1;
		parts |= 1 << 0 + level * 4 + 3;
		if(Game.gameMode == 1) {
			parts |= 1 << 28;
		}
		Game.openResource("/l", parts);
		Game.blockTiles = Game.getResource(0 + level * 4 + 0);
		final byte[] header = Game.getResource(0 + level * 4 + 1);
		Game.blockFlips = Game.getResource(0 + level * 4 + 2);
		Game.blockCols = (header[0] & 0xFF);
		Game.blockRows = (header[1] & 0xFF);
		Game.blockCount = Game.blockCols * Game.blockRows;
		Game.mapWidth = Game.blockCols * 2;
		Game.mapHeight = Game.blockRows * 2;
		Game.tileCount = Game.mapWidth * Game.mapHeight;
		Game.levelData = Game.getResource(0 + level * 4 + 3);
		if(Game.gameMode == 1) {
			Game.placementData = Game.getResource(60);
		}
		Game.mapDirty = true;
		Game.closeResource();
	}

	/**
	 * Sets or clears bit 0x20000 on menu entries chosen by their low 16 bits. In menu 7, entry 584
	 * depends on the mode, the level and whether all goals are done, and entries 34 and 35 depend
	 * on a saved game. Without a save, entry 35 instead follows levelProgress index 1 in mode 0
	 * and index 2 otherwise. In menu 1, entry 3 gets the bit when Platform.featureEnabled is off.
	 */
	public static void updateUnlocks() {
		if(Game.menuId == 7) {
			for(int i = 1; i < Game.menuEntries.length - 2; ++i) {
				if((Game.menuEntries[i] & 0xFFFF) == 584) {
					if(Game.gameMode != 1 && Game.level < 14 && Game.goalIndex >= Game.goalCount) {
						Game.menuEntries[i] &= ~0x20000;
					}
					else {
						Game.menuEntries[i] |= 0x20000;
					}
					if(Game.level >= 14) {
						Game.menuEntries[i] |= 0x20000;
					}
				}
				if((Game.menuEntries[i] & 0xFFFF) == 34 || (Game.menuEntries[i] & 0xFFFF) == 35) {
					if(Game.hasSavedGame()) {
						Game.menuEntries[i] |= 0x20000;
					}
					else {
						Game.menuEntries[i] &= ~0x20000;
					}
					if((Game.menuEntries[i] & 0xFFFF) == 35 && !Game.hasSavedGame()) {
						final int slot = (Game.gameMode == 0) ? 2 : 3;
						if(Game.levelProgress[slot - 1] == 0) {
							Game.menuEntries[i] |= 0x20000;
						}
						else {
							Game.menuEntries[i] &= ~0x20000;
						}
					}
				}
			}
		}
		else if(Game.menuId == 1 && !Platform.featureEnabled) {
			Game.menuEntries[3] |= 0x20000;
		}
	}

	/**
	 * State 15 has a fixed 16 pages. Otherwise texts 621 to 735 are scanned, and each separator
	 * index is stored in pageStarts after text 620, which opens the first page. The soft keys are
	 * set and the panel is marked dirty.
	 */
	public static void prepareTextPages() {
		Game.pageIndex = 0;
		Game.pageTotal = 0;
		if(Game.state == 15) {
			Game.pageTotal = 16;
		}
		else {
			Game.pageStarts[0] = 620;
			// pages are separated by "*" entries in the text table
			for(int i = 621; i <= 735; ++i) {
				if(Game.getText(i).compareTo("*") == 0) {
					++Game.pageTotal;
					Game.pageStarts[Game.pageTotal] = (short)i;
				}
			}
		}
		Game.setSoftKeys(1, 0);
		Game.panelDirty = 255;
	}

	/**
	 * The left and right masks, the same ones handleCharacterInput uses, step pageIndex and wrap
	 * in both directions. The back mask leaves the screen.
	 */
	public static void handlePageInput() {
		if((Game.keysPressed & 0x1010) != 0x0) {
			--Game.pageIndex;
			if(Game.pageIndex < 0) {
				Game.pageIndex = Game.pageTotal - 1;
			}
			Game.panelDirty = 255;
			return;
		}
		if((Game.keysPressed & 0x2040) != 0x0) {
			++Game.pageIndex;
			if(Game.pageIndex >= Game.pageTotal) {
				Game.pageIndex = 0;
			}
			Game.panelDirty = 255;
			return;
		}
		if((Game.keysPressed & 0x408000) != 0x0) {
			Game.goBack();
			Game.panelDirty = 255;
		}
	}

	/**
	 * State 15 draws page pairs from text 588 + 2*pageIndex, a title and a body, with the body
	 * centred vertically but not above y 30. Other states join the texts between two page starts,
	 * using getSpecialText for text 622 and adding a newline after each text that is not a newline
	 * itself. The font gaps are restored afterwards.
	 */
	public static void paintTextPages(final Graphics g) {
		if(Game.panelDirty == 0) {
			return;
		}
		g.setClip(0, 0, 176, 207);
		g.setColor(16777215);
		g.fillRect(0, 0, 176, 220);
		paintPanelFrame(g, (Game.state == 15) ? 18 : 17, 10064346, 1, 1, 174, 205, false);
		final int lineGap = Game.smallFont.lineGap;
		final int charGap = Game.smallFont.charGap;
		if(Game.state == 15) {
			Game.largeFont.setColor(2);
			Game.largeFont.wrap(Game.encode(Game.getText(588 + 2 * Game.pageIndex)), 162);
			Game.largeFont.drawWrapped(Game.encode(Game.getText(588 + 2 * Game.pageIndex)), Sprite.lineData, 88, 25, 0, -1, 17);
			final int top = 25 + (Game.largeFont.lineHeight + Game.largeFont.lineGap);
			Game.smallFont.lineGap = 2;
			Game.smallFont.charGap = 1;
			Game.smallFont.setColor(0);
			Game.smallFont.wrap(Game.encode(Game.getText(588 + 2 * Game.pageIndex + 1)), 162);
			int textY;
			if((textY = top + (195 - top >> 1) - ((Game.smallFont.lineGap + Game.smallFont.lineHeight) * (Sprite.lineData[0] - 1) >> 1)) < 30) {
				textY = 30;
			}
			Game.smallFont.drawWrapped(Game.encode(Game.getText(588 + 2 * Game.pageIndex + 1)), Sprite.lineData, 7, textY, 0, -1, 20);
		}
		else {
			Game.smallFont.lineGap = 2;
			Game.smallFont.charGap = 1;
			Game.smallFont.setColor(0);
			String s = "";
			for(int i = Game.pageStarts[Game.pageIndex] + 1; i < Game.pageStarts[Game.pageIndex + 1]; ++i) {
				String s2;
				if(i == 622) {
					s2 = Game.getSpecialText(i);
				}
				else {
					s2 = Game.getText(i);
				}
				s = new StringBuffer().append(s).append(s2).toString();
				if(s2.compareTo("\n") != 0) {
					s = new StringBuffer().append(s).append("\n").toString();
				}
			}
			Game.smallFont.wrap(Game.encode(s), 162);
			Game.smallFont.drawWrapped(Game.encode(s), Sprite.lineData, 88, 110, 0, -1, 3);
		}
		Game.smallFont.drawString(new StringBuffer().append(Game.pageIndex + 1).append("/").append(Game.pageTotal).toString(), 88, 200, 3);
		Game.drawArrowButton(g, 12, 199, 7, 255, true);
		Game.drawArrowButton(g, 164, 199, 7, 255, false);
		Game.smallFont.lineGap = lineGap;
		Game.smallFont.charGap = charGap;
		Game.panelDirty = 0;
	}

	/**
	 * The record holds a sound byte, an intro byte, the settings bytes, then three levelProgress
	 * bytes. The defaults set settings 0..2 to 2 and the rest to 0, and clear levelProgress 1 and
	 * 2.
	 */
	private static void loadSettings(final int slot) {
		final byte[] record;
		// a one-byte record means no settings were stored yet
		if((record = readRecord(slot)).length == 1) {
			Game.soundEnabled = true;
			Game.showIntro = true;
			for(int i = 0; i < Game.settings.length; ++i) {
				Game.settings[i] = ((i < 3) ? (byte)2 : (byte)0);
			}
			for(int j = 1; j < 3; ++j) {
				Game.levelProgress[j] = 0;
			}
		}
		else {
			Game.bufferPos = 0;
			Game.soundEnabled = (record[Game.bufferPos++] == 1);
			Game.showIntro = (record[Game.bufferPos++] == 1);
			System.arraycopy(record, Game.bufferPos, Game.settings, 0, Game.settings.length);
			Game.bufferPos += Game.settings.length;
			System.arraycopy(record, Game.bufferPos, Game.levelProgress, 0, 3);
			Game.bufferPos += 3;
		}
	}

	/**
	 * Restores a game from saveBuffer in exactly the order saveGame writes it, so any change to
	 * one must be made in the other too. Tiles are rebuilt with fillArea, zones get their tiles
	 * back into zoneMap, and entries, goals, money, unlocks and bar 0 follow.
	 */
	private static void loadGame() {
		Game.loadTimer = -1L;
		Game.clearActors();
		Game.resetCounters();
		Game.clearOverlay();
		Game.clearTutorial();
		Game.clearZones();
		Game.bufferPos = 0;
		Game.level = Game.saveBuffer[Game.bufferPos++];
		Game.gameMode = Game.saveBuffer[Game.bufferPos++];
		Game.viewX = Game.readShort();
		Game.viewY = Game.readShort();
		Game.x = Game.readShort();
		Game.y = Game.readShort();
		setTargetCell(Game.x, Game.y, 1);
		Game.turn = Game.readShort();
		Game.population = Game.readShort();
		Game.buildCount = Game.readShort();
		Game.elapsed = Game.readShort();
		Game.spent = Game.readShort();
		Game.eventCount = Game.readShort();
		Game.visitorCount = Game.readShort();
		Game.characterIndex = Game.readShort();
		Game.monthsPassed = Game.readShort();
		final short tileTotal = Game.readShort();
		// With mapWidth 40, entry 25 starts at cell 50 on row 1, which is odd, so cell 51 is
		// rebuilt. That is the same cell saveGame checked for an actor. mapWidth is always even,
		// so both cells of an entry share a row.
		for(int i = 0; i < tileTotal; ++i) {
			try {
				final short value;
				final int size = Game.getTileSize(value = Game.readShort());
				// tiles are stored two per entry, on alternating columns for odd rows
				if((i * 2 / Game.mapWidth & 0x1) == 0x0) {
					fillArea(i * 2, value, size);
				}
				else {
					fillArea(i * 2 + 1, value, size);
				}
				final int type;
				if((type = codeToIndex(value)) != -1) {
					++Game.typeCounts[type];
					final int categoryIndex;
					if((categoryIndex = getCategoryIndex(type)) != -1) {
						++Game.categoryCounts[categoryIndex];
					}
					if(type == 32) {
						Game.landmarkBuilt = true;
					}
					else if(type == 21) {
						Game.monumentBuilt = true;
					}
				}
			}
			catch(Exception ex) {
				// A failure on one tile is printed and the remaining tiles are still read.
				ex.printStackTrace();
			}
		}
		Game.zoneCount = Game.readShort();
		for(int j = 0; j < Game.zoneCount; ++j) {
			final byte size = Game.saveBuffer[Game.bufferPos++];
			Game.zones[j] = new Zone(size);
			final Zone zone;
			(zone = Game.zones[j]).tileCount = (byte)(size * size);
			zone.kind = Game.saveBuffer[Game.bufferPos++];
			zone.level = Game.saveBuffer[Game.bufferPos++];
			zone.age = Game.saveBuffer[Game.bufferPos++];
			zone.value = Game.readShort();
			zone.stock = Game.readShort();
			zone.rating = Game.readShort();
			for(int k = 0; k < zone.tileCount; ++k) {
				zone.tiles[k] = Game.readShort();
				Game.zoneMap[zone.tiles[k] >> 1][0] = (short)j;
			}
			for(int l = 0; l < zone.stats.length; ++l) {
				zone.stats[l] = Game.readShort();
			}
		}
		Game.clearEntries();
		Game.entryCount = Game.readShort();
		for(int i = 0; i < Game.entryCount * 10; ++i) {
			Game.entryData[i] = Game.readShort();
		}
		Game.clearGoals();
		Game.goalCount = Game.readShort();
		Game.goalIndex = Game.readShort();
		Game.goalsVisible = (Game.saveBuffer[Game.bufferPos++] != 0);
		Game.goalsNew = (Game.saveBuffer[Game.bufferPos++] != 0);
		for(int i = 0; i < Game.goalCount * 8; ++i) {
			Game.goalData[i] = Game.readShort();
		}
		Game.money = Game.readInt();
		for(int i = 0; i < Game.unlockedItems.length; ++i) {
			Game.unlockedItems[i] = Game.saveBuffer[Game.bufferPos++];
		}
		Game.barLevels[0] = Game.saveBuffer[Game.bufferPos++];
		Game.applyLoadedState();
	}

	/**
	 * Reads record id from the game's record store, creating the store if it does not exist. Any
	 * failure leaves the result null. The store is closed either way.
	 */
	private static byte[] readRecord(final int id) {
		RecordStore rs = null;
		byte[] record = null;
		try {
			record = (rs = RecordStore.openRecordStore("NYTYCOON", true)).getRecord(id);
		}
		catch(Exception ex) {}
		try {
			if(rs != null) {
				rs.closeRecordStore();
			}
		}
		catch(Exception ex2) {}
		System.gc();
		return record;
	}

	/**
	 * Serialises the game into saveBuffer; storing the buffer is left to the caller. A tile entry
	 * is written as 0 unless its cell has an actor, and connectedFlag is stripped. Part cells own
	 * no actor, since setTile spawns actors only at the origin, so only origins are saved and
	 * loadGame's fillArea rebuilds each footprint from them.
	 */
	public static void saveGame() {
		Game.loadTimer = -1L;
		Game.bufferPos = 0;
		Game.saveBuffer[Game.bufferPos++] = (byte)Game.level;
		Game.saveBuffer[Game.bufferPos++] = (byte)Game.gameMode;
		Game.writeShort(Game.viewX);
		Game.writeShort(Game.viewY);
		Game.writeShort(Game.x);
		Game.writeShort(Game.y);
		Game.writeShort(Game.turn);
		Game.writeShort(Game.population);
		Game.writeShort(Game.buildCount);
		Game.writeShort(Game.elapsed);
		Game.writeShort(Game.spent);
		Game.writeShort(Game.eventCount);
		Game.writeShort(Game.visitorCount);
		Game.writeShort(Game.characterIndex);
		Game.writeShort(Game.monthsPassed);
		Game.writeShort(Game.tiles.length);
		for(int i = 0; i < Game.tiles.length; ++i) {
			int column = i * 2 % Game.mapWidth;
			final int row;
			if(((row = i * 2 / Game.mapWidth) & 0x1) != 0x0) {
				++column;
			}
			if(Game.tiles[i] != 0 && findActorOnTile(row * Game.mapWidth + column) != -1) {
				Game.writeShort(Game.tiles[i] & ~Game.connectedFlag);
			}
			else {
				Game.writeShort(0);
			}
		}
		Game.writeShort(Game.zoneCount);
		for(int j = 0; j < Game.zoneCount; ++j) {
			final Zone zone = Game.zones[j];
			Game.saveBuffer[Game.bufferPos++] = (byte)zone.size;
			Game.saveBuffer[Game.bufferPos++] = zone.kind;
			Game.saveBuffer[Game.bufferPos++] = (byte)zone.level;
			Game.saveBuffer[Game.bufferPos++] = (byte)zone.age;
			Game.writeShort(zone.value);
			Game.writeShort(zone.stock);
			Game.writeShort(zone.rating);
			for(int k = 0; k < zone.tileCount; ++k) {
				Game.writeShort(zone.tiles[k]);
			}
			for(int l = 0; l < zone.stats.length; ++l) {
				Game.writeShort(zone.stats[l]);
			}
		}
		Game.writeShort(Game.entryCount);
		for(int i = 0; i < Game.entryCount * 10; ++i) {
			Game.writeShort(Game.entryData[i]);
		}
		Game.writeShort(Game.goalCount);
		Game.writeShort(Game.goalIndex);
		Game.saveBuffer[Game.bufferPos++] = (byte)(Game.goalsVisible ? 1 : 0);
		Game.saveBuffer[Game.bufferPos++] = (byte)(Game.goalsNew ? 1 : 0);
		for(int i = 0; i < Game.goalCount * 8; ++i) {
			Game.writeShort(Game.goalData[i]);
		}
		Game.writeInt(Game.money);
		for(int i = 0; i < Game.unlockedItems.length; ++i) {
			Game.saveBuffer[Game.bufferPos++] = Game.unlockedItems[i];
		}
		Game.saveBuffer[Game.bufferPos++] = (byte)Game.barLevels[0];
	}

	/**
	 * Drops the stream for index. When index is the current sound, the player is also closed and
	 * dropped.
	 */
	public static void closeSound(final int index) {
		if(index < 0) {
			return;
		}
		if(Game.soundStreams != null) {
			Game.soundStreams[index] = null;
		}
		if(index == Game.currentSound) {
			Game.currentSound = -1;
			if(Game.player != null) {
				Game.player.close();
			}
			Game.player = null;
		}
		System.gc();
	}

	/**
	 * Queues a sound for playQueuedSound unless its channel is off, the sound is negative, a sound
	 * was queued within the last tick, or a queued sound is still pending. Calls at ticks 10 and
	 * 11 keep only the first. Channel 0 also records the sound as currentMusic.
	 */
	public static void queueSound(final int channel, final int sound) {
		if((channel == 0 && !Game.musicEnabled) || (channel == 1 && !Game.effectsEnabled)) {
			return;
		}
		if(sound < 0) {
			return;
		}
		if(Game.tickCount - Game.lastSoundTick <= 1) {
			return;
		}
		Game.lastSoundTick = Game.tickCount;
		if(Game.soundPending && Game.queuedSound != -1) {
			return;
		}
		if(channel == 0) {
			Game.currentMusic = sound;
		}
		Game.queuedSound = sound;
		Game.queuedChannel = channel;
		Game.soundPending = true;
	}

	/**
	 * Loads the stream on demand, rewinds it, then creates and prefetches a player whose type is
	 * soundTypes[soundFormats[index]]. Any failure returns null.
	 */
	private static Player createPlayer(final int index) {
		Player created = null;
		try {
			if(Game.soundStreams[index] == null) {
				Game.loadSound(index);
			}
			Game.soundStreams[index].reset();
			created = Manager.createPlayer(Game.soundStreams[index], Game.soundTypes[Game.soundFormats[index]]);
			created.prefetch();
		}
		catch(Exception ex) {}
		return created;
	}

	/**
	 * Stops the current player, releases the loaded sounds when switching to a different sound,
	 * then starts the queued one. soundPending is cleared before the player is created, so
	 * queueSound accepts new sounds even if this one fails to start.
	 */
	public static void playQueuedSound() {
		if((Game.queuedChannel == 1 && !Game.effectsEnabled) || (Game.queuedChannel == 0 && !Game.musicEnabled)) {
			return;
		}
		if(Game.queuedSound < 0) {
			return;
		}
		stopSound();
		if(Game.currentSound != Game.queuedSound) {
			Game.releaseSounds();
		}
		Game.soundPending = false;
		try {
			Game.player = createPlayer(Game.queuedSound);
			final Player player;
			if((player = Game.player) != null) {
				player.start();
				Game.currentSound = Game.queuedSound;
				System.currentTimeMillis();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops, closes and deallocates the player when one exists and a sound is current. Errors are
	 * ignored.
	 */
	public static void stopSound() {
		if(Game.player == null) {
			return;
		}
		if(Game.currentSound < 0) {
			return;
		}
		try {
			final Player player;
			if((player = Game.player) != null) {
				player.stop();
				player.close();
				player.deallocate();
			}
		}
		catch(Exception ex) {}
	}

	/**
	 * Back leaves the screen and stops sound. Confirm picks the character, goes to state 20 when
	 * the intro should show in mode 0 and to state 21 otherwise, and queues music 1. Left and
	 * right cycle characterIndex over 0..2, so left from 0 gives (0 - 1 + 3) % 3 = 2.
	 */
	public static void handleCharacterInput() {
		if((Game.keysPressed & 0x408000) != 0x0) {
			Game.goBack();
			stopSound();
		}
		if((Game.keysPressed & 0x14020) != 0x0) {
			Game.confirmCharacter();
			if(Game.showIntro && Game.gameMode == 0) {
				Game.setState(20);
			}
			else {
				Game.setState(21);
			}
			stopSound();
			if(!Game.isChannelBusy(0)) {
				queueSound(0, 1);
			}
			Game.fullRedraw = 1;
		}
		if((Game.keysPressed & 0x1010) != 0x0) {
			Game.characterIndex = (Game.characterIndex - 1 + 3) % 3;
			Game.panelDirty = 255;
		}
		if((Game.keysPressed & 0x2040) != 0x0) {
			Game.characterIndex = (Game.characterIndex + 1) % 3;
			Game.panelDirty = 255;
		}
	}

	/**
	 * The static panel, with the portrait sized from frameBounds, three stat lines and the
	 * description, is drawn only while panelDirty is set. The side arrows are cleared and redrawn
	 * every frame, bobbing by the same 0..5 triangle wave as in paintZoneIcons. Stat texts start
	 * at 332 + 3 * characterIndex.
	 */
	public static void paintCharacterSelect(final Graphics g) {
		Game.sprites[16].getBounds(Game.frameBounds, Game.characterIndex, 0, 0, 0);
		final int width = Game.frameBounds[2] - Game.frameBounds[0];
		final int height = Game.frameBounds[3] - Game.frameBounds[1];
		final int phase = Game.frameCount >> 1;
		final int cycle = phase / 6;
		int offset = phase % 6;
		if(cycle % 2 == 1) {
			offset = 5 - offset;
		}
		if(Game.panelDirty != 0) {
			Game.setSoftKeys(1, 3);
			g.setClip(0, 0, 176, 207);
			g.setColor(16777215);
			g.fillRect(0, 0, 176, 207);
			paintPanelFrame(g, 328, 16230173, 2, 2, 172, 203, false);
			paintPanelFrame(g, -1, 16777215, 26, 21, width + 8, height + 4, false);
			Sprite.setGraphics(g);
			Game.sprites[16].drawFrame(Game.characterIndex, 30 - Game.frameBounds[0], 25 - Game.frameBounds[1] - 1, 0);
			Game.characterTop = 25;
			Game.menuFont.setColor(0);
			Game.smallFont.setColor(0);
			int y = 25;
			for(int i = 0; i < 3; ++i) {
				final String s = Game.getText(332 + i + Game.characterIndex * 3);
				Game.smallFont.drawString(new StringBuffer().append(Game.getText(329 + i)).append(s).toString(), 172, y, 10);
				y += 14;
			}
			final String description = Game.getText(341 + Game.characterIndex);
			final int lineGap = Game.smallFont.lineGap;
			Game.smallFont.lineGap = 2;
			Game.smallFont.wrap(Game.encode(description), 164);
			Game.smallFont.drawWrapped(Game.encode(description), Sprite.lineData, 6, 25 + height + 3, 0, -1, 20);
			Game.panelDirty = 0;
			Game.smallFont.lineGap = lineGap;
		}
		final int arrowTop = Game.characterTop + 10;
		final int arrowHeight = height - 10;
		final short arrowWidth = Game.sprites[16].getFrameWidth(4);
		g.setColor(16777215);
		g.fillRect(16 - arrowWidth, arrowTop, arrowWidth + 6, arrowHeight);
		g.fillRect(30 + width + 8, arrowTop, arrowWidth + 6, arrowHeight);
		Game.sprites[16].drawFrame(4, 22 - offset, Game.characterTop + height / 2, 0);
		Game.sprites[16].drawFrame(3, 30 + width + 8 + offset, Game.characterTop + height / 2, 0);
	}
}
