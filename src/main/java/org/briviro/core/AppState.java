package org.briviro.core;

/**
 * Active between the activity's onResume and onPause, while the MIDlet is started.
 */
public final class AppState {

    /**
     * Volatile, because threads other than the UI thread, such as the one running startApp, read
     * it.
     */
    static volatile boolean active;

    public static boolean isActive() {
        return active;
    }
}
