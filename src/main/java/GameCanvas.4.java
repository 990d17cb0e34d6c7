/*
 * Holds the static board state for a staggered isometric tile game on a Nokia full-screen canvas,
 * along with the logic that places square blocks, lays straight paths and keeps per-cell coverage
 * counts. Tiles live in tileData, one short per pair of grid cells (index cell >> 1), with state
 * flags at bits 9 to 13. boardTiles, cellMarks, cellCounts and cellTypeCode are parallel per-pair
 * arrays. A path is laid by calling startTurn, then advanceCursor after each cursor step
 * (moveCursor and computeDirections decide which steps are allowed), then playMove, which charges
 * animStep per tile through spawnTrail. Blocks go through isAreaFree, fillBlock and tryPlaceBlock,
 * after which neighbours, coverage and block state are refreshed; since everything shares static
 * fields, the order of these calls matters.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Sprite[] sprites;
    /**
     * State bits stored in tileData next to the tile code; they start at bit 9, so they sit above
     * the code values used here (up to 43).
     */
    public static int flagHidden = 1 << 9;
    public static int flagMarked = 1 << 10; 
	public static int flagDoor = 1 << 11;
	public static int flagLocked = 1 << 12;
	public static int flagCovered = 1 << 13;
	/**
	 * All five state bits together, so the flags can be stripped from a tileData entry in one
	 * mask.
	 */
	public static int flagMask = (flagHidden | flagMarked | flagDoor | flagLocked | flagCovered);

    public static int dirUp = 1;
    public static int dirDown = 2;

	/**
	 * Each row of these tables is indexed by a block level minus one, so levels run from 1 to 6;
	 * computeScore uses priceTable for kind 1, bonusValues2 for kind 3 and timesC for kind 2.
	 */
	public static final int[] costTable    = {25, 50, 75, 100, 150, 175};
    public static final int[] delaysB    = {25, 50, 75, 100, 150, 175};
	public static final int[] priceTable = {700, 800, 900, 1000, 1100, 1200};
	public static final int[] bonusValues2    = {1000, 1100, 1200, 1300, 1400, 1500};
    public static final int[] timesC   = {800, 900, 1000, 1100, 1200, 1300};
	/**
	 * Row i lists exactly the tile codes that groupOf maps to group i; for example, row 2 holds 11
	 * and 20, which groupOf returns as 2.
	 */
	public static final byte[][] stageTypes = {{4, 27, 28, 32, 30, 33}, {10, 15, 24, 26, 13}, {11, 20}, {18, 19, 16, 25}, {5, 6, 7, 14}, {8}, {21, 9}};
	public static final byte[] levelTable = {1, 1, 2, 3, 4, 4, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 6};
	public static final byte[] tileGroups = {1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 3, 3, 6, 6, 6, 6};
	
	/**
	 * Tile codes that markKnownTiles marks (with increment and mark set) when it finds them on the
	 * board.
	 */
	public static final int[] animFrames;

    public static int levelIndex;
	public static int level;

	public static boolean canAct;
	public static int lives;
    public static int coinCount;
    public static int gameState;
	public static int cursorIndex;

	/**
	 * One entry per pair of cells, read as tileData[cell >> 1]; the low part holds the tile code
	 * and bits 9 to 13 hold the flags above.
	 */
	public static short[] tileData;

	public static int offsetX;
	public static int cameraX;

    public static int animTick;
    public static int bonus;

    public static int cursorX;
    public static int cursorY;
	public static int cursorCell;
	public static int minesLeft;
	public static boolean blocked;
    public static int cacheCount;
	public static int cursorPixelY;
	public static boolean endFlag;

	public static int[] costPerItem;
	public static int[] capacityTable;
	public static byte[] tileFlags;
	public static int[] levelRadiusCells;
	public static short[] shapeCodes;
	public static byte[] levelTileType;
	public static byte[] levelPlaced;

	/**
	 * Filled from index 0 up to blockCount - 1 with no gaps; findBlockWith relies on this by
	 * stopping at the first null slot.
	 */
	public static Block[] actors;
	public static int blockCount;

	public static byte emptyTile;
	public static byte[] boardTiles;
	/**
	 * Three shorts per cell pair; slot 0 holds the id of the block covering the cell, which
	 * fillBlock writes and tileEntry reads.
	 */
	public static short[] cellMarks;
    /**
     * 34 counters per cell pair, one per tile type 0 to 33, read by hasTileAt.
     */
    public static byte[] cellCounts;
    public static byte[] cellTypeCode;
	public static Random random;
	
	public static int placedX;
	public static int placedY;
	
	public static int anchorX;
	public static int anchorY;
	public static int anchor;
	public static int prevCursor;
	public static int cursor;
	
    public static int lastDir;	
    public static int highlightTile;
	public static int textPageEnd;
	public static int pathStart;
	
	/**
	 * Each direction flag is 0 when that neighbour is walkable, which is when paintCursor draws
	 * its arrow, and 1 otherwise.
	 */
	public static int canLeftUp;         
	public static int canRightDown;       
	public static int canRightUp;
	public static int canLeftDown;

	public static int animStep;

	public static final StringBuffer infoBufferA;
	
	public static int frameCounter3;
	public static Effect[] effects;

	public static boolean hasRecord;
	public static boolean bonusMode;
	public static int mode;
	
	public static boolean hasHistory;
	public static int mapWidth;
	public static int mapHeight2;
	public static int boardSize;
	public static short dir;
	
    public static boolean needRedraw;

    public static final void markKnownTiles()
	{
		// Iterate over the 2D map grid.
		// The loop structure accounts for the isometric offset (staggered isometric).
		for( int row = 0, col = 0; row < mapHeight2; ++row, col = row % 2 )
		{
			// col starts at row % 2 and steps by 2, so only cells whose row + col is even are
			// visited.
			for( ; col < mapWidth; col += 2 )
			{
				int cell = row * mapWidth + col; // Calculate the 1D index for the 2D position
                int code = codeToIndex(stripFlagMask(tileData[ cell >> 1 ]));

				for( int i = 0; i < animFrames.length; i++ )
				{
					// A duplicate code in animFrames calls applyToTile again, but for single-size
					// tiles the flagMarked check turns that second call into a no-op.
					if( code == animFrames[ i ] )
						applyToTile( cell, true, true );
				}
			}
		}
	}

	/**
	 * The first pass removes coverage (increment false) around every occupied tile except
	 * highlightTile; the second pass adds coverage around highlightTile tiles, so removals always
	 * finish before the additions.
	 */
	public static final void applyAll(boolean mark)
	{
		// Iterate over every tile in the 2D grid (staggered/diamond X isometric)
		for( int row = 0, col = 0; row < mapHeight2; ++row, col = row % 2 )
		{
			for( ; col < mapWidth; col += 2 )
			{
                // Because + binds tighter than >>, the index is (row * mapWidth + col) >> 1.
                if( boardTiles[ row * mapWidth + col >> 1 ] > 0 && boardTiles[ row * mapWidth + col >> 1 ] != highlightTile )
                    applyDiagonal( row * mapWidth + col, false, mark );
			}
		}

		for( int row = 0, col = 0; row < mapHeight2; ++row, col = row % 2 )
		{
			for( ; col < mapWidth; col += 2 )
			{
                if( boardTiles[ row * mapWidth + col >> 1 ] == highlightTile )
                    applyDiagonal( row * mapWidth + col, true, mark );
			}
		}
	}

	/**
	 * Reaches the four diagonal neighbours cell ± mapWidth ± 1; for example, with mapWidth 20 and
	 * cell 45 they are 24, 26, 64 and 66.
	 */
	public static final void applyDiagonal(int cell, boolean increment, boolean mark)
	{
		int stride = mapWidth;
		
		applyToTile(cell - stride - 1, increment, mark);
		applyToTile(cell - stride + 1, increment, mark);
		applyToTile(cell + stride - 1, increment, mark);
		applyToTile(cell + stride + 1, increment, mark);
	}

	/**
	 * Adds (delta 1) or removes (delta -1) one tile's coverage, using flagMarked so that each tile
	 * is counted at most once. Cells outside 0 to boardSize - 1, and tiles that fail isMovable,
	 * are skipped.
	 */
	public static final void applyToTile(int cell, boolean increment, boolean mark)
	{
		int delta = -1;
		if( increment )
			delta = 1;

		if (cell >= 0 && cell < boardSize && isMovable(stripFlagMask(tileData[cell >> 1])))
		{
            short tile = stripFlagMask(tileData[cell >> 1]);
            int size = 1;
			
			if( isBigTile( tile ) )
				size = 2;
			else if( isLargeTile( tile ) )
				size = 3;
			
			if( size == 1 )
			{
                // Coverage is applied only when the mark state actually changes: adding needs the
                // flag clear, and removing needs it set.
                if( (increment && (tileData[ cell >> 1 ] & flagMarked) == 0) || (!increment && (tileData[ cell >> 1 ] & flagMarked) != 0) )
                {
                    applyCoverage( cell, codeToIndex(tile), delta );

                    if( !increment )
						tileData[ cell >> 1 ] &= (~flagMarked);
					else
					{
                        tileData[ cell >> 1 ] |= flagMarked;

						if( mark )
                            cellTypeCode[ cell >> 1 ] = levelTileType[ codeToIndex(tile) ];
					}
				}
			}
			else
			{
				// Multi-cell tiles are looked up through pixel coordinates (col << 3, row << 2);
				// for example, cell 45 with mapWidth 20 gives x 40 and y 8. The flag is then kept
				// on the cell that findFreeCell returns.
				int found = findFreeCell(cell % mapWidth << 3, cell / mapWidth << 2, size, tile);

				// A found value of 0 or below is ignored, so nothing changes for such a tile.
				if( found > 0 && ((increment && (tileData[ found >> 1 ] & flagMarked) == 0) || (!increment && (tileData[ found >> 1 ] & flagMarked) != 0)) )
				{
					addTile( found, tile, size, size, delta, false );
					
					if( increment )
					{
						tileData[ found >> 1 ] |= flagMarked;
						
						if( mark )
                            cellTypeCode[ found >> 1 ] = levelTileType[ codeToIndex(tile) ];
					}
					else
                        tileData[ found >> 1 ] &= (~flagMarked);
				}
			}
		}
	}

	/**
	 * Maps a tile code to its row in stageTypes; codes that appear in no row return -1.
	 */
	public static final int groupOf( int tile )
	{
		switch( tile )
		{
			case 4:
			case 27:
			case 28:
			case 30:
			case 32:
			case 33:
				return 0;

			case 10:
			case 13:
			case 15:
			case 24:
			case 26:
				return 1;

			case 11:
			case 20:
				return 2;

			case 16:
			case 18:
			case 19:
			case 25:
				return 3;

			case 5:
			case 6:
			case 7:
			case 14:
				return 4;

			case 8:
				return 5;

			case 9:
			case 21:
				return 6;
		}

		return -1;
	}

	/**
	 * Converts pixel coordinates to a cell and returns the block id that fillBlock stored in slot
	 * 0 of cellMarks; a negative value means there is no block.
	 */
	public static final int tileEntry(int x, int y)
	{
        int index = pixelToIndex( x, y );

        return ( int )( cellMarks[ (index >> 1) * 3 + 0 ] );
	}

	public static final boolean canPlace( short tile )
	{
		int id = tileEntry(cursorX, cursorY);
		
		if( id < 0 )
			return false;

		// refresh runs first so that leftValue, rightValue and closed are current before the test.
		actors[ id ].refresh();

		// Placement is refused only when the block is closed and both values are negative.
		if( actors[ id ].leftValue < 0 && actors[ id ].rightValue < 0 && actors[ id ].closed )
			return false;
		
		return true;
	}

	public static final short[] findBlockWith( short tile )
	{
		// Returns the block's own cells array, not a new array, for the first block that contains
		// tile; null if no block does.
		for( int id = 0; id < actors.length; id++ )
		{
			if( actors[ id ] == null )
				break;
			
			for( int i = 0; i < actors[ id ].cells.length; i++ )
			{
				if( tile == actors[ id ].cells[ i ] )
					return actors[ id ].cells;
			}
		}

		return null;
	}

	public static final int minFirstField( short[] tiles )
	{
		// 3000000 is returned when no matching effect causes an update.
		int min = 3000000;

		for( int i = 0; i < tiles.length; i++ )
		{
			for( int e = 0; e < effects.length; e++ )
			{
				if( effects[ e ] != null && tiles[ i ] == effects[ e ].tile )
				{
					if( effects[ e ].firstCost < tiles[ i ] )
						min = effects[ e ].firstCost;
				}
			}
		}

		return min;
	}

	public static final int minSecondField( short[] tiles )
	{
		int min = 3000000;

		for( int i = 0; i < tiles.length; i++ )
		{
			for( int e = 0; e < effects.length; e++ )
			{
				if( effects[ e ] != null && tiles[ i ] == effects[ e ].tile )
				{
					if( effects[ e ].secondCost < tiles[ i ] )
						min = effects[ e ].secondCost;
				}
			}
		}

		return min;
	}

	public static final boolean tryPlaceBlock(int tile)
	{
		// Checks an anchor × anchor square starting at cursorCell; nothing changes when it is not
		// free.
		if( isAreaFree( anchor, anchor ) )
		{
            lastDir = 1;

			// The anchor keeps the original cursor position for fillBlock, and the cursor then
			// moves 16 pixels to the right.
			anchorX = cursorX;
			anchorY = cursorY;
			cursorX += 16;

            cursorCell = pixelToIndex( cursorX, cursorY );

            // The block must exist before fillBlock, because fillBlock adds cells to
            // actors[blockCount].
            actors[blockCount] = new Block();

			fillBlock(tile);

			actors[blockCount].sizeX   = anchor;
            actors[blockCount].sizeY     = anchor;

			int area = anchor * anchor;
            // cursorIndex 1, 2 and 3 give kinds 1, 3 and 2 and charge costPerItem. Any other index
            // leaves kind unset and charges nothing here, yet levelPlaced still grows.
            switch( cursorIndex )
			{
				case 1: 
					
					actors[blockCount].kind = 1;
					animStep -= costPerItem[ cursorIndex ];
					break;
			
				case 2: 
					
					actors[blockCount].kind = 3;
					animStep -= costPerItem[ cursorIndex ];
					break;
					
				case 3: 
					
					actors[blockCount].kind = 2;
					animStep -= costPerItem[ cursorIndex ];
					break;
			}

            // Counts cells, not blocks; for example, anchor 3 adds 9.
            levelPlaced[ cursorIndex ] += area;
			blockCount++;
			
			updateBlockNeighbors();

			if( actors[blockCount - 1].isRotated() )
                applyEntityCoverage( blockCount - 1, cursorIndex, 1 );
			
			actors[ blockCount - 1 ].recalc();
			actors[ blockCount - 1 ].update(false);
			
			// Runs once the block is counted, linked and updated, and just before the selection is
			// reset.
			applyPlacement(2, cursorIndex, 1, true);
			resetSelection(false);
			
			placedX = cursorX;
			placedY = cursorY;
			
			return true;
		}
		
		return false;
	}

	public static final void fillBlock(int type)
	{
        int base = pixelToIndex( anchorX, anchorY );

		for( int dx = 0; dx < anchor; dx++ )
		{
			for( int dy = 0; dy < anchor; dy++ )
			{
                // dy moves one step down-right (+mapWidth + 1) and dx one step up-right (1 -
                // mapWidth). For example, with mapWidth 20, base 100 and anchor 2, the cells are
                // 100, 121, 81 and 102.
                int cell = base + dy * (mapWidth + 1) + dx * (1 - mapWidth);

                setTile( cell, ( short ) type );

                actors[blockCount].addCell( ( short )( cell ) );
                // Records the owning block id so that tileEntry can map the cell back to its
                // block.
                cellMarks[ (cell >> 1) * 3 + 0 ] = ( short ) blockCount;
			}
		}
	}

	public static final boolean isAreaFree(int w, int h)
	{
		int tile = 0;
		int x1 = 0;
		int y = 0;
		int x2 = w;
		int y2 = h;
        int base = cursorCell;
		
		// A negative size turns the range around the base; for example, w = -3 scans xx from -2 to
		// 0.
		if( w < 0 )
		{
			x1 = w + 1;
			x2 = 1;
		}
		
		if( h < 0 )
		{
			y = h + 1;
			y2 = 1;
		}

		for( int xx = x1; xx < x2; xx++ )
		{
			for( int yy = y; yy < y2; yy++ )
			{
                // Uses the same diagonal stepping as fillBlock. A cell blocks placement if its
                // code is 17 to 19, it is solid, open or a hazard, or it lacks four free cells.
                if( ( (tile = stripFlagMask(tileData[ base + yy * (mapWidth + 1) + xx * (1 - mapWidth) >> 1 ])) >= 17 && tile <= 19 )
                    || isSolidTile(tile) || isOpenTile(( short ) tile) || isHazard(tile) || !isFourCellFreeAt( base + yy * (mapWidth + 1) + xx * (1 - mapWidth) ) )
				{
					return false;
				}
			}
		}

		return true;
	}

	public final static boolean moveCursor( short newDir )
	{
        // Directions 0 and 2 share one axis and 1 and 3 share the other, so once dir is set only
        // moves along that axis are accepted.
        if( dir != -1 && newDir % 2 != dir % 2 )
            return false;

        // dir is fixed before the walkability check, so it stays set even when this call returns
        // false.
        if( dir == -1 )
            dir = newDir;

        int col = cursorCell % mapWidth;
		int row = cursorCell / mapWidth;
		
		switch( newDir )
		{
			case 0: // up right
				col++;
				row--;
				break;
				
			case 1: // down right
				col++;
				row++;
				break;

			case 2: // down left
				col--;
				row++;
				break;
				
			case 3: // up left
				col--;
				row--;
				break;
		}

        return isWalkable(col, row);
    }

	public static final void updateBlockNeighbors()
	{
		for( int id = 0; id < actors.length; id++ )
		{
			if( actors[ id ] != null )
			{
                // Links are rebuilt from scratch from the four diagonal neighbours of every cell
                // each time, so they always reflect the current cells.
                actors[ id ].resetLinks();

				for( int i = 0; i < actors[ id ].cellCount; i++ )
				{
                    short cell = actors[ id ].cells[ i ];

                    actors[ id ].addNeighbor( cell - mapWidth - 1 );
                    actors[ id ].addNeighbor( cell - mapWidth + 1 );
                    actors[ id ].addNeighbor( cell + mapWidth - 1 );
                    actors[ id ].addNeighbor( cell + mapWidth + 1 );
				}
			}
		}
	}

	public static final void updateAll()
	{
		for( int id = 0; id < blockCount; id++ )
			actors[ id ].tick();
	}

	public static final void computeScore()
	{
		for( int id = 0; id < blockCount; id++ )
		{
			if( actors[ id ].level != 0 )
			{
				switch( actors[ id ].kind )
				{
					case 1: 
						// The multiplication happens before / 100, so truncation happens once; for
						// example, 4 cells at level 2 of kind 1 give 4 * 800 * 7 / 100 = 224.
						animStep += actors[ id ].cellCount * priceTable[ actors[ id ].level - 1 ] * 7 / 100;
						break;

					case 3: 
						animStep += actors[ id ].cellCount * bonusValues2[ actors[ id ].level - 1 ] * 7 / 100;
						break;
								
					case 2: 
						animStep += actors[ id ].cellCount * timesC[ actors[ id ].level - 1 ] * 7 / 100;
						break;
				}
			}
		}

		// Deducts upkeep for every placed category in proportion to the cells placed.
		for( int id = 0; id <= 31; id++ )
			animStep -= levelPlaced[ id ] * ( capacityTable[ id ] * costPerItem[ id ] / 100 );
		
		animStep -= levelPlaced[ 0 ] * ( capacityTable[ 0 ] * costPerItem[ 0 ] / 100 );
	}

	public static final boolean hasNeighbor(int pos, int type)
	{
		// Some types also count as present when a type further along their chain is present: 27
		// accepts 28, 4, 32 and 30; 28 accepts 4, 32 and 30; 4 accepts 32 and 30; and so on. All
		// cases fall through to the exact-type check.
		if( type == 11 && hasTileAt( pos, 20 ) ) 
			return true;
		else if( type == 10 )
		{
			if( hasTileAt( pos, 15 ) || hasTileAt( pos, 24 ) )
				return true;

		}
		else if( type == 15 && hasTileAt( pos, 24 ) )
			return true;

		else if( type == 27 )
		{
			if( hasTileAt( pos, 28 ) || hasTileAt( pos, 4 ) || hasTileAt( pos, 32 ) || hasTileAt( pos, 30 ) )
				return true;
		}
		else if( type == 28 )
		{
			if( hasTileAt( pos, 4 ) || hasTileAt( pos, 32 ) || hasTileAt( pos, 30 ) )
				return true;
		}
		else if( type == 4 )
		{
			if( hasTileAt( pos, 32 ) || hasTileAt( pos, 30 ) )
				return true;
		}
		else if( type == 32 && hasTileAt( pos, 30 ) )
			return true;
		
		return hasTileAt( pos, type );
	}

	public static final boolean hasTileAt(int cell, int type)
	{
        // type must be 0 to 33, because each cell pair has 34 counters.
        if( cellCounts[ (cell >> 1) * 34 + type ] > 0 )
            return true;

        return false;
    }

	public static final void refreshBlocks(boolean force)
	{
		for( int id = 0; id < blockCount; id++ )
		{
			// A block is recomputed on a global redraw, a forced refresh, or after 150 gameState
			// units; for example, with lastUpdate 100, it is skipped at 249 and updated at 250.
			if( needRedraw || force || ( gameState - actors[ id ].lastUpdate ) >= 150L )
			{
                actors[ id ].recalc();
				
				actors[ id ].update(force);
                actors[ id ].lastUpdate = gameState;
				
				// flag is true when the block is closed and either cannot reach level - 1 or is
				// blocked.
				boolean flag = actors[ id ].closed && ( !( actors[ id ].canReach( actors[ id ].level - 1 ) ) || actors[ id ].isBlocked() );
				
				for( int i = 0; i < actors[ id ].cellCount; i++ )
				{
                    int efId = findCellCount(actors[ id ].cells[ i ]);
					
					if( efId != -1 )
					{
						// Bit 5 on each effect covering a block cell is set when flag is false and
						// cleared when it is true.
						if( !flag )
                            effects[ efId ].flags |= ( 1 << 5 );
						else
                            effects[ efId ].flags &= ~( 1 << 5 );
					}
				}
			}
		}

		// Cleared only after every block has been visited, so one redraw request covers the whole
		// loop.
		needRedraw = false;
	}

	public static final void updateBlockLinks()
	{
        int id;

        // Timers of kind 2 and 3 are all cleared before any updateActor call, so no update sees a
        // timer from before this pass.
        for( id = 0; id < blockCount; id++ )
        {
            if( actors[ id ].kind == 3 || actors[ id ].kind == 2 )
                actors[ id ].timer = 0;
        }

        for( id = 0; id < blockCount; id++ )
            updateActor( id );
    }

	public final void paintCursor( Graphics g )
	{
		if( canLeftUp == 0 )
		{
            // Arrow frames cycle through three animation steps via frameCounter3 % 3 and are drawn
            // relative to offsetX and cameraX.
            sprites[ 11 ].draw( 0, frameCounter3 % 3, cursorX - offsetX, cursorY + 13 - cameraX, 0 );
        }

		if( canRightDown == 0 )
		{
            // The direction flag is 0 inside this branch, so this passes transform 0.
            sprites[ 11 ].setTransform( canRightDown );
            sprites[ 11 ].draw( 1, frameCounter3 % 3, cursorX - offsetX, cursorY - cameraX + 13, 0 );
        }
		
		if( canRightUp == 0 )
		{
            sprites[ 11 ].setTransform( canRightUp );
            sprites[ 11 ].draw( 2, frameCounter3 % 3, cursorX - offsetX, cursorY - cameraX + 13, 0 );
        }

		if( canLeftDown == 0 )
		{
            sprites[ 11 ].setTransform( canLeftDown );
            sprites[ 11 ].draw( 3, frameCounter3 % 3, cursorX - offsetX, cursorY - cameraX + 13, 0 );
        }
    }

	public static final void startTurn()
	{
		// Clears the path: no axis chosen, length 0, no start cell.
		dir = -1;
		textPageEnd = 0;
		pathStart = -1;
        lastDir = 1;
		prevCursor = -1;
		cursor = cursorCell;
		
		short tile = stripFlagMask(tileData[ cursorCell >> 1 ]);
		// Tile codes 0 to 15, 17 to 19 and 41 to 43 can start a path.
		boolean flag = ( tile >= 1 && tile <= 15 || tile == 0 || tile == 17 || tile == 18 || tile == 19 || tile >= 41 && tile <= 43 );

		canLeftUp = 0;
		canRightDown = 0;
		canRightUp = 0;
		canLeftDown = 0;
		
		// The path starts only on a free start tile; advanceCursor then counts it as the first
		// tile, which lastDir = 1 allows.
		if( isFourCellFree( cursorX >> 3, cursorY >> 2 ) && flag )
		{
            pathStart = cursorCell;

			emptyTile++;
			advanceCursor();
        }
	}

	/**
	 * True for codes 1 to 16 only.
	 */
	public static final boolean isDigit(int code)
	{
		if( code >= 1 && code <= 16 ) 
			return true;
		else 
			return false;
	}

	// Check if the tile at the given col, row is walkable
	public static final boolean isWalkable(int col, int row)
	{
		// The last column and the last row are always treated as not walkable.
		if( ( col >= 0 ) && ( col < ( mapWidth - 1 ) ) && ( row >= 0 ) && ( row < ( mapHeight2 - 1 ) ) )
		{
            int cell = row * mapWidth + col;
            short tile = stripFlagMask(tileData[ cell >> 1 ]);

            // In mode 4 of bonusMode, while historyCount(2) is 0, only codes 41 to 43 can be
            // walked.
            if( bonusMode && mode == 4 && historyCount( 2 ) == 0 )
            {
                if( tile >= 41 && tile <= 43 )
				return true;
			else
				return false;
		}
		else
			{
                // Unlike startTurn, codes 17 to 19 are not walkable.
                if( isFourCellFreeAt(cell) && ( ( tile >= 1 && tile <= 15 ) || tile == 0 || tile >= 41 && tile <= 43 ) )
				return true;
			else
				return false;
		}
	}
		else
			return false;
	}

	// Determines the walkability state of neighboring tiles
	// based on the cursor's current position and direction.
	public static final void computeDirections()
	{
		int col = cursorCell % mapWidth;
		int row = cursorCell / mapWidth;
		
		canRightUp = 1;
		canLeftUp = 1;
		canLeftDown = 1;
		canRightDown = 1;

		// With the axis unset or on 0/2, the up-right and down-left neighbours (using moveCursor's
		// offsets) set canRightDown and canLeftDown.
		if( dir == -1 || dir == 0 || dir == 2 )
		{
			if( isWalkable( col + 1, row - 1 ) )
				canRightDown = 0;
			
			if( isWalkable( col - 1, row + 1 ) )
				canLeftDown = 0;
		}

		// With the axis unset or on 1/3, the up-left and down-right neighbours set canLeftUp and
		// canRightUp.
		if( dir == -1 || dir == 1 || dir == 3 )
		{
			if( isWalkable( col - 1, row - 1 ) )
				canLeftUp = 0;
				
			if( isWalkable( col + 1, row + 1 ) )
				canRightUp = 0;
		}
	}

	// Lays the selected path on the tile board, one tile after another.
	public static final void playMove()
	{
		int col = 0;
		int row = 0;

		switch( dir )
		{
			case 0: // up right
				col = 1;
				row = -1;
				break;
			
			case 1: // down right
				col = 1;
				row = 1;
				break;
			
			case 2: // down left
				col = -1;
				row = 1;
				break;
			
			case 3: // up left
				col = -1;
				row = -1;
				break;
		}
		
        // Walks textPageEnd tiles from pathStart, moving col + row * mapWidth each step; for
        // example, with mapWidth 20 and dir 1, the step is 21.
        int cell = pathStart;
		int val = 1;

        prepareLine( 7 );

		for( int xx = 0; xx < textPageEnd; xx++ )
		{
			// The first tile gets 1, middle tiles 4 and the last tile 2; a one-tile path gets 2,
			// because the last-tile test comes first.
			if( xx == textPageEnd - 1 )
				val = 2;
			else if( xx > 0 )
                val = 4;

            spawnTrail( cell, val );

            cell += col + row * mapWidth;
		}

		resetSelection(false);
	}

	// Extends or shortens the selected path after the cursor moved one tile.
	public static final void advanceCursor()
	{
		if( lastDir != -1 )
		{
			prevCursor = cursor;
			cursor = cursorCell;

			computeDirections();
			
			// Moving along the current direction (or before one is set) makes the path one tile
			// longer and adds an arrow effect at pixel (col << 3, (row << 2) + 8).
			if( lastDir == dir || dir == -1 )
			{
				textPageEnd++;
				
				int transform = 0;
				int x = cursorCell % mapWidth << 3;
				int y = ( cursorCell / mapWidth << 2 ) + 8;
				
				if( dir != -1 )
					transform = 4 + dir % 2;
				
                new Effect( 7, new short[]{ ( short ) transform }, 6, x, y, cursorCell );
            }
			else
			{
				// Any other step is treated as a step back, which shortens the path and removes
				// the arrow on the tile just left.
				textPageEnd--;

				if( textPageEnd < 1 )
				{
					// Stepping back past the start restarts the path with length 2 in the reverse
					// direction; dir ^ 2 swaps 0 with 2 and 1 with 3.
					textPageEnd = 2;
					dir ^= 2;

					int transform = 4 + dir % 2;
					int x = cursorCell % mapWidth << 3;
					int y = ( cursorCell / mapWidth << 2 ) + 8;
					
                    new Effect( 7, new short[]{ ( short ) transform }, 6, x, y, cursorCell );
                }
				else
                    restoreCell( prevCursor, 7 );
            }
		}
    }

    public static final void spawnTrail( int cell, int mode )
	{
        int upperLeft = cell - mapWidth + 1;
        int lowerLeft = cell + mapWidth - 1;
        int upperRight = cell - mapWidth - 1;
        int lowerRight = cell + mapWidth + 1;

        // Each path tile charges costPerItem[0] and counts one placement in category 0.
        animStep -= costPerItem[ 0 ];
        levelPlaced[ 0 ]++;

		applyTileRule(cell, dir, mode);
		resolveTile(cell);

		// Open diagonal neighbours are resolved again so that their shape follows the new tile.
		if( isOpenTile(tileData[ upperLeft >> 1 ]) )
            resolveTile( upperLeft );

		if( isOpenTile(tileData[ lowerLeft >> 1 ]) )
            resolveTile( lowerLeft );

		if( isOpenTile(tileData[ upperRight >> 1 ]) )
            resolveTile( upperRight );

		if( isOpenTile(tileData[ lowerRight >> 1 ]) )
            resolveTile( lowerRight );
	}

	public static final void fixTile(int cell)
	{
		int righUp = cell - mapWidth + 1;
		int leftDown = ( cell - 1 ) + mapWidth;
		int leftUp = ( cell - 1 ) - mapWidth;
		int rightDown = ( cell + 1 ) + mapWidth;
		boolean b1 = isOpenTile(tileData[righUp >> 1]);
		boolean b2 = isOpenTile(tileData[leftDown >> 1]);
		boolean b3 = isOpenTile(tileData[leftUp >> 1]);
		boolean b4 = isOpenTile(tileData[rightDown >> 1]);

		// With no open neighbour, bit 4 is set. With exactly one open neighbour, a rule with mode
		// 2 is applied: up-left gives 1, down-right gives 3, up-right gives 2 and down-left gives
		// 0. Two or more open neighbours change nothing.
		if( !b1 && !b2 && !b3 && !b4 )
			setFlagBitsShort(cell, (short) (1 << 4));
		else if( !b1 && !b2 && !b4 )
			applyTileRule(cell, 1, 2);
		else if( !b1 && !b2 && !b3 )
			applyTileRule(cell, 3, 2);
		else if( !b2 && !b3 && !b4 )
			applyTileRule(cell, 2, 2);
		else if( !b1 && !b3 && !b4 )
			applyTileRule(cell, 0, 2);
	}

	public static final void clearNeighbors(int cell)
	{
        int upperRight = cell + 1 - mapWidth;
        int lowerLeft = ( cell - 1 ) + mapWidth;
        int upperLeft = ( cell - 1 ) - mapWidth;
        int lowerRight = ( cell + 1 ) + mapWidth;

        short t1 = tileData[ upperRight >> 1 ];
        short t2 = tileData[ lowerLeft >> 1 ];
        short t3 = tileData[ upperLeft >> 1 ];
        short t4 = tileData[ lowerRight >> 1 ];

        // The neighbour at cursor is skipped, so only the other open diagonal neighbours are
        // resolved.
        if( isOpenTile(( short ) t1) && upperRight != cursor )
            resolveTile( upperRight );

        if( isOpenTile(( short ) t2) && lowerLeft != cursor )
            resolveTile( lowerLeft );

        if( isOpenTile(( short ) t3) && upperLeft != cursor )
            resolveTile( upperLeft );

        if( isOpenTile(( short ) t4) && lowerRight != cursor )
            resolveTile( lowerRight );
    }

}
