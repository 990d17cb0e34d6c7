import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play cursor of level 1: the pointer, the diamond cell it snaps to, and the camera. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CursorTest {
    private static int x() {
        return GameCanvas.pointerX;
    }

    private static int y() {
        return GameCanvas.pointerY;
    }

    /** The cursor is a cell of the diamond grid (col + row even), on the map, and cursorCell names it. */
    private static void assertOnMapCell() {
        int col = GameCanvas.cursorX >> 3, row = GameCanvas.cursorY >> 2;
        assertEquals(0, GameCanvas.cursorX & 7);
        assertEquals(0, GameCanvas.cursorY & 3);
        assertEquals(0, (col + row) & 1);
        assertTrue(col >= 0 && col < GameCanvas.mapWidth && row >= 0 && row < GameCanvas.mapHeight2);
        assertEquals(row * GameCanvas.mapWidth + col, GameCanvas.cursorCell);
    }

    /** The camera shows the pointer, and the 8x8-tile back buffer window still covers the view. */
    private static void assertCameraFollows() {
        Play.frames(20);
        int sx = x() - GameCanvas.cameraX, sy = y() - GameCanvas.cameraY;
        assertTrue("pointer on screen " + sx + "," + sy, sx >= 0 && sx < 96 && sy >= 0 && sy < 52);
        int dx = GameCanvas.lastCameraX - (GameCanvas.tileCol << 4), dy = GameCanvas.lastCameraY - (GameCanvas.tileRow << 3);
        assertTrue("window " + dx + "," + dy, dx >= 0 && dx <= 32 && dy >= 0 && dy <= 12);
    }

    @Test
    public void a_arrowsMoveThePointerFasterWhileHeldAndTheCursorSnapsToACell() {
        Play.toLevel(1);
        assertOnMapCell();
        int x0 = x(), y0 = y();
        Play.hold(Play.RIGHT, 10);
        // 2, 3, 4, then 5 px a frame: well over the 2 px a frame of single steps
        assertTrue("moved " + (x() - x0), x() - x0 >= 30);
        assertEquals(y0, y());
        assertEquals(2, GameCanvas.moveSpeed);
        assertOnMapCell();
        int cell = GameCanvas.cursorCell;
        y0 = y();
        Play.hold('8', 6); // 8 = down
        assertTrue(y() > y0);
        assertTrue(GameCanvas.cursorCell != cell);
        assertOnMapCell();
        assertCameraFollows();
        // the window scrolled (only the tiles that came in were drawn) rather than being rebuilt:
        // its buffer position moved with it from the level's first full draw at 0,0
        assertTrue(GameCanvas.tileCol > 0);
        assertEquals(GameCanvas.tileCol % 8, GameCanvas.viewX);
        assertEquals(GameCanvas.tileRow % 8, GameCanvas.viewY);
    }

    @Test
    public void b_diagonalKeysFollowTheGridSlope() {
        int[][] keys = {{'3', 1, -1}, {'9', 1, 1}, {'7', -1, 1}, {'1', -1, -1}};
        for (int[] k : keys) {
            int x0 = x(), y0 = y();
            Play.hold(k[0], 4);
            int dx = x() - x0, dy = y() - y0;
            assertTrue((char) k[0] + ": " + dx + "," + dy, dx * k[1] > 0 && dy * k[2] > 0 && dx == 2 * dy * k[1] * k[2]);
            assertOnMapCell();
        }
    }

    @Test
    public void c_cursorPushedPastTheMapEdgesStaysOnTheMap() {
        Play.hold(Play.LEFT, 40);
        Play.hold(Play.UP, 30);
        assertEquals(4, x());
        assertEquals(2, y());
        assertOnMapCell();
        assertCameraFollows();
        assertEquals(0, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);

        Play.hold(Play.RIGHT, 60);
        Play.hold(Play.DOWN, 32);
        assertEquals(GameCanvas.mapWidth * 8 - 5, x());
        assertEquals(GameCanvas.mapHeight2 * 4 - 3, y());
        assertOnMapCell();
        assertCameraFollows();
        assertEquals(GameCanvas.mapWidth * 8 - 97, GameCanvas.cameraX);
        assertEquals(GameCanvas.mapHeight2 * 4 - 53, GameCanvas.cameraY);
    }
}
