import javax.microedition.midlet.MIDlet;

/**
 * The start class: makes the canvas current, the shell and its games, and starts the loop.
 */
public final class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;
    private Display canvas;

    protected void startApp() {
        instance = this;
        // startApp runs again after a pause. Only the first call builds the canvas, loads sprites
        // and stored data and starts the loop; later calls just make the canvas current again.
        if (canvas == null) {
            canvas = new Display();
            try {
                GameEngine.loadImages();
            } catch (java.io.IOException e) {
                throw new RuntimeException("sprite sheets missing: " + e);
            }
            GameProgress.init();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameProgress.saveSettings();
    }

    /** Leaves the program from the main menu. */
    static void quit() {
        // Settings are stored here first, because notifyDestroyed does not call destroyApp.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
