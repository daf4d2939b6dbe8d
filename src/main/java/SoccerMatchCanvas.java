/*
 * Runs a top-down soccer game on a MIDP canvas. The key callbacks only record the key in
 * pendingAction, actionCode and keysDown. The run() loop acts on that record: it drives the menu
 * screens while gameState is 0 or the game is paused, and otherwise steps the match through
 * updateSimulation before repainting. renderFrame draws either the pitch, actors and overlays from
 * a y-sorted copy of the actors, or the menus through drawMenus. Each of the 23 actors is an
 * int[16] record in 16.16 fixed point on a 672 by 832 pixel pitch: indices 0-10 and 11-21 are the
 * two teams, with 0 and 11 as keepers, and 22 is the ball. A 24-team tournament of six groups is
 * simulated by advanceRound and playMatch and packed into a 279-byte block in
 * GameOptions.saveData. loadScreen(0) loads the images, texts and team tables and loadScreen(1)
 * the formations and pitch, and both must run before the code that reads them.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Only the sprites copy is guarded by a lock; the key fields and all other state are written by
 * the key callbacks and by run() and read in renderFrame without one.
 */
final class SoccerMatchCanvas extends GameCanvasBase implements Runnable {
    /**
     * Number of teams. teamOrder, teamIcons, points, goalDiff, rankOrder and the 24-byte blocks of
     * the save layout all depend on it, and the group code assumes 24 as six groups of four.
     */
    private int teamCount = 24;
    public int savedLanguage = -1;

    private static Vector renderQueue = new Vector();
    /**
     * Read from main.tmr in loadScreen(0); setLanguage and the option screens wrap languageIndex
     * into 0..languageCount-1, so the files Lang0.tmr upward must all exist.
     */
    private int languageCount = 1;
    private USoccer midlet;
    /**
     * String tables reloaded by setLanguage in the order labels, helpLines, infoLines, teamNames;
     * labels are addressed by the ids in menuItems and by fixed indices in the drawing code.
     */
    private String[] labels;
    private String[] helpLines;
    private String[] infoLines;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Last pressed key after normalizeKey: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 the
     * confirm key and -7 the back key as the menus treat them. The digits 0, 1, 3, 7 and 9 pass
     * through unchanged. The menu code in run consumes it and sets it back to 0.
     */
    private int pendingAction;
    /**
     * keysDown index of the last press from keyToAction, or -1. Values seen here are 0 left, 1
     * right, 2 up, 3 down, 6 fire, 7 '#', 8 for -6 and 10 for -7. Match code treats it as a
     * one-shot command and clears it to 0 once used.
     */
    private int actionCode;
    private int releasedAction;
    /**
     * Held state per keyToAction index, set on press and cleared on release. Steering, aiming and
     * curling poll entries 0-3 every tick instead of reacting to events.
     */
    private boolean[] keysDown = new boolean[11];
    /**
     * Screen size and half size in 16.16 fixed point. The starting values are 176 by 208 pixels,
     * and loadScreen(0) replaces them with getWidth and getHeight. The halves are used in run to
     * centre the camera on its target.
     */
    private static int screenWidthFixed = 11534336;
    private static int screenHeightFixed = 13631488;
    private static int halfWidthFixed = 5767168;
    private static int halfHeightFixed = 6815744;
    /**
     * Penalty box half width and depth in pixels. A foul inside 336 +/- 115 in x and within 100 px
     * of the goal line gives a penalty instead of a free kick.
     */
    private static int zoneHalfWidth = 115;
    private static int zoneHeight = 100;
    /**
     * Index of the team that scored the last goal (set in onGoalScored), or phase % 2 at the start
     * of each period; placePlayers uses it to choose between formation blocks 720 and 740.
     */
    private int kickoffTeam;
    /**
     * Team index (0 or 1) defending the top goal this period: its keeper stands at y 91, its
     * formation targets are mirrored, and chaseChances cells are flipped for it. It is swapped at
     * every period end; playMatch sets it for tournament games and resetMatch sets 1 for
     * friendlies.
     */
    private int userSide;
    /**
     * Team of the last kicker (set in moveBallTo) or of the current carrier in open play. It
     * decides goal kick versus corner and which team throws in.
     */
    private int activeSide;
    /**
     * Ticks left before a shown aim arrow is confirmed automatically; reloaded with 120 whenever
     * it has run down to 0.
     */
    private int aimTimer;
    /**
     * Actor the camera follows early in the kick-off countdown; otherwise the last kicker or
     * carrier. resetMatch and each period end set it to 10.
     */
    private int selectedIndex;
    /**
     * Kicker excluded from the nearest-player search after a kick made with keepSelection, so it
     * cannot collect its own pass; 255 when nobody is excluded.
     */
    private int lastSelected;
    /**
     * Milliseconds of live play in the current period. run adds to it only while nothing halts
     * play; it is compared with matchLength to end the period and scaled into the clock minute.
     */
    private long matchElapsed;
    /**
     * Time at the start of each loop pass. renderFrame turns it into frameDelta (at least 1 ms, 0
     * while paused), and pauseFrame moves it past its sleep.
     */
    private long frameStart = 0L;
    private long frameDelta = 1L;
    private long frameCounter = 0L;
    /**
     * Time of the last one-step turn of the user's carrier; turns are limited to one per 250 ms.
     */
    private long lastTurnTime = 0L;
    /**
     * Length of one period in ms: 150000 or 300000 from the match-length option, divided by 3 once
     * extra time begins.
     */
    private int matchLength;
    /**
     * 0 first half, 1 second half, 2 and 3 the extra-time halves, 4 and above after extra time. It
     * also chooses the kick-off team and the offset of the on-screen clock.
     */
    private int phase;
    /**
     * Set at a period end so the message picks the half-time or full-time text instead of the
     * kick-off one; cleared when the message is dismissed.
     */
    private boolean periodEnded;
    /**
     * True while a shot by team 0 can still be curled with the left and right keys. aimOffset
     * counts the curl steps and sizes the bar at the bottom of the screen, 6 px per step.
     */
    private boolean aiming;
    private int aimOffset;
    /**
     * False for group matches (advanceRound stages 0-2), which may end level; true otherwise,
     * including friendlies, so a draw after normal time goes to extra time.
     */
    private boolean knockoutMatch = true;
    private boolean extraTime;
    private boolean penaltyMode;
    /**
     * Set when the result is final. Once the end message has gone, run records the result and
     * leaves the match; while set, messageTimer is not counted down.
     */
    private boolean matchOver;
    /**
     * Kicks taken in the shootout. Round r is kicked by team r % 2, so even rounds belong to team
     * 0.
     */
    private int penaltyRound;
    /**
     * Ticks between a penalty kick and the next one; set to 20 when a kick is struck and tested
     * each tick in the ball update.
     */
    private int penaltyCounter;
    private boolean resumeFlag;
    /**
     * One-tick flag from key 8 during a message or countdown: every player jumps straight onto its
     * target and the countdown is zeroed, then updateSimulation clears it.
     */
    private boolean forceMove;
    /**
     * Index into menuItems[screenId] of the row under the cursor; up and down wrap it between
     * menuFirst and the last item.
     */
    private int menuCursor = 1;
    /**
     * Rows before this index are headings that cannot be chosen; drawMenus leaves a 10 px gap
     * before it, and rows from it on get checkboxes.
     */
    private int menuFirst = 1;
    /**
     * scrollPos eases toward scrollTarget by up to 4 a frame, and scrollTarget moves by 10 only
     * when they agree and the cursor is outside the drawn rows.
     */
    private int scrollPos = 0;
    private int scrollTarget = 0;
    /**
     * Top y for lists taller than the screen; cursor moves shift it by 10 between 10 + 2 lines and
     * the screen height minus menuHeight minus 10.
     */
    private int menuScrollY = 0;
    /**
     * Height of the last over-tall list (plus a fifth of the screen for full panels, plus any
     * wrapped rows); it sets the lower scroll limit of menuScrollY.
     */
    private int menuHeight = 0;
    /**
     * Left edge of the box last drawn by drawMenuWrapped; drawMenus puts team icons 2 px inside
     * it.
     */
    private int menuX = 0;
    private int tickerOffset = 0;
    /**
     * Label ids per screenId. Non-negative values index labels; -1 and -2 show the two chosen
     * teams, -11 and -12 their stat panels, and -30 the user's group table. Id 60 is shifted by
     * roundStage-3 to name the knockout round, and id 31 is hidden without a tournament. On
     * screens 4 and 15, rows 1-3 get the sound, length and language values appended.
     */
    private int[][] menuItems = {new int[0], {3, 30, 31, 4, 5, 6}, {9, -11, -1}, {10, -12, -2}, {6, 12, 13, 52, 7}, {11}, {14}, {32, -30}, {35, 60, -1, 36, -2}, {40, -1, 41, 42}, {37, -1, 38, 39}, {15, 43, 5, 6}, {44, 45, 46, 47}, {32, -30, 33}, new int[0], {6, 12, 13, 52}, {8}, {8}};
    /**
     * Parallel to menuItems: the flag is passed as highlighted and selects the highlighted
     * checkbox images; on screen 11 drawMenuWrapped reads each row's own flag again.
     */
    private boolean[][] menuFlags = {new boolean[0], {false, false, false, false, false, false}, {false, false, true}, {false, false, true}, {false, true, true, true, false}, {false}, {false}, {false, false}, {false, false, false, false, false}, {false, false, false, false}, {false, false, false, false}, {false, true, false, false}, {false, false, false, false}, {false, false, false}, new boolean[0], {false, true, true, true}, {false}, {false}};
    private boolean blinkState = false;
    private int blinkCounter = 0;
    /**
     * Top-left of the view in 16.16. run moves it a third of the way to ballX/ballY each tick and
     * clamps it to the map size from resources.
     */
    private int cameraX;
    private int cameraY;
    /**
     * 0 until the first menu choice. Menu music is started only while it is not negative, and both
     * places that do so then set it to -1, so the music starts once.
     */
    private int playingSound = 0;
    /**
     * Width of team icon 0 plus 5 px; stored in extraWidth so a menu row leaves room for the icon
     * drawn to its left.
     */
    private static int markerWidth = 0;
    /**
     * One-shot extra width for the next drawMenuWrapped call; a positive value moves the text
     * right past the icon. The call resets it to 0.
     */
    private int extraWidth = 0;
    /**
     * Music ids read from main.tmr and passed to playMusic. halfMusic and penaltyMusic reuse
     * gameMusic, and pendingMusic stays -1.
     */
    private int menuMusic;
    private int gameMusic;
    private int halfMusic;
    private int penaltyMusic;
    private int pendingMusic;
    private int goalMusic;
    /**
     * Slots of each int[16]: 0 kind (0 player, 1 ball), 1-2 position, 3 sprite id, 4 animation, 5
     * frame step, 6-7 target. For the ball, 6-7 hold a unit direction. Slot 8 is stand facing plus
     * 1 for players, or speed for the ball. Slot 9 is hold-off ticks or vertical lift, 10-11 dash
     * direction (the ball's 10 is bounce lift), 12 dash speed, 13 team, 14 cell and 15 sprite bank
     * offset.
     */
    Vector actors = new Vector();
    /**
     * y-sorted copy of the actors for drawing. run fills it and renderFrame reads it, both inside
     * synchronized (sprites); 30 slots cover the 23 actors.
     */
    private Object[] sprites = new Object[30];
    private int spriteCount = 0;
    private int firstIdx;
    private int lastIdx;
    private Image topGoalImage;
    private Image bottomGoalImage;
    private Image titleImage;
    private Image splashImage;
    private Image backgroundImage;
    /**
     * Checkbox images chosen per row in drawMenuWrapped: 0 a normal row, 1 the cursor row, 2 and 3
     * the same two when highlighted, 4 the heading banner.
     */
    private Image[] checkboxImages = new Image[5];
    /**
     * Panel pieces for drawFrame: 0 top corner, 1 side, 2 bottom corner, 3 horizontal edge, 4 fill
     * tile.
     */
    private Image[] frameImages = new Image[5];
    private Image[] softKeyImages = new Image[2];
    private Image[] statIcons = new Image[4];
    private Image[] teamIcons = new Image[teamCount];
    private Image clockImage;
    /**
     * Per team, short x,y pairs for the ten outfield players, 20 shorts per position set. Offsets
     * 0, 240 and 480 each start twelve cell sets used in play, 720 and 740 are the kick-off sets,
     * and 760 to 860 are the set-piece sets. Values are pixels after the rescale done on load,
     * written for the team defending the bottom goal.
     */
    private short[][] formationCoords = new short[2][];
    /**
     * Formation id 0-3 from teamFormations selects the file; labels 44 plus the id name it on the
     * pause menu.
     */
    private String[] formationFileNames = {"442", "433", "343", "451"};
    /**
     * While set, play is halted and the arrow keys move the aim point ballX/ballY. arrowPulse, in
     * fixed point, makes the arrow bob above that point.
     */
    private boolean showAimArrow;
    private int arrowPulse;
    /**
     * Penalty spot measured from the top goal: x 336, y 147; the bottom spot mirrors it to 832 -
     * 147 = 685. The aim point is placed 62 px beyond it toward the goal.
     */
    private int penaltySpotX = 336;
    private int penaltySpotY = 147;
    private int penaltyAimOffset = 62;
    /**
     * cursorX/Y is where the next set-piece kick goes. ballX/ballY is the camera target and, while
     * the aim arrow shows, the aim point copied into the cursor on confirm. Both rest at the
     * centre spot, 336,416 in fixed point.
     */
    private int cursorX;
    private int cursorY;
    private int ballX;
    private int ballY;
    /**
     * False until kick-off play begins in a period; while false, placePlayers also resets each
     * player's start position.
     */
    private boolean periodStarted;
    /**
     * Team ids of the two sides: [0] is the user's team (actors 0-10), [1] the opponent.
     * advanceRound leaves [1] at -1 when the user has no match and makes it equal [0] for a title
     * win.
     */
    private int[] teamIndex = new int[2];
    private int[] kitOffset = new int[2];
    private String[] teamNames;
    private short[] kitColors;
    /**
     * Four bytes per team. Byte 0 is compared between the two teams to detect a kit clash; bytes
     * 1-3 are the ratings drawn on the stats panel and used by playMatch and teamBoost.
     */
    private byte[] teamStats;
    /**
     * Formation id 0-3 per team; the pause menu cycles the user's entry and reloads its table.
     */
    private byte[] teamFormations;
    /**
     * Formation set offsets while a restart is pending: own for the team with the ball, other for
     * its opponents. 860/840 are used for goal kicks, keeper pickups and penalties, 800/820 and
     * 760/780 for the two corner sides.
     */
    private int otherSetPieceSlot;
    private int ownSetPieceSlot;
    /**
     * Score; goals[0] always belongs to teamIndex[0]. Shootout goals are added to the same counts.
     */
    private int[] goals = new int[2];
    private boolean tournamentMode;
    private byte playerGroup;
    /**
     * Next tournament stage: -1 none, 0-2 the group matchdays, 3 the round of 16, 4 the
     * quarter-finals, 5 the semi-finals, 6 the final, 7 the title check. advanceRound plays the
     * stage and then increments it.
     */
    private byte roundStage = -1;
    /**
     * The two fixture rows of the user's current match, the user's row first, so run can write the
     * final score into groupResults or bracket.
     */
    private byte[][] pairRows = new byte[2][];
    /**
     * The group draw: positions 4g to 4g+3 hold the teams of group g. Screen 13 can reshuffle it,
     * and it is saved and restored with the tournament.
     */
    private byte[] teamOrder = {3, 19, 5, 8, 0, 9, 10, 11, 2, 14, 13, 12, 4, 7, 15, 16, 23, 1, 17, 18, 6, 20, 21, 22};
    /**
     * [group][matchday][slot][team id, goals]: slots 0-1 and 2-3 are the two fixtures, and goals
     * stay -1 until played.
     */
    private byte[][][][] groupResults = new byte[6][3][4][2];
    /**
     * [tie][side][team id, goals]: ties 0-7 are the round of 16, 8-11 the quarter-finals, 12-13
     * the semi-finals and 14 the final.
     */
    private byte[][][] bracket = new byte[15][2][2];
    /**
     * League points per team id. From stage 3 on they are reset and reused so the higher count
     * decides each knockout tie.
     */
    private byte[] points = new byte[teamCount];
    private byte[] goalDiff = new byte[teamCount];
    /**
     * teamOrder sorted within each block of four by sortTable; drawing, the group table and the
     * knockout draw read it.
     */
    private byte[] rankOrder = new byte[teamCount];
    /**
     * Rows 0-2 pair positions within a group per matchday as the first two and last two entries
     * (0-1 and 2-3, then 1-2 and 3-0, then 2-0 and 3-1), so each team meets every other once. Row
     * 3 lists the rankOrder positions of the 16 knockout places in tie order: the six winners (0,
     * 4, ... 20), the six runners-up, and the third-placed teams of groups 1-4 (6, 10, 14, 18).
     */
    private byte[][] bracketLayout = {{0, 1, 2, 3}, {1, 2, 3, 0}, {2, 0, 3, 1}, {0, 6, 4, 10, 8, 14, 12, 18, 1, 16, 20, 5, 21, 17, 13, 9}};
    /**
     * Countdown for the team 1 carrier: above 40 it drifts toward the middle, and it is reloaded
     * with 30-70 once it drops below 0.
     */
    private int passDelay = 0;
    /**
     * The team 0 outfield carrier that the user steers, or 255; set at the end of each ball
     * update.
     */
    private int lastHomeSel = 0;
    /**
     * Team 0 and team 1 players nearest the ball, or the carrier itself, recomputed in every ball
     * update. nearestHomeIdx sprints on key 8, dashes on fire and gets the yellow marker.
     */
    private int nearestHomeIdx = 0;
    private int nearestAwayIdx = 0;
    /**
     * Player excluded from the nearest search; cleared to -1 when a tackle wins the ball.
     */
    private int passTarget = -1;
    /**
     * Squared whole-pixel distances, not fixed point, of those two players to the ball; 0 marks
     * the side holding it.
     */
    private long[] nearestDist = new long[2];
    /**
     * Actor index of the player holding the ball, or 255 when it is loose; every kick goes through
     * moveBallTo, which sets it back to 255.
     */
    private int selectedPlayer = 255;
    private boolean dirToggle = false;
    /**
     * Extra run speed per team 0 player in fixed point. Key 8 gives 400000 and run divides it by 5
     * each pass (400000, 80000, 16000, ...), so a sprint lasts only a few ticks.
     */
    private int[] sprintBonus = new int[11];
    /**
     * Scratch output shared by directionTo (a 16.16 unit vector) and setDirectionVector (whole -1,
     * 0 or 1 steps); read it right after the call that filled it.
     */
    private int[] dirVector = new int[2];
    /**
     * Target of the last kick; while the ball is loose, a keeper follows its x.
     */
    private int[] lastTarget = new int[2];
    /**
     * Ball height in pixels. At 15 or more the ball cannot be collected, passes over the goal and
     * is drawn above the goal images.
     */
    private int ballHeight = 0;
    /**
     * Time of the last foul, throw-in or corner; renderFrame drops any message once 1500 ms have
     * passed since then.
     */
    private long lastActionTime = -1L;
    /**
     * Shared timer: start of the splash and title in the menus, and in a match the time of the
     * previous tick for summing matchElapsed; -1 means unset.
     */
    private long introStartTime = -1L;
    /**
     * Set to 1500 when a message appears and reduced by frameDelta unless the match is over; the
     * message itself is ended through lastActionTime.
     */
    private int messageTimer;
    private boolean showMessage;
    /**
     * Percent chance per tick that the nearest team 1 player goes for a held ball. It is indexed
     * by the cell of the team 0 player nearest the ball, mirrored with 11 - cell when userSide is
     * 1, and rises from 5-25 in cells 0-5 to 90 in cells 9-11.
     */
    private int[] chaseChances = {5, 10, 5, 15, 25, 15, 40, 50, 40, 90, 90, 90};
    /**
     * [kind][animation] sprite ids: every entry but the last is a frame, and the last names the
     * animation to switch to. For players, 0-7 stand, 8-15 run and 16-23 dash in the eight
     * setDirectionVector directions; for the ball, 0 is still and 1 rolling. Example:
     * {9,9,1,10,10,1,8} shows 9, 9, 1, 10, 10, 1 and loops back to 8.
     */
    private int[][][] animFrames = {{{1, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4}, {6, 5}, {7, 6}, {8, 7}, {9, 9, 1, 10, 10, 1, 8}, {11, 11, 2, 12, 12, 2, 9}, {13, 13, 3, 14, 14, 3, 10}, {15, 15, 4, 16, 16, 4, 11}, {17, 17, 5, 18, 18, 5, 12}, {19, 19, 6, 20, 20, 6, 13}, {21, 21, 7, 22, 22, 7, 14}, {23, 23, 8, 24, 24, 8, 15}, {25, 16}, {26, 17}, {27, 18}, {28, 19}, {29, 20}, {30, 21}, {31, 22}, {32, 23}}, {{33, 0}, {33, 34, 1}}};

