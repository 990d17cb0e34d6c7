import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The list menus from the main menu (script 1): moving, level select, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_upOnTheFirstEntryWrapsToExitAndDownSkipsHiddenContinue() {
        Play.toMainMenu();
        assertEquals(2, GameCanvas.cursorNode); // New game; Continue (1) is hidden
        Play.press(Play.UP);
        assertEquals(20, GameCanvas.currentScript[GameCanvas.cursorNode]); // Exit
        assertEquals(5, GameCanvas.scrollNode); // shows Help, About, Exit
        Play.press(Play.DOWN);
        assertEquals(2, GameCanvas.cursorNode);
        assertEquals(2, GameCanvas.scrollNode);
    }

    @Test
    public void b_newGameShowsLevelsZeroAndOneAndBackReturns() {
        Play.press(Play.SELECT);
        assertEquals(17, GameCanvas.carryTile);
        assertEquals(2, GameCanvas.bannerState);
        assertEquals(2, GameCanvas.visiblenodes);
        Play.presses(Play.DOWN, 2); // level 1, then round past the hidden levels to level 0
        assertEquals(58, GameCanvas.currentScript[GameCanvas.cursorNode]);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, GameCanvas.bannerState);
        assertEquals(11, GameCanvas.currentScript[GameCanvas.cursorNode]);
    }

    @Test
    public void c_exitNoReturnsAndYesEndsTheGame() {
        Play.press(Play.UP);
        Play.press(Play.SELECT);
        assertEquals(4, GameCanvas.bannerState);
        assertEquals(6, GameCanvas.currentScript[GameCanvas.cursorNode]); // "No" comes first
        Play.press(Play.SELECT);
        assertEquals(1, GameCanvas.bannerState);
        assertEquals(20, GameCanvas.currentScript[GameCanvas.cursorNode]);
        Play.press(Play.SELECT);
        Play.press(Play.UP);
        GloftMENY.canvas.keyPressed(Play.SELECT);
        for (long end = System.currentTimeMillis() + 3000; GloftMENY.instance != null; Play.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not destroyed, state " + GameCanvas.carryTile);
            }
        }
        assertEquals(-1, GameCanvas.carryTile);
        assertNull(GloftMENY.canvas);
    }
}
