/*
 * Drives the emulated game from the main menu with soft-key presses, waiting for screens 16 and
 * then 1, and passes once the emulator's current MIDlet is no longer the one started.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(16, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(1, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.press(GameDriver.LEFT_SOFT);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
