import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchRulesTest {
    private static final int UNIT = GameDriver.UNIT;

    @Test
    public void crossFromCornerCellGoesToTheCarriersOwnTeammate() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        game.pause();
        // The second team plays the bottom end (userSide 1): its carrier, player 1 (actor 12),
        // stands wide in cell 9, and its player 2 (actor 13) waits in cell 10.
        assertEquals(1, game.getInt("userSide"));
        // Clears every player's cell so only the cells set below count.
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
        // A first-team player stands in cell 10 too; the cross must still go to the carrier's own
        // teammate.
        game.actor(2)[14] = 10;
        game.set("selectedPlayer", 12);
        // Called directly while paused, so the pass is chosen with the actors as set here.
        game.call("performAction");
        assertArrayEquals(new int[] {336 * UNIT, 700 * UNIT}, (int[]) game.get("lastTarget"));
    }

    @Test
    public void extraTimeEndsWithItsMatch() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        // A drawn friendly goes to extra time after the second half.
        game.endPeriod();
        game.endPeriod();
        assertTrue((Boolean) game.get("extraTime"));
        game.pause();
        // Exit, then Yes on its confirm screen.
        game.press(GameDriver.RIGHT_SOFT);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(1, 2000);
        game.friendlyFromMenu();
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
        // The same round at 4-1 leaves a lead of three, more than two kicks can catch.
        shootOutRound(game, 6, 4, 1);
        game.waitFor("matchOver", Boolean.TRUE);
    }

    private static void shootOutRound(GameDriver game, int round, int goals0, int goals1) throws Exception {
        game.pause();
        game.set("penaltyMode", Boolean.TRUE);
        game.set("penaltyRound", round);
        game.set("penaltyCounter", 1);
        game.set("goals", new int[] {goals0, goals1});
        game.resume();
        // The round moving on shows the loop has judged this round's score.
        game.waitFor("penaltyRound", round + 1);
    }

    @Test
    public void ballOutOfPlayGivesThrowInGoalKickCornerOrGoal() throws Exception {
        GameDriver game = GameDriver.start();
        game.startFriendly();
        game.skipKickOff();
        // The second team defends the top end (userSide 1). Over the side line after the first
        // team touched it: the second team throws in.
        ballOut(game, 30, 300, 0);
        game.waitFor("gameState", 6);
        // Dividing by 11 gives the team: 0 for actors 0 to 10, 1 for 11 to 21.
        assertEquals(1, game.getInt("selectedPlayer") / 11);
        backToPlay(game);
        // Over the top goal line after the attacking first team touched it: a goal kick for the
        // second team's keeper.
        ballOut(game, 150, 70, 0);
        game.waitFor("gameState", 3);
        assertEquals(11, game.getInt("selectedPlayer"));
        backToPlay(game);
        // Over the same line after the defenders touched it: a corner for the first team.
        ballOut(game, 150, 70, 1);
        game.waitFor("gameState", 4);
        assertEquals(0, game.getInt("selectedPlayer") / 11);
        backToPlay(game);
        // Between the posts: a goal for the first team.
        game.scoreForFirstTeam();
        assertArrayEquals(new int[] {1, 0}, (int[]) game.get("goals"));
    }

    private static void ballOut(GameDriver game, int x, int y, int lastTouch) throws Exception {
        game.pause();
        game.set("selectedPlayer", 255);
        // activeSide stands for the team that touched the ball last.
        game.set("activeSide", lastTouch);
        game.set("ballHeight", 0);
        int[] ball = game.actor(22);
        ball[1] = x * UNIT;
        ball[2] = y * UNIT;
        ball[8] = 0;
        game.resume();
    }

    /**
     * Takes the set piece: fire confirms the first team's aim, the left soft key puts the players
     * in place.
     */
    private static void backToPlay(GameDriver game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (game.getInt("gameState") != 2) {
            assertTrue("set piece not taken", System.currentTimeMillis() < end);
            // Both keys are pressed each round, whichever one the set piece is waiting for;
            // gameState 2 means play has resumed.
            game.press(GameDriver.FIRE);
            game.press(GameDriver.LEFT_SOFT);
        }
    }
}
