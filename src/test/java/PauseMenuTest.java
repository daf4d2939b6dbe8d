/*
 * Pauses a friendly and works the pause menu on screen 11: its second row cycles the first team's
 * formation, its first row resumes, and the right soft key asks about leaving on screen 17. Arrays
 * fetched once by reflection are live references, so each press's effect shows in them without
 * fetching again. A second test checks that losing the display mid-match leaves the game paused on
 * the pause menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void pauseMenuCyclesFormationResumesAndQuitsToMenu() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        game.pause();
        game.waitForScreen(11, 2000);
        byte[] formations = (byte[]) game.get("teamFormations");
        assertEquals(0, formations[0]);
        short[][] coords = (short[][]) game.get("formationCoords");
        // This keeps the row array itself, not a copy; the comparisons below can only pass if each
        // formation change puts a new array into coords[0] rather than rewriting this one.
        short[] before = coords[0];
        game.press(GameDriver.DOWN);
        // Four fire presses step the formation 0, 1, 2, 3 and wrap back to 0.
        int[] expected = {1, 2, 3, 0};
        short[][] seen = new short[4][];
        for (int n = 0; n < 4; n++) {
            game.press(GameDriver.FIRE);
            assertEquals(expected[n], formations[0]);
            seen[n] = coords[0];
            // The match goes on drawing every player and the ball with the images it made.
            Object[] images = (Object[]) game.get("images");
            for (int actor = 0; actor < 23; actor++) {
                // actor[3] is a 1-based index into images, so a value of 1 reads slot 0.
                assertNotNull("no image for actor " + actor, images[game.actor(actor)[3] - 1]);
            }
        }
        // Each formation reloads its own table, and 4-4-2 comes back as it was.
        for (int n = 0; n < 3; n++) {
            assertFalse(Arrays.equals(seen[n], seen[n + 1]));
        }
        assertArrayEquals(before, seen[3]);

        // UP returns the cursor to the first row, Resume, which resume then takes with fire.
        game.press(GameDriver.UP);
        game.resume();
        assertTrue(game.getInt("gameState") >= 1);

        // Exit asks first: No goes back to the pause menu, Yes to the main menu.
        game.pause();
        // On screen 17 the right soft key is No and the left soft key is Yes.
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(17, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(11, 2000);
        assertTrue((Boolean) game.get("paused"));
        game.press(GameDriver.RIGHT_SOFT);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(1, 2000);
        assertEquals(0, game.getInt("gameState"));
        assertFalse((Boolean) game.get("paused"));
    }

    @Test
    public void losingTheDisplayInAMatchShowsThePauseMenu() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        // hideNotify alone must pause the match; showNotify then must not resume it.
        game.canvas.hideNotify();
        assertTrue((Boolean) game.get("paused"));
        game.canvas.showNotify();
        assertEquals(11, game.canvas.screenId);
        assertTrue((Boolean) game.get("paused"));
    }
}
