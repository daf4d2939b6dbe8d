import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchRulesTest {
    private static final int UNIT = 65536;

    @Test
    public void crossFromCornerCellGoesToTheCarriersOwnTeammate() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        game.pause();
        // The second team plays the bottom end (userSide 1): its carrier, player 1 (actor 12),
        // stands wide in cell 9, and its player 2 (actor 13) waits in cell 10.
        assertEquals(1, game.getInt("userSide"));
        for (int n = 0; n < 22; n++) {
            game.actor(n)[14] = 0;
        }
        int[] carrier = game.actor(12);
        carrier[1] = 100 * UNIT;
        carrier[2] = 780 * UNIT;
        carrier[4] = 0;
        carrier[14] = 9;
        int[] mate = game.actor(13);
        mate[1] = 336 * UNIT;
        mate[2] = 700 * UNIT;
        mate[14] = 10;
        game.actor(2)[14] = 10;
        game.set("selectedPlayer", 12);
        game.call("performAction");
        assertArrayEquals(new int[] {336 * UNIT, 700 * UNIT}, (int[]) game.get("lastTarget"));
    }

    @Test
    public void extraTimeEndsWithItsMatch() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        game.pause();
        // A drawn friendly at the end of the second half goes to extra time.
        game.set("phase", 1);
        game.set("matchElapsed", (long) game.getInt("matchLength") + 1000);
        game.set("selectedPlayer", 255);
        game.actor(22)[2] = 600 * UNIT;
        game.resume();
        game.waitFor("extraTime", Boolean.TRUE);
        game.pause();
        game.press(GameDriver.RIGHT_SOFT);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(1, 2000);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.LEFT_SOFT);
        game.press(GameDriver.LEFT_SOFT);
        game.waitFor("gameState", 1);
        assertFalse((Boolean) game.get("extraTime"));
    }

    @Test
    public void shootOutEndsOnlyWhenTheLeadCannotBeCaught() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        // After three kicks each, a lead of two can still be caught with two kicks left.
        shootOutRound(game, 6, 3, 1);
        assertFalse((Boolean) game.get("matchOver"));
        assertEquals(7, game.getInt("penaltyRound"));
        shootOutRound(game, 6, 4, 1);
        assertTrue((Boolean) game.get("matchOver"));
    }

    private static void shootOutRound(GameDriver game, int round, int goals0, int goals1) throws Exception {
        game.pause();
        game.set("penaltyMode", Boolean.TRUE);
        game.set("penaltyRound", round);
        game.set("penaltyCounter", 1);
        game.set("goals", new int[] {goals0, goals1});
        game.resume();
        game.waitFor("penaltyRound", round + 1);
    }
}
