package pellezo.az;

import org.briviro.core.BriviroActivity;

/**
 * All behaviour comes from BriviroActivity; this subclass adds nothing of its own.
 */
public class AppActivity extends BriviroActivity {
}