    /**
     * Maps a normalized key code to a keysDown index, or -1. The diagonal digits also press or
     * release the matching vertical key by calling keyPressed or keyReleased again: '1' is up plus
     * left, '3' up plus right, '7' down plus left, '9' down plus right.
     */
    private int keyToAction(int key, boolean press) {
        switch (key) {
            case -7: return 10;
            case -6: return 8;
            case -5: case '5': return 6;
            case -4: return 1;
            case -3: return 0;
            case -2: return 3;
            case -1: return 2;
            case '#': return 7;
            case '1':
                // The nested keyPressed stores its own normalized code in pendingAction,
                // overwriting the digit the outer call stored before calling here.
                if (press) keyPressed(-1); else keyReleased(-1);
                return 0;
            case '3':
                if (press) keyPressed(-1); else keyReleased(-1);
                return 1;
            case '7':
                if (press) keyPressed(-2); else keyReleased(-2);
                return 0;
            case '9':
                if (press) keyPressed(-2); else keyReleased(-2);
                return 1;
            default: return -1;
        }
    }

    /**
     * Reduces device key codes to a small set. -998 and -999 become -6 and -7, and the digits 2,
     * 4, 5, 6 and 8 become -1, -3, -5, -4 and -2. Digits 0, 1, 3, 7 and 9 are kept for
     * keyToAction.
     */
    private int normalizeKey(int key) {
        if (key == -998) return -6;
        if (key == -999) return -7;
        if (key == -6) return -6;
        if (key == -7) return -7;
        switch (key) {
            case '0': case '1': case '3': case '7': case '9': return key;
            case '2': return -1;
            case '4': return -3;
            case '5': return -5;
            case '6': return -4;
            case '8': return -2;
        }
        // Canvas game actions UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8) map onto the same
        // codes as the digits; anything else passes through unchanged.
        int action = getGameAction(key);
        switch (action) {
            case 1: return -1;
            case 2: return -3;
            case 5: return -4;
            case 6: return -2;
            case 8: return -5;
        }
        return key;
    }

    /**
     * Records the key for run: the normalized code in pendingAction, the action in actionCode, and
     * the held flag. After the final whistle, fire also calls playMusic and sets messageTimer to
     * -1.
     */
    public final void keyPressed(int key) {
        pendingAction = normalizeKey(key);
        actionCode = keyToAction(pendingAction, true);
        if (actionCode >= 0)
            keysDown[actionCode] = true;
        if (matchOver && actionCode == 6) {
            playMusic(penaltyMusic, -1);
            messageTimer = -1;
        }
    }

    /**
     * Clears only the held flag. pendingAction and actionCode keep the press, so a tap released
     * before the next loop pass is still acted on.
     */
    public final void keyReleased(int key) {
        releasedAction = keyToAction(normalizeKey(key), false);
        if (releasedAction >= 0)
            keysDown[releasedAction] = false;
    }

    public final void hideNotify() {
        super.paused = true;
    }

    /**
     * When the canvas becomes visible during a match, the pause menu (screen 11) is opened and
     * paused stays as hideNotify set it; in the menus (gameState 0) the game simply resumes.
     */
    public final void showNotify() {
        if (super.gameState == 0) {
            super.paused = false;
            return;
        }
        super.screenId = 11;
    }

    public SoccerMatchCanvas(USoccer midlet) {
        this.midlet = midlet;
    }

    /**
     * Value in 0..|limit|-1 from the shared Random. A limit of 0 throws ArithmeticException, and
     * randomBelow(1) is always 0.
     */
    private int randomBelow(int limit) {
        return Math.abs(random.nextInt()) % Math.abs(limit);
    }

    /**
     * Group 0-5 of a team from its position in teamOrder; a team not in the array gives 24 / 4 =
     * 6.
     */
    private byte groupOf(int teamId) {
        byte row = 0;
        while (row < teamOrder.length && teamOrder[row] != teamId)
            row++;
        return (byte) (row / 4);
    }

    /**
     * Turns a simulated score into goals: 0 or less gives 0, 1-6 gives 1, 7-10 gives 2, 11-13
     * gives 3 and anything higher 4.
     */
    private static int rateStrength(int raw) {
        if (raw <= 0) return 0;
        if (raw <= 6) return 1;
        if (raw <= 10) return 2;
        if (raw <= 13) return 3;
        return 4;
    }

    /**
     * Handles one fixture of the current round. If the user's team is in it, the opponent, the
     * ends and the fixture rows are recorded for the real match and nothing is scored yet.
     * Otherwise both scores are simulated into element [1] of each row, and points and goal
     * difference are updated at once.
     */
    private void playMatch(byte[] home, byte[] away) {
        // As the home side, the user's team defends the bottom goal (userSide 1 puts team 1 at the
        // top); as the away side it defends the top.
        if (home[0] == teamIndex[0]) {
            teamIndex[1] = away[0];
            userSide = 1;
            pairRows[0] = home;
            pairRows[1] = away;
        } else if (away[0] == teamIndex[0]) {
            teamIndex[1] = home[0];
            userSide = 0;
            pairRows[1] = home;
            pairRows[0] = away;
        } else {
            // Each score is the side's rating 1, plus 0-9 at random, minus the opponent's rating
            // 3, plus half its own rating 2. Example: 8 + 5 - 6 + 4/2 = 9, which rateStrength
            // makes 2 goals.
            home[1] = (byte) rateStrength(teamStats[(home[0] << 2) + 1] + randomBelow(10) - teamStats[(away[0] << 2) + 3] + (teamStats[(home[0] << 2) + 2] / 2));
            away[1] = (byte) rateStrength(teamStats[(away[0] << 2) + 1] + randomBelow(10) - teamStats[(home[0] << 2) + 3] + (teamStats[(away[0] << 2) + 2] / 2));
            // Three points for a win and one each for a draw, the same rule run applies to the
            // user's results.
            if (home[1] == away[1]) {
                points[home[0]]++;
                points[away[0]]++;
            } else if (home[1] > away[1]) {
                points[home[0]] += 3;
            } else {
                points[away[0]] += 3;
            }
            goalDiff[home[0]] += home[1] - away[1];
            goalDiff[away[0]] += away[1] - home[1];
        }
    }

