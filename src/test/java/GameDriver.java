import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts USoccer in MicroEmulator without a window, as the phone starts it, and drives its canvas
 * with the canvas's own keyPressed and keyReleased.
 */
final class GameDriver {
    /**
     * Key codes as the canvas receives them; digit keys go in as their characters, as '5' does in
     * the tournament test.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /** One pitch unit in the canvas's 16.16 fixed point. */
    static final int UNIT = 65536;

    final USoccer midlet;
    final SoccerMatchCanvas canvas;

    private GameDriver(USoccer midlet, SoccerMatchCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static GameDriver start() throws InterruptedException {
        // The canvas is cast to this class path's SoccerMatchCanvas, so the MIDlet has to come
        // from the system class loader.
        Headless.main(new String[] {"--usesystemclassloader", "USoccer"});
        // null lets any USoccer count.
        return attach(null);
    }

    /**
     * Starts the MIDlet again in the same emulator, on the same record store.
     */
    GameDriver restart() throws InterruptedException {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Passing the old instance makes attach wait for the new one rather than return the one
        // still current.
        return attach(midlet);
    }

    private static GameDriver attach(MIDlet previous) throws InterruptedException {
        // 200 tries 50 ms apart: about 10 seconds.
        for (int wait = 0; wait < 200; wait++) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            // The MIDlet can be current before its canvas is on the display, so both are checked.
            if (current instanceof USoccer && current != previous
                    && Display.getDisplay(current).getCurrent() instanceof SoccerMatchCanvas) {
                return new GameDriver((USoccer) current, (SoccerMatchCanvas) Display.getDisplay(current).getCurrent());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("USoccer did not start");
    }

    /**
     * Presses key and holds it until the game loop has taken it and ended that pass: in the menus
     * and on the pause menu the loop sets pendingAction back to 0, and the same pass may go on to
     * load a match; in play, where it reads the held keys, until a whole pass has run; on Exit,
     * until the MIDlet has ended.
     */
    void press(int key) throws InterruptedException {
        long pass = passStart();
        long takenIn = -1;
        int passes = 0;
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        // Two pass starts seen while the key is held mean at least one whole pass ran with it; a
        // changed MIDlet means Exit ended it.
        while (passes < 2 && MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not take key " + key + " on screen " + canvas.screenId);
            }
            Thread.sleep(5);
            // takenIn is the pass in which pendingAction read 0; the key is released only once a
            // later pass has begun, so that pass has finished.
            if (takenIn == -1 && getInt("pendingAction") == 0) {
                takenIn = passStart();
            }
            long started = passStart();
            if (started != pass) {
                pass = started;
                passes++;
            }
            if (takenIn != -1 && pass != takenIn) {
                break;
            }
        }
        canvas.keyReleased(key);
    }

    /** When the game loop began its current pass. */
    private long passStart() {
        // frameStart is a long, so get returns a Long.
        return ((Long) get("frameStart")).longValue();
    }

    void waitForScreen(int screen, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (canvas.screenId != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + canvas.screenId + ", expected " + screen);
            }
            Thread.sleep(50);
        }
    }

    /**
     * From the first-run settings screen through the splash and the title to the main menu.
     */
    void toMainMenu() throws InterruptedException {
        press(LEFT_SOFT);
        // The splash comes first; fire on the title goes straight on to the menu.
        waitForScreen(14, 5000);
        press(FIRE);
        waitForScreen(1, 2000);
    }

    /**
     * From the first-run screen to the kick-off of a friendly match between the first two teams.
     */
    void startFriendly() throws InterruptedException {
        toMainMenu();
        friendlyFromMenu();
    }

    /**
     * From the main menu, its cursor on the first row, to the kick-off of a friendly match.
     */
    void friendlyFromMenu() throws InterruptedException {
        press(DOWN);
        press(FIRE);
        waitForScreen(2, 2000);
        press(LEFT_SOFT);
        waitForScreen(3, 2000);
        press(LEFT_SOFT);
        // gameState 1 is the kick-off countdown.
        waitFor("gameState", 1);
    }

    /**
     * The right soft key pauses a match on the pause menu, whose first row is Resume.
     */
    void pause() throws InterruptedException {
        press(RIGHT_SOFT);
        waitFor("paused", Boolean.TRUE);
    }

    void resume() throws InterruptedException {
        press(FIRE);
        waitFor("paused", Boolean.FALSE);
    }

    void waitFor(String name, Object value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Compared with equals, so value must be the field's boxed type: Integer 1 never equals a
        // byte field's Byte 1.
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + get(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The left soft key during the kick-off countdown puts every player in place at once.
     */
    void skipKickOff() throws InterruptedException {
        waitFor("gameState", 1);
        press(LEFT_SOFT);
        // gameState 2 is open play.
        waitFor("gameState", 2);
    }

    /**
     * Puts the loose ball between the posts of the goal the first team attacks: the top one
     * while the second team plays the top end (userSide 1).
     */
    void scoreForFirstTeam() throws InterruptedException {
        pause();
        int goals = ((int[]) get("goals"))[0];
        set("selectedPlayer", 255);
        set("ballHeight", 0);
        int[] ball = actor(22);
        ball[1] = 336 * UNIT;
        // x 336 lies between the posts; y 70 is the top goal line, 762 the bottom one.
        ball[2] = (getInt("userSide") == 1 ? 70 : 762) * UNIT;
        ball[8] = 0;
        resume();
        long end = System.currentTimeMillis() + 5000;
        while (((int[]) get("goals"))[0] == goals) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no goal");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the match clock past the period's length with the loose ball in the lower half, so
     * that the period ends at once.
     */
    void endPeriod() throws InterruptedException {
        pause();
        int phase = getInt("phase");
        set("matchElapsed", Long.valueOf(getInt("matchLength") + 1000L));
        set("selectedPlayer", 255);
        actor(22)[2] = 600 * UNIT;
        resume();
        long end = System.currentTimeMillis() + 5000;
        // The last period can end the match without a new phase, so matchOver also ends the wait.
        while (getInt("phase") == phase && !((Boolean) get("matchOver")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the period did not end");
            }
            Thread.sleep(20);
        }
    }

    /**
     * From the next-match screen: kicks off, scores until the first team leads, and plays both
     * halves out.
     */
    void winMatch() throws InterruptedException {
        waitForScreen(8, 5000);
        press(LEFT_SOFT);
        // The live array: the loop condition sees the goals as the game counts them.
        int[] goals = (int[]) get("goals");
        do {
            // Each goal restarts from a kick-off, so every round skips it first.
            skipKickOff();
            scoreForFirstTeam();
        } while (goals[0] <= goals[1]);
        // One call per half.
        endPeriod();
        endPeriod();
    }

    int[] actor(int index) {
        // Actors 0 to 10 are the first team, 11 to 21 the second, 22 the ball; each is the game's
        // own array, so writes change the match.
        return (int[]) ((java.util.Vector) get("actors")).elementAt(index);
    }

    Object call(String method, Object... args) throws Exception {
        // The first method of that name is taken, so overloads are not told apart.
        for (java.lang.reflect.Method m : SoccerMatchCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new AssertionError("no method " + method);
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        // Walks up the superclasses so inherited fields are found too.
        for (Class<?> type = SoccerMatchCanvas.class; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
