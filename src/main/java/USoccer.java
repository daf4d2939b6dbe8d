/*
 * Starts the game: the first startApp builds the canvas, loads screen 0, shows it and starts a
 * thread that runs it; later calls only show that canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: creates the game canvas, shows it and runs its game loop.
 */
public final class USoccer extends MIDlet {
    private SoccerMatchCanvas canvas;

    protected void startApp() {
        // An existing canvas means the loop already runs, so no second thread starts.
        if (canvas == null) {
            canvas = new SoccerMatchCanvas(this);
            canvas.loadScreen(0);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
