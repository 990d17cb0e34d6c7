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
        return GameCanvas.currentScript[GameCanvas.cursorNode] & 0xffff;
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
        assertEquals(3, GameCanvas.bannerState);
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
        int x = GameCanvas.cacheCount;
        GloftMENY.canvas.keyPressed(Play.RIGHT); // held while the phone takes the screen away
        Play.frames(3);
        GloftMENY.instance.pauseApp();
        Play.frames(2);
        assertTrue(GameCanvas.cacheCount > x);
        x = GameCanvas.cacheCount;
        Play.frames(5);
        assertEquals(x, GameCanvas.cacheCount); // the pointer no longer moves
        assertEquals(4, GameCanvas.carryTile);
        GloftMENY.instance.startApp();
        Play.waitState(18, 2000);
        assertEquals(3, GameCanvas.bannerState);
        GloftMENY.canvas.keyReleased(Play.RIGHT);
        Play.press(Play.SELECT); // Resume
        Play.waitState(4, 2000);
        assertEquals(x, GameCanvas.cacheCount);
    }

    @Test
    public void c_helpQuitNoAndExitNoComeBackToThePauseMenu() {
        openPauseMenu();
        toEntry(16);
        Play.press(Play.SELECT);
        Play.waitState(25, 2000);
        Play.press(Play.RIGHT_SOFT);
        Play.waitState(18, 2000);
        assertEquals(3, GameCanvas.bannerState);

        toEntry(10);
        Play.press(Play.SELECT);
        assertEquals(5, GameCanvas.bannerState); // "Quit?" with the cursor on no
        assertEquals(6, entry());
        Play.press(Play.SELECT);
        assertEquals(18, GameCanvas.carryTile);
        assertEquals(3, GameCanvas.bannerState);

        toEntry(20);
        Play.press(Play.SELECT);
        assertEquals(4, GameCanvas.bannerState); // "Exit?" with the cursor on no
        assertEquals(6, entry());
        Play.press(Play.SELECT);
        assertEquals(18, GameCanvas.carryTile);
        assertEquals(3, GameCanvas.bannerState);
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
        assertEquals(17, GameCanvas.carryTile);
        assertEquals(1, GameCanvas.bannerState);
        assertEquals(null, GameCanvas.tileData);
        assertNotNull(GameCanvas.sprites[20]); // the title banner the main menu draws
    }
}
