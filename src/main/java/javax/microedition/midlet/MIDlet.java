package javax.microedition.midlet;

import java.io.IOException;

import org.briviro.core.ApplicationManager;

/**
 * A MIDlet as the runtime drives it: startApp starts it (on a thread of its own), pauseApp pauses
 * it and destroyApp destroys it.
 */
public abstract class MIDlet {

    public abstract void startApp() throws IOException;

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    /**
     * The activity finishes.
     */
    public final void notifyDestroyed() {
        // Only finishes the activity; destroyApp is not called here.
        ApplicationManager.getActivity().finish();
    }

    /**
     * The runtime pauses a MIDlet only from the activity's onPause, which marks the app
     * inactive itself.
     */
    public final void notifyPaused() {
    }
}
