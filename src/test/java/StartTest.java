/*
 * Follows the first run from screen 15 through screens 0 and 14 to the main menu, each waiting on
 * the game's own timing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunScreenLeadsThroughSplashAndTitleToMainMenu() throws Exception {
        GameDriver game = GameDriver.start();
        assertEquals(15, game.canvas.screenId);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(0, 2000);
        game.waitForScreen(14, 5000);
        game.waitForScreen(1, 7000);
    }
}
