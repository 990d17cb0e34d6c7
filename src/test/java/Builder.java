/**
 * Player steps the build tests share (not a test): moving the cursor cell by cell, and choosing
 * an item of the build menu (FIRE on the ground, a category, an item), each waiting on the game.
 */
final class Builder {
    static final int ZONES = 0, PUBLIC = 4, COMMERCE = 5;

    /** Holds a direction key until the cursor has moved one cell, then lets it go. */
    static void step(int key) {
        int cell = GameCanvas.cursorCell;
        GloftMENY.canvas.keyPressed(key);
        for (int i = 0; i < 40 && GameCanvas.cursorCell == cell; i++) {
            Play.frames(1);
        }
        GloftMENY.canvas.keyReleased(key);
        Play.frames(3);
    }

    /** Moves the cursor to the cell at pixel (x, y) with the arrow and diagonal digit keys. */
    static void moveTo(int x, int y) {
        for (int i = 0; i < 60 && (GameCanvas.cursorX != x || GameCanvas.cursorY != y); i++) {
            int dx = Integer.signum(x - GameCanvas.cursorX), dy = Integer.signum(y - GameCanvas.cursorY);
            step(dx == 0 ? (dy > 0 ? '8' : '2') : dy == 0 ? (dx > 0 ? '6' : '4')
                : dy > 0 ? (dx > 0 ? '9' : '7') : (dx > 0 ? '3' : '1'));
        }
        Play.frames(5);
    }

    /** Presses a key in the build menu and waits for its blink and pause to pass. */
    static void menuKey(int key) {
        Play.press(key);
        for (int i = 0; i < 30 && GameCanvas.menuState != 0; i++) {
            Play.frames(1);
        }
    }

    /** FIRE on the ground, then category and item of the build menu: placing mode (state 4). */
    static void choose(int category, int item) {
        Play.press(Play.SELECT);
        Play.waitState(11, 2000);
        Play.presses(Play.DOWN, category);
        menuKey(Play.SELECT);
        Play.presses(Play.DOWN, item);
        Play.press(Play.SELECT);
        Play.waitState(4, 2000);
    }

    /** FIRE on a building: its Info/Demolish page (state 11). */
    static void inspect() {
        Play.press(Play.SELECT);
        Play.waitState(11, 2000);
        Play.frames(2);
    }

    /**
     * Waits, if the 15 s economy tick (income and upkeep) is less than 4 s away, until it has
     * passed, so that a money check over the next steps sees only their own cost.
     */
    static void clearOfTick() {
        while (System.currentTimeMillis() - GameCanvas.tickStart > 11000) {
            Play.frames(1);
        }
    }

    /** Waits for the next 15 s economy tick (income and upkeep), 20 s at the most. */
    static void nextTick() {
        int ticks = GameCanvas.monthCount;
        for (long end = System.currentTimeMillis() + 20000; GameCanvas.monthCount == ticks; Play.frames(1)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no economy tick");
            }
        }
    }

    static int tile(int cell) {
        return GameCanvas.stripFlags(GameCanvas.tileData[cell >> 1]);
    }

    /** Number of map cells holding the code. */
    static int count(int code) {
        int n = 0;
        for (int cell = 0; cell < GameCanvas.boardSize; cell++) {
            if (tile(cell) == code) {
                n++;
            }
        }
        return n;
    }
}
