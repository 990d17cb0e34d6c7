/*
 * Drives level 1 through the build menu and a building's Info/Demolish menu, checking what each
 * choice leaves on the map and in funds. The tests share one game and run in name order: a_ places
 * the Residential zone that b_ keeps and c_ demolishes, then d_ and e_ build at the cursor
 * position d_ moves to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1: FIRE on a building offers Info and Demolish; Info pages; demolish no / yes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemolishTest {
    static boolean demolishShown() {
        // Entry 1 of menu page 8 is the Demolish row; it shows only while its 0x20000 bit is
        // clear.
        return (GameCanvas.menuPages[8][1] & 0x20000) == 0;
    }

    @Test
    public void a_inspectZoneInfoTwoPages() {
        Play.toLevel(1);
        Builder.choose(Builder.ZONES, 0);
        Play.press(Play.SELECT);
        Builder.inspect();
        assertEquals(8, GameCanvas.menuPage);
        // A one-zone building offers Demolish; e_ checks that a 2x2 shop does not.
        assertTrue(demolishShown());
        Builder.menuKey(Play.SELECT);
        // Info opens state 20, whose text comes in pages: each SELECT turns one, and after the
        // last one play (state 4) resumes.
        Play.waitState(20, 2000);
        assertTrue(GameCanvas.infoBuffer.toString().indexOf("People") >= 0);
        Play.press(Play.SELECT);
        assertTrue(GameCanvas.infoBuffer.toString().indexOf("Status") >= 0);
        Play.press(Play.SELECT);
        Play.waitState(4, 2000);
    }

    @Test
    public void b_demolishNoKeepsIt() {
        Builder.inspect();
        // DOWN moves from Info to Demolish; state 21 is the yes/no question, and a plain SELECT
        // there keeps the zone, while demolishYes presses LEFT first to reach yes.
        Play.press(Play.DOWN);
        Builder.menuKey(Play.SELECT);
        Play.waitState(21, 2000);
        Play.press(Play.SELECT);
        Play.waitState(4, 2000);
        assertEquals(1, GameCanvas.zoneCount);
    }

    @Test
    public void c_demolishZoneGoesWithItsCells() {
        // The cell array is read while zones[0] is still the zone; after demolishing, its first
        // four cells must be back to tile 0.
        short[] cells = GameCanvas.zones[0].cells;
        demolishYes();
        assertEquals(0, GameCanvas.zoneCount);
        for (int i = 0; i < 4; i++) {
            assertEquals(0, Builder.tile(cells[i]));
        }
    }

    @Test
    public void d_demolishOfficeTowerHalfBackAllCells() {
        Builder.moveTo(128, 56);
        Builder.choose(Builder.COMMERCE, 2);
        Play.press(Play.SELECT);
        Builder.clearOfTick();
        int money = GameCanvas.funds;
        demolishYes();
        // The refund is half of the office tower's 2500 price, and no cell keeps tile 164.
        assertEquals(money + 1250, GameCanvas.funds);
        assertEquals(0, Builder.count(164));
    }

    @Test
    public void e_noDemolishOnTwoByTwoShop() {
        Builder.choose(Builder.COMMERCE, 0);
        Play.press(Play.SELECT);
        Builder.inspect();
        assertTrue(!demolishShown());
        Play.press(Play.RIGHT_SOFT);
        Play.waitState(4, 2000);
    }

    /** Info/Demolish on the building under the cursor, Demolish, then yes. */
    private static void demolishYes() {
        Builder.inspect();
        Play.press(Play.DOWN);
        Builder.menuKey(Play.SELECT);
        Play.waitState(21, 2000);
        // LEFT moves the question's cursor from no to yes.
        Play.press(Play.LEFT);
        Play.press(Play.SELECT);
        Play.waitState(4, 2000);
    }
}
