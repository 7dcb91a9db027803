import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pellezo.az.AppActivity;

/** The game as the runtime starts it for each test, played with keys while the game thread runs. */
public abstract class GameHarness {

    static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER, UP = KeyEvent.KEYCODE_DPAD_UP,
            DOWN = KeyEvent.KEYCODE_DPAD_DOWN, LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    private ActivityController<AppActivity> app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stop() throws Exception {
        // no message left open and no paid feature bought for the next game in this JVM
        Painter.showingMessage = false;
        // bonuses is static and outlives the activity, so it is reset for the next test in this
        // JVM.
        Field bonuses = GameCanvas.class.getDeclaredField("bonuses");
        bonuses.setAccessible(true);
        bonuses.set(null, new boolean[16]);
        app.pause().stop().destroy();
        // The main looper gets 200 ms after teardown to run work that is still queued.
        pump(200);
    }

    /** New Game from the title, then confirm closes the intro's dialogue until the map is free. */
    void toMap() throws Exception {
        waitFor(2);
        press(FIRE);
        long end = System.currentTimeMillis() + 15000;
        // the stage load passes through mode 10 before its intro block starts: wait for a calm map
        for (int calm = 0; calm < 3; calm = GameCanvas.mainMode == 10 && GameCanvas.dialogLines == null ? calm + 1 : 0) {
            assertTrue("still in mode " + GameCanvas.mainMode, System.currentTimeMillis() < end);
            if (GameCanvas.dialogLines != null) {
                press(FIRE);
            }
            pump(100);
        }
    }

    static void waitFor(int mode) throws Exception {
        waitUntil("waiting for mode " + mode, () -> GameCanvas.mainMode == mode);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        // Each wait fails after 20 seconds and names the mode it was stuck in.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue(what + ", in mode " + GameCanvas.mainMode, System.currentTimeMillis() < end);
            pump(50);
        }
    }

    /** The text of the message box (Painter.showMessage). */
    static String message() throws Exception {
        Field f = Painter.class.getDeclaredField("messageText");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** Presses the keys in turn, each followed by a moment for the game to answer. */
    void press(int... codes) throws Exception {
        for (int code : codes) {
            // One press takes about 400 ms: a 100 ms hold, 100 ms after the release, then 200 ms
            // here.
            hold(code, 100);
            pump(200);
        }
    }

    void hold(int code, long ms) throws Exception {
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        pump(ms);
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        pump(100);
    }

    /** Runs the main looper's due work while real time passes for the game thread. */
    static void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            // The looper's clock is moved on by the time that really passed, so it keeps pace with
            // the game thread, which runs in real time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
        }
    }
}
