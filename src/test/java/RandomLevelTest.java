import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu "Random city" (command 12), and Continue afterwards. */
public class RandomLevelTest {
    @Test
    public void randomLevelStoresNoProgressAndContinueStillPlaysTheSavedLevel() throws Exception {
        Play.toLevel(1); // saves [1, 1]
        quitToMenu();
        assertEquals(9, GameCanvas.currentScript[GameCanvas.cursorNode]); // Continue
        Play.presses(Play.DOWN, 2);
        assertEquals(12, GameCanvas.currentScript[GameCanvas.cursorNode]);
        Play.press(Play.SELECT);
        Play.waitState(16, 10000);
        assertTrue(GameCanvas.randomMode);
        assertTrue(GameCanvas.currentLevel >= 0 && GameCanvas.currentLevel <= 9); // the map
        assertEquals(715, GameCanvas.getRopeField(0, 1)); // the random-mode goals
        assertEquals("1,1", LevelGoalsTest.record());
        quitToMenu();
        Play.press(Play.SELECT); // Continue
        Play.waitState(16, 10000);
        assertFalse(GameCanvas.randomMode);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(670, GameCanvas.getRopeField(0, 1)); // level 1's own goals
    }

    /** OK through the goals, then pause menu, Quit, yes: back at the main menu. */
    static void quitToMenu() {
        Play.okThroughGoals(4, 2000);
        Play.press(Play.LEFT_SOFT);
        Play.waitState(18, 2000);
        Play.presses(Play.UP, 2); // Quit
        assertEquals(10, GameCanvas.currentScript[GameCanvas.cursorNode]);
        Play.press(Play.SELECT);
        Play.press(Play.UP); // yes
        Play.press(Play.SELECT);
        Play.waitState(17, 10000);
    }
}
