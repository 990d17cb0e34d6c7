import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial (level 0) played through as a player does: the advisor's speech bubbles, the key
 * drills, "build X here" on the marked spot, the Info step, then its end and level 1. The tests
 * share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    @Test
    public void a_advisorSpeaksAndScrollsThenTheFirstDrillStarts() {
        Play.toLevel(0);
        waitBubble();
        assertEquals(620, GameCanvas.adviceTextId);
        // The welcome text is longer than the bubble: CONFIRM shows its next lines first.
        assertFalse(GameCanvas.introSkip);
        Play.press(Play.SELECT);
        waitBubble();
        assertEquals(4, GameCanvas.bubbleLine);
        Play.press(Play.SELECT);
        waitBubble();
        assertEquals(352, GameCanvas.adviceTextId);
        Play.press(Play.SELECT);
        waitMode(5);
        assertEquals(4, GameCanvas.screenState);
        assertTrue(GameCanvas.hintActive);
    }

    @Test
    public void b_wrongKeyInADrillDoesNotAdvanceIt() {
        int step = GameCanvas.tutorialStep;
        Play.press('1');
        Play.press('9');
        Play.press('5');
        Play.press('2');
        Play.press('4');
        assertEquals(4, GameCanvas.screenState);
        assertEquals(5, GameCanvas.tutorialMode);
        assertEquals(step, GameCanvas.tutorialStep);
        Play.press('6');
        Play.press('8');
        waitBubble();
        assertEquals(353, GameCanvas.adviceTextId);
    }

    @Test
    public void c_headerShowsMoneyAndPeopleAgainAfterTheInfoBubbles() {
        Play.press(Play.SELECT);
        waitMode(6);
        for (char key : "1379".toCharArray()) {
            Play.press(key);
        }
        for (int text : new int[] {349, 348, 350}) {
            waitBubble();
            assertEquals(text, GameCanvas.adviceTextId);
            Play.press(Play.SELECT);
        }
        // The next bubble draws the header again: "$ 10000" and "P 0" in black on its two halves.
        waitBubble();
        int[] screen = Play.screen();
        assertTrue("$ not drawn", darkPixels(screen, 0, 36) > 0);
        assertTrue("P not drawn", darkPixels(screen, 50, 84) > 0);
    }

    @Test
    public void d_buildStepsInspectAndTheEndLeadToLevelOne() {
        int builds = 0;
        boolean inspected = false;
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.currentLevel == 0) {
            assertTrue("tutorial stuck", System.currentTimeMillis() < end);
            int state = GameCanvas.screenState;
            if (state == 7 || state == 16) {
                Play.press(Play.SELECT);
            } else if (state == 4 && GameCanvas.tutorialMode == 6) {
                Play.press('1');
                Play.press('3');
                Play.press('7');
                Play.press('9');
            } else if (state == 4 && GameCanvas.tutorialMode == 3 && GameCanvas.controlMode == 0) {
                int item = GameCanvas.getTutorialField(2);
                // Only the building asked for can be chosen, on the marked spot.
                assertTrue(GameCanvas.markerVisible);
                for (int type = 0; type < 34; type++) {
                    assertEquals(type == item ? 1 : 0, GameCanvas.itemEnabled[type]);
                }
                if (GameCanvas.goalChild % 2 != 0) {
                    // This step's goal opens after the population goal before it: wait for people.
                    fifteenSecondsPass();
                    continue;
                }
                int money = GameCanvas.funds;
                Builder.moveTo(GameCanvas.stepTargetX, GameCanvas.stepTargetY);
                Builder.choose(item == 18 ? Builder.PUBLIC : Builder.ZONES, item == 3 ? 1 : item == 2 ? 2 : 0);
                assertEquals(1, GameCanvas.controlMode);
                Play.press('5');
                assertTrue(GameCanvas.funds < money);
                builds++;
            } else if (state == 4 && GameCanvas.tutorialMode == 7) {
                // "Select a zone and choose Info": the Industrial zone just built.
                Builder.moveTo(GameCanvas.stepTargetX, GameCanvas.stepTargetY);
                Builder.inspect();
                Builder.menuKey(Play.SELECT);
                Play.waitState(20, 2000);
                inspected = true;
                Play.press('5');
                Play.press('5');
            } else if (state == 4 && !GameCanvas.tutorialActive) {
                // The tutorial is over: every building can be built again; the last goal needs people.
                for (int type = 0; type < 34; type++) {
                    assertEquals(1, GameCanvas.itemEnabled[type]);
                }
                fifteenSecondsPass();
            } else {
                Play.frames(1);
            }
        }
        assertEquals(4, builds);
        assertTrue(inspected);
        Play.waitState(16, 10000);
        assertEquals(1, GameCanvas.currentLevel);
    }

    /** Waits until the advisor's bubble has slid in and waits for CONFIRM. */
    private static void waitBubble() {
        Play.waitState(7, 5000);
        for (long end = System.currentTimeMillis() + 3000; GameCanvas.bubbleState != 2; Play.sleep(10)) {
            assertTrue("bubble not shown", System.currentTimeMillis() < end);
        }
        Play.frames(1);
    }

    private static void waitMode(int mode) {
        for (long end = System.currentTimeMillis() + 3000; GameCanvas.tutorialMode != mode; Play.sleep(10)) {
            assertTrue("mode " + GameCanvas.tutorialMode, System.currentTimeMillis() < end);
        }
    }

    /** The economy ticks every 15 s of play; moves its clock on instead of waiting. */
    private static void fifteenSecondsPass() {
        GameCanvas.tickStart -= 15000;
        Play.frames(3);
    }

    /** Black pixels in header rows 1..8 between the two columns. */
    private static int darkPixels(int[] screen, int fromX, int toX) {
        int n = 0;
        for (int y = 1; y <= 8; y++) {
            for (int x = fromX; x <= toX; x++) {
                int rgb = screen[y * 96 + x];
                n += ((rgb >> 16 & 0xff) < 64 && (rgb >> 8 & 0xff) < 64 && (rgb & 0xff) < 64) ? 1 : 0;
            }
        }
        return n;
    }
}
