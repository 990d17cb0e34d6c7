/*
 * Starts the emulator headless and answers the sound question with No, then checks that leaving
 * and resuming the game plays nothing. Next it turns sound on from the menu, expects the title
 * music in slot 0, and turns sound off again, expecting every slot to be stopped. Both tests share
 * the one emulator started in test a.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Whether sounds play: the "Sound on?" question (state 22), the Sound entry (command 18), the title music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /**
     * All zeros: the played counts expected when nothing sounds.
     */
    private static final int[] NONE = new int[9];

    /** The phone leaves the game and comes back to it. */
    private static void hideAndShow() {
        GloftMENY.instance.pauseApp();
        GloftMENY.instance.startApp();
        // Two frames give the resumed game time to react before the counts are read.
        Play.frames(2);
    }

    @Test
    public void a_answeringNoTurnsSoundOffAndTheMenuStaysSilent() {
        // With the system class loader, the game's GameCanvas statics are the ones this test
        // reads; record stores are kept in memory.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GloftMENY"});
        Play.waitState(22, 10000);
        Play.press(Play.DOWN);
        Play.press(Play.SELECT);
        Play.waitState(2, 10000);
        Play.press('5');
        Play.waitState(17, 5000);
        assertEquals(1, GameCanvas.soundOff); // the menu row reads "Sound Off"
        // Installed only once the menu is reached, because loading fills the slots and would
        // replace the probes.
        SoundProbe.install();
        hideAndShow();
        assertArrayEquals(NONE, SoundProbe.played);
    }

    @Test
    public void b_theSoundEntryTurnsItOnAndTheTitleMusicReplaysOnReturn() {
        // Two DOWNs from the first entry reach the Sound entry, command 18.
        Play.presses(Play.DOWN, 2);
        assertEquals(18, GameCanvas.currentScript[GameCanvas.listCursor]);
        Play.press(Play.SELECT);
        assertEquals(0, GameCanvas.soundOff);
        assertEquals(1, SoundProbe.played[0]);
        SoundProbe.clear();
        hideAndShow();
        assertTrue(SoundProbe.played[0] > 0);
        Play.press(Play.SELECT);
        assertEquals(1, GameCanvas.soundOff);
        // Turning sound off must stop all nine slots, not only the title music.
        for (int i = 0; i < 9; i++) {
            assertTrue("sound " + i + " stopped", SoundProbe.stopped[i] > 0);
        }
        SoundProbe.clear();
        hideAndShow();
        assertArrayEquals(NONE, SoundProbe.played);
    }
}
