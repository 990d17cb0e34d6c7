public final class Board 
{
	public boolean selected;
	public int size;
	public int level = 1;
	public byte type;
	public int phase;
	public int blockReason;
	public short scores[] = new short[6];
	public byte ratings[];
	public int resources;
	public int pending;
	public int streak=0;
	public short cells[];
	public byte cellCount=0;
	public int blockMask;
	public long timestamp;
	public int lastValue;
	public int cooldown;
        
        public static int mask512 = 512;
        public static int mask1024 = 1024;
        public static int mask2048 = 2048;
        public static int mask4096 = 4096;
        public static int flagOne = 0x01;
        public static int flagTwo = 0x02;

	// Tile ids per level, grouped by footprint size 1..3 (type 1 boards).
	public static final short[][][] firstTypeTables = {{{46, 47, 28}, new short[0], new short[0]},
			{{48, 29}, {52, 53}, new short[0]}, {{30}, {54}, new short[0]}, {{31}, {56}, new short[0]},
			{{32}, {59}, new short[0]}, {{33}, {61}, new short[0]}};
	// Tile ids per level, grouped by footprint size 1..3 (type 3 boards).
	public static final short[][][] thirdTypeTables = {{{67, 68, 69, 70, 71, 72, 73, 74, 75, 34}, new short[0], new short[0]},
			{{35}, {79, 80, 81}, new short[0]}, {{36}, {84, 85, 86, 87, 88, 89, 90}, new short[0]},
			{{37}, {101, 102, 103, 104, 105, 106, 107}, new short[0]}, {{38}, {108, 109, 110, 111}, new short[0]},
			{{39}, {116, 117, 118, 119}, new short[0]}};
	// Tile ids per level, grouped by footprint size 1..3 (type 2 boards).
	public static final short[][][] secondTypeTables = {{{141, 142, 40}, new short[0], new short[0]},
			{{41}, {144, 145}, new short[0]}, {{42}, {156}, new short[0]}, {{43}, {148}, new short[0]},
			{{44}, {152}, new short[0]}, {{45}, {160}, new short[0]}};
	
	/**
	 * Board.
	 */
	public Board(int size1) 
	{
		ratings = new byte[6];
		cells = new short[size1*size1];
		timestamp = GameWorld.currentTime +GameWorld.random(GameWorld.getTimeRange()>>1);
		selected = false;
		blockReason = -1;
		blockMask = 0;
		phase = 0;
		cooldown = 3;
                size = size1;
	}
	
	/**
	 * Insert cell.
	 */
	public final void insertCell(short cell) {
		int i=0, j=0;
		
		// Cells are kept in descending order, and an equal value goes after existing copies:
		// [9,5,2] plus 5 gives [9,5,5,2]. The caller must keep cellCount below size*size.
		for(i=0; i<cellCount; i++) {
			if(cell > cells[i]) break;
		}
		for(j=cellCount; j>i; j--) {
			cells[j] = cells[j-1];
		}
		cells[i] = cell;
		cellCount++;
	}
	
	/**
	 * Describe level2.
	 */
	public final String describeLevel2() {
		String result = GameWorld.getText(349) + ": ";
		
		if(ratings[2]==0) { 
			result += GameWorld.getText(415);
		}
		else if(ratings[2]==1) {
			result += GameWorld.getText(416);
		}
		else {
			result += GameWorld.getText(417);
		}
		return result;
	}

	/**
	 * Describe level1.
	 */
	public final String describeLevel1() {
		String result = GameWorld.getText(348) + ": ";
		
		if(ratings[1]==0) { 
			result += GameWorld.getText(415);
		}
		else if(ratings[1]==1) {
			result += GameWorld.getText(416);
		}
		else {
			result += GameWorld.getText(417);
		}
		return result;
	}
	
	/**
	 * Clear selected.
	 */
	public final void clearSelected() {
		selected = false;
	}

	/**
	 * Select cell.
	 */
	public final void selectCell(int cell) {
		short unit;
		
		if(cell < 0) return;
		if(cell >= GameWorld.cellTotal) return;
		if(selected) return;
		// Once set, selection stays until clearSelected is called.
		if((unit=GameWorld.cellUnits[cell>>1])>0 && unit==GameWorld.activeUnit) {
			selected = true;
		}
	}
	
	/**
	 * Contains cell.
	 */
	public final boolean containsCell(int cell) {
		int i;
		
		for(i=0; i<cellCount; i++) {
			if(cells[i]==cell) return true;
		}
		return false;
	}
	
	/**
	 * Clear cells.
	 */
	public final void clearCells() {
		int i;
		
		for(i=0; i<cellCount; i++) {
			GameWorld.setCellTile(cells[i], (short)0);
			GameWorld.cellData[cells[i]>>1][0] = -1;
		}
	}
	
	/**
	 * Apply state to cells.
	 */
	private void applyStateToCells(int state) {
		int i;
		
		for(i=0; i<cellCount; i++) {
			GameWorld.setCellFlag(cells[i], state);
		}
	}
	
	/**
	 * Update state.
	 */
	public final void updateState(boolean force1) {
		int level1;
		
		level1 = level;	
		updateLevelProgress(force1);
		// Tiles are rebuilt only on a level change or a forced refresh. Every cell is first
		// flagged 4096 so that placeCells treats it as replaceable.
		if(level1 != level || force1) {
			GameWorld.refreshCells();
			int mask = mask4096;
			applyStateToCells(mask);
			switch(type) {
				case 1:
				placeCells(firstTypeTables[level-1]);
				break;
				
				case 2:
				placeCells(secondTypeTables[level-1]);
				break;
				
				case 3:
				placeCells(thirdTypeTables[level-1]);
				break;
			}
			
		}
	}
	
	/**
	 * Contains in table.
	 */
	private static boolean containsInTable(short cell, short table[][]) {
		int i, j;
		
		for(i=0; i<3; i++) {
			for(j=0; j<table[i].length; j++) {
				if(table[i][j]==cell) return true;
			}
		}
		return false;
	}
	
	/**
	 * Place cells.
	 */
	private void placeCells(short table[][]) {
		int i,j;
		int flag;
		// These locals shadow the fields, so the board's own type is read as this.type.
		short cell, type;
		
		for(i=0; i<cellCount; i++) {
			cell = cells[i];
			type = GameWorld.cellTiles[cell>>1];
			if((type & mask4096)!=0 || !containsInTable(type, table)) {
				// The largest footprint is tried first. A size-1 group with only one entry places
				// nothing here, which leaves the cell to the filler pass.
				for(j=2; j>=0; j--) {
					if(table[j].length > 0 && canPlaceSize(cell, j+1)) {
						flag = table[j].length;
						// The last size-1 entry is left out of the random pick because it is the
						// filler id used by the second pass.
						if(j==0) flag--;
						if(flag > 0) {
							GameWorld.placeTile(cell, table[j][GameWorld.random(flag)], j+1);
							break;
						}
					}
				}
			}
		}
		// The filler id is the last size-1 entry of the level's table. For type 1 level 2 it is
		// 28+1 = 29, which matches {48, 29}.
		flag = 28 + level-1;
		if(this.type==3) {
			flag = 34 + level-1;
		}
		else if(this.type==2) {
			flag = 40 + level-1;
		} 
		for(i=0; i<cellCount; i++) {
			cell = cells[i];
			type = GameWorld.cellTiles[cell>>1];
			if((type & mask4096)!=0 || type==0) {
				if(!containsInTable(GameWorld.getTileId(type), table)) {
					GameWorld.setCellTile(cell, (short)flag);	
				}
			}
		}
	}
	
	/**
	 * Update level progress.
	 */
	private void updateLevelProgress(boolean force1) {
		boolean doDemote;
		
		doDemote = false;
		if(level > 1) {
			if(hasResources(level-2)) {
				if(!meetsPreviousRequirements()) {
					doDemote = true;
				}
				else {
					if(!canAdvanceTo(level-1)) {
						doDemote = true;
					}
				}
			}
			else {
				doDemote = true;
				// A type 1 board short of resources skips the countdown and demotes on this call.
				if(this.type==1) {
					this.cooldown = 0;
				}
			}
		}
		// Cooldown starts at 3, so the fourth failing call in a row demotes and the count
		// restarts. When demotion is disabled, a failing board still reaches the promotion branch.
		if(doDemote && !GameWorld.demotionDisabled) {
			if(cooldown==0) {
				level--;
				cooldown = 3;
			}
			else {
				cooldown--;
			}
		}
		else if(level!=6 && selected) {
			cooldown = 3;
			if(hasResources(level-1)) {
				// force1 blocks promotion, so a forced refresh never raises the level.
				if(meetsRequirements() && canAdvanceTo(level) && !force1) {
					if(type==2) streak = 0;
					level++;
				}
			}
			else {
				blockReason = -1;
				blockMask = 0;
			}
		}
	}
	
	/**
	 * Can advance to level.
	 */
	public final boolean canAdvanceTo(int level1) {
		int i,j;
		short requirements[][] = (short[][])null;
		boolean found = false;
		
		// blockReason ends as the missing feature row (4 and up). It is 34..36 when no active
		// board of type 1..3 exists, and 37..39 when one exists but its level is too low.
		blockReason = -1;
		switch(type) {
			case 1:
			requirements = GameWorld.requirementsType1;
			break;

			case 2:
			requirements = GameWorld.requirementsType2;
			break;
			
			case 3:
			requirements = GameWorld.requirementsType3;
			break;
		}
		// Rows from 4 up are features that some cell of this board must have. Column level1-1
		// belongs to the target level.
		for(i=4; i<requirements.length; i++) {
			found = false;
			if(requirements[i][level1-1] > 0) {
				for(j=0; j<cellCount; j++) {
					if(GameWorld.cellHasFeature(cells[j], i)) {
						found = true;
						break;
					}
				}
				if(!found) {
					blockReason = i;
					return false;
				}
			}
		}
		// Rows 1..3 give the level another active board of that type must reach. This board's own
		// type is skipped.
		nextType:
		for(i=1; i<=3; i++) {
			if(i != type && requirements[i][level1-1] > 0) {
				found = false;
				for(j=0; j<GameWorld.boardCount; j++) {
					if(GameWorld.boards[j].type==i) {
						if(isActiveAt(j)) {
							found = true;
							if(GameWorld.boards[j].level >= requirements[i][level1-1]) {
								continue nextType;
							}
						}
					}
				}
				if(!found) {
					if(i==1) {
						blockReason = 34;
					}
					else if(i==2) {
						blockReason = 35;
					}
					else {
						blockReason = 36;
					}
				}
				else {
					if(i==1) {
						blockReason = 37;
					}
					else if(i==2) {
						blockReason = 38;
					}
					else {
						blockReason = 39;
					}
				}
				return false;
			}
		}
		return true;
	}
	
	public final boolean isActiveAt(int i) {
		if(selected && GameWorld.boards[i].selected) {
			return true;
		}
		return false;
	}
	
	/**
	 * Can place size.
	 */
	private boolean canPlaceSize(short cell, int size1) {
		if(this.size >= size1) {
			if(checkArea(cell, size1)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check area.
	 */
	private boolean checkArea(short cell, int size1) {
		int i, j;
		int n, m;
		int x, y;
		short p;
		
		x = cell % GameWorld.mapWidth; 
		y = cell / GameWorld.mapWidth;
		i = j = n = m = 0;
		for(i=0; i<size1; i++) {
			for(j=0; j<size1; j++) {
				// The footprint grows diagonally upward. Size 2 from (5,5) covers (5,5), (4,4),
				// (6,4) and (5,3).
				m = x+i-j;
				n = y-i-j;
				if(m < 0 || m >= GameWorld.mapWidth || n<0 || n >= GameWorld.mapHeight) {
					return false;
				}
				else {
					cell = (short)(n * GameWorld.mapWidth + m);
					p = GameWorld.cellTiles[cell>>1];
					// Tiles carrying the 4096 flag count as free. Any other tile must belong to
					// this board and must not block.
					if((p & mask4096)==0) {
						p = GameWorld.getTileId(p);
						if(!containsCell(cell) || GameWorld.isBlockingTile(p)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Has resources.
	 */
	private boolean hasResources(int level1) {
		switch(type) {
			case 1:
			// The threshold scales with cellCount: 4 cells at a per-cell value of 10 need 40.
			// level1 is zero-based.
			if(resources >= GameWorld.resourceLevels1[level1]*cellCount) {
				return true;
			}
			return false;
			
			case 2:
			if(resources >= GameWorld.resourceLevels2[level1]*cellCount) {
				return true;
			}
			return false;
			
			case 3:
			if(resources >= GameWorld.resourceLevels3[level1]*cellCount) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Track turn.
	 */
	public final void trackTurn() {
		if(type==2 || type==3) {
			// Set only when resources are unchanged since the previous call and still fall short
			// of the current level.
			if(lastValue==resources 
				&& !hasResources(level-1)) {
				blockReason = 41;
			}	
		}
		lastValue = resources;
	}

	/**
	 * Meets requirements.
	 */
	public final boolean meetsRequirements() {
		int i;
		byte reqs[][] = (byte[][])null;

		blockMask = 0;
		switch(type) {
			case 1:
			reqs = GameWorld.scoreLevels1;
			break;

			case 2:
			reqs = GameWorld.scoreLevels2;
			break;
			
			case 3:
			reqs = GameWorld.scoreLevels3;
			break;
		}
		// The loop stops at the first failing required faction, so blockMask holds at most that
		// one bit.
		for(i=0; i<6; i++) {
			if(GameWorld.factionRequired[i]) {
				if(scores[i] < reqs[i][level-1]) {
					blockMask |= 1<<i;
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Meets previous requirements.
	 */
	private boolean meetsPreviousRequirements() {
		int i;
		
		for(i=0; i<6; i++) {
			if(GameWorld.factionRequired[i]) {
				switch(type) {
					case 1:
					if(scores[i] < GameWorld.scoreLevels1[i][level-2]) {
						blockMask |= 1<<i;
						return false;
					}
					break;
	
					case 2:
					if(scores[i] < GameWorld.scoreLevels2[i][level-2]) {
						blockMask |= 1<<i;
						return false;
					}
					break;
					
					case 3:
					if(scores[i] < GameWorld.scoreLevels3[i][level-2]) {
						blockMask |= 1<<i;
						return false;
					}
					break;
				}
			}
		}
		blockMask = 0;
		return true;
	}
	
	/**
	 * Compute score.
	 */
	public final void computeScore(int faction) {
		int i, j;
		short score, temp;
		
		if(faction<0) return;
		score = 0;
		for(i=0; i<cellCount; i++) {
			temp = 0;
			// A cell scores the weighted sum of the faction's sources, and global sources read
			// entry 0. Values 4 and 1 with weights 2 and 3 give 11. The board keeps its best cell.
			for(j=0; j<GameWorld.factionSources[faction].length; j++) {
				if(GameWorld.isGlobalSource(GameWorld.factionSources[faction][j])) {
					temp += GameWorld.sourceValues[GameWorld.factionSources[faction][j]][0] 
						* GameWorld.sourceWeights[GameWorld.factionSources[faction][j]];
				}
				else {
					temp += GameWorld.sourceValues[GameWorld.factionSources[faction][j]][cells[i]>>1] 
						* GameWorld.sourceWeights[GameWorld.factionSources[faction][j]];
				}
			}
			if(temp > score) {
				score = temp;
			}
		}
		scores[faction] = (short)score;
	}

	/**
	 * Compute all scores.
	 */
	public final void computeAllScores() {
		int i;
		
		for(i=0; i<6; i++) {
			computeScore(i);
		}
		if (GameWorld.isModifierActive(16)) {
			// Integer scaling truncates, so 33 becomes 19.
			scores[2]= (short)(60*scores[2]/100);
		}
		if (GameWorld.isModifierActive(64)) {
			scores[3]= (short)(80*scores[3]/100);
		}
	}
	
	/**
	 * Rate level.
	 */
	private byte rateLevel(int i) {
		// Returns 0 below level 2 or when the score meets scoreLevels1 for the current level.
		// Returns 2 when the score is also below this type's previous-level value, and 1
		// otherwise.
		if(level < 2) return 0;
		if(scores[i] < GameWorld.scoreLevels1[i][level-1]) {
			switch(type) {
				case 1:
				if(scores[i] < GameWorld.scoreLevels1[i][level-2]) {
					return 2;
				}
				break;

				case 2:
				if(scores[i] < GameWorld.scoreLevels2[i][level-2]) {
					return 2;
				}
				break;
				
				case 3:
				if(scores[i] < GameWorld.scoreLevels3[i][level-2]) {
					return 2;
				}
				break;
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * Update ratings.
	 */
	public final void updateRatings(boolean force1) {
		int i;
		byte old;
		for(i=0; i<6; i++) {
			if(!GameWorld.factionRequired[i]) {
				old = ratings[i];
				ratings[i] = rateLevel(i);
				if(ratings[i]==2) {
					blockMask |= 1<<i;
				}
				else if((blockMask&(1<<i))!=0) {
					// A recovered faction clears the whole mask, not just its own bit.
					blockMask = 0;
				}
				// Warnings go up when a rating enters 2 and down only when it leaves 2.
				if(old!=ratings[i]) {
					if(ratings[i]==2) {
						GameWorld.factionWarnings[i]++;
					}
					else if(old==2) {
						GameWorld.factionWarnings[i]--;
					}
				}
			}
		}
	}
}
