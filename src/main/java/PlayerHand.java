/**
 * One hand: its tiles, the road regions they touch, and a stage from 1 to 6 with pending counts.
 * Per-category rules raise or lower the stage and repaint the hand's tiles.
 */
public final class PlayerHand {
    /**
     * Chooses the rule set that advanceStage, applyStageTiles, checkRequirements and
     * meetsThreshold apply. Only values 1 to 3 have rules, and updateStatusFlags acts only on
     * category 1.
     */
    public byte                 category;
    /**
     * The largest column span fitsFootprint accepts. It also widens the candidate scan in
     * collectCandidates and the bounds that tryClaim computes.
     */
    public int             widthLimit;
    /**
     * The largest row span fitsFootprint accepts. Like widthLimit, it also widens the
     * collectCandidates scan and the tryClaim bounds.
     */
    public int             heightLimit;
    /**
     * Ranges from 1 to 6, and advanceStage moves it by at most one step per call. It picks the
     * stageCounts columns stage - 1 and stage, and the stagePriorityMins entries stage - 2 and
     * stage - 1.
     */
    public int                  stage = 1;
    /**
     * meetsThreshold compares this against the stage thresholds, and updateStatusFlags divides by
     * it to get percent.
     */
    public int                  occupants;
    /**
     * updateStatusFlags rebuilds bits 0 to 15 of this field and leaves the higher bits as they
     * are.
     */
    public int                  statusFlags = 0;
    /**
     * updateStatusFlags scales this by 40 / 100 before dividing it by occupants.
     */
    public int                  overflow;
    /**
     * Only updateStatusFlags writes this, and it clamps the result at 0.
     */
    public int                  percent;
    /**
     * Eight road region slots, with 0 meaning empty.
     */
    public byte[]                  roadRegions;
    /**
     * Becomes true when a recorded region equals GameScreen.targetKind. advanceStage needs it to
     * keep a stage above 1 and to rise.
     */
    public boolean                 roadLinked;
    /**
     * -1 means no failure. checkRequirements writes a row from 4 to 33 or a code from 35 to 40,
     * and checkRoadLinked writes 0.
     */
    public int                  failCode;
    /**
     * Seven pending counts, one per slot. loadCounts sets them, tryClaim lowers them as claims are
     * made, and releaseClaim adds amounts back.
     */
    public byte[]                  remainingCounts;
    /**
     * allCountsZero and countsWithinLimit store the first failing slot here, or -1 when every slot
     * passes.
     */
    public int                  failSlot;
    /**
     * The number of valid entries at the front of cells. It is a byte, and cells holds nine tiles.
     */
    public byte                  cellCount = 0;
    /**
     * The constructor sets this to GameScreen.currentTime.
     */
    public long                 lastUpdate;
    /**
     * A ring of 12 map positions filled by recordNeighbour. An entry of -1 marks an unused slot.
     */
    public short[]                 recentPositions;
    /**
     * The next ring slot that recordNeighbour overwrites. It wraps modulo 12.
     */
    public int                  recentIndex;
    /**
     * Pairs of (tile entry index, claimed amount) at indices 2n and 2n + 1, with room for 20
     * pairs.
     */
    public short[]                 claims;
    /**
     * The number of pairs in claims that are in use. tryClaim raises it up to 19, and releaseClaim
     * lowers it.
     */
    public int                  claimCount;
    /**
     * Bit masks tested against GameScreen.tileEntries or passed to applyToCells. STATE_SCAN stops
     * applyStageTiles from touching a tile, STATE_USING marks candidates in collectCandidates, and
     * STATE_BUILD lets checkArea pass a cell.
     */
    public static int           STATE_BLOCK = 512;
    public static int           STATE_USING = 1024;
    public static int           STATE_SCAN = 2048;
    public static int           STATE_USED = 4096;
    public static int           STATE_BUILD = 8192;
    /**
     * These serve as stage offsets in advanceStage. updateStatusFlags also compares category
     * against STAGE_ONE.
     */
    public static int           STAGE_ONE = 1;
    public static int           STAGE_TWO = 2;
    /**
     * Every category branch of advanceStage writes the stage it finished with here. The next call
     * compares against it to tell whether the stage rose.
     */
    public int                  previousStage = 1;
    /**
     * The number of failing calls still allowed before advanceStage drops a stage. It is reset to
     * 3 on every call that passes the hold checks with a road link.
     */
    public int                  cooldown;
    /**
     * Tile indices in descending order; only the first cellCount entries are valid.
     */
    public short[]                 cells;
    /**
     * These candidate buffers are static, so every hand shares them. collectCandidates fills them
     * and empties them again before it returns.
     */
    public static short[]          candidateKinds = new short[80];
    public static short[]          candidateCols = new short[80];
    public static short[]          candidateRows = new short[80];
    /**
     * The number of valid entries in the three candidate arrays. collectCandidates sets it back to
     * 0 at its end.
     */
    public static int           candidateCount;
    /**
     * Keeps cells in descending order, with an equal tile placed after the existing ones.
     * Example: inserting 5 into [9, 5, 2] gives [9, 5, 5, 2]. The array holds nine tiles, so a
     * tenth insert runs past it.
     */
    public final void insertCell(final short tile) {
        // Linear search for insertion position in sorted array
        int pos = 0;
        // The scan passes every entry greater than or equal to the tile and stops at the first
        // smaller one. That is why an equal tile lands after the existing ones.
        while (pos < cellCount && tile <= cells[pos]) {
            pos++;
        }

        // Shift elements right to make room
        for (int i = cellCount; i > pos; i--) {
            // Shifting from the end down to pos moves each value before it is overwritten. With
            // cellCount 3 and pos 1, cells[3] takes cells[2] and then cells[2] takes cells[1].
            cells[i] = cells[i - 1];
        }

        // Insert tile at found position
        cells[pos] = tile;
        // Increment last so that the shift loop above uses the old count as its upper bound.
        cellCount++;
    }
    public final void updateStatusFlags() {
  // Only hands whose category equals STAGE_ONE (value 1) get status flags.
  if (category != STAGE_ONE) {
   return;
  }
  int maxHealth = 0;
  int maxSafety = 0;
  int health = 0;
  int safety = 0;
  // health and safety carry over from the previous tile when a tile matches no level, which cannot
  // change the maxima.
  for (int i = 0; i < cellCount; ++i) {
   // Level 20 is tested before level 11, so a tile that has both gives health 2.
   if (GameScreen.tileHasLevel(cells[i], 20)) {
    health = 2;
   } else if (GameScreen.tileHasLevel(cells[i], 11)) {
    health = 1;
   }
   if (health > maxHealth) {
    maxHealth = health;
   }
   // The safety tests run from the highest level down: 24 gives 3, 15 gives 2, and 10 gives 1.
   if (GameScreen.tileHasLevel(cells[i], 24)) {
    safety = 3;
   } else if (GameScreen.tileHasLevel(cells[i], 15)) {
    safety = 2;
   } else if (GameScreen.tileHasLevel(cells[i], 10)) {
    safety = 1;
   }
   if (safety > maxSafety) {
    maxSafety = safety;
   }
  }
  // Example: overflow 250 gives 100 scaled points, and with occupants 50 the percent is 200. Occupants
  // of 0 keep the previous percent.
  int scaledPoints = 40 * overflow / 100;
  if (occupants != 0) {
   // Integer division truncates. With scaled points 7 and occupants 3, the percent is 700 / 3 =
   // 233. A negative overflow gives a negative percent, which the next step raises to 0.
   percent = 100 * scaledPoints / occupants;
  }
  if (percent < 0) {
   percent = 0;
  }
  // Clears the low six bits, then sets exactly one of 4, 8 or 16. Below stage 4 any health gives 8;
  // from stage 4 on, health 2 gives 8 and health 1 gives 4.
  statusFlags &= 0xFFFFFFC0;
  if (stage < 4) {
   if (maxHealth > 0) {
    statusFlags |= 8;
   } else {
    statusFlags |= 16;
   }
  } else if (maxHealth > 1) {
   statusFlags |= 8;
  } else if (maxHealth > 0) {
   statusFlags |= 4;
  } else {
   statusFlags |= 16;
  }
  // Clears bits 64 to 4096 (mask 0x1FC0), then sets one safety bit. A stage outside 1 to 6 sets
  // none.
  statusFlags &= 0xFFFFE03F;
  switch (stage) {
  case 1:
  case 2:
   if (maxSafety > 0) {
    statusFlags |= 256;
   } else {
    statusFlags |= 2048;
   }
   break;
  case 3:
  case 4:
   if (maxSafety > 1) {
    statusFlags |= 256;
   } else if (maxSafety > 0) {
    statusFlags |= 128;
   } else {
    statusFlags |= 2048;
   }
   break;
  case 5:
  case 6:
   if (maxSafety > 2) {
    statusFlags |= 256;
   } else if (maxSafety > 1) {
    statusFlags |= 128;
   } else if (maxSafety > 0) {
    statusFlags |= 512;
   } else {
    statusFlags |= 2048;
   }
   break;
  default:
   break;
  }
  // This also clears bits 8192 to 32768. Across bits 6 to 15, only the safety bit set above
  // survives, and bits from 65536 up keep their value.
  statusFlags &= 0xFFFF1FFF;
 }
    /**
     * Clears the road regions and roadLinked but leaves recentPositions.
     */
    public final void clearRoadRegions(){
        // Clearing roadLinked together with the regions keeps the two consistent, because
        // recordNeighbour sets the flag only when it adds targetKind again.
        roadLinked = false;
        for (int i = 0; i < 8; i++)
            roadRegions[i] = (byte) 0;
    }
    /**
     * Two cells share one entry (position >> 1), so tiles 6 and 7 read the same region. Kinds of 0 or
     * below are ignored.
     */
    public final void recordNeighbour(int position){
        // Positions outside 0 to tileLimit - 1 are ignored and change nothing.
        if(position >= 0 && position < GameScreen.tileLimit){
            int i;
            // Each tileKinds entry covers a pair of positions, so the region read here is the same
            // for both cells of a pair.
            byte region = GameScreen.tileKinds[position >> 1];
            if(region <= 0)
                return;
            int j;
            // Check if position already seen
            for (i = 0; i < 12 && this.recentPositions[i] != position; i++) {
                ;
            }
            // The loop stops only at a match, so i equals 12 exactly when the position is new.
            if (i == 12) {
                this.recentPositions[this.recentIndex] = (short) position;
                this.recentIndex = (this.recentIndex + 1) % 12;
            }
            // Add region to roadRegions if not present
            for (j = 0; j < 8; j++)
                if (this.roadRegions[j] == region)
                    return;
                else if (this.roadRegions[j] == 0) {
                    this.roadRegions[j] = region;
                    // roadLinked is set only when the target region is first added. A region
                    // already present returns above without touching the flag.
                    if (this.roadRegions[j] == GameScreen.targetKind) {
                        this.roadLinked = true;
                    }
                    return;
                }
        }
    }
    public final boolean containsCell(int tile){
        // A linear scan over the valid entries only, so it does not depend on the descending
        // order.
        for (int i = 0; i < this.cellCount; i++)
            if (this.cells[i] == tile)
                return true;
        return false;
    }
    /**
     * Blanks every tile and its first tileInfo value, but leaves cellCount unchanged.
     */
    public final void resetCells(){
        for (int i = 0; i < this.cellCount; i++) {
            // Each tile is blanked through GameScreen.setTile with type 0.
            GameScreen.setTile(this.cells[i], (short) 0);
            // tileInfo holds three values per entry at 3 * (tile >> 1). This clears offset 0,
            // while maxValue reads offset 1.
            GameScreen.tileInfo[3 * (this.cells[i] >> 1) + 0] = -1;
        }
    }
    public final void applyToCells(int flag){
        // Each valid cell gets the flag through GameScreen.applyTileFlag, for example STATE_BUILD
        // after a stage change.
        for (int i = 0; i < this.cellCount; i++)
            GameScreen.applyTileFlag(cells[i], flag);
    }
    public final void advanceStage(boolean noRise){
        // stageBefore is the stage the previous call ended with, because every category branch sets
        // previousStage to the current stage at its end.
        int stageBefore = previousStage;
        // There are seven pattern slots. A stage sets only the ones applyStageTiles reads for it,
        // and the rest stay 0.
        short[] stageTiles = new short[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        boolean drop = false;

        // A category outside 1 to 3 changes no state and passes all-zero pattern slots to
        // applyStageTiles, whose switch has no case for it.
        switch(category){
            case 1:
                // Hold checks run only above stage 1, so a stage-1 hand never drops.
                if(stage > STAGE_ONE){
                    if(!(roadLinked)) drop = true;   // Missing key tile
                    else if(countsWithinLimit()){            // Pending counts within stage limits
                        // Holding stage s checks stagePriorityMins[s - 2], the same entry that
                        // promotion from stage s - 1 checked. For example, stage 3 checks index 1.
                        if(maxValue() >= GameScreen.stagePriorityMins[stage - STAGE_TWO]){
                            if(!(checkRequirements(stage - STAGE_ONE))){
                                drop = true;
                            }
                        } else{
                            drop = true;
                        }
                    } else{
                        drop = true;
                    }
                }

                // A failing hand is not demoted at once. cooldown counts 3, 2, 1, 0 over
                // failing calls, and the stage drops on the fourth failure in a row, after which
                // the count restarts at 3.
                if(drop){     // Conditions broken: count down before dropping a stage
                    if(cooldown == 0){
                        previousStage = stage;
                        // Only category 1 reloads pending counts after a drop. loadCounts gives
                        // the lower stage the step between its own column and the one before it.
                        this.stage--;

                        loadCounts();
                        applyToCells(STATE_BUILD);
                        cooldown = 3;
                    } else{
                        cooldown--;
                    }
                } else if(this.roadLinked && this.stage != 6){
                    cooldown = 3;

                    // Promotion needs this stage's occupant threshold, every pending count used up,
                    // the current stage's requirements and the next priority minimum. With
                    // noRise the checks still run but the stage never rises.
                    if(this.meetsThreshold(this.stage - 1)){
                        if(allCountsZero()){
                            if(checkRequirements(this.stage)){
                                // The index stage - 1 is the minimum for entering the next stage.
                                // It pairs with the hold check at stage - 2 once the stage has
                                // risen.
                                if(maxValue() >= GameScreen.stagePriorityMins[this.stage - 1]){
                                    if(!noRise){
                                        previousStage = this.stage;
                                        this.stage++;
                                        // The counts for the new step are loaded right after the
                                        // rise. loadCounts leaves them unchanged on reaching stage
                                        // 6, and allCountsZero has already found them all at 0 or
                                        // below.
                                        loadCounts();
                                    }
                                }
                            }
                        }
                    } else{
                        // Failing the occupant threshold clears both failure markers.
                        failCode = -1;
                        failSlot = -1;
                    }
                }

                previousStage = this.stage;
                // The assignment leaves stage unchanged; only the comparison matters. Tiles get
                // STATE_BUILD when the stage has risen since the last call, and a drop has already
                // applied the flag above.
                if((stage = this.stage) > stageBefore) applyToCells(STATE_BUILD);
                
                // Each stage fills the pattern slots that applyStageTiles reads for category 1. A
                // stage outside 1 to 6 leaves all seven slots at 0.
                switch(stage){
                    case 1:
                        stageTiles[0] = 0x30;
                        stageTiles[1] = 0x30;
                        stageTiles[2] = 0x30;
                        stageTiles[3] = 0x30;
                        break;
                    case 2:
                        stageTiles[0] = 0x35;
                        stageTiles[1] = 0x15;
                        stageTiles[2] = 0x15;
                        stageTiles[3] = 0x15;
                        break;
                    case 3:
                        stageTiles[0] = 0x37;
                        stageTiles[1] = 0x16;
                        stageTiles[2] = 0x16;
                        stageTiles[3] = 0x16;
                        break;
                    case 4:
                        stageTiles[0] = 0x39;
                        stageTiles[1] = 0x33;
                        stageTiles[2] = 0x3A;
                        stageTiles[3] = 0x3B;
                        stageTiles[4] = 0x34;
                        stageTiles[5] = 0x17;
                        break;
                    case 5:
                        stageTiles[0] = 0x3C;
                        stageTiles[1] = 0x3D;
                        stageTiles[2] = 0x18;
                        break;
                    case 6:
                        stageTiles[0] = 0x3E;
                        stageTiles[1] = 0x3F;
                        stageTiles[2] = 0x40;
                        stageTiles[3] = 0x19;
                        break;
                }

                break;
            case 2:
                if(stage > STAGE_ONE){
                    if(!(roadLinked)) drop = true;   // Missing key tile
                    else if(countsWithinLimit()){            // Pending counts within stage limits
                        // Categories 2 and 3 hold a stage on the previous stage's occupant threshold
                        // instead of a priority minimum.
                        if(meetsThreshold(this.stage - 2)){
                            if(!(checkRequirements(stage - 1))) drop = true;
                        } else{
                            drop = true;
                        }
                    } else{
                        drop = true;
                    }
                }

                if(drop){     // Conditions broken: count down before dropping a stage
                    if(cooldown == 0){
                        previousStage = stage;
                        this.stage--;
                        // Unlike category 1, a drop here does not reload remainingCounts, so they
                        // keep their current values.
                        applyToCells(STATE_BUILD);
                        cooldown = 3;
                    } else{
                        cooldown--;
                    }
                } else if(this.roadLinked && this.stage != 6){
                    cooldown = 3;

                    if(this.meetsThreshold(this.stage - 1)){
                        if(allCountsZero()){
                            if(checkRequirements(this.stage)){
                                // Promotion in categories 2 and 3 has no priority-minimum check.
                                // The rise shows up below because previousStage is set after it.
                                if(!noRise) ++this.stage;
                            }
                        }
                    }
                }

                previousStage = this.stage;
                if((stage = this.stage) > stageBefore) applyToCells(STATE_BUILD);

                // For category 2, some slots are row numbers into GameScreen.patternRanges and
                // others are tile types. Which is which depends on how applyStageTiles uses each
                // slot at each stage.
                switch(stage){
                    case 1:
                        stageTiles[0] = 0x0;
                        stageTiles[1] = 0x0;
                        stageTiles[2] = 0x0;
                        stageTiles[3] = 0x0;
                        break;
                    case 2:
                        stageTiles[0] = 0x1;
                        stageTiles[1] = 0x2;
                        stageTiles[2] = 0x1B;
                        break;
                    case 3:
                        stageTiles[0] = 0x3;
                        stageTiles[1] = 0x1C;
                        break;
                    case 4:
                        stageTiles[0] = 0x4;
                        stageTiles[1] = 0x1D;
                        break;
                    case 5:
                        stageTiles[0] = 0x5;
                        stageTiles[1] = 6;
                        stageTiles[2] = 0x1E;
                        break;
                    case 6:
                        stageTiles[0] = 0x7;
                        stageTiles[1] = 0x1F;
                        break;
                }

                break;
            case 3:
                // The same hold rules as category 2: road link, counts within limit, the previous
                // stage's occupant threshold, and the requirements of stage - 1.
                if(stage > STAGE_ONE){
                    if(!(roadLinked)) drop = true;   // Missing key tile
                    else if(countsWithinLimit()){            // Pending counts within stage limits
                        if(meetsThreshold(this.stage - 2)){
                            if(!(checkRequirements(stage - STAGE_ONE))) drop = true;
                        } else{
                            drop = true;
                        }
                    } else{
                        drop = true;
                    }
                }

                if(drop){     // Conditions broken: count down before dropping a stage
                    if(cooldown == 0){
                        previousStage = stage;
                        this.stage--;
                        applyToCells(STATE_BUILD);
                        cooldown = 3;
                    } else{
                        cooldown--;
                    }
                } else if(this.roadLinked && this.stage != 6){
                    cooldown = 3;

                    if(this.meetsThreshold(this.stage - 1)){
                        if(allCountsZero()){
                            if(checkRequirements(this.stage)){
                                if(!noRise) ++this.stage;
                            }
                        }
                    }
                }

                previousStage = this.stage;
                if((stage = this.stage) > stageBefore) applyToCells(STATE_BUILD);

                // Stages 5 and 6 load the same three values for category 3.
                switch(stage){
                    case 1:
                        stageTiles[0] = 0x89;
                        stageTiles[1] = 0x89;
                        stageTiles[2] = 0x89;
                        stageTiles[3] = 0x89;
                        break;
                    case 2:
                        stageTiles[0] = 0x8C;
                        stageTiles[1] = 0x8D;
                        stageTiles[2] = 0x21;
                        break;
                    case 3:
                        stageTiles[0] = 0x8E;
                        stageTiles[1] = 0x8F;
                        stageTiles[2] = 0x8E;
                        stageTiles[3] = 0x8F;
                        stageTiles[4] = 0x22;
                        break;
                    case 4:
                        stageTiles[0] = 0x90;
                        stageTiles[1] = 0x90;
                        stageTiles[2] = 0x91;
                        stageTiles[3] = 0x91;
                        stageTiles[4] = 0x23;
                        break;
                    case 5:
                        stageTiles[0] = 0x92;
                        stageTiles[1] = 0x92;
                        stageTiles[2] = 0x24;
                        break;
                    case 6:
                        stageTiles[0] = 0x92;
                        stageTiles[1] = 0x92;
                        stageTiles[2] = 0x24;
                        break;
                }

                break;
            default:
                break;
        }

        // This runs on every call, even when the stage did not change, so tiles can be replaced
        // again by new random rolls.
        applyStageTiles(stageTiles);
    }
    public final void applyStageTiles(short[] stageTiles){
        int i = 0, j = 0;
        // k holds the current tile index, assigned inside the STATE_SCAN test and reused for every
        // call below.
        short k = 0;
        // Tiles whose entry carries STATE_SCAN are left alone.
        for(int tile_index = 0; tile_index < cellCount; ++tile_index){
            // tileEntries is indexed by tile >> 1, so the two tiles of a pair share one STATE_SCAN
            // flag.
            if(((GameScreen.tileEntries[(k = cells[tile_index]) >> 1] & STATE_SCAN) == 0)){
                int entry = (int)(GameScreen.tileEntries[k >> 1]);
                // cellKind is the tile's current type. The stage branches compare it with the
                // pattern slots so that tiles already showing this stage's kinds are kept.
                int cellKind = GameScreen.entryType((short)entry);
                // Both rolls are drawn for every eligible tile, even where a branch ignores them.
                // Adding or removing a draw therefore shifts every later random result.
                int replaceRoll = GameScreen.nextRandom(9);
                int kindRoll = GameScreen.nextRandom(100);

                // A break to byCategory ends all handling for the current tile and moves on to the
                // next cell.
                byCategory:
                switch(category){
                    case 1:
                        switch(stage){
                            case 1:
                                // Stage 1 uses three of the four slots loaded for it, with roll
                                // bounds 35 and 70.
                                if(kindRoll <= 35){
                                    GameScreen.setTile(k, stageTiles[0]);
                                } else if(kindRoll <= 70){
                                    GameScreen.setTile(k, stageTiles[1]);
                                } else{
                                    GameScreen.setTile(k, stageTiles[2]);
                                }
                                break;
                            case 2:
                            case 3:
                                // Stages 2 and 3 place a 2 by 2 block of stageTiles[0] when the
                                // footprint fits, and otherwise set only the single tile.
                                if(fitsFootprint(k, 2, 2)){
                                    if(kindRoll <= 50){
                                        GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                    } else{
                                        GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                    }
                                    break byCategory;
                                }
                                GameScreen.setTile(k, stageTiles[0]);
                                break;
                            case 4:
                                // At stage 4, only a replaceRoll below 5 lets the tile change at
                                // all.
                                if(replaceRoll < 5){
                                    // A tile already holding any of the six stage-4 kinds is left
                                    // as it is.
                                    if((cellKind == stageTiles[0]) || (cellKind == stageTiles[1]) || (cellKind == stageTiles[2]) || (cellKind == stageTiles[3]) || (cellKind == stageTiles[4]) || (cellKind == stageTiles[5])){
                                        break byCategory;
                                    }
                                    // Blocks of 2 by 2 draw from slots 0, 2 and 3. Single tiles
                                    // draw from slots 1, 4 and 5, with roll bounds 40 and 80.
                                    if(fitsFootprint(k, 2, 2)){
                                        if(kindRoll <= 33){
                                            GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                        } else if(kindRoll <= 66){
                                            GameScreen.placeArea(k, stageTiles[2], 2, 2);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[3], 2, 2);
                                        }
                                        break byCategory;
                                    }
                                    if(kindRoll <= 40){
                                        GameScreen.setTile(k, stageTiles[1]);
                                    } else if(kindRoll <= 80){
                                        GameScreen.setTile(k, stageTiles[4]);
                                    } else{
                                        GameScreen.setTile(k, stageTiles[5]);
                                    }
                                }
                                break;
                            case 5:
                                if(replaceRoll < 5){
                                    if((cellKind == stageTiles[0]) || (cellKind == stageTiles[1]) || (cellKind == stageTiles[2])){
                                        break byCategory;
                                    }
                                    // At stage 5, a block of 2 by 2 takes slot 0 or 1, and the
                                    // single-tile fallback takes slot 2.
                                    if(fitsFootprint(k, 2, 2)){
                                        if(kindRoll <= 50){
                                            GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[1], 2, 2);
                                        }
                                        break byCategory;
                                    }
                                    GameScreen.setTile(k, stageTiles[2]);
                                }
                                break;
                            case 6:
                                if(replaceRoll < 5){
                                    if((cellKind == stageTiles[0]) || (cellKind == stageTiles[1]) || (cellKind == stageTiles[2]) || (cellKind == stageTiles[3])){
                                        break byCategory;
                                    }
                                    // At stage 6, the larger footprint is tried first: 3 by 3 with
                                    // slot 1 or 2, then 2 by 2 with slot 0, and then a single tile
                                    // of slot 3.
                                    if(fitsFootprint(k, 3, 3)){
                                        if(kindRoll <= 50){
                                            GameScreen.placeArea(k, stageTiles[1], 3, 3);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[2], 3, 3);
                                        }
                                        break byCategory;
                                    }
                                    if(fitsFootprint(k, 2, 2)){
                                        GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                        break byCategory;
                                    }
                                    GameScreen.setTile(k, stageTiles[3]);
                                }
                                break;
                        }
                        break;
                    case 2:
                        // replaceable starts false only for tile type 26 + stage - 1, for example 28 at
                        // stage 3. The loops below also clear it for any type inside the stage's
                        // pattern range, so those tiles are kept.
                        boolean replaceable = cellKind != 26 + stage - 1;

                        switch(stage){
                            case 1:
                                // A draw above the row's high bound places stageTiles[1] directly.
                                // Otherwise the drawn value plus 65 becomes the type.
                                if((i = GameScreen.nextRandom(GameScreen.patternRanges[stageTiles[0]][2] - GameScreen.patternRanges[stageTiles[0]][1] + 2)) > GameScreen.patternRanges[stageTiles[0]][2]){
                                    GameScreen.setTile(k, stageTiles[1]);
                                } else{
                                    GameScreen.setTile(k, (short)(i + 65));
                                }
                                break;
                            case 2:
                            case 5:
                                // Stages 2 and 5 cover every pattern row from stageTiles[0] to
                                // stageTiles[1] inclusive, for example rows 1 and 2 at stage 2.
                                for(j = stageTiles[0], i = 0; j <= stageTiles[1]; ++j){
                                    // Each row covers the types from its low bound plus 65 up to
                                    // its high bound plus 65, both inclusive, at patternRanges
                                    // columns 1 and 2.
                                    for(i = GameScreen.patternRanges[j][1]; i <= GameScreen.patternRanges[j][2]; ++i){
                                        if(cellKind == (i + 65)){
                                            replaceable = false;
                                        }
                                    }
                                }
                                // When neither footprint fits, nothing is placed, because stages 2
                                // and 5 have no single-tile fallback.
                                if(replaceable && (replaceRoll < 5)){
                                    if(fitsFootprint(k, 3, 3)){
                                        // The 3 by 3 type is drawn within row stageTiles[1] and
                                        // offset by that row's low bound plus 65.
                                        GameScreen.placeArea(k, GameScreen.nextRandom(GameScreen.patternRanges[stageTiles[1]][2] - GameScreen.patternRanges[stageTiles[1]][1]) + 65 + GameScreen.patternRanges[stageTiles[1]][1], 3, 3);
                                        break byCategory;
                                    }
                                    if(fitsFootprint(k, 2, 2)){
                                        // The draw spans the row's width plus 2. Any draw above
                                        // high - low sets the single tile stageTiles[2], and any
                                        // other draw places a 2 by 2 block of type low + draw +
                                        // 65.
                                        if((i = GameScreen.nextRandom(GameScreen.patternRanges[stageTiles[0]][2] - GameScreen.patternRanges[stageTiles[0]][1] + 2)) > GameScreen.patternRanges[stageTiles[0]][2] - GameScreen.patternRanges[stageTiles[0]][1]){
                                            GameScreen.setTile(k, stageTiles[2]);
                                        }else{
                                            GameScreen.placeArea(k, (i + 65 + GameScreen.patternRanges[stageTiles[0]][1]), 2, 2);
                                        }
                                    }
                                }
                                break;
                            case 3:
                            case 4:
                            case 6:
                                // At stages 3, 4 and 6, only row stageTiles[0] marks types as
                                // kept.
                                for(i = GameScreen.patternRanges[stageTiles[0]][1]; i <= GameScreen.patternRanges[stageTiles[0]][2]; ++i){
                                    if(cellKind == i + 65){
                                        replaceable = false;
                                    }
                                }
                                if(replaceable && (replaceRoll < 5)){
                                    // The footprint is square, with its side taken from column 3
                                    // of the pattern row.
                                    if(fitsFootprint(k, GameScreen.patternRanges[stageTiles[0]][3], GameScreen.patternRanges[stageTiles[0]][3])){
                                        GameScreen.placeArea(k, GameScreen.nextRandom(GameScreen.patternRanges[stageTiles[0]][2] - GameScreen.patternRanges[stageTiles[0]][1]) + 65 + GameScreen.patternRanges[stageTiles[0]][1], GameScreen.patternRanges[stageTiles[0]][3], GameScreen.patternRanges[stageTiles[0]][3]);
                                    } else{
                                        // When the footprint does not fit, the single tile
                                        // stageTiles[1] is set instead.
                                        GameScreen.setTile(k, stageTiles[1]);
                                    }
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch(stage){
                            case 1:
                                // Stage 1 of category 3 uses all four slots, with roll bounds 20,
                                // 50 and 70.
                                if(kindRoll <= 20){
                                    GameScreen.setTile(k, stageTiles[0]);
                                } else if(kindRoll <= 50){
                                    GameScreen.setTile(k, stageTiles[1]);
                                } else if(kindRoll <= 70){
                                    GameScreen.setTile(k, stageTiles[2]);
                                } else{
                                    GameScreen.setTile(k, stageTiles[3]);
                                }
                                break;
                            case 2:
                                // Category 3 gates on replaceRoll <= 5, where the other categories
                                // use < 5.
                                if(replaceRoll <= 5){
                                    if((cellKind == stageTiles[0]) || (cellKind == stageTiles[1]) || (cellKind == stageTiles[2])){
                                        break byCategory;
                                    }
                                    if(fitsFootprint(k, 2, 2)){
                                        if(kindRoll <= 50){
                                            GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[1], 2, 2);
                                        }
                                        break byCategory;
                                    }
                                    GameScreen.setTile(k, stageTiles[2]);
                                }
                                break;
                            case 3:
                                if(replaceRoll <= 5){
                                    if((cellKind == stageTiles[0]) || (cellKind == stageTiles[1]) || (cellKind == stageTiles[2]) || (cellKind == stageTiles[3]) || (cellKind == stageTiles[4])){
                                        break byCategory;
                                    }
                                    // At stage 3, blocks of 3 by 3 take slot 2 or 3, blocks of 2
                                    // by 2 take slot 0 or 1, and a single tile takes slot 4.
                                    if(fitsFootprint(k, 3, 3)){
                                        if(kindRoll <= 50){
                                            GameScreen.placeArea(k, stageTiles[2], 3, 3);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[3], 3, 3);
                                        }
                                        break byCategory;
                                    }
                                    if(fitsFootprint(k, 2, 2)){
                                        if(kindRoll <= 50){
                                            GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[1], 2, 2);
                                        }
                                        break byCategory;
                                    }
                                    GameScreen.setTile(k, stageTiles[4]);
                                }
                                break;
                            case 4:
                                if(replaceRoll <= 5){
                                    if((cellKind == stageTiles[0]) || (cellKind == stageTiles[1]) || (cellKind == stageTiles[2]) || (cellKind == stageTiles[3]) || (cellKind == stageTiles[4])){
                                        break byCategory;
                                    }
                                    if(fitsFootprint(k, 2, 2)){
                                        // Stage 4 splits the roll into quarters at 25, 50 and 75
                                        // across the first four slots.
                                        if(kindRoll <= 25){
                                            GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                        } else if(kindRoll <= 50){
                                            GameScreen.placeArea(k, stageTiles[1], 2, 2);
                                        } else if(kindRoll <= 75){
                                            GameScreen.placeArea(k, stageTiles[2], 2, 2);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[3], 2, 2);
                                        }
                                        break byCategory;
                                    }
                                    GameScreen.setTile(k, stageTiles[4]);
                                }
                                break;
                            case 5:
                            case 6:
                                if(replaceRoll <= 5){
                                    // Slot 3 is 0 at stages 5 and 6, so a tile of type 0 is also
                                    // left alone here.
                                    if((cellKind == stageTiles[0]) || (cellKind == stageTiles[1]) || (cellKind == stageTiles[2]) || (cellKind == stageTiles[3])){
                                        break byCategory;
                                    }
                                    if(fitsFootprint(k, 2, 2)){
                                        if(kindRoll <= 50){
                                            GameScreen.placeArea(k, stageTiles[0], 2, 2);
                                        } else{
                                            GameScreen.placeArea(k, stageTiles[1], 2, 2);
                                        }
                                        break byCategory;
                                    }
                                    GameScreen.setTile(k, stageTiles[2]);
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }
    /**
     * forStage picks the table column, so it must be 1 to 5. Rows 4 to
     * 33 each need at least one tile meeting that row's test, and rows 1 to 3 need a linked
     * player. Tile rows are checked first, and the first failing row is left in failCode; on
     * success failCode stays -1.
     */
    public final boolean checkRequirements(int forStage){
        boolean meets = false; short[] requirements;
        // The reset comes first, so a successful pass always ends with failCode -1.
        failCode = -1;

        switch(category){
            case 1:
                requirements = GameScreen.categoryOneRequirements;
                break;
            case 2:
                requirements = GameScreen.categoryTwoRequirements;
                break;
            case 3:
                requirements = GameScreen.categoryThreeRequirements;
                break;
            // Only categories 1 to 3 have a table. Any other category leaves requirements null, and
            // the first lookup throws NullPointerException.
            default:
                requirements = null;
                break;
        }
        
        // Each row holds five values, one per stage column, at index row * 5 + forStage - 1. For
        // example, row 4 with forStage 2 reads index 21.
        for(int i = 4; i < 34; ++i){
            meets = false;
            // A table value of 0 or below means the row does not apply, and it is skipped.
            if(requirements[(i * 5) + forStage - 1] > 0){
                for(int j = 0; j < cellCount; ++j){
                    // One matching cell is enough to meet the row.
                    if(GameScreen.tileMeetsRequirement(cells[j], i)){
                        meets = true; break;
                    }
                }
            } else{
                continue;
            }
            if(!(meets)){
                failCode = i; return false;
            }
        }

        // Rows 1 to 3 check other players instead of tiles, and their table value is the minimum
        // stage that player must have reached.
        for(int j = 1; j < 4; ++j){
            if(requirements[(j * 5) + forStage - 1] > 0){
                int neededCategory;
                // Row 1 needs category 1, row 2 needs category 3, and row 3 needs category 2.
                switch(j){
                    case 1:
                        neededCategory = 1;
                        break;
                    case 2:
                        neededCategory = 3;
                        break;
                    default:
                        neededCategory = 2;
                        break;
                }
                boolean linkedFound = false, stageMet = false;

                // The loop breaks only once the stage is met. A linked player whose stage is too
                // low lets the search go on to later players.
                for(int i = 0; i < GameScreen.playerCount; ++i){
                    if(GameScreen.players[i].category == neededCategory){
                        if(sharesRoadWith(i)){
                            linkedFound = true;
                            // Example: with a table value of 3, a linked player at stage 2 marks
                            // linkedFound only, and one at stage 3 also marks stageMet.
                            if(GameScreen.players[i].stage >= requirements[(j * 5) + forStage - 1]){
                                stageMet = true; break;
                            }
                        }
                    }
                }

                // failCode 35 to 37 means no player of the needed category shares a kind with
                // this hand. 38 to 40 means one does but its stage is too low.
                if(!(stageMet)){
                    if(!(linkedFound)){
                        if(j == 1){
                            failCode = 35;
                        } else if(j == 2){
                            failCode = 36;
                        } else{
                            failCode = 37;
                        }
                    } else{
                        if(j == 1){
                            failCode = 38;
                        } else if(j == 2){
                            failCode = 39;
                        } else{
                            failCode = 40;
                        }
                    }
                    return false;
                }
            }
        }

        return true;
    }
    /**
     * True when any non-zero road region of this hand equals a non-zero one of the given player.
     * Empty slots (0) never match.
     */
    public final boolean sharesRoadWith(int block){
        boolean match = false;
        
        // The outer loop skips empty slots of this hand, and the inner test skips empty slots of
        // the other player.
        for(int i = 0; i < 8; ++i){
            if(roadRegions[i] != 0){
                for(int j = 0; j < 8; ++j){
                    // block is an index into GameScreen.players.
                    if(GameScreen.players[block].roadRegions[j] != 0){
                        if(roadRegions[i] == GameScreen.players[block].roadRegions[j]){
                            match = true;
                            // This break leaves only the inner loop, and the test below then
                            // returns.
                            break;
                        }
                    }
                }
                if(match) return true;
            }
        }
        
        return match;
    }
    public final int maxValue(){
        // The value starts at 0, so the result is never negative, and it is 0 for a hand with no
        // cells.
        short value = 0;
        
        for(int j = 0; j < cellCount; ++j){
            // Reads offset 1 of the entry's three tileInfo values, the same one stagePriorityMins
            // is compared against.
            if(value < GameScreen.tileInfo[3 * (cells[j] >> 1) + 1]){
                value = GameScreen.tileInfo[3 * (cells[j] >> 1) + 1];
            }
        }
        
        return value;
    }
    public final boolean fitsFootprint(int index, int colSpan, int rowSpan){
        // The size limits are checked first, and checkArea runs only when both pass.
        return widthLimit >= colSpan && heightLimit >= rowSpan && checkArea(index, colSpan, rowSpan);
    }
    public final boolean checkArea(int index, int colSpan, int rowSpan){
        // The flat index is split into column and row using GameScreen.mapWidth.
        int col = index % GameScreen.mapWidth;
        int row = index / GameScreen.mapWidth;
        boolean success = true;

        short type;
        for(int i = 0; i < rowSpan; ++i){
            for(int j = 0; j < colSpan; ++j){
                // Each step moves the row by -(i + j) and the column by i - j, so the area spreads
                // toward lower rows in a diamond. With mapWidth 100 and index 550 (col 50, row 5),
                // i = 1 and j = 1 give row 3, col 50, index 350.
                index = (((row - i) - j) * GameScreen.mapWidth) + ((col + i) - j);

                // Cells flagged STATE_BUILD pass without further checks. Any other cell must belong
                // to this hand and be neither locked nor reserved.
                if((GameScreen.tileEntries[index >> 1] & STATE_BUILD) == 0){
                    // A cell outside this hand fails the area unless its entry carries
                    // STATE_BUILD.
                    if(containsCell(index)){
                        type = GameScreen.entryType(GameScreen.tileEntries[index >> 1]);
                        if(GameScreen.isLocked(type)){
                            success = false;
                            break;
                        }

                        if(GameScreen.isReserved(type)){
                            success = false;
                            break;
                        }
                    } else{
                        success = false;
                        break;
                    }
                }
            }

            // The break only leaves the inner loop, and this return ends the check at the first
            // failing cell.
            if(!(success)) return false;
        }

        return true;
    }
    /**
     * Rebuilds roadLinked from the road regions. A miss also sets failCode to 0.
     */
    public final boolean checkRoadLinked(){
        // A scan over all eight slots. The first one equal to GameScreen.targetKind sets the flag
        // and returns.
        for(int i = 0; i < 8; ++i){
            if(roadRegions[i] == GameScreen.targetKind){
                roadLinked = true;
                return true;
            }
        }

        roadLinked = false;
        failCode = 0;
        return false;
    }
    /**
     * True only when every pending count is 0 or below. Otherwise failSlot holds the first slot
     * still positive.
     */
    public final boolean allCountsZero(){
        for(int i = 0; i < 7; ++i){
            // A negative count also counts as done, because only values above 0 fail.
            if(remainingCounts[i] > 0){
                failSlot = i;
                return false;
            }
        }

        failSlot = -1;
        return true;
    }
    public final boolean lacksCountFour(){
        // True when pending slot 4 is 0 or below.
        if(remainingCounts[4] > 0) return false;
        return true;
    }
    /**
     * stageIndex indexes the threshold tables directly. Callers pass stage - 1 for promotion
     * and stage - 2 for holding.
     */
    public final boolean meetsThreshold(int stageIndex){
        // advanceStage calls this with stage - 2 only when stage is above 1, so the index is never
        // negative.
        switch(this.category){
            case 1:
                // Category 1 scales its threshold by hand size; for example, threshold 30 with 4
                // tiles needs 120 occupants. The other categories compare the occupants directly.
                if(this.occupants >= GameScreen.categoryOneThresholds[stageIndex] * this.cellCount){
                    return true;
                } else return false;
            case 2:
                if(this.occupants >= GameScreen.categoryTwoThresholds[stageIndex]){
                    return true;
                } else return false;
            case 3:
                if(this.occupants >= GameScreen.categoryThreeThresholds[stageIndex]){
                    return true;
                } else return false;
            default:
                return false;
        }
    }
    public final void loadCounts(){
        // At stage 6, the counts are left as they are.
        if(this.stage == 6) return;
        // Each slot gets the step between two cumulative columns. For example, columns stage - 1 =
        // 10 and stage = 25 give 15, stored as a byte.
        for(int i = 0; i < 7; ++i){this.remainingCounts[i] = (byte)(GameScreen.stageCounts[i][this.stage] - GameScreen.stageCounts[i][this.stage-1]);}
    }
    public final void resetCounts(){
        // This sets the cumulative column stage - 1 rather than the step. With the same columns as
        // above, a stage-2 hand gets 10.
        for(int i = 0; i < 7; ++i){this.remainingCounts[i] = GameScreen.stageCounts[i][this.stage - 1];}
    }
    /**
     * Fails when any pending count is above the full step loadCounts would assign. failSlot
     * records the first such slot, or -1 when all fit.
     */
    public final boolean countsWithinLimit(){
        for(int i = 0; i < 7; ++i){
            // Right after loadCounts every slot sits exactly at its limit and passes. Releases in
            // releaseClaim can push a slot above its limit.
            if(this.remainingCounts[i] > GameScreen.stageCounts[i][this.stage] - GameScreen.stageCounts[i][this.stage-1]){
                this.failSlot = i;
                return false;
            }
        }

        this.failSlot = -1;
        return true;
    }
    public final void collectCandidates() {
        int i, j, col, row;
        // cells is in descending order, so the last entry is the smallest index. At least
        // one tile is required.
        short lastTile = this.cells[this.cellCount - 1];
        int x = lastTile % GameScreen.mapWidth;
        // The scan starts 60 rows below the anchor row, and rows only fall from there (row = y - i
        // - j), so the anchor row is the upper edge.
        int y = lastTile / GameScreen.mapWidth + 60;
        short k;
        int kind;

        // Scan the diamond-shaped area around the last tile for candidate kinds
        for (i = 0; i < 60 + this.widthLimit; i++) {
            for (j = 0; j < 60 + this.heightLimit; j++) {
                // Cells outside the map are skipped, so the scan may find fewer cells near edges.
                if ((col = x + i - j) >= 0 && col < GameScreen.mapWidth && (row = y - i - j) >= 0 && row < GameScreen.mapHeight) {
                    k = (short) (row * GameScreen.mapWidth + col);
                    kind = -1;
                    // A candidate needs a positive tileAmounts value and STATE_USING on its entry.
                    // A resourceKind of -1 is also left out by the test below.
                    if (GameScreen.tileAmounts[k >> 1] > 0 && (GameScreen.tileEntries[k >> 1] & STATE_USING) != 0)
                        kind = GameScreen.resourceKind(GameScreen.entryType(GameScreen.tileEntries[k >> 1]));
                    if (kind != -1 && candidateCount < candidateKinds.length) {
                        // The candidate buffers are static and hold 80 entries, so further matches
                        // in one scan are not kept.
                        candidateKinds[candidateCount] = (short) kind;
                        candidateCols[candidateCount] = (short) col;
                        candidateRows[candidateCount] = (short) row;
                        candidateCount++;
                    }
                }
            }
        }
        // Only slots still short get claims. Each kind in the slot's group is tried in order,
        // and a slot may be filled before its later kinds are reached.
        for (i = 0; i < 7; i++)
            if (this.remainingCounts[i] > 0)
                for (j = 0; j < GameScreen.kindGroups[i].length; j++)
                    tryClaim(GameScreen.kindGroups[i][j], i);
        // Emptying the shared buffers lets the next hand's scan start from nothing, and any
        // tryClaim after this sees no candidates.
        candidateCount = 0;
    }
    /**
     * slot is the remainingCounts slot to fill, not an amount. Only candidates gathered by
     * collectCandidates are seen, so this must run inside that call.
     */
    public final void tryClaim(int kind, int slot) {
        // The smallest tile index serves as the anchor, the same one collectCandidates uses.
        short lastTile = this.cells[this.cellCount - 1];
        int radius = GameScreen.kindRadius[kind];
        int x = lastTile % GameScreen.mapWidth;
        int y = (lastTile / GameScreen.mapWidth + (2 * radius));
        int x1, y1, x2, y2;
        x2 = x;
        // Example with radius 1, widthLimit 2 and heightLimit 2: width is 3, length1 is 6, x1 is x
        // - 3, y1 is y - 6, width2 is 2 and width3 is 3.
        x1 = x2 - (((2 * radius) + this.heightLimit) - 1);
        y2 = y;
        y1 = y2 - (((2 * radius) + this.widthLimit) - 1);
        y1 -= ((2 * radius) + this.heightLimit) - 1;
        int length1 = (((2 * radius) + this.widthLimit) - 1) + (((2 * radius) + this.heightLimit) - 1);
        int width = ((2 * radius) + this.widthLimit) - 1;

        int width2 = width - 1;
        int width3 = length1 - width2 - 1;

        // The loop stops as soon as the slot's pending count reaches 0 or below.
        for (int i = 0; i < candidateCount && this.remainingCounts[slot] > 0; i++) {
            if (kind == candidateKinds[i]) {
                boolean inside = true;

                // Four half-plane tests bound the area. Failing any one of them marks the
                // candidate as outside.
                if (candidateCols[i] + candidateRows[i] <= x1 + width2 + y1) {
                    inside = false;
                } else if (candidateRows[i] + ((2 * (x1 + length1)) - candidateCols[i]) <= x1 + length1 + y1 + width3 - 1) {
                    inside = false;
                } else if (candidateCols[i] + ((2 * (y1 + length1)) - candidateRows[i]) <= y1 + length1 + x1 + width3 - 1) {
                    inside = false;
                } else {
                    int val3 = (2 * (x1 + length1)) - candidateCols[i];
                    int val4 = (2 * (y1 + length1)) - candidateRows[i];
                    int upper = (x1 + length1) + (width2 - 1) + y1 + length1;

                    if (val3 + val4 <= upper)
                        inside = false;
                }
                if (inside) {
                    // The map index is cast to short before the shift, and the result is the
                    // tileAmounts entry index used as the claim key.
                    int curIndex = (short)(candidateRows[i] * GameScreen.mapWidth + candidateCols[i]) >> 1;
                    // A source larger than the need covers all of it and returns. Example: need 5,
                    // source 8 gives a claim of 5, leaving 3 in the source and 0 pending.
                    if (GameScreen.tileAmounts[curIndex] > this.remainingCounts[slot]) {
                        this.claims[0 + ((this.claimCount << 1) + 0)] = (short) curIndex;
                        this.claims[1 + ((this.claimCount << 1) + 0)] = this.remainingCounts[slot];
                        GameScreen.tileAmounts[curIndex] = (byte) (GameScreen.tileAmounts[curIndex] - this.remainingCounts[slot]);
                        this.remainingCounts[slot] = 0;
                        // claimCount stops at 19. Once the table is full, later claims
                        // overwrite the last pair instead of running past the 40-entry array.
                        if (this.claimCount < 19)
                            this.claimCount++;
                        return;
                    } else {
                        // A source equal to or smaller than the need is used up in full. Example:
                        // need 5, source 3 gives a claim of 3, leaving 2 pending, and the scan
                        // continues.
                        this.claims[0 + ((this.claimCount << 1) + 0)] = (short) curIndex;
                        this.claims[1 + ((this.claimCount << 1) + 0)] = (short) GameScreen.tileAmounts[curIndex];
                        this.remainingCounts[slot] = (byte) (this.remainingCounts[slot] - GameScreen.tileAmounts[curIndex]);
                        GameScreen.tileAmounts[curIndex] = 0;
                        if (this.claimCount < 19)
                            claimCount++;
                    }
                }
            }
        }
    }
    /**
     * buildingCell is a tile index. It is matched against the stored entry index by shifting it
     * right once.
     */
    public final void releaseClaim(int buildingCell, int kind) {
        boolean released = false;

        for (int i = 0; i < this.claimCount; i++) {
            // Only the first matching pair is released, and every pair after it is shifted down.
            if (!released) {
                if (this.claims[0 + ((i << 1) + 0)] == buildingCell >> 1) {
                    // GameScreen.countSlot maps the kind to a pending slot. A result of 0 or below
                    // releases nothing, so slot 0 is never refilled here.
                    int group = GameScreen.countSlot(kind);

                    if (group > 0) {
                        released = true;
                        this.remainingCounts[group] = (byte) (this.remainingCounts[group] + this.claims[1 + ((i << 1) + 0)]);
                        // A sum above 127 wraps negative in a byte and is set to 127. Example: 120
                        // + 20 = 140, which becomes -116 and is then set to 127.
                        if (this.remainingCounts[group] < 0)
                            this.remainingCounts[group] = 127;
                        // Removing pair i moves every later pair down one place. The old last pair
                        // stays beyond claimCount and is never read.
                        this.claimCount--;
                        this.claims[0 + ((i << 1) + 0)] = this.claims[0 + ((i + 1 << 1) + 0)];
                        this.claims[1 + ((i << 1) + 0)] = this.claims[1 + ((i + 1 << 1) + 0)];
                    }
                }
            } else {
                // After the release, each later pair moves down one place into the pair before it.
                this.claims[0 + ((i << 1) + 0)] = this.claims[0 + ((i + 1 << 1) + 0)];
                this.claims[1 + ((i << 1) + 0)] = this.claims[1 + ((i + 1 << 1) + 0)];
            }
        }
    }
    /**
     * cooldown starts at 3 so a new hand gets the full countdown before any drop. recentPositions is
     * filled with -1 to mark it empty.
     */
    public PlayerHand() {
        this.recentIndex = 0;
        this.roadRegions = new byte[8];
        this.remainingCounts = new byte[7];
        // There is room for nine tiles, which insertCell fills in descending order.
        this.cells = new short[9];
        // Twenty (entry index, amount) pairs, which matches the cap of 19 on claimCount in
        // tryClaim.
        this.claims = new short[20 * 2];
        this.claimCount = 0;
        // The construction time is taken from GameScreen.currentTime.
        this.lastUpdate = GameScreen.currentTime;

        if(category == STAGE_ONE){
            this.statusFlags |= 0x10;
            this.statusFlags |= 0x40;
        }

        this.recentPositions = new short[12];
        for(int i = 0; i < 12; ++i){this.recentPositions[i] = -1;}

        // Stage is 1 at this point, so each slot gets the step between stageCounts columns 0 and
        // 1.
        this.loadCounts();
        this.roadLinked = false;
        // Both failure markers start at -1, meaning no failure has been recorded.
        this.failCode = -1;
        this.failSlot = -1;
        this.cooldown = 3;
    }
}
