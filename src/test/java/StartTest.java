import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenuWithItsEntries() {
        Play.toMainMenu();
        assertEquals(17, GameCanvas.screenState);
        // Continue (9) is hidden until progress is saved; the other entries show.
        assertEquals(1, GameCanvas.listScript);
        assertEquals(11, GameCanvas.currentScript[GameCanvas.listCursor]);
    }
}
