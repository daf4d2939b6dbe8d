/*
 * Drives screen 4, reached from the fourth main-menu row, through its rows in turn: sound, match
 * length, language, then the row that opens screen 6. The flags checked are static fields of
 * GameOptions, while the language result is read from the canvas and from the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsToggleSoundAndLengthSwitchLanguageAndShowAbout() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForScreen(4, 2000);
        // Sound starts on; fire turns it off and right turns it back on, so both keys flip the
        // same row.
        assertTrue(GameOptions.soundOn);
        game.press(GameDriver.FIRE);
        assertFalse(GameOptions.soundOn);
        game.press(GameDriver.RIGHT);
        assertTrue(GameOptions.soundOn);

        game.press(GameDriver.DOWN);
        assertFalse(GameOptions.shortMatches);
        game.press(GameDriver.FIRE);
        assertTrue(GameOptions.shortMatches);

        // The language switch loads Lang1's labels and keeps the choice in the saved record.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.RIGHT);
        game.waitFor("languageIndex", 1);
        assertEquals("Opciones", ((String[]) game.get("labels"))[6]);
        // With saveData cleared first, the byte checked below can only come from the buffer this
        // writeRecord call fills.
        GameOptions.saveData = null;
        assertTrue(GameOptions.writeRecord(false));
        assertEquals(1, GameOptions.saveData[278]);

        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForScreen(6, 2000);
        // The right soft key steps back one screen at a time: from 6 to options, then from options
        // to the menu.
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(4, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(1, 2000);
    }
}
