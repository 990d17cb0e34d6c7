import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 played through (goals: 2 Residential zones, a Commercial zone, 100 people): the goal
 * panels, the 15 s economy tick, level complete, "next level?", saved progress and a restart.
 * The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelGoalsTest {
    static final int RESIDENTIAL = 0, COMMERCIAL = 2; // rows of the Zones page of the build menu

    @Test
    public void a_buildGoalMetPlaysSoundAndShowsThePanel() {
        Play.toLevel(1);
        SoundProbe.install();
        build(RESIDENTIAL);
        assertEquals(4, GameCanvas.screenState); // 1 of 2: no panel yet
        assertEquals(1, GameCanvas.getGoalField(1, 5));
        Play.presses(Play.LEFT, 4);
        build(RESIDENTIAL);
        assertEquals(16, GameCanvas.screenState);
        assertEquals(1, GameCanvas.getGoalField(1, 6)); // goal 1 done
        assertEquals(1, SoundProbe.played[6]);
        Play.okThroughGoals(4, 2000);
    }

    @Test
    public void b_economyTickPaysIncomeAndCountsPeopleWhenTheBarIsFull() {
        Play.presses(Play.RIGHT, 8);
        build(RESIDENTIAL);
        Play.presses(Play.DOWN, 4);
        build(COMMERCIAL);
        assertEquals(16, GameCanvas.screenState); // goal 2 done
        Play.okThroughGoals(4, 2000);
        assertEquals(1, GameCanvas.monthCount); // only the tick at the start of play so far
        assertEquals(0, GameCanvas.population);
        int money = GameCanvas.funds, fullest = 0;
        // The build menu was open four times: that time does not count towards the 15 s.
        for (long end = System.currentTimeMillis() + 20000; GameCanvas.monthCount == 1; Play.frames(1)) {
            assertTrue("no economy tick", System.currentTimeMillis() < end);
            fullest = Math.max(fullest, GameCanvas.tickProgress);
        }
        assertEquals(8, fullest); // the bar filled, and the tick came then
        assertEquals(0, GameCanvas.tickProgress);
        assertTrue(GameCanvas.funds > money); // income of the zones less upkeep
        assertEquals(120, GameCanvas.population); // 3 Residential zones, 4 cells each, 10 a cell
        Play.frames(2);
        assertEquals(1, GameCanvas.moneyArrow); // "$" and "P" blink an up arrow
        assertEquals(1, GameCanvas.populationArrow);
    }

    @Test
    public void c_lastGoalMetCompletesTheLevel() {
        assertEquals(16, GameCanvas.screenState); // 100 people: the last goal
        assertEquals(1, GameCanvas.getGoalField(0, 6));
        assertTrue(GameCanvas.allGoalsDone);
        assertEquals(1, SoundProbe.played[5]);
        Play.okThroughGoals(26, 2000); // through 19: "All goals met! Go on?"
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void d_noAtNextLevelKeepsPlaying() {
        Play.press(Play.DOWN); // "Keep playing"
        Play.press(Play.SELECT);
        Play.waitState(4, 2000);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(4, GameCanvas.zoneCount);
        assertEquals(0, GameCanvas.rightLabelId); // no "Goals" soft key any more
        Play.press(Play.RIGHT_SOFT);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void da_theZoneThatNeedsShopsIsMarkedAtItsLeftCorner() {
        CellTracker zone = GameCanvas.zones[3]; // the Commercial zone, under the cursor since b_
        for (long end = System.currentTimeMillis() + 20000; zone.failSlot != 4; Play.frames(1)) {
            assertTrue("no need shown", System.currentTimeMillis() < end);
        }
        Play.frames(2);
        int left = GameCanvas.mapWidth * 8;
        for (int i = 0; i < zone.cellCount; i++) {
            left = Math.min(left, GameCanvas.cellToPixelX(zone.cells[i]));
        }
        int[] screen = Play.screen();
        int at = 0;
        while (at < screen.length - 1 && (screen[at] & 0xffffff) != 0x00ffff) { // the marker, a cyan square
            at++;
        }
        assertEquals(left - GameCanvas.cameraX + 3, at % 96);
    }

    @Test
    public void e_nextLevelFromThePauseMenuStartsLevel2WithAnEmptyTickBarAndSavesIt() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; GameCanvas.tickProgress == 0; Play.frames(1)) {
            assertTrue("level 1's tick bar stays empty", System.currentTimeMillis() < end);
        }
        Play.press(Play.LEFT_SOFT);
        Play.waitState(18, 2000);
        Play.press(Play.DOWN);
        assertEquals(512, GameCanvas.currentScript[GameCanvas.listCursor]); // Next level shows
        Play.press(Play.SELECT);
        Play.waitState(16, 10000);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.population);
        assertEquals(0, GameCanvas.tickProgress);
        int[] screen = Play.screen();
        for (int x = 0; x < 96; x++) {
            assertTrue("yellow at " + x, (screen[10 * 96 + x] & 0xffffff) != 0xe80c09);
        }
        assertEquals(675, GameCanvas.getGoalField(0, 1)); // level 2's goals
        assertEquals("2,2", record());
    }

    @Test
    public void f_restartShowsContinueAndTheReachedLevelsContinueRestartsLevel2() {
        Play.okThroughGoals(4, 2000);
        Play.press(Play.LEFT_SOFT);
        Play.waitState(18, 2000);
        Play.press(Play.UP); // Exit, yes
        Play.press(Play.SELECT);
        Play.press(Play.UP);
        Play.press(Play.SELECT);
        for (long end = System.currentTimeMillis() + 5000; GloftMENY.canvas != null; Play.sleep(10)) {
            assertTrue("not destroyed", System.currentTimeMillis() < end);
        }
        // A new start: the statics as a fresh class has them (this JVM keeps the old ones), the
        // MIDlet started again in the same emulator, so the record store stays.
        GameCanvas.menuScripts[1][1] |= 0x20000;
        for (int i = 3; i <= 10; i++) {
            GameCanvas.menuScripts[2][i] |= 0x20000;
        }
        GameCanvas.savedLevel = -1;
        GameCanvas.bestLevel = 0;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Play.toMainMenu();
        assertEquals(9, GameCanvas.currentScript[GameCanvas.listCursor]); // Continue
        Play.press(Play.DOWN);
        Play.press(Play.SELECT); // New game: levels 0..2 reached
        Play.presses(Play.DOWN, 2);
        assertEquals(60, GameCanvas.currentScript[GameCanvas.listCursor]);
        Play.press(Play.DOWN);
        assertEquals(58, GameCanvas.currentScript[GameCanvas.listCursor]); // level 3 hidden
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.UP);
        assertEquals(9, GameCanvas.currentScript[GameCanvas.listCursor]);
        Play.press(Play.SELECT);
        Play.waitState(16, 10000);
        assertEquals(2, GameCanvas.currentLevel);
        assertFalse(GameCanvas.randomMode);
    }

    /** The Zones page's row placed at the cursor: one zone more. */
    static void build(int row) {
        int blocks = GameCanvas.zoneCount;
        Builder.choose(Builder.ZONES, row);
        Play.press(Play.SELECT);
        assertEquals(blocks + 1, GameCanvas.zoneCount);
    }

    static String record() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameCanvas.recordStoreName, false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes[0] + "," + bytes[1];
    }
}
