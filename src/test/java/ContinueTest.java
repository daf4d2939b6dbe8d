import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void secondStartContinuesTheSavedTournament() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        // With no tournament saved, Continue (row 2) is not offered.
        assertEquals(-1, ((Byte) game.get("roundStage")).intValue());
        game.press(GameDriver.DOWN);
        // One DOWN lands on row 3, so row 2 is skipped while nothing is saved.
        game.waitFor("menuCursor", 3);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.LEFT_SOFT);
        game.press(GameDriver.LEFT_SOFT);
        game.winMatch();
        game.waitForScreen(7, 5000);
        // Going on to the next matchday saves the tournament with the first matchday's results.
        game.press(GameDriver.FIRE);
        game.waitForScreen(8, 2000);
        byte[] saved = read();
        // The record is 279 bytes, and its first byte is 1 after the first matchday.
        assertEquals(279, saved.length);
        assertEquals(1, saved[0]);
        game.press(GameDriver.RIGHT_SOFT);
        game.press(GameDriver.RIGHT_SOFT);
        game.press(GameDriver.LEFT_SOFT);

        // A new start reads the record afresh.
        GameOptions.saveData = null;
        GameDriver again = game.restart();
        again.toMainMenu();
        again.press(GameDriver.DOWN);
        // With a save, one DOWN stops on row 2.
        again.waitFor("menuCursor", 2);
        again.press(GameDriver.FIRE);
        again.waitForScreen(7, 2000);
        assertEquals(1, ((Byte) again.get("roundStage")).intValue());
        byte[] points = new byte[24];
        // Points are bytes 26-49 of the record, one per team.
        System.arraycopy(saved, 26, points, 0, 24);
        assertArrayEquals(points, (byte[]) again.get("points"));
        // The restart saved what it loaded: all 279 bytes come back as they were.
        assertArrayEquals(saved, read());
    }

    private static byte[] read() throws Exception {
        RecordStore store = RecordStore.openRecordStore("USoccer", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
