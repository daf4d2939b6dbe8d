/*
 * Plays a whole tournament: the draw on screen 13, three group matchdays ending on screen 7,
 * knockout matches, and screen 9 at the end, with every match won through GameDriver.winMatch.
 * Along the way it checks the other fixtures scored at once, the points and goal difference they
 * give, and that the table is sorted. A second test fills one group's points and goal difference
 * by hand and calls sortTable to check the tie-break order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void tournamentRunsFromTheDrawThroughGroupsAndKnockoutsToChampions() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        // Fire on the main menu's first row opens screen 2; the left soft key then leads to the
        // draw.
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 2000);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(13, 2000);
        // The clone keeps the first draw, while order stays the live array, so the check below
        // needs '5' to rewrite that same array.
        byte[] order = (byte[]) game.get("teamOrder");
        byte[] drawn = order.clone();
        game.press('5');
        assertFalse("5 did not redraw the groups", Arrays.equals(drawn, order));
        // Groups are runs of four in teamOrder: group 2 holds entries 8 to 11, one of which must
        // be team 0, the player's.
        int group = ((Byte) game.get("playerGroup")).intValue();
        assertTrue(Arrays.asList(order[group * 4], order[group * 4 + 1], order[group * 4 + 2], order[group * 4 + 3]).contains((byte) 0));

        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(8, 2000);
        // Each fixture slot holds a team and its goals, slots paired as home at even and away at
        // odd; goals stay -1 until the fixture is played.
        byte[][][][] results = (byte[][][][]) game.get("groupResults");
        byte[] points = (byte[]) game.get("points");
        byte[] goalDiff = (byte[]) game.get("goalDiff");
        // Every other fixture of the first matchday is scored at once; the player's waits.
        for (int g = 0; g < 6; g++) {
            for (int slot = 0; slot < 4; slot += 2) {
                byte[] home = results[g][0][slot];
                byte[] away = results[g][0][slot + 1];
                if (home[0] == 0 || away[0] == 0) {
                    assertEquals(-1, home[1]);
                    assertEquals(-1, away[1]);
                    continue;
                }
                assertTrue(home[1] >= 0 && away[1] >= 0);
                // A 2-1 home win gives the home team 3 points and the away team 0, and the home
                // team's goal difference is +1, since this is the only match played so far.
                assertEquals(home[1] > away[1] ? 3 : home[1] == away[1] ? 1 : 0, points[home[0]]);
                assertEquals(away[1] > home[1] ? 3 : home[1] == away[1] ? 1 : 0, points[away[0]]);
                assertEquals(home[1] - away[1], goalDiff[home[0]]);
            }
        }

        int[] goals = (int[]) game.get("goals");
        for (int match = 0; match < 7; match++) {
            // roundStage counts matches from 1, so match 0 waits for stage 1; after the seventh
            // match the loop stops before the screen-7 checks.
            game.waitFor("roundStage", Byte.valueOf((byte) (match + 1)));
            game.winMatch();
            if (match == 6) {
                break;
            }
            if (match < 3) {
                game.waitForScreen(7, 5000);
                if (match == 0) {
                    // The live result is written into the player's fixture and the table.
                    byte[][] fixture = results[group][0];
                    // This finds the slot holding team 0; own ^ 1 is its partner in the pair, so
                    // slot 2 pairs with 3 and slot 1 with 0.
                    int own = fixture[0][0] == 0 ? 0 : fixture[1][0] == 0 ? 1 : fixture[2][0] == 0 ? 2 : 3;
                    assertEquals(goals[0], fixture[own][1]);
                    assertEquals(goals[1], fixture[own ^ 1][1]);
                    // winMatch scores until the first team leads, so the player always has 3
                    // points here.
                    assertEquals(3, points[0]);
                    assertEquals(goals[0] - goals[1], goalDiff[0]);
                    assertSorted((byte[]) game.get("rankOrder"), points, goalDiff);
                }
                game.press(GameDriver.FIRE);
            }
        }
        game.waitForScreen(9, 5000);
    }

    private static void assertSorted(byte[] rank, byte[] points, byte[] goalDiff) {
        for (int n = 0; n < 24; n++) {
            // Entries 3, 7 and so on end a group, so comparing them with the next entry would
            // cross into another group; 24 entries cover six groups.
            if (n % 4 != 3) {
                int a = rank[n];
                int b = rank[n + 1];
                assertTrue(points[a] > points[b] || points[a] == points[b] && goalDiff[a] >= goalDiff[b]);
            }
        }
    }

    @Test
    public void groupTableOrdersByPointsThenGoalDifferenceAndKeepsTheDrawOnTies() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(GameDriver.FIRE);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(13, 2000);
        byte[] order = (byte[]) game.get("teamOrder");
        byte[] points = (byte[]) game.get("points");
        byte[] goalDiff = (byte[]) game.get("goalDiff");
        // With these values, order[2] (3 points, +2) leads order[1] (3 points, -1), and order[0]
        // and order[3] tie on 1 point and 0, so they keep their draw order.
        byte[] pointsInDraw = {1, 3, 3, 1};
        byte[] goalDiffInDraw = {0, -1, 2, 0};
        for (int n = 0; n < 4; n++) {
            points[order[n]] = pointsInDraw[n];
            goalDiff[order[n]] = goalDiffInDraw[n];
        }
        // sortTable runs by reflection on the test thread, not through a screen change.
        game.call("sortTable");
        byte[] rank = (byte[]) game.get("rankOrder");
        assertArrayEquals(new byte[] {order[2], order[1], order[0], order[3]}, Arrays.copyOf(rank, 4));
    }
}
