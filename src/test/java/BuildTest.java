import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1: the build menu, placing a zone and a building, a refused placement, and a zone in a
 * city of many buildings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildTest {
    @Test
    public void a_menuPagesUpDownAndBack() {
        Play.toLevel(1);
        Play.press(Play.SELECT);
        Play.waitState(11, 2000);
        assertArrayEquals(new int[] {68, 69, 70, 71, 72, 73, 74}, GameCanvas.menuPages[GameCanvas.menuPage]);
        Play.press(Play.UP);
        assertEquals(6, GameCanvas.menuCursor);
        Play.press(Play.DOWN);
        assertEquals(0, GameCanvas.menuCursor);
        Builder.menuKey(Play.SELECT);
        // the category's items, each shown with " $" and its cost; the road is among them
        assertArrayEquals(new int[] {235, 239, 237, 234}, GameCanvas.menuPages[GameCanvas.menuPage]);
        assertEquals(100, GameCanvas.getItemCost(235));
        assertEquals(10, GameCanvas.getItemCost(234));
        Builder.menuKey(Play.RIGHT_SOFT);
        assertEquals(0, GameCanvas.menuPage);
        assertEquals(11, GameCanvas.screenState);
        Play.press(Play.RIGHT_SOFT);
        Play.waitState(4, 2000);
    }

    @Test
    public void b_zoneBlockPlaced() {
        Builder.choose(Builder.ZONES, 0);
        assertEquals(1, GameCanvas.controlMode);
        Builder.clearOfTick();
        int money = GameCanvas.funds;
        SoundProbe.install();
        Play.press(Play.SELECT);
        assertEquals(money - 100, GameCanvas.funds);
        assertEquals(1, GameCanvas.zoneCount);
        assertEquals(4, GameCanvas.zones[0].cellCount);
        for (int i = 0; i < 4; i++) {
            assertTrue(Builder.tile(GameCanvas.zones[0].cells[i]) != 0);
        }
        assertEquals(1, SoundProbe.played[2]);
        assertEquals(0, GameCanvas.controlMode);
    }

    @Test
    public void c_occupiedGroundRefusedNothingChanges() {
        Builder.moveTo(128, 80);
        Builder.choose(Builder.ZONES, 1);
        Builder.moveTo(80, 80);
        Builder.clearOfTick();
        int money = GameCanvas.funds;
        Play.press(Play.SELECT);
        Play.waitState(5, 2000);
        assertEquals("A zone cannot go here.", GameCanvas.getText(GameCanvas.panelTextId));
        assertEquals(money, GameCanvas.funds);
        assertEquals(1, GameCanvas.zoneCount);
        Play.press(Play.SELECT);
        Play.waitState(4, 2000);
        assertEquals(1, GameCanvas.controlMode);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GameCanvas.controlMode);
        assertEquals(-1, GameCanvas.selectedItem);
        assertEquals(money, GameCanvas.funds);
        assertEquals(1, GameCanvas.zoneCount);
    }

    @Test
    public void d_officeTowerTakesThreeByThree() {
        Builder.moveTo(128, 56);
        Builder.choose(Builder.COMMERCE, 2);
        assertEquals(3, GameCanvas.itemSize);
        Builder.clearOfTick();
        int money = GameCanvas.funds;
        Play.press(Play.SELECT);
        assertEquals(money - 2500, GameCanvas.funds);
        // 9 footprint cells; tileData holds two cells an entry, so each counts twice
        assertEquals(18, Builder.count(164));
    }

    @Test
    public void e_zoneAmongEightyOneConnectedBuildings() {
        // a city as a long game can leave it: 81 police posts (code 151) joined to the roads
        // (flagMarked) with capacity left, written onto free ground of the bottom rows; a new
        // zone gathers them all as candidates
        int posts = 0;
        for (int cell = 26 * GameCanvas.mapWidth; cell < GameCanvas.boardSize && posts < 81; cell += 2) {
            if (Builder.tile(cell) == 0) {
                GameCanvas.tileData[cell >> 1] = (short) (151 | GameCanvas.flagMarked);
                GameCanvas.capacityLeft[cell >> 1] = 30;
                posts++;
            }
        }
        assertEquals(81, posts);
        Builder.moveTo(128, 80);
        Builder.choose(Builder.ZONES, 0);
        Play.press(Play.SELECT);
        assertEquals(3, GameCanvas.zoneCount);
        assertEquals(0, GameCanvas.controlMode);
    }

    @Test
    public void da_cursorOnAnIndustrialLot() {
        // an industrial zone's cell as its later stages leave it: lot code 28
        Builder.moveTo(160, 96);
        Builder.choose(Builder.ZONES, 1);
        Play.press(Play.SELECT);
        assertEquals(2, GameCanvas.zoneCount);
        int entry = GameCanvas.cursorCell >> 1;
        GameCanvas.tileData[entry] = (short) (GameCanvas.tileData[entry] & GameCanvas.flagMask | 28);
        int frame = GameCanvas.frameNumber;
        Play.frames(10);
        assertTrue(GameCanvas.frameNumber >= frame + 10);
        assertTrue(GameCanvas.hoverLabel != 0);
    }
}
