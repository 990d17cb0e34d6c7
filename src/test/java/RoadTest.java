/*
 * Lays and cancels roads on level 1 with the road item of the build menu, counting road cells by
 * tile code and checking funds and a shop's flagMarked bit. The tests run in name order in one
 * game: b_ charges upkeep on the road a_ lays, and c_ and d_ both start their roads at the highway
 * cell (14, 22).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1: laying a road from the highway, cancelling one, and a road connecting a 2x2 building. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoadTest {
    /**
     * Pixel position of a highway cell (tile 41): column 12 (96 >> 3) and row 20 (80 >> 2).
     */
    static final int HIGHWAY_X = 96, HIGHWAY_Y = 80;

    /**
     * Road tiles use codes 1 to 16; this sums Builder.count over all of them across the map.
     */
    static int roadCells() {
        int n = 0;
        for (int code = 1; code <= 16; code++) {
            n += Builder.count(code);
        }
        return n;
    }

    @Test
    public void a_layRoadFromTheHighwayExtendShortenPay() {
        Play.toLevel(1);
        Builder.moveTo(HIGHWAY_X, HIGHWAY_Y);
        assertEquals(41, Builder.tile(GameCanvas.cursorCell));
        int before = roadCells();
        // Row 3 of the Zones page is the road; SELECT then starts laying one at the cursor
        // (control mode 2).
        Builder.choose(Builder.ZONES, 3);
        assertEquals(0, GameCanvas.selectedItem);
        Play.press(Play.SELECT);
        assertEquals(2, GameCanvas.controlMode);
        for (int i = 0; i < 3; i++) {
            Builder.step('3');
        }
        // '7' steps back down-left, shortening the road by one step.
        Builder.step('7');
        int end = GameCanvas.cursorCell;
        Builder.clearOfTick();
        int money = GameCanvas.funds;
        Play.press(Play.SELECT);
        assertEquals(0, GameCanvas.controlMode);
        // start + 3 - 1 = 3 tiles along the up-right diagonal, 10 each
        assertEquals(money - 30, GameCanvas.funds);
        // Each tile laid must add two road-coded cells to the count.
        assertEquals(before + 3 * 2, roadCells());
        for (int i = 0; i < 3; i++) {
            // A step up-right is one column right and one row up, an index change of -(mapWidth -
            // 1), so adding multiples of it walks back from the end toward the start.
            int code = Builder.tile(end + i * (GameCanvas.mapWidth - 1));
            assertTrue("code " + code, code >= 1 && code <= 16);
        }
    }

    @Test
    public void b_economyTickChargesTheRoadsUpkeepOnce() {
        // no zones, so no income: the tick takes 10 % of the 10 $ road for each of the 3 tiles
        int money = GameCanvas.funds;
        Builder.nextTick();
        assertEquals(money - 3, GameCanvas.funds);
    }

    @Test
    public void c_backCancelsRoad() {
        Builder.moveTo(HIGHWAY_X + 16, HIGHWAY_Y + 8);
        int before = roadCells();
        // Kept so the test can check, two frames after cancelling, that as many effects are in use
        // as before.
        int effects = GameCanvas.effectsInUse;
        Builder.clearOfTick();
        int money = GameCanvas.funds;
        Builder.choose(Builder.ZONES, 3);
        Play.press(Play.SELECT);
        Builder.step('3');
        Builder.step('3');
        // Back cancels before anything is laid: no charge and no new road cells.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GameCanvas.controlMode);
        assertEquals(money, GameCanvas.funds);
        assertEquals(before, roadCells());
        Play.frames(2);
        assertEquals(effects, GameCanvas.effectsInUse);
    }

    @Test
    public void d_roadBesideShopConnectsIt() {
        // a shop with its anchor at cell (19, 21), off the highway; then a road from the
        // highway cell (14, 22) up-right past it
        Builder.moveTo(144, 80);
        Builder.choose(Builder.COMMERCE, 0);
        Play.press(Play.SELECT);
        int anchor = 21 * GameCanvas.mapWidth + 19;
        assertEquals(159, Builder.tile(anchor));
        // The shop's map entry has no flagMarked bit before the road; laying the road past it sets
        // the bit.
        assertEquals(0, GameCanvas.tileData[anchor >> 1] & GameCanvas.flagMarked);
        Builder.moveTo(112, 88);
        Builder.choose(Builder.ZONES, 3);
        Play.press(Play.SELECT);
        for (int i = 0; i < 4; i++) {
            Builder.step('3');
        }
        Play.press(Play.SELECT);
        assertTrue((GameCanvas.tileData[anchor >> 1] & GameCanvas.flagMarked) != 0);
    }
}
