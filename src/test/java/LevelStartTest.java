import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStartTest {
    @Test
    public void levelOneLoadsShowsItsGoalsThenPlays() {
        Play.toMainMenu();
        Play.press(Play.SELECT); // New game
        assertEquals(2, GameCanvas.listScript);
        Play.press(Play.DOWN);
        assertEquals(59, GameCanvas.currentScript[GameCanvas.listCursor]); // level 1
        Play.press(Play.SELECT);
        // loading (8), start (3), then the objectives panel (16)
        StringBuilder seen = new StringBuilder();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.yield()) {
            int state = GameCanvas.screenState; // read once: the game thread changes it meanwhile
            if (state == 16) {
                break;
            }
            String s = state + " ";
            if (!seen.toString().endsWith(s)) {
                seen.append(s);
            }
        }
        assertEquals("8 3 ", seen.toString());
        assertEquals(16, GameCanvas.screenState);
        assertEquals(1, GameCanvas.currentLevel);
        Play.okThroughGoals(4, 5000);
        Play.frames(3);
        // the map of level 1 with the cursor at its start cell, the header and the soft keys
        assertNotNull(GameCanvas.sprites[19]);
        assertEquals(16, GameCanvas.mapCols);
        assertEquals(80, GameCanvas.cursorX);
        assertEquals(80, GameCanvas.cursorY);
        assertEquals(10000, GameCanvas.funds); // $
        assertEquals(0, GameCanvas.population); // P
        assertTrue(GameCanvas.tickProgress >= 0 && GameCanvas.tickProgress <= 8); // progress bar, in eighths
        assertEquals(21, GameCanvas.leftLabelId); // menu
        assertEquals(25, GameCanvas.rightLabelId); // goals
    }
}
