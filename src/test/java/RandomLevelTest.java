import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu "Random city" (command 12), Continue afterwards, and a random city on the tutorial's map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RandomLevelTest {
    @Test
    public void a_randomLevelStoresNoProgressAndContinueStillPlaysTheSavedLevel() throws Exception {
        Play.toLevel(1); // saves [1, 1]
        quitToMenu();
        assertEquals(9, GameCanvas.currentScript[GameCanvas.listCursor]); // Continue
        Play.presses(Play.DOWN, 2);
        assertEquals(12, GameCanvas.currentScript[GameCanvas.listCursor]);
        Play.press(Play.SELECT);
        Play.waitState(16, 10000);
        assertTrue(GameCanvas.randomMode);
        assertTrue(GameCanvas.currentLevel >= 0 && GameCanvas.currentLevel <= 9); // the map
        assertEquals(715, GameCanvas.getGoalField(0, 1)); // the random-mode goals
        assertEquals("1,1", LevelGoalsTest.record());
        quitToMenu();
        Play.press(Play.SELECT); // Continue
        Play.waitState(16, 10000);
        assertFalse(GameCanvas.randomMode);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(670, GameCanvas.getGoalField(0, 1)); // level 1's own goals
    }

    @Test
    public void b_randomCityOnTheTutorialsMapPlaysAsAnyOther() {
        quitToMenu();
        Play.presses(Play.DOWN, 2); // Random city
        GloftMENY.canvas.keyPressed(Play.SELECT);
        // The command picks the map at random; as it does, the test sets map 0 before the level loads.
        for (long end = System.currentTimeMillis() + 2000; GameCanvas.screenState != 8; Thread.yield()) {
            assertTrue("no level load", System.currentTimeMillis() < end);
        }
        assertTrue(GameCanvas.loadStep < 2);
        GameCanvas.currentLevel = 0;
        GloftMENY.canvas.keyReleased(Play.SELECT);
        Play.okThroughGoals(4, 10000);
        assertEquals(0, GameCanvas.currentLevel);
        Builder.choose(Builder.ZONES, 0); // Residential, beside the highway
        Builder.clearOfTick();
        int money = GameCanvas.funds;
        Play.press(Play.SELECT);
        assertEquals(money - 100, GameCanvas.funds);
        assertEquals(1, GameCanvas.zoneCount);
        Builder.moveTo(128, 56);
        Builder.choose(Builder.COMMERCE, 2); // Office tower
        Builder.clearOfTick();
        money = GameCanvas.funds;
        Play.press(Play.SELECT);
        assertEquals(money - 2500, GameCanvas.funds);
        Builder.moveTo(80, 80);
        Builder.inspect();
        Builder.menuKey(Play.SELECT); // Info
        Play.waitState(20, 2000);
        Play.presses(Play.SELECT, 2);
        Play.waitState(4, 2000);
        Builder.nextTick();
        assertTrue(GameCanvas.population > 0); // people moved in
    }

    /** OK through the goals, then pause menu, Quit, yes: back at the main menu. */
    static void quitToMenu() {
        Play.okThroughGoals(4, 2000);
        Play.press(Play.LEFT_SOFT);
        Play.waitState(18, 2000);
        Play.presses(Play.UP, 2); // Quit
        assertEquals(10, GameCanvas.currentScript[GameCanvas.listCursor]);
        Play.press(Play.SELECT);
        Play.press(Play.UP); // yes
        Play.press(Play.SELECT);
        Play.waitState(17, 10000);
    }
}