    /**
     * Copies the draw into rankOrder and bubble-sorts each block of four so more points come
     * first, with goal difference breaking ties. Only strict comparisons swap, so teams level on
     * both keep their draw order.
     */
    private void sortTable() {
        System.arraycopy(teamOrder, 0, rankOrder, 0, teamCount);
        for (int g = 0; g < 6; g++) {
            for (int e = 0; e < 4; e++) {
                for (int j = 0; j < 4 - e - 1; j++) {
                    byte a = rankOrder[(g << 2) + j], b = rankOrder[(g << 2) + j + 1];
                    if (points[a] < points[b] || (points[a] == points[b] && goalDiff[a] < goalDiff[b])) {
                        byte tmp = rankOrder[(g << 2) + j];
                        rankOrder[(g << 2) + j] = rankOrder[(g << 2) + j + 1];
                        rankOrder[(g << 2) + j + 1] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Packs the tournament into a new 279-byte array: byte 0 roundStage, 1 the user's team, 2-25
     * teamOrder, 26-49 points, 50-73 goal difference, 74-217 groupResults (6*3*4*2 = 144), 218-277
     * bracket (15*2*2 = 60) and 278 the language. loadState reads the same order, so both must
     * change together.
     */
    private void saveState() {
        GameOptions.saveData = new byte[279];
        GameOptions.saveData[0] = roundStage;
        GameOptions.saveData[1] = (byte) teamIndex[0];
        System.arraycopy(teamOrder, 0, GameOptions.saveData, 2, teamCount);
        System.arraycopy(points, 0, GameOptions.saveData, teamCount + 2, teamCount);
        System.arraycopy(goalDiff, 0, GameOptions.saveData, (teamCount << 1) + 2, teamCount);
        // 74 = 2 + 3 * 24, the first byte after the three team tables.
        int idx = 74;
        for (int g = 0; g < 6; g++) {
            for (int r = 0; r < 3; r++) {
                for (int s = 0; s < 4; s++) {
                    for (int v = 0; v < 2; v++) {
                        GameOptions.saveData[idx++] = groupResults[g][r][s][v];
                    }
                }
            }
        }
        for (int m = 0; m < 15; m++) {
            for (int s = 0; s < 2; s++) {
                for (int v = 0; v < 2; v++) {
                    GameOptions.saveData[idx++] = bracket[m][s][v];
                }
            }
        }
        GameOptions.saveData[278] = (byte) super.languageIndex;
    }

    /**
     * Restores the layout written by saveState. With no save data, tournament mode is switched off
     * and the tables are left as they are.
     */
    private void loadState() {
        if (GameOptions.saveData == null || GameOptions.saveData.length == 0) {
            tournamentMode = false;
            return;
        }
        tournamentMode = true;
        roundStage = GameOptions.saveData[0];
        teamIndex[0] = GameOptions.saveData[1];
        // playerGroup is taken from teamOrder before that array is overwritten just below. It
        // reflects the order in memory before the load.
        playerGroup = groupOf(teamIndex[0]);
        System.arraycopy(GameOptions.saveData, 2, teamOrder, 0, teamCount);
        System.arraycopy(GameOptions.saveData, teamCount + 2, points, 0, teamCount);
        System.arraycopy(GameOptions.saveData, (teamCount << 1) + 2, goalDiff, 0, teamCount);
        int idx = 74;
        for (int g = 0; g < 6; g++) {
            for (int r = 0; r < 3; r++) {
                for (int s = 0; s < 4; s++) {
                    for (int v = 0; v < 2; v++) {
                        groupResults[g][r][s][v] = GameOptions.saveData[idx++];
                    }
                }
            }
        }
        for (int m = 0; m < 15; m++) {
            for (int s = 0; s < 2; s++) {
                for (int v = 0; v < 2; v++) {
                    bracket[m][s][v] = GameOptions.saveData[idx++];
                }
            }
        }
        super.languageIndex = GameOptions.saveData[278];
    }

    /**
     * Shows the main menu (screen 1) with its heading gap and scrolling reset. Menu music starts
     * only while playingSound is not negative, and it is then set to -1.
     */
    private void returnToMenu() {
        super.screenId = 1;
        menuFirst = 1;
        menuScrollY = 0;
        menuHeight = 0;
        scrollTarget = 0;
        if (playingSound >= 0) {
            playMusic(menuMusic, 0);
        }
        playingSound = -1;
    }

    /**
     * Saves the tournament, then builds and plays the stage in roundStage, increments it and picks
     * the next screen. Because the save comes first, the stored state is the one before this
     * round. teamIndex[1] decides the screen: -1 (no user match) gives screen 10, equal to
     * teamIndex[0] (title won) screen 9, and otherwise screen 8 for the user's match.
     */
    private void advanceRound() {
        saveState();
        GameOptions.writeRecord(true);
        // Stays -1 unless playMatch finds the user's team in one of the fixtures below.
        teamIndex[1] = -1;
        sortTable();
        // The group cases below set this false; every other stage allows extra time.
        knockoutMatch = true;
        switch (roundStage) {
            case 0:
                // Example: group 2 on matchday 1 uses bracketLayout row 1 = {1,2,3,0}, giving the
                // fixtures teamOrder[9] v teamOrder[10] and teamOrder[11] v teamOrder[8].
                for (int g = 0; g < 6; g++) {
                    for (int r = 0; r < 3; r++) {
                        for (int p = 0; p < 4; p++) {
                            groupResults[g][r][p][0] = teamOrder[(g << 2) + bracketLayout[r][p]];
                            groupResults[g][r][p][1] = -1;
                        }
                    }
                }
                // the fixtures just built are played right away as the first matchday
            case 1:
            case 2:
                // roundStage is still the matchday index here, because the increment comes after
                // the switch.
                knockoutMatch = false;
                for (int g = 0; g < 6; g++) {
                    playMatch(groupResults[g][roundStage][0], groupResults[g][roundStage][1]);
                    playMatch(groupResults[g][roundStage][2], groupResults[g][roundStage][3]);
                }
                break;
            case 3:
                // Points are cleared so the knockout stages can reuse them: a winner gets 3 and a
                // draw 1 each, and the next stage keeps the side with more.
                for (int t = 0; t < teamCount; t++) {
                    points[t] = 0;
                }
                for (int m = 0; m < 8; m++) {
                    for (int p = 0; p < 2; p++) {
                        // Tie m takes rankOrder positions bracketLayout[3][2m] and [2m+1]. Tie 0
                        // is rankOrder[0], the group 0 winner, against rankOrder[6], the third of
                        // group 1.
                        bracket[m][p][0] = rankOrder[bracketLayout[3][(m << 1) + p]];
                        bracket[m][p][1] = -1;
                    }
                    playMatch(bracket[m][0], bracket[m][1]);
                }
                break;
            case 4:
                for (int m = 0; m < 4; m++) {
                    for (int p = 0; p < 2; p++) {
                        // Side p of quarter-final m is the winner of round-of-16 tie 2m+p by
                        // points; equal points, as after a simulated draw, pick that tie's second
                        // team.
                        bracket[m + 8][p][0] = points[bracket[(m << 1) + p][0][0]] > points[bracket[(m << 1) + p][1][0]] ? bracket[(m << 1) + p][0][0] : bracket[(m << 1) + p][1][0];
                        bracket[m + 8][p][1] = -1;
                    }
                    playMatch(bracket[m + 8][0], bracket[m + 8][1]);
                }
                break;
            case 5:
                for (int m = 0; m < 2; m++) {
                    for (int p = 0; p < 2; p++) {
                        bracket[m + 12][p][0] = points[bracket[(m << 1) + p + 8][0][0]] > points[bracket[(m << 1) + p + 8][1][0]] ? bracket[(m << 1) + p + 8][0][0] : bracket[(m << 1) + p + 8][1][0];
                        bracket[m + 12][p][1] = -1;
                    }
                    playMatch(bracket[m + 12][0], bracket[m + 12][1]);
                }
                break;
            case 6:
                for (int p = 0; p < 2; p++) {
                    // The final takes each semi-final winner by the stored goal counts; a level
                    // score picks the second team.
                    bracket[14][p][0] = bracket[p + 12][0][1] > bracket[p + 12][1][1] ? bracket[p + 12][0][0] : bracket[p + 12][1][0];
                    bracket[14][p][1] = -1;
                }
                playMatch(bracket[14][0], bracket[14][1]);
                break;
            case 7:
                // Only a title win changes the screen choice: teamIndex[1] is made equal to
                // teamIndex[0] for screen 9. roundStage becomes -1, and the shared increment below
                // then leaves it at 0.
                if (bracket[14][0][1] > bracket[14][1][1]) {
                    if (bracket[14][0][0] == teamIndex[0]) {
                        teamIndex[1] = teamIndex[0];
                    }
                } else if (bracket[14][1][0] == teamIndex[0]) {
                    teamIndex[1] = teamIndex[0];
                }
                tournamentMode = false;
                roundStage = -1;
                break;
            default:
                break;
        }
        roundStage++;
        if (teamIndex[1] == -1) {
            super.screenId = 10;
        } else if (teamIndex[1] == teamIndex[0]) {
            super.screenId = 9;
        } else {
            super.screenId = 8;
        }
        // 5 is at or past the row count of screens 8, 9 and 10, so none of their rows gets a
        // checkbox or a gap.
        menuFirst = 5;
        menuScrollY = 0;
        menuHeight = 0;
        scrollTarget = 0;
    }

    /**
     * Scales base by a team rating: base + base*(rating-3)/16, with team the side index 0 or 1.
     * Example: base 40 with rating 7 gives 40 + 160/16 = 50; rating 3 leaves 40.
     */
    private int teamBoost(int base, int team, int stat) {
        return base + (base * (teamStats[(teamIndex[team] << 2) + stat] - 3) >> 4);
    }

    private void startPenalties(int round) {
        playMusic(gameMusic, 1);
        penaltyMode = true;
        // From round 10 on (sudden death), any difference ends it. Before that, it ends when the
        // lead is larger than the kicks each side has left (5 - round/2). For example, at round 6
        // a lead of 3 is decisive.
        if ((round >= 10 && round % 2 == 0 && goals[0] != goals[1])
                || (round < 10 && round % 2 == 0 && Math.max(goals[0], goals[1]) > Math.min(goals[0], goals[1]) + (5 - round / 2))) {
            matchOver = true;
            penaltyMode = false;
            showMessage = true;
            playMusic(penaltyMusic, 1);
            return;
        }
        // Even rounds are taken by actor 9 of team 0, odd rounds by actor 20 of team 1. userSide
        // becomes the kicking team, so its own keeper is sent to the top line out of the way.
        selectedPlayer = (round % 2) * 11 + 9;
        userSide = round % 2;
        setupPenalty(0, round % 2);
        // The other team's penalty taker waits on the top spot, away from the kick.
        int[] otherKicker = (int[]) actors.elementAt((round + 1) % 2 * 11 + 9);
        otherKicker[1] = otherKicker[6] = ballX;
        otherKicker[2] = otherKicker[7] = penaltySpotY << 16;
        int[] kicker = (int[]) actors.elementAt(selectedPlayer);
        // The kicker holds still for 50 ticks while the message and aim arrow show; the arrow
        // appears only when team 0 kicks.
        kicker[9] = 50;
        setFrame(kicker, 0);
        showAimArrow = kicker[13] == 0;
        showMessage = true;
        kicker[1] = kicker[6] = ballX;
        // Puts the kicker on the penalty spot at the bottom end by mirroring penaltySpotY. 5963776
        // and 48562176 are the two keeper lines, y 91 and 741.
        kicker[2] = kicker[7] = 54525952 - (penaltySpotY << 16);
        int[] keeper = (int[]) actors.elementAt(round % 2 * 11);
        keeper[1] = keeper[6] = ballX;
        keeper[7] = 5963776;
        keeper[2] = 5963776;
        int[] otherKeeper = (int[]) actors.elementAt((round + 1) % 2 * 11);
        otherKeeper[1] = otherKeeper[6] = ballX;
        otherKeeper[7] = 48562176;
        otherKeeper[2] = 48562176;
        // The keeper facing the kick looks up (animation 4) toward the taker.
        setFrame(otherKeeper, 4);
    }

    /**
     * Starts a penalty at the top end (topEnd 1) or the bottom end. The ball goes on the spot,
     * offset by penaltyAimOffset (62) from penaltySpotY (147). If the second team kicks, the aim
     * point is random within 120 units.
     */
    private void setupPenalty(int topEnd, int kickingSide) {
        playMusic(gameMusic, 1);
        // State 8 keeps the ball at the kicker's feet and sends the next strike through the
        // penalty branch of the ball update.
        super.gameState = 8;
        // While the kick is pending, both teams take formation sets 840 and 860.
        otherSetPieceSlot = 840;
        ownSetPieceSlot = 860;
        cursorX = ballX = penaltySpotX << 16;
        if (topEnd == 1) {
            // The aim point is 62 px toward the goal from the spot: y 85 at the top and 832 - 147
            // + 62 = 747 at the bottom, just inside the goal lines at 81 and 751.
            cursorY = ballY = (penaltySpotY << 16) - (penaltyAimOffset << 16);
        } else {
            cursorY = ballY = 54525952 - (penaltySpotY << 16) + (penaltyAimOffset << 16);
        }
        if (kickingSide == 1) {
            // When team 1 kicks, its aim x is random in 274..393 (336 - 62 plus 0-119).
            cursorX = 22020096 - (penaltyAimOffset << 16) + (randomBelow(120) << 16);
        }
    }

    /**
     * scoringTeam is 1 for a ball in the top goal and 0 for the bottom goal; the goal goes to the
     * team not defending that end, and that index is also stored in kickoffTeam. Example: top goal
     * with userSide 1 (team 1 defends the top) counts for team 0.
     */
    private void onGoalScored(int scoringTeam) {
        playMusic(goalMusic, 1);
        // Paints the scene and blocks the loop thread for a second before play is reset.
        pauseFrame(1000);
        showMessage = true;
        kickoffTeam = userSide == scoringTeam ? 0 : 1;
        goals[kickoffTeam]++;
        if (!penaltyMode) {
            placePlayers();
            return;
        }
        // In a shootout the ball is put back on the bottom spot at rest instead of restarting
        // play.
        int[] ball = (int[]) actors.elementAt(22);
        ball[6] = 22020096;
        ball[1] = 22020096;
        ball[2] = ball[7] = 54525952 - (penaltySpotY << 16);
        ball[8] = 0;
        ball[7] = 0;
        ball[6] = 0;
        ball[11] = 0;
        ball[10] = 0;
        ball[9] = 0;
        ball[12] = 0;
    }

    /**
     * Restart by a keeper. side 1 means the ball left over the top line, so the keeper of team
     * userSide restarts at 256,81; side 0 uses the other keeper at 416,751. Only when that keeper
     * is team 0's does it get the ball 10 px in front and the aim arrow, starting from the centre
     * spot.
     */
    private void onGoalKick(int side) {
        playMusic(gameMusic, 1);
        pauseFrame(500);
        showMessage = true;
        if (side == 1) {
            selectedPlayer = userSide == 0 ? 0 : 11;
        } else {
            selectedPlayer = userSide == 0 ? 11 : 0;
        }
        int[] keeper = (int[]) actors.elementAt(selectedPlayer);
        int[] ball = (int[]) actors.elementAt(22);
        if (side == 1) {
            // In penalties the keeper stays where the shootout put it.
            if (!penaltyMode) {
                keeper[1] = 16777216;
                keeper[6] = 16777216;
                keeper[2] = 5308416;
            }
            if (userSide == 0) {
                setFrame(keeper, 0);
                ball[1] = keeper[1];
                ball[2] = keeper[2] + 655360;
                showAimArrow = true;
            }
        } else {
            if (!penaltyMode) {
                keeper[1] = 27262976;
                keeper[6] = 27262976;
                keeper[2] = 49217536;
            }
            if (userSide == 1) {
                setFrame(keeper, 4);
                ball[1] = keeper[1];
                ball[2] = keeper[2] - 655360;
                showAimArrow = true;
            }
        }
        if (penaltyMode) {
            showAimArrow = false;
        }
        // The cursor returns to the centre spot, so a keeper without the aim arrow kicks there
        // once it reaches its hold line.
        ballX = 22020096;
        cursorX = 22020096;
        ballY = 27262976;
        cursorY = 27262976;
        super.gameState = 3;
        otherSetPieceSlot = 840;
        ownSetPieceSlot = 860;
    }

    /**
     * Screen 0 loads everything global once; screen 1 loads the two formation tables, pitch tiles
     * and tinted player sprites for the chosen teams. Each case reads its resource file front to
     * back, so the order of the reads cannot change.
     */
    final void loadScreen(int screen) {
        switch (screen) {
            case 0:
                GameOptions.writeRecord(false);
                loadState();
                // Fixed-point screen size from the real canvas replaces the 176 by 208 defaults.
                screenWidthFixed = getWidth() << 16;
                screenHeightFixed = getHeight() << 16;
                halfWidthFixed = screenWidthFixed >> 1;
                halfHeightFixed = screenHeightFixed >> 1;
                clearSprites();
                try {
                    topGoalImage = Image.createImage("/up.png");
                    bottomGoalImage = Image.createImage("/down.png");
                } catch (Exception e) {
                }
                super.resources.open("/main.tmr");
                byte[] bytes = super.resources.readImageBytes();
                titleImage = Image.createImage(bytes, 0, bytes.length);
                bytes = super.resources.readImageBytes();
                backgroundImage = Image.createImage(bytes, 0, bytes.length);
                bytes = super.resources.readImageBytes();
                splashImage = Image.createImage(bytes, 0, bytes.length);
                // The first int of this block is the number of language files, Lang0.tmr upward.
                languageCount = super.resources.readInts()[0];
                DataInputStream input = super.resources.openStream();
                try {
                    kitColors = super.resources.readShorts();
                    teamFormations = super.resources.readByteTable();
                    teamStats = super.resources.readByteTable();
                    menuMusic = readMusicId();
                    goalMusic = readMusicId();
                    gameMusic = readMusicId();
                    halfMusic = gameMusic;
                    penaltyMusic = gameMusic;
                    pendingMusic = -1;
                    for (int n = 0; n < 4; n++) {
                        bytes = super.resources.readImageBytes();
                        checkboxImages[n] = Image.createImage(bytes, 0, bytes.length);
                    }
                    for (int n = 0; n < 5; n++) {
                        bytes = super.resources.readImageBytes();
                        frameImages[n] = Image.createImage(bytes, 0, bytes.length);
                    }
                    for (int n = 0; n < 4; n++) {
                        bytes = super.resources.readImageBytes();
                        statIcons[n] = Image.createImage(bytes, 0, bytes.length);
                    }
                    bytes = super.resources.readImageBytes();
                    checkboxImages[4] = Image.createImage(bytes, 0, bytes.length);
                    for (int n = 0; n < 2; n++) {
                        bytes = super.resources.readImageBytes();
                        softKeyImages[n] = Image.createImage(bytes, 0, bytes.length);
                    }
                    bytes = super.resources.readImageBytes();
                    super.scrollImage = Image.createImage(bytes, 0, bytes.length);
                    bytes = super.resources.readImageBytes();
                    clockImage = Image.createImage(bytes, 0, bytes.length);
                    bytes = super.resources.readImageBytes();
                    super.smallFont = Image.createImage(bytes, 0, bytes.length);
                    super.smallFontRows = super.resources.readStrings();
                    super.smallFontCharWidths = super.resources.readInts();
                    // smallFontCharWidths holds [1] the number of rows, [2] the first row's y, [3]
                    // the glyph height, and from [4] the right-edge x of each glyph in row order.
                    // A glyph starts one past the previous edge in its row; edges 5 and 11 give
                    // glyphs at x 0 width 6 and x 6 width 6.
                    int rowY = super.smallFontCharWidths[2];
                    super.smallFontOffsets = new int[256][3];
                    int widthIdx = 4;
                    // build per-character glyph rectangles from the font rows
                    for (int row = 0; row < super.smallFontCharWidths[1]; row++) {
                        int pos = 0;
                        int lastEdge = -1;
                        while (pos < smallFontRows[row].length()) {
                            int ch;
                            if ((ch = smallFontRows[row].charAt(pos)) < 0) {
                                ch += 256;
                            }
                            super.smallFontOffsets[ch][0] = lastEdge + 1;
                            super.smallFontOffsets[ch][1] = rowY;
                            super.smallFontOffsets[ch][2] = super.smallFontCharWidths[widthIdx] - lastEdge;
                            lastEdge = super.smallFontCharWidths[widthIdx];
                            pos++;
                            widthIdx++;
                        }
                        // Rows are stacked glyph height plus 1 px apart, the same step then stored
                        // as lineHeight.
                        rowY += super.smallFontCharWidths[3] + 1;
                    }
                    super.lineHeight = super.smallFontCharWidths[3] + 1;
                    for (int n = 0; n < teamCount; n++) {
                        System.out.println("AZA load5 ");
                        bytes = super.resources.readImageBytes();
                        System.out.println("AZA load6 ");
                        teamIcons[n] = Image.createImage(bytes, 0, bytes.length);
                        System.out.println("AZA load7 ");
                    }
                    // The marker width is taken from icon 0 alone, so all icons are drawn with the
                    // same room.
                    markerWidth = teamIcons[0].getWidth() + 5;
                    initLayout();
                    input.readInt();
                    super.resources.closeStream(input);
                    super.resources.release();
                    // A languageIndex already set, for example from byte 278 by loadState, takes
                    // priority over savedLanguage; setLanguage saves the record again either way.
                    if (super.languageIndex >= 0) {
                        setLanguage(super.languageIndex);
                        break;
                    }
                    setLanguage(savedLanguage);
                } catch (Exception e) {
                }
                break;
            case 1:
                clearSprites();
                formationCoords[0] = null;
                System.gc();
                // Formation file for the team's formation id (0-3, see formationFileNames). The old
                // array is dropped first, so two copies are never held at once.
                super.resources.open(formationFileNames[teamFormations[teamIndex[0]]] + ".tmr");
                formationCoords[0] = super.resources.readShorts();
                for (int n = 0; n < formationCoords[0].length; n++) {
                    int px = formationCoords[0][n] - 40;
                    formationCoords[0][n] = (short) (px * 540 / 544 + 66);
                    n++;
                    int py = formationCoords[0][n] - 40;
                    formationCoords[0][n] = (short) (py * 670 / 640 + 81);
                }
                formationCoords[1] = null;
                System.gc();
                // The opponent's table is loaded the same way; equal formations still give two
                // separate arrays.
                super.resources.open(formationFileNames[teamFormations[teamIndex[1]]] + ".tmr");
                formationCoords[1] = super.resources.readShorts();
                for (int n = 0; n < formationCoords[1].length; n++) {
                    int px = formationCoords[1][n] - 40;
                    formationCoords[1][n] = (short) (px * 540 / 544 + 66);
                    n++;
                    int py = formationCoords[1][n] - 40;
                    formationCoords[1][n] = (short) (py * 670 / 640 + 81);
                }
                super.resources.release();
                super.resources.open("/match.tmr");
                beginTiles();
                // Tiles 0-31 of the pitch map, then sprite slots 96-99; slot 99 is drawn as the
                // ball's shadow and the aim marker.
                for (int n = 0; n < 32; n++) {
                    loadTile(super.resources.readImageBytes(), n, 100, 32);
                }
                for (int n = 96; n < 100; n++) {
                    loadSprite(super.resources.readImageBytes(), n);
                }
                super.resources.release();
                makePlayerSprites();
                // The viewport is the screen size plus 16 rounded up to a multiple of 16; a 176 px
                // width gives (176+31)>>4<<4 = 192.
                setViewport(getWidth() + 16 + 15 >> 4 << 4, getHeight() + 16 + 15 >> 4 << 4);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the four string tables of a language and saves the choice. Out-of-range requests,
     * including savedLanguage's -1, fall back to 0. saveState rebuilds the whole block from the
     * current tournament fields so byte 278 holds the language.
     */
    private void setLanguage(int requestedIndex) {
        super.languageIndex = requestedIndex;
        if (super.languageIndex < 0 || super.languageIndex >= languageCount) {
            super.languageIndex = 0;
        }
        super.resources.open("/Lang" + super.languageIndex + ".tmr");
        labels = super.resources.readStrings();
        helpLines = super.resources.readStrings();
        infoLines = super.resources.readStrings();
        teamNames = super.resources.readStrings();
        super.resources.release();
        System.gc();
        saveState();
        GameOptions.writeRecord(true);
    }

    /**
     * Tints the sprite banks: 0-31 for the first team, 32-63 for the second, and 64-95 grey. Each
     * team has 12 kit colour entries, two kits of six. kitOffset is 0 or 6 and picks the kit.
     */
    private void makePlayerSprites() {
        kitOffset[1] = 0;
        kitOffset[0] = 0;
        // A clash is equal byte 0 in the teams' stats. randomBelow(1) is always 0, so team 0 is
        // the side that changes to its second kit.
        if (teamStats[teamIndex[0] << 2] == teamStats[teamIndex[1] << 2] && !GameOptions.inMatch) {
            this.kitOffset[randomBelow(1)] = 6;
        }
        // With inMatch set, only one bank is tinted: team 0's unless screenId is 3, and team 1's
        // only on screen 3. Without it, both are.
        if ((GameOptions.inMatch && super.screenId != 3) || !GameOptions.inMatch) {
            for (int n = 0; n < 32; n++) {
                drawActor(n, kitColors[teamIndex[0] * 12 + kitOffset[0]], kitColors[teamIndex[0] * 12 + kitOffset[0] + 1], kitColors[teamIndex[0] * 12 + kitOffset[0] + 2], kitColors[teamIndex[0] * 12 + kitOffset[0] + 3], kitColors[teamIndex[0] * 12 + kitOffset[0] + 4], kitColors[teamIndex[0] * 12 + kitOffset[0] + 5]);
            }
        }
        if ((GameOptions.inMatch && super.screenId == 3) || !GameOptions.inMatch) {
            for (int n = 32; n < 64; n++) {
                drawActor(n, kitColors[teamIndex[1] * 12 + kitOffset[1]], kitColors[teamIndex[1] * 12 + kitOffset[1] + 1], kitColors[teamIndex[1] * 12 + kitOffset[1] + 2], kitColors[teamIndex[1] * 12 + kitOffset[1] + 3], kitColors[teamIndex[1] * 12 + kitOffset[1] + 4], kitColors[teamIndex[1] * 12 + kitOffset[1] + 5]);
            }
        }
        // Bank 64-95 is grey and used by the keepers and the ball, whose actor[15] is 64.
        for (int n = 64; n < 96; n++) {
            drawActor(n, 128, 128, 128, 40, 40, 40);
        }
    }

    /**
     * Puts every actor at kick-off. Players get formation targets from formationCoords, slots 720
     * or 740: the kicking-off team uses 740 and the other uses 720. Each slot holds 10 x,y pairs
     * for the outfield players.
     */
    private void placePlayers() {
        super.gameState = 1;
        selectedPlayer = 255;
        aiming = false;
        ballHeight = 0;
        super.countdown = 100;
        // Only at the start of a period does phase choose the kick-off team; after a goal, the
        // scorer set by onGoalScored stays.
        if (matchElapsed == 0L) {
            kickoffTeam = phase % 2;
        }
        int[] baseIndex = {kickoffTeam == 0 ? 740 : 720, kickoffTeam == 1 ? 740 : 720};
        int posCount = 0;
        for (int idx = 0; idx < 23; idx++) {
            int[] actor = (int[]) actors.elementAt(idx);
            switch (actor[0]) {
                case 0:
                    if (idx == 11) {
                        posCount = 0;
                    }
                    // Team follows the index: 0-10 team 0, 11-21 team 1.
                    actor[13] = idx / 11;
                    if (!periodStarted) {
                        // Start positions line the players along the halfway line, 5 units apart.
                        // This is skipped (periodStarted) after the first placement of a period.
                        actor[1] = posCount * 327680;
                    }
                    // The team defending the top starts near y 406, just above the halfway line at
                    // 416, and takes mirrored kick-off targets; the other team starts near 426.
                    if (actor[13] == userSide) {
                        if (!periodStarted) {
                            actor[2] = 26607616 - randomBelow(5);
                        }
                        if (idx != 0 && idx != 11) {
                            // Each player takes the next pair of its team's kick-off set, mirrored
                            // through 672 and 832 because this team defends the top.
                            actor[6] = 44040192 - (formationCoords[userSide][baseIndex[userSide] + posCount++] << 16);
                            actor[7] = 54525952 - (formationCoords[userSide][baseIndex[userSide] + posCount++] << 16);
                            System.out.println("actor[PARAM0] " + (actor[6] >> 16) + " " + (actor[7] >> 16));
                        }
                        // Facing once arrived, as p[8] - 1: the top team faces down (1 gives 0),
                        // actor 9 right (7 gives 6) and actor 10 left (3 gives 2). The bottom team
                        // faces up, with 9 and 10 swapped.
                        if (idx % 11 == 10) {
                            actor[8] = 3;
                        } else if (idx % 11 == 9) {
                            actor[8] = 7;
                        } else {
                            actor[8] = 1;
                        }
                    } else {
                        if (!periodStarted) {
                            actor[2] = 27918336 + randomBelow(5);
                        }
                        if (idx != 0 && idx != 11) {
                            // The bottom team uses its set unmirrored; the index expression
                            // resolves to the team's own table.
                            actor[6] = formationCoords[userSide == 1 ? 0 : 1][baseIndex[userSide == 1 ? 0 : 1] + posCount++] << 16;
                            actor[7] = formationCoords[userSide == 1 ? 0 : 1][baseIndex[userSide == 1 ? 0 : 1] + posCount++] << 16;
                        }
                        if (idx % 11 == 10) {
                            actor[8] = 7;
                        } else if (idx % 11 == 9) {
                            actor[8] = 3;
                        } else {
                            actor[8] = 5;
                        }
                    }
                    actor[12] = 0;
                    actor[11] = 0;
                    actor[9] = 0;
                    // Outfield players use their team's sprite bank and stop here; keepers go on
                    // to the goal-line setup and the grey bank.
                    if (idx != 0 && idx != 11) {
                        actor[15] = 32 * actor[13];
                        break;
                    }
                    // Keepers head for the middle of their goal line: y 81 at the top, 751 at the
                    // bottom.
                    if (actor[13] == userSide) {
                        actor[7] = 5308416;
                    } else {
                        actor[7] = 49217536;
                    }
                    actor[6] = 22020096;
                    actor[15] = 64;
                    break;
                case 1:
                    // The ball returns to the centre spot with speed, lift and direction cleared.
                    actor[1] = 22020096;
                    actor[2] = 27262976;
                    actor[8] = 0;
                    actor[7] = 0;
                    actor[6] = 0;
                    actor[11] = 0;
                    actor[10] = 0;
                    actor[9] = 0;
                    actor[12] = 0;
                    actor[15] = 64;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a panel from frameImages between y top+offset and bottom, inset by margin on both
     * sides. The fill tiles go first under a clip, then the edges (transform 3 rotates the top one
     * 180 degrees, transform 2 mirrors the right side), and last the corners. Returns
     * top+offset+10, where content should start.
     */
    private int drawFrame(Graphics g, int margin, int top, int offset, int bottom) {
        g.setClip(margin + frameImages[4].getWidth(), top + offset + frameImages[4].getHeight(), getWidth() - (margin + frameImages[4].getWidth()) - (margin + frameImages[4].getWidth()), bottom - (top + offset + frameImages[4].getHeight()));
        for (int px = margin + frameImages[4].getWidth(); px < getWidth() - (margin + frameImages[4].getWidth()); px += frameImages[4].getWidth()) {
            for (int py = top + offset + frameImages[4].getHeight(); py < bottom; py += frameImages[4].getHeight()) {
                g.drawRegion(frameImages[4], 0, 0, frameImages[4].getWidth(), frameImages[4].getHeight(), 0, px, py, 0);
            }
        }
        g.setClip(margin + frameImages[4].getWidth(), 0, getWidth() - (margin + frameImages[4].getWidth()) - (margin + frameImages[4].getWidth()), 800);
        for (int px = margin + frameImages[3].getWidth(); px < getWidth() - (margin + frameImages[4].getWidth()); px += frameImages[3].getWidth()) {
            g.drawRegion(frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 3, px, top + offset, 0);
            g.drawRegion(frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 0, px, bottom, 0);
        }
        g.setClip(0, top + offset + frameImages[4].getHeight(), 800, bottom - (top + offset + frameImages[4].getHeight()));
        for (int py = top + offset + frameImages[1].getHeight(); py < bottom; py += frameImages[2].getHeight()) {
            g.drawRegion(frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 2, getWidth() - (margin + frameImages[4].getWidth()), py, 0);
            g.drawRegion(frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 0, margin, py, 0);
        }
        g.setClip(0, 0, 800, 800);
        g.drawImage(frameImages[0], margin, top + offset, 0);
        g.drawRegion(frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 2, getWidth() - (margin + frameImages[4].getWidth()), top + offset, 0);
        g.drawRegion(frameImages[2], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 2, getWidth() - (margin + frameImages[4].getWidth()), bottom, 0);
        g.drawImage(frameImages[2], margin, bottom, 0);
        return offset + (top + 10);
    }

    /**
     * Prepares a new match: clears the score, clock, phase and flags, builds 23 fresh actor
     * records (22 players then the ball) and places them for kick-off. matchLength is the length
     * of each period.
     */
    private void resetMatch() {
        aimTimer = 0;
        introStartTime = -1L;
        periodEnded = false;
        matchOver = false;
        extraTime = false;
        phase = 0;
        penaltyRound = 0;
        messageTimer = 0;
        matchElapsed = 0L;
        goals[1] = 0;
        goals[0] = 0;
        arrowPulse = 983040;
        showAimArrow = false;
        periodStarted = false;
        super.paused = false;
        resumeFlag = false;
        selectedIndex = 10;
        lastSelected = 255;
        pendingAction = 0;
        spriteCount = 0;
        kickoffTeam = 0;
        // Tournament matches keep the ends chosen in playMatch.
        if (!tournamentMode) {
            userSide = 1;
        }
        cameraX = 0;
        cameraY = 27262976;
        cursorX = 22020096;
        cursorY = 27262976;
        showMessage = false;
        // Each period lasts 150 s or 300 s of live play depending on the option.
        matchLength = GameOptions.shortMatches ? 150000 : 300000;
        setViewport(getWidth() + 16 + 15 >> 4 << 4, getHeight() + 16 + 15 >> 4 << 4);
        actors.removeAllElements();
        int n = 0;
        try {
            for (; n < 23; n++) {
                int[] actor = new int[16];
                actor[0] = n != 22 ? 0 : 1;
                actor[4] = 0;
                actors.addElement(actor);
            }
        } catch (Throwable e) {
        }
        playMusic(goalMusic, 1);
        placePlayers();
        System.gc();
        pendingAction = 0;
    }

    /**
     * currentValue 1 draws rows on the heading banner (checkbox image 4); any other value draws a
     * framed list with a team icon on each row and no checkbox.
     */
    private int drawMenuChoice(String[] items, boolean[] enabled, Graphics g, int x, int y, boolean centered, int currentValue, boolean highlighted, int labelKey) {
        return (currentValue == 1) ? drawMenuWrapped(items, enabled, g, x, y, centered, true, highlighted, false, true, false) : drawMenuWrapped(items, enabled, g, x, y, centered, false, highlighted, false, true, true);
    }

    /**
     * Plain list: no frame and no full panel; withCheckbox chooses checkbox rows.
     */
    private int drawMenuPlain(String[] items, boolean[] enabled, Graphics g, int x, int y, boolean centered, boolean withCheckbox, boolean highlighted, int labelKey) {
        return drawMenuWrapped(items, enabled, g, x, y, centered, withCheckbox, highlighted, false, false, false);
    }

    /**
     * Draws text rows around x and returns their height. Width is the widest row plus 5, plus
     * |extraWidth|, capped at the screen width less 30 for framed or full panels. Rows are
     * lineHeight+3 high, or the checkbox height+3 with checkboxes. A list taller than the screen
     * starts at menuScrollY and records menuHeight, and a row wider than the box is split at a
     * space.
     */
    private int drawMenuWrapped(String[] items, boolean[] enabled, Graphics g, int x, int y, boolean centered, boolean withCheckbox, boolean highlighted, boolean fullPanel, boolean highlightAll, boolean framed) {
        if (fullPanel) y = 30;
        int maxWidth = 0;
        int count = items.length;
        for (int n = 0; n < count; n++) {
            int itemW = textWidth(items[n], 0, items[n].length()) + 5;
            if (extraWidth != 0) {
                itemW += Math.abs(extraWidth);
            }
            if (itemW > maxWidth) {
                maxWidth = itemW;
            }
            // The cap is checked on every row, so one long row cannot push the box past the
            // screen.
            if ((framed || fullPanel) && maxWidth > getWidth() - 30) {
                maxWidth = getWidth() - 30;
            }
        }
        maxWidth += 4;
        // With checkboxes, text is centred vertically in the taller checkbox row through
        // textOffset.
        int rowHeight = super.lineHeight;
        int textOffset = 0;
        if (withCheckbox) {
            rowHeight = checkboxImages[0].getHeight();
            textOffset = checkboxImages[0].getHeight() / 2 - super.lineHeight / 2;
        }
        rowHeight += 3;
        int totalHeight = rowHeight * count;
        totalHeight--;
        if (framed) {
            drawFrame(g, 10, y, textOffset - 10, y + textOffset + totalHeight - 10);
        }
        if (fullPanel) {
            drawFrame(g, 10, y, textOffset, getHeight() - getHeight() / 5);
            g.setClip(10, y + frameImages[0].getHeight(), getWidth() - frameImages[4].getWidth() - 10, getHeight() - getHeight() / 5 - y - frameImages[0].getHeight());
        }
        // Over-tall lists are drawn from menuScrollY instead of y, and menuHeight records the
        // extent that run's scroll limit uses.
        if (totalHeight > getHeight() - (fullPanel ? getHeight() / 5 : 0)) {
            y = menuScrollY;
            if (fullPanel) {
                menuHeight = totalHeight + getHeight() / 5;
            } else {
                menuHeight = totalHeight;
            }
        } else if (fullPanel) {
            y += frameImages[0].getHeight();
        }
        // menuX is the box's left edge; a positive extraWidth moves it right while drawing, and
        // the shift is undone at the end.
        menuX = x - (maxWidth >> 1) + 1;
        if (extraWidth > 0) {
            menuX += extraWidth;
        }
        int centerX;
        if (extraWidth > 0) {
            centerX = x + 1 + extraWidth / 2;
        } else if (extraWidth < 0) {
            centerX = x + 1 + extraWidth / 2;
        } else {
            centerX = x + 1;
        }
        int drawnHeight = 0;
        int anchorX = x;
        int extraLines = 0;
        for (int n = 0; n < count; n++) {
            if (framed) {
                x = anchorX - textWidth(items[n], 0, items[n].length()) / 2;
            }
            // On the pause menu each row takes its own menuFlags entry instead of the single flag
            // passed in.
            if (super.screenId == 11) {
                highlighted = menuFlags[super.screenId][n];
            }
            // Image choice: 4 for banner rows, 2 or 3 when highlighted, 0 or 1 otherwise. enabled
            // is false on the cursor row, so images 1 and 3 mark the cursor.
            if (highlightAll && withCheckbox) {
                g.drawImage(checkboxImages[4], (getWidth() - checkboxImages[4].getWidth()) / 2, y + (rowHeight * n + 1), 0);
            } else if (withCheckbox && highlighted && (enabled == null || enabled[n])) {
                g.drawImage(checkboxImages[2], (getWidth() - checkboxImages[2].getWidth()) / 2, y + (rowHeight * n + 1), 0);
            } else if (withCheckbox && highlighted && !enabled[n]) {
                g.drawImage(checkboxImages[3], (getWidth() - checkboxImages[3].getWidth()) / 2, y + (rowHeight * n + 1), 0);
            } else if (withCheckbox && (enabled == null || enabled[n])) {
                g.drawImage(checkboxImages[0], (getWidth() - checkboxImages[0].getWidth()) / 2, y + (rowHeight * n + 1), 0);
            } else if (withCheckbox && !enabled[n]) {
                g.drawImage(checkboxImages[1], (getWidth() - checkboxImages[1].getWidth()) / 2, y + (rowHeight * n + 1), 0);
            }
            // The break is searched backward from the middle plus 4. The text after it goes on a
            // new row, and textOffset stays raised for every later row.
            if (textWidth(items[n], 0, items[n].length()) + 5 > maxWidth) {
                // too wide: break the line at a space near the middle
                for (int k = items[n].length() / 2 + 4; k >= 0; k--) {
                    if (items[n].charAt(k) == ' ') {
                        if (centered) {
                            drawText(items[n].substring(0, k), 12, centerX, y + rowHeight * n + 1 + textOffset, -1, -1, g);
                        } else {
                            drawText(items[n].substring(0, k), 9, x, y + rowHeight * n + 1 + textOffset, -1, -1, g);
                        }
                        if (framed) {
                            drawTeamIcon(rankOrder[(playerGroup << 2) + n], g, 25, y + rowHeight * n + 1 + textOffset + super.lineHeight / 2);
                            System.out.println("AAZAazazazaza   asdfffffffa");
                        }
                        // Both the row offset and menuHeight grow by a row, so scrolling and the
                        // returned height account for the wrap.
                        textOffset += rowHeight + 1;
                        extraLines += rowHeight + 1;
                        if (centered) {
                            drawText(items[n].substring(k, items[n].length()), 12, centerX, y + rowHeight * n + 1 + textOffset, -1, -1, g);
                        } else {
                            drawText(items[n].substring(k, items[n].length()), 9, x, y + rowHeight * n + 1 + textOffset, -1, -1, g);
                        }
                        menuHeight += rowHeight + 1;
                        break;
                    }
                }
            } else {
                if (centered) {
                    drawText(items[n], 12, centerX, y + rowHeight * n + 1 + textOffset, -1, -1, g);
                } else {
                    drawText(items[n], 9, x, y + rowHeight * n + 1 + textOffset, -1, -1, g);
                }
                if (framed) {
                    drawTeamIcon(rankOrder[(playerGroup << 2) + n], g, 25, y + rowHeight * n + 1 + textOffset + super.lineHeight / 2);
                }
            }
            // The returned height includes every extra wrapped row.
            drawnHeight = rowHeight * (n + 1) + extraLines;
        }
        if (extraWidth > 0) {
            menuX -= extraWidth;
        }
        extraWidth = 0;
        return drawnHeight;
    }

    /**
     * Draws a panel with the team's three ratings and a combined fourth row, one icon per point,
     * and returns the y below it.
     */
    private int drawTeamStats(int team, Graphics g, int x, int y) {
        int rowY = 0;
        int[] stats = new int[4];
        stats[0] = teamStats[(team << 2) + 1];
        stats[1] = teamStats[(team << 2) + 2];
        stats[2] = teamStats[(team << 2) + 3];
        // Example: ratings 4, 5 and 6 give (4+5+6+3)/3 = 6 icons on the fourth row.
        stats[3] = (teamStats[(team << 2) + 1] + teamStats[(team << 2) + 2] + teamStats[(team << 2) + 3] + 3) / 3;
        int headerHeight = super.lineHeight + 10;
        int lineY = drawFrame(g, 9, y, headerHeight, y + headerHeight + (super.lineHeight << 2));
        for (int stat = 0; stat < 4; stat++) {
            rowY = lineY;
            drawLabel(labels[stat + 48], -1, -1, false, false, false, 17, rowY, g);
            rowY++;
            for (int n = 0; n < stats[stat]; n++) {
                int iconX = x + (21 + statIcons[0].getWidth() * n);
                g.drawImage(statIcons[stat], iconX, rowY, 0);
            }
            lineY += super.lineHeight;
        }
        return rowY + super.lineHeight + 3;
    }

    /**
     * Places the icon with its vertical middle on y.
     */
    private void drawTeamIcon(int team, Graphics g, int x, int y) {
        g.drawImage(teamIcons[team], x, y - teamIcons[team].getHeight() / 2, 0);
    }

    /**
     * Draws the current menu screen. Screen 0 is a splash shown 3 s and 14 a title shown 5 s
     * before the main menu; 5 and 6 show the help and info text, 11 and 12 checkbox menus, and the
     * rest label lists from menuItems. It also eases scrollPos and draws the soft-key buttons and
     * labels, except on the splash and title.
     */
    private void drawMenus(Graphics g) {
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        int lastDrawn = 0;
        int firstDrawn = 99;
        int lastIndex = 0;
        int y = 10;
        switch (super.screenId) {
            case 0:
            case 14:
                scrollTarget = 0;
                scrollPos = 0;
                // The splash and title draw in screen coordinates, undoing any translation left by
                // the match view.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, getWidth(), getHeight());
                if (super.screenId == 0) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(splashImage, width / 2 - splashImage.getWidth() / 2, height / 2 - splashImage.getHeight() / 2, 0);
                    // After 3 s the splash hands over to the title, and introStartTime restarts as
                    // the title's clock.
                    if (System.currentTimeMillis() - introStartTime > 3000L) {
                        super.screenId = 14;
                        menuScrollY = 0;
                        introStartTime = System.currentTimeMillis();
                        return;
                    }
                    break;
                }
                // titleImage is released after its first showing, so later visits to screen 14
                // show the background centred on black instead.
                if (titleImage == null) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x000000);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(backgroundImage, getWidth() - backgroundImage.getWidth() >> 1, getHeight() - backgroundImage.getHeight() >> 1, 0);
                } else {
                    g.drawImage(titleImage, 0, 0, 0);
                }
                // After 5 s the title frees its image and opens the main menu.
                if (System.currentTimeMillis() - introStartTime > 5000L) {
                    scrollTarget = 0;
                    scrollPos = 0;
                    introStartTime = -1L;
                    titleImage = null;
                    System.gc();
                    returnToMenu();
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 15:
            case 16:
            case 17: {
                int itemHeight = 0;
                if (super.screenId == 1) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    // The main menu draws the background picture at the top and starts its list
                    // below it.
                    g.drawImage(backgroundImage, getWidth() - backgroundImage.getWidth() >> 1, 10, 0);
                    y = 10 + backgroundImage.getHeight();
                }
                for (int item = 0; item < menuItems[super.screenId].length; item++) {
                    if (item == menuFirst) {
                        y += 10;
                    }
                    int labelId;
                    // From roundStage 4 on, label 60 becomes 61, 62 and so on to name the knockout
                    // round.
                    if ((labelId = menuItems[super.screenId][item]) == 60 && roundStage > 3) {
                        labelId += roundStage - 3;
                    }
                    if (labelId == 31 && roundStage == -1) {
                        continue;
                    }
                    int team = -1;
                    String[] lines = new String[1];
                    boolean[] enabled = new boolean[1];
                    // firstDrawn is the first row at a positive y; the scroll arrows and
                    // scrollTarget use it.
                    if (y > 0 && item < firstDrawn) {
                        firstDrawn = item;
                    }
                    // Option rows append their current value: labels 26/27 for sound, 28/29 for
                    // match length.
                    if ((super.screenId == 4 || super.screenId == 15) && item == 1) {
                        lines[0] = labels[labelId] + (GameOptions.soundOn ? labels[26] : labels[27]);
                    } else if ((super.screenId == 4 || super.screenId == 15) && item == 2) {
                        lines[0] = labels[labelId] + (GameOptions.shortMatches ? labels[28] : labels[29]);
                    } else if ((super.screenId == 4 || super.screenId == 15) && item == 3) {
                        // Language names are consecutive labels starting at the row's id, 52 on
                        // screens 4 and 15.
                        lines[0] = labels[labelId + super.languageIndex];
                    } else if (labelId == -1) {
                        team = teamIndex[0];
                        lines[0] = teamNames[team];
                        extraWidth = markerWidth;
                    } else if (labelId == -2) {
                        team = teamIndex[1];
                        lines[0] = teamNames[team];
                        extraWidth = markerWidth;
                    } else if (labelId == -11 || labelId == -12) {
                        if (++tickerOffset >= 48) {
                            tickerOffset = 0;
                        }
                    } else if (labelId == -30) {
                        // Builds the user's group as four rows from rankOrder: names only before
                        // any matchday (roundStage 0), otherwise points, labels[34] and the name.
                        lines = new String[4];
                        enabled = new boolean[4];
                        y += 10;
                        for (int row = 0; row < 4; row++) {
                            team = rankOrder[(playerGroup << 2) + row];
                            if (roundStage == 0) {
                                lines[row] = teamNames[team];
                                extraWidth = markerWidth;
                            } else {
                                lines[row] = "" + points[team] + labels[34] + teamNames[team];
                                extraWidth = markerWidth;
                            }
                            enabled[row] = true;
                        }
                    } else {
                        lines[0] = labels[labelId];
                    }
                    // False on the cursor row; drawMenuWrapped uses it to pick the cursor checkbox
                    // images.
                    enabled[0] = menuCursor != item;
                    // Stat panels are drawn from a quarter of the screen height, and the running y
                    // jumps to below the panel.
                    if (labelId == -11) {
                        y = drawTeamStats(teamIndex[0], g, width >> 1, getHeight() / 4);
                    } else if (labelId == -12) {
                        y = drawTeamStats(teamIndex[1], g, width >> 1, getHeight() / 4);
                    } else if (y < height - 3) {
                        // On screen 8 the round title gets its own frame.
                        if (super.screenId == 8 && labelId >= 60) {
                            drawFrame(g, 10, y, 0, y + (super.lineHeight << 2) + 10);
                            y += 5;
                        }
                        // The group table uses the framed style, headings other than the main
                        // menu's use the banner style, and everything else is a plain list.
                        if (labelId == -30) {
                            itemHeight = drawMenuChoice(lines, enabled, g, width >> 1, y, labelId != -30, 2, menuFlags[super.screenId][item], item);
                        } else if (item == 0 && super.screenId != 1) {
                            itemHeight = drawMenuChoice(lines, enabled, g, width >> 1, y, labelId != -30, 1, menuFlags[super.screenId][item], item);
                        } else if ((super.screenId == 1 && item != 0) || super.screenId != 1) {
                            itemHeight = drawMenuPlain(lines, enabled, g, width >> 1, y, labelId != -30,
                                    item == 0 ? false : lines.length > 1 ? false : item >= menuFirst, menuFlags[super.screenId][item], item);
                        }
                        y += itemHeight;
                        lastIndex = menuItems[super.screenId].length - 1;
                        if (item > lastDrawn) {
                            lastDrawn = item;
                        }
                        if (super.screenId == 1 && item == 0) {
                            continue;
                        }
                    }
                    // y has already moved past the row, so itemHeight is subtracted back. Heading
                    // icons sit half a line down and checkbox row icons a full line down.
                    if (labelId != -30 && team >= 0) {
                        if (item < menuFirst) {
                            drawTeamIcon(team, g, menuX + 2, y + super.lineHeight / 2 - itemHeight);
                        } else {
                            drawTeamIcon(team, g, menuX + 2, y + super.lineHeight - itemHeight);
                        }
                    }
                }
                // Blue quarter-circle hints in the top or bottom corners show that rows are hidden
                // above or below.
                if (firstDrawn > 0) {
                    g.setColor(0x399CEF);
                    g.fillArc(0, -10, 20, 20, 245, 50);
                    g.fillArc(width - 20 - 1, -10, 20, 20, 245, 50);
                }
                if (lastDrawn < lastIndex) {
                    g.setColor(0x399CEF);
                    g.fillArc(0, height - 11, 20, 20, 65, 50);
                    g.fillArc(width - 20 - 1, height - 11, 20, 20, 65, 50);
                }
                break;
            }
            case 5: {
                int top;
                // Help text is centred vertically when it fits; otherwise it starts 10 px down and
                // scrolls with menuScrollY.
                if (helpLines.length * (super.lineHeight + 3) > getHeight()) {
                    top = 10;
                } else {
                    top = getHeight() - helpLines.length * super.lineHeight >> 1;
                }
                drawMenuWrapped(helpLines, null, g, width >> 1, top, true, false, false, true, false, false);
                break;
            }
            case 6: {
                int top;
                if (infoLines.length * (super.lineHeight + 3) > getHeight()) {
                    top = 10 + super.lineHeight;
                } else {
                    top = getHeight() - infoLines.length * super.lineHeight >> 1;
                }
                drawMenuWrapped(infoLines, null, g, width >> 1, top, true, false, false, true, false, false);
                break;
            }
            case 11:
            case 12: {
                String[] items = new String[menuItems[super.screenId].length];
                boolean[] enabled = new boolean[menuItems[super.screenId].length];
                int n;
                for (n = 0; n < menuItems[super.screenId].length; n++) {
                    items[n] = labels[menuItems[super.screenId][n]];
                    // The formation row (label 43) also shows the current formation name from
                    // labels 44-47.
                    if (menuItems[super.screenId][n] == 43) {
                        items[n] = items[n] + labels[44 + teamFormations[teamIndex[0]]];
                    }
                    enabled[n] = menuCursor != n;
                }
                // The list is centred vertically using the checkbox height for each row.
                drawMenuPlain(items, enabled, g, width >> 1, getHeight() - (items.length * checkboxImages[0].getHeight() + 3) >> 1, true, true, false, n);
                break;
            }
            default:
                break;
        }
        // scrollPos moves up to 4 toward scrollTarget each frame; only once they agree does
        // scrollTarget step by 10 to bring the cursor row back into view.
        if (scrollPos < scrollTarget) {
            scrollPos += 2;
            if (scrollPos < scrollTarget) {
                scrollPos += 2;
            }
        } else if (scrollPos > scrollTarget) {
            scrollPos -= 2;
            if (scrollPos > scrollTarget) {
                scrollPos -= 2;
            }
        } else {
            if (menuCursor > lastDrawn) {
                scrollTarget -= 10;
            }
            if (menuCursor < firstDrawn) {
                scrollTarget += 10;
            }
        }
        // The left button is hidden on the help and info screens (5, 6), and the right button on
        // screen 15.
        if (super.screenId != 14 && super.screenId != 0) {
            g.setClip(0, 0, 800, 800);
            if (super.screenId != 6 && super.screenId != 5) {
                g.drawImage(softKeyImages[0], 2, getHeight() - softKeyImages[0].getHeight() - 1, 0);
            }
            if (super.screenId != 15) {
                g.drawImage(softKeyImages[1], getWidth() - softKeyImages[1].getWidth() - 2, getHeight() - softKeyImages[1].getHeight() - 1, 0);
            }
            String leftLabel = labels[0];
            String rightLabel = labels[1];
            // Screens 1 and 11 show labels[8] on the right; the confirmation screens 16 and 17
            // show labels 58 and 59.
            if (super.screenId == 1 || super.screenId == 11) {
                rightLabel = labels[8];
            }
            if (super.screenId == 17 || super.screenId == 16) {
                leftLabel = labels[58];
                rightLabel = labels[59];
            }
            // Labels are centred in the button images, vertically by half a line.
            int textY = getHeight() - softKeyImages[0].getHeight() / 2 - 1 - super.lineHeight / 2;
            int leftX = 2 + softKeyImages[1].getWidth() / 2 - textWidth(leftLabel, 0, leftLabel.length()) / 2;
            int rightX = getWidth() - softKeyImages[1].getWidth() - 2 + softKeyImages[1].getWidth() / 2 - textWidth(rightLabel, 0, rightLabel.length()) / 2;
            if (super.screenId != 6 && super.screenId != 5) {
                drawText(leftLabel, 0, leftX, textY, -1, -1, g);
            }
            if (super.screenId != 15) {
                drawText(rightLabel, 0, rightX, textY, -1, -1, g);
            }
        }
    }

    /**
     * Paints one frame. In a match (gameState 1 or more) it draws the pitch from the camera,
     * goals, actors, aim aids, messages and scoreboard; in the menus it parks the camera and calls
     * drawMenus. While paused the menu is drawn over the match. Exceptions while drawing are
     * swallowed, and frameDelta is measured at the end.
     */
    public final void renderFrame(Graphics g) {
        renderQueue.removeAllElements();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        try {
            if (super.gameState >= 1) {
                setCamera(cameraX >> 16, cameraY >> 16);
                // Goal images are drawn both before and after the actors, so they overlap players.
                // Anchors 33 (HCENTER|BOTTOM) and 17 (HCENTER|TOP) hang them off the goal lines at
                // y 81 and 751 around x 336.
                g.drawImage(topGoalImage, 22020096 - cameraX >> 16, (5308416 - cameraY >> 16) + 8, 33);
                g.drawImage(bottomGoalImage, 22020096 - cameraX >> 16, (49217536 - cameraY >> 16) - 24, 17);
                // The yellow ellipse marks nearestHomeIdx unless it is a keeper or unset.
                if (nearestHomeIdx != 255 && nearestHomeIdx != 0 && nearestHomeIdx != 11) {
                    int[] player = (int[]) actors.elementAt(nearestHomeIdx);
                    g.setColor(0xffff00);
                    g.fillArc((player[1] - cameraX >> 16) - 7, player[2] - cameraY >> 16, 15, 10, 0, 360);
                }
                // Locked with the copy in run, so a half-sorted array is never drawn.
                synchronized (sprites) {
                    int ballSprite = -1;
                    for (int j = 0; j < spriteCount; j++) {
                        int[] actor;
                        if ((actor = (int[]) sprites[j])[0] == 1) {
                            ballSprite = j;
                            drawSprite(99, (actor[1] - cameraX >> 16) + 1, (actor[2] - cameraY >> 16) + 1);
                            // The ball is lifted by ballHeight pixels, and its shadow stays on
                            // the ground.
                            drawSprite(actor[3], actor[1] - cameraX >> 16, (actor[2] - cameraY >> 16) - ballHeight);
                        } else {
                            int x1 = actor[1] - cameraX >> 16;
                            int y1 = actor[2] - cameraY >> 16;
                            int distance = 0;
                            // off-screen player: draw a small team-colored marker at the edge
                            if (drawSprite(actor[3], x1, y1) < 0 && Math.abs(actor[3]) < 64) {
                                // distance sums how far past each edge the player is, and the
                                // marker is clamped onto the edge. Sizes: under 42 px 6, 64 px
                                // 256/64 = 4, over 256 px none.
                                if (x1 < 0) {
                                    distance = 0 - x1;
                                    x1 = 0;
                                }
                                if (x1 >= width) {
                                    distance += x1 - width;
                                }
                                if (y1 < 0) {
                                    distance -= y1;
                                    y1 = 0;
                                }
                                if (y1 >= height) {
                                    distance += y1 - height;
                                }
                                // A negative return from drawSprite is treated as not drawn;
                                // Math.abs(actor[3]) < 64 limits markers to the two team banks,
                                // leaving out keepers and the ball.
                                int size;
                                if (distance > 256) {
                                    size = 0;
                                } else if (distance < 42) {
                                    size = 6;
                                } else {
                                    size = 256 / distance;
                                }
                                if (x1 >= width) {
                                    x1 = width - size;
                                }
                                if (y1 >= height) {
                                    y1 = height - size;
                                }
                                if (size > 0) {
                                    g.setColor(0x0);
                                    g.drawRect(x1 - 1, y1 - 1, size + 1, size + 1);
                                    // Ids below 32 are team 0's bank; the marker uses the first
                                    // colour triple of the team's current kit.
                                    if (Math.abs(actor[3]) < 32) {
                                        g.setColor(kitColors[teamIndex[0] * 12 + kitOffset[0]], kitColors[teamIndex[0] * 12 + kitOffset[0] + 1], kitColors[teamIndex[0] * 12 + kitOffset[0] + 2]);
                                    } else {
                                        g.setColor(kitColors[teamIndex[1] * 12 + kitOffset[1]], kitColors[teamIndex[1] * 12 + kitOffset[1] + 1], kitColors[teamIndex[1] * 12 + kitOffset[1] + 2]);
                                    }
                                    g.fillRect(x1, y1, size, size);
                                }
                            }
                        }
                    }
                    g.drawImage(topGoalImage, 22020096 - cameraX >> 16, (5308416 - cameraY >> 16) + 8, 33);
                    g.drawImage(bottomGoalImage, 22020096 - cameraX >> 16, (49217536 - cameraY >> 16) - 24, 17);
                    // A ball 15 px or more up is drawn once more after the goals so it passes over
                    // them.
                    if (ballHeight >= 15 && ballSprite >= 0) {
                        int[] ball = (int[]) sprites[ballSprite];
                        drawSprite(ball[3], ball[1] - cameraX >> 16, (ball[2] - cameraY >> 16) - ballHeight);
                    }
                }
                // The arrow arc sits 40 px minus arrowPulse above the aim point: 25 px when
                // arrowPulse is 15 px, down to 11 px near 29.
                if (showAimArrow) {
                    drawSprite(99, ballX - cameraX >> 16, ballY - cameraY >> 16);
                    g.setColor(0xFF0000);
                    g.fillArc((ballX - cameraX >> 16) - 10, ballY - cameraY - (2621440 - arrowPulse) >> 16, 20, 20, 45, 90);
                    g.setColor(0xFF8888);
                    g.fillArc((ballX - cameraX >> 16) - 10, ballY - cameraY - (2621440 - arrowPulse) >> 16, 20, 20, 45, 45);
                    g.drawArc((ballX - cameraX >> 16) - 10, ballY - cameraY - (2621440 - arrowPulse) >> 16, 20, 20, 45, 90);
                }
                // Curl bar centred at the bottom of the screen: 6 px per aimOffset step, to the
                // right for positive values.
                if (aiming) {
                    g.setColor(0xFF0000);
                    g.fillRect((width >> 1) - 2, height - 6, 4, 4);
                    g.setColor(0);
                    g.drawRect((width >> 1) - 3, height - 3, 5, 5);
                    g.setColor(0xFF8888);
                    if (aimOffset > 0) {
                        g.fillRect((width >> 1) + 2, height - 5, aimOffset * 6, 2);
                    } else if (aimOffset < 0) {
                        g.fillRect((width >> 1) - 2 + aimOffset * 6, height - 5, -aimOffset * 6, 2);
                    }
                }
                String[] messageLines = new String[1];
                boolean[] enabled = {true, true};
                // Message by state: 1 kick-off or period end, 3 keeper in possession, 4-5 corner,
                // 6 throw-in, 7 free kick, 8 penalty; with matchOver the team names and score.
                // Other states drop the message.
                if (showMessage) {
                    if (matchOver) {
                        messageLines = new String[2];
                        messageLines[0] = teamNames[teamIndex[0]] + " - " + teamNames[teamIndex[1]];
                        messageLines[1] = goals[0] + " - " + goals[1];
                    } else {
                        switch (super.gameState) {
                            case 1:
                                // At a period end the text follows phase: labels[14] after phase
                                // 3, labels[11] after phase 1, labels[22] otherwise; labels[21] is
                                // the plain kick-off text.
                                if (!periodEnded) {
                                    messageLines[0] = labels[21];
                                    break;
                                }
                                if (phase > 3) {
                                    messageLines[0] = labels[14];
                                    break;
                                }
                                if (phase > 1) {
                                    messageLines[0] = labels[11];
                                    break;
                                }
                                messageLines[0] = labels[22];
                                break;
                            case 3:
                                messageLines[0] = labels[19];
                                break;
                            case 4:
                            case 5:
                                messageLines[0] = labels[20];
                                break;
                            case 6:
                                messageLines[0] = labels[23];
                                break;
                            case 7:
                                messageLines[0] = labels[17];
                                break;
                            case 8:
                                messageLines[0] = labels[18];
                                break;
                            default:
                                showMessage = false;
                                break;
                        }
                    }
                    if (messageLines[0] != null) {
                        drawMenuPlain(messageLines, enabled, g, width >> 1, height >> 1, true, false, false, 0);
                    }
                    // The timer is loaded and counted down here, but the message is ended only
                    // through lastActionTime below.
                    if (messageTimer == 0) {
                        messageTimer = 1500;
                    }
                    if (!matchOver) {
                        messageTimer = (int) (messageTimer - frameDelta);
                    }
                    // Ending a message also clears periodEnded and any pending action, so a key
                    // pressed during it is not replayed.
                    if (System.currentTimeMillis() - lastActionTime > 1500L) {
                        messageTimer = 0;
                        showMessage = false;
                        periodEnded = false;
                        actionCode = 0;
                    }
                }
                // The scoreboard shows when paused, with a message, or on screens wider than 150
                // px; it uses the first three letters of each team name.
                if (super.paused || showMessage || width > 150) {
                    String[] clockLines = new String[1];
                    int textY = 5 + clockImage.getHeight() / 2 - super.lineHeight / 2;
                    clockLines[0] = teamNames[teamIndex[0]].substring(0, 3) + " " + goals[0] + "-" + goals[1] + " " + teamNames[teamIndex[1]].substring(0, 3);
                    extraWidth = markerWidth;
                    drawMenuPlain(clockLines, enabled, g, 8, textY, false, false, false, 0);
                    // Elapsed seconds are scaled so matchLength spans 45 minutes. Example: 75 s
                    // into a 150000 ms period gives 75*2700/150/60 = 22. The shorter extra-time
                    // period still reaches 45, and /3 makes it 15. Later phases add 45, 90, 105,
                    // and 120 with penalties.
                    long minute = matchElapsed / 1000L * 2700L / (matchLength / 1000) / 60L;
                    if (extraTime) {
                        minute /= 3L;
                    }
                    if (phase > 0) {
                        minute += 45L;
                        if (extraTime) {
                            if (phase > 1) {
                                minute += 45L;
                            }
                            if (phase > 2) {
                                minute += 15L;
                            }
                            if (penaltyMode) {
                                minute += 15L;
                            }
                        }
                    }
                    clockLines[0] = minute + ":00";
                    int clockWidth = textWidth(clockLines[0], 0, clockLines[0].length());
                    g.drawImage(clockImage, width - clockImage.getWidth() - 5, 5, 0);
                    drawMenuPlain(clockLines, enabled, g, width - 5 - clockImage.getWidth() / 2 - clockWidth / 2, textY, false, false, false, 0);
                }
                g.drawRegion(super.scrollImage, super.scrollImage.getWidth() / 2, super.scrollImage.getHeight() - super.scrollImage.getHeight() / 4, super.scrollImage.getWidth() / 2, super.scrollImage.getHeight() / 4, 0, getWidth() - super.scrollImage.getWidth() / 2 - 10, getHeight() - super.scrollImage.getHeight() / 4 - 10, 0);
                if (super.countdown > 0) {
                    g.drawRegion(super.scrollImage, 0, super.scrollImage.getHeight() / 4, super.scrollImage.getWidth() / 2, super.scrollImage.getHeight() / 4, 0, 10, getHeight() - super.scrollImage.getHeight() / 4 - 10, 0);
                }
            } else if (super.gameState == 0) {
                cameraX = 22020096 - (screenWidthFixed >> 1);
                cameraY = 27262976 - (screenHeightFixed >> 1);
                setCamera(cameraX >> 16, cameraY >> 16);
                g.setClip(0, 0, getWidth(), getHeight());
                drawMenus(g);
            }
            if (super.paused) {
                g.setClip(0, 0, getWidth(), getHeight());
                drawMenus(g);
            }
        } catch (Exception e) {
        }
        if (!super.paused) {
            frameDelta = System.currentTimeMillis() - frameStart;
            if (frameDelta == 0L) {
                frameDelta = 1L;
                return;
            }
        } else {
            frameDelta = 0L;
        }
    }

    public final void run() {
        while (true) {
            frameStart = System.currentTimeMillis();
            for (int n = 0; n < 11; n++) {
                if (sprintBonus[n] > 0) {
                    sprintBonus[n] /= 5;
                }
            }
            try {
                if (super.gameState >= 1 && !showMessage && super.countdown == 0 && !showAimArrow && !super.paused) {
                    if (introStartTime != -1L) {
                        matchElapsed += System.currentTimeMillis() - introStartTime;
                    }
                    introStartTime = System.currentTimeMillis();
                } else if (super.gameState >= 1) {
                    introStartTime = System.currentTimeMillis();
                }
                if (super.gameState == 0 || super.paused) {
                    if (++blinkCounter >= 5) {
                        blinkCounter = 0;
                        blinkState = !blinkState;
                    }
                    if (pendingAction == -1) {
                        if (super.screenId == 1 && roundStage == -1 && menuCursor == 3) {
                            menuCursor = 1;
                        } else {
                            menuCursor = menuCursor > menuFirst ? menuCursor - 1 : menuItems[super.screenId].length - 1;
                            actionCode = 0;
                            pendingAction = 0;
                            if (menuScrollY + 10 < 10 + (super.lineHeight << 1)) {
                                menuScrollY += 10;
                            } else {
                                menuScrollY = 10 + (super.lineHeight << 1);
                            }
                        }
                    } else if (pendingAction == -2) {
                        if (super.screenId == 1 && roundStage == -1 && menuCursor == 1) {
                            menuCursor = 3;
                        } else {
                            menuCursor = menuCursor < menuItems[super.screenId].length - 1 ? menuCursor + 1 : menuFirst;
                            actionCode = 0;
                            pendingAction = 0;
                            if (menuScrollY - 10 > getHeight() - menuHeight - 10) {
                                menuScrollY -= 10;
                            } else {
                                menuScrollY = getHeight() - menuHeight - 10;
                            }
                        }
                    } else if (pendingAction != -6 && pendingAction != -5 && pendingAction != '5') {
                        if (pendingAction == -7) {
                            switch (super.screenId) {
                                case 1:
                                    menuCursor = 1;
                                    super.screenId = 16;
                                    menuScrollY = 0;
                                    break;
                                case 2:
                                    menuCursor = 1;
                                    returnToMenu();
                                    menuScrollY = 0;
                                    break;
                                case 3:
                                    menuCursor = 1;
                                    returnToMenu();
                                    menuScrollY = 0;
                                    break;
                                case 4:
                                    menuCursor = 1;
                                    returnToMenu();
                                    menuScrollY = 0;
                                    break;
                                case 5:
                                case 9:
                                case 10:
                                case 14:
                                    menuCursor = 1;
                                    scrollTarget = 0;
                                    scrollPos = 0;
                                    returnToMenu();
                                    break;
                                case 6:
                                    menuCursor = 1;
                                    super.screenId = 4;
                                    menuScrollY = 0;
                                    break;
                                case 7:
                                    menuCursor = 1;
                                    returnToMenu();
                                    break;
                                case 8:
                                    menuCursor = 1;
                                    returnToMenu();
                                    break;
                                case 11:
                                    menuCursor = 1;
                                    super.screenId = 17;
                                    menuScrollY = 0;
                                    break;
                                case 13:
                                    menuCursor = 1;
                                    returnToMenu();
                                    break;
                                case 16:
                                    menuCursor = 1;
                                    scrollTarget = 0;
                                    scrollPos = 0;
                                    returnToMenu();
                                    break;
                                case 17:
                                    menuFirst = 0;
                                    menuCursor = 1;
                                    super.screenId = 11;
                                    actionCode = 0;
                                    pendingAction = 0;
                                    super.paused = true;
                                    break;
                                default:
                                    break;
                            }
                        } else if (pendingAction == -3 || pendingAction == -4) {
                            switch (super.screenId) {
                                case 2:
                                    switch (menuCursor) {
                                        case 2:
                                            if (pendingAction == -3) {
                                                teamIndex[0]--;
                                            } else {
                                                teamIndex[0]++;
                                            }
                                            if (teamIndex[0] >= teamCount) {
                                                teamIndex[0] = 0;
                                            }
                                            if (teamIndex[0] < 0) {
                                                teamIndex[0] = teamCount - 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (menuCursor) {
                                        case 2:
                                            if (pendingAction == -3) {
                                                teamIndex[1]--;
                                            } else {
                                                teamIndex[1]++;
                                            }
                                            if (teamIndex[1] >= teamCount) {
                                                teamIndex[1] = 0;
                                            }
                                            if (teamIndex[1] < 0) {
                                                teamIndex[1] = teamCount - 1;
                                            }
                                            if (teamIndex[1] == teamIndex[0]) {
                                                if (pendingAction == -3) {
                                                    teamIndex[1]--;
                                                } else {
                                                    teamIndex[1]++;
                                                }
                                                if (teamIndex[1] >= teamCount) {
                                                    teamIndex[1] = 0;
                                                }
                                                if (teamIndex[1] < 0) {
                                                    teamIndex[1] = teamCount - 1;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                case 15:
                                    switch (menuCursor) {
                                        case 1:
                                            GameOptions.soundOn = !GameOptions.soundOn;
                                            if (super.screenId == 4) {
                                                if (GameOptions.soundOn) {
                                                    if (super.gameState == 0) {
                                                        playMusic(menuMusic, 0);
                                                    }
                                                } else {
                                                    playMusic(-1, 0);
                                                }
                                            }
                                            break;
                                        case 2:
                                            GameOptions.shortMatches = !GameOptions.shortMatches;
                                            break;
                                        case 3:
                                            if (pendingAction == -4) {
                                                super.languageIndex++;
                                                if (super.languageIndex >= languageCount) {
                                                    super.languageIndex = 0;
                                                }
                                            } else {
                                                super.languageIndex--;
                                                if (super.languageIndex < 0) {
                                                    super.languageIndex = languageCount - 1;
                                                }
                                            }
                                            setLanguage(super.languageIndex);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 11:
                                    scrollTarget = 0;
                                    switch (menuCursor) {
                                        case 1:
                                            clearSprites();
                                            formationCoords[0] = null;
                                            System.gc();
                                            if (pendingAction == -3) {
                                                // Formation ids cycle 0-3. The formation table is
                                                // reloaded at once, so player targets use the new
                                                // shape.
                                                teamFormations[teamIndex[0]] = teamFormations[teamIndex[0]] > 0 ? (byte) (teamFormations[teamIndex[0]] - 1) : 3;
                                            } else {
                                                teamFormations[teamIndex[0]] = teamFormations[teamIndex[0]] < 3 ? (byte) (teamFormations[teamIndex[0]] + 1) : 0;
                                            }
                                            super.resources.open(formationFileNames[teamFormations[teamIndex[0]]] + ".tmr");
                                            formationCoords[0] = super.resources.readShorts();
                                            for (int n = 0; n < formationCoords[0].length; n++) {
                                                int px = formationCoords[0][n] - 40;
                                                formationCoords[0][n] = (short) (px * 540 / 544 + 66);
                                                n++;
                                                int py = formationCoords[0][n] - 40;
                                                formationCoords[0][n] = (short) (py * 670 / 640 + 81);
                                            }
                                            super.resources.release();
                                            System.gc();
                                            setViewport(getWidth() + 16 + 15 >> 4 << 4, getHeight() + 16 + 15 >> 4 << 4);
                                            System.gc();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            pendingAction = 0;
                            actionCode = 0;
                        }
                    } else {
                        int previousScreen = super.screenId;
                        menuScrollY = 10;
                        select:
                        switch (super.screenId) {
                            case 1:
                                if (playingSound >= 0) {
                                    playMusic(menuMusic, -1);
                                }
                                playingSound = -1;
                                scrollTarget = 0;
                                // Item 1 starts a tournament and item 3 a friendly.
                                tournamentMode = false;
                                switch (menuCursor) {
                                    case 1:
                                        tournamentMode = true;
                                        break;
                                    case 2:
                                        if (!GameOptions.writeRecord(false)) {
                                            returnToMenu();
                                            break select;
                                        }
                                        menuScrollY = 0;
                                        loadState();
                                        sortTable();
                                        if (roundStage < 4) {
                                            super.screenId = 7;
                                            menuFirst = 2;
                                            break select;
                                        }
                                        advanceRound();
                                        break select;
                                    case 3:
                                        break;
                                    case 4:
                                        super.screenId = 5;
                                        menuScrollY = 10 + (super.lineHeight << 1);
                                        break select;
                                    case 5:
                                        super.screenId = 4;
                                        menuScrollY = 0;
                                        break select;
                                    default:
                                        break select;
                                }
                                super.screenId = 2;
                                menuScrollY = 0;
                                menuFirst = 2;
                                break;
                            case 2:
                                if (pendingAction == -6) {
                                    scrollTarget = 0;
                                    if (tournamentMode) {
                                        int team = teamIndex[0];
                                        roundStage = 0;
                                        teamIndex[0] = team;
                                        for (int n = 0; n < teamCount; n++) {
                                            points[n] = 0;
                                        }
                                        for (int n = 0; n < teamCount; n++) {
                                            goalDiff[n] = 0;
                                        }
                                        for (int g = 0; g < 6; g++) {
                                            for (int r = 0; r < 3; r++) {
                                                for (int p = 0; p < 4; p++) {
                                                    for (int v = 0; v < 2; v++) {
                                                        groupResults[g][r][p][v] = -1;
                                                    }
                                                }
                                            }
                                        }
                                        for (int m = 0; m < 15; m++) {
                                            for (int p = 0; p < 2; p++) {
                                                for (int v = 0; v < 2; v++) {
                                                    bracket[m][p][v] = -1;
                                                }
                                            }
                                        }
                                        playerGroup = groupOf(team);
                                        sortTable();
                                        super.screenId = 13;
                                        menuFirst = 2;
                                        menuScrollY = 0;
                                        break;
                                    }
                                    super.screenId = 3;
                                    teamIndex[1] = teamIndex[0] + 1;
                                    if (teamIndex[1] >= teamCount) {
                                        teamIndex[1] = 0;
                                    }
                                    menuScrollY = 0;
                                    break;
                                }
                                teamIndex[0]++;
                                if (teamIndex[0] >= teamCount) {
                                    teamIndex[0] = 0;
                                }
                                break;
                            case 3:
                                if (pendingAction == -6) {
                                    GameOptions.inMatch = false;
                                    loadScreen(1);
                                    resetMatch();
                                    menuFirst = 0;
                                    menuCursor = 1;
                                    super.screenId = 11;
                                    menuScrollY = 0;
                                    break;
                                }
                                teamIndex[1]++;
                                if (teamIndex[1] >= teamCount) {
                                    teamIndex[1] = 0;
                                }
                                if (teamIndex[1] == teamIndex[0]) {
                                    teamIndex[1]++;
                                    if (teamIndex[1] >= teamCount) {
                                        teamIndex[1] = 0;
                                    }
                                }
                                break;
                            case 4:
                                switch (menuCursor) {
                                    case 1:
                                        if (GameOptions.soundOn = !GameOptions.soundOn) {
                                            if (super.gameState == 0) {
                                                playMusic(menuMusic, 0);
                                            }
                                            break;
                                        }
                                        playMusic(-1, 0);
                                        break;
                                    case 2:
                                        GameOptions.shortMatches = !GameOptions.shortMatches;
                                        break;
                                    case 3:
                                        super.languageIndex++;
                                        if (super.languageIndex >= languageCount) {
                                            super.languageIndex = 0;
                                        }
                                        setLanguage(super.languageIndex);
                                        break;
                                    case 4:
                                        super.screenId = 6;
                                        menuScrollY = 10 + (super.lineHeight << 1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                            case 9:
                            case 10:
                            case 14:
                                scrollTarget = 0;
                                scrollPos = 0;
                                returnToMenu();
                                break;
                            case 6:
                                super.screenId = 4;
                                menuScrollY = 0;
                                break;
                            case 7:
                                advanceRound();
                                menuScrollY = 0;
                                break;
                            case 8:
                                GameOptions.inMatch = false;
                                loadScreen(1);
                                resetMatch();
                                menuFirst = 0;
                                menuCursor = 1;
                                super.screenId = 11;
                                menuScrollY = 0;
                                break;
                            case 11:
                                scrollTarget = 0;
                                menuScrollY = 0;
                                switch (menuCursor) {
                                    case 0:
                                        super.paused = false;
                                        break;
                                    case 1:
                                        clearSprites();
                                        formationCoords[0] = null;
                                        System.gc();
                                        teamFormations[teamIndex[0]] = teamFormations[teamIndex[0]] < 3 ? (byte) (teamFormations[teamIndex[0]] + 1) : 0;
                                        super.resources.open(formationFileNames[teamFormations[teamIndex[0]]] + ".tmr");
                                        formationCoords[0] = super.resources.readShorts();
                                        for (int n = 0; n < formationCoords[0].length; n++) {
                                            int px = formationCoords[0][n] - 40;
                                            formationCoords[0][n] = (short) (px * 540 / 544 + 66);
                                            n++;
                                            int py = formationCoords[0][n] - 40;
                                            formationCoords[0][n] = (short) (py * 670 / 640 + 81);
                                        }
                                        super.resources.release();
                                        System.gc();
                                        setViewport(getWidth() + 16 + 15 >> 4 << 4, getHeight() + 16 + 15 >> 4 << 4);
                                        System.gc();
                                        break;
                                    case 2:
                                        super.screenId = 5;
                                        menuScrollY = 10 + (super.lineHeight << 1);
                                        menuFirst = 1;
                                        break;
                                    case 3:
                                        super.screenId = 4;
                                        menuFirst = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 13:
                                if (pendingAction == -6) {
                                    advanceRound();
                                } else if (pendingAction == -5) {
                                    for (int n = 0; n < teamCount; n++) {
                                        int other = randomBelow(teamCount);
                                        byte b = teamOrder[n];
                                        teamOrder[n] = teamOrder[other];
                                        teamOrder[other] = b;
                                    }
                                    playerGroup = groupOf(teamIndex[0]);
                                    sortTable();
                                }
                                menuScrollY = 0;
                                break;
                            case 15:
                                if (pendingAction != -6) {
                                    switch (menuCursor) {
                                        case 1:
                                            GameOptions.soundOn = !GameOptions.soundOn;
                                            break;
                                        case 2:
                                            GameOptions.shortMatches = !GameOptions.shortMatches;
                                            break;
                                        case 3:
                                            super.languageIndex++;
                                            if (super.languageIndex >= languageCount) {
                                                super.languageIndex = 0;
                                            }
                                            setLanguage(super.languageIndex);
                                            break;
                                        case 4:
                                            super.screenId = 6;
                                            menuScrollY = 10 + (super.lineHeight << 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                super.screenId = 0;
                                menuScrollY = 0;
                                introStartTime = System.currentTimeMillis();
                                break;
                            case 16: {
                                try {
                                    midlet.destroyApp(true);
                                    return;
                                } catch (MIDletStateChangeException e) {
                                    return;
                                }
                            }
                            case 17:
                                super.paused = false;
                                GameOptions.inMatch = true;
                                super.gameState = 0;
                                loadScreen(1);
                                playMusic(menuMusic, 0);
                                menuCursor = 1;
                                menuFirst = 1;
                                scrollTarget = 0;
                                scrollPos = 0;
                                returnToMenu();
                                break;
                            default:
                                break;
                        }
                        if (super.screenId != previousScreen) {
                            menuCursor = menuFirst;
                        }
                        pendingAction = 0;
                        actionCode = 0;
                    }
                    if (pendingAction != 0) {
                        switch (super.screenId) {
                            case 5:
                            case 9:
                            case 10:
                            case 14:
                                returnToMenu();
                                break;
                            default:
                                break;
                        }
                        pendingAction = 0;
                        actionCode = 0;
                    }
                    if (super.paused && super.screenId == 1) {
                        menuFirst = 0;
                        menuCursor = 0;
                        super.screenId = 11;
                    }
                }
                if (pendingAction == -7) {
                    menuFirst = 0;
                    menuCursor = 0;
                    super.screenId = 11;
                    actionCode = 0;
                    pendingAction = 0;
                    super.paused = true;
                }
                if (actionCode == 8 && (showMessage || super.countdown > 0)) {
                    forceMove = true;
                    pendingAction = 0;
                }
                super.resources.pause(0L);
                if (super.gameState >= 1 && !super.paused) {
                    if (actionCode == 8 && nearestHomeIdx != 255 && sprintBonus[nearestHomeIdx] == 0) {
                        sprintBonus[nearestHomeIdx] = 400000;
                        pendingAction = 0;
                        actionCode = 0;
                    }
                    int endChance;
                    if ((endChance = 100 - (int) (matchElapsed - matchLength)) < 1) {
                        endChance = 1;
                    }
                    if (matchElapsed >= matchLength) {
                        int[] ball = (int[]) actors.elementAt(22);
                        boolean canEndPeriod;
                        // the period only ends while the ball is in the half of the team not in possession
                        if (!penaltyMode) {
                            if (ball[2] > 27262976 && selectedPlayer / 11 != userSide) {
                                canEndPeriod = true;
                            } else if (ball[2] < 27262976 && selectedPlayer / 11 == userSide) {
                                canEndPeriod = true;
                            } else {
                                canEndPeriod = false;
                            }
                        } else {
                            canEndPeriod = false;
                        }
                        if (canEndPeriod && !showMessage && !showAimArrow && randomBelow(endChance) == 0) {
                            showMessage = true;
                            periodEnded = true;
                            matchElapsed = 0L;
                            userSide = userSide == 0 ? 1 : 0;
                            periodStarted = false;
                            selectedIndex = 10;
                            if (phase == 0) {
                                phase = 1;
                                playMusic(halfMusic, 1);
                                placePlayers();
                            } else if (phase == 1) {
                                phase = 2;
                                // A draw after normal time goes to extra time only in a knockout
                                // game (knockoutMatch false means a group match, which ends as a
                                // draw). Extra time periods are a third as long.
                                if (knockoutMatch && goals[0] == goals[1]) {
                                    extraTime = true;
                                    matchLength /= 3;
                                    playMusic(halfMusic, 1);
                                    placePlayers();
                                } else {
                                    matchOver = true;
                                    playMusic(penaltyMusic, 1);
                                }
                            } else if (phase >= 2) {
                                phase++;
                                if (goals[0] == goals[1]) {
                                    if (phase >= 4) {
                                        startPenalties(penaltyRound++);
                                    } else {
                                        placePlayers();
                                        playMusic(halfMusic, 1);
                                    }
                                } else {
                                    matchOver = true;
                                    playMusic(penaltyMusic, 1);
                                }
                            }
                        }
                    }
                    if (matchOver && !showMessage) {
                        if (tournamentMode) {
                            pairRows[0][1] = (byte) goals[0];
                            pairRows[1][1] = (byte) goals[1];
                            if (goals[0] == goals[1]) {
                                points[teamIndex[0]]++;
                                points[teamIndex[1]]++;
                            } else if (goals[0] > goals[1]) {
                                points[teamIndex[0]] += 3;
                            } else {
                                points[teamIndex[1]] += 3;
                            }
                            goalDiff[teamIndex[0]] += goals[0] - goals[1];
                            goalDiff[teamIndex[1]] += goals[1] - goals[0];
                            sortTable();
                        }
                        if (tournamentMode) {
                            super.paused = false;
                            GameOptions.inMatch = true;
                            scrollTarget = 0;
                            scrollPos = 0;
                            super.gameState = 0;
                            if (roundStage < 4) {
                                super.screenId = 7;
                                menuFirst = 2;
                                menuCursor = 2;
                            } else {
                                advanceRound();
                            }
                        } else {
                            super.paused = false;
                            GameOptions.inMatch = true;
                            super.gameState = 0;
                            loadScreen(1);
                            playMusic(menuMusic, 0);
                            super.screenId = 14;
                            menuCursor = 1;
                        }
                        pendingAction = 0;
                        actionCode = 0;
                    }
                    int moving = updateSimulation();
                    if (super.gameState == 1 && moving == 0 && super.countdown == 0) {
                        playMusic(gameMusic, 1);
                        periodStarted = true;
                        super.gameState++;
                    }
                    if (showAimArrow) {
                        if (aimTimer == 0) {
                            aimTimer = 120;
                        }
                        aimTimer--;
                        if (keysDown[0]) {
                            ballX -= 655360;
                        } else if (keysDown[1]) {
                            ballX += 655360;
                        }
                        if (keysDown[2]) {
                            ballY -= 655360;
                        } else if (keysDown[3]) {
                            ballY += 655360;
                        }
                        if (!showMessage && (actionCode == 6 || actionCode == 7 || aimTimer == 0)) {
                            cursorX = ballX;
                            cursorY = ballY;
                            pendingAction = 0;
                            actionCode = 0;
                            showAimArrow = false;
                        }
                        if (ballX < 0) {
                            ballX = 0;
                        } else if (ballX > 44040192) {
                            ballX = 44040192;
                        }
                        if (ballY < 0) {
                            ballY = 0;
                        } else if (ballY > 54525952) {
                            ballY = 54525952;
                        }
                        arrowPulse += (1966080 - arrowPulse) / 5;
                        if (arrowPulse >= 1900544) {
                            arrowPulse = 983040;
                        }
                    }
                    if (!showAimArrow && (super.gameState != 1 || super.countdown <= 50)) {
                        ballX = ((int[]) actors.elementAt(22))[1];
                        ballY = ((int[]) actors.elementAt(22))[2];
                    } else if (!showAimArrow) {
                        ballX = ((int[]) actors.elementAt(selectedIndex))[1];
                        ballY = ((int[]) actors.elementAt(selectedIndex))[2];
                    }
                    int dx = ballX - (cameraX + halfWidthFixed);
                    int dy = ballY - (cameraY + halfHeightFixed);
                    cameraX += dx / 3;
                    cameraY += dy / 3;
                    if (super.countdown > 0) {
                        super.countdown--;
                    }
                    if (cameraX < 0) {
                        cameraX = 0;
                    } else if (cameraX > (super.resources.mapWidth << 16) - screenWidthFixed) {
                        cameraX = (super.resources.mapWidth << 16) - screenWidthFixed;
                    }
                    if (cameraY < 0) {
                        cameraY = 0;
                    } else if (cameraY > (super.resources.mapHeight << 16) - screenHeightFixed) {
                        cameraY = (super.resources.mapHeight << 16) - screenHeightFixed;
                    }
                    // copy actors for drawing, sorted by y so nearer ones are drawn last
                    synchronized (sprites) {
                        actors.copyInto(sprites);
                        spriteCount = actors.size();
                        firstIdx = 0;
                        lastIdx = 11;
                        for (int a = 0; a < spriteCount; a++) {
                            for (int b = a + 1; b < spriteCount; b++) {
                                int[] sprite1 = (int[]) sprites[a];
                                int[] sprite2;
                                if ((sprite2 = (int[]) sprites[b])[2] < sprite1[2]) {
                                    sprites[a] = sprite2;
                                    sprites[b] = sprite1;
                                    if (a == firstIdx) {
                                        firstIdx = b;
                                    } else if (b == firstIdx) {
                                        firstIdx = a;
                                    }
                                    if (a == lastIdx) {
                                        lastIdx = b;
                                    } else if (b == lastIdx) {
                                        lastIdx = a;
                                    }
                                }
                            }
                        }
                    }
                }
                repaint();
                serviceRepaints();
                super.resources.pause(100L);
            } catch (Exception e) {
            }
        }
    }

    private void setFrame(int[] sprite, int frameIndex) {
        sprite[4] = frameIndex;
        sprite[5] = 0;
        sprite[3] = animFrames[sprite[0]][frameIndex][0];
        sprite[3] += sprite[15];
    }

    private long directionTo(long srcX, long srcY, long dstX, long dstY) {
        long dx = dstX - srcX;
        long dy = dstY - srcY;
        long length;
        if ((length = isqrt((dx * dx >> 16) + (dy * dy >> 16))) >> 16 > 0L) {
            dirVector[0] = (int) (dx / (length >> 16));
            dirVector[1] = (int) (dy / (length >> 16));
        } else {
            dirVector[1] = 0;
            dirVector[0] = 0;
        }
        return length;
    }

    private void moveBallTo(long tx, long ty, int speed, int frame, boolean keepSelection) {
        int[] ball = (int[]) actors.elementAt(22);
        long d;
        if ((d = directionTo(ball[1], ball[2], tx, ty)) >> 16 == 0L) {
            d = 65536L;
        } else if (d >= 18175317L) {
            d = 18175317L;
        }
        ball[6] = dirVector[0];
        ball[7] = dirVector[1];
        ball[8] = (int) isqrt(d << 1) + (speed << 16);
        if (d > 14417920L) {
            ball[10] = ball[9] = (ball[8] >> 16) - speed >> 1;
        } else {
            ball[9] = frame;
            ball[10] = frame;
        }
        lastTarget[0] = (int) tx;
        lastTarget[1] = (int) ty;
        activeSide = ((int[]) actors.elementAt(selectedPlayer))[13];
        selectedIndex = selectedPlayer;
        selectedPlayer = 255;
        if (keepSelection) {
            lastSelected = selectedIndex;
            return;
        }
        lastSelected = 255;
    }

    private boolean dashAtBall(int side) {
        int[] player = side == 0 ? (int[]) actors.elementAt(nearestHomeIdx) : (int[]) actors.elementAt(nearestAwayIdx);
        int[] ball = (int[]) actors.elementAt(22);
        if (directionTo(player[1], player[2], ball[1], ball[2]) > 6553600L) {
            return false;
        }
        player[10] = dirVector[0];
        player[11] = dirVector[1];
        player[12] = 655360;
        int dir = 0;
        int absX = Math.abs(dirVector[0]);
        int absY = Math.abs(dirVector[1]);
        if (absX <= 21845 && dirVector[1] < 0) {
            dir = 20;
        } else if (absX <= 21845 && dirVector[1] > 0) {
            dir = 16;
        } else if (absY <= 21845 && dirVector[0] < 0) {
            dir = 18;
        } else if (absY <= 21845 && dirVector[0] > 0) {
            dir = 22;
        } else if (absX > 21845 && dirVector[1] > 0 && dirVector[0] > 0) {
            dir = 23;
        } else if (absX > 21845 && dirVector[1] < 0 && dirVector[0] > 0) {
            dir = 21;
        } else if (absX > 21845 && dirVector[1] > 0 && dirVector[0] < 0) {
            dir = 17;
        } else if (absX > 21845 && dirVector[1] < 0 && dirVector[0] < 0) {
            dir = 19;
        }
        setFrame(player, dir);
        playMusic(pendingMusic, 1);
        return true;
    }

    private boolean performAction() {
        if (selectedPlayer == 255) {
            return false;
        }
        int[] sel = (int[]) actors.elementAt(selectedPlayer);
        int dir = setDirectionVector(sel[4]);
        int cell;
        int attackCell = cell = cellIndex(sel);
        if (sel[13] == userSide) {
            attackCell = 11 - cell;
        }
        int facingGoal = 0;
        if (sel[13] != userSide && dir > 2 && dir < 6 || sel[13] == userSide && (dir < 2 || dir > 6)) {
            facingGoal = 1;
        }
        int cellMate;
        if (sel[13] != userSide) {
            cellMate = findPlayerOfCell(sel[13], 1, selectedPlayer);
        } else {
            cellMate = findPlayerOfCell(sel[13], 10, selectedPlayer);
        }
        if (attackCell != 0 && attackCell != 2 || cellMate == 255 || sel[1] >= 9830400 && sel[1] <= 34209792) {
            int target;
            if ((target = nearestInDirection(selectedPlayer, dir)) == 255 && facingGoal == 1 && (sel[2] < 14417920 && userSide != sel[13] || sel[2] > 40108032 && userSide == sel[13])) {
                if (userSide == sel[13]) {
                    if (selectedPlayer < 11) {
                        aiming = true;
                        aimOffset = 0;
                        moveBallTo(sel[1] + dirVector[0] * (54525952 - sel[2]), 54525952L, 8, 4 + randomBelow(3), false);
                    } else {
                        moveBallTo(22020096 - (90 - (teamBoost(40, 1, 1) >> 1) << 16) + (randomBelow(180 - teamBoost(40, 1, 1)) << 16), 54525952L, 8, 4 + randomBelow(3), false);
                    }
                } else if (selectedPlayer < 11) {
                    aiming = true;
                    aimOffset = 0;
                    moveBallTo(sel[1] + dirVector[0] * sel[2], 0L, 8, 4 + randomBelow(3), false);
                } else {
                    moveBallTo(22020096 - (90 - (teamBoost(40, 1, 1) >> 1) << 16) + (randomBelow(180 - teamBoost(40, 1, 1)) << 16), 0L, 8, 4 + randomBelow(3), false);
                }
            } else if (target != 255) {
                int[] receiver = (int[]) actors.elementAt(target);
                moveBallTo(receiver[1], receiver[2], 2, 0, false);
            } else {
                moveBallTo(sel[1] + dirVector[0] * 5242880, sel[2] + dirVector[1] * 5242880, 2, 0, false);
            }
            if (dir == 2 || dir == 6) {
                aiming = false;
            }
            return true;
        }
        int[] receiver = (int[]) actors.elementAt(cellMate);
        moveBallTo(receiver[1], receiver[2], 2, 5, false);
        return true;
    }

    private static int squaredDistance(int x1, int y1, int x2, int y2) {
        return (x2 - x1 >> 16) * (x2 - x1 >> 16) + (y2 - y1 >> 16) * (y2 - y1 >> 16);
    }

    private static int cellIndex(int[] p) {
        return (p[1] >> 16) / 224 + ((p[2] >> 16) / 208) * 3;
    }

    /**
     * Returns the actor index of a teammate in the cell, or 255. excludeIdx is an actor index too.
     */
    private int findPlayerOfCell(int side, int cell, int excludeIdx) {
        for (int n = 0; n < 11; n++) {
            int[] p = (int[]) actors.elementAt(n + side * 11);
            if (n + side * 11 != excludeIdx && p[14] == cell) {
                return n + side * 11;
            }
        }
        return 255;
    }

    private int findNearestX(int side, int excludeIdx, int x, int y, int xSign) {
        int bestDist = 16777215;
        int bestIdx = 255;
        for (int n = 0; n < 22; n++) {
            int[] p;
            if ((p = (int[]) actors.elementAt(n))[13] == side && n != excludeIdx && (xSign != 1 || x <= p[1])
                    && (xSign != -1 || x >= p[1])) {
                int dist = Math.abs(x - p[1]);
                if (p[2] > y - dist && p[2] < y + dist && dist < bestDist) {
                    bestDist = dist;
                    bestIdx = n;
                }
            }
        }
        return bestIdx;
    }

    private int nearestInDirection(int idx, int dirIdx) {
        int[] p = (int[]) actors.elementAt(idx);
        if (dirIdx == 0) {
            return findNearestY(p[13], idx, p[1], p[2], 1);
        }
        if (dirIdx == 1) {
            return findNearestManhattan(p[13], idx, p[1], p[2], -1, 1);
        }
        if (dirIdx == 7) {
            return findNearestManhattan(p[13], idx, p[1], p[2], 1, 1);
        }
        if (dirIdx == 4) {
            return findNearestY(p[13], idx, p[1], p[2], -1);
        }
        if (dirIdx == 3) {
            return findNearestManhattan(p[13], idx, p[1], p[2], -1, -1);
        }
        if (dirIdx == 5) {
            return findNearestManhattan(p[13], idx, p[1], p[2], 1, -1);
        }
        if (dirIdx == 2) {
            return findNearestX(p[13], idx, p[1], p[2], -1);
        }
        if (dirIdx == 6) {
            return findNearestX(p[13], idx, p[1], p[2], 1);
        }
        return 255;
    }

    private int findNearestY(int side, int excludeIdx, int x, int y, int ySign) {
        int bestDist = 16777215;
        int bestIdx = 255;
        for (int i = 0; i < 22; i++) {
            int[] other;
            if ((other = (int[]) actors.elementAt(i))[13] == side && i != excludeIdx && (ySign != 1 || y <= other[2])
                    && (ySign != -1 || y >= other[2])) {
                int dist = Math.abs(y - other[2]);
                if (other[1] > x - dist && other[1] < x + dist && dist < bestDist) {
                    bestDist = dist;
                    bestIdx = i;
                }
            }
        }
        return bestIdx;
    }

    private int findNearestManhattan(int side, int excludeIdx, int x, int y, int xSign, int ySign) {
        int bestDist = 16777215;
        int bestIdx = 255;
        for (int i = 0; i < 22; i++) {
            int[] other;
            int dist;
            if ((other = (int[]) actors.elementAt(i))[13] == side && i != excludeIdx && (xSign <= 0 || x <= other[1])
                    && (xSign >= 0 || x >= other[1]) && (ySign <= 0 || y <= other[2]) && (ySign >= 0 || y >= other[2])
                    && (dist = Math.abs(x - other[1]) + Math.abs(y - other[2])) < bestDist) {
                bestDist = dist;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    private static long isqrt(long y) {
        long r = 0L;
        long m = 4294967296L;
        long y2 = y >> 16;
        while (m != 0) {
            long b = r + m;
            if (b <= y2) {
                y2 -= b;
                r = b + m;
            }
            r >>= 1;
            m >>= 2;
        }
        if (y2 > r) {
            r += 1;
        }
        return r << 16;
    }

    private int updateSimulation() {
        int moved = 0;
        int anyRunning = 0;
        int carrierRunning = 0;
        if (super.gameState == 2 && lastHomeSel != 255) {
            int[] controlled;
            (controlled = (int[]) actors.elementAt(lastHomeSel))[6] = controlled[1];
            controlled[7] = controlled[2];
            if (actionCode == 9) {
                dirToggle = !dirToggle;
                pendingAction = 0;
                actionCode = 0;
            }
            int dirIdx = setDirectionVector(controlled[4]);
            int keyDir = -1;
            int turn = 8;
            if (actionCode == 5) {
                turn = 1;
                pendingAction = 0;
                actionCode = 0;
            } else if (actionCode == 4) {
                turn = -1;
                pendingAction = 0;
                actionCode = 0;
            } else if (!dirToggle) {
                turn = 0;
            }
            if (keysDown[2]) {
                keyDir = keysDown[1] ? 5 : keysDown[0] ? 3 : 4;
            } else if (keysDown[1]) {
                keyDir = keysDown[3] ? 7 : 6;
            } else if (keysDown[3]) {
                keyDir = keysDown[0] ? 1 : 0;
            } else if (keysDown[0]) {
                keyDir = keysDown[2] ? 3 : 2;
            }
            if (turn == 8 && keyDir == -1) {
                lastTurnTime = 0L;
            } else {
                // turn one step toward the pressed direction at most every 250 ms
                if (keyDir != -1 && lastTurnTime + 250L < frameStart) {
                    lastTurnTime = frameStart;
                    int delta;
                    if ((delta = (keyDir - dirIdx) % 8) > 4) {
                        delta -= 8;
                    }
                    if (delta < -4) {
                        delta += 8;
                    }
                    if (delta > 0) {
                        dirIdx++;
                    }
                    if (delta < 0) {
                        dirIdx--;
                    }
                    dirToggle = false;
                } else if (turn != 8) {
                    dirIdx += turn;
                    dirToggle = false;
                }
                if (dirIdx < 0) {
                    dirIdx = 7;
                } else if (dirIdx > 7) {
                    dirIdx = 0;
                }
                setDirectionVector(dirIdx);
                controlled[6] += 16 * dirVector[0] << 16;
                controlled[7] += 16 * dirVector[1] << 16;
            }
        }
        frameCounter += 1L;
        for (int idx = 0; idx < actors.size(); idx++) {
            int[] p = (int[]) actors.elementAt(idx);
            if (p[5] == animFrames[p[0]][p[4]].length - 1) {
                setFrame(p, animFrames[p[0]][p[4]][p[5]]);
            }
            p[3] = animFrames[p[0]][p[4]][p[5]];
            p[3] += p[15];
            p[5]++;
            switch (p[0]) {
                case 0:
                    if (p[9] > 0) {
                        p[9]--;
                    }
                    if (p[12] == 0 && p[9] == 0) {
                        int dx = 0;
                        int dy = 0;
                        int stepBase;
                        if (selectedPlayer == idx) {
                            stepBase = 262144;
                        } else {
                            stepBase = 327680;
                        }
                        int step = (stepBase >> 1) + teamBoost(stepBase >> 1, idx / 11, 2);
                        if (idx < 11 && sprintBonus[idx] > 0) {
                            step += sprintBonus[idx];
                        }
                        int factor = 1;
                        if (super.gameState == 2 && (idx == 0 || idx == 11)) {
                            factor = 2;
                        }
                        if (forceMove) {
                            dx = p[6] - p[1];
                            dy = p[7] - p[2];
                            super.countdown = 0;
                        } else {
                            if (p[1] < p[6] - step * factor) {
                                dx = step * factor;
                            } else if (p[1] > p[6] + step * factor) {
                                dx = -step * factor;
                            } else if (p[1] != p[6]) {
                                dx = p[6] - p[1];
                            }
                            if (p[2] < p[7] - step) {
                                dy = step;
                            } else if (p[2] > p[7] + step) {
                                dy = -step;
                            } else if (p[2] != p[7]) {
                                dy = p[7] - p[2];
                            }
                        }
                        if (idx == lastHomeSel || idx / 11 == 0 || idx / 11 == 1) {
                            p[1] += dx;
                            p[2] += dy;
                            int running;
                            if ((running = p[4] >= 8 && p[4] <= 15 ? 1 : 0) != 0) {
                                anyRunning = 1;
                                if (idx == selectedPlayer) {
                                    carrierRunning = 1;
                                }
                            }
                            if (dx != 0 || dy != 0) {
                                moved = 1;
                                p[14] = cellIndex(p);
                            }
                            int frameSel = 0;
                            if (dx == 0 && dy > 0) {
                                frameSel = 8;
                            } else if (dx < 0 && dy > 0) {
                                frameSel = 9;
                            } else if (dx < 0 && dy == 0) {
                                frameSel = 10;
                            } else if (dx < 0 && dy < 0) {
                                frameSel = 11;
                            } else if (dx == 0 && dy < 0) {
                                frameSel = 12;
                            } else if (dx > 0 && dy < 0) {
                                frameSel = 13;
                            } else if (dx > 0 && dy == 0) {
                                frameSel = 14;
                            } else if (dx > 0 && dy > 0) {
                                frameSel = 15;
                            }
                            if (p[4] != frameSel && Math.abs(dx) + Math.abs(dy) > 163840) {
                                setFrame(p, frameSel);
                            } else if (running != 0 && p[8] > 0 && dx == 0 && dy == 0) {
                                setFrame(p, p[8] - 1);
                                p[8] = 0;
                            } else if (running != 0 && dx == 0 && dy == 0) {
                                setFrame(p, p[4] - 8);
                            }
                        }
                    } else if (p[12] != 0) {
                        p[1] += p[10] * (p[12] >> 16);
                        p[2] += p[11] * (p[12] >> 16);
                        p[12] -= 131072;
                        if (p[12] <= 0) {
                            p[12] = 0;
                            if (p[4] >= 16) {
                                setFrame(p, p[4] - 16);
                            } else if (p[4] >= 8) {
                                setFrame(p, p[4] - 8);
                            }
                            p[14] = cellIndex(p);
                            p[6] = p[1];
                            p[7] = p[2];
                        }
                    }
                    if ((idx == 0 || idx == 11) && (!showAimArrow || super.gameState >= 7)) {
                        int ownSide;
                        int lineY;
                        int holdY;
                        if ((ownSide = idx / 11 == userSide ? 1 : 0) != 0) {
                            lineY = 5963776;
                            holdY = 5963776 + 983040;
                        } else {
                            lineY = 48562176;
                            holdY = 48562176 - 983040;
                        }
                        if (selectedPlayer == idx && holdY == p[2] && !penaltyMode) {
                            super.gameState = 2;
                            moveBallTo(cursorX, cursorY, 3, 5, false);
                            cursorX = 22020096;
                            cursorY = 27262976;
                        } else if (selectedPlayer == idx) {
                            p[7] = holdY;
                        } else if (idx != nearestHomeIdx && idx != nearestAwayIdx) {
                            int[] ball = (int[]) actors.elementAt(22);
                            if (selectedPlayer != 255) {
                                p[6] = ball[1];
                            } else {
                                p[6] = lastTarget[0];
                            }
                            if (p[6] < 20381696) {
                                p[6] = 20381696;
                            }
                            if (p[6] > 23658496) {
                                p[6] = 23658496;
                            }
                            p[7] = lineY;
                            if (ownSide != 0) {
                                p[8] = 1;
                            } else {
                                p[8] = 5;
                            }
                        }
                    }
                    if (super.gameState >= 2 && idx != 0 && idx != 11) {
                        // Each outfield player has two shorts per slot, indexed from 0. 240 is
                        // added for defending, 480 for attacking, or the set-piece slots during set
                        // pieces. Each cell adds 20.
                        int slot = idx - 1 - 11 * p[13] << 1;
                        int mirrored = 0;
                        int[] reference;
                        int cell;
                        if (selectedPlayer == 255) {
                            cell = (reference = (int[]) actors.elementAt(22))[14];
                            if (p[13] == userSide) {
                                mirrored = 1;
                                cell = 11 - cell;
                            }
                            if (super.gameState == 2) {
                                slot += 0 + cell * 20;
                            }
                        } else if (selectedPlayer / 11 == p[13]) {
                            cell = (reference = (int[]) actors.elementAt(selectedPlayer))[14];
                            if (p[13] == userSide) {
                                mirrored = 1;
                                cell = 11 - cell;
                            }
                            if (super.gameState != 2 && super.gameState != 6 && super.gameState != 7) {
                                slot += ownSetPieceSlot;
                            } else {
                                slot += 480 + cell * 20;
                            }
                        } else {
                            cell = (reference = (int[]) actors.elementAt(selectedPlayer))[14];
                            if (p[13] == userSide) {
                                mirrored = 1;
                                cell = 11 - cell;
                            }
                            if (super.gameState != 2 && super.gameState != 6 && super.gameState != 7) {
                                slot += otherSetPieceSlot;
                            } else {
                                slot += 240 + cell * 20;
                            }
                        }
                        if ((idx != nearestHomeIdx && idx != nearestAwayIdx || super.gameState != 2)
                                && (super.gameState != 6 && super.gameState != 7 && super.gameState != 8 || idx != selectedPlayer)) {
                            if (slot < 720) {
                                // blend the formation positions of the neighbouring cells by the reference position
                                int refX = reference[1] >> 16;
                                int refY = reference[2] >> 16;
                                if (mirrored != 0) {
                                    refX = 672 - refX;
                                    refY = 832 - refY;
                                }
                                int offX = refX - (cell % 3 * 224 + 112);
                                int offY = refY - (cell / 3 * 208 + 104);
                                int nextCol = offX >= 0 ? cell % 3 + 1 : cell % 3 - 1;
                                int nextRow = offY >= 0 ? cell / 3 + 1 : cell / 3 - 1;
                                int col = nextCol >= 2 ? 2 : nextCol < 0 ? 0 : nextCol;
                                int row = nextRow >= 3 ? 3 : nextRow < 0 ? 0 : nextRow;
                                int weightX = Math.abs((offX << 8) / 224);
                                int weightY = Math.abs((offY << 8) / 208);
                                if (weightX > 255) {
                                    weightX = 255;
                                }
                                if (weightY > 255) {
                                    weightY = 255;
                                }
                                if (weightX < 0) {
                                    weightX = 0;
                                }
                                if (weightY < 0) {
                                    weightY = 0;
                                }
                                int formationSide = mirrored != 0 ? userSide : userSide == 1 ? 0 : 1;
                                int baseSlot = slot - cell * 20;
                                int[] cells = new int[4];
                                int[][] corners = new int[4][2];
                                cells[0] = cell;
                                cells[1] = col + cell / 3 * 3;
                                cells[2] = cell % 3 + row * 3;
                                cells[3] = col + row * 3;
                                for (int c = 0; c < 4; c++) {
                                    corners[c][0] = formationCoords[formationSide][baseSlot + 20 * cells[c]];
                                    corners[c][1] = formationCoords[formationSide][baseSlot + 20 * cells[c] + 1];
                                }
                                for (int axis = 0; axis < 2; axis++) {
                                    corners[0][axis] = corners[0][axis] * (256 - weightX) + corners[1][axis] * weightX >> 8;
                                    corners[2][axis] = corners[2][axis] * (256 - weightX) + corners[3][axis] * weightX >> 8;
                                    corners[1][axis] = corners[0][axis] * (256 - weightY) + corners[2][axis] * weightY >> 8;
                                }
                                if (mirrored == 0) {
                                    p[6] = corners[1][0] << 16;
                                    p[7] = corners[1][1] << 16;
                                } else {
                                    p[6] = 44040192 - (corners[1][0] << 16);
                                    p[7] = 54525952 - (corners[1][1] << 16);
                                }
                            } else if (mirrored == 0) {
                                p[6] = formationCoords[userSide == 1 ? 0 : 1][slot] << 16;
                                p[7] = formationCoords[userSide == 1 ? 0 : 1][slot + 1] << 16;
                            } else {
                                p[6] = 44040192 - (formationCoords[userSide][slot] << 16);
                                p[7] = 54525952 - (formationCoords[userSide][slot + 1] << 16);
                            }
                            if (selectedPlayer != 255) {
                                int[] carrier = (int[]) actors.elementAt(selectedPlayer);
                                if (super.gameState > 2 && super.gameState != 5 && super.gameState != 4 && super.gameState != 8
                                        && Math.abs(p[6] - carrier[6]) < 6553600 && Math.abs(p[7] - carrier[7]) < 6553600) {
                                    if (p[7] < 27262976) {
                                        if (p[7] > 9830400) {
                                            p[7] -= 6553600;
                                        }
                                        break;
                                    }
                                    if (p[7] + 9830400 < 54525952) {
                                        p[7] += 6553600;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1: {
                    int selectedAtStart = selectedPlayer;
                    if (super.gameState == 2 && actionCode == 6 && selectedPlayer < 11 && selectedPlayer != 0) {
                        performAction();
                        pendingAction = 0;
                        actionCode = 0;
                    } else if (super.gameState == 2 && actionCode == 7 && selectedPlayer < 11 && selectedPlayer != 0) {
                        int[] sel = (int[]) actors.elementAt(selectedPlayer);
                        setDirectionVector(sel[4]);
                        moveBallTo(sel[1] + dirVector[0] * 13107200, sel[2] + dirVector[1] * 13107200, 2, 6, false);
                        pendingAction = 0;
                        actionCode = 0;
                    } else if (nearestHomeIdx != 255 && selectedPlayer != 0 && selectedPlayer != 11 && super.gameState == 2 && actionCode == 6) {
                        if (((int[]) actors.elementAt(nearestHomeIdx))[4] < 16) {
                            dashAtBall(0);
                        }
                        pendingAction = 0;
                        actionCode = 0;
                    }
                    if (penaltyMode && --penaltyCounter == 0) {
                        startPenalties(penaltyRound++);
                    }
                    if (selectedPlayer == 255 && p[8] > 0) {
                        // A loose ball adds its lift to ballHeight, and the lift falls by 2 a
                        // tick. When height and lift are spent, the bounce halves.
                        if (p[9] <= 0 && ballHeight <= 0) {
                            if (p[9] != 0) {
                                p[10] >>= 1;
                                p[9] = p[10];
                            }
                        } else {
                            ballHeight += p[9];
                            p[9] -= 2;
                            if (ballHeight < 0) {
                                ballHeight = 0;
                            }
                        }
                        int speed;
                        if ((speed = p[8] >> 16) < 10) {
                            aiming = false;
                        }
                        if (aiming) {
                            int curl = 0;
                            if (!keysDown[1]) {
                                if (keysDown[0]) {
                                    curl = 1;
                                } else if (actionCode == 5) {
                                    if (userSide != 1) {
                                        curl = 1;
                                    } else {
                                        curl = -1;
                                    }
                                } else if (actionCode == 4) {
                                    if (userSide == 1) {
                                        curl = 1;
                                    } else {
                                        curl = -1;
                                    }
                                }
                            } else {
                                curl = -1;
                            }
                            if (curl != 0) {
                                aimOffset -= curl;
                                if (curl < 0) {
                                    p[6] += 6144;
                                    p[7] -= 6144;
                                } else {
                                    p[6] -= 6144;
                                    p[7] += 6144;
                                }
                                pendingAction = 0;
                                actionCode = 0;
                            }
                        }
                        if (p[4] != 1) {
                            setFrame(p, 1);
                        }
                        p[1] += p[6] * speed;
                        p[2] += p[7] * speed;
                        p[14] = cellIndex(p);
                        p[8] -= 54613;
                    } else if (p[4] == 1 && selectedPlayer == 255) {
                        setFrame(p, 0);
                        ballHeight = 0;
                        p[9] = 0;
                    } else if (selectedPlayer != 255 && (super.gameState == 2 || super.gameState == 3 || super.gameState == 7 || super.gameState == 8)) {
                        int[] sel = (int[]) actors.elementAt(selectedPlayer);
                        setDirectionVector(sel[4]);
                        p[1] = sel[1] + 524288 * dirVector[0];
                        p[2] = sel[2] + 524288 * dirVector[1];
                        p[14] = cellIndex(p);
                        if (sel[4] >= 8 && sel[4] <= 15 && p[4] != 1) {
                            setFrame(p, 1);
                        } else if ((sel[4] < 8 || sel[4] > 15) && p[4] == 1) {
                            setFrame(p, 0);
                        }
                        ballHeight = 0;
                        p[9] = 0;
                        aiming = false;
                    } else if (selectedPlayer != 255) {
                        int[] sel = (int[]) actors.elementAt(selectedPlayer);
                        setFrame(p, 0);
                        p[1] = sel[6];
                        p[2] = sel[7];
                        p[9] = 0;
                        p[14] = cellIndex(p);
                        ballHeight = 0;
                        aiming = false;
                    }
                    nearestDist[1] = 6553600L;
                    nearestDist[0] = 6553600L;
                    int firstTeam;
                    int lastTeam;
                    if (selectedPlayer == 255) {
                        firstTeam = 0;
                        lastTeam = 1;
                        if (actionCode == 9) {
                            passTarget = nearestHomeIdx;
                            pendingAction = 0;
                            actionCode = 0;
                        }
                    } else if (selectedPlayer >= 11) {
                        firstTeam = 0;
                        lastTeam = 0;
                        nearestDist[1] = 0L;
                        nearestAwayIdx = selectedPlayer;
                        if (actionCode == 9) {
                            passTarget = nearestHomeIdx;
                            pendingAction = 0;
                            actionCode = 0;
                        }
                    } else {
                        firstTeam = 1;
                        lastTeam = 1;
                        nearestDist[0] = 0L;
                        nearestHomeIdx = selectedPlayer;
                    }
                    int aimX;
                    int aimY;
                    if (selectedPlayer == 255) {
                        aimX = p[1];
                        aimY = p[2];
                    } else {
                        setDirectionVector(((int[]) actors.elementAt(selectedPlayer))[4]);
                        aimX = p[1] + dirVector[0] * 1310720;
                        aimY = p[2] + dirVector[1] * 1310720;
                    }
                    for (int k = firstTeam * 11; k < 11 * (lastTeam + 1); k++) {
                        int[] other = (int[]) actors.elementAt(k);
                        int dist;
                        if (k != passTarget && (dist = squaredDistance(other[1], other[2], aimX, aimY)) < nearestDist[k / 11]
                                && (selectedPlayer == 255 || k != 0 && k != 11) && k != lastSelected) {
                            nearestDist[k / 11] = dist;
                            if (k / 11 == 0) {
                                nearestHomeIdx = k;
                            } else {
                                nearestAwayIdx = k;
                            }
                        }
                    }
                    if (nearestHomeIdx != selectedPlayer) {
                        int[] other = (int[]) actors.elementAt(nearestHomeIdx);
                        nearestDist[0] = squaredDistance(other[1], other[2], p[1], p[2]);
                    }
                    if (nearestAwayIdx != selectedPlayer) {
                        int[] other = (int[]) actors.elementAt(nearestAwayIdx);
                        nearestDist[1] = squaredDistance(other[1], other[2], p[1], p[2]);
                    }
                    if (super.gameState == 2) {
                        int[] awayNearest = (int[]) actors.elementAt(nearestAwayIdx);
                        int[] homeNearest = (int[]) actors.elementAt(nearestHomeIdx);
                        int chaseOffset = 0;
                        if (selectedPlayer != 255) {
                            chaseOffset = 393216;
                        }
                        if ((nearestHomeIdx != 0 || selectedPlayer == 255 && nearestDist[0] <= nearestDist[1] && p[8] < 262144)
                                && selectedPlayer != nearestHomeIdx && homeNearest[9] == 0) {
                            homeNearest[6] = p[1] + chaseOffset;
                            homeNearest[7] = p[2] + chaseOffset;
                        }
                        // The nearest second-team player chases the ball with the chaseChances
                        // chance for the attacker's cell. Cells are mirrored when the user plays
                        // the other end. Stat [3] gives an extra chance.
                        if (nearestAwayIdx != 11 || selectedPlayer == 255 && nearestDist[1] <= nearestDist[0] && p[8] < 262144) {
                            int threshold;
                            if (selectedPlayer == 255) {
                                threshold = 100;
                            } else if (userSide == 1) {
                                threshold = chaseChances[11 - homeNearest[14]];
                            } else {
                                threshold = chaseChances[homeNearest[14]];
                            }
                            int roll = randomBelow(100);
                            if (selectedPlayer != nearestAwayIdx && awayNearest[9] == 0 && roll < threshold
                                    && (nearestDist[1] < threshold * 50 || randomBelow(100) < teamBoost(25, 1, 3))) {
                                awayNearest[6] = p[1] - chaseOffset;
                                awayNearest[7] = p[2] - chaseOffset;
                                if ((selectedPlayer == nearestHomeIdx && randomBelow(100) < 15 + threshold / 10 || awayNearest[6] == awayNearest[1] && awayNearest[7] == awayNearest[2])
                                        && awayNearest[9] == 0) {
                                    dashAtBall(1);
                                }
                            }
                        }
                        if (selectedPlayer == nearestAwayIdx && selectedPlayer != 11) {
                            if (awayNearest[13] == userSide) {
                                awayNearest[7] = awayNearest[2] + 1048576;
                            } else {
                                awayNearest[7] = awayNearest[2] - 1048576;
                            }
                            if (passDelay < 0) {
                                passDelay = randomBelow(5) * 10 + 30;
                            }
                            if (awayNearest[1] >= 23330816 && awayNearest[1] <= 36175872 && awayNearest[2] > 6553600 && awayNearest[2] < 47972352
                                    && passDelay > 40) {
                                awayNearest[6] = awayNearest[1] - 1048576;
                            } else if (awayNearest[1] < 20709376 && awayNearest[1] >= 7864320 && awayNearest[2] > 6553600
                                    && awayNearest[2] < 47972352 && passDelay > 40) {
                                awayNearest[6] = awayNearest[1] + 1048576;
                            }
                            passDelay--;
                            int facingGoal = 0;
                            int dir = setDirectionVector(awayNearest[4]);
                            if (awayNearest[13] != userSide && dir > 2 && dir < 6 || awayNearest[13] == userSide && (dir < 2 || dir > 6)) {
                                facingGoal = 1;
                            }
                            if (facingGoal == 1 && (awayNearest[2] < 14417920 && userSide != awayNearest[13] || awayNearest[2] > 40108032 && userSide == awayNearest[13])) {
                                performAction();
                            } else if (randomBelow(100) < 7) {
                                performAction();
                            }
                        }
                        if (selectedPlayer == 255) {
                            int homeBonus = nearestHomeIdx == 0 ? 30 : 0;
                            int awayBonus = nearestAwayIdx == 11 ? 30 : 0;
                            if (selectedAtStart != nearestHomeIdx && nearestDist[0] <= nearestDist[1] && nearestDist[0] < homeBonus + 70 && ballHeight < 15 + homeBonus / 2) {
                                selectedPlayer = nearestHomeIdx;
                                homeNearest[11] = 0;
                                homeNearest[10] = 0;
                                if (userSide == 0) {
                                    setFrame(homeNearest, 8);
                                } else {
                                    setFrame(homeNearest, 12);
                                }
                            } else if (selectedAtStart != nearestAwayIdx && nearestDist[1] < nearestDist[0] && nearestDist[1] < awayBonus + 70
                                    && ballHeight < 15 + awayBonus / 2) {
                                selectedPlayer = nearestAwayIdx;
                                awayNearest[11] = 0;
                                awayNearest[10] = 0;
                            }
                        } else if (selectedPlayer != 255 && ballHeight < 15) {
                            int challenger = selectedPlayer == nearestHomeIdx ? nearestAwayIdx : nearestHomeIdx;
                            long challengeDist;
                            int[] opponent;
                            if ((challengeDist = selectedPlayer == nearestHomeIdx ? nearestDist[1] : nearestDist[0]) < 80L
                                    && ((opponent = (int[]) actors.elementAt(challenger))[4] >= 16
                                    && (challenger / 11 != 0 || randomBelow(100) < 50) || challengeDist == 0L && randomBelow(100) < 50)) {
                                int[] carrier;
                                (carrier = (int[]) actors.elementAt(selectedPlayer))[9] = 10;
                                int roll = randomBelow(100);
                                if (challengeDist < 50L && roll < 15) {
                                    // foul: free kick, or a penalty inside the box
                                    cursorX = ballX = carrier[1];
                                    if (carrier[13] != userSide) {
                                        setFrame(carrier, 4);
                                        cursorY = ballY = carrier[2] - 3932160;
                                    } else {
                                        setFrame(carrier, 0);
                                        cursorY = ballY = carrier[2] + 3932160;
                                    }
                                    showAimArrow = carrier[13] == 0;
                                    super.gameState = 7;
                                    lastActionTime = System.currentTimeMillis();
                                    showMessage = true;
                                    // A foul inside the box the carrier attacks gives a penalty
                                    // via setupPenalty, with the fouled player put on the spot.
                                    if (carrier[13] != userSide && carrier[1] > 22020096 - (zoneHalfWidth << 16)
                                            && carrier[1] < 22020096 + (zoneHalfWidth << 16) && carrier[2] > 5308416
                                            && carrier[2] < 5308416 + (zoneHeight << 16)) {
                                        setupPenalty(1, carrier[13]);
                                        carrier[1] = carrier[6] = ballX;
                                        carrier[2] = carrier[7] = penaltySpotY << 16;
                                    } else if (carrier[13] == userSide && carrier[1] > 22020096 - (zoneHalfWidth << 16)
                                            && carrier[1] < 22020096 + (zoneHalfWidth << 16) && carrier[2] < 49217536
                                            && carrier[2] > 54525952 - (5308416 + (zoneHeight << 16))) {
                                        setupPenalty(0, carrier[13]);
                                        carrier[1] = carrier[6] = ballX;
                                        carrier[2] = carrier[7] = 54525952 - (penaltySpotY << 16);
                                    } else {
                                        playMusic(gameMusic, 1);
                                    }
                                } else if (roll < 90 && challenger == nearestHomeIdx) {
                                    selectedPlayer = challenger;
                                    passTarget = -1;
                                } else if (roll < 60) {
                                    selectedPlayer = challenger;
                                    passTarget = -1;
                                } else {
                                    selectedPlayer = challenger;
                                    passTarget = -1;
                                    moveBallTo(opponent[1] + opponent[10] * 60, opponent[2] + opponent[11] * 60, 3, 10, false);
                                }
                            }
                        }
                        if (selectedPlayer > 0 && selectedPlayer < 11) {
                            lastHomeSel = selectedPlayer;
                        } else {
                            lastHomeSel = 255;
                        }
                        if ((selectedPlayer == 0 || selectedPlayer == 11) && super.gameState != 3) {
                            super.gameState = 3;
                            otherSetPieceSlot = 840;
                            ownSetPieceSlot = 860;
                        }
                    }
                    int awayHasBall = selectedPlayer / 11 != 0 ? 1 : 0;
                    int ready = carrierRunning == 0 && !showAimArrow && !showMessage ? 1 : 0;
                    int mayKick = anyRunning != 0 && randomBelow(100) >= 5 && awayHasBall != 0 ? 0 : 1;
                    if (ready != 0 && (anyRunning == 0 || awayHasBall == 0) && (super.gameState == 4 || super.gameState == 5)) {
                        moveBallTo(cursorX, cursorY, 2, 5, true);
                        super.gameState = 2;
                        cursorX = 22020096;
                        cursorY = 27262976;
                        break;
                    }
                    if (ready != 0 && mayKick != 0 && super.gameState == 6) {
                        int receiverIdx = 255;
                        if (p[1] >= 22020096 && selectedPlayer / 11 != 0) {
                            receiverIdx = nearestInDirection(selectedPlayer, 2);
                        } else if (selectedPlayer / 11 != 0) {
                            receiverIdx = nearestInDirection(selectedPlayer, 6);
                        }
                        if (receiverIdx == 255) {
                            moveBallTo(cursorX, cursorY, 0, 2, true);
                        } else {
                            int[] receiver = (int[]) actors.elementAt(receiverIdx);
                            moveBallTo(receiver[1], receiver[2], 0, 2, true);
                        }
                        super.gameState = 2;
                        cursorX = 22020096;
                        cursorY = 27262976;
                        break;
                    }
                    if (ready != 0 && mayKick != 0 && (super.gameState == 7 || super.gameState == 8)) {
                        int kickSpeed = 3;
                        if (super.gameState == 8) {
                            kickSpeed = 6;
                        }
                        int receiverIdx;
                        if (selectedPlayer / 11 == userSide) {
                            receiverIdx = nearestInDirection(selectedPlayer, 0);
                        } else {
                            receiverIdx = nearestInDirection(selectedPlayer, 4);
                        }
                        if (receiverIdx != 255 && super.gameState != 8) {
                            if (selectedPlayer / 11 == 1) {
                                int[] receiver = (int[]) actors.elementAt(receiverIdx);
                                moveBallTo(receiver[1], receiver[2], kickSpeed, 2, true);
                            } else {
                                moveBallTo(cursorX, cursorY, kickSpeed, 2, true);
                            }
                        } else {
                            if (penaltyMode) {
                                userSide = selectedPlayer / 11;
                            }
                            int dive = 0;
                            if (selectedPlayer / 11 == 1) {
                                if (!keysDown[1]) {
                                    if (keysDown[0]) {
                                        dive = 1;
                                    } else if (actionCode != 5) {
                                        if (actionCode == 4) {
                                            if (userSide == 1) {
                                                dive = 1;
                                            } else {
                                                dive = -1;
                                            }
                                        }
                                    } else if (userSide != 1) {
                                        dive = 1;
                                    } else {
                                        dive = -1;
                                    }
                                } else {
                                    dive = -1;
                                }
                            } else {
                                switch (randomBelow(3)) {
                                    case 0:
                                        dive = 0;
                                        break;
                                    case 1:
                                        dive = 1;
                                        break;
                                    case 2:
                                        dive = -1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (dive != 0) {
                                int[] keeper = (int[]) actors.elementAt(selectedPlayer / 11 == 1 ? 0 : 11);
                                if (dive < 0) {
                                    keeper[1] += 1966080;
                                } else {
                                    keeper[1] -= 1966080;
                                }
                                pendingAction = 0;
                                actionCode = 0;
                            }
                            moveBallTo(cursorX, cursorY, kickSpeed, 2, true);
                            if (penaltyMode) {
                                penaltyCounter = 20;
                            }
                        }
                        super.gameState = 2;
                        cursorX = 22020096;
                        cursorY = 27262976;
                        break;
                    }
                    if (super.gameState == 2) {
                        if (selectedPlayer != 255) {
                            selectedIndex = selectedPlayer;
                            activeSide = selectedPlayer / 11;
                        }
                        if (p[1] > 20054016 && p[1] < 23986176 && ballHeight < 15) {
                            if (p[2] < 5308416) {
                                onGoalScored(1);
                                break;
                            }
                            if (p[2] > 49217536) {
                                onGoalScored(0);
                            }
                            break;
                        }
                        if (p[2] < 5308416 && activeSide != userSide) {
                            onGoalKick(1);
                            break;
                        }
                        if (p[2] > 49217536 && activeSide == userSide) {
                            onGoalKick(0);
                            break;
                        }
                        if (p[2] >= 5308416 && p[2] <= 49217536) {
                            if (p[1] >= 4325376 && p[1] <= 39714816) {
                                break;
                            }
                            // ball over the side line: throw-in
                            playMusic(gameMusic, 1);
                            lastActionTime = System.currentTimeMillis();
                            showMessage = true;
                            if (activeSide == 1) {
                                showAimArrow = true;
                                if (nearestHomeIdx >= 0) {
                                    selectedPlayer = nearestHomeIdx;
                                } else {
                                    selectedPlayer = 4;
                                }
                            } else if (nearestAwayIdx >= 0) {
                                selectedPlayer = nearestAwayIdx;
                            } else {
                                selectedPlayer = 15;
                            }
                            int[] thrower = (int[]) actors.elementAt(selectedPlayer);
                            if (p[1] < 4325376) {
                                ballX = 6291456;
                                cursorX = 6291456;
                                thrower[1] = 4325376;
                                thrower[6] = 4325376;
                                thrower[8] = 7;
                            } else {
                                ballX = 37748736;
                                cursorX = 37748736;
                                thrower[1] = 39714816;
                                thrower[6] = 39714816;
                                thrower[8] = 3;
                            }
                            cursorY = ballY = p[2];
                            thrower[7] = p[2];
                            super.gameState = 6;
                            break;
                        }
                        // ball over the goal line by the defending side: corner
                        playMusic(gameMusic, 1);
                        lastActionTime = System.currentTimeMillis();
                        showMessage = true;
                        int topEnd;
                        // Over a goal line from the defending side is a corner. The taker depends
                        // on which corner and on formation 2, which has no player 4 on that wing.
                        int rightCorner;
                        if (p[2] < 5308416) {
                            super.gameState = 4;
                            ballY = 8585216;
                            cursorY = 8585216;
                            topEnd = 1;
                            if (p[1] < 22020096) {
                                rightCorner = 1;
                            } else {
                                rightCorner = 0;
                            }
                        } else {
                            super.gameState = 5;
                            ballY = 45940736;
                            cursorY = 45940736;
                            topEnd = 0;
                            if (p[1] >= 22020096) {
                                rightCorner = 1;
                            } else {
                                rightCorner = 0;
                            }
                        }
                        ballX = 22020096;
                        cursorX = 22020096;
                        if (userSide == topEnd) {
                            showAimArrow = true;
                            if (rightCorner == 0) {
                                if (teamFormations[teamIndex[0]] == 2) {
                                    selectedPlayer = 3;
                                } else {
                                    selectedPlayer = 4;
                                }
                            } else {
                                selectedPlayer = 1;
                            }
                        } else if (rightCorner == 0) {
                            if (teamFormations[teamIndex[1]] == 2) {
                                selectedPlayer = 14;
                            } else {
                                selectedPlayer = 15;
                            }
                        } else {
                            selectedPlayer = 12;
                        }
                        int[] taker = (int[]) actors.elementAt(selectedPlayer);
                        if (rightCorner == 0) {
                            if (topEnd == 1) {
                                taker[8] = 2;
                            } else {
                                taker[8] = 8;
                            }
                            otherSetPieceSlot = 820;
                            ownSetPieceSlot = 800;
                            break;
                        }
                        if (topEnd == 1) {
                            taker[8] = 8;
                        } else {
                            taker[8] = 4;
                        }
                        otherSetPieceSlot = 780;
                        ownSetPieceSlot = 760;
                    }
                    break;
                }
                default:
                    break;
            }
            int margin = 655360;
            int hitX = 0;
            int hitY = 0;
            if (p[1] - margin < 0) {
                p[1] = margin + 1;
                hitX = 1;
            } else if (p[1] + margin > 44040192) {
                p[1] = 44040192 - margin - 1;
                hitX = 1;
            }
            if (p[2] - margin < 0) {
                p[2] = margin + 1;
                hitY = 1;
            } else if (p[2] + margin > 54525952) {
                p[2] = 54525952 - margin - 1;
                hitY = 1;
            }
            if (p[0] == 1) {
                if (hitX != 0) {
                    p[6] = -p[6];
                }
                if (hitY != 0) {
                    p[7] = -p[7];
                }
            }
        }
        forceMove = false;
        return moved;
    }

    private void pauseFrame(int ms) {
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
        frameStart = System.currentTimeMillis();
    }

    private int setDirectionVector(int dir) {
        if (dir >= 16) {
            dir -= 16;
        } else if (dir >= 8) {
            dir -= 8;
        }
        if (dir == 0) {
            dirVector[0] = 0;
            dirVector[1] = 1;
        } else if (dir == 1) {
            dirVector[0] = -1;
            dirVector[1] = 1;
        } else if (dir == 2) {
            dirVector[0] = -1;
            dirVector[1] = 0;
        } else if (dir == 3) {
            dirVector[0] = -1;
            dirVector[1] = -1;
        } else if (dir == 4) {
            dirVector[0] = 0;
            dirVector[1] = -1;
        } else if (dir == 5) {
            dirVector[0] = 1;
            dirVector[1] = -1;
        } else if (dir == 6) {
            dirVector[0] = 1;
            dirVector[1] = 0;
        } else if (dir == 7) {
            dirVector[0] = 1;
            dirVector[1] = 1;
        }
        return dir;
    }
}
