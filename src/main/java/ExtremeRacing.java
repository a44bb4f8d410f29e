/*
 * Starts the game as a MIDlet. startApp fetches the Display once and builds the game on the first
 * call only. buildGame creates the text resources, the menu command and the RaceCanvas, sets a 12
 * tick interval, initialises the game and starts the canvas on its own thread. Later startApp
 * calls only show the existing canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtremeRacing
extends MIDlet {
    public Display display;
    public RaceCanvas canvas;
    private boolean built = true;
    public Command exitCommand;
    public GameText resources;

    public ExtremeRacing() {
        // built is reset here, so the first startApp call is the one that builds the game.
        built = false;
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        try {
            if (!built) {
                buildGame();
            }
            display.setCurrent(canvas);
        }
        catch (Exception exc) {
            return;
        }
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    private void buildGame() {
        resources = new GameText();
        exitCommand = new Command(GameText.menuLabel, Command.SCREEN, 1);
        canvas = new RaceCanvas(this);
        built = true;
        display.setCurrent(canvas);
        // The tick interval is set before initGame and before the thread starts running the
        // canvas.
        canvas.tickInterval = 12;
        canvas.initGame();
        new Thread(canvas).start();
    }
}
