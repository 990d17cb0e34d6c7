public final class Board 
{
	public boolean selected;
	public int size;
	public int stage = 1;
	public byte category;
	public int phase;
	public int failCode;
	public short scores[] = new short[6];
	public byte ratings[];
	public int occupants;
	public int pending;
	public int streak=0;
	public short cells[];
	public byte cellCount=0;
	public int blockMask;
	public long lastUpdate;
	public int lastValue;
	public int cooldown;
        
        public static int mask512 = 512;
        public static int mask1024 = 1024;
        public static int mask2048 = 2048;
        public static int mask4096 = 4096;
        public static int flagOne = 0x01;
        public static int flagTwo = 0x02;

	// Tile ids per stage, grouped by footprint size 1..3 (category 1 boards).
	public static final short[][][] firstTypeTables = {{{46, 47, 28}, new short[0], new short[0]},
			{{48, 29}, {52, 53}, new short[0]}, {{30}, {54}, new short[0]}, {{31}, {56}, new short[0]},
			{{32}, {59}, new short[0]}, {{33}, {61}, new short[0]}};
	// Tile ids per stage, grouped by footprint size 1..3 (category 3 boards).
	public static final short[][][] thirdTypeTables = {{{67, 68, 69, 70, 71, 72, 73, 74, 75, 34}, new short[0], new short[0]},
			{{35}, {79, 80, 81}, new short[0]}, {{36}, {84, 85, 86, 87, 88, 89, 90}, new short[0]},
			{{37}, {101, 102, 103, 104, 105, 106, 107}, new short[0]}, {{38}, {108, 109, 110, 111}, new short[0]},
			{{39}, {116, 117, 118, 119}, new short[0]}};
	// Tile ids per stage, grouped by footprint size 1..3 (category 2 boards).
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
		lastUpdate = GameWorld.currentTime +GameWorld.random(GameWorld.getTimeRange()>>1);
		selected = false;
		failCode = -1;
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
	 * Reset cells.
	 */
	public final void resetCells() {
		int i;
		
		for(i=0; i<cellCount; i++) {
			GameWorld.setCellTile(cells[i], (short)0);
			GameWorld.cellData[cells[i]>>1][0] = -1;
		}
	}
	
	/**
	 * Apply state to cells.
	 */
	private void applyToCells(int state) {
		int i;
		
		for(i=0; i<cellCount; i++) {
			GameWorld.setCellFlag(cells[i], state);
		}
	}
	
	/**
	 * Update state.
	 */
	public final void updateState(boolean force) {
		int stageBefore;
		
		stageBefore = stage;	
		updateLevelProgress(force);
		// Tiles are rebuilt only on a stage change or a forced refresh. Every cell is first
		// flagged 4096 so that placeCells treats it as replaceable.
		if(stageBefore != stage || force) {
			GameWorld.refreshCells();
			applyToCells(mask4096);
			switch(category) {
				case 1:
				placeCells(firstTypeTables[stage-1]);
				break;
				
				case 2:
				placeCells(secondTypeTables[stage-1]);
				break;
				
				case 3:
				placeCells(thirdTypeTables[stage-1]);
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
		short cell, tile;
		
		for(i=0; i<cellCount; i++) {
			cell = cells[i];
			tile = GameWorld.cellTiles[cell>>1];
			if((tile & mask4096)!=0 || !containsInTable(tile, table)) {
				// The largest footprint is tried first. A size-1 group with only one entry places
				// nothing here, which leaves the cell to the filler pass.
				for(j=2; j>=0; j--) {
					if(table[j].length > 0 && fitsFootprint(cell, j+1)) {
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
		// The filler id is the last size-1 entry of the stage's table. For category 1 stage 2 it is
		// 28+1 = 29, which matches {48, 29}.
		flag = 28 + stage-1;
		if(this.category==3) {
			flag = 34 + stage-1;
		}
		else if(this.category==2) {
			flag = 40 + stage-1;
		} 
		for(i=0; i<cellCount; i++) {
			cell = cells[i];
			tile = GameWorld.cellTiles[cell>>1];
			if((tile & mask4096)!=0 || tile==0) {
				if(!containsInTable(GameWorld.getTileId(tile), table)) {
					GameWorld.setCellTile(cell, (short)flag);	
				}
			}
		}
	}
	
	/**
	 * Update stage progress.
	 */
	private void updateLevelProgress(boolean noRise) {
		boolean doDemote;
		
		doDemote = false;
		if(stage > 1) {
			if(meetsThreshold(stage-2)) {
				if(!meetsPreviousRequirements()) {
					doDemote = true;
				}
				else {
					if(!checkRequirements(stage-1)) {
						doDemote = true;
					}
				}
			}
			else {
				doDemote = true;
				// A category 1 board short of occupants skips the countdown and demotes on this call.
				if(this.category==1) {
					this.cooldown = 0;
				}
			}
		}
		// Cooldown starts at 3, so the fourth failing call in a row demotes and the count
		// restarts. When demotion is disabled, a failing board still reaches the promotion branch.
		if(doDemote && !GameWorld.demotionDisabled) {
			if(cooldown==0) {
				stage--;
				cooldown = 3;
			}
			else {
				cooldown--;
			}
		}
		else if(stage!=6 && selected) {
			cooldown = 3;
			if(meetsThreshold(stage-1)) {
				// noRise blocks promotion, so a forced refresh never raises the stage.
				if(meetsRequirements() && checkRequirements(stage) && !noRise) {
					if(category==2) streak = 0;
					stage++;
				}
			}
			else {
				failCode = -1;
				blockMask = 0;
			}
		}
	}
	
	/**
	 * Check requirements.
	 */
	public final boolean checkRequirements(int forStage) {
		int i,j;
		short requirements[][] = null;
		boolean found = false;
		
		// failCode ends as the missing feature row (4 and up). It is 34..36 when no active
		// board of category 1..3 exists, and 37..39 when one exists but its stage is too low.
		failCode = -1;
		switch(category) {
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
		// Rows from 4 up are features that some cell of this board must have. Column forStage-1
		// belongs to the target stage.
		for(i=4; i<requirements.length; i++) {
			found = false;
			if(requirements[i][forStage-1] > 0) {
				for(j=0; j<cellCount; j++) {
					if(GameWorld.cellHasFeature(cells[j], i)) {
						found = true;
						break;
					}
				}
				if(!found) {
					failCode = i;
					return false;
				}
			}
		}
		// Rows 1..3 give the stage another active board of that category must reach. This board's own
		// category is skipped.
		nextType:
		for(i=1; i<=3; i++) {
			if(i != category && requirements[i][forStage-1] > 0) {
				found = false;
				for(j=0; j<GameWorld.boardCount; j++) {
					if(GameWorld.boards[j].category==i) {
						if(isActiveAt(j)) {
							found = true;
							if(GameWorld.boards[j].stage >= requirements[i][forStage-1]) {
								continue nextType;
							}
						}
					}
				}
				if(!found) {
					if(i==1) {
						failCode = 34;
					}
					else if(i==2) {
						failCode = 35;
					}
					else {
						failCode = 36;
					}
				}
				else {
					if(i==1) {
						failCode = 37;
					}
					else if(i==2) {
						failCode = 38;
					}
					else {
						failCode = 39;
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
	 * Fits footprint.
	 */
	private boolean fitsFootprint(short cell, int size1) {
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
	 * Meets threshold.
	 */
	private boolean meetsThreshold(int stageIndex) {
		switch(category) {
			case 1:
			// The threshold scales with cellCount: 4 cells at a per-cell value of 10 need 40.
			// stageIndex is zero-based.
			if(occupants >= GameWorld.resourceLevels1[stageIndex]*cellCount) {
				return true;
			}
			return false;
			
			case 2:
			if(occupants >= GameWorld.resourceLevels2[stageIndex]*cellCount) {
				return true;
			}
			return false;
			
			case 3:
			if(occupants >= GameWorld.resourceLevels3[stageIndex]*cellCount) {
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
		if(category==2 || category==3) {
			// Set only when occupants are unchanged since the previous call and still fall short
			// of the current stage.
			if(lastValue==occupants 
				&& !meetsThreshold(stage-1)) {
				failCode = 41;
			}	
		}
		lastValue = occupants;
	}

	/**
	 * Meets requirements.
	 */
	public final boolean meetsRequirements() {
		int i;
		byte reqs[][] = null;

		blockMask = 0;
		switch(category) {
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
				if(scores[i] < reqs[i][stage-1]) {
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
				switch(category) {
					case 1:
					if(scores[i] < GameWorld.scoreLevels1[i][stage-2]) {
						blockMask |= 1<<i;
						return false;
					}
					break;
	
					case 2:
					if(scores[i] < GameWorld.scoreLevels2[i][stage-2]) {
						blockMask |= 1<<i;
						return false;
					}
					break;
					
					case 3:
					if(scores[i] < GameWorld.scoreLevels3[i][stage-2]) {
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
	 * Rate stage.
	 */
	private byte rateLevel(int i) {
		// Returns 0 below stage 2 or when the score meets scoreLevels1 for the current stage.
		// Returns 2 when the score is also below this category's previous-stage value, and 1
		// otherwise.
		if(stage < 2) return 0;
		if(scores[i] < GameWorld.scoreLevels1[i][stage-1]) {
			switch(category) {
				case 1:
				if(scores[i] < GameWorld.scoreLevels1[i][stage-2]) {
					return 2;
				}
				break;

				case 2:
				if(scores[i] < GameWorld.scoreLevels2[i][stage-2]) {
					return 2;
				}
				break;
				
				case 3:
				if(scores[i] < GameWorld.scoreLevels3[i][stage-2]) {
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
