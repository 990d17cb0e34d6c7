/*
 * Drives the main menu into Help and About through the Play helpers and checks them by reading the
 * GameCanvas static fields and screen pixels. The three tests share one running game and run in
 * name order, each starting where the one before left it: after Help the menu cursor sits on entry
 * 16, one DOWN reaches About (15), and test c selects About again directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help (state 25) and About (state 23) from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    /** Rows 17..50: the help body between its scroll arrows. */
    private static int[] body(int[] screen) {
        // The end index is exclusive, so this copies 34 rows of 96 pixels (3264 ints), dropping
        // the arrows and header.
        return Arrays.copyOfRange(screen, 17 * 96, 51 * 96);
    }

    @Test
    public void a_helpTurnsPagesWithWrapScrollsItsTextAndBackReturns() {
        Play.toMainMenu();
        Play.presses(Play.DOWN, 3);
        Play.press(Play.SELECT);
        assertEquals(25, GameCanvas.screenState);
        assertEquals(0, GameCanvas.helpPage);
        // The top of page 0, kept to compare against after scrolling and after the page wraps
        // round.
        int[] top = body(Play.screen());
        Play.press(Play.DOWN);
        assertEquals(4, GameCanvas.helpScroll);
        assertFalse("the next four lines show", Arrays.equals(top, body(Play.screen())));
        // LEFT from page 0 wraps to the last page, 6, and turning a page resets the scroll to 0.
        Play.press(Play.LEFT);
        assertEquals(6, GameCanvas.helpPage);
        assertEquals(0, GameCanvas.helpScroll);
        // RIGHT from page 6 wraps back to 0; because the scroll was reset, the body matches the
        // first snapshot again.
        Play.press(Play.RIGHT);
        assertEquals(0, GameCanvas.helpPage);
        assertTrue(Arrays.equals(top, body(Play.screen())));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(17, GameCanvas.screenState);
        assertEquals(16, GameCanvas.currentScript[GameCanvas.listCursor]);
    }

    @Test
    public void b_aboutScrollsTheCreditsLineByLineAndBackReturns() {
        short[] lineBreaks = BitmapFont.lineBreaks;
        Play.press(Play.DOWN);
        Play.press(Play.SELECT);
        assertEquals(23, GameCanvas.screenState);
        assertTrue(new String(GameCanvas.creditsText).contains("VER "));
        // Skip the slide-in from below; then the same pixel offset one line further on shows
        // the next lines, not the same ones again.
        Play.frames(1);
        // Zeroing the offset makes the loop below stop after exactly one whole line: position one
        // further on, offset back at 0.
        GameCanvas.textScrollOffset = 0;
        int[] before = Play.screen();
        int pos = GameCanvas.textScrollPos;
        int offset = GameCanvas.textScrollOffset;
        int[] after;
        int frames = 0;
        do {
            after = Play.screen();
            // Fails if the line has not scrolled within 99 frames.
            assertTrue("line scrolled", ++frames < 100);
        } while (GameCanvas.textScrollPos != pos + 1 || GameCanvas.textScrollOffset != offset);
        assertFalse(Arrays.equals(before, after));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(17, GameCanvas.screenState);
        assertEquals(15, GameCanvas.currentScript[GameCanvas.listCursor]);
        // Leaving About must leave the same line-break array in place as before entering it.
        assertSame(lineBreaks, BitmapFont.lineBreaks);
    }

    @Test
    public void c_creditsReturnByThemselvesAtTheirEnd() {
        Play.press(Play.SELECT);
        assertEquals(23, GameCanvas.screenState);
        Play.frames(1);
        // On the last line: one more line height of scrolling takes it past the end.
        GameCanvas.textScrollPos = GameCanvas.textScrollEnd;
        GameCanvas.textScrollOffset = 0;
        Play.waitState(17, 3000);
        // Back on list 1, the list the main menu shows at start.
        assertEquals(1, GameCanvas.listScript);
    }
}
