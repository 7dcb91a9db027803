package pellezo.az;

/**
 * Holds one compile-time flag, DEBUG, fixed to false here.
 */
public final class DebugConfig {

    /** Enables the debug mode; false in this build. */
    public static final boolean DEBUG = false;
}
