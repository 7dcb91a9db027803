package javax.microedition.midlet;

import java.io.IOException;

import org.briviro.core.ApplicationManager;

/**
 * A MIDlet as the runtime drives it: aN starts it (on a thread of its own), aO pauses it and g
 * destroys it.
 */
public abstract class MIDlet {

    public abstract void aN() throws IOException;

    public abstract void aO();

    public abstract void g(boolean unconditional);

    /**
     * notifyDestroyed: the activity finishes.
     */
    public final void iv() {
        ApplicationManager.getActivity().finish();
    }

    /**
     * notifyPaused: the runtime pauses a MIDlet only from the activity's onPause, which marks the app
     * inactive itself.
     */
    public final void iw() {
    }
}
