/*
 * Walks the main menu's list (script 1) with the arrow keys, then New game's level list (script 2)
 * and the Exit question (script 4), checking cursor, scroll and which entries the lists skip. The
 * tests run in name order on one MIDlet, and c_ ends it, so it must come last.
 */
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
        assertEquals(2, GameCanvas.listCursor); // New game; Continue (1) is hidden
        // UP on the first shown entry wraps round to the last one, and the list scrolls so that
        // Exit is in view.
        Play.press(Play.UP);
        assertEquals(20, GameCanvas.currentScript[GameCanvas.listCursor]); // Exit
        assertEquals(5, GameCanvas.listScroll); // shows Help, About, Exit
        Play.press(Play.DOWN);
        assertEquals(2, GameCanvas.listCursor);
        assertEquals(2, GameCanvas.listScroll);
    }

    @Test
    public void b_newGameShowsLevelsZeroAndOneAndBackReturns() {
        Play.press(Play.SELECT);
        assertEquals(17, GameCanvas.screenState);
        assertEquals(2, GameCanvas.listScript);
        assertEquals(2, GameCanvas.shownEntries);
        Play.presses(Play.DOWN, 2); // level 1, then round past the hidden levels to level 0
        assertEquals(58, GameCanvas.currentScript[GameCanvas.listCursor]);
        // The right soft key goes back to the main menu with its cursor on New game.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, GameCanvas.listScript);
        assertEquals(11, GameCanvas.currentScript[GameCanvas.listCursor]);
    }

    @Test
    public void c_exitNoReturnsAndYesEndsTheGame() {
        Play.press(Play.UP);
        Play.press(Play.SELECT);
        assertEquals(4, GameCanvas.listScript);
        assertEquals(6, GameCanvas.currentScript[GameCanvas.listCursor]); // "No" comes first
        // SELECT on no returns to script 1 with the cursor still on Exit.
        Play.press(Play.SELECT);
        assertEquals(1, GameCanvas.listScript);
        assertEquals(20, GameCanvas.currentScript[GameCanvas.listCursor]);
        Play.press(Play.SELECT);
        Play.press(Play.UP);
        // Pressed directly rather than with Play.press: yes ends the MIDlet, so no frames follow
        // to wait for and no canvas is left for the release.
        GloftMENY.canvas.keyPressed(Play.SELECT);
        // Waits up to 3 s for the MIDlet instance to be cleared, reporting the state reached if it
        // never is.
        for (long end = System.currentTimeMillis() + 3000; GloftMENY.instance != null; Play.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not destroyed, state " + GameCanvas.screenState);
            }
        }
        assertEquals(-1, GameCanvas.screenState);
        assertNull(GloftMENY.canvas);
    }
}
