/*
 * Opens screen 5 (help) from the main menu's third row and from the pause menu's third row, and
 * checks that the right soft key returns to the screen that opened it.
 */
import org.junit.Test;

public class HelpTest {
    @Test
    public void helpOpensFromMainMenuAndPauseMenuAndGoesBack() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForScreen(5, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(1, 2000);

        // friendlyFromMenu counts rows from the first, so it only reaches the friendly if leaving
        // help put the cursor back there.
        game.friendlyFromMenu();
        game.pause();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForScreen(5, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(11, 2000);
    }
}
