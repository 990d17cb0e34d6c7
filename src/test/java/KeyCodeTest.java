import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The typed codes: 1-2-4-6-3-0 opens every level, 6-3-0-1-2-4 meets every goal of the level played
 * and changes nothing in the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeyCodeTest {
    private static void type(String digits) {
        for (char c : digits.toCharArray()) {
            Play.press(c);
        }
    }

    @Test
    public void a_unlockCodeOpensEveryLevelInTheLevelSelectAndAWrongDigitClearsIt() {
        Play.toMainMenu();
        Play.press(Play.SELECT);
        assertEquals(2, GameCanvas.listScript);
        type("1247630"); // 7 is wrong: 6-3-0 starts over, nothing opens
        assertEquals(2, GameCanvas.shownEntries);
        type("9124630"); // 9 clears the 6-3-0, then the code
        assertEquals(10, GameCanvas.shownEntries);
        assertEquals(7, GameCanvas.visibleRows);
        assertEquals(1, GameCanvas.listCursor); // the list was reloaded
        Play.press(Play.UP);
        assertEquals(67, GameCanvas.currentScript[GameCanvas.listCursor]); // level 9
        assertEquals(4, GameCanvas.listScroll); // levels 3..9 show
        Play.press(Play.DOWN);
        assertEquals(1, GameCanvas.listCursor);
        assertEquals(1, GameCanvas.listScroll);
    }

    @Test
    public void b_secondCodeInPlayMeetsEveryGoalAndEndsTheLevel() {
        Play.press(Play.DOWN);
        Play.press(Play.SELECT); // level 1
        Play.okThroughGoals(4, 10000);
        SoundProbe.install();
        type("630124");
        Play.waitState(16, 2000);
        assertEquals(1, SoundProbe.played[5]); // all goals met
        Play.okThroughGoals(26, 5000);
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void c_secondCodeInTheMenusAfterALevelWasQuitChangesNothing() {
        Play.press(Play.DOWN); // keep playing
        Play.press(Play.SELECT);
        RandomLevelTest.quitToMenu();
        // The code's 2 moves the cursor up as UP does: from Continue round to Exit.
        type("630124");
        assertEquals(20, GameCanvas.currentScript[GameCanvas.listCursor]);
        Play.presses(Play.DOWN, 2);
        assertEquals(11, GameCanvas.currentScript[GameCanvas.listCursor]); // New game
        Play.press(Play.SELECT);
        type("630124");
        assertEquals(67, GameCanvas.currentScript[GameCanvas.listCursor]); // level 9
        Play.press(Play.DOWN);
        assertEquals(58, GameCanvas.currentScript[GameCanvas.listCursor]); // level 0
    }
}
