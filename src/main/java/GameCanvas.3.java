/*
 * Keeps the whole board of a tile-based building game in static arrays. It loads and unloads a
 * level one step per call, reads per-type tables for 34 building types from bundled resources, and
 * turns map tiles into a finer grid of blocked cells. It also checks and places buildings whose
 * effects spread to nearby cells. Each map tile splits into 2x2 grid cells, and each cell covers 8
 * pixels across and 4 pixels down. Many per-cell arrays are indexed by cell >> 1, so two
 * consecutive cell indices share one entry. Grid queries read the frame flags of sprites[19], so
 * they need that sprite and the level tables loaded first.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Sprite[] sprites;
    /**
     * Flag bits are OR-ed into cellData values, above the low bits that hold a tile or building
     * value; stripFlags removes all five of them through flagMask.
     */
    public static int flagHidden = 512;
    public static int flagMarked = 1024;
    public static int flagDoor = 2048;
    public static int flagLocked = 4096;
    public static int flagCovered = 8192;
    public static int flagMask = flagHidden | flagMarked | flagDoor | flagLocked | flagCovered;
    public static int dirUp = 1;
    public static int dirVertical = GameCanvas.dirUp | GameCanvas.dirDown;
    public static final int[] costTable = {25, 50, 75, 100, 150, 175};
    public static final int[] priceTable = {700, 800, 900, 1000, 1100, 1200};
    public static final byte[][] stageTypes = {{4, 27, 28, 32, 30, 33}, {10, 15, 24, 26, 13}, {11, 20}, {18, 19, 16, 25},
            {5, 6, 7, 14}, {8}, {21, 9}};
    public static final byte[][] tileRanges = {{1, 0, 14, 1}, {2, 15, 19, 2}, {2, 20, 21, 3}, {3, 22, 38, 2}, {4, 39, 47, 3},
            {5, 48, 51, 2}, {5, 52, 62, 3}, {6, 63, 70, 2}};
    public static final byte[] levelTable = {1, 1, 2, 3, 4, 4, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 6};
    // building types that may be placed without a connected neighbour
    public static final int[] animFrames;
    public static int levelIndex;
    public static int health;
    public static int frameCounter;
    public static boolean canAct;
    public static int lives;
    public static int coinCount;
    public static int blinkPhase;
    public static int queuedCount;
    public static int frameDivisor;
    public static int gameState;
    public static int carryTile;
    public static int cursorIndex;
    public static boolean busy;
    /**
     * One short per pair of grid cells (index cell >> 1). The value of a tile or building sits
     * below the flag bits.
     */
    public static short[] cellData;
    public static int cursorX3;
    public static int offsetX;
    public static int cameraX;
    public static int animTick;
    public static int cursorX;
    public static int cursorY;
    public static int cursorCell;
    public static boolean cursorVisible;
    public static int cacheCount;
    public static int cursorPixelY;
    public static int moveSpeed;
    public static int controlMode;
    public static int currentLevel;
    /**
     * Shared progress counter for loadStep and unloadStep; every call advances it by one, and
     * drawLoading sizes its bar from it.
     */
    public static int stepIndex;
    /**
     * Per-type tables for the 34 building types, filled by loadLevelData and indexed by type.
     */
    public static int[] costPerItem;
    public static int[] capacityTable;
    public static byte[] capacityType;
    public static int[] levelReward;
    public static int[] capacityBonus;
    public static int[] levelCost;
    public static int[] levelRadiusCells;
    public static int[] levelSlowPercent;
    /**
     * Five entries per type, stored at type * 5 + slot.
     */
    public static short[] tileInfoA;
    public static short[] shapeCodes;
    public static short[] tileIndices;
    public static int[] levelPower;
    public static int[] levelSpeed;
    public static byte[] levelTileType;
    public static byte[] levelPlaced;
    public static byte[] levelEnabled;
    public static Block[] actors;
    public static int blockCount;
    public static byte emptyTile;
    public static byte[] boardTiles;
    /**
     * Three shorts per block (block = cell >> 1). applyInfluence scales slot 1 by levelSlowPercent
     * and adds levelPower to slot 2.
     */
    public static short[] cellMarks;
    /**
     * 34 counters per block, one per building type, at block * 34 + type; each counts how many
     * influences of that type cover the block.
     */
    public static byte[] cellCounts;
    public static byte[] cellLevelTypes;
    public static Random random;
    public static int placeX;
    public static int placeY;
    public static int targetTile;
    public static int areaSize;
    public static boolean blocked;
    /**
     * isConnected compares boardTiles entries to this value; markSpecialCells writes 1 into
     * boardTiles.
     */
    public static int connectedMark;
    public static int placementResult;
    public static int animTimer;
    public static int highlightTile;
    /**
     * Largest slot-1 value seen in cellMarks; applyInfluence only ever raises it.
     */
    public static int maxCellStat;
    public static int levelTableIndex;
    public static int money;
    public static long startTime;
    public static int eventTimer;
    public static byte displayMode;
    public static boolean hintActive;
    public static int hintCount;
    public static int hintIndex;
    public static boolean needRedraw;
    public static Sprite fontRenderer;
    public static Graphics backBuffer;
    public static Graphics screenGraphics;
    public static int mapCols;
    public static int mapRows;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridSize;
    /**
     * Tile type of each map tile; it indexes tileShapes and is the frame passed to
     * sprites[19].getFrameFlags.
     */
    public static byte[] cellTypes;
    public static byte[] cellLayer;
    /**
     * Per tile type: the low nibble holds one free bit per tile quarter (read by isFreeCell), and
     * the high nibble picks the blocking pattern (read by isSolidTile and blockTile).
     */
    public static byte[] tileShapes;

    /**
     * Reads the "/leveldata" tables two bytes per value through readShort, then three one-byte
     * tables from "/bcap"; the read order fixes the file layout. Any exception is printed and ends
     * the method, leaving the later tables unfilled. A missing resource gives a null stream, so
     * the first read throws.
     */
    public static final void loadLevelData() {
        try {
            InputStream levelStream = "".getClass().getResourceAsStream("/leveldata");
            costPerItem = new int[34];
            capacityTable = new int[34];
            capacityType = new byte[34];
            levelReward = new int[34];
            capacityBonus = new int[34];
            levelCost = new int[34];
            levelRadiusCells = new int[34];
            levelSlowPercent = new int[34];
            tileInfoA = new short[170];
            shapeCodes = new short[170];
            tileIndices = new short[170];
            levelPower = new int[34];
            levelSpeed = new int[34];
            levelTileType = new byte[34];
            for (int type = 0; type < 34; type++) {
                // Every read() takes one byte, low byte first, so the 34 values of a table use 68
                // bytes.
                costPerItem[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                levelReward[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                levelCost[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                levelRadiusCells[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                levelSlowPercent[type] = readShort(levelStream.read(), levelStream.read());
                // values above 10000 are stored negatives
                if (levelSlowPercent[type] > 10000) {
                    levelSlowPercent[type] -= 10000;
                    levelSlowPercent[type] *= -1;
                }
            }
            // The file stores these tables slot by slot: all 34 slot-0 values come first. The
            // arrays hold them type by type, so type 2, slot 1 lands at index 11.
            for (int slot = 0; slot < 5; slot++) {
                for (int type = 0; type < 34; type++) {
                    tileInfoA[type * 5 + slot] = (short) readShort(levelStream.read(), levelStream.read());
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                for (int type = 0; type < 34; type++) {
                    shapeCodes[type * 5 + slot] = (short) readShort(levelStream.read(), levelStream.read());
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                for (int type = 0; type < 34; type++) {
                    tileIndices[type * 5 + slot] = (short) readShort(levelStream.read(), levelStream.read());
                }
            }
            // Runs only after the three five-slot tables are complete and before the remaining
            // tables are read.
            convertTileData();
            for (int type = 0; type < 34; type++) {
                levelPower[type] = readShort(levelStream.read(), levelStream.read());
                // Same encoding as levelSlowPercent: a stored 10025 becomes -25.
                if (levelPower[type] > 10000) {
                    levelPower[type] -= 10000;
                    levelPower[type] *= -1;
                }
            }
            for (int type = 0; type < 34; type++) {
                levelSpeed[type] = readShort(levelStream.read(), levelStream.read());
                if (levelSpeed[type] > 10000) {
                    levelSpeed[type] -= 10000;
                    levelSpeed[type] *= -1;
                }
            }
            for (int type = 0; type < 34; type++) {
                levelTileType[type] = (byte) readShort(levelStream.read(), levelStream.read());
            }
            levelStream.close();
            InputStream capacityStream = "".getClass().getResourceAsStream("/bcap");
            for (int type = 0; type < 34; type++) {
                // The byte cast turns stored bytes 128..255 into negatives (200 becomes -56), and
                // an end-of-stream -1 stays -1.
                capacityTable[type] = (byte) capacityStream.read();
            }
            for (int type = 0; type < 34; type++) {
                capacityType[type] = (byte) capacityStream.read();
            }
            for (int type = 0; type < 34; type++) {
                capacityBonus[type] = (byte) capacityStream.read();
            }
            capacityStream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Runs one loading stage per call and then advances stepIndex. Steps with no case still
     * advance the counter and lengthen the progress bar. Step 2 builds the level before step 7
     * derives blocked cells, special cells, actors and areas from it. Step 10 switches to state 3
     * and allows input through canAct.
     */
    public static final void loadStep() {
        switch (stepIndex) {
            case 0:
                sprites[20] = null;
                releaseOverlaySprite();
                cursorIndex = -1;
                offsetX = 0;
                cameraX = 0;
                // The cursor starts at pixel (80, 80), which pixelToIndex maps to row 20, column
                // 10.
                cursorX = 80;
                cursorY = 80;
                cursorCell = pixelToIndex(cursorX, cursorY);
                cacheCount = cursorX + 8;
                cursorPixelY = cursorY;
                levelTableIndex = 0;
                break;
            case 1:
                // Resets the per-type counters that placeBuilding increments.
                for (int type = 0; type < levelPlaced.length; type++) {
                    levelPlaced[type] = 0;
                }
                break;
            case 2:
                initLevel(currentLevel);
                break;
            case 7:
                // blockSolidCells reads cellTypes, tileShapes and sprites[19], so these must exist
                // by this step. refreshView and refreshStats come last, after the board and actors
                // are set.
                initBuildings();
                blockSolidCells();
                markSpecialCells();
                initActors();
                initAreas();
                refreshView(true);
                refreshStats();
                break;
            case 10:
                changeState(3);
                canAct = true;
                break;
            default:
                break;
        }
        stepIndex++;
    }

    /**
     * Tears a level down one stage per call, mirroring loadStep. Units, effects, panels and actors
     * are released before the tile arrays are dropped. Once stepIndex reaches 10, it switches to
     * state 17 and builds the menu with its cursor and page set.
     */
    public static final void unloadStep() {
        switch (stepIndex) {
            case 1:
                releaseUnits();
                releaseEffects();
                releasePanels();
                clearActors();
                cellTypes = null;
                cellLayer = null;
                tileShapes = null;
                break;
            case 2:
                releaseTileSprite();
                break;
            case 3:
                cellLevelTypes = null;
                cellData = null;
                cellMarks = null;
                cellCounts = null;
                boardTiles = null;
                break;
            case 4:
                releaseLevel();
                break;
            default:
                break;
        }
        if (stepIndex == 10) {
            changeState(17);
            initMenu();
            setMenuCursor(1, 1);
            setMenu(0, 1);
        }
        stepIndex++;
    }

    /**
     * Drops sprites[19]. Until a later load sets it again, blockTile and isFreeCell would throw a
     * NullPointerException.
     */
    public static final void releaseTileSprite() {
        for (int index = 19; index <= 19; index++) {
            sprites[index] = null;
        }
        sprites[19] = null;
    }

    /**
     * Clears the single sprite slot 20; step 0 of loadStep also clears it.
     */
    public static final void releaseOverlaySprite() {
        for (int index = 20; index <= 20; index++) {
            sprites[index] = null;
        }
    }

    /**
     * Tests every grid cell's flag-stripped value with isSpecial. For each match it sets the
     * shared boardTiles entry to 1, sets emptyTile to 1 and adds flagHidden to the cell. The board
     * is refreshed and updated once, after the scan. Because entries are shared by cell pairs,
     * each pair is tested twice.
     */
    public static final void markSpecialCells() {
        for (int cell = 0; cell < gridSize; cell++) {
            short value = stripFlags(cellData[cell >> 1]);
            if (isSpecial(value)) {
                boardTiles[cell >> 1] = 1;
                emptyTile = 1;
                addFlag(cell, flagHidden);
            }
        }
        refreshBoard(true);
        updateBoard();
    }

    /**
     * Blanks a 96x65 area on screen and in the back buffer, then writes the loading text centred
     * at x 48.
     */
    public static final void drawLoading(Graphics graphics) {
        Graphics screen = screenGraphics;
        screen.setColor(0);
        screen.setClip(0, 0, 96, 65);
        screen.fillRect(0, 0, 96, 65);
        backBuffer.setClip(0, 0, 128, 65);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 96, 65);
        fontRenderer.setFont(1);
        fontRenderer.drawString(new StringBuffer().append(getText(36)).append("...").toString(), 48, 35, 17);
        screen.setColor(16776960);
        // progress bar grows with the loading step
        screen.drawLine(0, 55, 9 * (stepIndex + 1), 55);
    }

    // Decodes a little-endian 16-bit value whose top bit is the sign.
    public static final int readShort(int low, int high) {
        // The byte cast plus mask keeps only the low 8 bits of each input, so an end-of-stream -1
        // becomes 255.
        int lowByte = (byte) low & 0xff;
        int highByte = (byte) high & 0xff;
        int result;
        // This is sign and magnitude, not two's complement. Bytes 0x05, 0x80 give -5, and 0x2C,
        // 0x01 give 44 + 256 = 300.
        if ((((byte) highByte & 0x80) >> 7) == 1) {
            result = -(lowByte + (((byte) highByte & 0x7f) << 8));
        } else {
            result = lowByte + (((byte) highByte & 0x7f) << 8);
        }
        return result;
    }

    /**
     * Visits every map tile in row-major order and blocks the cells of each tile whose shape has a
     * non-zero high nibble.
     */
    public static final void blockSolidCells() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (isSolidTile(row * mapCols + col)) {
                    blockTile(row * mapCols + col);
                }
            }
        }
    }

    /**
     * Writes the shared entry for grid cell (x, y), which also changes the other cell of its pair.
     * Coordinates out of range are skipped, so blockTile can write neighbours at x - 1 or y + 1
     * without its own checks.
     */
    public static final void setCell(int x, int y, int value) {
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
            cellData[y * gridWidth + x >> 1] = (short) value;
            return;
        }
    }

    // Blocks the grid cells covered by a tile according to its shape and mirroring.
    public static final void blockTile(int tile) {
        // Tile (col, row) maps to grid cell (2 * col, 2 * row). The patterns below mark that cell
        // and its diagonal neighbours.
        int col = tile % mapCols;
        int row = tile / mapCols;
        byte shape = tileShapes[cellTypes[tile]];
        int flags = sprites[19].getFrameFlags(cellTypes[tile], 0);
        int x = col << 1;
        int y = row << 1;
        // The high nibble picks the pattern: 3 gives a three-cell diagonal, 4 gives the centre
        // plus three of four diagonal corners, and 5 gives the centre plus all four. Any other
        // value marks nothing.
        switch (shape >> 4) {
            case 3:
                // Only when neither mirroring bit is set is the diagonal from (x-1, y-1) to (x+1,
                // y+1) used. Either bit, or both, selects the opposite diagonal.
                if ((flags & 1) == 0 && (flags & 2) == 0) {
                    setCell(x, y, 1);
                    setCell(x + 1, y + 1, 1);
                    setCell(x - 1, y - 1, 1);
                    break;
                }
                setCell(x, y, 1);
                setCell(x + 1, y - 1, 1);
                setCell(x - 1, y + 1, 1);
                return;
            case 4:
                {
                    setCell(x, y, 1);
                    // Corners are numbered 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                    // The unmirrored open corner is 2. Bit 1 alone moves it to 3, bit 2 alone to
                    // 0, and both bits to 1.
                    int openCorner = 2;
                    if ((flags & 1) != 0) {
                        if ((flags & 2) != 0) {
                            openCorner = 1;
                        } else {
                            openCorner = 3;
                        }
                    } else if ((flags & 2) != 0) {
                        openCorner = 0;
                    }
                    if (openCorner != 0) {
                        setCell(x - 1, y - 1, 1);
                    }
                    if (openCorner != 1) {
                        setCell(x + 1, y - 1, 1);
                    }
                    if (openCorner != 2) {
                        setCell(x - 1, y + 1, 1);
                    }
                    if (openCorner != 3) {
                        setCell(x + 1, y + 1, 1);
                        return;
                    }
                    break;
                }
            case 5:
                setCell(x, y, 1);
                setCell(x - 1, y - 1, 1);
                setCell(x + 1, y + 1, 1);
                setCell(x - 1, y + 1, 1);
                setCell(x + 1, y - 1, 1);
                return;
            default:
                break;
        }
    }

    /**
     * Marks all 34 building types as unavailable.
     */
    public static final void clearEnabled() {
        for (int type = 0; type < 34; type++) {
            levelEnabled[type] = 0;
        }
    }

    /**
     * Marks every one of the 34 types as available.
     */
    public static final void enableAll(int level) {
        for (int type = 0; type <= 33; type++) {
            levelEnabled[type] = 1;
        }
    }

    /**
     * True only when all four cells of the 2x2 block whose top-left is (x, y) are free; any cell
     * out of range counts as not free.
     */
    public static final boolean isFreeBlock(int x, int y) {
        if (isFreeCell(x, y) && isFreeCell(x + 1, y) && isFreeCell(x, y + 1) && isFreeCell(x + 1, y + 1)) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the high nibble, the same one blockTile switches on; free-quarter bits alone
     * never make a tile solid.
     */
    public static final boolean isSolidTile(int tile) {
        byte shape;
        if (((shape = tileShapes[cellTypes[tile]]) & 0xf0) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isFreeBlockAt(int cell) {
        return isFreeBlock(cell % gridWidth, cell / gridWidth);
    }

    /**
     * The odd or even x sets bit 0 of the quarter and the odd or even y sets bit 1. Each mirroring
     * bit flips the matching quarter bit, and the shape's low nibble then decides. Example: (5, 2)
     * gives quarter 1; with flag bit 1 set it becomes quarter 0, so shape bit 0 decides.
     */
    private static boolean isFreeCell(int x, int y) {
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
            int tile = tileIndexAt(x, y);
            byte shape = tileShapes[cellTypes[tile]];
            int flags = sprites[19].getFrameFlags(cellTypes[tile], 0);
            int quarter = 0;
            if (x % 2 == 1) {
                quarter++;
            }
            if (y % 2 == 1) {
                quarter += 2;
            }
            if ((flags & 1) != 0) {
                quarter ^= 1;
            }
            if ((flags & 2) != 0) {
                quarter ^= 2;
            }
            if ((shape & 1 << quarter) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns -1 off the grid; isFreeCell calls it only after its own range check.
     */
    public static final int tileIndexAt(int x, int y) {
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
            return y / 2 * mapCols + x / 2;
        }
        return -1;
    }

    /**
     * Cells are 8 pixels wide: with gridWidth 10, cell 25 lies in column 5, at x 40.
     */
    public static final int cellPixelX(int cell) {
        return cell % gridWidth << 3;
    }

    /**
     * Rows are 4 pixels tall: with gridWidth 10, cell 25 lies in row 2, at y 8.
     */
    public static final int cellPixelY(int cell) {
        return cell / gridWidth << 2;
    }

    public static final short stripFlags(short value) {
        return (short) (value & ~flagMask);
    }

    /**
     * Size 0 defers to checkArea, and size 4 tests one 2x2 block plus isObstacle on the unstripped
     * value. Sizes 1 to 3 walk size diagonal lines of size cells each and reject any block that is
     * not free or whose stripped value lies in 1-16, 20-37 or 47-1004. Sizes 2 and 3 first move
     * the start point, and size 3 begins two rows higher. The start row is clamped at 0.
     */
    public static final boolean canBuild(int x, int y, int size) {
        if (size == 2) {
            x += 8;
            y -= 4;
        }
        if (size == 3) {
            x += 16;
        }
        int cell = pixelToIndex(x, y);
        int row;
        if (size == 3) {
            row = cell / gridWidth - 2;
        } else {
            row = cell / gridWidth;
        }
        if (row < 0) {
            row = 0;
        }
        int col = cell % gridWidth;
        int checkedRows = 0;
        int startRow = row;
        int startCol = col;
        if (size == 0) {
            return checkArea(areaSize, areaSize);
        }
        if (size != 4) {
            for (int line = 0; line < size; line++) {
                int r = row;
                int c = col;
                for (int step = 0; step < size; step++) {
                    // pixelToIndex(c << 3, r << 2) equals r * gridWidth + c. Each step goes one
                    // row down and one column right, and each new line starts one row down and one
                    // column left.
                    short value = stripFlags(cellData[pixelToIndex(c << 3, r << 2) >> 1]);
                    if (!isFreeBlock(c, r) || value >= 1 && value <= 16 || value >= 20 && value <= 37 || value >= 47 && value <= 1004) {
                        return false;
                    }
                    r++;
                    c++;
                }
                row++;
                col--;
                if (++checkedRows > size) {
                    return true;
                }
            }
            return true;
        }
        short value = cellData[pixelToIndex(startCol << 3, startRow << 2) >> 1];
        if (!isFreeBlock(startCol, startRow) || isObstacle(value)) {
            return false;
        }
        return true;
    }

    /**
     * Pixel to cell: x >> 3 gives the column and y >> 2 the row, so (80, 80) gives 20 * gridWidth
     * + 10.
     */
    public static final int pixelToIndex(int x, int y) {
        int row;
        return (row = y >> 2) * gridWidth + (x >> 3);
    }

    /**
     * A bound of zero throws ArithmeticException from the modulo.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Writes a building into a width x height diamond area; cells other than the anchor carry flagDoor.
    public static final void fillArea(int anchor, int value, int width, int height) {
        int col = anchor % gridWidth;
        int row = anchor / gridWidth;
        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                int r;
                int cell;
                // Step k moves up and left, step j moves up and right. From row 10, column 5 with
                // a 2x2 area it writes (10,5), (9,4), (9,6) and (8,5). Only the linear index is
                // range-checked.
                if ((cell = (r = row - j - k) * gridWidth + (col + j - k)) >= 0 && gridSize > cell) {
                    // A value of 0 writes plain zero everywhere, so clearing an area leaves no
                    // flagDoor behind.
                    if (cell != anchor && value != 0) {
                        setCellValue(cell, (short) (value | flagDoor));
                    } else {
                        setCellValue(cell, (short) value);
                    }
                }
            }
        }
    }

    /**
     * The hint test reads cursorIndex before it is reset, so the hint advances only for a
     * placement that was not cancelled and whose cursorIndex matches hintValue(2).
     */
    public static final void endPlacement(boolean cancelled) {
        if (hintActive && !cancelled && hintIndex >= 0 && hintIndex < hintCount && cursorIndex == hintValue(2)) {
            showHint(0);
        }
        controlMode = 0;
        cursorIndex = -1;
    }

    /**
     * Nulls the used slots so that the actors can be collected, then empties the list.
     */
    public static final void clearActors() {
        for (int index = 0; index < blockCount; index++) {
            actors[index] = null;
        }
        blockCount = 0;
    }

    // Finds the anchor cell of a building of the given value within a size x size area.
    public static final int findAnchor(int x, int y, int size, int value) {
        // Line n starts 8n pixels left and 4n pixels down from (x, y), then steps 8 right and 4
        // down. This walks the diamond that fillArea writes, but in the opposite direction. It
        // returns the first cell whose stripped value matches and that is not occupied, or -1.
        for (int line = 0; line < size; line++) {
            int py = y + line * 4;
            for (int px = x - line * 8; px < x - line * 8 + size * 8 && py < y + line * 4 + size * 4; px += 8, py += 4) {
                int cell = pixelToIndex(px, py);
                if (value == stripFlags(cellData[cell >> 1]) && !isOccupied(cell)) {
                    return cell;
                }
            }
        }
        return -1;
    }

    /**
     * A cell with flagDoor is part of a building other than its anchor. The anchor is searched for
     * in a 3x3 area for large buildings and 2x2 otherwise, and the place point moves onto it. If
     * no anchor is found, placeX and placeY keep their previous values. canPlace then decides
     * between computePlacement and rejectPlacement.
     */
    public final void updatePlacement() {
        targetTile = cellData[cursorCell >> 1];
        if ((targetTile & flagDoor) != 0) {
            targetTile = stripFlags((short) targetTile);
            int anchor;
            if (isLarge(targetTile)) {
                anchor = findAnchor(cursorX, cursorY, 3, targetTile);
            } else {
                anchor = findAnchor(cursorX, cursorY, 2, targetTile);
            }
            if (anchor != -1) {
                // Anchor cell back to pixels: column * 8 and row * 4, the inverse of pixelToIndex.
                placeX = anchor % gridWidth << 3;
                placeY = anchor / gridWidth << 2;
            }
        } else {
            placeX = cursorX;
            placeY = cursorY;
        }
        if (canPlace()) {
            placementResult = computePlacement(placeX, placeY);
            return;
        }
        rejectPlacement();
    }

    /**
     * Counts the placement and takes the type's cost from money. Size 1 sets one cell and applies
     * influence only if the cell is connected. Sizes 2 and 3 move the anchor size - 1 cells down
     * and right (16 and 8 pixels for size 3) so that fillArea, which writes upward, covers the
     * cursor. Other sizes only count, charge and record.
     */
    public static final void placeBuilding(int size, int value, int type) {
        targetTile = value;
        levelPlaced[type]++;
        money -= costPerItem[type];
        if (size == 1) {
            placeX = cursorX;
            placeY = cursorY;
            int cell;
            // cellLevelTypes is shared by the cell pair, like cellData.
            setCellValue(cell = pixelToIndex(placeX, placeY), (short) value);
            cellLevelTypes[cell >> 1] = levelTileType[type];
            if (isConnected(cell, type)) {
                applyInfluence(cell, type, 1);
                addFlag(cell, flagMarked);
            }
        } else if (size == 2 || size == 3) {
            placeX = cursorX + 8 * (size - 1);
            placeY = cursorY + 4 * (size - 1);
            cellLevelTypes[pixelToIndex(placeX, placeY) >> 1] = levelTileType[type];
            fillArea(pixelToIndex(placeX, placeY), value, size, size);
            applyAreaInfluence(pixelToIndex(placeX, placeY), value, size, size, 1, true);
        }
        recordEvent(2, type, 1, true);
        endPlacement(false);
    }

    // Adds (amount > 0) or removes (amount < 0) a building's effect on the cells within its radius.
    public static final void applyInfluence(int cell, int type, int amount) {
        if (type < 0) {
            return;
        }
        // The scan starts 2 * radius rows below the cell and uses fillArea's diagonal walk, so j =
        // k = radius lands on the cell itself. Radius 1 covers nine cells, from two rows below to
        // two rows above.
        int radius = levelRadiusCells[type];
        int col = cell % gridWidth;
        int row = cell / gridWidth + 2 * radius;
        for (int j = 0; j < 2 * radius + 1; j++) {
            for (int k = 0; k < 2 * radius + 1; k++) {
                int r;
                int target;
                if ((target = (r = row - j - k) * gridWidth + (col + j - k)) >= 0 && gridSize > target) {
                    int block;
                    // When adding, block stats change only if hasInfluence finds no influence of
                    // this type yet, so overlapping buildings of one type do not stack. Slot 1
                    // grows by its percentage: 200 at 25 becomes 250.
                    if (!hasInfluence((block = target >> 1) * 2, type) && amount > 0) {
                        cellMarks[block * 3 + 1] += amount * (cellMarks[block * 3 + 1] * levelSlowPercent[type]) / 100;
                        cellMarks[block * 3 + 2] += amount * levelPower[type];
                        if (maxCellStat < cellMarks[block * 3 + 1]) {
                            maxCellStat = cellMarks[block * 3 + 1];
                        }
                    }
                    // When removing, the counter drops, and the effect is taken back only when the
                    // count reaches zero.
                    if (amount < 0) {
                        cellCounts[block * 34 + type]--;
                        if (cellCounts[block * 34 + type] <= 0) {
                            cellMarks[block * 3 + 1] += amount * (cellMarks[block * 3 + 1] * levelSlowPercent[type]) / 100;
                            cellMarks[block * 3 + 2] += amount * levelPower[type];
                            if (maxCellStat < cellMarks[block * 3 + 1]) {
                                maxCellStat = cellMarks[block * 3 + 1];
                            }
                        }
                    } else {
                        cellCounts[block * 34 + type]++;
                    }
                }
            }
        }
    }

    /**
     * Applies the type's influence around every one of the actor's cellCount cells.
     */
    public static final void applyActorInfluence(int actor, int type, int amount) {
        for (int index = 0; index < actors[actor].cellCount; index++) {
            applyInfluence(actors[actor].cells[index], type, amount);
        }
    }

    /**
     * Types listed in animFrames count as connected. Any other type needs one of the four diagonal
     * neighbours (cell ± gridWidth ± 1) to hold connectedMark in boardTiles. Only the linear index
     * is range-checked.
     */
    public static final boolean isConnected(int cell, int type) {
        for (int index = 0; index < animFrames.length; index++) {
            if (type == animFrames[index]) {
                return true;
            }
        }
        if (cell - gridWidth - 1 >= 0 && boardTiles[cell - gridWidth - 1 >> 1] == connectedMark || cell - gridWidth + 1 >= 0 && boardTiles[cell - gridWidth + 1 >> 1] == connectedMark
                || cell + gridWidth - 1 < gridSize && boardTiles[cell + gridWidth - 1 >> 1] == connectedMark || cell + gridWidth + 1 < gridSize && boardTiles[cell + gridWidth + 1 >> 1] == connectedMark) {
            return true;
        }
        return false;
    }

    /**
     * Uses fillArea's diamond walk, so width and height must match the fillArea call;
     * placeBuilding passes size for both. If a connection is required and no cell of the area is
     * connected, nothing changes. Otherwise every in-range cell gets the influence, and unoccupied
     * cells also get flagMarked.
     */
    public static final void applyAreaInfluence(int anchor, int value, int width, int height, int amount, boolean needsConnection) {
        int col = anchor % gridWidth;
        int row = anchor / gridWidth;
        int found = 0;
        int type = buildingType(value);
        if (needsConnection) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < width; k++) {
                    int r;
                    int cell;
                    if ((cell = (r = row - j - k) * gridWidth + (col + j - k)) >= 0 && gridSize > cell && isConnected(cell, type)) {
                        found = 1;
                    }
                }
            }
            if (found == 0) {
                return;
            }
        }
        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                int r;
                int cell;
                if ((cell = (r = row - j - k) * gridWidth + (col + j - k)) >= 0 && gridSize > cell) {
                    applyInfluence(cell, type, amount);
                    if (!isOccupied(cell)) {
                        addFlag(cell, flagMarked);
                    }
                }
            }
        }
    }
}
