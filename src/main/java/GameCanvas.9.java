/*
 * Draws and runs a tile-map puzzle game on a Nokia UI full-screen canvas, with a list-style menu
 * system on top of it. Level maps are loaded from a resource pack into static byte arrays.
 * drawTiles renders any rectangle of map cells into a 128x64 back buffer that wraps every 8 tiles,
 * then draws the overlapping effects into it. drawViewport copies that buffer onto the
 * 96-pixel-wide screen below a 13-pixel top band, splitting the copy wherever it crosses the
 * buffer's edge. Menus are int arrays taken from flagGrid and kept on a small stack; moveCursor
 * turns key bits in gameState into cursor moves or handleCommand calls.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method reads and writes the same globals. The rendering helpers
 * expect tileCol, tileRow, viewX and viewY to be set before they run.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static Sprite[] sprites;
    /**
     * Single-bit masks, bits 10 to 13.
     */
    public static int flagMarked = 1024;
    public static int flagDoor = 2048;
    public static int flagLocked = 4096;
    public static int flagCovered = 8192;
    public static int dirUp = 1;
    public static int dirDown = 2;
    /**
     * Both direction bits together, value 3.
     */
    public static int dirVertical = dirUp | dirDown;
    public static final int[] levelCosts = {1650, 2125, 2706, 3808, 5000, 6000};
    public static int frameCounter;
    public static int animTick;
    public static int animStep;
    public static int waitTicks;
    public static int carryTile;
    public static int lives;
    public static int moveCount;
    public static int ropeCount;
    public static int bonusTimer;
    public static int levelGoal;
    public static int collected;
    public static int cursorX;
    public static int cursorY;
    public static int currentLevel;
    public static int stepIndex;
    public static int currentCount;
    public static Block[] actors;
    public static final StringBuffer textBuffer;
    public static int hintTimer;
    public static int fadeStep;
    public static int offsetX;
    /**
     * Not read by any method in this class.
     */
    public static long checksum;
    public static Effect[] effects;
    public static int frameCounter2;
    public static final int[][] stateFlags;
    public static int cameraX;
    public static int cursorCell;
    public static int blinkFrame;
    public static int blinkTimer;
    public static int objectCount;
    public static int savedScroll;
    public static int prevCursor;
    public static int scrollState;
    public static byte gameMode;
    public static Sprite textSprite;
    public static Sprite fontHolder;
    public static int soundOff;
    public static short[] markerY;
    /**
     * Read from the level pack's fourth entry, or from pack entry 43 in random mode.
     */
    public static byte[] cellLayer;
    public static int gameState;
    public static byte[][] levelData;
    public static short[][] levelTables;
    public static Graphics backBuffer;
    public static Image frameImage;
    public static Graphics screenGraphics;
    public static boolean needsRedraw;
    public static boolean cursorResetPending;
    public static int lastCameraX;
    public static int lastCameraY;
    /**
     * tileCol and tileRow are the map cell at the top-left of the 8x8 tile window held in the back
     * buffer. viewX and viewY are the buffer tile where that cell lands, so buffer tile = (cell -
     * tileCol + viewX) % 8.
     */
    public static int tileCol;
    public static int tileRow;
    public static int viewX;
    public static int viewY;
    public static boolean mapDirty;
    public static int cameraClampX;
    public static int cameraClampY;
    public static int visibleCount;
    /**
     * Filled by collectSprites with the indices of effects to draw; only the first visibleCount
     * entries are valid.
     */
    public static short[] scriptTable;
    public static int mapCols;
    public static int mapRows;
    /**
     * tileTotal is mapCols * mapRows, one entry per map cell. mapWidth and mapHeight2 are twice
     * the column and row counts.
     */
    public static int tileTotal;
    public static int mapWidth;
    public static int mapHeight2;
    public static int boardSize;
    public static byte[] cellTypes;
    /**
     * Two bits per map cell, four cells per byte, most significant pair first.
     */
    public static byte[] cellFlags;
    public static byte[] mapExtra;
    public static boolean randomMode;
    public static int[][] flagGrid;
    /**
     * Menu layout: element 0 is the title text id, elements 1 to length-3 are the entries, and the
     * last two are the commands for the two side keys. An entry with bit 0x20000 is hidden, and
     * one with bit 0x80000 is skipped by the cursor.
     */
    public static int[] currentScript;
    public static int bannerState;
    public static int cursorNode;
    public static int prevCursor2;
    public static int visiblenodes;
    public static int startNode;
    public static int endNode;
    /**
     * Parallel stacks of menu context (state, script index, cursor, scroll). stackTop points at
     * the newest entry and is -1 when the stack is empty.
     */
    public static int[] savedStates;
    public static int[] savedScripts;
    public static int[] savedCursors;
    public static int[] savedScrolls;
    public static int stackTop;
    public static final int[] expectedKeysA;
    public static final int[] expectedKeysB;
    /**
     * Compared element by element with expectedKeysA or expectedKeysB; reset to -1 by clearInput.
     */
    public static int[] inputBuffer;
    public static int scrollNode;
    public static int visibleRows;
    public static boolean soundReenabled;
    public static Sound[] sounds;

    /**
     * Arguments are map cells. The rectangle is first clipped to the 8x8 window at
     * tileCol/tileRow, and nothing is drawn if the clipped area is empty. Effects are gathered
     * before the tiles are drawn, so the visible list is ready for the drawVisible pieces
     * afterwards.
     */
    public static final void drawTiles(int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        if (left < tileCol) {
            left = tileCol;
        }
        if (right > tileCol + 8) {
            right = tileCol + 8;
        }
        if (top < tileRow) {
            top = tileRow;
        }
        if (bottom > tileRow + 8) {
            bottom = tileRow + 8;
        }

        if (left < right && top < bottom) {
            collectSprites(left, top, right - left, bottom - top);
            // Tile drawing clips to the whole buffer; drawVisible narrows the clip later for each
            // effect piece.
            backBuffer.setClip(0, 0, 128, 64);
            // Sprites draw through a shared Graphics, so it is pointed at the buffer here and
            // switched back to the screen at the end.
            Sprite.graphics = backBuffer;
            // z is the map index of the first column in the current row (row * mapCols); adding a
            // column number gives the cell index.
            int z = top * mapCols;
            // Tiles are 16x8 pixels, so shifting by 4 and by 3 turns buffer tile positions into
            // pixels. For example, with left=12, viewX=5 and tileCol=10 the buffer column is 7,
            // which is x=112.
            int drawX = (left + (viewX - tileCol)) % 8 << 4;
            int drawY = (top + (viewY - tileRow)) % 8 << 3;
            // A one-column or one-row update uses a single loop. Larger areas go column by column,
            // wrapping x at 128 and y at 64 so they stay inside the buffer.
            if (width == 1) {
                int y4 = drawY;
                for (int i = top; i < bottom; i++) {
                    if (y4 >= 64) {
                        y4 -= 64;
                    }
                    drawTileAt(left + z, drawX, y4);
                    z += mapCols;
                    y4 += 8;
                }
            } else if (height == 1) {
                int x4 = drawX;
                for (int i2 = left; i2 < right; i2++) {
                    if (x4 >= 128) {
                        x4 -= 128;
                    }
                    drawTileAt(i2 + z, x4, drawY);
                    x4 += 16;
                }
            } else {
                int x3 = drawX;
                for (int i3 = left; i3 < right; i3++) {
                    if (x3 >= 128) {
                        x3 -= 128;
                    }
                    int z2 = z;
                    int y5 = drawY;
                    for (int i = top; i < bottom; i++) {
                        if (y5 >= 64) {
                            y5 -= 64;
                        }
                        drawTileAt(i3 + z2, x3, y5);
                        z2 += mapCols;
                        y5 += 8;
                    }
                    x3 += 16;
                }
            }

            // the back buffer wraps every 8 blocks, so the area may need up to four pieces
            int firstCursorX = (left + viewX - tileCol) % 8;
            // These are exclusive ends. For example, with tileCol=10, viewX=3 and columns 14 to
            // 17, first=7 and last=3. Because first is not below last, the area is split into
            // buffer columns 7 to 7 and 0 to 2.
            int lastCursorX = (right - 1 + viewX - tileCol) % 8 + 1;
            int firstCursorY = (top + viewY - tileRow) % 8;
            int y3 = (bottom - 1 + viewY - tileRow) % 8 + 1;
            if (firstCursorX < lastCursorX) {
                if (firstCursorY < y3) {
                    drawVisible(firstCursorX, firstCursorY, lastCursorX - firstCursorX, y3 - firstCursorY);
                } else {
                    drawVisible(firstCursorX, firstCursorY, lastCursorX - firstCursorX, 8 - firstCursorY);
                    drawVisible(firstCursorX, 0, lastCursorX - firstCursorX, y3);
                }
            } else if (firstCursorY < y3) {
                drawVisible(firstCursorX, firstCursorY, 8 - firstCursorX, y3 - firstCursorY);
                drawVisible(0, firstCursorY, lastCursorX, y3 - firstCursorY);
            } else {
                drawVisible(firstCursorX, firstCursorY, 8 - firstCursorX, 8 - firstCursorY);
                drawVisible(firstCursorX, 0, 8 - firstCursorX, y3);
                drawVisible(0, firstCursorY, lastCursorX, 8 - firstCursorY);
                drawVisible(0, 0, lastCursorX, y3);
            }

            Sprite.graphics = screenGraphics;
        }
    }

    /**
     * Keeps only effects whose bits 16 to 23 in flags are nonzero and that overlap the given cell
     * rectangle. Their array indices go into scriptTable. Only the first frameCounter2 slots are
     * checked, and null slots are skipped.
     */
    public static final void collectSprites(int x, int y, int width, int height) {
        visibleCount = 0;
        for (int i = 0; i < frameCounter2; i++) {
            Effect effect = effects[i];
            if (effect != null && ((effect.flags >> 16 & 0xff) != 0) && effect.overlaps(x, y, width, height)) {
                addVisible((short) i);
            }
        }
    }

    public static final void addVisible(short id) {
        // No bound check; scriptTable must have room for every effect that can match.
        scriptTable[visibleCount++] = id;
    }

    /**
     * Arguments are buffer tile coordinates, and the clip is set in pixels. Each call draws all
     * collected effects, clipped to one unwrapped piece of the buffer.
     */
    public static final void drawVisible(int x, int y, int w, int h) {
        backBuffer.setClip(x << 4, y << 3, w << 4, h << 3);
        int drawOffsetX = viewX - tileCol;
        // A piece left of viewX holds cells that wrapped past the buffer's right edge, so its
        // origin moves back 8 tiles (128 pixels). The same is done for y and 64 pixels.
        if (x < viewX) {
            drawOffsetX -= 8;
        }
        int drawOffsetY = viewY - tileRow;
        if (y < viewY) {
            drawOffsetY -= 8;
        }
        int drawX = drawOffsetX << 4;
        int drawY = drawOffsetY << 3;
        for (int i = 0; i < visibleCount; i++) {
            effects[scriptTable[i]].draw(drawX, drawY);
        }
    }

    /**
     * The screen view is 96x52 starting at y=13. drawX and drawY locate the view inside the
     * wrapping buffer: the buffer position of tileCol/tileRow plus the fine pixel offsets
     * lastCameraX/Y.
     */
    public static final void drawViewport(Graphics g) {
        g.setColor(0);
        int height = 52;
        g.setClip(0, 13, 96, height);
        // clear the visible screen area
        g.fillRect(0, 13, 96, height);
        int i = viewX << 4;
        int i2 = viewY << 3;
        int drawX = ((viewX - tileCol) << 4) + lastCameraX;
        int drawY = ((viewY - tileRow) << 3) + lastCameraY;
        if (drawX > 128) {
            drawX -= 128;
        }
        if (drawY > 64) {
            drawY -= 64;
        }
        // true when the wrapping 128x64 back buffer needs no split along that axis
        boolean firstVisibleSquare = !(drawX >= i && drawX > 32);
        boolean firstVisibleSquareRow = !(drawY >= i2 && drawY > 12);
        if (firstVisibleSquare) {
            if (firstVisibleSquareRow) {
                drawImageAt(g, 0, 13, 96, height, -drawX, 13 - drawY);
                return;
            }
            // For example, with drawY=30 the first 34 rows come from buffer rows 30 to 63 at
            // screen y 13. The remaining 18 rows come from buffer rows 0 to 17, with the image
            // placed at screen y 47.
            int height2 = 64 - drawY;
            drawImageAt(g, 0, 13, 96, height2, -drawX, 13 - drawY);
            drawImageAt(g, 0, 13 + height2, 96, height - height2, -drawX, 13 + height2);
            return;
        }

        if (firstVisibleSquareRow) {
            // For example, with drawX=80 the screen columns 0 to 47 show buffer x 80 to 127.
            // Screen columns 48 to 95 show buffer x 0 to 47, because the image is drawn at x 48.
            int width2 = 128 - drawX;
            drawImageAt(g, 0, 13, width2, height, -drawX, 13 - drawY);
            drawImageAt(g, 0 + width2, 13, 96 - width2, height, 0 + width2, 13 - drawY);
            return;
        }

        // Both axes wrap, so four quadrant copies are needed.
        int width2 = 128 - drawX;
        int height2 = 64 - drawY;
        drawImageAt(g, 0, 13, width2, height2, -drawX, 13 - drawY);
        drawImageAt(g, 0 + width2, 13, 96 - width2, height2, 0 + width2, 13 - drawY);
        drawImageAt(g, 0, 13 + height2, width2, height - height2, -drawX, 13 + height2);
        drawImageAt(g, 0 + width2, 13 + height2, 96 - width2, height - height2, 0 + width2, 13 + height2);
    }

    /**
     * Draws the whole frame image at an offset, with only the clip rectangle visible.
     */
    public static final void drawImageAt(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        g.setClip(x, y, w, h);
        g.drawImage(frameImage, dx, dy, 0);
    }

    /**
     * Indices outside 0 to tileTotal-1 are ignored, so callers can pass cells past the map edge.
     */
    public static final void drawTileAt(int index, int x, int y) {
        if (index >= 0 && index < tileTotal) {
            byte type = cellTypes[index];
            // two flag bits per cell, four cells packed in each byte
            int flags = cellFlags[index >> 2] >> 6 - (index % 4 << 1) & 3;
            // Flag bit 1 moves the tile right by 16 pixels and bit 2 moves it down by 8. The flags
            // are also passed on to drawFrame in sprite slot 19, which loadLevel fills with the
            // tile sheet.
            if ((flags & 1) != 0) {
                x += 16;
            }
            if ((flags & 2) != 0) {
                y += 8;
            }
            sprites[19].drawFrame(type, x, y, flags);
        }
    }

    /**
     * Clamps to zero first and to the far edge second. If the map is narrower than 96 pixels or
     * shorter than 65, the upper bound wins and the result is negative. A map of 20 columns gives
     * a horizontal limit of 20*2*8 - 96 = 224.
     */
    private static void clampCamera(int width, int height) {
        cameraClampX = Math.max(width, 0);
        cameraClampY = Math.max(height, 0);
        cameraClampX = Math.min(cameraClampX, mapWidth * 8 - 96);
        cameraClampY = Math.min(cameraClampY, mapHeight2 * 8 - 65);
    }

    /**
     * Pack "/l" holds four entries per level: cell types, size, packed flags and layer. Level 2
     * uses entries 8 to 11. Each pack must be opened with loadResources before its entries are
     * read and closed afterwards.
     */
    public static final void loadLevel(int level) {
        loadResources("/l", -1);
        cellTypes = getResourceBytes(0 + level * 4 + 0);
        byte[] size = getResourceBytes(0 + level * 4 + 1);
        cellFlags = getResourceBytes(0 + level * 4 + 2);
        // Masking reads the size bytes as unsigned, giving 0 to 255 columns and rows.
        mapCols = size[0] & 0xff;
        mapRows = size[1] & 0xff;
        tileTotal = mapCols * mapRows;
        mapWidth = mapCols * 2;
        mapHeight2 = mapRows * 2;
        boardSize = mapWidth * mapHeight2;
        if (!randomMode) {
            cellLayer = getResourceBytes(0 + level * 4 + 3);
        } else {
            cellLayer = getResourceBytes(43);
        }
        mapDirty = true;
        closeResources();
        loadResources("/t", -1);
        // Goes to slot 19, the sheet drawTileAt draws from. It must run while "/t" is open.
        loadSprite(0, 19);
        mapExtra = getResourceBytes(1);
        closeResources();
    }

    /**
     * Saves the current menu context, then resets the cursor to the first entry. The index is
     * incremented before writing, so after resetStack the first push uses slot 0.
     */
    public static final void pushScript() {
        stackTop++;
        savedStates[stackTop] = carryTile;
        savedScripts[stackTop] = bannerState;
        savedCursors[stackTop] = cursorNode;
        savedScrolls[stackTop] = scrollNode;
        prevCursor2 = 1;
        cursorNode = 1;
    }

    /**
     * Restores the saved state through changeState. The saved script is reloaded only when
     * carryTile then reads 17 or 18. scrollNode is restored after the reload because
     * loadNodeScript overwrites it with the cursor.
     */
    public static final void popScript() {
        changeState(savedStates[stackTop]);
        if (carryTile == 17 || carryTile == 18) {
            loadNodeScript(savedScripts[stackTop], savedCursors[stackTop]);
        }
        scrollNode = savedScrolls[stackTop];
        stackTop--;
    }

    public static final void resetStack() {
        stackTop = -1;
    }

    /**
     * Opens a submenu: saves the current menu on the stack, then shows script scriptNodeSet with
     * the cursor on its first entry.
     */
    private static void startScriptNode(int scriptNodeSet) {
        pushScript();
        loadNodeScript(scriptNodeSet, 1);
    }

    /**
     * Only the first hidden entries met in order can push the cursor forward. For example, with
     * entries 1 and 2 hidden and a fill of 1, the cursor ends on 3. If entry 1 is visible, a
     * hidden entry 2 leaves the cursor alone.
     */
    private static void loadNodeScript(int scriptIndex, int cursorNodeFill) {
        currentScript = flagGrid[scriptIndex];
        bannerState = scriptIndex;
        prevCursor2 = cursorNodeFill;
        cursorNode = cursorNodeFill;
        startNode = currentScript[currentScript.length - 2];
        endNode = currentScript[currentScript.length - 1];

        // entries with bit 0x20000 are hidden and not counted
        visiblenodes = currentScript.length - 3;
        for (int i = 1; i <= currentScript.length - 3; i++) {
            if ((currentScript[i] & 0x20000) != 0) {
                visiblenodes--;
                if (cursorNode == i) {
                    cursorNode++;
                }
            }
        }

        // Script 1 shows at most 3 rows and every other script at most 7. visibleRows is the
        // smaller of that limit and the visible entry count.
        int maxNodesDisplay;
        if (bannerState == 1) {
            maxNodesDisplay = 3;
        } else if (bannerState == 2) {
            maxNodesDisplay = 7;
        } else {
            maxNodesDisplay = 7;
        }
        scrollNode = cursorNode;
        if (visiblenodes > maxNodesDisplay) {
            visibleRows = maxNodesDisplay;
        } else {
            visibleRows = visiblenodes;
        }
        setLabels(startNode, endNode);
    }

    /**
     * Succeeds only if every position of expectedKeysA matches inputBuffer. On a match the buffer
     * is cleared, and on a mismatch it is left as it is.
     */
    public static final boolean matchesCodeA() {
        for (int i = 0; i < expectedKeysA.length; i++) {
            if (expectedKeysA[i] != inputBuffer[i]) {
                return false;
            }
        }
        clearInput();
        return true;
    }

    public static final boolean matchesCodeB() {
        for (int i = 0; i < expectedKeysB.length; i++) {
            if (expectedKeysB[i] != inputBuffer[i]) {
                return false;
            }
        }
        clearInput();
        return true;
    }

    /**
     * Clears as many slots as expectedKeysA has.
     */
    public static final void clearInput() {
        for (int i = 0; i < expectedKeysA.length; i++) {
            inputBuffer[i] = -1;
        }
    }

    /**
     * Removes the hidden bit from every element of the chosen script, so all its entries show
     * again.
     */
    private void clearHiddenFlags(int scriptIndex, int start, int end) {
        for (int i = 0; i < flagGrid[scriptIndex].length; i++) {
            flagGrid[scriptIndex][i] &= ~0x20000;
        }
    }

    /**
     * For each object i, attribute 4 gives a group size. Attribute 6 is set to 1 on i and on the
     * groupSize objects after it. For example, i=2 with size 3 marks objects 2 to 5.
     */
    private void markGroups() {
        for (int i = 0; i < objectCount; i++) {
            int groupSize = getAttribute(i, 4);
            for (int j = i + 1; j < i + groupSize + 1; j++) {
                setAttribute(j, 6, 1);
            }
            setAttribute(i, 6, 1);
        }
    }

    /**
     * Draws the title and one row per visible entry, starting at scrollNode. Hidden entries are
     * skipped without using up a row. The x position depends on anchor: 8 gives 66, 4 gives 30,
     * and anything else gives the centre, 48.
     */
    private static void drawNodeLabel(Graphics g, int anchor) {
        Sprite.graphics = g;
        if (currentScript[0] != 0) {
            if (carryTile == 18) {
                fontHolder.setPalette(0);
            } else {
                fontHolder.setPalette(1);
            }
            fontHolder.layoutText(getText(currentScript[0] & 0xffff).toUpperCase().getBytes(), 90, 15);
            int titleY = 15;
            if (carryTile == 18) {
                // In these banner layouts the list sits 8 to 10 pixels lower, so the title moves
                // down 10 to match.
                if (bannerState == 5 || bannerState == 4) {
                    titleY += 10;
                }
            } else if (bannerState == 4) {
                titleY += 10;
            }
            fontHolder.drawStringAt(getText(currentScript[0] & 0xffff).toUpperCase().getBytes(), Sprite.fontStyle, 48, titleY, 0, -1, 3);
        }
        int height = 8;
        int margin = 4;
        int x = (anchor == 8) ? 66 : (anchor == 4) ? 30 : 48;
        int anchorFlags = anchor | 2;
        int fontSize = 0;
        // Centres the list around y=45, then shifts it per layout. For example, 3 rows with banner
        // 1 outside state 18 give 45 - 12 - 4 + 8 = 37.
        int y = 45 - visibleRows * height / 2 - margin;
        if (carryTile == 18) {
            if (bannerState == 5 || bannerState == 4) {
                y += 8;
            }
        } else if (bannerState == 2) {
            y -= 5;
        } else if (bannerState == 1) {
            y += 8;
        } else {
            y += 10;
        }

        fontHolder.setPalette(1);
        int bluePartRunner = y;
        // Frame 25 above and frame 26 below the list are shown only when there are more entries
        // than rows.
        if (visiblenodes > visibleRows) {
            sprites[12].drawFrame(25, 48, bluePartRunner - height + 1, 33);
        }

        int nodeRunner = scrollNode;
        for (int nbrOfLines = 0; nbrOfLines < visibleRows && nodeRunner < currentScript.length - 2; nbrOfLines++, nodeRunner++) {
            int entry;
            for (entry = currentScript[nodeRunner]; (entry & 0x20000) != 0; entry = currentScript[nodeRunner]) {
                nodeRunner++;
            }

            if (carryTile == 18) {
                fontHolder.setPalette(0);
            } else {
                fontHolder.setPalette(1);
            }

            // the sound entry shows its on/off state
            int suffix = 0;
            // Only an entry whose whole value is 18 gets the on/off suffix: text 7 when sound is
            // on, text 8 when it is off. Every other entry gets text 0.
            if (entry == 18) {
                if (soundOff == 0) {
                    suffix = 7;
                } else {
                    suffix = 8;
                }
            }
            fontHolder.drawString((getText(entry & 0xffff) + " " + getText(suffix)).toUpperCase(), x, bluePartRunner, anchorFlags);
            bluePartRunner += height;
        }

        if (visiblenodes > visibleRows) {
            sprites[12].drawFrame(26, 48, bluePartRunner + 1, 17);
        }

        Sprite.graphics = screenGraphics;
    }

    /**
     * Must use the same y layout as drawNodeLabel so that the highlighted line, in palette 2,
     * lands exactly on its row.
     */
    private static void drawCursorLabel(Graphics g, int anchor) {
        int height = 8;
        int margin = 4;
        int x = (anchor == 8) ? 66 : (anchor == 4) ? 30 : 48;
        Sprite.graphics = g;
        int anchorFlags = anchor | 2;
        int fontSize = 0;
        int y = 45 - visibleRows * height / 2 - margin;
        if (carryTile == 18) {
            if (bannerState == 5 || bannerState == 4) {
                y += 8;
            }
        } else if (bannerState == 2) {
            y -= 5;
        } else if (bannerState == 1) {
            y += 8;
        } else {
            y += 10;
        }

        int bluePartRunner = y;

        // One-shot: the first draw after the flag is set puts the cursor on entry 2 for these
        // banners.
        if (cursorResetPending) {
            cursorResetPending = false;
            if (carryTile == 18) {
                if (bannerState == 5 || bannerState == 4) {
                    cursorNode = 2;
                }
            } else if (bannerState == 4) {
                cursorNode = 2;
            }
        }

        int nodeRunner = scrollNode;
        int nbrOfLines = 0;
        // Finds the cursor's row by counting visible entries from scrollNode. If the cursor is not
        // within visibleRows rows, the loop stops at the last row.
        while (nbrOfLines < visibleRows) {
            for (int entry = currentScript[nodeRunner]; (entry & 0x20000) != 0; entry = currentScript[nodeRunner]) {
                nodeRunner++;
            }
            if (nodeRunner == cursorNode) {
                break;
            }
            bluePartRunner += height;
            nbrOfLines++;
            nodeRunner++;
        }
        fontHolder.setPalette(2);

        int entry = currentScript[cursorNode];
        int suffix = 0;
        if (entry == 18) {
            if (soundOff == 0) {
                suffix = 7;
            } else {
                suffix = 8;
            }
        }
        fontHolder.drawString((getText(entry & 0xffff) + " " + getText(suffix)).toUpperCase(), x, bluePartRunner, anchorFlags);

        Sprite.graphics = screenGraphics;
    }

    /**
     * Bits 0x404 of gameState move the cursor up and bits 0x900 move it down. Both skip entries
     * marked 0x20000 or 0x80000 and wrap between 1 and length-3. In the same call, the key bits
     * for the two side commands are checked afterwards.
     */
    private static void moveCursor() {
        if ((gameState & 0x404) != 0) {

            prevCursor2 = cursorNode;

            do {
                cursorNode--;
                if (cursorNode <= 0) {
                    cursorNode = currentScript.length - 3;
                }
            } while ((currentScript[cursorNode] & 0xa0000) != 0);

            // Moving above the first shown row scrolls up to the cursor. Wrapping to the bottom
            // sets scrollNode so that the cursor is the last of visibleRows rows.
            if (cursorNode < scrollNode) {
                scrollNode = cursorNode;
            } else if (cursorNode > prevCursor2) {
                // wrapped to the end: scroll so the cursor is the last visible row
                scrollNode = cursorNode;
                for (int i = visibleRows - 1; i > 0; i--) {
                    if ((currentScript[scrollNode] & 0xa0000) != 0) {
                        scrollNode--;
                    }
                    scrollNode--;
                }
            }

            needsRedraw = true;

        } else if ((gameState & 0x900) != 0) {

            prevCursor2 = cursorNode;

            do {
                cursorNode++;
                if (cursorNode > currentScript.length - 3) {
                    cursorNode = 1;
                }
            } while ((currentScript[cursorNode] & 0xa0000) != 0);

            // Wrapping to the top scrolls to the cursor. Otherwise it finds the scroll that would
            // make the cursor the last shown row and moves scrollNode forward only, never back.
            if (cursorNode < prevCursor2) {
                scrollNode = cursorNode;
            } else {
                int startPreview = cursorNode;
                int advanceNodes = visibleRows - 1;
                for (; advanceNodes > 0 && startPreview > 0; startPreview--, advanceNodes--) {
                    if ((currentScript[startPreview] & 0xa0000) != 0) {
                        startPreview--;
                    }
                }

                if (startPreview > scrollNode) {
                    scrollNode = startPreview;
                }
            }

            needsRedraw = true;
        }

        // 0x408000 runs the first side command, startNode. 0x810000 and 0x14020 both run endNode.
        if ((gameState & 0x408000) != 0) {
            handleCommand(startNode);
            needsRedraw = true;
            return;
        }
        if ((gameState & 0x810000) != 0) {
            handleCommand(endNode);
            needsRedraw = true;
            return;
        }
        if ((gameState & 0x14020) != 0) {
            handleCommand(endNode);
            needsRedraw = true;
        }
    }

    public static final void returnToMenu() {
        stepIndex = 0;
        changeState(9);
    }

    /**
     * Only the low 16 bits pick the action, so flag bits in menu entries do not change the
     * command.
     */
    private static void handleCommand(int command) {
        int id;
        switch (id = command & 0xffff) {
            case 1:
                mapDirty = true;
                setScreen(2);
                popScript();
                return;
            case 3:
                // Runs the entry under the cursor. For example, selecting an entry whose low bits
                // are 18 toggles sound.
                handleCommand(currentScript[cursorNode]);
                return;
            case 5:
                if (bannerState == 0) {
                    changeState(2);
                    return;
                }
                if (bannerState == 4) {
                    changeState(-1);
                    return;
                }
                if (bannerState == 5) {
                    returnToMenu();
                    return;
                }
                break;
            case 6:
                // When there is no outer menu to return to, banner 0 goes to state 2. Any other
                // banner pops back to the menu that opened it.
                if (bannerState == 0) {
                    changeState(2);
                    return;
                }
                popScript();
                return;
            case 9:
                stopAllSounds();
                // Sets currentLevel to currentCount and saves it before state 8 starts the level.
                currentLevel = currentCount;
                saveProgress(true);
                changeState(8);
                return;
            case 10:
                stopAllSounds();
                startScriptNode(5);
                // Set after startScriptNode, because that call puts the cursor on entry 1.
                cursorNode = 2;
                return;
            case 11:
                randomMode = false;
                startScriptNode(2);
                return;
            case 12:
                stopAllSounds();
                randomMode = true;
                currentLevel = randomDigit();
                System.out.println("m_nCurrentLevel " + currentLevel);
                changeState(8);
                return;
            case 15:
                changeState(23);
                return;
            case 16:
                changeState(25);
                return;
            case 17:
                stopAllSounds();
                popScript();
                changeState(4);
                return;
            case 18:
                if (soundOff == 0) {
                    soundOff = 1;
                } else {
                    soundOff = 0;
                }
                // In state 18, turning sound back on plays sound 4 and raises soundReenabled.
                // Turning it off there leaves the sounds that are already playing alone. In other
                // states, sound 0 plays on enable and all sounds stop on disable.
                if (carryTile == 18) {
                    if (soundOff == 0) {
                        stopAllSounds();
                        playSound(4, 1);
                        soundReenabled = true;
                        return;
                    }
                    break;
                }
                if (soundOff == 0) {
                    playSound(0, 1);
                    return;
                }
                stopAllSounds();
                return;
            case 19:
                changeState(24);
                return;
            case 20:
                startScriptNode(4);
                cursorNode = 2;
                return;
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                // Ids 58 to 67 map to levels 0 to 9. For example, 61 starts level 3.
                currentLevel = id - 58;
                changeState(8);
                stopAllSounds();
                return;
            // Advances to the next level. After level 9, or in random mode, it returns to the menu
            // instead.
            case 512:
                if (randomMode) {
                    stopAllSounds();
                    popScript();
                    returnToMenu();
                    return;
                }
                if (currentLevel == 9) {
                    stopAllSounds();
                    popScript();
                    returnToMenu();
                    return;
                }
                currentLevel++;
                stopAllSounds();
                popScript();
                changeState(8);
                break;
            default:
                break;
        }
    }

    /**
     * Uses a new Random on every call and folds negatives to positive, so the normal result is 0
     * to 9.
     */
    private static int randomDigit() {
        int abc;
        Random random = new Random();
        abc = random.nextInt();
        if (abc < 0) {
            abc = -abc;
        }
        return abc % 10;
    }

    /**
     * Fills the 96x65 screen with black, then draws frame 0 of sprite slot 20 at x 48, y 0.
     */
    private static void drawBackdrop(Graphics g) {
        Sprite.graphics = g;
        g.setClip(0, 0, 96, 65);
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        sprites[20].drawFrame(0, 48, 0, 0);
    }

    private static void updateMenu() {
        moveCursor();
    }

    /**
     * In state 18 the menu is drawn over the live level view inside a white box with a black
     * border. Otherwise it is drawn over the backdrop, or over plain black for banners 2 and 4.
     */
    private static void paintLevel(Graphics graphics) {
        if (carryTile == 18) {
            drawViewport(graphics);
            drawLevelDecor(graphics);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, -12, 95, 90);
            graphics.setColor(0);
            graphics.drawRect(0, -12, 95, 90);
            drawNodeLabel(graphics, 1);
            drawCursorLabel(graphics, 1);
            drawTopPanel(graphics);
            return;
        }
        if (bannerState != 2 && bannerState != 4) {
            drawBackdrop(graphics);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
        }
        drawNodeLabel(graphics, 1);
        drawCursorLabel(graphics, 1);
        // Runs after the menu is drawn, so outside state 18 the labels passed to setLabels are 0
        // and 3 each frame, whatever the script's startNode/endNode were.
        setLabels(0, 3);
        drawTopPanel(graphics);
    }

    /**
     * Returns min if value is below it, max if value is above it, and value otherwise. It assumes
     * min <= max.
     */
    public static final int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Opens and closes pack "/s" for each sound. Entry i becomes sounds[i].
     */
    public static final void loadSound(int index) {
        loadResources("/s", -1);
        byte[] bytes = getResourceBytes(index);
        sounds[index] = new Sound(bytes, 1);
        closeResources();
    }

    public static final void loadAllSounds() {
        // Loads nine sounds, 0 to 8; playSound and stopAllSounds assume all nine are present.
        for (int i = 0; i < 9; i++) {
            loadSound(i);
        }
    }

    public static final void playSound(int index, int loops) {
        // While sound is off, play requests are dropped rather than queued.
        if (soundOff == 1) {
            return;
        }
        sounds[index].play(loops);
    }

    public static final void stopSound(int index) {
        sounds[index].stop();
    }

    /**
     * Stops all nine sounds whether sound is on or off.
     */
    public static final void stopAllSounds() {
        for (int i = 0; i < 9; i++) {
            stopSound(i);
        }
    }

    /**
     * Must run while a resource pack is open. After loading, the raw resource entry is released
     * with clearResource. Only slots 0 to 8 and 15 also get prepare().
     */
    public static final void loadSprite(int resID, int dest) {
        sprites[dest] = new Sprite();
        sprites[dest].load(getResourceBytes(resID), 0);
        if ((dest == 0) || (dest == 1) || (dest == 2) || (dest == 3) || (dest == 4) || (dest == 5) || ((dest == 6) || (dest == 15)) || ((dest == 7) || (dest == 8))) {
            sprites[dest].prepare();
        }
        clearResource(resID);
    }
}
