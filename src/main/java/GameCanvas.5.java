/*
 * Keeps a Nokia full-screen game board and its interface in static fields, so every helper works
 * on the same state without an instance. It picks road tile codes for a cell from which of its
 * four diagonal neighbours are open. It splits and relabels connected road regions, keeping the
 * region ids in boardTiles in step with each actor's regionIds. It converts between building tile
 * codes and tower indices, and builds the two-part info text for the cell under the cursor. It
 * also steps a slide-in intro panel. Board arrays are indexed by cell index shifted right by one,
 * and diagonal neighbours sit at cellIndex ± mapWidth ± 1.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Bit ORed into a tileData entry; when a cell carrying it is relabelled, highlightTile takes
     * that cell's new region id.
     */
    public static int flagHidden = 512;
    public static int flagBit10 = 1024;
    public static int flagBit11 = 2048;
    public static int bitLow = 1;
    public static int bitHigh = 2;
    /**
     * Works out to 3, both low bits set.
     */
    public static int bitBoth = bitLow | bitHigh;
    /**
     * Hit-point cap per actor level, read at level - 1 and scaled by the actor's multiplier, so
     * level must stay within 1 to 6.
     */
    public static final int[] bonusValues = {50, 75, 100, 150, 175, 200};
    /**
     * Maximum shown beside a type-3 actor's hitPoints, read at level - 1.
     */
    public static final int[] COST_TABLE = {25, 50, 75, 100, 150, 175};
    /**
     * Maximum shown beside a type-2 actor's hitPoints, read at level - 1.
     */
    public static final int[] delaysB = {25, 50, 75, 100, 150, 175};
    public static final int[] priceTable = {700, 800, 900, 1000, 1100, 1200};
    public static final int[] bonusValues2 = {1000, 1100, 1200, 1300, 1400, 1500};
    /**
     * Groups of tower indices in the numbering that indexToCode accepts.
     */
    public static final byte[][] TILES_TOWERS = {{4, 27, 28, 32, 30, 33}, {10, 15, 24, 26, 13}, {11, 20}, {18, 19, 16, 25},
            {5, 6, 7, 14}, {8}, {21, 9}};
    public static final byte[] levelTable = {1, 1, 2, 3, 4, 4, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 6};
    public static final int[] presetValues;
    public static int levelIndex;
    public static int health;
    public static int frameCounter4;
    public static boolean canAct;
    public static int lives;
    public static int blinkPhase;
    public static int queuedCount;
    public static int frameDivisor;
    public static int gameState;
    /**
     * Tile code per pair of cell indices, with flag bits such as flagHidden ORed in, so codes are
     * compared only after stripFlagMask.
     */
    public static short[] tileData;
    public static int cursorX2;
    public static int cursorY2;
    public static int cursorX;
    public static int cursorY;
    /**
     * Cell index under the cursor, read by isCursorEmpty and isCursorOccupied.
     */
    public static int cursorCell;
    public static int[] costPerItem;
    public static int[] capacityTable;
    public static short[] tileInfoA;
    public static short[] tileIndices;
    public static byte[] levelTileType;
    /**
     * Indexed by the first of the three cellMarks shorts for a tile entry.
     */
    public static Block[] actors;
    public static int blockCount;
    /**
     * Last region id handed out: removeTile takes a fresh id for each piece by pre-incrementing
     * it, and removeTileType writes it over a removed id.
     */
    public static byte emptyTile;
    /**
     * Region id per pair of cell indices; 0 means the cell belongs to no region, and only positive
     * ids are ever followed.
     */
    public static byte[] boardTiles;
    /**
     * Three shorts per tile entry; the first is an actor index, negative when no actor stands
     * there.
     */
    public static short[] cellMarks;
    public static byte[] cellTypeCode;
    public static Random random;
    public static boolean needRedraw;
    /**
     * Region id holding the flagHidden cell, compared in buildTileInfo to choose between two
     * messages.
     */
    public static int highlightTile;
    /**
     * Points at infoBufferA or infoBufferB while buildTileInfo appends, and is always left
     * pointing at A.
     */
    public static StringBuffer infoBuffer;
    public static final StringBuffer infoBufferA;
    public static final StringBuffer infoBufferB;
    public static int introState;
    public static int introX;
    public static int introY;
    public static int introTimer;
    public static boolean introSkip;
    public static long bestScore;
    public static Effect[] effects;
    public static int menuState;
    public static byte menuOption;
    public static Sprite fontRenderer;
    public static int keyState;
    public static int mapWidth;
    /**
     * Number of cell indices; the per-tile arrays hold boardSize / 2 entries.
     */
    public static int boardSize;

    // Picks the road tile of a cell from which of its four diagonal neighbours are open.
    private static void resolveTile(int cellIndex) {
        // None of the four diagonal lookups is bounds-checked, so the cell must lie at least
        // mapWidth + 1 indices away from both ends of the board.
        int nTopRight = (cellIndex + 1) - mapWidth;
        int nBottomLeft = (cellIndex - 1) + mapWidth;
        int nTopLeft = (cellIndex - 1) - mapWidth;
        int nBottomRight = (cellIndex + 1) + mapWidth;
        boolean topRight = isOpenTile(tileData[nTopRight >> 1]);
        boolean bottomLeft = isOpenTile(tileData[nBottomLeft >> 1]);
        boolean topLeft = isOpenTile(tileData[nTopLeft >> 1]);
        boolean bottomRight = isOpenTile(tileData[nBottomRight >> 1]);
        if (topRight && bottomLeft && topLeft && bottomRight) {
            // all are open
            setFlagBitsShort(cellIndex, (short) 15);
        } else {
            // Three neighbours open with the top-right one closed gives 11; the next three
            // branches do the same for each other closed neighbour, giving 12, 13 and 14.
            if (bottomLeft && topLeft && bottomRight) {
                setFlagBitsShort(cellIndex, (short) 11);
                if (tileData[nBottomLeft >> 1] <= 7 && tileData[nBottomLeft >> 1] >= 10) {
                    setFlagBitsShort(nBottomLeft, (short) 5);
                }
            } else {
                if (topRight && topLeft && bottomRight) {
                    setFlagBitsShort(cellIndex, (short) 12);
                    if (tileData[nTopRight >> 1] <= 7 && tileData[nTopRight >> 1] >= 10) {
                        setFlagBitsShort(nTopRight, (short) 5);
                    }
                } else {
                    if (topRight && bottomLeft && topLeft) {
                        setFlagBitsShort(cellIndex, (short) 13);
                        if (tileData[nTopLeft >> 1] <= 7 && tileData[nTopLeft >> 1] >= 10) {
                            setFlagBitsShort(nTopLeft, (short) 6);
                        }
                    } else {
                        if (topRight && bottomLeft && bottomRight) {
                            setFlagBitsShort(cellIndex, (short) 14);
                            if (tileData[nBottomRight >> 1] <= 7 && tileData[nBottomRight >> 1] >= 10) {
                                setFlagBitsShort(nBottomRight, (short) 6);
                            }
                        } else {
                            // Exactly two neighbours open on one side gives 8, 10, 7 or 9, and the
                            // cell is only written when its code differs, which spares a redundant
                            // write.
                            if (bottomLeft && bottomRight) {
                                if ((tileData[cellIndex >> 1] != 8)) {
                                    setFlagBitsShort(cellIndex, (short) 8);
                                }
                            } else {
                                if (topRight && bottomRight) {
                                    if ((tileData[cellIndex >> 1] != 10)) {
                                        setFlagBitsShort(cellIndex, (short) 10);
                                    }
                                } else {
                                    if (bottomLeft && topLeft) {
                                        if ((tileData[cellIndex >> 1] != 7)) {
                                            setFlagBitsShort(cellIndex, (short) 7);
                                        }
                                    } else {
                                        if (topRight && topLeft) {
                                            if ((tileData[cellIndex >> 1] != 9)) {
                                                setFlagBitsShort(cellIndex, (short) 9);
                                            }
                                        } else {
                                            // Two opposite open neighbours use applyTileRule shape
                                            // 4, so direction 0 gives 5 and direction 1 gives 6.
                                            if (topRight && bottomLeft) {
                                                applyTileRule(cellIndex, 0, 4);
                                            } else {
                                                if (topLeft && bottomRight) {
                                                    applyTileRule(cellIndex, 1, 4);
                                                } else {
                                                    // Zero or one open neighbour falls through to
                                                    // fixTile.
                                                    fixTile(cellIndex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Looks up the tile for a road shape and direction; 0 leaves the cell unchanged.
    private static void applyTileRule(int cellIndex, int dir, int shape) {
        // Stays 0 for an unknown shape or direction, which leaves the cell untouched.
        int flags = 0;
        switch (shape) {
            case 1:
                switch (dir) {
                    case 0:
                        flags = 1;
                        break;
                    case 1:
                        flags = 3;
                        break;
                    case 2:
                        flags = 2;
                        break;
                    case 3:
                        flags = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (dir) {
                    case 0:
                        flags = 2;
                        break;
                    case 1:
                        flags = 4;
                        break;
                    case 2:
                        flags = 1;
                        break;
                    case 3:
                        flags = 3;
                        break;
                    default:
                        break;
                }
                break;
            // Shape 3 gives 4 for every direction, and shape 5 gives 15 without reading the
            // direction at all.
            case 3:
                switch (dir) {
                    case 0:
                        flags = 4;
                        break;
                    case 1:
                        flags = 4;
                        break;
                    case 2:
                        flags = 4;
                        break;
                    case 3:
                        flags = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (dir) {
                    case 0:
                        flags = 5;
                        break;
                    case 1:
                        flags = 6;
                        break;
                    case 2:
                        flags = 5;
                        break;
                    case 3:
                        flags = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                flags = 15;
                break;
            default:
                break;
        }
        if (flags != 0) {
            setFlagBitsShort(cellIndex, (short) flags);
        }
    }

    /**
     * Every diagonal neighbour whose region id is positive and not already emptyTile has that
     * whole id relabelled to emptyTile, so all the regions touching this cell merge into one id.
     */
    public static final void clearNeighborTiles(int cellIndex) {
        if (boardTiles[(cellIndex - mapWidth - 1) >> 1] > 0 && boardTiles[(cellIndex - mapWidth - 1) >> 1] != emptyTile) {
            removeTileType(boardTiles[(cellIndex - mapWidth - 1) >> 1]);
        }
        if (boardTiles[(cellIndex - mapWidth + 1) >> 1] > 0 && boardTiles[(cellIndex - mapWidth + 1) >> 1] != emptyTile) {
            removeTileType(boardTiles[(cellIndex - mapWidth + 1) >> 1]);
        }
        if (boardTiles[(cellIndex + mapWidth - 1) >> 1] > 0 && boardTiles[(cellIndex + mapWidth - 1) >> 1] != emptyTile) {
            removeTileType(boardTiles[(cellIndex + mapWidth - 1) >> 1]);
        }
        if (boardTiles[(cellIndex + mapWidth + 1) >> 1] > 0 && boardTiles[(cellIndex + mapWidth + 1) >> 1] != emptyTile) {
            removeTileType(boardTiles[(cellIndex + mapWidth + 1) >> 1]);
        }
    }

    /**
     * Scans every tile entry; all cells carrying the id take emptyTile, and if one of them holds
     * flagHidden, highlightTile follows it.
     */
    public static final void removeTileType(byte type) {
        for (int i = 0; i < (boardSize / 2); i++) {
            if (boardTiles[i] == type) {
                boardTiles[i] = emptyTile;
                if ((tileData[i] & flagHidden) != 0) {
                    highlightTile = emptyTile;
                }
            }
        }
        // Clears the id from all eight region slots of every actor, so no actor keeps pointing at
        // a region that no longer exists.
        for (int i = 0; i < blockCount; i++) {
            for (int j = 0; j < 8; j++) {
                if (actors[i].regionIds[j] == type) {
                    actors[i].regionIds[j] = 0;
                }
            }
        }
    }

    /**
     * Clears the cell first so that the flood fills below cannot cross it.
     */
    public static final void removeTile(int cellIndex) {
        byte type = boardTiles[cellIndex >> 1];
        int matchCount = 0;
        boardTiles[cellIndex >> 1] = 0;
        // Each diagonal neighbour still holding the old id is flood-filled with a fresh id, and a
        // neighbour already reached by an earlier fill no longer matches and is skipped. For
        // example, with emptyTile 5 and a road cut into two disconnected parts, the parts get ids
        // 6 and 7.
        if (boardTiles[(cellIndex - mapWidth - 1) >> 1] > 0 && boardTiles[(cellIndex - mapWidth - 1) >> 1] == type) {
            fillRegion(cellIndex - mapWidth - 1, ++emptyTile);
        }
        if (boardTiles[(cellIndex - mapWidth + 1) >> 1] > 0 && boardTiles[(cellIndex - mapWidth + 1) >> 1] == type) {
            fillRegion(cellIndex - mapWidth + 1, ++emptyTile);
        }
        if (boardTiles[(cellIndex + mapWidth - 1) >> 1] > 0 && boardTiles[(cellIndex + mapWidth - 1) >> 1] == type) {
            fillRegion(cellIndex + mapWidth - 1, ++emptyTile);
        }
        if (boardTiles[(cellIndex + mapWidth + 1) >> 1] > 0 && boardTiles[(cellIndex + mapWidth + 1) >> 1] == type) {
            fillRegion(cellIndex + mapWidth + 1, ++emptyTile);
        }
        applyDiagonal(cellIndex, false, false);
    }

    // Flood-fills the connected region around cellIndex with the given id.
    public static final void fillRegion(int cellIndex, byte currentType) {
        // Collects the diagonal neighbour indices, using -1 when a neighbour is out of range,
        // unlabelled or already filled.
        int neighbours[] = new int[4];
        int n = cellIndex;
        int nCnt = 0;
        boardTiles[cellIndex >> 1] = currentType;
        if ((tileData[cellIndex >> 1] & flagHidden) != 0) {
            highlightTile = currentType;
        }
        do {
            int cnt = 0;
            int secN = -1;
            // Range checks compare only against 0 and boardSize, and a neighbour is taken only
            // when it has a positive id different from the one being filled.
            if (n - mapWidth - 1 > 0 && boardTiles[(n - mapWidth - 1) >> 1] > 0 && boardTiles[(n - mapWidth - 1) >> 1] != currentType) {
                neighbours[0] = n - mapWidth - 1;
                cnt++;
                secN = neighbours[0];
            } else {
                neighbours[0] = -1;
            }
            if (n - mapWidth + 1 > 0 && boardTiles[(n - mapWidth + 1) >> 1] > 0 && boardTiles[(n - mapWidth + 1) >> 1] != currentType) {
                neighbours[1] = n - mapWidth + 1;
                cnt++;
                secN = neighbours[1];
            } else {
                neighbours[1] = -1;
            }
            if (n + mapWidth - 1 < boardSize && boardTiles[(n + mapWidth - 1) >> 1] > 0 && boardTiles[(n + mapWidth - 1) >> 1] != currentType) {
                neighbours[2] = n + mapWidth - 1;
                cnt++;
                secN = neighbours[2];
            } else {
                neighbours[2] = -1;
            }
            if (n + mapWidth + 1 < boardSize && boardTiles[(n + mapWidth + 1) >> 1] > 0 && boardTiles[(n + mapWidth + 1) >> 1] != currentType) {
                neighbours[3] = n + mapWidth + 1;
                cnt++;
                secN = neighbours[3];
            } else {
                neighbours[3] = -1;
            }
            // No unfilled neighbour remains, so this branch of the fill is finished.
            if (cnt == 0) {
                return;
            } else if (cnt == 1) {
                boardTiles[secN >> 1] = currentType;
                if ((tileData[secN >> 1] & flagHidden) != 0) {
                    highlightTile = currentType;
                }
                n = secN;
            } else {
                boardTiles[secN >> 1] = currentType;
                if ((tileData[secN >> 1] & flagHidden) != 0) {
                    highlightTile = currentType;
                }
                for (int i = 0; i < 4; i++) {
                    if (neighbours[i] > 0) {
                        fillRegion(neighbours[i], currentType);
                    }
                }
            }
        } while (true);
    }

    /**
     * Draws a bevel band at the top and one at the bottom; drawArrow shifts the lower band up by
     * 3, so both bands fit inside the h-high box.
     */
    public static final void drawSeparator(Graphics g, int x, int y, int w, int h) {
        drawArrow(g, x, y + 1, w, true);
        drawArrow(g, x, y + h - 1, w, false);
    }

    // Draws a three-line bevel; the upper one is lit from above, the lower one from below.
    public static final void drawArrow(Graphics g, int x, int y, int w, boolean upper) {
        // A lower band occupies y - 3 through y - 1, so a caller passes the bottom edge.
        if (!upper) {
            y -= 3;
        }
        if (upper) {
            g.setColor(5926812);
        } else {
            g.setColor(264714);
        }
        g.drawLine(x, y, x + w, y);
        // The middle line has the same colour in both cases; only the two outer colours swap.
        g.setColor(3425900);
        g.drawLine(x, y + 1, x + w, y + 1);
        if (upper) {
            g.setColor(264714);
        } else {
            g.setColor(5926812);
        }
        g.drawLine(x, y + 2, x + w, y + 2);
    }

    /**
     * Wraps the text to w - 4, then sizes the box to the number of wrapped lines.
     */
    private static void drawPanel(int x, int y, int w, int scroll, int infoId, Graphics g) {
        Object decoder = null;
        fontRenderer.lineMode = 1;

        short[] cache_A = fontRenderer.wrapText(getText(infoId).getBytes(), w - 4, scroll);

        // cache_A[0] + 1 is taken as the line count, and each line takes lineHeight + 1 pixels.
        // For example, 3 lines at a height of 10 give 33. The box rises by scroll / 16.
        drawSeparator(g, 0, y - (scroll >> 4), 96, (cache_A[0] + 1) * fontRenderer.getLineHeight() + 1 * (cache_A[0] + 1));

        g.setColor(16579836);
        // The fill starts 4 pixels down and is 6 pixels shorter, so the bevel lines above and
        // below stay visible.
        g.fillRect(0, y - (scroll >> 4) + 4, 96, (cache_A[0] + 1) * fontRenderer.getLineHeight() + 1 * (cache_A[0] + 1) - 6);

        fontRenderer.setStyle(0);
        fontRenderer.drawText(getText(infoId).getBytes(), cache_A, x, y + 4, 0, -1, 17);
    }

    public static final void clickUnitAt(int x, int y) {
        int unusedIndex = 0;
        // Pixel to cell: columns are 8 pixels wide and rows 4 pixels high. For example, x 20 and y
        // 13 give 2 + 3 * mapWidth.
        int cellIndex = (x >> 3) + (y >> 2) * mapWidth;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                continue;
            }
            // Bits 16 to 23 of packedAnim; an effect with a zero there is skipped.
            int maxAnim = (effects[i].packedAnim >> 16) & 0xff;
            if (maxAnim == 0) {
                continue;
            }
            // Only the first matching effect on the cell is activated.
            if (cellIndex == effects[i].cellIndex) {
                if (effects[i] != null) {
                    effects[i].activate();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Returns a frame number for the cell at a pixel, or 0 for codes 17, 18, 19 and any code
     * outside the known ranges.
     */
    public static final int getTileCode(int x, int y) {
        int cellIndex = (x >> 3) + (y >> 2) * mapWidth;
        short tileIndex = stripFlagMask(tileData[cellIndex >> 1]);
        int buildingTileType = codeToIndex(tileIndex);
        // codeToIndex never returns 0, so a positive value means a building. For example, code 148
        // maps to index 27, and 234 + 27 + 3 gives 264.
        if (buildingTileType > 0) {
            if (buildingTileType > 0) {
                buildingTileType += 3;
            }
            return 234 + buildingTileType;
        }
        if (isFirstTileSet(tileIndex) && tileIndex != 17) {
            // For example, tile code 50 gives frame 135.
            return 132 + tileIndex - 47;
        }
        if (isSecondTileSet(tileIndex) && tileIndex != 18) {
            return 150 + tileFrameOffsets[tileIndex - 65];
        }
        if (isThirdTileSet(tileIndex) && tileIndex != 19) {
            return 169 + tileIndex - 137;
        }
        return 0;
    }

    private static void drawText(Graphics g, String s, int cx, int cy) {
        fontRenderer.setStyle(0);
        byte[] data = s.getBytes();
        // The wrapped line breaks are read back from Sprite.lineBreaks instead of from the return
        // value, and the text is drawn one line height above cy.
        fontRenderer.wrapText(data, 96, 65);
        fontRenderer.drawText(data, Sprite.lineBreaks, cx, cy - fontRenderer.getLineHeight(), 0, -1, 3);
    }

    /**
     * Stats go into infoBufferA and a status block into infoBufferB, and both are cleared first so
     * that text from an earlier call never remains.
     */
    public static final void buildTileInfo(int x, int y) {
        infoBufferA.delete(0, infoBufferA.length());
        infoBufferB.delete(0, infoBufferB.length());
        infoBuffer = infoBufferA;
        int cellIndex = 0;
        cellIndex = pixelToIndex(x, y);
        int cellIndexTile = cellIndex >> 1;
        short cellTile = tileData[cellIndexTile];
        short tile = stripFlagMask(cellTile);
        int buildingTileType = codeToIndex(tile);
        // A negative value means no actor is on this tile entry.
        short towerCellTile = cellMarks[cellIndexTile * 3 + 0];

        // Clamps hit points to the level cap. Because the test uses integer division, an excess
        // smaller than the multiplier is kept. For example, at level 2 (cap 75) with multiplier 2,
        // 151 / 2 gives 75 and stays, while 152 is clamped to 150.
        if (towerCellTile >= 0 && towerCellTile < actors.length && actors[towerCellTile] != null && actors[towerCellTile].hitPoints / actors[towerCellTile].multiplier > bonusValues[actors[towerCellTile].level - 1]) {
            actors[towerCellTile].hitPoints = bonusValues[actors[towerCellTile].level - 1] * actors[towerCellTile].multiplier;
        }
        if (towerCellTile >= 0) {
            // Type 1 lists two groups of flags, then progress and health; types 2 and 3 show
            // hitPoints against delaysB or COST_TABLE.
            switch (actors[towerCellTile].type) {
                case 1: {
                    int creatureFlags = actors[towerCellTile].flags;
                    infoBuffer.append('\n')
                            .append(getText(54));
                    // Within each group the bits are tested in a fixed order, and only the first
                    // one set adds text.
                    if ((creatureFlags & 4) != 0) {
                        infoBuffer.append(getText(437));
                    } else if ((creatureFlags & 8) != 0) {
                        infoBuffer.append(getText(436));
                    } else if ((creatureFlags & 0x20) != 0) {
                        infoBuffer.append(getText(435)).append(getText(436));
                    } else if ((creatureFlags & 0x10) != 0) {
                        infoBuffer.append(getText(435)).append(getText(437));
                    }
                    infoBuffer.append('\n')
                            .append(getText(55));
                    if ((creatureFlags & 0x80) != 0) {
                        infoBuffer.append(getText(437));
                    } else if ((creatureFlags & 0x100) != 0) {
                        infoBuffer.append(getText(436));
                    } else if ((creatureFlags & 0x400) != 0) {
                        infoBuffer.append(getText(435)).append(getText(436));
                    } else if ((creatureFlags & 0x200) != 0) {
                        infoBuffer.append(getText(435)).append(getText(437));
                    } else if ((creatureFlags & 0x800) != 0) {
                        infoBuffer.append(getText(438));
                    } else if ((creatureFlags & 0x40) != 0) {
                        infoBuffer.append(getText(6));
                    }
                    infoBuffer.append('\n')
                            .append(getText(451)).append(actors[towerCellTile].progress).append('%');

                    infoBuffer.append('\n')
                            .append(getText(116)).append(actors[towerCellTile].hitPoints).append('/').append(bonusValues[actors[towerCellTile].level - 1] * actors[towerCellTile].multiplier).append('\n');
                    break;
                }
                case 2: {
                    infoBuffer.append('\n')
                            .append(getText(444)).append(actors[towerCellTile].hitPoints).append('/').append(delaysB[actors[towerCellTile].level - 1]).append('\n');
                    break;
                }
                case 3: {
                    infoBuffer.append('\n')
                            .append(getText(443)).append(actors[towerCellTile].hitPoints).append('/').append(COST_TABLE[actors[towerCellTile].level - 1]).append('\n');
                    break;
                }
                default:
                    break;
            }
            // Status is refreshed before active and the targets are read for the second buffer.
            actors[towerCellTile].updateStatus();
            infoBuffer = infoBufferB;
            // Text 445 always heads the status, followed by a city title, a building title, text
            // 447, or text 446 when the actor is inactive.
            if (actors[towerCellTile].active) {
                if (actors[towerCellTile].targetCity >= 0) {
                    infoBuffer.append(getText(445));
                    infoBuffer.append('\n')
                            .append(getCityTitle((int) towerCellTile));
                } else {
                    if (actors[towerCellTile].targetBuilding >= 0) {
                        infoBuffer.append(getText(445));
                        infoBuffer.append('\n')
                                .append(getBuildingTitle((int) towerCellTile));
                    } else {
                        infoBuffer.append(getText(445));
                        infoBuffer.append('\n')
                                .append(getText(447));
                    }
                }
            } else {
                infoBuffer.append(getText(445));
                infoBuffer.append('\n')
                        .append(getText(446));
            }
        } else if (buildingTileType > 0) {
            infoBuffer.append('\n')
                    .append(getText(452)).append(capacityTable[buildingTileType] * costPerItem[buildingTileType] / 100).append("$");
            int area = 1;
            if (isDoubleSize(tile)) {
                area = 2;
            } else if (isTripleSize(tile)) {
                area = 3;
            }
            int freeSpace = findFreeCell(cursorX, cursorY, area, tile);
            if (freeSpace >= 0) {
                // Share of the level value still left at the free cell. For example, a level value
                // of 8 and a cell code of 2 give 75 %.
                infoBuffer.append('\n')
                        .append(getText(453)).append((levelTileType[buildingTileType] - cellTypeCode[freeSpace >> 1]) * 100 / levelTileType[buildingTileType]).append(" %");
            }
            int cx, cy;

            cx = freeSpace % mapWidth;
            cy = freeSpace / mapWidth;
            boolean towerAvailable = false;

            // Walks a diamond footprint upward from the free cell. For area 2 it covers the cell
            // itself, the two cells one row up and one column to each side, and the cell two rows
            // up in the same column.
            for (int i = 0; i < area; i++) {
                for (int k = 0; k < area; k++) {
                    int cell;

                    cell = (cy - i - k) * mapWidth + (cx + i - k);

                    if (cell >= 0 && boardSize > cell) {
                        if (canPlaceHere(cell, buildingTileType)) {
                            towerAvailable = true;
                        }
                    }
                }
            }

            // Text 446 is added only when no cell in the footprint passes canPlaceHere.
            if (!towerAvailable) {
                infoBuffer.append('\n')
                        .append(getText(446));
            }
        } else if (boardTiles[cellIndexTile] > 0) {
            // Text 449 is used when the region is the highlighted one, and 448 for any other
            // region.
            if (boardTiles[cellIndexTile] != highlightTile) {
                infoBuffer.append('\n')
                        .append(getText(448));
            } else {
                infoBuffer.append('\n')
                        .append(getText(449));
            }
        }

        infoBuffer.append('\n');
        infoBuffer = infoBufferA;
    }

    public static final boolean isSpecialTile(int tile) {
        // The two ranges join, so this is true for codes 38 to 43 inclusive.
        if (38 <= tile && tile <= 40 || 41 <= tile && tile <= 43) {
            return true;
        }
        return false;
    }

    public static final boolean isCursorEmpty() {
        short tile = stripFlagMask(tileData[cursorCell >> 1]);
        if (tile == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isCursorOccupied() {
        short tile = stripFlagMask(tileData[cursorCell >> 1]);
        // Counts as occupied only when the code is outside 0, 17 to 37, 38 to 43 and the open road
        // codes.
        if (tile == 0 || (20 <= tile && tile <= 37) || (17 <= tile && tile <= 19) || isOpenTile(tile) || isSpecialTile(tile)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps building codes in 148 to 164 and 1000 to 1021 to tower indices, and gives -1 for any
     * other code. For these codes indexToCode gives the reverse mapping, for example 154 to 4 and
     * back.
     */
    public static final int codeToIndex(int tileType) {
        switch (tileType) {
            case 148:
                return 27;
            case 149:
                return 18;
            case 150:
                return 19;
            case 151:
                return 10;
            case 152:
                return 15;
            case 153:
                return 17;
            case 154:
                return 4;
            case 155:
                return 16;
            case 156:
                return 20;
            case 157:
                return 25;
            case 158:
                return 24;
            case 159:
                return 5;
            case 160:
                return 31;
            case 161:
                return 7;
            case 162:
                return 30;
            case 163:
                return 32;
            case 164:
                return 8;
            case 1000:
                return 29;
            case 1001:
                return 22;
            case 1002:
                return 21;
            case 1003:
                return 9;
            case 1004:
                return 33;
            case 1010:
                return 13;
            case 1011:
                return 14;
            case 1012:
                return 26;
            case 1013:
                return 6;
            case 1020:
                return 28;
            case 1021:
                return 11;
        }
        return -1;
    }

    /**
     * Indices 1, 2 and 3 map to 17, 19 and 18, which codeToIndex does not map back; 12, 23 and any
     * unlisted index give -1.
     */
    public static final int indexToCode(int towerType) {
        switch (towerType) {
            case 1:
                return 17;
            case 2:
                return 19;
            case 3:
                return 18;
            case 4:
                return 154;
            case 5:
                return 159;
            case 6:
                return 1013;
            case 7:
                return 161;
            case 8:
                return 164;
            case 9:
                return 1003;
            case 10:
                return 151;
            case 11:
                return 1021;
            case 13:
                return 1010;
            case 14:
                return 1011;
            case 15:
                return 152;
            case 16:
                return 155;
            case 17:
                return 153;
            case 18:
                return 149;
            case 19:
                return 150;
            case 20:
                return 156;
            case 21:
                return 1002;
            case 22:
                return 1001;
            case 24:
                return 158;
            case 25:
                return 157;
            case 26:
                return 1012;
            case 27:
                return 148;
            case 28:
                return 1020;
            case 29:
                return 1000;
            case 30:
                return 162;
            case 31:
                return 160;
            case 32:
                return 163;
            case 33:
                return 1004;
        }
        return -1;
    }

    private static void updateIntro() {
        // Runs 0 (reset offscreen), 1 (slide in), 2 (wait for keys), 3 (slide out), then returns
        // to 0 and changes the game state.
        switch (introState) {
            case 0:
                introTimer = 0;
                introX = -72 - 1;
                introY = -78;
                introState = 1;
                break;
            case 1:
                // Steps of 15 and 30 reach the clamped target (0, 48) after five calls: x goes
                // from -73 to 2, clamped to 0, and y goes from -78 to 72, clamped to 48.
                if (introX < 0) {
                    introX += 15;
                }
                if (introX > 0) {
                    introX = 0;
                }
                if (introY < 48) {
                    introY += 30;
                }
                if (introY > 48) {
                    introY = 48;
                }

                if (introX == 0 && introY == 48) {
                    introState = 2;
                }
                break;
            case 2:
                // While introSkip is clear, each press matching the mask only adds 4 to
                // introTimer, and the panel stays.
                if ((keyState & 0x14020) != 0) {
                    if (introSkip) {
                        introState = 3;
                        break;
                    }
                    introTimer += 4;
                }
                break;
            case 3:
                // The slide-out also takes five calls: x falls to -75 and y to -102, and both are
                // then past their start values.
                if (introX > -72 - 1) {
                    introX -= 15;
                }
                if (introY > -78) {
                    introY -= 30;
                }
                if (introX <= -72 - 1 && introY <= -78) {
                    introState = 0;
                    changeState(4);
                }
                break;
            default:
                break;
        }
        // Labels 0 and 22 are shown only while the panel waits for input.
        if (introState == 2) {
            setLabels(0, 22);
        } else {
            setLabels(0, 0);
        }
    }
}
