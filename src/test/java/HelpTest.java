import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpOpensFromMainMenuAndPauseMenuAndGoesBack() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(5, game.canvas.screenId);
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, game.canvas.screenId);

        game.friendlyFromMenu();
        game.pause();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(5, game.canvas.screenId);
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(11, game.canvas.screenId);
    }
}
