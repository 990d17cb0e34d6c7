import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a level (state 18, script 3) and the ways out of it, driven with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    /** The entry under the pause menu's cursor (its low 16 bits: the command it runs). */
    private static int entry() {
        return GameCanvas.currentScript[GameCanvas.listCursor] & 0xffff;
    }

    private static void toEntry(int command) {
        for (int i = 0; i < 8 && entry() != command; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(command, entry());
    }

    private static void openPauseMenu() {
        Play.press(Play.LEFT_SOFT);
        Play.waitState(18, 2000);
        assertEquals(3, GameCanvas.listScript);
        assertEquals(17, entry()); // Resume
    }

    @Test
    public void a_menuInPlayOpensThePauseMenuAndResumeReturns() {
        Play.toLevel(1);
        openPauseMenu();
        Play.press(Play.SELECT);
        Play.waitState(4, 2000);
    }

    @Test
    public void b_pauseAppDropsHeldKeysAndStartAppOpensThePauseMenu() {
        int x = GameCanvas.pointerX;
        GloftMENY.canvas.keyPressed(Play.RIGHT); // held while the phone takes the screen away
        Play.frames(3);
        GloftMENY.instance.pauseApp();
        Play.frames(2);
        assertTrue(GameCanvas.pointerX > x);
        x = GameCanvas.pointerX;
        Play.frames(5);
        assertEquals(x, GameCanvas.pointerX); // the pointer no longer moves
        assertEquals(4, GameCanvas.screenState);
        GloftMENY.instance.startApp();
        Play.waitState(18, 2000);
        assertEquals(3, GameCanvas.listScript);
        GloftMENY.canvas.keyReleased(Play.RIGHT);
        Play.press(Play.SELECT); // Resume
        Play.waitState(4, 2000);
        assertEquals(x, GameCanvas.pointerX);
    }

    @Test
    public void c_helpQuitNoAndExitNoComeBackToThePauseMenu() {
        openPauseMenu();
        toEntry(16);
        Play.press(Play.SELECT);
        Play.waitState(25, 2000);
        Play.press(Play.RIGHT_SOFT);
        Play.waitState(18, 2000);
        assertEquals(3, GameCanvas.listScript);

        toEntry(10);
        Play.press(Play.SELECT);
        assertEquals(5, GameCanvas.listScript); // "Quit?" with the cursor on no
        assertEquals(6, entry());
        Play.press(Play.SELECT);
        assertEquals(18, GameCanvas.screenState);
        assertEquals(3, GameCanvas.listScript);

        toEntry(20);
        Play.press(Play.SELECT);
        assertEquals(4, GameCanvas.listScript); // "Exit?" with the cursor on no
        assertEquals(6, entry());
        Play.press(Play.SELECT);
        assertEquals(18, GameCanvas.screenState);
        assertEquals(3, GameCanvas.listScript);
    }

    @Test
    public void d_quitYesUnloadsTheLevelAndShowsTheMainMenu() {
        toEntry(10);
        Play.press(Play.SELECT);
        Play.press(Play.UP);
        assertEquals(5, entry()); // yes
        Play.press(Play.SELECT);
        Play.waitState(9, 2000);
        Play.waitState(17, 5000);
        Play.frames(5);
        assertEquals(17, GameCanvas.screenState);
        assertEquals(1, GameCanvas.listScript);
        assertEquals(null, GameCanvas.tileData);
        assertNotNull(GameCanvas.sprites[20]); // the title banner the main menu draws
    }
}
