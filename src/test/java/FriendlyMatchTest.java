import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FriendlyMatchTest {
    @Test
    public void friendlyIsPickedKickedOffPlayedAndEndsOnTheMenu() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 2000);
        // The array is the canvas's own field, read once; the asserts below see what later presses
        // write into it.
        int[] teams = (int[]) game.get("teamIndex");
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.LEFT);
        assertEquals(1, teams[0]);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(3, 2000);
        assertEquals(2, teams[1]);
        // Going left from team 2, the opponent skips team 1, the player's own.
        game.press(GameDriver.LEFT);
        assertEquals(0, teams[1]);
        game.press(GameDriver.LEFT_SOFT);
        game.skipKickOff();

        // The first team kicks off: its forward takes the ball, and fire plays it away.
        long end = System.currentTimeMillis() + 10000;
        int carrier;
        // Only first-team actors 1 to 10 count as a carrier; 255, which the driver sets for a
        // loose ball, keeps the loop waiting.
        while ((carrier = game.getInt("selectedPlayer")) < 1 || carrier > 10) {
            assertTrue("no first-team carrier", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        int[] positions = positions(game);
        // Pressed on the canvas directly, not through press, so fire stays held while the loop
        // below watches the carrier change.
        game.canvas.keyPressed(GameDriver.FIRE);
        end = System.currentTimeMillis() + 2000;
        while (game.getInt("selectedPlayer") == carrier) {
            assertTrue("the ball stayed with the carrier", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        game.canvas.keyReleased(GameDriver.FIRE);
        Thread.sleep(1000);
        int[] later = positions(game);
        // Index 22 is the ball.
        assertNotEquals("the ball did not move", positions[22], later[22]);
        int moved = 0;
        for (int n = 0; n < 22; n++) {
            moved += positions[n] != later[n] ? 1 : 0;
        }
        assertTrue("players stood still", moved > 5);

        // Half time swaps ends; a won second half ends the match on the title, then the menu.
        game.endPeriod();
        // userSide was 1 at kick-off, so 0 shows the ends have swapped.
        assertEquals(1, game.getInt("phase"));
        assertEquals(0, game.getInt("userSide"));
        game.skipKickOff();
        game.scoreForFirstTeam();
        game.endPeriod();
        assertTrue((Boolean) game.get("matchOver"));
        game.waitForScreen(14, 5000);
        assertEquals(0, game.getInt("gameState"));
        game.waitForScreen(1, 7000);
    }

    /** Each actor's x and y in one int, the ball's last. */
    private static int[] positions(GameDriver game) {
        int[] positions = new int[23];
        for (int n = 0; n < 23; n++) {
            // Java binds * before ^, so this is x ^ (y * 31); a move shows up unless the x and y
            // changes cancel out.
            positions[n] = game.actor(n)[1] ^ game.actor(n)[2] * 31;
        }
        return positions;
    }
}
