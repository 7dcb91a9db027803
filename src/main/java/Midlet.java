import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public static GameCanvas loop;     // Game canvas instance
    public static Midlet instance;

    public Midlet() {
        instance = this;
    }

    /**
     * Called when the MIDlet is started by the application management software.
     * The GameCanvas instance is created, registered as the display's current
     * screen, and a new thread is started to run the game loop.
     */
    @Override
    public void startApp() throws IOException {
        // The canvas and its thread are created only once, so resuming after a pause keeps the
        // running game loop.
        if (loop == null) {
            loop = new GameCanvas();
            // The canvas must be shown before its thread starts running the loop.
            javax.microedition.lcdui.Display.getInstance(this).setCurrent(loop);
            new Thread(loop).start();
        }
    }

    /**
     * Called when the MIDlet is paused by the system.
     */
    @Override
    public void pauseApp() {
        notifyPaused();
    }

    /**
     * Called when the MIDlet is being destroyed. Unregisters the current
     * screen, notifies the system and clears the canvas reference.
     *
     * @param unconditional whether the destroy is forced
     */
    @Override
    public void destroyApp(boolean unconditional) {
        // The display is cleared before the canvas reference is dropped, so a later start builds a
        // new one.
        javax.microedition.lcdui.Display.getInstance(this).setCurrent(null);
        notifyDestroyed();
        loop = null;
    }
}
