import org.microemu.app.Headless;

/**
 * Runs the game as a player does: GloftMENY started in MicroEmulator (in this JVM, so the tests can
 * read GameCanvas's static state), driven with key presses. Each test class gets a JVM of its own.
 */
final class Play {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    /** Starts the MIDlet and waits for the main menu (state 17). */
    static synchronized void toMainMenu() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GloftMENY"});
        }
        waitState(22, 10000);
        press(SELECT);
        waitState(2, 10000);
        press('5');
        waitState(17, 5000);
    }

    /** From the main menu, New game and level (0..9) from the level select; waits for play (state 4). */
    static void toLevel(int level) {
        toMainMenu();
        press(SELECT);
        waitState(17, 2000);
        presses(DOWN, level);
        press(SELECT);
        okThroughGoals(4, 10000);
    }

    /** Waits for a state, pressing OK whenever the goals panel (state 16) shows on the way. */
    static void okThroughGoals(int state, long millis) {
        for (long end = System.currentTimeMillis() + millis; GameCanvas.screenState != state; sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.screenState + ", expected " + state);
            }
            if (GameCanvas.screenState == 16) {
                press(LEFT_SOFT);
            }
        }
        frames(1);
    }

    /** Presses and releases a key (a Nokia key code or a digit character), with two frames held. */
    static void press(int key) {
        GameCanvas canvas = GloftMENY.canvas;
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Holds a key down for the given number of frames, then releases it. */
    static void hold(int key, int count) {
        GloftMENY.canvas.keyPressed(key);
        frames(count);
        GloftMENY.canvas.keyReleased(key);
        frames(2);
    }

    static void presses(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void frames(int count) {
        int until = GameCanvas.frameNumber + count;
        long deadline = System.currentTimeMillis() + 200L * count + 1000;
        while (GameCanvas.frameNumber < until && System.currentTimeMillis() < deadline) {
            sleep(10);
        }
    }

    /** The 96x65 screen as the player sees it (RGB, row by row), from the next finished paint. */
    static int[] screen() {
        return Screen.take();
    }

    static void waitState(int state, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (GameCanvas.screenState != state) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("state " + GameCanvas.screenState + ", expected " + state);
            }
            sleep(10);
        }
        frames(1);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
